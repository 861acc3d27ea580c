package com.selvarel.man;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Full-screen gallery of a hotspot, opened from a page of its panel. It arrives with the extras
 * "hotspot" (InfoHotSpot JSON), "panorama" and "posicion" (the page to open). When the hotspot has
 * a plain-image list, the stitched image is made before the pages show and every image page shows
 * it.
 */
public class ZoomActivity extends AppCompatActivity {

    static String TAG = "ZoomActivity";

    Context contexto;
    ImageLoader imageLoader;
    InfoHotSpot infoHotSpot;
    int n_panorama = 0;
    int posicion = 0;
    List<String> listaimagenes;

    /**
     * Stitched plain image of the hotspot, or null when it has no plain-image list.
     */
    Bitmap imagen_plana;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom);
        contexto = this;
        //ocultamos la barra de navegacion
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Configured by HomeActivity, which opens the panel this activity comes from.
        imageLoader = ImageLoader.getInstance();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            infoHotSpot = new Gson().fromJson(bundle.getString("hotspot"), InfoHotSpot.class);
            n_panorama = bundle.getInt("panorama");
            posicion = bundle.getInt("posicion");
        }

        //cerramos la actividad pulsando el boton de cerrar
        ImageView bCerrar = findViewById(R.id.bCerrar);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        if (infoHotSpot != null) {
            ObtenerListaImagenes();
            new TaskImagenPlana().execute();
        }
    }

    /**
     * The same list as FragHotspot builds, so "posicion" points at the same page.
     */
    void ObtenerListaImagenes() {
        SharedPreferences prefe = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        listaimagenes = FragHotspot.ListaImagenes(infoHotSpot, prefe.getString("idioma", "es"));
    }

    /**
     * Shows or hides the controls over the image; a tap on an image page calls it.
     */
    void MuestraOcultaElementos() {
        View bCerrar = findViewById(R.id.bCerrar);
        if (bCerrar.getVisibility() == View.VISIBLE) bCerrar.setVisibility(View.GONE);
        else bCerrar.setVisibility(View.VISIBLE);
    }

    /**
     * Stitches the plain image off the main thread, then builds the pages opened at "posicion".
     */
    public class TaskImagenPlana extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            PlainImages listaplain = Utilidades.RetornaListaPlain(contexto, infoHotSpot.nid);
            if (listaplain != null) {
                imagen_plana = Utilidades.creaImagenPlana(listaplain);
                Log.d(TAG, "imagen plana de " + infoHotSpot.nid + ": " + (imagen_plana != null));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            ViewPager2 viewPager = findViewById(R.id.pager);
            viewPager.setAdapter(new ImagenesZoomPagerAdapter(ZoomActivity.this));
            viewPager.setCurrentItem(posicion, false);
        }
    }

    private class ImagenesZoomPagerAdapter extends FragmentStateAdapter {
        public ImagenesZoomPagerAdapter(AppCompatActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return PaginaImagenZoomFragment.newInstance(listaimagenes.get(position));
        }

        @Override
        public int getItemCount() {
            return listaimagenes.size();
        }
    }
}
