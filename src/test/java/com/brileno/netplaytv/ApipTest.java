/*
 * Drives APIPActivity under Robolectric with the player extra set to 0 (windowed video), 3 (web
 * page) and 4 (on-screen text). Each test signs the EULA first. The static vsmedia.pipStop flag is
 * cleared after each test because it outlives a test.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApipTest {
    @Before
    public void sign() {
        Host.signEula();
    }

    @After
    public void clear() {
        // pipStop is static, so if it were left true, the next test's screen would finish.
        vsmedia.pipStop = false;
    }

    /** The screen built with its first intent, let in past the licence check before it runs. */
    private ActivityController<APIPActivity> open(Intent intent) {
        // create runs on its own, which leaves a gap to set the field by reflection after onCreate
        // and before onStart.
        ActivityController<APIPActivity> controller = Robolectric.buildActivity(APIPActivity.class, intent).create();
        Host.setField(controller.get(), "authLevel", 1);
        return controller.start().postCreate(null).resume().visible();
    }

    @Test
    public void windowedVideoPlaysAndResumeAsksTheSinkForFullPip() {
        ActivityController<APIPActivity> controller = open(new Intent().putExtra("player", 0)
                .putExtra("url", "udp://239.0.0.3:5000").putExtra("windowx1", 50f).putExtra("windowy1", 50f)
                .putExtra("windowx2", 100f).putExtra("windowy2", 100f));
        // Polled through Host.waitFor, so the check passes once the field has been set.
        vsmedia player = Host.waitFor(() -> Host.field(controller.get(), "videoPlayer"));
        assertEquals("udp://239.0.0.3:5000", player.Get_url());

        // Clearing first means the next started service can only come from this pause and resume.
        shadowOf(Host.app()).clearStartedServices();
        controller.pause().resume();
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals(TVService.class.getName(), service.getComponent().getClassName());
        assertEquals("QPIPFULL\r", service.getStringExtra("writesink"));
        controller.pause().resume();
        // A second pause and resume starts nothing, so the full-PiP request goes out only once.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        controller.pause().stop().destroy();
    }

    @Test
    public void webPageLogsInWithTheGivenUser() {
        ActivityController<APIPActivity> controller = open(new Intent().putExtra("player", 3)
                .putExtra("url", "http://127.0.0.1/board").putExtra("user", "admin:pw"));
        NetPlayWebView web = Host.waitFor(() -> Host.field(controller.get(), "webPlayer"));
        // The user extra reaches the web view unchanged as its credentials.
        assertEquals("admin:pw", Host.field(web, "credentials"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aNewTextOutlivesTheTimerOfTheOneItReplaces() {
        ActivityController<APIPActivity> controller = open(new Intent().putExtra("player", 4).putExtra("text", "Gate 4")
                .putExtra("duration", 2));
        Host.waitFor(() -> Host.field(controller.get(), "osdView"));
        // 1.5 s of the 2 s text pass before it is replaced, and another 1 s then takes the old
        // timer past its end. The final check therefore shows that the old timer did not remove
        // the new text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Set again before the new intent is delivered, in the same way as in open.
        Host.setField(controller.get(), "authLevel", 1);
        controller.newIntent(new Intent().putExtra("player", 4).putExtra("text", "Gate 5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = Host.field(controller.get(), "osdView");
        assertEquals("Gate 5", text.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void textShowsUntilPipStopEndsTheScreen() {
        ActivityController<APIPActivity> controller = open(new Intent().putExtra("player", 4).putExtra("text", "Gate 4"));
        TextView text = Host.waitFor(() -> Host.field(controller.get(), "osdView"));
        assertEquals("Gate 4", text.getText().toString());
        assertTrue(text.isAttachedToWindow());

        vsmedia.pipStop = true;
        // The stop reaches the screen only through the static flag; 300 ms of main-looper time
        // gives it the chance to see the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(controller.get().isFinishing());
        // A null parent shows that the text view was removed as the screen finished.
        assertNull(text.getParent());
        controller.pause().stop().destroy();
    }
}
