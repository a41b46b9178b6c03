/*
 * Draws a fixed 245 by 140 dp black frame with a light grey box inside it, and on top any of 16
 * coloured rectangles that setTile has placed. setTile and hideAll only change bounds and flags.
 * The changes show at the next draw, which this class does not request.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of a tile layout: up to 16 windows inside the same frame and box as OsdDrawableView,
 * each in its own colour.
 */
public class TileDrawableView extends View {

    private ShapeDrawable backgroundBox, innerBox;
    private ShapeDrawable[] tiles = new ShapeDrawable[16];
    /**
     * Which tiles onDraw paints; hideAll clears these flags and leaves the bounds as they were.
     */
    private boolean[] shown = new boolean[16];
    private float density;

    public TileDrawableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        innerBox = new ShapeDrawable(new RectShape());
        backgroundBox = new ShapeDrawable(new RectShape());
        innerBox.getPaint().setColor(0xFFCCCCCC);
        backgroundBox.getPaint().setColor(0xFF000000);
        for (int i = 0; i < 16; i++) {
            tiles[i] = new ShapeDrawable(new RectShape());
            // Hues 22.5 degrees apart tell neighbouring windows apart.
            tiles[i].getPaint().setColor(Color.HSVToColor(new float[]{i * 22.5f, 0.8f, 0.8f}));
        }

        // Sizes are in dp multiplied by density, so at density 2 the frame is 490 by 280 pixels.
        backgroundBox.setBounds(0, 0, (int) (245 * density), (int) (140 * density));
        // A 5 dp black border on every side leaves a 235 by 130 dp box, which is the area that
        // setTile's percentages refer to.
        innerBox.setBounds((int) (5 * density), (int) (5 * density), (int) (240 * density), (int) (135 * density));
    }

    /**
     * Shows window index (0–15) at percentages 0–100 of the inner box, mapped as
     * OsdDrawableView.setHighlightBounds does. Each window is inset by 1 dp so adjoining windows
     * stay apart.
     */
    public void setTile(int index, int x1, int x2, int y1, int y2) {
        // Integer maths in dp: x1=50 gives 50*235/100+5 = 122 and x2=100 gives 240, so the tile
        // covers the right half of the box, drawn at 123 to 239 dp after the inset; the division
        // truncates.
        x1 = x1 * 235 / 100 + 5;
        x2 = x2 * 235 / 100 + 5;
        y1 = y1 * 130 / 100 + 5;
        y2 = y2 * 130 / 100 + 5;
        tiles[index].setBounds((int) ((x1 + 1) * density), (int) ((y1 + 1) * density), (int) ((x2 - 1) * density), (int) ((y2 - 1) * density));
        shown[index] = true;
    }

    public void hideAll() {
        for (int i = 0; i < 16; i++)
            shown[i] = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front: frame, box, then tiles in index order, so a higher index covers a
        // lower one where they overlap.
        backgroundBox.draw(canvas);
        innerBox.draw(canvas);
        for (int i = 0; i < 16; i++) {
            if (shown[i])
                tiles[i].draw(canvas);
        }
    }
}
