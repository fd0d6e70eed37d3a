package com.jaltenor.statusvideo.c;

import com.jaltenor.statusvideo.model.VideoItem;

/**
 * Callback for a tapped video, with its path, its tags, the item itself and its position.
 */
public interface OnVideoClickListener {
    void onVideoClick(String path, String tags, VideoItem videoItem, int position);
}
