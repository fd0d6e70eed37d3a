/*
 * Robolectric tests for the DP flow, from the home screen's DP card to the category grid and then
 * to one category's quotes with copy and share. Each test starts from Host.device(), and the
 * helpers wait with Host.idleUntil until an adapter or refresh state shows that loading is done.
 * They then call Host.layout so that view holders exist before rows are read or clicked.
 * Connectivity is switched through the shadow ConnectivityManager, so the offline test can show
 * the retry snackbar and then load once the network is back.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DpAndQuotesActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    /**
     * Sets the shadow's active network to a connected Wi-Fi network, or to null for no network at
     * all, which is how this test models being offline.
     */
    private static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The home's DP card, as a user taps it. */
    private DpMainActivity openDp() {
        // The home screen is built first and left until its swipe refresh stops, so its own load
        // has finished before the DP card is tapped.
        VidRingMainActivity home = Robolectric.buildActivity(VidRingMainActivity.class).setup().get();
        Host.idleUntil(() -> !home.swipeRefresh.isRefreshing());
        // Storage permission is granted before onDpStatus, so the tap starts the DP screen;
        // DpMainActivity is then built from the exact intent the home screen started.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onDpStatus(null);
        return Robolectric.buildActivity(DpMainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * The grid counts as loaded once its adapter is set; laying it out afterwards creates the view
     * holders that text() and the clicks look up.
     */
    private static void loaded(DpMainActivity activity) {
        Host.idleUntil(() -> activity.adapter != null);
        Host.layout(activity);
    }

    /**
     * Reads a TextView from a bound row. findViewHolderForAdapterPosition returns null for rows
     * that are not laid out, so callers must run Host.layout first.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void dpShowsTheCategoriesInNameOrderAndATapOpensItsQuotes() {
        DpMainActivity activity = openDp();
        loaded(activity);
        RecyclerView grid = activity.recyclerView;
        // The four categories come back sorted by name, so position 1 is "Life", which the click
        // below relies on.
        assertEquals(4, grid.getAdapter().getItemCount());
        String[] names = {"Friendship", "Life", "Love", "Motivation"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid, i, R.id.text));
        }
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuotesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Life", intent.getStringExtra("catName"));
    }

    @Test
    public void dpOfflineShowsRetryThenLoadsOnceOnline() {
        online(false);
        DpMainActivity activity = openDp();
        View retry = activity.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        assertEquals("RETRY", ((TextView) retry).getText().toString());
        // The condition is already true, so this call only idles once; the adapter must then still
        // be null, showing that nothing loaded while offline.
        Host.idleUntil(() -> true);
        assertNull(activity.adapter);

        online(true);
        // Clicking the snackbar's action with the network restored must fetch the same four
        // categories.
        retry.performClick();
        loaded(activity);
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
    }

    /**
     * Builds QuotesActivity straight from an intent carrying only the catName extra, skipping the
     * grid.
     */
    private static QuotesActivity openQuotes(String category) {
        QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class,
                new Intent().putExtra("catName", category)).setup().get();
        Host.idleUntil(() -> activity.adapter != null);
        Host.layout(activity);
        return activity;
    }

    @Test
    public void quotesShowTheCategorysMessagesWithCopyAndShare() {
        QuotesActivity activity = openQuotes("Life");
        RecyclerView list = activity.recyclerView;
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Every day is a second chance.", text(list, 1, R.id.txtMsg));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Every day is a second chance.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share).performClick();
        // The share click starts a chooser, and the actual text/plain intent sits inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Life is short, smile while you still have teeth.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aCategoryAbsentFromMessagesShowsAnEmptyList() {
        // "Motivation" appears in the grid but has no messages, so its list must be empty and the
        // screen must not fail.
        assertEquals(0, openQuotes("Motivation").recyclerView.getAdapter().getItemCount());
    }
}
