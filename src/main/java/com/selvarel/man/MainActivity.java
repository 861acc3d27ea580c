package com.selvarel.man;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Splash screen. It fetches the backend data into the SharedPreferences cache and shows the enter
 * button only once the three required datasets are available, either fresh or from the cache.
 */
public class MainActivity extends AppCompatActivity {

    static String TAG="MainActivity";
    Context contexto;
    ProgressBar progressBar;
    TextView bEntrar;

    /**
     * Time in milliseconds of the last back press that showed the exit warning. It stays 0 until
     * then, so the first press always warns.
     */
    long lastPressedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        contexto=this;
        //ocultamos la barra de navegacion
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the navigation bar; a swipe shows it briefly and it hides
        // again by itself.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bEntrar = findViewById(R.id.bEntrar);
        // The enter button stays hidden until onPostExecute has confirmed the data, so
        // HomeActivity cannot be opened without it.
        bEntrar.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Every user-facing text in this class picks the Spanish or the English resource through
        // EsCastellano.
        if(Utilidades.EsCastellano(contexto)) bEntrar.setText(getString(R.string.entrar));
        else bEntrar.setText(getString(R.string.entrar_en));

        // This call must stay after bEntrar and progressBar are looked up, because the task's
        // callbacks change their visibility.
        ObtenerDatos();

        ImageView bVisitaMan = findViewById(R.id.bVisitaMan);
        bVisitaMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appsearch="";
                // The package that is launched depends on EsAula(); the two branches name
                // different packages.
                if(Utilidades.EsAula()) appsearch="com.vw.visitavirtualman";
                else appsearch="com.vw.aulavirtual";
                Log.d(TAG,"Lanza "+appsearch);
                Utilidades.LanzaAPPoGoogle(contexto,appsearch);
            }
        });

    }

    /**
     * With no connection, a retry dialog is shown. With one, the download runs only when EsAula()
     * is false; otherwise nothing is fetched and bEntrar stays hidden.
     */
    void ObtenerDatos() {
        //comprobamos si se tiene conexión a Internet
        if(Utilidades.checkConex(contexto)==Utilidades.NOINTERNET) DialogoInternet();
        else {
            if(!Utilidades.EsAula()) new TaskObtenerDatos().execute();
        }
    }

    //Dialogo para reintentar la conexion o salir de la aplicacion
    void DialogoInternet() {
        String titulo, si, no;
        titulo = getString(R.string.sininternet);
        si = getString(R.string.reintentar);
        no = getString(R.string.salir);

        if(!Utilidades.EsCastellano(contexto)) {
            titulo = getString(R.string.sininternet_en);
            si = getString(R.string.reintentar_en);
            no = getString(R.string.salir_en);

        }
        //Cargamos la interfaz del dialogo personalizado
        final Dialog dialog = new Dialog(contexto);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogo_dosbotones);
        // A transparent window background lets only the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The dialog can't be dismissed with back or an outside touch, so the user must choose
        // retry or exit.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView texto;

        texto = dialog.findViewById(R.id.textotitulodialogo);
        texto.setVisibility(View.GONE);
        texto = dialog.findViewById(R.id.textodialogo);
        texto.setText(titulo);

        //botones del dialogo
        TextView button;
        //boton ok
        button = dialog.findViewById(R.id.bOk);
        button.setText(si);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Retry repeats the whole check, so if the connection is still missing a new
                // dialog opens.
                ObtenerDatos();
            }
        });
        //boton cancelar
        button = dialog.findViewById(R.id.bCancelar);
        button.setText(no);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Finishing is delayed 500 ms so the dialog dismissal completes before the
                // activity closes.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)contexto).finish();
                    }
                }, 500);
            }
        });

        dialog.setCancelable(false);
        // The dialog window takes no input focus, which keeps the immersive flags from being
        // dropped while it is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        //muestra el dialogo
        dialog.show();
    }

    //al pulsar el boton atras
    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed");
        //si se ha pulsado dos veces en menos de 2 segundos salimos
        if (System.currentTimeMillis() - lastPressedTime < 2000) {
            finish();
            super.onBackPressed();
            //else lanzamos mensaje de advertencia
        } else {
            String mensaje = getString(R.string.pulsesalir);
            if(!Utilidades.EsCastellano(contexto)) mensaje = getString(R.string.pulsesalir_en);
            Toast.makeText(getApplicationContext(), mensaje,Toast.LENGTH_SHORT).show();
            lastPressedTime = System.currentTimeMillis();
        }
    }


    //CLASES ASINCRONAS (TASKS)
    //Proceso en segundo plano para obtener los datos del backend
    public class TaskObtenerDatos extends AsyncTask<String, Void, String> {

        //objetos extraidos del API REST de conexion con el backend
        CompleteNavigation guiacompleta;
        List<Ceres> listaceres;
        List<PlainImages> listaimagenesplain;
        List<Panorama> panoramas;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... params) {
            //gestor de peticiones JSON
            Gson gson = new Gson();
            //variables para la cache de los objetos JSON
            SharedPreferences preferences = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            //cargamos los datos
            try{
                String json="";
                // All cache writes go through this one editor and are applied once at the end. If
                // any step throws, apply is skipped and nothing from this run is saved, even parts
                // already parsed.
                SharedPreferences.Editor editor = preferences.edit();

                //Guía Completa
                //obtenemos el json
                json = Utilidades.Peticion(BuildConfig.BACKEND_URL + "/museum/data/1?_format=json&time="+System.currentTimeMillis());
                //si se obtiene el JSON deseado
                if(Utilidades.CadenaValida(json)) {
                    //lo transformo en objeto JSON
                    guiacompleta = gson.fromJson(json, CompleteNavigation.class);
                    //lo añado a la cache
                    if(guiacompleta!=null)  {
                        // The parsed object is stored re-serialized rather than as the raw
                        // response, so the cache holds only the fields the model class maps.
                        editor.putString("guiacompleta", gson.toJson(guiacompleta));
                        Log.d(TAG,"objeto guiacompleta ok: " + (new Gson()).toJson(guiacompleta));
                    }
                }
                //Lista de panoramas
                //obtenemos el json
                json = Utilidades.Peticion(BuildConfig.BACKEND_URL + "/museum/panorama/1?_format=json&time="+System.currentTimeMillis());
                //si se obtiene el JSON deseado
                if(Utilidades.CadenaValida(json)) {
                    //lo transformo en objeto JSON
                    panoramas=gson.fromJson(json, TypeToken.getParameterized(List.class, Panorama.class).getType());
                    //lo añado a la cache
                    if(panoramas!=null)  {
                        editor.putString("panoramas", gson.toJson(panoramas));
                        Log.d(TAG,"objeto panoramas ok: " + (new Gson()).toJson(panoramas));
                    }
                }
                //Lista de Ceres
                //obtenemos el json
                json = Utilidades.Peticion(BuildConfig.BACKEND_URL + "/museum/showcase/1?_format=json&time="+System.currentTimeMillis());
                //si se obtiene el JSON deseado
                if(Utilidades.CadenaValida(json)) {
                    //lo transformo en objeto JSON
                    listaceres=gson.fromJson(json, TypeToken.getParameterized(List.class, Ceres.class).getType());
                    //lo añado a la cache
                    if(listaceres!=null)  {
                        editor.putString("ceres", gson.toJson(listaceres));
                        Log.d(TAG,"objeto ceres ok: " + (new Gson()).toJson(listaceres));
                    }
                }
                //Lista de imagenes planas
                //obtenemos el json
                json = Utilidades.Peticion(BuildConfig.BACKEND_URL + "/museum/panorama_plain/1?_format=json&time="+System.currentTimeMillis());
                //si se obtiene el JSON deseado
                if(Utilidades.CadenaValida(json)) {
                    //lo transformo en objeto JSON
                    listaimagenesplain=gson.fromJson(json, TypeToken.getParameterized(List.class, PlainImages.class).getType());
                    //lo añado a la cache
                    if(listaimagenesplain!=null)  {
                        editor.putString("listaimagenesplain", gson.toJson(listaimagenesplain));
                        Log.d(TAG,"objeto listaimagenesplain ok: " + (new Gson()).toJson(listaimagenesplain));
                    }
                }

                //confirmamos los datos
                editor.apply();
            }catch (Exception e) {
                e.printStackTrace();
            }
            //obtenemos los datos de las caches

            //si no se obtiene el json en base de la guia completa lo obtenemos de la cache
            if(guiacompleta==null) {
                Log.d(TAG,"fallo guiacompleta - cache");
                String cache = preferences.getString("guiacompleta","");
                //comprobamos si la cache es valida
                if(Utilidades.CadenaValida(cache)) {
                    //paso el json a objeto
                    guiacompleta=gson.fromJson(cache,CompleteNavigation.class);
                }
            }

            //si no se obtiene el json de los panoramas lo obtenemos de la cache
            if(panoramas==null) {
                Log.d(TAG,"fallo panoramas - cache");
                String cache = preferences.getString("panoramas","");
                //comprobamos si la cache es valida
                if(Utilidades.CadenaValida(cache)) {
                    //paso el json a objeto
                    panoramas = gson.fromJson(cache, TypeToken.getParameterized(List.class, Panorama.class).getType());
                }
            }
            //si no se obtiene el json de las ceres lo obtenemos de la cache
            if(listaceres==null) {
                Log.d(TAG,"fallo ceres - cache");
                String cache = preferences.getString("ceres","");
                //comprobamos si la cache es valida
                if(Utilidades.CadenaValida(cache)) {
                    //paso el json a objeto
                    listaceres = gson.fromJson(cache, TypeToken.getParameterized(List.class, Ceres.class).getType());
                }
            }
            // The result is unused; onPostExecute reads the task's fields instead.
            return null;
        }
        @Override
        protected void onPostExecute(String resultado) {
            progressBar.setVisibility(View.GONE);
            // listaimagenesplain is not part of this check, so the user can enter without it.
            if(guiacompleta!=null && panoramas!=null && listaceres!=null) {
                bEntrar.setVisibility(View.VISIBLE);
                bEntrar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        //creamos intent de la siguiente pantalla
                        Intent intento = new Intent(contexto, HomeActivity.class);
                        //lanzamos intent
                        startActivity(intento);
                        // The splash screen finishes 2 s after HomeActivity starts, so it stays
                        // behind during the transition.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);

                    }
                });

            }
            else {
                // This is reached when a required dataset is missing from both the network and the
                // cache, for example on a first launch with a failed request.
                if(Utilidades.EsCastellano(contexto)) Utilidades.DialogoInfoSalir(contexto,getString(R.string.problemainicio));
                else Utilidades.DialogoInfoSalir(contexto,getString(R.string.problemainicio_en));
            }
        }
    }


}
