/*
 * Application class that keeps itself in a static field, so other code can reach the context and
 * resources without one, and builds the player's HTTP data source factory with a user agent naming
 * the app.
 */
package com.forcetech.android.videoplayer;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import datasource.BandwidthMeter;
import datasource.DataSource;

public class AppMain extends Application {
    private static AppMain app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Context getAppCtx() {
        // Null until onCreate has run, so every static here assumes the application has started.
        return app;
    }

    public static Resources getAppRes() {
        return app.getResources();
    }

    /** No extension renderers are bundled with the app. */
    public static boolean useExtensionRenderers() {
        return false;
    }

    /** The player's HTTP data sources, sent with the app's user agent. */
    public static DataSource.DataSourceFactory buildDataSourceFactory(BandwidthMeter bandwidthMeter) {
        // For a package a.b on release R this gives "a.b (Linux;Android R)".
        String userAgent = String.format("%s (Linux;Android %s)", app.getPackageName(), Build.VERSION.RELEASE);
        return new DataSource.DataSourceFactory(userAgent, bandwidthMeter);
    }
}
