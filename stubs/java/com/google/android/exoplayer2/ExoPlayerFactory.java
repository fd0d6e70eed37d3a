/* Stand-in for ExoPlayer, which is not served here (see README): the player factory. */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.j.c_2;

public class j_2 {
    public static af a(Context context, c_2 trackSelector) {
        return new af();
    }
}
