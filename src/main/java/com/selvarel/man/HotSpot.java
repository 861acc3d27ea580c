/*
 * Data holder for size, target nid, and start and end Posicion.
 */
package com.selvarel.man;

public class HotSpot{

	int size;
	int targetNid;
	Posicion endPosition;
	Posicion initialPosition;
}
