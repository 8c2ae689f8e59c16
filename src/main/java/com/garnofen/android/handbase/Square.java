/*
 * Drawable that paints a fixed red filled rectangle with slightly rounded corners (radius 0.5)
 * from (15,50) to (55,75), 40 by 25 pixels, whatever bounds it is given.
 */
package com.garnofen.android.handbase;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class Square extends Drawable {
    private final Paint mPaint;
    private final RectF mRect;

    public Square() {
        mPaint = new Paint();
        mRect = new RectF();
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Paint settings are reapplied on every draw; with FILL style the stroke width has no
        // visible effect.
        mPaint.setARGB(0xff, 255, 0, 0);
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.FILL);
        mRect.left = 15;
        mRect.top = 50;
        mRect.right = 55;
        mRect.bottom = 75;
        canvas.drawRoundRect(mRect, 0.5f, 0.5f, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and colour filter requests are ignored, so the red colour never changes.
     */
    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}
}
