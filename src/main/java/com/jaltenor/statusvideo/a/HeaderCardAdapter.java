/*
 * Shows a row of text labels as selectable header cards, with at most one highlighted at a time. A
 * boolean array parallel to the item list records which label is selected, and the first label
 * starts selected. On a tap the listener gets the chosen label and the array is rebuilt with only
 * that index set. notifyDataSetChanged then rebinds every row, so the old highlight switches back
 * to the unselected style.
 */
package com.jaltenor.statusvideo.a;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltenor.statusvideo.Helper.CustomTextView;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.c.ItemSelectListener;

import java.util.List;

public class HeaderCardAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<String> items;
    private View headerView;
    public ItemSelectListener listener;
    /**
     * Has the same length as items. An empty list leaves it empty, so no label is preselected.
     */
    boolean[] selected;

    public HeaderCardAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
        selected = new boolean[items.size()];
        if (selected.length > 0)
            selected[0] = true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public HeaderViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_header_card_list, parent, false);
        headerView = v;
        HeaderViewHolder holder = new HeaderViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HeaderViewHolder) holder, position);
    }

    public void bindHolder(HeaderViewHolder holder, final int position) {
        holder.title.setText(items.get(position));


        // Both branches set the background and the text colour, because a recycled holder keeps
        // the style of the row it showed before.
        if (selected[position] == true) {
            holder.card.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bg_select));
            holder.title.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.card.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bg_unselect));
            holder.title.setTextColor(activity.getResources().getColor(R.color.white));

        }
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener receives the label text, not its index.
                    listener.onItemSelected(items.get(position));
                }
                // A fresh array clears every earlier selection in one step. With three labels and
                // a tap on index 2, it becomes false, false, true.
                selected = new boolean[items.size()];
                selected[position] = true;
                // Styles the tapped card at once. The full rebind that follows redraws the other
                // rows from the new array.
                holder.card.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bg_select));
                holder.title.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                notifyDataSetChanged();

            }
        });


    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {
        CustomTextView title;
        LinearLayout card;

        HeaderViewHolder(View view) {
            super(view);
            title = (CustomTextView) view.findViewById(R.id.text);
            card = (LinearLayout) view.findViewById(R.id.cardItem);
        }
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public  RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }
}
