/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package player;

import java.io.IOException;

public class PlaybackException extends Exception {
    /** 0: the source failed; getSourceError() tells how. */
    public final int type;

    public PlaybackException(int type, IOException sourceError) {
        super(sourceError);
        this.type = type;
    }

    public IOException getSourceError() {
        return (IOException) getCause();
    }
}
