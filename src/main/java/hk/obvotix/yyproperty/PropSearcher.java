/*
 * Search form for property listings. It inflates one layout, fills three spinners from
 * string-array resources, and keeps a label beside each of four seek bars in step with that bar's
 * position. Reset returns every control to its first position and clears the building text. Search
 * copies the selected positions and a building string into a Bundle and starts PropList with it,
 * sending indexes rather than displayed text. The fragment is retained when its activity is
 * recreated, so the inflated view and the control fields outlive any single host activity.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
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

public class PropSearcher extends Fragment {
    /**
     * Assigned again in onViewCreated because a retained fragment can be attached to a newly
     * created activity. It serves as the Context for the adapters and the search intent.
     */
    Activity activity;
    /**
     * Holds the inflated layout. It survives recreation along with the retained instance, and
     * later onCreateView calls return it unchanged.
     */
    View rootView;
    /**
     * These control references are looked up from rootView in onViewCreated. Reset and search look
     * up most of them again from the same view; seekBarSaleable is the one they take from its
     * field.
     */
    Spinner spinnerDistrict;
    Spinner spinnerLstype;
    Spinner spinnerFloor;
    EditText editTextBuilding;
    SeekBar seekBarGross;
    SeekBar seekBarSaleable;
    SeekBar seekBarPrice;
    SeekBar seekBarRent;
    TextView textViewAreaValue;
    TextView textViewSaleableValue;
    TextView textViewPriceValue;
    TextView textViewRentValue;
    Button buttonReset;
    Button buttonSearch;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it rootView and every field, when the host activity is
        // recreated, for example on rotation. For a retained fragment, onCreate does not run again
        // on recreation.
        setRetainInstance(true);

        activity = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused for the retained fragment
        if (rootView != null) return rootView;
        else rootView = inflater.inflate(R.layout.propsearcher, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // Starts the screen with the soft keyboard hidden, even though the form contains an
        // editable building field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict);
        spinnerLstype = rootView.findViewById(R.id.spinnerLstype);
        spinnerFloor = rootView.findViewById(R.id.spinnerFloor);
        editTextBuilding = rootView.findViewById(R.id.editTextBuilding);
        seekBarGross = rootView.findViewById(R.id.seekBarArea);
        seekBarSaleable = rootView.findViewById(R.id.seekBarSaleable);
        seekBarPrice = rootView.findViewById(R.id.seekBarPrice);
        seekBarRent = rootView.findViewById(R.id.seekBarRent);
        textViewAreaValue = rootView.findViewById(R.id.textViewAreaValue);
        textViewSaleableValue = rootView.findViewById(R.id.textViewSaleableValue);
        textViewPriceValue = rootView.findViewById(R.id.textViewPriceValue);
        textViewRentValue = rootView.findViewById(R.id.textViewRentValue);
        buttonReset = rootView.findViewById(R.id.buttonReset);
        buttonSearch = rootView.findViewById(R.id.buttonSearch);

        // Both listeners only forward to reset and search, which work on the controls through
        // rootView and the fields.
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Spinner entries come from string-array resources. Search sends the selected position,
        // not the text, so reordering an array changes the number sent for the same visible
        // choice.
        String[] spinnerStringsDistrict = getResources().getStringArray(R.array.prop_district_list);
        // simple_spinner_item draws the closed spinner and drop_down_item draws each row of the
        // open list.
        ArrayAdapter<String> spinnerDistrictArrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, spinnerStringsDistrict);
        spinnerDistrictArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerDistrict.setAdapter(spinnerDistrictArrayAdapter);

        String[] spinnerStringsLstype = getResources().getStringArray(R.array.prop_lstype_list);
        ArrayAdapter<String> spinnerLstypeArrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, spinnerStringsLstype);
        spinnerLstypeArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerLstype.setAdapter(spinnerLstypeArrayAdapter);

        String[] spinnerStringsFloor = getResources().getStringArray(R.array.prop_floor_list);
        ArrayAdapter<String> spinnerFloorArrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, spinnerStringsFloor);
        spinnerFloorArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerFloor.setAdapter(spinnerFloorArrayAdapter);

        // Each seek bar listener maps the current position to a fixed label in the text view
        // beside it. Android also calls it when setProgress changes the value in code, so reset
        // refreshes a label whenever the bar actually moves.
        seekBarGross.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String str = "";

                // Positions 0 to 4 each get a fixed label. Any other position blanks the label.
                switch (progress) {
                    case 0:
                        str = "任何面積";
                        break;
                    case 1:
                        str = "1呎-300呎";
                        break;
                    case 2:
                        str = "300呎至600呎";
                        break;
                    case 3:
                        str = "600呎至1000呎";
                        break;
                    case 4:
                        str = "1000呎或以上";
                        break;
                    default:
                        str = "";
                }

                textViewAreaValue.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Uses the same five labels as the gross-area bar, so the two area filters read alike.
        seekBarSaleable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String str = "";

                switch (progress) {
                    case 0:
                        str = "任何面積";
                        break;
                    case 1:
                        str = "1呎-300呎";
                        break;
                    case 2:
                        str = "300呎至600呎";
                        break;
                    case 3:
                        str = "600呎至1000呎";
                        break;
                    case 4:
                        str = "1000呎或以上";
                        break;
                    default:
                        str = "";
                }

                textViewSaleableValue.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same five-position scheme, with price labels.
        seekBarPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String str = "";

                switch (progress) {
                    case 0:
                        str = "任何售價";
                        break;
                    case 1:
                        str = "1萬至300萬";
                        break;
                    case 2:
                        str = "300萬至600萬";
                        break;
                    case 3:
                        str = "600萬至1000萬";
                        break;
                    case 4:
                        str = "1000萬或以上";
                        break;
                    default:
                        str = "";
                }

                textViewPriceValue.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarRent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String str = "";

                // The rent bar has seven labelled positions, 0 to 6, against five on the other
                // bars. Positions above 6 blank the label.
                switch (progress) {
                    case 0:
                        str = "任何租金";
                        break;
                    case 1:
                        str = "10000元或以下";
                        break;
                    case 2:
                        str = "10000元至12000元";
                        break;
                    case 3:
                        str = "12000元至16000元";
                        break;
                    case 4:
                        str = "16000元至20000元";
                        break;
                    case 5:
                        str = "20000元至30000元";
                        break;
                    case 6:
                        str = "30000元或以上";
                        break;
                    default:
                        str = "";

                }

                textViewRentValue.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Returns every filter to position 0 and empties the building text. The spinners, text field
     * and three seek bars are fetched again from rootView, while seekBarSaleable is the field set
     * in onViewCreated. A bar moved back from, say, 3 to 0 also gets its label reset through
     * onProgressChanged. A bar already at 0 triggers no callback.
     */
    public void reset() {
        Spinner spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict);
        Spinner spinnerLstype = rootView.findViewById(R.id.spinnerLstype);
        Spinner spinnerFloor = rootView.findViewById(R.id.spinnerFloor);
        EditText editTextBuilding = rootView.findViewById(R.id.editTextBuilding);
        SeekBar seekBarGross = rootView.findViewById(R.id.seekBarArea);
        SeekBar seekBarPrice = rootView.findViewById(R.id.seekBarPrice);
        SeekBar seekBarRent = rootView.findViewById(R.id.seekBarRent);

        spinnerLstype.setSelection(0);
        spinnerDistrict.setSelection(0);
        spinnerFloor.setSelection(0);
        editTextBuilding.setText("");
        seekBarGross.setProgress(0);
        seekBarSaleable.setProgress(0);
        seekBarPrice.setProgress(0);
        seekBarRent.setProgress(0);
    }


    /**
     * Builds the request from the current state of the controls. District and listing type go as
     * spinner indexes, the four seek bars as their positions, and a single building string. For
     * example, district 2, floor position 0, typed text "abc" and price bar at 3 give district=2,
     * building="abc", price=3.
     */
    public void search() {
        Spinner spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict);
        Spinner spinnerLstype = rootView.findViewById(R.id.spinnerLstype);
        Spinner spinnerFloor = rootView.findViewById(R.id.spinnerFloor);
        EditText editTextBuilding = rootView.findViewById(R.id.editTextBuilding);
        SeekBar seekBarGross = rootView.findViewById(R.id.seekBarArea);
        SeekBar seekBarPrice = rootView.findViewById(R.id.seekBarPrice);
        SeekBar seekBarRent = rootView.findViewById(R.id.seekBarRent);

        // activity is the field refreshed in onViewCreated, so the intent is built on the current
        // host.
        Intent intent = new Intent(activity, PropList.class);
        Bundle data = new Bundle();
        String str = "";

        // A chosen floor is sent in place of the typed building name
        if (spinnerFloor.getSelectedItemPosition() > 0) {
            // Floor positions 1 to 4 become floor1 to floor4, and a higher position sends an empty
            // string. The typed building text is dropped in both cases. For example, floor
            // position 3 sends building=floor3 whatever was typed.
            switch (spinnerFloor.getSelectedItemPosition()) {
                case 1:
                    str = "floor1";
                    break;
                case 2:
                    str = "floor2";
                    break;
                case 3:
                    str = "floor3";
                    break;
                case 4:
                    str = "floor4";
                    break;
                default: str = "";
            }
        }
        else str = editTextBuilding.getText().toString();

        data.putString("building", str);
        data.putInt("district", spinnerDistrict.getSelectedItemPosition());
        data.putInt("lstype", spinnerLstype.getSelectedItemPosition());
        // area carries the position of seekBarGross, whose layout id is seekBarArea.
        data.putInt("area", seekBarGross.getProgress());
        data.putInt("saleable", seekBarSaleable.getProgress());
        data.putInt("price", seekBarPrice.getProgress());
        data.putInt("rent", seekBarRent.getProgress());

        intent.putExtras(data);
        startActivity(intent);
    }
}
