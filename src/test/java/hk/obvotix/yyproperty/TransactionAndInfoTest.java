/*
 * Robolectric tests of three areas. The transaction search is followed through its list and detail
 * screens, each built from the intent the previous one started. The news list must open an article
 * in WebViewer. The branch contact screen is tested both with its data loaded and with HTTPS
 * connections made to fail. These branch tests check that a call goes only through the
 * confirmation dialog and that the website row does nothing without data.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionAndInfoTest {

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void transactionSearchListsAndShowsTheDetail() {
		TranSearcherActivity searcher = Robolectric.buildActivity(TranSearcherActivity.class).setup().get();
		// The form lives in the activity's fragment, reached by casting it to TranSearcher.
		View form = ((TranSearcher) searcher.fragment).rootView;
		((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(0);
		((Spinner) form.findViewById(R.id.spinnerUsage)).setSelection(0);
		((SeekBar) form.findViewById(R.id.seekBarYear)).setProgress(Calendar.getInstance().get(Calendar.YEAR) - 2026);
		((SeekBar) form.findViewById(R.id.seekBarMonth)).setProgress(11);
		form.findViewById(R.id.buttonSearch).performClick();

		// The result list is built from the intent the form started, and its wrapped adapter must
		// hold exactly one transaction.
		TranList tranList = Robolectric.buildActivity(TranList.class, shadowOf(searcher).getNextStartedActivity()).setup().visible().get();
		ListView list = tranList.findViewById(R.id.listView);
		Wait.until(() -> list.getAdapter() != null);
		assertEquals(1, ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("元朗YY路1號YY花園1座12樓A室", ((TextView) row.findViewById(R.id.textAddress)).getText().toString());

		list.performItemClick(row, 0, 0);
		TranDetail detail = Robolectric.buildActivity(TranDetail.class, shadowOf(tranList).getNextStartedActivity()).setup().visible().get();
		Wait.until(() -> detail.findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE);
		assertEquals("YY花園", text(detail, R.id.textHeaderLine1));
		assertEquals("YY路", text(detail, R.id.textHeaderLine2));
		assertEquals("650 呎", text(detail, R.id.textGross));
		assertEquals("520萬", text(detail, R.id.textPrice));
		assertEquals("住宅", text(detail, R.id.textUsage));
		assertEquals("連租約", text(detail, R.id.textRemark));

		// T003 is a car park, whose area and facing fields show two dashes.
		TranDetail carPark = Robolectric.buildActivity(TranDetail.class, new Intent().putExtra("ref", "T003").putExtra("year", "2026")).setup().visible().get();
		Wait.until(() -> carPark.findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE);
		assertEquals("車位", text(carPark, R.id.textUsage));
		assertEquals("--", text(carPark, R.id.textGross));
		assertEquals("--", text(carPark, R.id.textFacing));
	}

	@Test
	public void newsListOpensTheArticleInWebViewer() {
		ArtList news = Robolectric.buildActivity(ArtList.class, new Intent().putExtra("author_code", "HKN")).setup().visible().get();
		ListView list = news.findViewById(android.R.id.list);
		Wait.until(() -> list.getAdapter() != null);
		// Two articles load for this author code, and clicking the first passes its title on.
		assertEquals(2, ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals("銀行下調按揭利率", intent.getStringExtra("title"));
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
		assertEquals("銀行下調按揭利率", viewer.getTitle().toString());
		// WebViewer takes the article title as its own title and loads the article page.
		assertEquals("https://app.agency-portal.example/agent/news/1003.html", shadowOf((WebView) viewer.webView).getLastLoadedUrl());
	}

	@Test
	public void contactUsShowsTheBranchAndAsksBeforeCalling() {
		// CALL_PHONE is granted up front, so dialing depends only on the confirmation dialog.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		BranchDetail branch = Robolectric.buildActivity(BranchDetail.class).setup().visible().get();
		Wait.until(() -> branch.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
		assertEquals("元朗YY路1號地下", text(branch, R.id.textCaddress));
		assertEquals("20000000", text(branch, R.id.textTel));
		assertEquals(View.VISIBLE, branch.findViewById(R.id.layoutMap).getVisibility());

		branch.findViewById(R.id.tablerowTel).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("致電YY地產元朗分行?", shadowOf(dialog).getTitle().toString());
		// Tapping the phone row only shows the dialog; no call starts until a button is pressed.
		assertEquals(null, shadowOf(branch).getNextStartedActivity());
		// In this dialog, the negative button is the one that places the call.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the button's posted work so that the call intent is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(branch).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:20000000", call.getDataString());
	}

	@Test
	public void whenTheBranchCannotBeLoadedTheWebsiteRowDoesNothing() throws Exception {
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext trustsNothing = SSLContext.getInstance("TLS");
		// An SSLContext given an empty trust manager array accepts no server certificate, so HTTPS
		// requests through the default factory fail and the branch cannot load.
		trustsNothing.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
		try {
			BranchDetail branch = Robolectric.buildActivity(BranchDetail.class).setup().visible().get();
			Wait.until(() -> branch.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
			// With no branch data, the website field shows two dashes and clicking its row starts
			// nothing.
			assertEquals("--", text(branch, R.id.textWebsite));
			branch.findViewById(R.id.tablerowWebsite).performClick();
			assertEquals(null, shadowOf(branch).getNextStartedActivity());
		} finally {
			// The default factory is static for the whole JVM, so it is restored for the tests
			// that run after this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
	}
}
