package com.selvarel.man;

import java.util.List;

/**
 * Gson model of a subsection of a navigation item; the panorama lists hold integers.
 */
public class Children {
    TextoIdioma title;
    boolean visible;
    List<Integer> free_panoramas;
    List<Integer> route_panoramas;
    List<Integer> panoramas;
}
