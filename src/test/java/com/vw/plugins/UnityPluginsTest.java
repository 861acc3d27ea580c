/*
 * Runs each plug-in through its normal path on UnityPlayerActivity under Robolectric — dialog,
 * GPS, launcher and scheme, media, sensor, text-to-speech and web view — and checks that every
 * activity callback is forwarded to every plug-in. The tests set callback names, call init, drive
 * the system side through shadows, then compare the messages recorded for Unity by the
 * UnityTestBase helpers. webViewOf is package-visible because PluginRulesTest also uses it to
 * reach the WebView inside the plug-in's dialog.
 */
package com.vw.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.vw.plugins.dialog.Dialog;
import com.vw.plugins.gps.GPS;
import com.vw.plugins.launcher.Launcher;
import com.vw.plugins.media.Media;
import com.vw.plugins.scheme.Scheme;
import com.vw.plugins.sensor.Sensor;
import com.vw.plugins.tts.TTS;
import com.vw.plugins.webview.WebView;
import com.vw.plugins.webview.WebViewJavaScript;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One test per plug-in, and one for the activity callbacks that reach them all, each through
 * UnityPlayerActivity as a game uses it.
 */
public class UnityPluginsTest extends UnityTestBase {

    /** Every activity callback reaches every plug-in, in the order they were made. */
    @Test
    public void activityCallbacksReachEveryPlugin() {
        // The activity is built but not set up yet, so the recorders made on it next are in place
        // before onCreate and see the whole lifecycle.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class);
        List<String> calls = new ArrayList<>();
        new Recorder(game.get(), "1", calls);
        new Recorder(game.get(), "2", calls);
        // Setting up with a saved Bundle makes Robolectric call onRestoreInstanceState between
        // onStart and onResume.
        UnityPlayerActivity a = game.setup(new Bundle()).get();

        Intent other = new Intent("ver");
        a.startActivityForResult(other, 7);
        // RESULT_OK is -1, which is why the expected line reads "onActivityResult 7 -1".
        shadowOf(a).receiveResult(other, Activity.RESULT_OK, null);
        a.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        game.newIntent(new Intent(Intent.ACTION_VIEW));
        a.onConfigurationChanged(new Configuration());
        game.windowFocusChanged(false);
        // KEYCODE_VOLUME_UP is 24 and TRIM_MEMORY_RUNNING_LOW is 10, the numbers in the expected
        // lines.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // A full stop-and-restart cycle, with the state saved in between, yields onPause, onStop,
        // onSaveInstanceState, onRestart, onStart and onResume.
        game.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        a.onBackPressed();
        game.pause().stop().destroy();

        List<String> expected = new ArrayList<>();
        for (String callback : List.of("onCreate", "onStart", "onRestoreInstanceState", "onResume",
                "onActivityResult 7 -1", "onRequestPermissionsResult 3 [android.permission.CAMERA]",
                "onNewIntent android.intent.action.VIEW", "onConfigurationChanged", "onWindowFocusChanged false",
                "onKeyDown 24", "onKeyUp 24", "onTrimMemory 10", "onPause", "onStop", "onSaveInstanceState",
                "onRestart", "onStart", "onResume", "onBackPressed", "onPause", "onStop", "onDestroy")) {
            // For each callback, recorder 1 comes before recorder 2, so plug-ins are called in the
            // order they were made.
            expected.add("1 " + callback);
            expected.add("2 " + callback);
        }
        assertEquals(expected, calls);
    }

    /** An alert hides while the game is paused, comes back after resume; its button answers. */
    @Test
    public void dialogAlertAnswersWithItsButton() {
        Dialog dialog = new Dialog(activity);
        dialog.setClickCallback("OnDialogClick");
        dialog.init();
        dialog.showAlert("Título", "¿Seguir?", "Sí", "No", true, false);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        controller.pause();
        assertFalse(shown.isShowing());
        controller.resume();
        // Right after resume the alert is still hidden; it comes back only once the looper has run
        // its posted work.
        assertFalse(shown.isShowing());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shown.isShowing());

        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isShowing());
        // BUTTON_NEGATIVE is -2, and the click callback sends that button code.
        assertEquals(List.of("OnDialogClick: -2"), unityMessages());
    }

    /** Network location updates while started, the latest position kept. */
    @Test
    public void gpsKeepsTheLatestNetworkPosition() {
        GPS gps = new GPS(activity);
        gps.init();
        // Starts location updates; the fix simulated below lands only while they are running.
        gps.start(0, 0);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(40.4168, -3.7038));
        ShadowLooper.idleMainLooper();
        assertEquals(40.4168, gps.getLatitude(), 1e-9);
        assertEquals(-3.7038, gps.getLongitude(), 1e-9);

        // After stop, a new fix is ignored and the last position from before is kept.
        gps.stop();
        shadowOf(manager).simulateLocation(location(41.3874, 2.1686));
        ShadowLooper.idleMainLooper();
        assertEquals(40.4168, gps.getLatitude(), 1e-9);
    }

    private static Location location(double latitude, double longitude) {
        // Fixes come from the network provider and carry the current time.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** An installed app is found and launched; a scheme's data on launch and on a new intent. */
    @Test
    public void launcherStartsAppsAndSchemeReadsIntentData() {
        ComponentName juego = new ComponentName("com.example.juego", "com.example.juego.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(juego);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter gives launch an activity to start for the package.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(juego, filter);
        Launcher launcher = new Launcher(activity);
        launcher.init();
        assertTrue(launcher.launch("com.example.juego"));
        assertEquals(juego, shadowOf(activity).getNextStartedActivity().getComponent());

        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("juego://nivel/1"));
        // A separate activity is started with a VIEW intent, so the scheme has data to read at
        // launch.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, start).setup();
        Scheme scheme = new Scheme(game.get());
        scheme.init();
        assertEquals("juego://nivel/1", scheme.getIntentData());
        // Until a new intent arrives, its data reads as an empty string.
        assertEquals("", scheme.getNewIntentData());
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("juego://nivel/2")));
        assertEquals("juego://nivel/2", scheme.getNewIntentData());
        game.pause();
        // The new intent's data is cleared when the game pauses.
        assertEquals("", scheme.getNewIntentData());
    }

    /** The camera app gets a FileProvider file for the photo, which is reported, then cleared. */
    @Test
    public void mediaTakesAPhotoThroughTheCamera() {
        Media media = new Media(activity);
        media.setTakePhotoCallback("OnPhoto");
        media.init();
        media.takePhoto();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo Uri handed to the camera uses the com.vw.plugins.provider authority, so the
        // camera app writes into this app's cache.
        assertEquals("com.vw.plugins.provider", photo.getAuthority());

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A successful capture sends the content Uri of the photo as its payload.
        assertEquals(List.of("OnPhoto: " + photo), unityMessages());

        File file = new File(activity.getCacheDir(), photo.getLastPathSegment());
        assertTrue(file.exists());
        // The photo file lives in the cache directory under the Uri's last segment and stays there
        // until clearTemporaryFiles deletes it.
        media.clearTemporaryFiles();
        assertFalse(file.exists());
    }

    /** A started sensor sends its values, is let go on pause and taken again on resume. */
    @Test
    public void sensorSendsValuesAndFollowsTheGame() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        android.hardware.Sensor accelerometer = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        Sensor sensor = new Sensor(activity);
        sensor.init();
        sensor.setAccelerometerCallback("OnAccelerometer");
        // Lists the type constants of the sensors the device has; only the accelerometer was added
        // here.
        assertArrayEquals(new int[] {android.hardware.Sensor.TYPE_ACCELEROMETER}, sensor.getDeviceSensors());

        sensor.start(android.hardware.Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0.5f, 9.81f, -1f}).build());
        // The values are joined with commas using Java's float formatting, so -1f becomes "-1.0".
        assertEquals(List.of("OnAccelerometer: 0.5,9.81,-1.0"), unityMessages());

        controller.pause();
        assertFalse(shadow.hasListener(sensor));
        // Pausing unregisters the listener but keeps the sensor marked as running, so resume
        // registers it again.
        assertTrue(sensor.isRunning(android.hardware.Sensor.TYPE_ACCELEROMETER));
        controller.resume();
        assertTrue(shadow.hasListener(sensor, accelerometer));
        sensor.stop(android.hardware.Sensor.TYPE_ACCELEROMETER);
        assertFalse(shadow.hasListener(sensor));
        assertFalse(sensor.isRunning(android.hardware.Sensor.TYPE_ACCELEROMETER));
    }

    /** The engine's init, speech in a chosen language, synthesis to a file. */
    @Test
    public void ttsSpeaksAndSynthesizesToAFile() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        TTS tts = new TTS(activity);
        tts.setInitCallback("OnTtsInit");
        tts.setErrorCallback("OnTtsError");
        tts.setFileCallback("OnTtsFile");
        tts.init();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only after a successful init is the init callback sent with an empty payload, and only
        // then do speech and locale calls go to the engine.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        tts.setLocale("es");
        tts.setPitch(1.2f);
        tts.setSpeed(0.8f);
        tts.speak("Hola");
        assertEquals("es", tts.getLocale());
        assertEquals(new Locale("es"), shadowOf(engine).getCurrentLanguage());
        assertEquals("Hola", shadowOf(engine).getLastSpokenText());

        // The shadow returns this result for the next synthesis, so it is set before the call.
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.synthesizeToFile("Adiós", "despedida", activity.getCacheDir().getPath());
        // The file is placed in the given directory and named after the given name plus ".wav";
        // the callback gets the bare name.
        assertEquals(new File(activity.getCacheDir(), "despedida.wav"), shadowOf(engine).getLastSynthesizeToFile());
        assertEquals(List.of("OnTtsInit: ", "OnTtsFile: despedida"), unityMessages());
    }

    /** A page loads in the web view dialog and its JavaScript answers through the bridge. */
    @Test
    public void webViewLoadsAPageAndBridgesJavaScript() {
        WebView web = new WebView(activity);
        // The bridge is registered under this name, which is how getJavascriptInterface("Unity")
        // finds it below.
        web.setJavaScriptObjectName("Unity");
        web.setInitCallback("OnWebInit");
        web.setPageStartedCallback("OnPageStarted");
        web.setPageFinishedCallback("OnPageFinished");
        web.setJavaScriptCallback("OnJavaScript");
        web.init();
        web.show();
        assertTrue(web.getDialog().isShowing());

        ShadowWebView shadow = shadowOf(webViewOf(web));
        // Tells the shadow to fire page-started and page-finished on each load, which produces the
        // two page messages.
        shadow.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("https://example.org/");
        assertEquals("https://example.org/", shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        ((WebViewJavaScript) shadow.getJavascriptInterface("Unity")).sendMessage("puntos", "10");

        assertEquals(List.of("OnWebInit: ", "OnPageStarted: https://example.org/",
                "OnPageFinished: https://example.org/",
                "OnJavaScript: {\"key\":\"puntos\",\"value\":\"10\"}"), unityMessages());
    }

    /**
     * The plug-in's WebView is the first child of the dialog's content frame; this helper relies
     * on that layout.
     */
    static android.webkit.WebView webViewOf(WebView web) {
        ViewGroup content = web.getDialog().findViewById(android.R.id.content);
        return (android.webkit.WebView) content.getChildAt(0);
    }

    /** A plug-in that writes down each activity callback it gets. */
    private static class Recorder extends Plugin {
        /**
         * Prefix that tells the two recorders apart in the shared list.
         */
        private final String name;
        /**
         * One list is shared by both recorders, so the order of its entries shows which plug-in
         * was called first.
         */
        private final List<String> calls;

        Recorder(Activity context, String name, List<String> calls) {
            super(context);
            this.name = name;
            this.calls = calls;
        }

        private void add(String callback) {
            calls.add(name + " " + callback);
        }

        @Override public void onCreate(Bundle savedInstanceState) { add("onCreate"); }
        /**
         * Only the request and result codes are recorded; the data is left out.
         */
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { add("onActivityResult " + requestCode + " " + resultCode); }
        /**
         * The permission names are recorded in Arrays.toString form, for example
         * "[android.permission.CAMERA]".
         */
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { add("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)); }
        @Override public void onStart() { add("onStart"); }
        @Override public void onStop() { add("onStop"); }
        @Override public void onDestroy() { add("onDestroy"); }
        @Override public void onRestart() { add("onRestart"); }
        @Override public void onPause() { add("onPause"); }
        @Override public void onResume() { add("onResume"); }
        @Override public void onBackPressed() { add("onBackPressed"); }
        @Override public void onSaveInstanceState(Bundle outState) { add("onSaveInstanceState"); }
        @Override public void onRestoreInstanceState(Bundle savedInstanceState) { add("onRestoreInstanceState"); }
        @Override public void onConfigurationChanged(Configuration newConfig) { add("onConfigurationChanged"); }
        @Override public void onNewIntent(Intent intent) { add("onNewIntent " + intent.getAction()); }
        @Override public void onKeyDown(int keyCode, KeyEvent event) { add("onKeyDown " + keyCode); }
        @Override public void onKeyUp(int keyCode, KeyEvent event) { add("onKeyUp " + keyCode); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { add("onWindowFocusChanged " + hasFocus); }
        @Override public void onTrimMemory(int level) { add("onTrimMemory " + level); }
    }
}
