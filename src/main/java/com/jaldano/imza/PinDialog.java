/*
 * Builds and shows the Swing windows for a signing request: PIN entry or approval, waiting for a
 * card, choosing a certificate on the card, and error reports. Each public entry point builds a
 * Brand.Pencere on the event thread, blocks until the window is closed, and turns the result code
 * into a return value. Only code 1 counts as approval. The request builders share olustur. olustur
 * stores the PIN field and the remember checkbox as root-pane client properties, and pinPenceresi
 * reads them back after the window closes. Error windows pass through the ACIK_HATA gate, which
 * drops new errors while one is pending.
 */
package com.jaldano.imza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * PIN, onay, kart bekleme, sertifika secimi ve hata pencereleri.
 * Tum pencereler Brand uzerine kuruludur.
 */
public final class PinDialog {

    /**
     * Title shared by the request, card-wait, PIN-locked and error windows. The certificate picker
     * sets its own title.
     */
    static final String PENCERE_ADI = "İmzanova · İmza isteği";
    static final String PIN_ETIKETI = "E-imza PIN'i (kartınızın şifresi)";
    static final String PIN_YARDIMI = "PIN yalnız bu pencereye yazılır; tarayıcıya ve sunucuya gitmez.";
    static final String PDF_NOTU = "Programa yalnız belgenin özeti (SHA-256) gelir; belgenin kendisi gelmez.";
    static final String ERECETE_NOTU = "İmza bu bilgisayarda kartınızla atılır; PIN siteye ve sunucuya gitmez.";
    /**
     * 90_000 ms is 90 seconds, the polling limit in kartBekle before it gives up with SURE_DOLDU.
     */
    static final long BEKLEME_MS = 90_000L;

    /** Pencereden donen PIN ve "hatirla" secimi. */
    public record Result(char[] pin, boolean remember) {}

    /**
     * Outcomes of kartBekle, mapped from internal codes: 1 is BULUNDU, 2 is SIHIRBAZ, 3 is
     * SURE_DOLDU, and every other code is VAZGECTI.
     */
    public enum Bekleme { BULUNDU, VAZGECTI, SIHIRBAZ, SURE_DOLDU }

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private PinDialog() {}

    /**
     * Returns the typed PIN and the remember choice. Returns null on cancel, on an empty PIN, in a
     * headless environment, or if building or showing the window throws.
     */
    public static Result ask(int count, String warning, String origin) {
        return pinPenceresi(() -> askPenceresi(count, warning, origin));
    }

    /**
     * A count above 1 selects the plural texts, so count 3 gives the title "3 reçete imzalanacak".
     * Count 1, 0 or a negative value gives the singular texts. This window always has a PIN field.
     */
    static Brand.Pencere askPenceresi(int count, String warning, String origin) {
        String baslik = count > 1 ? count + " reçete imzalanacak" : "Reçete imzalanacak";
        String aciklama = (count > 1
                ? "Doktor ekranından gelen " + count + " e-reçete imzanızı bekliyor."
                : "Doktor ekranından gelen e-reçete imzanızı bekliyor.")
                + " Bilgiler doğruysa PIN'inizi yazıp İmzala'ya basın.";
        List<String[]> satirlar = List.<String[]>of(
                new String[] {"İstek", (count > 1 ? count + " e-reçete" : "1 e-reçete") + " (e-reçete imzası)"});
        return olustur(new Istek("E-reçete imzası", baslik, aciklama, origin, satirlar, ERECETE_NOTU),
                true, warning, "İmzala",
                "PIN'inizi kaydederseniz bilgisayarınızdan ayrılırken kartınızı çıkarınız.",
                null);
    }

    /**
     * Entry point for a document-signing PIN request. The return rules are the same as for ask.
     */
    public static Result askPin(String warning, String origin, String tckn) {
        return pinPenceresi(() -> askPinPenceresi(warning, origin, tckn));
    }

    /**
     * The signer row is added only when tcMaskele gives a non-null masked value. For any other
     * tckn input only the request row is shown.
     */
    static Brand.Pencere askPinPenceresi(String warning, String origin, String tckn) {
        List<String[]> satirlar = new ArrayList<>();
        satirlar.add(new String[] {"İstek", "E-imza sertifikanızın okunması (belge imzası)"});
        if (Brand.tcMaskele(tckn) != null) satirlar.add(new String[] {"İmzalayan", "T.C. " + Brand.tcMaskele(tckn)});
        return olustur(new Istek("Belge imzası", "E-imza kartınız açılacak",
                "İmzalayacağınız belge için e-imza sertifikanız okunacak. Bilgiler doğruysa PIN'inizi yazıp "
                        + "Devam'a basın. Tanımadığınız bir site istiyorsa Vazgeç'e basın.",
                origin, satirlar, PDF_NOTU),
                true, warning, "Devam",
                "Kaydederseniz bilgisayarınızdan ayrılırken kartınızı çıkarın.",
                null);
    }

    /**
     * When withPin is false there is no PIN field, so approval returns a Result with a null pin
     * and cancel returns null.
     */
    public static Result confirm(String belgeAdi, boolean withPin, String warning, String origin, CardSigner acikKart) {
        // Kart bilgileri pencere kurulmadan once okunur.
        Kimlik k = acikKart == null ? null : new Kimlik(acikKart.holderName(), acikKart.issuerName());
        // The holder and issuer names are read on the calling thread, and the window builder
        // receives only this snapshot.
        return pinPenceresi(() -> confirmPenceresi(belgeAdi, withPin, warning, origin, k));
    }

    /**
     * Holder and issuer names copied from the open card for display.
     */
    record Kimlik(String sahip, String veren) {}

    /**
     * Picks the description and the optional extra info box from three cases: PIN requested, card
     * already open, or neither.
     */
    static Brand.Pencere confirmPenceresi(String belgeAdi, boolean withPin, String warning, String origin,
                                          Kimlik acikKart) {
        List<String[]> satirlar = new ArrayList<>();
        satirlar.add(new String[] {"Belge", belgeAdi});
        if (acikKart != null) {
            satirlar.add(new String[] {"İmzalayan", acikKart.sahip() + " · " + acikKart.veren()});
        }
        JComponent ek = null;
        String aciklama;
        // When a PIN is requested there is no extra box. The signer row still appears if a card
        // snapshot was passed.
        if (withPin) {
            aciklama = "Bilgiler doğruysa PIN'inizi yazıp İmzala'ya basın. Tanımadığınız bir site istiyorsa Vazgeç'e basın.";
        } else if (acikKart != null) {
            aciklama = "“" + belgeAdi + "” belgesini e-imzanızla imzalıyorsunuz. Onaylıyorsanız İmzala'ya basın.";
            ek = Brand.windows()
                    ? Brand.mesajKutusu(Brand.Tur.BILGI, "Kartınız açık",
                            "Kartınız az önce açıldı. Bu onay 2 dakika içinde tek imza için geçerli; PIN'i gerekirse Windows sorar.")
                    : Brand.mesajKutusu(Brand.Tur.BILGI, "Kartınız açık, PIN sorulmuyor",
                            "Kartınız az önce açıldı. Bu onay 2 dakika içinde tek imza için geçerli.");
        } else {
            // No PIN field and no open card: the info box says Windows will prompt for the PIN
            // after İmzala is pressed.
            aciklama = "“" + belgeAdi + "” belgesini e-imzanızla imzalıyorsunuz. Bilgiler doğruysa İmzala'ya basın.";
            ek = Brand.mesajKutusu(Brand.Tur.BILGI, "PIN'i Windows soracak",
                    "Kartınız Windows tarafından tanındı. İmzala'ya basınca PIN'inizi Windows'un kendi güvenli "
                            + "penceresi soracak; İmzanova PIN'i görmez.");
        }
        // withPin is passed through, so olustur adds the PIN field and the remember option only in
        // the first case.
        return olustur(new Istek("Belge imzası", "Belge imzalanacak", aciklama, origin, satirlar, PDF_NOTU),
                withPin, warning, "İmzala",
                "Kaydederseniz bilgisayarınızdan ayrılırken kartınızı çıkarın.",
                ek);
    }

    // ---------------------------------------------------------------
    //  ORTAK PENCERE YAPISI
    // ---------------------------------------------------------------

    record Istek(String ustYazi, String baslik, String aciklama, String origin, List<String[]> satirlar, String altNot) {}

    /**
     * Request summary card built from the site name derived from the origin, the detail rows and
     * the footnote.
     */
    static JComponent kart(Istek i) {
        return Brand.istekKarti(Brand.siteAdi(i.origin()), i.satirlar(), i.altNot());
    }

    /** Uyari kutusunun basligi ve metni; uyari yoksa null. */
    static String[] uyariMetni(String warning) {
        // With no warning the caller shows no warning box and keeps the normal description.
        if (warning == null) return null;
        // Known states are recognised by exact string equality with the PinGuard texts. Any other
        // non-null warning is shown as-is under the generic "Dikkat" title.
        if (warning.equals(PinGuard.warning(PinGuard.State.FINAL_TRY))) {
            return new String[] {"Son deneme hakkınız",
                    "PIN'i yanlış girerseniz kartınız kilitlenir. Emin değilseniz girmeyin, sertifika firmanızı arayın."};
        }
        if (warning.equals(PinGuard.warning(PinGuard.State.COUNT_LOW))) {
            return new String[] {"Kalan deneme hakkınız az",
                    "Daha önce yanlış PIN girilmiş. PIN'inizi dikkatle girin."};
        }
        return new String[] {"Dikkat", warning};
    }

    /**
     * True only for the final-try text. olustur uses it to show an inline PIN error and to hide
     * the remember option.
     */
    static boolean sonHak(String warning) {
        return warning != null && warning.equals(PinGuard.warning(PinGuard.State.FINAL_TRY));
    }

    /** Pencereyi EDT'de kurup gosterir; onaylanmazsa ya da PIN bossa null doner. */
    private static Result pinPenceresi(Supplier<Brand.Pencere> kur) {
        // With no display, nothing is shown and null is returned at once.
        if (GraphicsEnvironment.isHeadless()) return null;
        AtomicReference<Result> sonuc = new AtomicReference<>();
        try {
            // The code after goster reads the window state, so it relies on goster returning only
            // after the window has closed.
            SwingUtilities.invokeAndWait(() -> {
                Brand.Pencere p = kur.get();
                p.goster();

                // These are the properties olustur stored. Both are null for windows built without
                // a PIN field.
                Brand.PinAlani pin = (Brand.PinAlani) p.dialog.getRootPane().getClientProperty("imza.pin");
                JCheckBox hatirla = (JCheckBox) p.dialog.getRootPane().getClientProperty("imza.hatirla");
                // The password is taken before the result code is checked, so the field is emptied
                // on every close path.
                char[] pw = pin == null ? null : takePassword(pin.alan);

                // Any close other than approval (Vazgeç, Esc, the close box) wipes the typed
                // characters and leaves the result null.
                if (p.secilen() != 1) {
                    if (pw != null) Arrays.fill(pw, '\0');
                    return;
                }
                // Approval without a PIN field yields a non-null Result with a null pin, so
                // callers can tell approval apart from cancel.
                if (pin == null) {
                    sonuc.set(new Result(null, false));
                } else if (pw.length > 0) {
                    // Remember counts only if the checkbox is both visible and ticked. On the
                    // final try it is hidden, so remember is false even if it had been ticked.
                    sonuc.set(new Result(pw, hatirla != null && hatirla.isVisible() && hatirla.isSelected()));
                } else {
                    // An empty PIN on approval is treated like cancel: the empty array is wiped
                    // and null is returned.
                    Arrays.fill(pw, '\0');
                }
            });
        } catch (Exception e) {
            // Interruption or an exception from the builder, which invokeAndWait wraps, also gives
            // null.
            return null;
        }
        // Null unless the event-thread code recorded an approved result.
        return sonuc.get();
    }

    /**
     * Istek penceresi iskeleti: baslik, opsiyonel uyari, istek karti, ek kutu,
     * opsiyonel PIN alani + "bu bilgisayarda hatirla", Vazgec ve onay dugmeleri.
     */
    static Brand.Pencere olustur(Istek istek, boolean withPin, String warning, String okLabel, String hatirlaNotu,
                                 JComponent ek) {
        Brand.Pencere p = new Brand.Pencere(PENCERE_ADI, true);
        boolean son = sonHak(warning);
        String[] u = uyariMetni(warning);
        // If a warning box is shown and a PIN is requested, the description is dropped so the
        // warning takes its place. Without a PIN field the description stays even when there is a
        // warning.
        p.baslik(istek.ustYazi(), istek.baslik(), u != null && withPin ? null : istek.aciklama());
        // The warning box is added whenever the warning text maps to a title, whether or not there
        // is a PIN field.
        if (u != null) {
            p.ekle(Brand.mesajKutusu(Brand.Tur.UYARI, u[0], u[1]));
        }
        p.ekle(kart(istek));
        if (ek != null) p.ekle(ek);

        Brand.PinAlani pin = null;
        JCheckBox hatirla = null;
        if (withPin) {
            pin = new Brand.PinAlani(PIN_ETIKETI, PIN_YARDIMI);
            // On the final try the field opens already in its error state, telling the user that a
            // saved PIN is not used.
            if (son) {
                pin.hata("Daha önce yanlış PIN girilmiş. Kalan deneme hakkı: 1 (son hak). "
                        + "Kayıtlı PIN bu durumda kullanılmaz.",
                        PIN_YARDIMI);
            }
            p.ekle(pin);

            hatirla = Brand.onayKutusu("PIN'imi bu bilgisayarda hatırla");
            Brand.Paragraf not = Brand.kucuk(hatirlaNotu);
            Brand.Yigin hatirlaPanel = new Brand.Yigin(4)
                    .ekle(hatirla, new Brand.Yigin(0).kenar(0, 28, 0, 0).ekle(not));
            // Son hakta kayitli PIN kullanilmaz: hatirlama secenegi gizlenir.
            hatirlaPanel.setVisible(!son);
            p.ekle(hatirlaPanel);
            // The checkbox itself is hidden too, because pinPenceresi checks the checkbox's own
            // visibility when it decides the remember value.
            hatirla.setVisible(!son);

            // Initial focus goes to the PIN field, so the user can type at once.
            p.odak(pin.alan);
        }
        p.ipucu("Enter: " + okLabel + " · Esc: Vazgeç");
        p.dugme("Vazgeç", Brand.DugmeTuru.IKINCIL);
        // Effectively final copy of pin, so the action lambda can capture it.
        Brand.PinAlani pf = pin;
        // With an empty PIN field the action shows an inline error and keeps the window open.
        // Otherwise it closes with code 1, the only code pinPenceresi accepts.
        Brand.Dugme onay = p.eylem(okLabel, Brand.DugmeTuru.BIRINCIL, () -> {
            if (pf != null && pf.alan.getPassword().length == 0) {
                pf.hata("Önce PIN'inizi yazın.", PIN_YARDIMI);
                pf.alan.requestFocusInWindow();
                return;
            }
            p.kapat(1);
        });
        // Making this the default button lets Enter trigger it, matching the hint line.
        p.varsayilan(onay);
        // Stored even when null, so pinPenceresi can tell that the window has no PIN field.
        p.dialog.getRootPane().putClientProperty("imza.pin", pin);
        p.dialog.getRootPane().putClientProperty("imza.hatirla", hatirla);
        return p;
    }

    /**
     * Returns the field's characters and empties the field. The caller owns the returned array and
     * is responsible for wiping it.
     */
    static char[] takePassword(JPasswordField field) {
        char[] p = field.getPassword();
        field.setText("");       // PIN alanda kalmasin
        return p;
    }

    // ---------------------------------------------------------------
    //  KART BEKLEME
    // ---------------------------------------------------------------

    public static Bekleme kartBekle(String origin, String belgeAdi, BooleanSupplier kartVar) {
        // The method blocks its caller, polling for up to 90 s with sleeps and waiting through
        // invokeAndWait, so on the event thread or with no display it returns VAZGECTI at once.
        if (GraphicsEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) return Bekleme.VAZGECTI;

        // MIN_VALUE means no outcome yet. Outcomes are recorded with compareAndSet, except the
        // wizard link, which sets 2 outright. Codes: 1 card found, 2 wizard, 3 timeout, -1
        // failure, anything else the close code of the window.
        final AtomicInteger sonuc = new AtomicInteger(Integer.MIN_VALUE);
        final AtomicReference<Brand.Pencere> ref = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The wizard link records 2 before it closes the window, so the close handler's
                // compareAndSet then leaves that value in place.
                Brand.Pencere p = kartBeklePenceresi(origin, belgeAdi, () -> sonuc.set(2));
                // Tum kapanis yollarini (X, Esc dahil) sonuca esle.
                p.kapaninca(() -> sonuc.compareAndSet(Integer.MIN_VALUE, p.secilen()));
                p.hazirla();
                Brand.oneGetir(p.dialog, true);
                // The polling loop starts only after this code returns, so setVisible must return
                // while the window stays open.
                p.dialog.setVisible(true);
                ref.set(p);
            });
            // Deadline is the current time plus 90 s.
            long son = System.currentTimeMillis() + BEKLEME_MS;
            // Checks kartVar about every 1.5 s, roughly 60 times before the deadline, fewer if
            // kartVar itself is slow.
            while (sonuc.get() == Integer.MIN_VALUE) {
                // compareAndSet keeps a close by the user that raced this check. The loop ends
                // either way.
                if (kartVar.getAsBoolean()) { sonuc.compareAndSet(Integer.MIN_VALUE, 1); break; }
                if (System.currentTimeMillis() > son) { sonuc.compareAndSet(Integer.MIN_VALUE, 3); break; }
                Thread.sleep(1500);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The -1 code then maps to VAZGECTI.
            Thread.currentThread().interrupt();
            sonuc.compareAndSet(Integer.MIN_VALUE, -1);
        } catch (Exception e) {
            sonuc.compareAndSet(Integer.MIN_VALUE, -1);
        } finally {
            // Disposal is queued in every path. The card-found and timeout paths leave the window
            // open, so this is what removes it.
            Brand.Pencere p = ref.get();
            if (p != null) SwingUtilities.invokeLater(p.dialog::dispose);
        }
        // For example, a timeout stores 3 and returns SURE_DOLDU, while -1 or an unlisted close
        // code returns VAZGECTI.
        return switch (sonuc.get()) {
            case 1 -> Bekleme.BULUNDU;
            case 2 -> Bekleme.SIHIRBAZ;
            case 3 -> Bekleme.SURE_DOLDU;
            default -> Bekleme.VAZGECTI;
        };
    }

    /**
     * The site prefix is used only when siteAdi returns non-null. A document name makes the
     * sentence name that document; without one it refers to the certificate instead.
     */
    static Brand.Pencere kartBeklePenceresi(String origin, String belgeAdi, Runnable sihirbaz) {
        Brand.Pencere p = new Brand.Pencere(PENCERE_ADI, false);
        String site = Brand.siteAdi(origin);
        p.baslik("Belge imzası", "E-imza kartınızı takın",
                (site != null ? site + " " : "")
              + (belgeAdi != null ? "“" + belgeAdi + "” için imzanızı istiyor." : "e-imza sertifikanızı istiyor.")
              + " Kartı takınca bu pencere kendiliğinden PIN adımına geçer.");

        p.ekle(Brand.mesajKutusu(Brand.Tur.BILGI, "Kart bekleniyor…",
                "USB e-imzanızı bilgisayara takın; üzerindeki ışık yanmalı."));

        List<String[]> satirlar = new ArrayList<>();
        if (belgeAdi != null) satirlar.add(new String[] {"Belge", belgeAdi});
        p.ekle(Brand.istekKarti(site, satirlar, null));

        JLabel soru = Brand.text("Kart takılı ama görünmüyor mu?", Brand.INK_2, Brand.Agirlik.NORMAL, 13);
        // The link runs the callback, which records code 2, and then closes the window with code
        // 2.
        Brand.Dugme ac = Brand.baglanti("Kurulum sihirbazını aç", () -> { sihirbaz.run(); p.kapat(2); });
        JPanel sira = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sira.setOpaque(false);
        sira.add(soru);
        sira.add(Box.createHorizontalStrut(4));
        sira.add(ac);
        p.ekle(Brand.sola(sira));

        // There is no confirm button, so Vazgeç is the default and focused button and Enter
        // cancels the wait.
        Brand.Dugme vazgec = p.dugme("Vazgeç", Brand.DugmeTuru.IKINCIL);
        p.varsayilan(vazgec).odak(vazgec);
        return p;
    }

    // ---------------------------------------------------------------
    //  KARTTAKI SERTIFIKA SECIMI — birden fazlasi varsa
    // ---------------------------------------------------------------

    /** → secilen dizin (0-tabanli) ya da vazgecmede -1. */
    public static int sertifikaSec(String ustYazi, String origin, String[] istekSatiri,
                                   String tckn, List<CardSigner.Aday> adaylar) {
        // Returns -1 with no display, on cancel, or if showing the window fails.
        if (GraphicsEnvironment.isHeadless()) return -1;
        // One-element array so the lambda can pass back the chosen index.
        final int[] out = { -1 };
        Runnable r = () -> {
            SecimPenceresi s = new SecimPenceresi(ustYazi, origin, istekSatiri, tckn, adaylar);
            // The index is copied only on close code 1. It is a position in adaylar, not in the
            // on-screen order.
            if (s.pencere.goster() == 1) out[0] = s.secili;
        };
        try {
            // Runs directly on the event thread. From any other thread it waits for the window
            // through invokeAndWait.
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeAndWait(r);
        } catch (Exception e) { return -1; }
        return out[0];
    }

    /**
     * Holds the picker window, the selected index into the caller's list (-1 for none) and the
     * rows in display order.
     */
    static final class SecimPenceresi {

        final Brand.Pencere pencere = new Brand.Pencere("İmzanova · Sertifika seçimi", true);
        int secili = -1;
        private final List<Satir> satirlar = new ArrayList<>();

        SecimPenceresi(String ustYazi, String origin, String[] istekSatiri, String tckn,
                       List<CardSigner.Aday> adaylar) {
            pencere.baslik(ustYazi, "Hangi sertifikayla imzalayacaksınız?",
                    "Kartınızda birden çok sertifika var. Bu imza için birini seçin.");

            List<String[]> rows = new ArrayList<>();
            if (istekSatiri != null) rows.add(istekSatiri);
            pencere.ekle(Brand.istekKarti(Brand.siteAdi(origin), rows, null));

            // Gecerli sertifikalar once, digerleri sonra listelenir.
            Brand.Yigin liste = new Brand.Yigin(8);
            liste.add(Brand.text("Karttaki sertifikalar (" + adaylar.size() + ")",
                    Brand.INK, Brand.Agirlik.YARI_KALIN, 13));
            // Each pass keeps the original order within its group. For statuses [SURESI_DOLMUS,
            // GECERLI, UYGUN_DEGIL, GECERLI] the display order is [1, 3, 0, 2].
            List<Integer> sira = new ArrayList<>();
            for (int i = 0; i < adaylar.size(); i++) if (adaylar.get(i).durum() == CardSigner.Uygunluk.GECERLI) sira.add(i);
            for (int i = 0; i < adaylar.size(); i++) if (adaylar.get(i).durum() != CardSigner.Uygunluk.GECERLI) sira.add(i);
            for (int i : sira) {
                Satir s = new Satir(i, adaylar.get(i));
                satirlar.add(s);
                liste.add(s);
            }
            pencere.ekle(liste);

            // The rule text names the masked T.C. number only when tcMaskele gives a value.
            String kural = Brand.tcMaskele(tckn) != null
                    ? "Yalnız T.C. Kimlik No'nuz " + Brand.tcMaskele(tckn)
                      + " olan, süresi geçerli nitelikli sertifikalar seçilebilir."
                    : "Yalnız süresi geçerli nitelikli e-imza sertifikaları seçilebilir.";
            pencere.ekle(Brand.sira(6,
                    Brand.ikon("bilgi", 14, Brand.INK_2),
                    Brand.kucuk(kural)));

            pencere.ipucu("Ok tuşları: seç · Enter: Devam");
            pencere.dugme("Vazgeç", Brand.DugmeTuru.IKINCIL);
            // Devam does nothing while nothing is selected, which is the case when no certificate
            // is GECERLI.
            Brand.Dugme devam = pencere.eylem("Devam", Brand.DugmeTuru.BIRINCIL, () -> {
                if (secili >= 0) pencere.kapat(1);
            });
            pencere.varsayilan(devam).odak(devam);

            JRootPane root = pencere.dialog.getRootPane();
            // The arrow keys are bound at window level, so they move the selection whichever
            // component has focus.
            root.registerKeyboardAction(e -> kaydir(-1), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            root.registerKeyboardAction(e -> kaydir(1), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);

            // Preselects the first selectable row in display order. If there is none, secili stays
            // -1.
            for (Satir s : satirlar) if (s.secilebilir()) { sec(s.indeks); break; }
        }

        /**
         * Repaints every row, so both the old and the new selection redraw their background and
         * radio.
         */
        void sec(int indeks) {
            secili = indeks;
            for (Satir s : satirlar) s.repaint();
        }

        /**
         * Moves among selectable rows only and clamps at the ends instead of wrapping. With three
         * rows and the last one selected, pressing down keeps it selected.
         */
        private void kaydir(int yon) {
            List<Satir> uygun = satirlar.stream().filter(Satir::secilebilir).toList();
            if (uygun.isEmpty()) return;
            int k = 0;
            // If the current selection is not among them, k stays 0 and the move starts from the
            // first selectable row.
            for (int i = 0; i < uygun.size(); i++) if (uygun.get(i).indeks == secili) k = i;
            k = Math.max(0, Math.min(uygun.size() - 1, k + yon));
            sec(uygun.get(k).indeks);
        }

        /** Tek sertifika satiri: radyo + bilgiler + durum rozeti. */
        final class Satir extends Brand.Sira {
            final int indeks;
            final CardSigner.Aday aday;

            Satir(int indeks, CardSigner.Aday aday) {
                super(12, true,
                        new Radyo(),
                        new Brand.Yigin(2)
                                .ekle(Brand.paragraf(aday.ad(),
                                        aday.durum() == CardSigner.Uygunluk.GECERLI ? Brand.INK : Brand.INK_2,
                                        Brand.Agirlik.YARI_KALIN, 14, 20),
                                      Brand.paragraf(aday.ayrinti(), Brand.INK_2, Brand.Agirlik.NORMAL, 12, 16)),
                        switch (aday.durum()) {
                            case GECERLI -> Brand.rozet(Brand.Tur.BASARI, "Geçerli", "onay");
                            case SURESI_DOLMUS -> Brand.rozet(Brand.Tur.HATA, "Süresi dolmuş", "hata");
                            case UYGUN_DEGIL -> Brand.rozet(Brand.Tur.NOTR, "Uygun değil", "yasak");
                        });
                // super needs the Radyo before this row exists, so the radio's back link is set
                // after construction. Until then the radio draws as unselected and disabled.
                this.indeks = indeks;
                this.aday = aday;
                ((Radyo) getComponent(0)).satir = this;

                setBorder(new EmptyBorder(12, 14, 12, 14));
                // Screen readers announce the certificate name and details rather than the row's
                // visual parts.
                getAccessibleContext().setAccessibleName(aday.ad() + ", " + aday.ayrinti());
                // Only GECERLI rows react to the mouse. A single click selects the row, and a
                // double click also approves with code 1, like Devam.
                if (secilebilir()) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            SecimPenceresi.this.sec(indeks);
                            if (e.getClickCount() == 2) SecimPenceresi.this.pencere.kapat(1);
                        }
                    });
                }
            }

            /**
             * Only GECERLI certificates can be selected, by mouse, arrow keys or the initial
             * preselection.
             */
            boolean secilebilir() { return aday.durum() == CardSigner.Uygunluk.GECERLI; }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean secili = SecimPenceresi.this.secili == indeks;
                float k = secili ? 1f : 0.5f;
                // The inset is half the stroke width, so the border stays inside the bounds: 1 px
                // for the 2 px selected stroke, 0.5 px for the 1 px stroke.
                RoundRectangle2D r = new RoundRectangle2D.Float(k, k,
                        getWidth() - 2 * k, getHeight() - 2 * k, 20, 20);
                // Selected rows are light green, other valid rows white, and unusable rows use the
                // bottom-bar colour.
                g2.setColor(secili ? Brand.ACIK_YESIL : (secilebilir() ? Color.WHITE : Brand.ALT_BAR));
                g2.fill(r);
                g2.setColor(secili ? Brand.YESIL : Brand.AYRAC);
                g2.setStroke(new BasicStroke(secili ? 2f : 1f));
                g2.draw(r);
                g2.dispose();
            }
        }

        /** Cizilen radyo dugmesi. */
        final class Radyo extends JComponent {
            /**
             * Back link to the owning row, set by the Satir constructor. While it is null the
             * radio draws as unselected and disabled.
             */
            Satir satir;

            Radyo() { setPreferredSize(new Dimension(20, 20)); }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean secili = satir != null && SecimPenceresi.this.secili == satir.indeks;
                boolean ok = satir != null && satir.secilebilir();
                g2.setColor(ok ? Color.WHITE : Brand.TUVAL);
                g2.fill(new Ellipse2D.Float(0.75f, 0.75f, 18.5f, 18.5f));
                g2.setStroke(new BasicStroke(secili ? 2f : 1.5f));
                g2.setColor(secili ? Brand.YESIL : (ok ? Brand.ALAN : Brand.PASIF_CIZGI));
                g2.draw(new Ellipse2D.Float(1f, 1f, 18f, 18f));
                if (secili) {
                    g2.setColor(Brand.YESIL);
                    // The selected dot is 10 px wide, centred in the 20 px preferred size (5 to
                    // 15).
                    g2.fill(new Ellipse2D.Float(5f, 5f, 10f, 10f));
                }
                g2.dispose();
            }
        }
    }

    // ---------------------------------------------------------------
    //  IMZA HATALARI
    // ---------------------------------------------------------------

    private static final AtomicInteger ACIK_HATA = new AtomicInteger();

    /** Secili hata kodlarini pencereyle gosterir; ayni anda yalniz bir hata penceresi acilir. */
    public static void hata(String origin, String belgeAdi, AracHatasi e, Config config) {
        // Does nothing with no display or with no error.
        if (GraphicsEnvironment.isHeadless() || e == null) return;
        // Only these codes open a window. All other codes are ignored without any display.
        boolean goster = switch (e.kod) {
            case "IMZA_HATASI", "SERTIFIKA_SURESI_DOLMUS", "SERTIFIKA_UYUSMUYOR", "MESGUL",
                 "PIN_KULLANILAMAZ", "PIN_KILITLI" -> true;
            default -> false;
        };
        if (!goster) return;
        // While the flag is 1 a new error is dropped, not queued.
        if (!ACIK_HATA.compareAndSet(0, 1)) return;
        SwingUtilities.invokeLater(() -> {
            try {
                // A locked PIN gets its own window, which uses the exception message as its body
                // text.
                boolean kilit = "PIN_KILITLI".equals(e.kod);
                Brand.Pencere p = kilit ? kilitliPenceresi(origin, belgeAdi, e.getMessage())
                        : hataPenceresi(origin, belgeAdi, e, config, LocalTime.now());
                p.goster();
            } finally {
                // The flag is cleared after goster returns, or if building the window throws, so
                // the gate never stays shut.
                ACIK_HATA.set(0);
            }
        });
    }

    /** PIN kilitlendiginde acilan pencere. */
    static Brand.Pencere kilitliPenceresi(String origin, String belgeAdi, String mesaj) {
        Brand.Pencere p = new Brand.Pencere(PENCERE_ADI, true);
        p.baslik("Belge imzası", "Kartınızın PIN'i kilitli", null);
        p.ekle(Brand.mesajKutusu(Brand.Tur.HATA, "PIN kilitli, imza atılamaz",
                mesaj));

        List<String[]> satirlar = new ArrayList<>();
        if (belgeAdi != null) satirlar.add(new String[] {"Belge", belgeAdi});
        p.ekle(Brand.istekKarti(Brand.siteAdi(origin), satirlar, null));

        // "Belge imzalanmadı." is prepended only when a document name is known.
        p.ekle(Brand.aciklama((belgeAdi != null ? "Belge imzalanmadı. " : "")
                + "Kilidi açtıktan sonra sitede yeniden “E-imza ile imzala”ya basın. "
                + "PIN bu durumda hiç sorulmaz."));

        // Tamam is the only button in this window.
        Brand.Dugme tamam = p.dugme("Tamam", Brand.DugmeTuru.BIRINCIL);
        p.odak(tamam);
        return p;
    }

    /**
     * IMZA_HATASI, PIN_KILITLI and any unknown code fall to the generic title.
     */
    static String hataBasligi(String kod) {
        return switch (kod) {
            case "SERTIFIKA_SURESI_DOLMUS" -> "Sertifikanın süresi dolmuş";
            case "SERTIFIKA_UYUSMUYOR" -> "Kart bu kullanıcıya ait değil";
            case "MESGUL" -> "Başka bir imza işlemi sürüyor";
            case "PIN_KULLANILAMAZ" -> "PIN kullanılamıyor";
            default -> "İmza atılamadı";
        };
    }

    static Brand.Pencere hataPenceresi(String origin, String belgeAdi, AracHatasi e, Config config,
                                       LocalTime zaman) {
        // The time is a parameter, so the HH:mm in the footer comes from the caller; hata passes
        // the current time.
        Brand.Pencere p = new Brand.Pencere(PENCERE_ADI, true);
        p.baslik("Belge imzası", "İmza atılamadı", null);
        // The fallback text begins with the same lead-in that is stripped below. For IMZA_HATASI
        // with no message the box reads "Kartı çıkarıp yeniden takın ve tekrar deneyin. Sorun
        // sürerse kurulum sihirbazıyla kartınızı deneyin."
        String metin = e.getMessage() == null ? "İmza atılamadı. Kartı çıkarıp yeniden takın ve tekrar deneyin."
                : e.getMessage();
        // Genel imza hatasinda tekrarlanan giris kaldirilir, sihirbaz onerisi eklenir.
        if ("IMZA_HATASI".equals(e.kod)) {
            if (metin.startsWith("İmza atılamadı. "))
                metin = metin.substring("İmza atılamadı. ".length());
            metin += " Sorun sürerse kurulum sihirbazıyla kartınızı deneyin.";
        }
        p.ekle(Brand.mesajKutusu(Brand.Tur.HATA, hataBasligi(e.kod), metin));

        List<String[]> satirlar = new ArrayList<>();
        if (belgeAdi != null) satirlar.add(new String[] {"Belge", belgeAdi});
        p.ekle(Brand.istekKarti(Brand.siteAdi(origin), satirlar, null));

        // Footer such as "Hata kodu: MESGUL · 09:30".
        p.ekle(Brand.paragraf("Hata kodu: " + e.kod + " · " + zaman.format(DateTimeFormatter.ofPattern("HH:mm")),
                Brand.INK_2, Brand.Agirlik.NORMAL, 11, 14));

        // One-element holder so the action lambda can refer to the button that the same call
        // returns.
        Brand.Dugme[] kopyala = new Brand.Dugme[1];
        kopyala[0] = p.solEylem("Tanılamayı kopyala", () -> panoyaKopyala(config, kopyala[0]));
        Brand.Dugme sihirbaz = p.dugme("Kurulum sihirbazı", Brand.DugmeTuru.IKINCIL);
        // The wizard opens only when a config is available. With a null config the button does
        // nothing.
        sihirbaz.addActionListener(ev -> {
            if (config != null) {
                SetupWizard.show(config, origin);
            }
        });
        Brand.Dugme tamam = p.dugme("Tamam", Brand.DugmeTuru.BIRINCIL);
        p.varsayilan(tamam).odak(tamam);
        return p;
    }

    /** Tanilama metnini arka planda hazirlayip panoya kopyalar. */
    static void panoyaKopyala(Config config, JButton dugme) {
        // Without a config nothing is copied, and the button stays enabled with its label
        // unchanged.
        if (config == null) return;
        String once = dugme.getText();
        // The button stays disabled until the copy finishes, which prevents overlapping runs.
        dugme.setEnabled(false);
        // The text is built on a separate named thread, and the clipboard and button updates go
        // back to the event thread.
        new Thread(() -> {
            String t = Diagnostics.text(config);
            SwingUtilities.invokeLater(() -> {
                try {
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(t), null);
                    dugme.setText("Kopyalandı");
                } catch (Exception ex) {
                    // A clipboard failure changes only the label. The button is still re-enabled
                    // below.
                    dugme.setText("Kopyalanamadı");
                }
                dugme.setEnabled(true);
                // One-shot timer that restores the original label 2.5 s after the result is shown.
                Timer geri = new Timer(2500, ev -> dugme.setText(once));
                geri.setRepeats(false);
                geri.start();
            });
        }, "tanilama-kopyala").start();
    }
}
