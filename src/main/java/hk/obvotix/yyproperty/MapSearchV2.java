/*
 * A fragment that puts a SupportMapFragment into R.id.map and centres it on a fixed point. Once
 * the map is ready, it downloads up to 100 listings from a search feed on a background task.
 * downloadXML fills seven parallel string arrays indexed by result order and sets lastCount.
 * onPostExecute then adds a marker for each listing that has coordinates, tagged with its index.
 * Tapping a marker's info window reads that index back and opens PropDetail with the listing's ref
 * and cestate.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// 地圖搵樓：在地圖上以標記顯示樓盤

public class MapSearchV2 extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Initial camera target and zoom, applied before any listing loads.
	 */
	static final LatLng DISTRICT_CENTRE = new LatLng(22.445, 114.03); // 元朗
	static final float DISTRICT_ZOOM = 12;

	Activity activity;
	GoogleMap map;
	InitTask initTask;
	/**
	 * Count of valid rows in the arrays; reset to 0 at the start of each download so a failed
	 * download draws no markers.
	 */
	int lastCount = 0;
	/**
	 * Parallel arrays: index i of each holds one field of the i-th result element, or null when
	 * that child was absent or empty.
	 */
	private String[] dRef, dAddress, dPrice, dRent, dCestate, dLatitude, dLongitude;
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mapsearch, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
		// getMapAsync calls onMapReady on the main thread when the map is usable, and all map work
		// waits for that callback.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(DISTRICT_CENTRE, DISTRICT_ZOOM));
		map.setOnInfoWindowClickListener(this);
		initTask = new InitTask();
		// The download starts only after map is set, because onPostExecute adds markers to it
		// directly.
		initTask.execute(activity);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The tag is the array index stored in onPostExecute, which sets it on each marker it
		// adds.
		int i = (Integer) marker.getTag();
		Intent intent = new Intent(activity, PropDetail.class);
		Bundle bundle = new Bundle();
		bundle.putString("ref", dRef[i]);
		// A missing cestate is sent as an empty string.
		bundle.putString("cestate", dCestate[i] != null ? dCestate[i] : "");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public boolean downloadXML() {
		boolean done = false;
		lastCount = 0;
		try {
			// Requests the first 100 results for all districts. The device info string supplies
			// its own name=value pairs, joined to the rest of the query by &.
			URL url = new URL("https://app.property-search.example/agent/rss/property_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&district=ALL&start=0&count=100");
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc;
			try (InputStream input = url.openStream()) {
				doc = builder.parse(new InputSource(input));
			}
			doc.getDocumentElement().normalize();

			// Each result element becomes one listing, and its children are matched by name
			// ignoring case.
			NodeList nodes = doc.getElementsByTagName("result");
			int listSize = nodes.getLength();
			dRef = new String[listSize];
			dAddress = new String[listSize];
			dPrice = new String[listSize];
			dRent = new String[listSize];
			dCestate = new String[listSize];
			dLatitude = new String[listSize];
			dLongitude = new String[listSize];

			for (int i = 0; i < listSize; i++) {
				NodeList childNodes = nodes.item(i).getChildNodes();
				for (int j = 0; j < childNodes.getLength(); j++) {
					Node kid = childNodes.item(j);
					String nodeName = kid.getNodeName();
					// Empty elements such as <price/> have no child node and are skipped, leaving
					// that field null; only the first child's text is used.
					if (kid.getFirstChild() == null) continue;
					if (nodeName.equalsIgnoreCase("ref"))
						dRef[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("address"))
						dAddress[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("price"))
						dPrice[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("rent"))
						dRent[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("cestate"))
						dCestate[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("latitude"))
						dLatitude[i] = kid.getFirstChild().getNodeValue().trim();
					else if (nodeName.equalsIgnoreCase("longitude"))
						dLongitude[i] = kid.getFirstChild().getNodeValue().trim();
				}
			}
			// Set only after every row parses, so an exception anywhere leaves lastCount at 0.
			lastCount = listSize;
			done = true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return done;
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			if (!downloadXML()) return "XMLERROR";
			else return "COMPLETE";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On error the dialog is shown, and the loop below then runs zero times because
			// lastCount is 0.
			if (result.equals("XMLERROR")) Dialog.connectionFailed(activity);

			for (int i = 0; i < lastCount; i++) {
				// Listings without both coordinates get no marker.
				if (dLatitude[i] == null || dLongitude[i] == null) continue;
				String snippet;
				// Sale price takes precedence over rent, e.g. price 688 gives 售價 : $688萬 and rent
				// 15000 gives 租金 : $15,000; with neither the snippet is empty.
				if (dPrice[i] != null) snippet = "售價 : " + amountFormat.format(Double.parseDouble(dPrice[i])) + "萬";
				else if (dRent[i] != null) snippet = "租金 : " + amountFormat.format(Double.parseDouble(dRent[i]));
				else snippet = "";
				Marker marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(dLatitude[i]), Double.parseDouble(dLongitude[i])))
						.title(dAddress[i])
						.snippet(snippet));
				// The index links the marker back to the arrays for onInfoWindowClick.
				marker.setTag(i);
			}
		}
	}
}
