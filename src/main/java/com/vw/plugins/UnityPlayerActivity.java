/*
 * Forwards the callbacks of Unity's player activity to an ActivityProxyObjectHelper created in
 * onCreate. Each override keeps the inherited behavior via super and passes the same arguments on.
 * The helper is notified after super, except when saving state and for key events, where it goes
 * first. Lifecycle events with no arguments go through invokeZeroParameterMethod by name, and the
 * others through typed helper methods. Android calls onCreate before the other callbacks, so the
 * helper is in place before they forward to it.
 */
package com.vw.plugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {

    private ActivityProxyObjectHelper _proxyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize ProxyHelper, which receives the activity messages below
        try
        {
            // Built only after super.onCreate has run; any exception is logged through
            // Plugin.logInfo and not rethrown, so activity creation still completes.
            _proxyHelper = new ActivityProxyObjectHelper(this);
            _proxyHelper.onCreate(savedInstanceState);
        } catch( Exception e ) {
            Plugin.logInfo( "Failed to create proxyHelper: " + e.getMessage() );
        }
    }

    // Plugin-related
    @Override
    protected void onActivityResult(int request, int response, Intent data)
    {
        super.onActivityResult(request, response, data);
        _proxyHelper.onActivityResult(request, response, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        _proxyHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() returns the new one, and does so before the
        // helper is notified, so anything it reads through getIntent() already sees it.
        setIntent( intent );
        _proxyHelper.onNewIntent(intent);
    }

    // Activity messages
    @Override
    protected void onStart()
    {
        super.onStart();
        // Events without arguments pass their own callback name as a string, and each is forwarded
        // after super has run.
        _proxyHelper.invokeZeroParameterMethod("onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        _proxyHelper.invokeZeroParameterMethod("onStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _proxyHelper.invokeZeroParameterMethod("onDestroy");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        _proxyHelper.invokeZeroParameterMethod("onRestart");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        _proxyHelper.invokeZeroParameterMethod("onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        _proxyHelper.invokeZeroParameterMethod("onResume");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        _proxyHelper.invokeZeroParameterMethod("onBackPressed");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The helper runs before super, so it writes into outState ahead of the framework's own
        // saved state.
        _proxyHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        _proxyHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        _proxyHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        _proxyHelper.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The helper sees the key first; the returned value comes only from super, so handling in
        // the helper cannot consume the event.
        _proxyHelper.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        _proxyHelper.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        _proxyHelper.onTrimMemory(level);
    }
}
