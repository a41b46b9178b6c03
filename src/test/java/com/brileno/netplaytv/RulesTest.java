/*
 * Exercises helpers the screens depend on, using a SourceConfig built on the app context. It
 * covers typed lists stored under string keys and read back, the hex and digit-sum helpers, the
 * device id kept in the "STGUID" preferences, and IrWindow's key mapping and key-state handling.
 * Each test writes its own keys, so the tests need no order among themselves. The GUID test clears
 * its preferences first so that the id is generated inside the test.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the screens rest on: the synced tables, the device id and the IR keypad's keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One SourceConfig per test instance; every key it writes starts with "t.", which keeps it
     * apart from the table names other tests use.
     */
    private final SourceConfig config = new SourceConfig(Host.app());

    @Test
    public void listsRoundTrip() {
        // Each list type round-trips under its own key. The string list includes an empty item and
        // one with a space, and the long list a value above the int range (5000000000 >
        // 2147483647), so neither may be dropped or narrowed.
        config.putStringList("t.s", new ArrayList<>(List.of("a b", "", "c")));
        config.putDoubleList("t.d", new ArrayList<>(List.of(1.5, -2.0)));
        config.putIntegerList("t.i", new ArrayList<>(List.of(12, -3)));
        config.putLongList("t.l", new ArrayList<>(List.of(5000000000L, 0L)));
        config.putBooleanList("t.b", new ArrayList<>(List.of(true, false)));
        assertEquals(List.of("a b", "", "c"), config.getStringList("t.s"));
        assertEquals(List.of(1.5, -2.0), config.getDoubleList("t.d"));
        assertEquals(List.of(12, -3), config.getIntegerList("t.i"));
        assertEquals(List.of(5000000000L, 0L), config.getLongList("t.l"));
        assertEquals(List.of(true, false), config.getBooleanList("t.b"));
    }

    @Test
    public void listEdgesReadAsDocumented() {
        config.putStringList("t.e", new ArrayList<>(List.of("true", "True", "yes")));
        // Strings read as booleans: only the exact lowercase "true" gives true, while "True" and
        // "yes" both read false.
        assertEquals(List.of(true, false, false), config.getBooleanList("t.e"));
        // A key never written reads as an empty list rather than null, for numbers and strings
        // alike.
        assertEquals(List.of(), config.getIntegerList("t.missing"));
        assertEquals(List.of(), config.getStringList("t.missing"));
        config.putStringList("t.e", new ArrayList<>(List.of("a\u201A\u2017\u201Ab")));
        // An item holding this character sequence reads back as two items, so stored strings must
        // not contain it.
        assertEquals(List.of("a", "b"), config.getStringList("t.e"));
    }

    @Test
    public void hexAndDigitSums() {
        // Each byte becomes two uppercase hex digits regardless of sign: (byte) 0xa8 prints as A8
        // and 5 as 05, so the result is twice the array length.
        assertEquals("05A87F00", DeviceUtils.toHexString(new byte[] {5, (byte) 0xa8, 0x7f, 0}));
        // Only digits count: 1+2+3 = 6, with '-' and 'a' skipped; an empty string sums to 0.
        assertEquals(6, DeviceUtils.sumDigits("12-3a"));
        assertEquals(0, DeviceUtils.sumDigits(""));
    }

    @Test
    public void deviceGuidIsGeneratedOnceAndKept() {
        SharedPreferences prefs = Host.app().getSharedPreferences("STGUID", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        String id = DeviceUtils.getDeviceGuid("eth0", Host.app());
        // The id is 16 characters of lowercase hex and hyphens and is stored under "GUID"; a
        // second call returns the stored id instead of making a new one.
        assertTrue(id, id.matches("[0-9a-f-]{16}"));
        assertEquals(id, prefs.getString("GUID", ""));
        assertEquals(id, DeviceUtils.getDeviceGuid("eth0", Host.app()));
    }

    @Test
    public void keyCodesMapToKeys() {
        // A null grid is enough here because only mapKeyCode is called.
        IrWindow ir = new IrWindow(Host.app(), null, 1f);
        assertEquals(28, ir.mapKeyCode(KeyEvent.KEYCODE_1));
        assertEquals(11, ir.mapKeyCode(KeyEvent.KEYCODE_BACK));
        assertEquals(7, ir.mapKeyCode(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(12, ir.mapKeyCode(KeyEvent.KEYCODE_CHANNEL_UP));
        // Keys with no mapping give -1.
        assertEquals(-1, ir.mapKeyCode(KeyEvent.KEYCODE_Z));
        assertEquals(48, ir.mapKeyCode(KeyEvent.KEYCODE_PERIOD));
        // Play/pause alternates between 15 and 16 on successive calls, so the mapping holds state
        // and the order of these three calls matters.
        assertEquals(15, ir.mapKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(16, ir.mapKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(15, ir.mapKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void stateTokensEnableKeysAndTheToggleKey() {
        GridLayout grid = new GridLayout(Host.app());
        IrWindow ir = new IrWindow(Host.app(), grid, 1f);
        // 48 tokens of "0" leave all 48 cells hidden.
        ir.applyState(String.join(" ", Collections.nCopies(48, "0")));
        assertEquals(List.of(), shown(grid));
        // Key 2 (power, cell 0) enabled by any token but "0"; the toggle key 47 comes with it in cell 1.
        ir.applyState("0 0 on");
        assertEquals(List.of(0, 1), shown(grid));
    }

    /**
     * Lists the indices of visible cells, after checking that the grid holds exactly the 48 key
     * cells.
     */
    private static List<Integer> shown(GridLayout grid) {
        assertEquals(48, grid.getChildCount());
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < 48; i++) {
            if (grid.getChildAt(i).getVisibility() == View.VISIBLE)
                cells.add(i);
        }
        return cells;
    }
}
