/*
 * Shows two vehicles side by side. The active vehicle, read from the "veicoloAttivo" preference,
 * fills column 2, and the vehicle picked in the spinner fills column 1, with averages, yearly
 * projections, best and worst refuels, running costs and ownership costs. onViewCreated and
 * rinfresca follow one flow: load the vehicle list, fill column 2 through ricaricaRifornimenti2
 * while dbMezzo still holds the active vehicle, point dbMezzo at the spinner's choice, set
 * distance rows by unit compatibility, then fill column 1 through ricaricaRifornimenti1. Column 1
 * is converted into the active vehicle's units and reads the vuoto2 flag and label texts that
 * column 2 leaves behind, so the two passes must run in that order. Four share buttons snapshot a
 * card and hand the bitmap to TabAdapter.
 */
package com.dorvano.myfuellog2.statistiche;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.MyArrayAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Implements Updateable, so code outside the fragment can ask it to reload the vehicle list and
 * recompute both columns through update().
 */
public class RifStatisticheVs extends Fragment implements Updateable {
    /**
     * Vehicle the two fill methods read. It is set to the active vehicle before column 2 is built
     * and to the spinner's choice before column 1. Because it is static, every instance of this
     * fragment shares the same value.
     */
    private static DbMezzo dbMezzo;
    private Spinner spinAuto;
    private TextView scrittaAverage1, statAvgLitri, statAvgLitriYear1, statAvgLitriYear2, statAvgImporto, statAvgImportoYear1, statAvgImportoYear2;
    private TextView statAvgKm, statAvgKmYear1, statAvgKmYear2, statAvgKmL, statAvgKmE, statAvgEL, statAvgEKm;
    private TextView statBestKmE, statBestKmEr, statWorstKmE, statWorstKmEr;
    private TextView worstRange, worstKmRange1, worstKmRange2, worstTotal, worstTotalE1, worstTotalE2, worstPrice, worstPriceEl1, worstPriceEl2, worstQuantity, worstQuantityL1, worstQuantityL2, worstConsumption;
    private TextView worstKml1, worstKml2, worstKme1, worstKme2, worstKme1r, worstKme2r;
    private TextView bestRange, bestKmRange1, bestKmRange2, bestTotal, bestTotalE1, bestTotalE2, bestPrice, bestPriceEl1, bestPriceEl2, bestQuantity, bestQuantityL1, bestQuantityL2, bestConsumption;
    private TextView bestKml1, bestKml2, bestKme1, bestKme2, bestKme1r, bestKme2r;
    private TextView mediaConsumo1, mediaConsumo2, mediaEl1, mediaEl2, mediaEKm1, mediaEKm2, mediaKmE1, mediaKmE2;
    private TextView autoVs1, autoVs11, autoVs12, autoVs2, autoVs21, autoVs22, autoVs3, autoVs41, autoVs42;
    private LinearLayout llAutovs2, llAutovs3, llAutovs4, llRunningCostDist, llRunningDayDist, llAvgKm, llEkmMedia, llKmeMedia, llBestRange, llKmeBest, llWorstRange, llKmeWorst, rigaKmlWorst, rigaElMedia;
    private LinearLayout llOwnershipDist, llOwnershipTotal, llTotalDistance, rigaLitriMedia, rigaKmlMedia, rigaQuantityBest, rigaQuantityWorst, rigaKmlBest;
    private TextView totalRunningCosts1, totalRunningCosts2, totalCapitalCosts1, totalCapitalCosts2, totalRunningDay1, totalRunningDay2, totalRunningKm1, totalRunningKm2, totalDistanceDay1, totalDistanceDay2;
    private TextView totalPurchaseCost1, totalPurchaseCost2, totalSellingPrice1, totalSellingPrice2, totalOwnershipCost1, totalOwnershipCost2, totalOwnershipDay1, totalOwnershipDay2, totalOwnershipYear1, totalOwnershipYear2, totalOwnershipKm1, totalOwnershipKm2;
    private TextView totalDistance1, totalDistance2, totalTime1, totalTime2;
    private Context context;
    private String udid;
    /**
     * Active vehicle. Column 1 converts its distances, quantities, prices and several labels into
     * this vehicle's units.
     */
    private DbMezzo mezzoPrinc;
    /**
     * Set by ricaricaRifornimenti2 when the active vehicle has fewer than two refuels with an
     * odometer reading. ricaricaRifornimenti1 reads it to choose between replacing every card with
     * the no-data card and clearing only its own column.
     */
    private boolean vuoto2 = false;
    /**
     * Skips the first spinner selection event, which arrives after the adapter is set.
     * onViewCreated has already computed that selection, so only later choices trigger a
     * recompute.
     */
    private boolean initialDisplay = true;
    private MyArrayAdapter myArrayAdapter;
    /**
     * Spinner labels, one per vehicle other than the active one. They are kept in the same order
     * as the local iMezzi2 list, so one spinner position indexes both.
     */
    private String[] iMezziText;
    /**
     * True when exactly one of the two vehicles uses distance unit 2. While it is set,
     * distance-based rows stay hidden, and both the ownership code and cancellaRighe check it
     * before showing such rows again.
     */
    private boolean misureIncompatibili;
    private ImageView share1, share2, share3, share7;
    private CardView noDati, card1, card3, card5, card7;
    /**
     * Whole-number formatter for yearly figures, ranges and total distance. Each fill method
     * recreates it from the default locale.
     */
    private NumberFormat integerFormat;
    /**
     * Consumption rows and refuels from the most recent fill method that got far enough to load
     * them. Each pass overwrites them.
     */
    private ArrayList<DbConsumo> iConsumi;
    private ArrayList<DbRif> iRifornimenti;
    /**
     * shareView is inflated but never added to the screen. Each share handler passes it, together
     * with the card snapshot and caption, to TabAdapter.mettiNellaVista.
     */
    private View rootView, shareView;
    /**
     * Vehicle names for columns 1 and 2. They are joined as "name1 - name2" in the caption and in
     * the subject of every shared image.
     */
    private String nome1 = "", nome2 = "";

    /**
     * Entry point through Updateable. It runs the same full recompute as a spinner change: vehicle
     * list, column 2, then column 1.
     */
    @Override
    public void update() {
        rinfresca();
    }

    /**
     * Takes no arguments, because the vehicles are read from preferences and the database once the
     * view exists.
     */
    public static RifStatisticheVs newInstance() {

        return new RifStatisticheVs();
    }

    /**
     * Inflates the comparison layout, binds every view to its field, and wires the spinner and the
     * four share buttons. No data is loaded here; that starts in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The container's context is kept for resource lookups in the fill methods, so the
        // container must not be null.
        context = container.getContext();

        rootView = inflater.inflate(R.layout.fragment_scroll_statistiche_vs, container, false);
        shareView = inflater.inflate(R.layout.print_share_view, container, false);

        spinAuto = (Spinner) rootView.findViewById(R.id.spin_auto_vs);
        scrittaAverage1 = rootView.findViewById(R.id.scritta_average1);
        llAvgKm = rootView.findViewById(R.id.riga_avg_km);
        rigaLitriMedia = rootView.findViewById(R.id.riga_litri_media);
        statAvgLitri = rootView.findViewById(R.id.stat_avg_litri);
        statAvgLitriYear1 = rootView.findViewById(R.id.stat_avg_litri_year1);
        statAvgLitriYear2 = rootView.findViewById(R.id.stat_avg_litri_year2);
        statAvgImporto = rootView.findViewById(R.id.stat_avg_importo);
        statAvgImportoYear1 = rootView.findViewById(R.id.stat_avg_importo_year1);
        statAvgImportoYear2 = rootView.findViewById(R.id.stat_avg_importo_year2);
        statAvgKm = rootView.findViewById(R.id.stat_avg_km);
        statAvgKmYear1 = rootView.findViewById(R.id.stat_avg_km_year1);
        statAvgKmYear2 = rootView.findViewById(R.id.stat_avg_km_year2);
        rigaKmlMedia = rootView.findViewById(R.id.riga_kml_media);
        statAvgKmL = rootView.findViewById(R.id.stat_avg_km_l);
        statAvgEL = rootView.findViewById(R.id.stat_avg_e_lt);
        mediaConsumo1 = rootView.findViewById(R.id.media_consumo1);
        mediaConsumo2 = rootView.findViewById(R.id.media_consumo2);
        rigaElMedia = rootView.findViewById(R.id.riga_el_media);
        mediaEl1 = rootView.findViewById(R.id.media_el1);
        mediaEl2 = rootView.findViewById(R.id.media_el2);
        statAvgEKm = rootView.findViewById(R.id.stat_avg_e_km);
        llEkmMedia = rootView.findViewById(R.id.riga_ekm_media);
        mediaEKm1 = rootView.findViewById(R.id.media_eKm1);
        mediaEKm2 = rootView.findViewById(R.id.media_eKm2);
        llKmeMedia = rootView.findViewById(R.id.riga_kme_media);
        mediaKmE1 = rootView.findViewById(R.id.media_kmE1);
        mediaKmE2 = rootView.findViewById(R.id.media_kmE2);
        bestRange = rootView.findViewById(R.id.best_range);
        bestKmRange1 = rootView.findViewById(R.id.best_km_range1);
        bestKmRange2 = rootView.findViewById(R.id.best_km_range2);
        bestPrice = rootView.findViewById(R.id.best_price);
        bestPriceEl1 = rootView.findViewById(R.id.best_price_el1);
        bestPriceEl2 = rootView.findViewById(R.id.best_price_el2);
        rigaQuantityBest = rootView.findViewById(R.id.riga_quantity_best);
        bestQuantity = rootView.findViewById(R.id.best_quantity);
        bestQuantityL1 = rootView.findViewById(R.id.best_quantity_l1);
        bestQuantityL2 = rootView.findViewById(R.id.best_quantity_l2);
        bestTotal = rootView.findViewById(R.id.best_total);
        bestTotalE1 = rootView.findViewById(R.id.best_total_e1);
        bestTotalE2 = rootView.findViewById(R.id.best_total_e2);
        rigaKmlBest = rootView.findViewById(R.id.riga_kml_best);
        bestConsumption = rootView.findViewById(R.id.best_consumption);
        bestKml1 = rootView.findViewById(R.id.best_kml1);
        bestKml2 = rootView.findViewById(R.id.best_kml2);
        bestKme1 = rootView.findViewById(R.id.best_kme1);
        bestKme2 = rootView.findViewById(R.id.best_kme2);
        bestKme1r = rootView.findViewById(R.id.best_ekm1);
        bestKme2r = rootView.findViewById(R.id.best_ekm2);
        statBestKmE = rootView.findViewById(R.id.best_km_e);
        statBestKmEr = rootView.findViewById(R.id.best_e_km);
        worstRange = rootView.findViewById(R.id.worst_range);
        worstKmRange1 = rootView.findViewById(R.id.worst_km_range1);
        worstKmRange2 = rootView.findViewById(R.id.worst_km_range2);
        worstPrice = rootView.findViewById(R.id.worst_price);
        worstPriceEl1 = rootView.findViewById(R.id.worst_price_el1);
        worstPriceEl2 = rootView.findViewById(R.id.worst_price_el2);
        rigaQuantityWorst = rootView.findViewById(R.id.riga_quantity_worst);
        worstQuantity = rootView.findViewById(R.id.worst_quantity);
        worstQuantityL1 = rootView.findViewById(R.id.worst_quantity_l1);
        worstQuantityL2 = rootView.findViewById(R.id.worst_quantity_l2);
        worstTotal = rootView.findViewById(R.id.worst_total);
        worstTotalE1 = rootView.findViewById(R.id.worst_total_e1);
        worstTotalE2 = rootView.findViewById(R.id.worst_total_e2);
        rigaKmlWorst = rootView.findViewById(R.id.riga_kml_worst);
        worstConsumption = rootView.findViewById(R.id.worst_consumption);
        worstKml1 = rootView.findViewById(R.id.worst_kml1);
        worstKml2 = rootView.findViewById(R.id.worst_kml2);
        worstKme1 = rootView.findViewById(R.id.worst_kme1);
        worstKme2 = rootView.findViewById(R.id.worst_kme2);
        worstKme1r = rootView.findViewById(R.id.worst_ekm1);
        worstKme2r = rootView.findViewById(R.id.worst_ekm2);
        statAvgKmE = rootView.findViewById(R.id.stat_avg_km_e);
        statWorstKmE = rootView.findViewById(R.id.worst_km_e);
        statWorstKmEr = rootView.findViewById(R.id.worst_e_km);

        // Name headers: autoVs1 and autoVs2 sit over the main columns, and the 11/12, 21/22 and
        // 41/42 pairs sit inside the header rows llAutovs2 to llAutovs4. The share handlers show
        // those rows only while a snapshot is taken.
        autoVs1 = rootView.findViewById(R.id.auto_vs1);
        autoVs2 = rootView.findViewById(R.id.auto_vs2);
        llAutovs2 = rootView.findViewById(R.id.autovs2);
        llAutovs3 = rootView.findViewById(R.id.autovs3);
        llAutovs4 = rootView.findViewById(R.id.autovs4);
        autoVs11 = rootView.findViewById(R.id.auto_vs11);
        autoVs12 = rootView.findViewById(R.id.auto_vs12);
        autoVs21 = rootView.findViewById(R.id.auto_vs21);
        autoVs22 = rootView.findViewById(R.id.auto_vs22);
        autoVs41 = rootView.findViewById(R.id.auto_vs41);
        autoVs42 = rootView.findViewById(R.id.auto_vs42);

        // Column 1 totals, with the matching column 2 fields below. ricaricaRifornimenti1 fills
        // the first set and ricaricaRifornimenti2 the second.
        totalRunningCosts1 = rootView.findViewById(R.id.total_running_costs1);
        totalCapitalCosts1 = rootView.findViewById(R.id.total_capital_costs1);
        totalRunningDay1 = rootView.findViewById(R.id.running_day1);
        totalRunningKm1 = rootView.findViewById(R.id.running_km1);
        totalDistanceDay1 = rootView.findViewById(R.id.distance_day1);
        totalPurchaseCost1 = rootView.findViewById(R.id.purchase_cost1);
        totalSellingPrice1 = rootView.findViewById(R.id.selling_price1);
        totalOwnershipCost1 = rootView.findViewById(R.id.ownership_cost1);
        totalOwnershipDay1 = rootView.findViewById(R.id.ownership_day1);
        totalOwnershipYear1 = rootView.findViewById(R.id.ownership_year1);
        totalOwnershipKm1 = rootView.findViewById(R.id.ownership_km1);
        totalDistance1 = rootView.findViewById(R.id.total_distance1);
        totalTime1 = rootView.findViewById(R.id.total_time1);

        totalRunningCosts2 = rootView.findViewById(R.id.total_running_costs2);
        totalCapitalCosts2 = rootView.findViewById(R.id.total_capital_costs2);
        totalRunningDay2 = rootView.findViewById(R.id.running_day2);
        totalRunningKm2 = rootView.findViewById(R.id.running_km2);
        totalDistanceDay2 = rootView.findViewById(R.id.distance_day2);
        totalPurchaseCost2 = rootView.findViewById(R.id.purchase_cost2);
        totalSellingPrice2 = rootView.findViewById(R.id.selling_price2);
        totalOwnershipCost2 = rootView.findViewById(R.id.ownership_cost2);
        totalOwnershipDay2 = rootView.findViewById(R.id.ownership_day2);
        totalOwnershipYear2 = rootView.findViewById(R.id.ownership_year2);
        totalOwnershipKm2 = rootView.findViewById(R.id.ownership_km2);
        totalDistance2 = rootView.findViewById(R.id.total_distance2);
        totalTime2 = rootView.findViewById(R.id.total_time2);

        // Share buttons and the cards they capture. The noDati card replaces all four cards when
        // neither vehicle has enough refuels.
        share1 = rootView.findViewById(R.id.share1);
        share2 = rootView.findViewById(R.id.share2);
        share3 = rootView.findViewById(R.id.share3);
        share7 = rootView.findViewById(R.id.share7);
        card1 = rootView.findViewById(R.id.card1);
        card3 = rootView.findViewById(R.id.card3);
        card5 = rootView.findViewById(R.id.card5);
        card7 = rootView.findViewById(R.id.card7);
        noDati = rootView.findViewById(R.id.no_dati);

        // Rows shared by both columns. Their visibility is set from whichever vehicle was
        // processed last, and the compatibility check in onViewCreated and rinfresca also hides or
        // shows several of them.
        llOwnershipDist = rootView.findViewById(R.id.riga_ownership_dist);
        llRunningCostDist = rootView.findViewById(R.id.riga_running_cost_dist);
        llRunningDayDist = rootView.findViewById(R.id.riga_running_day_dist);
        llOwnershipTotal = rootView.findViewById(R.id.riga_ownership_total);
        llTotalDistance = rootView.findViewById(R.id.riga_total_distance);
        llBestRange = rootView.findViewById(R.id.riga_best_range);
        llKmeBest = rootView.findViewById(R.id.riga_kme_best);
        llWorstRange = rootView.findViewById(R.id.riga_worst_range);
        llKmeWorst = rootView.findViewById(R.id.riga_kme_worst);

        // Card bodies snapshotted by the share buttons. They are kept as locals because only the
        // listeners below use them.
        LinearLayout linear1 = rootView.findViewById(R.id.linear_prima_card);
        LinearLayout linear2 = rootView.findViewById(R.id.linear2);
        LinearLayout linear3 = rootView.findViewById(R.id.linear3);
        LinearLayout linear7 = rootView.findViewById(R.id.linear7);


        spinAuto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The first event after setAdapter only clears initialDisplay. Every later choice
                // recomputes both columns through rinfresca, which rebuilds the spinner labels and
                // then fills column 2 and column 1 in order.
                if (!initialDisplay) {
                    rinfresca();
                } else {
                    initialDisplay = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Paints the card body with a solid background so the bitmap is not transparent:
        // blue_grey_900 when the theme number is 1, white otherwise. It then snapshots the card,
        // passes it with the "name1 - name2" caption to TabAdapter for sharing, and resets the
        // background to transparent.
        share1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                String line1 = nome1 + " - " + nome2;


                // The snapshot must come after the background change. Taken earlier, it would
                // capture the transparent background.
                Bitmap bm = TabAdapter.loadBitmapFromView(linear1, v);
                Bitmap p = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bm, line1);
                TabAdapter.getInstance().shareBitmap(getContext(), p, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), nome1 + " - " + nome2, context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche1");

                linear1.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        share2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                String line1 = nome1 + " - " + nome2;
                // The name header row is shown only for the snapshot, so the shared image names
                // both vehicles. Afterwards it is set INVISIBLE rather than GONE, which keeps its
                // space reserved in the on-screen layout.
                llAutovs2.setVisibility(View.VISIBLE);

                Bitmap bm = TabAdapter.loadBitmapFromView(linear2, v);
                Bitmap p = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bm, line1);
                TabAdapter.getInstance().shareBitmap(getContext(), p, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), nome1 + " - " + nome2, context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche1");

                llAutovs2.setVisibility(View.INVISIBLE);
                linear2.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        share3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                String line1 = nome1 + " - " + nome2;
                // Same steps as share2, for the third card and its own header row.
                llAutovs3.setVisibility(View.VISIBLE);

                Bitmap bm = TabAdapter.loadBitmapFromView(linear3, v);
                Bitmap p = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bm, line1);
                TabAdapter.getInstance().shareBitmap(getContext(), p, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), nome1 + " - " + nome2, context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche1");

                llAutovs3.setVisibility(View.INVISIBLE);
                linear3.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        share7.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                String line1 = nome1 + " - " + nome2;
                // Same steps as the other handlers, except that a different last argument is
                // passed to shareBitmap.
                llAutovs4.setVisibility(View.VISIBLE);

                Bitmap bm = TabAdapter.loadBitmapFromView(linear7, v);
                Bitmap p = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bm, line1);
                TabAdapter.getInstance().shareBitmap(getContext(), p, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), nome1 + " - " + nome2, context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche2");

                llAutovs4.setVisibility(View.INVISIBLE);
                linear7.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs the first full computation once the views exist. The same sequence appears in
     * rinfresca, so a change to one usually has to be copied to the other.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        udid = "";


        // Id of the active vehicle. If the preference is missing, the id is empty.
        udid = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext()).getString("veicoloAttivo", "");
        SqlMezzo sqlMezzo = new SqlMezzo();
        // Both fields start as the active vehicle, so the column 2 pass below works on the active
        // vehicle.
        dbMezzo = mezzoPrinc = sqlMezzo.getMezzo(udid);

        ArrayList<DbMezzo> iMezzi2 = new ArrayList<>(10);
        ArrayList<DbMezzo> iMezzi = sqlMezzo.getAllMezzi(false, true); // Lista automobili

        iMezzi2.clear();
        // One slot per vehicle other than the active one. The loop skips the vehicle whose id
        // equals udid, so every slot is filled when the active vehicle appears exactly once in the
        // list.
        iMezziText = new String[iMezzi.size() - 1];
        int i = 0;
        for (DbMezzo dbMezzo : iMezzi) {
            if (!(dbMezzo.getTabId().equals(udid))) {
                iMezziText[i] = dbMezzo.getNome();
                iMezzi2.add(dbMezzo);
                i++;
            }
        }

        // The adapter wraps iMezziText itself, so rinfresca can overwrite the names in place and
        // notify the adapter.
        myArrayAdapter = new MyArrayAdapter(getActivity(), "", iMezziText, R.layout.custom_spinner_theme_black);
        spinAuto.setAdapter(myArrayAdapter);


        // Column 2 is filled first, while dbMezzo is still the active vehicle. This call also sets
        // vuoto2 and writes label texts that column 1 reads.
        ricaricaRifornimenti2();

        // With fewer than two vehicles there is nothing to compare. Only column 2 is computed, and
        // the spinner has no entry to index.
        if (iMezzi.size() < 2) {
            return;
        }

        // iMezzi2 has the same order as the spinner labels, so the selected position picks the
        // matching vehicle. On this first pass that is the spinner's initial selection.
        dbMezzo = iMezzi2.get(spinAuto.getSelectedItemPosition());

        // The units are incompatible when exactly one vehicle uses distance unit 2. For example,
        // units 0 and 1 stay compatible and are converted in column 1, while 0 against 2 hides
        // every row that compares distances.
        if ((dbMezzo.getUnitaDistanza() == 2 && mezzoPrinc.getUnitaDistanza() != 2) || (dbMezzo.getUnitaDistanza() != 2 && mezzoPrinc.getUnitaDistanza() == 2)) {
            misureIncompatibili = true;
            System.out.println("axxa misure incompatibili");
            llAvgKm.setVisibility(View.GONE);
            rigaKmlMedia.setVisibility(View.GONE);
            llEkmMedia.setVisibility(View.GONE);
            llKmeMedia.setVisibility(View.GONE);
            llBestRange.setVisibility(View.GONE);
            rigaKmlBest.setVisibility(View.GONE);
            llKmeBest.setVisibility(View.GONE);
            llWorstRange.setVisibility(View.GONE);
            rigaKmlWorst.setVisibility(View.GONE);
            llKmeWorst.setVisibility(View.GONE);
            llRunningCostDist.setVisibility(View.GONE);
            llRunningDayDist.setVisibility(View.GONE);
            llTotalDistance.setVisibility(View.GONE);

        } else {
            misureIncompatibili = false;
            System.out.println("axxa misure non incompatibili");
            llAvgKm.setVisibility(View.VISIBLE);
            rigaKmlMedia.setVisibility(View.VISIBLE);
            llEkmMedia.setVisibility(View.VISIBLE);
            llKmeMedia.setVisibility(View.VISIBLE);
            llBestRange.setVisibility(View.VISIBLE);
            rigaKmlBest.setVisibility(View.VISIBLE);
            llKmeBest.setVisibility(View.VISIBLE);
            llWorstRange.setVisibility(View.VISIBLE);
            rigaKmlWorst.setVisibility(View.VISIBLE);
            llKmeWorst.setVisibility(View.VISIBLE);
            llRunningCostDist.setVisibility(View.VISIBLE);
            llRunningDayDist.setVisibility(View.VISIBLE);
            llTotalDistance.setVisibility(View.VISIBLE);

        }

        // Column 1 runs last, because it reads vuoto2 and the labels that column 2 has just
        // written.
        ricaricaRifornimenti1();
    }

    /**
     * Repeats the onViewCreated sequence on a view that already exists: it re-reads the active
     * vehicle, refreshes the spinner labels, fills column 2 for the active vehicle, sets the
     * compatibility rows and fills column 1.
     */
    public void rinfresca() {

        udid = "";


        udid = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext()).getString("veicoloAttivo", "");
        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = mezzoPrinc = sqlMezzo.getMezzo(udid);

        ArrayList<DbMezzo> iMezzi2 = new ArrayList<>(10);
        ArrayList<DbMezzo> iMezzi = sqlMezzo.getAllMezzi(false, true); // Lista automobili

        iMezzi2.clear();
        // A new array and adapter are created only when the number of other vehicles has changed.
        // Otherwise the existing array is overwritten in place.
        if (iMezzi.size()-1 != iMezziText.length) {
            iMezziText = new String[iMezzi.size() - 1];
            myArrayAdapter = new MyArrayAdapter(getActivity(), "", iMezziText, R.layout.custom_spinner_black);
            spinAuto.setAdapter(myArrayAdapter);
        }
        int i = 0;
        for (DbMezzo dbMezzo : iMezzi) {
            if (!(dbMezzo.getTabId().equals(udid))) {
                iMezziText[i] = dbMezzo.getNome();
                iMezzi2.add(dbMezzo);
                i++;
            }
        }

        // Needed because the array was overwritten in place; the spinner shows the new names only
        // after the adapter is notified.
        myArrayAdapter.notifyDataSetChanged();

        ricaricaRifornimenti2();

        if (iMezzi.size() < 2) {
            return;
        }

        dbMezzo = iMezzi2.get(spinAuto.getSelectedItemPosition());

        // Same compatibility rule as in onViewCreated: exactly one vehicle on distance unit 2
        // hides the distance rows. Any row added to one list belongs in the other as well.
        if ((dbMezzo.getUnitaDistanza() == 2 && mezzoPrinc.getUnitaDistanza() != 2) || (dbMezzo.getUnitaDistanza() != 2 && mezzoPrinc.getUnitaDistanza() == 2)) {
            misureIncompatibili = true;
            System.out.println("axxa misure incompatibili");
            llAvgKm.setVisibility(View.GONE);
            rigaKmlMedia.setVisibility(View.GONE);
            llKmeMedia.setVisibility(View.GONE);
            llEkmMedia.setVisibility(View.GONE);
            llBestRange.setVisibility(View.GONE);
            rigaKmlBest.setVisibility(View.GONE);
            llKmeBest.setVisibility(View.GONE);
            llWorstRange.setVisibility(View.GONE);
            rigaKmlWorst.setVisibility(View.GONE);
            llKmeWorst.setVisibility(View.GONE);
            llRunningCostDist.setVisibility(View.GONE);
            llRunningDayDist.setVisibility(View.GONE);
            llTotalDistance.setVisibility(View.GONE);

        } else {
            misureIncompatibili = false;
            System.out.println("axxa misure non incompatibili");
            llAvgKm.setVisibility(View.VISIBLE);
            rigaKmlMedia.setVisibility(View.VISIBLE);
            llEkmMedia.setVisibility(View.VISIBLE);
            llKmeMedia.setVisibility(View.VISIBLE);
            llBestRange.setVisibility(View.VISIBLE);
            rigaKmlBest.setVisibility(View.VISIBLE);
            llKmeBest.setVisibility(View.VISIBLE);
            llWorstRange.setVisibility(View.VISIBLE);
            rigaKmlWorst.setVisibility(View.VISIBLE);
            llKmeWorst.setVisibility(View.VISIBLE);
            llRunningCostDist.setVisibility(View.VISIBLE);
            llRunningDayDist.setVisibility(View.VISIBLE);
            llTotalDistance.setVisibility(View.VISIBLE);

        }

        ricaricaRifornimenti1();
    }


    /**
     * Fills column 2 for dbMezzo, which callers set to the active vehicle. It sums maintenance and
     * refuel costs, derives averages and yearly projections from refuels with an odometer reading,
     * and scans consumption rows for best and worst refuels. It then fills totals and ownership
     * costs. All values stay in the vehicle's own units, and the labels written here are reused by
     * ricaricaRifornimenti1.
     */
    private void ricaricaRifornimenti2() {
        // Reset on every pass, so a vehicle that has gained refuels no longer counts as empty.
        vuoto2 = false;
        integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());

        autoVs2.setText(dbMezzo.getNome());

        autoVs12.setText(dbMezzo.getNome());
        autoVs22.setText(dbMezzo.getNome());
        autoVs42.setText(dbMezzo.getNome());

        nome2 = dbMezzo.getNome();


        // Two decimals for consumption, amounts and quantities; three decimals for price per unit
        // and cost per distance. Both formats use the default locale.
        NumberFormat decimalFormat = NumberFormat.getNumberInstance();
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);


        NumberFormat decimalFormat3 = NumberFormat.getNumberInstance();
        decimalFormat3.setMinimumFractionDigits(3);
        decimalFormat3.setMaximumFractionDigits(3);

        SqlRif sqlRif = new SqlRif();
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        // Zero marks a date as not yet seen, so each min/max below is seeded from the first
        // record. prDatMa and ulDatMa span maintenance and refuels together; primoDataRif and
        // ultimoDataRif span refuels only.
        long prDatMa = 0, ulDatMa = 0;
        long primoDataRif = 0, ultimoDataRif = 0;
        double totPrezzo = 0, totPrezzoForfait = 0;

        // Maintenance entries of tipoSpesa 1 go to totPrezzoForfait, shown as capital costs. All
        // other entries go to totPrezzo, the running costs that refuel prices are added to below.
        for (DbManutenzione dbManutenzione : sqlManutenzione.getAllManutenzione(dbMezzo.getTabId(), true, false, "n", null, 0, 0)) {

            if (dbManutenzione.getTipoSpesa() == 1)
                totPrezzoForfait += dbManutenzione.getPrezzo();
            else
                totPrezzo += dbManutenzione.getPrezzo();

            if (prDatMa == 0) {
                prDatMa = dbManutenzione.getDataManutenzione();
                ulDatMa = dbManutenzione.getDataManutenzione();
            } else {
                if (dbManutenzione.getDataManutenzione() < prDatMa) prDatMa = dbManutenzione.getDataManutenzione();
                if (dbManutenzione.getDataManutenzione() > ulDatMa) ulDatMa = dbManutenzione.getDataManutenzione();
            }
        }

        // Refuel accumulators. primoOdo is the first counted odometer and odoMinimo the baseline
        // km is measured from. costoPieno is the cost of every refuel after the first. pieniTotali
        // and importoPieni hold the quantity and cost of refuels whose tipoRif is not 2, and
        // litriPieno and impPieno the first such refuel.
        int primoOdo = 0;
        int odoMinimo = 0;
        double costoPieno = 0;
        int rifornimenti = 0;
        long primoPieno = 0;
        int km = 0;
        double litriPieno = 0, impPieno = 0;
        double pieniTotali = 0, importoPieni = 0;


        // Refuels are processed in the order getAllRif returns them. primoOdo, the baseline and
        // the final km all depend on that order.
        iRifornimenti = sqlRif.getAllRif(dbMezzo.getTabId(), true);


        for (DbRif dbRif : iRifornimenti) {

            // Column 2 drops every record without an odometer reading. Column 1 applies the same
            // rule, so both columns count the same records.
            if (dbRif.getOdo() == 0) continue;


            // Every refuel with an odometer reading adds to running costs, alongside the
            // non-capital maintenance summed above.
            totPrezzo += dbRif.getPrezzo();

            if (prDatMa == 0) {
                prDatMa = dbRif.getDataRif();
                ulDatMa = dbRif.getDataRif();
            } else {
                if (dbRif.getDataRif() < prDatMa) prDatMa = dbRif.getDataRif();
                if (dbRif.getDataRif() > ulDatMa) ulDatMa = dbRif.getDataRif();
            }

            if (primoDataRif == 0) {
                primoDataRif = dbRif.getDataRif();
                ultimoDataRif = dbRif.getDataRif();
            } else {
                if (dbRif.getDataRif() < primoDataRif) primoDataRif = dbRif.getDataRif();
                if (dbRif.getDataRif() > ultimoDataRif) ultimoDataRif = dbRif.getDataRif();
            }

            if (rifornimenti == 0) {
                primoOdo = dbRif.getOdo();
            }
            rifornimenti++;

            // The first refuel only sets the baseline, and its price is left out of costoPieno.
            // Cost per distance therefore pairs later refuels with the distance driven after the
            // baseline. For example, odometers 10000, 10500 and 11200 with prices 60, 50 and 70
            // give km 1200 and costoPieno 120.
            if (odoMinimo == 0) {
                odoMinimo = dbRif.getOdo();
            } else {
                costoPieno += dbRif.getPrezzo();
            }
            // km is overwritten on each pass, so after the loop it is the last record's odometer
            // minus the first's, not a running sum.
            km = dbRif.getOdo() - odoMinimo;
            // Only refuels whose tipoRif is not 2 count toward the quantity and cost totals. The
            // first of them is also kept, so the yearly averages and the consumption can leave its
            // quantity and cost out.
            if (dbRif.getTipoRif() != 2) {
                if (primoPieno == 0) {
                    primoPieno = dbRif.getDataRif();
                    litriPieno = dbRif.getQuantita();
                    impPieno = dbRif.getPrezzo();
                }
                pieniTotali += dbRif.getQuantita();
                importoPieni += dbRif.getPrezzo();
            }


        }

        // Aggiunge la distanza percorsa tra l'acquisto e il primo rifornimento
        if (dbMezzo.getOdoAcquisto() > 0) {
            // Example: a purchase odometer of 5000 and a first refuel at 5600 add 600 to km. A
            // first refuel at 7000 adds nothing, since 7000 - 1400 is not below 5000. A first
            // refuel at or below the purchase odometer also adds nothing.
            if (primoOdo > dbMezzo.getOdoAcquisto() && primoOdo - 1400 < dbMezzo.getOdoAcquisto()) km += primoOdo - dbMezzo.getOdoAcquisto();
        }

        // Row labels come from resource arrays indexed by the vehicle's fuel unit (getUm1) and
        // distance unit (getUnitaDistanza), so both values must be valid indexes into those
        // arrays.
        scrittaAverage1.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.average)));
        statAvgLitri.setText(String.format(Locale.getDefault(), "%s", context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]));
        statAvgKm.setText(context.getResources().getStringArray(R.array.distance_unit)[dbMezzo.getUnitaDistanza()]);
        statAvgKmE.setText(String.format(Locale.getDefault(), "%s/%s", context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()], TabAdapter.getInstance().getSimboloCurrency()));
        statAvgEL.setText(String.format(Locale.getDefault(), "%s/%s", TabAdapter.getInstance().getSimboloCurrency(), context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()]));

        // Called with zero quantity and distance only to get the description text of the
        // consumption unit for the average row.
        PerCalcoloConsumo perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, 0, 0, 0, 1);
        statAvgKmL.setText(perCalcoloConsumo.getSoloDescrizione());
        statAvgEKm.setText(String.format(Locale.getDefault(), "%s/100%s", TabAdapter.getInstance().getSimboloCurrency(), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));
        statAvgImporto.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.importo), TabAdapter.getInstance().getSimboloCurrency()));

        bestRange.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.range)));
        bestTotal.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.total)));
        bestPrice.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.price)));
        bestQuantity.setText(String.format(Locale.getDefault(), "%s", context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]));
        bestConsumption.setText(statAvgKmL.getText().toString());
        // Distance unit 1 with fuel unit 1 or 2 is labelled MPG. Any other pair shows the distance
        // and fuel abbreviations joined by a slash.
        if (dbMezzo.getUnitaDistanza() == 1 && (dbMezzo.getUm1() == 1 || dbMezzo.getUm1() == 2))
            bestConsumption.setText(String.format(Locale.getDefault(), "%s", "MPG"));
        else
            bestConsumption.setText(String.format(Locale.getDefault(), "%s/%s", context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()], context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()]));
        worstRange.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.range)));
        worstTotal.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.total)));
        worstPrice.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.price)));
        worstQuantity.setText(String.format(Locale.getDefault(), "%s", context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]));
        worstConsumption.setText(statAvgKmL.getText().toString());
        if (dbMezzo.getUnitaDistanza() == 1 && (dbMezzo.getUm1() == 1 || dbMezzo.getUm1() == 2))
            worstConsumption.setText(String.format(Locale.getDefault(), "%s", "MPG"));
        else
            worstConsumption.setText(String.format(Locale.getDefault(), "%s/%s", context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()], context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()]));


        // Fewer than two counted refuels leave no distance to average over. Column 2 is cleared,
        // and vuoto2 lets column 1 decide whether the whole screen switches to the no-data card.
        if (rifornimenti < 2) {
            pulisciColonna2();
            vuoto2 = true;
            return;
        } else {
            noDati.setVisibility(View.GONE);
            card1.setVisibility(View.VISIBLE);
            card3.setVisibility(View.VISIBLE);
            card5.setVisibility(View.VISIBLE);
            card7.setVisibility(View.VISIBLE);
        }

        long giorni2;

        long dataVendita = dbMezzo.getDataVendita();
        // A sale date counts only above 1000000 ms; otherwise the span runs to now. Integer
        // division by 86400000, the milliseconds in a day, drops partial days, and the floor of
        // one day prevents division by zero. For example, a first full refuel 10.5 days ago gives
        // 10.
        if (dataVendita != 0 && dataVendita > 1000000) {
            giorni2 = (dataVendita - primoPieno) / 86400000;
        } else {
            giorni2 = (System.currentTimeMillis() - primoPieno) / 86400000;
        }

        if (giorni2 < 1) {
            giorni2 = 1;
        }

        double annuoLitri, annuoImpor;
        double annuoKm;


        // The first full refuel's quantity and cost are left out. Example: 500 units in total, 40
        // of them in the first refuel, over 365 days gives 460 per year.
        annuoLitri = (pieniTotali - litriPieno) / giorni2 * 365;
        statAvgLitriYear2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(annuoLitri)));

        annuoImpor = (importoPieni - impPieno) / giorni2 * 365;
        statAvgImportoYear2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(annuoImpor)));

        // kmGiorno is also used by the distance-per-day total further down.
        double kmGiorno = km / (double) giorni2;
        annuoKm = kmGiorno * 365;
        statAvgKmYear2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(annuoKm)));

        // Average consumption uses the same quantity, minus the first full refuel, against km from
        // the refuel loop.
        perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, pieniTotali - litriPieno, km, 0, 1);
        mediaConsumo2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(perCalcoloConsumo.getRisultato())));

        // Price per fuel unit includes the first full refuel in both the amount and the quantity.
        mediaEl2.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(importoPieni / pieniTotali)));

        // Both figures use costoPieno against km. Example: 120 spent over 1200 units of distance
        // gives 10 per 100 units and 10 units per currency unit.
        mediaEKm2.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(costoPieno / km * 100)));

        mediaKmE2.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(km / costoPieno)));


        // Minimums start at large values and maximums at zero, so the first qualifying row
        // replaces them. A minimum that no row updates keeps its start value.
        double minimo2Imp = 999999999999.99, minimo2E = 999999999999.99, minimo2Km = 999999999999.99, massimo2E = 0, massimo2Imp = 0, minimo2L = 999999999999.99;
        double massimo2L = 0, derivataTotale2 = 0;
        double massimoKmSerb2 = 0, minimoKmSerb2 = 999999999999.99;
        double quantitaSerbatoioMax2 = 0, quantitaSerbatoioMin2 = 0, costoSerbatoioMax2 = 0, costoSerbatoioMin2 = 999999999999.99;
        int kmSerbatoioMax2 = 0, kmSerbatoioMin2 = 0;
        int numeroSerbatoi2 = 0;
        long minimo2KmInt = 999999999;
        long massimo2KmInt = 0;


        double rapporto2;

        // The rows are also stored in iConsumi. Rows with tipoRif below 2 feed the per-refuel
        // extremes: largest quantity and amount, smallest amount, and lowest and highest price per
        // unit, where rapporto2 is amount divided by quantity.
        for (DbConsumo dbConsumo : iConsumi = sqlRif.getArrayConsumo(1, dbMezzo.getTabId())) {

            if (dbConsumo.getTipoRif() < 2) {
                if (dbConsumo.getQuantita() > massimo2L) massimo2L = dbConsumo.getQuantita();
                if (dbConsumo.getImporto() > massimo2Imp) massimo2Imp = dbConsumo.getImporto();
            }


            rapporto2 = dbConsumo.getImporto() / dbConsumo.getQuantita();
            if (dbConsumo.getTipoRif() < 2) {
                if (rapporto2 < minimo2E) minimo2E = rapporto2;
                // The highest price and the smallest quantity consider only rows with a positive
                // quantity.
                if (dbConsumo.getQuantita() > 0 && rapporto2 > massimo2E) massimo2E = rapporto2;
                if (dbConsumo.getQuantita() > 0 && dbConsumo.getQuantita() < minimo2L) minimo2L = dbConsumo.getQuantita();
                if (dbConsumo.getImporto() < minimo2Imp) minimo2Imp = dbConsumo.getImporto();
            }

            // Rows without an effective distance are left out of the per-row distance and range
            // statistics below. They still count in the price and quantity extremes above.
            if (dbConsumo.getDistanzaEffettiva() == 0) continue;

            // Solo pieni completi con distanza valida
            if (dbConsumo.getParziale() == 0 && dbConsumo.getTipoRif() < 2 && dbConsumo.getDistanza() > 0) {
                numeroSerbatoi2++;

                // The row with the highest getDistanza per getSerbatoio is best and the one with
                // the lowest is worst. Each keeps its own getSerbatoio and getDistanza, so
                // consumption can be recomputed for that row alone.
                if (dbConsumo.getDistanza() / dbConsumo.getSerbatoio() > massimoKmSerb2) {
                    massimoKmSerb2 = dbConsumo.getDistanza() / dbConsumo.getSerbatoio();
                    quantitaSerbatoioMax2 = dbConsumo.getSerbatoio();
                    kmSerbatoioMax2 = dbConsumo.getDistanza();
                }

                if (dbConsumo.getDistanza() / dbConsumo.getSerbatoio() < minimoKmSerb2) {
                    minimoKmSerb2 = dbConsumo.getDistanza() / dbConsumo.getSerbatoio();
                    quantitaSerbatoioMin2 = dbConsumo.getSerbatoio();
                    kmSerbatoioMin2 = dbConsumo.getDistanza();
                }

                // Distance per amount picks the most and least economical rows, and the cost per
                // 100 distance units of the chosen row is stored too. Example: 600 units for 50
                // gives 12 per currency unit and 50 / 600 * 100 = 8.33 per 100.
                if (dbConsumo.getDistanza() / dbConsumo.getImporto() > derivataTotale2) {
                    derivataTotale2 = dbConsumo.getDistanza() / dbConsumo.getImporto();
                    costoSerbatoioMax2 = dbConsumo.getImporto() / (double) dbConsumo.getDistanza() * 100;
                }

                if (dbConsumo.getDistanza() / dbConsumo.getImporto() < minimo2Km) {
                    minimo2Km = dbConsumo.getDistanza() / dbConsumo.getImporto();
                    costoSerbatoioMin2 = dbConsumo.getImporto() / (double) dbConsumo.getDistanza() * 100;
                }
            }

            // Ranges come from getDistanzaEffettiva of every row with tipoRif below 2 that passed
            // the zero check above, whether or not the row is partial.
            if (dbConsumo.getTipoRif() < 2) {

                if (dbConsumo.getDistanzaEffettiva() > massimo2KmInt) {
                    massimo2KmInt = dbConsumo.getDistanzaEffettiva();
                }
                if (dbConsumo.getDistanzaEffettiva() < minimo2KmInt) {
                    minimo2KmInt = dbConsumo.getDistanzaEffettiva();
                }
            }

        }

        // Best column: longest range, largest single amount, lowest price per unit and largest
        // quantity.
        bestKmRange2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(massimo2KmInt)));
        bestTotalE2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(massimo2Imp)));
        bestPriceEl2.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(minimo2E)));
        bestQuantityL2.setText((String.format(Locale.getDefault(), "%s", decimalFormat.format(massimo2L))));

        // The per-distance labels of the best and worst rows copy the average row labels written
        // above.
        statBestKmE.setText((String.format(Locale.getDefault(), "%s", statAvgKmE.getText().toString())));
        statBestKmEr.setText(statAvgEKm.getText().toString());

        // Without a qualifying full row, the figures that depend on one show "---" instead of a
        // value.
        if (numeroSerbatoi2 > 0) {
            perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, quantitaSerbatoioMax2, kmSerbatoioMax2, 0, 1);
            bestKml2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(perCalcoloConsumo.getRisultato())));
            bestKme2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(derivataTotale2)));
            bestKme2r.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(costoSerbatoioMax2)));
        } else {
            bestKml2.setText("---");
            bestKme2.setText("---");
            bestKme2r.setText("---");
        }

        // The worst column uses the opposite extremes: shortest range, smallest amount, highest
        // price per unit and smallest quantity.
        worstKmRange2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(minimo2KmInt)));
        worstTotalE2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(minimo2Imp)));
        worstPriceEl2.setText((String.format(Locale.getDefault(), "%s", decimalFormat3.format(massimo2E))));
        worstQuantityL2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(minimo2L)));

        statWorstKmE.setText((String.format(Locale.getDefault(), "%s", statAvgKmE.getText().toString())));
        statWorstKmEr.setText(statAvgEKm.getText().toString());

        if (numeroSerbatoi2 > 0) {
            perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, quantitaSerbatoioMin2, kmSerbatoioMin2, 0, 1);
            worstKml2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(perCalcoloConsumo.getRisultato())));
            worstKme2.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(minimo2Km)));
            worstKme2r.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(costoSerbatoioMin2)));
        } else {
            worstKml2.setText("---");
            worstKme2.setText("---");
            worstKme2r.setText("---");
        }


        // Looked up again on each pass instead of being kept in fields. Both fill methods write
        // these labels, so column 1, which runs last, decides which distance unit they name.
        TextView scrittaTotale = (TextView) rootView.findViewById(R.id.scritta_totale);
        TextView costScrittaKm = (TextView) rootView.findViewById(R.id.running_cost_dist_label);
        TextView cosScrittaKmOwn = (TextView) rootView.findViewById(R.id.ownership_cost_dist_label);
        scrittaTotale.setText(context.getString(R.string.total).toUpperCase());
        costScrittaKm.setText(String.format(Locale.getDefault(), context.getString(R.string.running_cost_per_distance), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));
        cosScrittaKmOwn.setText(String.format(Locale.getDefault(), context.getString(R.string.ownership_cost_per_distance), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));

        LinearLayout llPurchaseCost = (LinearLayout) rootView.findViewById(R.id.riga_purch_cost);
        LinearLayout llSellingPrice = (LinearLayout) rootView.findViewById(R.id.riga_sell_price);
        LinearLayout llOwnershipDay = (LinearLayout) rootView.findViewById(R.id.riga_ownership_day);
        LinearLayout llOwnershipDist = (LinearLayout) rootView.findViewById(R.id.riga_ownership_dist);
        LinearLayout llOwnershipYear = (LinearLayout) rootView.findViewById(R.id.riga_ownership_year);
        LinearLayout llOwnershipTotal = (LinearLayout) rootView.findViewById(R.id.riga_ownership_total);

        // End of the ownership period: the sale date if one is set, otherwise now. Unlike giorni2,
        // any non-zero sale date counts here.
        Calendar dataVen = Calendar.getInstance();
        if (dbMezzo.getDataVendita() != 0) {
            dataVen.setTimeInMillis(dbMezzo.getDataVendita());
        } else {
            dataVen.setTimeInMillis(System.currentTimeMillis());
        }

        // Whole days from the earliest expense or refuel to the sale date, or to now when there is
        // none. Like giorni2 it is floored at one day.
        long giorniTotale = Math.max(1, TimeUnit.MILLISECONDS.toDays(dataVen.getTimeInMillis() - prDatMa));
        new DateTime(primoDataRif);
        new DateTime(ultimoDataRif);


        // A purchase value of zero hides every ownership row and clears column 2's ownership
        // values. Both columns share these rows, so the later column 1 pass sets their visibility
        // again from its own vehicle.
        if (dbMezzo.getValore() == 0) {
            llPurchaseCost.setVisibility(View.GONE);
            llSellingPrice.setVisibility(View.GONE);
            llOwnershipDay.setVisibility(View.GONE);
            llOwnershipDist.setVisibility(View.GONE);
            llOwnershipYear.setVisibility(View.GONE);
            llOwnershipTotal.setVisibility(View.GONE);
            totalPurchaseCost2.setText("");
            totalSellingPrice2.setText("");
            totalOwnershipCost2.setText("");
            totalOwnershipDay2.setText("");
            totalOwnershipYear2.setText("");
            totalOwnershipKm2.setText("");
        } else {
            llPurchaseCost.setVisibility(View.VISIBLE);
            llSellingPrice.setVisibility(View.VISIBLE);
            llOwnershipDay.setVisibility(View.VISIBLE);
            llOwnershipYear.setVisibility(View.VISIBLE);
            llOwnershipTotal.setVisibility(View.VISIBLE);
            // The ownership-per-distance row stays hidden when the two vehicles' distance units
            // are incompatible.
            if (!misureIncompatibili) llOwnershipDist.setVisibility(View.VISIBLE);
            totalPurchaseCost2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(dbMezzo.getValore())));
            totalSellingPrice2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(dbMezzo.getValoreAttuale())));
            // Ownership cost is running costs plus capital costs plus depreciation, where
            // depreciation is the purchase value minus getValoreAttuale.
            totalOwnershipCost2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo + totPrezzoForfait + dbMezzo.getValore() - dbMezzo.getValoreAttuale())));
            // Depreciation per year is the whole drop when the vehicle was owned for at most 365
            // days, otherwise it is scaled to a year. Example: 20000 down to 14000 over 730 days
            // gives 3000 a year. With 7300 of costs, the cost per day is 10 + 6000/730 = 18.22 and
            // the cost per year 3000 + 3650 = 6650.
            double annuo1 = dbMezzo.getValore() - dbMezzo.getValoreAttuale();
            if (giorniTotale > 365)
                annuo1 = annuo1 / (double) giorniTotale * 365;
            double totale1 = dbMezzo.getValore() - dbMezzo.getValoreAttuale();
            double giorni1 = (double) giorniTotale;
            totalOwnershipDay2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format((totPrezzo + totPrezzoForfait) / giorniTotale + totale1 / giorni1)));
            totalOwnershipYear2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(annuo1 + (totPrezzo + totPrezzoForfait) / giorniTotale * 365)));
            // Divides the whole ownership cost by km from the refuel loop.
            totalOwnershipKm2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format((totPrezzo + totPrezzoForfait + dbMezzo.getValore() - dbMezzo.getValoreAttuale()) / (double) km)));
        }

        totalRunningCosts2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo)));
        totalCapitalCosts2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzoForfait)));
        // Running cost per day uses giorniTotale, which counts from the earliest expense or
        // refuel. Distance per day uses giorni2, which counts from the first full refuel.
        totalRunningDay2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo / giorniTotale)));
        totalRunningKm2.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo / km)));
        totalDistanceDay2.setText(String.format(Locale.getDefault(), "%s %s", decimalFormat.format(kmGiorno), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));

        System.out.println("Eccoci 2a " + km + " " + giorni2);
        System.out.println("Eccoci 2a " + primoDataRif + " " + ultimoDataRif);
        // The sale odometer replaces the current one only when it is positive and lower. If the
        // purchase odometer is positive and below the current one, the total is the odometer
        // difference; for example, purchase 5000, current 45000 and sale 40000 give 35000.
        // Otherwise km from the refuels is shown.
        int odoAttuale = dbMezzo.getOdoAttuale();
        int odoVendita = dbMezzo.getOdoVendita();
        if (odoVendita > 0 && odoVendita < dbMezzo.getOdoAttuale())
            odoAttuale = odoVendita;
        int distanzaTotale = odoAttuale;
        if (dbMezzo.getOdoAcquisto() > 0 && dbMezzo.getOdoAcquisto() < dbMezzo.getOdoAttuale())
            distanzaTotale = distanzaTotale - dbMezzo.getOdoAcquisto();
        else distanzaTotale = km;
        totalDistance2.setText(String.format(Locale.getDefault(), "%s %s", integerFormat.format(distanzaTotale), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));

        // Elapsed time runs from the earliest expense or refuel to the sale date or now, formatted
        // by SqlManutenzione.getDateDiffString.
        Calendar data = Calendar.getInstance(Locale.getDefault());

        data.setTimeInMillis(prDatMa);
        Date date1 = data.getTime();

        if (dbMezzo.getDataVendita() != 0) {
            data.setTimeInMillis(dbMezzo.getDataVendita());
        } else {
            data.setTimeInMillis(System.currentTimeMillis());
        }
        Date date2 = data.getTime();
        totalTime2.setText(sqlManutenzione.getDateDiffString(date1, date2, false));


        }

    /**
     * Fills column 1 for dbMezzo, which callers set to the vehicle picked in the spinner. It
     * repeats the column 2 computation but converts distances, quantities and prices into the
     * active vehicle's units and hides rows that cannot be compared. It must run after
     * ricaricaRifornimenti2, because it reads that method's vuoto2 flag and label texts.
     */
    private void ricaricaRifornimenti1() {
        int kmTotali;

        System.out.println("Princ = " + mezzoPrinc.getNome() + " e " + dbMezzo.getNome());
        // A copy of the compared vehicle set to the active vehicle's consumption unit, so
        // calcolaConsumo reports column 1 in the same unit as column 2.
        DbMezzo dbMezzo0 = new DbMezzo();
        try {
            dbMezzo0 = (DbMezzo) dbMezzo.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        dbMezzo0.setUnitaConsumo(mezzoPrinc.getUnitaConsumo());

        integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());

        autoVs1.setText(dbMezzo.getNome());

        autoVs11.setText(dbMezzo.getNome());
        autoVs21.setText(dbMezzo.getNome());
        autoVs41.setText(dbMezzo.getNome());

        // Used as the first name in the share captions.
        nome1 = dbMezzo.getNome();

        NumberFormat decimalFormat = NumberFormat.getNumberInstance();
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);


        NumberFormat decimalFormat3 = NumberFormat.getNumberInstance();
        decimalFormat3.setMinimumFractionDigits(3);
        decimalFormat3.setMaximumFractionDigits(3);


        SqlRif sqlRif = new SqlRif();
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        long prDatMa = 0, ulDatMa = 0;
        long primoDataRif = 0, ultimoDataRif = 0;
        double totPrezzo = 0, totPrezzoForfait = 0;

        // Same cost split and date seeding as in column 2. Amounts are summed as stored, with no
        // currency conversion.
        for (DbManutenzione dbManutenzione : sqlManutenzione.getAllManutenzione(dbMezzo.getTabId(), true, false, "n", null, 0, 0)) {

            if (dbManutenzione.getTipoSpesa() == 1)
                totPrezzoForfait += dbManutenzione.getPrezzo();
            else
                totPrezzo += dbManutenzione.getPrezzo();

            if (prDatMa == 0) {
                prDatMa = dbManutenzione.getDataManutenzione();
                ulDatMa = dbManutenzione.getDataManutenzione();
            } else {
                if (dbManutenzione.getDataManutenzione() < prDatMa) prDatMa = dbManutenzione.getDataManutenzione();
                if (dbManutenzione.getDataManutenzione() > ulDatMa) ulDatMa = dbManutenzione.getDataManutenzione();
            }
        }

        int primoOdo = 0;
        int odoMinimo = 0;
        double costoPieno = 0;
        int rifornimenti = 0;
        long primoPieno = 0;
        int km = 0;
        double litriPieno = 0, impPieno = 0;
        double pieniTotali = 0, importoPieni = 0;


        iRifornimenti = sqlRif.getAllRif(dbMezzo.getTabId(), true);


        for (DbRif dbRif : iRifornimenti) {

            if (dbRif.getOdo() == 0) continue;


            totPrezzo += dbRif.getPrezzo();

            if (prDatMa == 0) {
                prDatMa = dbRif.getDataRif();
                ulDatMa = dbRif.getDataRif();
            } else {
                if (dbRif.getDataRif() < prDatMa) prDatMa = dbRif.getDataRif();
                if (dbRif.getDataRif() > ulDatMa) ulDatMa = dbRif.getDataRif();
            }

            if (primoDataRif == 0) {
                primoDataRif = dbRif.getDataRif();
                ultimoDataRif = dbRif.getDataRif();
            } else {
                if (dbRif.getDataRif() < primoDataRif) primoDataRif = dbRif.getDataRif();
                if (dbRif.getDataRif() > ultimoDataRif) ultimoDataRif = dbRif.getDataRif();
            }

            if (rifornimenti == 0) {
                primoOdo = dbRif.getOdo();
            }
            rifornimenti++;

            if (odoMinimo == 0) {
                odoMinimo = dbRif.getOdo();
            } else {
                costoPieno += dbRif.getPrezzo();
            }
            km = dbRif.getOdo() - odoMinimo;
            if (dbRif.getTipoRif() != 2) {
                if (primoPieno == 0) {
                    primoPieno = dbRif.getDataRif();
                    litriPieno = dbRif.getQuantita();
                    impPieno = dbRif.getPrezzo();
                }
                pieniTotali += dbRif.getQuantita();
                importoPieni += dbRif.getPrezzo();
            }

        }

        // Aggiunge la distanza percorsa tra l'acquisto e il primo rifornimento
        if (dbMezzo.getOdoAcquisto() > 0) {
            // Same purchase-odometer rule as in column 2, applied in the compared vehicle's own
            // distance unit before any conversion.
            if (primoOdo > dbMezzo.getOdoAcquisto() && primoOdo - 1400 < dbMezzo.getOdoAcquisto()) km += primoOdo - dbMezzo.getOdoAcquisto();
        }

        // Column 1 has too few refuels. If column 2 is empty as well, the no-data card replaces
        // all cards; otherwise only column 1 is cleared and column 2 stays visible.
        if (rifornimenti < 2) {
            if (vuoto2) {
                noDati.setVisibility(View.VISIBLE);
                card1.setVisibility(View.GONE);
                card3.setVisibility(View.GONE);
                card5.setVisibility(View.GONE);
                card7.setVisibility(View.GONE);
            } else {
                pulisciColonna1();
            }
            return;
        } else {
            noDati.setVisibility(View.GONE);
            card1.setVisibility(View.VISIBLE);
            card3.setVisibility(View.VISIBLE);
            card5.setVisibility(View.VISIBLE);
            card7.setVisibility(View.VISIBLE);
        }

        long giorni1;

        long dataVendita = dbMezzo.getDataVendita();
        if (dataVendita != 0 && dataVendita > 1000000) {
            // Same day count as giorni2 in column 2: sale date above 1000000 ms or now, whole
            // days, at least one.
            giorni1 = (dataVendita - primoPieno) / 86400000;
        } else {
            giorni1 = (System.currentTimeMillis() - primoPieno) / 86400000;
        }

        if (giorni1 < 1) {
            giorni1 = 1;
        }

        // Distanza convertita nell'unità del mezzo principale
        if (dbMezzo.getUnitaDistanza() == mezzoPrinc.getUnitaDistanza()) {
            kmTotali = km;
        } else {
            // When the compared vehicle uses distance unit 1, its distance is multiplied by
            // 1.609344 (1000 becomes 1609); otherwise it is divided by that factor (1000 becomes
            // 621).
            if (dbMezzo.getUnitaDistanza() == 1) {
                kmTotali = (int) (Math.round(km * 1.609344));
            } else {
                kmTotali = (int) (Math.round(km / 1.609344));
            }
        }

        // Rows are first made visible again, then hidden if exactly one vehicle has a
        // getAlimentazione2 above zero. This keeps rows hidden by an earlier comparison from
        // staying hidden.
        cancellaRighe(false);
        if (dbMezzo.getAlimentazione2() > 0 && mezzoPrinc.getAlimentazione2() == 0
                || dbMezzo.getAlimentazione2() == 0 && mezzoPrinc.getAlimentazione2() > 0) {
            cancellaRighe(true);
        }

        double annuoLitri, annuoImpor;
        double annuoKm;


        // Computed in the compared vehicle's own quantity unit and multiplied by conversionFactor
        // only once that factor is known.
        annuoLitri = (pieniTotali - litriPieno) / giorni1 * 365;
        // Fattore per convertire le quantità nell'unità del mezzo principale
        double conversionFactor = 1;
        // Fuel unit pairs other than those listed keep a factor of 1 and hide the quantity rows
        // through cancellaRighe(true). Example: with the active vehicle on unit 0, 10 of unit 1
        // become 37.85.
        if (dbMezzo.getUm1() != mezzoPrinc.getUm1()) {
            if (mezzoPrinc.getUm1() == 0) {
                if (dbMezzo.getUm1() == 1) conversionFactor = 3.7854117;       // Gallone USA
                else if (dbMezzo.getUm1() == 2) conversionFactor = 4.54609188;  // Gallone UK
                else {
                    cancellaRighe(true);
                }
            } else {
                if (mezzoPrinc.getUm1() == 1) {
                    if (dbMezzo.getUm1() == 0) conversionFactor = 0.2641720582202459;
                    else if (dbMezzo.getUm1() == 2) conversionFactor = 1.200950448797947; // UK ->USA
                    else {
                        cancellaRighe(true);
                    }
                } else if (mezzoPrinc.getUm1() == 2) {
                    if (dbMezzo.getUm1() == 0) conversionFactor = 1 / 4.54609188;
                    else if (dbMezzo.getUm1() == 1) conversionFactor = 0.832673821805819; // USA -> UK
                    else {
                        cancellaRighe(true);
                    }
                } else {
                    cancellaRighe(true);
                }
            }
        }

        annuoLitri = annuoLitri * conversionFactor;
        statAvgLitriYear1.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(annuoLitri)));

        // Amounts are not converted.
        annuoImpor = (importoPieni - impPieno) / giorni1 * 365;
        statAvgImportoYear1.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(annuoImpor)));

        // Yearly and daily distance use kmTotali, which is already in the active vehicle's unit.
        annuoKm = kmTotali / (double) giorni1 * 365;
        double kmGiorno = kmTotali / (double) giorni1;

        statAvgKmYear1.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(annuoKm)));

        // The totals are converted only after the yearly quantity has been scaled, so that figure
        // is not converted twice. The consumption and price-per-unit figures below then use the
        // active vehicle's unit.
        pieniTotali = pieniTotali * conversionFactor;
        litriPieno = litriPieno * conversionFactor;

        PerCalcoloConsumo perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo0, pieniTotali - litriPieno, kmTotali, 0, 1);

        mediaConsumo1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(perCalcoloConsumo.getRisultato())));

        // Example: 200 paid for 50 of unit 1, with the active vehicle on unit 0, gives 200 /
        // 189.27 = 1.057 per unit.
        mediaEl1.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(importoPieni / pieniTotali)));

        // Cost per 100 and distance per currency both use kmTotali, so they are expressed in the
        // active vehicle's distance unit.
        mediaEKm1.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(costoPieno / kmTotali * 100)));

        mediaKmE1.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(kmTotali / costoPieno)));


        double minimo2Imp = 999999999999.99, minimo2E = 999999999999.99, minimo2Km = 999999999999.99, massimo2E = 0, massimo2Imp = 0, minimo2L = 999999999999.99;
        double massimo2L = 0, derivataTotale2 = 0;
        double massimoKmSerb2 = 0, minimoKmSerb2 = 999999999999.99;
        double quantitaSerbatoioMax2 = 0, quantitaSerbatoioMin2 = 0, costoSerbatoioMax2 = 0, costoSerbatoioMin2 = 999999999999.99;
        int kmSerbatoioMax2 = 0, kmSerbatoioMin2 = 0;
        int numeroSerbatoi2 = 0;
        long minimo2KmInt = 999999999;
        long massimo2KmInt = 0;


        double rapporto2;

        // Same scan as in column 2. The extremes found here are in the compared vehicle's own
        // units and are converted only when displayed.
        for (DbConsumo dbConsumo : iConsumi = sqlRif.getArrayConsumo(1, dbMezzo.getTabId())) {

            if (dbConsumo.getTipoRif() < 2) {
                if (dbConsumo.getQuantita() > massimo2L) massimo2L = dbConsumo.getQuantita();
                if (dbConsumo.getImporto() > massimo2Imp) massimo2Imp = dbConsumo.getImporto();
            }


            rapporto2 = dbConsumo.getImporto() / dbConsumo.getQuantita();
            if (dbConsumo.getTipoRif() < 2) {
                if (rapporto2 < minimo2E) minimo2E = rapporto2;
                if (dbConsumo.getQuantita() > 0 && rapporto2 > massimo2E) massimo2E = rapporto2;
                if (dbConsumo.getQuantita() > 0 && dbConsumo.getQuantita() < minimo2L) minimo2L = dbConsumo.getQuantita();
                if (dbConsumo.getImporto() < minimo2Imp) minimo2Imp = dbConsumo.getImporto();
            }

            if (dbConsumo.getDistanzaEffettiva() == 0) continue;

            // Solo pieni completi con distanza valida
            if (dbConsumo.getParziale() == 0 && dbConsumo.getTipoRif() < 2 && dbConsumo.getDistanza() > 0) {
                numeroSerbatoi2++;

                if (dbConsumo.getDistanza() / dbConsumo.getSerbatoio() > massimoKmSerb2) {
                    massimoKmSerb2 = dbConsumo.getDistanza() / dbConsumo.getSerbatoio();
                    quantitaSerbatoioMax2 = dbConsumo.getSerbatoio();
                    kmSerbatoioMax2 = dbConsumo.getDistanza();
                }

                if (dbConsumo.getDistanza() / dbConsumo.getSerbatoio() < minimoKmSerb2) {
                    minimoKmSerb2 = dbConsumo.getDistanza() / dbConsumo.getSerbatoio();
                    quantitaSerbatoioMin2 = dbConsumo.getSerbatoio();
                    kmSerbatoioMin2 = dbConsumo.getDistanza();
                }

                if (dbConsumo.getDistanza() / dbConsumo.getImporto() > derivataTotale2) {
                    derivataTotale2 = dbConsumo.getDistanza() / dbConsumo.getImporto();
                    costoSerbatoioMax2 = dbConsumo.getImporto() / (double) dbConsumo.getDistanza() * 100;
                }

                if (dbConsumo.getDistanza() / dbConsumo.getImporto() < minimo2Km) {
                    minimo2Km = dbConsumo.getDistanza() / dbConsumo.getImporto();
                    costoSerbatoioMin2 = dbConsumo.getImporto() / (double) dbConsumo.getDistanza() * 100;
                }
            }

            if (dbConsumo.getTipoRif() < 2) {

                if (dbConsumo.getDistanzaEffettiva() > massimo2KmInt) {
                    massimo2KmInt = dbConsumo.getDistanzaEffettiva();
                }
                if (dbConsumo.getDistanzaEffettiva() < minimo2KmInt) {
                    minimo2KmInt = dbConsumo.getDistanzaEffettiva();
                }
            }

        }

        // The longest range is converted with the same rule as kmTotali.
        long maxidistanza = massimo2KmInt;
        if (dbMezzo.getUnitaDistanza() != mezzoPrinc.getUnitaDistanza()) {
            if (dbMezzo.getUnitaDistanza() == 1) {
                maxidistanza = (Math.round(maxidistanza * 1.609344));
            } else {
                maxidistanza = (Math.round(maxidistanza / 1.609344));
            }
        }

        // Distance per currency and cost per 100 distance units are scaled by the same factor.
        double fattoreDistanza = 1;
        // Example: with distance unit 1, 10 units per currency unit show as 16.09, and 20 per 100
        // units show as 12.43.
        if (dbMezzo.getUnitaDistanza() != mezzoPrinc.getUnitaDistanza())
            fattoreDistanza = dbMezzo.getUnitaDistanza() == 1 ? 1.609344 : 1 / 1.609344;

        bestKmRange1.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(maxidistanza)));
        bestTotalE1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(massimo2Imp)));
        // Prices per unit are divided by conversionFactor and quantities multiplied by it. With a
        // factor of 3.7854117, a best price of 4 shows as 1.057 and a largest quantity of 10 as
        // 37.85.
        bestPriceEl1.setText(String.format(Locale.getDefault(), "%s", decimalFormat3.format(minimo2E / conversionFactor)));
        bestQuantityL1.setText((String.format(Locale.getDefault(), "%s", decimalFormat.format(massimo2L * conversionFactor))));
        // Replaces the label written in ricaricaRifornimenti2 with the description text from the
        // active vehicle's average row, which both columns now share.
        bestConsumption.setText(statAvgKmL.getText().toString());
        if (numeroSerbatoi2 > 0) {
            // Passes the same per-row quantity and distance that column 2 passes, through the copy
            // that carries the active vehicle's consumption unit.
            perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo0, quantitaSerbatoioMax2, kmSerbatoioMax2, 0, 1);
            bestKml1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(perCalcoloConsumo.getRisultato())));
            bestKme1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(derivataTotale2 * fattoreDistanza)));
            bestKme1r.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(costoSerbatoioMax2 / fattoreDistanza)));
        } else {
            bestKml1.setText("---");
            bestKme1.setText("---");
            bestKme1r.setText("---");
        }

        // The shortest range is converted the same way as the longest.
        long minDist = minimo2KmInt;
        if (dbMezzo.getUnitaDistanza() != mezzoPrinc.getUnitaDistanza()) {
            if (dbMezzo.getUnitaDistanza() == 1) {
                minDist = (Math.round(minDist * 1.609344));
            } else {
                minDist = (Math.round(minDist / 1.609344));
            }
        }

        worstKmRange1.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(minDist)));
        worstTotalE1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(minimo2Imp)));
        // The highest price per unit is divided by the same factor as the lowest one.
        worstPriceEl1.setText((String.format(Locale.getDefault(), "%s", decimalFormat3.format(massimo2E / conversionFactor))));
        worstQuantityL1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(minimo2L * conversionFactor)));
        worstConsumption.setText(statAvgKmL.getText().toString());
        if (numeroSerbatoi2 > 0) {
            perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo0, quantitaSerbatoioMin2, kmSerbatoioMin2, 0, 1);
            worstKml1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(perCalcoloConsumo.getRisultato())));
            worstKme1.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(minimo2Km * fattoreDistanza)));
            worstKme1r.setText(String.format(Locale.getDefault(), "%s", decimalFormat.format(costoSerbatoioMin2 / fattoreDistanza)));
        } else {
            worstKml1.setText("---");
            worstKme1.setText("---");
            worstKme1r.setText("---");
        }

        TextView scrittaTotale = (TextView) rootView.findViewById(R.id.scritta_totale);
        TextView costScrittaKm = (TextView) rootView.findViewById(R.id.running_cost_dist_label);
        TextView cosScrittaKmOwn = (TextView) rootView.findViewById(R.id.ownership_cost_dist_label);
        scrittaTotale.setText(context.getString(R.string.total).toUpperCase());
        // Column 1 runs after column 2, so these shared labels end up naming the active vehicle's
        // distance unit.
        costScrittaKm.setText(String.format(Locale.getDefault(), context.getString(R.string.running_cost_per_distance), context.getResources().getStringArray(R.array.distance_unit_abbrev)[mezzoPrinc.getUnitaDistanza()]));
        cosScrittaKmOwn.setText(String.format(Locale.getDefault(), context.getString(R.string.ownership_cost_per_distance), context.getResources().getStringArray(R.array.distance_unit_abbrev)[mezzoPrinc.getUnitaDistanza()]));

        LinearLayout llPurchaseCost = (LinearLayout) rootView.findViewById(R.id.riga_purch_cost);
        LinearLayout llSellingPrice = (LinearLayout) rootView.findViewById(R.id.riga_sell_price);
        LinearLayout llOwnershipDay = (LinearLayout) rootView.findViewById(R.id.riga_ownership_day);
        LinearLayout llOwnershipDist = (LinearLayout) rootView.findViewById(R.id.riga_ownership_dist);
        LinearLayout llOwnershipYear = (LinearLayout) rootView.findViewById(R.id.riga_ownership_year);
        LinearLayout llOwnershipTotal = (LinearLayout) rootView.findViewById(R.id.riga_ownership_total);

        Calendar dataVen = Calendar.getInstance();
        if (dbMezzo.getDataVendita() != 0) {
            dataVen.setTimeInMillis(dbMezzo.getDataVendita());
        } else {
            dataVen.setTimeInMillis(System.currentTimeMillis());
        }

        // Same day count as in column 2, used for the running and ownership costs per day and per
        // year.
        long giorniTotale = Math.max(1, TimeUnit.MILLISECONDS.toDays(dataVen.getTimeInMillis() - prDatMa));
        new DateTime(primoDataRif);
        new DateTime(ultimoDataRif);


        // These rows are shared with column 2, so their visibility now follows the compared
        // vehicle's purchase value. Column 2's values stay in their own fields either way.
        if (dbMezzo.getValore() == 0) {
            llPurchaseCost.setVisibility(View.GONE);
            llSellingPrice.setVisibility(View.GONE);
            llOwnershipDay.setVisibility(View.GONE);
            llOwnershipDist.setVisibility(View.GONE);
            llOwnershipYear.setVisibility(View.GONE);
            llOwnershipTotal.setVisibility(View.GONE);
            totalPurchaseCost1.setText("");
            totalSellingPrice1.setText("");
            totalOwnershipCost1.setText("");
            totalOwnershipDay1.setText("");
            totalOwnershipYear1.setText("");
            totalOwnershipKm1.setText("");
        } else {
            llPurchaseCost.setVisibility(View.VISIBLE);
            llSellingPrice.setVisibility(View.VISIBLE);
            llOwnershipDay.setVisibility(View.VISIBLE);
            llOwnershipYear.setVisibility(View.VISIBLE);
            llOwnershipTotal.setVisibility(View.VISIBLE);
            if (!misureIncompatibili) llOwnershipDist.setVisibility(View.VISIBLE);
            totalPurchaseCost1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(dbMezzo.getValore())));
            totalSellingPrice1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(dbMezzo.getValoreAttuale())));
            totalOwnershipCost1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo + totPrezzoForfait + dbMezzo.getValore() - dbMezzo.getValoreAttuale())));
            double annuo1 = dbMezzo.getValore() - dbMezzo.getValoreAttuale();
            if (giorniTotale > 365)
                annuo1 = annuo1 / (double) giorniTotale * 365;
            double totale1 = dbMezzo.getValore() - dbMezzo.getValoreAttuale();
            double giorni = (double) giorniTotale;
            totalOwnershipDay1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format((totPrezzo + totPrezzoForfait) / giorniTotale + totale1 / giorni)));
            totalOwnershipYear1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(annuo1 + (totPrezzo + totPrezzoForfait) / giorniTotale * 365)));
            // Ownership per distance uses kmTotali, the converted distance.
            totalOwnershipKm1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format((totPrezzo + totPrezzoForfait + dbMezzo.getValore() - dbMezzo.getValoreAttuale()) / kmTotali)));
        }

        totalRunningCosts1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo)));
        totalCapitalCosts1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzoForfait)));
        totalRunningDay1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo / giorniTotale)));
        System.out.println("totaleKm = " + kmTotali + "(" + primoOdo + ")");
        // Running cost per distance divides by kmTotali, in the active vehicle's unit.
        totalRunningKm1.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totPrezzo / kmTotali)));

        // Distance per day uses giorni1, counted from the first full refuel, and is labelled with
        // the active vehicle's distance unit.
        totalDistanceDay1.setText(String.format(Locale.getDefault(), "%s %s", decimalFormat.format(kmGiorno), context.getResources().getStringArray(R.array.distance_unit_abbrev)[mezzoPrinc.getUnitaDistanza()]));

        System.out.println("Eccoci 2a " + kmTotali + " " + giorni1);
        System.out.println("Eccoci 2a " + primoDataRif + " " + ultimoDataRif);
        int odoAttuale = dbMezzo.getOdoAttuale();
        int odoVendita = dbMezzo.getOdoVendita();
        // Same sale-odometer rule as in column 2.
        if (odoVendita > 0 && odoVendita < dbMezzo.getOdoAttuale()) odoAttuale = odoVendita;
        int distanzaTotale = odoAttuale;
        // The odometer difference is scaled by fattoreDistanza and rounded. For example, a
        // difference of 10000 in unit 1 shows as 16093 when the units differ.
        if (dbMezzo.getOdoAcquisto() > 0 && dbMezzo.getOdoAcquisto() < dbMezzo.getOdoAttuale())
            distanzaTotale = (int) Math.round((distanzaTotale - dbMezzo.getOdoAcquisto()) * fattoreDistanza);
        else distanzaTotale = kmTotali;
        totalDistance1.setText(String.format(Locale.getDefault(), "%s %s", integerFormat.format(distanzaTotale), context.getResources().getStringArray(R.array.distance_unit_abbrev)[mezzoPrinc.getUnitaDistanza()]));

        Calendar data = Calendar.getInstance(Locale.getDefault());

        data.setTimeInMillis(prDatMa);
        Date date1 = data.getTime();

        if (dbMezzo.getDataVendita() != 0) {
            data.setTimeInMillis(dbMezzo.getDataVendita());
        } else {
            data.setTimeInMillis(System.currentTimeMillis());
        }
        Date date2 = data.getTime();
        // Same elapsed-time span as in column 2, from the earliest expense or refuel to the sale
        // date or now.
        totalTime1.setText(sqlManutenzione.getDateDiffString(date1, date2, false));
    }

    /**
     * true hides the quantity, price-per-unit and consumption rows of both columns. false shows
     * them again, except the consumption rows, which stay as they are while the distance units are
     * incompatible.
     */
    private void cancellaRighe(boolean cancella) {

        if (cancella) {
            rigaLitriMedia.setVisibility(View.GONE);
            rigaElMedia.setVisibility(View.GONE);
            rigaKmlMedia.setVisibility(View.GONE);
            rigaQuantityBest.setVisibility(View.GONE);
            rigaQuantityWorst.setVisibility(View.GONE);
            rigaKmlBest.setVisibility(View.GONE);
            rigaKmlWorst.setVisibility(View.GONE);
        } else {
            rigaLitriMedia.setVisibility(View.VISIBLE);
            rigaElMedia.setVisibility(View.VISIBLE);
            if (!misureIncompatibili) {
                rigaKmlMedia.setVisibility(View.VISIBLE);
                rigaKmlBest.setVisibility(View.VISIBLE);
                rigaKmlWorst.setVisibility(View.VISIBLE);
            }
            rigaQuantityBest.setVisibility(View.VISIBLE);
            rigaQuantityWorst.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Blanks every column 1 value. Labels, row visibility and column 2 are left untouched.
     */
    private void pulisciColonna1() {
        statAvgLitriYear1.setText("");
        statAvgImportoYear1.setText("");
        statAvgKmYear1.setText("");
        mediaConsumo1.setText("");
        mediaEl1.setText("");
        mediaEKm1.setText("");
        mediaKmE1.setText("");
        bestKmRange1.setText("");
        bestTotalE1.setText("");
        bestPriceEl1.setText("");
        bestQuantityL1.setText("");
        bestKml1.setText("");
        bestKme1.setText("");
        bestKme1r.setText("");
        worstKmRange1.setText("");
        worstTotalE1.setText("");
        worstPriceEl1.setText("");
        worstQuantityL1.setText("");
        worstKml1.setText("");
        worstKme1.setText("");
        worstKme1r.setText("");

        totalRunningCosts1.setText("");
        totalCapitalCosts1.setText("");
        totalRunningDay1.setText("");
        totalRunningKm1.setText("");
        totalDistanceDay1.setText("");
        totalPurchaseCost1.setText("");
        totalSellingPrice1.setText("");
        totalOwnershipCost1.setText("");
        totalOwnershipDay1.setText("");
        totalOwnershipYear1.setText("");
        totalOwnershipKm1.setText("");
        totalDistance1.setText("");
        totalTime1.setText("");
    }

    /**
     * Column 2 counterpart of pulisciColonna1, called when the active vehicle has fewer than two
     * refuels with an odometer reading.
     */
    private void pulisciColonna2() {
        statAvgLitriYear2.setText("");
        statAvgImportoYear2.setText("");
        statAvgKmYear2.setText("");
        mediaConsumo2.setText("");
        mediaEl2.setText("");
        mediaEKm2.setText("");
        mediaKmE2.setText("");
        bestKmRange2.setText("");
        bestTotalE2.setText("");
        bestPriceEl2.setText("");
        bestQuantityL2.setText("");
        bestKml2.setText("");
        bestKme2.setText("");
        bestKme2r.setText("");
        worstKmRange2.setText("");
        worstTotalE2.setText("");
        worstPriceEl2.setText("");
        worstQuantityL2.setText("");
        worstKml2.setText("");
        worstKme2.setText("");
        worstKme2r.setText("");

        totalRunningCosts2.setText("");
        totalCapitalCosts2.setText("");
        totalRunningDay2.setText("");
        totalRunningKm2.setText("");
        totalDistanceDay2.setText("");
        totalPurchaseCost2.setText("");
        totalSellingPrice2.setText("");
        totalOwnershipCost2.setText("");
        totalOwnershipDay2.setText("");
        totalOwnershipYear2.setText("");
        totalOwnershipKm2.setText("");
        totalDistance2.setText("");
        totalTime2.setText("");
    }

}
