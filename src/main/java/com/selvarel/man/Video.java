package com.selvarel.man;

/**
 * Holds a video entry with an integer id, a uri string and a timestamp.
 */
public class Video {
    int id;
    String uri;
    long timestamp;
}
