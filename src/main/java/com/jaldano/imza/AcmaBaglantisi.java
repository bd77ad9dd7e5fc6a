package com.jaldano.imza;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Tarayıcıdan açılış: {@code imzanova://ac} (isteğe bağlı {@code ?kaynak=<url-kodlanmis-site>}).
 * Kaynak yalnız izinli site köklerinden biriyle eşleşirse döner.
 *
 * <p>Ayrıştırma java.net.URI üstünden yapılır; {@link #coz} şüpheli her biçimde null döner,
 * izin denetimi ({@link #izinliKaynak}) ayrı çağrılabilir.
 */
final class AcmaBaglantisi {

    static final String SEMA = "imzanova";

    /** {@code kaynak}: izinli site kökü ya da null. */
    record Istek(String kaynak) {}

    private AcmaBaglantisi() {}

    /** Bağlantıyı ayrıştırır; geçersiz ya da beklenmeyen biçimde null döner. */
    static Istek coz(String url, Config cfg) {
        if (url == null) return null;
        String p = url.trim();
        // An empty input or one longer than 512 characters after trimming is rejected before any
        // URI parsing.
        if (p.isEmpty() || p.length() > 512) return null;
        URI uri;
        try {
            uri = new URI(p);
        } catch (Exception e) {
            return null; // geçersiz URI — reddet
        }
        if (!SEMA.equalsIgnoreCase(uri.getScheme())) return null;
        if (uri.isOpaque()) return null; // imzanova:ac reddedilir
        String host = uri.getHost();
        if (!"ac".equalsIgnoreCase(host)) return null; // imzanova://ac dışında reddet
        if (uri.getRawUserInfo() != null) return null; // imzanova://user@ac
        if (uri.getPort() != -1) return null; // imzanova://ac:8443
        // path yalnız "" ya da "/" olmalı
        String path = uri.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return null; // imzanova://ac/x
        if (uri.getRawFragment() != null) return null; // imzanova://ac#x
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) return new Istek(null); // argümansız açılış
        // The query must be exactly one kaynak parameter, so "a=1&kaynak=x" and "kaynak=x&a=1" are
        // both rejected as a whole.
        if (query.contains("&") || !query.startsWith("kaynak=")) return null; // birden çok / başka parametre
        String kod = query.substring("kaynak=".length());
        String kaynak;
        try {
            // Geçersiz % kaçışı IllegalArgumentException atar -> null.
            kaynak = URLDecoder.decode(kod, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // A source that is not allowed still gives a valid opening with a null kaynak, not null,
        // so the program opens without naming a site.
        return new Istek(izinliKaynak(kaynak, cfg));
    }

    /**
     * Site kökü config'teki {@code pdfOrigins} ya da {@code allowedOrigins} ile eşleşirse onu,
     * aksi halde null döner.
     */
    static String izinliKaynak(String kaynak, Config cfg) {
        String k = SetupWizard.siteOrigin(kaynak);
        if (k == null || cfg == null) return null;
        for (String o : cfg.pdfOrigins)
            if (o.toLowerCase(Locale.ROOT).equals(k)) return k;
        for (String o : cfg.allowedOrigins)
            if (o.toLowerCase(Locale.ROOT).equals(k)) return k;
        return null;
    }

    /** Program argümanlarından {@code imzanova:} ile başlayan ilkini döner. */
    static String argumandan(String[] args) {
        if (args == null) return null;
        for (String arg : args) {
            if (arg == null) continue;
            String t = arg.trim().toLowerCase(Locale.ROOT);
            // The scheme is matched case-insensitively after trimming, but the untouched argument
            // is returned because coz trims it again.
            if (t.startsWith(SEMA + ":")) return arg;
        }
        return null;
    }

}
