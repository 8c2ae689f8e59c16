package com.garnofen.android.handbase;

import static org.robolectric.Shadows.shadowOf;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class FormViewShotTmp extends FormViewTest {
	@Test
	public void shot() throws Exception {
		nl.LoadRecordForEditing(db, -1);
		nl.setStringValueOfFieldBeingEdited(db, 0, "Bob");
		nl.setStringValueOfFieldBeingEdited(db, 1, "red");
		nl.setStringValueOfFieldBeingEdited(db, 2, "1");
		nl.setStringValueOfFieldBeingEdited(db, 4, "5");
		nl.SaveRecord(db);
		FormView f = open(0);
		ShadowLooper.idleMainLooper();
		save(f, "/tmp/hb/formview/main.png");
		tap(f, 6);
		ShadowLooper.idleMainLooper();
		save(f, "/tmp/hb/formview/notes.png");
	}
	void save(FormView f, String p) throws Exception {
		View screen = f.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 320, 470);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(p)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
}
