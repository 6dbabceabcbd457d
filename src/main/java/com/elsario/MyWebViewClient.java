package com.elsario;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the pages' links in the web view itself instead of a browser.
 */
public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
