/*
 * Renders the start menu to a PNG file instead of checking anything. StarterScreen is built and
 * set up, pending main-looper work is run, and the decor view is drawn into a bitmap the size of
 * the window.
 */
package com.km.maker.cat.ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, launching StarterScreen, and draws its window into
 * target/screen.png. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StarterScreen screen = Robolectric.buildActivity(StarterScreen.class).setup().get();
		// Runs queued main-thread work so that posted layout and UI changes are in place before
		// drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View window = screen.getWindow().getDecorView();
		// The bitmap matches the laid-out window; a window of zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The relative path resolves against the working directory, and the target folder must
		// already exist or the stream throws FileNotFoundException.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start menu drawn to " + file.getAbsolutePath());
	}
}
