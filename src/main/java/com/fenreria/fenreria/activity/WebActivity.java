/*
 * Loads one page into a WebView with JavaScript on. A loading overlay covers each page load from
 * its start to its finish.
 */
package com.fenreria.fenreria.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenreria.fenreria.R;

/**
 * Shows the page at the WebActivity.Url extra under the WebActivity.Title extra. Links on the
 * page open in the same view.
 */
public class WebActivity extends YDActivity {

	public static final String INTENT_EXTRA_URL = "WebActivity.Url";
	public static final String INTENT_EXTRA_TITLE = "WebActivity.Title";

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}

		mWebView = (WebView) findViewById(R.id.webView);
		// Without JavaScript, pages that build their content in scripts would show blank.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself instead of passing it to
				// another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopLoading();
			}
		});

		String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
		// Without a URL the view stays empty, and no loading overlay is shown.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}
}
