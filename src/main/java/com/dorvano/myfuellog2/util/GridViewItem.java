/*
 * ImageView for grid cells whose measured height follows the width constraint instead of its own.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridViewItem extends ImageView {

    public GridViewItem(Context context) {
        super(context);
    }

    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width spec is passed twice, so an exact column width yields a square item.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
