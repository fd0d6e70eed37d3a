/*
 * Robolectric tests for the video grid opened in language mode for Tamil, compared item by item
 * with what the test server returns for the same query. Each test relies on setUp building the
 * activity and waiting until the swipe refresh stops. Category and decade chips are tapped, and
 * each tap must reload the grid with that filter, while the private scroll and refresh listeners
 * are reached by reflection to page forward and to start over. One test starts a refresh and then
 * changes the filter while that request is still out, to check that a late answer cannot mix other
 * videos into the grid.
 */
package com.jaltenor.statusvideo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.Host;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.model.VideoItem;

import java.util.List;

import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShowAllVideosActivityTest {
    private ShowAllVideosActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // Language mode is chosen by the "video_type" extra; no category or year is passed, which
        // the player intent test below relies on.
        Intent intent = new Intent().putExtra("video_type", "language").putExtra("lang", "Tamil");
        activity = Robolectric.buildActivity(ShowAllVideosActivity.class, intent).setup().get();
        loaded();
    }

    private void loaded() {
        Host.idleUntil(() -> !activity.swipeContainer.isRefreshing());
        Host.layout(activity);
    }

    /**
     * Clicks a chip in the given chip row and then waits for the reload it starts to finish.
     */
    private void tapChip(int recycler, int position) {
        RecyclerView chips = activity.findViewById(recycler);
        chips.findViewHolderForAdapterPosition(position).itemView.performClick();
        loaded();
    }

    /**
     * The grid must hold the same videos, in the same order, as the server's answer to this query,
     * compared by id.
     */
    private void assertShows(String query) throws Exception {
        JSONArray expected = new JSONArray(Host.get("api/videos/" + query));
        assertEquals(expected.length(), activity.videos.size());
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getString("id"), activity.videos.get(i).getId());
        }
    }

    @Test
    public void languageModeShowsPageZeroOfThatLanguage() throws Exception {
        assertShows("page?language=Tamil&page=0&pageSize=30");
        assertTrue(activity.headerTitle instanceof AppCompatTextView);
        assertEquals(activity.videos.size(), activity.videosRecycler.getAdapter().getItemCount());
        for (VideoItem video : activity.videos) {
            assertEquals("Tamil", video.getLanguage());
        }
    }

    @Test
    public void categoryChipReloadsWithThatCategoryAndDecadeChipSendsItsYear() throws Exception {
        // Header chip 8 is "Funny", which hides the decade row; chip 1 is "Love", which shows it.
        tapChip(R.id.headerRecycler, 8);
        assertEquals("Funny", activity.selectedFilter);
        assertEquals(View.GONE, activity.subHeaderRecycler.getVisibility());
        assertShows("page?language=Tamil&category=Funny&page=0&pageSize=30");

        tapChip(R.id.headerRecycler, 1);
        assertEquals(View.VISIBLE, activity.subHeaderRecycler.getVisibility());
        assertShows("page?language=Tamil&category=Love&page=0&pageSize=30");
        assertTrue(activity.videos.size() > 0);

        // Decade chip 2 sets year 1990, and the request moves from the page endpoint to the year
        // endpoint while keeping language and category.
        tapChip(R.id.subHeaderRecycler, 2);
        assertEquals(1990, activity.year);
        assertShows("year?language=Tamil&category=Love&page=0&year=1990&pageSize=30");
    }

    @Test
    public void endOfGridAsksForTheNextPageAndRefreshStartsAgain() throws Exception {
        // RecyclerView keeps its listeners in the private mScrollListeners; the first one is taken
        // to be the grid's paging listener. A settling state followed by idle makes it ask for
        // page 1.
        List<RecyclerView.OnScrollListener> listeners = ReflectionHelpers.getField(activity.videosRecycler, "mScrollListeners");
        listeners.get(0).onScrollStateChanged(activity.videosRecycler, RecyclerView.SCROLL_STATE_SETTLING);
        listeners.get(0).onScrollStateChanged(activity.videosRecycler, RecyclerView.SCROLL_STATE_IDLE);
        loaded();
        assertEquals(1, activity.page);

        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.swipeContainer, "mListener");
        // A refresh must reset page to 0 and show page zero again.
        refresh.onRefresh();
        loaded();
        assertEquals(0, activity.page);
        assertShows("page?language=Tamil&page=0&pageSize=30");
    }

    @Test
    public void aFilterChosenWhileAPageIsAwaitedShowsOnlyItsVideos() throws Exception {
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.swipeContainer, "mListener");
        refresh.onRefresh();
        tapChip(R.id.headerRecycler, 1);
        OkHttpClient client = (OkHttpClient) ServiceLocator.getClient().callFactory();
        // Waits until OkHttp has no calls running, so the earlier refresh answer has also arrived
        // before the grid is checked.
        Host.idleUntil(() -> client.dispatcher().runningCallsCount() == 0);
        loaded();
        assertShows("page?language=Tamil&category=Love&page=0&pageSize=30");
    }

    @Test
    public void tapOnVideoOpensThePlayerWithItsDetails() {
        VideoItem video = activity.videos.get(0);
        activity.videosRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video.getId(), ((VideoItem) intent.getSerializableExtra("videoModel")).getId());
        assertEquals(video.getVideoPath(), intent.getStringExtra("video_path"));
        assertEquals("Tamil", intent.getStringExtra("lang"));
        // In language mode the player gets an empty category and a year of 0.0.
        assertEquals("", intent.getStringExtra("cat"));
        assertEquals(0.0, intent.getDoubleExtra("years", -1), 0);
        assertEquals(0, intent.getIntExtra("videoPosition", -1));
        assertTrue(intent.getStringExtra("tags").startsWith("#"));
    }
}
