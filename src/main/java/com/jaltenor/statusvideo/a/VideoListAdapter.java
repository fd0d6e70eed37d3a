/*
 * Shows videos as thumbnail rows for one category given at construction. Each bind computes the
 * item's tag line with VideoGridAdapter.tagLine, attaches a tap handler and starts a Glide
 * thumbnail load from the download endpoint by id. A tap opens DownloadViewActivity only when the
 * network is available. It sends the same extras as the grid, with language fixed to empty and
 * year to 0.0.
 */
package com.jaltenor.statusvideo.a;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.jaltenor.statusvideo.Activities.DownloadViewActivity;
import com.jaltenor.statusvideo.Helper.NetworkUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.model.VideoItem;

import java.io.Serializable;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<VideoItem> videos;
    /**
     * Set once in the constructor and sent unchanged with every tap.
     */
    private String category;

    public VideoListAdapter(Activity activity, List<VideoItem> videos, String category) {
        this.activity = activity;
        this.videos = videos;
        this.category = category;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public VideoListViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_videos_list, parent, false);
        VideoListViewHolder holder = new VideoListViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoListViewHolder) holder, position);
    }

    public void bindHolder(VideoListViewHolder holder, final int position) {

        // the same "#tag " line as the grid hands on
        final String tags = VideoGridAdapter.tagLine(videos, position);
        // All extras are keyed by string resources, so DownloadViewActivity must use the same
        // resources to read them back.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    Intent intent = new Intent(activity, DownloadViewActivity.class);
                    intent.putExtra(activity.getString(R.string.tags), tags);
                    // Language and year are fixed here, as empty and 0.0, in place of the filters
                    // the grid gets through updateData.
                    intent.putExtra(activity.getString(R.string.lang), "");
                    // The cast picks the Serializable overload of putExtra, so the whole VideoItem
                    // is passed to the next screen.
                    intent.putExtra(activity.getString(R.string.videoModel), (Serializable) videos.get(position));
                    intent.putExtra(activity.getString(R.string.cat), category);
                    intent.putExtra(activity.getString(R.string.video_path),
                            videos.get(position).getVideoPath());
                    intent.putExtra(activity.getString(R.string.file_name), videos.get(position).getFileName());
                    intent.putExtra(activity.getString(R.string.years), 0.0);
                    intent.putExtra(activity.getString(R.string.videoPosition), position);
                    activity.startActivity(intent);
                }
            }
        });

        // Uses the same request options as the grid: centre crop, ARGB_8888, a placeholder and
        // disk caching of the source data.
        RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).centerCrop().placeholder(R.drawable.preloader)
                .diskCacheStrategy(DiskCacheStrategy.DATA);

        // Thumbnails come from the download endpoint for the item's id, so loading a row fetches
        // from the video URL rather than a separate image URL.
        String url = ServiceLocator.BASE_URL + "api/download-video/" + videos.get(position).getId();
        Glide.with(activity)
                .load(url)
                .apply(requestOptions)
                .thumbnail(0.5f)
                .into(holder.thumbnail);


    }

    /**
     * Holds the card and thumbnail views, found once when the row is inflated.
     */
    class VideoListViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CardView card;

        VideoListViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.card_videos);
            thumbnail = (ImageView) view.findViewById(R.id.videoImage);
        }
    }

    @Override
    public  RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }
}
