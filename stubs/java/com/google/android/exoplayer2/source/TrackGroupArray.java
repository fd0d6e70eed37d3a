/* Stand-in for ExoPlayer, which is not served here (see README): the track groups. */
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
