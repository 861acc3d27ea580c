package com.vw.plugins.webview;

import android.graphics.Bitmap;
import android.webkit.WebViewClient;

/**
 * Tells the plug-in when a page starts, finishes or fails, and keeps whether a page is loading.
 */
public class CustomWebViewClient extends WebViewClient {

    private WebView context;
    private boolean loading;

    public CustomWebViewClient(WebView context) {
        this.context = context;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loading = true;
        this.context.notifyPageStarted(url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        loading = false;
        this.context.notifyPageFinished(url);
    }

    /**
     * Errors of the page itself (the newer callback hands main-frame errors to this one).
     */
    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.context.notifyPageError(failingUrl);
    }
}
