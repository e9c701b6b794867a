// Stand-in for MPAndroidChart's DataSet (not served by any registry): holds the entries, label, colours and display settings it is given.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private final List<T> yVals;
    private String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true, highlightEnabled = true;
    private int highLightColor = Color.rgb(255, 187, 115);
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;

    /**
     * A null list is kept as is, so getEntryCount then throws, while MPAndroidChart replaces it
     * with an empty list.
     */
    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    @Override public int getEntryCount() { return yVals.size(); }

    @Override public T getEntryForIndex(int index) { return yVals.get(index); }

    public List<T> getYVals() { return yVals; }

    @Override public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    @Override public List<Integer> getColors() { return colors; }

    public int getColor(int index) { return colors.get(index % colors.size()); }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public void setColors(int[] colors) {
        this.colors = new ArrayList<>();
        for (int c : colors) this.colors.add(c);
    }

    // The int[] holds colour resource ids, resolved with the given context.
    public void setColors(int[] colorIds, Context context) {
        colors = new ArrayList<>();
        for (int id : colorIds) colors.add(ContextCompat.getColor(context, id));
    }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }

    public void setHighLightColor(int color) { highLightColor = color; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    /**
     * The size is stored as given, while MPAndroidChart converts it from dp to pixels.
     */
    public void setValueTextSize(float size) { valueTextSize = size; }
}
