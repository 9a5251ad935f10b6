/*
 * Shows a paged list of property listings fetched as XML from a search service. onCreate reads the
 * search filters from the intent extras, then an InitTask builds the query string and downloads
 * the first page of up to 20 results off the UI thread. Its onPostExecute turns the parsed page
 * into parallel display lists and installs a ListAdapter whose cacheInBackground and
 * appendCachedData hooks fetch and append later pages from recordStart. downloadXML fills the
 * shared d* arrays and lastCount, and appendRecord consumes them, so each download must be
 * followed by one append. Changing the listing-type segment clears the lists and restarts the
 * task.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropList extends ABActivity implements OnCheckedChangeListener{			
	private LayoutInflater inflater = null;
	
	ListView proplistview;
	
    View viewLoading, viewNoRecord;
    /**
     * Parallel lists of display strings indexed by row position; the wrapped ArrayAdapter holds
     * the matching Integer positions, so every list must grow in step with it.
     */
    ArrayList<String>  mRef = new ArrayList<String>();
    ArrayList<String>  mThumbnail = new ArrayList<String>();
    ArrayList<String>  mAddress = new ArrayList<String>(), mGross = new ArrayList<String>(), mSaleable = new ArrayList<String>(), mPrice = new ArrayList<String>(), mFloor = new ArrayList<String>(), mRent = new ArrayList<String>(), mUpdate = new ArrayList<String>(), mStockno = new ArrayList<String>(), mCestate = new ArrayList<String>(), mShowarea = new ArrayList<String>(), mGreenform = new ArrayList<String>(), mHosprice = new ArrayList<String>(); 
	/**
	 * Offset sent as the start parameter of the next download; appendRecord advances it and
	 * reloadActivity resets it to 0.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	/**
	 * Number of results in the latest download, reset to 0 at the start of each download; a value
	 * equal to recordCount means another page may follow.
	 */
	int lastCount = 0;
    
    String[] sortItems;
	
	private Activity activity;
	private InitTask initTask;
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * Filter codes from the intent extras, -1 when a key is missing; without any extras the ints
	 * stay 0 and the building stays null until onCreate replaces it with an empty string.
	 */
	private int searchInfoDistrict;
	private int searchInfoLstype;
	private String searchInfoBuilding;
	private int searchInfoArea;
	private int searchInfoSaleable;
	private int searchInfoPrice;
	private int searchInfoRent;
	
	SegmentedRadioGroup segmentLstype;
	/**
	 * Formats amounts with grouping and no decimals, e.g. 1234.6 becomes "$1,235".
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	
	/**
	 * Stays false while onCreate checks the initial segment, so that programmatic check does not
	 * trigger a reload.
	 */
	private boolean isReload = false;
	private String queryString;
	/**
	 * Scratch arrays for one downloaded page, indexed by result position within the page; an entry
	 * stays null when its element is absent or empty.
	 */
	private String[] dRef, dThumbnail, dAddress, dGross, dSaleable, dPrice, dFloor, dRent, dUpdate, dStockno, dCestate, dGreenform, dHosprice;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proplist);
        
        this.setTitle(Language.MyLocalizedString(this, R.string.Search_Results));
        
        proplistview = findViewById(R.id.listView);
        
        // set view
        viewLoading = findViewById(R.id.layoutLoading);
        viewNoRecord = findViewById(R.id.layoutNoRecord);
    
        // set image downloader
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
				
		// get which search type
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			searchInfoDistrict = extras.getInt("district", -1);
			searchInfoLstype = extras.getInt("lstype", -1);
			searchInfoBuilding = extras.getString("building");
			searchInfoArea = extras.getInt("area", -1);
			searchInfoSaleable = extras.getInt("saleable", -1);
			searchInfoPrice = extras.getInt("price", -1);				
			searchInfoRent = extras.getInt("rent", -1);
		}
		// An absent building becomes an empty string so the equals and length checks below and in
		// createQueryString cannot throw.
		if (searchInfoBuilding == null) searchInfoBuilding = "";
		if (searchInfoBuilding.equals("promos1")) this.setTitle("本週精選");
		else if (searchInfoBuilding.equals("promos2")) this.setTitle("熱盤推介");
		
		// listing type: 0 = all, 1 = sale, 2 = rent
		segmentLstype = findViewById(R.id.segmentLstype);
		segmentLstype.setOnCheckedChangeListener(this);
		// Any lstype other than 0, 1 or 2 leaves no segment checked.
		if (searchInfoLstype == 0) segmentLstype.check(R.id.btnAll);
		else if (searchInfoLstype == 1) segmentLstype.check(R.id.btnS);
		else if (searchInfoLstype == 2) segmentLstype.check(R.id.btnL);
		
		// sort options
		sortItems = getResources().getStringArray(R.array.listing_sort_list);
		
		// Set only after the initial check above so later user changes reload the list.
		isReload = true;
		activity = this;
		initTask = new InitTask();
		// The passed context is not read; doInBackground uses the activity field set just above.
		initTask.execute(this);
	}
    
    /**
     * Puts the screen back into its loading state, clears the accumulated rows and restarts the
     * first-page download from offset 0 with the current filters.
     */
    private void reloadActivity() {
        // set view
    	viewLoading.setVisibility(View.VISIBLE);
    	viewNoRecord.setVisibility(View.GONE);
        findViewById(R.id.layoutList).setVisibility(View.GONE);
        
        // clean data
        mRef.clear();
        mThumbnail.clear();
        mAddress.clear();
        mGross.clear();
        mSaleable.clear();
        mPrice.clear();
        mFloor.clear();
        mRent.clear();
        mUpdate.clear();
        mStockno.clear();
        mCestate.clear();
        mShowarea.clear();
        recordStart = 0;
        
        // run cache task
		initTask.cancel(true);
		initTask = new InitTask();
		initTask.execute(this);
    }
    
	/**
	 * Maps the checked button to an lstype code; an unknown id falls back to 0 (all), and every
	 * change reloads the list.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmentLstype)	{
			if (!isReload) return; // prevent initialise when startup
			if (checkedId == R.id.btnAll) {
				searchInfoLstype = 0;
			}
			else if (checkedId == R.id.btnS) {
				searchInfoLstype = 1;
			}
			else if (checkedId == R.id.btnL) {
				searchInfoLstype = 2;
			}
			else {
				searchInfoLstype = 0;
			}
			this.reloadActivity();
		} 		
	}
	
	/**
	 * Rebuilds queryString from the filter codes, each part starting with "&"; codes not listed in
	 * a switch, such as -1, add nothing. Example: district 1, lstype 2, area 2 gives
	 * "&district=NYL&rent1=1&area1=300&area2=600".
	 */
	public void createQueryString()
	{
		queryString = "";
		// district
		switch (searchInfoDistrict) {
		case 0: queryString += "&district=ALL"; break;
		case 1: queryString += "&district=NYL"; break;
		case 2: queryString += "&district=NTM"; break;
		case 3: queryString += "&district=NTS"; break;
		}
		// listing type
		switch (searchInfoLstype) {
		case 1: queryString += "&price1=0.001"; break;
		case 2: queryString += "&rent1=1"; break;
		}
		// bldg
		if (searchInfoBuilding.length() > 0) {
			try {
				// Encodes the building name as UTF-8 form data, e.g. a space becomes "+".
				String encodedBuilding = URLEncoder.encode(searchInfoBuilding, "UTF-8");
				queryString += "&bldg=" + encodedBuilding;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// area
		switch (searchInfoArea) {
		case 1: queryString += "&area1=1&area2=300"; break;
		case 2: queryString += "&area1=300&area2=600"; break;
		case 3: queryString += "&area1=600&area2=1000"; break;
		case 4: queryString += "&area1=1000"; break;
		}
		// saleable area
		switch (searchInfoSaleable) {
		case 1: queryString += "&saleable1=1&saleable2=300"; break;
		case 2: queryString += "&saleable1=300&saleable2=600"; break;
		case 3: queryString += "&saleable1=600&saleable2=1000"; break;
		case 4: queryString += "&saleable1=1000"; break;
		}
		// price
		switch (searchInfoPrice) {
		case 1: queryString += "&price1=0.001&price2=3"; break;
		case 2: queryString += "&price1=3&price2=6"; break;
		case 3: queryString += "&price1=6&price2=10"; break;
		case 4: queryString += "&price1=10"; break;
		}
		// rent
		switch (searchInfoRent) {
		case 1: queryString += "&rent1=1&rent2=10000"; break;
		case 2: queryString += "&rent1=10000&rent2=12000"; break;
		case 3: queryString += "&rent1=12000&rent2=16000"; break;
		case 4: queryString += "&rent1=16000&rent2=20000"; break;
		case 5: queryString += "&rent1=20000&rent2=30000"; break;
		case 6: queryString += "&rent1=30000"; break;
		}	
	}
	
    @Override
    public void onDestroy()
    {     	
       	// Detaches the adapter from the list view before the activity goes away.
       	if (proplistview != null) proplistview.setAdapter(null);
      	// Cancels the running page task so it does not update this activity's views after it is
      	// destroyed.
      	initTask.cancel(true);
       	
       	super.onDestroy();
    }	   
       
	/**
	 * Downloads and parses one page of results into the d* arrays and sets lastCount; returns true
	 * on success and false on any exception, which is only printed.
	 */
	public boolean downloadXML(int recordStart, int recordCount)
	{
		Boolean returnvalue = false;
		// Cleared first so a failure before parsing leaves 0 results.
		lastCount = 0;
		try {
			URL url = new URL("https://app.property-search.example/agent/rss/property_search.php?os=android&agtcode=" + this.getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + recordStart + "&count=" + recordCount);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities where the parser supports it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc;
			// The stream is closed once parsing ends, even when parse throws.
			try (InputStream input = url.openStream()) {
				doc = builder.parse(new InputSource(input));
			}
			// Merges adjacent text nodes so each field's first child holds its whole text value.
			doc.getDocumentElement().normalize();

			// Grab all the result items
			NodeList nodes = doc.getElementsByTagName("result");
			int listSize = nodes.getLength();
			lastCount = listSize;
			dRef = new String[listSize];
			dThumbnail = new String[listSize];
			dAddress = new String[listSize];
			dGross = new String[listSize];
			dSaleable = new String[listSize];
			dPrice = new String[listSize];
			dFloor = new String[listSize];
			dRent = new String[listSize];
			dUpdate = new String[listSize];
			dStockno = new String[listSize];
			dCestate = new String[listSize];
			dGreenform = new String[listSize];
			dHosprice = new String[listSize];
				    			
			for (int i = 0; i < listSize; i++) {
				Node node = nodes.item(i);
				NodeList childNodes = node.getChildNodes();

				for (int j = 0; j < childNodes.getLength(); j++) {
					Node kid = childNodes.item(j);
					String nodeName = kid.getNodeName();
					// Skips empty elements so their array entries stay null and appendRecord shows
					// its placeholder text.
					if (kid.getFirstChild() == null) continue;

					// Tag names match case-insensitively; unknown tags are ignored and a repeated
					// tag overwrites the earlier value.
					if (nodeName.equalsIgnoreCase("ref")) 
						dRef[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("thumbnail")) 
						dThumbnail[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("address")) 
						dAddress[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("gross")) 
						dGross[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("saleable")) 
						dSaleable[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("price")) 
						dPrice[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("floor")) 
						dFloor[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("rent")) 
						dRent[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("update")) 
						dUpdate[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("stockno")) 
						dStockno[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("cestate")) 
						dCestate[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("greenform")) 
						dGreenform[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("hosprice")) 
						dHosprice[i] = kid.getFirstChild().getNodeValue().trim();
				}
			}
			returnvalue = true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return returnvalue;
	}	
	
		/**
		 * Converts the current page into labelled display strings and appends one entry per list
		 * for each of lastCount results. For example, gross "500" becomes "建築 : 500呎", price "350"
		 * becomes "售價 : $350萬", and a result with a greenform value shows the same price under
		 * "綠表".
		 */
		public void appendRecord() {
			try {   		
				// append record
				for (int i = 0; i < lastCount; i++) {
					if (dRef[i] != null) mRef.add(dRef[i]); else mRef.add("");
					if (dThumbnail[i] != null) mThumbnail.add(dThumbnail[i]); else mThumbnail.add("");
					if (dAddress[i] != null) mAddress.add(dAddress[i]); else mAddress.add("");
					if (dGross[i] != null) mGross.add("建築 : " + dGross[i] + "呎"); else mGross.add("建築 : --");
					if (dSaleable[i] != null) mSaleable.add("實用 : " + dSaleable[i] + "呎"); else mSaleable.add("實用 : --");
					if (dGreenform[i] != null && dPrice[i] != null) { // green form - based on asking price
						Double price = Double.parseDouble(dPrice[i]);
						mPrice.add("綠表 : " + amountFormat.format(price) + "萬");
					}
					else { // asking price
						if (dPrice[i] != null) {
							Double price = Double.parseDouble(dPrice[i]);
							mPrice.add("售價 : " + amountFormat.format(price) + "萬");
						}
						else mPrice.add("售價 : --");
					}	
					if (dGreenform[i] != null) mGreenform.add(dGreenform[i]); else mGreenform.add("");
					if (dHosprice[i] != null) {
						Double hosprice = Double.parseDouble(dHosprice[i]);
						mHosprice.add("連地價 : " + amountFormat.format(hosprice) + "萬");
					}
					else mHosprice.add("");
					if (dRent[i] != null) {
						Double rent = Double.parseDouble(dRent[i]);
						mRent.add("租金 : " + amountFormat.format(rent)); 
					}
					else mRent.add("租金 : --");
					if (dFloor[i] != null) mFloor.add(dFloor[i]); else mFloor.add("");
					if (dUpdate[i] != null) mUpdate.add(dUpdate[i]); else mUpdate.add("--");
					if (dStockno[i] != null) mStockno.add("編號 : " + dStockno[i]); else mStockno.add("編號 : --");
					if (dCestate[i] != null) mCestate.add(dCestate[i]); else mCestate.add("");
				}
				// Moves the offset past this page, e.g. 0 to 20 after a full page.
				recordStart += lastCount;
    			
				// clean temp array
				dRef = dThumbnail = dAddress = dGross = dSaleable = dPrice = dFloor = dRent = dUpdate = dStockno = dCestate = dGreenform = dHosprice = null;	

			} catch (Exception e) {
				System.out.println("error" + e);
			}
		}
       
		/**
		 * Endless list adapter over an ArrayAdapter of Integer positions; the actual row text
		 * comes from the m* lists at the same position.
		 */
		class ListAdapter extends EndlessAdapter {
			ListAdapter(ArrayList<Integer> list) {
				super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem, R.id.textAddress, list));				  		
			}
			
			@Override
			protected View getPendingView(ViewGroup parent) {
				// Row shown at the end of the list while the next page loads; the loading
				// indicator appears only when the last page was full, otherwise the row stays
				// blank.
				View row = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);
				row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);	
				if (lastCount == recordCount) row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
				return(row);
			}	
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					// Positions within the wrapped adapter are data rows; any other position, and
					// any exception while binding, fall through to the superclass view.
					if (position < getWrappedAdapter().getCount()) {
						// create view holder - for smooth scrolling listview
						View rowView = convertView; 
						ViewHolder viewHolder;
						if (rowView == null) {
							// inflater is set in InitTask.doInBackground, which runs before any
							// adapter exists.
							rowView = inflater.inflate(R.layout.proplistitem, parent, false);
							viewHolder = new ViewHolder();
						    viewHolder.imageThumbnail = rowView.findViewById(R.id.imageThumbnail);
						    viewHolder.textAddress = rowView.findViewById(R.id.textAddress);
						   	viewHolder.textGross = rowView.findViewById(R.id.textGross);
						   	viewHolder.textSaleable = rowView.findViewById(R.id.textSaleable);
						   	viewHolder.textPrice = rowView.findViewById(R.id.textPrice);
						   	viewHolder.textFloor = rowView.findViewById(R.id.textFloor);
						   	viewHolder.textRent = rowView.findViewById(R.id.textRent);
						   	viewHolder.textUpdate = rowView.findViewById(R.id.textUpdate);
					    	viewHolder.textStockno = rowView.findViewById(R.id.textStockno);
					    	viewHolder.tableRowArea = rowView.findViewById(R.id.tableRowArea);
							rowView.setTag(viewHolder);
						}
						else {
							viewHolder = (ViewHolder) rowView.getTag();
						}
				    	
						// set text to textview
						viewHolder.textAddress.setText(mAddress.get(position));
						viewHolder.textGross.setText(mGross.get(position));
						viewHolder.textSaleable.setText(mSaleable.get(position));
						viewHolder.textPrice.setText(mPrice.get(position));
						viewHolder.textRent.setText(mRent.get(position));
						viewHolder.textUpdate.setText(mUpdate.get(position));
						viewHolder.textStockno.setText(mStockno.get(position));
						viewHolder.textFloor.setText(mFloor.get(position));
												
						// set image if thumbnail is not empty, otherwise show the placeholder
						if (!mThumbnail.get(position).equals("")) 
							imageDownloader.download(mThumbnail.get(position), viewHolder.imageThumbnail);
						else
							viewHolder.imageThumbnail.setImageResource(R.drawable.placeholder);
						viewHolder.imageThumbnail.setVisibility(View.VISIBLE);
							
						// fitting text size one line in view
						Utils.adjustTextSizeToFit(viewHolder.textUpdate, 55, 12, mUpdate.get(position));
						Utils.adjustTextSizeToFit(viewHolder.textStockno, 55, 12, mStockno.get(position));
														
						return rowView;
					}
				} catch (Exception e) {
					System.out.println("error "+ e);
				}

				return super.getView(position, convertView, parent);	
			}
				  
			@Override
			protected boolean cacheInBackground() {
				// Fetches the page starting at recordStart; on failure lastCount is forced to 0
				// and a connection dialog is shown. Returns true only when the page had results.
				if (!downloadXML(recordStart, recordCount)) {
					lastCount = 0;
					Dialog.connectionFailed(activity);
				}
				return(lastCount > 0);
			}

			@Override
			protected void appendCachedData() {
				// Appends the strings first, then adds the new positions, so getView finds data
				// for each one; e.g. 20 existing rows plus 20 new add positions 20 to 39.
				if (lastCount > 0) {
					ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();	
					appendRecord();
								
					int itemsLastCount = a.getCount();
					for (int i = 0; i < lastCount; i++) {
						a.add(itemsLastCount + i);
					}
				}
			}
		}
		
		/**
		 * Caches the child views of a row in its tag so getView does not look them up again for
		 * recycled rows.
		 */
		public static class ViewHolder {
			View tableRowArea;
			ImageView imageThumbnail;
		    TextView textAddress, textGross, textSaleable, textPrice, textFloor, textRent, textUpdate, textStockno;
		}
    
	/**
	 * Loads the first page for the current filters in the background and, back on the UI thread,
	 * shows either the no-record view or the list with a new adapter.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
	    @Override
	    protected String doInBackground(Context... params) {
			// Sets up the inflater used by ListAdapter.getView, then builds the query before
			// downloading, since downloadXML reads queryString.
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	createQueryString();
	    	boolean downloaded = downloadXML(recordStart, recordCount);
	    	if (!downloaded) return "XMLERROR";
	    	else return "COMPLETE";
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
	    	
	    	// A failed download shows a dialog, then the no-record view if no results were parsed.
	    	if (result.equals("XMLERROR")) Dialog.connectionFailed(activity);

	        // hide loading page
	        viewLoading.setVisibility(View.GONE);
	        
		    viewNoRecord = findViewById(R.id.layoutNoRecord);
		    View viewList = findViewById(R.id.layoutList);
		    if (lastCount == 0) {
		    	viewNoRecord.setVisibility(View.VISIBLE);
		    	viewList.setVisibility(View.GONE);
		    }
		    else {	    
		    	viewNoRecord.setVisibility(View.GONE);
			    viewList.setVisibility(View.VISIBLE);
			    
			    ArrayList<Integer> list = new ArrayList<Integer>();
			    if (lastCount > 0) {
				    // Appends the first page and creates positions 0 to lastCount - 1 for the
				    // adapter.
				    appendRecord();
					for (int i = 0; i < lastCount; i++) {
						list.add(i);
					}
			    }
				ListAdapter adapter = new ListAdapter(list);
				proplistview.setAdapter(adapter);
				
				// on click each listing
				proplistview.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
						// Positions at or past mRef.size() belong to the pending row, so tapping
						// it opens nothing.
						if (position < mRef.size()) { // prevent click while appending new record
							Intent i = new Intent(PropList.this, PropDetail.class);
							Bundle bundle = new Bundle();
							bundle.putString("ref", mRef.get(position));
							bundle.putString("cestate", mCestate.get(position));
							i.putExtras(bundle);	
							startActivity(i);		
						}
					}
				});
		    }
	    }
	    
	}
}
