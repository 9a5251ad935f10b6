/*
 * Shows a paged list of property transaction records, fetched as XML for the search filters passed
 * in the launching intent. onChangeLocale reads the extras and starts InitTask. InitTask builds
 * the query string, downloads the first page off the main thread, then installs ListAdapter on the
 * main thread. Each download fills the d-prefixed arrays, and appendRecord moves those values into
 * the parallel m-prefixed lists that the rows and item clicks index by position. Later pages
 * arrive through the adapter's cacheInBackground and appendCachedData overrides, and recordStart
 * and lastCount carry the paging state between these calls.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranList extends ABActivity {

	/**
	 * Filter part of the request URL, rebuilt by createQueryString. Each filter adds its own
	 * ampersand-prefixed parameters, and the string stays empty when no filter applies.
	 */
	private String queryString;
	
	/**
	 * Filter values copied from the intent extras. A value of -1 means the extra was absent, and
	 * an empty building string means no building filter.
	 */
	private int searchInfoDistrict;
	private int searchInfoUsage;
	private String searchInfoBuilding;
	private int searchInfoArea;
	private int searchInfoYear;
	private int searchInfoMonth;
	
	/**
	 * Buffers sized to the result count of the latest download. A slot stays null when its element
	 * is missing or empty. appendRecord nulls these arrays after copying them.
	 */
	private String[] dRef;
	private String[] dYear;
	private String[] dInput;
	private String[] dDistrict;
	private String[] dAddress;
	private String[] dGross;
	private String[] dFloor;
	private String[] dBlock_no;
	private String[] dPrice;

	/**
	 * One entry per downloaded record across all pages. appendRecord keeps these lists in step, so
	 * one list position indexes every list. mRef and mYear feed the detail screen, and the rest
	 * supply the row text.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mYear = new ArrayList<String>();
	
	ArrayList<String> mInput = new ArrayList<String>();
	ArrayList<String> mDistrict = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mBlock_no = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	
	ListView tranlistview;
	private Activity activity;
	InitTask initTask;

	private LayoutInflater inflater = null;
	
	/** for xml downloading */
	int recordStart = 0;
	/**
	 * Page size asked for in each download. A full page, where lastCount equals this value, is the
	 * only case where the pending row shows its loading layout.
	 */
	final int recordCount = 20;
	/**
	 * Number of records returned by the latest download. downloadXML resets it to 0 first, so a
	 * failed download leaves it at 0.
	 */
	int lastCount = 0;
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onChangeLocale() {
    	super.onChangeLocale();
    	
    	// The content view, the extras and the first download are all set up here rather than in
    	// onCreate. Each call sets the layout and starts a new InitTask.
    	setTitle(Language.MyLocalizedString(this, R.string.Search_Results));
        setContentView(R.layout.tranlist);
        
    	tranlistview = findViewById(R.id.listView);
    	final Bundle bundle = getIntent().getExtras();
    	
    	if (bundle != null) {
    		// Missing extras default to -1, or to an empty string for the building.
    		// createQueryString treats these defaults as no filter.
    		searchInfoDistrict = bundle.getInt("district", -1);
    		searchInfoUsage = bundle.getInt("usage", -1);
    		searchInfoBuilding = bundle.getString("building", "");
    		searchInfoArea = bundle.getInt("area", -1);
    		searchInfoYear = bundle.getInt("year", -1);
    		searchInfoMonth = bundle.getInt("month", -1);
    	}
    	// Kept for the task and the adapter, which need a Context for resources, dialogs and the
    	// inflater.
    	activity = this;
    	
        (initTask = new InitTask()).execute(this);
    }
    
    /**
     * Builds queryString from the filter fields, and values outside the handled cases add nothing.
     * Example: district 0, usage 1, building "Tai Koo", area 3, year 2 and month 5 give
     * &district=NYL&usage=P&bldg=Tai+Koo&area1=600&area2=800, then &yr= with the current year
     * minus 2, then &mth=5.
     */
    public void createQueryString() {
    	
    	queryString = "";
    	
		switch (searchInfoDistrict) {
		case -1:
			break;
		case 0:
			queryString += "&district=NYL";
			break;
		case 1:
			queryString += "&district=NTS";
			break;
		}
		
		switch (searchInfoUsage) {
		case -1:
			break;

		case 0:
			queryString += "&usage=R";
			break;
		case 1:
			queryString += "&usage=P";
			break;
		}
		
		if (searchInfoBuilding.length()>0) {    		
    		try {
    			// The building text is URL-encoded as UTF-8 so that spaces and non-ASCII
    			// characters survive in the URL. If encoding throws, the building filter is left
    			// out.
    			String bldg = URLEncoder.encode(searchInfoBuilding, "UTF-8");
    			queryString += "&bldg=" + bldg;
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
		}
		
		switch (searchInfoArea) {
		case -1:
			break;
		case 1:
			queryString += "&area1=1&area2=500";
			break;
		case 2:
			queryString += "&area1=500&area2=600";
			break;
		case 3:
			queryString += "&area1=600&area2=800";
			break;
		case 4:
			queryString += "&area1=800&area2=1000";
			break;
		case 5:
			queryString += "&area1=1000&area2=1500";
			break;
		case 6:
			queryString += "&area1=1500";
			break;
		}

		// searchInfoYear counts back from the current calendar year, so 0 asks for this year and 3
		// asks for three years ago.
		if (searchInfoYear>-1) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			year = year - searchInfoYear;
			queryString += "&yr=" + year;
		}
		
		// Month 0 means any month, so it adds no parameter.
		if (searchInfoMonth>0) {
			queryString += "&mth=" + searchInfoMonth;
		}
    }    
        
    @Override 
    public void onDestroy() {
        
        // Detaches the adapter from the list before the activity is destroyed.
        if (tranlistview != null)
        	tranlistview.setAdapter(null);
        
        super.onDestroy();
    }
    
    /**
     * Loads the first page off the main thread, then builds the list on the main thread in
     * onPostExecute. doInBackground returns "XMLERROR" when the download fails and "COMPLETE"
     * otherwise.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

    	@Override
        protected String doInBackground(Context... arg0) {
        	
        	// The inflater is stored in a field because ListAdapter.getView uses it. The adapter
        	// is only set in onPostExecute, which runs after this.
        	inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        	// Must run before downloadXML, because downloadXML appends queryString to the request
        	// URL.
        	createQueryString();
        	
        	if (!downloadXML(recordStart, recordCount)) 
            	return "XMLERROR";
        	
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

        protected void onCancelled() {
        	super.onCancelled();
        	
        }
        
        @Override
        protected void onPostExecute(String rtnCode) {
        	super.onPostExecute(rtnCode);
        	
        	// On failure the dialog is shown and lastCount is 0, so the no-record layout below
        	// also appears.
        	if (rtnCode.equals("XMLERROR")) {
        		Dialog.connectionFailed(activity);
        	}
        	
        	findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        	if (lastCount==0) {
        		//No record found, show no record
        		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
        	}
        	else {
        		//Undo invisible
        		tranlistview.setVisibility(View.VISIBLE);
        		
                // The wrapped adapter holds the indices 0 to lastCount-1. getView reads the
                // m-lists by row position, so only the number of items matters.
                ArrayList<Integer> newData = new ArrayList<Integer>();
                
                if (lastCount>0) {
                	// Moves the first page into the m-lists and advances recordStart, so the next
                	// download asks for the following page.
                	appendRecord();
                	for (int i=0; i<lastCount; i++)
                		newData.add(i);
                }
                	
                ListAdapter adapter = new ListAdapter(newData);
                tranlistview.setAdapter(adapter);
                
                tranlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                	
                	@Override
                	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                		
                		// Positions at or past mRef.size() belong to the pending row that the
                		// adapter appends, so taps there do nothing.
                		if (position<mRef.size()) {
                			
                			Intent intent = new Intent(TranList.this, TranDetail.class);
                			
                			Bundle bundle = new Bundle();
                			// The detail screen gets the record's ref and year strings. Either may
                			// be empty when the XML lacked them.
                			bundle.putString("ref", mRef.get(position));
                			bundle.putString("year", mYear.get(position));
        		
                			intent.putExtras(bundle);
                			
                			startActivity(intent);
                		}
                	}
                });
        	}
        }
    }
    
    /**
     * Fetches one page of results as XML and parses the children of each result element into the
     * d-arrays at that result's index. It returns true only when both the request and the parse
     * succeed. Any exception is printed and yields false. Example: recordStart 20 and recordCount
     * 20 send start=20&count=20, which is the second page.
     */
    public boolean downloadXML(int recordStart, int recordCount) {    	
    	lastCount = 0;
    	
    	boolean resVal = false;
    	
    	try {
            URL url = new URL("https://listings.example/agent/rss/tran_search.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + queryString + "&start=" + recordStart + "&count=" + recordCount);
           
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// Do not expand entity references from the downloaded document
        	dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            try (InputStream input = url.openStream()) {
                doc = db.parse(new InputSource(input));
            }
            // Merges adjacent text nodes, so each child element's text can be read from its first
            // child alone.
            doc.getDocumentElement().normalize();
            
            // Retrieve all the <result> nodes
            NodeList itemNodes = doc.getElementsByTagName("result");
            int numOfItems = itemNodes.getLength();
            
            // lastCount now equals the number of result elements. Zero results still count as a
            // successful download.
            lastCount = numOfItems;
            
            //Creating arrays to store items
            dRef = new String[numOfItems];
            dYear = new String[numOfItems];
            dInput = new String[numOfItems];            
            
            dDistrict = new String[numOfItems];
            dAddress = new String[numOfItems];
            dGross = new String[numOfItems];
            dFloor = new String[numOfItems];
    		dBlock_no = new String[numOfItems];
            dPrice = new String[numOfItems];
            
            for (int i=0; i<numOfItems; i++) {
                
                NodeList children = itemNodes.item(i).getChildNodes();
                for (int j=0; j<children.getLength(); j++) {
                    
                    Node node = children.item(j);
                    String nodeName = node.getNodeName();
                    // Empty elements are skipped, which leaves that slot null for appendRecord to
                    // fill with a placeholder. Unknown tag names match no branch. A repeated tag
                    // overwrites the earlier value.
                    if (node.getFirstChild() == null) continue;
                    if (nodeName.equalsIgnoreCase("ref")) {
                    	dRef[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    else if (nodeName.equalsIgnoreCase("year")) {
                    	dYear[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    else if (nodeName.equalsIgnoreCase("input")) {
                    	dInput[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    else if (nodeName.equalsIgnoreCase("district")) {
                    	dDistrict[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    else if (nodeName.equalsIgnoreCase("address")) {
                    	dAddress[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    else if (nodeName.equalsIgnoreCase("gross")) {
                    	
                    	String grossStr = node.getFirstChild().getNodeValue().trim();                    
                    	// Gross area is stored with a space and the localized unit label appended,
                    	// so "650" becomes "650 " followed by that label.
                    	dGross[i] = grossStr + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
                    }
                    else if (nodeName.equalsIgnoreCase("price")) {
                    	
                    	String priceStr = node.getFirstChild().getNodeValue().trim();
                    	// Price is stored with a fixed suffix after a space.
                    	dPrice[i] = priceStr + " 萬";
                    	
                    }
                    else if (nodeName.equalsIgnoreCase("floor")) {
                    	
                    	dFloor[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    else if (nodeName.equalsIgnoreCase("block_no")) {
                    	
                    	dBlock_no[i] = node.getFirstChild().getNodeValue().trim();
                    }
                    	
                }
            }
            
            resVal = true;
        } catch (Exception e) {
        	System.out.println("XML Pasing Excpetion = " + e);
        }
        
        return resVal;
    }
    
    /**
     * Caches a row's six TextViews in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
    	TextView textInput;    	
		TextView textAddress;
        TextView textFloor;
        TextView textBlock_no;
        TextView textGross;
        TextView textPrice;
    }
    
    /**
     * Copies lastCount records from the d-arrays to the end of the m-lists. It adds one entry to
     * every list for each record even when a field is null, so all lists keep the same length. A
     * missing ref, year or district becomes an empty string, and other missing fields become "--".
     * It must follow a successful downloadXML, because the arrays are nulled at the end.
     */
    public void appendRecord() {
    	for (int i=0; i<lastCount; i++) {
    		
    		if (dRef[i]!=null)
    			mRef.add(dRef[i]);
    		else
    			mRef.add("");
    		
    		if (dYear[i]!=null)
    			mYear.add(dYear[i]);
    		else
    			mYear.add("");
    		
    		if (dDistrict[i]!=null)
    			mDistrict.add(dDistrict[i]);
    		else
    			mDistrict.add("");
    		
    		if (dAddress[i]!=null)
    			mAddress.add(dAddress[i]);
    		else
    			mAddress.add("--");
    		
    		if (dGross[i]!=null)
    			mGross.add(dGross[i]);
    		else
    			mGross.add("--");
    		
    		if (dPrice[i]!=null)
    			mPrice.add(dPrice[i]);
    		else
    			mPrice.add("--");
    		
    		if (dFloor[i]!=null)
    			mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO) + " " + dFloor[i]);
    		else
    			mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO) + " --");
    		
    		if (dBlock_no[i]!=null)
    			mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO) + " " + dBlock_no[i]);
    		else
    			mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO) + " --");
    		
    		if (dInput[i]!=null)
    			mInput.add(dInput[i]);
    		else
    			mInput.add("--");
    			
    	}
    	
    	// Moves the paging offset past this page, for example from 0 to 20 after a full first
    	// page.
    	recordStart += lastCount;
    	
    	dRef = null;
    	dYear = null;
    	dDistrict = null;
    	dAddress = null;
    	dGross = null;
    	dPrice = null;
    	dFloor = null;
		dBlock_no = null;
		dInput = null;
    }
    
    /**
     * Wraps an ArrayAdapter of row indices in EndlessAdapter. More rows come from the
     * cacheInBackground and appendCachedData overrides, and the trailing row comes from
     * getPendingView.
     */
    class ListAdapter extends EndlessAdapter {

        ListAdapter(ArrayList<Integer> newData) {
            super(new ArrayAdapter<Integer>(TranList.this, R.layout.tranlistitem, R.id.textAddress, newData));
        }
        
        @Override
        protected View getPendingView(ViewGroup parent) {

    	    // The pending row reuses the item layout with the item part hidden. Its loading layout
    	    // appears only when the last page was full, that is, when lastCount equals
    	    // recordCount. Example: 45 results arrive as pages of 20, 20 and 5, so after the page
    	    // of 5 the pending row stays blank.
    	    View row = getLayoutInflater().inflate(R.layout.tranlistitem, parent, false);
    	    View layout = row.findViewById(R.id.layoutListItem);
    	    layout.setVisibility(View.GONE);
    	    
    	    if (lastCount==recordCount) {
    	    		layout = row.findViewById(R.id.layoutLoading);
    	    		layout.setVisibility(View.VISIBLE);
    	    }
    	    return (row);
	    }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // Rows below the wrapped count are data rows, read from the m-lists by position. Any
            // later position is the base adapter's pending row.
            if (position < this.getWrappedAdapter().getCount()) {
                
                ViewHolder holder = null;
            	
                View vi = convertView;
                if (convertView==null) {
                	
                	//If there is no convertView, we have to construct the list cell
                    vi = inflater.inflate(R.layout.tranlistitem, parent, false);
                    
                    holder = new ViewHolder();
                    holder.textInput = vi.findViewById(R.id.textInput);
            		holder.textAddress = vi.findViewById(R.id.textAddress);
                    holder.textFloor = vi.findViewById(R.id.textFloor);
            		holder.textBlock_no = vi.findViewById(R.id.textBlock_no);
            		holder.textGross = vi.findViewById(R.id.textGross);
            		holder.textPrice = vi.findViewById(R.id.textPrice);
                    
                    vi.setTag(holder);
                } else
                	holder = (ViewHolder)vi.getTag();
                
                holder.textInput.setText(mInput.get(position));
                holder.textAddress.setText(mAddress.get(position));
                holder.textFloor.setText(mFloor.get(position));
    			holder.textBlock_no.setText(mBlock_no.get(position));
    			holder.textGross.setText(mGross.get(position));
    			holder.textPrice.setText(mPrice.get(position));
    			
                return (vi);
                
            } else
                return (super.getView(position, convertView, parent));
        }

        @Override
        protected boolean cacheInBackground() {
        	
        	// Fetches the next page starting at recordStart. On failure it shows the connection
        	// dialog. It returns true only when the download gave at least one record.
        	if (!downloadXML(recordStart, recordCount)) {
        		lastCount = 0;
        		Dialog.connectionFailed(activity);
        	}
        	
        	return (lastCount>0);
        }

        @Override
        protected void appendCachedData() {
        	
        	if (lastCount>0) {
        	
                @SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();
                
                // appendRecord runs first, so the m-lists hold the new records before their
                // indices reach the adapter. The count is taken before adding, so with 20 rows and
                // a full page the indices 20 to 39 are added.
                appendRecord();
                
                int count = a.getCount();
                
                for (int i=0; i<lastCount; i++) {
                	//Put the i index
                    a.add(count + i);
                }
        	}
        }
    }
}
