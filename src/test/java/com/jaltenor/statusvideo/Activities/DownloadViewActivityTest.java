/*
 * Robolectric tests that drive the video player screen the way a user reaches it: through
 * ShowAllVideosActivity's browse grid, against the server at ServiceLocator.BASE_URL. Each test
 * opens the screen with open(). It then taps a row, calls a click handler directly with a null
 * view, or swaps the screen's API by reflection. Finally it checks what is played, shown,
 * downloaded, shared, deleted or converted. Downloads are finished through Host on the shadow
 * DownloadManager. Files go under the public Movies and Download folders and are deleted first
 * wherever a test depends on their absence.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.model.VideoItem;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class DownloadViewActivityTest {
    /**
     * The address the player streams from; a video's stream is this prefix plus its videoPath.
     */
    private static final String STREAM = ServiceLocator.BASE_URL + "api/download-video_stream/";

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    /** Opens the player as the browse grid does, on its first Tamil video. */
    static DownloadViewActivity open() {
        return open("Tamil");
    }

    /** Opens the player as the browse grid does, on the first video of that language. */
    static DownloadViewActivity open(String language) {
        // The same extras the grid receives for a language browse, with no category.
        Intent browse = new Intent().putExtra("video_type", "language").putExtra("lang", language);
        ShowAllVideosActivity grid = Robolectric.buildActivity(ShowAllVideosActivity.class, browse).setup().get();
        // The grid is ready only once its first page has loaded and the refresh spinner has
        // stopped.
        Host.idleUntil(() -> !grid.swipeContainer.isRefreshing());
        // Without a layout pass, findViewHolderForAdapterPosition returns null.
        Host.layout(grid);
        // The tap makes the grid start the player. Robolectric does not start activities by
        // itself, so the recorded intent is taken from the shadow and used to build the screen.
        grid.videosRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        DownloadViewActivity activity = Robolectric.buildActivity(DownloadViewActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        // The player then loads its own list of further videos; this waits until that refresh ends
        // too.
        Host.idleUntil(() -> !activity.swipeRefreshLayout.isRefreshing());
        Host.layout(activity);
        return activity;
    }

    private static SimpleExoPlayer player(DownloadViewActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.videoView)).getPlayer();
    }

    private static String playing(DownloadViewActivity activity) {
        return player(activity).getSource().getUri().toString();
    }

    private static File movie(DownloadViewActivity activity) {
        // Downloads land here: the public Movies folder, then LavVid/, then the video's file name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LavVid/" + activity.videoPath);
    }

    private static long downloadId(DownloadViewActivity activity) {
        // downloadId is private, so it is read by reflection. It holds the id of the screen's
        // latest enqueued download.
        return ReflectionHelpers.getField(activity, "downloadId");
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the screen builds support AlertDialogs; any other dialog fails it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playsTheStreamAndListsMoreOfTheSameLanguage() throws Exception {
        DownloadViewActivity activity = open();
        // The player streams the chosen video straight away, without downloading it.
        assertEquals(STREAM + activity.videoModel.getVideoPath(), playing(activity));
        // The list below the player must match the server's first page of 30 for the same language
        // with no category, and hold only that language.
        JSONArray more = new JSONArray(Host.get("api/videos/page?language=Tamil&category=&page=0&pageSize=30"));
        assertEquals(more.length(), activity.videosRecycler.getAdapter().getItemCount());
        for (VideoItem video : activity.videos) {
            assertEquals("Tamil", video.getLanguage());
        }
        // 3 is ExoPlayer's STATE_READY.
        Host.idleUntil(() -> player(activity).getPlaybackState() == 3);
    }

    @Test
    public void aTapPlaysThatVideoAndTheEndMovesToTheNext() {
        DownloadViewActivity activity = open();
        // Tapping position 1 switches the stream, videoPosition and tags to that video.
        activity.videosRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(STREAM + activity.videos.get(1).getVideoPath(), playing(activity));
        assertEquals(1, activity.videoPosition);
        String tagsOfTheSecond = activity.tagView.getText().toString();

        // Then position 0 is tapped and played to its end. The screen must move on to position 1,
        // with the same stream, id and tags as the earlier tap.
        activity.videosRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idleUntil(() -> player(activity).getPlaybackState() == 3);
        player(activity).endPlayback();
        assertEquals(1, activity.videoPosition);
        assertEquals(STREAM + activity.videos.get(1).getVideoPath(), playing(activity));
        assertEquals(activity.videos.get(1).getId(), activity.videoModel.getId());
        assertEquals(tagsOfTheSecond, activity.tagView.getText().toString());
    }

    @Test
    public void moreAndLessToggleTheTags() {
        DownloadViewActivity activity = open();
        // The handler is called with a null view, so it must not read its argument.
        activity.onMore(null);
        assertEquals("less", activity.moreView.getText().toString());
        activity.onMore(null);
        assertEquals("more", activity.moreView.getText().toString());
        // Two toggles bring the label back to more and the tag view back to the full tags text.
        assertEquals(activity.tags, activity.tagView.getText().toString());
    }

    @Test
    public void downloadEnqueuesIntoMoviesThenRunsTheChosenShare() throws Exception {
        DownloadViewActivity activity = open();
        // The file is deleted first, so the screen finds nothing on disk and must download it.
        movie(activity).delete();
        // The share handler enqueues the video from api/download-video/ into Movies/LavVid under
        // the same file name.
        activity.onWhatsapp(null);
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class))
                .getRequest(downloadId(activity));
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        assertEquals(ServiceLocator.BASE_URL + "api/download-video/" + activity.videoPath, shadow.getUri().toString());
        assertEquals(movie(activity).getPath(), shadow.getDestination().getPath());

        // Completing the download makes the screen start a wrapper intent. Its inner intent
        // targets a single package and carries the file's content Uri from the app's provider.
        Host.completeDownload(activity, downloadId(activity));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(Uri.parse("content://com.jaltenor.statusvideo.provider/movies/" + activity.videoPath),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The downloaded file is on disk and not empty.
        assertTrue(movie(activity).length() > 0);
    }

    /** Whether a thread of the player, its download poll, still runs. */
    private static boolean polling() {
        // Finds the poll thread by looking for a stack frame in one of the screen's inner or
        // anonymous classes.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(DownloadViewActivity.class.getName() + "$")));
    }

    @Test
    public void aFailedDownloadStopsPollingAndCancelRemovesEveryDownload() throws Exception {
        DownloadViewActivity activity = open();
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // An unrelated older download sits in the queue, so the cancel must remove it as well as
        // the screen's own.
        manager.enqueue(new DownloadManager.Request(Uri.parse(ServiceLocator.BASE_URL + "api/download-video/old.mp4")));
        movie(activity).delete();
        activity.onDownload(null);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow =
                Shadow.extract(shadowOf(manager).getRequest(downloadId(activity)));
        // Marks the screen's download as failed and sends the completion broadcast, as
        // DownloadManager itself would.
        shadow.setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId(activity)));
        // Polling must stop after the failure, while the progress dialog stays open.
        Host.idleUntil(() -> !polling());
        assertTrue(activity.progressDialog.isShowing());

        // The dialog's positive button cancels; once the dialog closes, the download queue must be
        // empty.
        activity.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void anErrorAnswerToAPageLeavesTheGridEmpty() {
        DownloadViewActivity activity = open();
        // Points the screen's API at a path prefix where every call gets an error answer from the
        // server.
        ReflectionHelpers.setField(activity, "videoApi", new Retrofit.Builder().baseUrl(ServiceLocator.BASE_URL + "missing/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build()
                .create(com.jaltenor.statusvideo.Helper.ApiService.class));
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly acts like a swipe.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.swipeRefreshLayout, "mListener");
        refresh.onRefresh();
        Host.idleUntil(() -> !activity.swipeRefreshLayout.isRefreshing());
        // The error answer leaves the list empty; the page shown before is not kept.
        assertEquals(0, activity.videosRecycler.getAdapter().getItemCount());
    }

    @Test
    public void shareOfAFileOnDiskStartsAVideoChooser() throws Exception {
        DownloadViewActivity activity = open();
        movie(activity).getParentFile().mkdirs();
        // The file is already on disk, so sharing needs no download.
        Files.write(movie(activity).toPath(), new byte[]{1, 2, 3});
        activity.onShare(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(Uri.parse("content://com.jaltenor.statusvideo.provider/movies/" + activity.videoPath),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void imageGeneratesTheVideosFrameOnTheServer() throws Exception {
        DownloadViewActivity activity = open();
        // The server makes the video's image. Afterwards the download path for the id answers with
        // more than 100 characters.
        activity.onImage(null);
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertEquals("Image Generated Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.get("api/download-video/" + activity.videoModel.getId()).length() > 100);
    }

    /** Stores a seed video on the server as an upload of that language, sort number and tags. */
    private static String upload(String language, int sortNo, String tags) throws Exception {
        // Builds the same form parts that uploadVideo sends, with the seed file from stubs/server
        // and the fixed category Love.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("tags", tags).addFormDataPart("category", "Love")
                .addFormDataPart("language", language).addFormDataPart("sortNo", String.valueOf(sortNo))
                .addFormDataPart("year", "2000").addFormDataPart("file", "f" + sortNo + ".mp4",
                        RequestBody.create(MediaType.parse("video/mp4"), new File("stubs/server/seed/files/v1.mp4")))
                .build();
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(ServiceLocator.BASE_URL + "api/upload-video").post(body).build()).execute()) {
            // The JSON answer carries the new video's id; an answer that is not JSON throws
            // JSONException.
            return new org.json.JSONObject(response.body().string()).getString("id");
        }
    }

    private static void delete(DownloadViewActivity activity) {
        activity.onDelete(null);
        // Waits for the progress dialog to close, then lays out again so the refreshed list has
        // view holders.
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        Host.layout(activity);
    }

    @Test
    public void deletesRemoveThePlayingVideoThenTheNextAndTapsPlayWhatTheyShow() throws Exception {
        // A language unique to this run, so only these four uploads match it. Their sort numbers,
        // 1 to 4, set the order the list shows them in.
        String language = "Own" + System.nanoTime();
        String f1 = upload(language, 1, "one"), f2 = upload(language, 2, "two,second"), f3 = upload(language, 3, "three");
        String f4 = upload(language, 4, "four");
        DownloadViewActivity activity = open(language);
        // The player opens on f1. Deleting it moves to the next video, f2, whose tags show as #two
        // #second and whose stream plays.
        delete(activity);
        assertEquals("Deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(f2, activity.videoModel.getId());
        assertEquals("#two #second ", activity.tagView.getText().toString());
        assertEquals(STREAM + activity.videoModel.getVideoPath(), playing(activity));

        // Deleting f2 leaves f3 and f4 on the server, with f3 now playing.
        delete(activity);
        String left = Host.get("api/videos/page?language=" + language + "&page=0&pageSize=30");
        assertFalse(left.contains(f1) || left.contains(f2));
        assertTrue(left.contains(f3) && left.contains(f4));
        assertEquals(f3, activity.videoModel.getId());

        // Position 1 of the remaining list is f4, so tapping it plays f4 and sets its tags.
        activity.videosRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(f4, activity.videoModel.getId());
        assertEquals(STREAM + activity.videoModel.getVideoPath(), playing(activity));
        assertEquals("#four ", activity.tags);
    }

    @Test
    public void aServerErrorShowsItsMessage() {
        DownloadViewActivity activity = open();
        ReflectionHelpers.setField(activity, "videoApi", new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build()
                .create(com.jaltenor.statusvideo.Helper.ApiService.class));
        activity.onImage(null);
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:9"));
        // Clears toasts so the second check can't pass on the first toast's text.
        ShadowToast.reset();
        activity.onDelete(null);
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:9"));
    }

    /** Music then YES: the downloaded video's audio becomes an mp3 in Download/LavVid. */
    @Test
    public void musicExtractsTheMp3ThenRingtoneSetsIt() throws Exception {
        DownloadViewActivity activity = open();
        Host.hostFfmpeg(activity);
        File mp3 = mp3(activity);
        // The mp3 is deleted so it must be made again.
        mp3.delete();
        // Robolectric's media player needs info registered for the Movies file's Uri before it can
        // prepare it. Here the video is given a length of 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(movie(activity))),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity.onMusic(null);
        AlertDialog confirm = latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time until the download is enqueued, because the YES
        // answer starts it later.
        while (shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Host.completeDownload(activity, downloadId(activity));
        // Waits until a new AlertDialog has replaced the confirm dialog.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog() != confirm);
        assertTrue(mp3.length() > 1000);
        // The extraction leaves a real mp3 and removes the downloaded video.
        assertFalse(movie(activity).exists());

        // Once WRITE_SETTINGS is granted, the positive button makes the mp3 the default ringtone.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
        assertEquals(Uri.fromFile(mp3), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    private static File mp3(DownloadViewActivity activity) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "LavVid/" + activity.videoPath.replace(".mp4", ".mp3"));
    }

    private static void music(DownloadViewActivity activity) {
        // Answers YES to the music dialog and runs the pending work.
        activity.onMusic(null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
    }

    @Test
    public void musicOffersTheDialogAtOnceWhenTheMp3Exists() throws Exception {
        DownloadViewActivity activity = open();
        // Both the video and the mp3 already exist, so the dialog appears with no download or
        // ffmpeg run, and offers Play as its neutral button.
        movie(activity).getParentFile().mkdirs();
        Files.write(movie(activity).toPath(), new byte[]{1});
        mp3(activity).getParentFile().mkdirs();
        Files.write(mp3(activity).toPath(), new byte[]{1});
        music(activity);
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString().equals("Play"));
        // WRITE_SETTINGS is refused through app ops, so the positive button opens the system's
        // write-settings screen instead of setting the ringtone.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailingCommandDismissesTheProgress() throws Exception {
        DownloadViewActivity activity = open();
        Host.hostFfmpeg(activity);
        movie(activity).getParentFile().mkdirs();
        // Three bytes that are not a video, so the extraction command fails.
        Files.write(movie(activity).toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(movie(activity))),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        music(activity);
        // Waits until the progress dialog is closed and no ffmpeg command is running. File.length
        // gives 0 both for an empty mp3 and for a missing one.
        Host.idleUntil(() -> activity.progressDialog != null && !activity.progressDialog.isShowing()
                && !FFmpeg.getInstance(activity).isFFmpegCommandRunning());
        assertEquals(0, mp3(activity).length());
    }
}
