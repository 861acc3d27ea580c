/*
 * Holds the list of Aula entries under the key data.
 */
package com.selvarel.man;

import java.util.List;

public class JerarquiaAula{
	List<Aula> data;
}
