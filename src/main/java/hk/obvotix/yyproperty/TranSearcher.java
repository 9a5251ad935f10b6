/*
 * Collects transaction search filters from two spinners, a building text field and three seek
 * bars, then starts TranList with them as intent extras. onViewCreated fills the spinners from
 * string arrays and attaches listeners that turn each seek bar's progress into a localized label.
 * reset returns every control to its first position, and search reads the controls. The extras
 * carry raw positions and progress values, which TranList's createQueryString maps to query
 * parameters.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class TranSearcher extends Fragment {
	
	Button buttonReset;
    Button buttonSearch;
    Spinner spinnerDistrict;
    Spinner spinnerUsage;
    EditText editTextBuilding;
    
	View rootView;
	Activity activity;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept for the adapters, localized strings, the window, and starting
        // TranList.
        activity = getActivity();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            return rootView;
        }
        
        rootView = inflater.inflate(R.layout.transearcher, container, false);
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Keeps the soft keyboard hidden when the screen opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        buttonReset = rootView.findViewById(R.id.buttonReset);
        buttonSearch = rootView.findViewById(R.id.buttonSearch);
        
        buttonReset.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		reset();
            }
		});

        buttonSearch.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                search();
            }
        });
        
        spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict);
        spinnerUsage = rootView.findViewById(R.id.spinnerUsage);
        editTextBuilding = rootView.findViewById(R.id.editTextBuilding);
        
        // search sends the spinner position itself, so the order of tran_district_list and
        // tran_usage_list must match TranList's mapping. District positions 0 and 1 and usage
        // positions 0 and 1 become query codes, and other positions add no filter.
        String[] districtList = getResources().getStringArray(R.array.tran_district_list);
        ArrayAdapter<String> districtArrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, districtList);
        districtArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerDistrict.setAdapter(districtArrayAdapter);
        
        String[] usageList = getResources().getStringArray(R.array.tran_usage_list);
        ArrayAdapter<String> usageArrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, usageList);
        usageArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerUsage.setAdapter(usageArrayAdapter);
        
        //Seekbar change
        SeekBar seekBar = rootView.findViewById(R.id.seekBarArea);
        final TextView textView = rootView.findViewById(R.id.textViewAreaValue);
        
        // Progress 0 to 6 matches TranList's area cases. Progress 0 shows "any area" and sends no
        // area filter. Progress 1 to 6 show the ranges that become the area1 and area2 bounds; for
        // example, 3 is 600 to 800.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	String tmpAreaStr = "";
            	
            	switch (progress) {
            	case 0:
            		tmpAreaStr = Language.MyLocalizedString(activity, R.string.Any_Area);
            		break;
            	case 1:
            		tmpAreaStr = Language.MyLocalizedString(activity, R.string.Under_500);
            		break;
            	case 2:
            		tmpAreaStr = Language.MyLocalizedString(activity, R.string._SS500__HY_600);
            		break;
            	case 3:
                	tmpAreaStr = Language.MyLocalizedString(activity, R.string._SS600__HY_800);
            		break;
            	case 4:
                	tmpAreaStr = Language.MyLocalizedString(activity, R.string._SS800__HY_1000);                    		
            		break;
            	case 5:
            		tmpAreaStr = Language.MyLocalizedString(activity, R.string._SS1000__HY_1500);
            		break;
            	case 6:
            		tmpAreaStr = Language.MyLocalizedString(activity, R.string.Over_1500);
            		break;
            	}
            	
            	textView.setText(tmpAreaStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        //Seekbar change
        SeekBar seekBarYear = rootView.findViewById(R.id.seekBarYear);
        final TextView textViewYear = rootView.findViewById(R.id.textViewYearValue);
        
        seekBarYear.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	String tmpYearStr = "";
            	
            	// Progress counts years back from the current year, as TranList does. Progress 0
            	// shows the current-year label, and 4 shows the current year minus 4.
            	Calendar calendar = Calendar.getInstance();
            	int year = calendar.get(Calendar.YEAR);
            	
            	if (progress==0)
            		tmpYearStr = Language.MyLocalizedString(activity, R.string.Current_Year);
            	else
            		tmpYearStr = year - progress + "";
            	
            	textViewYear.setText(tmpYearStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        //Seekbar change
        SeekBar seekBarMonth = rootView.findViewById(R.id.seekBarMonth);
        final TextView textViewMonth = rootView.findViewById(R.id.textViewMonthValue);
        
        seekBarMonth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		
        		String tmpMonthStr = "";
        		// Progress 0 means any month. Otherwise the label is entry progress-1 of
        		// month_list, so progress 1 shows the first entry. TranList sends the progress
        		// value itself as the month number.
        		String[] monthList = getResources().getStringArray(R.array.month_list);
        		
            	if (progress==0)
            		tmpMonthStr = Language.MyLocalizedString(activity, R.string.Any_Month);
            	else
            		tmpMonthStr = monthList[progress-1];
            	
            	textViewMonth.setText(tmpMonthStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    
    /**
     * Returns every filter to its first position and clears the building text. The seek bar
     * listeners refresh their labels when the progress actually changes.
     */
    public void reset() {
    	
    	Spinner spinner_district = rootView.findViewById(R.id.spinnerDistrict);
    	Spinner spinner_usage = rootView.findViewById(R.id.spinnerUsage);
    	SeekBar seekBar = rootView.findViewById(R.id.seekBarArea);
    	SeekBar seekBarYear = rootView.findViewById(R.id.seekBarYear);
    	SeekBar seekBarMonth = rootView.findViewById(R.id.seekBarMonth);
    	
    	spinner_district.setSelection(0);                   
        spinner_usage.setSelection(0);
        editTextBuilding.setText("");
        seekBar.setProgress(0);
        seekBarYear.setProgress(0);
        seekBarMonth.setProgress(0);
    }
    
    public void search() {
    	
    	Spinner spinner_district = rootView.findViewById(R.id.spinnerDistrict);
    	Spinner spinner_usage = rootView.findViewById(R.id.spinnerUsage);
    	SeekBar seekBar = rootView.findViewById(R.id.seekBarArea);
    	SeekBar seekBarYear = rootView.findViewById(R.id.seekBarYear);
    	SeekBar seekBarMonth = rootView.findViewById(R.id.seekBarMonth);
    	
    	// Each extra is the raw control value: spinner positions, the building text as typed, and
    	// seek bar progress. TranList supplies -1 defaults only for extras that are missing.
    	Intent intent = new Intent(activity, TranList.class);
    			
		Bundle bundle = new Bundle();
		bundle.putInt("district", spinner_district.getSelectedItemPosition());
		bundle.putInt("usage", spinner_usage.getSelectedItemPosition());
		bundle.putString("building", editTextBuilding.getText().toString());
		bundle.putInt("area", seekBar.getProgress());
		bundle.putInt("year", seekBarYear.getProgress());
		bundle.putInt("month", seekBarMonth.getProgress());
		
		intent.putExtras(bundle);
		
		startActivity(intent);
    }
}
