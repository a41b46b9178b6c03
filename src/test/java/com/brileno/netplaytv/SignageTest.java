package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SignageTest {
    private static final int RED = Color.RED, BLUE = Color.BLUE;
    /**
     * Maps a request path to the body the test server returns; a path not in the map gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String base;
    private FrameLayout frame;
    private ImageSlideshow show;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            // A length of -1 sends no body, which HttpServer defines for the 404 case.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/red.png", png(RED));
        files.put("/blue.png", png(BLUE));
        frame = new FrameLayout(Host.app());
        show = new ImageSlideshow(Host.app(), frame, 3f, false);
    }

    @After
    public void close() {
        show.stop();
        server.stop(0);
    }

    private static byte[] png(int color) {
        // A 4x4 bitmap of one colour, so the pixel at 0,0 read by shown() tells which image is up.
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void start(String url, int seconds) {
        show.setUrl(url);
        show.setDuration(seconds);
        show.start();
    }

    /** The colour shown, 0 before any image. */
    private int shown() {
        // The slideshow's ImageView is taken to be the frame's first child.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) frame.getChildAt(0)).getDrawable();
        return d == null ? 0 : d.getBitmap().getPixel(0, 0);
    }

    private boolean done(String loader) {
        AsyncTask<?, ?, ?> t = Host.field(show, loader);
        // A loader not yet created counts as done, so after() never waits on work that was not
        // started.
        return t == null || t.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Advances the timers, lets the loads they start finish, and gives the colour shown. */
    private int after(int seconds) {
        // idleFor runs every main-looper task due within the given seconds of fake time; the loads
        // those tasks start finish in the background, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.waitFor(() -> done("bitmapLoader") && done("fileListLoader"));
        return shown();
    }

    /** Polls the timers (the playlist paces itself by the wall clock) until the colour shows; gives the time. */
    private long when(int color) {
        Host.waitFor(() -> {
            // Each poll advances fake time by 250 ms so the show's timers keep firing, while the
            // real clock decides when the next image is due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shown() == color;
        });
        return System.currentTimeMillis();
    }

    @Test
    public void singleImageShowsUntilStopped() {
        // The address is used as given: the server tells the case of its paths apart.
        files.put("/Signs/Red.PNG", png(RED));
        String url = base + "/Signs/Red.PNG";
        start(url, 0);
        // The frame stays hidden until the first image has loaded.
        assertEquals(View.GONE, frame.getVisibility());
        Host.waitFor(() -> frame.getVisibility() == View.VISIBLE);
        assertEquals(RED, shown());
        // vsmedia keeps a shared record of which addresses are playing; stop() removes this one.
        assertTrue(vsmedia.isPlaying(url));

        show.stop();
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(vsmedia.isPlaying(url));
    }

    @Test
    public void playlistShowsEachImageForItsSecondsAfterSync() {
        files.put("/list.txt", ("SYNC 2\n" + base + "/red.png 2\n" + base + "/blue.png 2\n").getBytes());
        // Started early in an odd second, SYNC 2 holds the first image until the next even one.
        Host.waitFor(() -> System.currentTimeMillis() % 2000 / 250 == 4);
        // The next even boundary: 7001100 / 2000 * 2000 + 2000 = 7002000, between 751 and 1000 ms
        // away.
        long sync = System.currentTimeMillis() / 2000 * 2000 + 2000;
        start(base + "/list.txt", 0);
        long red = when(RED);
        // Red must appear no earlier than that boundary and within a second of it; blue comes only
        // after red's 2 seconds have run.
        assertTrue(red >= sync && red < sync + 1000);
        assertTrue(when(BLUE) >= sync + 2000);
    }

    @Test
    public void folderShowsItsImagesInTurn() throws Exception {
        File dir = new File("/tmp/netplaytv-smb/share/signagetest");
        dir.mkdirs();
        Map<String, byte[]> content = Map.of("red.png", png(RED), "blue.png", png(BLUE), "notes.txt", "not an image".getBytes());
        for (Map.Entry<String, byte[]> f : content.entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, f.getKey()))) {
                out.write(f.getValue());
            }
        }
        start("smb://127.0.0.1/share/signagetest/", 5);
        // waitFor returns the first non-null value, here the first colour shown, whichever image
        // the listing puts first.
        int first = Host.waitFor(() -> shown() == 0 ? null : shown());
        // Each slide lasts the 5 seconds given to start, so advancing 5 seconds moves to the next
        // one.
        int second = after(5);
        // Compared as a set because the test does not fix the folder's order.
        assertEquals(Set.of(RED, BLUE), Set.copyOf(List.of(first, second)));
        // The list wraps after the two images: the text file is never a slide.
        assertEquals(first, after(5));
    }
}
