// Stand-in for MPAndroidChart's BarChart (not served by any registry): a plain view that keeps its bar data and settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow, drawValueAboveBar = true, highlightFullBar;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getBarData() { return getData(); }

    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }

    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }

    public void setHighlightFullBarEnabled(boolean enabled) { highlightFullBar = enabled; }
}
