/*
 * Handles the driver for a recognised card. forCard fetches one catalog entry from the central
 * server and validates it; installed finds matching packages or uninstall registry entries; state
 * turns these into a status; install downloads and verifies the installer and runs it with
 * administrator rights. The usual order is forCard, then installed with the entry's detect
 * pattern, then state, then install with that installed list as the old versions to remove.
 * Detection and installation work only on macOS and Windows. Problems come back as Result codes
 * and log lines, not exceptions.
 */
package com.jaldano.imza;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kart sürücüleri: merkez sunucunun sürücü kataloğundan bu kartın ve platformun sürücüsünü
 * bulur, kurulu sürümleri okur (macOS pkgutil, Windows kaldırma kayıtları), sürücüyü indirip
 * boyutunu ve parmak izini (SHA-256) denetler ve yönetici yetkisiyle kurar.
 */
public final class DriverManager {

    /** Katalogdaki sürücü: type pkg/exe/msi; detect kurulu sürücünün paket kimliği (macOS) ya da
     *  kaldırma kaydındaki adı (Windows) için düzenli ifade; args sessiz kurulum argümanları. */
    public record Driver(String id, String name, String version, String type, String detect,
            String args, String sha256, long size, String fileName, String url) {}

    /** Kurulu bir sürücü: paket kimliği ya da kayıt anahtarı, sürüm ve (Windows) kaldırma komutu. */
    public record Installed(String id, String version, String kaldirma) {}

    public enum State { MISSING, OUTDATED, BROKEN, OK }

    /**
     * restart is true only for the Windows exit codes 3010 and 1641. code is a fixed identifier
     * such as "HASH_MISMATCH", and message is the user-facing text.
     */
    public record Result(boolean ok, boolean restart, String code, String message) {}

    /**
     * These are the accepted values of type. The value also becomes the temporary file's suffix.
     */
    private static final Set<String> TURLER = Set.of("pkg", "exe", "msi");

    private DriverManager() {}

    /** Sunucunun bu kart ve platform için sürücüsü; sunucu yoksa, cevap vermezse ya da cevap
     *  eksik/geçersizse null. */
    static Driver forCard(Config config, String cardTypeId) {
        // With no central server configured or no card id, it returns null without making a
        // network call.
        if (config.centralBase == null || cardTypeId == null) return null;
        // Both query values are URL-encoded. The platform key comes from Updater.platformKey().
        JsonNode v = ServerClient.json(config.centralBase + "/imza-araci/surucu?kart="
                + URLEncoder.encode(cardTypeId, StandardCharsets.UTF_8)
                + "&platform=" + URLEncoder.encode(Updater.platformKey(), StandardCharsets.UTF_8));
        if (v == null) return null;
        String id = v.path("id").asText(""), name = v.path("name").asText("");
        String version = v.path("version").asText(""), url = v.path("url").asText("");
        String type = v.path("type").asText("").toLowerCase(Locale.ROOT);
        String sha = v.path("sha256").asText("").toLowerCase(Locale.ROOT);
        // A size that is missing, textual or fractional becomes -1 and then fails the size <= 0
        // check below.
        long size = v.path("size").isIntegralNumber() ? v.path("size").asLong() : -1;
        // The entry is accepted only with an https URL, a SHA-256 that is 64 hex digits after
        // lowercasing, a positive size and a known type. So a "PKG" type or an uppercase hash is
        // accepted.
        if (id.isBlank() || name.isBlank() || version.isBlank() || !url.startsWith("https://")
                || !sha.matches("[0-9a-f]{64}") || size <= 0 || !TURLER.contains(type)) {
            Log.write("surucu katalogu gecersiz cevap: kart=" + cardTypeId);
            return null;
        }
        // detect, args and fileName are optional and default to empty. An empty detect makes
        // installed() return an empty list, so state() reports MISSING whenever the card is not
        // visible.
        return new Driver(id, name, version, type, v.path("detect").asText(""),
                v.path("args").asText(""), sha, size, v.path("fileName").asText(""), url);
    }

    /** Deseni tutan kurulu sürücüler; desen boşsa ya da macOS/Windows dışında boş liste. */
    static List<Installed> installed(String detect) {
        List<Installed> out = new ArrayList<>();
        if (detect == null || detect.isBlank()) return out;
        try {
            // The server-supplied pattern matches case-insensitively and anywhere in the text
            // (find). An invalid regex throws, is logged below and yields an empty list.
            Pattern p = Pattern.compile(detect, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (mac()) {
                // pkgutil --pkgs prints one package id per line. Each match then costs one more
                // pkgutil call to read its version.
                for (String id : calistir("/usr/sbin/pkgutil", "--pkgs").split("\n")) {
                    if (id.isBlank() || !p.matcher(id.trim()).find()) continue;
                    // The version comes from the "version: ..." line of the --pkg-info output; if
                    // there is none, it is empty.
                    Matcher m = Pattern.compile("(?m)^version:\\s*(.+)$")
                            .matcher(calistir("/usr/sbin/pkgutil", "--pkg-info", id.trim()));
                    // macOS entries carry no uninstall command, because kurMac removes them by
                    // package id instead.
                    out.add(new Installed(id.trim(), m.find() ? m.group(1).trim() : "", null));
                }
            } else if (windows()) {
                // Both the 64-bit and 32-bit uninstall roots are read, so a product registered
                // under both appears twice.
                for (String kok : List.of("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                        "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall")) {
                    kayitlar(calistir("reg", "query", kok, "/s"), p, out);
                }
            }
        } catch (Exception e) {
            Log.write("kurulu surucu okunamadi: " + e.getClass().getSimpleName());
        }
        return out;
    }

    // "reg query /s" çıktısı: anahtar satırı, altında "    Ad    REG_SZ    değer" satırları.
    private static void kayitlar(String cikti, Pattern p, List<Installed> out) {
        // A value line is an indented name, a REG_ type and a value. For example, "    DisplayName
        // REG_SZ    Example Driver" gives group 1 "DisplayName" and group 2 "Example Driver"; the
        // lazy group allows names with spaces.
        Pattern deger = Pattern.compile("^\\s+(\\S.*?)\\s+REG_\\w+\\s*(.*)$");
        String anahtar = null, ad = null, surum = "", kaldir = null, sessiz = null;
        // The appended sentinel header makes the last real key pass through the same flush branch
        // as the others. \r?\n also splits CRLF output.
        for (String satir : (cikti + "\nHKEY_SON").split("\r?\n")) {
            if (satir.startsWith("HKEY_")) {
                // Each header flushes the key before it. The first header, and any key without a
                // DisplayName, add nothing because ad is null.
                if (ad != null && p.matcher(ad).find()) {
                    // This takes the last path segment of the key, e.g. "{...}" when the key is
                    // named by a product code in braces.
                    String kod = anahtar.substring(anahtar.lastIndexOf('\\') + 1);
                    // MSI ürün kodlu kayıtlar msiexec ile sessiz kaldırılır.
                    String k = kod.matches("\\{[0-9A-Fa-f-]{36}\\}") ? "msiexec /x " + kod + " /qn /norestart"
                            : sessiz != null ? sessiz : kaldir;
                    out.add(new Installed(anahtar, surum, k));
                }
                anahtar = satir.trim();
                // The fields are reset for each key so that one key's values never carry over to
                // the next.
                ad = null; surum = ""; kaldir = null; sessiz = null;
                continue;
            }
            Matcher m = deger.matcher(satir);
            if (!m.matches()) continue;
            // Other value names are ignored. If a name repeats within a key, the last value wins.
            switch (m.group(1)) {
                case "DisplayName" -> ad = m.group(2).trim();
                case "DisplayVersion" -> surum = m.group(2).trim();
                case "UninstallString" -> kaldir = m.group(2).trim();
                case "QuietUninstallString" -> sessiz = m.group(2).trim();
                default -> { }
            }
        }
    }

    /** Kart görünüyorsa OK; kurulu sürücü yoksa MISSING; katalogdakinden eskisi varsa OUTDATED;
     *  kurulu ve güncel ama kart görünmüyorsa BROKEN. */
    static State state(Driver d, boolean kartGoruluyor, List<Installed> inst) {
        // A visible card means OK whatever is installed.
        if (kartGoruluyor) return State.OK;
        if (inst == null || inst.isEmpty()) return State.MISSING;
        // It reports OUTDATED if any installed entry is older than the catalog version. With no
        // catalog entry, this check is skipped and the result is BROKEN.
        if (d != null && inst.stream().anyMatch(i -> ServerClient.older(i.version(), d.version())))
            return State.OUTDATED;
        return State.BROKEN;
    }

    /** İndirir, boyutu ve parmak izini denetler, eski sürümleri kaldırır ve kurucuyu yönetici
     *  yetkisiyle çalıştırır. İlerleme iletileri "%NN" taşır. Hiç fırlatmaz. */
    static Result install(Driver d, List<Installed> old, Consumer<String> ilerleme) {
        // The system is checked before any temporary file is created.
        if (!mac() && !windows())
            return sonuc(false, false, "UNSUPPORTED_OS", "Bu işletim sisteminde sürücü otomatik kurulamıyor.");
        Path file = null;
        try {
            // The suffix gives the installer its .pkg, .exe or .msi extension. The finally block
            // deletes the file on every path.
            file = Files.createTempFile("naz-imza-surucu-", "." + d.type());
            Result r = indir(d, file, ilerleme);
            // A non-null result is the download or verification failure, returned as it is.
            if (r != null) return r;
            List<Installed> eski = old == null ? List.of() : old;
            ilerleme.accept(eski.isEmpty() ? "Sürücü kuruluyor…" : "Eski sürüm kaldırılıp sürücü kuruluyor…");
            // Old versions are passed along so their removal happens in the same elevated run as
            // the install.
            return windows() ? kurWindows(d, file, eski) : kurMac(file, eski);
        } catch (Exception e) {
            // Any other exception, including failure to create the temporary file, becomes
            // INSTALL_FAILED.
            return sonuc(false, false, "INSTALL_FAILED", "Sürücü kurulamadı: " + Log.safe(e, "beklenmeyen hata") + ".");
        } finally {
            try {
                // Deletion errors are ignored so that cleanup never replaces the result already
                // chosen.
                if (file != null) Files.deleteIfExists(file);
            } catch (Exception ignored) { }
        }
    }

    // Dosyayı indirir; boyutu ve parmak izini Updater.indir denetler. Sorun yoksa null, varsa
    // hatanın sonucu.
    private static Result indir(Driver d, Path file, Consumer<String> ilerleme) throws Exception {
        ilerleme.accept("Sürücü indiriliyor… %0");
        // Redirect.NORMAL follows redirects except from https to http.
        HttpClient http = HttpClient.newBuilder().sslContext(Tls.context())
                .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(15)).build();
        HttpResponse<InputStream> res;
        try {
            res = http.send(HttpRequest.newBuilder(URI.create(d.url()))
                    .timeout(Duration.ofMinutes(10)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (Exception e) {
            Log.write("surucu indirilemedi: " + e.getClass().getSimpleName());
            return sonuc(false, false, "DOWNLOAD_FAILED",
                    "Sürücü indirilemedi. İnternet bağlantınızı kontrol edip yeniden deneyin.");
        }
        // The body is closed to release the connection. Because redirects were already followed, a
        // 3xx here is one the client refused to follow.
        if (res.statusCode() != 200) {
            res.body().close();
            return sonuc(false, false, "DOWNLOAD_FAILED", "Sürücü indirilemedi (HTTP " + res.statusCode() + ").");
        }
        try (InputStream in = res.body()) {
            // Progress uses integer division; for example, 512000 bytes done of 2048000 reports
            // "%25".
            Updater.indir(in, file, d.size(), d.sha256().toLowerCase(Locale.ROOT),
                    done -> ilerleme.accept("Sürücü indiriliyor… %" + done * 100 / d.size()));
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the contains checks never throw.
            String m = String.valueOf(e.getMessage());
            // Failures are classified by matching phrases in the exception message, so these
            // phrases must stay in line with the messages the verifier throws.
            if (m.contains("parmak izi"))
                return sonuc(false, false, "HASH_MISMATCH",
                        "İndirilen sürücü doğrulanamadı (parmak izi tutmuyor); kurulmadı.");
            if (m.contains("beklenenden büyük") || m.contains("yarım kaldı")) return boyutHatasi();
            Log.write("surucu indirilemedi: " + e.getClass().getSimpleName());
            return sonuc(false, false, "DOWNLOAD_FAILED",
                    "Sürücü indirilemedi. İnternet bağlantınızı kontrol edip yeniden deneyin.");
        }
        return null;
    }

    private static Result boyutHatasi() {
        return sonuc(false, false, "SIZE_MISMATCH", "İndirilen sürücünün boyutu beklenen gibi değil; kurulmadı.");
    }

    // macOS: eski paketlerin dosyaları silinip kaydı unutulur, sonra installer; hepsi tek yönetici
    // şifresi penceresinde. Betik osascript'e argüman olarak verilir, AppleScript kaçışı gerekmez.
    private static Result kurMac(Path file, List<Installed> old) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Installed i : old) {
            String id = sh(i.id());
            // For each old package, the script reads its install location, deletes the listed
            // files relative to it in a subshell (so the cd does not carry over) and forgets the
            // receipt. Steps are joined with ";", so a failed removal does not stop the installer,
            // and the exit status is the installer's.
            b.append("loc=$(/usr/sbin/pkgutil --pkg-info ").append(id)
                    .append(" | sed -n 's/^location: //p'); (cd \"/$loc\" && /usr/sbin/pkgutil --only-files --files ")
                    .append(id).append(" | while IFS= read -r f; do rm -f \"$f\"; done); /usr/sbin/pkgutil --forget ")
                    .append(id).append(" >/dev/null; ");
        }
        b.append("/usr/sbin/installer -pkg ").append(sh(file.toString())).append(" -target /");
        // Stderr is merged into the output so that the "(-128)" error text can be found in it.
        Process p = new ProcessBuilder("/usr/bin/osascript", "-e", "on run argv",
                "-e", "do shell script (item 1 of argv) with administrator privileges",
                "-e", "end run", b.toString()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot block the child
        // process.
        String cikti = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int kod = p.waitFor();
        if (kod == 0) return sonuc(true, false, "OK", "Sürücü kuruldu.");
        // -128: kullanıcı şifre penceresini iptal etti.
        if (cikti.contains("(-128)")) return sonuc(false, false, "INSTALL_CANCELLED", "Sürücü kurulumu iptal edildi.");
        Log.write("surucu kurulum hatasi: " + cikti.trim());
        return sonuc(false, false, "INSTALL_FAILED", "Sürücü kurulamadı (kurulum programı hata verdi).");
    }

    // Windows: eski sürümler kaldırılır ve kurucu çalışır; hepsi tek UAC onayıyla açılan yönetici
    // PowerShell'inde. Çıkış kodu kurucununkidir.
    private static Result kurWindows(Driver d, Path file, List<Installed> old) throws Exception {
        StringBuilder ic = new StringBuilder();
        for (Installed i : old) {
            // cmd /c dış tırnakları atar; komutun kendi tırnakları korunsun diye bir kat daha.
            if (i.kaldirma() != null && !i.kaldirma().isBlank()) {
                ic.append("Start-Process -FilePath cmd.exe -Wait -WindowStyle Hidden -ArgumentList ")
                        .append(ps("/c \"" + i.kaldirma() + "\"")).append('\n');
            }
        }
        // An msi is run through msiexec with "/i", the quoted file path and the catalog args. An
        // exe gets the catalog args directly.
        boolean msi = "msi".equals(d.type());
        String args = msi ? "/i \"" + file + "\" " + d.args() : d.args();
        // The inner script ends with the installer's exit code, so that code passes outward
        // unchanged.
        ic.append("$p = Start-Process -FilePath ").append(ps(msi ? "msiexec.exe" : file.toString()))
                .append(args.isBlank() ? "" : " -ArgumentList " + ps(args.trim()))
                .append(" -Wait -PassThru\nexit $p.ExitCode\n");
        // powershell.exe her makinede var; yükseltilmiş başlatma ancak UAC reddedilince düşer (1223).
        String dis = "try { $p = Start-Process -FilePath powershell.exe -Verb RunAs -Wait -PassThru "
                + "-WindowStyle Hidden -ArgumentList '-NoProfile','-NonInteractive','-EncodedCommand','"
                + kodla(ic.toString()) + "' -ErrorAction Stop; exit $p.ExitCode } catch { exit 1223 }";
        // The outer PowerShell runs without elevation; its exit code passes on the elevated one.
        Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                "-EncodedCommand", kodla(dis)).redirectErrorStream(true).start();
        String cikti = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int kod = p.waitFor();
        return switch (kod) {
            case 0 -> sonuc(true, false, "OK", "Sürücü kuruldu.");
            // 3010 and 1641 are the Windows Installer codes for success with a reboot required or
            // started. 1602 means the user cancelled, and 1223 means the elevation was refused.
            case 3010, 1641 -> sonuc(true, true, "OK_RESTART",
                    "Sürücü kuruldu. Kartın tanınması için bilgisayarı yeniden başlatın.");
            case 1223 -> sonuc(false, false, "INSTALL_DENIED", "Kurulum için yönetici izni verilmedi.");
            case 1602 -> sonuc(false, false, "INSTALL_CANCELLED", "Sürücü kurulumu iptal edildi.");
            default -> {
                Log.write("surucu kurulum hatasi: kod " + kod + " " + cikti.trim());
                yield sonuc(false, false, "INSTALL_FAILED", "Sürücü kurulamadı (hata kodu " + kod + ").");
            }
        };
    }

    private static Result sonuc(boolean ok, boolean restart, String code, String message) {
        // Every failure result logs its code once, here.
        if (!ok) Log.write("surucu kurulumu: " + code);
        return new Result(ok, restart, code, message);
    }

    /**
     * POSIX single-quoting closes the quote, adds an escaped quote and reopens it: it's becomes
     * 'it'\''s'.
     */
    private static String sh(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    /**
     * PowerShell single-quoting doubles each quote: it's becomes 'it''s'.
     */
    private static String ps(String s) { return "'" + s.replace("'", "''") + "'"; }

    // PowerShell -EncodedCommand: UTF-16LE metnin Base64'ü.
    private static String kodla(String s) {
        // -EncodedCommand expects the Base64 of the UTF-16LE bytes.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_16LE));
    }

    private static String calistir(String... komut) throws Exception {
        Process p = new ProcessBuilder(komut).redirectErrorStream(true).start();
        // Stdout and stderr are merged and decoded with the default charset. The exit code from
        // waitFor is ignored, so a failing command just returns its output text.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }
}
