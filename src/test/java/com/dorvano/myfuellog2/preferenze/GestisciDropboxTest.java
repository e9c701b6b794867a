/*
 * Checks the Dropbox settings and the saves that follow a new refuel. The first test sets
 * AuthActivity.result, the static field where the SDK leaves the sign-in result, before reopening
 * the settings; fineAccesso clears it after each test so a token never carries over. The second
 * test seeds a Dropbox token, turns both automatic saves on, registers a FakeDrive through
 * DriveServiceHelper, then moves the main looper past the 5 s delay and waits for the files.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriImpostazioni;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.attendi;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.util.DriveServiceHelper;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The Dropbox connection the settings start, and the saves a refuel triggers
 * (Dropbox, Drive, the local automatic one). No Dropbox app key is in the code and the Dropbox
 * hosts are not reachable here.
 */
@RunWith(RobolectricTestRunner.class)
public class GestisciDropboxTest {

    @After
    public void fineAccesso() {
        AuthActivity.result = null;
    }

    /** What the SDK's AuthActivity leaves when the Dropbox sign-in comes back. */
    private static void accessoDropbox() {
        // The assert below expects the secret, token-1, to be kept as access-token in the
        // dropbox-sample preferences.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "42")
                .putExtra(AuthActivity.EXTRA_CONSUMER_KEY, "key");
    }

    /**
     * Sorted so asserts don't depend on File.list order; null while the folder does not exist yet.
     */
    private static String[] nomi(File d) {
        String[] n = d.list();
        if (n != null) Arrays.sort(n);
        return n;
    }

    @Test
    public void theSignInTokenIsKeptAndEnablesTheAutomaticSave() {
        MainActivity main = Host.throughIntroWithCar();
        SettingsActivity.SettingsFragment f = apriImpostazioni(main);
        assertFalse("no Dropbox app key in the code", f.findPreference("connect_dropbox").isEnabled());
        assertFalse(f.findPreference("dropbox_save_auto").isEnabled());

        accessoDropbox();
        // Reopening the settings is what reads the sign-in result left above.
        f = apriImpostazioni(main);
        assertEquals("token-1", main.getSharedPreferences("dropbox-sample", 0).getString("access-token", null));
        assertTrue(f.findPreference("dropbox_save_auto").isEnabled());
    }

    @Test
    public void aNewRefuelIsSavedToDropboxDriveAndTheAutomaticFolder() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // AsyncTasks run inline, so the save chain is not left waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main.getSharedPreferences("dropbox-sample", 0).edit().putString("access-token", "token-1").apply();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        sp.edit().putBoolean("dropbox_save_auto", true).putBoolean("drive_save_auto", true).apply();
        FakeDrive server = new FakeDrive();
        // The helper is built only for what its constructor does; the instance itself is dropped.
        new DriveServiceHelper(server.drive());

        SettingsActivityTest.nuovoRifornimento(main);
        File autom = new File(main.getExternalFilesDir(null), "save_autom");
        assertEquals("the save waits 5 s", 0, autom.list() == null ? 0 : autom.list().length);
        // Advancing the main looper by exactly the 5 s delay releases the pending save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Polls until all four tables are written, since the writes finish off the test thread.
        attendi(() -> nomi(autom) != null && nomi(autom).length == 4);
        assertArrayEquals(new String[]{"MAN1.json", "MEZ1.json", "RIF1.json", "TIP1.json"}, nomi(autom));
        // One refuel was entered, so RIF1.json holds a single row.
        assertEquals(1, new org.json.JSONArray(new String(Files.readAllBytes(new File(autom, "RIF1.json").toPath()))).length());
        assertTrue(sp.getLong("quando_save_cloud", 0) > 0);
        // Dropbox: the tables are written for the upload, which fails without the Dropbox hosts
        File save = new File(main.getExternalFilesDir(null), "save");
        assertArrayEquals(new String[]{"MAN1.json", "MEZ1.json", "RIF1.json", "TIP1.json"}, nomi(save));
        // The Drive save shows up as an upload into dir-backups on the fake server.
        attendi(() -> server.file.values().stream().anyMatch(x -> x[1].equals("dir-backups")));
    }
}
