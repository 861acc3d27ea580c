package com.vw.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Base of every plug-in. The plug-in registers with PluginProxy as soon as it is made, so it gets
 * the activity callbacks even when init is never called (Scheme's Launcher). Every callback is
 * empty here; plug-ins override the ones they need.
 *
 * Answers go to Unity through UnityPlayer.UnitySendMessage: the game object is always
 * UNITY_GAME_OBJECT, the method is the callback name set by the C# side, and the message is the
 * value as text (arrays joined with commas, "" when there is no value).
 */
public abstract class Plugin implements PluginProxy.ActivityListener {

    /**
     * The Unity game object that receives every plug-in message.
     */
    public static final String UNITY_GAME_OBJECT = "Plugins";

    private static final String TAG = "Plugins";

    protected Activity context;

    public Plugin(Activity context) {
        this.context = context;
        PluginProxy.addListener(this);
    }

    public void init() {
    }

    public Activity getContext() {
        return context;
    }

    // Messages to Unity; a callback that was never set (null or "") sends nothing

    protected void sendMessage(String callback) {
        sendMessage(callback, "");
    }

    protected void sendMessage(String callback, String value) {
        if (callback != null && !callback.isEmpty()) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, callback, value);
        }
    }

    protected void sendMessage(String callback, int value) {
        sendMessage(callback, String.valueOf(value));
    }

    protected void sendMessage(String callback, boolean value) {
        sendMessage(callback, String.valueOf(value));
    }

    protected void sendMessage(String callback, float[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        sendMessage(callback, text.toString());
    }

    // Log

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    // PluginProxy.ActivityListener

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onTrimMemory(int level) {
    }
}
