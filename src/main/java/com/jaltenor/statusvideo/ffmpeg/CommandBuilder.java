/*
 * Builds ffmpeg argument arrays, without the binary's name, for FFmpegRunner.execute. Settings
 * start at the defaults below and change through the chainable with* setters, which every later
 * build reads. getInstance returns a new builder each time, so one caller's settings never reach
 * another. The slideshow turns numbered images into a video, the loop command joins clips from a
 * list, and the border, filter and audio commands each add one input to an existing video.
 */
package com.jaltenor.statusvideo.ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds the video maker's ffmpeg argument arrays. */
public class CommandBuilder {
    /**
     * %d is the image-sequence number. The leading dot means the names match hidden files such as
     * .Image1.jpg.
     */
    private String imagePattern = ".Image%d.jpg";
    /**
     * Must be width:height. overlay splits it on ':' and throws ArrayIndexOutOfBoundsException
     * when there is no colon.
     */
    private String scale = "720:720";
    private int frameRate = 1;
    /**
     * Seconds per image, kept as text because it becomes the input rate 1/duration.
     */
    private String duration = "2";

    public static CommandBuilder getInstance() {
        return new CommandBuilder();
    }

    public CommandBuilder withImagePattern(String imagePattern) {
        this.imagePattern = imagePattern;
        return this;
    }

    public CommandBuilder withScale(String scale) {
        this.scale = scale;
        return this;
    }

    public CommandBuilder withFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public CommandBuilder withDuration(String duration) {
        this.duration = duration;
        return this;
    }

    /** The numbered images of imageDir, from 1, each shown for the duration in seconds. */
    public String[] buildSlideshowCommand(String imageDir, String output, String format) {
        // With the defaults, the input rate 1/2 shows each image for 2 s and fps=1 keeps one frame
        // per second, so 5 images give a 10 s clip of 10 frames. -y overwrites the output, and
        // yuv420p keeps it playable on common players.
        return new String[]{"-y", "-framerate", "1/" + duration, "-start_number", "1",
                "-i", imageDir + File.separator + imagePattern,
                "-vf", "fps=" + frameRate + ",scale=" + scale + ",format=yuv420p", output + format};
    }

    /** Joins the files of a concat list, which may name absolute paths. */
    public String[] buildLoopCommand(String listFile, String output) {
        // -safe 0 lets the list name absolute paths. -c copy joins without re-encoding, so the
        // clips must share codec settings.
        return new String[]{"-y", "-f", "concat", "-safe", "0", "-i", listFile, "-c", "copy", output};
    }

    /** The border image over the whole video. */
    public String[] buildBorderCommand(String video, String border, String output, String format) {
        return overlay(video, border, "", output + format);
    }

    /** The filter image, made see-through, over the whole video. */
    public String[] buildFilterCommand(String video, String filter, String output, String format) {
        // colorchannelmixer aa=0.4 multiplies the image's alpha by 0.4 after the rgba conversion,
        // so the video shows through the image at 60 percent.
        return overlay(video, filter, ",format=rgba,colorchannelmixer=aa=0.4", output + format);
    }

    /** The audio laid under the video, looped when asked, and cut to the video's length. */
    public String[] buildAudioCommand(String video, String audio, String output, String format, boolean loop) {
        // -stream_loop applies to the input that follows it, so it goes between the video input
        // and the audio input.
        List<String> cmd = new ArrayList<>(Arrays.asList("-y", "-i", video));
        if (loop) {
            cmd.addAll(Arrays.asList("-stream_loop", "-1"));
        }
        // Only the first video stream and the first audio stream are kept. The video is copied and
        // the audio is encoded by ffmpeg's default. -shortest ends the output at the shorter
        // input, which is the video when the audio loops forever.
        cmd.addAll(Arrays.asList("-i", audio, "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-shortest", output + format));
        return cmd.toArray(new String[0]);
    }

    private String[] overlay(String video, String image, String imageFilter, String output) {
        // The image is scaled to the builder's scale and placed at 0:0, so it covers a video of
        // that size. The video's audio is copied unchanged.
        String[] size = scale.split(":");
        return new String[]{"-y", "-i", video, "-i", image, "-filter_complex",
                "[1:v]scale=" + size[0] + ":" + size[1] + imageFilter + "[o];[0:v][o]overlay=0:0,format=yuv420p",
                "-c:a", "copy", output};
    }
}
