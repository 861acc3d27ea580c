package com.selvarel.man;

/**
 * Holds three float coordinates x, y and z, with no behaviour.
 */
public class Posicion {
    float x;
    float y;
    float z;

}
