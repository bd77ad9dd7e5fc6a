/*
 * Tests the update checks in Updater. reddetKurallari signs a valid mac_x64 update description
 * with a fresh Ed25519 key and expects reddet to accept it (null), then changes one field or key
 * at a time to check each rejection message. surumKarsilastirmaSayisal pins down
 * ServerClient.older, and indirBoyutVeParmakIziniDenetler feeds a fixed 14-byte package through
 * indir with correct and wrong sizes and hashes.
 */
package com.jaldano.imza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Güncelleme bilgisinin ve inen dosyanın denetimi (Updater.reddet, Updater.indir). */
class GuncellemeTest {

    /**
     * "kurulum paketi" is 14 ASCII bytes, the size used in every download check below.
     */
    static final byte[] PAKET = "kurulum paketi".getBytes();

    static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    @Test
    void reddetKurallari() throws Exception {
        // Two independent key pairs: the update is signed with yayinci, and baska serves as the
        // wrong public key.
        KeyPair yayinci = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair baska = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String sha = sha(PAKET);
        ObjectNode v = TestOrtami.JSON.createObjectNode();
        // The hash is stored in upper case, so the accepted case also shows that reddet takes
        // upper-case hex.
        v.put("version", "1.2.0").put("mac_x64_url", "https://indir.example/p.pkg")
                .put("mac_x64_sha256", sha.toUpperCase()).put("mac_x64_size", PAKET.length)
                .put("mac_x64_sig", GuncellemeImzasi.imzala(yayinci.getPrivate(), "1.2.0", "mac-x64", sha, PAKET.length));
        // Null means no objection: a well-formed, correctly signed update is accepted.
        assertNull(Updater.reddet(v, "mac_x64", yayinci.getPublic()));

        assertEquals("Güncelleme yayıncı imzası doğrulanamadı.", Updater.reddet(v, "mac_x64", baska.getPublic()));
        assertTrue(Updater.reddet(v, "mac_x64", null).contains("imza anahtarı yok"));
        // Version, SHA-256 and size are among the signed values, so these altered copies would
        // also fail the signature; the expected messages show that these field checks are reported
        // ahead of it.
        assertEquals("Sürüm bilgisi geçersiz.", Updater.reddet(v.deepCopy().put("version", "1.2"), "mac_x64", yayinci.getPublic()));
        assertEquals("Bu sürüm kullandığınızdan yeni değil.",
                Updater.reddet(v.deepCopy().put("version", "0.9.0"), "mac_x64", yayinci.getPublic()));
        // A plain http address is reported as if no address were defined.
        assertEquals("Kurulum adresi tanımlı değil.",
                Updater.reddet(v.deepCopy().put("mac_x64_url", "http://indir.example/p.pkg"), "mac_x64", yayinci.getPublic()));
        assertTrue(Updater.reddet(v.deepCopy().put("mac_x64_sha256", "abc"), "mac_x64", yayinci.getPublic()).contains("SHA-256"));
        // A size given as the text "14" instead of a number is rejected even though its value
        // matches.
        assertTrue(Updater.reddet(v.deepCopy().put("mac_x64_size", "14"), "mac_x64", yayinci.getPublic()).contains("boyutu"));
        assertTrue(Updater.reddet(v.deepCopy().put("mac_x64_size", Updater.AZAMI_BOYUT + 1), "mac_x64", yayinci.getPublic())
                .contains("boyutu"));
    }

    @Test
    void surumKarsilastirmaSayisal() {
        assertTrue(ServerClient.older("1.2.0", "1.10.0"));
        assertTrue(ServerClient.older("1.2", "1.2.1"));
        assertFalse(ServerClient.older("1.2", "1.2.0"));
        assertFalse(ServerClient.older("1.0.0-dev", "1.0.0"));
        assertFalse(ServerClient.older("2.0.0", "1.9.9"));
    }

    @Test
    void indirBoyutVeParmakIziniDenetler(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("p.pkg");
        // With the matching size and hash, all 14 bytes are written to the target file; the
        // progress callback is ignored.
        Updater.indir(new ByteArrayInputStream(PAKET), f, PAKET.length, sha(PAKET), n -> { });
        assertEquals(PAKET.length, Files.size(f));

        // Announcing 13 bytes while the stream holds 14 must fail as larger than expected.
        Exception e = assertThrows(Exception.class, () ->
                Updater.indir(new ByteArrayInputStream(PAKET), f, PAKET.length - 1, sha(PAKET), n -> { }));
        assertTrue(e.getMessage().contains("beklenenden büyük"));
        // Announcing 15 bytes must fail because the stream ends early.
        e = assertThrows(Exception.class, () ->
                Updater.indir(new ByteArrayInputStream(PAKET), f, PAKET.length + 1, sha(PAKET), n -> { }));
        assertTrue(e.getMessage().contains("yarım kaldı"));
        e = assertThrows(Exception.class, () ->
                Updater.indir(new ByteArrayInputStream(PAKET), f, PAKET.length, "0".repeat(64), n -> { }));
        // The hash mismatch must fail with a message that hataAsamasi, called with 1, maps to 2.
        assertEquals(2, Updater.hataAsamasi(1, e.getMessage()));
    }
}
