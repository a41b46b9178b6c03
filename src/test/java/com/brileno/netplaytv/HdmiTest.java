/*
 * Checks the HDMI input pieces without hardware: the overlay's order of calls to the receiver, and
 * the parameter and status classes it relies on. The receiver's calls are read back from the log
 * lines written under its tag, so each test asserts the exact call sequence as text.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordalia.hardware.HDMIRxParameters;
import com.tordalia.hardware.HdmiRxInfo;
import com.tordalia.hardware.RtkHDMIRxManager.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HdmiTest {
    private static List<String> receiverCalls() {
        // Messages come back in the order they were logged.
        return ShadowLog.getLogsForTag("RtkHDMIRx").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void pipWindowPlaysTheBestModeWithoutSound() {
        FrameLayout frame = new FrameLayout(Host.app());
        HdmiOverlay hdmi = new HdmiOverlay(Host.app(), frame, 3f, true, Host.app());
        hdmi.setAudioEnabled(false);
        hdmi.start();
        // Sound is turned off before start, so both playback and play carry audio=false. The
        // preview is set to 1920x1080 at 60 frames before the surface is attached.
        assertEquals(List.of("open", "getHDMIRxStatus sourceType=0", "setParameters preview-size=1920x1080 preview-frame-rate=60",
                "setPreviewDisplay surface", "setPlayback video=true audio=false", "play audio=false"), receiverCalls());
        assertEquals(1, frame.getChildCount());
        ViewGroup.LayoutParams full = frame.getChildAt(0).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.height);

        // Moving into the video wall keeps the one SurfaceView and places it by translation at
        // 10,20 with size 300x200, instead of adding a second view.
        hdmi.layoutVideoWall(10, 20, 300, 200);
        assertEquals(1, frame.getChildCount());
        SurfaceView wall = (SurfaceView) frame.getChildAt(0);
        assertArrayEquals(new float[] {10, 20, 300, 200}, new float[] {wall.getTranslationX(), wall.getTranslationY(),
                wall.getLayoutParams().width, wall.getLayoutParams().height}, 0);

        hdmi.release();
        assertEquals(0, frame.getChildCount());
        List<String> calls = receiverCalls();
        // Only the last two calls are checked, and stop must come before release.
        assertEquals(List.of("stop", "release"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void parametersParseTheFlattenedForm() {
        HDMIRxParameters p = new HDMIRxParameters();
        // Entries split at the first '=', so b keeps "x=y". junk has no '=' and is dropped, and
        // the size list skips "bad" while keeping the two valid sizes.
        p.unflatten("a=1;b=x=y;junk;preview-size-values=640x480,bad,1280x720");
        assertEquals(1, p.getInt("a"));
        assertEquals("x=y", p.get("b"));
        assertNull(p.get("junk"));
        List<Size> sizes = p.getSupportedPreviewSizes();
        assertArrayEquals(new int[] {640, 480, 1280, 720}, new int[] {sizes.get(0).width, sizes.get(0).height,
                sizes.get(1).width, sizes.get(1).height});

        // A key holding '=' or a value holding ';' would break the flattened form, so both sets
        // are expected to store nothing.
        p.set("c=", "1");
        p.set("d", "1;2");
        assertNull(p.get("c="));
        assertNull(p.get("d"));
        p.setPreviewSize(800, 600);
        assertArrayEquals(new int[] {800, 600}, new int[] {p.getPreviewSize().width, p.getPreviewSize().height});

        // unflatten replaces all earlier entries, and an empty values list yields null rather than
        // an empty list.
        p.unflatten("preview-size-values=;preview-frame-rate-values=");
        assertNull(p.get("a"));
        assertNull(p.getSupportedPreviewSizes());
        assertNull(p.getSupportedPreviewFrameRates());
    }

    @Test
    public void statusCrossesAParcelWhole() {
        HdmiRxInfo info = new HdmiRxInfo();
        // Each field gets a distinct value, so any swapped or skipped field in the write or read
        // order shows up in the comparison.
        info.sourceType = 1; info.colorSpace = 2; info.bitDepth = 3; info.hdcpState = 4; info.audioChannel = 5;
        info.timingIndex = 6; info.offsetX = 7; info.signalInfo = 8; info.flags = 9;
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        // Writing leaves the position at the end, so it must be rewound before reading.
        parcel.setDataPosition(0);
        HdmiRxInfo back = HdmiRxInfo.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, new int[] {back.sourceType, back.colorSpace, back.bitDepth,
                back.hdcpState, back.audioChannel, back.timingIndex, back.offsetX, back.signalInfo, back.flags});
        parcel.recycle();
    }
}
