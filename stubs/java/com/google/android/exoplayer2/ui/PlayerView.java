/* Stand-in for ExoPlayer, which is not served here (see README): the player's view; it shows no picture. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.af;

public class PlayerView extends FrameLayout {
    private af player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(af player) {
        this.player = player;
    }

    public af getPlayer() {
        return player;
    }
}
