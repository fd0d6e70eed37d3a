/*
 * Shows videos as thumbnail cards, and a mode fixed at construction decides what a tap does. In
 * select mode the tap goes to an OnVideoClickListener with the video's path, tag line, item and
 * position. Otherwise, when the network is available, it opens DownloadViewActivity with the item
 * plus the category, language and year last passed to updateData. tagLine builds the "#tag " text
 * that VideoListAdapter also uses.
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
import com.jaltenor.statusvideo.c.OnVideoClickListener;
import com.jaltenor.statusvideo.model.VideoItem;

import java.util.Arrays;
import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter {
    private Activity activity;
    public OnVideoClickListener listener;
    List<VideoItem> videos;
    /**
     * Only the constructor sets this, so the mode cannot change afterwards.
     */
    boolean selectMode;
    /**
     * These stay null, null and 0.0 until updateData is called, and are sent as extras exactly as
     * they stand.
     */
    String category;
    String language;
    double year;
    private View view;




    public VideoGridAdapter(Activity activity, List<VideoItem> videos,boolean isConfigPageCall) {
        this.videos = videos;
        this.activity = activity;
        selectMode=isConfigPageCall;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public VideoGridViewHolder inflateHolder(ViewGroup parent, int viewType) {
         view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_videos, parent, false);
        return new VideoGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoGridViewHolder) holder, position);
    }

    public void bindHolder(final VideoGridViewHolder holder, final int position) {
        // Decodes as ARGB_8888, centre-cropped, with a placeholder while loading. DATA caching
        // keeps the downloaded source on disk rather than the resized result.
        RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).centerCrop().placeholder(R.drawable.preloader)
                .diskCacheStrategy(DiskCacheStrategy.DATA);

        // Each thumbnail is requested from the video download endpoint by item id. For example, id
        // 42 gives BASE_URL plus "api/download-video/42".
        String url = ServiceLocator.BASE_URL + "api/download-video/" + videos.get(position).getId();
        // thumbnail(0.5f) also loads a half-size version, which can appear before the full-size
        // image arrives.
        Glide.with(activity)
                .load(url)
                .apply(requestOptions)
                .thumbnail(0.5f)
                .into(holder.thumbnail);

        // Computed at bind time and captured by the listener, so a tap sends the tags as they were
        // when the row was bound.
        final String tags = tagLine(videos, position);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a removal the holder shows the item now at its adapter position.
                int position = holder.getAdapterPosition();
                if(selectMode)
                {
                    if (listener != null) {
                        listener.onVideoClick(videos.get(position).getVideoPath(),tags.toString(),videos.get(position),position);
                    }
                }
                else
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                    // Outside select mode, a tap with no network connection does nothing.
                    Intent intent = new Intent(activity, DownloadViewActivity.class);
                    intent.putExtra(activity.getString(R.string.lang), language);
                    intent.putExtra(activity.getString(R.string.videoModel), videos.get(position));
                    intent.putExtra(activity.getString(R.string.cat), category);
                    intent.putExtra(activity.getString(R.string.tags), tags.toString());
                    intent.putExtra(activity.getString(R.string.video_path), videos.get(position).getVideoPath());
                    intent.putExtra(activity.getString(R.string.file_name), videos.get(position).getFileName());
                    // Sent as a double, so the receiver must read it with a double getter.
                    intent.putExtra(activity.getString(R.string.years), year);
                    intent.putExtra(activity.getString(R.string.videoPosition), position);
                    activity.startActivity(intent);
                }
            }
        });


    }

    /** The "#tag " line of the video at that position, as the grid hands it on. */
    public static String tagLine(List<VideoItem> videos, int position) {
        // build a "#tag " string, skipping empty tags
        StringBuilder tags = new StringBuilder();
        if(videos.get(position).getTags()!=null) {
            // Removes empty and null entries from the item's own tag list in place, so the change
            // stays on the VideoItem.
            videos.get(position).getTags().removeAll(Arrays.asList("", null));
            // For tags ["funny", "", null, "love"] the result is "#funny #love ", with a trailing
            // space. A null list gives an empty string.
            for (String s : videos.get(position).getTags()) {
                tags.append("#");
                tags.append(s);
                tags.append(" ");

            }
        }
        else
        {
            tags.append("");
        }
        return tags.toString();
    }

    class VideoGridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CardView card;

        VideoGridViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.card_videos);
            thumbnail = (ImageView) view.findViewById(R.id.videoImage);
        }
    }

    public void setListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list and filter values without notifying the RecyclerView, so rows change only
     * when the caller triggers a refresh.
     */
    public void updateData(List<VideoItem> filtered_videos, String category, String language, double year) {
        this.videos = filtered_videos;
        this.category=category;
        this.language=language;
        this.year=year;
    }


    @Override
    public  RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }
}
