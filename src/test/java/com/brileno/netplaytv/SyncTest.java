/*
 * Checks SyncActivity against a FakeVmm that answers each command with fixed lines. Opening the
 * screen runs a sync that stores the VMM's tables as SourceConfig lists and publishes a TV channel
 * and preview programs. Choosing an OSD or tile setting asks for its windows and draws them in the
 * preview views. sync() opens the screen and waits for its summary to report the sources, so every
 * test starts after a finished sync; private view state is read by reflection through Host.field.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.media.tv.TvContract;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Replies are registered before the screen opens; next() returns commands the screen has sent.
     */
    private FakeVmm vmm;
    private ActivityController<SyncActivity> controller;

    @Before
    public void vmm() throws Exception {
        vmm = new FakeVmm().reply("QGETSDURL", "1 rtsp://127.0.0.1/s1 1", "2 rtsp://127.0.0.1/s2 0")
                .reply("QSINKNAME", "LivingRoom 0", "Office 1")
                .reply("QSRCNAME", "Tuner 0 12", "BluRay 0 3", "Spare 1 0")
                .reply("QSRCIR", "0 0", "1 0", "0 0")
                .reply("QOSDNAME", "Corner 0", "Centre 0")
                .reply("QMACRONAME", "0 AllOff", "3 Movie").reply("QSTATHDHRLUP", "2 News 1", "7 Movies 0")
                .reply("QSTATVER", "VMmain 5.2.1").reply("QGETOSDF002", "25 75 25 75")
                .reply("QGETTILE002", tile("0 50 0 100", "50 100 0 100"));
        // Points the app's stored VMM address at the fake.
        Host.pointAtVmm();
    }

    @After
    public void close() throws Exception {
        // Only tests that opened the screen have a controller to tear down.
        if (controller != null)
            controller.pause().stop().destroy();
        vmm.close();
    }

    private static String[] tile(String... used) {
        List<String> lines = new ArrayList<>(List.of(used));
        while (lines.size() < 16)
            lines.add("0 0 0 0");
        return lines.toArray(new String[0]);
    }

    private SyncActivity sync(Intent intent) {
        controller = Robolectric.buildActivity(SyncActivity.class, intent).setup();
        SyncActivity sync = controller.get();
        TextView summary = sync.findViewById(R.id.lastUpdate);
        // The summary line is the signal that the sync has stored the source table.
        Host.waitFor(() -> summary.getText().toString().contains("Sources: true"));
        return sync;
    }

    @Test
    public void syncSavesTheTablesAndPublishesTheChannelAndPrograms() {
        // Opening the screen syncs (its connection sends QGETSDURL); runsync would race two links.
        sync(new Intent(Host.app(), SyncActivity.class));

        SourceConfig config = new SourceConfig(Host.app());
        String saved = "";
        for (String key : "urls urlsStream sinkName sinkMask sourceName sourceMask sourceIcon sourceIR macroName macroMask hdhrNum osdName".split(" "))
            saved += key + config.getStringList(key).subList(0, 4) + "\n";
        assertEquals("urls[, rtsp://127.0.0.1/s1, rtsp://127.0.0.1/s2, ]\nurlsStream[false, true, false, false]\n"
                + "sinkName[LivingRoom, Office, , ]\nsinkMask[false, true, true, true]\nsourceName[Tuner, BluRay, Spare, ]\n"
                + "sourceMask[false, false, true, true]\nsourceIcon[12, 3, 0, 0]\nsourceIR[false, true, false, false]\n"
                + "macroName[AllOff, , , Movie]\nmacroMask[false, true, true, false]\nhdhrNum[2, 7, 0, 0]\n"
                + "osdName[Corner, Centre, , ]\n", saved);

        List<String> channels = new ArrayList<>(), programs = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(Host.app().getContentResolver()).getInsertStatements()) {
            ContentValues v = s.getContentValues();
            if (s.getUri().equals(TvContract.Channels.CONTENT_URI))
                channels.add(v.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
            else if (s.getUri().equals(TvContract.PreviewPrograms.CONTENT_URI))
                programs.add(v.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) + " "
                        + v.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI).replace("netplaytv://com.brileno.netplaytv/VideoActivity/", ""));
        }
        // Exactly one channel, named NetPlayTV, is inserted.
        assertEquals(List.of("NetPlayTV"), channels);
        // Programs come from the macros, then from unmasked sources only; Spare, which is masked,
        // gets none.
        assertEquals(List.of("AllOff MACRO00_5", "Movie MACRO03_5", "Tuner V005001", "BluRay V005002"), programs);
    }

    @Test
    public void osdAndTileRepliesDrawThePreviewsAndSaveTheWindows() {
        // As a sync leaves them: the stored defaults (OSD setting 3, tile setting 1) are enabled rows.
        SourceConfig config = new SourceConfig(Host.app());
        config.putStringList("osdName", new ArrayList<>(List.of("Corner", "Centre", "Wide")));
        config.putBooleanList("osdMask", new ArrayList<>(List.of(false, false, false)));
        config.putStringList("tileName", new ArrayList<>(List.of("Quad", "Split", "Spare")));
        config.putBooleanList("tileMask", new ArrayList<>(List.of(false, false, true)));
        SyncActivity sync = sync(new Intent(Host.app(), SyncActivity.class));
        List<String> sent = new ArrayList<>();
        // Reads sent commands until both defaults have been requested: OSD setting 3 and tile
        // setting 1, each zero-padded to three digits.
        while (!sent.containsAll(List.of("QGETOSDF003", "QGETTILE001")))
            sent.add(vmm.next());

        ((Spinner) sync.findViewById(R.id.osd_spinner)).setSelection(1);
        // Row 1 asks for QGETOSDF002, whose reply 25 75 25 75 becomes the highlight box; the wait
        // returns once its bounds are set.
        ShapeDrawable highlight = Host.field(sync.findViewById(R.id.drawingOsdView), "highlightBox");
        assertEquals(new Rect(63, 37, 181, 102), Host.waitFor(() -> highlight.getBounds().isEmpty() ? null : highlight.getBounds()));

        ((Spinner) sync.findViewById(R.id.tile_spinner)).setSelection(1);
        // Row 1 asks for QGETTILE002; its second window line starts at 50, which is stored as
        // swinX1[1].
        assertEquals(Double.valueOf(50), Host.waitFor(() -> config.getDoubleList("swinX1").isEmpty() ? null : config.getDoubleList("swinX1").get(1)));
        // The two windows in the reply are enabled and the padded all-zero rows are masked.
        assertEquals("[false, false, true]", config.getBooleanList("swinMask").subList(0, 3).toString());
        boolean[] shown = Host.field(sync.findViewById(R.id.drawingTileView), "shown");
        // Only windows from the reply are drawn in the tile preview.
        assertTrue(shown[0] && shown[1] && !shown[2]);
    }

    @Test
    public void screenButtonsStoreTogglesSendIdClearTheProfileAndShowPermissions() throws Exception {
        SyncActivity sync = sync(new Intent(Host.app(), SyncActivity.class));
        // Each toggle starts false, so one click stores true.
        sync.findViewById(R.id.hwtile).performClick();
        sync.findViewById(R.id.audiotile).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(sync).getBoolean("hwtile", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(sync).getBoolean("audiotile", false));

        // Sending the id starts TVService with the sendid extra set.
        sync.findViewById(R.id.sendid).performClick();
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals(TVService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("sendid", false));

        File media = new File(sync.getFilesDir(), "vsmedia/cache");
        assertTrue(media.mkdirs() && new File(media, "a.jpg").createNewFile());
        // Clearing the profile deletes the whole vsmedia folder, nested cache included.
        sync.findViewById(R.id.profile).performClick();
        assertFalse(new File(sync.getFilesDir(), "vsmedia").exists());

        // Overlay not allowed: the instructions open on the Video screen.
        sync.findViewById(R.id.permissions).performClick();
        Intent video = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://support.example/help/permissionntv_android9.php", video.getStringExtra("url"));
        // The new-task flag is set on the started intent.
        assertTrue((video.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void previewsMapPercentIntoTheInnerBoxAtTheScreenDensity() {
        Configuration c = new Configuration(Host.app().getResources().getConfiguration());
        // 320 dpi is twice the 160 dpi baseline, so dp sizes double in pixels.
        c.densityDpi = 320;
        android.content.Context x2 = Host.app().createConfigurationContext(c);
        OsdDrawableView osd = new OsdDrawableView(x2, null);
        osd.setHighlightBounds(0, 100, 0, 100);
        // The full 0–100% range fills the inner box, which at this density spans 10,10 to 480,270.
        assertEquals(new Rect(10, 10, 480, 270), ((ShapeDrawable) Host.field(osd, "highlightBox")).getBounds());

        TileDrawableView tiles = new TileDrawableView(x2, null);
        // Window 15, the last of 16, at 0–100% lands 2 px further in than the OSD box on each
        // side.
        tiles.setTile(15, 0, 100, 0, 100);
        boolean[] shown = Host.field(tiles, "shown");
        assertEquals(new Rect(12, 12, 478, 268), ((ShapeDrawable[]) Host.field(tiles, "tiles"))[15].getBounds());
        assertTrue(shown[15]);
        tiles.hideAll();
        // hideAll clears the shown flags the view draws by.
        assertFalse(shown[15]);
    }
}
