package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine can't be had here): UnitySendMessage,
 * which hands a message to a method of a game object on the C# side, prints each message on one
 * line and logs it under the tag "UnityPlayer".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
        System.out.println(line);
        Log.i("UnityPlayer", line);
    }
}
