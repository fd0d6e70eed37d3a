/*
 * Constants the video maker shares: the square slide size, and the folder where audio is copied
 * before ffmpeg's concat list names it.
 */
package com.jaltenor.statusvideo.Helper;

import java.io.File;

public class MediaConfig {
    /** The video maker's square 720:720 slideshow. */
    public static final int IMAGE_WIDTH = 720;
    public static final int IMAGE_HEIGHT = 720;
    /** Absolute, so a copy here stands in the concat list, which reads paths from its own folder. */
    public static final String TEMP_AUDIO_DIR = new File("mnt/sdcard/LavVid/Temp/AudioCopy").getAbsolutePath();
}
