/* Stand-in for ExoPlayer, which is not served here (see README): the bandwidth meter. */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
