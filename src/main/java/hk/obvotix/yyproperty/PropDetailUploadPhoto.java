/*
 * Shows a photo chosen by the caller and uploads it for a property record, then reports the
 * outcome back through the activity result. The image path, image source and property identifiers
 * come from intent extras. The image is loaded once into a bitmap that is both displayed and, on
 * upload, compressed to JPEG. ImageUploadTask opens a progress dialog on the UI thread, builds a
 * hashed multipart POST in the background while streaming progress through the listener, and in
 * onPostExecute reads the one-line reply and shows a success or error dialog. The bitmap is shared
 * by display, upload and onDestroy, which recycles it.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

// Prop Detail Upload Photo
public class PropDetailUploadPhoto extends ABActivity {
    /**
     * Value of the imageFrom extra that marks a camera photo; any other value gets the
     * choose-next-photo wording after a successful upload.
     */
    private static final int UPLOAD_FROM_CAMERA = 1;
    private int pImageFrom;
    String pImagePath;
    private String pRef;
    private String pWebser;

    private Activity activity;
    Uri imageUri;
    private Bitmap bitmap = null;
    final int IMAGE_SIZE = 900; // Max image width or height in pixels

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        setContentView(R.layout.propdetailuploadphoto);

        // Reads imagePath, imageFrom, ref and webser from the launching intent; with no extras the
        // fields keep their defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pImagePath = extras.getString("imagePath");
            pImageFrom = extras.getInt("imageFrom");
            pRef = extras.getString("ref");
            pWebser = extras.getString("webser");
        }
        imageUri = Uri.parse(pImagePath);

        // The image at imagePath goes through Utils.getThumbnail with IMAGE_SIZE as the limit, and
        // this one bitmap is both shown and later compressed for upload.
        bitmap = Utils.getThumbnail (this, imageUri, IMAGE_SIZE);
        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(bitmap);

        // Kept so the inner task and the dialog listeners can reach the activity.
        activity = this;
    }

    /**
     * Does nothing when no bitmap was produced; each tap starts a new upload task.
     */
    public void uploadOnClick(View v) {
        if (bitmap != null) {
            ImageUploadTask task = new ImageUploadTask();
            task.execute();
        }
    }

    /**
     * Closes the screen with RESULT_CANCELED and an empty intent.
     */
    public void cancelOnClick(View v) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Frees the bitmap's pixel memory; setting it to null also makes a later uploadOnClick do
        // nothing.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        super.onDestroy();
    }

    /** * Upload Image Task * * */
    protected class ImageUploadTask extends AsyncTask<HttpResponse, Integer, String> {
        /**
         * totalSize holds the multipart length in bytes and is set before the request is sent, so
         * the progress listener can turn bytes sent into a percentage.
         */
        ProgressDialog pd;
        long totalSize;

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled and stays up until onPostExecute dismisses
            // it.
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Uploading_Photo_DT_DT_DT));// "Uploading Photo..."
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(HttpResponse... params) {
            try {
                // Check Upload Type
                String pOP;
                ToggleButton buttonView = findViewById(R.id.buttonUnitView);
                // The toggle picks the op value, with checked giving upload_view and unchecked
                // giving upload_unit; op also feeds the cid hash, so the query and the hash use
                // the same value.
                if (buttonView.isChecked()) {
                    pOP = "upload_view";
                } else {
                    pOP = "upload_unit";
                }
                // Create CID
                String pKey = "UPLOAD_SALT_PLACEHOLDER";
                // cid is the MD5 of ref, webser, op and a fixed key joined in that order, so
                // changing any part or the order gives a different cid.
                String pCID = Utils.md5(pRef + pWebser + pOP + pKey);
                // Http Post
                HttpClient client = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();
                // ref and webser are URL-encoded into the query string; op is one of two fixed
                // ASCII words and is added as it is.
                HttpPost httpPost = new HttpPost("https://agent.example/admin/app_property_uploadphoto.php?ref="+URLEncoder.encode(pRef, "UTF-8")+"&webser="+URLEncoder.encode(pWebser, "UTF-8")+"&op="+pOP+"&cid="+pCID);
                CustomMultipartEntity multipart;

                multipart = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Turns bytes written into a percentage; for example, 45,000 of 180,000
                        // bytes gives 0.25 × 100 = 25.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Re-encodes the displayed bitmap as JPEG at quality 85 in memory and sends it as
                // a single imgfile[] part named AndroidPhoto.jpg.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                byte[] data = bos.toByteArray();
                multipart.addPart("imgfile[]", new ByteArrayBody(data, "AndroidPhoto.jpg"));
                httpPost.setEntity(multipart);
                // Has to come after setEntity and before execute, because the listener divides by
                // this value during the transfer.
                totalSize = multipart.getContentLength();
                HttpResponse response = client.execute(httpPost, localContext);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                // Only the first line of the response body is returned; the rest is ignored.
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
                // Counts as success only when the first line is exactly UPLOADCOMPLETE_200;
                // anything else, including Error or null, shows the error dialog.
                if ((null != result) && result.equals("UPLOADCOMPLETE_200")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Language.MyLocalizedString(activity, R.string.Upload_Complete));
                    if (pImageFrom == UPLOAD_FROM_CAMERA) {
                        builder.setMessage(Language.MyLocalizedString(activity, R.string.Take_photo_again_QM)); // "Take photo again?"
                    } else {
                        builder.setMessage(Language.MyLocalizedString(activity, R.string.Choose_next_photo_QM)); // "Choose next photo?"
                    }
                    // Complete finishes with RESULT_OK and the OK button finishes with
                    // RESULT_CANCELED, so the result code tells the caller which button was
                    // pressed.
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener() { // "Complete"
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            activity.setResult(RESULT_OK, intent);
                            activity.finish();
                        }
                    });
                    builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();

                            activity.setResult(RESULT_CANCELED, intent);
                            activity.finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT)); // "Upload error. Please try again later..."
                    // The error dialog has no listener, so the activity stays open and upload can
                    // be tapped again.
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null); // "OK"
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch(Exception e) {
                // Do nothing
            }
        }
    }

}
