/* Stand-in for ExoPlayer, which is not served here (see README): the default bandwidth meter. */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
