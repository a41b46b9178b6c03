/*
 * Drives TVService through its control socket on port 9093, as the VMM would, and checks what each
 * command stores, starts or answers. ask() writes a command followed by QRESTART and reads
 * \r-ended lines until the QRESTART echo and its OK arrive, so answers of any length are cut
 * cleanly. Started screens and services are read from Robolectric's queue of started intents,
 * polled with waitFor because commands are handled asynchronously. The service must be created
 * before the socket connects, and each test gets a fresh pair.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SinkTest {
    private ServiceController<TVService> service;
    private Socket vmm;

    @Before
    public void start() throws IOException {
        service = Robolectric.buildService(TVService.class).create();
        // Connects after the service is created so its listener is up; the 10-second timeout keeps
        // a silent service from hanging the test.
        vmm = new Socket("127.0.0.1", 9093);
        vmm.setSoTimeout(10000);
    }

    @After
    public void stop() throws IOException {
        vmm.close();
        service.destroy();
    }

    /** The answer's lines; a QRESTART sent after the command marks where the answer ends. */
    private List<String> ask(String command) throws IOException {
        // Commands end with a carriage return; the trailing QRESTART serves only as a marker whose
        // own reply ends the read.
        vmm.getOutputStream().write((command + "\rQRESTART\r").getBytes(StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int c; (c = vmm.getInputStream().read()) >= 0; ) {
            if (c != '\r') {
                line.append((char) c);
                continue;
            }
            lines.add(line.toString());
            line.setLength(0);
            int n = lines.size();
            // For QSTATVER the lines are QSTATVER, OK, the version, QRESTART, OK; the last two are
            // dropped and the first three returned.
            if (n >= 2 && lines.get(n - 2).equals("QRESTART") && lines.get(n - 1).equals("OK"))
                return lines.subList(0, n - 2);
        }
        // Reached when the connection closes before the marker comes back.
        throw new EOFException();
    }

    private Intent started(Class<?> screen) {
        Intent i = Host.waitFor(() -> shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void answersItsVersionAndRefusesUnknownCommands() throws IOException {
        List<String> version = ask("QSTATVER");
        // Answers echo the command, then OK, before any data.
        assertEquals(List.of("QSTATVER", "OK"), version.subList(0, 2));
        assertTrue(version.get(2), version.get(2).startsWith("NetPlayTV 4.3.0"));
        // An unknown command gets a single NAK, without the echo.
        assertEquals(List.of("NAK"), ask("QNOSUCH"));
    }

    @Test
    public void vmmipAndAuthStoreTheVmmAndItsRecord() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Seeds a record for sink 3 so the next command can be seen to clear it.
        prefs.edit().putInt("VmmSinknum", 3).putString("AuthSig", "old").putLong("AuthStart", 1).putLong("AuthStop", 2).commit();

        // The digits after VMMIP are the sink number: 005 gives 5, and because 5 differs from the
        // stored 3 the signature is emptied and start and stop reset to 0.
        ask("VMMIP005 127.0.0.1");
        assertEquals("127.0.0.1", prefs.getString("VmmIP", null));
        assertEquals(5, prefs.getInt("VmmSinknum", 0));
        assertEquals("", prefs.getString("AuthSig", null));
        assertEquals(0, prefs.getLong("AuthStart", -1) + prefs.getLong("AuthStop", -1));

        // AUTH fields in order: VMM id, the sink's own id, start, stop, sink number and signature.
        ask("AUTH vmm-uuid us-uuid 100 200 6 c2ln");
        assertEquals("vmm-uuid", prefs.getString("AuthVmmUUID", null));
        assertEquals("us-uuid", prefs.getString("AuthUsUUID", null));
        assertEquals(100, prefs.getLong("AuthStart", 0));
        assertEquals(200, prefs.getLong("AuthStop", 0));
        assertEquals(6, prefs.getInt("VmmSinknum", 0));
        assertEquals("c2ln", prefs.getString("AuthSig", null));

        // The same sink at a new address keeps its record.
        ask("VMMIP006 10.0.0.2");
        assertEquals("10.0.0.2", prefs.getString("VmmIP", null));
        assertEquals("c2ln", prefs.getString("AuthSig", null));
    }

    @Test
    public void playerCommandsOpenTheirScreens() throws IOException {
        // The digit in -1 becomes the player extra; -f gives the url and -d the duration.
        ask("QVMPF -1 -f rtsp://h/v -d 10");
        Intent full = started(VideoActivity.class);
        assertEquals(1, full.getIntExtra("player", 0));
        assertEquals("rtsp://h/v", full.getStringExtra("url"));
        assertEquals(10, full.getIntExtra("duration", 0));
        assertTrue(full.getBooleanExtra("first", false));

        // A quoted -w carries four numbers that become windowx1, windowy1, windowx2 and windowy2.
        ask("QVMPL -2 -f rtsp://h/t -w \"10 20 50 60\"");
        Intent tile = started(TiledActivity.class);
        assertEquals(2, tile.getIntExtra("player", 0));
        assertArrayEquals(new float[] {10, 20, 50, 60}, new float[] {tile.getFloatExtra("windowx1", 0),
                tile.getFloatExtra("windowy1", 0), tile.getFloatExtra("windowx2", 0), tile.getFloatExtra("windowy2", 0)}, 0);

        ask("QSTOP");
        assertTrue(started(TiledActivity.class).getBooleanExtra("stopplayers", false));
        // Only the first QSTOP starts TiledActivity; a second one starts nothing.
        ask("QSTOP");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // The text goes to VideoActivity as player 4, with the window from -w.
        ask("QSETOSD -t \"hello\" -w \"10 20 30 40\"");
        Intent osd = started(VideoActivity.class);
        assertEquals("hello", osd.getStringExtra("text"));
        assertEquals(4, osd.getIntExtra("player", 0));
        assertArrayEquals(new float[] {10, 20, 30, 40}, new float[] {osd.getFloatExtra("windowx1", 0),
                osd.getFloatExtra("windowy1", 0), osd.getFloatExtra("windowx2", 0), osd.getFloatExtra("windowy2", 0)}, 0);
    }

    @Test
    public void androidAppLaunchAsksForTheOverlayPermissionFirst() throws IOException {
        // Without the overlay permission the launch opens the system's overlay settings instead of
        // the app.
        ask("QVMPF android-app://com.example.player");
        Intent permission = Host.waitFor(() -> shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        ask("QVMPF android-app://com.example.player");
        // Once overlays are allowed, the same command starts an intent for the named package.
        assertEquals("com.example.player", Host.waitFor(() -> shadowOf(Host.app()).getNextStartedActivity()).getPackage());
    }

    @Test
    public void qdelpDeletesOnlyTheNamedSourcesFile() throws IOException {
        File dir = new File(Host.app().getFilesDir(), "vsmedia");
        dir.mkdirs();
        // Files are named by source number; QDELP005 removes streamf_5.bin and leaves
        // streamf_6.bin.
        File five = new File(dir, "streamf_5.bin"), six = new File(dir, "streamf_6.bin");
        assertTrue(five.createNewFile() && six.createNewFile());
        assertEquals(List.of("QDELP005", "OK"), ask("QDELP005"));
        assertFalse(five.exists());
        assertTrue(six.exists());
    }

    @Test
    public void qstatplayTellsWhetherTheAskedUrlPlays() throws IOException {
        // The playing record is shared across tests, so the URL is cleared first to start from a
        // known state.
        vsmedia.stopURL("rtsp://x");
        assertEquals(List.of("QSTATPLAY rtsp://x", "OK", "0"), ask("QSTATPLAY rtsp://x"));
        vsmedia.updateURL("rtsp://x");
        assertEquals(List.of("QSTATPLAY rtsp://x", "OK", "1"), ask("QSTATPLAY rtsp://x"));
    }

    @Test
    public void commandLinesSplitAtSpacesOutsideQuotes() {
        // Single and double quotes both group words and keep the other kind inside as is. Runs of
        // spaces make no empty token, but an empty quoted pair makes one.
        assertArrayEquals(new String[] {"-w", "10 20", "it's", "", "a\"b", "x"},
                vrxsink.translateCommandline("-w '10 20'  \"it's\" '' 'a\"b' x"));
        assertEquals(0, vrxsink.translateCommandline("").length);
        // Null and empty input both give an empty array.
        assertEquals(0, vrxsink.translateCommandline(null).length);
    }
}
