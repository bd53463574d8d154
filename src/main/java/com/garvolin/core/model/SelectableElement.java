/*
 * Describes one choice of a single-choice list by an id, a display text and an image, given as a
 * resource id or a URL. It implements Serializable, so instances can go through Java
 * serialization.
 */
package com.garvolin.core.model;

import java.io.Serializable;

/**
 * An entry of a single-choice list (genre, language, theme).
 */
public class SelectableElement implements Serializable {

    private String id;
    private String text;
    /**
     * Stays 0, the int default, until set.
     */
    private int imageResourceId;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
