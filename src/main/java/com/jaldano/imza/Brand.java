/*
 * Builds the shared Swing look of the program: colors and fonts, drawn icons and logo, wrapping
 * text, layouts, buttons, fields, progress and step indicators, and the dialog frame. Factories
 * such as text, paragraf, mesajKutusu and istekKarti take colors from renderer helpers and fonts
 * from yazi, then nest Paragraf, Yigin, Kutu and Sira components. The two Duzen layouts and the
 * static yukseklik method pass a width down through these nested components and get a height back,
 * so text wraps correctly at any depth. Pencere wraps a JDialog with the header, a body Yigin and
 * a bottom bar; it numbers its closing buttons, reports the chosen number and runs close
 * callbacks. mesaj is the one entry point that moves its own work onto the Swing event thread with
 * invokeLater; the other methods act directly on components.
 */
package com.jaldano.imza;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;

/**
 * Tum pencerelerin gorunumu: renkler, yazilar, dugmeler, kutular ve pencere iskeleti (Pencere).
 * Yalniz Swing/Java2D; ikonlar ve program simgesi kodla cizilir.
 */
public final class Brand {
    private Brand() {}

    // ------------------------------------------------------------------ renkler

    static final Color YESIL = new Color(0x1A7A4C);
    static final Color KOYU_YESIL = new Color(0x0E4D30);
    static final Color ACIK_YESIL = new Color(0xE8F4EC);
    static final Color INK = new Color(0x1B2521);
    static final Color INK_2 = new Color(0x5A6761);
    static final Color ALT_BAR = new Color(0xF5F7F6);
    static final Color AYRAC = new Color(0xDFE5E2);
    static final Color TUVAL = new Color(0xEDF1EF);
    /** Alan ve etkin radyo/onay kutusu cizgisi. */
    static final Color ALAN = new Color(0x97A49E);
    static final Color PASIF_CIZGI = new Color(0xC9D1CD);
    private static final Color KIRMIZI = new Color(0xB3261E);

    /**
     * Tur selects both a color triple in renkler and an icon name in ikonAdi; Adim selects the
     * icon, color and weight of kontrolSatiri rows. The methods that switch on these enums accept
     * null and fall back to NOTR, NORMAL, IKINCIL and SIRADA respectively.
     */
    enum Tur { BILGI, BASARI, UYARI, HATA, NOTR }
    enum Agirlik { NORMAL, ORTA, YARI_KALIN, KALIN }
    enum DugmeTuru { BIRINCIL, IKINCIL, METIN, YIKICI }
    enum Adim { BITTI, SURUYOR, SIRADA, HATA }

    /** Turun {ikon/vurgu, zemin, cizgi} renkleri. */
    private static Color[] renkler(Tur t) {
        // A null type is drawn as NOTR. Every call builds new Color arrays, so callers may keep
        // the result; index 0 is used for icons and text, 1 for fills and 2 for outlines, as rozet
        // and mesajKutusu show.
        return switch (t == null ? Tur.NOTR : t) {
            case BILGI -> new Color[] {new Color(0x1F5C99), new Color(0xEEF4FB), new Color(0xCCDDF0)};
            case BASARI -> new Color[] {YESIL, ACIK_YESIL, new Color(0xC3E2CF)};
            case UYARI -> new Color[] {new Color(0x9A5800), new Color(0xFFF6E4), new Color(0xF0D6A2)};
            case HATA -> new Color[] {KIRMIZI, new Color(0xFDF0EF), new Color(0xF2CAC6)};
            case NOTR -> new Color[] {INK_2, TUVAL, AYRAC};
        };
    }

    private static String ikonAdi(Tur t) {
        // BILGI, NOTR and null all share the bilgi icon; the returned name is passed on to Ikon.of
        // through ikon.
        return switch (t == null ? Tur.NOTR : t) {
            case BASARI -> "onay";
            case UYARI -> "uyari";
            case HATA -> "hata";
            default -> "bilgi";
        };
    }

    // ------------------------------------------------------------------ sistem

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** macOS menu cubugu sablon ikon ister (siyah sekil, saydam zemin). */
    static boolean macTemplate() {
        // Same property test as windows(); in this class the result picks the template drawing in
        // trayImage.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /** Program simgesi: yesil yuvarlak kare icinde onay isareti ve imza cizgisi. */
    private static void logoCiz(Graphics2D g, double boyut, boolean sablon) {
        // All coordinates below are on a 32-unit grid, and scaling by boyut/32 maps them to the
        // target size, stroke widths included: at boyut 16 the 3-unit check stroke becomes 1.5
        // pixels. The scale and hints stay on the given graphics, so logo() and header() pass in
        // graphics that they dispose afterwards.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.scale(boyut / 32.0, boyut / 32.0);
        g.setColor(sablon ? Color.BLACK : YESIL);
        // In template mode the square is only outlined and the mark stays black on a transparent
        // background; otherwise the square is filled and the mark is then drawn in white on top of
        // it.
        if (sablon) {
            g.setStroke(new BasicStroke(2.6f));
            g.draw(new RoundRectangle2D.Float(2.5f, 2.5f, 27, 27, 10, 10));
        } else {
            g.fill(new RoundRectangle2D.Float(1, 1, 30, 30, 11, 11));
            g.setColor(Color.WHITE);
        }
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D.Float tik = new Path2D.Float();
        tik.moveTo(9, 14.5f);
        tik.lineTo(13.5f, 19);
        tik.lineTo(23, 9.5f);
        g.draw(tik);
        g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(9, 24, 23, 24);
    }

    private static BufferedImage logo(int boyut, boolean sablon) {
        // ARGB keeps the pixels outside the rounded square transparent.
        BufferedImage im = new BufferedImage(boyut, boyut, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        logoCiz(g, boyut, sablon);
        g.dispose();
        return im;
    }

    /** Tepsi simgesi; tepsinin istedigi boyutta cizilir (olceklenince bulaniklasmasin). */
    static Image trayImage() {
        // 16 is the floor: a tray that reports a smaller size, or a call that throws, still gets a
        // 16-pixel image. A reported height of 22 gives an image drawn directly at 22 pixels.
        int boyut = 16;
        try {
            if (SystemTray.isSupported()) boyut = Math.max(16, SystemTray.getSystemTray().getTrayIconSize().height);
        } catch (Exception ignored) {
            // varsayilan boyut kalir
        }
        return logo(boyut, macTemplate());
    }

    private static List<Image> ikonlar;

    /** Pencere simgeleri (birkac boyut). */
    static synchronized List<Image> icons() {
        // Built once under the class lock and stored as an unmodifiable list, so every Pencere
        // shares the same seven images and no caller can change them.
        if (ikonlar == null) {
            List<Image> l = new ArrayList<>();
            for (int s : new int[] {16, 20, 24, 32, 48, 64, 128}) l.add(logo(s, false));
            ikonlar = List.copyOf(l);
        }
        return ikonlar;
    }

    // ------------------------------------------------------------------ yazi

    private static final String TR_HARFLER = "çğıİöşüÇĞÖŞÜ";
    /**
     * Cached family name, null until the first aile() call; volatile makes the stored value
     * visible to other threads without locking.
     */
    private static volatile String aile;

    /** Turkce harfleri cizebilen yazi ailesi: varsa sistemin arayuz yazisi, yoksa SansSerif. */
    private static String aile() {
        // Only the first call scans the installed families. canDisplayUpTo returns a negative
        // value when every character of TR_HARFLER has a glyph, so a listed family missing any of
        // them is skipped. Errors as well as exceptions from the graphics environment leave the
        // logical SansSerif family in place.
        if (aile == null) {
            String secilen = Font.SANS_SERIF;
            try {
                List<String> var = Arrays.asList(
                        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
                for (String a : new String[] {"Segoe UI", "Helvetica Neue"}) {
                    if (var.contains(a) && new Font(a, Font.PLAIN, 12).canDisplayUpTo(TR_HARFLER) < 0) {
                        secilen = a;
                        break;
                    }
                }
            } catch (Exception | Error ignored) {
                // mantiksal yazi kalir
            }
            aile = secilen;
        }
        return aile;
    }

    static Font yazi(Agirlik a, float boyut) {
        // Building the font from an attribute map sets the family, a float size and a weight in
        // one step. The four Agirlik values map onto three TextAttribute weights, and each call
        // returns a new Font; yazi(KALIN, 15), for example, gives the chosen family in bold at 15
        // points.
        Map<TextAttribute, Object> m = new HashMap<>();
        m.put(TextAttribute.FAMILY, aile());
        m.put(TextAttribute.SIZE, boyut);
        // Mantiksal yazilarda yari kalin yuzey yok; kalin kullanilir.
        m.put(TextAttribute.WEIGHT, switch (a == null ? Agirlik.NORMAL : a) {
            case NORMAL -> TextAttribute.WEIGHT_REGULAR;
            case ORTA -> TextAttribute.WEIGHT_MEDIUM;
            case YARI_KALIN, KALIN -> TextAttribute.WEIGHT_BOLD;
        });
        return new Font(m);
    }

    /** Basliklarin ustundeki kucuk, aralikli buyuk harf yazi. */
    static Font ustYaziFont() {
        // TRACKING is a fraction of the font size: 0.06 at 11 points adds about 0.66 points
        // between letters. Pencere.baslik pairs this font with buyuk, so the text is also upper
        // case.
        return yazi(Agirlik.YARI_KALIN, 11).deriveFont(Map.of(TextAttribute.TRACKING, 0.06f));
    }

    static String buyuk(String s) {
        // Turkish case rules map i to İ and ı to I, so "imza" becomes "İMZA" rather than "IMZA".
        return s.toUpperCase(Locale.forLanguageTag("tr"));
    }

    /** Origin ya da tam adresten "alanadi[:port]"; ayristirilamazsa metnin kendisi. */
    static String siteAdi(String s) {
        if (s == null) return null;
        try {
            URI u = URI.create(s.trim());
            if (u.getHost() != null) return u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (IllegalArgumentException ignored) {
            // metin oldugu gibi gosterilir
        }
        return s.trim();
    }

    /** 11 haneli T.C. Kimlik No'nun ilk 3 ve son 2 hanesi; gerisi noktalanir. */
    static String tcMaskele(String tc) {
        // Anything other than exactly eleven ASCII digits gives null, including null itself and
        // strings with spaces. For 12345678901 the result is 123, six dots and 01.
        if (tc == null || !tc.matches("\\d{11}")) return null;
        return tc.substring(0, 3) + "••••••" + tc.substring(9);
    }

    private static void yumusat(Graphics g) {
        // Turns on shape and text antialiasing. Callers pass either a copy that they dispose or
        // the graphics a component is about to paint with, and the hints stay set on it.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Yumusatilmis yaziyla cizilen etiket. */
    private static class Etiket extends JLabel {
        Etiket(String s) { super(s); }

        @Override
        protected void paintComponent(Graphics g) {
            // Only adds the hints before JLabel paints; text, icon and sizing stay JLabel's own.
            yumusat(g);
            super.paintComponent(g);
        }
    }

    static JLabel text(String s, Color renk, Agirlik a, float boyut) {
        // A single-line label in the Brand font; unlike Paragraf it never wraps, and its height
        // comes from its preferred size.
        JLabel l = new Etiket(s);
        l.setFont(yazi(a, boyut));
        l.setForeground(renk);
        return l;
    }

    static Paragraf paragraf(String s, Color renk, Agirlik a, float boyut, int satir) {
        // satir is the requested line pitch in pixels; Paragraf raises it to the font height when
        // it is smaller.
        return new Paragraf(s, renk, yazi(a, boyut), satir);
    }

    static Paragraf kucuk(String s) {
        // Secondary small text with 12-point type and 17-pixel lines, used for notes and for the
        // hint or error line of PinAlani.
        return paragraf(s, INK_2, Agirlik.NORMAL, 12, 17);
    }

    static JComponent aciklama(String s) {
        // Description text with 14-point type and 20-pixel lines.
        return paragraf(s, INK_2, Agirlik.NORMAL, 14, 20);
    }

    // ------------------------------------------------------------------ yerlesim

    /** Genislige gore yukseklik: paragraf ve Yigin/Sira bunu bilir, digerleri tercih edilen boyu verir. */
    static int yukseklik(Component c, int w) {
        // This method lets wrapping work through nesting. A Paragraf counts its lines at w. A
        // container laid out by Dikey or Yatay asks its layout, which calls back here for each
        // child. Anything else ignores w. A Yigin holding two paragraphs therefore recurses into
        // both at the width it passes down.
        if (c instanceof Paragraf p) return p.yukseklik(w);
        if (c instanceof Container k && k.getLayout() instanceof Duzen d) return d.yukseklik(k, w);
        return c.getPreferredSize().height;
    }

    /** Genisligi ebeveyninden alan, boyu genisligine gore degisen bilesen. */
    private static boolean esnek(Component c) {
        // Components that answer true are sized to the space the layout gives them, not to their
        // preferred width; both layouts use this test to decide which children stretch.
        return c instanceof Paragraf || c instanceof Container k && k.getLayout() instanceof Duzen;
    }

    /**
     * Base for the two height-for-width layouts. Children are not tracked on add or remove; every
     * call reads the container's children again, and gorunen drops invisible ones, so hidden
     * children take neither space nor a gap.
     */
    private abstract static class Duzen implements LayoutManager {
        final int bosluk;

        Duzen(int bosluk) { this.bosluk = bosluk; }

        abstract int genislik(Container c);

        abstract int yukseklik(Container c, int w);

        @Override public Dimension preferredLayoutSize(Container c) {
            // The preferred height is measured at the preferred width, so a Paragraf inside counts
            // its lines at that width; minimumLayoutSize reports the same size.
            int w = genislik(c);
            return new Dimension(w, yukseklik(c, w));
        }

        @Override public Dimension minimumLayoutSize(Container c) { return preferredLayoutSize(c); }

        @Override public void addLayoutComponent(String ad, Component c) {}

        @Override public void removeLayoutComponent(Component c) {}

        static List<Component> gorunen(Container c) {
            List<Component> l = new ArrayList<>();
            for (Component k : c.getComponents()) if (k.isVisible()) l.add(k);
            return l;
        }
    }

    /** Alt alta dizer; esnek cocuklar tum genisligi, digerleri en cok kendi azami genisligini alir. */
    private static final class Dikey extends Duzen {
        /**
         * Fixed inner width set through Yigin.genislik; zero or less means the widest visible
         * child's preferred width is used instead.
         */
        int sabit;

        Dikey(int bosluk) { super(bosluk); }

        private static int cocukGenislik(Component k, int ic) {
            // Flexible children get the full inner width; others are capped by their maximum
            // width, so with an inner width of 400, a child whose maximum width is 120 gets 120.
            return esnek(k) ? ic : Math.min(ic, k.getMaximumSize().width);
        }

        @Override int genislik(Container c) {
            int w = sabit;
            // sabit takes precedence over the children: after genislik(432) with 24-pixel side
            // insets, the preferred width is 480 whatever the content.
            if (w <= 0) for (Component k : gorunen(c)) w = Math.max(w, k.getPreferredSize().width);
            Insets i = c.getInsets();
            return w + i.left + i.right;
        }

        @Override int yukseklik(Container c, int w) {
            Insets i = c.getInsets();
            int ic = w - i.left - i.right;
            List<Component> ks = gorunen(c);
            // Gaps come only between visible children: three children of heights 20, 40 and 20
            // with bosluk 14 give 20+40+20+2*14 = 108, plus the top and bottom insets.
            int h = Math.max(0, ks.size() - 1) * bosluk;
            for (Component k : ks) h += Brand.yukseklik(k, cocukGenislik(k, ic));
            return h + i.top + i.bottom;
        }

        @Override public void layoutContainer(Container c) {
            Insets i = c.getInsets();
            // Uses the width actually assigned, not sabit, with the same per-child width rule as
            // the measurement, so the heights placed here match the ones reported earlier. The
            // container's own height is not checked; children are stacked from the top whatever it
            // is.
            int ic = c.getWidth() - i.left - i.right;
            int y = i.top;
            for (Component k : gorunen(c)) {
                int kw = cocukGenislik(k, ic);
                int kh = Brand.yukseklik(k, kw);
                k.setBounds(i.left, y, kw, kh);
                y += kh + bosluk;
            }
        }
    }

    /** Yan yana dizer; ilk esnek cocuk kalan genisligi alir. */
    private static final class Yatay extends Duzen {
        final boolean ortali;

        Yatay(int bosluk, boolean ortali) {
            super(bosluk);
            this.ortali = ortali;
        }

        private int[] genislikler(List<Component> ks, int ic) {
            // Only the first flexible child stretches; later flexible children keep their
            // preferred width. With inner width 400, bosluk 10 and children icon (20), paragraph,
            // badge (60), the fixed space is 2*10+20+60 = 100, so the paragraph gets 300. If the
            // others already exceed the width the flexible child gets 0, and with no flexible
            // child the leftover space stays empty on the right.
            int[] g = new int[ks.size()];
            int esnekSira = -1;
            int dolu = Math.max(0, ks.size() - 1) * bosluk;
            for (int n = 0; n < g.length; n++) {
                if (esnekSira < 0 && esnek(ks.get(n))) { esnekSira = n; continue; }
                g[n] = ks.get(n).getPreferredSize().width;
                dolu += g[n];
            }
            if (esnekSira >= 0) g[esnekSira] = Math.max(0, ic - dolu);
            return g;
        }

        /**
         * The preferred width is the sum of preferred widths plus gaps; a Paragraf contributes its
         * current width, or before layout its longest line up to 400 pixels.
         */
        @Override int genislik(Container c) {
            List<Component> ks = gorunen(c);
            int w = Math.max(0, ks.size() - 1) * bosluk;
            for (Component k : ks) w += k.getPreferredSize().width;
            Insets i = c.getInsets();
            return w + i.left + i.right;
        }

        @Override int yukseklik(Container c, int w) {
            Insets i = c.getInsets();
            List<Component> ks = gorunen(c);
            int[] g = genislikler(ks, w - i.left - i.right);
            int h = 0;
            // The row height is the tallest child at the width it will actually receive, so a
            // wrapped paragraph next to a small icon sets the height.
            for (int n = 0; n < g.length; n++) h = Math.max(h, Brand.yukseklik(ks.get(n), g[n]));
            return h + i.top + i.bottom;
        }

        @Override public void layoutContainer(Container c) {
            Insets i = c.getInsets();
            List<Component> ks = gorunen(c);
            int[] g = genislikler(ks, c.getWidth() - i.left - i.right);
            int ich = c.getHeight() - i.top - i.bottom;
            int x = i.left;
            for (int n = 0; n < g.length; n++) {
                // Child heights are clipped to the inner height. With ortali, an 18-pixel child in
                // a 40-pixel row starts at top + 11; otherwise it starts at the top inset.
                int kh = Math.min(ich, Brand.yukseklik(ks.get(n), g[n]));
                ks.get(n).setBounds(x, ortali ? i.top + (ich - kh) / 2 : i.top, g[n], kh);
                x += g[n] + bosluk;
            }
        }
    }

    /** Dikey yigin; gizli bilesenler yer kaplamaz. */
    static class Yigin extends JPanel {
        Yigin(int bosluk) {
            // Transparent, so the parent's background, or the shape a Kutu paints, shows through.
            super(new Dikey(bosluk));
            setOpaque(false);
        }

        Yigin ekle(JComponent... cs) {
            for (JComponent c : cs) add(c);
            return this;
        }

        Yigin kenar(int ust, int sol, int alt, int sag) {
            setBorder(new EmptyBorder(ust, sol, alt, sag));
            return this;
        }

        /** Icerik genisligini sabitler; paragraflar bu genislikte kirilir. */
        Yigin genislik(int w) {
            ((Dikey) getLayout()).sabit = w;
            // revalidate makes the new width count in the next layout pass. The cast above
            // requires that the Dikey layout set in the constructor was not replaced.
            revalidate();
            return this;
        }
    }

    /** Yuvarlak koseli, zeminli kutu (icerigi dikey dizer). */
    static class Kutu extends Yigin {
        private final Color zemin;
        private final Color cizgi;
        private final int yaricap;
        private final float kalinlik;

        Kutu(int bosluk, Color zemin, Color cizgi, int yaricap, float kalinlik) {
            super(bosluk);
            this.zemin = zemin;
            this.cizgi = cizgi;
            this.yaricap = yaricap;
            this.kalinlik = kalinlik;
            // Default padding is 12 above and below and 14 at the sides; callers can replace it
            // with kenar.
            kenar(12, 14, 12, 14);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            yumusat(g2);
            // The shape is inset by half the stroke so the outline is not clipped at the component
            // edge; with kalinlik 1 it starts at 0.5. Without an outline color no inset is needed
            // and the fill reaches the edges. Arc sizes are diameters, hence 2 * yaricap.
            float k = cizgi == null ? 0 : kalinlik / 2;
            Shape r = new RoundRectangle2D.Float(k, k, getWidth() - 2 * k, getHeight() - 2 * k,
                    2 * yaricap, 2 * yaricap);
            if (zemin != null) {
                g2.setColor(zemin);
                g2.fill(r);
            }
            if (cizgi != null) {
                g2.setColor(cizgi);
                g2.setStroke(new BasicStroke(kalinlik));
                g2.draw(r);
            }
            g2.dispose();
        }
    }

    /** Yatay sira; ortali ise cocuklar dikeyde ortalanir, degilse uste hizalanir. */
    static class Sira extends JPanel {
        /**
         * Children are added in the given order; the first flexible one takes the remaining width.
         */
        Sira(int bosluk, boolean ortali, JComponent... cs) {
            super(new Yatay(bosluk, ortali));
            setOpaque(false);
            for (JComponent c : cs) add(c);
        }
    }

    static Sira sira(int bosluk, JComponent... cs) {
        return new Sira(bosluk, false, cs);
    }

    static Sira ortaliSira(int bosluk, JComponent... cs) {
        return new Sira(bosluk, true, cs);
    }

    /** Bileseni tam genislige yaymadan sola dayar. */
    static JComponent sola(JComponent c) {
        // BorderLayout.WEST gives the child its preferred width while the wrapper itself can be
        // stretched by a Dikey parent, so the child sits at the left instead of spanning the row.
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(c, BorderLayout.WEST);
        return p;
    }

    private static JComponent ayrac() {
        // A panel with preferred size 1x1, filled with its background; in a Dikey column it forms
        // a one-pixel-high rule across the width the layout allows.
        JPanel p = new JPanel();
        p.setBackground(AYRAC);
        p.setPreferredSize(new Dimension(1, 1));
        return p;
    }

    // ------------------------------------------------------------------ paragraf

    /** Kelimelerden kirilan cok satirli metin; boyu verilen genislige gore hesaplanir. */
    static class Paragraf extends JComponent {
        private String metin;
        private final int satir;

        Paragraf(String metin, Color renk, Font font, int satir) {
            // Null text is stored as empty, which wraps to no lines and a height of only the
            // insets.
            this.metin = metin == null ? "" : metin;
            setFont(font);
            setForeground(renk);
            FontMetrics fm = getFontMetrics(font);
            // The line pitch never drops below the font's own height, so lines cannot overlap:
            // asking for 12 with a 16-pixel font gives 16.
            this.satir = Math.max(satir, fm.getHeight());
        }

        public void setText(String s) {
            metin = s == null ? "" : s;
            // revalidate is needed because the height depends on the text; PinAlani.hata relies on
            // this before sigdir repacks the window.
            revalidate();
            repaint();
        }

        public String getText() { return metin; }

        /** Metni w genislige sigan satirlara boler; sigmayan uzun kelime harf harf bolunur. */
        private List<String> satirlar(int w) {
            List<String> out = new ArrayList<>();
            if (metin.isEmpty()) return out;
            FontMetrics fm = getFontMetrics(getFont());
            // A width of zero or less, as before the first layout, means no wrapping: each
            // paragraph stays on one line.
            if (w <= 0) w = Integer.MAX_VALUE;
            // Splitting with limit -1 keeps empty pieces: a trailing newline or two newlines in a
            // row become empty lines, and runs of spaces become empty words that keep their
            // spacing.
            for (String par : metin.split("\n", -1)) {
                String s = "";
                for (String kelime : par.split(" ", -1)) {
                    String aday = s.isEmpty() ? kelime : s + " " + kelime;
                    // Words are appended while the line still fits; when a word does not fit, the
                    // current line is emitted first and the word starts the next one.
                    if (fm.stringWidth(aday) <= w) { s = aday; continue; }
                    if (!s.isEmpty()) out.add(s);
                    // A word wider than w on its own is cut into the longest prefixes that fit, at
                    // least one character each, and the remainder starts the current line. If five
                    // characters fit and the word has twelve, two five-character lines are emitted
                    // and the last two characters begin the next line.
                    while (kelime.length() > 1 && fm.stringWidth(kelime) > w) {
                        int n = kelime.length() - 1;
                        while (n > 1 && fm.stringWidth(kelime.substring(0, n)) > w) n--;
                        out.add(kelime.substring(0, n));
                        kelime = kelime.substring(n);
                    }
                    s = kelime;
                }
                out.add(s);
            }
            return out;
        }

        int yukseklik(int w) {
            Insets i = getInsets();
            // Line count times pitch, plus insets; w is the outer width, so the insets are removed
            // before wrapping.
            return satirlar(w - i.left - i.right).size() * satir + i.top + i.bottom;
        }

        @Override
        public Dimension getPreferredSize() {
            if (isPreferredSizeSet()) return super.getPreferredSize();
            Insets i = getInsets();
            // Once laid out, the component reports its current width and the height that width
            // needs. Before that it reports its longest unwrapped line, capped at 400 pixels plus
            // insets, so long text starts out wrapping at 400 instead of asking for a very wide
            // window.
            int w = getWidth();
            if (w <= 0) {
                int dogal = 0;
                for (String s : satirlar(Integer.MAX_VALUE)) dogal = Math.max(dogal, getFontMetrics(getFont()).stringWidth(s));
                w = Math.min(dogal, 400) + i.left + i.right;
            }
            return new Dimension(w, yukseklik(w));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            yumusat(g2);
            g2.setFont(getFont());
            g2.setColor(getForeground());
            FontMetrics fm = g2.getFontMetrics();
            Insets i = getInsets();
            // Each line is a band satir pixels high with the font height centered in it: with
            // satir 20 and a font height of 16, the first baseline sits at top + 2 + ascent.
            int y = i.top + (satir - fm.getHeight()) / 2 + fm.getAscent();
            // Wraps with the same rule and width as yukseklik, so the painted lines match the
            // measured height.
            for (String s : satirlar(getWidth() - i.left - i.right)) {
                g2.drawString(s, i.left, y);
                y += satir;
            }
            g2.dispose();
        }
    }

    // ------------------------------------------------------------------ kutular, satirlar

    static JComponent ikon(String ad, int boyut, Color renk) {
        // The icon is drawn by Ikon.of with the given name, size and color; the label only hosts
        // it.
        return new JLabel(Ikon.of(ad, boyut, renk));
    }

    static JComponent mesajKutusu(Tur tur, String baslik, String metin) {
        Color[] r = renkler(tur);
        // Colors come from the type: fill from index 1, outline from index 2 and icon from index
        // 0. The text column is a Yigin, which is flexible, so it takes the width left beside the
        // 20-pixel icon and its paragraphs wrap there. A null title or blank text is left out;
        // with both missing only the icon remains.
        Kutu k = new Kutu(0, r[1], r[2], 10, 1f);
        Yigin y = new Yigin(2);
        if (baslik != null) y.add(paragraf(baslik, INK, Agirlik.YARI_KALIN, 14, 20));
        if (metin != null && !metin.isBlank()) y.add(paragraf(metin, INK, Agirlik.NORMAL, 13, 19));
        k.add(new Sira(10, false, ikon(ikonAdi(tur), 20, r[0]), y));
        return k;
    }

    /** Sabit genislikli etiket sutunu + kirilan deger. */
    private static Sira etiketli(String etiket, int genislik, Paragraf deger, float boyut, int satir) {
        // Fixing the label's preferred width lines up the label column across rows; the value
        // Paragraf, the only flexible child, gets the rest. In a 480-wide Pencere the body is 432
        // wide, the Kutu padding leaves 404, and 404 - 84 - 12 = 308 pixels remain for the value.
        JLabel e = text(etiket, INK_2, Agirlik.NORMAL, boyut);
        e.setPreferredSize(new Dimension(genislik, satir));
        return new Sira(12, false, e, deger);
    }

    /** Istegin kaynagi ve ayrintilari: site, {etiket, deger} satirlari ve alt not. */
    static JComponent istekKarti(String site, List<String[]> satirlar, String altNot) {
        // Each row array needs a label at index 0 and a value at index 1. The separator is added
        // only when the site line or rows come before the note, so it never opens the box.
        Kutu k = new Kutu(8, Color.WHITE, AYRAC, 10, 1f);
        if (site != null) k.add(etiketli("Site", 84, paragraf(site, KOYU_YESIL, Agirlik.YARI_KALIN, 13, 19), 13, 19));
        if (satirlar != null) {
            for (String[] s : satirlar)
                k.add(etiketli(s[0], 84, paragraf(s[1], INK, Agirlik.NORMAL, 13, 19), 13, 19));
        }
        if (altNot != null) {
            if (k.getComponentCount() > 0) k.add(ayrac());
            k.add(new Sira(8, false, ikon("kilit", 15, INK_2), kucuk(altNot)));
        }
        // Gosterilecek bir sey yoksa bos kutu cizilmez.
        k.setVisible(k.getComponentCount() > 0);
        return k;
    }

    static JComponent tanilamaSatiri(String etiket, String deger, Diagnostics.Durum durum) {
        // The value paragraph is the flexible child; a badge added after it keeps its preferred
        // width at the right and narrows the value. YOK, and null, add no badge.
        Sira s = etiketli(etiket, 160, paragraf(deger, INK, Agirlik.NORMAL, 12, 17), 12, 17);
        switch (durum == null ? Diagnostics.Durum.YOK : durum) {
            case GECTI -> s.add(rozet(Tur.BASARI, "geçti", null));
            case UYARI -> s.add(rozet(Tur.UYARI, "uyarı", null));
            case HATA -> s.add(rozet(Tur.HATA, "hata", null));
            case GEREKIRSE -> s.add(rozet(Tur.NOTR, "gerekirse", null));
            case YOK -> { }
        }
        // A one-pixel bottom rule separates stacked rows, with 7 pixels of padding above and below
        // keeping the text off it.
        s.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, AYRAC), new EmptyBorder(7, 0, 7, 0)));
        return s;
    }

    /** Asama listesi satiri: durum ikonu ve metin. */
    static JComponent kontrolSatiri(String metin, Adim a) {
        // Null means SIRADA. Running and failed steps get the heavier weight, and queued steps get
        // the secondary text color and a PASIF_CIZGI icon.
        Adim d = a == null ? Adim.SIRADA : a;
        String ad = switch (d) { case BITTI -> "onay"; case SURUYOR -> "nokta"; case HATA -> "hata"; case SIRADA -> "daire"; };
        Color renk = switch (d) { case BITTI, SURUYOR -> YESIL; case HATA -> KIRMIZI; case SIRADA -> PASIF_CIZGI; };
        // ortali centers the 18-pixel icon against one 18-pixel line of text; when the text wraps,
        // the icon is centered against the whole block.
        Sira s = new Sira(10, true, ikon(ad, 18, renk),
                paragraf(metin, d == Adim.SIRADA ? INK_2 : INK,
                        d == Adim.SURUYOR || d == Adim.HATA ? Agirlik.YARI_KALIN : Agirlik.NORMAL, 13, 18));
        s.setBorder(new EmptyBorder(5, 0, 5, 0));
        return s;
    }

    /** Kucuk, yuvarlak zeminli durum etiketi; ikon null olabilir. */
    static JComponent rozet(Tur tur, String metin, String ikon) {
        // The colors are read once here and captured by the painter below.
        Color[] r = renkler(tur);
        JLabel l = new Etiket(metin) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                yumusat(g2);
                g2.setColor(r[1]);
                // Arc sizes equal the height, which rounds both ends fully into a pill; the
                // outline is inset by half a pixel so its 1-pixel stroke stays inside the bounds.
                // The background is painted on a copy, then super draws the text and icon over it
                // using the original graphics.
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), getHeight(), getHeight()));
                g2.setColor(r[2]);
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, getHeight(), getHeight()));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        l.setFont(yazi(Agirlik.YARI_KALIN, 11.5f));
        l.setForeground(r[0]);
        if (ikon != null) {
            l.setIcon(Ikon.of(ikon, 13, r[0]));
            l.setIconTextGap(4);
        }
        l.setBorder(new EmptyBorder(3, ikon != null ? 7 : 9, 3, 9));
        return l;
    }

    /** Pencere ustundeki marka seridi: simge ve program adi. */
    static JComponent header() {
        // The logo icon draws logoCiz at 22 pixels on a translated copy of the graphics, so the
        // scale that logoCiz applies does not carry over into the label's text painting.
        JLabel ad = text("İmzanova", KOYU_YESIL, Agirlik.KALIN, 15);
        ad.setIcon(new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.translate(x, y);
                logoCiz(g2, 22, false);
                g2.dispose();
            }

            @Override public int getIconWidth() { return 22; }

            @Override public int getIconHeight() { return 22; }
        });
        ad.setIconTextGap(9);
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Color.WHITE);
        // A bottom rule plus padding; the name sits on the left and the secondary text on the
        // right.
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, AYRAC), new EmptyBorder(11, 24, 11, 24)));
        p.add(ad, BorderLayout.WEST);
        JLabel alt = text("e-imza", INK_2, Agirlik.NORMAL, 12);
        p.add(alt, BorderLayout.EAST);
        return p;
    }

    // ------------------------------------------------------------------ dugmeler

    /** Yuvarlak koseli dugme; METIN turu baglanti gibi gorunur. */
    static class Dugme extends JButton {
        final DugmeTuru tur;

        Dugme(String metin, DugmeTuru tur) {
            super(metin);
            // A null type behaves as IKINCIL. Turning off content fill, border and focus painting
            // leaves every visual to paintComponent, and METIN gets no side padding so it lines up
            // like running text.
            this.tur = tur == null ? DugmeTuru.IKINCIL : tur;
            boolean metinTuru = this.tur == DugmeTuru.METIN;
            setFont(yazi(metinTuru ? Agirlik.ORTA : Agirlik.YARI_KALIN, 13));
            setForeground(switch (this.tur) {
                case BIRINCIL, YIKICI -> Color.WHITE;
                case IKINCIL -> INK;
                case METIN -> YESIL;
            });
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setBorder(metinTuru ? new EmptyBorder(3, 0, 3, 0) : new EmptyBorder(9, 18, 9, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            yumusat(g2);
            ButtonModel m = getModel();
            boolean etkin = isEnabled();
            // Hover or pressed counts only while enabled, so a disabled button never shows the
            // hover color.
            boolean ust = etkin && (m.isRollover() || m.isPressed());
            int w = getWidth(), h = getHeight();
            if (tur != DugmeTuru.METIN) {
                Shape r = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 10, 10);
                // Disabled buttons of every type fill with TUVAL and get the PASIF_CIZGI outline;
                // IKINCIL always has an outline, which changes to ALAN under hover or press.
                Color zemin = !etkin ? TUVAL : switch (tur) {
                    case BIRINCIL -> ust ? KOYU_YESIL : YESIL;
                    case YIKICI -> ust ? KIRMIZI.darker() : KIRMIZI;
                    default -> ust ? ALT_BAR : Color.WHITE;
                };
                g2.setColor(zemin);
                g2.fill(r);
                if (tur == DugmeTuru.IKINCIL || !etkin) {
                    g2.setColor(ust ? ALAN : PASIF_CIZGI);
                    g2.draw(r);
                }
                if (isFocusOwner() && etkin) {
                    // Odak halkasi: dolu dugmede beyaz ic halka, digerinde yesil cerceve
                    g2.setStroke(new BasicStroke(2f));
                    // The ring is a 2-pixel stroke inset 3 pixels on filled types and 1 pixel on
                    // IKINCIL, with arcs of 8 so it follows the button's 10-arc shape from inside.
                    boolean dolu = tur != DugmeTuru.IKINCIL;
                    g2.setColor(dolu ? new Color(255, 255, 255, 200) : YESIL);
                    float k = dolu ? 3f : 1f;
                    g2.draw(new RoundRectangle2D.Float(k, k, w - 2 * k, h - 2 * k, 8, 8));
                }
            } else if (etkin && (ust || isFocusOwner())) {
                // Baglanti: uzerine gelince ya da odakta alti cizili
                FontMetrics fm = g2.getFontMetrics(getFont());
                // The underline spans the text width, is centered the same way as the text within
                // the insets, and sits 2 pixels below the baseline.
                int tw = fm.stringWidth(getText());
                Insets i = getInsets();
                int x = i.left + (w - i.left - i.right - tw) / 2;
                int y = i.top + (h - i.top - i.bottom - fm.getHeight()) / 2 + fm.getAscent() + 2;
                g2.setColor(getForeground());
                g2.drawLine(x, y, x + tw, y);
            }
            g2.dispose();
            // The shape was painted on a copy; the hints are then set on the original graphics
            // before JButton paints the text with it.
            yumusat(g);
            super.paintComponent(g);
        }
    }

    /** Baglanti gorunumlu dugme. */
    static Dugme baglanti(String metin, Runnable is) {
        // A link-styled button whose clicks run the given task; it is not tied to any Pencere.
        Dugme d = new Dugme(metin, DugmeTuru.METIN);
        d.addActionListener(e -> is.run());
        return d;
    }

    /** Cizilen kutulu onay kutusu. */
    static JCheckBox onayKutusu(String metin) {
        JCheckBox k = new JCheckBox(metin) {
            @Override
            protected void paintComponent(Graphics g) {
                yumusat(g);
                super.paintComponent(g);
            }
        };
        // The two custom icons replace the look-and-feel box; focus painting is off because
        // kutuIkonu shows focus with a thicker outline instead.
        k.setOpaque(false);
        k.setFont(yazi(Agirlik.NORMAL, 13));
        k.setForeground(INK);
        k.setFocusPainted(false);
        k.setBorder(new EmptyBorder(0, 0, 0, 0));
        k.setIconTextGap(10);
        k.setIcon(kutuIkonu(false));
        k.setSelectedIcon(kutuIkonu(true));
        return k;
    }

    private static Icon kutuIkonu(boolean secili) {
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                yumusat(g2);
                g2.translate(x, y);
                // The 18x18 icon holds a 16x16 rounded square offset by one pixel, leaving room
                // for the outline stroke.
                Shape r = new RoundRectangle2D.Float(1, 1, 16, 16, 6, 6);
                g2.setColor(secili ? YESIL : Color.WHITE);
                g2.fill(r);
                g2.setColor(secili ? YESIL : ALAN);
                // c is the check box being painted, so a focused box gets a 2-pixel outline
                // instead of 1.3.
                g2.setStroke(new BasicStroke(c.isFocusOwner() ? 2f : 1.3f));
                g2.draw(r);
                if (secili) {
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    Path2D.Float p = new Path2D.Float();
                    p.moveTo(5, 9.2f);
                    p.lineTo(7.8f, 12);
                    p.lineTo(13, 6.4f);
                    g2.draw(p);
                }
                g2.dispose();
            }

            @Override public int getIconWidth() { return 18; }

            @Override public int getIconHeight() { return 18; }
        };
    }

    // ------------------------------------------------------------------ alanlar, ilerleme

    /** Acik pencere icerigi buyudu ya da kuculduyse yeniden boyutlanir; konumu korunur. */
    private static void sigdir(Component c) {
        Window w = SwingUtilities.getWindowAncestor(c);
        // Nothing happens until the component is in a displayable window, and pack runs only when
        // the preferred size has changed, so repeated calls with unchanged content do nothing.
        if (w != null && w.isDisplayable() && !w.getPreferredSize().equals(w.getSize())) w.pack();
    }

    /** Etiket, PIN alani ve altinda yardim ya da hata satiri. */
    static class PinAlani extends Yigin {
        /**
         * Package-private, so other classes can read the field and its password directly.
         */
        final JPasswordField alan = new JPasswordField();
        private final Paragraf satir;
        private boolean hatali;

        PinAlani(String etiket, String yardim) {
            super(4);
            alan.setFont(yazi(Agirlik.NORMAL, 16));
            alan.setForeground(INK);
            alan.setCaretColor(INK);
            alan.setEchoChar('•');
            alan.setBorder(new AbstractBorder() {
                @Override public Insets getBorderInsets(Component c) { return new Insets(8, 12, 8, 12); }

                @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    yumusat(g2);
                    boolean odak = c.isFocusOwner();
                    // The border color follows state in priority order: error, then focus, then
                    // enabled or disabled. Error and focus also double the stroke to 2, drawn
                    // inset by half its width.
                    g2.setColor(hatali ? KIRMIZI : odak ? YESIL : c.isEnabled() ? ALAN : PASIF_CIZGI);
                    float k = hatali || odak ? 2f : 1f;
                    g2.setStroke(new BasicStroke(k));
                    g2.draw(new RoundRectangle2D.Float(x + k / 2, y + k / 2, w - k, h - k, 10, 10));
                    g2.dispose();
                }
            });
            // The border depends on focus, so the field is repainted whenever focus enters or
            // leaves it.
            alan.addFocusListener(new java.awt.event.FocusAdapter() {
                @Override public void focusGained(java.awt.event.FocusEvent e) { alan.repaint(); }

                @Override public void focusLost(java.awt.event.FocusEvent e) { alan.repaint(); }
            });
            // kucuk turns a null hint into empty text, and the line stays hidden until hata gives
            // it content.
            satir = kucuk(yardim);
            satir.setVisible(yardim != null);
            ekle(text(etiket, INK, Agirlik.YARI_KALIN, 13), alan, satir);
        }

        /** Hata metnini gosterir; null hatayi siler ve yardimi geri getirir. */
        void hata(String hata, String yardim) {
            // The border painter reads hatali, which is why alan is repainted below. hata(m, h)
            // shows m in KIRMIZI; hata(null, h) restores h in INK_2; hata(null, null) hides the
            // line. revalidate and then sigdir let the window grow or shrink to fit a longer or
            // shorter message.
            hatali = hata != null;
            String s = hatali ? hata : yardim;
            satir.setText(s);
            satir.setForeground(hatali ? KIRMIZI : INK_2);
            satir.setVisible(s != null);
            alan.repaint();
            revalidate();
            sigdir(this);
        }

        @Override
        public void setEnabled(boolean b) {
            // Passing the state on to the field also switches its border to PASIF_CIZGI, since the
            // border reads the field's enabled state.
            super.setEnabled(b);
            alan.setEnabled(b);
        }
    }

    /** Etiketli ilerleme cubugu; -1 belirsiz (kayan serit). */
    static class IlerlemeCubugu extends Yigin {
        private final JLabel baslik = text("", INK, Agirlik.YARI_KALIN, 13);
        private final JLabel yuzde = text("", YESIL, Agirlik.YARI_KALIN, 13);
        /**
         * A single space instead of empty text keeps the label's height, so the bar does not move
         * when the subtitle is cleared; deger maps a null subtitle to the same space.
         */
        private final JLabel alt = text(" ", INK_2, Agirlik.NORMAL, 12);
        private final JComponent cubuk;
        /**
         * -1 marks the indeterminate mode; faz is the stripe position in [0, 1).
         */
        private int deger = -1;
        private float faz;
        private Timer zamanlayici;

        IlerlemeCubugu(String etiket) {
            super(6);
            baslik.setText(etiket);
            JPanel ust = new JPanel(new BorderLayout());
            ust.setOpaque(false);
            ust.add(baslik, BorderLayout.WEST);
            ust.add(yuzde, BorderLayout.EAST);
            cubuk = new JComponent() {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    yumusat(g2);
                    int w = getWidth(), h = getHeight();
                    Shape iz = new RoundRectangle2D.Float(0, 0, w, h, h, h);
                    g2.setColor(TUVAL);
                    g2.fill(iz);
                    g2.clip(iz);
                    g2.setColor(YESIL);
                    // Values above 100 are drawn as a full bar; the clip to the rounded track
                    // makes the fill's ends follow the track.
                    if (deger >= 0) {
                        g2.fill(new RoundRectangle2D.Float(0, 0, w * Math.min(100, deger) / 100f, h, h, h));
                    } else {
                        // The stripe is 30% of the width and moves from just left of the track (x
                        // = -serit) to just right of it (x = w) as faz goes from 0 to 1.
                        float serit = w * 0.3f;
                        g2.fill(new RoundRectangle2D.Float(faz * (w + serit) - serit, 0, serit, h, h, h));
                    }
                    g2.dispose();
                }
            };
            cubuk.setPreferredSize(new Dimension(100, 8));
            ekle(ust, cubuk, alt);
        }

        void deger(int y, String altYazi) {
            deger = y;
            yuzde.setText(y < 0 ? "" : "%" + y);
            alt.setText(altYazi == null ? " " : altYazi);
            if (y < 0) {
                if (zamanlayici == null) {
                    // Each 30 ms tick advances faz by 0.012, so one sweep takes about 83 ticks,
                    // roughly 2.5 seconds. The timer is created once and restarted on later
                    // indeterminate calls.
                    zamanlayici = new Timer(30, e -> {
                        faz = (faz + 0.012f) % 1f;
                        cubuk.repaint();
                    });
                }
                zamanlayici.start();
            } else {
                // Any value of 0 or more stops the animation; the percent label shows the value
                // with a leading %, as %45 for 45.
                durdur();
            }
            cubuk.repaint();
        }

        void etiket(String s) { baslik.setText(s); }

        void durdur() {
            // A running Swing timer keeps firing until stopped, so whoever discards an
            // indeterminate bar calls durdur first.
            if (zamanlayici != null) zamanlayici.stop();
        }
    }

    /** Sihirbaz adimlari: numarali daireler, adlar ve aralarindaki cizgiler. */
    static class AdimGostergesi extends JComponent {
        private final String[] adimlar;
        private int gecerli;
        private final Font yazi = yazi(Agirlik.ORTA, 12.5f);
        private final Font kalin = yazi(Agirlik.YARI_KALIN, 12.5f);
        private static final int CAP = 22;

        AdimGostergesi(String[] adimlar) {
            // The step names are copied, so later changes to the caller's array do not affect the
            // indicator.
            this.adimlar = adimlar.clone();
        }

        void gecerli(int i) {
            // gecerli is the zero-based current step: earlier steps are drawn as done with a
            // check, later ones as pending with their number; a value equal to the step count
            // marks every step done.
            gecerli = i;
            repaint();
        }

        private int yaziGenisligi() {
            FontMetrics fm = getFontMetrics(kalin);
            int t = 0;
            // Each step reserves the 22-pixel circle, an 8-pixel gap and its name measured in the
            // bold font, even when drawn in the regular one, so positions do not shift as the
            // current step moves.
            for (String a : adimlar) t += CAP + 8 + fm.stringWidth(a);
            return t;
        }

        @Override
        public Dimension getPreferredSize() {
            // The preferred width adds 44 pixels for each connector between steps; the height is
            // the circle plus 2.
            return new Dimension(yaziGenisligi() + Math.max(0, adimlar.length - 1) * 44, CAP + 2);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            yumusat(g2);
            int n = adimlar.length;
            // Width beyond the measured text is shared equally between connectors: at the
            // preferred width each gap is 44 and the line, trimmed by 12 at both ends, is 20
            // pixels long. A single step has no connectors.
            float bos = n > 1 ? (getWidth() - yaziGenisligi()) / (float) (n - 1) : 0;
            float x = 0;
            int cy = getHeight() / 2;
            for (int i = 0; i < n; i++) {
                boolean bitti = i < gecerli, simdi = i == gecerli;
                Ellipse2D d = new Ellipse2D.Float(x + 1, cy - CAP / 2f + 1, CAP - 2, CAP - 2);
                g2.setColor(simdi ? YESIL : bitti ? ACIK_YESIL : Color.WHITE);
                g2.fill(d);
                g2.setStroke(new BasicStroke(1.5f));
                g2.setColor(simdi || bitti ? YESIL : PASIF_CIZGI);
                g2.draw(d);
                if (bitti) {
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    Path2D.Float p = new Path2D.Float();
                    p.moveTo(x + 6.5f, cy + 0.5f);
                    p.lineTo(x + 9.8f, cy + 3.8f);
                    p.lineTo(x + 15.5f, cy - 3.5f);
                    g2.draw(p);
                } else {
                    g2.setFont(kalin);
                    FontMetrics fm = g2.getFontMetrics();
                    String no = String.valueOf(i + 1);
                    g2.setColor(simdi ? Color.WHITE : INK_2);
                    // Numbers are one-based and centered in the circle, horizontally by width and
                    // vertically on cy.
                    g2.drawString(no, x + (CAP - fm.stringWidth(no)) / 2f, cy - fm.getHeight() / 2f + fm.getAscent());
                }
                x += CAP + 8;
                g2.setFont(simdi ? kalin : yazi);
                FontMetrics fm = g2.getFontMetrics();
                g2.setColor(simdi ? KOYU_YESIL : bitti ? INK : INK_2);
                g2.drawString(adimlar[i], x, cy - fm.getHeight() / 2f + fm.getAscent());
                x += getFontMetrics(kalin).stringWidth(adimlar[i]);
                if (i < n - 1) {
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // A connector is YESIL when the step to its left is done.
                    g2.setColor(bitti ? YESIL : PASIF_CIZGI);
                    g2.draw(new java.awt.geom.Line2D.Float(x + 12, cy, x + bos - 12, cy));
                    x += bos;
                }
            }
            g2.dispose();
        }
    }

    // ------------------------------------------------------------------ pencereler

    /** Pencereyi one getirir; ustte ise hep ustte kalir, degilse gosterilince bir kez one alinir. */
    static void oneGetir(Window w, boolean ustte) {
        if (w == null) return;
        try {
            // macOS'ta Dock'suz program pencereyi one alabilmek icin once etkinlesmeli.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND))
                Desktop.getDesktop().requestForeground(true);
        } catch (Exception | Error ignored) {
            // one alinamazsa pencere yine acilir
        }
        // setAutoRequestFocus lets the window take focus when it is shown. An already visible
        // window is raised and focused at once; otherwise the raise waits for the first
        // windowOpened.
        w.setAutoRequestFocus(true);
        if (ustte) w.setAlwaysOnTop(true);
        if (w.isVisible()) {
            w.toFront();
            w.requestFocus();
            return;
        }
        w.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The listener removes itself first, so it acts on the first opening only. For a
                // window that is not always on top, switching the flag on and back off lifts it
                // above other windows once without pinning it.
                w.removeWindowListener(this);
                if (!w.isAlwaysOnTop()) {
                    w.setAlwaysOnTop(true);
                    w.setAlwaysOnTop(false);
                }
                w.toFront();
            }
        });
    }

    /**
     * Markali pencere: ust serit, baslik, icerik ve alt cubukta dugmeler. Alt cubuk dugmeleri
     * eklenme sirasiyla 0, 1, ... numaralanir; dugme() penceresini kendi numarasiyla kapatir.
     */
    static final class Pencere {
        final JDialog dialog;
        private final Yigin govde;
        private final Yigin bas = new Yigin(6);
        private final JPanel alt = new JPanel(new BorderLayout(16, 0));
        private final Sira sol = new Sira(12, true);
        private final Sira sag = new Sira(8, true);
        private final List<Dugme> dugmeler = new ArrayList<>();
        private final List<Runnable> kapanis = new ArrayList<>();
        private JComponent odak;
        private volatile int secilen = -1;
        private boolean hazir;

        Pencere(String baslik, boolean modal) {
            this(baslik, modal, 480);
        }

        /** genislik: pencerenin genisligi. */
        Pencere(String baslik, boolean modal, int genislik) {
            // With no owner frame the dialog is a top-level window of its own. DISPOSE_ON_CLOSE
            // turns X into dispose, which fires windowClosed and the kapanis callbacks while
            // secilen stays -1.
            dialog = new JDialog((Frame) null, baslik, modal);
            dialog.setIconImages(icons());
            dialog.setResizable(false);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // The window width is the body's fixed inner width plus its 24-pixel side padding: 480
            // leaves 432 for content, which is the width where paragraphs wrap.
            govde = new Yigin(14).genislik(genislik - 48).kenar(20, 24, 24, 24);
            // The title block and the bottom bar stay hidden, taking no space, until baslik, a
            // button or ipucu gives them content.
            bas.setVisible(false);
            govde.add(bas);
            alt.setBackground(ALT_BAR);
            alt.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, AYRAC), new EmptyBorder(12, 24, 12, 24)));
            alt.add(sol, BorderLayout.WEST);
            alt.add(sag, BorderLayout.EAST);
            alt.setVisible(false);
            JPanel kok = new JPanel(new BorderLayout());
            kok.setBackground(Color.WHITE);
            kok.add(header(), BorderLayout.NORTH);
            kok.add(govde, BorderLayout.CENTER);
            kok.add(alt, BorderLayout.SOUTH);
            dialog.setContentPane(kok);
            // Esc pencerenin X'i gibidir: kapanma davranisina uyar, secilen -1 kalir.
            dialog.getRootPane().registerKeyboardAction(
                    e -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowOpened(WindowEvent e) {
                    // Focus is requested only once the window has opened, when the component can
                    // receive it.
                    if (odak != null) odak.requestFocusInWindow();
                }

                @Override public void windowClosed(WindowEvent e) {
                    // Iterating over a copy lets a callback register further callbacks without
                    // disturbing the loop.
                    for (Runnable r : List.copyOf(kapanis)) r.run();
                }
            });
        }

        /** Ust yazi, baslik ve aciklama; her biri null olabilir. */
        void baslik(String ust, String baslik, String aciklama) {
            // Replaces any earlier title block; calling it again with all nulls hides it.
            bas.removeAll();
            if (ust != null) {
                // The label is created with one font and then given ustYaziFont, which keeps the
                // same weight and size and adds letter spacing.
                JLabel u = text(buyuk(ust), YESIL, Agirlik.YARI_KALIN, 11);
                u.setFont(ustYaziFont());
                bas.add(u);
            }
            if (baslik != null) bas.add(paragraf(baslik, INK, Agirlik.KALIN, 19, 25));
            if (aciklama != null) bas.add(aciklama(aciklama));
            bas.setVisible(bas.getComponentCount() > 0);
        }

        void ekle(JComponent... cs) {
            // Body components stack under the title block in call order, with 14-pixel gaps.
            for (JComponent c : cs) govde.add(c);
        }

        private Dugme altaEkle(Dugme d, boolean solda, Runnable is) {
            // Every bottom button is recorded in dugmeler, whichever side it sits on, so its
            // position in the list is its number.
            dugmeler.add(d);
            d.addActionListener(e -> is.run());
            // Windows'ta dugmeler ters sirada dizilir (numaralar degismez).
            if (solda) sol.add(d);
            else if (windows()) sag.add(d, 0);
            else sag.add(d);
            alt.setVisible(true);
            return d;
        }

        /** Pencereyi kendi numarasiyla kapatan alt dugme. */
        Dugme dugme(String metin, DugmeTuru tur) {
            // The number is read before altaEkle appends, so it equals this button's index: after
            // one eylem button, the first dugme gets 1. Clicking it stores that number and
            // disposes the window.
            int no = dugmeler.size();
            return altaEkle(new Dugme(metin, tur), false, () -> kapat(no));
        }

        /** Isini yapip pencereyi acik birakan alt dugme. */
        Dugme eylem(String metin, DugmeTuru tur, Runnable is) {
            return altaEkle(new Dugme(metin, tur), false, is);
        }

        /** Alt cubugun soluna eylem dugmesi. */
        Dugme solEylem(String metin, Runnable is) {
            return altaEkle(new Dugme(metin, DugmeTuru.METIN), true, is);
        }

        /** Enter bu dugmeye basar. */
        Pencere varsayilan(Dugme d) {
            // Returns this so the call can be chained with odak, as mesajPenceresi does.
            dialog.getRootPane().setDefaultButton(d);
            return this;
        }

        /** Pencere acilinca odak bu bilesene gider. */
        Pencere odak(JComponent c) {
            // Read only when the window opens, so it has to be set before goster.
            odak = c;
            return this;
        }

        /** Alt cubukta kucuk klavye ipucu. */
        void ipucu(String metin) {
            // Hints go to the left side, after any solEylem buttons added earlier.
            sol.add(text(metin, INK_2, Agirlik.NORMAL, 11.5f));
            alt.setVisible(true);
        }

        /** Gosterir; modalsa kapanana kadar bekler. */
        int goster() {
            // Sizes and centers once, then raises the window, keeping it on top only if it already
            // is. For a modal dialog setVisible returns after closing, so the number is final; for
            // a modeless one it returns at once, normally with -1, and the result is read later
            // through secilen or kapaninca.
            hazirla();
            oneGetir(dialog, dialog.isAlwaysOnTop());
            dialog.setVisible(true);
            return secilen;
        }

        /** Kapanis numarasi; Esc ya da X ile kapandiysa -1. */
        int secilen() {
            return secilen;
        }

        void kapat(int i) {
            // secilen is set before dispose, so the kapanis callbacks that follow the close
            // already see the chosen number; volatile lets other threads read it.
            secilen = i;
            dialog.dispose();
        }

        /** Her kapanista (dugme, Esc, X, dispose) calisir. */
        void kapaninca(Runnable r) {
            kapanis.add(r);
        }

        /** Boyutlar ve ekranda ortalar; gostermez. */
        void hazirla() {
            // The guard fixes size and position on the first call only; later goster calls leave
            // the window where it is.
            if (hazir) return;
            hazir = true;
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
    }

    /** Tamam dugmeli ileti penceresi; kutu = {baslik, metin} (tur ile mesaj kutusu), null olabilir. */
    static Pencere mesajPenceresi(String ust, String baslik, String aciklama, Tur tur, String... kutu) {
        // A null type falls back to BILGI here, not NOTR. kutu[0] is the box title and an optional
        // kutu[1] its text; a null or empty kutu adds no box. Tamam is button 0, so goster returns
        // 0 when it is clicked and -1 for Esc or X.
        Pencere p = new Pencere("İmzanova", true);
        p.baslik(ust, baslik, aciklama);
        if (kutu != null && kutu.length > 0)
            p.ekle(mesajKutusu(tur == null ? Tur.BILGI : tur, kutu[0], kutu.length > 1 ? kutu[1] : null));
        Dugme tamam = p.dugme("Tamam", DugmeTuru.BIRINCIL);
        p.varsayilan(tamam).odak(tamam);
        return p;
    }

    /** Ileti penceresini her is parcacigindan acar, cagirani bekletmez; ekransiz ortamda bir sey yapmaz. */
    static void mesaj(String ust, String baslik, String aciklama, Tur tur, String... kutu) {
        // No window can be created in a headless environment, so the method returns without doing
        // anything. invokeLater builds and shows the window on the event thread, so a modal goster
        // blocks there and not in the caller.
        if (GraphicsEnvironment.isHeadless()) return;
        SwingUtilities.invokeLater(() -> mesajPenceresi(ust, baslik, aciklama, tur, kutu).goster());
    }

    /** Duz bildirim. */
    static void message(String baslik, String metin) {
        // The cast passes a null array rather than an array holding one null, so no message box is
        // added.
        mesaj(null, baslik, metin, null, (String[]) null);
    }
}
