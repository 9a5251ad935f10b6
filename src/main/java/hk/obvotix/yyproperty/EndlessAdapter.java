/*
 * Appends one extra row after the wrapped adapter's items while more data may exist. The first
 * time that row is requested, it gets its view from getPendingView and starts an AppendTask. The
 * task runs cacheInBackground off the UI thread, then on the UI thread calls appendCachedData,
 * clears the pending view and notifies the list, so a later getView for the last row can start
 * another load. Changes in the wrapped adapter are forwarded through the registered observer.
 */
package hk.obvotix.yyproperty;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

// 包裝ListAdapter：列表到底時顯示等候列，在背景載入下一批資料

public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private View pendingView = null;
	private boolean keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract boolean cacheInBackground();

	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		// The extra row exists only while keepOnAppending is true, e.g. 20 wrapped items give 21,
		// and 20 once a load returns false.
		return keepOnAppending ? wrapped.getCount() + 1 : wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Adds one type for the pending row, which getItemViewType marks IGNORE_ITEM_VIEW_TYPE so
		// the list does not recycle it into normal rows.
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) {
			return wrapped.getView(position, convertView, parent);
		}
		// pendingView also acts as the in-flight flag: while it is set, repeated getView calls for
		// the last row reuse it and start no second task.
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			new AppendTask().execute();
		}
		return pendingView;
	}

	class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean more) {
			// The background result decides whether a pending row appears again. appendCachedData
			// runs before the notify so the new items are counted.
			keepOnAppending = more;
			appendCachedData();
			pendingView = null;
			notifyDataSetChanged();
		}
	}
}
