package com.selvarel.man;

import java.util.List;

/**
 * Route node with localized title, subject and course, a visibility flag and keywords; childs
 * nests routes into a tree.
 */
public class Route {
    String id;
    TextoIdioma title;
    TextoIdioma subject;
    TextoIdioma course;
    boolean is_visible;
    List<String> keywords;
    List<Route> childs;
}
