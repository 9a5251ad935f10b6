/*
 * Collects a property listing from a form, checks the required fields, and uploads them as a
 * multipart POST in the background. The activity binds its views in onChangeLocale, so sendOnClick
 * can only run after that has set the layout. sendOnClick copies every input into the string and
 * int fields and stops with an alert at the first missing required value. It then maps the spinner
 * positions to fixed Chinese labels, URL-encodes the text and starts uploadTask. The task reads
 * those same fields, shows a progress bar while sending, and reports success or failure in a
 * dialog.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Listing extends ABActivity {
    /**
     * Kept so the inner uploadTask can build dialogs and look up strings against this activity.
     */
    private Activity activity;
    Spinner spinnerRegion;
    Spinner spinnerLstype;
    Spinner spinnerBedrooms;
    Spinner spinnerBathrooms;
    EditText editTextName;
    EditText editTextTel;
    EditText editTextFax;
    EditText editTextEmail;
    EditText editTextAddress;
    EditText editTextPropaddress;
    EditText editTextBuilding;
    EditText editTextBlock;
    EditText editTextFloor;
    EditText editTextUnit;
    EditText editTextSize;
    EditText editTextPrice;
    EditText editTextRemarks;

    /**
     * sendOnClick overwrites each string field with the raw input and then with its URL-encoded
     * form, and uploadTask later reads it on its worker thread.
     */
    String stringName = "";
    String stringTel = "";
    String stringFax = "";
    String stringEmail = "";
    String stringAddress = "";
    /**
     * The int fields hold spinner positions; the matching string fields get the label derived from
     * them.
     */
    int intRegion;
    String stringRegion = "";
    int intLstype;
    String stringLstype = "";
    String stringPropaddress = "";
    String stringBuilding = "";
    String stringBlock = "";
    String stringFloor = "";
    String stringUnit = "";
    String stringSize = "";
    String stringPrice = "";
    int intBedrooms;
    String stringBedrooms = "";
    int intBathrooms;
    String stringBathrooms = "";
    String stringRemarks = "";

    /**
     * Only hands off to the parent; the layout and view lookups happen in onChangeLocale instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale()
    {
        super.onChangeLocale();
        // setContentView must come before the findViewById calls below, and running this again
        // rebinds every view field to the new layout's widgets.
        setTitle(Language.MyLocalizedString(this, R.string.Listing));
        setContentView(R.layout.listing);

        activity = this;

        // Keeps the keyboard closed when the form opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        TextView textViewMustInput = findViewById(R.id.mustinput);
        TextView textViewAddress = findViewById(R.id.address);
        TextView textViewPropertyName = findViewById(R.id.propertyname);
        TextView textViewSaleable = findViewById(R.id.saleable);
        TextView textViewName = findViewById(R.id.name);
        TextView textViewPhone = findViewById(R.id.phone);
        TextView textViewPrice = findViewById(R.id.price);

        // Labels go through Html.fromHtml, so the localized strings can carry markup such as bold
        // or coloured parts.
        textViewMustInput.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Must_Input)));
        textViewAddress.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Address)));
        textViewPropertyName.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Property_Name)));
        textViewSaleable.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Saleable)));
        textViewName.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Name)));
        textViewPhone.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Tel)));
        textViewPrice.setText(Html.fromHtml(Language.MyLocalizedString (this,R.string.Listing_Price)));

        editTextName = findViewById(R.id.editTextName);
        editTextTel = findViewById(R.id.editTextTel);
        editTextFax = findViewById(R.id.editTextFax);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextAddress = findViewById(R.id.editTextAddress);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        spinnerLstype = findViewById(R.id.spinnerLstype);
        editTextPropaddress = findViewById(R.id.editTextPropaddress);
        editTextBuilding = findViewById(R.id.editTextBuilding);
        editTextBlock = findViewById(R.id.editTextBlock);
        editTextFloor = findViewById(R.id.editTextFloor);
        editTextUnit = findViewById(R.id.editTextUnit);
        editTextSize = findViewById(R.id.editTextSize);
        editTextPrice = findViewById(R.id.editTextPrice);
        spinnerBedrooms = findViewById(R.id.spinnerBedrooms);
        spinnerBathrooms = findViewById(R.id.spinnerBathrooms);
        editTextRemarks = findViewById(R.id.editTextRemarks);
    }

    public void sendOnClick(View view)
    {
        // Every field is reread from its widget on each tap, so a value encoded on an earlier tap
        // is not encoded twice.
        stringName = editTextName.getText().toString();
        stringFax = editTextFax.getText().toString();
        stringTel = editTextTel.getText().toString();
        stringEmail = editTextEmail.getText().toString();

        intRegion = spinnerRegion.getSelectedItemPosition();
        intLstype = spinnerLstype.getSelectedItemPosition();

        stringAddress = editTextAddress.getText().toString();

        stringPropaddress = editTextPropaddress.getText().toString();
        stringBuilding = editTextBuilding.getText().toString();
        stringBlock = editTextBlock.getText().toString();
        stringFloor = editTextFloor.getText().toString();
        stringSize = editTextSize.getText().toString();
        stringUnit = editTextUnit.getText().toString();
        stringPrice = editTextPrice.getText().toString();

        intBedrooms = spinnerBedrooms.getSelectedItemPosition();
        intBathrooms = spinnerBathrooms.getSelectedItemPosition();

        stringRemarks = editTextRemarks.getText().toString();

        // Stays empty when validation passes; the chain below fills it with the message for the
        // first missing field only.
        String strMessage = "";


        // Required fields are checked in this order: property address, building, size, price,
        // name, phone. With building and price both blank, only the building message is shown.
        // Fax, email, contact address, block, floor, unit and remarks may be empty.
        if (stringPropaddress.length() == 0) {
            strMessage = Language.MyLocalizedString(this, R.string.Listing_Msg_Address);
        } else if (stringBuilding.length() == 0) {
            strMessage = Language.MyLocalizedString(this, R.string.Listing_Msg_Bname);
        } else if (stringSize.length() == 0) {
            strMessage = Language.MyLocalizedString(this, R.string.Listing_Msg_Area);
        } else if (stringPrice.length() == 0) {
            strMessage = Language.MyLocalizedString(this, R.string.Listing_Msg_Price);
        } else if (stringName.length() == 0) {
            strMessage = Language.MyLocalizedString(this, R.string.Listing_Msg_Name);
        }else if (stringTel.length() == 0) {
            strMessage = Language.MyLocalizedString(this, R.string.Listing_Msg_Tel);
        }

        // Any message stops the send here and leaves the form untouched, so the user can fill in
        // the field and tap again.
        if (strMessage.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.MyLocalizedString(this, R.string.Listing));
            builder.setMessage(strMessage);
            builder.setPositiveButton("OK", null);
            builder.show();
            return;
        }

        // Blank values skip encoding and stay as "". Encoding turns spaces into "+" and non-ASCII
        // characters into %XX bytes of their UTF-8 form, and that encoded text is what goes into
        // the multipart parts. If encoding fails, the stack trace is printed and the raw text is
        // kept.
        if (stringName.length() > 0) {
            try {
                stringName = URLEncoder.encode(stringName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringTel.length() > 0) {
            try {
                stringTel = URLEncoder.encode(stringTel, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringFax.length() > 0) {
            try {
                stringFax = URLEncoder.encode(stringFax, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringEmail.length() > 0) {
            try {
                stringEmail = URLEncoder.encode(stringEmail, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringAddress.length() > 0) {
            try {
                stringAddress = URLEncoder.encode(stringAddress, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Listing type positions 0, 1 and 2 map to three fixed labels; any other position,
        // including -1 when nothing is selected, becomes "--".
        switch (intLstype) {
            case 0:
                stringLstype = "放售";
                break;
            case 1:
                stringLstype = "放租";
                break;
            case 2:
                stringLstype = "放售/放租";
                break;
            default:
                stringLstype = "--";
                break;
        }

        // Encoded without a length check, since the switch above always leaves a non-empty label.
        try {
            stringLstype = URLEncoder.encode(stringLstype, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Region uses the same scheme: positions 0 to 2 give fixed labels, and anything else gives
        // "--".
        switch (intRegion) {
            case 0:
                stringRegion = "香港島";
                break;
            case 1:
                stringRegion = "九龍";
                break;
            case 2:
                stringRegion = "新界";
                break;
            default:
                stringRegion = "--";
                break;
        }

        try {
            stringRegion = URLEncoder.encode(stringRegion, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (stringPropaddress.length() > 0) {
            try {
                stringPropaddress = URLEncoder.encode(stringPropaddress, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringBuilding.length() > 0) {
            try {
                stringBuilding = URLEncoder.encode(stringBuilding, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringBlock.length() > 0) {
            try {
                stringBlock = URLEncoder.encode(stringBlock, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringFloor.length() > 0) {
            try {
                stringFloor = URLEncoder.encode(stringFloor, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringUnit.length() > 0) {
            try {
                stringUnit = URLEncoder.encode(stringUnit, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringSize.length() > 0) {
            try {
                stringSize = URLEncoder.encode(stringSize, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (stringPrice.length() > 0) {
            try {
                stringPrice = URLEncoder.encode(stringPrice, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Position 0 has no case, so it falls to "--" along with anything past 5. Positions 1 to 5
        // give the count followed by a fixed suffix, e.g. position 3 gives "3 間".
        switch (intBedrooms) {
            case 1:
                stringBedrooms = "1 間";
                break;
            case 2:
                stringBedrooms = "2 間";
                break;
            case 3:
                stringBedrooms = "3 間";
                break;
            case 4:
                stringBedrooms = "4 間";
                break;
            case 5:
                stringBedrooms = "5 間";
                break;
            default:
                stringBedrooms = "--";
                break;
        }

        try {
            stringBedrooms = URLEncoder.encode(stringBedrooms, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Same mapping as bedrooms: position 0 and anything past 5 give "--".
        switch (intBathrooms) {
            case 1:
                stringBathrooms = "1 間";
                break;
            case 2:
                stringBathrooms = "2 間";
                break;
            case 3:
                stringBathrooms = "3 間";
                break;
            case 4:
                stringBathrooms = "4 間";
                break;
            case 5:
                stringBathrooms = "5 間";
                break;
            default:
                stringBathrooms = "--";
                break;
        }

        try {
            stringBathrooms = URLEncoder.encode(stringBathrooms, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (stringRemarks.length() > 0) {
            try {
                stringRemarks = URLEncoder.encode(stringRemarks, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Creates a new task object on each tap, because an AsyncTask instance can execute only
        // once.
        new uploadTask().execute();
    }

    /**
     * Runs the upload off the main thread; onPreExecute, onProgressUpdate and onPostExecute run on
     * the main thread and own the progress dialog pd.
     */
    protected class uploadTask extends AsyncTask<HttpResponse, Integer, String> {
        ProgressDialog pd;
        /**
         * Content length of the built entity, used as the divisor for the progress percentage.
         */
        long totalSize;
        @Override
        protected void onPreExecute() {
            //before doInBackground execute
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_Sending));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(HttpResponse... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                // The path segment comes from the app_agent_dir string resource, so each build can
                // post to its own directory on the same host.
                HttpPost httpPost = new HttpPost("https://upload-host.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/listing.php");

                // The listener receives the count of bytes written so far. For example, 512 of a
                // totalSize of 2048 gives (512 / 2048.0) * 100 = 25, which publishProgress passes
                // to the dialog.
                CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        //doInBackground 執行進度
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                // The current time as 14 digits is used twice: hashed with a fixed suffix through
                // Utils.md5 into cid, and sent as is in ts.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String strDateString = dateFormat.format(new Date());
                String strCID = Utils.md5(strDateString + "YOUR_CID_SALT");

                entity.addPart("cid", new StringBody(strCID));
                entity.addPart("propaddress", new StringBody(stringPropaddress));
                entity.addPart("building", new StringBody(stringBuilding));
                entity.addPart("block", new StringBody(stringBlock));
                entity.addPart("floor", new StringBody(stringFloor));
                entity.addPart("unit", new StringBody(stringUnit));

                entity.addPart("region", new StringBody(stringRegion));
                entity.addPart("lstype", new StringBody(stringLstype));
                entity.addPart("size", new StringBody(stringSize));
                entity.addPart("price", new StringBody(stringPrice));
                entity.addPart("bedrooms", new StringBody(stringBedrooms));
                entity.addPart("bathrooms", new StringBody(stringBathrooms));
                entity.addPart("remarks", new StringBody(stringRemarks));
                entity.addPart("name", new StringBody(stringName));
                entity.addPart("tel", new StringBody(stringTel));
                entity.addPart("fax", new StringBody(stringFax));
                entity.addPart("email", new StringBody(stringEmail));
                entity.addPart("address", new StringBody(stringAddress));
                entity.addPart("ts", new StringBody(strDateString));

                httpPost.setEntity(entity);
                // Must be set before client.execute, which is when the entity is written and the
                // progress listener reads this value.
                totalSize = entity.getContentLength();
                HttpResponse httpResponse = client.execute(httpPost, localContext);

                // Only the first line of the reply is kept; onPostExecute compares it to a fixed
                // token.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
                String response = reader.readLine();
                reader.close();
                // Reached only on success; an exception before this skips the shutdown and returns
                // "Error".
                client.getConnectionManager().shutdown();
                return response;
            } catch (Exception ex) {
                return "Error";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            //doInBackground執行進度
            pd.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first, so either result dialog shows over the form rather than over the
            // progress bar.
            pd.dismiss();
            try {
                // Only the exact token "UPLOADCOMPLETE_200" counts as success; null, "Error" or
                // any other first line goes to the error dialog.
                if (result != null && result.equals("UPLOADCOMPLETE_200")) {
                    //after doInBackground execute
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_SendSuccess));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent data = new Intent();
                            // Once the user taps the button, returns RESULT_OK with an empty
                            // Intent to the activity that started this one, then closes the form.
                            activity.setResult(RESULT_OK, data);

                            activity.finish();
                        }
                    });
                    builder.create().show();
                } else {
                    //after doInBackground execute
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
                    // The error dialog has no action, so the form keeps its input and the user can
                    // tap send again.
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
                    builder.create().show();
                }
            } catch (Exception e) {}
        }
    }
}
