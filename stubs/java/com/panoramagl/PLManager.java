// Stand-in for PanoramaGL's PLManager, the OpenGL panorama viewer (library not served by any
// registry). Nothing is drawn in 3D: the shown panorama's front face fills the container and each
// hotspot is a small marker (its own image, tag = the PLHotspot) placed by a plain projection from
// the camera's pitch and yaw. As in the viewer, the markers take no touch of their own: the activity
// gets every touch and hands it to onTouchEvent, which clicks the hotspot whose marker the finger
// lifts on. Views are touched on the main thread only.
package com.panoramagl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.transitions.PLTransitionBlend;

import java.util.ArrayList;
import java.util.List;

public class PLManager {

    /** Degrees of the panorama across the container's width (one cube face). */
    private static final float FOV = 90f;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PanoramaView view;
    private volatile PLCubicPanorama panorama;
    private boolean created;
    private boolean resumed;
    private boolean acceleratedTouchScrolling;

    public PLManager(Context context) {
        this.context = context;
    }

    public void setContentView(ViewGroup contentView) {
        view = new PanoramaView(context);
        contentView.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAcceleratedTouchScrollingEnabled(boolean enabled) {
        acceleratedTouchScrolling = enabled;
    }

    public void onCreate() {
        created = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        created = false;
        resumed = false;
    }

    public PLCubicPanorama getPanorama() {
        return panorama;
    }

    /** Shows the panorama at once (no blend). */
    public void startTransition(PLTransitionBlend transition, PLCubicPanorama newPanorama) {
        PLCubicPanorama old = panorama;
        if (old != null && old != newPanorama) {
            old.setManager(null);
        }
        newPanorama.setManager(this);
        panorama = newPanorama;
        refresh(newPanorama);
    }

    public boolean isValidForTouch() {
        return panorama != null && created && resumed;
    }

    /**
     * Takes the event when a panorama is shown and the manager is resumed; it does not turn the view.
     * A finger lifted on a marker (the event's coordinates are the activity window's) clicks its hotspot.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!isValidForTouch()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && view != null) {
            int[] at = new int[2];
            for (int i = view.getChildCount() - 1; i >= 1; i--) {
                View marker = view.getChildAt(i);
                marker.getLocationInWindow(at);
                if (new Rect(at[0], at[1], at[0] + marker.getWidth(), at[1] + marker.getHeight()).contains((int) event.getX(), (int) event.getY())) {
                    ((PLHotspot) marker.getTag()).onClick();
                    break;
                }
            }
        }
        return true;
    }

    /** Redraws p, on the main thread, if it is still the one shown. */
    void refresh(final PLCubicPanorama p) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (p == panorama && view != null) {
                    view.show(p);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** The front face (child 0) under the hotspot markers (the other children). */
    private static class PanoramaView extends FrameLayout {

        private final ImageView face;
        private PLCamera camera;

        PanoramaView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            face = new ImageView(context);
            face.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(face, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        void show(PLCubicPanorama p) {
            camera = p.getCamera();
            PLImage front = p.getImage(PLCubeFaceOrientation.PLCubeFaceOrientationFront);
            face.setImageBitmap(front != null ? front.getBitmap() : null);
            removeViews(1, getChildCount() - 1);
            float density = getResources().getDisplayMetrics().density;
            for (PLHotspot h : p.getHotspots()) {
                ImageView marker = new ImageView(getContext());
                marker.setImageBitmap(h.getImage().getBitmap());
                marker.setScaleType(ImageView.ScaleType.FIT_CENTER);
                marker.setTag(h);
                // 32dp for the POI markers (width 0.012 or 0.02), 40dp for the arrows (0.025).
                int side = Math.round(Math.max(32f, 1600f * h.getWidth()) * density);
                addView(marker, new LayoutParams(side, side));
            }
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int w = right - left;
            int h = bottom - top;
            float pxPerDegree = w / FOV;
            List<Rect> placed = new ArrayList<>();
            for (int i = 1; i < getChildCount(); i++) {
                View marker = getChildAt(i);
                PLHotspot hs = (PLHotspot) marker.getTag();
                int side = marker.getMeasuredWidth();
                float dYaw = 0;
                float dPitch = 0;
                double r = Math.sqrt(hs.getX() * hs.getX() + hs.getY() * hs.getY() + hs.getZ() * hs.getZ());
                if (r > 0 && camera != null) {
                    double pitch = Math.toDegrees(Math.asin(hs.getY() / r));
                    double yaw = -Math.toDegrees(Math.atan2(hs.getX(), hs.getZ()));
                    dYaw = (float) ((((yaw - camera.getYaw()) % 360) + 540) % 360 - 180);
                    dPitch = (float) (pitch - camera.getPitch());
                }
                int x = clamp(Math.round(w / 2f + dYaw * pxPerDegree - side / 2f), w - side);
                int y = clamp(Math.round(h / 2f - dPitch * pxPerDegree - side / 2f), h - side);
                // A marker that would cover one already placed moves down by its size (wrapping
                // to the next column), so that markers clamped to an edge stay apart.
                Rect rect = new Rect(x, y, x + side, y + side);
                for (int tries = 0; overlaps(rect, placed) && tries < getChildCount(); tries++) {
                    y += side;
                    if (y > h - side) {
                        y = 0;
                        x = x + side > w - side ? 0 : x + side;
                    }
                    rect.set(x, y, x + side, y + side);
                }
                placed.add(rect);
                marker.layout(x, y, x + side, y + side);
            }
        }

        private static int clamp(int value, int max) {
            return Math.max(0, Math.min(value, Math.max(0, max)));
        }

        private static boolean overlaps(Rect rect, List<Rect> placed) {
            for (Rect other : placed) {
                if (Rect.intersects(rect, other)) {
                    return true;
                }
            }
            return false;
        }
    }
}
