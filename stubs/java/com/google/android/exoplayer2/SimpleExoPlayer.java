// Stand-in for ExoPlayer 2.9's SimpleExoPlayer (2.9 is not served): it keeps the media and the play
// state and decodes nothing. A PlayerView shows toString() after each change.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class SimpleExoPlayer {

    private final DefaultTrackSelector trackSelector;
    private ExtractorMediaSource mediaSource;
    private boolean playWhenReady;
    private Runnable listener;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        this.mediaSource = mediaSource;
        changed();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        changed();
    }

    /** Drops the media; the player is not used again. */
    public void release() {
        mediaSource = null;
        playWhenReady = false;
        changed();
    }

    /** Run after each change of media or play state (one listener: the PlayerView). */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        if (mediaSource == null) {
            return "no media";
        }
        return mediaSource + (playWhenReady ? " playing" : " paused");
    }

    private void changed() {
        if (listener != null) {
            listener.run();
        }
    }
}
