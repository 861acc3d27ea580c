package com.vw.plugins.webview;

import android.webkit.JavascriptInterface;

public class WebViewJavaScript {

    private WebView context;

    public static String objectName;

    public WebViewJavaScript(WebView context) {
        this.context = context;
    }

    public static void setObjectName(String name) {
        WebViewJavaScript.objectName = name;
    }

    @JavascriptInterface
    public void sendMessage(String key, String value) {
        this.context.notifyJavascriptCallback(new WebViewJavaScriptData(key, value));
    }
}
