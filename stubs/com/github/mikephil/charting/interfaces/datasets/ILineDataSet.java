// Stand-in for MPAndroidChart's ILineDataSet (not served by any registry): the type of a line chart's data sets.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
