/*
 * Static helpers for the media screens: permission checks that also ask, path and file handling
 * through commons-io, bitmap scaling and saving, time formatting, and a test of whether a path can
 * go into ffmpeg's concat list unchanged. Nothing here keeps state. A failing file step prints its
 * stack trace and then either returns null or returns normally, so callers check the result or the
 * file instead of catching.
 */
package com.jaltenor.statusvideo.Helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class MediaUtils {

    /**
     * True while the storage permission is not granted, after asking for it; false once granted.
     */
    public static boolean isActionBlocked(Activity activity) {
        // Only the write permission is checked, but read and write are requested together. The
        // answer reaches the activity's onRequestPermissionsResult with request code 300.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
        // The result stays true while the request is pending, so the caller must stop here.
        // Nothing in this method runs the blocked action later.
        return true;
    }

    /**
     * True when the app may write system settings. Otherwise opens the system's screen for it, whose
     * return comes back to the activity as request 200, and is false.
     */
    public static boolean canWriteSettings(Activity activity) {
        // Before API 23 this permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 200);
        return false;
    }

    /** The file path of a picked file: a file: Uri's path, or a content: Uri's data column. */
    public static String getPath(Context context, Uri uri) {
        // Calling equalsIgnoreCase on the constant also handles a Uri with no scheme: the scheme
        // is null and the test is false.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The cursor closes with the try. A null cursor or no rows give null, and
        // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no data
        // column.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }

    /** Minutes and seconds, as 03:07, with the hours in front when there are any, as 1:02:05. */
    public static String formatDuration(long ms) {
        // Hours are not reduced modulo, so every hour shows. Parts are truncated, not rounded:
        // 59999 ms gives 0 h, 0 min and 59 s, which is 00:59.
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /** Writes content to dir/name and returns its path, null when it can't be written. */
    public static String writeListFile(String content, String dir, String name) {
        File file = new File(dir, name);
        try {
            // Creates missing parent folders and overwrites any file already there.
            FileUtils.writeStringToFile(file, content, "UTF-8");
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes what the folder holds; the folder stays. */
    public static void clearDirectory(File dir) {
        try {
            // A missing folder or a plain file is left alone. cleanDirectory removes subfolders
            // recursively.
            if (dir.isDirectory()) {
                FileUtils.cleanDirectory(dir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Both sides are forced to the given size, so the aspect ratio changes unless the caller
        // keeps it, as with the 720 by 720 slides.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // Always JPEG at quality 90, whatever the path's extension. The stream closes even
            // when compress fails, and a path that can't be opened throws to the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Copies the asset assetFolder/name to destDir/destName. */
    public static void copyAssetFolder(Context context, String assetFolder, String destDir, String name, String destName) {
        // A missing asset or a failed write prints its trace and returns normally, so check the
        // destination when it matters. Missing parent folders are created.
        try (InputStream in = context.getAssets().open(assetFolder + "/" + name)) {
            FileUtils.copyInputStreamToFile(in, new File(destDir, destName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String buildFilePath(String dir, String name) {
        // Joins with the platform separator, which is '/' on Android.
        return dir + File.separator + name;
    }

    public static String buildFilePath(String dir, String name, String extension) {
        // The extension is appended as given, so it must include its dot, as MediaFormat.MP4 does.
        return buildFilePath(dir, name) + extension;
    }

    public static String timestamp() {
        // Uses local time and the default locale, to the second, so two calls within one second
        // give the same stamp.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * True where the path can't stand in ffmpeg's concat list as it is: a relative path (read from
     * the list's folder) or one with characters outside the portable set, such as quotes or spaces.
     */
    public static boolean needsAudioCopy(String path) {
        // For example, /sdcard/a b.mp3 fails the pattern because of the space and needs a copy,
        // while /sdcard/a_b.mp3 passes. An empty path is relative, so it needs a copy too.
        return !new File(path).isAbsolute() || !path.matches("[A-Za-z0-9_./-]+");
    }
}
