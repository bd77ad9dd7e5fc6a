package com.jaldano.imza;

import com.sun.jna.platform.win32.Crypt32Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * PIN'i macOS'ta Anahtar Zinciri'nde, Windows'ta DPAPI ile sifrelenmis
 * dosyada tutar.
 *
 * macOS'ta PIN hicbir komut satirinda gorunmez:
 *
 *   - kaydetme: `security -i` stdin'ine "add-generic-password -U -s <svc> -a <acc> -X <hex>";
 *   - okuma  : `security find-generic-password -w` ciktisindan, sure sinirli.
 *
 * Islenirken ara bellekler is bitince sifirlanir.
 *
 * `imza.anahtarZinciri` ozelligi verilirse varsayilan anahtar zinciri yerine
 * o anahtar zinciri kullanilir.
 */
public final class PinStore {

    /**
     * These two values name the keychain item, so changing them leaves PINs stored under the old
     * names unreachable.
     */
    static final String SERVICE = "Ornek Yazilim İmza Aracı PIN";
    static final String ACCOUNT = "e-imza";

    /** `imza.anahtarZinciri` bos degilse o anahtar zinciri; yoksa null (varsayilan). */
    private static String keychain() {
        String k = System.getProperty("imza.anahtarZinciri");
        return k != null && !k.isBlank() ? k : null;
    }

    private PinStore() { }

    // ---- platform ----
    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Windows: CryptProtectData (DPAPI) ile sifreli PIN dosyasi. */
    private static Path winFile() {
        // Without APPDATA, the file goes under the home directory.
        String appData = System.getenv().getOrDefault("APPDATA", System.getProperty("user.home"));
        return Path.of(appData, "OrnekYazilimImza", "pin.bin");
    }

    /**
     * This runs a full load, including the keychain command on macOS, and wipes the PIN at once.
     */
    public static boolean exists() {
        char[] p = load();
        if (p == null) return false;
        Arrays.fill(p, '\0');
        return true;
    }

    /**
     * Returns the stored PIN, or null when none is stored or reading fails. The caller owns the
     * returned array and should wipe it.
     */
    public static char[] load() {
        byte[] raw = null;
        try {
            if (windows()) {
                Path f = winFile();
                if (!Files.exists(f)) return null;
                raw = Crypt32Util.cryptUnprotectData(Files.readAllBytes(f));
                return decode(raw, raw.length);
            }
            Process p = new ProcessBuilder(findCommand())
                    .redirectErrorStream(false).start();
            // The tool is waited for before reading: one that stalls (an access prompt, a locked
            // keychain) without closing its output is stopped after 10 seconds and null returned.
            if (!p.waitFor(10, TimeUnit.SECONDS)) { p.destroyForcibly(); return null; }
            try (InputStream in = p.getInputStream()) {
                // At most 4096 bytes are read. Stderr stays separate so error text is never taken
                // as the PIN.
                raw = in.readNBytes(4096); // sinirli okuma
            }
            // n shrinks past the newline printed by -w. An empty result counts as no stored PIN.
            int n = raw.length;
            // sondaki satir sonu ve bosluklari at
            while (n > 0 && (raw[n - 1] == '\n' || raw[n - 1] == '\r' || raw[n - 1] == ' ')) n--;
            if (p.exitValue() != 0 || n == 0) return null;
            return decode(raw, n);
        } catch (Exception e) {
            return null;
        } finally {
            if (raw != null) {
                // Hata olsa da ham bayt kopyasi sifirlanir
                Arrays.fill(raw, (byte) 0);
            }
        }
    }

    public static void save(char[] pin) {
        byte[] utf8 = null, script = null;
        try {
            if (windows()) {
                utf8 = encode(pin);
                Path f = winFile();
                Files.createDirectories(f.getParent());
                // The DPAPI blob is tied to the current Windows user, so only that user's account
                // can unprotect it.
                Files.write(f, Crypt32Util.cryptProtectData(utf8));
                return;
            }
            script = saveScript(pin); // PIN stdin'e hex (-X) olarak gider
            Process p = new ProcessBuilder(SAVE_COMMAND)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Closing stdin after the script ends input, which lets `security -i` exit.
            try (OutputStream in = p.getOutputStream()) {
                in.write(script);
            }
            // The exit status is not checked, and the caller is told nothing either way.
            if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (Exception e) {
            /* kayit basarisizsa sessizce gecilir */
        } finally {
            if (utf8 != null) {
                Arrays.fill(utf8, (byte) 0);
            }
            if (script != null) {
                Arrays.fill(script, (byte) 0);
            }
        }
    }

    public static void delete() {
        try {
            if (windows()) {
                Files.deleteIfExists(winFile());
                return;
            }
            List<String> cmd = new ArrayList<>(List.of("security", "delete-generic-password",
                    "-s", SERVICE, "-a", ACCOUNT));
            // When set, the keychain is the last positional argument, as in findCommand().
            if (keychain() != null) {
                cmd.add(keychain());
            }
            Process p = new ProcessBuilder(cmd).start();
            p.waitFor(10, TimeUnit.SECONDS);
        } catch (Exception ignore) { /* silme basarisizsa yok sayilir */ }
    }

    /** Kayitli PIN'i stdout'a yazan `security find-generic-password -w` komutu. */
    static List<String> findCommand() {
        List<String> cmd = new ArrayList<>(List.of("security", "find-generic-password",
                "-s", SERVICE, "-a", ACCOUNT, "-w"));
        if (keychain() != null) {
            cmd.add(keychain());
        }
        return cmd;
    }

    /** Kayit komutu; icerik stdin'den verilir. */
    static final List<String> SAVE_COMMAND = List.of("security", "-i");

    /**
     * `security -i` stdin'ine yazilacak add-generic-password satiri;
     * PIN, UTF-8 baytlarinin hex hali olarak (-X) verilir.
     */
    static byte[] saveScript(char[] pin) {
        // Double quotes are removed from the keychain name so it cannot close the quoted argument
        // early. Without the property, the tail is just "\n".
        String kc = keychain() == null ? "" : " \"" + keychain().replace("\"", "") + "\"";
        // SERVICE is quoted because it contains spaces; ACCOUNT has none.
        byte[] head = ("add-generic-password -U -s \"" + SERVICE
                + "\" -a " + ACCOUNT + " -X ").getBytes(StandardCharsets.UTF_8);
        byte[] tail = (kc + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] utf8 = encode(pin);
        try {
            // Each PIN byte becomes two hex characters: PIN "12" is bytes 0x31 0x32, written as
            // "3132".
            byte[] out = new byte[head.length + utf8.length * 2 + tail.length];
            System.arraycopy(head, 0, out, 0, head.length);
            int o = head.length;
            for (byte b : utf8) {
                // The & 0xF masks undo sign extension, so a non-ASCII byte such as 0xC4 still
                // gives "c4".
                out[o++] = HEX[(b >> 4) & 0xF];
                out[o++] = HEX[b & 0xF];
            }
            System.arraycopy(tail, 0, out, o, tail.length);
            return out;
        } finally {
            // gecici UTF-8 kopyasini sifirla
            Arrays.fill(utf8, (byte) 0);
        }
    }

    private static final byte[] HEX = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** PIN'i UTF-8 baytlarina cevirir; donen diziyi cagiran sifirlamalidir. */
    static byte[] encode(char[] pin) {
        // The encoder's buffer can be larger than the bytes it holds, so the whole backing array
        // is wiped, not only the copied part.
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pin));
        try {
            byte[] out = new byte[bb.remaining()];
            bb.get(out);
            return out;
        } finally {
            if (bb.hasArray()) {
                Arrays.fill(bb.array(), (byte) 0); // ara bellegi sifirla
            }
        }
    }

    /**
     * Only the first len bytes are decoded. Wiping raw is left to the caller.
     */
    static char[] decode(byte[] raw, int len) {
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(raw, 0, len));
        try {
            char[] out = new char[cb.remaining()];
            cb.get(out);
            return out;
        } finally {
            if (cb.hasArray()) {
                Arrays.fill(cb.array(), '\0');
            }
        }
    }
}
