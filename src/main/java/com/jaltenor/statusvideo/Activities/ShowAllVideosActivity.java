/*
 * Shows a paged three-column grid of videos for one language or one category named by the
 * launching intent, with a horizontal row of the other kind of filter above it and an optional row
 * of decades. Each header tap, decade tap, pull-to-refresh and scroll to the end of the grid goes
 * through loadVideos, which enqueues one Retrofit call and records it in pendingCall. Reset paths
 * clear videos and page before that call, and the callback appends the answer to videos and hands
 * the list to the grid adapter. The fields page, year, selectedFilter and selectedValue are shared
 * by all these listeners and hold the query of the latest request.
 */
package com.jaltenor.statusvideo.Activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.DecadeAdapter;
import com.jaltenor.statusvideo.a.HeaderCardAdapter;
import com.jaltenor.statusvideo.a.SpacingDecoration;
import com.jaltenor.statusvideo.a.VideoGridAdapter;
import com.jaltenor.statusvideo.c.ItemSelectListener;
import com.jaltenor.statusvideo.model.VideoItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowAllVideosActivity extends AppCompatActivity {
    RecyclerView subHeaderRecycler;
    String videoType;
    RecyclerView headerRecycler;
    HeaderCardAdapter filterAdapter;
    DecadeAdapter decadeAdapter;
    SwipeRefreshLayout swipeContainer;
    private ApiService videoApi;

    /**
     * Sent as the page size on every request; page starts at 0 and holds the index of the last
     * page requested.
     */
    int pageSize = 30;
    int page = 0;
    /**
     * The chosen header chip, or empty when "All" is chosen; it fills the category slot in
     * language mode and the language slot in category mode.
     */
    String selectedFilter = "";
    RecyclerView videosRecycler;
    VideoGridAdapter videoAdapter;
    List<VideoItem> videos;
    /**
     * The language or category from the intent, read again from the intent before most requests.
     */
    String selectedValue;
    /**
     * Index 0 of each array is "All"; the decade-row checks pick categories by index 1, 2, 3, 6
     * and 11, that is Love, Heart Broken, Audio Only, Sports and Dialogues.
     */
    String[] categories = {"All", "Love", "Heart Broken", "Audio Only", "BGM", "Memes", "Entertainment", "Dance", "Funny", "Friends",
            "Anime", "Dialogues", "Devotional", "Mom", "Dad", "Motivational", "Sports", "Musically", "Tik Tok"};

    String[] languages = {"All", "Tamil", "English", "Hindi", "Telugu", "Malayalam", "Others"};

    /**
     * Labels for the decade row; the decade listener maps them by index to year 0, 2000, 1990 and
     * 1980.
     */
    String[] decades = {"All", "2k's", "90's", "80's"};
    /**
     * 0 means no decade filter, which makes loadVideos use getVideos instead of getVideosByYear.
     */
    int year = 0;
    Toolbar toolbar;
    TextView headerTitle;
    /**
     * The page request still awaited, or null. Only its answer is used, so a new filter, decade or
     * refresh drops an older answer, and the end of the grid asks for no second page meanwhile.
     */
    private Call<List<VideoItem>> pendingCall;

    /**
     * Starts the refresh spinner, picks the year-filtered request when year is non-zero, and
     * enqueues it; an answer is applied only while its call is still the one stored in
     * pendingCall.
     */
    private void loadVideos(String category, String language, int page, long year, int pageSize) {
        swipeContainer.setRefreshing(true);
        Call<List<VideoItem>> call;
        // the service takes the two filters in reverse order
        if (year != 0)
            call = videoApi.getVideosByYear(language, category, page, year, pageSize);
        else
            call = videoApi.getVideos(language, category, page, pageSize);
        pendingCall = call;
        call.enqueue(new Callback<List<VideoItem>>() {
            @Override
            public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                // A reply to a call that a later loadVideos replaced is ignored, so a slow answer
                // for an old filter is not appended to the new list.
                if (call != pendingCall)
                    return;
                pendingCall = null;
                // Retrofit gives a null body for a non-2xx response; then nothing is added, but
                // the adapter is still refreshed and the spinner stopped.
                List<VideoItem> body = response.body();
                if (body != null)
                    videos.addAll(body);
                // videos may be a fresh list made by a reset path, so the adapter gets the current
                // reference together with the query that produced it.
                videoAdapter.updateData(videos, category, language, year);
                videoAdapter.notifyDataSetChanged();
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                if (call != pendingCall)
                    return;
                // Clearing pendingCall lets the scroll listener retry. For example, if page 3
                // fails the field becomes 2 and the next end-of-grid scroll's ++page asks for 3
                // again; a failed first page sets it to -1, so the retry is page 0.
                pendingCall = null;
                swipeContainer.setRefreshing(false);
                call.cancel();
                // The failed page is asked for again at the next end of the grid.
                ShowAllVideosActivity.this.page = page - 1;
                Toast.makeText(ShowAllVideosActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_videos);
        videoType = getIntent().getStringExtra(getString(R.string.video_type));
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        videos = new ArrayList<>();
        videoApi = ServiceLocator.getClient().create(ApiService.class);

        videosRecycler = (RecyclerView) findViewById(R.id.videosRecycler);
        subHeaderRecycler = (RecyclerView) findViewById(R.id.subHeaderRecycler);
        headerRecycler = (RecyclerView) findViewById(R.id.headerRecycler);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        headerTitle = (TextView) toolbar.findViewById(R.id.txtLang);

        videos = new ArrayList<>();
        // videoType fixes the mode for the whole activity: equal to the language string means the
        // intent carries a language and the header lists categories; otherwise it carries a
        // category and the header lists languages.
        if (videoType.equalsIgnoreCase(getString(R.string.language))) {
            selectedValue = getIntent().getStringExtra(getString(R.string.lang));
            filterAdapter = new HeaderCardAdapter(this, Arrays.asList(categories));
            // Retrofit on Android delivers the callback on the main thread after onCreate returns,
            // by which point videoAdapter below has been set.
            loadVideos(selectedFilter, selectedValue, page, year, pageSize);
        } else {
            selectedValue = getIntent().getStringExtra(getString(R.string.cat));
            filterAdapter = new HeaderCardAdapter(this, Arrays.asList(languages));
            loadVideos(selectedValue, selectedFilter, page, year, pageSize);
        }


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        headerRecycler.setLayoutManager(layoutManager);
        headerRecycler.setAdapter(filterAdapter);
        // The same decoration instance is added to both header rows.
        SpacingDecoration spacing = new SpacingDecoration(this, R.dimen.item_offset_max);
        headerRecycler.addItemDecoration(spacing);


        decadeAdapter = new DecadeAdapter(this, Arrays.asList(decades));
        LinearLayoutManager subHeaderlayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        subHeaderRecycler.setLayoutManager(subHeaderlayoutManager);
        subHeaderRecycler.setAdapter(decadeAdapter);
        subHeaderRecycler.addItemDecoration(spacing);
        subHeaderRecycler.setVisibility(View.GONE);
        // the decade filter is only offered for some categories
        if (selectedFilter.equalsIgnoreCase(categories[1]) || selectedFilter.equalsIgnoreCase(categories[2]) || selectedFilter.equalsIgnoreCase(categories[3])
                || selectedFilter.equalsIgnoreCase(categories[6]) || selectedFilter.equalsIgnoreCase(categories[11]) && !selectedFilter.equalsIgnoreCase("All"))
            subHeaderRecycler.setVisibility(View.VISIBLE);
        else
            subHeaderRecycler.setVisibility(View.GONE);


        // A header tap starts a fresh query: "All" becomes an empty filter, the list, page and
        // decade are dropped, the decade row's selection is cleared, and page 0 is requested with
        // the new filter.
        filterAdapter.setListener(new ItemSelectListener() {
            @Override
            public void onItemSelected(String tag) {
                selectedFilter = tag;
                if (tag.equalsIgnoreCase("All")) {
                    selectedFilter = "";
                }
                videos = new ArrayList<>();
                page = 0;
                year = 0;
                decadeAdapter.setSelectionReset(true);
                decadeAdapter.notifyDataSetChanged();
                if (videoType.equalsIgnoreCase(getString(R.string.language))) {
                    selectedValue = getIntent().getStringExtra(getString(R.string.lang));

                    if (selectedFilter.equalsIgnoreCase(categories[1]) || selectedFilter.equalsIgnoreCase(categories[2]) || selectedFilter.equalsIgnoreCase(categories[3])
                            || selectedFilter.equalsIgnoreCase(categories[6]) || selectedFilter.equalsIgnoreCase(categories[11]) && !tag.equalsIgnoreCase("All"))
                        subHeaderRecycler.setVisibility(View.VISIBLE);
                    else
                        subHeaderRecycler.setVisibility(View.GONE);

                    loadVideos(selectedFilter, selectedValue, page, year, pageSize);
                } else {
                    selectedValue = getIntent().getStringExtra(getString(R.string.cat));
                    // In category mode the decade row depends on the intent's category, not on the
                    // tapped language.
                    if (selectedValue.equalsIgnoreCase(categories[1]) || selectedValue.equalsIgnoreCase(categories[2]) || selectedValue.equalsIgnoreCase(categories[3])
                            || selectedValue.equalsIgnoreCase(categories[6]) || selectedValue.equalsIgnoreCase(categories[11]))
                        subHeaderRecycler.setVisibility(View.VISIBLE);
                    else
                        subHeaderRecycler.setVisibility(View.GONE);
                    loadVideos(selectedValue, selectedFilter, page, year, pageSize);
                }
                // The title uses the raw tag, so with Tamil from the intent and All tapped it
                // reads "Tamil-All".
                headerTitle.setText(selectedValue + "-" + tag);
            }
        });
        // A decade tap keeps the header filter and restarts at page 0 with the mapped year; a tag
        // matching none of the four leaves year as it was.
        decadeAdapter.setListener(new ItemSelectListener() {
            @Override
            public void onItemSelected(String tag) {
                videos = new ArrayList<>();
                page = 0;
                if (tag.equalsIgnoreCase(decades[0])) {
                    year = 0;
                } else if (tag.equalsIgnoreCase(decades[1])) {
                    year = 2000;
                } else if (tag.equalsIgnoreCase(decades[2])) {
                    year = 1990;
                } else if (tag.equalsIgnoreCase(decades[3])) {
                    year = 1980;
                }
                if (videoType.equalsIgnoreCase(getString(R.string.category)))
                    loadVideos(selectedValue, selectedFilter, page, year, pageSize);
                else
                    loadVideos(selectedFilter, selectedValue, page, year, pageSize);
            }
        });


        headerTitle.setText(selectedValue);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowAllVideosActivity.this.finish();
            }
        });
        // Three columns; the scroll listener below drives paging and gates pull-to-refresh.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        videosRecycler.setLayoutManager(gridLayoutManager);

        // The adapter starts with the empty list; each applied answer passes it the current list
        // through updateData.
        videoAdapter = new VideoGridAdapter(this, videos, false);
        videosRecycler.setAdapter(videoAdapter);
        videosRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the grid cannot move further down, and that
                // is when the next page is requested, unless one is still awaited. page is
                // incremented before the call so the field holds the last requested page.
                if (!videosRecycler.canScrollVertically(1) && pendingCall == null) {
                    if (videoType.equalsIgnoreCase(getString(R.string.language))) {
                        selectedValue = getIntent().getStringExtra(getString(R.string.lang));
                        loadVideos(selectedFilter, selectedValue, ++page, year, pageSize);
                    } else {
                        selectedValue = getIntent().getStringExtra(getString(R.string.cat));
                        loadVideos(selectedValue, selectedFilter, ++page, year, pageSize);
                    }
                    // The title keeps the chosen header filter.
                    headerTitle.setText(selectedFilter.isEmpty() ? selectedValue : selectedValue + "-" + selectedFilter);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is visible, so a drag
                // further down the grid scrolls instead of refreshing.
                boolean enabled = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                swipeContainer.setEnabled(enabled);
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Refresh keeps the header filter and the decade, drops the list and requests page 0
        // again.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                videos = new ArrayList<>();
                page = 0;
                if (videoType.equalsIgnoreCase(getString(R.string.language))) {
                    selectedValue = getIntent().getStringExtra(getString(R.string.lang));
                    loadVideos(selectedFilter, selectedValue, page, year, pageSize);
                } else {
                    selectedValue = getIntent().getStringExtra(getString(R.string.cat));
                    loadVideos(selectedValue, selectedFilter, page, year, pageSize);
                }
                // The title falls back to the bare language or category even when a header filter
                // is chosen.
                headerTitle.setText(selectedValue);
            }
        });
    }

}
