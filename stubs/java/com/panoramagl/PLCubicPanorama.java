// Stand-in for PanoramaGL's PLCubicPanorama (library not served by any registry): six face images,
// a camera and hotspots. Faces and hotspots may change from any thread, also while it is shown;
// the manager showing it is told so it redraws.
package com.panoramagl;

import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.hotspots.PLHotspot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PLCubicPanorama {

    private final PLCamera camera = new PLCamera();
    private final PLImage[] faces = new PLImage[PLCubeFaceOrientation.values().length];
    private final List<PLHotspot> hotspots = new CopyOnWriteArrayList<>();
    private volatile PLManager manager;

    public PLCamera getCamera() {
        return camera;
    }

    public void setImage(PLImage image, PLCubeFaceOrientation face) {
        synchronized (faces) {
            faces[face.ordinal()] = image;
        }
        changed();
    }

    public void addHotspot(PLHotspot hotspot) {
        hotspots.add(hotspot);
        changed();
    }

    public void removeAllHotspots() {
        hotspots.clear();
        changed();
    }

    PLImage getImage(PLCubeFaceOrientation face) {
        synchronized (faces) {
            return faces[face.ordinal()];
        }
    }

    List<PLHotspot> getHotspots() {
        return hotspots;
    }

    void setManager(PLManager manager) {
        this.manager = manager;
    }

    private void changed() {
        PLManager m = manager;
        if (m != null) {
            m.refresh(this);
        }
    }
}
