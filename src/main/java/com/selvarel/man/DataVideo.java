package com.selvarel.man;

/**
 * Gson model of a video in one language: its thumbnail group and the video itself.
 */
public class DataVideo {
    GrupoImagenes image_group;
    Video video;
}
