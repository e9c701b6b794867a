package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Marker for consumption charts, showing the date and the value with three to four decimals.
 */
public class CustomMarkerViewConsumo extends MarkerView {

    private TextView tvContent;
    private ArrayList<String> leDate;

    private NumberFormat numberFormat;


    public CustomMarkerViewConsumo(Context context, int layoutResource, ArrayList<String> aLeDate) {
        super(context, layoutResource);

        numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

        tvContent = (TextView) findViewById(R.id.tvContent);
        leDate = aLeDate;
        // E.g. 6.5 shows as 6.500 and 6.54321 as 6.5432 in an English locale.
        numberFormat.setMinimumFractionDigits(3);
        numberFormat.setMaximumFractionDigits(4);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // leDate must cover every x index that can be highlighted, since it is read by position.
        tvContent.setText(String.format("  %s  \n  %s  ", leDate.get(e.getXIndex()), numberFormat.format(e.getVal())));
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
