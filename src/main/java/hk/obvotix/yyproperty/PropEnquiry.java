/*
 * Collects a buyer's enquiry about a property and posts it as a multipart form, filling the
 * contact fields in advance from the device. After the layout is set, checkPermissions asks for
 * the account and phone-state permissions. Whether or not they are granted, it ends in setView,
 * which fills the phone and email boxes and records the phone number in mobileno for sending
 * later. sendOnClick checks the form and starts EnquiryUploadTask. The task rereads the views,
 * URL-encodes the text fields, adds a timestamp and a hash of it, and reports progress and the
 * server's one-line reply through dialogs.
 */
package hk.obvotix.yyproperty;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class PropEnquiry extends ABActivity {
    EditText editTextContactEmail;
    EditText editTextContactTel;

    /**
     * Request code shared by the real permission request and the direct call in checkPermissions,
     * so the one case in onRequestPermissionsResult handles both.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 101;
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Filled by getPhoneNum and sent as app_mobileno; it stays null until setView has run.
     */
    private String mobileno;
    private Activity activity;
    private String pRef;
    private String pWebser;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.propenquiry);

        activity = this;

        // Keeps the soft keyboard hidden when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pRef = extras.getString("ref");
            pWebser = extras.getString("webser");
        }

        editTextContactTel = findViewById(R.id.editTextContactTel);
        editTextContactEmail = findViewById(R.id.editTextContactEmail);

        // Leads to setView either at once or after the permission dialog returns.
        checkPermissions();
    }

    public void sendOnClick(View v) {
        EditText editTextContactName = findViewById(R.id.editTextContactName);
        CheckBox checkBoxContactView = findViewById(R.id.checkBoxContactView);
        EditText editTextContactMsg = findViewById(R.id.editTextContactMsg);

        String contactName = editTextContactName.getText().toString();
        String contactEmail = editTextContactEmail.getText().toString();
        String contactTel = editTextContactTel.getText().toString();
        String contactMsg = editTextContactMsg.getText().toString();

        String sMsg = "";
        // Checks run in order and only the first failure is shown: a name is required, then a
        // phone number or email, then a message unless the view checkbox is ticked. For example, a
        // filled name with both phone and email empty gives the second message.
        if (contactName.length() == 0) {
            sMsg = "請輸入閣下姓名";
        } else if ((contactTel.length() == 0) && (contactEmail.length() == 0)) {
            sMsg = "請輸入電話或電郵";
        } else if ((contactMsg.length() == 0) && !checkBoxContactView.isChecked()) {
            sMsg = "請輸入留言/查詢";
        }

        // Any message stops the form from being sent; the dialog just closes on OK.
        if (sMsg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("買家留言");
            builder.setMessage(sMsg);
            builder.setPositiveButton("OK", null);
            builder.show();
        } else {
            EnquiryUploadTask task = new EnquiryUploadTask();
            task.execute();
        }
    }

    /**
     * Replaces whatever is in the phone and email boxes with values from the device, which may be
     * empty strings.
     */
    public void setView() {
        String phoneNum = getPhoneNum();
        editTextContactTel.setText(phoneNum);

        String emails = getEmails();
        editTextContactEmail.setText(emails);
    }

    public String getPhoneNum() {
        // Resets mobileno to empty first, so a null line number or any exception, such as a
        // missing permission, leaves an empty string rather than an older value.
        mobileno = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            mobileno = telephonyManager.getLine1Number();
            if(mobileno == null) {
                mobileno = "";
            }
        } catch (Exception e) {
            // Ignore
        }
        return mobileno;
    }

    public String getEmails() {
        // Returns the first device account name that matches the platform email pattern, or an
        // empty string when none does.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    protected void checkPermissions() {
        final List<String> missingPermissions = new ArrayList<String>();
        // Collects only the permissions not yet granted and requests just those.
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // When nothing is missing, builds an all-granted result and calls the callback
            // directly, so the same path runs as after a real request.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // grantResults is not checked here; getPhoneNum catches its own failures and falls
                // back to an empty string.
                setView();

                break;
        }
    }

    /** * Upload Enquiry Task * * */
    protected class EnquiryUploadTask extends AsyncTask<HttpResponse, Integer, String> {
        /**
         * totalSize is the multipart length, set before execute so the listener can scale bytes
         * sent to a percentage.
         */
        ProgressDialog pd;
        long totalSize;

        @Override
        protected void onPreExecute() {
            // The progress bar cannot be cancelled and is shown until onPostExecute dismisses it.
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("送出留言中...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(HttpResponse... params) {
            try {
                // Http Post
                HttpClient client = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();

                // The endpoint path includes the app_agent_dir string resource, so it changes with
                // that resource.
                HttpPost httpPost = new HttpPost("https://app.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/penquiry.php");
                CustomMultipartEntity multipart;

                multipart = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // For example, 300 of 1,200 bytes gives 0.25 × 100 = 25.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                // The views are looked up again rather than reusing the values checked in
                // sendOnClick, so the current text of each box is what gets sent.
                EditText editTextContactName = findViewById(R.id.editTextContactName);
                EditText editTextContactTel = findViewById(R.id.editTextContactTel);
                EditText editTextContactEmail = findViewById(R.id.editTextContactEmail);
                CheckBox checkBoxContactView = findViewById(R.id.checkBoxContactView);
                EditText editTextContactMsg = findViewById(R.id.editTextContactMsg);

                // Timestamp to the second in the device's local time; it is both hashed into cid
                // and sent as ts.
                String pTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                String pKey = "ENQUIRY_SALT_PLACEHOLDER";
                // cid is the MD5 of the timestamp followed by a fixed key.
                String pCID = Utils.md5(pTimestamp + pKey);
                // Each text field is URL-encoded as UTF-8 before it goes into a plain string part,
                // and an empty box is sent as an empty string.
                String pContactName = "";
                if (editTextContactName.getText().toString().length() > 0) {
                    try {
                        pContactName = URLEncoder.encode(editTextContactName.getText().toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                String pContactTel = "";
                if (editTextContactTel.getText().toString().length() > 0) {
                    try {
                        pContactTel = URLEncoder.encode(editTextContactTel.getText().toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                String pContactEmail = "";
                if (editTextContactEmail.getText().toString().length() > 0) {
                    try {
                        pContactEmail = URLEncoder.encode(editTextContactEmail.getText().toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                String pContactView;
                // The checkbox is sent as 1 when ticked and 0 otherwise.
                if (checkBoxContactView.isChecked()) {
                    pContactView = "1";
                } else {
                    pContactView = "0";
                }
                String pContactMsg = "";
                if (editTextContactMsg.getText().toString().length() > 0) {
                    try {
                        pContactMsg = URLEncoder.encode(editTextContactMsg.getText().toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // ref and webser come from the intent extras, sourceid and sourcetype are fixed
                // values, and app_mobileno is the number read by getPhoneNum.
                multipart.addPart("ref", new StringBody(pRef));
                multipart.addPart("webser", new StringBody(pWebser));
                multipart.addPart("sourceid", new StringBody("DP1"));
                multipart.addPart("sourcetype", new StringBody("A"));
                multipart.addPart("cid", new StringBody(pCID));
                multipart.addPart("contactname", new StringBody(pContactName));
                multipart.addPart("contacttel", new StringBody(pContactTel));
                multipart.addPart("contactemail", new StringBody(pContactEmail));
                multipart.addPart("contactview", new StringBody(pContactView));
                multipart.addPart("contactmsg", new StringBody(pContactMsg));
                multipart.addPart("app_mobileno", new StringBody(mobileno));
                multipart.addPart("ts", new StringBody(pTimestamp));
                httpPost.setEntity(multipart);
                // Has to come after setEntity and before execute, so that the progress percentages
                // use the real length.
                totalSize = multipart.getContentLength();
                HttpResponse response = client.execute(httpPost, localContext);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                // Only the first response line is kept.
                String sResponse = reader.readLine();
                reader.close();
                client.getConnectionManager().shutdown();
                return sResponse;
            } catch (Exception e) {
                return "Error";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pd.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();

            try {
                // Success needs the exact line UPLOADCOMPLETE_200; the confirmation's single
                // button closes the activity with RESULT_OK.
                if ((null != result) && result.equals("UPLOADCOMPLETE_200")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("您的查詢已被送出!");
                    builder.setPositiveButton("完成", new DialogInterface.OnClickListener() { // "Complete"
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();

                            activity.setResult(RESULT_OK, intent);
                            activity.finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // On failure the activity stays open with the form unchanged, so it can be
                    // sent again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("上載時發生錯誤，請稍後再重試...");
                    builder.setPositiveButton("確定", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch(Exception e) {
                // Do nothing
            }
        }
    }
}
