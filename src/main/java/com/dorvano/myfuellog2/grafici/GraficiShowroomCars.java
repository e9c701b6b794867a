/*
 * Builds three summary charts over the vehicles in the database: a line chart fed with per-month
 * records, a monthly bar chart labelled as expenses, and a pie of total spend per distance unit
 * for each vehicle. onCreateView inflates the layout, pushes the scroll view below the toolbar and
 * makes each card open a detail dialog. onViewCreated and the public rinfresca both read the
 * active vehicle id from the default shared preferences and then call rinfrescaGrafici, which
 * queries the database and hands each result to one styling method per chart. The vehicle list is
 * shared state: rinfrescaGrafici loads it before setupChartAll counts its distance units. Theme
 * number 1 turns the cards transparent and the chart text light grey throughout.
 */
package com.dorvano.myfuellog2.grafici;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.SpesaMese;
import com.dorvano.myfuellog2.oggetti.SpeseGeneraliMezzo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The chart and card fields are set in onCreateView and stay null until it runs, so every refresh
 * needs the view to exist first.
 */
public class GraficiShowroomCars extends Fragment {
    private LineChart allCarChart;
    private CardView cardAllCar;
    /**
     * Holds the "veicoloAttivo" preference, or an empty string when that key is missing; it is
     * reread on each refresh.
     */
    private String udid;
    private BarChart allCarBar;
    private CardView cardAllCarBar;
    private PieChart allCarPie;
    private CardView cardAllCarPie;
    private ScrollView layoutPrincipale;

    /**
     * Month records from SqlRif.getAllCarConsumi, passed to the line chart generator; a new list
     * replaces the old one on each refresh.
     */
    private ArrayList<SpesaMese> carMesi;
    /**
     * Loaded at the start of rinfrescaGrafici and read by both data generators and by
     * setupChartAll, so it must be filled before any of them runs.
     */
    private ArrayList<DbMezzo> iMezzi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_graf_showroom_cars, container, false);
        layoutPrincipale = (ScrollView) rootView.findViewById(R.id.linear_layout_principale);
        // The cast assumes the scroll view's parent is a LinearLayout; any other parent type makes
        // it throw ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPrincipale.getLayoutParams();
        int[] runtime = MainActivity.aggiustaToolBar(getActivity());
        // The margin changes only when the first returned value is positive, and it is the sum of
        // both values, so 56 and 24 give a top margin of 80.
        if (runtime[0] > 0) {
            params.topMargin = runtime[0] + runtime[1];
            layoutPrincipale.setLayoutParams(params);
        }
        allCarChart = (LineChart) rootView.findViewById(R.id.all_cars_chart);
        cardAllCar = (CardView) rootView.findViewById(R.id.card_all_cars);
        allCarBar = (BarChart) rootView.findViewById(R.id.mensile_chart);
        cardAllCarBar = (CardView) rootView.findViewById(R.id.card_mensile);
        allCarPie = (PieChart) rootView.findViewById(R.id.pie_chart);
        cardAllCarPie = (CardView) rootView.findViewById(R.id.card_pie);

        // Each card listener first calls attendi1secondo on its own card, then shows a dialog; the
        // bar card and the line card both use the tag "dialogChilometraggio" and differ only in
        // the number passed to newInstance.
        cardAllCarBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabAdapter.getInstance().attendi1secondo(cardAllCarBar);
                DialogConsumoCars dialog = DialogConsumoCars.newInstance(4);
                dialog.show(getFragmentManager(), "dialogChilometraggio");
            }
        });
        cardAllCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabAdapter.getInstance().attendi1secondo(cardAllCar);
                DialogConsumoCars dialog = DialogConsumoCars.newInstance(2);
                dialog.show(getFragmentManager(), "dialogChilometraggio");
            }
        });
        // The pie card opens a different dialog class, which is created without arguments.
        cardAllCarPie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabAdapter.getInstance().attendi1secondo(cardAllCarPie);
                DialogSpeseKmCars dialog = DialogSpeseKmCars.newInstance();
                dialog.show(getFragmentManager(), "dialogKmCars");
            }
        });

        // Only theme 1 clears the card backgrounds; for other themes the styling methods later
        // paint the cards grey.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            cardAllCar.setCardBackgroundColor(Color.TRANSPARENT);
            cardAllCarBar.setCardBackgroundColor(Color.TRANSPARENT);
            cardAllCarPie.setCardBackgroundColor(Color.TRANSPARENT);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The field is reset before the read, and the empty default keeps it from being null when
        // no vehicle is stored.
        udid = "";
        SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = shpref.getString("veicoloAttivo", "");
        // Runs here rather than in onCreateView so the charts already exist when they are filled.
        rinfrescaGrafici();
    }

    /**
     * Repeats the onViewCreated steps so callers outside the fragment can reload every chart; it
     * needs an attached activity and a created view.
     */
    public void rinfresca() {
        udid = "";
        SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = shpref.getString("veicoloAttivo", "");
        rinfrescaGrafici();
    }

    private void rinfrescaGrafici() {
        //faccio la lista di tutti i mezzi per sapere quanti sono gli unitaDistanza (miglia e kilometri)
        SqlMezzo mezz = new SqlMezzo();
        iMezzi = mezz.getAllMezzi(false, true);

        //prendo il numero dei mesi
        SqlRif tabRif = new SqlRif();
        // The line chart is built from this list together with the vehicle list loaded just before
        // it.
        carMesi = tabRif.getAllCarConsumi(false, null);

        //poi scrivo il chart con tutti quei mesi
        GenerateData data = new GenerateData();
        //faccio la linea con i dati

        Paint p = allCarChart.getPaint(Chart.PAINT_INFO);
        //modifica del no data text
        allCarChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50)); //bianco
        } else {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }

        LineData dataLine;
        dataLine = data.generateDataLineAllCarConsumo(getContext(), false, carMesi, iMezzi);
        // With no data sets the chart is cleared, so data left from an earlier refresh disappears,
        // and invalidate redraws it with the no-data text.
        if (dataLine.getDataSetCount() > 0) {
            setupChartAll(allCarChart, dataLine, cardAllCar);
        } else {
            allCarChart.clear();
            allCarChart.invalidate();
        }

        //grafico del mensile
        p = allCarBar.getPaint(Chart.PAINT_INFO);
        allCarBar.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50)); //bianco
        } else {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }

        BarData dataBar;
        // The bar data comes only from the vehicle list; the month records play no part in it.
        dataBar = data.generateDataBarMensiliCars(getContext(), iMezzi);
        if (dataBar.getDataSetCount() > 0) {
            mettiBarMensili(allCarBar, cardAllCarBar, dataBar);
        } else {
            allCarBar.clear();
            allCarBar.invalidate();
        }

        /// sottoscrivo grafico a torta
        p = allCarPie.getPaint(Chart.PAINT_INFO);
        //modifica del no data text
        allCarPie.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50)); //bianco
        } else {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }
        SqlManutenzione spese = new SqlManutenzione();
        ArrayList<SpeseGeneraliMezzo> mezziSpese = spese.getAllSpeseMezzi();
        // The pie is built only when the query returns at least one row; otherwise it is cleared
        // the same way as the other charts.
        if (mezziSpese.size() > 0) {
            setDataPie(mezziSpese);
        } else {
            allCarPie.clear();
            allCarPie.invalidate();
        }
    }

    /**
     * Styles the line chart and sets its data; description, legend and axes are configured after
     * setData, and the closing invalidate draws the result.
     */
    private void setupChartAll(LineChart chart, LineData data, CardView card) {
        //faccio la verifica di quanti sono i chilometri e quante le miglia
        int miglia = 0;
        int chilometri = 0;
        // Each vehicle counts once, so the tally covers the whole list and not only the active
        // vehicle.
        for (DbMezzo ele : iMezzi) {
            if (ele.getUnitaDistanza() == 0) chilometri++;
            else miglia++;
        }
        int y = 0;
        // A unit of 0 counts as kilometres and any other value as miles. The majority picks the
        // index into distance_unit_abbrev. For example, 3 km vehicles and 1 mile vehicle give
        // index 0, 1 km vehicle and 3 mile vehicles give index 1, and a tie keeps index 0.
        if (miglia > chilometri) y = 1;
        // The description is the chosen unit abbreviation, a slash and the currency symbol from
        // TabAdapter.
        chart.setDescription(String.format("%s/%s", getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[y], (TabAdapter.getInstance()).getSimboloCurrency()));
        //rendo invisibile la sfondo originario
        chart.setDrawGridBackground(false);
        // With touch disabled the chart ignores gestures, so the drag, scale and pinch settings
        // below only matter if touch is switched on again.
        chart.setTouchEnabled(false);
        //attivo il drag
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        //attivo il pinch zoom
        chart.setPinchZoom(true);

        chart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        chart.setData(data);
        //recupero la legenda
        Legend l = chart.getLegend();
        l.setEnabled(true);

        //modifico asse di sx
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(false);
        // Passing false asks for about five labels instead of exactly five, letting the library
        // round the steps.
        leftAxis.setLabelCount(5, false);
        //spazio sopra e sotto
        leftAxis.setSpaceTop(20f);
        leftAxis.setSpaceBottom(10f);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            //rendo poco visibili le scritte delle fasce a sx
            leftAxis.setTextColor(Color.LTGRAY);
        }
        //disabilito asse dx
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        //modifico il comportamento di asse bottom
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.green_600)); //bellissimo verde
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        chart.getXAxis().setEnabled(true);

        //disabilito il bordo che delimita il grafico
        chart.setDrawBorders(false);
        chart.setBorderColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));

        //posiziono la legenda
        chart.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART);
        chart.getLegend().setWordWrapEnabled(true);
        // Only non-1 themes draw the grid background, so the colour set just after is visible only
        // for those themes.
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            //assegno il colore di sfondo al grafico
            chart.setDrawGridBackground(true);
        }
        chart.setGridBackgroundColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.blue_grey_50));
        //recupero il paint per fissare la dimensione di default dei paint
        Paint mInfoPaint = chart.getPaint(Chart.PAINT_DESCRIPTION);
        mInfoPaint.setTextSize(getResources().getDimension(R.dimen.title_graf_size));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            mInfoPaint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_200));
        } else {
            mInfoPaint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_700));
        }
        mInfoPaint.setTextAlign(Paint.Align.LEFT);
        // This chart takes its x offset from graf_show_x1, whereas the bar chart uses graf_show_x;
        // both share graf_show_y.
        chart.setDescriptionPosition((int) getResources().getDimension(R.dimen.graf_show_x1), (int) getResources().getDimension(R.dimen.graf_show_y));
        l.setForm(Legend.LegendForm.CIRCLE);
        // Non-1 themes get a grey card, and theme 1 keeps the transparent card but gets light grey
        // legend text.
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_50));
        } else l.setTextColor(Color.LTGRAY);
        chart.invalidate();
    }

    /**
     * Styles the bar chart and sets its data; the description is set three times, and only the
     * last call, with the expenses string, remains.
     */
    private void mettiBarMensili(BarChart chart, CardView card, BarData data) {
        // Axis labels use the default locale's integer format, so 1234.6 shows as 1,235 in an
        // English locale.
        final NumberFormat nfR = NumberFormat.getIntegerInstance();
        //rimuovo la descrizione
        chart.setDescription("");
        // rendo invisibile il grigio nel grafico
        chart.setDrawGridBackground(false);
        // rendo invisibili l'ombreggiatura
        chart.setDrawBarShadow(false);
        //rendo non toccabile valore
        chart.setTouchEnabled(false);

        //metto in basso l'oggetto X
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //nascondo le linee
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            xAxis.setTextColor(Color.LTGRAY);

        // configurazione dell'asse Y
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(5, false);
        leftAxis.setSpaceTop(30f);
        // Every left axis label goes through the integer formatter, dropping the decimals the
        // library would otherwise show.
        leftAxis.setValueFormatter(new YAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, YAxis arg1) {
                return nfR.format(value);
            }

        });
        // Fixing the minimum at zero makes each bar start from the baseline even when all values
        // are large.
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(false);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            leftAxis.setTextColor(Color.LTGRAY);
        }

        //disabilito l'asse dx
        YAxis rightAxis = chart.getAxisRight();
        // The right axis is set up like the left one but then disabled, so it draws nothing.
        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(30f);
        rightAxis.setEnabled(false);

        // Data is set before the legend and description are styled, and invalidate at the end
        // draws the finished chart.
        chart.setData(data);
        //config del grafico

        chart.setDescription("");
        chart.getLegend().setEnabled(true);
        // rendo invisibile il grigio nel grafico
        chart.setDrawGridBackground(false);
        //non rendere selezione non toccando punti
        chart.setHighlightPerDragEnabled(false);
        // rendo invisibili l'ombreggiatura
        chart.setDrawBarShadow(false);
        // With both highlight modes off and touch disabled, taps cannot select a bar.
        chart.setHighlightPerTapEnabled(false);
        //valori dentro le barre
        chart.setDrawValueAboveBar(false);
        // A null listener means no gesture callback is registered on this chart.
        chart.setOnChartGestureListener(null);

        ArrayList<Integer> colors = new ArrayList<>(1);
        colors.add(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        int colorGoodExtraLegend = Color.argb(0, 64, 89, 128);

        //posiziono la legenda
        Legend l = chart.getLegend();
        // The legend sits under the chart on the left and wraps when its entries exceed the width.
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setWordWrapEnabled(true);
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            //assegno il colore di sfondo al grafico
            card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_100));
        } else l.setTextColor(Color.LTGRAY);

        //metto la descrizione
        chart.setDescription(getResources().getString(R.string.expenses));
        Paint mInfoPaint = chart.getPaint(Chart.PAINT_DESCRIPTION);
        mInfoPaint.setTextSize(getResources().getDimension(R.dimen.title_graf_size));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            mInfoPaint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_200));
        } else {
            mInfoPaint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_700));
        }
        mInfoPaint.setTextAlign(Paint.Align.LEFT);
        // The description is placed with graf_show_x and graf_show_y, converted from the dimension
        // resources to whole pixels.
        chart.setDescriptionPosition((int) getResources().getDimension(R.dimen.graf_show_x), (int) getResources().getDimension(R.dimen.graf_show_y));
        chart.invalidate();
    }

    /***
     * faccio il grafico a torta con la spesa per unita di distanza di ciascun mezzo
     *
     */

    private void setDataPie(ArrayList<SpeseGeneraliMezzo> mezzi) {
        //fisso la spesa di ciascun mezzo in base ai km, come consumo
        for (SpeseGeneraliMezzo o : mezzi) {
            // Spend per distance unit is other costs plus fuel divided by total distance, so 120
            // plus 380 over 2000 gives 0.25; a total of zero yields Infinity, or NaN when the
            // costs are zero too.
            double conta = o.getSpesaAltro() + o.getSpesaCarburante();
            conta = conta / o.getTotKm();
            o.setSpesaConsiderata(conta);
        }
        //ordino per numero decrescente l'array
        mezzi = ordinaSpese(mezzi);
        //ora estraggo i dati
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        ArrayList<Entry> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();
        float val;
        int conta = 0;
        int base = 0;
        for (SpeseGeneraliMezzo ele : mezzi) {
            // The same ratio is computed again and narrowed to float for the chart entry.
            val = (float) ((ele.getSpesaCarburante() + ele.getSpesaAltro()) / ele.getTotKm());
            // The running counter is the entry's x index, which pairs it with the label added at
            // the same position in xValues.
            yValues.add(new Entry(val, conta));

            // Labels join the formatted ratio and the vehicle name, which StringUtils.abbreviate
            // shortens to at most 20 characters ending in "...", so a 25-character name keeps its
            // first 17.
            xValues.add(nf.format(val) + " " + StringUtils.abbreviate(ele.getNomeMezzo(), 20));
            conta++;
            // After the loop this holds the distance unit of the last vehicle in sorted order, the
            // one with the lowest ratio, and it chooses the unit in the description.
            base = ele.getUnitaDistanza();
        }
        PieDataSet dataSet = new PieDataSet(yValues, "");
        dataSet.setSliceSpace(0f);
        // The selection shift is the distance in dp a highlighted slice moves outward.
        dataSet.setSelectionShift(5f);  // press slice a bit for selection
        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>();
        // The palettes are joined into one list, and the library starts again from the first
        // colour when there are more slices than colours.
        for (int c : ColorTemplate.COLORFUL_COLORS) colors.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS) colors.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS) colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS) colors.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS) colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        // The labels list becomes the legend text, since slice text and values are turned off
        // further down.
        PieData torta1 = new PieData(xValues, dataSet);
        torta1.setValueFormatter(new PercentFormatter());
        torta1.setValueTextSize(11f);
        torta1.setValueTextColor(Color.WHITE);
        // With value drawing off, the percent formatter, text size and colour set above are not
        // shown on the slices.
        torta1.setDrawValues(false);
        allCarPie.setData(torta1);
        allCarPie.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        allCarPie.getLegend().setWordWrapEnabled(true);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            allCarPie.getLegend().setTextColor(Color.LTGRAY);

        // Slice labels are hidden, so each vehicle's name and ratio appear only in the legend.
        allCarPie.setDrawSliceText(false);
        //togliere il grigio sotto la torta
        allCarPie.setHoleColor(Color.TRANSPARENT);
        allCarPie.setTransparentCircleColor(Color.DKGRAY);
        allCarPie.setTransparentCircleAlpha(30);
        // A unit of 0 picks the first abbreviation; the unit value is used directly as the array
        // index.
        String unita = getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[base];
        // The description reads currency symbol, slash, unit abbreviation, then the with_expenses
        // string in parentheses.
        allCarPie.setDescription(String.format("%s/%s (%s)", (TabAdapter.getInstance()).getSimboloCurrency(), unita, getContext().getResources().getString(R.string.with_expenses)));

        Paint mInfoPaint = allCarPie.getPaint(Chart.PAINT_DESCRIPTION);
        mInfoPaint.setTextSize(getResources().getDimension(R.dimen.title_graf_size));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            mInfoPaint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_200));
        } else {
            mInfoPaint.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_700));
        }
        mInfoPaint.setTextAlign(Paint.Align.LEFT);
        // The description's y position is the title text size plus 2, rounded, so a size of 40.0
        // gives 42 and puts the baseline just under the top edge.
        int densityDpi = Math.round(getResources().getDimension(R.dimen.title_graf_size) + 2f);
        allCarPie.setDescriptionPosition(2, densityDpi);
        allCarPie.setTouchEnabled(false);
        // The extra top offset makes room for the description drawn near the top edge.
        allCarPie.setExtraTopOffset(8f);
        allCarPie.invalidate();
        return;
    }


    /**
     * Sorts the given list in place by the stored ratio, largest first, and returns that same
     * list; Collections.sort is stable, so ties keep their query order, and NaN fails both tests
     * and compares as equal.
     */
    private ArrayList<SpeseGeneraliMezzo> ordinaSpese(ArrayList<SpeseGeneraliMezzo> sped) {
        //metto la lista ordinata per spesa considerata decrescente
        Collections.sort(sped, new Comparator<SpeseGeneraliMezzo>() {
            @Override
            public int compare(SpeseGeneraliMezzo one, SpeseGeneraliMezzo two) {
                if (one.getSpesaConsiderata() > two.getSpesaConsiderata())
                    return -1;
                if (one.getSpesaConsiderata() < two.getSpesaConsiderata())
                    return 1;
                return 0;
            }
        });
        return sped;
    }

    @Override
    public void onResume() {
        // Resuming redraws nothing; the charts are reloaded only through onViewCreated or
        // rinfresca.
        super.onResume();
    }

    //in caso cambia la configurazione dello schermo
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the toolbar offset from onCreateView so the margin follows the new
        // configuration; when the first value is not positive the previous margin stays.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPrincipale.getLayoutParams();
        int[] runtime = MainActivity.aggiustaToolBar(getActivity());
        if (runtime[0] > 0) {
            params.topMargin = runtime[0] + runtime[1];
            layoutPrincipale.setLayoutParams(params);
        }
    }
}
