package com.garnofen.android.handbase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Starts the app for a person, not a test of the suite (its name keeps it out of `mvn test`):
 * mvn -q test -Dtest=StartApp -Dstorage=FOLDER
 * HanDBaseApp and the HanDBase home screen start with external storage at FOLDER (databases in
 * FOLDER/HanDBase); the screen is saved as FOLDER/handbase-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		ShadowLooper.idleMainLooper();
		View screen = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File(storage, "handbase-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("HanDBase home screen saved to " + png);
	}
}
