/*
 * Plays one video file in a loop and offers to share it or extract its audio to an mp3. onCreate
 * reads the file path from the intent, registers conversionCallback with the FFmpegRunner and
 * starts looping playback. onMusic pauses the video, saving the position in seekPosition, and
 * either runs an ffmpeg command into Downloads/LavVid or, if a non-empty mp3 is already there,
 * shows the result dialog directly. The callback reports progress in a dialog and then offers the
 * same choice: set as ringtone, play, or dismiss. Ringtone and dismiss resume the video at
 * seekPosition, which onPause and onResume also use to keep the playback position.
 */
package com.jaltenor.statusvideo.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.jaltenor.statusvideo.Helper.MediaUtils;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.ffmpeg.EngineListener;
import com.jaltenor.statusvideo.ffmpeg.FFmpegRunner;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SetViewActivity extends AppCompatActivity {
    VideoView videoView;
    TextView fileNameView;
    SharedPreferences prefs;
    String filePath;
    String fileName;
    /**
     * Absolute path of the mp3 for the current video, set in onMusic before conversion starts. The
     * callback, the dialog buttons and onActivityResult all read it, so none of them has a path
     * before onMusic has run.
     */
    private String mp3Path;
    /**
     * Playback position in milliseconds, saved by onMusic and onPause. Every resume path seeks
     * here before starting.
     */
    private int seekPosition;
    private FFmpegRunner ffmpegRunner;
    private ProgressDialog progressDialog;

    /**
     * Receives the converter's events for the run started in onMusic. onStart opens the progress
     * dialog that onProgress updates and that onFinish, onFailure and onError dismiss.
     */
    private EngineListener conversionCallback = new EngineListener() {
        @Override
        public void onStart() {
            // The video duration in milliseconds becomes the progress maximum, so onProgress
            // values in milliseconds share the same scale.
            // create gives null for a file it can't open; the length is then unknown (0).
            MediaPlayer mp = MediaPlayer.create(SetViewActivity.this, Uri.fromFile(new File(filePath)));
            int duration = mp == null ? 0 : mp.getDuration();
            if (mp != null)
                mp.release();
            // A new dialog replaces the one created in onCreate, so the dismiss calls in the other
            // handlers close this one.
            progressDialog = new ProgressDialog(SetViewActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(duration);
            progressDialog.setMessage("Extracting Audio");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onStart();
        }

        @Override
        public void onError(Exception exception) {
            // Any conversion error closes the whole screen, after its dialog and with the error.
            progressDialog.dismiss();
            Toast.makeText(SetViewActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onSuccess(String perform) {

            // Builds a dialog with the same three buttons as the one onMusic shows for an existing
            // mp3. A change to one should be matched in the other.
            progressDialog.dismiss();
            AlertDialog.Builder alertDilaog = new AlertDialog.Builder(
                    SetViewActivity.this);
            alertDilaog.setMessage("Mp3 downloaded successfully");
            alertDilaog.setPositiveButton("Ringtone",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // setActualDefaultRingtoneUri needs the system write-settings
                            // permission. When MediaUtils.canWriteSettings is false, nothing
                            // happens here and the video stays paused.
                            if (MediaUtils.canWriteSettings(SetViewActivity.this)) {

                                Uri data = Uri.fromFile(new File(mp3Path));

                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, data);
                                Toast.makeText(SetViewActivity.this, "Ringtone successfully", Toast.LENGTH_SHORT).show();

                                videoView.seekTo(seekPosition);
                                videoView.start();

                            }
                        }
                    });

            alertDilaog.setNeutralButton("Play",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            File file = new File(mp3Path);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority must match a FileProvider declared for the app, and
                            // getUriForFile throws IllegalArgumentException for a file outside its
                            // configured paths. The read-permission flag lets the player open the
                            // content URI.
                            Uri uri = FileProvider.getUriForFile(SetViewActivity.this, "com.jaltenor.statusvideo.provider", file);
                            intent.setDataAndType(uri, "audio/*");
                            startActivity(intent);
                        }
                    });
            alertDilaog.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            videoView.seekTo(seekPosition);
                            videoView.start();
                        }
                    });
            alertDilaog.show();

            super.onSuccess(perform);
        }

        @Override
        public void onProgress(String perform) {

            // Reads the elapsed "time=" value from the converter output to update the progress bar
            int start = perform.indexOf("time=");
            int end = perform.indexOf(" bitrate");
            // Output without both markers leaves the bar unchanged.
            if (start != -1 && end != -1) {
                // Example: "time=00:00:05.50 bitrate" gives "00:00:05.50". Those are hundredths, so
                // a 0 makes them milliseconds, and it parses to 5500 ms.
                String value = perform.substring(start + 5, end);
                if (value != "") {

                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    // Parsing the time as a moment on 1970-01-01 in UTC makes getTime() equal the
                    // elapsed duration. In any other zone the zone offset would be added to it.
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date date = fmt.parse("1970-01-01 " + value + "0");
                        long millis = date.getTime();
                        progressDialog.setProgress((int) millis);
                    } catch (ParseException e) {
                        e.printStackTrace();

                    }


                }
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            // A failed conversion leaves no mp3 behind, so the next tap converts again.
            new File(mp3Path).delete();
            super.onFailure(message);
        }

        @Override
        public void onFinish() {
            progressDialog.dismiss();
            super.onFinish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from request code 200, sets the ringtone if writing settings is now allowed,
        // then resumes the video. These are the same steps as the dialog's Ringtone button.
        if (requestCode == 200) {
            if (MediaUtils.canWriteSettings(this)) {

                Uri uri = Uri.fromFile(new File(mp3Path));

                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
                Toast.makeText(this, "Ringtone successfully", Toast.LENGTH_SHORT).show();

                videoView.seekTo(seekPosition);
                videoView.start();

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_video);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ffmpegRunner = FFmpegRunner.getInstance(this);
        // The callback is attached before load and before any execute call from onMusic, so every
        // event of a conversion reaches it.
        ffmpegRunner.setListener(conversionCallback).load();
        prefs = getSharedPreferences("LavVid", MODE_PRIVATE);
        videoView = (VideoView) findViewById(R.id.videoView);
        fileNameView = (TextView) findViewById(R.id.filename);
        fileNameView.setText(getIntent().getStringExtra(getString(R.string.file_name)));
        // The path must be present in the intent, since new File(null) throws
        // NullPointerException.
        filePath = getIntent().getStringExtra(getString(R.string.file_path));
        final TextView path = (TextView) findViewById(R.id.filePath);
        // The last path segment, for example "clip.mp4" for a path ending in /clip.mp4. onMusic
        // derives the mp3 name from it.
        fileName = new File(filePath).getName();
        path.setText(getString(R.string.file_url) + new File(filePath).getAbsolutePath());
        videoView.setVideoPath(filePath);
        // Playback starts only after preparation. Looping is set on the prepared MediaPlayer
        // because VideoView has no looping setter.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.invalidate();
                videoView.start();
                mediaPlayer.setLooping(true);
            }
        });

    }

    /**
     * Each of the app-specific share handlers sets one target package and grants read access to
     * the FileProvider URI of the video. With the package set, the chooser offers only activities
     * of that package.
     */
    public void onFaceBook(View view) {

        Intent fbIntent = new Intent(Intent.ACTION_SEND);
        fbIntent.setType("*/*");
        fbIntent.setPackage("com.facebook.katana");
        fbIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fbIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath)));
        startActivity(Intent.createChooser(fbIntent, getString(R.string.str_share_this_video)));
    }

    public void onIntsa(View view) {
        Intent instaIntent = new Intent(Intent.ACTION_SEND);
        instaIntent.setType("*/*");
        instaIntent.setPackage("com.instagram.android");
        instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        instaIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath)));
        startActivity(Intent.createChooser(instaIntent, getString(R.string.str_share_this_video)));
    }

    public void onMusic(View view) {

        // Pausing first and storing the position lets every dialog button resume the video where
        // it stopped.
        seekPosition = videoView.getCurrentPosition();
        videoView.pause();

        // Output goes to a LavVid folder in the public Downloads directory, created on first use.
        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "LavVid");
        if (!direct.isDirectory()) {
            direct.mkdirs();
        }

        // Example: "clip.mp4" gives Downloads/LavVid/clip.mp3. The name needs a dot, because
        // lastIndexOf returns -1 otherwise and substring then throws.
        final File mp3 = new File(direct, fileName.substring(0, fileName.lastIndexOf("."))
                + ".mp3");
        fileName = new File(filePath).getName();
        mp3Path = mp3.getAbsolutePath();

        // A file already at this path skips conversion and shows the dialog at once, unless it is
        // empty, as an interrupted conversion leaves it.
        if (!mp3.exists() || mp3.length() == 0) {

            try {
                // An IOException here is only logged. The converter still runs and writes the file
                // itself.
                mp3.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // ffmpeg arguments: -y overwrites the empty file created just above, -i names the
            // input video, -q:a 0 asks for the highest variable audio quality, -map a keeps only
            // the audio streams, and the last item is the output path.
            String[] cmd = new String[]{"-y", "-i", filePath, "-q:a","0" , "-map", "a", mp3Path};
            ffmpegRunner.execute(cmd);


        } else {

            AlertDialog.Builder alertDilaog = new AlertDialog.Builder(
                    SetViewActivity.this);
            alertDilaog.setMessage("Mp3 downloaded successfully");
            alertDilaog.setPositiveButton("Ringtone",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (MediaUtils.canWriteSettings(SetViewActivity.this)) {

                                Uri data = Uri.fromFile(new File(mp3Path));

                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, data);
                                Toast.makeText(SetViewActivity.this, "Ringtone successfully", Toast.LENGTH_SHORT).show();

                                videoView.seekTo(seekPosition);
                                videoView.start();

                            }
                        }
                    });

            alertDilaog.setNeutralButton("Play",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            File file = new File(mp3Path);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri uri = FileProvider.getUriForFile(SetViewActivity.this, "com.jaltenor.statusvideo.provider", file);
                            intent.setDataAndType(uri, "audio/*");
                            startActivity(intent);
                        }
                    });
            alertDilaog.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            videoView.seekTo(seekPosition);
                            videoView.start();
                        }
                    });
            alertDilaog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved so that onResume, which seeks before starting, continues from the same point when
        // the screen returns.
        seekPosition = videoView.getCurrentPosition();
        videoView.pause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        videoView.seekTo(seekPosition);
        videoView.start();

    }

    public void onShare(View view) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");

        Uri uri = FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(Intent.createChooser(share, getString(R.string.str_share_this_video)));

    }

    public void onSnapchat(View view) {
        Intent SnapIntent = new Intent(Intent.ACTION_SEND);
        SnapIntent.setType("*/*");
        SnapIntent.setPackage("com.snapchat.android");
        SnapIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        SnapIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath)));
        startActivity(Intent.createChooser(SnapIntent, getString(R.string.str_share_this_video)));
    }

    public void onWhatsapp(View view) {
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("*/*");
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath)));
        startActivity(Intent.createChooser(whatsappIntent, getString(R.string.str_share_this_video)));
    }
}
