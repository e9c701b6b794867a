/*
 * Exercises the calendar settings screen and AggiornaCalendarioTask with no Play services, reading
 * results from the calendar inserts Robolectric records and from the default SharedPreferences.
 * collegato writes the preferences of a connected account directly, so the tests skip the sign-in;
 * inserimenti returns every insert recorded so far. The tests that write events make AsyncTasks
 * run inline, so the inserts exist as soon as the call returns and Host.idle has run.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.spesa;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * The Google Calendar screen and the events a refuel or an expense writes. There is no Play
 * services app and no calendar provider here: Robolectric's ContentResolver records the inserts
 * into content://com.android.calendar and answers them with new ids.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarActivityTest {

    private static List<ShadowContentResolver.InsertStatement> inserimenti() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    /** The state the screen writes once an account is connected and a calendar chosen. */
    private static SharedPreferences collegato(MainActivity main) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // The account name, calendar id and name are the ones the later text asserts look for;
        // useCalendar turns event writing on.
        sp.edit().putBoolean("useCalendar", true).putString("accountName", "someone@example.com")
                .putString("useCalendarId", "abc@group.calendar.google.com").putString("useCalendarName", "Car").apply();
        return sp;
    }

    @Test
    public void aNewRefuelGoesToTheDeviceCalendarWhenTheApiCallFails() {
        MainActivity main = Host.throughIntroWithCar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The offline path writes to the device calendar, so WRITE_CALENDAR is granted before the
        // box is ticked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        GoogleCalendarActivity g = apriVoce(main, GoogleCalendarActivity.class);
        ((CheckBox) g.findViewById(R.id.no_network)).setChecked(true);
        // With the permission already granted, ticking the box stores the flag at once.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(g).getBoolean("useCalendarNoNet", false));
        collegato(main);

        SettingsActivityTest.nuovoRifornimento(main);

        List<ShadowContentResolver.InsertStatement> ins = inserimenti();
        // The API call fails here, so exactly one event is written, to the device calendar's
        // events table.
        assertEquals(1, ins.size());
        assertEquals("content://com.android.calendar/events", ins.get(0).getUri().toString());
        ContentValues ev = ins.get(0).getContentValues();
        assertTrue(ev.getAsString("title"), ev.getAsString("title").startsWith("My car: $"));
        // The description links a map at 0.0,0.0, the position of this test's refuel.
        assertTrue(ev.getAsString("description").contains("https://maps.google.com/maps?q=0.0,0.0"));
        // calendar_id 1 and eventStatus 0 are the values the offline insert is expected to use.
        assertEquals(1, (int) ev.getAsInteger("calendar_id"));
        assertEquals(0, (int) ev.getAsInteger("eventStatus"));
    }

    @Test
    public void anExpenseEventIsWrittenOfflineOnlyWithTheOfflineOption() {
        MainActivity main = Host.throughIntroWithCar();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences sp = collegato(main);
        GoogleAccountCredential c = GoogleAccountCredential.usingOAuth2(main, Collections.singletonList("https://www.googleapis.com/auth/calendar"));
        // Without the offline flag, the failed API call leaves the device calendar untouched.
        new AggiornaCalendarioTask(c, spesa(1_600_000_000_000L, 1000, 20), new SqlMezzo().getAllMezzi(false, true).get(0), main).execute();
        Host.idle();
        assertTrue(inserimenti().isEmpty());

        sp.edit().putBoolean("useCalendarNoNet", true).apply();
        new AggiornaCalendarioTask(c, spesa(1_600_000_000_000L, 1000, 20), new SqlMezzo().getAllMezzi(false, true).get(0), main).execute();
        Host.idle();
        // Car name, the expense's description looked up for lavaggio.png, and 20 formatted as
        // $20.00.
        assertEquals("My car: " + com.dorvano.myfuellog2.tabdb.DBAdapter.getInstance().getDescrizioneSpesa("lavaggio.png") + " - $20.00", inserimenti().get(0).getContentValues().getAsString("title"));
        // the local copy stands at the expense's date, in the device's time zone
        assertEquals(java.util.TimeZone.getDefault().getID(), inserimenti().get(0).getContentValues().getAsString("eventTimezone"));
        // dtstart is the expense's time in ms, unchanged.
        assertEquals(1_600_000_000_000L, (long) inserimenti().get(0).getContentValues().getAsLong("dtstart"));
    }

    @Test
    public void connectingStopsAtTheMissingPlayServicesAndTheScreenDisconnects() {
        MainActivity main = Host.throughIntroWithCar();
        GoogleCalendarActivity g = apriVoce(main, GoogleCalendarActivity.class);
        // Connecting with no Play services shows an AlertDialog and leaves useCalendar off.
        g.findViewById(R.id.bottone_connect).performClick();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(g);
        assertFalse(sp.getBoolean("useCalendar", false));

        // the offline option needs WRITE_CALENDAR: refused, it stays off
        ((CheckBox) g.findViewById(R.id.no_network)).setChecked(true);
        // Feeds a refused WRITE_CALENDAR request back with code 1010; the screen unticks the box,
        // clears the flag and shows a toast.
        g.onRequestPermissionsResult(1010, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(((CheckBox) g.findViewById(R.id.no_network)).isChecked());
        assertFalse(sp.getBoolean("useCalendarNoNet", true));
        assertEquals(g.getString(R.string.no_write_permission), ShadowToast.getTextOfLatestToast());

        collegato(main);
        // Reopened after collegato, so the screen reads the connected state when it is created.
        g = apriVoce(main, GoogleCalendarActivity.class);
        assertEquals("Connected: someone@example.com", ((TextView) g.findViewById(R.id.output_text)).getText().toString());
        assertEquals("Car", ((TextView) g.findViewById(R.id.calendario_scelto)).getText().toString());
        assertTrue(((CheckBox) g.findViewById(R.id.use_fillups)).isChecked());
        // With an account stored, the same button disconnects: the flags and accountName are
        // cleared and the options are disabled.
        g.findViewById(R.id.bottone_connect).performClick();
        assertFalse(sp.getBoolean("useCalendar", true));
        assertFalse(sp.contains("accountName"));
        assertEquals("Not connected", ((TextView) g.findViewById(R.id.output_text)).getText().toString());
        assertFalse(g.findViewById(R.id.use_fillups).isEnabled());
    }
}
