package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The form designer for the form in app.whichformbeingedited, drawn as FormView draws it. A touch
 * selects the control under it; a drag moves it, or resizes it when the drag starts in the corner
 * at its bottom right. AlignLinesView outlines the selected control (the dragged outline while
 * dragging) and draws guide lines where its edges meet edges of other controls, which they snap to.
 * All changes go to the forms in memory; EditFormsView saves the forms file on Back.
 */
public class EditFormView extends Activity {
	static int CONTROL_PROPERTIES_SCREEN=0;
	static int TAB_ORDER_SCREEN=1;
	static int FORM_PROPERTIES_SCREEN=2;
	static int HANDLE=16;	// px of the resize corner
	static int SNAP=4;		// px within which edges line up
	HanDBaseApp app;
	View[] views;
	AlignLinesView lines;
	int selected;
	int selectedid;			// resource ID of the selection while the tab order changes
	int form;
	int[] size;				// form width and height in form units
	float scale;			// px per form unit
	Rect start, drag;
	boolean resizing;
	int downx, downy;
	// GADJET_RSC has no view, so it cannot be added here
	CharSequence[] typenames={"Button","Popup Trigger","Checkbox","Field","Label","List","Shape","Tab","Image","Picture"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HanDBaseApp)getApplication();
		if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
			Log.v("EditFormView.java", "Trying to restore activity when databases are no longer open");
			finish();
		} else {
			setContentView(R.layout.editformview);
			form=app.whichformbeingedited;
			setTitle("Edit Form: "+app.nativeLib.getFormName(app.currentdb, form));
			lines=new AlignLinesView(this);
			lines.setOnTouchListener(touch);
			((FrameLayout)findViewById(R.id.formarea)).addView(lines, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			findViewById(R.id.newcontrol).setOnClickListener(newClick);
			findViewById(R.id.clonecontrol).setOnClickListener(cloneClick);
			findViewById(R.id.deletecontrol).setOnClickListener(deleteClick);
			findViewById(R.id.controlproperties).setOnClickListener(propertiesClick);
			findViewById(R.id.taborder).setOnClickListener(tabOrderClick);
			findViewById(R.id.formproperties).setOnClickListener(formPropertiesClick);
			selected=-1;
			showForm();
		}
	}

	/** Draws the form's controls again, as after every change and every screen that returns. */
	void showForm() {
		NativeLib lib=app.nativeLib;
		DisplayMetrics dm=getResources().getDisplayMetrics();
		size=lib.getFormDimensions(app.currentdb, form, Math.round(dm.widthPixels/dm.density), Math.round(dm.heightPixels/dm.density));
		scale=(float)dm.widthPixels/size[0];
		lib.loadLabelsWithText(app.currentdb, form);
		views=FormView.buildControls(this, app, app.currentdb, form, dm.widthPixels, dm.heightPixels, (FrameLayout)findViewById(R.id.formlayout));
		for (int i=0; i<views.length; i++) {
			if (views[i]!=null) {
				views[i].setFocusable(false);
				int[] r=lib.getFormResource(app.currentdb, form, i);
				// fields show which field they edit
				if ((r[0]==app.FIELD_RSC || r[0]==app.POPUP_TRIG_RSC) && r[10]>=0) {
					((TextView)views[i]).setText(lib.getFieldName(app.currentdb, r[10]));
				}
			}
		}
		select(selected);
	}

	/** Selects control i (-1 none), outlines it, and shows the buttons that need a selection. */
	void select(int i) {
		selected=i;
		lines.ClearAllLines();
		if (i!=-1) {
			outline(rect(i));
		}
		int show=i==-1 ? View.GONE : View.VISIBLE;
		findViewById(R.id.clonecontrol).setVisibility(show);
		findViewById(R.id.deletecontrol).setVisibility(show);
		findViewById(R.id.controlproperties).setVisibility(show);
	}

	Rect rect(int i) {
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)views[i].getLayoutParams();
		return new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin+lp.width, lp.topMargin+lp.height);
	}

	void outline(Rect r) {
		lines.AddLine(r.left, r.top, r.right, r.top);
		lines.AddLine(r.right, r.top, r.right, r.bottom);
		lines.AddLine(r.right, r.bottom, r.left, r.bottom);
		lines.AddLine(r.left, r.bottom, r.left, r.top);
	}

	/** The touches of the whole form come here, above the controls, which so never see them. */
	View.OnTouchListener touch=new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int x=(int)event.getX(), y=(int)event.getY();
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				int hit=-1;
				for (int i=views.length-1; i>=0 && hit==-1; i--) {
					if (views[i]!=null && rect(i).contains(x, y)) {
						hit=i;
					}
				}
				start=hit==-1 ? null : rect(hit);
				resizing=hit!=-1 && hit==selected && x>=start.right-HANDLE && y>=start.bottom-HANDLE;
				downx=x;
				downy=y;
				drag=start;
				select(hit);
				// the scroll view must not take a drag
				v.getParent().requestDisallowInterceptTouchEvent(hit!=-1);
			} else if (event.getAction()==MotionEvent.ACTION_MOVE && start!=null) {
				dragTo(x-downx, y-downy);
			} else if (event.getAction()==MotionEvent.ACTION_UP && start!=null) {
				if (drag!=start) {
					moveControl(selected, Math.round((drag.right-start.right)/scale), Math.round((drag.bottom-start.bottom)/scale), resizing);
				}
				start=null;
				showForm();
			}
			return true;
		}
	};

	/** Shows where the dragged control goes, lined up with the edges of the other controls within SNAP. */
	void dragTo(int dx, int dy) {
		drag=new Rect(start);
		if (resizing) {
			drag.right=Math.max(drag.left+1, drag.right+dx);
			drag.bottom=Math.max(drag.top+1, drag.bottom+dy);
		} else {
			drag.offset(dx, dy);
		}
		int snapx=SNAP+1, snapy=SNAP+1;
		for (int i=0; i<views.length; i++) {
			if (i!=selected && views[i]!=null) {
				Rect o=rect(i);
				for (int e : new int[] {o.left, o.right}) {
					for (int m : new int[] {resizing ? drag.right : drag.left, drag.right}) {
						snapx=Math.abs(e-m)<Math.abs(snapx) ? e-m : snapx;
					}
				}
				for (int e : new int[] {o.top, o.bottom}) {
					for (int m : new int[] {resizing ? drag.bottom : drag.top, drag.bottom}) {
						snapy=Math.abs(e-m)<Math.abs(snapy) ? e-m : snapy;
					}
				}
			}
		}
		if (Math.abs(snapx)<=SNAP) {
			drag.right+=snapx;
			drag.left+=resizing ? 0 : snapx;
		}
		if (Math.abs(snapy)<=SNAP) {
			drag.bottom+=snapy;
			drag.top+=resizing ? 0 : snapy;
		}
		lines.ClearAllLines();
		outline(drag);
		int w=lines.getWidth(), h=lines.getHeight();
		for (int i=0; i<views.length; i++) {
			if (i!=selected && views[i]!=null) {
				Rect o=rect(i);
				for (int e : new int[] {o.left, o.right}) {
					if (e==drag.left || e==drag.right) {
						lines.AddLine(e, 0, e, h);
					}
				}
				for (int e : new int[] {o.top, o.bottom}) {
					if (e==drag.top || e==drag.bottom) {
						lines.AddLine(0, e, w, e);
					}
				}
			}
		}
	}

	/**
	 * Moves control i by dx,dy form units, or with resize moves its right and bottom edges, keeping it
	 * on the form, a control at least one unit in size. A shape holds its two points, which become
	 * its top left and bottom right.
	 */
	void moveControl(int i, int dx, int dy, boolean resize) {
		int[] r=app.nativeLib.getFormResource(app.currentdb, form, i);
		boolean shape=r[0]==app.SHAPE_RSC;
		int left=shape ? Math.min(r[2], r[4]) : r[2], top=shape ? Math.min(r[3], r[5]) : r[3];
		int right=shape ? Math.max(r[2], r[4]) : r[2]+r[4], bottom=shape ? Math.max(r[3], r[5]) : r[3]+r[5];
		if (resize) {
			right=Math.max(left+(shape ? 0 : 1), Math.min(size[0], right+dx));
			bottom=Math.max(top+(shape ? 0 : 1), Math.min(size[1], bottom+dy));
		} else {
			dx=Math.max(-left, Math.min(size[0]-right, dx));
			dy=Math.max(-top, Math.min(size[1]-bottom, dy));
			left+=dx;
			right+=dx;
			top+=dy;
			bottom+=dy;
		}
		app.nativeLib.setFormControlLayout(app.currentdb, form, i, left, top, shape ? right : right-left, shape ? bottom : bottom-top);
	}

	View.OnClickListener newClick=new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder=new AlertDialog.Builder(EditFormView.this);
			builder.setTitle("Add Control");
			builder.setItems(typenames, newTypeListener);
			builder.show();
		}
	};

	/**
	 * Adds a control of the chosen type, bound to the first field it suits, and opens its properties,
	 * as a new form opens its properties in EditFormsView.
	 */
	DialogInterface.OnClickListener newTypeListener=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			int type=item+(item<app.GADJET_RSC-1 ? 1 : 2);
			int i=app.nativeLib.createFormItem(app.currentdb, form, type);
			if (added(i)) {
				int[] r=app.nativeLib.getFormResource(app.currentdb, form, i);
				for (int f=0; f<app.MAX_FIELDS && r[10]==-1; f++) {
					if (app.nativeLib.IsFormObjectCompatibleWithFieldType(type, app.nativeLib.getFieldType(app.currentdb, f))==1) {
						r[10]=f;
						app.nativeLib.setFormResource(app.currentdb, form, i, r);
					}
				}
				editControl();
			}
		}
	};

	/** Selects the control a create or clone returned, or says the form is full (-1). */
	boolean added(int i) {
		if (i==-1) {
			new AlertDialog.Builder(this).setTitle("Error").setMessage("You have reached the maximum number of controls supported on a form.")
				.setNeutralButton("OK", null).show();
			return false;
		}
		selected=i;
		showForm();
		return true;
	}

	View.OnClickListener cloneClick=new View.OnClickListener() {
		public void onClick(View v) {
			added(app.nativeLib.cloneFormItem(app.currentdb, form, selected));
		}
	};

	View.OnClickListener deleteClick=new View.OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(EditFormView.this).setMessage("Are you sure you want to delete this control?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						app.nativeLib.deleteFormItem(app.currentdb, form, selected);
						selected=-1;
						showForm();
					}
				})
				.setNegativeButton("No", null).show();
		}
	};

	View.OnClickListener propertiesClick=new View.OnClickListener() {
		public void onClick(View v) {
			editControl();
		}
	};

	void editControl() {
		app.whichcontrolbeingedited=selected;
		startActivityForResult(new Intent(this, ControlPropertiesView.class), CONTROL_PROPERTIES_SCREEN);
	}

	View.OnClickListener tabOrderClick=new View.OnClickListener() {
		public void onClick(View v) {
			// the order is the controls' indexes: the selection is found again by its resource ID
			selectedid=selected==-1 ? -1 : app.nativeLib.getFormResource(app.currentdb, form, selected)[1];
			startActivityForResult(new Intent(EditFormView.this, EditTabOrderView.class), TAB_ORDER_SCREEN);
		}
	};

	View.OnClickListener formPropertiesClick=new View.OnClickListener() {
		public void onClick(View v) {
			startActivityForResult(new Intent(EditFormView.this, FormPropertiesView.class), FORM_PROPERTIES_SCREEN);
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode==TAB_ORDER_SCREEN) {
			selected=app.nativeLib.getIndexFromResourceID(app.currentdb, form, selectedid);
		}
		setTitle("Edit Form: "+app.nativeLib.getFormName(app.currentdb, form));
		showForm();
	}

	@Override
	protected void onPause() {
		app.logPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		app.logResume();
		super.onResume();
	}
}
