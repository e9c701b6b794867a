// Stand-in for MPAndroidChart's BarDataSet (not served by any registry): bar entries plus the bar settings it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private int barBorderColor, highLightAlpha = 120;
    private float barBorderWidth, barSpacePercent = 15f;
    private String[] stackLabels;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setBarBorderColor(int color) { barBorderColor = color; }

    public void setBarBorderWidth(float width) { barBorderWidth = width; }

    public void setBarSpacePercent(float percent) { barSpacePercent = percent; }

    public void setHighLightAlpha(int alpha) { highLightAlpha = alpha; }

    public void setStackLabels(String[] labels) { stackLabels = labels; }
}
