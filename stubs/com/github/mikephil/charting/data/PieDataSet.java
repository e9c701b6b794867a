// Stand-in for MPAndroidChart's PieDataSet (not served by any registry): slice entries plus the slice settings it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<Entry> implements IPieDataSet {
    private float sliceSpace, selectionShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSliceSpace(float space) { sliceSpace = space; }

    public void setSelectionShift(float shift) { selectionShift = shift; }
}
