/*
 * Checks the home screen in several cases. The categories list must match the server's api/videos
 * answer, a failed request must show the error toast, and being offline must load nothing. The
 * language cards must ask for storage first, and the drawer must offer a share. Each test starts
 * with Host.device. start() builds the launcher activity and drains the looper until the
 * pull-to-refresh indicator goes off, which marks the load as over. Expected values come from the
 * server itself or from the intents the activity queued with the shadow.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class VidRingMainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    private VidRingMainActivity start() {
        VidRingMainActivity activity = Robolectric.buildActivity(VidRingMainActivity.class).setup().get();
        Host.idleUntil(() -> !activity.swipeRefresh.isRefreshing());
        return activity;
    }

    @Test
    public void homeListShowsTheServersKeysAndTheirVideos() throws Exception {
        // Fetched with the app's own base URL, so the expected keys and counts come from the same
        // data the app shows; comparing row 0 with the first key relies on the app keeping the
        // JSON's key order.
        JSONObject server = new JSONObject(Host.get("api/videos"));
        VidRingMainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.videosRecycler);
        // The RecyclerView creates row views during layout, so findViewByPosition(0) needs this
        // call first.
        Host.layout(activity);

        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = server.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        assertEquals(keys.size(), list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(keys.get(0), ((TextView) row.findViewById(R.id.rowTitle)).getText().toString());
        RecyclerView videos = row.findViewById(R.id.rowRecycler);
        assertEquals(server.getJSONArray(keys.get(0)).length(), videos.getAdapter().getItemCount());

        // A title click must open the full list, with video_type set to category and cat holding
        // the row's key.
        row.findViewById(R.id.rowTitle).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowAllVideosActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("category", intent.getStringExtra("video_type"));
        assertEquals(keys.get(0), intent.getStringExtra("cat"));
    }

    @Test
    public void failedResponseShowsTheErrorToast() {
        // Replaces ServiceLocator's static retrofit with one whose base URL ends in missing/, so
        // the app's request fails and the error toast is expected.
        Retrofit missing = new Retrofit.Builder().baseUrl(ServiceLocator.BASE_URL + "missing/").build();
        ReflectionHelpers.setStaticField(ServiceLocator.class, "retrofit", missing);
        try {
            start();
            Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        } finally {
            // Resetting to null in finally keeps the failing client out of later tests, which
            // share the static field.
            ReflectionHelpers.setStaticField(ServiceLocator.class, "retrofit", null);
        }
    }

    @Test
    public void offlineShowsCheckNetworkAndLoadsNothing() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the home must show the network toast, stop refreshing and leave
        // the adapter empty.
        shadowOf(manager).setActiveNetworkInfo(null);
        VidRingMainActivity activity = start();
        assertEquals("Please check your network connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertEquals(0, activity.adapter.getItemCount());
    }

    @Test
    public void cardsAskForStorageFirstThenOpenTheLanguage() {
        VidRingMainActivity activity = start();
        activity.onHindi(null);
        // Without the storage permission, the card starts only the permission request; the null
        // that follows shows that no other activity was opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once storage is granted, the same card opens ShowAllVideosActivity with video_type
        // language and lang Hindi.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onHindi(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowAllVideosActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("language", intent.getStringExtra("video_type"));
        assertEquals("Hindi", intent.getStringExtra("lang"));
    }

    @Test
    public void drawerShareSendsTheAppLabelAndStoreLink() {
        VidRingMainActivity activity = start();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser; its EXTRA_INTENT carries the app label as subject and
        // text ending in the app's store page address.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Status Video", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.jaltenor.statusvideo"));
    }
}
