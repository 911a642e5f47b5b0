// Stand-in for the phone's runtime: Font, an AWT font sized as a phone's small, medium and large.
package com.a.a.bi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class l {
    private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    static final l DEFAULT = d(0, 0, 0);
    final Font font;
    private final FontMetrics metrics;

    private l(Font font) {
        this.font = font;
        metrics = SCRATCH.getFontMetrics(font);
    }

    // face: SYSTEM 0, MONOSPACE 32, PROPORTIONAL 64; style: PLAIN 0, BOLD 1, ITALIC 2 (as AWT's);
    // size: MEDIUM 0, SMALL 8, LARGE 16.
    public static l d(int face, int style, int size) {
        int px = size == 8 ? 12 : size == 16 ? 20 : 16;
        return new l(new Font(face == 32 ? Font.MONOSPACED : Font.DIALOG, style & 3, px));
    }

    public int getHeight() {
        return metrics.getHeight();
    }

    public int co(String s) {
        return metrics.stringWidth(s);
    }
}
