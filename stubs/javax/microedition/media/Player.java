// Stand-in for the phone's runtime: Player. It keeps MIDP's states and loop count and plays nothing.
package javax.microedition.media;

public class Player {
    private static final int CLOSED = 0, UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400;
    private int state = UNREALIZED;
    private int loopCount = 1;

    Player() {
    }

    public int getState() {
        return state;
    }

    /** realize */
    public void kC() {
        open();
        state = Math.max(state, REALIZED);
    }

    /** prefetch */
    public void kD() {
        open();
        state = Math.max(state, PREFETCHED);
    }

    public void start() {
        open();
        state = STARTED;
    }

    public void stop() {
        open();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    /** setLoopCount, -1 for ever */
    public void bJ(int count) {
        open();
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        loopCount = count;
    }

    public void close() {
        state = CLOSED;
    }

    /** deallocate */
    public void kE() {
        open();
        state = Math.min(state, REALIZED);
    }

    private void open() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }
}
