/*
 * A single process-wide manager loads a channel list and per-day programme guides on background
 * tasks and keeps them in memory. startScan must run first: its task builds the last seven dates,
 * creates the guide cache, fetches and parses the channel list, then notifies the inherited
 * activity listeners. fetchEpg then returns cached guide entries for one channel and date, or
 * downloads and caches them, and passes the result to every registered EpgLoadListener. Other
 * tasks check for an app update, look up the country code and start translation, reporting through
 * a Handler. Each task keeps its Future so that a repeat request or stop() can cancel it.
 */
package app.epg;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.data.Chal;
import com.data.ChalDate;
import com.data.EpgObj;
import com.forcetech.android.videoplayer.AppMain;
import com.googletranslationer.db.GoogleTranslationer;
import com.linklib.data.UpdateApp;
import com.linklib.interfaces.OnActListener;
import com.linklib.utils.HostUtil;
import com.linklib.utils.MLog;
import com.linklib.utils.OKHttpUtils;
import com.linklib.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.listener.EpgLoadListener;
import android.util.ArrayMap;
import app.parser.ChalListParser;
import app.parser.UpdateUrlParser;
import app.base.ActApi;
import app.epgparser.EpgParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class EpgManager extends ActApi {
    private static final String TAG = "EpgManager";
    /**
     * Set only by the scan task: true when the parsed list has at least one channel and dayCount
     * is positive.
     */
    private boolean chalValid = false;

    /**
     * Guide cache keyed by channel id, then by the date string the caller passes to fetchEpg. It
     * is created only by the scan task, so fetchEpg depends on a finished scan.
     */
    private ArrayMap<String, ArrayMap<String, SparseArray<EpgObj>>> epgCache;
    private SparseArray<Chal> chals;
    private SparseArray<ChalDate> chalDates;

    private List<EpgLoadListener> epgListeners = new ArrayList<>();
    /**
     * Mirrors epgListeners.size(). add, del and clearCaches keep it in step, and EpgFetchTask
     * loops up to this count.
     */
    private int epgListenerCount = 0;
    private static EpgManager instance;
    /**
     * Blocks overlapping scans. It is cleared by ChalListScanTask.releaseRefs and by stop().
     */
    private boolean scanning;
    /**
     * The latest Future of each task kind, kept so the next request or stop() can cancel it.
     */
    private Future<?> updateFuture;
    private Future<?> translateFuture;
    private Future<?> scanFuture;

    public Future<?> locationFuture;
    private int chalCount;
    private int dayCount;

    private EpgManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static EpgManager getInstance() {
        if (instance == null) {
            synchronized (EpgManager.class) {
                if (instance == null) {
                    instance = new EpgManager();
                }
            }
        }
        return instance;
    }

    /**
     * cancel(true) also interrupts a running task. Nulling the field makes a repeat call a no-op.
     */
    private void cancelUpdate() {
        if (updateFuture != null) {
            updateFuture.cancel(true);
            updateFuture = null;
        }
    }

    private void cancelTranslate() {
        if (translateFuture != null) {
            translateFuture.cancel(true);
            translateFuture = null;
        }
    }

    private void cancelScan() {
        if (scanFuture != null) {
            scanFuture.cancel(true);
            scanFuture = null;
        }
    }

    /**
     * scanning is reset here because a scan cancelled before it starts never reaches its own
     * finally, and startScan would then refuse to run again.
     */
    @Override
    public void stop() {
        super.stop();
        cancelTranslate();
        scanning = false;
        cancelScan();
        cancelUpdate();
        cancelLocation();
    }

    @Override
    public synchronized void clearCaches(Context ctx) {
        super.clearCaches(ctx);
        if (epgListeners != null) {
            epgListeners.clear();
            epgListenerCount = 0;
        }
        if (chals != null) {
            chals.clear();
            chals = null;
        }
        if (chalDates != null) {
            chalDates.clear();
            chalDates = null;
        }
        if (epgCache != null) {
            epgCache.clear();
            epgCache = null;
        }
    }


    public synchronized void addOnEpgListener(EpgLoadListener listener) {
        if (listener == null) return;
        // indexOf compares with equals, so a listener already present is not added twice.
        int ix = this.epgListeners.indexOf(listener);
        if (ix < 0) {
            this.epgListeners.add(listener);
            epgListenerCount++;
        }
    }

    public synchronized void delOnEpgListener(EpgLoadListener listener) {
        if (listener == null) return;
        int ix = this.epgListeners.indexOf(listener);
        if (ix >= 0) {
            this.epgListeners.remove(listener);
            epgListenerCount--;
        }
    }


    public void checkUpdate(Context ctx) {
        cancelUpdate();
        // The previous check is cancelled first, so only the latest one runs.
        updateFuture = submit(new UpdateCheckTask(this, ctx));
    }

    public void lookupCountry(Handler handler) {
        cancelLocation();
        locationFuture = submit(new LocationLookupTask(handler));
    }

    public void startTranslate(Context ctx, Handler handler) {
        cancelTranslate();
        translateFuture = submit(new TranslationInitTask(this, ctx, handler));
    }


    public void startScan() {
        // Calls made while a scan is running are ignored. The flag is set before submitting so a
        // quick second call also returns.
        if (scanning) return;
        scanning = true;
        scanFuture = submit(new ChalListScanTask(this));
    }


    public void cancelLocation() {
        if (locationFuture != null) {
            locationFuture.cancel(true);
            locationFuture = null;
        }
    }

    public void fetchEpg(String cid, String curDate) {
        MLog.d(TAG, "updateEpg " + cid + " " + curDate);
        // No Future is kept, so stop() does not cancel fetches, and several can run at the same
        // time.
        submit(new EpgFetchTask(this, cid, curDate));

    }

    /**
     * Returns the live array, not a copy. It is null before the first scan and after clearCaches.
     */
    public SparseArray<Chal> getChals() {
        return chals;
    }

    public SparseArray<ChalDate> getChalDates() {
        return chalDates;
    }


    public boolean isChalValid() {
        return chalValid;
    }


    /**
     * Static, so it holds no manager reference. Any failure is only printed, and in that case the
     * handler receives nothing.
     */
    public static class LocationLookupTask implements Runnable {
        String result = null;
        String countryCode = null;
        private Handler handler;

        public LocationLookupTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                OkHttpClient httpClient = new OkHttpClient();
                result = httpClient.newCall(new Request.Builder().url("https://api.myip.la/en?json").build()).execute().body().string();
                Log.d(TAG, "result=" + result);
                JSONObject root = new JSONObject(result);
                // The location field is read as a string and then parsed as a second JSON object.
                JSONObject location = new JSONObject(root.getString("location"));
                countryCode = location.getString("country_code");
                // Passes the country code with 5 to Utils.sendMsg.
                Utils.sendMsg(handler, countryCode, 5);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                releaseRefs();
            }
        }

        public void releaseRefs() {
            this.handler = null;
        }
    }

    private class EpgFetchTask implements Runnable {
        private EpgManager manager;
        private String cid, curDate;

        public EpgFetchTask(EpgManager manager, String cid, String curDate) {
            this.manager = manager;
            this.cid = cid;
            this.curDate = curDate;
        }

        @Override
        public void run() {
            if (manager == null) {
                return;
            }
            SparseArray<EpgObj> objs = null;
            // With an empty channel id or date no lookup happens, and listeners receive null.
            if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(curDate)) {
                ArrayMap<String, SparseArray<EpgObj>> caches = manager.epgCache.get(cid);
                int ssize = caches == null ? 0 : caches.size();
                // A missing or empty per-channel map is replaced with a fresh one, then read back
                // for use below.
                if (ssize <= 0) {
                    manager.epgCache.put(cid, new ArrayMap<>());
                    caches = manager.epgCache.get(cid);
                }

                objs = caches.get(curDate);
                // -1 marks a date that has never been fetched. An array cached with size 0 still
                // counts as a hit, so a date with no entries is not fetched again.
                ssize = objs == null ? -1 : objs.size();
                if (ssize < 0) {
                    String epgUrl = String.format("%s/dvr/mt9txb8x/epg/%s/%s.json", HostUtil.Ins().getCurDataHost(), cid, curDate);
                    ArrayMap<String, String> headers = manager.createHeaders(AppMain.getAppCtx(), false);
                    String html = OKHttpUtils.getIns().getJsonUrlStr(epgUrl, headers, null);
                    Log.d(TAG, String.format("epgUrl=%s datas=%s", epgUrl, html));
                    EpgParser parser = new EpgParser();
                    parser.parse(html);
                    // Stored before notifying, so later requests for the same channel and date are
                    // served from the cache.
                    caches.put(curDate, parser.getEpgs());
                    Log.d(TAG, "parse epg over " + parser.getEpgCount());
                    objs = parser.getEpgs();
                }
            }
            // Dispatch holds the manager lock, like add and del, so the list cannot change during
            // the loop. Listeners run on this worker thread.
            synchronized (manager) {
                for (int i = 0; i < manager.epgListenerCount; i++) {
                    manager.epgListeners.get(i).onEpgLoaded(objs);
                }
            }
            this.manager = null;
        }
    }

    private static class ChalListScanTask implements Runnable {
        private EpgManager manager;

        public ChalListScanTask(EpgManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {
                // The old guide and channel data are cleared, and a fresh cache is installed
                // before the dates are built.
                if (manager.epgCache != null) {
                    manager.epgCache.clear();
                }
                if (manager.chals != null) {
                    manager.chals.clear();
                }
                manager.epgCache = new ArrayMap<>();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                Calendar calendar = Calendar.getInstance();
                ChalDate cd;
                manager.chalDates = new SparseArray<>();
                cd = new ChalDate();
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 gives 0 to
                // 6, with Sunday as 0.
                cd.setWeekId(calendar.get(Calendar.DAY_OF_WEEK) - 1);
                cd.setDate(sdf.format(calendar.getTime()));
                manager.chalDates.put(0, cd);

                // Index 0 is today and index i is i days earlier. Each pass moves the calendar
                // back one day, so index 6 is six days ago, giving seven entries in all.
                for (int i = 1; i < 7; i++) {
                    calendar.add(Calendar.DATE, -1);
                    cd = new ChalDate();
                    cd.setWeekId(calendar.get(Calendar.DAY_OF_WEEK) - 1);
                    cd.setDate(sdf.format(calendar.getTime()));
                    manager.chalDates.put(i, cd);
                }
                manager.dayCount = 7;
                // getInstance() returns this same singleton, so this is the manager's own
                // fetchChalList.
                String valStr = EpgManager.getInstance().fetchChalList("1-1-8");
                Log.d(TAG, String.format("ScanChalListTask valStr = %s", valStr));
                ChalListParser parser = new ChalListParser();
                parser.parse(valStr);

                // The raw list text is written to chalList.txt only when it is non-empty.
                if (!TextUtils.isEmpty(valStr)) {
                    Utils.saveDataToSD(AppMain.getAppCtx(), "chalList.txt", valStr);
                }
                if (manager != null) {
                    manager.chals = parser.getChals();
                    manager.chalCount = parser.getChalCount();
                    manager.chalValid = manager.chalCount > 0 && manager.dayCount > 0;
                    // Inherited activity listeners are told the channel data is ready through
                    // onGetDataOver.
                    int listenerCount = manager.getActListenerCount();
                    List<OnActListener> listeners = manager.getActListeners();
                    for (int i = 0; i < listenerCount; i++) {
                        listeners.get(i).onGetDataOver();
                    }
                }
                parser.release();
                Thread.sleep(1L);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so scanning is always cleared once the task has
                // started.
                releaseRefs();
            }
        }

        public void releaseRefs() {
            if (manager != null) {
                manager.scanning = false;
            }
            manager = null;
        }
    }

    private static class UpdateCheckTask implements Runnable {
        private EpgManager manager;
        private Context context;

        public UpdateCheckTask(EpgManager manager, Context context) {
            this.manager = manager;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                String jsonStr = null;
                int count = 0;
                try {
                    // count goes 0 through 3, so at most four requests are made, stopping at the
                    // first non-empty response. If all four are empty, the last result still goes
                    // to the parser.
                    for (; count <= 3; ) {
                        jsonStr = OKHttpUtils.getIns().getUrlStr(String.format("%s/static/ug2ydw78/20282/appupdate.json", HostUtil.Ins().getCurDataHost()));
                        if (!TextUtils.isEmpty(jsonStr)) {
                            break;
                        }
                        count++;
                    }
                    MLog.d(TAG, "jsonStr=" + jsonStr);
                    UpdateUrlParser parser = new UpdateUrlParser();
                    parser.parse(jsonStr);
                    String url = parser.getUrl();
                    UpdateApp update = new UpdateApp();
                    // The update is tagged with this app's own package name before being handed to
                    // the inherited handleUpdateApp.
                    update.setPackageName(AppMain.getAppCtx().getPackageName());
                    update.setUrl(url);
                    manager.handleUpdateApp(context, update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                releaseRefs();
            }
        }

        public void releaseRefs() {
            context = null;
            manager = null;
        }
    }

    private static class TranslationInitTask implements Runnable {
        private EpgManager manager;
        private Handler handler;
        private Context context;

        public TranslationInitTask(EpgManager manager, Context context, Handler handler) {
            this.manager = manager;
            this.handler = handler;
            this.context = context;
        }

        public void releaseRefs() {
            context = null;
            handler = null;
            manager = null;
        }

        @Override
        public void run() {
            try {
                GoogleTranslationer.Ins().init(context, true, false);
                if (GoogleTranslationer.Ins().isInited()) {
                    // Sends 4 through Utils.sendMsg only if the translator reports itself
                    // initialised afterwards.
                    Utils.sendMsg(handler, 4);
                }
                Thread.sleep(1L);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                releaseRefs();
            }
        }
    }
}
