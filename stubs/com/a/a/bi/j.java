// Stand-in for the phone's runtime: Display. It holds the screen and the queue of keys, which the
// launcher and tests use: they read SCREEN and send keys with queueKey.
package com.a.a.bi;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.microedition.midlet.MIDlet;

public class j {
    /** What is on the screen; lock it while reading, as repaint() does while drawing. */
    public static final BufferedImage SCREEN = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    /** Repainted after each frame when set (the launcher's window). */
    public static volatile Component view;
    static final ConcurrentLinkedQueue<int[]> KEYS = new ConcurrentLinkedQueue<int[]>();
    static volatile k current;
    private static final j DISPLAY = new j();

    public static j a(MIDlet midlet) {
        return DISPLAY;
    }

    /** setCurrent */
    public void a(k next) {
        current = next;
        if (next instanceof c) {
            ((c) next).showNotify();
        }
    }

    /** Queues a key press or release (phone key codes); the current canvas gets it before it next paints. */
    public static void queueKey(int keyCode, boolean pressed) {
        KEYS.add(new int[] {keyCode, pressed ? 1 : 0});
    }
}
