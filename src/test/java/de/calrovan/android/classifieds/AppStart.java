package de.calrovan.android.classifieds;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app from its launcher against the stand-in backend, prints the
 * activity that shows with its texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() {
		final Activity shown = AppDriver.start();
		AppDriver.settle(1500);
		System.out.println("Showing: " + shown.getClass().getName());
		for (final String text : AppDriver.texts(shown)) {
			System.out.println("  " + text);
		}
		System.out.println("Screen: " + AppDriver.screenshot(shown, "screen").getAbsolutePath());
	}
}
