/*
 * Shows a list of up to ten saved building names read from the default shared preferences and
 * opens PropList for the one tapped. InitTask reads keys prophis_record0 to prophis_record9 into
 * dName in the background. On the UI thread it then hides the loading view, copies the names into
 * mName through appendRecord and builds a ListAdapter over their indices. ListAdapter wraps an
 * ArrayAdapter of integers for EndlessAdapter; the integers only count rows, while getView takes
 * each row's text from mName by position. cacheInBackground sets lastCount to zero and reports
 * nothing more to load, so appendCachedData adds nothing after the first batch.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

// View Prop History
public class PropHis extends ABActivity {
	private LayoutInflater inflater;
	
	ListView listview;
    private String[] dName;
    ArrayList<String> mName = new ArrayList<String>();
    
	/**
	 * Keys are this prefix plus an index from 0 to recordCount − 1, for example prophis_record0.
	 */
	final String propHisPrefix = "prophis_record";
	final int recordCount = 10;
    /**
     * Number of entries waiting in dName for appendRecord; zero means there is nothing more to
     * append.
     */
    int lastCount = 0;
    
	private Activity activity;
	private InitTask initTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		setTitle(Language.MyLocalizedString(this, R.string.View_Records)); // "View Records"
		setContentView(R.layout.prophis);
		
		listview = findViewById(R.id.listView);
		
		activity = this;
		
		initTask = new InitTask();
		// Preference reads run off the UI thread, and the list appears when the task completes.
		initTask.execute(this);
	}
	
	@Override
	public void onDestroy() {
		if (listview != null) {
			// Detaches the adapter from the list before the activity is destroyed.
			listview.setAdapter(null);
		}
		
		super.onDestroy();
	}
	
	/** *
	 * Initial Task 
	 * 
	 * **/
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			dName = new String[recordCount];
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		    for (int i=0; i<recordCount; i++) {
		    	// Unset keys read as empty strings, so there are always ten slots even when fewer
		    	// records are saved.
		    	dName[i] = prefs.getString(propHisPrefix + i, "");
		    }
		    lastCount = recordCount;
			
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
		protected void onPostExecute(String text) {
			super.onPostExecute(text);
			// Remove Loading View
			View layoutLoading = findViewById(R.id.layoutLoading);
			layoutLoading.setVisibility(View.GONE);
			// Show List View
			listview.setVisibility(View.VISIBLE);
			// New Entry
	        ListAdapter adapter;
	        ArrayList<Integer> al = new ArrayList<Integer>();
	        // Rows are the indices 0 to lastCount − 1; their text comes from mName, which
	        // appendRecord fills first.
	        if (lastCount > 0) {
	        	appendRecord();
	        	for (int i=0; i<lastCount; i++) {
		        	al.add(i);
		        }
	        }
	        
	        // My own ListAdapter
	        adapter = new ListAdapter(al);
	        	
	        listview.setAdapter(adapter);
	        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Empty slots still appear as rows but tapping them does nothing; a non-empty
					// name opens PropList with it as the building extra.
					if (position < mName.size()) {
						String data = mName.get(position);
						if (data.length() > 0) {
							Intent intent = new Intent(activity, PropList.class);
				            Bundle extras = new Bundle();
		            		extras.putString("building", data);
				            intent.putExtras(extras);
				            startActivity(intent);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Copies the first lastCount names into mName and then drops dName, so it can run only once
	 * per load.
	 */
	public void appendRecord() {
		for (int i=0; i<lastCount; i++) {
			mName.add(dName[i]);						
		}
		dName = null;
	}
	
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			// Wrapper for EndlessAdapter
			super(new ArrayAdapter<Integer>(PropHis.this, R.layout.prophisitem, R.id.textName, list));
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			// The pending row is a plain item layout with no text set.
			return getLayoutInflater().inflate(R.layout.prophisitem, parent, false);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows within the wrapped data reuse a view tagged with a ViewHolder; any position
			// beyond them, which is the pending row, is left to EndlessAdapter.
			if (position < getWrappedAdapter().getCount()) {
				final ViewHolder holder;
				
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.prophisitem, parent, false);
	                holder = new ViewHolder();
	                holder.textName = convertView.findViewById(R.id.textName);
	                convertView.setTag(holder);
	                
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }

	            // Set
	            holder.textName.setText(mName.get(position));
	            return convertView;
	            
			} else {
				return super.getView(position, convertView, parent);
			}
		}
		
		// No more records to load
		@Override
		protected boolean cacheInBackground() {
			// Setting lastCount to zero and returning false ends paging after the first ten
			// entries.
			lastCount = 0;
			return(false);
		}
		
		@Override
		protected void appendCachedData() {
			// Skipped while lastCount is zero; otherwise the new names go into mName and the added
			// indices continue on from the current count.
			if (lastCount > 0) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
				appendRecord();
				int count = a.getCount();
				for (int i=0; i<lastCount; i++) {
					a.add(count + i);
				}
			}
		}
	}
	
	public static class ViewHolder {
	    public TextView textName;
	}

}
