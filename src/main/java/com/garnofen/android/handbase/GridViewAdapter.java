/*
 * Binds each ImageItem to a grid cell built from the constructor's layout, copying its title,
 * bitmap and colour into the cell.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells for SelectImageView: each row_grid cell shows an ImageItem's picture and name on its
 * selection colour.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {
	int layoutResourceId;

	public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Reuses the recycled cell when the grid offers one; its stale text, image and colour are
		// safe to keep because all three are overwritten below.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		ImageItem item = getItem(position);
		((TextView) row.findViewById(R.id.text)).setText(item.title);
		((ImageView) row.findViewById(R.id.image)).setImageBitmap(item.image);
		row.setBackgroundColor(item.color);
		return row;
	}
}
