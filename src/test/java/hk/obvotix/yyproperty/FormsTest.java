/*
 * Robolectric tests that drive AdminLogin, Listing and the More list through their click handlers.
 * They check the alerts shown and the results or intents produced.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	static String latestAlertMessage() {
		// Reads the message of the most recent AlertDialog recorded by Robolectric, so each
		// assertion checks the dialog raised by the click just before it.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void adminLoginAsksForAPasswordAndReturnsIt() {
		Intent intent = new Intent().putExtra("cbranch", "元朗分行");
		AdminLogin login = Robolectric.buildActivity(AdminLogin.class, intent).setup().get();
		assertEquals("請輸入「元朗分行」密碼", ((TextView) login.findViewById(R.id.message)).getText().toString());

		// An empty password must raise an alert and keep the screen open. A filled-in one must
		// finish with RESULT_OK and return the password extra.
		login.loginOnClick(null);
		assertEquals("請輸入密碼", latestAlertMessage());
		assertTrue(!login.isFinishing());

		((EditText) login.findViewById(R.id.editTextPassword)).setText("yy1234");
		login.loginOnClick(null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("yy1234", shadowOf(login).getResultIntent().getStringExtra("password"));
	}

	@Test
	public void listingNamesEachMissingRequiredField() {
		Listing listing = Robolectric.buildActivity(Listing.class).setup().get();
		int[] fields = {R.id.editTextPropaddress, R.id.editTextBuilding, R.id.editTextSize, R.id.editTextPrice, R.id.editTextName, R.id.editTextTel};
		String[] messages = {"請輸入物業地址", "請輸入大廈名稱", "請輸入面積", "請輸入售價或租金", "請輸入閣下姓名", "請輸入聯絡電話"};
		// Fields are filled one at a time in the order the form checks them, so each press must
		// report the next missing field. The test fails if the screen checks them in another
		// order.
		for (int i = 0; i < fields.length; i++) {
			listing.sendOnClick(null);
			assertEquals(messages[i], latestAlertMessage());
			((EditText) listing.findViewById(fields[i])).setText("1");
		}
	}

	@Test
	public void moreOpensItsFourScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switches to the fifth page, where main.more's list is clicked.
		main.viewPager.setCurrentItem(4);
		ListView list = main.more.getListView();
		Class<?>[] screens = {TranSearcherActivity.class, PropHis.class, ArtList.class, BranchDetail.class};
		for (int i = 0; i < screens.length; i++) {
			// Each click should start one activity, and getNextStartedActivity removes it from the
			// queue, so every iteration sees only its own intent.
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (screens[i] == ArtList.class) assertTrue(intent.hasExtra("author_code"));
		}
	}
}
