/*
 * Checks the analytics events that the tour logs. Events are read back from Robolectric's
 * ShadowLog under the FirebaseAnalytics tag, with the "logEvent: " prefix cut off. Each test
 * enters the tour as a returning visitor and drives the UI. Before each action it records how many
 * events exist, then compares only the events logged after that count. The first test shows that
 * route, level and room events come only when they change, while a panorama event comes on every
 * move. The second test covers the search, POI and Ceres events.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The statistics events sent through the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * These are the free route's parameters, and its route name is a single space. The closing
     * brace is left out and is added after each use.
     */
    private static final String LIBRE = "route_name= , route_type=Recorrido libre";

    @After
    public void stopBackend() {
        // Runs after every test, passing or failing, so that the next test's Tour.tour can start
        // the backend again.
        Tour.stopBackend();
    }

    @Test
    public void panoramaLoadsLogRouteLevelAndRoomOnlyWhenTheyChange() {
        // Must run before Tour.tour starts the activities, since it stores vertutorial as false in
        // the preferences.
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // This is the full sequence from entering the tour. A screen view and visit_route come for
        // the free route, then a screen view and visit_level for the section, then visit_room,
        // then the first visit_panorama. Level names stay Spanish while the panorama name is
        // English.
        assertEquals(Arrays.asList(
                "screen_view {screen_class=Recorrido libre}",
                "visit_route {app_language=EN, " + LIBRE + "}",
                "screen_view {screen_class=Palaeolithic - Prehistory - Free route}",
                "visit_level {app_language=EN, level_1=Prehistoria, level_2=Paleolítico, " + LIBRE + "}",
                "visit_room {app_language=EN, room_name=Sala 1}",
                "visit_panorama {app_language=EN, level_1=Prehistoria, level_2=Paleolítico, panorama_name=Cave entrance, "
                        + LIBRE + "}"), eventos(0));

        // panorama 2: same route, section and room
        int antes = eventos(0).size();
        // Panorama 2 shares route, section and room with 1, so only one event, the panorama's, is
        // logged.
        siguiente(home, 2);
        assertEquals(Arrays.asList("visit_panorama {app_language=EN, level_1=Prehistoria, level_2=Paleolítico, "
                + "panorama_name=Flint workshop, " + LIBRE + "}"), eventos(antes));

        // panorama 3: another section and room
        antes = eventos(0).size();
        // Panorama 3 lies in another section and room, so level and room events come again, but no
        // route event comes.
        siguiente(home, 3);
        assertEquals(Arrays.asList(
                "screen_view {screen_class=Neolithic - Prehistory - Free route}",
                "visit_level {app_language=EN, level_1=Prehistoria, level_2=Neolítico, " + LIBRE + "}",
                "visit_room {app_language=EN, room_name=Sala 2}",
                "visit_panorama {app_language=EN, level_1=Prehistoria, level_2=Neolítico, panorama_name=Neolithic village, "
                        + LIBRE + "}"), eventos(antes));

        // a thematic route: a new route event, with the route's Spanish name
        antes = eventos(0).size();
        // Opens the menu and the thematic-route list, then picks the first route, whose first
        // panorama is 2.
        home.findViewById(R.id.bMenu).performClick();
        home.findViewById(R.id.LayoutMenuTematico).performClick();
        ((LinearLayout) home.findViewById(R.id.LayoutTematico)).getChildAt(0).findViewById(R.id.LayoutTema).performClick();
        // Waits on the panorama id and on enproceso being false, so that every event of the move
        // has been logged.
        Tour.waitFor("panorama 2", () -> home.panorama_actual == 2 && !home.enproceso);
        // Here the closing brace is part of the constant, unlike in LIBRE.
        String metales = "route_name=Los metales, route_type=Recorrido temático}";
        // Route, level and room all differ from panorama 3's, so all of them are logged, each
        // carrying the thematic route's parameters.
        assertEquals(Arrays.asList(
                "screen_view {screen_class=Metals - Recorrido temático}",
                "visit_route {app_language=EN, " + metales,
                "screen_view {screen_class=Palaeolithic - Prehistory - Metals - Thematic route}",
                "visit_level {app_language=EN, level_1=Prehistoria, level_2=Paleolítico, " + metales,
                "visit_room {app_language=EN, room_name=Sala 1}",
                "visit_panorama {app_language=EN, level_1=Prehistoria, level_2=Paleolítico, panorama_name=Flint workshop, "
                        + metales), eventos(antes));
    }

    @Test
    public void searchPoiAndCeresEventsCarryTheirParameters() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // The search panel is a fragment built after the click, so its view is awaited before it
        // is used.
        home.findViewById(R.id.bBuscar).performClick();
        Tour.waitFor("the search panel", () -> home.fragBusqueda != null && home.fragBusqueda.v != null);
        View busqueda = home.fragBusqueda.v;
        EditText campo = busqueda.findViewById(R.id.editBuscar);
        campo.setText("Silver");
        // The count is taken before the editor action, so the search event is the first one after
        // it.
        int antes = eventos(0).size();
        // Pressing Done on the keyboard starts the search.
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ListView lista = busqueda.findViewById(R.id.ListaResultados);
        Tour.waitFor("the result", () -> lista.getVisibility() == View.VISIBLE);
        // The query is logged in lower case, so "Silver" as typed becomes search_query=silver.
        assertEquals("search_pois {app_language=EN, search_query=silver}", eventos(antes).get(0));

        antes = eventos(0).size();
        // Builds the first result's row through the adapter and clicks it. This moves the tour to
        // panorama 2 and opens that POI's panel.
        lista.getAdapter().getView(0, null, lista).performClick();
        Tour.waitFor("panorama 2 and its POI panel", () -> home.panorama_actual == 2 && !home.enproceso
                && home.fraghotspot != null && home.fraghotspot.view != null);
        // The move to panorama 2 also logs panorama events, so only the last event, the POI visit,
        // is checked.
        List<String> poi = eventos(antes);
        assertEquals("visit_poi {app_language=EN, level_1=Prehistoria, level_2=Paleolítico, poi_name=Moneda de plata, "
                + LIBRE + "}", poi.get(poi.size() - 1));

        antes = eventos(0).size();
        // The Ceres link in the POI panel logs one event, whose address is built from BACKEND_URL
        // and the POI's id path.
        home.fraghotspot.view.findViewById(R.id.LayoutCeres).performClick();
        assertEquals(Arrays.asList("visit_ceres {app_language=EN, ceres_url=" + BuildConfig.BACKEND_URL
                + "/ceres/1003, poi_name=Moneda de plata}"), eventos(antes));
    }

    /**
     * Clicks the next button and waits until panorama nid shows and no load is running. nid is the
     * panorama id, not the position in the route.
     */
    private static void siguiente(HomeActivity home, int nid) {
        home.findViewById(R.id.bSiguiente).performClick();
        Tour.waitFor("panorama " + nid, () -> home.panorama_actual == nid && !home.enproceso);
    }

    /** The analytics events logged so far, from the given one on. */
    private static List<String> eventos(int desde) {
        // The whole log is read on every call, so callers pass a count taken earlier from
        // eventos(0).size().
        List<String> eventos = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Each message starts with "logEvent: ", and the rest is the event name followed by
            // its parameter map.
            eventos.add(item.msg.substring("logEvent: ".length()));
        }
        // Returns the events from desde on: 0 gives all of them, and the current size gives an
        // empty list.
        return eventos.subList(desde, eventos.size());
    }
}
