/* Stand-in for ExoPlayer, which is not served here (see README): the player interface and its event listener. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.h.p;
import com.google.android.exoplayer2.j.g;

public interface i_2 {
    /** The events a player reports; the state values are 1 idle, 2 buffering, 3 ready, 4 ended. */
    interface a_2 {
        void a(ag timeline, Object manifest, int reason);

        void a(p trackGroups, g trackSelections);

        void a();

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        void a(h_2 error);

        void a(w parameters);

        void b(int reason);

        void b(boolean enabled);

        void a_(int reason);
    }
}
