/*
 * Robolectric tests of PropDetail, the single-property screen, started either from an intent built
 * by the app or from one holding only a ref and an empty estate name. They cover the fields shown
 * for a listing, the ten-entry building history kept in default shared preferences and read back
 * by PropHis, and the enquiry screen. They also cover the photo upload flow: branch login, source
 * choice, gallery pick and the upload screen.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PropDetailTest {

	static PropDetail open(Intent intent) {
		PropDetail detail = Robolectric.buildActivity(PropDetail.class, intent).setup().visible().get();
		// The detail layout becomes visible once the listing has loaded, so callers wait for that
		// before reading any field.
		Wait.until(() -> detail.findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE);
		return detail;
	}

	static PropDetail open(String ref) {
		return open(new Intent().putExtra("ref", ref).putExtra("cestate", ""));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void hotListOpensTheDetailOfThatProperty() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		GridView hotList = main.findViewById(R.id.hotListGridView);
		Wait.until(() -> hotList.getAdapter() != null);
		hotList.performItemClick(null, 2, 2);
		PropDetail detail = open(shadowOf(main).getNextStartedActivity());
		assertEquals("御豪山莊", text(detail, R.id.textBuilding));
		assertEquals("元朗青山公路3號御豪山莊3座", text(detail, R.id.textAddress));
		assertEquals("1280呎", text(detail, R.id.textGross));
		assertEquals("998呎", text(detail, R.id.textSaleable));
		assertEquals("$540萬", text(detail, R.id.textPrice));
		assertEquals("$19,000", text(detail, R.id.textRent));
		assertEquals("36樓", text(detail, R.id.textFloor));
		assertEquals("A0103", text(detail, R.id.textStockno));

		// P001 has no rent, which is shown as two dashes.
		assertEquals("--", text(open("P001"), R.id.textRent));
	}

	@Test
	public void viewHistoryPutsTheBuildingFirstAndPropHisOpensIt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		// Seeds a full history of ten entries, with the building of P005 in slot 4.
		for (int i = 0; i < 10; i++) editor.putString("prophis_record" + i, i == 4 ? "華都花園" : "大廈" + i);
		editor.commit();

		open("P005");
		// Opening P005 moves its existing entry to the front: slots 0 to 3 shift down one into the
		// freed slot 4, and slots 5 to 9 stay as they were, so the name is not duplicated.
		assertEquals("華都花園", prefs.getString("prophis_record0", ""));
		assertEquals("大廈0", prefs.getString("prophis_record1", ""));
		assertEquals("大廈5", prefs.getString("prophis_record5", ""));
		assertEquals("大廈9", prefs.getString("prophis_record9", ""));

		open("P001");
		// A building not yet in the history goes in front and every entry shifts down one, so the
		// old last entry drops out and slot 9 now holds what was in slot 8.
		assertEquals("YY花園", prefs.getString("prophis_record0", ""));
		assertEquals("華都花園", prefs.getString("prophis_record1", ""));
		assertEquals("大廈8", prefs.getString("prophis_record9", ""));

		PropHis history = Robolectric.buildActivity(PropHis.class).setup().visible().get();
		ListView list = history.findViewById(R.id.listView);
		Wait.until(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("YY花園", ((TextView) row.findViewById(R.id.textName)).getText().toString());
		// Clicking a history row starts a PropList search for that building name.
		list.performItemClick(row, 0, 0);
		Intent search = shadowOf(history).getNextStartedActivity();
		assertEquals(PropList.class.getName(), search.getComponent().getClassName());
		assertEquals("YY花園", search.getStringExtra("building"));
	}

	@Test
	public void enquiryOpensWithRefAndWebser() {
		PropDetail detail = open("P003");
		detail.enquiryOnClick(null);
		// The enquiry intent carries the ref and the webser value of the loaded listing.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(PropEnquiry.class.getName(), intent.getComponent().getClassName());
		assertEquals("P003", intent.getStringExtra("ref"));
		assertEquals("W003", intent.getStringExtra("webser"));
	}

	@Test
	public void uploadNeedsTheBranchPasswordThenSendsTheGalleryImage() {
		PropDetail detail = open("P002");
		detail.uploadPhotoOnClick(null);
		Intent login = shadowOf(detail).getNextStartedActivity();
		assertEquals(AdminLogin.class.getName(), login.getComponent().getClassName());
		// Upload first asks for the login of the branch that holds the listing.
		assertEquals("元朗分行", login.getStringExtra("cbranch"));

		// A wrong password returned from the login screen is refused with a dialog, and nothing
		// further starts.
		shadowOf(detail).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("password", "wrong"));
		Wait.until(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("密碼錯誤", shadowOf(refused).getMessage().toString());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		shadowOf(detail).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("password", "yy1234"));
		// The password check finishes later, so the test waits for a dialog other than the
		// refusal.
		Wait.until(() -> ShadowAlertDialog.getLatestDialog() != refused);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("上載相片", shadowOf(choice).getTitle().toString());
		// Item 1 of the photo dialog picks an image from the gallery.
		shadowOf(choice).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
		Intent upload = shadowOf(detail).getNextStartedActivity();
		assertEquals(PropDetailUploadPhoto.class.getName(), upload.getComponent().getClassName());
		assertEquals(image.toString(), upload.getStringExtra("imagePath"));
		// The gallery result is passed on as the URI string with imageFrom set to 2, together with
		// the listing's ref and webser.
		assertEquals(2, upload.getIntExtra("imageFrom", 0));
		assertEquals("P002", upload.getStringExtra("ref"));
		assertEquals("W002", upload.getStringExtra("webser"));
	}
}
