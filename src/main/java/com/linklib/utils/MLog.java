/*
 * d passes a message to Log.d only while debug is set; debug is volatile so the worker thread sees
 * a change.
 */
package com.linklib.utils;

import android.util.Log;

/** Debug logging, on only when ActApi was started with debug. */
public class MLog {
    public static volatile boolean debug;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
