/*
 * Stand-in for the Matisse picker library's media types (see Matisse.java).
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/bmp"), WEBP("image/webp"),
    MPEG("video/mpeg"), MP4("video/mp4"), WEBM("video/webm"), THREEGPP("video/3gpp");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
    }

    /**
     * Holds four video types here, fewer than Matisse's ofVideo returns.
     */
    public static Set<MimeType> ofVideo() {
        return EnumSet.of(MPEG, MP4, WEBM, THREEGPP);
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}
