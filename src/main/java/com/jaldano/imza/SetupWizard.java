/*
 * Runs a first-launch setup dialog in four steps: find an inserted card, check or install its
 * driver, make a local test signature with the PIN, then show a finish screen. go() is the only
 * way between steps. It cancels the previous step's scheduled poll, resets per-step state and
 * rebuilds the body through one step method. Card and driver polls run on one daemon scheduler
 * thread under the KartKilidi card lock. They hand results to the Swing event thread through ui(),
 * and each round there checks that its step is still current. The finish step writes a marker file
 * whose presence makes firstRun() return false, and closing the dialog stops the scheduler and
 * clears the single open instance.
 */
package com.jaldano.imza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Ilk acilis sihirbazi: karti tak -> surucuyu kur -> deneme imzasi -> hazir. Adim yoklamalari,
 * imza istekleriyle yarismamak icin kart kilidi alir.
 */
public final class SetupWizard {

    /**
     * Labels for the step bar and the counter. Their count fixes the last index, 3, which go()
     * clamps to and which switches the footer to the finish buttons.
     */
    private static final String[] STEPS = {"Kart", "Sürücü", "Deneme", "Hazır"};

    /**
     * The one live wizard. show() brings it forward instead of opening a second dialog, and
     * windowClosed sets it back to null. It is only read and written on the event thread.
     */
    private static SetupWizard open;

    /** Ilk acilis mi? Isaret dosyasi hazir adiminda yazilir; sihirbaz yarida kapatilirsa bir
     * sonraki acilista yine ilk acilis sayilir. */
    public static boolean firstRun() {
        // Only the file's existence is checked; the timestamp that stepDone writes into it is
        // never read.
        return !Files.exists(marker());
    }

    private static Path marker() {
        // Path inside the config home directory; stepDone creates its parent directories before
        // writing it.
        return Config.homeDir().resolve("kurulum-tamam");
    }

    public static void show(Config config) {
        show(config, null);
    }

    /**
     * origin: kurulum bittikten sonra donulecek site adresi. Yalnizca kok adres kabul edilir; yol,
     * sorgu ya da parca iceren adres reddedilir.
     */
    public static void show(Config config, String origin) {
        // The origin is normalised before the hop to the event thread. An invalid address becomes
        // null, and the dialog still opens, just without the back-to-site button.
        String site = siteOrigin(origin);
        SwingUtilities.invokeLater(() -> {
            if (open != null) {                 // acik pencere varsa one cikar
                // yeni site adresi geldiyse guncelle
                if (site != null) { open.origin = site; open.siteButton(); }
                // When an instance is reused, its current step and its polling are kept; only the
                // origin, the button and the focus change.
                Brand.oneGetir(open.frame, false); open.frame.toFront(); open.frame.requestFocus();
                return;
            }
            // go(0) builds the card step and starts its poll before the frame is packed. Because
            // go() skips fit() while the frame is not visible, the pack() below sets the first
            // size.
            open = new SetupWizard(config);
            open.origin = site;
            open.go(0);
            open.frame.pack();
            open.frame.setLocationRelativeTo(null);
            Brand.oneGetir(open.frame, false); open.frame.setVisible(true);
        });
    }

    /** Gecerli bir site adresini "şema://alanadı[:port]" olarak donderir; olmayanda null. */
    static String siteOrigin(String origin) {
        // With no origin there is no back-to-site button.
        if (origin == null) {
            return null;
        }
        try {
            var u = URI.create(origin.trim());
            // The scheme is compared without regard to case, so an upper-case "HTTPS" passes.
            // Other schemes and relative addresses fail here, because getScheme() is then null or
            // something else.
            boolean web = "https".equalsIgnoreCase(u.getScheme()) || "http".equalsIgnoreCase(u.getScheme());
            // Rejects addresses that carry user info before the host, and addresses without a
            // host, such as opaque "https:..." forms.
            if (!web || u.getHost() == null || u.getRawUserInfo() != null) {
                return null;
            }
            // yalnizca kok adres kabul edilir
            if (u.getRawPath() != null && !u.getRawPath().isEmpty() && !u.getRawPath().equals("/")) {
                // Any path other than empty or a single "/" is refused, so a page address never
                // counts as a site.
                return null;
            }
            if (u.getRawQuery() != null || u.getRawFragment() != null) {
                return null;
            }
            // Scheme and host are lower-cased, and the port is kept only when it is given
            // explicitly. Example: an upper-case https host with port 8443 and a trailing slash
            // becomes its lower-case form with ":8443" and no slash. Without a port, getPort() is
            // -1 and nothing is appended.
            return u.getScheme().toLowerCase() + "://" + u.getHost().toLowerCase()
                    + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException on malformed syntax, and that case is
            // treated like any other rejected address.
            return null;
        }
    }

    /** Buton metni: "<alan adi> sayfasina don". */
    static String siteLabel(String origin) {
        // Expects an origin that siteOrigin already accepted, so the host is present. siteButton
        // only calls this when origin is non-null.
        return URI.create(origin).getHost() + " sayfasına dön";
    }

    private final Config config;
    /**
     * Package-visible so that the preview path can return the dialog to its caller.
     */
    final JDialog frame;
    private final Brand.AdimGostergesi bar = new Brand.AdimGostergesi(STEPS);
    private final Brand.Yigin body = new Brand.Yigin(16);
    private final Brand.Dugme back = new Brand.Dugme("Geri", Brand.DugmeTuru.IKINCIL);
    private final Brand.Dugme next = new Brand.Dugme("İleri", Brand.DugmeTuru.BIRINCIL);
    private final Brand.Dugme done = new Brand.Dugme("Tamam", Brand.DugmeTuru.IKINCIL);
    private final Brand.Dugme backToSite = new Brand.Dugme("", Brand.DugmeTuru.BIRINCIL);  // yalnizca hazir adiminda, site adresi biliniyorsa gorunur
    private final JLabel counter = Brand.text("", Brand.INK_2, Brand.Agirlik.NORMAL, 12f);  // "Adım x / y"
    /** Yoklama ve arka plan isleri icin tek, daemon is parcacigi. */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        // Named, daemon thread so that pending polls never keep the JVM alive after the dialog is
        // gone.
        Thread t = new Thread(r, "sihirbaz");
        t.setDaemon(true);
        return t;
    });
    /**
     * The current step's repeating poll. go() cancels it before building the next step, so only
     * one step's poll is scheduled at a time.
     */
    private ScheduledFuture<?> task;
    /**
     * Current step index, always kept between 0 and STEPS.length - 1 by go().
     */
    private int step;
    /**
     * Guard that lets satisfied() start at most one auto-advance timer per visit to a step; go()
     * clears it.
     */
    private boolean autoAdvanced;
    /** Deneme adimi icin secili PKCS#11 kutuphanesi (surucu adimindan). */
    private String library;
    /** Denemede Windows sertifika deposunu kullan, PIN diyalogunu Windows acar. */
    private boolean windowsStore;
    /** Adim 1'de bulunan kart turu; adim 2 surucuyu bulurken kullanir. */
    private String cardType;
    /** Geldigi sitenin kok adresi; hazir adiminda bu siteye donus dugmesi gosterilir. */
    private String origin;
    /** Adimin durum mesajinin yeri; her adimda layout() yeniden kurar. */
    private Brand.Yigin statusHolder;

    private SetupWizard(Config config) {
        this.config = config;
        // Non-modal dialog without an owner frame, so show() returns as soon as the dialog is made
        // visible.
        frame = new JDialog((Frame) null, "İmzanova · Kurulum", false);
        frame.setIconImages(Brand.icons());
        frame.setResizable(false);
        // Disposing fires windowClosed, where the cleanup runs. Esc, Tamam, the last-step next and
        // the back-to-site button all close through dispose().
        frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // pencere kapaninca yoklama ve zamanlayicilar durur
                poller.shutdownNow();
                if (activityTimer != null) {
                    activityTimer.stop();
                }
                activityBar.durdur();
                // Clearing the singleton lets the next show() build a fresh wizard that starts
                // again at step 0.
                open = null;
            }
        });
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(Brand.header(), BorderLayout.NORTH);
        JPanel band = new JPanel(new BorderLayout());
        band.setBackground(Brand.ACIK_YESIL);
        band.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Brand.AYRAC),
                new EmptyBorder(13, 24, 13, 24)));
        band.add(bar, BorderLayout.CENTER);
        top.add(band, BorderLayout.SOUTH);
        root.add(top, BorderLayout.NORTH);
        // Fixed body width with 24-pixel padding on every side; fit() grows the dialog only in
        // height as messages change.
        body.genislik(480).kenar(24, 24, 24, 24);
        root.add(body, BorderLayout.CENTER);
        JPanel foot = new JPanel(new BorderLayout());
        foot.setBackground(Brand.ALT_BAR);
        foot.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Brand.AYRAC),
                new EmptyBorder(12, 24, 12, 16)));
        foot.add(counter, BorderLayout.WEST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque(false);
        // Windows'ta dugmeler ters sirada dizilir
        List<Brand.Dugme> order = new ArrayList<>(List.of(back, done, next, backToSite));
        // Same operating-system test as windows(): a lower-cased os.name containing "win".
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            Collections.reverse(order);
        }
        for (Brand.Dugme b : order) {
            buttons.add(b);
        }
        foot.add(buttons, BorderLayout.EAST);
        root.add(foot, BorderLayout.SOUTH);
        // go() clamps the index, so this can never go below step 0; the button is hidden on the
        // first and last steps anyway.
        back.addActionListener(e -> go(step - 1));
        done.addActionListener(e -> frame.dispose());
        // The browser is asked to open before the dialog closes. If that fails, browse shows the
        // address in a message so the user can open it by hand.
        backToSite.addActionListener(e -> {
            if (origin != null) {
                browse(origin);
            }
            frame.dispose();
        });
        next.addActionListener(e -> {
            // On the last index next closes the dialog instead of advancing. Elsewhere it moves
            // forward once the step has enabled it through satisfied() or a successful test.
            if (step == STEPS.length - 1) {
                frame.dispose();
            } else {
                go(step + 1);
            }
        });
        // Esc pencereyi kapatir
        frame.getRootPane().registerKeyboardAction(e -> frame.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        frame.setContentPane(root);
        // Only the initial default. siteButton resets it on every go(), and stepTest points it at
        // its own test button.
        frame.getRootPane().setDefaultButton(next);
        frame.pack();
        frame.setLocationRelativeTo(null);
    }

    /**
     * Resizes the dialog to its content. The location is saved and restored around pack(), so a
     * dialog the user has moved stays where it is while it grows or shrinks.
     */
    private void fit() {
        // pencereyi icerige gore yeniden boyutlandir, konumu koru
        frame.invalidate();
        Dimension istenen = frame.getPreferredSize();
        if (istenen.equals(frame.getSize())) {
            return;   // boyut degismediyse dokunma
        }
        Point p = frame.getLocation();
        frame.pack();
        frame.setLocation(p);
    }

    /**
     * Central step switch used by the buttons, the auto-advance timers and the restart after a
     * failed test.
     */
    private void go(int s) {
        // A timer that fires after the wizard was closed moves nothing; its poller is stopped.
        if (!frame.isDisplayable()) {
            return;
        }
        if (task != null) {
            // cancel(true) also interrupts a round that is already running. A round that read its
            // data before the cancel can still post to the event thread, which is why each ui()
            // block checks step.
            task.cancel(true);
        }
        // Example: go(-1) stays at 0, and any index above 3 lands on the finish step.
        step = Math.max(0, Math.min(STEPS.length - 1, s));
        sonDurum = null;       // yeni adimda mesajlar yeniden basilsin
        sureEtiketi = null;
        if (step <= 1) {
            // Kart ya da surucu degismis olabilir; yeniden bulunsun.
            library = null;
            windowsStore = false;
            catalogDriver = null;   // kart bakilmadan kuruluma gidilmesin
        }
        if (step == 0) {
            // Step 1 sets cardType again, and typeByAtr depends on it being non-null.
            cardType = null;        // kart bastan her zaman sorsun
        }
        autoAdvanced = false;
        bar.gecerli(step);
        counter.setText("Adım " + (step + 1) + " / " + STEPS.length);
        // With four steps, back shows only on steps 1 and 2; the finish step offers no way back.
        back.setVisible(step > 0 && step < STEPS.length - 1);
        siteButton();
        // Each step starts with next disabled; it is enabled only by satisfied(), by a successful
        // test, or directly in preview.
        next.setEnabled(false);
        // Hides the progress bar and stops its elapsed-time timer if the previous step left them
        // running, for example after an interrupted install.
        busy(false);
        // The step methods rebuild the body through layout(), which also creates a fresh
        // statusHolder for the step's messages.
        body.removeAll();
        switch (step) {
            case 0 -> stepCard();
            case 1 -> stepDriver();
            case 2 -> stepTest();
            // Because of the clamp above, default is reached only for index 3, the finish step.
            default -> stepDone();
        }
        body.revalidate();
        body.repaint();
        // When go(0) runs inside show(), the frame is not yet visible and show() packs it itself;
        // later calls resize with fit().
        if (frame.isVisible()) {
            fit();
        }
    }

    /**
     * "Siteye don" dugmesi yalnizca hazir adiminda ve site adresi biliniyorsa gorunur; o zaman
     * varsayilan dugme odur.
     */
    private void siteButton() {
        // Picks the footer buttons and the Enter target from the step and the origin. It is also
        // called from show() when an open wizard gets a new origin.
        boolean last = step == STEPS.length - 1;
        boolean show = last && origin != null;
        if (show) {
            backToSite.setText(siteLabel(origin));
        }
        backToSite.setVisible(show);
        next.setVisible(!last);
        done.setVisible(last);
        // Example: on the finish step with a known origin, Enter goes to the back-to-site button;
        // without an origin it goes to Tamam; on every other step it goes to next.
        Brand.Dugme def = show ? backToSite : last ? done : next;
        frame.getRootPane().setDefaultButton(def);
        // Son adimda odagi varsayilan dugmeye tasi ki Enter onu tetiklesin.
        if (last) {
            // Deferred so that the focus request runs after the visibility changes above have
            // taken effect.
            SwingUtilities.invokeLater(def::requestFocusInWindow);
        }
        backToSite.revalidate();
    }

    /* Uzun suren islemler icin ilerleme cubugu ve gecen sure. */
    private final Brand.IlerlemeCubugu activityBar =
            new Brand.IlerlemeCubugu("Sürüyor…");
    private Timer activityTimer;
    private long activityStart;

    /**
     * Every call first stops an existing ticker, so repeated busy(true) calls never leave two
     * timers updating the bar.
     */
    private void busy(boolean on) {
        if (activityTimer != null) {
            activityTimer.stop();
        }
        activityBar.setVisible(on);
        if (!on) {
            activityBar.durdur();
            return;
        }
        // The elapsed time counts from this call; each busy(true) restarts it at zero.
        activityStart = System.currentTimeMillis();
        // A first argument of -1 shows the bar as indeterminate until progress() parses a
        // percentage from a message.
        activityBar.deger(-1, "Geçen süre: 0:00");
        activityTimer = new Timer(1000, e -> {
            // Example: 75 seconds shows "1:15". After 240 seconds a note asking the user to wait a
            // little longer is appended.
            long sec = (System.currentTimeMillis() - activityStart) / 1000;
            // activityPct is set by progress() on the event thread. The timer also runs on that
            // thread and picks up the latest value each second.
            activityBar.deger(activityPct,
                    "Geçen süre: " + (sec / 60) + ":" + String.format("%02d", sec % 60)
                    + (sec > 240 ? " · normalden uzun sürdü, biraz daha bekleyin" : ""));
        });
        activityTimer.start();
        if (frame.isVisible()) {
            fit();
        }
    }

    /** Son ilerleme mesajindan yakalanan yuzde (-1: belirsiz). */
    private int activityPct = -1;
    /** Hizli yoklamada ayni mesaji tekrar tekrar basmamak icin: son basilan durum ifadesi. */
    private String sonDurum;
    /** Kart beklemesinin basladigi an. */
    private long beklemeBasi;
    /** Kart beklerken guncellenen "Geçen süre" etiketi. */
    private Brand.Paragraf sureEtiketi;

    /** Deneme basarisizliginda bastan kontrole donus sayisi (yalniz bir kez donulur). */
    private int restarts;
    /**
     * Volatile because poll rounds on the scheduler thread read it while the event thread sets it
     * around an install.
     */
    private volatile boolean installing;
    /** Surucu adiminda kart gorunmeden gecen yoklama sayisi; rapor gondermek icin. */
    private int failedChecksAfterInstall;
    /** Bu adimda surucu kuruldu mu; "kuruldu ama kart gorunmuyor" raporu yalniz ondan sonra. */
    private boolean kuruldu;
    /** Tasarim onizlemesi: yoklamalar zamanlanmaz, elle calistirilir. */
    private boolean onizleme;
    /** Onizlemede zamanlanmayan yoklama. */
    private Runnable bekleyen;

    /**
     * Handles each progress line from DriverManager.install on the event thread. The line is shown
     * as an info message, and any "%" followed by digits drives the bar.
     */
    private void progress(String msg) {
        info(msg);
        java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("%(\\d{1,3})").matcher(msg);
        // Example: a message containing "%42" gives 42, "%250" is capped at 100, and a message
        // with no percentage gives -1, which makes the bar indeterminate again.
        activityPct = m.find() ? Math.min(100, Integer.parseInt(m.group(1))) : -1;
        // mesajda yuzde varsa indirme suruyor
        activityBar.etiket(m.find(0) ? "İndiriliyor" : "Sürüyor…");
    }

    /** Ortak yapi: adim basligi + aciklama + (sonra) mesaj kutusu + surec cubugu. */
    private void layout(String title, String lead) {
        // Builds the step header in the order title block, status holder, progress bar; status
        // messages and the bar then always appear below the description.
        Brand.Yigin ust = new Brand.Yigin(4);
        JLabel u = new JLabel(Brand.buyuk("Adım " + (step + 1) + " · " + STEPS[step]));
        u.setFont(Brand.ustYaziFont());
        u.setForeground(Brand.YESIL);
        ust.add(u);
        ust.add(Brand.paragraf(title, Brand.KOYU_YESIL, Brand.Agirlik.KALIN, 18, 24));
        ust.add(Brand.aciklama(lead));
        body.add(ust);
        // Mesaj kutusu baslikla cubuk arasinda durur.
        statusHolder = new Brand.Yigin(0);
        body.add(statusHolder);
        activityBar.setVisible(false);
        // The single shared bar is added to the new body each time; it starts hidden until
        // busy(true) shows it.
        body.add(activityBar);
    }

    private void add(JComponent c) {
        body.add(c);
    }

    /**
     * Metin "\n\n" iceriyorsa ilk kisim baslik, kalani aciklama olur.
     */
    private void status(Brand.Tur tur, String text) {
        // Example: "Done\n\nDetails " gives the title "Done" and the trimmed text "Details".
        // Because i must be above 0, a text that starts with "\n\n" stays whole as the title.
        String baslik = text;
        String metin = null;
        int i = text.indexOf("\n\n");
        if (i > 0) {
            baslik = text.substring(0, i);
            metin = text.substring(i + 2).trim();
        }
        status(tur, baslik, metin);
    }

    private void status(Brand.Tur tur, String baslik, String metin) {
        // Ayni mesaj tekrar gelirse kutuyu yeniden kurma; yoklama her turda ayni mesaji basar.
        String anahtar = tur + "|" + baslik + "|" + metin;
        if (anahtar.equals(sonDurum) && statusHolder.isVisible()
                && statusHolder.getComponentCount() > 0) {
            return;
        }
        sonDurum = anahtar;
        // Dropping the time label forces kartBekleniyor to rebuild its waiting box after any other
        // message has replaced it.
        sureEtiketi = null;
        statusHolder.removeAll();
        statusHolder.add(Brand.mesajKutusu(tur, baslik, metin));
        statusHolder.setVisible(true);
        body.revalidate();
        body.repaint();
        if (frame.isVisible()) {
            // Resizing happens only once the dialog is showing; before that, show() packs it.
            fit();   // mesaj uzunsa pencere buna gore buyusun
        }
    }

    private void info(String t) {
        status(Brand.Tur.BILGI, t);
    }

    private void ok(String t) {
        status(Brand.Tur.BASARI, t);
    }

    private void warn(String t) {
        status(Brand.Tur.UYARI, t);
    }

    private void bad(String t) {
        status(Brand.Tur.HATA, t);
    }

    /** Maddeleri yuvarlak numarali liste olarak dizer. */
    private static JComponent numarali(String... maddeler) {
        // Numbering starts at 1 and follows the argument order; each row puts a circled number
        // beside its text.
        Brand.Yigin y = new Brand.Yigin(6);
        int n = 1;
        for (String m : maddeler) {
            JLabel no = new JLabel(String.valueOf(n++), SwingConstants.CENTER) {
                @Override
                protected void paintComponent(Graphics g) {
                    var g2 = (java.awt.Graphics2D) g.create();
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(Brand.TUVAL);
                    // The 18-pixel circle sits one pixel down in an 18 by 20 label.
                    // super.paintComponent then draws the centred number on top of it.
                    g2.fill(new java.awt.geom.Ellipse2D.Float(0, 1, 18, 18));
                    g2.dispose();
                    super.paintComponent(g);
                }
            };
            no.setFont(Brand.yazi(Brand.Agirlik.YARI_KALIN, 11));
            no.setForeground(Brand.INK_2);
            no.setPreferredSize(new Dimension(18, 20));
            y.add(Brand.sira(10, no, Brand.paragraf(m, Brand.INK, Brand.Agirlik.NORMAL, 14, 20)));
        }
        return y;
    }

    /** Tamam olunca kisa bir an mesaji gosterip otomatik ilerle. */
    private void satisfied() {
        // Enabling next lets the user advance at once; the timer below also advances
        // automatically.
        next.setEnabled(true);
        if (!autoAdvanced) {
            autoAdvanced = true;
            // Captures the step so that the timer moves only if the user is still on it after 1.4
            // seconds. go() additionally does nothing once the dialog is disposed.
            int at = step;
            Timer t = new Timer(1400, e -> {
                if (step == at) {
                    go(step + 1);
                }
            });
            t.setRepeats(false);
            t.start();
        }
    }

    // ------------------------------------------------- adim 1: kart

    private void stepCard() {
        // The card step shows a waiting box with elapsed time, a link to continue by hand, and a
        // 1.5-second poll run under the card lock.
        layout("E-imzanızı takın",
                "USB e-imzanızı (ya da kart okuyucuyu) bilgisayara takın. Kart görülünce bu ekran kendiliğinden ilerler.");
        // bekleme suresi bu adima her giriste sifirlanir
        beklemeBasi = 0;
        kartBekleniyor("Kart bekleniyor…",
                "USB e-imzanızı bilgisayara takın; üzerindeki ışık yanmalı.");
        // okuyucu karti her zaman bildirmeyebilir; elle gecis
        add(Brand.baglanti("Kartım takılı ama burada görünmüyor, yine de devam et",
                () -> go(1)));
        // Each round lists readers on the scheduler thread and takes the first one that reports a
        // card.
        poll(1500, () -> {
            List<Map<String, Object>> readers = CardReaders.list();
            var withCard = readers.stream()
                    .filter(r -> Boolean.TRUE.equals(r.get("cardPresent"))).findFirst().orElse(null);
            // On Windows, certificates in the Windows store count as a found card even when no
            // reader reports one.
            boolean store = windows() && !CardSigner.windowsStoreCerts().isEmpty();
            ui(() -> {
                // A round that was still running when the step changed is dropped.
                if (step != 0) {
                    return;
                }
                // No card and no store certificates: the waiting text depends on whether any
                // reader exists, so an attached reader without a card gets its own hint.
                if (withCard == null && !store) {
                    if (readers.isEmpty()) {
                        kartBekleniyor("Kart bekleniyor…",
                                "USB e-imzanızı bilgisayara takın; üzerindeki ışık yanmalı.");
                    } else {
                        kartBekleniyor("Kart okuyucu bulundu, kart bekleniyor…",
                                "Kartın okuyucuya tam oturduğundan emin olun.");
                    }
                } else {
                    // With cardType null, typeByAtr returns null, so the driver step cannot pick
                    // a catalogue driver.
                    cardType = withCard == null ? null : (String) withCard.get("cardType");
                    ok("Kartınız bulundu" + (cardType != null ? ": " + cardType : "") + ".");
                    // Next is enabled, and after the satisfied() delay the wizard moves on to the
                    // driver step.
                    satisfied();
                }
            });
        });
    }

    /**
     * Kart bekleme kutusunu gosterir; ayni mesaj tekrar gelirse yalnizca gecen sureyi gunceller.
     */
    private void kartBekleniyor(String baslik, String ayrinti) {
        // The wait clock starts at the first waiting message after stepCard set it to zero. Later
        // rounds keep it running, so the elapsed time covers the whole wait.
        if (beklemeBasi == 0 || step != 0) {
            beklemeBasi = System.currentTimeMillis();
        }
        long sec = (System.currentTimeMillis() - beklemeBasi) / 1000;
        String anahtar = "bekle|" + baslik + "|" + ayrinti;
        // The same title and detail while the box is still showing: only the time text changes, so
        // the box is not rebuilt and the dialog is not resized every 1.5 seconds.
        if (anahtar.equals(sonDurum) && sureEtiketi != null && statusHolder.isVisible()) {
            // ayni mesaj: satiri bastan kurmadan yalniz sureyi guncelle
            sureEtiketi.setText("Geçen süre: " + (sec / 60) + ":"
                    + String.format("%02d", sec % 60));
            return;
        }
        Brand.Kutu k = new Brand.Kutu(0, Brand.ACIK_YESIL, null, 12, 1f);
        k.kenar(14, 14, 14, 16);
        JLabel daire = new JLabel(Ikon.of("kart", 28, Brand.KOYU_YESIL)) {
            @Override
            protected void paintComponent(Graphics g) {
                var g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.WHITE);
                g2.fill(new java.awt.geom.Ellipse2D.Float(0, 0, 56, 56));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        daire.setHorizontalAlignment(SwingConstants.CENTER);
        daire.setPreferredSize(new Dimension(56, 56));
        Brand.Yigin t = new Brand.Yigin(2);
        t.add(Brand.paragraf(baslik, Brand.INK, Brand.Agirlik.YARI_KALIN, 14, 20));
        t.add(Brand.paragraf(ayrinti, Brand.INK_2, Brand.Agirlik.NORMAL, 13, 18));
        Brand.Paragraf sure = Brand.paragraf("Geçen süre: " + (sec / 60) + ":"
                + String.format("%02d", sec % 60), Brand.INK_2, Brand.Agirlik.NORMAL, 13, 18);
        t.add(sure);
        k.add(Brand.ortaliSira(14, daire, t));
        statusHolder.removeAll();
        // The "bekle|" prefix sets these keys apart from those built by status(), which begin with
        // a Brand.Tur value.
        sonDurum = anahtar;
        sureEtiketi = sure;
        statusHolder.add(k);
        statusHolder.setVisible(true);
        body.revalidate();
        body.repaint();
        if (frame.isVisible()) {
            fit();
        }
    }

    // ----------------------------------------------------- adim 2: surucu

    private DriverManager.Driver catalogDriver;

    /**
     * The driver step polls every 3 seconds. It first prefers a PKCS#11 library that sees the
     * card, then the Windows store, then a catalogue driver it can install, and finally tells the
     * user how to find a driver. catalogDriver is looked up once per visit and is cleared by go()
     * on steps 0 and 1.
     */
    private void stepDriver() {
        layout("Kart sürücüsü",
                "E-imza kartının çalışması için sertifika firmanızın küçük bir programı (sürücü) "
                        + "gerekir. Program kontrol ediyor; gerekirse kendisi kurar.");
        info("Kontrol ediliyor…");
        // kullanicinin yapacaklari listesi
        var todo = new Brand.Yigin(0);
        todo.setVisible(false);
        add(todo);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        var install = new Brand.Dugme("Sürücüyü Kur", Brand.DugmeTuru.BIRINCIL);
        var find = new Brand.Dugme("Firmanın sayfasında ara", Brand.DugmeTuru.METIN);
        install.setVisible(false);
        find.setVisible(false);
        actions.add(install);
        actions.add(Box.createHorizontalStrut(12));
        actions.add(find);
        add(Brand.sola(actions));

        // Arama, kartin surucu adini (bilinmiyorsa genel ifadeyi) isletim sistemiyle birlikte arar.
        failedChecksAfterInstall = 0;
        kuruldu = false;
        // The search text is the catalogue driver name, or a generic phrase, plus the operating
        // system and a word for download, URL-encoded as UTF-8. cardDriver() reads the readers
        // under the card lock on each call.
        find.addActionListener(e -> browse("https://www.google.com/search?q="
                + URLEncoder.encode((cardDriver() != null ? cardDriver() : "e-imza sürücüsü")
                        + (windows() ? " Windows" : " macOS") + " indir",
                        StandardCharsets.UTF_8)));

        // Son yoklamada bulunan kurulu surumler; kuruluma verilir.
        List<DriverManager.Installed>[] installedRef =
                (List<DriverManager.Installed>[]) new List[]{List.of()};

        // installedRef[0] holds the installed versions from the latest poll and is handed to the
        // installer. A one-element array is used so that both the poll lambda and this lambda can
        // share it.
        install.addActionListener(e -> {
            // Clicks are ignored while no catalogue driver is known or an install is already
            // running.
            if (catalogDriver == null || installing) {
                return;   // surucu bilinmiyorsa ya da kurulum suruyorsa bir sey yapma
            }
            installing = true;
            install.setVisible(false);
            find.setVisible(false);
            todo.setVisible(false);
            // Keeps the user on this step while the install runs; the result handler re-enables
            // the button.
            back.setEnabled(false);
            DriverManager.Driver d = catalogDriver;
            List<DriverManager.Installed> old = installedRef[0];
            busy(true);
            // Runs on the same single scheduler thread as the polls, so no poll round can run
            // while the install is in progress.
            poller.execute(() -> {
                DriverManager.Result r =
                        DriverManager.install(d, old, msg -> ui(() -> progress(msg)));
                ui(() -> {
                    busy(false);
                    installing = false;
                    back.setEnabled(true);
                    // An install that needs a restart only shows a warning and does not set
                    // kuruldu, so no "installed but no card" report follows it.
                    if (r.ok() && r.restart()) {
                        warn(r.message());
                    } else if (r.ok()) {
                        // On success the regular poll takes over. The next round that sees the
                        // card satisfies the step, and kuruldu arms the after-install report.
                        info(r.message() + " Kart kontrol ediliyor…");
                        failedChecksAfterInstall = 0;
                        kuruldu = true;
                    } else {
                        bad(r.message());
                        install.setText("Tekrar Dene");
                        install.setVisible(true);
                        // Kullanicinin reddettigi ya da iptal ettigi kurulum raporlanmaz.
                        if (!"INSTALL_DENIED".equals(r.code())
                                && !"INSTALL_CANCELLED".equals(r.code())) {
                            Reporter.send(config, "wizard_driver_install", r.code(),
                                    d.name() + " " + d.version() + ": " + r.message());
                        }
                    }
                });
            });
        });

        // Uses pollFree because the round takes the card lock itself through KartKilidi.yokla, and
        // only for the card-touching part.
        pollFree(3000, () -> {
            if (installing) {
                return;
            }
            // Result order: the library that sees the card, the Windows-store fallback, the card
            // type by ATR, and the installed PKCS#11 libraries. The store is only checked on
            // Windows when no library sees the card.
            Object[] k = KartKilidi.yokla(() -> {
                String found = Pkcs11Locator.findSeeing(config);
                return new Object[]{found, found == null && windows()
                        && !CardSigner.windowsStoreCerts().isEmpty(),
                        typeByAtr(), Pkcs11Locator.installed(config)};
            });
            if (k == null) {
                return;     // kart kilidi alinamadi, bu turu atla
            }
            String seeing = (String) k[0];
            boolean store = (boolean) k[1];
            CardCatalog.CardType type = (CardCatalog.CardType) k[2];
            List<String> libs = (List<String>) k[3];
            // The catalogue lookup is done once per visit and only when a card type is known;
            // later rounds reuse the value.
            if (catalogDriver == null && type != null) {
                catalogDriver = DriverManager.forCard(config, type.id());
            }
            DriverManager.Driver d = catalogDriver;
            // Installed versions can only be detected against a known catalogue driver; without
            // one the list is empty.
            List<DriverManager.Installed> inst =
                    d != null ? DriverManager.installed(d.detect())
                            : List.of();
            installedRef[0] = inst;
            /* Kurulu kutuphanelerin hicbiri bu islemcinin mimarisine uymuyorsa yanlis surum
             * kurulmus demektir. Windows'ta bakilmaz. */
            boolean archMismatch = !windows() && seeing == null && !libs.isEmpty()
                    && libs.stream().noneMatch(Pkcs11Locator::archMatches);
            // The state is derived from the driver, whether the card is usable through a library
            // or the store, and the installed versions. The switch below turns it into the
            // user-facing text.
            DriverManager.State st = DriverManager.state(d, seeing != null || store, inst);
            ui(() -> {
                // Checked again on the EDT because an install may have started after this round
                // read the flag; without it the round would re-show the buttons over the progress
                // messages. A round still running when the user moved on is dropped, so it cannot
                // satisfy the test step.
                if (installing || step != 1) {
                    return;
                }
                install.setVisible(false);
                find.setVisible(false);
                todo.setVisible(false);
                // A library that sees the card wins over everything else and becomes the library
                // for the test step.
                if (seeing != null) {
                    library = seeing;
                    // Cleared so that the test step signs through the PKCS#11 library and not the
                    // Windows store.
                    windowsStore = false;
                    ok("Sürücü kurulu, kartınız okunuyor.");
                    satisfied();
                    return;
                }
                if (store) {
                    // Tells the test step to sign through the Windows store; its own PIN entry is
                    // then hidden, and Windows asks for the PIN.
                    windowsStore = true;
                    ok("Kartınız Windows tarafından tanındı. Denemede PIN'inizi Windows'un kendi "
                            + "penceresi soracak.");
                    satisfied();
                    return;
                }
                if (d != null) {
                    String what;
                    switch (st) {
                        case OUTDATED -> what = "Kurulu sürücü eski (" + inst.get(0).version()
                                + "). Yeni sürüm (" + d.version() + ") kurulacak; eskisi kaldırılır.";
                        case BROKEN -> what = "Sürücü kurulu ama kartı göremiyor. Sürücü kaldırılıp "
                                + "yeniden kurulacak.";
                        default -> what = archMismatch
                                ? "Kurulu sürücü bu bilgisayarın işlemcisine uymuyor. Doğru sürüm ("
                                        + d.name() + " " + d.version() + ") kurulacak."
                                : "Kartınız için \"" + d.name() + "\" (" + d.version()
                                        + ") kurulacak.";
                    }
                    // Prefers the name found on step 1 and falls back to the catalogue label.
                    String kartAdi = cardType != null ? cardType : type != null ? type.label() : null;
                    // A plain missing driver is shown as success, because the card was recognised.
                    // Outdated, broken or wrong-architecture installs are shown as a warning to
                    // renew.
                    if (st == DriverManager.State.MISSING && !archMismatch) {
                        // kart tanindi, eksik olan yalniz surucu
                        status(Brand.Tur.BASARI,
                                "Kartınız bulundu" + (kartAdi != null ? ": " + kartAdi : ""),
                                what + " Sürücü henüz kurulu değil.");
                    } else {
                        status(Brand.Tur.UYARI, "Sürücü yenilenmeli", what);
                    }
                    todo.removeAll();
                    todo.add(numarali(
                            "\"" + (st == DriverManager.State.MISSING
                                    ? "Sürücüyü Kur" : "Sürücüyü Yeniden Kur") + "\"a basın.",
                            windows() ? "Ekranda izin soran pencere çıkınca Evet deyin."
                                      : "Mac şifrenizi soran pencerede şifrenizi girin.",
                            "Gerisini program yapar; bitince bu ekran ilerler."));
                    todo.setVisible(true);
                    install.setText(st == DriverManager.State.MISSING
                            ? "Sürücüyü Kur" : "Sürücüyü Yeniden Kur");
                    install.setVisible(true);
                    find.setVisible(true);
                    fit();
                    // Kurulumdan sonra kart hala gorunmuyorsa ucuncu yoklamada bir kez raporla.
                    if (kuruldu && failedChecksAfterInstall++ == 2) {
                        Reporter.send(config, "wizard_driver_after_install", st.name(),
                                d.name() + " " + d.version() + " kuruldu ama kart görünmüyor");
                    }
                    return;
                }
                // Reached when no catalogue driver is known: only a web search and manual install
                // instructions are offered.
                String driver = cardDriver();
                status(Brand.Tur.UYARI,
                        "Bu kart için \"" + (driver != null ? driver : "kart sürücüsü")
                                + "\" programı gerekli.", null);
                todo.removeAll();
                todo.add(numarali(
                        "\"Firmanın sayfasında ara\"ya basın; tarayıcıda arama açılır.",
                        "Sertifika firmanızın sayfasından " + (windows() ? "Windows" : "macOS")
                                + " sürümünü indirip kurun.",
                        "Kurulum bitince bu ekran kendiliğinden ilerler."));
                todo.setVisible(true);
                find.setVisible(true);
                fit();
                // Sent on the first such round of a visit. The counter is reset on entry and is
                // not otherwise incremented while no catalogue driver is known.
                if (failedChecksAfterInstall++ == 0) {
                    Reporter.send(config, "wizard_no_catalog_driver",
                            type != null ? type.id() : "UNKNOWN_CARD",
                            "Sunucuda bu kart için sürücü yok");
                }
            });
        });
    }

    // ------------------------------------------------------------------- adim 3: deneme

    private void stepTest() {
        // The test step signs a local XML snippet with the chosen card. It runs on the scheduler
        // thread under the card lock and reports holder and expiry, or an error that may send the
        // wizard back to step 0 once.
        layout("Kartınızı deneyin",
                windowsStore
                ? "\"Dene\"ye basın; Windows PIN'inizi soracak. Bu deneme hiçbir yere gönderilmez."
                : "E-imza PIN'inizi (kartınızın şifresi) yazıp \"Dene\"ye basın. Bu deneme hiçbir "
                        + "yere gönderilmez, PIN kaydedilmez.");
        // The status box stays hidden until a result or a PIN pre-check has something to say.
        statusHolder.setVisible(false);   // sonuç gelene kadar mesaj kutusu gizli
        Brand.PinAlani pinAlani = new Brand.PinAlani("E-imza PIN'i", null);
        JPasswordField pin = pinAlani.alan;
        final Brand.Dugme test = new Brand.Dugme("Dene", Brand.DugmeTuru.IKINCIL);
        // dugme alanin hizasinda dursun, dikeyde esnemesin
        JPanel dene = new JPanel(new BorderLayout());
        dene.setOpaque(false);
        dene.setBorder(new EmptyBorder(18, 0, 0, 0));
        dene.add(test, BorderLayout.NORTH);

        // Windows deposunda PIN'i Windows sorar; PIN alani gosterilmez.
        JComponent row = windowsStore ? Brand.sola(test) : Brand.sira(12, pinAlani, dene);
        // mesaj kutusu ve cubuk satirin altinda kalsin
        body.remove(statusHolder);
        body.remove(activityBar);
        add(row);
        body.add(statusHolder);
        body.add(activityBar);
        // Enter triggers the test instead of the disabled next button; a successful result moves
        // the default back to next.
        frame.getRootPane().setDefaultButton(test);
        test.addActionListener(e -> {
            char[] p = PinDialog.takePassword(pin);
            // An empty PIN is refused only for the PKCS#11 path, because in the Windows store path
            // Windows asks for the PIN itself.
            if (!windowsStore && p.length == 0) {
                pinAlani.hata("Önce PIN'inizi yazın.", null);
                fit();
                return;
            }
            pinAlani.hata(null, null);   // önceki hatayı sil
            test.setEnabled(false);
            pin.setEnabled(false);
            info("Deneniyor… (kart ışığı yanıp sönebilir)");
            busy(true);
            poller.execute(() -> {
                String result;
                boolean success = false;
                boolean restart = false;
                // Deneme sirasinda yoklamalar karta dokunmasin diye kilit al; kart mesgulse nedenini goster.
                String mesgul = KartKilidi.denemeIcinAl();
                if (mesgul != null) {
                    // The PIN characters are wiped before this early return too, because the
                    // finally block below is never reached on this path.
                    Arrays.fill(p, '\0');
                    ui(() -> {
                        busy(false);
                        status(Brand.Tur.UYARI, "Kart şu an kullanılıyor", mesgul);
                        test.setEnabled(true);
                        pin.setEnabled(true);
                    });
                    return;
                }
                // Kartta birden cok sertifika varsa hangisiyle imzalanacagi sorulur.
                CardSigner.Secici secici = adaylar -> PinDialog.sertifikaSec(
                        "Kurulum · deneme imzası", null,
                        new String[]{"İstek", "Deneme imzası (hiçbir yere gönderilmez)"},
                        null, adaylar);
                // try-with-resources closes the signer before the finally block releases the card
                // lock.
                try (CardSigner card = windowsStore ? CardSigner.fromWindowsStore("", secici)
                        : new CardSigner(library, p, null, secici)) {
                    // The XML holds only a fixed purpose text and the local time. It is signed and
                    // then discarded.
                    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><deneme>"
                            + "<amac>Imzanova kart denemesi</amac><zaman>"
                            + java.time.LocalDateTime.now() + "</zaman></deneme>";
                    card.sign(xml.getBytes(StandardCharsets.UTF_8));
                    long days = card.daysLeft();
                    result = "İmza atıldı, kartınız çalışıyor."
                            + "\n\nSertifika sahibi: " + card.holderName()
                            + " · Sertifikanın bitmesine " + days + " gün var."
                            + (days <= 30 ? " Süre azaldı; yenilemeyi unutmayın." : "");
                    success = true;
                } catch (CardSigner.PinException ex) {
                    // Yanlis PIN'de kalan deneme hakkina dair uyari eklenir.
                    String w = PinGuard.warning(PinGuard.state(library));
                    result = ex.getMessage() + (w != null ? "\n\n" + w : "");
                } catch (CardSigner.SignerException ex) {
                    result = ex.getMessage();
                    // Kart ya da surucu okunamadiysa bir kez bastan kontrole don.
                    if (("CARD_NOT_READ".equals(ex.code) || "NO_CARD".equals(ex.code)
                            || "NO_DRIVER".equals(ex.code)) && restarts++ == 0) {
                        restart = true;
                    }
                } catch (Exception ex) {
                    // ham hata yalniz gunluge yazilir
                    Log.write("sihirbaz deneme (ayrinti): " + ex);
                    result =
                            "Deneme imzası atılamadı. Kartı çıkarıp yeniden takın ve tekrar deneyin.";
                } finally {
                    // Runs on every path past the lock acquisition: the PIN is wiped and the card
                    // lock released whether signing worked or failed.
                    Arrays.fill(p, '\0');
                    KartKilidi.birak();
                }
                Log.write("sihirbaz deneme " + (success ? "ok" : "hata"));
                // PIN hatalari raporlanmaz.
                if (!success && !result.startsWith("PIN") && !result.contains("PIN")) {
                    Reporter.send(config, "wizard_test_sign", "TEST_FAILED", result);
                }
                // Effectively final copies for the event-thread lambda.
                String r = result;
                boolean okay = success;
                boolean again = restart;
                ui(() -> {
                    busy(false);
                    if (again) {
                        status(Brand.Tur.UYARI, r, "Kart ve sürücü yeniden kontrol ediliyor…");
                        // After 2.5 seconds the wizard returns to step 0, which clears the card
                        // type, the library and the store flag so that all of them are found
                        // again.
                        Timer t = new Timer(2500, ev -> go(0));   // adim 1'e don
                        t.setRepeats(false);
                        t.start();
                        return;
                    }
                    if (okay) {
                        ok(r);
                        next.setEnabled(true);
                        frame.getRootPane().setDefaultButton(next);
                    } else {
                        status(Brand.Tur.HATA, "Deneme imzası atılamadı", r);
                        test.setEnabled(true);
                        pin.setEnabled(true);
                        // After a failure the PIN field is cleared and focused for another
                        // attempt.
                        pin.setText("");
                        pin.requestFocusInWindow();
                    }
                });
            });
        });
        SwingUtilities.invokeLater(pin::requestFocusInWindow);
        // Deneme oncesi PIN durumunu oku; kilitliyse denemeyi engelle. Windows deposunda bakilmaz.
        if (!windowsStore && !onizleme) {
            poller.execute(() -> {
                // A null result means the card lock was busy; the pre-check is then skipped and
                // the test stays enabled.
                PinGuard.State g = KartKilidi.yokla(() -> PinGuard.state(library));
                if (g == null) {
                    return;
                }
                ui(() -> {
                    String block = PinGuard.blocker(g);
                    String warning = PinGuard.warning(g);
                    // A blocking state disables the test. A mere warning is split by uyariMetni
                    // into title and text and is shown as a warning.
                    if (block != null) {
                        status(Brand.Tur.HATA,
                                g == PinGuard.State.LOCKED
                                        ? "PIN kilitli, deneme yapılamaz"
                                        : "PIN kullanılamıyor",
                                block);
                        test.setEnabled(false);
                        pinAlani.setEnabled(false);
                    } else if (warning != null) {
                        String[] u = PinDialog.uyariMetni(warning);
                        status(Brand.Tur.UYARI, u[0], u[1]);
                    }
                });
            });
        }
    }

    private void stepDone() {
        // The finish step shows the final texts and writes the marker; every time it is shown, a
        // new timestamp replaces the old one.
        layout("Kurulum tamamlandı", "Artık e-imzanızla imza atabilirsiniz.");
        status(Brand.Tur.BASARI, "E-imzanız imzaya hazır.",
                "Kart, sürücü ve deneme imzası tamam.");
        add(Brand.paragraf("Program bilgisayar açılınca kendiliğinden çalışır; "
                + (windows() ? "saatin yanındaki simgeden" : "ekranın üstündeki menü çubuğu simgesinden")
                + " bu ekranı yeniden açabilirsiniz.",
                Brand.INK_2, Brand.Agirlik.NORMAL, 13, 18));
        // Write failures are ignored. The finish screen still appears, but firstRun() keeps
        // returning true until a later pass writes the marker.
        try {
            Files.createDirectories(marker().getParent());
            Files.writeString(marker(), java.time.LocalDateTime.now().toString());
        } catch (Exception ignored) {
        }
        Log.write("sihirbaz tamamlandi");
    }

    // --------------------------------------------------- tasarim onizlemesi

    /** Istenen adimi canli yoklama olmadan ornek verilerle gosterir. */
    static JDialog onizleme(Config config, int adim, String origin) throws Exception {
        // Builds a wizard on the event thread with onizleme set before go(), so that polls are
        // stored in bekleyen instead of scheduled.
        SetupWizard[] w = new SetupWizard[1];
        SwingUtilities.invokeAndWait(() -> {
            w[0] = new SetupWizard(config);
            w[0].onizleme = true;
            w[0].origin = siteOrigin(origin);
            if (adim == 2) {
                // Sample library path so the test screen has a value; the PIN pre-check is skipped
                // in preview mode.
                w[0].library = "onizleme";   // deneme ekrani icin ornek kutuphane yolu
            }
            w[0].go(adim);
        });
        SetupWizard z = w[0];
        switch (adim) {
            // yoklama elle calistirilir
            case 0 -> SwingUtilities.invokeAndWait(() -> {
                // süreyi 12 saniye geriye al, "geçen süre" görünsün
                z.beklemeBasi = System.currentTimeMillis() - 12000;
                z.kartBekleniyor("Kart okuyucu bulundu, kart bekleniyor…",
                        "Kartın okuyucuya tam oturduğundan emin olun.");
            });
            case 1 -> {
                z.cardType = "AKİS";
                // ornek katalog surucusu
                z.catalogDriver = new DriverManager.Driver("AKIS", "AKİS Kart Sürücüsü",
                        "2.1", "pkg", "", "", "0".repeat(64), 1L, "akis.pkg",
                        "https://surucu.example/x");
                // Runs the stored driver round once on the calling thread with the sample values;
                // its ui() result is queued on the event thread.
                Runnable r = z.bekleyen;
                if (r != null) {
                    r.run();
                }
                // The empty invokeAndWait returns only after the event-thread work queued before
                // it, including the round's result, has run.
                SwingUtilities.invokeAndWait(() -> {
                });
            }
            case 2 -> SwingUtilities.invokeAndWait(() -> {
                // Fills the sample PIN so that the masked field shows content in the preview.
                var pa = findPin(z.body);
                if (pa != null) {
                    pa.alan.setText("123456");
                }
                z.status(Brand.Tur.BASARI, "İmza atıldı, kartınız çalışıyor.",
                        "Sertifika sahibi: Deniz Kaya · Sertifikanın bitmesine 895 gün var.");
                z.next.setEnabled(true);
            });
        }
        // A final fit so that the returned dialog matches the content added by the preview steps
        // above.
        SwingUtilities.invokeAndWait(z::fit);
        return z.frame;
    }

    /**
     * Depth-first search through nested containers that returns the first PinAlani found, or null.
     */
    private static Brand.PinAlani findPin(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof Brand.PinAlani p) {
                return p;
            }
            if (k instanceof java.awt.Container cc) {
                var p = findPin(cc);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ yardimcilar

    /** Kart kilidini kendisi almayan yoklama; govde gerekiyorsa kilidi kendi alir. */
    private void pollFree(long everyMs, Runnable r) {
        // In preview mode only the latest round is kept, and the caller runs it by hand.
        if (onizleme) {
            bekleyen = r;
            return;
        }
        // Starts immediately and repeats with a fixed delay after each round. Throwables are
        // swallowed because an exception escaping a scheduled task would stop all further runs.
        task = poller.scheduleWithFixedDelay(() -> {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }, 0, everyMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Same scheduling as pollFree, but the whole round runs inside the card lock taken through
     * yoklamaIcin.
     */
    private void poll(long everyMs, Runnable r) {
        if (onizleme) {
            bekleyen = r;
            return;
        }
        task = poller.scheduleWithFixedDelay(() -> {
            // kart kilidi alinamazsa bu turu atla
            if (!KartKilidi.yoklamaIcin()) {
                return;
            }
            try {
                r.run();
            } catch (Throwable ignored) {
                // hatali tur sessizce atlanir
            } finally {
                // Reached only after the lock was taken, so each acquisition is paired with
                // exactly one release.
                KartKilidi.birak();
            }
        }, 0, everyMs, TimeUnit.MILLISECONDS);
    }

    private static void ui(Runnable r) {
        // All widget changes from scheduler rounds go through here onto the Swing event thread.
        SwingUtilities.invokeLater(r);
    }

    private static boolean windows() {
        // A lower-cased os.name containing "win"; a missing property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Takili kartin turunu okuyucu ATR'sinden bulur; adim 1'de kart bulunmadiysa null. */
    private CardCatalog.CardType typeByAtr() {
        // Returns the catalogue type of the first reader whose ATR string the catalogue knows.
        // Readers without a string ATR are skipped.
        if (cardType == null) {
            return null;
        }
        // kart kilidi alinamazsa okuyucu listesi null doner
        List<Map<String, Object>> readers = KartKilidi.yokla(CardReaders::list);
        if (readers != null) {
            for (Map<String, Object> r : readers) {
                if (r.get("atr") instanceof String atr) {
                    var t = CardCatalog.byAtr(atr);
                    if (t != null) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    /** Kart turunun surucu adi; bilinmiyorsa null. */
    private String cardDriver() {
        // Each call reads the readers again under the card lock; a null type gives a null driver
        // name.
        CardCatalog.CardType t = typeByAtr();
        return t == null ? null : t.driverName();
    }

    private static void browse(String url) {
        try {
            // Any failure, including a desktop without browse support, falls back to a message
            // that shows the address.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            Brand.message("Tarayıcı açılamadı", "Şu adresi tarayıcınızda açın:\n" + url);
        }
    }
}
