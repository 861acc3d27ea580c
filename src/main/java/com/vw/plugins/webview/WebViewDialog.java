/*
 * Hosts the web view in a dialog window with no title, a transparent background and no dimming.
 * The window lets outside touches pass through and resizes for the soft keyboard. The constructor
 * builds the web view, attaches the JavaScript bridge, both clients and a touch filter, then sizes
 * the window to the display; later calls reposition it through changeInsets. goBackground and
 * goForeground work as a pair: the first pauses the view and the second reloads a page whose load
 * was cut off. A back press steps through history before it may close the dialog.
 */
package com.vw.plugins.webview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.vw.plugins.Plugin;
import com.vw.plugins.dialog.DialogHelper;

public class WebViewDialog extends Dialog {

    public WebViewDialog(WebView pluginContext) {
        super(pluginContext.getContext());

        this.pluginContext = pluginContext;
        this.mWebView = new CustomWebView(this.getContext());

        this.mWebView.addJavascriptInterface(
            new WebViewJavaScript(pluginContext),
            WebViewJavaScript.objectName
        );

        // swallow touches while the web view is not interactable
        this.mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so while interactable is false the web view
                // gets no touches; the flag is read on every event, so setInteractable takes
                // effect at once.
                return !interactable;
            }
        });

        mWebViewClient = new CustomWebViewClient(pluginContext);
        mCustomWebChromeClient = new CustomWebChromeClient(pluginContext);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mCustomWebChromeClient);

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's bounds reach the windows behind
        // it, which matters once changeInsets makes the window smaller than the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            DialogHelper.updateSystemUiVisibility(this, true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.setContentView(this.mWebView);
        // The starting layout covers the whole display from the top-left corner, using the size
        // from displaySize.
        this.changeInsets();
    }

    public int getContentWidth() {
        return mWebView.getContentWidth();
    }

    public int getContentHeight() {
        return mWebView.getContentHeight();
    }

    public boolean getCancelable() {
        return cancelable;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Also stored here so getCancelable and onBackPressed can read it.
        this.cancelable = cancelable;
    }

    public boolean getInteractable() {
        return interactable;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public String getUserAgent() {
        return mWebView.getSettings().getUserAgentString();
    }

    public void setUserAgent(String agent) {
        mWebView.getSettings().setUserAgentString(agent);
    }

    public boolean getVisibility() {
        return mWebView.getVisibility() == View.VISIBLE;
    }

    public void setVisibility(boolean visibility) {
        // Hiding uses GONE, and getVisibility treats any state other than VISIBLE as hidden.
        mWebView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void forward() {
        mWebView.goForward();
    }

    public void back() {
        mWebView.goBack();
    }

    public void reload() {
        mWebView.reload();
    }

    public void stop() {
        mWebView.stopLoading();
    }

    public void changeInsets() {
        Point size = displaySize();
        this.changeInsets(0, 0, size.x, size.y);
    }
    
    public void setScrollPosition(int x, int y) {
        this.mWebView.scrollTo(x, y);
    }

    public void changeInsets(int x, int y, int width, int height) {
        Window window = this.getWindow();
        // Width and height are in pixels, and TOP|START gravity makes x and y offsets from the
        // top-left. For example, changeInsets(0, 100, 1080, 1820) places a 1080x1820 window 100
        // pixels down.
        window.setLayout(width, height);
        WindowManager.LayoutParams layoutParam = window.getAttributes();
        layoutParam.gravity = Gravity.TOP | Gravity.START;
        layoutParam.x = x;
        layoutParam.y = y;
        window.setAttributes(layoutParam);
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public boolean isLoading() {
        return mWebViewClient.isLoading();
    }

    public void setBackgroundColor(int color) {
        this.mWebView.setBackgroundColor(color);
    }

    public void evaluateJavascript(String script) {
        // The result arrives later as a JSON-encoded string, such as "\"abc\"" for a string or
        // "null" when there is no value, and is passed to the plugin's evaluated callback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            this.mWebView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    pluginContext.notifyJavascriptEvaluatedCallback(value);
                }
            });
        } else {
            Plugin.logError("Evaluate Javascript not implemented in API level: " + android.os.Build.VERSION.SDK_INT);
        }
    }

    public void executeJavascript(String script) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The same call with a null callback, so the result is dropped and nothing is
            // reported.
            this.mWebView.evaluateJavascript(script, null);
        } else {
            Plugin.logError("Evaluate Javascript not implemented in API level: " + android.os.Build.VERSION.SDK_INT);
        }
    }

    public void loadUrl(String url) {
        this.mWebView.loadUrl(url);
    }

    public void loadHtml(String baseUrl, String data) {
        // The HTML is loaded as UTF-8 with baseUrl used to resolve relative links, and no history
        // URL is given.
        this.mWebView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
    }

    public void clearHistory() {
        this.mWebView.clearHistory();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history. Only at its start does a cancelable dialog
        // close and report cancel. A non-cancelable dialog falls to Dialog's default, which does
        // nothing because setCancelable(false) was also passed to Dialog.
        if (mWebView.canGoBack()) {
            back();
        } else if (cancelable) {
            pluginContext.hide();
            pluginContext.notifyCancel();
        } else {
            super.onBackPressed();
        }
    }

    private Point displaySize() {
        Window window = getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size;

        // With immersiveMode on, getRealSize includes the area normally taken by system bars.
        // getSize leaves that area out, and older APIs fall back to the deprecated width and
        // height getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
            && this.immersiveMode
        ) {
            size = new Point();
            display.getRealSize(size); // API 17+
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size); // API 13+
        } else {
            size = new Point(display.getWidth(), display.getHeight());
        }

        return size;
    }

    public void goBackground() {
        // A load cut off here is flagged so goForeground can reload the page; a page that already
        // finished is left as it is.
        if (isLoading()) {
            loadingInterrupted = true;
            stop();
        }
        this.hide();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    public void goForeground() {
        if (loadingInterrupted) {
            reload();
            // Clearing the flag stops the next return to the foreground from reloading again.
            loadingInterrupted = false;
        }
        DialogHelper.show(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    private CustomWebView mWebView;
    private CustomWebViewClient mWebViewClient;
    private CustomWebChromeClient mCustomWebChromeClient;
    private WebView pluginContext;
    /**
     * cancelable and interactable start as true. immersiveMode is never changed in this class, so
     * on KitKat and newer displaySize always takes the real-size branch.
     */
    private boolean cancelable = true;
    private boolean interactable = true;
    private boolean immersiveMode = true;
    private boolean loadingInterrupted = false;
}
