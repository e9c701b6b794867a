/*
 * Runs the global CSV export on a fresh app with one car, then reads back the file it writes under
 * the app's external files directory and the share intent it starts.
 */
package com.dorvano.myfuellog2.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The global CSV export. Nothing in the code calls it; this runs it as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class CsvGlobalTest {

    @Test
    public void everyVehicleGoesIntoOneCsvOfferedToSend() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // The export writes CSV/global.csv and starts its activities within this call, so the file
        // can be read right after it returns.
        new CsvGlobal().preparaCSV(main);

        File csv = new File(main.getExternalFilesDir(null), "CSV/global.csv");
        List<String> righe = Files.readAllLines(csv.toPath());
        assertTrue(righe.get(0), righe.get(0).startsWith("\"___"));
        // Row 2 holds the intro's car: its number comes first, 1, then its name.
        assertTrue(righe.get(2), righe.get(2).startsWith("\"1\",\"My car\","));
        // Other activities may have been started before the share, so the loop takes started
        // intents off the queue until it reaches ACTION_SEND.
        Intent invio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (invio != null && !Intent.ACTION_SEND.equals(invio.getAction()))
            invio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The stream is a FileProvider content URI whose path maps the external files root to
        // external_files.
        assertEquals("content://com.dorvano.myfuellog2.fileprovider/external_files/CSV/global.csv",
                invio.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
