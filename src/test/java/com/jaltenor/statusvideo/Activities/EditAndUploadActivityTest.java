/*
 * Robolectric tests for editing an existing video and uploading a new one, checked against the
 * answers of the test server rather than against the screens alone. Edit is reached the way a user
 * reaches it, through DownloadViewActivityTest.open() and the player's onEdit intent. Each
 * submit's result is then read back from the server by Host.get. The upload tests go through the
 * permission prompt and the chooser result, and fill the spinners with fixed positions. Two of
 * them swap the private uploadService by reflection, so that the activity meets either an error
 * answer or a failed connection.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class EditAndUploadActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    /** The player's Edit, as a user reaches it. */
    private EditActivity openEdit() {
        // The player screen comes from DownloadViewActivityTest; the intent its Edit button starts
        // is used to build EditActivity.
        DownloadViewActivity player = DownloadViewActivityTest.open();
        player.onEdit(null);
        return Robolectric.buildActivity(EditActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
    }

    /**
     * Looks for the video with this id on one large page of the server's list, so the check does
     * not depend on paging; an unknown id fails the test.
     */
    private static JSONObject serverVideo(String id) throws Exception {
        JSONArray all = new JSONArray(Host.get("api/videos/page?page=0&pageSize=100"));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no video " + id);
    }

    @Test
    public void editShowsTheVideoAndSubmitUpdatesItOnTheServer() throws Exception {
        EditActivity activity = openEdit();
        JSONObject before = serverVideo(activity.videoModel.getId());
        // The spinners must show the server's values, with sortNo and year compared as strings
        // because the spinners hold text.
        assertEquals(before.getString("category"), activity.categorySpinner.getSelectedItem());
        assertEquals("Tamil", activity.languageSpinner.getSelectedItem());
        assertEquals(String.valueOf(before.getInt("sortNo")), activity.sortSpinner.getSelectedItem());
        assertEquals(String.valueOf(before.getInt("year")), activity.yearSpinner.getSelectedItem());
        // Tags are shown as "#tag " pieces, so the first server tag must open the input with a
        // hash and a trailing space.
        assertTrue(activity.tagsInput.getText().toString().startsWith("#" + before.getJSONArray("tags").getString(0) + " "));

        // Position 7 in the category spinner and position 1 in the year spinner are shown below to
        // reach the server as "Funny" and 1980.
        activity.tagsInput.setText("#sunset #beach ");
        activity.categorySpinner.setSelection(7);
        activity.yearSpinner.setSelection(1);
        activity.onSubmit(null);
        // Submitting finishes the activity when it succeeds, so the test waits for isFinishing
        // before reading the toast and the server.
        Host.idleUntil(activity::isFinishing);
        assertEquals("Video Updated Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject after = serverVideo(activity.videoModel.getId());
        assertEquals("Funny", after.getString("category"));
        assertEquals(1980, after.getInt("year"));
        // The typed "#sunset #beach " must reach the server as two bare tags, without hashes or
        // blanks.
        assertEquals("[\"sunset\",\"beach\"]", after.getJSONArray("tags").toString());
    }

    @Test
    public void editWithAFieldAtSelectSendsNothing() throws Exception {
        EditActivity activity = openEdit();
        String before = serverVideo(activity.videoModel.getId()).toString();
        // Position 0 of a spinner is its "select" entry. Submitting with it must show the toast,
        // open no progress dialog, and leave the server's record unchanged.
        activity.sortSpinner.setSelection(0);
        activity.onSubmit(null);
        assertEquals("Fields are Mandatory", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.progressDialog.isShowing());
        assertEquals(before, serverVideo(activity.videoModel.getId()).toString());
    }

    private UploadActivity openUpload() {
        return Robolectric.buildActivity(UploadActivity.class).setup().get();
    }

    /**
     * Fixed spinner positions that the upload test below checks on the server as language
     * "English", sortNo 2 and year 2000. The upload is also looked up in the "Dance" list. The
     * tags are written without blanks, to check that "#mountain#snow" still splits into two tags.
     */
    private static void fill(UploadActivity activity) {
        activity.tagsInput.setText("#mountain#snow");
        activity.categorySpinner.setSelection(6);
        activity.languageSpinner.setSelection(2);
        activity.sortSpinner.setSelection(2);
        activity.yearSpinner.setSelection(3);
    }

    @Test
    public void uploadPicksAVideoAndSendsTheForm() throws Exception {
        UploadActivity activity = openUpload();
        activity.onUpload(null);
        // Without storage permission, the first tap only records a permission request; the chooser
        // opens only after the grant below.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onUpload(null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The temp file's name includes Tamil letters, so the test also checks that the server
        // keeps a non-ASCII file name.
        Path video = Files.createTempFile("pongal_பொங்கல்", ".mp4");
        Files.copy(Path.of("stubs/server/seed/files/v3.mp4"), video, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Delivers the chooser's result as if a file had been picked; the activity must turn the
        // file Uri into a plain path shown in pathText.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video.toFile())));
        assertEquals(video.toString(), activity.pathText.getText().toString());

        fill(activity);
        activity.onSubmit(null);
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertEquals("Video Uploaded Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.pathText.getText().toString());
        JSONArray dance = new JSONObject(Host.get("api/videos")).getJSONArray("Dance");
        // Starts from the last Dance entry and switches to the one whose fileName matches, so
        // other Dance videos do not affect the check.
        JSONObject uploaded = dance.getJSONObject(dance.length() - 1);
        for (int i = 0; i < dance.length(); i++) {
            if (dance.getJSONObject(i).getString("fileName").equals(video.getFileName().toString())) {
                uploaded = dance.getJSONObject(i);
            }
        }
        assertEquals(video.getFileName().toString(), uploaded.getString("fileName"));
        // The downloaded body must match the file that was sent; both sides are compared as UTF-8
        // text.
        assertEquals(new String(Files.readAllBytes(video), java.nio.charset.StandardCharsets.UTF_8),
                Host.get("api/download-video/" + uploaded.getString("videoPath")));
        assertEquals("[\"mountain\",\"snow\"]", uploaded.getJSONArray("tags").toString());
        assertEquals("English", uploaded.getString("language"));
        assertEquals(2, uploaded.getInt("sortNo"));
        assertEquals(2000, uploaded.getInt("year"));

        // After a successful upload the picked path is cleared, so submitting the same fields
        // again must be rejected.
        fill(activity);
        activity.onSubmit(null);
        assertEquals("Fields are Mandatory", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadErrorAnswerKeepsTheForm() throws Exception {
        UploadActivity activity = openUpload();
        // Points the upload at a path the server does not serve, to produce an error answer
        // instead of a failed connection.
        ReflectionHelpers.setField(activity, "uploadService", new Retrofit.Builder().baseUrl(ServiceLocator.BASE_URL + "missing/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class));
        activity.videoPath = Files.createTempFile("clip", ".mp4").toString();
        fill(activity);
        activity.onSubmit(null);
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("#mountain#snow", activity.tagsInput.getText().toString());
        // On an error answer the tags and the picked path stay as they were, so the user can send
        // again.
        assertTrue(activity.videoPath != null);
    }

    @Test
    public void uploadWithNoVideoPickedShowsTheToast() {
        UploadActivity activity = openUpload();
        fill(activity);
        activity.onSubmit(null);
        assertEquals("Fields are Mandatory", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.progressDialog.isShowing());
    }

    @Test
    public void uploadServerFailureShowsItsMessageAndClearsTheForm() throws Exception {
        UploadActivity activity = openUpload();
        // An address that cannot be connected to sends the call down the failure path, whose toast
        // carries the request's address.
        ReflectionHelpers.setField(activity, "uploadService", new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class));
        File video = Files.createTempFile("clip", ".mp4").toFile();
        activity.videoPath = video.getPath();
        fill(activity);
        activity.onSubmit(null);
        Host.idleUntil(() -> !activity.progressDialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:9"));
        // After a connection failure the tags, language and category return to their start values,
        // while the sort spinner stays at position 2.
        assertEquals("", activity.tagsInput.getText().toString());
        assertEquals(0, activity.languageSpinner.getSelectedItemPosition());
        assertEquals(0, activity.categorySpinner.getSelectedItemPosition());
        assertEquals(2, activity.sortSpinner.getSelectedItemPosition());
    }
}
