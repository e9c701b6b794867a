/*
 * Exercises the trip screens through their UI under Robolectric. The trip list covers its type
 * filters and its name or odometer filter, the reimbursement PDF and the fuel cost calculator. The
 * trip detail covers adding, editing and deleting stages, ending the trip, printing, Excel export,
 * sending to navigation and removing the trip. The helpers open the list from the drawer, create a
 * trip through the InserisciTappa form, deliver the place picker's answer as a local broadcast,
 * tap sheet entries by label and rows by position, and hand a form's result back to the detail by
 * hand. Each test reads its state back from the app database through the Sql classes, the active
 * vehicle in the preferences and files under the external files directory.
 */
package com.dorvano.myfuellog2.viaggi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.googleservices.GPSServiceTest;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViaggiTest {

    public static String veicolo(MainActivity main) {
        // Returns the active vehicle's id as the intro left it in the preferences, or an empty
        // string if none is set.
        return PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
    }

    /** A lifecycle handle on the running MainActivity (ActivityController.of would attach it again). */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> ciclo(MainActivity main) {
        // Built by reflection from the running activity and its current intent, so the lifecycle
        // calls act on that same instance.
        return ReflectionHelpers.callConstructor(ActivityController.class,
                ReflectionHelpers.ClassParameter.from(android.app.Activity.class, main),
                ReflectionHelpers.ClassParameter.from(Intent.class, main.getIntent()));
    }

    public static ListaViaggiFragment apriViaggi(MainActivity main) {
        // The drawer entry at 5 puts the trip list in frame_container, where the cast finds it.
        Host.tapDrawer(main, 5);
        return (ListaViaggiFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * The place picker's answer (a map dialog whose map never gets ready here): the SCELTO_STAZIONE broadcast it
     * sends with the picked place, under the stage form's tag.
     */
    public static void posto(String nome, double lat, double lng) {
        // The picked place travels as a Distributore extra named stazione, carrying only a name
        // and coordinates.
        com.dorvano.myfuellog2.oggetti.Distributore d = new com.dorvano.myfuellog2.oggetti.Distributore();
        d.setNome(nome);
        d.setLatitudine(lat);
        d.setLongitudine(lng);
        Intent i = new Intent("com.dorvano.myfuellog2.broadcast.LOCALE");
        i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCELTO_STAZIONE");
        i.putExtra("stazione", d);
        i.putExtra("tag", "inserisciTappa");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).sendBroadcast(i);
        // Idling lets the form's receiver apply the place before the caller goes on.
        Host.idle();
    }

    /** The sheet entry with this label, tapped. */
    public static void voce(String etichetta) {
        // The sheet is the latest dialog shown, and its entries are rows of a RecyclerView.
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView rv = d.findViewById(R.id.recyclerView);
        rv.measure(0, 0);
        // A 1000×4000 layout is large enough for the entries to get child views that the loop can
        // read.
        rv.layout(0, 0, 1000, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.textView);
            if (t.getText().toString().equals(etichetta)) {
                rv.getChildAt(i).performClick();
                Host.idle();
                return;
            }
        }
        // A label that isn't found fails the test instead of passing silently.
        fail("no sheet entry " + etichetta);
    }

    /** From the trip list's add button: a start with name, odometer, purpose and rate, saved from the menu. */
    public static void nuovoViaggio(MainActivity main, Fragment lista, String nome, int odo, int bottoneTipo, String rimborso) {
        // The handle drives the main activity's lifecycle while the form stands in front of it.
        ActivityController<MainActivity> c = ciclo(main);
        lista.getView().findViewById(R.id.add).performClick();
        // Pausing and stopping the main activity mirrors the form covering it; the restart and
        // resume at the end bring the list back showing the new trip.
        c.pause().stop();
        InserisciTappa tappa = Host.nextActivity(InserisciTappa.class);
        ((TextView) tappa.findViewById(R.id.nome_viaggio)).setText(nome);
        ((TextView) tappa.findViewById(R.id.odo)).setText("" + odo);
        // The type button sets the trip's purpose; bottone_affari stores type 2, as the first test
        // asserts.
        tappa.findViewById(bottoneTipo).performClick();
        // Every trip made here starts at the Duomo coordinates, which the navigation check later
        // finds as the waypoint.
        posto("Duomo", 45.4641, 9.1919);
        // A null rate leaves the per-kilometre reimbursement switch off.
        if (rimborso != null) {
            ((CompoundButton) tappa.findViewById(R.id.rimborso_km)).setChecked(true);
            ((TextView) tappa.findViewById(R.id.rimborso)).setText(rimborso);
        }
        shadowOf(tappa).clickMenuItem(R.id.save);
        Host.idle();
        // A saved form finishes itself, and that is checked before the main activity resumes.
        assertTrue(tappa.isFinishing());
        c.restart().resume();
        Host.idle();
    }

    /** Taps the row at this position of a list. */
    public static void tocca(RecyclerView rv, int posizione) {
        // The touch falls at x 10 and 5 px below the row's top, inside the row; the list must
        // already be laid out, as lista does it, or no view holder is found for the position.
        Host.touch(rv, 10, rv.findViewHolderForAdapterPosition(posizione).itemView.getTop() + 5);
    }

    /** The first trip of the list, tapped: its detail screen. */
    public static ViaggioDettaglioActivity apriDettaglio(ListaViaggiFragment lista) {
        // Position 1 is the first trip: the list shows one row more than there are trips (2 for
        // one trip, 3 for two), with position 0 ahead of them.
        tocca(lista(lista), 1);
        return Host.nextActivity(ViaggioDettaglioActivity.class);
    }

    /** The trip ended from its detail's sheet at this odometer, at another place; the detail gets the form's result. */
    public static void termina(ViaggioDettaglioActivity det, Fragment f, String odo) {
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.trip_end));
        // The form's request intent is taken before the form leaves the started queue, because
        // receiveResult needs it to route the result.
        Intent richiesta = shadowOf(det).peekNextStartedActivityForResult().intent;
        InserisciTappa fine = Host.nextActivity(InserisciTappa.class);
        ((TextView) fine.findViewById(R.id.odo)).setText(odo);
        // The end is placed at the Navigli coordinates, away from the start.
        posto("Navigli", 45.4500, 9.1700);
        shadowOf(fine).clickMenuItem(R.id.save);
        // Under Robolectric the finished form's result isn't routed back on its own, so the detail
        // gets RESULT_OK with risultato REGISTRATO by hand, after which its stage list grows.
        shadowOf(det).receiveResult(richiesta, android.app.Activity.RESULT_OK, new Intent().putExtra("risultato", "REGISTRATO"));
        Host.idle();
    }

    public static RecyclerView lista(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        // Measuring and laying out at 1000×3000 creates the view holders that
        // findViewHolderForAdapterPosition and the row lookups need.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    /**
     * Covers the trip list's type filter and the reimbursement PDF, both before any trip exists
     * and after a business trip with a rate.
     */
    @Test
    public void tripListFiltersByTypeAndPrintsTheReimbursement() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        // With no trip rate set, the reimbursement button only shows the no_reimbursement toast.
        lista.getView().findViewById(R.id.mileage_reimboursement).performClick();
        assertEquals(main.getString(R.string.no_reimbursement),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_affari, "0.3");
        ArrayList<Viaggio> viaggi = new SqlRif().getAllViaggi(veicolo(main));
        assertEquals(1, viaggi.size());
        // The business button stores type 2, and the typed rate "0.3" is kept as the number 0.3.
        assertEquals(2, viaggi.get(0).getTipoViaggio());
        assertEquals(0.3, viaggi.get(0).getRimborsoKm(), 1e-9);

        RecyclerView rv = lista(lista);
        // One trip gives two rows, with the trip at position 1.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Milano", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nome)).getText().toString());
        lista.getView().findViewById(R.id.bottone_divertimento).performClick();
        // The leisure filter hides the business trip and leaves no rows at all, position 0
        // included.
        assertEquals(0, rv.getAdapter().getItemCount());
        lista.getView().findViewById(R.id.bottone_affari).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());

        // Once a trip has a rate, the button asks for confirmation, and its POSITIVE writes the
        // PDF and offers it through a chooser.
        lista.getView().findViewById(R.id.mileage_reimboursement).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent scelta = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        assertEquals("application/pdf", ((Intent) scelta.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The PDF name is built from the mileage_reimbursement string, a dash and the vehicle's
        // trimmed name.
        File pdf = new File(main.getExternalFilesDir(null), "PDF/" + main.getString(R.string.mileage_reimbursement) + "-"
                + new com.dorvano.myfuellog2.tabdb.SqlMezzo().getMezzo(veicolo(main)).getNome().trim() + ".pdf");
        // Only the text of page 1 is searched for the trip name.
        String testo = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getAbsolutePath()), 1);
        assertTrue(testo, testo.contains("Milano"));
    }

    /**
     * The fuel calculator's results follow the typed values, with no button press, in two of its
     * modes.
     */
    @Test
    public void fuelCostCalculatorComputesTripCost() {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        lista.getView().findViewById(R.id.calculator).performClick();
        // The calculator opens as the latest dialog; idling lets its pending setup run before the
        // fields are filled.
        Dialog d = ShadowDialog.getLatestDialog();
        Host.idle();
        Spinner tipo = d.findViewById(R.id.spinner_tipo_calcolo);
        ((TextView) d.findViewById(R.id.edit_1)).setText("300");
        ((TextView) d.findViewById(R.id.edit_2)).setText("1.80");
        ((TextView) d.findViewById(R.id.edit_3)).setText("5");
        // In the first mode, 300 km at 1.80 with 5 per 100 km gives 15.00 of fuel (300 × 5 / 100)
        // at a cost of 27.00 (15 × 1.80).
        assertEquals("27.00", ((TextView) d.findViewById(R.id.risultato)).getText().toString());
        assertEquals("15.00", ((TextView) d.findViewById(R.id.risultato1)).getText().toString());

        // consumption from distance and quantity, and what that fuel cost
        tipo.setSelection(2);
        // Idling lets the spinner's change to mode 2 take effect before the fields are refilled.
        Host.idle();
        ((TextView) d.findViewById(R.id.edit_1)).setText("300");
        ((TextView) d.findViewById(R.id.edit_2)).setText("15");
        ((TextView) d.findViewById(R.id.edit_3)).setText("1.80");
        // 15 over 300 km is 5.00 per 100 km (15 / 300 × 100), and 15 × 1.80 is 27.00 again.
        assertEquals("5.00", ((TextView) d.findViewById(R.id.risultato)).getText().toString());
        assertEquals("27.00", ((TextView) d.findViewById(R.id.risultato1)).getText().toString());
    }

    /**
     * The name or minimum odometer filter behind bottone_altro narrows the list, a tap on the
     * button while it is active switches it off, and the dialog keeps the last name.
     */
    @Test
    public void otherFiltersKeepTripsByNameOrOdometerAndATapSwitchesThemOff() {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_affari, null);
        nuovoViaggio(main, lista, "Roma", 5000, R.id.bottone_vacanza, null);
        // Two trips give three rows.
        assertEquals(3, lista(lista).getAdapter().getItemCount());

        // With no such filter active, the button opens a dialog asking for a name and a minimum
        // odometer.
        lista.getView().findViewById(R.id.bottone_altro).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.nome_viaggio)).setText("rom");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        RecyclerView rv = lista(lista);
        // "rom" keeps "Roma" despite its capital R, so the name match ignores case.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Roma", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nome)).getText().toString());

        // A tap while the filter is active switches it off, and all three rows come back.
        lista.getView().findViewById(R.id.bottone_altro).performClick();
        assertEquals(3, lista(lista).getAdapter().getItemCount());

        lista.getView().findViewById(R.id.bottone_altro).performClick();
        d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog comes back holding the last name typed.
        assertEquals("rom", ((TextView) d.findViewById(R.id.nome_viaggio)).getText().toString());
        ((TextView) d.findViewById(R.id.nome_viaggio)).setText("");
        ((TextView) d.findViewById(R.id.odo_minimo)).setText("2000");
        // With the name emptied, a minimum odometer of 2000 keeps Roma (5000) and drops Milano
        // (1000).
        d.getActionButton(DialogAction.POSITIVE).performClick();
        rv = lista(lista);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Roma", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nome)).getText().toString());
    }

    /**
     * Walks one trip through its detail screen: ending it, its map, its PDF and Excel output,
     * navigation and its removal.
     */
    @Test
    public void tripDetailShowsStagesPrintsExportsNavigatesAndDeletes() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_affari, "0.3");
        String idViaggio = new SqlRif().getAllViaggi(veicolo(main)).get(0).getId();
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        ListaViaggioFragment f = (ListaViaggioFragment) det.getSupportFragmentManager().findFragmentById(R.id.contentView);
        // A new trip shows two rows in its detail before any stage is added.
        assertEquals(2, ((RecyclerView) f.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // end the trip from the sheet, 150 km further, at another place
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.trip_end));
        Intent richiesta = shadowOf(det).peekNextStartedActivityForResult().intent;
        InserisciTappa fine = Host.nextActivity(InserisciTappa.class);
        // Opened from trip_end, the form comes with its end switch already on.
        assertTrue(((CompoundButton) fine.findViewById(R.id.termine_switch)).isChecked());
        ((TextView) fine.findViewById(R.id.odo)).setText("1150");
        posto("Navigli", 45.4500, 9.1700);
        shadowOf(fine).clickMenuItem(R.id.save);
        shadowOf(det).receiveResult(richiesta, android.app.Activity.RESULT_OK, new Intent().putExtra("risultato", "REGISTRATO"));
        Host.idle();
        RecyclerView tappe = lista(f);
        // Ending the trip adds a third row.
        assertEquals(3, tappe.getAdapter().getItemCount());
        Viaggio v = new SqlRif().getAllViaggi(veicolo(main)).get(0);
        assertEquals(1150, v.getOdoEnd());
        // ending a trip with a rate books its reimbursement: 150 km * 0.3
        assertEquals(-45.0, new com.dorvano.myfuellog2.tabdb.SqlManutenzione().getManutenzione(idViaggio).getPrezzo(), 1e-9);

        // the full trip map opens (its map never gets ready here) and closes with OK
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.view_map));
        Dialog mappa = ShadowDialog.getLatestDialog();
        assertTrue(mappa.isShowing());
        // The map dialog shows even though its map never gets ready, and its own OK button
        // dismisses it.
        mappa.findViewById(R.id.ok).performClick();
        Host.idle();
        assertFalse(mappa.isShowing());

        // The untrimmed vehicle name goes into the PDF's file name, while the Excel name below is
        // trimmed.
        String nome = new com.dorvano.myfuellog2.tabdb.SqlMezzo().getMezzo(veicolo(main)).getNome();
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.print));
        // Print writes the PDF first and then offers it through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
        String testo = PdfTextExtractor.getTextFromPage(new PdfReader(
                new File(det.getExternalFilesDir(null), "PDF/Travel-" + nome + ".pdf").getAbsolutePath()), 1);
        // A start at 1000 and an end at 1150 give 150 km both on the stage and in the totals line.
        assertTrue(testo, testo.contains("km: 150") && testo.contains("Totals: km 150"));
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.export_excel));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
        // A non-empty file shows that the Excel export wrote its sheet.
        assertTrue(new File(det.getExternalFilesDir(null), "EXCEL/Travel-" + nome.trim() + ".xls").length() > 0);
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.send_to_navigator));
        Intent naviga = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, naviga.getAction());
        // Navigation opens Maps directions with the last stage (Navigli, where 45.4500 prints as
        // 45.45) as destination and the start (Duomo) as waypoint.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=45.45,9.17&waypoints=45.4641,9.1919&travelmode=driving",
                naviga.getData().toString());

        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.remove_travel));
        // Removing the trip finishes the detail and deletes both the trip and its reference
        // record.
        assertTrue(det.isFinishing());
        assertEquals(0, new SqlRif().getAllViaggi(veicolo(main)).size());
        assertNull(new SqlRif().getRif(idViaggio).getTabId());
    }

    /**
     * Covers the stage form from the trip detail: a meal stop added, edited and deleted, and an
     * expense of another type booked as a trip expense.
     */
    @Test
    public void stagesAreAddedEditedAndDeletedFromTheTripDetail() {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_vacanza, null);
        String idViaggio = new SqlRif().getAllViaggi(veicolo(main)).get(0).getId();
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        ListaViaggioFragment f = (ListaViaggioFragment) det.getSupportFragmentManager().findFragmentById(R.id.contentView);

        // a stop with a meal: the form suggests the last odometer plus one
        f.getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.add_stop));
        Intent richiesta = shadowOf(det).peekNextStartedActivityForResult().intent;
        InserisciTappa sosta = Host.nextActivity(InserisciTappa.class);
        // The suggested 1001 is the start's odometer, 1000, plus one.
        assertEquals("1001", ((TextView) sosta.findViewById(R.id.odo)).getText().toString());
        sosta.findViewById(R.id.bottone_spesa_meal).performClick();
        ((TextView) sosta.findViewById(R.id.importo)).setText("12.5");
        shadowOf(sosta).clickMenuItem(R.id.save);
        shadowOf(det).receiveResult(richiesta, android.app.Activity.RESULT_OK, new Intent().putExtra("risultato", "REGISTRATO"));
        Host.idle();
        RecyclerView tappe = lista(f);
        assertEquals(3, tappe.getAdapter().getItemCount());
        java.util.List<com.dorvano.myfuellog2.oggetti.TappaViaggio> righe = new SqlRif().getViaggio(veicolo(main), idViaggio, false, 101);
        // The new stop is the last row that getViaggio returns for this trip.
        com.dorvano.myfuellog2.oggetti.TappaViaggio stop = righe.get(righe.size() - 1);
        // The stop is stored as stage type 102, with the meal as expense type 1 and its 12.5 in
        // the other-spend amount.
        assertEquals(102, stop.getTipoTappa());
        assertEquals(1, stop.getTipoSpesa());
        assertEquals(12.5, stop.getSpesaAltro(), 1e-9);
        assertEquals(1001, stop.getOdo());

        // the stop edited from its row: same record, new note
        tocca(tappe, 2);
        // Row 2 is the stop, the row added after the trip's two earlier rows.
        richiesta = shadowOf(det).peekNextStartedActivityForResult().intent;
        InserisciTappa modifica = Host.nextActivity(InserisciTappa.class);
        // The edit form opens filled from the stored stop.
        assertEquals("12.5", ((TextView) modifica.findViewById(R.id.importo)).getText().toString());
        ((TextView) modifica.findViewById(R.id.note)).setText("Pranzo");
        shadowOf(modifica).clickMenuItem(R.id.save);
        shadowOf(det).receiveResult(richiesta, android.app.Activity.RESULT_OK, new Intent().putExtra("risultato", "REGISTRATO"));
        Host.idle();
        // The new note is written to the same record id.
        assertEquals("Pranzo", new SqlRif().getRif(stop.getId()).getNote());
        assertEquals(3, lista(f).getAdapter().getItemCount());

        // an expense of another type during the trip goes to the expenses, tied to the trip
        InserisciTappa spesa = spesaAltra(det, "20");
        assertTrue(spesa.isFinishing());
        boolean trovata = false;
        // Asked with true, the query also returns the expense, found as a type 120 stage of 20.
        for (com.dorvano.myfuellog2.oggetti.TappaViaggio t : new SqlRif().getViaggio(veicolo(main), idViaggio, true, 101))
            if (t.getTipoTappa() == 120 && t.getSpesaAltro() == 20) trovata = true;
        assertTrue(trovata);

        // the stop deleted from its form's menu
        tocca(lista(f), 2);
        InserisciTappa via = Host.nextActivity(InserisciTappa.class);
        // Delete from the form's menu asks for confirmation before the record goes.
        shadowOf(via).clickMenuItem(R.id.delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(via.isFinishing());
        assertNull(new SqlRif().getRif(stop.getId()).getTabId());
    }

    /**
     * With no network, the road distance lookup for a stop leaves the suggested odometer alone.
     */
    @Test
    public void roadDistanceWithoutNetworkKeepsTheOdometerField() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_affari, null);
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        det.getSupportFragmentManager().findFragmentById(R.id.contentView).getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.add_stop));
        InserisciTappa sosta = Host.nextActivity(InserisciTappa.class);
        TextView odo = sosta.findViewById(R.id.odo);
        // 1001 is the start's 1000 plus one.
        assertEquals("1001", odo.getText().toString());
        // the place search opens the map picker under the form's tag; its pick arrives as a broadcast
        sosta.findViewById(R.id.bottone_search).performClick();
        Host.idle();
        // The map picker is shown under the tag inserisciTappa, the same tag posto sends its
        // answer with.
        assertTrue(sosta.getSupportFragmentManager().findFragmentByTag("inserisciTappa") instanceof com.dorvano.myfuellog2.util.MyMapDialogFragment);
        posto("Navigli", 45.4500, 9.1700);
        android.view.View distanza = sosta.findViewById(R.id.bottone_flash);
        // Once a place is set, the distance button becomes visible.
        assertEquals(android.view.View.VISIBLE, distanza.getVisibility());
        // AsyncTask work now runs inline on the calling thread, so the request has ended before
        // the asserts run.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        distanza.performClick();
        Host.idle();
        // the Distance Matrix request fails here (no network): the field keeps its value
        assertEquals("1001", odo.getText().toString());
    }

    /**
     * A meal added to a GPS-tracked stage must show up once in the trip's other spend on the trip
     * list.
     */
    @Test
    public void aMealOnAGpsTrackedStageIsCountedOnceInTheTripsOtherSpend() {
        // GPSServiceTest prepares a new process before the app starts.
        new GPSServiceTest().nuovoProcesso();
        MainActivity main = Host.throughIntroWithCar();
        // tracking from Home's green flag; two fixes 1 km apart make a tracked stage
        com.dorvano.myfuellog2.googleservices.GPSService s = GPSServiceTest.avviaDaHome(main).get();
        // t0 lies two minutes back, so both position reports, 60 s apart, are in the past.
        long t0 = System.currentTimeMillis() - 120_000;
        GPSServiceTest.consegna(s, GPSServiceTest.fix(45.4641, 9.1919, t0));
        // 0.009° of latitude is about 1 km, so these two reports make a tracked stage.
        GPSServiceTest.consegna(s, GPSServiceTest.fix(45.4731, 9.1919, t0 + 60_000));

        // the tracked stage opened from the trip detail gets a 12.5 meal
        ListaViaggiFragment lista = apriViaggi(main);
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        ListaViaggioFragment f = (ListaViaggioFragment) det.getSupportFragmentManager().findFragmentById(R.id.contentView);
        // Row 2 of the trip detail is the tracked stage.
        tocca(lista(f), 2);
        Intent richiesta = shadowOf(det).peekNextStartedActivityForResult().intent;
        InserisciTappa tappa = Host.nextActivity(InserisciTappa.class);
        tappa.findViewById(R.id.bottone_spesa_meal).performClick();
        ((TextView) tappa.findViewById(R.id.importo)).setText("12.5");
        shadowOf(tappa).clickMenuItem(R.id.save);
        assertTrue(tappa.isFinishing());
        shadowOf(det).receiveResult(richiesta, android.app.Activity.RESULT_OK, new Intent().putExtra("risultato", "REGISTRATO"));
        Host.idle();

        // back on the trip list, the trip's other spend is the meal, once
        ciclo(main).pause().stop().restart().resume();
        // Cycling the main activity makes the trip list reload with the new totals.
        Host.idle();
        RecyclerView rv = lista(lista);
        // A single 12.50 meal, in US currency format, shows the spend was not counted twice.
        assertEquals("$12.50", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.totale_altro)).getText().toString());
    }

    /**
     * With the calendar turned on in the preferences, saving a trip expense adds one event to the
     * device calendar.
     */
    @Test
    public void aTripExpenseSavedWithTheCalendarOnBecomesACalendarEvent() {
        MainActivity main = Host.throughIntroWithCar();
        // Running AsyncTask work inline lets the calendar call and its fallback finish inside the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // connected to Google Calendar, with the device calendar as the fallback when the call fails
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("useCalendar", true)
                .putString("accountName", "someone@example.com").putBoolean("useCalendarNoNet", true).apply();
        ListaViaggiFragment lista = apriViaggi(main);
        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_vacanza, null);
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        spesaAltra(det, "20");
        Host.idle();
        java.util.List<ShadowContentResolver.InsertStatement> ins = shadowOf(main.getContentResolver()).getInsertStatements();
        // Exactly one insert went to the device calendar's events.
        assertEquals(1, ins.size());
        assertEquals("content://com.android.calendar/events", ins.get(0).getUri().toString());
        String titolo = ins.get(0).getContentValues().getAsString("title");
        // The title starts with the vehicle name and ends with the amount, "$20.00" for 20.
        assertTrue(titolo, titolo.startsWith("My car: ") && titolo.endsWith(" - $20.00"));
    }

    /**
     * For a vehicle counted in hours, the trip totals show an hourly rate whose product with the
     * hours gives the total cost.
     */
    @Test
    public void tripTotalsInHoursShowTheRatePerHourThatGivesTheirTotal() {
        MainActivity main = Host.throughIntroWithCar();
        // a vehicle counted in hours (stored as minutes) whose driving costs 0.5 a minute
        SqlMezzo sm = new SqlMezzo();
        DbMezzo m = sm.getMezzo(veicolo(main));
        // Unit 2 is the setting the comment above describes as hours stored in minutes.
        m.setUnitaDistanza(2);
        m.setUltimoPrezzoAlKm(0.5);
        // The vehicle is saved before the list opens, so the trip uses the new unit and price.
        sm.registraMezzo(m);
        ListaViaggiFragment lista = apriViaggi(main);
        // The trip starts at an odometer of 10 hours.
        nuovoViaggio(main, lista, "Milano", 10, R.id.bottone_affari, null);
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        ListaViaggioFragment f = (ListaViaggioFragment) det.getSupportFragmentManager().findFragmentById(R.id.contentView);
        // Ending at 12.5 hours makes the trip 2.5 h long, 150 minutes.
        termina(det, f, "12.5");
        RecyclerView rv = lista(f);
        // the end row's running distance cost: 150 minutes at 0.5
        assertEquals("$75.00", ((TextView) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.totale_km)).getText().toString());
        // The header row turns 0.5 a minute into 30.000 per hour, and 2.5 h × 30 gives the same
        // 75.00.
        assertEquals("2.5 h x 30.000 $/h = 75.00", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_spesa_km)).getText().toString());
    }

    /**
     * A view holder bound to the trip's start and rebound to its end before the start's photo
     * loads must not show that photo.
     */
    @Test
    public void aRowBoundToAnotherStopBeforeItsPhotoLoadsShowsNoOldPhoto() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_affari, null);
        // a photo of the trip's start, as the app names it
        File dir = new File(main.getExternalFilesDir(null), "photos");
        dir.mkdirs();
        // The photo is named after the trip id and stored in photos, where the start row looks for
        // it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, new SqlRif().getAllViaggi(veicolo(main)).get(0).getId() + ".jpg"))) {
            // A small 30×20 bitmap compressed as JPEG is enough to have a loadable photo.
            android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        ViaggioDettaglioActivity det = apriDettaglio(lista);
        ListaViaggioFragment f = (ListaViaggioFragment) det.getSupportFragmentManager().findFragmentById(R.id.contentView);
        termina(det, f, "1150");
        RecyclerView rv = lista(f);
        // This is the start row's image view in the laid-out list, the one that should end up
        // showing the photo.
        android.view.View fotoInizio = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.immagine);
        // a row bound to the start, then recycled for the end (no photo) while the start's photo loads
        RecyclerView.Adapter a = rv.getAdapter();
        // A spare holder of the start row's view type, outside the list's own recycling.
        RecyclerView.ViewHolder h = a.onCreateViewHolder(rv, a.getItemViewType(1));
        a.onBindViewHolder(h, 1);
        // Binding to the end row right after the start mimics a recycled row while the start's
        // photo is still loading.
        a.onBindViewHolder(h, 2);
        // Forty steps of 50 ms give the load two seconds of simulated time to finish.
        for (int i = 0; i < 40; i++) Host.idleFor(50);
        assertEquals(android.view.View.VISIBLE, fotoInizio.getVisibility());
        // The late photo must not land in the rebound holder.
        assertEquals(android.view.View.GONE, h.itemView.findViewById(R.id.immagine).getVisibility());
    }

    /** Adds, from the trip's detail, a stop that is an expense of the first other type, for the given amount. */
    private static InserisciTappa spesaAltra(ViaggioDettaglioActivity det, String importo) {
        det.getSupportFragmentManager().findFragmentById(R.id.contentView).getView().findViewById(R.id.fab_action).performClick();
        voce(det.getString(R.string.add_stop));
        InserisciTappa spesa = Host.nextActivity(InserisciTappa.class);
        // The other-expense button brings up the expense type field.
        spesa.findViewById(R.id.bottone_spesa_other).performClick();
        android.widget.AutoCompleteTextView tipo = spesa.findViewById(R.id.edTipoSpesa);
        // The expense types come as the field's dropdown, and idling fills its list.
        tipo.showDropDown();
        Host.idle();
        // The popup is held in AutoCompleteTextView's private mPopup field, so it is reached by
        // reflection.
        android.widget.ListView voci = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(tipo, "mPopup")).getListView();
        // The first type is picked through an item click, as a user's tap would.
        voci.performItemClick(voci.getChildAt(0), 0, voci.getItemIdAtPosition(0));
        ((TextView) spesa.findViewById(R.id.importo)).setText(importo);
        // The form is returned right after save, so each caller checks the outcome itself.
        shadowOf(spesa).clickMenuItem(R.id.save);
        return spesa;
    }
}
