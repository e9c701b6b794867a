/*
 * Reads and writes the per-vehicle expense types table in SQLite through the shared database
 * handle taken from DBAdapter. Fuel cards live in the same table under the mezzoId "FUEL_CARD",
 * with several columns reused for card data. Writes build ContentValues in riempiDati and then
 * upsert: they try an update by vehicle and icon, or by tabId for cards, and insert only when no
 * row changed. Reads turn each cursor row into a DbTipoSpesa through riempiDb, which relies on the
 * column order of LISTA_CAMPI. The class also exports rows to JSON in chunks, converts single
 * records to and from JSON, and posts monthly automatic fuel card top-ups.
 */
package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.dropbox.GestisciDropbox;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.FuelcardMovimento;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlTipoSpesa {
    public static final String NOME_TAB = "tabTipiSpesa";
    public static final String TABID = "tabId";
    public static final String MEZZOID = "mezzoId";
    public static final String ANTERIORE_POSTERIORE = "anteriorePosteriore";
    public static final String ICONA = "icona";
    public static final String ATTIVO = "attivo";
    public static final String NOTE = "note";
    public static final String PREZZO = "prezzo";
    public static final String NOME = "nome";
    public static final String SPESA_ANNUALE = "spesaAnnuale";
    public static final String OGNI_ANNI = "ogniAnni";
    public static final String OGNI_MESI = "ogniMesi";
    public static final String OGNI_GIORNI = "ogniGiorni";
    public static final String OGNI_ODO = "ogniOdo";
    public static final String ORDINAMENTO = "ordinamento";
    public static final String QUANTO_USATO = "quantoUsato";
    public static final String CREATED_AT = "created_at";
    public static final String MODIFIED_AT = "modified_at";
    public static final String VARIE = "varie";

    /**
     * tabId is text and holds a UUID string made by the register methods. It is not an
     * autoincrement number.
     */
    public static final String DATABASE_CREATE = "create table " + NOME_TAB
            + " (" + TABID + " VARCHAR PRIMARY KEY,"
            + MEZZOID + " VARCHAR,"
            + ANTERIORE_POSTERIORE + " INTEGER,"
            + OGNI_ANNI + " INTEGER,"
            + OGNI_MESI + " INTEGER,"
            + OGNI_GIORNI + " INTEGER,"
            + OGNI_ODO + " INTEGER,"
            + ORDINAMENTO + " INTEGER,"
            + SPESA_ANNUALE + " INTEGER,"
            + PREZZO + " DOUBLE,"
            + ICONA + " VARCHAR,"
            + NOME + " VARCHAR,"
            + ATTIVO + " INTEGER,"
            + NOTE + " VARCHAR,"
            + QUANTO_USATO + " INTEGER,"
            + CREATED_AT + " INTEGER,"
            + MODIFIED_AT + " INTEGER,"
            + VARIE + " VARCHAR"
            + ");";
    /**
     * Allows at most one expense type per vehicle and icon. The update-then-insert in
     * registraTipoSpesa depends on this pair. For fuel cards the icon column holds the card
     * number, so two cards with the same number cannot coexist.
     */
    public static final String DATABASE_CREATE1 ="create unique index " + NOME_TAB
            + "_IDX ON " + NOME_TAB + " ("
            + MEZZOID + ", "
            + ICONA + ");";

    private SQLiteDatabase db;
    /**
     * Shared by every decodeJson call on this instance. SimpleDateFormat and Calendar are not
     * thread-safe, so one instance should not decode on several threads at once.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Calendar cal = Calendar.getInstance(Locale.getDefault());
    private boolean logga = false;
    private static String[] LISTA_CAMPI;

    {
        // Column order for every query passed to riempiDb, which reads by position. Index 4 is
        // OGNI_GIORNI, 5 is OGNI_MESI and 6 is OGNI_ODO, which is not the order of the table
        // definition. Reordering this array means changing every getInt or getString index in
        // riempiDb too.
        LISTA_CAMPI = new String[]{TABID,
                MEZZOID,
                ANTERIORE_POSTERIORE,
                OGNI_ANNI,
                OGNI_GIORNI,
                OGNI_MESI,
                OGNI_ODO,
                ORDINAMENTO,
                SPESA_ANNUALE,
                PREZZO,
                ICONA,
                NOME,
                ATTIVO,
                NOTE,
                QUANTO_USATO,
                CREATED_AT,
                MODIFIED_AT,
                VARIE};
    }

    public SqlTipoSpesa(boolean logga) {
        this.logga = logga;
        db = DBAdapter.getInstance().getDb();
    }

    public SqlTipoSpesa() {

        db = DBAdapter.getInstance().getDb();
    }

    /**
     * Returns false as soon as tabManutenzione has any row for this vehicle and icon. Only when no
     * row exists does it return true and allow the delete.
     */
    public boolean puòCancellareTipo(String mezzoId, String icona) {
        Cursor c = db.query(false, "tabManutenzione", new String[]{ICONA}, MEZZOID + "=? and " + ICONA + "=?", new String[]{mezzoId, icona}, null, null, null, null);
        boolean ritorno = true;
        if (c != null && c.moveToFirst()) {
            ritorno = false;
        }
        if (c != null && !c.isClosed())
            c.close();
        return ritorno;
    }

    /**
     * Upserts and returns the tabId. With a null tabId, it makes a UUID and fresh timestamps, then
     * updates the row matching vehicle and icon. That row's tabId is replaced by the new UUID. It
     * inserts only when no row matched. With a tabId set, it refreshes MODIFIED_AT and updates as
     * described below.
     */
    public String registraTipoSpesa(DbTipoSpesa d) {
        ContentValues val = new ContentValues();
        riempiDati(d, val);
        System.out.println("Regitrs tipo spesa " + d.getTabId() + " con " + d.getIcona());
        if (d.getTabId() == null) {
            d.setTabId(UUID.randomUUID().toString());
            d.setCreatedAt(persistDate(new Date()));
            d.setModifiedAt(persistDate(new Date()));
            val.put(CREATED_AT, d.getCreatedAt());
            val.put(MODIFIED_AT, d.getModifiedAt());
            val.put(TABID, d.getTabId());
            if (db.update(NOME_TAB, val, MEZZOID + "=? and " + ICONA + "=?", new String[]{d.getMezzoId(), d.getIcona()}) == 0) {
                db.insert(NOME_TAB, null, val);
            }
        } else {  // update
            val.put(MODIFIED_AT, persistDate(new Date()));
            val.put(TABID, d.getTabId());
            int cerca = 0;
            // Cards are matched by tabId because their icon column holds the card number, which
            // may change. Other types are matched by vehicle and icon, so a changed icon leads to
            // an insert rather than an update.
            if (d.getMezzoId().equals("FUEL_CARD")) {
                cerca = db.update(NOME_TAB, val, TABID + "=?", new String[]{d.getTabId()});
            } else
                cerca = db.update(NOME_TAB, val, MEZZOID + "=? and " + ICONA + "=?", new String[]{d.getMezzoId(), d.getIcona()});
            System.out.println("Cerca update " + cerca + " con icona " + d.getIcona());
            if (cerca == 0) {
                // An empty tabId with no matching row gets a new UUID before the insert, so no row
                // is stored with a blank primary key.
                if (d.getTabId().equals("")) {
                    d.setTabId(UUID.randomUUID().toString());
                }
                val.put(TABID, d.getTabId());
                db.insert(NOME_TAB, null, val);
            }
        }
        return d.getTabId();
    }

    /**
     * Restore path. Unlike registraTipoSpesa, it keeps the created and modified timestamps carried
     * by the record. It returns true when the update touched a row or the insert returned a
     * positive row id. A null mezzoId returns false, but the tabId has already been filled in by
     * then.
     */
    public boolean registraTipoSpesaDaSave(DbTipoSpesa d) {
        ContentValues val = new ContentValues();
        riempiDati(d, val);
        if (d.getTabId() == null || d.getTabId().equals(""))
            d.setTabId(UUID.randomUUID().toString());


        val.put(CREATED_AT, d.getCreatedAt());
        val.put(MODIFIED_AT, d.getModifiedAt());
        val.put(TABID, d.getTabId());
        if (d.getMezzoId() == null)
            return false;
        long aggiornato;
        if (d.getMezzoId().equals("FUEL_CARD")) {
            aggiornato = db.update(NOME_TAB, val, TABID + "=?", new String[]{d.getTabId()});
        } else {
            aggiornato = db.update(NOME_TAB, val, MEZZOID + "=? and " + ICONA + "=?", new String[]{d.getMezzoId(), d.getIcona()});
        }
        if (aggiornato <= 0) {
            val.put(TABID, d.getTabId());
            aggiornato = db.insert(NOME_TAB, null, val);
        }
        if (aggiornato > 0)
            return true;
        return false;
    }

    /**
     * A card's top-up amount is stored in QUANTO_USATO and its top-up type in OGNI_MESI; riempiDb,
     * decodeJson and codificaJson undo this mapping. A timestamp of 0 is left out, so an update
     * keeps the stored value instead of writing 0.
     */
    private ContentValues riempiDati(DbTipoSpesa d, ContentValues val) {
        val.put(MEZZOID, d.getMezzoId());
        val.put(ANTERIORE_POSTERIORE, d.getAnteriorePosteriore());
        val.put(OGNI_ANNI, d.getAnni());
        val.put(OGNI_GIORNI, d.getGiorni());
        val.put(OGNI_ODO, d.getOdo());
        val.put(ORDINAMENTO, d.getOrdinamento());
        val.put(SPESA_ANNUALE, d.isSpesaAnnuale());
        val.put(PREZZO, d.getPrezzo());
        val.put(ICONA, d.getIcona());
        val.put(NOME, d.getNome());
        val.put(ATTIVO, d.getAttivo());
        val.put(NOTE, d.getNote());
        if (d.getMezzoId() != null && d.getMezzoId().equals("FUEL_CARD")) {
            val.put(QUANTO_USATO, d.getImportoRicarica());
            val.put(OGNI_MESI, d.getTipoRicarica());
        } else {
            val.put(QUANTO_USATO, d.getQuantoUsato());
            val.put(OGNI_MESI, d.getMesi());
        }
        if (d.getModifiedAt() != 0)
            val.put(MODIFIED_AT, d.getModifiedAt());
        if (d.getCreatedAt() != 0)
            val.put(CREATED_AT, d.getCreatedAt());
        val.put(VARIE, d.getVarie());
        return val;
    }

    /**
     * When no row matches, the freshly constructed DbTipoSpesa is returned instead of null.
     */
    public DbTipoSpesa getTipoSpesa(String mezzoId, String icona) {
        DbTipoSpesa t = new DbTipoSpesa();
        Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + ICONA + "=?", new String[]{mezzoId, icona}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            t = riempiDb(cursor);
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return t;
    }

    /**
     * The map works as a set of icons for types flagged as annual. Each value is 1, and a repeated
     * icon collapses into one key.
     */
    public HashMap<String, Integer> getTipiAnnuali(String mezzoId) {
        HashMap<String, Integer> resa = new HashMap<>(10);
        Cursor c = db.query(false, SqlTipoSpesa.NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + SPESA_ANNUALE + "=?", new String[]{mezzoId, "1"}, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                resa.put(riempiDb(c).getIcona(), 1);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed())
            c.close();
        return resa;
    }

    /**
     * Rows are first ordered by icon, ascending or descending. ordinaPerNome then re-sorts: 2
     * sorts by a usage score from the vehicle's maintenance records, and 1 sorts by active flag
     * and display name. Any other value keeps the icon order.
     */
    public ArrayList<DbTipoSpesa> getAllTipoSpesa(String mezzoId, boolean crescente, int ordinaPerNome, boolean soloAttivi) {
        ArrayList<DbTipoSpesa> a = new ArrayList<>();
        Cursor cursor;
        String ordine;
        if (crescente)
            ordine = ICONA;
        else
            ordine = ICONA + " desc";
        if (soloAttivi)
            cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + ATTIVO + " =?", new String[]{mezzoId, "1"}, null, null, ordine, null);
        else
            cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=?", new String[]{mezzoId}, null, null, ordine, null);

        if (cursor.moveToFirst()) {
            do {
                a.add(riempiDb(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (ordinaPerNome == 2) {
            SqlManutenzione sm = new SqlManutenzione();
            ArrayList<DbManutenzione> manutenzioni = sm.getAllManutenzione(mezzoId, true, true, "s", null, 0, 0);
            int numero = 0;
            Integer totale = 0;
            Hashtable conta = new Hashtable();
            // Each record adds to its icon's score. The first hit stores its 1-based position;
            // each later hit adds position plus one. For icons A, B, A this gives A=1, B=2, then
            // A=1+3+1=5. Icons that appear more often or further along end up with higher scores.
            for (DbManutenzione d : manutenzioni) {
                numero++;
                if (conta.containsKey(d.getIcona())) {
                    totale = (Integer) conta.get(d.getIcona());
                    totale = totale + numero + 1;
                    conta.put(d.getIcona(), totale);
                } else {
                    int tot = numero;
                    conta.put(d.getIcona(), tot);
                }
            }
            // The score overwrites quantoUsato only on these in-memory objects. Types never seen
            // get 1, so they sort after every used type, where ties are broken by icon.
            for (DbTipoSpesa d : a) {
                if (conta.containsKey(d.getIcona()))
                    d.setQuantoUsato((Integer) conta.get(d.getIcona()));
                else
                    d.setQuantoUsato(1);
            }
            a = ordinaTipiSpesaUsati(a);
        }
        if (ordinaPerNome == 1) {
            a = ordinaTipiSpesaNome(a);
        }
        return a;
    }

    /**
     * tabId is the primary key, so the loop sees at most one row. With no match, an empty Fuelcard
     * is returned.
     */
    public Fuelcard getFuelcard(String fuelcardId) {
        Fuelcard tipo = new Fuelcard();
        Cursor c = db.query(false, SqlTipoSpesa.NOME_TAB, LISTA_CAMPI, SqlTipoSpesa.TABID + "=?", new String[]{fuelcardId}, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                DbTipoSpesa t = riempiDb(c);
                tipo = daTipoSpesaAfuelcard(t);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed())
            c.close();
        return tipo;
    }

    public ArrayList<Fuelcard> getAllFuelcard() {
        ArrayList<Fuelcard> tipi = new ArrayList<>();
        // Renumbers ordinamento to 1..n in the order read, writing back only rows that differ:
        // stored 0, 0, 5 become 1, 2, 3. The returned Fuelcard objects carry the new values, which
        // ScambiaFuelcardTask swaps when a card is dragged.
        Cursor c = db.query(false, SqlTipoSpesa.NOME_TAB, LISTA_CAMPI, SqlTipoSpesa.MEZZOID + "=?", new String[]{"FUEL_CARD"}, null, null, ORDINAMENTO + "," + SqlTipoSpesa.ICONA, null);
        if (c.moveToFirst()) {
            // Rows with equal stored ordinamento keep their icon order, which here is the card
            // number, so the renumbering is deterministic.
            int cont = 1;
            do {
                DbTipoSpesa t = riempiDb(c);
                Fuelcard f = daTipoSpesaAfuelcard(t);
                tipi.add(f);
                if (f.getOrdinamento() != cont) {
                    f.setOrdinamento(cont);
                    ContentValues v = new ContentValues();
                    v.put(ORDINAMENTO, cont);
                    db.update(NOME_TAB, v, SqlTipoSpesa.TABID + "=?", new String[]{f.getTabId()});
                }
                cont++;
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed())
            c.close();
        return tipi;
    }

    /**
     * Packs a card into a DbTipoSpesa. The type goes in anteriorePosteriore, the number in icona,
     * the initial value in prezzo and the image in nome. When there is no image, nome gets a
     * random UUID instead. daTipoSpesaAfuelcard keeps only names starting with "base64:" as
     * images, so that UUID reads back as an empty image.
     */
    public String registraFuelCard(Fuelcard f) {
        DbTipoSpesa t = new DbTipoSpesa();
        t.init();
        t.setTabId(f.getTabId());
        t.setMezzoId("FUEL_CARD");
        t.setAttivo(1);
        if (f.getImmagine()!= null)
            t.setNome(f.getImmagine());
        else
            t.setNome(UUID.randomUUID().toString());
        // Abbreviation, name and notes are joined with '|'. daTipoSpesaAfuelcard splits them back
        // by position, so a '|' inside a field shifts the later fields. A null field is stored as
        // the text "null".
        t.setNote(String.format(Locale.getDefault(),"%s|%s|%s",
                f.getAbbreviazione(),
                f.getNome(),
                f.getNote()));
        // OGNI_ANNI set to 1 marks automatic top-up; ricaricheAutomatiche selects cards where it
        // is not 0. OGNI_GIORNI holds the day of the month. Turning top-up off zeroes all four
        // values.
        if (f.getRicaricaAutomatica() > 0) {
            t.setAnni(1);
            t.setImportoRicarica(f.getImportoRicarica());
            t.setTipoRicarica(f.getTipoRicarica());
            t.setGiorni(f.getGiornoRicarica());

        } else {
            t.setAnni(0);
            t.setImportoRicarica(0);
            t.setGiorni(0);
            t.setTipoRicarica(0);
        }
        t.setAnteriorePosteriore(f.getTipo());
        t.setIcona(f.getNumero());
        t.setPrezzo(f.getValoreIniziale());
        t.setOrdinamento(f.getOrdinamento());
        // With a null tabId this updates any card row with the same number, or inserts a new one.
        // The returned tabId is the one to keep.
        return registraTipoSpesa(t);
    }

    /**
     * Starts from DBAdapter's standard names and overrides them with each custom name, keyed by
     * icon without ".png". For example, "mileage_repayment.png" becomes "mileage_repayment". Rows
     * whose only non-empty field is NOTE are read but add nothing here.
     */
    public HashMap<String,String> getNomiManutenzioni(String mezzoId) {
        HashMap<String,String> nomiStandard = DBAdapter.getInstance().getNomiManutenzioniStandard(DBAdapter.getInstance().getContext());
        Cursor c = db.query(false, SqlTipoSpesa.NOME_TAB, LISTA_CAMPI,
                MEZZOID + "=? and (" + SqlTipoSpesa.NOME + " <>'' or " + SqlTipoSpesa.NOTE + " <>'')",  new String[]{mezzoId}, null, null,null,null);
        if (c.moveToFirst()) {
            do {
                DbTipoSpesa d = riempiDb(c);
                if (d.getNome()!= null && ! d.getNome().equals("")) {
                    nomiStandard.put( d.getIcona().replace(".png",""), d.getNome());
                }

            } while (c.moveToNext());
        }

        if (c != null && ! c.isClosed())
            c.close();
        return nomiStandard;
    }

    public void prendiDescrizioniTipiSpesa(String mezzoId) {

        // Standard names are reset first, so a custom name removed from the table no longer
        // overrides anything after this call.
        DBAdapter.mettiNomiSpesaStandard(DBAdapter.getInstance().getContext());
        Cursor c = db.query(false, SqlTipoSpesa.NOME_TAB, LISTA_CAMPI,
                MEZZOID + "=? and (" + SqlTipoSpesa.NOME + " <>'' or " + SqlTipoSpesa.NOTE + " <>'')",  new String[]{mezzoId}, null, null,null,null);
        if (c.moveToFirst()) {
            do {
                DbTipoSpesa d = riempiDb(c);
                if (d.getNome()!= null && ! d.getNome().equals("")) {
                    DBAdapter.getInstance().cambiaNomeSpesa(d.getIcona(), d.getNome());
                }
                if (d.getNote() != null && ! d.getNote().equals("")) {
                    // A note starting with "base64:" carries image data after those 7 characters.
                    // It is turned into a Bitmap for the type's icon, and any failure only prints
                    // the stack trace.
                    if (d.getNote().startsWith("base64:")) {
                        String codBase64 = d.getNote().substring(7);
                        try {
                            Bitmap bi = SqlMezzo.getBitmapFromString(codBase64);
                            IconaSpesa icona = DBAdapter.getInstance().getIconaSpesa( d.getIcona());
                            icona.setBitmap(bi);
                            DBAdapter.getInstance().cambiaIconaSpesa(d.getIcona(),icona);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise a note is "fontIcon,colour". For example,
                        // "cmd-cash-refund,-12403391", written by registraRimborsoChilometrico,
                        // sets icon cmd-cash-refund and colour int -12403391. A note without a
                        // comma is ignored, and a non-numeric colour is caught and skipped.
                        String[] splitted = d.getNote().split(",");
                        if (splitted.length > 1) {
                            try {
                                    String fontIcon = splitted[0];
                                    int colore = Integer.parseInt(splitted[1]);
                                    IconaSpesa icona = DBAdapter.getInstance().getIconaSpesa(d.getIcona());
                                    icona.setIcon(fontIcon);
                                    icona.setColor(colore);
                                    DBAdapter.getInstance().cambiaIconaSpesa(d.getIcona(), icona);

                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                    }
                }

            } while (c.moveToNext());
        }

        if (c != null && ! c.isClosed())
            c.close();
    }

    /**
     * Sorts the list passed in and returns it. Higher quantoUsato comes first, and equal counts
     * fall back to icon order. For example, scores 5, 2, 1 stay in that order, and two types at 1
     * are ordered by icon name.
     */
    public ArrayList<DbTipoSpesa> ordinaTipiSpesaUsati(ArrayList<DbTipoSpesa> t) {
        Collections.sort(t, new Comparator<DbTipoSpesa>() {
            @Override
            public int compare(DbTipoSpesa dbTipoSpesa, DbTipoSpesa t1) {
                if (t1.getQuantoUsato() == dbTipoSpesa.getQuantoUsato())
                    return dbTipoSpesa.getIcona().compareTo(t1.getIcona());
                else
                    return t1.getQuantoUsato() - dbTipoSpesa.getQuantoUsato();
            }
        });
        return t;
    }

    /**
     * Sorts in place: a higher attivo value comes first, then nomeScelto compared without regard
     * to case. riempiDb fills nomeScelto, so the list must come from it for the names to be set.
     */
    public ArrayList<DbTipoSpesa> ordinaTipiSpesaNome(ArrayList<DbTipoSpesa> t) {
        Collections.sort(t, new Comparator<DbTipoSpesa>() {
            @Override
            public int compare(DbTipoSpesa dbTipoSpesa, DbTipoSpesa t1) {
                if (dbTipoSpesa.getAttivo() == t1.getAttivo())
                    return  dbTipoSpesa.getNomeScelto().compareToIgnoreCase(t1.getNomeScelto());
                else if (dbTipoSpesa.getAttivo () > t1.getAttivo())
                    return -1;
                else
                    return 1;
            }
        });
        return t;
    }

    public boolean deleteTipoSpesa(String tabId) {
        return db.delete(NOME_TAB, TABID + "=?", new String[]{tabId}) > 0;

    }

    /**
     * The card's tabRif rows, found where tabRif's mezzoId equals the card tabId, are deleted
     * first. The return value reflects only the expense-type delete.
     */
    public boolean deleteFuelcard(Fuelcard f) {
        db.delete("tabRif", "mezzoId = ?", new String[]{f.getTabId()});
        return db.delete(NOME_TAB, TABID + "=?", new String[]{f.getTabId()}) > 0;

    }

    public boolean deleteAllTipoSpesa(String mezzoId) {
        return db.delete(NOME_TAB, MEZZOID + "=?", new String[]{mezzoId}) > 0;
    }

    public boolean deleteAllTipoSpesa() {
        return db.delete(NOME_TAB, null, null) > 0;
    }

    /**
     * Positions follow LISTA_CAMPI. For cards, index 14 is read as a double top-up amount and
     * index 5 as top-up type; for other rows they are usage count and month interval.
     */
    private DbTipoSpesa riempiDb(Cursor cursor) {
        DbTipoSpesa p = new DbTipoSpesa();
        p.setTabId(cursor.getString(0));
        p.setMezzoId(cursor.getString(1));
        p.setAnteriorePosteriore(cursor.getInt(2));
        p.setAnni(cursor.getInt(3));
        p.setGiorni(cursor.getInt(4));
        p.setOdo(cursor.getInt(6));
        p.setOrdinamento(cursor.getInt(7));
        p.setSpesaAnnuale(cursor.getInt(8) == 1);
        p.setPrezzo(cursor.getDouble(9));
        p.setIcona(cursor.getString(10));
        p.setNome(cursor.getString(11));
        p.setAttivo(cursor.getInt(12));
        p.setNote(cursor.getString(13));
        if (p.getMezzoId() != null && p.getMezzoId().equals("FUEL_CARD")) {
            p.setImportoRicarica(cursor.getDouble(14));
            p.setTipoRicarica(cursor.getInt(5));
        } else {
            p.setQuantoUsato(cursor.getInt(14));
            p.setMesi(cursor.getInt(5));
        }
        p.setCreatedAt(cursor.getLong(15));
        p.setModifiedAt(cursor.getLong(16));
        // Display name: the custom name if set; otherwise the string resource named after the
        // icon; otherwise the icon itself.
        if (p.getNome().equals("")) {
            String translated = TabAdapter.getStringResourceByName(p.getIcona());
            if (translated.equals(""))
                p.setNomeScelto(p.getIcona());
            else
                p.setNomeScelto(translated);
        } else
            p.setNomeScelto(p.getNome());

        return p;
    }

    /**
     * Returns the number of rows whose tabId was changed, which is 0 when vecId does not exist.
     */
    public int modifyId( String vecId, String nuovoId) {
        ContentValues val = new ContentValues();
        val.put(TABID,nuovoId);
        return (int) db.update(NOME_TAB, val, TABID+"=?", new String[]{vecId});
    }

    /**
     * Epoch milliseconds, or null for a null date.
     */
    public static Long persistDate(java.util.Date date) {
        if (date != null) {
            return date.getTime();
        }
        return null;
    }

    // salva la tabella in blocchi da 500 righe
    public JSONArray salvaTabellaTranche(String tipoMezzo, String nome, String nomeFileDropbox, String nomeTabella, long timeStamp) {
        HashMap<String, String> colonne = new HashMap<>();
        SQLiteDatabase db1 = DBAdapter.getInstance().getDb();
        Cursor resultSet = db1.rawQuery("PRAGMA table_info(" + SqlTipoSpesa.NOME_TAB + ")", null);
        try {
            int nCol = resultSet.getColumnIndexOrThrow("name");
            int nTipo = resultSet.getColumnIndexOrThrow("type");
            resultSet.getColumnIndexOrThrow("notnull");
            resultSet.getColumnIndexOrThrow("dflt_value");
            while (resultSet.moveToNext()) {
                colonne.put(resultSet.getString(nCol), resultSet.getString(nTipo));
            }
        } finally {
            resultSet.close();
        }

        Cursor cursor1;
        if (tipoMezzo != null && !tipoMezzo.equals("")) {
            // A comma list of vehicle ids becomes one placeholder per id. For example, "a,b,c"
            // gives "mezzoId in (?,?,?)" bound to the three ids. A single id uses "=", and a null
            // or empty value exports every row.
            if (tipoMezzo.contains(",") ) {
                String[] mezziId = tipoMezzo.split(",");
                String segnaposti = "";
                String virgola = "";
                for (String id: mezziId) {
                    segnaposti = segnaposti + virgola + "?";
                    virgola = ",";
                }
                String qu = "SELECT  * FROM " + SqlTipoSpesa.NOME_TAB + " where mezzoId in ("+ segnaposti + ")";
                System.out.println("Query: " + qu);
                cursor1 = db.rawQuery(qu, mezziId);
            } else
                cursor1 = db.rawQuery("SELECT  * FROM " + SqlTipoSpesa.NOME_TAB + " where mezzoId = ?", new String[]{tipoMezzo});
        } else
            cursor1 = db.rawQuery("SELECT  * FROM " + SqlTipoSpesa.NOME_TAB, null);

        JSONArray resultSet1 = new JSONArray();
        int count = 0;
        int progressivo = 1;
        cursor1.moveToFirst();
        while (cursor1.isAfterLast() == false) {
            int totalColumn = cursor1.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                if (cursor1.getColumnName(i) != null) {
                    try {
                        if (cursor1.getString(i) != null)
                            rowObject.put(cursor1.getColumnName(i), cursor1.getString(i));
                        else {
                            if (colonne.containsKey(cursor1.getColumnName(i))) {
                                if (colonne.get(cursor1.getColumnName(i)).equals("INTEGER") || colonne.get(cursor1.getColumnName(i)).equals("DOUBLE") || colonne.get(cursor1.getColumnName(i)).equals("DATETIME"))
                                    rowObject.put(cursor1.getColumnName(i), 0);
                                else
                                    rowObject.put(cursor1.getColumnName(i), "");
                            } else {
                                if (cursor1.getType(i) == Cursor.FIELD_TYPE_INTEGER || cursor1.getType(i) == Cursor.FIELD_TYPE_FLOAT)
                                    rowObject.put(cursor1.getColumnName(i), 0);
                                else
                                    rowObject.put(cursor1.getColumnName(i), "");
                            }
                        }
                    } catch (Exception e) {
                        Log.d("TAG_NAME", e.getMessage());
                    }
                }
            }
            resultSet1.put(rowObject);
            count++;
            // The flush runs once count passes 500, so each full chunk holds 501 rows. Chunks are
            // numbered from 1 through progressivo and sent to Dropbox, to local storage, or both,
            // depending on which names are non-null.
            if (count > 500) {
                if (nomeFileDropbox != null)
                    GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("TIP",resultSet1,progressivo);
                if (nome != null)
                    DBAdapter.getInstance().salvaJSONArray("TIP",resultSet1,nome,progressivo);
                progressivo ++;
                resultSet1 = new JSONArray();
                count = 0;
            }
            cursor1.moveToNext();
        }
        cursor1.close();
        // salvo il resto
        if (count > 0) {
            if (nomeFileDropbox != null)
                GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("TIP",resultSet1,progressivo);
            if (nome != null)
                DBAdapter.getInstance().salvaJSONArray("TIP",resultSet1,nome,progressivo);
        }
        return resultSet1;
    }


    /**
     * Writes the type to every vehicle returned by getAllMezzi except its own, updating an
     * existing type with the same icon or inserting one. The passed object is changed: afterwards
     * it holds the last vehicle's id and a fresh tabId. It always returns true.
     */
    public boolean copyToAllVehicles(DbTipoSpesa toCopy) {
        SqlMezzo sqlMezzo = new SqlMezzo();
        ArrayList<DbMezzo> vehicles = sqlMezzo.getAllMezzi(true,true);
        String origine = toCopy.getMezzoId();
        for ( DbMezzo m: vehicles) {
            if ( m.getTabId().equals(origine))
                continue;
            toCopy.setMezzoId(m.getTabId());
            toCopy.setTabId(null);
            registraTipoSpesa(toCopy);
        }
        return true;
    }

    public DbTipoSpesa decodeJson(JSONObject oggetto) throws JSONException {
        DbTipoSpesa t = new DbTipoSpesa();

        t.setTabId(oggetto.getString(TABID));
        t.setAnni (oggetto.getInt(OGNI_ANNI));
        t.setAnteriorePosteriore(oggetto.getInt(ANTERIORE_POSTERIORE));
        t.setAttivo(oggetto.getInt(ATTIVO));
        t.setGiorni(oggetto.getInt(OGNI_GIORNI));
        t.setIcona(oggetto.getString(ICONA));
        t.setMezzoId(oggetto.getString(MEZZOID));
        t.setNome(oggetto.getString(NOME));
        t.setNote(oggetto.getString(NOTE));
        t.setOdo( oggetto.getInt(OGNI_ODO));
        t.setOrdinamento(oggetto.getInt(ORDINAMENTO));
        t.setPrezzo(oggetto.getDouble(PREZZO));
        // Card rows read top-up amount and type back from the reused quantoUsato and ogniMesi
        // keys, matching codificaJson.
        if (t.getMezzoId().equals("FUEL_CARD")) {
            t.setImportoRicarica(oggetto.getDouble(QUANTO_USATO));
            t.setTipoRicarica( oggetto.getInt(OGNI_MESI));
        } else {
            t.setQuantoUsato(oggetto.getInt(QUANTO_USATO));
            t.setMesi(oggetto.getInt(OGNI_MESI));
        }
        // Accepts spesaAnnuale either as a JSON boolean or as 0/1, since getBoolean fails on a
        // number and the catch reads it as an int.
        try {
            t.setSpesaAnnuale(oggetto.getBoolean(SPESA_ANNUALE));
        } catch (JSONException e) {
            t.setSpesaAnnuale(oggetto.getInt(SPESA_ANNUALE) == 1);
        }
        // A timestamp may be a "yyyy-MM-dd HH:mm:ss" string or a millisecond number; the number
        // fails to parse as a date and goes through Long.parseLong. An empty string becomes the
        // current time. A value that is neither throws NumberFormatException out of this method.
        Long passaggioTemp = 0L;
        if (oggetto.getString(MODIFIED_AT).equals(""))
            passaggioTemp = System.currentTimeMillis();
        else {
            try {
                java.util.Date dataDaModif = sdf.parse(oggetto.getString(MODIFIED_AT));
                cal.setTime( dataDaModif);
                passaggioTemp = cal.getTimeInMillis();
            } catch (ParseException e) {
                passaggioTemp = Long.parseLong(oggetto.getString(MODIFIED_AT));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        t.setModifiedAt(passaggioTemp);
        passaggioTemp = 0L;
        if (oggetto.getString(CREATED_AT).equals(""))
            passaggioTemp = System.currentTimeMillis();
        else {
            try {
                java.util.Date dataDaModif = sdf.parse(oggetto.getString(CREATED_AT));
                cal.setTime( dataDaModif);
                passaggioTemp = cal.getTimeInMillis();
            } catch (ParseException e) {
                passaggioTemp = Long.parseLong(oggetto.getString(CREATED_AT));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        t.setCreatedAt(passaggioTemp);
        // varie is optional in the input and defaults to "".
        if ( oggetto.has(VARIE))
            t.setVarie(oggetto.getString(VARIE));
        else
            t.setVarie("");

        return t;

    }

    /**
     * Builds an object holding only the tabId key.
     */
    public JSONObject codificaJson(String tabId) {

        JSONObject jo = new JSONObject();
        try {
            jo.put(TABID,tabId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Counterpart of decodeJson. spesaAnnuale is written as a boolean and timestamps as epoch
     * milliseconds, both of which decodeJson accepts.
     */
    public JSONObject codificaJson(DbTipoSpesa t) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(TABID, t.getTabId());
            jo.put(MEZZOID, t.getMezzoId());
            jo.put(ANTERIORE_POSTERIORE,t.getAnteriorePosteriore());
            jo.put(OGNI_ANNI,t.getAnni());
            jo.put(OGNI_GIORNI,t.getGiorni());
            jo.put(OGNI_ODO,t.getOdo());
            jo.put(ORDINAMENTO,t.getOrdinamento());
            jo.put(SPESA_ANNUALE,t.isSpesaAnnuale());
            jo.put(PREZZO,t.getPrezzo());
            jo.put(ICONA,t.getIcona());
            jo.put(NOME,t.getNome());
            jo.put(ATTIVO,t.getAttivo());
            jo.put(NOTE,t.getNote());
            if (t.getMezzoId().equals("FUEL_CARD"))  {
                jo.put(QUANTO_USATO,t.getImportoRicarica());
                jo.put(OGNI_MESI,t.getTipoRicarica());
            } else {
                jo.put(QUANTO_USATO,t.getQuantoUsato());
                jo.put(OGNI_MESI,t.getMesi());
            }
            jo.put(CREATED_AT, t.getCreatedAt());
            jo.put(MODIFIED_AT, t.getModifiedAt());
            jo.put(VARIE,t.getVarie());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Posts this month's top-up for each card with automatic top-up enabled. It returns false only
     * when no such card exists and true otherwise, even when nothing is posted.
     */
    public boolean ricaricheAutomatiche() {
        ArrayList<Fuelcard> cards = new ArrayList<>();
        Cursor c = db.query(false, SqlTipoSpesa.NOME_TAB, LISTA_CAMPI, SqlTipoSpesa.MEZZOID + "=? and " + SqlTipoSpesa.OGNI_ANNI + " <> ?", new String[]{"FUEL_CARD","0"}, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                DbTipoSpesa t = riempiDb(c);
                Fuelcard f = daTipoSpesaAfuelcard(t);
                cards.add(f);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed())
            c.close();
        if (cards.size() < 1)
            return false;

        ArrayList<Fuelcard> tutte = new SqlRif().getTutteLeSpeseCarte(cards);
        Calendar cal = Calendar.getInstance();
        // Month and year are read before cal is moved to other times below. Month is Calendar's
        // 0-based value.
        int mese = cal.get(Calendar.MONTH);
        int anno = cal.get(Calendar.YEAR);
        for (Fuelcard f: tutte) {
            // A card qualifies with a fixed top-up amount or a negative balance. It is skipped
            // when its last top-up is already in the current month and year.
            if( f.getValoreAttuale() < 0 || f.getImportoRicarica() > 0) {
                cal.setTimeInMillis(f.getUltimaRicarica());
                if ( anno == cal.get(Calendar.YEAR) && mese == cal.get(Calendar.MONTH))  // aggiornato
                    continue;
                cal.setTimeInMillis(System.currentTimeMillis());
                // Clamps the top-up day to the month length. For example, day 31 in a 30-day month
                // becomes 30. The clamped value is only set on the in-memory card.
                if ( cal.getActualMaximum(Calendar.DAY_OF_MONTH) < f.getGiornoRicarica())
                    f.setGiornoRicarica(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.DAY_OF_MONTH,f.getGiornoRicarica());
                cal.set(Calendar.HOUR_OF_DAY,cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE,cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND,cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND,cal.getActualMinimum(Calendar.MILLISECOND));
                // Skips when midnight of the top-up day is still in the future, or when the end of
                // that day is earlier than the card's first movement.
                if  (cal.getTimeInMillis() > System.currentTimeMillis())    // ancora nel futuro
                    continue;
                cal.set(Calendar.HOUR_OF_DAY,cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE,cal.getActualMaximum(Calendar.MINUTE));
                cal.set(Calendar.SECOND,cal.getActualMaximum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND,cal.getActualMaximum(Calendar.MILLISECOND));
                if (cal.getTimeInMillis() < f.getPrimoMovimento())
                    continue;
                double importo = 0;
                // The amount is the fixed top-up, or enough to bring a negative balance back to
                // zero. For example, a balance of -25.0 gives 25.0.
                if (f.getImportoRicarica() > 0)
                    importo = f.getImportoRicarica();
                else
                    importo = -f.getValoreAttuale();
                FuelcardMovimento m = new FuelcardMovimento();
                m.setNote("");
                m.setImporto(importo);
                m.setFuelcardId(f.getTabId());
                // The movement id is the card id plus year and 0-based month, so it is the same
                // for every run within the same card and month.
                m.setTabId(f.getTabId() + "-" + anno + "-"+ mese);
                m.setDataMov(System.currentTimeMillis());
                m.setTipoMovimento(f.getTipoRicarica());
                m.setTipo(1);
                new SqlRif(true).registraFuelcardMovimento(m);

            }
        }
        return true;
    }

    /**
     * Reverses registraFuelCard: the note is split on '|' into abbreviation, name and notes, and
     * missing parts stay "". nome counts as an image only when it starts with "base64:".
     */
    private Fuelcard daTipoSpesaAfuelcard(DbTipoSpesa t) {
        Fuelcard f = new Fuelcard();
        f.setAttivo(t.getAttivo());
        String[] dati = t.getNote().split("\\|");
        String abbr = "";
        String nome = "";
        String note = "";
        if ( dati.length > 0)
            abbr = dati [0];
        if (dati.length > 1)
            nome = dati[1];
        if (dati.length > 2)
            note = dati[2];
        f.setTabId(t.getTabId());
        f.setValoreIniziale(t.getPrezzo());
        f.setNome(nome);
        f.setNumero(t.getIcona());
        f.setNote(note);
        f.setAbbreviazione(abbr);
        if (t.getNome().startsWith("base64:")) {
            f.setImmagine(t.getNome());
        } else
            f.setImmagine("");
        f.setRicaricaAutomatica(t.getAnni());
        f.setGiornoRicarica(t.getGiorni());
        f.setImportoRicarica(t.getImportoRicarica());
        f.setTipoRicarica(t.getTipoRicarica());
        f.setOrdinamento(t.getOrdinamento());
        return f;
    }

    // crea il tipo spesa per il rimborso chilometrico se non esiste, oppure lo riscrive se richiesto
    public DbTipoSpesa registraRimborsoChilometrico(Context context, String mezzoId, double rimborsoKm, int attivo, boolean forzaAggiornamento) {
        // Looks up the vehicle's mileage refund type. It writes fixed values when the type is
        // missing or forzaAggiornamento is true: the rate goes in prezzo and the note
        // "cmd-cash-refund,-12403391" sets its icon and colour. A new row gets its tabId from
        // registraTipoSpesa, and the returned object carries it.
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        DbTipoSpesa tSpesa = sqlTipoSpesa.getTipoSpesa(mezzoId, "mileage_repayment.png");
        if (tSpesa.getTabId() == null || forzaAggiornamento) {
            tSpesa.setIcona("mileage_repayment.png");
            tSpesa.setAnni(0);
            tSpesa.setAnteriorePosteriore(0);
            tSpesa.setAttivo(attivo);
            tSpesa.setGiorni(0);
            tSpesa.setMesi(0);
            tSpesa.setImportoRicarica(0);
            tSpesa.setTipoRicarica(0);
            tSpesa.setMezzoId(mezzoId);
            tSpesa.setNome("");
            tSpesa.setNote("cmd-cash-refund,-12403391");
            tSpesa.setOdo(0);
            tSpesa.setOrdinamento(0);
            tSpesa.setPrezzo(rimborsoKm);
            tSpesa.setSpesaAnnuale(false);
            tSpesa.setQuantoUsato(0);
            tSpesa.setVarie("");
            sqlTipoSpesa.registraTipoSpesa(tSpesa);
        }
        return tSpesa;
    }

}
