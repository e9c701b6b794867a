/*
 * Stores and reads GPS track points in one SQLite table, one row per point, tagged by mezzoId and
 * a trip id. The constructor takes the shared database from DBAdapter, so every method works on
 * that single connection. registraTrack inserts a point built by riempiDatiTrack. The read methods
 * fetch columns in LISTA_CAMPI_PUNTI order and read them back by position, so that array, the
 * create statement and the cursor indexes must stay aligned. A null mezzoId means "all rows" in
 * each read and count method, and both deletes run between DBAdapter's iniziaTransaction and
 * fineTransaction calls.
 */
package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SqlTrack {

    public static final String NOME_TAB_PUNTI = "tabTrkPunti";
    private static final String MEZZOID = "mezzoId";
    private static final String TIME = "time";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ALTITUDE = "altitude";
    private static final String ACCURACY = "accuracy";
    private static final String SPEED = "speed";
    private static final String PAUSE = "pause";
    private static final String ID_VIAGGIO = "id_trip";
    private static final String MAX_SPEED = "max_speed";
    private static final String DISTANCE = "distance";

    /**
     * The table has no primary key or unique constraint, so two points with the same mezzoId and
     * time can coexist.
     */
    public static final String DATABASE_CREATE_PUNTI =
            "create table "
                    + NOME_TAB_PUNTI + " ("
                    + MEZZOID + " VARCHAR,"
                    + TIME + " INTEGER,"
                    + LATITUDE + " DOUBLE,"
                    + LONGITUDE + " DOUBLE,"
                    + ALTITUDE + " DOUBLE,"
                    + ACCURACY + " DOUBLE,"
                    + SPEED + " DOUBLE,"
                    + PAUSE + " INTEGER,"
                    + ID_VIAGGIO + " VARCHAR,"
                    + MAX_SPEED + " DOUBLE,"
                    + DISTANCE + " INTEGER);";

    /**
     * Cursor positions follow this order: 0 is mezzoId and 1 is time, up to 9 for max_speed and 10
     * for distance. Reordering or inserting a name shifts every getXxx(index) call below.
     */
    private static String[] LISTA_CAMPI_PUNTI = {MEZZOID, TIME, LATITUDE, LONGITUDE, ALTITUDE, ACCURACY, SPEED,
            PAUSE, ID_VIAGGIO, MAX_SPEED,DISTANCE};

    private SQLiteDatabase db;

    /**
     * Reuses DBAdapter's open database rather than opening its own, so DBAdapter must be
     * initialised before any SqlTrack is built.
     */
    public SqlTrack() {
        db = DBAdapter.getInstance().getDb1();
    }

    public Long registraTrack(DbTrack track) {
        long ritorno;
        ContentValues v = riempiDatiTrack(track);

        // SQLiteDatabase.insert returns the new rowid, or -1 if the insert fails; the value is
        // boxed into the Long result.
        ritorno = db.insert(NOME_TAB_PUNTI, null, v);

        return ritorno;
    }

    private ContentValues riempiDatiTrack(DbTrack track) {

        ContentValues v = new ContentValues();

        v.put(MEZZOID, track.getMezzoId());
        v.put(TIME, track.getTime());
        v.put(LATITUDE, track.getLatitude());
        v.put(LONGITUDE, track.getLongitude());
        v.put(ALTITUDE, track.getAltitude());
        v.put(ACCURACY, track.getAccuracy());
        v.put(SPEED, track.getSpeed());
        v.put(PAUSE, track.getPause());
        v.put(ID_VIAGGIO, track.getIdViaggio());
        v.put(MAX_SPEED,track.getMaxSpeed());
        v.put(DISTANCE,track.getDistance());

        return v;
    }

    /**
     * Builds one DbTrack per row, ordered by time ascending. An empty or missing result yields an
     * empty list, never null.
     */
    public ArrayList<DbTrack> getAllTrack(String mezzoId) {

        ArrayList<DbTrack> lista = new ArrayList<DbTrack>();
        Cursor c;

        if (mezzoId == null){
            c = db.query(NOME_TAB_PUNTI, LISTA_CAMPI_PUNTI, null, null, null, null, TIME);
        } else {
            c = db.query(NOME_TAB_PUNTI, LISTA_CAMPI_PUNTI, "mezzoId =?", new String[]{mezzoId}, null, null, TIME);
        }

        if (c != null && c.moveToFirst()) {
            do {
                DbTrack dati = new DbTrack();
                dati.setMezzoId(c.getString(0));
                dati.setTime(c.getLong(1));
                dati.setLatitude(c.getDouble(2));
                dati.setLongitude(c.getDouble(3));
                dati.setAltitude(c.getDouble(4));
                dati.setAccuracy(c.getDouble(5));
                dati.setSpeed(c.getDouble(6));
                dati.setPause(c.getInt(7));
                dati.setIdViaggio(c.getString(8));
                dati.setMaxSpeed(c.getDouble(9));
                dati.setDistance(c.getLong(10));

                lista.add(dati);

            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return lista;
    }

    public long contaRecord(String mezzoId) {
        long ritorno = 0;
        Cursor c = null;

        // A count(*) query always returns a single row, so the loop below runs once and its value
        // becomes the result. It stays 0 only if the cursor is null or empty.
        if (mezzoId == null) {
            c = db.query(NOME_TAB_PUNTI, new String[]{"count(*)"}, null, null , null, null, null);
        } else {
            c = db.query(NOME_TAB_PUNTI, new String[]{"count(*)"}, "mezzoId =?", new String[]{mezzoId}, null, null, null);
        }

        if (c != null && c.moveToFirst()) {
            do {
                long dati = c.getLong(0);

                ritorno = dati;

            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return ritorno;
    }

    /**
     * Sorting by time descending with limit "1" selects the most recent point. When there are no
     * rows, a freshly built DbTrack with default field values is returned instead of null.
     */
    public DbTrack getUltimaTrack(String mezzoId) {
        DbTrack dati = new DbTrack();
        Cursor c;

        if (mezzoId == null){
            c = db.query(NOME_TAB_PUNTI, LISTA_CAMPI_PUNTI, null, null, null, null, "time desc","1");
        } else {
            c = db.query(NOME_TAB_PUNTI, LISTA_CAMPI_PUNTI, "mezzoId =?", new String[]{mezzoId}, null, null, "time desc","1");
        }

        if (c != null && c.moveToFirst()) {
            do {
                dati.setMezzoId(c.getString(0));
                dati.setTime(c.getLong(1));
                dati.setLatitude(c.getDouble(2));
                dati.setLongitude(c.getDouble(3));
                dati.setAltitude(c.getDouble(4));
                dati.setAccuracy(c.getDouble(5));
                dati.setSpeed(c.getDouble(6));
                dati.setPause(c.getInt(7));
                dati.setIdViaggio(c.getString(8));
                dati.setMaxSpeed(c.getDouble(9));
                dati.setDistance(c.getLong(10));

            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return dati;
    }

    /**
     * Rows are matched by mezzoId plus time, and time is sent as its decimal text, e.g. 12345
     * becomes "12345". Every row sharing that pair gets the new pause value.
     */
    public void updatePauseTrack(DbTrack viaggio, int pausa) {
        ContentValues cv = new ContentValues();
        cv.put(PAUSE, pausa);
        db.update(NOME_TAB_PUNTI, cv,
                "mezzoId=? and time=?", new String[]{viaggio.getMezzoId(), "" + viaggio.getTime()});

    }

    /**
     * Reads only the newest point, via the same time-descending limit-1 query as getUltimaTrack.
     * It returns {max_speed, distance}, with distance widened from long to double. For example, a
     * newest row with 88.5 and 1200 gives {88.5, 1200.0}, and an empty table gives {0.0, 0.0}.
     */
    public double[] calcolaRipresa(String mezzoId) {
        Cursor c;
        double maxS= 0.0;
        double dist = 0;

        if (mezzoId == null) {
            c = db.query(NOME_TAB_PUNTI, LISTA_CAMPI_PUNTI, null, null, null, null, "time desc","1");
        } else {
            c = db.query(NOME_TAB_PUNTI, LISTA_CAMPI_PUNTI, "mezzoId =?", new String[]{mezzoId}, null, null, "time desc","1");
        }

        if (c != null && c.moveToFirst()) {
            do {
                maxS=c.getDouble(9);
                dist=c.getLong(10);

            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        double[] dati = {maxS,dist};
        return dati;
    }

    /**
     * Removes every point whose mezzoId matches the argument, wrapped in DBAdapter's transaction
     * calls.
     */
    public void deleteTracks(String mezzoId) {

        DBAdapter.getInstance().iniziaTransaction();

        db.delete(NOME_TAB_PUNTI, "mezzoId=?", new String[]{"" + mezzoId});

        DBAdapter.getInstance().fineTransaction();
    }

    /**
     * With a null where clause, delete removes all rows in the table for every mezzoId.
     */
    public void deleteTracks() {

        DBAdapter.getInstance().iniziaTransaction();

        db.delete(NOME_TAB_PUNTI, null, null);

        DBAdapter.getInstance().fineTransaction();
    }
}
