/*
 * Walks the tutorial balloons that a first run shows over the tour. Each balloon is a popup
 * window, found through Robolectric's record of the latest popup. globo waits until the latest
 * popup is showing and holds a given button, then returns its content. Each step therefore clicks
 * a button, and the next globo call waits for the following balloon. None of these tests calls
 * Tour.skipTutorial, so vertutorial keeps its default.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tutorial balloons of the first run. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void theFirstRunWalksThroughTheTutorialSteps() {
        // The tutorial preference is left unset, so the first balloon comes up over the tour.
        HomeActivity home = Tour.tour();
        View globo = globo(R.id.bEmpezarTuto);
        // The balloon shows tutorial1_en, so the app runs in English here.
        assertEquals(home.getString(R.string.tutorial1_en), texto(globo, R.id.textotutorial1));
        globo.findViewById(R.id.bEmpezarTuto).performClick();

        // Step 2 opens the menu. Step 3's back button returns to step 2, whose next button leads
        // to step 3 again.
        globo(R.id.bSiguienteTuto2).findViewById(R.id.bSiguienteTuto2).performClick();
        assertTrue(home.LayoutMenu.isShown());
        globo(R.id.bAtrasTuto3).findViewById(R.id.bAtrasTuto3).performClick();
        globo(R.id.bSiguienteTuto2).findViewById(R.id.bSiguienteTuto2).performClick();
        globo = globo(R.id.bSiguienteTuto3);
        // Step 3 expands the thematic-route list.
        assertTrue(((ExpandableLayout) home.findViewById(R.id.expandable_layout_tematico)).isExpanded());
        globo.findViewById(R.id.bSiguienteTuto3).performClick();

        globo = globo(R.id.bSiguienteTuto4);
        // Step 4 shows the navigation bar and collapses the thematic list again.
        assertTrue(home.findViewById(R.id.LayoutNavegacion).isShown());
        assertFalse(((ExpandableLayout) home.findViewById(R.id.expandable_layout_tematico)).isExpanded());
        globo.findViewById(R.id.bSiguienteTuto4).performClick();
        globo = globo(R.id.bSiguienteTuto5);
        // Step 5 shows the map.
        assertTrue(home.findViewById(R.id.LayoutMapa).isShown());
        globo.findViewById(R.id.bSiguienteTuto5).performClick();
        globo(R.id.bSiguienteTuto6).findViewById(R.id.bSiguienteTuto6).performClick();

        globo = globo(R.id.bSiguienteTuto7);
        // Step 7 is the last one: it shows the second options bar, and its forward button reads
        // Finish.
        assertTrue(home.LayoutOpciones2.isShown());
        assertEquals("Finish", texto(globo, R.id.bSiguienteTuto7));
        globo.findViewById(R.id.bSiguienteTuto7).performClick();
        // Finish closes the options bar, and the last balloon stops showing.
        Tour.waitFor("the options bar to close", () -> !home.LayoutOpciones2.isShown());
        assertFalse(ultimo().isShowing());
    }

    @Test
    public void skippedOnTheFirstRunItDoesNotShowOnTheNext() {
        Tour.tour();
        View globo = globo(R.id.bSaltarTuto);
        globo.findViewById(R.id.bSaltarTuto).performClick();
        // Skip dismisses the balloon and stores vertutorial as false.
        PopupWindow saltado = ultimo();
        assertFalse(saltado.isShowing());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE)
                .getBoolean("vertutorial", true));

        // A second splash and tour run in the same test read the stored preference. Two seconds of
        // looper time give any balloon the chance to appear.
        Tour.enter(Tour.splash());
        Tour.idle(2000);
        // The latest popup is still the skipped one, so no new balloon showed.
        assertSame(saltado, ultimo());
    }

    /** Balloon caps each text at its bare text width when it shows; the buttons' minWidth must hold the word. */
    @Test
    @Config(qualifiers = "w640dp-h360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyBalloonButtonShowsItsWordOnOneLineInBothLanguages() {
        // Each row holds one balloon's buttons. Its last id is the forward button, which globo
        // waits for and which the loop taps to reach the next balloon.
        int[][] pasos = {{R.id.bSaltarTuto, R.id.bEmpezarTuto}, {R.id.bSaltarTuto2, R.id.bSiguienteTuto2},
                {R.id.bSaltarTuto3, R.id.bAtrasTuto3, R.id.bSiguienteTuto3}, {R.id.bSaltarTuto4, R.id.bAtrasTuto4, R.id.bSiguienteTuto4},
                {R.id.bSaltarTuto5, R.id.bAtrasTuto5, R.id.bSiguienteTuto5}, {R.id.bSaltarTuto6, R.id.bAtrasTuto6, R.id.bSiguienteTuto6},
                {R.id.bAtrasTuto7, R.id.bSiguienteTuto7}};
        // Started by hand instead of through Tour.tour, because the language has to be stored
        // before each splash.
        Tour.startBackend();
        for (String idioma : new String[] {"es", "en"}) {
            // vertutorial is set back to true, so the tutorial shows again in the second language.
            RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
                    .putString("idioma", idioma).putBoolean("vertutorial", true).commit();
            Tour.enter(Tour.splash());
            for (int[] paso : pasos) {
                View globo = globo(paso[paso.length - 1]);
                for (int id : paso) {
                    TextView boton = globo.findViewById(id);
                    // A line count of one means the word did not wrap. The message gives the
                    // language, the text and the width, to locate a failing button.
                    assertTrue(idioma + " " + boton.getText() + " " + boton.getWidth() + " px wide",
                            boton.length() > 0 && boton.getLineCount() == 1);
                }
                // Uses Tour.tap, so the touch goes through the popup window's own root view.
                Tour.tap(globo.findViewById(paso[paso.length - 1]));
            }
        }
    }

    /**
     * Returns the popup window most recently shown in the application, whether it is still showing
     * or not.
     */
    private static PopupWindow ultimo() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Waits for the balloon that holds the given view and returns its content. */
    private static View globo(int id) {
        // The timeout message names the button by its resource entry name.
        Tour.waitFor("the balloon with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                () -> ultimo() != null && ultimo().isShowing() && ultimo().getContentView().findViewById(id) != null);
        return ultimo().getContentView();
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }
}
