/*
 * Shows one stream full screen and, optionally, a second one in a positioned picture-in-picture
 * frame. The intent's "player" extra chooses the player for each: a native video player (vsmedia),
 * an image slideshow, a web view or an HDMI overlay. onCreate and onNewIntent both go through
 * applyIntent, which reloads the source list and preferences, checks the EULA and license, and
 * then either forwards a command taken from a netplaytv link or sets up the players from intent
 * extras through playVideo, playSignage, playWeb or playHdmi. Source buttons and the PIP swap and
 * full buttons build text commands containing the sink number, store them in pendingCommand, and
 * send them over a VmmConnection; a new connection sends pendingCommand once it connects. The main
 * and PIP source ids and indexes point into the parallel lists built by populateSources, and
 * updateIrSelection keeps the remote-control panel and the button highlight in step with them.
 */
package com.brileno.netplaytv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Set;

/**
 * Key presses and touches show the source bar and remote panel through showOsd, and a five-second
 * osdHideTimer hides them again through hideOsd.
 */
public class VideoActivity extends BaseDrawerActivity {
    /**
     * mainVideo is built once in onCreate, and only when previewFrame exists, then reused for
     * every intent; pipVideo is built for each PIP request and set back to null by stopPlayers.
     */
    private vsmedia mainVideo;
    private vsmedia pipVideo;
    private TextView previewText;

    private FrameLayout previewFrame;
    private FrameLayout pipFrame;
    private FrameLayout signFrame;
    private FrameLayout webFrame;
    private TextView textOverlay;
    /**
     * Read from the "prefPIP" preference (default 3) and placed as the third field of every QVOSD
     * command.
     */
    private int pipMode;
    private GridLayout rcGrid;
    private RelativeLayout rootLayout;
    /**
     * The source id is the number sent in commands; the index is the position in the parallel
     * source lists. Both start at -1 in onCreate and are reset to 0, the "Off" entry, by
     * stopPlayers when it clears; the index is -1 when an incoming srcidx matched no list entry.
     */
    private int mainSourceId;
    private int pipSourceId;
    private int mainSourceIndex;
    private int pipSourceIndex;
    /**
     * Read from the "VmmSinknum" preference (default -1) and formatted as three digits, %03d, into
     * every command this activity sends.
     */
    private int sinkNumber;

    /**
     * Non-null only while the on-screen display is showing and counting down. Key and touch
     * handlers check it: when it is null the next input animates the display in, otherwise it only
     * restarts the countdown.
     */
    private CountDownTimer osdHideTimer;
    /**
     * Set only when a PIP request carries a positive "duration"; it removes the PIP pane when it
     * runs out, and stopPlayers cancels it whenever the PIP pane is torn down.
     */
    private CountDownTimer pipTimer;
    private CountDownTimer osdTextTimer;
    private CountDownTimer debugTimer;

    /**
     * Parallel lists rebuilt by populateSources, all the same length, where entry 0 is always
     * "Off" with id 0 and type 0. A type of 12 marks a source driven through hdWindow instead of
     * irWindow.
     */
    private ArrayList<String> sourceNames;
    private ArrayList<Integer> sourceIds;
    private ArrayList<Integer> sourceTypes;
    private LinearLayout sourceContainer;
    private ArrayList<Button> sourceButtons;

    private ArrayList<String> sourceUrls;
    private ArrayList<Boolean> sourceStreamFlags;
    private ArrayList<Boolean> sourceIrFlags;
    private ArrayList<String> sourceIrLists;


    private ToggleButton pipToggle;
    /**
     * Holds the most recent command so that VmmListenerImpl.onComplete can send it once a
     * connection opens; callers must therefore set it before calling connectVmm.
     */
    public String pendingCommand = null;

    private VmmConnection vmmClient;
    public VmmListenerImpl vmmListener;
    private HorizontalScrollView sourceScroll;

    private String vmmIp;
    private IrWindow irWindow;
    private HdWindow hdWindow;
    private boolean showHints;
    private Button pipSwapButton;
    private Button pipFullButton;
    private ImageSlideshow mainSignage;
    private ImageSlideshow pipSignage;
    /**
     * Holds -1 after onCreate starts or when the EULA is unsigned; otherwise it holds the last
     * LicenseChecker.checkLicense result. Playback runs only when it is above 0.
     */
    private int authState;

    private NetPlayWebView mainWeb;
    private NetPlayWebView pipWeb;

    private HdmiOverlay mainHdmi;
    private HdmiOverlay pipHdmi;

    private boolean restrictedDevice;
    private boolean amlogicDevice;

    /**
     * Counts LEFT presses while pipToggle has focus; the second press opens the drawer, and UP,
     * DOWN and RIGHT reset the count to 0.
     */
    private int dpadPressCount = 0;

    /**
     * Callback handed to each VmmConnection. Its onComplete is the delivery path for commands
     * built while disconnected: connectVmm opens the link and onComplete then sends
     * pendingCommand.
     */
    public class VmmListenerImpl implements TaskCallback {
        @Override
        public void onResult(String vmmResult) {
            Log.d("Video", "Vmm receive " + vmmResult);
        }

        @Override
        public void onComplete() {
            Log.d("Video", "Vmm connected");
            // A client that was already connected got the command directly from its caller, so
            // this runs only for a fresh connection.
            if (vmmClient != null) {
                if (pendingCommand != null) {
                    vmmClient.send(pendingCommand);
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            // A disconnect is only logged; the next command that finds no live connection calls
            // connectVmm again.
            Log.d("Video", "Vmm disconnected");
            if (ex != null) {
                Log.d("Video", "Connection Error, loading config page");
            }
        }
    }

    /**
     * Starts an HDMI overlay. The main pane is either fitted to the screen or, when "swindowx1" is
     * given, laid out as a slice of a video wall. Audio is enabled only for the main pane.
     */
    private void playHdmi(HdmiOverlay hdmi, boolean pip) {
        if (pip) {
            pipSwapButton.setVisibility(View.VISIBLE);
            pipFullButton.setVisibility(View.VISIBLE);
        }
        // The swindow extras are percentages of the whole wall. Example: swindowx1=25 and
        // swindowx2=75 on a 1920-pixel-wide root give wallWidth = 1920*100/50 = 3840 and wallX =
        // -(3840*0.25) = -960. The picture is then twice the screen width, shifted left so that
        // only its middle half falls on this screen. Only swindowx1 is tested, so the other three
        // fall back to their defaults when absent.
        if (!pip && getIntent().getFloatExtra("swindowx1", -1) >= 0) {
            // Scale the full picture so that only this screen's part of the video wall is visible
            int wallWidth = (int) (rootLayout.getWidth() * (100.0f / (getIntent().getFloatExtra("swindowx2", 1.0f) - getIntent().getFloatExtra("swindowx1", 0.0f))));
            int wallHeight = (int) (rootLayout.getHeight() * (100.0f / (getIntent().getFloatExtra("swindowy2", 1.0f) - getIntent().getFloatExtra("swindowy1", 0.0f))));
            int wallX = -(int) (wallWidth * (getIntent().getFloatExtra("swindowx1", 0.0f) / 100.0f));
            int wallY = -(int) (wallHeight * (getIntent().getFloatExtra("swindowy1", 0.0f) / 100.0f));
            Log.d("Video", "Vid wall " + wallX + " " + wallY + " " + wallWidth + " x " + wallHeight);
            hdmi.layoutVideoWall(wallX, wallY, wallWidth, wallHeight);
        } else {
            // Outside wall mode the overlay is attached to its own frame normally; PIP overlays
            // always take this path because their frame already has the PIP size.
            hdmi.attachSurface();
        }
        Log.d("Video", "Open hdmi ");
        hdmi.setAudioEnabled(!pip);
        hdmi.start();
    }

    /**
     * Same wall-slice geometry as playHdmi, applied to the slideshow's image view, then the
     * slideshow is given the url and its optional settings before start.
     */
    private void playSignage(ImageSlideshow signage, boolean pip) {
        if (pip) {
            pipSwapButton.setVisibility(View.VISIBLE);
            pipFullButton.setVisibility(View.VISIBLE);
        }
        if (!pip && getIntent().getFloatExtra("swindowx1", -1) >= 0) {
            int wallWidth = (int) (rootLayout.getWidth() * (100.0f / (getIntent().getFloatExtra("swindowx2", 1.0f) - getIntent().getFloatExtra("swindowx1", 0.0f))));
            int wallHeight = (int) (rootLayout.getHeight() * (100.0f / (getIntent().getFloatExtra("swindowy2", 1.0f) - getIntent().getFloatExtra("swindowy1", 0.0f))));
            int wallX = -(int) (wallWidth * (getIntent().getFloatExtra("swindowx1", 0.0f) / 100.0f));
            int wallY = -(int) (wallHeight * (getIntent().getFloatExtra("swindowy1", 0.0f) / 100.0f));
            Log.d("Video", "Vid wall " + wallX + " " + wallY + " " + wallWidth + " x " + wallHeight);
            signage.placeAt(wallX, wallY, wallWidth, wallHeight);
        } else {
            signage.resetImageView();
        }
        String url = getIntent().getStringExtra("url");
        signage.setUrl(url);
        // "trans" only ever turns looping on; it never turns it off, so a reused mainSignage keeps
        // whatever state this call does not change.
        if (getIntent().getBooleanExtra("trans", false)) {
            signage.setLooping(true);
        }
        // A duration of -1 (missing extra) leaves the slideshow's own timing as it was; 0 or more
        // is passed through.
        if (getIntent().getIntExtra("duration", -1) >= 0) {
            signage.setDuration(getIntent().getIntExtra("duration", -1));
        }
        Log.d("Video", "Open signage " + url);
        signage.start();
    }

    /**
     * Sets every vsmedia option from intent extras and then calls Open, which must come last so
     * that it sees all the settings. Several flags are reset explicitly (adjust display, live,
     * drift adjust), because mainVideo is the same object across intents.
     */
    private void playVideo(vsmedia video, boolean pip) {
        int sdk = Build.VERSION.SDK_INT;
        if (pip) {
            pipSwapButton.setVisibility(View.VISIBLE);
            pipFullButton.setVisibility(View.VISIBLE);
        }
        // Only the main pane regenerates its surface here. A PIP vsmedia has just been constructed
        // on its own pipFrame, so it needs no regeneration.
        if (!pip) {
            Log.d("Video", "Gen view");
            if (getIntent().getFloatExtra("swindowx1", -1) >= 0) {
                int wallWidth = (int) (rootLayout.getWidth() * (100.0f / (getIntent().getFloatExtra("swindowx2", 1.0f) - getIntent().getFloatExtra("swindowx1", 0.0f))));
                int wallHeight = (int) (rootLayout.getHeight() * (100.0f / (getIntent().getFloatExtra("swindowy2", 1.0f) - getIntent().getFloatExtra("swindowy1", 0.0f))));
                int wallX = -(int) (wallWidth * (getIntent().getFloatExtra("swindowx1", 0.0f) / 100.0f));
                int wallY = -(int) (wallHeight * (getIntent().getFloatExtra("swindowy1", 0.0f) / 100.0f));
                Log.d("Video", "Vid wall " + wallX + " " + wallY + " " + wallWidth + " x " + wallHeight);
                video.regenSurface_vidwall(wallX, wallY, wallWidth, wallHeight);
                // Crop mode 1 goes with the video-wall surface and 0 with the normal full-screen
                // surface.
                video.Set_crop_mode(1);
            } else {
                video.regenSurface();
                video.Set_crop_mode(0);
            }
        }
        String url = getIntent().getStringExtra("url");
        video.Set_url(url);
        video.Set_fload_idx(getIntent().getIntExtra("fload", -1));
        video.Set_adjust_display(0);
        video.Set_rotation(getIntent().getIntExtra("orientation", 0));
        video.Set_debug(0);
        // Display adjustment is turned on only for the main pane, only above API 22
        // (LOLLIPOP_MR1), and only when the "adjustdisplay" extra asks for it.
        if (sdk > Build.VERSION_CODES.LOLLIPOP_MR1 && getIntent().getBooleanExtra("adjustdisplay", false) && !pip) {
            video.Set_adjust_display(1);
        }
        // Only a positive "sync" value is applied; 0 and the missing-extra default of -1 both
        // leave it unset.
        if (getIntent().getIntExtra("sync", -1) > 0) {
            video.Set_sync_at(getIntent().getIntExtra("sync", -1));
        }
        if (getIntent().getBooleanExtra("lowlatency", false)) {
            video.Set_force_lowlat(1);
        } else {
            video.Set_force_lowlat(0);
        }
        video.Set_live(0);
        video.Set_drift_adj(0);
        // The target value is chosen in layers, and each later step overrides the earlier ones.
        // rtsp URLs get 0.4 with live mode and drift adjustment; the "live" extra gives 0.7 with
        // live mode; anything else gets 0.5. Then amlogicDevice forces 1.0, and finally a
        // "threshold" extra of 0 or more wins. Example: an rtsp URL on an amlogicDevice with
        // threshold=0.3 ends at 0.3.
        if (url.startsWith("rtsp")) {
            video.Set_target(0.4f);
            video.Set_live(1);
            video.Set_drift_adj(1);
        } else if (getIntent().getBooleanExtra("live", false)) {
            video.Set_target(0.7f);
            video.Set_live(1);
        } else {
            video.Set_target(0.5f);
        }
        if (amlogicDevice) {
            Log.d("Video", "Amazon amlogic, setting higher latency");
            video.Set_target(1.0f);
        }
        if (getIntent().getFloatExtra("threshold", -1) >= 0) {
            video.Set_target(getIntent().getFloatExtra("threshold", -1));
        }
        if (getIntent().getFloatExtra("lowthreshold", -1) >= 0) {
            video.Set_lowlat_target(getIntent().getFloatExtra("lowthreshold", -1));
        }
        if (getIntent().getFloatExtra("analyze", -1) >= 0) {
            video.Set_analyze(getIntent().getFloatExtra("analyze", -1));
        }
        if (getIntent().getBooleanExtra("encrypted", false)) {
            video.Set_encrypted(1);
        } else {
            video.Set_encrypted(0);
        }
        // Audio is enabled only for the main pane and only when "noaudio" is not set, so a PIP
        // stream is always silent.
        if (!getIntent().getBooleanExtra("noaudio", false) && !pip) {
            video.Set_audio_en(1);
        } else {
            video.Set_audio_en(0);
        }
        video.Set_aidx(getIntent().getIntExtra("aidx", -1));
        // -10 marks a missing extra
        if (getIntent().getFloatExtra("audiodelay", -10.0f) > -9.0f) {
            // The 0.0 default in this second read is never used, because the guard above has
            // already shown that the extra is present.
            video.Set_audio_delay(getIntent().getFloatExtra("audiodelay", 0.0f));
        }
        if (pip) {
            video.Set_fullscreen(0);
        } else {
            video.Set_fullscreen(1);
        }
        // Hardware decoding is used only for the main pane when "usesw" is not set. Its
        // Set_use_rat value is 2 on restrictedDevice, 1 above API 23 (M), and 0 otherwise. The PIP
        // pane always decodes in software with rat 0.
        if (!pip && !getIntent().getBooleanExtra("usesw", false)) {
            video.Set_use_hwaccel(1);
            if (restrictedDevice) {
                video.Set_use_rat(2);
            } else if (sdk > Build.VERSION_CODES.M) {
                video.Set_use_rat(1);
            } else {
                video.Set_use_rat(0);
            }
        } else {
            video.Set_use_hwaccel(0);
            video.Set_use_rat(0);
        }
        Log.d("Video", "Open Vid");
        video.Open();
    }

    /**
     * Sets up a web view the same way: wall slice or normal layout, then the URL and the optional
     * settings, and startLoading last.
     */
    private void playWeb(NetPlayWebView web, boolean pip) {
        if (pip) {
            pipSwapButton.setVisibility(View.VISIBLE);
            pipFullButton.setVisibility(View.VISIBLE);
        }
        if (!pip && getIntent().getFloatExtra("swindowx1", -1) >= 0) {
            int wallWidth = (int) (rootLayout.getWidth() * (100.0f / (getIntent().getFloatExtra("swindowx2", 1.0f) - getIntent().getFloatExtra("swindowx1", 0.0f))));
            int wallHeight = (int) (rootLayout.getHeight() * (100.0f / (getIntent().getFloatExtra("swindowy2", 1.0f) - getIntent().getFloatExtra("swindowy1", 0.0f))));
            int wallX = -(int) (wallWidth * (getIntent().getFloatExtra("swindowx1", 0.0f) / 100.0f));
            int wallY = -(int) (wallHeight * (getIntent().getFloatExtra("swindowy1", 0.0f) / 100.0f));
            Log.d("Video", "Vid wall " + wallX + " " + wallY + " " + wallWidth + " x " + wallHeight);
            web.placeWebView(wallX, wallY, wallWidth, wallHeight);
        } else {
            web.recreateWebView();
        }
        String url = getIntent().getStringExtra("url");
        // In the PIP pane, URLs that begin with one specific prefix get a "transparent=true" query
        // parameter appended, which goes with the transparent background set on pipWeb. The "&"
        // joiner relies on the URL already having a query string.
        if (pip && url.toLowerCase().startsWith("https://splash-tiles.com/splashtiles")) {
            url = url + "&transparent=true";
        }
        web.setUrl(url);
        // "interactive" lets the web view take focus, which onBackPressed relies on to route the
        // back key into its history.
        if (getIntent().getBooleanExtra("interactive", false)) {
            web.setWantsFocus(true);
        }
        // Each numeric extra here defaults to -1 when missing, and only values of 0 or more are
        // applied.
        if (getIntent().getIntExtra("refresh", -1) >= 0) {
            web.setReloadInterval(getIntent().getIntExtra("refresh", 0));
        }
        if (getIntent().getIntExtra("size", -1) >= 0) {
            web.setInitialScale(getIntent().getIntExtra("size", 0));
        }
        if (getIntent().getIntExtra("hscroll", -1) >= 0) {
            web.setScrollOffset(getIntent().getIntExtra("hscroll", 0));
        }
        if (getIntent().getIntExtra("vscroll", -1) >= 0) {
            web.setScrollPercent(getIntent().getIntExtra("vscroll", 0));
        }
        String user = getIntent().getStringExtra("user");
        // A "user" value is passed on only when it is longer than two characters; shorter values
        // are ignored.
        if (user != null && user.length() > 2) {
            web.setCredentials(user);
        }
        Log.d("Video", "Open web " + url);
        web.startLoading();
    }

    /**
     * Maps the "orientation" extra in degrees to a requested screen orientation: 0 is landscape,
     * 90 portrait, 180 reverse landscape and 270 reverse portrait. Any other value leaves the
     * current request unchanged. applyIntent calls this only on restrictedDevice before the main
     * pane plays.
     */
    public void applyOrientation() {
        int ornt = getIntent().getIntExtra("orientation", 0);
        Log.d("Video", "requests rotation=" + ornt);
        if (ornt == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (ornt == 90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ornt == 180) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (ornt == 270) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }

    public void connectVmm() {
        // Any client that is connected, connecting or closing is closed first, so only one
        // connection is ever in flight and its listener is the single shared vmmListener.
        if (vmmClient != null && (vmmClient.isConnected() || vmmClient.isConnecting() || vmmClient.isClosing())) {
            vmmClient.close();
        }
        Log.d("Video", "Read IP " + vmmIp);
        try {
            Log.d("Video", "Connecting to " + vmmIp);
            // Any failure, such as an empty or unresolvable vmmIp, is caught and only logged. No
            // connection starts, so pendingCommand is not sent.
            InetAddress servAddr = InetAddress.getByName(vmmIp);
            vmmClient = new VmmConnection(servAddr.toString(), 9092, 5000, vmmListener);
            // The connection runs on the shared AsyncTask thread pool; results come back through
            // vmmListener, whose onComplete sends pendingCommand.
            vmmClient.start(AsyncTask.THREAD_POOL_EXECUTOR);
        }  catch (Exception e1) {
            Log.d("Video","Get ip failed");
        }
    }
    /**
     * Fades the source bar up and out, and the remote grid down and out, over 800 ms with an
     * accelerating curve. Focus first moves to previewFrame so that no button in a disappearing
     * bar keeps it.
     */
    public void hideOsd() {
        Log.d("Video", "Hide OSD");
        previewFrame.requestFocus();
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(800);
        // The windows are hidden only when the fade ends, so their contents stay visible while the
        // animation runs.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                if (hdWindow != null)
                    hdWindow.hide();
                if (irWindow != null)
                    irWindow.hide();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // setFillAfter keeps the end state (transparent, moved off screen) after the animation
        // finishes, until showOsd starts a new animation or resets alpha.
        animation.setFillAfter(true);

        AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
        animation2.setDuration(800);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                if (sourceScroll != null)
                    sourceScroll.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        animation2.setFillAfter(true);

        // The grid slides down by its own height and the source bar slides up by its own height,
        // so each leaves through its nearest screen edge.
        TranslateAnimation anim1 = new TranslateAnimation(0, 0, 0, rcGrid.getHeight());
        anim1.setDuration(800);
        anim1.setFillAfter(true);
        TranslateAnimation anim2 = new TranslateAnimation(0, 0,  0, -sourceScroll.getHeight());
        anim2.setDuration(800);
        anim2.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator( new AccelerateInterpolator());
        animationSet.setRepeatCount(0);
        animationSet.addAnimation(anim1);
        animationSet.addAnimation(animation);
        AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.setInterpolator( new AccelerateInterpolator());
        animationSet2.setRepeatCount(0);
        animationSet2.addAnimation(anim2);
        animationSet2.addAnimation(animation2);
        sourceScroll.startAnimation(animationSet2);
        // The grid is animated only if one of its panels is showing; otherwise it stays as it is.
        if (irWindow.isShowing() || hdWindow.isVisible()) {
            rcGrid.startAnimation(animationSet);
        }
    }

    /**
     * Shows the source bar and, when the selected pane's source needs it, the remote grid. animate
     * is true for the first input after the display was hidden. It is false while osdHideTimer is
     * still running; in that case alpha is simply set to 1 because the views are already in place.
     */
    public void showOsd(boolean animate) {
        Log.d("Video", "Unhide OSD");
        if (animate) {
            pipToggle.requestFocus();
        }
        boolean onIr = false;
        boolean onHd = false;
        // The toggle chooses which pane the display acts on: checked means PIP, unchecked means
        // main. IR applies when the source's IR flag is set and its type is not 12; HD applies
        // when its type is 12. The bound checks make an index of -1 or a stale index fall through
        // to neither.
        if (pipToggle.isChecked()) {
            if (pipSourceId > 0 && pipSourceIndex >= 0 && pipSourceIndex < sourceIrFlags.size() && sourceIrFlags.get(pipSourceIndex) && sourceTypes.get(pipSourceIndex) != 12)
                onIr = true;
            if (pipSourceId > 0 && pipSourceIndex >= 0 && pipSourceIndex < sourceTypes.size() && sourceTypes.get(pipSourceIndex) == 12)
                onHd = true;
        } else {
            if (mainSourceId > 0 && mainSourceIndex >= 0 && mainSourceIndex < sourceIrFlags.size() && sourceIrFlags.get(mainSourceIndex) && sourceTypes.get(mainSourceIndex) != 12)
                onIr = true;
            if (mainSourceId > 0 && mainSourceIndex >= 0 && mainSourceIndex < sourceTypes.size() && sourceTypes.get(mainSourceIndex) == 12)
                onHd = true;
        }

        if (irWindow != null  && onIr) {
            irWindow.show();
        }
        if (hdWindow != null && onHd) {
            hdWindow.show();
        }
        if (onIr || onHd) {
            rcGrid.bringToFront();
            if (animate) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
                animation.setDuration(800);
                animation.setFillAfter(true);

                TranslateAnimation anim1 = new TranslateAnimation(0, 0, rcGrid.getHeight(), 0);
                anim1.setDuration(800);
                anim1.setFillAfter(true);


                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setInterpolator(new AccelerateInterpolator());
                animationSet.setRepeatCount(0);
                animationSet.addAnimation(anim1);
                animationSet.addAnimation(animation);

                rcGrid.startAnimation(animationSet);
            } else {
                rcGrid.setAlpha(1.0f);
            }
        }
        // sourceContainer is null until populateSources has run once, and this check keeps the bar
        // hidden until then.
        if (sourceContainer != null) {
            sourceScroll.setVisibility(View.VISIBLE);
            sourceScroll.bringToFront();
            if (animate) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
                animation.setDuration(800);
                animation.setFillAfter(true);

                TranslateAnimation anim1 = new TranslateAnimation(0, 0, -sourceScroll.getHeight(), 0);
                anim1.setDuration(800);
                anim1.setFillAfter(true);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setInterpolator(new AccelerateInterpolator());
                animationSet.setRepeatCount(0);
                animationSet.addAnimation(anim1);
                animationSet.addAnimation(animation);
                sourceScroll.startAnimation(animationSet);
            } else {
                sourceScroll.setAlpha(1.0f);
            }
        }
    }


    /**
     * Brings the remote panels and button highlight up to date for the main pane (isPip false) or
     * the PIP pane (isPip true). show chooses whether the updated panel is shown or hidden. Called
     * after any change to the source ids or indexes.
     */
    public void updateIrSelection(boolean isPip, boolean show) {
        int idx;
        int src;

        if (isPip) {
            idx = pipSourceIndex;
            src = pipSourceId;
        } else {
            idx = mainSourceIndex;
            src = mainSourceId;
        }
        if (irWindow != null && hdWindow != null) {
            // For an IR source the panel gets the source id and that source's key list from
            // sourceIrLists; any other source clears the keypad, so a stale layout never stays
            // behind.
            if (src > 0 && idx >= 0 && idx < sourceIrFlags.size() && sourceIrFlags.get(idx) && sourceTypes.get(idx) != 12) {
                irWindow.setSource(src);
                irWindow.applyState(sourceIrLists.get(idx));
                if (show)
                    irWindow.show();
                else
                    irWindow.hide();

            } else {
                irWindow.clearKeypad();
            }
            // sourceIrFlags and sourceTypes always grow together in populateSources, so checking
            // one size also bounds the other.
            if (src > 0 && idx >= 0 && idx < sourceIrFlags.size() && sourceTypes.get(idx) == 12) {
                hdWindow.onSinkChanged(src);
                String c = "V%03d%03d\r";
                if (isPip) {
                    c = "QVOSD%03d%03d %d 0\r";
                }
                // Builds the command the HD panel will use. Example: sink 5 and source 12 on the
                // main pane give "V005012\r"; on the PIP pane with pipMode 3 they give
                // "QVOSD005012 3 0\r".
                hdWindow.setSuffix(isPip ? String.format(c, sinkNumber, src, pipMode) : String.format(c, sinkNumber, src));
                hdWindow.buildLayout();
                if (show)
                    hdWindow.show();
                else
                    hdWindow.hide();

            } else {
                hdWindow.clearViews();
            }
        } else {
            Log.d("Video", "IRwin or hdwin was null!");
        }
        Log.d("Video", "Updating IR, src " + src + " idx " + idx + " pip " + isPip + " show " + show);
        // Buttons are created one per sourceNames entry, so button x matches list index x. The
        // selected one turns light blue with a white glow, and an index of -1 leaves every button
        // white.
        for (int x = 0; x < sourceButtons.size(); x++) {
            sourceButtons.get(x).setTextColor(Color.WHITE);
            sourceButtons.get(x).setShadowLayer(0f,0f,0f, 0);
            if (x == idx) {
                sourceButtons.get(x).setTextColor(Color.argb(255,59,185,255));
                sourceButtons.get(x).setShadowLayer(24f,0f,0f, Color.WHITE);

            }
        }
    }

    /**
     * Rebuilds the parallel source lists and their buttons from SourceConfig. The lists always
     * start with the "Off" entry at index 0, followed by every unmasked configured source. Any
     * previous buttons are taken out of the container first, so calling this again on each new
     * intent does not pile up duplicates.
     */
    public void populateSources() {
        int maxSources = getApplicationContext().getResources().getInteger(R.integer.max_sources);
        int icnt = 0;
        for (int i=0; i < sourceButtons.size(); i++) {
            sourceContainer.removeView(sourceButtons.get(i));
        }
        sourceButtons.clear();
        sourceButtons = new ArrayList<Button>(maxSources + 1);
        SourceConfig sConfig = new SourceConfig(getApplicationContext());
        sConfig.getString("Profiling");
        int baseId=0;

        ArrayList<String> sourceNamesLoc;
        ArrayList<Boolean> sourceMaskLoc;
        ArrayList<Integer> sourceIconsLoc;
        ArrayList<String> sourceUrlsLoc;
        ArrayList<Boolean> sourceStreamFlagsLoc;
        ArrayList<String> sourceIRListsLoc;
        ArrayList<Boolean> sourceIRFlagsLoc;

        sourceNames = new ArrayList<String>(maxSources + 1);
        sourceIds = new ArrayList<Integer>(maxSources + 1);
        sourceTypes = new ArrayList<Integer>(maxSources + 1);

        sourceUrls = new ArrayList<String>(maxSources + 1);
        sourceStreamFlags = new ArrayList<Boolean>(maxSources + 1);
        sourceIrFlags = new ArrayList<Boolean>(maxSources);
        sourceIrLists = new ArrayList<String>(maxSources);

        sourceNamesLoc = sConfig.getStringList("sourceName");
        sourceMaskLoc = sConfig.getBooleanList("sourceMask");
        sourceIconsLoc = sConfig.getIntegerList("sourceIcon");
        sourceUrlsLoc = sConfig.getStringList("urls");
        sourceStreamFlagsLoc = sConfig.getBooleanList("urlsStream");
        sourceIRListsLoc = sConfig.getStringList("sourceIRlist");
        sourceIRFlagsLoc = sConfig.getBooleanList("sourceIR");

        sourceNames.clear();
        sourceIds.clear();
        sourceTypes.clear();
        sourceUrls.clear();
        sourceStreamFlags.clear();

        sourceNames.add("Off");
        sourceIds.add(0);
        sourceTypes.add(0);
        sourceUrls.add("");
        sourceStreamFlags.add(false);
        sourceIrFlags.add(false);
        sourceIrLists.add("");
        baseId = 1;
        // A configured source x is kept only when its mask entry exists and is false, and its id
        // is x+1 whatever was skipped before it. Example: masks [false, true, false] give Off (id
        // 0), source 1 (id 1) and source 3 (id 3), so list index 2 holds id 3.
        for (int x=0; x < maxSources; x++) {
            if (x < sourceMaskLoc.size() && !sourceMaskLoc.get(x)) {

                sourceNames.add(sourceNamesLoc.get(x));
                sourceIds.add(baseId + x);
                sourceTypes.add(sourceIconsLoc.get(x));

                sourceIrFlags.add(sourceIRFlagsLoc.get(x));
                sourceIrLists.add(sourceIRListsLoc.get(x));
                    if (sourceUrlsLoc.get(baseId+x).startsWith("rtsp://")) {
                        sourceUrls.add(sourceUrlsLoc.get(baseId + x));
                        sourceStreamFlags.add(sourceStreamFlagsLoc.get(baseId + x));
                    } else {
                        sourceUrls.add("");
                        sourceStreamFlags.add(false);
                    }
            }
        }

        // Looked up here rather than in onCreate, so sourceContainer stays null until the first
        // rebuild.
        sourceContainer = (LinearLayout)findViewById(R.id.sourceListView);
        for (int i=0; i < sourceNames.size(); i++) {

            sourceButtons.add(new Button(this));
            sourceButtons.get(icnt).setElevation(11.0f * getApplicationContext().getResources().getDisplayMetrics().density);
            sourceButtons.get(icnt).setText(sourceNames.get(i));
            sourceButtons.get(icnt).setTextColor(Color.WHITE);
            sourceButtons.get(icnt).setTextSize(16);
            sourceButtons.get(icnt).setBackgroundResource(R.drawable.custom_button);
            // Records the clicked source for the pane the toggle selects and sends the matching
            // command. Example: on the main pane with sink 2, source id 4 gives "V002004\r". On
            // the PIP pane it gives "QVOSD002004 <pipMode> 0\r", or "QVOSSP002\r" when "Off" (id
            // 0) is chosen.
            sourceButtons.get(icnt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    int sourceIndex = -1;     // index in sources array
                    String c;


                    // The index is found by comparing object identity, so it is the position of
                    // this button in sourceButtons, which equals its list index.
                    for (int i=0; i < sourceButtons.size(); i++) {
                        sourceButtons.get(i).setTextColor(getResources().getColorStateList(R.color.mybutton));
                        if (sourceButtons.get(i) == b) {
                            Log.d("Video", "Selected source " + sourceNames.get(i) + "Index: " +i+"Srcidx: "+sourceIds.get(i));
                            sourceButtons.get(i).setTextColor(Color.RED);
                            sourceIndex = i;
                        }
                    }
                    if (sourceIndex >= sourceIds.size()) {
                        Log.d("Video", "Selected IDX out of range " + sourceIndex);
                        sourceIndex = -1;
                    }
                    pendingCommand = "";
                    if (pipToggle.isChecked()) {
                        pipSourceId = sourceIds.get(sourceIndex);
                        pipSourceIndex = sourceIndex;
                        c = "QVOSD%03d%03d %d 0\r";
                        pendingCommand = String.format(c, sinkNumber,  pipSourceId,  pipMode);
                        if (pipSourceId == 0) {
                            c = "QVOSSP%03d\r";
                            pendingCommand = String.format(c, sinkNumber);
                        }
                    } else {
                        mainSourceId = sourceIds.get(sourceIndex);
                        mainSourceIndex = sourceIndex;
                        c = "V%03d%03d\r";
                        pendingCommand = String.format(c, sinkNumber,  mainSourceId);
                    }

                    // Called before sending so that the panel shows the new source's remote at
                    // once, whether or not the command goes out right away.
                    updateIrSelection(pipToggle.isChecked(), true);
                    if (vmmClient != null && vmmClient.isConnected() && !vmmClient.isClosing()) {
                        vmmClient.send(pendingCommand);
                    } else {
                        connectVmm();
                    }
                    Log.d("Video", "Button done");

                }
            });
            sourceContainer.addView(sourceButtons.get(icnt));
            icnt++;

        }

        // The rebuilt bar starts hidden, and the panel is refreshed without being shown, so a new
        // intent does not pop up the on-screen display by itself.
        sourceScroll.setVisibility(View.GONE);
        updateIrSelection(pipToggle.isChecked(), false);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        int keyaction = keyevent.getAction();
        int k = keyevent.getKeyCode();
        // Shift+8 and Shift+3 are turned into STAR and POUND, so a keyboard can send the keypad
        // symbols that irWindow handles.
        if (keyevent.isShiftPressed()){
            if (k==KeyEvent.KEYCODE_8)
                k = KeyEvent.KEYCODE_STAR;
            if (k==KeyEvent.KEYCODE_3)
                k = KeyEvent.KEYCODE_POUND;
        }

        // Handle key up and key down and print which key they pressed
        Log.d("Video", "Key Dispatch called "+ k + " Action="+keyaction);
        Log.d("Video", "Native mem alloc"+ Debug.getNativeHeapAllocatedSize()+ " size: "+ Debug.getNativeHeapSize());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later, keys are swallowed while the activity is in system
            // picture-in-picture mode.
            if (isInPictureInPictureMode()) {
                Log.d("Video", "PIP mode, ignoring");
                return true;
            }
        }
        // While the drawer is open, every key first pulls focus back to the drawer list and is
        // consumed. Once the list has focus, keys reach the normal dispatch below.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerList = (ListView) findViewById(R.id.left_drawer);

            if (!drawerList.isFocused()) {
                drawerList.requestFocus();
                Log.d("Video", "Returning focus to drawerlist");
                return true;
            }
        } else {
            if (k == KeyEvent.KEYCODE_DPAD_LEFT ||
                    k == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    k == KeyEvent.KEYCODE_DPAD_DOWN ||
                    k == KeyEvent.KEYCODE_DPAD_UP ||
                    k == KeyEvent.KEYCODE_DPAD_CENTER)
            {
                // Any D-pad key shows the display. The first press after a hide animates it in;
                // later presses only reset alpha. In both cases a fresh five-second timer replaces
                // the old one, so the display stays up for five seconds after the last press.
                if (osdHideTimer == null) {
                    Log.d("Video", "Show OSD");
                    showOsd(true);
                } else {
                    showOsd(false);
                    osdHideTimer.cancel();
                    osdHideTimer = null;
                }

                osdHideTimer = new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        Log.d("Video", "Hide OSD");
                        hideOsd();
                        osdHideTimer = null;
                    }
                };
                osdHideTimer.start();
            }
        }

        // The IR panel gets first claim on key-down events, and a key it handles never reaches the
        // focused view.
        if (keyaction==KeyEvent.ACTION_DOWN && irWindow != null) {
            if (irWindow.handleKey(k)) {
                return true;
            }
        }
        switch(k)
        {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyaction==KeyEvent.ACTION_DOWN) {
                    dpadPressCount=0;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (keyaction==KeyEvent.ACTION_DOWN) {
                    dpadPressCount = 0;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (keyaction==KeyEvent.ACTION_DOWN) {
                    dpadPressCount = 0;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:


                // Two LEFT key-down presses in a row while pipToggle has focus open the drawer;
                // the first only counts. UP, DOWN or RIGHT in between resets the count to 0.
                if (pipToggle.hasFocus() && keyaction==KeyEvent.ACTION_DOWN && dpadPressCount > 0) {

                    drawerLayout.openDrawer(GravityCompat.START);
                    drawerList = (ListView) findViewById(R.id.left_drawer);
                    drawerList.requestFocus();
                    return true;
                }
                if (pipToggle.hasFocus() && keyaction==KeyEvent.ACTION_DOWN) {
                    dpadPressCount++;
                }
                break;
            default:
                return super.dispatchKeyEvent(keyevent);
        }

        return super.dispatchKeyEvent(keyevent);
    }

    /**
     * A touch held longer than 1000 ms between down and up opens the drawer and is consumed. A
     * shorter tap shows the display with the same five-second timer as the D-pad, and the event
     * still reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent)
    {
        int action = motionevent.getAction();
        Log.d("Video", "Touch Dispatch called "+ action);
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (action == MotionEvent.ACTION_UP) {
                if (motionevent.getEventTime() - motionevent.getDownTime() > 1000) {
                    drawerLayout.openDrawer(GravityCompat.START);
                    drawerList = (ListView) findViewById(R.id.left_drawer);
                    drawerList.requestFocus();
                    return true;
                }

                if (osdHideTimer == null) {
                    Log.d("Video", "Show OSD");
                    showOsd(true);
                } else {
                    showOsd(false);
                    osdHideTimer.cancel();
                    osdHideTimer = null;
                }

                osdHideTimer = new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        Log.d("Video", "Hide OSD");
                        hideOsd();
                        osdHideTimer = null;
                    }
                };
                osdHideTimer.start();

            }
        }

        return super.dispatchTouchEvent(motionevent);
    }

    /**
     * Runs for every intent. It reads the sink, address and PIP mode preferences, rebuilds the
     * sources, and maps "srcidx" to a pane. It then checks the EULA and license and acts on the
     * intent in this order: netplaytv link, "stopplayers", "stoppip", "setlowlat", "sethighlat",
     * then the "player" type. Finally it rechecks the license and, if needed, asks the server for
     * authorization.
     */
    public void applyIntent() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sinkNumber = sp.getInt("VmmSinknum",-1);
        vmmIp = sp.getString("VmmIP","");
        pipMode = sp.getInt("prefPIP", 3);
        populateSources();
        // The hint is shown at most once per launcher start, because showHints is cleared after
        // the toast; a "showhints" extra can still force it on any intent.
        if (showHints || getIntent().getBooleanExtra("showhints", false)) {
            Toast.makeText(getApplicationContext(), "Use your remote LEFT arrow to access the menu.  On touchscreens, long press the screen.", Toast.LENGTH_LONG).show();
            showHints = false;
        }
        int player = getIntent().getIntExtra("player", -1);
        int srcIdx = getIntent().getIntExtra("srcidx", -1);
        int recv_src_idx=-1;

        // The incoming source id is searched for in sourceIds to find its list index; recv_src_idx
        // stays -1 when the id is masked or unknown. A request with "windowx1" but no "swindowx1"
        // is a PIP request, and every branch below uses the same test.
        if (srcIdx > -1) {
            for (int i=0; i < sourceIds.size(); i++) {
                if (sourceIds.get(i) == srcIdx) {
                    recv_src_idx = i;
                }
            }
            Log.d("Video", "This is source " + srcIdx + " index " + recv_src_idx);
            if (getIntent().getFloatExtra("swindowx1", -1) < 0 && getIntent().getFloatExtra("windowx1", -1) >= 0) {
                pipSourceId = srcIdx;
                pipSourceIndex = recv_src_idx;
            } else {
                mainSourceId = srcIdx;
                mainSourceIndex = recv_src_idx;
            }
        }

        // An unsigned EULA opens EulaActivity and sets authState to -1, which forces the license
        // check just below.
        if (EulaActivity.isEulaSigned(getApplicationContext()) == false) {
            authState=-1;
            Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
            startActivity(intent);
        }

        if (authState < 1) {
            authState = LicenseChecker.checkLicense(getApplicationContext());
        }
        if (authState > 0) {
            Uri uri = getIntent().getData();
            // Only the commands that Sync gives the launcher's cards and channel (V, MACRO, M and
            // BROWSE) are taken from a link; any other link opens the screen as the launcher does.
            if (uri != null && !uri.getPathSegments().isEmpty() && uri.getScheme().equals("netplaytv")
                    && uri.getLastPathSegment().matches("V\\d{6}|M(ACRO)?\\d{2}_\\d+|BROWSE")) {
                // The matched path segment becomes the command with "\r" appended. Examples:
                // "V001004", "M05_12", "MACRO05_12" and "BROWSE" all match.
                this.pendingCommand = uri.getLastPathSegment() + "\r";
                Log.d("Video", "Intent uri is " + uri.toString() + " cmd:" + this.pendingCommand);
                if (vmmClient != null && vmmClient.isConnected() && !vmmClient.isClosing()) {
                    vmmClient.send(pendingCommand);
                } else {
                    connectVmm();
                }
                previewText.setText("Select source for video display");
                previewText.setVisibility(View.VISIBLE);
                previewText.bringToFront();
            } else {

                // Only the first matching flag in this chain is acted on. Stopping everything also
                // clears both source ids and shows the idle prompt; "stoppip" clears the PIP pane
                // only.
                if (getIntent().getBooleanExtra("stopplayers", false)) {
                    Log.d("Video", "Stopping all players");
                    stopPlayers(true, true, true, true);
                    previewText.setText("Select source for video display");
                    previewText.setVisibility(View.VISIBLE);
                    previewText.bringToFront();
                } else if (getIntent().getBooleanExtra("stoppip", false)) {
                    Log.d("Video", "Stopping pip players");
                    stopPlayers(false, true, false, true);
                } else if (getIntent().getBooleanExtra("setlowlat", false)) {
                    Log.d("Video", "Set low latency");
                    if (mainVideo !=null) {
                        mainVideo.Set_lowlat(1);
                    }
                } else if (getIntent().getBooleanExtra("sethighlat", false)) {
                    Log.d("Video", "Set norm latency");
                    if (mainVideo != null) {
                        mainVideo.Set_lowlat(0);
                    }
                } else if (player == 0) {

                    // Native video runs only when mainVideo exists, that is, when the layout had
                    // previewFrame; otherwise this request does nothing.
                    boolean swin = false;

                    if (mainVideo != null) {
                        // "first" stops the main, PIP and text players without clearing the source
                        // ids, so the selection survives the restart.
                        if (getIntent().getBooleanExtra("first", false)) {
                            Log.d("Video", "First stream, stopping all");
                            stopPlayers(true, true, true, false);
                        }
                        if (getIntent().getFloatExtra("swindowx1", -1) < 0 && getIntent().getFloatExtra("windowx1", -1) >= 0) {
                            stopPlayers(false, true, false, false);
                            swin = true;
                            Log.d("Video", "PIP display ");
                        }

                        if (swin) {
                            pipFrame = new FrameLayout(getApplicationContext());
                            int pipWidth = 0;
                            int pipHeight = 0;
                            int wx = 0;
                            int wy = 0;

                            // The window extras are screen percentages. Example: on a 1920x1080
                            // root, windowx1=50, windowy1=50, windowx2=100 and windowy2=100 give a
                            // 960x540 frame at margin (960, 540), the bottom-right quarter. The
                            // margins count from the parent's top-left corner.
                            if (getIntent().getFloatExtra("windowx1", -1) >= 0) {

                                wx = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                                wy = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                                pipWidth = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - wx;
                                pipHeight = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - wy;
                            }

                            Log.d("Video", "Window " + wx + "," + wy + " size " + pipWidth + "x" + pipHeight);
                            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(pipWidth,pipHeight);
                            lay.addRule(RelativeLayout.ALIGN_PARENT_START);

                            lay.setMargins(wx, wy, 0, 0);
                            pipFrame.setLayoutParams(lay);
                            // The PIP frame gets a 6 dp elevation so that it draws above the main
                            // pane.
                            pipFrame.setElevation(6.0f * getApplicationContext().getResources().getDisplayMetrics().density);
                            rootLayout.addView(pipFrame);
                            pipVideo = new vsmedia(getApplicationContext(), pipFrame, 7.0f * getApplicationContext().getResources().getDisplayMetrics().density, true);
                            pipVideo.Set_intpath(getFilesDir().getAbsolutePath());
                            // "duration" is in seconds. When it runs out, the timer tears down the
                            // PIP pane and clears its source id and index.
                            int tout = getIntent().getIntExtra("duration",0);
                            if (tout > 0) {
                                pipTimer = new CountDownTimer(tout * 1000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    public void onFinish() {
                                        Log.d("Video", "Delete PIP");
                                        stopPlayers(false, true, false, true);
                                        pipTimer = null;
                                    }
                                };
                                pipTimer.start();
                            }
                            pipFrame.setVisibility(View.VISIBLE);
                            playVideo(pipVideo, true);
                        } else {
                            if (restrictedDevice) {
                                applyOrientation();
                            }
                            playVideo(mainVideo, false);
                        }

                        // The preview text is left visible when it starts with "HDCP", so that
                        // message is not hidden by playback starting.
                        if (!previewText.getText().toString().startsWith("HDCP")) {
                            previewText.setVisibility(View.GONE);
                        }
                    }
                } else if (player == 1) {
                    if (getIntent().getBooleanExtra("first", false)) {
                        Log.d("Video", "First stream, stopping all");
                            stopPlayers(true, true, true, false);
                    }
                    boolean swin = false;
                    if (getIntent().getFloatExtra("swindowx1", -1) < 0 && getIntent().getFloatExtra("windowx1", -1) >= 0) {
                        stopPlayers(false, true, false, false);
                        swin = true;
                        Log.d("Video", "PIP display ");
                    }

                    if (swin) {
                        pipFrame = new FrameLayout(getApplicationContext());
                        int pipWidth = 0;
                        int pipHeight = 0;
                        int wx = 0;
                        int wy = 0;
                        if (getIntent().getFloatExtra("windowx1", -1) >= 0) {

                            wx = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                            wy = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                            pipWidth = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - wx;
                            pipHeight = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - wy;
                        }

                        Log.d("Video", "Window " + wx + "," + wy + " size " + pipWidth + "x" + pipHeight);
                        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(pipWidth,pipHeight);
                        lay.addRule(RelativeLayout.ALIGN_PARENT_START);

                        lay.setMargins(wx, wy, 0, 0);
                        pipFrame.setLayoutParams(lay);
                        pipFrame.setElevation(6.0f * getApplicationContext().getResources().getDisplayMetrics().density);
                        rootLayout.addView(pipFrame);
                        // The "url" extra is read without a null check, and it is lower-cased only
                        // to test its extension.
                        pipSignage = new ImageSlideshow(getApplicationContext(), pipFrame, 7.0f * getApplicationContext().getResources().getDisplayMetrics().density, true);
                        String sUrl = getIntent().getStringExtra("url");
                        sUrl = sUrl.toLowerCase();
                        int tout = getIntent().getIntExtra("duration",0);
                        // For a PIP slideshow the removal timer is armed only for single still
                        // images (.jpeg, .jpg, .png); other slideshow URLs rely on playSignage
                        // passing "duration" to the slideshow itself.
                        if (tout > 0 && (sUrl.endsWith(".jpeg") || sUrl.endsWith(".jpg") || sUrl.endsWith(".png" ))) {
                            pipTimer = new CountDownTimer(tout * 1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    Log.d("Video", "Delete PIP");
                                    stopPlayers(false, true, false, true);
                                    pipTimer = null;
                                }
                            };
                            pipTimer.start();
                        }
                        pipFrame.setVisibility(View.VISIBLE);
                        playSignage(pipSignage, true);
                    } else {
                        if (restrictedDevice) {
                            applyOrientation();
                        }
                        playSignage(mainSignage, false);
                    }
                    previewText.setVisibility(View.GONE);
                } else if (player == 2) {
                    if (getIntent().getBooleanExtra("first", false)) {
                        stopPlayers(true, true, true, false);
                    }
                    if (getIntent().getFloatExtra("windowx1", -1) >= 0) {
                        stopPlayers(false, true, false, false);
                    }

                    // Player 2 plays nothing. It only clears the panes the request names and shows
                    // this message.
                    previewText.setText("RSS source not supported, use Web URL instead");
                    previewText.setVisibility(View.VISIBLE);
                    previewText.bringToFront();

                } else if (player == 4) {
                    // Player 4 replaces any existing text overlay with a new one. By default it
                    // sits an eighth of the width from the left and seven eighths of the height
                    // down; "windowx1"/"windowy1" give a percentage position instead, and "size"
                    // gives the text size (default 40).
                    stopPlayers(false, false, true, false);
                    String textStr = getIntent().getStringExtra("text");
                    if (textStr != null) {
                        textOverlay = new TextView(getApplicationContext());
                        textOverlay.setGravity(Gravity.CENTER_VERTICAL);
                        int txtSize = getIntent().getIntExtra("size", 40);
                        textOverlay.setTextSize(txtSize);
                        textOverlay.setText(textStr);
                        textOverlay.setTextColor(Color.WHITE);
                        textOverlay.setBackgroundColor(0xA0000000);
                        int wx = rootLayout.getWidth() / 8;
                        int wy = rootLayout.getHeight() * 7 / 8;
                        if (getIntent().getFloatExtra("windowx1", -1) >= 0) {
                            wx = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                            wy = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                        }
                        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lay.addRule(RelativeLayout.ALIGN_PARENT_START);

                        lay.setMargins(wx, wy, 0, 0);
                        textOverlay.setLayoutParams(lay);
                        textOverlay.setElevation(8.0f * getApplicationContext().getResources().getDisplayMetrics().density);
                        rootLayout.addView(textOverlay);
                        textOverlay.setVisibility(View.VISIBLE);
                        textOverlay.bringToFront();
                        if (textStr.startsWith("DEBUG") && textStr.length() > 5) {
                            // The sixth character gives the level. Example: "DEBUG2" sets level 2;
                            // a non-digit there gives -1, which is passed to the player but starts
                            // no refresh timer.
                            int dlvl = Character.getNumericValue(textStr.charAt(5));
                            if (mainVideo !=null) {
                                mainVideo.Set_debug(dlvl);
                            }
                            Log.i("Video", "Debug mode " + dlvl);
                            if (dlvl > 0) {
                                // Refresh the overlay with the player's debug output until stopped
                                debugTimer = new CountDownTimer(10000, 100) {
                                    // Every 100 ms the overlay text is replaced by
                                    // vsmedia.debugString. Because onFinish restarts the timer
                                    // every 10 s, only the cancel in onStop ends it.
                                    public void onTick(long millisUntilFinished) {
                                        if (textOverlay != null) {
                                            textOverlay.setText(vsmedia.debugString);
                                        }
                                    }

                                    public void onFinish() {
                                        debugTimer.start();
                                    }
                                };
                                debugTimer.start();
                            }
                        }

                        int tout = getIntent().getIntExtra("duration", 0);
                        if (tout > 0) {
                            // When "duration" seconds pass, the overlay is removed and the main
                            // player's debug level goes back to 0.
                            osdTextTimer = new CountDownTimer(tout * 1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    Log.d("Video", "Delete OSD");
                                    stopPlayers(false, false, true, false);
                                    osdTextTimer = null;
                                    if (mainVideo !=null) {
                                        mainVideo.Set_debug(0);
                                    }
                                }
                            };
                            osdTextTimer.start();
                        }

                    }
                } else if (player == 5 && EulaActivity.isThorZ9x()) {
                    if (getIntent().getBooleanExtra("first", false)) {
                        Log.d("Video", "First stream, stopping all");
                        stopPlayers(true, true, true, false);
                    }
                    boolean swin = false;
                    if (getIntent().getFloatExtra("swindowx1", -1) < 0 && getIntent().getFloatExtra("windowx1", -1) >= 0) {
                        stopPlayers(false, true, false, false);
                        swin = true;
                        Log.d("Video", "PIP display ");
                    }

                    if (swin) {
                        pipFrame = new FrameLayout(getApplicationContext());
                        int pipWidth = 0;
                        int pipHeight = 0;
                        int wx = 0;
                        int wy = 0;
                        if (getIntent().getFloatExtra("windowx1", -1) >= 0) {

                            wx = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                            wy = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                            pipWidth = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - wx;
                            pipHeight = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - wy;
                        }

                        Log.d("Video", "Window " + wx + "," + wy + " size " + pipWidth + "x" + pipHeight);
                        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(pipWidth,pipHeight);
                        lay.addRule(RelativeLayout.ALIGN_PARENT_START);

                        lay.setMargins(wx, wy, 0, 0);
                        pipFrame.setLayoutParams(lay);
                        pipFrame.setElevation(6.0f * getApplicationContext().getResources().getDisplayMetrics().density);
                        rootLayout.addView(pipFrame);
                        // Unlike the other PIP players, the HDMI overlay is also given the
                        // activity itself.
                        pipHdmi = new HdmiOverlay(getApplicationContext(), pipFrame, 7.0f * getApplicationContext().getResources().getDisplayMetrics().density,  true, this);
                        int tout = getIntent().getIntExtra("duration",0);
                        if (tout > 0) {
                            pipTimer = new CountDownTimer(tout * 1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    Log.d("Video", "Delete PIP");
                                    stopPlayers(false, true, false, true);
                                    pipTimer = null;
                                }
                            };
                            pipTimer.start();
                        }
                        pipFrame.setVisibility(View.VISIBLE);
                        playHdmi(pipHdmi, true);
                    } else {

                        playHdmi(mainHdmi, false);
                    }
                    previewText.setVisibility(View.GONE);
                } else if (player == 3) {


                        if (getIntent().getBooleanExtra("first", false)) {
                            Log.d("Video", "First stream, stopping all");
                            stopPlayers(true, true, true, false);
                        }
                        boolean swin = false;
                        if (getIntent().getFloatExtra("swindowx1", -1) < 0 && getIntent().getFloatExtra("windowx1", -1) >= 0) {
                            stopPlayers(false, true, false, false);
                            swin = true;
                            Log.d("Video", "PIP display ");
                        }

                        if (swin) {
                            pipFrame = new FrameLayout(getApplicationContext());
                            int pipWidth = 0;
                            int pipHeight = 0;
                            int wx = 0;
                            int wy = 0;
                            if (getIntent().getFloatExtra("windowx1", -1) >= 0) {

                                wx = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100.0f));
                                wy = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100.0f));
                                pipWidth = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100.0f)) - wx;
                                pipHeight = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100.0f)) - wy;
                            }

                            Log.d("Video", "Window " + wx + "," + wy + " size " + pipWidth + "x" + pipHeight);
                            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(pipWidth,pipHeight);
                            lay.addRule(RelativeLayout.ALIGN_PARENT_START);

                            lay.setMargins(wx, wy, 0, 0);
                            pipFrame.setLayoutParams(lay);
                            pipFrame.setElevation(6.0f * getApplicationContext().getResources().getDisplayMetrics().density);
                            rootLayout.addView(pipFrame);
                            pipWeb = new NetPlayWebView(getApplicationContext(), pipFrame, 7.0f * getApplicationContext().getResources().getDisplayMetrics().density, true);
                            // The PIP web view gets a transparent background, so pages without
                            // their own background show the main pane through it.
                            pipWeb.setTransparentBackground(true);
                            int tout = getIntent().getIntExtra("duration",0);
                            if (tout > 0) {
                                pipTimer = new CountDownTimer(tout * 1000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    public void onFinish() {
                                        Log.d("Video", "Delete PIP");
                                        stopPlayers(false, true, false, true);
                                        pipTimer = null;
                                    }
                                };
                                pipTimer.start();
                            }
                            pipFrame.setVisibility(View.VISIBLE);
                            playWeb(pipWeb, true);
                        } else {
                            if (restrictedDevice) {
                                applyOrientation();
                            }
                            playWeb(mainWeb, false);
                        }
                        previewText.setVisibility(View.GONE);

                } else {
                    // An unknown or missing player type stops all panes, clears both source ids
                    // and shows the idle prompt.
                    stopPlayers(true, true, true, true);
                    previewText.setText("Select source for video display");
                    previewText.setVisibility(View.VISIBLE);
                    previewText.bringToFront();
                }
            }
        } else {
            // Without a valid license nothing plays, and the preview text shows LicenseChecker's
            // description of the code instead.
            stopPlayers(true, true, true, true);
            previewText.setText(LicenseChecker.describeCode(authState));
            previewText.setVisibility(View.VISIBLE);
            previewText.bringToFront();
        }
        // The panel is refreshed, without being shown, only when "srcidx" matched a list entry.
        if (recv_src_idx > -1) {
            updateIrSelection(pipToggle.isChecked(), false);
        }

        // The license is checked again on every intent. While it is still below 1 and a sink
        // number is configured, an authorization request is sent. Example: sink 7 gives
        // "QREQAUTH007\r".
        if ((authState = LicenseChecker.checkLicense(getApplicationContext())) < 1) {
            sinkNumber = sp.getInt("VmmSinknum",-1);

            Log.d("Video", "Requesting new AUTH for sink " + sinkNumber);
            if (sinkNumber > 0)
            {
                String c = "QREQAUTH%03d\r";
                pendingCommand = String.format(c, sinkNumber);
                if (vmmClient != null && vmmClient.isConnected() && !vmmClient.isClosing()) {
                    vmmClient.send(pendingCommand);
                } else {
                    connectVmm();
                }
            }
        }

    }

    /**
     * Stops whichever panes the flags name. The main players are only stopped, because they are
     * reused for the next request; the PIP players are released and set to null, and pipFrame is
     * removed, so the next PIP request builds new ones. When clear is true, the pane's source id
     * and index reset to 0, the "Off" entry, and the panel is refreshed if the toggle points at
     * that pane.
     */
    public void stopPlayers(boolean main, boolean pip, boolean text, boolean clear) {
        if (main) {
            if (clear) {
                mainSourceId = 0;
                mainSourceIndex = 0;
                if (!pipToggle.isChecked()) {
                    updateIrSelection(false, false);
                }
            }
            if (mainVideo != null) {
                Log.d("Video", "Closing vid");
                mainVideo.Close();
            }
            if (mainSignage != null) {
                Log.d("Video", "Closing signage");
                mainSignage.stop();
            }
            if (mainWeb != null) {
                Log.d("Video", "Closing web");
                mainWeb.reset(true);

            }
            if (mainHdmi != null) {
                Log.d("Video", "Closing hdmi");
                mainHdmi.stop();
            }
        }
        if (pip) {
            // The PIP timer is cancelled first because its own onFinish calls this method; without
            // the cancel, an older timer could later tear down a newer PIP pane.
            if (pipTimer != null) {
                pipTimer.cancel();
                pipTimer = null;
            }
            if (clear) {
                pipSourceId = 0;
                pipSourceIndex = 0;
                if (pipToggle.isChecked()) {
                    updateIrSelection(true, false);
                }
            }
            pipSwapButton.setVisibility(View.GONE);
            pipFullButton.setVisibility(View.GONE);
            if (pipVideo != null) {
                Log.d("Video", "Closing vid pip");
                pipVideo.Close();
                // The player is closed before its view is deleted, and the reference is set to
                // null so that later checks treat the pane as empty.
                pipVideo.deleteView();
                pipVideo = null;
            }
            if (pipSignage != null) {
                Log.d("Video", "Closing signage pip");
                pipSignage.stop();
                pipSignage.release();
                pipSignage = null;
            }
            if (pipWeb != null) {
                Log.d("Video", "Closing web pip");
                pipWeb.reset(false);
                pipWeb.releaseWebView();
                pipWeb = null;
            }
            if (pipHdmi != null) {
                Log.d("Video", "Closing hdmi pip");
                pipHdmi.stop();
                pipHdmi.release();
                pipHdmi = null;
            }
            if (pipFrame !=null) {
                rootLayout.removeView(pipFrame);
                pipFrame = null;
            }
        }
        // Removing the text overlay does not cancel debugTimer; its tick simply skips the update
        // while textOverlay is null.
        if (text) {
            if (osdTextTimer != null) {
                osdTextTimer.cancel();
                osdTextTimer = null;
            }
            if (textOverlay !=null) {
                rootLayout.removeView(textOverlay);
                textOverlay = null;
            }
        }
    }

    /**
     * Back first walks the focused web view's history, main pane before PIP pane, and only exits
     * when neither can go back.
     */
    @Override
    public void onBackPressed() {
        if (mainWeb.hasFocus() && mainWeb.canGoBack()) {
            mainWeb.goBack();
        }
        else if (pipWeb != null && pipWeb.hasFocus() && pipWeb.canGoBack()) {
            pipWeb.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the window, views, remote panels and main players, then hands over to applyIntent.
     * Fields that applyIntent reads must be set before that call: sourceButtons, vmmListener,
     * showHints and authState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isLauncherIntent = false;
        Set<String> categories = getIntent().getCategories();
        Intent intent = getIntent();
        String action = intent.getAction();
        // The activity counts as launched from a launcher when the action is MAIN with the
        // LAUNCHER or LEANBACK_LAUNCHER category. Only then is TVService started (as a foreground
        // service from API 26 on) and the usage hint shown.
        boolean isIntentActionTvLauncher = Intent.ACTION_MAIN.equals(action) && categories != null && (categories.contains(Intent.CATEGORY_LAUNCHER) || categories.contains(Intent.CATEGORY_LEANBACK_LAUNCHER));

        if (isIntentActionTvLauncher) {
            isLauncherIntent = true;
        }

        amlogicDevice = EulaActivity.isAmlogicAftDevice();
        restrictedDevice = EulaActivity.isVrx040() || EulaActivity.isVrx042();
        // The activity shows over the lock screen and turns the screen on. FLAG_SECURE keeps its
        // contents out of screenshots and non-secure displays, and the screen is kept on during
        // playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.videoactivity);

        authState=-1;
        osdHideTimer = null;
        // -1 marks that no source has been chosen yet, which showOsd and updateIrSelection treat
        // as having no remote.
        mainSourceId = -1;
        pipSourceId = -1;

        rootLayout = (RelativeLayout)findViewById(R.id.relLayout);
        sourceScroll = (HorizontalScrollView) findViewById(R.id.sourceList);
        pipToggle =  (ToggleButton) findViewById(R.id.togglePane);
        pipSwapButton =  (Button) findViewById(R.id.pipswap);
        pipFullButton =  (Button) findViewById(R.id.pipfull);
        pipToggle.setTextOff("Full");  // displayed when not checked
        pipToggle.setTextOn("PIP");    // displayed when checked
        pipToggle.setTextColor(Color.WHITE);
        pipToggle.setTextSize(16);

        // Switching panes refreshes the panel for the pane now selected. Clearing pendingCommand
        // stops a later reconnect from resending the other pane's last selection.
        pipToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (irWindow!=null) {
                    updateIrSelection(pipToggle.isChecked(), true);
                }
                pendingCommand = "";
            }
        });

        pipSwapButton.setTextColor(Color.WHITE);
        pipSwapButton.setTextSize(16);
        pipFullButton.setTextColor(Color.WHITE);
        pipFullButton.setTextSize(16);
        pipSwapButton.setVisibility(View.GONE);
        pipFullButton.setVisibility(View.GONE);
        // Swaps the main and PIP source ids and indexes locally, then asks the server to swap.
        // Example: sink 3 gives "QPIPSWAP003\r".
        pipSwapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                // swap
                String c;

                i = mainSourceIndex;
                mainSourceIndex = pipSourceIndex;
                pipSourceIndex = i;
                i = mainSourceId;
                mainSourceId = pipSourceId;
                pipSourceId = i;
                if (irWindow!=null) {
                    updateIrSelection(pipToggle.isChecked(), true);
                }
                c = "QPIPSWAP%03d\r";
                pendingCommand = String.format(c, sinkNumber);
                if (vmmClient != null && vmmClient.isConnected() && !vmmClient.isClosing()) {
                    vmmClient.send(pendingCommand);
                } else {
                    connectVmm();
                }
                Log.d("Video", "Button done");

            }
        });

        // Moves the PIP source to the main pane, marks the PIP pane empty with -1, sends
        // "QPIPFULL" with the sink number, and hides the two PIP buttons because there is no PIP
        // left to act on.
        pipFullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String c;

                mainSourceIndex = pipSourceIndex;
                pipSourceIndex = -1;
                mainSourceId = pipSourceId;
                pipSourceId = -1;
                if (irWindow!=null) {
                    updateIrSelection(pipToggle.isChecked(), true);
                }
                c = "QPIPFULL%03d\r";
                pendingCommand = String.format(c, sinkNumber);
                if (vmmClient != null && vmmClient.isConnected() && !vmmClient.isClosing()) {
                    vmmClient.send(pendingCommand);
                } else {
                    connectVmm();
                }
                pipSwapButton.setVisibility(View.GONE);
                pipFullButton.setVisibility(View.GONE);
                Log.d("Video", "Button done");

            }
        });


        rcGrid = (GridLayout)findViewById(R.id.RcWin);
        if (rcGrid != null) {
            // The IR keypad and the HD panel share the same grid, so at most one is filled for a
            // source; both start hidden. When the layout has no grid, both stay null.
            irWindow = new IrWindow(getApplicationContext(), rcGrid, getApplicationContext().getResources().getDisplayMetrics().density * 11.0f);
            irWindow.hide();

            hdWindow = new HdWindow(getApplicationContext(), rcGrid, getApplicationContext().getResources().getDisplayMetrics().density * 11.0f);
            hdWindow.hide();
        }
        // This first check only decides the idle prompt text; applyIntent checks again before
        // anything plays.
        authState = LicenseChecker.checkLicense(getApplicationContext());
        previewFrame = (FrameLayout)findViewById(R.id.previewWin);
        signFrame = (FrameLayout)findViewById(R.id.signWin);
        webFrame = (FrameLayout)findViewById(R.id.webWin);
        previewText = (TextView) findViewById(R.id.previewText);

        if (previewFrame != null) {
            // The main players are built only when previewFrame exists, and each draws into its
            // own frame. The HDMI overlay, built only on isThorZ9x devices, shares webFrame with
            // the web view.
            mainVideo = new vsmedia(getApplicationContext(), previewFrame, 1.0f * getApplicationContext().getResources().getDisplayMetrics().density, false);
            mainVideo.Set_intpath(getFilesDir().getAbsolutePath());
            mainSignage = new ImageSlideshow(getApplicationContext(), signFrame, 3.0f * getApplicationContext().getResources().getDisplayMetrics().density, false);
            mainWeb = new NetPlayWebView(getApplicationContext(), webFrame, 3.0f * getApplicationContext().getResources().getDisplayMetrics().density, false);
            if (EulaActivity.isThorZ9x()) {
                mainHdmi = new HdmiOverlay(getApplicationContext(), webFrame, 3.0f * getApplicationContext().getResources().getDisplayMetrics().density, false, this);
            }
            if (authState >= 0) {
                previewText.setText("Select source for video display");
            } else {
                previewText.setText(LicenseChecker.describeCode(authState));
            }
            previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            previewText.setGravity(Gravity.CENTER_VERTICAL);
            previewText.setVisibility(View.VISIBLE);
        }
        vmmListener = new VmmListenerImpl();
        pipToggle.requestFocus();
        // Created empty before applyIntent, because populateSources loops over the old buttons
        // before rebuilding them.
        sourceButtons = new ArrayList<Button>(0);
        if (isLauncherIntent) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(new Intent(this, TVService.class));
            } else {
                startForegroundService(new Intent(this,TVService.class));
            }
            showHints = true;
        }
        else {
            showHints=false;
        }
        applyIntent();

    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required because all the play methods read extras through getIntent();
        // without it they would see the previous intent.
        setIntent(intent);
        drawerLayout.closeDrawer(GravityCompat.START);
        applyIntent();
    }


    /**
     * Closes the server link, removes the buttons and panel contents, and stops every pane. It
     * then releases the main players, which stopPlayers only stops.
     */
    @Override
    protected void onDestroy() {
        if (vmmClient != null) {
            vmmClient.close();
        }
        for (int x=0; x < sourceButtons.size(); x++) {
            sourceContainer.removeView(sourceButtons.get(x));
        }
        sourceButtons.clear();
        if (rcGrid != null && irWindow !=null) {
            irWindow.clearKeypad();
        }
        if (rcGrid != null && hdWindow !=null) {
            hdWindow.clearViews();
        }
        stopPlayers(true, true, true, true);
        if (mainVideo != null) {
            mainVideo.deleteView();
        }
        if (mainSignage != null) {
            mainSignage.release();
        }
        if (mainWeb != null) {
            mainWeb.releaseWebView();
        }

        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onPause() {
        // The connection is closed whenever the activity leaves the foreground; the next command
        // reconnects through connectVmm.
        if (vmmClient != null) {
            vmmClient.close();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * All timers are cancelled so their callbacks cannot touch views or players after the activity
     * stops. All panes are then stopped with their source ids cleared, so playback resumes only
     * when a new intent arrives.
     */
    @Override
    protected void onStop() {
        if (vmmClient != null) {
            vmmClient.close();
        }
        if (osdHideTimer != null) {
            osdHideTimer.cancel();
            osdHideTimer = null;
        }
        if (osdTextTimer != null) {
            osdTextTimer.cancel();
            osdTextTimer = null;
        }
        if (debugTimer != null) {
            debugTimer.cancel();
            debugTimer = null;
        }
        stopPlayers(true, true,true ,true);
        super.onStop();
    }
}
