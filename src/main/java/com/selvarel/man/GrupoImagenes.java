/*
 * Image group parsed by Gson; FragHotspot reads the image at index 1.
 */
package com.selvarel.man;

import java.util.List;

public class GrupoImagenes{
	List<Imagenes> images;
}
