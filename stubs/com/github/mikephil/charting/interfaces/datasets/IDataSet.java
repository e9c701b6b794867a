// Stand-in for MPAndroidChart's IDataSet (not served by any registry): read access to a data set's entries, label and colours.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    List<Integer> getColors();
}
