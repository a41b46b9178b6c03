/*
 * Checks how the side drawer shared by the screens opens, and what its entries do. Touches and key
 * presses go to real activities built by Robolectric. The drawer slides instead of snapping, so
 * settle steps the main looper in 16 ms frames until the drawer reaches the wanted state, failing
 * after Host.waitFor's ten seconds.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /** Runs the drawer's slide until it is open (or closed). */
    private static void settle(Activity screen, boolean open) {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // No frame is drawn in the test, so the drawer's slide is advanced here by hand.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START) == open;
        });
    }

    @Test
    public void longPressAndDpadLeftOpenTheDrawer() {
        MacroActivity macros = Robolectric.setupActivity(MacroActivity.class);
        DrawerLayout drawer = macros.findViewById(R.id.drawer_layout);
        long down = SystemClock.uptimeMillis();
        // Released within a second: a plain touch, the drawer stays shut.
        macros.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        // The same press held 1200 ms counts as a long press, so the drawer must open.
        macros.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
        settle(macros, true);

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        about.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        settle(about, true);
    }

    @Test
    public void entriesBringTheirScreenToFrontAndCloseTheDrawer() {
        MacroActivity macros = Robolectric.setupActivity(MacroActivity.class);
        ListView list = macros.findViewById(R.id.left_drawer);
        // Position 4 leads to AboutActivity and position 1 to TiledActivity. The drawer is
        // reopened without animation each round, so the click always lands while it is open.
        for (int position : new int[]{4, 1}) {
            ((DrawerLayout) macros.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
            list.performItemClick(null, position, position);
            Intent next = shadowOf(macros).getNextStartedActivity();
            assertEquals((position == 4 ? AboutActivity.class : TiledActivity.class).getName(), next.getComponent().getClassName());
            // The flag brings an existing instance of the screen forward rather than stacking a
            // new one.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            settle(macros, false);
        }
    }
}
