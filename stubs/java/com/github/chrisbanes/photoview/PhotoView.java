// Stand-in for PhotoView 2.x's com.github.chrisbanes.photoview.PhotoView (2.x is not served): the
// served PhotoView 1.2.4 under its 2.x name.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 1.2.4 takes the taps on an image for its own gestures, so the click listener would
        // never hear them: a single tap is passed on to it.
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                performClick();
            }
        });
    }
}
