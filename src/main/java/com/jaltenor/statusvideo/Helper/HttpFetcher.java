/*
 * Runs blocking GET requests on one OkHttp client shared by every instance, and turns each kind of
 * failure into null.
 */
package com.jaltenor.statusvideo.Helper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpFetcher {
    private static final OkHttpClient client = new OkHttpClient();

    /** The body of a GET of url as text, null when it fails. */
    public String fetch(String url) {
        // execute() blocks, so this must not run on the main thread. The try block closes the
        // response, and a malformed url throws IllegalArgumentException from the builder, which is
        // caught below.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
