/* Stand-in for ExoPlayer, which is not served here (see README): the adaptive track selection and its factory. */
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.k.d_2;

public class a_2 {
    public static class a_3 {
        public a_3(d_2 bandwidthMeter) {
        }
    }
}
