/*
 * Downloads a bitmap from a URL on the thread-pool executor and puts it into an ImageView. The
 * view is tagged with the URL when the download starts and is held only weakly by the task. A late
 * result is dropped if the view has been collected or has since been tagged with another URL.
 */
package hk.obvotix.yyproperty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

// 在背景下載圖片，只在ImageView 仍要該網址時才顯示

public class ImageDownloader {

	public enum Mode { CORRECT }

	private Mode mode = Mode.CORRECT;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(String url, ImageView imageView) {
		// The tag must be set before the task starts, because onPostExecute compares against it to
		// ignore results for a view that was reused; clearing the drawable hides the old image
		// meanwhile.
		imageView.setTag(url);
		imageView.setImageDrawable(null);
		new BitmapDownloaderTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;

		BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			try {
				InputStream input = new URL(url).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				return bitmap;
			} catch (Exception e) {
				System.out.println("Image download error = " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (bitmap != null && imageView != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
