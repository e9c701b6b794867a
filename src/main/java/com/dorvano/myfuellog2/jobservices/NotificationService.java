/*
 * Scans the reminders from ReminderRepository and posts at most one notification per vehicle for
 * reminders due soon by date or by distance. A first pass keeps only reminders with no snooze time
 * or one already past. A second pass builds a map from vehicle id to a comma-joined list of the
 * icons of its qualifying reminders. A third pass walks the kept list again and, for the first
 * qualifying reminder of each vehicle, builds a notification naming all of that vehicle's icons,
 * then blanks the map entry so later reminders of the same vehicle are skipped. Day and distance
 * thresholds come from the default shared preferences, and the method always returns false.
 */
package com.dorvano.myfuellog2.jobservices;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.aa;

import com.dorvano.myfuellog2.AppUtils;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.c.IconData;
import com.dorvano.myfuellog2.g.AppContext;
import com.dorvano.myfuellog2.g.FuelTypeIndex;
import com.dorvano.myfuellog2.g.NotificationRepository;
import com.dorvano.myfuellog2.g.Reminder;
import com.dorvano.myfuellog2.g.ReminderRepository;
import com.dorvano.myfuellog2.g.Vehicle;
import com.dorvano.myfuellog2.util.DeleteNotificationActivity;
import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;
import com.mikepenz.iconics.b_2;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Servizio in background che crea delle notifiche, se necessario
 */

public class NotificationService extends s {

    /**
     * Refreshed from MyApplication at the start of each run; its resources are used to decode the
     * vehicle picture and the reminder icon.
     */
    private Context context; // Il contesto

    /**
     * Medium date style in the default locale as it stood when this service object was created;
     * gives the due date shown in the first entry of the text.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()); //Formatta la data

    @Override
    public final boolean a(r jobParameters) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        context = MyApplication.getInstance().getContext();
        // Creo la notifica con le informazioni necessarie.
        ReminderRepository repositoryPiani = new ReminderRepository();
        ArrayList<Reminder> pianiManutenzione = repositoryPiani.getReminders(null);
        ArrayList<Reminder> pianiManutenzione1 = new ArrayList<Reminder>();
        Long aggiornareA;

        for (Reminder pianoO : pianiManutenzione) {
            // A reminder is skipped while its snooze time lies in the future, e.g. one snoozed
            // until an hour from now is left out of this run.
            aggiornareA = ReminderRepository.getSnoozedUntil(pianoO.snoozeInfo);
            if ((aggiornareA != null) && (aggiornareA > System.currentTimeMillis())) {
                System.out.println("Non prima di " + String.valueOf(aggiornareA));
            } else {
                pianiManutenzione1.add(pianoO);
            }
        } // Per filtrare tutti quei reminder non ancora da eseguire. Se non c'è aggiornareA, vuol dire che non ci sono stati posticipi.

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); // Ottengo le preferenze dell'app
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        aa.d_2 builder;
        // Maps vehicle id to the comma-joined icon names of its qualifying reminders; filled by
        // the second pass and blanked entry by entry by the third.
        Map<String, String> noti = new HashMap<>(4);
        String aggNotifica;
        String daAggiungere;
        String note = "";

        String noGiorni = sharedPreferences.getString("noti_no_days_advance", "7");
        int kmNotifica = 1000;

        try {
            // A non-numeric preference value leaves the default of 1000, and likewise 7 for the
            // day count below.
            kmNotifica = Integer.parseInt(sharedPreferences.getString("noti_distance_advance", "1000")); // Km da cui iniziare a notificare
        } catch (NumberFormatException ignored) {
        }


        int giorniNotifica = 7;
        try {
            giorniNotifica = Integer.parseInt(noGiorni); // Giorni con cui notificare
        } catch (NumberFormatException ignored) {
        }

        Vehicle auto1;
        String iconaLETTA;

        for (Reminder pianoM : pianiManutenzione1) {
            cal.setTimeInMillis(pianoM.dueDate);
            // May be null when the vehicle is not found; only the distance test needs it, so the
            // date test still applies.
            auto1 = new FuelTypeIndex().getVehicle(pianoM.vehicleId);
            // Date test: the reminder qualifies when daysBetween from now to its due date is below
            // giorniNotifica, e.g. 3 against the default 7.
            if (ReminderRepository.daysBetween(new Date(), cal.getTime()) < giorniNotifica) {
                if (noti.containsKey(pianoM.vehicleId)) {
                    aggNotifica = noti.get(pianoM.vehicleId);
                    daAggiungere = pianoM.icon;
                    // Appends to the vehicle's list, so two qualifying reminders with icons x.png
                    // then y.png give "x.png,y.png" in that order.
                    aggNotifica = aggNotifica + "," + daAggiungere;
                } else {
                    aggNotifica = pianoM.icon;
                }
                noti.put(pianoM.vehicleId,aggNotifica);
            } else if ((null != auto1) && (pianoM.dueMileage > 0) && (pianoM.dueMileage <= kmNotifica + auto1.odometer)) {
                // Se devo mandare la notifica
                if (noti.containsKey(pianoM.vehicleId)) {
                    // Distance test, reached only when the date test fails: dueMileage must be
                    // positive and at most kmNotifica beyond the odometer, e.g. with 1000 and
                    // odometer 45000, 45800 qualifies and 46500 does not; a dueMileage of 0 never
                    // passes.
                    aggNotifica = noti.get(pianoM.vehicleId);
                    daAggiungere = pianoM.icon;
                    aggNotifica = aggNotifica + "," + daAggiungere;
                } else {
                    aggNotifica = pianoM.icon;
                }
                noti.put(pianoM.vehicleId,aggNotifica);
            }

        }

        int richiesta = 0;
        for (Reminder piano : pianiManutenzione1) {
            // An entry blanked after its notification, or never created, fails this test, which
            // limits the run to one notification per vehicle.
            if ((noti.containsKey(piano.vehicleId)) && (!noti.get(piano.vehicleId).equals(""))) {
                // Se ci sono dei motivi, notifica l'utente
                String carId = piano.vehicleId;

                int notificationID = AppUtils.getNotificationId(carId, 657); // Passo un id per specificare la notifica per quel veicolo e in questo caso la notifica normale

                String titoloNot = "";
                String primaNota = "";
                String imgUri = "auto";

                Vehicle auto;

                auto = new FuelTypeIndex().getVehicle(carId);
                new NotificationRepository().getSound(carId);


                // The vehicle image name minus ".png" picks a drawable, falling back to "auto"
                // when that leaves an empty name; with no vehicle or no image, imgUri stays "auto"
                // and the title is R.string.nomeauto.
                if (null != auto && auto.image != null) {
                    imgUri = auto.image;
                    imgUri = imgUri.replaceAll(".png", "");
                    if (imgUri.equals("")) {
                        imgUri = "auto";
                    }
                    titoloNot = auto.name;
                } else {
                    titoloNot = getResources().getString(R.string.nomeauto);
                }

                int imgResource = getResources().getIdentifier(imgUri, "drawable", getPackageName());

                cal.setTimeInMillis(piano.dueDate);
                // Repeats the qualifying test for this particular reminder; one that fails is
                // skipped without touching the map entry, so a later qualifying reminder of the
                // same vehicle still carries the notification.
                if (ReminderRepository.daysBetween(new Date(), cal.getTime()) >= giorniNotifica) {
                    if ((null == auto) || !((piano.dueMileage > 0) && (piano.dueMileage <= kmNotifica + auto.odometer))) {
                        continue;
                    }
                }
                String meta1;
                int poss = 0;
                iconaLETTA = piano.icon;
                // Turns the stored list into text: the first icon's name followed by this
                // reminder's detail, then the other names separated by commas, e.g. "A <due date>,
                // B".
                String[] notes = noti.get(piano.vehicleId).split(",");
                for (String idIcona : notes) {
                    meta1 = idIcona;
                    meta1 = meta1.replaceAll(".png", "");
                    daAggiungere = AppContext.getInstance().getName(meta1);
                    if (poss == 0) {
                        // Overdue by distance when dueMileage is set and below the odometer: due
                        // 44500 with odometer 45000 puts 500 and the distance unit into
                        // R.string.time_ago; otherwise the due date is shown.
                        if ((null != auto) && (piano.dueMileage != 0) && (piano.dueMileage < auto.odometer)) {
                            primaNota = daAggiungere + " " + AppContext.getInstance().getContext().getString(R.string.time_ago, String.format(Locale.getDefault(), "%d", Math.abs(piano.dueMileage - auto.odometer)) + " " + AppUtils.getInstance().getDistanceUnit(auto));
                        } else {
                            primaNota = daAggiungere + " " + dateFormat.format(cal.getTime());
                        }
                        // note lives outside the loop, so assigning it at the first entry discards
                        // the text left from the previous vehicle.
                        note = primaNota;
                    } else {
                        note = note + ", " + daAggiungere;
                    }
                    poss += 1;
                }

                // Per leggere la scheda
                String chiaveF = piano.id;

                context = MyApplication.getInstance().getContext();

                // All five intents carry the reminder id under "id" and differ only in the extras
                // del, esegui, snooze and idsnooze; dismissIntent alone targets
                // DeleteNotificationActivity.
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.putExtra("id", chiaveF);

                Intent dismissIntent = new Intent(this, DeleteNotificationActivity.class);
                dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dismissIntent.putExtra("id", chiaveF);
                dismissIntent.putExtra("del", 1);

                Intent eseguiIntent = new Intent(this, MainActivity.class);
                eseguiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                eseguiIntent.putExtra("id", chiaveF);
                eseguiIntent.putExtra("esegui", 1);

                Intent cancellaIntent = new Intent(this, MainActivity.class);
                cancellaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cancellaIntent.putExtra("id", chiaveF);
                cancellaIntent.putExtra("del", 1);

                Intent postponeIntent = new Intent(this, MainActivity.class);
                postponeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                postponeIntent.putExtra("id", chiaveF);
                postponeIntent.putExtra("snooze", 1);
                postponeIntent.putExtra("idsnooze", notificationID);

                // The first notification uses id to id+4, the second a fresh clock reading plus 5
                // to plus 9, and so on; distinct request codes keep PendingIntents whose intents
                // differ only in extras from being matched to one another, and the cast keeps the
                // low 32 bits of the clock value.
                int id = (int) System.currentTimeMillis() + 5 * richiesta++;

                // Un request code diverso per ogni PendingIntent
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, resultIntent, 0);

                PendingIntent dismissPendingIntent = PendingIntent.getActivity(this, id + 1, dismissIntent, 0);
                PendingIntent eseguiPendingIntent = PendingIntent.getActivity(this, id + 2, eseguiIntent, 0);
                PendingIntent cancellaPendingIntent = PendingIntent.getActivity(this, id + 3, cancellaIntent, 0);
                PendingIntent postponePendingIntent = PendingIntent.getActivity(this, id + 4, postponeIntent, 0);
                aa.a_2 esegui=new aa.a_2.a_3(2131231072,getResources().getString(R.string.perform),eseguiPendingIntent).a();
                aa.a_2 cancella=new aa.a_2.a_3(2131231157,getResources().getString(R.string.remove),cancellaPendingIntent).a();
                aa.a_2 postpone=new aa.a_2.a_3(2131231017,getResources().getString(R.string.snooze),postponePendingIntent).a();

                builder = new aa.d_2(this,"channel_important")
                        .a(note)
                        .d("")
                        .c(titoloNot)
                        .a(dismissPendingIntent)
                        .a();

                Bitmap bma = BitmapFactory.decodeResource(this.context.getResources(), imgResource);
                builder.h = bma;
                builder.e = resultPendingIntent;
                builder.b(Color.WHITE);
                builder.a(false);


                builder.a(esegui);
                builder.a(cancella);
                builder.a(postpone);

                // Creo l'icona
                AppContext.getInstance();
                // Picks the icon bitmap in order: a stored bitmap, then one made from
                // iconData.icon and iconData.color, then the resource iconData.resId; a null
                // result falls back to a fixed resource.
                IconData iconData = AppContext.getIcon(iconaLETTA);
                Bitmap mBitmap;
                if (null != iconData.bitmap) {
                    mBitmap = iconData.bitmap;
                } else if (null != iconData.icon) {
                    mBitmap = new b_2(this.getApplicationContext()).a(iconData.icon).a(iconData.color).e(64)
                            .a();
                } else {
                    mBitmap = BitmapFactory.decodeResource(this.context.getResources(), iconData.resId);
                }

                if (null == mBitmap) {
                    mBitmap = BitmapFactory.decodeResource(this.context.getResources(), 2131230820);
                }

                // The border equals the icon width on every side, so a 64 by 64 icon becomes a 192
                // by 192 white square with the icon at offset 64,64.
                int mBorderWidth = mBitmap.getWidth();
                Bitmap mDest = Bitmap.createBitmap(mBitmap.getWidth() + mBorderWidth * 2, mBitmap.getHeight() + mBorderWidth * 2, mBitmap.getConfig());
                Canvas mCanvas = new Canvas(mDest);
                mCanvas.drawColor(Color.WHITE);
                mCanvas.drawBitmap(mBitmap, mBorderWidth, mBorderWidth, null);

                // Only primaNota goes into this style, not the full list in note, along with the
                // framed icon.
                aa.b_2 bigPictureStyle = new aa.b_2().a(primaNota);
                bigPictureStyle.a = mDest;
                builder.a(bigPictureStyle);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.a(2131231092);
                    builder.B = android.support.v4.content.b_2.c(this.context, 2131099960);
                } else {
                    builder.a(2131231094);
                }

                // Posted under the per-vehicle id, the same id the snooze intent carries.
                mNotificationManager.notify(notificationID, builder.b());

                // Blanking the entry makes later reminders of this vehicle fail the check at the
                // top of the loop.
                noti.put(piano.vehicleId, "");
            }

        }

        NotificationRepository nDB = new NotificationRepository();
        nDB.close();
        boolean ret = false;


        return ret;
    }

    @Override
    public final boolean a() {
        return false;
    }

}
