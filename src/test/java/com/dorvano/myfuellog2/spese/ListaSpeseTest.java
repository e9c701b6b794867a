/*
 * Robolectric tests of the expense list opened from the Expenses drawer item. They cover its rows,
 * read as "type amount" text, the type, period and text filters applied through SpeseUi.filtra,
 * and the filter badge. They also cover export to PDF, Excel and CSV, the tyre wear view and the
 * refuel rows. Data is written straight through SpeseUi.spesa or the Sql classes before lista()
 * opens the list. Results are read from the screen, from dialogs and from the exported files.
 */
package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.holders.Filtro;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The expense list and its period filter, its export and tyre wear, from the drawer's Expenses item. */
@RunWith(RobolectricTestRunner.class)
public class ListaSpeseTest {

    /**
     * Set by apri, which every test calls first and every helper below relies on.
     */
    private MainActivity main;
    private String mezzo;

    private void apri() {
        main = SpeseUi.start();
        mezzo = SpeseUi.veicolo(main);
    }

    /**
     * Each call taps the drawer item again and returns the list fragment then showing.
     */
    private ListaSpeseFragment lista() {
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        return SpeseUi.frammento(main, ListaSpeseFragment.class);
    }

    private static List<String> righe(ListaSpeseFragment lista) {
        return SpeseUi.righe((RecyclerView) lista.getView().findViewById(R.id.recyclerView));
    }

    /**
     * Builds the expected row text with the app's own currency formatter. For example,
     * riga("Taxes", 200) is "Taxes " followed by 200 formatted.
     */
    private static String riga(String tipo, double importo) {
        return tipo + " " + TabAdapter.getInstance().getCurrencyFormatter().format(importo);
    }

    /**
     * Returns the list fragment as it is after filtering, and callers carry on with that
     * reference.
     */
    private ListaSpeseFragment filtra(ListaSpeseFragment lista, String[] tipi, int periodo, String testo) {
        return SpeseUi.filtra(main, lista, tipi, periodo, testo);
    }

    @Test
    public void currentYearFilterKeepsTheYearsRowsOfTheTickedTypesUnderATotal() {
        apri();
        Calendar c = Calendar.getInstance();
        // Calendar.set with date and time fields keeps the current millisecond, so it is zeroed
        // separately to get exactly 00:00:00.000 on January 1.
        c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long inizioAnno = c.getTimeInMillis();
        SpeseUi.spesa(mezzo, "tasse.png", 200, inizioAnno, 0, "");
        // One millisecond before the year starts, so this 180 belongs to last year.
        SpeseUi.spesa(mezzo, "tasse.png", 180, inizioAnno - 1, 0, "");
        SpeseUi.spesa(mezzo, "lavaggio.png", 15, inizioAnno + 86400000L, 0, "");
        SpeseUi.spesa(mezzo, "olio.png", 60, inizioAnno + 2 * 86400000L, 0, "");

        ListaSpeseFragment lista = lista();
        // Unfiltered, the rows run newest first across both years.
        assertEquals(List.of(riga("Oil change", 60), riga("Car wash", 15), riga("Taxes", 200), riga("Taxes", 180)), righe(lista));

        // "This year" is the 6th entry of the period popup: from 1 January 00:00:00.000 to 31 December.
        lista = filtra(lista, new String[]{"Taxes", "Car wash"}, 5, null);
        // The filtered list gains a leading total row: 200 + 15 = 215. The oil change is dropped
        // by type and the 180 tax by date.
        assertEquals(List.of(riga(main.getString(R.string.total), 215), riga("Car wash", 15), riga("Taxes", 200)), righe(lista));
    }

    /**
     * The text "tyres" matches the note "Winter TYRES check" despite the different case, so only
     * the service row stays.
     */
    @Test
    public void textFilterNarrowsTheListAndTheBadgeClearsEveryFilter() {
        apri();
        long ora = System.currentTimeMillis();
        SpeseUi.spesa(mezzo, "tagliando.png", 250, ora - 3 * 86400000L, 0, "Winter TYRES check");
        SpeseUi.spesa(mezzo, "lavaggio.png", 12, ora - 2 * 86400000L, 0, "");
        ListaSpeseFragment lista = lista();

        lista = filtra(lista, new String[0], -1, "tyres");
        assertEquals(List.of(riga("Service", 250)), righe(lista));

        // The filter badge in the pager's header clears every filter at once. The list fragment is
        // looked up again afterwards.
        SpeseUi.frammento(main, SpesePagerFragment.class).getView().findViewById(R.id.logo_filter).performClick();
        Host.idle();
        assertEquals(List.of(riga("Car wash", 12), riga("Service", 250)),
                righe(SpeseUi.frammento(main, ListaSpeseFragment.class)));
    }

    /**
     * Opens the type filter dialog, reads each Filtro's name from its list adapter, and dismisses
     * the dialog so the next call opens a fresh one.
     */
    private static List<String> tipiDelFiltro(ListaSpeseFragment lista) {
        lista.getView().findViewById(R.id.filter).performClick();
        Host.idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getCustomView().findViewById(android.R.id.list);
        List<String> tipi = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            tipi.add(((Filtro) lv.getAdapter().getItem(i)).getName());
        d.dismiss();
        return tipi;
    }

    /**
     * The offered types must be the same after a pause, stop, restart and resume as before, so no
     * type is listed twice.
     */
    @Test
    public void filterOffersEachTypeOnceAfterTheAppComesBackToTheList() {
        apri();
        SpeseUi.spesa(mezzo, "lavaggio.png", 12, System.currentTimeMillis() - 86400000L, 0, "");
        ListaSpeseFragment lista = lista();
        List<String> tipi = tipiDelFiltro(lista);

        // A controller over the same activity, through which its lifecycle is driven.
        org.robolectric.android.controller.ActivityController<MainActivity> c = com.dorvano.myfuellog2.viaggi.ViaggiTest.ciclo(main);
        c.pause().stop();
        c.restart().resume();
        Host.idle();
        assertEquals(tipi, tipiDelFiltro(lista));
    }

    /** Share FAB → type (0 PDF, 1 Excel, 2 CSV) → OK; returns the ACTION_SEND the chooser offers. */
    private Intent esporta(ListaSpeseFragment lista, int tipo, boolean usaFiltro) {
        // The share FAB opens a dialog. Its spinner picks the format, and its use_filter box
        // limits the export to the filtered rows.
        lista.getView().findViewById(R.id.share).performClick();
        Host.idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spinTipo)).setSelection(tipo);
        if (usaFiltro) ((CheckBox) d.findViewById(R.id.use_filter)).setChecked(true);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // The app starts a chooser wrapping the ACTION_SEND, and the file travels as EXTRA_STREAM.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        return send;
    }

    /**
     * Exports are named "Expenses-" plus the vehicle name string, in one folder per format under
     * the external files dir.
     */
    private File esportato(String cartella, String est) {
        return new File(main.getExternalFilesDir(null), cartella + "/Expenses-" + main.getString(R.string.nomeauto) + "." + est);
    }

    /**
     * The same two expenses are exported as PDF, Excel and CSV, and each export is checked for its
     * MIME type and its content.
     */
    @Test
    public void exportsPdfExcelAndCsvAndOffersEachToSend() throws Exception {
        apri();
        long ora = System.currentTimeMillis();
        SpeseUi.spesa(mezzo, "tagliando.png", 250.5, ora - 3 * 86400000L, 41000, "yearly service");
        SpeseUi.spesa(mezzo, "lavaggio.png", 12, ora - 2 * 86400000L, 0, "");
        ListaSpeseFragment lista = lista();

        assertEquals("application/pdf", esporta(lista, 0, false).getType());
        com.itextpdf.text.pdf.PdfReader pdf = new com.itextpdf.text.pdf.PdfReader(esportato("PDF", "pdf").getAbsolutePath());
        String testo = com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(pdf, 1);
        pdf.close();
        assertTrue(testo, testo.contains("Service") && testo.contains("yearly service") && testo.contains("41000"));
        // 262.50 is the total, 250.50 + 12.00.
        assertTrue(testo, testo.contains("262.50"));

        assertEquals("application/vnd.ms-excel", esporta(lista, 1, false).getType());
        jxl.Sheet foglio = jxl.Workbook.getWorkbook(esportato("EXCEL", "xls")).getSheet(0);
        // jxl's getCell takes the column first, then the row. Column 1 holds the type, rows 3 and
        // 4 hold the expenses newest first, and column 4 holds the note.
        assertEquals("Car wash", foglio.getCell(1, 3).getContents());
        assertEquals("Service", foglio.getCell(1, 4).getContents());
        assertEquals("yearly service", foglio.getCell(4, 4).getContents());

        assertEquals("application/text", esporta(lista, 2, false).getType());
        List<String> csv = Files.readAllLines(esportato("CSV", "csv").toPath(), StandardCharsets.UTF_8);
        // One header line plus one line per expense, newest first, with every field quoted and
        // tab-separated.
        assertEquals(3, csv.size());
        assertTrue(csv.get(1), csv.get(1).contains("\"Car wash\"\t\"0\"\t\"12.00\""));
        // Fields run type, odometer, amount with two decimals, then note. The car wash had
        // odometer 0, which shows as "0".
        assertTrue(csv.get(2), csv.get(2).contains("\"Service\"\t\"41000\"\t\"250.50\"\t\"yearly service\""));
    }

    /**
     * The filtered list shows three rows, the total plus two taxes. Its CSV holds only a header
     * and the two taxes, with 110, the newer, before 90.
     */
    @Test
    public void exportOfTheFilteredListTakesOnlyItsRowsAndNotTheTotal() throws Exception {
        apri();
        long ora = System.currentTimeMillis();
        SpeseUi.spesa(mezzo, "tasse.png", 90, ora - 4 * 86400000L, 0, "");
        SpeseUi.spesa(mezzo, "tasse.png", 110, ora - 3 * 86400000L, 0, "");
        SpeseUi.spesa(mezzo, "lavaggio.png", 12, ora - 2 * 86400000L, 0, "");
        ListaSpeseFragment lista = filtra(lista(), new String[]{"Taxes"}, -1, null);
        assertEquals(3, righe(lista).size());

        esporta(lista, 2, true);
        List<String> csv = Files.readAllLines(esportato("CSV", "csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(3, csv.size());
        assertTrue(csv.get(1), csv.get(1).contains("\"110.00\""));
        assertTrue(csv.get(2), csv.get(2).contains("\"90.00\""));
    }

    /**
     * Every tyre record costs 400 at the given odometer. When nuove is true, the record also gets
     * "NEW" as its intervention and is saved again.
     */
    private DbManutenzione gomme(String icona, int odo, long data, boolean nuove) {
        DbManutenzione m = SpeseUi.spesa(mezzo, icona, 400, data, odo, "");
        if (nuove) {
            m.setIntervento("NEW");
            new com.dorvano.myfuellog2.tabdb.SqlManutenzione().registraManutenzione(m, false);
        }
        return m;
    }

    /**
     * Taps the tyre button and returns the dialog it shows, which is either the notice or the tyre
     * view.
     */
    private MaterialDialog tocco_gomme(ListaSpeseFragment lista) {
        lista.getView().findViewById(R.id.pneumatici).performClick();
        Host.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tyreViewCreditsTheKmDrivenToTheSetThatWasMounted() {
        apri();
        long giorno = 86400000L, ora = System.currentTimeMillis();
        // Summer and winter sets are both recorded as new. The third record is summer again,
        // without "NEW".
        gomme("estivi.png", 20000, ora - 300 * giorno, true);
        gomme("invernali.png", 30000, ora - 200 * giorno, true);
        gomme("estivi.png", 40000, ora - 100 * giorno, false);
        SpeseUi.spesa(mezzo, "lavaggio.png", 10, ora - giorno, 50000, "");
        ListaSpeseFragment lista = lista();

        MaterialDialog avviso = tocco_gomme(lista);
        ((CheckBox) avviso.getCustomView().findViewById(R.id.check_understand)).setChecked(true);
        avviso.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // After ticking the box and pressing OK, the latest dialog is the tyre view.
        View gomme = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // Summer tyres on from 20000 to 30000 and from 40000 to 50000; winter tyres from 30000 to 40000.
        assertEquals("20000 km", ((TextView) gomme.findViewById(R.id.km_attuali)).getText().toString());
        // The summer set ran 30000 − 20000 = 10000 km, plus 50000 − 40000 = 10000 km up to the car
        // wash's reading, giving 20000 km. The winter set ran 40000 − 30000 = 10000 km.
        assertEquals("10000 km", ((TextView) gomme.findViewById(R.id.km_smontati)).getText().toString());
    }

    /**
     * OK without ticking the box still opens the tyre view, but the notice returns on the next
     * tap. Once the box is ticked, the tap goes straight to the tyre view.
     */
    @Test
    public void tyreNoticeComesBackUntilItsBoxIsTicked() {
        apri();
        ListaSpeseFragment lista = lista();
        MaterialDialog avviso = tocco_gomme(lista);
        assertNotNull(avviso.getCustomView().findViewById(R.id.check_understand));
        avviso.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // No tyre record: everything counts as all-season tyres, the second set as not used.
        View gomme = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals(main.getString(R.string.not_used), ((TextView) gomme.findViewById(R.id.km_smontati)).getText().toString());

        avviso = tocco_gomme(lista);
        CheckBox capito = avviso.getCustomView().findViewById(R.id.check_understand);
        assertNotNull(capito);
        capito.setChecked(true);
        avviso.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();

        assertNotNull(tocco_gomme(lista).getCustomView().findViewById(R.id.km_attuali));
    }

    /**
     * With one refuel and one car wash, only the car wash is listed by default. With
     * "pref_fuel_expense" set to "s", the refuel joins as a row at 55, and tapping it opens the
     * refuel dialog.
     */
    @Test
    public void refuelsAreListedOnlyWithTheAlwaysSettingAndOpenTheRefuelDialog() {
        apri();
        // The refuel is filled and saved directly: type 1, price 55, quantity 30, one day ago.
        com.dorvano.myfuellog2.tabdb.DbRif rif = new com.dorvano.myfuellog2.tabdb.DbRif();
        rif.init();
        rif.setMezzoId(mezzo);
        rif.setTipoRif(1);
        rif.setPrezzo(55);
        rif.setQuantita(30);
        rif.setDataRif(System.currentTimeMillis() - 86400000L);
        new com.dorvano.myfuellog2.tabdb.SqlRif().registraRifornimento(rif);
        SpeseUi.spesa(mezzo, "lavaggio.png", 12, System.currentTimeMillis() - 2 * 86400000L, 0, "");

        assertEquals(List.of(riga("Car wash", 12)), righe(lista()));

        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_fuel_expense", "s").commit();
        // The test goes to drawer item 1 and runs the main looper for a second before reopening
        // the list under the new setting.
        Host.tapDrawer(main, 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListaSpeseFragment lista = lista();
        List<String> righe = righe(lista);
        assertEquals(2, righe.size());
        // Row 0 is the refuel, the newer of the two, and it ends with 55 formatted.
        assertTrue(righe.get(0), righe.get(0).endsWith(TabAdapter.getInstance().getCurrencyFormatter().format(55)));

        SpeseUi.tocca((RecyclerView) lista.getView().findViewById(R.id.recyclerView), 0);
        // The dialog is added to the list fragment's child fragment manager under
        // "fragment_rifornimento".
        assertTrue(lista.getChildFragmentManager().findFragmentByTag("fragment_rifornimento") instanceof com.dorvano.myfuellog2.rifornimenti.DialogRifornimento);
    }
}
