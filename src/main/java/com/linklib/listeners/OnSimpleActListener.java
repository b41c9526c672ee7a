/*
 * No-op base implementation of OnActListener, so a listener that cares about one callback, say
 * onAct, overrides only that one.
 */
package com.linklib.listeners;

import com.linklib.interfaces.OnActListener;

import java.io.File;

/** An OnActListener that ignores everything; extend it and override what you need. */
public class OnSimpleActListener implements OnActListener {
    @Override
    public void onAct(boolean success, String message) {
    }

    @Override
    public void onUpdate(File apk, String checkSum) {
    }

    @Override
    public void onToken() {
    }

    @Override
    public void onGetDataOver() {
    }
}
