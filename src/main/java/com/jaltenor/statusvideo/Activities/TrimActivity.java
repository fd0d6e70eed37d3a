/*
 * Lets the user pick a segment of a video with a range slider, preview it on loop, and cut it out
 * with FFmpeg without re-encoding. onCreate reads the input path from the intent and starts
 * loading the FFmpeg binary. Once the video is prepared, it links the slider to the shared
 * startTime and endTime fields, and a one-second Handler loop uses them to keep playback inside
 * the range. The crop button formats those fields as a start time and a length. trimVideo then
 * stores the output path and name in fields, which runFfmpegCommand's success callback reads back
 * to pass the new file to SetViewActivity.
 */
package com.jaltenor.statusvideo.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaltenor.statusvideo.Helper.MediaUtils;
import com.jaltenor.statusvideo.Helper.TrimMediaController;
import com.jaltenor.statusvideo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrimActivity extends AppCompatActivity {

    TextView filePathText, fileNameText, startText, endText;
    private VideoView videoView;
    String inputPath;
    Handler handler;
    private FFmpeg ffmpeg;
    private ProgressDialog progressDialog;
    /**
     * The chosen range in milliseconds, taken from the slider percentages. The slider listener
     * writes it, and the loop runnable and the crop button read it.
     */
    float startTime, endTime;
    private RangeSeekBar rangeSeekBar;
    private Runnable progressRunnable;
    /**
     * trimVideo sets these before the command starts and the success callback reads them, so they
     * describe the file most recently requested.
     */
    private String outputName, outputPath;
    // Current operation mode; the crop button sets it to 2
    private int mode = 0;


    // Video trimming function
    private void trimVideo(String startMs, String endMs) {

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "LavVid");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        // Names have one-second resolution, so two trims started in the same second get the same
        // path, and the -y flag makes FFmpeg overwrite the earlier file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = "VIDEO_" + simpleDateFormat.format(new Date());

        File newFile = new File(dir, timeStamp + ".mp4");
        outputPath = newFile.getAbsolutePath();
        outputName = newFile.getName();

        // -ss gets the start timestamp and -t gets endMs, which the crop button fills with the
        // segment length rather than the end position. -c copy copies the streams without
        // re-encoding them.
        String[] complexCommand = { "-y", "-i", inputPath, "-ss", "" + startMs, "-t", "" + endMs, "-c", "copy", outputPath};
        runFfmpegCommand(complexCommand);
    }

    // Run FFmpeg command
    private void runFfmpegCommand(String[] command) {
        try {
            // The library runs the command asynchronously and reports back through this handler.
            // Starting a second command while one is running throws the exception caught below.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    // on success of command
                    if (mode == 1 || mode == 2
                            || mode == 5
                            || mode == 6
                            || mode == 7) {
                        //send for setting to view screen
                        Intent intent = new Intent(TrimActivity.this, SetViewActivity.class);
                        // Only the modes in the condition above forward the result. The crop
                        // button sets mode 2, so a successful trim opens SetViewActivity with the
                        // new file and closes this screen.
                        intent.putExtra(getString(R.string.file_path), outputPath);
                        intent.putExtra(getString(R.string.file_name), outputName);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d("TrimScreen", "FAILED with output : " + message);
                    Toast.makeText(TrimActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(String message) {
                    progressDialog.setMessage(getString(R.string.timming));
                }

                @Override
                public void onFinish() {
                    // For modes 8, 9 and 10 the dialog stays open. For mode 2 it is dismissed
                    // whether the command succeeded or failed.
                    if ((mode != 8) &&
                            (mode != 9) &&
                            (mode != 10)) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onStart() {
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }
            });
        }
        catch (FFmpegCommandAlreadyRunningException e) {

        }
    }

    // Loading FFmpeg library
    private void loadFfmpegLibrary() {

        try {
            // The instance is fetched only once, but loadBinary is still called on every call to
            // this method.
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }

            // Both onFailure and the caught exception below lead to the unsupported dialog,
            // whose OK button closes this screen.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("TrimScreen", "ffmpeg : correct Loaded");
                }
            });
        }
        catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
        catch (Exception e) {

        }
    }

    // Show a dialog in case the device is not supported
    private void showUnsupportedDialog() {
        new AlertDialog.Builder(TrimActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TrimActivity.this.finish();
                    }
                }).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        TextView crop = findViewById(R.id.cropVideo);
        startText = findViewById(R.id.start);
        endText = findViewById(R.id.end);
        fileNameText = findViewById(R.id.filename);
        fileNameText.setText(getIntent().getStringExtra(getString(R.string.file_name)));
        inputPath = getIntent().getStringExtra(getString(R.string.file_path));
        filePathText = findViewById(R.id.filePath);
        videoView = findViewById(R.id.videoView);
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        // A single progress dialog serves every FFmpeg run. Because it cannot be cancelled, the
        // back key cannot dismiss it while a command is running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);

        // Loading runs asynchronously, and nothing on this screen waits for it to succeed before
        // crop can be tapped.
        loadFfmpegLibrary();

        filePathText.setText(getString(R.string.file_url) + new File(inputPath).getAbsolutePath());

        // Media controller attached to the video view
        final MediaController mediaController = new TrimMediaController(TrimActivity.this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        videoView.setVideoPath(inputPath);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The framework controller's seek bar and time labels are found by their android
                // resource names and hidden, so the range slider is the only timeline shown.
                int mediaControllerProgressId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
                SeekBar seekBar = (SeekBar) mediaController.findViewById(mediaControllerProgressId);

                int currentPositionId = getResources().getIdentifier("time_current", "id", "android");
                int totalPositionId = getResources().getIdentifier("time", "id", "android");

                TextView currentPos = (TextView) mediaController.findViewById(currentPositionId);
                TextView totalPos = (TextView) mediaController.findViewById(totalPositionId);

                currentPos.setVisibility(View.GONE);
                totalPos.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                mp.setLooping(true);

                videoView.start();
                startTime = ((0) * (videoView.getDuration())) / 100;
                // The starting range is 0–20% of the duration in integer milliseconds, matching
                // setValue below. For example, a 60000 ms video gives startTime 0 and endTime
                // 12000.
                endTime = (20 * videoView.getDuration()) / 100;
                startText.setText(MediaUtils.formatDuration((long) startTime));
                endText.setText(MediaUtils.formatDuration((long) endTime));

                rangeSeekBar.setValue(0, 20);
                rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
                    @Override
                    public void onRangeChanged(RangeSeekBar rangeSeekBar, float leftValue, float rightValue, boolean isFromUser) {
                        // Slider values are used as percentages. With a 60000 ms video, values 25
                        // and 50 give 15000 and 30000 ms.
                        startTime = (leftValue * videoView.getDuration()) / 100;
                        endTime = (rightValue * videoView.getDuration()) / 100;
                        startText.setText(MediaUtils.formatDuration((long) startTime));
                        endText.setText(MediaUtils.formatDuration((long) endTime));
                        // Each change jumps to the new start and pauses, and the controller is
                        // shown so that playing resumes from the start of the segment.
                        videoView.seekTo((int) startTime);
                        videoView.pause();
                        mediaController.show();
                    }

                    @Override
                    public void onStartTrackingTouch(RangeSeekBar rangeSeekBar, boolean isLeft) {

                    }

                    @Override
                    public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, boolean isLeft) {

                    }
                });

                // Keep playing video in specified seek intervals
                handler = new Handler();
                // Once a second, the runnable seeks back to startTime when playback has reached
                // endTime, so the preview loops over the range but can run up to a second past the
                // end. It reposts itself every time until onDestroy removes it.
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            if ((videoView.getCurrentPosition()) >= endTime) {
                                videoView.seekTo((int) startTime);
                            }
                        }
                        handler.postDelayed(progressRunnable, 1000);
                    }
                };
                handler.postDelayed(progressRunnable, 1000);
            }
        });

        crop.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 2;
                if (inputPath != null) {
                    // Formats startTime as HH:MM:SS and drops the milliseconds. For example, 75500
                    // ms gives hours 0, minutes 1 and seconds 75 - 60 = 15, so 00:01:15.
                    String startTimeStamp = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours((long) startTime),
                            TimeUnit.MILLISECONDS.toMinutes((long) startTime) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) startTime)),
                            TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
                    );

                    // This is the segment length rather than the end position, as -t expects. For
                    // example, startTime 15000 and endTime 30000 give 15000 ms, so 00:00:15.
                    String endTimeStamp = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours((long) (endTime - startTime)),
                            TimeUnit.MILLISECONDS.toMinutes((long) (endTime - startTime)) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) (endTime - startTime))),
                            TimeUnit.MILLISECONDS.toSeconds((long) (endTime - startTime)) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) (endTime - startTime)))
                    );
                    trimVideo(startTimeStamp, endTimeStamp);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // handler and progressRunnable only exist after the video has been prepared, so both are
        // checked before the pending loop is removed.
        if (progressRunnable != null) {
            if (handler != null) {
                handler.removeCallbacks(progressRunnable);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }
}
