/*
 * Immutable record of one channel, holding its id, display name and stream url, as the channel
 * list parser builds it.
 */
package com.data;

public class Chal {
    private final String channelId;
    private final String showName;
    private final String url;

    public Chal(String channelId, String showName, String url) {
        this.channelId = channelId;
        this.showName = showName;
        this.url = url;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getShowName() {
        return showName;
    }

    /** The stream's url, absolute or relative to the data host. */
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // For logs: all three fields on one line inside Chal[...].
        return String.format("Chal[%s %s %s]", channelId, showName, url);
    }
}
