/*
 * Downloads a JSON list of categories, sorts it by name and shows it in a three-column grid.
 * onCreate sets up the grid and then starts LoadCategoriesTask when the network is available.
 * Otherwise it shows an indefinite snackbar whose RETRY action checks again and starts the task.
 * Pull-to-refresh resets the list and repeats the same check. The task turns on the refresh
 * spinner, fetches and parses on a background thread into the shared categories list, then stops
 * the spinner on the UI thread and installs a new CardAdapter over that list.
 */
package com.jaltenor.statusvideo.Activities;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenor.statusvideo.Helper.Category;
import com.jaltenor.statusvideo.Helper.HttpFetcher;
import com.jaltenor.statusvideo.Helper.NetworkUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.CardAdapter;
import com.jaltenor.statusvideo.a.SpacingDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DpMainActivity extends AppCompatActivity {
    LinearLayout rootLayout;
    RecyclerView recyclerView;
    CardAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    private List<Category> categories;
    /**
     * The categories file is read from a fixed path under ServiceLocator.BASE_URL.
     */
    private String categoriesUrl = ServiceLocator.BASE_URL + "statusvideo/master/cat.json";

    /**
     * The first visible position is read before the layout manager is replaced, then scrolled back
     * to, so reconfiguring keeps the user's place. On the first call there is no manager yet, so
     * it starts at 0.
     */
    public void configureRecyclerView(final RecyclerView rv) {

        int pos = 0;

        if (rv.getLayoutManager() != null)
            pos = ((GridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();

        rv.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

        rv.addItemDecoration(new SpacingDecoration(this, R.dimen.item_offset));
        rv.setNestedScrollingEnabled(false);
        rv.scrollToPosition(pos);
        rv.setHasFixedSize(true);

        // Keeps up to 20 off-screen item views around so scrolling back does not rebind them.
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dp);

        swipeRefresh = findViewById(R.id.swipeContainer);
        rootLayout = findViewById(R.id.linearLayout);
        recyclerView = findViewById(R.id.iconRecycler);
        configureRecyclerView(recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // Must exist before the task starts, because doInBackground adds straight into this list.
        categories = new ArrayList<>();
        if (NetworkUtils.isNetworkAvailable(this)) {
            new LoadCategoriesTask().execute();
        } else {
            Snackbar snackbar = Snackbar
                    .make(rootLayout, "No internet connection!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetworkUtils.isNetworkAvailable(DpMainActivity.this))
                                new LoadCategoriesTask().execute();
                        }
                    });
            snackbar.setActionTextColor(Color.RED);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh list keeps reloaded results from piling onto the old ones. The adapter
                // on screen keeps the old list until onPostExecute installs a new adapter.
                categories = new ArrayList<>();
                if (NetworkUtils.isNetworkAvailable(DpMainActivity.this)) {
                    new LoadCategoriesTask().execute();
                } else {
                    Snackbar snackbar = Snackbar
                            .make(rootLayout, "No internet connection!", Snackbar.LENGTH_INDEFINITE)
                            .setAction("RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (NetworkUtils.isNetworkAvailable(DpMainActivity.this))
                                        new LoadCategoriesTask().execute();
                                }
                            });
                    snackbar.setActionTextColor(Color.RED);
                    View sbView = snackbar.getView();
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // pull-to-refresh is only enabled while the first item is visible
                boolean enable = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                swipeRefresh.setEnabled(enable);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the spinner shows for the whole
            // load.
            swipeRefresh.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null fetch result skips parsing, so an empty adapter is still installed below. It
            // and a malformed file show the error message.
            String jsonCategories = loadCategories();
            if (jsonCategories != null) {
                try {
                    JSONObject rootJson = new JSONObject(jsonCategories);
                    // Key names come from string resources. A missing array or field throws
                    // JSONException, and categories added before the failure stay in the list.
                    JSONArray catArray = rootJson.getJSONArray(getString(R.string.catArray));
                    for (int index = 0; index < catArray.length(); index++) {
                        JSONObject category = catArray.getJSONObject(index);
                        String categoryName = category.getString(getString(R.string.categories));
                        String imageUrl = category.getString(getString(R.string.image));
                        Category catIcon = new Category(categoryName, imageUrl);
                        categories.add(catIcon);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // doInBackground runs off the UI thread, so the toast is posted to it.
                    runOnUiThread(() -> Toast.makeText(DpMainActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show());
                }

            } else {
                runOnUiThread(() -> Toast.makeText(DpMainActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show());
            }
            // Sorting uses plain String.compareTo, which is case-sensitive: "Zoo" sorts before
            // "apple" because uppercase letters come first. After a failed load the list may be
            // empty, and sorting it does nothing.
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category category, Category category2) {
                    return category.getName().compareTo(category2.getName());
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the UI thread, so the spinner can be stopped and the adapter swapped here.
            swipeRefresh.setRefreshing(false);
            super.onPostExecute(result);
            // A new adapter is built on every load because refresh replaced the categories list
            // object.
            adapter = new CardAdapter(DpMainActivity.this, categories);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Returns the fetcher's result unchanged, and a null return takes the error path in
         * doInBackground.
         */
        private String loadCategories() {
            HttpFetcher httpFetcher = new HttpFetcher();
            String jsonCategories = null;
            jsonCategories = httpFetcher.fetch(categoriesUrl);
            return jsonCategories;
        }
    }
}
