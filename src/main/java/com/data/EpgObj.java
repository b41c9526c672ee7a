/*
 * Immutable programme entry made by the programme parser; both times stay as the server's text and
 * are never parsed here.
 */
package com.data;

/** One programme; the stream of its channel between the two timestamps. */
public class EpgObj {
    private final String showName;
    private final String playTimestamp;
    private final String endTimestamp;

    public EpgObj(String showName, String playTimestamp, String endTimestamp) {
        this.showName = showName;
        this.playTimestamp = playTimestamp;
        this.endTimestamp = endTimestamp;
    }

    public String getShowName() {
        return showName;
    }

    /**
     * Paired with the end time, it marks the stretch of the channel's stream to play.
     */
    public String getPlayTimestamp() {
        return playTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }
}
