/* Stand-in for ExoPlayer, which is not served here (see README): the playback parameters. */
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
