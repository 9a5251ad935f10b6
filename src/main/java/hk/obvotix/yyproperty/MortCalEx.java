/*
 * Runs a mortgage calculator over one shared set of numbers (price, loan percent, loan amount,
 * years, rate, down payment, monthly payment). The numbers are held as plain-digit strings and
 * shown in one of three layouts picked by a radio group: solve for monthly payment, for price, or
 * for years. Text watchers store each edit in the shared fields and, while allowEditTextChange is
 * true, run that layout's cal methods, which write results back to views. The show methods fill
 * the chosen layout with the guard off, so values carry across modes without recalculating. The
 * calculate buttons validate and start a detail activity.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

/**
 * Listens to its own mode radio group, so mode switches arrive through onCheckedChanged.
 */
public class MortCalEx extends Fragment implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Refreshed in onCreate and onViewCreated; used for the window, the launching intent,
	 * localized strings and dialogs.
	 */
	Activity activity;
	View rootView;
	boolean isFocus = false;
	/**
	 * Plain whole-number format without grouping, used for every stored field so the values parse
	 * back with Double.parseDouble and Integer.parseInt; 11853.6 becomes "11854".
	 */
	DecimalFormat roundToFormat = new DecimalFormat( "###0" );
	/**
	 * Display-only format: 2000000 shows as "HK$ 2,000,000". It is never stored in the fields
	 * because the prefix and commas would not parse.
	 */
	DecimalFormat amountToFormat = new DecimalFormat( "HK$ #,##0");
	/**
	 * 1 is monthly payment mode (layoutMP), 2 is price mode (layoutPrice), 3 is years mode
	 * (layoutYears); reloadActivity and the check at startup read it.
	 */
	private int selectType;
	/**
	 * Shared numeric state as digit strings, used by all three layouts. loan is a whole percentage
	 * of the price, interestRate an annual percent such as "2.5", and years may hold "-1" after a
	 * failed years calculation.
	 */
	private String price;
	private String loan;
	private String loanAmount;
	private String monthlyPayment;
	private String years;
	private String interestRate;
	private String downPayment;
	/**
	 * Re-entrancy guard. Watchers recalculate only when it is true, and they set it false while
	 * their cal methods call setText, so text set by code only updates the fields instead of
	 * starting another round of calculations.
	 */
	private boolean allowEditTextChange;
	/**
	 * Raw "price" extra from the hosting activity's intent, if one was given.
	 */
	private String pPrice;
	ActionBarRadioGroup actionBarOption;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, and with it rootView and the string fields, when the activity is
		// recreated.
		setRetainInstance(true);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Reuses an already inflated view, so a retained instance keeps its hierarchy and entered
		// text instead of inflating a fresh copy.
		if (rootView != null) {
			
		} else {
			rootView = inflater.inflate(R.layout.mortcalex, container, false);
		}
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = getActivity();
		
		// Startup always selects monthly payment mode, so only the first branch of the check below
		// can match here.
		selectType = 1;
		allowEditTextChange = true;
		
		activity.getWindow().setSoftInputMode(
			       WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The button is checked before the listener is attached, so this initial check does not
		// call onCheckedChanged.
		actionBarOption = rootView.findViewById(R.id.actionBarOption);
		if (selectType == 1)
			actionBarOption.check(R.id.btnMP);
		else if (selectType == 2)
			actionBarOption.check(R.id.btnPrice);
		else if (selectType == 3)
			actionBarOption.check(R.id.btnYears);
		
		actionBarOption.setOnCheckedChangeListener(this);		
		// resetData needs rootView because calMonthlyPayment writes to the MP layout's text views;
		// the watchers are attached afterwards by the three setup calls.
		resetData();
		setupMP();
		setupPrice();
		setupYears();
		
		//for passing the price data
		Bundle extras = activity.getIntent().getExtras();
	    if(extras != null){
	    	pPrice = extras.getString("price");
	    }
	    
	    // The extra is scaled by 10,000, so "520" becomes a price of 5200000. Text that fails to
	    // parse, or a value that is not positive, keeps the default price, but the recalculation
	    // still runs.
	    if (pPrice != null) {
	    	double a = 0;
	    	try {
	    		a = Float.parseFloat(pPrice);
			} catch (NumberFormatException nfe) {
			}
	    	
	    	if (a > 0)
	    		price = "" + (int)(a * 10000);
	    	     
			// The guard is true here, so the setText inside calLoanAmount_MP fires the loan amount
			// watcher, which runs calLoan_MP and calMonthlyPayment itself before this line's own
			// calMonthlyPayment.
			calLoanAmount_MP();
			calMonthlyPayment();	
	    }
		      
		// Fills the monthly payment layout from the fields with the guard off and shows only that
		// layout.
		reloadActivity();
		
		// Each layout has its own reset and calculate pair; all three pairs call the same reset
		// and cal.
		Button buttonReset = rootView.findViewById(R.id.buttonReset);
		Button buttonCal = rootView.findViewById(R.id.buttonCal);
		Button buttonReset2 = rootView.findViewById(R.id.buttonReset2);
		Button buttonCal2 = rootView.findViewById(R.id.buttonCal2);
		Button buttonReset3 = rootView.findViewById(R.id.buttonReset3);
		Button buttonCal3 = rootView.findViewById(R.id.buttonCal3);
		
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				reset();
            }
        });
		
		buttonCal.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				cal();
            }
        });
		
        buttonReset2.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				reset();
            }
        });
        
        buttonCal2.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				cal();
            }
        });
        
        buttonReset3.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				reset();
            }
        });
        
        buttonCal3.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				cal();
            }
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Price and loan percent edits recompute the loan amount, and loan amount edits recompute the
	 * loan percent; each of these then recomputes the payment. Years and rate edits only recompute
	 * the payment. Every watcher stores its field even when the guard is off.
	 */
	public void setupMP() {
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		EditText editTextPrice = layoutMP.findViewById(R.id.editTextPrice);
		EditText editTextLoan = layoutMP.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = layoutMP.findViewById(R.id.editTextLoanAmount);
		EditText editTextYears = layoutMP.findViewById(R.id.editTextYears);
		EditText editTextInterestRate = layoutMP.findViewById(R.id.editTextInterestRate);
		
		// The formatting watcher is added before the calculating one. The calculating watcher
		// strips commas so grouped text such as "5,000,000" parses.
		editTextPrice.addTextChangedListener(new NumberTextWatcher(editTextPrice,"#,##0"));
		editTextPrice.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = Utils.toDouble(s.toString().replaceAll(",", ""));
				// Truncates to a whole number, so "5000000.7" is stored as "5000000".
				price = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmount_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount,"#,###"));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = Utils.toDouble(s.toString().replaceAll(",", ""));
				loanAmount = "" + (int)a;
				if (allowEditTextChange){
					allowEditTextChange = false;
					// A loan amount edit derives the loan percent instead, and the payment then
					// comes from that rounded percent.
					calLoan_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}			
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				loan = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmount_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}
				
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextYears.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}
				
				// Years are truncated to whole years; text that fails to parse stores "0".
				years = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calMonthlyPayment();
					allowEditTextChange = true;
				}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextInterestRate.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}
				
				// Kept as a double string, so empty input stores "0.0" and "2" stores "2.0".
				interestRate = "" + a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calMonthlyPayment();
					allowEditTextChange = true;
				}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
	}

	/**
	 * A monthly payment edit computes the loan amount for display and then the price. Loan
	 * percent, years and rate edits call only calPrice, which rebuilds the loan from the payment
	 * itself.
	 */
	public void setupPrice() {
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		EditText editTextMonthlyPayment2 = layoutPrice.findViewById(R.id.editTextMonthlyPayment2);	
		EditText editTextLoan2 = layoutPrice.findViewById(R.id.editTextLoan2);	
		EditText editTextLoanAmount2 = layoutPrice.findViewById(R.id.editTextLoanAmount2);
		EditText editTextYears2 = layoutPrice.findViewById(R.id.editTextYears2);
		EditText editTextInterestRate2 = layoutPrice.findViewById(R.id.editTextInterestRate2);
		
		editTextMonthlyPayment2.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment2,"#,###"));
		editTextMonthlyPayment2.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {				
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				monthlyPayment = "" + (int)a;
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmountFromMonthlyPayment();
					calPrice();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextLoan2.addTextChangedListener(new NumberTextWatcher(editTextLoan2));
		editTextLoan2.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				
				loan = "" + (int)a;
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calPrice();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextLoanAmount2.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount2));
		
		// The loan amount is output only in this mode, derived from the monthly payment.
		editTextLoanAmount2.setEnabled(false);
		
		editTextYears2.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}
				
				years = "" + (int)a;
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calPrice();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextInterestRate2.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}
				
				interestRate = "" + a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calPrice();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
	}
	
	/**
	 * Price and loan percent edits update the loan amount, and loan amount edits update the loan
	 * percent. Every edit in this layout ends with calYears, whose result goes to a text view
	 * rather than an editable field.
	 */
	public void setupYears() {		
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		EditText editTextPrice3 = layoutYears.findViewById(R.id.editTextPrice3);	
		EditText editTextLoan3 = layoutYears.findViewById(R.id.editTextLoan3);	
		EditText editTextLoanAmount3 = layoutYears.findViewById(R.id.editTextLoanAmount3);	
		EditText editTextMonthlyPayment3 = layoutYears.findViewById(R.id.editTextMonthlyPayment3);
		EditText editTextInterestRate3 = layoutYears.findViewById(R.id.editTextInterestRate3);
		
		editTextPrice3.addTextChangedListener(new NumberTextWatcher(editTextPrice3,"#,##0"));
		editTextPrice3.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				
				price = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmount_Years();
					calYears();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextLoan3.addTextChangedListener(new NumberTextWatcher(editTextLoan3));
		editTextLoan3.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				
				loan = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmount_Years();
					calYears();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextLoanAmount3.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount3));
		editTextLoanAmount3.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				
				loanAmount = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoan_Years();
					calYears();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextMonthlyPayment3.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment3));
		editTextMonthlyPayment3.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {		
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}
				
				monthlyPayment = "" + (int)a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calYears();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		editTextInterestRate3.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
				double a = 0;
				try {
		    		a = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}
				
				interestRate = "" + a;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calYears();
					allowEditTextChange = true;
				}	
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
	}

	/**
	 * Picks the show method for selectType; any other value leaves the screen as it is.
	 */
	public void reloadActivity() {		
		if (selectType == 1)
			showMP();
		else if (selectType == 2)
			showPrice();
		else if (selectType == 3)
			showYears();
	}
	
	/**
	 * The guard stays off for the whole method because each setText below fires the watchers; they
	 * then only re-store the same values.
	 */
	public void showMP() {
		allowEditTextChange = false;
		//years of -1 means the last years calculation failed, so fall back to 25 and recalculate
		if (Integer.parseInt(years) == -1){
			years = "25";
			calMonthlyPayment();
		}
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		EditText editTextPrice = layoutMP.findViewById(R.id.editTextPrice);
		EditText editTextLoan = layoutMP.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = layoutMP.findViewById(R.id.editTextLoanAmount);
		EditText editTextYears = layoutMP.findViewById(R.id.editTextYears);	
		EditText editTextInterestRate = layoutMP.findViewById(R.id.editTextInterestRate);
		TextView textViewDownPayment = layoutMP.findViewById(R.id.textViewDownPayment);
		TextView textViewMonthlyPayment = layoutMP.findViewById(R.id.textViewMonthlyPayment);
		
		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);
		
		// Stored fields hold plain digits, so they are parsed back and reformatted with the
		// currency prefix for display.
		double a = Double.parseDouble(downPayment);
		textViewDownPayment.setText(amountToFormat.format(a));
		a = Double.parseDouble(monthlyPayment);
		textViewMonthlyPayment.setText(amountToFormat.format(a));
		
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		
		// Only one of the three layouts is visible at a time.
		layoutMP.setVisibility(View.VISIBLE);
		layoutPrice.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		
		allowEditTextChange = true;
	}
	
	public void showPrice() {
		allowEditTextChange = false;
		//years of -1 means the last years calculation failed, so fall back to 25 and recalculate
		if (Integer.parseInt(years) == -1){
			years = "25";
			calLoanAmountFromMonthlyPayment();
			calPrice();
		}
		
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		EditText editTextMonthlyPayment2 = layoutPrice.findViewById(R.id.editTextMonthlyPayment2);
		EditText editTextLoan2 = layoutPrice.findViewById(R.id.editTextLoan2);
		EditText editTextLoanAmount2 = layoutPrice.findViewById(R.id.editTextLoanAmount2);
		EditText editTextYears2 = layoutPrice.findViewById(R.id.editTextYears2);	
		EditText editTextInterestRate2 = layoutPrice.findViewById(R.id.editTextInterestRate2);
		TextView textViewDownPayment2 = layoutPrice.findViewById(R.id.textViewDownPayment2);
		TextView textViewPrice2 = layoutPrice.findViewById(R.id.textViewPrice2);
		
		editTextMonthlyPayment2.setText(monthlyPayment);
		editTextLoan2.setText(loan);
		editTextLoanAmount2.setText(loanAmount);
		editTextYears2.setText(years);
		editTextInterestRate2.setText(interestRate);
		textViewDownPayment2.setText(downPayment);
		textViewPrice2.setText(price);
		
		double a = Double.parseDouble(downPayment);
		textViewDownPayment2.setText(amountToFormat.format(a));
		a = Double.parseDouble(price);
		textViewPrice2.setText(amountToFormat.format(a));
		


		View layoutMP = rootView.findViewById(R.id.layoutMP);
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.VISIBLE);
		layoutYears.setVisibility(View.GONE);
		
		allowEditTextChange = true;
	}
	
	/**
	 * Unlike the other two show methods, this one has no years fallback, because the years result
	 * is what this mode displays.
	 */
	public void showYears() {	
		allowEditTextChange = false;
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		EditText editTextPrice3 = layoutYears.findViewById(R.id.editTextPrice3);
		EditText editTextLoan3 = layoutYears.findViewById(R.id.editTextLoan3);
		EditText editTextLoanAmount3 = layoutYears.findViewById(R.id.editTextLoanAmount3);
		EditText editTextMonthlyPayment3 = layoutYears.findViewById(R.id.editTextMonthlyPayment3);
		EditText editTextInterestRate3 = layoutYears.findViewById(R.id.editTextInterestRate3);
		TextView textViewDownPayment3 = layoutYears.findViewById(R.id.textViewDownPayment3);
		TextView textViewYears3 = layoutYears.findViewById(R.id.textViewYears3);
		
		editTextPrice3.setText(price);
		editTextLoan3.setText(loan);
		editTextLoanAmount3.setText(loanAmount);
		editTextMonthlyPayment3.setText(monthlyPayment);
		editTextInterestRate3.setText(interestRate);
		
		double a = Double.parseDouble(downPayment);
		textViewDownPayment3.setText(amountToFormat.format(a));
		
		//when call showYears, the "-1" might be in years
		if (Integer.parseInt(years) == -1)
			textViewYears3.setText(Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM));
		else
			textViewYears3.setText(years);
		

		View layoutMP = rootView.findViewById(R.id.layoutMP);
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		
		layoutYears.setVisibility(View.VISIBLE);
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.GONE);
		
		allowEditTextChange = true;
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		System.out.println("onCheckedChanged");
		
		// Only the mode group is handled. An unknown id keeps the previous mode but still reloads
		// it.
		if(radioGroup  == actionBarOption){				
			if (checkedId == R.id.btnMP)
				selectType = 1;
			else if (checkedId == R.id.btnPrice)
				selectType = 2;
			else if (checkedId == R.id.btnYears)
				selectType = 3;
			
			reloadActivity();
		}
	}
	
	/**
	 * Loan amount is price × loan percent / 100, rounded to a whole number: 5,000,000 × 60 / 100 =
	 * 3,000,000. A price or percent of zero or less gives 0.
	 */
	public void calLoanAmount_MP() {
		double a = Double.parseDouble(price);
		double b = Double.parseDouble(loan);
		double c = 0;
		
		if (a > 0 && b > 0) {
			c = a * b/100;
		}
		
		loanAmount = roundToFormat.format(c);
		
		EditText editTextLoanAmount = rootView.findViewById(R.id.layoutMP).findViewById(R.id.editTextLoanAmount);
		// Setting the text re-enters the loan amount watcher; with the guard off, that only
		// re-stores loanAmount.
		editTextLoanAmount.setText(loanAmount);
	}
	
	/**
	 * Loan percent is loan amount / price × 100, rounded to a whole percent: 3,333,333 of
	 * 5,000,000 is 66.67, stored as "67".
	 */
	public void calLoan_MP() {
		double a = Double.parseDouble(price);
		double b = Double.parseDouble(loanAmount);
		double c = 0;
		
		if (a > 0 && b > 0) {
			c = b/a * 100;
		}
		
		loan = roundToFormat.format(c);
		
		EditText editTextLoan = rootView.findViewById(R.id.layoutMP).findViewById(R.id.editTextLoan);
		editTextLoan.setText(loan);
	}
	
	/**
	 * The down payment is the part of the price not financed, and the payment is the financed part
	 * divided by the annuity factor. With the defaults (5,000,000, 60%, 30 years, 2.5%), DP is
	 * 2,000,000, the factor is about 253.08, and the payment is about 11,854. The formula uses the
	 * loan percent, not the loanAmount field.
	 */
	public void calMonthlyPayment() {
		double a = Double.parseDouble(price);
		double b = Double.parseDouble(loan);
		double n = Double.parseDouble(years);
		double r = Double.parseDouble(interestRate);
		// Annual percent to a monthly fraction: 2.5 becomes 0.025 / 12 ≈ 0.0020833.
		double i = r/100/12;
		double DP = (1 - (b/100)) * a;
		double MP = (a - DP) / (getInterestFactor(n, i));
		
		// The fields get plain digits; the views below get currency-formatted text.
		downPayment = roundToFormat.format(DP);
		monthlyPayment = roundToFormat.format(MP);
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		TextView textViewDownPayment = layoutMP.findViewById(R.id.textViewDownPayment);
		TextView textViewMonthlyPayment = layoutMP.findViewById(R.id.textViewMonthlyPayment);

		textViewDownPayment.setText(amountToFormat.format(DP));
		textViewMonthlyPayment.setText(amountToFormat.format(MP));
	}
	
	/**
	 * Inverse of the payment formula: loan amount is payment × factor. A payment of 10,000 at 30
	 * years and 2.5% gives about 2,530,800.
	 */
	public void calLoanAmountFromMonthlyPayment() {
		double n = Double.parseDouble(years);
		double r = Double.parseDouble(interestRate);
		double i = r/100/12;
		double MP = Double.parseDouble(monthlyPayment);
		double c = MP * getInterestFactor(n, i);
		
		loanAmount = roundToFormat.format(c);
		
		EditText editTextLoanAmount2 = rootView.findViewById(R.id.layoutPrice).findViewById(R.id.editTextLoanAmount2);
		editTextLoanAmount2.setText(loanAmount);
	}
	
	/**
	 * d is the loan the payment supports. The down payment e scales d so that d is the loan
	 * percent of the price: e = d / b × (100 − b). With d = 3,000,000 and b = 60, e is 2,000,000
	 * and the price is 5,000,000.
	 */
	public void calPrice() {
		double a = Double.parseDouble(monthlyPayment);
		double b = Double.parseDouble(loan);
		double n = Double.parseDouble(years);
		double r = Double.parseDouble(interestRate);
		double i = r/100/12;
		double d = a * getInterestFactor(n, i);
		double e = 0;
		
		// With a loan percent of zero or less, e stays 0, so the price equals the loan.
		if (b > 0) {
			e = d / b * (100 - b);
		}
		double p = d + e;
		
		downPayment = roundToFormat.format(e);
		price = roundToFormat.format(p);
		
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		TextView textViewDownPayment2 = layoutPrice.findViewById(R.id.textViewDownPayment2);
		TextView textViewPrice2 = layoutPrice.findViewById(R.id.textViewPrice2);

		textViewDownPayment2.setText(amountToFormat.format(e));
		textViewPrice2.setText(amountToFormat.format(p));
	}
	
	/**
	 * Same rule as calLoanAmount_MP, but writes to the years layout's loan amount field.
	 */
	public void calLoanAmount_Years() {
		double a = Double.parseDouble(price);
		double b = Double.parseDouble(loan);
		double c = 0;
		
		if (a > 0 && b > 0) {
			c = a * b/100;
		}
		
		loanAmount = roundToFormat.format(c);
		
		EditText editTextLoanAmount3 = rootView.findViewById(R.id.layoutYears).findViewById(R.id.editTextLoanAmount3);
		editTextLoanAmount3.setText(loanAmount);
	}
	
	/**
	 * Same rule as calLoan_MP, but writes to the years layout's loan percent field.
	 */
	public void calLoan_Years() {
		double a = Double.parseDouble(price);
		double b = Double.parseDouble(loanAmount);
		double c = 0;
		
		if (a > 0 && b > 0) {
			c = b/a * 100;
		}
		
		loan = roundToFormat.format(c);
		
		EditText editTextLoan3 = rootView.findViewById(R.id.layoutYears).findViewById(R.id.editTextLoan3);
		editTextLoan3.setText(loan);
	}
	
	/**
	 * Divides the loan by the payment and lets getYears find how many months of the running
	 * annuity factor cover that ratio: 3,000,000 / 11,854 ≈ 253.08 gives 30 years at 2.5%.
	 */
	public void calYears() {
		double a = Double.parseDouble(price);
		double b = Double.parseDouble(loan);
		double r = Double.parseDouble(interestRate);
		double i = r/100/12;
		double MP = Double.parseDouble(monthlyPayment);
		double DP = (1 - (b/100)) * a;
		// A zero payment with a positive loan makes the ratio infinite, so getYears runs to its
		// cap and returns -1.
		int n = getYears((a - DP) / MP, i);
		
		downPayment = roundToFormat.format(DP);
		// "-1" is stored as well, so the show methods and cal can detect the failed case later.
		years = roundToFormat.format(n);
		
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		TextView textViewDownPayment3 = layoutYears.findViewById(R.id.textViewDownPayment3);
		TextView textViewYears = layoutYears.findViewById(R.id.textViewYears3);
		
		textViewDownPayment3.setText(amountToFormat.format(DP));
		
		if (n == -1)
			textViewYears.setText(Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM));
		else
			textViewYears.setText(years);
	}
	
	// returns the whole years needed to pay off, or -1 if it takes more than 99 years
	public int getYears(double M, double i) {
		// count is in months. Each pass subtracts that month's discount factor 1/(1+i)^k from M
		// until the ratio is covered.
		int count = 0;
		double temp = 1 + i;
		
		// The cap lets count reach 1189 at most, which is the only way to get -1. At zero interest
		// each month subtracts exactly 1, so M = 300 takes 300 months, which is 25 years.
		while (M > 0 && count <= 12*99) {
			M = M - 1/temp;
			temp = temp * (1 + i);
			count++;
		}
	
		// count / 12 is integer division, so partial years are dropped: 361 months gives 30.
		if (count <= 12*99)
			return (int) Math.floor(count / 12);
		else
			return -1;
	}
	
	/**
	 * Only the fields and the MP text views change here; reset follows with reloadActivity to push
	 * the values into the edit texts.
	 */
	public void resetData() {
		price = "5000000";
		loan = "60";
		loanAmount = "3000000";
		years = "30";
		interestRate = "2.5";
		
		downPayment = "0";
		// Placeholders only; calMonthlyPayment below replaces both with values derived from the
		// defaults.
		monthlyPayment = "0";
		
		calMonthlyPayment();
	}
	
	public void reset() {
		resetData();
		reloadActivity();
	}
	
	/**
	 * The else-if chain keeps the message for the first empty field, and a years value of -1
	 * replaces any earlier message.
	 */
	public void cal() {
		String error = "";
		
		if (price.length() == 0)
			error = Language.MyLocalizedString(activity, R.string.Please_input_the_price);
		else if (loan.length() == 0)
			error = Language.MyLocalizedString(activity, R.string.Please_input_the_loan_amount);
		else if (monthlyPayment.length() == 0)
			error = Language.MyLocalizedString(activity, R.string.Please_input_the_monthly_payment);
		else if (years.length() == 0)
			error = Language.MyLocalizedString(activity, R.string.Please_input_the_year);
		else if (interestRate.length() == 0)
			error = Language.MyLocalizedString(activity, R.string.Please_input_the_interest_rate);
		
		//if -1 is in years
		if (Integer.parseInt(years) == -1){
			error = Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM);
		}
		
		if (error.length() > 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(Language.MyLocalizedString(activity, R.string.Mortgage_Cal));
			alertDialog.setMessage(error);
			// A null listener makes OK just dismiss the dialog.
			alertDialog.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
			alertDialog.show();
			return;
		} else {
			// Only price, loan percent, years and rate are passed, under these keys; the monthly
			// and down payments are not passed.
			Intent intent = new Intent(activity, MortCalExDetail.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("price", price);
			bundle.putString("loan", loan);
			bundle.putString("years", years);
			bundle.putString("interestrate", interestRate);

			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Present value of one unit paid each month: the sum of 1/(1+i)^k for k from 1 to the month
	 * count. At i = 0 it is just the month count (300 for 25 years); at 2.5% over 30 years it is
	 * about 253.08. Zero or negative years give 0.
	 */
	public double getInterestFactor(double n, double i) {
		double sum = 0;
		double temp = i + 1;
		// The cast applies to n before the multiplication, so fractional years are dropped; the
		// stored years are whole numbers anyway.
		int months = (int) n * 12;
		
		for (int j = 0; j < months; j++) {
			sum += 1/temp;
			temp = temp * (1 + i);
		}
		
		return sum;	
	}
}
