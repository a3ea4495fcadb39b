/*
 * Fills its bounds with one fixed colour and reports the given width and height as its intrinsic
 * size, so views size themselves to the image before it loads.
 */
package com.quadatia.filemanager.widgets;

import android.graphics.drawable.ColorDrawable;

/**
 * Plain grey placeholder of an image's size, shown until the image loader draws the picture.
 */
public class ThumbnailDrawable extends ColorDrawable {
    private final int width;
    private final int height;

    public ThumbnailDrawable(int width, int height) {
        super(0xffbdbdbd);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
