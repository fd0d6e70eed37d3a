package com.jaltenor.statusvideo.c;

/**
 * Callback that receives the text of the chosen item.
 */
public interface ItemSelectListener {
    void onItemSelected(String item);
}
