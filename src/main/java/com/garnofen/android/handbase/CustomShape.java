/*
 * View that draws a single outline shape in the background colour: a rectangle border when
 * shapetype is 1, or a diagonal line from the top-left to the bottom-right when it is 0, and
 * nothing for any other value. Unlike CustomButton, it sizes the drawing from the width and height
 * fields, so setDimensions must be called first; with the default zero size nothing visible is
 * drawn.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class CustomShape extends View {
	private static final String TAG = "CustomShape";
	int fieldnum;
	int width;
	int height;
	/**
	 * 0 diagonal line, 1 rectangle outline; other values draw nothing.
	 */
	int shapetype;
	int bordertype,backgroundred,backgroundgreen,backgroundblue,textred,textgreen,textblue,fontval;
	Paint paint;
	Path path;
	HanDBaseApp hbapp;	
	HanDBaseApp app;
    float SIZEFACTOR;

	/** Constructor for a custom drawn shape */
	public CustomShape(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);  
		setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
	}

	@Override
	/** Determine what to draw on the screen */
	public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (shapetype == 1) {
				Paint borderPaint = new Paint();	  
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);
				borderPaint.setAntiAlias(true);
				borderPaint.setColor(Color.argb(255,backgroundred,backgroundgreen,backgroundblue));
				// The rectangle ends at width-1 and height-1 so its right and bottom edges fall
				// inside the view.
				canvas.drawRect(0,0,width-1,height-1, borderPaint );	    		
			}
			else if (shapetype == 0) {
				Paint borderPaint = new Paint();	  
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);
				borderPaint.setAntiAlias(true);
				borderPaint.setColor(Color.argb(255,backgroundred,backgroundgreen,backgroundblue));
				canvas.drawLine(0,0,width,height,borderPaint);
			}

	}
	
	void setApplication (HanDBaseApp appin) {
		app = appin;	
	}

	/** Set the shape size */
	public void setDimensions (int widthin,int heightin) {
		height=heightin;
		width=widthin;
		invalidate();
	}
		
	/** Set the background color */
	public void setBackgroundColor (int redcol,int greencol, int bluecol) {
		backgroundred=redcol;
		backgroundblue=bluecol;
		backgroundgreen=greencol;
		invalidate();
	}
	
	/** Set the text color */
	public void setTextColor(int redcol,int greencol,int bluecol) {
		textred=redcol;
		textblue=bluecol;
		textgreen = greencol;
		invalidate();
	}
	/**
	 * Selects which shape onDraw draws and redraws the view.
	 */
	public void setShape(int shapein) {
		  shapetype = shapein;
		  invalidate();
	}
}
