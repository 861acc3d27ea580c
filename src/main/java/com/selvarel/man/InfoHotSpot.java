/*
 * Hotspot record that Gson parses from the JSON given to FragHotspot.
 */
package com.selvarel.man;

import java.util.List;

public class InfoHotSpot{
	int type;
	int nid;
	TextoIdioma title;
	int elementType;
	String url;
	TextoIdioma description;
	List<InfoVideo> videos;
	List<GrupoImagenes> image_groups;
	long timestamp;
}
