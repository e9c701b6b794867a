/*
 * Shows a full-screen dialog with a horizontal bar chart of the average fuel price paid at each
 * brand for the active vehicle. onCreateDialog reads the active vehicle id from shared
 * preferences, loads its refuels, builds a date range seek bar and calls rinfrescaGraf. Each seek
 * bar move, and each update() call, runs rinfrescaGraf again. rinfrescaGraf widens the selected
 * range to whole months, groups the refuels inside it by brand (by fuel type and brand for
 * two-fuel vehicles), sorts the groups by price and passes them to generateDataBarPrice and then
 * mettiHorBarPrice. The range, the price bounds and the axis flag are fields shared by these
 * methods, and the axis bounds are fixed on the first draw only.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.StazioniPerPrezzi;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.RangeSeekBar;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

public class DialogPriceMarca extends DialogFragment implements Updateable, OnChartValueSelectedListener{

    private ArrayList<DbConsumo> iConsumi;
    private ArrayList<Chilometraggio> iChilometri;
    private ArrayList<String> leDate;
    private HorizontalBarChart priceHorChart;
    private CardView laCard;
    private View rootView;
    private Dialog dialog;
    private DbMezzo dbMezzo;
    private LinearLayout soloMargine;
    private boolean bifuel;
    /**
     * Brand count from the first refresh that found any brand; later refreshes keep it and pass it
     * on to generateDataBarPrice.
     */
    private int numTotali;
    private String udid;
    /**
     * Set once mettiHorBarPrice has fixed the left axis bounds, so later date filtering does not
     * rescale the axis.
     */
    boolean settateAxis = false;
    /**
     * Lowest and highest unit price seen over all loaded refuels, whatever range is selected; they
     * are never reset, so repeated refreshes can only widen them.
     */
    private double minimo = Double.MAX_VALUE;
    private double maximo = Double.MIN_VALUE;
    /**
     * Selected range in epoch milliseconds. Both zero means no range has been chosen yet:
     * rinfrescaGraf then applies no date filter and onCreateDialog selects the full data span.
     */
    private long minValue;
    private long maxValue;
    private NumberFormat integerFormat;
    private ImageButton share;
    private View shareView;

    /**
     * Redraws the chart with the current range when the owner asks for an update.
     */
    @Override
    public void update(){
        rinfrescaGraf();
    }

    public static DialogPriceMarca newInstance() {
        DialogPriceMarca frag = new DialogPriceMarca();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the title bar and lets the dialog be dismissed; the visible content comes from the
        // builder in onCreateDialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog can return null when the fragment is not shown as a dialog, hence the check;
        // otherwise the window is stretched to fill the screen.
        Dialog dialog = getDialog();
        if(dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Keeping the instance across configuration changes keeps minValue, maxValue and
        // settateAxis, which the seek bar setup below uses to restore the last chosen range.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);
        builder.setCancelable(true);

        LayoutInflater inflater =  getActivity().getLayoutInflater();

        rootView = inflater.inflate(R.layout.fragment_graf_price_marca, null);

        priceHorChart = (HorizontalBarChart)rootView.findViewById(R.id.price_hor_chart);

        laCard = (CardView)rootView.findViewById(R.id.la_card);

        // The no-data message is drawn with the chart's own paint, sized from a dimension resource
        // and coloured by the current theme number.
        priceHorChart.setNoDataText(getString(R.string.no_chart_data));
        priceHorChart.setOnChartGestureListener(null);
        // get the paint variable
        Paint p = priceHorChart.getPaint(7);
        // set text size
        p.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
        // set color
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        }else {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }

        udid = "";
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The active vehicle id is stored under veicoloAttivo; when none is set, the empty default
        // is what getMezzo receives.
        udid = sharedPref.getString("veicoloAttivo", "");

        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);

        // A nonzero second fuel type marks a two-fuel vehicle, which changes the grouping keys,
        // the bar colours and the legend.
        if (dbMezzo.getAlimentazione2() != 0) {
            bifuel = true;
        } else {
            bifuel = false;
        }

        SqlRif sqlRifornimenti = new SqlRif();
        iConsumi = sqlRifornimenti.getPrezziPerMarca(udid);

        final RangeSeekBar<Long> seekBar = new RangeSeekBar<>(getContext());

        // Set the range
        Calendar calAttuale = Calendar.getInstance();

        // The range ends come from the dates of the last and first loaded refuels; with none
        // loaded, both use the current date. Each end is then moved to day 15 of its month.
        if(iConsumi.size()>0){
            calAttuale.setTimeInMillis(iConsumi.get(iConsumi.size() - 1).getDataRifLong());
        }
        calAttuale.set(Calendar.DAY_OF_MONTH, 15);
        long maxVal = calAttuale.getTimeInMillis();

        if(iConsumi.size()>0) {
            calAttuale.setTimeInMillis(iConsumi.get(0).getDataRifLong());
        }
        calAttuale.set(Calendar.DAY_OF_MONTH, 15);
        long minVal = calAttuale.getTimeInMillis();

        // The step is 2592000000 ms, that is 30 days of 86400000 ms, so the thumbs move about a
        // month at a time.
        seekBar.setRangeValues(minVal, maxVal, 2592000000l);
        // A retained range (either end nonzero) is restored; otherwise the whole span is selected.
        seekBar.setSelectedMinValue(minValue != 0 || maxValue != 0 ? minValue : minVal);
        seekBar.setSelectedMaxValue(minValue != 0 || maxValue != 0 ? maxValue : maxVal);
        seekBar.setTextAboveThumbsColorResource(R.color.blue_700);
        seekBar.setNotifyWhileDragging(true);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Long> bar, Long minValue, Long maxValue) {

                // Dragging stores the new ends and redraws at once, and rinfrescaGraf then snaps
                // them to whole months.
                DialogPriceMarca.this.minValue = minValue;
                DialogPriceMarca.this.maxValue = maxValue;

                rinfrescaGraf();
            }
        });

        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.seekbar_placeholder);
        layout.addView(seekBar);

        // Read only by MyYAxisValueFormatter, to print whole numbers.
        integerFormat = NumberFormat.getNumberInstance();
        integerFormat.setMaximumFractionDigits(0);

        rinfrescaGraf();

        shareView = inflater.inflate(R.layout.print_share_view, null);
        final FrameLayout llShareView = (FrameLayout) rootView.findViewById(R.id.share_view);

        share = (ImageButton) rootView.findViewById(R.id.share_button);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String periodo = "";

                System.out.println("Ora minvalue = " + minValue);

                // The capture area gets a solid background for the image, white or blue-grey by
                // theme, and is set back to transparent once sharing has been started at the end
                // of this handler.
                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                }else {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }

                Bitmap bm = TabAdapter.loadBitmapFromView(llShareView, v);

                // minValue stays zero until the seek bar is moved, so the title then carries no
                // period; otherwise it shows the month and year of both ends.
                if (minValue == 0) {
                    periodo = String.format(Locale.getDefault(), "%s", getResources().getString(R.string.carburante_png));
                }else {
                    String start = DateUtils.formatDateTime(getContext(), minValue, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                    String stop = DateUtils.formatDateTime(getContext(), maxValue, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                    periodo = String.format(Locale.getDefault(), "%s (%s - %s)", getResources().getString(R.string.carburante_png), start, stop);

                }

                // The captured chart is placed into the separate share layout under a title made
                // of the vehicle name and the period, then shared with the app name added to the
                // subject.
                Bitmap bMap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bm, String.format(Locale.getDefault(), "%s - %s", dbMezzo.getNome(), periodo));

                TabAdapter.getInstance().shareBitmap(getContext(), bMap, "share", String.format(Locale.getDefault(), "%s - %s %s", getContext().getString(R.string.app_name), dbMezzo.getNome(), periodo), getContext().getResources().getString(R.string.Statistiche), "DialogPriceBrand");
                llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }
        });

        builder.setView(rootView);

        return builder.create();
    }

    public void rinfrescaGraf() {

        Calendar calendar = Calendar.getInstance();

        // When a range is chosen, the start moves back to the first millisecond of its month and
        // the end moves forward to the last millisecond of its month, so a thumb at day 15 covers
        // its whole month. The fields are overwritten, and repeated calls leave them unchanged.
        if (minValue != 0 || maxValue != 0) {
            calendar.setTimeInMillis(minValue);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            minValue = calendar.getTimeInMillis();
            calendar.setTimeInMillis(maxValue);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            maxValue = calendar.getTimeInMillis();
        }

        Map<String, StazioniPerPrezzi> listaPrezziCercati = new HashMap<String, StazioniPerPrezzi>();

        for (DbConsumo rifornimento : iConsumi) {
            // This is a double division, so a zero quantity gives Infinity or NaN rather than an
            // exception; such a price is kept out of the axis bounds.
            double prezzo = rifornimento.getImporto() / rifornimento.getQuantita();
            // Only refuels with a positive quantity can raise the maximum. Both bounds scan every
            // refuel, not only those inside the selected dates.
            if (prezzo > maximo && rifornimento.getQuantita() > 0)
                maximo = prezzo;
            if (prezzo < minimo)
                minimo = prezzo;

            // A zero bound means no limit on that side; the comparisons are inclusive, so refuels
            // on the first or last millisecond are kept.
            if ((minValue == 0 || rifornimento.getDataRifLong() >= minValue)
                    && (maxValue == 0 || rifornimento.getDataRifLong() <= maxValue)) {
                StazioniPerPrezzi stPre = null;
                // Brands are lower-cased, trimmed and capitalized so that spellings differing only
                // in case or spacing merge; for example " ACME oil" becomes "Acme Oil". A null
                // brand becomes the empty key.
                String nomeStazione = WordUtils.capitalize(rifornimento.getMarca() == null ? "" : rifornimento.getMarca().toLowerCase().trim());
                // with two fuels the brand key is prefixed by the fuel type
                if (bifuel) {
                    // generateDataBarPrice later reads the first two characters of this key as the
                    // fuel prefix.
                    nomeStazione = rifornimento.getTipoRif() + "_" + nomeStazione;
                }
                if (listaPrezziCercati.containsKey(nomeStazione)) {
                    stPre = listaPrezziCercati.get(nomeStazione);
                } else {
                    stPre = new StazioniPerPrezzi();
                    stPre.setTotale(0.0);
                    stPre.setQuantita(0.0);
                }

                stPre.setMarca(nomeStazione);
                stPre.setQuantita(stPre.getQuantita() + rifornimento.getQuantita());
                stPre.setTotale(stPre.getTotale() + rifornimento.getImporto());
                // The price is recomputed as total amount over total quantity, a quantity-weighted
                // average: refuels of 30.00 for 20 units and 50.00 for 25 units give 80.00 / 45 ≈
                // 1.778, not the plain mean of 1.50 and 2.00, which is 1.75.
                stPre.setPrezzo(stPre.getTotale() / stPre.getQuantita());

                listaPrezziCercati.put(nomeStazione, stPre);
            }
        }

        ArrayList<StazioniPerPrezzi> listaConsumi = new ArrayList<>();

        for (StazioniPerPrezzi stPre : listaPrezziCercati.values())
            if (stPre.getQuantita() > 0) listaConsumi.add(stPre);

        // Set only once, from the first refresh that finds brands; narrower ranges chosen later do
        // not change it.
        if (numTotali==0) {
            numTotali = listaConsumi.size();
        }

        // Sorting puts the highest average price first, which the colour bands in
        // generateDataBarPrice depend on.
        listaConsumi = ordinaPrezzi(listaConsumi);

        BarData mBarData = generateDataBarPrice(getContext(), dbMezzo, listaConsumi, bifuel, numTotali);

        // With no brand in range the data is null, and the chart is cleared so it shows its
        // no-data text.
        if (mBarData != null && mBarData.getDataSetCount() > 0) {
            boolean impostato = mettiHorBarPrice(priceHorChart, laCard, mBarData);
        }else {
            priceHorChart.clear();
            priceHorChart.invalidate();
        }
    }

    /**
     * Configures the axes, legend and touch handling for the given chart and data, then redraws
     * it; it returns true in every case.
     */
    private boolean mettiHorBarPrice(HorizontalBarChart horBarChart, CardView cardChart, BarData data){
        horBarChart.setDrawBarShadow(false);
        horBarChart.setDrawValueAboveBar(true);

        horBarChart.setDescription("");

        horBarChart.setMaxVisibleValueCount(0);

        horBarChart.setDrawGridBackground(false);

        XAxis xAxis = horBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setGridLineWidth(0.3f);

        YAxis leftAxis = horBarChart.getAxisLeft();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridLineWidth(0.4f);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            leftAxis.setTextColor(Color.LTGRAY);
        }

        YAxis rightAxis = horBarChart.getAxisRight();
        rightAxis.setEnabled(false);

        // This later call replaces the BOTTOM position set above, so the brand labels end up drawn
        // inside the chart area.
        horBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

        // set data
        horBarChart.setData(data);

        ((BarData) horBarChart.getData()).setHighlightEnabled(false);

        horBarChart.setTouchEnabled(true);
        horBarChart.setPinchZoom(false);
        horBarChart.setDoubleTapToZoomEnabled(true);
        horBarChart.setMarkerView(new CustomMarkerViewConsumoBar(getActivity(), R.layout.tv_content_view_consumo));
        horBarChart.setDragEnabled(true);
        horBarChart.setScaleEnabled(true);


        // The bounds are computed on the first draw only, from prices over all loaded refuels. The
        // minimum sits a third of the price spread below the lowest price and the maximum sits 5%
        // above the highest. For example, a lowest price of 1.60 and a highest of 1.90 give 1.60 -
        // 0.10 = 1.50 and 1.90 + 0.095 = 1.995.
        if (!settateAxis) {
            Float archetto = 0.5f;
            // When all prices are nearly equal, the spread term is about zero, so another 0.05 is
            // subtracted and the minimum still lies 0.05 below the lowest price.
            if ((float) (maximo - minimo) < 0.0001) {
                leftAxis.setAxisMinValue((float) (minimo - ((maximo - minimo) / 3.0) -0.05));
            }else {
                leftAxis.setAxisMinValue((float) (minimo - ((maximo - minimo) / 3.0)));
            }
            leftAxis.setAxisMaxValue((float) (maximo + maximo / 20.0));
            settateAxis = true;
        }

        Legend l = horBarChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setFormSize(8f);
        l.setXEntrySpace(4f);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            horBarChart.getXAxis().setTextColor(Color.DKGRAY);
        }else {
            horBarChart.getXAxis().setTextColor(Color.BLACK);
        }
        horBarChart.getXAxis().setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        // Label size shrinks as the number of brands grows: under 8 labels get 18, 8 to 11 get 16,
        // and 12 or more get 11.
        if (data.getXValCount() < 8) {
            horBarChart.getXAxis().setTextSize(18f);
        }else if (data.getXValCount() < 12){
            horBarChart.getXAxis().setTextSize(16f);
        }else {
            horBarChart.getXAxis().setTextSize(11f);
        }
        horBarChart.setDrawBorders(true);

        // Two-fuel vehicles get one legend entry per fuel, named from the fuel_types array by the
        // vehicle's first and second fuel index, in green then red. Otherwise a single entry
        // labels the bars as the average price.
        if (bifuel) {
            int[] codeColor = new int[2];
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                codeColor[0] = ContextCompat.getColor(getContext(), R.color.green_300);
                codeColor[1] = ContextCompat.getColor(getContext(), R.color.red_300);
                l.setTextColor(Color.WHITE);
            }else {
                codeColor[0] = ContextCompat.getColor(getContext(), R.color.green_100);
                codeColor[1] = ContextCompat.getColor(getContext(), R.color.red_100);
            }
            String[] elem = new String[]{String.format("%s", getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()]), String.format("%s", getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()])};
            l.setCustom(codeColor, elem);

        }else{
            int[] codeColor = new int[1];
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                codeColor[0] = ContextCompat.getColor(getContext(), R.color.white);
                l.setTextColor(Color.WHITE);
            }else {
                codeColor[0] = ContextCompat.getColor(getContext(), R.color.black);
            }
            String testo = String.format(Locale.getDefault(), "%s (%s)", getContext().getResources().getString(R.string.prezzo), getContext().getResources().getString(R.string.media));
            String[] elem = new String[]{testo};
            l.setCustom(codeColor, elem);
        }
        horBarChart.invalidate();

        return true;
    }

    /**
     * Sorts the given list in place from highest to lowest price and returns that same list. The
     * sort is stable, so equal prices keep their order from the map iteration.
     */
    private ArrayList<StazioniPerPrezzi> ordinaPrezzi(ArrayList<StazioniPerPrezzi> listaPrezzi) {

        Collections.sort(listaPrezzi, new Comparator<StazioniPerPrezzi>() {
            public int compare(StazioniPerPrezzi o1, StazioniPerPrezzi o2) {

                if (o2.getPrezzo() < o1.getPrezzo()) {
                    return -1;
                } else if (o2.getPrezzo() > o1.getPrezzo()) {
                    return 1;
                } else
                    return 0;
            }

        });

        return listaPrezzi;
    }

    /**
     * Builds one bar per brand group, in list order, with the bar's x index equal to its position
     * and its value equal to the group's average price. It returns null for an empty list.
     */
    public BarData generateDataBarPrice(Context context, DbMezzo tmpMezzo,  ArrayList<StazioniPerPrezzi> listaConsumi, boolean hasSecFuel, int numConsumi) {

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        ArrayList<String> xVals = new ArrayList<String>();

        if (listaConsumi.size() == 0) {
            return null;
        }

        // ind1 is a third of the group count, rounded down, when there are more than two groups;
        // it is 1 for two groups and 0 for one. It sets the size of the red and green bands below.
        int ind1 = listaConsumi.size() > 2 ? (int) (listaConsumi.size() / 3.0) : (listaConsumi.size() == 2 ? 1 : 0);

        List<Integer> lbColors = new ArrayList<Integer>();
        List<Integer> borderColors = new ArrayList<Integer>();

        int ind2 = 0;
        String label;
        for (StazioniPerPrezzi consumo : listaConsumi) {

            if (!hasSecFuel) {

                // Since prices are sorted high to low, the first ind1 bars are red, the last ind1
                // bars green and the rest yellow. For 7 groups ind1 is 2: bars 0-1 are red, 5-6
                // green and 2-4 yellow. For 2 groups the first is red and the second green, and a
                // single group is yellow.
                if (ind2 < ind1) {
                    lbColors.add(ContextCompat.getColor(context, R.color.red_300));
                    borderColors.add(ContextCompat.getColor(context, R.color.red_500));
                } else if (ind2 + ind1 >= listaConsumi.size()) {
                    lbColors.add(ContextCompat.getColor(context, R.color.green_300));
                    borderColors.add(ContextCompat.getColor(context, R.color.green_500));
                } else {
                    lbColors.add(ContextCompat.getColor(context, R.color.yellow_300));
                    borderColors.add(ContextCompat.getColor(context, R.color.yellow_500));
                }

                label = consumo.getMarca();
            } else{

                // In two-fuel mode the colour follows the fuel-type prefix: keys starting with 1_
                // are green and all others red. The label drops the first two characters, so the
                // prefix is taken to be one type character plus the underscore.
                if (consumo.getMarca().startsWith("1_")) {
                    lbColors.add(ContextCompat.getColor(context, R.color.green_300));
                    borderColors.add(ContextCompat.getColor(context, R.color.green_500));
                }else {
                    lbColors.add(ContextCompat.getColor(context, R.color.red_300));
                    borderColors.add(ContextCompat.getColor(context, R.color.red_500));
                }
                label = consumo.getMarca().substring(2);
            }

            xVals.add(label);

            float distance = (float) (consumo.getPrezzo());

            entries.add(new BarEntry(distance, ind2));
            ind2++;
        }

        String legenda = String.format(Locale.getDefault(), "%s (%s)", context.getResources().getString(R.string.prezzo), context.getResources().getString(R.string.media));

        BarDataSet set1 = new BarDataSet(entries, legenda);

        if (hasSecFuel) {
            set1.setColors(lbColors);
        }else {
            set1.setColors(lbColors);
        }

        // Every bar gets the same thin orange border, whatever its fill colour.
        set1.setBarBorderColor(ContextCompat.getColor(getContext(), R.color.orange_200));
        set1.setBarBorderWidth(1);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);
        BarData data = new BarData(xVals, dataSets);

        return data;
    }

    /**
     * Y-axis formatter that prints values with no fraction digits. It depends on integerFormat,
     * which is set in onCreateDialog.
     */
    public class MyYAxisValueFormatter implements YAxisValueFormatter{

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return integerFormat.format(value);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null)
            return;
        Log.i("VAL SELECTED",
                "Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
                        + ", DataSet index: " + dataSetIndex);
    }
    @Override
    public void onNothingSelected() {}

    @Override
    public void onResume() {
        super.onResume();

    }
}
