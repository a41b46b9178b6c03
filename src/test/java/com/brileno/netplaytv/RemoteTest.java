/*
 * Drives the Video screen against FakeVmm with two synced sources: Tuner, a channel source with no
 * IR keys, and Cable, with 48 IR keys. Each test selects a source from the strip, then checks the
 * exact commands that clicks and key presses produce, in order. vmm.next() waits for each command,
 * so an unexpected one fails the next assertion. The channel tables, News 7 (a favourite) and
 * Sport 42, feed the channel pane's spinners.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The IR keypad and the channel pane on the Video screen, each sending to the VMM. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private FakeVmm vmm;
    private VideoActivity video;
    private GridLayout grid;

    @Before
    public void launch() throws Exception {
        vmm = new FakeVmm();
        Host.signEula();
        Host.pointAtVmm();
        // Cable's IR list of 48 "1" entries gives it a grid of 48 keys and marks it as IR, while
        // Tuner's "0" does not.
        Host.syncSources(List.of("Tuner", "Cable"), List.of(false, false), List.of(12, 3),
                List.of("0", String.join(" ", Collections.nCopies(48, "1"))));
        SourceConfig config = new SourceConfig(Host.app());
        config.putStringList("hdhrName", new ArrayList<>(List.of("News", "Sport")));
        config.putIntegerList("hdhrNum", new ArrayList<>(List.of(7, 42)));
        config.putIntegerList("hdhrFav", new ArrayList<>(List.of(1, 0)));
        video = Robolectric.buildActivity(VideoActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory("android.intent.category.LEANBACK_LAUNCHER")).setup().get();
        grid = video.findViewById(R.id.RcWin);
        // Launching sends the auth request for sink 5 before anything else.
        assertEquals("QREQAUTH005", vmm.next());
    }

    @After
    public void close() throws Exception {
        vmm.close();
    }

    private void select(String name) {
        LinearLayout strip = video.findViewById(R.id.sourceListView);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(name))
                strip.getChildAt(i).performClick();
        }
    }

    private void press(int keyCode) {
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void irPaneSendsGridAndRemoteKeysAndDpadOnlyInToggleMode() {
        select("Cable");
        // Cable is source 2, so the source command carries sink 005 and then source 002.
        assertEquals("V005002", vmm.next());
        assertEquals(48, grid.getChildCount());

        grid.getChildAt(0).performClick();                  // power, key 2
        // IR commands carry the source number and then the key number, each in three digits.
        assertEquals("QSIRCODE002002 R=01", vmm.next());
        press(KeyEvent.KEYCODE_1);
        assertEquals("QSIRCODE002028 R=01", vmm.next());
        press(KeyEvent.KEYCODE_DPAD_UP);                    // not sent outside toggle mode
        press(KeyEvent.KEYCODE_2);
        // The next command is key 2's, which shows the arrow before it sent nothing.
        assertEquals("QSIRCODE002029 R=01", vmm.next());

        grid.getChildAt(1).performClick();                  // the toggle key turns toggle mode on
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("QSIRCODE002003 R=01", vmm.next());
        press(KeyEvent.KEYCODE_PERIOD);                     // and the period key flips it off
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_PERIOD);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Pressing period twice turns toggle mode off and back on, so the down arrow in between
        // sends nothing and only the left arrow, key 005, arrives.
        assertEquals("QSIRCODE002005 R=01", vmm.next());
    }

    @Test
    public void pipSwapAndFullTakeTheIrPaneWithTheirSource() {
        select("Cable");
        assertEquals("V005002", vmm.next());
        video.findViewById(R.id.togglePane).performClick();  // the PIP side
        select("Tuner");
        // With the PIP side active, choosing Tuner sends a PIP command for sink 005 and source 001
        // instead of the V command.
        assertEquals("QVOSD005001 3 0", vmm.next());

        video.findViewById(R.id.pipswap).performClick();     // Cable is now in the PIP
        assertEquals("QPIPSWAP005", vmm.next());
        press(KeyEvent.KEYCODE_1);
        // After the swap the IR pane follows Cable into the PIP, so key 1 still goes to source
        // 002.
        assertEquals("QSIRCODE002028 R=01", vmm.next());
        video.findViewById(R.id.pipfull).performClick();     // and then full screen
        assertEquals("QPIPFULL005", vmm.next());
        video.findViewById(R.id.togglePane).performClick();  // back to the main side
        press(KeyEvent.KEYCODE_1);
        // After full screen and the switch back to the main side, key 1 still goes to Cable.
        assertEquals("QSIRCODE002028 R=01", vmm.next());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void channelPaneSendsArrowsAndSpinnerChoicesWithTheSourceCommand() {
        select("Tuner");
        assertEquals("V005001", vmm.next());
        // Labels are 20 sp, whatever the screen density.
        assertEquals(20 * video.getResources().getDisplayMetrics().scaledDensity, ((TextView) grid.getChildAt(0)).getTextSize(), 0.5f);
        Spinner fav = (Spinner) grid.getChildAt(1);
        Spinner chan = (Spinner) grid.getChildAt(9);
        fav.setSelection(1);                                // ignored in the first second

        grid.getChildAt(2).performClick();
        // The first command after the arrow is the arrow's own, so the early favourites choice
        // sent nothing. Each channel command is followed by the source command again.
        assertEquals("SETCHAN005UPF", vmm.next());
        assertEquals("V005001", vmm.next());
        grid.getChildAt(11).performClick();
        assertEquals("SETCHAN005DN", vmm.next());
        assertEquals("V005001", vmm.next());

        // After the first second, spinner choices are acted on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chan.setSelection(2);
        // Position 2 of the channel spinner is sent as Sport's channel 042.
        assertEquals("SETCHAN005042", vmm.next());
        assertEquals("V005001", vmm.next());
    }
}
