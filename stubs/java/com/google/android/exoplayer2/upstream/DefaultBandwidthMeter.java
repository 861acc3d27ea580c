// Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter (2.9 is not served): nothing is measured.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
