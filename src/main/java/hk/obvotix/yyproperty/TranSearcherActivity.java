/*
 * Hosts the TranSearcher fragment. onChangeLocale sets the container layout and puts a new
 * fragment into it, replacing any fragment already there.
 */
package hk.obvotix.yyproperty;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TranSearcherActivity extends ABActivity {
	
	Fragment fragment = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
			
		setContentView(R.layout.mortactivity);
		
		fragment = new TranSearcher();
		setFragment();
	}
	
	@Override
	public void onResume() {

	    super.onResume();
	}
	
    /**
     * Does nothing until onChangeLocale has created the fragment.
     */
    public void setFragment() {
    	if (fragment != null) {
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        
	        fragmentTransaction.replace(R.id.flContent, fragment);
	        fragmentTransaction.commit();
    	}
    }
}
