/*
 * Each run picks one nation, downloads that nation's public price data into a file under
 * getFilesDir, and then parses the saved copy into the database. Italy fetches two CSV files and
 * skips either one whose first record's first field matches the value stored after the last
 * complete import. France extracts a zip and walks the XML inside it with an XmlPullParser, and
 * Spain walks a JSON array with JsonReader. Before any insert, rebuildTables either recreates both
 * tables or copies favourites, stations and prices into fields and deletes only the current
 * nation's rows. The Italian price pass compares new rows with that copy to build the list
 * showNotification displays, and its failure flag drives reschedule's retry count.
 */
package com.dorvano.myfuellog2.jobservices;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.aa;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.data.AppContext;
import com.dorvano.myfuellog2.data.FuelPrice;
import com.dorvano.myfuellog2.data.FuelTypeIndex;
import com.dorvano.myfuellog2.data.Station;
import com.dorvano.myfuellog2.data.StationStore;
import com.firebase.jobdispatcher.e_2;
import com.firebase.jobdispatcher.g;
import com.firebase.jobdispatcher.n;
import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;
import com.firebase.jobdispatcher.x;
import com.firebase.jobdispatcher.y;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Scheduled job that loads station and fuel price lists for Italy, France or Spain into
 * tabImpianti and tabPrezzi. It posts a notification with the changes and schedules its next run.
 * The work runs on AsyncTask threads and shares state through instance fields; the job stays
 * open until the task ends it with jobFinished.
 */
public class PrezziService extends s{
    /**
     * Replaced with a new builder on every showNotification call, so nothing set for an earlier
     * notification carries over to the next one.
     */
    aa.d_2 notificationBuilder;


    //******************************
    //   DJOB SCHEDULATION
    //******************************
    @Override
    public final boolean a(r job) {

        // Reset on every start and set again below only for a job whose e() equals
        // "aggiorna_prezzi_subito"; while it is true, reschedule returns without queuing anything.
        immediateRun = false;
        // SCHEDULAZIONE LAVORO
        AppContext.getInstance();
        // prefs is assigned here, before any task starts, because the background parsers and
        // reschedule read the field without loading the preferences again.
        prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        // With usa_prezzi off the method returns false at once: nothing is downloaded, no
        // timestamp is stored and no follow-up job is queued.
        boolean usaPrezziRivenditori = prefs.getBoolean("usa_prezzi", false);
        if (!usaPrezziRivenditori)
            return false;

        System.out.println("schedula partito");

        // Time of the last start that passed the throttle below; it reads 0 when never stored, so
        // the very first run always passes.
        long quandoSchedulato = prefs.getLong("quandoSchedulatoPrezzi",0);

        // A start within four minutes (240000 ms) of the last accepted one is dropped. Example:
        // last accepted at 10:00:00 and this one at 10:03:00 gives 10:04:00, which is later than
        // now, so the run stops here; at 10:05:00 it would pass.
        if (quandoSchedulato + 4 * 60 * 1000 > System.currentTimeMillis()) {
            System.out.println("Schedulazione rimandata perchè troppo vicina");
            // A dropped scheduled run asks for a retry in five minutes, still subject to the
            // update_prices_manual check inside reschedule; a dropped manual run queues nothing.
            if (!job.e().equals("aggiorna_prezzi_subito")) {
                reschedule(5);
            }
            return false;
        }

        // Stored only after the throttle has passed, so dropped attempts do not push the
        // four-minute window forward.
        prefs.edit().putLong("quandoSchedulatoPrezzi",System.currentTimeMillis()).apply();

        // The nation comes from the job bundle's "nazione" key first and from the
        // pref_nation_prices preference second; any value other than "fr" or "es", including an
        // empty one, ends up as "it" below.
        nation = "";
        Bundle nazione = job.b();
        if (nazione != null)
            if (nazione.getString("nazione") != null){
                nation = nazione.getString("nazione");
                System.out.println("Nazione presa da bundle "+nation);
            }

        if (nation.equals(""))
            nation = prefs.getString("pref_nation_prices", "");



        // The manual job sets both flags: manualUpdate makes each parser post the in-progress
        // notice and lets showNotification post a result even with no price changes, while
        // immediateRun keeps reschedule from queuing a follow-up.
        if (job.e().equals("aggiorna_prezzi_subito") ){
            manualUpdate = true;
            immediateRun = true;
        }

        System.out.println("Eccolo in principale schedula "+nation);
        // Kept so that onPostExecute of whichever task runs can hand this same job to jobFinished
        // when the work is over.
        lavoro = job;


        // Exactly one of three tasks runs. In the last branch nation is rewritten to "it", so
        // Italian station ids, the deletes in rebuildTables and the next job's extras all use that
        // prefix.
        if (nation.equals("fr")) {
            new FranceDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (nation.equals("es")) {
            new SpainDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            nation = "it";
            new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Operazioni asincrone vuole true, sincrone false
        return true;

    }

    @Override
    public final boolean a() {
        return true;
    }


    /**
     * Runs the French download in the background and, in onPostExecute, records the hour and time
     * of a successful run. Unlike UpdateTask it does not call reschedule.
     */
    final class FranceDownloadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFrench();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is "ok" on success and "" when an exception was caught along the way;
            // only "ok" updates the preferences, while jobFinished is called on every path.
            String scaricato = (String) result;
            if (scaricato != null)
                if (scaricato.equals("ok")) {
                    // Example: a run that finishes successfully at 14:35 stores 14, which
                    // reschedule uses as the next hour unless pref_hour_update_price holds a
                    // parseable number.
                    int quandoSchedulare = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // The hour is written under ora_schedula_prezzi and the older
                    // ora_schedule_prezzi key is removed, because reschedule reads the older key
                    // first and would otherwise keep using its value.
                    prefs.edit().remove("ora_schedule_prezzi").apply();
                    prefs.edit().putInt("ora_schedula_prezzi", quandoSchedulare).apply();
                    prefs.edit().putLong("last_update_prices", System.currentTimeMillis()).apply();
                }
            jobFinished(lavoro, false);
        }

        /**
         * Returns "ok" or "", never null; any exception is printed and the empty string is kept as
         * the result.
         */
        private String fetchFrench() {
            String esito = "";
            try {
                // downloadFrenchZip catches its own exceptions and returns "", so these catch
                // blocks only see what its finally block may throw while closing the network
                // stream.
                esito = downloadFrenchZip("https://donnees.roulez-eco.fr/opendata/instantane");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return esito;
        }
    }

    /**
     * Same shape as FranceDownloadTask, for the Spanish JSON service; it also records the hour on
     * "ok" and does not call reschedule.
     */
    final class SpainDownloadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSpanish();
        }

        @Override
        protected void onPostExecute(Object result) {
            String scaricato = (String) result;
            System.out.println("Fatto = " + scaricato);
            if (scaricato != null)
                if (scaricato.equals("ok")) {
                    int quandoSchedulare = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    prefs.edit().remove("ora_schedule_prezzi").apply();
                    prefs.edit().putInt("ora_schedula_prezzi", quandoSchedulare).apply();

                    prefs.edit().putLong("last_update_prices", System.currentTimeMillis()).apply();
                }
            jobFinished(lavoro, false);
        }

        /**
         * Unlike the French path, an IOException from opening the connection escapes
         * downloadSpanishData and is caught here, leaving the result "".
         */
        private String fetchSpanish() {
            System.out.println("DOWN ES = ");
            String esito = "";
            try {
                esito = downloadSpanishData("https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres/");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return esito;
        }
    }

    /**
     * Looked up again at the end of each showNotification call, just before posting.
     */
    private NotificationManager notificationManager;

    /**
     * Runs the Italian import and, in onPostExecute, uses updatePending and databaseRebuilt to
     * decide which preferences to write, whether to notify and when the next run happens. It is
     * the only task that calls reschedule after finishing.
     */
    final class UpdateTask extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] params) {
            // downloadItalianData always returns null; its outcome is read afterwards from
            // updatePending, databaseRebuilt and lastException.
            return downloadItalianData();
        }

        @Override
        protected void onPostExecute(Object result) {
            // RISCHEDULIAMO SE NECESSARIO
            AppContext.getInstance();
            // Loads the same default preferences a(r) stored in prefs, now from the main thread.
            prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
            // updatePending is false only when downloadItalianData reached its end without an
            // exception, whether or not either file was actually reloaded.
            if (!updatePending) {
                // Only the hour is kept, so reschedule later aims at minute 0 of that hour on the
                // following day.
                int quandoSchedulare = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                prefs.edit().remove("ora_schedule_prezzi").apply();
                prefs.edit().putInt("ora_schedula_prezzi", quandoSchedulare).apply();

                prefs.edit().putLong("last_update_prices", System.currentTimeMillis()).apply();
                System.out.println("On post execute OKOKOKOKOKOKOKO " + quandoSchedulare);
                // A result is posted when tables changed or the user asked; showNotification still
                // drops it when there are no price changes and the run is not manual.
                if (databaseRebuilt || manualUpdate)
                    showNotification(0, lastStationId);
            } else {
                // After a failed run that had already deleted rows, the stored first-record
                // markers are removed so the next run cannot match them and skip the half-loaded
                // files, and the stored hour is forgotten too.
                if (databaseRebuilt) {
                    prefs.edit().remove("ora_schedule_prezzi").apply();
                    prefs.edit().remove("ora_schedula_prezzi").apply();
                    prefs.edit().remove("ult_agg_impianti").apply();
                    prefs.edit().remove("ult_agg_prezzi").apply();
                }
                System.out.println("On post execute non aggiornato  " + databaseRebuilt);
            }

            System.out.println("Ok alla inizio job");

            // The next run is queued only while usa_prezzi is still on; inside reschedule a true
            // updatePending counts this run as a failure.
            if (prefs.getBoolean("usa_prezzi", false)) {
                System.out.println("Ok alla inizio job crea dispatcher");
                reschedule(0);
            }
            // Called after reschedule, so the follow-up job is queued before this one is handed to
            // jobFinished.
            jobFinished(lavoro, false);
        }
    }


    /**
     * Works out a delay in seconds and queues the next run with the nation in its extras. A
     * positive minuti sets the delay outright; zero means the next occurrence of the chosen hour
     * plus up to four random minutes. While updatePending is true the call also advances a stored
     * failure count, which overrides whatever minuti the caller passed.
     */
    private void reschedule(int minuti) {
        System.out.println("Rischedula ----- " + String.valueOf(minuti));
        // Manual runs, the update_prices_manual preference and a disabled usa_prezzi all return
        // here, before the failure counter is touched.
        if (immediateRun)
            return;
        if (prefs.getBoolean("update_prices_manual", false))
            return;
        boolean usaPrezziRivenditori = prefs.getBoolean("usa_prezzi", false);
        if (!usaPrezziRivenditori)
            return;

        // The counter stays 0 unless this run failed, so any successful call writes 0 back and the
        // next failure starts again from 1.
        int quantiErroriInSequenza = 0;
        System.out.println("Errore " + updatePending);
        if (updatePending) {
            // Example: four failures in a row store 1, 2, 3 and 4 and each retries after 5
            // minutes; the fifth reaches 5, which is above 4, so the count resets to 0 and an
            // error notification is posted.
            quantiErroriInSequenza = prefs.getInt("quantiErroriInSequenza", 0) + 1;
            System.out.println("Errore " + updatePending + " quantierr " + quantiErroriInSequenza);
            if (quantiErroriInSequenza > 4) {
                try {
                    com.crashlytics.android.a_2.a(lastException);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After the fifth failure a run that had already rebuilt or truncated tables keeps
                // retrying every 5 minutes; otherwise minuti 0 falls back to the daily hour.
                if (databaseRebuilt)
                    minuti = 5;
                else
                    minuti = 0;
                quantiErroriInSequenza = 0;
                // The token passed for type 2 is the errore_dato string formatted with
                // getting_fuel_prices as its argument; the type 2 branch hands it straight to the
                // builder.
                showNotification(2, AppContext.getInstance().getContext().getString(R.string.errore_dato, AppContext.getInstance().getContext().getString(R.string.getting_fuel_prices)));
            } else {
                // Fewer than five consecutive failures: retry in five minutes, whatever the caller
                // asked for.
                minuti = 5;
            }
        }
        // Written on every call that gets past the early returns, so the count survives from one
        // job run to the next.
        prefs.edit().putInt("quantiErroriInSequenza", quantiErroriInSequenza).apply();


        AppContext.getInstance();
        Context cTemp = AppContext.getContext();
        g copTemp = new g(cTemp);
        e_2 dispatcherTemp = new e_2(copTemp);
        System.out.println("Ok alla inizio job crea dispatcher1");
        int quandoSchedulare = 0;
        // Hour lookup order: the older ora_schedule_prezzi key, then ora_schedula_prezzi,
        // otherwise 0. The default of 9 in each getInt is never used, because each read is guarded
        // by contains.
        if (prefs.contains("ora_schedule_prezzi")) {
            quandoSchedulare = prefs.getInt("ora_schedule_prezzi", 9);
            System.out.println("Schedula alle ore " + String.valueOf(quandoSchedulare));
        } else if (prefs.contains("ora_schedula_prezzi")) {
            quandoSchedulare = prefs.getInt("ora_schedula_prezzi", 9);
            System.out.println("Schedula new alle ore " + String.valueOf(quandoSchedulare));
        }

        // L'ora scelta nelle preferenze è salvata come stringa
        String quandoSchedulareString = prefs.getString("pref_hour_update_price", String.valueOf(quandoSchedulare));
        // A parseable pref_hour_update_price always wins; when that preference is absent its
        // default is the hour found above, which round-trips unchanged. A non-numeric value is
        // printed and the stored hour is kept.
        try{
            quandoSchedulare = Integer.parseInt(quandoSchedulareString);
        } catch (NumberFormatException e){
            e.printStackTrace();
        }
        System.out.println("Schedula corretto alle ore " + String.valueOf(quandoSchedulare));


        // Example: hour 7 and now 09:30 gives a 07:00 today that is already past, so diff =
        // 86400000 − 9000000 = 77400000 ms, about 21.5 hours. Hour 11 at 09:30 gives about 5400 s.
        // A target equal to now falls into the else branch and waits a full day.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        long currenttime = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, quandoSchedulare);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long scheduletime = cal.getTimeInMillis();
        long diff;
        if (scheduletime > currenttime)
            diff = scheduletime - currenttime;
        else
            diff = (AlarmManager.INTERVAL_DAY) - (currenttime - scheduletime);
        // diff / 1000 is already long integer division, so Math.round changes nothing and the cast
        // keeps whole seconds.
        int diffint = (int) (Math.round(diff / 1000));


        // Adds 0, 60, 120, 180 or 240 seconds, so daily starts are spread over a few minutes.
        diffint += new Random().nextInt(5)*60;

        // Any positive minuti discards both the daily computation and the random offset; 5 becomes
        // exactly 300 seconds.
        if (minuti > 0) {
            diffint = minuti * 60;
        }

        // The "nazione" key is the one a(r) reads from the bundle returned by job.b(), and a(r)
        // prefers it over pref_nation_prices.
        Bundle extras = new Bundle();
        extras.putString("nazione", nation);
        System.out.println("Diffint " + String.valueOf(diffint));
        n.a_2 jobBuilder = dispatcherTemp.a().a(PrezziService.class);
        jobBuilder.b = extras;
        // Passes a 60-second span starting at diffint; for example diffint 300 gives 300 and 360.
        jobBuilder.d = y.a(diffint, diffint + 60);
        // This value is not "aggiorna_prezzi_subito", the string a(r) compares e() with to
        // recognise a manual run.
        jobBuilder.c = "aggiorna_prezzi";
        jobBuilder.i = false;
        jobBuilder.e = 2;
        jobBuilder.h = true;
        jobBuilder.f = new int[]{2};
        jobBuilder.g = x.a;

        // The two extra a(...) calls are made only when update_prices_wifi or
        // update_prices_charging is on.
        if (prefs.getBoolean("update_prices_wifi",false)){
            jobBuilder.a(1);
        }

        if (prefs.getBoolean("update_prices_charging",false)){
            jobBuilder.a(4);
        }

        n myJob = jobBuilder.j();

        // Only Error is caught around the final call; it is printed and the method returns
        // normally.
        try {
            dispatcherTemp.a(myJob);
        } catch (Error e){
            com.crashlytics.android.a_2.a(e);
            e.printStackTrace();
        }
    }

    // NOTIFICA TIPO 0 SOLO INFORMATIVA
    // NOTIFICA TIPO 1 AGGORNAMENTO IN CORSO
    // NOTIFICA TIPO 2 ERRORE
    private void showNotification(int tipoNotifica, String token) {
        // unchangedPrices is appended to priceChanges first, so rows that moved by at most 0.001
        // are listed after the real changes and also count toward the non-empty test below. The
        // append happens on every call, so a second call in the same run adds those rows again.
        if (unchangedPrices != null && priceChanges != null)
            priceChanges.addAll(unchangedPrices);

        // notify_fuel_price defaults to true; turning it off silences all three types, errors
        // included.
        if (!prefs.getBoolean("notify_fuel_price", true))
            return;

        // An informational notice with nothing to list is dropped unless the run was manual. Only
        // the Italian price pass adds to priceChanges, so the French and Spanish type 0 notice
        // appears only on manual runs.
        if ( tipoNotifica == 0 && !manualUpdate)
            if (priceChanges == null || priceChanges.size() <= 0) {
                return;
            }


        AppContext.getInstance();
        // Every type is built on the channel_low_priority channel.
        notificationBuilder = new aa.d_2(AppContext.getContext(), "channel_low_priority");
        // Type 1 is the in-progress notice, which each parser posts just before rebuildTables when
        // manualUpdate is set.
        if (tipoNotifica == 1) {
            notificationBuilder.e("");
            notificationBuilder.a(android.R.drawable.stat_sys_download);
            notificationBuilder.a(AppContext.getInstance().getContext().getString(R.string.getting_fuel_prices));
        } else if (tipoNotifica == 2) {
            notificationBuilder.a(android.R.drawable.stat_notify_error);
            notificationBuilder.a(token);
        } else {
            // Type 0 opens MainActivity with the extra id "vai_prezzi". The request code is the
            // clock cast to int, so successive notices get distinct PendingIntents.
            notificationBuilder.a(R.drawable.ic_new_price_hilight);
            notificationBuilder.a(AppContext.getInstance().getContext().getString(R.string.fuel_prices_updated));
            notificationBuilder.b(AppContext.getInstance().getContext().getString(R.string.fuel_prices_explanation));
            AppContext.getInstance();
            Context mContext = AppContext.getContext();
            Intent resultIntent = new Intent(mContext, MainActivity.class);
            // NEW_TASK is required to start an activity from a context that is not an Activity,
            // and CLEAR_TOP brings an existing MainActivity forward instead of stacking another
            // copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("id", "vai_prezzi");
            AppContext.getInstance();
            PendingIntent resultPendingIntent = PendingIntent.getActivity(AppContext.getContext(), (int) System.currentTimeMillis(), resultIntent, 0);
            notificationBuilder.e = resultPendingIntent;
        }
        notificationBuilder.a(true);
        // This section runs for any type once priceChanges is non-empty, so a manual or error
        // notice can carry the list too. The sign of priceTrend picks the small icon: up when more
        // rises than drops were counted, down for the reverse, unchanged when they balance.
        if (priceChanges != null)
            if (priceChanges.size() > 0) {
                notificationBuilder.b(AppContext.getInstance().getContext().getString(R.string.fuel_prices_explanation));
                if (priceTrend > 0) {
                    notificationBuilder.a(R.drawable.prices_up_small);
                    notificationBuilder.a(false);
                } else if (priceTrend < 0) {
                    notificationBuilder.a(R.drawable.prices_down_small);
                    notificationBuilder.a(false);
                } else
                    notificationBuilder.a(R.drawable.prices_unchanged_small);
                RemoteViews remoteViews;

                try {
                    // The RemoteViews package is MainActivity.namespace when set, otherwise this
                    // application's package; if building the view throws, remoteViews is null and
                    // the notice goes out without the custom layout.
                    String mNamespace = MainActivity.namespace;
                    if (mNamespace != null) {
                        remoteViews = new RemoteViews(mNamespace, R.layout.price_notification);
                    } else {
                        mNamespace = getApplication().getPackageName();
                        remoteViews = new RemoteViews(mNamespace, R.layout.price_notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    remoteViews = null;
                }

                if (remoteViews != null) {
                    // i indexes the entries and only 0 to 6 are used, each with its own view ids,
                    // so entries after the seventh are ignored. ultimoImpianto holds the previous
                    // entry's station and righe counts the lines filled.
                    int i = 0;
                    int righe = 0;
                    String ultimoImpianto = "";
                    for (PriceChange pr : priceChanges) {
                        // The first entry always fills a station line and a price line, so righe
                        // is 2 after it.
                        if (i == 0) {
                            ultimoImpianto = pr.stationId;
                            remoteViews.setTextViewText(
                                    R.id.notification_gas_station_ffs,
                                    pr.stationName
                            );
                            remoteViews.setTextViewText(
                                    R.id.notification_gas_brand_ffs,
                                    pr.brand
                            );
                            righe++;
                            // Exact double comparison: a row from unchangedPrices whose prices
                            // differ by up to 0.001 still gets the arrow form; only identical
                            // prices use the single-price form. %.3f with the default locale may
                            // print a decimal comma.
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ffs,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ffs, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ffs, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ffs,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ffs, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        else if (i == 1) {
                            // An entry for the same station as the one before hides
                            // notification_butt_2 and adds no station line, but its price still
                            // fills this slot; the later slots follow the same rule with their own
                            // views.
                            if (ultimoImpianto.equals(pr.stationId)) {
                                remoteViews.setViewVisibility(R.id.notification_butt_2, View.GONE);
                            } else {
                                ultimoImpianto = pr.stationId;
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_station_ssf,
                                        pr.stationName
                                );
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_brand_ssf,
                                        pr.brand
                                );
                                righe++;
                            }
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ssf,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ssf, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ssf, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ssf,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ssf, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        else if (i == 2) {
                            // Same rule as the second slot, with notification_butt_3 and the sff
                            // views.
                            if (ultimoImpianto.equals(pr.stationId)) {
                                remoteViews.setViewVisibility(R.id.notification_butt_3, View.GONE);
                            } else {
                                ultimoImpianto = pr.stationId;
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_station_sff,
                                        pr.stationName
                                );
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_brand_sff,
                                        pr.brand
                                );
                                righe++;
                            }
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_sff,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_sff, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_sff, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_sff,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_sff, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        else if (i == 3) {
                            // Same rule, with notification_butt_4 and the sfs views.
                            if (ultimoImpianto.equals(pr.stationId)) {
                                remoteViews.setViewVisibility(R.id.notification_butt_4, View.GONE);
                            } else {
                                ultimoImpianto = pr.stationId;
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_station_sfs,
                                        pr.stationName
                                );
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_brand_sfs,
                                        pr.brand
                                );
                                righe++;
                            }
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_sfs,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_sfs, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_sfs, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_sfs,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_sfs, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        else if (i == 4) {
                            // Same rule, with notification_butt_5 and the ll views.
                            if (ultimoImpianto.equals(pr.stationId)) {
                                remoteViews.setViewVisibility(R.id.notification_butt_5, View.GONE);
                            } else {
                                ultimoImpianto = pr.stationId;
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_station_ll,
                                        pr.stationName
                                );
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_brand_ll,
                                        pr.brand
                                );
                                righe++;
                            }
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ll,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ll, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ll, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ll,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ll, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        else if (i == 5) {
                            // Same rule, with notification_butt_6 and the ls views.
                            if (ultimoImpianto.equals(pr.stationId)) {
                                remoteViews.setViewVisibility(R.id.notification_butt_6, View.GONE);
                            } else {
                                ultimoImpianto = pr.stationId;
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_station_ls,
                                        pr.stationName
                                );
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_brand_ls,
                                        pr.brand
                                );
                                righe++;
                            }
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ls,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ls, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ls, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_ls,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_ls, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        else if (i == 6) {
                            // Same rule, with notification_butt_7 and the lf views; this is the
                            // last slot filled.
                            if (ultimoImpianto.equals(pr.stationId)) {
                                remoteViews.setViewVisibility(R.id.notification_butt_7, View.GONE);
                            } else {
                                ultimoImpianto = pr.stationId;
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_station_lf,
                                        pr.stationName
                                );
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_brand_lf,
                                        pr.brand
                                );
                                righe++;
                            }
                            if (pr.newPrice != pr.oldPrice) {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_lf,
                                        String.format(Locale.getDefault(), "%s %.3f -> %.3f", pr.fuelType, pr.oldPrice, pr.newPrice)
                                );
                                if (pr.oldPrice < pr.newPrice)
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_lf, R.drawable.prices_up);
                                else
                                    remoteViews.setImageViewResource(R.id.notification_gas_prices_image_lf, R.drawable.prices_down);
                            } else {
                                remoteViews.setTextViewText(
                                        R.id.notification_gas_prices_lf,
                                        String.format(Locale.getDefault(), "%s %.3f", pr.fuelType, pr.newPrice)
                                );
                                remoteViews.setImageViewResource(R.id.notification_gas_prices_image_lf, R.drawable.prices_unchanged_small);
                            }
                            righe++;
                        }
                        i++;
                    }
                    // Example: a single entry leaves righe at 2 and only E is set; any second
                    // entry adds a price line and, for a new station, a station line, giving 3 or
                    // 4, and then both E and F receive the same view.
                    if (righe > 2) {
                        System.out.println("Queste non righe OKOKOKO " + String.valueOf(righe));
                        notificationBuilder.E = remoteViews;
                        notificationBuilder.F = remoteViews;
                    } else {
                        System.out.println("Queste non righe NONONON " + String.valueOf(righe));
                        notificationBuilder.E = remoteViews;
                    }
                    notificationBuilder.a(new aa.e_2());
                }

            }
        AppContext.getInstance();
        notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationId is fixed at 13522, so every notice of any type replaces the one posted
        // before it.
        notificationManager.notify(notificationId, notificationBuilder.b());
    }


    // FRANCIA

    private String downloadFrenchZip(String url) throws XmlPullParserException, IOException {
        Xml.newPullParser();
        InputStream stream = null;
        // The network stream is closed in finally on every path. "ok" is returned whenever no
        // exception was caught, including when saveFrenchZip reports false, which only prints a
        // line.
        try {
            stream = openUrlStream(url);
            if (saveFrenchZip(stream)) {
                openSavedFrenchZip();
            } else {
                System.out.println("Senza permission?");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return "ok";
    }

    // Given a string representation of a URL, sets up a connection and gets an input stream.
    private static InputStream openUrlStream(String urlString) throws IOException {
        // Up to four connect attempts run back to back with no pause, each with 15-second connect
        // and read timeouts. contaGiri starts at 1 and becomes 2, 3, 4 and 5 on four failures;
        // only values below 5 set errore, so the loop stops after the fourth. getInputStream then
        // runs on the last connection, and any IOException it throws goes to the caller.
        URL url = new URL(urlString);
        InputStream iStream = null;
        boolean errore = true;
        int contaGiri = 1;
        while (errore) {
            errore = false;
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            // The Connection: close header asks the server not to keep the socket open after the
            // response.
            conn.addRequestProperty("Connection", "close");
            conn.setDoInput(true);
            try {
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                contaGiri++;
                if (contaGiri < 5)
                    errore = true;
            }
            if (!errore) {
                iStream = conn.getInputStream();
            }
        }
        return iStream;

    }

    /**
     * Opens the saved zip and passes it to parseFrenchZip, which closes it through its
     * ZipInputStream. If the file is missing nothing is parsed and null is returned;
     * downloadFrenchZip ignores the returned stream.
     */
    private InputStream openSavedFrenchZip() {
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();

        File file = new File(root, "prices_fr.zip");
        if (!root.exists())
            root.mkdirs();

        // Read text from file
        FileInputStream f = null;
        try {
            if (file.exists()) {
                f = new FileInputStream(file);
                parseFrenchZip(f);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Copies the whole response into prices_fr.zip in 1 KB chunks. Returns false when the file
     * cannot be opened or a read or write fails; the input stream is left for the caller to close.
     */
    private static boolean saveFrenchZip(InputStream iStream) {
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();
        File file = new File(root, "prices_fr.zip");


        try {
            if (file.exists())
            {
                file.createNewFile();
            }

            // FileOutputStream truncates an existing file, so a shorter download never leaves old
            // bytes at the end of the archive.
            FileOutputStream output = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = iStream.read(buffer)) > 0)
            {
                output.write(buffer, 0, read);
            }
            output.close();
            return true;

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * One line of the price notification. stationName and brand are the two labels, fuelType holds
     * the fuel's name text rather than the numeric code, and the two prices feed the arrow form.
     * The Italian pass puts the station address into brand.
     */
    final class PriceChange {
        String stationId;
        String stationName;
        String brand;
        String fuelType;
        double oldPrice;
        double newPrice;
    }

    /**
     * The previous reported row, so consecutive rows with the same stationId_fuel key and equal
     * price produce one PriceChange. Example: self and served rows of it123_Benzina both at 1.799
     * yield a single entry.
     */
    private String lastFuelKey = "";
    private double lastPrice = 0.0;

    /**
     * priceChanges collects rows that moved by more than 0.001 and unchangedPrices the rest;
     * showNotification merges the second into the first.
     */
    private ArrayList<PriceChange> priceChanges = new ArrayList<>();
    private ArrayList<PriceChange> unchangedPrices = new ArrayList<>();

    /**
     * Net count of rises minus drops over every reported row, including moves within 0.001; only
     * its sign is used. Example: 3 rises and 5 drops give −2 and the down icon.
     */
    private int priceTrend = 0;

    /**
     * First field of the first record of the station and price CSVs; they are stored as
     * ult_agg_impianti and ult_agg_prezzi after a complete pass and compared with the file on the
     * next run.
     */
    String lastStationId = "";
    String lastPriceId = "";

    /**
     * Set once this nation's rows have been deleted or the tables recreated, and never set back to
     * false; UpdateTask and reschedule use it to notify, clear the stored markers or keep 5-minute
     * retries.
     */
    boolean databaseRebuilt = false;

    // Resta true finché l'aggiornamento dei dati italiani non è completato
    boolean updatePending = false;

    /**
     * Chooses between recreating both tables and a per-nation refresh by reading the declared type
     * of tabImpianti.id_impianto. A VARCHAR column keeps the schema: favourites, stations, prices
     * and fuel types are copied into fields and only rows whose id starts with the nation prefix
     * are deleted. Any other type drops and recreates both tables, removing every nation's data.
     * The French parser calls it before beginTransaction, the Spanish and Italian ones after.
     */
    private void rebuildTables() {
        // Prima passata, verifica struttura database
        databaseRebuilt = true;
        boolean daCreare = true;

        // Legge il tipo della colonna id_impianto per capire se la struttura è già aggiornata
        Cursor cursor = AppContext.getInstance().getDatabase().rawQuery("PRAGMA table_info(tabImpianti)",null);
        try {
            int cid = cursor.getColumnIndexOrThrow("name");
            int tid = cursor.getColumnIndexOrThrow("type");
            cursor.getColumnIndexOrThrow("notnull");
            cursor.getColumnIndexOrThrow("dflt_value");
            while (cursor.moveToNext()) {
                String colName = cursor.getString(cid);
                String tType = cursor.getString(tid);

                if (colName.equals("id_impianto")) {
                    System.out.println("Questo impianto " + tType);
                    if (!tType.equals("VARCHAR")){
                        daCreare = true;
                    } else {
                        // Allora non rebuildia
                        daCreare = false;
                    }
                }

            }
        } finally {
            cursor.close();
        }

        if (!daCreare) {
            // saves existing data
            StationStore ss = new StationStore();
            // existingStationIds decides which newly inserted stations get favorite = 1, so
            // favourites survive the delete and reinsert; previousPrices and stationsById are what
            // the Italian price comparison reads.
            existingStationIds = ss.getFavoriteIds();
            stationsById = ss.getStations();
            previousPrices = ss.getPrices();
            FuelTypeIndex fti = new FuelTypeIndex();
            fuelTypeIds = fti.getFuelTypes();

            // but still truncates it
            String naz = nation;
            System.out.println("Cancella nazione "+naz);
            // LIKE with the nation and a trailing % removes, for "fr", every id that begins with
            // "fr", matching how each parser prefixes ids with nation.
            ss.db.execSQL("delete from tabImpianti where id_impianto like ?", new Object[]{naz + "%"});
            ss.db.execSQL("delete from tabPrezzi where id_impianto like ?", new Object[]{naz + "%"});
            return;
        }

        // First loading
        try {
            // Each drop is wrapped so that a missing table only prints the SQLException and
            // creation goes on.
            AppContext.getInstance().getDatabase().execSQL("drop table tabImpianti");
        } catch (SQLException e) {e.printStackTrace();}

        try {
            AppContext.getInstance().getDatabase().execSQL("drop table tabPrezzi");
        } catch (SQLException e) {e.printStackTrace();}


        // id_impianto is the VARCHAR primary key the check above looks for on later runs; the
        // cos/sin columns hold trigonometry of the coordinates that every parser computes before
        // inserting.
        AppContext.getInstance().getDatabase().execSQL("create table tabImpianti (" +
                "id_impianto VARCHAR PRIMARY KEY," +
                "impianto VARCHAR," +
                "marca VARCHAR," +
                "tipo VARCHAR," +
                "nome VARCHAR," +
                "indirizzo VARCHAR," +
                "comune VARCHAR," +
                "provincia VARCHAR," +
                "latitudine DOUBLE," +
                "longitudine DOUBLE," +
                "cos_lat DOUBLE," +
                "sin_lat DOUBLE," +
                "cos_lng DOUBLE," +
                "sin_lng DOUBLE," +
                "preferito INTEGER," +
                "varie VARCHAR" +
                ");");
        // tabPrezzi has no primary key, so nothing in the schema rejects duplicate rows; the
        // nation-prefix delete before each load is what keeps a reload from doubling them.
        AppContext.getInstance().getDatabase().execSQL("create table tabPrezzi (" +
                "id_impianto VARCHAR," +
                "carburante VARCHAR," +
                "tipo_carburante INTEGER," +
                "prezzo DOUBLE," +
                "is_self INTEGER," +
                "data_aggiornamento INTEGER" +
                ");");
        // INDICI
        AppContext.getInstance().getDatabase().execSQL(
                "create index tabImpianti_IDX1 ON tabImpianti (id_impianto);"
        );
        AppContext.getInstance().getDatabase().execSQL(
                "create index tabPrezzi_IDX1 ON tabPrezzi (id_impianto);"
        );
    }

    // ECCO FUNZIONE FRANCESE
    private String parseFrenchZip(InputStream mStream) {
        // Prima estrae l'archivio su file, poi analizza il file estratto
        BufferedInputStream bis = null;
        // Extraction writes every entry into getFilesDir under its own name, but only the name of
        // the last entry written is kept and that file is parsed. An IOException during extraction
        // returns "0" before any table is touched; openSavedFrenchZip does not use the return
        // value.
        ZipInputStream zis = null;
        String nomeFile = "";

        try {
            bis = new BufferedInputStream(mStream);
            zis = new ZipInputStream(bis);
            ZipEntry ze;
            byte buffer[] = new byte[1024];
            while ((ze = zis.getNextEntry()) != null)
            {
                AppContext.getInstance();
                File filesDir = AppContext.getContext().getFilesDir();
                // Entries whose canonical path falls outside getFilesDir, such as a name starting
                // with "../", are closed and skipped without writing.
                if (!isInsideDir(filesDir, new File(filesDir, ze.getName()))) {
                    zis.closeEntry();
                    continue;
                }
                // The entry name is used as given; if it contains a directory that does not exist,
                // FileOutputStream throws and extraction ends with "0".
                nomeFile = ze.getName();

                String fileName = filesDir + File.separator+nomeFile;
                FileOutputStream fout = new FileOutputStream(fileName);
                int bytesRead;
                while ((bytesRead = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, bytesRead);
                }
                fout.close();
                zis.closeEntry();
            }
            // Closing the ZipInputStream also closes the BufferedInputStream and the file stream
            // beneath it.
            zis.close();

        } catch (IOException e) {
            e.printStackTrace();
            return "0";
        }

        // Analizza il file estratto
        InputStream f = null;

        try {
            AppContext.getInstance();
            String fileName = AppContext.getContext().getFilesDir() + File.separator+nomeFile;
            // The extracted file is opened afresh because the zip stream was closed above.
            f = new FileInputStream(fileName);
            // Instantiate the parser
            XmlPullParser parser = Xml.newPullParser();
            try {
                // A null encoding in setInput lets the parser detect the encoding from the XML
                // itself.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(f, null);

                // Moves to the root start tag, which parseStationList's require on pdv_liste
                // expects to be current.
                parser.nextTag();


                // The XML is opened and its root reached before rebuildTables, so a file that
                // cannot be opened or has no root never reaches the table deletion.
                if (manualUpdate)
                    showNotification(1,"");

                rebuildTables();

                AppContext.getInstance();
                AppContext.getInstance().beginTransaction();

                new StationStore();


                // endTransaction sits in finally, so the transaction is closed even when parsing
                // throws; a NumberFormatException from a price value then travels up to
                // downloadFrenchZip's catch.
                try {
                    parseStationList(parser);
                } finally {
                    AppContext.getInstance().endTransaction();
                }
                AppContext.getInstance();

                // Posted after the tables are filled; with an empty priceChanges it appears only
                // for a manual run.
                showNotification(0,"");
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // last_update_prices is set here and again by FranceDownloadTask.onPostExecute on
                // "ok".
                prefs.edit().putLong("last_update_prices", System.currentTimeMillis()).apply();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * Compares canonical paths with a trailing separator, so for a dir /data/files the file
     * /data/files2/x is rejected while /data/files/x is accepted; getCanonicalPath resolves "."
     * and ".." first.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // We don't use namespaces
    private static final String NAMESPACE = null;

    /**
     * Iterates the children of the pdv_liste root. Each pdv start tag has its attributes read into
     * a fresh Station and is then consumed by parseStation up to its own end tag; any other child
     * is skipped whole, so the END_TAG that stops the loop is the root's.
     */
    private void parseStationList(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "pdv_liste");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("pdv")) {
                // Starts by looking for the entry tag
                Station station = new Station();
                // Strings start empty and coordinates at 0 so that the validity test in
                // parseStation can compare them.
                station.id = "";
                station.installation = "";
                station.brand = "";
                station.extra = "";
                station.latitude = 0.0;
                station.longitude = 0.0;
                String attrName;
                String attrValue;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attrName = parser.getAttributeName(i);
                    attrValue = parser.getAttributeValue(i);
                    // Ids get the nation prefix: attribute 12345 with nation "fr" becomes fr12345.
                    if (attrName.equals("id"))
                        station.id = nation + attrValue;
                    if (attrName.equals("latitude")) {
                        double latI = 0;
                        try {
                            // A value that fails to parse leaves latI at 0, which also fails the
                            // test below, so the id is cleared either way.
                            latI = Double.parseDouble(attrValue);
                        } catch (NumberFormatException e) {
                            System.out.println("Arrenzione lat/lng errate1 " + station.installation);
                            station.id = "";
                        }
                        // A latitude below 100 before scaling clears the id, and so does any
                        // negative value. The clearing holds only if the id attribute was read
                        // earlier, since a later id attribute sets it again.
                        if (latI < 100) {
                            System.out.println("Arrenzione lat/lng errate2 " + station.installation);
                            station.id = "";
                        }
                        // Coordinates arrive as integers scaled by 100000: "4620100" becomes
                        // 46.201.
                        latI = latI / 100000;
                        station.latitude = latI;
                    }
                    if (attrName.equals("longitude")) {
                        double lngI = 0;
                        try {
                            lngI = Double.parseDouble(attrValue);
                        } catch (NumberFormatException e) {
                            System.out.println("Arrenzione lat/lng errate3 " + station.installation);
                            station.id = "";
                        }

                        // Longitude has no lower bound test, so negative values pass; a parse
                        // failure clears the id and leaves 0, which parseStation rejects.
                        lngI = lngI / 100000;
                        station.longitude = lngI;
                    }
                    // cp is stored in province, so French stations keep their postal code in that
                    // column.
                    if (attrName.equals("cp"))
                        station.province = attrValue;
                    // pop "A" gives type Autostradale and name Autoroute, any other value Altro
                    // and Route; with no pop attribute both fields stay as new Station() leaves
                    // them.
                    if (attrName.equals("pop"))
                        if (attrValue.equals("A")) {
                            station.type = "Autostradale";
                            station.name = "Autoroute";
                        } else {
                            station.type = "Altro";
                            station.name = "Route";
                        }
                }

                parseStation(parser, station);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads one pdv element. The station row is written at the first prix child, so address and
     * city are stored only when their elements come before it. A station with an empty id or a
     * zero coordinate is not written and its id is cleared, which also stops all of its prices.
     */
    private void parseStation(XmlPullParser parser, Station station) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "pdv");
        int primaVolta = 0;

        SimpleDateFormat dictFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.FRANCE);
        StationStore stationStore = new StationStore();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("adresse"))
                station.address = readText(parser);
            else if (name.equals("ville"))
                station.city = readText(parser);
            else if (name.equals("prix")) {
                // Example: latitude 0, or an id cleared in parseStationList, leaves the id empty
                // here, and fp.stationId copies that empty id so the check below skips the price.
                if (station.id.equals("") || station.latitude == 0 || station.longitude == 0) {
                    station.id = "";
                } else {
                    // primaVolta makes the insert happen once per station even when it has several
                    // prix children.
                    if (primaVolta ==0) {
                        // Sines and cosines of the coordinates in radians go into the sin/cos
                        // columns; latitude 45° gives sinLat and cosLat both about 0.7071.
                        double tempLat = Math.toRadians(station.latitude);
                        double sinLat = Math.sin(tempLat);
                        double cosLat = Math.cos(tempLat);
                        double tempLng = Math.toRadians(station.longitude);
                        double sinLng = Math.sin(tempLng);
                        double cosLng = Math.cos(tempLng);
                        station.favorite = 0;
                        station.sinLat = sinLat;
                        station.cosLat = cosLat;
                        station.sinLng = sinLng;
                        station.cosLng = cosLng;

                        // favorite becomes 1 when the id was in the favourites copied by
                        // rebuildTables.
                        if (existingStationIds.containsKey(station.id))
                            station.favorite = 1;
                        // Inserted before the first price, so every price row written for this
                        // station follows its station row.
                        stationStore.insertStation(station);

                    }

                }

                // A price is built even for a rejected station; its empty stationId is what keeps
                // it out of the table.
                FuelPrice fp = new FuelPrice();
                fp.stationId = station.id;
                primaVolta = 1;

                String attrName;
                String attrValue;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attrName = parser.getAttributeName(i);
                    attrValue = parser.getAttributeValue(i);
                    if (attrName.equals("nom"))
                        fp.fuel = attrValue;
                    // French fuel ids map onto the numeric fuelType codes: 1 to 2; 2, 5 and 6 to
                    // 1; 3 to 3; 4 to 4. Any other id leaves the FuelPrice default. Codes 1 and 2
                    // are those the Italian parser gives names containing benzina and gasolio.
                    if (attrName.equals("id")) {
                        if (attrValue.equals("1"))
                            fp.fuelType = 2;
                        if (attrValue.equals("2") || attrValue.equals("6") || attrValue.equals("5"))
                            fp.fuelType = 1;
                        if (attrValue.equals("3"))
                            fp.fuelType = 3;
                        if (attrValue.equals("4"))
                            fp.fuelType = 4;
                    }
                    // valeur is parsed without a catch, so a malformed value throws
                    // NumberFormatException out of the whole parse.
                    if (attrName.equals("valeur"))
                        fp.price = Double.parseDouble(attrValue);
                    // maj is read as "yyyy-MM-dd HH:mm:ss" in Locale.FRANCE; a date in any other
                    // form stores 0 as the update time.
                    if (attrName.equals("maj")) {
                        try {
                            Date date = dictFormat.parse(attrValue);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            fp.updated = cal.getTimeInMillis();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            fp.updated = 0;
                        }
                    }
                }
                // Only prices with a station id and a positive value are inserted; a zero or
                // missing valeur is dropped.
                if (!fp.stationId.equals("") && fp.price > 0)
                    stationStore.insertPrice(fp);
                // prix carries its data in attributes, so nextTag moves onto its end tag;
                // otherwise the next() in the loop would read that end tag and end the station
                // early.
                parser.nextTag();
            } else if (name.equals("services")) {
                // The services children are skipped one by one, ending on the services end tag.
                skipServices(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Same effect as skipElement on a services tag, with require first checking that the current
     * tag is services.
     */
    private static void skipServices(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "services");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            skipElement(parser);
        }
    }

    // For the tags title and summary, extracts their text values.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns the text of a simple element and leaves the parser on its end tag; for an empty
        // element next() already returns END_TAG, so "" comes back with the parser on that end
        // tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Example: on <a><b/></a> depth goes 1, then 2 at <b>, 1 at </b> and 0 at </a>, so the parser
     * ends on the end tag of the element it started on.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * The connection is opened outside the try, so a failure to connect is thrown to fetchSpanish;
     * errors during save or parse, runtime ones included, return "". The stream is closed on every
     * path after opening.
     */
    private String downloadSpanishData(String url) throws IOException {
        InputStream stream = openUrlStream(url);
        try {
            if (saveSpanishJson(stream)) {
                openSavedSpanishJson();
            } else {
                System.out.println("Senza permission?");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return "ok";
    }


    /**
     * Same copy as saveFrenchZip, into prices_es.json.
     */
    private static boolean saveSpanishJson(InputStream iStream) {
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();
        File file = new File(root, "prices_es.json");

        try {
            if (file.exists())
            {
                file.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = iStream.read(buffer)) > 0)
            {
                output.write(buffer, 0, read);
            }
            output.close();
            return true;

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Parses the saved JSON if the file exists; parseSpanishJson closes the stream itself, and
     * downloadSpanishData ignores the returned one.
     */
    private InputStream openSavedSpanishJson() {
        System.out.println("ReadForm SD ");
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();

        File file = new File(root, "prices_es.json");
        if (!root.exists())
            root.mkdirs();

        // Read text from file
        FileInputStream f = null;
        try {
            if (file.exists()) {
                f = new FileInputStream(file);
                parseSpanishJson(f);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Order here is transaction, progress notice, rebuildTables, parse, close, endTransaction,
     * then the completion notice, so the deletion and all inserts sit in one transaction. An
     * IOException while reading is printed and the method still closes, ends the transaction and
     * notifies.
     */
    private void parseSpanishJson(FileInputStream f){
        AppContext.getInstance();
        AppContext.getInstance().beginTransaction();

        if (manualUpdate)
            showNotification(1, "");


        rebuildTables();

        try {
            // Decoded as UTF-8, which the accented keys matched in parseSpanishStations, such as
            // Dirección, depend on.
            JsonReader reader = new JsonReader(new InputStreamReader(f, "UTF-8"));
            // Lenient mode accepts JSON forms that strict parsing rejects.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                // Only array values under the top object reach parseSpanishStations; every other
                // token goes through skipValue.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    System.out.println("================== principale");
                    parseSpanishStations(reader);
                    System.out.println("================== end principale");
                } else {
                    System.out.println("Attenzione skippa " + reader.peek());
                    reader.skipValue();
                }
            }
            reader.endObject();
            // stationCount is a field and is never reset, so the logged total accumulates over
            // calls on the same instance.
            System.out.println("Numero distributori: " + stationCount);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppContext.getInstance().endTransaction();
        AppContext.getInstance();



        // last_update_prices is written here and again by SpainDownloadTask on "ok".
        prefs.edit().putLong("last_update_prices", System.currentTimeMillis()).apply();
        showNotification(0, "");
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    }

    /**
     * Downloads into name.temp and then renames it to the target, which is deleted first; true
     * only once the temp file was saved. If the download fails the target stays deleted, so
     * openLocalFile returns null for it. A failure to connect is thrown; other exceptions return
     * false.
     */
    private static boolean downloadCsvFile(String urlString, String csvFileName) throws IOException {
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();
        System.out.println("FileFile " + root.getAbsolutePath());
        File file = new File(root, csvFileName);
        System.out.println("FileFil1 " + file.getAbsolutePath() + " " + file.exists());
        file.delete(); // viene ricreato dal file temporaneo

        InputStream stream = openUrlStream(urlString);
        try {

            if (saveCsvFile(stream, csvFileName+".temp")) {
                // rinominiamo quindi il temp nel nome bello
                File filed = new File(root, csvFileName);
                File fileTemp = new File(root, csvFileName + ".temp");
                fileTemp.renameTo(filed);
                return true;
            } else {
                System.out.println("Senza permission?");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return false;
    }


    /**
     * Same streaming copy as the French and Spanish savers, with the file name supplied by the
     * caller.
     */
    private static boolean saveCsvFile(InputStream iStream, String csvFileName)
    {
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();
        File file = new File(root, csvFileName);


        try {

            if (file.exists())
            {
                file.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;

            while ((read = iStream.read(buffer)) > 0)
                output.write(buffer, 0, read);

            output.close();
            return true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns an open stream on the named file in getFilesDir, or null when the file does not
     * exist; the caller closes it.
     */
    private static InputStream openLocalFile(String filename) {
        System.out.println("ReadForm SD ");
        AppContext.getInstance();
        File root = AppContext.getContext().getFilesDir();

        File file = new File(root, filename);
        if (!root.exists())
            root.mkdirs();

        // Read text from file
        FileInputStream f = null;
        try {
            if (file.exists()) {
                f = new FileInputStream(file);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Always "it", "fr" or "es" after a(r); it prefixes every station id, drives the LIKE deletes
     * and is written into the next job's extras.
     */
    String nation = "";
    /**
     * Both flags are set only for the aggiorna_prezzi_subito job in a(r).
     */
    private boolean manualUpdate = false;
    private boolean immediateRun = false;

    /**
     * Set in a(r) and again in UpdateTask.onPostExecute; the parsers and reschedule read it from
     * background threads.
     */
    SharedPreferences prefs;
    /**
     * The exception that stopped downloadItalianData; reschedule passes it on after the fifth
     * failure in a row.
     */
    private Exception lastException;
    private r lavoro;

    private int notificationId = 13522;

    /**
     * Filled by rebuildTables, and for prices, stations and fuel types also by the Italian price
     * pass: favourite ids, stations and prices keyed by text, and the fuel type codes eligible for
     * comparison.
     */
    private HashMap<String, Integer> existingStationIds = new HashMap<>();
    private HashMap<String, Station> stationsById = new HashMap<>();
    private HashMap<String, Double> previousPrices = new HashMap<>();
    private HashMap<Integer, Integer> fuelTypeIds = new HashMap<>();

    private String lastMessage = "";

    /**
     * Two phases: stations from impianti_italia.csv, then prices from prezzi_italia.csv, each
     * inside transactions. Each phase compares its file's first record with the stored marker and
     * stops at once on a match, so an unchanged file is not reloaded. updatePending turns false
     * only after both phases; any exception leaves it true and is kept in lastException.
     */
    private List<String[]> downloadItalianData() {
        updatePending = true;

        lastStationId = "";
        lastPriceId = "";
        String lastStationUpdate = prefs.getString("ult_agg_impianti","");
        String lastPriceUpdate = prefs.getString("ult_agg_prezzi","");

        try {
            StationStore ss = new StationStore();

            com.h.c_2 stationsReader;
            BufferedReader br;
            boolean datab = false;
            InputStream iStream = null;
            // The price file is fetched only after the station file succeeded; when either fails,
            // iStream stays null, building the reader throws, and the run ends in the catch below
            // with updatePending still true.
            if (downloadCsvFile("https://www.sviluppoeconomico.gov.it/images/exportCSV/anagrafica_impianti_attivi.csv", "impianti_italia.csv")) {
                if (downloadCsvFile("https://www.sviluppoeconomico.gov.it/images/exportCSV/prezzo_alle_8.csv", "prezzi_italia.csv")) {
                    iStream = openLocalFile("impianti_italia.csv");
                    datab = true;
                }

            }

            br = new BufferedReader(new InputStreamReader(iStream));
            String[] recordValues;
            stationsReader = new com.h.c_2(br, ';', '\0');

            boolean notRebuiltYet = true;
            int conta = 0;
            AppContext.getInstance();
            System.out.println("Aggiorno schedule Ok messo WAL");
            // The first batch transaction is open before the first record, so rebuildTables runs
            // inside it.
            AppContext.getInstance().beginTransaction();
            while ((recordValues = stationsReader.a()) != null) {
                // Only the first record is checked against the marker. On a mismatch the notice,
                // rebuildTables and marker removal happen once, and the stored marker is cleared
                // so that a run failing before the end cannot leave it pointing at a half-loaded
                // file.
                if (notRebuiltYet) {
                    lastStationId = recordValues[0];
                    System.out.println("Ecco il primo " + lastStationId);
                    if (lastStationId.equals(lastStationUpdate)) {
                        System.out.println("Gia aggiornati impianti");
                        break;
                    }
                    if (manualUpdate)
                        showNotification(1,"");
                    notRebuiltYet = false;
                    rebuildTables();

                    prefs.edit().remove("ult_agg_impianti").apply();
                    // Blanking lastPriceUpdate forces the price file to load too, since
                    // rebuildTables has just deleted this nation's prices.
                    lastPriceUpdate = "";
                    // conta starts at −1000, so the first commit point comes after 2001 inserted
                    // stations and later ones every 1001.
                    conta = -1000;
                }

                // Rows need at least ten fields; coordinates sit in fields 8 and 9, and a row
                // whose coordinates do not parse is logged and skipped.
                if (recordValues.length > 9) {
                    try {
                        double lat = Double.parseDouble(recordValues[8]);
                        double lng = Double.parseDouble(recordValues[9]);

                        double latInRad = Math.toRadians(lat);
                        double sinLat = Math.sin(latInRad);
                        double cosLat = Math.cos(Math.toRadians(lat));

                        double lngInRad = Math.toRadians(lng);
                        double sinLng = Math.sin(lngInRad);
                        double cosLng = Math.cos(Math.toRadians(lng));
                        Station s = new Station();
                        // Field order: 0 id, prefixed so that "12345" becomes "it12345", then 1
                        // installation, 2 brand, 3 type, 4 name, 5 address, 6 city, 7 province.
                        s.id = nation + recordValues[0];
                        s.installation = recordValues[1];
                        s.favorite = 0;
                        s.sinLat = sinLat;
                        s.cosLat = cosLat;
                        s.sinLng = sinLng;
                        s.cosLng = cosLng;
                        s.latitude = lat;
                        s.longitude = lng;
                        s.province = recordValues[7];
                        s.city = recordValues[6];
                        s.address = recordValues[5];
                        s.name = recordValues[4];
                        s.type = recordValues[3];
                        s.brand = recordValues[2];

                        s.extra = "";

                        if (existingStationIds.containsKey(s.id))
                            s.favorite = 1;
                        ss.insertStation(s);
                        conta++;
                        // endTransaction followed by beginTransaction splits the load into batches
                        // instead of one transaction for the whole file.
                        if (conta > 1000) {
                            AppContext.getInstance().endTransaction();
                            AppContext.getInstance().beginTransaction();
                            System.out.println("Aggiorno distributori 1000");
                            conta = 0;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("Con " + recordValues[0] + " e '" + recordValues[8] + "'");
                    }
                }
            }
            // A break on a matching marker also lands here, so an unchanged file is closed as
            // well.
            try {
                br.close();
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The marker is stored only when the station file was loaded, after the loop has gone
            // through every row.
            if (!notRebuiltYet)
                prefs.edit().putString("ult_agg_impianti",lastStationId).apply();
            // Closes the last station batch and opens the first transaction of the price phase.
            AppContext.getInstance().endTransaction();
            AppContext.getInstance().beginTransaction();
            System.out.println("Registrati OK");

            SimpleDateFormat sdf;
            // Dates in the price file are "dd/MM/yyyy HH:mm:ss" in Locale.ITALY; one Calendar is
            // reused for every row.
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.ITALY);
            Calendar calendar = Calendar.getInstance();

            boolean notDeletedYet1 = true;
            if (datab) {
                iStream = openLocalFile("prezzi_italia.csv");
            }
            br = new BufferedReader(new InputStreamReader(iStream));

            stationsReader = new com.h.c_2(br, ';', '\0');
            conta = 0;

            while ((recordValues = stationsReader.a()) != null) {
                if (notDeletedYet1) {
                    lastPriceId = recordValues[0];
                    // A match with the stored price marker skips the price file.
                    if (lastPriceId.equals(lastPriceUpdate)) {
                        System.out.println("Gia aggiornati prezzi");
                        break;
                    }
                    notDeletedYet1 = false;
                    // Only the price file changed: snapshot and delete this nation's prices first.
                    if (notRebuiltYet) {
                        // databaseRebuilt is set here too, so a later failure makes onPostExecute
                        // clear the stored markers.
                        databaseRebuilt = true;
                        previousPrices = ss.getPrices();
                        stationsById = ss.getStations();
                        fuelTypeIds = new FuelTypeIndex().getFuelTypes();
                        ss.db.execSQL("delete from tabPrezzi where id_impianto like ?", new Object[]{nation + "%"});
                    }
                    // As in the station phase, no stale price marker remains while the file is
                    // being loaded.
                    prefs.edit().remove("ult_agg_prezzi").apply();
                    // Same −1000 start for the price batches.
                    conta = -1000;
                }

                // Price rows need at least five fields: 0 station id, 1 fuel name, 2 price, 3 self
                // flag, 4 date. A number that fails to parse skips the row silently; a bad date is
                // printed and skipped.
                if (recordValues.length > 4) {
                    try {
                        FuelPrice f = new FuelPrice();
                        f.stationId = nation+recordValues[0];
                        f.fuel = recordValues[1];
                        f.price  = Double.parseDouble(recordValues[2]);
                        f.isSelf = Integer.parseInt(recordValues[3]);
                        calendar.setTime(sdf.parse(recordValues[4]));
                        f.updated = calendar.getTimeInMillis();

                        // Codes come from the lower-cased name, tested in this order: benzina 1,
                        // gasolio or diesel 2, gpl 4, metano 5, then names containing super or
                        // equal to v-power 1, anything else 0. Example: "Blue Diesel" gives 2 and
                        // "Super" gives 1.
                        if (f.fuel.toLowerCase().contains("benzina"))
                            f.fuelType = 1;
                        else if (f.fuel.toLowerCase().contains("gasolio")||f.fuel.toLowerCase().contains("diesel"))
                            f.fuelType = 2;
                        else if (f.fuel.toLowerCase().contains("gpl"))
                            f.fuelType = 4;
                        else if (f.fuel.toLowerCase().contains("metano"))
                            f.fuelType = 5;
                        else if (f.fuel.toLowerCase().contains("super")||f.fuel.toLowerCase().equals("v-power"))
                            f.fuelType = 1;
                        else
                            f.fuelType = 0;
                        // Rows priced under 0.002 are dropped, and codes 1 and 2 under 0.500 too;
                        // dropped rows neither insert nor count toward a batch.
                        if (f.price < 0.002)
                            continue;
                        if ((f.fuelType == 1||f.fuelType == 2)&&f.price<0.500)
                            continue;

                        // The row is inserted before any comparison. The comparison runs only for
                        // fuel types in fuelTypeIds and only when previousPrices has the key, so a
                        // first load or a new station creates no PriceChange.
                        ss.insertPrice(f);

                        // Confronto con prezzi esistenti letti prima e con impianti
                        if (fuelTypeIds.containsKey(f.fuelType)) {
                            try {
                                // The lookup key includes the self flag, e.g. it12345_Benzina_1,
                                // so self and served prices are compared separately;
                                // previousPrices must be keyed the same way.
                                String fuelAndStation =
                                        f.stationId +
                                                "_" +
                                                f.fuel +
                                                "_" +
                                                f.isSelf;
                                // fuelKey drops the self flag, so consecutive self and served rows
                                // with the same price are reported once.
                                String fuelKey =
                                        f.stationId +
                                                "_" +
                                                f.fuel;
                                if (previousPrices.containsKey(fuelAndStation)) {
                                    double oldPrice = previousPrices.get(fuelAndStation);
                                    // stationsById supplies the labels; a station missing from it
                                    // gets no entry.
                                    if (stationsById.containsKey(f.stationId))
                                        if (!lastFuelKey.equals(fuelKey) || lastPrice != f.price) {
                                            // Controllo automatico quando carburante diverso o prezzo
                                            // diverso
                                            PriceChange pC = new PriceChange();
                                            // The first label prefers the brand and falls back to
                                            // the station name when the brand is empty; the
                                            // address goes into pC.brand as the second label.
                                            if (!stationsById.get(f.stationId).brand.equals(""))
                                                pC.stationName = stationsById.get(f.stationId).brand;
                                            else
                                                pC.stationName = stationsById.get(f.stationId).name;
                                            pC.stationId = f.stationId;
                                            pC.brand = stationsById.get(f.stationId).address;
                                            pC.fuelType = f.fuel;
                                            pC.oldPrice = oldPrice;
                                            pC.newPrice = f.price;
                                            // Every strict difference moves priceTrend, including
                                            // ones too small to count as a change below.
                                            if (f.price < oldPrice)
                                                priceTrend--;
                                            else if (f.price > oldPrice)
                                                priceTrend++;
                                            // Example: 1.799 to 1.759 moves by 0.04 and goes to
                                            // priceChanges; 1.8000 to 1.8005 moves by 0.0005 and
                                            // goes to unchangedPrices.
                                            if (Math.abs(oldPrice - f.price) > 0.001) {
                                                priceChanges.add(pC);
                                            }else {
                                                unchangedPrices.add(pC);
                                            }
                                            // Updated only when an entry was made, so a run of
                                            // identical rows stays collapsed into the first.
                                            lastFuelKey = fuelKey;
                                            lastPrice = f.price;
                                        }
                                }
                            }catch (NumberFormatException ignored){}
                        }

                        conta++;
                        if (conta > 1000) {
                            AppContext.getInstance().endTransaction();
                            AppContext.getInstance().beginTransaction();
                            System.out.println("Aggiorno carburanti 1000");
                            conta = 0;
                        }
                    } catch (NumberFormatException ignored) {

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                br.close();
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            System.out.println("Registrati OK1");

            // Closes the last price batch; updatePending turns false only after this point.
            AppContext.getInstance().endTransaction();
            AppContext.getInstance();
            System.out.println("Aggiorno schedula OK tolto WAL");
            updatePending = false;

            // The price marker is stored only when the price file was loaded.
            if (!notDeletedYet1)
                prefs.edit().putString("ult_agg_prezzi",lastPriceId).apply();
            return null;
        } catch (Exception e) {
            // Any exception in either phase ends the import here with updatePending still true,
            // and is kept for reschedule.
            e.printStackTrace();
            lastException = e;
        }
        AppContext.getInstance();
        return null;
    }

    /**
     * Counts station objects seen in the Spanish JSON; it is only logged.
     */
    private int stationCount = 0;

    /**
     * Walks the array of station objects. Each object's name/value pairs fill a Station and a list
     * of FuelPrice; after the object ends, the station and then its prices are inserted if an
     * IDEESS value was seen. Coordinates and prices use a decimal comma that is turned into a
     * point before parsing.
     */
    private void parseSpanishStations(JsonReader reader){
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.END_ARRAY)
                    break;
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    try {
                        reader.beginObject();
                        stationCount++;
                        Station station = new Station();
                        station.id = "";
                        List<FuelPrice> fuelPrices = new ArrayList<>();
                        String name = "";
                        String price = "";
                        while (reader.hasNext()) {
                            // Tokens are handled one at a time: a NAME sets the key and empties
                            // the value, a STRING sets the value and NULL makes it null. The
                            // mapping block runs only on a non-empty value and then empties it, so
                            // each value is applied once.
                            if (reader.peek() == JsonToken.END_OBJECT) {
                                break;
                            } else if (reader.peek() == JsonToken.NAME) {
                                name = reader.nextName();
                                price = "";
                            } else if (reader.peek() == JsonToken.STRING) {
                                price = reader.nextString();
                            } else if (reader.peek() == JsonToken.NULL) {
                                reader.nextNull();
                                price = null;
                            }
                            if (price != null && !price.equals("")) {


                                // C.P. sets installation to "" without storing its value;
                                // Localidad and Provincia both write province, so whichever comes
                                // later in the object wins.
                                if (name.equals("C.P.")) {
                                    station.installation = "";
                                } else if (name.equals("Dirección")) {
                                    station.address = price;
                                } else if (name.equals("Horario")) {
                                    // ignorato
                                } else if (name.equals("Latitud")) {
                                    // Example: "40,416775" becomes 40.416775.
                                    station.latitude = Double.parseDouble(price.replace(",", "."));
                                } else if (name.equals("Localidad")) {
                                    station.province = price;
                                } else if (name.equals("Longitud (WGS84)")) {
                                    // Longitude is read from the key with the WGS84 suffix, parsed
                                    // the same way.
                                    station.longitude = Double.parseDouble(price.replace(",", "."));
                                } else if (name.equals("Margen")) {
                                    // ignorato
                                } else if (name.equals("Municipio")) {
                                    station.city = price;
                                } else if (name.equals("Precio Biodiesel")) {
                                    // Each price key maps to a fixed fuelType: Biodiesel and the
                                    // Gasoleo keys 2, Bioetanol 3, both natural gas keys 5, the
                                    // liquefied petroleum gas key 4, the Gasolina keys 1. Every
                                    // Spanish price gets isSelf 0.
                                    if (!price.equals("")) {
                                        // The fuel label is the key without "Precio ", so "Precio
                                        // Gasoleo A" becomes "Gasoleo A".
                                        String fuelName = name.replace("Precio ", "");
                                        // Example: "1,459" becomes 1.459.
                                        double fP = Double.parseDouble(price.replace(",", "."));
                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 2;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Bioetanol")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 3;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gas Natural Comprimido")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        // Compressed and liquefied natural gas share code 5 and
                                        // differ only in their fuel label.
                                        f.fuelType = 5;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gas Natural Licuado")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 5;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gases licuados del petróleo")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 4;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gasoleo A")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 2;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gasoleo B")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 2;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gasolina 95 Protección")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 1;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Gasolina  98")) {
                                    // The key is matched with two spaces between Gasolina and 98.
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 1;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Precio Nuevo Gasoleo A")) {
                                    if (!price.equals("")) {
                                        String fuelName = name.replace("Precio ", "");
                                        double fP = Double.parseDouble(price.replace(",", "."));

                                        FuelPrice f = new FuelPrice();
                                        f.price = fP;
                                        f.fuelType = 2;
                                        f.fuel = fuelName;
                                        f.isSelf = 0;
                                        fuelPrices.add(f);
                                    }
                                } else if (name.equals("Provincia")) {
                                    station.province = price;
                                } else if (name.equals("Remisión")) {
                                    // Remisión goes to name, Rótulo to brand and Tipo Venta to
                                    // type.
                                    station.name = price;
                                } else if (name.equals("Rótulo")) {
                                    station.brand = price;
                                } else if (name.equals("Tipo Venta")) {
                                    station.type = price;
                                } else
                                if (name.equals("% BioEtanol") || name.equals("% Éster metílico")) {

                                } else if (name.equals("IDEESS")) {
                                    // IDEESS gives the id with the nation prefix, so "1234"
                                    // becomes "es1234"; without it the whole object is discarded.
                                    station.id = nation + price;
                                } else if (name.equals("IDMunicipio") || name.equals("IDProvincia")) {
                                    // ignorati
                                } else if (name.equals("IDCCAA")) {
                                    // ignorato
                                }
                                price = "";
                            }
                        }
                        StationStore stationStore;
                        stationStore = new StationStore();
                        int primaVolta = 0;
                        // primaVolta here only flags a missing id; unlike the French parser, zero
                        // coordinates are not rejected.
                        if (station.id.equals("")) {
                            primaVolta = 1;
                        }
                        if (primaVolta ==0) {
                            double tempLat = Math.toRadians(station.latitude);
                            double sinLat = Math.sin(tempLat);
                            double cosLat = Math.cos(tempLat);
                            double tempLng = Math.toRadians(station.longitude);
                            double sinLng = Math.sin(tempLng);
                            double cosLng = Math.cos(tempLng);
                            station.favorite = 0;
                            station.sinLat = sinLat;
                            station.cosLat = cosLat;
                            station.sinLng = sinLng;
                            station.cosLng = cosLng;

                            if (existingStationIds.containsKey(station.id))
                                station.favorite = 1;

                            // Prices are inserted only after their station and take its final id,
                            // since price keys may come before IDEESS in the object.
                            stationStore.insertStation(station);

                            for (FuelPrice fp : fuelPrices) {
                                fp.stationId = station.id;
                                // No per-price time is read from the JSON, so each price takes the
                                // moment of insertion.
                                fp.updated = System.currentTimeMillis();
                                stationStore.insertPrice(fp);
                            }

                        }

                        // endObject consumes the closing brace the inner loop stopped on.
                        reader.endObject();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Consumes the closing bracket; an IOException anywhere in the array is printed and
            // ends the walk.
            reader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
