/*
 * Custom-drawn button view. It fills its area with a vertical gradient of the background colour,
 * draws an optional rounded or square border, and centres a caption in a chosen font size. A touch
 * shows a flat grey pressed state and, when the finger lifts, passes the view id to a registered
 * PressCallback. Each setter stores its value and calls invalidate. Drawing reads the size from
 * getLayoutParams, so layout params, the caption and setApplication must all be set before the
 * first draw, since setFontAttr reads font codes from app.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

public class CustomButton extends View implements View.OnTouchListener {
	private static final String TAG = "CustomButton";
	int fieldnum;
	int width;
	int height;
	/**
	 * bordertype codes: 0 none, 1 small rounded, 2 large rounded, 3 rectangle.
	 */
	int bordertype,backgroundred,backgroundgreen,backgroundblue,textred,textgreen,textblue,fontval;
	String captionvalue;
	Paint paint;
	Path path;
	HanDBaseApp hbapp;	
	HanDBaseApp app;
	/**
	 * Scale factor applied to the base point sizes in setFontAttr.
	 */
	float SIZEFACTOR;

	/** Constructor for a custom drawn button */
	public CustomButton(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);  
		setBackgroundColor(Color.TRANSPARENT);
		// The view handles its own touches through onTouch.
		setOnTouchListener(this);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);

	}
	/**
	 * 1 while a finger is down, which switches onDraw to the pressed colour.
	 */
	int fingerdown=0;

	/** Optional click support */
	public interface PressCallback {
		public void onPress(int id);
	}

	/**
	 * Stays null until registerOnPress is called; presses are then not reported.
	 */
	private PressCallback callback = null;  // this will hold the callback

	/** Call this if you want to receive click callbacks */
	public void registerOnPress(PressCallback cb) { 
		callback = cb; 
	}
	
	@Override
	/** Determine what to draw on the screen */
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint myPaint;
		Rect myRect;
		RectF myRect2;
		LinearGradient linearGrad;
	    
	    myPaint = new Paint(); 
	    myPaint.setStyle(Paint.Style.FILL); 
	    // Pressed state uses flat grey with no gradient.
	    if (fingerdown == 1) {
	    	myPaint.setColor(Color.argb(255, 100, 100, 100));	    	
	    }
	    else {
	    	myPaint.setColor(Color.argb(255, backgroundred, backgroundgreen, backgroundblue));
			// Fades from alpha 100 at the top to fully opaque at the bottom; with red (255,0,0),
			// the top is drawn at about 39% opacity.
			linearGrad = new LinearGradient(0, 0, 0, getLayoutParams().height, Color.argb(100,backgroundred,backgroundgreen,backgroundblue),Color.argb(255,backgroundred, backgroundgreen, backgroundblue),Shader.TileMode.CLAMP);
			myPaint.setDither(true);
			myPaint.setShader(linearGrad);
		}
	    myPaint.setStrokeWidth(10);
	    // 0=no border, 1=small rounded, 2=large rounded, 3=rectangle
	    if (bordertype == 0) {
		    myRect = new Rect(0,0,getLayoutParams().width,getLayoutParams().height); 
		    canvas.drawRect(myRect, myPaint);
	    }
	    else if (bordertype == 1) {
	    	// The inset equals half the border stroke width: the 2 px stroke centred on x=1 covers
	    	// 0 to 2, so the outline stays inside the view.
	    	myRect2 = new RectF(1,1,getLayoutParams().width-1,getLayoutParams().height-1);
	    	canvas.drawRoundRect(myRect2, 20, 20, myPaint);
	    }
	    else if (bordertype == 2) {
	    	// Same rule for type 2: the 4 px stroke centred at 2 covers 0 to 4.
	    	myRect2 = new RectF(2,2,getLayoutParams().width-2,getLayoutParams().height-2);
	    	canvas.drawRoundRect(myRect2, 30, 30, myPaint);
	    }
	    else if (bordertype == 3) {
	    	myRect = new Rect(0,0,getLayoutParams().width,getLayoutParams().height); 
	    	canvas.drawRect(myRect, myPaint);
	    }
	    
	    // Outlines are drawn after the fill so they sit on top of it.
	    if (bordertype != 0) {	    	
	    	if (bordertype == 1) {
	    		Paint borderPaint = new Paint();	  
	    		borderPaint.setStyle(Paint.Style.STROKE);
	    		borderPaint.setStrokeWidth(2);
	    		borderPaint.setAntiAlias(true);
	    		borderPaint.setColor(Color.DKGRAY);
	    		RectF rect2 = new RectF(1,1,getLayoutParams().width-1,getLayoutParams().height-1);
	    		canvas.drawRoundRect(rect2, 20, 20, borderPaint );	    		
	    	}
	    	else if (bordertype == 2) {
	    		Paint borderPaint = new Paint();	  
	    		borderPaint.setStyle(Paint.Style.STROKE);
	    		borderPaint.setStrokeWidth(4);
	    		borderPaint.setAntiAlias(true);
	    		borderPaint.setColor(Color.DKGRAY);
	    		RectF rect2 = new RectF(2,2,getLayoutParams().width-2,getLayoutParams().height-2);
	    		canvas.drawRoundRect(rect2, 30, 30, borderPaint );	    		
	    	}
	    	else if (bordertype == 3) {
	    		Paint borderPaint = new Paint();
	    		myRect = new Rect(0,0,getLayoutParams().width,getLayoutParams().height);	 
	    		borderPaint.setStyle(Paint.Style.STROKE);
	    		borderPaint.setAntiAlias(true);
	    		borderPaint.setStrokeWidth(2);
	    		borderPaint.setColor(Color.DKGRAY);
	    		canvas.drawRect(myRect, borderPaint);
	    	}

	    }
	
		Paint textPaint = new Paint();
		textPaint.setColor(Color.argb(255,textred,textgreen,textblue));
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Needs app from setApplication, because the font codes are read from it.
		setFontAttr(textPaint);
	    // center the text based on the width
	    int xPos = getLayoutParams().width/2; 
	    // center the text based on the height
	    int yPos = (int) ((getLayoutParams().height/2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;   
	    canvas.drawText(captionvalue, 0, captionvalue.length(), xPos, yPos, textPaint);		

	}
	
	void setApplication (HanDBaseApp appin) {
		app = appin;	
	}
	/* Set the font for this text box */
	void setFontAttr(Paint control) {		
		// Base sizes in points are multiplied by SIZEFACTOR, for example largeFont 11 × 2.0 = 22
		// px text size. Only boldFont and largeBoldFont change the typeface; unknown codes get
		// size 8.
		if ((fontval == app.stdFont) || (fontval == app.symbol11Font)) {
			float adjustedforsize = 8;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);			
			control.setTextSize(fontsize);
		}
		else if (fontval == app.boldFont) {
			float adjustedforsize = 8;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setTextSize(fontsize);	        
	        control.setAntiAlias(true);			
			control.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		}
		else if (fontval == app.largeFont) {
			float adjustedforsize = 11;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);			
			control.setTextSize(fontsize);	        
		}
		else if (fontval == app.symbolFont) {
			float adjustedforsize = 7;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);			
			control.setTextSize(fontsize);
		}
		else if (fontval == app.symbol7Font) {
			float adjustedforsize = 8;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);			
			control.setTextSize(fontsize);
		}
		else if (fontval == app.ledFont) {
			float adjustedforsize = 13;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);			
			control.setTextSize(fontsize);
		}
		else if (fontval == app.largeBoldFont) {
			float adjustedforsize = 11;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);			
			control.setTextSize(fontsize);
			control.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));	        
		}
		// this is default
		else {
			float adjustedforsize = 8;
			float fontsize = adjustedforsize*SIZEFACTOR;
			control.setAntiAlias(true);
			control.setTextSize(fontsize);
		}
	}

	/** Set the button size */
	public void setDimensions (int widthin,int heightin) {
		height=heightin;
		width=widthin;
		invalidate();
	}
	
	/** Set the border style */
	public void setBorderType (int bordertypein) {
		bordertype=bordertypein;
		invalidate();
	}
	
	/** Set the background color */
	public void setBackgroundColor (int redcol,int greencol, int bluecol) {
		backgroundred=redcol;
		backgroundblue=bluecol;
		backgroundgreen=greencol;
		invalidate();
	}
	
	/** Set the button caption */
	public void setCaption(String captionin) {
		captionvalue = captionin;
		invalidate();
	}
	
	/** Set the color of the button caption */
	public void setTextColor(int redcol,int greencol,int bluecol) {
		textred=redcol;
		textblue=bluecol;
		textgreen = greencol;
		invalidate();
	}
	
	/** Set the font for the button caption */
	public void setFontAttr(int fontsetting,float sizefactorin) {
		fontval = fontsetting;
		SIZEFACTOR = sizefactorin;
		invalidate();
	}
	@Override
    /** Shows the pressed state and reports a press when the finger is lifted */
    public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every event, so the view keeps receiving the rest of the
		// gesture, including ACTION_UP.
		super.onTouchEvent(event);      
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:   // finger up, report the press
                fingerdown=0;
				invalidate();
			   if (callback != null) {
				    callback.onPress(getId());  // trigger the callback
			   }
               break;
        case MotionEvent.ACTION_DOWN:  // finger down, show pressed state
        	 fingerdown=1;
             invalidate();
             break;
        // A cancelled gesture clears the pressed look without calling the callback.
        case MotionEvent.ACTION_CANCEL:  // touch cancelled, clear pressed state
        	 fingerdown=0;
             invalidate();
             break;
        default:
        	break;
        }
        return true;
    }    	
}
