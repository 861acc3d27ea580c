/*
 * Tests of the POI search panel on the home activity. Helpers open the panel, type a query and
 * press the magnifier, then wait for the spinner to hide and the result count to show. They then
 * read each result row as section text, a bar, and element text. Tapping a result loads its
 * panorama and opens the POI panel, and a result found only in a thematic route switches to that
 * route. Other checks cover the level filters and rebuilding the panel's view.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The POI search, its filters, and a result opening its panorama and POI panel. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void aResultLoadsItsPanoramaAndOpensItsPoi() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        FragBusqueda busqueda = abre(home);
        busca(busqueda, "river");
        // The count line is checked as displayed text.
        assertEquals("3 results found", texto(busqueda.v, R.id.textoresultados));
        // Rows are flattened to "element|section" by filas.
        assertEquals(Arrays.asList("Flint axe|Prehistory - Palaeolithic", "Shell necklace|Prehistory - Neolithic",
                "Iron sword|Ancient Age - Iberians"), filas(busqueda));

        // The third row, Iron sword, belongs to panorama 4 and POI 1005.
        fila(busqueda, 2).performClick();
        abierto(home, 4);
        assertEquals(1005, home.fraghotspot.infoHotSpot.nid);
        assertTrue(home.findViewById(R.id.LayoutHotspot).isShown());
        // Opening a result also closes the search panel.
        Tour.waitFor("the search closed", () -> !home.findViewById(R.id.LayoutBusqueda).isShown());
    }

    @Test
    public void filtersNoResultsClearAndAnEmptyQuery() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        FragBusqueda busqueda = abre(home);
        // an empty query starts no search
        busqueda.v.findViewById(R.id.bLupa).performClick();
        assertEquals(View.GONE, busqueda.progressBusqueda.getVisibility());
        assertEquals(View.GONE, busqueda.v.findViewById(R.id.textoresultados).getVisibility());

        busca(busqueda, "zzz");
        assertEquals("No results found", texto(busqueda.v, R.id.textoresultados));
        // With no results the list is hidden and only the count line shows.
        assertEquals(View.GONE, busqueda.v.findViewById(R.id.ListaResultados).getVisibility());
        // Clearing empties the field and hides the count again.
        busqueda.v.findViewById(R.id.bBorrar).performClick();
        assertEquals("", texto(busqueda.v, R.id.editBuscar));
        assertEquals(View.GONE, busqueda.v.findViewById(R.id.textoresultados).getVisibility());

        busqueda.v.findViewById(R.id.LayoutBusquedaEspecifica).performClick();
        assertTrue(busqueda.expandable_layout_busqueda.isExpanded());
        MaterialSpinner nivel1 = busqueda.v.findViewById(R.id.spinnernivel1);
        MaterialSpinner nivel2 = busqueda.v.findViewById(R.id.spinnernivel2);
        // Picking a level-1 section fills level 2 with None plus that section's subsections.
        elige(nivel1, "Prehistory");
        assertEquals(Arrays.asList("None", "Palaeolithic", "Neolithic"), nivel2.getItems());
        busca(busqueda, "river");
        // The level-1 filter drops the Ancient Age result.
        assertEquals(Arrays.asList("Flint axe|Prehistory - Palaeolithic", "Shell necklace|Prehistory - Neolithic"),
                filas(busqueda));
        elige(nivel2, "Palaeolithic");
        busca(busqueda, "river");
        // The level-2 filter narrows it to the Palaeolithic row.
        assertEquals(Arrays.asList("Flint axe|Prehistory - Palaeolithic"), filas(busqueda));

        // a result in the panorama on screen still opens its POI
        fila(busqueda, 0).performClick();
        // Panorama 1 is already current, so only the POI panel has to open.
        abierto(home, 1);
        assertEquals(1001, home.fraghotspot.infoHotSpot.nid);
    }

    @Test
    public void aResultOutsideTheFreeRouteSelectsTheThematicRouteHoldingIt() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        FragBusqueda busqueda = abre(home);
        // Copper only matches a POI that the test expects on the first thematic route, not on the
        // free route.
        busca(busqueda, "copper");
        assertEquals(Arrays.asList("Copper statue|Prehistory - Neolithic"), filas(busqueda));
        fila(busqueda, 0).performClick();
        abierto(home, 6);
        assertEquals(1007, home.fraghotspot.infoHotSpot.nid);
        // The first thematic route becomes current, with panorama 6 at index 1 of [2, 6, 4].
        assertEquals(Arrays.asList(2, 6, 4), home.recorrido);
        assertEquals(1, home.pos_recorrido);
        assertFalse(home.es_libre);
        assertEquals(0, home.tema_seleccionado);
    }

    @Test
    public void aNewViewOfThePanelIsBuiltAlsoWithoutAStoredGuide() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        FragBusqueda busqueda = abre(home);
        // the panel's view made again, as on the way back from a back stack: it searches
        nuevaVista(home, busqueda);
        busca(busqueda, "river");
        assertEquals("3 results found", texto(busqueda.v, R.id.textoresultados));

        // with no guide stored, level 1 offers only "None"
        home.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().remove("guiacompleta").commit();
        nuevaVista(home, busqueda);
        // Without the guide the section spinner has nothing but its None entry.
        assertEquals(Arrays.asList("None"), ((MaterialSpinner) busqueda.v.findViewById(R.id.spinnernivel1)).getItems());
    }

    /**
     * Detaching and attaching with commitNow runs both steps synchronously, so the fragment builds
     * its view again before the assertion that the view object changed.
     */
    private static void nuevaVista(HomeActivity home, FragBusqueda busqueda) {
        View antes = busqueda.v;
        home.getSupportFragmentManager().beginTransaction().detach(busqueda).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(busqueda).commitNow();
        assertTrue(busqueda.v != antes);
    }

    /**
     * Opens the search and returns the fragment once its view exists; also asserts that the
     * container is shown.
     */
    private static FragBusqueda abre(HomeActivity home) {
        home.findViewById(R.id.bBuscar).performClick();
        Tour.waitFor("the search panel", () -> home.fragBusqueda != null && home.fragBusqueda.v != null);
        assertTrue(home.findViewById(R.id.LayoutBusqueda).isShown());
        return home.fragBusqueda;
    }

    /** Waits for the panorama and the POI panel that a result opens. */
    private static void abierto(HomeActivity home, int nid) {
        Tour.waitFor("panorama " + nid + " and its POI panel", () -> home.panorama_actual == nid && !home.enproceso
                && home.fraghotspot != null && home.fraghotspot.view != null);
    }

    /**
     * Waits for the progress bar to hide and the count to show, so it only fits queries that
     * produce a count.
     */
    private static void busca(FragBusqueda busqueda, String consulta) {
        ((EditText) busqueda.v.findViewById(R.id.editBuscar)).setText(consulta);
        busqueda.v.findViewById(R.id.bLupa).performClick();
        Tour.waitFor("the results of " + consulta, () -> busqueda.progressBusqueda.getVisibility() == View.GONE
                && busqueda.v.findViewById(R.id.textoresultados).getVisibility() == View.VISIBLE);
    }

    /** Taps the entry of the spinner's drop-down list that shows the given text. */
    private static void elige(MaterialSpinner spinner, String texto) {
        // The drop-down list is filled by expanding the spinner, so expand comes first.
        spinner.expand();
        ListView lista = spinner.getListView();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i).toString().equals(texto)) {
                // The clicked view is null because only the position and id reach the listener;
                // the spinner text must then match.
                lista.performItemClick(null, i, i);
                assertEquals(texto, spinner.getText().toString());
                return;
            }
        }
        throw new AssertionError("no entry " + texto);
    }

    /**
     * Builds a fresh row from the adapter with no recycled view; clicks on it go to its own
     * listeners, not through the ListView.
     */
    private static View fila(FragBusqueda busqueda, int posicion) {
        ListView lista = busqueda.v.findViewById(R.id.ListaResultados);
        return lista.getAdapter().getView(posicion, null, lista);
    }

    /**
     * One "element|section" string per adapter position, in list order.
     */
    private static List<String> filas(FragBusqueda busqueda) {
        ListAdapter adaptador = ((ListView) busqueda.v.findViewById(R.id.ListaResultados)).getAdapter();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < adaptador.getCount(); i++) {
            View fila = fila(busqueda, i);
            filas.add(texto(fila, R.id.textoseccion) + "|" + texto(fila, R.id.textoelemento));
        }
        return filas;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
