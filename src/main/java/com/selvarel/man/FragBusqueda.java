/*
 * Runs a search panel: a typed query is posted to the backend on a background task, and the
 * returned points of interest are shown in a list, optionally narrowed by two spinners built from
 * the guide JSON stored in preferences. Inicializa wires the widgets of the view inflated in
 * onCreateView, and TaskBuscar later relies on the progress bar and expandable layout it looked
 * up. TaskBuscar fills listafiltrada and listasecciones as two parallel lists that
 * ListaBusquedaAdapter reads by the same position. Tapping a row resolves the item's panorama and
 * hands both back to HomeActivity before hiding the panel.
 */
package com.selvarel.man;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class FragBusqueda extends Fragment
{
    static String TAG = "FragBusqueda";

    /**
     * Root view of the panel; every findViewById in Inicializa, TaskBuscar and the outer listeners
     * searches under it, so it must be set before Inicializa runs.
     */
    View v;
    /**
     * Filled by casting the host in onCreateView, so this fragment only works inside a
     * HomeActivity; any other host throws ClassCastException there.
     */
    HomeActivity fragmentactivity;
    ProgressBar progressBusqueda;
    /**
     * Its expanded state is what onPostExecute checks to decide whether the spinner filter applies
     * at all.
     */
    ExpandableLayout expandable_layout_busqueda;

    ListAdapter adapter1;
    ListAdapter adapter2;

    /**
     * Results left after the spinner filter. Entry i of listasecciones is the "principal -
     * section" label for entry i here, and the adapter reads both lists by the same position, so
     * they must always be rebuilt together.
     */
    List<InfoHotSpot> listafiltrada;
    List<String> listasecciones;

    /**
     * Language code from the "idioma" preference, default "es"; compared in Inicializa to detect a
     * language change and sent as the request's language.
     */
    String idioma;

    /**
     * Fields survive view recreation while the fragment instance lives, so Inicializa can skip the
     * rebuild when it has already run on this view and the language is unchanged. A new view is
     * always built.
     */
    boolean ya_iniciado = false;

    /**
     * Resets ya_iniciado before Inicializa so the freshly inflated view always gets its listeners
     * and adapters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Captured first because Inicializa reads preferences and localized texts through this
        // activity.
        fragmentactivity = (HomeActivity) super.getActivity();
        v = inflater.inflate(R.layout.busqueda, container, false);

        ya_iniciado = false;
        Inicializa();

        return v;
    }

    void Inicializa()
    {
        SharedPreferences sharedPreferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        LinearLayout LayoutCompleto = v.findViewById(R.id.LayoutCompletoBusqueda);
        // An empty listener still makes the root layout clickable, so taps on the panel's
        // background are consumed here instead of reaching views underneath.
        LayoutCompleto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {}
        });

        //Solo se inicializa la primera vez o si el idioma ha cambiado
        if (!ya_iniciado || !idioma.contentEquals(sharedPreferences.getString("idioma", "es")))
        {
            idioma = sharedPreferences.getString("idioma", "es");

            progressBusqueda = v.findViewById(R.id.progressBusqueda);
            // Hidden until TaskBuscar.onPreExecute shows it during a search.
            progressBusqueda.setVisibility(View.GONE);

            final EditText editBuscar = v.findViewById(R.id.editBuscar);
            editBuscar.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String cadena = editBuscar.getText().toString();
                    // Only the result count text is hidden when the query stops passing
                    // CadenaValida, for example after clearing it; the result list keeps its
                    // current state.
                    if (!Utilidades.CadenaValida(cadena))
                    {
                        TextView textoresultados = v.findViewById(R.id.textoresultados);
                        textoresultados.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            editBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    boolean handled = false;

                    // Only the keyboard's Done action starts a search; returning false for other
                    // actions leaves their default handling in place. The text is sent as typed,
                    // without the CadenaValida check the magnifier applies.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        Log.d(TAG, "DONE");
                        //Cierro el teclado
                        Utilidades.CerrarTeclado(fragmentactivity);
                        // A new task is created per search because an AsyncTask instance can be
                        // executed only once.
                        TaskBuscar taskBuscar = new TaskBuscar(editBuscar.getText().toString());
                        taskBuscar.execute();

                        handled = true;
                    }

                    return handled;
                }
            });


            expandable_layout_busqueda = v.findViewById(R.id.expandable_layout_busqueda);
            // Collapsed without animation, so a new view starts with the filter closed and
            // onPostExecute will not filter until the user expands it.
            expandable_layout_busqueda.collapse(false);

            final TextView textobusquedaespecifica = v.findViewById(R.id.textobusquedaespecifica);
            TextView textonivel1 = v.findViewById(R.id.textonivel1);
            TextView textonivel2 = v.findViewById(R.id.textonivel2);

            if (!Utilidades.EsCastellano(fragmentactivity))
            {
                textobusquedaespecifica.setText(getString(R.string.busquedaavanzada_en));
                textonivel1.setText(getString(R.string.nivel1_en));
                textonivel2.setText(getString(R.string.nivel2_en));
                editBuscar.setHint(getString(R.string.terminobuscar_en));
            }
            else
            {
                textobusquedaespecifica.setText(getString(R.string.busquedaavanzada));
                textonivel1.setText(getString(R.string.nivel1));
                textonivel2.setText(getString(R.string.nivel2));
                editBuscar.setHint(getString(R.string.terminobuscar));
            }

            final MaterialSpinner spinnernivel1 = v.findViewById(R.id.spinnernivel1);
            final MaterialSpinner spinnernivel2 = v.findViewById(R.id.spinnernivel2);

            final ImageView imagenbusqueda = v.findViewById(R.id.imagenbusqueda);

            // White marks the collapsed header; the expand branch below switches it to the
            // activity's color_nivel.
            textobusquedaespecifica.setTextColor(Color.parseColor("#FFFFFF"));
            imagenbusqueda.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);

            LinearLayout layoutBusquedaEspecifica = v.findViewById(R.id.LayoutBusquedaEspecifica);
            layoutBusquedaEspecifica.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (expandable_layout_busqueda.isExpanded())
                    {
                        expandable_layout_busqueda.collapse(true);
                        textobusquedaespecifica.setTextColor(Color.parseColor("#FFFFFF"));
                        imagenbusqueda.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
                    }
                    else
                    {
                        // Expanding resets the filter: spinner 1 goes back to index 0, the "none"
                        // entry inserted below, and spinner 2 is reduced to just its "none" entry.
                        // This local listasecciones shadows the field of the same name and does
                        // not touch the result labels.
                        spinnernivel1.setSelectedIndex(0);
                        //Cambio la Lista 2
                        List<String> listasecciones = new ArrayList<>();
                        if (Utilidades.EsCastellano(fragmentactivity))
                        {
                            listasecciones.add(0, getString(R.string.ninguno));
                        }
                        else
                        {
                            listasecciones.add(0, getString(R.string.ninguno_en));
                        }
                        adapter2 = new ArrayAdapter(fragmentactivity, R.layout.elementospinner, listasecciones);
                        spinnernivel2.setAdapter(adapter2);
                        spinnernivel2.setSelectedIndex(0);


                        expandable_layout_busqueda.expand(true);
                        // color_nivel goes through Color.parseColor, so it must be a color string
                        // it accepts or this throws IllegalArgumentException.
                        textobusquedaespecifica.setTextColor(Color.parseColor(fragmentactivity.color_nivel));
                        imagenbusqueda.setColorFilter(Color.parseColor(fragmentactivity.color_nivel), PorterDuff.Mode.SRC_ATOP);
                    }

                }
            });

            ImageView lupa = v.findViewById(R.id.bLupa);
            lupa.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d(TAG, "bLupa");
                    String cadena = editBuscar.getText().toString();
                    // The magnifier searches only when CadenaValida accepts the text; otherwise
                    // the tap does nothing.
                    if (Utilidades.CadenaValida(cadena))
                    {
                        TaskBuscar taskBuscar = new TaskBuscar(editBuscar.getText().toString());
                        taskBuscar.execute();
                    }
                }
            });

            ImageView borrar = v.findViewById(R.id.bBorrar);
            borrar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d(TAG, "bBorrar");
                    // Clearing hides the list and the count but leaves listafiltrada as it was, so
                    // a recreated view still rebuilds its adapter from the previous results.
                    editBuscar.setText("");

                    ListView ListaResultados = v.findViewById(R.id.ListaResultados);

                    ListaResultados.setVisibility(View.GONE);

                    TextView textoresultados = v.findViewById(R.id.textoresultados);
                    textoresultados.setVisibility(View.GONE);
                }
            });

            ImageView cerrar = v.findViewById(R.id.bCerrarBusqueda);
            cerrar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d(TAG, "Cerrar busqueda");
                    fragmentactivity.OcultaFragment(R.id.LayoutBusqueda);
                }
            });

            //Cojo la guía completa y saco los datos y los pongo en la Lista 1
            List<String> listaprincipal = RetornaListaSeccionesPrincipales();

            List<String> listasecundaria = new ArrayList<>();

            // The localized "none" text is put at index 0 of both spinners; onPostExecute compares
            // spinner text against this same string to mean "no filter", so both places must use
            // the same EsCastellano choice.
            if (Utilidades.EsCastellano(fragmentactivity))
            {
                listaprincipal.add(0, getString(R.string.ninguno));
                listasecundaria.add(0, getString(R.string.ninguno));
            }
            else
            {
                listaprincipal.add(0, getString(R.string.ninguno_en));
                listasecundaria.add(0, getString(R.string.ninguno_en));
            }

            Log.d(TAG, "tam lista principal: " + listaprincipal.size());

            adapter1 = new ArrayAdapter(fragmentactivity, R.layout.elementospinner, listaprincipal);
            adapter2 = new ArrayAdapter(fragmentactivity, R.layout.elementospinner, listasecundaria);
            spinnernivel1.setAdapter(adapter1);
            spinnernivel2.setAdapter(adapter2);

            // Choosing a level-1 entry rebuilds spinner 2 from the children of the guide item
            // whose stripped title equals the shown text. Choosing "none" matches no title unless
            // a guide title happens to equal it, leaving spinner 2 with only its "none" entry.
            spinnernivel1.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, Object item)
                {
                    //Cambio la Lista 2
                    List<String> listasecciones = RetornaListaSeccionesSecundarias(spinnernivel1.getText().toString());
                    if (Utilidades.EsCastellano(fragmentactivity))
                    {
                        listasecciones.add(0, getString(R.string.ninguno));
                    }
                    else
                    {
                        listasecciones.add(0, getString(R.string.ninguno_en));
                    }
                    // A new local adapter is set each time; the adapter2 field keeps pointing at
                    // the earlier one.
                    ListAdapter adapter = new ArrayAdapter(fragmentactivity, R.layout.elementospinner, listasecciones);
                    spinnernivel2.setAdapter(adapter);
                }
            });

            spinnernivel2.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, Object item)
                {
                }
            });


            TextView textoresultados = v.findViewById(R.id.textoresultados);
            // Restores results after view recreation: when an earlier search left listafiltrada
            // non-empty, the labels are recomputed and the adapter reattached to the new ListView.
            if (listafiltrada != null && listafiltrada.size() > 0)
            {
                listasecciones = new ArrayList<>();

                for (int x = 0; x < listafiltrada.size(); x++)
                {
                    //Recorro las listas saco la primera sección principal
                    int panorama = RetornaPanorama(fragmentactivity,listafiltrada.get(x).nid);

                    // Label combines the principal section and the section of the result's
                    // panorama; both are looked up from the panorama id, which is 0 when
                    // RetornaPanorama finds no match.
                    String seccion = Utilidades.RetornaSeccionPrincipal(fragmentactivity, panorama) + " - " + Utilidades.RetornaSeccion(fragmentactivity, panorama);
                    listasecciones.add(seccion);
                }

                if (Utilidades.EsCastellano(fragmentactivity))
                {
                    // Word order differs by language: with 3 results Spanish gives
                    // "<sehanencontrado> 3 <resultados>", English gives "3 <sehanencontrado_en>".
                    textoresultados.setText(getString(R.string.sehanencontrado) + " " + listafiltrada.size() + " " + getString(R.string.resultados));
                }
                else
                {
                    textoresultados.setText(listafiltrada.size() + " " + getString(R.string.sehanencontrado_en));
                }

                ListaBusquedaAdapter adp = new ListaBusquedaAdapter();
                ListView ListaResultados = v.findViewById(R.id.ListaResultados);
                ListaResultados.setAdapter(adp);
            }
            else
            {
                if (Utilidades.EsCastellano(fragmentactivity))
                {
                    textoresultados.setText(getString(R.string.sinresultados));
                }
                else
                {
                    textoresultados.setText(getString(R.string.sinresultados_en));
                }
            }
        }


        // Set at the end whether or not the block ran, so later calls on the same view skip the
        // rebuild until the language preference changes.
        ya_iniciado = true;
    }

    /**
     * Returns the HTML-stripped titles of the guide's top-level items in the current language, in
     * guide order, or an empty list when no guide is stored.
     */
    List<String> RetornaListaSeccionesPrincipales()
    {
        Gson gson = new Gson();

        SharedPreferences sharedPreferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String jsonguia = sharedPreferences.getString("guiacompleta", "");

        if (Utilidades.CadenaValida(jsonguia))
        {
            //Voy recorriendo y quedándome con los títulos de las secciones principales.
            CompleteNavigation guiacompleta = gson.fromJson(jsonguia, CompleteNavigation.class);
            List<String> secciones = new ArrayList<>();
            for (int x = 0; x < guiacompleta.navigation_items.size(); x++)
            {
                // Titles are localized and HTML-stripped here exactly as in
                // RetornaListaSeccionesSecundarias, because that method finds a section by
                // comparing against the text produced here and shown in spinner 1.
                secciones.add(Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(fragmentactivity, guiacompleta.navigation_items.get(x).title)));
            }
            return secciones;
        }
        else
        {
            return new ArrayList<>();
        }
    }

    /**
     * Collects the children of every top-level item whose stripped title equals seccion. Several
     * matches are concatenated, no match or a missing guide gives an empty list.
     */
    List<String> RetornaListaSeccionesSecundarias(String seccion)
    {
        //Recorre la guíacompleta y selecciona las secciones secundarias.
        Gson gson = new Gson();

        SharedPreferences sharedPreferences = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String jsonguia = sharedPreferences.getString("guiacompleta", "");

        if (Utilidades.CadenaValida(jsonguia))
        {
            //Voy recorriendo y quedándome con las subsecciones de la sección indicada.
            CompleteNavigation guiacompleta = gson.fromJson(jsonguia, CompleteNavigation.class);
            List<String> secciones = new ArrayList<>();
            for (int x = 0; x < guiacompleta.navigation_items.size(); x++)
            {
                // contentEquals is an exact, case-sensitive match on the stripped, localized
                // title.
                if (Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(fragmentactivity, guiacompleta.navigation_items.get(x).title)).contentEquals(seccion))
                {
                    for (int y = 0; y < guiacompleta.navigation_items.get(x).children.size(); y++)
                    {
                        secciones.add(Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(fragmentactivity, guiacompleta.navigation_items.get(x).children.get(y).title)));
                    }
                }
            }
            return secciones;
        }
        else
        {
            return new ArrayList<>();
        }

    }

    /**
     * Parses the "panoramas" preference as a List of Panorama and returns the nid of the first
     * panorama, in list order, that has a hotspot whose targetNid equals nid; 0 when nothing
     * matches or no data is stored. For panoramas [nid 5 with target 12, nid 7 with target 12],
     * nid 12 gives 5. The JSON is parsed again on every call, and callers invoke it once per
     * result.
     */
    public int RetornaPanorama(Context context, int nid)
    {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String jsonpanoramas = sharedPreferences.getString("panoramas", "");

        int id_panorama = 0;

        if (Utilidades.CadenaValida(jsonpanoramas))
        {

            List<Panorama> listapanoramas = gson.fromJson(jsonpanoramas, TypeToken.getParameterized(
                    List.class, Panorama.class).getType());

            if (listapanoramas != null)
            {
                for (int x = 0; x < listapanoramas.size(); x++)
                {
                    for (int y = 0; y < listapanoramas.get(x).hotspots.size(); y++)
                    {
                        if (listapanoramas.get(x).hotspots.get(y).targetNid == nid)
                        {
                            return listapanoramas.get(x).nid;
                        }
                    }
                }
            }
        }

        return id_panorama;
    }

    /**
     * onPreExecute hides old results and shows the progress bar on the UI thread; doInBackground
     * records a statistics event and posts the query, leaving the parsed response in
     * listabusqueda; onPostExecute filters that into listafiltrada and updates the list. The
     * String result is always null; the data travels through the listabusqueda field instead.
     */
    public class TaskBuscar extends AsyncTask<String, Void, String>
    {
        String cadena;

        TaskBuscar(String cadena)
        {
            // Lowercased once here, so the statistics event and the request both use the
            // lowercased query.
            this.cadena = cadena.toLowerCase();
        }

        /**
         * Stays null when the response fails CadenaValida or an exception occurs; onPostExecute
         * treats null as "no results".
         */
        List<InfoHotSpot> listabusqueda;

        @Override
        protected void onPreExecute()
        {
            ListView ListaResultados = v.findViewById(R.id.ListaResultados);
            ListaResultados.setVisibility(View.GONE);

            TextView textoresultados = v.findViewById(R.id.textoresultados);
            textoresultados.setVisibility(View.GONE);

            EditText editar = v.findViewById(R.id.editBuscar);
            // Clearing focus takes the cursor out of the query box while the search runs.
            editar.clearFocus();

            progressBusqueda.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            //Creo un evento estadístico
            final Bundle datos_estadistica = new Bundle();
            datos_estadistica.putString("search_query", Utilidades.ParseaEstadistica(cadena));
            datos_estadistica.putString("app_language", Utilidades.RetornaIdioma(fragmentactivity));
            Utilidades.Estadisticas(fragmentactivity, "search_pois",datos_estadistica);

            //Hago la petición POST
            String url_busqueda = BuildConfig.BACKEND_URL + "/man/poi_search?_format=json";
            // Built by hand, but language and query pass through Gson.toJson so quotes and
            // backslashes are escaped. For query "abc" in Spanish the body is
            // {"includeUnpublished":false,"language":"es","query":"abc"}.
            String json = "{\"includeUnpublished\":false," +
                    "\"language\":" + new Gson().toJson(idioma) + "," +
                    "\"query\":" + new Gson().toJson(cadena) + "}";

            Gson gson = new Gson();
            try
            {
                // The network call runs here, off the main thread, since doInBackground executes
                // on a worker thread.
                String jsonlistabusqueda = Utilidades.PeticionPost(url_busqueda, json);
                if (Utilidades.CadenaValida(jsonlistabusqueda))
                {
                    listabusqueda = gson.fromJson(jsonlistabusqueda, TypeToken.getParameterized(
                            List.class, InfoHotSpot.class).getType());
                    Log.d(TAG, "busqueda " + cadena + ": " + new Gson().toJson(listabusqueda));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure, including a parse error, ends as null so the UI shows the
                // no-results text instead of crashing.
                listabusqueda = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            progressBusqueda.setVisibility(View.GONE);
            ListView ListaResultados = v.findViewById(R.id.ListaResultados);

            TextView textoresultados = v.findViewById(R.id.textoresultados);
            textoresultados.setVisibility(View.VISIBLE);

            if (listabusqueda != null)
            {
                //Hacer un filtro con los spinner.
                listafiltrada = new ArrayList<>();

                // Filter rules: collapsed panel or spinner 1 on "none" keeps everything. Otherwise
                // a result is kept when its panorama's principal section equals spinner 1's text,
                // and, unless spinner 2 is on "none", its section also equals spinner 2's text.
                // Example: spinner 1 "Museum", spinner 2 "none" keeps every result whose panorama
                // lies under "Museum".
                if (!expandable_layout_busqueda.isExpanded())
                {
                    //No está desplegada la búsqueda específica y no filtro.
                    listafiltrada.addAll(listabusqueda);
                }
                else
                {
                    MaterialSpinner spinner1 = v.findViewById(R.id.spinnernivel1);
                    MaterialSpinner spinner2 = v.findViewById(R.id.spinnernivel2);

                    // Chosen with the same EsCastellano test used when the "none" entry was
                    // inserted, so the comparison below matches it.
                    String ninguno = getString(R.string.ninguno);
                    if (!Utilidades.EsCastellano(fragmentactivity))
                    {
                        ninguno = getString(R.string.ninguno_en);
                    }

                    if (spinner1.getText().toString().contentEquals(ninguno))
                    {
                        listafiltrada.addAll(listabusqueda);
                    }
                    else
                    {
                        for (int x = 0; x < listabusqueda.size(); x++)
                        {
                            int panorama = RetornaPanorama(fragmentactivity,listabusqueda.get(x).nid);

                            if (Utilidades.RetornaSeccionPrincipal(fragmentactivity, panorama).contentEquals(spinner1.getText().toString()))
                            {
                                if (spinner2.getText().toString().contentEquals(ninguno))
                                {
                                    listafiltrada.add(listabusqueda.get(x));
                                }
                                else
                                {
                                    if (Utilidades.RetornaSeccion(fragmentactivity, panorama).contentEquals(spinner2.getText().toString()))
                                    {
                                        listafiltrada.add(listabusqueda.get(x));
                                    }
                                }
                            }
                        }
                    }
                }


                if (listafiltrada.size() > 0)
                {
                    // Reassigned in step with listafiltrada so that label i belongs to result i
                    // when the adapter reads them.
                    listasecciones = new ArrayList<>();

                    for (int x = 0; x < listafiltrada.size(); x++)
                    {
                        //Recorro las listas saco la primera sección principal
                        int panorama = RetornaPanorama(fragmentactivity,listafiltrada.get(x).nid);

                        String seccion = Utilidades.RetornaSeccionPrincipal(fragmentactivity, panorama) + " - " + Utilidades.RetornaSeccion(fragmentactivity, panorama);
                        listasecciones.add(seccion);
                    }

                    if (Utilidades.EsCastellano(fragmentactivity))
                    {
                        textoresultados.setText(getString(R.string.sehanencontrado) + " " + listafiltrada.size() + " " + getString(R.string.resultados));
                    }
                    else
                    {
                        textoresultados.setText(listafiltrada.size() + " " + getString(R.string.sehanencontrado_en));
                    }

                    // A new adapter per search; it reads the fields directly, so it shows the
                    // lists just built.
                    ListaBusquedaAdapter adp = new ListaBusquedaAdapter();
                    ListaResultados.setAdapter(adp);
                    ListaResultados.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (Utilidades.EsCastellano(fragmentactivity))
                    {
                        textoresultados.setText(getString(R.string.sinresultados));
                    }
                    else
                    {
                        textoresultados.setText(getString(R.string.sinresultados_en));
                    }

                    // The list is hidden here, while the count text made visible above shows the
                    // no-results message.
                    ListaResultados.setVisibility(View.GONE);
                }
            }
            else
            {
                // A null response leaves the list hidden from onPreExecute and only shows the
                // no-results message in the current language.
                textoresultados.setText(getString(Utilidades.EsCastellano(fragmentactivity) ? R.string.sinresultados : R.string.sinresultados_en));
            }
        }
    }

    /**
     * Reads listafiltrada and listasecciones straight from the fragment, so reassigning those
     * fields changes what it shows. getCount follows listafiltrada, so listasecciones must hold at
     * least as many entries.
     */
    public class ListaBusquedaAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;

        public ListaBusquedaAdapter()
        {
            layoutInflater = LayoutInflater.from(fragmentactivity);
        }

        @Override
        public int getCount()
        {
            return listafiltrada.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listafiltrada.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public int getItemPosition(Object object)
        {
            return -2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when the ListView supplies one and inflates only when it is
            // null.
            View v = convertView; // get the view to reuse
            if (v == null)
            {
                v = layoutInflater.inflate(R.layout.elementobusqueda, null);
            }

            TextView textoseccion = v.findViewById(R.id.textoseccion);
            textoseccion.setTextColor(Color.parseColor(fragmentactivity.color_nivel));
            TextView textoelemento = v.findViewById(R.id.textoelemento);

            // The title keeps its HTML formatting through Html.fromHtml, while the section label
            // has its markup stripped.
            textoseccion.setText(Html.fromHtml(Utilidades.DevuelveTextoIdioma(fragmentactivity, listafiltrada.get(position).title)));
            textoelemento.setText(Utilidades.QuitaHtml(listasecciones.get(position)));

            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d(TAG, "elemento lista: " + new Gson().toJson(listafiltrada.get(position)));

                    // The panorama is resolved at tap time and passed with the item to
                    // RetornoBusqueda before the panel is hidden.
                    int panorama = RetornaPanorama(fragmentactivity, listafiltrada.get(position).nid);
                    fragmentactivity.RetornoBusqueda(listafiltrada.get(position), panorama);
                    fragmentactivity.OcultaFragment(R.id.LayoutBusqueda);
                }
            });

            return v;
        }

    }

}
