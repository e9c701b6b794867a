// Stand-in for MaterialViewPager's HeaderDesign (not served by any registry): the colour and image a page asks for in the header.
package com.github.florent37.materialviewpager.header;

import android.graphics.drawable.Drawable;

public class HeaderDesign {
    private final int color;
    private final Drawable drawable;

    private HeaderDesign(int color, Drawable drawable) {
        this.color = color;
        this.drawable = drawable;
    }

    public static HeaderDesign fromColorAndDrawable(int color, Drawable drawable) {
        return new HeaderDesign(color, drawable);
    }

    public int getColor() { return color; }

    public Drawable getDrawable() { return drawable; }
}
