/*
 * Runs TiledActivity with a FakeVmm, the EULA signed, tile layout 4 with audiotile on, three
 * synced sources and four windows, of which Mid is masked. Each test delivers window intents
 * through onNewIntent and reads the activity's per-window lists by reflection. Frames, players,
 * web and signage windows and sources share indices, and a stopped region must be cleared from all
 * of them.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    private FakeVmm vmm;
    private ActivityController<TiledActivity> controller;
    private TiledActivity tiles;

    @Before
    public void launch() throws Exception {
        vmm = new FakeVmm();
        Host.signEula();
        Host.pointAtVmm();
        // Layout and audiotile are stored before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("prefTile", 4)
                .putBoolean("audiotile", true).commit();
        Host.syncSources(List.of("Tuner", "BluRay", "Camera"), List.of(false, true, false), List.of(12, 3, 5),
                List.of("0", "0", "0"));
        SourceConfig config = new SourceConfig(Host.app());
        config.putStringList("swinName", new ArrayList<>(List.of("Left", "Mid", "Right", "Low")));
        // Mid is masked, so the toggle passes over it.
        config.putBooleanList("swinMask", new ArrayList<>(List.of(false, true, false, false)));
        config.putDoubleList("swinX1", new ArrayList<>(List.of(0.0, 25.0, 50.0, 0.0)));
        config.putDoubleList("swinY1", new ArrayList<>(List.of(0.0, 0.0, 0.0, 50.0)));
        controller = Robolectric.buildActivity(TiledActivity.class, new Intent()).setup();
        tiles = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        vmm.close();
    }

    /** A window of player type 0/1/3 for window number subwin, its top-left corner at x1,y1 (%). */
    private Intent window(int player, String url, int subwin, int srcidx, float x1, float y1) {
        return new Intent().putExtra("player", player).putExtra("url", url).putExtra("subwin", subwin)
                .putExtra("srcidx", srcidx).putExtra("windowx1", x1).putExtra("windowy1", y1)
                .putExtra("windowx2", x1 + 50).putExtra("windowy2", y1 + 50);
    }

    private void send(Intent intent) {
        // Every intent is delivered with authState at 1, whatever the previous one left.
        Host.setField(tiles, "authState", 1);
        controller.newIntent(intent);
    }

    private void stopRegion(float x1, float y1) {
        // Player -1 with stoppip closes whatever window sits at that corner.
        send(window(-1, null, -1, -1, x1, y1).putExtra("stoppip", true));
    }

    private <T> List<T> list(String name) {
        return Host.field(tiles, name);
    }

    @Test
    public void togglePicksTheNextUnmaskedWindowItsAudioAndItsSourceButton() {
        send(window(0, "udp://239.0.0.1:5000", 1, -1, 0, 0));
        send(window(0, "udp://239.0.0.2:5000", 3, -1, 50, 0));
        List<vsmedia> players = list("videoWindows");
        assertEquals("udp://239.0.0.2:5000", players.get(1).Get_url());

        // From Left the toggle skips masked Mid and lands on Right, and the audio moves with it:
        // volume 0 on the first player and 1 on the second.
        tiles.findViewById(R.id.togglePane).performClick();
        assertEquals("Right", ((TextView) tiles.findViewById(R.id.togglePane)).getText().toString());
        assertEquals(0f, (float) Host.field(players.get(0), "volume"), 0f);
        assertEquals(1f, (float) Host.field(players.get(1), "volume"), 0f);

        LinearLayout strip = tiles.findViewById(R.id.sourceListView);
        ((TextView) strip.getChildAt(3)).performClick();
        String command;
        // QREQAUTH lines are skipped to reach the switch command the button sends.
        while ((command = vmm.next()).startsWith("QREQAUTH"))
            ;
        assertEquals("SWS005 4 03 003", command);
        // The chosen source is recorded for the toggled window, Right at index 2.
        assertEquals(3, (int) list("windowSources").get(2));

        tiles.findViewById(R.id.togglePane).performClick();   // the last window is offered too
        assertEquals("Low", ((TextView) tiles.findViewById(R.id.togglePane)).getText().toString());
    }

    @Test
    public void closingATileKeepsFramesPlayersAndSourcesOfTheOthersTogether() {
        String sign = "smb://127.0.0.1/share/";
        send(window(0, "udp://239.0.0.1:5000", 1, 1, 0, 0));
        send(window(1, sign, 2, 3, 50, 0));
        // Stopping the window at 0,0 resets its source to -1 and leaves the signage window's 3.
        stopRegion(0, 0);
        assertEquals(List.of(-1, 3), list("windowSources").subList(0, 2));

        // Window number 16 is the last slot; the user extra becomes the web window's credentials.
        send(window(3, "http://127.0.0.1/page", 16, 1, 0, 50).putExtra("user", "admin:pw"));
        List<Object> frames = list("windowFrames");
        assertEquals("admin:pw", Host.field(list("webWindows").get(0), "credentials"));
        // The web window reuses frame 0, freed by the first stop, while the signage window keeps
        // frame 1.
        assertSame(frames.get(0), Host.field(list("webWindows").get(0), "container"));
        assertSame(frames.get(1), Host.field(list("signageWindows").get(1), "container"));
        // The signage address counts as playing only once its show has started, hence the wait.
        Host.waitFor(() -> vsmedia.isPlaying(sign));

        stopRegion(50, 0);
        assertNull(frames.get(1));
        // Closing the signage tile empties its frame, leaves all 16 signage slots null and stops
        // its address playing.
        assertEquals(16, list("signageWindows").stream().filter(s -> s == null).count());
        assertFalse(vsmedia.isPlaying(sign));

        stopRegion(0, 50);
        // Window 16 is slot 15; stopping it resets that source to -1.
        assertEquals(-1, (int) list("windowSources").get(15));
    }
}
