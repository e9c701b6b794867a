package com.dorvano.myfuellog2.oggetti;

import android.graphics.Bitmap;

/**
 * The icon of an expense type: a picture (bitmap, or a drawable resource id) or a font icon name
 * with its colour.
 */
public class IconaSpesa {
    private Bitmap bitmap;
    private int resId;
    private String icon;
    private int color;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
