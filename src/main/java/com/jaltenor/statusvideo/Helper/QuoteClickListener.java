package com.jaltenor.statusvideo.Helper;

/** What QuotesAdapter.setListener takes. */
public interface QuoteClickListener {
}
