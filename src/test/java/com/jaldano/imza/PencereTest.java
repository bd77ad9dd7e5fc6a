/*
 * Drives the application's Swing dialogs on a real display and checks the number each one returns
 * when closed, how Esc and the close button behave, PIN entry, and certificate selection. Helpers
 * run work on the event dispatch thread (edt), poll conditions with a deadline (bekle), and find
 * components by type and predicate (bul). ac shows a window and verifies that no paragraph or
 * button is clipped. bas combines opening the window, clicking a button by its text and waiting
 * for disposal, and returns the closing number. Modal windows are shown from a separate thread
 * because goster blocks until they close.
 */
package com.jaldano.imza;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pencerelerin alt dugme numaralari, Esc/X, PIN ve sertifika secimi; ekran gerekir (xvfb-run). */
class PencereTest {

    static final String SITE = "https://recete.example";
    /**
     * Shared configuration, built once in hazirlik. Tests that need other settings construct their
     * own Config.
     */
    static Config config;

    @BeforeAll
    static void hazirlik() throws Exception {
        // The whole class is skipped when there is no display, since every test opens real
        // windows.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "ekran yok");
        // Sets imza.ev to a fresh temporary directory before any application code runs in this
        // class.
        System.setProperty("imza.ev", Files.createTempDirectory("pencere-test").toString());
        config = new Config(0, false, List.of(SITE), List.of(), null, "https://portal.example/imza-araci/surum");
    }

    // ------------------------------------------------------------ yardimcilar

    static <T> T edt(Callable<T> c) throws Exception {
        // Single-element arrays carry the result and any exception out of the lambda, because
        // locals captured by the Runnable must be effectively final.
        Object[] out = new Object[1];
        Exception[] hata = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { out[0] = c.call(); } catch (Exception e) { hata[0] = e; }
        });
        // Rethrowing here hands the caller the exception c threw on the event thread, instead of
        // losing it inside invokeAndWait.
        if (hata[0] != null) throw hata[0];
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds. Once the deadline passes with the condition still
        // false, the assertion fails the test with "zaman asimi".
        long son = System.currentTimeMillis() + 5000;
        while (!kosul.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < son, "zaman asimi");
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search: a matching component is returned before its own children are searched,
     * and the first match in component order wins. Returns null when nothing matches.
     */
    static <T extends Component> T bul(Container c, Class<T> tur, java.util.function.Predicate<T> uyan) {
        for (Component k : c.getComponents()) {
            if (tur.isInstance(k) && uyan.test(tur.cast(k))) return tur.cast(k);
            if (k instanceof Container alt) {
                T t = bul(alt, tur, uyan);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Brand.Dugme dugme(Container c, String metin) {
        Brand.Dugme d = bul(c, Brand.Dugme.class, b -> b.getText().equals(metin));
        // Fails at once, naming the missing text, rather than letting a null surface later as a
        // NullPointerException.
        assertNotNull(d, "dugme yok: " + metin);
        return d;
    }

    /** Gorunen her paragraf tum satirlarina yetecek boyda, her dugme metnine yetecek enlikte. */
    static void kesikYok(Container c) {
        for (Component k : c.getComponents()) {
            // Hidden components are skipped together with their whole subtree.
            if (!k.isShowing()) continue;
            // A paragraph passes when it has nonzero width and at least the height yukseklik
            // reports for that width, so every wrapped line fits.
            if (k instanceof Brand.Paragraf p)
                assertTrue(p.getWidth() > 0 && p.getHeight() >= p.yukseklik(p.getWidth()), "kesik metin: " + p.getText());
            if (k instanceof Brand.Dugme d)
                assertTrue(d.getWidth() >= d.getPreferredSize().width, "kesik dugme: " + d.getText());
            if (k instanceof Container alt) kesikYok(alt);
        }
    }

    /** Gosterir (modalsa ayri is parcaciginda, goster() bekler); goster()'in donusu. */
    static CompletableFuture<Integer> ac(Brand.Pencere p) throws Exception {
        CompletableFuture<Integer> f = new CompletableFuture<>();
        // For a modal dialog, goster blocks until the window closes, so it runs on a new thread
        // that completes the future later. A non-modal goster returns at once and is called on the
        // event thread.
        if (p.dialog.isModal()) new Thread(() -> f.complete(p.goster())).start();
        else f.complete(edt(p::goster));
        // Waits for the window to appear before the layout check; otherwise the clipping test
        // would see components that are not yet laid out.
        bekle(p.dialog::isShowing);
        edt(() -> { kesikYok(p.dialog.getContentPane()); return null; });
        return f;
    }

    /** Dugmeye basar, pencerenin kapanmasini bekler, kapanis numarasini verir. */
    static int bas(Brand.Pencere p, String metin) throws Exception {
        CompletableFuture<Integer> f = ac(p);
        // doClick(0) presses the button without the usual pressed-state delay.
        edt(() -> { dugme(p.dialog, metin).doClick(0); return null; });
        bekle(() -> !p.dialog.isDisplayable());
        // For modal windows, the value goster returned must equal secilen, so both report the same
        // closing number.
        if (p.dialog.isModal()) assertEquals(p.secilen(), f.get(5, TimeUnit.SECONDS));
        return p.secilen();
    }

    static void tus(Brand.Pencere p, int tus) throws Exception {
        edt(() -> {
            // Fetches the action bound to the keystroke on the root pane and fires it directly,
            // with no real key event or focus needed. This throws NullPointerException if nothing
            // is bound to that key.
            p.dialog.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(tus, 0))
                    .actionPerformed(new ActionEvent(p.dialog.getRootPane(), ActionEvent.ACTION_PERFORMED, null));
            return null;
        });
    }

    // ------------------------------------------------------------ testler

    @Test
    void altDugmelerEklenmeSirasiylaNumaralanir() throws Exception {
        // Bottom buttons are numbered in the order they were added, so the same dialog gives 1 for
        // one button and 0 for the other.
        assertEquals(1, bas(App.safariPenceresi(), "İzin ver"));
        assertEquals(0, bas(App.safariPenceresi(), "Şimdi değil"));
        Brand.Pencere kapat = App.kapatPenceresi();
        // The default button, the one Enter activates, is Vazgeç rather than Kapat.
        assertSame(dugme(kapat.dialog, "Vazgeç"), kapat.dialog.getRootPane().getDefaultButton());
        assertEquals(1, bas(kapat, "Kapat"));
        // The number of Şimdi Güncelle depends on the arguments: 0 when the second argument is
        // true, and 1 when it is false with a download address given.
        assertEquals(0, bas(Updater.sorPenceresi("2.0.0", true, null), "Şimdi Güncelle"));
        assertEquals(1, bas(Updater.sorPenceresi("2.0.0", false, "indir.example"), "Şimdi Güncelle"));
        assertEquals(0, bas(Updater.sorPenceresi("2.0.0", false, ""), "Sonra"));
        assertEquals(0, bas(Updater.hataPenceresi(config, 2, "Yayıncı imzası geçersiz"), "Tamam"));
        assertEquals(0, bas(Updater.hataPenceresi(null, 1, null), "Tamam"));
        // null tur ve null kutu: yalniz baslik ve Tamam
        assertEquals(0, bas(App.zatenCalisiyorPenceresi(), "Tamam"));
        assertEquals(0, bas(Brand.mesajPenceresi(null, "Başlık", null, null, (String[]) null), "Tamam"));
        // solEylem de sayilir: Tanilamayi kopyala 0, Kurulum sihirbazi 1, Tamam 2
        assertEquals(2, bas(PinDialog.hataPenceresi(SITE, "a.pdf",
                new AracHatasi("MESGUL", "Başka bir imza sürüyor."), null, java.time.LocalTime.NOON), "Tamam"));
        assertEquals(0, bas(PinDialog.kilitliPenceresi(SITE, null, "PIN kilitli."), "Tamam"));
        // A diagnostics window with one passed row; Kapat closes it with 0.
        Brand.Pencere tani = Diagnostics.pencere(config, List.of(
                new Diagnostics.Satir("surum", "Sürüm", "İmzanova", Diagnostics.Durum.GECTI)), "");
        assertEquals(0, bas(tani, "Kapat"));
    }

    @Test
    void escVeKapatmaDugmesiEksiBirVerirKapanincaHerKapanistaCalisir() throws Exception {
        Brand.Pencere p = App.kapatPenceresi();
        // The initial value 99 separates "callback never ran" from a real closing number such as
        // -1.
        AtomicInteger kapanis = new AtomicInteger(99);
        // The kapaninca callback reads secilen when it runs, so it sees the final closing number,
        // not the number at registration.
        p.kapaninca(() -> kapanis.set(p.secilen()));
        CompletableFuture<Integer> f = ac(p);
        tus(p, KeyEvent.VK_ESCAPE);
        // Esc closes the modal window with -1, the same value as cancelling without a button.
        assertEquals(-1, f.get(5, TimeUnit.SECONDS));
        bekle(() -> kapanis.get() == -1);

        // modal olmayan pencere: X ile kapaninca -1, goster hemen doner
        Brand.Pencere t = Diagnostics.pencere(config, List.of(), "");
        // Non-modal: ac completes with goster's immediate return value, -1, while the window stays
        // open.
        assertEquals(-1, (int) ac(t).get());
        AtomicInteger t2 = new AtomicInteger(99);
        t.kapaninca(() -> t2.set(t.secilen()));
        // Sends WINDOW_CLOSING, as the title-bar X would. The callback registered after showing
        // still runs and sees -1.
        edt(() -> { t.dialog.dispatchEvent(new WindowEvent(t.dialog, WindowEvent.WINDOW_CLOSING)); return null; });
        bekle(() -> t2.get() == -1);

        // kart bekleme: sihirbaz baglantisi once isini yapar, sonra 2 ile kapatir
        AtomicInteger sihirbaz = new AtomicInteger();
        Brand.Pencere k = PinDialog.kartBeklePenceresi(SITE, "dilekçe.pdf", sihirbaz::incrementAndGet);
        AtomicInteger kk = new AtomicInteger(99);
        k.kapaninca(() -> kk.set(k.secilen()));
        // The wizard link first runs the supplied action, taking the counter to 1, and then closes
        // the window with 2.
        assertEquals(2, bas(k, "Kurulum sihirbazını aç"));
        assertEquals(1, sihirbaz.get());
        bekle(() -> kk.get() == 2);

        // kullanicinin kapatamadigi ilerleme penceresi Esc ile de kapanmaz
        Updater.IndirmePenceresi w = edt(() -> new Updater.IndirmePenceresi("1.2.0"));
        // The progress window is opened without waiting for a result. After Esc and a progress
        // update it must still be displayable.
        ac(w.pencere);
        tus(w.pencere, KeyEvent.VK_ESCAPE);
        edt(() -> { w.ilerleme.deger(40, "60 MB / 150 MB"); return null; });
        assertTrue(w.pencere.dialog.isDisplayable());
        // The test stops the progress and disposes the window itself, since no user action closes
        // it.
        edt(() -> { w.ilerleme.durdur(); w.pencere.dialog.dispose(); return null; });
    }

    @Test
    void pinPenceresiBosPiniReddederYazilaniVerir() throws Exception {
        Brand.Pencere p = PinDialog.askPinPenceresi(null, SITE, "12345678901");
        // The PIN field is reached through the imza.pin client property that the dialog sets on
        // its root pane.
        Brand.PinAlani pin = (Brand.PinAlani) p.dialog.getRootPane().getClientProperty("imza.pin");
        CompletableFuture<Integer> f = ac(p);
        int yukseklik = p.dialog.getHeight();
        edt(() -> { dugme(p.dialog, "Devam").doClick(0); return null; });
        // This fixed pause gives an unwanted close time to happen. Afterwards the window must
        // still be showing, with secilen still -1.
        Thread.sleep(200);
        assertTrue(p.dialog.isShowing(), "bos PIN pencereyi kapatmamali");
        assertEquals(-1, p.secilen());
        // The hint paragraph is searched inside the PIN field. The checks that follow require it
        // to be unclipped and the window no shorter than before.
        assertNotNull(bul(pin, Brand.Paragraf.class, x -> x.getText().equals("Önce PIN'inizi yazın.")));
        edt(() -> { kesikYok(p.dialog.getContentPane()); return null; });
        assertTrue(p.dialog.getHeight() >= yukseklik);
        edt(() -> { pin.alan.setText("4321"); dugme(p.dialog, "Devam").doClick(0); return null; });
        assertEquals(1, f.get(5, TimeUnit.SECONDS));
        // takePassword returns the typed characters and leaves the field empty, as the next
        // assertion confirms.
        assertEquals("4321", new String(PinDialog.takePassword(pin.alan)));
        assertEquals("", new String(pin.alan.getPassword()));

        // PIN'siz onay penceresi 1 ile kapanir; Esc vazgecer
        Brand.Pencere onay = PinDialog.confirmPenceresi("a.pdf", false, null, SITE, new PinDialog.Kimlik("DENİZ KAYA", "Kamu SM"));
        assertNull(onay.dialog.getRootPane().getClientProperty("imza.pin"));
        assertEquals(1, bas(onay, "İmzala"));
        Brand.Pencere vaz = PinDialog.askPenceresi(2, null, SITE);
        CompletableFuture<Integer> v = ac(vaz);
        tus(vaz, KeyEvent.VK_ESCAPE);
        assertEquals(-1, v.get(5, TimeUnit.SECONDS));
    }

    static CardSigner.Aday aday(String ad, CardSigner.Uygunluk u) {
        // Candidates carry an empty byte array. Only the name and Uygunluk affect selection here.
        return new CardSigner.Aday(ad, "ayrıntı", u, new byte[0]);
    }

    @Test
    void sertifikaSecimiVerilenSiradakiDizinidir() throws Exception {
        var adaylar = List.of(aday("Eski", CardSigner.Uygunluk.SURESI_DOLMUS),
                aday("Birinci", CardSigner.Uygunluk.GECERLI), aday("İkinci", CardSigner.Uygunluk.GECERLI));
        PinDialog.SecimPenceresi s = edt(() -> new PinDialog.SecimPenceresi("Belge imzası", SITE, null, "12345678901", adaylar));
        // The expired first candidate is passed over: the initial selection is index 1, the first
        // GECERLI entry, and Devam keeps it.
        assertEquals(1, s.secili);
        assertEquals(1, bas(s.pencere, "Devam"));
        assertEquals(1, s.secili);

        PinDialog.SecimPenceresi a = edt(() -> new PinDialog.SecimPenceresi("Belge imzası", null,
                new String[] {"İstek", "Deneme"}, null, adaylar));
        CompletableFuture<Integer> f = ac(a.pencere);
        // Two Down presses move the selection from 1 to 2. Devam then closes with 1 and leaves
        // secili at 2.
        tus(a.pencere, KeyEvent.VK_DOWN);
        tus(a.pencere, KeyEvent.VK_DOWN);
        assertEquals(2, a.secili);
        edt(() -> { dugme(a.pencere.dialog, "Devam").doClick(0); return null; });
        assertEquals(1, f.get(5, TimeUnit.SECONDS));
        assertEquals(2, a.secili);

        // gecerli sertifika yoksa Devam bir sey yapmaz
        PinDialog.SecimPenceresi y = edt(() -> new PinDialog.SecimPenceresi("Belge imzası", SITE, null, null,
                List.of(aday("Eski", CardSigner.Uygunluk.SURESI_DOLMUS))));
        CompletableFuture<Integer> g = ac(y.pencere);
        edt(() -> { dugme(y.pencere.dialog, "Devam").doClick(0); return null; });
        Thread.sleep(150);
        // With only an expired candidate, Devam leaves the window open; Esc then closes it with
        // -1.
        assertTrue(y.pencere.dialog.isShowing());
        tus(y.pencere, KeyEvent.VK_ESCAPE);
        assertEquals(-1, g.get(5, TimeUnit.SECONDS));
    }

    @Test
    void mesajCagiraniBekletmez() throws Exception {
        long once = System.currentTimeMillis();
        // pinSilindi is called on the event thread and acikDurumu from the test thread. Both must
        // return within 3 seconds, so each shows its message without blocking the caller.
        edt(() -> { App.pinSilindi(); return null; });                 // tepsi menüsünden
        App.acikDurumu(new AcmaBaglantisi.Istek(null));                 // tarayıcı bağlantısından

        assertTrue(System.currentTimeMillis() - once < 3000);
        for (String baslik : new String[] {"PIN silindi", "İmzanova çalışıyor"}) {
            JDialog[] d = new JDialog[1];
            // Scans all showing dialogs for one containing a paragraph with exactly this title
            // text, then closes it with Tamam.
            bekle(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog j && j.isShowing()
                            && bul(j, Brand.Paragraf.class, x -> x.getText().equals(baslik)) != null) d[0] = j;
                return d[0] != null;
            });
            edt(() -> { dugme(d[0], "Tamam").doClick(0); return null; });
            bekle(() -> !d[0].isDisplayable());
        }
    }

    @Test
    void surucuAdimindanGecildiktenSonraBitenYoklamaDenemeyiAtlatmaz() throws Exception {
        // Opens the setup wizard with the test library; its dialog is then found by title among
        // all windows.
        SetupWizard.show(new Config(0, false, List.of(SITE), List.of(), TestOrtami.kutuphane(), null));
        JDialog[] d = new JDialog[1];
        bekle(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog j && j.isShowing() && j.getTitle().equals("İmzanova · Kurulum")) d[0] = j;
            return d[0] != null;
        });
        edt(() -> {
            Brand.Dugme gec = bul(d[0], Brand.Dugme.class, b -> b.getText().startsWith("Kartım takılı"));
            // The "Kartım takılı" button may be absent, so it is clicked only when found.
            if (gec != null) gec.doClick(0);
            return null;
        });
        Brand.Dugme ileri = dugme(d[0], "İleri");
        // Waits until İleri is enabled and the driver step reports that it saw the card.
        bekle(() -> ileri.isEnabled() && bul(d[0], Brand.Paragraf.class,   // sürücü adımı kartı gördü
                x -> x.getText().equals("Sürücü kurulu, kartınız okunuyor.")) != null);
        // Runs entirely on the event thread, so no queued event can run meanwhile. It waits up to
        // 10 seconds for a card poll to take KartKilidi.LOCK, spins until the lock is released,
        // pauses 500 ms, then clicks İleri.
        edt(() -> {
            // olay kuyruğu meşgulken bir sonraki yoklama biter, sonra kullanıcı İleri'ye basar
            long son = System.currentTimeMillis() + 10000;
            while (!KartKilidi.LOCK.isLocked()) assertTrue(System.currentTimeMillis() < son, "yoklama yok");
            while (KartKilidi.LOCK.isLocked()) Thread.onSpinWait();
            Thread.sleep(500);
            ileri.doClick(0);
            return null;
        });
        // After that click, İleri must be disabled and Dene visible: the poll that finished must
        // not let the wizard skip the test-signature step.
        assertFalse(edt(ileri::isEnabled), "deneme imzası atılmadan İleri açıldı");
        assertTrue(edt(() -> dugme(d[0], "Dene").isShowing()));
        edt(() -> { d[0].dispose(); return null; });
        bekle(() -> !KartKilidi.LOCK.isLocked());   // sihirbazın son kart işi bitsin
    }

    @Test
    void sihirbazOnizlemeAdimlariKesiksizCizilir() throws Exception {
        // Forward-button text expected on preview steps 0 to 3; the last step's button names the
        // site.
        String[] ileri = {"İleri", "İleri", "İleri", "recete.example sayfasına dön"};
        for (int i = 0; i < 4; i++) {
            // onizleme builds step i for display only. Each step is shown, checked for clipping
            // and disposed on the event thread.
            JDialog d = SetupWizard.onizleme(config, i, SITE);
            int n = i;
            edt(() -> {
                d.setVisible(true);
                kesikYok(d.getContentPane());
                assertTrue(dugme(d, ileri[n]).isShowing());
                d.dispose();
                return null;
            });
        }
    }
}
