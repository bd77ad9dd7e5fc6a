/*
 * Checks DriverManager's catalog lookup against canned JSON that the test server serves per card
 * id. It also checks how a driver's state is derived from whether the card works and which
 * packages are installed.
 */
package com.jaldano.imza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sürücü kataloğu (DriverManager.forCard) ve sürücü durumu. */
class SurucuTest {

    /**
     * A 64-character hex string, the length of a SHA-256 digest in hex.
     */
    static final String SHA = "ab".repeat(32);
    static Config config;

    /**
     * Builds one catalog entry as JSON; only the hash, URL and type vary between entries.
     */
    static String cevap(String sha, String url, String tur) {
        return "{\"id\":\"AKIS\",\"name\":\"AKİS Kart Sürücüsü\",\"version\":\"2.1.0\",\"type\":\"" + tur
                + "\",\"detect\":\"akis\",\"args\":\"/S\",\"sha256\":\"" + sha
                + "\",\"size\":1234,\"fileName\":\"akis.pkg\",\"url\":\"" + url + "\"}";
    }

    /** Katalog cevapları, kart kimliğine göre, test sunucusunda (TestOrtami). */
    @BeforeAll
    static void basla() {
        TestOrtami.SURUCULER.putAll(Map.of(
                "AKIS", cevap(SHA, "https://127.0.0.1/akis.pkg", "pkg"),
                "KOTU_SHA", cevap("1234", "https://127.0.0.1/akis.pkg", "pkg"),
                "HTTP", cevap(SHA, "http://127.0.0.1/akis.pkg", "pkg"),
                "TUR", cevap(SHA, "https://127.0.0.1/akis.zip", "zip")));
        config = TestOrtami.ayar(null, TestOrtami.KOKEN + "/imza-araci/surum");
    }

    @Test
    void katalogCevabiDenetlenir() {
        // A well-formed entry becomes a Driver with every field carried over. A short hash, an
        // http URL, a zip type, an unknown id answered with 404, and a config without a version
        // URL all give null.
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
        // Card works → OK, whatever is installed. Card not working: nothing installed → MISSING;
        // 2.0.9, older than 2.1.0, installed → OUTDATED; "2.1", not treated as older, installed →
        // BROKEN. With a null driver: no packages → MISSING, any package → BROKEN.
        assertEquals(DriverManager.State.OK, DriverManager.state(d, true, eski));
        assertEquals(DriverManager.State.MISSING, DriverManager.state(d, false, List.of()));
        assertEquals(DriverManager.State.OUTDATED, DriverManager.state(d, false, eski));
        assertEquals(DriverManager.State.BROKEN, DriverManager.state(d, false, guncel));
        assertEquals(DriverManager.State.OK, DriverManager.state(null, true, List.of()));
        assertEquals(DriverManager.State.MISSING, DriverManager.state(null, false, List.of()));
        assertEquals(DriverManager.State.BROKEN, DriverManager.state(null, false, eski));
        // A blank name yields an empty installed list.
        assertTrue(DriverManager.installed(" ").isEmpty());
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            // On Linux, install returns UNSUPPORTED_OS as its result code.
            assertEquals("UNSUPPORTED_OS", DriverManager.install(d, eski, m -> { }).code());
        }
    }
}
