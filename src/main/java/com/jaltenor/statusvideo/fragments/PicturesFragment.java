/*
 * Lists the status folder's files whose names end in one of extensions(), sorted by name, in a
 * three-column grid built in code. The grid's adapter gets the folder's file Uri with a trailing
 * slash plus the bare names, and joins the two itself. A subclass changes only extensions() to
 * show other files from the same folder. The folder is read each time the view is created.
 */
package com.jaltenor.statusvideo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltenor.statusvideo.a.ImagesAdapter;

import java.io.File;
import java.util.Arrays;

/**
 * The picture statuses of the phone's WhatsApp statuses folder, in a grid; read each time the page
 * is laid out.
 */
public class PicturesFragment extends Fragment {

    /** The file endings this page lists. */
    protected String[] extensions() {
        return new String[]{".jpg", ".png"};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        // The name is lower-cased before comparing, so .JPG matches. This works only if
        // extensions() returns lower-case endings.
        String[] names = folder.list((dir, name) -> {
            for (String extension : extensions()) {
                if (name.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        });
        // list returns null when the folder is missing or unreadable; an empty array then shows an
        // empty grid.
        if (names == null) {
            names = new String[0];
        }
        // Sorted by name, with upper case before lower case.
        Arrays.sort(names);
        RecyclerView grid = new RecyclerView(getContext());
        grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        grid.setAdapter(new ImagesAdapter(getActivity(), Uri.fromFile(folder) + "/", names));
        return grid;
    }
}
