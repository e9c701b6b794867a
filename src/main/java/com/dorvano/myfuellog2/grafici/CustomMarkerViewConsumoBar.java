package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Marker for bar charts. It shows only the value, with no date, so it needs no label list.
 */
public class CustomMarkerViewConsumoBar extends MarkerView {

    private TextView tvContent;
    private NumberFormat numberFormat;

    public CustomMarkerViewConsumoBar(Context context, int layoutResource) {
        super(context, layoutResource);

        numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

        tvContent = (TextView) findViewById(R.id.tvContent);

        // Whole values print without decimals. Fractional ones keep up to the default maximum
        // number of digits.
        numberFormat.setMinimumFractionDigits(0);
    }


    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
          // The padding spaces keep the text clear of the bubble's edges.
          tvContent.setText(String.format("  %s  ", numberFormat.format(e.getVal())));
    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }


}
