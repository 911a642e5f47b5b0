// Stand-in for the phone's runtime: Graphics, drawing with AWT. Anchors as MIDP's: 0 is TOP|LEFT;
// HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64.
package com.a.a.bi;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class o {
    private final Graphics2D g;

    o(Graphics2D g) {
        this.g = g;
        g.setColor(Color.BLACK);
        g.setFont(l.DEFAULT.font);
    }

    /** drawString */
    public void a(String s, int x, int y, int anchor) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        x -= (anchor & 1) != 0 ? w / 2 : (anchor & 8) != 0 ? w : 0;
        y += (anchor & 64) != 0 ? 0 : (anchor & 32) != 0 ? -fm.getDescent() : fm.getAscent();
        g.drawString(s, x, y);
    }

    /** drawImage */
    public void a(p img, int x, int y, int anchor) {
        int w = img.img.getWidth(), h = img.img.getHeight();
        x -= (anchor & 1) != 0 ? w / 2 : (anchor & 8) != 0 ? w : 0;
        y -= (anchor & 2) != 0 ? h / 2 : (anchor & 32) != 0 ? h : 0;
        g.drawImage(img.img, x, y, null);
    }

    /** setFont */
    public void a(l font) {
        g.setFont(font.font);
    }

    /** clipRect: intersects the clip */
    public void c(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /** drawLine */
    public void d(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** setColor */
    public void e(int r, int gr, int b) {
        g.setColor(new Color(r, gr, b));
    }

    /** drawRect */
    public void e(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** fillRect */
    public void f(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** setClip: replaces the clip */
    public void g(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb));
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }
}
