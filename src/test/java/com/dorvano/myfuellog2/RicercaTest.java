/*
 * Tests the search screen reached by drawer item 35. Records are made before the drawer opens, and
 * then text is typed into the filter field. Each test checks the result count, what opens when a
 * row is tapped and how the matched text is coloured. The helpers create refuel records for the
 * active car, type a search and tap the row whose texts contain a given string.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.report.RicercaFragment;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.veicoli.ListaVeicoliFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search, and opening what it found. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class RicercaTest {

    /**
     * Creates a refuel record for the active car with fixed odometer, quantity and price. Only its
     * type and note vary.
     */
    private static void rif(int tipo, String note) {
        DbRif r = new DbRif();
        r.init();
        r.setMezzoId(RecordsUi.activeCar());
        r.setTipoRif(tipo);
        r.setOdo(1000);
        r.setQuantita(30);
        r.setPrezzo(54);
        // 86 400 000 ms back: one day before now.
        r.setDataRif(System.currentTimeMillis() - 86400_000L);
        r.setNote(note);
        new SqlRif(true).registraRifornimento(r);
    }

    /**
     * Setting the text starts the filtering, and idling lets it finish before the list is read.
     */
    private static RecyclerView cerca(MainActivity main, String testo) {
        ((EditText) main.findViewById(R.id.filtra_text)).setText(testo);
        Host.idle();
        return main.findViewById(R.id.recyclerView);
    }

    /** Taps the result whose row shows the text, and returns the dialogs then open over the search. */
    private static FragmentManager tocca(MainActivity main, RecyclerView rv, String testo) {
        // Each row's shown texts are joined, and the first row containing the string is tapped; if
        // no row matches, the test fails with that string.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (RecordsUi.texts(rv.getChildAt(i)).toString().contains(testo)) {
                RecordsUi.tapRow(rv, i);
                // The dialogs open in the child manager of the fragment shown in the main frame,
                // not in the activity's manager.
                return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getChildFragmentManager();
            }
        throw new AssertionError(testo);
    }

    @Test
    public void findsTheVehicleAndItsResultOpensTheVehicleList() {
        MainActivity main = RecordsUi.open(35);
        RecyclerView rv = cerca(main, "My c");
        // Only the car made on the way through the intro exists, so "My c" matches exactly one
        // result.
        assertEquals(1, rv.getAdapter().getItemCount());
        tocca(main, rv, "My car");
        // Leaves time for the switch of screens to finish.
        RecordsUi.pause(2500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ListaVeicoliFragment);
        assertEquals(31, main.getResult().getCurrentSelection());
    }

    @Test
    public void refuelAndExpenseResultsOpenTheirDialogsANoteNoneAndShortTextClears() {
        // Three records contain "gomme": refuels of type 1 and type 502, and an expense dated an
        // hour back.
        MainActivity main = RecordsUi.open(35, () -> {
            rif(1, "gomme ok");
            rif(502, "gomme nuove");
            DbManutenzione m = new DbManutenzione();
            m.init();
            m.setMezzoId(RecordsUi.activeCar());
            m.setIcona("pneumatici.png");
            m.setDataManutenzione(System.currentTimeMillis() - 3600_000L);
            m.setNote("gomme invernali");
            new SqlManutenzione(true).registraManutenzione(m, false);
        });
        RecyclerView rv = cerca(main, "gomme");
        assertEquals(3, rv.getAdapter().getItemCount());

        FragmentManager fm = tocca(main, rv, "gomme ok");
        assertNotNull(fm.findFragmentByTag("fragment_rifornimento"));
        ((DialogFragment) fm.findFragmentByTag("fragment_rifornimento")).dismiss();
        fm = tocca(main, rv, "gomme invernali");
        assertNotNull(fm.findFragmentByTag("fragment_spese"));
        ((DialogFragment) fm.findFragmentByTag("fragment_spese")).dismiss();
        // Idling lets the dismissal finish, so the check below sees no leftover fragment.
        Host.idle();
        fm = tocca(main, rv, "gomme nuove");
        // Tapping the type-502 refuel opens no dialog.
        assertTrue(fm.getFragments().isEmpty());

        // Two letters empty the list and show the no-data view.
        rv = cerca(main, "go");
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void theTypedTextIsHighlightedLiterallyWhateverItsCase() {
        MainActivity main = RecordsUi.open(35, () -> rif(1, "cambio (Olio) fatto"));
        // Lower case with an opening parenthesis: the match ignores case and takes the parenthesis
        // as a plain character.
        RecyclerView rv = cerca(main, "(olio");
        TextView note = rv.getChildAt(0).findViewById(R.id.note);
        Spanned testo = (Spanned) note.getText();
        assertEquals("cambio (Olio) fatto", testo.toString().trim());
        ForegroundColorSpan[] rosso = testo.getSpans(0, testo.length(), ForegroundColorSpan.class);
        assertEquals(1, rosso.length);
        // The coloured span covers the stored text "(Olio", keeping the record's own capital
        // letter.
        assertEquals("(Olio", testo.subSequence(testo.getSpanStart(rosso[0]), testo.getSpanEnd(rosso[0])).toString());
    }
}
