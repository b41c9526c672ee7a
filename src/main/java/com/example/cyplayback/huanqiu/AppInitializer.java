/*
 * Passes the application, not the activity, to utilcode, so any later call with another activity
 * passes the same object.
 */
package com.example.cyplayback.huanqiu;

import android.app.Activity;

/** What the libraries need from the app once its first activity is up. */
public class AppInitializer {
    public static void init(Activity activity) {
        // AdaptScreenUtils reads the application from utilcode
        com.blankj.utilcode.util.Utils.init(activity.getApplication());
    }
}
