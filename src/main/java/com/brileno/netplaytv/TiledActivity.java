/*
 * Hosts up to sixteen positioned player windows on one screen. Each one is opened from a launch or
 * new intent; intents are queued and replayed by applyIntents once the root layout has a measured
 * size. Each replayed intent can close players whose frame starts at a given corner, change the
 * tiling format and bind a configured source to a numbered window. It then opens one video,
 * slideshow, web, HDMI or text overlay, with URL, options and position (as percentages of the
 * layout) taken from its extras, provided the license state is positive. Player state lives in
 * parallel 16-slot lists indexed by slot, while source bindings live in lists indexed by 1-based
 * window number minus one. Keys and touches bring up a source-button strip and a remote pane that
 * hide again five seconds after the last input, and picking a source sends a formatted switch
 * command through the VMM connection, connecting first when needed.
 */
package com.brileno.netplaytv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

//Main GUI view for Tiled Players
public class TiledActivity extends BaseDrawerActivity {


    /**
     * License state from LicenseChecker. Players open only while it is above zero, and any value
     * below one makes applyIntents check again before the next intent is handled.
     */
    private int authState;
    /**
     * Sink number from the "VmmSinknum" preference, default -1. It is printed as three digits in
     * every command, and an auth request is sent only when it is above zero.
     */
    private int sinkNumber;
    private HorizontalScrollView sourceScroll;
    /**
     * One frame per slot, null when the slot is free. A non-null entry is what marks a slot as
     * taken, and its margins hold the pixel position that stopWindowsInRegion matches against.
     */
    private ArrayList<FrameLayout>   windowFrames;
    /**
     * The player object in each slot, or null; the slot indexes match windowFrames, and
     * closeWindows clears this list and the three below together.
     */
    private ArrayList<vsmedia>   videoWindows;
    private ArrayList<ImageSlideshow> signageWindows;
    private ArrayList<NetPlayWebView> webWindows;
    private ArrayList<HdmiOverlay> hdmiWindows;
    /**
     * For each slot, the 1-based window number from the "subwin" extra that the player was opened
     * for, or -1 when free. It links a slot back to its window's binding for volume and close
     * handling.
     */
    private ArrayList<Integer>   windowSourceIdx;
    /**
     * The source tables from here on are parallel and rebuilt by rebuildSourceList: index 0 is
     * always the "Off" entry with id 0, and each later index is one unmasked configured source.
     */
    private ArrayList<String>   sourceNames;
    private ArrayList<Button>   sourceButtons;
    private LinearLayout sourceListLayout;
    private ArrayList<Integer>   sourceIds;
    private ArrayList<Integer>   sourceTypes;
    private ArrayList<String>   sourceUrls;
    /**
     * Window layout from stored configuration, indexed by window number minus one. A true mask
     * entry makes the toggle button skip that window, and the X1/Y1 lists give its top-left corner
     * in percent.
     */
    private ArrayList<String>   windowNames;
    private ArrayList<Boolean>  windowMask;
    private ArrayList<Double>  windowX1;
    private ArrayList<Double>  windowY1;
    private ArrayList<Boolean>   sourceStreams;
    private ArrayList<Boolean>   sourceIrFlags;
    private ArrayList<String>   sourceIrCodes;
    /**
     * Current tiling format, printed as a single digit in switch commands. It is reset to
     * prefTileMode whenever no slot is in use and can be replaced by an intent's "format" extra.
     */
    private int format;
    private VmmConnection vmmClient;
    private String vmmIp;
    /**
     * Preferred tile format from the "prefTile" preference, default 1. The toggle button cycles
     * through configured window names only while format equals it.
     */
    private int prefTileMode;
    /**
     * From the "hwtile" preference; when true every video window is opened with hardware
     * acceleration regardless of the intent.
     */
    private boolean hardwareTiles;
    /**
     * From the "audiotile" preference. When true, toggling windows calls updateVolumes, and a
     * video asked for "noaudio" with "noaudioav" keeps audio decoding at volume zero.
     */
    private boolean audioTiles=false;
    public VmmEventHandler vmmListener;
    /**
     * Last command built for the VMM. The connection callback resends it once a connection
     * completes, so a command built while disconnected is still delivered after connectVmm.
     */
    public String pendingCommand=null;
    /**
     * Both remotes draw into remoteGrid and are created only when that view exists.
     */
    private IrWindow irRemote;
    private HdWindow serialRemote;
    private GridLayout remoteGrid;
    /**
     * Non-null while the on-screen display countdown runs. Null means the display is hidden, so
     * the next key or touch animates it in and moves focus to the toggle button.
     */
    private CountDownTimer osdTimer;
    /**
     * Countdown that removes the text overlay after the intent's "duration", null when none is
     * running.
     */
    private CountDownTimer textTimer;
    private RelativeLayout mainLayout;
    /**
     * Source id bound to each window (index is window number minus one): -1 when unbound, 0 for
     * "Off".
     */
    private ArrayList<Integer> windowSources;
    /**
     * Counts LEFT presses on the toggle button; a second press without UP, RIGHT or DOWN in
     * between opens the drawer.
     */
    private int leftPressCount=0;
    /**
     * For each window, the index into the source tables of its bound source, or -1; it decides
     * which button is highlighted and which remote is shown.
     */
    private ArrayList<Integer> windowSourceSelection;
    /**
     * 1-based number of the window the toggle button, source buttons and remotes currently act on.
     */
    private int selectedWindow;
    private Button toggleButton;
    private TextView windowLabel;
    private TextView textOverlay;
    /**
     * Holds intents until applyIntents drains them; with a capacity of 32, put blocks once 32 are
     * waiting.
     */
    private BlockingQueue<Intent> intentQueue = new ArrayBlockingQueue<>(32);
    /**
     * Set when the activity was started from a launcher so the first applyIntents shows the menu
     * hint once.
     */
    private boolean showHelpToast;


    /**
     * Configures and starts an HDMI overlay from the current intent; audio is on unless the
     * "noaudio" extra is true.
     */
    private void openHdmiWindow(HdmiOverlay input)
    {
        Log.d("Tile", "Open hdmi ");

        if (getIntent().getBooleanExtra("noaudio",false)) {
            input.setAudioEnabled(false);
        }
        else {
            input.setAudioEnabled(true);
        }
        // attachSurface runs before start.
        input.attachSurface();
        input.start();
    }


    /**
     * Starts a slideshow from the current intent's "url". A true "trans" extra turns on looping,
     * and a "duration" of zero or more is passed on, while a missing one (read as -1) leaves the
     * slideshow's own setting.
     */
    private void openSignageWindow(ImageSlideshow input)
    {
        String inputUrl = getIntent().getStringExtra("url");
        input.setUrl(inputUrl);
        if (getIntent().getBooleanExtra("trans", false)) {
            input.setLooping(true);
        }
        if (getIntent().getIntExtra("duration", -1) >= 0)
        {
            input.setDuration(getIntent().getIntExtra("duration", -1));
        }

        Log.d("Tile", "Open signage " + inputUrl);

        input.start();
    }

    /**
     * Copies the current intent's extras into a vsmedia player through its setters and only then
     * calls Open, so every option is in place before playback starts.
     */
    private void openVideoWindow(vsmedia input) {

        String inputUrl = getIntent().getStringExtra("url");
        input.Set_url(inputUrl);
        input.Set_fload_idx(getIntent().getIntExtra("fload", -1));
        input.Set_adjust_display(0);
        if (getIntent().getIntExtra("sync", -1) > 0) {
            input.Set_sync_at(getIntent().getIntExtra("sync", -1));
        }

        // Live mode starts off and is chosen by URL or extra. For example, an "rtsp" URL gives
        // target 0.4 with live and drift adjustment on; a true "live" extra gives 0.7 with live
        // on; anything else gives 0.5.
        input.Set_live(0);
        if (inputUrl.startsWith("rtsp")) {
            input.Set_target(0.4f);
            input.Set_live(1);
            input.Set_drift_adj(1);
        }
        else if (getIntent().getBooleanExtra("live", false)) {
            input.Set_target(0.7f);
            input.Set_live(1);
        }
        else {
            input.Set_target(0.5f);
        }
        // A "threshold" of zero or more overrides the target chosen above but leaves live mode as
        // set. For example, an RTSP stream with threshold 0.6 plays live with target 0.6.
        if (getIntent().getFloatExtra("threshold", -1.0f) >= 0.0f) {
            input. Set_target(getIntent().getFloatExtra("threshold", -1.0f));
        }
        if (getIntent().getFloatExtra("analyze", -1.0f) >= 0.0f) {
            input. Set_analyze(getIntent().getFloatExtra("analyze", -1.0f));
        }

        if (getIntent().getBooleanExtra("encrypted", false)) {
            input. Set_encrypted(1);
        } else {
            input. Set_encrypted(0);
        }

        // With "noaudio" false, audio is enabled. With "noaudio" true, audio is disabled unless
        // audio tiles are on and "noaudioav" is also true; then audio stays enabled at volume 0,
        // so updateVolumes can later raise it.
        if (getIntent().getBooleanExtra("noaudio",false)) {

            if (audioTiles && getIntent().getBooleanExtra("noaudioav",false))
            {
                input.Set_audio_en(1);
                input.setVolume(0);
            }
            else input.Set_audio_en(0);
        }
        else {
            input.Set_audio_en(1);
        }

        input.Set_aidx(getIntent().getIntExtra("aidx", -1));
        // -10 marks a missing "audiodelay" and any value above -9 counts as given. For example, a
        // delay of 0.25 is applied, while an absent extra leaves the player's default.
        if (getIntent().getFloatExtra("audiodelay", -10.0f) > -9.0f) {
            input.Set_audio_delay(getIntent().getFloatExtra("audiodelay", 0.0f));
        }
        // Either the "hwtile" preference or a true "usehw" extra turns hardware acceleration on.
        if (( hardwareTiles)||(getIntent().getBooleanExtra("usehw", false))){
            input.Set_use_hwaccel(1);
        }
        else input.Set_use_hwaccel(0);

        input.Set_use_rat(0);
        input.Set_fullscreen(0);

        Log.d("Tile", "Open Vid");

        input.Open();
    }

    /**
     * Starts a web window from the current intent. Each numeric option is applied only when its
     * extra is zero or more, since -1 stands for absent.
     */
    private void openWebWindow(NetPlayWebView input)
    {
        String inputUrl = getIntent().getStringExtra("url");
        input.setUrl(inputUrl);
        if (getIntent().getBooleanExtra("interactive", false)) {
            input.setWantsFocus(true);
        }
        if (getIntent().getIntExtra("refresh", -1) >= 0)
        {
            input.setReloadInterval(getIntent().getIntExtra("refresh", 0));
        }
        if (getIntent().getIntExtra("size", -1) >= 0)
        {
            input.setInitialScale(getIntent().getIntExtra("size", 0));
        }
        if (getIntent().getIntExtra("hscroll", -1) >= 0)
        {
            input.setScrollOffset(getIntent().getIntExtra("hscroll", 0));
        }
        if (getIntent().getIntExtra("vscroll", -1) >= 0)
        {
            input.setScrollPercent(getIntent().getIntExtra("vscroll", 0));
        }
        String user = getIntent().getStringExtra("user");
        // Credentials are set only for a "user" extra longer than two characters; null or shorter
        // values leave them unset.
        if ((user != null) && (user.length() > 2)){
            input.setCredentials(user);
        }

        Log.d("Tile", "Open web " + inputUrl);

        input.startLoading();
    }



    /**
     * Closes every slot whose frame starts exactly at the given corner. The percentages are turned
     * into pixels with the same formula used when frames are opened, so a match needs the same
     * x1/y1 and an unchanged layout size. For example, width 1920 and x1 25 give a left margin of
     * 480.
     */
    private void stopWindowsInRegion(float x1, float x2, float y1, float y2) {

        // Only the top-left corner is compared
        int pixelX1, pixelY1;
        pixelX1 = (int)((float)mainLayout.getWidth() * (x1/100.0f));
        pixelY1 = (int)((float)mainLayout.getHeight() * (y1/100.0f));

        int idx;
        // All 16 slots are checked, so several windows stacked at the same corner are all closed.
        for (idx =0; idx < 16; ++idx) {
            if (windowFrames.get(idx) != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)(windowFrames.get(idx).getLayoutParams());
                if (params.leftMargin == pixelX1) {
                    if (params.topMargin == pixelY1) {
                        Log.d("Tile", "Stopping window index " + idx);
                        // Passing false for cleartext keeps any text overlay on screen.
                        closeWindows(false, idx, false);
                    }
                }
            }
        }
    }

    /**
     * Closes a client that is connected, connecting or closing before building a new one, so only
     * one connection is in use at a time. A failure to resolve vmmIp is only logged and leaves no
     * new client.
     */
    public void connectVmm() {
        if (vmmClient != null) {
            if (vmmClient.isConnected() || vmmClient.isConnecting() || vmmClient.isClosing()) {
                vmmClient.close();
            }
        }

        Log.d("Tile", "Read IP " + vmmIp);

        try {
            Log.d("Tile", "Connecting to " + vmmIp);

            InetAddress ipAddr = InetAddress.getByName(vmmIp);
            // The connection runs on the shared AsyncTask pool, off the UI thread; vmmListener
            // receives its events and sends pendingCommand once it completes.
            vmmClient = new VmmConnection(ipAddr.toString(), 9092, 5000, vmmListener);
            vmmClient.start(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            Log.d("Tile", "Get ip failed");
        }
    }

    /**
     * Slides the remote grid down by its own height and the source strip up by its own height
     * while fading both over 800 ms. setFillAfter keeps the faded end state, and the listeners
     * then hide the remotes and take the strip out of layout.
     */
    public void hideOsd()
    {
        Log.d("Tile", "Hide OSD");

        AlphaAnimation animRemoteFade, animPaneFade;
        animRemoteFade = new AlphaAnimation(1.0f, 0.0f);
        animRemoteFade.setDuration(800);
        animRemoteFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (serialRemote != null) serialRemote.hide();
                if (irRemote != null) irRemote.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animRemoteFade.setFillAfter(true);

        animPaneFade = new AlphaAnimation(1.0f, 0.0f);
        animPaneFade.setDuration(800);
        animPaneFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (sourceScroll != null) {
                    sourceScroll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animPaneFade.setFillAfter(true);

        TranslateAnimation animPaneHide = new TranslateAnimation(0, 0,
                                               0, remoteGrid.getHeight());
        animPaneHide.setDuration(800);
        animPaneHide.setFillAfter(true);
        TranslateAnimation animListHide = new TranslateAnimation(0, 0,
                0, -sourceScroll.getHeight());
        animListHide.setDuration(800);
        animListHide.setFillAfter(true);

        AnimationSet s = new AnimationSet(true);
        s.setInterpolator(new AccelerateInterpolator());
        s.setRepeatCount(0);
        s.addAnimation(animPaneHide);
        s.addAnimation(animRemoteFade);

        AnimationSet s2 = new AnimationSet(true);
        s2.setInterpolator(new AccelerateInterpolator());
        s2.setRepeatCount(0);
        s2.addAnimation(animListHide);
        s2.addAnimation(animPaneFade);


        remoteGrid.startAnimation(s);
        sourceScroll.startAnimation(s2);


        // The label is hidden only while it shows the window marker text, so error or status
        // messages placed in it stay visible.
        if (windowLabel != null) {
            if (windowLabel.getText().equals("Selected Window")) {
                windowLabel.setVisibility(View.GONE);
            }
        }

        if (irRemote.isShowing() || serialRemote.isVisible()) {
            remoteGrid.startAnimation(s);
        }

    }

    /**
     * Works only when a window is selected. Each video or HDMI slot opened for the selected window
     * gets full volume or audio, and every other one is muted. For example, with window 2
     * selected, a slot opened for subwin 2 plays at 1.0 and a slot opened for subwin 1 at 0.0.
     */
    public void updateVolumes() {
        // Only windows belonging to the selected window play audio
        if (selectedWindow > 0) {

            int idx;
            for (idx = 0; idx < 16; ++idx) {
                if (videoWindows.get(idx) != null) {
                    if (windowSourceIdx.get(idx) == selectedWindow) {
                        videoWindows.get(idx).setVolume(1.0f);
                    } else videoWindows.get(idx).setVolume(0.0f);
                }
                if (hdmiWindows.get(idx) != null) {
                    if (windowSourceIdx.get(idx) == selectedWindow) {
                        hdmiWindows.get(idx).setAudioEnabled(true);
                    } else hdmiWindows.get(idx).setAudioEnabled(false);
                }
            }
        }
    }

    /**
     * Brings the source strip and, when the selected window's source has a remote, the remote pane
     * to the front. With allowFocus true, both slide and fade in over 800 ms and focus moves to
     * the toggle button; with false, used while the countdown is already running, they are set to
     * full alpha at once.
     */
    public void showOsd(boolean allowFocus) {

        Log.d("Tile", "Unhide OSD");
        if (allowFocus) toggleButton.requestFocus();

        // The IR pane applies when the selected window is 1..16, has a source id above 0, its
        // table index is in range, and that source has its IR flag set and is not type 12. The
        // serial pane below applies to type 12 instead.
        boolean irPane =  ( (selectedWindow > 0) && (selectedWindow <= 16) &&
                (windowSources.get(selectedWindow-1) > 0) &&
                (windowSourceSelection.get(selectedWindow-1) < sourceIrFlags.size()) &&
                (sourceIrFlags.get(windowSourceSelection.get(selectedWindow-1)) == true) &&
                (sourceTypes.get(windowSourceSelection.get(selectedWindow-1)) != 12));

        boolean serialPane =  ( (selectedWindow > 0) && (selectedWindow <= 16) &&
                (windowSources.get(selectedWindow-1) > 0) &&
                (windowSourceSelection.get(selectedWindow-1) < sourceTypes.size()) &&
                (sourceTypes.get(windowSourceSelection.get(selectedWindow-1)) == 12));

        if ((irRemote != null)&&irPane) irRemote.show();

        if ((serialRemote != null)&&serialPane) serialRemote.show();
        if ((irPane)||(serialPane)) {

            irRemote.show();
            // Raised above the player frames, which are added to the same layout later and would
            // otherwise cover it.
            remoteGrid.bringToFront();
            if (allowFocus) {
                AlphaAnimation animPaneFade;
                animPaneFade = new AlphaAnimation(0.0f, 1.0f);
                animPaneFade.setDuration(800);
                animPaneFade.setFillAfter(true);

                TranslateAnimation animPaneShow = new TranslateAnimation(0, 0,
                        remoteGrid.getHeight(), 0);
                animPaneShow.setDuration(800);
                animPaneShow.setFillAfter(true);

                AnimationSet a = new AnimationSet(true);
                a.setInterpolator(new AccelerateInterpolator());
                a.setRepeatCount(0);
                a.addAnimation(animPaneShow);
                a.addAnimation(animPaneFade);
                remoteGrid.startAnimation(a);
            }
            else {
                remoteGrid.setAlpha(1);
            }
        }

        // sourceListLayout is set by rebuildSourceList, so the strip appears only after the source
        // tables have been built.
        if (sourceListLayout != null) {
            sourceScroll.setVisibility(View.VISIBLE);
            sourceScroll.bringToFront();

            if (allowFocus) {
                AlphaAnimation animListFade;
                animListFade = new AlphaAnimation(0.0f, 1.0f);
                animListFade.setDuration(800);
                animListFade.setFillAfter(true);

                TranslateAnimation animListShow = new TranslateAnimation(0, 0,
                        -sourceScroll.getHeight(), 0);
                animListShow.setDuration(800);
                animListShow.setFillAfter(true);
                AnimationSet a = new AnimationSet(true);
                a.setInterpolator(new AccelerateInterpolator());
                a.setRepeatCount(0);
                a.addAnimation(animListShow);
                a.addAnimation(animListFade);
                sourceScroll.startAnimation(a);
            }
            else {
                sourceScroll.setAlpha(1);
            }

        }





    }


    /**
     * windowNumber is a 1-based window number. Each remote is loaded with the source's id (the
     * IR remote also gets its code list) and shown only when allowFocus is true. If the source
     * doesn't apply, the remote is reset.
     */
    public void updateIrSelection(int windowNumber, boolean allowFocus) {
        // Shows the remote pane for the source of the given window and highlights its source button

        Log.d("Tile", "Updating IR, tile " + windowNumber + " src " + windowSources.get(windowNumber - 1) + " idx " + windowSourceSelection.get(windowNumber - 1));

        // Both remotes exist only when remoteGrid was found in onCreate; without them only the
        // button highlighting below runs.
        if ((irRemote != null) && (serialRemote != null)) {
            if ((windowSources.get(windowNumber - 1) > 0) &&
                    (windowSourceSelection.get(windowNumber - 1) <= sourceIrFlags.size()) &&
                    (sourceIrFlags.get(windowSourceSelection.get(windowNumber - 1)) == true) &&
                    (sourceTypes.get(windowSourceSelection.get(windowNumber - 1)) != 12)) {
                
                // The IR remote gets the source id and the stored code list for that table index.
                irRemote.setSource(sourceIds.get(windowSourceSelection.get(windowNumber - 1)));
                irRemote.applyState(sourceIrCodes.get(windowSourceSelection.get(windowNumber -1)));

                if (allowFocus) {
                    irRemote.show();
                } else irRemote.hide();

            } else {
                irRemote.clearKeypad();
            }

            if ((windowSources.get(windowNumber - 1) > 0) &&
                    (windowSourceSelection.get(windowNumber - 1) <= sourceIrFlags.size()) &&
                    (sourceTypes.get(windowSourceSelection.get(windowNumber - 1)) == 12)) {

                serialRemote.onSinkChanged(sourceIds.get(windowSourceSelection.get(windowNumber - 1)));
                // The suffix is the same switch command the source buttons send. For example, sink
                // 5, format 1, window 2 and source id 7 give "SWS005 1 02 007\r".
                serialRemote.setSuffix(String.format("SWS%03d %01d %02d %03d\r", sinkNumber, format, windowNumber, sourceIds.get(windowSourceSelection.get(windowNumber - 1))));
                serialRemote.buildLayout();
                if (allowFocus) {
                    serialRemote.show();
                } else serialRemote.hide();

            } else {
                serialRemote.clearViews();
            }
        } else
            Log.d("Tile", "IR Window was null");

        int idx;
        // Every button is reset to white without glow, then only the button whose index equals the
        // window's table index turns light blue with a white glow. A selection of -1 matches no
        // button, so an unbound window highlights nothing.
        for (idx = 0; idx < sourceButtons.size(); ++idx) {
            sourceButtons.get(idx).setTextColor(Color.WHITE);
            sourceButtons.get(idx).setShadowLayer(0,0,0,Color.TRANSPARENT);

            if (idx == windowSourceSelection.get(windowNumber - 1)) {

                sourceButtons.get(idx).setTextColor(Color.argb(255, 59, 185, 255));
                sourceButtons.get(idx).setShadowLayer(24,0,0,Color.WHITE);
            }
        }
    }


    /**
     * Rebuilds the source tables and buttons from SourceConfig. Entry 0 is always "Off" with id 0,
     * and each unmasked configured source at position idx gets id idx+1. For example, masks
     * [false, true, false] give names Off, source 0, source 2 with ids 0, 1, 3.
     */
    public void rebuildSourceList()
    {
        //Note: pendingCommand needs to be modified in the onClick for the source buttons.

        int sourceLimit = getApplicationContext().getResources().getInteger(R.integer.max_sources);

        int idx;
        // Old buttons leave the layout before the list is replaced. On the first call the list is
        // empty, so sourceListLayout, assigned further down, is not needed yet.
        for (idx = 0; idx < sourceButtons.size(); ++idx) {
            sourceListLayout.removeView(sourceButtons.get(idx));
        }
        sourceButtons.clear();
        sourceButtons = new ArrayList<>(sourceLimit+1);
        SourceConfig sc = new SourceConfig(getApplicationContext());
        sourceNames = new ArrayList<>(sourceLimit+1);
        sourceIds = new ArrayList<>(sourceLimit+1);
        sourceTypes = new ArrayList<>(sourceLimit+1);
        sourceUrls = new ArrayList<>(sourceLimit+1);
        sourceStreams = new ArrayList<>(sourceLimit+1);
        sourceIrFlags = new ArrayList<>(sourceLimit);
        sourceIrCodes = new ArrayList<>(sourceLimit);


        // Window layout lists are reloaded here too, so the toggle button and window label follow
        // the stored configuration of the latest call.
        windowMask = sc.getBooleanList("swinMask");
        windowNames = sc.getStringList("swinName");
        windowX1 = sc.getDoubleList("swinX1");
        sc.getDoubleList("swinX2");
        windowY1 = sc.getDoubleList("swinY1");
        sc.getDoubleList("swinY2");

        ArrayList<String> sourceIRListsLoc = sc.getStringList("sourceIRlist");
        ArrayList<Boolean> sourceIRFlagsLoc = sc.getBooleanList("sourceIR");
        ArrayList<Boolean> sourceMaskLoc = sc.getBooleanList("sourceMask");
        ArrayList<String> sourceNamesLoc = sc.getStringList("sourceName");
        ArrayList<Integer> sourceIconsLoc = sc.getIntegerList("sourceIcon");
        ArrayList<String> sourceUrlsLoc = sc.getStringList("urls");
        ArrayList<Boolean> sourceStreamFlagsLoc = sc.getBooleanList("urlsStream");
        sourceNames.clear();
        sourceIds.clear();
        sourceTypes.clear();
        sourceUrls.clear();
        sourceStreams.clear();

        sourceNames.add("Off");
        sourceIds.add(0);
        sourceTypes.add(0);
        sourceUrls.add("");
        sourceStreams.add(false);
        sourceIrFlags.add(false);
        sourceIrCodes.add("");

        for (idx = 0; idx < sourceLimit; ++idx)
        {
            // A stored mask list shorter than sourceLimit just ends the table early; sources
            // without a mask entry are not added.
            if (sourceMaskLoc.size() > idx) {
                if (sourceMaskLoc.get(idx) == false) {
                    sourceNames.add(sourceNamesLoc.get(idx));
                    sourceIds.add(idx + 1);
                    sourceTypes.add(sourceIconsLoc.get(idx));
                    sourceIrFlags.add(sourceIRFlagsLoc.get(idx));
                    sourceIrCodes.add(sourceIRListsLoc.get(idx));

                    // Only RTSP URLs are kept
                    if (sourceUrlsLoc.get(idx+1).startsWith("rtsp://")) {
                        sourceUrls.add(sourceUrlsLoc.get(idx + 1));
                        sourceStreams.add(sourceStreamFlagsLoc.get(idx+1));
                    }
                    else {
                        sourceUrls.add("");
                        sourceStreams.add(false);

                    }
                }
            }
        }

        sourceListLayout = findViewById(R.id.sourceListView);

        // Shared by all source buttons. It finds the pressed one by identity, binds its source to
        // the selected window, refreshes the remotes with focus, and sends the switch command.
        final View.OnClickListener sourceButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                int selectedIndex = -1;
                Button selectedButton = (Button)v;
                int idx2;
                for (idx2 = 0; idx2 < sourceButtons.size(); ++idx2) {
                    sourceButtons.get(idx2).setTextColor(getResources().getColorStateList(R.color.mybutton));
                    if (sourceButtons.get(idx2) == selectedButton) {
                        Log.d("Tile", "Selected source " + sourceNames.get(idx2) + "Index: " + idx2 + "Srcidx: " + sourceIds.get(idx2));
                        sourceButtons.get(idx2).setTextColor(Color.RED);
                        selectedIndex = idx2;
                    }
                }

                if (selectedIndex >= sourceIds.size()) {
                    Log.d("Tile", "Selected IDX out of range " + selectedIndex);
                    selectedIndex = -1;
                }
                pendingCommand = "";
                // For example, sink 5, format 1, window 3 and the source with id 4 give "SWS005 1
                // 03 004\r".
                pendingCommand = String.format("SWS%03d %01d %02d %03d\r", sinkNumber, format, selectedWindow, sourceIds.get(selectedIndex));

                // Both the source id and its table index are stored, since the remotes and
                // highlighting look entries up by index.
                windowSources.set(selectedWindow-1, sourceIds.get(selectedIndex));
                windowSourceSelection.set(selectedWindow-1, selectedIndex);
                updateIrSelection(selectedWindow, true);

                // A command is sent directly only on an open connection that is not closing;
                // otherwise connectVmm reconnects and the completion callback sends
                // pendingCommand.
                if ((vmmClient != null) && (vmmClient.isConnected()) && (vmmClient.isClosing() == false)) {
                    vmmClient.send(pendingCommand);
                } else {
                    connectVmm();
                }
                Log.d("Tile","Button done");
            }
        };


        // One button per table entry, including "Off", added in table order so a button's index
        // equals its table index.
        for (idx = 0; idx < sourceNames.size(); ++idx)
        {
            sourceButtons.add(new Button(this));

            // Elevation of 11 dp, converted to pixels with the display density, keeps the buttons
            // above player frames at 6 dp.
            sourceButtons.get(idx).setElevation(11*getApplicationContext().getResources().getDisplayMetrics().density);
            sourceButtons.get(idx).setText(sourceNames.get(idx));
            sourceButtons.get(idx).setTextColor(Color.WHITE);
            sourceButtons.get(idx).setTextSize(16);
            sourceButtons.get(idx).setBackgroundResource(R.drawable.custom_button);
            sourceButtons.get(idx).setOnClickListener(sourceButtonListener);

            sourceListLayout.addView(sourceButtons.get(idx));
        }

        // The strip stays hidden until the next key or touch, and the selected window's highlight
        // and remote are refreshed without taking focus.
        sourceScroll.setVisibility(View.GONE);
        updateIrSelection(selectedWindow, false);

    }

    /**
     * Handles remote-control keys before normal dispatch. It drops keys in picture-in-picture
     * mode, keeps focus on the open drawer, shows the display and restarts its countdown on D-pad
     * keys, lets the IR remote consume key presses, and opens the drawer on a double LEFT from the
     * toggle button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Tile", "Key Dispatch called");
        Log.d("Tile", "Native mem alloc" + Debug.getNativeHeapAllocatedSize() + " size: " + Debug.getNativeHeapSize());

        int keyCode = event.getKeyCode();

        // Shift+8 and Shift+3 map to star and pound
        if (event.isShiftPressed()) {
            if (keyCode == KeyEvent.KEYCODE_8)
            {
                keyCode = KeyEvent.KEYCODE_STAR;
            }
            if (keyCode == KeyEvent.KEYCODE_3)
            {
                keyCode = KeyEvent.KEYCODE_POUND;
            }
        }

        // In picture-in-picture mode every key is consumed here and none reach the windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if ((isInPictureInPictureMode())) {
                Log.d("Tile", "PIP mode, ignoring");
                return true;
            }
        }

        // While the drawer is open, keep focus on its list
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // When the drawer list already has focus the key falls through, so the list can
            // navigate normally.
            drawerList = (ListView)findViewById(R.id.left_drawer);
            if (drawerList.isFocused() == false) {
                //Put focus on the list instead of consuming key event
                drawerList.requestFocus();
                Log.d("Tile", "Returning focus to drawerlist");
                return true;
            }

        } else {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
            { // D-pad keys show the OSD
                // The first D-pad key after the display hid animates it in with focus; later keys
                // while the countdown runs only refresh it without animation, and the old
                // countdown is cancelled.
                if (osdTimer == null) {
                    Log.d("Tile", "Show OSD");
                    showOsd(true);
                } else {
                    showOsd(false);
                    osdTimer.cancel();
                    osdTimer = null;
                }
                // A new 5000 ms countdown starts on every D-pad key, so the display hides five
                // seconds after the last one; the 1000 ms ticks do nothing.
                osdTimer = new CountDownTimer (5000, 1000) {
                    @Override
                    public void onTick(long howLong) {}

                    @Override
                    public void onFinish() {
                        Log.d("Tile", "Hide OSD");
                        hideOsd();
                        osdTimer = null;
                    }
                }.start();
            }
        }


        // The IR remote sees only key-down events, and a key it handles goes no further.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (irRemote != null) {
                if (irRemote.handleKey(keyCode)) return true;
            }
        }

        // UP, RIGHT and DOWN reset the LEFT counter. For example, LEFT on the toggle button makes
        // the count 1, and a second LEFT opens the drawer, unless another direction was pressed in
        // between.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    leftPressCount = 0;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if ((toggleButton.hasFocus())  && (event.getAction() == KeyEvent.ACTION_DOWN)&& (leftPressCount > 0)) {
                    drawerLayout.openDrawer(Gravity.START);

                    drawerList = (ListView) findViewById(R.id.left_drawer);
                    drawerList.requestFocus();
                    return true;
                }
                else if ((toggleButton.hasFocus()) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    ++leftPressCount;
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * On a finger lift while the drawer is closed, a press held more than 1000 ms opens the drawer
     * and is consumed. For example, a press from 0 ms to 1200 ms opens it. Shorter presses show
     * the display and restart its five-second countdown like the D-pad, and the touch is still
     * passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int eventAction = event.getAction();
        Log.d("Tile", "Touch Dispatch called " + eventAction);

        if (!drawerLayout.isDrawerOpen(Gravity.START)) {


            if (eventAction == MotionEvent.ACTION_UP) {

                // Long press opens the drawer
                if ((event.getEventTime() - event.getDownTime()) > 1000) {
                    drawerLayout.openDrawer(Gravity.START);
                    drawerList = (ListView)findViewById(R.id.left_drawer);
                    drawerList.requestFocus();
                    return true;
                }

                if (osdTimer == null) {
                    Log.d("Tile", "Show OSD");
                    showOsd(true);
                } else {
                    showOsd(false);
                    osdTimer.cancel();
                    osdTimer = null;
                }
                osdTimer = new CountDownTimer (5000, 1000) {
                    @Override
                    public void onTick(long howLong) {}

                    @Override
                    public void onFinish() {
                        Log.d("Tile", "Hide OSD");
                        hideOsd();
                        osdTimer = null;
                    }
                }.start();

            }
        }

        return  super.dispatchTouchEvent(event);
    }



    /**
     * Runs after the first layout and on every new intent. It reloads preferences and the source
     * tables, then handles each queued intent in arrival order; layout size must be known because
     * window positions are percentages of mainLayout.
     */
    public void applyIntents() {
        //Set config parameters for VMM
        SharedPreferences vmm_prefs = PreferenceManager.getDefaultSharedPreferences(TiledActivity.this);
        sinkNumber = vmm_prefs.getInt("VmmSinknum", -1);
        vmmIp = vmm_prefs.getString("VmmIP", "");
        prefTileMode = vmm_prefs.getInt("prefTile", 1);
        hardwareTiles = vmm_prefs.getBoolean("hwtile", false);
        audioTiles = vmm_prefs.getBoolean("audiotile", false);

        // Load sources to populate source menu
        rebuildSourceList();


        if (showHelpToast) {
            Toast.makeText(getApplicationContext(), "Use your remote LEFT arrow to access the menu.  On touchscreens, long press the screen.", Toast.LENGTH_LONG).show();
            showHelpToast = false;
        }

        // take() never waits here because the loop runs only while the queue is non-empty.
        while (intentQueue.size() > 0) {

            Intent nextIntent = null;
            try {
                nextIntent = intentQueue.take();
            } catch (InterruptedException e)
            {
                Log.e("Tile", "Could not take intent");
            }

            if (nextIntent != null) {
                Log.d("Tile", "Running new intent " + nextIntent.getStringExtra("url"));


                // The open*Window helpers read their extras through getIntent(), so the queued
                // intent must become the current one first.
                setIntent(nextIntent);
            } else
                continue;




            int windowCount = 0;
            int idx;
            for (idx = 0; idx < 16; ++idx) {
                if (windowFrames.get(idx) != null) ++windowCount;
            }

            // With no slot in use, the format returns to the preferred one and selection to window
            // 1.
            if (windowCount < 1) {
                format = prefTileMode;
                selectedWindow = 1;
                toggleButton.setText("Win 1");
            }

            int stream_type = getIntent().getIntExtra("player", -1);

            // An unsigned EULA forces authState to -1 and opens the EULA screen; the intent is
            // still handled, but no player opens unless the recheck below turns positive.
            if (EulaActivity.isEulaSigned(getApplicationContext()) == false) {
                authState = -1;
                startActivity(new Intent(getApplicationContext(), EulaActivity.class));
            }

            //Update format if requested, and stop anything in that area.

            int requestedFormat = getIntent().getIntExtra("format", -1);
            int requestedSubWindow = getIntent().getIntExtra("subwin",-1);
            int requestedSourceId = getIntent().getIntExtra("srcidx",-1);


            Log.d("Tile", "New intent with format " + requestedFormat + " subwin " + requestedSubWindow + " src " + requestedSourceId);


            //Stop windows we are replacing
            if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                stopWindowsInRegion(getIntent().getFloatExtra("windowx1", -1.0f),
                        getIntent().getFloatExtra("windowx2", -1.0f),
                        getIntent().getFloatExtra("windowy1", -1.0f),
                        getIntent().getFloatExtra("windowy2", -1.0f));
            }


            //Replace format from intent if available
            if ((requestedFormat > 0) && (format != requestedFormat)) {
                format = requestedFormat;
                selectedWindow = 1;
                toggleButton.setText(windowNames.get(selectedWindow-1));
            }

            //Update source
            if (requestedSourceId > -1) {
                // Finds the table index for the requested id; with duplicates the last match wins.
                // For example, srcidx 3 with ids [0, 1, 3] gives index 2.
                int idxa;
                int rangedSrcIdx = -1;
                for (idxa=0; idxa<sourceIds.size(); ++idxa) {
                    if (sourceIds.get(idxa) == requestedSourceId) {
                        rangedSrcIdx = idxa;
                    }
                }

                // Binding needs a window in 1..16 and a known id. For example, subwin 2 and index
                // 2 store id 3 at windowSources[1] and 2 at windowSourceSelection[1].
                if ((requestedSubWindow > 0) && (requestedSubWindow <= windowSources.size()) && (rangedSrcIdx >= 0)) {
                    windowSources.set(requestedSubWindow-1, sourceIds.get(rangedSrcIdx));
                    windowSourceSelection.set(requestedSubWindow-1, rangedSrcIdx);

                    if (requestedSubWindow == selectedWindow) {
                        Log.d("Tile", "Subwin match, updating");
                        updateIrSelection(selectedWindow, false);
                    }
                }
            }
            // A non-positive state is rechecked first, so a license that became valid opens
            // players on this same intent.
            if (authState < 1) authState = LicenseChecker.checkLicense(getApplicationContext());
            if (authState > 0) {

                // "stopplayers" closes everything including text, and "stoppip" only closes
                // windows at the given corner; either way no new window opens for this intent.
                if (getIntent().getBooleanExtra("stopplayers",false)) {
                    Log.d("Tile", "Stopping all players");
                    closeWindows(true, -1, true);
                }
                else if (getIntent().getBooleanExtra("stoppip",false)) {
                    Log.d("Tile", "Stopping window");

                    if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                        stopWindowsInRegion(getIntent().getFloatExtra("windowx1", -1.0f),
                                getIntent().getFloatExtra("windowx2", -1.0f),
                                getIntent().getFloatExtra("windowy1", -1.0f),
                                getIntent().getFloatExtra("windowy2", -1.0f));
                    }
                }


                else if (stream_type == 0) {
                    //Video file/URL
                    int windowIdx = 0;
                    // Claims the first free slot, and setting idx to 200 ends the loop early. For
                    // example, with slots 0 and 1 taken, the player goes into slot 2.
                    for (idx = 0; idx < 16; ++idx) {
                        if (windowFrames.get(idx) == null) {
                            windowFrames.set(idx, new FrameLayout(getApplicationContext()));
                            windowSourceIdx.set(idx, requestedSubWindow);
                            windowIdx = idx;
                            idx = 200;
                        }
                    }



                    // Percentages become pixels against the current layout. For example, a
                    // 1920x1080 layout with x1 50, x2 100, y1 0 and y2 50 gives a 960x540 frame at
                    // (960, 0). Without "windowx1" the frame is 0x0 at the top left.
                    int pixelX1, pixelY1;
                    int pixelW, pixelH;
                    if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                        pixelX1 = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                        pixelY1 = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                        pixelW = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - pixelX1;
                        pixelH = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - pixelY1;
                    } else {
                        pixelX1 = 0;
                        pixelY1 = 0;
                        pixelW = 0;
                        pixelH = 0;
                    }

                    Log.d("Tile", "Window " + pixelX1 + "," + pixelY1 + " size " + pixelW + "x" + pixelH);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelW, pixelH);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(pixelX1, pixelY1, 0, 0);

                    windowFrames.get(windowIdx).setLayoutParams(params);
                    // Frames sit at 6 dp elevation, below the 8 dp text overlay and the 11 dp
                    // buttons and label.
                    windowFrames.get(windowIdx).setElevation(6 * getApplicationContext().getResources().getDisplayMetrics().density);

                    mainLayout.addView(windowFrames.get(windowIdx));


                    // The 7 dp value in pixels and the new frame are passed to the player, which
                    // draws into that frame.
                    videoWindows.set(windowIdx, new vsmedia(getApplicationContext(), windowFrames.get(windowIdx), 7 * getApplicationContext().getResources().getDisplayMetrics().density, false));
                    videoWindows.get(windowIdx).Set_intpath(getFilesDir().getAbsolutePath());

                    openVideoWindow(videoWindows.get(windowIdx));
                    // The label stays visible only while its text starts with "HDCP"; any other
                    // message is hidden once video opens.
                    if (windowLabel.getText().toString().startsWith("HDCP") == false)
                        windowLabel.setVisibility(View.GONE);
                } else if (stream_type == 1) {
                    //Slideshow player
                    int windowIdx = 0;
                    // Same slot claim and pixel placement as the video branch, with a slideshow in
                    // the slot.
                    for (idx = 0; idx < 16; ++idx) {
                        if (windowFrames.get(idx) == null) {
                            windowFrames.set(idx, new FrameLayout(getApplicationContext()));
                            windowSourceIdx.set(idx, requestedSubWindow);
                            windowIdx = idx;
                            idx = 200;
                        }
                    }
                    int pixelX1, pixelY1;
                    int pixelW, pixelH;
                    if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                        pixelX1 = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                        pixelY1 = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                        pixelW = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - pixelX1;
                        pixelH = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - pixelY1;
                    } else {
                        pixelX1 = 0;
                        pixelY1 = 0;
                        pixelW = 0;
                        pixelH = 0;
                    }

                    Log.d("Tile", "Window " + pixelX1 + "," + pixelY1 + " size " + pixelW + "x" + pixelH);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelW, pixelH);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(pixelX1, pixelY1, 0, 0);

                    windowFrames.get(windowIdx).setLayoutParams(params);
                    windowFrames.get(windowIdx).setElevation(6 * getApplicationContext().getResources().getDisplayMetrics().density);

                    mainLayout.addView(windowFrames.get(windowIdx));

                    signageWindows.set(windowIdx, new ImageSlideshow(getApplicationContext(), windowFrames.get(windowIdx), 7 * getApplicationContext().getResources().getDisplayMetrics().density, false));

                    openSignageWindow(signageWindows.get(windowIdx));
                    windowLabel.setVisibility(View.GONE);
                } else if (stream_type == 2) {
                    //RSS source

                    windowLabel.setText("RSS source not currently supported");
                    // No window is opened for this type; only the label message is shown above
                    // everything else.
                    windowLabel.setVisibility(View.VISIBLE);
                    windowLabel.bringToFront();
                } else if (stream_type == 3) {
                    //Web page
                    int windowIdx = 0;
                    // Same slot claim and placement as the video branch, with a web window in the
                    // slot.
                    for (idx = 0; idx < 16; ++idx) {
                        if (windowFrames.get(idx) == null) {
                            windowFrames.set(idx, new FrameLayout(getApplicationContext()));
                            windowSourceIdx.set(idx, requestedSubWindow);
                            windowIdx = idx;
                            idx = 200;
                        }
                    }
                    int pixelX1, pixelY1;
                    int pixelW, pixelH;
                    if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                        pixelX1 = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                        pixelY1 = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                        pixelW = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - pixelX1;
                        pixelH = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - pixelY1;
                    } else {
                        pixelX1 = 0;
                        pixelY1 = 0;
                        pixelW = 0;
                        pixelH = 0;
                    }

                    Log.d("Tile", "Window " + pixelX1 + "," + pixelY1 + " size " + pixelW + "x" + pixelH);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelW, pixelH);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(pixelX1, pixelY1, 0, 0);

                    windowFrames.get(windowIdx).setLayoutParams(params);
                    windowFrames.get(windowIdx).setElevation(6 * getApplicationContext().getResources().getDisplayMetrics().density);

                    mainLayout.addView(windowFrames.get(windowIdx));

                    webWindows.set(windowIdx, new NetPlayWebView(getApplicationContext(), windowFrames.get(windowIdx), 7 * getApplicationContext().getResources().getDisplayMetrics().density, false));

                    openWebWindow(webWindows.get(windowIdx));
                    windowLabel.setVisibility(View.GONE);
                }

                else if ((stream_type == 5)&&(EulaActivity.isThorZ9x())) {

                    //HDMI input
                    int windowIdx = 0;
                    // Runs only for type 5 when the EulaActivity device check passes; otherwise
                    // this intent falls into the final else and closes everything. The overlay
                    // also gets this activity.
                    for (idx = 0; idx < 16; ++idx) {
                        if (windowFrames.get(idx) == null) {
                            windowFrames.set(idx, new FrameLayout(getApplicationContext()));
                            windowSourceIdx.set(idx, requestedSubWindow);
                            windowIdx = idx;
                            idx = 200;
                        }
                    }



                    int pixelX1, pixelY1;
                    int pixelW, pixelH;
                    if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                        pixelX1 = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                        pixelY1 = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                        pixelW = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - pixelX1;
                        pixelH = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - pixelY1;
                    } else {
                        pixelX1 = 0;
                        pixelY1 = 0;
                        pixelW = 0;
                        pixelH = 0;
                    }

                    Log.d("Tile", "Window " + pixelX1 + "," + pixelY1 + " size " + pixelW + "x" + pixelH);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelW, pixelH);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(pixelX1, pixelY1, 0, 0);

                    windowFrames.get(windowIdx).setLayoutParams(params);
                    windowFrames.get(windowIdx).setElevation(6 * getApplicationContext().getResources().getDisplayMetrics().density);

                    mainLayout.addView(windowFrames.get(windowIdx));


                    hdmiWindows.set(windowIdx, new HdmiOverlay(getApplicationContext(), windowFrames.get(windowIdx), 7 * getApplicationContext().getResources().getDisplayMetrics().density, false, this));

                    openHdmiWindow(hdmiWindows.get(windowIdx));
                    windowLabel.setVisibility(View.GONE);
                } else if (stream_type == 4) {
                    //Display text

                    closeWindows(false, -1, true);

                    // Nothing is drawn without a "text" extra, but the earlier overlay has been
                    // removed already.
                    String txt = getIntent().getStringExtra("text");
                    if (txt != null) {
                        textOverlay = new TextView(getApplicationContext());
                        textOverlay.setGravity(Gravity.CENTER_VERTICAL);
                        int size = getIntent().getIntExtra("size", 40);
                        textOverlay.setTextSize(size);
                        textOverlay.setText(txt);
                        textOverlay.setTextColor(Color.WHITE);
                        textOverlay.setBackgroundColor(0xa0000000);

                        int pixelX1, pixelY1;

                        // Default position is one eighth from the left and seven eighths down. For
                        // example, a 1920x1080 layout places the text at (240, 945); a "windowx1"
                        // extra replaces both values with percentages.
                        pixelX1 = mainLayout.getWidth() / 8;
                        pixelY1 = mainLayout.getHeight() * 7 / 8;
                        if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
                            pixelX1 = (int) ((float) mainLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                            pixelY1 = (int) ((float) mainLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                        }

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_START);
                        params.setMargins(pixelX1, pixelY1, 0, 0);

                        textOverlay.setLayoutParams(params);
                        textOverlay.setElevation(8 * getApplicationContext().getResources().getDisplayMetrics().density);

                        mainLayout.addView(textOverlay);
                        textOverlay.setVisibility(View.VISIBLE);
                        textOverlay.bringToFront();
                        // "duration" is in seconds. For example, 10 starts a 10000 ms countdown
                        // that then removes the overlay; 0 or absent leaves it until another text
                        // or close request.
                        int duration = getIntent().getIntExtra("duration", 0);
                        if (duration > 0) {
                            textTimer = new CountDownTimer(duration * 1000, 1000) {
                                @Override
                                public void onTick(long howLong) {
                                }

                                @Override
                                public void onFinish() {
                                    Log.d("Tile", "Delete OSD");
                                    closeWindows(false, -1, true);
                                    textTimer = null;

                                }
                            }.start();
                        }
                    }
                } else {
                    //No source/invalid player type, attempt to close all
                    closeWindows(true, -1, true);
                    // Any other "player" value, including a missing one read as -1, clears the
                    // screen and asks for a source.
                    windowLabel.setText("Select source for video display");
                    windowLabel.setVisibility(View.VISIBLE);
                    windowLabel.bringToFront();

                }
            } else {
                //display auth state
                closeWindows(true, -1, true);
                // The label shows LicenseChecker's text for the failing state instead of any
                // player.
                windowLabel.setText(LicenseChecker.describeCode(authState));
                windowLabel.setVisibility(View.VISIBLE);
                windowLabel.bringToFront();
            }

            // The license is checked again after every intent, so an auth request goes out as long
            // as the state is not positive.
            authState = LicenseChecker.checkLicense(getApplicationContext());
            if (authState < 1) {
                //Request new auth token
                Log.d("Tile", "Requesting new AUTH");

                sinkNumber = vmm_prefs.getInt("VmmSinknum", -1);

                // The request needs a configured sink. For example, sink 5 gives "QREQAUTH005\r",
                // sent now or after connectVmm completes.
                if (sinkNumber > 0) {
                    //Send auth request token command
                    pendingCommand = String.format("QREQAUTH%03d\r", sinkNumber);
                    if ((vmmClient != null) && (vmmClient.isConnected()) && (vmmClient.isClosing() == false)) {
                        vmmClient.send(pendingCommand);
                    } else {
                        connectVmm();
                    }
                }
            }
        }
    }


    /**
     * With closeAllPlayers, every slot is emptied and all window sources are reset to -1.
     * Otherwise, only the slot at index 0..15 is closed. An index of -1 closes no player, so a
     * call with cleartext then only removes the text overlay and stops its timer.
     */
    public void closeWindows(boolean closeAllPlayers, int index, boolean cleartext) {


        // Close-all clears every window's binding and every slot, refreshing the selected window's
        // remote and highlight on each pass since its binding may just have been cleared.
        int idx;
        if (closeAllPlayers) {
            for (idx = 0; idx < 16; ++idx) {

                windowSources.set(idx, -1);
                windowSourceSelection.set(idx, -1);
                updateIrSelection(selectedWindow, false);

                // Each player type is torn down with its own calls and then set to null, so later
                // checks treat the slot as free.
                if (videoWindows.get(idx) != null) {
                    Log.d("Tile", "Closing vid pip " + idx);
                    videoWindows.get(idx).Close();
                    videoWindows.get(idx).deleteView();
                    videoWindows.set(idx, null);
                }
                if (signageWindows.get(idx) != null) {
                    Log.d("Tile", "Closing signage pip " + idx);
                    signageWindows.get(idx).stop();
                    signageWindows.get(idx).release();
                    signageWindows.set(idx, null);
                }
                if (webWindows.get(idx) != null) {
                    Log.d("Tile", "Closing signage pip " + idx);
                    webWindows.get(idx).reset(false);
                    webWindows.get(idx).releaseWebView();
                    webWindows.set(idx, null);
                }

                if (hdmiWindows.get(idx) != null) {
                    Log.d("Tile", "Closing hdmi pip " + idx);
                    hdmiWindows.get(idx).stop();
                    hdmiWindows.get(idx).release();
                    hdmiWindows.set(idx, null);
                }


                // The frame leaves the layout last, after its player has been released.
                if (windowFrames.get(idx) != null) {
                    mainLayout.removeView(windowFrames.get(idx));
                    windowFrames.set(idx, null);
                    windowSourceIdx.set(idx, -1);
                }
            }
        }
        else if ((index >= 0) && (index < 16)) {
            if (videoWindows.get(index) != null) {
                Log.d("Tile", "Closing vid pip " + index);
                videoWindows.get(index).Close();
                videoWindows.get(index).deleteView();
                videoWindows.set(index, null);
            }
            if (signageWindows.get(index) != null) {
                Log.d("Tile", "Closing signage pip " + index);
                signageWindows.get(index).stop();
                signageWindows.get(index).release();
                signageWindows.set(index, null);
            }
            if (webWindows.get(index) != null) {
                Log.d("Tile", "Closing signage pip " + index);
                webWindows.get(index).reset(false);
                webWindows.get(index).releaseWebView();
                webWindows.set(index, null);
            }
            if (hdmiWindows.get(index) != null) {
                Log.d("Tile", "Closing hdmi pip " + index);
                hdmiWindows.get(index).stop();
                hdmiWindows.get(index).release();
                hdmiWindows.set(index, null);
            }
            if (windowFrames.get(index) != null) {
                mainLayout.removeView(windowFrames.get(index));
                windowFrames.set(index, null);
                // The binding of the window this slot was opened for is cleared only for numbers
                // 1..16. For example, slot 4 opened for subwin 2 resets windowSources[1] and
                // windowSourceSelection[1] to -1.
                if ((windowSourceIdx.get(index)>0) && (windowSourceIdx.get(index) <= windowSources.size())) {
                    windowSources.set(windowSourceIdx.get(index) - 1, -1);
                    windowSourceSelection.set(windowSourceIdx.get(index) - 1, -1);
                    updateIrSelection(selectedWindow, false);
                }

                windowSourceIdx.set(index, -1);
            }
        }

        // The countdown is cancelled before the overlay is removed, so it cannot fire again for a
        // removed overlay.
        if (cleartext) {
            if (textTimer != null) {
                textTimer.cancel();
                textTimer = null;
            }
            if (textOverlay != null) {
                mainLayout.removeView(textOverlay);
                textOverlay = null;
            }
        }
    }


    /**
     * Back first steps back in the history of a focused web window that can go back; only the
     * first such window is used, and otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        boolean handledBack=false;
        for (NetPlayWebView testWebView:webWindows) {
            if (testWebView != null) {
                if (testWebView.hasFocus()) {
                    if (testWebView.canGoBack() == true) {
                        testWebView.goBack();
                        handledBack = true;
                        break;
                    }
                }
            }
        }

        if (handledBack == false) {
            super.onBackPressed();

        }
    }

    /**
     * Queues the launch intent before anything else so the first applyIntents, which runs after
     * layout, sees it. It also sets window flags, builds the 16 slots and the toggle button, and
     * creates the remotes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int deviceVersion = Build.VERSION.SDK_INT;

        //Push onCreate intent into the queue

        try {
            intentQueue.put(getIntent());
        }
        catch (InterruptedException e) {
            Log.e("Tile", "Could not push onCreate intent");
        }
        Log.d("Tile", "Pushed onCreate intent "  + getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);

        boolean isLauncherIntent;

        android.content.Intent i=getIntent();
        Set<String> category  = i.getCategories();

        isLauncherIntent=false;
        // Only a MAIN intent with a launcher or leanback launcher category counts as a launch;
        // intents from other apps do not start the service or show the hint.
        if (Intent.ACTION_MAIN.equals(i.getAction()) &&
                category != null ) {
            if ((category.contains(Intent.CATEGORY_LAUNCHER)||(category.contains(Intent.CATEGORY_LEANBACK_LAUNCHER))))
                isLauncherIntent = true;
        }

        if (isLauncherIntent) {
            // Start the TV service
            if (deviceVersion < Build.VERSION_CODES.O)
            {
                startService(new Intent(this, TVService.class));
            }
            else {
             // From Android O on, a background start must go through startForegroundService.
             startForegroundService(new Intent(this, TVService.class));
            }
            showHelpToast = true;
        }
        else {
            showHelpToast = false;
        }


        if (deviceVersion >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        Window window = getWindow();
        // FLAG_SECURE blocks screenshots and non-secure displays, and the other two flags keep the
        // screen on and wake it when the activity shows.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.tiledactivity);

        int idx;
        authState = -1;

        osdTimer = null;

        windowFrames = new ArrayList<>(16);
        windowSources = new ArrayList<>(16);
        windowSourceSelection = new ArrayList<>(16);
        videoWindows = new ArrayList<>(16);
        signageWindows = new ArrayList<>(16);
        webWindows = new ArrayList<>(16);
        hdmiWindows = new ArrayList<>(16);
        windowSourceIdx = new ArrayList<>(16);
        windowNames = new ArrayList<>(16);
        windowMask = new ArrayList<>(16);
        windowX1 = new ArrayList<>(16);
        windowY1 = new ArrayList<>(16);

        // Every per-slot and per-window list is filled with 16 entries, so later code can get and
        // set by index without growing them.
        for (idx=0; idx<16; ++idx)
        {
            windowSources.add(-1);
            windowSourceSelection.add(-1);
            windowFrames.add(null);
            videoWindows.add(null);
            signageWindows.add(null);
            webWindows.add(null);
            hdmiWindows.add(null);
            windowSourceIdx.add(-1);
        }

        mainLayout =  findViewById(R.id.relLayout);

        sourceScroll = (HorizontalScrollView) findViewById(R.id.sourceList);

        windowLabel = new TextView(getApplicationContext());
        windowLabel.setGravity(Gravity.CENTER_VERTICAL);
        windowLabel.setTextSize(20);
        windowLabel.setText("Window");
        windowLabel.setTextColor(Color.WHITE);
        windowLabel.setBackgroundColor(0xa0000000);
        mainLayout.addView(windowLabel);

        toggleButton = (Button) findViewById(R.id.togglePane);
        toggleButton.setText("Win 1");
        toggleButton.setTextSize(16);
        toggleButton.setTextColor(Color.WHITE);
        selectedWindow = 1;
        format=1;

        // When the current format is the preferred one, a click moves to the next unmasked
        // configured window, wrapping to 1. For example, with four names, masks [false, true,
        // false, false] and window 1 selected, 2 is skipped and window 3 is chosen. Otherwise it
        // cycles 1..number of open slots with an "eWin" label.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Perform action on click
                int windowCount = 0;
                int idx;
                for (idx = 0; idx < 16; ++idx) {
                    if (windowFrames.get(idx) != null) ++windowCount;
                }

                if (windowCount < 1) {
                    format = prefTileMode;
                }
                if ((format) == prefTileMode) {
                    if (windowNames.size() > 0) {
                        ++selectedWindow;
                        if (selectedWindow > windowNames.size())
                            selectedWindow = 1;
                        while (windowMask.get(selectedWindow - 1)) {
                            ++selectedWindow;
                            if (selectedWindow > windowNames.size())
                                selectedWindow = 1;
                        }
                        toggleButton.setText(windowNames.get(selectedWindow-1));

                        updateIrSelection(selectedWindow, true);

                        int pixelX1, pixelY1;

                        // The label goes to the window's top-left corner, with the top clamped to
                        // at least 10%. For example, y1 0 on a 1080-pixel layout places it at 108
                        // pixels.
                        if ((windowY1.size() >= selectedWindow) && (windowX1.size() >= selectedWindow)) {
                            Double windowY1Min = windowY1.get(selectedWindow - 1);
                            if (windowY1Min < 10.0) windowY1Min = 10.0;
                            // The label is removed and added again so the new layout parameters
                            // and position in the child order take effect.
                            mainLayout.removeView(windowLabel);
                            pixelX1 = (int) ((float) mainLayout.getWidth() * (windowX1.get(selectedWindow - 1) / 100.0));
                            pixelY1 = (int) ((float) mainLayout.getHeight() * (windowY1Min / 100.0));
                        }
                        else {
                            mainLayout.removeView(windowLabel);
                            pixelX1 = 0;
                            pixelY1 = 0;
                        }


                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_START);
                        params.setMargins(pixelX1, pixelY1, 0, 0);

                        windowLabel.setLayoutParams(params);
                        windowLabel.setText("Selected Window");
                        windowLabel.setVisibility(View.VISIBLE);
                        windowLabel.setElevation(11*getApplicationContext().getResources().getDisplayMetrics().density);

                        mainLayout.addView(windowLabel);

                        windowLabel.bringToFront();

                    }

                } else {
                    ++selectedWindow;
                    if (selectedWindow > windowCount) selectedWindow = 1;
                    toggleButton.setText("eWin " + selectedWindow);

                    updateIrSelection(selectedWindow, true);


                }
                // Audio follows the selection only when audio tiles are enabled.
                if (audioTiles) updateVolumes();
            }
        });

        remoteGrid = (GridLayout) findViewById(R.id.RcWin);
        if (remoteGrid != null) {
            // Both remotes share remoteGrid and start hidden until a window's source needs one.
            irRemote = new IrWindow(getApplicationContext(), remoteGrid, 11 * getApplicationContext().getResources().getDisplayMetrics().density);
            irRemote.hide();
            serialRemote = new HdWindow(getApplicationContext(), remoteGrid, 11 * getApplicationContext().getResources().getDisplayMetrics().density);
            serialRemote.hide();
        }

        authState = LicenseChecker.checkLicense(getApplicationContext());
        vmmListener = new VmmEventHandler();

        toggleButton.requestFocus();



        // Source/layout is assigned and displayed in applyIntents
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so applyIntents runs once here, after
                        // mainLayout has a size. sourceButtons, assigned just below, is already
                        // set because the callback runs after onCreate returns.
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        applyIntents();
                    }
                });


        // Empty until the source list is built
        sourceButtons =  new ArrayList<>(0);


    }

    /**
     * Closes the connection, removes buttons, clears the remotes and drops the label before
     * closing every player and the text overlay.
     */
    @Override
    protected void onDestroy() {

        // Disconnect from the VMM
        if (vmmClient != null) {
            vmmClient.close();
        }

        int idx;
        for (idx = 0; idx < sourceButtons.size(); ++idx) {
            sourceListLayout.removeView(sourceButtons.get(idx));
        }
        sourceButtons.clear();

        if ((remoteGrid != null)&&(irRemote!=null)) irRemote.clearKeypad();
        if ((remoteGrid != null)&&(serialRemote!=null)) serialRemote.clearViews();
        if (windowLabel != null) {
            mainLayout.removeView(windowLabel);
            windowLabel = null;
        }

        closeWindows(true, -1, true);

        super.onDestroy();
    }


    /**
     * Closes the drawer, queues the intent and handles it at once; the layout is already measured
     * by then, so it need not wait for a layout pass.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // If drawer open, close it
        drawerLayout.closeDrawer(Gravity.START);

        try {
            intentQueue.put(intent);
        }
        catch (InterruptedException e) {
            Log.e("Tile", "Could not push new intent");
        }
        Log.d("Tile", "Pushed new intent "  + intent.getStringExtra("url"));



        applyIntents();

    }


    /**
     * The connection is dropped while paused; the next command or auth request reconnects through
     * connectVmm.
     */
    @Override
    protected void onPause()
    {

        if (vmmClient != null) {
            vmmClient.close();
        }

        super.onPause();
    }


    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Stopping cancels the display countdown and closes every player and the text overlay. Nothing
     * reopens them on return, so the screen stays empty until another intent arrives.
     */
    @Override
    protected void onStop() {
        if (vmmClient != null) {
            vmmClient.close();
        }

        if (osdTimer != null) {
            osdTimer.cancel();
            osdTimer = null;
        }

        closeWindows(true, -1, true);
        super.onStop();
    }


    //Async callback for events from VMM
    public class VmmEventHandler implements TaskCallback {

        /**
         * Replies from the VMM are only logged.
         */
        @Override
        public void onResult(String result) {
            Log.d("Tile", "Vmm receive " + result);
        }

        /**
         * Called when the connection completes; the last built command, if any, is sent so
         * requests made while disconnected are delivered.
         */
        @Override
        public void onComplete() {
            Log.d("Tile", "Vmm connected");
            if (vmmClient != null) {
                if (pendingCommand != null) {
                    vmmClient.send(pendingCommand);
                }
            }
        }

        /**
         * Errors are only logged; no reconnect is attempted here.
         */
        @Override
        public void onError(Exception e) {
            Log.d("Tile", "Vmm disconnected");
            if (e != null)
                Log.d("Tile", "Connection Error, loading config page");
        }

    }
}
