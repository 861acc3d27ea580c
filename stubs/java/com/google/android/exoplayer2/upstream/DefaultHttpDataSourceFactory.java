// Stand-in for ExoPlayer 2.9's DefaultHttpDataSourceFactory (2.9 is not served): nothing is fetched.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }
}
