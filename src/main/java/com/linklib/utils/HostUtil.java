/*
 * Process-wide holder of the current data host, set by ActApi.init; it is volatile because it is
 * read on threads other than the one that sets it.
 */
package com.linklib.utils;

/** Where the data (channel list, programmes, streams, updates) comes from. */
public class HostUtil {
    private static final HostUtil INS = new HostUtil();
    private volatile String curDataHost;

    public static HostUtil Ins() {
        return INS;
    }

    public String getCurDataHost() {
        return curDataHost;
    }

    public void setCurDataHost(String curDataHost) {
        this.curDataHost = curDataHost;
    }
}
