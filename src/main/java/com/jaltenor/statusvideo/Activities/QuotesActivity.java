/*
 * Shows a scrollable list of quotes for one category, loaded from a JSON file on the network.
 * onCreate reads the category from the launching intent, sets up the toolbar and the list, and
 * starts LoadQuotesTask when a connection is available; otherwise it shows a snackbar whose retry
 * action starts the task. The task fetches and parses in the background into the shared quotes
 * field, then on the main thread hands that list to a new QuotesAdapter. Pull-to-refresh swaps in
 * an empty list and loads again, and it is only enabled while the list is scrolled to its top.
 */
package com.jaltenor.statusvideo.Activities;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenor.statusvideo.Helper.HttpFetcher;
import com.jaltenor.statusvideo.Helper.NetworkUtils;
import com.jaltenor.statusvideo.Helper.QuoteClickListener;
import com.jaltenor.statusvideo.Helper.Quote;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.SpacingDecoration;
import com.jaltenor.statusvideo.a.QuotesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotesActivity extends AppCompatActivity {

    /**
     * Category from the launching intent. It is both the toolbar title and the key of the JSON
     * array read by LoadQuotesTask, so a category missing from the file ends in the error toast.
     */
    String categoryName;
    RecyclerView recyclerView;
    QuotesAdapter adapter;
    SwipeRefreshLayout swipeRefresh;

    private String messagesUrl = ServiceLocator.BASE_URL + "example-user/example-quotes/master/messages.json";
    /**
     * Filled by LoadQuotesTask in the background and read by onPostExecute. onCreate and each
     * refresh assign a new empty list first, so results replace earlier ones instead of being
     * appended to them.
     */
    private List<Quote> quotes;

    /**
     * Reads the first visible position when a layout manager is already set, then installs a
     * vertical linear layout with item spacing and scrolls back to that position. On the first
     * call, from onCreate, the position is 0.
     */
    public void setupRecyclerView(RecyclerView recyclerView) {
        int scrollPosition = 0;

        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration(this, R.dimen.item_offset));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.scrollToPosition(scrollPosition);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quotes);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        recyclerView = (RecyclerView) findViewById(R.id.iconRecycler);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView name = (TextView) toolbar.findViewById(R.id.title);
        categoryName = getIntent().getStringExtra(getString(R.string.catName));
        name.setText(categoryName);

        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The toolbar back arrow closes the screen. onOptionsItemSelected consumes the home item
        // without acting, so this listener is what handles that tap.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        quotes = new ArrayList<>();
        if (NetworkUtils.isNetworkAvailable(this)) {
            new LoadQuotesTask().execute();
        } else {
            // Indefinite, so it stays until its action is used. The retry starts a load only if a
            // connection is now available.
            Snackbar snackbar = Snackbar
                    .make(layout, "No internet connection!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetworkUtils.isNetworkAvailable(QuotesActivity.this)) {
                                new LoadQuotesTask().execute();
                            }
                        }
                    });

            snackbar.setActionTextColor(Color.RED);

            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);

            snackbar.show();
        }

        setupRecyclerView(recyclerView);

        recyclerView.setNestedScrollingEnabled(false);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                quotes = new ArrayList<>();
                if (NetworkUtils.isNetworkAvailable(QuotesActivity.this)) {
                    new LoadQuotesTask().execute();
                } else {
                    Snackbar snackbar = Snackbar
                            .make(layout, "No internet connection!", Snackbar.LENGTH_INDEFINITE)
                            .setAction("RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (NetworkUtils.isNetworkAvailable(QuotesActivity.this)) {
                                        new LoadQuotesTask().execute();
                                    }
                                }
                            });

                    snackbar.setActionTextColor(Color.RED);

                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);

                    snackbar.show();
                }
            }
        });

        // Enables pull-to-refresh only while the first item is visible, so a downward swipe in the
        // middle of the list scrolls it instead of reloading.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean topEnabled = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
                swipeRefresh.setEnabled(topEnabled);
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one fetch. onPreExecute and onPostExecute run on the main thread and doInBackground on
     * a worker thread, which is why its toasts go through runOnUiThread.
     */
    private class LoadQuotesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            swipeRefresh.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {

            String ans = new HttpFetcher().fetch(messagesUrl);

            // On a null response the list stays empty, but onPostExecute still stops the spinner
            // and sets an empty adapter. It and a malformed file show the error message.
            if (ans != null) {

                try {

                    JSONObject jsonObject = new JSONObject(ans);

                    // Expects an object keyed by category, holding an array of objects that each
                    // carry the message field. For example, a category with two entries adds two
                    // Quote items in file order. A missing key or field throws JSONException and
                    // keeps any quotes added before it.
                    JSONArray jsonArray = jsonObject.getJSONArray(categoryName);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String msg = object.getString(getString(R.string.message));
                        Quote quote = new Quote(msg);
                        quotes.add(quote);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(QuotesActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show());
                }
            } else {
                runOnUiThread(() -> Toast.makeText(QuotesActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            swipeRefresh.setRefreshing(false);
            // A new adapter is built on every load over the same list object the background step
            // filled, so an empty or partial list is shown as it is.
            adapter = new QuotesAdapter(QuotesActivity.this, quotes);
            recyclerView.setAdapter(adapter);
            adapter.setListener(new QuoteClickListener() {
            });

        }

    }
}
