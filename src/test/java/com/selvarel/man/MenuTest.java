/*
 * Side-menu tests on the home activity. Rows are matched by the text of their textoelemento view.
 * Each tap on a section or route is followed by waiting until the expected panorama id is current
 * and loading has finished. Assertions then check the route list, the position in it, the
 * highlight colour and the expanded state of the two headers. A last test sends touch events at
 * fixed points to close the menu and the map.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu of the free and thematic routes. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void freeRouteSectionsJumpToTheirPanoramas() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        home.findViewById(R.id.bMenu).performClick();
        assertTrue(home.findViewById(R.id.LayoutMenu).isShown());
        home.findViewById(R.id.LayoutMenuLibre).performClick();
        // Tapping the free header expands its list.
        assertTrue(((ExpandableLayout) home.findViewById(R.id.expandable_layout_libre)).isExpanded());

        // the active section is highlighted and lists its subsections
        LinearLayout libre = home.findViewById(R.id.LayoutLibre);
        // The list shows the top-level sections plus the subsections of the active one,
        // Prehistory, here.
        assertEquals(Arrays.asList("Prehistory", "Palaeolithic", "Neolithic", "Ancient Age"), textos(libre));
        int resalte = Color.parseColor(home.color_nivel);
        assertEquals(resalte, fila(libre, "Prehistory").getCurrentTextColor());
        assertEquals(resalte, fila(libre, "Palaeolithic").getCurrentTextColor());
        // Only the active section and subsection take the level colour; Neolithic is a sibling and
        // stays plain.
        assertFalse(resalte == fila(libre, "Neolithic").getCurrentTextColor());

        fila(libre, "Ancient Age").performClick();
        carga(home, 4);
        // Loading panorama 4 swaps the listed subsections for those of Ancient Age.
        assertEquals(Arrays.asList("Prehistory", "Ancient Age", "Iberians", "Rome"), textos(libre));
        fila(libre, "Rome").performClick();
        carga(home, 5);
        // Rome is panorama 5, at index 4 of the free route 1 to 5.
        assertEquals(4, home.pos_recorrido);

        home.findViewById(R.id.LayoutMenuLibre).performClick();
        // A second tap on the same header collapses it.
        assertFalse(((ExpandableLayout) home.findViewById(R.id.expandable_layout_libre)).isExpanded());
    }

    @Test
    public void aThematicRouteReplacesTheRouteAndTheFreeHeaderBringsItBack() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        home.findViewById(R.id.bMenu).performClick();
        home.findViewById(R.id.LayoutMenuTematico).performClick();
        ExpandableLayout tematico = home.findViewById(R.id.expandable_layout_tematico);
        assertTrue(tematico.isExpanded());
        // Expanding the thematic header collapses the free one.
        assertFalse(((ExpandableLayout) home.findViewById(R.id.expandable_layout_libre)).isExpanded());
        LinearLayout rutas = home.findViewById(R.id.LayoutTematico);
        assertEquals(2, rutas.getChildCount());
        assertEquals("Metals", ((TextView) rutas.getChildAt(0).findViewById(R.id.textoelemento)).getText().toString());
        assertEquals("Art", ((TextView) rutas.getChildAt(1).findViewById(R.id.textoelemento)).getText().toString());

        rutas.getChildAt(0).findViewById(R.id.LayoutTema).performClick();
        carga(home, 2);
        assertEquals(Arrays.asList(2, 6, 4), home.recorrido);
        // The chosen route's sections are listed in a nested LayoutListaTema inside the thematic
        // list.
        LinearLayout secciones = home.findViewById(R.id.LayoutTematico).findViewById(R.id.LayoutListaTema);
        assertEquals(Arrays.asList("Prehistory", "Palaeolithic", "Neolithic", "Ancient Age"), textos(secciones));

        fila(secciones, "Neolithic").performClick();
        carga(home, 6);
        // Neolithic maps to panorama 6, at index 1 of [2, 6, 4].
        assertEquals(1, home.pos_recorrido);

        home.findViewById(R.id.LayoutMenuTematico).performClick();
        assertFalse(tematico.isExpanded());
        home.findViewById(R.id.LayoutMenuLibre).performClick();
        // Tapping the free header leaves the thematic route and reloads panorama 1 with the full
        // free route.
        carga(home, 1);
        assertTrue(home.es_libre);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), home.recorrido);
    }

    @Test
    public void aPressOutsideTheOpenMenuOrMapClosesIt() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // Window width in pixels, used to aim a press near the right edge, away from the menu.
        int ancho = home.getWindow().getDecorView().getWidth();
        home.findViewById(R.id.bMenu).performClick();
        Tour.idle(400);
        // Idles of 400 ms let the menu finish animating before and after each press; a press at x
        // = 10 keeps it open, while one at width minus 5 closes it.
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        Tour.idle(400);
        assertTrue("a press on the menu keeps it", home.findViewById(R.id.LayoutMenu).isShown());
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ancho - 5, 300, 0));
        Tour.idle(400);
        assertFalse(home.findViewById(R.id.LayoutMenu).isShown());

        home.findViewById(R.id.bMapa).performClick();
        Tour.idle(600);
        // A press at the top-left corner lies outside the open map and closes it.
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Tour.idle(600);
        assertFalse(home.findViewById(R.id.LayoutMapa).isShown());
    }

    /**
     * Waits for both the panorama id and the end of loading, since the id alone can change before
     * the panorama is ready.
     */
    private static void carga(HomeActivity home, int nid) {
        Tour.waitFor("panorama " + nid, () -> home.panorama_actual == nid && !home.enproceso);
    }

    private static List<String> textos(LinearLayout lista) {
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos.add(((TextView) lista.getChildAt(i).findViewById(R.id.textoelemento)).getText().toString());
        }
        return textos;
    }

    /**
     * Fails the test with the missing text instead of returning null.
     */
    private static TextView fila(LinearLayout lista, String texto) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView fila = lista.getChildAt(i).findViewById(R.id.textoelemento);
            if (fila.getText().toString().equals(texto)) return fila;
        }
        throw new AssertionError("no row " + texto);
    }
}
