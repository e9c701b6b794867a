// Stand-in for MPAndroidChart's YAxis (not served by any registry): keeps the range, label and formatter settings it is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {
    private Float axisMinValue, axisMaxValue;
    private int labelCount = 6;
    private boolean forceLabels;
    private float spaceTop = 10f, spaceBottom = 10f;
    private YAxisValueFormatter valueFormatter;

    public void setAxisMinValue(float min) { axisMinValue = min; }

    public void setAxisMaxValue(float max) { axisMaxValue = max; }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setSpaceTop(float percent) { spaceTop = percent; }

    public void setSpaceBottom(float percent) { spaceBottom = percent; }

    public void setValueFormatter(YAxisValueFormatter f) { valueFormatter = f; }
}
