/*
 * Robolectric tests of the expense dialog, opened from the expenses list. Most tests call apri(),
 * which sets main, mezzo and lista. Tests that need preferences or stored data first set those
 * three fields themselves before the list opens. nuova() then opens the dialog from the list,
 * picks a type from the icon grid and types an amount. Results are checked against the expense
 * table, the list's rows and the photo files under the app's external files folder.
 */
package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Add, edit and delete an expense in DialogSpese, from the expenses list. */
@RunWith(RobolectricTestRunner.class)
public class DialogSpeseTest {

    /**
     * Set before any helper runs, because dialogo(), nuova(), spese(), righe() and foto() all read
     * these fields.
     */
    private MainActivity main;
    private String mezzo;
    private ListaSpeseFragment lista;

    private void apri() {
        main = SpeseUi.start();
        mezzo = SpeseUi.veicolo(main);
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        lista = SpeseUi.frammento(main, ListaSpeseFragment.class);
    }

    private View dialogo() {
        DialogSpese d = (DialogSpese) lista.getChildFragmentManager().findFragmentByTag("fragment_spese");
        // Null when no dialog is registered, or when it is registered but no longer added, so a
        // test can assert that the dialog has closed.
        return d == null || !d.isAdded() ? null : d.getView();
    }

    /** FAB "add" → the type picked from the icon grid → amount. */
    private View nuova(String icona, String importo) {
        lista.getView().findViewById(R.id.add).performClick();
        Host.idle();
        View v = dialogo();
        // A null icon leaves the type unset, which is used to test a refused save.
        if (icona != null) {
            v.findViewById(R.id.icona_scegli).performClick();
            Host.idle();
            // The type is chosen by touching the cell named after its icon file in the latest
            // dialog's grid.
            SpeseUi.tocca((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1), icona);
        }
        ((EditText) v.findViewById(R.id.edImporto)).setText(importo);
        return v;
    }

    private List<DbManutenzione> spese() {
        // Reads this vehicle's expenses; the tests rely on the newest one coming first.
        return new SqlManutenzione().getAllManutenzione(mezzo, false, false, "t", null, 0, 0);
    }

    private RecyclerView righe() {
        return lista.getView().findViewById(R.id.recyclerView);
    }

    private static String testo(View v, int id) {
        return ((EditText) v.findViewById(id)).getText().toString();
    }

    private File foto(String nome) {
        // Photos live under "photos/" in the app's external files folder.
        return new File(main.getExternalFilesDir(null), "photos/" + nome);
    }

    @Test
    public void addsEditsAndDeletesAnExpenseWithItsPhoto() throws Exception {
        apri();
        View v = nuova("tagliando.png", "45.5");
        ((EditText) v.findViewById(R.id.edOdo)).setText("12000");
        ((EditText) v.findViewById(R.id.edNote)).setText("oil and filters");
        SpeseUi.allegaFoto(main, v.findViewById(R.id.button_image));
        // While the dialog is open, the attached photo is kept as temp.jpg.
        assertTrue(foto("temp.jpg").exists());
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();

        List<DbManutenzione> spese = spese();
        assertEquals(1, spese.size());
        DbManutenzione s = spese.get(0);
        assertEquals("tagliando.png", s.getIcona());
        assertEquals(45.5, s.getPrezzo(), 0.001);
        assertEquals(12000, s.getOdo());
        assertEquals("oil and filters", s.getNote());
        // On save, the photo is renamed after the new expense's id and the temp file is gone.
        assertTrue(foto(s.getTabId() + ".jpg").exists());
        assertFalse(foto("temp.jpg").exists());
        assertNull(dialogo());
        assertEquals(1, righe().getAdapter().getItemCount());

        SpeseUi.tocca(righe(), 0);
        v = dialogo();
        // The stored amount is shown with two decimals: 45.5 becomes "45.50".
        assertEquals("45.50", testo(v, R.id.edImporto));
        assertEquals("12000", testo(v, R.id.edOdo));
        ((EditText) v.findViewById(R.id.edImporto)).setText("50");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertEquals(50, spese().get(0).getPrezzo(), 0.001);
        assertEquals(1, spese().size());

        SpeseUi.tocca(righe(), 0);
        dialogo().findViewById(R.id.bottone_delete).performClick();
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertTrue(spese().isEmpty());
        assertEquals(0, righe().getAdapter().getItemCount());
        // Deleting the expense also removes its photo.
        assertFalse(foto(s.getTabId() + ".jpg").exists());
    }

    @Test
    public void saveIsRefusedWithoutATypeOrWithAnAmountThatIsNoNumber() {
        apri();
        View v = nuova(null, "30");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertNotNull(((TextInputLayout) v.findViewById(R.id.layout_edTipoSpesa)).getError());
        assertTrue(spese().isEmpty());
        assertNotNull(dialogo());

        v.findViewById(R.id.icona_scegli).performClick();
        Host.idle();
        SpeseUi.tocca((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1), "lavaggio.png");
        ((EditText) v.findViewById(R.id.edImporto)).setText("12,50");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertNotNull(((TextInputLayout) v.findViewById(R.id.layout_edImporto)).getError());
        assertTrue(spese().isEmpty());

        ((EditText) v.findViewById(R.id.edImporto)).setText("12.50");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertEquals(12.5, spese().get(0).getPrezzo(), 0.001);
    }

    @Test
    public void amountInAForeignCurrencyIsSavedInTheHomeOneWithTheRateInTheNote() {
        main = SpeseUi.start();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("useCurrency", "y")
                .putString("homeCurrency", "EUR").putString("currency_1", "USD")
                .putString("valuteRates", "[{\"Iso\":\"USD\",\"Rate\":1.25},{\"Iso\":\"EUR\",\"Rate\":1}]").commit();
        mezzo = SpeseUi.veicolo(main);
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        lista = SpeseUi.frammento(main, ListaSpeseFragment.class);
        View v = nuova("assicurazione.png", "125");
        // Selects the first foreign currency, USD, for the amount typed.
        v.findViewById(R.id.valuta1).performClick();
        Host.idle();
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        DbManutenzione s = spese().get(0);
        assertEquals(100, s.getPrezzo(), 0.001);
        // The note keeps the original amount and the rate. It is built with String.format, so its
        // decimal separator follows the test's default locale.
        assertEquals(String.format("USD %.2f (%.4f USD/EUR)", 125.0, 1.25), s.getNote());
    }

    @Test
    public void placeSearchOpensThePickerAndThePlaceItAnswersIsSaved() {
        apri();
        View v = nuova("lavaggio.png", "9");
        v.findViewById(R.id.bottone_search).performClick();
        Host.idle();
        DialogSpese d = (DialogSpese) lista.getChildFragmentManager().findFragmentByTag("fragment_spese");
        // The place picker is registered in the dialog's parent manager under the tag
        // "DialogSpese".
        assertTrue(d.getParentFragmentManager().findFragmentByTag("DialogSpese") instanceof com.dorvano.myfuellog2.util.MyMapDialogFragment);

        // No Play services here: the map never comes up, so the picker's answer is sent as it sends it.
        com.dorvano.myfuellog2.oggetti.Distributore posto = new com.dorvano.myfuellog2.oggetti.Distributore();
        posto.setNome("Car wash Rossi");
        posto.setIndirizzo("Via Roma 1, Milano");
        posto.setLatitudine(45.46);
        posto.setLongitudine(9.19);
        posto.setIdStazione("*MANUAL*");
        // The type extra marks the broadcast as a chosen station, and the tag extra matches the
        // picker's tag, so the answer reaches this dialog.
        android.content.Intent scelta = new android.content.Intent("com.dorvano.myfuellog2.broadcast.LOCALE")
                .putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCELTO_STAZIONE")
                .putExtra("stazione", posto).putExtra("tag", "DialogSpese");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).sendBroadcast(scelta);
        Host.idle();
        assertEquals("Car wash Rossi", testo(v, R.id.edOfficina));
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        DbManutenzione s = spese().get(0);
        assertEquals("Car wash Rossi", s.getOfficina());
        assertEquals("Via Roma 1, Milano", s.getIndirizzo());
        assertEquals(45.46, s.getLatitudine(), 1e-9);
        assertEquals(9.19, s.getLongitudine(), 1e-9);
    }

    @Test
    public void longPressRepeatsAnExpenseAsANewOneDatedToday() {
        main = SpeseUi.start();
        mezzo = SpeseUi.veicolo(main);
        // Ten days in milliseconds: 10 × 86,400,000.
        long dieciGiorniFa = System.currentTimeMillis() - 10 * 86400000L;
        DbManutenzione vecchia = SpeseUi.spesa(mezzo, "autostrada.png", 7.4, dieciGiorniFa, 5000, "A4");
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        lista = SpeseUi.frammento(main, ListaSpeseFragment.class);

        // A long press on the first row opens an AlertDialog menu whose first item is the repeat
        // action.
        righe().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Host.idle();
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(main.getString(R.string.repeat_expense), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Host.idle();
        View v = dialogo();
        // The copy keeps the amount but clears the odometer.
        assertEquals("7.40", testo(v, R.id.edImporto));
        assertEquals("", testo(v, R.id.edOdo));
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();

        List<DbManutenzione> spese = spese();
        assertEquals(2, spese.size());
        DbManutenzione nuova = spese.get(0);
        assertNotEquals(vecchia.getTabId(), nuova.getTabId());
        assertEquals("autostrada.png", nuova.getIcona());
        assertEquals("A4", nuova.getNote());
        assertEquals(0, nuova.getOdo());
        // The new expense is dated within the last hour, and the original keeps its date and
        // odometer at index 1.
        assertTrue(System.currentTimeMillis() - nuova.getDataManutenzione() < 3600000L);
        assertEquals(dieciGiorniFa, (long) spese.get(1).getDataManutenzione());
        assertEquals(5000, spese.get(1).getOdo());
    }

    @Test
    public void filteringTheTypeGridByATextNoTypeHasEmptiesIt() throws Exception {
        apri();
        nuova(null, "");
        dialogo().findViewById(R.id.icona_scegli).performClick();
        Host.idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
        // The filter runs asynchronously, so each pass waits up to 200 × 10 ms for its callback
        // while idling the main looper.
        for (String testo : new String[]{"wash", "zzzz"}) {
            boolean[] fatto = {false};
            ((Filterable) grid.getAdapter()).getFilter().filter(testo, n -> fatto[0] = true);
            for (int i = 0; i < 200 && !fatto[0]; i++) {
                Thread.sleep(10);
                Host.idle();
            }
            assertTrue(testo, fatto[0]);
            // "wash" leaves exactly one type; "zzzz" matches none.
            if (testo.equals("wash")) assertEquals(1, grid.getAdapter().getCount());
        }
        // Gives the grid time to lay out again after the last filter before its children are
        // counted.
        Host.idleFor(100);
        assertEquals(0, grid.getChildCount());
        assertEquals(0, grid.getAdapter().getCount());
    }
}
