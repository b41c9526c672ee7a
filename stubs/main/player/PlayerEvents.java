/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package player;

import source.TrackGroupArray;
import trackselection.TrackSelections;

public interface PlayerEvents {
    /** playbackState 2: buffering, 3: ready. */
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    /** reason 1: a seek. */
    void onPositionDiscontinuity(int reason);

    void onTracksChanged(TrackGroupArray trackGroups, TrackSelections trackSelections);

    void onPlayerError(PlaybackException error);

    abstract class EventAdapter implements PlayerEvents {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelections trackSelections) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
        }
    }
}
