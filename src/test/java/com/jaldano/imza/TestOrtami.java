package com.jaldano.imza;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Testlerin ortak ortamı: build'in hazırladığı SoftHSM kartı (stubs/kart-hazirla.sh), e-reçete
 * sitesi ile merkez sunucunun yerine geçen bir HTTPS test sunucusu ve ham HTTP istekleri.
 */
final class TestOrtami {

    static final String PIN = "123456";
    static final String TC = "12345678950";
    static final ObjectMapper JSON = new ObjectMapper();

    /** Test sunucusunun kaydettiği reçeteler: token → {sha256, imzalayan T.C.}. */
    static final Map<String, String[]> RECETELER = new ConcurrentHashMap<>();
    /** /imza-araci/surum yanıtı. */
    static volatile String surum = "{}";
    static final List<JsonNode> RAPORLAR = new CopyOnWriteArrayList<>();
    /** /imza-araci/surucu yanıtları, kart kimliğine göre (bu platform için). */
    static final Map<String, String> SURUCULER = new ConcurrentHashMap<>();
    /** https://127.0.0.1:port — hem e-reçete sitesi hem merkez sunucu. */
    static final String KOKEN = sunucuyuBaslat();

    private TestOrtami() {}

    /** SoftHSM kütüphanesinin yolu (kart-hazirla.sh çıktısından). */
    static String kutuphane() throws Exception {
        Matcher m = Pattern.compile("(/\\S*libsofthsm2\\.so)").matcher(Files.readString(Path.of("target/kart.txt")));
        if (!m.find()) throw new IllegalStateException("kart hazırlanmamış: target/kart.txt");
        return m.group(1);
    }

    static Config ayar(String pkcs11, String updateUrl) {
        return new Config(0, false, List.of(KOKEN), List.of("http://imza.test"), pkcs11, updateUrl);
    }

    /** Yerel kökün imzaladığı 127.0.0.1 sertifikasıyla HTTPS sunucusu; kök JVM'in güven deposuna girer. */
    private static String sunucuyuBaslat() {
        try {
            javax.net.ssl.SSLContext tls = LocalTls.context();
            KeyStore guven = KeyStore.getInstance("PKCS12");
            guven.load(null, null);
            guven.setCertificateEntry("kok", CertificateFactory.getInstance("X.509")
                    .generateCertificate(Files.newInputStream(LocalTls.dir().resolve("kok.pem"))));
            Path dosya = LocalTls.dir().resolve("guven.p12");
            try (OutputStream o = Files.newOutputStream(dosya)) {
                guven.store(o, "degistir".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", dosya.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "degistir");

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/imza-araci/dogrula", ex -> {
                JsonNode b = JSON.readTree(ex.getRequestBody());
                String[] r = RECETELER.get(b.path("token").asText());
                if (r == null || !r[0].equals(b.path("sha256").asText())) yanitla(ex, 404, "{}");
                else yanitla(ex, 200, JSON.writeValueAsString(Map.of("signer_tc", r[1])));
            });
            s.createContext("/imza-araci/surum", ex -> yanitla(ex, 200, surum));
            s.createContext("/imza-araci/surucu", ex -> {
                String q = ex.getRequestURI().getQuery();
                String govde = q.contains("platform=" + Updater.platformKey())
                        ? SURUCULER.get(q.replaceAll(".*kart=([^&]*).*", "$1")) : null;
                yanitla(ex, govde == null ? 404 : 200, govde == null ? "{}" : govde);
            });
            s.createContext("/imza-araci/rapor", ex -> {
                RAPORLAR.add(JSON.readTree(ex.getRequestBody()));
                yanitla(ex, 200, "{}");
            });
            s.start();
            return "https://127.0.0.1:" + s.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void yanitla(HttpExchange ex, int durum, String govde) throws java.io.IOException {
        byte[] b = govde.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(durum, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    record Yanit(int durum, Map<String, String> basliklar, JsonNode govde) {}

    /** Ham HTTP/1.1 isteği: Host ve Origin başlıkları elle verilir (host null → 127.0.0.1:port). */
    static Yanit istek(int port, String yontem, String yol, String origin, String host, Object govde)
            throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            byte[] b = govde == null ? new byte[0] : JSON.writeValueAsBytes(govde);
            StringBuilder h = new StringBuilder(yontem + " " + yol + " HTTP/1.1\r\nHost: "
                    + (host != null ? host : "127.0.0.1:" + port) + "\r\nConnection: close\r\n");
            if (origin != null) h.append("Origin: ").append(origin).append("\r\n");
            if (govde != null)
                h.append("Content-Type: application/json\r\nContent-Length: ").append(b.length).append("\r\n");
            OutputStream o = s.getOutputStream();
            o.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            o.write(b);
            o.flush();
            String[] parca = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n\r\n", 2);
            String[] satirlar = parca[0].split("\r\n");
            Map<String, String> basliklar = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i < satirlar.length; i++) {
                String[] kv = satirlar[i].split(":", 2);
                basliklar.put(kv[0].trim(), kv[1].trim());
            }
            JsonNode j = parca.length > 1 && !parca[1].isBlank() ? JSON.readTree(parca[1]) : null;
            return new Yanit(Integer.parseInt(satirlar[0].split(" ")[1]), basliklar, j);
        }
    }
}
