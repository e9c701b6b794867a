/*
 * Tests sending the app's data as a .myfl zip and bringing it back through ShareDataActivity
 * opened by a VIEW intent. The first test exports, checks the send intent and the zip entries, and
 * then imports the same file twice. With the positive button the file's refuel comes back beside
 * the local one. With the neutral button only the file's refuel is left. The second test builds
 * zips that lack a table or hold an entry path climbing out of share/, and expects an error toast
 * with the table left unchanged. The third checks that a file delivered by a later intent to the
 * already open screen is the one imported.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.attendi;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.righe;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.rifornimento;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Sending the data file to another device and receiving one. */
@RunWith(RobolectricTestRunner.class)
public class ShareDataActivityTest {

    /**
     * Collects entry names in stream order, directory entries such as "share/" included; the
     * try-with-resources closes the file even when reading fails.
     */
    private static List<String> voci(File zip) throws Exception {
        List<String> n = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            // The assignment inside the condition reads the next header, and the loop stops when
            // getNextEntry returns null after the last entry.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) n.add(e.getName());
        }
        return n;
    }

    /** The file arrives as a user opens it from another app. */
    private static ShareDataActivity ricevi(File file) {
        // Uri.fromFile gives a file: URI, and setup() takes the activity through create, start and
        // resume; callers then read the latest dialog, so it must already be shown on return.
        Intent apri = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ShareDataActivity s = Robolectric.buildActivity(ShareDataActivity.class, apri).setup().get();
        Host.idle();
        return s;
    }

    @Test
    public void theSharedFileComesBackOnAnotherDeviceByUpdateOrReplace() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // Makes AsyncTask work run synchronously on the calling thread, so the export finishes
        // inside the click below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This refuel, with odometer 1000, is the one the import must restore under the same id.
        DbRif rif = rifornimento(1_600_000_000_000L, 1000, 50, 30);
        ShareDataActivity s = apriVoce(main, ShareDataActivity.class);
        s.findViewById(R.id.bottone_share_data).performClick();
        // The progress view is hidden again once the export has ended, so the zip is complete from
        // here on.
        attendi(() -> s.findViewById(R.id.progress).getVisibility() == View.GONE);

        // The app starts a chooser, and the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent scelta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        Uri uri = invio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorvano.myfuellog2.fileprovider/external_files/temp/share_file.myfl", uri.toString());
        File zip = new File(s.getExternalFilesDir(null), "temp/share_file.myfl");
        // containsAll allows extra entries and ignores their order.
        assertTrue(voci(zip).containsAll(List.of("share/", "share/MEZ1.json", "share/RIF1.json", "share/TIP1.json")));

        // the receiving side: the manifest sends a .myfl file to ShareDataActivity
        List<ResolveInfo> chi = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail.app/att/share_file.myfl"), "application/octet-stream"), 0);
        // Checks that the manifest filter accepts a content URI typed only as
        // application/octet-stream, as a mail attachment would be.
        assertEquals(ShareDataActivity.class.getName(), chi.get(0).activityInfo.name);

        // The database now differs from the file: the exported refuel at 1000 is gone and a new
        // one at 1500 stands in its place.
        new SqlRif().deleteRif(rif.getTabId());
        rifornimento(1_601_000_000_000L, 1500, 40, 25);
        ShareDataActivity r = ricevi(zip);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // After the positive button both rows exist, and the deleted refuel is back under its old
        // id with odometer 1000.
        assertEquals(2, righe("tabRif"));
        assertEquals(1000, new SqlRif().getRif(rif.getTabId()).getOdo());
        assertEquals(r.getString(android.R.string.ok), ((TextView) r.findViewById(R.id.result)).getText().toString());
        assertEquals(r.getString(R.string.Effettuato), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // The same zip imported with the neutral button leaves only the file's single refuel and
        // exactly one vehicle.
        ricevi(zip);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        Host.idle();
        assertEquals(1, righe("tabRif"));
        assertEquals(1, new SqlMezzo().getAllMezzi(false, true).size());
    }

    @Test
    public void aFileWithoutTheTablesOrLeavingTheFolderIsRefused() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        rifornimento(1_600_000_000_000L, 1000, 50, 30);
        // Case one holds only MEZ1; case two has TIP1 but puts MEZ1 under a path whose ".."
        // segments resolve outside share/.
        String[][] casi = {{"share/MEZ1.json"}, {"share/../../x/MEZ1.json", "share/TIP1.json"}};
        for (String[] voci : casi) {
            // The same file name is reused each round, and FileOutputStream truncates it before
            // writing.
            File zip = new File(main.getCacheDir(), "in.myfl");
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                z.putNextEntry(new ZipEntry("share/"));
                for (String v : voci) {
                    z.putNextEntry(new ZipEntry(v));
                    // Each entry holds an empty JSON array, so only the entry names decide whether
                    // the file is refused.
                    z.write("[]".getBytes());
                }
            }
            ricevi(zip);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
            Host.idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid value"));
            // The single refuel added before the loop must survive both refused imports.
            assertEquals("nothing was replaced", 1, righe("tabRif"));
        }
    }

    @Test
    public void aSecondFileOpenedWhileTheScreenIsOpenIsTheOneImported() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DbRif rif = rifornimento(1_600_000_000_000L, 1000, 50, 30);
        ShareDataActivity s = apriVoce(main, ShareDataActivity.class);
        File zip = new File(s.getExternalFilesDir(null), "temp/share_file.myfl");
        File primo = new File(main.getCacheDir(), "primo.myfl");
        s.findViewById(R.id.bottone_share_data).performClick();
        attendi(() -> s.findViewById(R.id.progress).getVisibility() == View.GONE);
        // primo keeps the first export with the refuel at 1000; the second export below overwrites
        // zip with the 1500 one.
        Files.copy(zip.toPath(), primo.toPath());
        new SqlRif().deleteRif(rif.getTabId());
        rifornimento(1_601_000_000_000L, 1500, 40, 25);
        s.findViewById(R.id.bottone_share_data).performClick();
        attendi(() -> s.findViewById(R.id.progress).getVisibility() == View.GONE);

        // The controller is kept so the later intent can reach this same activity instance.
        ActivityController<ShareDataActivity> r = Robolectric.buildActivity(ShareDataActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(primo))).setup();
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // newIntent delivers the second file to the running activity through onNewIntent, as
        // happens when it is already on top.
        r.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        Host.idle();
        List<DbRif> dopo = new SqlRif().getAllRifAll(rif.getMezzoId(), true);
        assertEquals(1, dopo.size());
        // Only the 1500 refuel remains, so zip was imported and not primo.
        assertEquals(1500, dopo.get(0).getOdo());
    }
}
