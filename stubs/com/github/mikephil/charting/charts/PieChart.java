// Stand-in for MPAndroidChart's PieChart (not served by any registry): a plain view that keeps its pie data, centre text and hole/rotation settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK, holeColor = Color.WHITE, transparentCircleColor = Color.WHITE,
            transparentCircleAlpha = 100;
    private float centerTextSize = 12f, holeRadius = 50f, transparentCircleRadius = 55f, maxAngle = 360f,
            rotationAngle = 270f;
    /**
     * These settings are only stored. Nothing in this stub draws the hole, slice text or
     * percentages, or lets the user rotate the pie, as MPAndroidChart's PieChart does.
     */
    private boolean drawCenterText = true, drawHole = true, drawSliceText = true, rotationEnabled = true,
            usePercentValues;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; }

    public void setCenterTextColor(int color) { centerTextColor = color; }

    public void setCenterTextSize(float size) { centerTextSize = size; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setDrawSliceText(boolean enabled) { drawSliceText = enabled; }

    public void setHoleColor(int color) { holeColor = color; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    public void setMaxAngle(float angle) { maxAngle = angle; }

    public void setRotationAngle(float angle) { rotationAngle = angle; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
}
