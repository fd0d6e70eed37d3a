/*
 * Extends HeaderCardAdapter with a way to move the chip highlight back to the first chip. The
 * highlight is kept in the inherited selected flags.
 */
package com.jaltenor.statusvideo.a;

import android.app.Activity;

import java.util.List;

/**
 * The decade chip row: a HeaderCardAdapter whose highlight can be put back on the first chip.
 */
public class DecadeAdapter extends HeaderCardAdapter {

    public DecadeAdapter(Activity activity, List<String> items) {
        super(activity, items);
    }

    /** With true, only the first chip is highlighted again; the caller rebinds the rows. */
    public void setSelectionReset(boolean reset) {
        // false, or a row with no chips, changes nothing. The fresh array clears every other flag
        // before the first is set.
        if (reset && selected.length > 0) {
            selected = new boolean[selected.length];
            selected[0] = true;
        }
    }
}
