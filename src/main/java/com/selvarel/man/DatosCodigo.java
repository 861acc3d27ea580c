package com.selvarel.man;

import java.util.List;

/**
 * Gson model of one entry of a code route: the panorama id and the POI nids it shows.
 */
public class DatosCodigo {
    String id;
    List<Integer> poies;
}
