/*
 * Round-trips each kind of record through its Sql* class against the real schema. riempi gives a
 * bean a distinct value for every one-argument setter it can fill, the test overrides the few
 * properties that matter, writes the record and reads it back, and stessi compares every
 * no-argument getter of the two objects, except the names passed as not stored. nuovoMezzo
 * supplies a stored vehicle id for records that hang off a vehicle. The last test dumps four
 * tables as sorted text rows, writes a local save, empties the tables and photos, replays each
 * save file and expects the same rows and the same photo pixel.
 */
package com.dorvano.myfuellog2.tabdb;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.oggetti.ImpiantoEPrezzi;
import com.dorvano.myfuellog2.util.RegistraTabelleDaSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

/**
 * The schema DBAdapter creates takes what each Sql* class writes and gives it back, and a local
 * save restores the same rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void avvia() {
        Host.startProviders();
    }

    /** Gives every simple property of o a value of its own (strings without separators). */
    private static <T> T riempi(T o) throws Exception {
        // getMethods returns methods in no fixed order, so sorting by name gives each setter the
        // same value on every run and a failure reports the same numbers.
        Method[] ms = o.getClass().getMethods();
        Arrays.sort(ms, Comparator.comparing(Method::getName));
        int i = 1;
        for (Method m : ms) {
            if (!m.getName().startsWith("set") || m.getParameterCount() != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            // The counter moves for every one-argument setter, even one whose type gets no value,
            // so the first setter gets 2 and no two filled properties share a value.
            i++;
            // For i = 5 a String gets "v5", an int or Integer 5, a long or Long 1600000005000, a
            // double or Double 5.25, a primitive float 5.5f and a primitive boolean true; other
            // types, wrapped Float and Boolean among them, get null and are left as constructed.
            Object v = t == String.class ? "v" + i : t == int.class || t == Integer.class ? i
                    : t == long.class || t == Long.class ? 1600000000000L + i * 1000L
                    : t == double.class || t == Double.class ? i + 0.25 : t == float.class ? i + 0.5f
                    : t == boolean.class ? Boolean.TRUE : null;
            if (v != null) m.invoke(o, v);
        }
        return o;
    }

    /** Every getter of letto gives what scritto gives, except the named ones (not stored). */
    private static void stessi(Object scritto, Object letto, String... salvo) throws Exception {
        List<String> esclusi = Arrays.asList(salvo);
        for (Method m : scritto.getClass().getMethods()) {
            String n = m.getName();
            // Only parameterless methods starting with get or is count, inherited ones included;
            // getClass would differ for no reason and the excluded names are not stored.
            if (m.getParameterCount() != 0 || n.equals("getClass") || esclusi.contains(n)
                    || !(n.startsWith("get") || n.startsWith("is"))) continue;
            // The message carries class and getter name, so a failure points at the field; values
            // are compared with equals, so a double must come back exactly.
            assertEquals(scritto.getClass().getSimpleName() + "." + n, m.invoke(scritto), m.invoke(letto));
        }
    }

    private static String nuovoMezzo() throws Exception {
        DbMezzo m = riempi(new DbMezzo());
        // riempi's values are overwritten here, so the row is written without a preset id and with
        // these fixed stamps; registraMezzo returns the id used.
        m.setTabId(null);
        m.setCreatedAt(0);
        m.setModifiedAt(0);
        m.setAlimentazione2(2);
        return new SqlMezzo().registraMezzo(m);
    }

    @Test
    public void vehicleAndItsPhoto() throws Exception {
        DbMezzo m = riempi(new DbMezzo());
        m.setTabId(null);
        m.setAlimentazione2(2);
        SqlMezzo sql = new SqlMezzo();
        String id = sql.registraMezzo(m);
        // No exclusions: every getter of the vehicle must survive the write and read.
        stessi(m, sql.getMezzo(id));
        // The new vehicle gets the default expense types.
        assertTrue(new SqlTipoSpesa().getAllTipoSpesa(id, true, 0, false).size() > 50);

        DbFoto f = new DbFoto();
        f.setIdMezzo(id);
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // A 4×3 bitmap of a single opaque colour; reading back its height and one pixel checks
        // that size and colour both survive storage.
        b.eraseColor(0xff123456);
        f.setLaFoto(b);
        // registraFoto answers with the vehicle id the photo belongs to.
        assertEquals(id, sql.registraFoto(f));
        Bitmap letta = sql.getFoto(id).getLaFoto();
        assertEquals(3, letta.getHeight());
        assertEquals(0xff123456, letta.getPixel(2, 1));
    }

    @Test
    public void refuel() throws Exception {
        DbRif r = riempi(new DbRif());
        r.setTabId(null);
        r.setMezzoId(nuovoMezzo());
        r.setTipoRif(1);
        SqlRif sql = new SqlRif();
        // The record is read back by the id registraRifornimento returns; getNoRif is left out of
        // the comparison.
        stessi(r, sql.getRif(sql.registraRifornimento(r)), "getNoRif");
    }

    @Test
    public void expense() throws Exception {
        DbManutenzione s = riempi(new DbManutenzione());
        s.setTabId(null);
        s.setMezzoId(nuovoMezzo());
        SqlManutenzione sql = new SqlManutenzione();
        // Stamped at the save; worked out when listed, not stored: photo flag, overdue, part,
        // days/distance since, period.
        stessi(s, sql.getManutenzione(sql.registraManutenzione(s, true)), "getCreatedAt", "getModifiedAt",
                "isHaFoto", "isScaduta", "getRicambio", "getDaQuantiGiorni", "getDaQuantiKm", "getPeriodo");
    }

    @Test
    public void expenseType() throws Exception {
        DbTipoSpesa t = riempi(new DbTipoSpesa());
        t.setTabId(null);
        t.setCreatedAt(0);
        t.setModifiedAt(0);
        t.setMezzoId(nuovoMezzo());
        // A fixed icon name, because getTipoSpesa looks the row up by vehicle and icon.
        t.setIcona("mia.png");
        SqlTipoSpesa sql = new SqlTipoSpesa();
        sql.registraTipoSpesa(t);
        DbTipoSpesa letto = sql.getTipoSpesa(t.getMezzoId(), "mia.png");
        // The shown name is the stored one; recharge fields belong to fuel cards; varie is not read back.
        stessi(t, letto, "getNomeScelto", "getImportoRicarica", "getTipoRicarica", "getVarie");
        // The name read back through getNomeScelto is the stored name.
        assertEquals(t.getNome(), letto.getNomeScelto());
    }

    @Test
    public void stationWithItsPriceNearby() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("ora_schedula_prezzi", 1L).commit();
        DbImpianto im = riempi(new DbImpianto());
        im.setIdImpianto("it4321");
        im.setPreferito(0);
        im.setLatitudine(45.0);
        im.setLongitudine(9.0);
        // The sine and cosine properties are set from the same 45 N, 9 E as latitude and
        // longitude, replacing riempi's unrelated numbers, so every stored form of the position
        // agrees.
        im.setSinLat(Math.sin(Math.toRadians(45.0)));
        im.setCosLat(Math.cos(Math.toRadians(45.0)));
        im.setSinLng(Math.sin(Math.toRadians(9.0)));
        im.setCosLng(Math.cos(Math.toRadians(9.0)));
        DbPrezzo p = riempi(new DbPrezzo());
        p.setIdImpianto("it4321");
        p.setTipoCarburante(1);
        SqlImpianti sql = new SqlImpianti();
        // Both writes report a positive result on success.
        assertTrue(sql.registraImpianto(im) > 0);
        assertTrue(sql.registraPrezzo(p) > 0);

        // 45.003 N is about 330 m north of the station.
        ArrayList<ImpiantoEPrezzi> vicini = sql.prendiVicini(10, 1, 45.003, 9.0, 900, 0L, 3, false);
        assertEquals(1, vicini.size());
        ImpiantoEPrezzi v = vicini.get(0);
        assertEquals("it4321", v.getIdImpianto());
        assertEquals(im.getMarca(), v.getMarca());
        assertEquals(im.getIndirizzo(), v.getIndirizzo());
        assertEquals(im.getComune(), v.getComune());
        assertEquals(p.getCarburante(), v.getCarburante());
        assertEquals(p.getPrezzo(), v.getPrezzo(), 0);
        assertEquals(p.getDataAggiornamento(), v.getDataAggiornamento());
        // 0.003 degrees of latitude at about 111.2 km per degree is about 334 m; the 5 m tolerance
        // allows for the earth model used.
        assertEquals(334, v.getDistanzaMetri(), 5);
        // The price row read back by station and fuel type 1 must match every getter of the one
        // written.
        stessi(p, sql.getAllPrezzi("it4321", 1, 0).get(0));
        // Farther than the radius asked: none.
        assertTrue(sql.prendiVicini(10, 1, 45.02, 9.0, 900, 0L, 3, false).isEmpty());
    }

    @Test
    public void trackPoints() throws Exception {
        DbTrack k = riempi(new DbTrack());
        // No vehicle is registered first; the track rows take the id "m1" as given.
        k.setMezzoId("m1");
        SqlTrack sql = new SqlTrack();
        assertTrue(sql.registraTrack(k) > 0);
        // The full list for the vehicle and its latest point must both give back the single point
        // written.
        stessi(k, sql.getAllTrack("m1").get(0));
        stessi(k, sql.getUltimaTrack("m1"));
    }

    private static List<String> righe(String tabella) {
        List<String> righe = new ArrayList<>();
        // Blob columns are skipped, so photos are compared by pixel at the end; each row becomes
        // "column=value;" pairs.
        try (Cursor c = DBAdapter.getInstance().getDb().rawQuery("select * from " + tabella, null)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++)
                    // A save writes an empty text for a null one.
                    if (c.getType(i) != Cursor.FIELD_TYPE_BLOB) sb.append(c.getColumnName(i)).append('=').append(c.isNull(i) ? "" : c.getString(i)).append(';');
                righe.add(sb.toString());
            }
        }
        // Sorting makes the comparison independent of the order rows come back in before and after
        // the restore.
        Collections.sort(righe);
        return righe;
    }

    @Test
    public void localSaveRestoresTheSameRows() throws Exception {
        String id = nuovoMezzo();
        DbRif r = riempi(new DbRif());
        r.setTabId(null);
        r.setMezzoId(id);
        r.setTipoRif(1);
        new SqlRif().registraRifornimento(r);
        DbManutenzione s = riempi(new DbManutenzione());
        s.setTabId(null);
        s.setMezzoId(id);
        new SqlManutenzione().registraManutenzione(s, true);
        DbFoto f = new DbFoto();
        f.setIdMezzo(id);
        f.setLaFoto(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        f.getLaFoto().eraseColor(0xff00ff00);
        new SqlMezzo().registraFoto(f);
        // The photo table is not dumped as text; the photo is checked by one pixel after the
        // restore.
        String[] tabelle = {"tabAuto", "tabRif", "tabManutenzione", "tabTipiSpesa"};
        Map<String, List<String>> prima = new HashMap<>();
        for (String t : tabelle) prima.put(t, righe(t));

        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "save");
        DBAdapter.getInstance().salvaInLocale("save", null, false);
        // The files appear after salvaInLocale returns, so this waits up to 200 × 50 ms = 10 s for
        // five files in the save folder, then 300 ms more so a file still being written is not
        // read.
        for (int i = 0; i < 200 && (dir.listFiles() == null || dir.listFiles().length < 5); i++) Thread.sleep(50);
        Thread.sleep(300);
        File[] files = dir.listFiles();
        Arrays.sort(files);
        // One file per kind of record, each named by a three-letter prefix and 1.
        assertEquals("[FOT1.json, MAN1.json, MEZ1.json, RIF1.json, TIP1.json]", Arrays.toString(Arrays.stream(files).map(File::getName).toArray()));

        // Tables and photos are emptied first, so anything found afterwards comes from the save
        // files.
        for (String t : tabelle) DBAdapter.getInstance().getDb().delete(t, null, null);
        new SqlMezzo().deleteAllFoto();
        // The first three letters of each file name (FOT, MAN, MEZ, RIF, TIP) pass as the kind to
        // replay; registraDaFile must report success, with the file name as the message.
        for (File x : files) assertTrue(x.getName(), RegistraTabelleDaSave.registraDaFile(x, "I", x.getName().substring(0, 3)));
        // Each table must hold exactly the rows dumped before the save.
        for (String t : tabelle) assertEquals(t, prima.get(t), righe(t));
        assertEquals(0xff00ff00, new SqlMezzo().getFoto(id).getLaFoto().getPixel(1, 1));
    }
}
