/*
 * Lets the user draw a 160 by 100 one-bit image held in a database field, shown at that size or
 * doubled to 320 by 200. getPixels must run first: it loads the field's bytes as a background
 * bitmap and records the app and field number. Each touch adds a point that onDraw replays as a
 * path over that background. Each finger lift renders the view back to 160 by 100 and writes it to
 * the field through savePixels.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View implements View.OnTouchListener {
    private static final String TAG = "DrawView";
    /**
     * Background image scaled to the display size; while null, onDraw shows only white and the
     * strokes.
     */
    Bitmap previoussaved = null;
    int redrawsaved = 1;

    /**
     * Every touch point since creation, in order; it is never cleared, so each redraw replays all
     * strokes.
     */
    private ArrayList<DrawPoint> points = new ArrayList<DrawPoint>();
    ArrayList<Path> _graphics = new ArrayList<Path>();
    ArrayList<Point> dotpoints = new ArrayList<Point>();
    Paint paint = new Paint();
    byte[] imagebitsarr;
    Path path;
    HanDBaseApp hbapp;
    int fieldnum;

    public DrawView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOnTouchListener(this);
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        /* first fill the entire area with white, then apply the image */
        Paint myPaint = new Paint(); // Initializes a new Paint instance
        myPaint.setColor(0xFFFFFFFF); // Sets the Paint Color
        myPaint.setStrokeWidth(10);
        // A layout height of exactly 200 selects the doubled 320 by 200 display, and any other
        // height the 160 by 100 one; getPixels and loadBitmapFromView apply the same test.
        if (getLayoutParams().height == 200)
            canvas.drawRect(0, 0, 320, 200, myPaint);
        else
            canvas.drawRect(0, 0, 160, 100, myPaint);

        Paint paint = new Paint(); // Initializes a new Paint instance
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFF000000);

        if (previoussaved != null) {
            canvas.drawBitmap(this.previoussaved, 0, 0, null);
        }
        Path path = new Path();

        // A start point opens a new subpath with moveTo and later points join it with lineTo, so
        // separate strokes stay unconnected.
        for (int i = 0; i < points.size(); i++) {
            DrawPoint currentPoint = points.get(i);
            if (currentPoint.start) {
                path.moveTo(currentPoint.p.x, currentPoint.p.y);
            } else {
                path.lineTo(currentPoint.p.x, currentPoint.p.y);
            }
        }

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(2);
        paint2.setColor(0xFF000000);

        canvas.drawPath(path, paint2);

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {  

        DrawPoint p = new DrawPoint((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Keeps a scrolling parent from taking over the gesture once a stroke begins.
            this.getParent().requestDisallowInterceptTouchEvent(true);
            p.start = true;
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
            break;
        case MotionEvent.ACTION_CANCEL:
            Log.d("TouchView", "On Touch cancelled.");
            break;
        }
        points.add(p);
        // hbapp and fieldnum are set only by getPixels, so it must have run before the first
        // finger lift.
        if (event.getAction() == MotionEvent.ACTION_UP)
            savePixels(hbapp, hbapp.currentdb, fieldnum); 
        invalidate();
        return true;
    }

    public void savePixels(HanDBaseApp hbapp, int whichdb, int whichfield) {
        /* save image data to database */
        Bitmap savedbitmap = loadBitmapFromView(this);

        int height = savedbitmap.getHeight();
        int width = savedbitmap.getWidth();

        byte[] newimage = new byte[16000];
        for (int i = 0; i < 16000; i++)
            newimage[i] = 0;
        // Bytes are stored column by column: the pixel at column y, row x goes to index y * 100 +
        // x, so column 3, row 7 lands at 307; getPixels reads the same layout.
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 100; x++) {
                int c = savedbitmap.getPixel(y, x);
                // A pixel counts as set when its red channel is 0, as in the black strokes; the
                // white fill has red 255 and leaves the byte 0.
                if (Color.red(c) == 0)
                    newimage[y * 100 + x] = 1;
            }
        hbapp.nativeLib.setImageValueOfFieldBeingEdited(whichdb, whichfield, newimage);
    }

    public void getPixels(HanDBaseApp hbapp, int whichdb, int whichfield) {
        this.hbapp = hbapp;
        this.fieldnum = whichfield;
        // Unset bytes become 0, a fully transparent ARGB_8888 pixel, so the white rectangle drawn
        // first in onDraw shows through.
        final int white = 0;
        final int black = 0xFF000000;
        Bitmap testbm = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        imagebitsarr = hbapp.nativeLib.getImageValueOfFieldBeingEdited(whichdb, whichfield);
        for (int i = 0; i < 160; i++) {
            for (int j = 0; j < 100; j++) {
                if (imagebitsarr[i * 100 + j] != 0)
                    testbm.setPixel(i, j, black);
                else
                    testbm.setPixel(i, j, white);
            }
        }
        if (this.getLayoutParams().height==200)
            this.previoussaved = Bitmap.createScaledBitmap(testbm, 320, 200, false);
        else
            this.previoussaved = Bitmap.createScaledBitmap(testbm, 160, 100, false);
            
        invalidate();
    }

    /**
     * One touch sample; start marks the first point of a stroke.
     */
    private class DrawPoint {
        public Point p;
        public boolean start = false;

        DrawPoint(int x, int y) {            
            this.p = new Point(x, y);           
        }
    }

    /**
     * Drawing the view runs onDraw at display size; the result is then scaled to 160 by 100, so
     * savePixels always reads the stored resolution.
     */
    public Bitmap loadBitmapFromView(View v) {
        Bitmap b;
        if (this.getLayoutParams().height==200)
            b = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        else
            b = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
       
        Canvas c = new Canvas(b);
        redrawsaved = 1;
        v.draw(c);
        Bitmap b2 = Bitmap.createScaledBitmap(b, 160, 100, false);
        return b2;
    }
}
