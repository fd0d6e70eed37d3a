package com.jaltenor.statusvideo.c;

/**
 * Callback that receives the position of a tapped item.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
