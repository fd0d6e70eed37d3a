/*
 * Shows images in cards, loaded with Glide. Each image's address is built by putting a shared base
 * URL in front of a relative path from the array. Taps go to an optional ItemClickListener as the
 * row position, so the caller decides what to open.
 */
package com.jaltenor.statusvideo.a;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.c.ItemClickListener;

public class ImagesAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private String[] urls;
    private String baseUrl;
    public ItemClickListener listener;

    public ImagesAdapter(Activity activity, String baseUrl, String[] image_urls) {
        this.activity = activity;
        this.urls = image_urls;
        this.baseUrl = baseUrl;
    }

    @Override
    public int getItemCount() {
        return urls.length;
    }

    public ImageViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_images_list, parent, false);
        ImageViewHolder holder = new ImageViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageViewHolder) holder, position);
    }

    public void bindHolder(ImageViewHolder holder, final int position) {
        // This is plain string concatenation with no separator added: a base of "img/" and an
        // entry of "a.jpg" give "img/a.jpg".
        Glide.with(activity).load(Uri.parse(baseUrl + urls[position]))
                .into(holder.image);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap does nothing.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }


    class ImageViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        ImageView image;

        ImageViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card_images);
            image = view.findViewById(R.id.image);
        }
    }

    /**
     * The listener can be set after construction. Clicks read the field at tap time, so a listener
     * set later still receives taps on rows that are already bound.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public  RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }
}
