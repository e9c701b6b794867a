/*
 * Stores records of four kinds for the active car in March 2024 and opens the screen
 * RecordsUi.open(13, ...) shows. It then checks the rows the RecyclerView lays out: titles under a
 * month header, hiding by category, reversing the order, deleting by long press and opening a
 * row's photo. The tall qualifier lets every row be laid out at once, since titoli reads only the
 * attached children.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The timeline of refuels, expenses, trips and diary entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class TimelineTest {

    /**
     * Local time at the start of the given hour; clear() first drops the current minutes, seconds
     * and milliseconds.
     */
    private static long marzo(int giorno, int ora) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, giorno, ora, 0);
        return c.getTimeInMillis();
    }

    /**
     * Returns the id registraRifornimento gives back, which tests use to read the record again or
     * to name its photo.
     */
    private static String rif(int tipo, int giorno, String note) {
        DbRif r = new DbRif();
        r.init();
        r.setMezzoId(RecordsUi.activeCar());
        r.setTipoRif(tipo);
        r.setOdo(1000 + giorno);
        r.setDataRif(marzo(giorno, 10));
        r.setQuantita(30);
        r.setPrezzo(54);
        r.setNote(note);
        r.setViaggio("Roma");
        return new SqlRif(true).registraRifornimento(r);
    }

    private static String spesa(int giorno) {
        DbManutenzione m = new DbManutenzione();
        m.init();
        m.setMezzoId(RecordsUi.activeCar());
        m.setIcona("tagliando.png");
        m.setDataManutenzione(marzo(giorno, 10));
        m.setPrezzo(120);
        m.setNote("");
        return new SqlManutenzione(true).registraManutenzione(m, false);
    }

    /**
     * Types 1, 502 and 101 plus one expense on four dates. Shown newest first, the 101 row is
     * titled with the trip-start text and the 502 row with its note.
     */
    private static void dati() {
        rif(1, 5, "");
        spesa(8);
        rif(502, 12, "gomme nuove");
        rif(101, 20, "");
    }

    /** The title of each row, top to bottom (the date header's month for a header). */
    private static List<String> titoli(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // A header row has no descrizione view, so it is listed as "-".
            View t = rv.getChildAt(i).findViewById(R.id.descrizione);
            out.add(t == null ? "-" : ((android.widget.TextView) t).getText().toString());
        }
        return out;
    }

    @Test
    public void showsRefuelsExpensesDiaryAndTripsUnderTheirMonth() {
        MainActivity main = RecordsUi.open(13, TimelineTest::dati);
        String tagliando = DBAdapter.getInstance().getDescrizioneSpesa("tagliando.png");
        // After the header, the order is newest first: the 20th, 12th, 8th, then 5th.
        assertEquals(List.of("-", main.getString(R.string.trip_start), "gomme nuove", tagliando,
                main.getString(R.string.Rifornimento)), titoli(main));
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        assertTrue(RecordsUi.texts(rv.getChildAt(0)).toString(), RecordsUi.texts(rv.getChildAt(0)).contains("2024"));
        assertTrue(RecordsUi.texts(rv.getChildAt(3)).contains("$120.00"));
    }

    @Test
    public void categoryIconsHideTheirRowsAndTheSortIconTurnsTheOrder() {
        MainActivity main = RecordsUi.open(13, TimelineTest::dati);
        String rifornimento = main.getString(R.string.Rifornimento);
        main.findViewById(R.id.icon_fuel).performClick();
        main.findViewById(R.id.icon_diario).performClick();
        Host.idle();
        assertEquals(List.of("-", main.getString(R.string.trip_start), DBAdapter.getInstance().getDescrizioneSpesa("tagliando.png")), titoli(main));
        // Fuel rows come back while the diary stays hidden, and the sort icon then puts the oldest
        // record first and the trip start last.
        main.findViewById(R.id.icon_fuel).performClick();
        main.findViewById(R.id.icon_sort).performClick();
        Host.idle();
        List<String> titoli = titoli(main);
        assertEquals(rifornimento, titoli.get(1));
        assertEquals(main.getString(R.string.trip_start), titoli.get(titoli.size() - 1));
    }

    @Test
    public void aLongPressDeletesTheRecordAfterConfirmation() {
        List<String> ids = new ArrayList<>();
        MainActivity main = RecordsUi.open(13, () -> {
            ids.add(rif(1, 5, ""));
            ids.add(spesa(8));
        });
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        // Row 1 twice: the expense of the 8th is deleted first, then the refuel moves up into row
        // 1 and goes next.
        for (int riga : new int[]{1, 1}) {
            RecordsUi.pause(500);
            View c = rv.getChildAt(riga);
            float x = c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holding for a second before ACTION_UP makes the touch a long press, which opens the
            // confirmation dialog.
            RecordsUi.pause(1000);
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            RecordsUi.dialog().getActionButton(DialogAction.POSITIVE).performClick();
            Host.idle();
        }
        // A deleted record read back by id has a null tab id.
        assertNull(new SqlManutenzione().getManutenzione(ids.get(1)).getTabId());
        assertNull(new SqlRif().getRif(ids.get(0)).getTabId());
        assertEquals(List.of("-"), titoli(main));
    }

    @Test
    public void aPhotoOnARowOpensInThePager() {
        // The photo file is named after the refuel's id plus .jpg, and the row then shows it.
        MainActivity main = RecordsUi.open(13, () -> RecordsUi.foto(rif(1, 5, "") + ".jpg"));
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        View foto = rv.getChildAt(1).findViewById(R.id.la_foto);
        assertTrue(foto.isShown());
        RecordsUi.tapInside(rv, foto);
        ViewPager pager = RecordsUi.dialog().getCustomView().findViewById(R.id.viewpager);
        // One page: the single photo.
        assertEquals(1, pager.getAdapter().getCount());
    }
}
