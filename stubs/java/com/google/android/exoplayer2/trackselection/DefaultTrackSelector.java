/* Stand-in for ExoPlayer, which is not served here (see README): the track selector. */
package com.google.android.exoplayer2.j;

public class c_2 {
    public c_2(a_2.a_3 factory) {
    }
}
