/* Stand-in for ExoPlayer, which is not served here (see README): a playback error. */
package com.google.android.exoplayer2;

/**
 * Unlike ExoPlayer's, this extends no exception type, so it cannot be thrown.
 */
public class ExoPlaybackException {
}
