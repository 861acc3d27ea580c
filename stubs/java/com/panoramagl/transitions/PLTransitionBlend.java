// Stand-in for PanoramaGL's PLTransitionBlend (library not served by any registry). The stand-in
// PLManager shows the new panorama at once, so the duration is only kept.
package com.panoramagl.transitions;

public class PLTransitionBlend {

    private final float duration;

    public PLTransitionBlend(float duration) {
        this.duration = duration;
    }
}
