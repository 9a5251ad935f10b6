/*
 * Robolectric tests of app start-up. With a network, the splash screen goes on to MainActivity,
 * whose TabLayout must show five tabs with the given labels. Without one, the splash shows the
 * connection-failed dialog and starts nothing.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashOpensMainActivityWithFiveTabs() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash starts MainActivity later, so the test waits until an intent is queued; peek
		// leaves it in place for the get on the next line.
		Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Building MainActivity from the captured intent gives it the same extras the splash sent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabLayout tabs = main.findViewById(R.id.tabs);
		String[] names = {"主目錄", "樓盤搜尋", "按揭計算", "地圖搵樓", "更多..."};
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < 5; i++) {
			TextView label = tabs.getTabAt(i).getCustomView().findViewById(R.id.textView2);
			assertEquals(names[i], label.getText().toString());
		}
	}

	@Test
	public void withoutNetworkSplashShowsConnectionFailed() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network means no connection, which the splash must detect during setup
		// before it starts anything.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("連線失敗", shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
