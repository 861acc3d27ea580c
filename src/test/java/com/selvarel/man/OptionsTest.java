/*
 * Tests of the language and font-size controls of the home activity. A tap stores the choice in
 * the shared preferences and relabels or resizes the menu and any open map or POI panel. Two tests
 * use tablet qualifiers: the options bar is shown from the start and marks the stored choices. The
 * last test presses buttons through Tour.tap and closes each panel with its own button while the
 * bar stays up.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Language and font size, stored and applied to the menu; the options bar on tablets. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * The same preferences file the app stores idioma and tam in; one test also seeds it before
     * launch.
     */
    private final SharedPreferences preferencias = RuntimeEnvironment.getApplication()
            .getSharedPreferences("preferencias", Context.MODE_PRIVATE);

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void languageAndFontSizeAreStoredAndAppliedToTheMenu() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        View barra = home.findViewById(R.id.LayoutOpciones2);
        // On the default screen the bar is hidden until bMasOpciones is tapped.
        assertFalse(barra.isShown());
        home.findViewById(R.id.bMasOpciones).performClick();
        assertTrue(barra.isShown());

        // The language is stored as a code, and the menu is relabelled at once without a restart.
        home.findViewById(R.id.bIdiomaES).performClick();
        assertEquals("es", preferencias.getString("idioma", ""));
        TextView libre = home.findViewById(R.id.textorecorridolibre);
        assertEquals("Recorrido libre", libre.getText().toString());
        LinearLayout secciones = home.findViewById(R.id.LayoutLibre);
        assertEquals("Prehistoria", texto(secciones, 0).getText().toString());
        assertEquals("Paleolítico", texto(secciones, 1).getText().toString());

        home.findViewById(R.id.bFuente3).performClick();
        assertEquals(HomeActivity.tam_3, preferencias.getInt("tam", 0));
        // Float sizes compared with a 0.01 tolerance; the header takes the chosen size.
        assertEquals(HomeActivity.tam_3, libre.getTextSize(), 0.01f);
        // Section rows get the size minus 2 and subsection rows minus 4, so tam_3 gives three
        // steps.
        assertEquals(HomeActivity.tam_3 - 2, texto(secciones, 0).getTextSize(), 0.01f);
        assertEquals(HomeActivity.tam_3 - 4, texto(secciones, 1).getTextSize(), 0.01f);
        home.findViewById(R.id.bFuente1).performClick();
        assertEquals(HomeActivity.tam_1, preferencias.getInt("tam", 0));
        // Switching back to tam_1 keeps the same minus-2 offset for section rows.
        assertEquals(HomeActivity.tam_1 - 2, texto(secciones, 0).getTextSize(), 0.01f);

        home.findViewById(R.id.bIdiomaEN).performClick();
        assertEquals("en", preferencias.getString("idioma", ""));
        assertEquals("Free route", libre.getText().toString());
        assertEquals("Prehistory", texto(secciones, 0).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheBarShowsTheStoredChoicesAndALanguageChangeRedrawsOpenPanels() {
        // commit writes synchronously, so the stored choices are in place before the home activity
        // reads them.
        preferencias.edit().putString("idioma", "es").putInt("tam", HomeActivity.tam_1).commit();
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // On a tablet the bar is shown without pressing bMasOpciones.
        assertTrue(home.findViewById(R.id.LayoutOpciones2).isShown());
        int resalte = Color.parseColor(home.color_nivel);
        assertEquals(resalte, ((TextView) home.findViewById(R.id.bIdiomaES)).getCurrentTextColor());
        assertEquals(resalte, ((TextView) home.findViewById(R.id.bFuente1)).getCurrentTextColor());
        // Unselected options are white, the selected ones take the level colour.
        assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.bFuente2)).getCurrentTextColor());
        TextView seccion = texto(home.findViewById(R.id.LayoutLibre), 0);
        assertEquals("Prehistoria", seccion.getText().toString());
        assertEquals(HomeActivity.tam_1 - 2, seccion.getTextSize(), 0.01f);

        home.findViewById(R.id.bMapa).performClick();
        Tour.waitFor("the map", () -> home.fragMapa != null && home.fragMapa.view != null);
        // While the map is open, its button is hidden.
        assertEquals(View.GONE, home.bMapa.getVisibility());
        TextView planta = home.fragMapa.view.findViewById(R.id.textoPlanta0);
        assertEquals("Planta 0", planta.getText().toString());
        home.findViewById(R.id.bIdiomaEN).performClick();
        // The open map's floor label follows the language change without being reopened.
        assertEquals("Floor 0", planta.getText().toString());

        // an open POI panel too
        home.fragMapa.view.findViewById(R.id.bCerrarMapa).performClick();
        Tour.waitFor("the map closed", () -> home.findViewById(R.id.LayoutMapa).getVisibility() == View.GONE);
        home.findViewById(R.id.bBuscar).performClick();
        Tour.waitFor("the search panel", () -> home.fragBusqueda != null && home.fragBusqueda.v != null);
        ((EditText) home.fragBusqueda.v.findViewById(R.id.editBuscar)).setText("river");
        home.fragBusqueda.v.findViewById(R.id.bLupa).performClick();
        ListView lista = home.fragBusqueda.v.findViewById(R.id.ListaResultados);
        Tour.waitFor("the results", () -> lista.getVisibility() == View.VISIBLE);
        lista.getAdapter().getView(0, null, lista).performClick();
        Tour.waitFor("the POI panel", () -> home.fraghotspot != null && home.fraghotspot.view != null
                && home.findViewById(R.id.LayoutHotspot).isShown());
        TextView titulo = home.fraghotspot.view.findViewById(R.id.textoTitulo);
        TextView vercontenido = home.fraghotspot.view.findViewById(R.id.textovercontenido);
        assertEquals("Flint axe", titulo.getText().toString());
        home.findViewById(R.id.bIdiomaES).performClick();
        assertEquals("Hacha de sílex", titulo.getText().toString());
        // The view-content link takes the vercontenido string after the switch to Spanish.
        assertEquals(home.getString(R.string.vercontenido), vercontenido.getText().toString());
    }

    /** The bar stays shown on tablets: what a user presses on an open panel lies clear of it. */
    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void onATabletTheOpenPanelsCloseByTouchWhileTheOptionsBarShows() {
        // The wide, short screen from the Config qualifier uses the tablet layout, so the bar is
        // visible throughout.
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        assertTrue(home.findViewById(R.id.LayoutOpciones2).isShown());

        Tour.tap(home.bMapa);
        Tour.waitFor("the map", () -> home.fragMapa != null && home.fragMapa.view != null);
        // Waits for the panel to finish opening before the next press.
        Tour.idle(600);
        Tour.tap(home.findViewById(R.id.bIdiomaEN));
        assertEquals("Floor 0", ((TextView) home.fragMapa.view.findViewById(R.id.textoPlanta0)).getText().toString());
        cierra(home, home.fragMapa.view.findViewById(R.id.bCerrarMapa), R.id.LayoutMapa);

        Tour.tap(home.findViewById(R.id.bInfo));
        Tour.waitFor("the info panel", () -> home.findViewById(R.id.bCerrarInfo) != null);
        Tour.idle(600);
        cierra(home, home.findViewById(R.id.bCerrarInfo), R.id.LayoutInfo);

        // Opens the POI panel for POI 1001, the one SearchTest reaches in panorama 1, without a
        // search.
        home.LanzaDirectoHotspot(1001, 1);
        Tour.waitFor("the POI panel", () -> home.fraghotspot != null && home.fraghotspot.view != null);
        Tour.idle(600);
        Tour.tap(home.findViewById(R.id.bFuente3));
        // A size change made while a POI panel is open is still stored.
        assertEquals(HomeActivity.tam_3, preferencias.getInt("tam", 0));
        cierra(home, home.fraghotspot.view.findViewById(R.id.bCerrar), R.id.LayoutHotspot);
        // Closing the panels leaves the bar on screen.
        assertTrue(home.findViewById(R.id.LayoutOpciones2).isShown());
    }

    /**
     * Presses the panel's close button and waits until the panel container is GONE.
     */
    private static void cierra(HomeActivity home, View boton, int panel) {
        Tour.tap(boton);
        Tour.waitFor("the panel closed by " + boton, () -> home.findViewById(panel).getVisibility() == View.GONE);
    }

    /**
     * The text view of the given row in a menu list; the row index is the menu order.
     */
    private static TextView texto(LinearLayout lista, int fila) {
        return lista.getChildAt(fila).findViewById(R.id.textoelemento);
    }
}
