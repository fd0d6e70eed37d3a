/*
 * Gson fills the fields by name from the server's JSON, and writes them back as the body of
 * updateVideo. Because it is Serializable, a whole item can be put in an Intent extra or a Bundle.
 */
package com.jaltenor.statusvideo.model;

import java.io.Serializable;
import java.util.List;

/**
 * One video of the server, as its JSON gives it. videoPath is the stored file's name on the
 * server, fileName the name it was uploaded under.
 */
public class VideoItem implements Serializable {
    /**
     * id and the two names have no setters, so an edited item keeps the server's values for them
     * while the other fields change.
     */
    private String id;
    private String videoPath;
    private String fileName;
    /**
     * Null when the JSON has no tags.
     */
    private List<String> tags;
    private String category;
    private String language;
    /**
     * Both numbers are doubles, matching how JSON numbers decode, and a field missing from the
     * JSON stays 0.
     */
    private double sortNo;
    private double year;

    public String getId() {
        return id;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public double getSortNo() {
        return sortNo;
    }

    public void setSortNo(double sortNo) {
        this.sortNo = sortNo;
    }

    public double getYear() {
        return year;
    }

    public void setYear(double year) {
        this.year = year;
    }
}
