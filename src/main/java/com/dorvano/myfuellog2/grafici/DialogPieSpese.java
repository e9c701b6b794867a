/*
 * Shows the active vehicle's expenses as a full-screen pie chart, with one slice per expense
 * category, for one year, one month or the whole history. onCreateDialog loads the vehicle and its
 * expense rows through SqlManutenzione. caricaAnni or caricaMesi then turn those rows into the
 * list of periods the seek bar walks through; the list ends with an entry whose year is 0, meaning
 * the total. setupChart and setData build the slices for all periods together, and seek-bar
 * changes call setDataDopo, which refills those same slices for the chosen period. The spinner,
 * the month switch and the category filter dialog change the view type, the period unit or the
 * chosen categories, then rebuild the lists, the chart and the seek bar; the share button renders
 * the chart area to a titled bitmap.
 */
package com.dorvano.myfuellog2.grafici;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.SpesePeriodo;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.MySpinner;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DialogPieSpese extends DialogFragment implements Updateable {

    private PieChart mChart;
    /**
     * Vehicle whose id is stored under the veicoloAttivo preference; its name titles shared images
     * and its fuel type names label the fuel slices.
     */
    private DbMezzo dbMezzo;
    /**
     * Read per vehicle from a bifuel_separate_ preference; when true, the fuel icons are labelled
     * with fuel type names, and a vehicle with a second fuel type gets carburante2.png in the
     * category list.
     */
    private boolean separati; //distingui alimentazioni separate
    /**
     * Selected period: annoScelto 0 means all periods together; meseScelto is 1-based in month
     * mode and 0 in year mode. Rows are kept only when both year and month match, unless the year
     * is 0.
     */
    private int annoScelto, meseScelto;
    private boolean conMese; //distingue se per mesi o per anni
    /**
     * Values 1, 2 and 3 match spinner entries 0, 1 and 2 (fuel vs other, chosen categories, chosen
     * vs other); they are passed to every getAllSpesePeriodo query and pick the share title.
     */
    private int tipoVisione = 1; //mostra carburante

    /**
     * Id of the active vehicle, passed to every SqlManutenzione query.
     */
    private String udid;
    private SeekBar seekBar;
    private TextView current;
    private Animation myAnimation;
    /**
     * Years the seek bar steps through, ending with 0 for the total; seek position i selects
     * gliAnni.get(i).
     */
    private ArrayList<Integer> gliAnni;
    /**
     * Month-mode counterpart of gliAnni: "year/month" strings ending with the "0/1" total entry.
     */
    private ArrayList<String> iMesi;
    /**
     * Expense rows from the latest query; each load method replaces the list, and the marker view
     * is handed the current one.
     */
    private ArrayList<SpesePeriodo> leSpese;
    /**
     * Icon names used as category keys, with the fuel icons first; index k of the filter dialog
     * maps to entry k here.
     */
    private ArrayList<String> tuttiServizi; //elenco di tutte le spese
    /**
     * Category icons picked in the filter dialog; null until the first confirmed pick, and then
     * passed as the filter to every later period query.
     */
    private String[] iconeScelte;
    /**
     * Index k holds the icon of slice k in setData's order; setDataDopo rebuilds its icon-to-slice
     * map from this list.
     */
    private ArrayList<String> iconeUsate; //solo le icone usate nel periodo
    private CustomMarkerViewPie customMarkerViewPie;
    /**
     * Slice labels, in the same index order as iconeUsate and the data set's entries.
     */
    private ArrayList<String> xVals;
    /**
     * Built by setData and then refilled in place by setDataDopo, so the slice count stays fixed
     * between setupChart calls.
     */
    private PieDataSet dataSet;
    /**
     * Separate layout that mettiNellaVista fills with the captured chart and its title for
     * sharing.
     */
    private View shareView;

    /**
     * Stretches the dialog window to fill the screen; any failure, such as a missing window, is
     * printed and the default size is kept.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        //safety check
        if (dialog != null) {
            try {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes no arguments; all state comes from preferences and the database in onCreateDialog.
     */
    public static DialogPieSpese newInstance () {
        DialogPieSpese frag_year = new DialogPieSpese();
        return frag_year;
    }

    /**
     * Only removes the title bar; the content comes from the AlertDialog view built in
     * onCreateDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the whole screen: it inflates the layout, wires the share button, spinner and month
     * switch, loads the vehicle and its expenses, and primes the year list, the chart and the seek
     * bar. setupChart must run before sistemaSeekBar, because moving the seek bar calls
     * setDataDopo, which needs the data set, slice icons and marker that setupChart creates.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps this fragment instance across configuration changes, so the loaded lists and the
        // chosen period survive a rotation.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);
        builder.setCancelable(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_graf_pie_spese, null);
        shareView = inflater.inflate(R.layout.print_share_view, null);
        CardView cardView = (CardView) view.findViewById(R.id.la_card);
        // Theme number 1 gets a transparent card on a fixed dark background; the share button and
        // the legend colour use the same theme test.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            LinearLayout la_form_completa = (LinearLayout) view.findViewById(R.id.la_form_completa);
            la_form_completa.setBackgroundColor(Color.parseColor("#001300"));
        }
        current = (TextView) view.findViewById(R.id.current);

        //share
        final LinearLayout llShareView = (LinearLayout) view.findViewById(R.id.share_view);
        ImageButton btnShare = (ImageButton) view.findViewById(R.id.share_button);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The captured area gets a solid background only while the bitmap is taken and is
                // set back to transparent afterwards, so the image has an opaque background.
                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap bitmap = TabAdapter.loadBitmapFromView(llShareView, v);
                Calendar calendario = Calendar.getInstance(Locale.getDefault());
                // Day 1 is set first so that moving to a shorter month cannot roll the date over
                // into the next month; Calendar months count from 0, hence meseScelto - 1.
                calendario.set(Calendar.DAY_OF_MONTH, 1);
                calendario.set(Calendar.YEAR, annoScelto);
                calendario.set(Calendar.MONTH, meseScelto - 1);
                String strData;
                if (conMese) {
                    // Month mode shows the month and year without the day; year mode shows just
                    // the year number.
                    strData = android.text.format.DateUtils.formatDateTime(getContext(), calendario.getTimeInMillis(), android.text.format.DateUtils.FORMAT_NO_MONTH_DAY | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
                } else {
                    strData = String.format(Locale.getDefault(), "%d", annoScelto);
                }

                String strTipo = "";
                // Title suffix for each view type; for example, type 2 gives "<period> - <expenses
                // label>", and the final title puts the vehicle name in front.
                if (tipoVisione == 1) {
                    strTipo = String.format(Locale.getDefault(), "%s - %s vs %s", strData, getResources().getString(R.string.carburante_png), getResources().getString(R.string.altro_png));
                } else if (tipoVisione == 2) {
                    strTipo = String.format(Locale.getDefault(), "%s - %s", strData, getResources().getString(R.string.expenses));
                } else if (tipoVisione == 3) {
                    strTipo = String.format(Locale.getDefault(), "%s - %s vs %s", strData, getResources().getString(R.string.expenses), getResources().getString(R.string.altro_png));
                }
                String title = String.format(Locale.getDefault(), "%s - %s", dbMezzo.getNome(), strTipo);
                Bitmap bitmapStampa = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bitmap, title);
                TabAdapter.getInstance().shareBitmap(getContext(), bitmapStampa, "share", String.format(Locale.getDefault(), "%s - %s %s", getContext().getString(R.string.app_name), dbMezzo.getNome(), strTipo), getContext().getResources().getString(R.string.Statistiche), "DialogPieSpese");
                llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

            }
        });

        udid = "";
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = shPref.getString("veicoloAttivo", "");
        SqlMezzo outDb = new SqlMezzo();
        dbMezzo = outDb.getMezzo(udid);
        // The separate-fuel flag is stored per vehicle, keyed by its table id.
        separati = shPref.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false);
        final SqlManutenzione dbManutenzione = new SqlManutenzione();
        // First load with year grouping, no filter and type 1; caricaAnni below runs the same
        // query again.
        leSpese = dbManutenzione.getAllSpesePeriodo(udid, false, tipoVisione, null, separati);
        tuttiServizi = dbManutenzione.speseUtilizzate(udid, 0);
        // Fuel icons go to the front: with a second fuel shown separately, the list starts
        // carburante.png, carburante2.png, then the other categories in query order.
        if (dbMezzo.getAlimentazione2() > 0 && separati) {
            tuttiServizi.add(0, "carburante2.png");
        }
        tuttiServizi.add(0, "carburante.png");


        caricaAnni();
        // The last year entry is the 0 total, so the first chart covers all periods and every
        // category in the data gets a slice.
        annoScelto = gliAnni.get(gliAnni.size() - 1);
        current.setText(String.format(Locale.getDefault(),"%s: %d",getContext().getString(R.string.year), annoScelto));

        mChart = (PieChart) view.findViewById(R.id.pie_chart);
        mChart.setNoDataText(getString(R.string.no_chart_data));
        // Styles the message the chart draws when it has no data.
        Paint p = mChart.getPaint(Chart.PAINT_INFO);
        p.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
        p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));

        final MySpinner spinner = (MySpinner) view.findViewById(R.id.spinner_tipo);

        // Must come before sistemaSeekBar, whose setProgress leads to setDataDopo, which reads the
        // data set and marker created here.
        setupChart();

        myAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.popup_text);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        sistemaSeekBar();
        seekBar.setProgress(gliAnni.size() - 1);

        // Entries 0, 1 and 2 map to tipoVisione 1, 2 and 3 in the listener below.
        String[] elTipo = {String.format(Locale.getDefault(), "%s vs %s", getResources().getString(R.string.carburante_png), getResources().getString(R.string.altro_png)), getResources().getString(R.string.choose), String.format(Locale.getDefault(), "%s vs %s", getResources().getString(R.string.choose), getResources().getString(R.string.altro_png))};
        spinner.setAdapter(new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.type), elTipo, R.layout.custom_spinner));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Fuel vs other needs no filter dialog: this branch reloads the period list for
                // the current unit, points the period at its last entry (the total), and rebuilds
                // the chart and then the seek bar.
                if(i == 0) {
                    tipoVisione = 1;
                    if (conMese) {
                        caricaMesi();
                        // The last month entry is always "0/1", so this selects year 0, the total,
                        // with month 1.
                        String suAnni = iMesi.get(iMesi.size() - 1);
                        String[] split = suAnni.split("/");
                        if (split.length > 1) {
                            annoScelto = Integer.parseInt(split[0]);
                            meseScelto = Integer.parseInt(split[1]);
                            if (customMarkerViewPie != null) {
                                customMarkerViewPie.setAnno(annoScelto);
                                customMarkerViewPie.setMese(meseScelto);
                            }
                        }
                    } else {
                        caricaAnni();
                        annoScelto = gliAnni.get(gliAnni.size() - 1);
                        if (customMarkerViewPie != null) {
                            customMarkerViewPie.setAnno(annoScelto);
                            customMarkerViewPie.setMese(0);
                        }
                    }
                    setupChart();
                    sistemaSeekBar();
                }
                // Types 2 and 3 first ask which categories to show; the chart changes only if the
                // filter dialog is confirmed.
                if(i == 1) {
                    tipoVisione = 2;
                    cercaFiltri();
                }

                if(i == 2) {
                    tipoVisione = 3;
                    cercaFiltri();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        builder.setView(view);

        SwitchCompat mySwitch = (SwitchCompat) view.findViewById(R.id.switch_mese);

        // Switching the period unit reloads rows for months or years and rebuilds the seek bar,
        // but keeps the slices from the last setupChart; prendiAnnoEmese points the period at the
        // latest row before sistemaSeekBar resets the seek position.
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    conMese = true;
                    caricaMesi();
                    prendiAnnoEmese();
                    sistemaSeekBar();
                } else {
                    conMese = false;
                    caricaAnni();
                    prendiAnnoEmese();
                    sistemaSeekBar();
                }

            }
        });

        return builder.create();

    }

    /**
     * Offers each category of tuttiServizi in a multi-choice dialog; on confirm, it reloads the
     * rows for the chosen icons and rebuilds the chart and the seek bar. The list shown is built
     * in the same order as tuttiServizi, so a selected index maps straight back to its icon.
     */
    private void cercaFiltri() {

        ArrayList<String> filtri = new ArrayList<>();
        DBAdapter dbAdapter = DBAdapter.getInstance();
        String traduzione;
        for (String rs : tuttiServizi) {
            // Categories without a stored description are listed by their raw icon name.
            traduzione = dbAdapter.getDescrizioneSpesa(rs);
            if (traduzione == null) {
                filtri.add(rs);
            } else {
                filtri.add(dbAdapter.getDescrizioneSpesa(rs));
            }
        }

        if (filtri.size() < 1) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_data_available), Toast.LENGTH_SHORT).show();
            return;
        }

        final ArrayList<String> leSce = new ArrayList<>(10);

        // autoDismiss(false) keeps the dialog open when the positive button is tapped with too few
        // choices, and alwaysCallMultiChoiceCallback runs onSelection on every tick, so the
        // positive button appears or hides as the count changes.
        new MaterialDialog.Builder(getContext())
                .title(R.string.Filtro)
                .items(filtri)
                .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_list_black_36dp))
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                        // Rebuilt from scratch on every toggle, so leSce always mirrors the
                        // current ticks.
                        leSce.clear();
                        //prendiamo solo quelle selezionate
                        for (Integer indice : which) {
                            leSce.add(tuttiServizi.get(indice));
                        }
                        //se abbiamo piú di un elemento coloriao il bottone di scegli
                        if (leSce.size() <= 1 && (tipoVisione != 3 || leSce.size() <= 0)) {
                            // An empty text hides the positive button, which shows only with at
                            // least two picks, or with one pick in type 3. For example, type 2
                            // with one pick stays hidden, while type 3 with one pick shows the
                            // button.
                            dialog.getActionButton(DialogAction.POSITIVE).setText("");
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setText(getResources().getString(R.string.choose));
                        }
                        return true;
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Same threshold as the button text, so a tap on the hidden button does
                        // nothing and the dialog stays open.
                        if (leSce.size() > 1 || (tipoVisione == 3 && leSce.size() > 0)) {
                            //passo le icone
                            iconeScelte = leSce.toArray(new String[leSce.size()]);
                            System.out.println("Icone scelte: " + iconeScelte.length);
                            if (iconeScelte.length == 0) {
                                dialog.dismiss();
                            }
                            SqlManutenzione dbmanu = new SqlManutenzione();
                            // Reloads rows for the current unit and the chosen icons. The chart is
                            // then rebuilt over all periods so that each chosen category present
                            // gets its slice, and the period list is reloaded for the seek bar.
                            leSpese = dbmanu.getAllSpesePeriodo(udid, conMese, tipoVisione, iconeScelte, separati);
                            prendiAnnoEmese();
                            // Year 0 overrides the latest year just found by prendiAnnoEmese, so
                            // setData sums the whole history.
                            annoScelto = 0;
                            setupChart();
                            if (conMese) {
                                caricaMesi();
                            } else {
                                caricaAnni();
                            }
                            sistemaSeekBar();
                            dialog.dismiss();
                        }
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .positiveText("")
                .autoDismiss(false)
                .neutralText(getResources().getString(android.R.string.cancel))
                .show();


    }


    /**
     * Scans leSpese for the latest year and, within it, the latest month, then pushes both to the
     * marker. Example: rows (Y,3), (Y+1,1), (Y+1,4) give year Y+1 and month 4. An empty list
     * leaves both at 0, the total.
     */
    private void prendiAnnoEmese() {

        annoScelto = 0;
        meseScelto = 0;
        for(SpesePeriodo tmp : leSpese) {
            if (tmp.getAnno() > annoScelto) {
                annoScelto = tmp.getAnno();
                meseScelto = tmp.getMese();
            } else if (tmp.getAnno() == annoScelto && tmp.getMese() > meseScelto) {
                meseScelto = tmp.getMese();
            }
        }
        if (customMarkerViewPie != null) {
            customMarkerViewPie.setAnno(annoScelto);
            customMarkerViewPie.setMese(meseScelto);
        }

    }

    /**
     * Reloads leSpese grouped by year for the current type and filter, and lists its years,
     * skipping a year only when it repeats the previous row's year. Rows with years A, A, B give
     * [A, B, 0]; the appended 0 is the total entry, so the list is never empty.
     */
    private void caricaAnni() {

        final SqlManutenzione dbmanu = new SqlManutenzione();
        leSpese = dbmanu.getAllSpesePeriodo(udid, false, tipoVisione, iconeScelte, separati);
        int tmpAnno = -1;

        gliAnni = new ArrayList<>(5);
        for (SpesePeriodo ana : leSpese) {
            if (ana.getAnno() != tmpAnno) {
                gliAnni.add(ana.getAnno());
                tmpAnno = ana.getAnno();
            }
        }

        gliAnni.add(0);

    }

    /**
     * Month counterpart of caricaAnni, using "year/month" keys without zero padding. Rows (A,11),
     * (A,11), (B,2) give ["A/11", "B/2", "0/1"]; in the final entry, year 0 shows the total text
     * and month 1 gives Calendar month 0.
     */
    private void caricaMesi() {

        final SqlManutenzione dbmanu = new SqlManutenzione();
        leSpese = dbmanu.getAllSpesePeriodo(udid, true, tipoVisione, iconeScelte, separati);
        String tmpMese = "";
        iMesi = new ArrayList<>(5);
        for (SpesePeriodo spesa : leSpese) {
            String adesso = spesa.getAnno() + "/" + spesa.getMese();
            if (!adesso.equals(tmpMese)) {
                tmpMese = adesso;
                iMesi.add(tmpMese);
            }
        }

        iMesi.add("0/1");

    }

    /**
     * Sizes the seek bar to the active period list and installs the listener that turns a position
     * into annoScelto and meseScelto and refreshes the chart. It then jumps to the last position,
     * the total entry. Example: gliAnni [A, B, 0] gives max 2 and progress 2, which selects the
     * total.
     */
    private void sistemaSeekBar() {

        if (conMese) {
            seekBar.setMax(iMesi.size() - 1);
            System.out.println("Ecco con i mesi " + iMesi.size());
        } else {
            seekBar.setMax(gliAnni.size() - 1);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                if (conMese) {
                    // Ignores positions that the current month list does not cover.
                    if (iMesi == null || iMesi.size() <= i) {
                        return;
                    }
                    String suAnni = iMesi.get(i);
                    String[] split = suAnni.split("/");
                    // Entries are "year/month"; "0/1" yields year 0, which shows the total text
                    // below.
                    if (split.length > 1) {
                        annoScelto = Integer.parseInt(split[0]);
                        meseScelto = Integer.parseInt(split[1]);
                    }
                    if (customMarkerViewPie != null) {
                        customMarkerViewPie.setAnno(annoScelto);
                        customMarkerViewPie.setMese(meseScelto);
                    }
                    Calendar calendario = Calendar.getInstance(Locale.getDefault());
                    calendario.set(Calendar.DAY_OF_MONTH, 1);
                    calendario.set(Calendar.YEAR, annoScelto);
                    calendario.set(Calendar.MONTH, meseScelto - 1);
                    String strData = android.text.format.DateUtils.formatDateTime(getContext(), calendario.getTimeInMillis(), android.text.format.DateUtils.FORMAT_NO_MONTH_DAY | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                    if (annoScelto == 0) {
                        current.setText(getContext().getString(R.string.total));
                    } else {
                        current.setText(String.format(Locale.getDefault(), "%s: %s", getContext().getString(R.string.month), strData));
                    }
                } else {
                    // Ignores positions that the current year list does not cover; year mode
                    // always sets the month to 0.
                    if (gliAnni == null || gliAnni.size() <= i) {
                        return;
                    }
                    annoScelto = gliAnni.get(i);
                    meseScelto = 0;
                    if (customMarkerViewPie != null) {
                        customMarkerViewPie.setAnno(annoScelto);
                        customMarkerViewPie.setMese(meseScelto);
                    }

                    if (annoScelto == 0) {
                        current.setText(getContext().getString(R.string.total));
                    } else {
                        current.setText(String.format(Locale.getDefault(), "%s: %d", getContext().getString(R.string.year), annoScelto));
                    }
                }
                if (seekBar.getMax() < 6) {
                    //animazione solo con pochi passi
                    current.startAnimation(myAnimation);
                }
                // Refills the existing slices for the new period instead of building a new data
                // set.
                setDataDopo();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // The chart shrinks slightly while the thumb is held and returns to full size on
                // release.
                mChart.setScaleX(0.97f);
                mChart.setScaleY(0.97f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                mChart.setScaleX(1f);
                mChart.setScaleY(1f);
            }
        });


        //parto dall'ultimo anno
        if (conMese) {
            seekBar.setProgress(iMesi.size() - 1);
        } else {
            seekBar.setProgress(gliAnni.size() - 1);
        }

    }

    /**
     * Configures the pie chart, creates a new marker view over the current leSpese, and rebuilds
     * the data set through setData for the current period. Every caller sets annoScelto to 0
     * first, so the slices cover every category present in the whole history, and later
     * setDataDopo calls only refill them.
     */
    private void setupChart() {

        // Slice values are turned into percentages of the total, and those percentages are what
        // CustomPercentFormatter receives.
        mChart.setUsePercentValues(true);
        mChart.setDescription("");

        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(false);
        mChart.setHoleRadius(2f); //il foro attorno al testo centrale
        mChart.setDrawCenterText(false);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);

        mChart.setHighlightPerTapEnabled(true);

        mChart.setDrawSliceText(false);
        customMarkerViewPie = new CustomMarkerViewPie(getActivity(), R.layout.tv_content_view_pie_spese, leSpese);
        mChart.setMarkerView(customMarkerViewPie);

        setData();
        // The new marker starts on the current period.
        customMarkerViewPie.setAnno(annoScelto);
        customMarkerViewPie.setMese(meseScelto);

        Legend mylegend = mChart.getLegend();
        mylegend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        mylegend.setXEntrySpace(7);
        mylegend.setYEntrySpace(0);
        mylegend.setYOffset(0);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            mylegend.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_200));
        }

    }


    //prima volta
    private void setData() {

        // Builds the slices from scratch. Rows of the selected period (all rows when annoScelto is
        // 0) are grouped by icon: the first row of an icon creates slice i with its label, and
        // later rows add to that slice. A negative amount counts as 0 in the slice, but the raw
        // amount goes into somma. Example: rows fuel 40, tyres 20, fuel 10 give fuel 50 at index
        // 0, tyres 20 at index 1, and somma 70.
        ArrayList<Double> importTotali = new ArrayList<>();
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        xVals = new ArrayList<String>();
        iconeUsate = new ArrayList<>();
        double somma = 0;
        double tmpval;
        int i = 0;
        // Maps each icon to its slice index, which is also its index in xVals, iconeUsate and
        // importTotali.
        HashMap<String, Integer> serviziPosizionati = new HashMap<>();
        for (SpesePeriodo spesa : leSpese) {
            if (annoScelto == 0 || (spesa.getAnno() == annoScelto && spesa.getMese() == meseScelto)) {
                tmpval = spesa.getImporto();
                if(tmpval < 0) {
                    tmpval = 0;
                }

                // One label per slice: only a category's first expense adds it, so label k names slice k.
                if (!serviziPosizionati.containsKey(spesa.getIcona()) && spesa.getIcona() != null && (spesa.getIcona().equals("carburante.png") || spesa.getIcona().equals("carburante2.png")) && separati) {

                    // With separate fuels, fuel icons are labelled with the vehicle's first or
                    // second fuel type name instead of a stored description.
                    if (spesa.getIcona().equals("carburante.png")) {
                        xVals.add(TabAdapter.getInstance().getStrAlimentazione1(dbMezzo));
                    } else {
                        xVals.add(TabAdapter.getInstance().getStrAlimentazione2(dbMezzo));
                    }

                } else if (!serviziPosizionati.containsKey(spesa.getIcona())) {
                    xVals.add(DBAdapter.getInstance().getDescrizioneSpesa(spesa.getIcona()));
                }

                if (serviziPosizionati.containsKey(spesa.getIcona())) {

                    int posizione = serviziPosizionati.get(spesa.getIcona());
                    if (posizione >= yVals1.size()) {
                        posizione = yVals1.size() - 1;
                    }
                    Entry tmpy = yVals1.get(posizione);
                    tmpy.setVal((float)(tmpy.getVal()+tmpval));
                    yVals1.set(posizione, tmpy);
                    importTotali.set(posizione, importTotali.get(posizione) + tmpval);
                } else {

                    serviziPosizionati.put(spesa.getIcona(), i);
                    iconeUsate.add(spesa.getIcona()); //solo le usate
                    Entry tmpy = new Entry((float)tmpval, i);
                    yVals1.add(tmpy);
                    importTotali.add(spesa.getImporto());
                    i++;
                }
                somma += spesa.getImporto();
            }
        }

        // Hands the marker the slice labels and the rows just read.
        customMarkerViewPie.setLeIcone(xVals);
        customMarkerViewPie.setLeSpese(leSpese);

        //vedo se ci sono fette < 2%
        boolean fetteLente = false;
        // Any category below 2% of somma removes the gap between slices. Example: a slice of 3 out
        // of a somma of 200 is 1.5%, so the gap becomes 0. Categories with a zero total are
        // skipped.
        for (Double tmp : importTotali) {
            if (tmp == 0) {
                continue;
            }
            System.out.println("Che " + ((tmp / somma) * 100));
            if ((tmp / somma) * 100 < 2) {
                fetteLente = true;
            }
        }

        // create pie data set
        dataSet = new PieDataSet(yVals1, TabAdapter.getInstance().getCurrencyFormatter().format(somma));
        if (fetteLente) {
            dataSet.setSliceSpace(0f); // nessuno spazio tra le fette del grafico
        } else {
            dataSet.setSliceSpace(3f); // 3 spazio tra le fette del grafico
        }
        dataSet.setSelectionShift(8f);

        // add many colors
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Colours are appended in this order, and the data set assigns them to slices by index.
        for (int c : Constants.MIEI_COLORI_MESI) {
            colors.add(c);
        }

        for (int c : Constants.MIEI_COLORI_SCURI) {
            colors.add(c);
        }

        for (int c : Constants.MIEI_COLORI_MEDIO_CHIARI) {
            colors.add(c);
        }

        for (int c : Constants.MIEI_COLORI_CHIARI) {
            colors.add(c);
        }

        for (int c : Constants.MIEI_COLORI_MEDI) {
            colors.add(c);
        }

        for (int c : ColorTemplate.PASTEL_COLORS) {
            colors.add(c);
        }

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        // Pairs labels with entries by x index; CustomPercentFormatter reads the same xVals to
        // label large slices.
        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new CustomPercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);
        mChart.invalidate();

    }

    /**
     * Refills the slices built by setData for the selected period, keeping their order and count.
     * Values are reset to 0, iconeUsate is turned back into an icon-to-index map, and each
     * matching row adds its amount to its icon's slice. A row whose icon had no slice when setData
     * ran adds nothing to the chart but still counts in somma. The label is then reset to the new
     * total.
     */
    private void setDataDopo() {


        customMarkerViewPie.setLeIcone(xVals);
        customMarkerViewPie.setLeSpese(leSpese);

        ArrayList<Double> importTotali = new ArrayList<>();
        int i = 0;
        HashMap<String, Integer> serviziPosizionati = new HashMap<>(10);
        double tmpval;

        // Entries are zeroed in place, so a category with no rows in the period drops to zero
        // instead of keeping old amounts.
        for (Entry n : dataSet.getYVals()) {
            n.setVal(0.0f);
        }

        for (String icona : iconeUsate) {
            serviziPosizionati.put(icona, i);
            System.out.println("messo " + icona + " a " + i);
            i++;
        }
        double somma = 0;
        for (SpesePeriodo spesa : leSpese) {
            if (annoScelto == 0 || (spesa.getAnno() == annoScelto && spesa.getMese() == meseScelto)) {

                tmpval = spesa.getImporto();
                if(tmpval < 0) {
                    tmpval = 0;
                }
                if (serviziPosizionati.containsKey(spesa.getIcona())) {
                    tmpval = tmpval + dataSet.getYVals().get(serviziPosizionati.get(spesa.getIcona())).getVal();
                    dataSet.getYVals().get(serviziPosizionati.get(spesa.getIcona())).setVal((float)tmpval);
                }

                // Here importTotali holds one amount per row, so the 2% test below looks at single
                // expenses rather than category totals.
                importTotali.add(spesa.getImporto());
                somma += spesa.getImporto();
            }
        }

        //vedo se ci sono fette < 2%
        boolean fetteLente = false;
        for (Double tmp : importTotali) {
            if (tmp == 0) {
                continue;
            }
            if ((tmp / somma) * 100 < 2) {
                fetteLente = true;
            }
        }
        if (fetteLente) {
            dataSet.setSliceSpace(0f); // nessuno spazio tra le fette del grafico
        } else {
            dataSet.setSliceSpace(3f); // 3 spazio tra le fette del grafico
        }

        dataSet.setLabel(TabAdapter.getInstance().getCurrencyFormatter().format(somma));
        // notifyDataSetChanged makes the chart recompute from the edited entries before redrawing.
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Required by Updateable; does nothing here.
     */
    @Override
    public void update() {

    }

    /**
     * Formats slice percentages: 0 or anything under 2 prints nothing, under 10 prints the
     * percentage with one decimal, and from 10 up adds the slice label from xVals. Example: 7.26
     * gives "7.3 %", and 25.34 gives "25.3 % - " followed by the label, using the default locale's
     * separators.
     */
    private class CustomPercentFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        CustomPercentFormatter() {
            mFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {

            if (value == 0) {
                // If a zero slice is currently highlighted, all highlights are cleared.
                Highlight[] mostrati = mChart.getHighlighted();
                if (mostrati == null) {
                    return "";
                }
                for (Highlight xShow : mostrati) {
                    if (xShow.getXIndex() == entry.getXIndex()) {
                        mChart.highlightValue(null);
                        return "";
                    }
                }
                return "";
            } else if (value < 2) {
                return "";
            } else if (value < 10) {
                return mFormat.format(value) + " %";
            } else {
                return mFormat.format(value) + " % - " + xVals.get(entry.getXIndex());
            }
        }

    }

}
