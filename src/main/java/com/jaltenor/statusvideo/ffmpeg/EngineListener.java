/*
 * A base class with empty hooks, so a screen overrides only the ones it needs. FFmpegRunner calls
 * onLoaded and onError, and forwards the run events from start to finish.
 */
package com.jaltenor.statusvideo.ffmpeg;

/** The callbacks of an ffmpeg run; each does nothing unless a screen overrides it. */
public class EngineListener {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }

    public void onError(Exception e) {
    }

    public void onLoaded() {
    }

    public void onCancel() {
    }

    public void onStepStart(String message) {
    }

    public void onStepFinish(String message) {
    }
}
