package com.jaldano.imza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurucuTest {

    static final String SHA = "ab".repeat(32);
    static HttpsServer sunucu;
    static Config config;

    // Katalog cevaplari, kart kimligine gore.
    static final Map<String, String> CEVAP = Map.of(
            "AKIS", cevap(SHA, "https://127.0.0.1/akis.pkg", "pkg"),
            "KOTU_SHA", cevap("1234", "https://127.0.0.1/akis.pkg", "pkg"),
            "HTTP", cevap(SHA, "http://127.0.0.1/akis.pkg", "pkg"),
            "TUR", cevap(SHA, "https://127.0.0.1/akis.zip", "zip"));

    static String cevap(String sha, String url, String tur) {
        return "{\"id\":\"AKIS\",\"name\":\"AKİS Kart Sürücüsü\",\"version\":\"2.1.0\",\"type\":\"" + tur
                + "\",\"detect\":\"akis\",\"args\":\"/S\",\"sha256\":\"" + sha
                + "\",\"size\":1234,\"fileName\":\"akis.pkg\",\"url\":\"" + url + "\"}";
    }

    /** 127.0.0.1 uzerinde oz imzali sertifikali HTTPS sunucu; sertifikasi guven deposu olarak verilir. */
    @BeforeAll
    static void basla(@TempDir Path dir) throws Exception {
        char[] parola = "degistir".toCharArray();
        Path ks = dir.resolve("anahtar.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "degistir")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore anahtar = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            anahtar.load(in, parola);
        }
        KeyStore guven = KeyStore.getInstance("PKCS12");
        guven.load(null, null);
        guven.setCertificateEntry("test", anahtar.getCertificate("test"));
        Path gp = dir.resolve("guven.p12");
        try (var out = Files.newOutputStream(gp)) {
            guven.store(out, parola);
        }
        // Tls.context() ilk cagrildiginda okunur.
        System.setProperty("javax.net.ssl.trustStore", gp.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "degistir");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(anahtar, parola);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sunucu = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        sunucu.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sunucu.createContext("/imza-araci/surucu", x -> {
            String q = x.getRequestURI().getQuery();
            String kart = q.replaceAll(".*kart=([^&]*).*", "$1");
            String govde = q.contains("platform=" + Updater.platformKey()) ? CEVAP.get(kart) : null;
            if (govde == null) {
                x.sendResponseHeaders(404, -1);
            } else {
                byte[] b = govde.getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
            }
            x.close();
        });
        sunucu.start();
        config = new Config(0, false, List.of(), List.of(), null,
                "https://127.0.0.1:" + sunucu.getAddress().getPort() + "/imza-araci/surum");
    }

    @AfterAll
    static void dur() {
        sunucu.stop(0);
    }

    @Test
    void katalogCevabiDenetlenir() {
        DriverManager.Driver d = DriverManager.forCard(config, "AKIS");
        assertEquals(new DriverManager.Driver("AKIS", "AKİS Kart Sürücüsü", "2.1.0", "pkg", "akis", "/S",
                SHA, 1234L, "akis.pkg", "https://127.0.0.1/akis.pkg"), d);
        assertNull(DriverManager.forCard(config, "KOTU_SHA"));
        assertNull(DriverManager.forCard(config, "HTTP"));
        assertNull(DriverManager.forCard(config, "TUR"));
        assertNull(DriverManager.forCard(config, "YOK"));       // 404
        assertNull(DriverManager.forCard(new Config(0, false, List.of(), List.of(), null, null), "AKIS"));
    }

    @Test
    void durumlar() {
        var d = new DriverManager.Driver("AKIS", "AKİS", "2.1.0", "pkg", "akis", "", SHA, 1L, "a.pkg",
                "https://127.0.0.1/a.pkg");
        var eski = List.of(new DriverManager.Installed("tr.akis", "2.0.9", null));
        var guncel = List.of(new DriverManager.Installed("tr.akis", "2.1", null));
        assertEquals(DriverManager.State.OK, DriverManager.state(d, true, eski));
        assertEquals(DriverManager.State.MISSING, DriverManager.state(d, false, List.of()));
        assertEquals(DriverManager.State.OUTDATED, DriverManager.state(d, false, eski));
        assertEquals(DriverManager.State.BROKEN, DriverManager.state(d, false, guncel));
        assertEquals(DriverManager.State.OK, DriverManager.state(null, true, List.of()));
        assertEquals(DriverManager.State.MISSING, DriverManager.state(null, false, List.of()));
        assertEquals(DriverManager.State.BROKEN, DriverManager.state(null, false, eski));
        assertTrue(DriverManager.installed(" ").isEmpty());
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            assertEquals("UNSUPPORTED_OS", DriverManager.install(d, eski, m -> { }).code());
        }
    }
}
