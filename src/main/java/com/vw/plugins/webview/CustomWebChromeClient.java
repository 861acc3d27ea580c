package com.vw.plugins.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.vw.plugins.Plugin;

public class CustomWebChromeClient extends WebChromeClient {

    private WebView context;

    public CustomWebChromeClient(WebView context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        this.context.notifyBackChangedFinished(view.canGoBack());
        this.context.notifyForwardChangedFinished(view.canGoForward());
        this.context.notifyPageProgressChanged(newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (this.context.getLogConsoleMessages()) {
            Plugin.logInfo(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        } else {
            return super.onConsoleMessage(cm);
        }
    }
}
