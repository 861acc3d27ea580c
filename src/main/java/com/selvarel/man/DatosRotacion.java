package com.selvarel.man;

/**
 * Gson model of the direction the camera faces when a panorama opens.
 */
public class DatosRotacion {
    Posicion rotation;
}
