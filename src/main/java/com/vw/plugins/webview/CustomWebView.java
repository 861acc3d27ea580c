/*
 * A web view with JavaScript, database, DOM storage, file access and geolocation turned on, zoom
 * buttons hidden and a size that fills its parent frame. Its overrides choose a layer type from
 * the background's alpha and report the content size from the scroll ranges rather than the
 * inherited measures.
 */
package com.vw.plugins.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

public class CustomWebView extends android.webkit.WebView {

    @SuppressLint("setJavaScriptEnabled")
    public CustomWebView(Context context) {
        super(context);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false); // API 11
        }
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setLayoutParams(
            new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        );
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // transparent web view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // An alpha below 255 means a partly or fully transparent color, which gets a software
            // layer; an opaque color restores the default layer type, so switching back and forth
            // works either way.
            if (Color.alpha(color) != 255) {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                this.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    @Override
    public int getContentWidth() {
        // Replaces the inherited value with the horizontal scroll range, the full width of the
        // scrollable content in view pixels.
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int getContentHeight() {
        // Uses the vertical scroll range in view pixels instead of the inherited content height.
        return super.computeVerticalScrollRange();
    }
}
