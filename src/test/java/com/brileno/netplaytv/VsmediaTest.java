/*
 * Exercises vsmedia directly, without an activity: the static URLTime table that decides which
 * URLs count as playing, the surface it puts in its frame and rebuilds, and the AudioTrack it
 * prepares for a channel count. The table test works on the shared map by reflection under unique
 * keys, and it repeats each round until the whole round fits inside one clock second. The audio
 * test changes Robolectric's minimum buffer size and restores it in finally.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VsmediaTest {
    /**
     * Whole seconds of wall time, the unit the URLTime stamps are compared in.
     */
    private static long second() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void aUrlCountsAsPlayingForEightSecondsAfterItsLastUpdateOrUntilStopped() {
        // The table is shared: entries of other tests only change state when the second turns,
        // so each round runs within one second of the clock.
        Map<String, Long> table = ReflectionHelpers.getStaticField(vsmedia.class, "URLTime");
        // nanoTime makes the keys unique, so entries left by other tests never collide with these.
        String key = "rtsp://vsmediatest/" + System.nanoTime() + "/";
        String seven = key + "7", eight = key + "8", fresh = key + "now";
        long second;
        int others, playing, afterStop;
        List<Boolean> states;
        List<String> urls;
        // A URL stamped at now-7 still counts as playing and one at now-8 does not. fresh, also
        // stamped at now-8, counts again after updateURL. key itself is never added. If the second
        // turns during the round, the stamps no longer line up with the clock, so the round is run
        // again.
        do {
            second = second();
            // Removes seven left over from an earlier pass before counting, so others counts only
            // foreign entries.
            vsmedia.stopURL(seven);
            others = vsmedia.getPlaying();
            table.put(seven, second - 7);
            table.put(eight, second - 8);
            table.put(fresh, second - 8);
            vsmedia.updateURL(fresh);
            states = List.of(vsmedia.isPlaying(seven), vsmedia.isPlaying(eight), vsmedia.isPlaying(fresh),
                    vsmedia.isPlaying(key));
            playing = vsmedia.getPlaying();
            urls = new ArrayList<>(vsmedia.getURLs());
            vsmedia.stopURL(fresh);
            afterStop = vsmedia.getPlaying();
        } while (second != second());
        vsmedia.stopURL(seven);
        vsmedia.stopURL(eight);

        assertEquals(List.of(true, false, true, false), states);
        // Of the three new keys only seven and fresh count, and after fresh is stopped only seven
        // remains.
        assertEquals(others + 2, playing);
        assertEquals(playing, urls.size());
        urls.removeIf(url -> !url.startsWith(key));
        urls.sort(null);
        assertEquals(List.of(seven, fresh), urls);
        assertEquals(others + 1, afterStop);
        assertFalse(vsmedia.isPlaying(fresh));
    }

    @Test
    public void aRegeneratedSurfaceKeepsTheElevationOfTheFirst() {
        FrameLayout frame = new FrameLayout(Host.app());
        // The elevation of 7 is given at construction; the surface built by regenSurface must
        // carry it too.
        vsmedia media = new vsmedia(Host.app(), frame, 7f, true);
        media.regenSurface();
        assertEquals(7f, frame.getChildAt(0).getElevation(), 0);
        media.deleteView();
    }

    @Test
    public void audioTrackFallsBackToFewerChannelsAndTakesTheVolume() {
        vsmedia media = new vsmedia(Host.app(), new FrameLayout(Host.app()), 1f, false);
        int saved = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
        try {
            // The track is built with getMinBufferSize's size, which it rejects unless it holds
            // whole frames (4 bytes a channel).
            ShadowAudioTrack.setMinBufferSize(240);
            media.setVolume(0.25f);
            AudioTrack six = media.prepare_AudioTrack(48000, 6);
            assertEquals(6, six.getChannelCount());
            // mLeftVolume shows that the volume reaches the track both when set before the track
            // is made and when changed afterwards.
            assertEquals(0.25f, (float) ReflectionHelpers.getField(six, "mLeftVolume"), 0);
            media.setVolume(0.5f);
            assertEquals(0.5f, (float) ReflectionHelpers.getField(six, "mLeftVolume"), 0);
            // At 240 bytes, six channels (24-byte frames, 10 of them) are kept, while a request
            // for 7 channels comes back as stereo.
            assertEquals(2, media.prepare_AudioTrack(48000, 7).getChannelCount());

            ShadowAudioTrack.setMinBufferSize(20);
            // 20 bytes are not a whole 24-byte frame for 6 channels but are exactly one 20-byte
            // frame for 5, so 6 falls to 5. In the same way, 4 bytes hold one mono frame but no
            // 8-byte stereo frame, so 2 falls to 1.
            assertEquals(5, media.prepare_AudioTrack(48000, 6).getChannelCount());
            ShadowAudioTrack.setMinBufferSize(4);
            assertEquals(1, media.prepare_AudioTrack(48000, 2).getChannelCount());
            ShadowAudioTrack.setMinBufferSize(AudioTrack.ERROR_BAD_VALUE);
            // An error code from getMinBufferSize surfaces as IllegalArgumentException instead of
            // a track.
            assertThrows(IllegalArgumentException.class, () -> media.prepare_AudioTrack(48000, 2));
        } finally {
            ShadowAudioTrack.setMinBufferSize(saved);
            media.deleteView();
        }
    }
}
