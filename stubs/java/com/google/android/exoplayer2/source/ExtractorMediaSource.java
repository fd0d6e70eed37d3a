/* Stand-in for ExoPlayer, which is not served here (see README): the media source of a stream's address. */
package com.google.android.exoplayer2.h;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.e.a.e;
import com.google.android.exoplayer2.k.o;

public class f {
    private final Uri uri;

    public f(Uri uri, o dataSourceFactory, e extractors, Handler handler, Object listener) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
