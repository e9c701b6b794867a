/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts for devices that the preferences map
 * to a vehicle. For each one it records whether the vehicle is moving or stopped, shows
 * notifications and asks TabAdapter to locate it. When the device's configuration contains
 * *AUTO_TRIP*, a connect starts GPSService tracking for that vehicle. A disconnect instead starts
 * a 5-second countdown whose onFinish callback stops the service and pauses the vehicle's last
 * track. GPSService's static fields are the shared state: avviaTrack writes them before starting
 * the service, and terminaTrack sets nonAccettareLocations before stopping it, while local LOCALE
 * broadcasts tell the UI to refresh the track and parking views.
 */
package com.dorvano.myfuellog2.util;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.googleservices.GPSService;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("All")
/**
 * BluetoothReceiver viene attivato quando vengono connessi/disconnessi dispositivi bluetooth
 */
public class BluetoothReceiver extends BroadcastReceiver implements GPSService.FinishDelegate {
    /**
     * CONNESSO, PAUSA and DISCONNESSO serve both as the state passed to showNotification and as
     * the "funzione" extra of the GPS refresh broadcast; segnalaGps tests the literal 3, which
     * equals DISCONNESSO.
     */
    public static int CONNESSO = 1;
    public static int PAUSA = 2;
    public static int DISCONNESSO = 3;
    /**
     * Connect and disconnect notifications both use NOTIFICATION_BLUETOOTH_CAR, while the
     * stop-track notice uses NOTIFICATION_BLUETOOTH_TRIP_GPS.
     */
    public static int NOTIFICATION_BLUETOOTH_CAR = 18533;
    public static int NOTIFICATION_PARKING_SCADUTO = 18532;
    public static int NOTIFICATION_BLUETOOTH_TRIP_GPS = 18534;
    public static int NOTIFICATION_MAKE_SAVE = 1237;
    public static int PARKING_SCADUTO = 12;
    public static int PARKING_SCADUTO_ORA = 13;
    public static int NO_GPS = 11;

    @Override
    public void onReceive(Context context, Intent intent) {
        String azione = intent.getAction();
        Bundle extra = intent.getExtras();

        System.out.println("Broadcast receive bluetooth AZIONE:" + azione + " extras " + extra);

        // An intent without extras cannot carry EXTRA_DEVICE, so it is dropped before the device
        // lookup.
        if (extra == null) {
            return;
        }

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }

        // The preference key is "bluetooth_" plus the device address, and unregistered devices get
        // "" and are ignored below.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
        //recupera il bluetooth associato al dispositivo che è stato connesso/disconnesso (se esiste)
        String bluetoothMezzo = settings.getString("bluetooth_" + device.getAddress(), "");

        if (bluetoothMezzo.equals("")) {
            return;
        }

        //spezza il bluetoothMezzo
        String[] valori = bluetoothMezzo.split("\t");

        // The stored value must be "vehicleId<TAB>configuration", for example "42\t*AUTO_TRIP*";
        // because split drops trailing empty fields, "42\t" yields one part and is ignored.
        if (valori.length < 2) {
            return;
        }

        //id mezzo associato al device
        String mezzoId = valori[0];
        //configurazione del mezzo specifica per il device
        String configurazione = valori[1];

        DbMezzo dbMezzo = new SqlMezzo().getMezzo(mezzoId);
        // Every later step keys on the vehicle's tabId, so an unknown vehicle or one without an id
        // ends the handling here.
        if (dbMezzo == null || dbMezzo.getTabId() == null) {
            return;
        }

        //controlla se il viaggio attuale del mezzo è un viaggio automatico
        boolean deAttivaBluetooth = false;
        // deAttivaBluetooth is true only when the current trip id is set (not null, "" or "0") and
        // that trip's record has a marca starting with "*AUTO*"; cercaSeParcheggiato then also
        // adds a stop on that trip.
        if (dbMezzo.getViaggioAttuale() != null && !dbMezzo.getViaggioAttuale().equals("") && !dbMezzo.getViaggioAttuale().equals("0")) {
            DbRif dbRif = new SqlRif().getRif(dbMezzo.getViaggioAttuale());
            if (dbRif != null && dbRif.getMarca() != null && dbRif.getMarca().startsWith("*AUTO*")) {
                deAttivaBluetooth = true;
            }
        }

        //azione per possibile inizio track automatico se configurato
        if (configurazione.contains("*AUTO_TRIP*")) {
            // These checks are separate ifs, so an auto-trip connect both starts tracking and
            // still runs the generic connect handling below.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(azione)) {
                avviaTrack(context, dbMezzo);
                segnalaGps(CONNESSO, "Bluetooth Start TRIP");
            }
            // A disconnect schedules a 5000 ms countdown ticking every 1000 ms; when it ends,
            // onFinish stops tracking and broadcasts the pause.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(azione)) {
                //timer per fare il countdown
                GPSService.countDown(5000, 1000, this::onFinish);
            }
        }

        // A connect marks the vehicle as moving (stop=false) and a disconnect marks it as stopped
        // (stop=true), through aggiornaSosta.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(azione)) {
            segnalaSpostamento(dbMezzo.getTabId(), false);
            //controlla preferenze sulla visualizzazione della notifica
            boolean notifyInCar = settings.getBoolean("notify_in_car", true);

            if (notifyInCar) {
                TabAdapter.getInstance().showNotification(context.getString(R.string.in_car), NOTIFICATION_BLUETOOTH_CAR, CONNESSO, mezzoId);
            }
            //cerca se parcheggio aperto -> se non lo trova avvia la localizzazione
            if (!cercaSeParcheggiato(mezzoId, deAttivaBluetooth, dbMezzo.getViaggioAttuale())) {
                // Location mode 1 runs only when no open parking record was found; when
                // cercaSeParcheggiato closes one it returns true and this is skipped.
                TabAdapter.getInstance().startLocation(1, mezzoId);
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(azione)) {
            // Whatever the notification preference, a disconnect always requests location mode 2
            // to store the parking position.
            segnalaSpostamento(dbMezzo.getTabId(), true);
            //controllo preferenze sulla visualizzazione della notifica
            boolean notifyParking = settings.getBoolean("notify_parking", true);
            if (notifyParking) {
                TabAdapter.getInstance().showNotification(context.getString(R.string.parked), NOTIFICATION_BLUETOOTH_CAR, DISCONNESSO, mezzoId);
            }
            //imposta il parcheggio
            TabAdapter.getInstance().startLocation(2, mezzoId);
        }
    }

    /**
     * Sends a GPS_RINFRESCA_TRACK local broadcast; for any value but 3 the duration, distance,
     * speed and max-speed extras are set to "...", and with 3 they are left out.
     */
    private void segnalaGps(int pause, String descrizione) {
        //gestione listener di ritorno gps localmente
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
        if (pause != 3) {
            intent.putExtra("durata", "...");
            intent.putExtra("distanza", "...");
            intent.putExtra("velocita", "...");
            intent.putExtra("max_velocita", "...");
        }
        intent.putExtra("funzione", pause);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both connect and disconnect update the stop state through a new SqlRif(true), keyed by
     * vehicle id.
     */
    private void segnalaSpostamento(String mezzoId, boolean stop) {
        new SqlRif(true).aggiornaSosta(mezzoId, stop);
    }

    /**
     * Looks up the parking record with id mezzoId + "_201" (for example "42_201") and returns
     * false when it is missing or its tipoRif is not 201. Otherwise it saves that record again as
     * the departure, and when deAttivaBluetooth is set it also adds a type-102 record at the
     * trip's last stop.
     */
    private boolean cercaSeParcheggiato(String mezzoId, boolean deAttivaBluetooth, String viaggioAttuale) {
        DbRif dbRif = new SqlRif().getRif(mezzoId + "_201");
        if (dbRif == null || dbRif.getTabId() == null) {
            return false;
        }
        if (dbRif.getTipoRif() != 201) {
            return false;
        }

        //inserisce rifornimento di partenza
        SqlRif sqlRif = new SqlRif(true);
        // The record is restamped with the current time, noRif 1 and spedito 1 before being
        // written again through registraRifornimento.
        dbRif.setDataRif(System.currentTimeMillis());
        dbRif.setNoRif(1);
        //rende lo spedito =1 in maniera definitiva
        dbRif.setSpedito(1);
        dbRif.setCreatedAt(System.currentTimeMillis());
        dbRif.setModifiedAt(System.currentTimeMillis());
        sqlRif.registraRifornimento(dbRif);
        //rinfresco area soste
        rinfrescaSoste();

        //se spento non si parte da parcheggio
        if (!deAttivaBluetooth) {
            return true;
        }

        //aggiunge un rif di sosta nella posizione dell'ultima sosta del viaggio
        LatLng latLng = sqlRif.cercaUltimaSosta(viaggioAttuale, 2);

        // A fresh SqlRif(true) writes the second record, a type-102 "in car" entry with zero
        // odometer and price, placed at the last stop that cercaUltimaSosta found for the current
        // trip and linked to that trip.
        sqlRif = new SqlRif(true);
        //crea Rif per Parking
        dbRif = new DbRif();
        dbRif.init();
        dbRif.setDataRif(System.currentTimeMillis());
        dbRif.setMezzoId(mezzoId);
        dbRif.setSpedito(1);
        dbRif.setNote(MyApplication.getInstance().getAppContext().getResources().getString(R.string.in_car));
        dbRif.setOdo(0);
        dbRif.setPrezzo(0);
        dbRif.setTipoRif(102);
        dbRif.setIndirizzo("");
        dbRif.setNoRif(1);
        dbRif.setLatitudine(latLng.latitude);
        dbRif.setLongitudine(latLng.longitude);
        dbRif.setViaggio(viaggioAttuale);
        dbRif.setCreatedAt(System.currentTimeMillis());
        dbRif.setModifiedAt(System.currentTimeMillis());

        sqlRif.registraRifornimento(dbRif);
        //rinfresco area soste
        rinfrescaSoste();
        // Both paths that found a parking record return true, so the caller does not start
        // location mode 1.
        return true;
    }

    /**
     * Broadcasts RINFRESCA_SOSTE after each saved record so the parking area reloads.
     */
    private void rinfrescaSoste() {
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_SOSTE");
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
        instance.sendBroadcast(intent);
    }


    /**
     * If GPSService is already tracking another vehicle, that track is ended first and the start
     * waits 2000 ms; for example, tracking "7" with a connect for "42" stops "7", then switches
     * mezzoId to "42" 2 s later. For the same vehicle or none, the delay stays 0.
     */
    private void avviaTrack(Context context, DbMezzo dbMezzo) {
        System.out.println("Eccociiiiiiiiiiiiiiiiiiii " + GPSService.mezzoId + " con " + dbMezzo.getTabId());
        long delay = 0;

        if (GPSService.mezzoId != null && !GPSService.mezzoId.equals(dbMezzo.getTabId())) {
            terminaTrack(context, new SqlMezzo().getMezzo(GPSService.mezzoId));
            delay = 2000;
        }

        // Create a new Handler
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //faccio partire GPSService
                GPSService.LocationInterval = 10000;
                GPSService.LocationFastestInterval = 5000;
                GPSService.mezzoId = dbMezzo.getTabId();
                GPSService.MIN_ACCURACY = 30;
                //ogni volta riavvio il track in abilitazione (stoppato dal bluetooth)
                GPSService.nonAccettareLocations = false;
                //preparaZione dell'intent di ritorno
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("id", "vai_track");

                // Tapping the tracking notification opens MainActivity with id "vai_track";
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
                // request code 44553.
                GPSService.contentIntent = PendingIntent.getActivity(context, 44553, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                GPSService.NotificationTitle = "Tracking route for " + dbMezzo.getNome();
                GPSService.NotificationTxt = "";
                GPSService.drawable_small = R.drawable.ic_directions_black_24dp;

                //avvia service
                if (DBAdapter.getInstance().getActivity() != null) {
                    // Starts from DBAdapter's activity when one is present, otherwise from the
                    // receiver context; API 26 and above use startForegroundService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        DBAdapter.getInstance().getActivity().startForegroundService(new Intent(context, GPSService.class));
                    } else {
                        DBAdapter.getInstance().getActivity().startService(new Intent(context, GPSService.class));
                    }
                } else {
                    //ContextActivity non disponibile
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, GPSService.class));
                    } else {
                        context.startService(new Intent(context, GPSService.class));
                    }
                }
            }
        },delay);
    }

    /**
     * Stops location intake first. With a known vehicle id, it pauses that vehicle's latest track
     * via updatePauseTrack(track, 1). Without one, it reads the latest track overall only to find
     * a vehicle id for the notification, and does not pause it. The service is stopped in both
     * cases, and the notice is shown only when an id was found.
     */
    private void terminaTrack(Context context, DbMezzo dbMezzo) {
        GPSService.nonAccettareLocations = true;

        String mezzoId = null;
        if (dbMezzo != null && dbMezzo.getTabId() != null) {
            mezzoId = dbMezzo.getTabId();
            //mette in pausa l'ultima track del mezzo
            String tabId = dbMezzo.getTabId();
            if (!tabId.equals("")) {
                SqlTrack sqlTrack = new SqlTrack();
                DbTrack dbTrack = sqlTrack.getUltimaTrack(tabId);
                sqlTrack.updatePauseTrack(dbTrack, 1);
            }
        } else {
            SqlTrack sqlTrack = new SqlTrack();
            DbTrack dbTrack = sqlTrack.getUltimaTrack(null);
            if (dbTrack != null && dbTrack.getMezzoId() != null) {
                DbMezzo dbMezzoTraccia = new SqlMezzo().getMezzo(dbTrack.getMezzoId());
                if (dbMezzoTraccia != null) {
                    mezzoId = dbMezzoTraccia.getTabId();
                }
            }
        }

        //close service
        context.stopService(new Intent(context, GPSService.class));

        //invia notifica di stop track
        if (mezzoId != null) {
            TabAdapter.getInstance().showNotification(context.getString(R.string.stop_track), NOTIFICATION_BLUETOOTH_TRIP_GPS, PAUSA, mezzoId);
        }
    }

    //il countdown è terminato -> terminaTrack
    @Override
    public void onFinish(DbMezzo mezzo) {
        // Runs when the disconnect countdown ends, taking its Context from DBAdapter because no
        // receiver context is kept; it then sends DISCONNESSO, so the refresh broadcast omits the
        // "..." extras.
        System.out.println("Countdown finished");
        Context context = DBAdapter.getInstance().getContext();
        terminaTrack(context,mezzo);

        //gestione listener di ritorno gps localmente
        segnalaGps(DISCONNESSO,"Bluetooth Pause TRIP");

    }
}
