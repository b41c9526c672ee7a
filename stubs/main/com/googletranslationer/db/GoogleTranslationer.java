/* Stand-in for the outside translation library (not served here): called members only. */
package com.googletranslationer.db;

import android.content.Context;

/** Has no translations to load: init only marks it ready. */
public class GoogleTranslationer {
    private static final GoogleTranslationer INS = new GoogleTranslationer();
    private volatile boolean inited;

    public static GoogleTranslationer Ins() {
        return INS;
    }

    public void init(Context context, boolean online, boolean force) {
        inited = true;
    }

    public boolean isInited() {
        return inited;
    }
}
