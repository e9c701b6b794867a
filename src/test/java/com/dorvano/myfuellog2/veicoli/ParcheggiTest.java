/*
 * Drives the parking list through its UI under Robolectric. Locating the car records a parking row
 * for the active vehicle. The note dialog stores a note and an expiry and queues a WorkManager
 * reminder, and the reminder's worker, run by hand, posts a notification. Removing the expiry
 * cancels that reminder, and removing the parking deletes its record. The helpers send real touch
 * events into list rows, open the note dialog from the first row, press picker buttons by fragment
 * tag, and build WorkerParameters so a worker can run outside WorkManager.
 */
package com.dorvano.myfuellog2.veicoli;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.jobservices.SingleNotificationWorker;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ParcheggiTest {

    /** A finger tap on a view inside a row, as the list sees it (screen coordinates for its hit test). */
    public static void toccaDentro(RecyclerView rv, View bersaglio) {
        // not a double tap with the previous one
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // r and b receive the top-left corners of the list and of the target, in screen
        // coordinates.
        int[] r = new int[2];
        int[] b = new int[2];
        rv.getLocationOnScreen(r);
        bersaglio.getLocationOnScreen(b);
        // The tap lands at the target's centre: a target at screen (100, 400) sized 200×40 gives
        // (200, 420).
        float x = b[0] + bersaglio.getWidth() / 2f;
        float y = b[1] + bersaglio.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int azione : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN at t and UP 50 ms later make one short press; the last argument is the meta
            // state.
            MotionEvent e = MotionEvent.obtain(t, t + (azione == MotionEvent.ACTION_UP ? 50 : 0), azione, x, y, 0);
            // dispatchTouchEvent expects coordinates relative to the list, so the list's screen
            // offset is subtracted from the screen point.
            e.offsetLocation(-r[0], -r[1]);
            rv.dispatchTouchEvent(e);
        }
        // Idling afterwards lets work posted by the tap run before the caller checks its effect.
        Host.idle();
    }

    /** WorkManager runs the worker with its own parameters; here the worker is run directly with the work's data. */
    public static WorkerParameters parametri(Data dati) {
        // One single-thread executor serves as the background executor and also backs the task
        // executor.
        java.util.concurrent.Executor ex = Executors.newSingleThreadExecutor();
        // The work has no tags and a run attempt count of 1; the random id only has to be unique.
        return new WorkerParameters(UUID.randomUUID(), dati, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1,
                ex, new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(), null, null);
    }

    static Dialog apriNota(RecyclerView rv) {
        // Measuring and laying out makes the list create its row views, so getChildAt(0) is the
        // first parking row.
        rv.measure(0, 0);
        rv.layout(0, 0, rv.getWidth(), rv.getHeight());
        // The note view of the first row opens the note dialog, which is then the latest dialog
        // shown.
        toccaDentro(rv, rv.getChildAt(0).findViewById(R.id.nota));
        return ShadowDialog.getLatestDialog();
    }

    /** A button of a date or time picker the note dialog opened. */
    static void premi(MainActivity main, String tag, int bottone) {
        // Pending transactions must run before the picker fragment can be found by its tag.
        Host.idle();
        android.app.DialogFragment picker = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        // Clicking the picker's own button goes through its listeners, as a user's press would.
        picker.getView().findViewById(bottone).performClick();
        Host.idle();
    }

    /** Location granted and GPS on, the drawer's Parking item opened. */
    private static ListaParcheggiFragment listaConGps(MainActivity main) {
        // The locate button needs both the fine location permission and an enabled GPS provider
        // before it starts a search.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.tapDrawer(main, 34);
        // The drawer puts the parking list into frame_container, where it is looked up.
        return (ListaParcheggiFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * One full parking cycle for one vehicle: locate it, add a note, an expiry and a reminder,
     * then run the reminder.
     */
    @Test
    public void parkingIsRecordedNotedAndItsExpiryNotified() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // veicoloAttivo holds the id of the vehicle the intro created; the parking record id and
        // the reminder's unique work name are both built from it.
        String udid = PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
        ListaParcheggiFragment f = listaConGps(main);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        // A new vehicle starts with no parking rows.
        assertEquals(0, rv.getAdapter().getItemCount());

        // "where am I parked": the position found becomes the vehicle's parking
        f.getView().findViewById(R.id.fab).performClick();
        Host.idle();
        // While a position is awaited the locate button is disabled; the check at the end of this
        // block sees it enabled again once the position arrives.
        assertFalse(f.getView().findViewById(R.id.fab).isEnabled());
        // The search waits for this position, which the row then stores.
        Host.posizione(main, 45.4641, 9.1919);
        // The parking is one reference record whose id is the vehicle id plus the suffix _201.
        DbRif sosta = new SqlRif().getRif(udid + "_201");
        assertEquals(2, sosta.getSpedito());
        assertEquals(45.4641, sosta.getLatitudine(), 1e-9);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertTrue(f.getView().findViewById(R.id.fab).isEnabled());

        // the note dialog: a note, an expiry (today, now) and its reminder
        Dialog d = apriNota(rv);
        ((TextView) d.findViewById(R.id.edNote)).setText("Piano 2");
        // The date field opens a date picker under the tag data_scadenza, which premi looks up.
        d.findViewById(R.id.edDataScad).performClick();
        premi(main, "data_scadenza", com.wdullaer.materialdatetimepicker.R.id.mdtp_ok);
        ((CheckBox) d.findViewById(R.id.check_notify)).setChecked(true);
        ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        // The save is applied and the reminder queued before the record is read back.
        Host.idle();
        sosta = new SqlRif().getRif(udid + "_201");
        assertEquals("Piano 2", sosta.getNote());
        // The expiry is stored in marca as two values joined by "_"; once an expiry is saved the
        // first value is a positive number.
        String[] marca = sosta.getMarca().split("_");
        assertTrue(Long.parseLong(marca[0]) > 0);
        // The reminder is unique work named notifica_park_ plus the vehicle id, so exactly one
        // entry exists, still waiting.
        List<WorkInfo> lavori = WorkManager.getInstance(main).getWorkInfosForUniqueWork("notifica_park_" + udid).get();
        assertEquals(1, lavori.size());
        assertEquals(WorkInfo.State.ENQUEUED, lavori.get(0).getState());

        // the reminder's run posts the expiry notification, which opens the parking list
        Data dati = new Data.Builder().putString("tag", "notifica_park_" + udid).putString("cheId", udid)
                .putInt("numNotifica", 7).build();
        // The worker runs synchronously on the data built above and reports success with OK set to
        // ok.
        assertEquals(androidx.work.ListenableWorker.Result.success(new Data.Builder().putString("OK", "ok").build()),
                new SingleNotificationWorker(main, parametri(dati)).doWork());
        // The notification is posted under the numNotifica given to the worker, 7 here.
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("channel_important", n.getChannelId());
        // Its content intent is told apart by the extra id, vai_car.
        assertEquals("vai_car", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("id"));
    }

    /**
     * Sets up a parking with an expiry and a reminder, removes the expiry, then removes the
     * parking itself.
     */
    @Test
    public void removingTheExpiryCancelsItsReminderAndRemovingTheParkingDeletesIt() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        String udid = PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
        ListaParcheggiFragment f = listaConGps(main);
        f.getView().findViewById(R.id.fab).performClick();
        Host.idle();
        Host.posizione(main, 45.4641, 9.1919);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        Dialog d = apriNota(rv);
        d.findViewById(R.id.edDataScad).performClick();
        premi(main, "data_scadenza", com.wdullaer.materialdatetimepicker.R.id.mdtp_ok);
        ((CheckBox) d.findViewById(R.id.check_notify)).setChecked(true);
        ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // Before the removal the reminder is queued.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(main).getWorkInfosForUniqueWork("notifica_park_" + udid).get().get(0).getState());

        // the expiry time picker's cancel button reads "remove"
        d = apriNota(rv);
        // The time field opens a time picker under the tag time_scadenza.
        d.findViewById(R.id.edTimeScad).performClick();
        // This picker's Cancel clears the expiry: the date field empties and the reminder box
        // unchecks.
        premi(main, "time_scadenza", com.wdullaer.materialdatetimepicker.R.id.mdtp_cancel);
        assertEquals("", ((TextView) d.findViewById(R.id.edDataScad)).getText().toString());
        assertFalse(((CheckBox) d.findViewById(R.id.check_notify)).isChecked());
        ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // With no expiry, marca is reset to "0_0" and the unique reminder is cancelled; it is not
        // dropped, so its state reads CANCELLED.
        assertEquals("0_0", new SqlRif().getRif(udid + "_201").getMarca());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(main).getWorkInfosForUniqueWork("notifica_park_" + udid).get().get(0).getState());

        // the row opens the parking's map dialog (its map never gets ready here); remove, confirmed, deletes it
        toccaDentro(rv, rv.getChildAt(0).findViewById(R.id.indirizzo));
        MaterialDialog mappa = (MaterialDialog) ShadowDialog.getLatestDialog();
        // NEUTRAL on the map dialog asks for removal; the confirmation is then the latest dialog,
        // and its POSITIVE confirms.
        mappa.getActionButton(DialogAction.NEUTRAL).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        // The removal also dismisses the map dialog.
        assertFalse(mappa.isShowing());
        // A record that no longer exists still reads back as an object, but with no table id.
        assertNull(new SqlRif().getRif(udid + "_201").getTabId());
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
