/*
 * Runs the app under Robolectric on a 640x360 dp xhdpi screen with native graphics. It goes
 * through the splash activity into HomeActivity, and for each of the two screens it writes a PNG
 * under target/screenshots and prints every visible text. It then prints the current panorama and
 * route.
 */
package com.selvarel.man;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire's default includes skip the name): "starts the app" with the backend
 * stand-in, enters the tour, saves a screenshot of each screen to target/ and prints their texts.
 * Run by {@link RunApp#main}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Tour.startBackend();
        MainActivity splash = Tour.splash();
        show("splash", splash.getWindow().getDecorView());
        HomeActivity home = Tour.enter(splash).get();
        // Idles before the capture so the tour's pending work can run and be drawn.
        Tour.idle(500);
        show("tour", home.getWindow().getDecorView());
        System.out.println("   panorama " + home.panorama_actual + " of the route " + home.recorrido);
    }

    private static void show(String name, View root) throws Exception {
        // The bitmap takes the root view's laid-out size, so the view must already be measured; a
        // width or height of zero makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White underneath, so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File out = new File("target/screenshots/" + name + ".png");
        // mkdirs creates the folder on first use, and its result is ignored, so a folder that
        // already exists is fine.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== " + name + ": " + out.getPath());
        texts(root);
    }

    private static void texts(View v) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole, children included.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so the texts print in view-tree order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
