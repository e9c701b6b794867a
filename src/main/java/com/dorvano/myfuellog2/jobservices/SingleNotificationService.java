/*
 * Posts a notification for either one maintenance reminder or one parking record, chosen by the
 * prefix of the string from jobParameters.e(). The maintenance path loads the reminder named by
 * the cheId extra, applies the same day and distance thresholds from shared preferences as the
 * batch reminder scan, and builds a notification with perform, remove and snooze buttons under an
 * id derived from the reminder id. The parking path takes a parking id from that string, reads its
 * start info through ParkingDao, formats the start time and passes it to
 * AppUtils.showParkingNotification. Every path returns false.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.aa;
import android.text.format.DateUtils;

import com.dorvano.myfuellog2.AppUtils;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.c.IconData;
import com.dorvano.myfuellog2.g.AppContext;
import com.dorvano.myfuellog2.g.FuelTypeIndex;
import com.dorvano.myfuellog2.g.NotificationRepository;
import com.dorvano.myfuellog2.g.ParkingDao;
import com.dorvano.myfuellog2.g.Reminder;
import com.dorvano.myfuellog2.g.ReminderRepository;
import com.dorvano.myfuellog2.g.Vehicle;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.DeleteNotificationActivity;
import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;
import com.mikepenz.iconics.b_2;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Servizio in background che crea delle notifiche, se necessario.
 * Can handle maintenance notification and parking notification
 */

public class SingleNotificationService extends s {

    /**
     * Refreshed from MyApplication at the start of each path; its resources decode the vehicle
     * picture and icon, and the parking path formats the time with it.
     */
    private Context context; // Il contesto

    /**
     * Medium date style fixed when the object is built; gives the due date in the maintenance
     * text.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()); //Formatta la data

    @Override
    public final boolean a(r jobParameters) {
        System.out.println("Notifica " + jobParameters.e());
        // Prefix dispatch: "notifica_park" also matches "notifica_park_" and "notifica_park1_",
        // and any other string returns false without work.
        if(jobParameters.e().startsWith("notifica_man_")) {
            return handleMaintenanceNotification(jobParameters);
        }
        if(jobParameters.e().startsWith("notifica_park")) {
            return handleParkingNotification(jobParameters);
        }
        return false;
    }

    private boolean handleMaintenanceNotification(r jobParameters) {
        Bundle fd = jobParameters.b();
        // A null bundle, or a reminder that is missing or has no id, produces no notification.
        if (fd != null) {
            String cheId = fd.getString("cheId");
            System.out.println("Ecc Con questo manutenzione " + cheId);

            // Creo la notifica con le informazioni necessarie.
            System.out.println("Notifica " + jobParameters.e());

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            context = MyApplication.getInstance().getContext();

            // Creo la notifica con le informazioni necessarie.
            ReminderRepository repositoryPiani = new ReminderRepository();
            Reminder pianoO = repositoryPiani.getReminder(cheId);
            if (pianoO != null && pianoO.id != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); // Ottengo le preferenze dell'app
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                aa.d_2 builder;
                new HashMap<String, String>(4);
                String note = "";

                // Parsed with the same defaults as the batch scan: a non-numeric value leaves 1000
                // for distance and 7 for days.
                String noGiorni = sharedPreferences.getString("noti_no_days_advance", "7");
                int kmNotifica = 1000;

                try {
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

                auto1 = new FuelTypeIndex().getVehicle(pianoO.vehicleId);
                // Unlike the batch scan, a missing vehicle ends here even if the reminder is due
                // by date.
                if (null == auto1) {
                    return false;
                }
                cal.setTimeInMillis(pianoO.dueDate);
                // Shown when due in fewer than giorniNotifica days, or when dueMileage is positive
                // and within kmNotifica of the odometer, e.g. 45800 against 45000 plus 1000.
                boolean mostra = (ReminderRepository.daysBetween(new Date(), cal.getTime()) < giorniNotifica || (pianoO.dueMileage > 0 && pianoO.dueMileage <= kmNotifica + auto1.odometer));

                if (!mostra) {
                    return false;
                }

                // Stays in 0 to 99999 and is fixed for a given reminder id: a hashCode of -1234567
                // gives remainder -34567 and id 34567, so a later run for the same reminder
                // replaces its notification.
                int notificationID = Math.abs(pianoO.id.hashCode() % 100000); //Passo un id per specificare la notifica per quel veicolo e in questo caso la notifica normale

                new NotificationRepository().getSound(pianoO.vehicleId);

                String titoloNot = "";
                String imgUri = "auto";


                // auto1 is non-null at this point, so only a missing image selects "auto" and the
                // R.string.nomeauto title; an empty name after stripping ".png" also falls back to
                // "auto".
                if (null != auto1 && auto1.image != null) {
                    imgUri = auto1.image;
                    imgUri = imgUri.replaceAll(".png", "");
                    if (imgUri.equals("")) {
                        imgUri = "auto";
                    }
                    titoloNot = auto1.name;
                } else {
                    titoloNot = getResources().getString(R.string.nomeauto);
                }

                int imgResource = getResources().getIdentifier(imgUri, "drawable", getPackageName());

                cal.setTimeInMillis(pianoO.dueDate);
                if (!(ReminderRepository.daysBetween(new Date(), cal.getTime()) < giorniNotifica || (pianoO.dueMileage > 0 && pianoO.dueMileage <= kmNotifica + auto1.odometer))) {
                    return false;
                }


                iconaLETTA = pianoO.icon;
                String daAggiungere1 = pianoO.icon;
                String meta = daAggiungere1;
                meta = meta.replaceAll(".png", "");
                // Only this reminder's icon is named, so the text has one entry, followed by the
                // overdue distance or the due date.
                daAggiungere1 = AppContext.getInstance().getName(meta);
                // Overdue when dueMileage is set and below the odometer: 44500 against 45000 puts
                // 500 and the distance unit into R.string.time_ago.
                if ((pianoO.dueMileage != 0) && (pianoO.dueMileage < auto1.odometer)) {
                    note = daAggiungere1 + " " + AppContext.getInstance().getContext().getString(R.string.time_ago, String.format(Locale.getDefault(), "%d", Math.abs(pianoO.dueMileage - auto1.odometer)) + " " + AppUtils.getInstance().getDistanceUnit(auto1));
                } else {
                    note = daAggiungere1 + " " + dateFormat.format(cal.getTime());
                }

                // Per leggere la scheda
                String chiaveF = pianoO.id;

                context = MyApplication.getInstance().getContext();

                // All five intents carry the reminder id under "id" and differ in the extras del,
                // esegui, snooze and idsnooze; dismissIntent alone targets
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

                // Each request code is a fresh clock reading plus 0 to 4, cast to int; different
                // codes stop PendingIntents whose intents differ only in extras from being matched
                // to one another.
                int id = (int) System.currentTimeMillis();

                // Un request code diverso per ogni PendingIntent
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, resultIntent, 0);

                PendingIntent dismissPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 1, dismissIntent, 0);
                PendingIntent eseguiPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 2, eseguiIntent, 0);
                PendingIntent cancellaPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 3, cancellaIntent, 0);
                PendingIntent postponePendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 4, postponeIntent, 0);
                aa.a_2 esegui = new aa.a_2.a_3(2131231072, getResources().getString(R.string.perform), eseguiPendingIntent).a();
                aa.a_2 cancella = new aa.a_2.a_3(2131231157, getResources().getString(R.string.remove), cancellaPendingIntent).a();
                aa.a_2 postpone = new aa.a_2.a_3(2131231017, getResources().getString(R.string.snooze), postponePendingIntent).a();

                builder = new aa.d_2(this, "channel_important")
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
                IconData iconData = AppContext.getIcon(iconaLETTA);
                Bitmap mBitmap;
                // Picks a stored bitmap, else one made from iconData.icon and iconData.color, else
                // the resource iconData.resId.
                if (null != iconData.bitmap) {
                    mBitmap = iconData.bitmap;
                } else if (null != iconData.icon) {
                    mBitmap = new b_2(this.getApplicationContext()).a(iconData.icon).a(iconData.color).e(64)
                            .a();
                } else {
                    mBitmap = BitmapFactory.decodeResource(this.context.getResources(), iconData.resId);
                }

                // Frames the icon with a white border as wide as the icon, so 64 by 64 becomes 192
                // by 192 with the icon at 64,64.
                int mBorderWidth = mBitmap.getWidth();
                Bitmap mDest = Bitmap.createBitmap(mBitmap.getWidth() + mBorderWidth * 2, mBitmap.getHeight() + mBorderWidth * 2, mBitmap.getConfig());
                Canvas mCanvas = new Canvas(mDest);
                mCanvas.drawColor(Color.WHITE);
                mCanvas.drawBitmap(mBitmap, mBorderWidth, mBorderWidth, null);


                // With a single reminder this style gets the whole note text.
                aa.b_2 bigPictureStyle2 = new aa.b_2().a(note);
                bigPictureStyle2.a = mDest;
                builder.a(bigPictureStyle2);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.a(2131231092);
                    builder.B = android.support.v4.content.b_2.c(this.context, 2131099960);
                } else {
                    builder.a(2131231094);
                }

                // Posted under the reminder-derived id, which the snooze intent also carries.
                mNotificationManager.notify(notificationID, builder.b());




            }
        }

        return false;
    }

    /**
     * Reads the parking id and type from the string given by jobParameters.e(), the start time
     * from the parking record and the notification number from the extras, then hands them to
     * AppUtils.showParkingNotification.
     */
    private boolean handleParkingNotification(r jobParameters) {
        context = MyApplication.getInstance().getContext();

        boolean ret = false;
        Bundle fd = jobParameters.b();
        int notifica=0;
        if (fd != null) {
            // A bundle without numNotifica yields -1; with no bundle the value stays 0.
            notifica=fd.getInt("numNotifica", -1);
        }

        System.out.println("Notifica parking "+jobParameters.e()+ " notifica " + notifica);

        // "notifica_park_<id>" keeps parkNotificationType; any other string, expected as
        // "notifica_park1_<id>", has that prefix removed and uses park1NotificationType, e.g.
        // "notifica_park1_p7" gives cheId "p7".
        int numero=BluetoothReceiver.parkNotificationType;
        String cheId = "";
        if (jobParameters.e().startsWith("notifica_park_")) {
            cheId = jobParameters.e().replace("notifica_park_", "");
        } else {
            cheId = jobParameters.e().replace("notifica_park1_", "");
            numero = BluetoothReceiver.park1NotificationType;
        }

        ParkingDao parkingDao = new ParkingDao();
        String orario = parkingDao.getParking(cheId).startInfo;

        // A record with no start info produces no notification.
        if( orario == null )
            return ret;


        // startInfo is read as "<start millis>_<number>", e.g. "5000_30" gives inizio 5000 and
        // fine 30; a value without "_" or with nothing after the first part produces no
        // notification.
        if(orario.contains("_")) {
            String[] pmieidd=orario.split("_");
            if(pmieidd.length>1) {
                long inizio=0l;
                try {
                    // An unparsable start leaves inizio at 0; fine is then not parsed, and the
                    // time passed on is formatted from 0.
                    inizio=Long.parseLong(pmieidd[0]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }


                int fine=0;
                if(inizio>0l) {
                    try {
                        // fine is only printed below and does not reach the notification.
                        fine = Integer.parseInt(pmieidd[1]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }

                // Formats inizio with date, year and time, month and time abbreviated, in the form
                // the device locale gives.
                String res= DateUtils.formatDateTime(context, inizio,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_TIME |
                                DateUtils.FORMAT_ABBREV_MONTH);

                // Only 0 is replaced by BluetoothReceiver.defaultNotificationNumber; a -1 from a
                // missing key is passed on as is.
                if(notifica==0)
                    notifica=BluetoothReceiver.defaultNotificationNumber;

                System.out.println("Notifica " + inizio + " e " + fine+" con "+jobParameters.e());

                AppUtils cao = AppUtils.getInstance();
                cao.showParkingNotification( res,notifica ,numero,cheId);

            }
        }

        return ret;
    }

    @Override
    public final boolean a() {
        return false;
    }
}
