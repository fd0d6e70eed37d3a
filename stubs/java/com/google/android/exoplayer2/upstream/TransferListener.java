/* Stand-in for ExoPlayer, which is not served here (see README): the transfer listener. */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
