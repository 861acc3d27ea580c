// Stand-in for PanoramaGL's PLImage (library not served by any registry): a bitmap wrapper.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

    private final Bitmap bitmap;

    public PLImage(Bitmap bitmap) {
        this(bitmap, true);
    }

    /** With copy the bitmap is duplicated, so the caller may recycle or change its own. */
    public PLImage(Bitmap bitmap, boolean copy) {
        if (copy) {
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            this.bitmap = bitmap.copy(config, false);
        } else {
            this.bitmap = bitmap;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
