/*
 * Wraps an RtkHDMIRxManager so the HDMI input can be previewed in a SurfaceView that this class
 * adds to and removes from a caller's frame. Callers place the surface with attachSurface or
 * layoutVideoWall. start then opens the receiver once, picks the size and rate, and begins play.
 * stop halts play but keeps the receiver, and release drops both the receiver and the surface. The
 * playing flag links the methods: surface swaps and audio changes reach the receiver at once only
 * while it is set, and every receiver call logs its errors instead of throwing them.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordalia.hardware.HDMIRxParameters;
import com.tordalia.hardware.HdmiRxInfo;
import com.tordalia.hardware.RtkHDMIRxManager;

import java.util.List;

/**
 * Shows the box's HDMI input in a SurfaceView inside a frame. The receiver is created and opened
 * on the first start and kept until release.
 */
public class HdmiOverlay {
    private final static String TAG = "HdmiOverlay";
    private Context savedContext;
    private FrameLayout theview;
    /**
     * Elevation given to every surface this class creates.
     */
    private float Zval;
    /**
     * When true, each new surface is placed in the media-overlay Z layer.
     */
    private boolean mediaOverlay;
    private SurfaceView surfv;
    /**
     * Null until start opens it and again after release; an open failure leaves it null, so the
     * next start tries again from scratch.
     */
    private RtkHDMIRxManager receiver;
    private boolean audioEnabled;
    /**
     * True only from a successful play until the next stop or release; it guards the calls that
     * need a running receiver.
     */
    private boolean playing;

    /**
     * owner is the Activity or Service that shows the window; the views are made with context, so
     * owner is not kept. Nothing is created until attachSurface or start.
     */
    public HdmiOverlay(Context context, FrameLayout frame, float elevation, boolean mediaOverlay, Context owner) {
        savedContext = context;
        theview = frame;
        Zval = elevation;
        this.mediaOverlay = mediaOverlay;
        surfv = null;
        receiver = null;
        audioEnabled = true;
        playing = false;
    }

    /**
     * Replaces the SurfaceView with a new one; while playing, the receiver is given the new one.
     */
    private void newSurface(ViewGroup.LayoutParams lp) {
        // Removing the old view first keeps at most one surface from this class in the frame.
        if (surfv != null)
            theview.removeView(surfv);
        surfv = new SurfaceView(savedContext);
        surfv.setLayoutParams(lp);
        surfv.setElevation(Zval);
        if (mediaOverlay)
            surfv.setZOrderMediaOverlay(true);
        theview.addView(surfv);
        // A playing preview is moved to the new holder so video keeps running across a relayout;
        // when stopped, start picks up the current surface later.
        if (playing && receiver != null) {
            try {
                receiver.setPreviewDisplay(surfv.getHolder());
            } catch (Exception e) {
                Log.e(TAG, "Surface change failed " + e.toString());
            }
        }
    }

    public void attachSurface() {
        // Full-frame surface; start calls this itself when no surface has been placed.
        newSurface(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The new surface is sized w by h and offset by x,y through translation inside the frame.
     */
    public void layoutVideoWall(int x, int y, int w, int h) {
        // The LayoutParams carry only width and height, so the frame places the surface at its
        // origin and the translation then shifts it; for example x=960, y=0, w=960, h=540 fills
        // the top-right quarter of a 1920x1080 frame.
        newSurface(new ViewGroup.LayoutParams(w, h));
        surfv.setTranslationX(x);
        surfv.setTranslationY(y);
    }

    /**
     * Takes effect at once while playing, otherwise at the next start.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (playing && receiver != null) {
            try {
                // The first argument stays true, as in start; only the audio flag changes.
                receiver.setPlayback(true, audioEnabled);
            } catch (Exception e) {
                Log.e(TAG, "Audio change failed " + e.toString());
            }
        }
    }

    /**
     * Plays at the largest preview size (by area) and the highest frame rate the receiver lists;
     * a missing list keeps the receiver's current value. Any failure is logged and leaves the
     * window stopped.
     */
    public void start() {
        try {
            if (receiver == null) {
                RtkHDMIRxManager rx = new RtkHDMIRxManager();
                int rc = rx.open();
                // On a non-zero code the half-made receiver is released and the field stays null,
                // so a later start opens a fresh one.
                if (rc != 0) {
                    Log.e(TAG, "HDMI receiver open failed " + rc);
                    rx.release();
                    return;
                }
                receiver = rx;
            }
            // A second start while playing stops first; any exception after this point leaves
            // playing false, which matches the stopped receiver.
            if (playing) {
                receiver.stop();
                playing = false;
            }

            // The status is only logged; a null status does not stop the start.
            HdmiRxInfo info = receiver.getHDMIRxStatus();
            if (info != null)
                Log.d(TAG, "HDMI status source " + info.sourceType + " colour space " + info.colorSpace
                        + " depth " + info.bitDepth + " hdcp " + info.hdcpState + " audio " + info.audioChannel
                        + " timing " + info.timingIndex);
            else
                Log.d(TAG, "HDMI status unknown");

            HDMIRxParameters params = receiver.getParameters();
            List<RtkHDMIRxManager.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                RtkHDMIRxManager.Size best = null;
                for (RtkHDMIRxManager.Size s : sizes) {
                    // Areas are multiplied as long so large sizes cannot overflow int, and ties
                    // keep the earlier entry; for example 1920x1080 (2073600) beats 1280x720
                    // (921600).
                    if (best == null || (long) s.width * s.height > (long) best.width * best.height)
                        best = s;
                }
                params.setPreviewSize(best.width, best.height);
            }
            List<Integer> rates = params.getSupportedPreviewFrameRates();
            if (rates != null) {
                // Starts from the first entry and keeps any larger one, so [24, 60, 30] sets 60.
                int best = rates.get(0);
                for (int r : rates) {
                    if (r > best)
                        best = r;
                }
                params.setPreviewFrameRate(best);
            }
            // The chosen values reach the receiver only through this call; the log line reads them
            // back from params by key.
            receiver.setParameters(params);
            Log.d(TAG, "Preview " + params.get("preview-size") + " at " + params.get("preview-frame-rate"));

            // With no surface placed yet, a full-frame one is made, so play always has a holder.
            if (surfv == null)
                attachSurface();
            receiver.setPreviewDisplay(surfv.getHolder());
            receiver.setPlayback(true, audioEnabled);
            receiver.play();
            playing = true;
        } catch (Exception e) {
            Log.e(TAG, "HDMI start failed " + e.toString());
        }
    }

    public void stop() {
        if (playing && receiver != null) {
            try {
                receiver.stop();
            } catch (Exception e) {
                Log.e(TAG, "HDMI stop failed " + e.toString());
            }
        }
        // Cleared even when the receiver's stop throws, so later calls treat the overlay as
        // stopped.
        playing = false;
    }

    public void release() {
        // The receiver is halted before it is released. Both fields are then cleared, so a later
        // start opens a new receiver and attaches a new full-frame surface.
        stop();
        if (receiver != null) {
            try {
                receiver.release();
            } catch (Exception e) {
                Log.e(TAG, "HDMI release failed " + e.toString());
            }
            receiver = null;
        }
        if (surfv != null) {
            theview.removeView(surfv);
            surfv = null;
        }
    }
}
