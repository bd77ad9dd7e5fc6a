/*
 * Draws small one-colour icons in code for Swing: of builds an immutable Ikon from a name, a pixel
 * size and a colour, and paintIcon maps the name to a fixed set of strokes and fills laid out on a
 * 24 by 24 grid. The grid is scaled to the requested size at paint time, so one drawing serves
 * every size. yol turns coordinate lists into polylines for the check mark and the warning
 * triangle.
 */
package com.jaldano.imza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Kodla cizilen tek renkli ikonlar. Her ikon 24 x 24'luk bir izgarada cizilip istenen boyuta
 * olceklenir; bilinmeyen ad duz bir daire cizer.
 */
public final class Ikon implements Icon {

    private final String ad;
    private final int boyut;
    private final Color renk;

    private Ikon(String ad, int boyut, Color renk) {
        // A null name becomes the empty string, so the string switch in paintIcon never receives
        // null; it then falls to the default plain circle.
        this.ad = ad == null ? "" : ad;
        this.boyut = boyut;
        this.renk = renk;
    }

    /** ad: kart, bilgi, onay, hata, yasak, uyari, kilit, nokta. */
    public static Icon of(String ad, int boyut, Color renk) {
        // Nothing is validated here: any name is accepted, and an unknown one only shows up as the
        // plain circle when painted.
        return new Ikon(ad, boyut, renk);
    }

    @Override public int getIconWidth() { return boyut; }

    @Override public int getIconHeight() { return boyut; }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy of the caller's Graphics, so the hints, translation, scale, colour and
        // stroke set below do not leak back to the component.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.translate(x, y);
        // Maps grid units to pixels: with boyut 16 the factor is 16 / 24 ≈ 0.667, so the 18-unit
        // circle becomes 12 px and the 2-unit stroke about 1.33 px.
        g2.scale(boyut / 24.0, boyut / 24.0);
        g2.setColor(renk);
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Shared outline: an 18-unit circle centred on the grid's middle point (3 + 9 = 12, 12),
        // reused by most cases and by the default.
        Ellipse2D daire = new Ellipse2D.Float(3, 3, 18, 18);
        switch (ad) {
            case "kart" -> {
                // Akilli kart: govde ve cip
                g2.draw(new RoundRectangle2D.Float(2.5f, 5.5f, 19, 13, 5, 5));
                // The chip is filled rather than stroked, so it reads as a solid block inside the
                // outlined body.
                g2.fill(new RoundRectangle2D.Float(5.5f, 9f, 5.5f, 4.5f, 2, 2));
                g2.draw(new Line2D.Float(14, 15, 18, 15));
            }
            case "bilgi" -> {
                g2.draw(daire);
                g2.draw(new Line2D.Float(12, 11, 12, 16.5f));
                g2.fill(new Ellipse2D.Float(10.8f, 6.6f, 2.4f, 2.4f));
            }
            case "onay" -> {
                g2.draw(daire);
                g2.draw(yol(8, 12.3f, 10.8f, 15.1f, 16.2f, 9.4f));
            }
            case "hata" -> {
                g2.draw(daire);
                g2.draw(new Line2D.Float(9, 9, 15, 15));
                g2.draw(new Line2D.Float(15, 9, 9, 15));
            }
            case "yasak" -> {
                g2.draw(daire);
                g2.draw(new Line2D.Float(6.6f, 17.4f, 17.4f, 6.6f));
            }
            case "uyari" -> {
                Path2D ucgen = yol(12, 3.5f, 21.2f, 19.8f, 2.8f, 19.8f);
                // Only the triangle is closed; the check mark from yol stays an open line.
                ucgen.closePath();
                g2.draw(ucgen);
                g2.draw(new Line2D.Float(12, 9.5f, 12, 13.8f));
                g2.fill(new Ellipse2D.Float(10.8f, 15.6f, 2.4f, 2.4f));
            }
            case "kilit" -> {
                g2.draw(new RoundRectangle2D.Float(5, 10.5f, 14, 10, 4, 4));
                // Upper half (0 to 180 degrees) of an 8 by 9 ellipse whose centre height is 3.5 +
                // 4.5 = 8, so the two legs drawn next start exactly at the arc ends, x 8 and 16,
                // and run down to the body top at 10.5.
                g2.draw(new Arc2D.Float(8, 3.5f, 8, 9, 0, 180, Arc2D.OPEN));
                g2.draw(new Line2D.Float(8, 8, 8, 10.5f));
                g2.draw(new Line2D.Float(16, 8, 16, 10.5f));
                g2.fill(new Ellipse2D.Float(10.8f, 14.3f, 2.4f, 2.4f));
            }
            case "nokta" -> {
                g2.draw(daire);
                g2.fill(new Ellipse2D.Float(8, 8, 8, 8));
            }
            // Any name outside the cases, including the empty string from a null name, draws just
            // the circle.
            default -> g2.draw(daire);
        }
        // Releases the copy made at the start; the caller's Graphics keeps its own settings.
        g2.dispose();
    }

    /** Noktalardan acik bir cizgi yolu: x1, y1, x2, y2, ... */
    private static Path2D yol(float... n) {
        // Expects an even count of at least two values: the first pair is the start point and each
        // following pair adds a straight segment; an odd count fails on the missing last y.
        Path2D.Float p = new Path2D.Float();
        p.moveTo(n[0], n[1]);
        for (int i = 2; i < n.length; i += 2) p.lineTo(n[i], n[i + 1]);
        return p;
    }
}
