/*
 * Broadcasts activity lifecycle, input and result events to a static list of registered listeners.
 * Callers register an ActivityListener with addListener. Each static on... method then walks the
 * list in registration order, forwarding its arguments unchanged and skipping null entries. The
 * list is shared process-wide through static state, and no method removes entries, so a listener
 * stays subscribed once added.
 */
package com.vw.plugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy {
    /**
     * Callbacks mirror the Activity methods of the same names; all return void, so listeners can
     * observe key and back events but cannot report them as handled.
     */
    public interface ActivityListener {
        void onCreate(Bundle savedInstanceState);
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
        void onStart();
        void onStop();
        void onDestroy();
        void onRestart();
        void onPause();
        void onResume();
        void onBackPressed();
        void onSaveInstanceState(Bundle outState);
        void onRestoreInstanceState(Bundle savedInstanceState);
        void onConfigurationChanged(Configuration newConfig);
        void onNewIntent(Intent intent);
        void onKeyDown(int keyCode, KeyEvent event);
        void onKeyUp(int keyCode, KeyEvent event);
        void onWindowFocusChanged(boolean hasFocus);
        void onTrimMemory(int level);
    }

    /**
     * Backed by a plain ArrayList with no synchronization; a listener that calls addListener
     * during a dispatch makes the for-each iterator throw ConcurrentModificationException.
     */
    private static List<ActivityListener> listeners = new ArrayList<>();

    /**
     * Accepts null and duplicates without checks: a null entry is skipped at dispatch, while a
     * listener added twice receives every event twice.
     */
    public static void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    public static void onCreate(Bundle savedInstanceState) {
        // Same loop shape as every dispatcher below: in order and null-checked, and an exception
        // thrown by one listener ends the loop, so later listeners miss the event.
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onCreate(savedInstanceState);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Arrays are passed by reference, so a listener that modifies permissions or grantResults
     * changes what later listeners see.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public static void onStart() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    public static void onStop() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    public static void onDestroy() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onDestroy();
            }
        }
    }

    public static void onRestart() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onRestart();
            }
        }
    }

    public static void onPause() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public static void onResume() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onResume();
            }
        }
    }

    public static void onBackPressed() {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onBackPressed();
            }
        }
    }

    /**
     * Every listener writes into the same outState Bundle, so keys chosen by different listeners
     * share one namespace.
     */
    public static void onSaveInstanceState(Bundle outState) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onSaveInstanceState(outState);
            }
        }
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onConfigurationChanged(newConfig);
            }
        }
    }

    public static void onNewIntent(Intent intent) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onNewIntent(intent);
            }
        }
    }

    public static void onKeyDown(int keyCode, KeyEvent event) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onKeyDown(keyCode, event);
            }
        }
    }

    public static void onKeyUp(int keyCode, KeyEvent event) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onKeyUp(keyCode, event);
            }
        }
    }

    /**
     * Forwards hasFocus as given, so each listener is called both when focus is gained and when it
     * is lost.
     */
    public static void onWindowFocusChanged(boolean hasFocus) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * level passes through unchanged; interpreting it is left to each listener.
     */
    public static void onTrimMemory(int level) {
        for (ActivityListener listener : listeners) {
            if (listener != null) {
                listener.onTrimMemory(level);
            }
        }
    }
}
