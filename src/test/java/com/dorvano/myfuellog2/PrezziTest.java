package com.dorvano.myfuellog2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dorvano.myfuellog2.jobservices.PrezziWorker;
import com.dorvano.myfuellog2.preferenze.SettingsActivity;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlImpianti;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Issue 18: the fuel-price download (job 20) and the nearby-prices page (job 21). The price hosts are stood in by
 * {@link PriceHosts}: unanswered they fail as without network, answered they send an answer file in their format.
 */
@RunWith(RobolectricTestRunner.class)
public class PrezziTest {
    private static final String IT_IMPIANTI = "https://www.mimit.gov.it/images/exportCSV/anagrafica_impianti_attivi.csv";
    private static final String IT_PREZZI = "https://www.mimit.gov.it/images/exportCSV/prezzo_alle_8.csv";
    private static final String FR = "https://donnees.roulez-eco.fr/opendata/instantane";
    private static final String ES = "https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres/";

    private MainActivity main;
    private SharedPreferences prefs;
    private PriceHosts hosts;

    @Before
    public void fresh() throws Exception {
        Field f = DBAdapter.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DBAdapter) f.get(null)).getDb().close();
        f.set(null, null);
        f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((HashMap<?, ?>) f.get(null)).clear();
        hosts = new PriceHosts();
        main = Host.throughIntroWithCar();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @After
    public void close() throws Exception {
        hosts.close();
    }

    @Test
    public void settingsScheduleTheDownloadWhichFailsWithoutNetwork() throws Exception {
        Host.tapDrawer(main, 32);
        SettingsActivity settings = Host.nextActivity(SettingsActivity.class);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        ((ListPreference) screen.findPreference("pref_hour_update_price")).setValue("6");
        ((ListPreference) screen.findPreference("pref_nation_prices")).setValue("it");
        screen.findPreference("update_prices_wifi").performClick();
        screen.findPreference("usa_prezzi").performClick();
        Host.idle();

        // A daily update at 6 o'clock on an unmetered network, and one now.
        WorkSpec daily = spec("aggiorna_prezzi");
        assertEquals(TimeUnit.DAYS.toMillis(1), daily.intervalDuration);
        assertEquals(NetworkType.UNMETERED, daily.constraints.getRequiredNetworkType());
        Calendar six = Calendar.getInstance();
        six.set(Calendar.HOUR_OF_DAY, 6);
        six.set(Calendar.MINUTE, 0);
        six.set(Calendar.SECOND, 0);
        if (six.getTimeInMillis() <= System.currentTimeMillis()) six.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(six.getTimeInMillis() - System.currentTimeMillis(), daily.initialDelay, 60000);
        WorkSpec now = spec("aggiorna_prezzi_subito");
        assertEquals(0, now.initialDelay);

        // The run asks the Italian host for its file and gets no answer: nothing is stored or marked as updated.
        assertTrue(run(now.input) instanceof ListenableWorker.Result.Success);
        assertTrue(hosts.requests.contains("CONNECT www.mimit.gov.it"));
        assertEquals(0, count("tabImpianti"));
        assertFalse(prefs.contains("last_update_prices"));
        assertFalse(prefs.contains("ora_schedula_prezzi"));
        assertTrue(prefs.contains("quandoSchedulatoPrezzi"));
    }

    @Test
    public void italianAnswerIsStoredAndAFavouritesNewPriceNotified() throws Exception {
        prefs.edit().putBoolean("usa_prezzi", true).putString("pref_nation_prices", "it").apply();
        answerItaly("Estrazione del 1", "1.859");
        run(input("aggiorna_prezzi_subito"));

        assertEquals(List.of("GET " + IT_IMPIANTI, "GET " + IT_PREZZI), gets());
        assertEquals(3, count("tabImpianti")); // the station without a position is left out
        // prices under 0.002 are left out; fuel names give the fuel type
        assertEquals(List.of("it1001 Benzina 1 1.859 1", "it1001 Benzina 1 1.999 0", "it1001 Gasolio 2 1.759 1",
                "it1002 Benzina 1 1.839 1", "it1002 GPL 4 0.719 1", "it1003 Blue Super 1 1.949 1"), prezzi());
        assertEquals("Estrazione del 1", prefs.getString("ult_agg_impianti", ""));
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), prefs.getInt("ora_schedula_prezzi", -1));
        Notification n = notification();
        assertEquals(main.getString(R.string.fuel_prices_updated), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("vai_prezzi", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("id"));

        // The car runs on petrol and station 1001 becomes a favourite; the next files raise its petrol price.
        DbMezzo car = new SqlMezzo().getAllMezzi(false, true).get(0);
        car.setAlimentazione1(1);
        new SqlMezzo().registraMezzo(car);
        new SqlImpianti().modificaPreferito("it1001", true);
        clearNotifications();
        answerItaly("Estrazione del 2", "1.879");
        run(input("aggiorna_prezzi"));
        assertTrue(prezzi().contains("it1001 Benzina 1 1.879 1"));
        n = notification();
        assertEquals(R.drawable.ic_trending_up_red_500_24dp, n.getSmallIcon().getResId());
        // the same files again: nothing new is loaded and nothing is notified
        clearNotifications();
        run(input("aggiorna_prezzi"));
        assertEquals(6, prezzi().size());
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }

    @Test
    public void frenchAndSpanishAnswersAreStoredUnderTheirCountry() throws Exception {
        prefs.edit().putBoolean("usa_prezzi", true).putString("pref_nation_prices", "fr").apply();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("PrixCarburants_instantane.xml"));
            z.write(PriceHosts.file("fr_instantane.xml").getBytes(StandardCharsets.ISO_8859_1));
        }
        hosts.answer(FR, zip.toByteArray());
        run(input("aggiorna_prezzi"));
        // positions come in 1/100000 degree; the station without a latitude is left out
        assertEquals(List.of("fr13001002 GPLc 4 0.999 0", "fr75001001 Gazole 2 1.812 0", "fr75001001 SP95 1 1.905 0"), prezzi());
        Cursor c = DBAdapter.getInstance().getDb().rawQuery("select latitudine, longitudine, tipo from tabImpianti where id_impianto='fr13001002'", null);
        assertTrue(c.moveToFirst());
        assertEquals(43.29, c.getDouble(0), 1e-9);
        assertEquals(5.37, c.getDouble(1), 1e-9);
        assertEquals("Autostradale", c.getString(2));
        c.close();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).parse("2024-01-15 10:20:30").getTime(),
                new SqlImpianti().getAllPrezzi("fr75001001", 2, 2).get(0).getDataAggiornamento());

        prefs.edit().putString("pref_nation_prices", "es").apply();
        hosts.answer(ES, PriceHosts.file("es_estaciones.json").getBytes(StandardCharsets.UTF_8));
        run(input("aggiorna_prezzi"));
        List<String> p = prezzi();
        // decimal commas; a station without IDEESS is left out; the French rows stay
        assertEquals(List.of("es4375 Gases licuados del petróleo 5 0.899 0", "es4375 Gasoleo A 2 1.459 0",
                "es4375 Gasolina  98 1 1.689 0", "es4375 Gasolina 95 Protección 1 1.559 0", "es5120 Gasoleo A 2 1.499 0"),
                p.subList(0, 5));
        assertEquals(8, p.size());
    }

    // ---- the worker as WorkManager runs it

    private ListenableWorker.Result run(Data input) {
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), input, List.of(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, new WorkManagerTaskExecutor(Runnable::run), WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker.Result r = new PrezziWorker(main.getApplicationContext(), p).doWork();
        Host.idle();
        return r;
    }

    private static Data input(String tag) {
        return new Data.Builder().putString("tag", tag).build();
    }

    private WorkSpec spec(String uniqueName) throws Exception {
        List<WorkInfo> w = WorkManager.getInstance(main).getWorkInfosForUniqueWork(uniqueName).get();
        assertEquals(1, w.size());
        assertEquals(WorkInfo.State.ENQUEUED, w.get(0).getState());
        String id = w.get(0).getId().toString();
        WorkManagerImpl wm = (WorkManagerImpl) WorkManager.getInstance(main);
        return Executors.newSingleThreadExecutor().submit(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    private void answerItaly(String stamp, String benzina1001) throws Exception {
        String oggi = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(System.currentTimeMillis());
        hosts.answer(IT_IMPIANTI, PriceHosts.file("it_impianti.csv").replace("@STAMP@", stamp).getBytes(StandardCharsets.UTF_8));
        hosts.answer(IT_PREZZI, PriceHosts.file("it_prezzi.csv").replace("@STAMP@", stamp).replace("@B1001@", benzina1001)
                .replace("@DATA@", oggi).getBytes(StandardCharsets.UTF_8));
    }

    private List<String> gets() {
        List<String> g = new ArrayList<>();
        for (String r : hosts.requests) if (r.startsWith("GET")) g.add(r);
        return g;
    }

    private static int count(String table) {
        Cursor c = DBAdapter.getInstance().getDb().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** "id fuel type price self" of every stored price, sorted. */
    private static List<String> prezzi() {
        List<String> out = new ArrayList<>();
        Cursor c = DBAdapter.getInstance().getDb().rawQuery("select id_impianto, carburante, tipo_carburante, prezzo, is_self from tabPrezzi order by 1, 2, 4", null);
        while (c.moveToNext())
            out.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getDouble(3) + " " + c.getInt(4));
        c.close();
        return out;
    }

    private NotificationManager nm() {
        return (NotificationManager) main.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        Notification n = shadowOf(nm()).getNotification(13522);
        assertNotNull("no price notification", n);
        return n;
    }

    private void clearNotifications() {
        nm().cancelAll();
    }
}
