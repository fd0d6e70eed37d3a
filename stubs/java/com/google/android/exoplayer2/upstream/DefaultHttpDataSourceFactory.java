/* Stand-in for ExoPlayer, which is not served here (see README): the HTTP data source factory, with its request headers. */
package com.google.android.exoplayer2.k;

import java.util.HashMap;
import java.util.Map;

public class o implements g.a_2 {
    private final Map<String, String> properties = new HashMap<>();

    public o(String userAgent, t listener, int connectTimeout, int readTimeout, boolean allowCrossProtocolRedirects) {
    }

    /** setDefaultRequestProperty */
    public void a(String name, String value) {
        properties.put(name, value);
    }
}
