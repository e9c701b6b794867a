/*
 * Builds a statistics screen for the vehicle whose key is stored in the "veicoloAttivo"
 * preference. It loads that vehicle's maintenance and refuel records, sums and averages them,
 * finds the best and worst single refuels, and writes everything into the text views of seven
 * cards. onCreateView binds the views, loads the vehicle and wires one share button per card.
 * onViewCreated, update() and rinfresca() all end in ricaricaRifornimenti, which does every
 * calculation and every text update in one pass. The static dbMezzo must be loaded before that
 * pass runs. When fewer than two refuels are counted, only the no-data card is shown.
 */
package com.dorvano.myfuellog2.statistiche;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * A Fragment that recomputes everything on demand. update() is the Updateable entry point and goes
 * through rinfresca(), so it re-reads the active vehicle before recalculating.
 */
public class RifStatistiche extends Fragment implements Updateable {

    /**
     * Static, so every instance shares it. Whichever onCreateView or rinfresca ran last decides
     * which vehicle all instances read, and the share handlers read its name when they are
     * clicked, not when they are created.
     */
    private static DbMezzo dbMezzo;
    /**
     * Vehicle key read from shared preferences. When the preference is absent it is the empty
     * default and is still passed to getMezzo.
     */
    private String udid;
    /**
     * Holds the same list that the first loop of ricaricaRifornimenti walks. It is replaced on
     * every recalculation.
     */
    private ArrayList<DbRif> iRifornimenti;
    /**
     * One text view per displayed figure or label. Views ending in 2 carry second-fuel values and
     * are written only when a refuel with tipoRif 2 exists. The statBest/statWorst views receive
     * copies of the unit labels.
     */
    private TextView totalRunningKm, totalRunningDay, totalDistanceDay, totalOwnershipDay, totalOwnershipYear, totalOwnershipKm, totalCapitalCosts, totalRunningCosts, totalDistance, totalTime, totalCost, totalPurchaseCost, totalSellingPrice, mediaConsumo1, mediaEl1, mediaEl2, mediaKmE, mediaEKm, bestRange, bestKmRange, bestRangeWhen, bestPrice, bestPriceEl, bestQuantity, bestQuantityL, bestTotal, bestTotalE, bestPriceWhen, bestQuantityWhen, bestTotalWhen, bestKml, bestKmLWhen, bestKmE, bestKmEWhen, bestKmEr, bestKmEWhenr, bestPrice2, bestPriceEl2, bestQuantity2, bestQuantityL2, bestTotal2, bestTotalE2, bestPriceWhen2, bestQuantityWhen2, bestTotalWhen2, worstRange, worstKmRange, worstRangeWhen, worstPrice, worstPriceEl, worstQuantity, worstQuantityL, worstTotal, worstTotalE, worstPriceWhen, worstQuantityWhen, worstTotalWhen, worstKml, worstKmLWhen, worstKmE, worstKmEWhen, worstKmEr, worstKmEWhenr, worstPrice2, worstPriceEl2, worstQuantity2, worstQuantityL2, worstTotal2, worstTotalE2, worstPriceWhen2, worstQuantityWhen2, worstTotalWhen2, bestConsumption, worstConsumption, statAvgLitri, statAvgLitriDay, statAvgLitriWeek, statAvgLitriMonth, statAvgLitriYear,  statAvgImporto, statAvgImportoDay, statAvgImportoWeek, statAvgImportoMonth, statAvgImportoYear, statAvgKm, statAvgKmDay, statAvgKmWeek, statAvgKmMonth, statAvgKmYear, statAvgKmL, statAvgEL, statAvgEKm, statAvgKmE, statBestKmE, statWorstKmE, statBestKmEr, statWorstKmEr, statAvgLitri2, statAvgLitriDay2, statAvgLitriWeek2, statAvgLitriMonth2, statAvgLitriYear2, statAvgImporto2, statAvgImportoDay2, statAvgImportoWeek2, statAvgImportoMonth2, statAvgImportoYear2, statAvgEL2, scrittaAverage1, scrittaAverage2, scrittaBest1, scrittaBest2, scrittaWorst1, scrittaWorst2;
    /**
     * card1 to card7 are shown or hidden as a group, with noDati as their opposite. Cards 2, 4 and
     * 6 are hidden again when there is no second fuel.
     */
    private CardView card1, card2, card3, card4, card5, card6, card7, noDati;
    /**
     * Each share icon captures the LinearLayout with the matching number (share3 captures
     * linear3).
     */
    private ImageView share1, share2, share3, share4, share5, share6, share7;
    /**
     * Per-refuel rows returned by getArrayConsumo. The second loop of ricaricaRifornimenti scans
     * them for best and worst values.
     */
    private ArrayList<DbConsumo> iConsumi;
    /**
     * linearPrimaCard is bound to the same layout id as linear1. It is made visible whenever at
     * least two refuels exist.
     */
    private LinearLayout linearPrimaCard, lineaAvgImportoSecondo, lineaAvgELSecondo, lineaAvgLitriSecondo;
    private double yMin, yMax;
    /**
     * integerFormat is rebuilt with the default locale on every recalculation. It renders yearly
     * figures and ranges without decimals.
     */
    private NumberFormat integerFormat, doubleTwoDigits, doubleThreeDigits;
    private int periodo;
    /**
     * Bound in onViewCreated.
     */
    private ScrollView mScrollView;
    /**
     * Captured in onCreateView. rinfresca and ricaricaRifornimenti read strings and arrays through
     * it, so update() must only run after the view has been created.
     */
    private Context context;
    /**
     * Chosen again on every recalculation: SHORT or MEDIUM depending on the screen_small resource.
     */
    private DateFormat df1;
    /**
     * shareView is inflated once and reused as the frame for every shared bitmap. rootView is kept
     * because ricaricaRifornimenti looks up the cost-card labels and rows by id on each pass.
     */
    private View shareView, rootView;
    /**
     * Caption placed on shared images in the form "<Statistiche string> - <vehicle name>".
     */
    private String titolo;

    /**
     * Delegates to rinfresca, so an external update also picks up a change of active vehicle.
     */
    @Override
    public void update() {
        rinfresca();
    }

    /**
     * Takes no arguments. All state comes from preferences and the database when the view is
     * built.
     */
    public static RifStatistiche newInstance() {
        return new RifStatistiche();
    }


    /**
     * Binds every view, loads the active vehicle and registers the seven share handlers. It
     * computes nothing itself; the first computation happens in onViewCreated, once this method
     * has returned the root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The super call's return value is ignored; the layout inflated below is the one returned.
        super.onCreateView(inflater, container, savedInstanceState);

        // May be null if the fragment is not attached. Later resource lookups depend on it.
        context = getContext();

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_scroll_statistiche, container, false);

        // Inflated against container only for layout parameters and never attached. TabAdapter
        // draws the captured card into it when sharing.
        shareView = inflater.inflate(R.layout.print_share_view, container, false);

        // Same id as linear1 below. This field is the one toggled visible in ricaricaRifornimenti.
        linearPrimaCard = rootView.findViewById(R.id.linear1);

        // Litres consumed per day, week, month and year for the first fuel.
        statAvgLitri = rootView.findViewById(R.id.stat_avg_litri);
        statAvgLitriDay = rootView.findViewById(R.id.stat_avg_litri_day);
        statAvgLitriWeek = rootView.findViewById(R.id.stat_avg_litri_week);
        statAvgLitriMonth = rootView.findViewById(R.id.stat_avg_litri_month);
        statAvgLitriYear = rootView.findViewById(R.id.stat_avg_litri_year);

        // The same per-period litre row for the second fuel.
        lineaAvgLitriSecondo = rootView.findViewById(R.id.linea_avg_litri_secondo);
        statAvgLitri2 = rootView.findViewById(R.id.stat_avg_litri_2);
        statAvgLitriDay2 = rootView.findViewById(R.id.stat_avg_litri_day_2);
        statAvgLitriWeek2 = rootView.findViewById(R.id.stat_avg_litri_week_2);
        statAvgLitriMonth2 = rootView.findViewById(R.id.stat_avg_litri_month_2);
        statAvgLitriYear2 = rootView.findViewById(R.id.stat_avg_litri_year_2);

        // Money spent per period for the first fuel.
        statAvgImporto = rootView.findViewById(R.id.stat_avg_importo);
        statAvgImportoDay = rootView.findViewById(R.id.stat_avg_importo_day);
        statAvgImportoWeek = rootView.findViewById(R.id.stat_avg_importo_week);
        statAvgImportoMonth = rootView.findViewById(R.id.stat_avg_importo_month);
        statAvgImportoYear = rootView.findViewById(R.id.stat_avg_importo_year);

        // Container rows for the second-fuel amount and price per unit.
        lineaAvgImportoSecondo = rootView.findViewById(R.id.linea_avg_importo_secondo);
        lineaAvgELSecondo = rootView.findViewById(R.id.linea_avg_e_l_secondo);

        // Money spent per period for the second fuel.
        statAvgImporto2 = rootView.findViewById(R.id.stat_avg_importo_2);
        statAvgImportoDay2 = rootView.findViewById(R.id.stat_avg_importo_day_2);
        statAvgImportoWeek2 = rootView.findViewById(R.id.stat_avg_importo_week_2);
        statAvgImportoMonth2 = rootView.findViewById(R.id.stat_avg_importo_month_2);
        statAvgImportoYear2 = rootView.findViewById(R.id.stat_avg_importo_year_2);

        // Distance driven per period, taken from the odometer span.
        statAvgKm = rootView.findViewById(R.id.stat_avg_km);
        statAvgKmDay = rootView.findViewById(R.id.stat_avg_km_day);
        statAvgKmWeek = rootView.findViewById(R.id.stat_avg_km_week);
        statAvgKmMonth = rootView.findViewById(R.id.stat_avg_km_month);
        statAvgKmYear = rootView.findViewById(R.id.stat_avg_km_year);

        // Unit labels for the averages card, filled from the vehicle's unit settings.
        statAvgKmL = rootView.findViewById(R.id.stat_avg_km_l);
        statAvgEL = rootView.findViewById(R.id.stat_avg_e_lt);
        statAvgEL2 = rootView.findViewById(R.id.stat_avg_e_lt_secondo);
        statAvgEKm = rootView.findViewById(R.id.stat_avg_e_km);
        statAvgKmE = rootView.findViewById(R.id.stat_avg_km_e);
        // Unit labels shown beside the best and worst cost-per-distance values. They are copied
        // from the average labels or set to dashes.
        statBestKmE = rootView.findViewById(R.id.best_km_e);
        statWorstKmE = rootView.findViewById(R.id.worst_km_e);
        statBestKmEr = rootView.findViewById(R.id.best_e_km);
        statWorstKmEr = rootView.findViewById(R.id.worst_e_km);

        // Average value views: consumption, price per unit of each fuel, cost per 100 distance
        // units, and distance per currency unit.
        mediaConsumo1 = rootView.findViewById(R.id.media_consumo1);
        mediaEl1 = rootView.findViewById(R.id.media_el1);
        mediaEl2 = rootView.findViewById(R.id.media_el2);
        mediaEKm = rootView.findViewById(R.id.media_eKm);
        mediaKmE = rootView.findViewById(R.id.media_kmE);

        // Best values for the first fuel. Each figure has a caption view (which includes the
        // brand), a value view and a date view.
        bestRange = rootView.findViewById(R.id.best_range);
        bestKmRange = rootView.findViewById(R.id.best_km_range);
        bestRangeWhen = rootView.findViewById(R.id.best_range_when);
        bestPrice = rootView.findViewById(R.id.best_price);
        bestPriceEl = rootView.findViewById(R.id.best_price_el);
        bestPriceWhen = rootView.findViewById(R.id.best_price_when);
        bestQuantity = rootView.findViewById(R.id.best_quantity);
        bestQuantityL = rootView.findViewById(R.id.best_quantity_l);
        bestQuantityWhen = rootView.findViewById(R.id.best_quantity_when);
        bestTotal = rootView.findViewById(R.id.best_total);
        bestTotalE = rootView.findViewById(R.id.best_total_e);
        bestTotalWhen = rootView.findViewById(R.id.best_total_when);

        // Best single-refuel consumption and cost-per-distance figures.
        bestConsumption = rootView.findViewById(R.id.best_consumption);
        bestKml = rootView.findViewById(R.id.best_kml);
        bestKmLWhen = rootView.findViewById(R.id.best_km_when);
        bestKmE = rootView.findViewById(R.id.best_kme);
        bestKmEWhen = rootView.findViewById(R.id.best_kme_when);
        bestKmEr = rootView.findViewById(R.id.best_ekm);
        bestKmEWhenr = rootView.findViewById(R.id.best_ekm_when);

        // Best price, quantity and total for the second fuel.
        bestPrice2 = rootView.findViewById(R.id.best_price2);
        bestPriceEl2 = rootView.findViewById(R.id.best_price_el2);
        bestPriceWhen2 = rootView.findViewById(R.id.best_price_when2);
        bestQuantity2 = rootView.findViewById(R.id.best_quantity2);
        bestQuantityL2 = rootView.findViewById(R.id.best_quantity_l2);
        bestQuantityWhen2 = rootView.findViewById(R.id.best_quantity_when2);
        bestTotal2 = rootView.findViewById(R.id.best_total2);
        bestTotalE2 = rootView.findViewById(R.id.best_total_e2);
        bestTotalWhen2 = rootView.findViewById(R.id.best_total_when2);

        // Worst values for the first fuel, laid out the same way as the best group.
        worstRange = rootView.findViewById(R.id.worst_range);
        worstKmRange = rootView.findViewById(R.id.worst_km_range);
        worstRangeWhen = rootView.findViewById(R.id.worst_range_when);
        worstPrice = rootView.findViewById(R.id.worst_price);
        worstPriceEl = rootView.findViewById(R.id.worst_price_el);
        worstPriceWhen = rootView.findViewById(R.id.worst_price_when);
        worstQuantity = rootView.findViewById(R.id.worst_quantity);
        worstQuantityL = rootView.findViewById(R.id.worst_quantity_l);
        worstQuantityWhen = rootView.findViewById(R.id.worst_quantity_when);
        worstTotal = rootView.findViewById(R.id.worst_total);
        worstTotalE = rootView.findViewById(R.id.worst_total_e);
        worstTotalWhen = rootView.findViewById(R.id.worst_total_when);

        // Worst single-refuel consumption and cost-per-distance figures.
        worstConsumption = rootView.findViewById(R.id.worst_consumption);
        worstKml = rootView.findViewById(R.id.worst_kml);
        worstKmLWhen = rootView.findViewById(R.id.worst_km_when);
        worstKmE = rootView.findViewById(R.id.worst_kme);
        worstKmEWhen = rootView.findViewById(R.id.worst_kme_when);
        worstKmEr = rootView.findViewById(R.id.worst_ekm);
        worstKmEWhenr = rootView.findViewById(R.id.worst_ekm_when);

        // Worst price, quantity and total for the second fuel.
        worstPrice2 = rootView.findViewById(R.id.worst_price2);
        worstPriceEl2 = rootView.findViewById(R.id.worst_price_el2);
        worstPriceWhen2 = rootView.findViewById(R.id.worst_price_when2);
        worstQuantity2 = rootView.findViewById(R.id.worst_quantity2);
        worstQuantityL2 = rootView.findViewById(R.id.worst_quantity_l2);
        worstQuantityWhen2 = rootView.findViewById(R.id.worst_quantity_when2);
        worstTotal2 = rootView.findViewById(R.id.worst_total2);
        worstTotalE2 = rootView.findViewById(R.id.worst_total_e2);
        worstTotalWhen2 = rootView.findViewById(R.id.worst_total_when2);

        // Cost-card views: running and capital costs, ownership rates, total distance, elapsed
        // time and overall cost.
        totalRunningCosts = rootView.findViewById(R.id.total_running_costs);
        totalRunningKm = rootView.findViewById(R.id.running_km);
        totalRunningDay = rootView.findViewById(R.id.running_day);
        totalCapitalCosts = rootView.findViewById(R.id.total_capital_costs);
        totalDistanceDay = rootView.findViewById(R.id.distance_day);
        totalPurchaseCost = rootView.findViewById(R.id.purchase_cost);
        totalSellingPrice = rootView.findViewById(R.id.selling_price);
        totalOwnershipDay = rootView.findViewById(R.id.ownership_day);
        totalOwnershipYear = rootView.findViewById(R.id.ownership_year);
        totalOwnershipKm = rootView.findViewById(R.id.ownership_km);
        totalDistance = rootView.findViewById(R.id.total_distance);
        totalTime = rootView.findViewById(R.id.total_time);
        totalCost = rootView.findViewById(R.id.total_cost);

        // Section headings. They get the fuel type appended only when a second fuel exists.
        scrittaAverage1 = rootView.findViewById(R.id.scritta_average1);
        scrittaAverage2 = rootView.findViewById(R.id.scritta_average2);
        scrittaBest1 = rootView.findViewById(R.id.scritta_best);
        scrittaBest2 = rootView.findViewById(R.id.scritta_best2);
        scrittaWorst1 = rootView.findViewById(R.id.scritta_worst);
        scrittaWorst2 = rootView.findViewById(R.id.scritta_worst2);

        // Cards and the no-data placeholder whose visibility ricaricaRifornimenti switches.
        card1 = rootView.findViewById(R.id.card1);
        card2 = rootView.findViewById(R.id.card2);
        card3 = rootView.findViewById(R.id.card3);
        card4 = rootView.findViewById(R.id.card4);
        card5 = rootView.findViewById(R.id.card5);
        card6 = rootView.findViewById(R.id.card6);
        card7 = rootView.findViewById(R.id.card7);
        noDati = rootView.findViewById(R.id.no_dati);
        // Share icons, one per card.
        share1 = rootView.findViewById(R.id.share1);
        share2 = rootView.findViewById(R.id.share2);
        share3 = rootView.findViewById(R.id.share3);
        share4 = rootView.findViewById(R.id.share4);
        share5 = rootView.findViewById(R.id.share5);
        share6 = rootView.findViewById(R.id.share6);
        share7 = rootView.findViewById(R.id.share7);

        // Declared final so the anonymous click listeners can capture them. Each is the area drawn
        // into the shared image.
        final LinearLayout linear1 = rootView.findViewById(R.id.linear1);
        final LinearLayout linear2 = rootView.findViewById(R.id.linear2);
        final LinearLayout linear3 = rootView.findViewById(R.id.linear3);
        final LinearLayout linear4 = rootView.findViewById(R.id.linear4);
        final LinearLayout linear5 = rootView.findViewById(R.id.linear5);
        final LinearLayout linear6 = rootView.findViewById(R.id.linear6);
        final LinearLayout linear7 = rootView.findViewById(R.id.linear7);

        // The empty assignment is overwritten at once by the preference read.
        udid = "";
        udid = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext()).getString("veicoloAttivo", "");
        SqlMezzo sMezzo = new SqlMezzo();
        // getMezzo must return a vehicle, because its name is read on the next line without a
        // check.
        dbMezzo = sMezzo.getMezzo(udid);
        // The share title is set here, and rinfresca() sets it again for the active vehicle.
        titolo = String.format(Locale.getDefault(), "%s - %s", context.getResources().getString(R.string.Statistiche), dbMezzo.getNome());

        // Paints linear1 opaque before capture so the bitmap has a solid background: white unless
        // getNumeroTema() returns 1, which selects blue_grey_900. The background is set back to
        // transparent after the share call.
        share1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                // Captures linear1 into a bitmap. The clicked icon is passed in as well.
                Bitmap b = TabAdapter.loadBitmapFromView(linear1, view);
                // Places the captured bitmap into shareView together with the title.
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                // Passes the bitmap, the name "share", a text of the form "<app name> - <vehicle>
                // <Statistiche>", a subject, and the tag "Statistiche1", which differs for each
                // card.
                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche1");
                // Restores the transparent background once the bitmap has been handed over.
                linear1.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Same capture-and-share sequence for linear2, tagged "Statistiche2".
        share2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap b = TabAdapter.loadBitmapFromView(linear2, view);
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche2");

                linear2.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Same capture-and-share sequence for linear3, tagged "Statistiche3".
        share3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap b = TabAdapter.loadBitmapFromView(linear3, view);
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche3");

                linear3.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Same capture-and-share sequence for linear4, tagged "Statistiche4".
        share4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap b = TabAdapter.loadBitmapFromView(linear4, view);
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche4");

                linear4.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Same capture-and-share sequence for linear5, tagged "Statistiche5".
        share5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap b = TabAdapter.loadBitmapFromView(linear5, view);
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche5");

                linear5.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Same capture-and-share sequence for linear6, tagged "Statistiche6".
        share6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap b = TabAdapter.loadBitmapFromView(linear6, view);
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche6");

                linear6.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Same capture-and-share sequence for linear7, tagged "Statistiche7".
        share7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyApplication.getInstance().getNumeroTema() != 1) {
                    linear7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    linear7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
                }
                Bitmap b = TabAdapter.loadBitmapFromView(linear7, view);
                Bitmap bitmap = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), b, titolo);

                TabAdapter.getInstance().shareBitmap(getContext(), bitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", context.getString(R.string.app_name), dbMezzo.getNome(), context.getResources().getString(R.string.Statistiche)), context.getResources().getString(R.string.Statistiche), "Statistiche7");

                linear7.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // The fragment manager attaches this view and then calls onViewCreated with it.
        return rootView;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor. That is why no
     * state arrives here and everything is read from preferences when the view is built.
     */
    public RifStatistiche() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs after onCreateView has bound every field and loaded dbMezzo. This is where the first
     * recalculation happens.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScrollView = view.findViewById(R.id.scrollView);
        // The first fill of all statistics.
        ricaricaRifornimenti();
    }

    /**
     * Re-reads the active vehicle key, reloads the vehicle and rebuilds the share title, then
     * recalculates. A change of vehicle made elsewhere therefore shows up here. It needs context
     * from onCreateView.
     */
    public void rinfresca() {
        udid = "";
        udid = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext()).getString("veicoloAttivo", "");
        SqlMezzo sMezzo = new SqlMezzo();
        dbMezzo = sMezzo.getMezzo(udid);
        titolo = String.format(Locale.getDefault(), "%s - %s", context.getResources().getString(R.string.Statistiche), dbMezzo.getNome());
        ricaricaRifornimenti();
    }

    /**
     * Recomputes and redraws every card in a single pass. Steps: sum maintenance by expense type;
     * sum refuels and find the odometer baseline; write per-period averages; scan the consumption
     * rows for best and worst; then compute ownership costs, total distance and elapsed time. When
     * the distance unit index is 2, distances are divided by 60 throughout.
     */
    private void ricaricaRifornimenti() {

        // Any failure while reading the screen_small resource falls back to SHORT, so df1 is never
        // left unset.
        try {
            if (MyApplication.getInstance().getAppContext().getString(R.string.screen_small).equals("yes")) {
                df1 = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            } else {
                df1 = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            }
        } catch (Exception e) {
            df1 = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        }

        PerCalcoloConsumo perCalcolo;

        // queste20* hold the consumed totals after subtracting the first fill. quante20Primo* and
        // totaleImportoPrimo* hold that first fill's quantity and price for each fuel.
        double queste20LitriConsumati = 0, queste20LitriImporto = 0;
        double queste20LitriConsumati2 = 0, queste20LitriImporto2 = 0;
        double quante20PrimoLitri = 0, totaleImportoPrimo = 0;
        double quante20PrimoLitri2 = 0, totaleImportoPrimo2 = 0;
        // Odometer distance from the first counted refuel to the last one in list order.
        int totaleKm = 0;
        int odoPrimo = 0;
        // Set to 1 once any refuel with tipoRif 2 is seen. It switches every second-fuel branch
        // on.
        int secondoCarburante = 0;
        // Date of the first refuel of each fuel in list order. 0 means none has been seen yet.
        long primoPrimo = 0;
        long primoSecondo = 0;
        // Distance from the baseline odometer to the first first-fuel refuel. It is subtracted
        // from totaleKm when computing average consumption.
        int salvaPrimoKm = 0;
        double totaleSpesaLitri = 0;
        double totaleSpesaImporto = 0;
        double totaleSpesaLitri2 = 0;
        double totaleSpesaImporto2 = 0;
        // Sum of refuel prices excluding the baseline refuel. It feeds the average cost per
        // distance.
        double totalespesa = 0;
        int kmIniziale = 0;
        // primaData and ultimaData span refuels only. The ghost pair spans both maintenance and
        // refuels and starts the ownership period.
        long primaData = 0;
        long ultimaData = 0;
        double totaleManutenzioni = 0, totaleRifornimenti = 0, totaleCapitale = 0;
        long ghostPrimaData = 0;
        long ghostUltimaData = 0;

        integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
        // Two-decimal format for amounts and rates. num2 below uses three decimals for prices per
        // unit and per-distance costs.
        NumberFormat num1 = NumberFormat.getNumberInstance();
        num1.setMinimumFractionDigits(2);
        num1.setMaximumFractionDigits(2);
        NumberFormat num2 = NumberFormat.getNumberInstance();
        num2.setMinimumFractionDigits(3);
        num2.setMaximumFractionDigits(3);

        SqlManutenzione sManutenzione = new SqlManutenzione();
        // Loads the vehicle's maintenance records through SqlManutenzione with the fixed arguments
        // shown.
        ArrayList<DbManutenzione> iManutenzione = sManutenzione.getAllManutenzione(dbMezzo.getTabId(), true, false, "n", null, 0, 0);
        Iterator itrIm = iManutenzione.iterator();
        while (itrIm.hasNext()) {
            DbManutenzione ele = (DbManutenzione) itrIm.next();

            // tipoSpesa 1 is counted as capital cost. Every other value is added to the
            // maintenance total.
            if (ele.getTipoSpesa() == 1) {
                totaleCapitale += ele.getPrezzo();
            } else {
                totaleManutenzioni += ele.getPrezzo();
            }
            // 0 acts as "unset". The first record seeds both bounds, and later records widen them.
            if (ghostPrimaData == 0) {
                ghostPrimaData = ele.getDataManutenzione();
                ghostUltimaData = ele.getDataManutenzione();
            } else {
                if (ele.getDataManutenzione() < ghostPrimaData) {
                    ghostPrimaData = ele.getDataManutenzione();
                }
                if (ele.getDataManutenzione() > ghostUltimaData) {
                    ghostUltimaData = ele.getDataManutenzione();
                }
            }
        }

        ArrayList<DbRif> iLis = new ArrayList<>();

        SqlRif sRif = new SqlRif();
        // iLis and the iRifornimenti field end up as the same list object.
        iRifornimenti = iLis = sRif.getAllRif(dbMezzo.getTabId(), true);
        Iterator itrR = iLis.iterator();

        // Counts the refuels that pass the filter below. A count under 2 makes the screen show
        // only the no-data card.
        int m = 0;
        while (itrR.hasNext()) {
            DbRif ele = (DbRif) itrR.next();

            // Rows with both odometer and quantity at 0 are skipped completely: they count toward
            // no total, date or m.
            if (ele.getOdo() == 0 && ele.getQuantita() == 0) {
                continue;
            }

            // Includes the baseline refuel, unlike totalespesa. It feeds the ownership and running
            // cost totals.
            totaleRifornimenti += ele.getPrezzo();

            // Refuel dates can move the ghost bounds already set by maintenance. For example,
            // maintenance on day 10 and a first refuel on day 3 move ghostPrimaData to day 3.
            if (ghostPrimaData == 0) {
                ghostPrimaData = ele.getDataRif();
                ghostUltimaData = ele.getDataRif();
            } else {
                if (ele.getDataRif() < ghostPrimaData) {
                    ghostPrimaData = ele.getDataRif();
                }
                if (ele.getDataRif() > ghostUltimaData) {
                    ghostUltimaData = ele.getDataRif();
                }
            }

            if (primaData == 0) {
                primaData = ele.getDataRif();
                ultimaData = ele.getDataRif();
            } else {
                if (ele.getDataRif() < primaData) {
                    primaData = ele.getDataRif();
                }
                if (ele.getDataRif() > ultimaData) {
                    ultimaData = ele.getDataRif();
                }
            }

            // The first counted row sets the odometer baseline. Its price is left out of
            // totalespesa, so cost per distance uses only refuels after the baseline reading.
            if (m == 0) {
                odoPrimo = ele.getOdo();
                kmIniziale = ele.getOdo();
            } else {
                totalespesa += ele.getPrezzo();
            }
            m++;

            // Overwritten on every row, so it ends as the odometer of the last row in list order
            // minus the baseline. For example, a first reading of 10,000 and a last of 12,500 give
            // 2,500.
            totaleKm = ele.getOdo() - kmIniziale;

            // tipoRif 2 marks the second fuel. Any other value is treated as the first fuel in
            // this loop.
            if (ele.getTipoRif() == 2) {
                // Only the earliest second-fuel fill in list order is remembered, for later
                // subtraction.
                if (primoSecondo == 0) {
                    primoSecondo = ele.getDataRif();
                    quante20PrimoLitri2 = ele.getQuantita();
                    totaleImportoPrimo2 = ele.getPrezzo();
                }
                totaleSpesaLitri2 += ele.getQuantita();
                totaleSpesaImporto2 += ele.getPrezzo();
                secondoCarburante = 1;
            } else {
                // The first first-fuel fill is remembered for subtraction. salvaPrimoKm is 0 when
                // this fill is also the baseline row.
                if (primoPrimo == 0) {
                    primoPrimo = ele.getDataRif();
                    quante20PrimoLitri = ele.getQuantita();
                    totaleImportoPrimo = ele.getPrezzo();
                    salvaPrimoKm = ele.getOdo() - kmIniziale;
                }
                ele.getDataRif().longValue();
                // These sums include the first fill. Only the per-period and consumption figures
                // subtract it later.
                totaleSpesaLitri += ele.getQuantita();
                totaleSpesaImporto += ele.getPrezzo();
            }
        }

        // Add the distance between the purchase and the first refuel
        if (dbMezzo.getOdoAcquisto() > 0) {
            // Only readings above the purchase odometer and less than 1400 above it extend
            // totaleKm. For example, purchase 5,000 and first 5,800 add 800, while a first reading
            // of 7,000 adds nothing.
            if ((odoPrimo > dbMezzo.getOdoAcquisto()) && (odoPrimo - 1400 < dbMezzo.getOdoAcquisto())) {
                totaleKm += (odoPrimo - dbMezzo.getOdoAcquisto());
            }
        }

        // With 0 or 1 counted refuels there is no distance to average over. The cards are hidden
        // and the method returns before writing any text, so the hidden cards keep their previous
        // values.
        if (m < 2) {
            noDati.setVisibility(View.VISIBLE);
            card1.setVisibility(View.GONE);
            card2.setVisibility(View.GONE);
            card3.setVisibility(View.GONE);
            card4.setVisibility(View.GONE);
            card5.setVisibility(View.GONE);
            card6.setVisibility(View.GONE);
            card7.setVisibility(View.GONE);
            return;
        }

        // From here on at least two refuels exist, so every card starts visible.
        linearPrimaCard.setVisibility(View.VISIBLE);
        noDati.setVisibility(View.GONE);
        card1.setVisibility(View.VISIBLE);
        card2.setVisibility(View.VISIBLE);
        card3.setVisibility(View.VISIBLE);
        card4.setVisibility(View.VISIBLE);
        card5.setVisibility(View.VISIBLE);
        card6.setVisibility(View.VISIBLE);
        card7.setVisibility(View.VISIBLE);

        // With a second fuel, each heading gets the fuel_types entry selected by getAlimentazione1
        // or getAlimentazione2, and the second-fuel unit and currency labels are filled.
        if (secondoCarburante != 0) {

            scrittaAverage1.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.average), context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()]));
            scrittaAverage2.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.average), context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]));

            scrittaBest1.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.best), context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()]));
            scrittaBest2.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.best), context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]));

            scrittaWorst1.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.worst), context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()]));
            scrittaWorst2.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.worst), context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]));

            statAvgLitri2.setText(String.format(Locale.getDefault(), "%s", context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm2()]));
            statAvgImporto2.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.importo), TabAdapter.getInstance().getSimboloCurrency()));
            statAvgEL2.setText(String.format(Locale.getDefault(), "%s/%s", TabAdapter.getInstance().getSimboloCurrency(), context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm2()]));


        } else {
            // With one fuel, the headings are plain and cards 2, 4 and 6 are hidden.
            scrittaAverage1.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.average)));

            scrittaBest1.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.best)));

            scrittaWorst1.setText(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.worst)));

            card2.setVisibility(View.GONE);
            card4.setVisibility(View.GONE);
            card6.setVisibility(View.GONE);
        }

        // Unit labels are array entries indexed by the vehicle's getUm1 and getUnitaDistanza
        // values.
        statAvgLitri.setText(String.format(Locale.getDefault(), "%s", context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]));
        statAvgKm.setText(context.getResources().getStringArray(R.array.distance_unit)[dbMezzo.getUnitaDistanza()]);

        // Called with zero quantities only to get the consumption unit description used as a
        // label.
        perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, 0, 0, 0, 1);
        statAvgKmL.setText(perCalcolo.getSoloDescrizione());
        statAvgEL.setText(String.format(Locale.getDefault(), "%s/%s", TabAdapter.getInstance().getSimboloCurrency(), context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()]));
        statAvgEKm.setText(String.format(Locale.getDefault(), "%s/100%s", TabAdapter.getInstance().getSimboloCurrency(), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));
        statAvgKmE.setText(String.format(Locale.getDefault(), "%s/%s", context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()], TabAdapter.getInstance().getSimboloCurrency()));

        statAvgImporto.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.importo), TabAdapter.getInstance().getSimboloCurrency()));

        // The period ends now, or on the sale date when that is set and larger than 1000000.
        long dataVenditaPerStat = System.currentTimeMillis();
        if (dbMezzo.getDataVendita() != 0 && dbMezzo.getDataVendita() > 1000000) {
            dataVenditaPerStat = dbMezzo.getDataVendita();
        }
        // The span starts at the first first-fuel refuel. If every counted refuel is tipoRif 2,
        // primoPrimo stays 0 and the span runs from the epoch.
        long differenza = dataVenditaPerStat - primoPrimo;
        // Integer division truncates to whole days. For example, 36 hours gives 1.
        long totaleGiorni = differenza / (1000 * 60 * 60 * 24);


        // The clamp to 1 keeps the per-day divisions below finite when both dates fall on the same
        // day.
        if (totaleGiorni < 1) {
            totaleGiorni = 1;
        }
        // The first fill is subtracted. For example, 500 litres bought, 40 of them at the first
        // fill, over 100 days gives 4.60 per day, 32.20 per week, 138.00 per month and 1,679 per
        // year.
        queste20LitriConsumati = totaleSpesaLitri - quante20PrimoLitri;
        double litriAlGiorno = queste20LitriConsumati / (double) totaleGiorni;
        double litriSettimana = litriAlGiorno * 7;
        double litriAlMese = litriAlGiorno * 30;
        double litriAllAnno = litriAlGiorno * 365;
        statAvgLitriDay.setText(String.format(Locale.getDefault(), "%s", num1.format(litriAlGiorno)));
        statAvgLitriWeek.setText(String.format(Locale.getDefault(), "%s", num1.format(litriSettimana)));
        statAvgLitriMonth.setText(String.format(Locale.getDefault(), "%s", num1.format(litriAlMese)));
        statAvgLitriYear.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(litriAllAnno)));

        // Second-fuel litres are divided by the same totaleGiorni, which is measured from the
        // first first-fuel refuel.
        if (secondoCarburante != 0) {
            queste20LitriConsumati2 = totaleSpesaLitri2 - quante20PrimoLitri2;
            double litriAlGiorno2 = queste20LitriConsumati2 / (double) totaleGiorni;
            double litriSettimana2 = litriAlGiorno2 * 7;
            double litriAlMese2 = litriAlGiorno2 * 30;
            double litriAllAnno2 = litriAlGiorno2 * 365;
            statAvgLitriDay2.setText(String.format(Locale.getDefault(), "%s", num1.format(litriAlGiorno2)));
            statAvgLitriWeek2.setText(String.format(Locale.getDefault(), "%s", num1.format(litriSettimana2)));
            statAvgLitriMonth2.setText(String.format(Locale.getDefault(), "%s", num1.format(litriAlMese2)));
            statAvgLitriYear2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(litriAllAnno2)));
        }

        // Money follows the same pattern: the first fill's price is subtracted before dividing by
        // the days.
        queste20LitriImporto = totaleSpesaImporto - totaleImportoPrimo;
        double importoAlGiorno = queste20LitriImporto / (double) totaleGiorni;
        double importoSettimana = importoAlGiorno * 7;
        double importoAlMese = importoAlGiorno * 30;
        double importoAllAnno = importoAlGiorno * 365;
        statAvgImportoDay.setText(String.format(Locale.getDefault(), "%s", num1.format(importoAlGiorno)));
        statAvgImportoWeek.setText(String.format(Locale.getDefault(), "%s", num1.format(importoSettimana)));
        statAvgImportoMonth.setText(String.format(Locale.getDefault(), "%s", num1.format(importoAlMese)));
        statAvgImportoYear.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(importoAllAnno)));

        if (secondoCarburante != 0) {
            queste20LitriImporto2 = totaleSpesaImporto2 - totaleImportoPrimo2;
            double importoAlGiorno2 = queste20LitriImporto2 / (double) totaleGiorni;
            double importoSettimana2 = importoAlGiorno2 * 7;
            double importoAlMese2 = importoAlGiorno2 * 30;
            double importoAllAnno2 = importoAlGiorno2 * 365;
            statAvgImportoDay2.setText(String.format(Locale.getDefault(), "%s", num1.format(importoAlGiorno2)));
            statAvgImportoWeek2.setText(String.format(Locale.getDefault(), "%s", num1.format(importoSettimana2)));
            statAvgImportoMonth2.setText(String.format(Locale.getDefault(), "%s", num1.format(importoAlMese2)));
            statAvgImportoYear2.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(importoAllAnno2)));
        }

        // Debug output to standard out.
        System.out.println(String.format(Locale.getDefault(), "STAT 1 totaleKm %d totaleGiorni %d", totaleKm, totaleGiorni));

        // When the distance unit index is 2, the odometer span is divided by 60 before the
        // per-period averages are taken.
        double totaleKmAux = totaleKm;
        if (dbMezzo.getUnitaDistanza() == 2) {
            totaleKmAux = totaleKm / (double) 60;
        }
        // For example, 2,500 over 100 days gives 25.00 per day, 175.00 per week, 750.00 per month
        // and 9,125 per year.
        double totaleKmGiorno = totaleKmAux / (double) totaleGiorni;
        double totaleKmSettimana = totaleKmGiorno * 7;
        double totaleKmMese = totaleKmGiorno * 30;
        double totaleKmAnno = totaleKmGiorno * 365;
        statAvgKmDay.setText(String.format(Locale.getDefault(), "%s", num1.format(totaleKmGiorno)));
        statAvgKmWeek.setText(String.format(Locale.getDefault(), "%s", num1.format(totaleKmSettimana)));
        statAvgKmMonth.setText(String.format(Locale.getDefault(), "%s", num1.format(totaleKmMese)));
        statAvgKmYear.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(totaleKmAnno)));

        System.out.println("aaaaabbb perCalcolo " + totaleKm);
        System.out.println("aaaaabbb perCalcoloNuovo " + salvaPrimoKm);
        // Consumption uses litres after the first fill and distance from the first first-fuel
        // refuel. For example, 460 litres over 2,500 − 0 distance is passed to calcolaConsumo,
        // which returns the value in the vehicle's unit.
        perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, queste20LitriConsumati, totaleKm - salvaPrimoKm, 0, 1);

        System.out.println("aaaaabbb velMediaConsumo " + perCalcolo.getRisultato());
        mediaConsumo1.setText(String.format(Locale.getDefault(), "%s", num1.format(perCalcolo.getRisultato())));
        // Average price per unit includes the first fill in both amount and litres. For example,
        // 800 over 500 gives 1.600.
        mediaEl1.setText(String.format(Locale.getDefault(), "%s", num2.format(totaleSpesaImporto / totaleSpesaLitri)));
        if (secondoCarburante != 0) {
            mediaEl2.setText(String.format(Locale.getDefault(), "%s", num2.format(totaleSpesaImporto2 / totaleSpesaLitri2)));
        }

        // Recomputed the same way as above.
        totaleKmAux = totaleKm;
        if (dbMezzo.getUnitaDistanza() == 2) {
            totaleKmAux = totaleKm / (double) 60;
        }

        // totalespesa excludes the baseline refuel. For example, 300 over 2,500 gives 12.000 per
        // 100 and 8.333 distance units per currency unit.
        double mediaEuro100Km = (totalespesa / totaleKmAux) * 100;
        double mediaKmEuro = totaleKmAux / totalespesa;
        mediaEKm.setText(String.format(Locale.getDefault(), "%s", num2.format(mediaEuro100Km)));
        mediaKmE.setText(String.format(Locale.getDefault(), "%s", num2.format(mediaKmEuro)));

        System.out.println("Totalesp = " + totalespesa);
        System.out.println("TotaleKm = " + totaleKm);

        // Each date starts as now. It is shown only when the matching found flag below has been
        // set.
        Date maxAutonomiaData = new Date();
        Date minPrezzoNormalData = new Date(), minPrezzoNormalData2 = new Date();
        Date maxQuantitaData = new Date(), maxQuantitaData2 = new Date();
        Date maxTotalData = new Date(), maxTotalData2 = new Date();
        Date maxKmLData = new Date();
        Date maxKmEuro100VeicoloData = new Date();

        Date minAutonomiaData = new Date();
        Date maxPrezzoNormalData = new Date(), maxPrezzoNormalData2 = new Date();
        Date minQuantitaData = new Date(), minQuantitaData2 = new Date();
        Date minTotalData = new Date(), minTotalData2 = new Date();
        Date minKmLData = new Date();
        Date minKmEuro100VeicoloData = new Date();

        // Minimums start at large values and maximums at 0, so the first qualifying row replaces
        // them. The found flags tell a real result apart from an untouched start value.
        double minKmEuro100VeicoloAux = 9.9999999999999E11, maxKmEuro100VeicoloAux = 0, minKmEuroVeicolo = 9.9999999999999E11, maxKmEuroVeicolo = 0;
        double maxKmL = 0;
        double minKmL = 9.9999999999999E11;
        long maxAutonomia = 0;
        long minAutonomia = 999999999;
        double maxTotal = 0, maxTotal2 = 0;
        double minPrezzoNormal = 9.9999999999999E11, minPrezzoNormal2 = 9.9999999999999E11;
        double maxQuantita = 0, maxQuantita2 = 0;
        double maxPrezzoNormal = 0, maxPrezzoNormal2 = 0;
        double minQuantita = 9.9999999999999E11, minQuantita2 = 9.9999999999999E11;
        double minTotal = 9.9999999999999E11, minTotal2 = 9.9999999999999E11;
        // Tank amount and distance of the best (1) and worst (2) consumption rows, passed to
        // calcolaConsumo after the loop.
        double massaLitri1 = 0, massaLitri2 = 0;
        int salvaDistanza = 0, salvaDistanza2 = 0;
        int maxAutonomiaTrovata = 0, minAutonomiaTrovata = 0, maxTotalTrovato = 0, minTotalTrovato = 0, minPrezzoNormalTrovato = 0, maxQuantitaTrovata = 0, minQuantitaTrovato = 0, maxPrezzoNormalTrovato = 0, maxTotalTrovato2 = 0, minTotalTrovato2 = 0, minPrezzoNormalTrovato2 = 0, maxPrezzoNormalTrovato2 = 0, maxQuantitaTrovata2 = 0, minQuantitaTrovato2 = 0;
        // marcaPrecedente carries the brand of the previous row, which the range records are
        // credited to. The other marca strings label each best or worst caption.
        String marcaPrecedente = "";
        String marcaAutonomiaMin2 = "";
        String marcaAutonomiaMin = "";
        String marcaTotale = "";
        String marcaPrezzo = "";
        String marcaQuantita = "";
        String marcaPrezzoMax = "";
        String marcaQuantitaMin = "";
        String marcaTotaleMin = "";
        String marcaPrezzoMin = "";
        // Counts full first-fuel rows with positive distance. When it is 0, every consumption and
        // cost-per-distance result is shown as dashes.
        int valoriDaCalcolare = 0;

        // Rows are scanned in the order getArrayConsumo returns them. Strict comparisons mean that
        // on a tie the earlier row keeps the record.
        iConsumi = sRif.getArrayConsumo(1, dbMezzo.getTabId());
        Iterator itrC = iConsumi.iterator();
        while (itrC.hasNext()) {
            DbConsumo ele = (DbConsumo) itrC.next();

            // StringUtils.abbreviate cuts brands longer than 15 characters to 15, including its
            // "..." marker.
            if (ele.getMarca() != null) {
                ele.setMarca(StringUtils.abbreviate(ele.getMarca(), 15));
            }

            // In this loop tipoRif below 2 counts as the first fuel, and anything else as the
            // second.
            if (ele.getTipoRif() < 2) {
                if (ele.getQuantita() > maxQuantita) {
                    maxQuantita = ele.getQuantita();
                    maxQuantitaData = ele.getDataRif();
                    marcaQuantita = ele.getMarca();
                    maxQuantitaTrovata = 1;
                }
                if (ele.getImporto() > maxTotal) {
                    maxTotal = ele.getImporto();
                    maxTotalData = ele.getDataRif();
                    marcaTotale = ele.getMarca();
                    maxTotalTrovato = 1;
                }
            } else {
                if (ele.getQuantita() > maxQuantita2) {
                    maxQuantita2 = ele.getQuantita();
                    maxQuantitaData2 = ele.getDataRif();
                    maxQuantitaTrovata2 = 1;
                }
                if (ele.getImporto() > maxTotal2) {
                    maxTotal2 = ele.getImporto();
                    maxTotalData2 = ele.getDataRif();
                    maxTotalTrovato2 = 1;
                }
            }
            // Computed for every row before the distance filter, so rows without distance still
            // count toward the price, quantity and total extremes.
            double calcolaPrezzo = ele.getImporto() / ele.getQuantita();
            if (ele.getTipoRif() < 2) {
                if (calcolaPrezzo < minPrezzoNormal) {
                    minPrezzoNormalData = ele.getDataRif();
                    marcaPrezzoMin = ele.getMarca();
                    minPrezzoNormal = calcolaPrezzo;
                    minPrezzoNormalTrovato = 1;
                }

                if (calcolaPrezzo > maxPrezzoNormal) {
                    maxPrezzoNormalData = ele.getDataRif();
                    marcaPrezzoMax = ele.getMarca();
                    maxPrezzoNormal = calcolaPrezzo;
                    maxPrezzoNormalTrovato = 1;
                }

                // Zero-quantity first-fuel rows cannot become the smallest quantity.
                if ((ele.getQuantita() > 0) && (ele.getQuantita() < minQuantita)) {
                    minQuantita = ele.getQuantita();
                    minQuantitaData = ele.getDataRif();
                    marcaQuantitaMin = ele.getMarca();
                    minQuantitaTrovato = 1;
                }
                if (ele.getImporto() < minTotal) {
                    minTotal = ele.getImporto();
                    minTotalData = ele.getDataRif();
                    marcaTotaleMin = ele.getMarca();
                    minTotalTrovato = 1;
                }
            } else {
                if (calcolaPrezzo < minPrezzoNormal2) {
                    minPrezzoNormalData2 = ele.getDataRif();
                    minPrezzoNormal2 = calcolaPrezzo;
                    minPrezzoNormalTrovato2 = 1;
                }

                if (calcolaPrezzo > maxPrezzoNormal2) {
                    maxPrezzoNormalData2 = ele.getDataRif();
                    maxPrezzoNormal2 = calcolaPrezzo;
                    maxPrezzoNormalTrovato2 = 1;
                }

                if (ele.getQuantita() < minQuantita2) {
                    minQuantita2 = ele.getQuantita();
                    minQuantitaData2 = ele.getDataRif();
                    minQuantitaTrovato2 = 1;
                }
                if (ele.getImporto() < minTotal2) {
                    minTotal2 = ele.getImporto();
                    minTotalData2 = ele.getDataRif();
                    minTotalTrovato2 = 1;
                }
            }


            // Rows with no effective distance stop here, after the price and quantity checks.
            // Their brand is still remembered for the next row's range.
            if (ele.getDistanzaEffettiva() == 0) {
                marcaPrecedente = ele.getMarca();
                continue;
            }

            // Only full fills (parziale 0) of the first fuel with positive distance count toward
            // consumption and cost per distance.
            if ((ele.getParziale() == 0) && ele.getTipoRif() < 2 && ele.getDistanza() > 0) {
                valoriDaCalcolare++;

                // Best means the highest distance per serbatoio unit and worst the lowest. The
                // row's serbatoio and distance are kept so calcolaConsumo can express the result
                // in the vehicle's unit.
                if ((ele.getDistanza() / ele.getSerbatoio()) > maxKmL) {
                    maxKmL = ele.getDistanza() / ele.getSerbatoio();
                    maxKmLData = ele.getDataRif();
                    massaLitri1 = ele.getSerbatoio();
                    salvaDistanza = ele.getDistanza();
                }
                if ((ele.getDistanza() / ele.getSerbatoio()) < minKmL) {
                    minKmL = ele.getDistanza() / ele.getSerbatoio();
                    minKmLData = ele.getDataRif();
                    massaLitri2 = ele.getSerbatoio();
                    salvaDistanza2 = ele.getDistanza();
                }

                // Also stores the inverse per 100. For example, distance 600 over amount 60 gives
                // 10 per currency unit and 10.00 per 100.
                if ((ele.getDistanza() / ele.getImporto()) > maxKmEuroVeicolo) {
                    maxKmEuroVeicolo = ele.getDistanza() / ele.getImporto();
                    maxKmEuro100VeicoloAux = (ele.getImporto() / ele.getDistanza()) * 100;
                    maxKmEuro100VeicoloData = ele.getDataRif();
                }
                if ((ele.getDistanza() / ele.getImporto()) < minKmEuroVeicolo) {
                    minKmEuroVeicolo = ele.getDistanza() / ele.getImporto();
                    minKmEuro100VeicoloAux = (ele.getImporto() / ele.getDistanza()) * 100;
                    minKmEuro100VeicoloData = ele.getDataRif();
                }
            }

            // The range is distanzaEffettiva minus distanzaCarburante2, checked only for
            // first-fuel rows. It is credited to the previous row's brand.
            if (ele.getTipoRif() < 2)
            {
                if ((ele.getDistanzaEffettiva() - ele.getDistanzaCarburante2()) > maxAutonomia) {
                    maxAutonomia = ele.getDistanzaEffettiva() - ele.getDistanzaCarburante2();
                    maxAutonomiaData = ele.getDataRif();
                    marcaAutonomiaMin2 = marcaPrecedente;
                    maxAutonomiaTrovata = 1;
                }
                if ((ele.getDistanzaEffettiva() - ele.getDistanzaCarburante2()) < minAutonomia) {
                    minAutonomia = ele.getDistanzaEffettiva() - ele.getDistanzaCarburante2();
                    minAutonomiaData = ele.getDataRif();
                    marcaAutonomiaMin = marcaPrecedente;
                    minAutonomiaTrovata = 1;
                }
            }

            // Updated after each row with distance, so the next row's range is credited to this
            // brand.
            marcaPrecedente = ele.getMarca();
        }

        // For unit index 2, the range is divided by 60 and shown with two decimals. Otherwise it
        // is an integer.
        if (maxAutonomiaTrovata != 0) {
            if (dbMezzo.getUnitaDistanza() == 2) {
                bestKmRange.setText(String.format(Locale.getDefault(), "%s", num1.format(maxAutonomia / (double) 60)));
            } else {
                bestKmRange.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(maxAutonomia)));
            }

            bestRangeWhen.setText(df1.format(maxAutonomiaData));
        } else {
            bestKmRange.setText("---");
            bestRangeWhen.setText("");
        }
        // Each best value shows "---" and an empty date when no row set its flag.
        if (maxTotalTrovato != 0) {
            bestTotalE.setText(String.format(Locale.getDefault(), "%s", num1.format(maxTotal)));
            bestTotalWhen.setText(df1.format(maxTotalData));
        } else {
            bestTotalE.setText("---");
            bestTotalWhen.setText("");
        }

        if (minPrezzoNormalTrovato != 0) {
            bestPriceEl.setText(String.format(Locale.getDefault(), "%s", num2.format(minPrezzoNormal)));
            bestPriceWhen.setText(df1.format(minPrezzoNormalData));
        } else {
            bestPriceEl.setText("---");
            bestPriceWhen.setText("");
        }

        if (maxQuantitaTrovata != 0) {
            bestQuantityL.setText(String.format(Locale.getDefault(), "%s", num1.format(maxQuantita)));
            bestQuantityWhen.setText(df1.format(maxQuantitaData));
        } else {
            bestQuantityL.setText("---");
            bestQuantityWhen.setText("");
        }

        // Second-fuel best values are written only when a second fuel exists; otherwise those
        // views keep their earlier text.
        if (secondoCarburante != 0) {

            if (maxTotalTrovato2 != 0) {
                bestTotalE2.setText(String.format(Locale.getDefault(), "%s", num1.format(maxTotal2)));
                bestTotalWhen2.setText(df1.format(maxTotalData2));
            } else {
                bestTotalE2.setText("---");
                bestTotalWhen2.setText("");
            }

            if (minPrezzoNormalTrovato2 != 0) {
                bestPriceEl2.setText(String.format(Locale.getDefault(), "%s", num2.format(minPrezzoNormal2)));
                bestPriceWhen2.setText(df1.format(minPrezzoNormalData2));
            } else {
                bestPriceEl2.setText("---");
                bestPriceWhen2.setText("");
            }

            if (maxQuantitaTrovata2 != 0) {
                bestQuantityL2.setText(String.format(Locale.getDefault(), "%s", num1.format(maxQuantita2)));
                bestQuantityWhen2.setText(df1.format(maxQuantitaData2));
            } else {
                bestQuantityL2.setText("---");
                bestQuantityWhen2.setText("");
            }

        }

        // Converts the best row's stored tank amount and distance into the vehicle's consumption
        // unit.
        if (valoriDaCalcolare > 0) {
            perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, massaLitri1, salvaDistanza, 0, 1);
            bestKml.setText(String.format(Locale.getDefault(), "%s", num1.format(perCalcolo.getRisultato())));
            bestKmLWhen.setText(df1.format(maxKmLData));

            // For unit index 2, distance per currency unit is divided by 60 and cost per 100 is
            // multiplied by 60.
            if (dbMezzo.getUnitaDistanza() == 2) {
                bestKmE.setText(String.format(Locale.getDefault(), "%s", num1.format(maxKmEuroVeicolo / (double) 60)));
                bestKmEr.setText(String.format(Locale.getDefault(), "%s", num1.format(maxKmEuro100VeicoloAux * 60)));
            } else {
                bestKmE.setText(String.format(Locale.getDefault(), "%s", num1.format(maxKmEuroVeicolo)));
                bestKmEr.setText(String.format(Locale.getDefault(), "%s", num1.format(maxKmEuro100VeicoloAux)));
            }

            // Both date views show one date, because a single row provides both the per-unit and
            // the per-100 figure.
            bestKmEWhen.setText(df1.format(maxKmEuro100VeicoloData));
            bestKmEWhenr.setText(df1.format(maxKmEuro100VeicoloData));

            // Copies the average cost-per-distance unit labels beside the best values.
            statBestKmE.setText(String.format(Locale.getDefault(), "%s", statAvgKmE.getText().toString()));
            statBestKmEr.setText(String.format(Locale.getDefault(), "%s", statAvgEKm.getText().toString()));

        } else {
            // No qualifying row: every best consumption and cost-per-distance view shows dashes.
            bestKml.setText("---");
            bestKmLWhen.setText("---");

            bestKmE.setText("---");
            bestKmEWhen.setText("---");
            bestKmEr.setText("---");
            bestKmEWhenr.setText("---");

            statBestKmE.setText("---");
            statBestKmEr.setText("---");
        }

        // Captions append the brand of the record row. The brand is empty when no row was found or
        // the row had none.
        bestRange.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.range), marcaAutonomiaMin2));
        bestTotal.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.total), marcaTotale));
        bestPrice.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.price), marcaPrezzoMin));
        bestQuantity.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.quantita), marcaQuantita));
        // The consumption caption reuses the unit description set in the averages card.
        bestConsumption.setText(String.format(Locale.getDefault(), "%s", statAvgKmL.getText().toString()));

        // Worst range uses the same unit-2 division by 60 as the best range.
        if (minAutonomiaTrovata != 0) {

            if (dbMezzo.getUnitaDistanza() == 2) {
                worstKmRange.setText(String.format(Locale.getDefault(), "%s", num1.format(minAutonomia / (double) 60)));
            } else {
                worstKmRange.setText(String.format(Locale.getDefault(), "%s", integerFormat.format(minAutonomia)));
            }
            worstRangeWhen.setText(df1.format(minAutonomiaData));
        } else {
            worstKmRange.setText("---");
            worstRangeWhen.setText("");
        }
        if (minTotalTrovato != 0) {
            worstTotalE.setText(String.format(Locale.getDefault(), "%s", num1.format(minTotal)));
            worstTotalWhen.setText(df1.format(minTotalData));
        } else {
            worstTotalE.setText("---");
            worstTotalWhen.setText("");
        }
        if (maxPrezzoNormalTrovato != 0) {
            worstPriceEl.setText(String.format(Locale.getDefault(), "%s", num2.format(maxPrezzoNormal)));
            worstPriceWhen.setText(df1.format(maxPrezzoNormalData));
        } else {
            worstPriceEl.setText("---");
            worstPriceWhen.setText("");
        }

        if (minQuantitaTrovato != 0) {
            worstQuantityL.setText(String.format(Locale.getDefault(), "%s", num1.format(minQuantita)));
            worstQuantityWhen.setText(df1.format(minQuantitaData));
        } else {
            worstQuantityL.setText("---");
            worstQuantityWhen.setText("");
        }

        // Converts the worst row's stored tank amount and distance in the same way as the best
        // row.
        if (valoriDaCalcolare > 0) {
            perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, massaLitri2, salvaDistanza2, 0, 1);

            worstKml.setText(String.format(Locale.getDefault(), "%s", num1.format(perCalcolo.getRisultato())));
            worstKmLWhen.setText(df1.format(minKmLData));

            if (dbMezzo.getUnitaDistanza() == 2) {
                worstKmE.setText(String.format(Locale.getDefault(), "%s", num1.format(minKmEuroVeicolo / (double) 60)));
                worstKmEr.setText(String.format(Locale.getDefault(), "%s", num1.format(minKmEuro100VeicoloAux * 60)));
            } else {
                worstKmE.setText(String.format(Locale.getDefault(), "%s", num1.format(minKmEuroVeicolo)));
                worstKmEr.setText(String.format(Locale.getDefault(), "%s", num1.format(minKmEuro100VeicoloAux)));
            }

            worstKmEWhen.setText(df1.format(minKmEuro100VeicoloData));
            worstKmEWhenr.setText(df1.format(minKmEuro100VeicoloData));

            statWorstKmE.setText(String.format(Locale.getDefault(), "%s", statAvgKmE.getText().toString()));
            // Copies the label already placed in statBestKmEr.
            statWorstKmEr.setText(String.format(Locale.getDefault(), "%s", statBestKmEr.getText().toString()));

        } else {
            worstKml.setText("---");
            worstKmLWhen.setText("---");

            worstQuantityL.setText("---");
            worstQuantityWhen.setText("---");

            worstKmRange.setText("---");
            worstRangeWhen.setText("---");

            worstKmE.setText("---");
            worstKmEWhen.setText("---");
            worstKmEr.setText("---");
            worstKmEWhenr.setText("---");

            statWorstKmE.setText("---");
            statWorstKmEr.setText("---");
        }

        // Second-fuel worst values are written only when a second fuel exists.
        if (secondoCarburante != 0) {
            if (minTotalTrovato2 != 0) {
                worstTotalE2.setText(String.format(Locale.getDefault(), "%s", num1.format(minTotal2)));
                worstTotalWhen2.setText(df1.format(minTotalData2));
            } else {
                worstTotalE2.setText("---");
                worstTotalWhen2.setText("");
            }
            if (maxPrezzoNormalTrovato2 != 0) {
                worstPriceEl2.setText(String.format(Locale.getDefault(), "%s", num2.format(maxPrezzoNormal2)));
                worstPriceWhen2.setText(df1.format(maxPrezzoNormalData2));
            } else {
                worstPriceEl2.setText("---");
                worstPriceWhen2.setText("");
            }
            // The smallest second-fuel quantity is shown only when a first-fuel consumption row
            // also qualified.
            if (valoriDaCalcolare > 0 && minQuantitaTrovato2 != 0) {
                worstQuantityL2.setText(String.format(Locale.getDefault(), "%s", num1.format(minQuantita2)));
                worstQuantityWhen2.setText(df1.format(minQuantitaData2));
            } else {
                worstQuantityL2.setText("---");
                worstQuantityWhen2.setText("---");
            }

        }

        // Worst captions pair each label with the brand of the row that set the record.
        worstRange.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.range), marcaAutonomiaMin));
        worstTotal.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.total), marcaTotaleMin));
        worstPrice.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.price), marcaPrezzoMax));
        worstQuantity.setText(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.quantita), marcaQuantitaMin));
        worstConsumption.setText(String.format(Locale.getDefault(), "%s", statAvgKmL.getText().toString()));

        // Cost-card labels are looked up in rootView on each pass instead of being kept in fields.
        TextView scrittaTotale = rootView.findViewById(R.id.scritta_totale);
        TextView spesoPerKm = rootView.findViewById(R.id.running_cost_dist_label);

        TextView acquistoPerKm = rootView.findViewById(R.id.ownership_cost_dist_label);

        scrittaTotale.setText(context.getString(R.string.total).toUpperCase());
        // The format strings take the distance unit abbreviation as their only argument.
        spesoPerKm.setText(String.format(Locale.getDefault(), context.getString(R.string.running_cost_per_distance), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));
        acquistoPerKm.setText(String.format(Locale.getDefault(), context.getString(R.string.ownership_cost_per_distance), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));

        LinearLayout riga_purch_cost = rootView.findViewById(R.id.riga_purch_cost);
        LinearLayout riga_sell_price = rootView.findViewById(R.id.riga_sell_price);
        LinearLayout riga_ownership_year = rootView.findViewById(R.id.riga_ownership_year);
        LinearLayout riga_ownership_total = rootView.findViewById(R.id.riga_ownership_total);
        LinearLayout riga_ownership_day = rootView.findViewById(R.id.riga_ownership_day);
        LinearLayout riga_ownership_dist = rootView.findViewById(R.id.riga_ownership_dist);

        // The ownership period ends on the sale date when it is non-zero, otherwise now. There is
        // no 1000000 threshold here, unlike the earlier period.
        Calendar calendario = Calendar.getInstance();

        if (dbMezzo.getDataVendita() != 0) {
            calendario.setTimeInMillis(dbMezzo.getDataVendita());
        } else {
            calendario.setTimeInMillis(System.currentTimeMillis());
        }
        // Starts at the earliest maintenance or refuel date, not at the first fuel refuel used for
        // totaleGiorni.
        differenza = calendario.getTimeInMillis() - ghostPrimaData;

        // toDays truncates, and the result is clamped to 1 so the per-day divisions stay finite.
        long giorni = TimeUnit.MILLISECONDS.toDays(differenza);
        if (giorni < 1) {
            giorni = 1;
        }

        // Value lost (purchase minus current value) plus every maintenance, refuel and capital
        // cost. For example, 20,000 − 14,000 + 1,000 + 3,000 + 500 gives 10,500.
        double totalespesa_senzaacquisto = dbMezzo.getValore() - dbMezzo.getValoreAttuale() + totaleManutenzioni + totaleRifornimenti + totaleCapitale;

        // From here on totaleKm holds the rounded unit-2 value. Every later per-distance figure
        // and the distance per day use it.
        if (dbMezzo.getUnitaDistanza() == 2) {
            totaleKm = (int) Math.round(totaleKm / (double) 60);
        }

        // Without a purchase value, the ownership rows are hidden and totalCost is not updated in
        // this pass.
        if (dbMezzo.getValore() == 0) {

            riga_purch_cost.setVisibility(View.GONE);
            riga_sell_price.setVisibility(View.GONE);
            riga_ownership_day.setVisibility(View.GONE);
            riga_ownership_dist.setVisibility(View.GONE);
            riga_ownership_year.setVisibility(View.GONE);
            riga_ownership_total.setVisibility(View.GONE);

        } else {

            riga_purch_cost.setVisibility(View.VISIBLE);
            riga_sell_price.setVisibility(View.VISIBLE);
            riga_ownership_day.setVisibility(View.VISIBLE);
            riga_ownership_dist.setVisibility(View.VISIBLE);
            riga_ownership_year.setVisibility(View.VISIBLE);
            riga_ownership_total.setVisibility(View.VISIBLE);

            totalPurchaseCost.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(dbMezzo.getValore())));
            totalSellingPrice.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(dbMezzo.getValoreAttuale())));

            // When ownership lasts longer than 365 days, the lost value is spread to one year. For
            // example, 6,000 over 730 days gives 3,000 per year. For shorter periods the full loss
            // counts as the yearly figure.
            double totalespesastatistica = dbMezzo.getValore() - dbMezzo.getValoreAttuale();

            if (giorni > 365) {
                double spesaAlGiorno = totalespesastatistica / (double) giorni;
                totalespesastatistica = spesaAlGiorno * 365;
            }

            // The unscaled lost value, used for the per-day rate.
            double totalespesastatistica2 = dbMezzo.getValore() - dbMezzo.getValoreAttuale();

            // Per day is lost value over days plus all costs over days. For example, 6,000 over
            // 730 days plus 4,500 over 730 days gives about 14.38.
            totalOwnershipDay.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(((totalespesastatistica2 / (double) giorni) + ((totaleCapitale + totaleRifornimenti + totaleManutenzioni) / (double) giorni)))));
            // Per year is costs per day times 365 plus the yearly lost value. For example, 4,500 /
            // 730 × 365 + 3,000 gives 5,250.
            totalOwnershipYear.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format((((totaleCapitale + totaleRifornimenti + totaleManutenzioni) / (double) giorni) * 365) + totalespesastatistica)));

            // Per distance includes the whole lost value. For example, 10,500 over 25,000 gives
            // 0.42.
            totalOwnershipKm.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(((totaleCapitale + totaleRifornimenti + totaleManutenzioni + dbMezzo.getValore() - dbMezzo.getValoreAttuale()) / (double) totaleKm))));
            totalCost.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totalespesa_senzaacquisto)));
        }

        // Running costs are maintenance plus refuels. Capital items are reported separately.
        totalRunningCosts.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totaleManutenzioni + totaleRifornimenti)));
        totalCapitalCosts.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(totaleCapitale)));

        // Running cost per day over the same ownership days used for the ownership rates.
        totalRunningDay.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format((totaleManutenzioni + totaleRifornimenti) / (double) giorni)));

        System.out.println("totaleKm = " + totaleKm + "(" + odoPrimo + ")");

        // Running cost per distance uses the odometer-based totaleKm from the refuel list.
        totalRunningKm.setText(String.format(Locale.getDefault(), "%s", TabAdapter.getInstance().getCurrencyFormatter().format(((totaleManutenzioni + totaleRifornimenti) / (double) totaleKm))));

        // Distance per day divides by totaleGiorni, which counts from the first first-fuel refuel,
        // not by the ownership days.
        totalDistanceDay.setText(String.format(Locale.getDefault(), "%s %s", num1.format(totaleKm / (double) totaleGiorni), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));

        System.out.println("Eccoci 2 " + totaleKm + " " + totaleGiorni);
        System.out.println("Eccoci 2x " + primaData + " " + ultimaData);
        System.out.println(String.format(Locale.getDefault(), "STAT 2 totaleKm %d totaleGiorni %d", totaleKm, totaleGiorni));

        // Uses the sale odometer when it is positive and below the current reading.
        int odoAttuale = dbMezzo.getOdoAttuale();
        if (dbMezzo.getOdoVendita() > 0) {
            if (dbMezzo.getOdoVendita() < dbMezzo.getOdoAttuale()) {
                odoAttuale = dbMezzo.getOdoVendita();
            }
        }

        // This replacement runs after every per-distance and per-day figure has used totaleKm, so
        // it affects only the total distance shown below. It reads the raw odometers and applies
        // the same division by 60 used earlier.
        if (dbMezzo.getOdoAcquisto() > 0) {
            // The check compares with getOdoAttuale, but the subtraction uses odoAttuale. For
            // example, purchase 20,000, current 50,000 and sale 45,000 give 25,000.
            if (dbMezzo.getOdoAcquisto() < dbMezzo.getOdoAttuale()) {
                totaleKm = odoAttuale - dbMezzo.getOdoAcquisto();
                if (dbMezzo.getUnitaDistanza() == 2) {
                    totaleKm = (int) Math.round(totaleKm / (double) 60);
                }
            }
        }

        // Whole units, followed by the distance unit abbreviation.
        totalDistance.setText(String.format(Locale.getDefault(), "%s %s", integerFormat.format(totaleKm), context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()]));

        // The start is the earliest recorded date, replaced by the purchase date when one is set.
        Calendar calDate = Calendar.getInstance(Locale.getDefault());
        calDate.setTimeInMillis(ghostPrimaData);

        if (dbMezzo.getDataAcquisto() != 0) {
            calDate.setTimeInMillis(dbMezzo.getDataAcquisto());
        }

        Date startDate = calDate.getTime();

        // The end is the sale date when set, otherwise now.
        if (dbMezzo.getDataVendita() != 0) {
            calDate.setTimeInMillis(dbMezzo.getDataVendita());
        } else {
            calDate.setTimeInMillis(System.currentTimeMillis());
        }
        Date endDate = calDate.getTime();


        // A sale date before the start is replaced by now. If the start is still later (a purchase
        // date in the future), the end is set equal to the start so the span is zero.
        if (endDate.before(startDate)) {
            calDate.setTimeInMillis(System.currentTimeMillis());
            endDate = calDate.getTime();
        }

        if (endDate.before(startDate)) {
            calDate.setTime(startDate);
            endDate = calDate.getTime();
        }

        System.out.println("Queste date: " + startDate + " e " + endDate);

        // SqlManutenzione turns the two dates into the elapsed-time text. The third argument is
        // passed as false.
        String differenceAsString = sManutenzione.getDateDiffString(startDate, endDate, false);

        totalTime.setText(differenceAsString);
    }

    /**
     * Only calls super, so returning to this screen does not recalculate; fresh figures come from
     * update() or a new view.
     */
    @Override
    public void onResume() {

        super.onResume();
    }

}
