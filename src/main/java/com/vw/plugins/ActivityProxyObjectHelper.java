/*
 * Forwards each activity callback it receives to the static PluginProxy method of the same name,
 * one to one, and adds nothing of its own. The callbacks with parameters each have their own
 * method. The ones without parameters arrive by name through invokeZeroParameterMethod, which
 * picks the PluginProxy call with a switch. The helper keeps no state, so calls may come in
 * whatever order the activity makes them.
 */
package com.vw.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Hands UnityPlayerActivity's callbacks to PluginProxy, which passes them to every plug-in. The
 * plug-ins keep the activity themselves, so the helper needs nothing from it.
 */
public class ActivityProxyObjectHelper {

    /**
     * The activity is only taken as an argument and is not stored; every method below reaches
     * PluginProxy statically.
     */
    public ActivityProxyObjectHelper(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
        PluginProxy.onCreate(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PluginProxy.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onNewIntent(Intent intent) {
        PluginProxy.onNewIntent(intent);
    }

    public void onSaveInstanceState(Bundle outState) {
        PluginProxy.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        PluginProxy.onRestoreInstanceState(savedInstanceState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        PluginProxy.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        PluginProxy.onWindowFocusChanged(hasFocus);
    }

    /**
     * The key event is passed on, but nothing comes back, so the caller can't learn from here
     * whether a plug-in handled it.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        PluginProxy.onKeyDown(keyCode, event);
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        PluginProxy.onKeyUp(keyCode, event);
    }

    public void onTrimMemory(int level) {
        PluginProxy.onTrimMemory(level);
    }

    /**
     * The callbacks without parameters, by their ActivityListener name.
     */
    public void invokeZeroParameterMethod(String methodName) {
        // The match is exact and case-sensitive: "onPause" calls PluginProxy.onPause, while
        // "onpause" or "onCreate" falls to the default. A null name throws NullPointerException
        // here, as any switch on a null String does.
        switch (methodName) {
            case "onStart":
                PluginProxy.onStart();
                break;
            case "onStop":
                PluginProxy.onStop();
                break;
            case "onDestroy":
                PluginProxy.onDestroy();
                break;
            case "onRestart":
                PluginProxy.onRestart();
                break;
            case "onPause":
                PluginProxy.onPause();
                break;
            case "onResume":
                PluginProxy.onResume();
                break;
            case "onBackPressed":
                PluginProxy.onBackPressed();
                break;
            // An unknown name only logs an error; no plug-in callback runs and nothing is thrown.
            default:
                Plugin.logError("No activity callback named " + methodName);
        }
    }
}
