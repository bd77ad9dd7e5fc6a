/*
 * Builds the SSL context for the program's own HTTPS calls. context collects X.509 trust managers:
 * first the JDK default ones, then, on Windows or macOS, ones built over the operating system's
 * certificate store. It wraps them in Birlesik, which accepts a certificate chain as soon as any
 * one of them accepts it. The OS store is optional; if it cannot be read, the context is still
 * built from the JDK default alone.
 */
package com.jaldano.imza;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Programın kendi HTTPS çağrıları için SSL bağlamı: sistemin sertifika deposu (Windows'ta
 * Windows-ROOT, macOS'ta KeychainStore) ile JDK'nın varsayılan güveni birlikte
 * ({@code javax.net.ssl.trustStore} ayarına uyar).
 */
public final class Tls {

    private Tls() {}

    public static SSLContext context() {
        try {
            List<X509ExtendedTrustManager> tms = new ArrayList<>();
            // Added first, so it is also tried first in every check.
            ekle(tms, null); // JDK varsayılanı: javax.net.ssl.trustStore ya da cacerts
            String os = System.getProperty("os.name", "").toLowerCase();
            // Other operating systems get no platform store and rely on the JDK default only.
            String sistem = os.contains("win") ? "Windows-ROOT" : os.contains("mac") ? "KeychainStore" : null;
            if (sistem != null) {
                try {
                    KeyStore ks = KeyStore.getInstance(sistem);
                    // Both null arguments load these platform stores from the operating system
                    // rather than from a file.
                    ks.load(null, null);
                    ekle(tms, ks);
                } catch (Exception e) {
                    // The failure is only logged, and the context is still built from the managers
                    // already collected.
                    Log.write("sistem sertifika deposu okunamadi: " + e.getClass().getSimpleName());
                }
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new Birlesik(tms)}, null);
            return ctx;
        } catch (Exception e) {
            // Any other failure, such as a TLS context that cannot be created or a default store
            // that cannot be read, reaches the caller as an unchecked exception.
            throw new IllegalStateException("TLS bağlamı kurulamadı", e);
        }
    }

    private static void ekle(List<X509ExtendedTrustManager> tms, KeyStore ks) throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK default trust source, which is how the
        // first call gets the default.
        f.init(ks);
        // Managers that are not X509ExtendedTrustManager are left out, because Birlesik needs the
        // Socket and SSLEngine variants.
        for (TrustManager t : f.getTrustManagers())
            if (t instanceof X509ExtendedTrustManager x) tms.add(x);
    }

    /** Depolardan biri güvenirse sunucu sertifikası kabul edilir. */
    private static final class Birlesik extends X509ExtendedTrustManager {
        private final List<X509ExtendedTrustManager> tms;

        Birlesik(List<X509ExtendedTrustManager> tms) { this.tms = tms; }

        private interface Denetim { void yap(X509ExtendedTrustManager t) throws CertificateException; }

        private void herhangi(Denetim d) throws CertificateException {
            // Preset so that an empty manager list still fails with a clear message instead of
            // accepting the chain.
            CertificateException son = new CertificateException("Güvenilir sertifika deposu yok");
            for (X509ExtendedTrustManager t : tms) {
                try {
                    // Managers are tried in list order, and the first that returns without an
                    // exception accepts the chain; if all of them fail, the exception from the
                    // last one is thrown.
                    d.yap(t);
                    return;
                } catch (CertificateException e) {
                    son = e;
                }
            }
            throw son;
        }

        @Override public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
            herhangi(t -> t.checkServerTrusted(c, a));
        }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
            herhangi(t -> t.checkServerTrusted(c, a, s));
        }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) throws CertificateException {
            herhangi(t -> t.checkServerTrusted(c, a, e));
        }
        @Override public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
            herhangi(t -> t.checkClientTrusted(c, a));
        }
        @Override public void checkClientTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
            herhangi(t -> t.checkClientTrusted(c, a, s));
        }
        @Override public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) throws CertificateException {
            herhangi(t -> t.checkClientTrusted(c, a, e));
        }
        @Override public X509Certificate[] getAcceptedIssuers() {
            // Joins the issuers of every manager without removing repeats, so a CA present in both
            // stores may appear twice.
            return tms.stream().flatMap(t -> java.util.Arrays.stream(t.getAcceptedIssuers()))
                    .toArray(X509Certificate[]::new);
        }
    }
}
