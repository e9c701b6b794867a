/*
 * Renders the popup for a chart with two data sets. On each highlight the bubble background
 * switches to an orange or a blue tooltip icon, depending on which data set the point belongs to.
 * The text shows the date label at the entry's x index and the value with three to four decimals.
 * Values from any data set other than index 0 are divided by the divisor before display, so a
 * series scaled to share the chart is shown in its own units.
 */
package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorvano.myfuellog2.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomMarkerViewConsumoDouble extends MarkerView {

    private TextView tvContent;
    private RelativeLayout rrIcona;
    private ArrayList<String> leDate;
    private NumberFormat numberFormat;
    private IconicsDrawable iconaArancio;
    private IconicsDrawable iconaBlu;
    /**
     * Undoes the plotting scale for non-first data sets; with divisore 100, a plotted 650 is shown
     * as 6.5, printed with three decimals as 6.500 in an English locale.
     */
    private double divisore;

    /**
     * arancio and blu are color resource ids, resolved through ContextCompat when the two icons
     * are built.
     */
    public CustomMarkerViewConsumoDouble(Context context, int layoutResource, ArrayList<String> aLeDate, double aDivisore, int arancio, int blu) {
        super(context, layoutResource);

        numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

        tvContent = (TextView) findViewById(R.id.tvContent);
        rrIcona = (RelativeLayout) findViewById(R.id.rr_bolla);
        leDate = aLeDate;
        numberFormat.setMinimumFractionDigits(3);
        numberFormat.setMaximumFractionDigits(4);
        divisore = aDivisore;
        // icona
        iconaArancio = new IconicsDrawable(context).icon("cmd-tooltip").color(ContextCompat.getColor(context, arancio));
        // Both icons are built once here, so refreshContent only swaps the background of the
        // bubble layout.
        iconaBlu = new IconicsDrawable(context).icon("cmd-tooltip").color(ContextCompat.getColor(context, blu));
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        System.out.println("calcola Entry = " + highlight.getDataSetIndex() + " " + highlight.getDataIndex());

        // the second data set is shown divided by divisore
        if (highlight.getDataSetIndex() == 0) {
            // Data set 0 keeps its raw value; every other index takes the divided branch below.
            rrIcona.setBackground(iconaArancio);
            // leDate must hold a label for every x index the chart can highlight; a shorter list
            // makes get throw IndexOutOfBoundsException.
            tvContent.setText(String.format("  %s  \n  %s  ", leDate.get(e.getXIndex()), numberFormat.format(e.getVal())));
        } else {
            rrIcona.setBackground(iconaBlu);
            tvContent.setText(String.format("  %s  \n  %s  ", leDate.get(e.getXIndex()), numberFormat.format(e.getVal() / divisore)));

        }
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
