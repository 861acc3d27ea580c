/*
 * Drives the tour's panoramas through the navigation buttons, the arrow markers and the POI
 * toggle, and checks which panorama ends up shown with which markers. Markers are the panorama
 * view's children after the first one. Each is classified by the drawable its bitmap was first
 * made from: hotspot for POIs, direccion_naranja for the next arrow, direccion_blanca for the
 * previous one. muestra waits until a panorama id shows, no load is running and the marker counts
 * match a string such as "poi=2 next=1 prev=0". Some tests replace home.recorrido to build routes
 * of a given shape, and one puts a server that answers 503 on the backend's port.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.panoramagl.hotspots.PLHotspot;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free route's panoramas, walked by the navigation buttons and the arrow markers; the POI toggle. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void firstPanoramaShowsAndTheButtonsWalkTheRoute() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // Panorama 1 is the route's first, with two POIs, a next arrow and no previous arrow.
        muestra(home, 1, "poi=2 next=1 prev=0");
        // Kept so the check below can show that moving to 2 replaces the front face's bitmap.
        Bitmap cara1 = caraFrontal(home);

        // The bar opens from its options button, and both navigation buttons are taken from inside
        // it.
        home.findViewById(R.id.bOpcionesNavegacion).performClick();
        View barra = home.findViewById(R.id.LayoutNavegacion);
        Tour.waitFor("the navigation bar", barra::isShown);
        barra.findViewById(R.id.bSiguiente).performClick();
        muestra(home, 2, "poi=1 next=1 prev=1");
        // assertNotSame compares identity, so a face bitmap reused from panorama 1 fails here.
        assertNotSame(cara1, caraFrontal(home));
        barra.findViewById(R.id.bAnterior).performClick();
        muestra(home, 1, "poi=2 next=1 prev=0");
    }

    @Test
    public void theButtonsWrapAtBothEndsAndRestartWhereNoNextArrowIs() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // The bar is not opened in this test, because performClick runs the buttons' listeners
        // while the bar is hidden.
        View barra = home.findViewById(R.id.LayoutNavegacion);

        // Previous from position 0 wraps to the last position, 4, which holds panorama 5, and 5
        // has no next arrow.
        barra.findViewById(R.id.bAnterior).performClick();
        muestra(home, 5, "poi=1 next=0 prev=1");
        assertEquals(4, home.pos_recorrido);
        // Next from the last position wraps back to position 0, which is panorama 1.
        barra.findViewById(R.id.bSiguiente).performClick();
        muestra(home, 1, "poi=2 next=1 prev=0");

        // a route with a panorama without a next arrow in its middle: next starts it again
        home.recorrido = new ArrayList<>(Arrays.asList(1, 5, 2));
        // In the route [1, 5, 2], next moves from 1 at position 0 to 5. Next from 5, which has no
        // next arrow, then returns to 1 at position 0 instead of going on to 2.
        barra.findViewById(R.id.bSiguiente).performClick();
        muestra(home, 5, "poi=1 next=0 prev=1");
        barra.findViewById(R.id.bSiguiente).performClick();
        muestra(home, 1, "poi=2 next=1 prev=0");
        assertEquals(0, home.pos_recorrido);
    }

    @Test
    public void theArrowMarkersWalkTheRouteAndTheNextOneWrapsAtItsEnd() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // Tour.tap sends a down and an up at the marker's centre through the window's root, so the
        // marker is hit as a touch would hit it on screen.
        Tour.tap(marcadores(home, R.drawable.direccion_naranja).get(0));
        muestra(home, 2, "poi=1 next=1 prev=1");
        // The previous arrow of panorama 2 brings back panorama 1.
        Tour.tap(marcadores(home, R.drawable.direccion_blanca).get(0));
        muestra(home, 1, "poi=2 next=1 prev=0");

        // the thematic route "Metals" [2, 6, 4] ends on a panorama that has a next arrow
        home.findViewById(R.id.LayoutMenuTematico).performClick();
        ((ViewGroup) home.findViewById(R.id.LayoutTematico)).getChildAt(0).findViewById(R.id.LayoutTema).performClick();
        // Panorama 2 opens the thematic route with no previous arrow, though it had one in the
        // free route, so the arrows follow the position in the current route.
        muestra(home, 2, "poi=1 next=1 prev=0");
        Tour.tap(marcadores(home, R.drawable.direccion_naranja).get(0));
        // Each tap on the next arrow moves one position along the route: first to 6, then to 4.
        muestra(home, 6, "poi=1 next=1 prev=1");
        Tour.tap(marcadores(home, R.drawable.direccion_naranja).get(0));
        muestra(home, 4, "poi=1 next=1 prev=1");
        // The route ends on 4, which still shows a next arrow. Tapping it wraps to the start, 2,
        // which again has no previous arrow.
        Tour.tap(marcadores(home, R.drawable.direccion_naranja).get(0));
        muestra(home, 2, "poi=1 next=1 prev=0");
        // Walking the route leaves the list exactly as the menu set it.
        assertEquals(Arrays.asList(2, 6, 4), home.recorrido);
    }

    @Test
    public void thePoiToggleHidesAndShowsThePoiMarkersOnly() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // The markers are awaited first, so the toggle acts on a panorama that is fully shown.
        muestra(home, 1, "poi=2 next=1 prev=0");
        // The first press hides the two POI markers, while the next arrow stays in place.
        home.findViewById(R.id.bPoi).performClick();
        Tour.waitFor("the POI markers hidden", () -> marcadores(home, R.drawable.hotspot).isEmpty());
        assertEquals(1, marcadores(home, R.drawable.direccion_naranja).size());
        home.findViewById(R.id.bPoi).performClick();
        Tour.waitFor("the POI markers shown", () -> marcadores(home, R.drawable.hotspot).size() == 2);
        assertEquals(1, marcadores(home, R.drawable.direccion_naranja).size());
        // Through both presses the arrows stay as they were: one next arrow and no previous arrow.
        assertTrue(marcadores(home, R.drawable.direccion_blanca).isEmpty());
    }

    @Test
    public void aSecondPressDuringTheFadeMovesNoFurther() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // Opens the bar with a tap at the button's centre, not with performClick.
        Tour.tap(home.findViewById(R.id.bOpcionesNavegacion));
        View siguiente = home.findViewById(R.id.LayoutNavegacion).findViewById(R.id.bSiguiente);
        Tour.waitFor("the navigation bar", siguiente::isShown);
        // two presses, both in before the main thread runs the first one's fade
        int[] at = new int[2];
        // The presses land 5 px in from the button's top-left corner in window coordinates.
        siguiente.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // All four events are dispatched without idling the main looper between them, so the
        // second press arrives while the first move is still pending.
        for (int accion : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            siguiente.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, accion, at[0] + 5, at[1] + 5, 0));
        }
        // Only one step is taken: panorama 2 at position 1, not panorama 3 at position 2.
        muestra(home, 2, "poi=1 next=1 prev=1");
        assertEquals(1, home.pos_recorrido);
    }

    @Test
    public void aLoadThatCannotFinishEndsAndTheTourGoesOn() throws Exception {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        View barra = home.findViewById(R.id.LayoutNavegacion);

        // the backend fails: the faces of 2 and its POIs do not come, and a marker tap shows nothing
        ImageLoader.getInstance().clearMemoryCache();
        // Both image caches are emptied, so the faces of panorama 2 must be fetched again from the
        // failing server.
        ImageLoader.getInstance().clearDiskCache();
        // The backend is stopped first so that its port is free for the failing server.
        Tour.stopBackend();
        // Binds to the backend's port on 127.0.0.1. Every path gets a 503 with a short text body.
        HttpServer caido = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(BuildConfig.BACKEND_URL).getPort()), 0);
        caido.createContext("/", e -> {
            byte[] texto = "Service unavailable".getBytes();
            e.sendResponseHeaders(503, texto.length);
            e.getResponseBody().write(texto);
            // Closing the exchange ends the response.
            e.close();
        });
        caido.start();
        try {
            barra.findViewById(R.id.bSiguiente).performClick();
            // The position moves to 1, but panorama 1 stays shown, no load is left running, and
            // infoHotSpots is null.
            Tour.waitFor("the load of 2 given up", () -> home.pos_recorrido == 1 && !home.enproceso && home.infoHotSpots == null);
            assertEquals(1, home.panorama_actual);
            // With infoHotSpots null, a tap on one of panorama 1's POI markers opens no popup
            // window.
            Tour.tap(marcadores(home, R.drawable.hotspot).get(0));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the port bound.
            caido.stop(0);
        }
        // With the backend back, next moves from position 1 to position 2, which is panorama 3.
        Tour.startBackend();
        barra.findViewById(R.id.bSiguiente).performClick();
        Tour.waitFor("panorama 3", () -> home.panorama_actual == 3 && !home.enproceso);

        // a route naming a panorama that the panorama list lacks
        home.recorrido = new ArrayList<>(Arrays.asList(1, 2, 3, 99));
        // Next moves from position 2 to 99, which the panorama list lacks. The position becomes 3
        // while panorama 3 stays shown.
        barra.findViewById(R.id.bSiguiente).performClick();
        Tour.waitFor("the load of 99 given up", () -> home.pos_recorrido == 3 && !home.enproceso);
        assertEquals(3, home.panorama_actual);
    }

    /** Waits until panorama nid is the one shown with the given markers. */
    private static void muestra(HomeActivity home, int nid, String estado) {
        // The three counts are joined in the same form as estado and compared as strings. The wait
        // fails with estado in its message once Tour.waitFor's step limit passes.
        Tour.waitFor("panorama " + nid + " with " + estado, () -> home.panorama_actual == nid && !home.enproceso
                && estado.equals("poi=" + marcadores(home, R.drawable.hotspot).size()
                        + " next=" + marcadores(home, R.drawable.direccion_naranja).size()
                        + " prev=" + marcadores(home, R.drawable.direccion_blanca).size()));
    }

    private static ViewGroup vista(HomeActivity home) {
        // The panorama view is content_view's first child. Its child 0 is the face image, and the
        // markers follow from child 1.
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.content_view)).getChildAt(0);
    }

    /** The face shown, checked to be the front one (images[2]) of the panorama loaded. */
    private static Bitmap caraFrontal(HomeActivity home) {
        // The bitmap must be the same object as a memory-cache entry for images.get(2)'s uri, so
        // an equal bitmap decoded separately does not match.
        Bitmap cara = ((BitmapDrawable) ((ImageView) vista(home).getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(MemoryCacheUtils.findCachedBitmapsForImageUri(home.panorama.images.get(2).uri,
                ImageLoader.getInstance().getMemoryCache()).stream().anyMatch(b -> b == cara));
        return cara;
    }

    /** The markers whose image was made from the given drawable (through copies and rotations). */
    private static List<View> marcadores(HomeActivity home, int drawable) {
        ViewGroup vista = vista(home);
        List<View> lista = new ArrayList<>();
        for (int i = 1; i < vista.getChildCount(); i++) {
            // Each marker's view carries its PLHotspot as its tag.
            Bitmap b = ((PLHotspot) vista.getChildAt(i).getTag()).getImage().getBitmap();
            while (shadowOf(b).getCreatedFromBitmap() != null) b = shadowOf(b).getCreatedFromBitmap();
            // The loop walks back through copies and rotations to the first bitmap, whose resource
            // id gives the marker's kind.
            if (shadowOf(b).getCreatedFromResId() == drawable) lista.add(vista.getChildAt(i));
        }
        return lista;
    }
}
