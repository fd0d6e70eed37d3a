/*
 * Drives the slideshow maker end to end. setUp makes three single-colour 320×240 JPEGs in Pictures
 * and starts the home with storage granted. pick answers the maker card's document picker with
 * that many images. openEditor picks three, chooses the second interval, and runs
 * VideoEditorActivity with the host's ffmpeg until the preview shows the slideshow. Themes,
 * filters and music are then applied and saved. Results are checked with ffmpeg and ffprobe on the
 * output files, by comparing lengths and the colour of one corner of the first frame.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorActivityTest {
    /**
     * A relative path under the working folder; Host.device links /mnt/sdcard to this folder, so
     * the slideshow the app writes under /mnt/sdcard is found here.
     */
    private static final String SLIDESHOW = "mnt/sdcard/LavVid/Temp/Video/.VideoTemp.mp4";
    private VidRingMainActivity home;
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void setUp() throws Exception {
        Host.device();
        pictures.mkdirs();
        String[] colours = {"red", "green", "blue"};
        for (int i = 0; i < colours.length; i++) {
            Host.ffmpeg("-f", "lavfi", "-i", "color=c=" + colours[i] + ":s=320x240", "-frames:v", "1",
                    new File(pictures, "photo" + i + ".jpg").getPath());
        }
        home = Robolectric.buildActivity(VidRingMainActivity.class).setup().get();
        Host.idleUntil(() -> !home.swipeRefresh.isRefreshing());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The home's maker card: the user picks the images; with more than one, the interval dialog opens. */
    private void pick(int count) {
        home.onVideoMaker(null);
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // newRawUri holds the first image and the loop adds the rest, so pick(3) yields photo0,
        // photo1 and photo2 in that order.
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(new File(pictures, "photo0.jpg")));
        for (int i = 1; i < count; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(new File(pictures, "photo" + i + ".jpg"))));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Answering the picker makes the home check the count: a single image gives a toast, while
        // more open the interval dialog.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, picked);
    }

    private VideoEditorActivity openEditor() throws Exception {
        pick(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.durationListView)).setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("file_duration"));
        assertEquals(3, intent.getStringArrayListExtra("video_path_list").size());
        // The controller is split so Host.hostFfmpeg runs after onCreate and before start and
        // resume, so the slideshow run finds the host's ffmpeg at the binary path.
        ActivityController<VideoEditorActivity> editor = Robolectric.buildActivity(VideoEditorActivity.class, intent).create();
        VideoEditorActivity activity = editor.get();
        Host.hostFfmpeg(activity);
        editor.start().postCreate(null).resume().visible();
        finished(activity, SLIDESHOW);
        return activity;
    }

    /** Waits for the run that ends in the preview of that file. */
    private static void finished(VideoEditorActivity activity, String preview) {
        ShadowVideoView video = Shadow.extract(activity.videoView);
        // The preview Uri alone could match while another ffmpeg run is still going, so the
        // library must also report that no command is running.
        Host.idleUntil(() -> preview.equals(video.getVideoURIString()) && !FFmpeg.getInstance(activity).isFFmpegCommandRunning());
    }

    private static Intent saved(VideoEditorActivity activity) {
        Host.idleUntil(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static byte[] pixel(String video) throws Exception {
        // Crops the first frame's top-left 8×8 block and scales it to one pixel, giving 3 RGB
        // bytes on stdout; tests expect these bytes to change when a border or filter is burned
        // in.
        return Host.ffmpeg("-i", video, "-frames:v", "1", "-vf", "crop=8:8:0:0,scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    private static void choose(VideoEditorActivity activity, int position) {
        // Laid out first so the RecyclerView has created a holder at that position;
        // findViewHolderForAdapterPosition returns null for positions that have not been laid out.
        Host.layout(activity);
        RecyclerView items = activity.findViewById(R.id.photoRecycler);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void okWithNoIntervalChosenTakesTwoSeconds() {
        pick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
        assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("file_duration"));
    }

    @Test
    public void threeImagesAtTwoSecondsMakeASixSecondSlideshow() throws Exception {
        VideoEditorActivity activity = openEditor();
        // Three images at 2 s each make 6 s, allowed to be off by up to 0.6 s.
        assertEquals(6, Host.seconds(SLIDESHOW), 0.6);
    }

    @Test
    public void aThemeAddsItsBorderAndSaveOpensTheSavedVideo() throws Exception {
        VideoEditorActivity activity = openEditor();
        activity.onThemes(null);
        choose(activity, 2);
        // Choosing theme 2 must show the overlay image over the preview before saving.
        assertEquals(View.VISIBLE, activity.overlayImage.getVisibility());
        activity.onSave(null);
        Intent savedView = saved(activity);
        String saved = savedView.getStringExtra("file_path");
        assertEquals(6, Host.seconds(saved), 0.6);
        // The corner bytes must differ from the plain slideshow's, so the border was written into
        // the saved file and not only shown in the view.
        assertNotEquals(Arrays.toString(pixel(SLIDESHOW)), Arrays.toString(pixel(saved)));

        SetViewActivity view = Robolectric.buildActivity(SetViewActivity.class, savedView).setup().get();
        view.onShare(null);
        Uri shared = shadowOf(view).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared content Uri must open through the ContentResolver and give back the saved
        // file byte for byte.
        try (InputStream in = view.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(Path.of(saved)), in.readAllBytes());
        }
    }

    @Test
    public void aFilterFromTheServerIsOverlaid() throws Exception {
        VideoEditorActivity activity = openEditor();
        activity.onFilter(null);
        choose(activity, 2);
        // The filter comes from the server, so the wait lasts until its progress dialog exists and
        // has closed, and Filter.png in the temp folder is non-empty.
        Host.idleUntil(() -> activity.filterProgressDialog != null && !activity.filterProgressDialog.isShowing()
                && new File("mnt/sdcard/LavVid/Temp/Filter/Filter.png").length() > 0);
        activity.onSave(null);
        String saved = saved(activity).getStringExtra("file_path");
        assertNotEquals(Arrays.toString(pixel(SLIDESHOW)), Arrays.toString(pixel(saved)));
    }

    private VideoEditorActivity withMusic(double seconds) throws Exception {
        VideoEditorActivity activity = openEditor();
        // The name carries the whole seconds, giving tune2.mp3 and tune10.mp3, so each length has
        // its own file.
        File music = new File(pictures, "tune" + (int) seconds + ".mp3");
        Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=660", "-t", String.valueOf(seconds), music.getPath());
        // Registers the tune's length with the metadata shadow, because Robolectric does not read
        // real media files.
        Host.metadata(activity, music.getPath());
        activity.onAddMusic(null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        ShadowVideoView video = Shadow.extract(activity.videoView);
        // The run is done when the preview points into Temp/Audio/ and no ffmpeg command is
        // running.
        Host.idleUntil(() -> video.getVideoURIString().contains("Temp/Audio/")
                && !FFmpeg.getInstance(activity).isFFmpegCommandRunning());
        return activity;
    }

    private static double audioSeconds(VideoEditorActivity activity) throws Exception {
        String withAudio = ((ShadowVideoView) Shadow.extract(activity.videoView)).getVideoURIString();
        // Copies only the audio stream into an .m4a beside the preview, so ffprobe's format
        // duration measures the sound alone.
        Host.ffmpeg("-i", withAudio, "-map", "0:a", "-c", "copy", withAudio + ".m4a");
        return Host.seconds(withAudio + ".m4a");
    }

    @Test
    public void shortMusicIsLoopedToCoverTheSlideshow() throws Exception {
        VideoEditorActivity activity = withMusic(2);
        // A 2 s tune must be looped to cover the 6 s slideshow, allowed to be off by up to 0.7 s.
        assertEquals(6, audioSeconds(activity), 0.7);
    }

    @Test
    public void longMusicIsCutToTheSlideshow() throws Exception {
        VideoEditorActivity activity = withMusic(10);
        // A 10 s tune must be cut to the 6 s slideshow.
        assertEquals(6, audioSeconds(activity), 0.7);
    }

    @Test
    public void aSingleImageAsksForMore() {
        pick(1);
        // With a single image, the home shows this toast instead of the interval dialog.
        assertEquals("Please select multiple images", ShadowToast.getTextOfLatestToast());
    }
}
