package com.unity3d.player;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine can't be had here): a plain
 * AppCompat activity without the game's view, so the plug-ins' AppCompat dialogs can show on it.
 */
public class UnityPlayerActivity extends AppCompatActivity {
}
