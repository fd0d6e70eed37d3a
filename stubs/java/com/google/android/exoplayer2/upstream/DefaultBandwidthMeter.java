/* Stand-in for ExoPlayer, which is not served here (see README): the default bandwidth meter. */
package com.google.android.exoplayer2.k;

public class k implements d_2, t {
}
