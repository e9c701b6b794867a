// Stand-in for MPAndroidChart's LineDataSet (not served by any registry): entries of one line plus the line settings it is given.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mode = Mode.LINEAR;
    private int circleColor, circleColorHole, fillColor;
    private float circleRadius = 8f, circleHoleRadius = 4f, cubicIntensity = 0.2f, lineWidth = 2.5f;
    private boolean drawCircles = true, drawFilled;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setMode(Mode mode) { this.mode = mode; }

    public void setCircleColor(int color) { circleColor = color; }

    public void setCircleColorHole(int color) { circleColorHole = color; }

    public void setCircleRadius(float radius) { circleRadius = radius; }

    public void setCircleHoleRadius(float radius) { circleHoleRadius = radius; }

    /**
     * The value is kept unclamped. MPAndroidChart limits it to between 0.05 and 1.
     */
    public void setCubicIntensity(float intensity) { cubicIntensity = intensity; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }

    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }

    public void setFillColor(int color) { fillColor = color; }

    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }

    /**
     * The width is kept as given, while MPAndroidChart clamps it to 0.2–10 and converts dp to
     * pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }
}
