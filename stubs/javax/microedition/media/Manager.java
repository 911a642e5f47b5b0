// Stand-in for the phone's runtime: Manager, which makes players.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
    /** createPlayer: reads the whole stream; the player plays nothing. */
    public static Player a(InputStream stream, String type) throws IOException {
        stream.readAllBytes();
        return new Player();
    }
}
