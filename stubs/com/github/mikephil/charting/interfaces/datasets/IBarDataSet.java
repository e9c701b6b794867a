// Stand-in for MPAndroidChart's IBarDataSet (not served by any registry): the type of a bar chart's data sets.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
