/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import player.PlaybackPlayer;
import player.PlaybackPreparer;

/** A plain frame where the video would be: it draws no picture and no controller. */
public class PlayerView extends FrameLayout {
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseController(boolean useController) {
    }

    /**
     * Ignores the player, unlike ExoPlayer's PlayerView, which shows that player's video.
     */
    public void setPlayer(PlaybackPlayer player) {
    }

    public void setPlaybackPreparer(PlaybackPreparer preparer) {
    }
}
