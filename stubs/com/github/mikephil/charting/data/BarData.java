// Stand-in for MPAndroidChart's BarData (not served by any registry): x values and bar data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float groupSpace = 0.8f;

    public BarData() {
    }

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }

    public BarData(List<String> xVals, IBarDataSet dataSet) {
        super(xVals, new ArrayList<>(List.of(dataSet)));
    }

    public void setGroupSpace(float percent) { groupSpace = percent; }
}
