package com.selvarel.man;

/**
 * Gson model of an arrow of a panorama: where it stands and how its image is turned, in degrees.
 */
public class DatosPosicion {
    Posicion position;
    double rotation;
}
