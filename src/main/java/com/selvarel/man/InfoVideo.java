/*
 * Per-language video data; FragHotspot picks es or en by language.
 */
package com.selvarel.man;

public class InfoVideo {
    DataVideo es;
    DataVideo en;
}
