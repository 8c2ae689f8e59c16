/*
 * Builds a row of NumberPicker wheels in code. The hour, minute and second fields are the source
 * of truth. A setter stores its value and calls changed, which writes the fields onto the wheels
 * with showTime and then tells the listener. A wheel change goes the other way: it reads every
 * wheel back into the fields and then calls changed.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Time picker with seconds, inflated from R.layout.timepicker: hour, minute and second wheels,
 * plus an AM/PM wheel in 12-hour mode. Every setter and every wheel change reports the time
 * (hour 0-23) to the listener, if one is set.
 */
public class SecondsTimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	public interface OnTimeChangedListener {
		void onTimeChanged(SecondsTimePicker view, int hourOfDay, int minute, int seconds);
	}

	private OnTimeChangedListener listener;
	/**
	 * The AM/PM wheel is visible only in 12-hour mode, where it holds 0 for AM and 1 for PM.
	 */
	private NumberPicker hourPicker, minutePicker, secondPicker, ampmPicker;
	private int hour, minute, second;
	private boolean is24;

	public SecondsTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		hourPicker = addPicker(0, 23);
		minutePicker = addPicker(0, 59);
		secondPicker = addPicker(0, 59);
		ampmPicker = addPicker(0, 1);
		ampmPicker.setDisplayedValues(new String[] { "AM", "PM" });
		// This call comes last, once every wheel exists, because it sets the hour range and calls
		// showTime on all wheels.
		setIs24HourView(true);
	}

	private NumberPicker addPicker(int min, int max) {
		NumberPicker p = new NumberPicker(getContext());
		p.setMinValue(min);
		p.setMaxValue(max);
		p.setOnValueChangedListener(this);
		addView(p);
		return p;
	}

	public void setOnTimeChangedListener(OnTimeChangedListener l) {
		listener = l;
	}

	public void setIs24HourView(boolean is24HourView) {
		is24 = is24HourView;
		// In 12-hour mode the hour wheel shows 1 to 12, and the AM/PM wheel carries the half of
		// the day.
		hourPicker.setMinValue(is24 ? 0 : 1);
		hourPicker.setMaxValue(is24 ? 23 : 12);
		ampmPicker.setVisibility(is24 ? GONE : VISIBLE);
		showTime();
	}

	public void setCurrentHour(int h) { hour = h; changed(); }
	public void setCurrentMinute(int m) { minute = m; changed(); }
	public void setCurrentSecond(int s) { second = s; changed(); }
	public int getCurrentHour() { return hour; }
	public int getCurrentMinute() { return minute; }
	public int getCurrentSeconds() { return second; }

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		int h = hourPicker.getValue();
		if (!is24)
			h = (h % 12) + 12 * ampmPicker.getValue();
		hour = h;
		minute = minutePicker.getValue();
		second = secondPicker.getValue();
		changed();
	}

	private void showTime() {
		// Hours 0 and 12 show as 12, and 15 shows as 3 with the AM/PM wheel on PM.
		hourPicker.setValue(is24 ? hour : (hour % 12 == 0 ? 12 : hour % 12));
		ampmPicker.setValue(hour >= 12 ? 1 : 0);
		minutePicker.setValue(minute);
		secondPicker.setValue(second);
	}

	private void changed() {
		showTime();
		if (listener != null)
			listener.onTimeChanged(this, hour, minute, second);
	}
}
