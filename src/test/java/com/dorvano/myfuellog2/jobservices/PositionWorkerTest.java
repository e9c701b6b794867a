/*
 * Robolectric tests for the retry of a parking position after the car's Bluetooth link drops. Each
 * test connects a device through BluetoothReceiverTest, sends a disconnect and advances the main
 * looper 31 s, so the wait ends without a fix and a unique posizione_<row> work is queued.
 * ritentativo reads that work's input from the WorkManager database, and the tests pass it to
 * PositionWorker run directly. One test then supplies a fix and checks the parking row; the other
 * lets each retry fail and checks the notification text.
 */
package com.dorvano.myfuellog2.jobservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.BluetoothReceiverTest;
import com.dorvano.myfuellog2.veicoli.ParcheggiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionWorkerTest {

    /** The retry work queued for the parking: its input, as WorkManager would hand it to the worker. */
    static Data ritentativo(MainActivity main, String riga) throws Exception {
        // Exactly one request must be queued under posizione_<row> and still be ENQUEUED; its
        // input is then read from the WorkSpec on a separate thread.
        List<WorkInfo> lavori = WorkManager.getInstance(main).getWorkInfosForUniqueWork("posizione_" + riga).get();
        assertEquals(1, lavori.size());
        assertEquals(WorkInfo.State.ENQUEUED, lavori.get(0).getState());
        String id = lavori.get(0).getId().toString();
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(
                () -> WorkManagerImpl.getInstance(main).getWorkDatabase().workSpecDao().getWorkSpec(id).input).get();
    }

    @Test
    public void parkingWithoutPositionIsRetriedByThePositionWorker() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        String udid = BluetoothReceiverTest.collega(main, false);
        // The parking row's id is the device udid followed by "_201".
        String riga = udid + "_201";
        BluetoothReceiverTest.evento(main, BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // no fix within the wait: a retry is queued
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Data dati = ritentativo(main, riga);
        // The first queued retry carries numTentativo 1.
        assertEquals(1, dati.getInt("numTentativo", 0));

        ListenableWorker.Result r = new PositionWorker(main, ParcheggiTest.parametri(dati)).doWork();
        assertEquals(ListenableWorker.Result.success(), r);
        Host.idle();
        // A fix delivered after the worker has run fills the row: spedito becomes 2 and the
        // latitude is stored, within 1e-9.
        Host.posizione(main, 45.4641, 9.1919);
        DbRif sosta = new SqlRif().getRif(riga);
        assertEquals(2, sosta.getSpedito());
        assertEquals(45.4641, sosta.getLatitudine(), 1e-9);
    }

    @Test
    public void lastFailedRetryTellsTheUser() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        String udid = BluetoothReceiverTest.collega(main, false);
        String riga = udid + "_201";
        BluetoothReceiverTest.evento(main, BluetoothDevice.ACTION_ACL_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Attempts 1 and 2: each queued retry carries its attempt number and the notification
        // still reads R.string.parked. Running the worker and letting another 31 s pass without a
        // fix moves on to the next attempt.
        for (int tentativo = 1; tentativo < 3; tentativo++) {
            Data dati = ritentativo(main, riga);
            assertEquals(tentativo, dati.getInt("numTentativo", 0));
            assertEquals(main.getString(R.string.parked), shadowOf(nm).getNotification(BluetoothReceiver.NOTIFICATION_BLUETOOTH_CAR)
                    .extras.getString("android.text"));
            new PositionWorker(main, ParcheggiTest.parametri(dati)).doWork();
            Host.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
        // Once the second retry has also failed, the notification text changes to R.string.retry.
        assertEquals(main.getString(R.string.retry), shadowOf(nm).getNotification(BluetoothReceiver.NOTIFICATION_BLUETOOTH_CAR)
                .extras.getString("android.text"));
    }
}
