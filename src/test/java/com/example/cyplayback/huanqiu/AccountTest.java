/*
 * Drives MainActivity's activation step through the harness's mock server. Each test scripts the
 * ACT answer: a refusal, a dropped connection, or an acceptance with a given token lifetime. It
 * then starts the activity and checks one outcome: the resulting dialog, the shared request
 * headers, the update check and download, a token refresh across a restart, or the country dialog
 * triggered through MainActivity.myHandler. The tests rely on AppHarness emptying the answers, the
 * recorded requests and AppUtil.HEADERS before each run.
 */
package com.example.cyplayback.huanqiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.hdreplay.R;
import com.linklib.data.UsrInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.ByteString;
import util.AppUtil;
import views.UpdateDialog;

public class AccountTest extends AppHarness {
    /**
     * Waits for the activation dialog and checks that it is the non-cancelable one titled
     * R.string.tips, so the tests below only need to look at its message and buttons.
     */
    private AlertDialog actDialog() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tips), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void refusalShowsTheMessageWithoutItsParenthesesAndCancelFinishes() throws Exception {
        // A code 1 answer is a refusal; its message is expected back with the parenthesised part
        // cut out and "-C" appended, as the assertion below shows.
        answer(ACT, "{\"code\":1,\"msg\":\"服务到期(2026-01-01)请续费\"}");
        start();
        AlertDialog dialog = actDialog();
        assertEquals("服务到期请续费-C", shadowOf(dialog).getMessage().toString());
        // The negative button ends the activity; idle() runs the click's queued main-thread work
        // before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheErrorText() throws Exception {
        // DISCONNECT_AT_START drops the socket before any reply, so the client sees a connection
        // failure rather than an HTTP status, and the dialog shows the app's own error text plus
        // "-C".
        answers.put(ACT, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        start();
        assertEquals("无法连接服务器-C", shadowOf(actDialog()).getMessage().toString());
    }

    @Test
    public void acceptanceSetsTheTokenChecksForAnUpdateAndScans() throws Exception {
        // Uid u7 and token tk9 from accept() must reach the shared HEADERS map and go out with the
        // channel-list request, whose arrival marks that activation is over.
        accept("42", 3600);
        start();
        waitUntil(() -> !requestsTo(CHAL_LIST).isEmpty());
        assertEquals("tk9", AppUtil.HEADERS.get("X-Token"));
        assertEquals("u7", AppUtil.HEADERS.get("X-Uid"));
        assertEquals("42", UsrInfo.Ins().getExpire());
        assertEquals("tk9", requestsTo(CHAL_LIST).get(0).getHeader("X-Token"));
        // no appupdate.json: asked four times, then nothing to offer
        waitUntil(() -> requestsTo(UPDATE).size() >= 4);
        // The extra 200 ms and idle give a fifth request or a dialog the chance to appear before
        // exactly four is asserted; requests.toString() labels a failure with every request
        // recorded.
        Thread.sleep(200);
        idle();
        assertEquals(requests.toString(), 4, requestsTo(UPDATE).size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUpdateIsDownloadedOfferedAndHandedToTheInstaller() throws Exception {
        // The body is arbitrary bytes: the test only checks that they are stored unchanged as the
        // apk file in the files dir and that the dialog shows their MD5 hex.
        byte[] apk = "not really an apk".getBytes();
        accept("365", 3600);
        // The update answer points at server.example, which the proxy settings route back to this
        // server, so the download is served from the answers entry for /service/app.apk.
        answer(UPDATE, "{\"url\":\"http://server.example/service/app.apk\"}");
        answers.put("/service/app.apk", new MockResponse().setBody(new Buffer().write(apk)));
        start();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "com.hdreplay.apk").toPath()));
        assertEquals(ByteString.of(apk).md5().hex(), ((TextView) dialog.findViewById(R.id.update_info)).getText().toString());
        // Install must start an ACTION_VIEW intent for the apk MIME type through the app's
        // FileProvider content URI, with read permission granted.
        dialog.findViewById(R.id.update_install).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.hdreplay.fileprovider/files/com.hdreplay.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aTokenRefreshAfterARestartReplaysTheProgramme() throws Exception {
        // A 1 second token lifetime makes the app ask ACT again soon after playback starts.
        accept("365", 1);
        answer(STREAM, "stream");
        showMainScreen();
        click(epgList(), 1);
        waitUntil(() -> requestsTo(STREAM).size() == 1);
        // refreshed snapshots the ACT count after the first stream request; waiting for it to grow
        // proves a refresh happened, and the sleep then shows that this refresh did not replay the
        // stream.
        int refreshed = requestsTo(ACT).size();
        waitUntil(() -> requestsTo(ACT).size() > refreshed);
        Thread.sleep(200);
        assertEquals(1, requestsTo(STREAM).size());
        controller.pause().stop();
        // the token ran out while away: the next refresh replays, and programmes reach the screen again
        UsrInfo.Ins().set("u7", "tk9", 0, "365");
        controller.restart().resume();
        waitUntil(() -> requestsTo(STREAM).size() == 2);
        // The replayed request keeps the programme's start, 200, which belongs to Film, the row
        // clicked at index 1 of EPGS.
        assertEquals("200", url(requestsTo(STREAM).get(1)).queryParameter("playTimestamp"));
        // Date 1 of c1 gets the two-entry OTHER_EPGS, so a count of 2 shows fresh programmes were
        // fetched after the restart.
        answer(epgPath("c1", 1), OTHER_EPGS);
        dateView(1).performClick();
        waitUntil(() -> epgList().getAdapter().getCount() == 2);
        // back to a long-lived token, so no refresh reaches the next test
        accept("365", 3600);
        int asked = requestsTo(ACT).size();
        waitUntil(() -> requestsTo(ACT).size() > asked);
    }

    @Test
    public void chinaWithManyDaysLeftGetsTheClosingDialogAndOtherCountriesNone() throws Exception {
        // 1200 days is the large remaining count; waiting for the update check puts start-up past
        // activation before message 5 is sent.
        accept("1200", 3600);
        start();
        waitUntil(() -> !requestsTo(UPDATE).isEmpty());
        // Message 5 carries a country code as obj: "US" must show no dialog, and only "CN" gives
        // the non-cancelable close_china one.
        MainActivity.myHandler.obtainMessage(5, "US").sendToTarget();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity.myHandler.obtainMessage(5, "CN").sendToTarget();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.close_china), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
