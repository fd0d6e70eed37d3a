/*
 * Wraps libffmpeg's singleton. load() puts the binary in place and execute() runs an argument
 * array; libffmpeg needs the binary loaded before it can run a command. Every result goes to the
 * one EngineListener set last. The listener is read when each callback fires, not when the run
 * starts, so setting a new listener during a run sends the remaining events to it.
 */
package com.jaltenor.statusvideo.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

/**
 * Runs ffmpeg through libffmpeg and hands each of its callbacks to the listener set last.
 */
public class FFmpegRunner {
    private static FFmpegRunner instance;

    private final Context context;
    /**
     * Starts as a listener that does nothing, so callbacks that fire before setListener are
     * dropped instead of failing on null.
     */
    private EngineListener listener = new EngineListener();

    private FFmpegRunner(Context context) {
        this.context = context;
    }

    /** One runner per application. */
    public static synchronized FFmpegRunner getInstance(Context context) {
        // Holds only the application context, so the singleton keeps no activity alive.
        Context app = context.getApplicationContext();
        // A different application context replaces the runner, and with it the listener that was
        // set on the old one.
        if (instance == null || instance.context != app) {
            instance = new FFmpegRunner(app);
        }
        return instance;
    }

    public FFmpegRunner setListener(EngineListener listener) {
        // Passing null makes the next callback throw NullPointerException.
        this.listener = listener;
        return this;
    }

    /** Loads the ffmpeg binary; onLoaded once it is there, onError on a device it can't run on. */
    public void load() {
        try {
            // The result of the load comes back later through this handler.
            FFmpeg.getInstance(context).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    listener.onLoaded();
                }

                @Override
                public void onFailure() {
                    // A failed load also reaches onError, as FFmpegNotSupportedException, so
                    // screens handle an unsupported device and a failed load in one place.
                    listener.onError(new FFmpegNotSupportedException("ffmpeg could not be loaded"));
                }
            });
        } catch (FFmpegNotSupportedException e) {
            listener.onError(e);
        }
    }

    public void execute(String[] cmd) {
        try {
            // The handler's events come in this order: onStart, any number of onProgress,
            // onSuccess or onFailure, then onFinish.
            FFmpeg.getInstance(context).execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(String message) {
                    listener.onProgress(message);
                }

                @Override
                public void onSuccess(String message) {
                    listener.onSuccess(message);
                }

                @Override
                public void onFailure(String message) {
                    listener.onFailure(message);
                }

                @Override
                public void onFinish() {
                    listener.onFinish();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Only one command runs at a time. A second execute during a run goes only to onError
            // and never reaches onStart or onFinish.
            listener.onError(e);
        }
    }
}
