// Stand-in for the phone's runtime: a helper that opens the program's resources.
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
    /** getResourceAsStream: null when there is no such resource */
    public static InputStream d(Class<?> owner, String path) {
        return owner.getResourceAsStream(path);
    }
}
