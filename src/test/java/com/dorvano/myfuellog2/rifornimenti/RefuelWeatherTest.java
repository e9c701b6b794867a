package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.IconaWeather;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The weather at a new refuel, from OpenWeatherMap (source 1) or Awareness (source 2). */
@RunWith(RobolectricTestRunner.class)
public class RefuelWeatherTest {

    /**
     * Reads a named test resource from the /rifornimenti/ folder on the test classpath and decodes
     * it as UTF-8.
     */
    static String resource(String name) throws Exception {
        try (InputStream in = RefuelWeatherTest.class.getResourceAsStream("/rifornimenti/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The app with weather on, location granted and GPS on; a new refuel opened from Home. */
    static View newRefuelWithWeather(MainActivity main, String source) {
        // apply() updates the in-memory preferences at once, so the form opened just after this
        // already reads weather as on, with the chosen source.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("use_meteo", true).putString("weather_source", source).putString("temperature_unit", "2").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home(main).getView().findViewById(R.id.fab).performClick();
        settle();
        return dialog(home(main)).getView();
    }

    /**
     * Hands the position to the app through Host.posizione, then settles, so the lookups that the
     * fix starts have finished before the test goes on.
     */
    static void fix(MainActivity main, double lat, double lng) {
        Host.posizione(main, lat, lng);
        settle();
    }

    /**
     * Fills in and saves the form, then returns the first entry of refuels(); in these tests that
     * is the only refuel of the car.
     */
    static DbRif save(View form) {
        field(form, "Odometer").setText("1000");
        field(form, "Quantity").setText("40");
        field(form, "Price").setText("1.5");
        form.findViewById(R.id.bottone_accept).performClick();
        settle();
        return refuels().get(0);
    }

    @Test
    public void theWeatherAtTheFixIsAskedOfOpenWeatherMapSavedShownAndPickedByHand() throws Exception {
        MainActivity main = start();
        View form = newRefuelWithWeather(main, "1");
        try (FakeHosts hosts = new FakeHosts("api.openweathermap.org", resource("openweathermap-weather.json"))) {
            fix(main, 45.46, 9.19);
            TextView weather = form.findViewById(R.id.weather);
            // The form shows the 68 °F answer as 20 °C, since (68 − 32) × 5 / 9 = 20; the test
            // polls for "20" because the answer arrives off the main thread.
            FakeHosts.waitFor(() -> weather.getText().toString().contains("20"));

            assertEquals(1, hosts.requests.size());
            assertTrue(hosts.requests.get(0), hosts.requests.get(0).startsWith(
                    "https://api.openweathermap.org/data/2.5/weather?lat=45.46&lon=9.19&appid="));
            // The query asks for imperial units, which is why 68.0 is the value saved and then
            // checked.
            assertTrue(hosts.requests.get(0).endsWith("&units=imperial"));
            assertTrue(weather.getText().toString(), weather.getText().toString().contains("20"));   // 68 °F shown in °C
        }
        DbRif saved = save(form);
        assertEquals(68.0, saved.getWeatherTemperature(), 0.001);
        // The saved condition is the service's code, 801, with an "owm:" prefix.
        assertEquals("owm:801", saved.getWeatherConditions());
        assertEquals(40.0, saved.getWeatherHumidity(), 0.0);
        assertEquals(45.46, saved.getLatitudine(), 1e-9);

        // the list's row draws the weather with the weather font's icons, none left as "{wic_...}" text
        Host.tapDrawer(main, 2);
        ListaRifFragment list = (ListaRifFragment) ListaRifFragmentTest.tab(main, 1);
        String row = ListaRifFragmentTest.rows(list).get(0);
        // A leading space before 20 keeps the check on the temperature, and the absence of "{wic_"
        // shows that the icon placeholders were turned into font glyphs.
        assertTrue(row, row.contains(" 20") && !row.contains("{wic_"));

        // the refuel reopened, its weather picked by hand among the font's conditions
        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        // A touch 10 px inside the first row opens that refuel's edit dialog, which is hosted by
        // the list fragment.
        Host.touch(rv, 10, rv.getChildAt(0).getTop() + 10);
        settle();
        form = dialog(list).getView();
        form.findViewById(R.id.weather).performClick();
        MaterialDialog picker = latestMaterialDialog();
        GridView grid = picker.getCustomView().findViewById(R.id.gridView1);
        List<String> offered = new ArrayList<>();
        // Collects each offered icon's result string so that the index of the one to click can be
        // found.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) offered.add(((IconaWeather) grid.getAdapter().getItem(i)).getRisultato());
        assertTrue(offered.toString(), offered.contains("owm:wic_owm_800") && offered.contains("owm:wic_owm_803"));
        // performItemClick only needs the position here; a null view and an id of 0 are enough to
        // select the condition.
        grid.performItemClick(null, offered.indexOf("owm:wic_owm_803"), 0);
        ((EditText) picker.getCustomView().findViewById(R.id.edTemperatura)).setText("12");
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        form.findViewById(R.id.bottone_accept).performClick();
        settle();
        // After saving, the hand-picked condition has replaced the owm:801 fetched earlier.
        assertEquals("owm:wic_owm_803", refuels().get(0).getWeatherConditions());
    }

    @Test
    public void aRefuelWhoseWeatherNamesNoConditionShowsNoWeatherInItsRow() {
        MainActivity main = start();
        // Two refuels at odometer 1000 and 1500; their weather is then written straight into the
        // table, matched by odometer value.
        ListaRifFragmentTest.refuel(1, 10, 1000, 40, 60, "Eni");
        ListaRifFragmentTest.refuel(1, 12, 1500, 30, 48, "Q8");
        ContentValues v = new ContentValues();
        v.put(SqlRif.WEATHER_TEMPERATURE, 50);
        // Each pair holds a condition and the odometer of its refuel: "[0]" names no condition,
        // while owm:800 does.
        for (String[] w : new String[][]{{"[0]", "1000"}, {"owm:800", "1500"}}) {
            v.put(SqlRif.WEATHER_CONDITIONS, w[0]);
            DBAdapter.getInstance().getDb().update(SqlRif.NOME_TAB, v, SqlRif.ODO + "=?", new String[]{w[1]});
        }
        Host.tapDrawer(main, 2);
        settle();
        ListaRifFragment list = (ListaRifFragment) ListaRifFragmentTest.tab(main, 1);
        ListaRifFragmentTest.rows(list);   // laid out as on a phone
        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        // Row 0 is the 1500 km refuel, which has a condition, and row 1 is the 1000 km one.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.weather).getVisibility());   // owm:800, newest
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.weather).getVisibility());      // [0]
    }

    @Test
    public void anAnswerCachedLessThanHalfAnHourAgoIsUsedWithoutAsking() throws Exception {
        MainActivity main = start();
        // The cache file is written before the form opens, with 801 replaced by 500. With no
        // FakeHosts, a saved owm:500 and 68.0 can only have come from this file.
        Files.write(new File(main.getCacheDir(), "openweather.json").toPath(),
                resource("openweathermap-weather.json").replace("801", "500").getBytes(StandardCharsets.UTF_8));
        View form = newRefuelWithWeather(main, "1");
        fix(main, 45.46, 9.19);

        DbRif saved = save(form);
        assertEquals("owm:500", saved.getWeatherConditions());
        assertEquals(68.0, saved.getWeatherTemperature(), 0.001);
    }

    @Test
    public void withNoAnswerFromEitherSourceTheRefuelIsSavedWithoutWeather() {
        MainActivity main = start();
        // Both sources are tried on the same app, and the second refuel is typed at 1500 so that
        // two separate refuels are saved.
        for (String source : new String[]{"1", "2"}) {
            View form = newRefuelWithWeather(main, source);
            CharSequence before = ((TextView) form.findViewById(R.id.weather)).getText().toString();
            fix(main, 45.46, 9.19);   // the host is not reached / the Awareness snapshot fails

            // With no answer, the weather label must keep the text it had before the fix.
            assertEquals(before, ((TextView) form.findViewById(R.id.weather)).getText().toString());
            form.findViewById(R.id.bottone_accept).performClick();
            field(form, "Odometer").setText(source.equals("1") ? "1000" : "1500");
            field(form, "Quantity").setText("40");
            field(form, "Price").setText("1.5");
            form.findViewById(R.id.bottone_accept).performClick();
            settle();
        }
        assertEquals(2, refuels().size());
        for (DbRif saved : refuels()) {
            // A null condition and a temperature of 0.0 are what a refuel saved without weather
            // holds.
            assertNull(saved.getWeatherConditions());
            assertEquals(0.0, saved.getWeatherTemperature(), 0.0);
        }
    }
}
