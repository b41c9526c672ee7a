/*
 * Process-wide account record, written by ActApi's worker thread and read from others, which is
 * why every method is synchronized.
 */
package com.linklib.data;

/** The account of this device, as the account server's last answer gave it. */
public class UsrInfo {
    private static final UsrInfo INS = new UsrInfo();
    private String usrID = "";
    private String usrTOKEN = "";
    private String expire = "0";
    private long tokenEnd;

    public static UsrInfo Ins() {
        return INS;
    }

    public synchronized void set(String usrID, String usrTOKEN, long lifetimeSeconds, String expire) {
        this.usrID = usrID;
        this.usrTOKEN = usrTOKEN;
        this.expire = expire;
        // Stores the end time, not the lifetime: a lifetime of 3600 seconds set now ends the token
        // 3,600,000 ms later.
        tokenEnd = System.currentTimeMillis() + lifetimeSeconds * 1000;
    }

    public synchronized String getUsrID() {
        return usrID;
    }

    public synchronized String getUsrTOKEN() {
        return usrTOKEN;
    }

    /** The days left on the account, as text. */
    public synchronized String getExpire() {
        return expire;
    }

    public synchronized boolean tokenExpired() {
        // An empty token, as after a failed activation, counts as expired whatever the end time.
        return usrTOKEN.isEmpty() || System.currentTimeMillis() >= tokenEnd;
    }
}
