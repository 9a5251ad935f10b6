/*
 * A ViewPager whose finger swiping can be turned off with disableScroll. While it is off, both
 * touch hooks report every event as unhandled, so pages change only through calls such as
 * setCurrentItem.
 */
package hk.obvotix.yyproperty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// 可停用左右滑動的ViewPager，分頁仍可由標籤切換

public class CoustomViewPager extends ViewPager {

	private boolean scrollDisabled = false;

	public CoustomViewPager(Context context) {
		super(context);
	}

	public CoustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void disableScroll(boolean disable) {
		scrollDisabled = disable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Short-circuits when disabled: super is never called, so the pager neither steals touches
		// from its children nor starts a drag.
		return !scrollDisabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !scrollDisabled && super.onTouchEvent(event);
	}
}
