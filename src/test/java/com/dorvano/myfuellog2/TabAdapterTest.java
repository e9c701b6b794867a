/*
 * Checks the TabAdapter singleton against stored preferences and plain inputs. It covers the pro
 * state ctrSePro derives, the first-run check ctrDati, unit labels, currency formatting, rounding
 * and hour:minute periods. It also covers consumption in each unit with its price per distance,
 * and the date ranges of the period codes. The purchase test goes through the intro with a car so
 * MainActivity's views exist; the others only need Host.startProviders() before getInstance().
 * Preferences are written with commit() so each value is stored before ctrSePro reads it.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** The pro and trial state TabAdapter reads, and the unit, money, consumption and period rules. */
@RunWith(RobolectricTestRunner.class)
public class TabAdapterTest {

    private static final int GO_PRO = 20;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Where the Go Pro footer item stands once billing has answered (-1: none). */
    private static int goPro(MainActivity main) throws InterruptedException {
        // Polls up to 100 times, sleeping 20 ms and draining the main looper each time, so billing
        // gets about two seconds to add the item; -1 after that means it never appeared.
        for (int i = 0; i < 100 && main.getResult().getStickyFooterPosition(GO_PRO) < 0; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        return main.getResult().getStickyFooterPosition(GO_PRO);
    }

    @Test
    public void storedPurchaseMakesPro() throws Exception {
        // With this stored value ctrSePro is expected to return 2, the ad view to be gone and no
        // Go Pro item to appear.
        prefs().edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", 1).commit();
        MainActivity main = Host.throughIntroWithCar();
        assertEquals(2, TabAdapter.getInstance().ctrSePro(prefs()));
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(-1, goPro(main));
    }

    @Test
    public void rewardAndFirstRunRules() {
        Host.startProviders();
        TabAdapter t = TabAdapter.getInstance();
        // Case 0 is an hour old with the matching code and yields 1. Case 1 is 25 hours old, case
        // 2 lies an hour ahead and case 3 has the right age but a code off by one, and all three
        // yield 0.
        long adesso = System.currentTimeMillis();
        // A rewarded ad watched an hour ago counts; one from yesterday, one from the future or one
        // whose code does not match its time does not.
        long[] quando = {adesso - 3600000L, adesso - 25 * 3600000L, adesso + 3600000L, adesso - 3600000L};
        int[] atteso = {1, 0, 0, 0};
        for (int i = 0; i < quando.length; i++) {
            // The code is built from the timestamp itself, so changing either stored value breaks
            // the match; case 3 adds one to break it.
            int codice = ("wx" + quando[i] + "le").hashCode() + (i == 3 ? 1 : 0);
            prefs().edit().putLong("pref_ultima_modifica", quando[i]).putInt("pref_calcolo_vettura_alt", codice).commit();
            assertEquals("case " + i, atteso[i], t.ctrSePro(prefs()));
        }
        // The first-run pair as MainActivity stores it passes; a changed one does not.
        assertEquals(0, t.ctrDati(adesso, adesso - 76034670552L, adesso));
        // Only that fixed offset passes; the second value one second before now, or both values
        // zero, gives -1.
        assertEquals(-1, t.ctrDati(adesso, adesso - 1000L, adesso));
        assertEquals(-1, t.ctrDati(0L, 0L, adesso));
    }

    private static DbMezzo mezzo(int distanza, int carburante, int consumo) {
        DbMezzo m = new DbMezzo();
        m.setUnitaDistanza(distanza);
        m.setUm1(carburante);
        m.setUnitaConsumo(consumo);
        return m;
    }

    @Test
    public void unitsMoneyAndDurations() {
        Host.startProviders();
        TabAdapter t = TabAdapter.getInstance();
        // Unit code 1 throughout gives miles, US gallons and MPG; second fuel unit 3 gives kg.
        DbMezzo usa = mezzo(1, 1, 1);
        usa.setUm2(3);
        assertEquals("mi", t.getStrChilometri(usa));
        assertEquals("Miles", t.getStrChilometriEsteso(usa));
        assertEquals("gal", t.getStrLitri1(usa));
        assertEquals("kg", t.getStrLitri2(usa));
        assertEquals("MPG", t.getStrEfficienza(usa));
        // A distance unit code outside the known ones gives an empty label.
        assertEquals("", t.getStrChilometri(mezzo(7, 0, 0)));
        assertEquals("$1,234.50", t.getCurrencyFormatter().format(1234.5));
        // The formatter follows the symbol: 1234.5 keeps its grouping and two decimals with € in
        // place of $, and a later empty symbol leaves € in place.
        t.setSimboloCurrency("€");
        assertEquals("€1,234.50", t.getCurrencyFormatter().format(1234.5));
        t.setSimboloCurrency("");
        assertEquals("€", t.getSimboloCurrency());
        assertEquals(2.35, TabAdapter.round(2.345, 2), 0);
        // 150 minutes is 2 h 30; a negative count keeps its sign in front, so -75 is -1:15 h.
        assertEquals("2:30 h", TabAdapter.getPeriodoDaMinuti(150));
        assertEquals("-1:15 h", TabAdapter.getPeriodoDaMinuti(-75));
    }

    @Test
    public void consumptionInEachUnitSystem() {
        Host.startProviders();
        TabAdapter t = TabAdapter.getInstance();
        // 40 l over 500 km, in each of the nine units the vehicle form offers for km and litres.
        String[] etichetta = {"l/100km", "km/l", "mpg (uk)", "gal/100km", "l/100mi", "gal/100mi", "km/gal", "mi/l", "MPG"};
        // From 40 l and 500 km: 40 × 100 / 500 = 8 l/100km and 500 / 40 = 12.5 km/l; the other
        // seven convert the same ratio to miles and imperial or US gallons.
        double[] valore = {8.0, 12.5, 35.3101, 2.1134, 12.8748, 3.4011, 47.3176, 7.7671, 29.4018};
        for (int u = 0; u < 9; u++) {
            PerCalcoloConsumo c = t.calcolaConsumo(mezzo(0, 0, u), 40, 500, 60, 1);
            assertEquals(etichetta[u], c.getSoloDescrizione());
            assertEquals(etichetta[u], valore[u], c.getRisultato(), 0.0001);
        }
        // The alternate result is the other direction, 12.5 km/l beside 8 l/100km, and the price
        // per distance is 60 / 500 = 0.12.
        PerCalcoloConsumo c = t.calcolaConsumo(mezzo(0, 0, 0), 40, 500, 60, 1);
        assertEquals(12.5, c.getRisultatoAlt(), 0);
        assertEquals(0.12, c.getPrezzoPerDistanza(), 1e-9);
        assertEquals("8.00 l/100km", c.getDescrizione());
        assertEquals("12.50 km/l", c.getDescrizioneAlt());
        // Miles and US gallons: MPG.
        assertEquals(30.0, t.calcolaConsumo(mezzo(1, 1, 1), 10, 300, 0, 1).getRisultato(), 1e-9);
        // Hours meter: 10 l in 150 minutes is 4 l/h.
        c = t.calcolaConsumo(mezzo(2, 0, 0), 10, 150, 30, 1);
        // With distance unit 2 the distance argument counts minutes: 10 l over 150 / 60 = 2.5 h is
        // 4 l/h, and the price 30 over 2.5 h is 12 per hour.
        assertEquals("l/h", c.getSoloDescrizione());
        assertEquals(4.0, c.getRisultato(), 1e-9);
        assertEquals(12.0, c.getPrezzoPerDistanza(), 1e-9);
        // Second fuel in kg, same direction as the vehicle's unit.
        DbMezzo bifuel = mezzo(0, 0, 0);
        bifuel.setUm2(3);
        // The last argument 2 picks the second fuel, whose unit 3 is kg: 5 kg over 100 km.
        c = t.calcolaConsumo(bifuel, 5, 100, 0, 2);
        assertEquals("kg/100km", c.getSoloDescrizione());
        assertEquals(5.0, c.getRisultato(), 1e-9);
        // Nothing to divide: zeros, the label stays.
        c = t.calcolaConsumo(mezzo(0, 0, 1), 0, 500, 0, 1);
        assertEquals(0.0, c.getRisultato(), 0);
        assertEquals("km/l", c.getSoloDescrizione());
    }

    /**
     * Midnight of a local date with a zero-based month, as Calendar takes it; with fine set it
     * moves on 24 h less 1 ms, to that day's last millisecond.
     */
    private static Calendar giorno(int anno, int mese, int giorno, boolean fine) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(anno, mese, giorno);
        if (fine) c.setTimeInMillis(c.getTimeInMillis() + 24 * 3600000L - 1);
        return c;
    }

    @Test
    public void periodCodesOfTheListsAndReports() {
        // R.array.periods: 0 All, 1 This month, 2 Last month, 3 Last 3 months, 4 Last 6 months,
        // 5 This year, 6 Last year; ReportSpese adds years.
        Calendar oggi = Calendar.getInstance();
        Date[][] r = new Date[7][];
        for (int i = 0; i < 7; i++) r[i] = TabAdapter.calcolaIntervalloDate(String.valueOf(i));
        int a = oggi.get(Calendar.YEAR), m = oggi.get(Calendar.MONTH);
        assertEquals(new Date(0L), r[0][0]);
        assertTrue(r[0][1].after(giorno(9998, 0, 1, false).getTime()));
        assertEquals(giorno(a, m, 1, false).getTime(), r[1][0]);
        assertEquals(giorno(a, m, oggi.getActualMaximum(Calendar.DAY_OF_MONTH), true).getTime(), r[1][1]);
        Calendar prima = giorno(a, m, 1, false);
        prima.add(Calendar.MONTH, -1);
        assertEquals(prima.getTime(), r[2][0]);
        assertEquals(new Date(giorno(a, m, 1, false).getTimeInMillis() - 1), r[2][1]);
        prima.add(Calendar.MONTH, -1);
        // Code 3 starts two months before this month's start and ends with this month, so the
        // current month is one of the three; code 4 goes five months back.
        assertEquals(prima.getTime(), r[3][0]);
        assertEquals(r[1][1], r[3][1]);
        prima.add(Calendar.MONTH, -3);
        assertEquals(prima.getTime(), r[4][0]);
        assertEquals(giorno(a, 0, 1, false).getTime(), r[5][0]);
        assertEquals(giorno(a, 11, 31, true).getTime(), r[5][1]);
        assertEquals(giorno(a - 1, 0, 1, false).getTime(), r[6][0]);
        assertEquals(giorno(a - 1, 11, 31, true).getTime(), r[6][1]);
        // A year code such as 2019 covers that whole calendar year.
        Date[] anno = TabAdapter.calcolaIntervalloDate("2019");
        assertEquals(giorno(2019, 0, 1, false).getTime(), anno[0]);
        assertEquals(giorno(2019, 11, 31, true).getTime(), anno[1]);
    }
}
