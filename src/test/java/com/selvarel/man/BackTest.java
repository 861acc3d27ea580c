/*
 * Holds two Robolectric tests on HomeActivity. The first opens four panels from their buttons plus
 * the POI panel. It checks that each back press closes only the topmost remaining layer. Once all
 * are closed, back must ask for confirmation and exit only when a second press comes within two
 * seconds. The second test cuts the network before the tour starts, so no panorama loads. It
 * checks that the 31st touch brings up a retry dialog, which loads panorama 1 once the network is
 * back.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Back on the tour, and the retry dialog when the panorama view keeps refusing touches. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    @After
    public void stopBackend() {
        // Runs after each test, pass or fail, so a backend one test started does not carry into
        // the next.
        Tour.stopBackend();
    }

    @Test
    public void backClosesTheTopLayerFirstAndASecondBackWithinTwoSecondsExits() throws InterruptedException {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        Tour.waitFor("the POIs of panorama 1", () -> home.infoHotSpots != null);
        for (int boton : new int[] {R.id.bMenu, R.id.bMasOpciones, R.id.bOpcionesNavegacion, R.id.bInfo}) {
            home.findViewById(boton).performClick();
        }
        // Opens the panel of POI 1001 directly; it becomes the topmost layer.
        home.LanzaDirectoHotspot(1001, 1);
        // Layers are listed from top to bottom, which is the expected closing order: POI panel,
        // info, navigation options, second options layer, menu.
        List<View> capas = Arrays.asList(home.findViewById(R.id.LayoutHotspot), home.findViewById(R.id.LayoutInfo),
                home.findViewById(R.id.LayoutNavegacion), home.LayoutOpciones2, home.LayoutMenu);
        Tour.waitFor("every layer open", () -> capas.stream().allMatch(View::isShown) && home.fraghotspot.getView() != null);
        for (int i = 0; i < capas.size(); i++) {
            View capa = capas.get(i);
            home.onBackPressed();
            Tour.waitFor("layer " + i + " to close", () -> !capa.isShown());
            // After each press, every layer below the one just closed must still show, so one
            // press closes exactly one layer.
            for (View debajo : capas.subList(i + 1, capas.size())) assertTrue(debajo.isShown());
        }

        // With every layer closed, the first back press only shows the exit toast.
        home.onBackPressed();
        assertEquals(home.getString(R.string.pulsesalir_en), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // Past two seconds, the next press counts as a first one again and only shows the toast;
        // the press right after it exits.
        Thread.sleep(2100); // the code reads the wall clock
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aPanoramaThatNeverLoadedAsksToRetryAfterThirtyRefusedTouches() {
        // the connection drops between the splash screen and the tour: the first panorama can't load
        Tour.skipTutorial();
        Tour.startBackend();
        MainActivity splash = Tour.splash();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // Null active network info is how the shadow reports no connection. It is set after the
        // splash is up but before entering, so the tour opens offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        splash.bEntrar.performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // The splash only queued the intent, so HomeActivity is built from it by hand.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        Tour.idle(1000);
        assertNull(home.plManager.getPanorama());

        // Thirty touches (one DOWN, then MOVEs) are refused without a dialog; the 31st brings it
        // up.
        for (int i = 0; i < 30; i++) toca(home, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
        assertNull(ShadowDialog.getLatestDialog());
        toca(home, MotionEvent.ACTION_MOVE);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertNotNull(dialogo);
        assertTrue(dialogo.isShowing());
        assertEquals(home.getString(R.string.fallocarga_en), ((TextView) dialogo.findViewById(R.id.textodialogo)).getText().toString());
        assertEquals(home.getString(R.string.reintentar_en), ((TextView) dialogo.findViewById(R.id.bOk)).getText().toString());

        // back online, retry loads the panorama
        shadowOf(cm).setActiveNetworkInfo(red);
        dialogo.findViewById(R.id.bOk).performClick();
        // The dialog closes on the click itself. The reload then runs, and the wait below needs
        // panorama 1 to be current with no load in progress.
        assertFalse(dialogo.isShowing());
        Tour.waitFor("the first panorama", () -> home.panorama_actual == 1 && !home.enproceso);
        assertTrue(home.plManager.isValidForTouch());
    }

    private static void toca(HomeActivity home, int accion) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at (300, 400) with no meta state, whose down time and event time
        // are the same instant.
        MotionEvent evento = MotionEvent.obtain(t, t, accion, 300, 400, 0);
        home.dispatchTouchEvent(evento);
        // The obtained event is recycled after dispatch, as MotionEvent.obtain expects.
        evento.recycle();
    }
}
