package com.garnofen.android.handbase;

import android.graphics.Bitmap;

/**
 * One cell of SelectImageView's grid: the image (null if it could not be decoded), its file name
 * and the selection colour (0xFF808080 selected, 0x808080 not).
 */
public class ImageItem {
	Bitmap image;
	String title;
	int color;

	public ImageItem(Bitmap image, String title, int color) {
		this.image = image;
		this.title = title;
		this.color = color;
	}

	public String getTitle() {
		return title;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
