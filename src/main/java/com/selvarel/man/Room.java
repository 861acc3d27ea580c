package com.selvarel.man;

import java.util.List;

/**
 * Holds a room with number and color, plus three integer lists: panoramas, free_panoramas and
 * route_panoramas.
 */
public class Room {
    int nid;
    TextoIdioma title;
    long timestamp;
    int number;
    String color;
    List<Integer> panoramas;
    List<Integer> free_panoramas;
    List<Integer> route_panoramas;
}
