/*
 * Shows the detail screen for one record identified by a reference and year taken from the
 * launching intent. Each time the locale is applied, the screen rebuilds its layout and starts
 * InitTask. The task runs downloadXML off the UI thread, which fetches an XML feed and fills the
 * shared dDetail array and lastCount. onPostExecute then reads both on the UI thread to fill text
 * views, so dDetail must be filled before it is read. The loading panel is then swapped for either
 * the detail panel or a no-record panel.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranDetail extends ABActivity {

	/**
	 * A new task is created and started each time onChangeLocale runs.
	 */
	InitTask initTask;
	
	/**
	 * Set from intent extras; if there are no extras they stay null, and string concatenation puts
	 * the text "null" into the query.
	 */
	private String pRef, pYear;
	/**
	 * Indexed by the kName_ constants and reallocated on every download; after a successful
	 * download every slot is non-null, so the UI code can call length() directly.
	 */
	private String[] dDetail;
	/**
	 * Must equal the number of kName_ indexes (0 through 20 gives 21), or the array will be too
	 * small or the fill loop will stop short.
	 */
	final int detailFieldCount = 21;
	final int kName_Ref = 0, 
					  kName_Mem_no = 1,
					  kName_Input = 2,
					  kName_Nature = 3,
					  kName_Usage = 4,
					  kName_District = 5,
					  kName_Building = 6,
					  kName_Cbuilding = 7,
					  kName_Street = 8,
					  kName_Cstreet = 9,
					  kName_Caddress = 10,
					  kName_Eaddress = 11,
					  kName_Gross = 12,
					  kName_Price = 13,
					  kName_Unitpriceg = 14,
					  kName_Op = 15,
					  kName_Le = 16,
					  kName_Ler = 17,
					  kName_Facing = 18,
					  kName_Layout = 19,
					  kName_Remark = 20;
	/**
	 * Number of item elements in the last feed; reset to 0 at the start of each download, and a
	 * value of 0 selects the no-record panel.
	 */
	int lastCount = 0;
	
	/**
	 * Assigned before the task starts, because both downloadXML and onPostExecute use it for
	 * locale, URL and dialog calls.
	 */
	private Activity activity;
	
	/**
	 * Groups thousands and drops decimals, e.g. 12345 becomes "12,345".
	 */
	DecimalFormat areaFormat = new DecimalFormat("#,##0");
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setTitle(Language.MyLocalizedString(this, R.string.Transaction_Detail));
		// The layout is set before the task starts because onPostExecute looks views up by id in
		// this layout.
		setContentView(R.layout.trandetail);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pRef = extras.getString("ref");
			pYear = extras.getString("year");
		}

		activity = this;
		
        initTask = new InitTask();
		initTask.execute(this);
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Empty text falls back to defaultText; all three setters behave the same and would throw on
	 * null text.
	 */
	public void setHeaderTextView(int id, String text, String defaultText) {
		TextView textView = findViewById(id);
		if (text.length() == 0) {
			textView.setText(defaultText);	
		} else {
			textView.setText(text);
		}
	}
	
	public void setDetailTextViewMultiLine(int id, String text, String defaultText) {
		TextView textView = findViewById(id);
		if (text.length() == 0) {
			textView.setText(defaultText);	
		} else {
			textView.setText(text);
		}
	}
	
	public void setDetailTextView(int id, String text, String defaultText) {
		TextView textView = findViewById(id);
		if (text.length() == 0) {
			textView.setText(defaultText);	
		} else {
			textView.setText(text);
		}
	}
	
	/**
	 * Runs on the background thread and returns true only if fetching and parsing finish without
	 * any exception.
	 */
	public boolean downloadXML() {
		boolean result = false;
		lastCount = 0;
		try {
			String urlString = "";
			// The English locale uses a separate endpoint with no lang parameter; every other
			// locale passes Language.getLang.
			if(Language.getLocale(activity).equals(Locale.ENGLISH))
				urlString = "https://app.estate-data.example/agent/rss/tran_detail_en.php?"+ Utils.getDeviceInfoUrl(activity) +"&ref=" + pRef + "&yr=" + pYear;
			else
				urlString = "https://app.estate-data.example/agent/rss/tran_detail.php?lang=" + Language.getLang(activity) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef + "&yr=" + pYear;
						      
			URL urlPage = new URL(urlString);
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep external entities out of the parsed feed where the parser allows it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			try {
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream input = urlPage.openStream()) {
				doc = db.parse(new InputSource(input));
			}
			// Merging adjacent text nodes lets getFirstChild below return an element's whole text
			// rather than only its first fragment.
			doc.getDocumentElement().normalize ();
			NodeList nodeList = doc.getElementsByTagName("item");
			
			int count = nodeList.getLength();
			lastCount = count;
			
			// With zero items, the loops do nothing and every slot ends as "".
			dDetail = new String[detailFieldCount];
			
			// If there are several items, a later item overwrites the fields it shares with an
			// earlier one and leaves the other fields as they were.
			for (int i = 0; i < count ; i++) { 
	            Node node = nodeList.item(i);
	            NodeList childNodes = node.getChildNodes();
	            
                for (int j = 0; j < childNodes.getLength(); j++) {
                	Node childNode = childNodes.item(j);
                	String tag  = childNode.getNodeName();
                	// Empty elements are skipped, so their slot stays null until the blank fill
                	// below.
                	if (childNode.getFirstChild() == null) continue;
                	// Tags are matched ignoring case, and unknown tags are ignored. If the first
                	// child is an element, getNodeValue returns null and trim throws, which the
                	// catch below turns into a failed download.
                	if (tag.equalsIgnoreCase("ref")) { dDetail[kName_Ref] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("mem_no")) {dDetail[kName_Mem_no] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("input")) {dDetail[kName_Input] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("nature")) {dDetail[kName_Nature] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("usage")) {dDetail[kName_Usage] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("district")) {dDetail[kName_District] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("street")) {dDetail[kName_Street] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("cstreet")) {dDetail[kName_Cstreet] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("building")) {dDetail[kName_Building] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("cbuilding")) {dDetail[kName_Cbuilding] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("caddress")) { dDetail[kName_Caddress] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("eaddress")) { dDetail[kName_Eaddress] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("gross")) {dDetail[kName_Gross] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("price")) {dDetail[kName_Price] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("unitpriceg")) {dDetail[kName_Unitpriceg] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("op")) {dDetail[kName_Op] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("le")) {dDetail[kName_Le] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("ler")) {dDetail[kName_Ler] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("facing")) {dDetail[kName_Facing] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("layout")) {dDetail[kName_Layout] = childNode.getFirstChild().getNodeValue().trim(); }
                	else if (tag.equalsIgnoreCase("remark")) {dDetail[kName_Remark] = childNode.getFirstChild().getNodeValue().trim(); }
                }
            }
			
			// Null slots are replaced with "" so the length checks in onPostExecute are safe to
			// call.
			for (int j = 0; j < detailFieldCount; j++) { if (dDetail[j] == null) dDetail[j] = ""; }
            
			result = true;
		} catch(Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		
		return result;
	}
	
    /**
     * Returns "XMLERROR" or "COMPLETE" from the background step, and onPostExecute switches on
     * that string.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			if (!downloadXML()) return "XMLERROR";		
	        return "COMPLETE";
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On error, a connection dialog is shown and no fields are filled, but the panel
			// switch below still runs.
			if (result.equals("XMLERROR")) Dialog.connectionFailed(activity);
			else {
			
			// The header shows the building, falling back to the district; the second line shows
			// the street, falling back to the other-language street.
			if(Language.getLocale(activity).equals(Locale.ENGLISH)) {
				if (dDetail[kName_Building].length() != 0) {
					setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Building], "");
				} else {
					setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_District], "");
				}
				
				if (dDetail[kName_Street].length() != 0) {
					setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");
				} else {
					setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cstreet], "");
				}
				
				// In English the two address views swap their sources, so the English address
				// appears in the first view.
				setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Eaddress], "--");
				setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Caddress], "--");				
			} else {
				// Same fallbacks as the English branch, with the C-prefixed fields tried first.
				if (dDetail[kName_Cbuilding].length() != 0) {
					setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding], "");
				} else {
					setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_District], "");
				}
				
				if (dDetail[kName_Cstreet].length() != 0) {
					setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cstreet], "");
				} else {
					setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");
				}
				
				setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress], "--");
				setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress], "--");
			}
			
			setDetailTextView(R.id.textInput, dDetail[kName_Input], "--");
			setDetailTextView(R.id.textNature, dDetail[kName_Nature], "--");
			setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
			setDetailTextView(R.id.textUsage, dDetail[kName_Usage], "--");
			
			String tmp;
			
			if (dDetail[kName_Gross].length() == 0) {
				tmp = "--";
			} else {
		    	// A non-numeric value throws NumberFormatException here, which is not caught; for
		    	// example "1234" displays as "1,234" followed by the localized square-feet unit.
		    	Double fp = Double.parseDouble(dDetail[kName_Gross]);
				tmp = areaFormat.format(fp) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
			}
			// The default is "" because tmp is never empty at this point.
			setDetailTextView(R.id.textGross, tmp, "");
			
			if (dDetail[kName_Price].length() == 0) {
				tmp = "--";
			} else {
				// The unit character is appended in every locale, e.g. "550" becomes "550萬".
				tmp = dDetail[kName_Price] + "萬";
			}
			setDetailTextView(R.id.textPrice, tmp, "");
			
			setDetailTextView(R.id.textOp, dDetail[kName_Op], "--");
			setDetailTextView(R.id.textLe, dDetail[kName_Le], "--");
			setDetailTextView(R.id.textLer, dDetail[kName_Ler], "--");
			setDetailTextView(R.id.textFacing, dDetail[kName_Facing], "--");
			setDetailTextView(R.id.textLayout, dDetail[kName_Layout], "--");
			setDetailTextViewMultiLine(R.id.textRemark, dDetail[kName_Remark], "--");
			}
			
			// The loading panel is always hidden, even after an error, and lastCount then decides
			// which panel is shown.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			}
		}
	}

}
