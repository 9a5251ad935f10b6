/*
 * Loads the link extra into a WebView that fills the screen and has the title extra as its title.
 * The plain WebViewClient keeps followed links inside the view.
 */
package hk.obvotix.yyproperty;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 以WebView 顯示網頁，如地產新聞內文

public class WebViewer extends ABActivity {

	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		setTitle(extras.getString("title", ""));

		webView = new WebView(this);
		webView.getSettings().setUseWideViewPort(true);
		// The initial scale percentage fits a page of pagewidth pixels to the screen width, e.g. a
		// 1080-pixel screen and the 320 default give 337.
		webView.setInitialScale(Utils.getDisplayWidth(this) * 100 / extras.getInt("pagewidth", 320));
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(extras.getString("link", ""));
	}
}
