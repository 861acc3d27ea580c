/*
 * Displays a floor map of the tour and lets the user pick a room to jump to. onCreateView inflates
 * the layout and calls Inicializa, which fills the title and floor labels, wires the floor
 * selectors and the close button, registers one click handler per room through PulsacionMapa, and
 * then calls SelectorPlanta with the current panorama's floor. SelectorPlanta redraws the floor
 * buttons, shows that floor's vector map and room overlay, and recolors the room paths for either
 * a free or a thematic tour. Every method treats the host HomeActivity's recorrido list at index
 * pos_recorrido as the current panorama. clicksala passes a chosen panorama back through
 * RetornoMapa and then hides the map.
 */
package com.selvarel.man;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.devs.vectorchildfinder.VectorChildFinder;
import com.devs.vectorchildfinder.VectorDrawableCompat;
import com.google.gson.Gson;

import java.util.List;

public class FragMapa extends Fragment {

    /**
     * Log tag shared by every Log.d call in this fragment.
     */
    static String TAG="FragMapa";

    /**
     * Host activity, set in onCreateView. It supplies the shared tour state (recorrido,
     * pos_recorrido, es_libre) and the RetornoMapa and OcultaFragment callbacks.
     */
    HomeActivity fragmentactivity;

    /**
     * Root of the inflated map layout. Every findViewById in the other methods searches this view,
     * so it must be assigned before Inicializa, PulsacionMapa or SelectorPlanta run.
     */
    View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the fragment to be hosted by HomeActivity; any other host throws
        // ClassCastException here.
        fragmentactivity=(HomeActivity)super.getActivity();

        //CAMBIA LA VISTA INICIAL
        view=inflater.inflate(R.layout.mapa, container, false);

        // Runs after view is assigned, because Inicializa and the methods it calls look up all
        // their widgets from it.
        Inicializa();

        return view;
    }

    void Inicializa()
    {
        if(view==null){
            Log.d(TAG, "view es null");
        }

        // A click listener makes the layout clickable, so taps on empty parts of the map are
        // consumed here instead of reaching views underneath.
        RelativeLayout LayoutCompletoMapa = view.findViewById(R.id.LayoutCompletoMapa);
        LayoutCompletoMapa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //SIN ACCIÓN; SÓLO CAPTURA LA PULSACIÓN
            }
        });


        TextView textoSeccion = view.findViewById(R.id.textoSeccionMapa);

        TextView textoPlanta0 = view.findViewById(R.id.textoPlanta0);
        TextView textoPlanta1 = view.findViewById(R.id.textoPlanta1);
        TextView textoPlanta2 = view.findViewById(R.id.textoPlanta2);
        TextView textoEntreplanta = view.findViewById(R.id.textoEntreplanta);


        // The floor labels come from Spanish or English string resources, depending on the
        // activity's language.
        if(Utilidades.EsCastellano(fragmentactivity)) {
            textoPlanta0.setText(getString(R.string.planta0));
            textoPlanta1.setText(getString(R.string.planta1));
            textoPlanta2.setText(getString(R.string.planta2));
            textoEntreplanta.setText(getString(R.string.entreplanta));


        }else{
            textoPlanta0.setText(getString(R.string.planta0_en));
            textoPlanta1.setText(getString(R.string.planta1_en));
            textoPlanta2.setText(getString(R.string.planta2_en));
            textoEntreplanta.setText(getString(R.string.entreplanta_en));


        }


        // Section, room and floor are all derived from the current panorama,
        // recorrido.get(pos_recorrido), so pos_recorrido must be a valid index into recorrido.
        String seccion=Utilidades.RetornaSeccion(fragmentactivity, fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));

        String sala=Utilidades.RetornaSala(fragmentactivity, fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));

        // When the section and room names match, the name is shown once. Otherwise the title is
        // "section - room" with non-breaking spaces around the dash. Html.fromHtml is needed
        // because CambiaHtml output and the &nbsp; entities are HTML.
        if(seccion.contentEquals(sala)) {
            textoSeccion.setText(Html.fromHtml(Utilidades.CambiaHtml(seccion)));
        }
        else{
            textoSeccion.setText(Html.fromHtml(Utilidades.CambiaHtml(seccion)+"&nbsp;&nbsp;-&nbsp;&nbsp;"+Utilidades.CambiaHtml(sala)));
        }

        // This floor index uses the numbering SelectorPlanta expects: 0 ground floor, 1 first
        // floor, 2 mezzanine, 3 second floor.
        int planta= Utilidades.RetornaPlanta(fragmentactivity,fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));

        // Room handlers are registered before SelectorPlanta runs, so the map opens on the current
        // panorama's floor with its rooms already clickable.
        PulsacionMapa();
        SelectorPlanta(planta);


        ImageView imagenplanta0=view.findViewById(R.id.imagenplanta0);
        ImageView imagenplanta1=view.findViewById(R.id.imagenplanta1);
        ImageView imagenplanta2=view.findViewById(R.id.imagenplanta2);
        ImageView imagenentreplanta=view.findViewById(R.id.imagenentreplanta);

        // Each floor icon and its surrounding row call SelectorPlanta with the same index. Note
        // that the mezzanine is 2 and planta2 is 3, not the other way round.
        imagenplanta0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(0);

            }
        });
        imagenplanta1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(1);

            }
        });

        imagenentreplanta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(2);

            }
        });
        imagenplanta2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(3);

            }
        });

        LinearLayout Layoutplanta0=view.findViewById(R.id.LayoutPlanta0);
        LinearLayout Layoutplanta1=view.findViewById(R.id.LayoutPlanta1);
        LinearLayout Layoutplanta2=view.findViewById(R.id.LayoutPlanta2);
        LinearLayout Layoutentreplanta=view.findViewById(R.id.LayoutEntreplanta);


        Layoutplanta0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(0);

            }
        });

        Layoutplanta1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(1);

            }
        });


        Layoutentreplanta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(2);

            }
        });
        Layoutplanta2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectorPlanta(3);

            }
        });

        // The close button hides the map through the same activity call that clicksala uses after
        // a room has been chosen.
        ImageView bCerrarMapa = view.findViewById(R.id.bCerrarMapa);
        bCerrarMapa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG,"Cerrar mapa");
                fragmentactivity.OcultaFragment(R.id.LayoutMapa);
            }
        });

        AbsoluteLayout AbsoluteLayout_MapaPlanta0=view.findViewById(R.id.layoutmapa0);
        // The ground floor's rooms show only when SelectorPlanta opened the map on it.
        AbsoluteLayout_MapaPlanta0.setVisibility(planta == 0 ? View.VISIBLE : View.GONE);

        // isShown also requires every ancestor to be visible and attached, so it can return false
        // even after setVisibility(VISIBLE). These two branches only log.
        if(AbsoluteLayout_MapaPlanta0.isShown()){
            Log.d(TAG,"AbsoluteLayout layoutmapa0 visible");
        }
        else{
            Log.d(TAG,"AbsoluteLayout layoutmapa0 gone");
        }

    }

    /**
     * Handles a tap on room number sala. Among the room's panoramas it finds the first one that is
     * also in the current tour, sends it to the activity through RetornoMapa and closes the map.
     * If no panorama of the room is in the tour, nothing changes apart from a log line.
     */
    void clicksala(int sala) {

        Log.d(TAG, "click sala " + sala);

        // The es_libre flag is passed through, so the room's panorama list depends on the tour
        // mode.
        List<Integer> lista_panoramas_sala = Utilidades.RetornaPanoramasporSala(fragmentactivity, sala, fragmentactivity.es_libre);

        int indice=0;

        // List order decides which panorama is chosen. For example, room panoramas [7, 9] with a
        // tour containing both send 7.
        for(indice=0;indice< lista_panoramas_sala.size();indice++)
        {

            //COMPRUEBA SI EL PANORAMA FORMA PARTE DEL RECORRIDO, SI ES CORRECTO SALE DEL BUCLE
            if (fragmentactivity.recorrido.contains(lista_panoramas_sala.get(indice))) {

                // RetornoMapa is called before the map is hidden, so the activity receives the
                // panorama while the fragment is still shown.
                fragmentactivity.RetornoMapa(lista_panoramas_sala.get(indice));

                //CERRAR MAPA
                fragmentactivity.OcultaFragment(R.id.LayoutMapa);

                break;
            }

        }

        // The break leaves indice below the list size, so indice equals the size only when the
        // loop ended without a match. An empty list counts as no match, because indice stays 0.
        if(indice== lista_panoramas_sala.size()){
            Log.d(TAG, "No está en la lista del recorrido");
        }


    }

    /**
     * Registers click handlers for rooms sala0 through sala40, each passing its own number to
     * clicksala. The mapa layout must contain every one of these ids; a missing id makes
     * findViewById return null.
     */
    void PulsacionMapa() {

        LinearLayout sala0 = view.findViewById(R.id.sala0);
        sala0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(0);

            }
        });

        LinearLayout sala1 = view.findViewById(R.id.sala1);
        sala1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(1);

            }
        });

        LinearLayout sala2 = view.findViewById(R.id.sala2);
        sala2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(2);

            }
        });


        LinearLayout sala3 = view.findViewById(R.id.sala3);
        sala3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(3);

            }
        });




        LinearLayout sala4 = view.findViewById(R.id.sala4);
        sala4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(4);

            }
        });


        LinearLayout sala5 = view.findViewById(R.id.sala5);
        sala5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(5);

            }
        });


        LinearLayout sala6 = view.findViewById(R.id.sala6);
        sala6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(6);

            }
        });

        LinearLayout sala7 = view.findViewById(R.id.sala7);
        sala7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(7);

            }
        });

        LinearLayout sala8 = view.findViewById(R.id.sala8);
        sala8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(8);

            }
        });


        LinearLayout sala9 = view.findViewById(R.id.sala9);
        sala9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(9);

            }
        });

        LinearLayout sala10 = view.findViewById(R.id.sala10);
        sala10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(10);

            }
        });


        LinearLayout sala11 = view.findViewById(R.id.sala11);
        sala11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(11);

            }
        });


        LinearLayout sala12 = view.findViewById(R.id.sala12);
        sala12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(12);

            }
        });

        LinearLayout sala13 = view.findViewById(R.id.sala13);
        sala13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(13);

            }
        });

        LinearLayout sala14 = view.findViewById(R.id.sala14);
        sala14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(14);

            }
        });

        LinearLayout sala15 = view.findViewById(R.id.sala15);
        sala15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(15);

            }
        });

        LinearLayout sala16 = view.findViewById(R.id.sala16);
        sala16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(16);

            }
        });

        LinearLayout sala17 = view.findViewById(R.id.sala17);
        sala17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(17);

            }
        });

        LinearLayout sala18 = view.findViewById(R.id.sala18);
        sala18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(18);

            }
        });

        LinearLayout sala19 = view.findViewById(R.id.sala19);
        sala19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(19);

            }
        });

        LinearLayout sala20 = view.findViewById(R.id.sala20);
        sala20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(20);

            }
        });

        LinearLayout sala21 = view.findViewById(R.id.sala21);
        sala21.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(21);

            }
        });

        LinearLayout sala22 = view.findViewById(R.id.sala22);
        sala22.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(22);

            }
        });

        LinearLayout sala23 = view.findViewById(R.id.sala23);
        sala23.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(23);

            }
        });

        LinearLayout sala24 = view.findViewById(R.id.sala24);
        sala24.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(24);

            }
        });

        LinearLayout sala25 = view.findViewById(R.id.sala25);
        sala25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(25);

            }
        });

        LinearLayout sala26 = view.findViewById(R.id.sala26);
        sala26.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(26);

            }
        });

        LinearLayout sala27 = view.findViewById(R.id.sala27);
        sala27.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(27);

            }
        });

        LinearLayout sala28 = view.findViewById(R.id.sala28);
        sala28.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(28);

            }
        });

        LinearLayout sala29 = view.findViewById(R.id.sala29);
        sala29.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(29);

            }
        });

        LinearLayout sala30 = view.findViewById(R.id.sala30);
        sala30.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(30);

            }
        });

        LinearLayout sala31 = view.findViewById(R.id.sala31);
        sala31.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(31);

            }
        });

        LinearLayout sala32 = view.findViewById(R.id.sala32);
        sala32.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(32);

            }
        });

        LinearLayout sala33 = view.findViewById(R.id.sala33);
        sala33.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(33);

            }
        });

        LinearLayout sala34 = view.findViewById(R.id.sala34);
        sala34.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(34);

            }
        });

        LinearLayout sala35 = view.findViewById(R.id.sala35);
        sala35.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(35);

            }
        });

        LinearLayout sala36 = view.findViewById(R.id.sala36);
        sala36.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(36);

            }
        });

        LinearLayout sala37 = view.findViewById(R.id.sala37);
        sala37.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(37);

            }
        });

        LinearLayout sala38 = view.findViewById(R.id.sala38);
        sala38.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(38);

            }
        });

        LinearLayout sala39 = view.findViewById(R.id.sala39);
        sala39.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(39);

            }
        });

        LinearLayout sala40 = view.findViewById(R.id.sala40);
        sala40.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicksala(40);

            }
        });
    }
    /**
     * Shows floor planta (0 ground, 1 first, 2 mezzanine, 3 second) and paints its rooms. Labels,
     * icons and overlays are first reset to a neutral state. The selected floor is then marked,
     * its vector map loaded and its room paths colored according to the tour mode. Last, the floor
     * of the current panorama gets the planta_actual icon and the person marker, whichever floor
     * is selected.
     */
    void SelectorPlanta(int planta)
    {
        // The floor of the current panorama, as opposed to planta, the floor being viewed; most of
        // the styling below depends on comparing the two.
        int plantaactual= Utilidades.RetornaPlanta(fragmentactivity,fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));

        ImageView imagenmapa=view.findViewById(R.id.imagenmapa);

        TextView textoPlanta0 = view.findViewById(R.id.textoPlanta0);
        TextView textoPlanta1 = view.findViewById(R.id.textoPlanta1);
        TextView textoPlanta2 = view.findViewById(R.id.textoPlanta2);
        TextView textoEntreplanta = view.findViewById(R.id.textoEntreplanta);


        // The label of the current panorama's floor gets #E6752E and the other labels get #989898.
        // The switch below can change the selected floor's label to white.
        if(plantaactual==0){
            textoPlanta0.setTextColor(Color.parseColor("#E6752E"));

        }
        else{
            textoPlanta0.setTextColor(Color.parseColor("#989898"));
        }

        if(plantaactual==1){
            textoPlanta1.setTextColor(Color.parseColor("#E6752E"));

        }
        else{
            textoPlanta1.setTextColor(Color.parseColor("#989898"));
        }
        if(plantaactual==2){
            textoEntreplanta.setTextColor(Color.parseColor("#E6752E"));

        }
        else{
            textoEntreplanta.setTextColor(Color.parseColor("#989898"));
        }

        if(plantaactual==3){
            textoPlanta2.setTextColor(Color.parseColor("#E6752E"));

        }
        else{
            textoPlanta2.setTextColor(Color.parseColor("#989898"));
        }

        ImageView imagenpersona0=view.findViewById(R.id.imagenpersona0);
        ImageView imagenpersona1=view.findViewById(R.id.imagenpersona1);
        ImageView imagenpersona2=view.findViewById(R.id.imagenpersona2);
        ImageView imagenpersonaentreplanta=view.findViewById(R.id.imagenpersonaentreplanta);

        // All person markers, selector highlights and floor icons are reset here, so a call leaves
        // no markings from the previous selection; only the switches below turn them back on.
        imagenpersona0.setVisibility(View.GONE);
        imagenpersona1.setVisibility(View.GONE);
        imagenpersona2.setVisibility(View.GONE);
        imagenpersonaentreplanta.setVisibility(View.GONE);

        ImageView imagenselector0=view.findViewById(R.id.imagenselector0);
        ImageView imagenselector1=view.findViewById(R.id.imagenselector1);
        ImageView imagenselector2=view.findViewById(R.id.imagenselector2);
        ImageView imagenselectorentreplanta=view.findViewById(R.id.imagenselectorentreplanta);

        imagenselector0.setVisibility(View.GONE);
        imagenselector1.setVisibility(View.GONE);
        imagenselector2.setVisibility(View.GONE);
        imagenselectorentreplanta.setVisibility(View.GONE);

        ImageView imagenplanta0=view.findViewById(R.id.imagenplanta0);
        ImageView imagenplanta1=view.findViewById(R.id.imagenplanta1);
        ImageView imagenplanta2=view.findViewById(R.id.imagenplanta2);
        ImageView imagenentreplanta=view.findViewById(R.id.imagenentreplanta);

        imagenplanta0.setImageResource(R.drawable.planta);
        imagenplanta1.setImageResource(R.drawable.planta);
        imagenplanta2.setImageResource(R.drawable.planta);
        imagenentreplanta.setImageResource(R.drawable.planta);

        // The room number and color of the current panorama drive the highlighting in both tour
        // modes.
        int numerosala=Utilidades.RetornaNumSala(fragmentactivity, fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));
        String color=Utilidades.RetornaColor(fragmentactivity, fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));


        VectorDrawableCompat.VFullPath path;

        AbsoluteLayout AbsoluteLayout_MapaPlanta0=view.findViewById(R.id.layoutmapa0);
        AbsoluteLayout AbsoluteLayout_MapaPlanta1=view.findViewById(R.id.layoutmapa1);
        AbsoluteLayout AbsoluteLayout_MapaPlanta2=view.findViewById(R.id.layoutmapa2);
        AbsoluteLayout AbsoluteLayout_MapaEntreplanta=view.findViewById(R.id.layoutmapaentreplanta);

        // All four room overlays are hidden, so only the overlay of the selected floor becomes
        // visible. For a planta outside 0 to 3 none is shown.
        AbsoluteLayout_MapaPlanta0.setVisibility(View.GONE);
        AbsoluteLayout_MapaPlanta1.setVisibility(View.GONE);
        AbsoluteLayout_MapaPlanta2.setVisibility(View.GONE);
        AbsoluteLayout_MapaEntreplanta.setVisibility(View.GONE);

        // The default finder for mapa0 applies only when planta matches no case; each case
        // replaces it with a finder for the drawable it shows.
        VectorChildFinder vectorplanta = new VectorChildFinder(fragmentactivity, R.drawable.mapa0, imagenmapa);

        switch(planta)
        {

            // Every case sets the selector highlight, planta_seleccionada icon and white label
            // only when the viewed floor is not the current one. The current floor's icon is set
            // by the last switch in any case.
            case 0:
            {
                if(plantaactual!=0){
                    imagenselector0.setVisibility(View.VISIBLE);
                    imagenplanta0.setImageResource(R.drawable.planta_seleccionada);
                    textoPlanta0.setTextColor(Color.parseColor("#FFFFFF"));

                }

                imagenmapa.setImageResource(R.drawable.mapa0);

                AbsoluteLayout_MapaPlanta0.setVisibility(View.VISIBLE);

                // The finder is built for the same drawable just set on imagenmapa, so path
                // lookups and fill changes refer to the map that is displayed.
                vectorplanta = new VectorChildFinder(fragmentactivity, R.drawable.mapa0, imagenmapa);

            }
            break;
            case 1:
            {

                if(plantaactual!=1){
                    imagenselector1.setVisibility(View.VISIBLE);
                    imagenplanta1.setImageResource(R.drawable.planta_seleccionada);
                    textoPlanta1.setTextColor(Color.parseColor("#FFFFFF"));
                }

                imagenmapa.setImageResource(R.drawable.mapa1);

                AbsoluteLayout_MapaPlanta1.setVisibility(View.VISIBLE);

                vectorplanta = new VectorChildFinder(fragmentactivity, R.drawable.mapa1, imagenmapa);
            }
            break;
            case 2:
            {

                if(plantaactual!=2){
                    imagenselectorentreplanta.setVisibility(View.VISIBLE);
                    imagenentreplanta.setImageResource(R.drawable.planta_seleccionada);
                    textoEntreplanta.setTextColor(Color.parseColor("#FFFFFF"));
                }

                imagenmapa.setImageResource(R.drawable.mapa_entreplanta);

                AbsoluteLayout_MapaEntreplanta.setVisibility(View.VISIBLE);

                vectorplanta = new VectorChildFinder(fragmentactivity, R.drawable.mapa_entreplanta, imagenmapa);
            }
            break;
            case 3:
            {

                if(plantaactual!=3){
                    imagenselector2.setVisibility(View.VISIBLE);
                    imagenplanta2.setImageResource(R.drawable.planta_seleccionada);
                    textoPlanta2.setTextColor(Color.parseColor("#FFFFFF"));
                }

                imagenmapa.setImageResource(R.drawable.mapa2);

                AbsoluteLayout_MapaPlanta2.setVisibility(View.VISIBLE);

                vectorplanta = new VectorChildFinder(fragmentactivity, R.drawable.mapa2, imagenmapa);
            }
            break;
        }

        // In a free tour the current room's number turns #E6752E, and every room in the current
        // panorama's section is filled with the panorama's color.
        if(fragmentactivity.es_libre){

            // The number path name is built as "numerosala" plus the room number, for example
            // "numerosala12". A null result is skipped.
            path= vectorplanta.findPathByName("numerosala"+numerosala);

            if(path!=null)
                path.setFillColor(Color.parseColor("#E6752E"));

            //RECORRIDO LIBRE

            //ENCUENTRA LA SECCIÓN A LA QUE PERTENECE EL PANORAMA ACTUAL
            String seccion= Utilidades.RetornaSeccion(fragmentactivity,fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));

            //OBTIENE EL LISTADO DE NUM. PANORAMAS DE ESTA SECCIÓN
            List<Integer> lista_panoramas_seccion= Utilidades.RetornaPanoramasSeccion(fragmentactivity,seccion);

            //HAY PANORAMAS EN LA SECCIÓN

            if(lista_panoramas_seccion!=null) {

                    // Each panorama of the section is mapped to its room, and that room's
                    // "colorsala" path is filled. When several panoramas share a room, the same
                    // path is simply filled again with the same color.
                    for (int j = 0; j < lista_panoramas_seccion.size(); j++) {

                        String idmapa = "colorsala" + Utilidades.RetornaNumSala(fragmentactivity, lista_panoramas_seccion.get(j));

                        path = vectorplanta.findPathByName(idmapa);

                        // Both the path and the color are checked, so Color.parseColor only
                        // receives a string that CadenaValida accepts.
                        if (path != null && Utilidades.CadenaValida(color)) {
                            path.setFillColor(Color.parseColor(color));
                        }
                    }

            }

            //SI NO HAY LISTADO, SÓLO SE MARCA LA SALA ACTUAL
            else{

                // With no section list, only the current room's area is filled.
                path = vectorplanta.findPathByName("colorsala"+numerosala);

                if(path!=null && Utilidades.CadenaValida(color)) {
                    path.setFillColor(Color.parseColor(color));

                }
            }

        }else {

            // Serialized only for the debug log below.
            String json = new Gson().toJson(fragmentactivity.recorrido);

            //RECORRIDO TEMÁTICO

            Log.d(TAG, "recorrido tematico: " + json);

            // Rooms 0 to 40, inclusive, are visited, which is the same range that PulsacionMapa
            // wires.
            for (int i = 0; i <= 40; i++) {

                //OBTIENE LOS PANORAMAS DE LA SALA
                List<Integer> lista_panoramas_sala = Utilidades.RetornaPanoramasporSala(fragmentactivity, i, false);

                String json2 = new Gson().toJson(lista_panoramas_sala);

                Log.d(TAG, "panoramas de la sala " + i + ": " + json2);

                Log.d(TAG, "panorama actual: " + fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));


                path = vectorplanta.findPathByName("colorsala" + i);

                // Both flags are reset for every room. lasalaActual is set if any of the room's
                // panoramas is the current one, and latematicaSeleccionada is set if any other of
                // its panoramas is in the tour.
                int latematicaSeleccionada = 0;
                int lasalaActual = 0;

                // Rooms with no colorsala path on this floor's map, or with no panorama list, keep
                // their fill untouched.
                if (path != null && lista_panoramas_sala != null) {

                    for (int m = 0; m < lista_panoramas_sala.size(); m++) {

                        Log.d(TAG, "panorama de la sala " + i + ": " + lista_panoramas_sala.get(m));


                        if (fragmentactivity.recorrido.contains(lista_panoramas_sala.get(m))) {

                            Log.d(TAG, "lista_panoramas_sala.get(m): " + lista_panoramas_sala.get(m));
                            Log.d(TAG, "fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido): " + fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido));

                            // equals compares the Integer values of the panorama numbers, not
                            // object identity.
                            if (lista_panoramas_sala.get(m).equals(fragmentactivity.recorrido.get(fragmentactivity.pos_recorrido))) {

                                Log.d(TAG, "sala actual - color " + color);

                                lasalaActual = 1;
                            } else {
                                Log.d(TAG, "sala del recorrido tematico - color #FFFFFF");

                                latematicaSeleccionada = 1;

                            }

                        } else {
                            Log.d(TAG, "sala NO del recorrido tematico - color #606161");

                        }

                    }


                    //SI ES LA SALA ACTUAL, SE MARCA CON SU COLOR Y EL NÚMERO EN NARANJA
                    if (lasalaActual == 1) {
                        // If color fails CadenaValida, the room fill stays unchanged, but its
                        // number is still painted #E6752E.
                        if (Utilidades.CadenaValida(color)) path.setFillColor(Color.parseColor(color));

                        path = vectorplanta.findPathByName("numerosala" + i);

                        if (path != null)
                            path.setFillColor(Color.parseColor("#E6752E"));
                    }

                    //SI ESTÁ EN EL RECORRIDO SE MARCA DE BLANCO
                    else if (latematicaSeleccionada == 1) {
                        // Reached only when path is non-null, because the enclosing check covers
                        // this whole block.
                        path.setFillColor(Color.parseColor("#FFFFFF"));
                    }
                    //SI NO SE MARCA DE GRIS
                    else {

                        path.setFillColor(Color.parseColor("#606161"));

                    }
                }

            }
        }

        // Requests a redraw of the map view so the fill colors changed on the vector paths become
        // visible.
        imagenmapa.invalidate();


        // Runs after the reset and the selection switch, so the current floor always ends with the
        // planta_actual icon and the person marker. For example, with the current floor 1 and
        // floor 3 selected, imagenplanta2 shows planta_seleccionada while imagenplanta1 shows
        // planta_actual.
        switch(plantaactual)
        {

            case 0:
            {


                imagenplanta0.setImageResource(R.drawable.planta_actual);
                imagenpersona0.setVisibility(View.VISIBLE);


            }
            break;
            case 1:
            {


                imagenplanta1.setImageResource(R.drawable.planta_actual);
                imagenpersona1.setVisibility(View.VISIBLE);


            }
            break;
            case 2:
            {


                imagenentreplanta.setImageResource(R.drawable.planta_actual);
                imagenpersonaentreplanta.setVisibility(View.VISIBLE);

            }
            break;
            case 3:
            {

                imagenplanta2.setImageResource(R.drawable.planta_actual);
                imagenpersona2.setVisibility(View.VISIBLE);

            }
            break;
        }


    }

}
