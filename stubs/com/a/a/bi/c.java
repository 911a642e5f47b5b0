// Stand-in for the phone's runtime: Canvas, a full 240x320 screen.
package com.a.a.bi;

import java.awt.Graphics2D;

public abstract class c extends k {
    /** The screen is always full. */
    public void setFullScreenMode(boolean mode) {
    }

    /** Maps the arrow keys, fire and the digits 2, 8, 4, 6, 5 to UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8. */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -1: case 50: return 1;
            case -2: case 56: return 6;
            case -3: case 52: return 2;
            case -4: case 54: return 5;
            case -5: case 53: return 8;
            default: return 0;
        }
    }

    /**
     * On the calling thread, hands the queued keys to this canvas, if it is the current one, and then
     * paints it onto the screen, which keeps what earlier frames left there.
     */
    public final void repaint() {
        if (j.current != this) {
            return;
        }
        synchronized (j.SCREEN) {
            for (int[] key; (key = j.KEYS.poll()) != null; ) {
                if (key[1] != 0) {
                    keyPressed(key[0]);
                } else {
                    keyReleased(key[0]);
                }
            }
            Graphics2D g = j.SCREEN.createGraphics();
            paint(new o(g));
            g.dispose();
        }
        if (j.view != null) {
            j.view.repaint();
        }
    }

    protected abstract void paint(o g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }
}
