/*
 * Robolectric tests of the info panel that bInfo opens in HomeActivity. Online, each link starts
 * an ACTION_VIEW intent for its web address, and the close button hides the layout and removes the
 * fragment. Offline, a link starts nothing and shows a snackbar with the no-connection text.
 */
package com.selvarel.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info panel and its two links. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @After
    public void stopBackend() {
        Tour.stopBackend();
    }

    @Test
    public void theLinksOpenCustomTabsAndCloseHidesThePanel() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        View info = abre(home);
        info.findViewById(R.id.textowebMan).performClick();
        assertEquals("http://www.man.es", pagina(home));
        info.findViewById(R.id.textowebSamsung).performClick();
        assertEquals("https://www.samsung.com", pagina(home));

        info.findViewById(R.id.bCerrarInfo).performClick();
        Tour.waitFor("the info panel closed", () -> home.findViewById(R.id.LayoutInfo).getVisibility() == View.GONE
                && home.getSupportFragmentManager().findFragmentByTag("fragment") == null);
    }

    @Test
    public void offlineTheLinksShowTheNoConnectionNotice() {
        Tour.skipTutorial();
        HomeActivity home = Tour.tour();
        View info = abre(home);
        // Connectivity is cut after the panel is open, so only the link click finds the network
        // gone.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        info.findViewById(R.id.textowebMan).performClick();
        // getNextStartedActivity returns null when no activity was started.
        assertNull(shadowOf(home).getNextStartedActivity());
        // The snackbar appears later than the click, so its text view is waited for before it is
        // read.
        Tour.waitFor("the notice", () -> home.findViewById(R.id.snackbar_text) != null);
        assertEquals(home.getString(R.string.sininternet_en),
                ((TextView) home.findViewById(R.id.snackbar_text)).getText().toString());
    }

    private static View abre(HomeActivity home) {
        home.findViewById(R.id.bInfo).performClick();
        // LayoutCompletoInfo appearing marks the panel's content as present; the outer LayoutInfo
        // is returned, and it holds the links and the close button.
        Tour.waitFor("the info panel", () -> home.findViewById(R.id.LayoutCompletoInfo) != null);
        return home.findViewById(R.id.LayoutInfo);
    }

    private static String pagina(HomeActivity home) {
        // getNextStartedActivity also removes the intent from the shadow's queue, so each call
        // reads the next intent started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
