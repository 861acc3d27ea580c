// Stand-in for PanoramaGL's HotSpotListener (library not served by any registry).
package com.panoramagl.hotspots;

public interface HotSpotListener {
    void onHotspotClick(long identifier);
}
