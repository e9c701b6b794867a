/*
 * Simulates a Bluetooth link to a car. collega stores the link for the active vehicle in
 * preferences, enables BluetoothReceiver, grants fine location and turns the GPS provider on;
 * evento broadcasts an ACL connect or disconnect for one fixed device and idles the main looper,
 * and Host.posizione feeds a position. The parking record has the id vehicle + "_201"; in these
 * tests its spedito value reads 1 after a connect and 2 after a disconnect, with the latitude of
 * the position given. GPSService keeps the tracked vehicle in static fields, reset before each
 * test.
 */
package com.dorvano.myfuellog2.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.googleservices.GPSService;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    /** A new process starts with no vehicle being tracked (the service keeps it in static fields). */
    @org.junit.Before
    public void nuovoProcesso() {
        // Static fields outlive a single test, so an earlier test's tracked vehicle would
        // otherwise carry over.
        GPSService.mezzoId = null;
        GPSService.nonAccettareLocations = false;
    }

    /**
     * The same address makes both the preference key and the broadcast device, so the receiver can
     * match them.
     */
    static final String MAC = "00:11:22:33:44:55";

    /** The car's Bluetooth link as the vehicle screen stores it, with the receiver it then enables. */
    public static String collega(MainActivity main, boolean autoTrip) {
        String udid = PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
        // The value is the vehicle id, a tab, the name "Car", the separator "##__##" and the
        // flags; *AUTO_TRIP* is added only when autoTrip is true.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("bluetooth_" + MAC,
                udid + "\tCar##__##*PARKING*" + (autoTrip ? ",*AUTO_TRIP*" : "")).commit();
        // The receiver is enabled by hand, as the vehicle screen would do, without killing the
        // app.
        main.getPackageManager().setComponentEnabledSetting(new ComponentName(main, BluetoothReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return udid;
    }

    public static void evento(Context c, String azione) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        c.sendBroadcast(new Intent(azione).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        Host.idle();
    }

    @Test
    public void carLinkStartsTripAndRecordsParkingOnDisconnect() {
        MainActivity main = Host.throughIntroWithCar();
        String udid = collega(main, true);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        evento(main, BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(main.getString(R.string.in_car), shadowOf(nm).getNotification(BluetoothReceiver.NOTIFICATION_BLUETOOTH_CAR)
                .extras.getString("android.text"));
        Intent avvio = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(GPSService.class.getName(), avvio.getComponent().getClassName());
        assertEquals(udid, GPSService.mezzoId);
        // The recorded start intent is fed to a service built here, so GPSService is created and
        // gets its start command.
        org.robolectric.Robolectric.buildService(GPSService.class, avvio).create().startCommand(0, 1);
        Host.posizione(main, 45.4641, 9.1919);
        // After the connect and a position, the parking record reads 1 with the position's
        // latitude.
        DbRif sosta = new SqlRif().getRif(udid + "_201");
        assertEquals(1, sosta.getSpedito());
        assertEquals(45.4641, sosta.getLatitudine(), 1e-9);

        evento(main, BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(main.getString(R.string.parked), shadowOf(nm).getNotification(BluetoothReceiver.NOTIFICATION_BLUETOOTH_CAR)
                .extras.getString("android.text"));
        Host.posizione(main, 45.4700, 9.2000);
        sosta = new SqlRif().getRif(udid + "_201");
        assertEquals(2, sosta.getSpedito());
        assertEquals(45.47, sosta.getLatitudine(), 1e-9);
        // five seconds later the trip is paused and the service stopped
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(GPSService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification(BluetoothReceiver.NOTIFICATION_BLUETOOTH_TRIP_GPS));
    }

    @Test
    public void reconnectingToTheParkedCarEndsTheParkingWhereItWas() {
        MainActivity main = Host.throughIntroWithCar();
        String udid = collega(main, false);
        // A disconnect with no connect before it still records parking at the next position.
        evento(main, BluetoothDevice.ACTION_ACL_DISCONNECTED);
        Host.posizione(main, 45.4641, 9.1919);
        assertEquals(2, new SqlRif().getRif(udid + "_201").getSpedito());

        evento(main, BluetoothDevice.ACTION_ACL_CONNECTED);
        Host.posizione(main, 45.5000, 9.3000);
        // After the reconnect the record goes back to 1 but keeps the parked latitude, not the new
        // position's.
        DbRif sosta = new SqlRif().getRif(udid + "_201");
        assertEquals(1, sosta.getSpedito());
        assertEquals(45.4641, sosta.getLatitudine(), 1e-9);
        // Without *AUTO_TRIP* the connect leaves no vehicle tracked.
        assertNull(GPSService.mezzoId);
    }
}
