// Stand-in for MPAndroidChart's BarEntry (not served by any registry): a bar value, or a stacked bar whose value is the sum of its parts.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }

    public BarEntry(float[] vals, int xIndex) {
        super(somma(vals), xIndex);
    }

    private static float somma(float[] vals) {
        float s = 0f;
        for (float v : vals) s += v;
        return s;
    }
}
