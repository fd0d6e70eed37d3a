/*
 * A MediaController subclass whose only constructor takes the context; everything else is the
 * platform's behaviour.
 */
package com.jaltenor.statusvideo.Helper;

import android.content.Context;
import android.widget.MediaController;

/** The trim screen's media controller. */
public class TrimMediaController extends MediaController {
    public TrimMediaController(Context context) {
        super(context);
    }
}
