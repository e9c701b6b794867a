package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Marker popup for the odometer chart: the date label above the formatted value, centred over the
 * touched point.
 */
public class CustomMarkerViewChilometri extends MarkerView {

  private TextView tvContent;
  private ArrayList<String> leDate;

  private NumberFormat numberFormat;


  public CustomMarkerViewChilometri(Context context, int layoutResource, ArrayList<String> aLeDate) {
    super(context, layoutResource);

    numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());


    tvContent = (TextView) findViewById(R.id.tvContent);
    // Theme number 1 gets white text. Other themes keep the layout's colour.
    if(MyApplication.getInstance().getNumeroTema() == 1)
      tvContent.setTextColor(Color.WHITE);
    leDate = aLeDate;
    // A zero minimum leaves whole readings bare, e.g. 12345 shows as 12,345 in an English locale.
    // Fractions still show up to the default maximum digits.
    numberFormat.setMinimumFractionDigits(0);
  }

  // callbacks every time the MarkerView is redrawn, can be used to update the
  // content (user-interface)
  @Override
  public void refreshContent(Entry e, Highlight highlight) {
    // leDate must hold a label for every x index the chart can highlight, or get throws
    // IndexOutOfBoundsException.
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
