/*
 * Two small lookups: whether the device is online now, and where a text sits among a spinner's
 * entries.
 */
package com.jaltenor.statusvideo.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

public class NetworkUtils {

    /** True while the active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The position of the spinner entry equal to text, 0 when none is. */
    public static int getIndex(Spinner spinner, String text) {
        // Entries are compared by toString with an exact, case-sensitive match.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                return i;
            }
        }
        // 0 is also the fallback, so callers can't tell a match at the first entry from no match
        // at all.
        return 0;
    }
}
