/*
 * Each extension includes its dot, so callers append it directly to a base path.
 */
package com.jaltenor.statusvideo.ffmpeg;

/** Output formats, as the extension appended to a file name. */
public class MediaFormat {
    public static final String MP4 = ".mp4";
}
