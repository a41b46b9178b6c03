/*
 * Checks the overlay service's windows over other apps: a video player, a web page and a text
 * notice. Each is opened by a start command and closed by a closewin command. Each test creates
 * the service after signing the EULA and destroys it afterwards. Players are created
 * asynchronously, so their fields are awaited with Host.waitFor, while open windows are read from
 * the shadow window manager.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private ServiceController<OverlayService> controller;

    @Before
    public void create() {
        Host.signEula();
        controller = Robolectric.buildService(OverlayService.class).create();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private void send(Intent intent) {
        // authLevel is forced to 1 before every command, so the command is handled despite the
        // licence check refusing under test.
        Host.setField(controller.get(), "authLevel", 1);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void videoWindowShowsOverOtherAppsUntilCloseWin() {
        send(new Intent().putExtra("player", 0).putExtra("url", "udp://239.0.0.4:5000").putExtra("windowx1", 50f)
                .putExtra("windowy1", 0f).putExtra("windowx2", 100f).putExtra("windowy2", 50f));
        // The window is added during the command itself, while the player appears later.
        assertEquals(1, windows().size());
        vsmedia player = Host.waitFor(() -> Host.field(controller.get(), "videoPlayer"));
        assertEquals("udp://239.0.0.4:5000", player.Get_url());

        send(new Intent().putExtra("closewin", true));
        assertTrue(windows().isEmpty());
        // closewin removes the window and also drops the player reference.
        assertNull(Host.field(controller.get(), "videoPlayer"));
    }

    @Test
    public void webPageLogsInWithTheGivenUser() {
        send(new Intent().putExtra("player", 3).putExtra("url", "http://127.0.0.1/board").putExtra("user", "admin:pw")
                .putExtra("windowx1", 50f).putExtra("windowy1", 0f).putExtra("windowx2", 100f).putExtra("windowy2", 50f));
        NetPlayWebView web = Host.waitFor(() -> Host.field(controller.get(), "webPlayer"));
        // The user extra reaches the web view unchanged, in user:password form.
        assertEquals("admin:pw", Host.field(web, "credentials"));
    }

    @Test
    public void backKeyOrARightSwipeFromTheLeftEdgeClosesTheText() {
        send(new Intent().putExtra("player", 4).putExtra("text", "Doors open"));
        TextView text = Host.waitFor(() -> Host.field(controller.get(), "osdView"));
        assertEquals("Doors open", text.getText().toString());
        View overlay = windows().get(0);
        // Clears the services started while opening, so the next reads see only what the gestures
        // start.
        shadowOf(Host.app()).clearStartedServices();

        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(Host.app()).getNextStartedService().getBooleanExtra("closewin", false));
        // A swipe starting at x 100 is not at the left edge, so it starts nothing, while the one
        // from x 10 closes the text.
        swipe(overlay, 100, 400);
        assertNull(shadowOf(Host.app()).getNextStartedService());
        swipe(overlay, 10, 400);
        Intent close = shadowOf(Host.app()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), close.getComponent().getClassName());
        assertTrue(close.getBooleanExtra("closewin", false));
    }

    private void swipe(View view, float fromX, float toX) {
        // Sends only a down and an up, 100 ms apart at the same height, with no move events
        // between them.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
