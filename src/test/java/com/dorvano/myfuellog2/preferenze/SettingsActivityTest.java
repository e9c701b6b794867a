/*
 * Tests the settings screen and holds static helpers that the other settings tests import.
 * apriImpostazioni opens settings from the drawer, and apriVoce then finds the entry whose intent
 * targets a given activity and returns the screen it opens. rifornimento and spesa add rows to the
 * first vehicle straight through the SQL classes, and attendi polls the main looper for work that
 * posts back from threads. The tests change a preference the way its dialog or switch would, then
 * check stored values, WorkManager queues, static fields of TabAdapter or finished activities.
 */
package com.dorvano.myfuellog2.preferenze;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Each test starts from a MainActivity that has gone through the intro with one car.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens the settings from the drawer of a MainActivity that went through the intro. */
    static SettingsActivity.SettingsFragment apriImpostazioni(MainActivity main) {
        Host.tapDrawer(main, 32);
        SettingsActivity s = Host.nextActivity(SettingsActivity.class);
        assertNotNull(s);
        // The settings fragment is the one placed in settings_container.
        return (SettingsActivity.SettingsFragment) s.getSupportFragmentManager().findFragmentById(com.dorvano.myfuellog2.R.id.settings_container);
    }

    /** Taps the settings entry that opens cls and returns the screen it opened. */
    static <T extends Activity> T apriVoce(MainActivity main, Class<T> cls) {
        // The entry is found by the class name in its intent, not by key or title, so a moved
        // entry is still found.
        Preference p = cerca(apriImpostazioni(main).getPreferenceScreen(), cls.getName());
        p.performClick();
        Host.idle();
        // Returns the activity started by the click, or null if none was started.
        return Host.nextActivity(cls);
    }

    /**
     * Depth-first search of the preference tree for the first entry whose intent component has the
     * given class name; it returns null when none matches.
     */
    private static Preference cerca(PreferenceGroup g, String classe) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (p.getIntent() != null && classe.equals(p.getIntent().getComponent().getClassName())) return p;
            if (p instanceof PreferenceGroup && cerca((PreferenceGroup) p, classe) != null) return cerca((PreferenceGroup) p, classe);
        }
        return null;
    }

    /** A refuel of the first vehicle, registered through SqlRif. */
    static DbRif rifornimento(long data, int odo, double prezzo, double litri) {
        // Every required text field is set to an empty string and tipoRif to 1; the row always
        // goes to the first vehicle that getAllMezzi returns.
        DbRif r = new DbRif();
        r.setMezzoId(new SqlMezzo().getAllMezzi(false, true).get(0).getTabId());
        r.setDataRif(data);
        r.setOdo(odo);
        r.setPrezzo(prezzo);
        r.setQuantita(litri);
        r.setTipoRif(1);
        r.setIcona("");
        r.setIndirizzo("Via Roma 1");
        r.setIndirizzoStation("");
        r.setNote("");
        r.setMarca("");
        r.setViaggio("");
        new SqlRif().registraRifornimento(r);
        return r;
    }

    /** A user adds a refuel from the Home button, typing into the four number fields of the form. */
    static void nuovoRifornimento(MainActivity main) {
        // The Home button opens the refuel form as a DialogRifornimento, which may be nested in a
        // child fragment manager, hence trova.
        main.findViewById(com.dorvano.myfuellog2.R.id.fab).performClick();
        Host.idle();
        android.view.View v = trova(main.getSupportFragmentManager()).getView();
        ((android.widget.EditText) v.findViewById(com.dorvano.myfuellog2.R.id.edOdo)).setText("1000");
        ((android.widget.EditText) v.findViewById(com.dorvano.myfuellog2.R.id.edPrezzo)).setText("1.8");
        ((android.widget.EditText) v.findViewById(com.dorvano.myfuellog2.R.id.edQuantita)).setText("30");
        ((android.widget.EditText) v.findViewById(com.dorvano.myfuellog2.R.id.edImporto)).setText("54");
        v.findViewById(com.dorvano.myfuellog2.R.id.bottone_accept).performClick();
        Host.idle();
    }

    /**
     * Depth-first search through each fragment and its child fragments; it returns the first
     * refuel dialog found, or null.
     */
    private static com.dorvano.myfuellog2.rifornimenti.DialogRifornimento trova(androidx.fragment.app.FragmentManager fm) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof com.dorvano.myfuellog2.rifornimenti.DialogRifornimento) return (com.dorvano.myfuellog2.rifornimenti.DialogRifornimento) f;
            com.dorvano.myfuellog2.rifornimenti.DialogRifornimento d = trova(f.getChildFragmentManager());
            if (d != null) return d;
        }
        return null;
    }

    /** An expense of the first vehicle, registered through SqlManutenzione. */
    static DbManutenzione spesa(long data, int odo, double prezzo) {
        // Quantity 1.0 and the icon lavaggio.png; the row always goes to the first vehicle.
        DbManutenzione m = new DbManutenzione();
        m.setMezzoId(new SqlMezzo().getAllMezzi(false, true).get(0).getTabId());
        m.setDataManutenzione(data);
        m.setOdo(odo);
        m.setPrezzo(prezzo);
        m.setQuantita(1.0);
        m.setIcona("lavaggio.png");
        m.setNote("");
        m.setRicambio("");
        m.setIntervento("");
        m.setOfficina("");
        m.setIndirizzo("");
        m.setViaggio("");
        new SqlManutenzione().registraManutenzione(m, true);
        return m;
    }

    /**
     * Counts every row of the table, whichever vehicle it belongs to.
     */
    static long righe(String tabella) {
        return DatabaseUtils.queryNumEntries(DBAdapter.getInstance().getDb(), tabella);
    }

    /** Runs the main looper until cond holds (work handed to threads posts back to it); at most 10 s. */
    static void attendi(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; each sleep is followed by Host.idle so callbacks
        // posted by background threads get to run.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        // Checked once more after the loop, so a timeout fails with this message.
        assertTrue("waited 10 s", cond.getAsBoolean());
    }

    /** What the list dialog does when the user picks a value. */
    private static void scegli(ListPreference p, String valore) {
        // The value is stored only if the change listener accepts it, which is how the list dialog
        // behaves.
        if (p.callChangeListener(valore)) p.setValue(valore);
        Host.idle();
    }

    /**
     * Blocks until WorkManager returns the work records of that unique name.
     */
    private static List<WorkInfo> lavori(String nome) throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(nome).get();
    }

    @Test
    public void aChangedHourReschedulesTheRemindersInMainActivity() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        SettingsActivity.SettingsFragment f = apriImpostazioni(main);
        // The reminder work is cancelled first, so an ENQUEUED entry afterwards can only come from
        // the hour change.
        WorkManager.getInstance(main).cancelUniqueWork("notifica_manutenzione").getResult().get();
        assertTrue(lavori("notifica_manutenzione").get(0).getState().isFinished());

        scegli(f.findPreference("noti_no_hour_preferred"), "9");

        assertEquals("9", PreferenceManager.getDefaultSharedPreferences(main).getString("noti_no_hour_preferred", ""));
        List<WorkInfo> w = lavori("notifica_manutenzione");
        // The newest record of the unique work is the last one in the list.
        assertEquals(WorkInfo.State.ENQUEUED, w.get(w.size() - 1).getState());
    }

    @Test
    public void thePriceOptionsScheduleTheDownloadNow() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        SettingsActivity.SettingsFragment f = apriImpostazioni(main);
        // A country is chosen before the switch is turned on; the test then expects both the
        // periodic and the immediate price download to be queued.
        scegli(f.findPreference("pref_nation_prices"), "it");
        ((SwitchPreferenceCompat) f.findPreference("usa_prezzi")).performClick();
        Host.idle();

        assertEquals(WorkInfo.State.ENQUEUED, lavori("aggiorna_prezzi").get(0).getState());
        assertFalse(lavori("aggiorna_prezzi_subito").isEmpty());
    }

    @Test
    public void theLanguageReachesTheNextScreenAndTheTripSwitchTheTabAdapter() {
        MainActivity main = Host.throughIntroWithCar();
        SettingsActivity.SettingsFragment f = apriImpostazioni(main);
        scegli(f.findPreference("pref_language"), "it");
        ((SwitchPreferenceCompat) f.findPreference("pref_hide_kme_trips")).performClick();
        Host.idle();

        // The trip switch sets the static flag read by TabAdapter.
        assertTrue(TabAdapter.hidePriceEurInTrips);
        // Settings are opened again so the new screen is built with the chosen language.
        SettingsActivity.SettingsFragment f2 = apriImpostazioni(main);
        assertEquals("it", f2.requireActivity().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theDarkThemeIsOnlyForAProUser() {
        MainActivity main = Host.throughIntroWithCar();
        SettingsActivity.SettingsFragment f = apriImpostazioni(main);
        SwitchPreferenceCompat tema = f.findPreference("com.dorvano.myfuellog2.theme");
        // Without the purchase flag the theme switch is disabled, and a click on it stores
        // nothing.
        assertFalse(tema.isEnabled());
        tema.performClick();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("com.dorvano.myfuellog2.theme", 0));

        // what MainActivity.handlePurchase writes after a purchase
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", 1).apply();
        // Reopened so the screen reads the purchase flag again.
        f = apriImpostazioni(main);
        tema = f.findPreference("com.dorvano.myfuellog2.theme");
        tema.performClick();
        Host.idle();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("com.dorvano.myfuellog2.theme", 0));
        // Turning the theme on finishes both the settings and the main screen, then starts a new
        // MainActivity.
        assertTrue(f.requireActivity().isFinishing());
        assertTrue(main.isFinishing());
        assertNotNull(Host.nextActivity(MainActivity.class));
    }
}
