/*
 * Exercises playback from the programme list. A click opens the channel stream bounded by the
 * programme's start and end, marks the row, and shows the channel and programme names. A second
 * click or a click on the preview goes full screen, and Back restores the small view. Other tests
 * read private fields through field() to see four things: how a 410 or a mid-body disconnect sets
 * resumeWindow and resumePosition, how stop releases the player and restart plays on, and that
 * stop clears a handler message and an EpgManager listener.
 */
package com.example.cyplayback.huanqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hdreplay.R;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import adapter.EpgAdapter;
import app.epg.EpgManager;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import player.PlaybackPlayer;

public class PlayerTest extends AppHarness {
    private EpgAdapter.EpgViewHolder holder(int position) {
        // Each row's view holder sits in its tag, so the row must be laid out (see row).
        return (EpgAdapter.EpgViewHolder) row(epgList(), position).getTag();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertRow(int position, String title, int icon) {
        assertEquals(title, holder(position).title.getText().toString());
        // Compares the resource id the drawable was created from, so the icon tells a playing row
        // from a plain one.
        assertEquals(icon, shadowOf(holder(position).icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * The loading view must show as soon as the row is clicked and hide once playback has started.
     */
    private void playRow(int position) throws InterruptedException {
        click(epgList(), position);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        waitUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    @Test
    public void clickingAProgrammePlaysItsPartOfTheChannelAndMarksItsRow() throws Exception {
        showMainScreen();
        answer(STREAM, "stream");
        playRow(1);
        // Row 1 is Film, 200 to 300 in EPGS, so the stream url carries those values as
        // playTimestamp and endTimestamp.
        HttpUrl stream = url(requestsTo(STREAM).get(0));
        assertEquals("200", stream.queryParameter("playTimestamp"));
        assertEquals("300", stream.queryParameter("endTimestamp"));
        assertEquals("tk9", requestsTo(STREAM).get(0).getHeader("X-Token"));
        // The playing row's title becomes the click_again_fullscreen text with the onplay icon,
        // and the next programme, Sport, fills next_tv.
        assertRow(1, activity.getString(R.string.click_again_fullscreen, "Film"), R.drawable.onplay);
        assertEquals("One", text(R.id.tv_back_current_channel));
        assertEquals("Film", text(R.id.tv_back_current_tv));
        assertEquals("Sport", text(R.id.tv_back_next_tv));
        // Date position 0, today, is recorded as the playing date.
        assertEquals(0, week().getPlayingPosition());

        playRow(2);
        // Starting row 2 gives row 1 back its plain title and the huikan icon.
        assertRow(1, "Film", R.drawable.huikan);
        assertRow(2, activity.getString(R.string.click_again_fullscreen, "Sport"), R.drawable.onplay);
    }

    @Test
    public void aSecondClickOrAClickOnThePreviewGoesFullScreenAndBackReturns() throws Exception {
        showMainScreen();
        answer(STREAM, "stream");
        playRow(0);
        View preview = activity.findViewById(R.id.tv_back_video);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();
        // Saves the small width to compare once Back restores it; params is the live object, so
        // the later asserts see every change.
        int width = params.width;
        click(epgList(), 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(0, params.leftMargin);
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, ((ViewGroup) preview).getDescendantFocusability());

        // onKeyDown returns false, yet the activity stays open: Back in full screen only shrinks
        // the preview to its margin and blocks focus to its children again.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertEquals(width, params.width);
        assertEquals((int) activity.getResources().getDimension(R.dimen.tv_back_video_marginLeft), params.leftMargin);
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, ((ViewGroup) preview).getDescendantFocusability());

        // A click on the small preview also goes full screen and hides video_shadow.
        preview.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(View.GONE, activity.findViewById(R.id.video_shadow).getVisibility());
    }

    @Test
    public void behindTheLiveWindowMakesANewPlayerAndOtherErrorsKeepThePosition() throws Exception {
        showMainScreen();
        // A 410 makes the data source's IOException carry a BehindLiveWindowException cause; the
        // test expects a new player and resumeWindow reset to -1.
        answers.put(STREAM, new MockResponse().setResponseCode(410));
        PlaybackPlayer first = field("player");
        click(epgList(), 0);
        waitUntil(() -> field("player") != first);
        assertEquals(-1, (int) field("resumeWindow"));

        // the stream breaks off after five seconds of playing
        answers.put(STREAM, new MockResponse().setBody(new Buffer().write(new byte[16 * 1024]))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // idleFor moves the looper clock 5 s, which is where the resumePosition of at least 5000
        // ms below comes from.
        playRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // resumeWindow 0 and a saved position mean this error kept the place instead of making a
        // new player.
        waitUntil(() -> (int) field("resumeWindow") == 0);
        long saved = field("resumePosition");
        assertTrue(saved >= 5000);

        // the saved place is the broken programme's: another programme starts at its beginning
        answer(STREAM, "stream");
        click(epgList(), 2);
        assertEquals(0, ((PlaybackPlayer) field("player")).getCurrentPosition());
    }

    @Test
    public void leavingReleasesThePlayerAndComingBackPlaysOnFromThere() throws Exception {
        showMainScreen();
        answer(STREAM, "stream");
        playRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stopping must release the player, so the field becomes null while resumePosition keeps
        // its place.
        controller.pause().stop();
        assertNull(field("player"));
        long saved = field("resumePosition");
        assertTrue(saved >= 5000);
        // Taken before the restart, so the distance played on can be bounded by the elapsed clock.
        long away = SystemClock.elapsedRealtime();
        controller.restart().resume();
        waitUntil(() -> requestsTo(STREAM).size() == 2);
        assertEquals("200", url(requestsTo(STREAM).get(1)).queryParameter("playTimestamp"));
        // it plays on from the saved place; view frames may move the clock on meanwhile
        long played = ((PlaybackPlayer) field("player")).getCurrentPosition() - saved;
        // For example, with saved at 5000 and 30 ms elapsed since away, any position from 5000 to
        // 5030 passes.
        assertTrue(played >= 0 && played <= SystemClock.elapsedRealtime() - away);
    }

    @Test
    public void thePlayerComesWithStartAndStopDropsMessagesAndListeners() throws Exception {
        accept("365", 3600);
        start();
        assertNotNull(field("player"));
        // Counted after start, so stop must remove exactly the one listener the activity added.
        int listeners = EpgManager.getInstance().getActListenerCount();
        // A message 4 due a minute ahead would still be queued unless stop removes it.
        MainActivity.myHandler.sendEmptyMessageDelayed(4, 60_000);
        controller.pause().stop();
        // Set to null so leave() does not stop the activity a second time.
        controller = null;
        assertFalse(MainActivity.myHandler.hasMessages(4));
        assertEquals(listeners - 1, EpgManager.getInstance().getActListenerCount());
    }
}
