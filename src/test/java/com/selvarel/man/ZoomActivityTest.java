/*
 * Opens POI panels straight from HomeActivity and clicks their pager pages. It then builds the
 * activities these pages start from the recorded intents: ZoomActivity for the gallery and
 * VideoActivity for the player. Pages are fragments tagged "f" plus their position, kept in the
 * gallery's own fragment manager or the panel's child one. pagina waits until a page's fragment
 * has a view. iniciada takes the next intent an activity started and checks its target class.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gallery (ZoomActivity) that the POI panel's pages open, and the video player. */
@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void aPanelImageOpensTheGalleryAtItWithTheStitchedPlainImage() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        // Waits for panorama 1's POI data before opening POI 1002's panel directly.
        Tour.waitFor("the POIs of panorama 1", () -> home.infoHotSpots != null);
        home.LanzaDirectoHotspot(1002, 1);
        Tour.waitFor("the POI panel", () -> home.fraghotspot != null && home.fraghotspot.getView() != null);
        // Moves the panel's pager to page 1 before that page is clicked.
        home.fraghotspot.getView().findViewById(R.id.bSiguiente).performClick();
        pagina(home.fraghotspot, 1).performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), intent.getComponent().getClassName());
        // The POI travels as JSON in the "hotspot" extra, and the panorama and the clicked page's
        // position go as ints.
        assertEquals(1002, new Gson().fromJson(intent.getStringExtra("hotspot"), InfoHotSpot.class).nid);
        assertEquals(1, intent.getIntExtra("panorama", -1));
        assertEquals(1, intent.getIntExtra("posicion", -1));

        ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
        ImageView imagen = pagina(zoom, 1).findViewById(R.id.imagen);
        // The gallery opens at the page that was clicked.
        assertEquals(1, ((ViewPager2) zoom.findViewById(R.id.pager)).getCurrentItem());
        // the four 2048 px tiles in two columns, at half size
        assertEquals(2048, zoom.imagen_plana.getWidth());
        assertEquals(2048, zoom.imagen_plana.getHeight());
        // The page shows the very bitmap that the activity stitched. It has no play icon because
        // it is not a video page.
        assertSame(zoom.imagen_plana, ((BitmapDrawable) imagen.getDrawable()).getBitmap());
        assertEquals(View.GONE, pagina(zoom, 1).findViewById(R.id.imagenplay).getVisibility());

        // a tap on the image hides the controls, another shows them; close ends the gallery
        View cerrar = zoom.findViewById(R.id.bCerrar);
        imagen.performClick();
        assertEquals(View.GONE, cerrar.getVisibility());
        imagen.performClick();
        assertEquals(View.VISIBLE, cerrar.getVisibility());
        cerrar.performClick();
        // The close button finishes the gallery activity.
        assertTrue(zoom.isFinishing());
    }

    @Test
    public void videoPagesOpenThePlayerWithTheVideoAddress() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        Tour.waitFor("the POIs of panorama 1", () -> home.infoHotSpots != null);
        // The memory cache is cleared, so the page's image is downloaded after layout, which is
        // the case checked below.
        ImageLoader.getInstance().clearMemoryCache();
        home.LanzaDirectoHotspot(1001, 1);
        String video = BuildConfig.BACKEND_URL + "/files/video1001_en.mp4";

        // the page's image, downloaded after the page was laid out, fills it from its top
        ImageView foto = pagina(home.fraghotspot, 0).findViewById(R.id.imagen);
        Tour.waitFor("the page's image", () -> foto.getDrawable() != null);
        // Maps the drawable's bounds through the image matrix. The image must start at the view's
        // top, match the view on one side and cover it on both, within a pixel.
        RectF muestra = new RectF(0, 0, foto.getDrawable().getIntrinsicWidth(), foto.getDrawable().getIntrinsicHeight());
        foto.getImageMatrix().mapRect(muestra);
        assertTrue(muestra + " in " + foto.getWidth() + "x" + foto.getHeight(), muestra.top == 0
                && (Math.round(muestra.width()) == foto.getWidth() || Math.round(muestra.height()) == foto.getHeight())
                && muestra.width() >= foto.getWidth() - 1 && muestra.height() >= foto.getHeight() - 1);

        pagina(home.fraghotspot, 0).performClick();
        // This gallery intent is kept so the gallery can be built from it below.
        Intent galeria = iniciada(home, ZoomActivity.class);
        // from the panel, a video page goes straight to the player
        home.fraghotspot.getView().findViewById(R.id.bSiguiente).performClick();
        pagina(home.fraghotspot, 1).performClick();
        // In the panel, a click on a video page starts VideoActivity directly, with the address in
        // url_video.
        assertEquals(video, iniciada(home, VideoActivity.class).getStringExtra("url_video"));

        ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class, galeria).setup().get();
        // without a plain-image list an image page shows its own image
        ImageView imagen = pagina(zoom, 0).findViewById(R.id.imagen);
        Tour.waitFor("the downloaded image", () -> imagen.getDrawable() != null);
        // POI 1001 has no plain-image list, so no stitched image is made.
        assertNull(zoom.imagen_plana);
        ((ViewPager2) zoom.findViewById(R.id.pager)).setCurrentItem(1, false);
        View paginaVideo = pagina(zoom, 1);
        // Page 1 is the video page: its still image is visible, and its play button starts the
        // player.
        assertEquals(View.VISIBLE, paginaVideo.findViewById(R.id.imagenvideo).getVisibility());
        paginaVideo.findViewById(R.id.imagenplay).performClick();
        Intent intent = iniciada(zoom, VideoActivity.class);
        assertEquals(video, intent.getStringExtra("url_video"));

        VideoActivity reproductor = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        TextView pantalla = (TextView) ((android.view.ViewGroup) reproductor.findViewById(R.id.video_player_view)).getChildAt(0);
        // The player view's first child is a TextView whose text names the address followed by
        // "playing".
        assertEquals(video + " playing", pantalla.getText().toString());
        reproductor.findViewById(R.id.bCerrar).performClick();
        assertTrue(reproductor.isFinishing());
        // started without an address, the player screen still pauses and closes
        Robolectric.buildActivity(VideoActivity.class).setup().pause().stop().destroy();
    }

    /** Waits for page n of the gallery's pager (FragmentStateAdapter tags its pages "f" + n). */
    private static View pagina(FragmentActivity activity, int n) {
        // Pages of an activity's own pager live in its support fragment manager.
        return pagina(activity.getSupportFragmentManager(), n);
    }

    /** Waits for page n of the POI panel's pager, whose pages the panel holds. */
    private static View pagina(Fragment panel, int n) {
        // The panel's pages are child fragments, so the panel's view is awaited first.
        Tour.waitFor("the POI panel", () -> panel.getView() != null);
        return pagina(panel.getChildFragmentManager(), n);
    }

    private static View pagina(FragmentManager paginas, int n) {
        Tour.waitFor("page " + n, () -> {
            Fragment f = paginas.findFragmentByTag("f" + n);
            return f != null && f.getView() != null;
        });
        // The fragment is looked up again after the wait, because the lambda does not keep it.
        return paginas.findFragmentByTag("f" + n).getView();
    }

    private static Intent iniciada(Activity activity, Class<?> clase) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call reads
        // the next one.
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
