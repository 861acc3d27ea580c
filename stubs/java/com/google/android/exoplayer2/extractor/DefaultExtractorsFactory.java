// Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory (2.9 is not served): nothing is extracted.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
