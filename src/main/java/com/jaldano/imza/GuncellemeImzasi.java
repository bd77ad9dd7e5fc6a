/*
 * Signs and verifies update descriptors with Ed25519. metin builds the canonical byte string from
 * version, platform, SHA-256 and size; imzala signs it with a private key, and dogrula checks a
 * Base64 signature against a public key, usually the one gomuluAnahtar reads from the bundled
 * resource. Signer and verifier must produce identical bytes, so any change to ONEK or to metin's
 * layout makes every existing signature fail. main exposes key generation, signing and a key-pair
 * match check for the release process.
 */
package com.jaldano.imza;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/**
 * Güncelleme imzası: sürüm, platform, paketin SHA-256'sı ve boyutu Ed25519 ile imzalanır
 * ve gömülü açık anahtarla doğrulanır. Komut satırından anahtar üretme, imzalama ve
 * denetleme de sağlar.
 */
public final class GuncellemeImzasi {

    /**
     * First line of the signed text; it ties a signature to this purpose and format, so a
     * signature made for other data under a different prefix never verifies here.
     */
    static final String ONEK = "imza-programi-guncelleme-v2";
    static final String ALGORITMA = "Ed25519";

    private GuncellemeImzasi() {
    }

    /**
     * Fields are joined by newlines and only the hash is lowercased; version and platform must
     * match byte for byte. For example, ("1.2.0", "mac", "AB12…", 10) signs
     * "imza-programi-guncelleme-v2\n1.2.0\nmac\nab12…\n10".
     */
    static byte[] metin(String version, String platform, String sha256, long size) {
        // İmzalanan metin: önek, sürüm, platform, küçük harfli SHA-256 ve boyut, satır satır
        return (ONEK + '\n' + version + '\n' + platform + '\n'
                + sha256.toLowerCase(Locale.ROOT) + '\n' + size)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Blank lines and lines starting with '#' are skipped and the remaining trimmed lines are
     * concatenated as Base64 X.509 data; a missing, empty or unparsable resource yields null,
     * which makes dogrula reject everything.
     */
    static PublicKey gomuluAnahtar() {
        try (InputStream in = GuncellemeImzasi.class.getResourceAsStream("/guncelleme-anahtari.pub")) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            StringBuilder b64 = new StringBuilder();
            for (String line : text.split("\n")) {
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("#")) {
                    b64.append(t);
                }
            }
            return b64.isEmpty() ? null : acikAnahtar(b64.toString());
        } catch (Exception e) {
            // Okunamayan anahtar yok sayılır; hata günlüğe yazılır.
            Log.write("guncelleme acik anahtari okunamadi: " + e.getClass().getSimpleName());
            return null;
        }
    }

    static PublicKey acikAnahtar(String x509Base64) throws Exception {
        return KeyFactory.getInstance(ALGORITMA)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(x509Base64)));
    }

    /**
     * The private key text is trimmed because it usually comes from an environment variable or a
     * file ending in a newline.
     */
    static PrivateKey ozelAnahtar(String pkcs8Base64) throws Exception {
        return KeyFactory.getInstance(ALGORITMA)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pkcs8Base64.trim())));
    }

    static String imzala(PrivateKey key, String version, String platform, String sha256, long size) throws Exception {
        Signature s = Signature.getInstance(ALGORITMA);
        s.initSign(key);
        s.update(metin(version, platform, sha256, size));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * Any missing argument, a non-positive size or a blank signature returns false before any
     * crypto runs; decoding or verification failures also return false instead of throwing.
     */
    static boolean dogrula(PublicKey key, String version, String platform, String sha256,
                           long size, String sigBase64) {
        if (key == null || version == null || platform == null || sha256 == null
                || size <= 0 || sigBase64 == null || sigBase64.isBlank()) {
            return false;
        }
        try {
            Signature s = Signature.getInstance(ALGORITMA);
            s.initVerify(key);
            s.update(metin(version, platform, sha256, size));
            return s.verify(Base64.getDecoder().decode(sigBase64.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Modes: "uret" creates a key pair, "imzala" prints a signature, and "denetle" checks that the
     * environment key pairs with the embedded public key.
     */
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        switch (mode) {
            case "uret" -> {
                if (args.length < 2) {
                    throw new IllegalArgumentException("kullan\u0131m: uret <\u00f6zel-anahtar-dosyas\u0131>");
                }
                Path out = Path.of(args[1]);
                // Refuses to overwrite an existing key file, so an earlier private key cannot be
                // lost by accident.
                if (Files.exists(out)) {
                    throw new IllegalStateException("dosya zaten var: " + out);
                }
                KeyPair kp = KeyPairGenerator.getInstance(ALGORITMA).generateKeyPair();
                // Only the private key goes to the file; the public key is printed for embedding
                // as the resource that gomuluAnahtar reads.
                Files.writeString(out, Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n");
                try {
                    // Restricts the key file to owner read/write where POSIX permissions exist.
                    Files.setPosixFilePermissions(out, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException ignored) {
                    // POSIX izinleri desteklenmeyen dosya sistemlerinde atlanır.
                }
                System.out.println(Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
            }
            case "imzala" -> {
                if (args.length < 5) {
                    throw new IllegalArgumentException("kullan\u0131m: imzala <platform> <s\u00fcr\u00fcm> <sha256> <boyut>");
                }
                // Boyut 1 bayt ile 300 MiB arasında olmalı
                long size = Long.parseLong(args[4].trim());
                // The upper limit is the size Updater accepts for an installer.
                if (size <= 0 || size > Updater.AZAMI_BOYUT) {
                    throw new IllegalArgumentException("boyut ge\u00e7ersiz: " + size);
                }
                // Argument order differs from imzala's parameters: args[2] is the version and
                // args[1] the platform.
                System.out.println(imzala(ozelAnahtar(ortamAnahtari()),
                        args[2], args[1], args[3], size));
            }
            case "denetle" -> {
                PublicKey pub = gomuluAnahtar();
                if (pub == null) {
                    System.err.println("HATA: src/main/resources/guncelleme-anahtari.pub bo\u015f; README 'G\u00fcncelleme imzas\u0131'.");
                    System.exit(1);
                }
                // Signs a fixed test record with the environment key and verifies it with the
                // embedded key; success proves the two belong to the same pair.
                String sig = imzala(ozelAnahtar(ortamAnahtari()), "0.0.0", "denetim", "0".repeat(64), 1L);
                if (!dogrula(pub, "0.0.0", "denetim", "0".repeat(64), 1L, sig)) {
                    System.err.println("HATA: UPDATE_SIGNING_KEY g\u00f6m\u00fcl\u00fc a\u00e7\u0131k anahtarla e\u015fle\u015fmiyor.");
                    System.exit(1);
                }
                System.out.println("tamam: yay\u0131n anahtar\u0131 g\u00f6m\u00fcl\u00fc a\u00e7\u0131k anahtarla e\u015fle\u015fiyor");
            }
            default -> {
                // Unknown or missing mode prints usage and exits with status 2, distinct from the
                // status 1 used for key errors.
                System.err.println("kullan\u0131m: uret <dosya> | imzala <platform> <s\u00fcr\u00fcm> <sha256> <boyut> | denetle");
                System.exit(2);
            }
        }
    }

    /**
     * Exits with status 1 when UPDATE_SIGNING_KEY is unset or blank, so signing never proceeds
     * without a key.
     */
    private static String ortamAnahtari() {
        String k = System.getenv("UPDATE_SIGNING_KEY");
        if (k == null || k.isBlank()) {
            System.err.println("HATA: UPDATE_SIGNING_KEY tan\u0131ml\u0131 de\u011fil.");
            System.exit(1);
        }
        return k;
    }
}
