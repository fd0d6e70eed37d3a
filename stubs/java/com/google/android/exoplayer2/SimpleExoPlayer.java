/* Stand-in for ExoPlayer, which is not served here (see README): the player. It renders nothing; it keeps its source, play-when-ready, window and position and reports the states it goes through. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.h.f;

import java.util.ArrayList;
import java.util.List;

public class af implements i_2 {
    private final List<i_2.a_2> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private f source;
    private boolean playWhenReady;
    private int state = 1;
    private int window;
    private long position;
    private boolean released;

    /** prepare: keeps the source, then reports buffering and ready, as a real player does later. */
    public void a(f source, boolean resetPosition, boolean resetState) {
        this.source = source;
        if (resetPosition) {
            window = 0;
            position = 0;
        }
        handler.post(() -> setState(2));
        handler.post(() -> setState(3));
    }

    /** What a renderer does when the stream runs out: the state becomes ended. */
    public void endPlayback() {
        setState(4);
    }

    public f getSource() {
        return source;
    }

    public void a(i_2.a_2 listener) {
        listeners.add(listener);
    }

    /** setPlayWhenReady */
    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (i_2.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(playWhenReady, state);
        }
    }

    /** seekTo */
    public void a(int window, long position) {
        this.window = window;
        this.position = position;
    }

    /** getPlaybackState */
    public int c() {
        return state;
    }

    /** getPlayWhenReady */
    public boolean e() {
        return playWhenReady;
    }

    /** release */
    public void i() {
        released = true;
        listeners.clear();
    }

    /** getCurrentWindowIndex */
    public int k() {
        return window;
    }

    /** getCurrentPosition */
    public long o() {
        return position;
    }

    private void setState(int newState) {
        if (released || newState == state) {
            return;
        }
        state = newState;
        for (i_2.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(playWhenReady, state);
        }
    }
}
