package com.jaldano.imza;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Yerel HTTPS icin kendi kok sertifikamiz (PKI). Kok anahtari bu
 * makinede uretilir; kok yalniz bu makinede guvene alinir.
 *
 * Sertifika zinciri: kok (CA) --imzalar--> 127.0.0.1 sunucu sertifikasi.
 * Yalniz loopback (127.0.0.1 / localhost) icindir.
 * Sertifika suresi 800 gun. Guven icin Kullanici Anahtar Dizisine
 * ekleme gerekir. 30 gunden az sure kalinca yeniden uretilir.
 */
public final class LocalTls {

    private LocalTls() {}

    // Kok anahtarin ozeli diske yazilmaz; tls klasoru yalniz oturum
    // kullanicisina aciktir (POSIX 0700).
    private static final char[] PASS = "ornek-imza-yerel".toCharArray();
    /**
     * Validity length for both certificates, counted from generation time; notBefore is set one
     * day earlier than now.
     */
    private static final int DAYS = 800;

    /**
     * All files live under the application home directory's tls folder, which generate() creates
     * and tries to restrict to its owner.
     */
    static Path dir() { return Config.homeDir().resolve("tls"); }
    /**
     * Keystore holding the server private key and its leaf-then-root chain under the alias sunucu.
     */
    private static Path p12() { return dir().resolve("yerel.p12"); }
    /**
     * Root certificate PEM that trust() hands to add-trusted-cert.
     */
    private static Path caPem() { return dir().resolve("kok.pem"); }
    /**
     * Leaf certificate PEM that trusted() hands to verify-cert.
     */
    private static Path serverPem() { return dir().resolve("sunucu.pem"); }
    /**
     * Uppercase hex SHA-1 of the root's DER encoding, read by the next generate() to delete the
     * old root from the keychain.
     */
    private static Path caHash() { return dir().resolve("kok.sha1"); }
    /**
     * Marker whose presence means trusting failed or was refused; its content is only a timestamp.
     */
    private static Path declined() { return dir().resolve("izin-verilmedi"); }
    /**
     * True when os.name contains "mac" in any case; the trust methods call the macOS security tool
     * only then.
     */
    public static boolean supported() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /** Yerel 127.0.0.1 sunucusu icin TLS context'i. Gerekirse olusturur. */
    public static synchronized SSLContext context() throws Exception {
        // The method is synchronized, so two callers cannot regenerate at the same moment and
        // overwrite each other's files.
        if (!valid()) {
            generate();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12())) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers leave the JSSE default in place; only the key managers matter for
        // presenting the server certificate.
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    /**
     * Any exception gives false instead of propagating, so a corrupt or unreadable keystore leads
     * to regeneration.
     */
    private static boolean valid() {
        try {
            // A missing root PEM forces a new pair even when the keystore is fine, because trust()
            // needs that file.
            if (!Files.exists(p12()) || !Files.exists(caPem())) return false;
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(p12())) {
                ks.load(in, PASS);
            }
            Certificate c = ks.getCertificate("sunucu");
            // Only the leaf's notAfter is checked; the root gets the same dates. With 800-day
            // validity, a certificate with 29 days left fails and one with 31 days left passes, so
            // regeneration comes about 770 days after the previous one.
            if (!(c instanceof X509Certificate x)) return false;
            // En az 30 gun gecerli olmali ki surekli uretim olmasin
            return x.getNotAfter().toInstant().isAfter(Instant.now().plus(Duration.ofDays(30)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both key pairs are new on every run, so trust placed in an earlier root does not cover the
     * new leaf.
     */
    private static void generate() throws Exception {
        Files.createDirectories(dir());
        try {
            // Best effort: where POSIX attributes are unsupported the exception is swallowed and
            // the directory keeps its default permissions.
            Files.setPosixFilePermissions(dir(), PosixFilePermissions.fromString("rwx------"));
        } catch (Exception ignore) { /* Windows */ }
        // Yeniden uretimde eski sistem guvenini temizlemek icin handle'i sakla
        String oldHash = Files.exists(caHash()) ? Files.readString(caHash()).trim() : null;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // The root's private key is never stored; it exists only in memory and is dropped when
        // this method returns.
        KeyPair caKeys = gen.generateKeyPair();
        KeyPair srvKeys = gen.generateKeyPair();
        Instant now = Instant.now();
        Date from = Date.from(now.minus(Duration.ofDays(1)));
        Date to = Date.from(now.plus(Duration.ofDays(DAYS)));
        // Four random bytes give eight hex characters, appended to the root's common name so each
        // root has a distinct subject, and logged.
        String suffix = HexFormat.of().formatHex(random(4));

        // Kok: sertifika imzalayabilir, YALNIZ loopback ve localhost adlarina.
        X500Name caName = new X500Name("CN=Imzanova Yerel Kok " + suffix + ",O=Imzanova");
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        // Self-signed: issuer and subject are both caName; the serial is 16 random bytes read as a
        // positive integer.
        var caBuilder = new JcaX509v3CertificateBuilder(caName, new BigInteger(1, random(16)),
                from, to, caName, caKeys.getPublic());
        // Path length 0 lets this root sign end-entity certificates but not intermediate
        // authorities.
        caBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        caBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caBuilder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(caKeys.getPublic()));
        caBuilder.addExtension(Extension.nameConstraints, true, new NameConstraints(new GeneralSubtree[] {
                new GeneralSubtree(new GeneralName(GeneralName.iPAddress,
                        new DEROctetString(new byte[] {127, 0, 0, 1, (byte) 255, (byte) 255, (byte) 255, (byte) 255}))),
                new GeneralSubtree(new GeneralName(GeneralName.dNSName, "localhost"))
        }, null));
        X509CertificateHolder caHolder = caBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        X509Certificate caCert = convert(caHolder);

        // Yaprak: 127.0.0.1 sunucu sertifikasi, kok tarafindan imzali
        X500Name srvName = new X500Name("CN=127.0.0.1,O=Imzanova");
        // The issuer is caName and signing uses the root's private key, which binds the leaf to
        // this root.
        var srvBuilder = new JcaX509v3CertificateBuilder(caName, new BigInteger(1, random(16)),
                from, to, srvName, srvKeys.getPublic());
        // Not a CA; key usage plus the serverAuth extended usage limit it to TLS server
        // authentication.
        srvBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        srvBuilder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        srvBuilder.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        // The alternative names match exactly the names the root's constraints allow; trusted()
        // verifies against 127.0.0.1.
        srvBuilder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                        new GeneralName(GeneralName.dNSName, "localhost")
                }));
        // The authority key identifier comes from the root certificate so clients can match it to
        // the root's subject key identifier when building the chain.
        srvBuilder.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
        srvBuilder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(srvKeys.getPublic()));
        X509Certificate srvCert = convert(srvBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

        // Keystore: sunucu anahtari + zincir (sunucu, kok)
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty keystore, which must happen before entries are
        // added.
        ks.load(null, null);
        // The chain goes leaf first, then root, in the order the key manager presents it to
        // clients.
        ks.setKeyEntry("sunucu", srvKeys.getPrivate(), PASS, new Certificate[] {srvCert, caCert});
        try (OutputStream out = Files.newOutputStream(p12())) {
            ks.store(out, PASS);
        }
        Files.writeString(caPem(), pem(caCert));               // guvene alinacak kok
        Files.writeString(serverPem(), pem(srvCert));           // guven denetimi icin
        // Kokun SHA-1 parmak izi: sonraki uretimde eski kok anahtar zincirinden bununla silinir
        Files.writeString(caHash(),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                        .digest(caCert.getEncoded())).toUpperCase());
        // A fresh root has not been offered for trust yet, so any earlier refusal marker is
        // cleared.
        Files.deleteIfExists(declined());
        Log.write("yerel https sertifikasi uretildi kok=" + suffix);
        // The old root is removed only after the new files are written; the exit code is ignored,
        // so a failed deletion does not fail this method.
        if (oldHash != null) {
            run(10, "security", "delete-certificate", "-Z", oldHash, loginKeychain());
        }
    }

    /** Sunucu sertifikasi sistem/kullanici guven deposunda guvenilir mi? */
    public static boolean trusted() {
        // Only exit code 0 counts; a timeout or launch failure makes run() return -1, which gives
        // false.
        if (!supported() || !Files.exists(serverPem())) return false;
        return run(15, "security", "verify-cert", "-c", serverPem().toString(),
                "-p", "ssl", "-n", "127.0.0.1", "-L", "-q") == 0;
    }

    /**
     * Kok sertifikayi Kullanici Anahtar Dizisine guvenilir olarak ekler.
     * Basarili ise true; degilse reddedildi olarak kaydedilir.
     */
    public static boolean trust() {
        if (!supported() || !Files.exists(caPem())) {
            return false;
        }
        // Adds the root to the login keychain as a trust root for SSL, with a much longer limit
        // than the other calls because the tool may wait for the user.
        int code = run(180, "security", "add-trusted-cert", "-r", "trustRoot", "-p", "ssl",
                "-k", loginKeychain(), caPem().toString());
        // A zero exit is not enough: verify-cert must also accept the leaf, so a trust setting
        // that did not take effect counts as failure.
        boolean ok = code == 0 && trusted();
        Log.write("yerel https guven ekleme sonuc=" + code + " guvenilir=" + ok);
        try {
            // The marker written on failure keeps declinedBefore() true until a later successful
            // trust() or a new generate().
            if (ok) {
                Files.deleteIfExists(declined());
            } else {
                Files.writeString(declined(), Instant.now().toString());
            }
        } catch (Exception ignore) { /* yardimci kayit; guven durumunu degistirmez */ }
        return ok;
    }

    /** Kullanicinin guven eklemeyi reddettigini kaydeder. */
    public static void markDeclined() {
        try {
            // The directory is created first because this can run before any certificate has been
            // generated.
            Files.createDirectories(dir());
            Files.writeString(declined(), Instant.now().toString());
        } catch (Exception ignore) { /* yardimci kayit */ }
    }

    /**
     * Reports only whether the marker exists; generate() and a successful trust() delete it.
     */
    public static boolean declinedBefore() {
        return Files.exists(declined());
    }

    private static String loginKeychain() {
        // Prefers login.keychain-db and otherwise returns the login.keychain path without checking
        // that it exists.
        Path db = Path.of(System.getProperty("user.home"), "Library", "Keychains", "login.keychain-db");
        return Files.exists(db) ? db.toString()
                : Path.of(System.getProperty("user.home"), "Library", "Keychains", "login.keychain").toString();
    }

    /**
     * Output is merged and discarded so the child cannot block on a full pipe. Returns the exit
     * code, or -1 after a timeout (the process is forcibly destroyed) or on any exception, such as
     * a missing command.
     */
    private static int run(int timeoutSeconds, String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return -1;
            }
            return p.exitValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private static X509Certificate convert(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static String pem(X509Certificate cert) throws Exception {
        // A MIME encoder with 64-character lines and LF separators produces the PEM body; the
        // encoder adds no final newline, so one is added before the END line.
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(cert.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Creates a new SecureRandom for each call; used for serial numbers and the name suffix.
     */
    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }
}
