package com.jaldano.imza;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Settings snapshot built by load(). The lists are unmodifiable copies, and httpsPort and
 * centralBase are derived in the constructor rather than read from settings.
 */
public final class Config {

    /** Uygulama sürümü: jar manifestindeki Implementation-Version (yoksa geliştirme sürümü). */
    public static final String VERSION = versionFromManifest();

    public static final int VARSAYILAN_PORT = 21455;
    /** Varsayılan sürüm (güncelleme denetimi) adresi. */
    public static final String VARSAYILAN_GUNCELLEME = "https://portal.example/imza-araci/surum";

    public final int port;
    public final int httpsPort;
    /** false ise HTTPS sunucusu açılmaz (yerel TLS desteklenmiyorsa). */
    public final boolean httpsAcik;
    public final List<String> allowedOrigins;
    /** PDF oturumlarını açabilen kökenler; [pdfOriginler] özelliğinden virgüllü liste olarak okunur. */
    public final List<String> pdfOrigins;
    /** PKCS#11 kütüphanesi için kullanıcı geçersiz kılması (null ise otomatik bulunur). */
    public final String pkcs11Override;
    /** Sürüm/güncelleme denetiminin bakacağı adres. null ise denetim kapalıdır. */
    public final String updateUrl;
    /** Güncelleme adresinin şema + sunucu (+ port) kısmı; geçersiz adreste null. */
    public final String centralBase;

    /** Paketlenmiş sürümlerin beklenen Mac imzalama takım kimliği. null ise denetlenmez. */
    public final String updateMacTeam;
    /** Paketlenmiş Windows sürümlerinin beklenen yayıncısı. null ise denetlenmez. */
    public final String updateWinPublisher;

    /**
     * This shorter form leaves both package-signer checks (Mac team and Windows publisher) set to
     * null, so neither is checked.
     */
    Config(int port, boolean httpsAcik,
            List<String> allowedOrigins, List<String> pdfOrigins, String pkcs11Override, String updateUrl) {
        this(port, httpsAcik, allowedOrigins, pdfOrigins, pkcs11Override, updateUrl, null, null);
    }

    Config(int port, boolean httpsAcik,
            List<String> allowedOrigins, List<String> pdfOrigins, String pkcs11Override, String updateUrl,
            String updateMacTeam, String updateWinPublisher) {
        this.port = port;
        // Port 0 stays 0 for both servers. Otherwise HTTPS takes the next port, so 21455 gives
        // 21456.
        this.httpsPort = port == 0 ? 0 : port + 1; // HTTPS, HTTP portunun bir üstünde
        this.httpsAcik = httpsAcik;
        // List.copyOf makes the lists unmodifiable and rejects null elements, so the allowed
        // origins cannot be changed after construction.
        this.allowedOrigins = List.copyOf(allowedOrigins);
        this.pdfOrigins = List.copyOf(pdfOrigins);
        this.pkcs11Override = pkcs11Override;
        this.updateUrl = updateUrl;
        // Derived from the already-filtered updateUrl, so a null updateUrl gives a null
        // centralBase.
        this.centralBase = centralBase(updateUrl);
        this.updateMacTeam = updateMacTeam;
        this.updateWinPublisher = updateWinPublisher;
    }

    /** İmza aracının veri dizini (imza.ev sistem özelliği, yoksa kullanıcı dizinindeki .naz-imza). */
    public static Path homeDir() {
        String ev = System.getProperty("imza.ev");
        // A blank imza.ev is treated as unset and falls back to the user home directory.
        if (ev != null && !ev.isBlank()) {
            return Path.of(ev);
        }
        return Path.of(System.getProperty("user.home"), ".naz-imza");
    }

    /** Ayarları yükler: ayarlar.properties, sonra imza.* sistem özellikleri, sonra gömülü varsayılanlar. */
    public static Config load() {
        // Jar içine gömülü varsayılanlar
        Properties defaults = new Properties();
        // If the resource is missing, the defaults stay empty and the hard-coded values passed to
        // value() apply.
        try (InputStream in = Config.class.getResourceAsStream("/varsayilanlar.properties")) {
            if (in != null) {
                defaults.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // bozuk varsayılan dosyası açılışı düşürmesin
        }

        Properties p = new Properties();
        Path file = homeDir().resolve("ayarlar.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)); // UTF8: Türkçe karakterler
            } catch (Exception ignored) {
                // okunamazsa varsayılanlarla devam
            }
        }

        // A non-numeric port throws NumberFormatException here and load() fails, because nothing
        // catches it.
        int port = Integer.parseInt(value(p, defaults, "port", String.valueOf(VARSAYILAN_PORT)).trim());
        List<String> origins = new ArrayList<>(); // sonda / ile karşılaştırma şaşmasın
        for (String o : value(p, defaults, "originler", "https://recete.example").split(",")) {
            if (!o.isBlank()) {
                // These origins are trimmed and lose trailing slashes but keep their case, unlike
                // pdfOrigins, which are also lowercased.
                origins.add(o.trim().replaceAll("/+$", ""));
            }
        }
        List<String> pdf = parsePdfOrigins(value(p, defaults, "pdfOriginler", "http://imza.test,https://portal.example"));
        String pkcs11 = value(p, defaults, "pkcs11", null);
        // Only a missing key falls back to the default address. A key set to an empty value turns
        // the update check off.
        String update = updateUrl(value(p, defaults, "guncellemeAdresi", null));
        String team = value(p, defaults, "guncellemeMacTakim", null);
        String publisher = value(p, defaults, "guncellemeWinYayinci", null);

        // HTTPS is enabled only when LocalTls reports support. Blank pkcs11, team and publisher
        // values become null.
        return new Config(port, LocalTls.supported(), origins, pdf,
                blank(pkcs11) ? null : pkcs11.trim(), update,
                blank(team) ? null : team.trim(), blank(publisher) ? null : publisher.trim());
    }

    /** Güncelleme denetiminin isteneceği adres. Yalnız HTTPS kabul edilir; aksi hâlde denetim kapalı kalır. */
    static String updateUrl(String configured) {
        String t = configured == null ? Config.VARSAYILAN_GUNCELLEME : configured.trim();
        return t.startsWith("https://") && centralBase(t) != null ? t : null;
    }

    static String centralBase(String updateUrl) {
        if (updateUrl == null) return null;
        try {
            URI u = new URI(updateUrl.trim());
            // The scheme check ignores case. Addresses with user info or without a host give null.
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                    || u.getRawUserInfo() != null) {
                return null;
            }
            return "https://" + u.getHost().toLowerCase(Locale.ROOT)
                + (u.getPort() == -1 ? "" : ":" + u.getPort());
        } catch (Exception e) {
            return null;
        }
    }

    /** Virgüllü köken listesi; her giriş sondaki eğik çizgilerden arındırılıp küçük harfe çevrilir,
     *  tekrarlar atlanır. */
    static List<String> parsePdfOrigins(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        for (String o : csv.split(",")) {
            String t = normalizeOrigin(o);
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    static String normalizeOrigin(String o) {
        return o == null ? "" : o.trim().replaceAll("/+$", "").toLowerCase(Locale.ROOT);
    }

    /** e-reçete kökeni izinli mi? */
    public boolean saglikOriginAllowed(String origin) {
        // This is an exact, case-sensitive match after only stripping trailing slashes. The origin
        // is neither trimmed nor lowercased.
        return origin != null && allowedOrigins.contains(origin.replaceAll("/+$", ""));
    }

    /** PDF imzalama kökeni izinli mi? [pdfOriginler] listesinde olmalı. */
    public boolean pdfOriginAllowed(String origin) {
        // Browsers send the literal "null" origin for opaque contexts such as sandboxed frames; it
        // is never accepted.
        if (origin == null || origin.isBlank() || origin.equals("null")) return false;
        return pdfOrigins.contains(normalizeOrigin(origin));
    }

    /**
     * Lookup order is user file, then the imza.<key> system property, then jar defaults, then def.
     * An empty value at an earlier level still wins.
     */
    private static String value(Properties file, Properties defaults, String key, String def) {
        String v = file.getProperty(key);
        if (v == null) v = System.getProperty("imza." + key);
        if (v == null) v = defaults.getProperty(key);
        return v == null ? def : v;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Sürüm numarasını paketin manifestinden okur; jar dışında çalışırken "1.0.0-dev" döner. */
    private static String versionFromManifest() {
        String v = Config.class.getPackage().getImplementationVersion();
        return v == null ? "1.0.0-dev" : v;
    }
}
