/*
 * Checks that the macro screen builds one button per enabled macro and sends that macro's command
 * to FakeVmm. It also checks that a new intent rebuilds the buttons from the stored tables.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MacroTest {
    private final FakeVmm vmm = new FakeVmm();

    /**
     * The vmm field's initializer throws IOException, so the constructor has to declare it.
     */
    public MacroTest() throws Exception {
    }

    @After
    public void close() throws Exception {
        // Frees port 9092 for the next test.
        vmm.close();
    }

    private static void macros(Boolean... masks) {
        SourceConfig config = new SourceConfig(Host.app());
        config.putStringList("macroName", new ArrayList<>(List.of("AllOff", "AllOn", "", "Movie")));
        config.putBooleanList("macroMask", new ArrayList<>(List.of(masks)));
    }

    @Test
    public void enabledMacrosGetButtonsThatSendTheirCommand() {
        Host.pointAtVmm();
        // A true mask hides a macro, so AllOn and Movie remain and the empty third name is hidden
        // too.
        macros(true, false, true, false);
        ActivityController<MacroActivity> controller = Robolectric.buildActivity(MacroActivity.class).setup();
        GridLayout grid = controller.get().findViewById(R.id.buttongrid);
        assertEquals(2, grid.getChildCount());
        assertEquals("AllOn", ((Button) grid.getChildAt(0)).getText().toString());

        grid.getChildAt(1).performClick();
        // Movie is entry 3 counting from zero, written in two digits, followed by sink 5 from
        // pointAtVmm.
        assertEquals("MACRO03 5", vmm.next());

        // A new intent rebuilds the grid from the stored tables: none enabled, no button.
        macros(true, true, true, true);
        controller.newIntent(new Intent());
        assertEquals(0, grid.getChildCount());
        controller.pause().stop().destroy();
    }
}
