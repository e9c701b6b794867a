package com.dorvano.myfuellog2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.jobservices.PrezziWorker;
import com.dorvano.myfuellog2.rifornimenti.ListaHomePrezziFragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The fuel-price download and the nearby-prices page. The price hosts are stood in by
 * {@link PriceHosts}: unanswered they fail as without network, answered they send an answer file in their format.
 */
@RunWith(RobolectricTestRunner.class)
public class PrezziTest {
    /**
     * Each address is both the key given to hosts.answer and the exact text that recorded GET
     * requests are compared with.
     */
    private static final String IT_IMPIANTI = "https://www.mimit.gov.it/images/exportCSV/anagrafica_impianti_attivi.csv";
    private static final String IT_PREZZI = "https://www.mimit.gov.it/images/exportCSV/prezzo_alle_8.csv";
    private static final String FR = "https://donnees.roulez-eco.fr/opendata/instantane";
    private static final String ES = "https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres/";
    private static final String AT = "http://www.spritpreisrechner.at/espritmap-app/GasStationServlet";
    private static final String DE = "https://creativecommons.tankerkoenig.de/json/list.php";
    private static final String OCM = "https://api.openchargemap.io/v3/poi";
    private static final String GE = "https://api.goingelectric.de/chargepoints";

    private MainActivity main;
    private SharedPreferences prefs;
    private PriceHosts hosts;

    @Before
    public void fresh() throws Exception {
        // The hosts are made before the intro and closed in close after every test, even a failing
        // one.
        hosts = new PriceHosts();
        main = Host.throughIntroWithCar();
        // One second of looper time lets delayed messages posted after the intro run before the
        // test starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @After
    public void close() throws Exception {
        hosts.close();
    }

    @Test
    public void settingsScheduleTheDownloadWhichFailsWithoutNetwork() throws Exception {
        // Drawer item 32 opens the settings screen.
        Host.tapDrawer(main, 32);
        SettingsActivity settings = Host.nextActivity(SettingsActivity.class);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        ((ListPreference) screen.findPreference("pref_hour_update_price")).setValue("6");
        ((ListPreference) screen.findPreference("pref_nation_prices")).setValue("it");
        // Wi-Fi-only and prices are switched on last, after the hour and country are set, and the
        // schedule checked below must reflect all of these.
        screen.findPreference("update_prices_wifi").performClick();
        screen.findPreference("usa_prezzi").performClick();
        Host.idle();

        // A daily update at 6 o'clock on an unmetered network, and one now.
        WorkSpec daily = spec("aggiorna_prezzi");
        // The daily work repeats every 24 hours and needs an unmetered network.
        assertEquals(TimeUnit.DAYS.toMillis(1), daily.intervalDuration);
        assertEquals(NetworkType.UNMETERED, daily.constraints.getRequiredNetworkType());
        Calendar first = Calendar.getInstance();
        // The first run falls at now + initialDelay; its minute of day must be 360 within 1
        // minute, e.g. 06:00 gives 6 × 60 + 0 = 360 and 06:01 gives 361.
        first.setTimeInMillis(System.currentTimeMillis() + daily.initialDelay);
        assertTrue(daily.initialDelay <= TimeUnit.DAYS.toMillis(1));
        assertEquals(6 * 60, first.get(Calendar.HOUR_OF_DAY) * 60 + first.get(Calendar.MINUTE), 1);
        // The one-off work runs with no delay.
        WorkSpec now = spec("aggiorna_prezzi_subito");
        assertEquals(0, now.initialDelay);

        // The run asks the Italian host for its file and gets no answer: nothing is stored or marked as updated.
        assertTrue(run(now.input) instanceof ListenableWorker.Result.Success);
        // The CONNECT entry is the tunnel the HTTPS request opened to the Italian host.
        assertTrue(hosts.requests.contains("CONNECT www.mimit.gov.it"));
        assertEquals(0, count("tabImpianti"));
        // A failed download stores neither the update time nor the hour, but the time of
        // scheduling is stored anyway.
        assertFalse(prefs.contains("last_update_prices"));
        assertFalse(prefs.contains("ora_schedula_prezzi"));
        assertTrue(prefs.contains("quandoSchedulatoPrezzi"));
    }

    @Test
    public void italianAnswerIsStoredAndAFavouritesNewPriceNotified() throws Exception {
        prefs.edit().putBoolean("usa_prezzi", true).putString("pref_nation_prices", "it").apply();
        // Serves both Italian files with the given stamp and the given petrol price for station
        // 1001.
        answerItaly("Estrazione del 1", "1.859");
        // The hour is read before the run, and the stored hour may match either it or the hour
        // after, in case the run crosses an hour boundary.
        int ora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        run(input("aggiorna_prezzi_subito"));

        // Exactly two GETs in this order: station registry first, then prices.
        assertEquals(List.of("GET " + IT_IMPIANTI, "GET " + IT_PREZZI), gets());
        assertEquals(3, count("tabImpianti")); // the station without a position is left out
        // prices under 0.002 are left out; fuel names give the fuel type
        assertEquals(List.of("it1001 Benzina 1 1.859 1", "it1001 Benzina 1 1.999 0", "it1001 Gasolio 2 1.759 1",
                "it1002 Benzina 1 1.839 1", "it1002 GPL 4 0.719 1", "it1003 Blue Super 1 1.949 1"), prezzi());
        assertEquals("Estrazione del 1", prefs.getString("ult_agg_impianti", ""));
        int oraScritta = prefs.getInt("ora_schedula_prezzi", -1); // the hour of the update
        assertTrue(oraScritta == ora || oraScritta == Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // The notification is read by the price notification id used in notification().
        Notification n = notification();
        assertEquals(main.getString(R.string.fuel_prices_updated), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity with id "vai_prezzi".
        assertEquals("vai_prezzi", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("id"));

        // The car runs on petrol and station 1001 becomes a favourite; the next files raise its petrol price.
        DbMezzo car = new SqlMezzo().getAllMezzi(false, true).get(0);
        // Fuel 1 matches the tipo_carburante 1 of the Benzina rows, so the favourite's petrol
        // price counts for this car.
        car.setAlimentazione1(1);
        new SqlMezzo().registraMezzo(car);
        new SqlImpianti().modificaPreferito("it1001", true);
        // Cleared so that notification() sees only what the next run posts.
        clearNotifications();
        answerItaly("Estrazione del 2", "1.879");
        run(input("aggiorna_prezzi"));
        // The favourite's self petrol price is replaced: 1.879 is stored instead of 1.859, and the
        // row count stays 6.
        assertTrue(prezzi().contains("it1001 Benzina 1 1.879 1"));
        n = notification();
        // The rising-trend icon follows from the new price being higher, 1.879 against 1.859.
        assertEquals(R.drawable.ic_trending_up_red_500_24dp, n.getSmallIcon().getResId());
        // the same files again: nothing new is loaded and nothing is notified
        clearNotifications();
        // Same stamp again: no rows change and nothing is posted.
        run(input("aggiorna_prezzi"));
        assertEquals(6, prezzi().size());
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }

    @Test
    public void frenchAndSpanishAnswersAreStoredUnderTheirCountry() throws Exception {
        prefs.edit().putBoolean("usa_prezzi", true).putString("pref_nation_prices", "fr").apply();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The French answer is a zip holding one XML entry, written in ISO-8859-1.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("PrixCarburants_instantane.xml"));
            z.write(PriceHosts.file("fr_instantane.xml").getBytes(StandardCharsets.ISO_8859_1));
        }
        hosts.answer(FR, zip.toByteArray());
        run(input("aggiorna_prezzi"));
        // positions come in 1/100000 degree; the station without a latitude is left out
        assertEquals(List.of("fr13001002 GPLc 4 0.999 0", "fr75001001 Gazole 2 1.812 0", "fr75001001 SP95 1 1.905 0"), prezzi());
        // Coordinates are stored in degrees; a file value of 4329000 in 1/100000 degree becomes
        // 43.29.
        Cursor c = DBAdapter.getInstance().getDb().rawQuery("select latitudine, longitudine, tipo from tabImpianti where id_impianto='fr13001002'", null);
        assertTrue(c.moveToFirst());
        assertEquals(43.29, c.getDouble(0), 1e-9);
        assertEquals(5.37, c.getDouble(1), 1e-9);
        assertEquals("Autostradale", c.getString(2));
        c.close();
        // The update time is read as local time in the yyyy-MM-dd HH:mm:ss pattern and stored as
        // epoch milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).parse("2024-01-15 10:20:30").getTime(),
                new SqlImpianti().getAllPrezzi("fr75001001", 2, 2).get(0).getDataAggiornamento());

        // Switching to Spain adds rows; it does not clear the French ones.
        prefs.edit().putString("pref_nation_prices", "es").apply();
        hosts.answer(ES, PriceHosts.file("es_estaciones.json").getBytes(StandardCharsets.UTF_8));
        run(input("aggiorna_prezzi"));
        List<String> p = prezzi();
        // decimal commas; a station without IDEESS is left out; the French rows stay
        assertEquals(List.of("es4375 Gases licuados del petróleo 4 0.899 0", "es4375 Gasoleo A 2 1.459 0",
                "es4375 Gasolina  98 1 1.689 0", "es4375 Gasolina 95 Protección 1 1.559 0", "es5120 Gasoleo A 2 1.499 0"),
                p.subList(0, 5));
        // Five Spanish rows plus the three French ones make 8; sorting by id puts "es" before
        // "fr", which is why the first five rows are the Spanish ones.
        assertEquals(8, p.size());
    }

    @Test
    public void nearbyPricesPageListsTheLocalStationsAroundThePosition() throws Exception {
        prefs.edit().putBoolean("usa_prezzi", true).putString("pref_nation_prices", "it").apply();
        answerItaly("Estrazione del 1", "1.859");
        run(input("aggiorna_prezzi_subito"));
        // Sets the position to central Rome.
        ListaHomePrezziFragment page = pricesPage(41.9028, 12.4964); // Rome

        // Settings of slot 1: petrol, 10 km, 10 stations, by price, prices of the last 5 days.
        View fabF = current().getView().findViewById(R.id.fab_f);
        // The first slot button opens that slot's settings dialog.
        fabF.performClick();
        // Spinner rows: fuel 0, distance 3, count 1, order 1, days 0.
        slotSettings(0, 3, 1, 1, 0);
        // The slot settings are saved as one comma-separated string keyed by the active car's id.
        assertEquals("2,1,10000,10,2,5,0,,,,0,0,0,0,0,0,0,,,,", prefs.getString("visual_prezzi_" + car(), ""));
        // Cheapest first; the motorway station 30 km away stays out.
        assertEquals(List.of("Q8 1.839€ Benzina Self 2.9 Km", "Agip Eni 1.859€ Benzina Self 346 m",
                "Agip Eni 1.999€ Benzina  346 m"), rows(page));

        // A long press keeps the station as a favourite; a tap opens it on the map.
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // The top row is the 1.839 price, which the stored prices show belongs to station it1002.
        View first = list.getChildAt(0);
        // A tap at the top of the first row opens the map dialog; the long press at the same point
        // then makes that station a favourite.
        Host.touch(list, first.getWidth() / 2f, first.getTop() + 2f);
        press(list, first.getWidth() / 2f, first.getTop() + 2f);
        // it1002 must be the only favourite.
        assertEquals(List.of("it1002"), new ArrayList<>(new SqlImpianti().getDistributoriPreferiti().keySet()));
        // The map dialog opened by the tap is still showing, with its legend visible.
        MaterialDialog mappa = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(mappa.isShowing());
        assertEquals(View.VISIBLE, mappa.getCustomView().findViewById(R.id.legenda).getVisibility());
    }

    @Test
    public void austrianGermanAndChargePointAnswersFillThePricesPage() throws Exception {
        // Austria: asked live for the box around the position, for the fuel of the slot.
        prefs.edit().putBoolean("usa_prezzi", true).putString("pref_nation_prices", "at").apply();
        hosts.answer(AT, PriceHosts.file("at_stations.json").getBytes(StandardCharsets.UTF_8));
        // Sets the position to central Vienna.
        ListaHomePrezziFragment page = pricesPage(48.2082, 16.3738); // Vienna
        current().getView().findViewById(R.id.fab_f).performClick();
        // Only fuel (row 1, diesel) and distance (row 3) change.
        slotSettings(1, 3, -1, -1, -1); // diesel, 10 km
        // The rows then come by distance, 868 m before 1.8 km, although the farther station is
        // cheaper; the order spinner was left unchanged.
        await(() -> !rows(page).isEmpty());
        // data = ['', fuel, lon min, lat min, lon max, lat max], 10 km around the position
        String at = java.net.URLDecoder.decode(gets().get(0), "UTF-8");
        // The box bounds lie about 0.09 degrees of latitude and 0.13 degrees of longitude from the
        // position: 48.2082 − 48.117 ≈ 0.091 and 16.3738 − 16.239 ≈ 0.135.
        assertTrue(at, at.matches("GET " + AT + "\\?data=\\['','DIE',16\\.239\\d*,48\\.117\\d*,16\\.508\\d*,48\\.298\\d*]"));
        // the price without an amount is left out
        assertEquals(List.of("OMV Wien Mitte 1.639€ Diesel Self 868 m", "BP Praterstern 1.619€ Diesel Self 1.8 Km"), rows(page));

        // Germany without an answer: asked, nothing changes; with an answer: every fuel of the slot, cheapest first.
        prefs.edit().putString("pref_nation_prices", "de").putInt("ora_schedula_prezzi", 8).apply();
        // Berlin; no German answer is registered yet.
        ListaHomePrezziFragment de = pricesPage(52.5163, 13.3777); // Berlin
        // Slot 1 keeps the settings saved earlier, and this test fills no dialog before the query
        // goes out.
        current().getView().findViewById(R.id.fab_f).performClick();
        await(() -> hosts.requests.contains("CONNECT creativecommons.tankerkoenig.de"));
        // Without an answer the page stays empty.
        assertTrue(rows(de).isEmpty());
        hosts.answer(DE, PriceHosts.file("de_list.json").getBytes(StandardCharsets.UTF_8));
        // A fresh page is opened after registering the answer, so the next query gets a reply.
        ListaHomePrezziFragment de2 = pricesPage(52.5163, 13.3777);
        current().getView().findViewById(R.id.fab_m).performClick(); // slot 2: petrol, 10 km
        slotSettings(0, 3, -1, -1, -1);
        await(() -> !rows(de2).isEmpty());
        // The second GET is the German one: position, rad=10 from distance row 3, every fuel type;
        // the API key value is not checked.
        assertTrue(gets().get(1).startsWith("GET " + DE + "?lat=52.5163&lng=13.3777&rad=10&type=all&apikey="));
        assertEquals(List.of("SHELL 1.789€ e10 Self 754 m", "ARAL 1.799€ e10 Self 771 m", "ARAL 1.859€ e5 Self 771 m"), rows(de2));

        // Charge points: Open Charge Map, nearest first under a header row; a row's link opens its page.
        prefs.edit().putString("pref_nation_prices", "xx").apply();
        // Answers for both charge-point services are registered before the page asks.
        hosts.answer(OCM, PriceHosts.file("ocm_poi.json").getBytes(StandardCharsets.UTF_8));
        hosts.answer(GE, PriceHosts.file("ge_chargepoints.json").getBytes(StandardCharsets.UTF_8));
        ListaHomePrezziFragment ev = pricesPage(48.2082, 16.3738);
        current().getView().findViewById(R.id.fab_f).performClick();
        await(() -> !rows(ev).isEmpty());
        // The header row has no price view, so it appears as "-- " followed by its empty distance
        // text.
        assertEquals(List.of("-- ", "Parkhaus Mitte 346 m   346 m", "Ionity 6.1 Km   6.1 Km"), rows(ev));
        RecyclerView list = ev.getView().findViewById(R.id.recyclerView);
        View link = list.getChildAt(1).findViewById(R.id.url_touch);
        int[] l = new int[2], r = new int[2];
        // The link's screen position minus the list's gives a point 2 px inside the link in the
        // list's own coordinates.
        link.getLocationOnScreen(l);
        list.getLocationOnScreen(r);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, l[0] + 2, l[1] + 2, 0);
        down.offsetLocation(-r[0], -r[1]);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, l[0] + 2, l[1] + 2, 0);
        up.offsetLocation(-r[0], -r[1]);
        // Down then up, sent to the list, reaches the row's link as a tap.
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        Host.idle();
        // The link opens the charge point's page with an ACTION_VIEW intent.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://openchargemap.org/site/poi/details/67890", view.getDataString());
        // GoingElectric, chosen in the slot's settings
        current().getView().findViewById(R.id.fab_f).performLongClick();
        ((Spinner) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.spinner_tipo_provider)).setSelection(1);
        // Every spinner is left as it is; this only confirms the dialog opened by the long click,
        // with provider row 1 chosen.
        slotSettings(-1, -1, -1, -1, -1);
        // Header plus one charge point.
        await(() -> rows(ev).size() == 2);
        assertEquals(List.of("-- ", "Stadtwerke Ladepunkt 523.9 Km   523.9 Km"), rows(ev));
        List<String> g = gets();
        // The last GET goes to the second provider with the key placeholder, the position and
        // radius 10.
        assertEquals("GET " + GE + "?key=YOUR_GOINGELECTRIC_API_KEY&lat=48.2082&lng=16.3738&radius=10", g.get(g.size() - 1));
    }

    // ---- the worker as WorkManager runs it

    private ListenableWorker.Result run(Data input) {
        // Random id, no tags and a run attempt of 0; both executors run tasks inline, so any work
        // the worker hands to them finishes on this thread.
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), input, List.of(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, new WorkManagerTaskExecutor(Runnable::run), WorkerFactory.getDefaultWorkerFactory(), null, null);
        // doWork is called directly, so WorkManager's constraints and scheduling play no part.
        ListenableWorker.Result r = new PrezziWorker(main.getApplicationContext(), p).doWork();
        // Lets the main-thread messages posted by the run, such as notifications, take effect
        // before the test asserts.
        Host.idle();
        return r;
    }

    private static Data input(String tag) {
        // The tag is the only input; it tells the worker which unique work it is running as.
        return new Data.Builder().putString("tag", tag).build();
    }

    private WorkSpec spec(String uniqueName) throws Exception {
        // Exactly one entry, and it must be enqueued.
        List<WorkInfo> w = WorkManager.getInstance(main).getWorkInfosForUniqueWork(uniqueName).get();
        assertEquals(1, w.size());
        assertEquals(WorkInfo.State.ENQUEUED, w.get(0).getState());
        String id = w.get(0).getId().toString();
        WorkManagerImpl wm = (WorkManagerImpl) WorkManager.getInstance(main);
        // The work spec is read from WorkManager's database on a separate thread, and the test
        // waits for the result.
        return Executors.newSingleThreadExecutor().submit(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    private void answerItaly(String stamp, String benzina1001) throws Exception {
        // Today's date is written into the prices file, so the rows are dated today; the page's
        // slot asks for the last 5 days.
        String oggi = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(System.currentTimeMillis());
        hosts.answer(IT_IMPIANTI, PriceHosts.file("it_impianti.csv").replace("@STAMP@", stamp).getBytes(StandardCharsets.UTF_8));
        // Fills the @STAMP@, @B1001@ and @DATA@ placeholders in the price file.
        hosts.answer(IT_PREZZI, PriceHosts.file("it_prezzi.csv").replace("@STAMP@", stamp).replace("@B1001@", benzina1001)
                .replace("@DATA@", oggi).getBytes(StandardCharsets.UTF_8));
    }

    private List<String> gets() {
        List<String> g = new ArrayList<>();
        // Keeps only GET entries, in request order, and skips CONNECT tunnels.
        for (String r : hosts.requests) if (r.startsWith("GET")) g.add(r);
        return g;
    }

    private static int count(String table) {
        // The table name is pasted into the SQL; the tests pass only fixed names.
        Cursor c = DBAdapter.getInstance().getDb().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** "id fuel type price self" of every stored price, sorted. */
    private static List<String> prezzi() {
        List<String> out = new ArrayList<>();
        // Ordering by id, fuel name and price gives a stable list, e.g. "it1001 Benzina 1 1.859 1"
        // before "it1001 Benzina 1 1.999 0".
        Cursor c = DBAdapter.getInstance().getDb().rawQuery("select id_impianto, carburante, tipo_carburante, prezzo, is_self from tabPrezzi order by 1, 2, 4", null);
        while (c.moveToNext())
            out.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getDouble(3) + " " + c.getInt(4));
        c.close();
        return out;
    }

    // ---- the prices page

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String car() {
        // The active car's id, or "" if none is stored.
        return prefs.getString("veicoloAttivo", "");
    }

    /**
     * Opens Home afresh and swipes to its prices page. Play services give no location under Robolectric (the
     * settings check never answers), so the position the fused provider would give is handed to the page.
     */
    private ListaHomePrezziFragment pricesPage(double lat, double lon) throws Exception {
        // Home's add-a-refuel hint comes half a second after it opens; leaving before it crashes (HomeFragment)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Going to another item and back makes Home build its pages again.
        Host.tapDrawer(main, 2);
        Host.tapDrawer(main, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewPager pager = current().getView().findViewById(R.id.pager);
        // The prices page is the pager's item 0.
        pager.setCurrentItem(0, false);
        Host.idle();
        ListaHomePrezziFragment page = null;
        // The last matching child fragment is kept; if none matches, page stays null and the
        // reflection below throws.
        for (Fragment f : current().getChildFragmentManager().getFragments())
            if (f instanceof ListaHomePrezziFragment) page = (ListaHomePrezziFragment) f;
        // The values pass through strings and are parsed back, e.g. "41.9028" becomes 41.9028.
        for (String[] campo : new String[][]{{"miaLatitudine", "" + lat}, {"miaLongitudine", "" + lon}}) {
            Field f = ListaHomePrezziFragment.class.getDeclaredField(campo[0]);
            f.setAccessible(true);
            f.setDouble(page, Double.parseDouble(campo[1]));
        }
        return page;
    }

    /** Fills the slot settings dialog (spinner rows; -1 leaves one as it is) and confirms it. */
    private void slotSettings(int carburante, int distanza, int quanti, int ordine, int giorni) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        View v = d.getCustomView();
        int[] ids = {R.id.spinner_tipo_carburante, R.id.spinner_distanza_massima, R.id.spinner_numero_massimo,
                R.id.spinner_ordinamento, R.id.spinner_data_aggiornamento};
        int[] rows = {carburante, distanza, quanti, ordine, giorni};
        // A negative row skips that spinner, e.g. slotSettings(1, 3, -1, -1, -1) changes only fuel
        // and distance.
        for (int i = 0; i < ids.length; i++) if (rows[i] >= 0) ((Spinner) v.findViewById(ids[i])).setSelection(rows[i]);
        Host.idle();
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
    }

    /** The rows of the page as the list binds them: brand, price, fuel and self, distance. */
    private static List<String> rows(ListaHomePrezziFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // Unchecked cast, so the adapter's holders can be created and bound by position.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // A new holder for each position, so rows that are off screen are read too.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView prezzo = h.itemView.findViewById(R.id.prezzo);
            String distanza = ((TextView) h.itemView.findViewById(R.id.distanza)).getText().toString();
            // Rows without a price view are header rows.
            if (prezzo == null) {
                out.add("-- " + distanza);
                continue;
            }
            out.add(((TextView) h.itemView.findViewById(R.id.marca)).getText() + " " + prezzo.getText() + " "
                    + ((TextView) h.itemView.findViewById(R.id.if_self)).getText().toString().replace("\n", " ") + " " + distanza);
        }
        return out;
    }

    /** Lets the main looper run until the condition holds (the answers come back on OkHttp's threads). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 × 20 ms, about 10 s, before failing with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A finger held down long enough for a long press. */
    private static void press(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper past the long-press timeout so the long press fires before the
        // finger is lifted.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private NotificationManager nm() {
        return (NotificationManager) main.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        // 13522 is the id under which the price notification is looked up.
        Notification n = shadowOf(nm()).getNotification(13522);
        assertNotNull("no price notification", n);
        return n;
    }

    private void clearNotifications() {
        // Cancels every notification of the app, not only the price one.
        nm().cancelAll();
    }
}
