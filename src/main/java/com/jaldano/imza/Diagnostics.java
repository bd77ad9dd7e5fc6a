/*
 * Collects diagnostic rows (version, system, TLS, drivers, readers, configured sites, update
 * address, saved PIN, Safari trust) as Satir records in satirlar. goster runs that collection on a
 * background thread and builds the Swing dialog on the event thread. text and rapor render the
 * same rows as plain text followed by the masked log tail. Hardware probing happens only while the
 * card lock is held, and it is released in a finally block. Free-form values that may carry
 * personal data, such as paths, the update address, load errors and log lines, go through maskele
 * before they are shown or copied.
 */
package com.jaldano.imza;

import java.util.Map;
import java.util.Set;

/** Tanılama: destek için gereken bilgiyi (sürüm, sistem, sürücüler, okuyucular, ayarlar, son kayıtlar)
 *  tek yerde toplar; pencerede gösterir, düz metin ve panoya kopyalanacak rapor olarak verir. */
public final class Diagnostics {

    /**
     * Status badge for a row; rozet turns each value into a bracketed text suffix, and YOK adds
     * none, so it marks purely informational rows.
     */
    public enum Durum { YOK, GECTI, UYARI, HATA, GEREKIRSE }

    /** Tek tanılama satırı; anahtar rapor süzgecinde kullanılır. */
    public record Satir(String anahtar, String etiket, String deger, Durum durum) {}

    // Panoya kopyalanan rapora girebilen alanlar
    static final Set<String> RAPOR_ALANLARI = Set.of(
            "surum", "sistem", "guvenli", "suruculer", "okuyucular", "yuklenebilir",
            "windowsDeposu", "kart", "siteler", "guncelleme", "kayitliPin", "safari");

    // Açık tanılama penceresi; açıkken ikincisi açılmaz
    private static volatile javax.swing.JDialog acik;

    private Diagnostics() {
    }

    /**
     * Builds rows in a fixed order. The driver, reader, loadability and Windows store rows appear
     * only if the card lock is obtained within 5000 ms; otherwise a single "kart" warning row
     * takes their place.
     */
    public static java.util.List<Satir> satirlar(Config config) {
        java.util.List<Satir> s = new java.util.ArrayList<>();
        s.add(new Satir("surum", "S\u00fcr\u00fcm", "\u0130mzanova " + Config.VERSION, Durum.YOK));
        s.add(new Satir("sistem", "Sistem", System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " \u00b7 program i\u015flemcisi: " + Pkcs11Locator.jvmArch(),
                Durum.YOK));

        boolean tls;
        try {
            // Any Throwable, errors included, counts as a failed TLS check, so an unreadable
            // certificate store shows a HATA row instead of aborting the whole diagnostics run.
            tls = Tls.context() != null;
        } catch (Throwable t) {
            tls = false;
        }
        s.add(new Satir("guvenli", "G\u00fcvenli ba\u011flant\u0131", tls ? "Sistem sertifika deposu okunuyor"
                : "Sistem sertifika deposu okunamad\u0131", tls ? Durum.GECTI : Durum.HATA));

        // Kart bir imza işlemindeyse sürücü/okuyucu yoklaması yapılmaz
        if (KartKilidi.yoklamaIcin(5_000L)) {
            // The finally releases the card lock even when a probe throws; the exception itself
            // still leaves satirlar.
            try {
                java.util.List<String> libs = Pkcs11Locator.installed(config);
                StringBuilder lb = new StringBuilder();
                boolean uyumsuz = false;
                java.util.List<String> yuklenemeyen = new java.util.ArrayList<>();
                for (String l : libs) {
                    // loadError is asked only for libraries whose architecture matches the JVM;
                    // mismatched ones are just labelled, and a single mismatch turns the drivers
                    // row into UYARI.
                    boolean uyar = Pkcs11Locator.archMatches(l); // yüklenebilirlik yalnız uyumlu olana sorulur
                    uyumsuz |= !uyar;
                    if (lb.length() > 0) lb.append('\n');
                    lb.append(maskele(l)).append(' ').append(Pkcs11Locator.archsOf(l))
                            .append(uyar ? "" : " (i\u015flemci uyumsuz)");
                    String err = uyar ? Pkcs11Locator.loadError(l) : null;
                    // Only the file name is reported. For example, a library path ending in
                    // "\opensc\lib.dll" is listed as "lib.dll", and the error text is masked as
                    // well.
                    if (err != null) yuklenemeyen.add(fileName(l) + ": " + maskele(err));
                }
                s.add(new Satir("suruculer", "Kurulu s\u00fcr\u00fcc\u00fcler", libs.isEmpty() ? "yok" : lb.toString(),
                        libs.isEmpty() || uyumsuz ? Durum.UYARI : Durum.GECTI));

                // Each reader map is read by the keys reader, cardPresent, atr, cardType and
                // driverInstalled; Boolean.TRUE.equals treats a missing or null flag as false.
                java.util.List<Map<String, Object>> readers = CardReaders.list();
                StringBuilder rb = new StringBuilder();
                boolean kart = false;
                for (Map<String, Object> r : readers) {
                    if (rb.length() > 0) rb.append('\n');
                    boolean takili = Boolean.TRUE.equals(r.get("cardPresent"));
                    kart |= takili;
                    rb.append(r.get("reader")).append(" \u00b7 kart: ").append(takili ? "var" : "yok")
                            .append(r.get("atr") != null ? " \u00b7 ATR " + r.get("atr") : "")
                            .append(r.get("cardType") != null
                                    ? " \u00b7 " + r.get("cardType") + " \u00b7 s\u00fcr\u00fcc\u00fc kurulu: "
                                            + (Boolean.TRUE.equals(r.get("driverInstalled")) ? "evet" : "hay\u0131r")
                                    : "");
                }
                // GECTI only when at least one reader reports a card; no readers, or readers
                // without a card, give UYARI.
                s.add(new Satir("okuyucular", "Okuyucular", readers.isEmpty() ? "okuyucu yok" : rb.toString(),
                        readers.isEmpty() ? Durum.UYARI : kart ? Durum.GECTI : Durum.UYARI));
                // The loadability row is added only when at least one driver library was found;
                // with none there is nothing to test.
                if (!libs.isEmpty()) {
                    s.add(new Satir("yuklenebilir", "S\u00fcr\u00fcc\u00fc y\u00fcklenebiliyor",
                            yuklenemeyen.isEmpty() ? "Eksik k\u00fct\u00fcphane yok" : "Y\u00dcKLENEM\u0130YOR: " + String.join("; ", yuklenemeyen),
                            yuklenemeyen.isEmpty() ? Durum.GECTI : Durum.HATA));
                }
                // Windows: sertifika deposundaki kullanılabilir sertifika sayısı
                if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                    // A count of zero gives the neutral YOK status rather than a warning.
                    int n = CardSigner.windowsStoreCerts().size();
                    s.add(new Satir("windowsDeposu", "Windows sertifika deposu", n + " kullan\u0131labilir sertifika",
                            n > 0 ? Durum.GECTI : Durum.YOK));
                }
            } finally {
                KartKilidi.birak();
            }
        } else {
            // Shown only when the lock could not be taken, i.e. while a signing operation holds
            // the card.
            s.add(new Satir("kart", "Kart", "Kart \u015fu an bir imza i\u015fleminde; s\u00fcr\u00fcc\u00fc/okuyucu bilgisi al\u0131namad\u0131.",
                    Durum.UYARI));
        }

        // PDF origins are listed first, then e-prescription origins, each shortened by siteAdi.
        java.util.List<String> siteler = new java.util.ArrayList<>();
        for (String o : config.pdfOrigins) {
            siteler.add(siteAdi(o) + " (PDF)");
        }
        for (String o : config.allowedOrigins) {
            siteler.add(siteAdi(o) + " (e-re\u00e7ete)");
        }
        s.add(new Satir("siteler", "\u0130zinli siteler", siteler.isEmpty() ? "yok" : String.join(" \u00b7 ", siteler),
                Durum.YOK));
        s.add(new Satir("guncelleme", "G\u00fcncelleme adresi", config.updateUrl == null ? "kapal\u0131" : maskele(config.updateUrl),
                Durum.YOK));
        // Only whether a PIN is stored is reported, never its value.
        s.add(new Satir("kayitliPin", "Kay\u0131tl\u0131 PIN", PinStore.exists() ? "var" : "yok", Durum.YOK));
        // The Safari row exists only where local TLS is supported; an untrusted certificate gives
        // GEREKIRSE, not an error.
        if (LocalTls.supported()) {
            boolean safari = LocalTls.trusted();
            s.add(new Satir("safari", "Safari izni", safari ? "verildi" : "verilmedi (Chrome i\u00e7in gerekmez)",
                    safari ? Durum.GECTI : Durum.GEREKIRSE));
        }
        return s;
    }

    /** Tanılama penceresini gösterir; bilgiler arka planda toplanır, pencere açıksa öne getirilir. */
    public static void goster(Config config) {
        // No window can be shown without a display, so the call does nothing.
        if (java.awt.GraphicsEnvironment.isHeadless()) return;
        // The volatile field is read once into a local so the null check and toFront use the same
        // reference.
        javax.swing.JDialog d = acik;
        if (d != null) {
            javax.swing.SwingUtilities.invokeLater(d::toFront);
            return;
        }
        // Collection runs on its own thread because satirlar may wait up to five seconds for the
        // card lock and probe hardware, which would freeze the event thread.
        new Thread(() -> {
            java.util.List<Satir> satirlar = satirlar(config);
            String kayitlar = kisaKayitlar(sonKayitlar(8));
            javax.swing.SwingUtilities.invokeLater(() -> {
                // A window an earlier request opened meanwhile comes to front; no second one opens.
                if (acik != null) {
                    // Two calls can both pass the first check before either window exists; this
                    // second check on the event thread keeps it to one dialog.
                    acik.toFront();
                    return;
                }
                Brand.Pencere p = pencere(config, satirlar, kayitlar);
                acik = p.dialog;
                // Clearing acik on close lets the next goster call open a fresh window with newly
                // collected data.
                p.kapaninca(() -> acik = null);
                p.hazirla();
                Brand.oneGetir(p.dialog, false);
                p.dialog.setVisible(true);
            });
        }, "tanilama").start();
    }

    /** Tanılama penceresinin kuruluşu: durum satırları, son kayıtlar ve düğmeler. */
    static Brand.Pencere pencere(Config config, java.util.List<Satir> satirlar, String kayitlar) {
        Brand.Pencere p = new Brand.Pencere("\u0130mzanova \u00b7 Tan\u0131lama", false, 520);
        p.baslik("Destek", "Tan\u0131lama bilgisi",
                "Destek ekibine g\u00f6ndermek i\u00e7in. Ki\u015fisel bilgi i\u00e7ermez: PIN, T.C. Kimlik No ve belge yoktur.");

        Brand.Yigin liste = new Brand.Yigin(0);
        for (Satir r : satirlar) {
            liste.add(Brand.tanilamaSatiri(r.etiket(), r.deger(), r.durum()));
        }
        p.ekle(liste);

        Brand.Yigin son = new Brand.Yigin(8);
        son.add(Brand.text("Son kay\u0131tlar", Brand.INK_2, Brand.Agirlik.ORTA, 12.0F));
        Brand.Kutu kutu = new Brand.Kutu(0, Brand.ALT_BAR, Brand.AYRAC, 8, 1.0F);
        kutu.kenar(10, 12, 10, 12);
        kutu.add(Brand.paragraf(kayitlar.isBlank() ? "kay\u0131t yok" : kayitlar, Brand.INK,
                Brand.Agirlik.NORMAL, 11.0F, 15));
        son.add(kutu);
        p.ekle(son);

        p.dugme("Kapat", Brand.DugmeTuru.IKINCIL);
        // A one-element array lets the button's own action refer to the button returned by the
        // same eylem call.
        Brand.Dugme[] kopyala = new Brand.Dugme[1];
        kopyala[0] = p.eylem("Panoya kopyala", Brand.DugmeTuru.BIRINCIL,
                () -> PinDialog.panoyaKopyala(config, kopyala[0]));
        p.varsayilan(kopyala[0]).odak(kopyala[0]);
        return p;
    }

    /** Satır başlarındaki tarihleri kırpar (pencerede kısa gösterim için). */
    static String kisaKayitlar(String tail) {
        // Multiline mode strips a leading "four digits-two digits-two digits " date prefix from
        // every line, leaving the rest of each entry.
        return tail.replaceAll("(?m)^\\d{4}-\\d{2}-\\d{2} ", "");
    }

    /** Düz metin: tüm satırlar ve son kayıtlar. */
    public static String text(Config config) {
        // Includes every row regardless of key, plus 40 log lines; the window shows only 8.
        return metin(satirlar(config), null) + "--- son kay\u0131tlar ---\n" + sonKayitlar(40);
    }

    /** Panoya gidecek rapor: yalnız izinli alanlar ve son kayıtlar. */
    static String rapor(Config config) {
        // Rows whose key is not in RAPOR_ALANLARI are omitted from the clipboard report; the log
        // tail is already masked by sonKayitlar.
        return metin(satirlar(config), RAPOR_ALANLARI) + "--- son kay\u0131tlar ---\n" + sonKayitlar(40);
    }

    static String metin(java.util.List<Satir> satirlar, Set<String> izinli) {
        StringBuilder b = new StringBuilder();
        for (Satir r : satirlar) {
            if (izinli != null && !izinli.contains(r.anahtar())) continue;
            // Multiline values start on a new line with every line indented two spaces; "a\nb"
            // becomes "\n  a\n  b".
            String deger = r.deger().contains("\n") ? "\n  " + r.deger().replace("\n", "\n  ") : r.deger();
            b.append(r.etiket()).append(": ").append(deger).append(rozet(r.durum())).append('\n');
        }
        return b.toString();
    }

    private static String rozet(Durum d) {
        return switch (d) {
            case YOK -> "";
            case GECTI -> " [ge\u00e7ti]";
            case UYARI -> " [uyar\u0131]";
            case HATA -> " [hata]";
            case GEREKIRSE -> " [gerekirse]";
        };
    }

    static String sonKayitlar(int n) {
        // Log lines are masked before anyone sees them, so both the window and the reports share
        // one redaction path.
        return maskele(Log.tail(n));
    }

    // Kişisel bilgi gölgeleme kalıpları: kullanıcı dizinleri, adreslerin sorgu/parça kısmı, e-posta, 11 haneli numara
    private final static java.util.regex.Pattern WIN_EV =
            java.util.regex.Pattern.compile("(?i)\\b[A-Z]:[\\\\/](?:Users|Documents and Settings)[\\\\/][^\\\\/\"'\\r\\n]+");
    /**
     * The lookbehind stops matches inside longer paths: in "/var/home/x" the slash before "home"
     * follows a word character, so it is left alone.
     */
    private final static java.util.regex.Pattern UNIX_EV =
            java.util.regex.Pattern.compile("(?<![\\w.])/(?:Users|home)/[^/\\s\"']+");
    private final static java.util.regex.Pattern ADRES =
            java.util.regex.Pattern.compile("(?i)\\b([a-z][a-z0-9+.-]*://[^\\s?#\"'<>]*)[?#][^\\s\"'<>]*");
    private final static java.util.regex.Pattern EPOSTA =
            java.util.regex.Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+");
    /**
     * Matches exactly eleven consecutive digits; a twelve-digit run is untouched because the
     * lookarounds forbid neighbouring digits.
     */
    private final static java.util.regex.Pattern TC =
            java.util.regex.Pattern.compile("(?<!\\d)\\d{11}(?!\\d)");

    /**
     * Null yields an empty string. The literal home directory is replaced first, then the generic
     * patterns catch other users' directories, URL queries, e-mail addresses and eleven-digit
     * numbers.
     */
    static String maskele(String s) {
        if (s == null || s.isEmpty()) return s == null ? "" : s;
        String out = s;
        String home = System.getProperty("user.home", "");
        // A home of three characters or fewer, such as "/" or "C:\", would otherwise match inside
        // nearly every path.
        if (home.length() > 3) { // kısa ev yolu ("/") her kaydı boşaltmasın
            out = out.replace(home, "~");
            // Windows homes are also replaced in their forward-slash spelling, since log text can
            // contain either separator.
            if (home.contains("\\")) out = out.replace(home.replace('\\', '/'), "~");
        }
        out = WIN_EV.matcher(out).replaceAll("~");
        out = UNIX_EV.matcher(out).replaceAll("~");
        out = ADRES.matcher(out).replaceAll("$1");   // sorgu ve parça gider, düz adres kalır
        out = EPOSTA.matcher(out).replaceAll("<e-posta>");
        out = TC.matcher(out).replaceAll("<TC>");
        return out;
    }

    /** Gösterim için kökenden "https://" önekini atar. */
    static String siteAdi(String origin) {
        return origin.startsWith("https://") ? origin.substring(8) : origin;
    }

    private static String fileName(String path) {
        // Takes the later of the last '/' and '\' so both Unix and Windows paths work; a path
        // without either is returned as is.
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i >= 0 ? path.substring(i + 1) : path;
    }
}
