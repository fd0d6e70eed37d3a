/*
 * Shows a map from category name to videos as vertical rows, in the map's insertion order, through
 * a key list copied from it. Each bound row gets a horizontal list whose VideoListAdapter receives
 * that key's videos and the key. Tapping the row's title starts ShowAllVideosActivity with the
 * category in the extras. The map and the key list must change together through setVideos.
 */
package com.jaltenor.statusvideo.a;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltenor.statusvideo.Activities.ShowAllVideosActivity;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.model.VideoItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The home list: a row per key, its title above a horizontal list of its videos. A tap on the
 * title opens all videos of that category.
 */
public class VideoListAdapter2 extends RecyclerView.Adapter<VideoListAdapter2.RowViewHolder> {
    private final Activity activity;
    /**
     * keys mirrors videos.keySet() in the same order, and row positions index into it.
     */
    private LinkedHashMap<String, List<VideoItem>> videos;
    private List<String> keys;

    public VideoListAdapter2(Activity activity, LinkedHashMap<String, List<VideoItem>> videos) {
        this.activity = activity;
        setVideos(videos);
    }

    /**
     * The keys are copied so row positions stay fixed. This does not notify the RecyclerView, so
     * the caller calls notifyDataSetChanged afterwards. A null map throws at keySet.
     */
    public void setVideos(LinkedHashMap<String, List<VideoItem>> videos) {
        this.videos = videos;
        this.keys = new ArrayList<>(videos.keySet());
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videos_row, parent, false);
        return new RowViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        final String key = keys.get(position);
        holder.title.setText(key);
        // A new layout manager and inner adapter on every bind, because a recycled row may have
        // shown another category.
        holder.videos.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        holder.videos.setAdapter(new VideoListAdapter(activity, videos.get(key), key));
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ShowAllVideosActivity.class);
                // The extra names and the category marker are string resources, so the receiving
                // screen must read them with the same resources.
                intent.putExtra(activity.getString(R.string.video_type), activity.getString(R.string.category));
                // key is captured by the listener, so the tap opens this bind's category and not
                // the category of a later bind of the same row.
                intent.putExtra(activity.getString(R.string.cat), key);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * An inner, non-static holder, so each one keeps a reference to the adapter. The row's title
     * and inner list are looked up once, when the holder is created.
     */
    class RowViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RecyclerView videos;

        RowViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.rowTitle);
            videos = view.findViewById(R.id.rowRecycler);
        }
    }
}
