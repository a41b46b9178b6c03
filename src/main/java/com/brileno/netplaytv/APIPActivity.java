/*
 * Plays content described by intents, such as video, an image slideshow, a web page, on-screen
 * text or an HDMI overlay. The intent that starts the activity and each later one are queued, and
 * processIntents drains the queue, choosing a player from the "player" extra. Before opening a
 * player it checks that the EULA is signed and that the license level is above zero, and tears
 * down any running player. It may also enter picture-in-picture using a window given as
 * percentages of the root layout. The player fields, the OSD view and two timers are shared state
 * that stopPlayers releases; onStop and onDestroy call it for every player and the OSD.
 */
package com.brileno.netplaytv;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class APIPActivity extends Activity {

    private RelativeLayout rootLayout;
    private FrameLayout signWindow;
    private FrameLayout webWindow;
	private FrameLayout previewWindow;
	private vsmedia videoPlayer;
    private ImageSlideshow	  signagePlayer;
	private NetPlayWebView	  webPlayer;
	private TextView osdView;
    private HdmiOverlay hdmiPlayer;

	/**
	 * Intents waiting for processIntents, filled by onCreate and onNewIntent; put blocks once 32
	 * are waiting.
	 */
	private BlockingQueue<Intent> intentQueue = new ArrayBlockingQueue<>(32);

	/**
	 * Starts at -1 (no license known); values above 0 allow a player to open, and processIntents
	 * checks the license again only while this is below 1.
	 */
	private int authLevel;

	/**
	 * Removes the OSD text after the intent's "duration" seconds; null when no timed OSD is
	 * showing.
	 */
	private CountDownTimer osdTimer;
	/**
	 * A 250 ms check that restarts itself until vsmedia.pipStop is true; cancelled and replaced
	 * each time a new player intent arrives.
	 */
	private CountDownTimer pipTimer;
	/**
	 * Set when an intent gives a window; onResume reacts to it once and then clears it, and onStop
	 * also clears it.
	 */
	private boolean pipActive;
	/**
	 * Read again from the "hwtile" preference on every processIntents call; when true, openVideo
	 * turns on hardware acceleration whatever the intent says.
	 */
	private boolean hwTileEnabled;

    /**
     * The surface is attached before start so the overlay has somewhere to draw.
     */
    private void openHdmi(HdmiOverlay player)
    {
        Log.d("APIP", "Open hdmi ");
        player.attachSurface();
        player.start();
    }

	/**
	 * Reads its settings from the current activity intent, which processIntents has just set, so
	 * it must only be called after setIntent.
	 */
	private void openSignage(ImageSlideshow player)
	{
		player.resetImageView();

		String url = getIntent().getStringExtra("url");

		player.setUrl(url);

		// Looping is only switched on when "trans" is true; it is never switched off here.
		if (getIntent().getBooleanExtra("trans", false))
			player.setLooping(true);

		// -1 marks the extra as absent, so a duration of 0 is still passed on but a missing one
		// keeps the slideshow's own value.
		if (getIntent().getIntExtra("duration",-1) >= 0)
			player.setDuration(getIntent().getIntExtra("duration",-1));

		Log.d("APIP", "Open signage " + url);

		player.start();
	}

	/**
	 * Copies the current intent's extras onto the player and then opens it. The target is chosen
	 * by stream type and may then be overridden. For example, an rtsp url sets target 0.4, live
	 * mode and drift adjustment, and a "threshold" of 0.9 then replaces the target with 0.9. A
	 * non-rtsp url with "live" set gets 0.7, and any other url gets 0.5.
	 */
	private void openVideo(vsmedia player)
	{
		String url = getIntent().getStringExtra("url");

		Log.d("APIP", "Starting video " + url);

		player.Set_url(url);

		player.Set_fload_idx(getIntent().getIntExtra("fload", -1));
		player.Set_adjust_display(0);

		// Only positive sync values are applied; 0 or a missing extra leaves the player unchanged.
		if (getIntent().getIntExtra("sync", -1) > 0)
			player.Set_sync_at(getIntent().getIntExtra("sync", -1));

		// Live mode is cleared first, and the branch below sets it back to 1 only for rtsp urls or
		// intents marked live.
		player.Set_live(0);

		if (url.startsWith("rtsp")) {
			player.Set_target(0.4f);
			player.Set_live(1);
			player.Set_drift_adj(1);
		}
		else if (getIntent().getBooleanExtra("live", false)) {
			player.Set_target(0.7f);
			player.Set_live(1);
		}
		else
			player.Set_target(0.5f);

		// A threshold of 0 or more always wins over the target chosen above.
		if (getIntent().getFloatExtra("threshold", -1.0f) >= 0.0f)
			player.Set_target(getIntent().getFloatExtra("threshold", -1.0f));

		if (getIntent().getFloatExtra("analyze", -1.0f) >= 0.0f)
			player.Set_analyze(getIntent().getFloatExtra("analyze", -1.0f));

		if (getIntent().getBooleanExtra("encrypted", false))
			player.Set_encrypted(1);
		else
			player.Set_encrypted(0);

		if (getIntent().getBooleanExtra("noaudio", false))
			player.Set_audio_en(0);
		else
			player.Set_audio_en(1);

		// -10 is the absent marker, so any delay above -9 seconds (including negative ones such as
		// -2) is applied.
		if (getIntent().getFloatExtra("audiodelay", -10.0f) > -9.0f)
			player.Set_audio_delay(getIntent().getFloatExtra("audiodelay", 0.0f));

		// Hardware acceleration is on if either the preference or the intent's "usehw" extra asks
		// for it.
		if (hwTileEnabled || getIntent().getBooleanExtra("usehw", false))
			player.Set_use_hwaccel(1);
		else
			player.Set_use_hwaccel(0);

		player.Set_use_rat(0);
		player.Set_fullscreen(0);

		Log.d("APIP", "Open Vid");

		player.Open();
	}

	/**
	 * The web view is recreated before configuring it, so settings from an earlier page do not
	 * carry over. Each numeric extra uses -1 as its absent marker and is applied only when it is 0
	 * or more.
	 */
	private void openWeb(NetPlayWebView player)
	{
		player.recreateWebView();
		String url = getIntent().getStringExtra("url");

		player.setUrl(url);

		if (getIntent().getBooleanExtra("interactive", false))
			player.setWantsFocus(true);

		if (getIntent().getIntExtra("refresh", -1) >= 0)
			player.setReloadInterval(getIntent().getIntExtra("refresh", 0));

		if (getIntent().getIntExtra("size", -1) >= 0)
			player.setInitialScale(getIntent().getIntExtra("size", 0));

		if (getIntent().getIntExtra("hscroll", -1) >= 0)
			player.setScrollOffset(getIntent().getIntExtra("hscroll", 0));

		if (getIntent().getIntExtra("vscroll", -1) >= 0)
			player.setScrollPercent(getIntent().getIntExtra("vscroll", 0));

		String user = getIntent().getStringExtra("user");
		// A user string of two characters or fewer is ignored.
		if (user != null && user.length() > 2)
			player.setCredentials(user);

		Log.d("APIP", "Open web " + url);

		player.startLoading();
	}

	/**
	 * Takes each queued intent and makes it the activity intent so the open helpers read its
	 * extras. An unsigned EULA launches EulaActivity and finishes. A licensed intent with a player
	 * id of 0 or more and no stop extra opens that player, starts the picture-in-picture check and
	 * moves on to the next intent. Stop requests, a missing player id, an unlicensed state, and
	 * unknown or unsupported ids instead stop everything and finish the activity.
	 */
	public void processIntents()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		hwTileEnabled = prefs.getBoolean("hwtile", false);

		while (intentQueue.size() > 0) {
			int sdk = android.os.Build.VERSION.SDK_INT;
			Intent newIntent = null;
			try {
			    newIntent = intentQueue.take();
			} catch (InterruptedException e) {
			    Log.e("APIP", "Could not take intent");
            }

			// take can be interrupted and leave this null, in which case the loop just checks the
			// queue again.
			if (newIntent != null) {
				setIntent(newIntent);

				int player = getIntent().getIntExtra("player", -1);

				Log.d("APIP", "Running new intent player " + player + " url " + newIntent.getStringExtra("url"));

				if (!EulaActivity.isEulaSigned(getApplicationContext())) {
					authLevel = -1;
					Intent eulaIntent = new Intent(getApplicationContext(), EulaActivity.class);
					startActivity(eulaIntent);
					finish();
					return;
				}

				// Once a positive level is held the license is not checked again here; it is
				// refreshed after each player is opened.
				if (authLevel < 1) {
					authLevel = LicenseChecker.checkLicense(getApplicationContext());
				}

				if (authLevel > 0) {
					// Neither stop request does anything in its own branch; both fall through to
					// the stopPlayers and finish call at the end.
					if (getIntent().getBooleanExtra("stopplayers", false)) {
						Log.d("APIP", "Stopping all players");
					}
					else if (getIntent().getBooleanExtra("stoppip", false)) {
						Log.d("APIP", "Stopping all pip players");
					}
					else {
						if (player >= 0)  {
							// Any running player is torn down first. pipStop is reset so the new
							// check timer does not finish the activity at once.
							if (videoPlayer != null || signagePlayer != null || webPlayer != null || hdmiPlayer != null) {
								Log.d("APIP", "Stopping running players");
								stopPlayers(true, true, true);
	                            vsmedia.pipStop = false;
	                            pipActive = false;
							}

							// Only one check timer runs at a time; a fresh one is started after
							// the player opens.
							if (pipTimer != null) {
								pipTimer.cancel();
								pipTimer = null;
							}

							int x1 = 0;
							int y1 = 0;
							int x2 = 0;
							int y2 = 0;
							boolean useWindow = false;

							// Window corners are percentages of the root layout; for example,
							// windowx1 50 on a 1920-pixel-wide layout gives x1 960. This needs a
							// measured layout, which is why onCreate waits for the first layout
							// pass.
							if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
								x1 = (int)(rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100));
								y1 = (int)(rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100));
								x2 = (int)(rootLayout.getWidth() * (getIntent().getFloatExtra("windowx2", 0.0f) / 100));
								y2 = (int)(rootLayout.getHeight() * (getIntent().getFloatExtra("windowy2", 0.0f) / 100));
								useWindow = true;
							}

	                        if (useWindow) {
	                            try {
	                                pipActive = true;
	                                if (sdk >= android.os.Build.VERSION_CODES.O) {
	                                    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
	                                    Rect rect = new Rect(x1, y1, x2, y2);
	                                    Log.d("APIP", "Using rect " + rect.toString());
	                                    // The aspect ratio comes from the window size; a window
	                                    // from (0,0) to (960,540) gives 960:540.
	                                    builder.setAspectRatio(new Rational(rect.width(), rect.height()));
	                                    enterPictureInPictureMode(builder.build());
	                                } else if (sdk >= android.os.Build.VERSION_CODES.N) {
	                                    enterPictureInPictureMode();
	                                }
	                                Log.d("APIP", "Entered PIP mode");
	                            } catch (Exception e) {
	                                Log.e("APIP", "Failed to enter PIP mode, exception!");
	                            }
	                        }

							// Each player is created lazily in its own container and reused while
							// its field is non-null; "first" asks for a full stop before opening.
							if (player == 0) {
								if (getIntent().getBooleanExtra("first", false)) {
									Log.d("APIP", "First stream, stopping all");
									stopPlayers(true, true, true);
								}

								if (videoPlayer == null) {
									float scale = getApplicationContext().getResources().getDisplayMetrics().density;
									videoPlayer = new vsmedia(getApplicationContext(), previewWindow, scale, false);
									videoPlayer.Set_intpath(getFilesDir().getAbsolutePath());
								}

								openVideo(videoPlayer);
							}
							else if (player == 1) {
								if (getIntent().getBooleanExtra("first", false)) {
									Log.d("APIP", "First stream, stopping all");
									stopPlayers(true, true, true);
								}

								if (signagePlayer == null) {
	                                float scale = getApplicationContext().getResources().getDisplayMetrics().density;
									signagePlayer = new ImageSlideshow(getApplicationContext(), signWindow, scale * 3.0f, false);
	                            }

								openSignage(signagePlayer);
							}
							else if (player == 2) {
								if (getIntent().getBooleanExtra("first", false))
									stopPlayers(true, true, true);
								Log.d("APIP", "RSS not supported");

								finish();

								return;
							}
							else if (player == 3) {
								if (getIntent().getBooleanExtra("first", false)) {
									Log.d("APIP", "First stream, stopping all");
									stopPlayers(true, true, true);
								}

								if (webPlayer == null) {
	                                float scale = getApplicationContext().getResources().getDisplayMetrics().density;
	                                webPlayer = new NetPlayWebView(getApplicationContext(), webWindow, scale * 3.0f, false);
	                            }

								openWeb(webPlayer);
							}
							else if (player == 4) {
								// Only the previous OSD is removed (vid is false), so a running
								// video or page keeps playing under the text.
								stopPlayers(false, false, true);

								String text = getIntent().getStringExtra("text");
								if (text != null) {
									osdView = new TextView(getApplicationContext());
									osdView.setGravity(Gravity.CENTER_VERTICAL);
									int osdsize = getIntent().getIntExtra("size", 40);
									osdView.setTextSize(osdsize);
									osdView.setText(text);
									osdView.setTextColor(Color.WHITE);
									osdView.setBackgroundColor(0xA0000000);

									// The default position is 1/8 of the width from the left and
									// 7/8 of the height from the top; on 1920x1080 that gives
									// margins of 240 and 945. windowx1 and windowy1 replace both
									// with percentages.
									int leftMarg = rootLayout.getWidth() / 8;
									int topMarg = (rootLayout.getHeight() * 7) / 8;

									if (getIntent().getFloatExtra("windowx1", -1.0f) >= 0.0f) {
										leftMarg = (int) (rootLayout.getWidth() * (getIntent().getFloatExtra("windowx1", 0.0f) / 100));
										topMarg = (int) (rootLayout.getHeight() * (getIntent().getFloatExtra("windowy1", 0.0f) / 100));
									}

									RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								 	tParams.addRule(RelativeLayout.ALIGN_PARENT_START);
									tParams.setMargins(leftMarg, topMarg, 0, 0);
									osdView.setLayoutParams(tParams);
									float scale = getApplicationContext().getResources().getDisplayMetrics().density;

									// Elevation of 8 dp, scaled by density, lifts the text above
									// the player views.
									osdView.setElevation(scale * 8);
									rootLayout.addView(osdView);
									osdView.setVisibility(View.VISIBLE);
									osdView.bringToFront();

									// Duration is in seconds. 0 or a missing value keeps the text
									// until the next OSD intent or a stopPlayers call with osd
									// set.
									int duration = getIntent().getIntExtra("duration", 0);
									if (duration > 0) {
										osdTimer = new CountDownTimer(duration * 1000, 1000) {
											@Override
											public void onTick(long millisUntilFinished)
											{
											}

											@Override
											public void onFinish()
											{
												Log.d("APIP", "Delete OSD");
												stopPlayers(false, false, true);
												osdTimer = null;

												if (videoPlayer != null)
													videoPlayer.Set_debug(0);
											}
		                            	}.start();
									}
								}
							}
							else if (player == 5 && EulaActivity.isThorZ9x()) {
	                            if (getIntent().getBooleanExtra("first", false)) {
	                                Log.d("APIP", "First stream, stopping all");
	                                stopPlayers(true, true, true);
	                            }

	                            if (hdmiPlayer == null) {
	                                float scale = getApplicationContext().getResources().getDisplayMetrics().density;
	                                hdmiPlayer = new HdmiOverlay(getApplicationContext(), webWindow, scale * 3.0f, false, this);
	                            }

	                            openHdmi(hdmiPlayer);

	                        }
							else {
								Log.d("APIP", "No player");
								stopPlayers(true, true, true);
								finish();
								return;
							}

							// Poll until the video player reports that PIP was stopped
							pipTimer = new CountDownTimer(250, 250) {
	                            @Override
	                            public void onTick(long millisUntilFinished)
	                            {
	                                return;
	                            }

	                            @Override
	                            public void onFinish()
	                            {
	                                if (vsmedia.pipStop) {
	                                    Log.d("APIP", "PIP Stopped");
	                                    stopPlayers(true, true, true);
	                                    pipTimer = null;
	                                    finish();
	                                }
	                                else {
	                                    // Restarting the same timer makes the check repeat every
	                                    // 250 ms until the flag is set or the timer is cancelled.
	                                    pipTimer.start();
	                                }
	                            }
	                        }.start();

							// continue skips the stop-and-finish below, so the activity stays up
							// while the opened player runs.
							authLevel = LicenseChecker.checkLicense(getApplicationContext());
							continue;
						}

						Log.d("APIP", "No player");
					}

				} else {
					Log.d("APIP", "Not authorized");
				}

                // Reached for stop requests, a missing player id, or an unlicensed state.
                stopPlayers(true, true, true);
                finish();
                return;
			}
		}
	}

	/**
	 * With vid set, every player type is torn down, not only video. With osd set, the OSD timer is
	 * cancelled and its view removed. Each field is set to null, so repeated calls do nothing and
	 * processIntents builds fresh players next time.
	 */
	public void stopPlayers(boolean vid, boolean others, boolean osd)
	{
		if (vid) {
			if (videoPlayer != null) {
				Log.d("APIP", "Closing vid");
				videoPlayer.Close();
				videoPlayer.deleteView();
				videoPlayer = null;
			}

			if (signagePlayer != null) {
				Log.d("APIP", "Closing signage");
				signagePlayer.stop();
				signagePlayer.release();
				signagePlayer = null;
			}

			if (webPlayer != null) {
				Log.d("APIP", "Closing web");
				webPlayer.reset(true);
				webPlayer.releaseWebView();
				webPlayer = null;
			}

            if (hdmiPlayer != null) {
                Log.d("APIP", "Closing web");
                hdmiPlayer.stop();
                hdmiPlayer.release();
                hdmiPlayer = null;
            }
		}

		if (osd) {
			if (osdTimer != null) {
				osdTimer.cancel();
				osdTimer = null;
			}
			if (osdView != null) {
				rootLayout.removeView(osdView);
				osdView = null;
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back navigates within the web page's history only when the web view has focus and can go
		// back; otherwise the activity handles it as usual.
		if (webPlayer != null) {
			if (webPlayer.hasFocus() && webPlayer.canGoBack())
				webPlayer.goBack();
			else
				super.onBackPressed();
		}
		else
			super.onBackPressed();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The starting intent is queued rather than handled here, because the window
            // percentages need the layout's measured size.
            intentQueue.put(getIntent());
        }
        catch (InterruptedException e) {
            Log.e("APIP", "Could not push onCreate intent");
        }

        Log.d("APIP", "Pushed onCreate intent " + getIntent().getStringExtra("url"));

        super.onCreate(savedInstanceState);
        pipActive = false;
        // On Android 8.1 and later the activity can show over the lock screen and wake the
        // display.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        setContentView(R.layout.apipactivity);

		authLevel = -1;

        rootLayout = (RelativeLayout) findViewById(R.id.relLayout);
        signWindow = (FrameLayout) findViewById(R.id.signWin);
        webWindow = (FrameLayout) findViewById(R.id.webWin);
		previewWindow = (FrameLayout) findViewById(R.id.previewWin);

		authLevel = LicenseChecker.checkLicense(getApplicationContext());

		// The listener removes itself, so processIntents runs once, on the first layout pass, when
		// rootLayout's width and height are known.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				processIntents();
			}
		});
    }

	@Override
    protected void onDestroy() {
		Log.d("APIP", "destroy");
		// Timers are cancelled before players are stopped, so a pending onFinish cannot touch
		// released players.
		if (osdTimer != null)
			osdTimer.cancel();
		osdTimer = null;

		if (pipTimer != null)
			pipTimer.cancel();

		pipTimer = null;

		stopPlayers(true, true, true);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);

		try {
			// Later intents are queued and processed straight away, without waiting for a layout
			// pass.
			intentQueue.put(intent);
		}
		catch (InterruptedException e) {
			Log.e("APIP", "Could not push new intent");
		}

		Log.d("APIP", "Pushed new intent " + intent.getStringExtra("url"));

		processIntents();
	}

	@Override
	protected void onPause() {
		Log.d("APIP", "pause");
		super.onPause();
	}

    @Override
    protected void onResume() {
     	Log.d("APIP", "resume");

        // After picture-in-picture has been entered, resuming passes a command to TVService
        // through its "writesink" extra. It uses startForegroundService on Android O and later.
        if (pipActive == true)
        {
            Intent cIntent = new Intent(getApplicationContext(), TVService.class);
            cIntent.putExtra("writesink", "QPIPFULL\r");
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                startService(cIntent);
            else
                startForegroundService(cIntent);
            pipActive = false;
        }

        super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d("APIP", "start");
        super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("APIP", "stop");
		// Leaving the foreground ends all playback and the OSD. The check timer is not cancelled
		// here.
		pipActive = false;
		stopPlayers(true, true, true);
        super.onStop();
	}

}
