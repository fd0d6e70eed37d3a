/*
 * Lists Quote texts in cards, each with a copy button and a share button. Binding puts the quote
 * text in the card and attaches two handlers, and both read the text back from the bound text
 * view. Copy writes it to the system clipboard and shows a short toast. Share hands it to a
 * chooser of apps that accept plain text.
 */
package com.jaltenor.statusvideo.a;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jaltenor.statusvideo.Helper.CustomTextView;
import com.jaltenor.statusvideo.Helper.Quote;
import com.jaltenor.statusvideo.Helper.QuoteClickListener;
import com.jaltenor.statusvideo.R;

import java.util.List;

public class QuotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<Quote> quotes;
    private Activity activity;
    QuoteClickListener listener;


    public QuotesAdapter(Activity activity, List<Quote> quotes) {
        this.activity = activity;
        this.quotes = quotes;
    }


    @Override
    public  RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type from getItemViewType is ignored here, so every quote type inflates the
        // same adapter_quotes layout.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_quotes, viewGroup, false);
        QuoteViewHolder holder = new QuoteViewHolder(v);
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final QuoteViewHolder holder = (QuoteViewHolder) viewHolder;
        holder.text.setText(quotes.get(i).getText());

       holder.copyButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

                // Devices before API 11 only offer the older text-only clipboard class, so the
                // service is cast to whichever class exists on the running version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // If the clipboard service is unavailable, the handler returns early and no
                    // toast is shown.
                    if (clipboard == null) {
                        return;
                    }
                    clipboard.setText(holder.text.getText().toString());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip's label is a fixed string; only the quote text is the content
                    // pasted elsewhere.
                    ClipData clip = android.content.ClipData.newPlainText("clip", holder.text.getText().toString());
                    if (clipboard == null) {
                        return;
                    }
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(activity, activity.getString(R.string.copy), Toast.LENGTH_SHORT).show();
           }
       });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,  holder.text.getText().toString());
                sendIntent.setType("text/plain");
                // Wrapping the intent in a chooser asks the user to pick a target each time,
                // instead of using a default app.
                activity.startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });


    }

    public void setListener(QuoteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type comes straight from the quote, so any int it holds is accepted as a
        // view type.
        Quote quote = quotes.get(position);
        return quote.getType();
    }

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    class QuoteViewHolder extends RecyclerView.ViewHolder
          {
        CardView card;
        CustomTextView text;
        ImageButton copyButton,shareButton;


        QuoteViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.cardItem);
            text = (CustomTextView) view.findViewById(R.id.txtMsg);
            shareButton=(ImageButton)view.findViewById(R.id.share);
            copyButton=(ImageButton)view.findViewById(R.id.clipboard);


        }

    }
}
