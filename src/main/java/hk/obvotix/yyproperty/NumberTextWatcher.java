/*
 * Rewrites an editable's text after each change, first removing commas and then formatting it with
 * a DecimalFormat pattern (default #,### for thousands grouping). The cursor is kept the same
 * distance from the end of the text.
 */
package hk.obvotix.yyproperty;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;

// 輸入數字時加上千位分隔號

public class NumberTextWatcher implements TextWatcher {

	private final DecimalFormat format;
	private boolean formatting = false;

	public NumberTextWatcher(EditText editText) {
		this(editText, "#,###");
	}

	// 以指定格式加上千位分隔號
	public NumberTextWatcher(EditText editText, String pattern) {
		format = new DecimalFormat(pattern);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Re-entry guard: the replace below fires afterTextChanged again, and that call returns at
		// once while formatting is set.
		if (formatting) return;
		String digits = s.toString().replaceAll(",", "");
		if (digits.length() == 0) return;
		String formatted;
		try {
			// Text that is not a number, such as a lone minus sign, makes BigDecimal throw and is
			// left as typed.
			formatted = format.format(new BigDecimal(digits));
		} catch (NumberFormatException e) {
			return;
		}
		if (formatted.equals(s.toString())) return;
		// The cursor is measured from the end, e.g. typing 1234 with the cursor last gives 1,234
		// with the cursor still last, since fromEnd is 0.
		int fromEnd = s.length() - Math.max(Selection.getSelectionEnd(s), 0);
		formatting = true;
		s.replace(0, s.length(), formatted);
		formatting = false;
		Selection.setSelection(s, Math.max(0, Math.min(s.length(), s.length() - fromEnd)));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
