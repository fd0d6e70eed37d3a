/*
 * Streams the chosen video from the server with ExoPlayer, shows further videos in a paged
 * three-column grid below it, and offers download, share, audio extraction, image generation,
 * delete and edit actions on the video now playing. The current video lives in shared fields
 * (videoPath, streamUrl, downloadUrl, videoModel, tags, videoPosition): the intent fills them
 * first, and grid clicks, end of playback and deletion replace them before initializePlayer builds
 * a new player. Download, share and extraction buttons store their choice in action and call
 * startDownload, which records filePath and fileName. If the file is on disk, startDownload runs
 * the action at once; otherwise it enqueues a DownloadManager download, and the completion
 * broadcast runs the same action. Extraction hands the downloaded file to FFmpegRunner, whose
 * listener drives a progress dialog and then offers ringtone, play or no. Lifecycle callbacks
 * pause and resume the player, and onDestroy releases it.
 */
package com.jaltenor.statusvideo.Activities;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.MediaUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.VideoGridAdapter;
import com.jaltenor.statusvideo.ffmpeg.EngineListener;
import com.jaltenor.statusvideo.ffmpeg.FFmpegRunner;
import com.jaltenor.statusvideo.c.OnVideoClickListener;
import com.jaltenor.statusvideo.model.VideoItem;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DownloadViewActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate; startDownload shows it only if loading has finished by the time a
     * download or share is asked for.
     */
    InterstitialAd interstitialAd = null;

    private Timeline.Window window;
    /**
     * videoPath is the server-relative path of the current video. It is appended to both server
     * URLs and is also used as the file name inside the local Movies/LavVid folder, so each video
     * maps to one local file.
     */
    String videoPath, tags;
    TextView tagView, moreView;
    String language;
    SwipeRefreshLayout swipeRefreshLayout;
    private PlayerView playerView;
    private DefaultTrackSelector trackSelector;
    /**
     * Passed to every new player; releasePlayer stores the released player's flag here so the next
     * player starts in the same play or pause state.
     */
    private boolean playWhenReady;
    /**
     * resumeWindow and resumePosition are where a new player seeks before prepare; video switches
     * reset both to 0, and savePlayerState fills them from the running player.
     */
    private int resumeWindow;
    private long resumePosition;
    private boolean wasPlaying;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * filePath and fileName are set by startDownload and read by the share methods, extractMusic
     * and the ffmpeg listener; mp3Path is set by extractMusic and read by the ringtone and play
     * buttons and by onActivityResult.
     */
    String streamUrl, downloadUrl, filePath, mp3Path, fileName;
    private DownloadManager downloadManager;
    /**
     * One field serves the download, extraction, image and delete dialogs; each of those creates a
     * new dialog here, so a callback dismisses whichever dialog the field refers to when it runs.
     */
    ProgressDialog progressDialog;
    private SimpleExoPlayer player;
    /**
     * videoPosition indexes videos for the video now playing; pageSize is the number of items
     * asked for per page request (30).
     */
    int videoPosition, pageSize = 30;
    RecyclerView videosRecycler;
    VideoGridAdapter adapter;
    /**
     * The list handed to the adapter through updateData; pages are appended to it in loadVideos.
     */
    List<VideoItem> videos;
    VideoItem videoModel;
    private ApiService videoApi;
    ProgressBar progressBar;
    String category;
    double year;
    /**
     * Set by the button handlers and read by startDownload and downloadReceiver; "download" and
     * any unmatched value end in the success toast and resumePlayer.
     */
    String action = "download";
    /**
     * Zero-based index of the last page asked for; the scroll listener increments it and a failed
     * request steps it back.
     */
    int page = 0;
    /**
     * The page request still awaited, or null. Only its answer is used, so a refresh drops an
     * older page's answer, and the end of the grid asks for no second page while one is awaited.
     */
    private Call<List<VideoItem>> pendingCall;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * The id returned by enqueue for the latest download; broadcasts carrying any other id are
     * ignored by downloadReceiver.
     */
    private long downloadId;

    /**
     * Registered by startDownload for ACTION_DOWNLOAD_COMPLETE right after a download is enqueued.
     * It checks the final status of that download and, on success, runs the stored action against
     * the file now at filePath.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (referenceId == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(referenceId);
                // The query filters on the one id, so the cursor has at most one row; moveToFirst
                // is false when the download was removed, for example by the dialog's Cancel
                // button.
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // The completion broadcast is also sent when a download fails. Only a
                    // successful one unregisters this receiver (startDownload registers it again
                    // for the next download), dismisses the dialog and runs the chosen action.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        unregisterReceiver(this);
                        progressDialog.dismiss();
                        if (action.equalsIgnoreCase("share")) {
                            shareVideo();
                        } else if (action.equalsIgnoreCase("fb")) {
                            shareFacebook();
                        } else if (action.equalsIgnoreCase("insta")) {
                            shareInstagram();
                        } else if (action.equalsIgnoreCase("snapchat")) {
                            shareSnapchat();
                        } else if (action.equalsIgnoreCase("whatsapp")) {
                            shareWhatsapp();
                        } else if (action.equalsIgnoreCase("music")) {
                            extractMusic();
                        } else {
                            Toast.makeText(DownloadViewActivity.this, "Video Downloaded Successfully", Toast.LENGTH_SHORT).show();
                            resumePlayer();
                        }
                    }
                }
                // Closed whether or not a row was found, so a removed download does not leave an
                // open cursor.
                cursor.close();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_video);
        moreView = findViewById(R.id.moreTag);
        // The listener is attached before load so that engine callbacks reach ffmpegListener;
        // extractMusic later calls execute on this same instance.
        ffmpeg = FFmpegRunner.getInstance(DownloadViewActivity.this);
        ffmpeg.setListener(ffmpegListener).load();
        moreView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        videos = new ArrayList<>();
        playerView = findViewById(R.id.videoView);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        progressBar = findViewById(R.id.progress_bar);
        // The extras default to position 0 and year 0 when absent; year 0 makes loadVideos ask
        // without a year filter.
        videoPosition = getIntent().getIntExtra(getString(R.string.videoPosition), 0);
        videoPath = getIntent().getStringExtra(getString(R.string.video_path));
        language = getIntent().getStringExtra(getString(R.string.lang));
        year = getIntent().getDoubleExtra(getString(R.string.years), 0);
        videoModel = (VideoItem) getIntent().getSerializableExtra(getString(R.string.videoModel));
        category = getIntent().getStringExtra(getString(R.string.cat));
        // Both URLs come from the same path: streamUrl feeds the player and downloadUrl feeds
        // DownloadManager.
        streamUrl = ServiceLocator.BASE_URL + "api/download-video_stream/" + videoPath;
        downloadUrl = ServiceLocator.BASE_URL + "api/download-video/" + videoPath;
        videosRecycler = findViewById(R.id.videosRecycler);
        tags = getIntent().getStringExtra(getString(R.string.tags));
        tagView = findViewById(R.id.tagView);
        tagView.setText(tags);
        tagView.setSingleLine(true);
        moreView.setText("more");
        videoApi = ServiceLocator.getClient().create(ApiService.class);
        // A fresh start begins the video at window 0, position 0; initializePlayer seeks there
        // before prepare.
        if (savedInstanceState == null) {
            wasPlaying = true;
            resumeWindow = 0;
            resumePosition = 0L;
        }
        // Every player built later starts playing once ready unless releasePlayer has stored a
        // paused state.
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
        // The first page is requested before the adapter exists. Retrofit delivers the answer on
        // the main thread after onCreate returns, so by then the adapter created below is ready
        // for updateData.
        loadVideos(category, language, page, (long) year, pageSize);
        // Three columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        videosRecycler.setLayoutManager(gridLayoutManager);
        adapter = new VideoGridAdapter(this, videos, true);
        videosRecycler.setAdapter(adapter);
        videosRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the grid cannot scroll further down, so the
                // next page is requested unless one is still awaited.
                if (!videosRecycler.canScrollVertically(1) && pendingCall == null) {
                    page = page + 1;
                    loadVideos(category, language, page, (long) year, pageSize);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is visible, so a downward
                // drag in the middle of the grid scrolls it instead of reloading.
                GridLayoutManager mLayoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
                boolean isAtTop = mLayoutManager.findFirstVisibleItemPosition() == 0;
                swipeRefreshLayout.setEnabled(isAtTop);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new list, not a cleared one, so the adapter keeps showing the old items until
                // the page-0 answer arrives and updateData hands it the new list.
                videos = new ArrayList<>();
                page = 0;
                loadVideos(category, language, page, (long) year, pageSize);
            }
        });
        adapter.setListener(new OnVideoClickListener() {
            @Override
            public void onVideoClick(String path, String tag, VideoItem videoItem, int position) {
                // A grid click releases the old player and resets the resume point so the new
                // video starts at 0. It then replaces every current-video field and builds a new
                // player for the new streamUrl.
                videoPosition = position;
                if (player != null) {
                    player.release();
                    player = null;
                    trackSelector = null;
                    wasPlaying = true;
                    resumeWindow = 0;
                    resumePosition = 0;
                }
                videoModel = videoItem;
                streamUrl = ServiceLocator.BASE_URL + "api/download-video_stream/" + path;
                downloadUrl = ServiceLocator.BASE_URL + "api/download-video/" + path;
                videoPath = path;
                tags = tag;
                tagView.setText(tag);
                tagView.setSingleLine(true);
                moreView.setText("more");
                initializePlayer();
            }
        });
        // Builds the first player for the video named by the intent.
        initializePlayer();
    }

    /**
     * Shows the already created progressDialog, enqueues the download of uri into
     * Movies/LavVid/videoPath, and starts a background thread that feeds the dialog's percentage.
     * It returns the id the receiver later matches. startDownload must create progressDialog
     * before calling this.
     */
    private long enqueueDownload(Uri uri, View view) {
        progressDialog.show();
        // Kept in the field because downloadReceiver queries the same manager when the completion
        // broadcast arrives.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("VidBox - Video Download");
        // Makes sure the LavVid folder exists before the destination is set inside it.
        File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "LavVid");
        if (!file2.isDirectory()) {
            file2.mkdirs();
        }

        // The same path startDownload checks with file.exists(), so once this download completes a
        // later action on the same video skips downloading.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "LavVid" + File.separator + videoPath);

        final long id = downloadManager.enqueue(request);
        // poll the download progress until it succeeds
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // The loop exits when the row reports STATUS_SUCCESSFUL or STATUS_FAILED, or when
                // the query returns no row because Cancel removed the download.
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);
                    Cursor cursor = downloadManager.query(q);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int total_size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // Percent done: 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                        // 10,000,000 = 25. The 100L makes the product a long, so it cannot
                        // overflow int for files over about 21 MB. An unknown or zero total gives
                        // 0 and avoids dividing by zero.
                        final int dl_progress = total_size > 0 ? (int) ((bytes_downloaded * 100L) / total_size) : 0;
                        // The dialog is a view and may only be changed on the UI thread, so the
                        // value is posted there from this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(dl_progress);
                            }
                        });
                    } else {
                        downloading = false;
                    }
                    cursor.close();
                }
            }
        }).start();
        return id;
    }

    /**
     * Shows the interstitial if ready, then resolves the local file for videoPath under
     * Movies/LavVid. It either downloads the file, running the action later from downloadReceiver,
     * or runs the action at once when the file already exists.
     */
    private void startDownload(View view) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "LavVid");
        if (!file2.isDirectory()) {
            file2.mkdirs();
        }
        // A videoPath such as "../x" would resolve outside the folder; isInsideDirectory rejects
        // it and the call ends with no download and no action.
        File file = new File(file2, videoPath);
        if (!isInsideDirectory(file2, file)) {
            return;
        }
        // Recorded before either branch because the share methods and extractMusic read filePath
        // and fileName whichever way the action is reached.
        filePath = file.getAbsolutePath();
        fileName = file.getName();
        if (!file.exists()) {
            // A new horizontal dialog on a 0 to 100 scale, which matches the percentages the
            // polling thread posts; it cannot be dismissed by back or outside touch, only by
            // Cancel or success.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Downloading");
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            // Cancel removes every download the query returns as failed, pending or running, not
            // only the one in downloadId, then dismisses the dialog and unregisters
            // downloadReceiver.
            progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    progressDialog.dismiss();
                    while (cursor.moveToNext()) {
                        downloadManager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    }
                    cursor.close();
                    unregisterReceiver(downloadReceiver);
                }
            });
            // The id is stored before the receiver is registered, so the first broadcast it sees
            // is compared against this download.
            downloadId = enqueueDownload(Uri.parse(downloadUrl), view);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, filter);
            return;
        } else {
            // The file is already on disk: the stored action runs at once, with no dialog and no
            // download.
            if (action.equalsIgnoreCase("share")) {
                shareVideo();
            } else if (action.equalsIgnoreCase("fb")) {
                shareFacebook();
            } else if (action.equalsIgnoreCase("insta")) {
                shareInstagram();
            } else if (action.equalsIgnoreCase("snapchat")) {
                shareSnapchat();
            } else if (action.equalsIgnoreCase("whatsapp")) {
                shareWhatsapp();
            } else if (action.equalsIgnoreCase("music")) {
                extractMusic();
            } else {
                Toast.makeText(this, "Video Downloaded Successfully", Toast.LENGTH_SHORT).show();
                resumePlayer();
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, so "Movies/LavVid/../x" yields a path outside
     * dir. The separator appended to base keeps a sibling such as "Movies/LavVidX/y" from passing
     * a plain prefix test. If either path cannot be resolved, the IOException makes the answer
     * false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /*
     * Fetches a page of videos from the server
     */
    private void loadVideos(String category, String lang, int page, long years, int pageSize) {
        swipeRefreshLayout.setRefreshing(true);
        Call<List<VideoItem>> videoItemCall;
        // years 0 means no year filter. year arrives as a double and is truncated, so 5.7 becomes
        // 5.
        if (years != 0)
            videoItemCall = videoApi.getVideosByYear(lang, category, page, years, pageSize);
        else
            videoItemCall = videoApi.getVideos(lang, category, page, pageSize);

        // Stored before enqueue so the callbacks compare against this call, and a newer request
        // made meanwhile (a refresh) makes this one's answer stale.
        pendingCall = videoItemCall;
        videoItemCall.enqueue(new Callback<List<VideoItem>>() {
            @Override
            public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                // Identity comparison: an answer to any call other than the one most recently
                // started is dropped without touching the list.
                if (call != pendingCall)
                    return;
                pendingCall = null;
                // Each page is appended to videos. Only a refresh replaces the list and restarts
                // at page 0. An error answer has no body and appends nothing.
                if (response.body() != null)
                    videos.addAll(response.body());
                // The adapter receives the whole list together with the category, language and
                // year used for the request.
                adapter.updateData(videos, category, lang, years);
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                if (call != pendingCall)
                    return;
                pendingCall = null;
                swipeRefreshLayout.setRefreshing(false);
                // Clears the spinner and releases the failed call; nothing is appended.
                call.cancel();
                // The failed page is asked for again at the next end of the grid.
                DownloadViewActivity.this.page = page - 1;
                Toast.makeText(DownloadViewActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a new SimpleExoPlayer for streamUrl each time it is called. Callers that switch video
     * (grid click, end of playback, delete) release the previous player first. The stream is
     * fetched over HTTP and parsed with the MP4 extractor only.
     */
    private void initializePlayer() {
        playerView.requestFocus();
        // Uses the bandwidthMeter created in onCreate; adaptive selection picks tracks from its
        // estimates.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        playerView.setPlayer(player);
        player.setPlayWhenReady(playWhenReady);
        Handler mainHandler = new Handler();
        Uri video = Uri.parse(streamUrl);
        // 8000 ms connect and read timeouts; the final true allows redirects between http and
        // https.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.11; rv:40.0) Gecko/20100101 Firefox/40.0", null, 8000, 8000, true);
        dataSourceFactory.setDefaultRequestProperty("Range", "byte=0-100");

        // The null argument means no event listener is attached to the media source.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(video, dataSourceFactory, Mp4Extractor.FACTORY, mainHandler, null);
        // The seek happens before prepare, and prepare gets resetPosition false while a resume
        // point exists, so the player starts at resumeWindow and resumePosition instead of the
        // start.
        boolean haveResumePosition = resumeWindow != -1;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
        // Of all these callbacks, only onPlayerStateChanged acts: it shows the progress bar while
        // buffering and advances to the next video at the end.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (videoPosition < videos.size() - 1) {
                        videoPosition = videoPosition + 1;

                        if (player != null) {
                            player.release();
                            player = null;
                            trackSelector = null;
                            resumeWindow = 0;
                            resumePosition = 0;
                        }
                        streamUrl = ServiceLocator.BASE_URL + "api/download-video_stream/" + videos.get(videoPosition).getVideoPath();
                        downloadUrl = ServiceLocator.BASE_URL + "api/download-video/" + videos.get(videoPosition).getVideoPath();
                        videoPath = videos.get(videoPosition).getVideoPath();
                        videoModel = videos.get(videoPosition);
                        // The tag text for the new position comes from the adapter's helper, the
                        // same source the grid uses.
                        tags = VideoGridAdapter.tagLine(videos, videoPosition);
                        tagView.setText(tags);
                        tagView.setSingleLine(true);
                        moreView.setText("more");
                        initializePlayer();
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }
        });
    }

    /**
     * Releases the player after saving its state
     */
    private void releasePlayer() {
        if (player != null) {
            savePlayerState();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Reads position, window and play flag from the live player; it must run before release, after
     * which the player's values are gone.
     */
    private void savePlayerState() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            resumeWindow = player.getCurrentWindowIndex();
            wasPlaying = player.getPlayWhenReady();
        }
    }

    /**
     * method to share video
     */
    private void shareVideo() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("video/*");
        Uri contentUri = FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
    }

    private void shareWhatsapp() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setPackage("com.whatsapp");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
    }

    private void shareFacebook() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setPackage("com.facebook.katana");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
    }

    private void shareInstagram() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setPackage("com.instagram.android");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
    }

    private void shareSnapchat() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setPackage("com.snapchat.android");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(this, "com.jaltenor.statusvideo.provider", new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
    }

    /**
     * methods extracts the audio from video and saves in the destination
     */
    private void extractMusic() {
        pausePlayer();
        File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "LavVid");
        if (!file2.isDirectory()) {
            file2.mkdirs();
        }
        File file = new File(file2, fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3");
        mp3Path = file.getAbsolutePath();
        // An existing mp3 skips ffmpeg and goes straight to the ringtone, play or no choice. An
        // empty one is what an interrupted extraction leaves, so it is extracted again.
        if (!file.exists() || file.length() == 0) {
            try {
                // Creates an empty placeholder; the -y option below lets ffmpeg overwrite it
                // without prompting.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // ffmpeg options: -i names the input video, -q:a 0 asks for the highest
            // variable-bitrate audio quality, -map a keeps only audio streams, and the last
            // argument is the output.
            String cmd[] = {"-y", "-i", filePath, "-q:a", "0", "-map", "a", mp3Path};
            // Progress and the outcome arrive through ffmpegListener, which opens the choice
            // dialog on success.
            ffmpeg.execute(cmd);
        } else {
            // The same choice dialog that onSuccess shows, used when the mp3 is already on disk.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Mp3 downloaded successfully");
            alertDialog.setPositiveButton("Ringtone", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Uri uri;
                    // As after an extraction, the ringtone is set only while the app may write
                    // system settings; otherwise onActivityResult sets it once they are writable.
                    if (MediaUtils.canWriteSettings(DownloadViewActivity.this)) {
                        uri = Uri.fromFile(new File(mp3Path));
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(DownloadViewActivity.this, "Ringtone successfully", Toast.LENGTH_SHORT).show();
                        resumePlayer();
                    }
                }
            });
            // Opens the mp3 through the FileProvider URI with a read grant for the viewing app;
            // the video player is not resumed here.
            alertDialog.setNeutralButton("Play", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(mp3Path);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri data = FileProvider.getUriForFile(DownloadViewActivity.this, "com.jaltenor.statusvideo.provider", file);
                    intent.setDataAndType(data, "audio/*");
                    startActivity(intent);
                }
            });
            // Declining closes the dialog and restarts the paused video.
            alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    resumePlayer();
                }
            });
            alertDialog.show();
        }
    }

    // pause player
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    // resume player
    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    /**
     * When the result for request code 200 comes back and system settings are now writable, the
     * mp3 at mp3Path becomes the default ringtone. mp3Path must have been set by extractMusic
     * earlier.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 && MediaUtils.canWriteSettings(this)) {
            Uri uri;
            uri = Uri.fromFile(new File(mp3Path));
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(this, "Ringtone successfully", Toast.LENGTH_SHORT).show();
            resumePlayer();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created in onCreate and read by initializePlayer for adaptive track selection.
     */
    private BandwidthMeter bandwidthMeter;
    /**
     * Obtained and loaded in onCreate; extractMusic runs commands on it.
     */
    private FFmpegRunner ffmpeg;
    /**
     * Turns engine events into UI. onStart opens a dialog sized to the video length, onProgress
     * moves it, onSuccess deletes the source video and offers ringtone, play or no, onFailure
     * deletes the partial mp3, and onFinish dismisses the dialog.
     */
    private EngineListener ffmpegListener = new EngineListener() {
        @Override
        public void onStart() {
            // The dialog's max is the video duration in milliseconds. onProgress reports
            // milliseconds too, so both values share one unit.
            // create gives null for a file it can't open; the length is then unknown (0).
            MediaPlayer mp = MediaPlayer.create(DownloadViewActivity.this, Uri.fromFile(new File(filePath)));
            int duration = mp == null ? 0 : mp.getDuration();
            if (mp != null)
                mp.release();
            progressDialog = new ProgressDialog(DownloadViewActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(duration);
            progressDialog.setMessage("Extracting Audio");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onStart();
        }

        @Override
        public void onError(Exception e) {
            // An engine error closes this activity.
            finish();
        }

        @Override
        public void onSuccess(String message) {
            progressDialog.dismiss();
            // The downloaded video is deleted once its audio is saved, so a later action on the
            // same video finds no file and downloads it again.
            new File(filePath).delete();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadViewActivity.this);
            alertDialog.setMessage("Mp3 downloaded successfully");
            alertDialog.setPositiveButton("Ringtone", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Uri uri;
                    if (MediaUtils.canWriteSettings(DownloadViewActivity.this)) {
                        uri = Uri.fromFile(new File(mp3Path));
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(DownloadViewActivity.this, "Ringtone successfully", Toast.LENGTH_SHORT).show();
                        resumePlayer();
                    }
                }
            });
            alertDialog.setNeutralButton("Play", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(mp3Path);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri data = FileProvider.getUriForFile(DownloadViewActivity.this, "com.jaltenor.statusvideo.provider", file);
                    intent.setDataAndType(data, "audio/*");
                    startActivity(intent);
                }
            });
            alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    resumePlayer();
                }
            });
            alertDialog.show();
            super.onSuccess(message);
        }

        @Override
        public void onFinish() {
            // Dismisses whichever dialog the shared field refers to.
            progressDialog.dismiss();
            super.onFinish();
        }

        @Override
        public void onProgress(String message) {
            // The progress line carries the elapsed output time between "time=" and " bitrate",
            // for example "time=00:01:05.50 bitrate".
            int i = message.indexOf("time=");
            int j = message.indexOf(" bitrate");
            // Lines without both markers carry no time and leave the progress unchanged.
            if (i == -1 || j == -1) {
                return;
            }
            // Skips the five characters of "time=" so the substring starts at the time value
            // itself.
            i = i + 5;
            String time = message.substring(i, j);
            if ("".equals(time)) {
                return;
            }
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The elapsed time is parsed as a time of day on the epoch date in UTC, so getTime
                // gives elapsed milliseconds. ffmpeg gives hundredths, so a 0 makes them
                // milliseconds. For example, "00:01:05.50" becomes 65500.
                Date reference = formatter.parse("1970-01-01 " + time + "0");
                // The result is in milliseconds, the same unit as the duration set as max in
                // onStart.
                progressDialog.setProgress((int) reference.getTime());
            } catch (ParseException e) {
                // A time that doesn't fit the pattern leaves the bar where it was.
                e.printStackTrace();
            }
        }

        @Override
        public void onLoaded() {
        }

        @Override
        public void onFailure(String message) {
            progressDialog.dismiss();
            // A failed extraction leaves no mp3 behind, so the next try extracts again.
            new File(mp3Path).delete();
            super.onFailure(message);
        }
    };

    /**
     * Pauses playback before the activity is left.
     */
    public void onBackPressed() {
        pausePlayer();
        super.onBackPressed();
    }

    /**
     * A plain download: after the file is on disk, the success toast shows and playback resumes.
     */
    public void onDownload(View view) {
        pausePlayer();
        action = "download";
        startDownload(view);
    }

    /**
     * Asks for confirmation before extracting. The player is paused first, and answering NO leaves
     * it paused.
     */
    public void onMusic(View view) {
        pausePlayer();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Are you sure want to extract mp3?");
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                action = "music";
                startDownload(view);
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * onShare and the four handlers below it store their action and hand over to startDownload;
     * unlike onDownload and onMusic they do not pause the player.
     */
    public void onShare(View view) {
        action = "share";
        startDownload(view);
    }

    public void onFaceBook(View view) {
        action = "fb";
        startDownload(view);
    }

    public void onSnapchat(View view) {
        action = "snapchat";
        startDownload(view);
    }

    public void onWhatsapp(View view) {
        action = "whatsapp";
        startDownload(view);
    }

    public void onIntsa(View view) {
        action = "insta";
        startDownload(view);
    }

    /**
     * The link's own text records the state: "more" expands the tags to several lines, and "less"
     * folds them back to one.
     */
    public void onMore(View view) {
        if (moreView.getText().toString().equalsIgnoreCase("more")) {
            tagView.setSingleLine(false);
            tagView.setText(tags);
            moreView.setText("less");
        } else {
            tagView.setSingleLine(true);
            tagView.setText(tags);
            moreView.setText("more");
        }
    }

    /**
     * Passes the current tags and model to EditActivity and finishes, so going back from the
     * editor does not return to this screen.
     */
    public void onEdit(View view) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra(getString(R.string.tags), tags);
        intent.putExtra(getString(R.string.videoModel), videoModel);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the server to generate an image for the current video's id. A successful answer shows a
     * toast; an unsuccessful one only closes the spinner.
     */
    public void onImage(View view) {
        progressDialog = new ProgressDialog(DownloadViewActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Converting....");
        progressDialog.show();
        // Requires videoModel, which comes from the intent or from the video now playing.
        videoApi.generateImage(videoModel.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.isSuccessful())
                    Toast.makeText(DownloadViewActivity.this, "Image Generated Successfully", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(DownloadViewActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server to delete the current video. On success, if a later video exists, the
     * current one leaves the list and the next one slides into the same index and plays; for
     * example, deleting index 2 of 5 plays the item that was at index 3. When the deleted video is
     * the last one, the grid and player stay as they are and only the toast shows.
     */
    public void onDelete(View view) {
        progressDialog = new ProgressDialog(DownloadViewActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Deleting....");
        progressDialog.show();
        videoApi.deleteVideo(videoModel.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    if (videoPosition < videos.size() - 1) {
                        // The deleted video leaves the grid; the next one takes its position.
                        videos.remove(videoPosition);
                        adapter.notifyItemRemoved(videoPosition);

                        if (player != null) {
                            player.release();
                            player = null;
                            trackSelector = null;
                            wasPlaying = true;
                            resumeWindow = 0;
                            resumePosition = 0;
                        }
                        streamUrl = ServiceLocator.BASE_URL + "api/download-video_stream/" + videos.get(videoPosition).getVideoPath();
                        downloadUrl = ServiceLocator.BASE_URL + "api/download-video/" + videos.get(videoPosition).getVideoPath();
                        videoPath = videos.get(videoPosition).getVideoPath();
                        videoModel = videos.get(videoPosition);
                        tags = VideoGridAdapter.tagLine(videos, videoPosition);
                        tagView.setText(tags);
                        tagView.setSingleLine(true);
                        moreView.setText("more");
                        initializePlayer();
                    }
                    Toast.makeText(DownloadViewActivity.this, "Deleted Successfully", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(DownloadViewActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        resumePlayer();
    }


    /**
     * onStop method pauses the player
     */
    @Override
    public void onStop() {
        super.onStop();
        pausePlayer();
    }
}
