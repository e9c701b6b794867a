/*
 * Shows the active vehicle's spending for a chosen period as a half pie chart and a text table of
 * per-category totals. onCreateView builds the period spinner from the fixed period labels, the
 * years returned by anniSpese and a final "choose" entry. Each selection stores periodoScelto and
 * calls rinfresca, which reloads the vehicle header. For a custom range, rinfresca opens a date
 * dialog whose OK button hands the dates to mettiIlGrafico; otherwise it sums the records per
 * category itself. Either path fills leRighe and the table, then draws the chart with
 * mettiGrafico. The print button redraws the hidden print chart into a PNG and passes the period
 * and custom dates to PdfReportSpese. mettiGrafico therefore needs leRighe and the static dbMezzo
 * already set by a refresh.
 */
package com.dorvano.myfuellog2.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.RigaSpesa;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.PdfReportSpese;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import toan.android.floatingactionmenu.FloatingActionButton;

/**
 * Implements Updateable so that update() re-runs the whole refresh, and OnDateSetListener so the
 * two date pickers opened by prendiData report back through onDateSet.
 */
public class ReportSpese extends Fragment implements Updateable, DatePickerDialog.OnDateSetListener {
    /**
     * On-screen chart. It is animated and follows the theme colours.
     */
    private PieChart mChartVisibile;
    /**
     * Second chart used only for printing. It always has a white background and small black text,
     * and is saved as a PNG by mettiGrafico.
     */
    private PieChart mChartStampa;
    private ImageView logo;
    private TextView nomeAuto;
    private TextView annoAuto;
    private TextView targaAuto;
    private TextView noteAuto;
    private LinearLayout testata;
    /**
     * Custom range start in milliseconds, normalised to the start of a day. mettiGrafico reads it
     * for the "choose" period, and the print button passes it to PdfReportSpese.
     */
    private long dataDaFiltroValue = 0;
    /**
     * Custom range end in milliseconds, normalised to the end of a day. onDateSet keeps that time
     * of day when only the date changes.
     */
    private long dataAFiltroValue = 0;
    /**
     * Date of the first record in the list from getAllManutenzione. It is set only while still 0,
     * so it is captured once per fragment instance and seeds the start field of the custom dialog.
     */
    private long laDataInizio = 0;
    /**
     * Overwritten by every record scanned, so it ends as the date of the last record in the
     * returned list. It seeds the end field of the custom dialog.
     */
    private long laDataFine = 0;
    private Context context;
    private Spinner spinPeriodo;
    private String[] periodi;
    private MyArrayAdapter myArrayAdapter;

    /**
     * Holds the spinner position as text for the fixed periods ("0", "1", "2", …), or the item's
     * own text for year entries and the "choose" entry.
     */
    private String periodoScelto = "";
    private TextView dataDaFiltro;
    private TextView dataAFiltro;
    private DateFormat formatoData;
    /**
     * Static, so it is shared by every instance of the fragment. onViewCreated and rinfresca both
     * reload it for the active vehicle.
     */
    private static DbMezzo dbMezzo;
    /**
     * Per-category totals, sorted by amount descending. It stays null until the first aggregation,
     * and setData and mettiGrafico both iterate over it.
     */
    private ArrayList<RigaSpesa> leRighe;

    /**
     * Both branches of the selection listener call rinfresca, so this flag only records that the
     * first selection has happened.
     */
    private boolean initialDisplay = true;
    private NumberFormat formatoValuta;

    /**
     * Id of the active vehicle from the "veicoloAttivo" preference. rinfresca compares the current
     * preference against it to detect a vehicle change.
     */
    private String udid;

    /**
     * Called through Updateable; delegates to rinfresca.
     */
    @Override
    public void update() {
        rinfresca();
    }

    public static ReportSpese newInstance() {
        return new ReportSpese();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Takes the context from the container argument, so this view must be inflated with a
        // non-null parent.
        context = container.getContext();
        formatoData = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        View view = inflater.inflate(R.layout.fragment_report_spese, container, false);
        int[] margini = MainActivity.aggiustaToolBar(getActivity());
        LinearLayout rl = view.findViewById(R.id.linear_layout_principale);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl.getLayoutParams();
        // Top margin is the sum of the two values returned by aggiustaToolBar, which pushes the
        // content below the toolbar.
        params.topMargin = margini[0] + margini[1];
        rl.setLayoutParams(params);
        nomeAuto = view.findViewById(R.id.nome_auto);
        annoAuto = view.findViewById(R.id.anno_auto);
        targaAuto = view.findViewById(R.id.targa_auto);
        noteAuto = view.findViewById(R.id.note_auto);
        FloatingActionButton vai = view.findViewById(R.id.print);
        vai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Draws the print chart first, because drawing it also writes pie_image.png; that
                // way the image exists before preparaPDF runs.
                mettiGrafico(mChartStampa, true);
                PdfReportSpese pdfReportSpese = new PdfReportSpese();
                pdfReportSpese.setPeriodo(periodoScelto);
                pdfReportSpese.preparaPDF(getContext(), udid, dataDaFiltroValue, dataAFiltroValue);
            }
        });
        logo = view.findViewById(R.id.logo);
        testata = view.findViewById(R.id.testata);
        spinPeriodo = view.findViewById(R.id.spin_periodo);
        spinPeriodo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Positions inside the fixed periods array become their index as text. Later
                // positions take their label instead. With three fixed periods, position 2 gives
                // "2" and position 3 gives the first year label.
                if (pos < getResources().getStringArray(R.array.periods).length) {
                    periodoScelto = String.valueOf(pos);
                } else {
                    periodoScelto = spinPeriodo.getSelectedItem().toString();
                }
                System.out.println("Questo periodo scelto " + periodoScelto);
                // Every selection, including the first one the spinner fires on its own, refreshes
                // the report.
                if (!initialDisplay) {
                    rinfresca();
                } else {
                    initialDisplay = false;
                    rinfresca();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Spinner list order is: fixed period labels, then each year from anniSpese, then the
        // "choose" entry last.
        ArrayList<String> periodiArrayList = new ArrayList<>();
        periodiArrayList.addAll(Arrays.asList(getResources().getStringArray(R.array.periods)));
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // dataLimite starts from the epoch instant, swaps in the previous calendar year and zeroes
        // hour and minute. It is then passed to anniSpese together with the vehicle id.
        int anno = calendar.get(Calendar.YEAR) - 1;
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.YEAR, anno);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        long dataLimite = calendar.getTimeInMillis();
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        udid = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
        udid = pref.getString("veicoloAttivo", "");

        ArrayList<Integer> anniSpese = sqlManutenzione.anniSpese(udid, dataLimite);
        for (Integer i : anniSpese) {
            periodiArrayList.add("" + i);
        }

        // "choose" is always after the fixed periods, so its position never falls below the
        // fixed-array length and periodoScelto receives its text.
        periodiArrayList.add(getString(R.string.choose));
        periodi = periodiArrayList.toArray(new String[periodiArrayList.size()]);
        myArrayAdapter = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.period), periodi, R.layout.custom_spinner);
        spinPeriodo.setAdapter(myArrayAdapter);

        mChartVisibile = view.findViewById(R.id.chart1);
        // Theme 1 gets a transparent chart background; other themes get white.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            mChartVisibile.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mChartVisibile.setBackgroundColor(Color.WHITE);
        }

        // Slices show percentages of the total; the PercentFormatter set in setData appends the
        // percent sign.
        mChartVisibile.setUsePercentValues(true);

        mChartStampa = view.findViewById(R.id.chart_stampa);
        mChartStampa.setBackgroundColor(Color.WHITE);
        mChartStampa.setUsePercentValues(true);

        return view;
    }

    /**
     * Configures chart as a half donut and sets its data from leRighe. With perStampa it also uses
     * 6-size text and black values, skips the animation and saves the bitmap to temp/pie_image.png
     * under the app's external files directory.
     */
    private void mettiGrafico(PieChart chart, boolean perStampa) {

        Calendar cDati = Calendar.getInstance(Locale.getDefault());
        Date dataInizio;
        Date dataFine;
        // Custom range uses the stored millisecond bounds. Every other period asks
        // TabAdapter.calcolaIntervalloDate for a two-element start/end array.
        if (periodoScelto.equals(getString(R.string.choose))) {
            cDati.setTimeInMillis(dataDaFiltroValue);
            dataInizio = cDati.getTime();
            cDati.setTimeInMillis(dataAFiltroValue);
            dataFine = cDati.getTime();
        } else {
            Date[] intervallo;
            intervallo = TabAdapter.calcolaIntervalloDate(periodoScelto);
            dataInizio = intervallo[0];
            dataFine = intervallo[1];

        }
        cDati.setTime(dataInizio);
        long dataInizioMill = cDati.getTimeInMillis();
        int annoDataInizio = cDati.get(Calendar.YEAR);

        cDati.setTime(dataFine);
        long dataFineMill = cDati.getTimeInMillis();
        int annoDataFine = cDati.get(Calendar.YEAR);
        String range;
        // Builds the centre label. Periods "1" and "2" give full month name plus the end year. "0"
        // gives nothing. Other fixed periods and years give an abbreviated month span, such as
        // start and end months joined by a hyphen with one year when both fall in the same year,
        // or each month with its own year otherwise.
        if (periodoScelto.equals("1") || periodoScelto.equals("2")) {
            range = String.format("%tB %tY", dataInizio, dataFine);
        } else if (periodoScelto.equals("0")) {
            range = "";
        } else {
            if (annoDataInizio == annoDataFine) {
                range = String.format("%tb-%tb %tY", dataInizio, dataFine, dataFine);
            } else {
                range = String.format("%tb %tY-%tb %tY", dataInizio, dataInizio, dataFine, dataFine);
            }
        }
        // The custom range replaces the label with a locale-aware date range from DateUtils,
        // showing day, abbreviated month and year.
        if (periodoScelto.equals(getString(R.string.choose))) {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR;
            range = DateUtils.formatDateRange(context, dataInizioMill, dataFineMill, flags);
        }
        // Centre text appears only when there is at least one category row. It holds the vehicle
        // name, the expenses word and the range, and setColor paints the range holo blue. Four
        // trailing line breaks add blank lines below it.
        int size = leRighe.size();
        if (size > 0) {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                chart.setCenterTextColor(Color.GRAY);
            }
            chart.setCenterText(setColor(dbMezzo.getNome() + "\n" + getResources().getString(R.string.expenses) + " " + range + "\n\n\n\n", range, ColorTemplate.getHoloBlue()));
        } else {
            chart.setCenterText("");
        }
        // The print chart uses much smaller centre text than the screen chart.
        if (perStampa) chart.setCenterTextSize(6);

        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.TRANSPARENT);
        // Print always uses a white translucent ring. On screen, theme 1 uses black at alpha 90
        // and other themes white at alpha 60.
        if (perStampa) {
            chart.setTransparentCircleColor(Color.WHITE);
            chart.setTransparentCircleAlpha(90);
        } else {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                chart.setTransparentCircleColor(Color.BLACK);
                chart.setTransparentCircleAlpha(90);
            } else {
                chart.setTransparentCircleColor(Color.WHITE);
                chart.setTransparentCircleAlpha(60);
            }
        }
        chart.setTransparentCircleRadius(61f);
        chart.setHoleRadius(58f);
        chart.setDrawCenterText(true);
        chart.setRotationEnabled(false);

        chart.setHighlightPerTapEnabled(false);
        // A 180° maximum angle with a 180° starting rotation draws only the upper half of the
        // donut.
        chart.setMaxAngle(180f); // HALF CHART
        chart.setRotationAngle(180f);

        // perStampa is passed as setData's recum flag. It adds the light palettes and blanks the
        // slice labels.
        PieData data = setData(perStampa);
        if (perStampa) data.setValueTextSize(6);
        if (perStampa) {
            data.setValueTextColor(Color.BLACK);
        } else {
            data.setValueTextColor(Color.WHITE);
        }
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);

        chart.invalidate();
        // Only the screen chart animates; the print chart must be complete immediately, because
        // its bitmap is captured below.
        if (!perStampa) {
            chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        }
        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        // The legend is configured but then switched off, so slices are identified only by their
        // labels and by the table.
        chart.getLegend().setEnabled(false);
        // Adds bottom padding from the half_pie_offset dimension.
        chart.setExtraOffsets(0, 0, 0, getContext().getResources().getDimension(R.dimen.half_pie_offset));

        // The screen chart stops here; only the print chart is written to disk.
        if (!perStampa) return;

        String path = getContext().getExternalFilesDir(null).toString() + File.separator + "temp";
        File saveFolder = new File(path);
        if (!saveFolder.exists()) {
            // If the temp folder neither exists nor can be created, the method returns and no
            // image is written.
            if (!saveFolder.mkdirs()) return;
        }
        String filePath = path + File.separator + "pie_image.png";

        try {
            FileOutputStream out = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 has no effect. Any write error is printed
            // and otherwise ignored.
            chart.getChartBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends one row to testata with a 3:2 width split between description and amount.
     * formatoValuta must already be set, which rinfresca and mettiIlGrafico both do before calling
     * this.
     */
    private void riempiRiga(String stringa, double importo) {

        TableRow riga = new TableRow(context);
        riga.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f));

        TextView campoDescrizione = new TextView(context);
        campoDescrizione.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f));
        campoDescrizione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        campoDescrizione.setText(stringa);
        riga.addView(campoDescrizione);

        TextView campValore = new TextView(context);
        campValore.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f));
        campValore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        campValore.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The amount is formatted with the app's currency formatter, and its colour follows the
        // theme: white for theme 1, black otherwise.
        campValore.setText(formatoValuta.format(importo));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            campValore.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            campValore.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        riga.addView(campValore);

        testata.addView(riga);
    }

    /**
     * Builds the pie data from leRighe. Categories under 5% of the total are merged into one
     * "other" slice. Example: amounts 60, 37 and 3 give a total of 100; 3% goes to other with
     * contaBigli 1, so the slices are 60 and 37 in palette colours 0 and 1, and the other slice
     * gets palette colour 2 instead of grey.
     */
    private PieData setData(boolean recum) {

        ArrayList<Entry> yVals1 = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Integer> colori = new ArrayList<>();
        ArrayList<Integer> coloriAspetto = new ArrayList<>();
        int contaRighe = 0;
        // Print output starts the palette with the medium-light and light custom colours. The
        // screen starts directly with the medium colours.
        if (recum) {
            for (int c : Constants.MIEI_COLORI_MEDIO_CHIARI) coloriAspetto.add(c);
            for (int c : Constants.MIEI_COLORI_CHIARI) coloriAspetto.add(c);

        }
        for (int c : Constants.MIEI_COLORI_MEDI) coloriAspetto.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS) coloriAspetto.add(c);
        for (int c : Constants.MIEI_COLORI_SCURI) coloriAspetto.add(c);
        coloriAspetto.add(ColorTemplate.getHoloBlue());
        for (int c : ColorTemplate.COLORFUL_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS) coloriAspetto.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS) coloriAspetto.add(c);
        coloriAspetto.add(ColorTemplate.getHoloBlue());
        double totale = 0;
        // If every amount is zero, the total is 0 and each percentage is NaN. NaN fails the < 5
        // test, so those rows become their own slices.
        for (RigaSpesa spesa : leRighe) {
            totale += spesa.getImporto();
        }
        double valoreAltro = 0d;
        int contaBigli = 0;
        for (RigaSpesa spesa : leRighe) {
            if (100d * spesa.getImporto() / totale < 5) {
                valoreAltro += spesa.getImporto();
                contaBigli++;
            } else {
                // Colours and entry x-indices follow the sorted order, so the largest category
                // always takes the first palette colour.
                colori.add(coloriAspetto.get(contaRighe));
                yVals1.add(new Entry(spesa.getImporto().floatValue(), contaRighe));
                // Screen labels show the category description, or "" when it is null. Print labels
                // are always empty.
                if (!recum) {
                    if (spesa.getIcona() == null) {
                        xVals.add("");
                    } else {
                        xVals.add(spesa.getIcona());
                    }
                } else {
                    xVals.add("");
                }
                contaRighe++;
            }

        }
        if (valoreAltro > 0) {
            yVals1.add(new Entry((float) valoreAltro, contaRighe));
            if (!recum) {
                xVals.add(getResources().getString(R.string.altro_png));
            } else {
                xVals.add("");
            }
            // Grey marks the other slice only when it merges two or more categories. A single
            // merged category keeps the next palette colour.
            if (contaBigli > 1) {
                colori.add(ContextCompat.getColor(getContext(), R.color.grey_500));
            } else {
                colori.add(coloriAspetto.get(contaRighe));
            }
        }
        // create pie data set
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        // Slices are drawn without gaps, and a highlighted slice is shifted outward by 5.
        dataSet.setSliceSpace(0);
        dataSet.setSelectionShift(5F);
        dataSet.setColors(colori);
        // instantiate pie data object now
        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());

        return data;
    }

    /**
     * Colours the first occurrence of stringaDaColorare inside stringaIntera. If setSpan throws,
     * for example when the substring is missing and pos is -1, the error is printed and the string
     * is returned without the span.
     */
    private SpannableString setColor(String stringaIntera, String stringaDaColorare, int colore) {
        SpannableString s = new SpannableString(stringaIntera);
        int pos = stringaIntera.indexOf(stringaDaColorare);
        try {
            s.setSpan(new ForegroundColorSpan(colore), pos, pos + stringaDaColorare.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Reads the active vehicle and loads its record into dbMezzo once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        udid = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
        udid = pref.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);
    }

    /**
     * Refreshes the whole report. tuttiGliAnni becomes true when the active vehicle differs from
     * the stored udid, and in that case the spinner's year list is rebuilt after drawing.
     */
    public void rinfresca() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
        boolean tuttiGliAnni = !pref.getString("veicoloAttivo", "").equals(udid);
        udid = pref.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);
        nomeAuto.setText(dbMezzo.getNome());
        // A year of zero or less leaves the year field empty.
        if (dbMezzo.getAnno() > 0) {
            annoAuto.setText(String.format(Locale.getDefault(), "%d", dbMezzo.getAnno()));
        } else {
            annoAuto.setText("");
        }

        targaAuto.setText(dbMezzo.getTarga());
        noteAuto.setText(dbMezzo.getNote());

        String marca = "";
        // The brand string loses its ".png" suffix and becomes a drawable name. A missing brand or
        // any exception falls back to the "auto" drawable.
        try {
            marca = dbMezzo.getMarcaVeicolo().replaceAll(".png", "");
        } catch (Exception e) {
            //
        }
        if (marca.equals("")) marca = "auto";

        logo.setImageResource(context.getResources().getIdentifier(marca, "drawable", context.getPackageName()));

        // The custom period opens a dialog instead of drawing. Nothing is recomputed until OK
        // calls mettiIlGrafico with the chosen bounds.
        if (periodoScelto.equals(getString(R.string.choose))) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            Calendar calFin = Calendar.getInstance(Locale.getDefault());

            IconicsDrawable drawer;
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                drawer = new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_chart_arc).color(Color.CYAN).sizeDp(36);
            } else {
                drawer = new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_chart_arc).color(Color.BLUE).sizeDp(36);
            }

            // autoDismiss is off, so each button callback dismisses the dialog explicitly.
            MaterialDialog alertDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.choose)
                    .customView(R.layout.alert_filter_rif, false)
                    .icon(drawer)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            Calendar cI = Calendar.getInstance();

                            cI.setTimeInMillis(dataDaFiltroValue);
                            Date dataInizio = cI.getTime();

                            cI.setTimeInMillis(dataAFiltroValue);
                            Date dataFine = cI.getTime();
                            mettiIlGrafico(dataInizio, dataFine, tuttiGliAnni);
                            dialog.dismiss();

                        }
                    })
                    .positiveText(getResources().getString(android.R.string.ok))
                    .autoDismiss(false)
                    .neutralText(getResources().getString(android.R.string.cancel))
                    .build();

            View lView = alertDialog.getCustomView();

            dataDaFiltro = lView.findViewById(R.id.data_partenza);
            dataAFiltro = lView.findViewById(R.id.data_finale);

            // Seeds the start field at 00:00:00.000 of laDataInizio's day. If no aggregation has
            // run yet, laDataInizio is 0 and the field starts on the epoch day.
            cal.setTimeInMillis(laDataInizio);
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
            dataDaFiltroValue = cal.getTimeInMillis();

            // Seeds the end field at the last millisecond of laDataFine's day, so records on that
            // day pass the inclusive range check.
            calFin.setTimeInMillis(laDataFine);
            calFin.set(Calendar.HOUR_OF_DAY, calFin.getActualMaximum(Calendar.HOUR_OF_DAY));
            calFin.set(Calendar.MINUTE, calFin.getActualMaximum(Calendar.MINUTE));
            calFin.set(Calendar.SECOND, calFin.getActualMaximum(Calendar.SECOND));
            calFin.set(Calendar.MILLISECOND, calFin.getActualMaximum(Calendar.MILLISECOND));
            dataAFiltroValue = calFin.getTimeInMillis();

            dataDaFiltro.setText(formatoData.format(dataDaFiltroValue));
            dataAFiltro.setText(formatoData.format(dataAFiltroValue));

            // Tap codes 3 and 4 become picker tags "data3" and "data4", which onDateSet uses to
            // know which field to update.
            dataDaFiltro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prendiData(view, 3);
                }
            });
            dataAFiltro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prendiData(view, 4);
                }
            });

            alertDialog.show();
        } else {
            Calendar cDati = Calendar.getInstance(Locale.getDefault());

            Date dataInizio;
            Date dataFine;
            if (periodoScelto.equals(getString(R.string.choose))) {
                cDati.setTimeInMillis(dataDaFiltroValue);
                dataInizio = cDati.getTime();
                cDati.setTimeInMillis(dataAFiltroValue);
                dataFine = cDati.getTime();
            } else {
                // This branch runs only for non-custom periods, so the interval comes from
                // TabAdapter.calcolaIntervalloDate.
                Date[] intervallo;
                intervallo = TabAdapter.calcolaIntervalloDate(periodoScelto);
                dataInizio = intervallo[0];
                dataFine = intervallo[1];

            }
            Calendar cSpese = Calendar.getInstance(Locale.getDefault());
            formatoValuta = TabAdapter.getInstance().getCurrencyFormatter();

            SqlManutenzione sqlManutenzione = new SqlManutenzione();

            // Preparo i dati per il grafico
            Hashtable<String, Double> logFromDbByTotProfitForTime = new Hashtable<>(30);
            // Loads the vehicle's records with fixed query arguments. Each record is summed by its
            // icon key.
            ArrayList<DbManutenzione> manutenzioni = sqlManutenzione.getAllManutenzione(udid, true, false, "s", null, 0, 0);
            for (DbManutenzione manutentore : manutenzioni) {
                cSpese.setTimeInMillis(manutentore.getDataManutenzione());
                Date ultimaSpesa = cSpese.getTime();
                if (laDataInizio == 0) {
                    laDataInizio = manutentore.getDataManutenzione();
                    laDataFine = manutentore.getDataManutenzione();
                } else {
                    laDataFine = manutentore.getDataManutenzione();
                }
                // && binds tighter than ||, so period "0" takes every record, while other periods
                // keep records with start ≤ date ≤ end, inclusive at both ends.
                if (periodoScelto.equals("0") || !ultimaSpesa.before(dataInizio) && !(ultimaSpesa.after(dataFine))) {
                    Double totale = manutentore.getPrezzo();
                    if (logFromDbByTotProfitForTime.containsKey(manutentore.getIcona())) {
                        totale += logFromDbByTotProfitForTime.get(manutentore.getIcona());
                    }
                    logFromDbByTotProfitForTime.put(manutentore.getIcona(), totale);
                }
            }

            // pulisco il riepilogo a testo
            testata.removeAllViews();
            // preparo il dato per il grafico
            leRighe = new ArrayList<>(logFromDbByTotProfitForTime.size());
            // Turns each icon total into a RigaSpesa labelled with the description from
            // getDescrizioneSpesa. Each entry is removed from the map once it has been copied.
            for (Iterator<Map.Entry<String, Double>> it = logFromDbByTotProfitForTime.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Double> pairs = it.next();
                RigaSpesa riga = new RigaSpesa();
                riga.setImporto(Double.parseDouble(pairs.getValue().toString()));
                riga.setIcona(DBAdapter.getInstance().getDescrizioneSpesa(pairs.getKey().toString()));
                leRighe.add(riga);
                it.remove();
            }
            double totale = 0;
            // Sorting descending puts the largest category first in both the table and the chart
            // colour order.
            leRighe = ordinaDatiSpesa(leRighe);
            for (RigaSpesa riga : leRighe) {
                riempiRiga(riga.getIcona(), riga.getImporto());
                totale += riga.getImporto();
            }
            // Closing row holds the sum of every category shown above it.
            riempiRiga(context.getString(R.string.total), totale);

            mettiGrafico(mChartVisibile, false);

            // Fine preparazioni per riepilogo grafico
            if (tuttiGliAnni) { // qua tuttiGliAnni sta per: aggiornaAnni
                ArrayList<String> periodiArrayList = new ArrayList<>();
                periodiArrayList.addAll(Arrays.asList(getResources().getStringArray(R.array.periods)));
                cSpese.setTimeInMillis(System.currentTimeMillis());
                int anno = cSpese.get(Calendar.YEAR) - 1;
                cSpese.setTimeInMillis(0);
                cSpese.set(Calendar.YEAR, anno);
                cSpese.set(Calendar.HOUR_OF_DAY, 0);
                cSpese.set(Calendar.MINUTE, 0);
                long dataLimite = cSpese.getTimeInMillis();

                ArrayList<Integer> anniSpese = sqlManutenzione.anniSpese(udid, dataLimite);
                for (Integer i : anniSpese) {
                    periodiArrayList.add("" + i);
                }
                periodiArrayList.add(getString(R.string.choose));
                periodi = periodiArrayList.toArray(new String[periodiArrayList.size()]);
                myArrayAdapter.notifyDataSetChanged();
                MyArrayAdapter adapter = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.period), periodi, R.layout.custom_spinner);
                spinPeriodo.setAdapter(adapter);
            }

        }

    }

    /**
     * Same aggregation, table and chart drawing as rinfresca's non-custom branch, but with the
     * bounds chosen in the custom dialog. periodoScelto is the choose text here, so the "0"
     * shortcut never applies.
     */
    private void mettiIlGrafico(Date dataInizio, Date dataFine, boolean tuttiGliAnni) {
        Calendar cSpese = Calendar.getInstance(Locale.getDefault());
        formatoValuta = TabAdapter.getInstance().getCurrencyFormatter();

        SqlManutenzione sqlManutenzione = new SqlManutenzione();

        // Preparo i dati per il grafico
        Hashtable<String, Double> logFromDbByTotProfitForTime = new Hashtable<>(30);
        ArrayList<DbManutenzione> manutenzioni = sqlManutenzione.getAllManutenzione(udid, true, false, "s", null, 0, 0);
        for (DbManutenzione manutentore : manutenzioni) {
            cSpese.setTimeInMillis(manutentore.getDataManutenzione());
            Date ultimaSpesa = cSpese.getTime();
            if (laDataInizio == 0) {
                laDataInizio = manutentore.getDataManutenzione();
                laDataFine = manutentore.getDataManutenzione();
            } else {
                laDataFine = manutentore.getDataManutenzione();
            }
            if (periodoScelto.equals("0") || !ultimaSpesa.before(dataInizio) && !(ultimaSpesa.after(dataFine))) {
                Double totale = manutentore.getPrezzo();
                if (logFromDbByTotProfitForTime.containsKey(manutentore.getIcona())) {
                    totale += logFromDbByTotProfitForTime.get(manutentore.getIcona());
                }
                logFromDbByTotProfitForTime.put(manutentore.getIcona(), totale);
            }
        }
        // pulisco il riepilogo a testo
        testata.removeAllViews();
        // preparo il dato per il grafico
        leRighe = new ArrayList<>(logFromDbByTotProfitForTime.size());
        for (Iterator<Map.Entry<String, Double>> it = logFromDbByTotProfitForTime.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Double> pairs = it.next();
            RigaSpesa riga = new RigaSpesa();
            riga.setImporto(Double.parseDouble(pairs.getValue().toString()));
            riga.setIcona(DBAdapter.getInstance().getDescrizioneSpesa(pairs.getKey().toString()));
            leRighe.add(riga);
            it.remove();
        }
        double totale = 0;
        leRighe = ordinaDatiSpesa(leRighe);
        for (RigaSpesa riga : leRighe) {
            riempiRiga(riga.getIcona(), riga.getImporto());
            totale += riga.getImporto();
        }
        riempiRiga(context.getString(R.string.total), totale);

        mettiGrafico(mChartVisibile, false);

        // Fine preparazioni per riepilogo grafico
        if (tuttiGliAnni) { // qua tuttiGliAnni sta per: aggiornaAnni
            ArrayList<String> periodiArrayList = new ArrayList<>();
            periodiArrayList.addAll(Arrays.asList(getResources().getStringArray(R.array.periods)));
            cSpese.setTimeInMillis(System.currentTimeMillis());
            int anno = cSpese.get(Calendar.YEAR) - 1;
            cSpese.setTimeInMillis(0);
            cSpese.set(Calendar.YEAR, anno);
            cSpese.set(Calendar.HOUR_OF_DAY, 0);
            cSpese.set(Calendar.MINUTE, 0);
            long dataLimite = cSpese.getTimeInMillis();

            ArrayList<Integer> anniSpese = sqlManutenzione.anniSpese(udid, dataLimite);
            for (Integer i : anniSpese) {
                periodiArrayList.add("" + i);
            }
            periodiArrayList.add(getString(R.string.choose));
            periodi = periodiArrayList.toArray(new String[periodiArrayList.size()]);
            myArrayAdapter.notifyDataSetChanged();
            MyArrayAdapter adapter = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.period), periodi, R.layout.custom_spinner);
            spinPeriodo.setAdapter(adapter);
        }
    }

    /**
     * Sorts the list in place by amount, largest first (arguments swapped in Double.compare), and
     * returns the same list.
     */
    private ArrayList<RigaSpesa> ordinaDatiSpesa(ArrayList<RigaSpesa> lista) {
        Collections.sort(lista, new Comparator<RigaSpesa>() {
            @Override
            public int compare(RigaSpesa obj1, RigaSpesa obj2) {
                // ## Descending order
                return Double.compare(obj2.getImporto(), obj1.getImporto());
            }
        });
        return lista;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens a date picker preset to the current start (type 3) or end (type 4) value. The tag
     * "data" plus the type tells onDateSet which field to update.
     */
    private void prendiData(View view, int tipoData) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        if (tipoData == 3) {
            c.setTimeInMillis(dataDaFiltroValue);
        }
        if (tipoData == 4) {
            c.setTimeInMillis(dataAFiltroValue);
        }
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                c.get(Calendar.YEAR), // Initial year selection
                c.get(Calendar.MONTH), // Initial month selection
                c.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );
        dpd.show(getActivity().getFragmentManager(), "data" + tipoData);
    }

    /**
     * Replaces only the year, month and day, and keeps the stored time of day. The start bound
     * therefore stays at 00:00:00.000 and the end bound at the last millisecond of the day, as set
     * when the dialog opened.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        Calendar c = Calendar.getInstance(Locale.getDefault());
        if (view.getTag().equals("data3")) {
            c.setTimeInMillis(dataDaFiltroValue);
        }
        if (view.getTag().equals("data4")) {
            c.setTimeInMillis(dataAFiltroValue);
        }
        int originalHour = c.get(Calendar.HOUR_OF_DAY);
        int originalMinute = c.get(Calendar.MINUTE);
        int originalSecond = c.get(Calendar.SECOND);
        int originalMilli = c.get(Calendar.MILLISECOND);

        // monthOfYear is zero-based, matching Calendar's month numbering, so it is passed through
        // unchanged.
        c.set(year, monthOfYear, dayOfMonth, originalHour, originalMinute, originalSecond);
        c.set(Calendar.MILLISECOND, originalMilli);

        // Updates the visible field and the stored value for whichever bound the tag names, and
        // clears any error shown on both fields.
        if (view.getTag().equals("data3")) {
            dataDaFiltro.setText(formatoData.format(c.getTimeInMillis()));
            dataDaFiltro.setError(null);
            dataAFiltro.setError(null);
            dataDaFiltroValue = c.getTimeInMillis();
        } else if (view.getTag().equals("data4")) {
            dataAFiltro.setText(formatoData.format(c.getTimeInMillis()));
            dataDaFiltro.setError(null);
            dataAFiltro.setError(null);
            dataAFiltroValue = c.getTimeInMillis();
        }
    }

}
