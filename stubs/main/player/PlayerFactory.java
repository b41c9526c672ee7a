/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package player;

import trackselection.DefaultTrackSelector;

public class PlayerFactory {
    public static PlaybackPlayer create(RendererFactory renderersFactory, DefaultTrackSelector trackSelector) {
        return new PlaybackPlayer();
    }
}
