/*
 * Plain image group that MainActivity parses from JSON: title, targetNid, column, images.
 */
package com.selvarel.man;

import java.util.List;

public class PlainImages {
    int nid;
    TextoIdioma title;
    long timestamp;
    int targetNid;
    int column;
    List<Imagenes> images;
}
