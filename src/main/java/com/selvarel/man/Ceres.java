package com.selvarel.man;

import java.util.List;

/**
 * Gson model of a showcase entry: its Ceres address and the POI nids it belongs to.
 */
public class Ceres {
    String url;
    List<Integer> children;
}
