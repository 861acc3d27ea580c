package com.vw.plugins.webview;

import org.json.JSONObject;

/**
 * A message sent by the page's JavaScript: as text it is the JSON object {"key":..,"value":..},
 * which the C# side reads into a class with the same two fields.
 */
public class WebViewJavaScriptData {

    private String key;
    private String value;

    public WebViewJavaScriptData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "{\"key\":" + JSONObject.quote(key) + ",\"value\":" + JSONObject.quote(value) + "}";
    }
}
