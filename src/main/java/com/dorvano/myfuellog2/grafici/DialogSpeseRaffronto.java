/*
 * Shows, in a full-screen dialog, a line chart that compares monthly expenses year by year for the
 * vehicle whose id is stored under the "veicoloAttivo" preference. The expense-type spinner and
 * the stacked switch both feed rinfrescaGraf, which re-reads the vehicle id, rebuilds the palette,
 * loads and sorts the yearly totals in getData and passes them to setupChart. A share button
 * renders the chart area to a bitmap and hands it to TabAdapter. The static stacked flag and the
 * iconeScelte filter are the state that every refresh reads. A detail popup listing the single
 * expenses of one month can be shown from onValueSelected and dragged around; the last dropped
 * position is remembered in xp and yp.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.RigaSpesa;
import com.dorvano.myfuellog2.oggetti.SpeseMensili;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves both as the chart's value-selection listener and as an Updateable, so outside code can
 * request a redraw through update().
 */
public class DialogSpeseRaffronto extends DialogFragment implements OnChartValueSelectedListener, Updateable {
    private String[] gliAnni;
    private ArrayList<String> tuttiServizi;
    private NumberFormat numberFormat;
    private NumberFormat integerFormat;
    /**
     * One entry per year, each carrying that year's monthly amounts; replaced on every getData
     * call.
     */
    private ArrayList<SpeseMensili> leSpeseMensili;
    private ArrayAdapter adapterAnni;
    private Spinner spinAnno;
    private int annoScelto;
    private String[] iServizi;
    private String[] iServiziIcona;
    private String udid;
    private Dialog dialog;
    private Spinner spinServizio;
    private ArrayAdapter adapterServizi;
    private LineChart lineChart;
    /**
     * Icon names of the expense types to filter by; null or empty means every expense is loaded,
     * and at most one entry is ever put in.
     */
    private HashMap<String, Integer> iconeScelte;
    /**
     * Palette rebuilt by getColors on each refresh; getData takes one color per year line and
     * wraps to the start when it runs out.
     */
    private ArrayList<Integer> colors;
    private ArrayList<String> iPeriodiVisualizzati;
    private double yMax;
    private double yMin;
    private LinearLayout soloMargine;
    /**
     * Static, so the stacked mode chosen through newInstance or the switch is shared by every
     * instance and kept after the dialog closes.
     */
    private static boolean stacked;
    private SwitchCompat switchStacked;
    private DbMezzo dbMezzo;
    private View shareView;
    private View rootView;
    private String titolo;
    private ImageButton share;

    /**
     * Last screen position of the dragged detail popup; a negative yp means no position has been
     * saved yet and the popup opens centered.
     */
    private int xp = -1;
    private int yp = -1;
    private PopupWindow mPopupWindow;

    /**
     * The currency formatter is taken once here and later formats the amounts in the detail popup.
     */
    public DialogSpeseRaffronto() {
        numberFormat = TabAdapter.getInstance().getCurrencyFormatter();

    }

    /**
     * Redraws with the current filter and mode; the chart's data is reloaded from the database
     * each time.
     */
    @Override
    public void update() {
        rinfrescaGraf();
    }

    /**
     * The palette depends on stacked and on the theme number, so it is rebuilt before every redraw
     * rather than once. In stacked mode with a theme other than 1, the light blue shades come
     * first and the method returns early. With theme 1 it adds many copies of one parsed color and
     * then falls through to the template palettes, which are the only colors used in unstacked
     * mode.
     */
    private void getColors() {
        colors = new ArrayList<>();
        if (stacked) {
            if (MyApplication.getInstance().getNumeroTema() != 1) {
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_900));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_800));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_700));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_600));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_500));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_400));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_300));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_200));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_100));
                colors.add(ContextCompat.getColor(getContext(), R.color.light_blue_50));
                colors.add(ColorTemplate.getHoloBlue());
                for (int c : ColorTemplate.LIBERTY_COLORS) colors.add(c);
                return;
            } else {
                // Every stacked fill under theme 1 gets this same color; the legend colors for
                // that case are overridden separately in setupChart.
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));
                colors.add(Color.parseColor("#02039be5"));

            }
        }
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.MATERIAL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());
    }

    /**
     * Stores the mode in the static field before constructing, since the fragment is built with
     * the no-argument constructor and reads stacked later from onCreateDialog.
     */
    public static DialogSpeseRaffronto newInstance(boolean isStacked) {
        stacked = isStacked;
        return new DialogSpeseRaffronto();
    }

    /**
     * Stretches the dialog window to the whole screen once it is shown; getDialog can be null when
     * the fragment is not used as a dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    /**
     * Builds the whole UI here instead of in onCreateView: inflates the layout, loads the active
     * vehicle, sets up the chart's no-data text, the switch, the expense spinner and the share
     * button, then returns an AlertDialog that wraps rootView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);
        builder.setCancelable(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.fragment_graf_raffronti, null);

        udid = "";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = sharedPreferences.getString("veicoloAttivo", "");
        // The vehicle record supplies the bifuel check below and the name used in the share title.
        dbMezzo = new SqlMezzo().getMezzo(udid);
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        spinServizio = (Spinner) rootView.findViewById(R.id.spinner_servizio);
        lineChart = (LineChart) rootView.findViewById(R.id.line_chart);
        lineChart.setNoDataText(getString(R.string.no_chart_data));
        lineChart.setOnChartGestureListener(null);
        // Styles the text the chart draws when it has no data, with a lighter color under theme 1.
        Paint p = lineChart.getPaint(Chart.PAINT_INFO);
        p.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        } else {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }
        switchStacked = (SwitchCompat) rootView.findViewById(R.id.switch_stacked);

        switchStacked.setChecked(stacked);

        // Any toggle changes the static mode and redraws at once; getColors and getData both read
        // stacked, so the new value must be set before rinfrescaGraf runs.
        switchStacked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    stacked = true;
                    rinfrescaGraf();
                } else {
                    stacked = false;
                    rinfrescaGraf();
                }
            }
        });
        // This first draw runs before iconeScelte is created, which is why getData tests it for
        // null and then loads all expenses.
        rinfrescaGraf();

        // Each added entry goes in at index 0, so the final order is: all-expenses label,
        // "carburante.png", the optional "carburante2.png", then the types in use. For example, a
        // separate bifuel vehicle with two used types gives five spinner items.
        tuttiServizi = sqlManutenzione.speseUtilizzate(udid, 0);
        //aggiungo il carburante all'elenco dei servizi
        if (sharedPreferences.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false) && dbMezzo.getAlimentazione2() > 0) {
            tuttiServizi.add(0, "carburante2.png");
        }
        tuttiServizi.add(0, "carburante.png");
        tuttiServizi.add(0, getString(R.string.all_expenses));
        iServizi = new String[tuttiServizi.size()];
        iServiziIcona = new String[tuttiServizi.size()];
        int i = 0;
        // Builds two parallel arrays indexed like the spinner: display names for the adapter and
        // icon names for the filter. Only index 0 is resolved as a string resource name; every
        // other entry is looked up as an expense description.
        for (String ic : tuttiServizi) {
            String servName = "";
            if (i == 0)
                servName = TabAdapter.getStringResourceByName(ic);
            else
                servName = DBAdapter.getInstance().getDescrizioneSpesa(ic);
            iServizi[i] = servName;
            iServiziIcona[i] = ic;
            i++;
        }

        iconeScelte = new HashMap<String, Integer>(5);
        adapterServizi = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.expense_type), iServizi, R.layout.custom_spinner);
        spinServizio.setAdapter(adapterServizi);

        // Position 0 clears the filter; any other position puts that type's icon into iconeScelte
        // with value 1. getData queries again from iconeScelte, so the filter map is what decides
        // what gets drawn. The title used for sharing follows the selection.
        spinServizio.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                iconeScelte.clear();
                SqlManutenzione sqlManutenzione = new SqlManutenzione();
                if (position == 0)
                    leSpeseMensili = sqlManutenzione.getSpeseMensili(udid, null);
                else {
                    iconeScelte.put(iServiziIcona[position], 1);
                    leSpeseMensili = sqlManutenzione.getSpeseMensili(udid, iconeScelte);
                }
                rinfrescaGraf();
                titolo = iServizi[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        shareView = inflater.inflate(R.layout.print_share_view, null);
        final FrameLayout llShareView = (FrameLayout) rootView.findViewById(R.id.share_view);
        share = (ImageButton) rootView.findViewById(R.id.share_button);
        // Gives the captured frame a background that matches the theme, so the bitmap is opaque.
        // It then composes the image with the vehicle name and title, shares it, and puts the
        // transparent background back so the on-screen look stays the same.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap bmp = TabAdapter.loadBitmapFromView(llShareView, v);
                Bitmap empty = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bmp, String.format(Locale.getDefault(), "%s - %s", dbMezzo.getNome(), titolo));
                TabAdapter.getInstance().shareBitmap(getContext(), empty, "share", String.format(Locale.getDefault(), "%s - %s %s", getContext().getString(R.string.app_name), dbMezzo.getNome(), titolo), getContext().getResources().getString(R.string.Statistiche), "DialogSpeseRaffronto");
                llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }
        });

        // Default share title until the spinner reports a selection.
        titolo = getResources().getString(R.string.expense);

        builder.setView(rootView);
        return builder.create();
    }

    /**
     * Applies the theme-dependent look and gestures to the chart, attaches the data and plays a
     * 400 ms horizontal animation. The caller only invokes it when at least one data set exists.
     */
    private void setupChart(LineChart chart, LineData data) {
        if (data.getDataSetCount() > 0) {
            // Only the first data set gets a white circle hole; the cast assumes getData built
            // every set as a LineDataSet.
            LineDataSet set1 = (LineDataSet) data.getDataSetByIndex(0);
            set1.setCircleColorHole(Color.WHITE);
        }

        chart.setDescription("");


        chart.setDrawGridBackground(true);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);
        // Theme 1 gets a black background with no grid background; the other themes get a white
        // one.
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            chart.setBackgroundColor(Color.WHITE);
        } else {
            chart.setDrawGridBackground(false);
            chart.setBackgroundColor(Color.BLACK);
        }
        chart.setData(data);

        Legend l = chart.getLegend();
        l.setEnabled(true);

        chart.getAxisLeft().setEnabled(true);
        chart.getAxisLeft().setSpaceTop(20f);
        chart.getAxisLeft().setSpaceBottom(10f);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            chart.getAxisLeft().setTextColor(Color.LTGRAY);
        chart.getAxisRight().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            xAxis.setTextColor(ContextCompat.getColor(getActivity(),R.color.light_blue_400));
        } else {
            xAxis.setTextColor(Color.BLUE);
        }
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setXOffset(30.0f);

        l.setForm(Legend.LegendForm.CIRCLE);
        //provo a personalizzare i colori della legenda
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            // Under theme 1 the stacked fills all share one color, so the legend gets its own list
            // of colors with varying alpha to tell the years apart; setComputedColors replaces the
            // colors the legend would take from the data sets.
            if (stacked) {
                ArrayList<Integer> clrs = new ArrayList<>();

                clrs.add(Color.parseColor("#70039be5"));
                clrs.add(Color.parseColor("#90039be5"));
                clrs.add(Color.parseColor("#B0039be5"));
                clrs.add(Color.parseColor("#D0039be5"));
                clrs.add(Color.parseColor("#F0039be5"));
                clrs.add(Color.parseColor("#FF039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                clrs.add(Color.parseColor("#039be5"));
                l.setComputedColors(clrs);
            }
            l.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_blue_400));
        }

        chart.animateX(400);
    }


    /**
     * Loads the yearly rows with or without the type filter and sorts them by ascending year. Each
     * year that is not after the current one becomes one 12-month data set with a year label. In
     * stacked mode each year's values are added to the previous set's cumulative values.
     */
    private LineData getData() {
        LineData lineData;
        //Carico gli importi delle varie spese mensili
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        if (iconeScelte != null && iconeScelte.size() != 0)
            leSpeseMensili = sqlManutenzione.getSpeseMensili(udid, iconeScelte);
        else
            leSpeseMensili = sqlManutenzione.getSpeseMensili(udid, null);

        leSpeseMensili = ordinaLeSpeseMensili(leSpeseMensili);
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        ArrayList<Entry> mDati = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();
        // Builds the 12 month abbreviations for the x axis. The day is fixed at 3 so that setting
        // MONTH on a lenient Calendar cannot roll over; on day 31, setting February would move the
        // date into March.
        SimpleDateFormat smf = new SimpleDateFormat("MMM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.DAY_OF_MONTH, 3);
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            xValues.add(smf.format(calendar.getTime()));

        }

        int numeroColore = 0;
        int currentYear = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
        for (SpeseMensili sm : leSpeseMensili) {
            // Rows for years after the current one are left out and take no color.
            if (sm.getAnno() > currentYear) {
                continue;
            }

            Double[] importi = sm.getSpese();
            List<Entry> prevVals = new ArrayList<>(12);

            // in modalità impilata ogni linea si somma alla precedente
            if (stacked && dataSets.size() > 0)
                prevVals = ((LineDataSet)dataSets.get(dataSets.size() - 1)).getYVals();
            for (int i = 0; i < importi.length; i++) {
                float val = importi[i].floatValue();
                // The size check lets the first year, and any case where the previous set has at
                // most one point, plot its own values unchanged.
                if (stacked && prevVals.size() > 1) {
                    val += prevVals.get(i).getVal();
                }
                mDati.add(new Entry(val, i));
            }
            String nomeLinea = String.format(Locale.getDefault(), "%d", sm.getAnno());

            // mDati is handed to the set and then replaced with a new list, so sets never share a
            // value list.
            LineDataSet set = new LineDataSet(mDati, nomeLinea);
            // Stacked lines are thin and filled below; unstacked lines are thicker and unfilled.
            if (stacked) {
                set.setDrawFilled(true);
                set.setFillColor(colors.get(numeroColore));
                set.setLineWidth(1);
            } else
                set.setLineWidth(4);
            set.setCircleRadius(4f);
            set.setCircleHoleRadius(2.5f);
            Integer c = colors.get(numeroColore);
            set.setColor(c);
            set.setCircleColor(c);
            // Highlighting is off for every set and no value labels are drawn on the points.
            set.setHighlightEnabled(false);
            set.setDrawValues(false);
            dataSets.add(set);
            mDati = new ArrayList<>();
            numeroColore++;
            // Wraps the color index so there can be more years than palette colors.
            if (numeroColore > colors.size() - 1)
                numeroColore = 0;
        }

        // The sets are reversed in stacked mode so the latest year, which has the highest
        // cumulative line, comes first in the data and the earlier, lower fills follow it.
        if (stacked) {
            ArrayList<ILineDataSet> newData = new ArrayList<>();

            for (int i = dataSets.size() - 1; i >= 0; i--) {
                newData.add(dataSets.get(i));
            }
            lineData = new LineData(xValues, newData);
        } else
            lineData = new LineData(xValues, dataSets);
        return lineData;
    }


    /**
     * Re-reads the active vehicle each time, so a change of vehicle made elsewhere shows on the
     * next update. Colors must be rebuilt before getData, because getData indexes into colors.
     */
    public void rinfrescaGraf() {
        udid = "";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = sharedPreferences.getString("veicoloAttivo", "");
        getColors();
        LineData lineData = getData();
        // With no data sets the chart is cleared, so it shows its no-data text instead of the
        // previous lines.
        if (lineData.getDataSetCount() > 0)
            setupChart(lineChart, lineData);
        else
            lineChart.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sorts in place by ascending year and returns the same list. Subtracting the years is enough
     * for the comparison because year values are small.
     */
    private ArrayList<SpeseMensili> ordinaLeSpeseMensili(ArrayList<SpeseMensili> lista) {
        Collections.sort(lista, new Comparator<SpeseMensili>() {
            @Override
            public int compare(SpeseMensili lhs, SpeseMensili rhs) {
                return lhs.getAnno() - rhs.getAnno();
            }
        });

        return lista;
    }


    /**
     * Opens a popup listing the single expenses behind one chart point. It does nothing while a
     * type filter is active. Any popup already showing is dismissed first, so only one is open at
     * a time.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (mPopupWindow != null && mPopupWindow.isShowing())
            mPopupWindow.dismiss();
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        if (iconeScelte != null && iconeScelte.size() != 0)
            return;
        // The query uses the period string stored at the point's x index together with the point's
        // value.
        final ArrayList<RigaSpesa> arrayList = sqlManutenzione.getSpeseMensili(udid, iPeriodiVisualizzati.get(e.getXIndex()), e.getVal(), null);
        LayoutInflater inflaterLayout;
        inflaterLayout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = inflaterLayout.inflate(R.layout.spese_mese_detail_graph, (ViewGroup) getActivity().findViewById(R.id.root));
        mPopupWindow = new PopupWindow(inflatedView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Without a saved position the popup is centered on the dialog's root view; otherwise it
        // opens at the last position where it was dropped.
        if (yp < 0) {
            mPopupWindow.showAtLocation(rootView, Gravity.CENTER, -(mPopupWindow.getWidth() / 2), -(mPopupWindow.getHeight() / 2));
        } else {
            mPopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, xp, yp);
        }

        mPopupWindow.setOutsideTouchable(true);

        mPopupWindow.setElevation(10);
        SimpleDateFormat smf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        TextView closeButton = (TextView) inflatedView.findViewById(R.id.about_title);
        ImageView handleTitle = (ImageView) inflatedView.findViewById(R.id.handle_title);
        final ImageView handleLock = (ImageView) inflatedView.findViewById(R.id.handle_lock);
        // The lock icon toggles between tag 0 and 1; the tag is compared through toString because
        // it is stored as an Integer.
        handleLock.setTag(0);
        handleLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(handleLock.getTag().toString().equals("0")) {
                    handleLock.setTag(1);
                    handleLock.setImageResource(R.drawable.ic_lock_white_24dp);
                }
                else{
                    handleLock.setTag(0);
                    handleLock.setImageResource(R.drawable.ic_lock_open_white_24dp);
                }

            }
        });
        // The period is read as year and month separated by "-", and the month number goes
        // straight into Calendar.MONTH. Day 3 again avoids roll-over before the popup title is
        // formatted as month and year.
        String[] dati = iPeriodiVisualizzati.get(e.getXIndex()).split("-");
        int anno = Integer.parseInt(dati[0]);
        int mese = Integer.parseInt(dati[1]);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.YEAR, anno);
        calendar.set(Calendar.MONTH, mese);
        calendar.set(Calendar.DAY_OF_MONTH, 3);
        closeButton.setText(smf.format(calendar.getTime()));
        // trascinando la maniglia si sposta il popup
        handleTitle.setOnTouchListener(new View.OnTouchListener() {
            // sides and topBot track the popup's current origin, starting from the spot it was
            // shown at. dx and dy hold the finger's offset from that origin, set on ACTION_DOWN,
            // so moving keeps the popup under the finger. On ACTION_UP the on-screen location is
            // saved into xp and yp, and the next popup opens there.
            private int dx = 0;
            private int dy = 0;
            private int sides = yp < 0 ? -(mPopupWindow.getWidth() / 2) : xp;
            private int topBot = yp < 0 ? -(mPopupWindow.getHeight() / 2) : yp;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        dx = (int) event.getRawX() - sides;
                        dy = (int) event.getRawY() - topBot;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        sides = (int) event.getRawX() - dx;
                        topBot = (int) event.getRawY() - dy;
                        mPopupWindow.update(sides, topBot, -1, -1, true);
                        break;
                    case MotionEvent.ACTION_UP:
                        int[] pos = new int[2];
                        inflatedView.getLocationOnScreen(pos);
                        xp = pos[0];
                        yp = pos[1];
                        break;
                }

                return true;
            }
        });
        LinearLayout childLayout = (LinearLayout) inflatedView.findViewById(R.id.child_layout);
        double tot = 0;
        LinearLayout.LayoutParams lp1 = null;
        // A separate palette for the popup's color squares, indexed by row position.
        ArrayList<Integer> colori = new ArrayList<>();
        for (int i : ColorTemplate.MATERIAL_COLORS) colori.add(i);
        for (int i : ColorTemplate.VORDIPLOM_COLORS) colori.add(i);
        for (int i : ColorTemplate.JOYFUL_COLORS) colori.add(i);
        for (int i : ColorTemplate.LIBERTY_COLORS) colori.add(i);
        for (int i : ColorTemplate.COLORFUL_COLORS) colori.add(i);
        for (int i : ColorTemplate.PASTEL_COLORS) colori.add(i);


        // Each expense becomes one row: a 40x40 colored square, the formatted amount and the bold
        // italic description, whose text color follows the theme. The amounts are summed for the
        // total row.
        for (int i = 0; i < arrayList.size(); i++) {
            lp1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp1.weight = 1;
            LinearLayout mainContainer = new LinearLayout(getActivity());
            mainContainer.setOrientation(LinearLayout.HORIZONTAL);
            mainContainer.setGravity(Gravity.START);
            mainContainer.setLayoutParams(
                    lp1);
            LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(40, 40);
            llP.setMargins(20, 20, 20, 20);
            LinearLayout quadrato = new LinearLayout(getActivity());
            quadrato.setLayoutParams(llP);
            quadrato.setOrientation(LinearLayout.HORIZONTAL);
            quadrato.setBackgroundColor(colori.get(i));
            quadrato.setPadding(20, 20, 0, 0);
            quadrato.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mainContainer.setVerticalGravity(Gravity.CENTER_VERTICAL);
            mainContainer.addView(quadrato);
            //setto l'importo
            TextView teNdole = new TextView(getActivity());
            teNdole.setText(numberFormat.format(arrayList.get(i).getImporto()));
            teNdole.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mainContainer.addView(teNdole);
            //setto la descrizione
            teNdole = new TextView(getActivity());
            teNdole.setPadding(30, 0, 0, 0);
            // The ".png" suffix is stripped from the icon name before looking up the description.
            teNdole.setText(DBAdapter.getInstance().getDescrizioneSpesa(arrayList.get(i).getIcona().replaceAll(".png", "")));
            teNdole.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            teNdole.setTypeface(null, Typeface.BOLD_ITALIC);
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                teNdole.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                teNdole.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
            mainContainer.addView(teNdole);

            childLayout.addView(mainContainer);
            tot = tot + arrayList.get(i).getImporto();
        }
        // The total row appears only when there are at least two expenses, with a black square.
        // Example: amounts 20 and 30 give a third row showing 50.
        if (arrayList.size() > 1) {
            lp1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp1.weight = 1;
            LinearLayout mainContainer = new LinearLayout(getActivity());
            mainContainer.setOrientation(LinearLayout.HORIZONTAL);
            mainContainer.setGravity(Gravity.START);
            mainContainer.setLayoutParams(
                    lp1);
            LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(40, 40);
            llP.setMargins(20, 20, 20, 20);
            LinearLayout quadrato = new LinearLayout(getActivity());
            quadrato.setLayoutParams(llP);
            quadrato.setOrientation(LinearLayout.HORIZONTAL);
            quadrato.setBackgroundColor(Color.BLACK);
            quadrato.setPadding(20, 20, 0, 0);
            quadrato.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mainContainer.setVerticalGravity(Gravity.CENTER_VERTICAL);
            mainContainer.addView(quadrato);

            TextView teNdole = new TextView(getActivity());
            teNdole.setText(numberFormat.format(tot));
            teNdole.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mainContainer.addView(teNdole);

            teNdole = new TextView(getActivity());
            teNdole.setPadding(30, 0, 0, 0);
            teNdole.setText(getContext().getResources().getString(R.string.total));
            teNdole.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            teNdole.setTypeface(null, Typeface.BOLD_ITALIC);
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                teNdole.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                teNdole.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }

            mainContainer.addView(teNdole);

            childLayout.addView(mainContainer);

        }

        // Closing also clears any highlight on the chart.
        Button exit = (Button) inflatedView.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close the window when clicked
                mPopupWindow.dismiss();
                lineChart.highlightValues(null);
            }
        });

    }

    /**
     * Closes the detail popup when the chart reports that the selection was cleared.
     */
    @Override
    public void onNothingSelected() {
        if (mPopupWindow != null && mPopupWindow.isShowing())
            mPopupWindow.dismiss();
    }

    /**
     * Dismisses the popup together with the view, since the PopupWindow is not part of the
     * dialog's view tree and would otherwise stay on screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPopupWindow != null && mPopupWindow.isShowing())
            mPopupWindow.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
