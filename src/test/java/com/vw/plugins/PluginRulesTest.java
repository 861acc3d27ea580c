/*
 * Checks, under Robolectric, the edge cases and failure paths of the dialog, launcher, media,
 * sensor, text-to-speech and web view plug-ins, each built on the activity and controller
 * inherited from UnityTestBase. Every test drives the Android side through shadows (clicking list
 * items, feeding activity results, firing engine and client callbacks, pausing and resuming the
 * controller) and then compares the recorded messages for Unity, shaped "Callback: payload", and
 * the plug-in log lines. The two tests that change process-wide state, the StrictMode VM policy
 * and Build.VERSION.SDK_INT, put it back in a finally block so later tests see the defaults.
 */
package com.vw.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.vw.plugins.dialog.Dialog;
import com.vw.plugins.intent.IntentCreator;
import com.vw.plugins.launcher.Launcher;
import com.vw.plugins.media.Media;
import com.vw.plugins.sensor.Sensor;
import com.vw.plugins.tts.TTS;
import com.vw.plugins.webview.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The rules and error paths that the plug-ins rest on.
 */
public class PluginRulesTest extends UnityTestBase {

    /**
     * Robolectric keeps the most recently shown dialog. The cast holds only while that dialog is
     * an androidx AlertDialog, so a progress dialog must be fetched through ShadowDialog directly,
     * as the progress test does.
     */
    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogAnswersCancelAndListChoicesInTheirFormats() {
        Dialog dialog = new Dialog(activity);
        dialog.setClickCallback("OnClick");
        dialog.setMultiChoiceCallback("OnChoice");
        // Cancelling the alert instead of pressing its button still goes through the click
        // callback, with the code 9999 seen first in the expected list.
        dialog.showAlert("Aviso", "Texto", "Vale", true, false);
        latestAlert().cancel();
        ShadowLooper.idleMainLooper();
        // Tapping position 2 of a plain list arrives through the multi-choice callback as
        // "2,true", not through the click callback.
        dialog.showList("Lista", new String[] {"a", "b", "c"}, true, false);
        latestAlert().getListView().performItemClick(null, 2, 2);
        // Item 1 starts checked, so the tap further down turns it off and is reported as
        // "1,false".
        dialog.showMultiChoiceList("Varios", new String[] {"a", "b"}, new boolean[] {false, true}, "Vale", "No", true, false);
        ShadowLooper.idleMainLooper();
        latestAlert().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        // The order follows the steps: the cancel code, then the plain-list tap, then the toggled
        // multi-choice item.
        assertEquals(List.of("OnClick: 9999", "OnChoice: 2,true", "OnChoice: 1,false"), unityMessages());
    }

    @Test
    public void choiceListsStayCurrentWhileOpen() {
        Dialog dialog = new Dialog(activity);
        dialog.showMultiChoiceList("Varios", new String[] {"a", "b"}, new boolean[] {false, false}, "Vale", "No", true, false);
        // No callbacks are set on this dialog, so the tap sends nothing; the empty log at the end
        // shows it is not treated as an error either.
        latestAlert().getListView().performItemClick(null, 0, 0);
        // The position is applied to the dialog that is showing, and it is written straight into
        // its window attributes.
        dialog.setDialogPosition(0, 100);
        assertEquals(100, latestAlert().getWindow().getAttributes().y);
        // The single-choice list replaces the multi-choice one as the current dialog, and the
        // steps after this act on it alone.
        dialog.showSingleChoiceList("Uno", new String[] {"a", "b"}, 0, "Vale", "No", true, false);
        AlertDialog single = latestAlert();
        single.getListView().performItemClick(null, 1, 1);
        controller.pause();
        // Pausing the activity hides the current dialog rather than dismissing it.
        assertFalse(single.isShowing());
        controller.resume();
        // The dialog is shown again only after the main looper runs its posted work, so right
        // after resume it is still hidden; 200 ms of idling is enough.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(single.isShowing());
        // hideProgress closes whichever dialog is current, even one that is not a progress dialog.
        dialog.hideProgress();
        assertFalse(single.isShowing());
        assertEquals(List.of(), pluginLog());
    }

    @Test
    public void callbacksNeverSetSendNothing() {
        Dialog dialog = new Dialog(activity);
        // An empty callback name turns the button click into no message at all.
        dialog.setClickCallback("");
        dialog.showAlert("Aviso", "Texto", "Vale", true, false);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Media media = new Media(activity);
        // No cancel callback was set on this Media, so the cancelled result below sends nothing
        // either.
        media.pickPhoto(false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void progressAndPositionWorkOnTheCurrentDialogOnly() {
        Dialog dialog = new Dialog(activity);
        dialog.showProgress("Cargando", "Espere", false, true);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Progress is set on the dialog that showProgress made. The same ProgressDialog is checked
        // again after it is hidden to show that later calls no longer reach it.
        dialog.updateProgress(40);
        dialog.setDialogPosition(0, 100);
        assertEquals(40, progress.getProgress());
        WindowManager.LayoutParams params = progress.getWindow().getAttributes();
        // With gravity CENTER, y = 100 moves the window 100 pixels down from the centre.
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(100, params.y);
        // The window of this progress dialog does not dim what lies behind it.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.hideProgress();
        assertFalse(progress.isShowing());
        // Once hidden there is no current dialog. Each of the next three calls writes one log line
        // and leaves the old dialog as it was, so its progress stays at 40, not 50.
        dialog.updateProgress(50);
        dialog.hideProgress();
        dialog.setDialogPosition(0, 0);
        assertEquals(40, progress.getProgress());
        assertEquals(List.of("Can't update progress, it's null or is not a ProgressDialog.",
                "Can't hide dialog because there is no visible dialog.",
                "Can't update position because it's null."), pluginLog());
    }

    @Test
    public void filePickerAsksForTheTypesAndKeepsThePickedFiles() {
        Dialog dialog = new Dialog(activity);
        dialog.setPickFileCallback("OnPicked");
        dialog.setCancelFileCallback("OnPickCancelled");
        dialog.showFilePicker("image/png,image/jpeg", true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A multi-pick comes back as ClipData with one item per file. Both Uris are kept in the
        // order they were picked.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://fotos/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://fotos/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertArrayEquals(new String[] {"content://fotos/1", "content://fotos/2"}, dialog.getFiles());

        // A single-file picker cancelled by the user is reported through the cancel callback.
        dialog.showFilePicker("text/plain", false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Both payloads are empty; the picked Uris are read through getFiles, not carried in the
        // message.
        assertEquals(List.of("OnPicked: ", "OnPickCancelled: "), unityMessages());
    }

    @Test
    public void launcherFindsAppsAndLaunchesIntents() throws Exception {
        PackageInfo juego = new PackageInfo();
        juego.packageName = "com.example.juego";
        juego.applicationInfo = new ApplicationInfo();
        juego.applicationInfo.packageName = juego.packageName;
        juego.applicationInfo.nonLocalizedLabel = "Juego";
        // The package gets the label "Juego", which getAppName returns. Only the share activity
        // below gets an intent filter.
        shadowOf(activity.getPackageManager()).installPackage(juego);
        ComponentName share = new ComponentName("com.example.juego", "com.example.juego.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
        Launcher launcher = new Launcher(activity);

        assertEquals("Juego", launcher.getAppName("com.example.juego"));
        assertFalse(launcher.hasAppInstalled("com.example.juego"));
        // queryIntentActivities returns the package names of the activities that match the action
        // and type, here the one whose filter takes text/plain.
        assertArrayEquals(new String[] {"com.example.juego"},
                launcher.queryIntentActivities(Intent.ACTION_SEND, "text/plain", new String[0], new String[0], -1));

        // Extras go in as two parallel arrays, paired by index: EXTRA_TEXT gets "Hola". The SEND
        // intent that carries them is wrapped in an ACTION_CHOOSER intent under EXTRA_INTENT.
        assertTrue(launcher.launchChooser("Compartir", Intent.ACTION_SEND, "text/plain",
                new String[] {Intent.EXTRA_TEXT}, new String[] {"Hola"}, -1));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Hola", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(launcher.launchIntent("https://example.org/", Intent.ACTION_VIEW, new String[0], new String[0],
                Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/"), view.getData());
        // The flags passed to launchIntent end up exactly on the started intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
    }

    @Test
    public void rotationReachesThePluginsOfTheRunningActivity() {
        List<Configuration> received = new ArrayList<>();
        // Building the Plugin on the activity is enough for it to get onConfigurationChanged; no
        // other registration call is made.
        new Plugin(activity) {
            @Override public void onConfigurationChanged(Configuration newConfig) { received.add(newConfig); }
        };
        // Switching the qualifiers to landscape gives configurationChange a new orientation to
        // deliver.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The controller still holds the same activity, so the configuration change was delivered
        // to it instead of recreating it, and the plug-in made on it received the change.
        assertSame(activity, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, received.get(0).orientation);
    }

    @Test
    public void launcherKeepsTheAddressOfATypedIntent() {
        // On an Intent, setType alone clears the data Uri. Both the launcher and
        // IntentCreator.create are therefore checked for keeping data and type together.
        assertTrue(new Launcher(activity).launchIntent("content://com.example.docs/guia.pdf", Intent.ACTION_VIEW,
                "application/pdf", new String[0], new String[0], -1));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.example.docs/guia.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        Uri guia = Uri.parse("content://com.example.docs/guia.pdf");
        assertEquals(guia, IntentCreator.create(activity, guia, Intent.ACTION_VIEW, "application/pdf",
                new String[0], new String[0], -1).getData());
    }

    /** On a device, an app that targets SDK 24 or later may not hand out file Uris. */
    @Test
    public void launcherSharesAFileAsAContentUri() throws Exception {
        File picture = new File(activity.getCacheDir(), "captura.png");
        assertTrue(picture.createNewFile());
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            assertTrue(new Launcher(activity).launchChooser("Compartir", Intent.ACTION_SEND, "image/png",
                    new String[] {Intent.EXTRA_STREAM}, new String[] {picture.getPath()}, -1));
        } finally {
            // The policy is process-wide, so it is set back to LAX even when the launch throws.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file in the cache directory comes out under the com.vw.plugins.provider authority,
        // with the path cache/captura.png.
        assertEquals(Uri.parse("content://com.vw.plugins.provider/cache/captura.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void launcherFailuresComeBackAsFalseNullOrEmpty() {
        Launcher launcher = new Launcher(activity);
        // Each failing call answers false or null instead of throwing.
        assertFalse(launcher.launch("no.existe"));
        assertNull(launcher.getAppName("no.existe"));
        assertNull(launcher.queryIntentActivities(Intent.ACTION_SEND, "text/plain", null, null, -1));
        assertFalse(launcher.launchIntent(Intent.ACTION_VIEW, null, null, -1));
        // A new intent without data makes both the new and the original intent data read as an
        // empty string, not null.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", launcher.getNewIntentData());
        assertEquals("", launcher.getIntentData());
        // Only the number of logged failures is fixed, so changing the wording of the messages
        // does not break this test.
        assertEquals(4, pluginLog().size());
        // None of the failing calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The picture is read through the pre-24 path (file Uri, ExifInterface by path): Robolectric
     * can't duplicate the file descriptor that ExifInterface takes on the API 24+ path.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scaledPictureIsTurnedByItsExifOrientationAndFitted() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The plain picture is 400 × 200 and carries no orientation.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] plain = jpeg.toByteArray();
        // EXIF segment: orientation 6 (turn 90 degrees)
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // The orientation segment is spliced in right after the two-byte JPEG start marker, where
        // such segments go; the rest of the encoded picture follows unchanged.
        File photo = new File(activity.getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(plain, 0, 2);
            out.write(exif);
            out.write(plain, 2, plain.length - 2);
        }
        Media media = new Media(activity);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to M, which makes the plug-in take the pre-24 path the method comment
        // describes. The real value is saved above and restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            byte[] bytes = media.getScaledBitmap(Uri.fromFile(photo).toString(), 100, 100);
            Bitmap scaled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Orientation 6 turns 400 × 200 into 200 × 400. Fitting that into 100 × 100 scales it
            // by 0.25, which gives 50 × 100.
            assertEquals(50, scaled.getWidth());
            assertEquals(100, scaled.getHeight());
            // A file that does not exist gives null, not an exception.
            assertNull(media.getScaledBitmap(Uri.fromFile(new File(activity.getCacheDir(), "falta.jpg")).toString(), 100, 100));
            File landscape = new File(activity.getCacheDir(), "paisaje.jpg");
            try (FileOutputStream out = new FileOutputStream(landscape)) {
                out.write(plain);
            }
            bytes = media.getScaledBitmap(Uri.fromFile(landscape).toString(), 200, 150);
            scaled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Without orientation the picture stays 400 × 200. Fitting it into 200 × 150 takes the
            // smaller scale, min(0.5, 0.75) = 0.5, which gives 200 × 100.
            assertEquals(List.of(200, 100), List.of(scaled.getWidth(), scaled.getHeight()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mediaPicksVideosAndReportsCancel() {
        Media media = new Media(activity);
        media.setPickVideoCallback("OnVideo");
        media.setCancelMediaCallback("OnMediaCancelled");
        // Passing true asks the picker for several videos, which shows up as EXTRA_ALLOW_MULTIPLE.
        media.pickVideo(true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A result with a single data Uri and no ClipData is still kept, as a list with one entry.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://videos/9")));
        assertArrayEquals(new String[] {"content://videos/9"}, media.getFiles());

        // A cancelled recording is reported through the same cancel callback that picking uses.
        media.recordVideo();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("OnVideo: ", "OnMediaCancelled: "), unityMessages());
    }

    @Test
    public void sensorStartsOnlyKnownSensorsOfTheDeviceOnce() {
        ShadowSensorManager shadow = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        android.hardware.Sensor light = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_LIGHT);
        shadow.addSensor(light);
        Sensor sensor = new Sensor(activity);
        sensor.init();

        // An unknown type is logged as not found. The gyroscope is a known type but absent from
        // this device: it registers nothing, is not running, and adds no log line.
        sensor.start(-7, SensorManager.SENSOR_DELAY_UI);
        sensor.start(android.hardware.Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_UI);
        assertFalse(shadow.hasListener(sensor));
        assertFalse(sensor.isRunning(android.hardware.Sensor.TYPE_GYROSCOPE));
        sensor.start(android.hardware.Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_UI);
        // Starting the light sensor again, even at a faster rate, logs "already registered" (5 is
        // TYPE_LIGHT) and leaves the first listener in place.
        sensor.start(android.hardware.Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_FASTEST);
        assertTrue(shadow.hasListener(sensor, light));
        sensor.stop(android.hardware.Sensor.TYPE_LIGHT);
        // A second stop finds nothing registered and logs it.
        sensor.stop(android.hardware.Sensor.TYPE_LIGHT);
        assertFalse(shadow.hasListener(sensor));
        assertEquals(List.of("Sensor type '-7' not found", "Sensor '5' already registered.", "Sensor '5' is not registered."),
                pluginLog());
    }

    @Test
    public void ttsReportsItsErrorCodesAndSupportedLanguages() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        TTS tts = new TTS(activity);
        tts.setErrorCallback("OnTtsError");
        tts.init();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speaking before the engine reports init is refused. The error codes are the plug-in's
        // own: following the order of the steps, early speech sends 1, a failed init 0 and an
        // unsupported locale 2.
        tts.speak("Antes de tiempo");
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);
        // A successful init sends no error. The later failing setLocale("eu") then keeps the
        // current language, "en".
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.setLocale("eu");
        assertEquals("en", tts.getLocale());
        // The early speech never reached the engine.
        assertNull(shadowOf(engine).getLastSpokenText());

        List<String> locales = Arrays.asList(tts.getAvailableLocales());
        // The check ignores the order of the locales and any null entries.
        assertEquals(List.of("en", "fr"), locales.stream().filter(Objects::nonNull).sorted().toList());
        assertEquals(List.of("OnTtsError: 1", "OnTtsError: 0", "OnTtsError: 2"), unityMessages());
    }

    @Test
    public void ttsEngineIsShutDownWhenReplacedAndAtDestroy() {
        TTS tts = new TTS(activity);
        tts.init();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A second init makes a new engine and shuts down the one it replaces.
        tts.init();
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(first).isShutdown());
        assertFalse(shadowOf(second).isShutdown());
        // Destroying the activity shuts down the engine that is still in use.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isShutdown());
    }

    @Test
    public void webViewGoesBackThenCancelsAndReportsProgressAndInsets() {
        WebView web = new WebView(activity);
        web.setCancelCallback("OnCancel");
        web.setBackChangedCallback("OnBack");
        web.setForwardChangedCallback("OnForward");
        web.setPageProgressChangedCallback("OnProgress");
        web.setInsetsChangedCallback("OnInsets");
        web.setJavaScriptEvaluatedCallback("OnEvaluated");
        web.init();
        web.show();
        // The helper in UnityPluginsTest reaches into the dialog's content view to get the android
        // WebView.
        android.webkit.WebView view = UnityPluginsTest.webViewOf(web);
        ShadowWebView shadow = shadowOf(view);

        // The progress is reported by calling the chrome client directly, as the page would.
        shadow.getWebChromeClient().onProgressChanged(view, 60);
        // The insets are written straight into the dialog window as x, y, width and height; the
        // message for them has an empty payload.
        web.changeInsets(10, 20, 300, 400);
        WindowManager.LayoutParams params = web.getDialog().getWindow().getAttributes();
        assertEquals(List.of(10, 20, 300, 400), List.of(params.x, params.y, params.width, params.height));
        web.evaluateJavascript("6*7");
        assertEquals("6*7", shadow.getLastEvaluatedJavascript());
        // The value the page returns for the script goes to the evaluated callback.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("42");

        shadow.setCanGoBack(true);
        // With history to go back to, back goes back one page and the dialog stays open.
        web.getDialog().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        // Without history, back cancels the dialog and sends the cancel callback.
        web.getDialog().onBackPressed();
        assertFalse(web.getDialog().isShowing());
        // The back and forward states, both false, arrive ahead of the progress report.
        assertEquals(List.of("OnBack: false", "OnForward: false", "OnProgress: 60", "OnInsets: ",
                "OnEvaluated: 42", "OnCancel: "), unityMessages());
    }

    @Test
    public void webViewNotCancelableStaysOnBack() {
        WebView web = new WebView(activity);
        web.setCancelCallback("OnCancel");
        web.init();
        // Set after init and before show, so it applies to the dialog that is shown.
        web.setCancelable(false);
        web.show();
        ShadowLooper.idleMainLooper();
        pressBack(web.getDialog());
        assertTrue(web.getDialog().isShowing());
        // Making the dialog cancelable again lets the same key press close it, and the cancel
        // callback is sent once.
        web.setCancelable(true);
        pressBack(web.getDialog());
        assertFalse(web.getDialog().isShowing());
        assertEquals(List.of("OnCancel: "), unityMessages());
    }

    /**
     * A Dialog acts on back when the key comes up after a tracked key down, so both events are
     * sent.
     */
    private static void pressBack(android.app.Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void webViewStoppedByAPauseReloadsWhenShownAgain() {
        WebView web = new WebView(activity);
        web.init();
        web.show();
        android.webkit.WebView view = UnityPluginsTest.webViewOf(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        web.loadUrl("https://example.org/");
        // The shadow does not run a real page load, so the client is called by hand to put the
        // plug-in into its loading state.
        client.onPageStarted(view, "https://example.org/", null);
        assertTrue(web.getIsLoading());

        // The pause hides the dialog and pauses the web view while the page is still loading.
        controller.pause();
        assertFalse(web.getDialog().isShowing());
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(web.getDialog().isShowing());
        // Once shown again, the page that was still loading at the pause is reloaded exactly once.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // Finishing the reloaded page clears the loading flag.
        client.onPageFinished(view, "https://example.org/");
        assertFalse(web.getIsLoading());
    }
}
