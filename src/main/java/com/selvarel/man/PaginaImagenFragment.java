/*
 * Fragment that shows one image page inside HomeActivity. newInstance packs the url, panorama
 * number, InfoHotSpot JSON, page position and color into the fragment arguments. onCreateView
 * reads them back and splits an "image,video" url. It then loads the image through the activity's
 * imageLoader while a spinner shows, and it shows a play icon for video pages. A tap on the page
 * opens ZoomActivity with the hotspot data, or VideoActivity with the video url.
 */
package com.selvarel.man;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PaginaImagenFragment extends Fragment {

    /**
     * Host activity, set at the start of onCreateView; every image of this page is loaded through
     * its imageLoader.
     */
    HomeActivity fragmentactivity;
    String url;
    int n_panorama=0;

    InfoHotSpot infoHotSpot;
    int posicion=0;

    /**
     * True only when the url argument held a second, comma-separated video part.
     */
    boolean esvideo=false;
    String url_video;

    //color de la miniatura
    String color="";

    /**
     * Values go into a Bundle so they survive fragment recreation. infohotspot is InfoHotSpot
     * JSON, n_pag the page.
     */
    public static PaginaImagenFragment newInstance(String url, int panorama, String infohotspot, int n_pag,String color) {
        // These are the same keys that onCreateView reads back, so a rename must be made in both
        // places.
        Bundle args = new Bundle();
        args.putString("url",url);
        args.putInt("panorama",panorama);
        args.putString("infohotspot",infohotspot);
        args.putInt("posicion",n_pag);
        args.putString("color",color);

        PaginaImagenFragment fragment = new PaginaImagenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the fragment is hosted by a HomeActivity.
        fragmentactivity = ((HomeActivity) super.getActivity());
        //extraemos los atributos
        if (getArguments() != null) {
            //los paso de argumento a objetos
            String cadena=getArguments().getString("infohotspot");
            Gson gson = new Gson();
            // The hotspot comes back as an InfoHotSpot object here and is turned into JSON again
            // on tap for ZoomActivity.
            infoHotSpot = gson.fromJson(cadena, InfoHotSpot.class);

            posicion = getArguments().getInt("posicion");
            n_panorama = getArguments().getInt("panorama");
            url = getArguments().getString("url");
            color=getArguments().getString("color");


            //separamos los campos de la url [IMAGEN, VIDEO]
            String[] urls = url.split(",");
            // Example: "a.jpg,b.mp4" gives url a.jpg and url_video b.mp4 and marks the page as
            // video. A url with no comma stays whole with esvideo false, and pieces after the
            // second are ignored.
            if(urls.length>1) {
                url=urls[0];
                url_video=urls[1];
                esvideo=true;
            }
        }
        //inflamos la vista
        View view = inflater.inflate(R.layout.pag_imagen, container, false);
        final ProgressBar progressImagen = view.findViewById(R.id.progressImagen);

        // Any exception while starting the load is only printed, so the page still returns its
        // view, just without an image.
        try {
            //cargamos la imagen normal en la vista
            ImageView imagen=view.findViewById(R.id.imagen);
            // Before loading, every "styles/hotspot_normal/public/" and every ".png" is removed
            // from the url, so ".../styles/hotspot_normal/public/foto.png.jpg" becomes
            // ".../foto.jpg". The listener hides the spinner on failure, completion or cancel
            // alike.
            fragmentactivity.imageLoader.displayImage(url.replace("styles/hotspot_normal/public/", "").replace(".png", ""), imagen, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressImagen.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressImagen.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressImagen.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressImagen.setVisibility(View.GONE);
                }
            });

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //si no es video ocultamos el boton de reproducir
        ImageView imagenplay=view.findViewById(R.id.imagenplay);
        // The play icon only marks the page; the whole view's click listener below does the
        // launching.
        if(esvideo) imagenplay.setVisibility(View.VISIBLE);
        else imagenplay.setVisibility(View.GONE);



        //si pulsamos sobre la view
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Image pages send the hotspot as JSON together with the panorama number and page
                // position. Color is added only when Utilidades.EsAula() is true.
                if(!esvideo) {
                    Intent intent = new Intent(fragmentactivity, ZoomActivity.class);
                    //le paso infoHotSpot como json
                    Gson gson = new Gson();
                    String ihs_json = gson.toJson(infoHotSpot);
                    intent.putExtra("hotspot", ihs_json);
                    intent.putExtra("panorama", n_panorama);
                    intent.putExtra("posicion", posicion);
                    if (Utilidades.EsAula()) intent.putExtra("color", color);
                    startActivity(intent);
                }
                else {

                    // Video pages pass only the video url, under the key url_video that
                    // VideoActivity reads.
                    Intent intent = new Intent(fragmentactivity, VideoActivity.class);
                    intent.putExtra("url_video", url_video);
                    startActivity(intent);

                }

            }
        });

        return view;
    }


}
