// Stand-in for MPAndroidChart's DefaultValueFormatter (not served by any registry): the value with the given count of decimals.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class DefaultValueFormatter implements ValueFormatter {
    private final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        format = new DecimalFormat("0" + (digits > 0 ? "." + "0".repeat(digits) : ""));
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return format.format(value);
    }
}
