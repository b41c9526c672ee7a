/*
 * Checks the main screen once activation succeeds. The start views hide, and channels and seven
 * dates fill their lists. Programmes load per channel and per date with the token header, and come
 * from a cache on a repeat visit. D-pad keys move focus between the lists and the preview. Broken
 * or missing data leaves an empty list, the start screen or a warning toast. Tests wait on list
 * counts or request counts, because loading runs off the main thread.
 */
package com.example.cyplayback.huanqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import app.epg.EpgManager;

import com.hdreplay.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import adapter.ChalAdapter;

public class MainScreenTest extends AppHarness {
    @Test
    public void activationShowsChannelsDatesAndTheFirstChannelsProgrammes() throws Exception {
        showMainScreen();
        // bg_start and load_frame gone and the preview visible mark that start-up has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.bg_start).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.load_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_back_video).getVisibility());
        ChalAdapter chals = (ChalAdapter) chalList().getAdapter();
        assertEquals(3, chals.getCount());
        assertEquals("One", chals.getSelectedChal().getShowName());
        // Seven dates counting back from today: position i holds date(i), so position 0 is today.
        assertEquals(7, week().getItemCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(date(i), week().getChalDate(i).getDate());
        }
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the expected week id is 0 for Sunday
        // through 6 for Saturday.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, week().getChalDate(0).getWeekId());
        assertEquals("tk9", requestsTo(epgPath("c1", 0)).get(0).getHeader("X-Token"));
        // The channel-list body must be stored byte for byte as chalList.txt in the files dir.
        assertEquals(CHANNELS, new String(Files.readAllBytes(new File(activity.getFilesDir(), "chalList.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void aNewChannelByClickOrSelectionGoesBackToTheFirstDateAndLoadsItsProgrammes() throws Exception {
        showMainScreen();
        answer(epgPath("c2", 0), OTHER_EPGS);
        answer(epgPath("c3", 0), EPGS);
        // Moving the date and the playing position away from 0 first lets the channel switch show
        // that both are reset.
        dateView(2).performClick();
        week().setPlayingPosition(2);
        click(chalList(), 1);
        // c2 answers OTHER_EPGS, so 2 items means c2's programmes have arrived.
        waitUntil(() -> epgList().getAdapter().getCount() == 2);
        assertEquals(0, week().getSelectedPosition());
        assertEquals(0, week().getCheckedPosition());
        assertEquals(-1, week().getPlayingPosition());
        // Clicking the channel that is already selected must send no request at all.
        int asked = requests.size();
        click(chalList(), 1);
        idle();
        assertEquals(asked, requests.size());
        // setSelection alone, without a click, also switches channel; c3 answers EPGS, so the
        // count becomes 3.
        chalList().setSelection(2);
        waitUntil(() -> requestsTo(epgPath("c3", 0)).size() == 1 && epgList().getAdapter().getCount() == 3);
    }

    @Test
    public void afterTheManagerStopsAndClearsANewScreenScansAndGetsItsProgrammes() throws Exception {
        // Runs before any activity exists. A job blocked on the latch keeps the manager busy while
        // stop() is called, then the caches are cleared, and showMainScreen shows that a fresh
        // screen still scans and loads.
        EpgManager manager = EpgManager.getInstance();
        CountDownLatch busy = new CountDownLatch(1);
        manager.submit(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        manager.stop();
        busy.countDown();
        manager.clearCaches(RuntimeEnvironment.getApplication());
        showMainScreen();
    }

    @Test
    public void aDateLoadsItsProgrammesByClickOrFocusAndAgainFromTheCache() throws Exception {
        showMainScreen();
        // OTHER_EPGS for c1 two days back; a count of 2 tells it apart from today's 3.
        answer(epgPath("c1", 2), OTHER_EPGS);
        dateView(2).performClick();
        waitUntil(() -> epgList().getAdapter().getCount() == 2);
        assertTrue(dateView(2).isSelected());
        dateView(0).performClick();
        waitUntil(() -> epgList().getAdapter().getCount() == 3);
        // Going back to date 0 refills 3 rows with still only one request for today, so the rows
        // came from a cache.
        assertEquals(1, requestsTo(epgPath("c1", 0)).size());
        // Focus alone, without a click, must load date 1.
        dateView(1).requestFocus();
        waitUntil(() -> requestsTo(epgPath("c1", 1)).size() == 1);
    }

    @Test
    public void dpadMovesBetweenChannelsDatesProgrammesAndPreview() throws Exception {
        showMainScreen();
        View preview = activity.findViewById(R.id.tv_back_video);
        // Expected route: from channels right to the first date, down to programmes, up to the
        // date, up to the preview with video_shadow shown, down to the date, left to channels.
        press(chalList(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(dateView(0).isFocused());
        press(dateView(0), KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(epgList().isFocused());
        press(epgList(), KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(dateView(0).isFocused());
        press(dateView(0), KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(preview.isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_shadow).getVisibility());
        press(preview, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(dateView(0).isFocused());
        press(dateView(0), KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(chalList().isFocused());
    }

    /**
     * Sends a full down and up pair, then idles so focus changes the handlers posted are applied
     * before the asserts.
     */
    private static void press(View v, int keyCode) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    public void brokenProgrammesGiveAnEmptyListAndABrokenChannelListKeepsTheStartScreen() throws Exception {
        showMainScreen();
        // An HTML body where JSON is expected must give zero rows, with the loading view shown
        // meanwhile and gone afterwards.
        answer(epgPath("c2", 0), "<html>");
        click(chalList(), 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        waitUntil(() -> epgList().getAdapter().getCount() == 0);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        controller.pause().stop();
        // A broken channel list on a fresh start. After the manager reports the channels invalid,
        // the sleep and idle let any late UI step run before the check that the start screen is
        // still up.
        answer(CHAL_LIST, "{broken");
        start();
        waitUntil(() -> !EpgManager.getInstance().isChalValid());
        Thread.sleep(200);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_start).getVisibility());
    }

    @Test
    public void withoutANetworkTheWarningShowsAndStartUpGoesOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected so the app's connectivity check fails; the
        // channel-list request that follows shows that start-up goes on despite the toast.
        for (NetworkInfo network : cm.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        accept("365", 3600);
        start();
        idle();
        assertEquals(activity.getString(R.string.netbad), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !requestsTo(CHAL_LIST).isEmpty());
    }
}
