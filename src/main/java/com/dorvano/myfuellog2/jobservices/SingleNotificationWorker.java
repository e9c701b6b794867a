/*
 * A WorkManager worker that turns one scheduled job into a notification, picking the handler from
 * the prefix of the "tag" string in its input Data. Tags starting with "notifica_man_" load a
 * SqlManutenzione record by the "cheId" input and notify only when its next date or next distance
 * falls inside the advance window set in the default SharedPreferences. Tags starting with
 * "notifica_park" hand a parking reminder to TabAdapter.showNotification, and "schedula_save" tags
 * post a reminder to save data. The maintenance path builds its notification with getNotification,
 * which routes a tap, a dismissal and three action buttons back to MainActivity or
 * DeleteNotificationActivity, and with addWhiteBorder, which pads the large picture. The context
 * field is read by every handler, and the maintenance and parking handlers first replace it with
 * the application context.
 */
package com.dorvano.myfuellog2.jobservices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.DeleteNotificationActivity;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SingleNotificationWorker extends Worker {

    /**
     * Starts as the worker's context. The maintenance and parking handlers overwrite it with
     * MyApplication's app context, and getNotification and eseguiJobNotificaSave use whatever
     * value it holds at that moment.
     */
    private Context context;
    private WorkerParameters workerParameters;
    /**
     * Medium date style in the device locale, used for the due-date text of maintenance
     * notifications. Each worker instance builds its own formatter.
     */
    private DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    public SingleNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.workerParameters = workerParams;
    }

    /**
     * Runs on WorkManager's background thread. The three prefixes can't match the same tag, so at
     * most one handler runs. A missing or unmatched tag leaves ok false and ends the job with
     * Result.failure(), while success carries the output pair "OK"="ok".
     */
    @NonNull
    @Override
    public Result doWork() {

        System.out.println("Notifica     yyyyyyyy");

        boolean ok = false;

        Data input = getInputData();
        if (input != null) {
            String id = input.getString("tag");
            if(id != null) {
                System.out.println("Notifica     xxxxxxx " + id);

                //notifica manutenzione
                if (id != null && id.startsWith("notifica_man_")) {
                    ok = eseguiJobNotificaManutenzione(input);
                }

                //notifica parking
                if (id != null && id.startsWith("notifica_park")) {
                    ok = eseguiJobNotificaParking(input);
                }

                //notifica save
                if (id != null && id.startsWith("schedula_save")) {
                    ok = eseguiJobNotificaSave(input);
                }
            }
        }

        Data out = new Data.Builder()
                .putString("OK", "ok")
                .build();

        if (ok) {
            return Result.success(out);
        } else {
            return Result.failure();
        }
    }

    /**
     * notifica per la manutenzione
     * @param input -
     * @return -
     */
    private boolean eseguiJobNotificaManutenzione(Data input) {

        // Looks up the record named by cheId. A null result or a null tabId skips all notification
        // work.
        String cheId = input.getString("cheId");
        System.out.println("Ecc Con questo manutenzione " + cheId);
        System.out.println("Notifica " + input.getString("tag"));

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        context = MyApplication.getInstance().getAppContext();
        DbManutenzione dbManutenzione = new SqlManutenzione().getManutenzione(cheId);
        if (dbManutenzione != null && dbManutenzione.getTabId() != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Get a reference to the NotificationManager:
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Map<String, ?> allPrefs = new HashMap<>(4);
            // Both thresholds are stored as strings. An unparsable value keeps the default of 7
            // days or a distance of 1000.
            String strNoDays = prefs.getString("noti_no_days_advance", "7");
            int noDistance = 1000;
            try {
                noDistance = Integer.parseInt(prefs.getString("noti_distance_advance", "1000"));
            } catch (NumberFormatException ex) {
                //nothing
            }

            int noDays = 7;
            try {
                noDays = Integer.parseInt(strNoDays);
            } catch (NumberFormatException ex) {
                //nothing
            }

            DbMezzo dbMezzo = new SqlMezzo().getMezzo(dbManutenzione.getMezzoId());
            if (dbMezzo == null) {
                return false;
            }
            // cal now holds the record's next date, and noGiorni is what
            // SqlManutenzione.getGiorniDiff returns between now and that date.
            cal.setTimeInMillis(dbManutenzione.getProssimoData());
            long noGiorni = SqlManutenzione.getGiorniDiff(new Date(), cal.getTime());

            // Fires when the date is fewer than noDays away, or when a positive next distance is
            // within noDistance of the current getOdoAttuale reading. Example: noDays 7 and 5 days
            // left gives 5 < 7. Or a reading of 49200, noDistance 1000 and next distance 50000
            // give 50000 <= 50200.
            if ((noGiorni < noDays) || (dbManutenzione.getProssimoKM() > 0 && dbManutenzione.getProssimoKM() <= dbMezzo.getOdoAttuale() + noDistance)) {

                // id della notifica ricavato dall'id della manutenzione
                int id = Math.abs(dbManutenzione.getTabId().hashCode() % 100000);

                String text = "";
                String textBig = "";
                String nomeMezzo = "";
                String icona = "";

                new SqlTipoSpesa().prendiDescrizioniTipiSpesa(dbManutenzione.getMezzoId());

                // The vehicle's marca string with ".png" removed names a drawable for the large
                // icon, and "auto" is used when it is missing or empty. getIdentifier returns 0
                // when no drawable has that name.
                String tipoMarca = "auto";
                if (dbMezzo != null && dbMezzo.getMarcaVeicolo() != null) {
                    tipoMarca = dbMezzo.getMarcaVeicolo().replaceAll(".png", "");
                    if (tipoMarca.equals("")) {
                        tipoMarca = "auto";
                    }
                    nomeMezzo = dbMezzo.getNome();
                } else {
                    nomeMezzo = context.getResources().getString(R.string.nomeauto);
                }
                int idRisorsa = context.getResources().getIdentifier(tipoMarca, "drawable", context.getPackageName());

                cal.setTimeInMillis(dbManutenzione.getProssimoData());
                long noGiorni2 = SqlManutenzione.getGiorniDiff(new Date(), cal.getTime());
                if ((noGiorni2 < noDays) || (dbManutenzione.getProssimoKM() > 0 && dbManutenzione.getProssimoKM() <= dbMezzo.getOdoAttuale() + noDistance)) {

                    // The record's icon name, stripped of ".png", is the key for the text from
                    // DBAdapter.getDescrizioneSpesa.
                    icona = dbManutenzione.getIcona();
                    String strIcona = icona.replaceAll(".png", "");

                    String descr = DBAdapter.getInstance().getDescrizioneSpesa(strIcona);
                    text = descr;
                    // Once the next distance has been passed, the text reports the overrun. For
                    // example, next 50000 with a reading of 50300 gives 300 plus the unit from
                    // TabAdapter, placed in R.string.time_ago. Otherwise the text shows the due
                    // date formatted by sdf.
                    if (dbManutenzione.getProssimoKM() != 0 && dbManutenzione.getProssimoKM() < dbMezzo.getOdoAttuale()) {
                        int noKm = Math.abs(dbManutenzione.getProssimoKM() - (int) dbMezzo.getOdoAttuale());

                        textBig = text + " " + DBAdapter.getInstance().getContext().getString(R.string.time_ago, String.format(Locale.getDefault(), "%d", noKm) + " " +
                                TabAdapter.getInstance().getStrChilometri(dbMezzo));
                    } else {
                        textBig = text + " " + sdf.format(cal.getTime());
                    }
                    // id is the tabId hash folded into 0..99999, so a later run for the same
                    // record replaces this notification rather than adding another. For example, a
                    // hash of -123456 gives -23456 and then 23456.
                    Notification nn = getNotification(nomeMezzo, true, idRisorsa, textBig, textBig, dbManutenzione.getTabId(), icona, id);
                    notificationManager.notify(id, nn);
                }
            }
        }
        return false;
    }

    /**
     * Builds a notification on channel "channel_important", titled with text and subtitled with
     * name. Every intent carries idModello as "id", and MainActivity tells them apart by the extra
     * "del", "esegui" or "snooze". Swiping the notification away goes to
     * DeleteNotificationActivity instead. With isLarge set, the expanded view shows the bordered
     * icon looked up by icona under the title textBig.
     */
    public Notification getNotification(String name, boolean isLarge, int idRisorsa, String text, String textBig, String idModello, String icona, int mNotificationId) {


        Intent firstIntent = new Intent(context, MainActivity.class);
        firstIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        firstIntent.putExtra("id", idModello);

        Intent resultDel = new Intent(context, DeleteNotificationActivity.class);
        resultDel.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultDel.putExtra("id", idModello);
        resultDel.putExtra("del", 1);

        Intent resultEse = new Intent(context, MainActivity.class);
        resultEse.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultEse.putExtra("id", idModello);
        resultEse.putExtra("esegui", 1);


        Intent intentDelete = new Intent(context, MainActivity.class);
        intentDelete.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentDelete.putExtra("id", idModello);
        intentDelete.putExtra("del", 1);


        Intent intentSnooze = new Intent(context, MainActivity.class);
        intentSnooze.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentSnooze.putExtra("id", idModello);
        intentSnooze.putExtra("snooze", 1);
        intentSnooze.putExtra("idsnooze", mNotificationId);

        // Each PendingIntent gets its own request code, the current time plus 0 to 4.
        // PendingIntents that differ only in extras would otherwise match and share one set of
        // extras. Android 12 and later require a mutability flag on each one.
        PendingIntent pendingIntentEse = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), firstIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piDeleteEse = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, resultDel, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piIntentEse = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 2, resultEse, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piIntentDel = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 3, intentDelete, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piIntentSnooze = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 4, intentSnooze, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action actPerform = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_white_36dp, context.getResources().getString(R.string.perform), piIntentEse).build();
        NotificationCompat.Action actRemove = new NotificationCompat.Action.Builder(R.drawable.ic_remove_circle_white_36dp, context.getResources().getString(R.string.remove), piIntentDel).build();
        NotificationCompat.Action actSnooze = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_snooze_white_36dp, context.getResources().getString(R.string.snooze), piIntentSnooze).build();
        NotificationCompat.Builder myNotificationBuilder = new NotificationCompat.Builder(context, "channel_important")
                .setContentTitle(text)
                .setContentInfo("")
                .setSubText(name)
                .setDeleteIntent(piDeleteEse)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idRisorsa))
                .setContentIntent(pendingIntentEse)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(false)
                .addAction(actPerform)
                .addAction(actRemove)
                .addAction(actSnooze);

        if (isLarge) {

            // The picture comes from the first source the IconaSpesa has: a stored bitmap, then an
            // Iconics icon drawn at 64dp in its color, then a drawable resource id.
            IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(icona);
            Bitmap bmp;
            if (iconaSpesa.getBitmap() != null) {
                bmp = iconaSpesa.getBitmap();
            } else if (iconaSpesa.getIcon() != null) {
                bmp = new IconicsDrawable(getApplicationContext()).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(64).toBitmap();

            } else {
                bmp = BitmapFactory.decodeResource(context.getResources(), iconaSpesa.getResId());
            }
            // Using the width as the border size triples the width. For example, a 64x64 icon
            // becomes 192x192, with the icon in the middle square.
            Bitmap widBmp = addWhiteBorder(bmp, bmp.getWidth());
            myNotificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().setBigContentTitle(textBig).bigPicture(widBmp));
        }

        myNotificationBuilder.setSmallIcon(R.drawable.ic_directions_car_green_24dp);
        myNotificationBuilder.setColor(ContextCompat.getColor(context, R.color.green_700));

        return myNotificationBuilder.build();
    }

    /**
     * Returns a new bitmap that is size pixels larger on every side, filled white, with bmp drawn
     * at offset (size, size) in bmp's own pixel config. The input bitmap is not drawn on.
     */
    private Bitmap addWhiteBorder(Bitmap bmp, int size) {
        int borderWidth = size;
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderWidth * 2, bmp.getHeight() + borderWidth * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp, borderWidth, borderWidth, null);

        return bmpWithBorder;
    }

    /**
     * notifica per avvisare di parking
     * @return -
     */
    private boolean eseguiJobNotificaParking(Data input) {
        context =  MyApplication.getInstance().getAppContext();
        // A missing numNotifica gives -1, and 0 is replaced below by
        // BluetoothReceiver.NOTIFICATION_PARKING_SCADUTO.
        int idNot = input.getInt("numNotifica", -1);

        System.out.println("Notifica parking " + input.getString("tag") + " notifica " + idNot);

        String idBt = "";
        // A tag of the form "notifica_park_<id>" yields the id passed to SqlRif.getParcheggio. A
        // bare "notifica_park" tag looks up with an empty id.
        if (input.getString("tag").startsWith("notifica_park_")) {
             idBt = input.getString("tag").replace("notifica_park_", "");
        }
        DbRif dbRif = new SqlRif().getParcheggio( idBt);
        System.out.println("dbRif " + dbRif.getTabId() + " " + dbRif.getMarca());
        if (dbRif.getMarca() == null) {
            //non dovrebbe succedere
            return false;
        }
        // getMarca is read as "<time>_<delta>". The time is in epoch millis, since it goes to
        // DateUtils.formatDateTime, and delta counts as seconds below. An unparsable time stays 0,
        // and delta is then left at 0 without being parsed.
        if (dbRif.getMarca().contains("_")) {
            String[] dati = dbRif.getMarca().split("_");
            if (dati.length > 1) {
                long tempo = 0;
                try {
                    tempo = Long.parseLong(dati[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                int delta = 0;
                if (tempo > 0) {
                    try {
                        delta = Integer.parseInt(dati[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                String quando = DateUtils.formatDateTime(context, tempo,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_TIME);

                if (idNot == 0) {
                    idNot = BluetoothReceiver.NOTIFICATION_PARKING_SCADUTO;
                }

                final int parkingCar = BluetoothReceiver.PARKING_SCADUTO;

                System.out.println("Notifica " + tempo + " ora " +  System.currentTimeMillis() + " e " + delta + " con " + input.getString("tag"));
                // The reminder is posted before the age check, so the run that cancels the work
                // still shows one last notification.
                TabAdapter.getInstance().showNotification(quando, idNot, parkingCar, idBt);

                // Cancels the unique work named by the tag once now passes the start time plus
                // delta seconds plus a 30-minute margin. For example, a delta of 3600 stops the
                // reminders 5,400,000 ms after the start time.
                if (tempo + delta * 1000 + 1800 * 1000 < System.currentTimeMillis()) {
                    //è troppo vecchia
                    System.out.println("Notifica cancella perchè troppo vecchia " + input.getString("tag"));
                    WorkManager.getInstance(context).cancelUniqueWork(input.getString("tag"));
                }
            }
        }
        // Any record whose marca value is non-null counts as done, even if nothing in it parsed.
        return true;
    }

    /**
     * notifica che ricorda di salvare i dati
     * @return -
     */
    private boolean eseguiJobNotificaSave(Data input) {
        // The context field is still the constructor's here, because this path never replaces it.
        // The notification id is BluetoothReceiver.NOTIFICATION_MAKE_SAVE.
        TabAdapter.getInstance().showNotification(context.getString(R.string.please_save_data),  BluetoothReceiver.NOTIFICATION_MAKE_SAVE, 0, null);
        return false;
    }
}
