// Stand-in for MPAndroidChart's Legend (not served by any registry): keeps its settings and the colours/labels computed from the chart's data or set by the app.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {
    public enum LegendPosition {
        RIGHT_OF_CHART, RIGHT_OF_CHART_CENTER, RIGHT_OF_CHART_INSIDE, LEFT_OF_CHART, LEFT_OF_CHART_INSIDE,
        BELOW_CHART_LEFT, BELOW_CHART_RIGHT, ABOVE_CHART_LEFT
    }

    public enum LegendForm { CIRCLE }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendVerticalAlignment { TOP }

    public enum LegendOrientation { HORIZONTAL }

    // Colour of the entry that carries a data set's own label (it has no form of its own).
    private static final int COLOR_SKIP = -2;

    private int[] colors = new int[0];
    private String[] labels = new String[0];
    private boolean custom, drawInside, wordWrap;
    private LegendPosition position;
    private LegendForm form;
    private LegendHorizontalAlignment horizontalAlignment;
    private LegendVerticalAlignment verticalAlignment;
    private LegendOrientation orientation;
    private float formSize, xEntrySpace, yEntrySpace;

    // A pie set gives one entry per slice, then one for its label; any other set one entry with its first colour.
    public void computeLegend(ChartData<?> data) {
        if (custom) return;
        List<Integer> c = new ArrayList<>();
        List<String> l = new ArrayList<>();
        for (IDataSet<?> set : data.getDataSets()) {
            List<Integer> setColors = set.getColors();
            if (set instanceof IPieDataSet) {
                for (int j = 0; j < set.getEntryCount() && j < data.getXValCount(); j++) {
                    c.add(setColors.get(j % setColors.size()));
                    l.add(data.getXVals().get(j));
                }
                c.add(COLOR_SKIP);
            } else {
                // Only the first colour is taken. MPAndroidChart instead adds one entry per
                // colour, up to the entry count, with the set's label on the last one, and it
                // splits stacked bars into their stack labels.
                c.add(setColors.get(0));
            }
            l.add(set.getLabel());
        }
        colors = c.stream().mapToInt(Integer::intValue).toArray();
        labels = l.toArray(new String[0]);
    }

    public int[] getColors() { return colors; }

    public void setComputedColors(List<Integer> colors) {
        this.colors = colors.stream().mapToInt(Integer::intValue).toArray();
    }

    public void setCustom(int[] colors, String[] labels) {
        this.colors = colors;
        this.labels = labels;
        custom = true;
    }

    public void setCustom(List<Integer> colors, List<String> labels) {
        setCustom(colors.stream().mapToInt(Integer::intValue).toArray(), labels.toArray(new String[0]));
    }

    public void resetCustom() { custom = false; }

    public void setPosition(LegendPosition position) { this.position = position; }

    public void setForm(LegendForm form) { this.form = form; }

    public void setFormSize(float size) { formSize = size; }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) { horizontalAlignment = value; }

    public void setVerticalAlignment(LegendVerticalAlignment value) { verticalAlignment = value; }

    public void setOrientation(LegendOrientation value) { orientation = value; }

    public void setDrawInside(boolean value) { drawInside = value; }

    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }

    public void setXEntrySpace(float space) { xEntrySpace = space; }

    public void setYEntrySpace(float space) { yEntrySpace = space; }
}
