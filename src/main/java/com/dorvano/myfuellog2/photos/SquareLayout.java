/*
 * RelativeLayout that measures its height with the width constraint, so it comes out square
 * whenever its width is fixed.
 */
package com.dorvano.myfuellog2.photos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout
{
    public SquareLayout(Context context)
    {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Passing the width spec as the height spec ignores the height the parent offered: a cell
        // given an exact width of 540 px is measured 540 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
