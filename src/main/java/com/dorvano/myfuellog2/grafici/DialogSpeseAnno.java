/*
 * Shows the active vehicle's expenses as a bar chart in a full-screen dialog, with one bar per
 * month and two spinners that filter by year and by expense type. onCreateDialog reads the vehicle
 * id from the default SharedPreferences and fills both spinners. Their listeners reload
 * leSpeseMensili or change annoScelto, then call mettiBar, which rebuilds the chart through
 * generateDataBar. Tapping a bar calls onValueSelected, which opens a draggable PopupWindow with
 * that month's expense rows. Open popups are kept in iPopup, keyed by year*100+month, and the
 * helper methods use that list to reopen, move, lock and dismiss them while sharing
 * mCurrentX/mCurrentY as the next popup position.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.PopupGraficoSpese;
import com.dorvano.myfuellog2.oggetti.RigaSpesa;
import com.dorvano.myfuellog2.oggetti.SpeseMensili;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Dialog showing the monthly expenses as a bar chart.
 */
public class DialogSpeseAnno extends DialogFragment implements OnChartValueSelectedListener, Updateable {

    /**
     * The spin anno.
     */
    private Spinner spinAnno;

    /**
     * The spin servizio.
     */
    private Spinner spinServizio;

    /**
     * The bar chart.
     */

    private BarChart barChart;

    /**
     * Base dialog from super.onCreateDialog, kept only for its window feature; the dialog actually
     * shown is the AlertDialog that onCreateDialog builds and returns.
     */
    private Dialog dialog;

    /**
     * Registry of the detail popups, one entry per month key (year*100+month); created in
     * onCreateView and read by every popup helper, which all expect it to be non-null.
     */
    private ArrayList<PopupGraficoSpese> iPopup;

    /**
     * Title appended to the shared image and share text; it starts as the generic expense label
     * and becomes the selected expense type's description.
     */
    private String titolo;

    /**
     * The tutti servizi.
     */
    private ArrayList<String> tuttiServizi;

    /**
     * The gli anni.
     */
    private String[] gliAnni;

    /**
     * The i periodi visualizzati.
     */
    private ArrayList<String> iPeriodiVisualizzati;

    /**
     * The gli servizi.
     */
    private String[] iServizi;

    /**
     * The i servizi icona.
     */
    private String[] iServiziIcona;

    /**
     * The iconescelte.
     */
    private HashMap<String, Integer> iconeScelte;

    /**
     * The anno scelto.
     */
    private int annoScelto;

    /**
     * The root view.
     */
    private View rootView;

    private View shareView;

    /**
     * Id of the active vehicle, read from the "veicoloAttivo" preference; every expense query is
     * scoped to it.
     */
    private String udid;

    private ImageButton share;

    /**
     * Vehicle record loaded once in onCreateDialog; rinfrescaGraf reuses it for the bifuel
     * preference key, and the share text takes its name.
     */
    private DbMezzo dbMezzo;

    private int xp = -1;
    private int yp = -1;

    /**
     * Screen position used for the next popup; the helpers overwrite it with a popup's stored
     * position whenever that popup is removed, reopened or dragged.
     */
    private int mCurrentX = 80;
    /**
     * -1 means not yet set; onValueSelected replaces it with the popup_graph_y dimension the first
     * time a popup is built.
     */
    private int mCurrentY = -1;

    private ArrayAdapter adapterServizi;

    private ArrayAdapter adapterAnni;

    private PopupWindow mPopupWindow;
    /**
     * The numero format.
     */
    private NumberFormat numberFormat = TabAdapter.getInstance()
            .getCurrencyFormatter();

    /**
     * Rebuilt by every mettiBar call; both the axis formatter and the bar value formatter read it.
     */
    private NumberFormat integerFormat;

    /**
     * Monthly totals currently charted, one SpeseMensili per year; it stays empty until the
     * expense-type spinner reports a selection and loads it.
     */
    private ArrayList<SpeseMensili> leSpeseMensili;

    private int idPopup = 0;

    /**
     * Rinfresca graf.
     */
    public void rinfrescaGraf() {

        // Rebuilds both spinners for the vehicle now active, as onCreateDialog does, then redraws
        // the chart with the current year filter; leSpeseMensili is not reloaded here.
        int i;
        udid = "";
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        udid = settings.getString("veicoloAttivo", "");

        SqlManutenzione ls = new SqlManutenzione();
        tuttiServizi = ls.speseUtilizzate(udid, 0);

        // The preference key includes the table id of the vehicle loaded in onCreateDialog, so the
        // separate second-fuel entry appears only for that vehicle when it has a second fuel type.
        Boolean differenziaBifuel = settings.getBoolean(
                "bifuel_separate_" + dbMezzo.getTabId(), false);

        if(differenziaBifuel && dbMezzo.getAlimentazione2() > 0) {
            tuttiServizi.add(0, "carburante2.png");
        }

        // Inserting at index 0 in this order leaves the list as aggregate entry, fuel, optional
        // second fuel, then the expense types in use; the spinner listeners depend on position 0
        // being the aggregate.
        tuttiServizi.add(0, "carburante.png");
        tuttiServizi.add(0, "tutteLeSpese");

        iServizi = new String[tuttiServizi.size()];
        iServiziIcona = new String[tuttiServizi.size()];

        i = 0;
        for (String s : tuttiServizi) {
            iServizi[i] = DBAdapter.getInstance().getDescrizioneSpesa(s);
            iServiziIcona[i] = s;

            i++;
        }

        // Position 0 is the localized "all years" label; every later entry must be a numeric year,
        // because the year listener passes it to Integer.parseInt.
        ArrayList<String> year = ls.anniSpese(udid, null);
        year.add(0, "all_years");

        gliAnni = new String[year.size()];

        i = 0;
        for (String s : year) {
            if (i == 0) {
                gliAnni[i] = getString(R.string.All_years);
            } else {
                gliAnni[i] = s;
            }
            i++;
        }

        adapterAnni = new MyArrayAdapter(getActivity(), getActivity()
                .getResources().getString(R.string.year),
                gliAnni, R.layout.custom_spinner);
        spinAnno.setAdapter(adapterAnni);

        adapterServizi = new MyArrayAdapter(getActivity(), getActivity()
                .getResources().getString(R.string.expense_type),
                iServizi, R.layout.custom_spinner);
        spinServizio.setAdapter(adapterServizi);

        mettiBar(barChart, annoScelto);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to match the parent in both directions; the dialog can be
        // null before it is created, hence the check.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
    /**
     * Instantiates a new dialog spese anno.
     */
    public DialogSpeseAnno() {
    }

    /**
     * New instance.
     *
     * @return the dialog spese anno
     */
    public static DialogSpeseAnno newInstance() {
        // Fragments need a public no-argument constructor so the framework can recreate them; this
        // factory passes no arguments.
        DialogSpeseAnno fd = new DialogSpeseAnno();

        return fd;

    }

    /**
     * Creates the view.
     *
     * @param inflater the inflater
     * @param parent the parent
     * @param savedInstanceState the saved instance state
     * @return the view
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        // remove the dialog's title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must run before the dialog's content is set, which is why it comes
        // before the view is created.
        setCancelable(true);

        // The popup registry is created here, not in onCreateDialog, but nothing touches it until
        // a spinner or chart callback fires.
        iPopup = new ArrayList<>(5);

        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // remove the dialog's title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With a retained instance, the fields (filters, popup registry, loaded data) survive a
        // configuration change instead of being rebuilt.
        setRetainInstance(true);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.ThemeAnimKeyboard);

        builder.setCancelable(true);

        int i;
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        rootView = inflater.inflate(R.layout.fragment_graf_spese, null);

        // dark theme: transparent card
        CardView card = (CardView) rootView.findViewById(R.id.la_card);
        // Theme number 1 is the dark theme, so the card is made transparent and the window
        // background shows through.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            card.setCardBackgroundColor(Color.TRANSPARENT);
        }

        spinAnno = (Spinner) rootView.findViewById(R.id.spinner_anno);
        spinServizio = (Spinner) rootView.findViewById(R.id.spinner_servizio);

        udid = "";

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Same preference lookup as in rinfrescaGraf; an empty string means no active vehicle is
        // stored.
        udid = settings.getString("veicoloAttivo", "");

        SqlMezzo dbm = new SqlMezzo();
        dbMezzo = dbm.getMezzo(udid);

        SqlManutenzione ls = new SqlManutenzione();

        // Starts empty, so the mettiBar call at the end of this method configures the chart
        // without setting any data.
        leSpeseMensili = new ArrayList<>(10);

        shareView = inflater.inflate(R.layout.print_share_view, null);

        final FrameLayout llShareView = (FrameLayout) rootView.findViewById(R.id.share_view);

        share = (ImageButton) rootView.findViewById(R.id.share_button);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The frame is given an opaque white or dark background only while the bitmap is
                // captured, so the shared image does not have a transparent background, then it is
                // reset to transparent afterwards.
                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }

                Bitmap bi = TabAdapter.loadBitmapFromView(llShareView, arg0);

                // The captured chart is placed into the separately inflated share layout with a
                // caption of vehicle name and current title, then handed to the share helper with
                // the app name in the subject.
                Bitmap condivisione = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bi, String.format(Locale.getDefault(), "%s - %s",  dbMezzo.getNome(), titolo));

                TabAdapter.getInstance().shareBitmap(getContext(), condivisione, "share", String.format(Locale.getDefault(), "%s - %s %s", getContext().getString(R.string.app_name), dbMezzo.getNome(), titolo), getContext().getResources().getString(R.string.Statistiche), "DialogSpeseAnno");

                llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }
        });

        // Default title used until the expense-type spinner sets one.
        titolo = getResources().getString(R.string.expense);

        tuttiServizi = ls.speseUtilizzate(udid,0);

        Boolean differenziaBifuel = settings.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false);

        if(differenziaBifuel && dbMezzo.getAlimentazione2() > 0) {
            tuttiServizi.add(0, "carburante2.png");
        }

        tuttiServizi.add(0, "carburante.png");
        // Here the aggregate entry is the localized label, which the loop below turns back into a
        // resource lookup by name; rinfrescaGraf inserts a fixed key instead.
        tuttiServizi.add(0, getString(R.string.all_expenses));

        iServizi = new String[tuttiServizi.size()];
        iServiziIcona = new String[tuttiServizi.size()];

        i = 0;

        for (String s : tuttiServizi) {
            // Index 0 is only an aggregate label, not an expense icon, so it is resolved as a
            // string resource rather than through the expense description lookup.
            if (i == 0) {
                //primo elemento è solo per aggregare
                iServizi[i] = TabAdapter.getStringResourceByName(s);
            } else {
                iServizi[i] = DBAdapter.getInstance().getDescrizioneSpesa(s);
            }

            iServiziIcona[i] = s;

            i++;
        }

        iconeScelte = new HashMap<>(5);

        // 0 stands for "all years" in mettiBar and generateDataBar.
        annoScelto = 0;

        adapterServizi = new MyArrayAdapter(getActivity(), getActivity()
                .getResources().getString(R.string.expense_type), iServizi, R.layout.custom_spinner);
        spinServizio.setAdapter(adapterServizi);
        spinServizio
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> arg0, View arg1,
                            int arg2, //position
                            long arg3) {
                        // Any change of filter closes every open popup and clears the bar
                        // highlight, because the bar indexes and the popup keys no longer match
                        // the new data.
                        togliTuttiPopup();
                        //devo togliere eventuale evidenziazione popup selezionato
                        if(barChart != null) {
                            barChart.highlightValues(null);
                        }
                        iconeScelte.clear();
                        SqlManutenzione ls = new SqlManutenzione();
                        // Position 0 loads all expenses with a null filter; any other position
                        // builds a one-entry map keyed by that type's icon name. A non-empty map
                        // also turns off tap highlighting in mettiBar and detail popups in
                        // onValueSelected.
                        if (arg2 == 0) {
                            //carichiamo tutte le spese
                            leSpeseMensili = ls.getSpeseMensili(udid, null);
                        } else {
                            iconeScelte.put(iServiziIcona[arg2], 1);
                            leSpeseMensili = ls.getSpeseMensili(udid, iconeScelte);
                        }

                        mettiBar(barChart, annoScelto);
                        // The title is updated after the redraw, so a later share uses the
                        // description of the selected type.
                        titolo = iServizi[arg2];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        ArrayList<String> year = ls.anniSpese(udid, null);
        year.add(0, "all_years");
        gliAnni = new String[year.size()];

        i = 0;
        for (String s : year) {
            if (i == 0) {
                gliAnni[i] = getString(R.string.All_years);
            } else {
                gliAnni[i] = s;
            }
            i++;
        }

        adapterAnni = new MyArrayAdapter(getActivity(), getActivity()
                .getResources().getString(R.string.year),
                gliAnni, R.layout.custom_spinner);
        spinAnno.setAdapter(adapterAnni);

        spinAnno
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> arg0, View arg1,
                            int arg2, //position
                            long arg3) {
                        togliTuttiPopup();

                        //devo togliere eventuale evidenziazione popup selezionato
                        if(barChart != null) {
                            barChart.highlightValues(null);
                        }

                        if (arg2 == 0) {
                            annoScelto = 0;
                        } else {
                            // Non-zero positions hold year strings, so the parsed number becomes
                            // the year filter; position 0 resets it to 0 (all years).
                            annoScelto = Integer.parseInt(gliAnni[arg2]);
                        }

                        mettiBar(barChart, annoScelto);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        barChart = (BarChart) rootView.findViewById(R.id.bar_chart);

        // Applies the chart styling once; real data arrives when a spinner listener reloads
        // leSpeseMensili and calls mettiBar again.
        mettiBar(barChart, annoScelto);

        builder.setView(rootView);
        // Create the AlertDialog object and return it

       return  builder.create();
    }

    @Override
    public void update() {
        // Updateable callback that refreshes the spinners and chart when the caller says the data
        // changed.
        rinfrescaGraf();
    }

    /**
     * Generate data bar.
     *
     * @param annoFiltro the anno
     * @return the bar data
     */

    private BarData generateDataBar(int annoFiltro) {

        ArrayList<BarEntry> values = new ArrayList<>();
        ArrayList<String> dates = new ArrayList<>();

        // Index i of this list holds the "year-month" key (month 0-11) of bar i, so
        // onValueSelected can map a tapped bar's x index back to a calendar month.
        iPeriodiVisualizzati = new ArrayList<>(60); //5 anni

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        Date med = new Date();
        cal.setTime(med);
        // Pinning the day to 10 stops the later MONTH changes from rolling over; on the 31st, for
        // example, setting February would otherwise move the date into March.
        cal.set(Calendar.DAY_OF_MONTH, 10);

        SimpleDateFormat monthTo3CharsFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        SimpleDateFormat monthTo3Chars = new SimpleDateFormat("MMMyyyy", Locale.getDefault());

        int ientry = 0;
        int conta = 0;

        boolean inizia = false;

        // With a single year, every month of that year is drawn, zeros included. Across all years
        // the list is first sorted by ascending year so bars run in time order.
        if(annoFiltro != 0) {
            inizia = true;
        } else {
            //ordiniamo per anno crescente
            leSpeseMensili = ordinaLeSpeseMensili(leSpeseMensili);
        }

        String key = "";

        // Scans from the latest year and month backwards for the last month with a positive total
        // and stores it as "year-month". For example, a last positive value in May 2023 gives
        // "2023-4", where the drawing loop stops.
        if(annoFiltro == 0) {
             //cerchiamo l'ultimo mese spesa
            for(int i = leSpeseMensili.size() - 1; i >= 0; i--) {
                    //cerchiamo partendo dall'ultimo mese
                    SpeseMensili se = leSpeseMensili.get(i);
                    int anno = se.getAnno();
                    Double[] val = se.getSpese();

                    for (int itr = val.length - 1; itr >= 0; itr--) {
                        //ultimo mese prima
                        if(val[itr] > 0d) {
                            key = String.format(Locale.getDefault(), "%d-%d", anno, itr);
                            break;
                        }
                    }
                    if (!key.equals("")) break;
            }
        }

        // Across all years, months are skipped until the first positive one, after which every
        // month is drawn (zeros included) up to the stored end key. For example, with 2022
        // starting at March and the last spend in May 2023, bars run from Mar 2022 to May 2023.
        for (SpeseMensili se: leSpeseMensili) {
            //ALL YEARS
            if (annoFiltro == 0 || (se.getAnno() == annoFiltro)) {
                Double[] val = se.getSpese();

                for (int itr = 0; itr < val.length; itr++) {
                    if(inizia || val[itr] > 0d) {
                        inizia = true;
                        // ientry is the bar's x index and advances together with the dates and
                        // iPeriodiVisualizzati lists, keeping all three aligned.
                        values.add(new BarEntry(val[itr].floatValue(), ientry));

                        cal.set(Calendar.MONTH, itr);
                        cal.set(Calendar.YEAR, se.getAnno());

                        if (val[itr].floatValue() > 0f) {
                            conta++;
                        }

                        // A single year needs only the short month name as label; all-years labels
                        // add the year so that months from different years can be told apart.
                        if (annoFiltro != 0) {
                            dates.add(monthTo3CharsFormat
                                    .format(cal.getTime()));
                            iPeriodiVisualizzati.add(String.format(Locale.getDefault(), "%d-%d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) ));
                        } else {
                            dates.add(monthTo3Chars.format(cal.getTime()));

                            String questoMese = String.format(Locale.getDefault(), "%d-%d", se.getAnno(), itr);

                            iPeriodiVisualizzati.add(String.format(Locale.getDefault(), "%d-%d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) ));

                            // Reaching the last month with spending ends that year's month loop;
                            // ientry is not advanced because no further bar follows.
                            if (questoMese.equals(key)) {
                                //ultimo mese con spese
                                break;
                            }
                        }
                        ientry++;
                    }
                }
            }
        }

        BarDataSet d = new BarDataSet(values, TabAdapter.getInstance().getStrChilometri(dbMezzo) + " " + getResources().getString(R.string.algg));

        ArrayList<Integer> colors = new ArrayList<>();

        d.setHighLightColor(ContextCompat.getColor(getContext(), R.color.blue_900));

        d.setHighLightAlpha(30);

        d.setBarSpacePercent(20f);

        // BarDataSet cycles through its colors by entry index, so the month palette repeated
        // twelve times comes first, followed by the library palettes.
        for (int i = 0; i < 12; i++) {
            for (int c : Constants.MIEI_COLORI_MESI) {
                colors.add(c);
            }
        }

        for (int c : ColorTemplate.MATERIAL_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.PASTEL_COLORS) {
            colors.add(c);
        }

        d.setColors(colors);

        // This later call sets the final highlight alpha, so the highlight is drawn at full
        // opacity.
        d.setHighLightAlpha(255);

        BarData cd = new BarData(dates, d);
        cd.setValueTextSize(10f);

        // Zero-valued bars get no label, so filler months do not show "0".
        cd.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                if (value > 0f) {
                    return integerFormat.format(value);
                } else {
                    return "";
                }
            }
        });

        // conta counts bars with a positive value; above 16 the value labels are turned off.
        if(conta > 16) {
            cd.setDrawValues(false);
        } else {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                cd.setValueTextColor(Color.WHITE);
            }
        }

        return cd;
    }

    private ArrayList<SpeseMensili> ordinaLeSpeseMensili(ArrayList<SpeseMensili> le) {

        // Sorts the caller's list in place by ascending year and returns that same list.
        Collections.sort(le, new Comparator<SpeseMensili>() {
            @Override
            public int compare(SpeseMensili s1, SpeseMensili s2) {
                return s1.getAnno() - s2.getAnno();
            }
        });

        return le;
    }

    private void mettiBar(BarChart mChart, int annoChart) {

        // Created before the formatters below are attached, because both formatters read this
        // field when the chart draws.
        integerFormat = NumberFormat.getIntegerInstance();

        mChart.setDescription("");
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);

        if (MyApplication.getInstance().getNumeroTema() == 1) {
            xAxis.setTextColor(Color.LTGRAY);
        }

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(5, false);

        leftAxis.setSpaceTop(30f);

        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return integerFormat.format(value);
            }
        });

        // The left axis always starts at zero, and 30% headroom above the tallest bar leaves room
        // for the value labels.
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(30f);
        rightAxis.setEnabled(false);

        if (MyApplication.getInstance().getNumeroTema() == 1) {
            leftAxis.setTextColor(Color.LTGRAY);
        }

        // Data is replaced only when monthly totals exist; with an empty list the chart keeps
        // whatever it already holds, or shows the no-data text.
        if(leSpeseMensili.size() > 0) {
            mChart.setData(generateDataBar(annoChart));
        }

        mChart.setDescription("");
        mChart.getLegend().setEnabled(false);
        mChart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);

        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setDrawBarShadow(false);
        // A type filter gives no per-month detail list, so tapping is disabled and onValueSelected
        // is never reached in that mode.
        if(iconeScelte != null && (iconeScelte.size() != 0)) {
            mChart.setHighlightPerTapEnabled(false);
        } else {
            mChart.setHighlightPerTapEnabled(true);
        }
        mChart.setNoDataText(getString(R.string.no_chart_data));
        mChart.setOnChartGestureListener(null);

        // The info paint draws the no-data message; it gets a dimension-based size and a
        // theme-dependent color.
        Paint p = mChart.getPaint(Chart.PAINT_INFO);
        p.setTextSize(getResources().getDimension(R.dimen.no_chart_data));

        if (MyApplication.getInstance().getNumeroTema() == 1) {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        } else {
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        }

        mChart.animateY(700);
        mChart.animateX(200, Easing.EasingOption.EaseInOutQuart);
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // The bar's x index selects its "year-month" key, stored by generateDataBar in the same
        // order as the entries.
        String quale = iPeriodiVisualizzati.get(e.getXIndex());

        String[] date = quale.split("-");
        int anno = Integer.parseInt(date[0]);
        int mese = Integer.parseInt(date[1]);

        // The key packs year and month into one number; for example "2023-4" gives 2023*100+4 =
        // 202304. It identifies the popup in the registry and is kept as the tag of the title
        // handle and the exit button.
        long cheIndice = (anno*100) + mese; //composto anno * 100 + mese 0-11

        //prima controllo che il popup relativo già esista
        PopupGraficoSpese pop =  cercaPopup(cheIndice);
        // A popup already registered for this month is shown again at its stored position instead
        // of being rebuilt.
        if(pop.getIlPopup() != null) {
            //c'è già, lo ritiro fuori
            mPopupWindow = pop.getIlPopup();
            mCurrentX = pop.getPosX();
            mCurrentY = pop.getPosY();
            mPopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            return;
        }

        mPopupWindow = null;

        // Before a new popup is created, all unlocked popups are closed; their last position
        // becomes the start position for this one.
        togliPopup(); //va filtrato
        // An empty month has no detail rows, so no popup is made.
        if(e.getVal() == 0f) return; //non elaboro se è zero

        //ora controllo nel dataBase
        SqlManutenzione dbm = new SqlManutenzione();

        ArrayList<RigaSpesa> reListSpesa;
        // Detail rows are fetched for the month key and the bar's total; with a type filter there
        // is no breakdown, so nothing is shown.
        if(iconeScelte == null || iconeScelte.size() == 0) {
            reListSpesa = dbm.getSpeseMensili(udid, iPeriodiVisualizzati.get(e.getXIndex()), e.getVal(), null);
        } else {
            //non ho dettaglio
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.spese_mese_detail_graph, (ViewGroup) getActivity().findViewById(R.id.root));

        if(mPopupWindow == null) {
            mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        }
        // The first popup of the session opens at the popup_graph_y dimension; later ones reuse
        // the positions that the helpers store in mCurrentY.
        if(mCurrentY < 0) {
            mCurrentY = Math.round(MyApplication.getInstance().getAppContext()
                    .getResources().getDimension(R.dimen.popup_graph_y));
        }


        SimpleDateFormat ilMeseAnno = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

        TextView tview = (TextView) mPopupWindow.getContentView().findViewById(R.id.about_title);

        ImageView lock = (ImageView) mPopupWindow.getContentView().findViewById(R.id.handle_lock);
        ImageView title = (ImageView) mPopupWindow.getContentView().findViewById(R.id.handle_title);
        // The title handle carries the month key so that touch, exit and registry lookups can find
        // this popup. The lock tag starts at 0 (unlocked); togliPopup reads it as an int.
        title.setTag(cheIndice);
        lock.setTag(0);
        lock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Toggles between 0 and 1, swaps the lock icon, and writes the status into the
                // registry entry for this month.
                if(lock.getTag().toString().equals("0")) {
                    lock.setTag(1);
                    lock.setImageResource(R.drawable.ic_lock_white_24dp);
                    aggiornaLock(cheIndice, 1);
                } else {
                    lock.setTag(0);
                    lock.setImageResource(R.drawable.ic_lock_open_white_24dp);
                    aggiornaLock(cheIndice, 0);
                }
            }
        });

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        cal.set(Calendar.YEAR, anno);
        cal.set(Calendar.MONTH, mese);
        // Day 3 keeps the month and year label from rolling over when the current day is past the
        // end of the target month.
        cal.set(Calendar.DAY_OF_MONTH, 3);

        tview.setText(ilMeseAnno.format(cal.getTime()));

        //Il popupView è il contentview del popupWindow che è alla fine mandato in output
        View.OnTouchListener handlerTouch = new View.OnTouchListener() {
            private float mDx;
            private float mDy;
            private int intCurrX;
            private int intCurrY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touched popup is found through its title tag, and its stored position is
                // loaded first, because mCurrentX/mCurrentY are shared by all popups.
                long questoComposto = (long) v.findViewById(R.id.handle_title).getTag();
                PopupGraficoSpese pop =  cercaPopup(questoComposto);
                if(pop.getIlPopup() != null) {
                    //c'è già, lo ritiro fuori
                    mPopupWindow = pop.getIlPopup();
                    mCurrentX = pop.getPosX();
                    mCurrentY = pop.getPosY();

                }

                switch (event.getAction()) {
                    // DOWN stores the offset between the popup origin and the finger. For example,
                    // a popup at (80, 200) touched at raw (150, 260) gives offset (-70, -60), and
                    // a move to (200, 300) places it at (130, 240).
                    case MotionEvent.ACTION_DOWN:
                        mDx = mCurrentX - event.getRawX();
                        mDy = mCurrentY - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurrentX = (int) (event.getRawX() + mDx);
                        mCurrentY = (int) (event.getRawY() + mDy);

                        intCurrX = mCurrentX;
                        intCurrY = mCurrentY;
                        mPopupWindow.update(mCurrentX, mCurrentY, -1, -1, true);

                        break;
                    // On release, the final position is written to the registry so that reopening
                    // this month uses it.
                    case MotionEvent.ACTION_UP:
                        aggiornaPosizione(questoComposto, mCurrentX, mCurrentY);
                        // Done Scrolling
                        break;
                }
                return true;
            }
        };
        mPopupWindow.getContentView().setOnTouchListener(handlerTouch);

        LinearLayout ll = (LinearLayout) mPopupWindow.getContentView().findViewById(R.id.child_layout);
        // The inflated layout may hold rows from an earlier build, so the row container is cleared
        // first.
        ll.removeAllViews();

        // Row colors are taken by row index from this palette sequence.
        ArrayList<Integer> colors = new ArrayList<>();

        for (int c : ColorTemplate.MATERIAL_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.PASTEL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.MATERIAL_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        double sum = 0;
        // Each detail row is a colored square, the formatted amount and the expense description in
        // bold italic; the amounts are summed for the total row.
        for (int i = 0; i < reListSpesa.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;

            //Add outer Linear layout
            LinearLayout ll1 = new LinearLayout(getActivity());
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            ll1.setGravity(Gravity.START);
            ll1.setLayoutParams(lp);

            LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.popup_chart_square_legend), (int) getResources().getDimension(R.dimen.popup_chart_square_legend));
            lLParams.setMargins((int) getResources().getDimension(R.dimen.popup_chart_square_margin), (int) getResources().getDimension(R.dimen.popup_chart_square_margin),
                    (int) getResources().getDimension(R.dimen.popup_chart_square_margin),(int) getResources().getDimension(R.dimen.popup_chart_square_margin));
            LinearLayout rowLL = new LinearLayout(getActivity());
            rowLL.setLayoutParams(lLParams);
            rowLL.setOrientation(LinearLayout.HORIZONTAL);

            //la gradazione di colore deve corrispondere di quella dei grafici

            rowLL.setBackgroundColor(colors.get(i));
            rowLL.setPadding((int) getResources().getDimension(R.dimen.popup_chart_square_margin), (int) getResources().getDimension(R.dimen.popup_chart_square_margin), 0, 0);
            rowLL.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ll1.setVerticalGravity(Gravity.CENTER_VERTICAL);

            ll1.addView(rowLL);

            TextView tvCat = new TextView(getActivity());
            tvCat.setText(numberFormat.format(reListSpesa.get(i).getImporto()));
            tvCat.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            ll1.addView(tvCat);

            TextView tvSpesa = new TextView(getActivity());
            tvSpesa.setPadding((int) getResources().getDimension(R.dimen.popup_chart_square_margin),0, 0,0);
            tvSpesa.setText(DBAdapter.getInstance().getDescrizioneSpesa(reListSpesa.get(i).getIcona().replaceAll(".png", "")));
            tvSpesa.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            //setto grassetto corsivo
            tvSpesa.setTypeface(null, Typeface.BOLD_ITALIC);

            if (MyApplication.getInstance().getNumeroTema() == 1) {
                tvSpesa.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                tvSpesa.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }

            ll1.addView(tvSpesa);

            ll.addView(ll1);

            sum += reListSpesa.get(i).getImporto();
        }

        // The total row is added only when there is more than one row; it has an uncolored square
        // and the localized "total" label.
        if(reListSpesa.size() > 1) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;

            //Add outer Linear layout
            LinearLayout ll1 = new LinearLayout(getActivity());
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            ll1.setGravity(Gravity.START);
            ll1.setLayoutParams(lp);

            LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.popup_chart_square_legend), (int) getResources().getDimension(R.dimen.popup_chart_square_legend));
            lLParams.setMargins((int) getResources().getDimension(R.dimen.popup_chart_square_margin), (int) getResources().getDimension(R.dimen.popup_chart_square_margin),
                    (int) getResources().getDimension(R.dimen.popup_chart_square_margin),(int) getResources().getDimension(R.dimen.popup_chart_square_margin));

            LinearLayout rowLL = new LinearLayout(getActivity());
            rowLL.setLayoutParams(lLParams);
            rowLL.setOrientation(LinearLayout.HORIZONTAL);

            rowLL.setPadding((int) getResources().getDimension(R.dimen.popup_chart_square_margin), (int) getResources().getDimension(R.dimen.popup_chart_square_margin), 0, 0);
            rowLL.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ll1.setVerticalGravity(Gravity.CENTER_VERTICAL);

            ll1.addView(rowLL);

            TextView tvCat = new TextView(getActivity());
            tvCat.setText(numberFormat.format(sum));
            tvCat.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            ll1.addView(tvCat);

            TextView tvSpesa = new TextView(getActivity());
            tvSpesa.setPadding((int) getResources().getDimension(R.dimen.popup_chart_square_margin),0, 0,0);
            tvSpesa.setText(getContext().getResources().getString(R.string.total));
            tvSpesa.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            //setto grassetto corsivo
            tvSpesa.setTypeface(null, Typeface.BOLD_ITALIC);

            if (MyApplication.getInstance().getNumeroTema() == 1) {
                tvSpesa.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                tvSpesa.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }

            ll1.addView(tvSpesa);

            ll.addView(ll1);
        }

        Button exit = (Button) mPopupWindow.getContentView().findViewById(R.id.exit);
        exit.setTag(cheIndice);
        exit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // The button's tag holds the month key. The popup is removed from the registry,
                // which also copies its position into mCurrentX/mCurrentY, then dismissed, and the
                // bar highlight is cleared in every case.
                long questoComposto = (long) arg0.getTag();
                PopupGraficoSpese pop =  cercaPopup(questoComposto);
                if(pop.getIlPopup() != null) {
                    //c'è già, lo ritiro fuori
                    mPopupWindow = pop.getIlPopup();
                    //prima di chiudere memorizzo
                    long cheIndice = (long) mPopupWindow.getContentView().findViewById(R.id.handle_title).getTag();
                    togliPopup(cheIndice);
                    mPopupWindow.dismiss();
                }
                barChart.highlightValues(null);
            }
        });

        // An opaque background is set on the popup window, then it is shown at the current
        // position relative to the dialog's root view.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        mPopupWindow.setElevation(10);

        mPopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);

        // Registers the popup under its month key, or updates the stored position if that month
        // already has an entry.
        mettiPopup(cheIndice,  mPopupWindow, mCurrentX, mCurrentY);
    }

    @Override
    public void onNothingSelected() {
        // Called when a tap on the chart selects nothing: the current popup is unregistered and
        // dismissed, then togliPopup closes the other unlocked popups.
        if(mPopupWindow != null) {
            if(mPopupWindow.isShowing()) {
                //prima di chiudere memorizzo
                long cheIndice = (long) mPopupWindow.getContentView().findViewById(R.id.handle_title).getTag();
                togliPopup(cheIndice);
                mPopupWindow.dismiss();
                togliPopup();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Popup windows are separate windows, so they are dismissed here to keep them from staying
        // on screen after the dialog view is gone.
        togliTuttiPopup();
    }

    /**
     * Keeps popups whose lock tag is 1, remembering the last locked position. Every unlocked popup
     * that is showing is dismissed and removed, and its position becomes the next start position.
     */
    private void togliPopup()  {
        boolean BloccatoTrovato = false;
        int xBloccato = 0;
        int yBloccato = 0;
        Iterator<PopupGraficoSpese> it = iPopup.iterator();
        while (it.hasNext()) {
            PopupGraficoSpese pp = it.next();
            //ora controllo se locked
            View lock = pp.getIlPopup().getContentView().findViewById(R.id.handle_lock);
            if((int) lock.getTag() == 1) {
                BloccatoTrovato = true;
                xBloccato = pp.getPosX();
                yBloccato = pp.getPosY();
            } else {
                if (pp.getIlPopup() != null) {
                    if (pp.getIlPopup().isShowing()) {
                        pp.getIlPopup().dismiss();
                        mCurrentX = pp.getPosX();
                        mCurrentY = pp.getPosY();
                        it.remove();
                    }
                }
            }
        }

        // If a locked popup sits exactly at the default spot (x 80, y popup_graph_y), the next
        // popup is shifted 30 right and 80 down so it does not open on top of it.
        if(BloccatoTrovato) {
            if(yBloccato == Math.round(MyApplication.getInstance()
                    .getAppContext().getResources().getDimension(R.dimen.popup_graph_y)) &&
            xBloccato == 80) {
                mCurrentY = mCurrentY + 80;
                mCurrentX = mCurrentX + 30;
            }
        }
    }

    private void togliTuttiPopup()  {
        // Empties the registry and dismisses every popup that is still showing, locked or not; the
        // spinner listeners and onDestroyView use this.
        Iterator<PopupGraficoSpese> it = iPopup.iterator();
        while (it.hasNext()) {
            PopupGraficoSpese pp = it.next();
            long cheIndice = (long) pp.getIlPopup().getContentView().findViewById(R.id.handle_title).getTag();
            it.remove();
            if (pp.getIlPopup() != null) {
                if (pp.getIlPopup().isShowing()) {
                    pp.getIlPopup().dismiss();
                }
            }
        }
    }
    /**
     * Removes the entry with this month key without dismissing it, since the callers dismiss the
     * window themselves; its position is copied to mCurrentX/mCurrentY for the next popup.
     */
    private void togliPopup(long cheIndice)  {
        Iterator<PopupGraficoSpese> it = iPopup.iterator();
        while (it.hasNext()) {
            PopupGraficoSpese pp = it.next();
            if((long) pp.getIlPopup().getContentView().findViewById(R.id.handle_title).getTag() == cheIndice) {
                mCurrentX = pp.getPosX();
                mCurrentY = pp.getPosY();
                it.remove();
            }
        }
    }

    /**
     * An existing entry only gets its position updated. A new entry stores the window, unlocked,
     * with the key as an int (202304 fits), and takes its position from mCurrentX/mCurrentY rather
     * than from the parameters.
     */
    private void mettiPopup(long cheIndice, PopupWindow pw, int posX, int posY) {
        boolean trovato = false;
        for(PopupGraficoSpese pp : iPopup) {
            if((long) pp.getIlPopup().getContentView().findViewById(R.id.handle_title).getTag() == cheIndice) {
                trovato = true;
                 pp.setPosX(posX);
                 pp.setPosY(posY);
                 break;
            }
        }
        if(!trovato) {
            PopupGraficoSpese pop = new PopupGraficoSpese();
            pop.setIlPopup(pw);
            pop.setLocked(false);
            pop.setNumId((int)cheIndice);
            pop.setPosX(mCurrentX);
            pop.setPosY(mCurrentY);
            iPopup.add(pop);
        }
    }
    /**
     * Called at the end of a drag to store the popup's new position for its month key.
     */
    private void aggiornaPosizione(long cheIndice, int posX, int posY) {
        for(PopupGraficoSpese pp : iPopup) {
            if((long) pp.getIlPopup().getContentView().findViewById(R.id.handle_title).getTag() == cheIndice) {
                pp.setPosX(posX);
                pp.setPosY(posY);
            }
        }
    }


    /**
     * Writes the lock status (0 or 1) into the lock view's tag of the matching popup, which
     * togliPopup later reads.
     */
    private void aggiornaLock(long cheIndice, int status) {
        for(PopupGraficoSpese pp : iPopup) {
            if((long) pp.getIlPopup().getContentView().findViewById(R.id.handle_title).getTag() == cheIndice) {
                pp.getIlPopup().getContentView().findViewById(R.id.handle_lock).setTag(status);
            }
        }
    }

    /**
     * Linear search by month key; on a miss it returns a newly created object that is not in the
     * registry, so callers test getIlPopup() to tell a hit.
     */
    private PopupGraficoSpese cercaPopup(long cheIndice) {
        PopupGraficoSpese pop = new PopupGraficoSpese();
        for(PopupGraficoSpese pp : iPopup) {
            if((long) pp.getIlPopup().getContentView().findViewById(R.id.handle_title).getTag() == cheIndice) {
                return pp;
            }
        }
        return pop; //vuoto
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
