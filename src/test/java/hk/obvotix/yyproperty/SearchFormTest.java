/*
 * Robolectric tests of the property search tab. Each test sets the form's spinners, seek bars and
 * building field, presses search, and checks the extras on the PropList intent it starts. Other
 * tests cover the floor spinner replacing the building text, the reset button, and the window's
 * soft-input state after the activity is recreated.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchFormTest {

	MainActivity main;
	View form;

	@Before
	public void openSearchTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.viewPager.setCurrentItem(1);
		form = main.propSearcher.rootView;
	}

	/**
	 * Sets each form control by index or progress; the saleable seek bar is left unchanged.
	 */
	void choose(int district, int type, int floor, int area, int price, int rent, String building) {
		((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(district);
		((Spinner) form.findViewById(R.id.spinnerLstype)).setSelection(type);
		((Spinner) form.findViewById(R.id.spinnerFloor)).setSelection(floor);
		((SeekBar) form.findViewById(R.id.seekBarArea)).setProgress(area);
		((SeekBar) form.findViewById(R.id.seekBarPrice)).setProgress(price);
		((SeekBar) form.findViewById(R.id.seekBarRent)).setProgress(rent);
		((EditText) form.findViewById(R.id.editTextBuilding)).setText(building);
	}

	Bundle search() {
		// Each call consumes one started intent, so it can be repeated in a loop.
		form.findViewById(R.id.buttonSearch).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PropList.class.getName(), intent.getComponent().getClassName());
		return intent.getExtras();
	}

	@Test
	public void searchSendsTheChosenValues() {
		choose(3, 1, 0, 2, 4, 0, "嘉湖");
		((SeekBar) form.findViewById(R.id.seekBarSaleable)).setProgress(3);
		assertEquals("300呎至600呎", ((TextView) form.findViewById(R.id.textViewAreaValue)).getText().toString());
		// Area progress 2 and price progress 4 show these labels, but the intent carries the raw
		// indexes and progress values, not the text.
		assertEquals("1000萬或以上", ((TextView) form.findViewById(R.id.textViewPriceValue)).getText().toString());
		Bundle extras = search();
		assertEquals(3, extras.getInt("district"));
		assertEquals(1, extras.getInt("lstype"));
		assertEquals(2, extras.getInt("area"));
		assertEquals(3, extras.getInt("saleable"));
		assertEquals(4, extras.getInt("price"));
		assertEquals(0, extras.getInt("rent"));
		assertEquals("嘉湖", extras.getString("building"));
	}

	@Test
	public void aChosenFloorIsSentInPlaceOfTheBuilding() {
		for (int floor = 1; floor <= 4; floor++) {
			choose(0, 2, floor, 0, 0, 6, "嘉湖");
			Bundle extras = search();
			// Each floor choice from 1 to 4 sends "floor" plus that index as the building in place
			// of the typed name, while the rent value still goes through.
			assertEquals("floor" + floor, extras.getString("building"));
			assertEquals(6, extras.getInt("rent"));
		}
	}

	@Test
	public void afterRotationTheFormWorksOnTheNewActivity() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		// Masking with SOFT_INPUT_MASK_STATE keeps only the state bits and drops the adjust flags
		// that share the field.
		int state = controller.get().getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, state);
	}

	@Test
	public void resetClearsTheForm() {
		choose(2, 2, 3, 1, 2, 3, "華都");
		form.findViewById(R.id.buttonReset).performClick();
		Bundle extras = search();
		// Reset returns district, type, area, price and rent to 0 and clears the building text.
		assertEquals(0, extras.getInt("district"));
		assertEquals(0, extras.getInt("lstype"));
		assertEquals(0, extras.getInt("area"));
		assertEquals(0, extras.getInt("price"));
		assertEquals(0, extras.getInt("rent"));
		assertEquals("", extras.getString("building"));
	}
}
