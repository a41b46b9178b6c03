// A plain stand-in for the box's HDMI receiver (the device behind RtkHDMIRxManager). It shows no
// picture; it keeps the preview size and rate it is given and logs each call under the tag
// "RtkHDMIRx", so what the app asked of the receiver can be read back from the log.
package com.tordalia.hardware;

import android.util.Log;
import android.view.SurfaceHolder;

public class RtkHDMIRxManager {
    private static final String TAG = "RtkHDMIRx";
    /** What this receiver supports, and the size and rate it starts with. */
    private static final String CAPABILITIES = "preview-size-values=1920x1080,1280x720,720x480;"
            + "preview-frame-rate-values=60,50,30;preview-size=720x480;preview-frame-rate=30";

    private Size previewSize;
    private int previewFrameRate;
    private boolean audio = true;

    public static class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }
    }

    public RtkHDMIRxManager() {
    }

    /** Returns 0 when the receiver is opened. */
    public int open() {
        Log.d(TAG, "open");
        return 0;
    }

    /** Reports one connected source. A sourceType of -1 (HdmiRxInfo's default) means none. */
    public HdmiRxInfo getHDMIRxStatus() {
        HdmiRxInfo info = new HdmiRxInfo();
        // Always reports sourceType 0, so a source seems connected whatever is plugged in, whereas
        // the real receiver reports the actual HDMI input.
        info.sourceType = 0;
        Log.d(TAG, "getHDMIRxStatus sourceType=" + info.sourceType);
        return info;
    }

    /** The capability string, with the size and rate last set in place of the starting ones. */
    public HDMIRxParameters getParameters() {
        HDMIRxParameters params = new HDMIRxParameters();
        params.unflatten(CAPABILITIES);
        if (previewSize != null)
            params.setPreviewSize(previewSize.width, previewSize.height);
        if (previewFrameRate > 0)
            params.setPreviewFrameRate(previewFrameRate);
        return params;
    }

    public void setParameters(HDMIRxParameters params) {
        previewSize = params.getPreviewSize();
        previewFrameRate = params.getPreviewFrameRate();
        Log.d(TAG, "setParameters preview-size=" + (previewSize == null ? "none" : previewSize.width + "x" + previewSize.height)
                + " preview-frame-rate=" + previewFrameRate);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        Log.d(TAG, "setPreviewDisplay " + (holder == null ? "null" : "surface"));
    }

    /** Turns the picture and the sound on or off, during playback or for the next play. */
    public void setPlayback(boolean video, boolean audio) {
        this.audio = audio;
        Log.d(TAG, "setPlayback video=" + video + " audio=" + audio);
    }

    public void play() {
        Log.d(TAG, "play audio=" + audio);
    }

    public void stop() {
        Log.d(TAG, "stop");
    }

    public void release() {
        Log.d(TAG, "release");
    }
}
