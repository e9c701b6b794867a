// Stand-in for MPAndroidChart's Chart (not served by any registry): a plain view that draws no chart; it keeps its data, legend, paints and settings, passes a tap to the gesture listener and can save what it shows as a PNG.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;


/**
 * There is no onDraw here, so this view never draws its data, description or no-data text, unlike
 * MPAndroidChart's Chart, which renders all three.
 */
public abstract class Chart<T extends ChartData<?>> extends FrameLayout {
    public static final int PAINT_INFO = 7;
    public static final int PAINT_DESCRIPTION = 8;

    private T data;
    private final Legend legend = new Legend();
    private final Paint infoPaint = new Paint();
    private final Paint descPaint = new Paint();
    private String description, noDataText;
    private float descX, descY;
    private float extraLeft, extraTop, extraRight, extraBottom, dragDecelerationFrictionCoef;
    private boolean touchEnabled = true, highlightPerTap;
    private Highlight[] highlighted;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            gestureListener.onChartSingleTapped(e);
            return true;
        }
    });

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        if (data == null) return;
        this.data = data;
        legend.computeLegend(data);
        invalidate();
    }

    public T getData() { return data; }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) legend.computeLegend(data);
    }

    public Legend getLegend() { return legend; }

    public Paint getPaint(int which) {
        switch (which) {
            case PAINT_INFO: return infoPaint;
            case PAINT_DESCRIPTION: return descPaint;
            default: return null;
        }
    }

    public void setDescription(String desc) { description = desc; }

    public void setDescriptionColor(int color) { descPaint.setColor(color); }

    public void setDescriptionTextSize(float size) { descPaint.setTextSize(size); }

    public void setDescriptionPosition(float x, float y) {
        descX = x;
        descY = y;
    }

    public void setNoDataText(String text) { noDataText = text; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void setExtraTopOffset(float offset) { extraTop = offset; }

    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }

    /**
     * The marker is ignored in this stub, unlike MPAndroidChart, which keeps it and draws it at a
     * highlighted value.
     */
    public void setMarkerView(MarkerView v) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectionListener = l; }

    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }

    public Highlight[] getHighlighted() { return highlighted; }

    public void highlightValue(Highlight high) {
        highlightValues(high == null ? null : new Highlight[]{high});
    }

    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /**
     * These animate methods only redraw at once, while MPAndroidChart animates the chart over the
     * given duration.
     */
    public void animateX(int durationMillis) { invalidate(); }

    public void animateX(int durationMillis, Easing.EasingOption easing) { invalidate(); }

    public void animateY(int durationMillis) { invalidate(); }

    public void animateY(int durationMillis, Easing.EasingOption easing) { invalidate(); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is dropped when there is no gesture listener, and a tap only reaches that
        // listener. MPAndroidChart handles touch without one and highlights the tapped value.
        return touchEnabled && gestureListener != null && gestureDetector.onTouchEvent(event);
    }

    // The view drawn on white into a bitmap of its size.
    public Bitmap getChartBitmap() {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return b;
    }
}
