/*
 * Stateless static helpers used by the screens. They build request query parameters, hash and
 * parse strings, downsample images and size text and the display.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Utils {

	// 裝置資料，作網址參數
	public static String getDeviceInfoUrl(Context context) {
		// Manufacturer and model are joined with a space and percent-encoded as one value, and the
		// SDK level goes in as a plain integer. The result is meant to follow an & in a query.
		return "device=" + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL) + "&osver=" + Build.VERSION.SDK_INT;
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive, and %032x zero-pads to 32 hex digits so digests
			// with leading zero bytes keep their length. Any failure gives an empty string.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

	public static double toDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			// Null and unparsable input both give 0, so callers cannot tell them apart from a real
			// zero.
			return 0;
		}
	}

	// 讀取圖片並縮小至最長邊不超過size
	public static Bitmap getThumbnail(Context context, Uri uri, int size) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image's dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			InputStream input = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();

			int longest = Math.max(options.outWidth, options.outHeight);
			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (longest / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
			input = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			if (bitmap == null) return null;

			// The final exact scale, e.g. a 1000×750 decode with size 500 scales by 0.5 to
			// 500×375. A decode already within size is returned as is.
			float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (scale >= 1) return bitmap;
			return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		} catch (Exception e) {
			// Any error, such as an unreadable URI, returns null.
			return null;
		}
	}

	// 縮小字體至文字能在widthDp 內一行顯示
	public static void adjustTextSizeToFit(TextView textView, int widthDp, int maxTextSizeSp, String text) {
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, textView.getResources().getDisplayMetrics());
		Paint paint = new Paint(textView.getPaint());
		int size = maxTextSizeSp;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, textView.getResources().getDisplayMetrics()));
		// Steps down one sp at a time, never below 1, until the text fits the width. The copied
		// paint is measured, so the view's own paint is left unchanged.
		while (size > 1 && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, textView.getResources().getDisplayMetrics()));
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public static int getDisplayWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
