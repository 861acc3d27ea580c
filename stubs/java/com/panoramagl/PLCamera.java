// Stand-in for PanoramaGL's camera (library not served by any registry): where the panorama looks.
// The stand-in PLManager places the hotspot markers from pitch and yaw; the rest is only kept.
package com.panoramagl;

public class PLCamera {

    private volatile float pitch;
    private volatile float yaw;
    private volatile float zoomFactor;
    private volatile float fovMin;
    private volatile float fovMax;
    private volatile float rotationSensitivity;

    /** Angles in degrees. There is no animation, so animated is ignored. */
    public void lookAtAndZoomFactor(float pitch, float yaw, float zoomFactor, boolean animated) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.zoomFactor = zoomFactor;
    }

    public void setFovMin(float fovMin) {
        this.fovMin = fovMin;
    }

    public void setFovMax(float fovMax) {
        this.fovMax = fovMax;
    }

    public void setRotationSensitivity(float rotationSensitivity) {
        this.rotationSensitivity = rotationSensitivity;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }
}
