/*
 * Robolectric tests that drive the invoice editor as a user would: they open the invoice list from
 * the drawer, tap the FAB, pick a header type, type the header amount and odometer, add rows
 * through a dialog and save. Results are checked in the database through SqlManutenzione, in the
 * on-screen text made by the shared currency formatter, and in the photo file. An invoice is a
 * header record whose id ends in ",0000" plus row records that share its prefix, from ",0001" on.
 * The header's stored amount is what the rows leave of the header total. apri must run first,
 * since nuova and the asserts read the main, mezzo and lista fields it sets.
 */
package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fattura;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Invoices, a header with several rows, from the drawer's Invoices item. */
@RunWith(RobolectricTestRunner.class)
public class FattureTest {

    /**
     * Set by apri, which each test calls before using any helper that reads these fields.
     */
    private MainActivity main;
    private String mezzo;
    private ListaSpeseFattureFragment lista;

    /**
     * Drawer position 12 opens the invoice list. The list fragment is looked up only after the tap
     * has shown it.
     */
    private void apri() {
        main = SpeseUi.start();
        mezzo = SpeseUi.veicolo(main);
        Host.tapDrawer(main, 12);
        lista = SpeseUi.frammento(main, ListaSpeseFattureFragment.class);
    }

    /**
     * The FAB starts SpeseInserisciFattura. Idling the main looper first lets the click run before
     * the started activity is fetched.
     */
    private SpeseInserisciFattura nuova() {
        lista.getView().findViewById(R.id.fab).performClick();
        Host.idle();
        return Host.nextActivity(SpeseInserisciFattura.class);
    }

    /**
     * Opens the header type dialog and taps the icon with the given file name, which sets the
     * invoice's type.
     */
    private static void testata(SpeseInserisciFattura f, String icona) {
        f.findViewById(R.id.linea_spesa).performClick();
        Host.idle();
        SpeseUi.tocca((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1), icona);
    }

    /** Taps row i of the invoice (0 is "Add"), picks a type if given, types the amount, OK or Remove. */
    private static void riga(SpeseInserisciFattura f, int i, String icona, String importo, DialogAction azione) {
        ((LinearLayout) f.findViewById(R.id.llDIsplayForToDoInflater)).getChildAt(i).performClick();
        Host.idle();
        // The row dialog is the latest one shown after the tap. A null icona or importo leaves
        // that field as the dialog filled it, which is how an existing row is removed without
        // retyping it.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (icona != null) SpeseUi.tocca((GridView) d.findViewById(R.id.gridView1), icona);
        if (importo != null) ((EditText) d.findViewById(R.id.edPrezzo)).setText(importo);
        d.getActionButton(azione).performClick();
        Host.idle();
    }

    private List<DbManutenzione> righeDb(String testata) {
        return new SqlManutenzione().getAllManutenzioneFattura(testata);
    }

    /**
     * Expected screen text uses the same formatter as the app, so it matches whatever locale the
     * test runs in.
     */
    private String soldi(double v) {
        return TabAdapter.getInstance().getCurrencyFormatter().format(v);
    }

    /**
     * The header is 100 and the rows are 30 and 12.5. The rows total 42.5, so 100 − 42.5 = 57.5 is
     * left: it is shown in parentheses, stored as getImporto, and getImportoTotale keeps the 100.
     */
    @Test
    public void invoiceWithTwoRowsAndAPhotoIsSavedListedReopenedAndDeleted() throws Exception {
        apri();
        SpeseInserisciFattura f = nuova();
        testata(f, "tagliando.png");
        ((EditText) f.findViewById(R.id.edImporto)).setText("100");
        ((EditText) f.findViewById(R.id.edOdo)).setText("15000");
        riga(f, 0, "olio.png", "30", DialogAction.POSITIVE);
        riga(f, 0, "filtroolio.png", "12.5", DialogAction.POSITIVE);
        assertEquals("(" + soldi(57.5) + ")", ((TextView) f.findViewById(R.id.totale_mancante)).getText().toString());
        SpeseUi.allegaFoto(f, f.findViewById(R.id.bottone_foto));
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertTrue(f.isFinishing());

        List<Fattura> fatture = new SqlManutenzione().getAllFatture(mezzo);
        assertEquals(1, fatture.size());
        Fattura fattura = fatture.get(0);
        // The header id ends in ",0000". Its prefix followed by ",0001" names the first row.
        assertTrue(fattura.getTabId(), fattura.getTabId().endsWith(",0000"));
        assertEquals("tagliando.png", fattura.getIcona());
        assertEquals(57.5, fattura.getImporto(), 0.001);
        assertEquals(100, fattura.getImportoTotale(), 0.001);
        List<DbManutenzione> righe = righeDb(fattura.getTabId());
        assertEquals(2, righe.size());
        String chiave = fattura.getTabId().replace(",0000", "");
        assertEquals(chiave + ",0001", righe.get(0).getTabId());
        assertEquals("olio.png", righe.get(0).getIcona());
        // The second row never got an odometer of its own, yet it stores 15000, the header's
        // reading.
        assertEquals(15000, righe.get(1).getOdo());
        // The photo is named after the header's full id, which is how deleting the invoice finds
        // and removes it.
        java.io.File foto = new java.io.File(main.getExternalFilesDir(null), "photos/" + fattura.getTabId() + ".jpg");
        assertTrue(foto.exists());
        RecyclerView rv = lista.getView().findViewById(R.id.recyclerView);
        // The list shows one line per invoice, with the header type and the full 100 rather than
        // the 57.5 remainder.
        assertEquals(List.of("Service " + soldi(100)), SpeseUi.righe(rv));

        SpeseUi.tocca(rv, 0);
        f = Host.nextActivity(SpeseInserisciFattura.class);
        assertEquals("100.00", ((EditText) f.findViewById(R.id.edImporto)).getText().toString());
        // Three children: the "Add" entry at index 0 and the two saved rows.
        assertEquals(3, ((LinearLayout) f.findViewById(R.id.llDIsplayForToDoInflater)).getChildCount());
        f.findViewById(R.id.bottone_delete).performClick();
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertTrue(new SqlManutenzione().getAllFatture(mezzo).isEmpty());
        assertTrue(new SqlManutenzione().getAllManutenzione(mezzo, false, false, "t", null, 0, 0).isEmpty());
        assertFalse(foto.exists());
    }

    /**
     * Save is refused twice: first because no type is chosen, then because the odometer is 9000.5,
     * which sets an error on its field. Nothing is stored until both are right.
     */
    @Test
    public void editedInvoiceLosesItsRemovedRowAndSaveNeedsTypeAndOdometer() {
        apri();
        SpeseInserisciFattura f = nuova();
        ((EditText) f.findViewById(R.id.edImporto)).setText("80");
        ((EditText) f.findViewById(R.id.edOdo)).setText("9000");
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertFalse("no type chosen", f.isFinishing());
        testata(f, "carrozzeria.png");
        ((EditText) f.findViewById(R.id.edOdo)).setText("9000.5");
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertNotNull(((TextInputLayout) f.findViewById(R.id.layout_edOdo)).getError());
        assertFalse(f.isFinishing());
        assertTrue(new SqlManutenzione().getAllFatture(mezzo).isEmpty());

        ((EditText) f.findViewById(R.id.edOdo)).setText("9000");
        riga(f, 0, "verniciatura.png", "50", DialogAction.POSITIVE);
        // A refund type is always stored as a negative amount.
        riga(f, 0, "addmoney.png", "20", DialogAction.POSITIVE);
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        Fattura fattura = new SqlManutenzione().getAllFatture(mezzo).get(0);
        // The rows 50 and −20 total 30, so the stored header amount is 80 − 30 = 50.
        assertEquals(50, fattura.getImporto(), 0.001);
        assertEquals(-20, righeDb(fattura.getTabId()).get(1).getPrezzo(), 0.001);

        // Passing the header's id in the "tabId" extra opens the saved invoice for editing.
        Intent modifica = new Intent(main, SpeseInserisciFattura.class).putExtra("tabId", fattura.getTabId());
        f = Robolectric.buildActivity(SpeseInserisciFattura.class, modifica).setup().get();
        // Index 1 is the row for 50, because the addmoney row is the one left afterwards. NEUTRAL
        // removes it.
        riga(f, 1, null, null, DialogAction.NEUTRAL);
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        List<DbManutenzione> righe = righeDb(fattura.getTabId());
        assertEquals(1, righe.size());
        assertEquals("addmoney.png", righe.get(0).getIcona());
        fattura = new SqlManutenzione().getAllFatture(mezzo).get(0);
        // Only the −20 row is left, so the header keeps 80 − (−20) = 100, while the total stays
        // 80.
        assertEquals(100, fattura.getImporto(), 0.001);
        assertEquals(80, fattura.getImportoTotale(), 0.001);
    }

    /**
     * A row added after reopening must survive recreate(), which rebuilds the activity as a
     * rotation does, and must still be written by the later accept.
     */
    @Test
    public void rowAddedToASavedInvoiceIsKeptThroughARotation() {
        apri();
        SpeseInserisciFattura f = nuova();
        testata(f, "tagliando.png");
        ((EditText) f.findViewById(R.id.edImporto)).setText("100");
        ((EditText) f.findViewById(R.id.edOdo)).setText("15000");
        riga(f, 0, "olio.png", "30", DialogAction.POSITIVE);
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        String testata = new SqlManutenzione().getAllFatture(mezzo).get(0).getTabId();

        ActivityController<SpeseInserisciFattura> c = Robolectric.buildActivity(SpeseInserisciFattura.class,
                new Intent(main, SpeseInserisciFattura.class).putExtra("tabId", testata)).setup();
        riga(c.get(), 0, "filtroolio.png", "12.5", DialogAction.POSITIVE);
        c.recreate();
        Host.idle();
        f = c.get();
        // The "Add" entry, the olio row saved earlier, and the row added before the activity was
        // recreated.
        assertEquals(3, ((LinearLayout) f.findViewById(R.id.llDIsplayForToDoInflater)).getChildCount());
        f.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertEquals(2, righeDb(testata).size());
    }
}
