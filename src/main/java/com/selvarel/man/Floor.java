package com.selvarel.man;

import java.util.List;

/**
 * Gson model of a floor of the guide; code holds the floor number as text.
 */
public class Floor {
    String code;
    List<Room> rooms;
}
