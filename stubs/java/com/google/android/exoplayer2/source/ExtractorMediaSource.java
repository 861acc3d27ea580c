// Stand-in for ExoPlayer 2.9's ExtractorMediaSource (2.9 is not served; later versions dropped it):
// the media's address.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class ExtractorMediaSource {

    /** Events of the source; VideoActivity passes none. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultHttpDataSourceFactory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;

    public ExtractorMediaSource(Uri uri, DefaultHttpDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }
}
