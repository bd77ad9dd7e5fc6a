/*
 * Signs data with an e-signature card through either a PKCS#11 library or, on Windows, the
 * certificate store. The code keeps an opened card in a two-minute session tied to the caller's
 * origin, so a certificate lookup followed by a signature asks for the PIN only once. The session
 * is held in KartOturumu. Every card operation runs under the shared static lock in KartKilidi,
 * and a daemon timer closes expired sessions when the lock is free. When sertifika or imzala
 * fails, the code opens the setup wizard or shows the error (cancellations excepted) and then
 * rethrows.
 */
package com.jaldano.imza;

import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** E-imza kartıyla imza; açılan kart süreli bir oturumda imza adımına kadar tutulur. */
public final class KartImzaci implements Imzaci {

    /** Kart erişimi. */
    interface Kart {
        /** Kartın hazır olup olmadığı; kartı açmadan. */
        Map<String, Object> yokla();

        /** Kartı açar; açılamazsa AracHatasi fırlatır. */
        CardSigner ac(String tckn, Ask ask) throws AracHatasi;
    }

    /** Kart açılırken kullanıcıya sorulanlar. */
    interface Ask {
        /** PIN ya da onay sorar; null = vazgeçildi. */
        PinDialog.Result ask(boolean showRemember, String notice);

        /** Sertifika seçimi; varsayılan -1. */
        default int sec(List<CardSigner.Aday> adaylar) {
            // Callers that do not override this get -1, the same value eslesen returns when no
            // candidate is valid.
            return -1;
        }

        /** Kart yoksa: tak / sihirbaz / vazgeç — varsayılan vazgeçmek. */
        default PinDialog.Bekleme kartBekle(BooleanSupplier kartVar) {
            return PinDialog.Bekleme.VAZGECTI;
        }
    }

    /** Kullanıcıya gösterilen pencereler. */
    interface Pencere {
        /**
         * @return null = vazgeç, yoksa {@link PinDialog.Result}
         */
        PinDialog.Result pin(String origin, String tckn, String notice);

        /**
         * İmzadan önce son onay.
         * null = vazgeç.
         */
        PinDialog.Result onay(String origin, String belgeAdi, CardSigner acikKart, boolean showRemember,
                              String notice);

        /** Sertifika adayları arasından seçim; varsayılan -1. */
        default int sertifikaSec(String origin, String belgeAdi, String tckn, List<CardSigner.Aday> adaylar) {
            return -1;
        }

        /** Kart takılana kadar bekleme penceresi. */
        default PinDialog.Bekleme kartBekle(String origin, String belgeAdi, BooleanSupplier kartVar) {
            return PinDialog.Bekleme.VAZGECTI;
        }

        /** Hatayı kullanıcıya sunar. VARSAYILAN: sessizce geç. */
        default void hata(String origin, String belgeAdi, AracHatasi e) {
        }

        /** Kurulum sihirbazını aç. VARSAYILAN: no-op. */
        default void sihirbaz(String origin) {
        }
    }

    /**
     * Passed to driver and library lookups and to the real error and wizard windows.
     */
    private final Config config;
    /**
     * Either injected or the inner GercekKart, which opens the card through this class's own open
     * method.
     */
    private final Kart kart;
    private final Pencere pencere;
    /** Açılan kart, imza adımına kadar açık tutulur (PIN ikinci kez istenmesin). */
    private final KartOturumu<CardSigner> session;
    /**
     * Used as a marker. open throws it with code IPTAL, and hataSonrasi matches on the message
     * text to open the wizard instead of treating it as a plain cancel.
     */
    private static final String SIHIRBAZ = "İşlem iptal edildi; kurulum sihirbazı açılıyor.";

    /** Gerçek kart ve pencerelerle kurulum. */
    public KartImzaci(Config config) {
        // Passing null for kart makes the four-argument constructor build a GercekKart. Each
        // window method simply forwards to PinDialog or SetupWizard.
        this(config, null, new Pencere() {
            @Override
            public PinDialog.Result pin(String origin, String tckn, String notice) {
                return PinDialog.askPin(notice, origin, tckn);
            }

            @Override
            public PinDialog.Result onay(String origin, String belgeAdi, CardSigner acikKart,
                                         boolean showRemember, String notice) {
                return PinDialog.confirm(belgeAdi, showRemember, notice, origin, acikKart);
            }

            @Override
            public int sertifikaSec(String origin, String belgeAdi, String tckn, List<CardSigner.Aday> adaylar) {
                // The document name/value pair is added only when a document name exists. The
                // certificate-only path passes null, so no document row is shown there.
                return PinDialog.sertifikaSec("Belge imzası", origin,
                        belgeAdi != null ? new String[]{"Belge", belgeAdi} : null, tckn, adaylar);
            }

            @Override
            public PinDialog.Bekleme kartBekle(String origin, String belgeAdi, BooleanSupplier kartVar) {
                return PinDialog.kartBekle(origin, belgeAdi, kartVar);
            }

            @Override
            public void hata(String origin, String belgeAdi, AracHatasi e) {
                PinDialog.hata(origin, belgeAdi, e, config);
            }

            @Override
            public void sihirbaz(String origin) {
                SetupWizard.show(config, origin);
            }
        }, new KartOturumu<>());
        // Süresi dolan kart oturumu 10 saniyede bir yoklanıp kapatılır.
        ScheduledExecutorService timer =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "kart-oturumu");
                    t.setDaemon(true);
                    return t;
                });
        // The first check runs 10 s after construction, and each later one runs 10 s after the
        // previous finishes. The daemon thread does not keep the JVM alive.
        timer.scheduleWithFixedDelay(this::sureDoldu, 10, 10, TimeUnit.SECONDS);
    }

    /** Kart, pencere ve oturum dışarıdan verilir; kart null ise gerçek kart kullanılır. */
    KartImzaci(Config config, Kart kart, Pencere pencere, KartOturumu<CardSigner> session) {
        this.config = config;
        // A null kart selects real card access; tests can pass their own.
        this.kart = kart != null ? kart : new GercekKart();
        this.pencere = pencere;
        this.session = session;
        // Kart kilidi açık oturumu sorabilsin ve süresi dolanı kapatabilsin.
        KartKilidi.oturumKaynagi(session::acikMi, session::expire);
    }

    /** Kilit boşsa süresi dolan oturumu kapatır. */
    void sureDoldu() {
        // If the lock is busy, the method returns before the try, so birak is only called when
        // tryLock actually succeeded. The skipped check runs again 10 s later.
        if (!KartKilidi.hamYoklama()) return; // kilit meşgulse bu tur atlanır
        try {
            // Closes the card only if its deadline has passed; a live session is left intact.
            session.expire();
        } finally {
            KartKilidi.birak();
        }
    }

    @Override
    public Map<String, Object> durum() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("surum", Config.VERSION);
        // KartKilidi.yokla returns null when a live session exists or the lock is held. Otherwise
        // it closes any expired session and runs kart.yokla under the lock.
        Map<String, Object> ozet = KartKilidi.yokla(kart::yokla);
        // A null summary is reported as a ready, inserted card, because the card is busy rather
        // than absent.
        if (ozet == null) { // kilit alınamadı ya da açık oturum var: kart kullanımda
            m.put("hazir", true);
            m.put("kart", "takılı");
            m.put("mesaj", "Kartınız şu an kullanılıyor.");
            return m;
        }
        // The LinkedHashMap keeps "surum" first, followed by the keys from the card summary.
        m.putAll(ozet);
        return m;
    }

    /** Gerçek kart erişimi. */
    private final class GercekKart implements Kart {
        @Override
        public CardSigner ac(String tckn, Ask ask) throws AracHatasi {
            return open(tckn, ask);
        }

        @Override
        public Map<String, Object> yokla() {
            Map<String, Object> m = new LinkedHashMap<>();
            String seeing = Pkcs11Locator.findSeeing(config);
            // The store is consulted only when no PKCS#11 library sees a card. This decides which
            // of the two ready messages is shown.
            boolean store = seeing == null && windows() && !CardSigner.windowsStoreCerts().isEmpty();
            boolean ready = seeing != null || store;
            m.put("hazir", ready);
            m.put("kart", ready ? "takılı" : "yok");
            if (ready) {
                m.put("mesaj", store
                        ? "Kartınız Windows tarafından tanındı; PIN'i Windows soracak."
                        : "E-imza kartınız hazır.");
            } else {
                try {
                    // noCardReason throws SURUCU_YOK with a specific driver message. Only when no
                    // driver problem is found does the generic "insert your card" text appear.
                    noCardReason(); // sürücü sorunu varsa mesaj hatadan alınır
                    m.put("mesaj", "E-imza kartınızı takın.");
                } catch (AracHatasi e) {
                    m.put("mesaj", e.getMessage());
                }
            }
            return m;
        }
    }

    private static AracHatasi mesgul() {
        return new AracHatasi("MESGUL", "Başka bir imza işlemi sürüyor. Bitince yeniden deneyin.");
    }

    @Override
    public Map<String, Object> sertifika(String origin, String tckn) throws AracHatasi {
        try {
            // The user sees the failure through hataSonrasi, and the caller still receives the
            // same exception.
            return sertifikaAc(origin, tckn);
        } catch (AracHatasi e) {
            hataSonrasi(origin, null, e);
            throw e;
        }
    }

    private Map<String, Object> sertifikaAc(String origin, String tckn) throws AracHatasi {
        // Waits up to 4000 ms for the lock. mesgul is thrown before the try, so birak is not
        // called for a lock that was never taken.
        if (!KartKilidi.imzaIcin()) throw mesgul();
        try {
            // Another origin's live session blocks this one. baskaOrigin expires stale sessions
            // first, so a session that timed out does not block.
            if (session.baskaOrigin(origin)) throw mesgul();
            // Closes any card the session still holds before a new one is opened, so the new card
            // replaces it.
            session.close(); // yenisi gelir, eski düşer
            // When open finds a stored PIN, it asks with showRemember false. This lambda then
            // returns a non-null empty Result without showing a window, so the stored PIN is used
            // instead of being read as a cancel. Without a stored PIN, the PIN window is shown.
            CardSigner card = kart.ac(tckn, pencereler(origin, null, tckn,
                    (showRemember, notice) ->
                            showRemember ? pencere.pin(origin, tckn, notice) : new PinDialog.Result(null, false)));
            Map<String, Object> info;
            try {
                info = certInfo(card);
            } catch (RuntimeException e) {
                card.close();
                throw e;
            }
            // Starts the two-minute window in which imzala from the same origin can reuse this
            // card without a PIN.
            session.put(card, origin); // imza için oturum açık kalır
            return info;
        } finally {
            KartKilidi.birak();
        }
    }

    @Override
    public Map<String, Object> imzala(String origin, Imzaci.ImzaIstegi istek) throws AracHatasi {
        try {
            return imzalaKartla(origin, istek);
        } catch (AracHatasi e) {
            hataSonrasi(origin, istek.belgeAdi(), e);
            throw e;
        }
    }

    /** Sihirbaz mesajında sihirbazı açar; iptal dışındaki hataları gösterir. */
    private void hataSonrasi(String origin, String belgeAdi, AracHatasi e) {
        if (SIHIRBAZ.equals(e.getMessage())) {
            pencere.sihirbaz(origin);
            return;
        }
        if (!"IPTAL".equals(e.kod)) {
            pencere.hata(origin, belgeAdi, e);
        }
    }

    /** Seçim ve bekleme pencerelere, PIN sorusu verilen pinPenceresi'ne gider. */
    private Ask pencereler(String origin, String belgeAdi, String tckn, Ask pinPenceresi) {
        return new Ask() {
            @Override
            public PinDialog.Result ask(boolean showRemember, String notice) {
                return pinPenceresi.ask(showRemember, notice);
            }

            @Override
            public int sec(List<CardSigner.Aday> adaylar) {
                return pencere.sertifikaSec(origin, belgeAdi, tckn, adaylar);
            }

            @Override
            public PinDialog.Bekleme kartBekle(BooleanSupplier kartVar) {
                return pencere.kartBekle(origin, belgeAdi, kartVar);
            }
        };
    }

    private Map<String, Object> imzalaKartla(String origin, Imzaci.ImzaIstegi istek) throws AracHatasi {
        // Uses the same lock and busy rules as certificate opening.
        if (!KartKilidi.imzaIcin()) throw mesgul();
        try {
            if (session.baskaOrigin(origin)) throw mesgul();
            // Returns null if there is no card, if the session expired (in which case it is
            // closed), or if the origin differs.
            CardSigner card = session.take(origin);
            if (card != null) {
                // Oturumdaki kart, istenen sertifikayla aynı olmalı.
                try {
                    // take has already removed the card from the session, so this code must close
                    // it on mismatch.
                    checkSameCert(card, istek.sertifika());
                } catch (AracHatasi e) {
                    card.close();
                    throw e;
                }
                // The card is already open, so only a final confirmation is asked, with no
                // remember option. A null answer closes the card and cancels.
                if (pencere.onay(origin, istek.belgeAdi(), card, false, null) == null) {
                    card.close();
                    throw new AracHatasi("IPTAL", "İmza iptal edildi.");
                }
            } else {
                Ask pencereAsk = pencereler(origin, istek.belgeAdi(), null,
                        (showRemember, notice) -> pencere.onay(origin, istek.belgeAdi(), null, showRemember, notice));
                // İstekte sertifika varsa seçim pencere yerine o sertifikaya göre yapılır.
                card = kart.ac(null, istek.sertifika() == null ? pencereAsk : new Ask() {
                    @Override
                    public PinDialog.Result ask(boolean showRemember, String notice) {
                        return pencereAsk.ask(showRemember, notice);
                    }

                    @Override
                    public PinDialog.Bekleme kartBekle(BooleanSupplier kartVar) {
                        return pencereAsk.kartBekle(kartVar);
                    }

                    @Override
                    public int sec(List<CardSigner.Aday> adaylar) {
                        // For example, for candidates [invalid, valid A, valid B] with B
                        // requested, this returns 2. If the requested certificate is absent, it
                        // returns 1.
                        return eslesen(adaylar, istek.sertifika()); // istenen yoksa ilk geçerli aday
                    }
                });
            }
            // try-with-resources closes the card after one signature, whether signing succeeds or
            // fails. The next request must open the card again.
            try (CardSigner c = card) {
                // Needed for freshly opened cards too, because eslesen may fall back to the first
                // valid candidate when the requested certificate is absent.
                checkSameCert(c, istek.sertifika());
                SignatureValue value;
                try {
                    value = c.signRaw(istek.tbs());
                } catch (Exception e) {
                    AracHatasi aracHata = AracHatasi.from(e);
                    // A PIN failure while signing deletes the stored PIN so it is not replayed.
                    if (aracHata.pinHatasi()) PinStore.delete();
                    throw aracHata;
                }
                var m = new LinkedHashMap<String, Object>();
                // Only the raw signature bytes are returned, Base64-encoded, together with the
                // algorithm the card reports.
                m.put("imza", Base64.getEncoder().encodeToString(value.getValue()));
                m.put("imzaAlgoritmasi", c.algorithm());
                return m;
            }
        } finally {
            KartKilidi.birak();
        }
    }

    @Override
    public void oturumuKapat() {
        session.close();
    }

    /**
     * Kartı açar; kart yoksa nedenini bildirir ya da bir kez kartın takılmasını bekler.
     */
    private CardSigner open(String tckn, Ask ask) throws AracHatasi {
        // Allows exactly one wait for the card to be inserted.
        return open(tckn, ask, true);
    }
    private CardSigner open(String tckn, Ask ask, boolean bekle) throws AracHatasi {
        String library = Pkcs11Locator.findSeeing(config);
        // Adapts the Ask's sec method to the selector type CardSigner expects.
        CardSigner.Secici secici = ask::sec;
        if (library == null) {
            // PKCS#11 kütüphanesi yoksa Windows sertifika deposu denenir.
            if (windows() && !CardSigner.windowsStoreCerts().isEmpty()) {
                // No PIN is taken here. The answer only confirms or cancels, and null cancels.
                if (ask.ask(false, null) == null) throw new AracHatasi("IPTAL", "İşlem iptal edildi.");
                try {
                    // A null tckn is passed as the empty string.
                    return CardSigner.fromWindowsStore(tckn == null ? "" : tckn, secici);
                } catch (Exception e) {
                    throw AracHatasi.from(e);
                }
            }
            // A driver problem is thrown here, before any waiting window is shown.
            noCardReason();
            if (bekle) {
                // The waiting window polls this check, which mirrors the two ways a card can be
                // found.
                PinDialog.Bekleme bekleme = ask.kartBekle(() -> Pkcs11Locator.findSeeing(config) != null
                        || (windows() && !CardSigner.windowsStoreCerts().isEmpty()));
                switch (bekleme) {
                    case BULUNDU:
                        // Calls itself with bekle false, so a second miss ends in KART_YOK instead
                        // of another wait.
                        return open(tckn, ask, false); // bir kez daha dene, bu kez beklemeden
                    case SIHIRBAZ:
                        throw new AracHatasi("IPTAL", SIHIRBAZ);
                    case VAZGECTI:
                        // Pencere olmayan ortamda vazgeçmek iptal sayılmaz; kart yok hatasına düşer.
                        if (!GraphicsEnvironment.isHeadless()) throw new AracHatasi("IPTAL", "İşlem iptal edildi.");
                        break;
                }
            }
            throw new AracHatasi("KART_YOK", "E-imza kartı takılı değil.");
        }
        PinGuard.State guard = PinGuard.state(library);
        String blocked = PinGuard.blocker(guard);
        if (blocked != null) {
            // LOCKED maps to PIN_KILITLI; every other blocking state maps to PIN_KULLANILAMAZ.
            throw new AracHatasi(guard == PinGuard.State.LOCKED ? "PIN_KILITLI" : "PIN_KULLANILAMAZ", blocked);
        }
        // A stored PIN is loaded only in the OK or UNKNOWN state; in any other state a fresh PIN
        // is asked for.
        char[] stored = guard == PinGuard.State.OK || guard == PinGuard.State.UNKNOWN ? PinStore.load() : null;
        // The remember option is offered only when no PIN is stored. The notice carries any
        // warning for the current guard state.
        PinDialog.Result r = ask.ask(stored == null, PinGuard.warning(guard));
        if (r == null) {
            // Clears the loaded PIN from memory before cancelling.
            if (stored != null) Arrays.fill(stored, '\0');
            throw new AracHatasi("IPTAL", "İşlem iptal edildi.");
        }
        boolean fromStore = stored != null; // kayıtlı PIN yanlışsa depodan silinir
        char[] pin = fromStore ? stored : r.pin();
        try {
            CardSigner card;
            try {
                card = new CardSigner(library, pin, tckn, secici);
            } catch (Exception e) {
                AracHatasi aracHata = AracHatasi.from(e);
                // Only a stored PIN is deleted on failure; a PIN the user just typed was never
                // saved.
                if (aracHata.pinHatasi() && fromStore) PinStore.delete();
                throw aracHata;
            }
            // The PIN is saved only after the card opens, so a wrong PIN is never stored.
            if (!fromStore && r.remember()) PinStore.save(pin); // kart açıldıktan sonra kaydedilir
            return card;
        } finally {
            // Clears whichever array was used, stored or typed, after opening and any save, on
            // success or failure.
            Arrays.fill(pin, '\0');
        }
    }

    /** Kart bulunamayınca sürücü sorununu hata olarak bildirir. */
    private void noCardReason() throws AracHatasi {
        // Checks run in this order: reader driver message, then no installed library, then no
        // library matching this processor's architecture.
        List<String> libs = Pkcs11Locator.installed(config);
        String missing = CardReaders.missingDriverMessage(CardReaders.list());
        if (missing != null) throw new AracHatasi("SURUCU_YOK", missing);
        if (libs.isEmpty()) {
            throw new AracHatasi("SURUCU_YOK",
                    "E-imza kartınızın sürücüsü bulunamadı. Sertifika firmanızın resmi sayfasından sürücüyü kurun.");
        }
        if (libs.stream().noneMatch(Pkcs11Locator::archMatches)) {
            throw new AracHatasi("SURUCU_YOK",
                    "Kurulu kart sürücüsü bu bilgisayarın işlemcisine uymuyor. Sertifika firmanızdan uygun sürümü kurun.");
        }
    }

    /** İstenen sertifikayı taşıyan geçerli adayın sırası; yoksa ilk geçerli aday, o da yoksa -1. */
    static int eslesen(List<CardSigner.Aday> adaylar, byte[] beklenen) {
        // Holds the index of the first valid candidate, used as the fallback.
        int ilk = -1;
        for (int i = 0; i < adaylar.size(); i++) {
            if (adaylar.get(i).durum() != CardSigner.Uygunluk.GECERLI) continue;
            if (ilk < 0) ilk = i;
            // A null beklenen matches no candidate with DER bytes, so the result is then the first
            // valid index.
            if (Arrays.equals(adaylar.get(i).der(), beklenen)) return i;
        }
        return ilk;
    }

    /** Açık kartın sertifikası beklenenle aynı değilse hata fırlatır. */
    private static void checkSameCert(CardSigner card, byte[] expected) throws AracHatasi {
        // A null expected value skips the check entirely.
        if (expected != null && !Arrays.equals(expected, card.certificate().getEncoded())) {
            throw new AracHatasi("SERTIFIKA_UYUSMUYOR",
                    "Takılı kart, imza için seçilen sertifikayla aynı değil. Do\u011fru kartı takıp yeniden başlayın.");
        }
    }

    static Map<String, Object> certInfo(CardSigner card) {
        var b64 = Base64.getEncoder();
        List<String> chain = new ArrayList<>();
        for (CertificateToken c : card.chain()) chain.add(b64.encodeToString(c.getEncoded()));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sertifika", b64.encodeToString(card.certificate().getEncoded()));
        m.put("zincir", chain);
        m.put("sahip", card.holderName());
        m.put("tckn", card.signerTc());
        // The expiry date is written as an ISO-8601 UTC instant string.
        m.put("bitis", card.certificate().getNotAfter().toInstant().toString());
        return m;
    }

    private static boolean windows() {
        // A missing os.name property defaults to an empty string, which counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
