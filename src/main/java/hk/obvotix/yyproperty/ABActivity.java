/*
 * Base activity that keeps its stored locale in step with Language. A configuration change
 * re-reads and reapplies the locale. onResume calls onChangeLocale when no locale is stored yet or
 * the current one differs from it.
 */
package hk.obvotix.yyproperty;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

// 以ActionBar 呈現的Activity 基礎

public class ABActivity extends AppCompatActivity {

	private Locale locale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}

	@Override
	public void onResume() {
		// The check runs before super.onResume, so the locale is applied before the activity
		// resumes.
		if (locale == null || !locale.equals(Language.getLocale(this))) {
		    onChangeLocale();
		}
		super.onResume();
	}

    public void onChangeLocale() {
        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }
}
