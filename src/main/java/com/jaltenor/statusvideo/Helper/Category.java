/*
 * Holds one category's name and image address, both fixed in the constructor and only read
 * afterwards.
 */
package com.jaltenor.statusvideo.Helper;

/** A DP status category of cat.json. */
public class Category {
    private final String name;
    private final String imageUrl;

    public Category(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
