package com.jaldano.imza;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Uygulama gunlugu. Satirlardaki 11 haneli sayilar (TC kimlik no)
 * dosyaya yazilmadan once maskelenir.
 */
public final class Log {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Log() {}

    private static Path file() { return Config.homeDir().resolve("imza-araci.log"); }

    public static synchronized void write(String satir) {
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            // The size check runs before appending, so the file can pass 1,000,000 bytes by one
            // line before it is cleared.
            if (Files.exists(f) && Files.size(f) > 1_000_000) {
                Files.delete(f); // basit donusum: 1 MB'i asinca sifirla
            }
            // Any run of 11 digits is replaced, even inside a longer number: 12 digits become
            // "<TC>" followed by the last digit.
            String temiz = satir.replaceAll("\\d{11}", "<TC>");
            Files.writeString(f, LocalDateTime.now().format(FMT) + " " + temiz + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignore) { }
    }

    public static synchronized String tail(int satirSayisi) {
        try {
            List<String> tum = Files.readAllLines(file(), StandardCharsets.UTF_8);
            // A count larger than the file returns the whole file; a missing file gives "".
            int bas = Math.max(0, tum.size() - satirSayisi);
            return String.join("\n", tum.subList(bas, tum.size()));
        } catch (Exception e) {
            return "";
        }
    }

    /** Kullaniciya gosterilecek mesaji sec: son kullaniciya donuk hata ise aynen, degilse yedek metin. */
    public static String safe(Throwable e, String yedek) {
        // (?s) lets the Turkish-letter test match across line breaks. A null message or null
        // exception always takes the fallback path.
        String m = e == null ? null : e.getMessage();
        // Yalniz son kullaniciya donuk mesajlar aynen gecer: SignerException,
        // PinException ya da Turkce karakter iceren metin.
        // Diger her sey gunluge yazilir, yerine yedek metin doner.
        if (m != null && (e instanceof CardSigner.SignerException
                || e instanceof CardSigner.PinException
                || m.matches("(?s).*[çğıöşüÇĞİÖŞÜ].*"))) {
            // Messages passed through are returned without being logged.
            return m;
        }
        write("hata (ayrinti): " + (e == null ? "?" : e.getClass().getSimpleName() + ": " + m));
        return yedek;
    }
}
