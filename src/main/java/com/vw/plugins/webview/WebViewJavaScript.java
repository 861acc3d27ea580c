/*
 * Bridge object exposed to page JavaScript: page scripts send a key and value pair, which is
 * wrapped and handed to the plugin's JavaScript callback.
 */
package com.vw.plugins.webview;

import android.webkit.JavascriptInterface;

public class WebViewJavaScript {

    private WebView pluginContext;

    public static String objectName;

    public WebViewJavaScript(WebView pluginContext) {
        this.pluginContext = pluginContext;
    }

    public static void setObjectName(String name) {
        WebViewJavaScript.objectName = name;
    }

    @JavascriptInterface
    public void sendMessage(String key, String value) {
        this.pluginContext.notifyJavascriptCallback(new WebViewJavaScriptData(key, value));
    }
}
