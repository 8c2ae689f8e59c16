/*
 * Draws one tab button as a filled, outlined shape with two rounded corners on one side, puts a
 * centered caption on it, and reports a tap to a registered callback. Setters store size,
 * direction, selection, colors, caption and font settings, then invalidate. Only the size,
 * direction and selection setters set refreshpath, so the next onDraw rebuilds tabpath through
 * createPath before filling and stroking it. setApplication and setCaption must be called before
 * the first draw, and the view needs layout params, because onDraw and setFontAttr read all three.
 * onTouch keeps fingerdown in step with the gesture so the tab draws gray while pressed.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

public class CustomTab extends View implements View.OnTouchListener
{
	private static final String TAG = "CustomTab";
	/**
	 * Outer size of the tab shape in pixels, set by setDimensions; createPath insets it by one
	 * pixel on each side.
	 */
	int width=2;
	int height=2;
	/**
	 * 1 means tabpath is stale and onDraw must rebuild it; the size, direction and selection
	 * setters set it back to 1.
	 */
	int refreshpath=1;
	/**
	 * 1 from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, onDraw fills with gray
	 * instead of the background color.
	 */
	int fingerdown=0;
	/**
	 * Stays null until registerOnPress is called, and ACTION_UP skips the call while it is null.
	 */
	private TabPressCallback callback = null;
	public interface TabPressCallback
	{
		void onPress(int id);
	}	
	/**
	 * Reused between draws; createPath resets it before adding new segments.
	 */
	Path tabpath;
	int direction=0; // 0=rounded top,1=rounded bottom,2=rounded right,3=rounded left
	/**
	 * 0 draws a closed outline; any other value leaves the base edge unstroked.
	 */
	int selected=0;
	Paint paint;	
	Path path;
	
	int backgroundred;
	int backgroundgreen;
	int backgroundblue;
	
	int textred;
	int textgreen;
	int textblue;
	int bordertype;
	int fontval;
	/**
	 * Multiplier for the caption size; setFontAttr(Paint) scales it by a per-font factor.
	 */
	float SIZEFACTOR;
	/**
	 * Read by setFontAttr(Paint) for its font constants, so it must be set through setApplication
	 * before the view draws.
	 */
	HanDBaseApp app;
	
	String captionvalue;
	int fieldnum;
	HanDBaseApp hbapp;
	
	public CustomTab(Context context)
	{
		super(context);
	     setFocusable(true);
	     setFocusableInTouchMode(true);
	     // This is View's own one-argument setBackgroundColor, which keeps the view transparent
	     // outside the shape; the three-int overload below only stores the fill color used by
	     // onDraw.
	     setBackgroundColor(Color.TRANSPARENT);
	     this.setOnTouchListener(this);
	     paint = new Paint();
	     paint.setColor(Color.BLACK);
	     paint.setAntiAlias(true);
	     tabpath = new Path();
	}
	
	public void registerOnPress(TabPressCallback in)
	{
		callback = in;
	}
	
	/**
	 * Rebuilds tabpath from width, height, direction and selected. Each corner is a quarter arc on
	 * an oval that covers one quarter of the inset rect. Example with width 100 and height 40: the
	 * rect is (1,1,99,39), so midx is 50 and midy is 20. Each oval is then 49 by 19, which gives
	 * corners with radii of 24.5 by 9.5.
	 */
	public void createPath()
	{
		float radius = 7;
		
		
		// The one-pixel inset keeps the one-pixel stroke inside the view bounds.
		RectF rrect = new RectF(1,1,width-1,height-1);
		
		tabpath.reset();
		
		// These locals hide the fields and hold the inset size, which is two less than the field
		// values.
		float width = rrect.width();
		float height = rrect.height();
		 
		if(radius>width/2)
			radius = width/2;
		
		if(radius >height/2)
			radius = height/2;
		
		// Its starting bounds are replaced by set before every arcTo, but building it still calls
		// getLayoutParams, so the view must have layout params here.
		RectF curverect = new RectF(2,2,getLayoutParams().width-2,getLayoutParams().height-2);
		
	    float minx = RectGetMinX(rrect), midx = RectGetMidX(rrect), maxx = RectGetMaxX(rrect);
	    float miny = RectGetMinY(rrect), midy = RectGetMidY(rrect), maxy = RectGetMaxY(rrect);
	    // When selected, the edge joining the content stays open
	    switch(direction)
	    {
	    	case 0: // Vertical UP
	    	{
	    		// Starts at bottom-left, runs up the left side to mid height, curves to the top,
	    		// crosses, curves down the right side and ends at bottom-right.
	    		tabpath.moveTo(minx,maxy);
	    		tabpath.lineTo(minx,midy);
	    		curverect.set(minx,miny,midx,midy);
	    		 // Because forceMoveTo is not set, arcTo adds a line from the current point to the
	    		 // start of the arc, which joins the straight edges to the curves.
	    		 tabpath.arcTo(curverect, 180, 90);
		    	tabpath.lineTo(midx,miny);
	    		curverect.set(midx,miny,maxx,midy);
		        tabpath.arcTo(curverect, 270, 90);
		    	tabpath.lineTo(maxx,maxy);
		    	// A fill treats an open contour as closed, so selection changes only the stroked
		    	// outline, not the filled area.
		    	if(selected==0)
		    	{
		    		tabpath.lineTo(minx,maxy);
		    		tabpath.close();
		    	}
		    	else
		    	{
		    		tabpath.moveTo(minx,maxy);
		    	}
	    		break;
	    	}
	    	case 1: // Vertical DOWN
	    	{
	    		// Mirror of case 0: it starts at top-right, rounds the two bottom corners and ends
	    		// at top-left, with the top edge as the base.
	    		tabpath.moveTo(maxx,miny);
	    		tabpath.lineTo(maxx,midy);
	    		curverect.set(midx,midy,maxx,maxy);
	    		tabpath.arcTo(curverect,0,90);
		    	tabpath.lineTo(midx,maxy);
	    		curverect.set(minx,midy,midx,maxy);
 		        tabpath.arcTo(curverect, 90, 90);
		    	tabpath.lineTo(minx,miny);
		    	if(selected==0)
		    	{		    		
		    		tabpath.lineTo(maxx,miny);
		    		tabpath.close();
		    	}
		    	else
		    	{
		    		tabpath.moveTo(maxx,miny);		    		
		    	}
	    		break;
	    	}
	    	case 2: // Horizontal -- rounded on the right
	    	{
	    		// Starts at top-left and rounds both right corners, with the left edge as the
	    		// base.
	    		tabpath.moveTo(minx,miny);
	    		tabpath.lineTo(midx,miny);
	    		curverect.set(midx,miny,maxx,midy);
	    		tabpath.arcTo(curverect, 270, 90);
		    	tabpath.lineTo(maxx,midy);
	    		curverect.set(midx,midy,maxx,maxy);
	    		tabpath.arcTo(curverect,0,90);
	    		tabpath.lineTo(minx,maxy);
		    	if(selected==0)
		    	{		    		
		    		tabpath.lineTo(minx,miny);
		    		tabpath.close();
		    	}
		    	else
		    	{
		    		tabpath.moveTo(minx,miny);
		    	}   
	    		break;
	    	}
	    	case 3: // Horizontal -- rounded on the left
	    	{
	    		// Starts at bottom-right and rounds both left corners, with the right edge as the
	    		// base.
	    		tabpath.moveTo(maxx,maxy);
	    		tabpath.lineTo(midx,maxy);
	    		curverect.set(minx,midy,midx,maxy);
	    		tabpath.arcTo(curverect,90,90);
	    		tabpath.lineTo(minx,midy);
	    		curverect.set(minx,miny,midx,midy);
	    		tabpath.arcTo(curverect,180,90);	    		
	    		tabpath.lineTo(maxx,miny);
		    	if(selected==0)
		    	{		    		
		    		tabpath.lineTo(maxx,maxy);
		    		tabpath.close();
		    	}
		    	else
		    	{
		    		tabpath.moveTo(maxx,maxy);
		    	}   
	    		break;
	    	}
	    	// Any other direction leaves tabpath empty after the reset, so only the caption is
	    	// drawn.
	    	default:
	    		break;
	    }
	}
	
    /**
     * These accessors give the edges and centers of a RectF, and createPath uses them to name its
     * reference points.
     */
    public float RectGetMinX(RectF rrect) {
    	return rrect.left;
	}

	public float RectGetMidX(RectF rrect) {
		
		return rrect.centerX();
	}
	
	public float RectGetMaxX(RectF rrect) {
			
		return rrect.right;
	}
	
	public float RectGetMinY(RectF rrect) {
		return rrect.top;	
	}
	
	public float RectGetMidY(RectF rrect) {

		return rrect.centerY();
	}

	public float RectGetMaxY(RectF rrect) {

		return rrect.bottom;
	}	

	@Override
	public void onDraw(Canvas canvas)
	{
		        super.onDraw(canvas);
		        
		        // The path is rebuilt here and not in the setters, so several setter calls before
		        // one frame cost only one rebuild.
		        if(refreshpath==1)
		        {
		        	createPath();
		        	refreshpath=0;
		        }
		        
		        Paint fillPaint = new Paint();
		        // The pressed gray replaces the configured background only while the finger is
		        // down.
		        if(fingerdown==1)
		        {
		        	fillPaint.setColor(Color.argb(0xFF,100,100,100));		        	
		        }
		        else
		        {
		        	fillPaint.setColor(Color.argb(0xFF, backgroundred, backgroundgreen, backgroundblue));
		        }
		        fillPaint.setStyle(Paint.Style.FILL);
		        fillPaint.setStrokeWidth(0);
		        
		        Paint strokePaint = new Paint();
		        strokePaint.setColor(Color.BLACK);
		        strokePaint.setStyle(Paint.Style.STROKE);
		        strokePaint.setStrokeWidth(1);
		        strokePaint.setAntiAlias(true);
		        strokePaint.setPathEffect(null);
		        
		        // The fill is drawn first so the black outline sits on top of it.
		        canvas.drawPath(tabpath,fillPaint);

		        canvas.drawPath(tabpath,strokePaint);
		        
		        Paint textPaint = new Paint();
		        
		        textPaint.setColor(Color.argb(255, textred, textgreen, textblue));
		        
		        textPaint.setTextAlign(Paint.Align.CENTER);

		        // Calls the Paint overload, which sets text size, anti-aliasing and maybe a bold
		        // typeface from fontval.
		        setFontAttr(textPaint);
		        
		        int xPos = (getLayoutParams().width/2);
		        // ascent is negative, so this moves the baseline down to center the glyphs.
		        // Example: height 40, ascent -12 and descent 3 give 20 + 4.5, which truncates to
		        // 24. The caption uses the layout-params size while the shape uses the width and
		        // height fields, so the two line up only when these sizes match.
		        int yPos = (int) ((getLayoutParams().height/2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

		        // captionvalue has no default, so setCaption must run before the first draw.
		        canvas.drawText(captionvalue,0,captionvalue.length(),xPos,yPos,textPaint);
		        
	    }
    
        void setApplication(HanDBaseApp appin)
        {
     	   app = appin;
        }
        /**
         * Size is SIZEFACTOR times 4 for standard, bold, symbol7, symbol11 and any unmatched
         * value, 5.5 for large and large bold, 3.5 for symbol and 6.5 for led. Example: a
         * SIZEFACTOR of 4 gives 16 for the standard font and 22 for the large font.
         */
        void setFontAttr(Paint control)
        {
        	float fontsize=0;

        	if(fontval==app.stdFont || fontval==app.symbol11Font)
        	{
        		fontsize = SIZEFACTOR*4;
           		control.setAntiAlias(true);
           		control.setTextSize(fontsize);
        	}
        	else
        	{
        		if(fontval==app.boldFont)
        		{
        			fontsize = SIZEFACTOR * 4;
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);            					
        			control.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        		}
        		else if (fontval==app.largeFont)
        		{
        			fontsize = SIZEFACTOR * 5.5f;
        			
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);
        		}
        		else if (fontval==app.symbolFont)
        		{
        			fontsize = SIZEFACTOR * 3.5f;
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);
        		}
        		else if (fontval==app.symbol7Font)
        		{
        			fontsize = SIZEFACTOR * 4;
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);
        		}
        		else if (fontval==app.ledFont)
        		{
        			fontsize = SIZEFACTOR * 6.5f;
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);
        		}
        		else if(fontval==app.largeBoldFont)
        		{
        			fontsize = SIZEFACTOR * 5.5f;
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);
        			control.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        		}
        		else
        		{
        			fontsize = SIZEFACTOR * 4;
        			control.setAntiAlias(true);
        			control.setTextSize(fontsize);
        		}
        	}
        }
    	/**
    	 * Marks the path stale because the shape depends on these values.
    	 */
    	public void setDimensions(int widthin,int heightin)
    	{
    		height=heightin;
    		width=widthin;
    		refreshpath=1;
    		invalidate();
    	}
    	public void setDirection(int directionin)
    	{
    		direction = directionin;
    		refreshpath=1;
    		invalidate();
    	}
    	public void setSelected(int selectedin)
    	{
    		selected=selectedin;
    		refreshpath=1;
    		invalidate();
    	}
    	/**
    	 * Stores the fill color only, as components from 0 to 255 for Color.argb with full
    	 * opacity; it does not touch the path.
    	 */
    	public void setBackgroundColor(int redcol,int greencol, int bluecol)
    	{
    		backgroundred=redcol;
    		backgroundblue=bluecol;
    		backgroundgreen = greencol;
    		invalidate();
    	}
    	public void setCaption(String captionin)
    	{
    		captionvalue = captionin;
    		invalidate();
    	}
    	public void setTextColor(int redcol, int greencol, int bluecol )
    	{
    		textred = redcol;
    		textblue= bluecol;
    		textgreen = greencol;
    		invalidate();
    	}
   	/**
   	 * Sets the font choice and scale read by setFontAttr(Paint) during onDraw.
   	 */
   	public void setFontAttr(int fontsetting, float sizefactorin)
    	{
    		fontval = fontsetting;    		
    		SIZEFACTOR = sizefactorin;
    		invalidate();
    	}
    	@Override
    	public boolean onTouch(View v,MotionEvent event)
    	{

    	        // Runs View's default touch handling, since returning true from the listener stops
    	        // it from being called through dispatch.
    	        super.onTouchEvent(event);
    	        
    	        switch(event.getAction())
    	        {	
	    	    	case MotionEvent.ACTION_DOWN:
	    	    	{
	    	    		fingerdown=1;
	    	    		invalidate();
	    	    		break;
	    	    	}
	    	    	case MotionEvent.ACTION_CANCEL:
	    	    	{
	    	    		fingerdown=0;
	    	    		invalidate();
	    	    		break;
	    	    	}
	    	    	case MotionEvent.ACTION_UP:
	    	    	{
	    	    		fingerdown=0;
	    	    		invalidate();
	    	       		// Fires on every ACTION_UP, even when the finger lifts outside the tab,
	    	       		// and passes this view's id so one callback can serve several tabs.
	    	       		if(this.callback!=null)
	    	    			this.callback.onPress(this.getId());
	    	    		break;
	    	    	}

	    	    }

    	        // Returns true even for ACTION_DOWN, which keeps the later MOVE, UP and CANCEL
    	        // events of the gesture coming to this listener.
    	        return(true);
    	 
    	}
}
