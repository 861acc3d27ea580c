// Stand-in for com.devs.vectorchildfinder (not served): puts a vector drawable on an ImageView and
// finds its paths by name so that they can be recoloured.
package com.devs.vectorchildfinder;

import android.content.Context;
import android.widget.ImageView;

public class VectorChildFinder {

    private final VectorDrawableCompat drawable;

    public VectorChildFinder(Context context, int vectorRes, ImageView imageView) {
        drawable = VectorDrawableCompat.create(context.getResources(), vectorRes);
        imageView.setImageDrawable(drawable);
    }

    /** The path whose android:name is name, or null when there is none. */
    public VectorDrawableCompat.VFullPath findPathByName(String name) {
        return drawable.findPath(name);
    }
}
