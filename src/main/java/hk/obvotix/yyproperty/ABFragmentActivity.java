/*
 * Base fragment activity with the same locale tracking as ABActivity. A configuration change
 * re-reads and reapplies the locale, and onResume calls onChangeLocale when none is stored or it
 * has changed. It also supplies click handlers that layouts can name.
 */
package hk.obvotix.yyproperty;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

// 以ActionBar 呈現的FragmentActivity 基礎

public class ABFragmentActivity extends FragmentActivity {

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
		// A null locale means none has been recorded yet, so the first resume also applies it.
		if (locale == null || !locale.equals(Language.getLocale(this))) {
		    onChangeLocale();
		}
		super.onResume();
	}

    public void onChangeLocale() {
        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }

    /**
     * Empty here; clicking a view bound to it has no effect unless a subclass overrides it.
     */
    public void btnMoreOnClick (View view) {
    }

    public void btnBackMainMenuOnClick(View view) {
        // Starts MainActivity without finishing this one, so this activity stays on the back stack
        // beneath it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
