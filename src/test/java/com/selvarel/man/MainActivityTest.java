/*
 * Robolectric tests of the splash screen. One test starts the backend through Tour and checks that
 * four preference keys hold valid strings and that entering gives a route starting at panorama 1.
 * With no backend, the tests check the data-missing notice, the no-network dialog, the double back
 * press, and the store link. The offline test also checks that a visit with the backend up leaves
 * enough cached data for a later offline launch to show the enter button.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The preferences file the assertions read, so the tests see what the activity left in it.
     */
    private final SharedPreferences preferencias = RuntimeEnvironment.getApplication()
            .getSharedPreferences("preferencias", Context.MODE_PRIVATE);

    /**
     * Runs after each test so a backend started by one test is not still up in the next; the
     * offline tests depend on none running.
     */
    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void fetchesTheDataIntoTheCacheAndEntersTheTour() {
        Tour.startBackend();
        MainActivity splash = Tour.splash();

        // The empty default turns a missing key into a failure, and the key is the failure
        // message.
        for (String key : new String[] {"guiacompleta", "panoramas", "ceres", "listaimagenesplain"}) {
            assertTrue(key, Utilidades.CadenaValida(preferencias.getString(key, "")));
        }
        HomeActivity home = Tour.enter(splash).get();
        assertEquals(Integer.valueOf(1), home.recorrido.get(0));
    }

    @Test
    public void withTheBackendDownOnlyTheCacheLetsTheVisitorIn() {
        // No backend is started here, so the splash has nothing to fetch and no cache from this
        // test.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notice is built asynchronously, so the test polls for its text view instead of
        // asserting at once.
        Tour.waitFor("the data-missing notice", () -> splash.findViewById(R.id.snackbar_text) != null);
        assertEquals(splash.getString(R.string.problemainicio_en),
                ((TextView) splash.findViewById(R.id.snackbar_text)).getText().toString());
        // With no data the enter button must be hidden.
        assertEquals(View.GONE, splash.bEntrar.getVisibility());
        splash.findViewById(R.id.snackbar_action).performClick();
        // The 600 ms idle lets the exit run before isFinishing is checked.
        Tour.idle(600);
        assertTrue(splash.isFinishing());

        // the second visit finds the first one's data in the cache
        Tour.startBackend();
        // Runs one splash with the backend up only so its data lands in the shared preferences;
        // the backend is stopped before the next launch.
        Tour.splash();
        Tour.stopBackend();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button can only turn visible from cached data, since the backend is already stopped.
        Tour.waitFor("the enter button from the cache", () -> offline.bEntrar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutConnectionAsksToRetryOrExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.sininternet_en),
                ((TextView) dialog.findViewById(R.id.textodialogo)).getText().toString());

        // retrying while still offline asks again; exiting closes the app
        dialog.findViewById(R.id.bOk).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Retrying shows a fresh dialog instance, not the first one shown again.
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.bCancelar).performClick();
        Tour.idle(600);
        assertTrue(splash.isFinishing());
        // Without a connection no fetch ran, so the key was never written.
        assertFalse(preferencias.contains("guiacompleta"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows a toast and keeps the screen open.
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.pulsesalir_en), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        Thread.sleep(2100); // the code reads the wall clock
        // After 2.1 s the earlier press no longer counts, so this press acts as a first press
        // again; the next one, at once, exits.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void visitButtonOpensTheStorePageOfAnAppThatIsNotInstalled() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        splash.findViewById(R.id.bVisitaMan).performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The test expects a store web page for that package as the started intent.
        assertEquals("https://play.google.com/store/apps/details?id=com.vw.aulavirtual", intent.getDataString());
    }
}
