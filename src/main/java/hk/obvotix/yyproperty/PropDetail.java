/*
 * Shows one property listing, fetched by the ref and cestate passed in the intent. onChangeLocale
 * builds the screen and starts InitTask, which downloads the detail feed and fills the d* fields.
 * InitTask then shows either the detail or a no-record layout, loads the photo and records the
 * building in a ten-entry history in shared preferences. Photo upload is a chain of activity
 * results: AdminLogin returns a password, LoginTask checks it with the server, choosePhoto starts
 * the camera or an image picker, and onActivityResult hands the image URI to
 * PropDetailUploadPhoto.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// 樓盤詳情

public class PropDetail extends ABActivity {

	/**
	 * Request codes given to startActivityForResult and dispatched in onActivityResult. The
	 * UPLOAD_FROM values are a separate set sent as the imageFrom extra.
	 */
	static final int REQUEST_ADMIN_LOGIN = 1;
	static final int REQUEST_CAMERA = 2;
	static final int REQUEST_GALLERY = 3;
	static final int UPLOAD_FROM_CAMERA = 1;
	static final int UPLOAD_FROM_GALLERY = 2;

	/**
	 * History keys are this prefix followed by 0 to propHisCount-1, with the newest entry at index
	 * 0.
	 */
	final String propHisPrefix = "prophis_record";
	final int propHisCount = 10;

	private String pRef, pCestate;
	private String dWebser, dBuilding, dAddress, dGross, dSaleable, dPrice, dRent, dFloor, dUpdate, dStockno, dThumbnail, dBranch, dGreenform;

	Activity activity;
	ImageDownloader imageDownloader;
	InitTask initTask;
	int lastCount = 0;
	/**
	 * Content URI the camera writes to; the camera branch of onActivityResult reads the image from
	 * here rather than from the result intent.
	 */
	Uri cameraUri;
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setTitle("樓盤詳情");
		setContentView(R.layout.propdetail);

		// Missing keys default to empty strings; both values are URL-encoded into the detail
		// request.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pRef = extras.getString("ref", "");
			pCestate = extras.getString("cestate", "");
		}

		imageDownloader = new ImageDownloader();
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		activity = this;
		initTask = new InitTask();
		// The task reads pRef and pCestate, so they must be set before it starts.
		initTask.execute(this);
	}

	public boolean downloadXML() {
		boolean done = false;
		try {
			// Reset first so a failure during the request or parse leaves lastCount at 0, and
			// InitTask then shows the no-record layout.
			lastCount = 0;
			URL url = new URL("https://app.property-search.example/agent/rss/property_detail.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + URLEncoder.encode(pRef, "UTF-8") + "&cestate=" + URLEncoder.encode(pCestate, "UTF-8"));
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc;
			try (InputStream input = url.openStream()) {
				doc = docBuilder.parse(new InputSource(input));
			}
			doc.getDocumentElement().normalize();
			// Every item element writes into the same fields, so with several items the last
			// non-empty value of each field wins; lastCount only tells whether any item came back.
			NodeList itemNodeList = doc.getElementsByTagName("item");
			lastCount = itemNodeList.getLength();

			for (int resultPosition = 0; resultPosition < lastCount; resultPosition++) {
				NodeList tnodes = itemNodeList.item(resultPosition).getChildNodes();
				for (int tposition = 0; tposition < tnodes.getLength(); tposition++) {
					Node tnode = tnodes.item(tposition);
					String name = tnode.getNodeName();
					// Empty elements have no child and are skipped, so the field keeps its earlier
					// value, or null if no item set it.
					if (tnode.getFirstChild() == null) continue;
					String value = tnode.getFirstChild().getNodeValue().trim();
					if (name.equalsIgnoreCase("webser")) dWebser = value;
					else if (name.equalsIgnoreCase("building")) dBuilding = value;
					else if (name.equalsIgnoreCase("address")) dAddress = value;
					else if (name.equalsIgnoreCase("gross")) dGross = value;
					else if (name.equalsIgnoreCase("saleable")) dSaleable = value;
					else if (name.equalsIgnoreCase("price")) dPrice = value;
					else if (name.equalsIgnoreCase("rent")) dRent = value;
					else if (name.equalsIgnoreCase("floor")) dFloor = value;
					else if (name.equalsIgnoreCase("update")) dUpdate = value;
					else if (name.equalsIgnoreCase("stockno")) dStockno = value;
					else if (name.equalsIgnoreCase("thumbnail")) dThumbnail = value;
					else if (name.equalsIgnoreCase("branch")) dBranch = value;
					else if (name.equalsIgnoreCase("greenform")) dGreenform = value;
				}
			}
			done = true;
		} catch (Exception ex) {
			System.out.println("XML Pasing Excpetion = " + ex);
		}
		return done;
	}

	/**
	 * Falls back to defaultContent for null or empty text, so callers pass null for a missing
	 * field, e.g. (id, null, "--") shows --.
	 */
	public void setDetailTextView(int textViewID, String content, String defaultContent) {
		TextView tv = findViewById(textViewID);
		if (content == null || content.length() == 0) {
			tv.setText(defaultContent);
		} else {
			tv.setText(content);
		}
	}

	// 瀏覽記錄：最新的大廈排第一，移除相同的舊記錄，保留十個
	public void saveHistory(String building) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The new building goes first, then the old entries in order without it, e.g. stored A,B,C
		// and building B give B,A,C. With ten stored and a new building, the oldest falls off
		// because only ten records are written back.
		ArrayList<String> records = new ArrayList<String>();
		records.add(building);
		for (int i = 0; i < propHisCount; i++) {
			// Empty slots are skipped, which also closes any gaps left by earlier writes.
			String record = prefs.getString(propHisPrefix + i, "");
			if (record.length() > 0 && !record.equals(building)) records.add(record);
		}
		SharedPreferences.Editor e = prefs.edit();
		for (int i = 0; i < propHisCount; i++) {
			e.putString(propHisPrefix + i, i < records.size() ? records.get(i) : "");
		}
		e.apply();
	}

	public void enquiryOnClick(View v) {
		Intent intent = new Intent(this, PropEnquiry.class);
		intent.putExtra("ref", pRef);
		intent.putExtra("webser", dWebser);
		startActivity(intent);
	}

	public void uploadPhotoOnClick(View v) {
		Intent intent = new Intent(this, AdminLogin.class);
		intent.putExtra("cbranch", dBranch);
		// AdminLogin receives the listing's branch and returns the typed password in the result
		// intent under password.
		startActivityForResult(intent, REQUEST_ADMIN_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled step ends the chain here. data is read only for the login and gallery
		// results.
		if (resultCode != RESULT_OK) return;

		if (requestCode == REQUEST_ADMIN_LOGIN) {
			String password = data.getStringExtra("password");
			new LoginTask().execute(password);
		} else if (requestCode == REQUEST_CAMERA) {
			// The camera result uses the URI created in choosePhoto, not the result intent.
			uploadPhoto(cameraUri, UPLOAD_FROM_CAMERA);
		} else if (requestCode == REQUEST_GALLERY) {
			uploadPhoto(data.getData(), UPLOAD_FROM_GALLERY);
		}
	}

	public void choosePhoto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("上載相片");
		builder.setItems(new CharSequence[] {"拍照", "從相簿選擇"}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// An empty MediaStore row is inserted first so the camera has a content URI to
					// write into through EXTRA_OUTPUT.
					cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					startActivityForResult(intent, REQUEST_CAMERA);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_GALLERY);
				}
			}
		});
		builder.create().show();
	}

	public void uploadPhoto(Uri uri, int imageFrom) {
		Intent intent = new Intent(this, PropDetailUploadPhoto.class);
		// The URI travels as a string, and imageFrom carries UPLOAD_FROM_CAMERA or
		// UPLOAD_FROM_GALLERY.
		intent.putExtra("imagePath", uri.toString());
		intent.putExtra("imageFrom", imageFrom);
		intent.putExtra("ref", pRef);
		intent.putExtra("webser", dWebser);
		startActivity(intent);
	}

	// 分行密碼由伺服器核對
	protected class LoginTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... password) {
			// Posts ref and the password as multipart string fields and returns the first line of
			// the reply; any exception returns Error instead.
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("https://agent.example/admin/app_property_login.php");
				MultipartEntity multipart = new MultipartEntity();
				multipart.addPart("ref", new StringBody(pRef));
				// The password is URL-encoded inside the form field, e.g. a space becomes +.
				multipart.addPart("password", new StringBody(URLEncoder.encode(password[0], "UTF-8")));
				httpPost.setEntity(multipart);
				HttpResponse response = client.execute(httpPost);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				// Only the first line is compared, so the server must reply with exactly LOGIN_OK
				// for success.
				String sResponse = reader.readLine();
				reader.close();
				client.getConnectionManager().shutdown();
				return sResponse;
			} catch (Exception e) {
				return "Error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Any other reply, including null from an empty body, is treated as a wrong password.
			if ("LOGIN_OK".equals(result)) {
				choosePhoto();
			} else if ("Error".equals(result)) {
				Dialog.connectionFailed(activity);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("管理員登入");
				builder.setMessage("密碼錯誤");
				builder.setPositiveButton("確定", null);
				builder.create().show();
			}
		}
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... ctx) {
			if (!downloadXML()) {
				return "XMLERROR";
			} else {
				return "COMPLETE";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When the request or parse failed, lastCount is 0, so the no-record layout follows
			// the dialog.
			if (result.equals("XMLERROR")) Dialog.connectionFailed(activity);

			// The loading layout is hidden in every case before choosing between the no-record and
			// detail layouts.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
				return;
			}
			findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);

			setDetailTextView(R.id.textBuilding, dBuilding, "--");
			setDetailTextView(R.id.textAddress, dAddress, "--");
			// Units are appended only when a value exists, so a missing area still shows --, e.g.
			// 650 becomes 650呎.
			setDetailTextView(R.id.textGross, dGross == null ? null : dGross + "呎", "--");
			setDetailTextView(R.id.textSaleable, dSaleable == null ? null : dSaleable + "呎", "--");
			if (dPrice != null) {
				// Formatted with grouping and the 萬 suffix, e.g. 688 becomes $688萬. Any greenform
				// value adds the 綠表 prefix.
				String price = amountFormat.format(Double.parseDouble(dPrice)) + "萬";
				setDetailTextView(R.id.textPrice, dGreenform != null ? "綠表 " + price : price, "--");
			} else {
				setDetailTextView(R.id.textPrice, null, "--");
			}
			// Rent is formatted as whole dollars with grouping, e.g. 15000 becomes $15,000.
			setDetailTextView(R.id.textRent, dRent == null ? null : amountFormat.format(Double.parseDouble(dRent)), "--");
			setDetailTextView(R.id.textFloor, dFloor, "--");
			setDetailTextView(R.id.textUpdate, dUpdate, "--");
			setDetailTextView(R.id.textStockno, dStockno, "--");
			if (dThumbnail != null) {
				// The downloader tags this view with the URL and fills it only if the tag still
				// matches when the download ends.
				imageDownloader.download(dThumbnail, findViewById(R.id.imagePhoto));
			}

			// History is written only after a detail that includes a building name.
			if (dBuilding != null) saveHistory(dBuilding);
		}
	}
}
