/*
 * Goes from SplashScreen to MainActivity as a launch would and waits for the home hot list to
 * fill. It then draws the whole window into a bitmap, writes it as a PNG under target and prints
 * the absolute path.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The README's start command: the app from its launcher to the home tab, saved as a PNG.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		GridView hotList = main.findViewById(R.id.hotListGridView);
		Wait.until(() -> hotList.getAdapter() != null);
		Thread.sleep(1000);
		Wait.until(() -> true);

		View screen = main.getWindow().getDecorView();
		// Native graphics mode and the fixed qualifiers give the decor view a set size, and the
		// bitmap copies that size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// compress returns false when writing fails, which fails the test; PNG is lossless, so
			// the quality value of 100 has no effect.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Screenshot: " + file);
	}
}
