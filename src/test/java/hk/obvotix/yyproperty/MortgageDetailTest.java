/*
 * Robolectric tests of MortCalExDetail, the screen opened by the mortgage calculator's calculate
 * button. Before each test, that button is pressed on a fresh MainActivity with its default terms,
 * and the captured intent is reused to build the detail activity. Its list rows are read through
 * freshly built adapter views. The tests cover the summary and cost rows, how unchecking a cost
 * changes the total and the shared text, how that choice carries over to a new instance until it
 * is reset from the menu, and the signed URL of the detail web tab.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MortgageDetailTest {

	/**
	 * Positions in the detail list of the agency commission row, the stamp duty row and the total
	 * up-front cost row.
	 */
	static final int AGENCY_COMMISSION = 15, STAMP_DUTY = 25, TOTAL = 30;
	/**
	 * Intent captured in pressCalculate; each open() call builds a new detail activity from it.
	 */
	Intent fromCalculator;

	@Before
	public void pressCalculate() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.mortCalEx.rootView.findViewById(R.id.buttonCal).performClick();
		fromCalculator = shadowOf(main).getNextStartedActivity();
	}

	MortCalExDetail open() {
		MortCalExDetail detail = Robolectric.buildActivity(MortCalExDetail.class, fromCalculator).setup().visible().get();
		ListView list = detail.findViewById(android.R.id.list);
		Wait.until(() -> list.getAdapter() != null);
		return detail;
	}

	static View row(MortCalExDetail detail, int position) {
		ListView list = detail.findViewById(android.R.id.list);
		// A null convertView makes the adapter build a new row on each call, so its text and
		// checkbox reflect the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	static String caption(MortCalExDetail detail, int position) {
		return ((TextView) row(detail, position).findViewById(R.id.textCaption)).getText().toString();
	}

	static String amount(MortCalExDetail detail, int position) {
		return ((TextView) row(detail, position).findViewById(R.id.textAmount)).getText().toString();
	}

	static void toggle(MortCalExDetail detail, int position) {
		ListView list = detail.findViewById(android.R.id.list);
		// A row click toggles whether that cost counts toward the total, as the tests below
		// assert; the position doubles as the row id.
		list.performItemClick(row(detail, position), position, position);
	}

	static long money(String amount) {
		// Strips dollar signs and commas, so "$4,267,306" becomes 4267306.
		return Long.parseLong(amount.replaceAll("[$,]", ""));
	}

	static String shareText(MortCalExDetail detail) {
		// The share handler starts a chooser; the text sits on the Intent wrapped in its
		// EXTRA_INTENT.
		detail.shareOnClick(null);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsTheSummaryAndCostsForTheSentTerms() {
		MortCalExDetail detail = open();
		assertEquals("樓價", caption(detail, 1));
		assertEquals("$5,000,000", amount(detail, 1));
		assertEquals("$2,000,000", amount(detail, 2));
		assertEquals("每月供款", caption(detail, 4));
		assertEquals("$11,854", amount(detail, 4));
		assertEquals("$4,267,306", amount(detail, 7));
		assertEquals("首置住宅物業", caption(detail, STAMP_DUTY));
		assertEquals("$150,000", amount(detail, STAMP_DUTY));
		assertEquals("初期開支總額", caption(detail, TOTAL));
		// The total must exceed the sum of the down payment, the stamp duty and the 2% agency
		// commission on 5,000,000, which is 100,000.
		assertTrue(money(amount(detail, TOTAL)) > 2000000 + 150000 + 100000);
	}

	@Test
	public void uncheckedCostsLeaveTheTotalAndAreRememberedUntilReset() {
		MortCalExDetail detail = open();
		long total = money(amount(detail, TOTAL));
		assertTrue(shareText(detail).contains("代理佣金 (2%) : $100,000"));

		toggle(detail, AGENCY_COMMISSION);
		assertEquals(total - 100000, money(amount(detail, TOTAL)));
		String share = shareText(detail);
		assertFalse(share.contains("代理佣金"));
		assertTrue(share.contains("首置住宅物業 : $150,000"));

		// A second activity built from the same intent still has the commission unchecked, so the
		// choice is stored beyond the first instance.
		MortCalExDetail reopened = open();
		assertFalse(((CheckBox) row(reopened, AGENCY_COMMISSION).findViewById(R.id.checkboxSelected)).isChecked());
		assertEquals(total - 100000, money(amount(reopened, TOTAL)));

		reopened.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(0);
		// Runs the work posted by the menu item click before the rows are read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) row(reopened, AGENCY_COMMISSION).findViewById(R.id.checkboxSelected)).isChecked());
		assertEquals(total, money(amount(reopened, TOTAL)));
	}

	@Test
	public void detailTabLoadsTheMortgageDetailPageWithItsCid() throws Exception {
		MortCalExDetail detail = open();
		((SegmentedRadioGroup) detail.findViewById(R.id.segmentType)).check(R.id.btnDetail);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutDetail).getVisibility());
		String url = shadowOf((WebView) detail.findViewById(R.id.layoutDetailWebview)).getLastLoadedUrl();
		assertTrue(url.startsWith("https://app.listing-portal.example/agent/rss/mortgage2v_detail.php?"));
		assertTrue(url.contains("&p=5000000&l=60&y=30&i=2.5&cid="));
		String base = url.substring(0, url.indexOf("&cid="));
		// The cid must be the lowercase hex MD5 of the URL up to "&cid=" followed by the
		// KEY_MORTGAGE string; %032x keeps leading zero digits, so the result is 32 characters
		// long.
		byte[] digest = MessageDigest.getInstance("MD5").digest((base + detail.getString(R.string.KEY_MORTGAGE)).getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, digest)), url.substring(url.indexOf("&cid=") + 5));
	}
}
