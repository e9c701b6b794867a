/*
 * Tests fuel cards, from the card list screen through to each card's movements activity. Cards are
 * created through the card dialog or seeded with carta, and stored state is read back through
 * SqlTipoSpesa and SqlRif. On the movements screen, row 0 shows the balance and the later rows
 * show top-ups and charges. A charge is a refuel or expense carrying the card's id, and the
 * balance is the card's initial value minus the charges plus the top-ups.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.fuelcard.FuelcardMovimentiActivity;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Fuel cards, their top-ups and charges. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FuelcardTest {

    /**
     * Inserts an active card directly and returns what registraFuelCard gives back. Tests pass
     * that value as a fuel card id. The abbreviation is the first two letters of the name, so a
     * name shorter than two characters makes substring throw.
     */
    private static String carta(String nome, String numero, double valore) {
        Fuelcard f = new Fuelcard();
        f.setNome(nome);
        f.setAbbreviazione(nome.substring(0, 2));
        f.setNumero(numero);
        f.setNote("");
        f.setImmagine("");
        f.setValoreIniziale(valore);
        f.setAttivo(1);
        f.setTipo(1);
        f.setOrdinamento(1); // as the card dialog saves it
        return new SqlTipoSpesa(true).registraFuelCard(f);
    }

    /**
     * Lists card names in the order getAllFuelcard returns them, which is the order the drag test
     * checks.
     */
    private static List<String> carte() {
        List<String> out = new ArrayList<>();
        for (Fuelcard f : new SqlTipoSpesa().getAllFuelcard()) out.add(f.getNome());
        return out;
    }

    /** Fills the card dialog and taps its accept icon. */
    private static View compila(String nome, String abbr, String numero, String valore) {
        // The card dialog must already be open. The custom view is returned so that callers can
        // read the field errors left after a refused save.
        View v = RecordsUi.dialog().getCustomView();
        ((EditText) v.findViewById(R.id.edCarta)).setText(nome);
        ((EditText) v.findViewById(R.id.edAbbreviazione)).setText(abbr);
        ((EditText) v.findViewById(R.id.edNumero)).setText(numero);
        ((EditText) v.findViewById(R.id.edValore)).setText(valore);
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        return v;
    }

    /**
     * Taps the first card row and returns the movements activity it starts.
     */
    private static FuelcardMovimentiActivity movimenti(MainActivity main) {
        RecordsUi.tapRow(main.findViewById(R.id.recyclerView), 0);
        return Host.nextActivity(FuelcardMovimentiActivity.class);
    }

    @Test
    public void addsACardAndATopUpThatRaisesItsBalance() {
        MainActivity main = RecordsUi.open(36);
        main.findViewById(R.id.fab).performClick();
        compila("DKV", "DK", "1234", "100");
        assertEquals(List.of("DKV"), carte());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        FuelcardMovimentiActivity mov = movimenti(main);
        mov.findViewById(R.id.fab).performClick();
        View v = RecordsUi.dialog().getCustomView();
        ((EditText) v.findViewById(R.id.edValore)).setText("50");
        ((EditText) v.findViewById(R.id.edNote)).setText("ricarica");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();

        // The top-up is stored as a DbRif of type 801 under the card's id, with its amount as the
        // price.
        String id = new SqlTipoSpesa().getAllFuelcard().get(0).getTabId();
        DbRif ricarica = new SqlRif().getAllRifAll(id, true).get(0);
        assertEquals(801, ricarica.getTipoRif());
        assertEquals(50.0, ricarica.getPrezzo(), 0);
        RecyclerView rv = mov.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The balance row shows 100 + 50 = $150.00, and the top-up is listed below it.
        assertTrue(RecordsUi.texts(rv.getChildAt(0)).contains("$150.00"));
        assertTrue(RecordsUi.texts(rv.getChildAt(1)).contains("ricarica"));
    }

    @Test
    public void aCardNeedsItsFieldsAndANumberNoOtherCardHas() {
        MainActivity main = RecordsUi.open(36, () -> carta("Esso", "77", 0));
        main.findViewById(R.id.fab).performClick();
        // Saving with every field empty sets errors on the name, the abbreviation and the number.
        View v = compila("", "", "", "");
        assertNotNull(((TextInputLayout) v.findViewById(R.id.layout_edCarta)).getError());
        assertNotNull(((TextInputLayout) v.findViewById(R.id.layout_edAbbreviazione)).getError());
        assertNotNull(((TextInputLayout) v.findViewById(R.id.layout_edNumero)).getError());
        // The number 77 already belongs to the seeded card, so the number field shows the
        // duplicated error, the dialog stays open, and only "Esso" is stored.
        compila("Q8", "Q8", "77", "");
        assertEquals(main.getString(R.string.duplicated), ((TextInputLayout) v.findViewById(R.id.layout_edNumero)).getError());
        assertTrue(RecordsUi.dialog().isShowing());
        assertEquals(List.of("Esso"), carte());
    }

    @Test
    public void reordersCardsByDraggingTheHandle() throws Exception {
        MainActivity main = RecordsUi.open(36, () -> {
            carta("Esso", "1", 0);
            carta("Q8", "2", 0);
        });
        assertEquals(List.of("Esso", "Q8"), carte());
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        Host.dragSecondRowOntoFirst(rv);
        // The test waits for the new order to reach the database, polling up to 300 times with 50
        // ms real sleeps and idles, about 15 s at most.
        for (int i = 0; i < 300 && !carte().get(0).equals("Q8"); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertEquals(List.of("Q8", "Esso"), carte());
    }

    @Test
    public void aRefuelPaidByCardIsAChargeThatCanBeCorrectedButNotDeletedThere() {
        DbRif r = new DbRif();
        // r is created outside the setup runnable, so its id can be read after the runnable has
        // saved it.
        MainActivity main = RecordsUi.open(36, () -> {
            r.init();
            r.setMezzoId(RecordsUi.activeCar());
            r.setTipoRif(1);
            r.setOdo(1000);
            r.setQuantita(20);
            r.setPrezzo(40);
            r.setDataRif(System.currentTimeMillis() - 3600_000L);
            r.setFuelCardId(carta("Esso", "9", 100));
            new SqlRif(true).registraRifornimento(r);
        });
        String rid = r.getTabId();
        FuelcardMovimentiActivity mov = movimenti(main);
        RecyclerView rv = mov.findViewById(R.id.recyclerView);
        List<String> riga = RecordsUi.texts(rv.getChildAt(1));
        assertTrue(riga.toString(), riga.contains(mov.getString(R.string.Rifornimento) + " My car"));
        assertTrue(riga.toString(), riga.contains("-40.00"));
        // The charge row reads "-40.00" and is labelled with the refuel string and the car name.
        // The balance is 100 − 40 = $60.00.
        assertTrue(RecordsUi.texts(rv.getChildAt(0)).contains("$60.00"));

        RecordsUi.tapRow(rv, 1);
        View v = RecordsUi.dialog().getCustomView();
        assertEquals("40.0", ((EditText) v.findViewById(R.id.edValore)).getText().toString());
        // For a charge, the dialog hides the delete button. The amount can still be changed, and
        // the edit is written back to the refuel's price.
        assertEquals(View.GONE, v.findViewById(R.id.bottone_delete).getVisibility());
        ((EditText) v.findViewById(R.id.edValore)).setText("45");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertEquals(45.0, new SqlRif().getRif(rid).getPrezzo(), 0);
    }

    @Test
    public void anExpensePaidByCardLowersItsBalanceAndOpensAsACharge() {
        MainActivity main = RecordsUi.open(36, () -> {
            DbManutenzione m = new DbManutenzione();
            m.init();
            m.setMezzoId(RecordsUi.activeCar());
            m.setIcona("lavaggio.png");
            m.setPrezzo(30);
            m.setDataManutenzione(System.currentTimeMillis() - 3600_000L);
            m.setIntervento("");
            m.setFuelCardId(carta("Esso", "9", 100));
            new SqlManutenzione().registraManutenzione(m, false);
        });
        FuelcardMovimentiActivity mov = movimenti(main);
        RecyclerView rv = mov.findViewById(R.id.recyclerView);
        List<String> riga = RecordsUi.texts(rv.getChildAt(1));
        assertTrue(riga.toString(), riga.contains("-30.00"));
        // The expense's 30 is charged to the card, giving 100 − 30 = $70.00.
        assertTrue(RecordsUi.texts(rv.getChildAt(0)).toString(), RecordsUi.texts(rv.getChildAt(0)).contains("$70.00"));

        RecordsUi.tapRow(rv, 1);
        // Tapping the charge opens the same amount dialog, prefilled with 30.0.
        assertEquals("30.0", ((EditText) RecordsUi.dialog().getCustomView().findViewById(R.id.edValore)).getText().toString());
    }

    @Test
    public void aTopUpAndThenTheCardAreDeletedFromTheMovementsScreen() {
        MainActivity main = RecordsUi.open(36, () -> carta("Esso", "9", 0));
        String id = new SqlTipoSpesa().getAllFuelcard().get(0).getTabId();
        FuelcardMovimentiActivity mov = movimenti(main);
        mov.findViewById(R.id.fab).performClick();
        View v = RecordsUi.dialog().getCustomView();
        ((EditText) v.findViewById(R.id.edValore)).setText("30");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        RecyclerView rv = mov.findViewById(R.id.recyclerView);
        RecordsUi.tapRow(rv, 1);
        MaterialDialog ricarica = RecordsUi.dialog();
        ricarica.getCustomView().findViewById(R.id.bottone_delete).performClick();
        // Delete asks for confirmation, and the top-up is removed only after the positive button
        // is clicked.
        RecordsUi.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertTrue(new SqlRif().getAllRifAll(id, true).isEmpty());
        // Only the balance row is left once the top-up is gone.
        assertEquals(1, rv.getAdapter().getItemCount());

        // Tapping the header opens the card's dialog. Deleting there and confirming removes the
        // card, and the movements activity finishes.
        mov.findViewById(R.id.header).performClick();
        RecordsUi.dialog().getCustomView().findViewById(R.id.bottone_delete).performClick();
        RecordsUi.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertTrue(carte().isEmpty());
        assertTrue(mov.isFinishing());
    }
}
