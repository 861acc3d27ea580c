/*
 * Shows the information panel for one hotspot. The fragment gets the hotspot as JSON and a
 * panorama index, parses the JSON into InfoHotSpot with Gson, and fills in the section and room
 * labels, the title, the description, an optional external-database link and an image/video
 * gallery. onCreateView stores the activity, the inflated view and the panorama index in fields
 * that Inicializa reads, so Inicializa needs onCreateView to have run first. Inicializa also sends
 * a "visit_poi" analytics event, whose keys depend on classroom mode (Utilidades.EsAula) and on
 * the active route. The gallery list is kept in a field that the pager adapter and the arrow
 * callbacks share.
 */
package com.selvarel.man;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonSizeSpec;
import com.skydoves.balloon.OnBalloonClickListener;

import java.util.ArrayList;
import java.util.List;

public class FragHotspot extends Fragment {
    static String TAG = "FragHotspot";


    HomeActivity fragmentactivity;
    InfoHotSpot infoHotSpot;
    View view;
    /**
     * Index of the panorama that owns this hotspot; used for colour, section and analytics lookups
     * and passed on to every gallery page.
     */
    int n_panorama;
    /**
     * Rebuilt by each Inicializa call; the adapter and the page callbacks read this field, not a
     * copy, so they see the current list.
     */
    List<String> listaimagenes;
    /**
     * Hex colour string picked in Inicializa; when empty, no tint or room colour is applied; it is
     * also passed to each gallery page.
     */
    String color = "";
    String idioma;

    /**
     * The values go through the arguments Bundle so that the framework can restore them when it
     * recreates the fragment; the keys must match the ones read in onCreateView.
     */
    public static FragHotspot newInstance(String dataHotspot, int n_panorama) {

        FragHotspot fragHotspot = new FragHotspot();

        Bundle bundle = new Bundle();
        bundle.putString("hotspotdata", dataHotspot);
        bundle.putInt("panorama", n_panorama);
        fragHotspot.setArguments(bundle);

        return fragHotspot;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast requires the host to be a HomeActivity; any other host throws
        // ClassCastException here.
        fragmentactivity = (HomeActivity) super.getActivity();

        view = inflater.inflate(R.layout.hotspot_info, container, false);

        String dataHotspot = getArguments().getString("hotspotdata");
        n_panorama = getArguments().getInt("panorama");

        // For an argument that CadenaValida rejects, the bare layout is returned and infoHotSpot
        // stays null, so Inicializa must not be called for such an instance.
        if (!Utilidades.CadenaValida(dataHotspot)) return view;

        // Swallow clicks so they don't reach the views underneath
        RelativeLayout LayoutCompletoHotspot = view.findViewById(R.id.LayoutCompletoHotspot);
        LayoutCompletoHotspot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        SharedPreferences prefe = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        idioma = prefe.getString("idioma", "es");

        // Gson fills InfoHotSpot fields by matching JSON keys to field names.
        infoHotSpot = new Gson().fromJson(dataHotspot, InfoHotSpot.class);

        Inicializa();

        return view;
    }

    void Inicializa() {

        // Read again here, since a language change on tablets calls Inicializa again and the
        // label and video variants below must follow it.
        idioma = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("idioma", "es");

        TextView textoSeccion = view.findViewById(R.id.textoSeccion);
        TextView textoSala = view.findViewById(R.id.textoSala);
        TextView textoTitulo = view.findViewById(R.id.textoTitulo);
        TextView textoContenido = view.findViewById(R.id.textoContenido);


        // Later assignments override earlier ones: first the panorama colour, then fixed orange
        // when a code response exists, then the level colour in classroom mode. For example, in
        // classroom mode with a code response present, color_nivel wins.
        color = Utilidades.RetornaColor(fragmentactivity, n_panorama);
        if (fragmentactivity.respuestaCodigo != null) color = "#D96218";
        if (Utilidades.EsAula()) color = fragmentactivity.color_nivel;
        // Color.parseColor throws IllegalArgumentException on a malformed string; CadenaValida is
        // the only check made before it.
        if (Utilidades.CadenaValida(color))
            ((ImageView) view.findViewById(R.id.imagenColor)).setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        else
            Log.d(TAG, "No hay color");

        String tipo_seccion = Utilidades.RetornaSeccion(fragmentactivity, n_panorama);
        String tipo_sala = Utilidades.RetornaSala(fragmentactivity, n_panorama);


        // When section and room are the same text, only the section is shown and the room label is
        // blanked. Otherwise the section gets a trailing "  -" separator and the room text takes
        // the panel colour.
        if (tipo_seccion.contentEquals(tipo_sala)) {
            textoSala.setText("");

            textoSeccion.setText(Html.fromHtml(Utilidades.CambiaHtml(tipo_seccion)));
        } else {
            textoSeccion.setText(TextUtils.concat(Html.fromHtml(Utilidades.CambiaHtml(tipo_seccion)), "  -"));

            textoSala.setText(Html.fromHtml(Utilidades.CambiaHtml(tipo_sala)));

            if (Utilidades.CadenaValida(color))
                textoSala.setTextColor(Color.parseColor(color));
        }


        // The regex collapses each CR LF CR LF sequence to a single newline before the title is
        // shown.
        String titulo = Utilidades.DevuelveTextoIdioma(fragmentactivity, infoHotSpot.title).replaceAll("\\r\\n\\r\\n", "\n");
        // The Spanish title is kept separately because analytics always report it, whatever the UI
        // language.
        String titulo_espanol = infoHotSpot.title.es.replaceAll("\\r\\n\\r\\n", "\n");

        textoTitulo.setText(Html.fromHtml(Utilidades.CambiaHtml(titulo)));

        LinearLayout LayoutTexto = view.findViewById(R.id.LayoutTexto);
        // The description block is hidden only when the text in the current language is not valid;
        // a valid description in another language does not count.
        if (!Utilidades.CadenaValida(Utilidades.DevuelveTextoIdioma(fragmentactivity, infoHotSpot.description))) {
            LayoutTexto.setVisibility(View.GONE);
            textoContenido.setText("");
        } else {
            LayoutTexto.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            int tam = sharedPreferences.getInt("tam", HomeActivity.tam_2);
            // The body text is 2 dip smaller than the stored size preference; for example, a
            // stored "tam" of 18 gives 16 dip. If nothing is stored, HomeActivity.tam_2 is used.
            textoContenido.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tam - 2);

            textoContenido.setText(Html.fromHtml(Utilidades.CambiaHtml(Utilidades.DevuelveTextoIdioma(fragmentactivity, infoHotSpot.description))));
        }

        //ESTADISTICA

        String seccion_a_mostrar_espanol = Utilidades.RetornaSeccionPrincipalEspanol(fragmentactivity, n_panorama);
        // Outside classroom mode the route type is "Recorrido curricular" when a code response
        // exists; otherwise it is "Recorrido libre" or "Recorrido temático" depending on es_libre.
        if (!Utilidades.EsAula()) {
            Bundle bundle = new Bundle();

            String seccion_espanol = Utilidades.RetornaSeccionEspanol(fragmentactivity, n_panorama);

            String tipo_ruta = "Recorrido curricular";
            if (fragmentactivity.respuestaCodigo == null) {
                if (fragmentactivity.es_libre) tipo_ruta = "Recorrido libre";
                else tipo_ruta = "Recorrido temático";
            }
            bundle.putString("route_type", Utilidades.ParseaEstadistica(tipo_ruta));

            // Only thematic routes report a route name; the others send a single space, so the key
            // is always present.
            if (tipo_ruta.contains("temático")) {
                bundle.putString("route_name", Utilidades.ParseaEstadistica(Utilidades.QuitaHtml(Utilidades.RetornaTituloTematicoEspanol(fragmentactivity, n_panorama))));
            } else {
                bundle.putString("route_name", " ");
            }


            bundle.putString("level_1", Utilidades.ParseaEstadistica(seccion_a_mostrar_espanol));
            // level_2 is filled only when the panorama's own section differs from the main
            // section; otherwise it is a single space.
            if (!seccion_a_mostrar_espanol.contentEquals(seccion_espanol))
                bundle.putString("level_2", Utilidades.ParseaEstadistica(seccion_espanol));
            else bundle.putString("level_2", " ");
            // HTML is stripped, newlines become spaces and carriage returns are removed, so the
            // POI name is reported as one line.
            bundle.putString("poi_name", Utilidades.QuitaHtml(titulo_espanol).replace("\n", " ").replace("\r", ""));

            bundle.putString("app_language", Utilidades.RetornaIdioma(fragmentactivity));

            Utilidades.Estadisticas(fragmentactivity, "visit_poi", bundle);
        } else {
            // In classroom mode there is no free route: a code response means curricular, and
            // anything else means thematic.
            String tipo_ruta;

            if (fragmentactivity.respuestaCodigo != null) tipo_ruta = "Recorrido curricular";
            else tipo_ruta = "Recorrido temático";

            Bundle bundle = new Bundle();

            bundle.putString("route_type", Utilidades.ParseaEstadistica(tipo_ruta));
            // Exactly one of the two branches runs, because tipo_ruta holds one of two fixed
            // strings. Both fill the same four keys, so the event always has the same key set.
            if (tipo_ruta.contains("temático")) {
                bundle.putString("education_level", Utilidades.ParseaEstadistica(Utilidades.RetornaNombreNivelEspanol(fragmentactivity, fragmentactivity.nivel)));
                bundle.putString("route_name", Utilidades.RetornaSeccionAula(fragmentactivity, fragmentactivity.nivel, fragmentactivity.id_ruta));
                bundle.putString("route_curricular_center", " ");
                bundle.putString("route_curricular_code", " ");
            }

            if (tipo_ruta.contains("curricular")) {
                // respuestaCodigo is non-null here, because the curricular type is chosen only in
                // that case.
                bundle.putString("route_name", Utilidades.QuitaHtml(fragmentactivity.respuestaCodigo.title.es));
                bundle.putString("route_curricular_center", Utilidades.ParseaEstadistica(fragmentactivity.respuestaCodigo.center));
                bundle.putString("route_curricular_code", Utilidades.ParseaEstadistica(fragmentactivity.respuestaCodigo.code));
                bundle.putString("education_level", " ");
            }

            bundle.putString("level_1", seccion_a_mostrar_espanol);

            String seccion_espanol = Utilidades.RetornaSeccionEspanol(fragmentactivity, n_panorama);
            if (!seccion_a_mostrar_espanol.contentEquals(seccion_espanol))
                bundle.putString("level_2", seccion_espanol);
            else
                bundle.putString("level_2", " ");

            bundle.putString("poi_name", Utilidades.QuitaHtml(infoHotSpot.title.es).replace("\n", " ").replace("\r", ""));

            Utilidades.Estadisticas(fragmentactivity, "visit_poi", bundle);
        }


        // The database link is hidden in classroom mode and when no URL is found for the hotspot's
        // nid.
        LinearLayout LayoutCeres = view.findViewById(R.id.LayoutCeres);
        if (Utilidades.EsAula()) LayoutCeres.setVisibility(View.GONE);
        else {
            String url = Utilidades.RetornaURLCeres(fragmentactivity, infoHotSpot.nid);
            Log.d(TAG, "url ceres: " + url);
            if (Utilidades.CadenaValida(url)) {
                LayoutCeres.setVisibility(View.VISIBLE);

                LayoutCeres.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Bundle bundle = new Bundle();

                        // The "visit_ceres" event is sent before the page is opened, so the click
                        // is logged even if leaving the app interrupts what follows.
                        bundle.putString("ceres_url", Utilidades.ParseaEstadistica(url));
                        bundle.putString("poi_name", Utilidades.QuitaHtml(titulo_espanol).replace("\n", " ").replace("\r", ""));
                        bundle.putString("app_language", Utilidades.RetornaIdioma(fragmentactivity));
                        Utilidades.Estadisticas(fragmentactivity, "visit_ceres", bundle);

                        Utilidades.LanzaPagina(fragmentactivity, url);
                    }
                });


                ImageView bInfoCeres = view.findViewById(R.id.bInfoCeres);


                bInfoCeres.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The tooltip text defaults to English and switches to Spanish only when
                        // EsCastellano is true.
                        String texto = "Access to the <b>ceres.es</b> database";
                        if (Utilidades.EsCastellano(fragmentactivity)) {
                            texto = "Acceso a la base de datos <b>ceres.es</b>";
                        }


                        final Balloon balloon = new Balloon.Builder(fragmentactivity)
                                .setArrowSize(15)
                                .setArrowOrientation(ArrowOrientation.TOP)
                                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                                .setArrowPosition(0.5f)
                                .setWidth(BalloonSizeSpec.WRAP)
                                .setTextSize(15f)
                                .setCornerRadius(4f)
                                .setText(texto)
                                .setPadding(12)
                                .setTextColor(ContextCompat.getColor(fragmentactivity, android.R.color.black))
                                .setTextIsHtml(true)
                                .setBackgroundColor(Color.parseColor("#D8D8D8"))
                                .setBalloonAnimation(BalloonAnimation.FADE)
                                .build();
                        balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                            @Override
                            public void onBalloonClick(@NonNull View view) {
                                balloon.dismiss();

                            }
                        });
                        // Makes the popup window non-focusable, so showing the tooltip does not
                        // take focus away from the panel.
                        balloon.getBodyWindow().setFocusable(false);
                        balloon.showAlignTop(bInfoCeres);
                    }
                });


            } else {
                LayoutCeres.setVisibility(View.GONE);
            }
        }

        final ImageView bCerrar = view.findViewById(R.id.bCerrar);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Cerrar Hotspot");
                // Closing is handed to the activity, which hides the fragment's container by its
                // id.
                fragmentactivity.OcultaFragment(R.id.LayoutHotspot);

            }
        });


        // Must run before the size checks below, because they read listaimagenes.
        ObtenerListaImagenes();

        RelativeLayout LayoutMultimedia = view.findViewById(R.id.LayoutMultimedia);
        if (listaimagenes.size() > 0) {
            LayoutMultimedia.setVisibility(View.VISIBLE);

            final ViewPager2 viewPager = view.findViewById(R.id.pager);
            // Each Inicializa call attaches a new adapter, so the pager shows the list that was
            // just rebuilt.
            final FragmentStateAdapter pagerAdapter = new ImagenesPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);


            final ImageView bAnterior = view.findViewById(R.id.bAnterior);
            final ImageView bSiguiente = view.findViewById(R.id.bSiguiente);
            final TextView textoposicion = view.findViewById(R.id.textoposicion);

            // With a single item the counter and arrows are hidden; onPageSelected changes them
            // only when there is more than one item, so they stay hidden.
            if (listaimagenes.size() == 1) {
                textoposicion.setVisibility(View.GONE);
                bAnterior.setVisibility(View.GONE);
                bSiguiente.setVisibility(View.GONE);
            }


            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Shows the counter as "n de N", or "n of N" when the stored language is "en",
                    // and shows each arrow only when there is a page in its direction. For
                    // example, position 0 of 3 gives "1 de 3", hides the previous arrow and shows
                    // the next arrow.
                    if (listaimagenes.size() > 1) {
                        SharedPreferences prefe = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                        String idioma = prefe.getString("idioma", "es");

                        String texto = (position + 1) + " de " + listaimagenes.size();
                        if (idioma.contentEquals("en"))
                            texto = (position + 1) + " of " + listaimagenes.size();

                        textoposicion.setText(texto);


                        if (position > 0) bAnterior.setVisibility(View.VISIBLE);
                        else bAnterior.setVisibility(View.GONE);

                        if (position < listaimagenes.size() - 1)
                            bSiguiente.setVisibility(View.VISIBLE);
                        else bSiguiente.setVisibility(View.GONE);
                    }
                }
            });
            bAnterior.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the first page this only hides the button; otherwise it moves back one
                    // page and shows the next arrow, and onPageSelected then recalculates both
                    // arrows.
                    if (viewPager.getCurrentItem() > 0) {
                        bSiguiente.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    } else {
                        bAnterior.setVisibility(View.GONE);
                    }
                }
            });
            bSiguiente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This mirrors the previous arrow: at the last page it only hides itself;
                    // otherwise it moves forward and shows the previous arrow.
                    if (viewPager.getCurrentItem() < (listaimagenes.size() - 1)) {
                        bAnterior.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else {
                        bSiguiente.setVisibility(View.GONE);
                    }


                }
            });


        } else {
            LayoutMultimedia.setVisibility(View.GONE);
        }


        TextView textovercontenido = view.findViewById(R.id.textovercontenido);
        // Only "es" gets the Spanish label; every other language gets the English one.
        if (idioma.contentEquals("es")) {
            textovercontenido.setText(getString(R.string.vercontenido));
        } else {
            textovercontenido.setText(getString(R.string.vercontenido_en));
        }


    }

    void ObtenerListaImagenes() {
        listaimagenes = ListaImagenes(infoHotSpot, idioma);
    }

    /**
     * The page list of a hotspot's gallery, also used by ZoomActivity so that a page index means
     * the same page in both.
     */
    static List<String> ListaImagenes(InfoHotSpot infoHotSpot, String idioma) {
        // Image groups come first, then videos, in list order. For example, 2 groups and 1 video
        // give 3 entries, with the video at index 2. Each group must hold at least two images, or
        // get(1) throws IndexOutOfBoundsException.
        List<String> listaimagenes = new ArrayList<>();

        for (int i = 0; i < infoHotSpot.image_groups.size(); i++) {

            // Each group adds only the image at index 1.
            listaimagenes.add(infoHotSpot.image_groups.get(i).images.get(1).uri);
        }
        // Videos are stored as "thumbnail uri,video uri"
        for (int i = 0; i < infoHotSpot.videos.size(); i++) {
            // "es" picks the Spanish video variant; any other language picks the English one.
            if (idioma.contentEquals("es")) {
                listaimagenes.add(infoHotSpot.videos.get(i).es.image_group.images.get(1).uri + "," + infoHotSpot.videos.get(i).es.video.uri);

            } else {
                listaimagenes.add(infoHotSpot.videos.get(i).en.image_group.images.get(1).uri + "," + infoHotSpot.videos.get(i).en.video.uri);
            }
        }
        return listaimagenes;
    }


    /**
     * Built on the panel, so page fragments are managed by the panel's own FragmentManager and
     * lifecycle.
     */
    private class ImagenesPagerAdapter extends FragmentStateAdapter {
        public ImagenesPagerAdapter(Fragment panel) {
            super(panel);
        }

        @Override
        public Fragment createFragment(int position) {

            // Each page receives its own list entry, the panorama, the whole hotspot serialised
            // back to JSON, its position and the panel colour.
            return PaginaImagenFragment.newInstance(listaimagenes.get(position), n_panorama, new Gson().toJson(infoHotSpot), position, color);
        }


        @Override
        public int getItemCount() {
            // The page count always matches the gallery list, including video entries.
            return listaimagenes.size();
        }
    }

}
