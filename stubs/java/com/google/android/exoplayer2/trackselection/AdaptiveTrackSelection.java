/* Stand-in for ExoPlayer, which is not served here (see README): the adaptive track selection and its factory. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {
    public static class Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
