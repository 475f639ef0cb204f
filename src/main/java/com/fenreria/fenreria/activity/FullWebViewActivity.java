/*
 * Shows one web page in a Crosswalk XWalkView under a custom toolbar whose icon acts as the back
 * button. The URL comes from an intent extra. Setup turns on the loading state first, and the
 * resource client turns it off when the page finishes loading. An extra that fails URL validation
 * closes the activity.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.views.DimmableToolbar;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * This is a full web view activity that shows web content in terms of web view.
 */

public class FullWebViewActivity extends YDActivity {

    // extra
    private static final String INTENT_EXTRA_PROMO_URL = "intent.weburl";

    DimmableToolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setup();
    }

    /**
     * setupActionBar must run first, because the overridden setTitle writes to mToolbar, and
     * mToolbar is only assigned inside setupActionBar.
     */
    private void setup() {

        setupActionBar();

        setTitle(getTitle());

        startLoading();

        XWalkView fullwebview = (XWalkView) findViewById(R.id.fullwebview);

        fullwebview.setResourceClient(new XWalkResourceClient(fullwebview) {

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                stopLoading();

            }
        });

        // When there are no extras or the URL extra is missing, nothing is loaded and the activity
        // stays open.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().getString(INTENT_EXTRA_PROMO_URL) != null) {

            if (URLUtil.isValidUrl(getIntent().getExtras().getString(INTENT_EXTRA_PROMO_URL))) {
                fullwebview.load(getIntent().getExtras().getString(INTENT_EXTRA_PROMO_URL), null);
            } else {
                finish();
            }

        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The toolbar takes the title as a plain String, so any styling spans in the CharSequence
        // are dropped.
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

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
