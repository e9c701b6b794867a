/*
 * Exercises the diary of odometer readings and notes under Robolectric by opening the main screen
 * through RecordsUi, clicking dialog buttons and list rows, and then checking two things: the
 * records read back through SqlRif and the texts shown in the RecyclerView. Seed records are
 * written with registra inside the runnable given to RecordsUi.open, so they are already stored
 * when the screen first draws. Every accept or delete click is followed by Host.idle, so queued
 * main-looper work runs before anything is asserted.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The diary of odometer readings and notes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DiarioTest {

    /**
     * Flattens each diary record of the active car into "type:odo:note", in the order
     * getAllRifDiario returns them. A whole diary can then be checked with one list equality; for
     * example, a note saved with no reading comes back as "502:0:gomme nuove".
     */
    private static List<String> diario() {
        List<String> out = new ArrayList<>();
        for (DbRif r : new SqlRif().getAllRifDiario(RecordsUi.activeCar(), true, null)) out.add(r.getTipoRif() + ":" + r.getOdo() + ":" + r.getNote());
        return out;
    }

    /**
     * Writes a record straight to the database without going through any dialog, for use in the
     * setup runnables passed to RecordsUi.open.
     */
    private static void registra(int tipo, int odo, long quando, String note) {
        DbRif r = new DbRif();
        r.init();
        r.setMezzoId(RecordsUi.activeCar());
        r.setTipoRif(tipo);
        r.setOdo(odo);
        r.setDataRif(quando);
        r.setNote(note);
        r.setMarca(new SimpleDateFormat("yyyyMMdd", Locale.US).format(quando)); // as the diary's dialog stores a reading's day
        new SqlRif(true).registraRifornimento(r);
    }

    /**
     * Builds a local-time timestamp at the start of the given hour, with a zero-based month as in
     * Calendar. For example, giorno(2024, 2, 5, 23) is 5 March 2024 at 23:00.
     */
    private static long giorno(int anno, int mese, int giorno, int ora) {
        Calendar c = Calendar.getInstance();
        // Without clear, the current seconds and milliseconds would stay in the calendar, and the
        // timestamps would differ from run to run.
        c.clear();
        c.set(anno, mese, giorno, ora, 0);
        return c.getTimeInMillis();
    }

    /**
     * Opens the odometer dialog from the toolbar action, types the value, taps accept and idles.
     * It returns the dialog so that a caller can check whether the dialog stayed open after a
     * refused value.
     */
    private static MaterialDialog lettura(MainActivity main, String odo) {
        main.findViewById(R.id.action_odo).performClick();
        MaterialDialog d = RecordsUi.dialog();
        ((EditText) d.getCustomView().findViewById(R.id.odo)).setText(odo);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        return d;
    }

    private static List<List<String>> righe(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(RecordsUi.texts(rv.getChildAt(i)));
        return out;
    }

    @Test
    public void addsAnOdometerReadingAndANote() {
        MainActivity main = RecordsUi.open(7);
        lettura(main, "1500");
        main.findViewById(R.id.action_other).performClick();
        MaterialDialog d = RecordsUi.dialog();
        ((EditText) d.getCustomView().findViewById(R.id.edNote)).setText("gomme nuove");
        ((EditText) d.getCustomView().findViewById(R.id.edImporto)).setText("320");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();

        // The query lists the note before the reading, while the screen shows the reading in row
        // 0, so the two orders are checked separately. The typed amount 320 is expected back as
        // "$320.00".
        assertEquals(List.of("502:0:gomme nuove", "501:1500:"), diario());
        List<List<String>> righe = righe(main);
        assertEquals(2, righe.size());
        assertTrue(righe.toString(), righe.get(0).contains("1500"));
        assertTrue(righe.toString(), righe.get(1).contains("gomme nuove") && righe.get(1).contains("$320.00"));
        assertEquals(View.GONE, main.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void aReadingBelowAnEarlierRefuelIsRefused() {
        // Seeds a type-1 record at odometer 2000, dated 2 × 86,400,000 ms (two days) before now.
        MainActivity main = RecordsUi.open(7, () -> registra(1, 2000, System.currentTimeMillis() - 2 * 86400_000L, ""));
        MaterialDialog d = lettura(main, "1500");
        // A reading of 1500 is below the earlier 2000, so the dialog stays open, shows 2000 in
        // odoPrima, tints the field red_100 and saves nothing. Retyping 2100 is then accepted and
        // stored.
        assertTrue(d.isShowing());
        assertEquals("2000", ((TextView) d.getCustomView().findViewById(R.id.odoPrima)).getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.red_100),
                ((ColorDrawable) d.getCustomView().findViewById(R.id.odo).getBackground()).getColor());
        assertEquals(List.of(), diario());
        ((EditText) d.getCustomView().findViewById(R.id.odo)).setText("2100");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertFalse(d.isShowing());
        assertEquals(List.of("501:2100:"), diario());
    }

    @Test
    public void aDayKeepsOneReadingWhichATapCanRemove() {
        MainActivity main = RecordsUi.open(7);
        lettura(main, "1500");
        lettura(main, "1600");
        // Two readings entered on the same day leave a single record, and it holds the later value
        // 1600.
        assertEquals(List.of("501:1600:"), diario());
        RecordsUi.tapRow(main.findViewById(R.id.recyclerView), 0);
        MaterialDialog d = RecordsUi.dialog();
        assertEquals("1600", ((EditText) d.getCustomView().findViewById(R.id.odo)).getText().toString());
        // In the edit dialog opened from the row, the neutral button deletes the reading; with the
        // diary empty, no_data turns visible.
        d.getActionButton(DialogAction.NEUTRAL).performClick();
        Host.idle();
        assertEquals(List.of(), diario());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void periodsSumTheDistancesAndTheFilterShowsOnlyNotes() {
        // Three readings, 1000 on 5 March, 1100 on 10 March and 1300 on 20 March, plus a note on
        // 12 March.
        MainActivity main = RecordsUi.open(7, () -> {
            registra(501, 1000, giorno(2024, 2, 5, 23), "");
            registra(501, 1100, giorno(2024, 2, 10, 23), "");
            registra(501, 1300, giorno(2024, 2, 20, 23), "");
            registra(502, 0, giorno(2024, 2, 12, 9), "lavaggio");
        });
        List<List<String>> righe = righe(main);
        assertEquals(4, righe.size());
        String media = main.getString(R.string.media);
        // Rows run from the latest: 1300 is 200 past 1100. The average is (1300 − 1000) / 2
        // periods = 150, so the row shows 200 − 150 = +50; the 1100 row shows 100 − 150 = −50.
        assertTrue(righe.toString(), righe.get(0).containsAll(List.of("1300", "+200", media + " 150 (+50)")));
        assertTrue(righe.toString(), righe.get(1).contains("lavaggio"));
        assertTrue(righe.toString(), righe.get(2).containsAll(List.of("1100", "+100", media + " 150 (-50)")));

        ((SwitchCompat) main.findViewById(R.id.mensile)).setChecked(true);
        Host.idle();
        righe = righe(main);
        // With the monthly switch on, the March readings fold into one row of 1300 − 1000 = +300.
        assertEquals(1, righe.size());
        assertTrue(righe.toString(), righe.get(0).containsAll(List.of("1300", "+300")));

        ((SwitchCompat) main.findViewById(R.id.mensile)).setChecked(false);
        // After the switch is turned off, the second entry of the filter dialog is picked and
        // confirmed, and only the note row remains.
        main.findViewById(R.id.filter).performClick();
        Host.idle();
        MaterialDialog filtro = RecordsUi.dialog();
        filtro.getRecyclerView().getChildAt(1).performClick();
        filtro.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        righe = righe(main);
        assertEquals(1, righe.size());
        assertTrue(righe.toString(), righe.get(0).contains("lavaggio"));
    }

    @Test
    public void aPhotoPickedForANewNoteIsKeptUnderTheNote() {
        MainActivity main = RecordsUi.open(7);
        Host.installaGalleria(main);
        File scelta = RecordsUi.foto("scelta.jpg");
        main.findViewById(R.id.action_other).performClick();
        MaterialDialog d = RecordsUi.dialog();
        d.getCustomView().findViewById(R.id.bottone_foto).performClick();
        // The photo button starts an activity for result, and the test answers that request with
        // the picked file's URI.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scelta)));
        assertEquals(View.VISIBLE, d.getCustomView().findViewById(R.id.parte_foto).getVisibility());
        // the thumbnail loads and the dialog is laid out with it
        ImageView miniatura = d.getCustomView().findViewById(R.id.la_foto);
        // The thumbnail arrives later, so the test polls up to 100 times, idling 100 ms each time
        // (at most 10 s of looper time). One more idle then lets layout give the thumbnail a
        // nonzero width.
        for (int i = 0; i < 100 && miniatura.getDrawable() == null; i++) Host.idleFor(100);
        Host.idle();
        assertTrue(miniatura.getWidth() > 0);
        ((EditText) d.getCustomView().findViewById(R.id.edNote)).setText("graffio");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();

        // Once the note is saved, a file named after the note's id must exist beside the picked
        // one, and no temp.jpg may be left.
        String id = new SqlRif().getAllRifDiario(RecordsUi.activeCar(), true, null).get(0).getTabId();
        File cartella = scelta.getParentFile();
        assertTrue(new File(cartella, id + ".jpg").exists());
        assertFalse(new File(cartella, "temp.jpg").exists());
    }
}
