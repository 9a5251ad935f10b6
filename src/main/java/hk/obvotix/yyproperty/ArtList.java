/*
 * Shows a paged list of property news articles fetched as XML for one author code. InitTask
 * downloads the first page off the main thread: downloadXML fills the d* staging arrays and
 * lastCount, and appendRecord copies them into the m* lists behind the rows. ListAdapter wraps an
 * adapter of integer placeholders whose positions index those lists, and its background hook
 * fetches each next page from recordStart. Tapping a row opens its link in WebViewer.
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

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// XML格式--地產新聞列表
public class ArtList extends AppCompatActivity {
	
	private LayoutInflater inflater;
	InitTask initTask;
	/**
	 * Parallel lists, one entry per loaded article. Index i in each list refers to the same
	 * article and to list position i.
	 */
	ArrayList<String> mPid = new ArrayList<String>();
	ArrayList<String> mAuthor_code = new ArrayList<String>();
	ArrayList<String> mWritedate = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mLink = new ArrayList<String>();
	ListView lv;
	/**
	 * Offset of the next page to request. appendRecord advances it by the number of records it
	 * just copied.
	 */
	int recordStart = 0; 
	/**
	 * Page size sent as count. A page of exactly this size is taken to mean more may follow.
	 */
	final int recordCount = 20;
	/**
	 * Result count of the last parsed page. It is reset at the start of each download.
	 */
	int lastCount = 0;
	private String searchInfoAuthor_code;
	
	/**
	 * Staging arrays for one page, sized to lastCount. A field missing from a result stays null
	 * until appendRecord substitutes a default.
	 */
	private String[] dPid;
	private String[] dAuthor_code;
	private String[] dWritedate;
	private String[] dTitle;
	private String[] dLink;
    private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artlist);
		lv = findViewById(android.R.id.list);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The key defaults to an empty string; the title is set only when extras exist.
			this.searchInfoAuthor_code = bundle.getString("author_code", "");
			this.setTitle("地產新聞");
		}
		activity = this;
        initTask = new InitTask();
        initTask.execute(this);
	}

	@Override
	public void onDestroy() {
		lv.setAdapter(null);
		super.onDestroy();
	}
	
	public boolean downloadXML (int recordStart, int recordCount) {
		boolean done = false;
		try {
			// Cleared first, so a failure before the results are counted reports no records.
			lastCount = 0;
			// Example: with recordStart 20 the query ends "&start=20&count=20", which asks for the
			// second page of twenty.
			URL url = new URL("https://app.agency-portal.example/agent/rss/article_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&author_code=" + this.searchInfoAuthor_code + "&start=" + recordStart + "&count=" + recordCount);
	
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc;
			try (InputStream input = url.openStream()) {
				doc = docBuilder.parse(new InputSource(input));
			}
			doc.getDocumentElement().normalize();
			// Each <result> element is one article. Its child elements are matched by name,
			// ignoring case.
			NodeList itemNodeList = doc.getElementsByTagName("result");
			
			lastCount = itemNodeList.getLength();
			dPid = new String[lastCount];
			dAuthor_code = new String[lastCount];
			dWritedate = new String[lastCount];
			dTitle = new String[lastCount];
			dLink = new String[lastCount];
            for (int resultPosition = 0; resultPosition < lastCount; resultPosition++) {
                Node itemNode = itemNodeList.item(resultPosition);
                NodeList tnodes = itemNode.getChildNodes();
                for (int tposition = 0; tposition < tnodes.getLength(); tposition++) {
                     Node tnode = tnodes.item(tposition);
                     String name = tnode.getNodeName();
                     // An element with no text child is skipped, and that slot stays null.
                     if (tnode.getFirstChild() == null) continue;
                     if (name.equalsIgnoreCase("pid")) {
                    	 this.dPid[resultPosition] = tnode.getFirstChild().getNodeValue().trim();

                     } else if (name.equalsIgnoreCase("author_code")) {
                    	 this.dAuthor_code[resultPosition] = tnode.getFirstChild().getNodeValue().trim();

                     } else if (name.equalsIgnoreCase("writedate")) {
                    	 this.dWritedate[resultPosition] = tnode.getFirstChild().getNodeValue().trim();

                     } else if (name.equalsIgnoreCase("title")) {
                    	 this.dTitle[resultPosition] = tnode.getFirstChild().getNodeValue().trim();

                     } else if (name.equalsIgnoreCase("link")) {
                    	 this.dLink[resultPosition] = tnode.getFirstChild().getNodeValue().trim();
                     }
                }
            }
			// true only when fetching and parsing both finished. Any exception is logged and the
			// method returns false.
			done = true;
			
		} catch (Exception ex) {
			System.out.println("XML Pasing Excpetion = " + ex);
		}
		return done;
	}
	
	/**
	 * Moves the staged page into the m* lists, so all five grow by lastCount together. A missing
	 * pid or date becomes "", and a missing author code, title or link becomes "--". Callers
	 * invoke it only when lastCount > 0, right after a download.
	 */
	public void appendRecord () {
		for (int i = 0; i < lastCount; i++) {
			if (dPid[i] != null) {
				mPid.add(dPid[i]);
			} else {
				mPid.add("");
			}

			if (dAuthor_code[i] != null) {
				mAuthor_code.add(dAuthor_code[i]);

			} else {
				mAuthor_code.add("--");
			}
			
			if (dWritedate[i] != null) {
				mWritedate.add(dWritedate[i]);
			} else {
				mWritedate.add("");
			}

			if (dTitle[i] != null) {
				mTitle.add(dTitle[i]);
			} else {
				mTitle.add("--");
			}

			if (dLink[i] != null) {
				mLink.add(dLink[i]);
			} else {
				mLink.add("--");
			}
		}
		// Example: after a first page of 20, recordStart goes from 0 to 20, the offset of the next
		// request.
		recordStart = recordStart + lastCount;
		// Drops the staged page once it has been copied.
		dPid = dAuthor_code = dWritedate = dTitle = dLink = null;
	}
	
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> l) {
			// The wrapped ArrayAdapter holds only integer positions. Row text comes from the m*
			// lists in getView.
			super(new ArrayAdapter<Integer>(ArtList.this, R.layout.artlistitem, R.id.textTitle, l));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.artlistitem, parent, false);
			// Row shown while the next page loads. The item body is hidden, and the loading
			// indicator appears only if the last page was full (lastCount == 20).
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Positions inside the wrapped adapter are loaded articles and are bound from the m*
			// lists. The extra row past them is built by the superclass.
			if (position < getWrappedAdapter().getCount()) {
				ViewHolder viewHolder;
				// A recycled row carries its ViewHolder as its tag, so the child views are looked
				// up only once per row.
				if (row == null) {
					row = inflater.inflate(R.layout.artlistitem, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.textWritedate = row.findViewById(R.id.textWritedate);  
					viewHolder.textTitle = row.findViewById(R.id.textTitle);  
					row.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) row.getTag();
				}
				viewHolder.textWritedate.setText(mWritedate.get(position));
				viewHolder.textTitle.setText(mTitle.get(position));
			} else {
				row = super.getView(position, convertView, parent);
			}
			return row;
		}

		@Override
		protected boolean cacheInBackground() {
			// Fetches the page starting at recordStart. On failure lastCount is forced to 0, so
			// the method returns false and nothing is appended.
			if (!downloadXML(recordStart, recordCount)) {
				lastCount = 0;
				Dialog.connectionFailed(activity);
			}
			return (lastCount > 0);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void appendCachedData() {
			// lastCount still holds the size of the page fetched in cacheInBackground.
			if (lastCount > 0) {
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
				appendRecord();
				// New placeholders continue the numbering. Example: with 20 rows, a page of 20
				// adds 20 to 39, matching the indices appendRecord just filled.
				int startPosition = a.getCount(); 
				for (int i = 0; i < lastCount; i++) {
					a.add(startPosition + i);
				}
			}
		}
	}

	public static class ViewHolder {
		TextView textWritedate;
		TextView textTitle;
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override  
		protected String doInBackground(Context... ctx) {
		    // getView uses this inflater, so it is set before any adapter exists.
		    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!downloadXML(recordStart, recordCount)) {
                return "XMLERROR";

            } else {
                return "COMPLETE";
            }
        }

		@Override  
		protected void onPreExecute()  
		{  
		  super.onPreExecute();
		}  

		@Override  
		protected void onProgressUpdate(Integer... values)  
		{  
		  super.onProgressUpdate(values);
		}  

		@Override  
		protected void onCancelled()  
		{  
		  super.onCancelled();
		}  

		@Override  
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);

			if (result.equals("XMLERROR")) {
				Dialog.connectionFailed(activity);
			}
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// When the first page has no results, the no-record view replaces the list.
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				ListAdapter listAdapter;
				
				lv.setVisibility(View.VISIBLE);
				// Placeholders 0 to lastCount-1 line up with the first page's entries in the m*
				// lists.
				ArrayList<Integer> placeholder = new ArrayList<Integer>();
				if (lastCount > 0) {
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						placeholder.add(i);
					}
				}
				
				listAdapter = new ListAdapter(placeholder);
				lv.setAdapter(listAdapter);
				lv.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
							// Skips positions past the loaded articles, such as the pending row.
							if (position < mPid.size()) {
								Intent intent = new Intent(ArtList.this, WebViewer.class);
								Bundle bundle = new Bundle();
								bundle.putString("title", mTitle.get(position));
								bundle.putString("link", mLink.get(position));
							    bundle.putInt("pagewidth", 570); 
								intent.putExtras(bundle);
								startActivity(intent);
							}
				    }
				});
			}
		}  
	}
}
