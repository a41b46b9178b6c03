/*
 * Drives VideoActivity under Robolectric by handing it intents, then reads back its private
 * fields, its views and the commands it sends through vmm. Each test gets a fresh vmm, then
 * Host.signEula and Host.pointAtVmm run, and only then is the activity built; close shuts vmm
 * after each test. play delivers intents to that one instance through newIntent, and player and
 * pip build their extras. engine and preview read the mainVideo or pipVideo engine and the visible
 * preview line. Timed behaviour is checked by moving the main looper's clock with idleFor instead
 * of waiting.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {
    private FakeVmm vmm;
    private ActivityController<VideoActivity> controller;
    private VideoActivity video;

    @Before
    public void launch() throws Exception {
        // Made before the activity is built, because several tests expect the first command read
        // from it to be the QREQAUTH005 that the screen sends on launch.
        vmm = new FakeVmm();
        Host.signEula();
        Host.pointAtVmm();
        // setup takes the activity through create, start and resume; the controller is kept so
        // later intents reach this same instance through newIntent.
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        video = controller.get();
    }

    @After
    public void close() throws Exception {
        vmm.close();
    }

    /** Hands the screen an intent as vrxsink does, past the licence check. */
    private void play(Intent intent) {
        // The unlicensed test below calls newIntent without this step and gets stopped players and
        // the licence line instead of playback.
        Host.setField(video, "authState", 1);
        controller.newIntent(intent);
    }

    /**
     * As the tests use them, player 0 is a video engine, 1 the signage picture, 3 the web page and
     * 4 the text overlay.
     */
    private static Intent player(int player, String url) {
        return new Intent().putExtra("player", player).putExtra("url", url);
    }

    private vsmedia engine(String name) {
        return Host.field(video, name);
    }

    private String preview() {
        TextView text = Host.field(video, "previewText");
        // A hidden previewText gives null, so assertNull(preview()) checks that the line is gone,
        // not merely empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void videoIntentsSetUpTheEngineAndPipAndStopPlayersStopsThem() {
        play(player(0, "rtsp://127.0.0.1/main").putExtra("first", true));
        vsmedia main = engine("mainVideo");
        assertEquals("rtsp://127.0.0.1/main", main.Get_url());
        assertEquals(0.4f, main.Get_target(), 0);
        assertEquals(1, main.Get_live());
        assertEquals(1, main.Get_audio_en());
        assertEquals(1, main.Get_started());
        assertEquals(1, main.Get_fullscreen());
        assertNull(preview());

        // A pip intent is a player 0 intent with window extras. It fills pipVideo and leaves
        // mainVideo alone, gets target 0.7 with no audio and no fullscreen, and brings up the
        // pipswap and pipfull buttons.
        play(pip("http://127.0.0.1/pip").putExtra("live", true));
        vsmedia pip = engine("pipVideo");
        assertEquals("http://127.0.0.1/pip", pip.Get_url());
        assertEquals(0.7f, pip.Get_target(), 0);
        assertEquals(0, pip.Get_audio_en());
        assertEquals(0, pip.Get_fullscreen());
        assertEquals(View.VISIBLE, video.findViewById(R.id.pipswap).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.pipfull).getVisibility());
        assertEquals("rtsp://127.0.0.1/main", main.Get_url());

        // stoppip drops only the pip: the field becomes null and pipswap hides, while main keeps
        // playing. stopplayers then stops main without clearing the field and brings back the
        // prompt line.
        play(new Intent().putExtra("stoppip", true));
        assertNull(engine("pipVideo"));
        assertEquals(View.GONE, video.findViewById(R.id.pipswap).getVisibility());
        assertEquals(1, main.Get_started());

        play(new Intent().putExtra("stopplayers", true));
        assertEquals(0, main.Get_started());
        assertEquals("Select source for video display", preview());
    }

    @Test
    public void videoWallSizesTheSurfaceToTheWallAndCrops() {
        // The window 25..75 by 0..50 is half the screen on each axis. The surface is therefore
        // laid out at twice the root size, 2W by 2H, and moved left by 25% of 2W, which is W/2, to
        // show that part. The threshold 2.5 replaces the default target, and noaudio clears audio.
        play(player(0, "udp://239.1.1.1:5000").putExtra("threshold", 2.5f).putExtra("noaudio", true)
                .putExtra("swindowx1", 25f).putExtra("swindowy1", 0f).putExtra("swindowx2", 75f).putExtra("swindowy2", 50f));
        vsmedia main = engine("mainVideo");
        View root = video.findViewById(R.id.relLayout);
        SurfaceView surface = Host.field(main, "surfv");
        assertEquals(2 * root.getWidth(), surface.getLayoutParams().width);
        assertEquals(2 * root.getHeight(), surface.getLayoutParams().height);
        assertEquals(-root.getWidth() / 2, surface.getTranslationX(), 1);
        assertEquals(1, main.Get_crop_mode());
        assertEquals(2.5f, main.Get_target(), 0);
        assertEquals(0, main.Get_audio_en());
    }

    @Test
    public void textIntentShowsTextThenEngineDebugUntilItsDurationEnds() {
        play(player(0, "rtsp://127.0.0.1/debug"));
        // Plain text on player 4 puts a textOverlay view directly on relLayout.
        play(new Intent().putExtra("player", 4).putExtra("text", "Hello hall"));
        TextView overlay = Host.field(video, "textOverlay");
        assertEquals("Hello hall", overlay.getText().toString());
        assertEquals(video.findViewById(R.id.relLayout), overlay.getParent());

        // Text starting DEBUG1 turns the overlay into a status line of the main engine, which is
        // read after 300 ms of looper time. With duration 2 the overlay leaves its parent and the
        // field is cleared once the 3 s idle has passed the two seconds.
        play(new Intent().putExtra("player", 4).putExtra("text", "DEBUG1 on").putExtra("duration", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        overlay = Host.field(video, "textOverlay");
        assertEquals("url=rtsp://127.0.0.1/debug started=1 target=0.4 live=1 audio=1", overlay.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(Host.field(video, "textOverlay"));
        assertNull(overlay.getParent());
    }

    @Test
    public void signageIntentShowsTheServedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x6 PNG is served on an ephemeral loopback port (port 0), so the picture really
        // arrives over HTTP.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            play(player(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png"));
            FrameLayout sign = video.findViewById(R.id.signWin);
            // The newest child of signWin holds the picture. Its drawable only appears once the
            // download ends, so the check goes through Host.waitFor instead of reading it at once.
            ImageView image = (ImageView) sign.getChildAt(sign.getChildCount() - 1);
            assertNotNull(Host.waitFor(image::getDrawable));
            assertEquals(View.VISIBLE, sign.getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void webIntentLoadsTheUrlAsGivenAndLogsInWithTheUser() {
        // The URL must load with its case kept. user is split at the first colon only, so
        // "admin:se:cret" gives the user admin and the password se:cret.
        play(player(3, "http://Example.Test/Board").putExtra("user", "admin:se:cret"));
        FrameLayout web = video.findViewById(R.id.webWin);
        WebView view = (WebView) web.getChildAt(web.getChildCount() - 1);
        assertEquals("http://Example.Test/Board", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        String[] login = new String[2];
        // The client's auth callback is called directly, with a handler that records what proceed
        // receives.
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                login[0] = user;
                login[1] = password;
            }
        }, "Example.Test", "Board");
        assertArrayEquals(new String[] {"admin", "se:cret"}, login);
    }

    @Test
    public void netplaytvLinkSendsTheCardCommandsToTheVmm() {
        assertEquals("QREQAUTH005", vmm.next());
        play(new Intent(Intent.ACTION_VIEW, Uri.parse("netplaytv://com.brileno.netplaytv/VideoActivity/V005003")));
        assertEquals("V005003", vmm.next());
        play(new Intent(Intent.ACTION_VIEW, Uri.parse("netplaytv://com.brileno.netplaytv/VideoActivity/QSTOP")));
        play(new Intent(Intent.ACTION_VIEW, Uri.parse("netplaytv://com.brileno.netplaytv/VideoActivity/MACRO03_5")));
        // Any number of QREQAUTH requests may come in between, so they are skipped. The first
        // other command must be MACRO03_5, which means the QSTOP link sends nothing to the vmm.
        String command;
        while ((command = vmm.next()).startsWith("QREQAUTH"))
            ;
        assertEquals("MACRO03_5", command);
    }

    @Test
    public void aNewTextOrPipOutlivesTheTimerOfTheOneItReplaces() {
        // The first text, with duration 2, is replaced at 1.5 s by text with no duration. At 2.5 s
        // the replacement must still show, so the first text's timer must not remove it. The pip
        // half checks the same for pipVideo.
        play(new Intent().putExtra("player", 4).putExtra("text", "First").putExtra("duration", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        play(new Intent().putExtra("player", 4).putExtra("text", "DEBUG"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("DEBUG", ((TextView) Host.field(video, "textOverlay")).getText().toString());

        play(player(0, "rtsp://127.0.0.1/main"));
        play(pip("http://127.0.0.1/pip1").putExtra("duration", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        play(pip("http://127.0.0.1/pip2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("http://127.0.0.1/pip2", engine("pipVideo").Get_url());
    }

    private static Intent pip(String url) {
        return player(0, url).putExtra("windowx1", 60f).putExtra("windowy1", 60f).putExtra("windowx2", 95f)
                .putExtra("windowy2", 95f);
    }

    @Test
    public void unlicensedPlayerIntentStopsThePlayersShowsTheLicenceLineAndAsksForAuth() {
        // Here play moves the screen to licensed once, and then a player intent arrives through
        // newIntent alone. The screen is expected to refuse it: mainVideo keeps the earlier URL
        // but is stopped, the preview shows describeCode of the current authState, and AUTH is
        // asked for again.
        assertEquals("QREQAUTH005", vmm.next());
        play(player(0, "rtsp://127.0.0.1/before"));
        assertEquals("QREQAUTH005", vmm.next());
        controller.newIntent(player(0, "rtsp://127.0.0.1/unlicensed"));
        assertEquals(LicenseChecker.describeCode(Host.field(video, "authState")), preview());
        assertEquals("rtsp://127.0.0.1/before", engine("mainVideo").Get_url());
        assertEquals(0, engine("mainVideo").Get_started());
        assertEquals("QREQAUTH005", vmm.next());
    }
}
