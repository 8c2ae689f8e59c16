/*
 * A transparent, non-focusable overlay that draws up to nine black anti-aliased straight lines
 * held in four parallel coordinate arrays. Callers add lines with AddLine and remove them all with
 * ClearAllLines; both request a redraw, and onDraw draws entries 0 to linecount - 1.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class AlignLinesView extends View {
    HanDBaseApp app;
    HanDBaseApp hbapp;

    int fieldnum;
    int shapetype;

    int backgroundred;
    int backgroundgreen;
    int backgroundblue;

    int textred;
    int textgreen;
    int textblue;

    int bordertype;

    int width;
    int height;

    float SIZEFACTOR;

    int fontval;

    Path path;

    Paint paint = new Paint();

    int linecount = 0;

    /**
     * Parallel arrays: index i of each one holds one end coordinate of line i.
     */
    int[] linex1 = new int[10];
    int[] linex2 = new int[10];
    int[] liney1 = new int[10];
    int[] liney2 = new int[10];

    private static final String TAG = "AlignLines";

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw all of the lines
        for (int i = 0; i < linecount; i++) {
            canvas.drawLine(linex1[i], liney1[i], linex2[i], liney2[i], paint);
        }
    }

    public AlignLinesView(Context context) {
        super(context);

        setFocusable(false);
        setFocusableInTouchMode(false);

        setBackgroundColor(Color.TRANSPARENT);

        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);


    }

    public void ClearAllLines() {
        // Resets only the count. The old coordinates stay in the arrays but are never drawn, since
        // onDraw stops at linecount.
        linecount = 0;
        invalidate();
    }

    public void AddLine(int x1, int y1, int x2, int y2) {

        // Only nine lines are kept. Once linecount reaches 9, further calls are dropped without a
        // redraw.
        if (linecount < 9) {
            linex1[linecount] = x1;
            linex2[linecount] = x2;
            liney1[linecount] = y1;
            liney2[linecount] = y2;

            linecount++;

            invalidate();
        }
    }

}
