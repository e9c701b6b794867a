package com.dorvano.myfuellog2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.spese.DialogFragmentSpesePie;
import com.dorvano.myfuellog2.spese.ListaSpeseGruppoFragment;
import com.dorvano.myfuellog2.spese.SpeseUi;
import com.dorvano.myfuellog2.statistiche.RifStatisticheVs;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Charts of one vehicle (drawer 8), of all vehicles (33), statistics (9) and the expense report (11),
 * fed with refuels and expenses of known figures; the figures are read back from the charts and the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private static final int GRAFICI = 8, STATISTICHE = 9, REPORT = 11, GRAFICI_AUTO = 33; // drawer items

    private MainActivity main;
    private String car;

    @Before
    public void fresh() throws Exception {
        main = Host.throughIntroWithCar();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        car = new SqlMezzo().getAllMezzi(false, true).get(0).getTabId();
        // My car: three full tanks (the first opens the count) and two expenses, all in 2023.
        rif(car, day(2023, 1, 10), 10000, 40, 60, "Shell");
        rif(car, day(2023, 2, 10), 10600, 30, 48, "Esso");
        rif(car, day(2023, 3, 10), 11400, 50, 75, "Shell");
        spesa(car, day(2023, 2, 15), 10700, 200, "tagliando.png");
        spesa(car, day(2023, 3, 1), 11000, 10, "lavaggio.png");
    }

    @Test
    public void oneVehicleChartsShowTheRecordsFigures() {
        Host.tapDrawer(main, GRAFICI);
        View home = current().getView();
        // Cards of the overview: consumption 30 l over 600 km and 50 l over 800 km; price per litre.
        assertVals(chart(home, R.id.consumo_chart), 0, 5f, 6.25f);
        assertVals(chart(home, R.id.prezzo_chart), 0, 1.5f, 1.6f, 1.5f);

        // Each card opens its dialog with the same figures, in full.
        assertVals(open(home, R.id.card_consumo, R.id.line_chart), 0, 5f, 6.25f);
        // cost per km: litres times the previous price (30 x 1.5 over 600, 50 x 1.6 over 800)
        assertVals(open(home, R.id.card_distanza, R.id.line_chart), 0, 0.075f, 0.1f);
        assertVals(open(home, R.id.card_prezzo, R.id.line_chart), 0, 1.5f, 1.6f, 1.5f);
        // km per day over tenths of the span (its daily odometer steps widen as the records age)
        ChartData<?> km = open(home, R.id.card_chilometri, R.id.bar_chart);
        assertTrue(((IDataSet<?>) km.getDataSets().get(0)).getEntryCount() > 0);
        ChartData<?> anni = open(home, R.id.card_bar_confronto, R.id.bar_chart);
        assertEquals("2023", ((IDataSet<?>) anni.getDataSets().get(1)).getLabel());
        assertEquals(5f, entryAt(anni, 1, 1), 0.001);   // February
        assertEquals(6.25f, entryAt(anni, 1, 2), 0.001); // March
        ChartData<?> pie = open(home, R.id.card_pie_spese, R.id.pie_chart);
        assertEquals(List.of("Other", "Fuel"), pie.getXVals());
        assertVals(pie, 0, 210f, 183f);
        ChartData<?> mesi = open(home, R.id.card_spese, R.id.line_chart);
        assertEquals(60f, entry(mesi, 0, 0), 0.001);
        assertEquals(248f, entry(mesi, 0, 1), 0.001);
        assertEquals(85f, entry(mesi, 0, 2), 0.001);
        assertVals(open(home, R.id.card_confronto, R.id.bar_chart), 0, 60f, 248f, 85f);
        ChartData<?> odo = open(home, R.id.card_odo, R.id.line_chart);
        assertEquals(10000f, entry(odo, 0, 0), 0.001);
        int last = 0; // the last refuel, 11400 km on 10 March; later points project the odometer to today
        while (entry(odo, 0, last) < 11400f) last++;
        assertEquals(11400f, entry(odo, 0, last), 0.001);
        ChartData<?> marche = open(home, R.id.card_hor_price, R.id.price_hor_chart);
        assertEquals(List.of("Esso", "Shell"), marche.getXVals());
        assertVals(marche, 0, 1.6f, 1.5f);
        // Its range bar: the lower thumb onto February, the upper one dragged below it stops there; February's brand alone.
        View range = ((ViewGroup) dialogView().findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        drag(range, 0f, 0.6f);
        drag(range, 1f, 0.1f);
        marche = chart(dialogView(), R.id.price_hor_chart);
        assertEquals(List.of("Esso"), marche.getXVals());
        assertVals(marche, 0, 1.6f);

        // Share as image from the consumption dialog.
        open(home, R.id.card_consumo, R.id.line_chart);
        dialogView().findViewById(R.id.share_button).performClick();
        Host.idle();
        assertShared("DialogConsumo.png");
    }

    @Test
    public void yearBarsFillEmptyMonthsFromTheEarlierMonthOn() {
        // June: 60 l over 1000 km (6.0) after March's 6.25; April and May step from March towards June.
        rif(car, day(2023, 6, 10), 12400, 60, 90, "Shell");
        Host.tapDrawer(main, GRAFICI);
        ChartData<?> anni = open(current().getView(), R.id.card_bar_confronto, R.id.bar_chart);
        assertEquals(6.1667f, entryAt(anni, set(anni, "2023"), 3), 0.001); // April
        assertEquals(6.0833f, entryAt(anni, set(anni, "2023"), 4), 0.001); // May
    }

    @Test
    public void expensePieByMonthKeepsEachLabelOnItsOwnSlice() {
        // December and January have fuel only, so "Other" (200 + 10) first comes in February.
        rif(car, day(2022, 12, 10), 9400, 40, 60, "Shell");
        Host.tapDrawer(main, GRAFICI);
        open(current().getView(), R.id.card_pie_spese, R.id.pie_chart);
        View d = dialogView();
        d.findViewById(R.id.switch_mese).performClick();
        ((Spinner) d.findViewById(R.id.spinner_tipo)).setSelection(0); // fuel vs other, now by month
        Host.idle();
        ChartData<?> pie = chart(d, R.id.pie_chart);
        assertEquals("Other", pie.getXVals().get(1));
        assertVals(pie, 0, 243f, 210f);
    }

    @Test
    public void expenseGroupPieLeftOpenWhenTheSystemEndsTheAppClosesOnRestore() {
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        ListaSpeseGruppoFragment mesi = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListaSpeseGruppoFragment && f.isAdded() && f.getArguments().getInt("tipoPeriodo") == 2) mesi = (ListaSpeseGruppoFragment) f;
        RecyclerView rv = mesi.getView().findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 480);
        SpeseUi.tocca(rv, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragmentDialog") instanceof DialogFragmentSpesePie);

        // The process ends with the pie open; a new one restores the screen from its saved state.
        Bundle stato = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, stato);
        Host.startProviders();
        MainActivity nuova = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(stato).get();
        Host.idle();
        assertNull(nuova.getSupportFragmentManager().findFragmentByTag("fragmentDialog"));
    }

    @Test
    public void allVehiclesChartsCompareEachVehicle() {
        secondCar();
        Host.tapDrawer(main, GRAFICI_AUTO);
        View v = current().getView();
        // km per money spent on fuel, per vehicle and month (Feb, Mar)
        ChartData<?> line = chart(v, R.id.all_cars_chart);
        assertVals(line, set(line, "My car"), 12.5f, 800f / 75);
        assertVals(line, set(line, "Second"), 10f, 400f / 42);
        // Monthly spend stacked per vehicle (the insurance of Second is spread over 12 months): 248 + 75 in February.
        ChartData<?> bar = chart(v, R.id.mensile_chart);
        assertEquals(323f, entry(bar, 0, 1), 0.001);
        // Cost per km of each vehicle: (fuel + other) / (distance + 100)
        ChartData<?> pie = chart(v, R.id.pie_chart);
        assertEquals(List.of("0.432 Second", "0.262 My car"), pie.getXVals());
        // Its dialog starts from the same figures (fuel and expenses on).
        assertVals(open(v, R.id.card_pie, R.id.pie_chart), 0, 432f / 1000, 393f / 1500);
        line = open(v, R.id.card_all_cars, R.id.line_chart);
        assertVals(line, set(line, "Second"), 10f, 400f / 42);
    }

    @Test
    public void statisticsShowTheFiguresAndCompareTwoVehicles() {
        Host.tapDrawer(main, STATISTICHE);
        ViewPager pager = current().getView().findViewById(R.id.container);
        assertEquals(1, pager.getAdapter().getCount());
        View stat = current().getView();
        assertEquals("5.71", text(stat, R.id.media_consumo1));    // 80 l / 1400 km
        assertEquals("1.525", text(stat, R.id.media_el1));        // 183 / 120 l
        assertEquals("8.786", text(stat, R.id.media_eKm));        // 123 / 1400 km
        assertEquals("Range Esso", text(stat, R.id.best_range));
        assertEquals("800", text(stat, R.id.best_km_range));
        assertEquals("6.25", text(stat, R.id.worst_kml));
        assertEquals("$393.00", text(stat, R.id.total_running_costs));
        assertEquals("1,400 km", text(stat, R.id.total_distance));
        stat.findViewById(R.id.share1).performClick();
        Host.idle();
        assertShared("Statistiche1.png");

        // A second vehicle adds the comparison page, even after the page was shown with one.
        secondCar();
        Host.tapDrawer(main, REPORT);
        Host.tapDrawer(main, STATISTICHE);
        pager = current().getView().findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        Host.idle();
        View vs = null;
        for (Fragment f : current().getChildFragmentManager().getFragments())
            if (f instanceof RifStatisticheVs) vs = f.getView();
        assertNotNull(vs);
        // column 1: the vehicle picked for comparison, column 2: the active one
        assertEquals("Second", text(vs, R.id.auto_vs1));
        assertEquals("$432.00", text(vs, R.id.total_running_costs1));
        assertEquals("$393.00", text(vs, R.id.total_running_costs2));
        vs.findViewById(R.id.share1).performClick();
        Host.idle();
        assertShared("Statistiche1.png");
    }

    @Test
    public void expenseReportTotalsEachTypeForThePeriodAndPrintsIt() {
        spesa(car, day(2022, 6, 1), 9000, 500, "assicurazione.png");
        Host.tapDrawer(main, REPORT);
        View v = current().getView();
        // Period "All": every type, largest first; the car wash (10 of 893, under 5%) joins "Other" in the pie.
        assertEquals(List.of("Insurance", "$500.00", "Service", "$200.00", "Fuel", "$183.00", "Car wash", "$10.00",
                "Total", "$893.00"), rows(v));
        ChartData<?> pie = chart(v, R.id.chart1);
        assertEquals(List.of("Insurance", "Service", "Fuel", "Other"), pie.getXVals());
        assertVals(pie, 0, 500f, 200f, 183f, 10f);

        // Year 2023 from the period list leaves the 2022 insurance out.
        Spinner periodo = v.findViewById(R.id.spin_periodo);
        int pos2023 = -1;
        for (int i = 0; i < periodo.getCount(); i++) if ("2023".equals(periodo.getItemAtPosition(i))) pos2023 = i;
        periodo.setSelection(pos2023);
        Host.idle();
        assertEquals("$393.00", rows(v).get(rows(v).size() - 1));

        // Print: the PDF is written and offered to the share sheet.
        v.findViewById(R.id.print).performClick();
        Host.idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        File[] pdf = new File(main.getExternalFilesDir(null), "PDF").listFiles();
        assertEquals(1, pdf.length);
        assertTrue(pdf[0].length() > 0);

        // "Choose" opens the range dialog, seeded with the first and last expense; OK applies it.
        periodo.setSelection(periodo.getCount() - 1);
        Host.idle();
        MaterialDialog range = (MaterialDialog) ShadowDialog.getLatestDialog();
        range.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertEquals("$893.00", rows(v).get(rows(v).size() - 1));
    }

    // ---- records

    private static long day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, 12, 0);
        return c.getTimeInMillis();
    }

    /** A full tank as DialogRifornimento stores it (prezzo holds the amount paid). */
    private static void rif(String mezzo, long data, int odo, double litri, double importo, String marca) {
        DbRif r = new DbRif();
        r.setMezzoId(mezzo);
        r.setDataRif(data);
        r.setOdo(odo);
        r.setQuantita(litri);
        r.setPrezzo(importo);
        r.setParziale(0);
        r.setTipoRif(1);
        r.setMarca(marca);
        new SqlRif().registraRifornimento(r);
        new SqlMezzo().aggiornaOdo(mezzo);
    }

    private static void spesa(String mezzo, long data, int odo, double importo, String icona) {
        DbManutenzione m = new DbManutenzione();
        m.init();
        m.setMezzoId(mezzo);
        m.setDataManutenzione(data);
        m.setOdo(odo);
        m.setPrezzo(importo);
        m.setQuantita(1);
        m.setIcona(icona);
        m.setToDo(0);
        new SqlManutenzione().registraManutenzione(m, false);
    }

    /** A second vehicle "Second" with three tanks and an insurance, announced as the vehicle page does. */
    private String secondCar() {
        DbMezzo m = new DbMezzo();
        m.init();
        m.setAttivo(1);
        m.setOrdinamento(2);
        m.setTipo("Auto");
        m.setMarcaVeicolo("auto.png");
        m.setNome("Second");
        new SqlMezzo().registraMezzo(m);
        String id = null;
        for (DbMezzo x : new SqlMezzo().getAllMezzi(false, true)) if (x.getNome().equals("Second")) id = x.getTabId();
        rif(id, day(2023, 1, 5), 5000, 20, 40, "Ip");
        rif(id, day(2023, 2, 5), 5500, 25, 50, "Ip");
        rif(id, day(2023, 3, 5), 5900, 20, 42, "Ip");
        spesa(id, day(2023, 2, 20), 5600, 300, "assicurazione.png");
        Intent i = new Intent("com.dorvano.myfuellog2.broadcast.LOCALE");
        i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
        LocalBroadcastManager.getInstance(main).sendBroadcast(i);
        Host.idle();
        return id;
    }

    // ---- screens

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private DialogFragment lastDialog() {
        DialogFragment last = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) last = (DialogFragment) f;
        return last;
    }

    private View dialogView() {
        return lastDialog().getDialog().getWindow().getDecorView();
    }

    /** Closes any open chart dialog, taps the card and returns the data of the dialog's chart. */
    private ChartData<?> open(View screen, int card, int chartId) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        Host.idle();
        screen.findViewById(card).performClick();
        Host.idle();
        return chart(dialogView(), chartId);
    }

    private static ChartData<?> chart(View root, int id) {
        ChartData<?> d = ((Chart<?>) root.findViewById(id)).getData();
        assertNotNull("no data in chart", d);
        return d;
    }

    /** Index of the data set with the given label (vehicles come in no fixed order). */
    private static int set(ChartData<?> d, String label) {
        for (int i = 0; i < d.getDataSetCount(); i++)
            if (label.equals(((IDataSet<?>) d.getDataSets().get(i)).getLabel())) return i;
        throw new AssertionError("no set " + label);
    }

    private static float entry(ChartData<?> d, int set, int i) {
        return ((IDataSet<?>) d.getDataSets().get(set)).getEntryForIndex(i).getVal();
    }

    /** The value of the entry at x index x, NaN when there is none. */
    private static float entryAt(ChartData<?> d, int set, int x) {
        IDataSet<?> s = (IDataSet<?>) d.getDataSets().get(set);
        for (int i = 0; i < s.getEntryCount(); i++) if (s.getEntryForIndex(i).getXIndex() == x) return s.getEntryForIndex(i).getVal();
        return Float.NaN;
    }

    private static void assertVals(ChartData<?> d, int set, float... expected) {
        IDataSet<?> s = (IDataSet<?>) d.getDataSets().get(set);
        float[] got = new float[s.getEntryCount()];
        for (int i = 0; i < got.length; i++) got[i] = s.getEntryForIndex(i).getVal();
        assertArrayEquals(expected, got, 0.001f);
    }

    /** Drags a thumb of a range bar from one share of its track to another. */
    private static void drag(View bar, float from, float to) {
        float start = 12 * bar.getResources().getDisplayMetrics().density, track = bar.getWidth() - 2 * start;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start + track * from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, start + track * to, bar.getHeight() / 2f, 0));
        Host.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The report's summary table, cell by cell. */
    private static List<String> rows(View report) {
        List<String> out = new ArrayList<>();
        ViewGroup t = report.findViewById(R.id.testata);
        for (int i = 0; i < t.getChildCount(); i++) {
            TableRow r = (TableRow) t.getChildAt(i);
            for (int j = 0; j < r.getChildCount(); j++) out.add(((TextView) r.getChildAt(j)).getText().toString());
        }
        return out;
    }

    private void assertShared(String file) {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        File png = new File(main.getExternalFilesDir(null), "share/" + file);
        assertTrue(png.length() > 0);
    }
}
