/*
 * Runs GPSService without Play services. A tracking start from Home yields the start intent, the
 * service is built and started by hand, and location fixes are pushed straight into its private
 * callback. Tests then read the stored track points (SqlTrack), the trip and its stages (SqlRif)
 * and the written GPX file. They drive stopping from the notification, ending the trip from its
 * detail screen, and pausing and resuming from Home's flags. The static methods here are also
 * called from other tests.
 */
package com.dorvano.myfuellog2.googleservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.viaggi.ViaggiTest;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    /** A new process starts with no vehicle being tracked (the service keeps it in static fields). */
    @org.junit.Before
    public void nuovoProcesso() {
        // Static fields outlive a single test in the same JVM, so without this each test could
        // start with values a previous one left.
        GPSService.mezzoId = null;
        GPSService.nonAccettareLocations = false;
    }

    static String veicolo(Context c) {
        // Active vehicle id from preferences, "" when none is set.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("veicoloAttivo", "");
    }

    public static Location fix(double lat, double lng, long quando) {
        // A fused-provider fix with 10 m accuracy at the given time.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(quando);
        return l;
    }

    /** A long press on Home's green flag starts tracking; the service Android would then create. */
    public static ServiceController<GPSService> avviaDaHome(MainActivity main) {
        androidx.fragment.app.Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        home.getView().findViewById(R.id.bandieraVerde).performLongClick();
        Host.idle();
        // The long press must start GPSService; taking the intent off the queue leaves later
        // checks to see the next one.
        Intent avvio = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(GPSService.class.getName(), avvio.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test creates it and calls
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(GPSService.class, avvio).create().startCommand(0, 1);
    }

    /** What the fused location client hands the service's callback (no Play services app here to bring it). */
    public static void consegna(GPSService s, Location l) {
        // Read by field name through reflection, so renaming mLocationCallback in GPSService
        // breaks every test that uses this.
        com.google.android.gms.location.LocationCallback cb = ReflectionHelpers.getField(s, "mLocationCallback");
        cb.onLocationResult(LocationResult.create(Collections.singletonList(l)));
        // Idling lets work the callback posted to the main looper finish before assertions.
        Host.idle();
    }

    @Test
    public void twoFixesLessThanHalfASecondApartKeepAFiniteMaxSpeed() {
        MainActivity main = Host.throughIntroWithCar();
        GPSService s = avviaDaHome(main).get();
        long t0 = System.currentTimeMillis() - 120_000;
        consegna(s, fix(45.4641, 9.1919, t0));
        // 300 ms after the first and 0.0002° north, about 22 m: a tiny time gap must still give a
        // finite max speed.
        consegna(s, fix(45.4643, 9.1919, t0 + 300));
        java.util.ArrayList<com.dorvano.myfuellog2.tabdb.DbTrack> punti = new SqlTrack().getAllTrack(veicolo(main));
        assertEquals(2, punti.size());
        for (com.dorvano.myfuellog2.tabdb.DbTrack p : punti) assertFalse(Double.isInfinite(p.getMaxSpeed()));
    }

    @Test
    public void trackingRecordsPointsAndStopFromTheNotificationWritesTheGpx() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ServiceController<GPSService> sc = avviaDaHome(main);
        GPSService s = sc.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The foreground notification uses channel_normal and carries two actions; actions[1] is
        // the stop used below.
        assertEquals("channel_normal", n.getChannelId());
        assertEquals(2, n.actions.length);

        long t0 = System.currentTimeMillis() - 120_000;
        consegna(s, fix(45.4641, 9.1919, t0));
        // 0.009° of latitude north, one minute later. The trip then holds two points and its
        // latest stage (type 102) records 1000 as its distance, shown on Home as "1,000.00 m.".
        consegna(s, fix(45.4731, 9.1919, t0 + 60_000));
        String udid = veicolo(main);
        assertEquals(2, new SqlTrack().getAllTrack(udid).size());
        assertEquals(1, new SqlRif().getAllViaggi(udid).size());
        String idViaggio = new SqlRif().getAllViaggi(udid).get(0).getId();
        DbRif situazione = new SqlRif().getUltimaTappa(idViaggio);
        assertEquals(102, situazione.getTipoRif());
        assertEquals(1000, new JSONObject(situazione.getVarie()).getLong("distance"));
        android.view.View home = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        assertEquals("1,000.00 m.", ((android.widget.TextView) home.findViewById(R.id.gps_distanza)).getText().toString());

        // Stop from the notification: its action opens MainActivity, which stops the running service
        Intent stop = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // The shadow ActivityManager is told the service is running, since MainActivity is
        // expected to stop a running GPSService when handed this intent.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(main, GPSService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
        // Delivers the stop intent to the already running activity through onNewIntent.
        ViaggiTest.ciclo(main).newIntent(stop);
        assertEquals(GPSService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        // destroy() plays Android tearing the service down after the stop request; the end stage
        // and GPX checks follow it.
        sc.destroy();

        DbRif fine = new SqlRif().getUltimaTappa(idViaggio);
        // Ending turns the latest stage into type 103, whose JSON holds the GPX path. Splitting on
        // "<trkpt " gives one more piece than there are points, hence the minus one, and the track
        // table is left empty.
        assertEquals(103, fine.getTipoRif());
        File gpx = new File(new JSONObject(fine.getVarie()).getString("file_gpx"));
        String testo = new String(java.nio.file.Files.readAllBytes(gpx.toPath()), "UTF-8");
        assertEquals(2, testo.split("<trkpt ").length - 1);
        assertTrue(testo.contains("lat=\"45.4731\" lon=\"9.1919\""));
        assertEquals(0, new SqlTrack().contaRecord(udid));
    }

    @Test
    public void gpsTripEndedFromItsDetailWritesTheGpxAndSharesIt() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        GPSService s = avviaDaHome(main).get();
        long t0 = System.currentTimeMillis() - 120_000;
        consegna(s, fix(45.4641, 9.1919, t0));
        consegna(s, fix(45.4731, 9.1919, t0 + 60_000));
        // the service is gone (killed) and the trip is ended from its detail screen
        com.dorvano.myfuellog2.viaggi.ListaViaggiFragment lista = ViaggiTest.apriViaggi(main);
        com.dorvano.myfuellog2.viaggi.ViaggioDettaglioActivity det = ViaggiTest.apriDettaglio(lista);
        androidx.fragment.app.Fragment f = det.getSupportFragmentManager().findFragmentById(R.id.contentView);
        f.getView().findViewById(R.id.fab_action).performClick();
        ViaggiTest.voce(det.getString(R.string.trip_end));
        // peek leaves the request queued, so Host.nextActivity can still build InserisciTappa from
        // it.
        Intent richiesta = shadowOf(det).peekNextStartedActivityForResult().intent;
        com.dorvano.myfuellog2.viaggi.InserisciTappa fine = Host.nextActivity(com.dorvano.myfuellog2.viaggi.InserisciTappa.class);
        shadowOf(fine).clickMenuItem(R.id.save);
        assertTrue(fine.isFinishing());
        String idViaggio = new SqlRif().getAllViaggi(veicolo(main)).get(0).getId();
        DbRif ultima = new SqlRif().getUltimaTappa(idViaggio);
        // Ending from the detail screen gives the same type 103 stage, GPX file and empty track
        // table as the notification path.
        assertEquals(103, ultima.getTipoRif());
        File gpx = new File(new JSONObject(ultima.getVarie()).getString("file_gpx"));
        assertTrue(gpx.length() > 0);
        assertEquals(0, new SqlTrack().contaRecord(veicolo(main)));

        // Hands back the insert screen's result, then shares the GPX from the same fab menu.
        shadowOf(det).receiveResult(richiesta, android.app.Activity.RESULT_OK, new Intent().putExtra("risultato", "REGISTRATO"));
        Host.idle();
        f.getView().findViewById(R.id.fab_action).performClick();
        ViaggiTest.voce(det.getString(R.string.share_gpx));
        Intent scelta = shadowOf(main.getApplication()).getNextStartedActivity();
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser wraps the send intent, which carries the GPX as a content URI from the app's
        // file provider under tracks/.
        assertEquals("application/gpx+xml", invio.getType());
        android.net.Uri uri = invio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorvano.myfuellog2.fileprovider/external_files/tracks/" + gpx.getName(), uri.toString());
    }

    @Test
    public void pauseFromHomeRecordsAStopAndTrackingResumesTheSameTrip() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        String udid = veicolo(main);
        ServiceController<GPSService> sc = avviaDaHome(main);
        // Five minutes back, so the fix after resuming, at t0 + 240 s, still lies in the past.
        long t0 = System.currentTimeMillis() - 300_000;
        consegna(sc.get(), fix(45.4641, 9.1919, t0));
        consegna(sc.get(), fix(45.4731, 9.1919, t0 + 60_000));
        String idViaggio = new SqlRif().getAllViaggi(udid).get(0).getId();

        // blue flag: pause, the service stops and the place where it stopped becomes a stop
        android.view.View home = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        // Pausing asks for confirmation. Confirming stops the service and leaves a type 102 stage
        // with spedito 2 at the last fix's latitude.
        home.findViewById(R.id.bandieraBlu).performClick();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        DbRif sosta = new SqlRif().getUltimaTappa(idViaggio);
        assertEquals(102, sosta.getTipoRif());
        assertEquals(2, sosta.getSpedito());
        assertEquals(45.4731, sosta.getLatitudine(), 1e-9);

        // green flag: tracking goes on in the same trip from a new leg
        home.findViewById(R.id.bandieraVerde).performClick();
        Host.idle();
        // A short click starts the service again; it is built by hand as in avviaDaHome.
        Intent avvio = shadowOf(main.getApplication()).getNextStartedService();
        GPSService s2 = Robolectric.buildService(GPSService.class, avvio).create().startCommand(0, 1).get();
        consegna(s2, fix(45.4800, 9.1919, t0 + 240_000));
        // Still one trip: the third point joins the same trip id. Its newest stage is a new row
        // with spedito 1 at the new latitude.
        assertEquals(1, new SqlRif().getAllViaggi(udid).size());
        assertEquals(3, new SqlTrack().getAllTrack(udid).size());
        for (com.dorvano.myfuellog2.tabdb.DbTrack t : new SqlTrack().getAllTrack(udid)) assertEquals(idViaggio, t.getIdViaggio());
        DbRif tratto = new SqlRif().getUltimaTappa(idViaggio);
        assertEquals(1, tratto.getSpedito());
        assertEquals(45.48, tratto.getLatitudine(), 1e-9);
        assertNotEquals(sosta.getTabId(), tratto.getTabId());
    }
}
