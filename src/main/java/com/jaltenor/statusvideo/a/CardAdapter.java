/*
 * Shows a list of Category items as cards in a RecyclerView, each with the category name and an
 * image that Glide loads from its URL. onCreateViewHolder hands off to inflateHolder, which
 * inflates one card layout and wraps it in a CardViewHolder. onBindViewHolder casts the holder
 * back and hands off to bindHolder. Tapping a card opens QuotesActivity with the category name as
 * an extra, so the list keeps no selection state of its own.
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

import com.jaltenor.statusvideo.Activities.QuotesActivity;
import com.jaltenor.statusvideo.Helper.Category;
import com.jaltenor.statusvideo.Helper.CustomTextView;
import com.jaltenor.statusvideo.R;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * The caller's list is kept by reference and read directly for both the count and binding.
     */
    private List<Category> items;
    private View view;
    int cardHeight;

    public CardAdapter(Activity activity, List<Category> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CardViewHolder inflateHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_card_list, parent, false);
         cardHeight = (int) activity.getResources().getDimension(R.dimen.card_height);
        CardViewHolder holder = new CardViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CardViewHolder) holder, position);
    }

    public void bindHolder(CardViewHolder holder, final int position) {
        // Declared final so the click listener created below can capture the category bound to
        // this row.
        final Category category = items.get(position);
        holder.title.setText(category.getName());
        String imgUrl = category.getImageUrl();

        Glide.with(activity).load(imgUrl)
                .into(holder.image);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, QuotesActivity.class);
                // The extra key comes from a string resource, so the receiving activity must read
                // it with the same resource to get the name.
                intent.putExtra(activity.getString(R.string.catName), category.getName());
                activity.startActivity(intent);
            }
        });


    }


    /**
     * Finds the image, title and card views once per inflated row, so binding does not search the
     * view tree again.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        CustomTextView title;
        CardView card;

        CardViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (CustomTextView) view.findViewById(R.id.text);
            card = view.findViewById(R.id.cardItem);
        }
    }

    @Override
    public  RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }
}
