/*
 * Runs a foreground service that records a vehicle's GPS trip, turning fused location results into
 * stored track points plus trip and stop records. Callers set the static fields (vehicle id,
 * notification texts and icon, request timing) before starting it. onCreate puts the service in
 * the foreground, onStartCommand builds the request and registers the callback, and each accepted
 * result updates running distance and speed, is written through SqlTrack and SqlRif, is broadcast
 * locally for the UI and refreshes the notification. On destroy, depending on the last stored
 * track's pause state, it records a stop or writes a GPX file. Stored points get addresses looked
 * up through FetchAddressIntentService.
 */
package com.dorvano.myfuellog2.googleservices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.GenerateGpx;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Totals carried between callbacks are kept in instance fields: distance in whole metres and max
 * speed in metres per second. The dbRif field is one record object reused by the trip, stop and
 * address-result paths.
 */
public class GPSService extends Service {

    /**
     * The same id is used by startForeground and by updateNotification, so each update replaces
     * the ongoing notification instead of adding a new one.
     */
    private final static int NOTIFICATION_ID = 3371;
    public static PendingIntent contentIntent;
    /**
     * Read when any notification is built, including the first one in onCreate, so it must be set
     * before the service starts.
     */
    public static int drawable_small;
    public static String NotificationTxt;
    public static String NotificationTitle;
    /**
     * Vehicle whose tracks are read and written; onDestroy clears it only after stopLocationUpdate
     * has used it, so every new start needs it set again.
     */
    public static String mezzoId;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private DbRif dbRif;
    private DbMezzo dbMezzo;
    /**
     * The callback drops up to two consecutive results worse than this many metres before it lets
     * a poor one through.
     */
    public static double MIN_ACCURACY = 50; // SOLO QUELLI PIù PRECISI (in metri)
    /**
     * initLocationRequest turns 0 into 30000 ms.
     */
    public static int LocationMaxWait; // massimo attesa gps in fix location (millisec)
    public static int LocationInterval; // intervallo gps in fix (millisec)
    public static int LocationFastestInterval; //  intervallo minimo gps in fix (millisec)
    /**
     * onDestroy sets this to true and nothing in this class sets it back; while it is true, every
     * callback returns at once.
     */
    public static boolean nonAccettareLocations; // attiva un brake sulle locations per evitare crash

    /**
     * Counts low-accuracy results skipped in a row; it goes back to 0 only after a result passes
     * validLocationUpdate.
     */
    private int numTentativi = 0;
    private float maxSpeed;
    private long totalDistance;
    /**
     * Last accepted point (latitude, longitude and altitude only); null means the next accepted
     * point adds no distance and gets speed 0.
     */
    private Location previousLocation;
    /**
     * Fix time of the last accepted point in ms; 0 means no point has been accepted yet by this
     * instance, which makes the callback check for a trip to resume.
     */
    private long previousTime;
    /**
     * Base for the displayed duration: set from the first accepted fix, or from the last stored
     * track when resuming.
     */
    private long timeStart=0;
    /**
     * Static copy so the static countDown timer can pass the vehicle to its delegate.
     */
    private static DbMezzo dbMezzoStatic;
    /**
     * Id of the current stop record; null makes the next registraSituazione insert a new record
     * instead of updating one.
     */
    private String idSosta;
    /**
     * Id of the active trip record; null makes the callback create one through registraViaggio.
     */
    private String idViaggio;
    /**
     * Last formatted texts, resent when an update is rejected so the UI keeps its previous values.
     */
    private String velocitaVisualizzata;
    private String maxVelocitaVisualizzata;
    private String distanzaVisualizzata;
    /**
     * Shared by all callers of countDown; initLocationRequest cancels it when recording starts.
     */
    private static CountDownTimer cdt;

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("NOTINOTI broadcast GPSService start");
        // Goes foreground before any location work so the service is tied to its notification from
        // the start.
        ForegroundServiceInitialize();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command rebuilds the request and registers the same callback.
        // START_NOT_STICKY keeps the system from recreating the service by itself after killing
        // it.
        startLocationUpdate();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is raised before updates are removed, so results already queued are ignored
        // rather than stored.
        nonAccettareLocations = true;
        System.out.println("NOTINOTI destroy");
        stopLocationUpdate();
        mezzoId = null;

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    /**
     * Builds the high-accuracy request from the static timings and loads the vehicle. If the
     * vehicle's last track has pause 0, it restores max speed and distance from calcolaRipresa
     * (index 0 is speed, index 1 is distance) and takes the start time from that track.
     * previousLocation is cleared so the gap since that track is not counted as distance.
     */
    private void initLocationRequest() {
        // Cancels a pending countdown so its finish delegate does not fire once recording has
        // begun.
        if (cdt != null) { cdt.cancel(); }
        // Create the location request to start receiving updates
        if (LocationMaxWait == 0) { LocationMaxWait = 30000; }
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LocationInterval); // 0 per solo il passive
        mLocationRequest.setFastestInterval(LocationFastestInterval); // 0 per solo il passive
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); //PRIORITY_BALANCED_POWER_ACCURACY PRIORITY_LOW_POWER PRIORITY_NO_POWER PRIORITY_HIGH_ACCURACY

        //waits for wifi/cellular/gps early return
        // and return aggregated location???? todo da testare
        mLocationRequest.setMaxWaitTime(LocationMaxWait);
        // dbMezzo must resolve here, because the callback later reads its distance unit without a
        // null check.
        dbMezzo = new SqlMezzo().getMezzo(mezzoId);
        if (dbMezzo!=null && dbMezzo.getTabId()!=null) {
            dbMezzoStatic=dbMezzo;
            System.out.println("NOTINOTI con mezzo " + dbMezzo.getNome());
            SqlTrack sqlTrack = new SqlTrack();
            DbTrack ut = sqlTrack.getUltimaTrack(mezzoId);
            if (ut!=null && ut.getMezzoId()!=null && ut.getPause()==0) {
                // dati errore grave
                System.out.println("Ripresa registra da errore");
                double[] dati = sqlTrack.calcolaRipresa(mezzoId);
                // Distance is rounded to whole metres to fit the long total.
                totalDistance = Math.round(dati[1]);
                maxSpeed = (float) dati[0];
                previousLocation=null;
                timeStart=ut.getTime();
                System.out.println("Ripresa registra da errore "+maxSpeed + " " + totalDistance);
            }
        }
    }

    // Trigger new location updates at interval
    private void startLocationUpdate() {
        System.out.println("NOTINOTI start");
        initLocationRequest();
        // Request location updates
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    /**
     * Writes the recorded points to external-files/tracks/track-<yyyyMMdd-HHmmss>-<vehicle>.gpx,
     * with each whitespace run in the vehicle name replaced by one underscore ("My  Car" becomes
     * "My_Car"). Before writing, it closes the stop record with the file path.
     */
    private void scriviFileGpx() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

        File file=new File(getExternalFilesDir(null).toString() + File.separator +"tracks" );
        if (!file.exists()) {
            // If the directory can't be created it returns without writing the file or closing the
            // stop.
            if (!file.mkdirs()) {
                return;  // imposibile scrivere
            }
        }
        if (dbMezzo==null || dbMezzo.getNome()==null) {
            // senza mezzo no registrazione todo eliminare assolutamente i track
            new SqlTrack().deleteTracks();
            return;
        }
        String gpx = dbMezzo.getNome().replaceAll("\\s+", "_");
        File exportDir = new File(getExternalFilesDir(null)+ File.separator +"tracks" );

        File file2=new File(exportDir.getAbsolutePath(),  "track-" + simpleDateFormat.format(System.currentTimeMillis()) + "-" +  gpx + ".gpx");
        // A final registraSituazione inserts a type-103 record whose JSON carries the file path,
        // then clears idSosta.
        registraSituazione(null, true, file2.getAbsolutePath());
        GenerateGpx.generateGpx(this, file2, simpleDateFormat.format(System.currentTimeMillis()) + "_gpx" , gpx, mezzoId);
    }

    // Stop location updates
    private void stopLocationUpdate() {
        // Updates are removed first, so no new point is stored while the last track's state is
        // being read.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        System.out.println("NOTINOTI stopUpdates");
        SqlTrack sqlTrack = new SqlTrack();
        DbTrack tu = sqlTrack.getUltimaTrack(mezzoId);
        int funzione=3; // stop di tutto
        if (tu!=null && tu.getMezzoId()!=null && tu.getPause()==1) {
            // registro la sosta
            registraSosta(tu);
        } else if (tu!=null && tu.getMezzoId()!=null && tu.getPause()==2) {
            // abbiamo track registrati
            long quanti = sqlTrack.contaRecord(mezzoId);
            System.out.println("Quanti = "+quanti);
            if (quanti>0) {
                scriviFileGpx();
            }
            funzione=2; // pausa
        }
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        // spedico il tipo di coda
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
        intent.putExtra("funzione",funzione);
        // Same local action and type as the per-point broadcasts; receivers tell this one apart by
        // the funzione extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Receive location updates
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if (nonAccettareLocations) {
                return;
            }
            // Two fixed decimals in the device locale, used for every displayed number.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            try {
                Location loc = locationResult.getLastLocation();
                // With MIN_ACCURACY 50, results with accuracy 80 and 70 are dropped and a third at
                // 65 goes on. Because the counter resets only after a valid update, poor results
                // keep passing until one is accepted.
                if (loc.getAccuracy()>MIN_ACCURACY && numTentativi<2) {
                    // TENTATIVI ripetuti per ridurre accuracy
                    // se non migliora si parte con una accuracy sfigata.
                    // ogni tentativo con accuracy mediocre incrementa il numero di tentativi
                    numTentativi++;
                    return;
                }
                // calcola tempo
                if (timeStart==0) {
                    timeStart=loc.getTime();
                }
                // Elapsed time is wall clock minus fix time; a negative value (fix time ahead of
                // the device clock) is clamped to 1 ms.
                long diff = System.currentTimeMillis() -  timeStart;
                if (diff<0) { diff=1; }
                // Builds hh:mm:ss from the remainders: 3,725,000 ms gives 1 h, 62−60=2 min and
                // 3725−3720=5 s, so "01:02:05".
                String durata = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(diff),
                        TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                        TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));                // per calcolare correttamente questa speed applicare un filtro decente
                // A rejected point is neither stored nor used for distance, but the broadcast
                // still carries the new duration so the UI timer keeps moving.
                if (!validLocationUpdate(locationResult.getLastLocation())) {
                    // vediamo di comunicare almeno
                    Intent intent = new Intent();
                    intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                    // spedico il tipo di coda
                    intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
                    // spedico dati con km/h o miglia
                    intent.putExtra("durata",durata);
                    if (distanzaVisualizzata!=null) {
                        intent.putExtra("distanza", distanzaVisualizzata);
                    }
                    if (velocitaVisualizzata!=null) {
                        intent.putExtra("velocita", velocitaVisualizzata);
                    }
                    if (maxVelocitaVisualizzata!=null) {
                        intent.putExtra("max_velocita", maxVelocitaVisualizzata);
                    }
                    LocalBroadcastManager.getInstance(GPSService.this).sendBroadcast(intent);
                    return;
                }
                numTentativi=0;

                // Calcoli velocita
                Location previousLocation1 = new Location("");
                previousLocation1.setLatitude(loc.getLatitude());
                previousLocation1.setLongitude(loc.getLongitude());
                previousLocation1.setAltitude(loc.getAltitude());
                long distance_diff=0;
                float speed = 0;
                System.out.println("Per calcolo speed previousLocation "+previousLocation);
                if (previousLocation!=null) {
                    // Each step is rounded to whole metres before it is added to the total.
                    distance_diff = Math.round(previousLocation.distanceTo(previousLocation1)); // metri
                    totalDistance = totalDistance + distance_diff;
                    // Speed is metres over the time gap rounded to whole seconds: 45 m over 3,400
                    // ms gives round(3.4)=3 s, so 15 m/s. A gap under 500 ms rounds to 0 and gives
                    // speed 0.
                    if (previousTime>0 && Math.round((double)(loc.getTime() - previousTime) / 1000) > 0) {
                        speed = (float) ((0.0+distance_diff) / (0.0+Math.round((double)(loc.getTime() - previousTime) / 1000)));
                    } else {
                        speed=0;
                    }
                }
                System.out.println("Per calcolo speed previousLocation1 "+previousLocation + " " + distance_diff + " " + previousTime + " " + speed);
                System.out.println("Regi speed = "+speed);
                // Sent as "aumentata" so receivers know this point set a new maximum.
                boolean aumentata=false;
                if (speed>maxSpeed) {
                    maxSpeed = speed;
                    aumentata=true;
                }
                System.out.println("Regi max speed = "+maxSpeed + " e speed" + speed);
                // registra l'update
                SqlTrack sqlTrack = new SqlTrack();
                DbTrack dbTrack = new DbTrack();
                dbTrack.setMezzoId(mezzoId);
                dbTrack.setTime(loc.getTime()); // millisec
                dbTrack.setLatitude(loc.getLatitude());
                dbTrack.setLongitude(loc.getLongitude());
                dbTrack.setAltitude(loc.getAltitude());
                dbTrack.setAccuracy(loc.getAccuracy());
                System.out.println("Tempo tempo mia speed "+speed + " calc "+ loc.getSpeed() + " " + loc.hasSpeed());
                dbTrack.setSpeed(speed);
                dbTrack.setDistance(totalDistance);
                dbTrack.setMaxSpeed(maxSpeed);
                // On the first accepted point of this instance, the last stored track decides
                // whether to resume. If its trip record has no id, the trip counts as closed: the
                // vehicle's tracks are deleted and a new trip starts. Otherwise that track is
                // marked pause 1 and a new stop record is inserted.
                if (previousTime==0) {
                    // resuming
                    DbTrack ut = sqlTrack.getUltimaTrack(mezzoId);
                    System.out.println("Tempo tempo ut "+ut);
                    if (ut!=null && ut.getMezzoId()!=null && ut.getTime()>0) {
                        // esite una vecchia! vediamo se è pausa o no
                        System.out.println("Tempo tempo ut OK "+ut.getTime());
                        idViaggio=ut.getIdViaggio();
                        SqlRif sqlRif = new SqlRif();
                        dbRif = sqlRif.getRif(idViaggio);
                        System.out.println("Tempo tempo ut yr "+dbRif);
                        if (dbRif.getTabId()==null || dbRif.getTabId().equals("")) {
                            // è gia chiuso
                            System.out.println("Tempo tempo ur delete");
                            sqlTrack.deleteTracks(mezzoId);
                            idViaggio=null;
                        } else {
                            // era in pausa lo faccio ripartire
                            sqlTrack.updatePauseTrack(ut, 1);
                            System.out.println("Tempo tempo ur fai");
                            // Clearing idSosta makes the next registraSituazione insert a new stop
                            // record rather than update an old one.
                            idSosta=null; // era in errore, deve ripartire come se fosse nuovo
                            // registro l'update sulla sosta
                            ut.setTime(System.currentTimeMillis()); // inizio
                            registraSituazione(ut, false, null);
                        }
                    }
                }
                if (idViaggio==null) {
                    registraViaggio(dbTrack);
                }
                // registro l'update sulla sosta
                registraSituazione(dbTrack,false,null);
                // Set after registraViaggio, so even the first point is linked to the newly
                // created trip.
                dbTrack.setIdViaggio(idViaggio);
                // per errore
                sqlTrack.registraTrack(dbTrack);
                // calcoli per visualizzazioni
                int unita_misura = dbMezzo.getUnitaDistanza();
                double mediaK;
                double k;
                double maxK;
                String distanza;
                double distanzaDouble;
                String momento;
                String momentoKm;
                System.out.println("Prime calcoli "+speed + " k 0.0 mediaK 0.0 " + diff);
                System.out.println("Prime calcolix "+totalDistance + " dur "+diff);

                if (unita_misura==0) { // km/h metri
                    // m/s × 3.6: 15 m/s gives 54 km/h. The average uses total metres over elapsed
                    // seconds, so 3000 m in 600,000 ms gives 5 m/s, or 18 km/h. Above 1500 m the
                    // distance is shown in km, so 3000 m becomes "3.00 km".
                    k=(speed*3600.0)/1000;
                    maxK=(maxSpeed*3600.0)/1000;
                    mediaK=(((0.0+totalDistance)/ (1.0 * diff / 1000))*3600)/1000;
                    momentoKm=" km/h";
                    distanzaDouble=totalDistance;
                    momento = " m.";
                    if (distanzaDouble>1500) {
                        distanzaDouble = distanzaDouble/1000;
                        momento = " km";
                    }
                } else { // mph iarde
                    // m/s × 2.2369 gives mph (15 m/s is about 33.55 mph). Metres × 1.09361 give
                    // yards, and above 1500 yd the value is multiplied by 0.000568182 to give
                    // miles: 3000 m → 3280.83 yd → 1.86 mi.
                    k = 1.0 * (speed+0.0)*2.2369 ;
                    maxK = 1.0 * maxSpeed*2.2369 ;
                    mediaK = (1.0 * (totalDistance+0.0) / (diff / 1000.0)) *2.2369;
                    momentoKm=" mph";
                    distanzaDouble = 0.0000000 + totalDistance;
                    momento = " yd.";
                    distanzaDouble = distanzaDouble * 1.09361;
                    if (distanzaDouble>1500) {
                        momento = " mi";
                        distanzaDouble = distanzaDouble*0.000568182;
                    }
                }
                System.out.println("Dope calcoli "+speed + " k "+k+ " mediaK "+mediaK );
                distanza = nf.format(distanzaDouble) + momento;
                distanzaVisualizzata = distanza;
                // The cached text shows the average capped at the max speed. It is used only when
                // a later update is rejected; the broadcast below sends the uncapped average.
                if (mediaK>maxK) {
                    velocitaVisualizzata = nf.format(maxK)+momentoKm;
                } else {
                    velocitaVisualizzata = nf.format(mediaK) + momentoKm;
                }
                maxVelocitaVisualizzata = nf.format(maxK) + momentoKm;

                // invio la notifica
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                // spedico il tipo di coda
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
                // spedico dati con km/h o miglia
                intent.putExtra("durata",durata);
                intent.putExtra("distanza", distanza);
                intent.putExtra("velocita", nf.format(mediaK) + momentoKm);
                intent.putExtra("max_velocita", nf.format(maxK) + momentoKm);
                intent.putExtra("aumentata", aumentata);
                LocalBroadcastManager.getInstance(GPSService.this).sendBroadcast(intent);
                updateNotification("Avg.speed "+nf.format(mediaK) +  momentoKm + ", distance from stop " + distanza);

                // The previous point moves forward only after storing, so the next distance and
                // time gap are measured from this point.
                previousTime = loc.getTime();
                previousLocation = previousLocation1;
            } catch (NullPointerException e) {
                Toast.makeText(GPSService.this, "Location has been disabled...",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    // chiamato al termine del countdown con il mezzo corrente
    public static interface FinishDelegate {
        void onFinish(DbMezzo dbMezzo);
    }

    /**
     * Inserts a type-101 trip record at the current time with the first point's coordinates and
     * the name "GPS " plus the short local date. It keeps the returned id in idViaggio and
     * requests an address for that record. The same dbRif object is then reused for the stop
     * records.
     */
    private void registraViaggio(DbTrack loc) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        SqlRif sqlRif = new SqlRif();
        System.out.println("Tempo registra dbRif con "+mezzoId);
        dbRif = new DbRif();
        dbRif.init();
        dbRif.setDataRif(System.currentTimeMillis()); // data inizio
        dbRif.setMezzoId(mezzoId);
        dbRif.setNote(""); // nessuna nota
        dbRif.setOdo(0);
        dbRif.setTipoSpesa(0);
        dbRif.setPrezzo(0);
        dbRif.setTipoRif(101);
        dbRif.setSpedito(1);
        dbRif.setIndirizzo("");
        dbRif.setLatitudine(loc.getLatitude());
        dbRif.setLongitudine(loc.getLongitude());
        dbRif.setPlaceId("");
        dbRif.setMarca("");
        // il viaggio id è uguale alla data
        dbRif.setViaggio("GPS "+df.format(System.currentTimeMillis()));
        dbRif.setTipoViaggio(0);
        System.out.println("Tappa "  + dbRif.getMarca() + "'" + dbRif.getIndirizzo() + "'" + dbRif.getIndirizzoStation());
        idViaggio  = sqlRif.registraRifornimento(dbRif);
        // loc1 records which location was last sent for an address lookup; the result receiver
        // compares against it.
        loc1 = new Location("");
        loc1.setLatitude(loc.getLatitude());
        loc1.setLongitude(loc.getLongitude());
        startIntentService(loc1, idViaggio);
    }

    /**
     * Called when the last track has pause 1. It returns without action if no record object exists
     * yet, for example when no point was accepted since this instance started. Otherwise it
     * inserts a type-102 stop with the track's position, time and current totals in JSON.
     */
    private void registraSosta(@Nullable DbTrack loc) {
        if (dbRif == null) {
            return;
        }
        SqlRif sqlRif = new SqlRif();
        dbRif.setTabId(null);
        dbRif.setMezzoId(mezzoId);
        dbRif.setNote(""); // nessuna nota
        dbRif.setIndirizzo("");
        dbRif.setPlaceId("");
        dbRif.setMarca("");
        dbRif.setViaggio(idViaggio);
        dbRif.setDataRif(System.currentTimeMillis()); // data inizio
        dbRif.setLatitudine(loc.getLatitude());
        dbRif.setLongitudine(loc.getLongitude());
        dbRif.setTipoRif(102);
        try {
            JSONObject json3 = new JSONObject();
            json3.put("latitude", loc.getLatitude());
            json3.put("longitude", loc.getLongitude());
            json3.put("max_speed", maxSpeed);
            json3.put("distance", totalDistance);
            json3.put("time", loc.getTime());
            String dentroJ = json3.toString();
            dbRif.setVarie(dentroJ);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dbRif.setSpedito(2);
        System.out.println("Tappa "  + dbRif.getMarca() + "'" + dbRif.getIndirizzo() + "'" + dbRif.getIndirizzoStation());
        String idSosta1  = sqlRif.registraRifornimento(dbRif);
        // A point whose coordinates are both at or below zero, such as an unset 0,0, gets no
        // address lookup.
        if (dbRif.getLatitudine()>0 || dbRif.getLongitudine()>0) {
            loc1 = new Location("");
            loc1.setLatitude(dbRif.getLatitudine());
            loc1.setLongitude(dbRif.getLongitudine());
            startIntentService(loc1, idSosta1);
        }
    }

    /**
     * Writes the stop record. A non-final call inserts when idSosta is null and updates otherwise,
     * storing a type-102 record with position and totals. A final call always inserts a type-103
     * end record, adds the GPX path to the JSON kept from the previous record, and then clears
     * idSosta. Coordinates are not reset in the final branch, so the end record keeps the last
     * position held by dbRif.
     */
    private void registraSituazione(@Nullable DbTrack loc, boolean finale, @Nullable String  filegpx) {
        SqlRif sqlRif = new SqlRif();
        // finale forces an insert even while a stop record is open.
        if (idSosta == null || finale) {
            // nuova sosta
            if (dbRif == null) {
                dbRif = new DbRif();
            }
            dbRif.setTabId(null); // senza id per un nuovo record
            dbRif.setDataRif(System.currentTimeMillis()); // data inizio
        } else {
            // aggiornare la sosta
            dbRif.setTabId(idSosta);
        }
        dbRif.setIndirizzo("...");
        dbRif.setPlaceId("");
        dbRif.setMarca("");
        dbRif.setViaggio(idViaggio);
        if (!finale) {
            dbRif.setNote(""); // nessuna nota
            dbRif.setLatitudine(loc.getLatitude());
            dbRif.setLongitudine(loc.getLongitude());
            dbRif.setTipoRif(102);
            try {
                JSONObject json3 = new JSONObject();
                json3.put("latitude", loc.getLatitude());
                json3.put("longitude", loc.getLongitude());
                json3.put("max_speed", maxSpeed);
                json3.put("distance", totalDistance);
                json3.put("time", loc.getTime());
                String dentroJ = json3.toString();
                dbRif.setVarie(dentroJ);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dbRif.setSpedito(1);
        } else {
            dbRif.setNote(""); // nessuna nota
            dbRif.setDataRif(System.currentTimeMillis()); // data fine
            dbRif.setTipoRif(103);
            try {
                JSONObject json3;
                // Keeps the previous record's JSON (latitude, longitude, max_speed, distance,
                // time) and only adds file_gpx.
                if (dbRif.getVarie()!=null && !dbRif.getVarie().equals("")) {
                    json3 = new JSONObject(dbRif.getVarie());
                } else {
                    json3 = new JSONObject();
                }
                if (filegpx!=null) {
                    json3.put("file_gpx", filegpx);
                    String dentroJ = json3.toString();
                    dbRif.setVarie(dentroJ);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dbRif.setSpedito(0);
        }
        System.out.println("Tappa "  + dbRif.getMarca() + "'" + dbRif.getIndirizzo() + "'" + dbRif.getIndirizzoStation());
        // The returned id is what the next non-final call passes back as the record id for its
        // update.
        idSosta  = sqlRif.registraRifornimento(dbRif);
        if (finale) {
            if (dbRif.getLatitudine()>0 || dbRif.getLongitudine()>0) {
                loc1 = new Location("");
                loc1.setLatitude(dbRif.getLatitudine());
                loc1.setLongitude(dbRif.getLongitudine());
                startIntentService(loc1, idSosta);
            }
        }
        if (finale) {
            idSosta = null;
        }
    }

    /**
     * Starts a new timer in the shared static field. Ticks are only logged; on finish the
     * delegate, if not null, receives the vehicle loaded by the last initLocationRequest.
     */
    public static void countDown(long millis, long interval, GPSService.FinishDelegate onFinish) {
        cdt = new CountDownTimer(millis, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                System.out.println("Countdown seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                if (onFinish != null) {
                    onFinish.onFinish(dbMezzoStatic);
                }
            }
        }.start();
    }

    /**
     * Builds the first notification from NotificationTxt and goes foreground with it, then cancels
     * the Bluetooth trip notification so only this one stays.
     */
    public void ForegroundServiceInitialize() {
        Notification notification = getMyActivityNotification(NotificationTxt).build();
        startForeground(NOTIFICATION_ID, notification);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(BluetoothReceiver.NOTIFICATION_BLUETOOTH_TRIP_GPS);
    }

    /**
     * Builds the notification with three MainActivity intents: tap, pause and stop. Pause and stop
     * carry "id" and the vehicle id in "mezzo_track".
     */
    private NotificationCompat.Builder getMyActivityNotification(String txt) {
        // The PendingIntent to launch our activity if the user selects
        // this notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent notificationIntentPause = new Intent(this, MainActivity.class);
        notificationIntentPause.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntentPause.putExtra("id","pause_track");
        notificationIntentPause.putExtra("mezzo_track",mezzoId);
        Intent notificationIntentStop = new Intent(this, MainActivity.class);
        notificationIntentStop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntentStop.putExtra("id","stop_track");
        notificationIntentStop.putExtra("mezzo_track",mezzoId);

        // Pause and stop differ only in extras, which PendingIntent matching ignores, so request
        // codes offset by 0, 2 and 3 keep them separate. The immutability flag is stated
        // explicitly, as newer Android versions require.
        PendingIntent contentIntent = PendingIntent.getActivity(this,(int)(System.currentTimeMillis()),notificationIntent,PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntentPause = PendingIntent.getActivity(this,2+(int)(System.currentTimeMillis()),notificationIntentPause,PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntentStop = PendingIntent.getActivity(this,3+(int)(System.currentTimeMillis()),notificationIntentStop,PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action actionP = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_snooze_white_36dp,
                getString(R.string.pause), contentIntentPause).build();
        NotificationCompat.Action actionS = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_white_36dp,
                getString(R.string.stop), contentIntentStop).build();

        return new NotificationCompat.Builder(this, "channel_normal")
                .setContentTitle(NotificationTitle)
                .setContentText(txt)
                .setOnlyAlertOnce(true)
                .setSmallIcon(drawable_small)
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(false)
                .addAction(actionP)
                .addAction(actionS)
                ;
    }

    /**
     * Rebuilds the whole notification under the same id; any failure to post is ignored.
     */
    private void updateNotification(String txt) {
        NotificationCompat.Builder builder = getMyActivityNotification(txt);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            manager.notify(NOTIFICATION_ID,builder.build());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Coordinates of the latest address request; each new request replaces them, and the receiver
     * drops results for other coordinates.
     */
    private Location loc1;
    /**
     * Sends the location and record id to FetchAddressIntentService with a receiver tied to the
     * calling thread's looper. Failures to start it are only printed.
     */
    private void startIntentService(Location loc, String tabId) {
        try {
            AddressResultReceiver mResultReceiver = new AddressResultReceiver(new Handler());
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.dorvano.myfuellog2.RECEIVER", mResultReceiver);
            intent.putExtra("com.dorvano.myfuellog2.LOCATION_DATA_EXTRA", loc);
            intent.putExtra("com.dorvano.myfuellog2.LOCATION_ID_EXTRA", tabId);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles address results. A result is used only with code 0 and only when its input
     * coordinates exactly equal loc1, so a reply to an older request is dropped.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string
            // or an error message sent from the intent service.
            if (resultCode== 0) {
                String mAddressOutput = resultData.getString("com.dorvano.myfuellog2.RESULT_DATA_KEY");
                Location losw= resultData.getParcelable("com.dorvano.myfuellog2.INPUT_DATA_KEY");
                if (losw.getLatitude()==loc1.getLatitude() && losw.getLongitude()==loc1.getLongitude()) {
                    // non ho mandato altri requests
                    String rid = resultData.getString("com.dorvano.myfuellog2.INPUT_ID_KEY");
                    // deve spedire l'indriizzo al rif
                    if (rid!=null) {
                        SqlRif sqlRif = new SqlRif();
                        // This replaces the shared dbRif field with the reloaded record, so the
                        // next registraSituazione or registraSosta starts from it.
                        dbRif = sqlRif.getRif(rid);
                        if (dbRif!=null && dbRif.getTabId()!=null) {
                            dbRif.setIndirizzo(mAddressOutput);
                            sqlRif.registraRifornimento(dbRif);
                        }
                    }
                }
                System.out.println("Arrivato indirizzo ="+mAddressOutput);
            }
        }
    }

    /**
     * Accepts any point when none came before. Otherwise it rejects a point with the same latitude
     * and longitude, one that reports a speed of zero or less, or one with accuracy of 100 m or
     * worse. A point with no speed value is not rejected by the speed test: with accuracy 30 and
     * new coordinates it passes.
     */
    private boolean validLocationUpdate(Location nuova) {
        if (previousLocation==null) {
            return true;
        }
        // scarta posizioni uguali, ferme o poco precise
        if ((nuova.getLatitude()==previousLocation.getLatitude() && nuova.getLongitude()==previousLocation.getLongitude()) ||  (nuova.getSpeed() <= 0 && nuova.hasSpeed())
                || nuova.getAccuracy() >= 100) {
            return false;
        }
        return true;
    }

}
