/*
 * Robolectric tests of the refuel pager: its tab titles, the list order and tap-to-open, the week,
 * month, year and fuel summaries, the station filter, and the repair that inserts missing refuels
 * into an odometer gap. Refuels are written straight to the database with refuel, then the pager
 * is opened from the drawer. Each tab's rows are flattened into strings of their texts joined by
 * "|" so whole rows can be compared. Those strings follow the order of the text views inside each
 * row layout and the date and number formats of the test locale.
 */
package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.florent37.materialviewpager.MaterialViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The refuel list and its tabs; the missing-entry repair. */
@RunWith(RobolectricTestRunner.class)
public class ListaRifFragmentTest {

    /** A refuel of the active car on the given day of 2023 (month 1-12), at noon. */
    static void refuel(int month, int day, int odo, double litres, double total, String station) {
        // clear zeroes every field, so seconds and milliseconds are 0 and every run stores the
        // same time; Calendar months start at 0, hence month - 1.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, month - 1, day, 12, 0);
        DbRif r = new DbRif();
        r.setMezzoId(car());
        r.setDataRif(c.getTimeInMillis());
        r.setOdo(odo);
        r.setQuantita(litres);
        r.setPrezzo(total);
        r.setMarca(station);
        // Every test refuel is a full fill (parziale 0) of type 1, with empty text fields.
        r.setTipoRif(1);
        r.setParziale(0);
        r.setIndirizzo("");
        r.setIndirizzoStation("");
        r.setNote("");
        r.setViaggio("");
        new SqlRif().registraRifornimento(r);
        new SqlMezzo().aggiornaOdo(car());
    }

    /**
     * Depth-first search for the first ViewPager in v's tree; null if there is none.
     */
    static ViewPager pager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = pager(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    /** The texts of each row of a tab's list, laid out as on a phone. */
    static List<String> rows(Fragment tab) {
        RecyclerView rv = tab.getView().findViewById(R.id.recyclerView);
        // An exact 480 by 4000 px measure and layout make the RecyclerView create its row views;
        // rows lying below 4000 px would be missing from the result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        // Android's date formats put narrow and thin spaces around times and ranges.
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(texts(rv.getChildAt(i)).replaceAll("[\u202f\u2009\u00a0]", " "));
        return rows;
    }

    static String texts(View v) {
        // Each non-empty TextView adds its text and a "|", empty ones add nothing, children in
        // order: "Q8", "", "$48.00" give "Q8|$48.00|".
        if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static Fragment tab(MainActivity main, int position) {
        ViewPager vp = pager(find(main.getSupportFragmentManager(), RifornimentiPagerFragment.class).getView());
        // No smooth scroll, so after settle the page is current at once.
        vp.setCurrentItem(position, false);
        settle();
        // The adapter is asked for the page only after it is current, so its fragment and view
        // exist.
        return (Fragment) vp.getAdapter().instantiateItem(vp, position);
    }

    static MainActivity listOfThree() {
        MainActivity main = start();
        refuel(1, 10, 1000, 40, 60, "Eni");
        refuel(1, 12, 1500, 30, 48, "Q8");
        // Same brand as the first refuel apart from case and a trailing space; the fuel tab merges
        // them.
        refuel(2, 20, 2100, 36, 54, "eni ");
        Host.tapDrawer(main, 2);
        settle();
        return main;
    }

    @Test
    public void theListShowsEveryRefuelNewestFirstAndATapOpensIt() {
        MainActivity main = listOfThree();
        View page = find(main.getSupportFragmentManager(), RifornimentiPagerFragment.class).getView();
        ViewPager vp = pager(page);
        Rect title = new Rect(), tabs = new Rect();
        page.findViewById(R.id.logo_white).getGlobalVisibleRect(title);
        ((MaterialViewPager) page.findViewById(R.id.viewpager)).getPagerTitleStrip().getGlobalVisibleRect(tabs);
        // Compares the visible rectangles of the logo and the tab strip in window coordinates.
        assertFalse("the title covers the tabs", Rect.intersects(title, tabs));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < vp.getAdapter().getCount(); i++) titles.add(vp.getAdapter().getPageTitle(i).toString());
        assertEquals(Arrays.asList("Map", "List", "Week", "Month", "Year", "Fuel"), titles);
        // The pager opens on the List tab.
        assertEquals(1, vp.getCurrentItem());

        ListaRifFragment list = (ListaRifFragment) tab(main, 1);
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        // From the Q8 fill at 1500 to 2100 is 600 km; 600/36 = 16.67 km/l, 36*100/600 = 6.00
        // l/100km, 54/36 = 1.500 $/l.
        assertTrue(rows.get(0), rows.get(0).startsWith("Feb 20, 2023, 12 PM|$54.00|36.00 l|1.500 $/l|Odometer 2100|600 km|16.67 km/l|6.00 l/100km|"));
        assertTrue(rows.get(2), rows.get(2).contains("Odometer 1000|First refueling|"));

        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        // Touches 10 px inside the middle row, the Jan 12 refuel.
        Host.touch(rv, 10, rv.getChildAt(1).getTop() + 10);
        settle();
        View form = dialog(list).getView();
        assertEquals("1500", field(form, "Odometer").getText().toString());
    }

    @Test
    public void aRefuelSentFromSearchToTheListOpensThereOnce() {
        MainActivity main = start();
        refuel(1, 10, 1000, 40, 60, "Eni");
        refuel(1, 12, 1500, 30, 48, "Q8");
        // refuels() lists oldest first, as the gap test also shows, so index 1 is the 1500 km
        // refuel.
        main.daRicerca("RIF", refuels().get(1).getTabId());
        settle();

        ListaRifFragment list = (ListaRifFragment) tab(main, 1);
        assertNotNull("the refuel did not open", dialog(list));
        assertEquals("1500", field(dialog(list).getView(), "Odometer").getText().toString());
        // A single child fragment: the edit dialog was not opened a second time.
        assertEquals(1, list.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theWeekMonthAndYearTabsGroupTheRefuelsWithATotal() {
        MainActivity main = listOfThree();
        // Jan week: 48*100/500 = 9.6 $/100km, 500/7 = 71.43 km per day, 108/70 = 1.5429 $/l.
        // Total: (48+54)*100/1100 = 9.273 $/100km, and 1100 km over the 41 days from Jan 10 to Feb
        // 20 gives 26.83 km per day.
        assertEquals(Arrays.asList(
                "(8) Feb 19 – 25, 2023|l|36.00|(1)|$54.00|(1.5000)|Kilometers|600|6.00 l/100km|$/100km|9|km per day|150.00|",
                "(2) Jan 8 – 14, 2023|l|70.00|(2)|$108.00|(1.5429)|Kilometers|500|6.00 l/100km|$/100km|9.6|km per day|71.43|",
                "Total|l|106.00|(3)|$162.00|(1.5283)|Kilometers|1,100|6.00 l/100km|$/100km|9.273|km per day|26.83|"), rows(tab(main, 2)));
        List<String> months = rows(tab(main, 3));
        assertEquals(3, months.size());
        assertTrue(months.get(0).startsWith("February 2023|l|36.00|(1)|$54.00|"));
        assertTrue(months.get(1).startsWith("January 2023|l|70.00|(2)|$108.00|"));
        List<String> years = rows(tab(main, 4));
        assertEquals(2, years.size());
        assertTrue(years.get(0).startsWith("2023|l|106.00|(3)|$162.00|"));
    }

    @Test
    public void theFuelTabMeasuresEachBrandOnTheFillThatFollowsIt() {
        // Eni: 500 km to the Q8 fill, covered by its 30 l, so 500/30 = 16.67 km/l, 60*100/500 =
        // 12.00 $/100km and 60/40 = 1.5000 $/l. Q8: 600 km with 36 l, 48*100/600 = 8.00 $/100km
        // and 48/30 = 1.6000 $/l.
        MainActivity main = listOfThree();
        // "Eni" and "eni " are one brand; the newest fill only closes the Q8 tank.
        assertEquals(Arrays.asList(
                "Eni|#1|Kilometers|500|Liters|40.00|16.67 km/l|6.00 l/100km|12.00 $/100km|1.5000 $/l|",
                "Q8|#1|Kilometers|600|Liters|30.00|16.67 km/l|6.00 l/100km|8.00 $/100km|1.6000 $/l|"), rows(tab(main, 5)));
    }

    @Test
    public void theStationFilterKeepsThatBrandAndTotalsIt() {
        MainActivity main = listOfThree();
        ListaRifFragment list = (ListaRifFragment) tab(main, 1);
        list.getView().findViewById(R.id.filter).performClick();
        settle();
        MaterialDialog filter = latestMaterialDialog();
        ListView stations = filter.getCustomView().findViewById(android.R.id.list);
        // The station list has Eni at position 1, standing for both spellings.
        assertEquals("Eni", stations.getAdapter().getItem(1));
        // performItemClick with a null view acts as a click on position 1.
        stations.performItemClick(null, 1, 1);
        settle();

        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        // A totals row, then the two Eni refuels: 40+36 = 76 l, 60+54 = $114.00, 114/76 = 1.500
        // $/l.
        assertEquals("Total km|600|Total Liters|76.00|Total Amount|$114.00|$/l Eni|1.500|", rows.get(0));
        assertTrue(rows.get(1).contains("Odometer 2100"));
        assertTrue(rows.get(2).contains("Odometer 1000"));
    }

    @Test
    public void aGapInTheOdometerIsFilledWithTheMissingEntriesSpreadOverIt() {
        MainActivity main = start();
        int odo = 1000;
        for (int i = 0; i < 8; i++) {
            refuel(1, 1 + i * 2, odo, 30, 45, "Eni");
            odo += (i == 4) ? 1500 : 500;   // 3000 km on Jan 9, then 4500 km on Jan 11
        }
        Host.tapDrawer(main, 2);
        settle();
        ListaRifFragment list = (ListaRifFragment) tab(main, 1);
        list.getView().findViewById(R.id.missing).performClick();
        settle();
        MaterialDialog repair = latestMaterialDialog();
        // The 1500 km step is three times the usual 500 km, so two entries are missing.
        assertEquals("2", ((TextView) repair.getCustomView().findViewById(R.id.quanti)).getText().toString());
        repair.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        List<DbRif> all = refuels();
        assertEquals(10, all.size());
        // The new entries sit at indices 5 and 6, splitting the 3000 to 4500 km gap into 500 km
        // steps and copying the $45 price.
        assertEquals(3500, all.get(5).getOdo());
        assertEquals(4000, all.get(6).getOdo());
        assertEquals("Missing entry", all.get(5).getNote());
        assertEquals(45.0, all.get(5).getPrezzo(), 0.0);
        // Their dates fall between the Jan 9 and Jan 11 refuels around them.
        assertTrue(all.get(4).getDataRif() < all.get(5).getDataRif() && all.get(6).getDataRif() < all.get(7).getDataRif());
        // The list shows all ten refuels after the repair.
        assertEquals(10, rows(list).size());
        assertEquals("No missing entries found", ShadowToast.getTextOfLatestToast());   // nothing left to repair
    }
}
