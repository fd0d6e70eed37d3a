package com.jaltenor.statusvideo.callback;

/**
 * Callback with no arguments, called when some work has finished.
 */
public interface CompletionCallback {
    void onComplete();
}
