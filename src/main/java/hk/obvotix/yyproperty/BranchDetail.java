/*
 * Loads a branch's contact details from an XML feed and shows them with actions to call, email,
 * browse, open a map or start a WhatsApp chat. InitTask runs downloadXML off the main thread,
 * storing each field in the d* strings. onPostExecute then fills the text views and attaches the
 * click listeners, so those actions exist only after loading ends. Calling passes through a
 * CALL_PHONE permission check, and a grant reported to onRequestPermissionsResult calls call
 * again.
 */
package hk.obvotix.yyproperty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// 地產代理公司分行

public class BranchDetail extends ABActivity {

    /**
     * Branch fields, each null until downloadXML finds a non-empty element of that name. If the
     * feed has several <item> elements, the last non-empty value wins.
     */
    private String dName;
    private String dCaddress;
    private String dEaddress;
    private String dTel;
    private String dFax;
    private String dWebsite;
    private String dEmail;
    private String dMap;
    private String dLatitude;
    private String dLongitude;

	Activity activity;
	ImageDownloader imageDownloader;
	InitTask initTask;
	int lastCount = 0;
    /**
     * Request code that ties the permission request made in call to its result in
     * onRequestPermissionsResult.
     */
    final static int REQUEST_PERMISSIONS_PHONE_CALL = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.branchdetail);
		
		this.setTitle("聯絡我們");
		imageDownloader = new ImageDownloader();
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		activity = this;
        initTask = new InitTask();
        initTask.execute(this);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void mapOnClick (View v) {
		// Builds a maps query of the form q=loc:latitude,longitude and lets the system choose an
		// app for ACTION_VIEW.
		String geoUri = "http://maps.google.com/maps?q=loc:" + dLatitude + "," + dLongitude;
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
		startActivity(geo);
	}

    public boolean downloadXML () {
        boolean done = false;
        try {

            // Cleared before the request so that a failure before counting leaves it at 0.
            lastCount = 0;
            // The directory comes from the app_agent_dir resource, and the query string from
            // Utils.getDeviceInfoUrl.
            URL url = new URL("https://app.agency-portal.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/branch.php?" + Utils.getDeviceInfoUrl(activity));
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc;
            try (InputStream input = url.openStream()) {
                doc = docBuilder.parse(new InputSource(input));
            }
            doc.getDocumentElement().normalize();
            // Only direct children of each <item> are read, matched by name, ignoring case.
            NodeList itemNodeList = doc.getElementsByTagName("item");
            lastCount = itemNodeList.getLength();

            for (int resultPosition = 0; resultPosition < lastCount; resultPosition++) {
                Node itemNode = itemNodeList.item(resultPosition);
                NodeList tnodes = itemNode.getChildNodes();
                for (int tposition = 0; tposition < tnodes.getLength(); tposition++) {
                    Node tnode = tnodes.item(tposition);
                    String name = tnode.getNodeName();
                    // An element with no text child is skipped, which keeps any earlier value for
                    // that field.
                    if (tnode.getFirstChild() == null) continue;
                    if (name.equalsIgnoreCase("name")) {
                        dName = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("caddress")) {
                        dCaddress = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("eaddress")) {
                        dEaddress = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("tel")) {
                        dTel = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("fax")) {
                        dFax = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("website")) {
                        dWebsite = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("email")) {
                        dEmail = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("map")) {
                        dMap = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("latitude")) {
                        dLatitude = tnode.getFirstChild().getNodeValue().trim();

                    } else if (name.equalsIgnoreCase("longitude")) {
                        dLongitude = tnode.getFirstChild().getNodeValue().trim();

                    }
                }
            }
            // true only when fetching and parsing both finished. Any exception is logged and gives
            // false, and fields already stored before it stay set.
            done = true;

        } catch (Exception ex) {
            System.out.println("XML Pasing Excpetion = " + ex);

        }
        return done;
    }

    /**
     * Dials dTel directly. Without CALL_PHONE granted it only requests the permission, and the
     * grant callback calls this method again.
     */
    public void call () {
        String phoneNumber = dTel;

        // Permission Check
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);

        } else {
            try {
                // An empty number skips the call silently. A null dTel throws inside the try, and
                // like any failure to start the call it ends in the Not_Use_Function toast.
                if (!phoneNumber.equals("")) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(callIntent);
                }
            } catch (Exception e) {
                Toast.makeText(this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void email(String[] arrayMail){
		Intent send = new Intent(Intent.ACTION_SEND); 
		// The message/rfc822 type limits the chooser to mail apps. Subject and body start empty.
		send.setType("message/rfc822");
		send.putExtra(Intent.EXTRA_EMAIL, arrayMail);
		send.putExtra(Intent.EXTRA_SUBJECT, ""); 
		send.putExtra(Intent.EXTRA_TEXT, ""); 
		startActivity(Intent.createChooser(send, "Please select mail application")); 
    }

	private void openUrl(String url){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
		startActivity(i);
	}
	
    /**
     * content must be non-null, because length() is called on it directly. Empty content shows
     * defaultContent instead.
     */
    public void setHeaderTextView(int textViewID, String content, String defaultContent) {
        TextView tv = findViewById(textViewID);
        if (content.length() == 0) {
            tv.setText(defaultContent);
        } else {
            tv.setText(content);
        }
    }

    /**
     * Shows defaultContent when content is null or empty, and content otherwise. setDetailTextView
     * below behaves the same way.
     */
    public void setDetailTextViewMultiLine(int textViewID, String content, String defaultContent) {
        TextView tv = findViewById(textViewID);
        if (content == null || content.length() == 0) {
            tv.setText(defaultContent);
        } else {
            tv.setText(content);
        }
    }

    public void setDetailTextView(int textViewID, String content, String defaultContent) {
        TextView tv = findViewById(textViewID);
        if (content == null || content.length() == 0) {
            tv.setText(defaultContent);
        } else {
            tv.setText(content);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        // Make sure it's our original phone call request
        if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
            // Only this class's request code is handled. An empty result array counts as a denial
            // and shows the same message as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                call();
            } else {
                Toast.makeText(this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }
    }

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override  
		protected String doInBackground(Context... ctx) {
			// Runs on the background thread, so the network request stays off the main thread.
			if (!downloadXML()) {
				return "XMLERROR";
			} else {
				return "COMPLETE";
			}
		}

		@Override  
		protected void onPreExecute()  
		{  
		  super.onPreExecute();
		}  

		@Override  
		protected void onProgressUpdate(Integer... values)  
		{  
		  super.onProgressUpdate(values);
		}  

		@Override  
		protected void onCancelled()  
		{  
		  super.onCancelled();
		}  

		@Override  
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);
			// The layout is shown even after a failure, with "--" for each field left null or
			// empty.
			if (result.equals("XMLERROR")) Dialog.connectionFailed(activity);
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);

            setDetailTextViewMultiLine(R.id.textCaddress, dCaddress, "--");
            setDetailTextViewMultiLine(R.id.textEaddress, dEaddress, "--");
            setDetailTextView(R.id.textTel, dTel, "--");
            setDetailTextView(R.id.textFax, dFax, "--");
            setDetailTextView(R.id.textWebsite, dWebsite, "--");
            setDetailTextView(R.id.textEmail, dEmail, "--");

            findViewById(R.id.tablerowTel).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BranchDetail.this);
                    builder.setTitle("致電" + dName + "?");
                    // Confirm (確定) is set on the negative button and cancel (取消) on the positive
                    // one. Only confirm reaches call().
                    builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            call();
                        }
                    });
                    builder.setPositiveButton("取消", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            findViewById(R.id.tablerowEmail).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The stored address becomes a one-element recipient list, null if the feed
                    // had none.
                    String[] arrayMail={dEmail};
                    email(arrayMail);
                }
            });

            findViewById(R.id.tablerowWebsite).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Does nothing when no website was loaded.
                    if (dWebsite != null && dWebsite.length() > 0) openUrl(dWebsite);
                }
            });

			ImageView imageView = findViewById(R.id.imagewhtel);
			imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 以 WhatsApp 開啟對話
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority("api.whatsapp.com")
                            .appendPath("send")
                            .appendQueryParameter("phone", "85200000000");
                    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                    startActivity(intent);

                }
            });

            // The map image and its container appear only when the feed gave a map URL.
            // ImageDownloader loads that URL into imageMap.
            if (dMap != null && dMap.length()>0) {
                ImageView imageMap = findViewById(R.id.imageMap);
                imageDownloader.download(dMap, imageMap);
                findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
            }
				
		}  
	}

}
