/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package util;

import android.util.Log;

import player.PlaybackException;
import player.PlayerEvents;
import source.SourceEventListener;
import trackselection.DefaultTrackSelector;

/** Logs the player's states and errors. */
public class EventLogger extends PlayerEvents.EventAdapter implements SourceEventListener {
    private static final String TAG = "EventLogger";

    public EventLogger(DefaultTrackSelector trackSelector) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state " + playWhenReady + " " + playbackState);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "playerFailed", error);
    }
}
