/*
 * A RadioGroup subclass that adds no behaviour. Both constructors pass straight through, and the
 * AttributeSet one lets layout XML inflate it.
 */
package hk.obvotix.yyproperty;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

// 頁頂的選項按鈕組

public class ActionBarRadioGroup extends RadioGroup {

	public ActionBarRadioGroup(Context context) {
		super(context);
	}

	public ActionBarRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
