/*
 * Panorama record that MainActivity parses from backend JSON: start/end position and rotation,
 * images, hotspots.
 */
package com.selvarel.man;

import java.util.List;

public class Panorama {
    int nid;
    TextoIdioma title;
    long timestamp;
    DatosPosicion startPosition;
    DatosRotacion startRotation;
    DatosPosicion endPosition;
    DatosRotacion endRotation;
    List<Imagenes> images;
    List<HotSpot> hotspots;

}
