/*
 * Small helpers that give views the focus and send empty messages to handlers.
 */
package com.example.cyplayback.huanqiu;

import android.os.Handler;
import android.view.View;

import com.linklib.utils.Utils;

public class ViewUtils {
    public static void clearFocus(View v) {
        v.clearFocus();
    }

    /** Makes v focusable, in touch mode too when inTouchMode is set, and gives it the focus. */
    public static void requestFocus(View v, boolean inTouchMode) {
        // requestFocus does nothing on a view that cannot take focus, so the view is made
        // focusable first.
        v.setFocusable(true);
        if (inTouchMode) {
            // In touch mode a view takes focus only when it is also focusable in touch mode.
            v.setFocusableInTouchMode(true);
        }
        v.requestFocus();
    }

    /** A null handler, as after onDestroy, gets nothing. */
    public static void sendMessage(Handler handler, int what) {
        Utils.sendMsg(handler, what);
    }
}
