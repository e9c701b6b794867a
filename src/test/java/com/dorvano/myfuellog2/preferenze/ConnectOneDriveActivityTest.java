package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.attendi;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * OneDrive backup and restore. The OneDrive SDK is a stand-in that opens nothing: its saver
 * reports every result as failed, its picker never picks a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectOneDriveActivityTest {

    @Test
    public void theSaveFallsBackToSendingTheZipToTheOneDriveApp() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ConnectOneDriveActivity o = apriVoce(main, ConnectOneDriveActivity.class);
        File zip = new File(o.getExternalFilesDir(null), "temp/share_file.myfl");

        o.findViewById(R.id.bottone_save_drive).performClick();
        attendi(() -> zip.length() > 0 && saverStarted(o));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // the saver was started (it opens nothing here); the user cancels it: nothing else happens
        o.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a failed save: the zip is copied under a dated name and offered to the OneDrive app
        o.onActivityResult(123, Activity.RESULT_FIRST_USER, null);
        Host.idle();
        Intent scelta = shadowOf(o).getNextStartedActivity();
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("com.microsoft.skydrive", invio.getPackage());
        Uri uri = invio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().matches("content://com.dorvano.myfuellog2.fileprovider/external_files/temp/\\d{4}-\\d\\d-\\d\\d-\\d{6,7}_MyFuelLog2\\.zip"));
        File copia = new File(o.getExternalFilesDir(null), "temp/" + uri.getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(copia.toPath()));
    }

    @Test
    public void theRestoreStopsAtThePicker() {
        MainActivity main = Host.throughIntroWithCar();
        ConnectOneDriveActivity o = apriVoce(main, ConnectOneDriveActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        o.findViewById(R.id.bottone_download_drive).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(o).getNextStartedActivity().getAction());
        o.onActivityResult(124, Activity.RESULT_OK, new Intent());
        assertNull("no file picked, no download", shadowOf(o).getNextStartedActivity());
        o.onActivityResult(124, Activity.RESULT_CANCELED, null);
        assertEquals(o.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());
    }

    /** The activity starts the OneDrive saver only after the zip is written and its broadcast has arrived. */
    private static boolean saverStarted(ConnectOneDriveActivity o) {
        try {
            java.lang.reflect.Field saver = ConnectOneDriveActivity.class.getDeclaredField("mSaver");
            saver.setAccessible(true);
            return saver.get(o) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
