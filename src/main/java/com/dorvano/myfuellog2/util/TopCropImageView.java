/*
 * An ImageView that scales its drawable to fill the view without distortion. It keeps the top edge
 * aligned and crops the overflow from the bottom or equally from both sides. It switches to MATRIX
 * scale type at construction, the only type under which the image matrix is used. The matrix is
 * recomputed on every frame change and layout.
 */
package com.dorvano.myfuellog2.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    /**
     * This runs before the new bounds apply, so it uses the old size; onLayout then recomputes
     * with the final size.
     */
    @Override protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    // Scales the drawable to cover the view, keeping it at the top and centering it horizontally
    private void recomputeImgMatrix() {
        final Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        final Matrix matrix = getImageMatrix();
        final float scaleFactor;

        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        final int dwidth = d.getIntrinsicWidth();
        final int dheight = d.getIntrinsicHeight();
        // Compares aspect ratios by cross-multiplying: a drawable relatively wider than the view
        // scales to the view's height, otherwise to its width. For a 1000x500 area, an 800x200
        // drawable scales by 2.5 to 2000 px wide and shifts left by 500.
        if (dwidth * height > width * dheight) {
            scaleFactor = (float) height / (float) dheight;
        } else {
            scaleFactor = (float) width / (float) dwidth;
        }
        matrix.setScale(scaleFactor, scaleFactor);
        float faktor = ((float) dwidth * scaleFactor) - width;

        if (faktor > 0) {
            matrix.postTranslate(-faktor / 2, 0);
        }
        setImageMatrix(matrix);
    }
}
