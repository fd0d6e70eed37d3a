/* Stand-in for ExoPlayer, which is not served here (see README): the MP4 extractor, of which the media source takes the factory. */
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class Mp4Extractor {
    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
    };
}
