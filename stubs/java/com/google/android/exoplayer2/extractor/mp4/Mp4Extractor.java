/* Stand-in for ExoPlayer, which is not served here (see README): the extractors factory of the media source. */
package com.google.android.exoplayer2.e.a;

public class e {
    public static final e a = new e();
}
