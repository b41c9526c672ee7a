/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package player;

import android.content.Context;

/** No renderer stands behind it. */
public class RendererFactory {
    public RendererFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
