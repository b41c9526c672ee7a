/*
 * Base for the Robolectric tests of MainActivity. Before each test it empties the scripted
 * answers, the recorded requests and AppUtil.HEADERS, and the first time it also starts one
 * MockWebServer shared by the whole JVM. Tests script replies with answer or accept, call start,
 * then poll with waitUntil, which pumps the main looper, and inspect what requestsTo returns.
 * After each test the activity is stopped and an empty job is pushed through EpgManager, so its
 * queued background work finishes first. View helpers find the channel list, programme list and
 * week list by id.
 */
package com.example.cyplayback.huanqiu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.hdreplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adapter.WeekAdapter;
import app.epg.EpgManager;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import util.AppUtil;

/**
 * Runs MainActivity as the app does, against the test's own server: the app's server host
 * (server.example) reaches it through http.proxyHost/http.proxyPort. Paths answer what answers maps
 * them to, 404 otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public abstract class AppHarness {
    static final String ACT = "/service/act";
    static final String CHAL_LIST = "/service/chal/1-1-8.json";
    static final String UPDATE = "/service/static/ug2ydw78/20282/appupdate.json";
    static final String STREAM = "/service/live/c1.m3u8";
    /**
     * c1 and c3 have relative urls and c2 an absolute one on server.example; playing a c1
     * programme is expected to arrive at STREAM.
     */
    static final String CHANNELS = "[{\"id\":\"c1\",\"name\":\"One\",\"url\":\"/live/c1.m3u8\"},"
            + "{\"id\":\"c2\",\"name\":\"Two\",\"url\":\"http://server.example/live/c2.m3u8\"},"
            + "{\"id\":\"c3\",\"name\":\"Three\",\"url\":\"/live/c3.m3u8\"}]";
    /**
     * Three programmes with string timestamps; playing row 1 (Film) sends playTimestamp 200 and
     * endTimestamp 300, as PlayerTest checks.
     */
    static final String EPGS = "[{\"name\":\"News\",\"start\":\"100\",\"end\":\"200\"},"
            + "{\"name\":\"Film\",\"start\":\"200\",\"end\":\"300\"},{\"name\":\"Sport\",\"start\":\"300\",\"end\":\"400\"}]";
    /**
     * Two entries, so a list count of 2 tells these programmes apart from the three of EPGS.
     */
    static final String OTHER_EPGS = "[{\"name\":\"Talk\",\"start\":\"500\",\"end\":\"600\"},"
            + "{\"name\":\"Music\",\"start\":\"600\",\"end\":\"700\"}]";
    /**
     * Static so the single dispatcher, created once, always reads the current test's maps;
     * concurrent types because the server thread writes while the test thread reads.
     */
    static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Started once and never shut down, so the proxy properties set below stay valid for every
     * later test in the JVM.
     */
    static MockWebServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void serve() throws Exception {
        answers.clear();
        requests.clear();
        AppUtil.HEADERS.clear();
        // Only the first test creates the server; later tests reuse it with the cleared maps.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    // The lookup uses the encoded path alone, so query parameters such as
                    // playTimestamp don't change which answer is given.
                    MockResponse answer = answers.get(url(request).encodedPath());
                    return answer != null ? answer : new MockResponse().setResponseCode(404);
                }
            });
            server.start();
            System.setProperty("http.proxyHost", server.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
    }

    @After
    public void leave() throws Exception {
        // Null when a test never called start(), or when the test cleared it after stopping, as
        // PlayerTest does.
        if (controller != null) {
            controller.pause().stop();
        }
        // lets this test's pending work end before the next test's requests are counted
        EpgManager.getInstance().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * The request line is "METHOD target HTTP/x". Through a proxy the target is an absolute URL,
     * which HttpUrl.get needs, so this parses only proxied requests.
     */
    static HttpUrl url(RecordedRequest request) {
        return HttpUrl.get(request.getRequestLine().split(" ")[1]);
    }

    /**
     * Keeps arrival order, so get(0) is the first request recorded for that path.
     */
    static List<RecordedRequest> requestsTo(String path) {
        return requests.stream().filter(r -> url(r).encodedPath().equals(path)).collect(Collectors.toList());
    }

    static void answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
    }

    /**
     * Builds a code 0 activation answer with uid u7 and token tk9. For example, accept("365", 1)
     * gives "expires":1 and "days":"365".
     */
    static void accept(String days, int lifetimeSeconds) {
        answer(ACT, String.format("{\"code\":0,\"msg\":\"ok\",\"uid\":\"u7\",\"token\":\"tk9\",\"expires\":%d,\"days\":\"%s\"}",
                lifetimeSeconds, days));
    }

    /** yyyy.MM.dd of today less daysAgo. */
    static String date(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // Calendar.add rolls the month and year as needed, so date(1) on the first of a month
        // gives the last day of the previous month.
        return new SimpleDateFormat("yyyy.MM.dd").format(day.getTime());
    }

    static String epgPath(String channelId, int daysAgo) {
        return String.format("/service/dvr/mt9txb8x/epg/%s/%s.json", channelId, date(daysAgo));
    }

    static void idle() {
        // Runs every task already due on the main looper; without it, work the app posted there
        // would stay unrun.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, for 10 s at most. */
    static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        // The deadline uses the wall clock because the awaited work runs on real background
        // threads and the mock server, not only on the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that holds on
            // the last pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void start() {
        // setup() runs create, start, postCreate, resume and visible, so the activity's start-up
        // requests begin at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Activation accepted, three channels, the first one's programmes of today shown. */
    void showMainScreen() throws InterruptedException {
        // Keeps an ACT answer a test set earlier, such as a short-lived token, instead of
        // replacing it.
        if (!answers.containsKey(ACT)) {
            accept("365", 3600);
        }
        answer(CHAL_LIST, CHANNELS);
        answer(epgPath("c1", 0), EPGS);
        start();
        // Waits for both the 3 adapter items and 3 laid-out children, because click and row work
        // on child views.
        waitUntil(() -> epgList().getAdapter().getCount() == 3 && epgList().getChildCount() == 3);
    }

    ListView chalList() {
        return activity.findViewById(R.id.tv_back_list);
    }

    ListView epgList() {
        return activity.findViewById(R.id.tv_back_videos);
    }

    WeekAdapter week() {
        return (WeekAdapter) ((RecyclerView) activity.findViewById(R.id.week_root_v)).getAdapter();
    }

    View dateView(int position) {
        return ((RecyclerView) activity.findViewById(R.id.week_root_v)).findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(ListView list, int position) {
        // Only visible rows are children, so the adapter position is offset by the first visible
        // one; the result is null if the row is not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(ListView list, int position) {
        // Passes the position as both the position and the id of the click.
        list.performItemClick(row(list, position), position, position);
    }

    <T> T field(String name) {
        // Reads a private activity field by name; the caller's target type fixes T, for example
        // long for resumePosition.
        return ReflectionHelpers.getField(activity, name);
    }
}
