/*
 * Builds one Retrofit instance with Gson conversion on first use, and returns that same instance
 * on every later call.
 */
package com.jaltenor.statusvideo.Helper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hands out the Retrofit client of the video server. Every server address of the app is built
 * from BASE_URL.
 */
public class ServiceLocator {
    /** The video server: the stand-in of stubs/server on this machine. */
    public static final String BASE_URL = "http://127.0.0.1:8081/";

    private static Retrofit retrofit;

    /**
     * synchronized, so two threads calling for the first time can't build two clients.
     */
    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            // baseUrl must end in '/', as BASE_URL does, or Retrofit rejects it. ApiService's
            // relative paths then resolve under it.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
