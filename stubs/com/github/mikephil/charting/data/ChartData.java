// Stand-in for MPAndroidChart's ChartData (not served by any registry): the x values and data sets of a chart, with the value settings it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets;
    private boolean drawValues = true, highlightEnabled = true;
    private ValueFormatter valueFormatter;
    private int valueTextColor;
    private float valueTextSize;

    public ChartData() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * No checks happen here, unlike MPAndroidChart, which throws when a set has more entries than
     * there are x values.
     */
    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() { return xVals; }

    public int getXValCount() { return xVals.size(); }

    public List<T> getDataSets() { return dataSets; }

    public int getDataSetCount() { return dataSets.size(); }

    public T getDataSetByIndex(int index) { return dataSets.get(index); }

    public boolean removeDataSet(int index) {
        if (index < 0 || index >= dataSets.size()) return false;
        dataSets.remove(index);
        return true;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : dataSets)
            for (int i = 0; i < set.getEntryCount(); i++) min = Math.min(min, set.getEntryForIndex(i).getVal());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets)
            for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getVal());
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /**
     * These setters only store the value. MPAndroidChart passes each one on to every data set.
     */
    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public void setValueTextSize(float size) { valueTextSize = size; }
}
