package com.jaltenor.statusvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.jaltenor.statusvideo.Helper.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What the device and the outside world do while a job runs here (shared/NOTES.md). */
public final class Host {
    /**
     * The server process this JVM started, kept static so later tests reuse it; it stays null when
     * something already answered on the port.
     */
    private static Process server;

    private Host() {
    }

    /**
     * The device: an x86 phone for libffmpeg, whose app holds its own copy of its ApplicationInfo
     * (libffmpeg writes to that copy), its /mnt/sdcard, and the stand-in video server on 127.0.0.1:8081.
     */
    public static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Object loadedApk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
        // The copy is made with ApplicationInfo's copy constructor and stored back into the base
        // context's mPackageInfo by reflection.
        ReflectionHelpers.setField(loadedApk, "mApplicationInfo", new ApplicationInfo(app.getApplicationInfo()));
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // Nulling the static instance field means the next FFmpeg.getInstance call does not return
        // an object from an earlier test.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // Drops Glide's global instance so that it is built again for this test's application.
        Glide.tearDown();
        // External storage becomes the parent of the Movies public folder, so the external-storage
        // and public-directory paths share one root.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
        // FileProvider caches its path mappings per authority in sCache; clearing the cache makes
        // content Uris resolve against this test's storage root.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The maker writes under the working folder's mnt/sdcard, which is /mnt/sdcard on the phone.
        Path card = Path.of("/mnt/sdcard"), here = Path.of("mnt/sdcard").toAbsolutePath();
        // The link is replaced only when /mnt/sdcard is missing or points elsewhere; creating it
        // needs write access to /mnt on the host.
        if (!Files.isSymbolicLink(card) || !Files.readSymbolicLink(card).equals(here)) {
            Files.createDirectories(here);
            Files.deleteIfExists(card);
            Files.createSymbolicLink(card, here);
        }
        // The server is started only when nothing answers, so one already running from another run
        // is used as it is.
        if (server == null && !answers()) {
            File data = Files.createTempDirectory("statusvideo-server").toFile();
            // Runs the single-file Java server with port 8081 and a fresh temporary data folder,
            // logging to server.log inside that folder.
            server = new ProcessBuilder("java", "stubs/server/VideoServer.java", "8081", data.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
            // The shutdown hook stops the child process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls the port every 100 ms for up to 30 s.
            long end = System.currentTimeMillis() + 30000;
            while (!answers() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
    }

    private static boolean answers() {
        // A plain TCP connect is the whole check: any listener on 8081 counts, and the socket is
        // closed at once.
        try (Socket ignored = new Socket("127.0.0.1", 8081)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What the server answers to a GET of that path, as the app's own client would get it. */
    public static String get(String path) throws IOException {
        // The body is read as a string whatever the HTTP status.
        return new OkHttpClient().newCall(new Request.Builder().url(ServiceLocator.BASE_URL + path).build())
                .execute().body().string();
    }

    /** After the app loaded libffmpeg's binary, Debian's ffmpeg stands at its path instead. */
    public static void hostFfmpeg(Context context) throws IOException {
        File binary = new File(context.getFilesDir(), "ffmpeg");
        // Waits up to 30 s for the library's load task, so that its copy of the binary has landed
        // before the script below takes its place.
        AsyncTask<?, ?, ?> load = ReflectionHelpers.getField(FFmpeg.getInstance(context), "ffmpegLoadLibraryAsyncTask");
        try {
            load.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // A shell script that execs /usr/bin/ffmpeg with the same arguments, so the app's command
        // lines run unchanged on the host.
        Files.writeString(binary.toPath(), "#!/bin/sh\nexec /usr/bin/ffmpeg \"$@\"\n");
        binary.setExecutable(true);
    }

    /** The system's part of a download: fetches the file, marks it successful and says so. */
    public static void completeDownload(Context context, long id) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looks up by id the request the app enqueued, then reads its source Uri and destination
        // from the request's shadow.
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        byte[] body = new OkHttpClient().newCall(new Request.Builder().url(shadow.getUri().toString()).build())
                .execute().body().bytes();
        // Size, progress and status are set before the broadcast, so any query the app's receiver
        // makes sees a finished download.
        Files.write(new File(shadow.getDestination().getPath()).toPath(), body);
        shadow.setTotalSize(body.length);
        shadow.setBytesSoFar(body.length);
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Drains the looper so the app's receiver handles the completion broadcast before this
        // method returns.
        idleUntil(() -> true);
    }

    /** The media framework's part: the video view's file is prepared, with its real length. */
    public static void prepare(VideoView view, String path) throws Exception {
        // The length in milliseconds from ffprobe, truncated: 10.04 s gives 10040.
        int duration = (int) (seconds(path) * 1000);
        ShadowVideoView shadow = Shadow.extract(view);
        shadow.setDuration(duration);
        // Registered under both the path and the file-Uri forms of the data source, since the
        // player may be given either one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.getContext(), Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Calls the view's prepared listener directly with a new MediaPlayer; the app must already
        // have set that listener.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /** The media framework's part: a picked audio file's length, as its metadata gives it. */
    public static void metadata(Context context, String path) throws Exception {
        // The duration is stored as whole milliseconds in a string: 2.0 s becomes "2000".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(new File(path))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((long) (seconds(path) * 1000)));
    }

    /** Runs Debian's ffmpeg, as the device's binary would run, and fails unless it succeeds. */
    public static byte[] ffmpeg(String... args) throws Exception {
        // -v error limits stderr, which is passed through, to errors; -y overwrites outputs, so
        // repeated runs do not stop at a prompt.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // stdout is read to the end before waitFor, so a large output such as rawvideo to "-"
        // cannot stall the process on a full pipe.
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new AssertionError("ffmpeg failed: " + cmd);
        }
        return out;
    }

    /** A media file's length in seconds, as ffprobe reads it. */
    public static double seconds(String path) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).start();
        // csv=p=0 prints the bare duration, such as 6.000000; if nothing is printed, parseDouble
        // throws on the empty string.
        return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
    }

    /** Lays the activity's views out, as the next frame on the phone would. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact 1080×1920 portrait specs, then the root is laid out from the origin to that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper until the condition holds, as the phone would while the user waits. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper is drained before the first check, so even a condition that is already
            // true runs pending main-looper tasks; idleUntil(() -> true) is therefore a single
            // drain.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so the last drain still gets its chance
            // before the 30 s AssertionError.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms pause gives background threads, such as ffmpeg runs and network calls,
                // time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
