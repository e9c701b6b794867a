// Stand-in for MPAndroidChart's AxisBase (not served by any registry): settings shared by the x and y axes.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true, drawAxisLine = true, drawLabels = true;
    private float gridLineWidth = 1f;
    private int gridColor = Color.GRAY;
    /**
     * Lines are only stored here, while MPAndroidChart draws them across the chart.
     */
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public void setGridLineWidth(float width) { gridLineWidth = width; }

    public void setGridColor(int color) { gridColor = color; }

    public void addLimitLine(LimitLine l) { limitLines.add(l); }

    public void removeAllLimitLines() { limitLines.clear(); }
}
