/*
 * Plugin facade for a web view hosted in a dialog. init builds a WebViewDialog, which wires the
 * chrome client and JavaScript bridge back to this object, then turns on cookies and reports
 * readiness. Most public methods forward to the dialog. The notify methods are called by those
 * clients and the bridge, and pass events on through the inherited sendMessage under callback
 * names stored earlier by the setters. The dialog is null until init runs, so methods that use it
 * need init first.
 */
package com.vw.plugins.webview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.webkit.CookieManager;

import com.vw.plugins.DialogPlugin;
import com.vw.plugins.dialog.DialogHelper;

public class WebView extends DialogPlugin {

    /**
     * Each callback field holds the name given to sendMessage for one kind of event; it stays null
     * until its setter is called.
     */
    private String initCallback;
    private String pageStartedCallback;
    private String pageErrorCallback;
    private String pageProgressChangedCallback;
    private String pageFinishedCallback;
    private String backChangedCallback;
    private String forwardChangedCallback;
    private String javaScriptCallback;
    private String javaScriptEvaluatedCallback;
    private String insetsChangedCallback;
    private String cancelCallback;
    private WebViewDialog dialog;
    /**
     * Read by CustomWebChromeClient on every console message; it is false by default, so console
     * output goes to the platform's default handling.
     */
    private boolean logConsoleMessages;

    public WebView(Activity context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();
        // The dialog constructor registers the JavaScript bridge under
        // WebViewJavaScript.objectName as it stands at this moment.
        dialog = new WebViewDialog(this);
        CookieManager.getInstance().setAcceptCookie(true);
        // initCallback is read here, so it must be set before init for readiness to be reported.
        notifyInit();
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    protected boolean isDialogVisible() {
        // Visible only when the dialog window is showing and the web view inside it is VISIBLE; a
        // shown dialog whose view is GONE counts as not visible.
        return dialog.isShowing() && dialog.getVisibility();
    }

    @Override
    protected void goBackground() {
        dialog.goBackground();
    }

    @Override
    protected void goForeground() {
        dialog.goForeground();
    }

    public void setInitCallback(String callbackName) {
        initCallback = callbackName;
    }

    public void setPageStartedCallback(String callbackName) {
        pageStartedCallback = callbackName;
    }

    public void setPageErrorCallback(String callbackName) {
        pageErrorCallback = callbackName;
    }

    public void setPageProgressChangedCallback(String callbackName) {
        pageProgressChangedCallback = callbackName;
    }

    public void setPageFinishedCallback(String callbackName) {
        pageFinishedCallback = callbackName;
    }

    public void setBackChangedCallback(String callbackName) {
        backChangedCallback = callbackName;
    }

    public void setForwardChangedCallback(String callbackName) {
        forwardChangedCallback = callbackName;
    }

    public void setJavaScriptCallback(String callbackName) {
        javaScriptCallback = callbackName;
    }

    public void setJavaScriptEvaluatedCallback(String callbackName) {
        javaScriptEvaluatedCallback = callbackName;
    }

    public void setInsetsChangedCallback(String callbackName) {
        insetsChangedCallback = callbackName;
    }

    public void setCancelCallback(String callbackName) {
        cancelCallback = callbackName;
    }

    public void setJavaScriptObjectName(String name) {
        // Stored in a static field shared by every WebViewJavaScript instance; the dialog reads it
        // when it registers the bridge.
        WebViewJavaScript.setObjectName(name);
    }

    public void notifyInit() {
        sendMessage(initCallback);
    }

    public void notifyPageStarted(String url) {
        // Page start, error and finish each reapply the dialog's system UI visibility before the
        // event is reported.
        DialogHelper.updateSystemUiVisibility(dialog, true);
        sendMessage(pageStartedCallback, url);
    }

    public void notifyPageError(String url) {
        DialogHelper.updateSystemUiVisibility(dialog, true);
        sendMessage(pageErrorCallback, url);
    }

    public void notifyPageProgressChanged(int progress) {
        // Called from CustomWebChromeClient on each progress update, with a value the platform
        // gives from 0 to 100.
        sendMessage(pageProgressChangedCallback, progress);
    }

    public void notifyPageFinished(String url) {
        DialogHelper.updateSystemUiVisibility(dialog, true);
        sendMessage(pageFinishedCallback, url);
    }

    /**
     * Also driven by every progress update, so the same boolean may be sent many times while one
     * page loads.
     */
    public void notifyBackChangedFinished(boolean enabled) {
        sendMessage(backChangedCallback, enabled);
    }

    public void notifyForwardChangedFinished(boolean enabled) {
        sendMessage(forwardChangedCallback, enabled);
    }

    public void notifyJavascriptCallback(WebViewJavaScriptData data) {
        // The bridge data is passed on in its toString form.
        sendMessage(javaScriptCallback, data.toString());
    }

    public void notifyJavascriptEvaluatedCallback(String data) {
        sendMessage(javaScriptEvaluatedCallback, data);
    }

    public void notifyInsetsChanged() {
        sendMessage(insetsChangedCallback);
    }

    public void notifyCancel() {
        sendMessage(cancelCallback);
    }

    public boolean getLogConsoleMessages() {
        return logConsoleMessages;
    }

    public void setLogConsoleMessages(boolean enabled) {
        this.logConsoleMessages = enabled;
    }

    public int getContentWidth() {
        return dialog.getContentWidth();
    }

    public int getContentHeight() {
        return dialog.getContentHeight();
    }

    public boolean getCancelable() {
        return dialog.getCancelable();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public boolean getInteractable() {
        return dialog.getInteractable();
    }

    public void setInteractable(boolean interactable) {
        dialog.setInteractable(interactable);
    }

    public String getUserAgent() {
        return dialog.getUserAgent();
    }

    public void setUserAgent(String agent) {
        dialog.setUserAgent(agent);
    }

    public boolean getVisibility() {
        return dialog.getVisibility();
    }

    public void setVisibility(boolean visibility) {
        dialog.setVisibility(visibility);
    }

    public void forward() {
        dialog.forward();
    }

    public void back() {
        dialog.back();
    }

    public void reload() {
        dialog.reload();
    }

    public void stop() {
        dialog.stop();
    }

    public void changeInsets(int x, int y, int width, int height) {
        // The window is moved and resized first, and only then is the change reported, with no
        // payload.
        dialog.changeInsets(x, y, width, height);
        notifyInsetsChanged();
    }

    public void setScrollPosition(int x, int y) {
        dialog.setScrollPosition(x, y);
    }

    public void evaluateJavascript(String script) {
        dialog.evaluateJavascript(script);
    }

    public void executeJavascript(String script) {
        dialog.executeJavascript(script);
    }

    public boolean getCanGoBack() {
        return dialog.canGoBack();
    }

    public boolean getCanGoForward() {
        return dialog.canGoForward();
    }

    public boolean getIsLoading() {
        // The loading state comes from CustomWebViewClient, not from the web view itself.
        return dialog.isLoading();
    }

    public void setBackgroundColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or names like "red", and
        // throws IllegalArgumentException for anything else. For example, "#80FFFFFF" has alpha
        // 128 and so puts the view on a software layer.
        dialog.setBackgroundColor(Color.parseColor(color));
    }

    public void loadUrl(String url) {
        dialog.loadUrl(url);
    }

    public void loadHtml(String baseUrl, String html) {
        dialog.loadHtml(baseUrl, html);
    }

    public void clearHistory() {
        dialog.clearHistory();
    }

    public void show() {
        DialogHelper.show(dialog);
    }

    public void hide() {
        // Dismissing keeps the dialog object and its web view, so a later show reuses them.
        dialog.dismiss();
    }
}
