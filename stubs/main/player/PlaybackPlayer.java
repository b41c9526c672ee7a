/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import media.MediaSource;

/**
 * prepare() reports buffering, opens the source on a thread of its own, reports ready and reads the
 * stream to its end; a failure to open or read is a source error (type 0) with the IOException.
 * The position runs on the device clock while ready and playWhenReady. Events come on the thread
 * that made the player, and only for the latest prepare.
 */
public class PlaybackPlayer {
    private final Handler events = new Handler(Looper.myLooper());
    private final List<PlayerEvents> listeners = new CopyOnWriteArrayList<>();
    private volatile int generation;
    private boolean playWhenReady;
    private int windowIndex;
    private long position;
    private long readySince = -1;

    public void addListener(PlayerEvents listener) {
        listeners.add(listener);
    }

    /** No renderer, so these hear nothing. */
    public void addVideoDebugListener(Object listener) {
    }

    public void addAudioDebugListener(Object listener) {
    }

    public void addMetadataOutput(Object listener) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        position = getCurrentPosition();
        readySince = readySince < 0 ? -1 : SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        return position + (readySince >= 0 && playWhenReady ? SystemClock.elapsedRealtime() - readySince : 0);
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        position = positionMs;
        readySince = readySince < 0 ? -1 : SystemClock.elapsedRealtime();
        report(generation, () -> listeners.forEach(l -> l.onPositionDiscontinuity(1)));
    }

    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        position = resetPosition ? 0 : getCurrentPosition();
        windowIndex = resetPosition ? 0 : windowIndex;
        readySince = -1;
        int id = ++generation;
        report(id, () -> listeners.forEach(l -> l.onPlayerStateChanged(playWhenReady, 2)));
        new Thread(() -> {
            try (InputStream stream = source.open()) {
                report(id, () -> {
                    readySince = SystemClock.elapsedRealtime();
                    listeners.forEach(l -> l.onPlayerStateChanged(playWhenReady, 3));
                });
                byte[] buffer = new byte[8192];
                while (id == generation && stream.read(buffer) != -1) {
                }
            } catch (IOException e) {
                report(id, () -> {
                    position = getCurrentPosition();
                    readySince = -1;
                    listeners.forEach(l -> l.onPlayerError(new PlaybackException(0, e)));
                });
            }
        }).start();
    }

    public void release() {
        generation++;
        listeners.clear();
    }

    private void report(int id, Runnable event) {
        events.post(() -> {
            if (id == generation) {
                event.run();
            }
        });
    }
}
