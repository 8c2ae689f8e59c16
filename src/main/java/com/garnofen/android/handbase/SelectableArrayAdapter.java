package com.garnofen.android.handbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of strings in which one row is highlighted. setSelectedPosition(-1) clears the highlight;
 * it redraws the list itself, because the callers do not.
 */
public class SelectableArrayAdapter extends ArrayAdapter<String> {
	int selectedPosition = -1;

	public SelectableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		row.setBackgroundColor(position == selectedPosition ? 0xFF2E5A88 : 0);
		((TextView) row).setTextColor(0xFFFFFFFF);
		return row;
	}
}
