/*
 * Shows a full-screen dialog with a bar chart of monthly consumption for the vehicle whose id is
 * stored under the "veicoloAttivo" preference, comparing one year with the one or two years before
 * it. onCreateDialog loads the vehicle and its records once, builds the spinner labels from the
 * years it finds, and draws the latest pair of years. Each spinner choice calls setData with the
 * chosen year, and setData asks generateDataBarConsumo for one series per year.
 * generateDataBarConsumo averages the records of each month and fills months without records by
 * even steps between neighbouring values, including values carried over from the previous and next
 * year. A share button renders the chart area to a bitmap and passes it to TabAdapter for sharing.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.MySpinner;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultYAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Keeps the chart and the vehicle in fields so the spinner listener, the share listener and
 * setData can still reach them after onCreateDialog returns.
 */
public class DialogConsumoBar extends DialogFragment implements Updateable {
    private BarChart mChart;
    /**
     * Id read from the default preferences in onCreateDialog, then used to load both the vehicle
     * and its records.
     */
    private String udid;
    /**
     * Loaded once in onCreateDialog, then read by the share caption and by every
     * generateDataBarConsumo call.
     */
    private DbMezzo dbMezzo;
    /**
     * Separate inflated layout that is passed with the captured bitmap to mettiNellaVista when
     * sharing.
     */
    private View shareView ;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Takes no arguments, because the vehicle comes from the preferences when the dialog is built,
     * not from a Bundle.
     */
    public static DialogConsumoBar newInstance(){
        return new DialogConsumoBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the title bar and keeps the dialog cancelable; the visible content is the view set
        // on the AlertDialog in onCreateDialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the whole dialog: inflates the layout, wires sharing, loads the vehicle and its
        // records, derives the year labels and draws the first chart. setRetainInstance keeps the
        // fragment and its fields across configuration changes.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);
        builder.setCancelable(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_graf_consumo_bar,null);

        CardView cardView = view.findViewById(R.id.la_card);
        // Theme number 1 makes the card transparent; the same check picks the chart text colours
        // and the share background.
        if (MyApplication.getInstance().getNumeroTema() == 1){
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
        }
        shareView = inflater.inflate(R.layout.print_share_view, null);
        final int ranValue = 9999;
        int maxValue = 0;
        int minValue = ranValue;
        TextView titolo = (TextView) view.findViewById(R.id.titolo);
        final LinearLayout llShareView = (LinearLayout) view.findViewById(R.id.share_view);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.share_button);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the bitmap is taken, the share area gets a solid background, white on the
                // default theme and dark on theme 1. It is reset to transparent afterwards, so the
                // dialog itself looks unchanged.
                if (MyApplication.getInstance().getNumeroTema() != 1){
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
                }else {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.blue_grey_900 ));
                }
                Bitmap bitmap = TabAdapter.loadBitmapFromView(llShareView,v);
                String stringa = getResources().getString(R.string.consumption);
                // The captured bitmap and a caption of the vehicle name and the consumption label
                // go to mettiNellaVista together with shareView, and its returned bitmap is the
                // one shareBitmap shares.
                Bitmap risultato = TabAdapter.getInstance().mettiNellaVista(shareView,getContext(),bitmap,String.format(Locale.getDefault(),"%s - %s",dbMezzo.getNome(),stringa));
                TabAdapter.getInstance().shareBitmap(getContext(),risultato,"share",String.format(Locale.getDefault(),"%s - %s %s",getContext().getString(R.string.app_name),dbMezzo.getNome(),stringa),getContext().getResources().getString(R.string.Statistiche),"DialogConsumoBar");
                llShareView.setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.transparent));
            }
        };
        imageButton.setOnClickListener(listener);

        Calendar calendario = Calendar.getInstance(Locale.getDefault());

        udid = "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The id is read each time the dialog is built, so the chart follows whichever vehicle is
        // active at that moment.
        udid = sharedPref.getString("veicoloAttivo","");

        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);

        mChart = view.findViewById(R.id.bar_chart);
        mChart.setNoDataText(getString(R.string.no_chart_data));
        // Styles the text the chart draws when it has no data.
        Paint p = mChart.getPaint(Chart.PAINT_INFO);
        p.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
        p.setColor(ContextCompat.getColor(getContext(),R.color.indigo_800));

        MySpinner spinnerTipo = (MySpinner) view.findViewById(R.id.spinner_tipo);
        // anniPassati only sets the starting capacity of the two lists below.
        final int anniPassati = 2;
        final ArrayList<Integer> gliAnni = new ArrayList<>(anniPassati +2);
        final ArrayList<String> itemTipoCartelli = new ArrayList<>(anniPassati +2) ;
        SqlRif sqlRif = new SqlRif();
        // The records are loaded once here and shared by every later setData call, so a spinner
        // change does not query again.
        final ArrayList<DbConsumo> iConsumi = sqlRif.getArrayConsumo(1,udid);

        int anno =0;
        // A year is added whenever a record's year differs from the previous record's, so with
        // records in date order gliAnni lists each year once in ascending order. For example,
        // records from 2021, 2021 and 2022 give [2021, 2022]. maxValue ends as the latest year and
        // drives the first chart.
        for (DbConsumo dbRif : iConsumi){
            calendario.setTime(dbRif.getDataRif());
            int anno2 = calendario.get(Calendar.YEAR);
            if ( anno2 < minValue)
                minValue = anno2;
            if (anno2 > maxValue)
                maxValue = anno2;
            if (anno2 != anno){
                anno = anno2;
                gliAnni.add(anno);
            }
        }

        // two-year comparisons first, then the three-year ones
        for (int i = gliAnni.size()-1; i >= 0 ; i--) {
            // anno2-- yields the year and then lowers it, so the label reads "Y > Y-1". With
            // gliAnni [2020, 2021, 2022] this loop adds "2022 > 2021" and then "2021 > 2020";
            // index 0 is skipped unless it is the only year.
            int anno2 = gliAnni.get(i);
            if (itemTipoCartelli.isEmpty())
                itemTipoCartelli.add(anno2--  + " > "+ anno2);
            else if (i > 0)
                itemTipoCartelli.add(anno2-- + " > "+ anno2);
        }
        for (int i = gliAnni.size()-1; i >= 0 ; i--) {
            // A three-year label needs two earlier years, so only indexes above 1 produce one.
            // With three years the only entry is "2022 > 2021 > 2020", placed after the two-year
            // labels.
            int anno2 = gliAnni.get(i);
            if (i > 1)
                itemTipoCartelli.add((anno2--) + " > "+ (anno2--)+ " > "+ anno2);
        }
        System.out.println("gli anni size "+gliAnni.size());
        // This equals the number of two-year labels, at least 1. With no records there are no
        // labels. With one year it is 1, so the single label takes the first branch below.
        final int posizioneDoppi = Math.max(gliAnni.size()-1, 1);
        // After reversal, index 0 holds the latest year, and both the k-th two-year label and the
        // k-th three-year label start from gliAnni[k].
        Collections.reverse(gliAnni);
        String[] maStringhe = itemTipoCartelli.toArray(new String[itemTipoCartelli.size()]);
                    setupChart();
                    // The first chart compares the latest year with the one before it, without
                    // waiting for a spinner choice. With no records maxValue stays 0 and every
                    // series comes out empty.
                    setData(maxValue, true,iConsumi);
                    titolo.setText(TabAdapter.getInstance().calcolaConsumo(dbMezzo,0,0,0,1).getSoloDescrizione());
                    // setting data
                    MyArrayAdapter myArrayAdapter = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.Years), maStringhe, R.layout.custom_spinner);
                    spinnerTipo.setAdapter(myArrayAdapter);
                    spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Positions below posizioneDoppi are two-year labels and pass true,
                            // which setData reads as two series. Later positions are shifted back
                            // to an index into gliAnni and pass false, which adds a third year.
                            // With three years, position 2 becomes index 0, so setData(2022,
                            // false) draws 2022, 2021 and 2020.
                            boolean threeYears = true;
                            if (i >= posizioneDoppi){
                                i = i - posizioneDoppi;
                                threeYears = false;
                            }
                            int anno = gliAnni.get(i);
                            System.out.println("Fa setData con anno "+ anno);
                            setData(anno, threeYears,iConsumi);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

        builder.setView(view);
        return builder.create();
    }

    private void setupChart(){
        // Configures the legend, axes and marker once, before the first setData; later calls only
        // replace the data, so these settings persist. On theme 1 the axis and legend text turn
        // light; otherwise only the x axis gets an explicit black.
        mChart.setDescription("");
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setYOffset(10f);
        l.setYEntrySpace(0f);
        l.setTextSize(8f);
        if (MyApplication.getInstance().getNumeroTema() == 1){
            l.setTextColor(Color.LTGRAY);
        }

        XAxis xl = mChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(10f);
        if (MyApplication.getInstance().getNumeroTema() == 1){
            xl.setTextColor(ContextCompat.getColor(getContext(),R.color.white ));
        }else {
            xl.setTextColor(ContextCompat.getColor(getContext(),R.color.black ));
        }
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);

        mChart.getXAxis().setEnabled(true);
        YAxis leftAxis = mChart.getAxisLeft();
        // Left-axis labels show two decimals, and spaceTop leaves 20 percent of headroom above the
        // tallest bar.
        leftAxis.setValueFormatter(new DefaultYAxisValueFormatter(2));
        leftAxis.setDrawGridLines(true);
        leftAxis.setSpaceTop(20f);
        if (MyApplication.getInstance().getNumeroTema() == 1){
            leftAxis.setTextColor(Color.LTGRAY);
        }

        CustomMarkerViewConsumoBar mv = new CustomMarkerViewConsumoBar(getActivity(), R.layout.tv_content_view_consumo);
        // Set the marker to the chart
        mChart.setMarkerView(mv);

        mChart.getAxisRight().setEnabled(false);
    }

    private void setData(int anno, boolean bTreAnni, ArrayList<DbConsumo> iConsumi){
        // Draws bars for anno and anno-1, plus anno-2 when bTreAnni is false, each series built
        // from the same record list. Series are added oldest first, so each month's group runs
        // from the earliest year to anno. Each series is labelled with its year number and
        // coloured green, orange or yellow from newest to oldest.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM",Locale.getDefault());

        ArrayList<String> xVals = new ArrayList<>();

        // The twelve month names become the x labels, and the x index of each bar from
        // generateDataBarConsumo is its month, with 0 for January.
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH,i);
            String mese = dateFormat.format(calendar.getTime());
            xVals.add(mese);
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        ArrayList<BarEntry> yVals1;
        ArrayList<BarEntry> yVals3;
        int annoo;
        BarDataSet set1;
        BarDataSet set3;

        yVals1 = new ArrayList<>() ;
        yVals3 = new ArrayList<>() ;
        ArrayList<BarEntry> yVals2 = new ArrayList<>();
        yVals2 = generateDataBarConsumo(getContext(), dbMezzo, anno,iConsumi);
        annoo = anno;
        set1 = new BarDataSet(yVals2, ""+ annoo);
        set1.setColor(ContextCompat.getColor(getContext(),R.color.green_300));
        set1.setBarBorderWidth(1);
        set1.setBarBorderColor(ContextCompat.getColor(getContext(),R.color.green_700));
        yVals1 = generateDataBarConsumo(getContext(), dbMezzo, anno-1,iConsumi);
        annoo = anno-1;
        BarDataSet set2 = new BarDataSet(yVals1, ""+annoo);
        set2.setColor(ContextCompat.getColor(getContext(),R.color.orange_300));
        set2.setBarBorderWidth(1);
        set2.setBarBorderColor(ContextCompat.getColor(getContext(),R.color.orange_700));
        if (!bTreAnni) {
            yVals3.clear();
            yVals3 = generateDataBarConsumo(getContext(), dbMezzo, anno - 2,iConsumi);
            annoo = anno-2;
            set3 = new BarDataSet(yVals3, ""+annoo);
            set3.setColor(ContextCompat.getColor(getContext(),R.color.yellow_300));
            set3.setBarBorderWidth(1);
            set3.setBarBorderColor(ContextCompat.getColor(getContext(),R.color.yellow_700));
            dataSets.add(set3);
        }
        dataSets.add(set2);
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        final float groupSpace = 50f / 2f;
        data.setGroupSpace(groupSpace);
        data.setDrawValues(false);
        data.setHighlightEnabled(false);

        // setData swaps in the new series and invalidate redraws, so each spinner choice fully
        // replaces the chart.
        mChart.setData(data);
        mChart.invalidate();
    }

    public ArrayList<BarEntry> generateDataBarConsumo(Context context, DbMezzo dbMezzo, int anno, ArrayList<DbConsumo> iConsumi) {
        // Turns the records into one bar per month of anno, each the average of that month's
        // qualifying records, and fills empty months between known values. Records are walked in
        // list order. An earlier-year record only becomes the starting value, and the first
        // later-year record ends the walk. With anno 0 no year filter applies, and every record
        // falls into the month slots.
        Calendar calendario = Calendar.getInstance(Locale.getDefault());
        double nMedia = 0;
        ArrayList<BarEntry> e2 = new ArrayList<>();
        // mese is the month slot being filled, and nMedia with nMedi hold its running sum and
        // record count. consumoMesePrec is the latest single record value, the starting point for
        // any fill.
        int mese = 0;
        int nMedi = 0;

        double consumoPrec = 0;
        double consumoSucc = 0;
        double consumoMesePrec = 0;
        double max = Double.MIN_VALUE;
        double min = Double.MAX_VALUE;
        for (DbConsumo dbRif : iConsumi){
            // Only records with positive distance and tank values count. Of those, a record passes
            // if its quantity is not positive, or if getParziale is not 1 and getTipoRif is not 2.
            if (dbRif.getDistanza() > 0 && dbRif.getSerbatoio() > 0 && (dbRif.getQuantita() <= 0 || (dbRif.getParziale() != 1 && dbRif.getTipoRif()!= 2))){
                calendario.setTime(dbRif.getDataRif());
                // Consumption per record comes from calcolaConsumo using its tank, distance and
                // amount.
                float consu = (float) (TabAdapter.getInstance().calcolaConsumo(dbMezzo,dbRif.getSerbatoio(),dbRif.getDistanza(),dbRif.getImporto(),1).getRisultato());
                int mese2 = calendario.get(Calendar.MONTH);
                if (anno != 0) {
                    if (anno > calendario.get(Calendar.YEAR)) {
                        // last value of the previous years
                        consumoPrec = consu;
                        continue;
                    } else if (anno < calendario.get(Calendar.YEAR)) {
                        // first value of the following year
                        consumoSucc = consu;
                        break;
                    }
                }
                // A record in a later month closes the current slot: the slot's average is emitted
                // at mese, and mese advances. For example, January records are emitted at 0 and
                // mese becomes 1, so an April record gives diff 2 and February and March are
                // filled.
                if (mese2 > mese){
                    if (nMedi > 0){
                        nMedia = (float) nMedia / nMedi;
                        e2.add(new BarEntry((float) nMedia,mese));
                        if (nMedia < min){
                            min = nMedia;
                        }
                        if (nMedia > max){
                            max = nMedia;
                        }
                        mese++;
                    }

                    // fill the months without data
                    int diff = mese2 - mese;
                    // Only at the start of the year does the previous year's last value seed the
                    // fill, so a year whose first record is in March still steps up from that
                    // earlier value.
                    if (mese == 0){
                        consumoMesePrec = consumoPrec;
                    }
                    // Step spread over the diff empty months, applied starting from the previous
                    // value. With a previous value of 6, consu 9 and diff 2, the step is
                    // (9-6)/3 = 1, so the gap months get 7 and 8.
                    double diffConsumo = (consu - consumoMesePrec) / (float) (diff +1);
                    // With no earlier value, the leading empty months get no bars: step and start
                    // are both 0, so the check below emits nothing, while mese still advances.
                    if (mese == 0 && consumoMesePrec == 0){
                        diffConsumo = 0;
                        nMedia = 0;
                    }
                    else {
                        nMedia = consumoMesePrec;
                    }
                    while (diff > 0) {

                        diff --;
                        nMedia = (float) (nMedia + diffConsumo);
                        if (nMedia != 0) /// serve per li zeri ogni tanto inaspettati
                            e2.add(new BarEntry((float) nMedia, mese));
                        if (nMedia < min){
                            min = nMedia;
                        }
                        if (nMedia > max){
                            max = nMedia;
                        }
                            mese++;

                    }
                    nMedia = 0;
                    nMedi = 0;
                }
                // The next fill starts from this single record's value, not from the month
                // average.
                consumoMesePrec = consu;
                nMedia = nMedia + consu;
                nMedi++;

            }
        }

        // The loop only emits a month when a later month arrives, so the last open month's average
        // is emitted here once any record has been taken.
        if (mese != 0 || consumoMesePrec != 0) {

            nMedia = (float) nMedia / nMedi;
            e2.add(new BarEntry((float) nMedia, mese));
            // Trailing months are filled only when a later-year record gave a positive value;
            // otherwise the series ends at the last month with data.
            if (consumoSucc > 0){
                // fill the remaining months of the year
                int diff = 11 - mese;
                if (diff > 0) {

                    // Last value 7, consumoSucc 4, mese 9: diff 2 and step (4-7)/3 = -1, so months
                    // 10 and 11 get 6 and 5.
                    double diffConsumo = (consumoSucc - consumoMesePrec) / (float) (diff +1);
                    nMedia = (float) consumoMesePrec;

                    // Moves past the month just emitted, so the fill starts on the next one.
                    mese++;

                    while (diff > 0) {
                        diff--;
                        nMedia = (float) (nMedia + diffConsumo);
                        e2.add(new BarEntry((float) nMedia, mese));

                        mese++;

                    }
                }
            }
        }

        return e2;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void update() {

    }
}
