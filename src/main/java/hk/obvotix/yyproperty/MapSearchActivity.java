/*
 * Shows the map search screen by placing a MapSearchV2 fragment in the flContent frame. The layout
 * and fragment are built in onChangeLocale rather than in onCreate.
 */
package hk.obvotix.yyproperty;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MapSearchActivity extends ABActivity {

    Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Each call sets the layout again and swaps in a fresh MapSearchV2, so a locale change
     * rebuilds the whole screen.
     */
    public void onChangeLocale(){
        super.onChangeLocale();
            setContentView(R.layout.mortactivity);

        fragment = new MapSearchV2();
        setFragment();

    }
    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Does nothing while fragment is null; replace removes whatever fragment flContent held
     * before.
     */
    public void setFragment() {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.flContent, fragment);
            ft.commit();
        }
    }


}
