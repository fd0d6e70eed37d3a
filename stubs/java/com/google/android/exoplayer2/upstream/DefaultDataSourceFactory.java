/* Stand-in for ExoPlayer, which is not served here (see README): the default data source factory. */
package com.google.android.exoplayer2.k;

import android.content.Context;

public class m implements g.a_2 {
    public m(Context context, String userAgent, t listener) {
    }
}
