/*
 * Helpers that post messages to a Handler, skipping a null one, and write text to a file in the
 * app's storage.
 */
package com.linklib.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import okio.BufferedSink;
import okio.Okio;

public class Utils {
    private static final String TAG = "Utils";

    /** A null handler, as after its activity is gone, gets nothing. */
    public static void sendMsg(Handler handler, int what) {
        sendMsg(handler, null, what);
    }

    public static void sendMsg(Handler handler, Object obj, int what) {
        if (handler != null) {
            // The message comes from the handler's pool and goes to the end of its queue; obj may
            // be null.
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /** Writes text to the file name in the app's storage. */
    public static void saveDataToSD(Context ctx, String name, String text) {
        // The file is created or overwritten; a failure is only logged, so the caller cannot tell.
        try (BufferedSink sink = Okio.buffer(Okio.sink(new File(ctx.getFilesDir(), name)))) {
            // The text is written as UTF-8.
            sink.writeUtf8(text);
        } catch (Exception e) {
            MLog.d(TAG, name + " " + e);
        }
    }
}
