/*
 * Robolectric tests for the Drive settings screen, opened through SettingsActivityTest.apriVoce,
 * and for UploadWorker. collegato registers a FakeDrive client with DriveServiceHelper and sets
 * connectDrive. The tests then read the server's file map, indexed as name, parent folder and a
 * metadata text, together with its stored contents and request log. Because uploads and listings
 * finish in the background, each check waits through attendi. voce and mezziNelloZip open the
 * saved .myfl archives to inspect single JSON entries.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.attendi;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.righe;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.rifornimento;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.jobservices.UploadWorker;
import com.dorvano.myfuellog2.oggetti.GoogleDriveFileHolder;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.DriveServiceHelper;
import com.google.api.services.drive.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Google Drive backup, list and restore, the scheduled upload and the save after an
 * edit. There is no Google sign-in here; where a test needs a signed-in Drive it hands
 * DriveServiceHelper a Drive client on FakeDrive, as ConnectDriveActivity does after the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectDriveActivityTest {

    private static String voce(byte[] zip, String nome) throws Exception {
        // Reads entries in order and returns the UTF-8 text of the first one named nome, or null
        // if the archive has none.
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().equals(nome)) return new String(z.readAllBytes(), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The vehicles of the one save in temp, once it is written whole. */
    private static String mezziNelloZip(File temp) {
        try {
            // The vehicles entry is returned only once the TIP1 entry is readable. Any failure,
            // such as no file yet or a partial archive, gives null, so a waiting caller keeps
            // polling.
            return voce(java.nio.file.Files.readAllBytes(temp.listFiles()[0].toPath()), "share/TIP1.json") == null ? null
                    : voce(java.nio.file.Files.readAllBytes(temp.listFiles()[0].toPath()), "share/MEZ1.json");
        } catch (Exception e) {
            return null;
        }
    }

    private static FakeDrive collegato(MainActivity main) {
        FakeDrive server = new FakeDrive();
        // Passing the fake server's Drive client to the constructor is what makes it the client
        // the screen and workers upload to.
        new DriveServiceHelper(server.drive());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("connectDrive", true).apply();
        return server;
    }

    @Test
    public void aBackupGoesToTheBackupsFolderAndComesBackFromTheList() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // AsyncTask work runs inline from here on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DbRif rif = rifornimento(1_600_000_000_000L, 1000, 50, 30);
        FakeDrive server = collegato(main);
        ConnectDriveActivity d = apriVoce(main, ConnectDriveActivity.class);

        d.findViewById(R.id.bottone_save_drive).performClick();
        attendi(() -> server.file.size() == 1);
        String[] salvato = server.file.get("file1");
        // The saved file is named by a millisecond timestamp, yyyy-MM-dd_HH-mm-ss-SSS, followed by
        // -save.myfl, and is placed in the backups folder.
        assertTrue(salvato[0], salvato[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{3}-save\\.myfl"));
        assertEquals("dir-backups", salvato[1]);
        // The metadata text embeds each vehicle as escaped JSON under vehicle_1, here with name My
        // car and an empty plate.
        assertTrue(salvato[2], salvato[2].contains("\"vehicle_1\":\"{\\\"name\\\":\\\"My car\\\",\\\"plate\\\":\\\"\\\"}\""));
        assertTrue(voce(server.contenuti.get("file1"), "share/RIF1.json").contains(rif.getTabId()));
        // only the last ten saves are kept: the folder is listed after the upload
        attendi(() -> server.richieste.stream().anyMatch(r -> r.contains("pageSize=1000") && r.contains("q='dir-backups' in parents")));

        // Deleting the refuel before the restore shows the row really comes back from the backup.
        new com.dorvano.myfuellog2.tabdb.SqlRif().deleteRif(rif.getTabId());
        d.findViewById(R.id.bottone_download_drive).performClick();
        attendi(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null);
        ListView lista = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(android.R.id.list);
        assertEquals(1, lista.getAdapter().getCount());
        lista.performItemClick(null, 0, 0);
        // Picking the only listed backup restores tabRif to one row with the original odometer of
        // 1000.
        attendi(() -> righe("tabRif") == 1);
        assertEquals(1000, new com.dorvano.myfuellog2.tabdb.SqlRif().getRif(rif.getTabId()).getOdo());
    }

    @Test
    public void aBackupIntoAFolderOfTenTrashesTheOldestBackupOnly() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        FakeDrive server = collegato(main);
        // Ten existing backups have modified dates from 2020-01-20 (file1) down to 2020-01-11
        // (file10), so file10 is the oldest.
        for (int i = 1; i <= 10; i++)
            server.metti("file" + i, "old" + i + "-save.myfl", "dir-backups", "2020-01-" + (21 - i) + "T10:00:00Z");
        ConnectDriveActivity d = apriVoce(main, ConnectDriveActivity.class);

        d.findViewById(R.id.bottone_save_drive).performClick();
        // The upload adds file11 and the PATCH request leaves ten files; only file10 is gone.
        attendi(() -> server.file.size() == 10 && server.richieste.stream().anyMatch(r -> r.startsWith("PATCH")));
        assertFalse("the oldest backup is trashed", server.file.containsKey("file10"));
        assertTrue("the new backup is kept", server.file.containsKey("file11"));
    }

    @Test
    public void theBackupsListShowsTheNewestBackupFirst() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        FakeDrive server = collegato(main);
        server.metti("file1", "2020-02-10_10-00-00-000-save.myfl", "dir-backups", "2020-02-10T10:00:00Z");
        server.metti("file2", "2020-01-10_10-00-00-000-save.myfl", "dir-backups", "2020-01-10T10:00:00Z");
        ConnectDriveActivity d = apriVoce(main, ConnectDriveActivity.class);

        d.findViewById(R.id.bottone_download_drive).performClick();
        attendi(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null);
        ListView lista = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(android.R.id.list);
        // file1, modified in February, is listed before file2 from January.
        assertEquals("file1", ((GoogleDriveFileHolder) lista.getAdapter().getItem(0)).getId());
    }

    @Test
    public void aBackupWhoseUploadFailsEndsItsNotificationWithTheError() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        FakeDrive server = collegato(main);
        server.senzaRete = true;
        ConnectDriveActivity d = apriVoce(main, ConnectDriveActivity.class);

        d.findViewById(R.id.bottone_save_drive).performClick();
        // With the network off, the test waits for the resumable upload request, then gives the
        // failure 500 ms before reading notification 13534.
        attendi(() -> server.richieste.stream().anyMatch(r -> r.contains("uploadType=resumable")));
        Thread.sleep(500);
        Host.idle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(main.getString(R.string.network_error), shadowOf(nm).getNotification(13534).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void withoutSignInTheScreenStaysOffAndTheSaveStopsAtTheDriveCall() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // A null Drive client stands for a user who never signed in: save is disabled and the
        // auto-save block is hidden.
        new DriveServiceHelper((Drive) null);
        ConnectDriveActivity d = apriVoce(main, ConnectDriveActivity.class);
        assertFalse(d.findViewById(R.id.bottone_save_drive).isEnabled());
        assertEquals(View.GONE, d.findViewById(R.id.auto_save).getVisibility());

        d.findViewById(R.id.bottone_connect).performClick();
        Intent accesso = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", accesso.getComponent().getClassName());
        shadowOf(d).receiveResult(accesso, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in leaves connectDrive unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(d).contains("connectDrive"));

        // signed in once, but no Drive client: the zip is made, the upload fails quietly
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("connectDrive", true).apply();
        d = apriVoce(main, ConnectDriveActivity.class);
        d.findViewById(R.id.bottone_save_drive).performClick();
        File temp = new File(d.getExternalFilesDir(null), "temp");
        // With connectDrive set but no client, the archive is still written to the temp folder
        // under external files.
        attendi(() -> mezziNelloZip(temp) != null);
        assertTrue(temp.list()[0].endsWith("-save.myfl"));
        assertTrue(mezziNelloZip(temp).contains("My car"));
        d.findViewById(R.id.bottone_download_drive).performClick();
        MaterialDialog attesa = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The download shows a waiting dialog that closes by itself when there is no client.
        attendi(() -> !attesa.isShowing());
    }

    @Test
    public void theAutoSaveOptionsScheduleTheUploadsWhenLeavingTheScreen() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        collegato(main);
        ConnectDriveActivity d = apriVoce(main, ConnectDriveActivity.class);
        ((CheckBox) d.findViewById(R.id.auto_save_time)).setChecked(true);
        ((EditText) d.findViewById(R.id.auto_save_hour)).setText("30");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // Typing 30 leaves pref_auto_save_drive_hours at 1.
        assertEquals(1, sp.getInt("pref_auto_save_drive_hours", -1));
        ((EditText) d.findViewById(R.id.auto_save_hour)).setText("5");
        ((CheckBox) d.findViewById(R.id.auto_save_tracks)).setChecked(false);
        // Unchecking tracks leaves the photos option on.
        assertTrue(sp.getBoolean("pref_auto_save_drive_photos", false));

        // Leaving the screen enqueues the data and photo uploads, no track upload, and stores the
        // 5 hours typed last.
        d.onBackPressed();
        Host.idle();
        WorkManager wm = WorkManager.getInstance(main);
        attendi(() -> !lavori(wm, "workmanager_save_photos_myfl").isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, lavori(wm, "workmanager_save_myfl").get(0).getState());
        assertTrue(lavori(wm, "workmanager_save_tracks_myfl").isEmpty());
        assertEquals(5, sp.getInt("pref_auto_save_drive_hours", -1));
    }

    private static List<WorkInfo> lavori(WorkManager wm, String nome) {
        // Wraps the checked exceptions of get() in AssertionError so the call can be used inside
        // attendi's lambdas.
        try {
            return wm.getWorkInfosForUniqueWork(nome).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theScheduledWorkerUploadsDataPhotosAndTracks() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        FakeDrive server = collegato(main);
        File foto = new File(main.getExternalFilesDir(null), "photos/" + UUID.randomUUID() + "_1.jpg");
        File traccia = new File(main.getExternalFilesDir(null), "tracks/" + UUID.randomUUID() + ".gpx");
        for (File f : new File[]{foto, traccia}) {
            f.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(f)) {
                w.write("data");
            }
        }
        // All three keys are set, so one run must upload the data, the photo and the track.
        Data dati = new Data.Builder().putBoolean(UploadWorker.KEY_SALVA_DATI, true).putBoolean(UploadWorker.KEY_SALVA_FOTO, true)
                .putBoolean(UploadWorker.KEY_SALVA_TRACKS, true).build();
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), dati, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        assertTrue(new UploadWorker(RuntimeEnvironment.getApplication(), p).doWork() instanceof ListenableWorker.Result.Success);

        // Uploads are awaited after doWork returns: the photo goes to the photos folder, the track
        // to the tracks folder and a -save.myfl file to the backups folder.
        attendi(() -> server.file.values().stream().anyMatch(f -> f[0].equals(foto.getName()) && f[1].equals("dir-photos"))
                && server.file.values().stream().anyMatch(f -> f[0].equals(traccia.getName()) && f[1].equals("dir-tracks"))
                && server.file.values().stream().anyMatch(f -> f[0].endsWith("-save.myfl") && f[1].equals("dir-backups")));
    }
}
