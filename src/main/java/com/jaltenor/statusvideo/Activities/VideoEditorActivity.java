/*
 * Builds a slideshow video from the photo paths passed in the intent and lets the user add a music
 * track, a border theme or a downloaded filter before saving it. PhotoSaveTask crops, scales and
 * numbers the photos as JPEGs, then an FFmpegRunner command turns them into a temporary MP4. Each
 * later command takes currentVideoPath as input and then points that field at its own output, so
 * steps chain on the newest file. Every command reports through engineListener, whose onFinish
 * reads generationMode and the success flag to start the looped-audio mix or to run
 * completionCallback after a border or filter render. All intermediate files live in fixed folders
 * on external storage, and onSave either renders the chosen border or filter first or moves the
 * current file straight to the output folder and opens SetViewActivity.
 */
package com.jaltenor.statusvideo.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import okhttp3.ResponseBody;

import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.MediaConfig;
import com.jaltenor.statusvideo.Helper.MediaUtils;
import com.jaltenor.statusvideo.Helper.NetworkUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.ImagesAdapter;
import com.jaltenor.statusvideo.callback.CompletionCallback;
import com.jaltenor.statusvideo.c.ItemClickListener;
import com.jaltenor.statusvideo.model.VideoInfo;
import com.jaltenor.statusvideo.ffmpeg.CommandBuilder;
import com.jaltenor.statusvideo.ffmpeg.EngineListener;
import com.jaltenor.statusvideo.ffmpeg.FFmpegRunner;
import com.jaltenor.statusvideo.ffmpeg.MediaFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoEditorActivity extends AppCompatActivity {

    /**
     * Plays currentVideoPath after each successful command; onPrepared sets it to loop.
     */
    VideoView videoView;
    RecyclerView recyclerView;
    /**
     * Tab strips for theme, filter and music; the active tab gets colorPrimary and the other two
     * get colorPrimaryDark.
     */
    LinearLayout themeLayout, filterLayout, musicLayout;
    /**
     * progressDialog is shared by the engine callbacks and the AsyncTasks, while
     * filterProgressDialog is built anew for each filter download.
     */
    ProgressDialog progressDialog, filterProgressDialog;
    /**
     * Shows the chosen border or filter over the video as a preview only; FFmpeg renders the real
     * overlay when the user saves.
     */
    ImageView overlayImage;

    /**
     * Matched in onActivityResult to recognise the audio picker's result.
     */
    int requestCodeAudio = 100;

    /**
     * Playback position captured in onPause and restored in onResume; it is 0 until the first
     * pause.
     */
    private int savedPosition;

    /**
     * Photo paths from the intent; PhotoSaveTask clears this same list when saving fails, which
     * makes generateSlideshow skip and computeTotalDuration return 0.
     */
    private ArrayList<String> pathList;
    /**
     * currentVideoPath is the newest rendered file, audioPath the track fed to the mix, borderPath
     * and filterPath the overlay images, and clipDuration the seconds each photo stays on screen,
     * kept as text.
     */
    private String currentVideoPath, audioPath, borderPath, filterPath, clipDuration = "2";
    /**
     * Passed to buildAudioCommand so the mix repeats the track itself when the track alone cannot
     * cover the slideshow.
     */
    private boolean audioLoop;
    /**
     * Records which command was started last; onFinish reads it to choose the follow-up step.
     */
    private GenerationMode generationMode = GenerationMode.GEN_VIDEO;

    /**
     * Border and filter exclude each other: every place that sets one true sets the other false.
     * audioEnabled is set only in generateAudioVideo and stays true afterwards.
     */
    private boolean borderEnabled, filterEnabled, audioEnabled;
    private boolean engineBusy = false;

    /**
     * One runner serves every command; its listener is registered once in onCreate.
     */
    FFmpegRunner ffmpeg;
    FilterDownloadTask filterTask;
    /**
     * Name of the filter image picked in onFilter, used by FilterDownloadTask to build the preview
     * URL.
     */
    String selectedFilter;
    /**
     * selectedTheme is the theme asset name that onSave hands to ThemeVideoTask; commandLog holds
     * the text of the last command array.
     */
    private String selectedTheme, commandLog;

    /**
     * Built from ServiceLocator's client in onCreate and used to fetch filter images.
     */
    private ApiService apiService;

    /**
     * Step kinds that onFinish tells apart when deciding what runs next.
     */
    private enum GenerationMode {
        GEN_VIDEO,
        GEN_VIDEO_WITH_AUDIO,
        GEN_VIDEO_WITH_BORDER,
        GEN_VIDEO_WITH_FILTER,
        GEN_AUDIO_LOOP,
        GEN_VIDEO_LOOP
    }

    /**
     * Set by onSave before a border or filter render and called from onFinish after that render
     * succeeds; it clears itself once it has run.
     */
    private CompletionCallback completionCallback;

    /**
     * Reads and writes the activity's fields directly, and since it serves every command,
     * generationMode and currentVideoPath must be set for a command before its results arrive.
     */
    private EngineListener engineListener = new EngineListener() {
        @Override
        public void onStart() {
            engineBusy = false;
            // The preview is stopped as soon as any command begins.
            stopPreview();
            super.onStart();
        }

        @Override
        public void onError(Exception e) {
            engineBusy = false;
            progressDialog.dismiss();
            // Any failed step closes the whole editor rather than returning to an earlier state.
            VideoEditorActivity.this.finish();
        }

        @Override
        public void onSuccess(String success) {
            engineBusy = true;
            progressDialog.dismiss();
            // Plays whatever currentVideoPath names, so in GEN_AUDIO_LOOP mode it replays the
            // slideshow, because buildAudioLoop leaves that field alone.
            videoView.setVideoURI(Uri.parse(currentVideoPath));
            videoView.start();
            super.onSuccess(success);
        }

        @Override
        public void onFinish() {
            progressDialog.dismiss();
            // engineBusy is set true only in onSuccess and cleared by every other callback, so
            // here it means the last command succeeded. Only a successful border or filter run
            // hands off to completionCallback, and a looped track goes on under the slideshow; other
            // modes just refresh the preview.
            if(engineBusy && generationMode == GenerationMode.GEN_VIDEO_WITH_FILTER && completionCallback != null){
                completionCallback.onComplete();
            }else if(engineBusy && generationMode == GenerationMode.GEN_VIDEO_WITH_BORDER && completionCallback != null){
                completionCallback.onComplete();
            }else if(engineBusy && generationMode == GenerationMode.GEN_AUDIO_LOOP){
                // The looped track is ready: it goes under the slideshow once this run has ended.
                videoView.post(VideoEditorActivity.this::generateAudioVideo);
            }
            super.onFinish();
        }

        @Override
        public void onStepStart(String message) {
            engineBusy = false;
            // Steps reopen the shared dialog, and onStepFinish closes it again.
            progressDialog.show();
        }

        @Override
        public void onCancel() {
            engineBusy = false;
        }

        @Override
        public void onStepFinish(String message) {
            engineBusy = false;
            progressDialog.dismiss();
            super.onStepFinish(message);
        }
    };

    /**
     * extractThumbnail centre-crops and scales to the requested size; with both sides set to the
     * shorter edge it only crops. For example, 1200x800 becomes its central 800x800.
     */
    public static Bitmap cropToSquare(Bitmap originalBitmap) {
        int dimension = Math.min(originalBitmap.getWidth(), originalBitmap.getHeight());
        return ThumbnailUtils.extractThumbnail(originalBitmap, dimension, dimension);
    }

    /**
     * Writes a concat list that names one file iterCount times, one "file '<path>'" line each. For
     * iterCount 3 that is three identical lines. For 1 or less it writes nothing and returns null;
     * otherwise it returns what writeListFile returns.
     */
    private String buildLoopListFile(String mediaPath, int iterCount, String listFileDirPath, String listFileName) {
        String entry = "file '" + mediaPath + "'";
        StringBuilder builder = new StringBuilder();
        if (iterCount <= 1) {
            return null;
        }
        for (int currentIndex = 0; currentIndex < iterCount; currentIndex++) {
            builder.append(entry).append("\n");
        }
        String listFileContent = builder.toString();
        return MediaUtils.writeListFile(listFileContent, listFileDirPath, listFileName);
    }

    /**
     * Decides whether the picked track must be repeated to cover the slideshow. A track under one
     * second (durationSeconds 0) stops here and nothing is mixed. For example, 5 photos at "2"
     * give a 10 s target, so a 30 s track is mixed directly and a 4 s track is looped.
     */
    private void processVideoClip(VideoInfo videoInfo) {
        int standardClipDuration = videoInfo.getDurationSeconds();
        if (standardClipDuration == 0) {
            return;
        }
        int targetTotalDuration = computeTotalDuration();
        if (targetTotalDuration > standardClipDuration) {
            loopClipToDuration(videoInfo, targetTotalDuration);
        } else {
            audioLoop = false;
            generateAudioVideo();
        }
    }

    private void loopClipToDuration(VideoInfo videoInfo, int targetTotalDuration) {
        boolean requiresAdditionalLoop;
        int standardClipDuration = videoInfo.getDurationSeconds();
        String listFileContent;
        String originalMediaPath = videoInfo.getFilePath();
        StringBuilder pathBuilder = new StringBuilder();
        // The list keeps the track's own extension so the concatenated copy has the same container
        // type.
        pathBuilder.append(".");
        pathBuilder.append(FilenameUtils.getExtension(videoInfo.getFileName()));
        String mediaExtension = pathBuilder.toString();
        // The division is on ints, so Math.round only ever sees the floored quotient: a 25 s
        // target over a 10 s track gives 2.
        int loopCount = Math.round(targetTotalDuration / standardClipDuration);
        float remainingDuration = targetTotalDuration % standardClipDuration;
        // One more copy is added only when the leftover exceeds 5% of the target, rounded. For a
        // 25 s target and 10 s track the leftover 5 exceeds round(1.25)=1, giving 3; for 21 s the
        // leftover 1 does not exceed 1, so it stays 2.
        if (remainingDuration > 0 && remainingDuration > Math.round(targetTotalDuration * 0.05f)) {
            loopCount++;
        }

        File outputDirectory = new File("mnt/sdcard/LavVid/Temp/Loop");

        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        // Same folder and list name that buildAudioLoop rebuilds for the concat command, so the
        // two must stay in step.
        listFileContent = buildLoopListFile(originalMediaPath, loopCount, "mnt/sdcard/LavVid/Temp/Loop", "MY_LIST.txt");
        // A null result comes from a count of 1, for example a 11 s target over a 10 s track,
        // where the leftover 1 does not exceed round(0.55)=1. The concat is then skipped, and the
        // audio command repeats the track itself.
        if (TextUtils.isEmpty(listFileContent)) {
            audioLoop = true;
            generateAudioVideo();
            return;
        }
        // True only when the concatenated copies still fall short. For a 21 s target, two 10 s
        // copies give 20 < 21, so the mix loops as well; for 25 s, three copies give 30 and it
        // does not.
        requiresAdditionalLoop = !(loopCount * standardClipDuration >= targetTotalDuration);
        audioLoop = requiresAdditionalLoop;
        // The mix is not started here: onFinish starts it after this concat run succeeds.
        buildAudioLoop(mediaExtension);
    }

    private void ensureDirectory(String directoryPath) {
        File dir = new File(directoryPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Rejects an empty list, then empties the destination first so files left from an earlier run
     * cannot extend the numbered sequence that the slideshow pattern reads.
     */
    private void saveScaledPhotos(ArrayList<String> photoPaths, int targetWidth, int targetHeight, String destinationDir, String filePrefix) throws Exception {
        int index;
        float totalSize;
        String filePath;
        if (photoPaths.size() == 0) {
            throw new Exception("pathList size != 0");
        }
        File outputDir = new File(destinationDir);
        MediaUtils.clearDirectory(outputDir);
        if (!outputDir.isDirectory()) {
            outputDir.mkdirs();
        }
        totalSize = photoPaths.size();
        index = 0;
        while (index < totalSize) {
            filePath = photoPaths.get(index);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Decodes at the file's own pixel size, without density scaling.
            bitmapOptions.inScaled = false;
            // Each photo is cropped square before scaling, so every frame has the same shape.
            Bitmap scaled = MediaUtils.scaleBitmap(cropToSquare(BitmapFactory.decodeFile(filePath, bitmapOptions)), targetHeight, targetWidth);
            index++;
            // image files are numbered from 1
            MediaUtils.saveBitmap(scaled, destinationDir + "/" + filePrefix + index + ".jpg");
        }
    }

    /**
     * Copies the theme asset into Temp/Border under a dot-prefixed name and records that file in
     * borderPath, so it must run before generateBorderVideo.
     */
    private void applyBorderTheme(String selectedTheme) {
        ensureDirectory("mnt/sdcard/LavVid/Temp/Border");
        MediaUtils.copyAssetFolder(this, "Themes",
                "mnt/sdcard/LavVid/Temp/Border",
                selectedTheme, "." + selectedTheme);
        this.borderPath = "mnt/sdcard/LavVid/Temp/Border" + File.separator + "." + selectedTheme;

    }

    /**
     * Concatenates the list written by loopClipToDuration into .AudioLoop with the track's
     * extension and makes that file the new audioPath. The GEN_AUDIO_LOOP mode is what makes
     * onFinish start the mix afterwards.
     */
    private void buildAudioLoop(String extension) {
        ensureDirectory("mnt/sdcard/LavVid/Temp/Loop");

        StringBuilder bldr2 = new StringBuilder();
        bldr2.append("mnt/sdcard/LavVid/Temp/Loop");
        bldr2.append(File.separator);
        bldr2.append(".AudioLoop");
        bldr2.append(extension);
        this.audioPath = bldr2.toString();
        this.generationMode = GenerationMode.GEN_AUDIO_LOOP;
        StringBuilder bldr3 = new StringBuilder();
        bldr3.append("mnt/sdcard/LavVid/Temp/Loop");
        bldr3.append(File.separator);
        bldr3.append("MY_LIST.txt");
        String[] cmd = CommandBuilder.getInstance().buildLoopCommand(bldr3.toString(), this.audioPath);
        this.commandLog = Arrays.toString(cmd);
        ffmpeg.execute(cmd);
    }

    /**
     * Does nothing when there are no photos. The image pattern must match the ".Image" prefix and
     * 1-based numbering used by saveScaledPhotos. Frames are scaled to 720:720 at 1 fps, and each
     * image lasts clipDuration seconds.
     */
    private void generateSlideshow() {
        if (this.pathList != null && !this.pathList.isEmpty()) {
            this.generationMode = GenerationMode.GEN_VIDEO;
            String outPath = MediaUtils.buildFilePath("mnt/sdcard/LavVid/Temp/Video", ".VideoTemp", MediaFormat.MP4);
            ensureDirectory("mnt/sdcard/LavVid/Temp/Image");
            String imageDir = "mnt/sdcard/LavVid/Temp/Image";
            ensureDirectory("mnt/sdcard/LavVid/Temp/Video");
            String videoDir = "mnt/sdcard/LavVid/Temp/Video";
            // The command gets the output name without an extension plus MP4, while outPath holds
            // the same file with the extension for playback.
            String[] cmd = CommandBuilder.getInstance().withImagePattern(".Image%d.jpg").withScale("720:720").withFrameRate(1).withDuration(clipDuration).buildSlideshowCommand(imageDir, MediaUtils.buildFilePath(videoDir, ".VideoTemp"), MediaFormat.MP4);
            this.commandLog = Arrays.toString(cmd);
            ffmpeg.execute(cmd);
            this.currentVideoPath = outPath;
        }
    }

    /**
     * Runs on ThemeVideoTask's background thread. Its output goes straight to OutVideo, and
     * borderPath must already be set by applyBorderTheme.
     */
    private void generateBorderVideo() {
        generationMode = GenerationMode.GEN_VIDEO_WITH_BORDER;
        borderEnabled = true;
        filterEnabled = false;

        String folder_path = "mnt/sdcard/LavVid/OutVideo";
        ensureDirectory(folder_path);

        String fileName = "Video_" + MediaUtils.timestamp();
        String outputName = MediaUtils.buildFilePath(folder_path, fileName);
        // Both names come from one timestamp: the first is passed with MP4 to the command, and the
        // second names the finished file.
        String fileOutputName = MediaUtils.buildFilePath(folder_path, fileName, MediaFormat.MP4);

        String[] cmd = CommandBuilder.getInstance()
                .buildBorderCommand(currentVideoPath, borderPath, outputName, MediaFormat.MP4);
        this.commandLog = Arrays.toString(cmd);
        ffmpeg.execute(cmd);
        this.currentVideoPath = fileOutputName;
    }

    /**
     * Runs on FilterVideoTask's background thread. filterPath is set only by FilterDownloadTask,
     * so a filter download has to have run first.
     */
    private void generateFilterVideo() {
        this.generationMode = GenerationMode.GEN_VIDEO_WITH_FILTER;
        filterEnabled = true;
        borderEnabled = false;

        String fileName = "Video_" + MediaUtils.timestamp();
        String folder_path = "mnt/sdcard/LavVid/OutVideo";
        ensureDirectory(folder_path);

        String outputName = MediaUtils.buildFilePath(folder_path, fileName);
        String fileOutputName = MediaUtils.buildFilePath(folder_path, fileName, MediaFormat.MP4);
        String[] cmd = CommandBuilder.getInstance().buildFilterCommand(currentVideoPath, filterPath, outputName, MediaFormat.MP4);
        this.commandLog = Arrays.toString(cmd);
        ffmpeg.execute(cmd);
        this.currentVideoPath = fileOutputName;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCodeAudio) {
                String originalAudioPath = MediaUtils.getPath(this, intent.getData());
                this.audioPath = originalAudioPath;

                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(this, Uri.fromFile(new File(originalAudioPath)));
                // The metadata duration is in milliseconds.
                long durationMs = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setDuration(MediaUtils.formatDuration(durationMs));
                videoInfo.setFileName(new File(originalAudioPath).getName());
                videoInfo.setFilePath(originalAudioPath);
                // Truncated to whole seconds, so a 9.8 s track counts as 9.
                videoInfo.setDurationSeconds((int) (durationMs / 1000));
                // When MediaUtils asks for a copy, the track is copied into TEMP_AUDIO_DIR as a
                // hidden file with the same extension, after that folder is emptied. If the copy
                // fails, the method returns without mixing.
                if (MediaUtils.needsAudioCopy(originalAudioPath)) {
                    String audioCopyPath;
                    StringBuilder bldr = new StringBuilder();
                    bldr.append(MediaConfig.TEMP_AUDIO_DIR);
                    bldr.append(File.separator);
                    bldr.append(".TempAudioCopy");
                    bldr.append(".");
                    bldr.append(FilenameUtils.getExtension(videoInfo.getFileName()));
                    audioCopyPath = bldr.toString();

                    File audioDir = new File(MediaConfig.TEMP_AUDIO_DIR);
                    MediaUtils.clearDirectory(audioDir);
                    if (!audioDir.exists()) {
                        audioDir.mkdirs();
                    }
                    try {
                        FileUtils.copyFile(new File(originalAudioPath), new File(audioCopyPath));
                        this.audioPath = audioCopyPath;
                        videoInfo.setFilePath(audioCopyPath);
                        processVideoClip(videoInfo);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                this.audioPath = originalAudioPath;
                processVideoClip(videoInfo);
            }
        }
    }

    /**
     * Highlights the music tab and opens the system picker for any audio type; the result arrives
     * in onActivityResult.
     */
    public void onAddMusic(View v) {
        this.themeLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        this.filterLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        this.musicLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        this.recyclerView.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, this.requestCodeAudio);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        overlayImage = findViewById(R.id.overlayImage);
        overlayImage.setVisibility(View.GONE);
        apiService = ServiceLocator.getClient().create(ApiService.class);
        ffmpeg = FFmpegRunner.getInstance( this );
        ffmpeg.setListener(engineListener).load();
        recyclerView = findViewById(R.id.photoRecycler);
        themeLayout = findViewById(R.id.themeLayout);
        filterLayout = findViewById(R.id.filterLayout);
        videoView = findViewById(R.id.videoView);
        musicLayout = findViewById(R.id.musicLayout);
        recyclerView.setVisibility(View.GONE);
        pathList = getIntent().getStringArrayListExtra(getString(R.string.video_path_list));
        // Replaces the field's initial "2" unconditionally with the intent value.
        // computeTotalDuration parses it as a float, and the slideshow command uses it as each
        // image's duration.
        clipDuration = getIntent().getStringExtra(getString(R.string.file_duration));
        // Passes pathList itself, so a failure inside the task empties the field too.
        new PhotoSaveTask().execute(pathList);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                // A controller is attached each time the video size changes, anchored to the same
                // view.
                mp.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                    MediaController mc = new MediaController(VideoEditorActivity.this);
                    videoView.setMediaController(mc);
                    mc.setAnchorView(videoView);
                });
            }
        });
    }

    /**
     * Lists the bundled filter thumbnails in a horizontal strip. Picking one downloads the full
     * image, which becomes the overlay for a filter render on save.
     */
    public void onFilter(View v) {
        this.recyclerView.setVisibility(View.VISIBLE);
        this.themeLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        this.filterLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        this.musicLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        AssetManager assetManager = getAssets();

        try {
            final String[] filterImages = assetManager.list("Filters");
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            this.recyclerView.setLayoutManager(mLayoutManager);
            ImagesAdapter imagesAdapter = new ImagesAdapter(this, "file:///android_asset/Filters/", filterImages);
            this.recyclerView.setAdapter(imagesAdapter);
            imagesAdapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(int i) {
                    // Position 0 switches border and filter off; any other position needs a
                    // network connection.
                    if (i != 0) {
                        boolean isInternetAvailable = NetworkUtils.isNetworkAvailable(VideoEditorActivity.this.getApplicationContext());
                        if (isInternetAvailable) {
                            VideoEditorActivity.this.filterProgressDialog = new ProgressDialog(VideoEditorActivity.this);
                            VideoEditorActivity.this.filterProgressDialog.setMessage("Please wait...");
                            VideoEditorActivity.this.filterProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            VideoEditorActivity.this.filterProgressDialog.setIndeterminate(true);
                            VideoEditorActivity.this.filterProgressDialog.setCancelable(false);
                            VideoEditorActivity.this.filterProgressDialog.show();
                            VideoEditorActivity.this.overlayImage.setVisibility(View.VISIBLE);
                            Call<ResponseBody> call;
                            // The request sends the thumbnail's asset name, so asset and server
                            // names must match.
                            call = VideoEditorActivity.this.apiService.getFilter( filterImages[i]);
                            call.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (response.isSuccessful()) {
                                        // selectedFilter is set before the task starts, because
                                        // its onPreExecute builds the preview URL from it.
                                        VideoEditorActivity.this.selectedFilter = filterImages[i];
                                        VideoEditorActivity.this.filterTask = new FilterDownloadTask();
                                        VideoEditorActivity.this.filterTask.execute(response.body());
                                        return;
                                    }
                                    // A non-success HTTP status ends the download with an error
                                    // toast.
                                    VideoEditorActivity.this.filterProgressDialog.dismiss();
                                    Toast.makeText(VideoEditorActivity.this.getApplicationContext(), VideoEditorActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    VideoEditorActivity.this.filterProgressDialog.dismiss();
                                    call.cancel();
                                    Toast.makeText(VideoEditorActivity.this.getApplicationContext(), VideoEditorActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        Toast.makeText(VideoEditorActivity.this.getApplicationContext(), VideoEditorActivity.this.getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Clears both overlays, so a save after this only moves the current file.
                    filterEnabled = false;
                    borderEnabled = false;
                    overlayImage.setVisibility(View.GONE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            videoView.pause();
            savedPosition = videoView.getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageView imageView;
        if (videoView != null) {
            videoView.seekTo(this.savedPosition);
            videoView.start();
            if (borderEnabled || filterEnabled) {
                imageView = this.overlayImage;
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView = this.overlayImage;
                imageView.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    /**
     * Stops playback only if the view is currently playing.
     */
    private void stopPreview() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    /**
     * Mixes audioPath over currentVideoPath into Temp/Audio, repeating the track when audioLoop is
     * set, and then points currentVideoPath at the mix.
     */
    private void generateAudioVideo() {
        audioEnabled = true;
        this.generationMode = GenerationMode.GEN_VIDEO_WITH_AUDIO;
        String fileName = "Video_" + MediaUtils.timestamp();
        String folder_path = "mnt/sdcard/LavVid/Temp/Audio";
        ensureDirectory(folder_path);

        String outputName = MediaUtils.buildFilePath(folder_path, fileName);
        String fileOutputName = MediaUtils.buildFilePath(folder_path, fileName, MediaFormat.MP4);

        String[] audioCommand = CommandBuilder.getInstance()
                .buildAudioCommand(currentVideoPath, audioPath, outputName, MediaFormat.MP4, audioLoop);
        this.commandLog = Arrays.toString(audioCommand);
        ffmpeg.execute(audioCommand);
        this.currentVideoPath = fileOutputName;
    }

    /**
     * Moves the current file to a new timestamped name in OutVideo, then opens SetViewActivity
     * with that path and name and closes the editor. The success toast is shown before the move.
     */
    private void saveAndOpen() {
        String fileName;
        String folder_path;


        fileName = "Video_" + MediaUtils.timestamp();
        folder_path = "mnt/sdcard/LavVid/OutVideo";
        ensureDirectory(folder_path);

        String out = MediaUtils.buildFilePath(folder_path, fileName, MediaFormat.MP4);
        try {
            Toast.makeText(this, "Video saved successfully", Toast.LENGTH_SHORT).show();
            // In the border and filter cases the file is already in OutVideo, so this only renames
            // it within that folder.
            new File(currentVideoPath).renameTo(new File(out));


            StringBuilder bldr3 = new StringBuilder();
            bldr3.append(fileName);
            bldr3.append(MediaFormat.MP4);
            String final_file_name = bldr3.toString();
            Intent intent = new Intent(this, SetViewActivity.class);
            intent.putExtra(getString(R.string.file_path), out);
            intent.putExtra(getString(R.string.file_name), final_file_name);
            startActivity(intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Total slideshow length in whole seconds: 5 photos at "2.5" give 12.5, which rounds to 13.
     */
    private int computeTotalDuration() {
        return Math.round(pathList.size() * Float.valueOf(clipDuration));
    }

    /**
     * Border is checked before filter. Both branches render first and save in the callback, which
     * runs only after FFmpeg reports success. Deleting Temp/Audio there is possible because the
     * render has already written its output to OutVideo.
     */
    public void onSave(View v) {
        if (borderEnabled) {
            completionCallback = new CompletionCallback() {
                @Override
                public void onComplete() {
                    if (audioEnabled) {
                        File audioTemp = new File( "mnt/sdcard/LavVid/Temp/Audio" );
                        if ( audioTemp.exists() ) {
                            try {
                                FileUtils.deleteDirectory(audioTemp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    saveAndOpen();
                    completionCallback = null;
                }
            };
            new ThemeVideoTask().execute(selectedTheme);
        } else if (filterEnabled) {
            completionCallback = new CompletionCallback() {
                @Override
                public void onComplete() {
                    if (audioEnabled) {
                        File audioTemp = new File( "mnt/sdcard/LavVid/Temp/Audio" );
                        if ( audioTemp.exists() ) {
                            try {
                                FileUtils.deleteDirectory(audioTemp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    saveAndOpen();
                    completionCallback = null;
                }
            };
            new FilterVideoTask().execute();
        } else {
            saveAndOpen();
        }

    }

    /**
     * Lists the bundled theme images. Picking one only records it and previews it over the video;
     * the border is rendered from selectedTheme when the user saves.
     */
    public void onThemes(View view) {
        recyclerView.setVisibility(View.VISIBLE);
        themeLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        filterLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        musicLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        AssetManager assetManager = getAssets();

        try {
            final String[] themeImages = assetManager.list("Themes");
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            ImagesAdapter imagesAdapter = new ImagesAdapter(this, "file:///android_asset/Themes/", themeImages);
            recyclerView.setAdapter(imagesAdapter);


            imagesAdapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Position 0 switches both border and filter off and hides the overlay.
                    if (position != 0) {
                        borderEnabled = true;
                        filterEnabled = false;
                        overlayImage.setVisibility(View.VISIBLE);
                        selectedTheme = themeImages[position];
                        Glide.with(VideoEditorActivity.this)
                                .load("file:///android_asset/Themes/" + themeImages[position])
                                .into(overlayImage);
                    } else {
                        borderEnabled = false;
                        filterEnabled = false;
                        overlayImage.setVisibility(View.GONE);
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the downloaded filter image as Temp/Filter/Filter.png, the file that
     * generateFilterVideo uses, and reports progress to filterProgressDialog.
     */
    private class FilterDownloadTask extends AsyncTask<ResponseBody, String, String> {

        private FilterDownloadTask() {
        }

        @Override
        protected String doInBackground(ResponseBody... responseBody) {
            try {
                // Reads the whole response body into memory at once.
                byte[] bytes = responseBody[0].bytes();
                // These flags are set on the worker thread, before the image is decoded.
                filterEnabled = true;
                borderEnabled = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The image is re-encoded as PNG whatever format it arrived in; PNG is lossless
                // and ignores the quality value.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageInByte = baos.toByteArray();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(imageInByte);
                ensureDirectory("mnt/sdcard/LavVid/Temp/Filter");
                StringBuilder bldr = new StringBuilder();
                bldr.append("mnt/sdcard/LavVid/Temp/Filter");
                bldr.append(File.separator);
                bldr.append("Filter.png");
                String dest = bldr.toString();
                // The filter command reads the image from filterPath.
                filterPath = dest;
                // The copy loop below writes the image once; the stream is closed on every way out.
                try (OutputStream outputStream = new FileOutputStream(dest)) {
                    // Copies in 128-byte chunks and reports a percentage after each one. For a
                    // 1000-byte image the first report is 12 and the last is 100.
                    byte[] data = new byte[128];
                    int fileLength = imageInByte.length;
                    int total = 0;
                    while (true) {
                        int read = inputStream.read(data);
                        if (read <= 0) {
                            return null;
                        }
                        total += read;
                        publishProgress(new String[]{Integer.toString((total * 100) / fileLength)});
                        outputStream.write(data, 0, read);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            // Closes the dialog opened in onItemClick, whether or not the write succeeded.
            filterProgressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Glide.with(VideoEditorActivity.this)
                    .load(ServiceLocator.BASE_URL + "App/VideoEditor/Filter/" + selectedFilter)
                    .into(overlayImage);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The first progress report turns off the indeterminate bar set up in onItemClick.
            filterProgressDialog.setIndeterminate(false);
            filterProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * Shows the shared dialog and starts the filter render off the UI thread; the save itself
     * happens later in completionCallback.
     */
    public class FilterVideoTask extends AsyncTask<String, Void, Void> {

        public FilterVideoTask() {
        }

        @Override
        protected Void doInBackground(String... strings) {
            // doInBackground returns once generateFilterVideo returns, so onPostExecute may close
            // the dialog before the render ends.
            generateFilterVideo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Copies the theme asset and then starts the border render; the order matters because
     * generateBorderVideo reads the borderPath set by applyBorderTheme.
     */
    public class ThemeVideoTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // strings[0] is the selectedTheme passed from onSave.
            applyBorderTheme(strings[0]);
            generateBorderVideo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Prepares the numbered square images on a worker thread, then starts the slideshow command on
     * the UI thread.
     */
    public class PhotoSaveTask extends AsyncTask<ArrayList<String>, Void, Void> {

        public PhotoSaveTask() {
        }

        @Override
        protected Void doInBackground(ArrayList<String>... imagePaths) {
            try {
                saveScaledPhotos(imagePaths[0], MediaConfig.IMAGE_WIDTH, MediaConfig.IMAGE_HEIGHT, "mnt/sdcard/LavVid/Temp/Image", ".Image");
            } catch (Exception e) {
                // Clearing the list makes generateSlideshow skip, so no command runs after a
                // failed save.
                imagePaths[0].clear();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Runs only after every image has been written, because the slideshow reads them from
            // disk.
            generateSlideshow();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }
    }
}
