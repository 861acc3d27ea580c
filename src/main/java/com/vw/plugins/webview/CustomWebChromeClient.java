/*
 * Relays events from the Android web view to the plugin object. On each progress update it
 * reports, in order, whether back and forward navigation are possible and then the progress value.
 * It can also send page console messages to the plugin log.
 */
package com.vw.plugins.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.vw.plugins.Plugin;

public class CustomWebChromeClient extends WebChromeClient {

    private WebView pluginContext;

    public CustomWebChromeClient(WebView pluginContext) {
        this.pluginContext = pluginContext;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        this.pluginContext.notifyBackChangedFinished(view.canGoBack());
        this.pluginContext.notifyForwardChangedFinished(view.canGoForward());
        this.pluginContext.notifyPageProgressChanged(newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks the message as handled, so the platform does not process it again;
        // when logging is off the default handling decides.
        if (this.pluginContext.getLogConsoleMessages()) {
            Plugin.logInfo(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        } else {
            return super.onConsoleMessage(cm);
        }
    }
}
