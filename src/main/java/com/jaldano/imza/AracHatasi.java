/*
 * Carries a stable error code next to a user-facing message, and maps codes to HTTP statuses. from
 * passes an AracHatasi through unchanged and turns uncoded exceptions into IMZA_HATASI with a
 * message from Log.safe. It translates the codes of CardSigner's PinException and SignerException
 * into this class's codes, replacing some messages with fixed text.
 */
package com.jaldano.imza;

/** Kararlı hata kodu taşıyan istisna. */
public final class AracHatasi extends Exception {
    public static final String PIN_HATALI = "PIN_HATALI";
    public static final String PIN_KILITLI = "PIN_KILITLI";
    public static final String PIN_KULLANILAMAZ = "PIN_KULLANILAMAZ";
    public static final String KART_YOK = "KART_YOK";
    public static final String SURUCU_YOK = "SURUCU_YOK";
    public static final String IPTAL = "IPTAL";
    public static final String SERTIFIKA_SURESI_DOLMUS = "SERTIFIKA_SURESI_DOLMUS";
    public static final String SERTIFIKA_UYUSMUYOR = "SERTIFIKA_UYUSMUYOR";
    public static final String MESGUL = "MESGUL";
    public static final String GECERSIZ_ISTEK = "GECERSIZ_ISTEK";
    public static final String YASAK = "YASAK";
    public static final String BULUNAMADI = "BULUNAMADI";
    public static final String IMZA_HATASI = "IMZA_HATASI";

    /** Ayrıntısı gösterilmeyen hatalar için genel mesaj. */
    static final String GENEL_MESAJ = "İmza atılamadı. Kartı çıkarıp yeniden takın ve tekrar deneyin.";

    /**
     * The constants above are the only values from ever assigns. A null passed through the public
     * constructor makes pinHatasi and httpDurum throw NullPointerException.
     */
    public final String kod;

    public AracHatasi(String kod, String mesaj) {
        super(mesaj);
        this.kod = kod;
    }

    /** Kod {@code PIN_} ile başlıyorsa PIN hatasıdır. */
    public boolean pinHatasi() {
        // PIN_HATALI, PIN_KILITLI and PIN_KULLANILAMAZ match, but IPTAL does not, even when it
        // came from a cancelled PIN.
        return kod.startsWith("PIN_");
    }

    /** Hata kodunun HTTP durum karşılığı. */
    public int httpDurum() {
        return switch (kod) {
            case YASAK -> 403;
            case GECERSIZ_ISTEK -> 400;
            case BULUNAMADI -> 404;
            case MESGUL -> 409;
            case IMZA_HATASI -> 500;
            // All card, PIN, certificate and IPTAL codes fall here; for example, KART_YOK maps to
            // 422.
            default -> 422;
        };
    }

    public static AracHatasi from(Exception e) {
        if (e instanceof AracHatasi a) return a;
        // Only these two CardSigner types carry a code; any other exception leaves code null.
        String code = e instanceof CardSigner.PinException p ? p.code
                : e instanceof CardSigner.SignerException s ? s.code : null;
        if (code == null)
            // Kodsuz hatalar: yalnız sınıf adı günlüğe yazılır, kullanıcıya güvenli mesaj döner.
            { Log.write("pdf imza hatasi (ayrinti): " + e.getClass().getSimpleName());
              return new AracHatasi(IMZA_HATASI, Log.safe(e, GENEL_MESAJ)); }
        // Most mapped codes keep the signer's own message, while IPTAL, WRONG_CARD and unknown
        // codes replace it with fixed text.
        String msg = e.getMessage();
        return switch (code) {
            case "PIN_INCORRECT" -> new AracHatasi(PIN_HATALI, msg);
            case "PIN_LOCKED" -> new AracHatasi(PIN_KILITLI, msg);
            case "PIN_EXPIRED", "PIN_NOT_SET" -> new AracHatasi(PIN_KULLANILAMAZ, msg);
            case "PIN_CANCELLED", "CERT_NOT_CHOSEN" -> new AracHatasi(IPTAL, "İşlem iptal edildi.");
            case "NO_CARD", "CARD_NOT_READ" -> new AracHatasi(KART_YOK, msg);
            case "NO_DRIVER", "ARCH_MISMATCH" -> new AracHatasi(SURUCU_YOK, msg);
            case "CERT_EXPIRED" -> new AracHatasi(SERTIFIKA_SURESI_DOLMUS, msg);
            case "WRONG_CARD" -> new AracHatasi(SERTIFIKA_UYUSMUYOR,
                    "Takılı e-imza kartı bu kullanıcıya ait değil. Kendi kartınızı takıp yeniden deneyin.");
            // Diğer tüm kodlar genel mesaja düşer.
            default -> new AracHatasi(IMZA_HATASI, GENEL_MESAJ);
        };
    }
}
