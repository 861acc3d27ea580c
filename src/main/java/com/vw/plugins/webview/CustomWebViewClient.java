package com.vw.plugins.webview;

import android.graphics.Bitmap;
import android.webkit.WebViewClient;

/**
 * Tells the plug-in when a page starts, finishes or fails, and keeps whether a page is loading.
 */
public class CustomWebViewClient extends WebViewClient {

    private WebView pluginContext;
    private boolean loading;

    public CustomWebViewClient(WebView pluginContext) {
        this.pluginContext = pluginContext;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loading = true;
        this.pluginContext.notifyPageStarted(url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        loading = false;
        this.pluginContext.notifyPageFinished(url);
    }

    /**
     * Errors of the page itself (the newer callback hands main-frame errors to this one).
     */
    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.pluginContext.notifyPageError(failingUrl);
    }
}
