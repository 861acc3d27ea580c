package com.selvarel.man;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.os.ConfigurationCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.Event;
import com.google.firebase.analytics.FirebaseAnalytics.Param;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class Utilidades {

    /**
     * Log tag used by every Log call in this class.
     */
    static String TAG = "Utilidades";
    // Tipo de conexión
    static int WIFI = 1, TRESG = 2, NOINTERNET = 0;
    /**
     * Connect and read timeout, in seconds, that PeticionPost and Peticion set on each client they
     * build.
     */
    static int timeoutsec = 100;
    /**
     * Comprueba el tipo de conexión
     * @param ctx
     *            Contexto de la aplicación
     * @return Tipo de conexión
     */
    public static int checkConex(Context ctx) {
        // The result is one of NOINTERNET (0), WIFI (1) or TRESG (2); getActiveNetworkInfo gives
        // null when there is no default network at all.
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null)
            // No hay conexión a la red
            return NOINTERNET;
        // A connected and available network that is not Wi-Fi returns TRESG; one that is still
        // connecting or not available falls through to the checks below.
        if (activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected() && activeNetInfo.isAvailable())
            // Conexión a la red con una conexión 3/4G
            return TRESG;
        // Reached by Wi-Fi networks and by non-Wi-Fi networks that are still connecting or not
        // available; a network that is connected and available passes both checks and is reported
        // as WIFI.
        if (!activeNetInfo.isConnected())
            // No hay conexión a la red
            return NOINTERNET;
        // Only a network that is connected but not available gets here.
        if (!activeNetInfo.isAvailable())
            // No hay conexión a internet
            return NOINTERNET;
        // Conexión a través de Wifi
        return WIFI;
    }

    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        // getIdentifier looks up the platform dimension by name and returns 0 when the name does
        // not exist, so on such a device the method returns 0 instead of throwing.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /* Retorna la altura de la pantalla*/
    public static int alturapantalla(Context ctx) {
        try {
            // Height in pixels from the display metrics of the Context's resources; any exception
            // is printed and 0 returned, so callers must treat 0 as unknown.
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            return metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /* Retorna la anchura de la pantalla */
    public static int anchurapantalla(Context ctx) {
        try {
            // Width in pixels, with the same fallback to 0 on any exception as alturapantalla.
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            return metrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Convierte píxeles en píxeles independientes de la densidad
    public static int convertPixelsToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi divided by the baseline density of 160 gives the scale factor, and the int
        // cast truncates. At 480 dpi the factor is 3.0, so 300 px gives 100 dp and 302 px also
        // gives 100.
        return (int)(px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Inverse of convertPixelsToDp: at 420 dpi the factor is 2.625, so 10 dp is 26.25 and
        // truncates to 26 px.
        return (int)(dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean CadenaValida(String cadena) {
        // True for any non-null, non-empty string, including whitespace. The single space that
        // many lookups here return for "not found" therefore counts as valid.
        return cadena != null && !cadena.isEmpty();
    }

    /**
     * Opens the asset at the given path, and try-with-resources closes the stream after decoding.
     * A missing or unreadable asset clears the ImageView instead of leaving the previous image.
     */
    public static void CargaImagenAsset(Context ctx, ImageView iv, String nomimagen) {
        // get input stream
        try (InputStream ims = ctx.getAssets().open(nomimagen)) {
            // load image as Drawable
            Drawable d = Drawable.createFromStream(ims, null);
            // set image to ImageView
            iv.setImageDrawable(d);
        } catch (IOException ex) {
            iv.setImageDrawable(null);
        }
    }

    /**
     * Reads a text asset with the platform default charset, appending "\n" after every line and
     * then dropping the last one. An asset holding "a", "b" on two lines becomes "a\nb\n" and is
     * returned as "a\nb". Any error is swallowed, so a missing asset gives "" and a read failure
     * gives whatever was read before it.
     */
    static String LeeFichero(Context ctx, String nombre) { // Lee un fichero
        InputStream asset = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder texto = new StringBuilder();
        String linea = "";
        try {
            // Abre el fichero de assets en modo de acceso aleatorio
            asset = ctx.getResources().getAssets().open(nombre, AssetManager.ACCESS_RANDOM);

            isr = new InputStreamReader(asset);
            br = new BufferedReader(isr);

            // Realizamos la lectura de todas las lineas del fichero
            while ((linea = br.readLine()) != null) {
                texto.append(linea);
                texto.append("\n");
            }

        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (asset != null)
                    asset.close();
                if (br != null)
                    br.close();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        // The whole content is logged at verbose level, so large assets produce large log entries.
        Log.v(TAG, "Contenido fichero: " + texto.toString());
        // Se quita el último salto de línea
        String resultado = texto.toString();
        // Every non-empty builder ends with the "\n" appended in the loop, so removing one
        // character only ever strips that separator.
        if (CadenaValida(resultado))
            return texto.substring(0, texto.length() - 1);
        else
            return resultado;
    }

    /**
     * Writes contenido to a file named nombre in the external cache directory; FileWriter replaces
     * any existing file. Null or empty content writes nothing and leaves an earlier file as it
     * was.
     */
    static void GrabaFichero(String nombre, String contenido, Context ctx) {
        File f;
        if (CadenaValida(contenido)) {
            // getExternalCacheDir returns null when shared storage is not available, so external
            // storage must be mounted here.
            String ruta = ctx.getExternalCacheDir().getAbsolutePath();
            f = new File(ruta, nombre);
            // FileWriter uses the platform default charset; write errors are only printed.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(f))) {
                out.write(contenido);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void DialogoInfo(Context ctx, String texto) {
        // ctx must be an Activity, because the snackbar is anchored to its content root view.
        Snackbar s = Snackbar.make(((Activity) ctx).findViewById(android.R.id.content), texto, Snackbar.LENGTH_LONG);
        // snackbar_text is the TextView inside the Material snackbar layout; styling it directly
        // is the only way the message text can be sized here.
        TextView tv = s.getView().findViewById(R.id.snackbar_text);
        // 18 dp text on tablets and 16 dp on phones, as decided by EsTablet.
        int tamanolet = EsTablet(ctx) ? 18 : 16;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tamanolet);
        // Raises the line limit so messages up to four lines are shown whole.
        tv.setMaxLines(4);
        s.show();
    }

    static void DialogoInfoSalir(final Context ctx, String texto) {
        // LENGTH_INDEFINITE keeps the snackbar on screen until its close action is pressed.
        // Pressing the action dismisses the snackbar and then finishes the Activity, so ctx must
        // be an Activity.
        final Snackbar s = Snackbar.make(((Activity) ctx).findViewById(android.R.id.content), texto, Snackbar.LENGTH_INDEFINITE).setAction(ctx.getString(R.string.cerrar), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Generamos un timer para que de tiempo a cerrar el Snackbar antes de terminar la ejecución de la aplicación
                Handler handler = new Handler();
                // The no-argument Handler binds to the looper of the thread running onClick, which
                // is the main thread for a view click; the 500 ms delay runs finish() after that.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) ctx).finish();
                    }
                }, 500);
            }
        });
        // Retornamos la referencia al TextView a través de las View del Snackbar
        TextView tv = s.getView().findViewById(R.id.snackbar_text);
        // Same text size and line limit as DialogoInfo.
        int tamanolet = EsTablet(ctx) ? 18 : 16;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tamanolet);
        tv.setMaxLines(4);
        s.show();
    }

    // Lee un inputstream
    public static String convertStreamToString(InputStream is) throws Exception {
        // Reads the stream with the default charset and puts "\n" after every line, including the
        // last, unlike LeeFichero. The stream is not closed here, so the caller keeps ownership.
        // Any error returns null instead of propagating, despite the throws clause.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void CerrarTeclado2(Context ctx) {
        // Hides the keyboard at once through the window token of the focused view; with no focused
        // view nothing happens. ctx must be an Activity for the cast.
        View view = ((Activity) ctx).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same purpose as CerrarTeclado2, but delayed and with HIDE_NOT_ALWAYS, which leaves a
     * keyboard open that the user forced open explicitly.
     */
    public static void CerrarTeclado(Context context) {
        // Check if no view has focus:
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The manager is fetched from the view's own context when the delayed task
                    // runs, 100 ms after the call.
                    InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 100); // retardamos la ejecución porque llamar al método directamente no funciona
        }
    }

    //Realiza una petición post con un json serializado
    static String PeticionPost(String url, String json) {

        // URL and full JSON body are logged at debug level before sending.
        Log.d(TAG, "url post: " + url);
        Log.d(TAG, "servicio post json: " + json);

        try {
            // "raw" is not a type/subtype pair, so parse returns null and the body has no media
            // type of its own. The body string is then encoded as UTF-8, and the server receives
            // the Content-Type header set on the request below.
            MediaType mediaType = MediaType.parse("raw");
            // Each call builds a new client from a fresh builder, with the host check from
            // getOkHttpClientBuilder and the timeouts from timeoutsec.
            OkHttpClient.Builder builder = getOkHttpClientBuilder();
            builder.connectTimeout(timeoutsec, TimeUnit.SECONDS)
                    .readTimeout(timeoutsec, TimeUnit.SECONDS);

            RequestBody body = RequestBody.create(mediaType, json);

            String idiomaSistema = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
            Log.d(TAG, "Idioma detectado: " + idiomaSistema);

            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = builder.build();
            // execute() blocks until the response arrives or a timeout expires, so this must run
            // off the main thread; Android forbids network calls there.
            Response response = client.newCall(request).execute();

            // The body is read whatever the HTTP status code, so an error page is returned just
            // like a successful reply; callers tell them apart only by content.
            String respuesta = response.body().string();

            Log.d(TAG, "respuesta post " + url + ": " + respuesta);
            if (CadenaValida(respuesta))
                Log.d(TAG, "respuesta ok: " + respuesta);
            else Log.d(TAG, "respuesta ko: nulo-vacio");

            return respuesta;


        } catch (Exception e) {
            // Any failure returns null: timeouts, connection errors, a rejected host name, or a
            // RuntimeException from getOkHttpClientBuilder.
            e.printStackTrace();
        }

        return null;

    }

    //Realiza una petición get
    static String Peticion(String url) {

        Log.d(TAG, "url peticion: " + url);


        try {
            // Same client setup as PeticionPost: a new builder per call with timeoutsec timeouts.
            OkHttpClient.Builder builder = getOkHttpClientBuilder();
            builder.connectTimeout(timeoutsec, TimeUnit.SECONDS)
                    .readTimeout(timeoutsec, TimeUnit.SECONDS);


            // A plain GET with no body; the JSON Content-Type header is sent anyway.
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .url(url)
                    .build();

            OkHttpClient client = builder.build();
            Response response = client.newCall(request).execute();

            // As in PeticionPost, the body of any status code is returned, and null only on an
            // exception.
            String respuesta = response.body().string();

            Log.d(TAG, "respuesta get " + url + ": " + respuesta);
            if (CadenaValida(respuesta))
                Log.d(TAG, "respuesta ok: " + respuesta);
            else Log.d(TAG, "respuesta ko: nulo-vacio");

            return respuesta;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    // Retorna si el idioma es castellano
    static boolean EsCastellano(Context ctx) {
        // A stored choice wins: "es" gives true and any other stored value gives false.
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String idioma = preferencias.getString("idioma", "");
        if (CadenaValida(idioma)) { // Si se ha seleccionado uno previamente
            if (idioma.contentEquals("es")) return true;
            else return false;
        } else {
            // With no stored choice, the first locale of the system configuration decides, not the
            // app's own configuration.
            String idiomaSistema = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
            Log.d(TAG, "Idioma detectado: " + idiomaSistema);
            // The language code is tested with contains("es"), so a code such as "es" selects
            // Spanish and "en" selects English.
            if (!idiomaSistema.toLowerCase().contains("es")) { // Si no es castellano lo dejo en inglés
                // Storing the detected language fixes it for later calls and for
                // DevuelveTextoIdioma. apply() updates the in-memory preferences at once and
                // writes to disk in the background.
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putString("idioma", "en");
                editor.apply();
                return false;
            } else {
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putString("idioma", "es");
                editor.apply();
                return true; // Si el idioma es español lo leo como es
            }

        }
    }

    public static OkHttpClient.Builder getOkHttpClientBuilder() {

        try {
            // Usa el gestor de confianza por defecto del sistema para validar los certificados
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore initialises the factory with the platform's default set of
            // trusted certificate authorities.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The first trust manager from the default factory is taken as the X509 manager for
            // the socket factory.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    // Every host name checked is logged at debug level.
                    Log.d(TAG, "hostname: " + hostname);
                    // Only the configured backend's host passes verification, and only with a
                    // certificate issued for it. A request to any other host fails, and
                    // PeticionPost and Peticion then return null.
                    if (hostname.contentEquals(Uri.parse(BuildConfig.BACKEND_URL).getHost())) return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                    else return false;
                }
            });

            return builder;
        } catch (Exception e) {
            // Checked exceptions from the TLS setup become unchecked; PeticionPost and Peticion
            // catch Exception, so there they end as a null result.
            throw new RuntimeException(e);
        }

    }

    // Retorna el texto indicado en castellano o inglés según el idioma seleccionado
    static String DevuelveTextoIdioma(Context ctx, TextoIdioma texto) {
        // Defaults to "es" when nothing is stored, so before EsCastellano has stored a choice the
        // Spanish text is used. Any stored value other than "es" selects the English text.
        // ParseaEstadistica turns a null or empty text into " ".
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String idioma = preferencias.getString("idioma", "es");
        if (idioma.contentEquals("es"))
            return ParseaEstadistica(texto.es);
        else
            return ParseaEstadistica(texto.en);
    }

    public static void LanzaPagina(Context ctx, String url) {
        // Opens the URL in a Custom Tab with default styling; Uri.parse does not validate the
        // string.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(ctx, Uri.parse(url));
    }

    // Retorna si la pantalla es de tablet
    public static boolean EsTablet(Context ctx) {
        // The value comes from the string resource screen_type, so it can differ by device
        // configuration. Any value other than "phone" counts as a tablet.
        String tipopantalla = ctx.getString(R.string.screen_type);
        if (tipopantalla.contentEquals("phone")) return false;
        else return true;
    }


    /**
     * Parses the "panoramas" JSON list on every call and returns the first entry whose nid equals
     * the id, or null. Malformed JSON makes Gson throw, and this method does not catch it.
     */
    public static Panorama RetornaPanorama(Context ctx, int panorama) {
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String stringpanoramas = preferencias.getString("panoramas", "");
        if (CadenaValida(stringpanoramas)) {
            List<Panorama> lista = gson.fromJson(stringpanoramas, TypeToken.getParameterized(List.class, Panorama.class).getType());

            if (lista != null) {
                for (int i = 0; i < lista.size(); i++) {
                    if (lista.get(i).nid == panorama) {
                        return lista.get(i);
                    }
                }
            }
        }

        return null;

    }

    // Retorna el Bitmap del view
    public static Bitmap loadBitmapFromView(View view) {
        try {
            // Construct the bitmap from a view ...
            view.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));


            // Laying out at 0,0 with the measured size is needed before drawing; for a view
            // already attached this also changes its current layout.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // A view that measures to zero width or height makes createBitmap throw, which the
            // catch turns into a null result.
            final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Shifting by the scroll offset draws the scrolled content at the bitmap's origin.
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(canvas);

            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "Falla en captura");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads and decodes an image on the calling thread without caching. Returns null on any
     * error, and also when the data cannot be decoded, since decodeStream then gives null.
     */
    static Bitmap CargaImagen(String url) {
        Bitmap foto = null;

        try {
            // Leo la imagen de la red
            try (InputStream is = new URL(url).openConnection().getInputStream()) {
                foto = BitmapFactory.decodeStream(is);
            }


        } catch (Exception e) {

            e.printStackTrace();
        }
        return foto;
    }

    static Bitmap CargaImagenConCache(Context ctx, String direccion) {

        Bitmap foto = null;
        try {

            // Building the URL first rejects a malformed address before the cache is consulted.
            URL url = new URL(direccion);

            // Compruebo si ya tengo la imagen guardada para poder cargarla de caché en vez de leerla
            // de nuevo de la red. El nombre del fichero se forma con las dos últimas partes de la URL

            String[] parte = direccion.split("/");
            String nomfichero = parte[parte.length - 2] + "_" + parte[parte.length - 1];
            Log.d(TAG, "nombre fichero: " + nomfichero);
            foto = CargaImagenGuardada(ctx, nomfichero);
            // Only a cache miss reaches the network. The downloaded bitmap is then written back,
            // so the next call reads the file.
            if (foto == null) {
                // Leo la imagen de la red
                try (InputStream is = url.openConnection().getInputStream()) {
                    foto = BitmapFactory.decodeStream(is);
                }
                // Grabo la imagen
                GrabaImagen(ctx, foto, nomfichero);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return foto;
    }

    public static Bitmap CargaImagenGuardada(Context ctx, String nombre) {

        String ruta = ctx.getExternalCacheDir().getAbsolutePath();
        // Looks for the file directly in the external cache directory, the same place GrabaImagen
        // writes.
        File fichero = new File(ruta + "/" + nombre);
        if (fichero.exists()) {

            // Primero se carga la imagen
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fichero);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If opening the file failed, fis is null and decodeStream returns null for it, so the
            // method then returns null rather than throwing.
            Bitmap fondo = BitmapFactory.decodeStream(fis);
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Carga imagen cache " + nombre);
            return fondo;

        } else return null;

    }

    public static void GrabaImagen(Context ctx, Bitmap fondo, String nombre) {
        File outputFile = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 80, so any transparency in the bitmap is lost in the cached copy; a
            // null bitmap throws here and is only printed.
            fondo.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
            String ruta = ctx.getExternalCacheDir().getAbsolutePath();
            outputFile = new File(ruta + "/" + nombre);
            // createNewFile does nothing when the file exists; FileOutputStream then truncates and
            // overwrites it.
            outputFile.createNewFile();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(bytes.toByteArray());
            fos.close();
            Log.d(TAG, "Graba imagen cache " + nombre);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Retorna Sala según id del panorama
    static String RetornaSala(Context ctx, int panorama) {
        // Finds the room holding the panorama by scanning floors, then rooms, in stored order; the
        // first room that matches wins. Museum builds check free_panoramas and then
        // route_panoramas, and aula builds check only panoramas. Returns " " when there is no
        // guide or no match.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.floors.get(ii).rooms.get(j).free_panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.floors.get(ii).rooms.get(j).title);
                        else if (guiacompleta.floors.get(ii).rooms.get(j).route_panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.floors.get(ii).rooms.get(j).title);
                    } else {
                        if (guiacompleta.floors.get(ii).rooms.get(j).panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.floors.get(ii).rooms.get(j).title);
                    }
                }
        }
        return " ";
    }

    // Retorna Sala según id del panorama
    static String RetornaSalaEspanol(Context ctx, int panorama) {
        // Same search as RetornaSala, but always returns the Spanish room title whatever the
        // language setting.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.floors.get(ii).rooms.get(j).free_panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.floors.get(ii).rooms.get(j).title.es);
                        else if (guiacompleta.floors.get(ii).rooms.get(j).route_panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.floors.get(ii).rooms.get(j).title.es);
                    } else {
                        if (guiacompleta.floors.get(ii).rooms.get(j).panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.floors.get(ii).rooms.get(j).title.es);
                    }
                }
        }
        return " ";
    }

    /**
     * Matches a navigation child whose title, in the current language, equals nombreseccion
     * exactly, and returns that child's free_panoramas list. Only museum builds can match, so aula
     * builds always get null.
     */
    static List<Integer> RetornaPanoramasSeccion(Context ctx, String nombreseccion) {
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int i = 0; i < guiacompleta.navigation_items.size(); i++) {
                for (int j = 0; j < guiacompleta.navigation_items.get(i).children.size(); j++) {
                    if (!EsAula()) {
                        if (DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(i).children.get(j).title).contentEquals(nombreseccion))
                            return guiacompleta.navigation_items.get(i).children.get(j).free_panoramas;
                    }
                }
            }
        }
        return null;
    }

    // Retorna Sección según id del panorama
    static String RetornaSeccion(Context ctx, int panorama) {
        // Searches navigation children first, checking free_panoramas then route_panoramas in
        // museum builds or panoramas in aula builds, and returns the child's title. Only if none
        // matches are thematic routes searched, in both builds.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.navigation_items.size(); ii++)
                for (int j = 0; j < guiacompleta.navigation_items.get(ii).children.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).free_panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(ii).children.get(j).title);
                        else if (guiacompleta.navigation_items.get(ii).children.get(j).route_panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(ii).children.get(j).title);
                    } else {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(ii).children.get(j).title);
                    }
                }

            for (int i = 0; i < guiacompleta.thematic_routes.size(); i++) {
                for (int j = 0; j < guiacompleta.thematic_routes.get(i).panoramas.size(); j++) {
                    // The contains check does not depend on j, so the first pass decides for each
                    // route; a route with an empty panorama list is skipped by the loop bounds.
                    if (guiacompleta.thematic_routes.get(i).panoramas.contains(panorama))
                        return DevuelveTextoIdioma(ctx, guiacompleta.thematic_routes.get(i).title);
                }
            }
        }
        return " ";
    }

    // Retorna Sección en español según id del panorama
    static String RetornaSeccionEspanol(Context ctx, int panorama) {
        // Same search order as RetornaSeccion, returning Spanish titles only.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.navigation_items.size(); ii++)
                for (int j = 0; j < guiacompleta.navigation_items.get(ii).children.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).free_panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.navigation_items.get(ii).children.get(j).title.es);
                        else if (guiacompleta.navigation_items.get(ii).children.get(j).route_panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.navigation_items.get(ii).children.get(j).title.es);
                    } else {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.navigation_items.get(ii).children.get(j).title.es);
                    }

                }

            for (int i = 0; i < guiacompleta.thematic_routes.size(); i++) {
                for (int j = 0; j < guiacompleta.thematic_routes.get(i).panoramas.size(); j++) {
                    if (guiacompleta.thematic_routes.get(i).panoramas.contains(panorama))
                        return ParseaEstadistica(guiacompleta.thematic_routes.get(i).title.es);
                }
            }
        }
        return " ";
    }

    // Retorna Sección principal según id del panorama en texto en español
    static String RetornaSeccionPrincipalEspanol(Context ctx, int panorama) {
        // Unlike RetornaSeccionEspanol, a match in a child returns the title of its parent
        // navigation item, in Spanish. A thematic route match still returns the route's own title.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.navigation_items.size(); ii++)
                for (int j = 0; j < guiacompleta.navigation_items.get(ii).children.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).free_panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.navigation_items.get(ii).title.es);
                        else if (guiacompleta.navigation_items.get(ii).children.get(j).route_panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.navigation_items.get(ii).title.es);
                    } else {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).panoramas.contains(panorama))
                            return ParseaEstadistica(guiacompleta.navigation_items.get(ii).title.es);
                    }

                }
            for (int i = 0; i < guiacompleta.thematic_routes.size(); i++) {
                for (int j = 0; j < guiacompleta.thematic_routes.get(i).panoramas.size(); j++) {
                    if (guiacompleta.thematic_routes.get(i).panoramas.contains(panorama))
                        return ParseaEstadistica(guiacompleta.thematic_routes.get(i).title.es);
                }
            }
        }
        return " ";
    }

    // Retorna Sección principal según id del panorama en texto acorde con el idioma
    static String RetornaSeccionPrincipal(Context ctx, int panorama) {
        // Same as RetornaSeccionPrincipalEspanol, but the parent or route title follows the
        // language setting.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.navigation_items.size(); ii++)
                for (int j = 0; j < guiacompleta.navigation_items.get(ii).children.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).free_panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(ii).title);
                        else if (guiacompleta.navigation_items.get(ii).children.get(j).route_panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(ii).title);
                    } else {
                        if (guiacompleta.navigation_items.get(ii).children.get(j).panoramas.contains(panorama))
                            return DevuelveTextoIdioma(ctx, guiacompleta.navigation_items.get(ii).title);
                    }
                }
            for (int ii = 0; ii < guiacompleta.thematic_routes.size(); ii++)
                for (int j = 0; j < guiacompleta.thematic_routes.get(ii).panoramas.size(); j++) {
                    if (guiacompleta.thematic_routes.get(ii).panoramas.contains(panorama))
                        return DevuelveTextoIdioma(ctx, guiacompleta.thematic_routes.get(ii).title);

                }
        }
        return " ";
    }

    /**
     * Searches only the thematic routes and returns the title of the first route whose panoramas
     * include the id, in the current language, or " ".
     */
    static String RetornaTituloTematico(Context ctx, int panorama) {
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.thematic_routes.size(); ii++)
                for (int j = 0; j < guiacompleta.thematic_routes.get(ii).panoramas.size(); j++) {
                    if (guiacompleta.thematic_routes.get(ii).panoramas.contains(panorama))
                        return DevuelveTextoIdioma(ctx, guiacompleta.thematic_routes.get(ii).title);

                }
        }
        return " ";
    }

    /**
     * Spanish-only version of RetornaTituloTematico.
     */
    static String RetornaTituloTematicoEspanol(Context ctx, int panorama) {
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.thematic_routes.size(); ii++)
                for (int j = 0; j < guiacompleta.thematic_routes.get(ii).panoramas.size(); j++) {
                    if (guiacompleta.thematic_routes.get(ii).panoramas.contains(panorama))
                        return ParseaEstadistica(guiacompleta.thematic_routes.get(ii).title.es);

                }
        }
        return " ";
    }

    /**
     * Removes only the literal tags <b>, </b>, <i> and </i>; other markup is kept. "<b>Sala</b> 3"
     * becomes "Sala 3". A null argument throws, and an empty result becomes " ".
     */
    static String QuitaHtml(String texto) {
        texto = texto.replaceAll("<b>", "");
        texto = texto.replaceAll("</b>", "");
        texto = texto.replaceAll("<i>", "");
        texto = texto.replaceAll("</i>", "");
        return ParseaEstadistica(texto);
    }

    static String CambiaHtml(String texto) {
        // Turns each newline into <br> so the text keeps its line breaks when rendered as HTML.
        texto = texto.replaceAll("\n", "<br>");
        return ParseaEstadistica(texto);
    }

    // Retorna la URL de Ceres asociada al panorama
    public static String RetornaURLCeres(Context ctx, int panorama) {

        // Parses the "ceres" list and returns the url of the first entry whose children include
        // the panorama. Returns "" when nothing matches, not " " as the title lookups do.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String stringceres = preferencias.getString("ceres", "");
        if (CadenaValida(stringceres)) {
            List<Ceres> lista = gson.fromJson(stringceres, TypeToken.getParameterized(List.class, Ceres.class).getType());

            if (lista != null) {
                for (int i = 0; i < lista.size(); i++) {
                    if (lista.get(i).children.contains(panorama)) {
                        return lista.get(i).url;
                    }
                }
            }
        }

        return "";

    }


    // Retorna el color identificador de la sala
    static String RetornaColor(Context ctx, int panorama) {
        // Returns the color string of the room holding the panorama, found with the same floor and
        // room scan and EsAula rule as RetornaSala. White, "#FFFFFF", is the fallback.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.floors.get(ii).rooms.get(j).free_panoramas.contains(panorama))
                            return guiacompleta.floors.get(ii).rooms.get(j).color;
                        else if (guiacompleta.floors.get(ii).rooms.get(j).route_panoramas.contains(panorama))
                            return guiacompleta.floors.get(ii).rooms.get(j).color;
                    } else {
                        if (guiacompleta.floors.get(ii).rooms.get(j).panoramas.contains(panorama))
                            return guiacompleta.floors.get(ii).rooms.get(j).color;
                    }
                }
        }

        return "#FFFFFF";
    }

    // Retorna el número de la sala del panorama
    static int RetornaNumSala(Context ctx, int panorama) {
        // Returns the number of the matching room; 0 means no guide or no match.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.floors.get(ii).rooms.get(j).free_panoramas.contains(panorama))
                            return guiacompleta.floors.get(ii).rooms.get(j).number;
                        else if (guiacompleta.floors.get(ii).rooms.get(j).route_panoramas.contains(panorama))
                            return guiacompleta.floors.get(ii).rooms.get(j).number;
                    } else {
                        if (guiacompleta.floors.get(ii).rooms.get(j).panoramas.contains(panorama))
                            return guiacompleta.floors.get(ii).rooms.get(j).number;
                    }
                }
        }

        return 0;
    }

    // Retorna la planta en la que está el panorama
    static int RetornaPlanta(Context ctx, int panorama) {
        // Returns the floor code of the matching room parsed as an int. A non-numeric code throws
        // NumberFormatException, which is not caught, and a floor coded "0" cannot be told apart
        // from the not-found result 0.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String guia = preferencias.getString("guiacompleta", "");
        if (CadenaValida(guia)) {
            CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
            for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                    if (!EsAula()) {
                        if (guiacompleta.floors.get(ii).rooms.get(j).free_panoramas.contains(panorama))
                            return Integer.parseInt(guiacompleta.floors.get(ii).code);
                        else if (guiacompleta.floors.get(ii).rooms.get(j).route_panoramas.contains(panorama))
                            return Integer.parseInt(guiacompleta.floors.get(ii).code);
                    } else {
                        if (guiacompleta.floors.get(ii).rooms.get(j).panoramas.contains(panorama))
                            return Integer.parseInt(guiacompleta.floors.get(ii).code);
                    }
                }
        }

        return 0;
    }

    // Retorna un panorama en base al número de la sala o 0 si no localiza la sala
    static int RetornaPanoramaporSala(Context ctx, int sala, boolean libre) {
        try {
            Gson gson = new Gson();
            SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String guia = preferencias.getString("guiacompleta", "");
            if (CadenaValida(guia)) {
                CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
                for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                    for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                        if (libre) {
                            if (guiacompleta.floors.get(ii).rooms.get(j).number == sala) {

                                return guiacompleta.floors.get(ii).rooms.get(j).free_panoramas.get(0);
                            }
                        } else {
                            if (guiacompleta.floors.get(ii).rooms.get(j).number == sala) {
                                // The room found is serialized again only for the debug log.
                                String jsonsala = new Gson().toJson(guiacompleta.floors.get(ii).rooms.get(j));
                                Log.d(TAG, "info sala " + sala + ": " + jsonsala);
                                return guiacompleta.floors.get(ii).rooms.get(j).route_panoramas.get(0);

                            }

                        }

                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    // Retornan un array de panoramas en base al número de la sala o null si no localiza la sala
    static List<Integer> RetornaPanoramasporSala(Context ctx, int sala, boolean libre) {
        // Returns the whole panorama list of the first room numbered sala. In aula builds libre is
        // ignored and the panoramas list is returned. The list comes from JSON parsed on this
        // call, so changing it does not touch the stored guide. Null means no guide, no room or an
        // error.
        try {
            Gson gson = new Gson();
            SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String guia = preferencias.getString("guiacompleta", "");
            if (CadenaValida(guia)) {
                CompleteNavigation guiacompleta = gson.fromJson(guia, CompleteNavigation.class);
                for (int ii = 0; ii < guiacompleta.floors.size(); ii++)
                    for (int j = 0; j < guiacompleta.floors.get(ii).rooms.size(); j++) {
                        if (!EsAula()) {
                            if (libre) {
                                if (guiacompleta.floors.get(ii).rooms.get(j).number == sala) {

                                    return guiacompleta.floors.get(ii).rooms.get(j).free_panoramas;
                                }
                            } else {
                                if (guiacompleta.floors.get(ii).rooms.get(j).number == sala) {
                                    String jsonsala = new Gson().toJson(guiacompleta.floors.get(ii).rooms.get(j));
                                    Log.d(TAG, "info sala " + sala + ": " + jsonsala);
                                    return guiacompleta.floors.get(ii).rooms.get(j).route_panoramas;

                                }

                            }
                        } else {
                            if (guiacompleta.floors.get(ii).rooms.get(j).number == sala) {
                                return guiacompleta.floors.get(ii).rooms.get(j).panoramas;
                            }
                        }


                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // Muestra un diálogo de progreso no cancelable
    public static Dialog Cargando(Context ctx) {
        try {
            // Builds a dialog with the AppThemeProcesando style and the progress layout; the
            // caller must keep the returned Dialog and dismiss it.
            Dialog dialog = new Dialog(ctx, R.style.AppThemeProcesando);
            dialog.setContentView(R.layout.dialogo_progress_normal);// -> Este es el layout que contiene el progresbar
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Immersive sticky with a hidden navigation bar keeps the system bars out of the way
            // while the dialog is shown.
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // Neither back nor an outside touch can close it, so only an explicit dismiss removes
            // it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus; it is set before
            // show() so the first layout already uses it.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, for example a Context that cannot host a window, is printed and gives
            // null, so callers must check the result.
            return null;
        }


    }

    /**
     * Parses the "jerarquia" JSON into a JerarquiaAula; null when nothing is stored or parsing
     * fails, because exceptions are caught here.
     */
    static JerarquiaAula RetornaJerarquiaAula(Context ctx) {
        try {
            Gson gson = new Gson();
            SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String jerarquia = preferencias.getString("jerarquia", "");
            if (CadenaValida(jerarquia)) {

                return gson.fromJson(jerarquia, JerarquiaAula.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Retorna si es aula o museo
    static boolean EsAula() {
        // The BuildConfig flag is fixed per build, so every lookup gated by EsAula takes the same
        // branch for the whole run of the app.
        return BuildConfig.ES_AULA;
    }

    static String RetornaColorNivel(Context ctx, int nivel) {

        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String jerarquia = preferencias.getString("jerarquia", "");
        if (CadenaValida(jerarquia)) {

            JerarquiaAula jerarquiaAula = gson.fromJson(jerarquia, JerarquiaAula.class);

            // nivel is an index into data, not an id; an index outside the list throws
            // IndexOutOfBoundsException, which is not caught here.
            return (jerarquiaAula.data.get(nivel).color);
        }
        return "#FFFFFF";
    }

    static String RetornaNombreNivel(Context ctx, int nivel) {

        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String jerarquia = preferencias.getString("jerarquia", "");
        if (CadenaValida(jerarquia)) {

            JerarquiaAula jerarquiaAula = gson.fromJson(jerarquia, JerarquiaAula.class);

            // Level title in the current language with the b and i tags removed; " " when no
            // hierarchy is stored.
            return QuitaHtml(DevuelveTextoIdioma(ctx, jerarquiaAula.data.get(nivel).title));
        }
        return " ";
    }

    static String RetornaNombreNivelEspanol(Context ctx, int nivel) {

        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String jerarquia = preferencias.getString("jerarquia", "");
        if (CadenaValida(jerarquia)) {

            JerarquiaAula jerarquiaAula = gson.fromJson(jerarquia, JerarquiaAula.class);

            // Spanish level title with the b and i tags removed, with the same index rule on
            // nivel.
            return QuitaHtml(jerarquiaAula.data.get(nivel).title.es);
        }
        return " ";
    }

    /**
     * Finds the section id within level nivel and returns its title in the current language,
     * stripped of b and i tags. All top-level routes are checked before any child, so a top-level
     * id wins over a child with the same id. Any exception, including a bad nivel, gives " ".
     */
    static String RetornaSeccionAula(Context ctx, int nivel, String idseccion) {

        try {
            Gson gson = new Gson();
            SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String jerarquia = preferencias.getString("jerarquia", "");
            if (CadenaValida(jerarquia)) {

                JerarquiaAula jerarquiaAula = gson.fromJson(jerarquia, JerarquiaAula.class);

                // Primero se mira entre las primeras
                for (int i = 0; i < jerarquiaAula.data.get(nivel).routes.size(); i++)
                    if (jerarquiaAula.data.get(nivel).routes.get(i).id.contentEquals(idseccion))
                        return QuitaHtml(DevuelveTextoIdioma(ctx, jerarquiaAula.data.get(nivel).routes.get(i).title));
                // Ahora se mira entre las segundas
                for (int i = 0; i < jerarquiaAula.data.get(nivel).routes.size(); i++) {
                    // Second pass over each route's childs, only after no top-level route matched.
                    for (int j = 0; j < jerarquiaAula.data.get(nivel).routes.get(i).childs.size(); j++) {

                        if (jerarquiaAula.data.get(nivel).routes.get(i).childs.get(j).id.contentEquals(idseccion))
                            return QuitaHtml(DevuelveTextoIdioma(ctx, jerarquiaAula.data.get(nivel).routes.get(i).childs.get(j).title));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return " ";

    }

    /**
     * Spanish-only version of RetornaSeccionAula, with the same two-pass order.
     */
    static String RetornaSeccionAulaEspanol(Context ctx, int nivel, String idseccion) {

        try {
            Gson gson = new Gson();
            SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String jerarquia = preferencias.getString("jerarquia", "");
            if (CadenaValida(jerarquia)) {

                JerarquiaAula jerarquiaAula = gson.fromJson(jerarquia, JerarquiaAula.class);

                // Primero se mira entre las primeras
                for (int i = 0; i < jerarquiaAula.data.get(nivel).routes.size(); i++)
                    if (jerarquiaAula.data.get(nivel).routes.get(i).id.contentEquals(idseccion))
                        return QuitaHtml(jerarquiaAula.data.get(nivel).routes.get(i).title.es);
                // Ahora se mira entre las segundas
                for (int i = 0; i < jerarquiaAula.data.get(nivel).routes.size(); i++) {
                    for (int j = 0; j < jerarquiaAula.data.get(nivel).routes.get(i).childs.size(); j++) {

                        if (jerarquiaAula.data.get(nivel).routes.get(i).childs.get(j).id.contentEquals(idseccion))
                            return QuitaHtml(jerarquiaAula.data.get(nivel).routes.get(i).childs.get(j).title.es);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return " ";

    }

    /**
     * Same two-pass search as RetornaSeccionAula, but returns the course text of the matching
     * route or child instead of its title.
     */
    static String RetornaCursoAula(Context ctx, int nivel, String idseccion) {

        try {
            Gson gson = new Gson();
            SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String jerarquia = preferencias.getString("jerarquia", "");
            if (CadenaValida(jerarquia)) {

                JerarquiaAula jerarquiaAula = gson.fromJson(jerarquia, JerarquiaAula.class);

                // Primero se mira entre las primeras
                for (int i = 0; i < jerarquiaAula.data.get(nivel).routes.size(); i++)
                    if (jerarquiaAula.data.get(nivel).routes.get(i).id.contentEquals(idseccion))
                        return QuitaHtml(DevuelveTextoIdioma(ctx, jerarquiaAula.data.get(nivel).routes.get(i).course));
                // Ahora se mira entre las segundas
                for (int i = 0; i < jerarquiaAula.data.get(nivel).routes.size(); i++) {
                    for (int j = 0; j < jerarquiaAula.data.get(nivel).routes.get(i).childs.size(); j++) {

                        if (jerarquiaAula.data.get(nivel).routes.get(i).childs.get(j).id.contentEquals(idseccion))
                            return QuitaHtml(DevuelveTextoIdioma(ctx, jerarquiaAula.data.get(nivel).routes.get(i).childs.get(j).course));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return " ";
    }


    // Cambia el color del bitmap con un filtro de color
    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        Paint p = new Paint();
        // SRC_IN keeps the source's alpha and replaces its color, so every visible pixel becomes
        // the given color. A half-transparent pixel tinted opaque red comes out red at about half
        // alpha.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);

        // The result is always a new ARGB_8888 bitmap; the source bitmap is left unchanged.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);
        return resultBitmap;
    }

    public static Bitmap drawStringonBitmap(Context ctx, Bitmap icon, String str, int tamanoletra) {
        // Draws onto a copy with the icon's size and config, so the icon itself is not modified.
        Bitmap result = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(icon, 0, 0, null);


        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is in pixels, not dp.
        paint.setTextSize(tamanoletra);
        paint.setColor(Color.parseColor("#FFFFFF"));
        // Font resources can only be loaded this way from API 26, so older devices draw with the
        // default typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            paint.setTypeface(Typeface.create(ctx.getResources().getFont(R.font.lato_regular), Typeface.NORMAL));
        }

        // CENTER alignment centres the text on x = width / 2. For y, the baseline is moved down by
        // half of ascent plus descent: for a height of 100, ascent -30 and descent 8 it is 50 + 11
        // = 61, which centres the glyph box vertically.
        canvas.drawText(str, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)), paint);

        return result;
    }

    public static void LanzaAPPoGoogle(Context ctx, String cadena) {

        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // or is not installed; startActivity then throws, and the catch opens the store page
            // instead.
            ctx.startActivity(ctx.getPackageManager().getLaunchIntentForPackage(cadena));
        } catch (Exception ex) {
            ex.printStackTrace();
            // Como no existe lo envio al google play
            LanzaGooglePlay(ctx, cadena);
        }
    }

    public static void LanzaGooglePlay(Context ctx, String app) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store's web URL with ACTION_VIEW, which an installed store app or a browser
        // can handle. Starting it from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which
        // is not added here.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                app));
        ctx.startActivity(intent);
    }

    // Retorna el json de las imagenes del panorama plano
    public static PlainImages RetornaListaPlain(Context ctx, int panorama) {

        // Parses the "listaimagenesplain" list and returns the first entry whose targetNid equals
        // the panorama id, or null.
        Gson gson = new Gson();
        SharedPreferences preferencias = ctx.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String stringlistaimagenesplain = preferencias.getString("listaimagenesplain", "");
        if (CadenaValida(stringlistaimagenesplain)) {
            List<PlainImages> lista = gson.fromJson(stringlistaimagenesplain, TypeToken.getParameterized(List.class, PlainImages.class).getType());

            if (lista != null) {
                for (int i = 0; i < lista.size(); i++) {
                    if (lista.get(i).targetNid == panorama) {
                        return lista.get(i);
                    }
                }
            }
        }

        return null;

    }


    // Retorna Bitmap de la imagen plana
    public static Bitmap creaImagenPlana(PlainImages listaimagenes) {

        try {
            // A missing list, for example when RetornaListaPlain found nothing, gives null at
            // once.
            if (listaimagenes == null) return null;
            ImageLoader imageLoader = ImageLoader.getInstance();
            int columnas = listaimagenes.column;
            // Integer division drops extra images: 7 images in 3 columns give 2 rows and use only
            // the first 6. A column count of 0 throws here and ends as null.
            int filas = listaimagenes.images.size() / columnas;
            // Each tile is placed in a 2048-pixel square cell; a smaller tile leaves a transparent
            // gap in its cell.
            int tamano = 2048;

            Bitmap bmpreducido;
            // The full bitmap is large: 3 columns by 2 rows is 6144 x 4096 at 4 bytes per pixel,
            // about 96 MiB, so this can fail for lack of memory.
            Bitmap completo = Bitmap.createBitmap(columnas * tamano, filas * tamano, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(completo);

            int cont = 0;
            for (int i = 0; i < filas; i++)
                for (int j = 0; j < columnas; j++) {
                    // loadImageSync blocks until each tile is loaded; a tile that cannot be loaded
                    // is null, drawBitmap throws, and the whole method returns null.
                    Bitmap bmp = imageLoader.loadImageSync(listaimagenes.images.get(cont).uri);
                    cont++;
                    // Tiles are read row by row, so images are listed left to right, top to
                    // bottom.
                    canvas.drawBitmap(bmp, j * tamano, i * tamano, null);
                }
            // Tras generarlo creo un bmp reducido y libero el completo
            bmpreducido = getResizedBitmap(completo, (columnas * tamano) / 2); // Le restrinjo el tamaño a la mitad para poder visualizarlo en pantalla.

            Log.d(TAG, "anchura bmp reducido: " + (columnas * tamano) / 2);
            // The scaled copy is always smaller than the full bitmap and so a separate bitmap,
            // which is why the full one can be recycled at once.
            completo.recycle();
            return bmpreducido;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static Bitmap getResizedBitmap(Bitmap bm, int ladomayor) {
        // Reduciendo el bitmap
        int lado1, lado2;
        // Scales so the longer side equals ladomayor and keeps the aspect ratio, truncating the
        // other side: 4000 x 3000 with ladomayor 1000 gives aspect 1.333 and 1000 x 750. Square
        // images take the else branch and come out ladomayor by ladomayor.
        float aspectratio = (float) bm.getWidth() / bm.getHeight();
        if (aspectratio > 1) {
            lado1 = ladomayor;
            lado2 = (int) (ladomayor / aspectratio);
        } else {
            lado2 = ladomayor;
            lado1 = (int) (ladomayor * aspectratio);
        }
        // filter=true smooths the scaled pixels instead of using nearest-neighbour sampling.
        Bitmap bmpreducido = Bitmap.createScaledBitmap(bm, lado1, lado2, true);
        return bmpreducido;
    }

    // Retorna true o false si la imagen está en caché
    public static boolean EstaImagenEnCache(String imuri) {
        // Universal Image Loader keys its memory cache by the image URI followed by size
        // information, so a prefix match finds any cached size of that image. It also matches a
        // longer URI that begins with the given one.
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        if (cache != null) {
            Collection<String> urisEnCache = cache.keys();
            for (String s : urisEnCache) {
                if (s.startsWith(imuri)) return true;
            }
        }
        return false;
    }


    // Retorna el idioma, "EN" o "ES"
    public static String RetornaIdioma(Context ctx) {
        // May store the detected language as a side effect, through EsCastellano.
        if (EsCastellano(ctx))
            return "ES";
        else return "EN";
    }

    public static void Estadisticas(Context ctx, String nombreevento, Bundle b) {
        // `ctx` must be an Activity whose Application is MANAplicacion.
        // The Bundle's own text: Gson would walk its class loader, and on the JVM that fails.
        Log.d(TAG, "Evento: " + nombreevento + " - parametros: " + b);
        ((MANAplicacion) ((Activity) ctx).getApplication()).getmFirebaseAnalytics().logEvent(nombreevento, b);
    }

    public static void EstadisticasPantalla(Context ctx, String nombrepantalla) {
        // Logs the standard screen_view event with the given name as the screen class. As in
        // Estadisticas, ctx must be an Activity whose Application is MANAplicacion.
        String nombreevento = Event.SCREEN_VIEW;
        Log.d(TAG, "Evento: SCREEN_VIEW - parametros: " + nombrepantalla);
        FirebaseAnalytics analytics = ((MANAplicacion) ((Activity) ctx).getApplication()).getmFirebaseAnalytics();
        Bundle b = new Bundle();
        b.putString(Param.SCREEN_CLASS, nombrepantalla);
        analytics.logEvent(nombreevento, b);
    }

    public static String ParseaEstadistica(String str) {
        // Null or empty becomes a single space and every other string, whitespace included, is
        // returned unchanged; the text lookups above therefore never return null or empty.
        if (CadenaValida(str))
            return str;
        else
            return " ";
    }

    public static boolean equalsBundles(Bundle bundle1, Bundle bundle2) {
        Set<String> keys1 = bundle1.keySet();
        // If bundle2 has a key that bundle1 lacks, the answer is false straight away.
        if (!keys1.containsAll(bundle2.keySet())) {
            return false;
        }

        for (String key : keys1) {
            // Values are compared with bundle1's value's equals. A key of bundle1 that is missing
            // from bundle2 compares against null and gives false, so in practice both key sets
            // must match. A null value in bundle1 throws, and arrays or nested Bundles compare by
            // identity.
            if (!bundle1.get(key).equals(bundle2.get(key))) {
                return false;
            }
        }
        return true;
    }

}
