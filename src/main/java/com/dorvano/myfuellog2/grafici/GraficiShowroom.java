/*
 * Builds a dashboard of ten chart cards for the vehicle whose id is stored under the
 * "veicoloAttivo" preference, and opens a detail dialog when a card is tapped. onCreateView only
 * inflates the layout, binds each chart and card to a field and wires the tap listeners.
 * onViewCreated and rinfresca load refuels, monthly expenses and mileage into fields, then
 * rinfrescaGrafici turns those fields into chart data through GenerateData or the local helpers
 * and hands each result to a setup method suited to the chart type. A chart is cleared, or its
 * card hidden, when its data is empty or too thin to compare. Theme number 1 is handled as the
 * dark theme throughout, switching text colours and card backgrounds, and onConfigurationChanged
 * rebuilds the views while reusing the data already loaded.
 */
package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.SpeseMensili;
import com.dorvano.myfuellog2.oggetti.SpesePeriodo;
import com.dorvano.myfuellog2.oggetti.StazioniPerPrezzi;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.Constants;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.DefaultYAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class GraficiShowroom extends Fragment {

    /**
     * Refuel records of the active vehicle from getArrayConsumo(1, udid); the consumption,
     * distance, price, brand, pie and year-comparison charts all read it, and the comparison code
     * scans it in list order, treating the end as the most recent.
     */
    private ArrayList<DbConsumo> iConsumi;
    /**
     * Monthly expenses, re-sorted by year right after loading; both expense charts read this list.
     */
    private ArrayList<SpeseMensili> leSpeseMensili;
    /**
     * Mileage records from getChilometraggio(0, udid), used by the kilometre bars and the odometer
     * line.
     */
    private ArrayList<Chilometraggio> iChilometri;
    /**
     * Chart views bound in onCreateView; each pairs with the CardView of matching name that opens
     * its dialog, and all are rebound when the layout is rebuilt on a configuration change.
     */
    private LineChart consumoChart;
    private BarChart chilometriChart;
    private BarChart confrontoChart;
    private LineChart prezzoChart;
    private LineChart distanzaChart;
    private LineChart speseChart;
    private LineChart odoChart;
    private HorizontalBarChart priceHorChart;

    private BarChart barConfrontoChar;
    private PieChart pieSpeseChart;

    private CardView cardConsumo;
    private CardView cardPrezzo;
    private CardView cardChilometri;
    private CardView cardDistanza;
    private CardView cardSpese;
    private CardView cardOdo;
    private CardView cardHorPrice;

    private CardView cardBarConfronto;
    private CardView cardPieSpese;
    private CardView cardConfronto;
    /**
     * Root layout whose top margin is pushed below the toolbar when aggiustaToolBar reports a
     * positive first value.
     */
    private LinearLayout layoutPrincipale;



    /**
     * Pie chart labels, rebuilt on each pie setup with one label of at most four characters per
     * expense of the chosen year.
     */
    private ArrayList<String> xVals;
    /**
     * Id of the active vehicle read from preferences, empty when the key is missing; every
     * database query here is filtered by it.
     */
    private String udid;
    /**
     * Record of the active vehicle; its fuel types, distance unit and tab id drive legends, axis
     * labels and the key of the separati preference.
     */
    private DbMezzo dbMezzo;
    /**
     * True when the vehicle has a second fuel type; set in rinfrescaGrafici just before the brand
     * chart and read by mettiHorBarPrice for its legend.
     */
    private boolean bifuel;

    /**
     * Per-vehicle flag stored under "bifuel_separate_" plus the tab id, forwarded to the
     * period-expense query behind the pie chart.
     */
    boolean separati;

    /**
     * Inflates the layout and binds every chart and card to fields but loads no data, so the
     * charts stay empty until rinfrescaGrafici runs. onConfigurationChanged calls it again to
     * build a fresh view tree, which reassigns all these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_graf_showroom, container,false);

        LinearLayout.LayoutParams paramsL;
        layoutPrincipale = mView.findViewById(R.id.linear_layout_principale);
        paramsL = (LinearLayout.LayoutParams) layoutPrincipale.getLayoutParams();
        // aggiustaToolBar returns two values; when the first is positive their sum becomes the top
        // margin so the content starts below the toolbar.
        int margine[] = MainActivity.aggiustaToolBar(getActivity());
        if (margine[0] > 0) {
            paramsL.topMargin = margine[0] + margine[1];
            layoutPrincipale.setLayoutParams(paramsL);
        }
        consumoChart = mView.findViewById(R.id.consumo_chart);
        cardConsumo = mView.findViewById(R.id.card_consumo);
        // Every card listener first calls attendi1secondo on its own card, then shows its dialog;
        // the number given to DialogConsumo is the same measure code passed to GenerateData for
        // that chart (2 consumption, 3 distance, 1 price, 4 kilometres).
        cardConsumo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardConsumo);
                DialogConsumo dialog=DialogConsumo.newInstance(2);
                dialog.show(getFragmentManager(), "dialogConsumo");
            }
        });

        barConfrontoChar = mView.findViewById(R.id.bar_confronto_char);
        cardBarConfronto = mView.findViewById(R.id.card_bar_confronto);
        // This card and the pie card are forced visible here; rinfrescaGrafici may hide them again
        // when their data cannot be plotted.
        cardBarConfronto.setVisibility(View.VISIBLE);
        cardBarConfronto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardBarConfronto);
                DialogConsumoBar dialog = DialogConsumoBar.newInstance();
                dialog.show(getFragmentManager(), "dialogConsumoBar");
            }
        });



        pieSpeseChart = mView.findViewById(R.id.pie_spese_chart);
        cardPieSpese = mView.findViewById(R.id.card_pie_spese);
        cardPieSpese.setVisibility(View.VISIBLE);
        cardPieSpese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardPieSpese);
                DialogPieSpese dialog= DialogPieSpese.newInstance();
                dialog.show(getFragmentManager(), "dialogPieSpese");
            }
        });

        distanzaChart= mView.findViewById(R.id.distanza_chart);
        cardDistanza = mView.findViewById(R.id.card_distanza);
        cardDistanza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardDistanza);
                DialogConsumo dialog=DialogConsumo.newInstance(3);
                dialog.show(getFragmentManager(), "dialogConsumo");
            }
        });

        prezzoChart = mView.findViewById(R.id.prezzo_chart);
        cardPrezzo = mView.findViewById(R.id.card_prezzo);
        cardPrezzo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardPrezzo);
                DialogConsumo dialog=DialogConsumo.newInstance(1);
                dialog.show(getFragmentManager(), "dialogConsumo");
            }
        });

        chilometriChart = mView.findViewById(R.id.chilometri_chart);
        cardChilometri = mView.findViewById(R.id.card_chilometri);
        cardChilometri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardChilometri);
                DialogConsumo dialog=DialogConsumo.newInstance(4);
                dialog.show(getFragmentManager(), "dialogConsumo");
            }
        });

        // Grafico delle spese raffrontato con i mesi
        speseChart = mView.findViewById(R.id.spese_chart);

        cardSpese = mView.findViewById(R.id.card_spese);
        cardSpese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardSpese);
                DialogSpeseRaffronto dialog=DialogSpeseRaffronto.newInstance(true);
                dialog.show(getFragmentManager(), "dialogConsumo");
            }
        });
        // Grafico delle spese raffrontate per anni e mesi
        confrontoChart = mView.findViewById(R.id.confronto_chart);
        cardConfronto = mView.findViewById(R.id.card_confronto);
        cardConfronto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardConfronto);
                DialogSpeseAnno dialog=DialogSpeseAnno.newInstance();
                dialog.show(getFragmentManager(), "dialogGrafico");
            }
        });
        // Grafico del Chilometraggio
        odoChart = mView.findViewById(R.id.odo_chart);

        cardOdo = mView.findViewById(R.id.card_odo);
        cardOdo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardOdo);
                DialogChilometraggio dialog = DialogChilometraggio.newInstance();
                dialog.show(getFragmentManager(), "dialogChilometraggio");
            }
        });

        // Grafico del Prezzo per Marca
        priceHorChart = mView.findViewById(R.id.price_hor_chart);

        cardHorPrice = mView.findViewById(R.id.card_hor_price);
        cardHorPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(cardHorPrice);
                DialogPriceMarca dialog = DialogPriceMarca.newInstance();
                dialog.show(getFragmentManager(), "dialogPriceMarca");
            }
        });

        // Con il tema scuro tutte le card diventano trasparenti
        if (MyApplication.getInstance().getNumeroTema() == 1) {

            cardConsumo.setCardBackgroundColor(Color.TRANSPARENT);
            cardBarConfronto.setCardBackgroundColor(Color.TRANSPARENT);

            cardHorPrice.setCardBackgroundColor(Color.TRANSPARENT);
            cardOdo.setCardBackgroundColor(Color.TRANSPARENT);
            cardConfronto.setCardBackgroundColor(Color.TRANSPARENT);

            cardSpese.setCardBackgroundColor(Color.TRANSPARENT);
            cardChilometri.setCardBackgroundColor(Color.TRANSPARENT);
            cardPrezzo.setCardBackgroundColor(Color.TRANSPARENT);
            cardDistanza.setCardBackgroundColor(Color.TRANSPARENT);
            cardPieSpese.setCardBackgroundColor(Color.TRANSPARENT);
        }

        return mView;
    }

    /**
     * Loads all data for the active vehicle once the view exists and draws every chart. rinfresca
     * repeats the same steps, and the two must stay in step because rinfrescaGrafici reads only
     * the fields set here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        udid = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = prefs.getString("veicoloAttivo", "");

        dbMezzo = new SqlMezzo().getMezzo(udid);
        // dbMezzo must be non-null at this point, since getTabId is called on it directly to build
        // the preference key.
        separati = prefs.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false);

        iConsumi = new SqlRif().getArrayConsumo(1, udid);
        leSpeseMensili = new SqlManutenzione().getSpeseMensili(udid, null);
        leSpeseMensili = ordinaLeSpeseMensili(leSpeseMensili);
        iChilometri= new SqlRif().getChilometraggio(0, udid);
        cardOdo.setVisibility(View.VISIBLE);

        rinfrescaGrafici();
    }

    /**
     * Reloads data for the currently active vehicle and redraws. separati is read again for that
     * vehicle.
     */
    public void rinfresca() {
        udid = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = prefs.getString("veicoloAttivo", "");

        // The vehicle record is loaded before the preference is read because the separati key
        // depends on its tab id.
        dbMezzo = new SqlMezzo().getMezzo(udid);
        separati = prefs.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false);

        iConsumi = new SqlRif().getArrayConsumo(1, udid);
        leSpeseMensili = new SqlManutenzione().getSpeseMensili(udid, null);
        leSpeseMensili = ordinaLeSpeseMensili(leSpeseMensili);
        iChilometri= new SqlRif().getChilometraggio(0, udid);
        cardOdo.setVisibility(View.VISIBLE);

        rinfrescaGrafici();
    }

    /**
     * Rebuilds all ten charts from the loaded fields. For each one it sets the no-data text and
     * the colour of the paint that draws it, builds the data, then either configures the chart or
     * clears it; clear plus invalidate makes the chart show the no-data text instead of data left
     * from an earlier vehicle or refresh.
     */
    private void rinfrescaGrafici() {
        GenerateData generaDati;

        // Primo grafico sul consumo
        generaDati = new GenerateData();
        // One GenerateData instance serves every chart; for the line charts the second argument
        // picks the measure and the same code reaches setupChart as fattore, so axis colour,
        // legend and card background match the data.
        LineData dataD = generaDati.generateDataLineConsumo(getContext(), 2, dbMezzo, false, 0, iConsumi, 0).getLineData();
        // PAINT_INFO is the paint that draws the no-data message, so its colour is set per theme
        // before any clear call can show it.
        Paint p = consumoChart.getPaint(Chart.PAINT_INFO);
        consumoChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance()
                .getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        if (dataD.getDataSetCount() > 0) {
            setupChart(consumoChart, dataD, 2, cardConsumo);
        } else {
            consumoChart.clear();
            consumoChart.invalidate();
        }
        // Secondo grafico sulla distanza
        p = distanzaChart.getPaint(Chart.PAINT_INFO);
        distanzaChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        dataD = generaDati.generateDataLineConsumo(getContext(), 3, dbMezzo, false, 0, iConsumi, 0).getLineData();
        if (dataD.getDataSetCount() > 0) {
            setupChart(distanzaChart, dataD, 3, cardDistanza);
        } else {
            distanzaChart.clear();
            distanzaChart.invalidate();
        }
        // Il terzo grafico è sul prezzo
        p = prezzoChart.getPaint(Chart.PAINT_INFO);
        prezzoChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));

        dataD = generaDati.generateDataLineConsumo(getContext(), 1, dbMezzo, false, 0, iConsumi, 0).getLineData();
        if (dataD.getDataSetCount() > 0) {
            setupChart(prezzoChart, dataD, 1, cardPrezzo);
        } else {
            prezzoChart.clear();
            prezzoChart.invalidate();
        }
        // Il quarto grafico è sui chilometri percorsi
        p = chilometriChart.getPaint(Chart.PAINT_INFO);
        chilometriChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));

        // Ora faccio il grafico barre dei Chilometri
        BarData databarre = generaDati.generateDataBarChilometri(getContext(), 4, dbMezzo, false, 0, iChilometri);
        if (databarre.getDataSetCount() > 0) {
            mettiBar(chilometriChart, cardChilometri, databarre);
        } else {
            chilometriChart.clear();
            chilometriChart.invalidate();
        }
        // Il quinto grafico è sulle spese raffrontate con i mesi
        p = speseChart.getPaint(Chart.PAINT_INFO);
        speseChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));

        // Monthly expenses feed this line chart and the grouped bars below; both depend on the
        // year ordering applied at load time.
        dataD = generaDati.generateDataLineMensili(getContext(), leSpeseMensili, true);
        if (dataD.getDataSetCount() > 0) {
            setupChartMensili(speseChart, cardConfronto, dataD);
        } else {
            speseChart.clear();
            speseChart.invalidate();
        }
        // Il sesto è il grafico barre delle spese a raffronto
        p = confrontoChart.getPaint(Chart.PAINT_INFO);
        confrontoChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));

        BarData datibarre = generaDati.generateDataBarMensili(getContext(), dbMezzo,
                leSpeseMensili, null);
        System.out.println("uno datiBar " + datibarre.getDataSetCount());
        if (datibarre.getDataSetCount() > 0) {
            mettiBarMensili(confrontoChart, cardSpese, datibarre);
        } else {
            confrontoChart.clear();
            confrontoChart.invalidate();
        }
        // Settimo è il  grafico del chilometraggio
        p = odoChart.getPaint(Chart.PAINT_INFO);
        odoChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        // The odometer line uses fattore 5, which in setupChart selects the purple axis text, the
        // hours-or-odometer legend and a white card.
        dataD = generaDati.generateDataLineOdo(getContext(), 1, dbMezzo, true, iChilometri);
        if (dataD.getDataSetCount() > 0) {
            setupChart(odoChart, dataD, 5, cardOdo);
        } else {
            odoChart.clear();
            odoChart.invalidate();
        }
        // Ottavo è il grafico del Prezzo per Marca
        p = priceHorChart.getPaint(Chart.PAINT_INFO);
        priceHorChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        // Set before the grouping loop because it changes the grouping key, and mettiHorBarPrice
        // reads it afterwards for the legend.
        bifuel = (dbMezzo.getAlimentazione2() != 0);
        HashMap<String, StazioniPerPrezzi> amap = new HashMap<String, StazioniPerPrezzi>(20);
        StazioniPerPrezzi lastV;
        for (DbConsumo rifuel: iConsumi) {
            // Names are lower-cased, trimmed and capitalised so spacing and case do not split a
            // brand: "  NORD" and "nord" both become "Nord"; a null brand groups under the empty
            // name.
            String nomeStaz = rifuel.getMarca() == null ? "" : rifuel.getMarca().toLowerCase().trim();
            nomeStaz = WordUtils.capitalize(nomeStaz);
            // For a two-fuel vehicle the refuel type is prefixed, so one brand gets a separate
            // entry per fuel, for example tipoRif 1 gives "1_Nord".
            if (bifuel)
                nomeStaz = String.format("%s_%s", rifuel.getTipoRif(), nomeStaz);

            // Totals accumulate per brand and the price is recomputed after each refuel as total
            // spent over total quantity: 20 units for 36, then 30 for 57, give 93 / 50 = 1.86.
            if (amap.containsKey(nomeStaz))
                lastV = amap.get(nomeStaz);
            else {
                lastV = new StazioniPerPrezzi();
                lastV.setTotale(0);
                lastV.setQuantita(0);
            }
            lastV.setMarca(nomeStaz);
            lastV.setQuantita(lastV.getQuantita() + rifuel.getQuantita());
            lastV.setTotale(lastV.getTotale() + rifuel.getImporto());
            lastV.setPrezzo(lastV.getTotale() / lastV.getQuantita());

            amap.put(nomeStaz, lastV);
        }
        // Riportiamo i valori in un arraylist
        ArrayList<StazioniPerPrezzi> lstP= new ArrayList<StazioniPerPrezzi>(10);
        // Only brands with a positive quantity are copied; each map entry is removed through the
        // iterator as it is read, so the map ends empty.
        Iterator iterator = amap.entrySet().iterator();
        while (iterator.hasNext()) {
            HashMap.Entry mentry = (HashMap.Entry) iterator.next();
            if (((StazioniPerPrezzi) mentry.getValue()).getQuantita() > 0)
                lstP.add((StazioniPerPrezzi) mentry.getValue());
            iterator.remove();
        }
        // Abbiamo gli elementi, li ordino
        lstP = ordinaPrezzi(lstP);
        BarData datiPrezzi = generaDati.generateDataBarPrice(getContext(), dbMezzo, lstP, bifuel, 0);
        if (datiPrezzi.getDataSetCount() > 0) {
            mettiHorBarPrice(priceHorChart, cardHorPrice, datiPrezzi);
        } else {
            priceHorChart.clear();
            priceHorChart.invalidate();
        }
        // Nono grafico
        p = pieSpeseChart.getPaint(Chart.PAINT_INFO);
        pieSpeseChart.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        // The pie card is shown whenever there is at least one refuel; setupChart can still hide
        // it after examining the period expenses.
        if (iConsumi.size() > 0) {
            cardPieSpese.setVisibility(View.VISIBLE);
            setupChart(pieSpeseChart, null, cardPieSpese);
        } else {
            cardPieSpese.setVisibility(View.GONE);
            pieSpeseChart.clear();
            pieSpeseChart.invalidate();
        }
        // Decimo grafico
        p = barConfrontoChar.getPaint(Chart.PAINT_INFO);
        barConfrontoChar.setNoDataText(getString(R.string.no_chart_data));
        if (MyApplication.getInstance().getNumeroTema() == 1)
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
        else
            p.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
        // setDataBarConfronto returns null when no refuel qualifies for a consumption value, and
        // the card is then hidden just as when the list is empty.
        if (iConsumi.size() > 0) {
            cardBarConfronto.setVisibility(View.VISIBLE);
            setupChartBarConfronto(barConfrontoChar);
            BarData dataB = setDataBarConfronto();
            if (dataB == null) {
                cardBarConfronto.setVisibility(View.GONE);
                barConfrontoChar.clear();
                barConfrontoChar.invalidate();
            } else {
                barConfrontoChar.setData(dataB);
                barConfrontoChar.invalidate();
            }
        } else {
            cardBarConfronto.setVisibility(View.GONE);
            barConfrontoChar.clear();
            barConfrontoChar.invalidate();
        }
    }
    /**
     * Configures the brand-price bars as a static chart with no touch, zoom or highlight, hides
     * the card when prices cannot be compared, and sizes the chart to the number of brands.
     * Returns true on every path.
     */
    private boolean mettiHorBarPrice(HorizontalBarChart barChart, CardView card, BarData data) {
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.setDescription("");
        barChart.setMaxVisibleValueCount(0);
        barChart.setDrawGridBackground(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setGridLineWidth(0.3f);
        YAxis axisLeft = barChart.getAxisLeft();
        axisLeft.setDrawAxisLine(true);
        axisLeft.setDrawGridLines(true);
        axisLeft.setGridLineWidth(0.4f);
        // This minimum is a placeholder; it is replaced further down once the data range is known.
        axisLeft.setAxisMinValue(1f);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) { //dark
            axisLeft.setTextColor(Color.LTGRAY);

        }
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

        barChart.setData(data);

        // Highlighting is switched off on the data object the chart now holds, which is why it
        // follows setData.
        BarData data1 = (BarData) barChart.getData();
        data1.setHighlightEnabled(false);
        barChart.setTouchEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        Float valmin = data.getYMin();
        Float valmax = data.getYMax();
        Float valmintogli = 0f;
        // Fewer than two brands or all prices equal leave nothing to compare, so the card is
        // hidden.
        if (valmax.equals(valmin) || data.getXValCount() < 2) {
            valmintogli = 0f;
            card.setVisibility(View.GONE);
        }
        else {
            // The axis starts a third of the price range below the lowest price so small
            // differences stay visible: min 1.80 and max 1.95 give 1.80 - 0.15 / 3 = 1.75.
            valmintogli = valmin - (valmax - valmin) / 3f;
            card.setVisibility(View.VISIBLE);
        }
        axisLeft.setAxisMinValue(valmintogli);
        // get the legend (only possible after setting data)
        Legend l = barChart.getLegend();
        if (MyApplication.getInstance()
                .getNumeroTema() == 1)
            l.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_200));

        // modify the legend ...
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setFormSize(8f);
        l.setXEntrySpace(4f);
        // Two-fuel vehicles get a custom two-entry legend naming both fuels from the fuel_types
        // array, indexed by getAlimentazione1 and getAlimentazione2; other vehicles drop back to
        // the automatic legend.
        if (bifuel)
            l.setCustom(new int[]{
                            ContextCompat.getColor(getContext(), R.color.green_100),
                            ContextCompat.getColor(getContext(), R.color.red_100)
                    }, new String[]{
                            getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()],
                            getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]
                    });
        else
            l.resetCustom();
        // Lo dimensiono prima della visualizzazione, mi serve per sapere le etichette dell'asse x
        barChart.setMinimumHeight(
            (data.getXValCount() + 1) *
                Math.round(getResources().getDimension(R.dimen.horizontal_bar_height))
        );

        barChart.invalidate();

        return true;
    }
    /**
     * Metodo richimato quando si vuole impostare il grafico a vari periodi di spesa
     * @param chart il grafico da personalizzare
     * @param card viene nascosta se i dati non bastano per il grafico
     */
    private void setupChart(PieChart chart, PieData mPieData, CardView card) {
        // Reads the period expenses itself; the mPieData argument is replaced by a newly built
        // object before it is used.
        SqlManutenzione dts= new SqlManutenzione();
        ArrayList<SpesePeriodo> lstP=dts.getAllSpesePeriodo(udid, false,1, null, separati);

        chart.setUsePercentValues(true);
        chart.setDescription("");
        chart.setExtraOffsets(5, 10, 5, 5);
        chart.setTouchEnabled(false);
        chart.setDragDecelerationFrictionCoef(0.95f);


        chart.setDrawHoleEnabled(false);
        chart.setHoleRadius(2);
        chart.setDrawCenterText(false);


        chart.setRotationAngle(0);
        // enable rotation of the chart by touch
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(true);

        int contatore=0;
        int indice=0;
        int ultimoAnno=0;

        // Applico i dati
        HashMap<String, Integer> amap=new HashMap<String, Integer>(10);
        // Picks the year to show: ultimoAnno becomes the year of the last positive expense, in
        // list order, whose year already had a positive expense, so a year with a single positive
        // expense is never chosen. Years A, B, A, C give A; A, B, B, C give B. With no repeated
        // year ultimoAnno stays 0 and the card is hidden.
        for (SpesePeriodo dv: lstP) {
            if (dv.getImporto() > 0) {
                if (amap.containsKey(String.format("%d", dv.getAnno())))
                    ultimoAnno = dv.getAnno();
                else
                    amap.put(String.format("%d", dv.getAnno()), 1);
            }
        }
        if (ultimoAnno >0 ){
            // considero solo le spese dell'ultimo anno
            ArrayList<Entry> yVals = new ArrayList<Entry>();
            xVals=new ArrayList<String>();

            for (SpesePeriodo dv: lstP) {
                // Every expense of the chosen year becomes a slice, zero amounts included, but
                // only positive amounts count toward the two needed to draw.
                if (dv.getAnno() == ultimoAnno) {
                    String stra=DBAdapter.getInstance()
                        .getDescrizioneSpesa(dv.getIcona());
                    // Labels are cut to four characters so they fit the legend inside the chart.
                    if (stra.length() > 4) stra = stra.substring(0, 4);
                    xVals.add(stra);
                    yVals.add(new Entry((float)dv.getImporto(), indice));
                    if (dv.getImporto() > 0)
                        contatore++;
                    indice++;
                }
            }
            if (contatore < 2) {
                card.setVisibility(View.GONE);
                return;
            }
            PieDataSet a=new PieDataSet(yVals, "");

            a.setSliceSpace(0f);
            a.setSelectionShift(8f);
            // The colours are assembled in a fixed order: the dark theme starts with copies of the
            // dark colours at alpha 110 of 255, the light theme with the month colours, then both
            // add the remaining palettes; slices take colours from this list in order.
            ArrayList<Integer> colors = new ArrayList<Integer>();

            // Colori definiti in Constants
            if (MyApplication.getInstance()
                    .getNumeroTema() == 1) {
                // dark
                for (int c : Constants.MIEI_COLORI_SCURI)
                    colors.add(ColorUtils.setAlphaComponent(c, 110));
                for (int c : Constants.MIEI_COLORI_SCURI)
                    colors.add(c);
            } else {
                for (int c : Constants.MIEI_COLORI_MESI)
                    colors.add(c);
                for (int c : Constants.MIEI_COLORI_SCURI)
                    colors.add(c);
            }
            for (int c : Constants.MIEI_COLORI_MEDIO_CHIARI)
                colors.add(c);
            for (int c : Constants.MIEI_COLORI_CHIARI)
                colors.add(c);
            for (int c : Constants.MIEI_COLORI_MEDI)
                colors.add(c);


            for (int c : ColorTemplate.PASTEL_COLORS)
                colors.add(c);


            colors.add(ColorTemplate.getHoloBlue());

            a.setColors(colors);


            // Values are shown as percentages because setUsePercentValues(true) was set above and
            // PercentFormatter appends the sign.
            mPieData=new PieData(xVals, a);
            mPieData.setValueFormatter(new PercentFormatter());
            mPieData.setValueTextSize(10f);
            if (MyApplication.getInstance()
                    .getNumeroTema() == 1) //dark
                mPieData.setValueTextColor(Color.LTGRAY);
            else
                mPieData.setValueTextColor(Color.WHITE);

            chart.setData(mPieData);

            // undo all highlights
            chart.highlightValues(null);
            // update pie chart
            chart.invalidate();
        }
        else {
            card.setVisibility(View.GONE);
            return;
        }
        // Slice labels are hidden, so category names appear only in the legend drawn inside the
        // chart on the left.
        chart.setDrawSliceText(false);
        if (MyApplication.getInstance()
                .getNumeroTema() != 1) // not dark
            chart.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_gray_circle));
        Legend l = chart.getLegend();
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) //dark
            l.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.grey_300));
        l.setPosition(Legend.LegendPosition.LEFT_OF_CHART_INSIDE);
        l.setXEntrySpace(0f);
        l.setYEntrySpace(0f);
        l.setYOffset(-16f);
        l.setTextSize(9f);
    }
    /**
     * Configures a static line chart for the measure coded by fattore: 1 price, 2 consumption, 3
     * currency per distance, 5 odometer. Any other code gets default axis text, an empty legend
     * caption and, in the light theme, a null card background.
     */
    private void setupChart(LineChart chart, LineData mLineData, int fattore, CardView card) {

        // Only the first data set gets white circle holes.
        if (mLineData.getDataSetCount() > 0) {
            // set data
            ((LineDataSet) mLineData.getDataSetByIndex(0)).setCircleColorHole(Color.WHITE);

        }


        chart.setDescription("");
        chart.setDrawGridBackground(false);

        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setPinchZoom(false);

        XAxis a1;
        // This white background is overwritten by the transparent one set near the end, so the
        // card's background shows through the chart.
        if (MyApplication.getInstance()
                .getNumeroTema() != 1)
            chart.setBackgroundColor(Color.WHITE);
        chart.setData(mLineData);

        Legend l = chart.getLegend();
        l.setEnabled(true);

        chart.getAxisLeft().setEnabled(true);
        chart.getAxisLeft().setDrawGridLines(false);

        chart.getAxisLeft().setLabelCount(3, false);
        chart.getAxisLeft().setSpaceTop(20f);
        chart.getAxisLeft().setSpaceBottom(10f);
        chart.getAxisRight().setEnabled(false);
        a1 = chart.getXAxis();
        a1.setPosition(XAxis.XAxisPosition.BOTTOM);
        a1.setTextSize(10f);
        if (fattore==1)
            a1.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow_900));
        if (fattore==2)
            a1.setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
        if (fattore==3)
            a1.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_600));
        if (fattore==5) {
            if (MyApplication.getInstance().getNumeroTema() == 1) { //dark
                a1.setTextColor(ContextCompat.getColor(getContext(), R.color.deep_purple_300));
            } else {
                a1.setTextColor(ContextCompat.getColor(getContext(), R.color.deep_purple_600));
            }
        }
        a1.setDrawAxisLine(true);
        a1.setDrawGridLines(false);

        // The legend acts as a caption: one custom entry whose colour has alpha 0, so only its
        // text shows.
        List<Integer> temp_color = new ArrayList<>(1);
        temp_color.add(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        int[] colori = { Color.argb(0,64,89,128) }; // the fill colors for the legend
        String nomelegenda = "";
        if (fattore==1)
            nomelegenda=String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrLitri1(dbMezzo));
        if (fattore==2)
            nomelegenda=TabAdapter.getInstance().calcolaConsumo(dbMezzo, 0, 0, 0, 1).getSoloDescrizione();
        if (fattore==3) {
            nomelegenda = String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(),
                TabAdapter.getInstance().getStrChilometri(dbMezzo));
        }
        if (fattore==5){
            // 2 = unità di distanza in ore
            if(dbMezzo.getUnitaDistanza() == 2) {
                nomelegenda = String.format("%s", getString(R.string.time_hours));
            } else {
                nomelegenda = String.format("%s", getString(R.string.odo));
            }
        }
        XAxis xAxis = chart.getXAxis();

        chart.getXAxis().setEnabled(true);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) { // (dark)
            chart.getAxisLeft().setTextColor(Color.LTGRAY);
        }

        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) // dark
            l.setTextColor(xAxis.getTextColor());
        l.setYOffset(-12f);
        l.setXOffset(18f);
        // Computed colours are replaced with a single transparent one so no coloured legend form
        // is drawn beside the caption.
        l.setComputedColors(temp_color);
        l.setCustom(colori,
            new String[]{nomelegenda});
        Drawable sfondo_spese=null;
        if (fattore==1)
            sfondo_spese = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_orange_lite);
        if (fattore==2)
            sfondo_spese = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_green_lite);
        if (fattore==3)
            sfondo_spese = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_blue_lite);
        // In the light theme the card gets a gradient per measure, or plain white for the
        // odometer; in the dark theme cards keep the transparency set in onCreateView.
        if (MyApplication.getInstance()
                .getNumeroTema() != 1) {
            if (fattore == 5)
                card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            else
                card.setBackground(sfondo_spese);
        }
        // Chart and grid backgrounds are transparent so the card background is what the user sees.
        chart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        chart.setDrawBorders(false);
        chart.setBorderColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
        chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), android.R.color.transparent));

        l.setForm(Legend.LegendForm.CIRCLE);
        chart.invalidate();
    }


    /**
     * Mette il grafico a barre dei chilometri
     * @param chart il grafico da impostare
     * @return sempre true
     */
    private boolean mettiBar(BarChart chart, CardView card, BarData datibarre) {

        // Left-axis labels are whole numbers in the default locale, so 12345.6 shows as 12,346
        // with an English locale.
        final NumberFormat nf;
        nf = NumberFormat.getIntegerInstance();

        YAxisValueFormatter custonFormatter = new YAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return nf.format(value);
            }
        };
        // Clearing first drops data and state from a previous vehicle before the new bars are
        // attached.
        chart.clear();
        chart.setDescription("");
        chart.setDrawGridBackground(false); // this value is just for readability

        chart.setDrawBarShadow(false);
        chart.setTouchEnabled(false);

        XAxis xa = chart.getXAxis();
        xa.setPosition(XAxis.XAxisPosition.BOTTOM);
        xa.setDrawGridLines(false);
        xa.setDrawAxisLine(true);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) xa.setTextColor(ContextCompat.getColor(getActivity(), R.color.brown_300));

        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(5, false);
        leftAxis.setSpaceTop(30f);
        leftAxis.setValueFormatter(custonFormatter);
        // Bars always start at zero, with 30 percent of the range as space above the tallest bar.
        leftAxis.setAxisMinValue(0f);


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(30f);

        rightAxis.setEnabled(false); // no right axis

        chart.setData(datibarre);

        List<Integer> temp_color = new ArrayList<>(1);
        temp_color.add(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        int[] colori = { Color.argb(0,64,89,128) }; // the fill colors for the legend

        Legend l = chart.getLegend();
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) l.setTextColor(xa.getTextColor());
        l.setEnabled(true);
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setYOffset(-12f);
        l.setXOffset(18f);
        l.setComputedColors(temp_color);
        // The caption is the distance unit from getStrChilometri followed by the algg string,
        // shown with the same transparent-form trick as the line charts.
        l.setCustom(colori,
            new String[]{TabAdapter.getInstance().getStrChilometri(dbMezzo) + " " + getContext().getResources().getString(R.string.algg)});

        chart.setDescription("");
        chart.getLegend().setEnabled(true);
        chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);

        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(false);

        // Only the light theme gets the brown gradient on the card.
        if (MyApplication.getInstance()
                .getNumeroTema() != 1)
            card.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_brown));
        chart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        chart.setDrawBarShadow(false);

        chart.setHighlightPerTapEnabled(false);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1)
            chart.getAxisLeft().setTextColor(Color.LTGRAY);
        chart.invalidate();
        return true;
    }

    /**
     * Sorts in place by year ascending and returns the same list; Collections.sort is stable, so
     * within a year the records keep the order the query returned.
     */
    private ArrayList<SpeseMensili> ordinaLeSpeseMensili(ArrayList<SpeseMensili> elenco) {
        Collections.sort(elenco, new Comparator<SpeseMensili>() {
            @Override
            public int compare(SpeseMensili lhs, SpeseMensili rhs) {
                return lhs.getAnno() - rhs.getAnno();
            }
        });
        return elenco;
    }
    /**
     * Sorts in place by average price, highest first: lhs comes before rhs when its price is
     * larger, and equal prices, or a NaN price, compare as 0.
     */
    private ArrayList<StazioniPerPrezzi> ordinaPrezzi(ArrayList<StazioniPerPrezzi> elenco) {
        Collections.sort(elenco, new Comparator<StazioniPerPrezzi>() {
            @Override
            public int compare(StazioniPerPrezzi lhs, StazioniPerPrezzi rhs) {

                if ((rhs.getPrezzo() < lhs.getPrezzo()))
                    return -1;
                if ((rhs.getPrezzo() > lhs.getPrezzo()))
                    return 1;
                else
                    return 0;
            }
        });
        return elenco;
    }
    /**
     * Imposta il grafico a linee delle spese mensili
     * @param puntiLineChart il grafico da impostare
     * @param dati i dati da mostrare
     */
    private void setupChartMensili(LineChart puntiLineChart, CardView card, LineData dati) {
        puntiLineChart.setDescription("");
        puntiLineChart.setTouchEnabled(false);
        puntiLineChart.setDrawGridBackground(false);

        puntiLineChart.setTouchEnabled(false);
        puntiLineChart.setDragEnabled(false);
        puntiLineChart.setScaleEnabled(false);

        puntiLineChart.setPinchZoom(false);
        if (MyApplication.getInstance()
                .getNumeroTema() != 1)
            puntiLineChart.setBackgroundColor(Color.WHITE);
        // Data is attached before axes and legend are styled; the legend text is then replaced by
        // a single custom caption.
        puntiLineChart.setData(dati);

        XAxis a1;
        Legend l = puntiLineChart.getLegend();
        puntiLineChart.getAxisLeft().setEnabled(true);
        puntiLineChart.getAxisLeft().setSpaceTop(20f);
        puntiLineChart.getAxisLeft().setSpaceBottom(10f);
        puntiLineChart.getAxisRight().setEnabled(false);
        a1 = puntiLineChart.getXAxis();
        a1.setPosition(XAxis.XAxisPosition.BOTTOM);
        a1.setTextSize(10f);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) //dark
            a1.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_blue_700));
        else
            a1.setTextColor(Color.BLUE);
        a1.setDrawAxisLine(true);
        a1.setDrawGridLines(false);


        YAxis a2 = puntiLineChart.getAxisLeft();
        a2.setDrawGridLines(false);

        List<Integer> temp_color = new ArrayList<>(1);
        temp_color.add(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        int[] colori = { Color.argb(0,64,89,128) }; // the fill colors for the legend

        if (MyApplication.getInstance()
                .getNumeroTema() == 1)
            l.setTextColor(a1.getTextColor());


        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setYOffset(-12f);
        l.setXOffset(18f);
        l.setComputedColors(temp_color);
        // Single transparent-colour legend entry used as an expenses caption, the same trick as in
        // setupChart.
        l.setCustom(colori,
            new String[]{getResources().getString(R.string.expenses)});
        // The dark theme recolours the axis labels, while the light theme paints the card white.
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) //dark
            a2.setTextColor(Color.LTGRAY);
        else
            card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        puntiLineChart.invalidate();
    }

    /**
     * Configures the monthly expense bars with whole-number axis labels starting at zero, a
     * caption legend and a white card in the light theme. Data is attached only when
     * leSpeseMensili has entries.
     */
    private void mettiBarMensili(BarChart chart, CardView card, BarData datibarre) {

        final NumberFormat nf;
        nf = NumberFormat.getIntegerInstance();


        YAxisValueFormatter custonFormatter = new YAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return nf.format(value);
            }
        };
        chart.setDescription("");
        chart.setDrawGridBackground(false); // this value is just for readability

        chart.setDrawBarShadow(false);
        chart.setTouchEnabled(false);

        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setDrawAxisLine(true);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) xl.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_300));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(5, false);
        leftAxis.setSpaceTop(30f);
        leftAxis.setValueFormatter(custonFormatter);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(30f);

        rightAxis.setEnabled(false); // no right axis

        if (leSpeseMensili.size() > 0) {
            chart.setData(datibarre);
        }

        chart.setDescription("");
        chart.getLegend().setEnabled(true);

        chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);

        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setDrawBarShadow(false);

        chart.setHighlightPerTapEnabled(false);
        // Any gesture listener is removed, matching the disabled touch and highlight settings.
        chart.setOnChartGestureListener(null);

        List<Integer> temp_color = new ArrayList<>(1);
        temp_color.add(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        int[] colori = { Color.argb(0,64,89,128) }; // the fill colors for the legend

        Legend l = chart.getLegend();
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) l.setTextColor(xl.getTextColor());

        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setYOffset(-12f);
        l.setXOffset(18f);
        l.setComputedColors(temp_color);
        l.setCustom(colori,
            new String[]{getResources().getString(R.string.expenses)});
        if (MyApplication.getInstance()
                .getNumeroTema() == 1)
            chart.getAxisLeft().setTextColor(Color.LTGRAY);
        else
            card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        chart.invalidate();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Rebuilds the view tree for the new configuration: the old children are removed, onCreateView
     * inflates a new layout into the same root and rebinds every chart and card field, and
     * rinfrescaGrafici redraws from the data already in the fields without querying again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup group = (ViewGroup)getView();
        if (group != null) {
            // removeAllViewsInLayout does not request a layout pass itself; the addView call right
            // after does.
            group.removeAllViewsInLayout();
            group.addView(onCreateView(getActivity().getLayoutInflater(), group, null));

            rinfrescaGrafici();
        }
        // When the root existed, layoutPrincipale now points at the newly inflated layout, which
        // onCreateView has already given this margin.
        LinearLayout.LayoutParams paramsL;
        paramsL = (LinearLayout.LayoutParams) layoutPrincipale.getLayoutParams();
        int margine[] = MainActivity.aggiustaToolBar(getActivity());
        if (margine[0] > 0) {
            paramsL.topMargin = margine[0] + margine[1];
            layoutPrincipale.setLayoutParams(paramsL);
        }
    }

    /**
     * Prepares the year-comparison bars before data is attached; the description shows the
     * consumption unit text obtained from calcolaConsumo with zero inputs, placed at the graf_x
     * and graf_y dimensions.
     */
    private void setupChartBarConfronto(BarChart chart) {
        Context context = getContext();
        String dsc = TabAdapter.getInstance().calcolaConsumo(dbMezzo, 0, 0, 0, 1).getSoloDescrizione();
        chart.setDescription(dsc);
        chart.setDescriptionPosition(
            context.getResources().getDimension(R.dimen.graf_x),
            context.getResources().getDimension(R.dimen.graf_y));
        chart.setDescriptionTextSize(9);


        if (MyApplication.getInstance()
                .getNumeroTema() == 1) // dark
            chart.setDescriptionColor(ContextCompat.getColor(getContext(), R.color.grey_300));
        else
            chart.setDescriptionColor(ContextCompat.getColor(getContext(), R.color.grey_600));

        chart.setPinchZoom(false);

        chart.setTouchEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setYOffset(0f);
        l.setYEntrySpace(0f);
        l.setTextSize(8f);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) // dark
            l.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_200));

        YAxis leftAxis = chart.getAxisLeft();
        // Two decimals on the left axis, with 38 percent of the range left above the taller bar.
        leftAxis.setValueFormatter(new DefaultYAxisValueFormatter(2));
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(38f);
        if (MyApplication.getInstance()
                .getNumeroTema() == 1) // dark
            leftAxis.setTextColor(Color.LTGRAY);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false); // no right axis
    }

    /**
     * Builds one group of two bars comparing the consumption for the month of the latest usable
     * refuel with the same month one year earlier. Returns null when no refuel qualifies, which
     * makes the caller hide the card.
     */
    private BarData setDataBarConfronto() {
        Calendar ultimaData = Calendar.getInstance(Locale.getDefault());
        // The iterator starts past the last element, so the scan runs from the end of the list,
        // taking it as the newest.
        ListIterator<DbConsumo> iter=iConsumi.listIterator(iConsumi.size());
        int mese=0;
        int anno=0;

        // Cerca a ritroso l'ultimo rifornimento utile per il calcolo del consumo
        while (iter.hasPrevious())
        {
            DbConsumo rif= iter.previous();
            // A refuel is usable when it has distance and tank values and is either a non-partial
            // refuel with positive quantity whose tipoRif is not 2, or a record with no positive
            // quantity; generateDataBarConsumo applies the same test.
            if ((rif.getDistanza() > 0) && (rif.getSerbatoio() > 0)) {
                if (((rif.getQuantita() > 0) && (rif.getParziale() != 1) && (rif.getTipoRif() != 2))
                    || (rif.getQuantita() <= 0)) {
                    ultimaData.setTime(rif.getDataRif());
                    anno = ultimaData.get(Calendar.YEAR);
                    mese = ultimaData.get(Calendar.MONTH);
                    break;
                }
            }
        }
        // anno stays 0 only when no refuel passed the test.
        if (anno==0)
            return null;
        System.out.println("Questo ultimo anno e mese: "+anno+"/"+mese);
        // LLLL gives the stand-alone full month name in the default locale; it is the single x
        // label of the group.
        SimpleDateFormat fmt = new SimpleDateFormat("LLLL", Locale.getDefault());
        ArrayList<String> barratempo = new ArrayList<>();
        ultimaData.set(Calendar.MONTH, mese);
        barratempo.add(fmt.format(ultimaData.getTime()));

        // Calendar months run 0 to 11 while generateDataBarConsumo expects 1 to 12, hence mese +
        // 1.
        ArrayList<BarEntry> serieB1 = generateDataBarConsumo(getContext(),
                dbMezzo,
                anno,
                mese + 1,
                iConsumi);
        BarDataSet set1 = new BarDataSet(serieB1, "" + anno);
        set1.setColor(ContextCompat.getColor(getContext(), R.color.green_300));
        set1.setBarBorderWidth(1f);
        set1.setBarBorderColor(ContextCompat.getColor(getContext(), R.color.green_700));

        ArrayList<BarEntry> serieB2 = generateDataBarConsumo(
                getContext(),
                dbMezzo,
                anno - 1, mese + 1,
                iConsumi);
        BarDataSet set2 = new BarDataSet(serieB2, "" + (anno - 1));
        set2.setColor(ContextCompat.getColor(getContext(), R.color.orange_300));
        set2.setBarBorderWidth(1f);
        set2.setBarBorderColor(ContextCompat.getColor(getContext(), R.color.orange_700));


        // The previous year is added first, so it is the first bar of the group and the current
        // year follows.
        ArrayList<IBarDataSet> datiBarra2 = new ArrayList<IBarDataSet>();
        datiBarra2.add(set2);
        datiBarra2.add(set1);


        BarData data = new BarData(barratempo, datiBarra2);

        data.setGroupSpace(35f);

        // Values are not drawn and highlighting is off, consistent with the chart having touch
        // disabled.
        data.setDrawValues(false);
        data.setHighlightEnabled(false);
        return data;
    }

    /**
     * Calcola il consumo del mese scelto nell'anno indicato
     * @param context
     * @param dbMezzo
     * @param anno se anno=0 non filtra per anno
     * @param mese da 1 a 12; se mese=0 non cerca un mese preciso
     * @param rilievi
     * @return una lista con al più una barra
     */
    public ArrayList<BarEntry> generateDataBarConsumo(Context context, DbMezzo dbMezzo, int anno, int mese,
                                                       ArrayList<DbConsumo> rilievi) {
        // Walks the refuels in list order, expected chronological, computing each usable refuel's
        // consumption and averaging them month by month inside the requested year. The chosen
        // month's value is the average of its own refuels; if it has none, the mean of the last
        // value before it and the first after it. cal starts at the current time and afterwards
        // holds the date of the previous usable refuel.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        Iterator<DbConsumo> iter;

        ArrayList<BarEntry> a1= new ArrayList<BarEntry>();
        // Month index, 0 to 11, of the refuel being read.
        int meseora=0;
        int mesecorr=0; // mese raggiunto nello scorrimento
        float consumo =0; // consumo del rifornimento in esame
        double consteo =0; // ultimo consumo sommato
        double consanno =0; // ultimo consumo degli anni precedenti

        // Last consumption before the chosen month, including one carried over from an earlier
        // year.
        float precmese=0;
        // First consumption after the chosen month, from a later month or a later year.
        float nextmese=0;
        double nextanno=0;
        boolean cercamese=false;
        // Becomes true once a previous usable refuel falls on or before the chosen month of the
        // requested year.
        boolean trovato=false;
        int mesescelto=mese;
        // Running sum of consumptions in the month being accumulated; totrif is their count.
        double scontrini=0;
        int totrif = 0;
        // Result value; it stays 0, or becomes NaN when the scan skips over the chosen month,
        // until it is set at the end.
        float salmese=0;
        double minima=Double.MAX_VALUE;
        double massima=Double.MIN_VALUE;

        // With mese 0 mesescelto stays 0 and no month search is done; mese 3 gives mesescelto 2,
        // the Calendar index of March.
        if (mese >0) {
            mesescelto = mese - 1; // fa 0 -> 11
            cercamese=true;
        }

        System.out.println("uno Questo mese scelto: "+mesescelto);
        iter = rilievi.iterator();

        while (iter.hasNext()) {
            DbConsumo rif = iter.next();
            if ((rif.getDistanza() > 0) && (rif.getSerbatoio() > 0)) {
                if (((rif.getQuantita() > 0) && (rif.getParziale() != 1) && (rif.getTipoRif() != 2))
                        || (rif.getQuantita() <= 0)) {

                    // Verifica, sulla data del rifornimento precedente, se esiste un valore precedente o uguale al mese scelto
                    if (cercamese) {
                        // Compared against cal before it moves to this refuel, so it tests the
                        // previous usable refuel's date; on the first one cal still holds the
                        // current time.
                        if (anno != 0) {
                            if ((cal.get(Calendar.YEAR) < anno) || ((cal.get(Calendar.YEAR) == anno) && (cal.get(Calendar.MONTH) <= mesescelto)))
                                trovato = true;
                        }
                    }
                    cal.setTime(rif.getDataRif());

                    // calcolaConsumo with mode 1 turns tank, distance and amount into the
                    // consumption figure that is averaged and plotted.
                    consumo = (float) TabAdapter.getInstance()
                        .calcolaConsumo(
                            dbMezzo,
                            rif.getSerbatoio(),
                            rif.getDistanza(),
                            rif.getImporto(),
                            1)
                        .getRisultato();
                    System.out.println("Ecco il consumo att mese "+consumo+" ann "+cal.get(Calendar.YEAR)+" mese "+cal.get(Calendar.MONTH));
                    // Se ha chiesto di filtrare per anno, allora il precmese è l'ultimo consumo
                    // di quell'anno delle date precedenti
                    if (anno != 0) {
                        // Refuels of earlier years only update the carried-over values and are
                        // otherwise skipped; the last of them seeds consanno and precmese.
                        if (cal.get(Calendar.YEAR) < anno) {
                            consanno = consumo;
                            precmese = consumo;
                            continue;
                        }
                        // The first refuel after the requested year ends the scan and becomes the
                        // value following the month.
                        if (cal.get(Calendar.YEAR) != anno) {
                            // il primo consumo dell'anno successivo diventa il valore seguente
                            nextanno = consumo;
                            nextmese = consumo;
                            break;
                        }
                        // Once a month after the chosen one is reached and salmese has been set,
                        // later refuels cannot change the result; NaN also counts as set here,
                        // because NaN != 0.
                        if ((cal.get(Calendar.MONTH) > mesescelto) &&
                            (salmese != 0)) {
                            break;
                        }
                        if (cal.get(Calendar.MONTH) < mesescelto)
                            precmese = consumo;
                    }
                    meseora = cal.get(Calendar.MONTH);
                    System.out.println("uno vaiPerMese = "+cercamese+" e "+meseora+" mr "+mesecorr);
                    // A new month begins, so the month being accumulated is closed before this
                    // refuel is added.
                    if (meseora != mesecorr) {
                        if (cercamese) {
                            System.out.println("Succede che mese chemese "+meseora+" scelto "+mesescelto+" con consmo "+consumo);
                            if (meseora > mesescelto) {
                                if (nextmese ==0)
                                    nextmese = consumo;
                            }
                            if (meseora < mesescelto) {
                                precmese = consumo;
                            }
                        }
                        // If nothing has been counted yet, the carried-over consumption of earlier
                        // years is counted as one refuel; a chosen January with no refuels of its
                        // own thus takes the previous year's last value.
                        if (consteo == 0) {
                            scontrini = consanno;
                            consteo = scontrini;
                            totrif = 1;
                        }
                        // When the month just closed is the chosen one its average is the answer;
                        // the current refuel is not added and mesecorr does not move.
                        if ((cercamese) && (mesescelto == mesecorr)) {
                            salmese = (float) scontrini / totrif;
                            continue;
                        }
                        // Steps mesecorr toward meseora across months without refuels; passing
                        // over the chosen month marks salmese NaN, since that month has no refuels
                        // of its own.
                        mesecorr++;
                        System.out.println("uno ok passa " + mesecorr);
                        for (int i = (meseora - mesecorr); i > 0; i--) {
                            if ((cercamese) && (mesescelto == mesecorr))
                                salmese = Float.NaN;
                            mesecorr++;
                            System.out.println("uno ok passa1 " + mesecorr);
                            if ((cercamese) && (mesescelto == mesecorr)) {
                                salmese = Float.NaN;
                                mesecorr = meseora;
                                break;
                            }
                        }

                        // A fresh sum starts for the new month; the current refuel is added just
                        // below.
                        scontrini = 0;
                        totrif = 0;
                    }
                    // consteo keeps the latest consumption, which lets the next month change see
                    // that something has already been counted.
                    consteo = consumo;
                    totrif++;
                    scontrini = scontrini + consteo;
                    if (consteo < minima) minima = consteo;
                    if (consteo > massima) massima = consteo;
                }
            }
        }
        consumo = nextmese;
        // With no earlier refuel on or before the chosen month no bar is produced and the list
        // comes back empty.
        if ((anno != 0) && (cercamese) && (!trovato)) {
            System.out.println("Non ha valore precedente o uguale");
            return a1;
        }
        System.out.println("uno AnnoMese "+anno+"/"+mesescelto);
        System.out.println("uno Ora "+mesecorr);
        System.out.println("uno Era precMese "+consteo);
        System.out.println("uno Calcolato per "+mesecorr+" = "+( scontrini / totrif));
        System.out.println("uno NextAnno = "+nextanno);
        System.out.println("uno vaiPermese "+cercamese+" ms "+mesescelto+" mr "+mesecorr+" prec "+precmese+" nex "+consumo);
        // Example with chosen month 2 and refuels in months 1 (5.0) and 4 (7.0): month 2 is passed
        // over, mesecorr ends at 4, precmese is 5.0 and nextmese 7.0, so the bar is (5.0 + 7.0) /
        // 2 = 6.0. With refuels of 5.0 and 7.0 both in month 2, mesecorr ends at 2 and the bar is
        // 12.0 / 2 = 6.0.
        if (cercamese) {
            if (mesescelto == mesecorr) {
                salmese = (float) scontrini / totrif;
            } else {
                // Both neighbouring values must be non-zero; otherwise salmese keeps whatever the
                // scan left, 0 or NaN.
                if ((precmese != 0) && (consumo != 0)) {
                    salmese = (precmese + consumo) / 2f;
                }
            }
        }
        // A single entry at x index 0, matching the one month label of the comparison chart.
        a1.add(new BarEntry(salmese, 0));

        return a1;
    }
}
