/*
 * Stand-in for org.xwalk.core.XWalkResourceClient from the Crosswalk web runtime, which is
 * discontinued and served by no registry. XWalkView.setResourceClient hooks it to the framework
 * WebView's page events. Its defaults do nothing and let every link load in the view.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    /**
     * Returns true when the client has dealt with url, so the view does not load it.
     */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
