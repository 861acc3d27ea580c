/*
 * One image entry in a group; the hotspot gallery reads only uri.
 */
package com.selvarel.man;

public class Imagenes{
	String uri;
	int id;
	int width;
	int height;
	long timestamp;
	TextoIdioma text;
	String tag;
}
