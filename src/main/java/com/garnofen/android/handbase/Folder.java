package com.garnofen.android.handbase;

import java.io.File;

/**
 * Package-level folder type for AndroidWebServerActivity and SelectImageView, which use Folder
 * without declaring their own inner class as the other screens do.
 */
class Folder extends File {
	public Folder(String path) {
		super(path);
	}
}
