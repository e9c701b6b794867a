// Stand-in for MPAndroidChart's Highlight (not served by any registry): which value of which data set is highlighted.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex, dataSetIndex, dataIndex;

    public Highlight(int xIndex, int dataSetIndex, int dataIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
        this.dataIndex = dataIndex;
    }

    public int getXIndex() { return xIndex; }

    public int getDataSetIndex() { return dataSetIndex; }

    public int getDataIndex() { return dataIndex; }
}
