// Stand-in for PanoramaGL's PLHotspot (library not served by any registry): an image placed at a
// direction of the panorama. The stand-in PLManager shows it as a marker and clicks it when a tap lifts on it.
package com.panoramagl.hotspots;

import com.panoramagl.PLImage;

public class PLHotspot {

    private final long identifier;
    private final PLImage image;
    private final float width;
    private final float height;
    private float x;
    private float y;
    private float z;

    /**
     * atv is the pitch and ath the yaw (degrees) of the hotspot; width and height are its size as
     * a fraction of the panorama.
     */
    public PLHotspot(long identifier, PLImage image, float atv, float ath, float width, float height) {
        this.identifier = identifier;
        this.image = image;
        this.width = width;
        this.height = height;
        // A point of the unit sphere; PLManager turns it back into the same pitch and yaw.
        double pitch = Math.toRadians(atv);
        double yaw = Math.toRadians(ath);
        setPosition((float) (-Math.cos(pitch) * Math.sin(yaw)), (float) Math.sin(pitch), (float) (Math.cos(pitch) * Math.cos(yaw)));
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public long getIdentifier() {
        return identifier;
    }

    public PLImage getImage() {
        return image;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Called when its marker is tapped; a plain hotspot does nothing. */
    public void onClick() {
    }
}
