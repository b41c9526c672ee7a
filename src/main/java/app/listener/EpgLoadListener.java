/*
 * Callback interface for a finished programme load, called with the list keyed by index.
 */
package app.listener;

import android.util.SparseArray;

import com.data.EpgObj;

/**
 * Hears the programmes of one channel and date once EpgManager has them, on its own thread. The
 * list is null when no channel was given.
 */
public interface EpgLoadListener {
    void onEpgLoaded(SparseArray<EpgObj> epgs);
}
