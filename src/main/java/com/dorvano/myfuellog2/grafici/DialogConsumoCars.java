/*
 * Shows a full-screen dialog that charts data for a chosen subset of the user's vehicles. In mode
 * 4 it draws monthly expenses as a bar chart, and in any other mode it draws consumption as a line
 * chart. The mode sits in the static currentGraf field, so every instance shares it; newInstance
 * sets it, and the saved-state bundle restores it. onCreateDialog inflates the layout, loads the
 * vehicles, builds the selection state and wires a multi-choice picker. Each change to the
 * selection calls rinfrescaGraf, which hides the unused chart, gets data from GenerateData, and
 * then either styles the chart or clears it.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.SpesaMese;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DialogConsumoCars extends DialogFragment implements Updateable, OnChartValueSelectedListener {


    /**
     * Chart mode shared by every instance: 0 is mapped to GRAF_CONSUMO in onCreateDialog, 4
     * selects the monthly bar chart, and any other value selects the consumption line chart.
     */
    private static int currentGraf = 1;
    private static final int GRAF_CONSUMO = 2;
    private BarChart barChart;
    private LineChart lineChart;
    private Dialog dialog;
    private View rootView;
    private CardView laCard;
    /**
     * Locale-dependent formatter with at most three fraction digits, created in onCreateDialog and
     * used by MyYAxisValueFormatter; for example, 12.3456 formats as 12.346 in an English locale.
     */
    private NumberFormat doubleThreeDigits;
    /**
     * X-axis labels of the last line data; rinfrescaGraf assigns them before setupChart passes
     * them to the marker view, so the marker shows the current labels.
     */
    private ArrayList<String> leDate;
    private ArrayList<SpesaMese> carMesi;
    private ArrayList<DbMezzo> iMezzi;
    /**
     * Vehicles currently charted; null only before the first onCreateDialog, which is how a
     * retained instance is told apart from a new one.
     */
    private ArrayList<DbMezzo> mezziScelti;
    /**
     * Positions in iMezzi of the vehicles in mezziScelti, used to pre-check entries in the picker;
     * both are rebuilt together on every selection.
     */
    private Integer[] selezionati;

    /**
     * Redraws the chart for the current mode and vehicle selection when an outside caller asks for
     * it.
     */
    @Override
    public void update() {
        rinfrescaAuto();
        rinfrescaGraf();
    }

    public class MyYAxisValueFormatter implements YAxisValueFormatter {


        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return currentGraf == GRAF_CONSUMO ? doubleThreeDigits.format(value) : doubleThreeDigits.format(value); //usato stesso formato entrambe
        }


    }

    /**
     * The mode is written to the static field rather than to the fragment arguments, so it also
     * applies to any instance shown later until it is changed again.
     */
    public static DialogConsumoCars newInstance(int laPagina) {
        DialogConsumoCars f = new DialogConsumoCars();

        currentGraf = laPagina; // GRAF_CONSUMO per i consumi, 4 per le spese mensili
        System.out.println("DialogConsumoCars " + laPagina);
        return f;
    }

    /**
     * Stretches the dialog window to fill the screen in both directions; the null check covers the
     * case where no dialog exists for this fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (dialog != null) {
            dialog.getWindow().setLayout(width, height);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned here is not the one shown; only the AlertDialog built below is
        // returned.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Keeps this instance across configuration changes, so mezziScelti and selezionati survive
        // and primaVolta is false on the next onCreateDialog.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            // A saved mode overrides the static value, falling back to the current value if the
            // key is missing.
            currentGraf = savedInstanceState.getInt("currentGraf", currentGraf);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);
        builder.setCancelable(true);

        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_graf_cars_consumo, null);

        doubleThreeDigits = NumberFormat.getNumberInstance();
        doubleThreeDigits.setMaximumFractionDigits(3);

        NumberFormat numeroDueCifre = NumberFormat.getNumberInstance();
        numeroDueCifre.setMaximumFractionDigits(2);

        NumberFormat numeroUnaCifra = NumberFormat.getNumberInstance();
        numeroUnaCifra.setMaximumFractionDigits(1);
        numeroUnaCifra.setMinimumFractionDigits(1);

        final SqlMezzo laListaMezzi = new SqlMezzo();

        iMezzi = laListaMezzi.getAllMezzi(false, true);


        laCard = (CardView) rootView.findViewById(R.id.la_card);
        // Theme 1 takes dark backgrounds and light text throughout this class, so here the card is
        // left transparent.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            laCard.setCardBackgroundColor(Color.TRANSPARENT);
        }


        lineChart = (LineChart) rootView.findViewById(R.id.line_chart);
        barChart = (BarChart) rootView.findViewById(R.id.bar_chart);
        // Text and paint shown by a chart that has no data, which is what rinfrescaGraf leaves
        // when clear() is called.
        barChart.setNoDataText(getString(R.string.no_chart_data));
        Paint paint3 = barChart.getPaint(Chart.PAINT_INFO);
        paint3.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            paint3.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        } else {
            paint3.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }
        lineChart.setNoDataText(getString(R.string.no_chart_data));
        lineChart.setOnChartGestureListener(null);
        Paint paint2 = lineChart.getPaint(Chart.PAINT_INFO);
        paint2.setTextSize(getResources().getDimension(R.dimen.no_chart_data));

        if (MyApplication.getInstance().getNumeroTema() == 1) {
            paint2.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        } else {
            paint2.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }

        // A mode of 0 means none was given, so the consumption line chart is drawn.
        if (currentGraf == 0)
            currentGraf = GRAF_CONSUMO;


        Button vaiAlMezzo = (Button) rootView.findViewById(R.id.bottone_scegli_veicoli);
        // On a retained instance the previous choice is kept; otherwise every vehicle starts
        // selected.
        final boolean primaVolta = mezziScelti == null;
        if (primaVolta)
            mezziScelti = new ArrayList<>(iMezzi.size());
        final ArrayList<String> iVeicoli = new ArrayList<>(10);


        if (primaVolta)
            selezionati = new Integer[iMezzi.size()];
        int i = 0;
        // Names are added in iMezzi order, so picker index i always refers to iMezzi.get(i); on
        // the first run with three vehicles, selezionati becomes {0, 1, 2}.
        for (DbMezzo temp :iMezzi)
         {
            iVeicoli.add(temp.getNome());
            if (primaVolta) {
                mezziScelti.add(temp);
                selezionati[i] = i ;
            }
            i++;
        }


        vaiAlMezzo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(DialogConsumoCars.this.getActivity())
                        .items(iVeicoli)
                        .itemsCallbackMultiChoice(selezionati, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // nessuna selezione: si torna a mostrare tutti i mezzi
                                if (which.length == 0) {
                                    // The rebuilt selection matches the first-run state: every
                                    // vehicle, with indices 0 to n-1.
                                    selezionati = new Integer[iMezzi.size()] ;
                                    mezziScelti.clear() ;
                                    int i = 0 ;
                                    for ( DbMezzo temp : iMezzi) {
                                        mezziScelti.add(temp) ;
                                        selezionati[i] = i ;
                                        i++ ;
                                    }
                                    rinfrescaGraf() ;
                                    return false;
                                }
                                // which holds the checked picker indices, which are also iMezzi
                                // positions; for example, {0, 2} charts the first and third
                                // vehicles.
                                mezziScelti.clear() ;
                                for (int i = 0; i < which.length; i++) {
                                    mezziScelti.add(iMezzi.get(which[i]));
                                }

                                rinfrescaGraf() ;
                                // Stored after the redraw so that reopening the picker shows the
                                // same checks.
                                selezionati = which ;
                                return true;
                            }
                        })
                        .positiveText(getResources().getString(R.string.choose))
                        .show();
            }
        });


        builder.setView(rootView);

        // The charts already live in rootView, so they can be filled before the dialog is created
        // and shown.
        rinfrescaGraf();
        return builder.create();
    }


    /**
     * Styles the consumption line chart and attaches data; the title pairs the distance unit used
     * by most loaded vehicles with the currency symbol.
     */
    private void setupChart(LineChart chart, LineData data, int color) {
        System.out.println("Questo setup chart");
        int contaDue = 0 ;
        int contaUno=  0 ;
        // Unit code 0 is counted in contaUno and every other code in contaDue.
        for (DbMezzo elementoMezzo : iMezzi) {
            if (elementoMezzo.getUnitaDistanza() == 0) {
                contaUno++  ;
            } else {
                contaDue++ ;
            }
        }



        // indice dell'unita di distanza piu usata tra i mezzi
        int uniDista = 1 ;
        // Index 1 is chosen only on a strict majority, so a tie picks 0; for example, two vehicles
        // of each kind give contaDue 2, which is not greater than 2, so index 0.
        if (contaDue > contaUno) uniDista = 1 ;
        else uniDista = 0 ;
        chart.setDescription(String.format("%s/%s", getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[uniDista],TabAdapter.getInstance().getSimboloCurrency())) ;
        chart.setDrawGridBackground(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);


        if (MyApplication.getInstance().getNumeroTema() == 1) {
            chart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
        } else {
            chart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }

        chart.setData(data);


        // get the legend (only possible after setting data)
        Legend l = chart.getLegend();

        l.setEnabled(true);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            l.setTextColor(Color.LTGRAY);
        }
        chart.getAxisLeft().setEnabled(true);
        chart.getAxisLeft().setDrawGridLines(false);
        // About five labels are shown, and the count is not forced.
        chart.getAxisLeft().setLabelCount(5, false);
        // Space is left above and below the data, as a percentage of the axis range, so points do
        // not touch the edges.
        chart.getAxisLeft().setSpaceTop(20f);
        chart.getAxisLeft().setSpaceBottom(10f);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            chart.getAxisLeft().setTextColor(Color.LTGRAY);
        }

        chart.getAxisRight().setEnabled(false);


        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        chart.getXAxis().setEnabled(true);

        chart.setDrawBorders(false);
        chart.setBorderColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
        chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);

        chart.getLegend().setWordWrapEnabled(true);

        // Only themes other than 1 get a light grey plot area.
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            chart.setDrawGridBackground(true);
            chart.setGridBackgroundColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_200));
        }


        // A selected value is only logged by onValueSelected below.
        chart.setOnChartValueSelectedListener(this);
        // The marker is built from leDate, so leDate must already hold the labels for this data.
        chart.setMarkerView(new CustomMarkerViewChilometri(getActivity(), R.layout.tv_content_view_consumo, leDate));
        l.setForm(Legend.LegendForm.CIRCLE);

        Paint paint = chart.getPaint(Chart.PAINT_DESCRIPTION);
        paint.setTextSize(getResources().getDimension(R.dimen.title_graf_size));
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_700));
        paint.setTextAlign(Paint.Align.CENTER);
        // Centered alignment places the title at the position given by the dimension resources.
        chart.setDescriptionPosition((int) getResources().getDimension(R.dimen.graf_title_x), (int) getResources().getDimension(R.dimen.graf_title_y));
        chart.invalidate();
    }


    /**
     * Rebuilds the active chart from the database for mezziScelti and the current mode, and hides
     * the other chart, because both share the same card.
     */
    public void rinfrescaGraf() {


        SqlRif laListaRif = new SqlRif();
        GenerateData gestData = new GenerateData();

        if (currentGraf == 4) {

            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
            // Monthly expense bars for the selected vehicles only.
            BarData lable = gestData.generateDataBarMensiliCars(getContext(), mezziScelti) ;


            if (lable.getDataSetCount() > 0) {
                mettiBarMensili(barChart, lable);
            } else {
                // With no data sets, the chart is cleared so that its no-data text is drawn
                // instead of stale bars.
                barChart.clear();
                barChart.invalidate();
            }

        } else {
            // Consumption records for the selected vehicles; they are passed to the line data
            // generator below.
            carMesi = laListaRif.getAllCarConsumi(false, mezziScelti) ;
            System.out.println("carmesi " + carMesi.size());
            lineChart.setVisibility(View.VISIBLE) ;
            barChart.setVisibility(View.GONE) ;




                LineData sfondoLinea = gestData.generateDataLineAllCarConsumo(getContext(), false, carMesi, mezziScelti);
                leDate = (ArrayList<String>) sfondoLinea.getXVals();
            // An empty result clears the line chart and skips setupChart.
            if (sfondoLinea.getDataSetCount() > 0) {
                setupChart(lineChart, sfondoLinea, 1);
            } else {
                lineChart.clear();
                lineChart.invalidate();
            }

        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the chart again once the view exists, using the same mode and selection as the
        // draw in onCreateDialog.
        rinfrescaGraf();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void rinfrescaAuto() {

    }

    /**
     * Styles the monthly expense bar chart: the left axis shows whole numbers from zero, the right
     * axis is hidden, and taps and drags do not highlight bars.
     */
    private void mettiBarMensili(final BarChart chart, BarData lable) {
        // The integer formatter rounds axis values; for example, 1234.6 shows as 1,235 in an
        // English locale.
        final NumberFormat formato = NumberFormat.getIntegerInstance();
        chart.setDescription("");

        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);

        chart.setTouchEnabled(true);


        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            xAxis.setTextColor(Color.LTGRAY);
        }


        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setLabelCount(5, false);
        leftAxis.setSpaceTop(30f);

        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return formato.format(value);
            }
        });

        // Expenses are plotted from a zero baseline, so bar heights stay comparable.
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(false);


        if (MyApplication.getInstance().getNumeroTema() == 1) {
            leftAxis.setTextColor(Color.LTGRAY);
        }


        YAxis rightAxis = chart.getAxisRight();

        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(30f);
        rightAxis.setEnabled(false);

        chart.setData(lable);

        chart.setDescription("");
        chart.getLegend().setEnabled(true);

        chart.setDrawGridBackground(false);

        chart.setHighlightPerDragEnabled(false);
        chart.setDrawBarShadow(false);

        // Unlike the line chart, bars cannot be selected, so onValueSelected is not reached from
        // this chart.
        chart.setHighlightPerTapEnabled(false);

        chart.setDrawValueAboveBar(false);
        chart.setOnChartGestureListener(null);

        ArrayList<Integer> listaColori = new ArrayList<>(1);

        listaColori.add(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        listaColori.set(0, Color.argb(0, 64, 89, 128));

        chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        chart.getLegend().setWordWrapEnabled(true);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            chart.getLegend().setTextColor(Color.LTGRAY);
        }

        // This sets the card background each time the bar chart is drawn, black for theme 1 and
        // light grey otherwise.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            laCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            laCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_100));
        }


        // This final description replaces the empty ones set earlier in the method, so the bar
        // chart is titled with the expenses string.
        chart.setDescription(getResources().getString(R.string.expenses));

        Paint paint = chart.getPaint(Chart.PAINT_DESCRIPTION);
        paint.setTextSize(getResources().getDimension(R.dimen.title_graf_size));
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_700));
        paint.setTextAlign(Paint.Align.CENTER);
        chart.setDescriptionPosition((int) getResources().getDimension(R.dimen.graf_title_x), (int) getResources().getDimension(R.dimen.graf_title_y));
        chart.invalidate();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreateDialog can restore the mode after the activity is recreated.
        outState.putInt("currentGraf", currentGraf);
    }


    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // The chart library may report a null entry; such calls are ignored.
        if (e == null)
            return;

        Log.i("VAL SELECTED",
                "Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
                        + ", DataSet index: " + dataSetIndex);

    }


    @Override
    public void onNothingSelected() {

    }


}
