/*
 * Exercises ImportOthersApp on backups written here in three other apps' formats, and the intro
 * slide that offers an import. Each reader test writes a file under the cache folder and calls the
 * reader twice. With false it is a preview that returns the vehicle name and writes nothing. With
 * true it imports and returns an empty string. The test then checks the new vehicle through mezzo
 * and its rows through righe, so a call with false always comes before the lookup that expects
 * null. The intro test pages a ViewPager found by pager and reads the choice stored in the shared
 * preferences.
 */
package com.dorvano.myfuellog2.preferenze;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.slides.MyIntro;
import com.dorvano.myfuellog2.slides.SlideImportOld;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The import the intro offers and the readers of other apps' files it would call (Fuelio
 * CSV, aCar zip, My Cars XML), each on a file made here in that app's format.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportOthersAppTest {

    /**
     * Writes testo into a file at a path relative to the cache folder; mkdirs is needed because
     * names such as "Fuelio/backup-local/…" contain folders that do not exist yet.
     */
    private static File scrivi(String nome, String testo) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nome);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(testo);
        }
        return f;
    }

    /**
     * Exact-name search over every vehicle from getAllMezzi(false, true); it returns null when
     * there is no match, which is what the preview assertions rely on.
     */
    private static DbMezzo mezzo(String nome) {
        for (DbMezzo m : new SqlMezzo().getAllMezzi(false, true))
            if (m.getNome().equals(nome)) return m;
        return null;
    }

    /** "odo/parziale/importo/quantita" of a vehicle's rows of a table, oldest first. */
    private static List<String> righe(String sql, String mezzoId) {
        // Each row becomes its selected columns joined by "/", in the order the query names them,
        // so the SQL decides the string's shape; a NULL column gives a null from getString and is
        // appended as "null".
        List<String> r = new ArrayList<>();
        // The try-with-resources closes the cursor even if an assertion in a caller fails later.
        try (Cursor c = DBAdapter.getInstance().getDb().rawQuery(sql, new String[]{mezzoId})) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "/").append(c.getString(i));
                r.add(s.toString());
            }
        }
        return r;
    }

    /**
     * Depth-first search of the view tree that returns the first ViewPager met, or null when the
     * tree has none.
     */
    private static androidx.viewpager.widget.ViewPager pager(android.view.View v) {
        if (v instanceof androidx.viewpager.widget.ViewPager) return (androidx.viewpager.widget.ViewPager) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager p = pager(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    @Test
    public void theIntroOffersTheDriveRestoreAndNoSkipsIt() {
        Host.startProviders();
        Host.launch();
        MyIntro intro = Host.nextActivity(MyIntro.class);
        // Jumps to page 3 without animation; the slide is then picked from the fragment manager by
        // type, not by position.
        pager(intro.getWindow().getDecorView()).setCurrentItem(3, false);
        // Lets the pager create the slide's fragment and view before they are looked up.
        Host.idle();
        SlideImportOld slide = null;
        // If more than one SlideImportOld were attached, the last one listed would be kept.
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (f instanceof SlideImportOld) slide = (SlideImportOld) f;
        // no backup of another app is looked for, so the slide offers the Google Drive restore
        assertNotNull(slide.getView().findViewById(R.id.scrittaWait));
        slide.getView().findViewById(R.id.buttonYes).performClick();
        // "Yes" starts the Google sign-in screen for a result, which is the first step of the
        // restore offered by the slide.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(intro).getNextStartedActivityForResult().intent.getComponent().getClassName());

        slide.getView().findViewById(R.id.buttonNo).performClick();
        Host.idle();
        // After "No", the preference "sceltoImport" must hold 2; the fallback 0 would mean nothing
        // was stored.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(intro).getInt("sceltoImport", 0));
    }

    @Test
    public void aFuelioBackupBecomesAVehicleWithRefuelsAndCosts() throws Exception {
        // Runs the intro with one car already present, so the imported vehicle is a second one.
        Host.throughIntroWithCar();
        File csv = scrivi("Fuelio/backup-local/vehicle-1-sync.csv", String.join("\n",
                "\"## Vehicle\"",
                "\"Name\",\"Description\",\"DistUnit\",\"FuelUnit\",\"ConsumptionUnit\",\"ImportCSVDateFormat\",\"VIN\",\"Insurance\",\"Plate\",\"Make\",\"Model\",\"Year\",\"TankCount\",\"Tank1Type\",\"Tank2Type\",\"Active\"",
                "\"Panda\",\"\",\"0\",\"0\",\"0\",\"yyyy-MM-dd HH:mm\",\"\",\"\",\"AB123CD\",\"Fiat\",\"Panda\",\"2012\",\"1\",\"100\",\"0\",\"1\"",
                "\"## Log\"",
                "\"Data\",\"Odo (km)\",\"Fuel (litres)\",\"Full\",\"Price (optional)\",\"l/100km (optional)\",\"latitude (optional)\",\"longitude (optional)\",\"City (optional)\",\"Notes (optional)\",\"Missed\",\"TankNumber\",\"FuelType\",\"VolumePrice\"",
                "\"2020-01-10 12:30\",\"10000\",\"30.5\",\"1\",\"50.3\",\"0\",\"45.1\",\"9.2\",\"Milano\",\"first\",\"0\",\"1\",\"110\",\"1.65\"",
                "\"10/02/2020\",\"10300\",\"20\",\"1\",\"33\",\"0\",\"\",\"\",\"\",\"\",\"0\",\"1\",\"110\",\"1.65\"",
                "\"2020-02-10 08:00\",\"10600.6\",\"20\",\"0\",\"33\",\"0\",\"\",\"\",\"\",\"\",\"0\",\"1\",\"110\",\"1.65\"",
                "\"## CostCategories\"",
                "\"CostTypeID\",\"Name\",\"priority\",\"color\"",
                "\"6\",\"Car wash\",\"0\",\"#ffffff\"",
                "\"## Costs\"",
                "\"CostTitle\",\"Date\",\"Odo\",\"CostTypeID\",\"Notes\",\"Cost\",\"flag\",\"idR\",\"read\",\"RemindOdo\",\"RemindDate\",\"isTemplate\"",
                "\"Wash\",\"2020-03-01 10:00\",\"10700\",\"6\",\"inside\",\"12.5\",\"0\",\"0\",\"0\",\"0\",\"2011-01-01\",\"0\"",
                "\"Service\",\"2020-03-02 10:00\",\"10710\",\"1\",\"\",\"150\",\"0\",\"0\",\"0\",\"20000\",\"2011-01-01\",\"0\""));

        // The preview reads the whole CSV and returns only the vehicle name.
        assertEquals("Panda", new ImportOthersApp().leggiFileFuelio(csv, false));
        assertNull("the preview writes nothing", mezzo("Panda"));
        assertEquals("", new ImportOthersApp().leggiFileFuelio(csv, true));

        // Once the import has run, the vehicle can be found by the name from the CSV.
        DbMezzo panda = mezzo("Panda");
        assertEquals("AB123CD", panda.getTarga());
        assertEquals(2012, panda.getAnno());
        // the row with a date in another format is dropped; "Full" 0 is a partial fill-up
        assertEquals(List.of("10000/0/50.3/Milano", "10601/1/33/"),
                righe("select odo, parziale, importo, indirizzo_station from tabRif where mezzoId=? order by dataRif", panda.getTabId()));
        // Category 6, named "Car wash", gives the icon lavaggio.png and a note made of the title
        // and the notes joined by a space; category 1 has no row in CostCategories and gets
        // altro.png, and RemindOdo 20000 becomes prossimoKM.
        assertEquals(List.of("lavaggio.png/Wash inside/0", "altro.png/Service/20000"),
                righe("select icona, note, prossimoKM from tabManutenzione where mezzoId=? order by dataSpesa", panda.getTabId()));
    }

    @Test
    public void anACarArchiveBecomesAVehicleWithItsFillUps() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // The backup is a zip archive with an .abp name, placed in its own folder under the cache.
        File zip = new File(main.getCacheDir(), "zonewalker-acar/acar-backup.abp");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("vehicles.xml"));
            z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><vehicles><vehicle id=\"1\"><name>Golf</name><make>Volkswagen</make>"
                    + "<year>2015</year><license-plate>ZZ999</license-plate><distance-unit>Kilometers</distance-unit><volume-unit>Liters</volume-unit>"
                    + "<fillup-records><fillup-record id=\"1\"><date>01/15/2021 - 09:30</date><odometer-reading>5000.4</odometer-reading>"
                    + "<volume>40.5</volume><total-cost>60.75</total-cost><partial>false</partial><fuel-brand>Esso</fuel-brand></fillup-record>"
                    + "<fillup-record id=\"2\"><date>02/15/2021 - 09:30</date><odometer-reading>5600</odometer-reading><volume>20</volume>"
                    + "<total-cost>30</total-cost><partial>true</partial></fillup-record></fillup-records></vehicle></vehicles>").getBytes());
        }

        // The preview opens the archive and returns the name from vehicles.xml without importing.
        assertEquals("Golf", new ImportOthersApp().leggiFileAcar(zip, false));
        assertNull(mezzo("Golf"));
        assertEquals("", new ImportOthersApp().leggiFileAcar(zip, true));
        DbMezzo golf = mezzo("Golf");
        assertEquals("ZZ999", golf.getTarga());
        // Worked example: odometer 5000.4 is stored as 5000, partial false/true give parziale 0/1,
        // and the second record has no fuel-brand, so marca is NULL and righe shows "null".
        assertEquals(List.of("5000/0/60.75/Esso", "5600/1/30/null"),
                righe("select odo, parziale, importo, marca from tabRif where mezzoId=? order by dataRif", golf.getTabId()));

        // an entry leaving the folder stops the import
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // A new stream over the same file replaces the earlier archive with one whose only
            // entry climbs out of the archive's folder.
            z.putNextEntry(new ZipEntry("../x/vehicles.xml"));
            z.write("<vehicles/>".getBytes());
        }
        // The import returns an empty string here too.
        assertEquals("", new ImportOthersApp().leggiFileAcar(zip, true));
        // Resolved against the archive's folder, "../x/vehicles.xml" would land in cacheDir/x, so
        // its absence shows the entry was never written.
        assertFalse(new File(main.getCacheDir(), "x/vehicles.xml").exists());
    }

    @Test
    public void aMyCarsExportBecomesAVehicleWithItsRefuels() throws Exception {
        Host.throughIntroWithCar();
        // The car is linked to its refuels only by car_name, and refuelDistanceType "odometer"
        // makes distance an odometer reading.
        File xml = scrivi("MyCar/backup.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><mycar>"
                + "<preferences><refuelDistanceType>odometer</refuelDistanceType></preferences>"
                + "<car><name>Clio</name><made>Renault</made><year>2010</year><init_mileage>1000</init_mileage><fuel_type>0</fuel_type><distance_unit>1</distance_unit></car>"
                + "<refuel><car_name>Clio</car_name><refuelDate>2021-05-01 10:00</refuelDate><distance>1500</distance><quantity>40</quantity>"
                + "<price>1.8</price><fuel_type>0</fuel_type><refuel_type>0</refuel_type><fuel_station>Q8</fuel_station></refuel>"
                + "<refuel><car_name>Clio</car_name><refuelDate>2021-06-01 10:00</refuelDate><distance>2000</distance><quantity>20</quantity>"
                + "<price>1.7</price><cost_def_curr>35.5</cost_def_curr><refuel_type>1</refuel_type></refuel></mycar>");

        assertEquals("Clio", new ImportOthersApp().leggiFileMyCar(xml, false));
        assertNull(mezzo("Clio"));
        // Only the rows written count here, so the return value is not checked.
        new ImportOthersApp().leggiFileMyCar(xml, true);
        DbMezzo clio = mezzo("Clio");
        assertEquals(2010, clio.getAnno());
        // a price per litre becomes the total; the cost in the home currency is taken as it is
        assertEquals(List.of("1500/0/72/Q8", "2000/1/35.5/"),
                righe("select odo, parziale, importo, marca from tabRif where mezzoId=? order by dataRif", clio.getTabId()));
    }
}
