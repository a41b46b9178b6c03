/*
 * Runs a foreground service that draws a full-screen translucent window over other apps and shows
 * one of several content types inside it. The content can be a video, image slideshow, web view or
 * HDMI input placed in a sub-window, or a text banner. Each start command tears down whatever is
 * shown and then, in processCommand, checks the license and the intent extras. When a player is
 * requested, showOverlay adds the window and waits for its first layout before displayContent
 * places content. displayContent needs that layout because sub-window rectangles are given as
 * percentages of the window size. Every step reads the same stored intent field, and the player,
 * layout and timer fields are shared between the open, close and timer paths.
 */
package com.brileno.netplaytv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

public class OverlayService extends Service{
    private static String TAG = "OverlayService";
    /**
     * Root view inflated from R.layout.overlay and added to the window manager; non-null exactly
     * while the window is attached, which is what removeOverlay checks before calling removeView.
     */
    private View overlayView = null;
    private Context context = this;
    /**
     * Last start intent, set in onStartCommand; showOverlay, displayContent and every open method
     * read their extras from it, so they must only run after a non-null intent was stored.
     */
    private Intent intent;
    private RelativeLayout overlayLayout;
    /**
     * Container for the single sub-window player, a child of overlayLayout; closePlayers removes
     * it from overlayLayout once its player is released.
     */
    private FrameLayout pipLayout;
    private vsmedia videoPlayer;
    private ImageSlideshow signagePlayer;
    private NetPlayWebView webPlayer;
    private HdmiOverlay hdmiPlayer;
    private TextView osdView;
    /**
     * pipTimer closes the sub-window and the whole overlay after a "duration" extra; osdTimer
     * removes only the text banner. Both are cancelled and nulled before a new command is
     * processed.
     */
    private CountDownTimer pipTimer, osdTimer;
    /**
     * Starts at 0, so the first command always queries LicenseChecker; processCommand refreshes it
     * after every command for the next one.
     */
    private int authLevel;

    /**
     * Returns true when drawing over other apps is allowed. On API 23 and above, if it is not yet
     * granted, it opens the system overlay-permission screen for this package and returns false. A
     * failure to open that screen also returns false. Below API 23 no runtime grant exists, so it
     * returns true.
     */
    static boolean checkOverlayPermission(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (!Settings.canDrawOverlays(context)) {
                    Log.d(TAG, "Trying to request permission");
                    // The "package:" URI makes the settings screen open directly on this app's
                    // entry instead of the full app list.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                    return false;
                }
            } catch (Exception e) {
                Log.d(TAG, "Permission request failed");
                return false;
            }
        }
        return true;
    }

    /**
     * True when the app may draw over other apps; opens nothing (checkOverlayPermission does).
     */
    static boolean isOverlayEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.canDrawOverlays(context);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and above, a service started as a foreground service must call
        // startForeground, so a minimum-importance channel and notification are created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "NETPLAYTVOVERL";
            String channelName = "NETPLAYTVOVERL";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            chan.setDescription("NETPLAYTVOVERL service");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle("NETPLAYTVOVERL");
            notificationBuilder.setContentText("NETPLAYTVOVERL service running");
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            Notification notification;
            notification = notificationBuilder.build();
            // Notification id 1 is reused by onStartCommand, so its later call replaces this
            // notification instead of adding a second one.
            startForeground(1, notification);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(pipTimer != null) pipTimer.cancel();
        pipTimer = null;

        removeOverlay();
        Log.d(TAG, "Service stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before anything else because removeOverlay, processCommand and the layout
        // callback all read the field, not the parameter.
        this.intent = intent;

        // Registers a second channel and posts its notification under the same id 1, replacing the
        // one from onCreate on each start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "SPLASHTILESOVERL";
            String channelName = "SPLASHTILESOVERL";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            chan.setDescription("SPLASHTILESOVERL service");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle("SPLASHTILESOVERL");
            notificationBuilder.setContentText("SPLASHTILESOVERL service running");
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            Notification notification;
            notification = notificationBuilder.build();
            startForeground(1, notification);

        }

        if(pipTimer != null) {
            pipTimer.cancel();
            pipTimer =  null;
        }

        // Every command begins from an empty screen: any shown window, players and text banner are
        // removed first, so a new command replaces rather than adds to the previous one.
        removeOverlay();

        // After a restart due to START_STICKY the system passes a null intent, so nothing is
        // shown. A "closewin" extra of true also stops after the teardown above.
        if(intent != null) {
            if (!intent.getBooleanExtra("closewin", false)) processCommand();
        }
        // Asks the system to recreate the service if it is killed; the recreated call arrives with
        // a null intent.
        return START_STICKY;
    }

    private void openHdmi(HdmiOverlay player, boolean pip) {
        // Attaches the player's surface before starting it. Audio is always disabled for this
        // input, whatever the pip argument.
        player.attachSurface();
        Log.d(TAG, "Open hdmi ");
        player.setAudioEnabled(false);
        player.start();
    }

    private void openSignage(ImageSlideshow player, boolean pip) {
        // Reads "url", "trans" and "duration" from the stored intent. "trans" true turns on
        // looping; a missing "duration" stays -1 and keeps the player's own default.
        player.resetImageView();

        String url = intent.getStringExtra("url");
        player.setUrl(url);
        boolean trans =  intent.getBooleanExtra("trans", false);
        if (trans) player.setLooping(true);

        // Zero counts as a given value here, since the test is >= 0, so "duration" 0 is passed on
        // to setDuration.
        int dur =  intent.getIntExtra("duration", -1);
        if (dur >= 0) player.setDuration(dur);

        Log.d(TAG, "Open signage " + url);
        player.start();
    }

    private void openVideo(vsmedia player, boolean pip) {
        // Configures the vsmedia player from the stored intent and opens it. The "url" extra must
        // be present, because startsWith is called on it below. Settings are applied in a fixed
        // order so that later overrides win.
        player.regenSurface();

        String url = intent.getStringExtra("url");
        player.Set_url(url);
        player.Set_fload_idx(intent.getIntExtra("fload", -1));

        // These three settings are fixed for every overlay video, independent of the intent.
        player.Set_adjust_display(0);
        player.Set_rotation(intent.getIntExtra("orientation", 0));
        player.Set_debug(0);

        // Only a positive "sync" is applied; 0 and the -1 default leave the player's own value.
        int sync =  intent.getIntExtra("sync", -1);
        if (sync > 0) player.Set_sync_at(sync);

        if (intent.getBooleanExtra("lowlatency", false)) player.Set_force_lowlat(1);
        else player.Set_force_lowlat(0);

        // The target is chosen in layers, and each later step overrides the earlier ones. rtsp
        // URLs get 0.4 with live and drift adjustment on, a "live" extra gives 0.7 with live on,
        // and anything else gets 0.5. Example: an rtsp URL on a device where isAmlogicAftDevice is
        // true and with no "threshold" extra ends at 1.0.
        player.Set_live(0);
        player.Set_drift_adj(0);
        if(url.startsWith("rtsp")) {
            player.Set_target(0.4f);
            player.Set_live(1);
            player.Set_drift_adj(1);
        }
        else if (intent.getBooleanExtra("live", false)) {
            player.Set_target(0.7f);
            player.Set_live(1);
        }
        else player.Set_target(0.5f);

        // Applied after the URL-based choice so it overrides it, but before "threshold", which can
        // still replace it.
        if(EulaActivity.isAmlogicAftDevice()) {
            Log.d(TAG, "Amazon amlogic, setting higher latency");
            player.Set_target(1.0f);
        }

        // A negative default marks the extra as absent; any "threshold" of 0 or more replaces the
        // target chosen above.
        if (intent.getFloatExtra("threshold", -1.0f) >= 0) player.Set_target(intent.getFloatExtra("threshold", -1));
        if (intent.getFloatExtra("analyze", -1.0f) >= 0) player.Set_analyze(intent.getFloatExtra("analyze", -1));

        if (intent.getBooleanExtra("encrypted", false)) player.Set_encrypted(1);
        else player.Set_encrypted(0);

        // Sub-window video is always muted; full audio is only enabled for a non-pip open without
        // "noaudio".
        if (intent.getBooleanExtra("noaudio", false) || pip == true) player.Set_audio_en(0);
        else player.Set_audio_en(1);

        player.Set_aidx(intent.getIntExtra("aidx", -1));
        // -10 acts as an absence marker: any stored "audiodelay" above -9 is applied, so a value
        // of -9.5 would be ignored.
        if (intent.getFloatExtra("audiodelay", -10.0f) > -9) player.Set_audio_delay(intent.getFloatExtra("audiodelay", 0));
        player.Set_fullscreen(0);

        // Sub-window playback and the "usesw" extra both turn hardware acceleration and use_rat
        // off. Otherwise hardware acceleration is on, and use_rat is 2 when isVrx040 is true, 1
        // above API 23, or 0 on older releases.
        if (pip == true || intent.getBooleanExtra("usesw", false)) {
            player.Set_use_hwaccel(0);
            player.Set_use_rat(0);
        }
        else {
            player.Set_use_hwaccel(1);
            if(EulaActivity.isVrx040()) player.Set_use_rat(2);
            else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) player.Set_use_rat(1);
            else player.Set_use_rat(0);
        }
        Log.d(TAG, "Open Vid");
        player.Open();
    }

    private void openWeb(NetPlayWebView player, boolean pip) {
        // Recreates the web view, then applies URL, focus, reload, zoom and scroll extras from the
        // stored intent before loading. Each numeric extra defaults to -1, so it is applied only
        // when 0 or more. "url" must be present, since toLowerCase is called on it.
        player.recreateWebView();

        String url = intent.getStringExtra("url");
        // For URLs with this prefix, compared case-insensitively, a transparent=true parameter is
        // appended with "&", so that page can render over the content beneath the overlay.
        if(url.toLowerCase().startsWith("https://splash-tiles.com/splashtiles")) url = url + "&transparent=true";

        player.setUrl(url);
        boolean interactive =  intent.getBooleanExtra("interactive", false);
        if(interactive) player.setWantsFocus(true);
        int dur =  intent.getIntExtra("refresh", -1);
        if (dur >= 0) player.setReloadInterval(dur);
        int zoom =  intent.getIntExtra("size", -1);
        if (zoom >= 0) player.setInitialScale(zoom);
        int hoff =  intent.getIntExtra("hscroll", -1);
        if (hoff >= 0) player.setScrollOffset(hoff);
        int voff =  intent.getIntExtra("vscroll", -1);
        if (voff >= 0) player.setScrollPercent(voff);

        String user = intent.getStringExtra("user");
        // A "user" extra is only passed on when longer than two characters; null or shorter values
        // leave credentials unset.
        if (user != null && user.length() > 2) {
            player.setCredentials(user);
        }

        Log.d(TAG, "Open web " + url);
        player.startLoading();
    }

    public  void removeOverlay() {
        // Cancels both timers so neither can fire against released views, releases every player
        // and the text banner, then detaches the window. Each field is nulled, so calling this
        // twice in a row is harmless.
        if(pipTimer != null) {
            pipTimer.cancel();
            pipTimer = null;
        }

        if(osdTimer != null) osdTimer.cancel();
        osdTimer = null;

        // Players are released while their views are still attached to overlayLayout, before the
        // root view is removed from the window manager.
        closePlayers(true, true, true);

        if (overlayView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(overlayView);
            overlayView = null;
        }
    }

    public void showOverlay() {
        // Inflates the overlay layout and adds it as a full-screen window. The content itself is
        // placed later, once the window has been laid out.
        Boolean interactive =  intent.getBooleanExtra("interactive", false);
        Log.d(TAG, "Opening overlay " + interactive);
        int layoutParamsType;

        LayoutInflater inflater = LayoutInflater.from(context);
        overlayView = inflater.inflate(R.layout.overlay, null);

        overlayLayout = (RelativeLayout) overlayView.findViewById(R.id.relLayout);

        // TYPE_APPLICATION_OVERLAY is required for overlay windows from API 26; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        int flags = 0;

        // a non-interactive overlay takes neither focus nor touches
        if(interactive == false) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;


        // MATCH_PARENT in both directions covers the screen; TRANSLUCENT lets areas without
        // content show the app beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutParamsType,
                flags,
                PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.addView(overlayView, params);

        // wait until layout complete to setup
        final ViewTreeObserver observer = overlayLayout.getViewTreeObserver();
        // Before the first layout pass overlayLayout reports width and height 0, which would make
        // every percentage rectangle empty. The listener removes itself on its first call, so
        // displayContent runs once per shown window.
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = overlayLayout.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                        displayContent();
                    }
                }
        );
    }

    public void processCommand() {
        // Queries the license only while authLevel is below 1. An unauthorized call closes
        // everything. For an authorized one, the checks run in order: "stopplayers", then
        // "stoppip", then a "player" of 0 or more shows the overlay, and anything else closes
        // everything.
        if(authLevel < 1) authLevel = LicenseChecker.checkLicense(getApplicationContext());
        if(authLevel > 0) {
            if (intent != null) {
                int player = intent.getIntExtra("player", -1);
                if (intent.getBooleanExtra("stopplayers", false)) {
                    Log.d(TAG, "Stopping all players");
                    closePlayers(true, true, true);
                    removeOverlay();
                } else if (intent.getBooleanExtra("stoppip", false)) {
                    Log.d(TAG, "Stopping pip players");
                    closePlayers(false, true, false);
                    removeOverlay();
                } else if (player >= 0) {
                    showOverlay();
                } else {
                    closePlayers(true, true, true);
                    removeOverlay();
                }
            }
            else {
                closePlayers(true, true, true);
                removeOverlay();
            }
        }
        else {
            closePlayers(true, true, true);
            removeOverlay();
        }

        // Re-queried after every command, so a license change takes effect on the next command; an
        // unauthorized result is only logged here.
        authLevel = LicenseChecker.checkLicense(getApplicationContext());
        if (authLevel < 1) {
            Log.d(TAG, "Not authorized, need to open the app");
        }
    }

    /**
     * The pip flag releases every player field that is set, each with its own stop and release
     * calls, then drops the sub-window container. The osd flag removes the text banner. Fields are
     * nulled after release, so repeated calls skip what is already gone.
     */
    public void closePlayers(boolean main, boolean pip, boolean osd) {
        if (pip) {
            if (videoPlayer != null) {
                Log.d(TAG, "Closing vid pip");
                videoPlayer.Close();
                videoPlayer.deleteView();
                videoPlayer = null;
            }

            if (signagePlayer != null) {
                Log.d(TAG, "Closing signage pip");
                signagePlayer.stop();
                signagePlayer.release();
                signagePlayer = null;
            }

            if (webPlayer != null) {
                Log.d(TAG, "Closing web pip");
                webPlayer.reset(false);
                webPlayer.releaseWebView();
                webPlayer = null;
            }

            if (hdmiPlayer != null) {
                Log.d(TAG, "Closing hdmi pip");
                hdmiPlayer.stop();
                hdmiPlayer.release();
                hdmiPlayer = null;
            }

            // The container is removed only after its player has released the views placed in it.
            if (pipLayout != null) {
                overlayLayout.removeView(pipLayout);
                pipLayout = null;
            }
        }

        // Only the banner view is removed; osdTimer is left to removeOverlay or to its own finish.
        if (osd) {
            if(osdView != null) {
                overlayLayout.removeView(osdView);
                osdView = null;
            }
        }

    }

    public  void displayContent() {
        // Runs once the window has its size. It reads "player" to choose content: 0 video, 1
        // slideshow, 3 web, 4 text, 5 HDMI input. Values 0, 1, 3 and 5 each build a sub-window at
        // a percentage rectangle and may start a pipTimer.
        int player = intent.getIntExtra("player", -1);
        boolean pip = false;
        // The sub-window mode needs "windowx1" of 0 or more and "swindowx1" absent or negative.
        // Any existing sub-window player is released first, so only one exists at a time.
        // Otherwise pip stays false, and players 0, 1, 3 and 5 add nothing.
        if (intent.getFloatExtra("swindowx1",-1.0f) < 0 && intent.getFloatExtra("windowx1",-1.0f) >= 0) {
            closePlayers(false, true, false);
            Log.d(TAG, "PIP display ");
            pip = true;
        }

        if (player == 0) {
            if (pip == true) {
                pipLayout = new FrameLayout(getApplicationContext());
                int xloc = 0;
                int yloc = 0;
                int xsize = 0;
                int ysize = 0;
                if (intent.getFloatExtra("windowx1",-1.0f) >= 0) {
                    // Percentages of the laid-out window give a corner and a size. Example: width
                    // 1920, windowx1 50, windowx2 100 give xloc 960 and xsize 960; height 1080,
                    // windowy1 10, windowy2 40 give yloc 108 and ysize 324.
                    xloc = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx1", 0) / 100.0f));
                    yloc = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy1", 0) / 100.0f));
                    xsize = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx2", 0) / 100.0f)) - xloc;
                    ysize = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy2", 0) / 100.0f)) - yloc;
                }
                Log.d(TAG, "Window " + xloc + "," + yloc + " size " + xsize + "x" + ysize);
                // The rectangle is applied as a fixed size plus start and top margins inside the
                // RelativeLayout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(xsize, ysize);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.setMargins(xloc, yloc, 0, 0);
                pipLayout.setLayoutParams(params);

                float densityMultiplier = getApplicationContext().getResources().getDisplayMetrics().density;
                // The container sits at 6 dp, below the 7 dp passed to the player and the 8 dp of
                // the text banner.
                float z = densityMultiplier * 6.0f;
                pipLayout.setElevation(z);

                overlayLayout.addView(pipLayout);
                // The elevation is 7 dp in pixels, for example 14 at density 2.0.
                float elevation = densityMultiplier * 7.0f;
                videoPlayer = new vsmedia(getApplicationContext(), pipLayout, elevation, true);
                // Gives the video player the app's private files directory as a path.
                videoPlayer.Set_intpath(getFilesDir().getAbsolutePath());



                // A positive "duration" in seconds starts a countdown of dur * 1000 ms; 30 gives
                // 30000 ms. Ticks do nothing, and the finish tears down the sub-window and the
                // whole overlay. With 0 or no value the video stays until the next command.
                int dur = intent.getIntExtra("duration", 0);
                if (dur > 0) {
                    pipTimer = new CountDownTimer(dur * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) { }
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "Delete PIP");
                            closePlayers(false, true, false);
                            removeOverlay();
                            pipTimer = null;
                        }
                    }.start();
                }

                pipLayout.setVisibility(View.VISIBLE);
                // The container is made visible and placed in the layout before openVideo, so the
                // player opens into an attached view.
                openVideo(videoPlayer, true);

            }
        }
        else if (player == 1) {
            if (pip == true) {
                pipLayout = new FrameLayout(getApplicationContext());
                int xloc = 0;
                int yloc = 0;
                int xsize = 0;
                int ysize = 0;
                if (intent.getFloatExtra("windowx1",-1.0f) >= 0) {
                    xloc = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx1", 0) / 100.0f));
                    yloc = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy1", 0) / 100.0f));
                    xsize = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx2", 0) / 100.0f)) - xloc;
                    ysize = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy2", 0) / 100.0f)) - yloc;
                }
                Log.d(TAG, "Window " + xloc + "," + yloc + " size " + xsize + "x" + ysize);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(xsize, ysize);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.setMargins(xloc, yloc, 0, 0);
                pipLayout.setLayoutParams(params);

                float densityMultiplier = getApplicationContext().getResources().getDisplayMetrics().density;
                float z = densityMultiplier * 6.0f;
                pipLayout.setElevation(z);

                overlayLayout.addView(pipLayout);
                float elevation = densityMultiplier * 7.0f;
                signagePlayer = new ImageSlideshow(getApplicationContext(), pipLayout, elevation, true);

                // The URL is lower-cased only for the suffix test. The timer is started only for
                // still images ending in .jpeg, .jpg or .png; other slideshow URLs run until the
                // next command.
                String url = intent.getStringExtra("url").toLowerCase();
                int dur = intent.getIntExtra("duration", 0);
                if (dur > 0 && (url.endsWith(".jpeg") || url.endsWith(".jpg") || url.endsWith(".png"))) {
                    pipTimer = new CountDownTimer(dur * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) { }
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "Delete PIP");
                            closePlayers(false, true, false);
                            removeOverlay();
                            pipTimer = null;
                        }
                    }.start();
                }

                pipLayout.setVisibility(View.VISIBLE);
                openSignage(signagePlayer, true);

            }
        }


        else if (player == 2) {

        }

        else if (player == 3) {
            if (pip == true) {
                pipLayout = new FrameLayout(getApplicationContext());
                int xloc = 0;
                int yloc = 0;
                int xsize = 0;
                int ysize = 0;
                if (intent.getFloatExtra("windowx1",-1.0f) >= 0) {
                    xloc = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx1", 0) / 100.0f));
                    yloc = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy1", 0) / 100.0f));
                    xsize = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx2", 0) / 100.0f)) - xloc;
                    ysize = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy2", 0) / 100.0f)) - yloc;
                }
                Log.d(TAG, "Window " + xloc + "," + yloc + " size " + xsize + "x" + ysize);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(xsize, ysize);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.setMargins(xloc, yloc, 0, 0);
                pipLayout.setLayoutParams(params);

                float densityMultiplier = getApplicationContext().getResources().getDisplayMetrics().density;
                float z = densityMultiplier * 6.0f;
                pipLayout.setElevation(z);

                overlayLayout.addView(pipLayout);
                float elevation = densityMultiplier * 7.0f;
                webPlayer = new NetPlayWebView(getApplicationContext(), pipLayout, elevation, true);
                // A transparent background lets the content under the overlay show through the web
                // page.
                webPlayer.setTransparentBackground(true);

                int dur = intent.getIntExtra("duration", 0);
                if (dur > 0) {
                    pipTimer = new CountDownTimer(dur * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) { }
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "Delete PIP");
                            closePlayers(false, true, false);
                            removeOverlay();
                            pipTimer = null;
                        }
                    }.start();
                }

                pipLayout.setVisibility(View.VISIBLE);
                openWeb(webPlayer, true);

            }
        }

        else if (player == 4) {
            // text overlay
            closePlayers(false, false, true);
            // Only the earlier banner is removed, so a text command leaves any running sub-window
            // in place. A missing "text" extra shows nothing.
            String text = intent.getStringExtra("text");
            if (text != null) {
                osdView = new TextView(getApplicationContext());
                osdView.setGravity(Gravity.CENTER_VERTICAL);
                // "size" defaults to 40 and goes to the single-argument setTextSize, which uses
                // scaled-pixel units.
                int size = intent.getIntExtra("size", 40);
                osdView.setTextSize(size);

                osdView.setText(text);
                osdView.setTextColor(Color.WHITE);

                // ARGB colour with alpha 0xa0 (160 of 255): semi-transparent black behind white
                // text.
                osdView.setBackgroundColor(0xa0000000);
                // The default corner is one eighth from the left and seven eighths down. On a 1920
                // by 1080 window that is 240, 945. A "windowx1" of 0 or more replaces both with
                // percentages.
                int xloc = overlayLayout.getWidth() / 8;
                int yloc = 7 * overlayLayout.getHeight() / 8;

                if (intent.getFloatExtra("windowx1", -1.0f) >= 0) {
                    xloc = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx1", 0) / 100.0f));
                    yloc = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy1", 0) / 100.0f));
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.setMargins(xloc, yloc, 0, 0);
                osdView.setLayoutParams(params);
                float densityMultiplier = getApplicationContext().getResources().getDisplayMetrics().density;
                // At 8 dp the banner is above the 6 dp sub-window container, and bringToFront also
                // puts it last among overlayLayout's children.
                float z = densityMultiplier * 8.0f;
                osdView.setElevation(z);

                overlayLayout.addView(osdView);
                osdView.setVisibility(View.VISIBLE);
                osdView.bringToFront();

                int dur = intent.getIntExtra("duration", 0);
                if (dur > 0) {
                    // Same seconds-to-milliseconds countdown as the sub-window timers. Its finish
                    // removes only the banner and leaves the window and any sub-window player
                    // running.
                    osdTimer = new CountDownTimer(dur * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) { }
                        @Override
                        public void onFinish() {
                            Log.d(TAG, "Delete OSD");
                            closePlayers(false, false, true);
                            osdTimer = null;
                        }
                    }.start();
                }
            }

        }

        else if (player == 5) {
            // HDMI input is only set up when EulaActivity.isThorZ9x() returns true; on other
            // devices this player value shows nothing.
            if (EulaActivity.isThorZ9x()) {
                if (pip == true) {
                    pipLayout = new FrameLayout(getApplicationContext());
                    int xloc = 0;
                    int yloc = 0;
                    int xsize = 0;
                    int ysize = 0;
                    if (intent.getFloatExtra("windowx1", -1.0f) >= 0) {
                        xloc = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx1", 0) / 100.0f));
                        yloc = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy1", 0) / 100.0f));
                        xsize = (int) (overlayLayout.getWidth() * (intent.getFloatExtra("windowx2", 0) / 100.0f)) - xloc;
                        ysize = (int) (overlayLayout.getHeight() * (intent.getFloatExtra("windowy2", 0) / 100.0f)) - yloc;
                    }
                    Log.d(TAG, "Window " + xloc + "," + yloc + " size " + xsize + "x" + ysize);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(xsize, ysize);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(xloc, yloc, 0, 0);
                    pipLayout.setLayoutParams(params);

                    float densityMultiplier = getApplicationContext().getResources().getDisplayMetrics().density;
                    float z = densityMultiplier * 6.0f;
                    pipLayout.setElevation(z);

                    overlayLayout.addView(pipLayout);
                    float elevation = 7.0f * getApplicationContext().getResources().getDisplayMetrics().density;
                    // Unlike the other players, HdmiOverlay also receives this service as an extra
                    // constructor argument.
                    hdmiPlayer = new HdmiOverlay(getApplicationContext(), pipLayout, elevation, true, this);

                    int dur = intent.getIntExtra("duration", 0);
                    if (dur > 0) {
                        pipTimer = new CountDownTimer(dur * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) { }
                            @Override
                            public void onFinish() {
                                Log.d(TAG, "Delete PIP");
                                closePlayers(false, true, false);
                                removeOverlay();
                                pipTimer = null;
                            }
                        }.start();
                    }

                    pipLayout.setVisibility(View.VISIBLE);
                    openHdmi(hdmiPlayer, true);
                }
            }
        }

    }
}
