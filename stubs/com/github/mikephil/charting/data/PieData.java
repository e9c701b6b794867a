// Stand-in for MPAndroidChart's PieData (not served by any registry): slice labels (x values) and the one pie data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

public class PieData extends ChartData<IPieDataSet> {
    public PieData(List<String> xVals, IPieDataSet dataSet) {
        super(xVals, new ArrayList<>(List.of(dataSet)));
    }
}
