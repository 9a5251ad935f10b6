/*
 * Robolectric tests of the property list. They cover the two home hot lists and the more button
 * that opens a titled list, the district and saleable-area filters, paging past the first twenty
 * rows, the sale and rent segment switch, and the layout for an empty result. Each list is opened
 * from an intent of search extras and read once its loading layout is gone.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {

	static String rowText(ListView list, int position, int id) {
		// A null convertView inflates a new row on each call, so the text reflects the adapter's
		// current data.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rows(ListView list) {
		// Counts only the EndlessAdapter's wrapped items, that is, the listings loaded so far.
		return ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static PropList open(Intent intent) {
		PropList list = Robolectric.buildActivity(PropList.class, intent).setup().visible().get();
		Wait.until(() -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return list;
	}

	@Test
	public void homeHotListsFillAndOpenTheirProperties() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		GridView first = main.findViewById(R.id.hotListGridView);
		GridView second = main.findViewById(R.id.hotListGridView2);
		Wait.until(() -> first.getAdapter() != null && second.getAdapter() != null);
		assertEquals(4, first.getAdapter().getCount());
		assertEquals(4, second.getAdapter().getCount());
		assertEquals("YY花園", first.getAdapter().getItem(0));

		first.performItemClick(null, 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("P002", detail.getStringExtra("ref"));

		main.findViewById(R.id.morebtn1).performClick();
		PropList promos = open(shadowOf(main).getNextStartedActivity());
		assertEquals("本週精選", promos.getTitle().toString());
		ListView list = promos.findViewById(R.id.listView);
		assertEquals(4, rows(list));
		assertEquals("元朗YY路1號YY花園1座", rowText(list, 0, R.id.textAddress));
		assertEquals("售價 : $1,310萬", rowText(list, 0, R.id.textPrice));
	}

	@Test
	public void resultsAreFilteredAndPagePast20() {
		PropList nts = open(new Intent().putExtra("district", 3).putExtra("building", ""));
		ListView ntsList = nts.findViewById(R.id.listView);
		assertEquals(8, rows(ntsList));
		for (int i = 0; i < 8; i++) assertTrue(rowText(ntsList, i, R.id.textAddress).startsWith("天水圍"));
		// Row 3 has no sale price, shown as two dashes, and this search must not raise an error
		// dialog.
		assertEquals("售價 : --", rowText(ntsList, 3, R.id.textPrice));
		assertEquals(null, ShadowAlertDialog.getLatestDialog());

		PropList all = open(new Intent().putExtra("district", 0).putExtra("building", ""));
		ListView list = all.findViewById(R.id.listView);
		assertEquals(20, rows(list));
		// Asking for the view at position 20, one past the loaded page, makes the list fetch the
		// next page, after which it holds 30 rows.
		list.getAdapter().getView(20, null, list);
		Wait.until(() -> rows(list) == 30);
		assertEquals("編號 : A0130", rowText(list, 29, R.id.textStockno));
	}

	@Test
	public void saleableAreaBandFiltersTheResults() {
		PropList results = open(new Intent().putExtra("district", 0).putExtra("building", "").putExtra("saleable", 3));
		ListView list = results.findViewById(R.id.listView);
		// Saleable band 3 gives 16 listings, each with a saleable area from 600 to 1000.
		assertEquals(16, rows(list));
		for (int i = 0; i < 16; i++) {
			// Non-digits are stripped, so "998呎" reads as 998.
			int saleable = Integer.parseInt(rowText(list, i, R.id.textSaleable).replaceAll("\\D", ""));
			assertTrue(saleable >= 600 && saleable <= 1000);
		}
	}

	@Test
	public void segmentSwitchesBetweenSaleAndRent() {
		PropList results = open(new Intent().putExtra("district", 1).putExtra("building", ""));
		ListView list = results.findViewById(R.id.listView);
		int all = rows(list);

		((SegmentedRadioGroup) results.findViewById(R.id.segmentLstype)).check(R.id.btnS);
		// Switching the segment reloads the list, so the test waits for the loading layout to hide
		// again.
		Wait.until(() -> results.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		int sale = rows(list);
		for (int i = 0; i < sale; i++) assertTrue(rowText(list, i, R.id.textPrice).startsWith("售價 : $"));

		((SegmentedRadioGroup) results.findViewById(R.id.segmentLstype)).check(R.id.btnL);
		Wait.until(() -> results.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		int rent = rows(list);
		for (int i = 0; i < rent; i++) assertTrue(rowText(list, i, R.id.textRent).startsWith("租金 : $"));
		// Each segment is smaller than the full list, but together they exceed it, so some
		// listings appear under both sale and rent.
		assertTrue(sale < all && rent < all && sale + rent > all);
	}

	@Test
	public void aSearchMatchingNothingShowsNoRecord() {
		PropList results = open(new Intent().putExtra("building", "沒有這大廈"));
		// A building that matches nothing shows the no-record layout instead of the list.
		assertEquals(View.VISIBLE, results.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.layoutList).getVisibility());
	}
}
