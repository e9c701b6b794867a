/*
 * Drives the currency settings screen under Robolectric and checks what it writes to the default
 * SharedPreferences, the notification it posts and the ValuteWorker that refreshes the rates. Each
 * test starts from Host.throughIntroWithCar and opens the screen through apriVoce. feed writes a
 * cached rates file into external temp storage before the code under test reads it, so its
 * publication time decides whether those rates count as current. notifica and lavora let a test
 * read the posted notification and run the worker synchronously, outside WorkManager.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.jobservices.ValuteWorker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** The currencies of CurrencyManagementActivity and their daily rates. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyManagementActivityTest {

    /** The floatrates.com feed as AggiornaValute caches it, published at the given time. */
    private static void feed(Context c, long quando) throws IOException {
        // Locale.US and GMT keep day and month names and the zone text fixed, whatever locale and
        // zone the test machine uses.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String pub = "<pubDate>" + f.format(new Date(quando)) + "</pubDate>";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<channel>\n<title>XML Daily Foreign Exchange Rates for Euro (EUR)</title>\n<baseCurrency>EUR</baseCurrency>\n" + pub + "\n");
        // Feed order fixes the JSON indexes checked later: JPY is third, so index 2, and its value
        // carries a thousands separator that must come back as 1130.5.
        String[][] tassi = {{"USD", "1.1"}, {"GBP", "0.85"}, {"JPY", "1,130.5"}};
        for (String[] t : tassi)
            x.append("<item>\n<title>1 EUR = ").append(t[1]).append(' ').append(t[0]).append("</title>\n").append(pub)
                    .append("\n<baseCurrency>EUR</baseCurrency>\n<targetCurrency>").append(t[0]).append("</targetCurrency>\n<exchangeRate>")
                    .append(t[1]).append("</exchangeRate>\n<inverseRate>0.9</inverseRate>\n</item>\n");
        x.append("</channel>\n");
        File dir = new File(c.getExternalFilesDir(null), "temp");
        dir.mkdirs();
        // The folder and file name must be the ones the rates code reads; the third test relies on
        // an old file here being treated as stale.
        try (FileWriter w = new FileWriter(new File(dir, "exchange_rates_float.xml"))) {
            w.write(x.toString());
        }
    }

    /**
     * Returns the notification posted under id 14673, or null when none was posted, which the
     * third test asserts after a failed download.
     */
    private static Notification notifica() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(14673);
    }

    /**
     * Builds WorkerParameters by hand: a random id, empty input, no tags, run attempt 0 and a
     * direct executor, so doWork runs on the calling thread and returns its Result without being
     * scheduled.
     */
    private static ListenableWorker.Result lavora() {
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new ValuteWorker(RuntimeEnvironment.getApplication(), p).doWork();
    }

    @Test
    public void twoCurrenciesAreSavedAndTodaysRatesNotified() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // Stamped now, the cached feed counts as today's, so the rates can be stored without a
        // download.
        feed(main, System.currentTimeMillis());
        CurrencyManagementActivity c = apriVoce(main, CurrencyManagementActivity.class);
        ((Spinner) c.findViewById(R.id.spin_home_currency)).setSelection(1);
        // Lets the spinner's selection callback run before the list is touched; selection 1 turns
        // out to be EUR, as the assert below shows.
        Host.idle();
        ListView l = c.findViewById(R.id.listView);
        // Positions 0 and 1 pick the first two list entries, which the asserts expect in
        // currency_1 and currency_2 as USD and GBP.
        l.performItemClick(null, 0, 0);
        l.performItemClick(null, 1, 1);
        ((SwitchCompat) c.findViewById(R.id.button_use_currency)).setChecked(true);
        shadowOf(c).clickMenuItem(R.id.save);
        Host.idle();

        assertTrue(c.isFinishing());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("EUR", sp.getString("homeCurrency", ""));
        assertEquals("USD", sp.getString("currency_1", ""));
        assertEquals("GBP", sp.getString("currency_2", ""));
        assertEquals("y", sp.getString("useCurrency", ""));
        // One JSON object per feed item, so three entries.
        JSONArray tassi = new JSONArray(sp.getString("valuteRates", "[]"));
        assertEquals(3, tassi.length());
        assertEquals(1130.5, tassi.getJSONObject(2).getDouble("Rate"), 0);
        // The title lists only the two chosen currencies, joined by two spaces; JPY is in the
        // stored rates but not in the notification.
        assertEquals("1 EUR = 1.1 USD  0.85 GBP", notifica().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the next start of MainActivity schedules the daily update; the worker reads the same file
        Host.launch();
        List<WorkInfo> w = null;
        // WorkManager enqueues asynchronously, so the unique work is polled up to 100 times at 50
        // ms, about 5 s, until it shows up.
        for (int i = 0; i < 100 && (w == null || w.isEmpty()); i++, Thread.sleep(50))
            w = WorkManager.getInstance(main).getWorkInfosForUniqueWork("aggiorna_valute").get();
        assertEquals(WorkInfo.State.ENQUEUED, w.get(0).getState());
        // Removing the rates first makes the contains check prove that the worker wrote them again
        // from the same cached file.
        sp.edit().remove("valuteRates").apply();
        assertTrue(lavora() instanceof ListenableWorker.Result.Success);
        assertTrue(sp.contains("valuteRates"));
    }

    @Test
    public void aThirdCurrencyIsRefusedAndTheHomeCurrencyIsRequired() {
        MainActivity main = Host.throughIntroWithCar();
        CurrencyManagementActivity c = apriVoce(main, CurrencyManagementActivity.class);
        // With no home currency chosen, save keeps the screen open and writes nothing.
        shadowOf(c).clickMenuItem(R.id.save);
        assertFalse(c.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("homeCurrency", ""));

        ((Spinner) c.findViewById(R.id.spin_home_currency)).setSelection(2);
        Host.idle();
        ((SwitchCompat) c.findViewById(R.id.button_use_currency)).setChecked(true);
        shadowOf(c).clickMenuItem(R.id.save);
        assertFalse("conversion on needs a currency", c.isFinishing());
        ListView l = c.findViewById(R.id.listView);
        // Three clicks ask for a third currency; only two are kept, since currency_3 stays absent
        // below.
        for (int i = 0; i < 3; i++) l.performItemClick(null, i, i);
        shadowOf(c).clickMenuItem(R.id.save);
        assertTrue(c.isFinishing());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // Spinner position 2 gives USD as the home currency, so EUR and GBP fill the two currency
        // slots.
        assertEquals("USD", sp.getString("homeCurrency", ""));
        assertEquals("EUR", sp.getString("currency_1", ""));
        assertEquals("GBP", sp.getString("currency_2", ""));
        assertFalse(sp.contains("currency_3"));
    }

    @Test
    public void anOldFeedIsDownloadedAgainAndTheFailureLeavesNoRates() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms before now, so the cached feed is three days old
        // and stale.
        feed(main, System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        // Any AsyncTask the worker starts then runs inline, so its outcome is known once doWork
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The worker still reports Success, while the failed download leaves neither stored rates
        // nor a notification.
        assertTrue(lavora() instanceof ListenableWorker.Result.Success);
        Host.idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("valuteRates"));
        assertNull(notifica());
    }
}
