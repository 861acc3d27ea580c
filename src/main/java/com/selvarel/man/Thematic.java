package com.selvarel.man;

import java.util.List;

/**
 * Holds a thematic group: localized title, color, thumbnail and an integer list of panoramas.
 */
public class Thematic {
    int nid;
    TextoIdioma title;
    long timestamp;
    String color;
    String thumbnail;
    List<Integer> panoramas;
}
