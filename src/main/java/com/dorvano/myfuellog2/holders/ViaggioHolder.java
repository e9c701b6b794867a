/*
 * Fills the rows of a trip list from TappaViaggio records in two shapes. bindTotaliLista writes a
 * whole-trip summary: date range, distance or hours, odometer span, elapsed time, cost per
 * distance unit and per-category totals. It hands the category amounts to riempiChart, which draws
 * them as one stacked bar. bindTappaLista writes a single stop: icon by type, time, duration and
 * average speed, distances, address, amounts, photo and map. Both read the distance mode from the
 * vehicle passed to the constructor and share the formatters built there. The photo loads through
 * mettiLaFoto, whose asynchronous callback checks the fotoAttesa field so only the latest bind's
 * picture lands, and driving legs are drawn on the map through showCurvedPolyline.
 */
package com.dorvano.myfuellog2.holders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Holds every view of a trip row, found once in the constructor and rewritten on each bind; the
 * two bind methods write largely different views, and a recycled holder keeps whatever an earlier
 * bind left in views the current bind does not touch.
 */
public class ViaggioHolder extends RecyclerView.ViewHolder {
    private final ImageView icona;
    private final TextView nome;
    private final TextView indirizzo;
    private final TextView dataStart;
    private final TextView dataEnd;
    private final TextView km;
    private final TextView totalePrezzo;
    private final TextView note;
    private final TextView numTappe;
    private final TextView totaleKm;
    private final TextView totaleRif;
    private final TextView totaleAltro;
    private final IconicsImageView road;
    private final MapView mapView;
    private final ImageView immagine;
    private final TextView nomeViaggio;
    private final TextView durataTotale;
    private final TextView mediaSpesaKm;
    private final TextView spesaMeal;
    private final TextView spesaHotel;
    private final TextView spesaDivertimento;
    private final TextView spesaAltro;
    private final TextView spesaAltro1;
    private final TextView spesaCar;
    private final TextView spesaRif;
    private final TextView scrittaSpesaKm;
    private final TextView scrittaPeriodo;
    private final TextView scrittaTotaleKm;
    private final TextView scrittaOdo;
    private final TextView tvOdo;
    private final IconicsImageView immagineRimborso;
    private final IconicsImageView seFuel;
    private final IconicsImageView seKm;
    private final IconicsImageView iconaTappa;
    private final IconicsImageView seAltro;
    private final LinearLayout roadll;
    private final HorizontalBarChart mChart;
    /**
     * Vehicle whose getUnitaDistanza() value drives every unit choice. 2 treats stored distances
     * as minutes and shows hours, 1 divides metres by 1000 and then by 1.609344, and other values
     * divide metres by 1000 alone. In the stop-distance, speed and map code only 0 takes the plain
     * kilometre branch.
     */
    private final DbMezzo dbMezzo;
    /**
     * Taken from the DBAdapter singleton rather than from the item view; it resolves strings,
     * colours, dimensions, DateUtils text and the Glide request.
     */
    private final Context context;
    private LinearLayout llTotaleOdo;
    private LinearLayout llTotSpese;
    private LinearLayout llTerzaRiga;
    private ImageView tuttaLaRiga;
    /**
     * Prints whole distances with the locale's grouping, e.g. 12345 as "12,345" in an English
     * locale.
     */
    private NumberFormat integerFormatter;
    /**
     * Keeps 2 to 3 fraction digits for litre readings: 40 prints as "40.00", 40.1234 as "40.123".
     */
    private NumberFormat doubleFormatter;
    /**
     * Keeps 0 to 1 fraction digit for distances and speeds: 12.0 prints as "12", 12.345 as "12.3".
     */
    private NumberFormat doubleFormatter2;
    /**
     * Shared currency formatter supplied by TabAdapter, used for every amount in both row shapes.
     */
    private NumberFormat currencyFormatter;
    /**
     * Day-only pattern used solely to tell whether a trip starts and ends on the same calendar day
     * in the default time zone.
     */
    private SimpleDateFormat sdfDay;
    // The photo file of the latest bind; a load for any other file arrived too late and is dropped.
    private File fotoAttesa;


    /**
     * Configures the formatters and looks up every child view once, so binding does no view
     * searches. Views absent from the inflated layout stay null; bindTappaLista checks immagine,
     * mapView and iconaTappa for that.
     */
    public ViaggioHolder(View v, DbMezzo oMezzo) {
        super(v);
        integerFormatter = NumberFormat.getIntegerInstance();
        doubleFormatter = NumberFormat.getNumberInstance();
        doubleFormatter2 = NumberFormat.getNumberInstance();
        TabAdapter tabAdapter = TabAdapter.getInstance();
        currencyFormatter = tabAdapter.getCurrencyFormatter();
        sdfDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dbMezzo = oMezzo;
        DBAdapter dbAdapter = DBAdapter.getInstance();
        context = dbAdapter.getContext();
        dataStart = (TextView) v.findViewById(R.id.data_start);
        dataEnd = (TextView) v.findViewById(R.id.data_end);
        km = (TextView) v.findViewById(R.id.km);
        nome = (TextView) v.findViewById(R.id.nome);
        numTappe = (TextView) v.findViewById(R.id.num_tappe);
        totalePrezzo = (TextView) v.findViewById(R.id.totale_prezzo);
        totaleKm = (TextView) v.findViewById(R.id.totale_km);
        totaleRif = (TextView) v.findViewById(R.id.totale_rif);
        totaleAltro = (TextView) v.findViewById(R.id.totale_altro);
        icona = (ImageView) v.findViewById(R.id.icona);
        indirizzo = (TextView) v.findViewById(R.id.indirizzo);
        note = (TextView) v.findViewById(R.id.note);
        llTotSpese = (LinearLayout) v.findViewById(R.id.ll_tot_spese);
        llTerzaRiga = (LinearLayout) v.findViewById(R.id.terza_riga);
        tuttaLaRiga = (ImageView) v.findViewById(R.id.tutta_la_riga);
        road = (IconicsImageView) v.findViewById(R.id.road);
        roadll = (LinearLayout) v.findViewById(R.id.road_ll);
        seAltro = (IconicsImageView) v.findViewById(R.id.se_altro);
        seKm = (IconicsImageView) v.findViewById(R.id.se_km);
        seFuel = (IconicsImageView) v.findViewById(R.id.se_fuel);
        iconaTappa = (IconicsImageView) v.findViewById(R.id.icona_tappa);
        mapView = (MapView) v.findViewById(R.id.map);
        immagine = (ImageView) v.findViewById(R.id.immagine);

        doubleFormatter.setMaximumFractionDigits(3);
        doubleFormatter.setMinimumFractionDigits(2);
        doubleFormatter2.setMaximumFractionDigits(1);
        doubleFormatter2.setMinimumFractionDigits(0);
        nomeViaggio = (TextView) v.findViewById(R.id.nome_viaggio);
        durataTotale = (TextView) v.findViewById(R.id.durata_totale);
        mediaSpesaKm = (TextView) v.findViewById(R.id.media_spesa_km);
        spesaMeal = (TextView) v.findViewById(R.id.spesa_meal);
        spesaHotel = (TextView) v.findViewById(R.id.spesa_hotel);
        spesaDivertimento = (TextView) v.findViewById(R.id.spesa_divertimento);
        spesaAltro = (TextView) v.findViewById(R.id.spesa_altro);
        spesaAltro1 = (TextView) v.findViewById(R.id.spesa_altro1);
        spesaCar = (TextView) v.findViewById(R.id.spesa_car);
        spesaRif = (TextView) v.findViewById(R.id.spesa_rif);
        scrittaSpesaKm = (TextView) v.findViewById(R.id.scritta_spesa_km);
        scrittaPeriodo = (TextView) v.findViewById(R.id.scritta_periodo);
        scrittaTotaleKm = (TextView) v.findViewById(R.id.scritta_totale_km);
        scrittaOdo = (TextView) v.findViewById(R.id.scritta_odo);
        tvOdo = (TextView) v.findViewById(R.id.odo);
        immagineRimborso = (IconicsImageView) v.findViewById(R.id.immagine_rimborso);
        llTotaleOdo = (LinearLayout) v.findViewById(R.id.ll_riga_odo);
        mChart = (HorizontalBarChart) v.findViewById(R.id.bar_chart);
    }

    /**
     * Binds the trip summary row. The date range, distance total, odometer span, duration and
     * cost-per-unit line each branch on the vehicle's distance mode. A negative getTotaleKm() is
     * shown as "?", and a positive getTotaleMetri() takes precedence over the odometer total. The
     * chart is drawn only when the six expense categories sum above zero.
     */
    @SuppressLint("DefaultLocale")
    public void bindTotaliLista(TappaViaggio oElemento) {
        nomeViaggio.setText(oElemento.getNome());
        int stato;
        System.out.println("aaxxaa " + oElemento.getDataTappa() + " " + oElemento.getDataFineTappa() + " " + oElemento.getOdoFineTappa());
        // Comparing the two formatted days decides whether the range can show times. Example:
        // 09:00 to 17:30 on one day keeps the times, while a trip ending the next morning shows
        // dates and weekdays only.
        String start = sdfDay.format(oElemento.getDataTappa());
        String end = sdfDay.format(oElemento.getDataFineTappa());
        if (start.equals(end)) {
            stato = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME;
        } else {
            stato = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        // formatDateRange merges both ends into one string, which is why the end view is blanked
        // rather than given the end date.
        dataStart.setText(DateUtils.formatDateRange(context, oElemento.getDataTappa(), oElemento.getDataFineTappa(), stato));
        dataEnd.setText("");
        // Mode 2 stores minutes, so totals and odometer values are divided by 60 and printed with
        // one decimal under the hours caption: 150 minutes prints as "2.5".
        if (dbMezzo.getUnitaDistanza() == 2) {
            scrittaOdo.setText(context.getString(R.string.time_hours));
            // A negative total marks an unknown end, so the total and the end of the span become
            // "?" while the start reading is still shown.
            if (oElemento.getTotaleKm() < 0) {
                totaleKm.setText("?");
                tvOdo.setText(String.format(Locale.getDefault(), "%.1f - %s", (double) oElemento.getOdo() / 60, "?"));
            } else {
                totaleKm.setText(String.format(Locale.getDefault(), "%.1f", ((double) oElemento.getTotaleKm() + 0) / 60));
                tvOdo.setText(String.format(Locale.getDefault(), "%.1f - %.1f", (double) oElemento.getOdo() / 60, (double) oElemento.getOdoFineTappa() / 60));
            }
        } else {
            scrittaOdo.setText(context.getString(R.string.odo));
            // Measured metres win over the odometer total. Example: 12345 metres prints "12.35" in
            // kilometres, or 12.345 / 1.609344 = "7.67" in mode 1.
            if (oElemento.getTotaleMetri() > 0) {
                System.out.println("totaleMetri = " + oElemento.getTotaleMetri());
                if (dbMezzo.getUnitaDistanza() == 1) {
                    totaleKm.setText(String.format(Locale.getDefault(), "%.02f", (double) oElemento.getTotaleMetri() / 1000 / 1.609344));
                } else {
                    totaleKm.setText(String.format(Locale.getDefault(), "%.02f", (double) oElemento.getTotaleMetri() / 1000));
                }
                // The odometer span is printed as raw whole readings, with no mile conversion even
                // in mode 1.
                tvOdo.setText(String.format(Locale.getDefault(), "%d - %d", oElemento.getOdo(), oElemento.getOdoFineTappa()));
            } else {
                if (oElemento.getTotaleKm() < 0) {
                    totaleKm.setText("?");
                    tvOdo.setText(String.format(Locale.getDefault(), "%d - %S", oElemento.getOdo(), "?"));
                } else {
                    System.out.println("totaleKm = " + oElemento.getTotaleKm());
                    // Without metres the integer odometer total is printed unchanged, whatever the
                    // mode.
                    totaleKm.setText(String.format(Locale.getDefault(), "%d", oElemento.getTotaleKm()));
                    tvOdo.setText(String.format(Locale.getDefault(), "%d - %d", oElemento.getOdo(), oElemento.getOdoFineTappa()));
                }
            }
            // A zero starting odometer hides the odometer row; mode 2 rows never reach this check.
            if (oElemento.getOdo() == 0) {
                llTotaleOdo.setVisibility(View.GONE);
            }
        }
        PeriodFormatter oFmt;
        Period oPeriod;
        // dataa holds the end and datab the start. The absolute difference in seconds picks the
        // period fields, and ordering oStart before oEnd keeps the Period non-negative even if the
        // end precedes the start.
        long dataa = oElemento.getDataFineTappa();
        long datab = oElemento.getDataTappa();
        long dateDifference = Math.abs((datab - dataa) / 1000);
        DateTime oStart;
        DateTime oEnd;
        if (datab < dataa) {
            oStart = new DateTime(datab);
            oEnd = new DateTime(dataa);
        } else {
            oStart = new DateTime(dataa);
            oEnd = new DateTime(datab);
        }
        oFmt = PeriodFormat.getDefault().withLocale(Locale.getDefault());
        // Under one day (86400 s) the period keeps hours and minutes, with the day field left at
        // zero. Under one week (604800 s) it keeps days and hours, and beyond that years, weeks
        // and days. Example: 278400 s is 3 days 5 hours 20 minutes, which falls in the middle tier
        // and prints as 3 days and 5 hours.
        if (dateDifference < 86400) {
            PeriodType oOrari = PeriodType.dayTime().withSecondsRemoved().withMillisRemoved();
            oPeriod = new Period(oStart, oEnd, oOrari);
        } else if (dateDifference < (604800)) {
            PeriodType oOrari = PeriodType.dayTime().withMinutesRemoved().withSecondsRemoved().withMillisRemoved();
            oPeriod = new Period(oStart, oEnd, oOrari);
        } else {
            PeriodType oOrari = PeriodType.yearWeekDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved();
            oPeriod = new Period(oStart, oEnd, oOrari);
        }
        durataTotale.setText(oFmt.print(oPeriod));
        // Text reads "distance unit x rate currency/unit = total", e.g. "120 km x 0.250 €/km =
        // 30.00". The metres branch converts to the display unit before multiplying. Unit 2's rate
        // is per stored minute, so it is shown per hour next to the hours.
        if (oElemento.getTotaleKm() < 0) {
            mediaSpesaKm.setText("?");
        } else if (dbMezzo.getUnitaDistanza() == 2) {
            // Example: 150 minutes at 0.5 per minute shows 2.5 hours at 30.000 per hour. The total
            // multiplies the raw minutes by the per-minute rate, giving 75.00.
            mediaSpesaKm.setText(String.format(Locale.getDefault(), "%.1f %s x %.3f %s/%s = %.2f", ((double) oElemento.getTotaleKm() + 0) / 60, TabAdapter.getInstance().getStrChilometri(dbMezzo), oElemento.geteKm() * 60, TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrChilometri(dbMezzo), oElemento.getTotaleKm() * oElemento.geteKm()));
        } else {
            if (oElemento.getTotaleMetri() > 0) {
                double km = ((double) oElemento.getTotaleMetri() / 1000);
                if (dbMezzo.getUnitaDistanza() == 1) {
                    km = km / 1.609344;
                }
                // Example: 12345 metres at 0.250 prints "12.35 … x 0.250 … = 3.09". In mode 1 the
                // distance becomes 7.67 and the total 1.92, so the rate applies to the displayed
                // unit.
                mediaSpesaKm.setText(String.format(Locale.getDefault(), "%.02f %s x %.3f %s/%s = %.2f", km, TabAdapter.getInstance().getStrChilometri(dbMezzo), oElemento.geteKm(), TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrChilometri(dbMezzo), km * oElemento.geteKm()));
            } else {
                // Without metres the integer odometer total is multiplied directly, e.g. 120 at
                // 0.250 gives 30.00.
                mediaSpesaKm.setText(String.format(Locale.getDefault(), "%d %s x %.3f %s/%s = %.2f", oElemento.getTotaleKm(), TabAdapter.getInstance().getStrChilometri(dbMezzo), oElemento.geteKm(), TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrChilometri(dbMezzo), oElemento.getTotaleKm() * oElemento.geteKm()));
            }
        }
        // Category totals are written on every bind, even when all are zero and the chart is
        // hidden.
        spesaMeal.setText(currencyFormatter.format(oElemento.getTotaleSpMeal()));
        spesaHotel.setText(currencyFormatter.format(oElemento.getTotaleSpHotel()));
        spesaDivertimento.setText(currencyFormatter.format(oElemento.getTotaleSpDivertimento()));
        spesaAltro.setText(currencyFormatter.format(oElemento.getTotaleSpVarie()));
        // The extra amount and its icon appear only when it is positive; INVISIBLE rather than
        // GONE keeps the row's spacing when it is absent.
        if (oElemento.getTotSpesaAltro() > 0) {
            spesaAltro1.setText(currencyFormatter.format(oElemento.getTotSpesaAltro()));
            immagineRimborso.setVisibility(View.VISIBLE);
            spesaAltro1.setVisibility(View.VISIBLE);
        } else {
            spesaAltro1.setVisibility(View.INVISIBLE);
            immagineRimborso.setVisibility(View.INVISIBLE);
        }
        spesaRif.setText(currencyFormatter.format(oElemento.getTotSpesaRif()));
        spesaCar.setText(currencyFormatter.format(oElemento.getTotaleSpSpese()));
        // Captions are rebuilt on each bind from resources plus the vehicle's unit name, so they
        // follow the vehicle's current unit.
        scrittaSpesaKm.setText(String.format(Locale.getDefault(), "%s / %s", context.getString(R.string.expense), TabAdapter.getInstance().getStrChilometri(dbMezzo)));
        scrittaPeriodo.setText(WordUtils.capitalize(String.format(Locale.getDefault(), "%s", context.getString(R.string.period))));
        scrittaTotaleKm.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.total), TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo)));
        // Static TabAdapter flag; when set, the cost-per-distance block is removed from the
        // layout.
        if (TabAdapter.hidePriceEurInTrips) {
            roadll.setVisibility(View.GONE);
        }
        // The sum covers the same six categories riempiChart stacks. When it is zero or less the
        // chart is removed instead of drawing an empty bar.
        if (oElemento.getTotaleSpMeal() + oElemento.getTotaleSpDivertimento() + oElemento.getTotaleSpHotel() + oElemento.getTotaleSpSpese() + oElemento.getTotSpesaRif() + oElemento.getTotaleSpVarie() > 0) {
            mChart.setVisibility(View.VISIBLE);
            riempiChart(oElemento);
        } else {
            mChart.setVisibility(View.GONE);
        }
    }

    /**
     * Draws one horizontal bar split into six segments, one per expense category. Axes, legend,
     * grid, highlighting, touch and zoom are all turned off, so the bar is a static proportion
     * strip. It uses the MPAndroidChart API in which BarData takes a list of x labels alongside
     * the data sets.
     */
    private void riempiChart(TappaViaggio oElemento) {
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<String> myLabels = new ArrayList<>();
        List<Integer> colori = new ArrayList<>();
        // This limit is replaced later in the method by 0, which is the value in force when the
        // chart draws.
        mChart.setMaxVisibleValueCount(40);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.setHighlightFullBarEnabled(false);
        XAxis xAxis;
        YAxis yl = mChart.getAxisLeft();
        mChart.getAxisRight().setEnabled(false);
        mChart.getAxisLeft().setEnabled(false);
        xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);

        spesaMeal.setText(currencyFormatter.format(oElemento.getTotaleSpMeal()));
        spesaHotel.setText(currencyFormatter.format(oElemento.getTotaleSpHotel()));
        spesaDivertimento.setText(currencyFormatter.format(oElemento.getTotaleSpDivertimento()));
        spesaAltro.setText(currencyFormatter.format(oElemento.getTotaleSpVarie()));
        spesaRif.setText(currencyFormatter.format(oElemento.getTotSpesaRif()));
        spesaCar.setText(currencyFormatter.format(oElemento.getTotaleSpSpese()));
        // Segment order is Rif, Meal, Spese, Hotel, Divertimento, Varie. The colour list below
        // must follow the same order, because the data set assigns colours to stack segments by
        // position.
        float val1 = (float) oElemento.getTotSpesaRif();
        float val2 = (float) oElemento.getTotaleSpMeal();
        float val3 = (float) oElemento.getTotaleSpSpese();
        float val4 = (float) oElemento.getTotaleSpHotel();
        float val5 = (float) oElemento.getTotaleSpDivertimento();
        float val6 = (float) oElemento.getTotaleSpVarie();
        // All six values go into one BarEntry at x index 0, which makes them the stacked segments
        // of a single bar; the one empty label matches that index.
        yVals1.add(
                new BarEntry(
                        new float[]{val1, val2, val3, val4, val5, val6}, 0));
        myLabels.add("");
        colori.add(ContextCompat.getColor(context, R.color.graph_viaggi_rosso));
        colori.add(ContextCompat.getColor(context, R.color.graph_viaggi_arancione));
        colori.add(ContextCompat.getColor(context, R.color.graph_viaggi_marrone));
        colori.add(ContextCompat.getColor(context, R.color.graph_viaggi_viola));
        colori.add(ContextCompat.getColor(context, R.color.graph_viaggi_verde));
        colori.add(ContextCompat.getColor(context, R.color.graph_viaggi_azzurro));
        BarDataSet set1 = new BarDataSet(yVals1, "");

        set1.setColors(colori);
        // A 1 percent bar space lets the single bar fill nearly the whole chart height.
        set1.setBarSpacePercent(1f);
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);
        BarData data = new BarData(myLabels, dataSets);

        mChart.setData(data);
        mChart.getLegend().setEnabled(false);
        mChart.setDescription("");
        // With a limit of 0 no value text is drawn on the segments; the amounts are read from the
        // text views instead.
        mChart.setMaxVisibleValueCount(0);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisRight().setDrawGridLines(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setEnabled(false);
        mChart.getAxisLeft().setDrawAxisLine(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setClickable(false);
        // Must come after setData, which supplies the data object whose highlighting is switched
        // off here.
        mChart.getData().setHighlightEnabled(false);
        mChart.setPinchZoom(false);


        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(false);

        // The bar grows over 900 ms each time a summary row with non-zero expenses is bound.
        mChart.animateY(900, Easing.EasingOption.EaseInOutCubic);


    }


    /**
     * Binds one stop. stato becomes 1 for a 102 stop whose sottoTipo is neither 0 nor 2, marking a
     * driving leg. Such rows show the note in place of distance and address and hide the label and
     * note lines. With sottoTipo 1 they also get an average speed and, given an arrival latitude,
     * a two-point map. Type 120 rows show the address in the distance slot and hide the expense
     * totals, and types below 100 carry a litre reading.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindTappaLista(TappaViaggio oElemento) {
        int stato = 0;
        double speed = 0;
        System.out.println("agg " + oElemento.getTipoTappa());
        // Icon by stop type: flags for 101 and 103, and a parking or steering-wheel icon for 102.
        // Any other type gets a custom expense icon when getTipoSpesa() is 5, otherwise the fuel
        // icon.
        if (oElemento.getTipoTappa() == 101) {
            icona.setImageResource(R.drawable.bandiera_verde);
        } else if (oElemento.getTipoTappa() == 102) {
            System.out.println("Sottotipo = " + oElemento.getSottoTipo());
            if (oElemento.getSottoTipo() == 2 || oElemento.getSottoTipo() == 0) {
                icona.setImageResource(R.drawable.free_parking);
            } else {
                icona.setImageResource(R.drawable.steering_wheel_green);
                stato = 1;
            }
        } else if (oElemento.getTipoTappa() == 103) {
            icona.setImageResource(R.drawable.bandiera_rossa);
        } else {
            if (oElemento.getTipoSpesa() == 5) {
                // The database icon record holds either an iconics glyph, drawn in its colour at
                // 48 dp, or, when it has no glyph, a drawable resource id.
                IconaSpesa oIcona = DBAdapter.getInstance().getIconaSpesa(oElemento.getIcona());
                if (oIcona.getIcon() != null) {
                    icona.setImageDrawable(new IconicsDrawable(context)
                            .icon(oIcona.getIcon())
                            .color(oIcona.getColor())
                            .sizeDp(48));
                } else {
                    icona.setImageResource(oIcona.getResId());
                }
            } else {
                icona.setImageResource(R.drawable.gas_station);
            }
        }
        // The start always shows date, year and time; the end time itself is never printed, only
        // the duration below.
        dataStart.setText(DateUtils.formatDateTime(context, oElemento.getDataTappa(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_TIME));
        if (oElemento.getTipoTappa() == 120) {
            llTotSpese.setVisibility(View.GONE);
        } else {
            llTotSpese.setVisibility(View.VISIBLE);
        }
        // A stop with no positive end time gets a blank duration line and no speed.
        if (oElemento.getDataFineTappa() <= 0) {
            dataEnd.setText("");
        }
        if (oElemento.getDataFineTappa() > 0) {
            PeriodFormatter oFmt;
            Period oPeriod;
            long dataa = oElemento.getDataFineTappa();
            long datab = oElemento.getDataTappa();
            long dateDifference = Math.abs((datab - dataa) / 1000);
            DateTime oStart;
            DateTime oEnd;
            if (datab < dataa) {
                oStart = new DateTime(datab);
                oEnd = new DateTime(dataa);
            } else {
                oStart = new DateTime(dataa);
                oEnd = new DateTime(datab);
            }
            oFmt = PeriodFormat.getDefault().withLocale(Locale.getDefault());
            // These are the same three tiers as the summary: hours and minutes under a day, days
            // and hours under a week, then years, weeks and days.
            if (dateDifference < 86400) {
                PeriodType oOrari = PeriodType.dayTime().withSecondsRemoved().withMillisRemoved();
                oPeriod = new Period(oStart, oEnd, oOrari);

            } else if (dateDifference < (604800)) {
                PeriodType oOrari = PeriodType.dayTime().withMinutesRemoved().withSecondsRemoved().withMillisRemoved();
                oPeriod = new Period(oStart, oEnd, oOrari);
            } else {
                PeriodType oOrari = PeriodType.yearWeekDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved();
                oPeriod = new Period(oStart, oEnd, oOrari);
            }
            dataEnd.setText(oFmt.print(oPeriod));
            // Average speed for a sottoTipo 1 driving leg. The distance comes from measured metres
            // when present, otherwise from the odometer difference. The duration is rounded to
            // whole minutes before dividing: 45 km over 2700 s is 45 minutes, or 0.75 h, giving 60
            // km/h.
            if (oElemento.getTipoTappa() == 102 && oElemento.getSottoTipo() == 1) {
                double diff = 0;
                if (oElemento.getDistanzaMetri() > 0) {
                    if (dbMezzo.getUnitaDistanza() == 0) {
                        diff = (double) oElemento.getDistanzaMetri() / 1000;
                    } else {
                        diff = (double) oElemento.getDistanzaMetri() / 1000 / 1.609344;
                    }
                } else {
                    // Without metres the odometer difference is used as is, in the vehicle's own
                    // unit.
                    diff = (double) oElemento.getOdoFineTappa() - (double) oElemento.getOdo();
                }
                System.out.println("odo inizio " + oElemento.getOdo() + " finale " + oElemento.getOdoFineTappa());
                long dateDifference2 = Math.abs((datab - dataa) / 1000);

                float diffInMin = (float) dateDifference2 / 60;
                // A leg shorter than 30 seconds rounds to 0 minutes, and the double division then
                // yields Infinity, or NaN when the distance is also 0. Infinity passes the later
                // speed > 0 test; NaN does not.
                int diffMinRounded = Math.round(diffInMin);
                speed = diff / ((double) diffMinRounded / 60);
                System.out.println("risultato km/h = " + speed);
            }
        }
        // Type 120 rows put the address in the km view and leave indirizzo empty but visible.
        if (oElemento.getTipoTappa() == 120) {
            km.setText(oElemento.getIndirizzo());
            indirizzo.setText("");
            km.setVisibility(View.VISIBLE);
            indirizzo.setVisibility(View.VISIBLE);

        } else if (stato == 0) {
            // Mode 2 shows minutes as hours: time since the previous stop, plus time since
            // departure in brackets when the two differ. Example: 90 and 210 minutes print "1.5
            // (3.5)".
            if (dbMezzo.getUnitaDistanza() == 2) {
                double kmPrec = ((double) oElemento.getDaPrecedente() + 0) / 60;
                double kmPart = ((double) oElemento.getDaPartenza() + 0) / 60;
                if (oElemento.getDaPrecedente() == oElemento.getDaPartenza()) {
                    km.setText(String.format(Locale.getDefault(), "%s %.1f", TabAdapter.getInstance().getStrChilometri(dbMezzo), kmPrec));
                } else {
                    km.setText(String.format(Locale.getDefault(), "%s %.1f (%.1f)", TabAdapter.getInstance().getStrChilometri(dbMezzo), kmPrec, kmPart));
                }
            } else {
                System.out.println("Eccoci distanzaMetri " + oElemento.getDistanzaMetri());
                // Measured metres replace the odometer figures and drop the since-departure
                // figure. Example: 12345 metres prints "12.3" in mode 0, or "7.7" in any other
                // mode.
                if (oElemento.getDistanzaMetri() > 0) {
                    double dist;
                    if (dbMezzo.getUnitaDistanza() == 0) {
                        dist = (double) oElemento.getDistanzaMetri() / 1000;
                    } else {
                        dist = (double) oElemento.getDistanzaMetri() / 1000 / 1.609344;
                    }
                    km.setText(String.format("%s %s", TabAdapter.getInstance().getStrChilometri(dbMezzo), doubleFormatter2.format(dist)));
                } else {
                    // Odometer distances since the previous stop, with the since-departure
                    // distance in brackets when different, e.g. "120 (450)".
                    if (oElemento.getDaPrecedente() == oElemento.getDaPartenza()) {
                        km.setText(String.format("%s %s", TabAdapter.getInstance().getStrChilometri(dbMezzo), integerFormatter.format(oElemento.getDaPrecedente())));
                    } else {
                        km.setText(String.format("%s %s (%s)", TabAdapter.getInstance().getStrChilometri(dbMezzo), integerFormatter.format(oElemento.getDaPrecedente()), integerFormatter.format(oElemento.getDaPartenza())));
                    }
                }
            }
            // This plain address is overwritten further down by the bold name plus address when
            // the stop has a name.
            indirizzo.setText(oElemento.getIndirizzo());
            km.setVisibility(View.VISIBLE);
            indirizzo.setVisibility(View.VISIBLE);
        } else {
            // Driving legs clear both lines and let the km line carry the note. A null note counts
            // as non-empty here, so the km view stays visible with no text.
            km.setText("");
            indirizzo.setText("");
            if (oElemento.getNote() != null && oElemento.getNote().equals("")) {
                km.setVisibility(View.GONE);
            } else {
                km.setVisibility(View.VISIBLE);
                km.setText(oElemento.getNote());
            }
            indirizzo.setVisibility(View.GONE);
        }
        // The separate note line is only for non-driving stops, so a driving leg's note is not
        // shown twice.
        if (oElemento.getNote() != null && !oElemento.getNote().equals("") && stato == 0) {
            note.setText(oElemento.getNote());
            note.setVisibility(View.VISIBLE);
        } else {
            note.setVisibility(View.GONE);
        }

        // A layout with iconaTappa shows one category glyph, so the three small indicator icons
        // are hidden.
        if (iconaTappa != null) {
            seKm.setVisibility(View.GONE);
            seFuel.setVisibility(View.GONE);
            seAltro.setVisibility(View.GONE);
            // The amount defaults to the other-expense value; the fuel branch below replaces it
            // with the refuel amount.
            if (oElemento.getSpesaAltro() != 0) {
                totalePrezzo.setText(currencyFormatter.format(oElemento.getSpesaAltro()));
            } else {
                totalePrezzo.setText("");
            }
            IconicsDrawable drawable = null;
            // Glyph choice goes in order: a sottoTipo 1 driving leg first, then getTipoSpesa() 1
            // to 5, then the fuel glyph for stop types below 99. Anything else leaves drawable
            // null, and null is what gets passed to setIcon.
            if (oElemento.getTipoTappa() == 102 && oElemento.getSottoTipo() == 1) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon2.cmd_road_variant)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
            } else if (oElemento.getTipoSpesa() == 1) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon.cmd_food_fork_drink)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
            } else if (oElemento.getTipoSpesa() == 2) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon2.cmd_hotel)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
            } else if (oElemento.getTipoSpesa() == 3) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon.cmd_cash_usd)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
            } else if (oElemento.getTipoSpesa() == 4) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon.cmd_emoticon)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
            } else if (oElemento.getTipoSpesa() == 5) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon.cmd_car)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
            } else if (oElemento.getTipoTappa() < 99) {
                drawable = new IconicsDrawable(context)
                        .icon(CommunityMaterial.Icon.cmd_gas_station)
                        .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                        .sizeDp(34);
                totalePrezzo.setText(currencyFormatter.format(oElemento.getSpesaRif()));
            }
            iconaTappa.setIcon(drawable);
        } else if (oElemento.getTipoTappa() < 2) {        //Vuota o rifornimento
            totalePrezzo.setText(currencyFormatter.format(oElemento.getSpesaRif()));
            seAltro.setVisibility(View.GONE);
            seKm.setVisibility(View.GONE);
            seFuel.setVisibility(View.VISIBLE);
        } else if (oElemento.getSpesaAltro() > 0) {       //Altro
            totalePrezzo.setText(currencyFormatter.format(oElemento.getSpesaAltro()));
            seAltro.setVisibility(View.VISIBLE);
            seKm.setVisibility(View.GONE);
            seFuel.setVisibility(View.GONE);
        } else {                                        //Km
            seAltro.setVisibility(View.GONE);
            if (TabAdapter.hidePriceEurInTrips) {
                seKm.setVisibility(View.GONE);
                totalePrezzo.setVisibility(View.GONE);
            } else {
                seKm.setVisibility(View.VISIBLE);
                totalePrezzo.setText(currencyFormatter.format(oElemento.getSpesaKm()));
            }
            seFuel.setVisibility(View.GONE);
        }
        // In this row shape totaleKm shows the trip's running distance cost as currency, whereas
        // in the summary row it holds a distance.
        if (TabAdapter.hidePriceEurInTrips) {
            road.setVisibility(View.GONE);
            totaleKm.setVisibility(View.GONE);
        } else {
            System.out.println("viaggio " + oElemento.getTotaleKm() + " " + oElemento.getSpesaKm());
            totaleKm.setText(currencyFormatter.format(oElemento.getTotSpesaKm()));
        }
        totaleAltro.setText(currencyFormatter.format(oElemento.getTotSpesaAltro()));
        totaleRif.setText(currencyFormatter.format(oElemento.getTotSpesaRif()));
        if (oElemento.getTipoTappa() < 100) {
            // stato litri
            if (oElemento.getTipoTappa() == 1) {
                // Type 1 uses the first litre caption and other refuel types the second, both
                // formatted with 2 to 3 decimals.
                nome.setText(String.format("%s: %s", TabAdapter.getInstance().getStrLitri1(dbMezzo), doubleFormatter.format(oElemento.getLitri())));
            } else {
                nome.setText(String.format("%s: %s", TabAdapter.getInstance().getStrLitri2(dbMezzo), doubleFormatter.format(oElemento.getLitri())));
            }
        } else {
            // Only a positive speed is printed, labelled "mph" in mode 1 and "km/h" in every other
            // mode; stops without a computed speed get an empty line.
            if (speed > 0) {
                if (dbMezzo.getUnitaDistanza() == 1) {
                    nome.setText(String.format(Locale.getDefault(), "%s: %s", "mph", doubleFormatter2.format(speed)));
                } else {
                    nome.setText(String.format(Locale.getDefault(), "%s: %s", "km/h", doubleFormatter2.format(speed)));
                }
            } else {
                nome.setText("");
            }
        }

        llTerzaRiga.setVisibility(View.VISIBLE);

        // The label needs non-empty text on a stop that is neither a driving leg nor type 120.
        // Type 120 hides it with INVISIBLE so the row keeps its height; the others collapse it
        // with GONE.
        if (oElemento.getLabel() != null && !oElemento.getLabel().equals("") && stato == 0 && oElemento.getTipoTappa() != 120) {
            numTappe.setText(oElemento.getLabel());
            numTappe.setVisibility(View.VISIBLE);
        } else {
            if (oElemento.getTipoTappa() == 120) {
                numTappe.setVisibility(View.INVISIBLE);
            } else {
                numTappe.setVisibility(View.GONE);
            }
        }
        String successivo = oElemento.getNome();
        if (successivo == null) {
            successivo = "";
        }
        // A leading "*AUTO*" marker is stripped before display, so "*AUTO*Depot" becomes "Depot".
        if (successivo.startsWith("*AUTO*")) {
            successivo = oElemento.getNome().substring(6);
        }
        // For named non-driving stops the address line is rebuilt as the name, ", " and the
        // address, with only the name in bold; the name alone is shown when there is no address.
        if (!successivo.equals("") && stato == 0) {
            if (oElemento.getIndirizzo() != null && !oElemento.getIndirizzo().equals("")) {
                SpannableStringBuilder str = new SpannableStringBuilder(successivo + ", " + oElemento.getIndirizzo());
                int fine;
                try {
                    fine = successivo.length();
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, fine, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                indirizzo.setText(str);
            } else {
                indirizzo.setText(successivo);
            }
        }
        // Only layouts with an image view handle photos. Clearing fotoAttesa when there is no
        // photo makes any load still in flight for this row discard its bitmap.
        if (immagine != null) {
            if (oElemento.getPathFoto() != null && !oElemento.getPathFoto().equals("")) {
                mettiLaFoto(oElemento.getPathFoto(), immagine);
            } else {
                fotoAttesa = null;
                immagine.setVisibility(View.GONE);
            }
        }
        // The map is drawn only when the stop has coordinates; 0,0 counts as none.
        if (mapView != null) {

            if (oElemento.getLatitudine() != 0 || oElemento.getLongitudine() != 0) {
                // The MapView is created on every bind, and getMapAsync runs the drawing later,
                // once the map is ready.
                mapView.onCreate(null);
                mapView.getMapAsync(googleMap1 -> {
                    // A recycled row's map still holds the markers and line of its previous stop.
                    googleMap1.clear();
                    // Pin by type: pin_green for 101 and sottoTipo 1 legs, pin_red for 103,
                    // pin_rif for type 1, pin_blue for the rest. The initial value is replaced on
                    // every path.
                    int pin = R.drawable.pin_green;
                    if (oElemento.getTipoTappa() == 101) {
                        pin = R.drawable.pin_green;
                    } else if (oElemento.getTipoTappa() == 103) {
                        pin = R.drawable.pin_red;
                    } else if (oElemento.getTipoTappa() == 102 && oElemento.getSottoTipo() == 1) {
                        pin = R.drawable.pin_green;
                    } else if (oElemento.getTipoTappa() == 1) {
                        pin = R.drawable.pin_rif;
                    } else {
                        pin = R.drawable.pin_blue;
                    }
                    LatLng oPosizione = new LatLng(oElemento.getLatitudine(), oElemento.getLongitudine());
                    String distanza = "";
                    // The marker title is the measured distance with at most one decimal, else the
                    // odometer difference, else the stop's name. In the odometer case the
                    // subtraction runs before string concatenation, so 120 is followed directly by
                    // the unit with no space.
                    if (oElemento.getOdoFineTappa() - oElemento.getOdo() > 0 || oElemento.getDistanzaMetri() > 0) {
                        if (oElemento.getDistanzaMetri() > 0) {
                            double dist = 0;
                            if (dbMezzo.getUnitaDistanza() == 0) {
                                dist = (double) oElemento.getDistanzaMetri() / 1000;
                            } else {
                                dist = (double) oElemento.getDistanzaMetri() / 1000 / 1.609344;
                            }
                            distanza = doubleFormatter2.format(dist) + TabAdapter.getInstance().getStrChilometri(dbMezzo);
                        } else {
                            distanza = oElemento.getOdoFineTappa() - oElemento.getOdo() + TabAdapter.getInstance().getStrChilometri(dbMezzo);
                        }
                    } else {
                        distanza = oElemento.getNome();
                    }
                    Marker marker;
                    marker = googleMap1.addMarker(new MarkerOptions().position(oPosizione)
                            .title(distanza)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(pin)));
                    // A sottoTipo 1 leg with an arrival latitude gets a second, pin_red marker at
                    // the arrival point with its info window open. It also gets a curved line
                    // between the two points and a camera fitted to both.
                    if (oElemento.getTipoTappa() == 102 && oElemento.getSottoTipo() == 1 && oElemento.getaLatitudine() != 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        LatLng start_latlng = new LatLng(oElemento.getLatitudine(), oElemento.getLongitudine());
                        builder.include(start_latlng);

                        LatLng end_latlng = new LatLng(oElemento.getaLatitudine(), oElemento.getaLongitudine());
                        System.out.println("latto: " + oElemento.getLongitudine() + " e " + oElemento.getaLongitudine());
                        marker = googleMap1.addMarker(new MarkerOptions().position(end_latlng)
                                .title(distanza)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.pin_red)));
                        if (marker != null) {
                            marker.showInfoWindow();
                        }
                        builder.include(end_latlng);

                        Location locationA = new Location("start");
                        locationA.setLatitude(start_latlng.latitude);
                        locationA.setLongitude(start_latlng.longitude);

                        Location locationB = new Location("stop");
                        locationB.setLatitude(end_latlng.latitude);
                        locationB.setLongitude(end_latlng.longitude);

                        double distance = locationA.distanceTo(locationB);
                        distance = Math.round(distance);
                        System.out.println("latto dist " + distance + " " + Math.abs(start_latlng.latitude));
                        // Legs under 400 m use k 0.5, a bulge of a quarter of the distance; longer
                        // legs use k 0.2, a bulge of a tenth.
                        if (distance < 400) {
                            showCurvedPolyline(googleMap1, start_latlng, end_latlng, .5);
                        } else {
                            showCurvedPolyline(googleMap1, start_latlng, end_latlng, .2);
                        }

                        LatLngBounds bounds = builder.build();
                        int padding = Math.round(context.getResources().getDimension(R.dimen.map_viaggi_padding));
                        try {
                            // When both points coincide the bounds collapse to one point, so the
                            // camera centres on it at zoom 15 instead of fitting. Otherwise the
                            // fit uses no padding and then zooms out by 0.7, leaving a margin
                            // around the pins. Exceptions from moving the camera are discarded.
                            if (bounds.northeast.longitude == bounds.southwest.longitude && bounds.northeast.latitude == bounds.southwest.latitude) {
                                System.out.println("latto passaqui");
                                googleMap1.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude), 15f));
                            } else {
                                System.out.println("latto passala 150");
                                googleMap1.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                                googleMap1.moveCamera(CameraUpdateFactory.zoomBy(-0.7f));
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        // Any other located stop is centred alone at zoom 15.
                        googleMap1.moveCamera(CameraUpdateFactory.newLatLngZoom(oPosizione, 15f));
                    }
                });
            }
        }
    }

    /**
     * Draws a dashed magenta arc from p1 towards p2 as a 100-point polyline along a circle through
     * both points. k sets the curvature: the bulge at the midpoint equals k times half the
     * distance.
     */
    private void showCurvedPolyline(GoogleMap map, LatLng p1, LatLng p2, double k) {
        //Calculate distance and heading between two points
        double d = SphericalUtil.computeDistanceBetween(p1, p2);
        double h = SphericalUtil.computeHeading(p1, p2);

        //Midpoint position
        LatLng p = SphericalUtil.computeOffset(p1, d * 0.5, h);

        //Apply some mathematics to calculate position of the circle center
        double x = (1 - k * k) * d * 0.5 / (2 * k);
        // x is the circle centre's distance from the midpoint and r is its radius. They satisfy r²
        // = x² + (d/2)², so the circle passes through both points. Example: d 300 m and k 0.5 give
        // x 112.5 m, r 187.5 m and a 75 m bulge.
        double r = (1 + k * k) * d * 0.5 / (2 * k);
        System.out.println("latto disp heading = " + h);
        // The centre is placed at right angles to the p1→p2 heading, turning one way or the other
        // by the sign of h.
        LatLng c1 = SphericalUtil.computeOffset(p, x, h < 0 ? h - 90 : h + 90);

        //Calculate heading between circle center and two points
        double h1 = SphericalUtil.computeHeading(c1, p1);
        double h2 = SphericalUtil.computeHeading(c1, p2);

        //Calculate positions of points on circle border and add them to polyline options
        int numpoints = 100;
        // The arc is sampled by stepping the heading from the centre evenly from h1 towards h2.
        double step = (h2 - h1) / numpoints;

        PolylineOptions options = new PolylineOptions();
        List<PatternItem> pattern = Arrays.asList(
                new Dash(30), new Gap(20));
        for (int i = 0; i < numpoints; i++) {
            LatLng pi = SphericalUtil.computeOffset(c1, r, h1 + i * step);
            options.add(pi);
        }
        //Draw polyline
        map.addPolyline(options.width(10).color(Color.MAGENTA).geodesic(false).pattern(pattern));
    }


    /**
     * Loads a stop photo from a local file into laFoto with Glide. fotoAttesa is set before the
     * request, so a later bind, or a later call with a missing file, supersedes it. The view stays
     * hidden until the bitmap for the current file arrives.
     */
    private void mettiLaFoto(String foto, final ImageView laFoto) {
        TabAdapter.permessoWrite = true;
        // A stored path may carry tab-separated extra text, and only the part before the first tab
        // is used. A trailing tab with nothing after it splits into one piece, so that path keeps
        // its tab.
        if (foto.contains("\t")) {
            String[] arrOfStr = foto.split("\t");
            if (arrOfStr.length > 1) {
                foto = arrOfStr[0];
            }
        }
        File imgFile = new File(foto);
        fotoAttesa = imgFile;
        if (imgFile.exists()) {
            // Hidden with GONE while loading, so a row never briefly shows the previous stop's
            // picture.
            laFoto.setVisibility(View.GONE);
            // Disk and memory caching are both off, so every bind reads the file again and a photo
            // replaced at the same path shows its new content; the bitmap is decoded at original
            // size.
            Glide.with(context)
                    .asBitmap()
                    .load(imgFile)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            // Compares object identity, not paths: even a rebind to the same path
                            // creates a new File, so the older request's result is dropped and
                            // only the newer one fills the view.
                            if (imgFile != fotoAttesa) return;
                            laFoto.setImageBitmap(resource);
                            laFoto.setVisibility(View.VISIBLE);
                        }
                    });

        } else {
            // A path whose file does not exist keeps the space reserved but empty, unlike a stop
            // with no photo, whose view is removed.
            laFoto.setVisibility(View.INVISIBLE);
        }
    }
}
