package com.linklib.interfaces;

import java.io.File;

/** Hears the account side (ActApi): activation, downloaded updates, token refreshes, scanned data. */
public interface OnActListener {
    /** The activation's answer: on refusal the server's message, or an error text when it can't be reached. */
    void onAct(boolean success, String message);

    /** An update was downloaded to apk; checkSum is its MD5. */
    void onUpdate(File apk, String checkSum);

    /** The token ran out and a new one came. */
    void onToken();

    /** The channel list has been scanned. */
    void onGetDataOver();
}
