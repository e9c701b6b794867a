// Stand-in for MPAndroidChart's IPieDataSet (not served by any registry): the type of a pie chart's data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IPieDataSet extends IDataSet<Entry> {
}
