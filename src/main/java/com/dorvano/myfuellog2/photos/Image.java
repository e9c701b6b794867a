package com.dorvano.myfuellog2.photos;

import java.io.Serializable;

/**
 * A photo (or the page image of a PDF) shown in the galleries: the caption, the image file path,
 * the PDF it was taken from if any, and its date as text and in milliseconds. Serializable because
 * lists of images travel in fragment arguments.
 */
public class Image implements Serializable {
    private String name;
    private String large;
    private String filePdf;
    private String timestamp;
    private long timestampLong;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getFilePdf() {
        return filePdf;
    }

    public void setFilePdf(String filePdf) {
        this.filePdf = filePdf;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestampLong() {
        return timestampLong;
    }

    public void setTimestampLong(long timestampLong) {
        this.timestampLong = timestampLong;
    }
}
