/*
 * Reuses PicturesFragment's folder and grid, keeping only names that end in .mp4.
 */
package com.jaltenor.statusvideo.fragments;

/** The video statuses of the same folder as PicturesFragment. */
public class VideosFragment extends PicturesFragment {

    @Override
    protected String[] extensions() {
        return new String[]{".mp4"};
    }
}
