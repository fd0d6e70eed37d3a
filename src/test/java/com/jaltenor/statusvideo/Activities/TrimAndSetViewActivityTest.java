/*
 * Exercises trimming a video and the screen that shows the saved result. setUp writes a 10 s,
 * 160×120 test pattern with a 440 Hz tone into the Movies LavVid folder, using the host's ffmpeg.
 * openTrim drives the home's trim card through the picker result to TrimActivity. Trimming and
 * music extraction run the real ffmpeg, which Host.hostFfmpeg puts at the app's binary path after
 * the library load ends. Host.prepare then feeds the video view the file's real length. Sharing is
 * checked by reading the intents the activity queued.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;
import com.jaygoo.widget.RangeSeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrimAndSetViewActivityTest {
    private File video;

    @Before
    public void setUp() throws Exception {
        Host.device();
        video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LavVid/walk.mp4");
        video.getParentFile().mkdirs();
        // At 10 fps, -g 10 puts a keyframe every second; -shortest ends the endless sine source
        // when the 10 s video ends.
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120:r=10", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "10", "-g", "10", "-pix_fmt", "yuv420p", "-shortest", video.getPath());
    }

    /** The home's trim card, answered with the video. */
    private TrimActivity openTrim() throws Exception {
        VidRingMainActivity home = Robolectric.buildActivity(VidRingMainActivity.class).setup().get();
        Host.idleUntil(() -> !home.swipeRefresh.isRefreshing());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted first, so onTrim opens the video picker rather than the permission
        // request.
        home.onTrim(null);
        Intent picker = shadowOf(home).getNextStartedActivity();
        // Answers the picker with a file Uri; the home then starts TrimActivity with the file's
        // path and name as extras, which are checked next.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent trim = shadowOf(home).getNextStartedActivity();
        assertEquals(video.getPath(), trim.getStringExtra("file_path"));
        assertEquals("walk.mp4", trim.getStringExtra("file_name"));
        return Robolectric.buildActivity(TrimActivity.class, trim).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void trimCutsTheChosenRangeAndOpensTheSavedVideo() throws Exception {
        TrimActivity activity = openTrim();
        Host.hostFfmpeg(activity);
        Host.prepare(activity.findViewById(R.id.videoView), video.getPath());
        assertEquals("00:00", text(activity, R.id.start));
        assertEquals("00:02", text(activity, R.id.end));

        ((RangeSeekBar) activity.findViewById(R.id.rangeSeekBar)).setValue(30, 90);
        // The asserts pin the mapping: for this 10 s video, seek bar values 30 and 90 read as 3 s
        // and 9 s.
        assertEquals("00:03", text(activity, R.id.start));
        assertEquals("00:09", text(activity, R.id.end));

        activity.findViewById(R.id.cropVideo).performClick();
        // The activity finishes once the trim run has started the saved-video screen, so waiting
        // for isFinishing waits for ffmpeg.
        Host.idleUntil(activity::isFinishing);
        Intent saved = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetViewActivity.class.getName(), saved.getComponent().getClassName());
        double length = Host.seconds(saved.getStringExtra("file_path"));
        // A cut from 3 s to 9 s spans 6 s; the open band from 5 to 7.5 s leaves room around that.
        assertTrue("length " + length, length > 5 && length < 7.5);
    }

    @Test
    public void anUnsupportedDeviceShowsNotSupported() throws Exception {
        // Host.device sets CPU_ABI to x86 at the start of every test, so this mips value lasts
        // only for this test.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        TrimActivity activity = openTrim();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device Not Supported", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the not-supported dialog must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(activity::isFinishing);
    }

    private SetViewActivity openSaved() {
        // Opens SetViewActivity directly with the same file_path and file_name extras that
        // TrimActivity hands over.
        Intent intent = new Intent().putExtra("file_path", video.getPath()).putExtra("file_name", video.getName());
        return Robolectric.buildActivity(SetViewActivity.class, intent).setup().get();
    }

    @Test
    public void savedVideoSharesItsContentUriToEachApp() {
        SetViewActivity activity = openSaved();
        // Shares must carry a content Uri from the app's file provider for Movies/LavVid/walk.mp4,
        // not the file path itself.
        Uri uri = Uri.parse("content://com.jaltenor.statusvideo.provider/movies/walk.mp4");
        activity.onShare(null);
        // Every share goes through a chooser, so the intent to check is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.snapchat.android", "com.whatsapp"};
        Runnable[] buttons = {() -> activity.onFaceBook(null), () -> activity.onIntsa(null),
                () -> activity.onSnapchat(null), () -> activity.onWhatsapp(null)};
        // buttons[i] pairs with packages[i]: each app button must target that package and carry
        // the same content Uri.
        for (int i = 0; i < packages.length; i++) {
            buttons[i].run();
            Intent app = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(packages[i], app.getPackage());
            assertEquals(uri, app.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    private static File mp3() {
        // The path the music extraction writes, in the Downloads LavVid folder; tests measure its
        // length, and one test pre-creates it empty.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LavVid/walk.mp3");
    }

    /** Music on the saved video, run by the host's ffmpeg: the mp3 holds the video's 10 s of sound. */
    private SetViewActivity extracted() throws Exception {
        SetViewActivity activity = openSaved();
        Host.hostFfmpeg(activity);
        Host.prepare(activity.findViewById(R.id.videoView), video.getPath());
        activity.onMusic(null);
        // Extraction counts as done when an AlertDialog becomes the latest dialog, which is the
        // offer to play the mp3.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A length over 9 s shows the whole 10 s of sound came out, not a fragment of it.
        assertTrue(Host.seconds(mp3().getPath()) > 9);
        return activity;
    }

    @Test
    public void savedVideoMusicExtractsTheMp3AndThenOffersItAtOnce() throws Exception {
        SetViewActivity activity = extracted();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Play", offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> !offer.isShowing());

        activity.onMusic(null);
        // No looper drain comes before this check, so the new dialog must already be showing when
        // onMusic returns; it must also differ from the dismissed offer.
        assertTrue(ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmptyMp3LeftByAnInterruptedRunIsExtractedAgain() throws Exception {
        // An empty mp3 at the output path must not count as done: extracted() still demands more
        // than 9 s of sound.
        mp3().getParentFile().mkdirs();
        mp3().createNewFile();
        extracted();
    }
}
