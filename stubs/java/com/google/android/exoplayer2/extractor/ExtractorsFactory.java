/* Stand-in for ExoPlayer, which is not served here (see README): a factory of the extractors a media source reads with. */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
