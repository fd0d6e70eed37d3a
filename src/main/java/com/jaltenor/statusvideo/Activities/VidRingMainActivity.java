/*
 * Serves as the app's home screen. It fetches a JSON object of video lists from the server, fills
 * an ordered map keyed by category, and hands that map to the adapter of a vertical RecyclerView.
 * Pull-to-refresh is allowed only while the first row is visible. Card click handlers open other
 * screens, and two picker flows share onActivityResult: request code 100 sends one picked video to
 * TrimActivity, and request code 1 gathers several JPEG images, asks for an interval, and passes
 * paths, interval and a timestamped output file to VideoEditorActivity. onCreate also loads the
 * FFmpeg binary, and drawer items launch rating, sharing and feedback intents.
 */
package com.jaltenor.statusvideo.Activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.MediaUtils;
import com.jaltenor.statusvideo.Helper.NetworkUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.a.VideoListAdapter2;
import com.jaltenor.statusvideo.model.VideoItem;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VidRingMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Toolbar toolbar;

    private DrawerLayout drawerLayout;
    RecyclerView videosRecycler;
    VideoListAdapter2 adapter;
    SwipeRefreshLayout swipeRefresh;
    FFmpeg ffmpeg;

    /**
     * Set when the request-code-1 result arrives and read later by the dialog's Ok listener, so it
     * must outlive onActivityResult; it holds the ArrayList built by getPathsFromIntent.
     */
    private List<String> selectedPaths;
    /**
     * Computed before the interval dialog is shown so the Ok listener can pass the same target
     * file to the editor.
     */
    private String outputPath;

    /**
     * Keeps categories in insertion order, which is the order the adapter receives them in;
     * onRefresh replaces the whole map rather than clearing it.
     */
    LinkedHashMap<String, List<VideoItem>> videosByCategory;

    private ApiService apiService;
    /**
     * Kept in a field so the Cancel listener can reach the dialog that was built from the same
     * builder it was attached to.
     */
    AlertDialog dialog;

    /**
     * A multiple selection arrives as ClipData with one item per picked file, and each Uri becomes
     * a path through MediaUtils.getPath in selection order; when ClipData is null the single Uri
     * from getData gives exactly one entry.
     */
    private List<String> getPathsFromIntent(int requestCode, Intent data) {
        List<String> paths = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                paths.add(MediaUtils.getPath(VidRingMainActivity.this, uri));
            }
        } else {
            paths.add(MediaUtils.getPath(VidRingMainActivity.this, data.getData()));
        }
        return paths;
    }

    //Method to load videos from server
    private void loadVideos() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Turned on for the request; every branch of the callback below turns it off again.
            swipeRefresh.setRefreshing(true);
            apiService
                    .getVideos()
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody>
                                response) {
                            // A non-2xx reply goes to the else branch and leaves the map and
                            // adapter untouched.
                            if (response.isSuccessful()) {
                                swipeRefresh.setRefreshing(false);

                                //Logic to initialize videos into different category
                                try {
                                    // response.body().string() reads the whole body, which can
                                    // only be consumed once; the top value is parsed, written back
                                    // to text and parsed again by JSONObject, which throws
                                    // JSONException if that value is not an object.
                                    String jsonString = new JSONTokener(response.body().string())
                                            .nextValue().toString();
                                    JSONObject jsonObject = new JSONObject(jsonString);
                                    Iterator<?> keys = jsonObject.keys();
                                    // Each key is a category and its value must be a JSON array of
                                    // items; for example a body with keys "Love" and "Sad" yields
                                    // two map entries in that order, and a key already in the map
                                    // is overwritten by put.
                                    while( keys.hasNext() ) {
                                        String key = (String) keys.next();
                                        Type lstType = new TypeToken<List<VideoItem>>(){}.getType();
                                        videosByCategory.put(key,new Gson().fromJson(jsonObject.get
                                                (key).toString(), lstType));
                                    }
                                } catch (JSONException | IOException e) {
                                    // Entries put before the failing key stay in the map, and the
                                    // code still falls through to hand that partial map to the
                                    // adapter.
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                                // Needed because onRefresh swaps in a new map object; without
                                // setVideos the adapter would keep showing the map it was
                                // constructed with.
                                adapter.setVideos(videosByCategory);
                                adapter.notifyDataSetChanged();
                            } else {
                                swipeRefresh.setRefreshing(false);
                                Toast
                                        .makeText(getApplicationContext(), getString(R.string
                                                .error), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            swipeRefresh.setRefreshing(false);
                            // Reached on transport errors such as timeouts or no route; the
                            // throwable's own message is what the user sees.
                            call.cancel();
                            Toast
                                    .makeText(
                                            getApplicationContext(),
                                            t.getMessage(),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        } else {
            // A pull-to-refresh has started the spinner; offline nothing else stops it.
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getApplicationContext(), getString(R.string.check_network),
                    Toast.LENGTH_SHORT).show();
        }
    }

    //Method to select a video for trim
    private void pickVideoForTrim() {

        try{
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 100 routes the result to the trim branch of onActivityResult; any
            // exception while launching is swallowed, so the click then does nothing.
            startActivityForResult(Intent.createChooser(intent, "Select Video"), 100);
        }catch (Exception e){
        }
    }

    //Method to initialize ffmpeg library
    private void initFfmpeg(){
        try {
            // The instance is fetched only once per activity object, while loadBinary runs on
            // every initFfmpeg call, which onCreate makes once.
            if (ffmpeg == null) {
                Log.d("VideoPickerActivity", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }

            // The outcome is reported through the handler: failure is silent and success only
            // logs, so nothing here blocks the screen.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    Log.d("VideoPickerActivity", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // FFmpegNotSupportedException is the library's signal that it cannot run on this
            // device; its message is shown as a toast.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("VideoPickerActivity", "EXception no controlada : " + e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Tries the market: scheme first; if no installed app handles it,
        // ActivityNotFoundException triggers the web details page for the same package id.
        if (id == R.id.like) {
            Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen out of the history stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it in a task of its own rather than on top of this app.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent
                    .FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com" +
                        "/store/apps/details?id=" + getBaseContext().getPackageName())));
            }
        } else if (id == R.id.share) {
            // labelRes is the resource id of the app's label, resolved with getString so the
            // subject matches the displayed app name.
            int applicationNameId = VidRingMainActivity.this.getApplicationInfo().labelRes;
            final String appPackageName = VidRingMainActivity.this.getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, VidRingMainActivity.this.getString
                    (applicationNameId));
            String playLink = "https://play.google.com/store/apps/details?id=" +
                    appPackageName;
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Install this cool application: " + " " +
                    playLink);
            startActivity(Intent.createChooser(sharingIntent, "Share link:"));
        } else if (id == R.id.feedback) {
            // The recipient goes in EXTRA_EMAIL as an array, as ACTION_SEND expects, and the
            // chooser lets the user pick the mail app.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/email");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
            startActivity(Intent.createChooser(sendIntent, "Send Feedback:"));
        }
        // The drawer closes after every item, including ids matched by no branch, and returning
        // true marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a different result code and is ignored; with RESULT_OK the
        // data intent is used without a null check.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // The file name for the second extra is taken from the resolved path, so both
                // extras describe the same file.
                String path = MediaUtils.getPath(this, data.getData());
                File videoFile = new File(path);
                Intent intent = new Intent(VidRingMainActivity.this, TrimActivity.class);
                intent.putExtra(getString(R.string.file_path), path);
                intent.putExtra(getString(R.string.file_name), videoFile.getName());
                startActivity(intent);
            }

            // Request code 1 comes only from onVideoMaker, which asks for several JPEG images.
            if (requestCode == 1) {
                // getting selected paths
                selectedPaths = getPathsFromIntent(requestCode, data);

                // A single picked image ends in the toast below and nothing is launched.
                if (selectedPaths.size() > 1) {

                    // Output goes under Movies/MyVideos in public external storage, created with
                    // its parents when missing.
                    File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            + File.separator + "MyVideos");

                    if (!tempFile.isDirectory())
                        tempFile.mkdirs(); //create folders where write files
                    // The pattern yields year, month and day, then an underscore and hour, minute
                    // and second, so the name sorts by creation time.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    final File file = new File(tempFile, "VIDEO_" + timeStamp + ".mp4");
                    outputPath = file.getAbsolutePath();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // With cancelable off, back and outside touches do not dismiss the dialog;
                    // only Ok or Cancel close it.
                    builder.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.dialog_duration_list,
                            null);
                    builder.setView(convertView);
                    final ListView listViewDuration = (ListView) convertView.findViewById(R.id
                            .durationListView);
                    builder.setMessage("Interval between photos");
                    // List position n maps to n+1 seconds, so positions 0 to 9 give 1 to 10
                    // seconds. "2 Sec", the editor's own default, is checked until another is.
                    final String[] durations = {"1 Sec", "2 Sec", "3 Sec", "4 Sec", "5 Sec", "6" +
                            " Sec", "7 Sec", "8 Sec", "9 Sec", "10 Sec"};
                    listViewDuration.setAdapter(new ArrayAdapter(this, android.R.layout
                            .simple_list_item_single_choice, durations));
                    listViewDuration.setItemChecked(1, true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Trace: checked position 4 gives "5 Sec", removing "Sec" leaves "5 "
                            // and trim gives "5"; the editor receives this as a String, not a
                            // number.
                            String duration = durations[listViewDuration.
                                    getCheckedItemPosition()].replace("Sec", "").trim();

                            Intent intent = new Intent(VidRingMainActivity.this,
                                    VideoEditorActivity.class);
                            // The cast holds because getPathsFromIntent always builds an
                            // ArrayList.
                            intent.putStringArrayListExtra(getString(R.string.video_path_list),
                                    (ArrayList<String>) selectedPaths);
                            intent.putExtra(getString(R.string.file_duration), duration);
                            intent.putExtra(getString(R.string.file_path), outputPath);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Uses the field rather than the callback argument; the field is
                            // assigned below before show, so it is set by the time any click
                            // arrives.
                            VidRingMainActivity.this.dialog.cancel();
                        }
                    });

                    dialog = builder.create();
                    dialog.show();
                } else {
                    Toast.makeText(this, "Please select multiple images", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // shut.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Click Implementation for bengali card
    public void onBengali(View view) {
        // Every card handler does nothing while MediaUtils.isActionBlocked returns true.
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent = new Intent(this, ShowAllVideosActivity.class);
            // Extra keys and values come from string resources, so the sender and the screen that
            // reads them must use the same resources.
            intent.putExtra(getString(R.string.video_type), getString(R.string.language));
            intent.putExtra(getString(R.string.lang), getString(R.string.Bengali));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Created before the adapter below is given it and before the first loadVideos call, both
        // of which use it.
        videosByCategory = new LinkedHashMap<>();
        // Must exist before loadVideos runs further down in onCreate.
        apiService = ServiceLocator.getClient().create(ApiService.class);

        //Toolbar setup
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        videosRecycler = (RecyclerView) findViewById(R.id.videosRecycler);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The overrides only call super; the toggle's job is syncing the toolbar's drawer icon
        // with the drawer state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout,
                this.toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        initFfmpeg();

        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);

        videosRecycler.setLayoutManager(layoutManager);
        adapter = new VideoListAdapter2(this, videosByCategory);
        videosRecycler.setAdapter(adapter);
        // The list does not take part in nested scrolling with its parents.
        videosRecycler.setNestedScrollingEnabled(false);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The first load starts the spinner itself, since no pull gesture has happened yet.
        loadVideos();

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A fresh empty map drops categories the server no longer returns; the
                        // adapter sees it once setVideos runs on a successful response.
                        videosByCategory = new LinkedHashMap<>();
                        loadVideos();
                    }
                });

        // Attach a scroll listener to the RecyclerView
        videosRecycler.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    // Example: with row 0 on screen refresh is enabled; once row 3 is the first
                    // visible one it is disabled, so a downward drag scrolls the list instead of
                    // starting a refresh.
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx,
                                           int dy) {
                        // Enable the SwipeRefreshLayout only if the first item is visible
                        boolean enable = ((LinearLayoutManager) recyclerView
                                .getLayoutManager())
                                .findFirstVisibleItemPosition() == 0;
                        swipeRefresh.setEnabled(enable);

                        // Calls the base implementation after the enable flag has been updated.
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
    }

    //Click Implementation for dp card
    public void onDpStatus(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            startActivity(new Intent(this, DpMainActivity.class));
        }
    }

    //Click Implementation for english card
    public void onEnglish(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent = new Intent(this, ShowAllVideosActivity.class);
            intent.putExtra(getString(R.string.video_type), getString(R.string.language));
            intent.putExtra(getString(R.string.lang), getString(R.string.english));
            startActivity(intent);
        }
    }

    //Click Implementation for hindi card
    public void onHindi(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent = new Intent(this, ShowAllVideosActivity.class);
            intent.putExtra(getString(R.string.video_type), getString(R.string.language));
            intent.putExtra(getString(R.string.lang), getString(R.string.Hindi));
            startActivity(intent);
        }
    }

    //Click Implementation for malayalam card
    public void onMalayalam(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent = new Intent(this, ShowAllVideosActivity.class);
            intent.putExtra(getString(R.string.video_type), getString(R.string.language));
            intent.putExtra(getString(R.string.lang), getString(R.string.Malayalam));
            startActivity(intent);
        }
    }

    //Click Implementation for status saver card
    public void onStatusSaver(View view) {
        // Opens the status saver screen only when no action is blocked.
        if (!MediaUtils.isActionBlocked(this)) {
            startActivity(new Intent(this, StatusSaverMainActivity.class));
        }
    }

    //Click Implementation for tamil card
    public void onTamil(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent = new Intent(this, ShowAllVideosActivity.class);
            intent.putExtra(getString(R.string.video_type), getString(R.string.language));
            intent.putExtra(getString(R.string.lang), getString(R.string.tamil));
            startActivity(intent);
        }
    }

    //Click Implementation for telugu card
    public void onTelugu(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent = new Intent(this, ShowAllVideosActivity.class);
            intent.putExtra(getString(R.string.video_type), getString(R.string.language));
            intent.putExtra(getString(R.string.lang), getString(R.string.Telugu));
            startActivity(intent);
        }
    }

    //Click Implementation for trim video card
    public void onTrim(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            // The picked video comes back through onActivityResult with request code 100.
            pickVideoForTrim();
        }
    }

    //Click Implementation for upload card
    public void onUploadServer(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            // Opens the upload screen only when no action is blocked.
            startActivity(new Intent(this, UploadActivity.class));
        }
    }

    //Click Implementation for video maker card
    public void onVideoMaker(View view) {
        if (!MediaUtils.isActionBlocked(this)) {
            Intent intent;
            // Below KitKat a GET_CONTENT chooser is used; from KitKat on, ACTION_OPEN_DOCUMENT
            // with CATEGORY_OPENABLE asks for documents that can be opened as streams.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent pickIntent = new Intent();
                pickIntent.setType("image/jpeg");
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                intent = Intent.createChooser(pickIntent, "Select VideosFragment");
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("image/jpeg");
            }
            // Both branches allow multiple JPEGs and share request code 1, so one result branch
            // handles either picker.
            startActivityForResult(intent, 1);
        }
    }
}
