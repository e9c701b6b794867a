/*
 * Full-screen dialog that plots the active vehicle's odometer readings as a line chart. The
 * vehicle id comes from the "veicoloAttivo" shared preference. rinfrescaGraf loads the vehicle and
 * its mileage records, builds the line data, and then either configures the chart through
 * setupChart or clears it when nothing is plotted. update() runs that same refresh so callers can
 * redraw after the data changes. A share button snapshots the chart area, adds a caption view, and
 * hands the result to TabAdapter for sharing. Theme number 1 selects a dark palette throughout.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DialogChilometraggio extends DialogFragment implements Updateable, OnChartValueSelectedListener {

    private Dialog dialog;
    /**
     * Re-read from preferences on every refresh; an empty string is used when no vehicle is
     * stored.
     */
    private String udid;
    private LineChart lineChart;
    /**
     * X-axis labels from the last refresh, handed to the marker so its popup can look up the date
     * for each entry's x index.
     */
    private ArrayList<String> leDate;
    private ArrayList<Chilometraggio> iChilometri;
    /**
     * Set by rinfrescaGraf and read by setupChart for the legend and by the share handler for the
     * caption, so a refresh must run before either.
     */
    private DbMezzo dbMezzo;

    private CardView laCard;
    /**
     * Used by MyYAxisValueFormatter; it is created in onCreateDialog before the first refresh, so
     * axis labels have a formatter.
     */
    private NumberFormat integerFormat;
    private LinearLayout soloMargine;

    /**
     * Caption layout inflated once and reused for every share.
     */
    private View shareView;
    private ImageButton share;
    private View rootView;

    public void update() {
        // Same refresh as on creation, so external changes to the vehicle or its readings are
        // picked up.
        rinfrescaGraf();
    }

    public static DialogChilometraggio newInstance() {
        return new DialogChilometraggio();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs once the dialog exists, so its window can be stretched to fill the screen both
        // ways; getDialog() is null when the fragment is not shown as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    // ##################### costruttore della view
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // mantiene l'istanza precedente al cambio di configurazione
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);

        builder.setCancelable(true);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // definisco la root view
        rootView = inflater.inflate(R.layout.fragment_graf_chilometraggio, null);

        // No decimals on axis labels: 12345.6 prints as 12,346 in an English locale.
        integerFormat = NumberFormat.getNumberInstance();
        integerFormat.setMaximumFractionDigits(0);
        shareView = inflater.inflate(R.layout.print_share_view, null);
        // Final so the click listener below can capture it.
        final FrameLayout llShareView = (FrameLayout) rootView.findViewById(R.id.share_view);

        share = (ImageButton) rootView.findViewById(R.id.share_button);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the captured area an opaque, theme-matched background; without it the
                // snapshot would keep the transparent backdrop.
                if (MyApplication.getInstance().getNumeroTema() != 1)
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                else
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));

                Bitmap screenshot = TabAdapter.loadBitmapFromView(llShareView, view);

                String subject = getResources().getString(R.string.odo);

                // Caption drawn into the share image: vehicle name and the odometer label.
                String message = String.format(Locale.getDefault(), "%s - %s", dbMezzo.getNome(), subject);

                Bitmap bottomBitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), screenshot, message);

                // The subject line adds the app name in front of the same vehicle and label text.
                TabAdapter.getInstance().shareBitmap(getContext(), bottomBitmap, "share",
                        String.format(Locale.getDefault(), "%s - %s %s", getContext().getString(R.string.app_name), dbMezzo.getNome(), subject),
                        getContext().getResources().getString(R.string.Statistiche), "DialogChilometraggio");

                // Restores transparency so the on-screen look returns after the snapshot.
                llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }
        });

        udid = "";
        udid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("veicoloAttivo", "");


        laCard = (CardView) rootView.findViewById(R.id.la_card);

        lineChart = (LineChart) rootView.findViewById(R.id.line_chart);

        lineChart.setNoDataText(getString(R.string.no_chart_data)); //quando non ci sono dati
        lineChart.setOnChartGestureListener(null);
        // PAINT_INFO is the paint for the no-data message, sized and coloured per theme here.
        Paint p = lineChart.getPaint(Chart.PAINT_INFO);
        p.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        // Must follow the lookups above, since setupChart uses lineChart, laCard and
        // integerFormat.
        rinfrescaGraf();

        builder.setView(rootView);
        // restituisce tutto
        return builder.create();
    }
    // ##################### fine costruttore della view


    private void setupChart(LineChart aLineChart, LineData aData) {
        // -1 is the ARGB int 0xFFFFFFFF, opaque white, so the first data set's circles get white
        // centres; the count check avoids asking for a missing set.
        if (aData.getDataSetCount() > 0)
            ((LineDataSet) aData.getDataSetByIndex(0)).setCircleColorHole(-1);

        // no description text
        aLineChart.setDescription("");

        // enable touch gestures
        aLineChart.setTouchEnabled(true);

        // enable scaling and dragging
        aLineChart.setDragEnabled(true);
        aLineChart.setScaleEnabled(true);

        // Pinch zoom off lets the X and Y axes scale independently.
        aLineChart.setPinchZoom(false);

        if (MyApplication.getInstance().getNumeroTema() != 1) {
            aLineChart.setDrawGridBackground(true);
            aLineChart.setBackgroundColor(Color.WHITE);
                 }

        // Data is set before the axes are tuned, so those settings apply to the range just loaded.
        aLineChart.setData(aData);

        aLineChart.getAxisLeft().setEnabled(true);
        // Extra room as a percentage of the value range: with a range of 1000 km, 200 is added
        // above and 100 below.
        aLineChart.getAxisLeft().setSpaceTop(20f);
        aLineChart.getAxisLeft().setSpaceBottom(10f);
        // Only the left axis carries labels.
        aLineChart.getAxisRight().setEnabled(false);

        XAxis xAxis = aLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_300));
        else
            xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_600));
        xAxis.setDrawAxisLine(true); // linea asse
        xAxis.setDrawGridLines(false);
        aLineChart.getXAxis().setEnabled(true);

        //set the image as background
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            Drawable imageBackground = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_blue_lite);
            laCard.setBackground(imageBackground);
        } else {
            laCard.setBackgroundColor(Color.BLACK);
        }

        // The transparent background overrides the white set above for the light theme, letting
        // laCard's gradient or black fill show through.
        aLineChart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        aLineChart.setDrawBorders(false);
        aLineChart.setBorderColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));

        int[] col = {ContextCompat.getColor(getContext(), R.color.deep_purple_900)};

        Legend l = aLineChart.getLegend();
        l.setEnabled(true);
        l.setTextSize(18f);
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        // Distance unit 2 labels the series in hours instead of odometer distance; the custom
        // legend has one entry in a single colour.
        if (dbMezzo.getUnitaDistanza() == 2)
            l.setCustom(col, new String[]{getResources().getString(R.string.time_hours)});
        else
            l.setCustom(col, new String[]{getResources().getString(R.string.odo)});
        l.setXOffset(30f);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            l.setTextColor(Color.WHITE);

        aLineChart.setDrawGridBackground(true);
        aLineChart.setGridBackgroundColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), android.R.color.transparent));
        aLineChart.setOnChartValueSelectedListener(this);

        // A new marker is built on each setup, so the popup uses the label list from this refresh
        // rather than an earlier one.
        CustomMarkerViewChilometri mv = new CustomMarkerViewChilometri(getActivity(), R.layout.tv_content_view_consumo, leDate);

        // set the marker to the chart
        aLineChart.setMarkerView(mv);

        l.setForm(Legend.LegendForm.CIRCLE);

        YAxis yAxis = aLineChart.getAxisLeft();
        // Y labels go through integerFormat, so they never show decimals.
        yAxis.setValueFormatter(new MyYAxisValueFormatter());

        if (MyApplication.getInstance().getNumeroTema() == 1)
            yAxis.setTextColor(Color.LTGRAY);

        // Forces a redraw with the new data and styling.
        aLineChart.invalidate();
    }

    public void rinfrescaGraf() {
        udid = "";
        // Read again so a change of active vehicle since creation is reflected.
        udid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("veicoloAttivo", "");

        // catturo il mezzo in elaborazione.
        dbMezzo = new SqlMezzo().getMezzo(udid);
        // Mileage records for this vehicle; GenerateData turns them into a single line series.
        iChilometri = new SqlRif().getChilometraggio(0, udid);
        // viene elaborata la lista oggettone chilometraggio
        LineData dati = new GenerateData().generateDataLineOdo(getContext(), 1, dbMezzo, true, iChilometri);
        // le date servono dopo per l'overlay.
        leDate = (ArrayList<String>) dati.getXVals();

        // With no data sets, clear() removes any earlier plot and the chart shows the no-data text
        // set in onCreateDialog.
        if (dati.getDataSetCount() > 0)
            setupChart(lineChart, dati);
        else {
            // ci puo' essere una precedente elaborazione su questa chart
            lineChart.clear();
            lineChart.invalidate();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

        // A selection without an entry is ignored; otherwise the value is only logged.
        if (e == null)
            return;

        Log.i("VAL SELECTED",
                "Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
                        + ", DataSet index: " + dataSetIndex);

    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inner class so it can reach the enclosing dialog's integerFormat.
     */
    public class MyYAxisValueFormatter implements YAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {

            // "value" represents the position of the label on the axis (y-axis)
            return integerFormat.format(value);
        }
    }

}
