// Stand-in for MPAndroidChart's LimitLine (not served by any registry): a labelled line at a value, with its settings.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    private final float limit;
    private final String label;
    private int lineColor = Color.rgb(237, 91, 91);
    private float lineWidth = 2f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int color) { lineColor = color; }

    public void setLineWidth(float width) { lineWidth = width; }
}
