/*
 * A plain holder filled through setters. Fields stay null or 0 until they are set.
 */
package com.jaltenor.statusvideo.model;

/** A picked media file: its path, name and length. */
public class VideoInfo {
    private String filePath;
    private String fileName;
    /**
     * duration holds text and durationSeconds a whole number. They are set separately, so keeping
     * them in step is the caller's job.
     */
    private String duration;
    private int durationSeconds;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }
}
