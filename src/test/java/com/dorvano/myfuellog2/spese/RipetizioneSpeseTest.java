package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Recurring expenses, added by MainActivity once a day and after each save. */
@RunWith(RobolectricTestRunner.class)
public class RipetizioneSpeseTest {

    /**
     * One day in milliseconds.
     */
    private static final long GIORNO = 86400000L;

    /** 22 days ago, one more when that is the last day of its month (a month-end repeat keeps to month ends). */
    private static long treSettimaneFa() {
        // 22 days rather than 21, so the third weekly copy at +21 days is a day past and due,
        // while the fourth at +28 is not.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -22);
        if (c.get(Calendar.DATE) == c.getActualMaximum(Calendar.DATE)) c.add(Calendar.DATE, -1);
        return c.getTimeInMillis();
    }

    /**
     * Adds calendar days, so the time of day is kept even across a daylight-saving change, which
     * adding multiples of GIORNO would not do.
     */
    private static long piuGiorni(long data, int giorni) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(data);
        c.add(Calendar.DATE, giorni);
        return c.getTimeInMillis();
    }

    /**
     * Saves a 30 expense, then sets the repeat code and saves it again so the code is stored.
     */
    private static DbManutenzione ripetuta(String mezzo, String icona, long data, int odo, int ogni) {
        DbManutenzione m = SpeseUi.spesa(mezzo, icona, 30, data, odo, "");
        m.setToDo(ogni);
        new SqlManutenzione().registraManutenzione(m, false);
        return m;
    }

    /**
     * Collects the original and its copies by id prefix, in the order getAllManutenzione returns
     * them.
     */
    private static List<DbManutenzione> serie(String mezzo, String id) {
        List<DbManutenzione> righe = new ArrayList<>();
        for (DbManutenzione m : new SqlManutenzione().getAllManutenzione(mezzo, true, false, "t", null, 0, 0))
            if (m.getTabId().startsWith(id)) righe.add(m);
        return righe;
    }

    /**
     * A launch with the last run an hour ago adds nothing. A launch with the last run 25 hours ago
     * adds only the latest due copy, #3.
     */
    @Test
    public void startOfTheDayAddsOnlyTheLastDueCopyOncePerDay() {
        MainActivity main = SpeseUi.start();
        String mezzo = SpeseUi.veicolo(main);
        long inizio = treSettimaneFa();
        DbManutenzione settimanale = ripetuta(mezzo, "parcheggio.png", inizio, 0, 12);

        // Less than a day since the last run, so this launch must leave the series alone.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("ripetizione_in_data", System.currentTimeMillis() - 3600000L).commit();
        Host.launch();
        assertEquals(1, serie(mezzo, settimanale.getTabId()).size());

        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("ripetizione_in_data", System.currentTimeMillis() - 25 * 3600000L).commit();
        Host.launch();
        List<DbManutenzione> serie = serie(mezzo, settimanale.getTabId());
        assertEquals(2, serie.size());
        // The copies of weeks 1 and 2 are skipped; the one of week 3 is the only one added.
        assertEquals(settimanale.getTabId() + "#3", serie.get(1).getTabId());
        assertEquals(piuGiorni(inizio, 21), (long) serie.get(1).getDataManutenzione());
        // The launch records its own run time, so the stored value is within a minute of now.
        assertTrue(System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(main).getLong("ripetizione_in_data", 0) < 60000L);
    }

    /**
     * Saving an expense dated 22 days back with a weekly repeat makes copies at +7, +14 and +21
     * days, each for the same 8.
     */
    @Test
    public void savingAPastWeeklyExpenseAddsEveryWeekUpToToday() {
        MainActivity main = SpeseUi.start();
        String mezzo = SpeseUi.veicolo(main);
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        ListaSpeseFragment lista = SpeseUi.frammento(main, ListaSpeseFragment.class);
        lista.getView().findViewById(R.id.add).performClick();
        Host.idle();
        // The add button shows the expense dialog as a child fragment tagged "fragment_spese".
        View v = lista.getChildFragmentManager().findFragmentByTag("fragment_spese").getView();
        v.findViewById(R.id.icona_scegli).performClick();
        Host.idle();
        SpeseUi.tocca((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1), "parcheggio.png");
        ((EditText) v.findViewById(R.id.edImporto)).setText("8");
        Calendar giorno = Calendar.getInstance();
        giorno.setTimeInMillis(treSettimaneFa());
        v.findViewById(R.id.edData).performClick();
        Host.idle();
        // The date field opens a DatePickerDialog through the platform fragment manager. Choosing
        // the day and pressing OK fills the date.
        DatePickerDialog calendario = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("DatePickerDialog");
        calendario.onDayOfMonthSelected(giorno.get(Calendar.YEAR), giorno.get(Calendar.MONTH), giorno.get(Calendar.DATE));
        calendario.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Host.idle();
        // "Every week" (R.array.repeats / repeats_value: 12).
        ((Spinner) v.findViewById(R.id.spinner_repeat)).setSelection(8);
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();

        // Four rows: the original first, then #1 to #3.
        List<DbManutenzione> tutte = new SqlManutenzione().getAllManutenzione(mezzo, true, false, "t", null, 0, 0);
        assertEquals(4, tutte.size());
        DbManutenzione prima = tutte.get(0);
        assertEquals(12, prima.getToDo());
        Calendar salvata = Calendar.getInstance();
        salvata.setTimeInMillis(prima.getDataManutenzione());
        // For the original, only the day of the year is compared. Its time of day is not checked.
        assertEquals(giorno.get(Calendar.DAY_OF_YEAR), salvata.get(Calendar.DAY_OF_YEAR));
        for (int i = 1; i <= 3; i++) {
            assertEquals(prima.getTabId() + "#" + i, tutte.get(i).getTabId());
            assertEquals(piuGiorni(prima.getDataManutenzione(), 7 * i), (long) tutte.get(i).getDataManutenzione());
            assertEquals(8, tutte.get(i).getPrezzo(), 0.001);
        }
    }

    /**
     * A vehicle "Van" with odometer 12500 gets a monthly expense, an every-1000-km expense and a
     * plain one. The first ripetiSpese(true) fills both series, and the second adds nothing.
     */
    @Test
    public void monthEndAndDistanceRepeatsAndDeletingTheSeries() {
        DbMezzo furgone = new DbMezzo();
        furgone.init();
        furgone.setNome("Van");
        furgone.setOdoAttuale(12500);
        String mezzo = new SqlMezzo().registraMezzo(furgone);

        // Monthly from the last day of the month four months back: the copies keep to month ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -4);
        // Last day of the month four months back, at 23:59:59.999, so the copies can be compared
        // to the millisecond.
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        DbManutenzione mensile = ripetuta(mezzo, "leasing.png", c.getTimeInMillis(), 0, 8);
        // Every 1000 km from 10000 with the odometer at 12500.
        DbManutenzione aKm = ripetuta(mezzo, "olio.png", System.currentTimeMillis() - 10 * GIORNO, 10000, 1000);
        // A plain expense with no repeat, which the series delete must leave alone.
        DbManutenzione altra = SpeseUi.spesa(mezzo, "lavaggio.png", 10, System.currentTimeMillis() - GIORNO, 0, "");

        // Copies are due here, and the call returns true.
        assertTrue(new SqlManutenzione().ripetiSpese(true));

        List<DbManutenzione> mesi = serie(mezzo, mensile.getTabId());
        assertEquals(4, mesi.size());
        // Each step adds a month and then moves to that month's last day. Adding a month to a 31st
        // lands on the 30th of a 30-day month, and a later add would then stay on the 30th. Three
        // copies are made, because this month's end is still ahead.
        for (int i = 1; i <= 3; i++) {
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
            assertEquals(c.getTimeInMillis(), (long) mesi.get(i).getDataManutenzione());
        }
        List<DbManutenzione> km = serie(mezzo, aKm.getTabId());
        // Starting from 10000, the repeats at 11000 and 12000 are within the 12500 odometer, and
        // 13000 is not.
        assertEquals(3, km.size());
        assertEquals(aKm.getTabId() + "#1", km.get(1).getTabId());
        assertEquals(11000, km.get(1).getOdo());
        assertEquals(12000, km.get(2).getOdo());
        new SqlManutenzione().ripetiSpese(true);
        // A second run finds nothing more due.
        assertEquals("nothing more is due", 4, serie(mezzo, mensile.getTabId()).size());
        assertEquals(3, serie(mezzo, aKm.getTabId()).size());

        // Deleting the first of a series (as DialogSpese does, with its repeat code) deletes its copies.
        new SqlManutenzione().deleteManutenzione(mensile.getTabId(), mensile.getToDo());
        assertTrue(serie(mezzo, mensile.getTabId()).isEmpty());
        assertEquals(3, serie(mezzo, aKm.getTabId()).size());
        assertEquals(1, serie(mezzo, altra.getTabId()).size());
    }
}
