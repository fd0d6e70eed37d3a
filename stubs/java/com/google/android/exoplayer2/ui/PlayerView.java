/* Stand-in for ExoPlayer, which is not served here (see README): the player's view; it shows no picture. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private SimpleExoPlayer player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        // The player is only stored, and unlike ExoPlayer's view no video or controls are shown.
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }
}
