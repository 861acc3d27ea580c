/*
 * Holds one navigation entry: nid, localized title, timestamp and its children list.
 */
package com.selvarel.man;

import java.util.List;

public class Navigation {
    int nid;
    TextoIdioma title;
    long timestamp;
    List<Children> children;

}
