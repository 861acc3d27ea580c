/*
 * Checks the Utilidades lookups against the guide data. The splash screen fetches this data from
 * the backend and keeps it in the "preferencias" file. Each lookup takes a context and an id. The
 * test checks ids the data holds, then the fallbacks for ids it lacks. Last, it edits the stored
 * guide JSON so that panorama 7 belongs to a thematic route.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lookups over the guide, showcase and plain-image lists that the splash screen caches. */
@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void lookupsAnswerFromTheCachedBackendData() {
        Tour.startBackend();
        Context ctx = Tour.splash();
        // Spanish is stored, so the names come back in Spanish.
        ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("idioma", "es").commit();

        assertEquals("Sala 1", Utilidades.RetornaSala(ctx, 2));
        assertEquals("Neolítico", Utilidades.RetornaSeccion(ctx, 6));
        assertEquals("Edad Antigua", Utilidades.RetornaSeccionPrincipal(ctx, 4));
        assertEquals(1, Utilidades.RetornaPlanta(ctx, 5));
        assertEquals(2, Utilidades.RetornaNumSala(ctx, 6));
        assertEquals("#8E44AD", Utilidades.RetornaColor(ctx, 4));
        // For room 2, true gives only panorama 3, while false gives 3 and 6.
        assertEquals(Arrays.asList(3), Utilidades.RetornaPanoramasporSala(ctx, 2, true));
        assertEquals(Arrays.asList(3, 6), Utilidades.RetornaPanoramasporSala(ctx, 2, false));
        assertEquals(BuildConfig.BACKEND_URL + "/ceres/1001", Utilidades.RetornaURLCeres(ctx, 1001));
        PlainImages plain = Utilidades.RetornaListaPlain(ctx, 1002);
        assertEquals(2, plain.column);
        assertEquals(4, plain.images.size());

        // a panorama that no room or section holds, a room and POIs with nothing of their own
        assertEquals(" ", Utilidades.RetornaSala(ctx, 7));
        // Panorama 7 sits in no room or section. Text lookups answer a single space, numbers
        // answer 0, and the colour answers white.
        assertEquals(" ", Utilidades.RetornaSeccion(ctx, 7));
        assertEquals(" ", Utilidades.RetornaSeccionPrincipal(ctx, 7));
        assertEquals(0, Utilidades.RetornaPlanta(ctx, 7));
        assertEquals(0, Utilidades.RetornaNumSala(ctx, 7));
        assertEquals("#FFFFFF", Utilidades.RetornaColor(ctx, 7));
        // List lookups answer null when nothing matches, while the Ceres address answers an empty
        // string.
        assertNull(Utilidades.RetornaPanoramasporSala(ctx, 40, true));
        assertEquals("", Utilidades.RetornaURLCeres(ctx, 1002));
        assertNull(Utilidades.RetornaListaPlain(ctx, 1001));

        // the Spanish main section of a panorama that only a thematic route holds, in English too
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // The guide is kept as one JSON string. Replacing the [2,6,4] list adds panorama 7 to that
        // route.
        String guia = preferencias.getString("guiacompleta", "");
        preferencias.edit().putString("guiacompleta", guia.replace("\"panoramas\":[2,6,4]", "\"panoramas\":[2,6,4,7]"))
                .putString("idioma", "en").commit();
        // Even with English stored, this lookup answers the thematic route's Spanish name for a
        // panorama that only that route holds.
        assertEquals("Los metales", Utilidades.RetornaSeccionPrincipalEspanol(ctx, 7));
    }
}
