/*
 * Starts the tray agent and owns its desktop surface. main loads the config, parses an optional
 * imzanova: argument through AcmaBaglantisi and starts the loopback HttpApi, exiting if the port
 * is taken. It then logs the start, installs a handler for later open events, registers autostart
 * and schedules updates. With a display, it builds the tray menu on the Swing thread, and on a
 * separate thread it may ask for Safari trust and then show the setup wizard. Windows built with
 * Brand.Pencere report the chosen button from goster(), and callers treat 1 as the second button
 * added (İzin ver, Kapat).
 */
package com.jaldano.imza;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Tray agent: starts the loopback API and owns the desktop surface. */
public final class App {
    private App() {}

    /**
     * Order matters: the apple.awt properties take effect only if set before AWT initializes, and
     * the API binds before any tray or handler setup, so a second instance exits without creating
     * either.
     */
    public static void main(String[] args) throws Exception {
        // AWT ilklenmeden önce: Dock ikonu olmadan çalış, menü çubuğunda şablon ikon kullan.
        System.setProperty("apple.awt.UIElement", "true");
        if (Brand.macTemplate())
            System.setProperty("apple.awt.enableTemplateImages", "true");

        Config config = Config.load();

        // Tarayıcıdan açılış bağlantısı argüman olarak gelebilir.
        String acilis = AcmaBaglantisi.argumandan(args);
        // acilis is null on a plain start, and acma is null both then and when coz rejects the
        // link, so the log line below fires only for a rejected link.
        AcmaBaglantisi.Istek acma = acilis == null ? null : AcmaBaglantisi.coz(acilis, config);
        if (acilis != null && acma == null)
            Log.write("tarayici baglantisi yok sayildi");
        HttpApi api = new HttpApi(config, new KartImzaci(config));
        try {
            // Only BindException is handled here; any other failure from start propagates out of
            // main.
            api.start();
        } catch (BindException e) {
            // Port dolu: büyük olasılıkla başka bir örnek çalışıyor; kullanıcıya bildirip çık.
            if (!GraphicsEnvironment.isHeadless()) {
                // invokeAndWait returns only after zatenCalisiyor has run on the Swing thread, so
                // System.exit below does not cut the notice off before it is shown.
                try { javax.swing.SwingUtilities.invokeAndWait(App::zatenCalisiyor); }
                catch (Exception swingIssue) { /* pencere gösterilemese de çıkılır */ }
            } else {
                System.err.println("Port " + config.port + " dolu: İmzanova zaten çalışıyor olabilir.");
            }
            System.exit(0);
            return;
        }

        Log.write("basladi surum=" + Config.VERSION + " port=" + api.httpPort()
                + " islemci=" + Pkcs11Locator.jvmArch()
                + " originler=" + config.allowedOrigins
                + " pdfOriginler=" + config.pdfOrigins);
        // The HTTPS address is appended only when httpsAcik is set, and its port comes from config
        // rather than from the api.
        System.out.println("İmzanova " + Config.VERSION + " dinliyor: http://127.0.0.1:" + api.httpPort()
                + (config.httpsAcik ? " ve https://127.0.0.1:" + config.httpsPort : ""));
        if (acma != null)
            Log.write("tarayicidan acildi" + (acma.kaynak() != null ? " kaynak=" + acma.kaynak() : ""));
        acmaOlayi(config); // çalışan süreçte gelen imzanova:// olaylarını dinle
        Autostart.register(); // login start (best-effort)
        Updater.schedule(config);
        if (!GraphicsEnvironment.isHeadless()) {
            // The tray is built on the Swing thread, while the prompts run on their own thread
            // because safariTrust uses invokeAndWait, which cannot be called from the Swing
            // thread.
            javax.swing.SwingUtilities.invokeLater(() -> tray(config));
            // Any value of imza.sihirbaz other than exactly "false", including no value, enables
            // both the Safari prompt and the first-run wizard.
            boolean wizard = !"false".equals(System.getProperty("imza.sihirbaz"));
            boolean first = wizard && SetupWizard.firstRun();
            new Thread(() -> {
                // Daha önce reddedilmediyse ve güven kurulmadıysa Safari izni sorulur.
                if (wizard && LocalTls.supported() && !LocalTls.declinedBefore()
                        && !LocalTls.trusted())
                    safariTrust(false);
                // This runs on the same thread after safariTrust returns, so the Safari prompt and
                // the wizard come one after the other.
                if (first) SetupWizard.show(config);
            }, "acilis").start();
        }
    }

    /** Süreç başlangıç zamanı: açılışa ait olayda bildirim gösterilmez. */
    private static final long BASLANGIC = System.currentTimeMillis();

    /**
     * Çalışan süreçte gelen {@code imzanova://} olaylarını işler; açılıştan 15 saniye sonra
     * gelen geçerli olaylarda "açık" bildirimini gösterir.
     */
    private static void acmaOlayi(Config config) {
        // With no display or no Desktop API, no handler is installed, and launch links reach the
        // process only through main's arguments.
        if (GraphicsEnvironment.isHeadless() || !java.awt.Desktop.isDesktopSupported()) return;
        try {
            java.awt.Desktop d = java.awt.Desktop.getDesktop();
            if (!d.isSupported(java.awt.Desktop.Action.APP_OPEN_URI)) return;
            d.setOpenURIHandler(e -> {
                AcmaBaglantisi.Istek i =
                        AcmaBaglantisi.coz(e.getURI() == null ? null : e.getURI().toString(), config);
                // A missing URI is passed to coz as null, which rejects it, so it is logged like
                // any other invalid link.
                if (i == null) { Log.write("tarayici baglantisi yok sayildi"); return; }
                Log.write("tarayicidan acildi" + (i.kaynak() != null ? " kaynak=" + i.kaynak() : ""));
                // Events within 15 seconds of BASLANGIC count as the launch link itself and are
                // only logged. For example, an event 20,000 ms after start shows the notice, while
                // one at 3,000 ms does not.
                if (System.currentTimeMillis() - BASLANGIC > 15_000) acikDurumu(i);
            });
        } catch (Exception | Error e) {
            // Bazı ortamlar Desktop olayını vermeyebilir; program yine çalışır.
        }
    }

    /** Programın açık olduğunu ve kullanıcının sayfaya dönmesi gerektiğini bildirir. */
    static void acikDurumu(AcmaBaglantisi.Istek i) {
        // Without a permitted source site, the text falls back to a generic browser page.
        String site = i.kaynak() != null ? Brand.siteAdi(i.kaynak()) : null;
        Brand.mesaj("Program", "İmzanova çalışıyor", null, Brand.Tur.BASARI,
                "İmzanova " + Config.VERSION + " bu bilgisayarda açık.",
                (site != null ? site + " sayfasına" : "Tarayıcıdaki sayfaya")
                        + " dönün; sayfa programı birkaç saniye içinde bulur.");
    }

    /** "Zaten çalışıyor" uyarısını gösterir. */
    static void zatenCalisiyor() { zatenCalisiyorPenceresi().goster(); }

    static Brand.Pencere zatenCalisiyorPenceresi() {
        return Brand.mesajPenceresi("Program", "Zaten çalışıyor",
                "İmzanova arka planda açık. Simgesi saatin yanında (Mac'te ekranın üstünde) görünür.",
                null, null);
    }

    /** Safari için yerel HTTPS güvenini kurar; menüden çağrılıp zaten hazırsa yalnız bildirir. */
    static void safariTrust(boolean manuel) {
        // Only the menu-triggered call short-circuits when trust is already set up; the startup
        // call from main has already checked trusted() before calling.
        if (manuel && LocalTls.trusted()) {
            Brand.mesaj("Safari", "Safari hazır", null, Brand.Tur.BASARI,
                    "İmzanova Safari'de çalışıyor.", "Yapmanız gereken bir şey yok.");
            return;
        }
        // The one-element array lets the Swing lambda hand the chosen index back to this thread,
        // and it stays -1 if nothing was set.
        final int[] choice = {-1};
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> choice[0] = safariPenceresi().goster());
        } catch (Exception e) {
            // If the window could not be shown, nothing is marked as declined, so the startup
            // prompt can appear again on the next launch.
            return;
        }
        // 1: "İzin ver"
        if (choice[0] != 1) { LocalTls.markDeclined(); return; }
        // Reaching this line means the second button was chosen; any other result, including
        // closing the window, was recorded as a decline just above.
        boolean ok = LocalTls.trust();
        if (ok)
            Brand.mesaj("Safari", "Safari hazır", null, Brand.Tur.BASARI,
                    "İmzanova artık Safari'de de çalışır.", "Safari'de açık sayfayı yenileyin.");
        else
            Brand.mesaj("Safari", "İzin verilmedi", null, Brand.Tur.UYARI,
                    "İzin tamamlanmadı.",
                    "İsterseniz menü çubuğundaki program simgesinden "
                            + "\"Safari'de çalışması için izin ver\"i seçerek yeniden deneyin. "
                            + "Chrome ile imza atmaya devam edebilirsiniz.");
    }

    /** Safari izni isteyen pencere. */
    static Brand.Pencere safariPenceresi() {
        Brand.Pencere p = new Brand.Pencere("İmzanova", true);
        p.baslik("Safari", "Safari için bir kerelik izin",
                "Safari ile e-imza atabilmeniz için bu programın bilgisayarınızda güvenli bağlantı kurmasına izin verin.");
        p.ekle(Brand.aciklama("“İzin ver”e bastıktan sonra açılan pencerede Mac şifrenizi "
                + "(bilgisayarı açarken girdiğiniz şifre) yazın. Bu yalnız bir kez sorulur."));
        p.ekle(Brand.mesajKutusu(Brand.Tur.BILGI,
                "Chrome kullanıyorsanız bu izin gerekmez",
                "“Şimdi değil” diyebilirsiniz; izni sonra menüden verebilirsiniz."));
        // Button order defines the result: Şimdi değil is 0 and İzin ver is 1, which safariTrust
        // checks.
        p.dugme("Şimdi değil", Brand.DugmeTuru.IKINCIL);
        p.dugme("İzin ver", Brand.DugmeTuru.BIRINCIL);
        return p;
    }

    /** Kapatma onayı; varsayılan ve odaklı seçim Vazgeç'tir. */
    static Brand.Pencere kapatPenceresi() {
        Brand.Pencere p = new Brand.Pencere("İmzanova", true);
        p.baslik("Programı kapat", "İmzanova kapatılsın mı?",
                "Kapatırsanız sitelerde e-imza atılamaz. Bilgisayar yeniden açılınca İmzanova kendiliğinden başlar.");
        p.ipucu("Esc: Vazgeç");
        Brand.Dugme vazgec = p.dugme("Vazgeç", Brand.DugmeTuru.IKINCIL);
        p.dugme("Kapat", Brand.DugmeTuru.YIKICI);
        // Making Vazgeç both the default and the focused button means Enter cancels instead of
        // quitting; the tray quits only on result 1, the Kapat button.
        p.varsayilan(vazgec).odak(vazgec);
        return p;
    }

    /** Kayıtlı PIN silindikten sonra gösterilen bildirim. */
    static void pinSilindi() {
        Brand.mesaj("Kayıtlı PIN", "PIN silindi", null, Brand.Tur.BASARI,
                "Bu bilgisayardaki kayıtlı PIN silindi.", "Bir sonraki imzada PIN sorulur.");
    }

    /**
     * Menüdeki durum satırları: kart durumu ve kayıtlı PIN'in varlığı. Kart meşgulse
     * okuma yapılmaz.
     */
    static String[] durumSatirlari() {
        // yokla returns null when the card lock is busy, so no read is attempted; an empty list
        // means no reader was found.
        java.util.List<java.util.Map<String, Object>> rs = KartKilidi.yokla(CardReaders::list);
        String kart;
        if (rs == null) kart = "Kart şu an kullanılıyor";
        else if (rs.isEmpty()) kart = "Kart okuyucu bulunamadı";
        else {
            // Only the first reader whose cardPresent is TRUE is used. For example, a reader with
            // cardPresent=true and no cardType yields just "✓ Kart takılı".
            kart = rs.stream().filter(r -> Boolean.TRUE.equals(r.get("cardPresent")))
                    .findFirst()
                    .map(r -> "✓ Kart takılı"
                            + (r.get("cardType") != null ? ": " + r.get("cardType") : ""))
                    .orElse("Kart takılı değil");
        }
        // Index 0 is the card line and index 1 the PIN line, and the tray refresh assigns labels
        // in that order.
        return new String[] {
            kart,
            "Kayıtlı PIN: " + (PinStore.exists() ? "var" : "yok")
        };
    }

    private static void tray(Config config) {
        // Without a system tray nothing is shown, and the program is reachable only through its
        // API.
        if (!SystemTray.isSupported()) return;
        try {
            Image icon = Brand.trayImage();
            PopupMenu menu = new PopupMenu();
            // Durum satırları yalnız gösterge; tıklanamaz.
            MenuItem title = new MenuItem("İmzanova " + Config.VERSION + " · çalışıyor");
            title.setEnabled(false);
            menu.add(title);
            // These placeholder labels stay until the first status read finishes and yenile
            // replaces them.
            MenuItem kart = new MenuItem("Kart durumu okunuyor…");
            kart.setEnabled(false);
            menu.add(kart);
            MenuItem kayitli = new MenuItem("Kayıtlı PIN: …");
            kayitli.setEnabled(false);
            menu.add(kayitli);
            menu.addSeparator();
            MenuItem wizard = new MenuItem("Kartımı test et (kurulum sihirbazı)");
            wizard.addActionListener(e -> SetupWizard.show(config));
            menu.add(wizard);
            MenuItem update = new MenuItem("Güncellemeleri kontrol et");
            update.addActionListener(e -> Updater.checkNow(config));
            menu.add(update);
            if (LocalTls.supported()) {
                MenuItem st = new MenuItem("Safari'de çalışması için izin ver");
                // This gets its own thread because menu actions run on the AWT event thread, and
                // safariTrust waits on the Swing thread with invokeAndWait.
                st.addActionListener(e -> new Thread(() -> safariTrust(true), "safari").start());
                menu.add(st);
            }
            MenuItem tani = new MenuItem("Tanılama bilgisini kopyala");
            tani.addActionListener(e -> Diagnostics.goster(config));
            menu.add(tani);
            // Durum satırlarını ayrı iş parçacığında okuyup AWT iş parçacığında güncelle.
            Runnable yenile = () -> new Thread(() -> {
                String[] d = durumSatirlari();
                EventQueue.invokeLater(() -> { kart.setLabel(d[0]); kayitli.setLabel(d[1]); });
            }, "menu-durum").start();
            MenuItem pin = new MenuItem("Kayıtlı PIN'i sil");
            // The refresh runs after the deletion, so the PIN line can show "yok" once the new
            // read completes.
            pin.addActionListener(e -> { PinStore.delete(); pinSilindi(); yenile.run(); });
            menu.add(pin);
            menu.addSeparator();
            MenuItem quit = new MenuItem("Kapat…");
            // Confirmation is deferred to the Swing thread, and only result 1, the Kapat button,
            // ends the process.
            quit.addActionListener(e -> javax.swing.SwingUtilities.invokeLater(() -> {
                if (kapatPenceresi().goster() == 1) System.exit(0);
            }));
            menu.add(quit);
            TrayIcon trayIcon = new TrayIcon(icon, "İmzanova", menu);
            trayIcon.setImageAutoSize(true);
            // Simgeye basılınca durum satırlarını yenile.
            trayIcon.addMouseListener(new MouseAdapter() {
                // Refresh is triggered on press, and the read runs asynchronously, so the labels
                // may update just after the menu is already open.
                @Override public void mousePressed(MouseEvent e) {
                    yenile.run();
                }
            });
            SystemTray.getSystemTray().add(trayIcon);
            // This first refresh replaces the placeholder labels once the icon has been added.
            yenile.run();
        } catch (Exception ignored) {
            // Tepsi kurulamazsa program simgesiz çalışmaya devam eder.
        }
    }

    /** Registry/plist autostart. */
    static final class Autostart {
        /**
         * On Windows this adds a per-user Run registry value, and on macOS it writes a LaunchAgent
         * plist with RunAtLoad; other systems get nothing.
         */
        static void register() {
            String exe = System.getProperty("jpackage.app-path");
            if (exe == null) return; // only meaningful once installed
            try {
                String os = System.getProperty("os.name", "").toLowerCase();
                if (os.contains("win")) {
                    // The path is quoted so spaces survive, /f overwrites an existing value, and
                    // the wait is capped at 10 seconds without checking the exit code.
                    new ProcessBuilder("reg", "add",
                            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                            "/v", "JaldaNoImzaAraci", "/t", "REG_SZ", "/d", '"' + exe + '"', "/f")
                        .start().waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
                } else if (os.contains("mac")) {
                    Path plist = Path.of(System.getProperty("user.home"),
                        "Library", "LaunchAgents", "com.jaldano.imza.plist");
                    String xml = """
                        <?xml version="1.0" encoding="UTF-8"?>
                        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                        <plist version="1.0"><dict>
                          <key>Label</key><string>com.jaldano.imza</string>
                          <key>ProgramArguments</key><array><string>%s</string></array>
                          <key>RunAtLoad</key><true/>
                        </dict></plist>
                        """.formatted(exe);
                    Files.createDirectories(plist.getParent());
                    // The plist is rewritten only when it is missing or its content differs, for
                    // example after the app path has changed.
                    if (!Files.exists(plist) || !Files.readString(plist).equals(xml))
                        Files.writeString(plist, xml);
                }
            } catch (Exception ignored) {
                // Autostart is best-effort.
            }
        }
    }
}
