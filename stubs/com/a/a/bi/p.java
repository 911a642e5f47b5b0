// Stand-in for the phone's runtime: Image, backed by an AWT image.
package com.a.a.bi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class p {
    final BufferedImage img;

    private p(BufferedImage img) {
        this.img = img;
    }

    /** Loads an image from a resource of the program. */
    public static p cq(String path) throws IOException {
        InputStream in = p.class.getResourceAsStream(path);
        BufferedImage img = in == null ? null : ImageIO.read(in);
        if (img == null) {
            throw new IOException("no image " + path);
        }
        return new p(img);
    }

    /** A new mutable image, white as on a phone. */
    public static p z(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new p(img);
    }

    public o jC() {
        return new o(img.createGraphics());
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }
}
