package com.mivenex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.istartcar.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with the car server stand-in on 127.0.0.1, prints the widgets
 * of the screen shown and saves it as target/screen.png. -Dtap=a,b taps those widgets first
 * (e.g. -Dtap=demo logs in to the demo account).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void launch() throws Exception {
		TestSupport.startServer();
		try {
			ActivityController<MainActivity> c = TestSupport.launch();
			// With no -Dtap the split gives one empty name, which the check below skips.
			for (String name : System.getProperty("tap", "").split(",")) {
				if (name.isEmpty())
					continue;
				// The title is kept so each tap waits for its screen to change, and the next name
				// is then looked up on the new screen.
				String before = TestSupport.top().getTitle();
				TestSupport.tap(name);
				TestSupport.waitFor(() -> !TestSupport.top().getTitle().equals(before));
			}
			String title = TestSupport.top().getTitle();
			System.out.println("Screen: " + title);
			// Lists the widgets named in the config node for the shown screen's title; a widget
			// with no creator prints "-".
			for (String name : UtilsApp.gsAppCfg().node("widget.model." + title + ".views").enumerator(-1)) {
				IViewCreator w = ViewHelper.getCreator(TestSupport.top().getVid(), name);
				System.out.println("  widget " + name + " " + (w == null ? "-" : w.getClass().getSimpleName()));
			}
			View root = c.get().getWindow().getDecorView();
			// The bitmap takes the decor view's current size, so the PNG shows the whole window as
			// laid out.
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/screen.png");
		} finally {
			// Runs even when a step throws, so the server never outlives the run.
			TestSupport.stopServer();
		}
	}
}
