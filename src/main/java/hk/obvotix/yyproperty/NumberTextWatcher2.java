package hk.obvotix.yyproperty;

import android.widget.EditText;

// 以指定格式加上千位分隔號

public class NumberTextWatcher2 extends NumberTextWatcher {

	public NumberTextWatcher2(EditText editText, String pattern) {
		super(editText, pattern);
	}
}
