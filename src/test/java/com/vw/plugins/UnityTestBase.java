package com.vw.plugins;

import static org.junit.Assert.assertEquals;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game's activity started as Unity starts it, and what the Unity stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {

    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void startUnityActivity() throws Exception {
        // PluginProxy keeps its plug-ins for the whole process, and FileProvider the cache folder
        // of the first test that used it: each test starts without them
        clearStatic(PluginProxy.class, "listeners");
        clearStatic(FileProvider.class, "sCache");
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((List<?>) value).clear();
        }
    }

    /** Each UnitySendMessage so far, as "method: message" (the game object is always the same). */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            String prefix = "UnitySendMessage(" + Plugin.UNITY_GAME_OBJECT + ", ";
            assertEquals(prefix, item.msg.substring(0, prefix.length()));
            messages.add(item.msg.substring(prefix.length(), item.msg.length() - 1).replaceFirst(", ", ": "));
        }
        return messages;
    }

    /** The plug-ins' own log (errors, warnings, exceptions). */
    protected static List<String> pluginLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plugins")) {
            log.add(item.msg);
        }
        return log;
    }
}
