/*
 * Tests the local backup screen (LocalSaveRestoreActivity): saving the tables to JSON files,
 * restoring them, choosing between two backup folders and importing the old version's XML. It
 * reuses the static helpers of SettingsActivityTest to open the screen and add rows. Background
 * work is made to run on the calling thread through ShadowPausedAsyncTask.overrideExecutor, and
 * attendi then runs the main looper until the expected result appears, so the executor must be
 * replaced before any button is clicked.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.attendi;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.righe;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.rifornimento;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.spesa;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The local save, its restore and the import of the old version's XML. */
@RunWith(RobolectricTestRunner.class)
public class LocalSaveRestoreActivityTest {

    /**
     * Sorted so the assertion on file names does not depend on the order the file system lists
     * them in.
     */
    private static String[] nomi(File dir) {
        String[] n = dir.list();
        Arrays.sort(n);
        return n;
    }

    @Test
    public void saveThenRestoreBringsBackTheDeletedRows() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // From here AsyncTask background work runs inline on the thread that starts it instead of
        // on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DbRif rif = rifornimento(1_600_000_000_000L, 1000, 50, 30);
        spesa(1_600_100_000_000L, 1100, 20);
        LocalSaveRestoreActivity l = apriVoce(main, LocalSaveRestoreActivity.class);

        l.findViewById(R.id.bottone_save_local).performClick();
        attendi(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // The save goes into a "save" folder inside the app's external files folder.
        File save = new File(l.getExternalFilesDir(null), "save");
        // One JSON file per table: expenses, vehicles, refuels and types.
        assertArrayEquals(new String[]{"MAN1.json", "MEZ1.json", "RIF1.json", "TIP1.json"}, nomi(save));
        assertTrue(new String(Files.readAllBytes(new File(save, "RIF1.json").toPath())).contains(rif.getTabId()));

        // The refuel is deleted and the vehicle renamed, so the restore must bring back both a
        // missing row and an older vehicle value.
        new SqlRif().deleteRif(rif.getTabId());
        new SqlMezzo().registraMezzo(cambiaNome(new SqlMezzo().getAllMezzi(false, true).get(0)));
        l.findViewById(R.id.bottone_download_local).performClick();
        // Polls until tabRif again holds exactly one row, the saved refuel.
        attendi(() -> righe("tabRif") == 1);

        assertEquals(1000, new SqlRif().getRif(rif.getTabId()).getOdo());
        assertEquals(1, righe("tabManutenzione"));
        ArrayList<DbMezzo> mezzi = new SqlMezzo().getAllMezzi(false, true);
        assertEquals(1, mezzi.size());
        // The name comes back from the file, and restoring did not add a second vehicle.
        assertEquals("My car", mezzi.get(0).getNome());
    }

    /**
     * Changes the name in place and returns the same object, so it can be passed straight to
     * registraMezzo.
     */
    private static DbMezzo cambiaNome(DbMezzo m) {
        m.setNome("Other");
        return m;
    }

    @Test
    public void restoreOffersTheNewerBackupFirstAndNeedsOne() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalSaveRestoreActivity l = apriVoce(main, LocalSaveRestoreActivity.class);
        l.findViewById(R.id.bottone_download_local).performClick();
        // With no backup folder yet, the restore stops with a toast and opens no dialog.
        assertEquals("No file found on Google Drive", ShadowToast.getTextOfLatestToast());

        // two folders of four files, the automatic one newer, the manual one with another name
        for (String cartella : new String[]{"save", "save_autom"}) {
            File d = new File(l.getExternalFilesDir(null), cartella);
            d.mkdirs();
            for (String t : new String[]{"MEZ", "RIF", "MAN", "TIP"}) {
                File f = new File(d, t + "1.json");
                try (FileWriter w = new FileWriter(f)) {
                    // The vehicle file holds one row, taken from salvaTabellaTranche, with
                    // nomeVeicolo set to the folder name; after the restore, that name shows which
                    // folder was read, and the other three files are empty arrays.
                    w.write(t.equals("MEZ") ? "[" + new SqlMezzo().salvaTabellaTranche(null, null, null, null, 0L).getJSONObject(0)
                            .put("nomeVeicolo", cartella).toString() + "]" : "[]");
                }
                // "save" is given the older time (1.6e12 ms) and "save_autom" the newer (1.7e12
                // ms).
                f.setLastModified(cartella.equals("save") ? 1_600_000_000_000L : 1_700_000_000_000L);
            }
        }
        l.findViewById(R.id.bottone_download_local).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The first entry of the choice list is labelled "Backup - …".
        assertTrue(d.getItems().get(0).toString().startsWith("Backup - "));
        selezionaVoce(d, 0);
        // Picking entry 0 restores from save_autom, so the newer backup is the one listed first.
        attendi(() -> "save_autom".equals(new SqlMezzo().getAllMezzi(false, true).get(0).getNome()));

        // With the Drive sync on, the restore is refused with the no_with_sync message.
        PreferenceManager.getDefaultSharedPreferences(l).edit().putBoolean("useDrive", true).apply();
        l.findViewById(R.id.bottone_download_local).performClick();
        assertEquals(l.getString(R.string.no_with_sync), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** A tap on row i of a MaterialDialog list. */
    private static void selezionaVoce(MaterialDialog d, int i) {
        // measure and layout with a 1000 × 1000 box make the RecyclerView bind its rows; before
        // that, findViewHolderForAdapterPosition finds no holder.
        androidx.recyclerview.widget.RecyclerView rv = d.getRecyclerView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Runs the work the tap posted to the main looper.
        Host.idle();
    }

    @Test
    public void theOldVersionsXmlBecomesAVehicleWithItsRows() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File xml = new File(main.getCacheDir(), "myfuellog_backup.xml");
        try (FileWriter w = new FileWriter(xml)) {
            // The rows point to their vehicle through automobile="3", the numVeicolo of the
            // tabAuto element, which comes last in the file.
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myFuelLog>\n"
                    + "<tabRif automobile=\"3\" dataRif=\"2012-11-22 at 07:30\" odo=\"1000\" prezzo=\"50.5\" quantita=\"30.0\" tipoRif=\"1\" parziale=\"0\" note=\"Via Roma 1\" note2=\"full\"/>\n"
                    + "<tabRif automobile=\"3\" dataRif=\"2013-12-31 14:59:20.447\" odo=\"1600\" prezzo=\"40\" quantita=\"25\" tipoRif=\"1\" parziale=\"0\"/>\n"
                    + "<tabSpesa automobile=\"3\" dataSpesa=\"2013-01-10 at 10:00\" odo=\"1200\" prezzo=\"20\" icona=\"Lavaggio.png\" note=\"a\\nb\" toDo=\"1\" prossimoKM=\"500\"/>\n"
                    + "<tabAuto numVeicolo=\"3\" tipoVeicolo=\"moto\" alimentazione1=\"Benzina\" nomeVeicolo=\"Vespa\" targaVeicolo=\"AB123\" annoVeicolo=\"2009\" chilometriGiorno=\"0.0\"/>\n"
                    + "</myFuelLog>\n");
        }
        LocalSaveRestoreActivity l = apriVoce(main, LocalSaveRestoreActivity.class);
        // Pressing OK before a file is chosen only shows a toast.
        l.findViewById(R.id.bottone_ok).performClick();
        assertEquals("Please choose a file", ShadowToast.getTextOfLatestToast());

        l.findViewById(R.id.bottone_download_old).performClick();
        // The picker is a chooser, and the real ACTION_OPEN_DOCUMENT intent is inside its
        // EXTRA_INTENT.
        Intent scelta = shadowOf(l).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) scelta.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Hands the activity a file Uri as if the user had picked it in the picker.
        shadowOf(l).receiveResult(scelta, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
        // The label shows the file name followed by an opening parenthesis.
        assertTrue(((TextView) l.findViewById(R.id.fileInput)).getText().toString().startsWith("myfuellog_backup.xml ("));
        assertEquals(View.VISIBLE, l.findViewById(R.id.bottone_ok).getVisibility());
        l.findViewById(R.id.bottone_ok).performClick();
        Host.idle();

        ArrayList<DbMezzo> mezzi = new SqlMezzo().getAllMezzi(false, true);
        // The car from the intro plus the imported one, in no fixed order, hence the choice by
        // name below.
        assertEquals(2, mezzi.size());
        DbMezzo vespa = mezzi.get(0).getNome().equals("Vespa") ? mezzi.get(0) : mezzi.get(1);
        // tipoVeicolo "moto" is stored capitalised as "Moto".
        assertEquals("Moto", vespa.getTipo());
        assertEquals("AB123", vespa.getTarga());
        // The current odometer is the highest refuel reading, 1600.
        assertEquals(1600, vespa.getOdoAttuale());
        // Both date forms, "… at 07:30" and a timestamp with milliseconds, give a row.
        assertEquals(2, new SqlRif().getArrayConsumo(2, vespa.getTabId()).size());
        ArrayList<com.dorvano.myfuellog2.tabdb.DbManutenzione> spese = new SqlManutenzione().getAllManutenzione(vespa.getTabId(), false, false, "n", "", 0, 0);
        // "Lavaggio.png" is stored lower-case.
        assertEquals("lavaggio.png", spese.get(0).getIcona());
        // The two characters backslash and n in the attribute become a real line break.
        assertEquals("a\nb", spese.get(0).getNote());
        // Worked example: prossimoKM 500 in the file is added to the expense's odometer 1200,
        // giving 1700.
        assertEquals(1700, spese.get(0).getProssimoKM());
    }
}
