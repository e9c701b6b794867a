/*
 * A WorkManager job that scans maintenance reminders, posts one notification per vehicle whose
 * reminders fall due soon by date or by distance, and then runs SqlTipoSpesa.ricaricheAutomatiche.
 * doWork first drops reminders whose getNonPrimaDi time lies in the future. It then builds a map
 * from vehicle id to a comma-joined list of due icons. On a second pass over the reminders, the
 * first one of each vehicle that passes the due test becomes a notification through
 * getNotification, and the map entry is blanked so that later reminders of that vehicle are
 * skipped. The lead window comes from the preferences noti_no_days_advance (days, default 7) and
 * noti_distance_advance (distance, default 1000).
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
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
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.DeleteNotificationActivity;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class NotificationWorker extends Worker {
    /**
     * Set from the constructor, then overwritten with the application context each time
     * getNotification runs.
     */
    private Context context;
    /**
     * Formats the due date in medium style for the default locale when a reminder shows its date
     * rather than a distance.
     */
    private DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    /**
     * Last request code handed out. It is static, so all worker instances in the process share it
     * under the class lock of prossimoCodice.
     */
    private static long ultimaRichiesta = 0;

    public NotificationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        context = appContext;
    }

    /**
     * Returns a base that is at least the current time and at least 5 above the previous base, so
     * the codes base to base+4 never overlap between calls. For example, two calls in the same
     * millisecond T give T and T+5. The int cast keeps only the low 32 bits.
     */
    private static synchronized int prossimoCodice() {
        ultimaRichiesta = Math.max(System.currentTimeMillis(), ultimaRichiesta + 5);
        return (int) ultimaRichiesta;
    }

    @Override
    public Result doWork() {

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        ArrayList<DbManutenzione> lista = new SqlManutenzione().getAllPromemoria(null);
        ArrayList<DbManutenzione> deVer = new ArrayList<>();
        for (DbManutenzione dbManutenzione : lista) {
            // A reminder is kept when getNonPrimaDi gives null or a time not after now; a value
            // one hour ahead skips it on this run.
            Long noti = SqlManutenzione.getNonPrimaDi(dbManutenzione.getVarie());
            if (noti != null && noti > System.currentTimeMillis()) {
                continue;
            }
            deVer.add(dbManutenzione);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Vehicle id mapped to the comma-separated icon names of its due reminders. An empty
        // string later marks a vehicle already notified in this run.
        HashMap<String, String> tipiDaFare = new HashMap<>(4);

        String trenta = sp.getString("noti_no_days_advance", "7");
        String chilometri = sp.getString("noti_distance_advance", "1000");
        // Used when the preference is not a valid integer; the same fallback applies to the day
        // count below.
        int kms = 1000;
        try {
            kms = Integer.parseInt(chilometri);
        } catch (NumberFormatException ignored) {

        }
        int trentasei = 7;
        try {
            trentasei = Integer.parseInt(trenta);
        } catch (NumberFormatException ignored) {

        }

        for (DbManutenzione dbManutenzione : deVer) {
            cal.setTimeInMillis(dbManutenzione.getProssimoData());
            DbMezzo car1 = new SqlMezzo().getMezzo(dbManutenzione.getMezzoId());
            // Due by date if getGiorniDiff counts fewer than trentasei days from now to
            // getProssimoData. Otherwise it is due by distance if getProssimoKM is positive and
            // within kms of the odometer: with odometer 50000 and kms 1000, a target of 50800 is
            // due but 51200 is not.
            if (SqlManutenzione.getGiorniDiff(new Date(), cal.getTime()) < trentasei) {
                String icone;
                // Appends this reminder's icon to any already collected for the same vehicle,
                // keeping the order of the list.
                if (tipiDaFare.containsKey(dbManutenzione.getMezzoId())) {
                    icone = tipiDaFare.get(dbManutenzione.getMezzoId()) +
                            "," + dbManutenzione.getIcona();
                } else {
                    icone = dbManutenzione.getIcona();
                }
                tipiDaFare.put(dbManutenzione.getMezzoId(), icone);

            } else {

                if (dbManutenzione.getProssimoKM() > 0 &&
                        dbManutenzione.getProssimoKM() <= car1.getOdoAttuale()+kms) {
                    String icone;
                    if (tipiDaFare.containsKey(dbManutenzione.getMezzoId())) {
                        icone = tipiDaFare.get(dbManutenzione.getMezzoId()) +
                                "," + dbManutenzione.getIcona();
                    } else {
                        icone = dbManutenzione.getIcona();
                    }
                    tipiDaFare.put(dbManutenzione.getMezzoId(), icone);
                }
            }
        }

        for (DbManutenzione dbManutenzione : deVer) {
            // Skips vehicles with nothing due and vehicles whose entry was blanked after their
            // notification was posted earlier in this loop.
            if (tipiDaFare.containsKey(dbManutenzione.getMezzoId()) &&
                    !Objects.equals(tipiDaFare.get(dbManutenzione.getMezzoId()), "")) {
                String carId = dbManutenzione.getMezzoId();

                // The same number serves as the notification id and as the snooze extra, so a new
                // notification for a vehicle replaces its previous one.
                int idCar = TabAdapter.getNumberFromId(carId,657);
                DbMezzo car = new SqlMezzo().getMezzo(carId);
                new SqlTipoSpesa().prendiDescrizioniTipiSpesa(carId);
                String nomeLogo = "auto";
                String carName;
                if (car != null && car.getMarcaVeicolo() != null) {
                    // The brand value, with the .png pattern removed, is looked up as a drawable
                    // name; an empty result falls back to "auto".
                    nomeLogo = car.getMarcaVeicolo().replaceAll(".png", "");
                    if (nomeLogo.equals("")) nomeLogo = "auto";
                    carName = car.getNome();
                } else {
                    carName = context.getResources().getString(R.string.nomeauto);
                }
                // getIdentifier returns 0 when no drawable has that name.
                int resId = context.getResources().getIdentifier
                        (nomeLogo, "drawable", context.getPackageName());
                cal.setTimeInMillis(dbManutenzione.getProssimoData());
                // Repeats the due test of the first loop, with car checked for null, so only a
                // reminder that itself qualifies triggers its vehicle's notification.
                if (SqlManutenzione.getGiorniDiff(new Date(), cal.getTime()) < trentasei ||
                        (car != null
                                && dbManutenzione.getProssimoKM() > 0 &&
                                dbManutenzione.getProssimoKM() <=
                                        car.getOdoAttuale()+kms)) {
                    String icona = dbManutenzione.getIcona();
                    String icone = tipiDaFare.get(dbManutenzione.getMezzoId());
                    String intervento = "";
                    // description of the first expense only, used as the expanded title
                    String primoIntervento = "";
                    // Each icon in the vehicle's list becomes a description. When DBAdapter has no
                    // usable text for it, this reminder's getIntervento is used instead.
                    String[] listaIcone = icone.split(",");
                    int count = 0;
                    for (String iconaTemp : listaIcone) {
                        iconaTemp = iconaTemp.replaceAll(".png", "");
                        String text = DBAdapter.getInstance().getDescrizioneSpesa(iconaTemp);
                        if (text == null || text.equals("null") || text.equals(""))
                            text = dbManutenzione.getIntervento();
                        if (count == 0) {
                            // First entry only: if a distance target is set and already reached,
                            // the text says how far past it the vehicle is, otherwise it shows the
                            // due date. Target 50000 with odometer 50300 gives 300; when
                            // getUnitaDistanza is 2 that is divided by 60 and rounded, giving 5.
                            if (dbManutenzione.getProssimoKM() != 0 &&
                                    dbManutenzione.getProssimoKM() <= car.getOdoAttuale()) {
                                int temp = Math.abs(dbManutenzione.getProssimoKM() - car.getOdoAttuale());
                                if (car.getUnitaDistanza() == 2) {
                                    temp = (int) Math.round(temp / 60d);
                                }
                                String valueString = String.format(Locale.getDefault(), "%d", temp);
                                primoIntervento = text + " " +
                                    DBAdapter.getInstance().getContext().getString(R.string.time_ago,
                                            (valueString + " " +
                                            TabAdapter.getInstance().getStrChilometri(car)));
                            } else {
                                primoIntervento = text + " " + sdf.format(cal.getTime());
                            }
                            intervento = primoIntervento;
                        } else {
                            // Entries after the first add only their description, with no date or
                            // distance.
                            intervento += ", " + text;
                        }
                        ++count;
                    }
                    // The joined list becomes the content title and primoIntervento the expanded
                    // title. icona, this reminder's own icon, supplies the big picture.
                    Notification noti = getNotification
                            (carName, true, resId,
                                    intervento, primoIntervento,
                                    dbManutenzione.getTabId(),
                                    icona, idCar);
                    notificationManager.notify(idCar, noti);
                    // Blanking the entry makes the check above skip every further reminder of this
                    // vehicle.
                    tipiDaFare.put(dbManutenzione.getMezzoId(), "");
                }
            }
        }

        // Runs on every execution, whether or not any notification was posted.
        new SqlTipoSpesa().ricaricheAutomatiche();

        return Result.success();
    }

    /**
     * Builds a notification whose tap opens MainActivity, whose dismissal goes to
     * DeleteNotificationActivity, and which has perform, remove and snooze actions. Every intent
     * carries id as the "id" extra; iddue goes into the snooze intent as "idsnooze". When summ is
     * true, the expense icon for icona1 is added as a big picture framed in white.
     */
    public Notification getNotification(String carName, boolean summ,
                                        int resId, String intervento, String action,
                                        String id, String icona1, int iddue) {

        // Replaces the stored context with the one from MyApplication before any intent or
        // resource is built.
        context = MyApplication.getInstance().getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id",id);

        // Swiping the notification away goes to DeleteNotificationActivity with del=1, while the
        // remove action sends the same extras to MainActivity.
        Intent deleteIntent = new Intent(context, DeleteNotificationActivity.class);
        deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        deleteIntent.putExtra("id",id);
        deleteIntent.putExtra("del",1);

        Intent executeDoneIntent = new Intent(context, MainActivity.class);
        executeDoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        executeDoneIntent.putExtra("id", id);
        executeDoneIntent.putExtra("esegui",1);

        Intent deleteAllIntent = new Intent(context, MainActivity.class);
        deleteAllIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        deleteAllIntent.putExtra("id", id);
        deleteAllIntent.putExtra("del",1);

        Intent snoozeIntent = new Intent(context, MainActivity.class);
        snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        snoozeIntent.putExtra("id", id);
        snoozeIntent.putExtra("snooze",1);
        snoozeIntent.putExtra("idsnooze",iddue);

        // Extras do not make PendingIntents distinct, so each one gets its own request code,
        // offset 0 to 4 from a base that advances by at least 5 per notification. Without this,
        // the MainActivity intents would collapse into one.
        int base = prossimoCodice();
        PendingIntent pendingcancelIntent = PendingIntent.getActivity(context, base,
                intent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingdeleteIntent = PendingIntent.getActivity(context, base+1,
                deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingexecuteIntent = PendingIntent.getActivity(context, base+2,
                executeDoneIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingdeleteallIntent = PendingIntent.getActivity(context, base+3,
                deleteAllIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingSnoozeIntent = PendingIntent.getActivity(context, base+4,
                snoozeIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action act1 = new NotificationCompat.Action.Builder
                (R.drawable.ic_check_circle_white_36dp,
                        context.getResources().getString(R.string.perform), pendingexecuteIntent).build();
        NotificationCompat.Action act2 = new NotificationCompat.Action.Builder
                (R.drawable.ic_remove_circle_white_36dp,
                        context.getResources().getString(R.string.remove), pendingdeleteallIntent).build();
        NotificationCompat.Action act3 = new NotificationCompat.Action.Builder
                (R.drawable.ic_alarm_snooze_white_36dp,
                        context.getResources().getString(R.string.snooze), pendingSnoozeIntent).build();

        // Posted on channel "channel_important". setOnlyAlertOnce stops a replacement with the
        // same id from alerting again, and setAutoCancel(false) keeps the notification after it is
        // tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat
                .Builder(context, "channel_important")
                .setContentTitle(intervento)
                .setContentInfo("")
                .setSubText(carName)
                .setDeleteIntent(pendingdeleteIntent)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId))
                .setContentIntent(pendingcancelIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(false)
                .addAction(act1)
                .addAction(act2)
                .addAction(act3);
        if (summ) {
            Bitmap image_bitmap;
            // The picture is taken from the first that applies: the stored bitmap, then the
            // Iconics icon drawn at 64dp in its colour, then the resource id. R.drawable.altro is
            // used if the result is still null.
            IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(icona1);
            if (iconaSpesa.getBitmap() != null) {
                image_bitmap = iconaSpesa.getBitmap();
            } else {
                if (iconaSpesa.getIcon() != null) {
                    image_bitmap = new IconicsDrawable(getApplicationContext()).
                            icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).
                            sizeDp(64).toBitmap();

                } else {
                    image_bitmap = BitmapFactory.decodeResource(context.getResources(),
                            iconaSpesa.getResId());
                }
            }
            if (image_bitmap == null) {
                image_bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.altro);
            }

            // The border equals the image width, so a 64x64 bitmap becomes 192x192 with the image
            // centred.
            image_bitmap = addWhiteBorder(image_bitmap,image_bitmap.getWidth());

            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setBigContentTitle(action)
                    .bigPicture(image_bitmap));
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_directions_car_green_24dp);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.green_700));
        return notificationBuilder.build();
    }
    /**
     * Returns a new bitmap padded by borderSize on every side, filled white, with bmp drawn at the
     * offset; bmp itself is left unchanged.
     */
    private Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }
}
