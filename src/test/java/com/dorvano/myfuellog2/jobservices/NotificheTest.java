/*
 * Robolectric tests for the app's maintenance-reminder notifications, the snooze path and the
 * backup reminder, each starting from a MainActivity taken through the intro with one car. lavoro
 * polls WorkManager for a request by unique name and reads its WorkSpec from the work database.
 * esegui then builds that spec's worker by reflection and calls doWork on the test thread, so
 * lavoro must come first. Reminders are inserted with promemoria, and posted notifications are
 * read through the Robolectric shadow. tocca sends a notification's PendingIntent and returns the
 * MainActivity it starts. The app and the checks share default SharedPreferences for the active
 * vehicle, advance days, snooze and last-save time.
 */
package com.dorvano.myfuellog2.jobservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.promemoria.ListaPromemoriaFragment;
import com.dorvano.myfuellog2.spese.SpesePagerFragment;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.DeleteNotificationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The daily reminder notification, snooze, and the backup reminder. */
@RunWith(RobolectricTestRunner.class)
public class NotificheTest {
    /**
     * One day in milliseconds, used both as the offset for reminder due dates and as the expected
     * repeat interval of the daily work.
     */
    private static final long GIORNO = 86400000L;

    private MainActivity main;

    @Test
    public void dailyWorkPostsOneNotificationPerVehicleWithItsActions() throws Exception {
        long prima = System.currentTimeMillis();
        main = Host.throughIntroWithCar();
        WorkSpec giornaliero = lavoro("notifica_manutenzione");
        assertEquals(NotificationWorker.class.getName(), giornaliero.workerClassName);
        assertEquals(GIORNO, giornaliero.intervalDuration);
        // The first run falls at the next 8:00 (noti_no_hour_preferred's default) after it was enqueued.
        long dopo = System.currentTimeMillis();
        // The exact enqueue moment lies somewhere between prima and dopo, so the delay must fall
        // between next-8:00-from-prima minus dopo and next-8:00-from-dopo minus prima, with one
        // second of slack on each side.
        assertTrue(giornaliero.initialDelay >= alleOtto(prima) - dopo - 1000 && giornaliero.initialDelay <= alleOtto(dopo) - prima + 1000);

        // The km argument is 0 in both reminders, so only their due dates, two and three days
        // ahead, decide whether they are shown.
        String id = promemoria("additivo.png", 2 * GIORNO, 0, null);
        promemoria("olio.png", 3 * GIORNO, 0, null);
        // Both reminders go into one notification per vehicle, posted under the id idAuto derives
        // from the active vehicle.
        assertTrue(esegui(giornaliero) instanceof ListenableWorker.Result.Success);

        assertEquals(1, nm().getAllNotifications().size());
        Notification n = nm().getNotification(idAuto());
        String titolo = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The title lists the reminders joined by ", ": it starts with the additive's description
        // plus a space before its timing text, and ends with the oil's description.
        assertTrue(titolo, titolo.startsWith(descr("additivo.png") + " "));
        assertTrue(titolo, titolo.endsWith(", " + descr("olio.png")));
        assertEquals(new SqlMezzo().getMezzo(auto()).getNome(), n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("channel_important", n.getChannelId());
        NotificationManager canali = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is checked by polling up to 250 times 20 ms (5 s), because it may not exist
        // yet when the notification is read.
        for (int i = 0; i < 250 && canali.getNotificationChannel("channel_important") == null; i++) Thread.sleep(20);
        assertNotNull(canali.getNotificationChannel("channel_important"));
        // Action order matters to the later tests: index 0 carries esegui=1, index 1 del=1 and
        // index 2 snooze=1 plus the id of the additive reminder.
        assertEquals(3, n.actions.length);
        assertEquals(1, azione(n, 0).getIntExtra("esegui", 0));
        assertEquals(1, azione(n, 1).getIntExtra("del", 0));
        assertEquals(1, azione(n, 2).getIntExtra("snooze", 0));
        assertEquals(id, azione(n, 2).getStringExtra("id"));

        // Dismissing the notification fires DeleteNotificationActivity. It finishes at once and
        // sets noti_veicolo_<vehicle id> to about now plus one day, within a 5 s tolerance.
        Intent chiusa = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(DeleteNotificationActivity.class.getName(), chiusa.getComponent().getClassName());
        prima = System.currentTimeMillis();
        Activity a = Robolectric.buildActivity(DeleteNotificationActivity.class, chiusa).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(prima + GIORNO, pref().getLong("noti_veicolo_" + auto(), 0), 5000);
    }

    @Test
    public void dailyWorkTakesDueDatesDistanceAndSnoozeIntoAccount() throws Exception {
        main = Host.throughIntroWithCar();
        // The odometer is set to 20000 and saved, so the additive reminder at 19500 km is 500 km
        // overdue; that gives the "500 <unit>" text passed to R.string.time_ago.
        DbMezzo auto = new SqlMezzo().getMezzo(auto());
        auto.setOdoAttuale(20000);
        new SqlMezzo().registraMezzo(auto);
        promemoria("additivo.png", 30 * GIORNO, 19500, null);   // due: 500 past its distance
        promemoria("batteria.png", 31 * GIORNO, 0, null);      // not yet due
        // The oil reminder is due in a day, but its varie JSON holds non_notificare_prima_di one
        // hour from now, so it stays out of both runs.
        promemoria("olio.png", GIORNO, 0, new JSONObject().put("non_notificare_prima_di", System.currentTimeMillis() + 3600000L).toString());
        WorkSpec giornaliero = lavoro("notifica_manutenzione");

        esegui(giornaliero);
        String fatto = descr("additivo.png") + " " + main.getString(R.string.time_ago, "500 " + TabAdapter.getInstance().getStrChilometri(auto));
        assertEquals(fatto, titolo(nm().getNotification(idAuto())));

        // noti_no_days_advance is stored as a string. Raising it to 40 brings in the battery
        // reminder due in 31 days, appended after the additive one in the same single
        // notification.
        pref().edit().putString("noti_no_days_advance", "40").apply();
        esegui(giornaliero);
        assertEquals(fatto + ", " + descr("batteria.png"), titolo(nm().getNotification(idAuto())));
        assertEquals(1, nm().getAllNotifications().size());
    }

    @Test
    public void notificationActionsOpenTheReminderOrTheExpenses() throws Exception {
        main = Host.throughIntroWithCar();
        promemoria("additivo.png", 2 * GIORNO, 0, null);
        esegui(lavoro("notifica_manutenzione"));
        Notification n = nm().getNotification(idAuto());

        // Action 1 (del) opens MainActivity on ListaPromemoriaFragment with a MaterialDialog whose
        // custom view holds edTipoSpesa. The loop keeps the last showing dialog that has that
        // field.
        MainActivity rimuovi = tocca(n.actions[1].actionIntent);
        assertTrue(rimuovi.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ListaPromemoriaFragment);
        EditText tipo = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof MaterialDialog && ((MaterialDialog) d).getCustomView() != null
                    && ((MaterialDialog) d).getCustomView().findViewById(R.id.edTipoSpesa) != null)
                tipo = ((MaterialDialog) d).getCustomView().findViewById(R.id.edTipoSpesa);
        assertEquals(descr("additivo.png"), tipo.getText().toString());

        // Action 0 (esegui) opens MainActivity on SpesePagerFragment instead.
        MainActivity fatto = tocca(n.actions[0].actionIntent);
        assertTrue(fatto.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SpesePagerFragment);
    }

    @Test
    public void snoozeBringsTheReminderBackLater() throws Exception {
        main = Host.throughIntroWithCar();
        String id = promemoria("additivo.png", 2 * GIORNO, 0, null);
        esegui(lavoro("notifica_manutenzione"));
        Notification n = nm().getNotification(idAuto());

        // Action 2 shows a MaterialDialog titled R.string.snooze whose first item is the first
        // entry of R.array.pref_snooze; the loop finds it among all shown dialogs by that title.
        tocca(n.actions[2].actionIntent);
        MaterialDialog snooze = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof MaterialDialog && d.isShowing() && main.getString(R.string.snooze).equals(((MaterialDialog) d).getTitleView().getText().toString()))
                snooze = (MaterialDialog) d;
        assertNotNull(snooze);
        assertEquals(main.getResources().getStringArray(R.array.pref_snooze)[0], snooze.getItems().get(0).toString());
        snooze.setSelectedIndex(0);
        long prima = System.currentTimeMillis();
        snooze.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();

        // Confirming the first choice removes the vehicle's notification. It also enqueues unique
        // work notifica_man_<id> for SingleNotificationWorker, with a 900000 ms (15 min) delay and
        // the reminder id as cheId.
        assertNull(nm().getNotification(idAuto()));
        WorkSpec dopo = lavoro("notifica_man_" + id);
        assertEquals(SingleNotificationWorker.class.getName(), dopo.workerClassName);
        assertEquals(900000L, dopo.initialDelay);
        assertEquals(id, dopo.input.getString("cheId"));
        Long nonPrima = SqlManutenzione.getNonPrimaDi(new SqlManutenzione().getManutenzione(id).getVarie());
        // The reminder's varie now holds a not-before time equal to the click time plus 15 minutes
        // plus one hour, checked within 5 s.
        assertEquals(prima + 900000L + 3600000L, nonPrima, 5000);

        esegui(dopo);
        // The snoozed reminder comes back under its own notification id, abs(id.hashCode() %
        // 100000), rather than the vehicle's, and keeps the three actions.
        Notification ancora = nm().getNotification(Math.abs(id.hashCode() % 100000));
        assertTrue(titolo(ancora).startsWith(descr("additivo.png") + " "));
        assertEquals(3, ancora.actions.length);
    }

    @Test
    public void backupReminderAndItsTapSavesTheData() throws Exception {
        // The last save is set six days back before the intro, so the save-reminder work is
        // enqueued with no delay.
        pref().edit().putLong("quando_save_cloud", System.currentTimeMillis() - 6 * 86400000L).apply();
        main = Host.throughIntroWithCar();
        WorkSpec salva = lavoro("schedula_save_myfuellog2");
        assertEquals(0, salva.initialDelay);
        esegui(salva);
        Notification n = nm().getNotification(BluetoothReceiver.NOTIFICATION_MAKE_SAVE);
        assertEquals(main.getString(R.string.please_save_data), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a later start replaces the work: five days after the last save (one day ago here)
        pref().edit().putLong("quando_save_cloud", System.currentTimeMillis() - 86400000L).apply();
        // With the last save one day back, a new launch replaces the unique work; the loop waits
        // up to 5 s for a spec with a different id.
        Host.launch();
        WorkSpec dopo = lavoro("schedula_save_myfuellog2");
        for (int i = 0; i < 250 && dopo.id.equals(salva.id); i++) {
            Thread.sleep(20);
            dopo = lavoro("schedula_save_myfuellog2");
        }
        // The new delay is about four days, i.e. five days after the last save, measured from a
        // save one day ago, within one minute.
        assertEquals(4 * 86400000L, dopo.initialDelay, 60000);

        long prima = System.currentTimeMillis();
        // Tapping the reminder launches a share chooser, cancels the reminder and moves
        // quando_save_cloud to at least the tap time. The chooser is polled for up to 5 s while
        // idling the looper.
        tocca(n.contentIntent);
        Intent condividi = null;
        for (int i = 0; i < 250 && condividi == null; i++) {
            Thread.sleep(20);
            Host.idle();
            condividi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, condividi.getAction());
        assertNull(nm().getNotification(BluetoothReceiver.NOTIFICATION_MAKE_SAVE));
        assertTrue(pref().getLong("quando_save_cloud", 0) >= prima);
    }

    // ---- helpers

    private static long alleOtto(long da) {
        // Returns the next 8:00:00 strictly after da. For example, 9:30 gives tomorrow's 8:00 and
        // 7:00 gives today's. Milliseconds are not reset, so the result keeps da's.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(da);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() <= da) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    private static String auto() {
        // Id of the active vehicle, or "" when none is set.
        return pref().getString("veicoloAttivo", "");
    }

    private static int idAuto() {
        return TabAdapter.getNumberFromId(auto(), 657);
    }

    private static org.robolectric.shadows.ShadowNotificationManager nm() {
        // The Robolectric shadow records what the app posted, so notifications can be read back by
        // id.
        return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String descr(String icona) {
        return DBAdapter.getInstance().getDescrizioneSpesa(icona);
    }

    private static String titolo(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Intent azione(Notification n, int i) {
        // The Intent wrapped by the PendingIntent of action i, without sending it.
        return shadowOf(n.actions[i].actionIntent).getSavedIntent();
    }

    /** A reminder still to do on the active vehicle, stored by the app's own SQL class. */
    private static String promemoria(String icona, long traQuanto, int km, String varie) {
        // traQuanto is an offset from now in ms, km the next distance and varie an optional JSON
        // string. The stored reminder's id is returned.
        DbManutenzione m = new DbManutenzione();
        m.setIcona(icona);
        m.setMezzoId(auto());
        m.setToDo(10);
        m.setProssimoData(System.currentTimeMillis() + traQuanto);
        m.setProssimoKM(km);
        m.setVarie(varie);
        return new SqlManutenzione().registraManutenzione(m, true);
    }

    /** The request WorkManager holds under a unique name (waits for the app's background thread to enqueue it). */
    private static WorkSpec lavoro(String nome) throws Exception {
        // The WorkSpec is read on a separate single thread and awaited with get(); the executor is
        // shut down whether or not a request turns up.
        ExecutorService db = Executors.newSingleThreadExecutor();
        try {
            // Polls for up to 5 s (250 × 20 ms), idling the looper each round, and takes the first
            // request under the name.
            for (int i = 0; i < 250; i++) {
                List<WorkInfo> l = WorkManager.getInstance(ctx()).getWorkInfosForUniqueWork(nome).get();
                if (!l.isEmpty()) {
                    String id = l.get(0).getId().toString();
                    return db.submit(() -> WorkManagerImpl.getInstance(ctx()).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
                }
                Thread.sleep(20);
                Host.idle();
            }
        } finally {
            db.shutdown();
        }
        // No request appeared under the name within the wait.
        throw new AssertionError("no work " + nome);
    }

    /** Runs a request's worker as WorkManager does when its time comes (work-testing is not served). */
    private static ListenableWorker.Result esegui(WorkSpec s) throws Exception {
        // The parameters carry the spec's id and input, no tags, run attempt 0 and direct
        // executors, so everything the worker schedules runs on the calling thread.
        WorkerParameters p = new WorkerParameters(UUID.fromString(s.id), s.input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, new WorkManagerTaskExecutor(Runnable::run),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The class named in the spec is built through its (Context, WorkerParameters) constructor
        // and cast to Worker, so only synchronous workers can be run this way.
        Worker w = (Worker) Class.forName(s.workerClassName).getConstructor(Context.class, WorkerParameters.class).newInstance(ctx(), p);
        return w.doWork();
    }

    /** A tap on a notification or one of its actions: the MainActivity it starts, built as on a cold start. */
    private static MainActivity tocca(android.app.PendingIntent pi) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above drains activities started earlier, so the start this send records is the
        // one Host.nextActivity builds.
        pi.send();
        MainActivity m = Host.nextActivity(MainActivity.class);
        assertNotNull(m);
        return m;
    }
}
