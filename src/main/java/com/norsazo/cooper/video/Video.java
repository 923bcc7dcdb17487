/*
 * Immutable value holding one video's id, name, description, thumbnail address and player address,
 * set once in the constructor and read through getters.
 */
package com.norsazo.cooper.video;

/**
 * A video of the video list: its id, title, description, thumbnail and player address.
 */
public class Video {
    private final String id;
    private final String name;
    private final String description;
    private final String thumbnailUrl;
    private final String url;

    /**
     * No argument is checked, so any of the five may be null, and the getters return each value as
     * given.
     */
    public Video(String id, String name, String description, String thumbnailUrl, String url) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }
}
