/*
 * Base activity that tracks whether it has been stopped, setting the flag after the framework's
 * onStop and clearing it after onStart.
 */
package com.example.cyplayback.huanqiu;

import android.app.Activity;

public class BaseActivity extends Activity {
    /** True from onStop until the next onStart, so a subclass can tell a restart in its onStart. */
    protected boolean execStoped;

    @Override
    protected void onStart() {
        super.onStart();
        execStoped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        execStoped = true;
    }
}
