/*
 * Shows a mortgage breakdown screen with two tabs: a native list of computed figures and a web
 * page with further detail. Price, loan percentage, years, rate and an optional yuan exchange rate
 * arrive as intent extras. A background task turns them into parallel arrays indexed by fixed
 * record positions, and the list adapter renders those arrays. Tickable rows add up into an
 * initial-expenses total, and their codes are kept in default shared preferences so the selection
 * persists. A menu switches between HK dollars and yuan, and the list can be exported as plain
 * text and shared.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Also listens to the segmented tab control: selectType 1 shows the computed list and 2 shows the
 * web detail, with the switch driven from onCheckedChanged.
 */
public class MortCalExDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Background job that fills the record arrays; a new one is started on every onChangeLocale
	 * call.
	 */
	InitTask initTask;
	SegmentedRadioGroup segmentType;
	/**
	 * List showing one row per record position; updateItemAtPosition and calTotalChecked read its
	 * visible children directly.
	 */
	ListView lv;
	
    private WebView myWebView;

    private Activity activity;
    
    /**
     * True once the detail URL has been loaded, so returning to the detail tab does not fetch the
     * page again; toggleCurrency clears it to force a fetch with the new currency.
     */
    private boolean isLoadDetail;

	/**
	 * Number of preference slots for ticked row codes, each holding one code or an empty string;
	 * 14 rows are tickable, so all of them fit.
	 */
	final int savedMortCalExDetailAmountCheckedMaxIndex = 20;
	/**
	 * Slot keys are this prefix plus a slot number from 0 to 19, and this prefix plus "Done" flags
	 * that the default ticks were written.
	 */
	final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked";
	/**
	 * Single boolean key holding the currency choice between visits.
	 */
	final String savedMortCalExDetailShowCNYPrefix = "savedMortCalExDetailShowCNY";

	/**
	 * Section ids in the order the sections appear in the list; isSectionHeader and
	 * sectionInPosition depend on this order.
	 */
	final int kSection_Summary = 0;
	final int kSection_Stresstest = 1;
	final int kSection_Other = 2;
	final int kSection_Reg = 3;
	final int kSection_Stampduty = 4;
	final int kSection_Total = 5;
	final int kSection_SSD = 6;
	
	/**
	 * Rows per section, header included. They must match the gaps between the header kRecord
	 * constants below, because sectionInPosition finds a row's section from running sums of these
	 * counts alone.
	 */
	final int rowCount_Summary = 9;
	final int rowCount_Stresstest = 3;
	final int rowCount_Other = 6;
	final int rowCount_Reg = 6;
	final int rowCount_Stampduty = 5;
	final int rowCount_Total = 2;
	final int rowCount_SSD = 6;
	
	/**
	 * Adds up to 37. Every record array has this length, and the adapter reports this many rows.
	 */
	final int recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;

	/**
	 * List positions of the rows. The first position of each section is its header, so for example
	 * kRecord_HeaderStresstest is 9, the summary count.
	 */
	final int kRecord_HeaderSummary = 0;
	final int kRecord_Price = 1;
	final int kRecord_Downpayment = 2;
	final int kRecord_Loanamount = 3;
	final int kRecord_Monthlypayment = 4;
	final int kRecord_Interestrate = 5;
	final int kRecord_Years = 6;
	final int kRecord_Totalpayment = 7;
	final int kRecord_Totalinterestpaid = 8;
	
	final int kRecord_HeaderStresstest = 9;
	final int kRecord_Stresstest_interestrate = 10;
	final int kRecord_Stresstest_income = 11;
	
	final int kRecord_HeaderOther = 12;
	final int kRecord_Spagreement = 13;
	final int kRecord_Mortgagedeed = 14;
	final int kRecord_Agencycommission = 15;
	final int kRecord_Mortgageinsurance = 16;
	final int kRecord_Expensesremark = 17;
	
	final int kRecord_HeaderReg = 18;
	final int kRecord_Spreg = 19;
	final int kRecord_Grantdeed = 20;
	final int kRecord_Regmortgagedeed = 21;
	final int kRecord_Regfee = 22;
	final int kRecord_Landregister = 23;
	
	final int kRecord_HeaderStampduty = 24;
	final int kRecord_Stampduty = 25;
	final int kRecord_Stampdutydsd_New = 26;
	final int kRecord_Stampdutydsd = 27;
	final int kRecord_Stampdutybsd = 28;
	
	final int kRecord_HeaderTotal = 29;
	final int kRecord_Total = 30;
	
	/**
	 * SSD header sits at 9 + 3 + 6 + 6 + 5 + 2 = 31, after the other six sections.
	 */
	final int kRecord_HeaderSSD = 31;
	final int kRecord_Stampdutyssd6 = 32;
	final int kRecord_Stampdutyssd12 = 33;
	final int kRecord_Stampdutyssd36 = 34;
	final int kRecord_Stampdutyremark = 35;
	final int kRecord_Exrate = 36;
	
	/**
	 * Parallel arrays indexed by kRecord position, allocated by initRecord and filled by
	 * calMortgage. dCaption is the label (empty hides it), dAmount the displayed amount text and
	 * dRemark a small note under it.
	 */
	private String[] dCaption;
	private String[] dAmount;
	private String[] dRemark;
	int[] dSectionindex;
	/**
	 * dValue holds a row's whole-number amount in HK dollars, or -1 when the row has no number.
	 * dValueFrom is the lower end of a range, or -1 when the row is a single figure.
	 */
	private double[] dValueFrom;
	private double[] dValue;
	/**
	 * dCanChecked marks rows that can be ticked into the total and also enables those rows for
	 * clicks; dChecked holds the current ticks.
	 */
	private boolean[] dCanChecked;
	private boolean[] dChecked;
	/**
	 * Key under which a ticked row is saved in preferences; rows that cannot be ticked carry an
	 * empty code.
	 */
	private String[] dCode;
	
	/**
	 * Raw extras kept as strings. Price, loan, years and rate are parsed in calMortgage, and
	 * pExrateCNY each time yuan amounts are built, so all of them must be numeric text.
	 */
	private String pPrice;
	private String pLoan;
	private String pYears;
	private String pInterestRate;
	private String pExrateCNY;
	private String pUpdateTimeCNY;
	
    /**
     * No grouping and no decimals, used for values stored as strings and parsed back: 1234567.6
     * becomes "1234568", which Double.parseDouble reads without trouble.
     */
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    /**
     * Display format with grouping: 5000000 becomes "$5,000,000". The next format puts a yuan sign
     * in front instead.
     */
    DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
    DecimalFormat amountCNYToFormat = new DecimalFormat("\uffe5#,##0");
	
	/**
	 * 1 shows the computed list tab and 2 shows the web detail tab.
	 */
	private int selectType;
	private boolean showCNY;
	
	private ShareActionProvider mShareActionProvider; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

	/**
	 * All screen setup happens here, so each call inflates the layout again, rereads the extras
	 * and starts a new InitTask. The list stays in its loading state until that task sets the
	 * adapter.
	 */
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		setContentView(R.layout.mortcalexdetail);
		setTitle(Language.MyLocalizedString(this, R.string.Mortgage_Detail));
		
		lv = findViewById(android.R.id.list);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pPrice = extras.getString("price");
			pLoan = extras.getString("loan");
			pYears = extras.getString("years");
			pInterestRate = extras.getString("interestrate");
			pExrateCNY = extras.getString("exrateCNY");
			// The update time defaults to empty, which showMenu treats as no yuan rate and then
			// hides the yuan option.
			pUpdateTimeCNY = extras.getString("updateTimeCNY", "");
		}
		
		// Tab changes arrive through onCheckedChanged, which updates selectType and calls
		// reloadActivity.
		segmentType = findViewById(R.id.segmentType);
		segmentType.setOnCheckedChangeListener(this);
		
		activity = this;
		
        // Every setup starts on the list tab. The saved currency is read before the task starts,
        // so the first formatting already uses it.
        selectType = 1;
        showCNY = getShowCNY();
		
		// Runs initRecord and calMortgage off the main thread, then sets the adapter in
		// onPostExecute; the arrays are unusable before the task finishes.
		initTask = new InitTask();
		initTask.execute(this);
        
        // to show the entire broad/narrow width of webpage.
        myWebView = this.findViewById(R.id.layoutDetailWebview);
        myWebView.getSettings().setUseWideViewPort(true);
        // Drops cached pages, including those on disk, so the detail page is fetched fresh.
        myWebView.clearCache(true);
        
        // Initial zoom as a percentage of a 320-wide reference: a display width of 640 gives 200.
        float scale = Utils.getDisplayWidth(activity) / 320 * 100.0f;
        myWebView.setInitialScale((int) scale);
        
        myWebView.setWebChromeClient(new WebChromeClient() {
        	
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The loading panel of the web tab gives way to the page only when progress
				// reaches 100.
				if (progress == 100) {
					findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
					findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);
				}
			}
		});
        
        myWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				// Keeps followed links inside this WebView; returning true skips the default
				// handling.
				webview.loadUrl(url);
				return true;
			}
		});
	}
	
	/**
	 * Order matters: the choice is saved, every amount string is rebuilt in the new currency, and
	 * only then is the total summed and the visible rows redrawn. If the detail page was loaded,
	 * clearing the flag lets reloadActivity fetch it again; on the list tab the fetch waits until
	 * the user opens the detail tab.
	 */
	public void toggleCurrency(boolean showCNY) {
		this.showCNY = showCNY;
		saveShowCNY();
		
		updateMortRecordAmount();
		calTotalChecked();
		
		// Rebinds every visible row from the rebuilt arrays.
		lv.invalidateViews();
		
		if (isLoadDetail) {
			isLoadDetail = false;
			reloadActivity();
		}
	}
	
	/**
	 * Brings back the default ticks and saved codes, then recomputes and redraws the total.
	 */
	public void resetTotalChecked() {
		resetSavedAmountChecked();
		calTotalChecked();
		lv.invalidateViews();
	}
	
	@Override
	public void onDestroy() {
     	super.onDestroy();
	}  
	
    /**
     * The four setters below behave alike: they show alt when value is empty and value otherwise.
     * The adapter calls them only with non-empty values and an empty alt.
     */
    public void setHeader(TextView t, String value, String alt) {
		if (value.length() == 0) {
			t.setText(alt);
		} else {
			t.setText(value);
		}
    }

    public void setCaption(TextView t, String value, String alt) {
		if (value.length() == 0) {
			t.setText(alt);
		} else {
			t.setText(value);
		}
    }
    
    public void setRemark(TextView t, String value, String alt) {
		if (value.length() == 0) {
			t.setText(alt);
		} else {
			t.setText(value);
		}
    }
    
    public void setAmount(TextView t, String value, String alt) {
		if (value.length() == 0) {
			t.setText(alt);
		} else {
			t.setText(value);
		}
    }
    
    /**
     * Shows the panel for the current selectType; any other value leaves visibility as it is. On
     * the detail tab the page is built and loaded once per isLoadDetail cycle.
     */
    public void reloadActivity() {
		if (selectType == 1) {
			findViewById(R.id.layoutDetail).setVisibility(View.GONE);
			findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
		} else if (selectType == 2) {
			findViewById(R.id.layoutInfo).setVisibility(View.GONE);
			findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			
			if (!isLoadDetail) {
				isLoadDetail = true;
				
				String url;
				
				// The yuan variant adds the rate, a currency code and the encoded update time to
				// the same base query.
				if (showCNY) {
					
					String updateTimeCNYUrl = "";
					try {
						// Only the update time is URL-encoded here; UTF-8 is a required charset in
						// Java, so the catch does not run in practice.
						updateTimeCNYUrl = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					url = "https://app.listing-portal.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&p=" +pPrice+ "&l=" +pLoan+ "&y=" +pYears+ "&i="  +pInterestRate + "&exrate=" + pExrateCNY + "&cur=CNY" + "&curupdatetime=" + updateTimeCNYUrl;
				} else {
					url = "https://app.listing-portal.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&p=" +pPrice+ "&l=" +pLoan+ "&y=" +pYears+ "&i="  +pInterestRate;
				}
				// cid is the MD5 digest of the whole query joined with a string resource. It is
				// appended last, so it covers every parameter before it.
				String cid = Utils.md5(url + getResources().getString(R.string.KEY_MORTGAGE));
				url = url + "&cid=" + cid;
				
				myWebView.loadUrl(url);
			}
			// Runs on every visit to the detail tab, whether or not the page was reloaded.
			myWebView.clearFocus();
		}
    }

    
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the segmented control is handled. A checked id other than the two buttons keeps the
		// previous selectType but still refreshes the panels.
		if (group == segmentType) {
			if (checkedId == R.id.btnSummary) {
				selectType = 1;
			} else if (checkedId == R.id.btnDetail) {
				selectType = 2;
			}
			reloadActivity();
		}
	}

	/**
	 * Renders one view per record position straight from the parallel arrays and holds no data of
	 * its own. Changing an array and then invalidating or rebinding a row is enough to update the
	 * screen.
	 */
	class ListAdapter extends BaseAdapter {
		
		/**
		 * Rows that cannot be ticked are disabled, so the item click listener fires only for
		 * tickable rows.
		 */
		public boolean isEnabled(int position) {
			return dCanChecked[position];
		}
		
		/**
		 * Returns the caption only; the click handling reads the arrays by position instead.
		 */
		public Object getItem(int position) {
			return dCaption[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

		public int getCount() {
			return recordCount;
		}

	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View view;
	        ViewHolder holder;
	
	        // Rows are recycled through a ViewHolder kept as the view's tag. Each branch below
	        // therefore sets every property it touches, because a recycled view can still carry
	        // another row's size, colour or visibility.
	        if (convertView == null) {
	            view = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, parent, false);
	            holder = new ViewHolder();
	            holder.viewItem = view.findViewById(R.id.layoutItem);
	            holder.viewHeader = view.findViewById(R.id.tableRowHeader);
	            holder.textHeader = view.findViewById(R.id.textHeader);
	            holder.viewRecord = view.findViewById(R.id.tableRowRecord);
	            holder.textCaption = view.findViewById(R.id.textCaption);
	            holder.textAmount = view.findViewById(R.id.textAmount);
	            holder.textRemark = view.findViewById(R.id.textRemark);
	            
	            holder.checkboxSelected = view.findViewById(R.id.checkboxSelected);
	            
	            view.setTag(holder);
	        } else {
	            view = convertView;
	            holder = (ViewHolder) view.getTag();
	        }
	
			// Section is derived from the position alone, not from dSectionindex.
			int sectionInPosition = sectionInPosition(position);
			
			// A header row shows only its title strip. The total section's header has an empty
			// caption, so that whole row collapses.
			if (isSectionHeader(sectionInPosition, position)) {
				if (dCaption[position].length() > 0) {
					setHeader(holder.textHeader, dCaption[position], "");
					holder.viewHeader.setVisibility(View.VISIBLE);
				} else {
					holder.viewHeader.setVisibility(View.GONE);
				}
				holder.viewRecord.setVisibility(View.GONE);
			}
			else {
				if (dCaption[position].length() > 0) {
					setCaption(holder.textCaption, dCaption[position], "");
					
					// The total row uses 17sp bold; other rows are reset to 15sp normal because of
					// recycling.
					if (position == kRecord_Total) {
						holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						holder.textCaption.setTypeface(null, Typeface.BOLD);
					} else {
						holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.textCaption.setTypeface(null, Typeface.NORMAL);
					}
					
					holder.textCaption.setVisibility(View.VISIBLE);
				} else {
					holder.textCaption.setVisibility(View.GONE);
				}
				
				// Remarks such as the one-time-payment note or the duty disclaimers appear under
				// the caption only when present.
				if (dRemark[position].length() > 0) {
					setRemark(holder.textRemark, dRemark[position], "");
					holder.textRemark.setVisibility(View.VISIBLE);
				} else {
					holder.textRemark.setVisibility(View.GONE);
				}
				
				if (dAmount[position].length() > 0) {
					setAmount(holder.textAmount, dAmount[position], "");
					
					// The total amount is drawn at 17sp in bold blue; all other amounts go back to
					// 15sp black.
					if (position == kRecord_Total) {
						holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						holder.textAmount.setTextColor(Color.rgb(0, 122, 255));
						holder.textAmount.setTypeface(null, Typeface.BOLD);
					} else {
						holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						holder.textAmount.setTextColor(Color.rgb(0, 0, 0));
						holder.textAmount.setTypeface(null, Typeface.NORMAL);
					}
					
					holder.textAmount.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the space the amount takes in the row layout, unlike the
					// GONE used for caption and remark.
					holder.textAmount.setVisibility(View.INVISIBLE);
				}
				
				// Tickable rows take their state from dChecked rather than from the recycled
				// checkbox. Other rows hide the checkbox but keep its space.
				if (dCanChecked[position]) {
					holder.checkboxSelected.setVisibility(View.VISIBLE);
					holder.checkboxSelected.setChecked(dChecked[position]);
				} else {
					holder.checkboxSelected.setVisibility(View.INVISIBLE);
				}
				
				holder.viewHeader.setVisibility(View.GONE);
				holder.viewRecord.setVisibility(View.VISIBLE);
			}
			
			// Only the monthly payment row gets the highlight colour; every other row is reset to
			// white.
			if (position == kRecord_Monthlypayment) {
				holder.viewItem.setBackgroundColor(ContextCompat.getColor(activity, R.color.mortCalExDetailHighLightColor));
			} else {
				holder.viewItem.setBackgroundColor(android.graphics.Color.WHITE);
			}
			
			return view;
	    }	
	    
	}
	
	/**
	 * Cached child views of one list row, stored as the row's tag and read back both in getView
	 * and in the click listener.
	 */
	public static class ViewHolder {
		View viewItem;
		View viewHeader;
		TextView textHeader;
		View viewRecord;
		TextView textCaption;
		TextView textAmount;
		TextView textRemark;
		CheckBox checkboxSelected;
	}
	
	/**
	 * Computes the records in the background and wires up the list when done; the returned string
	 * is not inspected.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
	    protected String doInBackground(Context... contexts) {
			
			// Allocation must come first because calMortgage writes into the arrays. Through
			// calTotalChecked it also tries to redraw the total row, but the list has no children
			// yet, so that redraw does nothing.
			initRecord();
			calMortgage();
			
			return "COMPLETE";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The adapter is created only here, after every array index has been filled.
			lv.setAdapter(new ListAdapter());
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Toggles the tapped row: flips its checkbox through the holder, mirrors the
					// state into dChecked and saves it in the preference slots.
					if (position < recordCount && dCanChecked[position]) {
						
						ViewHolder holder = (ViewHolder) view.getTag();
						
						boolean checked = !holder.checkboxSelected.isChecked();
						holder.checkboxSelected.setChecked(checked);
						
						dChecked[position] = checked;
						updateSavedAmountChecked(position);
						
						// The first-property, non-residential and second-residential stamp duty
						// rows exclude each other. Toggling any one of them, on or off, unticks
						// the other two, saves that and redraws them if they are visible. The
						// buyer's stamp duty row is independent.
						if (position == kRecord_Stampduty) {
							dChecked[kRecord_Stampdutydsd] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd);
							updateItemAtPosition(kRecord_Stampdutydsd);
							
							dChecked[kRecord_Stampdutydsd_New] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd_New);
							updateItemAtPosition(kRecord_Stampdutydsd_New);
						} else if (position == kRecord_Stampdutydsd) {
							dChecked[kRecord_Stampduty] = false;
							updateSavedAmountChecked(kRecord_Stampduty);
							updateItemAtPosition(kRecord_Stampduty);
							
							dChecked[kRecord_Stampdutydsd_New] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd_New);
							updateItemAtPosition(kRecord_Stampdutydsd_New);
						} else if (position == kRecord_Stampdutydsd_New) {
							dChecked[kRecord_Stampduty] = false;
							updateSavedAmountChecked(kRecord_Stampduty);
							updateItemAtPosition(kRecord_Stampduty);
							
							dChecked[kRecord_Stampdutydsd] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd);
							updateItemAtPosition(kRecord_Stampdutydsd);
						}
						
						// Summed after every tick change, so the total already reflects the
						// alternatives that were cleared.
						calTotalChecked();
					}
				}
			});
			
			// Swaps the loading panel of the list tab for the list once the adapter is in place.
			findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
			findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Allocates every record array at recordCount length. Strings start as null, numbers as 0 and
	 * flags as false until calMortgage fills each of the 37 indexes.
	 */
	public void initRecord() {
		dCaption = new String[recordCount];
		dAmount = new String[recordCount];
		dRemark = new String[recordCount];
		dSectionindex = new int[recordCount];
		dValueFrom = new double[recordCount];
		dValue = new double[recordCount];
		dCanChecked = new boolean[recordCount];
		dChecked = new boolean[recordCount];
		dCode = new String[recordCount];
	}

	/**
	 * Parses the four inputs, derives the loan figures, then writes every row in list order
	 * through updateRecordAtIndex. Values are passed as roundToFormat strings, so every stored
	 * dValue is a whole number. Afterwards the amount texts are formatted, the ticks are restored
	 * or given their defaults, and the total is computed.
	 */
	public void calMortgage() {
		
		double price = Double.parseDouble(this.pPrice);
		double loan = Double.parseDouble(this.pLoan);
		double years = Double.parseDouble(this.pYears);
		double interestrate = Double.parseDouble(this.pInterestRate);
		
		// Loan is a percentage of price: a price of 5,000,000 at 60 gives a down payment of
		// 2,000,000 and a loan of 3,000,000.
		double downpayment = price * (1 - loan/100);
		double loanAmount = price - downpayment;
		// The monthly rate is the annual percentage over 1200, and the payment is the loan divided
		// by the annuity factor. At a 0 percent rate the factor is the month count, so 3,000,000
		// over 30 years gives 8,333.33, stored as 8333.
		double monthlyPayment = loanAmount / getInterestFactor(years, interestrate/100/12);
		
		// Years are truncated before multiplying, so 25.5 years counts as 300 months here and in
		// the term caption.
		double totalPayment = (int) years * 12 * monthlyPayment;
		
		// Argument order is index, caption, amount text, value as a string ("-1" for none), range
		// start (-1 for none), tickable, remark, preference code and section.
		updateRecordAtIndex(kRecord_HeaderSummary, Language.MyLocalizedString(this, R.string.Calculation_of_Mortgage_Terms_and_Estimate_of_Expenses), "", "-1", -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Price, Language.MyLocalizedString(this, R.string.Property_Price), "", roundToFormat.format(price), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Downpayment, Language.MyLocalizedString(this, R.string.Down_Payment), "", roundToFormat.format(downpayment), -1, true, "", "DOWNPAYMENT", kSection_Summary);
		updateRecordAtIndex(kRecord_Loanamount, Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%)", "", roundToFormat.format(loanAmount), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Monthlypayment, Language.MyLocalizedString(this, R.string.Monthly_Payment), "", roundToFormat.format(monthlyPayment), -1, false, "", "", kSection_Summary);
		// The rate and term rows carry their text in the amount argument with value -1, so
		// updateMortRecordAmount never replaces it.
		updateRecordAtIndex(kRecord_Interestrate, Language.MyLocalizedString(this, R.string.Interest_Rate), pInterestRate + Language.MyLocalizedString(this, R.string._PT_) + ((int) years * 12) + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Years, Language.MyLocalizedString(this, R.string.Term), pYears + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Totalpayment, Language.MyLocalizedString(this, R.string.Total_Repayment), "", roundToFormat.format(totalPayment), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Totalinterestpaid, Language.MyLocalizedString(this, R.string.Total_Interest_Paid), "", roundToFormat.format(totalPayment - loanAmount), -1, false, "", "", kSection_Summary);
		
		// stress test: rate raised by 3 points, payment limited to 60% of income
		double interestrate_stress = interestrate + 3.0;
		// Same annuity factor and term, but at the raised rate.
		double monthpayment_stress =  loanAmount / getInterestFactor(years, interestrate_stress/100/12);
		// Minimum income is the stressed payment divided by 0.6: a stressed payment of 15,000
		// needs an income of 25,000.
		String minimumIncome_stress = roundToFormat.format(monthpayment_stress / 0.6);
		
		updateRecordAtIndex(kRecord_HeaderStresstest, Language.MyLocalizedString(this, R.string.Stress_Test), "", "-1", -1, false, "", "", kSection_Stresstest);
		// The stressed rate is a double joined into text, so an input of 3 shows as "6.0%".
		updateRecordAtIndex(kRecord_Stresstest_interestrate, Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " ("+pInterestRate+"%+3%)", interestrate_stress + "%", "-1", -1, false, "", "", kSection_Stresstest);
		updateRecordAtIndex(kRecord_Stresstest_income, Language.MyLocalizedString(this, R.string.Minimum_Income), "", minimumIncome_stress, -1, false, Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income_55_PT), "", kSection_Stresstest);
		
		updateRecordAtIndex(kRecord_HeaderOther, Language.MyLocalizedString(this, R.string.Miscellaneous_Expenses), "", "-1", -1, false, "", "", kSection_Other);
		updateRecordAtIndex(kRecord_Spagreement, Language.MyLocalizedString(this, R.string.S_ANP_Agreement), "", roundToFormat.format(getSPAgreement(price)), -1, true, "", "SPAGREEMENT", kSection_Other);
		// Fixed fee. The agency commission on the next line is 2% of price, for example 100,000 on
		// 5,000,000.
		updateRecordAtIndex(kRecord_Mortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed_ST), "", roundToFormat.format(7375), -1, true, "", "MORTGAGEDEED", kSection_Other);
		updateRecordAtIndex(kRecord_Agencycommission, Language.MyLocalizedString(this, R.string.Agency_Commission), "", roundToFormat.format(price * 0.02), -1, true, "", "AGENCYCOMMISSION", kSection_Other);
		// Years are truncated to an int before the premium tables are read.
		updateRecordAtIndex(kRecord_Mortgageinsurance, Language.MyLocalizedString(this, R.string.Mortgage_Insurance), "", roundToFormat.format(getMortgageInsurance(price, loanAmount, (int) years)), -1, true, Language.MyLocalizedString(this, R.string._LBone_HYtime_payment_RB), "MORTGAGEINSURANCE", kSection_Other);
		updateRecordAtIndex(kRecord_Expensesremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._STThe_exact_charges_to_be_determined_by_the_solicitors_DT), "", kSection_Other);
		
		updateRecordAtIndex(kRecord_HeaderReg, Language.MyLocalizedString(this, R.string.Registration_Fee), "", "-1", -1, false, "", "", kSection_Reg);
		updateRecordAtIndex(kRecord_Spreg, Language.MyLocalizedString(this, R.string.S_ANP_Reg), "", roundToFormat.format(210), -1, true, "", "SPREG", kSection_Reg);
		// The only row with a range: it reads 230 to 450, while the total adds only the upper
		// value, 450.
		updateRecordAtIndex(kRecord_Grantdeed, Language.MyLocalizedString(this, R.string.Title_Deed), "", roundToFormat.format(450), 230, true, "", "GRANTDEED", kSection_Reg);
		updateRecordAtIndex(kRecord_Regmortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed), "", roundToFormat.format(210), -1, true, "", "REGMORTGAGEDEED", kSection_Reg);
		updateRecordAtIndex(kRecord_Regfee, Language.MyLocalizedString(this, R.string.Reg_Fee), "", roundToFormat.format(300), -1, true, "", "REGFEE", kSection_Reg);
		updateRecordAtIndex(kRecord_Landregister, Language.MyLocalizedString(this, R.string.Land_Register), "", roundToFormat.format(30), -1, true, "", "LANDREGISTER", kSection_Reg);
		
		updateRecordAtIndex(kRecord_HeaderStampduty, Language.MyLocalizedString(this, R.string.Stamp_Duty_NO), "", "-1", -1, false, "", "", kSection_Stampduty);
		// Three alternative stamp duty rows follow. The click listener lets only one of them be
		// ticked at a time, and the default ticks leave all but this first one off.
		updateRecordAtIndex(kRecord_Stampduty, Language.MyLocalizedString(this, R.string.First_Property), "", roundToFormat.format(getStampDuty(price)), -1, true, "", "STAMPDUTY", kSection_Stampduty);
		updateRecordAtIndex(kRecord_Stampdutydsd, Language.MyLocalizedString(this, R.string.Non_Res_Property), "", roundToFormat.format(getStampDuty(price)), -1, true, "", "STAMPDUTYDSD", kSection_Stampduty);
		updateRecordAtIndex(kRecord_Stampdutydsd_New, Language.MyLocalizedString(this, R.string.Second_Res_Property), "", roundToFormat.format(getStampDutyDSD_New(price)), -1, true, "", "STAMPDUTYDSD_NEW", kSection_Stampduty);
		// The buyer's stamp duty is 15% of price; by default it is unticked.
		updateRecordAtIndex(kRecord_Stampdutybsd, Language.MyLocalizedString(this, R.string.Buyer_SQs_Stamp_Duty_LBBSD_RB), "", roundToFormat.format(getStampDutyBSD(price)), -1, true, Language.MyLocalizedString(this, R.string._Not_HK_People), "STAMPDUTYBSD", kSection_Stampduty);

		// The total header has an empty caption and stays hidden. The amount of the total row is
		// written by calTotalChecked.
		updateRecordAtIndex(kRecord_HeaderTotal, "", "", "-1", -1, false, "", "", kSection_Total);
		updateRecordAtIndex(kRecord_Total, Language.MyLocalizedString(this, R.string.Initial_Expenses), "", "-1", -1, false, "", "", kSection_Total);
		
		updateRecordAtIndex(kRecord_HeaderSSD, Language.MyLocalizedString(this, R.string.Special_Stamp_Duty_LBSSD_RD_NO), "", "-1", -1, false, "", "", kSection_SSD);
		// The SSD rows are not tickable, so they never enter the total, and exportToText stops
		// before this section.
		updateRecordAtIndex(kRecord_Stampdutyssd6, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_6_months_or_less), "", roundToFormat.format(getStampDutySSD6(price)), -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyssd12, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_6_months_but_for_12_months_or_less), "", roundToFormat.format(getStampDutySSD12(price)), -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyssd36, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_12_months_but_for_24_months_or_less), "", roundToFormat.format(getStampDutySSD36(price)), -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._NOThe_exact_stamp_duty_to_be_determined_by_the_government_DT), "", kSection_SSD);
		
		// The last row has no caption or amount. updateMortRecordAmount puts the exchange-rate
		// note in its remark when yuan is shown.
		updateRecordAtIndex(kRecord_Exrate, "", "", "-1", -1, false, "", "", kSection_SSD);
		
		updateMortRecordAmount();
		
		// On first use the Done flag is absent, so the default ticks are applied and saved. Later
		// visits match the saved codes back to rows.
		if (!checkSavedAmountCheckedDone()) {
			resetSavedAmountChecked();
		} else {
			addSavedAmountChecked();
		}
		
		calTotalChecked();
	}
	
	/**
	 * Sums dValue over ticked rows, writes the formatted result into the total row's amount, then
	 * redraws that row if it is visible. In yuan each value is converted and rounded before
	 * adding, so the total equals the sum of the rounded figures: at 0.87, 210 and 300 become 183
	 * and 261, totalling 444.
	 */
	public void calTotalChecked() {
		
		if (showCNY) {
			
			double total = 0;
			
			double exrateCNY = Double.parseDouble(pExrateCNY);
			
			for (int i = 0; i < recordCount; i++) {
				if (dChecked[i]) {
					// roundToFormat has no grouping, so the rounded string parses back as a plain
					// number.
					total = total + Double.parseDouble(roundToFormat.format(dValue[i] * exrateCNY));
				}
	    	}
			
			dAmount[kRecord_Total] = amountCNYToFormat.format(total);
		} else {
			
			double total = 0;
			
			for (int i = 0; i < recordCount; i++) {
				if (dChecked[i]) {
					// Stored values are already whole HK dollars, so they are added unchanged.
					total = total + dValue[i];
				}
	    	}
			
			dAmount[kRecord_Total] = amountToFormat.format(total);
		}
		
		updateItemAtPosition(kRecord_Total);
	}
	
	/**
	 * Rebinds one row in place by passing its current child view to getView. Child indexes count
	 * from the first visible row: with row 10 at the top, position 30 is child 20. Rows scrolled
	 * in later are built from the arrays anyway.
	 */
	public void updateItemAtPosition(int position) {
		int firstListItemPosition = lv.getFirstVisiblePosition();
		View view = lv.getChildAt(position - firstListItemPosition);

		// only rows currently on screen are redrawn
		if (view != null) {
			lv.getAdapter().getView(position, view, lv);
		}
	}
	
	/**
	 * Rebuilds the amount text of every numeric row in the current currency. Rows with a negative
	 * dValue keep the text calMortgage gave them, and the total row is left to calTotalChecked. A
	 * row with a non-negative dValueFrom is shown as "from - to".
	 */
	public void updateMortRecordAmount() {
		
		if (showCNY) {
			
			// Each yuan figure is the HK dollar value times this rate, formatted with the yuan
			// pattern: at 0.9 the title deed range becomes 207 - 405.
			double exrateCNY = Double.parseDouble(pExrateCNY);
			
			if (dValue[kRecord_Price] >= 0) {
				if (dValueFrom[kRecord_Price] >= 0) {
					dAmount[kRecord_Price] = amountCNYToFormat.format(dValueFrom[kRecord_Price] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Price] * exrateCNY);
				} else {
					dAmount[kRecord_Price] = amountCNYToFormat.format(dValue[kRecord_Price] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Downpayment] >= 0) {
				if (dValueFrom[kRecord_Downpayment] >= 0) {
					dAmount[kRecord_Downpayment] = amountCNYToFormat.format(dValueFrom[kRecord_Downpayment] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Downpayment] * exrateCNY);
				} else {
					dAmount[kRecord_Downpayment] = amountCNYToFormat.format(dValue[kRecord_Downpayment] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Loanamount] >= 0) {
				if (dValueFrom[kRecord_Loanamount] >= 0) {
					dAmount[kRecord_Loanamount] = amountCNYToFormat.format(dValueFrom[kRecord_Loanamount] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Loanamount] * exrateCNY);
				} else {
					dAmount[kRecord_Loanamount] = amountCNYToFormat.format(dValue[kRecord_Loanamount] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Monthlypayment] >= 0) {
				if (dValueFrom[kRecord_Monthlypayment] >= 0) {
					dAmount[kRecord_Monthlypayment] = amountCNYToFormat.format(dValueFrom[kRecord_Monthlypayment] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Monthlypayment] * exrateCNY);
				} else {
					dAmount[kRecord_Monthlypayment] = amountCNYToFormat.format(dValue[kRecord_Monthlypayment] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Totalpayment] >= 0) {
				if (dValueFrom[kRecord_Totalpayment] >= 0) {
					dAmount[kRecord_Totalpayment] = amountCNYToFormat.format(dValueFrom[kRecord_Totalpayment] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Totalpayment] * exrateCNY);
				} else {
					dAmount[kRecord_Totalpayment] = amountCNYToFormat.format(dValue[kRecord_Totalpayment] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Totalinterestpaid] >= 0) {
				if (dValueFrom[kRecord_Totalinterestpaid] >= 0) {
					dAmount[kRecord_Totalinterestpaid] = amountCNYToFormat.format(dValueFrom[kRecord_Totalinterestpaid] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Totalinterestpaid] * exrateCNY);
				} else {
					dAmount[kRecord_Totalinterestpaid] = amountCNYToFormat.format(dValue[kRecord_Totalinterestpaid] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stresstest_income] >= 0) {
				if (dValueFrom[kRecord_Stresstest_income] >= 0) {
					dAmount[kRecord_Stresstest_income] = amountCNYToFormat.format(dValueFrom[kRecord_Stresstest_income] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stresstest_income] * exrateCNY);
				} else {
					dAmount[kRecord_Stresstest_income] = amountCNYToFormat.format(dValue[kRecord_Stresstest_income] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Spagreement] >= 0) {
				if (dValueFrom[kRecord_Spagreement] >= 0) {
					dAmount[kRecord_Spagreement] = amountCNYToFormat.format(dValueFrom[kRecord_Spagreement] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Spagreement] * exrateCNY);
				} else {
					dAmount[kRecord_Spagreement] = amountCNYToFormat.format(dValue[kRecord_Spagreement] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Mortgagedeed] >= 0) {
				if (dValueFrom[kRecord_Mortgagedeed] >= 0) {
					dAmount[kRecord_Mortgagedeed] = amountCNYToFormat.format(dValueFrom[kRecord_Mortgagedeed] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Mortgagedeed] * exrateCNY);
				} else {
					dAmount[kRecord_Mortgagedeed] = amountCNYToFormat.format(dValue[kRecord_Mortgagedeed] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Agencycommission] >= 0) {
				if (dValueFrom[kRecord_Agencycommission] >= 0) {
					dAmount[kRecord_Agencycommission] = amountCNYToFormat.format(dValueFrom[kRecord_Agencycommission] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Agencycommission] * exrateCNY);
				} else {
					dAmount[kRecord_Agencycommission] = amountCNYToFormat.format(dValue[kRecord_Agencycommission] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Mortgageinsurance] >= 0) {
				if (dValueFrom[kRecord_Mortgageinsurance] >= 0) {
					dAmount[kRecord_Mortgageinsurance] = amountCNYToFormat.format(dValueFrom[kRecord_Mortgageinsurance] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Mortgageinsurance] * exrateCNY);
				} else {
					dAmount[kRecord_Mortgageinsurance] = amountCNYToFormat.format(dValue[kRecord_Mortgageinsurance] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Spreg] >= 0) {
				if (dValueFrom[kRecord_Spreg] >= 0) {
					dAmount[kRecord_Spreg] = amountCNYToFormat.format(dValueFrom[kRecord_Spreg] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Spreg] * exrateCNY);
				} else {
					dAmount[kRecord_Spreg] = amountCNYToFormat.format(dValue[kRecord_Spreg] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Grantdeed] >= 0) {
				if (dValueFrom[kRecord_Grantdeed] >= 0) {
					dAmount[kRecord_Grantdeed] = amountCNYToFormat.format(dValueFrom[kRecord_Grantdeed] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Grantdeed] * exrateCNY);
				} else {
					dAmount[kRecord_Grantdeed] = amountCNYToFormat.format(dValue[kRecord_Grantdeed] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Regmortgagedeed] >= 0) {
				if (dValueFrom[kRecord_Regmortgagedeed] >= 0) {
					dAmount[kRecord_Regmortgagedeed] = amountCNYToFormat.format(dValueFrom[kRecord_Regmortgagedeed] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Regmortgagedeed] * exrateCNY);
				} else {
					dAmount[kRecord_Regmortgagedeed] = amountCNYToFormat.format(dValue[kRecord_Regmortgagedeed] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Regfee] >= 0) {
				if (dValueFrom[kRecord_Regfee] >= 0) {
					dAmount[kRecord_Regfee] = amountCNYToFormat.format(dValueFrom[kRecord_Regfee] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Regfee] * exrateCNY);
				} else {
					dAmount[kRecord_Regfee] = amountCNYToFormat.format(dValue[kRecord_Regfee] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Landregister] >= 0) {
				if (dValueFrom[kRecord_Landregister] >= 0) {
					dAmount[kRecord_Landregister] = amountCNYToFormat.format(dValueFrom[kRecord_Landregister] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Landregister] * exrateCNY);
				} else {
					dAmount[kRecord_Landregister] = amountCNYToFormat.format(dValue[kRecord_Landregister] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampduty] >= 0) {
				if (dValueFrom[kRecord_Stampduty] >= 0) {
					dAmount[kRecord_Stampduty] = amountCNYToFormat.format(dValueFrom[kRecord_Stampduty] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampduty] * exrateCNY);
				} else {
					dAmount[kRecord_Stampduty] = amountCNYToFormat.format(dValue[kRecord_Stampduty] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampdutydsd] >= 0) {
				if (dValueFrom[kRecord_Stampdutydsd] >= 0) {
					dAmount[kRecord_Stampdutydsd] = amountCNYToFormat.format(dValueFrom[kRecord_Stampdutydsd] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampdutydsd] * exrateCNY);
				} else {
					dAmount[kRecord_Stampdutydsd] = amountCNYToFormat.format(dValue[kRecord_Stampdutydsd] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampdutydsd_New] >= 0) {
				if (dValueFrom[kRecord_Stampdutydsd_New] >= 0) {
					dAmount[kRecord_Stampdutydsd_New] = amountCNYToFormat.format(dValueFrom[kRecord_Stampdutydsd_New] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampdutydsd_New] * exrateCNY);
				} else {
					dAmount[kRecord_Stampdutydsd_New] = amountCNYToFormat.format(dValue[kRecord_Stampdutydsd_New] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampdutybsd] >= 0) {
				if (dValueFrom[kRecord_Stampdutybsd] >= 0) {
					dAmount[kRecord_Stampdutybsd] = amountCNYToFormat.format(dValueFrom[kRecord_Stampdutybsd] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampdutybsd] * exrateCNY);
				} else {
					dAmount[kRecord_Stampdutybsd] = amountCNYToFormat.format(dValue[kRecord_Stampdutybsd] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampdutyssd6] >= 0) {
				if (dValueFrom[kRecord_Stampdutyssd6] >= 0) {
					dAmount[kRecord_Stampdutyssd6] = amountCNYToFormat.format(dValueFrom[kRecord_Stampdutyssd6] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampdutyssd6] * exrateCNY);
				} else {
					dAmount[kRecord_Stampdutyssd6] = amountCNYToFormat.format(dValue[kRecord_Stampdutyssd6] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampdutyssd12] >= 0) {
				if (dValueFrom[kRecord_Stampdutyssd12] >= 0) {
					dAmount[kRecord_Stampdutyssd12] = amountCNYToFormat.format(dValueFrom[kRecord_Stampdutyssd12] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampdutyssd12] * exrateCNY);
				} else {
					dAmount[kRecord_Stampdutyssd12] = amountCNYToFormat.format(dValue[kRecord_Stampdutyssd12] * exrateCNY);
				}
			}
			
			if (dValue[kRecord_Stampdutyssd36] >= 0) {
				if (dValueFrom[kRecord_Stampdutyssd36] >= 0) {
					dAmount[kRecord_Stampdutyssd36] = amountCNYToFormat.format(dValueFrom[kRecord_Stampdutyssd36] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[kRecord_Stampdutyssd36] * exrateCNY);
				} else {
					dAmount[kRecord_Stampdutyssd36] = amountCNYToFormat.format(dValue[kRecord_Stampdutyssd36] * exrateCNY);
				}
			}
			
			// The otherwise empty last row carries the rate and its update time as a remark, so
			// the list states the rate behind the yuan figures.
			dRemark[kRecord_Exrate] = "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + " \u00a5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
		} else {
			
			// Mirrors the yuan branch over the same rows without conversion; the title deed row
			// reads "$230 - $450".
			if (dValue[kRecord_Price] >= 0) {
				if (dValueFrom[kRecord_Price] >= 0) {
					dAmount[kRecord_Price] = amountToFormat.format(dValueFrom[kRecord_Price]) + " - " + amountToFormat.format(dValue[kRecord_Price]);
				} else {
					dAmount[kRecord_Price] = amountToFormat.format(dValue[kRecord_Price]);
				}
			}
			
			if (dValue[kRecord_Downpayment] >= 0) {
				if (dValueFrom[kRecord_Downpayment] >= 0) {
					dAmount[kRecord_Downpayment] = amountToFormat.format(dValueFrom[kRecord_Downpayment]) + " - " + amountToFormat.format(dValue[kRecord_Downpayment]);
				} else {
					dAmount[kRecord_Downpayment] = amountToFormat.format(dValue[kRecord_Downpayment]);
				}
			}
			
			if (dValue[kRecord_Loanamount] >= 0) {
				if (dValueFrom[kRecord_Loanamount] >= 0) {
					dAmount[kRecord_Loanamount] = amountToFormat.format(dValueFrom[kRecord_Loanamount]) + " - " + amountToFormat.format(dValue[kRecord_Loanamount]);
				} else {
					dAmount[kRecord_Loanamount] = amountToFormat.format(dValue[kRecord_Loanamount]);
				}
			}
			
			if (dValue[kRecord_Monthlypayment] >= 0) {
				if (dValueFrom[kRecord_Monthlypayment] >= 0) {
					dAmount[kRecord_Monthlypayment] = amountToFormat.format(dValueFrom[kRecord_Monthlypayment]) + " - " + amountToFormat.format(dValue[kRecord_Monthlypayment]);
				} else {
					dAmount[kRecord_Monthlypayment] = amountToFormat.format(dValue[kRecord_Monthlypayment]);
				}
			}
			
			if (dValue[kRecord_Totalpayment] >= 0) {
				if (dValueFrom[kRecord_Totalpayment] >= 0) {
					dAmount[kRecord_Totalpayment] = amountToFormat.format(dValueFrom[kRecord_Totalpayment]) + " - " + amountToFormat.format(dValue[kRecord_Totalpayment]);
				} else {
					dAmount[kRecord_Totalpayment] = amountToFormat.format(dValue[kRecord_Totalpayment]);
				}
			}
			
			if (dValue[kRecord_Totalinterestpaid] >= 0) {
				if (dValueFrom[kRecord_Totalinterestpaid] >= 0) {
					dAmount[kRecord_Totalinterestpaid] = amountToFormat.format(dValueFrom[kRecord_Totalinterestpaid]) + " - " + amountToFormat.format(dValue[kRecord_Totalinterestpaid]);
				} else {
					dAmount[kRecord_Totalinterestpaid] = amountToFormat.format(dValue[kRecord_Totalinterestpaid]);
				}
			}
			
			if (dValue[kRecord_Stresstest_income] >= 0) {
				if (dValueFrom[kRecord_Stresstest_income] >= 0) {
					dAmount[kRecord_Stresstest_income] = amountToFormat.format(dValueFrom[kRecord_Stresstest_income]) + " - " + amountToFormat.format(dValue[kRecord_Stresstest_income]);
				} else {
					dAmount[kRecord_Stresstest_income] = amountToFormat.format(dValue[kRecord_Stresstest_income]);
				}
			}
			
			if (dValue[kRecord_Spagreement] >= 0) {
				if (dValueFrom[kRecord_Spagreement] >= 0) {
					dAmount[kRecord_Spagreement] = amountToFormat.format(dValueFrom[kRecord_Spagreement]) + " - " + amountToFormat.format(dValue[kRecord_Spagreement]);
				} else {
					dAmount[kRecord_Spagreement] = amountToFormat.format(dValue[kRecord_Spagreement]);
				}
			}
			
			if (dValue[kRecord_Mortgagedeed] >= 0) {
				if (dValueFrom[kRecord_Mortgagedeed] >= 0) {
					dAmount[kRecord_Mortgagedeed] = amountToFormat.format(dValueFrom[kRecord_Mortgagedeed]) + " - " + amountToFormat.format(dValue[kRecord_Mortgagedeed]);
				} else {
					dAmount[kRecord_Mortgagedeed] = amountToFormat.format(dValue[kRecord_Mortgagedeed]);
				}
			}
			
			if (dValue[kRecord_Agencycommission] >= 0) {
				if (dValueFrom[kRecord_Agencycommission] >= 0) {
					dAmount[kRecord_Agencycommission] = amountToFormat.format(dValueFrom[kRecord_Agencycommission]) + " - " + amountToFormat.format(dValue[kRecord_Agencycommission]);
				} else {
					dAmount[kRecord_Agencycommission] = amountToFormat.format(dValue[kRecord_Agencycommission]);
				}
			}
			
			if (dValue[kRecord_Mortgageinsurance] >= 0) {
				if (dValueFrom[kRecord_Mortgageinsurance] >= 0) {
					dAmount[kRecord_Mortgageinsurance] = amountToFormat.format(dValueFrom[kRecord_Mortgageinsurance]) + " - " + amountToFormat.format(dValue[kRecord_Mortgageinsurance]);
				} else {
					dAmount[kRecord_Mortgageinsurance] = amountToFormat.format(dValue[kRecord_Mortgageinsurance]);
				}
			}
			
			if (dValue[kRecord_Spreg] >= 0) {
				if (dValueFrom[kRecord_Spreg] >= 0) {
					dAmount[kRecord_Spreg] = amountToFormat.format(dValueFrom[kRecord_Spreg]) + " - " + amountToFormat.format(dValue[kRecord_Spreg]);
				} else {
					dAmount[kRecord_Spreg] = amountToFormat.format(dValue[kRecord_Spreg]);
				}
			}
			
			if (dValue[kRecord_Grantdeed] >= 0) {
				if (dValueFrom[kRecord_Grantdeed] >= 0) {
					dAmount[kRecord_Grantdeed] = amountToFormat.format(dValueFrom[kRecord_Grantdeed]) + " - " + amountToFormat.format(dValue[kRecord_Grantdeed]);
				} else {
					dAmount[kRecord_Grantdeed] = amountToFormat.format(dValue[kRecord_Grantdeed]);
				}
			}
			
			if (dValue[kRecord_Regmortgagedeed] >= 0) {
				if (dValueFrom[kRecord_Regmortgagedeed] >= 0) {
					dAmount[kRecord_Regmortgagedeed] = amountToFormat.format(dValueFrom[kRecord_Regmortgagedeed]) + " - " + amountToFormat.format(dValue[kRecord_Regmortgagedeed]);
				} else {
					dAmount[kRecord_Regmortgagedeed] = amountToFormat.format(dValue[kRecord_Regmortgagedeed]);
				}
			}
			
			if (dValue[kRecord_Regfee] >= 0) {
				if (dValueFrom[kRecord_Regfee] >= 0) {
					dAmount[kRecord_Regfee] = amountToFormat.format(dValueFrom[kRecord_Regfee]) + " - " + amountToFormat.format(dValue[kRecord_Regfee]);
				} else {
					dAmount[kRecord_Regfee] = amountToFormat.format(dValue[kRecord_Regfee]);
				}
			}
			
			if (dValue[kRecord_Landregister] >= 0) {
				if (dValueFrom[kRecord_Landregister] >= 0) {
					dAmount[kRecord_Landregister] = amountToFormat.format(dValueFrom[kRecord_Landregister]) + " - " + amountToFormat.format(dValue[kRecord_Landregister]);
				} else {
					dAmount[kRecord_Landregister] = amountToFormat.format(dValue[kRecord_Landregister]);
				}
			}
			
			if (dValue[kRecord_Stampduty] >= 0) {
				if (dValueFrom[kRecord_Stampduty] >= 0) {
					dAmount[kRecord_Stampduty] = amountToFormat.format(dValueFrom[kRecord_Stampduty]) + " - " + amountToFormat.format(dValue[kRecord_Stampduty]);
				} else {
					dAmount[kRecord_Stampduty] = amountToFormat.format(dValue[kRecord_Stampduty]);
				}
			}
			
			if (dValue[kRecord_Stampdutydsd] >= 0) {
				if (dValueFrom[kRecord_Stampdutydsd] >= 0) {
					dAmount[kRecord_Stampdutydsd] = amountToFormat.format(dValueFrom[kRecord_Stampdutydsd]) + " - " + amountToFormat.format(dValue[kRecord_Stampdutydsd]);
				} else {
					dAmount[kRecord_Stampdutydsd] = amountToFormat.format(dValue[kRecord_Stampdutydsd]);
				}
			}
			
			if (dValue[kRecord_Stampdutydsd_New] >= 0) {
				if (dValueFrom[kRecord_Stampdutydsd_New] >= 0) {
					dAmount[kRecord_Stampdutydsd_New] = amountToFormat.format(dValueFrom[kRecord_Stampdutydsd_New]) + " - " + amountToFormat.format(dValue[kRecord_Stampdutydsd_New]);
				} else {
					dAmount[kRecord_Stampdutydsd_New] = amountToFormat.format(dValue[kRecord_Stampdutydsd_New]);
				}
			}
			
			if (dValue[kRecord_Stampdutybsd] >= 0) {
				if (dValueFrom[kRecord_Stampdutybsd] >= 0) {
					dAmount[kRecord_Stampdutybsd] = amountToFormat.format(dValueFrom[kRecord_Stampdutybsd]) + " - " + amountToFormat.format(dValue[kRecord_Stampdutybsd]);
				} else {
					dAmount[kRecord_Stampdutybsd] = amountToFormat.format(dValue[kRecord_Stampdutybsd]);
				}
			}
			
			if (dValue[kRecord_Stampdutyssd6] >= 0) {
				if (dValueFrom[kRecord_Stampdutyssd6] >= 0) {
					dAmount[kRecord_Stampdutyssd6] = amountToFormat.format(dValueFrom[kRecord_Stampdutyssd6]) + " - " + amountToFormat.format(dValue[kRecord_Stampdutyssd6]);
				} else {
					dAmount[kRecord_Stampdutyssd6] = amountToFormat.format(dValue[kRecord_Stampdutyssd6]);
				}
			}
			
			if (dValue[kRecord_Stampdutyssd12] >= 0) {
				if (dValueFrom[kRecord_Stampdutyssd12] >= 0) {
					dAmount[kRecord_Stampdutyssd12] = amountToFormat.format(dValueFrom[kRecord_Stampdutyssd12]) + " - " + amountToFormat.format(dValue[kRecord_Stampdutyssd12]);
				} else {
					dAmount[kRecord_Stampdutyssd12] = amountToFormat.format(dValue[kRecord_Stampdutyssd12]);
				}
			}
			
			if (dValue[kRecord_Stampdutyssd36] >= 0) {
				if (dValueFrom[kRecord_Stampdutyssd36] >= 0) {
					dAmount[kRecord_Stampdutyssd36] = amountToFormat.format(dValueFrom[kRecord_Stampdutyssd36]) + " - " + amountToFormat.format(dValue[kRecord_Stampdutyssd36]);
				} else {
					dAmount[kRecord_Stampdutyssd36] = amountToFormat.format(dValue[kRecord_Stampdutyssd36]);
				}
			}
			
			// Clears the rate note, so the last row shows nothing in HK dollars.
			dRemark[kRecord_Exrate] = "";
		}
	}
	
	/**
	 * Stores one row's fields at index. Callers pass "-1" as the value for rows with no number,
	 * because an empty string would make parseDouble throw NumberFormatException.
	 */
	public void updateRecordAtIndex(int index, String caption, String amount, String value, double value_from, boolean canChecked, String remark, String code, int sectionindex) {
		dCaption[index] = caption;
		dAmount[index] = amount;
		// The value is parsed from text, so it keeps the rounding roundToFormat applied before the
		// call.
		dValue[index] = Double.parseDouble(value);
		dValueFrom[index] = value_from;
		dCanChecked[index] = canChecked;
		dRemark[index] = remark;
		dCode[index] = code;
		dSectionindex[index] = sectionindex;
	}
	
    /**
     * Picks the premium table by price and loan ratio. Above 6,000,000 it always uses the new
     * table; above 4,000,000 it uses the new one only when the loan is at least 90% of price;
     * otherwise it uses the old one. A price of 5,000,000 with a 4,000,000 loan (80%) uses the old
     * table.
     */
    public double getMortgageInsurance(double price, double loanAmount, int years) {
		if (price > 6000000) {
			return getNewMortgageInsurance(price, loanAmount, years);
		} else if (price > 4000000) {
			if (loanAmount/price >= 0.90) {
				return getNewMortgageInsurance(price, loanAmount, years);
			} else {
				return getOldMortgageInsurance(price, loanAmount, years);
			}
		} else {
			return getOldMortgageInsurance(price, loanAmount, years);
		}
    }
	
    /**
     * Tiered duty on price, rounded up to whole dollars. Up to 2,000,000 it is a flat 100. In each
     * narrow band it is the duty due at the band's lower bound plus 10% of the excess, so
     * 2,200,000 gives 100 + 20,000 = 20,100. Otherwise it is a flat percentage of the whole price,
     * for example 3% of 5,000,000 = 150,000. A NaN price matches no branch and returns 0.
     */
    public double getStampDuty(double p) {
		if (p <= 2000000) {
			return Math.ceil(100);
		} else if (p > 2000000 && p <= 2351760) {
			return Math.ceil(100 + (p - 2000000) * 0.1);
		} else if (p > 2351760 && p <= 3000000) {
			return Math.ceil(p * 0.015);
		} else if (p > 3000000 && p <= 3290320) {
			return Math.ceil(45000 + (p - 3000000) * 0.1);
		} else if (p > 3290320 && p <= 4000000) {
			return Math.ceil(p * 0.0225);
		} else if (p > 4000000 && p <= 4428570) {
			return Math.ceil(90000 + (p - 4000000) * 0.1);
		} else if (p > 4428570 && p <= 6000000) {
			return Math.ceil(p * 0.03);
		} else if (p > 6000000 && p <= 6720000) {
			return Math.ceil(180000 + (p - 6000000) * 0.1);
		} else if (p > 6720000 && p <= 20000000) {			
			return Math.ceil(p * 0.0375);
		} else if (p > 20000000 && p <= 21739120) {
			return Math.ceil(750000 + (p - 20000000) * 0.1);
		} else if (p > 21739120) {
			return Math.ceil(p * 0.0425);
		} else {
			return 0;
		}
    }
	
    public double getStampDutyDSD(double p) {
		if (p <= 2000000) {
			return Math.ceil(p * 1.5 / 100);
		} else if (p > 2000000 && p <= 2176470) {
			return Math.ceil(30000 + (p - 2000000) * 20 / 100);
		} else if (p > 2176470 && p <= 3000000) {
			return Math.ceil(p * 3 / 100);
		} else if (p > 3000000 && p <= 3290330) {
			return Math.ceil(90000 + (p - 3000000) * 20 / 100);
		} else if (p > 3290330 && p <= 4000000) {
			return Math.ceil(p * 4.5 / 100);
		} else if (p > 4000000 && p <= 4428580) {
			return Math.ceil(180000 + (p - 4000000) * 20 / 100);
		} else if (p > 4428580 && p <= 6000000) {
			return Math.ceil(p * 6 / 100);
		} else if (p > 6000000 && p <= 6720000) {
			return Math.ceil(360000 + (p - 6000000) * 20 / 100);
		} else if (p > 6720000 && p <= 20000000) {
			return Math.ceil(p * 7.5 / 100);
		} else if (p > 20000000 && p <= 21739130) {
			return Math.ceil(1500000 + (p - 20000000) * 20 / 100);
		} else if (p > 21739130) {
			return Math.ceil(p * 8.5 / 100);
		} else {
			return 0;
		}
    }
	
    /**
     * Flat 15% of price, rounded up: 5,000,000 gives 750,000. The buyer's duty below uses the same
     * rate.
     */
    public double getStampDutyDSD_New(double p) {
		return Math.ceil(p * 15 / 100);
    }
	
    public double getStampDutyBSD(double p) {
		return Math.ceil(p * 15 / 100);
    }
	
    /**
     * The three holding-period duties are 20%, 15% and 10% of price, rounded up: 5,000,000 gives
     * 1,000,000, 750,000 and 500,000.
     */
    public double getStampDutySSD6(double p) {
		return Math.ceil(p * 20 / 100);
    }
	
    public double getStampDutySSD12(double p) {
		return Math.ceil(p * 15 / 100);
    }
	
    public double getStampDutySSD36(double p) {
		return Math.ceil(p * 10 / 100);
    }
    
    /**
     * True once resetSavedAmountChecked has written the defaults; false on first use.
     */
    public boolean checkSavedAmountCheckedDone() {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", false);
	}
    
    /**
     * Ticks each row whose code sits in any of the 20 slots; empty slots and codes matching no row
     * are skipped. It only sets ticks and never clears them, so it relies on dChecked starting all
     * false after initRecord.
     */
    public void addSavedAmountChecked() {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

    	for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
    		String code = pref.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
    		if (code.length() > 0) {
    			List<String> list = Arrays.asList(dCode);
				// Codes are unique among tickable rows, so the first match is the row. Uncoded
				// rows hold empty codes, which are never looked up.
				int index = list.indexOf(code);
				if (index >= 0) {
					dChecked[index] = true;
				}
    		}
    	}
    }
    
	/**
	 * Marks the defaults as written and empties all slots. It then ticks every tickable row except
	 * the non-residential, buyer's and second-residential stamp duty rows, saving their codes in
	 * consecutive slots from 0. With the current rows that means 11 codes in slots 0 to 10.
	 */
	public void resetSavedAmountChecked() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();

		e.putBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", true);
		
        for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
        	e.putString(savedMortCalExDetailAmountCheckedPrefix + i, "");
		}
        
        int index = 0;
        for (int i = 0; i < recordCount; i++) {
        	// These three are unticked even though they are tickable, leaving only the
        	// first-property duty in the default total.
        	if (i == kRecord_Stampdutydsd || i == kRecord_Stampdutybsd || i == kRecord_Stampdutydsd_New) {
        		dChecked[i] = false;
        	} else {
        		if (dCanChecked[i]) {
        			dChecked[i] = true;
            		e.putString(savedMortCalExDetailAmountCheckedPrefix + index, dCode[i]);
            		index++;
        		}
        	}
		}
        
		// apply updates the in-memory preferences at once, so the next reads of these slots
		// already see the new codes.
		e.apply();
	}
	
	/**
	 * Syncs one row's tick with the slots. A newly ticked code goes to the first empty slot unless
	 * it is already stored, and an unticked code's slot is emptied.
	 */
	public void updateSavedAmountChecked(int position) {
		String code = dCode[position];

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();

		int foundIndex = -1;
        for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
        	String c = pref.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
        	// Slots are read from preferences rather than from dChecked, so stale codes from an
        	// earlier visit are found and matched too.
        	if (c.equals(code)) {
        		foundIndex = i;
        		break;
        	}
		}
        
        if (dChecked[position]) {
        	if (foundIndex == -1) {
    	        int emptyIndex = -1;
    	        for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
    	        	String c = pref.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
    	        	if (c.length() == 0) {
    	        		emptyIndex = i;
    	        		break;
    	        	}
    			}
        		e.putString(savedMortCalExDetailAmountCheckedPrefix + emptyIndex, code);
        		e.apply();
        	}
        } else {
        	if (foundIndex != -1) {
        		e.putString(savedMortCalExDetailAmountCheckedPrefix + foundIndex, "");
        		e.commit();
        	}
        }
	}
	
	/**
	 * Stores the current currency flag under its single key.
	 */
	public void saveShowCNY() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();
		
		e.putBoolean(savedMortCalExDetailShowCNYPrefix, showCNY);
		
		e.apply();
	}
	
	/**
	 * Falls back to HK dollars when nothing has been saved.
	 */
	public boolean getShowCNY() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(savedMortCalExDetailShowCNYPrefix, false);
	}
	
	/**
	 * The hardware menu key opens the option dialog; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
	        showMenu();
	        return true;
	    }
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Offers reset, a currency switch and cancel. In yuan mode the switch returns to HK dollars.
	 * In HK dollar mode the yuan item appears only when an update time was passed in, so without
	 * it index 1 is cancel.
	 */
	private void showMenu() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));
        if (showCNY) {
	        alertDialogBuilder.setItems(new CharSequence[] {Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_HK_DS), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
	
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		            case 0:
		            	resetTotalChecked();
		                break;
		            case 1:
		            	toggleCurrency(false);
		                break;
		            case 2:
		                dialog.dismiss();
		                break;
		            }
		        }
	        });
        } else {
        	// An empty update time stands for no yuan rate, so only reset and cancel are offered.
        	if (pUpdateTimeCNY.length() == 0) {
    	        alertDialogBuilder.setItems(new CharSequence[] {Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
    	
    		        public void onClick(DialogInterface dialog, int which) {
    		            switch (which) {
    		            case 0:
    		            	resetTotalChecked();
    		                break;
    		            case 1:
    		                dialog.dismiss();
    		                break;
    		            }
    		        }
    	        });
        	} else {
    	        alertDialogBuilder.setItems(new CharSequence[] {Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_China_Yuan), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
    	
    		        public void onClick(DialogInterface dialog, int which) {
    		            switch (which) {
    		            case 0:
    		            	resetTotalChecked();
    		                break;
    		            case 1:
    		            	toggleCurrency(true);
    		                break;
    		            case 2:
    		                dialog.dismiss();
    		                break;
    		            }
    		        }
    	        });
        	}
        }
        
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Builds share text from rows up to the total, so the SSD section is left out, as are rows
	 * with empty captions. A row is included when it is ticked or cannot be ticked, so unticked
	 * expenses drop out. Headers appear as "[title]" and other rows as "caption : amount", using
	 * the amounts in the current currency.
	 */
	public String exportToText() {
		
		String srcText = "";
		
		int itemCount = 0;
		for (int x = 0; x <= kRecord_Total; x++) {
			if (dCaption[x].length() != 0) {
				if (dChecked[x] || !dCanChecked[x]) {
					int sectionInPosition = sectionInPosition(x);
					
					if (isSectionHeader(sectionInPosition, x)) {
						// A blank line goes before every header except the first one written.
						if (itemCount != 0) {
							srcText = srcText + "\n";
						}
						srcText = srcText + "[" + dCaption[x] + "]\n";
					} else {
						// The total gets a blank line above it to set it apart from the last
						// expense.
						if (x == kRecord_Total) srcText = srcText + "\n";
						
						srcText = srcText + dCaption[x] + " : " + dAmount[x] + "\n";
					}
					itemCount++;
				}
			}
		}
		
		// In yuan mode the rate line is added, and the text always ends with the calculator's
		// name.
		if (showCNY) {
			srcText = srcText + "\nHK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + "  \u00a5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")\n";
		}
		
		srcText = srcText + "\n(" + Language.MyLocalizedString(this, R.string.Mortgage_Calculator) + ")";
		
		return srcText;
	}
	
	/**
	 * Sends the exported text as plain text with a localized subject, through the system chooser.
	 */
	public void shareOnClick(View v) {
		
		String srcText = exportToText();
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary));
		share.putExtra(Intent.EXTRA_TEXT, srcText);

		startActivity(Intent.createChooser(share, Language.MyLocalizedString(this, R.string.Share_via)));
	}
	
	public double getAssignment(double p) {
		if (p <= 500000) {
			return 3750 + (p - 250000) / 10000 * 100;
		} else if (p > 500000 && p <= 1000000) {
			return 6250 + (p - 500000) / 10000 * 75;
		} else if (p > 1000000 && p <= 5000000) {
			return 10000 + (p - 1000000) / 10000 * 50;
		} else if (p > 5000000) {
			return 30000 + (p - 5000000) / 10000 * 25;
		} else {
			return 0;
		}
	}

	/**
	 * Sum of (1 + i)^-k for k from 1 to n, where n is the whole years times 12: the present value
	 * of one unit paid each month. The loop has no division by i, so a zero rate simply returns n.
	 * Under one whole year it returns 0.
	 */
	public double getInterestFactor(double years, double i) {
		double iFactor = 1 + i; 
		double ret = 0;
		
		for (int x = 0; x < (int) years * 12; x++) {
			ret += 1 / iFactor; 
			iFactor *= (1 + i);
		}
		return ret;
	}
	
	/**
	 * One-off premium as a percentage of the loan, chosen by loan-ratio band (over 60 to 80, over
	 * 80 to 85, over 85 percent) and by term band in years. At 60% or less, or for terms over 30
	 * years, it is 0. A 5,000,000 loan on 6,250,000 (80%) over 25 years gives 5,000,000 × 0.0230 =
	 * 115,000.
	 */
	public double getNewMortgageInsurance(double p, double l, int y) {
		
		double ret = 0;
		double lmttoLtv = l/p;
		
		// A loan under 1 is zeroed, so whichever band matches, the premium comes out as 0.
		if (l < 1) { l = 0; }
		if (lmttoLtv > 0.6) {
			if (y <= 10) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0132;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0207;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0299;
				}
			} else if (y >= 11 && y <= 15) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0173;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0262;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0366;
				}
			} else if (y >= 16 && y <= 20) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0213;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0308;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0431;
				}
			} else if (y >= 21 && y <= 25) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0230;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0339;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0472;
				}
			} else if (y >= 26 && y <= 30) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0247;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0351;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0500;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same bands as getNewMortgageInsurance with lower rates: a 4,000,000 loan on 5,000,000 (80%)
	 * over 25 years gives 4,000,000 × 0.0200 = 80,000.
	 */
	public double getOldMortgageInsurance(double p, double l, int y) {
		
		double ret = 0;
		double lmttoLtv = l/p;

		if (l < 1) { l = 0; }
		if (lmttoLtv > 0.6) {
			if (y <= 10) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0115;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0180;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0260;
				}
			} else if (y >= 11 && y <= 15) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0150;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0228;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0318;
				}
			} else if (y >= 16 && y <= 20) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0185;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0268;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0375;
				}
			} else if (y >= 21 && y <= 25) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0200;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0295;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0410;
				}
			} else if (y >= 26 && y <= 30) {
				if (lmttoLtv > 0.60 && lmttoLtv <= 0.80) {
					ret = l * 0.0215;
				} else if (lmttoLtv > 0.80 && lmttoLtv <= 0.85) {
					ret = l * 0.0305;
				} else if (lmttoLtv > 0.85) {
					ret = l * 0.0435;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Fixed fee by price band, from 1,250 up to 500,000 to 3,000 above 10,000,000; a price of
	 * 5,000,000 falls in the 2,000 band. A NaN price returns 0.
	 */
	public double getSPAgreement(double p) {
		if (p <= 500000) {
			return 1250;
		} else if (p > 500000 && p <= 1000000) {
			return 1500;
		} else if (p > 1000000 && p <= 2000000) {
			return 1750;
		} else if (p > 2000000 && p <= 5000000) {
			return 2000;
		} else if (p > 5000000 && p <= 10000000) {
			return 2500;
		} else if (p > 10000000) {
			return 3000;
		} else {
			return 0;
		}
	}

	/**
	 * True only when index is the header record of the given section. A section id outside the
	 * seven, such as the -1 from sectionInPosition, gives false.
	 */
	public boolean isSectionHeader(int sectionindex, int index) {
		boolean ret = false;
		
		if (sectionindex == kSection_Summary) {
			ret = (index == kRecord_HeaderSummary) ? true : ret;
		} else if (sectionindex == kSection_Stresstest) {
			ret = (index == kRecord_HeaderStresstest) ? true : ret;
		} else if (sectionindex == kSection_Other) {
			ret = (index == kRecord_HeaderOther) ? true : ret;
		} else if (sectionindex == kSection_Reg) {
			ret = (index == kRecord_HeaderReg) ? true : ret;
		} else if (sectionindex == kSection_Stampduty) {
			ret = (index == kRecord_HeaderStampduty) ? true : ret;
		} else if (sectionindex == kSection_Total) {
			ret = (index == kRecord_HeaderTotal) ? true : ret;
		} else if (sectionindex == kSection_SSD) {
			ret = (index == kRecord_HeaderSSD) ? true : ret;
		}
		
		return ret;
	}
	
	public int numberOfRowInSection(int section) {
		int count = 0;
		
		switch (section) {
			case kSection_Summary:
				count = rowCount_Summary;
				break;
			case kSection_Stresstest:
				count = rowCount_Stresstest;
				break;
			case kSection_Other:
				count = rowCount_Other;
				break;
			case kSection_Reg:
				count = rowCount_Reg;
				break;
			case kSection_Stampduty:
				count = rowCount_Stampduty;
				break;
			case kSection_Total:
				count = rowCount_Total;
				break;
			case kSection_SSD:
				count = rowCount_SSD;
				break;
		}
		
		return count;
	}

	/**
	 * Maps a list position to its section by running sums of the row counts: 0 to 8 summary, 9 to
	 * 11 stress test, 12 to 17 other, 18 to 23 registration, 24 to 28 stamp duty, 29 to 30 total
	 * and 31 to 36 SSD. Position 20 is registration, and 37 or more returns -1.
	 */
	public int sectionInPosition(int position) {
		int section = -1;
		
		if (position < rowCount_Summary) {
			section = kSection_Summary;
		} else if (position < (rowCount_Summary + rowCount_Stresstest)) {
    		section = kSection_Stresstest;
    	} else if (position < (rowCount_Summary + rowCount_Stresstest + rowCount_Other)) {
    		section = kSection_Other;
    	} else if (position < (rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg)) {
    		section = kSection_Reg;
    	} else if (position < (rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty)) {
    		section = kSection_Stampduty;
    	} else if (position < (rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total)) {
    		section = kSection_Total;
    	} else if (position < (rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD)) {
    		section = kSection_SSD;
    	}
		
		return section;
	}

}
