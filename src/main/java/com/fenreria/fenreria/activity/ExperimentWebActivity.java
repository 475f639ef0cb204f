package com.fenreria.fenreria.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.DeeplinkEvent;
import com.fenreria.fenreria.views.DimmableToolbar;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Loads the page named by the intent.weburl extra. Links in the fenreria scheme are turned into
 * deeplink events instead of being loaded.
 */
public class ExperimentWebActivity extends YDActivity {
	DimmableToolbar mToolbar;
	private final static String INTENT_EXTRA_EXP_URL = "intent.weburl";
	boolean doneLoading;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		init();
	}

	private void init() {
		setupActionBar();
		this.setTitle(getTitle());
		startLoading();
		XWalkView crosswalk = (XWalkView) findViewById(R.id.fullwebview);
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString(INTENT_EXTRA_EXP_URL) != null) {
			// An invalid URL closes the activity. Without the extra, nothing is loaded.
			if (URLUtil.isValidUrl(getIntent().getExtras().getString(
					INTENT_EXTRA_EXP_URL))) {
				crosswalk.setResourceClient(new XWalkResponceClient(crosswalk));
				crosswalk.load(
						getIntent().getExtras().getString(INTENT_EXTRA_EXP_URL),
						null);
			} else
				finish();
		}

	}

	/**
	 * mToolbar must already be assigned; setupActionBar sets it before its own setTitle call.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mToolbar.setTitle(title.toString());
	}

	@Override
	public void setupActionBar() {
		mToolbar = (DimmableToolbar) findViewById(R.id.toolbar);
		mToolbar.setIconAction(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		this.setTitle(getTitle());
		
	}
	
	class XWalkResponceClient extends XWalkResourceClient {

		public XWalkResponceClient(XWalkView view) {
			super(view);
		}
		
		@Override
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view, url);
			// doneLoading is set once and never reset, so deeplink handling stays on for later
			// pages.
			doneLoading = true;
			ExperimentWebActivity.this.stopLoading();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

			boolean didProcess = false;
			// Until the first page has finished, every URL, including fenreria links, gets the
			// default handling. After that, a fenreria link is posted as a DeeplinkEvent and true is
			// returned, so the view does not load it.
			if (doneLoading) {
				if (url.startsWith("fenreria://")) {
					DeeplinkEvent e = new DeeplinkEvent(Uri.parse(url));
					EventManager.getInstance().postEvent(e);
					didProcess = true;
				} else {
					didProcess = super.shouldOverrideUrlLoading(view, url);
				}
			} else {
				didProcess = super.shouldOverrideUrlLoading(view, url);
			}
			return didProcess;
		}
	}
}
