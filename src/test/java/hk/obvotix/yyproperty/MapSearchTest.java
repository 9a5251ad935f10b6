/*
 * Opens the map tab of MainActivity and waits for its thirty property markers, then checks the
 * title and snippet text of two of them. Clicking a marker's info window must start PropDetail
 * with that property's ref and estate name.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	@Test
	public void mapTabShowsAMarkerPerPropertyAndOpensItsDetail() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.viewPager.setCurrentItem(3);
		MapSearchV2 mapSearch = (MapSearchV2) main.mapSearch;
		// The map and its markers arrive asynchronously, so the test waits for both the map field
		// and the full count of 30 before it reads any marker.
		Wait.until(() -> mapSearch.map != null && mapSearch.map.markers.size() == 30);
		GoogleMap map = mapSearch.map;

		Marker marker = map.markers.get(2);
		assertEquals("元朗青山公路3號御豪山莊3座", marker.getTitle());
		assertEquals("售價 : $540萬", marker.getSnippet());
		assertEquals("租金 : $10,000", map.markers.get(1).getSnippet());

		map.onInfoWindowClickListener.onInfoWindowClick(marker);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("P003", detail.getStringExtra("ref"));
		assertEquals("御豪山莊", detail.getStringExtra("cestate"));
	}
}
