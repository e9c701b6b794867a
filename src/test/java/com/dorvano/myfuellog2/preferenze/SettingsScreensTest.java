/*
 * Tests the local sub-screens reached from settings: the data check, the refuel row layout, the
 * manual and privacy pages, and About. Each test opens its screen with
 * SettingsActivityTest.apriVoce, adds refuels with rifornimento when needed, clicks a button and
 * reads the text it shows or the preference it stores.
 */
package com.dorvano.myfuellog2.preferenze;

import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.apriVoce;
import static com.dorvano.myfuellog2.preferenze.SettingsActivityTest.rifornimento;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local sub-screens of the settings: check data, refuel row, manual, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Text of a TextView in the given activity.
     */
    private static String testo(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Number of refuel rows that getArrayConsumo(2, …) returns for the first vehicle.
     */
    private static int righe() {
        return new SqlRif().getArrayConsumo(2, new com.dorvano.myfuellog2.tabdb.SqlMezzo().getAllMezzi(false, true).get(0).getTabId()).size();
    }

    @Test
    public void checkDataCountsThenRemovesADuplicateRefuel() {
        MainActivity main = Host.throughIntroWithCar();
        // Two refuels with the same date, odometer, price and litres make one duplicate pair.
        rifornimento(1_600_000_000_000L, 1000, 50, 30);
        rifornimento(1_600_000_000_000L, 1000, 50, 30);
        rifornimento(1_601_000_000_000L, 1500, 51, 30);
        CheckDataActivity c = apriVoce(main, CheckDataActivity.class);

        c.findViewById(R.id.bottone_duplicati).performClick();
        // With the remove box unchecked, the duplicates are only counted and all three rows stay.
        assertEquals("1 duplicates found", testo(c, R.id.risultato));
        assertEquals(3, righe());

        ((CheckBox) c.findViewById(R.id.remove)).setChecked(true);
        c.findViewById(R.id.bottone_duplicati).performClick();
        // the count shown is taken after the removal
        assertEquals("No duplicates found", testo(c, R.id.risultato));
        // After a removal the box is cleared, so the next click only counts.
        assertFalse(((CheckBox) c.findViewById(R.id.remove)).isChecked());
        // Worked example: three rows less the one duplicate leave two.
        assertEquals(2, righe());
    }

    @Test
    public void checkDataFlagsARefuelFarFromTheMeanPrice() {
        MainActivity main = Host.throughIntroWithCar();
        CheckDataActivity c = apriVoce(main, CheckDataActivity.class);
        c.findViewById(R.id.bottone_check_data).performClick();
        // With no refuels, the check reports the OK text.
        assertEquals(c.getString(android.R.string.ok), testo(c, R.id.risultato));

        rifornimento(1_600_000_000_000L, 1000, 50, 30);
        rifornimento(1_601_000_000_000L, 1500, 51, 30);
        // Prices 50, 51 and 10 for the same 30 litres; the assertions below expect only the 10 to
        // be flagged.
        rifornimento(1_602_000_000_000L, 2000, 10, 30);
        c.findViewById(R.id.bottone_check_data).performClick();
        String r = testo(c, R.id.risultato);
        assertTrue(r, r.startsWith("My car\n"));
        assertTrue(r, r.contains("check the value: price ± 30%"));
        // Splitting on the phrase gives one more piece than it has occurrences, so exactly one
        // warning is expected.
        assertEquals(1, r.split("check the value").length - 1);
    }

    @Test
    public void theChosenRowLayoutIsStoredAndUsed() {
        MainActivity main = Host.throughIntroWithCar();
        ChooseRowRifActivity c = apriVoce(main, ChooseRowRifActivity.class);
        // The card chosen is stored as 2 both in the preferences and in the static field
        // TabAdapter reads.
        c.findViewById(R.id.card_view_minimal_foto).performClick();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(c).getInt("pref_tipo_row_rifornimenti", 0));
        assertEquals(2, TabAdapter.tipoRowRifornimenti);
        // The chosen layout's label is shown in orange.
        assertEquals(c.getColor(R.color.orange_500), ((TextView) c.findViewById(R.id.tipo_3)).getCurrentTextColor());
    }

    @Test
    public void theManualAndThePrivacyPolicyOpenTheirPages() {
        MainActivity main = Host.throughIntroWithCar();
        ManualActivity m = apriVoce(main, ManualActivity.class);
        assertEquals("https://manual-host.example/manual_en.html", shadowOf((WebView) m.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the manual records when its cache was cleared; 0 would mean it was never
        // recorded.
        assertTrue("the cache was cleared now", PreferenceManager.getDefaultSharedPreferences(m).getLong("quandoPulitoIstruzioni", 0) > 0);

        AboutLibraryActivity a = apriVoce(main, AboutLibraryActivity.class);
        // This About entry opens ManualActivity with the privacy policy page.
        a.findViewById(R.id.aboutSpecial2).performClick();
        ManualActivity p = Host.nextActivity(ManualActivity.class);
        assertEquals("https://policy-host.example/privacy_policy.html", shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsPROOnlyForAProUser() {
        MainActivity main = Host.throughIntroWithCar();
        AboutLibraryActivity a = apriVoce(main, AboutLibraryActivity.class);
        // Without the purchase flag the version line has no PRO mark.
        assertEquals("Version 1.0 (1)", testo(a, R.id.aboutVersion));

        // what MainActivity.handlePurchase writes after a purchase
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", 1).apply();
        // Reopened so the screen reads the flag just written.
        a = apriVoce(main, AboutLibraryActivity.class);
        assertEquals("Version 1.0 PRO (1)", testo(a, R.id.aboutVersion));
    }
}
