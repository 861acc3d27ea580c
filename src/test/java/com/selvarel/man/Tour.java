package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/**
 * Test support: runs the backend stand-in in this JVM and walks the app as a person does, from the
 * splash screen into the tour.
 */
final class Tour {

    private Tour() {
    }

    static void startBackend() {
        try {
            BackendServer.start(Uri.parse(BuildConfig.BACKEND_URL).getPort(), new File("stubs/backend-data"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static void stopBackend() {
        BackendServer.stop();
    }

    /** Lets the main looper, its clock and the background threads run until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // counted in steps: the clocks that the code reads here are Robolectric's
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step > 2000) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper's clock run for the given time. */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A finger's tap at the view's centre, dispatched to the root of its window: for an activity's
     * view that is the activity's own dispatch; for a balloon, its popup window's.
     */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at a point of the window whose root view is given. */
    static void tap(View root, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The tutorial stays for its own test: the other runs start as a returning visitor. */
    static void skipTutorial() {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE)
                .edit().putBoolean("vertutorial", false).commit();
    }

    /** Starts the splash screen and waits until the data is in and the enter button shows. */
    static MainActivity splash() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the enter button", () -> splash.bEntrar.getVisibility() == View.VISIBLE);
        return splash;
    }

    /** Taps the enter button and starts the tour it asks for, then waits for its first panorama. */
    static ActivityController<HomeActivity> enter(MainActivity splash) {
        splash.bEntrar.performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HomeActivity> tour = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity home = tour.get();
        waitFor("the first panorama", () -> home.panorama_actual == home.recorrido.get(0) && !home.enproceso);
        return tour;
    }

    /** From the launcher to the first panorama of the tour. */
    static HomeActivity tour() {
        startBackend();
        return enter(splash()).get();
    }
}
