/*
 * Keeps the device's account current. init stores the keys, points the data host at the server url
 * and queues an activation on the single worker thread. Each successful answer fills UsrInfo and
 * schedules the next activation for when the token runs out, and every outcome is posted to the
 * registered OnActListeners. createHeaders builds the request headers for both servers,
 * fetchChalList sends the data-host ones, and both it and handleUpdateApp block the thread that
 * calls them.
 */
package app.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.linklib.data.UpdateApp;
import com.linklib.data.UsrInfo;
import com.linklib.interfaces.OnActListener;
import com.linklib.utils.HostUtil;
import com.linklib.utils.MLog;
import com.linklib.utils.OKHttpUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The account side: activates this device at the account server (the server url given to init),
 * asks again whenever the token runs out, reads the channel list from the data host and downloads
 * updates. All of it runs on one worker thread, in the order it was asked for. The server's answers
 * are described in the README, "Data".
 */
public class ActApi {
    private static final String TAG = "ActApi";
    /** onAct's message when the account server can't be reached or answers no JSON. */
    private static final String UNREACHABLE = "无法连接服务器";

    /**
     * One thread runs every activation and submitted task in turn, so a refresh never overlaps
     * another activation.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Copy-on-write lets the posted loop iterate while listeners are added or removed from another
     * thread.
     */
    private final List<OnActListener> actListeners = new CopyOnWriteArrayList<>();
    /** Outcomes reach the listeners on the main thread, after the activity that started them is set up. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String serverUrl;
    private String appId;
    private String appKey;
    private String appSecret;
    private String fileProviderAuthority;
    private String tag;
    private int code;
    /**
     * Volatile because the worker thread writes it while isActivated is read from other threads.
     */
    private volatile boolean activated;
    private Future<?> actFuture;

    public void init(Context ctx, String serverUrl, String appId, String appKey, String appSecret,
                     String fileProviderAuthority, String tag, boolean debug, int code) {
        this.context = ctx;
        this.serverUrl = serverUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.fileProviderAuthority = fileProviderAuthority;
        this.tag = tag;
        this.code = code;
        MLog.debug = debug;
        // The data host starts as the server url until something else sets it.
        HostUtil.Ins().setCurDataHost(serverUrl);
        // Cancelling first makes a repeated init replace any pending activation or refresh instead
        // of running both.
        cancelAct();
        actFuture = executor.submit(() -> activate(false));
    }

    /**
     * A refusal or failure clears the account and goes to onAct; so does the first success. A later
     * success, the token's refresh, goes to onToken. Each success asks again when its token runs out.
     */
    private void activate(boolean refresh) {
        String message = UNREACHABLE;
        long lifetime = -1;
        try {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tag", tag);
            params.put("code", String.valueOf(code));
            JSONObject answer = new JSONObject(OKHttpUtils.getIns().getJsonUrlStr(serverUrl + "/act",
                    createHeaders(context, true), params));
            // The server's msg is taken before the code is checked, so a refusal, or a success
            // answer that lacks a field, still reports the server's own text.
            message = answer.optString("msg", message);
            if (answer.optInt("code", -1) == 0) {
                // expires counts seconds: with 3600 the token is kept for an hour in UsrInfo, and
                // the next activation runs an hour from now.
                long expires = answer.getLong("expires");
                UsrInfo.Ins().set(answer.getString("uid"), answer.getString("token"), expires,
                        answer.getString("days"));
                lifetime = expires;
            }
        } catch (Exception e) {
            MLog.d(TAG, "activation failed " + e);
        }
        // Only a full success sets lifetime; an unreachable server, a body that is not JSON, a
        // non-zero code or a missing field all leave it at -1.
        activated = lifetime >= 0;
        if (activated) {
            actFuture = executor.schedule(() -> activate(true), lifetime, TimeUnit.SECONDS);
        } else {
            // Clearing the account makes UsrInfo report the token as expired and gives the data
            // host empty user headers.
            UsrInfo.Ins().set("", "", 0, "0");
        }
        // Final copies are needed for the lambda, and they keep this run's result even if a later
        // activation changes activated before the post runs.
        boolean success = activated;
        String answer = message;
        main.post(() -> {
            for (OnActListener l : actListeners) {
                if (success && refresh) {
                    l.onToken();
                } else {
                    l.onAct(success, answer);
                }
            }
        });
    }

    private void cancelAct() {
        if (actFuture != null) {
            // cancel(true) also interrupts an activation that is already running.
            actFuture.cancel(true);
            actFuture = null;
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }

    public void addActListener(OnActListener listener) {
        if (listener != null && !actListeners.contains(listener)) {
            actListeners.add(listener);
        }
    }

    public void delActListener(OnActListener listener) {
        actListeners.remove(listener);
    }

    public List<OnActListener> getActListeners() {
        // This is the live list, not a copy, so changing it changes who is told.
        return actListeners;
    }

    public int getActListenerCount() {
        return actListeners.size();
    }

    public Future<?> submit(Runnable task) {
        // The task runs after whatever is already queued ahead of it on the worker thread.
        return executor.submit(task);
    }

    /** Cancels the pending activation or token refresh; the worker stays for what is submitted after. */
    public void stop() {
        cancelAct();
    }

    public void clearCaches(Context ctx) {
        // Only the listeners are dropped; the account and any scheduled activation stay.
        actListeners.clear();
    }

    /** The account server gets the app's keys; the data host gets the account's user id and token. */
    public ArrayMap<String, String> createHeaders(Context ctx, boolean forAccount) {
        ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put("X-App-Id", appId);
        // String.valueOf turns a missing ANDROID_ID into the text "null" rather than a null header
        // value.
        headers.put("X-Device", String.valueOf(Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID)));
        if (forAccount) {
            headers.put("X-App-Key", appKey);
            headers.put("X-App-Secret", appSecret);
        } else {
            // These are empty strings until an activation succeeds, and again after one fails.
            headers.put("X-Uid", UsrInfo.Ins().getUsrID());
            headers.put("X-Token", UsrInfo.Ins().getUsrTOKEN());
        }
        return headers;
    }

    /** The channel list of this type from the data host, or null on failure. */
    public String fetchChalList(String type) {
        // A type of tv asks for /chal/tv.json under the current data host; the call blocks, so it
        // must run off the main thread, for instance through submit.
        return OKHttpUtils.getIns().getJsonUrlStr(String.format("%s/chal/%s.json",
                HostUtil.Ins().getCurDataHost(), type), createHeaders(context, false), null);
    }

    /** Downloads the update's APK into the app's storage, then tells the listeners; no url, nothing. */
    public void handleUpdateApp(Context ctx, UpdateApp app) {
        if (TextUtils.isEmpty(app.getUrl())) {
            return;
        }
        // The file is named after the package, so it overwrites an earlier download of the same
        // update.
        File apk = new File(ctx.getFilesDir(), app.getPackageName() + ".apk");
        // Blocks until the whole file is saved, and the listeners are then called on this same
        // thread, not posted to the main one.
        String md5 = OKHttpUtils.getIns().download(app.getUrl(), apk);
        if (md5 != null) {
            for (OnActListener l : actListeners) {
                l.onUpdate(apk, md5);
            }
        }
    }
}
