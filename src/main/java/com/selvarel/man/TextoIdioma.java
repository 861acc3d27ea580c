package com.selvarel.man;

/**
 * Pairs two strings, es and en, with one text for each language.
 */
public class TextoIdioma {
    String es;
    String en;
}
