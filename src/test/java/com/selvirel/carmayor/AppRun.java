/*
 * Launches MainActivity under Robolectric on a 360 by 640 dp screen with native graphics and lets
 * the welcome screen run out, then captures what is shown. If the guide is visible, it presses the
 * guide's start button and captures again. Each capture prints the texts on screen and writes a
 * PNG of the whole window.
 */
package com.selvirel.carmayor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.selvirel.carmayor.view.GuideFragment;
import com.selvirel.carmayorb.R;

/**
 * Starts the app as a phone would, with Robolectric as its host (see README): the welcome screen
 * passes, then what is on screen is printed and drawn to target/screen-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun extends AppTestBase {

	@Test
	public void run() throws Exception {
		// Unlike startApp, this leaves the guide setting as the app has it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idleFor(2100);
		show("start");
		GuideFragment guide = visible(GuideFragment.class);
		if (guide != null) {
			guide.getView().findViewById(R.id.btnStart).performClick();
			idleFor(1000);
			show("main");
		}
	}

	private void show(String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("---- " + name + " ----\n" + texts(root));
		// The bitmap is the size of the window's root view; PNG ignores the quality value.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn to " + file);
	}
}
