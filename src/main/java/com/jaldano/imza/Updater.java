/*
 * Finds out whether a newer version exists, asks the user in a Swing dialog, then downloads,
 * verifies and launches the platform installer. The scheduled task and checkNow() both fetch the
 * JSON update info and validate it with reddet() before prompting; startUpdate() and apply() run
 * reddet() again before any download. apply() streams the file through indir(), which enforces the
 * declared size and SHA-256, then osImzasi() checks the OS signature before the installer starts.
 * Static volatile fields (progress, window, asama, postponed) and the RUNNING flag are shared
 * between worker threads and the Swing event thread, and asama tells the error dialog which step
 * failed.
 */
package com.jaldano.imza;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Otomatik güncelleme: sunucudaki en yeni sürümü bulur, yeni sürüm varsa kullanıcıya sorup
 * kurulum dosyasını indirir ve çalıştırır. İnen dosyanın doğruluğu üç katmanda denetlenir:
 *  1) parmak izi (SHA-256) ve boyut, güncelleme bilgisinden gelir (reddet());
 *  2) güncelleme yayıncısı imzası (gömülü Ed25519 anahtarı; bkz. GuncellemeImzasi);
 *  3) OS imzası: Windows'ta Authenticode, macOS'ta pkgutil + spctl (osImzasi()).
 * Kullanıcı "Sonra" derse o sürüm zorunlu değilse bir daha sorulmaz.
 */
public final class Updater {

    /**
     * One shared client for every download, using the TLS context from Tls.context().
     * Redirect.NORMAL follows redirects except from https to http. Only connecting is limited to
     * 15 s here; apply() sets a 10-minute limit on the whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().sslContext(Tls.context())
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15)).build();

    // Bir kurulum indirilirken/kurulurken yeni başlatma istekleri yok sayılır.
    private static final java.util.concurrent.atomic.AtomicBoolean RUNNING =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * RUNNING is set only by the compareAndSet in startUpdate. It is cleared on failure or after
     * the macOS installer returns; on Windows a successful start exits the process instead.
     */
    public static boolean running() { return RUNNING.get(); }

    // İndirme yüzdesi (0-100); -1 indirme yok.
    private static volatile int progress = -1;
    /**
     * Set to 0 by showWindow, updated by setProgress and reset to -1 on failure, so progress()
     * reports -1 whenever no download is active.
     */
    public static int progress() { return progress; }

    private Updater() {}

    public static void schedule(Config config) {
        // Each call builds a new single-thread executor. The daemon thread does not keep the JVM
        // alive.
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "guncelleme");
            t.setDaemon(true);
            return t;
        });
        // Because there is a single thread, the temp-file cleanup finishes before the first check
        // runs.
        ex.execute(Updater::eskiPaketleriSil);
        // The first check runs after 20 s. With a fixed delay, the next check starts 6 hours after
        // the previous one finishes, so a slow network call pushes later checks back.
        ex.scheduleWithFixedDelay(() -> checkAndPrompt(config), 20, 6 * 3600, TimeUnit.SECONDS);
    }

    /** Güncelleme adresi tanımlıysa güncelleme denetimi açıktır. */
    public static boolean enabled(Config config) { return config.updateUrl != null; }

    /** Sunucudaki en yeni sürüm bilgisi (sürüm + platform başına url + sha-256 + boyut), yoksa null. */
    public static JsonNode latest(Config config) {
        // Returns null without any network call when no update URL is configured.
        return enabled(config) ? ServerClient.json(config.updateUrl) : null;
    }

    // Sorgu önbelleği: aynı adres için 60 sn içinde yeniden ağ çağrısı yapılmaz.
    private static volatile JsonNode cached = null;
    private static volatile long cachedAt = 0;
    private static volatile String cachedUrl = null;

    /** latest()'in 60 sn önbellekli hâli. */
    public static JsonNode latestCached(Config config) {
        // A hit needs the same non-null URL and an age under 60,000 ms. Fetched at t=0, a call at
        // t=59,999 returns the cached value and a call at t=60,000 fetches again.
        long now = System.currentTimeMillis();
        if (config.updateUrl != null && config.updateUrl.equals(cachedUrl)
                && now - cachedAt < 60_000L) return cached;
        JsonNode v = latest(config);
        // A null result is stored as well, so a failed lookup is not retried until the 60 s pass.
        cached = v; cachedUrl = config.updateUrl; cachedAt = now;
        return v;
    }

    /** Bu makinenin platform anahtarı: windows | mac_arm64 | mac_x64 (sunucu alanlarının öneki). */
    static String platformKey() {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Any OS name without "win" gets one of the mac keys. For example, os.arch "aarch64" gives
        // "mac_arm64" and "x86_64" gives "mac_x64".
        return windows ? "windows" : (arch.contains("aarch64") || arch.contains("arm")) ? "mac_arm64" : "mac_x64";
    }

    /**
     * Güncelleme verisini denetler ve reddetme gerekçesini döndürür (null = kabul): sürüm biçimi,
     * sürümün daha yeni olması, https adresi, parmak izi, boyut üst sınırı ve yayıncı imzası.
     */
    static String reddet(JsonNode v, String key, PublicKey publisher) {
        if (v == null) return "Güncelleme bilgisi alınamadı.";
        // Missing fields become "" or -1, which then fail the format checks below rather than
        // throwing.
        String version = v.path("version").asText("");
        String url = v.path(key + "_url").asText("");
        // The hash is lowercased so uppercase hex is accepted and matches the lowercase HexFormat
        // output in indir().
        String sha = v.path(key + "_sha256").asText("").toLowerCase(java.util.Locale.ROOT);
        String sig = v.path(key + "_sig").asText("");
        long size = v.path(key + "_size").canConvertToLong() ? v.path(key + "_size").asLong(-1) : -1;
        // Accepts three dotted numeric parts, such as "1.12.305"; "1.2" or "1.2.3-beta" is
        // rejected.
        if (!version.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,4}")) return "Sürüm bilgisi geçersiz.";
        if (!ServerClient.older(Config.VERSION, version)) return "Bu sürüm kullandığınızdan yeni değil.";
        if (!url.startsWith("https://")) return "Kurulum adresi tanımlı değil.";
        if (!sha.matches("[0-9a-f]{64}")) return "Kurulum dosyasının doğrulama bilgisi (SHA-256) tanımlı değil.";
        // isIntegralNumber rejects a size given as text or as 12.0, even when canConvertToLong
        // would have produced a number.
        if (!v.path(key + "_size").isIntegralNumber() || size <= 0 || size > AZAMI_BOYUT)
            return "Kurulum dosyasının boyutu tanımlı değil ya da çok büyük.";
        if (publisher == null)
            return "Bu programda güncelleme imza anahtarı yok; yeni sürümü elle kurun.";
        // The platform key is signed in dashed form, so "mac_arm64" becomes "mac-arm64". The URL
        // is not among the signed values; the download is tied to the signature only through the
        // hash and the size.
        if (!GuncellemeImzasi.dogrula(publisher, version, key.replace('_', '-'), sha, size, sig))
            return "Güncelleme yayıncı imzası doğrulanamadı.";
        return null;
    }

    /**
     * 300 MiB, i.e. 314,572,800 bytes.
     */
    static final long AZAMI_BOYUT = 300L * 1024 * 1024; // aşan kurulum dosyası reddedilir

    static void checkAndPrompt(Config config) {
        JsonNode v = latest(config);
        // Returns quietly without logging when there is no info or the offered version is not
        // newer; only info that passes this test reaches reddet().
        if (v == null || !ServerClient.older(Config.VERSION, v.path("version").asText("0"))) return;
        String red = reddet(v, platformKey(), GuncellemeImzasi.gomuluAnahtar());
        if (red != null) { Log.write("guncelleme reddedildi: " + red); return; }
        // The update is mandatory when the running version is older than min_version. A missing
        // field is read as "0".
        boolean mandatory = ServerClient.older(Config.VERSION, v.path("min_version").asText("0"));
        String version = v.path("version").asText();
        // Postponement is skipped for mandatory updates, so those are asked about on every check.
        // postponed holds only one version, so a later release is asked about again.
        if (!mandatory && version.equals(postponed)) return;             // bu sürüm "sonra" denmişti
        // Without a display, no prompt is shown and postponed is left unchanged.
        if (GraphicsEnvironment.isHeadless()) return;                     // pencere açılamıyorsa sorulmaz
        if (prompt(version, mandatory, indirmeSitesi(v))) startUpdate(config, v);
        else postponed = version;
    }

    // Bu platformun indirme adresinin site adı; soru penceresinde gösterilir.
    static String indirmeSitesi(JsonNode v) {
        // Passes this platform's URL, or "" when it is missing, to Brand.siteAdi for display in
        // the dialog.
        return Brand.siteAdi(v.path(platformKey() + "_url").asText(""));
    }

    /** Modal karar penceresi. EDT'ye invokeAndWait ile iner; evetse true. */
    private static boolean prompt(String version, boolean mandatory, String site) {
        // A one-element array lets the event-thread lambda hand its answer back to the waiting
        // worker thread.
        boolean[] yes = {false};
        try {
            // Blocks the calling worker until the dialog closes. It must be called off the event
            // thread, because invokeAndWait refuses to run there.
            SwingUtilities.invokeAndWait(() -> {
                Brand.Pencere p = sorPenceresi(version, mandatory, site);
                int secilen = p.goster();
                // Matches the order in which sorPenceresi adds buttons. In the mandatory dialog
                // "Şimdi Güncelle" is the only button, at 0; in the optional one "Sonra" comes
                // first, so it is at 1.
                yes[0] = secilen == (mandatory ? 0 : 1);
            });
        } catch (Exception ignored) { }
        return yes[0];
    }

    // Soru penceresini kurar; göstermek prompt()'un işidir.
    static Brand.Pencere sorPenceresi(String version, boolean mandatory, String site) {
        Brand.Pencere p = new Brand.Pencere("İmzanova · Güncelleme", true);
        // The mandatory variant adds no "Sonra" button, so the only choice offered is to update.
        if (mandatory) {
            p.baslik("Güncelleme", "Yeni sürüm hazır: " + version, "Kullandığınız sürüm: " + Config.VERSION + ".");
            p.ekle(Brand.mesajKutusu(Brand.Tur.UYARI, "Bu güncelleme zorunludur",
                    "Güncellemeden imza atılamaz. Güncelleme birkaç dakika sürer, verileriniz etkilenmez."));
        } else {
            p.baslik("Güncelleme", "Yeni sürüm hazır: " + version,
                    "Kullandığınız sürüm: " + Config.VERSION
                    + ". Güncelleme birkaç dakika sürer, verileriniz etkilenmez.");
            // İndirmenin yapılacağı site yazılır; bilinmiyorsa merkez sunucu.
            p.ekle(Brand.mesajKutusu(Brand.Tur.BASARI, "Güncelleme bilgisi doğrulandı",
                    "Yayıncı imzası (Ed25519) geçerli; dosya "
                    + (site == null || site.isBlank() ? "merkez sunucudan" : site + "'dan") + " iner."));
            p.dugme("Sonra", Brand.DugmeTuru.IKINCIL);
        }
        p.dugme("Şimdi Güncelle", Brand.DugmeTuru.BIRINCIL);
        return p;
    }

    /** Elle güncelleme kontrolü: yeni sürüm varsa sorup kurulumu başlatır, yoksa bildirir. */
    public static void checkNow(Config config) {
        // Runs on its own thread so that the network call and the blocking prompt stay off the
        // caller's thread.
        new Thread(() -> {
            if (!enabled(config)) {
                Brand.mesaj("Güncelleme", "Güncelleme kontrolü",
                        "Otomatik güncelleme kapalı. Kullandığınız sürüm: " + Config.VERSION + ".",
                        null, (String[]) null);
                return;
            }
            // Calls latest() rather than latestCached(), so a manual check always queries the
            // server.
            JsonNode v = latest(config);
            if (v == null) {
                Brand.mesaj("Güncelleme", "Güncelleme kontrolü", null, Brand.Tur.UYARI,
                        new String[]{"Sunucuya ulaşılamadı",
                        "İnternet bağlantınızı kontrol edip yeniden deneyin."});
                return;
            }
            String version = v.path("version").asText("0");
            if (!ServerClient.older(Config.VERSION, version)) {
                Brand.mesaj("Güncelleme", "Güncelleme kontrolü", null, Brand.Tur.BASARI,
                        new String[]{"En güncel sürümü kullanıyorsunuz",
                        "Kullandığınız sürüm: " + Config.VERSION + "."});
                return;
            }
            String red = reddet(v, platformKey(), GuncellemeImzasi.gomuluAnahtar());
            if (red != null) {
                Log.write("guncelleme reddedildi: " + red);
                Brand.mesaj("Güncelleme", "Güncelleme kontrolü", null, Brand.Tur.HATA,
                        new String[]{"Yeni sürüm bilgisi doğrulanamadı; güncelleme kurulmadı.", red});
                return;
            }
            // The manual request clears any postponement; declining here postpones this version
            // again.
            postponed = null; // elle istekte erteleme sıfırlanır
            if (prompt(version, ServerClient.older(Config.VERSION, v.path("min_version").asText("0")),
                    indirmeSitesi(v))) {
                startUpdate(config, v);
            } else {
                postponed = version;
            }
        }, "guncelleme-kontrol").start();
    }

    /**
     * İndirme + kurulumu ayrı iş parçacığında başlatır. Bilgi reddedilirse ya da kurulum zaten
     * sürüyorsa false döner. Hata olursa hata penceresi gösterilir.
     */
    public static boolean startUpdate(Config config, JsonNode v) {
        // Repeated here because this method is public and may receive info that never passed
        // checkAndPrompt or checkNow.
        String red = reddet(v, platformKey(), GuncellemeImzasi.gomuluAnahtar());
        if (red != null) { Log.write("guncelleme reddedildi: " + red); return false; }
        // Only the first concurrent caller wins. A second call returns false without touching the
        // progress state or the window.
        if (!RUNNING.compareAndSet(false, true)) return false; // zaten indiriyor/kuruyor
        Thread t = new Thread(() -> {
            try {
                apply(config, v);
            } catch (Exception e) {
                // Clears the shared state before showing the error, so a later check can start a
                // new attempt.
                RUNNING.set(false);
                progress = -1;
                closeWindow();
                if (!GraphicsEnvironment.isHeadless()) {
                    // Reads the stage apply() had reached when it threw, so the error dialog marks
                    // that step.
                    int at = hataAsamasi(asama, e.getMessage());
                    String metin = Log.safe(e, "Yeni sürüm indirilemedi.");
                    SwingUtilities.invokeLater(() -> hataPenceresi(config, at, metin).goster());
                }
            }
        }, "guncelleme-kur");
        // Keeps the JVM alive until the worker finishes or calls System.exit.
        t.setDaemon(false); // kurulum sürerken JVM kapanmasın
        t.start();
        return true;
    }

    /** İndirir, doğrular ve kurar; Windows'ta kurucuyu başlatıp programı kapatır. Sorun varsa Exception. */
    private static void apply(Config config, JsonNode v) throws Exception {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String key = platformKey();
        // Set before validation so that a rejection here is reported as stage 0.
        asama = 0;
        String red = reddet(v, key, GuncellemeImzasi.gomuluAnahtar());
        if (red != null) throw new Exception(red);
        String url = v.path(key + "_url").asText("");
        String sha = v.path(key + "_sha256").asText("").toLowerCase(java.util.Locale.ROOT);
        long size = v.path(key + "_size").asLong(); // reddet()'te tam sayı, >0 ve <=AZAMI_BOYUT doğrulandı
        asama = 1;
        // The prefix matches the glob in eskiPaketleriSil, so leftover files are removed after an
        // hour. The extension is needed because the file is run or opened by path.
        Path file = Files.createTempFile("naz-imza-guncelleme-", windows ? ".exe" : ".pkg");
        try {
            // Opened before the request, so the user sees the window while the connection is being
            // made.
            showWindow(v.path("version").asText(""));
            HttpResponse<InputStream> res = HTTP.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body is closed before throwing so the connection is released.
            if (res.statusCode() != 200) { res.body().close(); throw new Exception("İndirme başarısız (HTTP " + res.statusCode() + ")."); }
            long declared = res.headers().firstValueAsLong("Content-Length").orElse(-1);
            // Early rejection when the server announces more bytes than expected. A missing header
            // gives -1 and is skipped; a smaller announced size is caught later by the
            // completeness check in indir.
            if (declared > size) { res.body().close(); throw new Exception("İndirilen dosya beklenenden büyük; güncelleme durduruldu."); }
            try (InputStream in = res.body()) {
                // The percentage cannot overflow because size is at most AZAMI_BOYUT. For example,
                // 52,428,800 of 104,857,600 bytes gives 5,242,880,000 / 104,857,600 = 50.
                indir(in, file, size, sha, done -> setProgress((int) Math.min(100, done * 100 / size),
                        done, size));
            }
            setProgress(100, size, size);
        } catch (Exception e) {
            // Any download or hash failure removes the partial file, closes the window and
            // rethrows for startUpdate's error path.
            Files.deleteIfExists(file);
            closeWindow();
            throw e;
        }
        asama = 2;
        // Marks the first two steps as done and the signature check as running.
        adim(2); // indirme ve parmak izi tamam
        try {
            osImzasi(config, file, windows); // sha-256 parmak izinden ayrı ikinci katman
        } catch (Exception e) {
            // A file that failed the OS signature check is deleted before the error propagates.
            Files.deleteIfExists(file);
            closeWindow();
            throw e;
        }
        asama = 3;
        adim(3);
        // On Windows the installer is then started detached with silent switches and the JVM exits
        // without waiting, so RUNNING is never cleared there. On macOS the progress window is
        // closed first because the system Installer shows its own.
        Log.write("guncelleme kuruluyor: " + v.path("version").asText());
        // Windows: sessiz kurulum başlatılır ve program kapanır.
        if (windows) { new ProcessBuilder(file.toString(), "/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART").start(); System.exit(0); return; }
        // macOS: sistem Installer'ı açılır ve kapanması beklenir.
        closeWindow(); // kurulumu sistem Installer penceresi gösterir
        // The -W flag makes open wait until Installer quits, so waitFor returns only after the
        // user finishes or cancels.
        Process p = new ProcessBuilder("/usr/bin/open", "-W", "-a", "Installer", file.toString()).start();
        int code = p.waitFor();
        Files.deleteIfExists(file);
        RUNNING.set(false);
        progress = -1;
        // The macOS path always ends by throwing. Exit code 0 gives the "not completed or
        // cancelled" message and any other code gives "could not open", and both go through
        // startUpdate's error dialog at stage 3.
        throw new Exception(code == 0 ? "Kurulum tamamlanmadı ya da iptal edildi."
                : "Yükleyici açılamadı.");
    }

    /**
     * Read and written by both the scheduler thread and the checkNow threads, hence volatile.
     */
    private static volatile String postponed = null; // "sonra" denen sürüm; tekrar sorulmaz

    /** Geçici dizinde 1 saatten eski naz-imza-guncelleme-* dosyalarını siler. */
    static void eskiPaketleriSil() {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(
                Path.of(System.getProperty("java.io.tmpdir")), "naz-imza-guncelleme-*")) {
            // The cutoff is one hour before now. A download in progress keeps updating its
            // modification time, so it is not removed.
            long sinir = System.currentTimeMillis() - 3_600_000L;
            for (Path f : ds) {
                try {
                    // Per-file failures are ignored so that one locked file does not stop the
                    // rest; a failure of the directory scan itself is ignored too.
                    if (Files.getLastModifiedTime(f).toMillis() < sinir) Files.deleteIfExists(f);
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
    }

    // === güncelleme ilerleme + hata penceresi ========================================
    private static volatile IndirmePenceresi window = null;
    /**
     * Holds values 0 to 3, matching the ADIMLAR indices used by hataAsamasi and hataPenceresi.
     */
    private static volatile int asama = 0; // apply()'ın nerede olduğu — hata penceresi buna göre sahnelenir

    /**
     * The index order must stay aligned with asama and with the adim(n) calls in apply().
     */
    static final String[] ADIMLAR = {
            "Güncelleme bilgisi doğrulandı",
            "Kurulum dosyası indiriliyor",
            "Parmak izi (SHA-256) ve yayıncı imzası denetimi",
            "Kurulum ve yeniden açılış"
    };

    static List<JComponent> adimListesi(int simdi, int hata) {
        List<JComponent> out = new ArrayList<>();
        // simdi is the running step and hata the failed step, or -1. With a failure, the rows
        // after it are not shown. For example, adimListesi(1, 1) gives BITTI and HATA;
        // adimListesi(2, -1) gives BITTI, BITTI, SURUYOR and SIRADA.
        for (int i = 0; i < ADIMLAR.length && (hata < 0 || i <= hata); i++) {
            Brand.Adim a = (i == hata) ? Brand.Adim.HATA
                    : i < simdi ? Brand.Adim.BITTI
                    : i == simdi ? Brand.Adim.SURUYOR : Brand.Adim.SIRADA;
            String metin = ADIMLAR[i];
            // Step 1 gets a past-tense label once it is finished.
            if (i == 1 && a == Brand.Adim.BITTI) metin = "Kurulum dosyası indirildi";
            out.add(Brand.kontrolSatiri(metin, a));
        }
        return out;
    }

    /** İndirme ve kurulum sürerken gösterilen, kullanıcının kapatamadığı ilerleme penceresi. */
    static final class IndirmePenceresi {
        final Brand.Pencere pencere;
        final Brand.IlerlemeCubugu ilerleme;
        final Brand.Yigin liste;

        IndirmePenceresi(String version) {
            pencere = new Brand.Pencere("İmzanova güncelleniyor", false);
            // The close button does nothing, so the window stays up until closeWindow disposes it.
            pencere.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            pencere.baslik("Güncelleme",
                    "Yeni sürüm indiriliyor" + (version.isBlank() ? "" : " (" + version + ")"), null);
            ilerleme = new Brand.IlerlemeCubugu("Kurulum dosyası indiriliyor");
            liste = new Brand.Yigin(0);
            pencere.ekle(ilerleme, liste,
                    Brand.paragraf("Birkaç dakika sürebilir. Bitince program kendiliğinden kapanıp yeniden açılır; bir şey yapmanıza gerek yok.",
                    Brand.INK_2, Brand.Agirlik.NORMAL, 13.0f, 18));
            // The bar starts at -1 with no label until the first setProgress call.
            ilerleme.deger(-1, null);
            // Step 0 (info verified) shows as done and the download step as running.
            adimlar(1, -1);
        }

        void adimlar(int simdi, int hata) {
            // Rebuilds every row. revalidate and repaint are needed for Swing to lay out and draw
            // the changed children. Callers run this on the event thread.
            liste.removeAll();
            for (Component c : adimListesi(simdi, hata)) liste.add(c);
            liste.revalidate();
            liste.repaint();
        }
    }

    static Brand.Pencere hataPenceresi(Config config, int asama, String mesaj) {
        Brand.Pencere p = new Brand.Pencere("İmzanova · Güncelleme", true);
        p.baslik("Güncelleme", "Güncelleme yapılamadı", null);
        String baslik = switch (asama) {
            case 0 -> "Güncelleme bilgisi doğrulanamadı";
            case 1 -> "Kurulum dosyası indirilemedi";
            // Both OS-signature messages contain "imza" and get the publisher title. The hash
            // mismatch and the notarization message do not, so they get "Doğrulama geçmedi".
            case 2 -> (mesaj != null && mesaj.toLowerCase(java.util.Locale.ROOT).contains("imza"))
                    ? "Yayıncı imzası beklenen gibi değil" : "Doğrulama geçmedi";
            default -> "Kurulum tamamlanamadı";
        };
        p.ekle(Brand.mesajKutusu(Brand.Tur.HATA, baslik, mesaj));
        Brand.Yigin liste = new Brand.Yigin(0);
        // Passing asama as both arguments shows earlier steps as done, marks the failed one and
        // hides those after it.
        for (JComponent c : adimListesi(asama, asama)) liste.add(c);
        p.ekle(liste);
        p.ekle(Brand.paragraf("Güvenliğiniz için güncelleme kurulmadı; kullandığınız sürüm ("
                + Config.VERSION + ") çalışmaya devam ediyor. Yeni sürümü indirme sayfasından elle kurabilirsiniz.",
                Brand.INK_2, Brand.Agirlik.NORMAL, 13.0f, 18));
        // Merkez sunucu biliniyorsa indirme sayfasını açan düğme eklenir.
        String sayfa = config != null && config.centralBase != null
                ? config.centralBase + "/imza-programi" : null;
        // With a known central server, "Tamam" becomes secondary and the download-page button
        // primary. Otherwise "Tamam" stays primary and receives focus.
        Brand.Dugme tamam = p.dugme("Tamam",
                sayfa == null ? Brand.DugmeTuru.BIRINCIL : Brand.DugmeTuru.IKINCIL);
        if (sayfa != null) p.dugme("İndirme sayfasını aç", Brand.DugmeTuru.BIRINCIL)
                .addActionListener(e -> {
                    try {
                        // If no browser can be opened, the address is shown as text instead.
                        Desktop.getDesktop().browse(URI.create(sayfa));
                    } catch (Exception ex) {
                        Brand.message("Tarayıcı açılamadı", "Şu adresi tarayıcınızda açın:\n" + sayfa);
                    }
                });
        else p.odak(tamam);
        return p;
    }

    private static void showWindow(String version) {
        // Set even without a display, so progress() reports an active download.
        progress = 0;
        if (GraphicsEnvironment.isHeadless()) return; // indirme penceresiz sürer
        SwingUtilities.invokeLater(() -> {
            IndirmePenceresi w = new IndirmePenceresi(version);
            w.pencere.hazirla();
            Brand.oneGetir(w.pencere.dialog, true);
            w.pencere.dialog.setVisible(true);
            // Stored only after the dialog is visible. Until then, setProgress and adim see null
            // and skip the UI update, but the progress field still changes.
            window = w;
        });
    }

    private static void closeWindow() {
        // Runs on the event thread after showWindow's task, so a window still being opened is
        // closed too. Reading and clearing the field in one step means a second call disposes
        // nothing.
        SwingUtilities.invokeLater(() -> {
            IndirmePenceresi w = window; window = null;
            if (w == null) return;
            w.ilerleme.durdur();
            w.pencere.dialog.dispose();
        });
    }

    private static void setProgress(int p, long done, long size) {
        progress = p;
        // Yüzde aynı kalıp baytlar akabilir; bu yüzden etiket her çağrıda yenilenir.
        IndirmePenceresi w = window;
        if (w != null) SwingUtilities.invokeLater(() ->
                w.ilerleme.deger(p, mb(done) + " / " + mb(size)));
    }

    static String mb(long bayt) {
        // Rounds to the nearest MiB: 1,572,864 bytes is 1.5 and shows as "2 MB". Negative input
        // shows as "0 MB".
        return Math.max(0, Math.round(bayt / 1_048_576.0)) + " MB";
    }

    private static void adim(int a) {
        IndirmePenceresi w = window;
        if (w != null) SwingUtilities.invokeLater(() -> w.adimlar(a, -1));
    }

    /** Hata penceresinde işaretlenecek adım: indirme adımındaki parmak izi hatası doğrulama adımına sayılır. */
    static int hataAsamasi(int asama, String mesaj) {
        String m = mesaj == null ? "" : mesaj.toLowerCase(java.util.Locale.ROOT);
        // The hash failure from indir is thrown during stage 1, but its message contains both
        // words, so it is shown at step 2, the verification step.
        if (asama == 1 && (m.contains("parmak izi") || m.contains("doğrulanamadı"))) return 2;
        // Clamps the result to the 0–3 range of ADIMLAR.
        return Math.max(0, Math.min(3, asama));
    }

    /**
     * Akışı dosyaya yazar; beklenen boyutu (en çok AZAMI_BOYUT) aşarsa durur, SHA-256'yı akarken
     * hesaplar ve sonda boyutu ve parmak izini denetler.
     */
    static void indir(InputStream in, Path file, long size, String sha,
            java.util.function.LongConsumer progress) throws Exception {
        // Caps the limit even when a caller passes a larger size.
        long limit = Math.min(size, AZAMI_BOYUT); // reddet()'te zaten denetlendi
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        long done = 0;
        try (OutputStream out = Files.newOutputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            // Stops at end of stream, when read returns -1.
            while ((n = in.read(buf)) > 0) {
                // Checked before writing, so the file never exceeds the limit. With size 1,000,
                // done 960 and n 64, the total of 1,024 throws.
                if (done + n > limit)
                    throw new Exception("İndirilen dosya beklenenden büyük; güncelleme durduruldu.");
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException("Güncelleme iptal edildi.");
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                // done is increased first, so the callback receives the running total.
                progress.accept(done += n);
            }
        }
        // Catches a stream that ended early.
        if (done != size) throw new Exception("İndirme yarım kaldı (" + done + " / " + size + " bayt).");
        // HexFormat produces lowercase hex, so sha must already be lowercase, as reddet and apply
        // make it.
        if (!java.util.HexFormat.of().formatHex(md.digest()).equals(sha))
            throw new Exception("İndirilen dosya doğrulanamadı (parmak izi tutmuyor).");
    }

    /**
     * OS imza denetimi: Windows'ta Authenticode, macOS'ta pkgutil + spctl. Beklenen yayıncı/takım
     * ayarlı değilse günlüğe yazıp atlar; denetim geçmezse Exception.
     */
    static void osImzasi(Config config, Path file, boolean windows) throws Exception {
        if (windows) {
            // Without a configured publisher this check is skipped after logging; only the hash
            // and the Ed25519 check then protect the file.
            if (config.updateWinPublisher == null) {
                Log.write("guncelleme: Authenticode denetimi ayarlı degil (guncellemeWinYayinci)");
                return;
            }
            // The script prints two lines, the status and then the signer subject, which
            // winImzaUygun parses in that order.
            ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                    "-Command",
                    "$s = Get-AuthenticodeSignature -LiteralPath $env:IMZA_DOSYA; "
                    + "$s.Status.ToString(); $s.SignerCertificate.Subject");
            pb.environment().put("IMZA_DOSYA", file.toString()); // yol komuta değil ortam değişkenine konur
            String out = run(pb);
            if (!winImzaUygun(out, config.updateWinPublisher))
                throw new Exception("Kurulum dosyasının yayıncı imzası beklenen gibi değil.");
        } else {
            if (config.updateMacTeam == null) {
                Log.write("guncelleme: pkg imza denetimi ayarli degil (guncellemeMacTakim)");
                return;
            }
            // pkgutil's output is judged only by macImzaUygun; its exit code is not inspected.
            String out = run(new ProcessBuilder("/usr/sbin/pkgutil", "--check-signature", file.toString()));
            if (!macImzaUygun(out, config.updateMacTeam))
                throw new Exception("Kurulum paketinin Apple imzası beklenen gibi değil.");
            ProcessBuilder spctl = new ProcessBuilder("/usr/sbin/spctl", "--assess", "--type",
                    "install", file.toString());
            // Output is discarded; only spctl's exit code within 60 s decides the result.
            spctl.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process p = spctl.start();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
                throw new Exception("Kurulum paketi Apple onayından (notarize) geçmemiş.");
        }
    }

    /** pkgutil --check-signature çıktısını değerlendirir: durum Apple dağıtım imzası olmalı ve
     *  zincirin 1. satırı beklenen takımın "Developer ID Installer" sertifikası olmalı. */
    static boolean macImzaUygun(String out, String team) {
        // With team "TEAMID", a chain line "1. Developer ID Installer: Name (TEAMID)" passes.
        if (out == null || team == null
                || !out.contains("Status: signed by a developer certificate issued by Apple for distribution"))
            return false;
        for (String line : out.split("\n")) {
            String t = line.trim();
            if (!t.startsWith("1. ")) continue;
            // Only the first line starting with "1. " is judged; if no such line exists, the
            // result is false.
            return t.startsWith("1. Developer ID Installer: ") && t.endsWith("(" + team + ")");
        }
        return false;
    }

    /** Get-AuthenticodeSignature çıktısını değerlendirir: ilk satır Status ("Valid" olmalı), ikinci satır
     *  SignerCertificate subject (beklenen yayıncıyı içermeli). */
    static boolean winImzaUygun(String out, String publisher) {
        if (out == null || publisher == null) return false;
        // Splits on CRLF or LF. For "Valid\r\nCN=Publisher", it passes when publisher is
        // "Publisher". Any other status, such as "NotSigned", fails. The publisher check is a
        // substring match on the subject.
        String[] lines = out.trim().split("\r?\n");
        return lines.length >= 2 && lines[0].trim().equals("Valid")
                && lines[1].contains(publisher);
    }

    private static String run(ProcessBuilder pb) throws Exception {
        // Stderr is merged so that one stream holds all the output for the callers to parse.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        byte[] out;
        // Reads until end of stream or 65,536 bytes, whichever comes first.
        try (InputStream in = p.getInputStream()) { out = in.readNBytes(65536); } // çıktı okunur ki süreç tıkanmasın
        // A process still running after 60 s is killed and the check fails. The exit code is never
        // examined; callers judge only the returned text.
        if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new Exception("İmza denetimi zaman aşımına uğradı."); }
        return new String(out, StandardCharsets.UTF_8);
    }
}
