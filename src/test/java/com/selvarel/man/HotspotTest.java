/*
 * Robolectric tests of the POI parts of HomeActivity on panorama 1, whose data must hold POIs 1001
 * and 1002. The first test taps empty screen, where no balloon may open, then each small marker,
 * checking that its balloon opens across it. It then follows the first balloon into the panel, its
 * texts, its two-page pager and its close. The second blanks a room colour in the stored guide
 * JSON and checks that the panel and map still work. The third checks that the Ceres link shows
 * only for POI 1001, opens its address and explains itself in a balloon.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.panoramagl.hotspots.PLHotspot;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POI marker, its balloon and its panel (texts, pager, Ceres link). */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void aTappedPoiMarkerShowsItsBalloonBesideItAndTheBalloonOpensThePanel() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        Tour.waitFor("the POIs of panorama 1", () -> home.infoHotSpots != null && marcadoresPoi(home).size() == 2);
        View pantalla = home.getWindow().getDecorView();
        // A tap in the middle of the screen hits no marker, so no popup window may exist yet.
        Tour.tap(pantalla, pantalla.getWidth() / 2f, pantalla.getHeight() / 2f);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // each marker's balloon opens at it: its top edge at the marker's height, across its centre
        PopupWindow globo = null;
        for (View marcador : marcadoresPoi(home)) {
            // The previous balloon is dismissed first, so the next one is a new window that
            // ultimoGlobo can tell apart.
            if (globo != null) globo.dismiss();
            Tour.tap(marcador);
            globo = ultimoGlobo(globo);
            Rect m = enPantalla(marcador);
            Rect g = enPantalla(globo.getContentView());
            // The balloon's top must lie within the marker's vertical span, and the balloon must
            // straddle the marker's centre line; on failure the message prints both rects.
            assertTrue(m + " / " + g, g.top >= m.top && g.top <= m.bottom && g.left <= m.centerX() && g.right >= m.centerX());
        }
        globo.dismiss();
        Tour.tap(marcadoresPoi(home).get(0));
        globo = ultimoGlobo(globo);
        // The balloon joins section and room with non-breaking spaces around the dash. The panel
        // below uses ordinary spaces and puts the room in its own view.
        assertEquals("Palaeolithic\u00a0\u00a0-\u00a0\u00a0Room 1", texto(globo.getContentView(), R.id.textoSeccion));
        assertEquals("Flint axe", texto(globo.getContentView(), R.id.textoTitulo));

        Tour.tap(globo.getContentView());
        // globo is reassigned above, so it is not effectively final; the lambda needs this final
        // copy instead.
        PopupWindow abierto = globo;
        Tour.waitFor("the balloon to close", () -> !abierto.isShowing());
        View panel = panel(home);
        assertTrue(home.findViewById(R.id.LayoutHotspot).isShown());
        assertEquals("Palaeolithic  -", texto(panel, R.id.textoSeccion));
        assertEquals("Room 1", texto(panel, R.id.textoSala));
        assertEquals("Flint axe", texto(panel, R.id.textoTitulo));
        assertEquals("Carved axe, found on the river bank.", texto(panel, R.id.textoContenido));

        // one image and one video: the counter and the arrows follow the page
        assertEquals("1 of 2", texto(panel, R.id.textoposicion));
        // On the first page the back arrow is hidden; on the last page the forward arrow is.
        assertEquals(View.GONE, panel.findViewById(R.id.bAnterior).getVisibility());
        panel.findViewById(R.id.bSiguiente).performClick();
        Tour.waitFor("page 2", () -> "2 of 2".equals(texto(panel, R.id.textoposicion)));
        assertEquals(View.GONE, panel.findViewById(R.id.bSiguiente).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.bAnterior).getVisibility());
        panel.findViewById(R.id.bAnterior).performClick();
        Tour.waitFor("page 1", () -> "1 of 2".equals(texto(panel, R.id.textoposicion)));

        // the pages go with the panel that holds them
        Tour.tap(panel.findViewById(R.id.bCerrar));
        Tour.waitFor("the panel removed", () -> home.getSupportFragmentManager().findFragmentByTag("fragment") == null);
        // Once the fragment tagged "fragment" is gone, no PaginaImagenFragment may remain in the
        // activity's fragment manager.
        assertTrue(home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PaginaImagenFragment));
    }

    @Test
    public void aRoomWithoutColourStillShowsItsPanel() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        SharedPreferences preferencias = home.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // Rewrites the stored guide JSON so the room coloured #C0392B has an empty colour. commit
        // writes synchronously, before the POIs are awaited.
        preferencias.edit().putString("guiacompleta", preferencias.getString("guiacompleta", "")
                .replace("\"color\":\"#C0392B\"", "\"color\":\"\"")).commit();
        Tour.waitFor("the POIs of panorama 1", () -> home.infoHotSpots != null);
        home.LanzaDirectoHotspot(1001, 1);
        View panel = panel(home);
        assertEquals("Palaeolithic  -", texto(panel, R.id.textoSeccion));
        assertEquals("Room 1", texto(panel, R.id.textoSala));
        // the map marks that room all the same
        home.findViewById(R.id.bMapa).performClick();
        Tour.waitFor("the map", () -> home.fragMapa != null && home.fragMapa.view != null);
        assertEquals(View.VISIBLE, home.fragMapa.view.findViewById(R.id.imagenpersona0).getVisibility());
    }

    @Test
    public void theCeresLinkShowsOnlyForAPoiWithAShowcaseEntry() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        Tour.waitFor("the POIs of panorama 1", () -> home.infoHotSpots != null);
        home.LanzaDirectoHotspot(1002, 1);
        // POI 1002 has no showcase entry, so its link row is GONE, which takes no space, rather
        // than INVISIBLE.
        assertEquals(View.GONE, panel(home).findViewById(R.id.LayoutCeres).getVisibility());

        home.LanzaDirectoHotspot(1001, 1);
        View panel = panel(home);
        View ceres = panel.findViewById(R.id.LayoutCeres);
        assertEquals(View.VISIBLE, ceres.getVisibility());
        assertEquals("See more in the database", texto(panel, R.id.textovercontenido));
        ceres.performClick();
        Intent pagina = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        // For POI 1001 the address is BuildConfig.BACKEND_URL followed by /ceres/1001.
        assertEquals(BuildConfig.BACKEND_URL + "/ceres/1001", pagina.getDataString());

        // The latest popup before the info tap is kept, so the wait below only accepts a new
        // window.
        PopupWindow anterior = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        panel.findViewById(R.id.bInfoCeres).performClick();
        PopupWindow aviso = ultimoGlobo(anterior);
        // The notice is a skydoves balloon, so its text sits in that library's balloon_text view.
        assertEquals("Access to the ceres.es database", texto(aviso.getContentView(), com.skydoves.balloon.R.id.balloon_text));
    }

    /** The POI markers of the panorama shown (the small ones). */
    private static List<View> marcadoresPoi(HomeActivity home) {
        // The first child of content_view is taken as the panorama view.
        ViewGroup vista = (ViewGroup) ((ViewGroup) home.findViewById(R.id.content_view)).getChildAt(0);
        List<View> lista = new ArrayList<>();
        // Child 0 is skipped; each remaining child carries its PLHotspot as its tag.
        for (int i = 1; i < vista.getChildCount(); i++) {
            // A hotspot narrower than 0.02 counts as a POI marker, and wider ones are left out. A
            // child with no tag would throw NullPointerException here.
            if (((PLHotspot) vista.getChildAt(i).getTag()).getWidth() < 0.02f) lista.add(vista.getChildAt(i));
        }
        return lista;
    }

    private static Rect enPantalla(View vista) {
        int[] at = new int[2];
        // Screen coordinates, so the marker and the balloon, which live in different windows,
        // compare in one frame.
        vista.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + vista.getWidth(), at[1] + vista.getHeight());
    }

    /** Waits for a balloon other than the given one to show. */
    private static PopupWindow ultimoGlobo(PopupWindow distinto) {
        Tour.waitFor("a balloon", () -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The != check compares identity, so the same window shown again would not count as a
            // new balloon.
            return p != null && p != distinto && p.isShowing();
        });
        // Reads the latest popup again after the wait, since the condition held for it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Waits for the POI panel's view. */
    private static View panel(HomeActivity home) {
        // Waits until the panel fragment exists, has a view and that view is shown, so a detached
        // or hidden view is never returned.
        Tour.waitFor("the POI panel", () -> home.fraghotspot != null && home.fraghotspot.getView() != null
                && home.fraghotspot.getView().isShown());
        return home.fraghotspot.getView();
    }

    private static String texto(View vista, int id) {
        // Throws NullPointerException when the id is absent and ClassCastException when it is not
        // a TextView.
        return ((TextView) vista.findViewById(id)).getText().toString();
    }
}
