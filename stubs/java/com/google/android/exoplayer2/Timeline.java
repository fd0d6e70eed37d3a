/* Stand-in for ExoPlayer, which is not served here (see README): the timeline and its window. */
package com.google.android.exoplayer2;

public class Timeline {
    public static class Window {
    }
}
