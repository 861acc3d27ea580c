package com.selvarel.man;

import java.util.List;

/**
 * Gson model of a level of the classroom hierarchy, with its colour and routes.
 */
public class Aula {
    String color;
    TextoIdioma title;
    List<Route> routes;
}
