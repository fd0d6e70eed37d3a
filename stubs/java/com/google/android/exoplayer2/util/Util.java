/* Stand-in for ExoPlayer, which is not served here (see README): the user agent helper. */
package com.google.android.exoplayer2.l;

import android.content.Context;

public class y {
    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux; Android " + android.os.Build.VERSION.RELEASE + ")";
    }
}
