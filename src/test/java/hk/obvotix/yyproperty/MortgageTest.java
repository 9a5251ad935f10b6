/*
 * Robolectric tests of the mortgage calculator tab in its three modes: monthly payment from price,
 * price from monthly payment, and loan term from monthly payment. Each test opens page 2 of a new
 * MainActivity, types into fields and reads the recomputed text. The defaults are a 60% loan over
 * 30 years at 2.5%, as the calculate intent shows.
 */
package hk.obvotix.yyproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MortgageTest {

	MainActivity main;
	View calculator;

	@Before
	public void openMortgageTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.viewPager.setCurrentItem(2);
		calculator = main.mortCalEx.rootView;
	}

	String text(int id) {
		return ((TextView) calculator.findViewById(id)).getText().toString();
	}

	void type(int id, String value) {
		((EditText) calculator.findViewById(id)).setText(value);
	}

	@Test
	public void monthlyPaymentMode() {
		// Under the default terms, a 3,000,000 loan at 2.5% a year (0.2083% a month) over 360
		// months gives 3,000,000 × 0.002083 / (1 − 1.002083^−360) ≈ 11,854.
		assertEquals("HK$ 11,854", text(R.id.textViewMonthlyPayment));
		type(R.id.editTextPrice, "6000000");
		// Typed digits are reformatted with commas, and the loan follows at 60%: 6,000,000 × 0.6 =
		// 3,600,000, leaving 2,400,000 down and 1.2 × 11,854 ≈ 14,224 a month.
		assertEquals("6,000,000", text(R.id.editTextPrice));
		assertEquals("3,600,000", text(R.id.editTextLoanAmount));
		assertEquals("HK$ 2,400,000", text(R.id.textViewDownPayment));
		assertEquals("HK$ 14,224", text(R.id.textViewMonthlyPayment));

		calculator.findViewById(R.id.buttonCal).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MortCalExDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals("6000000", intent.getStringExtra("price"));
		// The loan is sent as a percentage, not as an amount.
		assertEquals("60", intent.getStringExtra("loan"));
		assertEquals("30", intent.getStringExtra("years"));
		assertEquals("2.5", intent.getStringExtra("interestrate"));
	}

	@Test
	public void priceMode() {
		calculator.findViewById(R.id.btnPrice).performClick();
		assertEquals(View.VISIBLE, calculator.findViewById(R.id.layoutPrice).getVisibility());
		assertEquals(View.GONE, calculator.findViewById(R.id.layoutMP).getVisibility());
		type(R.id.editTextMonthlyPayment2, "10000");
		// At 2.5% over 30 years, 10,000 a month repays a loan of about 2,530,871; at a 60% loan
		// that is a price of 2,530,871 / 0.6 ≈ 4,218,118.
		assertEquals("2,530,871", text(R.id.editTextLoanAmount2));
		assertEquals("HK$ 4,218,118", text(R.id.textViewPrice2));

		type(R.id.editTextLoan2, "");
		calculator.findViewById(R.id.btnMP).performClick();
		assertEquals(View.VISIBLE, calculator.findViewById(R.id.layoutMP).getVisibility());
		assertEquals("HK$ 0", text(R.id.textViewDownPayment));
	}

	@Test
	public void yearsModeAndATermPast99Years() {
		calculator.findViewById(R.id.btnYears).performClick();
		type(R.id.editTextMonthlyPayment3, "20000");
		assertEquals("15", text(R.id.textViewYears3));

		type(R.id.editTextMonthlyPayment3, "5000");
		// 5,000 a month gives a term past 99 years. The years field then shows the error text
		// instead of a number, and calculate opens an error dialog instead of the detail screen.
		assertEquals("輸入不正確！", text(R.id.textViewYears3));
		calculator.findViewById(R.id.buttonCal3).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("輸入不正確！", shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void yearsModeLoanAmountEditSetsTheLoanPercentage() {
		calculator.findViewById(R.id.btnYears).performClick();
		type(R.id.editTextMonthlyPayment3, "20000");
		type(R.id.editTextLoanAmount3, "2500000");
		// Typing the amount sets the percentage from the price: 2,500,000 of 5,000,000 is 50%, the
		// rest is the down payment, and the smaller loan shortens the term to 12 years.
		assertEquals("50", text(R.id.editTextLoan3));
		assertEquals("HK$ 2,500,000", text(R.id.textViewDownPayment3));
		assertEquals("12", text(R.id.textViewYears3));
	}
}
