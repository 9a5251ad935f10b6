/*
 * Robolectric tests for the home tab. One checks that the home page's timer callback is removed
 * from its handler when the activity is torn down. Two others drive the phone button through the
 * CALL_PHONE runtime permission request, using callAndAnswer to answer it granted or denied. Each
 * test builds its own MainActivity, so no state carries from one test to the next.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeCallTest {

	// presses the home phone button and answers the permission request
	static MainActivity callAndAnswer(int answer) {
		// Returns the activity after the permission result has been delivered, so the caller can
		// read what it started or toasted next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.mainPage.rootView.findViewById(R.id.btncontact).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
		// Consumes the intent Robolectric records for the permission request, so the caller's next
		// getNextStartedActivity returns whatever the app starts after the answer.
		shadowOf(main).getNextStartedActivity(); // the permission dialog
		if (answer == PackageManager.PERMISSION_GRANTED) {
			// The shadow application is granted the permission only for a granted answer, so a
			// recheck with checkSelfPermission in the result handler agrees with that answer.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		}
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
		return main;
	}

	@Test
	public void theWhatsAppBlinkStopsWhenTheHomeTabCloses() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainPage home = controller.get().mainPage;
		// setup() has resumed the activity, so the timer runnable is expected to be queued; after
		// pause, stop and destroy none may remain.
		assertTrue(home.timerHandler.hasCallbacks(home.timerRunnable));
		controller.pause().stop().destroy();
		assertFalse(home.timerHandler.hasCallbacks(home.timerRunnable));
	}

	@Test
	public void grantingThePermissionDials() {
		MainActivity main = callAndAnswer(PackageManager.PERMISSION_GRANTED);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:20000000", call.getDataString());
	}

	@Test
	public void refusingThePermissionShowsTheMessage() {
		MainActivity main = callAndAnswer(PackageManager.PERMISSION_DENIED);
		assertEquals("未能使用此功能", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
