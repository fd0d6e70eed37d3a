/* Stand-in for ExoPlayer, which is not served here (see README): the track selections. */
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
