/*
 * Fragment for one full-screen page inside ZoomActivity. Its only argument is a url, which may be
 * "image,video". Video pages show the still in a plain ImageView and start VideoActivity from the
 * play button. Image pages use a zoomable PhotoView. That view either shows ZoomActivity's already
 * decoded imagen_plana bitmap or loads the rewritten url through the activity's imageLoader. A tap
 * on the PhotoView asks ZoomActivity to toggle its overlay elements.
 */
package com.selvarel.man;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PaginaImagenZoomFragment extends Fragment {

    static String TAG = "PaginaImagenZoomFragment";

    /**
     * Host activity, set in onCreateView; its imageLoader, imagen_plana and MuestraOcultaElementos
     * are all used here.
     */
    ZoomActivity fragmentactivity;
    String url;
    /**
     * Holds the root inflated by the latest onCreateView, replaced each time it runs.
     */
    View view;

    String url_video;

    /**
     * Only the url is stored in the arguments, so a recreated fragment can rebuild the same page
     * from it.
     */
    public static PaginaImagenZoomFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url",url);
        PaginaImagenZoomFragment fragment = new PaginaImagenZoomFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the host is a ZoomActivity.
        fragmentactivity = ((ZoomActivity) super.getActivity());

        // Kept local, so each onCreateView works it out again from the arguments; it stays false
        // when there are none.
        boolean esvideo=false;
        //extraemos los atributos
        if (getArguments() != null) {
            url = getArguments().getString("url");
            //separamos los campos de la url [IMAGEN, VIDEO]
            String[] urls = url.split(",");
            // "still.jpg,clip.mp4" splits into url still.jpg and url_video clip.mp4. A url without
            // a comma is left as the image url.
            if (urls.length > 1) {
                url = urls[0];
                url_video = urls[1];
                esvideo = true;
            }
        }
        //inflamos la vista
        view = inflater.inflate(R.layout.pag_imagen_completa, container, false);
        //obtenemos las vistas
        final ImageView imagenvideo=view.findViewById(R.id.imagenvideo);
        final PhotoView imagen=view.findViewById(R.id.imagen);

        // The spinner starts in the layout's own visibility state and is only changed by the load
        // callbacks or the cached-bitmap branch.
        final ProgressBar progressImagen = view.findViewById(R.id.progressImagen);
        //dependiendo del caso escojemos la imagen
        if(esvideo) {
            //cambiamos las vistas
            imagenvideo.setVisibility(View.VISIBLE);
            // Video pages swap the zoomable PhotoView for the plain ImageView. The still gets the
            // same url rewrite as in PaginaImagenFragment, with every ".png" and the
            // hotspot_normal style segment removed.
            imagen.setVisibility(View.GONE);

            //cargamos la imagen en miniatura en la vista
            fragmentactivity.imageLoader.displayImage(url.replace("styles/hotspot_normal/public/", "").replace(".png", ""), imagenvideo, new ImageLoadingListener() {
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
        else {
            //cambiamos las vistas
            imagenvideo.setVisibility(View.GONE);
            imagen.setVisibility(View.VISIBLE);

            // imagen_plana is one field on the activity, so while it is set every non-video page
            // shows that same bitmap, and no network load happens.
            if(fragmentactivity.imagen_plana==null) {
                //cargamos la imagen normal en la vista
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
            else {
                //cargamos la imagen desde la cache
                imagen.setImageBitmap(fragmentactivity.imagen_plana);
                //hacemos zoom hasta el maximo que se pueda
                imagen.setMaximumScale(10);

                // No load runs in this branch, so no callback would hide the spinner; it is hidden
                // here directly.
                progressImagen.setVisibility(View.GONE);
            }
        }

        //si no es video ocultamos/mostramos del boton de reproducir
        ImageView imagenplay=view.findViewById(R.id.imagenplay);
        if(esvideo) imagenplay.setVisibility(View.VISIBLE);
        else imagenplay.setVisibility(View.GONE);


        // Here only the play button starts VideoActivity, unlike PaginaImagenFragment, where a tap
        // anywhere on the page does.
        if(esvideo) {
            imagenplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"click video");
                    Intent intent = new Intent(fragmentactivity, VideoActivity.class);
                    intent.putExtra("url_video", url_video);
                    startActivity(intent);
                }
            });
        }

        //si pulsamos sobre la imagen
        imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On video pages the PhotoView is GONE and receives no taps, so the toggle works
                // only on image pages.
                fragmentactivity.MuestraOcultaElementos();
            }
        });

        return view;
    }

}
