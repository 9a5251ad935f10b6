package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadFormsTest {

	static final String ERROR = "上載時發生錯誤，請稍後再重試...";

	// waits for the answer dialog that follows the progress dialog
	static String answer(AlertDialog progress) {
		// With null as progress, any dialog that is not a ProgressDialog ends the wait.
		Wait.until(() -> ShadowAlertDialog.getLatestDialog() != progress && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	@Test
	public void listingIsSentAndARepeatIsRefused() {
		Listing listing = Robolectric.buildActivity(Listing.class).setup().get();
		type(listing, R.id.editTextPropaddress, "元朗YY路1號");
		type(listing, R.id.editTextBuilding, "YY花園");
		// The unit gets nanoTime so this first send never repeats a listing the server already
		// keeps.
		type(listing, R.id.editTextUnit, "U" + System.nanoTime());
		type(listing, R.id.editTextSize, "650");
		type(listing, R.id.editTextPrice, "520");
		type(listing, R.id.editTextName, "陳大文");
		type(listing, R.id.editTextTel, "91234567");
		listing.sendOnClick(null);
		assertEquals("放盤資料已送出，我們會盡快與您聯絡。", answer(null));

		// Keeping the accepted answer stops the next wait from ending on it at once.
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The same fields again, so the server is expected to refuse this as a repeat.
		listing.sendOnClick(null);
		assertEquals(ERROR, answer(first));
	}

	@Test
	public void enquiryReachesTheServerAndAWrongPropertyIsRefused() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
		String[] webser = {"W001", "W999"};
		// Same index as webser: W001 is expected to match P001, and W999 to be refused.
		String[] expected = {"您的查詢已被送出!", ERROR};
		for (int i = 0; i < 2; i++) {
			Intent intent = new Intent().putExtra("ref", "P001").putExtra("webser", webser[i]);
			PropEnquiry enquiry = Robolectric.buildActivity(PropEnquiry.class, intent).setup().get();
			type(enquiry, R.id.editTextContactName, "陳大文");
			type(enquiry, R.id.editTextContactTel, "91234567");
			type(enquiry, R.id.editTextContactMsg, "請問可否睇樓？");
			// The dialog left by the previous round, so its answer is not read twice.
			AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			enquiry.sendOnClick(null);
			assertEquals(expected[i], answer(before));
		}
	}

	@Test
	public void photoIsUploadedAndAWrongPropertyIsRefused() throws Exception {
		// Absolute, so Uri.fromFile gives a full file path.
		File image = new File("target/upload-test.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// For P002, W002 is expected to be accepted and W001 refused.
		String[] webser = {"W002", "W001"};
		String[] expected = {"選擇下一張相片？", ERROR};
		for (int i = 0; i < 2; i++) {
			Intent intent = new Intent().putExtra("imagePath", Uri.fromFile(image).toString()).putExtra("imageFrom", 2).putExtra("ref", "P002").putExtra("webser", webser[i]);
			PropDetailUploadPhoto upload = Robolectric.buildActivity(PropDetailUploadPhoto.class, intent).setup().get();
			AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			upload.uploadOnClick(null);
			assertEquals(expected[i], answer(before));
		}
	}
}
