/*
 * Keeps one ImageView shared across the app through a weak reference; getImageView returns null
 * before any set or after the view is collected.
 */
package hk.obvotix.yyproperty;

import android.content.Context;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PropListImage {
	private static WeakReference<ImageView> imageview = new WeakReference<ImageView>(null);

	public static ImageView getImageView(Context context) {
		return imageview.get();
	}

	public static void setImageView(Context context, ImageView iv) {
		PropListImage.imageview = new WeakReference<ImageView>(iv);
	}

}
