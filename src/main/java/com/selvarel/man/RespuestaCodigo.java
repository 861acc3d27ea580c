package com.selvarel.man;

import java.util.List;

/**
 * Holds a code, a center, a localized title and a list of DatosCodigo entries.
 */
public class RespuestaCodigo {
    String code;
    String center;
    TextoIdioma title;
    List<DatosCodigo> data;
}
