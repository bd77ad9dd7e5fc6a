/*
 * Starts the HTTP API against the test environment and posts prescription XML to /sign. It checks
 * per-item results, the PIN kept in PinStore, the stop when the published minimum version is too
 * high, and the error report sent when the driver library is missing. Each prescription is
 * registered in TestOrtami.RECETELER under a random token, with its SHA-256 and the doctor's TC,
 * as a site would do. Signed results are verified as XAdES using the certificate embedded in the
 * signature.
 */
package com.jaldano.imza;

import static com.jaldano.imza.TestOrtami.istek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** E-reçete imzası (POST /sign): sunucu doğrulaması, kayıtlı PIN, sürüm durdurması, hata raporu. */
class ReceteImzaTest {

    static Config config;
    static int port;

    @BeforeAll
    static void basla() throws Exception {
        // The version endpoint under KOKEN serves TestOrtami.surum, which is reset before each
        // test.
        config = TestOrtami.ayar(TestOrtami.kutuphane(), TestOrtami.KOKEN + "/imza-araci/surum");
        HttpApi api = new HttpApi(config, new KartImzaci(config));
        api.start();
        port = api.httpPort();
        // Stores the test PIN before any request; the first test checks afterwards that it is
        // still present.
        PinStore.save(TestOrtami.PIN.toCharArray());
    }

    @BeforeEach
    void sifirla() {
        // Reset because the minimum-version test replaces it with versions above the running one.
        TestOrtami.surum = "{\"version\":\"1.0.0\",\"min_version\":\"0.9.0\"}";
    }

    /** Siteye yazılmış bir reçete: token ve istek öğesi. */
    static Map<String, String> recete(String tc) throws Exception {
        // A random number in the no element makes every prescription, and therefore its digest,
        // distinct across calls.
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><recete><no>" + UUID.randomUUID()
                + "</no><ilac>Parasetamol</ilac></recete>").getBytes(StandardCharsets.UTF_8);
        String token = UUID.randomUUID().toString();
        // Each entry holds the hex SHA-256 of the exact bytes sent, plus the TC; one caller passes
        // an empty TC.
        TestOrtami.RECETELER.put(token, new String[] {
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(xml)), tc});
        return Map.of("token", token, "label", "Reçete", "xml", Base64.getEncoder().encodeToString(xml));
    }

    static JsonNode imzala(List<Map<String, String>> ogeler) throws Exception {
        TestOrtami.Yanit y = istek(port, "POST", "/sign", TestOrtami.KOKEN, null, Map.of("items", ogeler));
        // /sign is expected to answer 200 even when items fail; failures appear in the body.
        assertEquals(200, y.durum());
        return y.govde();
    }

    @Test
    void ikiReceteImzalanirBilinmeyenTokenAtlanir() throws Exception {
        Map<String, String> bilinmeyen = Map.of("token", "yok", "label", "x",
                "xml", Base64.getEncoder().encodeToString("<a/>".getBytes(StandardCharsets.UTF_8)));
        // The middle token is unregistered, so that item fails with ok false and no signed field,
        // while the other two still sign. The item with an empty TC signs as well.
        JsonNode r = imzala(List.of(recete(TestOrtami.TC), bilinmeyen, recete("")));
        JsonNode sonuc = r.path("results");
        assertEquals(3, sonuc.size(), r.toString());
        assertFalse(sonuc.path(1).path("ok").asBoolean());
        assertFalse(sonuc.path(1).has("signed"));
        for (int i : new int[] {0, 2}) {
            assertTrue(sonuc.path(i).path("ok").asBoolean(), r.toString());
            assertTrue(gecerliXades(Base64.getDecoder().decode(sonuc.path(i).path("signed").asText())));
        }
        assertTrue(PinStore.exists());
    }

    @Test
    void baskaDoktorunRecetesiWrongCard() throws Exception {
        // A prescription registered to a TC other than the card's is rejected with WRONG_CARD.
        JsonNode r = imzala(List.of(recete("10000000146")));
        assertEquals("WRONG_CARD", r.path("results").path(0).path("code").asText(), r.toString());
    }

    @Test
    void asgariSurumKartaGirmedenDurdururVeDurumdaGorunur() throws Exception {
        // The minimum version here is above the running one, so the response carries stopped and
        // no results, and /status reports the fetched versions.
        TestOrtami.surum = "{\"version\":\"9.1.0\",\"min_version\":\"9.0.0\"}";
        JsonNode r = imzala(List.of(recete(TestOrtami.TC)));
        assertTrue(r.path("stopped").asText().contains("artık kullanılamıyor"), r.toString());
        assertEquals(0, r.path("results").size());

        JsonNode d = istek(port, "GET", "/status", TestOrtami.KOKEN, null, null).govde();
        assertEquals("9.1.0", d.path("latestVersion").asText());
        assertTrue(d.path("updateAvailable").asBoolean());
        assertTrue(d.path("updateRequired").asBoolean());
    }

    @Test
    void surucusuzImzaRaporlanir() throws Exception {
        // A library path that does not exist, so signing fails before any card work.
        Config surucusuz = TestOrtami.ayar("/yok/libyok.so", TestOrtami.KOKEN + "/imza-araci/surum");
        HttpApi api = new HttpApi(surucusuz, new KartImzaci(surucusuz));
        api.start();
        try {
            TestOrtami.Yanit y = istek(api.httpPort(), "POST", "/sign", TestOrtami.KOKEN, null,
                    Map.of("items", List.of(recete(TestOrtami.TC))));
            String kod = y.govde().path("code").asText();
            // The report arrives asynchronously: this polls up to 100 × 50 ms = 5 s. The first
            // report must carry tur sign, the same code as the response, and the running version.
            for (int i = 0; i < 100 && TestOrtami.RAPORLAR.isEmpty(); i++) Thread.sleep(50);
            JsonNode rapor = TestOrtami.RAPORLAR.get(0);
            assertEquals("sign", rapor.path("tur").asText());
            assertEquals(kod, rapor.path("kod").asText());
            assertEquals(Config.VERSION, rapor.path("surum").asText());
        } finally {
            api.stop();
            // Disposes every window, since the failed signing may have opened dialogs.
            for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
        }
    }

    /** Zarflayan XAdES imzasını, içindeki kart sertifikasıyla javax.xml.crypto doğrular. */
    static boolean gecerliXades(byte[] imzali) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(imzali));
        // Marks every Id attribute as an XML ID so that same-document references such as "#…"
        // resolve during validation. A parsed DOM has no ID attributes until they are declared.
        NodeList hepsi = d.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < hepsi.getLength(); i++) {
            Element e = (Element) hepsi.item(i);
            if (e.hasAttribute("Id")) e.setIdAttribute("Id", true);
        }
        Element imza = (Element) d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // Whitespace is stripped because the base64 certificate text may be line-wrapped.
        String der = imza.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        var sertifika = KartIsleriTest.sertifika(der.replaceAll("\\s", ""));
        // Besides checking the cryptography, also asserts that the signer's TC is the test
        // doctor's.
        assertEquals(TestOrtami.TC, CardSigner.tcOf(sertifika));
        DOMValidateContext ctx = new DOMValidateContext(sertifika.getPublicKey(), imza);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }
}
