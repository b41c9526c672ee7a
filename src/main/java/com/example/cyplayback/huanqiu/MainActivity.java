/*
 * Runs a TV catch-up screen in which a channel list, a horizontal date strip, a programme list and
 * a small preview player are driven by D-pad focus moves. EpgManager reports activation, token,
 * update and data results through MainActivityActListener. Once data is ready, message 3 on the
 * shared handler fills the channel and date adapters. Each channel or date change calls
 * requestEpgForDate, and the programmes come back through MainActivityEpgListener on the UI
 * thread. Clicking a programme builds a media source for its time range and prepares the player,
 * and clicking the playing programme again enlarges the preview to full screen. The player is
 * created in onStart or onResume and released in onStop, while the static nested listeners hold a
 * back-reference that onDestroy clears with detach.
 */
package com.example.cyplayback.huanqiu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AdaptScreenUtils;
import com.data.Chal;
import com.data.ChalDate;
import com.data.EpgObj;
import com.forcetech.android.videoplayer.AppMain;
import com.google.android.exoplayer2.ui.PlayerView;
import com.hdreplay.R;
import com.linklib.data.UsrInfo;
import com.linklib.listeners.OnSimpleActListener;
import com.linklib.utils.HostUtil;
import com.linklib.utils.MLog;

import adapter.ChalAdapter;
import adapter.EpgAdapter;
import adapter.WeekAdapter;

import adapterlistener.AdapterItemListener;

import app.epg.EpgManager;

import app.listener.EpgLoadListener;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import player.PlaybackException;
import player.PlaybackPlayer;
import player.PlaybackPreparer;
import player.PlayerEvents;
import player.PlayerFactory;
import player.RendererFactory;

import trackselection.AdaptiveSelection;
import trackselection.DefaultTrackSelector;
import trackselection.MappingTrackSelector;
import trackselection.TrackSelections;

import datasource.BandwidthMeter;
import datasource.DataSource;

import util.AppUtil;
import util.EventLogger;

import source.BehindLiveWindowException;
import source.SourceEventListener;
import source.TrackGroupArray;

import views.SpaceItemDecoration;
import views.UpdateDialog;

import media.MediaSource;

/**
 * Implements PlaybackPreparer only to satisfy the preview view. Its focus-listener role is limited
 * to showing the shadow frame while the preview has focus.
 */
public class MainActivity extends BaseActivity implements    View.OnFocusChangeListener, PlaybackPreparer {
    private ChalAdapter chalAdapter;
    private EpgAdapter epgAdapter;
    /**
     * The EpgManager singleton supplies channels, dates, programme lists and activation state.
     * onDestroy clears its caches and sets it to null.
     */
    private EpgManager acter;
    private ListView chalListV = null;
    private ListView epgListV = null;
    private ProgressBar loading_view;
    /**
     * The date-strip item view last marked selected. Every focus move out of the strip clears its
     * selected state first, so two dates never look selected at once.
     */
    private View selV;
    private RecyclerView weekRootV;
    private WeekAdapter weekAdapter;
    private TextView tv_back_current_channel;
    private TextView tv_back_current_tv;
    private TextView tv_back_next_tv;
    private PlayerView previewSurface;
    private ImageView previewShadow;

    private boolean updateEpg;
    private String selTitle="";
    private String selOrder="";
    /**
     * The title text of the playing row as it was before the click-again hint was appended, kept
     * so the row can be restored when another programme starts.
     */
    private String selText;
    private MainActivityEpgListener epgListener;
    private MainActivityActListener actListener = null;

    /**
     * View holder of the programme row currently showing the play icon and hint. Channel and date
     * changes set it to null because the list rows are about to be rebound, so the next click must
     * not restore text on a recycled row.
     */
    private EpgAdapter.EpgViewHolder selHolder;
   private static final String TAG="TV_BACK";

   private MainActivityClickListener onClickListener;
   private MainActivityAdapterItemListener adapterItemListener;
   private MainActivityKeyListener onKeyListener;

   private PlaybackPlayer player;
   private DataSource.DataSourceFactory mediaDataSourceFactory;
   private DefaultTrackSelector trackSelector;
   private EventLogger eventLogger;
   /**
    * The playWhenReady value given to each new player. releasePlayer copies it from the old
    * player, so a recreated player keeps the paused or playing state.
    */
   private boolean shouldAutoPlay;
   private boolean needRePlay;
   /**
    * Set by onPlayerError and cleared after each prepare in playEpg. While it is set, position
    * discontinuities keep saving the resume position.
    */
   private boolean inErrorState;
   private boolean isPlaying;
   /**
    * A resumeWindow of -1 means no saved position. playEpg seeks to resumeWindow and
    * resumePosition only when the window is not -1.
    */
   private int resumeWindow;
   private long resumePosition;
   private ProgressDialog pBar;
   private int selDateIndex;
    /**
     * onCreate installs this as the process-wide cookie handler, unless it already is. It accepts
     * cookies only from the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    /**
     * One meter is shared by the data source factory and the adaptive track selection, so both
     * work from the same bandwidth estimate.
     */
    private static final BandwidthMeter BANDWIDTH_METER = new BandwidthMeter();
    /**
     * While this is true, onFocusChange leaves the shadow alone and onKeyDown takes every key
     * itself.
     */
    private boolean fullScreen = false;
    public String link = null;
    /**
     * Static so listeners and EpgManager calls can post to it without an activity reference. Each
     * onCreate replaces it and onDestroy sets it to null.
     */
    public static MainActivityHandler myHandler;
    /**
     * Remaining service days parsed from UsrInfo in handleActResult. Message 5 compares it against
     * 1080.
     */
    private int userDays;
    private UpdateDialog updateWindow;
    private TrackGroupArray lastSeenTrackGroupArray;


    /**
     * Only a click on the preview surface does anything, and it goes full screen only if the
     * shadow view exists.
     */
    private static class MainActivityClickListener implements View.OnClickListener
    {
        private MainActivity activity;

        public MainActivityClickListener(MainActivity act)
        {
            activity = act;
        }

        @Override
        public void onClick(View v)
        {
            if(activity == null)
                return;
            if(v == activity.previewSurface) {
                if (activity.previewShadow != null) {
                    activity.previewShadow.setVisibility(View.GONE);
                    activity.fullScreenVideo();
                }

            }
        }
    }

    /**
     * Receives click, selection and key events from the date strip. Every path that changes the
     * date also drops selHolder, because the programme list is about to be replaced.
     */
    private static class MainActivityAdapterItemListener implements AdapterItemListener   {
        private MainActivity activity;

        public MainActivityAdapterItemListener(MainActivity acti)  {
            activity = acti;
        }

        @Override
        public void onItemClick(View v, int position)  {
            if(activity == null)
                return;
            activity.weekAdapter.clearChecked();

            if(activity.selV != null)
                activity.selV.setSelected(false);
            activity.selV = v;
            v.setSelected(true);
            activity.weekAdapter.setSelectedPosition(position);
            activity.requestEpgForDate(position);
            activity.selHolder = null;
        }

        @Override
        public void onItemSelected(View v, int position)  {
            MLog.d(TAG,"onItemSelected "+position);
            if(activity == null)
                return;
            if(activity.selV != null)
                activity.selV.setSelected(false);
            activity.selV = v;

            activity.weekAdapter.setSelectedPosition(position);
            activity.requestEpgForDate(position);
            activity.selHolder = null;
        }

        /**
         * Posted from onItemKey, so it runs after the channel list has taken focus. Otherwise the
         * list could reset its own selection on focus gain.
         */
        private void selectCurrentChannel()  {
            if(activity.chalListV != null) {
                activity.chalListV.setSelection(activity.chalAdapter.getSelectedPosition());
            }
        }

        private void selectFirstEpg()  {
            if(activity.epgListV != null)
                activity.epgListV.setSelection(0);
        }

        /**
         * LEFT is handled only on the first date, at position 0. UP and DOWN leave the strip and
         * block its descendants so focus cannot drop back into it.
         */
        @Override
        public void onItemKey(View v, int position, int code, KeyEvent e)
        {
            if(activity == null)
                return;
            switch (code)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(position == 0) {
                        if(activity.selV != null)
                            activity.selV.setSelected(false);

                        // Copies the highlighted date into the checked state, so it stays marked
                        // once the strip loses focus.
                        activity.weekAdapter.setCheckedPosition(activity.weekAdapter.getSelectedPosition());
                        ViewUtils.clearFocus(activity.weekRootV);
                        activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        ViewUtils.requestFocus(activity.chalListV, false);

                        activity.chalListV.post(() -> selectCurrentChannel());
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(activity.selV != null)
                        activity.selV.setSelected(false);
                    ViewUtils.clearFocus(activity.weekRootV);
                    activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    ViewUtils.requestFocus(activity.previewSurface, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(activity.selV != null)
                        activity.selV.setSelected(false);
                    ViewUtils.clearFocus(activity.weekRootV);
                    activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    activity.weekAdapter.setCheckedPosition(activity.weekAdapter.getSelectedPosition());
                    ViewUtils.requestFocus(activity.epgListV, true);

                    // Posted so the programme list scrolls to its first row after it has focus.
                    activity.epgListV.post(() -> selectFirstEpg());

                  break;
            }
        }
    }

    /**
     * One instance serves the preview, the channel list and the programme list, and branches on
     * which view sent the key. Only key-down events act, and it always returns false, so the
     * views' own focus handling also runs.
     */
    private static class MainActivityKeyListener implements View.OnKeyListener
    {
        private MainActivity activity;

        public MainActivityKeyListener(MainActivity act)
        {
            activity = act;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(activity == null)
                return false;

            if(event.getAction() == KeyEvent.ACTION_UP)
               return false ;
            switch (keyCode){
                case KeyEvent.KEYCODE_DPAD_UP:
                    // UP leaves the programme list only from row 0, which the list's selection
                    // listener records. Re-enabling descendants undoes the block that each exit
                    // from the strip applies.
                    if( v == activity.epgListV){
                    if(activity.epgAdapter.getSelectPosition() == 0) {
                        if(activity.selV != null)
                            activity.selV.setSelected(false);
                        activity.weekAdapter.clearChecked();
                        ViewUtils.requestFocus(activity.weekRootV,true);
                        activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        if (activity.weekRootV != null) {
                            activity.weekRootV.post(() -> reselectWeek());
                        }
                    }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // DOWN from the preview moves into the date strip. The strip's descendants are
                    // unblocked later in focusWeekFromVideo, after the post.
                    if(v == activity.previewSurface) {
                        if (activity.selV != null)
                            activity.selV.setSelected(false);
                        ViewUtils.clearFocus(activity.previewSurface);
                        ViewUtils.requestFocus(activity.weekRootV,false);
                        activity.weekRootV.post(() -> focusWeekFromVideo());
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // LEFT from either the programme list or the preview returns to the channel
                    // list, and keeps the highlighted date checked.
                    if((v == activity.epgListV) || (v == activity.previewSurface)) {
                        if(activity.chalListV != null) {
                            if (activity.selV != null)
                                activity.selV.setSelected(false);

                            activity.weekAdapter.setCheckedPosition(activity.weekAdapter.getSelectedPosition());
                            ViewUtils.requestFocus(activity.chalListV,true);
                            activity.chalListV.post(() -> focusChalSelection());
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // RIGHT from the channel list enters the date strip at the playing date, or at
                    // the first date when none is playing.
                    if(v == activity.chalListV) {
                        if (activity.selV != null)
                            activity.selV.setSelected(false);

                        ViewUtils.clearFocus(activity.chalListV);
                        ViewUtils.requestFocus(activity.weekRootV,true);
                        activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        if (activity.weekRootV != null) {
                            activity.weekRootV.post(() -> focusWeekFromChannel());
                        }
                    }
                    break;
            }
            return false;
        }

        private void reselectWeek(){
            if(activity.weekAdapter != null)
                activity.weekAdapter.focusPosition(activity.weekAdapter.getSelectedPosition());
        }

        private void focusWeekFromVideo(){
            if(activity.weekAdapter != null)
            {
                // Descendant focus must be allowed before focusPosition is called, because the
                // strip was left blocked when focus last moved out of it.
                activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                activity.weekAdapter.focusPosition(activity.weekAdapter.getSelectedPosition());
            }
        }

        private void focusChalSelection(){
            if(activity.chalListV != null && activity.chalAdapter != null){
            activity.chalListV.setSelection(activity.chalAdapter.getSelectedPosition());
        } }

        /**
         * The playing position is -1 after a channel change, so idx falls back to 0. For example,
         * picking a new channel and pressing RIGHT focuses the first date.
         */
        private void focusWeekFromChannel(){
            if(activity.weekAdapter != null)
            {
                activity.weekAdapter.clearChecked();
                int idx =  activity.weekAdapter.getPlayingPosition();
                if(idx < 0)
                    idx = 0;
                activity.weekAdapter.focusPosition(idx);
            }
        }
    }

    /**
     * Fills the current and next programme labels from the programme adapter. A missing programme
     * leaves the old label text in place.
     */
    private void updateProgramTitles() {
        EpgObj current =epgAdapter.getPlayingEpg();
        EpgObj next = epgAdapter.getNextEpg();
        if (current != null) {
            tv_back_current_tv.setText(current.getShowName());
        }
        if (next != null) {
            tv_back_next_tv.setText(next.getShowName());
        }
    }

    /**
     * Delivers programme lists to the activity. The result is moved onto the UI thread, and
     * activity is checked again there, so a detach in between drops it.
     */
    private static class MainActivityEpgListener implements EpgLoadListener  {
        private MainActivity activity;

        public MainActivityEpgListener(MainActivity act)    {
            activity = act;
        }

        @Override
        public void onEpgLoaded(SparseArray<EpgObj> epgs)  {
            Activity acti = activity;
            if(acti != null)
                acti.runOnUiThread(() -> applyEpgData(epgs));
        }
        private void applyEpgData(SparseArray<EpgObj> epgs) {
            if(null != activity){
                activity.loading_view.setVisibility(View.GONE);
                // Hides the spinner that channel changes and clicks showed, then replaces the
                // programme rows.
                activity.epgAdapter.setEpgs(epgs);
            }
        }
        public void detach()
        {
            activity = null;
        }
    }

    /**
     * Turns EpgManager callbacks into activity work. Results that touch views are moved onto the
     * UI thread, while onToken and onGetDataOver act on the calling thread.
     */
    private static class MainActivityActListener extends OnSimpleActListener
    {
        private MainActivity activity;

        public MainActivityActListener(MainActivity act)      {
            activity = act;
        }

        @Override
        public void onAct(boolean success, String message)
        {
            Activity acti = activity;
            if(acti != null)
                acti.runOnUiThread(() -> handleActResult(success, message));
        }

        @Override
        public void onUpdate(File apk, String checkSum)
        {
            Activity acti = activity;
            if(acti != null)
                acti.runOnUiThread(() -> showUpdate(apk, checkSum));
        }

        @Override
        public void onToken()
        {
            if(activity == null)
                return;
            activity.onTokenRefreshed();
        }

        @Override
        public void onGetDataOver()
        {
            MLog.d(TAG, "onGetDataOver");
            if(activity != null)
                ViewUtils.sendMessage(myHandler, 3);
        }

        private void handleActResult(boolean success, String message)
        {
            if(activity != null)
            {
                if(!success)
                {
                    // On failure, the message gets a "-C" suffix and is shown in a dialog whose
                    // cancel button finishes the activity.
                    activity.showErrorDialog(message + "-C");
                }
                else
                {
                    if(null != activity.acter) {

                        activity.onTokenRefreshed();
                        // Every step in the try is skipped after the first one that throws. For
                        // example, a non-numeric expire value makes parseInt throw, so userDays
                        // stays unchanged and lookupCountry is never called.
                        try{
                            activity.acter.checkUpdate(activity);
                            activity.userDays = Integer.parseInt(UsrInfo.Ins().getExpire());
                            Log.i("剩餘天數","剩餘天數"+activity.userDays);
                            activity.acter.lookupCountry(MainActivity.myHandler);
                        }catch(Exception e){
                        }

                    }
                }
            }
        }

        private void showUpdate(File apk, String checkSum)
        {
            if(activity != null)
                activity.showUpdateDialog(apk, checkSum);
        }

        public void detach()
        {
            activity = null;
        }
    }

    /**
     * Dispatches numbered messages. 1 shows the channel title, 2 exits, 3 loads channel data, 4
     * rescans when no channels are loaded, and 5 checks a country code.
     */
    public static class MainActivityHandler extends Handler
    {
        private MainActivity activity;

        public MainActivityHandler(MainActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Kills the whole process rather than just finishing the activity.
         */
        private static void exitOnConfirm(DialogInterface dialog, int which)    {
            System.exit(0);
        }

        @Override
        public void handleMessage(Message msg)  {
            if(activity == null)
                return;
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "selTitle"+activity.selTitle);
                    activity.loading_view.setVisibility(View.GONE);
                    activity.tv_back_current_channel.setText(activity.selOrder + "   " + activity.selTitle);
                    break;
                case 2:
                    activity.exitApp();
                    break;
                case 3:
                    // When activation or channel validity fails, the message is ignored, and the
                    // start background and load frame stay visible.
                    if (activity.acter.isActivated()&&activity.acter.isChalValid()) {
                        activity.dismissActDialog();

                        activity.findViewById(R.id.bg_start).setVisibility(View.GONE);
                        activity.previewSurface.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.load_frame).setVisibility(View.GONE);
                        activity.loadChannelData();
                    }
                    break;
                case 4:
                    // An expired token stops here. A scan starts only when the channel adapter is
                    // empty, so refreshes after channels have loaded do nothing.
                    if(UsrInfo.Ins().tokenExpired())
                        return;
                    else
                    if((activity.chalAdapter != null) && (activity.chalAdapter.getCount() <= 0))
                    {
                        if(activity.acter != null)
                            activity.acter.startScan();
                    }
                    break;
                case 5:
                    UsrInfo userInfor = UsrInfo.Ins();
                    // msg.obj must be a String. A null code throws inside the try and is caught,
                    // so no dialog appears.
                    String countryCode = (String) msg.obj;
                    if (activity.acter.isActivated()){
                        Log.i(TAG, "useraddress = " + countryCode+"days = "+activity.userDays+"id = "+userInfor.getUsrID());
                        try {
                                    // The dialog cannot be cancelled, and its only button exits
                                    // the process.
                                    if(countryCode.equals("CN")&&(activity.userDays >=1080)){
                                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                                .setTitle(R.string.tips)
                                                .setMessage(R.string.close_china)
                                                .setPositiveButton("确定",
                                                        (dialog1, which) -> exitOnConfirm(dialog1, which))
                                                .setCancelable(false)
                                                .show();
                                    }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        public void detach()
        {
            activity = null;
        }
    }

    /**
     * Posted from loadChannelData so the first date is checked after the strip has laid out its
     * items.
     */
    private void resetWeekSelection() {
        if (weekAdapter != null) {
            weekAdapter.setCheckedPosition(0);
        }
    }

    private void focusChalList() {
        chalListV.setFocusableInTouchMode(true);
        chalListV.setFocusable(true);
        chalListV.requestFocus();
        chalListV.setSelection(0);
    }

    /**
     * The order matters. Channels are set and the first one selected, and dates are set, before
     * requestEpgForDate(0), because that call reads the selected channel and date 0 from the
     * adapters.
     */
    private void loadChannelData() {
        chalAdapter.setChals(acter.getChals());
        chalAdapter.select(0);
        chalListV.post(() -> focusChalList());
        weekAdapter.setDates(acter.getChalDates());
        weekRootV.post(() -> resetWeekSelection());
        requestEpgForDate(0);
    }

    /**
     * needRePlay is set in onStart from execStoped. When it is set, the current programme is
     * replayed once a valid token is back. Message 4 is sent for every refresh with a valid token.
     * onResume calls this after a stop, so a token that is still valid replays at once.
     */
    private void onTokenRefreshed() {
        UsrInfo usrInfo = UsrInfo.Ins();
        if (!usrInfo.tokenExpired()) {
            String userID = usrInfo.getUsrID();
            String userPd = usrInfo.getUsrTOKEN();
            // The token is handed to AppUtil only when both the user ID and the token are
            // non-empty.
            if ((!TextUtils.isEmpty(userID)) && (!TextUtils.isEmpty(userPd)))
                AppUtil.setUserToken(userPd, null, userID);
            // The flag is cleared even when there is no channel or playing programme, so a later
            // refresh will not replay.
            if (needRePlay) {
                needRePlay = false;
                Chal channel = (chalAdapter == null) ? null : chalAdapter.getCurrentChal();
                EpgObj current = (epgAdapter == null) ? null : epgAdapter.getPlayingEpg();
                if ((channel != null) && (current != null)) {
                    playEpg(channel, current);
                }
            }
            // Sent for every refresh with a valid token. Message 4 then starts a scan if the
            // channel list is still empty.
            ViewUtils.sendMessage(myHandler, 4);
        }
    }

    /**
     * Asks EpgManager for one channel's programmes on the date at index idx. When no channel is
     * selected, a null channel ID is passed. When there is no date at that index, nothing is
     * fetched and the loading spinner is left as it was.
     */
    private void requestEpgForDate(int idx)
    {
        if (null == chalAdapter || null == weekAdapter) {
            return;
        }
        Chal channel = chalAdapter.getSelectedChal();
        ChalDate date = weekAdapter.getChalDate(idx);
        if (date != null && acter != null) {
            acter.fetchEpg(channel == null ? null : channel.getChannelId(), date.getDate());
        }
    }

    /**
     * Holds at most one activation or error dialog. The dismiss listener and dismissActDialog both
     * reset it to null.
     */
    private Dialog actDialog;

    private void dismissActDialog() {
        if (actDialog != null) {
            actDialog.dismiss();
            actDialog = null;
        }
    }

    private void dismissUpdateDialog()    {
        if(updateWindow != null)
        {
            updateWindow.dismiss();
            updateWindow = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        shouldAutoPlay = true;
        resetPlaybackPosition();
        mediaDataSourceFactory = createDataSourceFactory(true);
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setBackgroundResource(R.drawable.video_details_bg);
        AppInitializer.init(this);
        myHandler = new MainActivityHandler(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        MLog.d(TAG, String.format("screen %dx%d", dm.widthPixels, dm.heightPixels));

        actListener = new MainActivityActListener(this);
        acter =EpgManager.getInstance();
        // Configures the manager before the listeners are added and before startTranslate runs.
        acter.init(AppMain.getAppCtx(), "http://server.example/service", "YOUR_APP_ID",
                "YOUR_APP_KEY", "YOUR_APP_SECRET", "com.hdreplay.fileprovider", "live",
                true,16166161);
        acter.addActListener(actListener);
        epgListener = new MainActivityEpgListener(this);
        acter.addOnEpgListener(epgListener);
        acter.startTranslate(this,myHandler);
        onClickListener =new MainActivityClickListener(this);
        onKeyListener=new MainActivityKeyListener(this);

        weekRootV =  findViewById(R.id.week_root_v);
        loading_view = findViewById(R.id.loading);
        previewShadow = findViewById(R.id.video_shadow);
        previewShadow.setVisibility(View.GONE);
        previewSurface =  findViewById(R.id.tv_back_video);
        previewSurface.setOnKeyListener(onKeyListener);
        previewSurface.setOnFocusChangeListener(this);
        previewSurface.setOnClickListener(onClickListener);
        // The preview hides the playback controls. fullScreenVideo turns them on and BACK turns
        // them off again.
        previewSurface.setUseController(false);

        adapterItemListener = new MainActivityAdapterItemListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        weekRootV.setLayoutManager(layoutManager);
        weekRootV.addItemDecoration(new SpaceItemDecoration());
        weekAdapter = new WeekAdapter();
        weekRootV.setAdapter(weekAdapter);
        weekAdapter.setOnAdapterItemListener(adapterItemListener);


        tv_back_current_channel =  findViewById(R.id.tv_back_current_channel);
        tv_back_current_tv =  findViewById(R.id.tv_back_current_tv);
        tv_back_next_tv =  findViewById(R.id.tv_back_next_tv);

        chalListV = findViewById(R.id.tv_back_list);
        chalListV.setOnItemClickListener((parent, view, position, id) -> onChalItemClick(parent, view, position, id));
        // Moving the D-pad highlight switches channel at once. The date strip returns to the first
        // date with no playing date, and that date's programmes are requested. The steps match
        // onChalItemClick.
        chalListV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Chal channel = chalAdapter.getItem(position);
                Log.d(TAG,chalAdapter.getCurrentChal().toString());
                if (channel != null && channel != chalAdapter.getCurrentChal()) {
                    loading_view.setVisibility(View.VISIBLE);
                    chalAdapter.select(position);
                    weekAdapter.clearChecked();
                    weekAdapter.setPlayingPosition(-1);
                    weekAdapter.setSelectedPosition(0);
                    weekAdapter.setCheckedPosition(0);
                    requestEpgForDate(0);
                }
                selHolder = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chalListV.setOnKeyListener(onKeyListener);
        epgListV = findViewById(R.id.tv_back_videos);
        epgListV.setOnKeyListener(onKeyListener);
        epgListV.setOnItemClickListener((parent, view, pos, id) -> onEpgItemClick(parent, view, pos, id));
        epgListV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records the highlighted row so the UP handler can tell when the user is on row
                // 0.
                epgAdapter.setSelectPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A missing network only triggers a centred toast. Setup continues either way.
        if(!isNetworkAvailable(AppMain.getAppCtx())) {
            Toast toast = Toast.makeText(this, R.string.netbad, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        chalAdapter = new ChalAdapter();
        epgAdapter = new EpgAdapter();
        // The programme adapter gets the channel adapter before either list is bound.
        epgAdapter.setChalAdapter(chalAdapter);
        epgListV.setAdapter(epgAdapter);
        chalListV.setAdapter(chalAdapter);
    }

    /**
     * Passing true wires the shared bandwidth meter into the factory, so downloads feed the
     * adaptive track selection.
     */
    private DataSource.DataSourceFactory createDataSourceFactory(boolean  buildWithBandwidthMeter)
    {
        return AppMain.buildDataSourceFactory(buildWithBandwidthMeter ? BANDWIDTH_METER : null);
    }
    private static boolean isBehindLiveWindow(PlaybackException e) {
        // only source errors (type 0) can come from falling behind the live window
        if (e.type != 0) {
            return false;
        }
        // Walks the whole cause chain, so a behind-live-window exception wrapped at any depth is
        // found.
        Throwable cause = e.getSourceError();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Non-static, so it reaches the activity's views and playback fields directly.
     */
    private class MainActivityPlayerListener extends PlayerEvents.EventAdapter {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 3: ready, 2: buffering
            if (playbackState == 3) {
                isPlaying = true;
                loading_view.setVisibility(View.GONE);
            } else if (playbackState == 2){
                loading_view.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onPositionDiscontinuity(int playbackState) {
            if (inErrorState) {
                savePlaybackPosition();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelections trackSelections) {
            // Acts only when a new TrackGroupArray instance arrives, comparing by reference.
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    mappedTrackInfo.getTypeSupport(2);
                    mappedTrackInfo.getTypeSupport(1);
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            inErrorState = true;
            // Falling behind the live window discards the saved position and rebuilds the player,
            // so the next playEpg starts from the default position. Any other error saves the
            // position for a later seek.
            if (isBehindLiveWindow(error)) {
                releasePlayer();
                resetPlaybackPosition();
                initializePlayer();
            } else {
                savePlaybackPosition();
            }
        }
    }

    /**
     * Does nothing when a player exists, so both onStart and onResume can call it safely.
     * Extension renderers are requested with mode 1 when AppMain enables them, otherwise 0.
     */
    private void initializePlayer() {
        if (player == null) {
            AdaptiveSelection.Factory trackSelectionFactory = new AdaptiveSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);
            int extensionRendererMode = AppMain.useExtensionRenderers() ? 1 : 0;
            RendererFactory renderersFactory = new RendererFactory(this, null
                    , extensionRendererMode);
            player = PlayerFactory.create(renderersFactory, trackSelector);
            player.addListener(new MainActivityPlayerListener());
            player.addListener( eventLogger);
            player.addVideoDebugListener( eventLogger);
            player.addAudioDebugListener( eventLogger);
            player.addMetadataOutput( eventLogger);
            player.setPlayWhenReady(shouldAutoPlay);
            previewSurface.setPlayer(player);
            previewSurface.setPlaybackPreparer(this);
        }
    }
    /**
     * Marks "no saved position". After this, playEpg prepares from the default position instead of
     * seeking.
     */
    private void resetPlaybackPosition() {
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }
    protected void onStart()
    {
        // Read before super.onStart, from the BaseActivity flag execStoped. onResume then replays
        // once a valid token is seen.
        needRePlay = execStoped;
        super.onStart();
        // Registers again the listeners that onStop removed.
        acter.addActListener(actListener);
        acter.addOnEpgListener(epgListener);
        // Above SDK 23 the player is built in onStart. Older versions build it in onResume.
        if (AppUtil.SDK_INT > 23)     {
            initializePlayer();
        }
    }
    /**
     * Negative positions are clamped to 0. Requires a non-null player.
     */
    private void savePlaybackPosition()     {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = Math.max(0, player.getCurrentPosition());
    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume");
        if (mPositionWhenPaused >= 0) {
            mPositionWhenPaused = -1;
        }
        // The player==null check also rebuilds a player on newer SDKs if it is missing at this
        // point.
        if ((AppUtil.SDK_INT <= 23 ||player==null)) {

            initializePlayer();
        }
        if (needRePlay)
            onTokenRefreshed();
        super.onResume();
    }
    private int mPositionWhenPaused = -1;

    /**
     * Saves playWhenReady and the position before releasing, so resumeWindow is no longer -1. A
     * later replay from onTokenRefreshed seeks back there, while a programme click resets it
     * first.
     */
    private void releasePlayer() {
        if (player != null) {
             shouldAutoPlay =player.getPlayWhenReady();
              savePlaybackPosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        MLog.d(TAG, String.format("onFocusChange %s hasFocus %b", v, hasFocus));
        // In full screen the shadow stays as it is, whatever the focus changes.
        if(fullScreen){
            return;
        }
        if(v == previewSurface)  {
            previewShadow.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Assumes the preview's layout params are FrameLayout params, as the cast requires. Clearing
     * focus from both lists sends D-pad keys to the player controls.
     */
    public void fullScreenVideo()  {
        previewSurface.setUseController(true);
        fullScreen = true;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)previewSurface.getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width =FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.setMargins(0,0,0,0);
        previewSurface.setLayoutParams(layoutParams);
        ViewUtils.clearFocus(chalListV);
        ViewUtils.clearFocus(epgListV);
        previewSurface.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ViewUtils.requestFocus(previewSurface, true);
    }

    /**
     * Posted after leaving full screen, so focus is requested once the smaller layout is applied.
     */
    private void showVideoController()
    {
        ViewUtils.requestFocus(previewSurface, true);
    }

    /**
     * Removes all pending handler messages and unregisters the listeners, so no callback reaches a
     * stopped activity. The player is released; onStart makes a new one.
     */
    protected void onStop()
    {
        super.onStop();
        if(myHandler != null)
            myHandler.removeCallbacksAndMessages(null);
        if(acter != null)
        {
            acter.delActListener(actListener);
            acter.delOnEpgListener(epgListener);
        }
        // Each onStart builds a fresh player, after onResume too on older SDKs.
        releasePlayer();
    }

    private void showErrorDialog(String message){
        dismissActDialog();
        // When the message contains the marker text, every parenthesised segment is removed. The
        // match is non-greedy, so "x(1)y(2)" becomes "xy".
        if(message.indexOf("服务到期") != -1)
            message = message.replaceAll("\\((.*?)\\)" , "");
        actDialog = new AlertDialog.Builder(this, android.R.style.Theme_Dialog)
                .setCancelable(false)
                .setTitle(R.string.tips)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> onErrorDialogCancel(dialog, which))
                .create();
        actDialog.setOnDismissListener((dialog) -> onActDialogDismiss(dialog));
        actDialog.show();
    }

    private void onErrorDialogCancel(DialogInterface dialog, int which)  {
        finish();
    }

    private void onActDialogDismiss(DialogInterface dialog)    {
        actDialog = null;
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
    }

    /**
     * Detaches the handler and listeners so late callbacks see a null activity, then kills the
     * process.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG,"+++++++++ondestroy");
        super.onDestroy();
        if(myHandler != null) {
            myHandler.detach();
            myHandler = null;
        }
        if(actListener != null) {
            actListener.detach();
            actListener = null;
        }
        if(epgListener != null) {
            epgListener.detach();
            epgListener = null;
        }
        if(acter != null){

            acter.clearCaches(this);
            acter = null;
        }
        releasePlayer();
        exitApp();
     }
     private void exitApp(){
        System.exit(0);
    }

    @Override
    public Resources getResources() {
        // Scales resource metrics so the screen width equals 1280 design units on any display.
        return AdaptScreenUtils.adaptWidth(super.getResources(), 1280);
    }

    @Override
    public void preparePlayback() {
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the manager or
     * the network array is null, or when no network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.i("NetWorkState", "Unavailable");
            return false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    System.out.println("info--->>> "+info[i]);
                    if (NetworkInfo.State.CONNECTED == info[i].getState()) {
                        Log.i("NetWorkState", "Available");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Replaces any open update dialog. It cannot be cancelled, and its size comes from dimension
     * resources.
     */
    private void showUpdateDialog(File apk, String checkSum) {
        dismissUpdateDialog();
        updateWindow = new UpdateDialog(this, R.style.updatewindow);
        updateWindow.setCancelable(false);
        updateWindow.setApkFile(apk);
        updateWindow.setInfo(checkSum);
        updateWindow.show();
        Window win = updateWindow.getWindow();
        int width = (int)AppMain.getAppRes().getDimension(R.dimen.update_dialog_width);
        int height = (int)AppMain.getAppRes().getDimension(R.dimen.update_dialog_height);
        win.setLayout(width, height);
    }
    
    /**
     * Same channel switch as the channel list's selection listener, triggered by a click. Clicking
     * the current channel only drops selHolder.
     */
    private void onChalItemClick(AdapterView<?> parentV, View view, int pos, long id) {
        Chal channel = chalAdapter.getItem(pos);
        Log.d(TAG,chalAdapter.getCurrentChal().toString());
        if (channel != null && channel != chalAdapter.getCurrentChal()) {
            loading_view.setVisibility(View.VISIBLE);
            chalAdapter.select(pos);
            weekAdapter.clearChecked();
            weekAdapter.setPlayingPosition(-1);
            weekAdapter.setSelectedPosition(0);
            weekAdapter.setCheckedPosition(0);
            requestEpgForDate(0);
        }
        selHolder = null;

    }

    private void onEpgItemClick(AdapterView<?> parent, View view, int pos, long id) {
        EpgObj epg = epgAdapter.getItem(pos);
        if (epg == null)
            return;
        // The clicked position is recorded before the choice between full screen and starting
        // playback.
        epgAdapter.setClickPosition(pos);
        // a second click on the playing item switches to full screen
        if (epg.equals(epgAdapter.getPlayingEpg())) {
            fullScreenVideo();
        }else{
            loading_view.setVisibility(View.VISIBLE);
            epgAdapter.setPlayingEpg(epg);
            if (updateEpg) {
                selHolder = null;
                updateEpg = false;
            }
            // On the first play there is no previous row, so only the new row gets the play icon
            // and the hint. Otherwise the previous row's icon and title go back to normal before
            // the new row is marked.
            if (selHolder == null) {
                selHolder = (EpgAdapter.EpgViewHolder) view.getTag();
                selText = (String) selHolder.title.getText();
                selHolder.title.setText(AppMain.getAppRes().getString(R.string.click_again_fullscreen, selText));
                selHolder.icon.setImageResource(R.drawable.onplay);
            } else {
                MLog.d(TAG, "selText " + selText);
                //switch back
                selHolder.icon.setImageResource(R.drawable.huikan);
                selHolder.title.setText(selText);
                selHolder = (EpgAdapter.EpgViewHolder) view.getTag();
                //switch
                selHolder.icon.setImageResource(R.drawable.onplay);
                selText = (String) selHolder.title.getText();
                MLog.d(TAG, "selText " + selText);
                selHolder.title.setText(AppMain.getAppRes().getString(R.string.click_again_fullscreen, selText));
            }
            tv_back_current_channel.setText(  chalAdapter.getSelectedChal().getShowName());
            if (selV != null)
                selV.setSelected(false);
            // Selecting the selected position again makes the current channel match the
            // highlighted one, since playEpg plays getCurrentChal.
            chalAdapter.select(chalAdapter.getSelectedPosition());
            weekAdapter.clearChecked();
            // The playing date becomes the selected date. focusWeekFromChannel later returns focus
            // to this date.
            weekAdapter.setPlayingPosition(weekAdapter.getSelectedPosition());
            weekAdapter.setCheckedPosition(weekAdapter.getPlayingPosition());
            // Clears any saved position, so a newly chosen programme starts at its default
            // position rather than where the last one stopped.
            resetPlaybackPosition();
            playEpg(chalAdapter.getCurrentChal(), epg);
            updateProgramTitles();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "++++++KEYCODE = "+keyCode);
        // In full screen every key returns false without calling super, so BACK only restores the
        // preview size and margins from dimensions instead of leaving the activity.
        if(fullScreen)  {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    fullScreen = false;
                    previewSurface.setUseController(false);
                    previewSurface.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewSurface.getLayoutParams();
                    layoutParams.height = (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_height);
                    layoutParams.width = (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_width);
                    layoutParams.setMargins((int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_marginLeft),
                            (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_marginTop), 0, 0);
                    previewSurface.setLayoutParams(layoutParams);
                    previewSurface.post(() -> showVideoController());
                    break;
            }
            return false;
        }
        else{
            return super.onKeyDown(keyCode, event);
            }

    }
    /**
     * A URL that does not start with "http" is joined to the current data host. For example "/a/b"
     * becomes the host followed by "/a/b". A saved resume point is seeked to before prepare, and
     * prepare resets the position only when no resume point exists. Requires a player.
     */
    private void playEpg(Chal chal, EpgObj epg){
        final String playTimestamp = epg.getPlayTimestamp();
        final String endTimestamp = epg.getEndTimestamp();
        Log.d(TAG,chal.toString());
        String url= chal.getUrl();
        if(!TextUtils.isEmpty(url) && !url.startsWith("http"))
            url = String.format("%s%s", HostUtil.Ins().getCurDataHost(),url);
        MLog.d(TAG, String.format("playEpg url=%s playTimestamp=%s endTimestamp=%s", url,playTimestamp,endTimestamp));
        MediaSource mediaSource = buildMediaSource(Uri.parse(url),myHandler ,eventLogger,playTimestamp,endTimestamp);
        boolean haveStartPosition = resumeWindow != -1;
        if (haveStartPosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.prepare(mediaSource, !haveStartPosition, false);
        inErrorState = false;
    }

    /**
     * Builds the media source for the programme's start and end timestamps, reporting events to
     * the given handler and listener.
     */
    private MediaSource buildMediaSource(Uri uri,Handler handler,SourceEventListener eventListener,String playTimestamp,String endTimestamp){

        return new MediaSource.MediaSourceFactory(mediaDataSourceFactory)
                .createMediaSource(uri,handler,eventListener,playTimestamp,endTimestamp);

    }

}
