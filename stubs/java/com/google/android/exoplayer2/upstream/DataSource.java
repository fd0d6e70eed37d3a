/* Stand-in for ExoPlayer, which is not served here (see README): the data source and its factory. */
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
