/*
 * Tests the reminders screen, reached through drawer position 4, by driving its UI. The covered
 * flows are adding a reminder from the floating button with the icon grid and date picker, setting
 * a repeat, and performing a reminder, which opens the expense dialog and schedules the next one.
 * They also cover deleting pending and periodic reminders, the checks made on save, and the prompt
 * shown on back after an unsaved edit. apri fills the main and lista fields, and nuovo, tocca,
 * titolo and elimina then work on that list fragment. promemoria stores reminders directly through
 * SqlManutenzione and records their ids in the ids map, keyed by icon, for later lookups.
 */
package com.dorvano.myfuellog2.promemoria;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** The reminders screen (drawer NOTIFICHE) and its drawer badge. */
@RunWith(RobolectricTestRunner.class)
public class PromemoriaTest {
    /**
     * 24 × 60 × 60 × 1000 milliseconds in a day.
     */
    private static final long GIORNO = 86400000L;

    /**
     * JUnit builds a new instance per test, so each test starts its own activity the first time
     * apri or promemoria runs.
     */
    private MainActivity main;
    /**
     * Set by apri; nuovo, lista(), titolo and tocca use it, so apri must run before them.
     */
    private ListaPromemoriaFragment lista;

    @Test
    public void addFromTheDrawerShowsTheReminderAndTheBadge() throws Exception {
        apri();
        MaterialDialog editor = nuovo();
        View v = editor.getCustomView();
        // icona_scegli opens a grid of expense types; the first one is picked, and its icon is
        // checked on the saved row.
        v.findViewById(R.id.icona_scegli).performClick();
        Host.idle();
        GridView griglia = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gridView1);
        DbTipoSpesa tipo = (DbTipoSpesa) griglia.getAdapter().getItem(0);
        // The null view is accepted because only the position is used to choose the item.
        griglia.performItemClick(null, 0, 0);
        Host.idle();
        // A due date three days from now.
        Calendar giorno = scegliData(v, 3);
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();

        ArrayList<DbManutenzione> tutti = new SqlManutenzione().getAllPromemoria(auto());
        assertEquals(1, tutti.size());
        DbManutenzione m = tutti.get(0);
        assertEquals(tipo.getIcona(), m.getIcona());
        // 10 is the value a newly added pending reminder carries; promemoria below uses the same
        // value for its pending case.
        assertEquals(10, m.getToDo());
        Calendar salvata = Calendar.getInstance();
        salvata.setTimeInMillis(m.getProssimoData());
        // Only the day of the year is compared, so the year and the time of day are not checked.
        assertEquals(giorno.get(Calendar.DAY_OF_YEAR), salvata.get(Calendar.DAY_OF_YEAR));
        assertFalse(editor.isShowing());
        // The list row shows the type's description looked up by icon, not the icon name.
        assertEquals(DBAdapter.getInstance().getDescrizioneSpesa(tipo.getIcona()), titolo(0));

        PrimaryDrawerItem voce = (PrimaryDrawerItem) main.getResult().getDrawerItem(4);
        // The badge can appear later than the save, so the loop waits up to 250 × 20 ms = 5 s,
        // running main-thread work on each turn, until it reads "1".
        for (int i = 0; i < 250 && (voce.getBadge() == null || !"1".equals(String.valueOf(voce.getBadge().getText()))); i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertEquals("1", String.valueOf(voce.getBadge().getText()));
    }

    @Test
    public void repeatThenPerformOpensTheExpenseAndTheNextDueDateFollows() throws Exception {
        // A pending reminder due in 20 days; the returned icon, additivo.png, identifies its type.
        String icona = promemoria(20 * GIORNO, 10);
        apri();
        View v = tocca(0).getCustomView();
        assertEquals(DBAdapter.getInstance().getDescrizioneSpesa(icona), ((EditText) v.findViewById(R.id.edTipoSpesa)).getText().toString());
        // Ticking repeat reveals the interval fields in parte_notifica.
        v.findViewById(R.id.ripeti_ok).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.parte_notifica).getVisibility());
        ((EditText) v.findViewById(R.id.mesi)).setText("12");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        DbManutenzione salvato = new SqlManutenzione().getAllPromemoria(auto()).get(0);
        // The 12 months are stored in the reminder's varie JSON under ripeti_mesi and also on the
        // vehicle's expense type.
        assertEquals(12, new JSONObject(salvato.getVarie()).getInt("ripeti_mesi"));
        assertEquals(12, new SqlTipoSpesa().getTipoSpesa(auto(), icona).getMesi());

        // add_ok performs the reminder by opening DialogSpese as a child of the list fragment,
        // tagged fragment_spese.
        tocca(0).getCustomView().findViewById(R.id.add_ok).performClick();
        Host.idle();
        DialogSpese spesa = (DialogSpese) lista.getChildFragmentManager().findFragmentByTag("fragment_spese");
        assertNotNull(spesa);
        ((EditText) spesa.getView().findViewById(R.id.edImporto)).setText("80");
        spesa.getView().findViewById(R.id.bottone_accept).performClick();
        Host.idle();

        ArrayList<DbManutenzione> dopo = new SqlManutenzione().getAllPromemoria(auto());
        assertEquals(1, dopo.size());
        assertEquals(1, dopo.get(0).getToDo());
        assertEquals(80.0, dopo.get(0).getPrezzo(), 0.001);
        Calendar prossima = Calendar.getInstance();
        prossima.setTimeInMillis(dopo.get(0).getProssimoData());
        Calendar attesa = Calendar.getInstance();
        attesa.add(Calendar.MONTH, 12);
        // Only the year and month are compared, because adding 12 months can move the day, for
        // example from 31 to 30.
        assertEquals(attesa.get(Calendar.YEAR), prossima.get(Calendar.YEAR));
        assertEquals(attesa.get(Calendar.MONTH), prossima.get(Calendar.MONTH));
    }

    @Test
    public void ownReminderKeepsItsNameAndPerformReplacesItWithTheNextOne() throws Exception {
        apri();
        View v = nuovo().getCustomView();
        ((EditText) v.findViewById(R.id.edTipoSpesa)).setText("Tagliando");
        scegliData(v, 2);
        v.findViewById(R.id.ripeti_ok).performClick();
        ((EditText) v.findViewById(R.id.giorni)).setText("10");
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        DbManutenzione m = new SqlManutenzione().getAllPromemoria(auto()).get(0);
        // A reminder with a typed name and no picked type gets the ICO-cmd_alarm icon and keeps
        // the name as intervento.
        assertEquals("ICO-cmd_alarm", m.getIcona());
        assertEquals("Tagliando", m.getIntervento());
        assertEquals("Tagliando", titolo(0));

        View e = tocca(0).getCustomView();
        assertEquals("Tagliando", ((EditText) e.findViewById(R.id.edTipoSpesa)).getText().toString());
        e.findViewById(R.id.add_ok).performClick();
        Host.idle();
        // Looking up a removed row still returns an object, whose id is null, so this shows the
        // old reminder was deleted.
        assertNull(new SqlManutenzione().getManutenzione(m.getTabId()).getTabId());
        ArrayList<DbManutenzione> dopo = new SqlManutenzione().getAllPromemoria(auto());
        assertEquals(1, dopo.size());
        assertEquals("Tagliando", dopo.get(0).getIntervento());
        long giorni = SqlManutenzione.getGiorniDiff(new java.util.Date(), new java.util.Date(dopo.get(0).getProssimoData()));
        // A new reminder with the same name follows, 10 days out by the repeat; the test accepts
        // either 9 or 10 whole days.
        assertTrue(giorni >= 9 && giorni <= 10);
        assertEquals("Tagliando", titolo(0));
    }

    @Test
    public void deleteRemovesAPendingReminderAndClosesAPeriodicOne() {
        String daFare = promemoria(5 * GIORNO, 10);
        String periodico = promemoria(40 * GIORNO, 1);
        apri();
        assertEquals(2, lista().getAdapter().getItemCount());
        elimina(0);
        // A pending reminder is removed outright.
        assertNull(new SqlManutenzione().getManutenzione(idDi(daFare)).getTabId());
        elimina(0);
        DbManutenzione chiuso = new SqlManutenzione().getManutenzione(idDi(periodico));
        assertEquals(-1, chiuso.getToDo());
        assertEquals(0, chiuso.getProssimoKM());
        assertTrue(chiuso.getProssimoData() == null || chiuso.getProssimoData() == 0);
        assertEquals(0, lista().getAdapter().getItemCount());
    }

    @Test
    public void saveNeedsATypeAndADueDate() {
        apri();
        MaterialDialog editor = nuovo();
        // Accepting an empty editor keeps it open, marks the type field with an error and toasts
        // about the missing date.
        editor.getCustomView().findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        assertTrue(editor.isShowing());
        assertNotNull(((com.google.android.material.textfield.TextInputLayout) editor.getCustomView().findViewById(R.id.layout_edTipoSpesa)).getError());
        assertEquals(main.getString(R.string.errore_dato, main.getString(R.string.when)), ShadowToast.getTextOfLatestToast());
        assertTrue(new SqlManutenzione().getAllPromemoria(auto()).isEmpty());
    }

    @Test
    public void backAfterTypingADueOdometerAsksBeforeDroppingIt() {
        apri();
        View v = nuovo().getCustomView();
        ((EditText) v.findViewById(R.id.edTipoSpesa)).setText("Tagliando");
        scegliData(v, 2);
        v.findViewById(R.id.bottone_accept).performClick();
        Host.idle();
        MaterialDialog editor = tocca(0);
        ((EditText) editor.getCustomView().findViewById(R.id.edOdo)).setText("50000");
        // Back is sent as a down and then an up event, since a single event may not count as a
        // press.
        editor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Host.idle();
        // The editor stays open while the latest dialog asks whether to abandon the changes.
        assertTrue(editor.isShowing());
        assertEquals(main.getString(R.string.abandon_the_changes), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    // ---- helpers

    private final java.util.Map<String, String> ids = new java.util.HashMap<>();

    private void apri() {
        // promemoria may have already created the activity; creating a second one would leave the
        // stored rows under another main.
        if (main == null) main = Host.throughIntroWithCar();
        Host.tapDrawer(main, 4);
        // The fragment in frame_container after the drawer tap is the reminders list.
        lista = (ListaPromemoriaFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String auto() {
        // The active vehicle id from default preferences, or "" when none is set.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("veicoloAttivo", "");
    }

    /** A reminder of a standard expense type due after the given time, stored by the app's own SQL class; returns its type. */
    private String promemoria(long traQuanto, int toDo) {
        // Reminders made here are stored before apri, so the list loads them when it opens.
        if (main == null) main = Host.throughIntroWithCar();
        String icona = toDo == 10 ? "additivo.png" : "batteria.png";
        DbManutenzione m = new DbManutenzione();
        m.setIcona(icona);
        m.setMezzoId(auto());
        m.setToDo(toDo);
        // Last done 300 days ago, and due again traQuanto milliseconds from now.
        m.setDataManutenzione(System.currentTimeMillis() - 300 * GIORNO);
        m.setProssimoData(System.currentTimeMillis() + traQuanto);
        // registraManutenzione returns the new row's id, kept for getManutenzione lookups.
        ids.put(icona, new SqlManutenzione().registraManutenzione(m, true));
        return icona;
    }

    private String idDi(String icona) {
        return ids.get(icona);
    }

    private MaterialDialog nuovo() {
        // The list fragment's floating button opens an empty editor as the newest dialog.
        lista.getView().findViewById(R.id.fab).performClick();
        Host.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private RecyclerView lista() {
        RecyclerView rv = lista.getView().findViewById(R.id.recyclerView);
        // Without an exact measure and layout the RecyclerView creates no child views, and
        // getChildAt would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private String titolo(int riga) {
        // riga is a child index among laid-out rows, which equals the adapter position only while
        // the list is not scrolled.
        return ((TextView) lista().getChildAt(riga).findViewById(R.id.descrizione)).getText().toString();
    }

    private MaterialDialog tocca(int riga) {
        // A user's taps are seconds apart (two quick ones would make a double tap).
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        RecyclerView rv = lista();
        View row = rv.getChildAt(riga);
        // Touches 10 px inside the row's top-left corner, so the hit lands on that row.
        Host.touch(rv, row.getLeft() + 10, row.getTop() + 10);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void elimina(int riga) {
        // del_ok in the row's editor asks for confirmation, and the positive button of that dialog
        // deletes.
        tocca(riga).getCustomView().findViewById(R.id.del_ok).performClick();
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
    }

    /** Opens the due-date picker, picks today plus the given days and confirms. */
    private Calendar scegliData(View editor, int giorni) {
        editor.findViewById(R.id.edData).performClick();
        Host.idle();
        // The picker lives in the framework fragment manager, not the support one, under the tag
        // "DatePickerDialog".
        DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("DatePickerDialog");
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls months and years over, for example 30 December plus 3 days gives 2
        // January.
        c.add(Calendar.DATE, giorni);
        // The month passed is 0-based, as Calendar returns it.
        picker.onDayOfMonthSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Host.idle();
        // The returned calendar keeps the current time of day, so callers compare dates only.
        return c;
    }
}
