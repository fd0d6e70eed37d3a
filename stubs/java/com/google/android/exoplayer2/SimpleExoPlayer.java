/* Stand-in for ExoPlayer, which is not served here (see README): the player. It renders nothing; it keeps its source, play-when-ready, window and position and reports the states it goes through. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExtractorMediaSource source;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int window;
    private long position;
    private boolean released;

    /** Keeps the source, then reports buffering and ready, as a real player does later. */
    public void prepare(ExtractorMediaSource source, boolean resetPosition, boolean resetState) {
        // resetState is ignored here, unlike in ExoPlayer.
        this.source = source;
        if (resetPosition) {
            window = 0;
            position = 0;
        }
        handler.post(() -> setState(STATE_BUFFERING));
        handler.post(() -> setState(STATE_READY));
    }

    /** What a renderer does when the stream runs out: the state becomes ended. */
    public void endPlayback() {
        setState(STATE_ENDED);
    }

    public ExtractorMediaSource getSource() {
        return source;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public void seekTo(int window, long position) {
        // Only the target is stored, and no seek event follows, unlike ExoPlayer, which reports
        // onSeekProcessed.
        this.window = window;
        this.position = position;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        released = true;
        listeners.clear();
    }

    public int getCurrentWindowIndex() {
        return window;
    }

    public long getCurrentPosition() {
        // Stays where seekTo or prepare left it, since nothing advances it during playback, unlike
        // ExoPlayer's position.
        return position;
    }

    private void setState(int newState) {
        if (released || newState == state) {
            return;
        }
        state = newState;
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
