/*
 * Runs the card endpoints end to end against a SoftHSM token. A real HttpApi is started on a port
 * over a KartImzaci whose Pencere stub answers PIN and confirmation prompts with yazilanPin and
 * counts each PIN prompt. The tests call the API through TestOrtami.istek with chosen origin and
 * Host headers, covering status, certificate reading, signing, wrong PINs, origin and Host
 * rejection, preflight answers, diagnostics and the saved PIN. Each test starts from the default
 * PIN, an empty PinStore and a closed card session.
 */
package com.jaldano.imza;

import static com.jaldano.imza.TestOrtami.istek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kart işleri HttpApi + KartImzaci üzerinden, SoftHSM kartıyla; PIN'i pencere yerine test yanıtlar. */
class KartIsleriTest {

    /**
     * The origin the PDF-side routes accept; the other routes are called with TestOrtami.KOKEN.
     */
    static final String PDF = "http://imza.test";
    /**
     * Counts how often the PIN window is shown, so a test can compare the count before and after a
     * request.
     */
    static final AtomicInteger PIN_SORULDU = new AtomicInteger();
    /**
     * Volatile, so a PIN set by the test thread is seen by whatever thread invokes the stubbed
     * window during a request.
     */
    static volatile String yazilanPin = TestOrtami.PIN;
    static int port;
    static KartImzaci imzaci;

    @BeforeAll
    static void basla() throws Exception {
        Config c = TestOrtami.ayar(TestOrtami.kutuphane(), null);
        KartImzaci.Pencere pencere = new KartImzaci.Pencere() {
            @Override public PinDialog.Result pin(String origin, String tckn, String notice) {
                PIN_SORULDU.incrementAndGet();
                return new PinDialog.Result(yazilanPin.toCharArray(), false);
            }
            @Override public PinDialog.Result onay(String origin, String belgeAdi, CardSigner acikKart,
                                                   boolean showRemember, String notice) {
                // When a card is already open, confirmation returns no PIN, so signing reuses the
                // open session; only without an open card does it supply yazilanPin.
                return new PinDialog.Result(acikKart != null ? null : yazilanPin.toCharArray(), false);
            }
        };
        // One KartOturumu is shared by every test in the class, which is why temizle closes the
        // session after each test.
        imzaci = new KartImzaci(c, null, pencere, new KartOturumu<>());
        HttpApi api = new HttpApi(c, imzaci);
        api.start();
        port = api.httpPort();
    }

    @AfterEach
    void temizle() {
        // Resets the shared state, so a test that changed the PIN, saved one or left the card open
        // does not affect the next.
        yazilanPin = TestOrtami.PIN;
        PinStore.delete();
        imzaci.oturumuKapat();
    }

    @Test
    void durumSertifikaVeImzaPinBirKezSorulur() throws Exception {
        JsonNode durum = istek(port, "GET", "/status", TestOrtami.KOKEN, null, null).govde();
        // SoftHSM, çoğu kart gibi, listelemek için de giriş ister: kart görünür, sertifikalar PIN'le okunur
        assertTrue(durum.path("cardPresent").asBoolean(), durum.toString());
        // Listing requires a login on this token, so the card is seen while reading certificates
        // needs the PIN.
        assertTrue(durum.path("pinRequiredToList").asBoolean(), durum.toString());
        assertFalse(durum.path("pinSaved").asBoolean());
        assertTrue(istek(port, "GET", "/durum", PDF, null, null).govde().path("hazir").asBoolean());

        // Snapshot of the prompt counter; only the /sertifika call below may add to it.
        int once = PIN_SORULDU.get();
        TestOrtami.Yanit s = istek(port, "POST", "/sertifika", PDF, null, Map.of());
        assertEquals(200, s.durum(), String.valueOf(s.govde()));
        assertEquals(TestOrtami.TC, s.govde().path("tckn").asText());
        assertEquals(1, s.govde().path("zincir").size());
        assertFalse(s.govde().path("sahip").asText().isEmpty());
        // The response echoes the allowed origin in its CORS header.
        assertEquals(PDF, s.basliklar().get("Access-Control-Allow-Origin"));

        byte[] tbs = "imzalanacak özet".getBytes(StandardCharsets.UTF_8);
        String der = s.govde().path("sertifika").asText();
        // Signs with the certificate read above named as the expected one, so the card must use
        // the matching key.
        JsonNode imza = istek(port, "POST", "/imzala", PDF, null, Map.of("tbs", Base64.getEncoder().encodeToString(tbs),
                "belgeAdi", "sozlesme.pdf", "sertifika", der)).govde();
        // Checks the returned signature with the certificate's public key over the same bytes,
        // showing the card signed tbs with SHA-256 and RSA.
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(sertifika(der));
        v.update(tbs);
        assertTrue(v.verify(Base64.getDecoder().decode(imza.path("imza").asText())), imza.toString());
        assertEquals("RSA", imza.path("imzaAlgoritmasi").asText());
        // One prompt for reading plus signing shows that /imzala reused the session /sertifika
        // left open.
        assertEquals(once + 1, PIN_SORULDU.get(), "PIN yalnız sertifika okunurken sorulur");
    }

    @Test
    void hataliPinVeBaskaSertifika() throws Exception {
        // A PIN the token rejects must yield 422 with the code PIN_HATALI.
        yazilanPin = "000000";
        TestOrtami.Yanit y = istek(port, "POST", "/sertifika", PDF, null, Map.of());
        assertEquals(422, y.durum());
        assertEquals("PIN_HATALI", y.govde().path("kod").asText());

        yazilanPin = TestOrtami.PIN;
        JsonNode s = istek(port, "POST", "/sertifika", PDF, null, Map.of()).govde();
        // Passing the first chain entry instead of the certificate returned for signing must be
        // refused with SERTIFIKA_UYUSMUYOR.
        y = istek(port, "POST", "/imzala", PDF, null, Map.of("tbs", "AAEC", "belgeAdi", "a.pdf",
                "sertifika", s.path("zincir").path(0).asText()));
        assertEquals(422, y.durum());
        assertEquals("SERTIFIKA_UYUSMUYOR", y.govde().path("kod").asText());
    }

    @Test
    void kokenHostVeOnUcus() throws Exception {
        // A foreign origin is refused with 403 and no CORS header, on both the PDF routes and the
        // KOKEN routes.
        TestOrtami.Yanit y = istek(port, "GET", "/durum", "https://baska.example", null, null);
        assertEquals(403, y.durum());
        assertNull(y.basliklar().get("Access-Control-Allow-Origin"));
        y = istek(port, "GET", "/status", "https://baska.example", null, null);
        assertEquals(403, y.durum());
        assertNull(y.basliklar().get("Access-Control-Allow-Origin"));
        // A Host header other than the local one is refused even with an allowed origin, with or
        // without a port.
        assertEquals(403, istek(port, "GET", "/status", TestOrtami.KOKEN, "kotu.example:" + port, null).durum());
        assertEquals(403, istek(port, "GET", "/durum", PDF, "kotu.example", null).durum());

        // Preflight for the PDF routes allows only GET and POST; the KOKEN routes also allow
        // DELETE, which /pin uses.
        y = istek(port, "OPTIONS", "/imzala", PDF, "localhost:" + port, null);
        assertEquals(204, y.durum());
        assertEquals("GET, POST, OPTIONS", y.basliklar().get("Access-Control-Allow-Methods"));
        y = istek(port, "OPTIONS", "/sign", TestOrtami.KOKEN, null, null);
        assertEquals(204, y.durum());
        assertEquals("GET, POST, DELETE, OPTIONS", y.basliklar().get("Access-Control-Allow-Methods"));
    }

    @Test
    void tanilamaSurucuyuMimarisiyleYazar() throws Exception {
        String metin = istek(port, "GET", "/diagnostics", TestOrtami.KOKEN, null, null).govde().path("text").asText();
        // The diagnostics text must name the SoftHSM library followed by its detected
        // architecture, which must equal this JVM's.
        assertTrue(metin.contains("libsofthsm2.so [" + Pkcs11Locator.jvmArch() + "]"), metin);
    }

    @Test
    void kayitliPinPencereSormadanKullanilirVeSilinir() throws Exception {
        // With a saved PIN, /sertifika must succeed without the prompt counter moving.
        PinStore.save(TestOrtami.PIN.toCharArray());
        assertTrue(istek(port, "GET", "/status", TestOrtami.KOKEN, null, null).govde().path("pinSaved").asBoolean());
        int once = PIN_SORULDU.get();
        assertEquals(200, istek(port, "POST", "/sertifika", PDF, null, Map.of()).durum());
        assertEquals(once, PIN_SORULDU.get());

        // DELETE /pin must remove the saved PIN from the store.
        assertEquals(200, istek(port, "DELETE", "/pin", TestOrtami.KOKEN, null, null).durum());
        assertFalse(PinStore.exists());
    }

    @Test
    void takilanAnahtarZinciriDurumuBekletmez() throws Exception {
        // kilitli anahtar zinciri gibi: araç, çıktısını kapatmadan bekler (yazanı olmayan FIFO)
        Path fifo = Files.createTempDirectory("kilitli").resolve("zincir");
        // Needs the mkfifo command; the FIFO has no writer, so anything reading it blocks.
        new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor();
        String eski = System.getProperty("imza.anahtarZinciri");
        System.setProperty("imza.anahtarZinciri", fifo.toString());
        try {
            // The status request must finish within 30 seconds despite the blocking path, and must
            // report no saved PIN.
            JsonNode durum = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> istek(port, "GET", "/status", TestOrtami.KOKEN, null, null).govde());
            assertFalse(durum.path("pinSaved").asBoolean());
        } finally {
            System.setProperty("imza.anahtarZinciri", eski);
        }
    }

    @Test
    void kartinReddettigiKayitliPinSilinir() throws Exception {
        // A saved PIN that the card rejects must be deleted, not kept for the next attempt.
        PinStore.save("000000".toCharArray());
        TestOrtami.Yanit y = istek(port, "POST", "/sertifika", PDF, null, Map.of());
        assertEquals("PIN_HATALI", y.govde().path("kod").asText());
        assertFalse(PinStore.exists());
    }

    static X509Certificate sertifika(String b64) throws Exception {
        // Decodes the Base64 DER text from a response into an X.509 certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }
}
