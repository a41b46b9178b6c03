/*
 * Root layout that turns the back and home keys, or a rightward swipe starting at the left edge,
 * into a request to OverlayService to close its window. All other key and touch events pass on to
 * the normal dispatch.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class touchview extends RelativeLayout {
    static String TAG = "touchview";
    /**
     * Touch-down position, kept between the down and up events of one gesture.
     */
    private float downX,downY=0;
    private Context context;

    public touchview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void closeOverlay() {
        Intent servIntent = new Intent(context, OverlayService.class);
        servIntent.putExtra("closewin",true);
        context.startService(servIntent);
    }

    private void setup(Context context) {
        this.setWillNotDraw(false);
        this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        this.setFocusable(true);
        this.setEnabled(true);

        this.context = context;

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ke) {
        int keyCode = ke.getKeyCode();

        Log.d(TAG, "Key Dispatch called " + keyCode);

        // The key's down and up events both reach this branch and are consumed, so neither reaches
        // child views.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            closeOverlay();
            return true;
        } else {
            return super.dispatchKeyEvent(ke);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        Log.d(TAG, "Touch Dispatch called " + action);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if(action == MotionEvent.ACTION_UP) {
            float deltaX = event.getX() - downX;
            float deltaY = event.getY() - downY;

            // The downward test comes first, so a gesture that moves more than 150 px down never
            // closes, even from the left edge. A close needs a start within 30 px of the left edge
            // and more than 150 px to the right: down at x=10, up at x=200 gives deltaX 190 and
            // closes.
            if (deltaY > 150) {
                // swipe down
            } else if (deltaX > 150 && downX < 30) {
                closeOverlay();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

}
