// Stand-in for PanoramaGL's ActionPLHotspot (library not served by any registry): a hotspot whose
// tap calls its listener with its identifier.
package com.panoramagl.hotspots;

import com.panoramagl.PLImage;

public class ActionPLHotspot extends PLHotspot {

    private final HotSpotListener listener;

    public ActionPLHotspot(HotSpotListener listener, long identifier, PLImage image, float atv, float ath, float width, float height) {
        super(identifier, image, atv, ath, width, height);
        this.listener = listener;
    }

    @Override
    public void onClick() {
        listener.onHotspotClick(getIdentifier());
    }
}
