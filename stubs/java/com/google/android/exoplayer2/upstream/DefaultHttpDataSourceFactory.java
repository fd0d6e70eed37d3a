/* Stand-in for ExoPlayer, which is not served here (see README): the HTTP data source factory, with its request headers. */
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final Map<String, String> properties = new HashMap<>();

    /**
     * Every argument is ignored, while ExoPlayer's factory uses them for its connections.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    }

    public void setDefaultRequestProperty(String name, String value) {
        properties.put(name, value);
    }
}
