// Stand-in for the phone's runtime: MIDlet. The launcher calls o() (startApp) and waits for lc().
package javax.microedition.midlet;

public abstract class MIDlet {
    /** Set by lc() (notifyDestroyed), which also wakes threads waiting on this MIDlet. */
    public volatile boolean destroyed;

    public abstract void o();

    public abstract void p();

    public abstract void c(boolean unconditional);

    public final void lc() {
        synchronized (this) {
            destroyed = true;
            notifyAll();
        }
    }
}
