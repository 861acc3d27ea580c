package com.vw.plugins;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vw.plugins.dialog.Dialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part (mvn -B test-compile exec:exec@unity-example): starts the game's activity
 * under Robolectric, makes the dialog plug-in as the C# side does, shows an alert and clicks its
 * button; the Unity stand-in prints the UnitySendMessage that arrives.
 */
public class UnityExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Unity.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not a test: run by main() only (surefire skips nested classes). */
    @RunWith(RobolectricTestRunner.class)
    public static class Unity {

        @Test
        public void play() {
            UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            System.out.println("Started " + activity.getClass().getName());

            Dialog dialog = new Dialog(activity);
            dialog.setClickCallback("OnDialogClick");
            dialog.init();
            dialog.showAlert("Unity", "¿Guardar la partida?", "Sí", "No", true, false);

            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView message = alert.findViewById(android.R.id.message);
            Button yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            System.out.println("Alert shown: \"" + message.getText() + "\", clicking \"" + yes.getText() + "\"");
            yes.performClick();
            ShadowLooper.idleMainLooper();
        }
    }
}
