/*
 * Loads a signing key from a PKCS#11 smart card or the Windows certificate store, picks one
 * certificate, refuses an expired one, and makes XAdES baseline-B enveloping signatures or raw
 * SHA-256 signatures with it. Both entry paths collect the token's key entries and pass them to
 * sec. sec filters them by an expected TC number, asks a Secici callback when several valid
 * candidates exist, and otherwise falls back to pickQualified. The open token and the chosen key
 * are then kept for the object's life, until close releases the token. Most failures go through
 * translate, which searches the whole cause chain for PKCS#11 and Windows smart-card error texts
 * and maps them to PinException or SignerException codes.
 */
package com.jaldano.imza;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Holds one open token and one chosen key, both final. When construction fails, the token opened
 * for it is closed before the exception leaves, so a caller never has to clean up an object it
 * never received.
 */
public final class CardSigner implements AutoCloseable {

    /** PIN ile ilgili hata; {@code code} hata türünü belirtir. */
    public static final class PinException extends Exception {
        /**
         * Set by translate to PIN_INCORRECT, PIN_LOCKED, PIN_EXPIRED or PIN_NOT_SET, so callers
         * can branch on the code rather than on the message text.
         */
        public final String code;
        public PinException(String code, String m) { super(m); this.code = code; }
    }

    /**
     * @param code
     *            NO_CARD, NO_DRIVER, CARD_NOT_READ, WRONG_CARD, CERT_EXPIRED, CERT_NOT_CHOSEN, PIN_CANCELLED, SIGN_FAILED
     */
    public static final class SignerException extends Exception {
        public final String code;
        public SignerException(String code, String m) { super(m); this.code = code; }
    }

    /**
     * Stays open from construction until close; sign and signRaw send their signing requests
     * through it.
     */
    private final SignatureTokenConnection token;
    /**
     * Every getter below reads this entry's certificate, so they all describe the same certificate
     * that signs.
     */
    private final DSSPrivateKeyEntry key;

    // --- güvenli sertifika seçimi ---
    /** Bir sertifikanın seçim ekranındaki durumu. Yalnızca GECERLI olanlar imza için seçilebilir. */
    public enum Uygunluk { GECERLI, SURESI_DOLMUS, UYGUN_DEGIL }

    /** Seçim ekranında gösterilen bir sertifika; {@code der} sertifikanın kodlanmış halidir. */
    public record Aday(String ad, String ayrinti, Uygunluk durum, byte[] der) {}

    /** Kullanıcıya sertifika seçtiren geri çağrı; seçilen adayın sırasını, iptalde negatif değer döner. */
    @FunctionalInterface
    public interface Secici { int sec(List<Aday> adaylar); }

    /**
     * Passing null for the TC and the selector means no owner filter and no prompt, so sec goes
     * straight to pickQualified.
     */
    public CardSigner(String library, char[] pin) throws Exception { this(library, pin, null, null); }
    public CardSigner(String library, char[] pin, String expectedTc) throws Exception { this(library, pin, expectedTc, null); }

    public CardSigner(String library, char[] pin, String expectedTc, Secici secici) throws Exception {
        SignatureTokenConnection t = null;
        try {
            // The lambda captures this copy, so a caller who clears its own array after the call
            // does not change what the token uses for login.
            char[] p = pin.clone();
            t = new Pkcs11SignatureToken(library, () -> p, -1, 0, null);
            List<DSSPrivateKeyEntry> keys = t.getKeys();
            // This plain Exception matches none of translate's patterns, so it reaches the caller
            // as SIGN_FAILED.
            if (keys.isEmpty()) throw new Exception("Kartta imza sertifikası bulunamadı.");
            key = sec(keys, expectedTc, secici);
            // The token is assigned only after selection succeeds; until then it lives in t, which
            // the catch below can close.
            token = t;
        } catch (Exception e) {
            // Close errors are ignored so that the original cause, not a close failure, is the one
            // translated.
            if (t != null) try { t.close(); } catch (Exception ignored) {}
            throw translate(e);
        }
        // Runs outside the try, so a CERT_EXPIRED error reaches the caller as it is and is not
        // translated.
        checkNotExpired();
    }

    /** Süresi geçmiş sertifikayla imzaya girme; token'ı kapatıp hata ver. */
    private void checkNotExpired() throws SignerException {
        // A certificate with no end date is treated as not expired.
        Date notAfter = key.getCertificate().getNotAfter();
        if (notAfter != null && notAfter.before(new Date())) {
            // Closes the token before throwing, because the half-built object never reaches a
            // caller who could close it.
            close();
            throw new SignerException("CERT_EXPIRED", "Karttaki e-imza sertifikasının süresi "
                    + new SimpleDateFormat("dd.MM.yyyy").format(notAfter) + " tarihinde dolmuş. Sertifikanızı yenilediyseniz firmanın gönderdiği YENİ kartı takın (yenilemede genelde yeni kart gelir); yenilemediyseniz sertifika firmanızdan yenileyin.");
        }
    }

    /** Hazır bir token ve seçilmiş anahtarla kurar. */
    CardSigner(SignatureTokenConnection token,
               DSSPrivateKeyEntry key) throws SignerException {
        // Takes ownership of an already opened token, and closes it itself if the certificate has
        // expired.
        this.token = token;
        this.key = key;
        checkNotExpired();
    }

    /**
     * Windows Sertifika Deposu'ndaki (Windows-MY) özel anahtarlı, nitelikli, <b>süresi dolmamış</b> ve
     * TC numarası okunabilen sertifikaların özetini döner. Yalnızca listeler; özel anahtar kullanılmaz.
     */
    public static List<Map<String, String>> windowsStoreCerts() {
        List<Map<String, String>> out = new ArrayList<>();
        // On other systems this returns an empty list without touching any key store.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return out;
        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            // Loading with no stream and no password only reads the store; no key is unlocked.
            ks.load(null, null);
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            for (String alias : Collections.list(ks.aliases())) {
                // Entries without a private key (certificates only) cannot sign and are skipped.
                if (!ks.isKeyEntry(alias)) continue;
                if (!(ks.getCertificate(alias) instanceof X509Certificate c)) continue;
                if (!usable(c)) continue;
                // daysLeft uses integer division, so 36 hours left shows as 1.
                out.add(Map.of(
                    "name", cn(c.getSubjectX500Principal().getName()),
                    "notAfter", f.format(c.getNotAfter()),
                    "expired", "false", // usable() süresini ve TC'si olmayanı eledi; listeye yalnızca geçerli girer
                    "daysLeft", String.valueOf((c.getNotAfter().getTime() - System.currentTimeMillis()) / 86_400_000L)));
            }
        } catch (Throwable ignored) {}
        // The catch of any Throwable above means a failure part way through still returns the
        // entries collected so far.
        return out;
    }

    /**
     * Sertifika imza için kullanılabilir mi: nonRepudiation kullanımı olmalı, süresi dolmamış olmalı
     * ve TC numarası okunabilmeli.
     */
    private static boolean usable(X509Certificate c) {
        // Index 1 of the key usage array is nonRepudiation. A certificate without the key usage
        // extension gives null and counts as unusable, and so does one whose TC number cannot be
        // read.
        boolean[] u = c.getKeyUsage();
        return u != null && u.length > 1 && u[1] && c.getNotAfter().after(new Date()) && tcOf(c) != null;
    }

    /**
     * Windows deposundaki kullanılabilir sertifikalardan birini seçer. {@code expectedTc} verilirse önce
     * kişiye göre süzer; birden çok GEÇERLİ aday varsa ve seçici verilmişse kullanıcıya sorulur.
     */
    public static CardSigner fromWindowsStore(String expectedTc) throws Exception {
        return fromWindowsStore(expectedTc, null);
    }

    public static CardSigner fromWindowsStore(String expectedTc, Secici secici) throws Exception {
        try {
            // Reads the keys of the current Windows user's certificate store through DSS.
            MSCAPISignatureToken t = new MSCAPISignatureToken();
            List<DSSPrivateKeyEntry> usableKeys = new ArrayList<>();
            // Filtering here means sec and its candidate list see only usable keys, so the index
            // the selector returns refers to usableKeys.
            for (DSSPrivateKeyEntry k : t.getKeys())
                if (usable(k.getCertificate().getCertificate())) usableKeys.add(k);
            if (usableKeys.isEmpty()) {
                t.close();
                throw new SignerException("NO_CARD", "Windows'ta kullanılabilir e-imza sertifikası bulunamadı. Kartınızı takın.");
            }
            DSSPrivateKeyEntry k;
            try {
                // An empty TC is turned into null. sec treats both alike, so any usable key may be
                // chosen.
                k = sec(usableKeys, (expectedTc == null || expectedTc.isEmpty()) ? null : expectedTc, secici);
            } catch (SignerException e) {
                t.close();
                // Only the WRONG_CARD message is reworded; CERT_NOT_CHOSEN and other codes are
                // rethrown unchanged.
                if ("WRONG_CARD".equals(e.code))
                    throw new SignerException("WRONG_CARD", "Takılı e-imza kartı bu doktora ait değil.");
                throw e;
            }
            // The token passes to the new object, which owns and closes it from here on.
            return new CardSigner(t, k);
        } catch (Exception e) {
            throw translate(e); // anlaşılır PinException/SignerException'ları geçirir, gerisini çevirir
        }
    }

    /** Reçete XML'ini XAdES-B (enveloping) olarak imzalar. */
    public byte[] sign(byte[] xml) throws Exception {
        try {
        XAdESSignatureParameters params = new XAdESSignatureParameters();
        params.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        params.setSignaturePackaging(SignaturePackaging.ENVELOPING);
        params.setDigestAlgorithm(DigestAlgorithm.SHA256);
        params.setEn319132(false);
        params.setEmbedXML(false);
        params.setSigningCertificate(key.getCertificate());
        params.setCertificateChain(key.getCertificateChain());

        // A verifier with no extra sources is enough here, since baseline-B carries no revocation
        // or timestamp data.
        XAdESService service = new XAdESService(new CommonCertificateVerifier());
        DSSDocument doc = new InMemoryDocument(xml, "erecete.xml");
        // Three-step signing: DSS computes the bytes to be signed, the card signs them, then DSS
        // builds the signature. The same document and parameters must go to both service calls, or
        // the built signature would not match what the card signed.
        ToBeSigned tbs = service.getDataToSign(doc, params);
        SignatureValue value = token.sign(tbs, DigestAlgorithm.SHA256, key);
        DSSDocument signed = service.signDocument(doc, params, value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signed.writeTo(out);
        // Returns the full enveloping signature document; the input XML is carried inside it.
        return out.toByteArray();
        } catch (Exception e) { throw translate(e); }
    }

    /** Verilen baytları seçili anahtarla SHA-256 kullanarak imzalar (XAdES kullanmadan). */
    public SignatureValue signRaw(byte[] tbs) throws Exception {
        try {
            // The card hashes the given bytes with SHA-256 and signs the hash with the chosen key.
            // No XAdES structure is built around the result.
            return token.sign(new ToBeSigned(tbs), DigestAlgorithm.SHA256, key);
        } catch (Exception e) { throw translate(e); }
    }

    /** Anahtarın şifreleme algoritmasının adı; ECDSA türleri "ECDSA", bilinmiyorsa "RSA". */
    public String algorithm() {
        EncryptionAlgorithm a = key.getEncryptionAlgorithm();
        // A key whose algorithm DSS cannot name is reported as RSA.
        if (a == null) return "RSA";
        return switch (a) {
            case ECDSA, PLAIN_ECDSA -> "ECDSA";
            // Any other algorithm is reported by its enum name, for example RSA.
            default -> a.name();
        };
    }

    /** İmza sertifikası. */
    public CertificateToken certificate() {
        return key.getCertificate();
    }

    /** Sertifika zincirindeki, imza sertifikasının kendisi dışındaki sertifikalar. */
    public List<CertificateToken> chain() {
        List<CertificateToken> out = new ArrayList<>();
        // A null chain gives an empty list rather than an error.
        CertificateToken[] all = key.getCertificateChain();
        if (all == null) return out;
        for (CertificateToken c : all)
            if (c != null && !Arrays.equals(c.getEncoded(), key.getCertificate().getEncoded()))
                out.add(c);
        return out;
    }

    /** İmza sertifikasının SERIALNUMBER alanındaki TC kimlik numarası; bulunamazsa null. */
    public String signerTc() { return tcOf(key.getCertificate()); }
    /**
     * Negative once expired. Truncation is toward zero, so 12 hours past the end still gives 0.
     */
    public long daysLeft() { return (key.getCertificate().getNotAfter().getTime() - System.currentTimeMillis()) / 86_400_000L; }

    /** İmza sertifikası sahibinin adı (CN); CN yoksa tam DN. */
    public String holderName() {
        return cn(key.getCertificate().getCertificate().getSubjectX500Principal().getName());
    }
    /** Sertifikayı veren kuruluş (O alanı; yoksa CN). */
    public String issuerName() {
        return issuer(key.getCertificate().getCertificate());
    }

    /** Kart sertifikasının bitişi, kısa biçim. */
    public String bitisGunu() {
        return new SimpleDateFormat("dd.MM.yyyy").format(key.getCertificate().getNotAfter());
    }

    /** İmza sertifikasının DN'i (tam). */
    public String signerName() {
        return key.getCertificate().getSubject().getPrettyPrintRFC2253();
    }

    /**
     * Exceptions from closing are swallowed, so close can be called on any exit path.
     */
    @Override public void close() { try { token.close(); } catch (Exception ignored) {} }

    // --- yardımcılar ---

    /** Kart durumu: sürücü, kart varlığı ve PIN'siz okunabilen sertifikaların özeti. */
    public static Map<String, Object> status(String library) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        // Only reports whether a library path was given; loading it is first attempted below.
        m.put("driverFound", library != null);
        m.put("cardPresent", false);
        m.put("certificates", List.of());
        // Without a library, the defaults above are returned unchanged.
        if (library == null) return m;
        try {
            // The leading "--" makes SunPKCS11 read this text as the configuration itself rather
            // than as a file path.
            String cfg = "--name=NazImza\nlibrary=" + library + "\n";
            // configure returns a new provider instance for this library, which is used only for
            // this listing.
            Provider p = Security.getProvider("SunPKCS11").configure(cfg);
            KeyStore ks = KeyStore.getInstance("PKCS11", p);
            // Loads without a PIN, so only certificates the card shows before login can be listed.
            ks.load(null, null);
            List<Map<String, String>> certs = new ArrayList<>();
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            for (String alias : Collections.list(ks.aliases())) {
                // Unlike windowsStoreCerts, expired certificates and certificates without a
                // private key are listed too, with expired set to true where it applies.
                if (ks.getCertificate(alias) instanceof X509Certificate c)
                    certs.add(Map.of(
                        "name", cn(c.getSubjectX500Principal().getName()),
                        "notAfter", f.format(c.getNotAfter()),
                        "expired", String.valueOf(c.getNotAfter().before(new Date())),
                        "daysLeft", String.valueOf((c.getNotAfter().getTime() - System.currentTimeMillis()) / 86_400_000L)));
            }
            // Card presence is set only after the listing succeeds.
            m.put("cardPresent", true);
            m.put("certificates", certs);
        } catch (Exception e) {
            // Listeleme için giriş gerekiyorsa kart takılı demektir; PIN gerektiğini bildir.
            if (Pkcs11Locator.loginRequired(e)) { m.put("cardPresent", true); m.put("pinRequiredToList", true); }
            else m.put("cardMessage", "Kart okunamadı: kart takılı mı?");
        }
        return m;
    }

    /**
     * {@code expectedTc} verilirse yalnızca o kişinin sertifikaları arasından seçer; eşleşen sertifika
     * yoksa WRONG_CARD hatası verir.
     */
    static DSSPrivateKeyEntry pickQualified(List<DSSPrivateKeyEntry> keys, String expectedTc) throws SignerException {
        // With no TC this is the same as the unfiltered selection.
        if (expectedTc == null || expectedTc.isEmpty()) return pickQualified(keys);
        List<DSSPrivateKeyEntry> own = new ArrayList<>();
        for (DSSPrivateKeyEntry k : keys) if (expectedTc.equals(tcOf(k.getCertificate()))) own.add(k);
        // Fails even when the card holds other valid certificates, because none of them belongs to
        // the expected person.
        if (own.isEmpty()) throw new SignerException("WRONG_CARD", "Takılı e-imza kartı bu kullanıcıya ait değil.");
        return pickQualified(own);
    }

    /**
     * Sertifika seçimi. Birden çok GEÇERLİ aday varsa ve {@code secici} verilmişse kullanıcıya sorulur;
     * aksi halde kişinin anahtarları arasından ilk uygun olan alınır.
     */
    static DSSPrivateKeyEntry sec(List<DSSPrivateKeyEntry> keys, String expectedTc, Secici secici)
            throws SignerException {
        // An empty TC counts as no filter.
        boolean tcVar = expectedTc != null && !expectedTc.isEmpty();
        List<DSSPrivateKeyEntry> own = new ArrayList<>();
        for (DSSPrivateKeyEntry k : keys) {
            if (tcVar && !expectedTc.equals(tcOf(k.getCertificate()))) continue;
            own.add(k);
        }
        // No key belongs to the expected person, so nothing is offered and WRONG_CARD is thrown.
        if (own.isEmpty())
            throw new SignerException("WRONG_CARD", "Takılı e-imza kartı bu kullanıcıya ait değil.");
        // Built from all keys, not only own, so the selector's index maps straight onto keys;
        // other people's certificates appear marked UYGUN_DEGIL. Example: A (own, valid), B
        // (someone else's), C (own, valid) give GECERLI, UYGUN_DEGIL, GECERLI. Two are valid, so
        // the selector is asked; returning 1 throws CERT_NOT_CHOSEN and returning 2 gives C.
        List<Aday> adaylar = adaylar(keys, tcVar ? expectedTc : null);
        int gecerli = 0;
        for (Aday a : adaylar) if (a.durum() == Uygunluk.GECERLI) gecerli++;
        // With one valid candidate, or with no selector, no prompt is shown and the choice is
        // automatic.
        if (gecerli > 1 && secici != null) {
            int i = secici.sec(adaylar);
            if (i < 0) throw new SignerException("CERT_NOT_CHOSEN", "Sertifika seçilmedi; işlem iptal edildi.");
            // Geçerli olmayan bir aday seçildiyse imza atılmaz.
            if (i >= adaylar.size() || adaylar.get(i).durum() != Uygunluk.GECERLI)
                throw new SignerException("CERT_NOT_CHOSEN", "Seçilen sertifika imza için kullanılamaz.");
            return keys.get(i);
        }
        // Selection runs only among the person's own keys, so another person's key is never picked
        // here.
        return pickQualified(own);
    }

    /** Seçim ekranına taşınan adaylar. Sıra {@code keys} ile aynıdır; seçicinin döndürdüğü sıra bu listeye karşılık gelir. */
    static List<Aday> adaylar(List<DSSPrivateKeyEntry> keys, String expectedTc) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        Date now = new Date();
        List<Aday> out = new ArrayList<>();
        for (DSSPrivateKeyEntry k : keys) {
            X509Certificate c = k.getCertificate().getCertificate();
            boolean[] usage = c.getKeyUsage();
            // Key usage bit 1 is nonRepudiation; a null array means the extension is missing.
            boolean nitelikli = usage != null && usage.length > 1 && usage[1]; // nonRepudiation
            boolean dolmus = c.getNotAfter().before(now);
            String tc = tcOf(c);
            String ad = cn(c.getSubjectX500Principal().getName());
            String veren = issuer(c);
            Uygunluk u;
            String ayrinti;
            // The checks run in order (owner, then usage, then expiry), so another person's
            // certificate is UYGUN_DEGIL even when it is valid.
            if (expectedTc != null && !expectedTc.equals(tc)) {
                u = Uygunluk.UYGUN_DEGIL;
                ayrinti = "Başka kişiye ait" + (tc != null ? " (T.C. " + Brand.tcMaskele(tc) + ")" : "") + " · " + veren;
            } else if (!nitelikli) {
                u = Uygunluk.UYGUN_DEGIL;
                ayrinti = veren + " · imza için kullanılamaz"; // nonRepudiation yok: nitelikli imza için uygun değil
            } else if (dolmus) {
                u = Uygunluk.SURESI_DOLMUS;
                ayrinti = "Nitelikli e-imza · " + veren + " · " + f.format(c.getNotAfter()) + " tarihinde doldu";
            } else {
                u = Uygunluk.GECERLI;
                ayrinti = "Nitelikli e-imza · " + veren + " · " + f.format(c.getNotAfter()) + " tarihine kadar";
            }
            // Carries the certificate bytes so the selection screen can show or inspect the
            // certificate itself.
            out.add(new Aday(ad, ayrinti, u, k.getCertificate().getEncoded()));
        }
        return out;
    }

    /**
     * Falls back to the CN, and then to the whole issuer DN, when there is no O attribute.
     */
    static String issuer(X509Certificate c) {
        String dn = c.getIssuerX500Principal().getName();
        // The start-or-comma anchor makes O a whole attribute name. "CN=Root,O=Example CA,C=TR"
        // gives "Example CA".
        Matcher m = Pattern.compile("(?:^|,)O=([^,]+)").matcher(dn);
        // Removes the backslashes that RFC 2253 puts before escaped characters.
        if (m.find()) return m.group(1).replace("\\", "");
        return cn(dn);
    }

    /**
     * Three tiers: the first key with nonRepudiation that has not expired, then the first with
     * nonRepudiation even if expired, then simply the first key. For [expired qualified, valid
     * unqualified] the second tier returns the expired one, and the constructors' expiry check
     * then rejects it.
     */
    private static DSSPrivateKeyEntry pickQualified(List<DSSPrivateKeyEntry> keys) {
        Date now = new Date();
        for (DSSPrivateKeyEntry k : keys) {
            boolean[] usage = k.getCertificate().getCertificate().getKeyUsage();
            boolean nonRepudiation = usage != null && usage.length > 1 && usage[1];
            if (nonRepudiation && k.getCertificate().getNotAfter().after(now)) return k;
        }
        for (DSSPrivateKeyEntry k : keys) {
            boolean[] usage = k.getCertificate().getCertificate().getKeyUsage();
            if (usage != null && usage.length > 1 && usage[1]) return k;
        }
        // Assumes a non-empty list; the callers check this before calling.
        return keys.get(0);
    }

    /** DSS sertifika nesnesi için kısayol. */
    static String tcOf(CertificateToken cert) {
        return tcOf(cert.getCertificate());
    }

    /** Sertifikanın SubjectSerialNumber'ından (OID 2.5.4.5) TC kimliğini çıkar. */
    static String tcOf(X509Certificate cert) {
        X500Principal p = cert.getSubjectX500Principal();
        try {
            // Değer kodlanmış (#...) gelirse LdapName onu byte[] olarak verir; o durumda DER'den çözülür.
            for (Rdn rdn : new LdapName(p.getName(X500Principal.RFC2253, Map.of("2.5.4.5", "SERIALNUMBER"))).getRdns()) {
                for (Attribute a : Collections.list(rdn.toAttributes().getAll())) {
                    // Both the keyword and the bare OID are accepted, so either form of the name
                    // is found.
                    if (!a.getID().equalsIgnoreCase("SERIALNUMBER") && !a.getID().equals("2.5.4.5")) continue;
                    Object v = a.get();
                    String text = v instanceof byte[] b ? derString(b) : String.valueOf(v);
                    // "TC11111111111" / "11111111111 TCTR" ikisi de tek 11 haneli grup; ayrıştırmadan yakalanıyor.
                    Matcher m = Pattern.compile("(?<!\\d)(\\d{11})(?!\\d)").matcher(text);
                    // The first run of exactly 11 digits wins. A 12-digit run never matches,
                    // because of the lookarounds.
                    if (m.find()) return m.group(1);
                }
            }
            // Null when no serial number attribute holds an 11-digit group; a DN that fails to
            // parse also gives null.
            return null;
        } catch (Exception e) { return null; }
    }

    /** ASN.1 DER kodlamalı bir metni (OCTET STRING/PrintableString/...) düz metne çevirir. */
    private static String derString(byte[] der) {
        // Inputs shorter than a tag and a length byte decode to an empty string.
        if (der.length < 2) return "";
        // The tag byte is ignored; the second byte is the length in the short form.
        int len = der[1] & 0xff;
        int off = 2;
        // In the long form the low 7 bits count the length bytes that follow. For 0x81 0x90, n is
        // 1, len is 144 and the text starts at offset 3.
        if (len > 0x7f) { // uzun form
            int n = len & 0x7f; len = 0;
            for (int i = 0; i < n; i++) len = (len << 8) | (der[off++] & 0xff);
        }
        // The length is capped at the bytes actually present, so a truncated value decodes what is
        // there instead of throwing.
        return new String(der, off, Math.min(len, der.length - off), StandardCharsets.UTF_8);
    }

    static String cn(String dn) {
        Matcher m = Pattern.compile("CN=([^,]+)").matcher(dn);
        // The first CN in the DN string is returned; a DN without one is returned whole.
        return m.find() ? m.group(1) : dn;
    }

    static Exception translate(Exception e) {
        // Returning early keeps the "iptal" in this code's messages from being reclassified below
        // as PIN_CANCELLED, and avoids logging a user's own cancellation.
        if (e instanceof SignerException s && "CERT_NOT_CHOSEN".equals(s.code)) return e; // seçim iptali/hatası olduğu gibi döner
        String all = chain(e);
        String flat = all.replaceAll("\\s+", " ");
        // Only the first 600 characters of the flattened chain are logged.
        Log.write("kart hatasi: " + flat.substring(0, Math.min(600, flat.length())));
        // PKCS#11 PIN hata kodları:
        if (all.contains("CKR_PIN_INCORRECT")) return new PinException("PIN_INCORRECT",
                "E-imza PIN'i hatalı. Kartınız birkaç hatalı denemeden sonra kilitlenir; PIN'inizi kontrol edip yeniden deneyin.");
        if (all.contains("CKR_PIN_LOCKED")) return new PinException("PIN_LOCKED",
                "Kartınız kilitlenmiş. Sertifika firmanızla iletişime geçin.");
        if (all.contains("CKR_PIN_EXPIRED")) return new PinException("PIN_EXPIRED",
                "E-imza PIN'inizin süresi dolmuş; kart programından yeni PIN belirleyin.");
        if (all.contains("CKR_PIN_INVALID")) return new PinException("PIN_INCORRECT",
                "E-imza PIN'i geçersiz. Kartınız birkaç hatalı denemeden sonra kilitlenir; PIN'inizi kontrol edin.");
        if (all.contains("CKR_USER_PIN_NOT_INITIALIZED")) return new PinException("PIN_NOT_SET",
                "Kartınızın PIN'i henüz belirlenmemiş (kart aktive edilmemiş). Sertifika firmanızın programıyla kartı aktive edip PIN belirleyin.");
        if (all.contains("CKR_PIN_LEN_RANGE")) return new PinException("PIN_INCORRECT",
                "E-imza PIN'i uzunluğu geçersiz.");

        // Matched on the raw text, since these PKCS#11 return code names are exact.
        if (all.contains("CKR_TOKEN_NOT_PRESENT") || all.contains("Token not present") || all.contains("No slot"))
            return new SignerException("NO_CARD", "E-imza kartı takılı değil.");
        // The checks from here on ignore case, since these texts come from different layers.
        String low = all.toLowerCase();
        // Checked before the driver case: "slot ... not found" means the library loaded but the
        // card could not be read.
        if (low.contains("pkcs11 not found") || low.contains("no such algorithm: pkcs11")
                || (low.contains("slot") && low.contains("not found")))
            return new SignerException("CARD_NOT_READ", "Takılı kart bu sürücüyle okunamadı. Kart değiştiyse kurulum sihirbazı doğru sürücüyü bulup kurar.");
        if (low.contains("can't initialize sun pkcs#11") || low.contains("unsatisfiedlink")
                || (low.contains("library") && low.contains("not found")))
            return new SignerException("NO_DRIVER", "Kart sürücüsü yüklenemedi. Kurulum sihirbazından sürücüyü yeniden kurun.");
        if (low.contains("cancel") || low.contains("iptal"))
            return new SignerException("PIN_CANCELLED", "PIN girilmedi; imza iptal edildi.");
        // Windows akıllı kart (SCARD) hata kodları:
        if (low.contains("wrong_chv") || low.contains("0x8010006b"))
            return new PinException("PIN_INCORRECT", "E-imza PIN'i hatalı.");
        if (low.contains("chv_blocked") || low.contains("0x8010006c"))
            return new PinException("PIN_LOCKED", "Kartınız kilitlenmiş. Sertifika firmanızla iletişime geçin.");
        if (low.contains("removed_card") || low.contains("no_smartcard")
                || low.contains("keyset does not exist"))
            return new SignerException("NO_CARD", "E-imza kartı takılı değil.");
        // A PinException or SignerException whose text matched nothing above keeps its own code.
        if (e instanceof PinException || e instanceof SignerException) return e;
        // A second log line records just the first line of the outermost message.
        Log.write("imza hatasi (ayrinti): " + firstLine(e));
        return new SignerException("SIGN_FAILED", "İmza atılamadı. Kartı çıkarıp yeniden takın ve tekrar deneyin. Sorun sürerse ayrıntılar destek ekibimize otomatik iletildi.");
    }

    private static String firstLine(Throwable t) {
        // A null message is replaced by the simple class name, so split never sees null.
        String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        return m.split("\n")[0];
    }

    /** Tüm neden zincirini düz metin olarak topla (PKCS#11 kodları iç hatalardadır). */
    private static String chain(Throwable t) {
        StringBuilder b = new StringBuilder();
        // Each cause adds "class:message|", and a null message shows as "null". Codes in deeply
        // wrapped causes are therefore still found by the contains checks.
        for (Throwable c = t; c != null; c = c.getCause()) b.append(c.getClass().getName()).append(':').append(c.getMessage()).append('|');
        return b.toString();
    }
}
