/*
 * A RadioGroup subclass that adds no behaviour. Both constructors pass straight through, and the
 * AttributeSet one lets layout XML inflate it.
 */
package hk.obvotix.yyproperty;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

// 分段選擇按鈕組

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
