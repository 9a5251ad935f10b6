/*
 * A list fragment with four fixed text rows, each opening an activity chosen by the row's
 * position.
 */
package hk.obvotix.yyproperty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

// 第五分頁「更多...」：成交搜尋、瀏覽記錄、地產新聞、聯絡我們

public class More extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String[] items = new String[]{"成交搜尋", "瀏覽記錄", "地產新聞", "聯絡我們"};
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;
		// Positions 0 to 2 open their own screens, and the news list gets an empty author_code
		// extra. Position 3, and any other value, falls to default and opens BranchDetail, so the
		// row order must match the items array.
		switch (position) {
			case 0:
				intent = new Intent(getActivity(), TranSearcherActivity.class);
				break;
			case 1:
				intent = new Intent(getActivity(), PropHis.class);
				break;
			case 2:
				intent = new Intent(getActivity(), ArtList.class);
				intent.putExtra("author_code", "");
				break;
			default:
				intent = new Intent(getActivity(), BranchDetail.class);
				break;
		}
		startActivity(intent);
	}
}
