/*
 * Launches VideoActivity as the leanback launcher would, after seeding the synced source tables.
 * It then checks the service that starts, the licence line, and the commands the strip's buttons
 * send through vmm. button looks up strip entries by label, so the assertions do not depend on the
 * order of the sources.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {
    private FakeVmm vmm;
    private VideoActivity video;

    @Before
    public void launch() throws Exception {
        vmm = new FakeVmm();
        Host.signEula();
        Host.pointAtVmm();
        // One entry per source across the four lists. BluRay, the only one marked true, gets no
        // button, which is why the strip below has six children and not seven.
        Host.syncSources(List.of("Tuner", "BluRay", "Camera"), List.of(false, true, false), List.of(12, 3, 5),
                List.of("0", "0", "1 1"));
        video = Robolectric.buildActivity(VideoActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory("android.intent.category.LEANBACK_LAUNCHER")).setup().get();
    }

    @After
    public void close() throws Exception {
        vmm.close();
    }

    /**
     * Walks the strip's children and fails the test outright when no label matches.
     */
    private TextView button(String text) {
        LinearLayout strip = video.findViewById(R.id.sourceListView);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(text))
                return (TextView) strip.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void launchStartsTheSinkServiceAndShowsTheLicenceLine() {
        assertEquals(TVService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(LicenseChecker.describeCode(0), ((TextView) video.findViewById(R.id.previewText)).getText().toString());
        // Unlicensed, the screen asks the VMM for a new AUTH for its sink.
        assertEquals("QREQAUTH005", vmm.next());
    }

    @Test
    public void sourceButtonsComeFromTheSyncedTablesAndSendTheirCommands() {
        LinearLayout strip = video.findViewById(R.id.sourceListView);
        // togglePane, pipswap and pipfull, then "Off" and the two enabled sources.
        assertEquals(6, strip.getChildCount());
        assertEquals("QREQAUTH005", vmm.next());

        button("Camera").performClick();
        assertEquals("V005003", vmm.next());

        // After togglePane, a source button sends a QVOSD command instead of the V command the
        // same kind of button sent before, and Off sends QVOSSP.
        video.findViewById(R.id.togglePane).performClick();
        button("Tuner").performClick();
        assertEquals("QVOSD005001 3 0", vmm.next());
        button("Off").performClick();
        assertEquals("QVOSSP005", vmm.next());

        video.findViewById(R.id.pipswap).performClick();
        assertEquals("QPIPSWAP005", vmm.next());
        video.findViewById(R.id.pipfull).performClick();
        assertEquals("QPIPFULL005", vmm.next());
    }
}
