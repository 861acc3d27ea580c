/*
 * Shows a walk through a list of cubic panoramas, one at a time, with a side menu, overlay panels,
 * points of interest and a first-run tutorial. The list lives in recorrido, with pos_recorrido as
 * its cursor. GeneraRecorrido fills it from the "guiacompleta" JSON kept in SharedPreferences, in
 * one of three ways chosen by Utilidades.EsAula() and by whether a code response came in the
 * intent. Every move goes through CreaPanorama, which fades an overlay in and runs
 * TaskCreaPanorama; that task resolves the panorama data, rebuilds the menu with GeneraMenu, loads
 * six face images, starts the transition, adds arrow and point hotspots, fetches point records and
 * sends statistics. The shared flag enproceso is set for the whole load, and while it is set the
 * navigation handlers and touch handling return early.
 */
package com.selvarel.man;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.hotspots.ActionPLHotspot;
import com.panoramagl.hotspots.HotSpotListener;
import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.transitions.PLTransitionBlend;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.OnBalloonClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * The activity runs in one of three modes that many methods branch on. Outside Utilidades.EsAula()
 * it offers a free list and thematic routes. Inside it, with respuestaCodigo null, it follows a
 * single route picked by nivel and id_ruta. With respuestaCodigo set, it follows the panoramas
 * listed in the code response and keeps only the points that response names.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Font sizes in dip for the "tam" preference, with tam_2 as default. Menu headers use tam,
     * main entries tam - 2 and sub entries tam - 4, so the default gives 18, 16 and 14; the point
     * balloon uses tam - 7 and tam - 2, giving 11 and 16. The switch in onCreate compares the
     * stored value with these constants, so a stored value that is none of them leaves no button
     * highlighted.
     */
    static final int tam_1 = 15;
    static final int tam_2 = 18;
    static final int tam_3 = 21;
    Context contexto;
    static String TAG = "HomeActivity";
    /**
     * Renders the panorama; it is bound to content_view in onCreate, receives the forwarded
     * lifecycle calls and touches, and gets each finished PLCubicPanorama through startTransition.
     */
    PLManager plManager;
    /**
     * Last touch position, written by onTouchEvent for every event; LanzaHotspot moves a 1×1
     * anchor view to these margins so the point balloon opens where the user tapped.
     */
    int pos_x;
    int pos_y;
    /**
     * Index into recorrido of the panorama being shown or loaded. Next wraps from the last index
     * to 0 and previous from 0 to recorrido.size() - 1; it is also reset to 0 whenever a new list
     * is built, and every recorrido.get(pos_recorrido) needs the list to be non-empty.
     */
    int pos_recorrido = 0;
    LinearLayout LayoutMenu;
    /**
     * Hex colour string for highlights and buttons, read through Color.parseColor. GeneraMenu also
     * derives a translucent variant by replacing "#" with "#88", which turns a six-digit "#RRGGBB"
     * into the eight-digit "#88RRGGBB" form with alpha 0x88; that variant only parses when the
     * stored value has six digits.
     */
    String color_nivel;
    /**
     * The PLCubicPanorama being assembled by the current load. TaskCreaPanorama replaces it on
     * each load, and the face images, arrows and point hotspots are all added to this object, some
     * of them after it has been handed to plManager.
     */
    PLCubicPanorama objetopanorama;
    /**
     * Parsed from the "datoscodigo" extra. When non-null, GeneraRecorrido takes the panorama ids
     * from its data entries, CreaHotspots keeps only hotspots whose target appears in some entry's
     * poies, the point balloon colour is fixed, the menu header shows its code and center, and
     * statistics report a curricular route.
     */
    RespuestaCodigo respuestaCodigo;
    ImageLoader imageLoader;
    String id_ruta;
    /**
     * Data of the panorama last resolved by TaskCreaPanorama.onPreExecute. CreaHotspots,
     * CrearSiguienteAnterior and the statistics read this shared field rather than a parameter, so
     * they describe whichever panorama was resolved most recently.
     */
    Panorama panorama;
    Dialog dialogfallo;
    FragMapa fragMapa;
    FragHotspot fraghotspot;
    FragBusqueda fragBusqueda;
    RelativeLayout LayoutFade;
    /**
     * Point records of the panorama last fetched by TaskObtieneHotspots, looked up by nid in
     * LanzaHotspot and LanzaDirectoHotspot. It is null before the first successful fetch and after
     * a fetch that throws.
     */
    List<InfoHotSpot> infoHotSpots;
    ImageView bMapa;
    LinearLayout LayoutOpciones2;

    /**
     * Level number from the intent extras (0 when the extra is absent, as Bundle.getInt returns),
     * used for color_nivel, the aula menu header and the level name in statistics.
     */
    int nivel = 0;
    /**
     * True while the free list is the active one. It decides which free entry is highlighted,
     * whether thematic entries stay clickable, and whether statistics report a free or a thematic
     * route; the two menu headers and RetornoBusqueda switch it.
     */
    boolean es_libre = true;
    /**
     * Index into thematic_routes of the route loaded into recorrido, or -1 when none is chosen.
     * The thematic header resets it to -1, so after reopening that section, tapping the route
     * already loaded reloads it from its first entry.
     */
    int tema_seleccionado = -1;
    /**
     * Rough row index of the highlighted menu entry, written while GeneraMenu builds the menu.
     * MuestraOcultaMenu scrolls by 20 dp per unit after a search return, so pos_menu 6 scrolls 120
     * dp converted to pixels.
     */
    int pos_menu = 0;
    /**
     * Whether point hotspots are shown; only the bPoi button reads and flips it.
     */
    boolean estadoPOI = true;
    /**
     * Time of the last back press that showed the exit hint; a second press within 2000 ms of it
     * closes the activity.
     */
    long lastPressedTime;
    /**
     * Set by RetornoBusqueda so that the next time the menu slides in it scrolls to pos_menu;
     * MuestraOcultaMenu clears it after scheduling that scroll.
     */
    boolean retorna_busqueda = false;
    /**
     * Set in CreaPanorama before the fade starts and again in TaskCreaPanorama.onPreExecute; the
     * retry button of DialogoFallo checks it too before starting a load.
     */
    boolean enproceso = false;
    /**
     * Last route and level bundles sent to statistics. A new bundle is sent only when
     * Utilidades.equalsBundles reports it differs, so moving between panoramas of the same route
     * and section sends no repeated visit_route or visit_level event.
     */
    Bundle params_level_anterior = new Bundle();
    Bundle params_route_anterior = new Bundle();
    /**
     * Spanish name of the last room reported; a visit_room event is sent only when a newly loaded
     * panorama's room differs from it.
     */
    String sala_actual = "";
    /**
     * nid of the last panorama whose load finished, set 500 ms after its transition starts, or -1
     * before the first. CreaPanorama ignores a request for this same nid unless a point is to be
     * opened.
     */
    int panorama_actual = -1;
    /**
     * Set by CrearSiguienteAnterior when the panorama has a forward arrow. The bSiguiente button
     * restarts at the first entry when it is false, so a panorama without a forward arrow acts as
     * the end of the list for that button.
     */
    boolean haysiguiente = false;
    /**
     * Counts consecutive touches for which plManager.isValidForTouch() is false; any valid touch
     * resets it to 0.
     */
    int cuentaestadostouch = 0;

    /**
     * Ordered panorama ids of the active list. GeneraRecorrido and the choice of a thematic route
     * replace it with a new list rather than clearing it in place, and every navigation path
     * indexes it with pos_recorrido.
     */
    List<Integer> recorrido = new ArrayList<>();

    /**
     * Delay in ms before most tutorial balloons appear, longer than the duracion ms slide of the
     * menu or bar they point at (700 against 300).
     */
    int espera = 700;
    int duracion = 300;

    /**
     * Order matters here: the ImageLoader is configured and plManager created before the first
     * CreaPanorama, because TaskCreaPanorama uses both, and GeneraRecorrido runs before it because
     * CreaPanorama reads recorrido.get(pos_recorrido).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        contexto = HomeActivity.this;

        //PANTALLA COMPLETA
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar in sticky immersive mode; DialogoFallo sets the same flags on
        // its own window.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        //PANTALLA SIEMPRE ENCENDIDA
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Extras are optional; with none the activity keeps nivel 0, id_ruta null and the fallback
        // colour.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // A JSON string that fails to parse is only logged and leaves respuestaCodigo null, so
            // the activity falls back to reading nivel and id.
            String datoscodigo = extras.getString("datoscodigo");
            if(Utilidades.CadenaValida(datoscodigo)){
                try{
                    Gson gson = new Gson();
                    respuestaCodigo = gson.fromJson(datoscodigo, RespuestaCodigo.class);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Level, route id and colour are read only when no code response was parsed; in code
            // mode nivel stays 0 and color_nivel is never assigned before the fallback below.
            if(respuestaCodigo==null) {
                nivel = extras.getInt("nivel");
                id_ruta = extras.getString("id");
                color_nivel = Utilidades.RetornaColorNivel(contexto, nivel);
            }
        }

        // Fallback used when no level colour was resolved; every later
        // Color.parseColor(color_nivel) call relies on this line having run.
        if(!Utilidades.CadenaValida(color_nivel)){
            color_nivel = "#D96218";
        }

        LayoutFade = findViewById(R.id.LayoutFade);
        LayoutFade.setVisibility(View.VISIBLE);

        // Configures the shared ImageLoader instance with memory and disc caching for the face
        // images that TaskCreaPanorama requests by URI.
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions).build();
        imageLoader.init(config);

        // The panorama view is attached to content_view and accelerated touch scrolling is turned
        // off before plManager.onCreate() runs.
        plManager = new PLManager(this);

        ViewGroup content_view = findViewById(R.id.content_view);

        plManager.setContentView(content_view);
        plManager.setAcceleratedTouchScrollingEnabled(false);
        plManager.onCreate();

        // CREA RECORRIDO //
        GeneraRecorrido();
        // First load, at pos_recorrido 0 with no point to open; siguiente true aims the camera at
        // the panorama's start rotation.
        CreaPanorama(recorrido.get(pos_recorrido),-1,true,false);

        //PANORAMA ANTERIOR y SIGUIENTE
        final ImageView bOpcionesNavegacion = findViewById(R.id.bOpcionesNavegacion);
        bOpcionesNavegacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MuestraOcultaBarraNavegacion(true);
            }
        });

        ImageView bCerrarNav = findViewById(R.id.bCerrarNav);
        bCerrarNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MuestraOcultaBarraNavegacion(false);
            }
        });

        final ImageView bSiguiente = findViewById(R.id.bSiguiente);
        bSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored during a load. Moving past the last entry, or moving on from a panorama
                // without a forward arrow, restarts at entry 0 and scrolls the menu to its top.
                // With five entries and pos_recorrido 4 the increment gives 5, equal to the size,
                // so entry 0 loads.
                if(enproceso){
                    return;
                }
                pos_recorrido ++;
                if(recorrido.size()==pos_recorrido || !haysiguiente) {
                    Log.d(TAG, "Es fin, reinicia");
                    pos_recorrido = 0;
                    ScrollView scrollViewMenu = findViewById(R.id.scrollViewMenu);
                    scrollViewMenu.fullScroll(ScrollView.FOCUS_UP);
                }
                Log.d(TAG,"panorama a cargar: " + recorrido.get(pos_recorrido));
                CreaPanorama(recorrido.get(pos_recorrido),-1,true,false);
            }
        });

        final ImageView bAnterior = findViewById(R.id.bAnterior);
        bAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if(enproceso){
                        return;
                    }
                    // Steps back, wrapping from 0 to the last entry; siguiente false makes
                    // TaskCreaPanorama aim the camera at the panorama's end rotation instead of
                    // its start rotation.
                    pos_recorrido --;
                    if(pos_recorrido<0){
                        pos_recorrido = recorrido.size() - 1;
                    }
                CreaPanorama(recorrido.get(pos_recorrido),-1,false,false);
            }
        });


        final ImageView bPoi = findViewById(R.id.bPoi);
        bPoi.setColorFilter(Color.parseColor(color_nivel), PorterDuff.Mode.SRC_ATOP);
        bPoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When points are turned back on, TaskAgregaHotspots rebuilds them from the
                // panorama field for the current entry, while the arrows are added again right
                // away on this thread.
                estadoPOI = !estadoPOI;

                // removeAllHotspots also drops the next and previous arrows, so they are added
                // back, once, in both states.
                if(!estadoPOI){
                    plManager.getPanorama().removeAllHotspots();
                    CrearSiguienteAnterior();
                }
                else{
                    plManager.getPanorama().removeAllHotspots();
                    TaskAgregaHotspots taskAgregaHotspots = new TaskAgregaHotspots(recorrido.get(pos_recorrido));
                    taskAgregaHotspots.execute();
                    CrearSiguienteAnterior();
                }
            }
        });

        final ImageView bInfo = findViewById(R.id.bInfo);
        bInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanzaInfo();
            }
        });

        //LINEAR LAYOUT MENU
        LayoutMenu = findViewById(R.id.LayoutMenu);

        //MENU
        if(!Utilidades.EsAula()) {
            // Both modes start with the menu hidden; in the aula mode it slides in by itself 2000
            // ms later.
            LayoutMenu.setVisibility(View.GONE);
        }
        else{
            LayoutMenu.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MuestraOcultaMenu(true);
                }
            },2000);
        }

        ImageView bMenu = findViewById(R.id.bMenu);
        bMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MuestraOcultaMenu(true);
            }
        });

        // bMenu2 exists only in some layouts, hence the null check; it opens the same menu.
        bMenu = findViewById(R.id.bMenu2);
        if(bMenu!=null) {
            bMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuestraOcultaMenu(true);
                }
            });
        }

        ImageView bCerrarMenu = findViewById(R.id.bCerrarMenu);
        bCerrarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MuestraOcultaMenu(false);
            }
        });

        // Expanding the free section collapses the thematic one. Only when the thematic list was
        // active does it rebuild the free list and load its first entry; expanding while already
        // in free mode just shows the list. Collapsing changes nothing but the icon.
        final ExpandableLayout expandable_layout_libre = findViewById(R.id.expandable_layout_libre);
        final ExpandableLayout expandable_layout_tematica = findViewById(R.id.expandable_layout_tematico);
        final ImageView imagendesplegadolibre = findViewById(R.id.imagendesplegadolibre);
        final ImageView imagendesplegadotematico = findViewById(R.id.imagendesplegadotematico);

        final LinearLayout LayoutMenuLibre = findViewById(R.id.LayoutMenuLibre);
        LayoutMenuLibre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(expandable_layout_libre.isExpanded()){
                    expandable_layout_libre.collapse();
                    imagendesplegadolibre.setImageResource(R.drawable.plegado2);
                }
                else{
                    expandable_layout_libre.expand();
                    expandable_layout_tematica.collapse();
                    imagendesplegadolibre.setImageResource(R.drawable.circulo_blanc);
                    imagendesplegadotematico.setImageResource(R.drawable.plegado2);

                    if(!es_libre){
                        es_libre = true;
                        pos_recorrido = 0;
                        GeneraRecorrido();
                        GeneraMenu();
                        CreaPanorama(recorrido.get(pos_recorrido), -1, true, false);
                    }
                }
                ScrollView scrollViewMenu = findViewById(R.id.scrollViewMenu);
                scrollViewMenu.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        final LinearLayout LayoutMenuTematica = findViewById(R.id.LayoutMenuTematico);
        LayoutMenuTematica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expanding the thematic section switches es_libre off and clears the chosen
                // route, but recorrido and the panorama on screen stay as they are until a route
                // is tapped in the rebuilt list.
                if(expandable_layout_tematica.isExpanded()){
                    imagendesplegadotematico.setImageResource(R.drawable.plegado2);
                    expandable_layout_tematica.collapse();
                }
                else{
                    es_libre = false;
                    tema_seleccionado = -1;
                    expandable_layout_tematica.expand();
                    expandable_layout_libre.collapse();
                    imagendesplegadolibre.setImageResource(R.drawable.plegado2);
                    imagendesplegadotematico.setImageResource(R.drawable.circulo_blanc);
                    GeneraMenu();
                }
                ScrollView scrollViewMenu = findViewById(R.id.scrollViewMenu);
                scrollViewMenu.fullScroll(ScrollView.FOCUS_UP);

            }
        });

        LayoutOpciones2 = findViewById(R.id.LayoutOpciones2);
        if(LayoutOpciones2!=null){
            // An empty listener makes the bar clickable, so taps on it are consumed there and do
            // not reach the activity's onTouchEvent and the panorama.
            LayoutOpciones2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        // The second options bar is kept only when the screen_type string resource is "tab";
        // otherwise it is hidden here.
        String screen_type = getString(R.string.screen_type);
        if(!screen_type.contentEquals("tab")){
            LayoutOpciones2.setVisibility(View.GONE);
        }

        ImageView bMasOpciones = findViewById(R.id.bMasOpciones);
        if(bMasOpciones!=null) {
            bMasOpciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuestraOcultaBarraOpciones2(true);
                }
            });
        }

        ImageView bCerrarOpciones2 = findViewById(R.id.bCerrarOpciones2);
        if(bCerrarOpciones2!=null) {
            bCerrarOpciones2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MuestraOcultaBarraOpciones2(false);
                }
            });
        }

        final TextView bIdiomaES = findViewById(R.id.bIdiomaES);
        final TextView bIdiomaEN = findViewById(R.id.bIdiomaEN);

        // Language is stored under "idioma" as "es" or "en". When no value is stored yet it is
        // taken from Utilidades.EsCastellano and saved, so later reads find it; the chosen
        // language's button is drawn in color_nivel and the other in white.
        SharedPreferences prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String idioma = prefs.getString("idioma","");
        if(!Utilidades.CadenaValida(idioma)) {
            if(Utilidades.EsCastellano(contexto)) {
                bIdiomaES.setTextColor(Color.parseColor(color_nivel));
                bIdiomaEN.setTextColor(Color.parseColor("#FFFFFF"));
                idioma = "es";
            }
            else{
                bIdiomaES.setTextColor(Color.parseColor("#FFFFFF"));
                bIdiomaEN.setTextColor(Color.parseColor(color_nivel));
                idioma = "en";
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("idioma",idioma);
            edit.apply();
        }
        else {
            if (idioma.contentEquals("es")) {
                bIdiomaES.setTextColor(Color.parseColor(color_nivel));
                bIdiomaEN.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                bIdiomaES.setTextColor(Color.parseColor("#FFFFFF"));
                bIdiomaEN.setTextColor(Color.parseColor(color_nivel));
            }
        }
        // Saves "es", rebuilds the menu texts, and on tablets reinitialises the map or point
        // fragment when its panel is on screen.
        bIdiomaES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIdiomaES.setTextColor(Color.parseColor(color_nivel));
                bIdiomaEN.setTextColor(Color.parseColor("#FFFFFF"));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("idioma", "es");
                edit.apply();

                GeneraMenu();

                if(Utilidades.EsTablet(HomeActivity.this.contexto)) {
                    if (findViewById(R.id.LayoutMapa).isShown()) {
                        if (fragMapa != null) {
                            fragMapa.Inicializa();
                        }
                    }

                    if (findViewById(R.id.LayoutHotspot).isShown()) {
                        if (fraghotspot != null) {
                            fraghotspot.Inicializa();
                        }
                    }
                }
            }
        });
        // Mirrors the Spanish button with "en" and the colours swapped.
        bIdiomaEN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIdiomaES.setTextColor(Color.parseColor("#FFFFFF"));
                bIdiomaEN.setTextColor(Color.parseColor(color_nivel));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("idioma", "en");
                edit.apply();

                GeneraMenu();

                if(Utilidades.EsTablet(HomeActivity.this.contexto)) {
                    if (findViewById(R.id.LayoutMapa).isShown()) {
                        if (fragMapa != null) {
                            fragMapa.Inicializa();
                        }
                    }

                    if (findViewById(R.id.LayoutHotspot).isShown()) {
                        if (fraghotspot != null) {
                            fraghotspot.Inicializa();
                        }
                    }
                }
            }
        });

        final TextView bFuente1 = findViewById(R.id.bFuente1);
        final TextView bFuente2 = findViewById(R.id.bFuente2);
        final TextView bFuente3 = findViewById(R.id.bFuente3);

        // Highlights the button of the stored size in color_nivel and the others in white; tam_2
        // is assumed when nothing is stored.
        int tam = prefs.getInt("tam",tam_2);
        switch (tam){
            case tam_1:
                bFuente2.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente3.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente1.setTextColor(Color.parseColor(color_nivel));
                break;
            case tam_2:
                bFuente1.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente3.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente2.setTextColor(Color.parseColor(color_nivel));
                break;
            case tam_3:
                bFuente1.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente2.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente3.setTextColor(Color.parseColor(color_nivel));
                break;
        }

        // Each size button stores its constant and rebuilds the menu, which rereads "tam"; open
        // panels and the panorama are not touched.
        bFuente1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFuente2.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente3.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente1.setTextColor(Color.parseColor(color_nivel));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("tam", tam_1);
                edit.apply();

                GeneraMenu();
            }
        });
        bFuente2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFuente1.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente3.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente2.setTextColor(Color.parseColor(color_nivel));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("tam", tam_2);
                edit.apply();

                GeneraMenu();
            }
        });
        bFuente3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFuente1.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente2.setTextColor(Color.parseColor("#FFFFFF"));
                bFuente3.setTextColor(Color.parseColor(color_nivel));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("tam", tam_3);
                edit.apply();

                GeneraMenu();
            }
        });

        final ImageView bBuscar = findViewById(R.id.bBuscar);
        bBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"Lanza Busqueda");

                // An open point panel is faded out before the search panel opens.
                RelativeLayout layout = findViewById(R.id.LayoutHotspot);
                if(layout!=null) {
                    if (layout.isShown()) {
                        OcultaFragment(R.id.LayoutHotspot);
                    }
                }
                LanzaBusqueda();
            }
        });

        LinearLayout LayoutIconosIdioma = findViewById(R.id.LayoutIconosIdioma);
        LinearLayout LayoutIconoMapa = findViewById(R.id.LayoutIconoMapa);
        LinearLayout LayoutIconoBusqueda = findViewById(R.id.LayoutIconoBusqueda);

        // The aula mode hides the language, map and search controls; the other mode shows them.
        if(Utilidades.EsAula()){
            LayoutIconosIdioma.setVisibility(View.GONE);
            LayoutIconoMapa.setVisibility(View.GONE);
            LayoutIconoBusqueda.setVisibility(View.GONE);
        }
        else{
            LayoutIconosIdioma.setVisibility(View.VISIBLE);
            LayoutIconoMapa.setVisibility(View.VISIBLE);
            LayoutIconoBusqueda.setVisibility(View.VISIBLE);
        }

        bMapa = findViewById(R.id.bMapa);
        bMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"Lanza Mapa");

                // On tablets the map button is hidden while the map panel is open; OcultaFragment
                // shows it again when any panel starts to fade out.
                if(Utilidades.EsTablet(HomeActivity.this.contexto)) {
                    bMapa.setVisibility(View.GONE);
                }

                LanzaMapa();
            }
        });

        // Builds the menu from the list made above; TaskCreaPanorama.onPreExecute rebuilds it once
        // the first panorama's data is resolved.
        GeneraMenu();

    }

    /**
     * Refuses with a localised dialog when Utilidades.checkConex reports no internet. One search
     * fragment is kept and reused, with Inicializa called on reuse; it is tagged "fragBusqueda",
     * so BorraFragment, which removes only the "fragment" tag, leaves it attached and closing only
     * fades its container.
     */
    void LanzaBusqueda(){

        if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
            if(Utilidades.EsCastellano(contexto))
                Utilidades.DialogoInfo(contexto, getString(R.string.sininternet));
            else
                Utilidades.DialogoInfo(contexto, getString(R.string.sininternet_en));
            return;
        }

        if(fragBusqueda==null) {
            fragBusqueda = new FragBusqueda();
        }
        else{
            fragBusqueda.Inicializa();
        }

        // commitAllowingStateLoss lets the transaction commit even after the activity state has
        // been saved, where commit() would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.LayoutBusqueda,fragBusqueda,"fragBusqueda").commitAllowingStateLoss();

        // Fades the container from alpha 0 to 1 over 500 ms; setListener(null) drops the end
        // listener an earlier OcultaFragment left on this view's animator, which would otherwise
        // set the view GONE when this fade-in ends.
        final RelativeLayout Layout = findViewById(R.id.LayoutBusqueda);
        Layout.setAlpha(0f);
        Layout.setVisibility(View.VISIBLE);
        Layout.animate()
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null);

    }

    /**
     * Creates a new map fragment each time, tagged "fragment" so OcultaFragment removes it on
     * close. On tablets the panel slides in from 1600 px to the right while fading in; on phones
     * it only fades.
     */
    void LanzaMapa(){

        fragMapa = new FragMapa();
        getSupportFragmentManager().beginTransaction().replace(R.id.LayoutMapa,fragMapa,"fragment").commitAllowingStateLoss();

        final RelativeLayout Layout = findViewById(R.id.LayoutMapa);
        Layout.setAlpha(0f);
        if(Utilidades.EsTablet(contexto)) {
            Layout.setTranslationX(1600f);
        }
        Layout.setVisibility(View.VISIBLE);
        Layout.animate()
                .alpha(1f)
                .translationX(0)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null);
    }

    /**
     * Same pattern for the info panel: a new fragment tagged "fragment" and a 500 ms fade-in, with
     * no connectivity check.
     */
    void LanzaInfo(){

        FragInfo fraginfo = new FragInfo();
        getSupportFragmentManager().beginTransaction().replace(R.id.LayoutInfo,fraginfo,"fragment").commitAllowingStateLoss();

        final RelativeLayout Layout = findViewById(R.id.LayoutInfo);
        Layout.setAlpha(0f);
        Layout.setVisibility(View.VISIBLE);
        Layout.animate()
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null);

    }


    /**
     * Rebuilds the side menu from the stored guide, the current recorrido entry and the "tam" and
     * "idioma" preferences; it runs on each load and after language or size changes. Outside the
     * aula mode it builds the free and thematic lists, inside it a single section list from
     * recorrido. Entries are matched by their displayed text, so two sections with the same title
     * behave as one. Every branch reads recorrido.get(pos_recorrido), so the list must not be
     * empty.
     */
    void GeneraMenu(){

        // The back entry is visible only in the aula mode.
        RelativeLayout LayoutVolver = findViewById(R.id.LayoutVolver);
        if(!Utilidades.EsAula()){
            LayoutVolver.setVisibility(View.GONE);
        }
        else{
            LayoutVolver.setVisibility(View.VISIBLE);
        }

        SharedPreferences preferencias = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        int tam = preferencias.getInt("tam",tam_2);

        if(!Utilidades.EsAula()) {
            findViewById(R.id.LayoutMenuMan).setVisibility(View.VISIBLE);
            findViewById(R.id.LayoutMenuAula).setVisibility(View.GONE);

            // Defaults to "es" here; onCreate has already stored a value by the time this runs.
            String idioma = preferencias.getString("idioma","es");

            TextView txtlibre = findViewById(R.id.textorecorridolibre);
            TextView txtforzada = findViewById(R.id.textorecorridotematico);

            txtlibre.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);
            txtforzada.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);

            if(idioma.contentEquals("es")){
                txtlibre.setText(getString(R.string.recorridolibre));
                txtforzada.setText(getString(R.string.recorridostematicos));
            }
            else{
                txtlibre.setText(getString(R.string.recorridolibre_en));
                txtforzada.setText(getString(R.string.recorridostematicos_en));
            }

            Gson gson = new Gson();
            // Without a stored guide the free and thematic lists are not rebuilt and keep whatever
            // they showed before.
            String guiacompletajson = preferencias.getString("guiacompleta","");

            if(Utilidades.CadenaValida(guiacompletajson)) {

                // Parsed again on each call; the listeners created below capture this instance.
                final CompleteNavigation guiacompleta = gson.fromJson(guiacompletajson, CompleteNavigation.class);

                LinearLayout LayoutLibre = findViewById(R.id.LayoutLibre);
                LayoutLibre.removeAllViews();
                // One top-level entry per navigation item, in stored order; its sub entries follow
                // it only when it is the active item.
                for (int i = 0; i < guiacompleta.navigation_items.size(); i++) {

                    View elementoprincipal = getLayoutInflater().inflate(R.layout.elementoprincipal, null);
                    TextView infoelemento = elementoprincipal.findViewById(R.id.textoelemento);
                    infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 2);
                    // Titles are localised by Utilidades.DevuelveTextoIdioma and stripped of
                    // markup, and this text is what the click handler and the highlight test
                    // compare.
                    final String seccionprincipal = Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(contexto,guiacompleta.navigation_items.get(i).title));
                    infoelemento.setText(seccionprincipal);
                    infoelemento.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(enproceso){
                                return;
                            }

                            // A tap looks up the first item whose title text equals this entry's
                            // and jumps to the first free panorama of that item's first child.
                            // When that panorama is not in recorrido, as while a thematic route is
                            // loaded, the tap does nothing.
                            for(int h = 0; h < guiacompleta.navigation_items.size(); h++){
                                String seccionpanorama = Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(HomeActivity.this.contexto,guiacompleta.navigation_items.get(h).title));
                                if(seccionpanorama.contentEquals(seccionprincipal)){
                                    int id_panorama = guiacompleta.navigation_items.get(h).children.get(0).free_panoramas.get(0);
                                    if(recorrido.contains(id_panorama)){
                                        pos_recorrido = recorrido.indexOf(id_panorama);
                                        CreaPanorama(recorrido.get(pos_recorrido),-1,true,false);
                                        return;
                                    }
                                }
                            }
                        }
                    });
                    // The item is active when its text equals the main section of the current
                    // panorama and the free list is in use; pos_menu then records its index i.
                    boolean principalactiva = false;
                    if (seccionprincipal.contentEquals(Utilidades.QuitaHtml(Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido)))) && es_libre) {
                        principalactiva = true;
                        infoelemento.setTextColor(Color.parseColor(color_nivel));
                        pos_menu = i;
                    }

                    LayoutLibre.addView(elementoprincipal);

                    // Sub entries are built only under the active item, and only for children
                    // marked visible; for any other item the loop body skips straight away.
                    for (int j = 0; j < guiacompleta.navigation_items.get(i).children.size(); j++) {
                        if(!principalactiva)
                            continue;
                        Log.d(TAG,"Seccion activa");
                        if (guiacompleta.navigation_items.get(i).children.get(j).visible) {
                            View elementosecundario = getLayoutInflater().inflate(R.layout.elementosecundario, null);
                            TextView infoelemento2 = elementosecundario.findViewById(R.id.textoelemento);
                            infoelemento2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 4);
                            final String seccionsecundaria = Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(contexto,guiacompleta.navigation_items.get(i).children.get(j).title));
                            infoelemento2.setText(seccionsecundaria);
                            infoelemento2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if(enproceso){
                                        return;
                                    }

                                    // Searches every item's children for one titled like this
                                    // entry and jumps to its first free panorama if that is in
                                    // recorrido. The break leaves only the inner loop; the outer
                                    // loop goes on with the remaining items.
                                    for(int h = 0; h < guiacompleta.navigation_items.size(); h++){
                                        for(int g = 0; g < guiacompleta.navigation_items.get(h).children.size(); g++){
                                            String seccionpanorama = Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(HomeActivity.this.contexto,guiacompleta.navigation_items.get(h).children.get(g).title));
                                            if(seccionpanorama.contentEquals(seccionsecundaria)) {
                                                int id_panorama = guiacompleta.navigation_items.get(h).children.get(g).free_panoramas.get(0);
                                                if (recorrido.contains(id_panorama)) {
                                                    pos_recorrido = recorrido.indexOf(id_panorama);
                                                    CreaPanorama(recorrido.get(pos_recorrido), -1, true, false);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            // Highlights the sub entry of the current panorama; pos_menu keeps the
                            // index i of the top-level item, not the child's.
                            if(seccionsecundaria.contentEquals(Utilidades.QuitaHtml(Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido)))) && es_libre){
                                infoelemento2.setTextColor(Color.parseColor(color_nivel));
                                pos_menu = i;
                            }

                            LayoutLibre.addView(elementosecundario);
                        }

                    }
                }


                // One header per thematic route, coloured with the route's own color string, which
                // must parse with Color.parseColor.
                LinearLayout LayoutTematico = findViewById(R.id.LayoutTematico);
                LayoutTematico.removeAllViews();

                for (int i = 0; i < guiacompleta.thematic_routes.size(); i++) {

                    View elementoTematico = getLayoutInflater().inflate(R.layout.elementotematicoprincipal, null);
                    LinearLayout infolayout = elementoTematico.findViewById(R.id.LayoutTema);
                    infolayout.setBackgroundColor(Color.parseColor(guiacompleta.thematic_routes.get(i).color));
                    TextView infoelemento = elementoTematico.findViewById(R.id.textoelemento);
                    infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);

                    final String titulo = Utilidades.QuitaHtml(Utilidades.DevuelveTextoIdioma(contexto, guiacompleta.thematic_routes.get(i).title));
                    final String titulorecorrido = Utilidades.QuitaHtml(guiacompleta.thematic_routes.get(i).title.es);
                    infoelemento.setText(titulo);

                    final ImageView imagendesplegado = elementoTematico.findViewById(R.id.imagendesplegado);
                    // The route whose index is tema_seleccionado shows the open indicator, all
                    // others the closed one.
                    if(i==tema_seleccionado){
                        imagendesplegado.setImageResource(R.drawable.circulo_blanc);
                    }
                    else{
                        imagendesplegado.setImageResource(R.drawable.plegado2);
                    }
                    final int posicion = i;
                    infolayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (enproceso) {
                                return;
                            }

                            // Tapping the route already loaded does nothing. Otherwise its
                            // panoramas replace recorrido in route order and its first entry
                            // loads; the load's onPreExecute rebuilds this menu, so the chosen
                            // route then shows its section list.
                            if(posicion == tema_seleccionado){
                                return;
                            }

                            tema_seleccionado = posicion;

                            recorrido = new ArrayList<>();
                            recorrido.addAll(guiacompleta.thematic_routes.get(posicion).panoramas);

                            pos_recorrido = 0;

                            CreaPanorama(recorrido.get(pos_recorrido), -1, true, false);
                        }
                    });

                    // Under the loaded route, lists its main sections in order of first appearance
                    // and, below the current main section, its sub sections. For a route [p0, p1,
                    // p2] whose main sections are A, A, B this gives A, then A's sub sections,
                    // then B; each entry jumps to the first index j where its section appears.
                    if (tema_seleccionado == i) {
                        String seccionprincipalactiva = Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido));
                        String seccionactiva = Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido));
                        List<Integer> panoramas = guiacompleta.thematic_routes.get(i).panoramas;
                        String jsonpanoramas = gson.toJson(panoramas);
                        Log.d(TAG, "lista panoramas: " + jsonpanoramas);

                        LinearLayout LayoutListaTema = elementoTematico.findViewById(R.id.LayoutListaTema);
                        // Main and sub section names share this one list, so a sub section named
                        // like its main section, or like any name already listed, is not added a
                        // second time.
                        List<String> secciones = new ArrayList<>();

                        for (int j = 0; j < panoramas.size(); j++) {

                            String seccion = Utilidades.RetornaSeccionPrincipal(contexto, panoramas.get(j));
                            Log.d(TAG, "seccion: " + seccion);
                            if (!secciones.contains(seccion)) {

                                secciones.add(seccion);

                                View elementoprincipal = getLayoutInflater().inflate(R.layout.elementoprincipal, null);
                                infoelemento = elementoprincipal.findViewById(R.id.textoelemento);
                                infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 2);
                                infoelemento.setText(Utilidades.QuitaHtml(seccion));

                                // An entry stays clickable unless it sits at the current position
                                // or holds the current section, and all entries stay clickable
                                // while es_libre is true. For route [A, A, B] at pos_recorrido 2,
                                // A stays clickable and jumps to index 0, and B is highlighted.
                                if ((j != pos_recorrido && !seccionprincipalactiva.contentEquals(seccion)) || es_libre) {
                                    final int posi = j;
                                    infoelemento.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (enproceso) {
                                                return;
                                            }
                                            pos_recorrido = posi;
                                            CreaPanorama(recorrido.get(posi), -1, true, false);
                                        }
                                    });
                                } else {
                                    infoelemento.setTextColor(Color.parseColor(color_nivel));
                                    // Row estimate for the scroll in MuestraOcultaMenu: route
                                    // index i plus position j plus 8; route 1 with the active
                                    // section at j 3 gives 12, which scrolls 240 dp.
                                    pos_menu = i + j + 8;
                                }

                                LayoutListaTema.addView(elementoprincipal);
                            }

                            // Sub sections appear only for panoramas in the current main section,
                            // with the same clickable or highlighted rule as the main entries.
                            if (seccionprincipalactiva.contentEquals(seccion)) {

                                String seccionx = Utilidades.RetornaSeccion(contexto, panoramas.get(j));
                                Log.d(TAG, "seccion secundaria: " + seccionx);

                                if (!secciones.contains(seccionx)) {
                                    secciones.add(seccionx);
                                    View elementosecundario = getLayoutInflater().inflate(R.layout.elementosecundario, null);
                                    infoelemento = elementosecundario.findViewById(R.id.textoelemento);
                                    infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 4);
                                    infoelemento.setText(Utilidades.QuitaHtml(seccionx));

                                    if ((j != pos_recorrido && !seccionactiva.contentEquals(seccionx)) || es_libre) {
                                        final int posi = j;
                                        infoelemento.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                if (enproceso) {
                                                    return;
                                                }

                                                pos_recorrido = posi;
                                                CreaPanorama(recorrido.get(posi), -1, true, false);
                                            }
                                        });

                                    } else {
                                        infoelemento.setTextColor(Color.parseColor(color_nivel));
                                        pos_menu = i + j + 8;
                                    }

                                    LayoutListaTema.addView(elementosecundario);
                                }
                            }

                        }

                    }

                    LayoutTematico.addView(elementoTematico);


                }
            }
        }
        else{
            // Aula mode without a code: the header shows the level name and the route section in
            // upper case, and the list below is built from recorrido itself rather than from the
            // guide.
            if(respuestaCodigo==null) {
                findViewById(R.id.LayoutMenuMan).setVisibility(View.GONE);
                findViewById(R.id.LayoutMenuAula).setVisibility(View.VISIBLE);

                LinearLayout infolayout = findViewById(R.id.LayoutSeccionesAula);
                infolayout.removeAllViews();

                TextView containerNivel = findViewById(R.id.textonivelaula);
                TextView containerSeccion = findViewById(R.id.textoseccionaula);
                containerNivel.setText(Utilidades.RetornaNombreNivel(contexto, nivel).toUpperCase());
                containerSeccion.setText(Utilidades.RetornaSeccionAula(contexto, nivel, id_ruta).toUpperCase());

                containerNivel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);
                containerSeccion.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);

                // The level line uses the translucent "#88" variant of color_nivel, the section
                // line the solid colour.
                containerNivel.setBackgroundColor(Color.parseColor(color_nivel.replace("#", "#88")));
                containerSeccion.setBackgroundColor(Color.parseColor(color_nivel));

                TextView VolverAula = findViewById(R.id.textovolveraula);
                VolverAula.setBackgroundColor(Color.parseColor(color_nivel));

                if (Utilidades.EsCastellano(contexto))
                    VolverAula.setText(getString(R.string.volver));
                else
                    VolverAula.setText(getString(R.string.volver_en));

                VolverAula.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        finish();
                    }
                });

                // Current main and sub section, against which each entry below is highlighted.
                String seccionprincipal = Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido));
                String seccion = Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido));

                List<Integer> panoramas = new ArrayList<>();
                panoramas.addAll(recorrido);

                List<String> secciones = new ArrayList<>();

                // Same dedup as in the thematic list: each main section once, at its first index
                // j, with the sub sections of the current main section below it. An entry at the
                // current position or carrying the current section is highlighted and gets no
                // listener; any other jumps to its first index. pos_menu becomes that j.
                for (int j = 0; j < panoramas.size(); j++) {

                    String seccionx = Utilidades.RetornaSeccionPrincipal(contexto, panoramas.get(j));
                    Log.d(TAG, "seccion: " + seccionx);
                    if (!secciones.contains(seccionx)) {

                        secciones.add(seccionx);

                        View elementoprincipal = getLayoutInflater().inflate(R.layout.elementoprincipal, null);
                        TextView infoelemento = elementoprincipal.findViewById(R.id.textoelemento);
                        infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 2);
                        infoelemento.setText(Utilidades.QuitaHtml(seccionx));

                        if (j != pos_recorrido) {
                            if (!seccionprincipal.contentEquals(seccionx)) {
                                final int posi = j;
                                infoelemento.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (enproceso) {
                                            return;
                                        }
                                        pos_recorrido = posi;
                                        CreaPanorama(recorrido.get(posi), -1, true, false);
                                    }
                                });
                            } else {
                                infoelemento.setTextColor(Color.parseColor(color_nivel));
                                pos_menu = j;
                            }
                        } else {
                            infoelemento.setTextColor(Color.parseColor(color_nivel));
                            pos_menu = j;
                        }

                        infolayout.addView(elementoprincipal);
                    }

                    if (seccionprincipal.contentEquals(seccionx)) {

                        String secciony = Utilidades.RetornaSeccion(contexto, panoramas.get(j));
                        Log.d(TAG, "seccion secundaria: " + secciony);

                        if (!secciones.contains(secciony)) {
                            secciones.add(secciony);
                            View elementosecundario = getLayoutInflater().inflate(R.layout.elementosecundario, null);
                            TextView infoelemento = elementosecundario.findViewById(R.id.textoelemento);
                            infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 4);
                            infoelemento.setText(Utilidades.QuitaHtml(secciony));

                            if (j != pos_recorrido) {
                                if (!seccion.contentEquals(secciony)) {
                                    final int posi = j;
                                    infoelemento.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (enproceso) {
                                                return;
                                            }
                                            pos_recorrido = posi;
                                            CreaPanorama(recorrido.get(posi), -1, true, false);
                                        }
                                    });
                                } else {
                                    infoelemento.setTextColor(Color.parseColor(color_nivel));
                                    pos_menu = j;
                                }
                            } else {
                                infoelemento.setTextColor(Color.parseColor(color_nivel));
                                pos_menu = j;
                            }

                            infolayout.addView(elementosecundario);
                        }
                    }
                }
            }
            else{
                //CODIGO
                findViewById(R.id.LayoutMenuMan).setVisibility(View.GONE);
                // Code mode builds the same section list from recorrido, with a header that shows
                // the response's code and center in the current language above its localised
                // title.
                findViewById(R.id.LayoutMenuAula).setVisibility(View.VISIBLE);

                LinearLayout infolayout = findViewById(R.id.LayoutSeccionesAula);
                infolayout.removeAllViews();

                TextView containerNivel = findViewById(R.id.textonivelaula);
                TextView containerSeccion = findViewById(R.id.textoseccionaula);
                String nivel = "Código: " + respuestaCodigo.code + "\nCentro: " + respuestaCodigo.center;
                if (!Utilidades.EsCastellano(contexto))
                    nivel = "Code: " + respuestaCodigo.code + "\nCenter: " + respuestaCodigo.center;
                containerNivel.setText(nivel);
                containerSeccion.setText(Utilidades.DevuelveTextoIdioma(contexto,respuestaCodigo.title));

                containerNivel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);
                containerSeccion.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam);

                containerNivel.setBackgroundColor(Color.parseColor(color_nivel.replace("#", "#88")));
                containerSeccion.setBackgroundColor(Color.parseColor(color_nivel));

                TextView VolverAula = findViewById(R.id.textovolveraula);
                VolverAula.setBackgroundColor(Color.parseColor(color_nivel));

                if (Utilidades.EsCastellano(contexto))
                    VolverAula.setText(getString(R.string.volver));
                else
                    VolverAula.setText(getString(R.string.volver_en));

                VolverAula.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        finish();
                    }
                });

                String seccionprincipal = Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido));
                String seccion = Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido));

                List<Integer> panoramas = new ArrayList<>();
                panoramas.addAll(recorrido);

                List<String> secciones = new ArrayList<>();

                for (int j = 0; j < panoramas.size(); j++) {

                    String seccionx = Utilidades.RetornaSeccionPrincipal(contexto, panoramas.get(j));
                    Log.d(TAG, "seccion: " + seccionx);
                    if (!secciones.contains(seccionx)) {

                        secciones.add(seccionx);

                        View elementoprincipal = getLayoutInflater().inflate(R.layout.elementoprincipal, null);
                        TextView infoelemento = elementoprincipal.findViewById(R.id.textoelemento);
                        infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 2);
                        infoelemento.setText(Utilidades.QuitaHtml(seccionx));

                        if (j != pos_recorrido) {
                            if (!seccionprincipal.contentEquals(seccionx)) {
                                final int posi = j;
                                infoelemento.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (enproceso) {
                                            return;
                                        }
                                        pos_recorrido = posi;
                                        CreaPanorama(recorrido.get(posi), -1, true, false);
                                    }
                                });
                            } else {
                                infoelemento.setTextColor(Color.parseColor(color_nivel));
                                pos_menu = j;
                            }
                        } else {
                            infoelemento.setTextColor(Color.parseColor(color_nivel));
                            pos_menu = j;
                        }

                        infolayout.addView(elementoprincipal);
                    }

                    if (seccionprincipal.contentEquals(seccionx)) {

                        String secciony = Utilidades.RetornaSeccion(contexto, panoramas.get(j));
                        Log.d(TAG, "seccion secundaria: " + secciony);

                        if (!secciones.contains(secciony)) {
                            secciones.add(secciony);
                            View elementosecundario = getLayoutInflater().inflate(R.layout.elementosecundario, null);
                            TextView infoelemento = elementosecundario.findViewById(R.id.textoelemento);
                            infoelemento.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam - 4);
                            infoelemento.setText(Utilidades.QuitaHtml(secciony));

                            if (j != pos_recorrido) {
                                if (!seccion.contentEquals(secciony)) {
                                    final int posi = j;
                                    infoelemento.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (enproceso) {
                                                return;
                                            }
                                            pos_recorrido = posi;
                                            CreaPanorama(recorrido.get(posi), -1, true, false);
                                        }
                                    });
                                } else {
                                    infoelemento.setTextColor(Color.parseColor(color_nivel));
                                    pos_menu = j;
                                }
                            } else {
                                infoelemento.setTextColor(Color.parseColor(color_nivel));
                                pos_menu = j;
                            }

                            infolayout.addView(elementosecundario);
                        }
                    }
                }
            }
        }

        Log.d(TAG,"pos menu: " + pos_menu);

    }


    /**
     * Fades the given panel from 1 to 0 over 500 ms, then sets it GONE and removes the fragment
     * tagged "fragment"; end and cancel both do this, so an interrupted fade still closes the
     * panel. The view found by id must be a RelativeLayout.
     */
    void OcultaFragment(int id){

        final RelativeLayout Layout = findViewById(id);

        Layout.setAlpha(1f);
        Layout.setVisibility(View.VISIBLE);
        Layout.animate()
                .alpha(0f)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Shows the map button again as any panel starts closing, undoing the hide
                        // that the bMapa handler does on tablets.
                        bMapa.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Layout.setVisibility(View.GONE);
                        BorraFragment();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Layout.setVisibility(View.GONE);
                        BorraFragment();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

    }


    /**
     * Removes the fragment tagged "fragment", which is whichever of the map, info or point
     * fragments was added last with that tag; the search fragment has its own tag and stays
     * attached. The transaction is committed even when nothing was found.
     */
    void BorraFragment(){

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment f = getSupportFragmentManager().findFragmentByTag("fragment");
        if (null != f) ft.remove(f);
        ft.commitAllowingStateLoss();

    }

    /**
     * Called from a point hotspot's click with the target nid and the panorama nid. It refuses
     * without internet, finds the first point record with that nid, and shows a balloon for it at
     * the last touch position; tapping the balloon opens the full point panel. Nothing happens
     * when no record matches.
     */
    void LanzaHotspot(final int nidhotspot, final int num_panorama){

        if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
            if(Utilidades.EsCastellano(contexto))
                Utilidades.DialogoInfo(contexto, getString(R.string.sininternet));
            else
                Utilidades.DialogoInfo(contexto, getString(R.string.sininternet_en));
            return;
        }

        SharedPreferences preferencias = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // Read here and captured for the balloon's text sizes.
        final int tam_fuente = preferencias.getInt("tam",tam_2);

        // No POI records yet, or their fetch failed: there is nothing to show.
        if(infoHotSpots==null) return;

        // Only the first record with a matching nid is used; the break below ends the search.
        for (int k = 0; k < infoHotSpots.size(); k++){

            final int pos = k;

            if(infoHotSpots.get(k).nid==nidhotspot){
                // Balloon creation and display are posted with runOnUiThread, which runs the
                // action at once when already on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final Balloon balloon = new Balloon.Builder(contexto)
                                .setLayout(R.layout.popup_hotspot)
                                .setIsVisibleArrow(false)
                                .setBackgroundColor(ContextCompat.getColor(contexto, android.R.color.transparent))
                                .setBalloonAnimation(BalloonAnimation.FADE)
                                .build();

                        // Colour precedence: the aula mode uses color_nivel, else a code response
                        // uses the fixed fallback colour, else Utilidades.RetornaColor for the
                        // panorama; the tint is applied only when Utilidades.CadenaValida accepts
                        // the result.
                        String color = Utilidades.RetornaColor(contexto, num_panorama);
                        if(respuestaCodigo!=null){
                            color = "#D96218";
                        }
                        if(Utilidades.EsAula()){
                            color = color_nivel;
                        }
                        if(Utilidades.CadenaValida(color)) {
                            ((ImageView) balloon.getContentView().findViewById(R.id.imagenColor)).setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
                        }

                        TextView containerseccion = balloon.getContentView().findViewById(R.id.textoSeccion);
                        TextView containertitulo = balloon.getContentView().findViewById(R.id.textoTitulo);

                        // Sizes follow the stored font size: tam 18 gives 11 dip for the section
                        // line and 16 dip for the title.
                        containerseccion.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam_fuente - 7);
                        containertitulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tam_fuente - 2);

                        String seccion_panorama = Utilidades.RetornaSeccion(contexto, num_panorama);
                        String sala = Utilidades.RetornaSala(contexto,num_panorama);
                        Log.d(TAG,"seccion: " + seccion_panorama);
                        Log.d(TAG,"sala: " + sala);

                        // When section and room names match, only the section is shown; otherwise
                        // the room follows it after a spaced dash, in the point colour through a
                        // font tag that Html.fromHtml renders.
                        if(seccion_panorama.contentEquals(sala)) {
                            containerseccion.setText(Html.fromHtml(Utilidades.CambiaHtml(seccion_panorama)));
                        }
                        else{
                            containerseccion.setText(Html.fromHtml(Utilidades.CambiaHtml(seccion_panorama + "&nbsp;&nbsp;-&nbsp;&nbsp;<font color=\"" + color + "\">" + sala + "</font>")));
                        }

                        Log.d(TAG,"titulo antes: "+ Utilidades.DevuelveTextoIdioma(contexto,infoHotSpots.get(pos).title));

                        // Each pair of CRLF line breaks in the title becomes a single "\n" before
                        // the text is converted from HTML.
                        String titulo = Utilidades.DevuelveTextoIdioma(contexto,infoHotSpots.get(pos).title).replaceAll("\\r\\n\\r\\n", "\n");

                        Log.d(TAG,"titulo despues: "+ titulo);

                        containertitulo.setText(Html.fromHtml(Utilidades.CambiaHtml(titulo)));

                        // Tapping the balloon closes it and opens the point panel: the record is
                        // serialised to JSON and passed with the panorama nid to
                        // FragHotspot.newInstance, tagged "fragment" so OcultaFragment removes it
                        // later.
                        balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                            @Override
                            public void onBalloonClick(View view) {
                                Log.d(TAG, "click en balloon");
                                balloon.dismiss();

                                Gson gson = new Gson();
                                String json = gson.toJson(infoHotSpots.get(pos));

                                fraghotspot= FragHotspot.newInstance(json,num_panorama);

                                getSupportFragmentManager().beginTransaction().replace(R.id.LayoutHotspot,fraghotspot,"fragment").commitAllowingStateLoss();

                                final RelativeLayout Layout = findViewById(R.id.LayoutHotspot);
                                Layout.setAlpha(0f);
                                Layout.setVisibility(View.VISIBLE);
                                Layout.animate()
                                        .alpha(1f)
                                        .setDuration(500)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setListener(null);
                            }
                        });

                        // The 1×1 LayoutPopup view is moved by margins to pos_x and pos_y and
                        // serves as the balloon's anchor, so the balloon appears just below the
                        // tap.
                        View container = findViewById(R.id.LayoutPopup);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1,1);
                        params.setMargins(pos_x, pos_y, 0, 0);
                        container.setLayoutParams(params);
                        Log.d(TAG,"pos x: " + pos_x + ", pos y: " + pos_y);

                        // A non-focusable popup window leaves key focus with the activity, so back
                        // presses still reach onBackPressed.
                        balloon.getBodyWindow().setFocusable(false);
                        balloon.showAlignBottom(container);
                    }
                });

                break;

            }
        }
    }


    /**
     * Opens the point panel for a nid straight away, with no balloon and no connectivity check;
     * TaskObtieneHotspots calls it after the point records for that panorama have been fetched.
     */
    void LanzaDirectoHotspot(final int nidhotspot, final int num_panorama){

        if(infoHotSpots==null) return;

        for (int k = 0; k < infoHotSpots.size(); k++){

            if(infoHotSpots.get(k).nid==nidhotspot){

                        Gson gson = new Gson();
                        String json = gson.toJson(infoHotSpots.get(k));

                        fraghotspot= FragHotspot.newInstance(json,num_panorama);

                        getSupportFragmentManager().beginTransaction().replace(R.id.LayoutHotspot,fraghotspot,"fragment").commitAllowingStateLoss();

                        final RelativeLayout Layout = findViewById(R.id.LayoutHotspot);
                        Layout.setAlpha(0f);
                        Layout.setVisibility(View.VISIBLE);
                        Layout.animate()
                                .alpha(1f)
                                .setDuration(500)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setListener(null);

                break;

            }
        }
    }


    /**
     * Loads the panorama with the given nid. In free mode the free list is rebuilt first;
     * otherwise the current list is searched as it is. When the nid is not in the list,
     * pos_recorrido keeps its value and the current entry is requested again, which CreaPanorama
     * ignores if it is the panorama already shown.
     */
    void RetornoMapa(int nid){

        if(es_libre){
            GeneraRecorrido();
        }

        for(int i = 0;i<recorrido.size();i++){
            if(recorrido.get(i)==nid){
                pos_recorrido = i;
                break;
            }
        }
        CreaPanorama(recorrido.get(pos_recorrido),-1,true,false);

    }

    /**
     * Loads the panorama of a search result and then opens the point. GeneraRecorrido runs first
     * in every mode; outside the aula mode that is the free list, and if it holds the panorama the
     * free section is opened. Otherwise the first thematic route containing it becomes the list,
     * with its section opened and tema_seleccionado set. If neither holds it, the rebuilt list
     * stays with the old pos_recorrido.
     */
    void RetornoBusqueda(final InfoHotSpot hotspot, final int nid_panorama){

        // Makes the next menu opening scroll to the highlighted entry.
        retorna_busqueda = true;

        boolean encontrado = false;
        GeneraRecorrido();

        for(int i = 0; i < recorrido.size(); i++){

            if(recorrido.get(i) == nid_panorama){
                pos_recorrido = i;
                encontrado = true;
                break;
            }
        }

        // Found in the free list: the free section is shown opened and es_libre switches back on.
        if(encontrado) {
            final ExpandableLayout expandable_layout_libre = findViewById(R.id.expandable_layout_libre);
            final ExpandableLayout expandable_layout_tematica = findViewById(R.id.expandable_layout_tematico);

            final ImageView imagendesplegadolibre = findViewById(R.id.imagendesplegadolibre);
            final ImageView imagendesplegadotematico = findViewById(R.id.imagendesplegadotematico);

            expandable_layout_tematica.collapse();
            expandable_layout_libre.expand();

            imagendesplegadotematico.setImageResource(R.drawable.plegado2);
            imagendesplegadolibre.setImageResource(R.drawable.circulo_blanc);

            es_libre = true;
        }
        if(!encontrado){

            SharedPreferences preferencias = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String guiacompletajson = preferencias.getString("guiacompleta","");

            if(Utilidades.CadenaValida(guiacompletajson)){

                Gson gson = new Gson();
                CompleteNavigation guiacompleta = gson.fromJson(guiacompletajson,CompleteNavigation.class);

                // Routes are searched in stored order and the first one containing the panorama
                // wins.
                for(int i = 0;i<guiacompleta.thematic_routes.size();i++){

                    if(guiacompleta.thematic_routes.get(i).panoramas.contains(nid_panorama)){

                        ExpandableLayout expandable_layout_libre = findViewById(R.id.expandable_layout_libre);
                        ExpandableLayout expandable_layout_tematico = findViewById(R.id.expandable_layout_tematico);
                        ImageView imagendesplegadolibre = findViewById(R.id.imagendesplegadolibre);
                        ImageView imagendesplegadotematico = findViewById(R.id.imagendesplegadotematico);

                        expandable_layout_tematico.expand();
                        expandable_layout_libre.collapse();
                        imagendesplegadolibre.setImageResource(R.drawable.plegado2);
                        imagendesplegadotematico.setImageResource(R.drawable.circulo_blanc);

                        es_libre = false;

                        tema_seleccionado = i;

                        recorrido = new ArrayList<>();
                        recorrido.addAll(guiacompleta.thematic_routes.get(i).panoramas);

                        // Index of the panorama in the route, which is also its index in recorrido
                        // since the route was just copied in order.
                        pos_recorrido = guiacompleta.thematic_routes.get(i).panoramas.indexOf(nid_panorama);

                        break;
                    }
                }
            }
        }

        // Passing the point's nid makes CreaPanorama load even the panorama already shown, and
        // makes TaskObtieneHotspots open that point 500 ms after its records arrive.
        CreaPanorama(recorrido.get(pos_recorrido),hotspot.nid,true,false);

    }


    /**
     * Shows a two-button dialog reporting a failed load, replacing any earlier one. It cannot be
     * dismissed by back or by outside taps, only by its buttons.
     */
    void DialogoFallo(){

        if(dialogfallo!=null) {
                dialogfallo.dismiss();
        }

        String fallo = getString(R.string.fallocarga);
        String reintentar = getString(R.string.reintentar);
        String cancelar = getString(R.string.cancelar);

        if(!Utilidades.EsCastellano(contexto)){
            fallo = getString(R.string.fallocarga_en);
            reintentar = getString(R.string.reintentar_en);
            cancelar = getString(R.string.cancelar_en);
        }

        dialogfallo = new Dialog(contexto);
        dialogfallo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogfallo.setContentView(R.layout.dialogo_dosbotones);
        dialogfallo.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View decorView = dialogfallo.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        dialogfallo.setCancelable(false);
        dialogfallo.setCanceledOnTouchOutside(false);

        TextView titulo = dialogfallo.findViewById(R.id.textotitulodialogo);
        titulo.setVisibility(View.GONE); 

        TextView texto = dialogfallo.findViewById(R.id.textodialogo);
        texto.setText(fallo);

        TextView botonok = dialogfallo.findViewById(R.id.bOk);
        botonok.setText(reintentar);
        botonok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry is ignored during a load. It starts TaskCreaPanorama directly for the
                // current entry, without CreaPanorama's connectivity check, same-panorama check or
                // fade-in.
                if(enproceso){
                    return;
                }

                dialogfallo.dismiss();
                TaskCreaPanorama taskCreaPanorama = new TaskCreaPanorama(recorrido.get(pos_recorrido),-1,true,false);
                taskCreaPanorama.execute();

            }
        });

        TextView botoncancelar = dialogfallo.findViewById(R.id.bCancelar);
        botoncancelar.setText(cancelar);
        botoncancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogfallo.dismiss();
            }
        });

        dialogfallo.show();
    }

    /**
     * Entry point for every load. It returns without effect when there is no internet (after a
     * dialog), when nid is the panorama already shown and no point is to be opened, or while
     * another load runs. Otherwise it fades the overlay to opaque over 200 ms and only then starts
     * TaskCreaPanorama. hotspot is a point nid to open after loading, or -1; siguiente picks the
     * start or end camera rotation; sinprogress suppresses the delayed progress dialog.
     */
    void CreaPanorama(final int nid, final int hotspot, final boolean siguiente, final boolean sinprogress){

        if(Utilidades.checkConex(contexto) == Utilidades.NOINTERNET) {
            if(Utilidades.EsCastellano(contexto))
                Utilidades.DialogoInfo(contexto, getString(R.string.sininternet));
            else
                Utilidades.DialogoInfo(contexto, getString(R.string.sininternet_en));
            return;
        }

        if(panorama_actual==nid && hotspot==-1){
            return;
        }

        if(enproceso) {
            return;
        }
        // Set already for the fade, so a second press before the load starts is turned away.
        enproceso = true;

        // The task is started from both end and cancel, so an interrupted fade still leads to a
        // load, whose end later clears enproceso.
        LayoutFade.animate().alpha(1.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                TaskCreaPanorama taskCreaPanorama = new TaskCreaPanorama(nid, hotspot, siguiente, sinprogress);
                taskCreaPanorama.execute();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                TaskCreaPanorama taskCreaPanorama = new TaskCreaPanorama(nid, hotspot, siguiente, sinprogress);
                taskCreaPanorama.execute();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Runs on a worker thread through TaskAgregaHotspots and adds one image hotspot per kept entry
     * of panorama.hotspots to objetopanorama. Each entry has its own try, so a failing entry is
     * skipped and the others are still added. The nid parameter only reaches the click handler.
     */
    void CreaHotspots(final int nid){
        for (int i = 0; i < panorama.hotspots.size(); i++) {

            try {
                boolean add_hotspot = true;

                // In code mode a hotspot is kept only if its targetNid appears in the poies list
                // of any data entry; without a code response every hotspot is kept.
                if(respuestaCodigo!=null){
                    add_hotspot = false;
                    for(int d = 0;d<respuestaCodigo.data.size();d++) {
                        if (respuestaCodigo.data.get(d).poies.contains(panorama.hotspots.get(i).targetNid)) {
                            add_hotspot = true;
                        }
                    }
                }

                // Hotspot size in the panorama; the aula mode draws them larger, 0.02 against
                // 0.012.
                float escala = 0.012f;

                if(Utilidades.EsAula()){
                   escala = 0.02f;
                }

                if (add_hotspot) {

                    Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.hotspot);

                    // In the aula mode the icon is recoloured with color_nivel and numbered i + 1,
                    // i being the index in panorama.hotspots, so skipped entries still use up a
                    // number.
                    if(Utilidades.EsAula()) {
                        Bitmap bitmapnuevo = Utilidades.changeBitmapColor(bitmapOrg, Color.parseColor(color_nivel));
                        bitmapOrg = Utilidades.drawStringonBitmap(contexto,bitmapnuevo, String.valueOf(i + 1), 100);
                    }

                    final int posicion = i;
                    PLHotspot hotspot = new ActionPLHotspot(new HotSpotListener() {
                        @Override
                        public void onHotspotClick(long id) {
                            Log.d(TAG,"click en hotspot");
                            LanzaHotspot(panorama.hotspots.get(posicion).targetNid,nid);
                        }
                    }, 0, new PLImage(bitmapOrg), 0.0f, 0.0f, escala, escala);
                    // The stored x is negated here, as it is for the arrows and for the camera's
                    // look-at x.
                    hotspot.setPosition( -panorama.hotspots.get(i).initialPosition.x, panorama.hotspots.get(i).initialPosition.y, panorama.hotspots.get(i).initialPosition.z);
                    objetopanorama.addHotspot(hotspot);

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the forward and back arrows for the panorama field. A stored position of (0, 0, 0)
     * means no arrow, and haysiguiente records whether a forward arrow exists. Each icon is
     * rotated by the negated stored rotation in degrees, as Matrix.postRotate takes them, so a
     * rotation of 90 turns the icon 90 degrees counter-clockwise on screen.
     */
    void CrearSiguienteAnterior(){

            Gson gson = new Gson();
            String jsonpanorama = gson.toJson(panorama);
            Log.d(TAG,"panorama: " + jsonpanorama);

            haysiguiente = false;

            if (panorama.endPosition.position.x != 0 || panorama.endPosition.position.y != 0 || panorama.endPosition.position.z != 0) {

                haysiguiente = true;

                Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.direccion_naranja);

                // Only the forward arrow is recoloured in the aula mode; the back arrow keeps its
                // own image.
                if (Utilidades.EsAula()) {
                    bitmapOrg = Utilidades.changeBitmapColor(bitmapOrg, Color.parseColor(color_nivel));
                }

                Matrix matrix = new Matrix();
                matrix.postRotate((float) -this.panorama.endPosition.rotation);
                Bitmap bitmapRotado = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);


                PLHotspot hotspotsig = new ActionPLHotspot(new HotSpotListener() {
                    @Override
                    public void onHotspotClick(long id) {
                        Log.d(TAG, "click en siguiente");
                        if (enproceso) {
                            return;
                        }

                        // The forward arrow wraps past the last entry to 0 in any case; unlike the
                        // bSiguiente button it does not check haysiguiente or scroll the menu.
                        pos_recorrido++;
                        if (recorrido.size() == pos_recorrido) {
                            pos_recorrido = 0;
                        }

                        CreaPanorama(recorrido.get(pos_recorrido), -1, true, false);
                    }
                }, 0, new PLImage(bitmapRotado), 0.0f, 0.0f, 0.025f, 0.025f);

                hotspotsig.setPosition(-this.panorama.endPosition.position.x, this.panorama.endPosition.position.y, this.panorama.endPosition.position.z);
                this.objetopanorama.addHotspot(hotspotsig);
            }

            if(this.panorama.startPosition.position.x!= 0 || this.panorama.startPosition.position.y!= 0 || this.panorama.startPosition.position.z!= 0){

                Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.direccion_blanca);
                Matrix matrix = new Matrix();
                matrix.postRotate((float) -this.panorama.startPosition.rotation);
                Bitmap bitmapRotado = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

                PLHotspot hotspotant = new ActionPLHotspot(new HotSpotListener() {
                    @Override
                    public void onHotspotClick(long id) {
                        Log.d(TAG,"click en anterior");
                        if(enproceso){
                            return;
                        }
                        pos_recorrido --;
                        if(pos_recorrido<0){
                            pos_recorrido = recorrido.size() - 1;
                        }
                        CreaPanorama(recorrido.get(pos_recorrido),-1,false,false);
                    }
                }, 0, new PLImage(bitmapRotado), 0.0f, 0.0f, 0.025f, 0.025f);
                hotspotant.setPosition(-this.panorama.startPosition.position.x, this.panorama.startPosition.position.y, this.panorama.startPosition.position.z);
                // The back arrow is left out on the first entry of the list, though the bAnterior
                // button still wraps from there to the last one.
                if(pos_recorrido>0) {
                    this.objetopanorama.addHotspot(hotspotant);
                }
            }
    }

    /**
     * The renderer is paused and resumed with the activity; onPause forwards before calling super,
     * onResume after it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(plManager!=null) {
            plManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        if(plManager!=null) {
            plManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(plManager!=null) {
            plManager.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Receives touches that no view consumed. On a press it closes the menu, map panel or options
     * bar when the press lands outside that view's visible area. Touches with three or more
     * pointers and all touches during a load are rejected; the rest go to plManager, with a count
     * of those it reports as invalid.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        pos_x = (int) event.getX();
        pos_y = (int) event.getY();

        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            Rect offsetViewBounds = new Rect();
            // The visible bounds are compared with the event's x and y to tell a press inside the
            // menu from one outside it.
            LayoutMenu.getGlobalVisibleRect(offsetViewBounds);
            if (LayoutMenu != null){
                if(LayoutMenu.isShown()) {
                    if(!offsetViewBounds.contains(pos_x, pos_y)) {
                        Log.d(TAG,"Oculta menu");
                        MuestraOcultaMenu(false);
                    }
                }
            }

            RelativeLayout Layout = findViewById(R.id.LayoutMapa);
            Rect offsetViewBounds2 = new Rect();
            // Same outside-press test for the map panel, which is then faded out and its fragment
            // removed.
            Layout.getGlobalVisibleRect(offsetViewBounds2);
            if (Layout != null){
                if(Layout.isShown()) {
                    if(!offsetViewBounds2.contains(pos_x, pos_y)) {
                        OcultaFragment(R.id.LayoutMapa);
                    }
                }
            }
            // The options bar exists only in some layouts, hence the null check before its bounds
            // are read.
            if (LayoutOpciones2 != null){
                Rect offsetViewBounds3 = new Rect();
                LayoutOpciones2.getGlobalVisibleRect(offsetViewBounds3);
                if(LayoutOpciones2.isShown()) {
                    if(!offsetViewBounds3.contains(pos_x, pos_y)) {
                        MuestraOcultaBarraOpciones2(false);
                    }
                }
            }
        }

        // Three or more fingers are not passed to the panorama.
        if(event.getPointerCount()>=3) {
            Log.d(TAG, "cancelo por tres o mas toques en pantalla: " + event.getPointerCount());
            return false;
        }

        if(enproceso){
            return false;
        }

        if (plManager != null) {

            Log.d(TAG,"isValidForTouch: " + plManager.isValidForTouch());
            if(!plManager.isValidForTouch()){
                cuentaestadostouch++;
                // After 30 invalid touches in a row the counter is 30; the next makes it 31, which
                // resets it and opens DialogoFallo.
                if(cuentaestadostouch>30){
                    cuentaestadostouch = 0;
                    DialogoFallo();
                }
            }
            else{
                cuentaestadostouch = 0;
            }

            // The panorama's own handler decides whether the event counts as consumed.
            return plManager.onTouchEvent(event);
        }
        else {
            return false;
        }
    }

    /**
     * Loads one panorama by nid. onPreExecute sets enproceso, resolves the panorama data and
     * rebuilds the menu. doInBackground sets up the camera and requests the six cube faces.
     * onPostExecute waits for all six faces, starts the transition, sends statistics and then
     * clears enproceso; a face that fails to load ends the wait and clears it too.
     */
    public class TaskCreaPanorama extends AsyncTask<String, Void, String> {

        int nid;
        int hotspot;
        boolean siguiente;
        boolean sin_progress;
        /**
         * The six face bitmaps, filled by the loader callbacks by image index 0 to 5;
         * onPostExecute starts the transition only when all six are non-null.
         */
        Bitmap bmp0,bmp1,bmp2,bmp3,bmp4,bmp5;
        ViewGroup content_view;
        RelativeLayout LayoutGeneral;
        Dialog progresscargando;
        /**
         * Set when the wait ends, by success or by a failed face, so the progress dialog scheduled
         * 2000 ms after start is not shown for a load already over.
         */
        boolean espera_progress = false;
        /**
         * Set by any face whose loading fails; it is checked only after the all-faces test.
         */
        boolean fallo_cara = false;

        TaskCreaPanorama(int _nid,int _hotspot,boolean _siguiente,boolean _sinprogress) {
            this.nid = _nid;
            this.hotspot = _hotspot;
            this.siguiente = _siguiente;
            this.sin_progress = _sinprogress;
        }

        @Override
        protected void onPreExecute() {

            // enproceso stays true until 500 ms after the transition starts, or until
            // onPostExecute finds no panorama or a face fails. Every navigation handler and
            // onTouchEvent return early while it is set.
            enproceso = true;
            // Each task instance starts with its own flag cleared.
            espera_progress = false;

            // Resolved on the UI thread into the shared panorama field, which doInBackground and
            // the hotspot and arrow tasks read.
            panorama = Utilidades.RetornaPanorama(contexto,this.nid);

            if(panorama==null) {
                Log.d(TAG, "Panorama (nid) no encontrado");
                return;
            }

                // runOnUiThread runs this at once because onPreExecute is already on the UI
                // thread, so the menu is rebuilt before doInBackground starts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        GeneraMenu();

                        // The progress dialog appears only if the load is still going after 2000
                        // ms and the caller did not ask for none.
                        if(!sin_progress) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(!espera_progress) {
                                        progresscargando = Utilidades.Cargando(contexto);
                                    }
                                }
                            },2000);
                        }
                    }
                });
        }

        /**
         * Builds a new PLCubicPanorama into objetopanorama, sets its camera, starts the arrow task
         * and requests the faces.
         */
        @Override
        protected String doInBackground(String... strings) {

            // No panorama for this nid: onPostExecute ends the load.
            if(panorama==null) return null;

            Log.d(TAG, "Inicio Panorama " + this.nid + ": posicion " + pos_recorrido);

            Log.d(TAG,"Inicio carga imagenes");

            objetopanorama = new PLCubicPanorama();

            // A forward move aims the camera at the panorama's start rotation, a backward one at
            // its end rotation, with zoom factor 0.85 and the x angle negated.
            if(siguiente) {
                objetopanorama.getCamera().lookAtAndZoomFactor(-panorama.startRotation.rotation.x, panorama.startRotation.rotation.y, 0.85f, false);
            }
            else{
                objetopanorama.getCamera().lookAtAndZoomFactor(-panorama.endRotation.rotation.x, panorama.endRotation.rotation.y, 0.85f, false);
            }
            // Field of view limited to 10 to 60 and rotation sensitivity set to 270 for this
            // panorama's camera.
            objetopanorama.getCamera().setFovMin(10);
            objetopanorama.getCamera().setFovMax(60);
            objetopanorama.getCamera().setRotationSensitivity(270);

            // An AsyncTask must be started from the UI thread, so the arrow task is posted there;
            // the arrows are added while the faces are still loading.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TaskAgregaSiguienteAnterior agregasiguienteanterior = new TaskAgregaSiguienteAnterior();
                    agregasiguienteanterior.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            // Requests all six faces and returns right away; completion is awaited by polling in
            // onPostExecute. panorama.images must hold at least six entries.
            for(int r = 0;r<6;r++){

                final int pos = r;

                imageLoader.loadImage(panorama.images.get(r).uri, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String uri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        fallo_cara = true;
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {

                        // The image index fixes the cube face: 0 back, 1 down, 2 front, 3 left, 4
                        // right, 5 up.
                        switch (pos){

                            case 0:
                                bmp0 = loadedImage;
                                objetopanorama.setImage(new PLImage(bmp0, false), PLCubeFaceOrientation.PLCubeFaceOrientationBack);
                                break;
                            case 1:
                                bmp1 = loadedImage;
                                objetopanorama.setImage(new PLImage(bmp1, false), PLCubeFaceOrientation.PLCubeFaceOrientationDown);
                                break;
                            case 2:
                                bmp2 = loadedImage;
                                objetopanorama.setImage(new PLImage(bmp2, false), PLCubeFaceOrientation.PLCubeFaceOrientationFront);
                                break;
                            case 3:
                                bmp3 = loadedImage;
                                objetopanorama.setImage(new PLImage(bmp3, false), PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
                                break;
                            case 4:
                                bmp4 = loadedImage;
                                objetopanorama.setImage(new PLImage(bmp4, false), PLCubeFaceOrientation.PLCubeFaceOrientationRight);
                                break;
                            case 5:
                                bmp5 = loadedImage;
                                objetopanorama.setImage(new PLImage(bmp5, false), PLCubeFaceOrientation.PLCubeFaceOrientationUp);
                                break;
                        }

                    }
                    @Override
                    public void onLoadingCancelled(String uri, View view) {

                    }
                });
            }
            return null;
        }

        /**
         * Runs on the UI thread right after doInBackground returns, before the face images have
         * necessarily arrived.
         */
        @Override
        protected void onPostExecute(String s) {

            if(panorama==null) {
                Log.d(TAG, "Panorama (nid) no encontrado");
                if(progresscargando!=null){
                    progresscargando.dismiss();
                }
                enproceso = false;
                return;
            }

            // Point hotspots and point records are started in parallel on the thread pool while
            // the faces are still awaited.
            TaskAgregaHotspots agregahotspots = new TaskAgregaHotspots(this.nid);
            agregahotspots.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            TaskObtieneHotspots obtienehotspots = new TaskObtieneHotspots(this.nid,this.hotspot);
            obtienehotspots.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Polls every 100 ms: all six faces loaded starts the transition, statistics
                    // and timed clean-up; a failed face ends the load; anything else checks again
                    // 100 ms later. Faces that all arrive by 350 ms are seen on the check at 400
                    // ms.
                    Handler handlerfin = new Handler();
                    Runnable rfin = new Runnable() {
                        @Override
                        public void run() {

                            if( bmp0!=null && bmp1!=null  && bmp2!=null && bmp3!=null && bmp4!=null && bmp5!=null) {
                                espera_progress = true;
                                Log.d(TAG,"imagen back: " + panorama.images.get(0).uri);
                                // Hands the assembled panorama to the renderer with a blend
                                // transition of 0.01.
                                plManager.startTransition(new PLTransitionBlend(0.01f), objetopanorama);

                                // Aula statistics. Without a code response the route is reported
                                // as thematic with the level name and the route section; with one,
                                // as curricular with the response's code, center and Spanish
                                // title. Level events carry the main section as level_1 and the
                                // sub section as level_2, or a single space when the two are
                                // equal.
                                if(Utilidades.EsAula()){

                                    if(respuestaCodigo==null) {
                                        String nivel = Utilidades.RetornaNombreNivelEspanol(contexto, HomeActivity.this.nivel);

                                        String message = "Recorrido temático";
                                        if(Utilidades.EsCastellano(contexto)){
                                            message = "Recorrido temático";
                                        }
                                        else{
                                            message = "Thematic route";
                                        }

                                        Bundle parametros_route = new Bundle();

                                        parametros_route.putString("route_type", "Recorrido temático");
                                        parametros_route.putString("route_name", Utilidades.RetornaSeccionAulaEspanol(contexto, HomeActivity.this.nivel, id_ruta));
                                        parametros_route.putString("education_level", nivel);
                                        // Fields that do not apply in this mode are sent as a
                                        // single space.
                                        parametros_route.putString("route_curricular_center", " ");
                                        parametros_route.putString("route_curricular_code", " ");

                                        // A route event is sent only when this bundle differs from
                                        // the last one sent, so moving within the same route sends
                                        // nothing new here.
                                        if (!Utilidades.equalsBundles(parametros_route, params_route_anterior)) {
                                            params_route_anterior = parametros_route;

                                            String estadistica = Utilidades.RetornaSeccionAula(contexto, HomeActivity.this.nivel, id_ruta) + " - " + message + " - " + nivel;
                                            Utilidades.EstadisticasPantalla(contexto, estadistica);

                                            Utilidades.Estadisticas(contexto, "visit_route", parametros_route);
                                        }

                                        Bundle parametros_level = new Bundle();
                                        parametros_level.putString("route_type", "Recorrido temático");
                                        parametros_level.putString("route_name", Utilidades.RetornaSeccionAulaEspanol(contexto, HomeActivity.this.nivel, id_ruta));
                                        parametros_level.putString("education_level", nivel);

                                        String seccion = Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido));
                                        String sublevel = Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido));

                                        parametros_level.putString("level_1", seccion);

                                        if (!seccion.contentEquals(sublevel)) {
                                            parametros_level.putString("level_2", sublevel);
                                        } else {
                                            parametros_level.putString("level_2", " ");
                                        }

                                        parametros_level.putString("route_curricular_center", " ");
                                        parametros_level.putString("route_curricular_code", " ");

                                        if (!Utilidades.equalsBundles(parametros_level, params_level_anterior)) {
                                            params_level_anterior = parametros_level;

                                            String tematicasin = Utilidades.RetornaSeccionAula(contexto, HomeActivity.this.nivel, id_ruta);
                                            String seccionsin = Utilidades.QuitaHtml(Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido)));
                                            String seccionsecundariasin = Utilidades.QuitaHtml(Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido)));

                                            String estadistica = seccionsin + " - " + tematicasin + " - " + message + " - " + nivel;

                                            if (!seccion.contentEquals(sublevel)) {
                                                estadistica = seccionsecundariasin + " - " + seccionsin + " - " + tematicasin + " - " + message + " - " + nivel;
                                            }

                                            Utilidades.EstadisticasPantalla(contexto, estadistica);

                                            Utilidades.Estadisticas(contexto, "visit_level", parametros_level);
                                        }
                                    }
                                    else {
                                        // Code-mode bundles use the response's Spanish title,
                                        // center and code passed through
                                        // Utilidades.ParseaEstadistica, with education_level left
                                        // as a single space.
                                        String nivel = Utilidades.RetornaNombreNivelEspanol(contexto, HomeActivity.this.nivel);

                                        Bundle parametros_route = new Bundle();

                                        parametros_route.putString("route_type", "Recorrido curricular");
                                        parametros_route.putString("route_name", Utilidades.ParseaEstadistica(respuestaCodigo.title.es));
                                        parametros_route.putString("education_level", " ");
                                        parametros_route.putString("route_curricular_center", Utilidades.ParseaEstadistica(respuestaCodigo.center));
                                        parametros_route.putString("route_curricular_code", Utilidades.ParseaEstadistica(respuestaCodigo.code));

                                        if (!Utilidades.equalsBundles(parametros_route, params_route_anterior)) {
                                            params_route_anterior = parametros_route;

                                            String estadistica = respuestaCodigo.title.es + " - " + "Recorrido curricular";
                                            Utilidades.EstadisticasPantalla(contexto, estadistica);

                                            Utilidades.Estadisticas(contexto, "visit_route", parametros_route);
                                        }

                                        Bundle parametros_level = new Bundle();

                                        parametros_level.putString("route_type", "Recorrido curricular");
                                        parametros_level.putString("route_name", Utilidades.ParseaEstadistica(respuestaCodigo.title.es));
                                        parametros_level.putString("route_curricular_center", Utilidades.ParseaEstadistica(respuestaCodigo.center));
                                        parametros_level.putString("route_curricular_code", Utilidades.ParseaEstadistica(respuestaCodigo.code));

                                        String seccion = Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido));
                                        String sublevel = Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido));

                                        parametros_level.putString("level_1", seccion);

                                        if (!seccion.contentEquals(sublevel)) {
                                            parametros_level.putString("level_2", sublevel);
                                        } else {
                                            parametros_level.putString("level_2", " ");
                                        }

                                        parametros_level.putString("education_level", " ");

                                        if (!Utilidades.equalsBundles(parametros_level, params_level_anterior)) {
                                            params_level_anterior = parametros_level;

                                            String seccionsin = Utilidades.QuitaHtml(Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido)));
                                            String seccionsecundariasin = Utilidades.QuitaHtml(Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido)));

                                            String estadistica = seccionsin + " - " + respuestaCodigo.title.es + " - " + "Recorrido curricular";

                                            if (!seccion.contentEquals(sublevel)) {
                                                estadistica = seccionsecundariasin + " - " + seccionsin + " - " + respuestaCodigo.title.es + " - " + "Recorrido curricular";
                                            }

                                            Utilidades.EstadisticasPantalla(contexto, estadistica);

                                            Utilidades.Estadisticas(contexto, "visit_level", parametros_level);
                                        }

                                    }
                                }

                                // Outside the aula mode: route, level, room and panorama events.
                                // message_route_type is always a Spanish label and goes into the
                                // bundles; message_route_type_idioma follows the app language and
                                // goes into the screen text. For a Spanish user in free mode both
                                // stay "Recorrido libre".
                                if(!Utilidades.EsAula()){

                                    String message_route_type = "Recorrido libre";

                                    String message_route_type_idioma = "Recorrido libre";

                                    if (!es_libre) {
                                        if (!Utilidades.EsCastellano(contexto))
                                            message_route_type_idioma = "Thematic route";
                                        else
                                            message_route_type_idioma = "Recorrido temático";
                                        message_route_type = "Recorrido temático";
                                    } else {
                                        if (!Utilidades.EsCastellano(contexto))
                                            message_route_type_idioma = "Free route";
                                        message_route_type = "Recorrido libre";
                                    }

                                    // Route titles for this load's nid, in Spanish and in the
                                    // current language; the Spanish one is sent as route_name only
                                    // in thematic mode, and free mode sends a single space
                                    // instead.
                                    String recorridoes = Utilidades.QuitaHtml(Utilidades.RetornaTituloTematicoEspanol(contexto, TaskCreaPanorama.this.nid));
                                    String recorridoidioma = Utilidades.QuitaHtml(Utilidades.RetornaTituloTematico(contexto, TaskCreaPanorama.this.nid));

                                    Bundle parametros_route = new Bundle();

                                    parametros_route.putString("route_type", message_route_type);

                                    if (!es_libre) {
                                        parametros_route.putString("route_name", recorridoes);
                                    } else {
                                        parametros_route.putString("route_name", " ");
                                    }
                                    parametros_route.putString("app_language", Utilidades.RetornaIdioma(contexto));

                                    if (!Utilidades.equalsBundles(parametros_route, params_route_anterior)) {
                                        params_route_anterior = parametros_route;

                                        String estadistica = "";

                                        if (!es_libre) {
                                            estadistica = recorridoidioma + " - " + message_route_type;
                                        } else {
                                            estadistica = "Recorrido libre";
                                        }

                                        Utilidades.EstadisticasPantalla(contexto, estadistica);

                                        Utilidades.Estadisticas(contexto, "visit_route", parametros_route);
                                    }

                                    // Level bundles use Spanish section names, while the text
                                    // passed to EstadisticasPantalla uses the current language's
                                    // names.
                                    String secciones = Utilidades.QuitaHtml(Utilidades.RetornaSeccionPrincipalEspanol(contexto, recorrido.get(pos_recorrido)));
                                    String subsecciones = Utilidades.QuitaHtml(Utilidades.RetornaSeccionEspanol(contexto, recorrido.get(pos_recorrido)));

                                    Bundle parametros_level = new Bundle();
                                    parametros_level.putString("route_type", message_route_type);

                                    if (!es_libre) {
                                        parametros_level.putString("route_name", recorridoes);
                                    } else {
                                        parametros_level.putString("route_name", " ");
                                    }

                                    parametros_level.putString("level_1", secciones);

                                    if (!secciones.contentEquals(subsecciones)) {
                                        parametros_level.putString("level_2", subsecciones);
                                    } else {
                                        parametros_level.putString("level_2", " ");
                                    }

                                    parametros_level.putString("app_language", Utilidades.RetornaIdioma(contexto));

                                    if (!Utilidades.equalsBundles(parametros_level, params_level_anterior)) {
                                        params_level_anterior = parametros_level;

                                        String seccionsin = Utilidades.QuitaHtml(Utilidades.RetornaSeccionPrincipal(contexto, recorrido.get(pos_recorrido)));
                                        String seccionsecundariasin = Utilidades.QuitaHtml(Utilidades.RetornaSeccion(contexto, recorrido.get(pos_recorrido)));

                                        String estadistica = "";

                                        if (!es_libre) {
                                            estadistica = seccionsin + " - " + recorridoidioma + " - " + message_route_type_idioma;
                                        } else {
                                            estadistica = seccionsin + " - " + message_route_type_idioma;
                                        }

                                        if (!secciones.contentEquals(subsecciones)) {

                                            if (!es_libre) {
                                                estadistica = seccionsecundariasin + " - " + seccionsin + " - " + recorridoidioma + " - " + message_route_type_idioma;
                                            } else {
                                                estadistica = seccionsecundariasin + " - " + seccionsin + " - " + message_route_type_idioma;
                                            }
                                        }

                                        Utilidades.EstadisticasPantalla(contexto, estadistica);

                                        Utilidades.Estadisticas(contexto, "visit_level", parametros_level);
                                    }

                                    // visit_room is sent only when the Spanish room name differs
                                    // from the last one reported.
                                    String sala = Utilidades.RetornaSalaEspanol(contexto, TaskCreaPanorama.this.nid);

                                    if (!sala.contentEquals(sala_actual)) {
                                        sala_actual = sala;
                                        Bundle parametros_room = new Bundle();
                                        parametros_room.putString("room_name", sala);
                                        parametros_room.putString("app_language", Utilidades.RetornaIdioma(contexto));
                                        Utilidades.Estadisticas(contexto, "visit_room", parametros_room);
                                    }

                                    // visit_panorama is sent on every completed load, with no
                                    // comparison against earlier bundles.
                                    Bundle parametros_panorama = new Bundle();

                                    String titulo_panorama = Utilidades.DevuelveTextoIdioma(contexto, panorama.title);

                                    parametros_panorama.putString("panorama_name", titulo_panorama);
                                    parametros_panorama.putString("app_language", Utilidades.RetornaIdioma(contexto));

                                    String seccionpanoramaes = Utilidades.QuitaHtml(Utilidades.RetornaSeccionPrincipalEspanol(contexto, recorrido.get(pos_recorrido)));
                                    String secciondetallaenpanoramaes = Utilidades.QuitaHtml(Utilidades.RetornaSeccionEspanol(contexto, recorrido.get(pos_recorrido)));

                                    parametros_panorama.putString("route_type", message_route_type);

                                    if (!es_libre) {
                                        parametros_panorama.putString("route_name", recorridoes);
                                    } else {
                                        parametros_panorama.putString("route_name", " ");
                                    }

                                    parametros_panorama.putString("level_1", seccionpanoramaes);

                                    if (!seccionpanoramaes.contentEquals(secciondetallaenpanoramaes)) {
                                        parametros_panorama.putString("level_2", secciondetallaenpanoramaes);
                                    } else {
                                        parametros_panorama.putString("level_2", " ");
                                    }

                                    Utilidades.Estadisticas(contexto, "visit_panorama", parametros_panorama);
                                }

                                // Clean-up timeline from the start of the transition: the overlay
                                // fade-out starts at 100 ms and ends near 300 ms; at 500 ms the
                                // load is marked finished and any progress dialog closed; at 1000
                                // ms the tutorial check runs when the first list entry was loaded.
                                Handler handler = new Handler();
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        // setListener(null) clears the listener CreaPanorama put
                                        // on this view's animator, which would otherwise run again
                                        // when this fade-out ends and start a second load.
                                        LayoutFade.animate().alpha(0.0f).setDuration(200).setListener(null);
                                    }
                                };
                                handler.postDelayed(r,100);

                                Handler handler2 = new Handler();
                                Runnable r2 = new Runnable() {
                                    @Override
                                    public void run() {
                                        // panorama_actual changes together with enproceso, so the
                                        // same-panorama check in CreaPanorama applies only to
                                        // finished loads.
                                        panorama_actual = nid;
                                        enproceso = false;
                                    }
                                };
                                handler2.postDelayed(r2,500);

                                Handler handler3 = new Handler();
                                Runnable r3 = new Runnable() {
                                    @Override
                                    public void run() {
                                        if(progresscargando!=null){
                                            progresscargando.dismiss();
                                        }
                                    }
                                };
                                handler3.postDelayed(r3,500);

                                // Only for the first list entry; Tutorial itself decides from the
                                // stored preference whether anything shows.
                                if(pos_recorrido==0) {
                                    Handler handlertuto = new Handler();
                                    Runnable rtuto = new Runnable() {
                                        @Override
                                        public void run() {
                                            Tutorial();
                                        }
                                    };
                                    handlertuto.postDelayed(rtuto, 1000);
                                }
                                Log.d(TAG, "Fin creacion Panorama " + nid);
                            }
                            else if(fallo_cara){
                                // A face could not be loaded: the load ends and the panorama on
                                // screen shows again.
                                espera_progress = true;
                                LayoutFade.animate().alpha(0.0f).setDuration(200).setListener(null);
                                if(progresscargando!=null){
                                    progresscargando.dismiss();
                                }
                                enproceso = false;
                            }
                            else{
                                // Reposts this same runnable, so the wait continues until the
                                // faces load or one fails.
                                Handler hd = new Handler();
                                hd.postDelayed(this,100);
                            }
                        }
                    };
                    handlerfin.postDelayed(rfin,100);

                }
            });

        }
    }

    /**
     * Fetches the point records for one panorama on a worker thread into infoHotSpots, then
     * optionally opens one of them. hotspot is a point nid to open 500 ms after the fetch, or -1
     * for none.
     */
    public class TaskObtieneHotspots extends AsyncTask<String, Void, String> {

        int nid;
        int hotspot;

        TaskObtieneHotspots(int _nid,int _hotspot) {
            this.nid = _nid;
            this.hotspot = _hotspot;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {

            Gson gson = new Gson();

            try {
                String respuesta = "";
                // The request path differs between the aula mode and the other; the current time
                // in ms is appended so each request URL is distinct.
                if(!Utilidades.EsAula()) {
                    respuesta = Utilidades.Peticion(BuildConfig.BACKEND_URL + "/man/panorama_poi/" + nid + "?_format=json" + "&time=" + System.currentTimeMillis());
                }
                else{
                    respuesta = Utilidades.Peticion(BuildConfig.BACKEND_URL + "/man_aula_virtual/panorama_poie/" + nid + "?_format=json" + "&time=" + System.currentTimeMillis());
                }
                // A response that Utilidades.CadenaValida rejects leaves infoHotSpots as it was,
                // possibly holding the previous panorama's records; an exception during the
                // request or parse sets it to null.
                if (Utilidades.CadenaValida(respuesta)) {

                    // The list type is built with TypeToken.getParameterized so Gson produces
                    // InfoHotSpot elements rather than generic maps.
                    Type type = TypeToken.getParameterized(List.class, InfoHotSpot.class).getType();
                    infoHotSpots = gson.fromJson(respuesta, type);

                    Log.d(TAG, "objeto infoHotSpots panorama " + nid + ": " + new Gson().toJson(infoHotSpots));
                }

            }
            catch (Exception e){
                e.printStackTrace();
                infoHotSpots = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread after the fetch; a hotspot of 0 or more is opened through
            // LanzaDirectoHotspot after a 500 ms delay.
            if(hotspot >= 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LanzaDirectoHotspot(hotspot, nid);
                    }
                }, 500);
            }
        }
    }


    /**
     * Runs CreaHotspots off the UI thread for the panorama currently in the panorama field; nid
     * only reaches the click handlers.
     */
    public class TaskAgregaHotspots extends AsyncTask<String, Void, String> {

        int nid;

        TaskAgregaHotspots(int _nid) {
            this.nid = _nid;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {

            CreaHotspots(this.nid);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {


        }
    }

    /**
     * Runs CrearSiguienteAnterior off the UI thread; TaskCreaPanorama starts it during each load.
     */
    public class TaskAgregaSiguienteAnterior extends AsyncTask<String, Void, String> {

        TaskAgregaSiguienteAnterior() {
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {

            CrearSiguienteAnterior();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {


        }
    }

    /**
     * Replaces recorrido with a fresh list built from the stored guide; with no stored guide the
     * list stays empty. Outside the aula mode it concatenates the free panoramas of every room of
     * every floor, so floors [[10, 11], [20]] give [10, 11, 20]. In the aula mode it takes the
     * panoramas of each thematic route whose nid equals id_ruta, or, with a code response, the id
     * of each data entry in order.
     */
    void GeneraRecorrido(){

        recorrido = new ArrayList<>();

        Gson gson = new Gson();
        SharedPreferences preferencias = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guiacompletajson = preferencias.getString("guiacompleta","");

        if(Utilidades.CadenaValida(guiacompletajson)){

            CompleteNavigation guiacompleta = gson.fromJson(guiacompletajson,CompleteNavigation.class);

            if(!Utilidades.EsAula()) {

                for (int p = 0; p < guiacompleta.floors.size(); p++) {
                    for (int q = 0; q < guiacompleta.floors.get(p).rooms.size(); q++) {
                        recorrido.addAll(guiacompleta.floors.get(p).rooms.get(q).free_panoramas);
                    }
                }
                Log.d(TAG,"recorrido libre size: " + recorrido.size());
                Log.d(TAG,"recorrido libre: " + new Gson().toJson(recorrido));
            }
            else{

                try {
                    if(respuestaCodigo==null) {
                        for (int i = 0; i < guiacompleta.thematic_routes.size(); i++) {

                            Log.d(TAG, "Id_Ruta: " + id_ruta);
                            Log.d(TAG, new Gson().toJson(guiacompleta.thematic_routes.get(i)));

                            // A null or non-numeric id_ruta makes Integer.parseInt throw; the
                            // catch below logs it and the list keeps only what was added before.
                            if (guiacompleta.thematic_routes.get(i).nid == Integer.parseInt(id_ruta)) {
                                recorrido.addAll(guiacompleta.thematic_routes.get(i).panoramas);
                            }
                        }
                    }
                    else{
                        for(int z = 0;z<respuestaCodigo.data.size();z++){
                            // Ids are taken in the order of the response's data entries, so that
                            // order becomes the navigation order.
                            recorrido.add(Integer.valueOf(respuestaCodigo.data.get(z).id));
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Shows the first balloon only while "vertutorial" is true, which is the default, and stores
     * false on every call, so the tutorial opens at most once unless that preference is reset.
     */
    void Tutorial(){

        SharedPreferences preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        boolean ver_tutorial = preferencias.getBoolean("vertutorial",true);

        if(ver_tutorial){
            Tutorial1();
        }

        SharedPreferences.Editor edit = preferencias.edit();
        edit.putBoolean("vertutorial", false);
        edit.apply();
    }

    /**
     * First step, shown below LayoutGeneral. The start button leads to Tutorial2, while skip and
     * close only dismiss. The step chain is 1, 2, 3, 4, 5, 6, 7 outside the aula mode and 1, 2, 4,
     * 7 inside it, with back buttons leading to the previous step.
     */
    void Tutorial1(){

        final Balloon balloon = new Balloon.Builder(contexto)
                .setLayout(R.layout.tutorial1)
                .setIsVisibleArrow(false)
                .setBackgroundColor(ContextCompat.getColor(contexto,
                        android.R.color.transparent))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .build();

        TextView empezartuto = balloon.getContentView().findViewById(R.id.bEmpezarTuto);
        TextView saltartuto = balloon.getContentView().findViewById(R.id.bSaltarTuto);
        TextView textotutorial = balloon.getContentView().findViewById(R.id.textotutorial1);

        if(Utilidades.EsCastellano(contexto)){
            empezartuto.setText(getString(R.string.empezartutorial));
            saltartuto.setText(getString(R.string.saltartutorial));
            textotutorial.setText(getString(R.string.tutorial1));
        }
        else{
            empezartuto.setText(getString(R.string.empezartutorial_en));
            saltartuto.setText(getString(R.string.saltartutorial_en));
            textotutorial.setText(getString(R.string.tutorial1_en));
        }

        balloon.getContentView().findViewById(R.id.bCerrarTuto1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
            }
        });

        empezartuto.setBackgroundColor(Color.parseColor(color_nivel));
        saltartuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
            }
        });
        empezartuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
                Tutorial2();
            }
        });
        balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
            @Override
            public void onBalloonClick(View view) {
                Log.d(TAG, "click en balloon");
            }
        });

        RelativeLayout container = findViewById(R.id.LayoutGeneral);
        balloon.getBodyWindow().setFocusable(false);
        balloon.showAlignBottom(container);

    }

    /**
     * Opens the menu and waits espera ms, past the 300 ms slide-in, before pointing at it from the
     * right.
     */
    void Tutorial2(){

        MuestraOcultaMenu(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                final Balloon balloon = new Balloon.Builder(contexto)
                        .setLayout(R.layout.tutorial2)
                        .setIsVisibleArrow(true)
                        .setArrowOrientation(ArrowOrientation.LEFT)
                        .setArrowColor(Color.parseColor("#FFFFFF"))
                        .setArrowSize(20)
                        .setBackgroundColor(ContextCompat.getColor(contexto,
                                android.R.color.transparent))
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .build();

                TextView siguientetuto = balloon.getContentView().findViewById(R.id.bSiguienteTuto2);
                TextView saltartuto = balloon.getContentView().findViewById(R.id.bSaltarTuto2);
                TextView textorecorridolibre = balloon.getContentView().findViewById(R.id.textorecorridolibretuto);
                TextView textotutorial = balloon.getContentView().findViewById(R.id.textotutorial2);
                TextView textotutorial2 = balloon.getContentView().findViewById(R.id.textotutorial2_2);

                siguientetuto.setBackgroundColor(Color.parseColor(color_nivel));
                textorecorridolibre.setTextColor(Color.parseColor(color_nivel));

                if (Utilidades.EsCastellano(contexto)) {
                    siguientetuto.setText(getString(R.string.siguiente));
                    saltartuto.setText(getString(R.string.saltar));
                    if(!Utilidades.EsAula()) {
                        textorecorridolibre.setText(getString(R.string.recorridolibre));
                        textotutorial.setText(getString(R.string.tutorial2));
                        textotutorial2.setText(getString(R.string.tutorial2_2));
                    }
                    else{
                        textorecorridolibre.setText(getString(R.string.recorrido));
                        textotutorial.setText(getString(R.string.tutorial3));
                        textotutorial2.setText(getString(R.string.tutorial2_2));
                    }
                } else {
                    siguientetuto.setText(getString(R.string.siguiente_en));
                    saltartuto.setText(getString(R.string.saltar_en));
                    if(!Utilidades.EsAula()) {
                        textorecorridolibre.setText(getString(R.string.recorridolibre_en));
                        textotutorial.setText(getString(R.string.tutorial2_en));
                        textotutorial2.setText(getString(R.string.tutorial2_2_en));
                    }
                    else{
                        textorecorridolibre.setText(getString(R.string.recorrido_en));
                        textotutorial.setText(getString(R.string.tutorial3_en));
                        textotutorial2.setText(getString(R.string.tutorial2_2_en));
                    }
                }


                saltartuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });
                // Next goes to Tutorial3 outside the aula mode; inside it the menu is closed and
                // Tutorial4 follows, leaving out the thematic step.
                siguientetuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        if(!Utilidades.EsAula()) {
                            Tutorial3();
                        }
                        else{
                            MuestraOcultaMenu(false);
                            Tutorial4();
                        }
                    }
                });

                balloon.getContentView().findViewById(R.id.bCerrarTuto2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });

                balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                    @Override
                    public void onBalloonClick(View view) {
                        Log.d(TAG, "click en balloon");
                    }
                });

                balloon.getBodyWindow().setFocusable(false);
                balloon.showAlignRight(LayoutMenu);

            }
        }, espera);

    }


    /**
     * Opens the menu with the thematic section expanded and the free one collapsed, only visually:
     * es_libre and recorrido stay as they are. Leaving the step by back or next calls
     * RecogeTematico to restore the sections.
     */
    void Tutorial3(){

        MuestraOcultaMenu(true);

        final ExpandableLayout expandable_layout_libre = findViewById(R.id.expandable_layout_libre);
        final ExpandableLayout expandable_layout_tematica = findViewById(R.id.expandable_layout_tematico);
        final ImageView imagendesplegadolibre = findViewById(R.id.imagendesplegadolibre);
        final ImageView imagendesplegadotematico = findViewById(R.id.imagendesplegadotematico);
        expandable_layout_libre.collapse();
        imagendesplegadolibre.setImageResource(R.drawable.plegado2);
        expandable_layout_tematica.expand();
        imagendesplegadotematico.setImageResource(R.drawable.circulo_blanc);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                final Balloon balloon = new Balloon.Builder(contexto)
                        .setLayout(R.layout.tutorial3)
                        .setIsVisibleArrow(true)
                        .setArrowOrientation(ArrowOrientation.LEFT)
                        .setArrowColor(Color.parseColor("#FFFFFF"))
                        .setArrowSize(20)
                        .setBackgroundColor(ContextCompat.getColor(contexto,
                                android.R.color.transparent))
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .build();

                TextView siguientetuto = balloon.getContentView().findViewById(R.id.bSiguienteTuto3);
                TextView atrastuto = balloon.getContentView().findViewById(R.id.bAtrasTuto3);
                TextView textorecorridotematico = balloon.getContentView().findViewById(R.id.textorecorridostematicostuto);
                textorecorridotematico.setTextColor(Color.parseColor(color_nivel));
                TextView saltartuto = balloon.getContentView().findViewById(R.id.bSaltarTuto3);
                TextView textotutorial = balloon.getContentView().findViewById(R.id.textotutorial3);

                siguientetuto.setBackgroundColor(Color.parseColor(color_nivel));

                if (Utilidades.EsCastellano(contexto)) {
                    siguientetuto.setText(getString(R.string.siguiente));
                    atrastuto.setText(getString(R.string.atras));
                    saltartuto.setText(getString(R.string.saltar));
                    textorecorridotematico.setText(getString(R.string.recorridostematicos));
                    textotutorial.setText(getString(R.string.tutorial3));
                }
                else {
                    siguientetuto.setText(getString(R.string.siguiente_en));
                    atrastuto.setText(getString(R.string.atras_en));
                    saltartuto.setText(getString(R.string.saltar_en));
                    textorecorridotematico.setText(getString(R.string.recorridostematicos_en));
                    textotutorial.setText(getString(R.string.tutorial3_en));
                }

                saltartuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });
                atrastuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        RecogeTematico();
                        Tutorial2();
                    }
                });
                siguientetuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        MuestraOcultaMenu(false);

                        RecogeTematico();

                        Tutorial4();
                    }
                });

                balloon.getContentView().findViewById(R.id.bCerrarTuto3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });

                balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                    @Override
                    public void onBalloonClick(View view) {
                        Log.d(TAG, "click en balloon");
                    }
                });

                LinearLayout container = findViewById(R.id.LayoutTematico);
                balloon.getBodyWindow().setFocusable(false);
                balloon.showAlignRight(container);

            }
        }, espera);

    }

    /**
     * Restores the free section as expanded and the thematic one as collapsed, without touching
     * es_libre or the list.
     */
    void RecogeTematico(){
        final ExpandableLayout expandable_layout_libre = findViewById(R.id.expandable_layout_libre);
        final ExpandableLayout expandable_layout_tematica = findViewById(R.id.expandable_layout_tematico);
        final ImageView imagendesplegadolibre = findViewById(R.id.imagendesplegadolibre);
        final ImageView imagendesplegadotematico = findViewById(R.id.imagendesplegadotematico);
        expandable_layout_libre.expand();
        imagendesplegadolibre.setImageResource(R.drawable.circulo_blanc);
        expandable_layout_tematica.collapse();
        imagendesplegadotematico.setImageResource(R.drawable.plegado2);
    }

    /**
     * Slides in the navigation bar and after espera ms points at it from above, arrow centred.
     * Back closes the bar and returns to Tutorial3, or Tutorial2 in the aula mode; next closes it
     * and goes on to Tutorial5, or Tutorial7 in the aula mode.
     */
    void Tutorial4(){

        final LinearLayout LayoutNavegacion = findViewById(R.id.LayoutNavegacion);
        MuestraOcultaBarraNavegacion(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                final Balloon balloon = new Balloon.Builder(contexto)
                        .setLayout(R.layout.tutorial4)
                        .setIsVisibleArrow(true)
                        .setArrowOrientation(ArrowOrientation.BOTTOM)
                        .setArrowColor(Color.parseColor("#FFFFFF"))
                        .setArrowPosition(0.5f)
                        .setArrowSize(20)
                        .setBackgroundColor(ContextCompat.getColor(contexto,
                                android.R.color.transparent))
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .build();

                final TextView siguientetuto = balloon.getContentView().findViewById(R.id.bSiguienteTuto4);
                TextView atrastuto = balloon.getContentView().findViewById(R.id.bAtrasTuto4);
                TextView saltartuto = balloon.getContentView().findViewById(R.id.bSaltarTuto4);
                TextView textobarranav = balloon.getContentView().findViewById(R.id.textobarranavtuto);
                textobarranav.setTextColor(Color.parseColor(color_nivel));
                TextView textotutorial = balloon.getContentView().findViewById(R.id.textotutorial4);
                TextView textotutorial2 = balloon.getContentView().findViewById(R.id.textotutorial4_2);

                ((ImageView)balloon.getContentView().findViewById(R.id.imagentutorial4)).setColorFilter(Color.parseColor(color_nivel), PorterDuff.Mode.SRC_ATOP);

                siguientetuto.setBackgroundColor(Color.parseColor(color_nivel));

                if (Utilidades.EsCastellano(contexto)) {
                    siguientetuto.setText(getString(R.string.siguiente));
                    atrastuto.setText(getString(R.string.atras));
                    saltartuto.setText(getString(R.string.saltar));
                    textobarranav.setText(getString(R.string.botonesnavegacion));
                    textotutorial.setText(getString(R.string.tutorial4));
                    textotutorial2.setText(getString(R.string.tutorial4_2));
                }
                else {
                    siguientetuto.setText(getString(R.string.siguiente_en));
                    atrastuto.setText(getString(R.string.atras_en));
                    saltartuto.setText(getString(R.string.saltar_en));
                    textobarranav.setText(getString(R.string.botonesnavegacion_en));
                    textotutorial.setText(getString(R.string.tutorial4_en));
                    textotutorial2.setText(getString(R.string.tutorial4_2_en));
                }

                saltartuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });
                atrastuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        MuestraOcultaBarraNavegacion(false);
                        if(!Utilidades.EsAula()) {
                            Tutorial3();
                        }
                        else{
                            Tutorial2();
                        }
                    }
                });
                siguientetuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        MuestraOcultaBarraNavegacion(false);
                        if(!Utilidades.EsAula()) {
                            Tutorial5();
                        }
                        else{
                            Tutorial7();
                        }
                    }
                });

                balloon.getContentView().findViewById(R.id.bCerrarTuto4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });

                balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                    @Override
                    public void onBalloonClick(View view) {
                        Log.d(TAG, "click en balloon");
                    }
                });

                balloon.getBodyWindow().setFocusable(false);
                balloon.showAlignTop(LayoutNavegacion);

            }
        }, espera);

    }

    /**
     * Opens the map panel and explains it. On tablets the balloon sits left of the map panel,
     * which slides in from the right; on phones it sits right of LayoutSuperior. Back and next
     * both close the map panel first.
     */
    void Tutorial5(){

        LanzaMapa();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                final Balloon balloon = new Balloon.Builder(contexto)
                        .setLayout(R.layout.tutorial5)
                        .setIsVisibleArrow(true)
                        .setArrowOrientation(ArrowOrientation.RIGHT)
                        .setArrowColor(Color.parseColor("#FFFFFF"))
                        .setArrowPosition(0.5f)
                        .setArrowSize(20)
                        .setBackgroundColor(ContextCompat.getColor(contexto,
                                android.R.color.transparent))
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .build();

                TextView siguientetuto = balloon.getContentView().findViewById(R.id.bSiguienteTuto5);
                TextView atrastuto = balloon.getContentView().findViewById(R.id.bAtrasTuto5);
                TextView saltartuto = balloon.getContentView().findViewById(R.id.bSaltarTuto5);
                TextView textomapatuto = balloon.getContentView().findViewById(R.id.textomapatuto);
                textomapatuto.setTextColor(Color.parseColor(color_nivel));
                TextView textotutorial5 = balloon.getContentView().findViewById(R.id.textotutorial5);
                TextView textotutorial5_2 = balloon.getContentView().findViewById(R.id.textotutorial5_2);

                siguientetuto.setBackgroundColor(Color.parseColor(color_nivel));

                if (Utilidades.EsCastellano(contexto)) {
                    siguientetuto.setText(getString(R.string.siguiente));
                    atrastuto.setText(getString(R.string.atras));
                    saltartuto.setText(getString(R.string.saltar));
                    textomapatuto.setText(getString(R.string.mapamuseo));
                    textotutorial5.setText(getString(R.string.tutorial5));
                    textotutorial5_2.setText(getString(R.string.tutorial5_2));
                }
                else {
                    siguientetuto.setText(getString(R.string.siguiente_en));
                    atrastuto.setText(getString(R.string.atras_en));
                    saltartuto.setText(getString(R.string.saltar_en));
                    textomapatuto.setText(getString(R.string.mapamuseo_en));
                    textotutorial5.setText(getString(R.string.tutorial5_en));
                    textotutorial5_2.setText(getString(R.string.tutorial5_2_en));
                }

                saltartuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });
                atrastuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        OcultaFragment(R.id.LayoutMapa);
                        Tutorial4();
                    }
                });
                siguientetuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                        OcultaFragment(R.id.LayoutMapa);
                        Tutorial6();
                    }
                });

                balloon.getContentView().findViewById(R.id.bCerrarTuto5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        balloon.dismiss();
                    }
                });

                balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                    @Override
                    public void onBalloonClick(View view) {
                        Log.d(TAG, "click en balloon");
                    }
                });

                if(Utilidades.EsTablet(contexto)) {
                    RelativeLayout container = findViewById(R.id.LayoutMapa);
                    balloon.getBodyWindow().setFocusable(false);
                    balloon.showAlignLeft(container);
                }
                else{
                    RelativeLayout container = findViewById(R.id.LayoutSuperior);
                    balloon.getBodyWindow().setFocusable(false);
                    balloon.showAlignRight(container);
                }

            }
        }, espera);

    }


    /**
     * Points at the search button from below with no delay; the arrow sits at 0.7 of the balloon
     * width on phones and 0.5 on tablets.
     */
    void Tutorial6(){


        float posicionflecha = 0.7f;
        if(Utilidades.EsTablet(contexto))
            posicionflecha = 0.5f;

        final Balloon balloon = new Balloon.Builder(contexto)
                .setLayout(R.layout.tutorial6)
                .setIsVisibleArrow(true)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowColor(Color.parseColor("#FFFFFF"))
                .setArrowPosition(posicionflecha)
                .setArrowSize(20)
                .setBackgroundColor(ContextCompat.getColor(contexto,
                        android.R.color.transparent))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .build();

        TextView siguientetuto = balloon.getContentView().findViewById(R.id.bSiguienteTuto6);
        TextView atrastuto = balloon.getContentView().findViewById(R.id.bAtrasTuto6);
        TextView saltartuto = balloon.getContentView().findViewById(R.id.bSaltarTuto6);
        TextView textobuscatuto = balloon.getContentView().findViewById(R.id.textobuscatuto);
        textobuscatuto.setTextColor(Color.parseColor(color_nivel));
        TextView textotutorial6 = balloon.getContentView().findViewById(R.id.textotutorial6);

        siguientetuto.setBackgroundColor(Color.parseColor(color_nivel));

        if (Utilidades.EsCastellano(contexto)) {
            siguientetuto.setText(getString(R.string.siguiente));
            atrastuto.setText(getString(R.string.atras));
            saltartuto.setText(getString(R.string.saltar));
            textobuscatuto.setText(getString(R.string.busqueda));
            textotutorial6.setText(getString(R.string.tutorial6));
        }
        else {
            siguientetuto.setText(getString(R.string.siguiente_en));
            atrastuto.setText(getString(R.string.atras_en));
            saltartuto.setText(getString(R.string.saltar_en));
            textobuscatuto.setText(getString(R.string.busqueda_en));
            textotutorial6.setText(getString(R.string.tutorial6_en));
        }

        saltartuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
            }
        });
        atrastuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
                if(!Utilidades.EsAula()) {
                    Tutorial5();
                }
                else{
                    Tutorial4();
                }
            }
        });
        siguientetuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
                Tutorial7();
            }
        });

        balloon.getContentView().findViewById(R.id.bCerrarTuto6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.dismiss();
            }
        });

        balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
            @Override
            public void onBalloonClick(View view) {
                Log.d(TAG, "click en balloon");
            }
        });

        ImageView container = findViewById(R.id.bBuscar);
        balloon.getBodyWindow().setFocusable(false);
        balloon.showAlignBottom(container);


    }


    /**
     * Last step, pointing at the middle font button. On phones it first slides in the options bar
     * and waits espera ms; on tablets it does not open the bar and waits 100 ms. Finish closes the
     * bar again on phones.
     */
    void Tutorial7(){

        int espera2 = espera;
        if(!Utilidades.EsTablet(contexto)){
            MuestraOcultaBarraOpciones2(true);
        }
        else{
            espera2 = 100;
        }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    float posicionflecha = 0.5f;
                    // Arrow at 0.62 of the width for aula tablets, 0.5 otherwise.
                    if(Utilidades.EsAula() && Utilidades.EsTablet(contexto))
                        posicionflecha = 0.62f;

                    final Balloon balloon = new Balloon.Builder(contexto)
                            .setLayout(R.layout.tutorial7)
                            .setIsVisibleArrow(true)
                            .setArrowOrientation(ArrowOrientation.TOP)
                            .setArrowColor(Color.parseColor("#FFFFFF"))
                            .setArrowPosition(posicionflecha)
                            .setArrowSize(20)
                            .setBackgroundColor(ContextCompat.getColor(contexto,
                                    android.R.color.transparent))
                            .setBalloonAnimation(BalloonAnimation.FADE)
                            .build();

                    TextView siguientetuto = balloon.getContentView().findViewById(R.id.bSiguienteTuto7);
                    TextView atrastuto = balloon.getContentView().findViewById(R.id.bAtrasTuto7);
                    TextView textotutotamtexto = balloon.getContentView().findViewById(R.id.textoTamtextotuto);
                    textotutotamtexto.setTextColor(Color.parseColor(color_nivel));
                    TextView textotutorial7 = balloon.getContentView().findViewById(R.id.textotutorial7);

                    siguientetuto.setBackgroundColor(Color.parseColor(color_nivel));

                    if (Utilidades.EsCastellano(contexto)) {
                        siguientetuto.setText(getString(R.string.finalizar));
                        atrastuto.setText(getString(R.string.atras));
                        textotutotamtexto.setText(getString(R.string.tamanotexto));
                        textotutorial7.setText(getString(R.string.tutorial7));
                    }
                    else {
                        siguientetuto.setText(getString(R.string.finalizar_en));
                        atrastuto.setText(getString(R.string.atras_en));
                        textotutotamtexto.setText(getString(R.string.tamanotexto_en));
                        textotutorial7.setText(getString(R.string.tutorial7_en));
                    }

                    atrastuto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            balloon.dismiss();
                            if(!Utilidades.EsAula()) {
                                Tutorial6();
                            }
                            else{
                                Tutorial4();
                            }
                        }
                    });
                    siguientetuto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            balloon.dismiss();
                            if(!Utilidades.EsTablet(contexto)) {
                                MuestraOcultaBarraOpciones2(false);
                            }
                        }
                    });

                    balloon.getContentView().findViewById(R.id.bCerrarTuto7).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            balloon.dismiss();
                        }
                    });

                    balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                        @Override
                        public void onBalloonClick(View view) {
                            Log.d(TAG, "click en balloon");
                        }
                    });

                    TextView bt = findViewById(R.id.bFuente2);
                    balloon.getBodyWindow().setFocusable(false);
                    balloon.showAlignBottom(bt);


                }
            }, espera2);
    }

    void EventoLevel(){

    }

    /**
     * Slides the menu in from 800 px to the left while fading it in, or out the same way and then
     * sets it GONE; each direction does nothing when the menu is already in that state, as judged
     * by isShown.
     */
    void MuestraOcultaMenu(boolean mostrar){

        final LinearLayout Layout = findViewById(R.id.LayoutMenu);

        if(mostrar) {
            //MOSTRAR
            if(!Layout.isShown()) {

                Layout.setVisibility(View.GONE);
                Layout.setTranslationX(-800);
                Layout.setAlpha(0f);

                Layout.setVisibility(View.VISIBLE);

                Layout.animate()
                        .alpha(1f)
                        .translationX(0)
                        .setDuration(duracion)
                        .setListener(null)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                // After a search return, scrolls the menu 20 dp per pos_menu unit once the
                // slide-in is over, duracion + 300 = 600 ms later; pos_menu 5 gives 100 dp. The
                // flag is cleared so only this one opening scrolls.
                if(retorna_busqueda){
                    Handler hd = new Handler();
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final ScrollView scrollView = findViewById(R.id.scrollViewMenu);
                            scrollView.scrollTo(0, Utilidades.convertDpToPixel(contexto,20f) * pos_menu);
                        }
                    },duracion + 300);
                    retorna_busqueda = false;
                }
            }
        }
        else{
            //OCULTAR
            if(Layout.isShown()) {

                Layout.setVisibility(View.VISIBLE);

                // The view stays shown until the slide-out ends and sets it GONE, so a show
                // requested during the slide-out finds isShown true and does nothing.
                Layout.animate()
                        .alpha(0f)
                        .translationX(-800)
                        .setDuration(duracion)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                Layout.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * Same show and hide pattern for the navigation bar, sliding 500 px from the right.
     */
    void MuestraOcultaBarraNavegacion(boolean mostrar){

        final LinearLayout Layout = findViewById(R.id.LayoutNavegacion);

        if(mostrar) {
            //MOSTRAR
            if(!Layout.isShown()) {

                Layout.setVisibility(View.GONE);
                Layout.setTranslationX(500);
                Layout.setAlpha(0f);

                Layout.setVisibility(View.VISIBLE);

                Layout.animate()
                        .alpha(1f)
                        .translationX(0)
                        .setDuration(duracion)
                        .setListener(null)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

            }
        }
        else{
            //OCULTAR
            if(Layout.isShown()) {

                Layout.setVisibility(View.VISIBLE);

                Layout.animate()
                        .alpha(0f)
                        .translationX(500)
                        .setDuration(duracion)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                Layout.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * Same pattern for the second options bar, sliding 100 px down from above; it works on the
     * field found in onCreate.
     */
    void MuestraOcultaBarraOpciones2(boolean mostrar){

        if(mostrar) {
            //MOSTRAR
            if(!LayoutOpciones2.isShown()) {

                LayoutOpciones2.setVisibility(View.GONE);
                LayoutOpciones2.setTranslationY(-100);
                LayoutOpciones2.setAlpha(0f);

                LayoutOpciones2.setVisibility(View.VISIBLE);

                LayoutOpciones2.animate()
                        .alpha(1f)
                        .translationY(0)
                        .setDuration(duracion)
                        .setListener(null)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

            }
        }
        else{
            //OCULTAR
            if(LayoutOpciones2.isShown()) {

                LayoutOpciones2.setVisibility(View.VISIBLE);

                LayoutOpciones2.animate()
                        .alpha(0f)
                        .translationY(-100)
                        .setDuration(duracion)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                LayoutOpciones2.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

        /**
         * Closes one thing per press, in this order: point panel, search panel, info panel, map
         * panel, navigation bar, options bar. After that the aula mode finishes at once; otherwise
         * an open menu is closed, and finally two presses within 2000 ms close the activity, the
         * first showing a localised hint.
         */
        @Override
    public void onBackPressed() {

            Log.d(TAG,"onBackPressed");

            RelativeLayout layout = findViewById(R.id.LayoutHotspot);
        if(layout!=null) {
            if (layout.isShown()) {
                OcultaFragment(R.id.LayoutHotspot);
                return;
            }
        }
        layout = findViewById(R.id.LayoutBusqueda);
        if(layout!=null) {
            if (layout.isShown()) {
                OcultaFragment(R.id.LayoutBusqueda);
                return;
            }
        }
        layout = findViewById(R.id.LayoutInfo);
        if(layout!=null) {
            if (layout.isShown()) {
                OcultaFragment(R.id.LayoutInfo);
                return;
            }
        }
        layout = findViewById(R.id.LayoutMapa);
        if(layout!=null) {
            if (layout.isShown()) {
                OcultaFragment(R.id.LayoutMapa);
                return;
            }
        }
        LinearLayout LayoutNavegacion = findViewById(R.id.LayoutNavegacion);
        if(LayoutNavegacion!=null) {
            if (LayoutNavegacion.isShown()) {
                MuestraOcultaBarraNavegacion(false);
                return;
            }
        }
        if(LayoutOpciones2!=null) {
            if (LayoutOpciones2.isShown()) {
                MuestraOcultaBarraOpciones2(false);
                return;
            }
        }
        if(Utilidades.EsAula()){
            finish();
            return;
        }
        if(LayoutMenu!=null) {
            if (LayoutMenu.isShown()) {
                MuestraOcultaMenu(false);
                return;
            }
        }
        // A press at time t shows the hint; one at t + 1500 ms exits, while one at t + 2500 ms
        // shows the hint again and restarts the window.
        if(System.currentTimeMillis() - lastPressedTime < 2000){
            finish();
            super.onBackPressed();
        }
        else {
            String message = getString(R.string.pulsesalir);
            if (!Utilidades.EsCastellano(contexto))
                message = getString(R.string.pulsesalir_en);

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            lastPressedTime = System.currentTimeMillis();
        }
    }

}
