/* Stand-in for ExoPlayer, which is not served here (see README): the player factory. */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        // Both arguments are ignored, while ExoPlayer's factory builds the player with them.
        return new SimpleExoPlayer();
    }
}
