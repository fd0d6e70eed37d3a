/* Stand-in for ExoPlayer, which is not served here (see README): the media source of a stream's address. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource {
    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        // Only the address is kept, and every other argument is ignored.
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
