/*
 * Map fragment tests, driven from the home activity. They read the fill colour of named paths in
 * the floor-plan drawable through reflection. The free-route test checks the current-room marker,
 * floor switching, and the jump to panorama 4 from room 10. The thematic-route test checks that a
 * room leads only to a panorama of the chosen route. When a room has nothing in that route, the
 * map stays open and the panorama is unchanged.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The museum map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Expected fill of the current room's number and of the highlighted floor label.
     */
    private static final int NARANJA = Color.parseColor("#E6752E");
    /**
     * Expected fill of rooms outside the current section or route.
     */
    private static final int GRIS = Color.parseColor("#606161");

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void marksTheCurrentRoomShowsAnotherFloorAndJumpsToATappedRoom() throws Exception {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        FragMapa mapa = abre(home);
        // The label pads with non-breaking spaces; mapping them to plain spaces keeps the expected
        // string readable.
        assertEquals("Palaeolithic  -  Room 1", texto(mapa, R.id.textoSeccionMapa).replace('\u00A0', ' '));
        assertEquals(View.VISIBLE, mapa.view.findViewById(R.id.layoutmapa0).getVisibility());
        assertEquals(View.VISIBLE, mapa.view.findViewById(R.id.imagenpersona0).getVisibility());
        assertEquals(NARANJA, ((TextView) mapa.view.findViewById(R.id.textoPlanta0)).getCurrentTextColor());
        // free route: the rooms of the current section in the room's colour, its number in orange
        assertEquals(Color.parseColor("#C0392B"), relleno(mapa, "colorsala1"));
        assertEquals(NARANJA, relleno(mapa, "numerosala1"));
        // Room 2 belongs to another section, so it stays grey.
        assertEquals(GRIS, relleno(mapa, "colorsala2"));

        // Switching to floor 1 swaps the visible layout and selector, while the visitor marker
        // stays on floor 0, where panorama 1 is.
        mapa.view.findViewById(R.id.imagenplanta1).performClick();
        assertEquals(View.GONE, mapa.view.findViewById(R.id.layoutmapa0).getVisibility());
        assertEquals(View.VISIBLE, mapa.view.findViewById(R.id.layoutmapa1).getVisibility());
        assertEquals(View.VISIBLE, mapa.view.findViewById(R.id.imagenselector1).getVisibility());
        assertEquals(View.VISIBLE, mapa.view.findViewById(R.id.imagenpersona0).getVisibility());
        assertEquals(View.GONE, mapa.view.findViewById(R.id.imagenpersona1).getVisibility());

        // Room 10 leads to panorama 4; the wait also needs the map closed and loading finished.
        mapa.view.findViewById(R.id.sala10).performClick();
        Tour.waitFor("panorama 4 and the map closed", () -> home.panorama_actual == 4 && !home.enproceso
                && home.findViewById(R.id.LayoutMapa).getVisibility() == View.GONE);

        FragMapa otro = abre(home);
        // A reopened map starts on the floor of the current panorama, here 1 after the jump.
        assertEquals(View.VISIBLE, otro.view.findViewById(R.id.layoutmapa1).getVisibility());
        // opened on floor 1: the ground floor's rooms are not there to be tapped
        assertEquals(View.GONE, otro.view.findViewById(R.id.layoutmapa0).getVisibility());
        assertEquals(Color.parseColor("#8E44AD"), relleno(otro, "colorsala10"));
        otro.view.findViewById(R.id.bCerrarMapa).performClick();
        Tour.waitFor("the map closed", () -> home.findViewById(R.id.LayoutMapa).getVisibility() == View.GONE);
    }

    @Test
    public void inAThematicRouteARoomLeadsToItsPanoramaOfThatRoute() throws Exception {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        home.findViewById(R.id.bMenu).performClick();
        home.findViewById(R.id.LayoutMenuTematico).performClick();
        ((LinearLayout) home.findViewById(R.id.LayoutTematico)).getChildAt(0).findViewById(R.id.LayoutTema).performClick();
        Tour.waitFor("panorama 2", () -> home.panorama_actual == 2 && !home.enproceso);
        // The route's panoramas in order; later position checks index into this list.
        assertEquals(Arrays.asList(2, 6, 4), home.recorrido);

        // the current room in its colour, the other rooms of the route white, the rest grey
        FragMapa mapa = abre(home);
        assertEquals(Color.parseColor("#C0392B"), relleno(mapa, "colorsala1"));
        assertEquals(NARANJA, relleno(mapa, "numerosala1"));
        assertEquals(Color.WHITE, relleno(mapa, "colorsala2"));

        // room 2 holds 3 and 6 on the thematic routes: only 6 is in this one
        mapa.view.findViewById(R.id.sala2).performClick();
        Tour.waitFor("panorama 6 and the map closed", () -> home.panorama_actual == 6 && !home.enproceso
                && home.findViewById(R.id.LayoutMapa).getVisibility() == View.GONE);
        // Panorama 6 sits at index 1 of [2, 6, 4].
        assertEquals(1, home.pos_recorrido);

        // room 11 has nothing in this route: the map stays open
        FragMapa otro = abre(home);
        otro.view.findViewById(R.id.imagenplanta1).performClick();
        assertEquals(Color.WHITE, relleno(otro, "colorsala10"));
        // Room 10 holds panorama 4 of this route and is white; room 11 holds none and is grey.
        assertEquals(GRIS, relleno(otro, "colorsala11"));
        otro.view.findViewById(R.id.sala11).performClick();
        // Waits a full second so a late reaction would show, then checks that the map is still up
        // and the panorama unchanged.
        Tour.idle(1000);
        assertTrue(home.findViewById(R.id.LayoutMapa).isShown());
        assertEquals(6, home.panorama_actual);
    }

    /**
     * Opens the map and returns the fragment once both it and its view exist and the container is
     * on screen.
     */
    private static FragMapa abre(HomeActivity home) {
        home.findViewById(R.id.bMapa).performClick();
        Tour.waitFor("the map", () -> home.fragMapa != null && home.fragMapa.view != null
                && home.findViewById(R.id.LayoutMapa).isShown());
        return home.fragMapa;
    }

    private static String texto(FragMapa mapa, int id) {
        return ((TextView) mapa.view.findViewById(id)).getText().toString();
    }

    /** The fill colour of a path of the floor plan on screen, as VectorChildFinder left it. */
    private static int relleno(FragMapa mapa, String nombre) throws Exception {
        // getDeclaredMethod and getDeclaredField look only at the drawable's own class and the
        // path's own class, not their superclasses, so the reflection breaks if either member
        // moves up the hierarchy.
        Object plano = ((ImageView) mapa.view.findViewById(R.id.imagenmapa)).getDrawable();
        Method busca = plano.getClass().getDeclaredMethod("findPath", String.class);
        busca.setAccessible(true);
        Object path = busca.invoke(plano, nombre);
        Field color = path.getClass().getDeclaredField("fillColor");
        color.setAccessible(true);
        return color.getInt(path);
    }
}
