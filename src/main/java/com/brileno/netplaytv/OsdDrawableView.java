/*
 * Draws a fixed-size diagram: a black 245 by 140 dp frame, a light gray area inset 5 dp, and a red
 * highlight rectangle placed by percentages through setHighlightBounds. The three shapes are
 * painted in that order on every draw, so the highlight always sits on top.
 */
package com.brileno.netplaytv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public class OsdDrawableView extends View {

	
    private ShapeDrawable backgroundBox, innerBox, highlightBox;
    private float density;
	public OsdDrawableView( Context context, AttributeSet attrs)
    {
        super(context,attrs);
        density = context.getResources().getDisplayMetrics().density;
        innerBox = new ShapeDrawable(new RectShape());
        backgroundBox =  new ShapeDrawable(new RectShape());
        highlightBox =  new ShapeDrawable(new RectShape());
        innerBox.getPaint().setColor(Color.LTGRAY);
        backgroundBox.getPaint().setColor(Color.BLACK);
        highlightBox.getPaint().setColor(Color.RED);

		backgroundBox.setBounds( 0, 0, (int)(245*density), (int)(140*density));
		innerBox.setBounds(  (int)(5*density), (int)(5*density), (int)(240*density), (int)(135*density));

    }
	
	public void setHighlightBounds(int x0, int x1, int y0, int y1) {
		int width, height, xstart, ystart;
		width = 235;
		height = 130;

		xstart = 5; ystart = 5;

		// Percentages map onto the 235 by 130 dp inner area offset 5 dp, e.g. x0=50 gives
		// 50*235/100+5 = 122 dp after integer division, then density scales it to pixels.
		x0 = x0 * width / 100 + xstart;
		y0 =  y0 * height / 100 + ystart;
		x1 = x1 * width / 100 + xstart;
		y1 =  y1 * height / 100 + ystart;
		
		highlightBox.setBounds(  (int)(x0*density), (int)(y0*density), (int)(x1*density), (int)(y1*density));
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	backgroundBox.draw(canvas);
    	innerBox.draw(canvas);
    	highlightBox.draw(canvas);
    }
	
}
