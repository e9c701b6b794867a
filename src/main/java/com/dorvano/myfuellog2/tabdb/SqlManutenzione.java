package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.dropbox.GestisciDropbox;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.oggetti.DbRigaSpesa;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.Fattura;
import com.dorvano.myfuellog2.oggetti.RigaFattura;
import com.dorvano.myfuellog2.oggetti.RigaSpesa;
import com.dorvano.myfuellog2.oggetti.SpeseGeneraliMezzo;
import com.dorvano.myfuellog2.oggetti.SpeseMensili;
import com.dorvano.myfuellog2.oggetti.SpesePeriodo;
import com.dorvano.myfuellog2.oggetti.Timeline;
import com.dorvano.myfuellog2.oggetti.Usura;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance takes the shared database handle when it is built. Methods open and close their
 * own cursors and create SqlMezzo, SqlRif and SqlTipoSpesa helpers on demand, so instances hold no
 * query state between calls except the sdf and cal fields that decodeJson reuses.
 */
public class SqlManutenzione {

    /**
     * Table name used by every statement here and by the index definitions below, so renaming it
     * also renames the indexes.
     */
    static final String NOME_TAB = "tabManutenzione";

    // Nomi dei campi comuni
    static final String TABID = "tabId";
    /**
     * Vehicle id that nearly every query filters on; both indexes start with this column.
     */
    static final String MEZZOID = "mezzoId";
    private static final String PROSSIMOKM = "prossimoKm";
    private static final String PROSSIMODATA = "prossimoData";
    static final String ODO = "odo";
    private static final String ANTERIORE = "anteriore";
    private static final String POSTERIORE = "posteriore";
    static final String DATASPESA = "dataSpesa";
    public static final String TODO = "toDo";
    public static final String LATITUDINE = "latitudine";
    public static final String LONGITUDINE = "longitudine";
    public static final String PREZZO = "prezzo";
    public static final String ICONA = "icona";
    public static final String INTERVENTO = "intervento";
    public static final String NOTE = "note";
    public static final String OFFICINA = "officina";
    private static final String INDIRIZZO = "indirizzo";
    private static final String QUANTITA = "quantita";
    private static final String CREATED_AT = "created_at";
    private static final String MODIFIED_AT = "modified_at";
    public static final String VIAGGIO = "viaggio";
    public static final String ESCLUSO_DA_VIAGGIO = "esclusoDaViaggio";
    public static final String VARIE = "varie";
    public static final String TIPO_SPESA = "tipo_spesa";

    /**
     * tabId is a text primary key, so composite ids such as "uuid#2" or "base,01", used by
     * repetitions and invoices, fit beside plain UUIDs. Dates are epoch milliseconds in INTEGER
     * columns. tipo_spesa defaults to 0, so rows written without it read back as 0.
     */
    static final String DATABASE_CREATE = "create table " + NOME_TAB + " (" +
            TABID + " VARCHAR PRIMARY KEY," +
            MEZZOID + " VARCHAR," +
            DATASPESA + " INTEGER," +
            ANTERIORE + " INTEGER," +
            POSTERIORE + " INTEGER," +
            PROSSIMOKM + " INTEGER," +
            PROSSIMODATA + " INTEGER," +
            TODO + " INTEGER," +
            LATITUDINE + " DOUBLE," +
            LONGITUDINE + " DOUBLE," +
            PREZZO + " DOUBLE," +
            ICONA + " VARCHAR," +
            INTERVENTO + " VARCHAR," +
            NOTE + " VARCHAR," +
            OFFICINA + " VARCHAR," +
            INDIRIZZO + " VARCHAR," +
            ODO + " INTEGER," +
            QUANTITA + " DOUBLE," +
            VIAGGIO + " VARCHAR," +
            ESCLUSO_DA_VIAGGIO + " INTEGER," +
            CREATED_AT + " INTEGER," +
            MODIFIED_AT + " INTEGER," +
            VARIE + " VARCHAR," +
            TIPO_SPESA + " INTEGER default 0);";



    /**
     * Index for the many per-vehicle filters.
     */
    static final String DATABASE_CREA_IDX1 = "create index " + NOME_TAB + "_IDX1 ON " + NOME_TAB + " (" + MEZZOID + ");";
    /**
     * Composite index matching the common "mezzoId = ? order by dataSpesa" pattern, so per-vehicle
     * date ordering can use it.
     */
    static final String DATABASE_CREA_IDX2 = "create index " + NOME_TAB + "_IDX2 ON " + NOME_TAB + " (mezzoId,dataSpesa);";


    /**
     * Column order is fixed: riempiDb reads positions 0 to 23 in exactly this order. A new column
     * must be appended here, read in riempiDb, and added at the same position in the union selects
     * of getAllManutenzione and getAllSpeseFiltrate.
     */
    private static String[] LISTA_CAMPI = {TABID, MEZZOID,DATASPESA,ANTERIORE,POSTERIORE,PROSSIMOKM,PROSSIMODATA,TODO,
            LATITUDINE,LONGITUDINE,PREZZO,ICONA,INTERVENTO,NOTE,OFFICINA,INDIRIZZO,ODO,QUANTITA,VIAGGIO,ESCLUSO_DA_VIAGGIO,
            CREATED_AT,MODIFIED_AT, VARIE, TIPO_SPESA};

    /**
     * Pattern that decodeJson tries first for text timestamps before falling back to plain
     * millisecond numbers. It parses in the device's default time zone.
     */
    private SimpleDateFormat sdf;
    /**
     * Scratch calendar that decodeJson reuses across parses. Each parse sets it before reading it
     * back.
     */
    private Calendar cal;
    /**
     * Handle taken from the DBAdapter singleton at construction, so DBAdapter must already hold an
     * open database when this class is instantiated.
     */
    private SQLiteDatabase db;
    /**
     * Flag set only by the one-argument constructor; the no-argument constructor leaves it at the
     * Java default of false.
     */
    private boolean logga;

    /**
     * Same setup as the no-argument constructor, plus the logga flag.
     */
    public SqlManutenzione(boolean logga1) {
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cal = Calendar.getInstance(Locale.getDefault());
        db = DBAdapter.getInstance().getDb();
        this.logga = logga1;
    }

    /**
     * Builds the date formatter and calendar used by decodeJson and takes the shared database
     * handle.
     */
    public SqlManutenzione() {
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cal = Calendar.getInstance(Locale.getDefault());
        db = DBAdapter.getInstance().getDb();
    }


    public String registraManutenzione(DbManutenzione manutenzione, boolean dammiTabId) {
        ContentValues initialValues = new ContentValues();

        if (!dammiTabId && ( manutenzione.getToDo()==0 ||manutenzione.getToDo()==1) ) {
                if (manutenzione.getTabId()==null ) {
                    manutenzione=calcolaTodo(manutenzione, "I");
                } else {
                    manutenzione=calcolaTodo(manutenzione, "M");
                }
        }
        riempiDati(manutenzione,initialValues);

        // Se è un nuovo manutenzione (no uuid) generalo e fai insert
        if (manutenzione.getTabId() == null) {
            // A fresh UUID makes the row new. Both timestamps are written to the object as well as
            // to the values, so the caller's object matches what was stored.
            manutenzione.setTabId(UUID.randomUUID().toString());
            manutenzione.setCreatedAt(persistDate(new Date()));
            manutenzione.setModifiedAt(persistDate(new Date()));
            initialValues.put(CREATED_AT, persistDate(new Date()));
            initialValues.put(MODIFIED_AT, persistDate(new Date()));
            initialValues.put(TABID, manutenzione.getTabId());
            db.insert(NOME_TAB, null, initialValues);

        } else {        // Altrimenti modifica oppure inseriscilo con l' uuid passato

            // On the update path riempiDati may have copied the old modified_at; it is overwritten
            // here with the current time. created_at is left as the object had it, or untouched in
            // the table when it was 0.
            initialValues.put(MODIFIED_AT, persistDate(new Date()));
            int aggiornate = db.update(NOME_TAB, initialValues, TABID + "=?", new String[]{manutenzione.getTabId()});

            // No row had this id, for example one coming from another device, so the row is
            // inserted keeping the caller's id instead of generating a new one.
            if (aggiornate == 0) {
                initialValues.put(TABID, manutenzione.getTabId());
                db.insert(NOME_TAB, null, initialValues);
            }
        }
        return manutenzione.getTabId();
    }


    /**
     * Writes a row exactly as received, including its own created_at and modified_at, with no
     * reminder recalculation and no new timestamps. This fits restoring or syncing saved data.
     * Update is tried first, then insert. The operazione argument is not read.
     */
    public boolean registraManutenzioneDaSave(DbManutenzione manutenzione, String operazione) {
        ContentValues initialValues = new ContentValues();
        riempiDati(manutenzione,initialValues);

        initialValues.put(CREATED_AT, manutenzione.getCreatedAt());
        initialValues.put(MODIFIED_AT, manutenzione.getModifiedAt());
        initialValues.put(TABID, manutenzione.getTabId());

        long rtn=0;
        int affected = db.update(NOME_TAB, initialValues, TABID + "=?", new String[] {manutenzione.getTabId()});

        // Any updated row counts as success. Otherwise the insert's row id decides, and
        // SQLiteDatabase.insert returns -1 on failure, which makes the method return false.
        if (affected > 0) {
            rtn=1;
        } else {
            rtn=db.insert(NOME_TAB, null, initialValues);
        }

        return rtn>0;

    }

    /**
     * Copies every field except tabId into initialValues and returns the same object. It also
     * normalises the passed expense in place: a null placeId or icona becomes "". Callers add
     * TABID and timestamps themselves, depending on insert or update.
     */
    private ContentValues riempiDati(DbManutenzione manutenzione, ContentValues initialValues) {
        initialValues.put(MEZZOID, manutenzione.getMezzoId());
        initialValues.put(DATASPESA, manutenzione.getDataManutenzione());
        initialValues.put(ANTERIORE,manutenzione.getAnteriore());
        initialValues.put(POSTERIORE,manutenzione.getPosteriore());
        initialValues.put(PROSSIMOKM,manutenzione.getProssimoKM());
        initialValues.put(PROSSIMODATA,manutenzione.getProssimoData());
        initialValues.put(TODO,manutenzione.getToDo());
        initialValues.put(LATITUDINE,manutenzione.getLatitudine());
        initialValues.put(LONGITUDINE,manutenzione.getLongitudine());

        // Stabilisci il valore del prezzo
        if (manutenzione.getIcona()!= null && (manutenzione.getIcona().equals("addmoney.png") || manutenzione.getIcona().equals("mileage_repayment.png"))) {
            // Metti il prezzo in negativo
            initialValues.put(PREZZO,0-Math.abs(manutenzione.getPrezzo()));
        } else {
            // Any other icon stores the price as given. The two icons tested above always store a
            // negative amount whatever sign was passed, so 50 and -50 both become -50.
            initialValues.put(PREZZO, manutenzione.getPrezzo());
        }

        // Formatta l'intervento come intervento,carta,luogo
        String intFormattato="%s";
        // The intervento column packs three values as "intervento,cardNo:ID,placeId"; riempiDb and
        // decodeJson split them back on commas. With no card and no place, "NEW" is stored as
        // "NEW,,". A comma inside any of the three parts would shift the split.
        String cardNo = "";
        if (manutenzione.getFuelCardId()!=null && !manutenzione.getFuelCardId().equals("")) {
            cardNo = "cardNo:"+manutenzione.getFuelCardId();
        }

        // Avoids the text "null" ending up as the third packed field.
        if (manutenzione.getPlaceId()== null) {
            manutenzione.setPlaceId("");
        }
        intFormattato=manutenzione.getIntervento()+","+cardNo+","+manutenzione.getPlaceId();


        if (manutenzione.getIcona()==null) manutenzione.setIcona("");
        initialValues.put(ICONA,manutenzione.getIcona());
        initialValues.put(INTERVENTO, intFormattato);


        initialValues.put(NOTE,manutenzione.getNote());
        initialValues.put(OFFICINA, manutenzione.getOfficina());
        initialValues.put(INDIRIZZO, manutenzione.getIndirizzo());
        initialValues.put(ODO, manutenzione.getOdo());
        initialValues.put(QUANTITA, manutenzione.getQuantita());
        initialValues.put(VIAGGIO, manutenzione.getViaggio());
        initialValues.put(ESCLUSO_DA_VIAGGIO, manutenzione.getEsclusoDaViaggio());

        // Timestamps are only copied when set. On an update with createdAt 0 the stored created_at
        // stays as it was instead of being reset to 0.
        if (manutenzione.getModifiedAt()!=0) {
            initialValues.put(MODIFIED_AT,manutenzione.getModifiedAt());
        }

        if (manutenzione.getCreatedAt() != 0) {
            initialValues.put(CREATED_AT, manutenzione.getCreatedAt());
        }

        initialValues.put(VARIE, manutenzione.getVarie());
        initialValues.put(TIPO_SPESA, manutenzione.getTipoSpesa());

        return initialValues;
    }


    /**
     * Returns an empty DbManutenzione, with a null tabId, when no row matches rather than null.
     * Callers such as mettiNotificaNonPrimaDi test getTabId() to detect a miss.
     */
    public DbManutenzione getManutenzione(String manutenzioneId) {
        DbManutenzione manutenzione = new DbManutenzione();

        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, TABID + "=?", new String[] {manutenzioneId}, null, null, null, null,null);

        if (cursor != null && cursor.moveToFirst()) {
            manutenzione = riempiDb(cursor);
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();
        return manutenzione;

    }

    /**
     * Keeps expenses whose address, notes or workshop contain the search text, ignoring case. Null
     * fields never match, and the input order is preserved.
     */
    private ArrayList<DbManutenzione> filtraTesto(String testoDaCercare, ArrayList<DbManutenzione> lista) {

        ArrayList<DbManutenzione> soloTestoTrovato = new ArrayList<DbManutenzione>(lista.size());
        for (DbManutenzione manutenzione: lista) {
            if (
                    (manutenzione.getIndirizzo()!=null && manutenzione.getIndirizzo().toLowerCase().contains(testoDaCercare.toLowerCase())) ||
                            (manutenzione.getNote()!=null && manutenzione.getNote().toLowerCase().contains(testoDaCercare.toLowerCase())) ||
                            (manutenzione.getOfficina()!=null && manutenzione.getOfficina().toLowerCase().contains(testoDaCercare.toLowerCase()))

                    ) {
                soloTestoTrovato.add(manutenzione);
            }
        }

        return soloTestoTrovato;
    }


    /**
     * Builds the timeline of one vehicle by merging maintenance rows with refuels from tabRif,
     * newest first. Trip-marker icons are turned into typed rows with durations. The include flags
     * drop whole categories. A second pass fills trip descriptions and destination coordinates.
     * The list is finally re-sorted by vehicle and ascending time unless nonOrdina is true.
     */
    public ArrayList<Timeline> getTimeline(String mezzoId, boolean includiCarburante, boolean includiManutenzione, boolean includiViaggi, boolean includiSoste, boolean nonOrdina) {
        // Recupera le informazioni relative al mezzo
        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo=sqlMezzo.getMezzo(mezzoId);


        // Rows are collected newest first; the trip-state variables in the loop rely on that
        // order.
        ArrayList<Timeline> righeTimeline = new ArrayList<Timeline>(80);
        // Descrizioni dei viaggi, indicizzate per tabId della riga di inizio viaggio
        HashMap<String,String> elencoDescizioni=new HashMap<String, String>(20);


        // Unisci i rifornimenti alle altre spese
        String[] args = new String[2];
        // The vehicle id is bound twice, once for each half of the union.
        args[0]=mezzoId;
        args[1]=mezzoId;
        Cursor cursor = db.rawQuery("select tabId,mezzoId,dataSpesa,latitudine,longitudine,prezzo,icona,intervento," +
                "note,officina,indirizzo,odo,quantita,'1', '0','',viaggio,modified_at " +
                "from tabManutenzione where mezzoId = ? and toDo <> 10 " +
                "union all " +
                "select tabId,mezzoId,dataRif as dataSpesa,latitudine,longitudine,importo as prezzo,tipoRif as icona,'*RIF*'," +
                        "note,marca as officina,indirizzo,odo,quantita,'2',spedito,indirizzo_station,viaggio,modified_at " +
                        "from tabRif where mezzoId = ? order by dataSpesa desc, modified_at desc,tabId",args);
        if (cursor.moveToFirst()){
            // Inizializza delle variabili che servono per calcolare una descrizione dell'entratura
            long ultimaData=0;
            int ultimoOdo=0;
            boolean eraInViaggio=false;
            do {
                Timeline riga = new Timeline();
                riga.setTabId(cursor.getString(0));
                riga.setVeicolo(cursor.getString(1));
                riga.setQuando(cursor.getLong(2));
                riga.setLatitudine(cursor.getDouble(3));
                riga.setLongitudine(cursor.getDouble(4));
                riga.setImporto(cursor.getDouble(5));
                riga.setIcona(cursor.getString(6));
                riga.setTitolo(cursor.getString(7));
                riga.setNote(cursor.getString(8));
                riga.setOfficina(cursor.getString(9));
                riga.setIndirizzo(cursor.getString(10));
                riga.setOdo(cursor.getInt(11));
                riga.setQuantita(cursor.getDouble(12));
                // Source flag from the union: 1 for maintenance rows, 2 for refuels.
                int fonte = cursor.getInt(13); // 1 manutenzione, 2 rifornimento
                int spidetto = cursor.getInt(14);
                String indirizzoRifornimento = cursor.getString(15);
                String viaggio = cursor.getString(16);
                // Every row carries the vehicle's distance label from TabAdapter for display.
                riga.setScrittaKm(TabAdapter.getInstance().getStrChilometri(mezzo));

                // Se devi mostrare solo le spese de tipo selezionato o almeno una spesa selezionata fai altrimenti salta
                if (includiManutenzione || !(fonte == 1)) {
                    // Maintenance rows survive only with includiManutenzione, and refuel rows with
                    // icon "1" or "2" only with includiCarburante. Skipped rows do not touch
                    // ultimaData, ultimoOdo or eraInViaggio.
                    if (includiCarburante || !(riga.getIcona().equals("1") || riga.getIcona().equals("2"))) {

                        // Trip rows (icons 101, 102, 103) need includiViaggi and rows 501 and 502
                        // need includiSoste. The continue goes to the loop condition, so the
                        // cursor still advances.
                        if (!includiViaggi && riga.getIcona().equals("101")) continue;
                        if (!includiViaggi && (riga.getIcona().equals("102") || riga.getIcona().equals("103"))) continue;

                        if (!includiSoste && riga.getIcona().equals("501")) continue;
                        if (!includiSoste && riga.getIcona().equals("502")) continue;


                        // Rows with icon "201" fail this test and are never added to the timeline.
                        if (!riga.getIcona().equals("201")) {
                            // Maintenance rows take their title from the expense description for
                            // their icon and become type 2. All other types below come from tabRif
                            // rows.
                            if (fonte == 1) {
                                riga.setTitolo(DBAdapter.getInstance().getDescrizioneSpesa(riga.getIcona()));
                                riga.setTipo(2);
                            } else {
                                // A refuel's station address, when present, replaces its plain
                                // address.
                                if (indirizzoRifornimento != null && !indirizzoRifornimento.equals("")) {
                                    riga.setIndirizzo(indirizzoRifornimento);
                                }
								// Icon "1" is the first fuel and uses unit um1 for its quantity
								// label, while icon "2" below uses um2. Both become type 1 and set
								// ultimaData for the duration of the next older trip row.
								if (riga.getIcona().equals("1")) {
                                    riga.setIcona("carburante.png");
                                    riga.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.Rifornimento));
                                    riga.setTipo(1);
                                    riga.setScrittaLitri(DBAdapter.getInstance().getContext().getResources().getStringArray(R.array.fuel_unit_abbrev)[mezzo.getUm1()]);
                                    ultimaData = riga.getQuando();
                                }
								else if (riga.getIcona().equals("2")) {
                                        riga.setIcona("carburante2.png");
                                        riga.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.Rifornimento));
                                        riga.setTipo(1);
                                        riga.setScrittaLitri(DBAdapter.getInstance().getContext().getResources().getStringArray(R.array.fuel_unit_abbrev)[mezzo.getUm2()]);
                                        ultimaData = riga.getQuando();
                                    }
                                    else if (riga.getIcona().equals("101")) {
                                        // Trip start, type 5. If an in-car row was met first, the
                                        // title shows how long from this start until that next
                                        // event. The trip description is stored under this row's
                                        // tabId for the second pass.
                                        riga.setIcona("");
                                        riga.setTipo(5);
                                        if (eraInViaggio) {
                                            String periodo=calcolaPeriodo(ultimaData,riga);
                                            if (!periodo.equals("")) {
                                                riga.setTitolo(String.format(Locale.getDefault(), "%s (%s)", DBAdapter.getInstance().getContext().getString(R.string.trip_start), periodo));
                                            } else {
                                                riga.setTitolo(String.format(Locale.getDefault(), "%s", DBAdapter.getInstance().getContext().getString(R.string.trip_start)));
                                            }
                                        } else {
                                            riga.setTitolo(String.format(Locale.getDefault(), "%s", DBAdapter.getInstance().getContext().getString(R.string.trip_start)));
                                        }
                                        riga.setDescrizione(viaggio);
                                        elencoDescizioni.put(riga.getTabId(),viaggio);

                                        // odoEnd gets the odometer of the next event in time. Then
                                        // ultimaData is cleared, so older rows of a previous trip
                                        // do not measure durations against this trip's events.
                                        riga.setOdoEnd(ultimoOdo);
                                        ultimoOdo=riga.getOdo();
                                        ultimaData = 0;
                                        eraInViaggio = false;

                                    } else if (riga.getIcona().equals("102")) {
                                    riga.setIcona("");
                                    // A spidetto value other than 0 or 2 makes an "in car" row,
                                    // type 7. Values 0 and 2 make a stop row, type 6, below.
                                    if (spidetto != 0 && spidetto != 2) {
                                        riga.setTipo(7);
                                        String periodo=calcolaPeriodo(ultimaData,riga);
                                        if (!periodo.equals("")) {
                                            // In macchina da N minuti
                                            riga.setTitolo(String.format(Locale.getDefault(),"%s (%s)",DBAdapter.getInstance().getContext().getString(R.string.in_car), periodo));
                                        } else {
                                            riga.setTitolo(String.format(Locale.getDefault(), "%s", DBAdapter.getInstance().getContext().getString(R.string.in_car)));
                                        }
                                        eraInViaggio = true;

                                    } else {
                                        // A stop following an in-car row reads "parked" with its
                                        // duration. Without one it is the trip's final stop and
                                        // gets the trip_stop title.
                                        riga.setTipo(6);
                                        String periodo=calcolaPeriodo(ultimaData,riga);
                                        if (eraInViaggio) {
                                            if (!periodo.equals("")) {
                                                // In sosta da N minuti
                                                riga.setTitolo(String.format(Locale.getDefault(),"%s (%s)",DBAdapter.getInstance().getContext().getString(R.string.parked), periodo));
                                            } else {
                                                riga.setTitolo(String.format(Locale.getDefault(),"%s",DBAdapter.getInstance().getContext().getString(R.string.parked)));
                                            }
                                        } else {
                                            // Fine viaggio
                                            riga.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.trip_stop));
                                        }
                                    }

                                    // For 102 rows the viaggio column holds a trip-start tabId;
                                    // the second pass swaps it for that trip's description. The
                                    // row then becomes the reference for the next older row's
                                    // duration and odoEnd.
                                    riga.setDescrizione(viaggio);
                                    riga.setOdoEnd(ultimoOdo);
                                    ultimaData = riga.getQuando();
                                    ultimoOdo = riga.getOdo();

                                } else if (riga.getIcona().equals("103")) {
                                    // Trip end, type 8. It clears the in-car state, so a 102 row
                                    // just before it in time reads as trip_stop rather than
                                    // "parked".
                                    riga.setIcona("");
                                    riga.setTipo(8);
                                    riga.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.trip_end));
                                    riga.setDescrizione(viaggio);
                                    ultimaData = riga.getQuando();
                                    ultimoOdo = riga.getOdo();
                                    eraInViaggio = false;
                                } else if (riga.getIcona().equals("501")) {
                                    // Icons 501 and 502 keep their original title and only get
                                    // types 3 and 4.
                                    riga.setIcona("");
                                    riga.setTipo(3);
                                } else if (riga.getIcona().equals("502")) {
                                    riga.setIcona("");
                                    riga.setTipo(4);
                                } else if (riga.getIcona().equals("201")) {
                                    riga.setIcona("");
                                    riga.setTipo(9);
                                    riga.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.parked));
                                    ultimaData = riga.getQuando();
                                } else {
                                    // Unknown refuel icons show the icon text itself as their
                                    // title.
                                    riga.setTitolo(riga.getIcona());
                                }
                            }
                            righeTimeline.add(riga);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();

        // The second pass walks the newest-first list again. latPreced and lonPreced carry the
        // position of the most recent row met of type 1, 2, 6 or 8, which is the next located
        // event in time.
        double latPreced=0;
        double lonPreced=0;
        boolean inViaggio=false;
        // Inserisci la descrizione del viaggio all' inizio (se c'è)
        for (Timeline riga: righeTimeline) {
            if (riga.getTipo()==6 || riga.getTipo()==7 || riga.getTipo() == 8) {
                // Only trip rows (types 6, 7 and 8) hold a trip-start id here. One not found among
                // the collected trip starts, for example filtered out or outside the list, gets an
                // empty description.
                if (elencoDescizioni.containsKey(riga.getDescrizione())) {
                    riga.setDescrizione(elencoDescizioni.get(riga.getDescrizione()));
                } else {
                    riga.setDescrizione("");
                }
            }
            // Gestisci latitudine e longitudine
            if (riga.getTipo()==8) { // Fine viaggio
                inViaggio=false;
            }
            if (riga.getTipo()==7) {// In macchina
                inViaggio=true;
            }

            if (riga.getTipo()==1 || riga.getTipo()==2 || riga.getTipo()==6 || riga.getTipo()==8) {
                latPreced=riga.getLatitudine();
                lonPreced=riga.getLongitudine();
            }
            // In-car rows, and trip starts met while the in-car state is on, get as their "a"
            // coordinates the position of the located event that follows them in time.
            if (riga.getTipo()==7 || (riga.getTipo()==5 && inViaggio)) { // In macchina o inizio viaggio
                riga.setaLatitudine(latPreced);
                riga.setaLongitudine(lonPreced);
            }
        }

        // Sorting puts vehicles in id order with each vehicle's rows by ascending time, reversing
        // the newest-first order used above.
        if (nonOrdina) {
            return righeTimeline;
        } else {
            return ordinaLeTimeline(righeTimeline);
        }
    }


    /**
     * Sorts by vehicle id, then by ascending time within a vehicle, and returns the same list it
     * was given.
     */
    private ArrayList<Timeline> ordinaLeTimeline(ArrayList<Timeline> quello) {
        Collections.sort(quello, new Comparator<Timeline>()
        {
            @Override
            public int compare(final Timeline object1, final Timeline object2)
            {
                if (object1.getVeicolo().equals(object2.getVeicolo())) {
                    return Long.valueOf(object1.getQuando()).compareTo(Long.valueOf(object2.getQuando()));
                } else {
                    return object1.getVeicolo().compareTo(object2.getVeicolo());
                }
            }
        });
        return quello;
    }

    /**
     * Formats the time from the row's instant up to dataPartenza, the next event in time. It
     * returns "" when dataPartenza is 0 or not later than the row, which covers the newest row and
     * rows after a trip start reset.
     */
    private String calcolaPeriodo(long dataPartenza, Timeline riga) {
        String durataViaggio="";
        if ((dataPartenza != 0) && (dataPartenza > riga.getQuando())) {
            long secDiff=riga.getQuando()-dataPartenza;
            long secAbs = Math.abs(secDiff/1000);
            DateTime dt1;
            DateTime dt2;
            if ((riga.getQuando()) < (dataPartenza)) {
                dt1 = new DateTime(riga.getQuando());
                dt2 = new DateTime(dataPartenza);
            } else {
                dt1 = new DateTime(dataPartenza);
                dt2 = new DateTime(riga.getQuando());
            }

            // Formatta la durata va a seconda del tempo passato
            PeriodFormatter daysHoursMinutes;
            Period p;
            // Under one day gives days, hours and minutes (90 minutes prints as 1 hour and 30
            // minutes). Under one week gives days and hours. Longer spans give years, weeks and
            // days. Seconds are always dropped.
            if (secAbs < ( 60*60*24)) {
                p = new Period(dt1, dt2, PeriodType.dayTime().withSecondsRemoved().withMillisRemoved());
            } else if (secAbs < ( 60*60*24*7)) {
                p = new Period(dt1, dt2, PeriodType.dayTime().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            } else {
                p = new Period(dt1, dt2, PeriodType.yearWeekDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            }
            // Joda's default word-based formatter in the device locale produces the text.
            daysHoursMinutes = PeriodFormat.getDefault().withLocale(Locale.getDefault());
            durataViaggio=daysHoursMinutes.print(p);
        }
        return durataViaggio;
    }


    /**
     * Lists a vehicle's expenses, optionally merged with refuel rows, filtered by an inclusive
     * date window (both bounds 0 means no window) and by search text. Each row gets a period text
     * and daQuantiKm. approssimativo makes the order ascending, and ordinaPerModifica orders by
     * modified_at instead of date.
     */
    public ArrayList<DbManutenzione> getAllManutenzione(String mezzoId, boolean approssimativo, boolean ordinaPerModifica, String controllaRifornimenti, String testoDaCercare, long dataInizio, long dataFine) {

        boolean controllaAnche = true;
        // Only the exact value "n" excludes refuels; any other non-null string includes them.
        if (controllaRifornimenti.equals("n")) controllaAnche=false;

        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo=sqlMezzo.getMezzo(mezzoId);

        ArrayList<DbManutenzione> righysSpesa = new ArrayList<DbManutenzione>(80);
        // The vehicle lookup runs before this null check, and a null id returns an empty list.
        if (mezzoId == null) return righysSpesa;

        // Builds the ORDER BY clause. For example, ordinaPerModifica false and approssimativo
        // false give "dataSpesa desc,tabId", and approssimativo true gives "dataSpesa,tabId".
        String queryOrder="dataSpesa";

        if (ordinaPerModifica) {
            queryOrder="modified_at";
        }

        if (!approssimativo) {
            queryOrder=queryOrder.concat(" desc");
        }

        queryOrder=queryOrder.concat(",tabId");

        System.out.println("Order by = " + queryOrder);

        Cursor cursor = null;

        // Last odometer seen per category while scanning, used to measure the distance from an
        // expense to the next one of the same category in the scan order.
        HashMap<String, Integer> ultimiKm = new HashMap<String, Integer>(30);
        DateFormat mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(DBAdapter.getInstance().getContext());
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        if (!controllaAnche) {
            if (!ordinaPerModifica) {
                cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + TODO + " <> 10", new String[]{mezzoId}, null, null, queryOrder, null);
            } else {
                cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=?", new String[]{mezzoId}, null, null, queryOrder, null);
            }
        } else {
            // The refuel half fills the reminder columns with '0', labels intervento '*RIF*' and
            // keeps only tipoRif below 3. Its tipoRif value lands in icona as "1" or "2", which is
            // mapped to a fuel icon further down.
            String args[] = new String[2];
            args[0]=mezzoId;
            args[1]=mezzoId;
            // Unisci le manutenzioni ai rifornimenti
            cursor = db.rawQuery("select tabId,mezzoId,dataSpesa,anteriore,posteriore,prossimoKm,prossimoData,toDo," +
                            "latitudine,longitudine,prezzo,icona,intervento," +
                            "note,officina,indirizzo,odo,quantita,viaggio,esclusoDaViaggio,created_at,modified_at, varie, tipo_spesa " +
                            "from tabManutenzione where mezzoId = ? and toDo <> 10 " +
                            "union all " +
                            "select tabId,mezzoId,dataRif as dataSpesa,'0','0','0','0','0'," +
                            "latitudine,longitudine,importo as prezzo,tipoRif as icona,'*RIF*'," +
                            "note,marca as officina,indirizzo,odo,quantita,viaggio,0,created_at,modified_at, varie, '0' " +
                            "from tabRif where mezzoId = ? and tipoRif <3 order by " + queryOrder, args);
        }


        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                // Rows outside the inclusive window are dropped. They also do not update ultimiKm,
                // so daQuantiKm of the next kept row compares against the last kept row of its
                // category.
                if ((dataInizio == 0 && dataFine == 0) || (manutenzione.getDataManutenzione() >= dataInizio && manutenzione.getDataManutenzione() <= dataFine)) {
                    cal.setTimeInMillis(manutenzione.getDataManutenzione());
                    Date date1 = cal.getTime();
                    // Normalizza alcune categorie
                    String categoria = manutenzione.getIcona();
                    // The three tyre icons share one category, so a summer change followed by a
                    // winter change counts as the same series.
                    if (manutenzione.getIcona().equals("cambiopneu.png") || manutenzione.getIcona().equals("estivi.png") || manutenzione.getIcona().equals("invernali.png")) {
                        categoria = "pneumatici";
                    }

                    // Period text is the medium date plus the elapsed time until now, for example
                    // "date (2 months ago)" when getDateDiffString returns text.
                    String periodoFattura = getDateDiffString(date1, new Date(), false);
                    if (!periodoFattura.equals("")) {
                        manutenzione.setPeriodo(mediumDateFormat.format(manutenzione.getDataManutenzione()) + " (" + periodoFattura + ")");
                    } else {
                        manutenzione.setPeriodo(mediumDateFormat.format(manutenzione.getDataManutenzione()));
                    }

                    // With the default descending order, the first row of a category measures
                    // against the vehicle's current odometer and later rows against the previous
                    // row of the category. For example, current 60000 and rows at 55000 then 40000
                    // give 5000 and 15000. A previous odometer of 0 falls back to the
                    // current-odometer distance.
                    if (manutenzione.getOdo() > 0) {
                        manutenzione.setDaQuantiKm(mezzo.getOdoAttuale() - manutenzione.getOdo());
                        if (ultimiKm.containsKey(categoria)) {
                            // Se hai trovato un odo significativo usalo come controllo
                            int valoreOdo = ultimiKm.get(categoria);
                            if (valoreOdo > 0)
                                manutenzione.setDaQuantiKm(valoreOdo - manutenzione.getOdo());
                        }
                    } else {
                        manutenzione.setDaQuantiKm(0);
                    }

                    // Ripristina le descrizioni originariamente usate per definire le icone
                    if (manutenzione.getIcona().equals("1")) {
                        // Refuel rows carry tipoRif as their icon; "1" and "2" are turned into the
                        // fuel icon names used elsewhere, after the category key was taken from
                        // the raw value.
                        manutenzione.setIcona("carburante.png");
                    } else if (manutenzione.getIcona().equals("2")) {
                        manutenzione.setIcona("carburante2.png");
                    }

                    ultimiKm.put(categoria, manutenzione.getOdo());

                    righysSpesa.add(manutenzione);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        if (testoDaCercare != null && !testoDaCercare.equals("")) {
            return filtraTesto(testoDaCercare, righysSpesa);
        } else {
            return righysSpesa;
        }
    }


    public ArrayList<String> getAllManutenzionePerTodo(String mezzoId) {

        ArrayList<String> righysSpesa = new ArrayList<String>(10);

        HashMap<String, Integer> iconeTrovate = new HashMap<String, Integer>(10);

        // Recupera solo l'ultima spesa per ogni icona
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=?", new String[] {mezzoId} , null, null, DATASPESA + " desc ," + TABID, null, null);

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                if (!iconeTrovate.containsKey(manutenzione.getIcona())){
                    iconeTrovate.put(manutenzione.getIcona(),1);
                    righysSpesa.add(manutenzione.getTabId());
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        return righysSpesa;
    }


    /**
     * Rebuilds invoices from rows whose tabId contains a comma. A header row's id ends in a comma
     * followed by zeros, such as "abc,0"; any other comma id is a line of the current invoice.
     * Lines add their price to importoTotale. Rows are read newest date first with tabId
     * ascending, so a header must sort before its own lines.
     */
    public ArrayList<Fattura> getAllFatture(String mezzoId) {

        ArrayList<Fattura> fatture = new ArrayList<Fattura>(10);
        Fattura fattura = new Fattura();
        fattura.setLeRighe(new ArrayList<RigaFattura>(5));

        // Recupera solo le righe che fanno parte di una fattura
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + TABID + " like ?", new String[] {mezzoId , "%,%"} , null, null, DATASPESA + " desc," + TABID, null, null);

        // The LIKE pattern "%,%" selects every id containing a comma.
        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                // A header closes the invoice being built, if it has a tabId, and starts a new one
                // whose total begins with the header's own price.
                if (manutenzione.getTabId().matches(".*,0+$") ) {
                    // Salva la fattura che stava creando
                    if (fattura.getTabId()!=null) {
                        fatture.add(fattura);
                    }
                    // Nuova fattura
                    fattura = new Fattura();
                    fattura.setOdo(manutenzione.getOdo());
                    fattura.setIcona(manutenzione.getIcona());
                    fattura.setNote(manutenzione.getNote());
                    fattura.setImporto(manutenzione.getPrezzo());
                    fattura.setImportoTotale(manutenzione.getPrezzo());
                    fattura.setOfficina(manutenzione.getOfficina());
                    fattura.setMezzoId(manutenzione.getMezzoId());
                    fattura.setDataSpesa(manutenzione.getDataManutenzione());
                    fattura.setIndirizzo(manutenzione.getIndirizzo());
                    fattura.setTabId(manutenzione.getTabId());
                    fattura.setLeRighe(new ArrayList<RigaFattura>(5));

                } else {
                    // Aggiungi righe alla fattura
                    ArrayList<RigaFattura> righeFattura = fattura.getLeRighe();
                    // Each line copies icon, amount and notes only; its date, odometer and
                    // workshop come from the header.
                    RigaFattura riga = new RigaFattura();
                    riga.setIcona(manutenzione.getIcona());
                    riga.setImporto(manutenzione.getPrezzo());
                    riga.setNote(manutenzione.getNote());
                    righeFattura.add(riga);
                    fattura.setLeRighe(righeFattura);

                    fattura.setImportoTotale(fattura.getImportoTotale()+manutenzione.getPrezzo());
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Aggiungi l' ultimo dato
        if (fattura.getTabId()!=null) {
            // The last invoice has no following header to close it, so it is added here.
            fatture.add(fattura);
        }

        return fatture;

    }

    /**
     * Returns the line rows of the invoice that manutenzioneId belongs to, ordered by tabId,
     * without the header. A null id gives an empty list and an id without a comma gives null.
     */
    public ArrayList<DbManutenzione> getAllManutenzioneFattura(String manutenzioneId) {
        ArrayList<DbManutenzione> righysSpesa = new ArrayList<DbManutenzione>(80);
        if (manutenzioneId == null) return righysSpesa;

        // Se non contiene una virgola non fa parte di una fattura
        if (!manutenzioneId.contains(",")) return null;

        // The prefix before the first comma identifies the invoice. For example, "abc,03" queries
        // "abc%", which matches the header "abc,0" and every line "abc,nn".
        manutenzioneId=manutenzioneId.split(",")[0];

        // Recupera direttamente le manutenzioni relative alla fattura
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, TABID + " like ?", new String[] {manutenzioneId + "%"} , null, null, TABID, null, null);

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                // Salta le spese principali (quelle senza l' indicazione nell' id della riga
                if (!manutenzione.getTabId().matches(".*,0+$")) {
                    righysSpesa.add(manutenzione);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        return righysSpesa;

    }


    /**
     * Estimates kilometres and time driven on each tyre set. It walks tyre-change expenses newest
     * first and gives each gap between consecutive rows to the tyre type of the older row. It
     * returns two Usura entries ordered by the season met first, or one all-season entry plus an
     * absent winter entry.
     */
    public ArrayList<Usura> calcolaUsuraPneumatici(String veicoloId) {

        // Recupera le informazioni sul mezzo da controllare
        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo=sqlMezzo.getMezzo(veicoloId);



        ArrayList<Usura> usure = new ArrayList<Usura>(2);

        // Recupera il max km attuale
        int odoAttuale=mezzo.getOdoAttuale();
        // Both halves of each union below filter on the same vehicle.
        String[] args = new String[2];
        args[0]=veicoloId;
        args[1]=veicoloId;

        int odoPartenza=0;
        // Lowest odometer across refuels with tipoRif under 100 and positive maintenance
        // odometers, used as the fallback starting point.
        Cursor cursor = db.rawQuery("select min(odo) from (select min(odo) as odo " +
                "from tabRif where mezzoId =? and tipoRif <100 " +
                "union all " +
                "select min(odo) as odo from tabManutenzione where mezzoId = ? and odo >0 and toDo <> 10)",args);
        if (cursor.moveToFirst()) {
            odoPartenza = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        long dataPartenza=0;
        cursor = db.rawQuery("select min(data) from (select min(dataRif) as data " +
                "from tabRif where mezzoId =? and tipoRif <100  " +
                "union all " +
                "select min(dataSpesa) as data from tabManutenzione where mezzoId = ? and toDo <> 10)",args);
        if (cursor.moveToFirst()) {
            dataPartenza = cursor.getLong(0);
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();


        int odoMax=0;
        // Highest recorded odometer. It starts the newest gap, so the last tyre set is credited up
        // to this reading, not to the vehicle's current odometer.
        cursor = db.rawQuery("select max(odo) from (select max(odo) as odo " +
                "from tabRif where mezzoId =? and tipoRif <100 " +
                "union all " +
                "select max(odo) as odo from tabManutenzione where mezzoId = ? and toDo <> 10)",args);
        if (cursor.moveToFirst()) {
            odoMax = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // dataMax is the latest record date and is only used by the all-season fallback below.
        long dataMax=0;
        // Recupera la data di registrazione più recente
        cursor = db.rawQuery("select max(data) from (select max(dataRif) as data " +
                "from tabRif where mezzoId = ? and tipoRif <100 " +
                "union all " +
                "select max(dataSpesa) as data from tabManutenzione where mezzoId = ? and toDo <> 10)",args);
        if (cursor.moveToFirst()) {
            dataMax = cursor.getLong(0);
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();


        // When no odometer reading exists at all (odoMax 0) and odoAttuale is not positive, the
        // fallback period is measured up to now.
        if (((odoAttuale == 0) || (odoAttuale < odoMax)) && (odoMax==0) ) {
            dataMax = System.currentTimeMillis();
        }

        // Time gaps end at today, or at the sale date for a sold vehicle.
        long dataOdierna = System.currentTimeMillis();

        if (mezzo.getDataVendita()>0) {
            dataOdierna = mezzo.getDataVendita();
        }

        // The kmPar and tempoParz totals are credited per tyre type. kmParzTotale and
        // tempoParzTotale hold the gap since the previous processed row, and chiuso flags stop
        // further crediting once a type's "NEW" row has been reached.
        int kmParzialiEstivi=0;
        int kmParInvernali = 0;
        int kmAllSeason=0;
        int kmParzTotale=0;
        int kmUltimoTot=odoMax;
        long tempoParzialeInv=0;
        long tempoParzialeEst=0;
        long tempoParzialeAll=0;
        long tempoParzTotale=0;
        long ultimoTempoTot=dataOdierna;
        int chiusoEstivi=0;
        int chiusoInvernali=0;
        int chiusoAllSeason=0;

        // tipoStagione
        // -1 : nessuna informazione
        //  0 : allseason
        //  1 : estivi/invernali, prima estivi
        //  2 : invernali/estivi, prima invernali


        int tipoStagione=-1;

        // Recupera le spese relative a pneumatici
        cursor = db.query(false, NOME_TAB, LISTA_CAMPI, ICONA + " in(?,?,?) and " + MEZZOID + "=?" , new String[] {"estivi.png","invernali.png","cambiopneu.png", veicoloId} , null, null, DATASPESA + " desc", null);


        // Rows are read newest first, so the first gap runs from odoMax and dataOdierna down to
        // the newest tyre change.
        if (cursor.moveToFirst()) {

            do {
                // Stops before reading another row once summer and winter are both closed, or once
                // an all-season change has been processed.
                if ((chiusoEstivi==1) && (chiusoInvernali==1)) break;
                if (chiusoAllSeason==1) break;
                DbManutenzione manutenzione = riempiDb(cursor);

                // Example: odoMax 55000, a winter row at 50000, then a summer row at 45000 marked
                // "NEW". Winter gets 5000, summer gets 5000 and summer closes. Gaps are measured
                // between every pair of rows whatever their icon.
                kmParzTotale = kmParzTotale + (kmUltimoTot - manutenzione.getOdo());
                kmUltimoTot = manutenzione.getOdo();
                tempoParzTotale = tempoParzTotale + (ultimoTempoTot - manutenzione.getDataManutenzione());
                ultimoTempoTot = manutenzione.getDataManutenzione();

                if (manutenzione.getIcona().equals("estivi.png")) {
                    // The newest tyre row fixes tipoStagione, so the first entry returned is the
                    // set mounted most recently.
                    if (tipoStagione<0) tipoStagione=1;
                    if (chiusoEstivi==0) {
                        kmParzialiEstivi = kmParzialiEstivi + kmParzTotale;
                        tempoParzialeEst = tempoParzialeEst + tempoParzTotale;
                    }
                    // A "NEW" row credits its own gap and then closes the type; older rows of that
                    // type add nothing.
                    if (manutenzione.getIntervento().equals("NEW")) {
                        chiusoEstivi = 1;
                    }
                    // Azzera i parziali
                    kmParzTotale = 0;
                    // The gap has been credited or discarded, so it restarts for the next older
                    // row.
                    tempoParzTotale = 0;
                }
                if (manutenzione.getIcona().equals("invernali.png")) {
                    if (tipoStagione<0) tipoStagione=2;
                    if (chiusoInvernali==0) {
                        kmParInvernali = kmParInvernali + kmParzTotale;
                        tempoParzialeInv = tempoParzialeInv + tempoParzTotale;
                    }
                    if (manutenzione.getIntervento().equals("NEW")) {
                        chiusoInvernali = 1;
                    }
                    // Azzera i parziali
                    kmParzTotale = 0;
                    tempoParzTotale = 0;
                }
                // Only the newest all-season row counts: it takes the first gap and closes the
                // type at once, which ends the loop on the next pass.
                if (manutenzione.getIcona().equals("cambiopneu.png")) {
                    if (tipoStagione<0) tipoStagione=0;
                    if (chiusoAllSeason == 0) {
                        kmAllSeason = kmAllSeason + kmParzTotale;
                        tempoParzialeAll = tempoParzialeAll + tempoParzTotale;
                    }
                    chiusoAllSeason=1;

                    kmParzTotale = 0;
                    tempoParzTotale = 0;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Se non hai trovato nessun utilizzo è allseason, quindi fallo calcolare
        if ((kmParzialiEstivi==0) && (kmParInvernali==0) && (kmAllSeason==0)) {
            // With nothing credited, the whole recorded range counts as all-season. A starting
            // odometer under 300 is treated as 0: for example 250 to 30000 gives 30000, while 5000
            // to 30000 gives 25000. With no start date the time is 0.
            kmAllSeason = odoMax - (odoPartenza<300 ? 0:odoPartenza);
            tempoParzialeAll = dataMax - (dataPartenza==0 ? dataMax : dataPartenza);
            tipoStagione=0;
        }

        System.out.println("Estivo km = " + kmParzialiEstivi + " tempo " + tempoParzialeEst);
        System.out.println("Invernale km = " + kmParInvernali + " tempo " + tempoParzialeInv);
        System.out.println("AllSeason km = " + kmAllSeason + " tempo " + tempoParzialeAll);

        // Inizia ad aggiungere i dati all' array da passare all' oggetto
        if (tipoStagione==0) {
            // An all-season result is paired with a winter entry marked absent, so the list always
            // has two entries when tipoStagione is 0.
            Usura usura = new Usura();
            usura.setIcona("pneumatico_generico.png");
            usura.setQuantiOdo(kmAllSeason);
            usura.setQuantiTime(tempoParzialeAll);
            usura.setPresente(true);
            usure.add(usura);
            usura = new Usura();
            usura.setIcona("invernali.png");
            usura.setQuantiOdo(0);
            usura.setQuantiTime(0);
            usura.setPresente(false);
            usure.add(usura);
        }
        if (tipoStagione==1) {
            // Summer came first: the summer entry is always present, and winter is present only if
            // some distance was credited to it.
            Usura usura = new Usura();
            usura.setIcona("estivi.png");
            usura.setQuantiOdo(kmParzialiEstivi);
            usura.setQuantiTime(tempoParzialeEst);
            usura.setPresente(true);
            usure.add(usura);
            usura = new Usura();
            usura.setIcona("invernali.png");
            usura.setQuantiOdo(kmParInvernali);
            usura.setQuantiTime(tempoParzialeInv);
            // Presence depends on distance only, so a winter set credited time but zero kilometres
            // shows as absent.
            if (kmParInvernali>0) {
                usura.setPresente(true);
            } else {
                usura.setPresente(false);
            }
            usure.add(usura);

        }

        // Mirror of the summer case, with winter listed first.
        if (tipoStagione==2) {
            Usura usura = new Usura();
            usura.setIcona("invernali.png");
            usura.setQuantiOdo(kmParInvernali);
            usura.setQuantiTime(tempoParzialeInv);
            usura.setPresente(true);
            usure.add(usura);
            usura = new Usura();
            usura.setIcona("estivi.png");
            usura.setQuantiOdo(kmParzialiEstivi);
            usura.setQuantiTime(tempoParzialeEst);
            if (kmParzialiEstivi>0) {
                usura.setPresente(true);
            } else {
                usura.setPresente(false);
            }
            usure.add(usura);
        }

        return usure;
    }





    /**
     * Lists expenses of the given icons, newest first, merging refuel rows when a fuel icon is
     * requested. Rows are filtered by search text and by the inclusive date window (both 0 means
     * all). daQuantiKm and the period text are filled; unlike getAllManutenzione, each period is
     * the span to the previous, newer row rather than to now.
     */
    public ArrayList<DbManutenzione> getAllSpeseFiltrate(String mezzoId, String[] icone, String testoDaCercare, long dataInizio, long dataFine) {
        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo=sqlMezzo.getMezzo(mezzoId);

        HashMap<String, Integer> ultimiKm = new HashMap<String, Integer>(20);
        DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(DBAdapter.getInstance().getContext());
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        Date dateAttuale = new Date();

        boolean cercaRif = false;
        boolean cercaSpese = false;
        boolean cercaBifuel1 = false;
        boolean cercaBifuel2 = false;
        // Fuel icon names select refuels and every other name selects maintenance rows. The two
        // fuel flags choose which refuel types qualify.
        for (int i = 0; i < icone.length; i++) {
            if (!icone[i].equals("carburante.png") && !icone[i].equals("carburante2.png")) {
                cercaSpese = true;
            } else {
                if (icone[i].equals("carburante.png")) cercaBifuel1=true;
                if (icone[i].equals("carburante2.png")) cercaBifuel2=true;
                cercaRif = true;
            }
        }

        // Placeholder count: the icons, plus one mezzoId for a single query or two when the union
        // binds the vehicle twice.
        int campi = icone.length;
        if (cercaRif && cercaSpese) {
            campi = campi+2;
        } else {
            campi++;
        }

        // Both fuel icons mean tipoRif below 3. Only carburante2.png, or no fuel icon at all,
        // gives tipoRif = 2, and this clause is only used when refuels are searched.
        String tipiRif;
        // Nel caso che sia da cercare solo una delle due sostituisci
        if (cercaBifuel1 && cercaBifuel2) {
            tipiRif="tipoRif <3";
        } else if (cercaBifuel1) {
            tipiRif="tipoRif = 1";
        } else {
            tipiRif="tipoRif = 2";
        }

        // Order matters: the icon values fill the IN placeholders first, then the vehicle id or
        // ids follow in the same order as the "?" marks in the SQL.
        String[] args = new String[campi];
        for (int i = 0; i < icone.length; i++) {
            args[i] = icone[i];
        }
        // Primo id di mezzo
        args[icone.length]=mezzoId;
        if (cercaRif && cercaSpese) {
            args[icone.length+1]=mezzoId;
        }


        ArrayList<DbManutenzione> righe = new ArrayList<DbManutenzione>();

        Cursor cursor=null;

        if (cercaRif && cercaSpese) {
            cursor = db.rawQuery("select tabId,mezzoId,dataSpesa,anteriore,posteriore,prossimoKm,prossimoData,toDo," +
                            "latitudine,longitudine,prezzo,icona,intervento," +
                            "note,officina,indirizzo,odo,quantita,viaggio,esclusoDaViaggio,created_at,modified_at, varie, tipo_spesa " +
                            "from tabManutenzione where icona IN (" + DBAdapter.makePlaceholders(icone.length) + ") and mezzoId =? and toDo <> 10 " +
                            "union all " +
                            "select tabId,mezzoId,dataRif as dataSpesa,'0','0','0','0','0'," +
                            "latitudine,longitudine,importo as prezzo,tipoRif as icona,'*RIF*'," +
                            "note,marca as officina,indirizzo,odo,quantita,viaggio,0,created_at,modified_at, varie, '0' " +
                            "from tabRif where mezzoId = ? and " + tipiRif + " order by " + DATASPESA + " desc", args);
        } else {
            // Only fuel icons: a refuel-only query with its own one-element argument array, since
            // args also holds icon names.
            if (cercaRif) {
                String[] argRif = { mezzoId };
                cursor= db.rawQuery("select tabId,mezzoId,dataRif as dataSpesa,'0','0','0','0','0'," +
                        "latitudine,longitudine,importo as prezzo,tipoRif as icona,'*RIF*'," +
                        "note,marca as officina,indirizzo,odo,quantita,viaggio,0,created_at,modified_at, varie,'0' " +
                        "from tabRif where mezzoId = ? and " + tipiRif + " order by " + DATASPESA + " desc", argRif);
            } else {
                // Only maintenance icons: args holds exactly the icons plus one vehicle id here.
                cursor = db.query(false, NOME_TAB, LISTA_CAMPI, ICONA + " IN (" + DBAdapter.makePlaceholders(icone.length) + ") and " + MEZZOID + "=? and " + TODO + " <> 10" , args , null, null, DATASPESA + " desc", null);
            }
        }

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                // A row passes the text filter when address, notes or workshop contains the text,
                // ignoring case; any other row is skipped before the date check and before
                // ultimiKm changes.
                if (testoDaCercare != null && !testoDaCercare.equals("")) {
                    if (manutenzione.getIndirizzo()!=null &&  manutenzione.getIndirizzo().toLowerCase().contains(testoDaCercare.toLowerCase())) {
                        System.out.println("Messo1 " + manutenzione.getIndirizzo());
                    } else if (manutenzione.getNote()!=null && manutenzione.getNote().toLowerCase().contains(testoDaCercare.toLowerCase())) {
                        System.out.println("Messo2 " + manutenzione.getNote());
                    } else if (manutenzione.getOfficina()!=null && manutenzione.getOfficina().toLowerCase().contains(testoDaCercare.toLowerCase())) {
                        System.out.println("Messo3 " + manutenzione.getOfficina());
                    } else {
                        continue;
                    }
                }


                // Categories are the raw icons here, with no tyre grouping. Refuel rows use "1" or
                // "2" as category, since the rename below happens after the key is taken.
                if ((dataInizio == 0 && dataFine == 0) || (manutenzione.getDataManutenzione() >= dataInizio && manutenzione.getDataManutenzione() <= dataFine)) {
                    String categoria = manutenzione.getIcona();

                    if (manutenzione.getOdo() > 0) {
                        manutenzione.setDaQuantiKm(mezzo.getOdoAttuale() - manutenzione.getOdo());
                        if (ultimiKm.containsKey(categoria)) {
                            // Se hai trovato un odo significativo usalo come controllo
                            int valoreOdo = ultimiKm.get(categoria);
                            if (valoreOdo > 0)
                                manutenzione.setDaQuantiKm(valoreOdo - manutenzione.getOdo());
                        }
                    } else {
                        manutenzione.setDaQuantiKm(0);
                    }
                    ultimiKm.put(categoria, manutenzione.getOdo());

                    // Ripristina le descrizioni originariamente usate per definire le icone
                    if (manutenzione.getIcona().equals("1")) {
                        manutenzione.setIcona("carburante.png");
                    } else if (manutenzione.getIcona().equals("2")) {
                        manutenzione.setIcona("carburante2.png");
                    }

                    // dateAttuale starts as now and then becomes each kept row's date, so each
                    // period is the gap to the next newer kept row. For example, rows on 10 March
                    // and 1 March read "(now to 10 March)" and "(9 days)".
                    cal.setTimeInMillis(manutenzione.getDataManutenzione());
                    Date date1 = cal.getTime();
                    String periodoFattura=getDateDiffString(date1,dateAttuale,false);
                    if (!periodoFattura.equals("")) {
                        manutenzione.setPeriodo(longDateFormat.format(manutenzione.getDataManutenzione()) + " (" + periodoFattura + ")");
                    } else {
                        manutenzione.setPeriodo(longDateFormat.format(manutenzione.getDataManutenzione()));
                    }
                    dateAttuale=date1;

                    righe.add(manutenzione);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        return righe;
    }


    public boolean ripetiSpese(boolean fallo) {
        boolean ricevuto=false;

        HashMap<String,String> tabIds = new HashMap<>(10);

        String[] campi = {TABID};
        Cursor cursor = db.query(false, NOME_TAB, campi, TODO + "> 1 and " + TODO + " <> 10" , null, null, null, DATASPESA + " desc", null);
        String tabId="";
        if (cursor.moveToFirst()) {
            do {
                tabId = cursor.getString(0);
                // "abc#3" and "abc" share the key "abc". Rows are read newest first and only the
                // first id per key is kept, so numbering continues from the newest repetition.
                String chiaveRipeti = togliSequenza(tabId);
                if (!tabIds.containsKey(chiaveRipeti)){
                    tabIds.put(chiaveRipeti, tabId);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // No repeating expense means nothing to do.
        if (tabIds.size()<1) return false;

        for (String idDaRipetere:tabIds.values()) {
            if (duplica(idDaRipetere,fallo)) {
                ricevuto = true;
            }
        }
        System.out.println("Ricevuto " + ricevuto);
        return ricevuto;
    }

    private boolean duplica(String tabIdDaDuplicare, boolean fallo) {
        System.out.println("Messo questo in ripeti");
        DbManutenzione manutenzione=new DbManutenzione();
        boolean noExist=false;

        // Recupera l'ultima ripetizione della spesa
        String nuovoTabId=tabIdDaDuplicare;
        // Newest row by date of the whole series (any id starting with the base id), limited to
        // one row. Its fields are the template for the copies.
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, TABID  + " like ?", new String[] {togliSequenza(tabIdDaDuplicare) + "%"} , null, null, DATASPESA + " desc", "1", null);

        if (cursor != null && cursor.moveToFirst()) {
            manutenzione = riempiDb(cursor);
        } else {
            noExist=true;
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();

        System.out.println("Messo Eccoloi " + manutenzione.getToDo());
        if (!noExist && manutenzione.getToDo()>=2 && manutenzione.getToDo()!=10) {

            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTimeInMillis(manutenzione.getDataManutenzione());
            // A template dated on the last day of its month keeps producing month-end dates, so 31
            // January continues as 28 or 29 February, then 31 March.
            int lastDayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            boolean fineMese=false;
            if (c.get(Calendar.DATE)==lastDayOfMonth) {
                fineMese=true;
            }

            if (manutenzione.getToDo()>999) {
                // Duplica in base ai km
                SqlMezzo sqlMezzo = new SqlMezzo();
                DbMezzo mezzo=sqlMezzo.getMezzo(manutenzione.getMezzoId());
                if (mezzo==null || mezzo.getTabId()==null || mezzo.getTabId().equals("")) return false;

                System.out.println("con odo 0 " + manutenzione.getOdo() + " " + manutenzione.getToDo());

                boolean duplicatoKm = false;
                while ((manutenzione.getOdo() + manutenzione.getToDo() <= mezzo.getOdoAttuale())) {
                    System.out.println("con odo 1 " + manutenzione.getOdo() + " " + manutenzione.getToDo());
                    int quanteKmSalta=manutenzione.getOdo()+manutenzione.getToDo();
                    System.out.println("con odo 1 " + manutenzione.getOdo() + " " + manutenzione.getToDo() + " " + quanteKmSalta);

                    nuovoTabId = mettiSequenza(nuovoTabId);
                    manutenzione.setTabId(nuovoTabId);
                    manutenzione.setDataManutenzione(c.getTimeInMillis());
                    ContentValues initialValues = new ContentValues();
                    riempiDati(manutenzione, initialValues);

                    // The odometer is advanced after riempiDati has copied the old value, so the
                    // ODO put below replaces it with the new reading.
                    manutenzione.setOdo(quanteKmSalta);
                    manutenzione.setCreatedAt(persistDate(new Date()));
                    manutenzione.setModifiedAt(persistDate(new Date()));

                    // Kilometre copies are dated now, the moment the distance was found to be
                    // reached, not the template's date.
                    initialValues.put(DATASPESA, System.currentTimeMillis());
                    initialValues.put(ODO, manutenzione.getOdo());
                    initialValues.put(CREATED_AT, persistDate(new Date()));
                    initialValues.put(MODIFIED_AT, persistDate(new Date()));
                    initialValues.put(TABID, manutenzione.getTabId());

                    db.insert(NOME_TAB, null, initialValues);
                    duplicatoKm = true;
                }

                // In kilometre mode fallo is ignored and every reached step is inserted.
                return duplicatoKm;

            } else {

                // Mesi (o giorni) da aggiungere per ogni ripetizione
                int quanteSalta;
                int giorniDaSaltare = 0;
                if (manutenzione.getToDo() == 8) {
                    quanteSalta = 1;
                } else if (manutenzione.getToDo() == 7) {
                    quanteSalta = 2;
                } else if (manutenzione.getToDo() == 6) {
                    quanteSalta = 3;
                } else if (manutenzione.getToDo() == 5) {
                    quanteSalta = 4;
                } else if (manutenzione.getToDo() == 4) {
                    quanteSalta = 6;
                } else if (manutenzione.getToDo() == 3) {
                    quanteSalta = 12;
                } else if (manutenzione.getToDo() == 2) {
                    quanteSalta = 24;
                } else if (manutenzione.getToDo() == 11) {
                    // Quantità è in giorni
                    quanteSalta = 0;
                    giorniDaSaltare = 1;
                } else if (manutenzione.getToDo() == 12) {
                    // Quantità è in giorni
                    quanteSalta = 0;
                    giorniDaSaltare = 7;
                } else if (manutenzione.getToDo() == 13) {
                    // Quantità è in giorni
                    quanteSalta = 0;
                    giorniDaSaltare = 14;
                } else {
                    quanteSalta = 1;
                }

                System.out.println("Messo a quantisalta " + quanteSalta);

                boolean duplicato = false;
                boolean continua = true;

                // Each pass advances c by one step from the previous repetition and stops at the
                // first date after now, so a template far in the past may insert many rows in one
                // call.
                while (continua) {

                    // Incrementa la data del periodo di ripetizione
                    Date dataIniziale = new Date();
                    // DateUtils.addMonths clamps to the target month's length, so 31 January plus
                    // one month gives the last day of February.
                    if (quanteSalta > 0) {
                        dataIniziale = DateUtils.addMonths(c.getTime(), quanteSalta);
                    }
                    // Day steps replace the month step; month steps are 0 in that case.
                    if (giorniDaSaltare > 0) {
                        dataIniziale = DateUtils.addDays(c.getTime(), giorniDaSaltare);
                    }

                    c.setTime(dataIniziale);

                    // Se non richiesto, inserisci solo l'ultima ripetizione già scaduta
                    boolean nonInserire=false;
                    // Without fallo, a repetition whose next one is also already due is marked not
                    // to insert. Example: monthly from 15 January with today 20 April. February
                    // and March are skipped, and 15 April is inserted because 15 May is still
                    // ahead.
                    if (!fallo) {
                        Date dataSuccessiva = new Date();
                        if (quanteSalta > 0) {
                            dataSuccessiva = DateUtils.addMonths(c.getTime(), quanteSalta);
                        }
                        if (giorniDaSaltare > 0) {
                            dataSuccessiva = DateUtils.addDays(c.getTime(), giorniDaSaltare);
                        }
                        if (!dataSuccessiva.after( new Date() )) {
                            nonInserire=true;
                        }
                    }
                    // Month-end pinning runs after the step, so the next step starts from the real
                    // last day of the month.
                    if (fineMese) {
                        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                    }
                    if (c.getTime().after(new Date())) {
                        continua = false;
                    } else {
                        // The sequence number advances for every due date, inserted or not, so ids
                        // can jump, for example from "#1" to "#4".
                        nuovoTabId = mettiSequenza(nuovoTabId);

                        manutenzione.setTabId(nuovoTabId);
                        manutenzione.setDataManutenzione(c.getTimeInMillis());
                        ContentValues initialValues = new ContentValues();
                        riempiDati(manutenzione, initialValues);

                        // Date-based copies carry no odometer reading.
                        manutenzione.setOdo(0);
                        manutenzione.setCreatedAt(persistDate(new Date()));
                        manutenzione.setModifiedAt(persistDate(new Date()));

                        initialValues.put(ODO, manutenzione.getOdo());
                        initialValues.put(CREATED_AT, persistDate(new Date()));
                        initialValues.put(MODIFIED_AT, persistDate(new Date()));
                        initialValues.put(TABID, manutenzione.getTabId());

                        if (!nonInserire) {
                            db.insert(NOME_TAB, null, initialValues);
                            duplicato=true;
                        }
                    }
                }
                return duplicato;
            }
        }

        return false;


    }

    /**
     * Drops the "#n" sequence suffix: "abc#4" gives "abc" and an id without "#" comes back
     * unchanged.
     */
    private String togliSequenza(String idSequenza) {

        if (idSequenza.contains("#")) {
            return idSequenza.split("#")[0];
        }
        return idSequenza;
    }

    /**
     * Increments the numeric sequence suffix: "abc" gives "abc#1", "abc#3" gives "abc#4", and a
     * non-numeric suffix such as "abc#x" restarts at "abc#1".
     */
    private String mettiSequenza(String id) {
        if (id.contains("#")) {
            String[] stringhe=id.split("#");
            int numero=0;
            String nome=stringhe[0];
            String appendiNumero=stringhe[1];
            try {
                numero = Integer.parseInt(appendiNumero);
            } catch (NumberFormatException ex){
                numero=0;
            }
            return nome + "#" + (numero+1);
        }
        return id + "#1";
    }

    public ArrayList<Integer> anniSpese(String mezzoId, long dataFinale) {
        HashMap<Integer,String> anniTrovati = new HashMap<Integer, String>(10);
        ArrayList<Integer> anni = new ArrayList<Integer>(10);
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + TODO + " <> 10 and " + DATASPESA + " < " + dataFinale, new String[]{mezzoId} , null, null, DATASPESA + " desc", null);

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                cal.setTimeInMillis(manutenzione.getDataManutenzione());
                // The map only records years already listed; the list keeps first-seen order.
                if (!anniTrovati.containsKey(cal.get(Calendar.YEAR))) {
                    anniTrovati.put(cal.get(Calendar.YEAR), "");
                    anni.add(cal.get(Calendar.YEAR));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        return anni;
    }


    public ArrayList<String> speseUtilizzate(String mezzoId,int annoFiltro) {
        Hashtable<String, Integer> statsItems = new Hashtable<String, Integer>();
        statsItems.clear(); // start fresh
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + TODO + " <> 10" , new String[] {mezzoId} , null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                if (annoFiltro!=0) {
                    cal.setTimeInMillis(manutenzione.getDataManutenzione());
                    if (cal.get(Calendar.YEAR) != annoFiltro) continue;
                }

                String key = manutenzione.getIcona();
                if (statsItems.containsKey(key))
                {
                    statsItems.put(key, statsItems.get(key) + 1);
                }
                else
                {
                    statsItems.put(key, 1);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Ordina le spese in base alle volte che vengono utilizzate
        ArrayList<String> listaSpeseUtilizzate = new ArrayList<>();
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(statsItems.entrySet());
        // Descending by count: b compared to a.
        Collections.sort(entries, new Comparator<Map.Entry<?, Integer>>() {
            public int compare(Map.Entry<?, Integer> a, Map.Entry<?, Integer> b){
                return b.getValue().compareTo(a.getValue());
            }
        });
        for(Map.Entry<String, Integer> entry : entries){
            listaSpeseUtilizzate.add(entry.getKey().toString());
        }


        return listaSpeseUtilizzate;
    }

    /**
     * Returns the years, as strings, that contain at least one expense of the given icons, newest
     * first. A null map counts every icon. Years are sorted as text, which matches numeric order
     * for four-digit years.
     */
    public ArrayList<String> anniSpese(String mezzoId, HashMap<String,Integer> iconeDaContare) {
        Hashtable<Integer, Integer> anniPresenti = new Hashtable<Integer, Integer>();
        anniPresenti.clear(); // start fresh
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + TODO + " <> 10" , new String[] {mezzoId} , null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                if (iconeDaContare!=null)  {
                    if (!iconeDaContare.containsKey(manutenzione.getIcona())) continue;
                }
                cal.setTimeInMillis(manutenzione.getDataManutenzione());
                anniPresenti.put(cal.get(Calendar.YEAR),1);

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Ordina in base all'anno, dal più recente
        ArrayList<String> listaTabId = new ArrayList<>();
        ArrayList<Map.Entry<Integer, Integer>> entries = new ArrayList<>(anniPresenti.entrySet());
        // Descending comparison of the year strings.
        Collections.sort(entries, new Comparator<Map.Entry<?, Integer>>() {
            public int compare(Map.Entry<?, Integer> a, Map.Entry<?, Integer> b){
                return b.getKey().toString().compareTo(a.getKey().toString());
            }
        });
        for(Map.Entry<Integer, Integer> entry : entries){
            listaTabId.add(entry.getKey().toString());
        }

        return listaTabId;
    }



    /**
     * Returns per-icon totals for one month, sorted by amount descending, optionally limited to
     * the icons in iconeInUso. Icons listed by getTipiAnnuali are spread over twelve months.
     * Refuels are added under the fuel icons, and a depreciation row is added when no icon filter
     * is set and the total stays within costo.
     */
    public ArrayList<RigaSpesa> getSpeseMensili(String mezzoId, String dataRiferimento, double costo, HashMap<String, Integer> iconeInUso) {

        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());

        ArrayList<RigaSpesa> righeSpese = new ArrayList<RigaSpesa>(5);
        double ammortamento=0;
        HashMap<String, Double> righeSpeseMap = new HashMap<String, Double>(10);



        DbMezzo mezzo=new DbMezzo();
        SqlMezzo sqlMezzo=new SqlMezzo();
        if (mezzoId!=null ) {
            mezzo = sqlMezzo.getMezzo(mezzoId);
            // Depreciation is the purchase value minus the current value, unless the vehicle's
            // no_ammortamento preference is set. A null mezzoId leaves it at 0.
            if (!pref.getBoolean("no_ammortamento_" + mezzo.getTabId(),false)) {
                ammortamento = mezzo.getValore() - mezzo.getValoreAttuale();
            }
        }

        // Leggi dataRiferimento yyyy-m
        String[] rif = dataRiferimento.split("-");
        // The month is compared directly with Calendar.MONTH, so it must be zero-based: "2024-0"
        // means January 2024.
        int anno = Integer.parseInt(rif[0]);
        int mese = Integer.parseInt(rif[1]);

        // Recupera le spese non mensili
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        // Icons whose cost is spread over twelve months instead of being charged in the month
        // paid.
        HashMap<String,Integer> tipiConSpeseAnnuali=sqlTipoSpesa.getTipiAnnuali(mezzoId);

        Calendar calConfronto=Calendar.getInstance(Locale.getDefault());


        // Ascending by date, so the first row gives the earliest and the last the latest date.
        // Both are recorded before the icon filter and bound the depreciation period.
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + TODO + " <> 10" , new String[] {mezzoId} , null, null, DATASPESA, null);
        long dataMinIniziale=0;
        long dataMaxFinale=0;

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                if (dataMinIniziale==0) dataMinIniziale=manutenzione.getDataManutenzione();
                dataMaxFinale=manutenzione.getDataManutenzione();

                if (iconeInUso!=null) {
                    if (!iconeInUso.containsKey(manutenzione.getIcona()))  continue;
                }

                calConfronto.setTimeInMillis(manutenzione.getDataManutenzione());
                Integer annoMan = calConfronto.get(Calendar.YEAR);
                Integer meseMan = calConfronto.get(Calendar.MONTH);

                // Le spese annuali vengono distribuite sui 12 mesi successivi
                if (tipiConSpeseAnnuali.containsKey(manutenzione.getIcona())) {
                    // Example: 1200 paid in November 2023 adds 100 to each month from November
                    // 2023 to October 2024. The requested month receives its share when it falls
                    // inside that span.
                    double importoMensilizzato=manutenzione.getPrezzo() / 12;
                    for (int i = 0; i < 12; i++) {
                        int meseAdesso = calConfronto.get(Calendar.MONTH);
                        int annoAdesso = calConfronto.get(Calendar.YEAR);
                        if (meseAdesso == mese && annoAdesso == anno) {
                            double importo = importoMensilizzato;
                            if (righeSpeseMap.containsKey(manutenzione.getIcona())) {
                                importo = righeSpeseMap.get(manutenzione.getIcona()) + importoMensilizzato;
                            }
                            righeSpeseMap.put(manutenzione.getIcona(), importo);
                        }
                        meseAdesso++;
                        // Setting MONTH past December rolls into January of the next year because
                        // Calendar is lenient by default.
                        calConfronto.set(Calendar.MONTH, meseAdesso);
                    }
                } else {
                    // Other expenses count only in the month they were paid.
                    if ((!meseMan.equals(mese)) || (!annoMan.equals(anno))) {
                        continue;
                    }
                    double importo = manutenzione.getPrezzo();
                    if (righeSpeseMap.containsKey(manutenzione.getIcona())) importo=righeSpeseMap.get(manutenzione.getIcona())+manutenzione.getPrezzo();
                    righeSpeseMap.put(manutenzione.getIcona(), importo);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Refuels are counted without an icon filter, or when the filter contains either fuel
        // icon.
        if (iconeInUso==null || (iconeInUso.containsKey("carburante.png") ||iconeInUso.containsKey("carburante2.png"))) {
            // With the bifuel_separate preference, refuels whose tipoRif is not 1 go under
            // carburante2.png; otherwise all fuel goes under carburante.png.
            boolean separaBifuel=pref.getBoolean("bifuel_separate_"+mezzo.getTabId(),false);
            SqlRif sqlRif = new SqlRif();
            for (DbRif rifornimento: sqlRif.getAllRif(mezzoId,true)) {
                if (dataMinIniziale>rifornimento.getDataRif()) dataMinIniziale=rifornimento.getDataRif();
                if (dataMaxFinale<rifornimento.getDataRif()) dataMaxFinale=rifornimento.getDataRif();

                calConfronto.setTimeInMillis(rifornimento.getDataRif());
                Integer annoMan = calConfronto.get(Calendar.YEAR);
                int meseRif = calConfronto.get(Calendar.MONTH);
                if ((meseRif != mese)  || (!annoMan.equals(anno))) {
                    continue;
                }

                if (rifornimento.getTipoRif()!=1 && separaBifuel) {
                    double importo = rifornimento.getPrezzo();
                    if (righeSpeseMap.containsKey("carburante2.png")) {
                        importo = righeSpeseMap.get("carburante2.png") + rifornimento.getPrezzo();
                    }
                    righeSpeseMap.put("carburante2.png",importo);
                } else {
                    double importo = rifornimento.getPrezzo();
                    if (righeSpeseMap.containsKey("carburante.png")) {
                        importo = righeSpeseMap.get("carburante.png") + rifornimento.getPrezzo();
                    }
                    righeSpeseMap.put("carburante.png",importo);
                }

            }
        }

        // Turns the icon-to-amount map into rows. The map is emptied as it goes through the
        // iterator's remove, which is allowed during iteration.
        Iterator it = righeSpeseMap.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry)it.next();
            RigaSpesa riga = new RigaSpesa();
            riga.setIcona((String)pair.getKey());
            riga.setImporto((double)pair.getValue());
            righeSpese.add(riga);

            it.remove(); // avoids a ConcurrentModificationException
        }

        // Aggiungi ammortamento
        if (ammortamento>0 && iconeInUso==null) {
            // Depreciation is skipped when an icon filter is set, since it belongs to no icon.
            double importi=0;
            for (RigaSpesa spesa: righeSpese) {
                importi=importi+spesa.getImporto();
            }

            if (mezzo.getDataAcquisto() != 0) {
                dataMinIniziale = mezzo.getDataAcquisto();
            }
            if (mezzo.getDataVendita() != 0) {
                dataMaxFinale = mezzo.getDataVendita();
            }

            // Calcola quanti mesi dura l' ammortamento (circa)
            long nMesi=Math.round((dataMaxFinale-dataMinIniziale) / 1000 / 60 / 60 / 24 / 30)+1;
            // Months are counted as 30-day blocks plus one. For example, purchase and sale 730
            // days apart give 25 months, and 10000 of depreciation gives 400 a month. The division
            // is integer before Math.round, so partial months are dropped.
            ammortamento=ammortamento/nMesi;

            // In caso di errore vari nel conteggio dei mesi (o dei costi) il numero potrebbe essere leggermente maggiore
            // In tal caso lo scarta
            if ((importi+ammortamento)<=(costo+2)) {
                // The row is added only if the month's total plus depreciation stays within costo
                // plus 2, a tolerance against rounding differences.
                RigaSpesa riga = new RigaSpesa();
                riga.setIcona("ammortamento.png");
                riga.setImporto(ammortamento);
                righeSpese.add(riga);
            }
        }

        return ordinaRigaSpesa(righeSpese);
    }


    /**
     * Sorts by amount, largest first, and returns the same list.
     */
    private ArrayList<RigaSpesa> ordinaRigaSpesa(ArrayList<RigaSpesa> quelle) {
        Collections.sort(quelle, new Comparator<RigaSpesa>()
        {
            @Override
            public int compare(final RigaSpesa object1, final RigaSpesa object2)
            {
                    if (object1.getImporto()>object2.getImporto()) return -1;
                    if (object1.getImporto()<object2.getImporto()) return 1;
                    return 0;
            }
        });
        return quelle;
    }


    /**
     * Recupera le spese di vario tipo in base al filtro passato, includendo eventualmente spese non solo
     * manutenzione ma anche rifornimenti
     *
     */
    public ArrayList<SpesePeriodo> getAllSpesePeriodo(String mezzoId, boolean divisoPerMese, int tipoVisualizzazione, String[] icone, boolean divisoTipoCarburante) {
        // Totals expenses per period and icon and returns SpesePeriodo rows sorted by year, month
        // and icon. tipoVisualizzazione 1 lumps all maintenance into altro.png next to fuel. 2
        // keeps only the listed icons. 3 keeps the listed icons and lumps the rest into altro.png.
        // divisoPerMese splits years into months, and divisoTipoCarburante separates
        // carburante2.png.
        ArrayList<SpesePeriodo> righeSingole = new ArrayList<SpesePeriodo>();

        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo = sqlMezzo.getMezzo(mezzoId);

        HashMap<String, Double> righeSpeseMap = new HashMap<String, Double>();

        HashMap<String, Integer> iconeToIncludere =new HashMap<>();

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        // Controlla se hai anche rifornimenti
        boolean cercaRifornimenti=false;


        // Refuels are read for mode 1, for mode 3 always, and for mode 2 only when a fuel icon is
        // listed.
        if (tipoVisualizzazione==1) {
            cercaRifornimenti=true;
        } else {
            if (tipoVisualizzazione==2 || tipoVisualizzazione==3) {
                if (icone!=null) {
                    for (int i=0; i<icone.length; i++) {
                        if (icone[i].equals("carburante.png") || icone[i].equals("carburante2.png") || tipoVisualizzazione==3) cercaRifornimenti=true;
                        iconeToIncludere.put(icone[i],1);
                    }
                }
            }
        }

        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + TODO + " <> 10" , new String[] {mezzoId} , null, null, null, null);
        long dataMinima=Long.MAX_VALUE;
        long dataMassima=Long.MIN_VALUE;


        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);

                String chiave=manutenzione.getIcona();

                // Mode 2 drops unlisted icons, mode 3 relabels them, and mode 1 lets every row
                // through and relabels it below.
                if (tipoVisualizzazione!=2 || iconeToIncludere.containsKey(chiave)) {
                    if (tipoVisualizzazione == 3 && !iconeToIncludere.containsKey(chiave))
                        chiave = "altro.png";

                    cal.setTimeInMillis(manutenzione.getDataManutenzione());

                    if (manutenzione.getDataManutenzione() < dataMinima) {
                        dataMinima = manutenzione.getDataManutenzione();
                    }
                    if (manutenzione.getDataManutenzione() > dataMassima) {
                        dataMassima = manutenzione.getDataManutenzione();
                    }

                    // Metti come categoria cumulativa "Altro" se vedi tutto
                    if (tipoVisualizzazione==1) {
                        // Map keys are "year,month,icon" with a zero-based month, for example
                        // "2024,2,altro.png" for March, or "year,,icon" when not split by month.
                        chiave = "altro.png";
                    }
                    String chiaveAnnoMese = "";
                    if (divisoPerMese) {
                        chiaveAnnoMese = cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + chiave;
                    } else {
                        chiaveAnnoMese = cal.get(Calendar.YEAR) + "," + "," + chiave;
                    }

                    if (righeSpeseMap.containsKey(chiaveAnnoMese)) {
                        righeSpeseMap.put(chiaveAnnoMese, righeSpeseMap.get(chiaveAnnoMese) + manutenzione.getPrezzo());
                    } else {
                        righeSpeseMap.put(chiaveAnnoMese, manutenzione.getPrezzo());
                    }

                }


            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();


        // Refuels with tipoRif under 100 extend the same date range and are keyed by fuel icon.
        if (cercaRifornimenti) {
            // Recupera solo i rifornimenti
            cursor= db.query(false, "tabRif", SqlRif.LISTA_CAMPI, "mezzoId=? and tipoRif<100" , new String[] {mezzoId} , null, null, null, null);

            String chiave="";
            if (cursor.moveToFirst()) {
                do {
                    DbRif rif = new SqlRif().riempiDb(cursor);
                    cal.setTimeInMillis(rif.getDataRif());

                    if (rif.getDataRif() < dataMinima) {
                        dataMinima = rif.getDataRif();
                    }
                    if (rif.getDataRif() > dataMassima) {
                        dataMassima = rif.getDataRif();
                    }

                    // Without the split, every refuel counts as carburante.png.
                    if (divisoTipoCarburante && rif.getTipoRif()!=1) {
                        chiave = "carburante2.png";
                    } else {
                        chiave = "carburante.png";
                    }

                    if (tipoVisualizzazione!=2 || iconeToIncludere.containsKey(chiave)) {

                        if (tipoVisualizzazione == 3 && !iconeToIncludere.containsKey(chiave))
                            chiave = "altro.png";

                        String chiaveAnnoMese = "";
                        if (divisoPerMese) {
                            chiaveAnnoMese = cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + chiave;
                        } else {
                            chiaveAnnoMese = cal.get(Calendar.YEAR) + "," + "," + chiave;
                        }

                        if (righeSpeseMap.containsKey(chiaveAnnoMese)) {
                            righeSpeseMap.put(chiaveAnnoMese, righeSpeseMap.get(chiaveAnnoMese) + rif.getPrezzo());
                        } else {
                            righeSpeseMap.put(chiaveAnnoMese, rif.getPrezzo());

                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        // Crea tutte le righe spese (anche quelle con spesa 0)
        HashMap<String, Integer> righeSpeseMapFinale = new HashMap<String, Integer>();
        int inizio;
        int fine;

        // The year span runs from the earliest to the latest date seen, across both tables.
        cal.setTimeInMillis(dataMinima);
        inizio=cal.get(Calendar.YEAR);
        cal.setTimeInMillis(dataMassima);
        fine=cal.get(Calendar.YEAR);

        // Zero placeholders make every expected icon appear in each period that has spending, even
        // with no amount of its own.
        for (int a=inizio; a<=fine; a++) {
            cal.set(Calendar.YEAR, a);

            // In mode 1 the placeholders use the month currently in cal, which is the month of
            // dataMassima. Other modes fill all twelve months for each listed icon.
            if (tipoVisualizzazione == 1) {
                String chiaveAnnoMeseCarburante = "";
                String chiaveAnnoMeseCarburante2 = "";
                String chiaveAnnoMeseAltro = "";
                if (divisoPerMese) {
                    chiaveAnnoMeseCarburante = cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + ",carburante.png";
                    if (divisoTipoCarburante) {
                        chiaveAnnoMeseCarburante2 = cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + ",carburante2.png";
                    }
                    chiaveAnnoMeseAltro = cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + ",altro.png";
                } else {
                    chiaveAnnoMeseCarburante = cal.get(Calendar.YEAR) + ",,carburante.png";
                    if (divisoTipoCarburante) {
                        chiaveAnnoMeseCarburante2 = cal.get(Calendar.YEAR) + ",,carburante2.png";
                    }
                    chiaveAnnoMeseAltro = cal.get(Calendar.YEAR) + ",,altro.png";
                }

                if (!righeSpeseMap.containsKey(chiaveAnnoMeseCarburante)) {
                    righeSpeseMap.put(chiaveAnnoMeseCarburante, 0.0);
                }

                if (!righeSpeseMap.containsKey(chiaveAnnoMeseCarburante2) && divisoTipoCarburante) {
                    righeSpeseMap.put(chiaveAnnoMeseCarburante2, 0.0);
                }
                if (!righeSpeseMap.containsKey(chiaveAnnoMeseAltro)) {
                    righeSpeseMap.put(chiaveAnnoMeseAltro, 0.0);
                }
            } else {
                if (icone!=null) {
                    for (int i = 0; i < 12; i++) {
                        for (String icona : icone) {
                            String chiaveAnnoMese = "";
                            if (divisoPerMese) {
                                chiaveAnnoMese = cal.get(Calendar.YEAR) + "," + i + "," + icona;
                            } else {
                                chiaveAnnoMese = cal.get(Calendar.YEAR) + ",," + icona;
                            }
                            if (!righeSpeseMap.containsKey(chiaveAnnoMese)) {
                                righeSpeseMap.put(chiaveAnnoMese, 0.0);
                            }
                        }
                    }
                }
            }
        }

        // Tieni solo i periodi con almeno una spesa
        for (Map.Entry<String, Double> entry : righeSpeseMap.entrySet()) {
            // Collects the periods that have at least one positive amount. Their keys are
            // "year,month" with a one-based month, or 0 for yearly totals: "2024,2,x" becomes
            // "2024,3" and "2024,,x" becomes "2024,0".
            if (entry.getValue()<=0) continue;
            String chiave = entry.getKey();
            String [] arraychiave = chiave.split(",");
            if (arraychiave.length<=2) continue;
            righeSpeseMapFinale.put(Integer.parseInt(arraychiave[0]) + "," + (arraychiave[1].equals("") ? 0 : Integer.parseInt(arraychiave[1])+1),1);
        }

        // Emits a row for every key, placeholders included, whose period is in that set, so empty
        // periods vanish while zero rows beside real spending remain.
        for (Map.Entry<String, Double> entry : righeSpeseMap.entrySet()) {
            String chiave = entry.getKey();
            Double importo=entry.getValue();
            String [] arraychiave = chiave.split(",");
            if (arraychiave.length<=2) continue;

            String tempannoMese = Integer.parseInt(arraychiave[0]) + "," + (arraychiave[1].equals("") ? 0 : Integer.parseInt(arraychiave[1])+1);
            if (!righeSpeseMapFinale.containsKey(tempannoMese)) continue;

            String tempDesc=arraychiave[2];
            SpesePeriodo singolaRiga = new SpesePeriodo();
            singolaRiga.setAnno(Integer.parseInt(arraychiave[0]));
            singolaRiga.setMese(arraychiave[1].equals("") ? 0 : Integer.parseInt(arraychiave[1])+1);

            singolaRiga.setIcona(tempDesc);
            singolaRiga.setImporto(importo);
            righeSingole.add(singolaRiga);

        }



        return ordinaLeSpese(righeSingole);
    }
    /**
     * Sorts by year, then month, then icon name, all ascending, and returns the same list.
     */
    private ArrayList<SpesePeriodo> ordinaLeSpese(ArrayList<SpesePeriodo> quelle) {
        Collections.sort(quelle, new Comparator<SpesePeriodo>()
        {
            @Override
            public int compare(final SpesePeriodo object1, final SpesePeriodo object2)
            {
                if (object1.getAnno()!=object2.getAnno()) {
                    return object1.getAnno()-object2.getAnno();
                } else {
                    if (object1.getMese()!=object2.getMese()) {
                        return object1.getMese()-object2.getMese();
                    } else {
                        return object1.getIcona().compareTo(object2.getIcona());
                    }
                }
            }
        });
        return quelle;
    }

    /**
     * Builds one SpeseMensili per calendar year with twelve monthly amounts for a vehicle. Annual
     * expense types are spread over twelve months, refuels are added when the filter allows, and
     * monthly depreciation is added when no filter is set. The rows come out in HashMap order.
     */
    public ArrayList<SpeseMensili> getSpeseMensili(String mezzoId, HashMap<String, Integer> iconeInUso) {

        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());

        ArrayList<SpeseMensili> righeSpese = new ArrayList<SpeseMensili>(5);
        double ammortamento=0;
        long dataAcquisto=0;
        long dataVendita=0;
        HashMap<Integer, SpeseMensili> righeSpeseMensili = new HashMap<Integer, SpeseMensili>(5);



        DbMezzo mezzo=new DbMezzo();
        SqlMezzo sqlMezzo=new SqlMezzo();
        if (mezzoId!=null ) {
            mezzo = sqlMezzo.getMezzo(mezzoId);
            // Depreciation and its date range come from the vehicle unless no_ammortamento is set
            // for it.
            if (!pref.getBoolean("no_ammortamento_" + mezzo.getTabId(),false)) {
                ammortamento = mezzo.getValore() - mezzo.getValoreAttuale();
                dataAcquisto=mezzo.getDataAcquisto();
                dataVendita=mezzo.getDataVendita();
            }
        }

        // Recupera una mappa contenente le spese non mensili (da distribuire su più mesi)
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        // Icons listed here have their price divided by 12 and spread from the month paid.
        HashMap<String,Integer> tipiConSpeseAnnuali=sqlTipoSpesa.getTipiAnnuali(mezzoId);

        Calendar calConfronto=Calendar.getInstance(Locale.getDefault());

        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + TODO + " <> 10" , new String[] {mezzoId} , null, null, DATASPESA, null);


        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                // The first maintenance row fills a missing start date, and the latest row always
                // becomes the end date. These stand in when the vehicle has no purchase or sale
                // date.
                if (dataAcquisto==0) dataAcquisto=manutenzione.getDataManutenzione();
                dataVendita=manutenzione.getDataManutenzione();

                if (iconeInUso!=null) {
                    if (!iconeInUso.containsKey(manutenzione.getIcona())) continue;
                }

                calConfronto.setTimeInMillis(manutenzione.getDataManutenzione());
                Integer annoMan = calConfronto.get(Calendar.YEAR);


                // Example: 600 paid in October 2023 adds 50 to October to December 2023 and to
                // January to September 2024. The calendar rolls into the next year's array as
                // MONTH passes 11.
                if (tipiConSpeseAnnuali.containsKey(manutenzione.getIcona())) {
                    double importoMensilizzato=manutenzione.getPrezzo() / 12;
                    SpeseMensili singolaRiga = null;
                    for (int i = 0; i < 12; i++) {
                        int mesePrec = calConfronto.get(Calendar.MONTH);
                        int annoPrec = calConfronto.get(Calendar.YEAR);
                        Double[] importi;
                        // The year's array is updated in place and wrapped in a fresh SpeseMensili
                        // that replaces the map entry.
                        if (righeSpeseMensili.containsKey(annoPrec)) {
                            importi = righeSpeseMensili.get(annoPrec).getSpese();
                            importi[calConfronto.get(Calendar.MONTH)] = importi[calConfronto.get(Calendar.MONTH)] + importoMensilizzato;
                        } else {
                            importi = new Double[]{0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
                            importi[calConfronto.get(Calendar.MONTH)] = importoMensilizzato;
                        }
                        singolaRiga = new SpeseMensili();
                        singolaRiga.setAnno(annoPrec);
                        singolaRiga.setSpese(importi);
                        righeSpeseMensili.put(annoPrec,singolaRiga);
                        mesePrec++;
                        calConfronto.set(Calendar.MONTH,mesePrec);
                    }
                } else {

                    // Other expenses add their full price to the month paid.
                    double importo = manutenzione.getPrezzo();
                    Double[] importi = {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
                    if (righeSpeseMensili.containsKey(annoMan)) {
                        importi = righeSpeseMensili.get(annoMan).getSpese();
                        importi[calConfronto.get(Calendar.MONTH)] = importi[calConfronto.get(Calendar.MONTH)] + importo;
                    } else {
                        importi[calConfronto.get(Calendar.MONTH)] = importo;
                    }
                    SpeseMensili singolaRiga = new SpeseMensili();
                    singolaRiga.setAnno(annoMan);
                    singolaRiga.setSpese(importi);
                    righeSpeseMensili.put(annoMan,singolaRiga);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Salta rifornimenti in caso filtro sia diverso da carburante
        boolean cercaRifornimenti=true;
        // With no filter every refuel counts. With a filter and bifuel_separate, each refuel type
        // needs its own fuel icon. With a filter and no separation, carburante.png alone brings in
        // all refuels.
        boolean tipoCarburanteCorretto=false;
        if (iconeInUso!=null) {
            cercaRifornimenti=false;
            if (pref.getBoolean("bifuel_separate_"+mezzo.getTabId(),false)) {
                cercaRifornimenti=true;
                if (!iconeInUso.containsKey("carburante.png") && ! iconeInUso.containsKey("carburante2.png")) cercaRifornimenti=false;
                tipoCarburanteCorretto=true;
            } else {
                if (iconeInUso.containsKey("carburante.png")) cercaRifornimenti=true;
            }
        }

        if (cercaRifornimenti) {
            SqlRif sqlRif = new SqlRif();
            for (DbRif rifornimento: sqlRif.getAllRif(mezzoId,true)) {
                // tipoRif 1 matches carburante.png and 2 matches carburante2.png; other types are
                // left out when the separated filter applies.
                if (iconeInUso!=null && tipoCarburanteCorretto) {
                    boolean incluso = (iconeInUso.containsKey("carburante.png") && rifornimento.getTipoRif()==1)
                            || (iconeInUso.containsKey("carburante2.png") && rifornimento.getTipoRif()==2);
                    if (!incluso) continue;
                }
                // Refuel dates also widen the fallback depreciation range.
                if (dataAcquisto>rifornimento.getDataRif()) dataAcquisto=rifornimento.getDataRif();
                if (dataVendita<rifornimento.getDataRif()) dataVendita=rifornimento.getDataRif();

                calConfronto.setTimeInMillis(rifornimento.getDataRif());
                Integer annoRif = calConfronto.get(Calendar.YEAR);
                Double[] importi = {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
                if (righeSpeseMensili.containsKey(annoRif)) {
                    importi = righeSpeseMensili.get(annoRif).getSpese();
                    importi[calConfronto.get(Calendar.MONTH)] = importi[calConfronto.get(Calendar.MONTH)] + rifornimento.getPrezzo();
                } else {
                    importi[calConfronto.get(Calendar.MONTH)] = rifornimento.getPrezzo();
                }
                SpeseMensili singolaRiga = new SpeseMensili();
                singolaRiga.setAnno(annoRif);
                singolaRiga.setSpese(importi);
                righeSpeseMensili.put(annoRif,singolaRiga);
            }
        }



        // Aggiungi ammortamento
        if (ammortamento>0 && iconeInUso==null) {
            // The vehicle's purchase and sale dates, when set, override the range taken from the
            // data.
            if (mezzo.getDataAcquisto()!=0) {
                dataAcquisto=mezzo.getDataAcquisto();
            }
            if (mezzo.getDataVendita()!=0) {
                dataVendita=mezzo.getDataVendita();
            }

            // Calcola quanti mesi dura l' ammortamento (circa)
            long nMesi=Math.round((dataVendita-dataAcquisto) / 1000 / 60 / 60 / 24 / 30)+1;
            // Months are counted as 30-day blocks plus one, as in the monthly detail: 365 days
            // gives 13 months.
            double ammortamentoMese=ammortamento/nMesi;

            Calendar calAmm=Calendar.getInstance(Locale.getDefault());
            calAmm.setTimeInMillis(dataAcquisto);
            SpeseMensili singolaRiga = null;

            // Depreciation is added one month at a time from the purchase month, and new year
            // arrays are created as the calendar passes into them.
            for (int i = 0; i < nMesi;) {
                int mese = calAmm.get(Calendar.MONTH);
                int anno = calAmm.get(Calendar.YEAR);
                Double[] importi = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
                if (righeSpeseMensili.containsKey(anno)) {
                    importi = righeSpeseMensili.get(anno).getSpese();
                    importi[mese] = importi[mese] + ammortamentoMese;
                } else {
                    importi[mese] = ammortamentoMese;
                }
                singolaRiga = new SpeseMensili();
                singolaRiga.setAnno(anno);
                singolaRiga.setSpese(importi);
                righeSpeseMensili.put(anno, singolaRiga);
                i++;
                calAmm.add(Calendar.MONTH,1);
            }
        }

        // Aggiungi elementi finali
        Iterator it = righeSpeseMensili.entrySet().iterator();
        // Moves every year row into the result, emptying the map through the iterator.
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry)it.next();
            righeSpese.add((SpeseMensili)pair.getValue());
            it.remove(); // avoids a ConcurrentModificationException
        }


        return righeSpese;

    }


    public ArrayList<DbManutenzione> getAllPromemoria(String mezzoId) {
        ArrayList<DbManutenzione> righysSpesa = new ArrayList<DbManutenzione>();
        DbMezzo mezzo=new DbMezzo();
        SqlMezzo sqlMezzo=new SqlMezzo();

        String queryOrder="";
        // For one vehicle it is loaded once. For all vehicles rows are ordered by vehicle id, so
        // each vehicle is loaded only when the id changes.
        if (mezzoId!=null) {
            mezzo=sqlMezzo.getMezzo(mezzoId);
            queryOrder= PROSSIMODATA + " desc";
        } else {
            queryOrder=MEZZOID;
        }

        HashMap<String,Long> mappaDataVendita=new HashMap<String, Long>();
        ArrayList<DbMezzo> veicoli=new ArrayList<DbMezzo>();
        veicoli=sqlMezzo.getAllMezzi(false,false);
        // Sale dates of sold vehicles, used to hide reminders of vehicles already sold and
        // reminders due after the sale.
        for (DbMezzo mezzolista:veicoli) {
            if (mezzolista.getDataVendita()>0) mappaDataVendita.put(mezzolista.getTabId(),mezzolista.getDataVendita());
        }

        int unDesitino=1000;

        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
        // Advance distance from the noti_distance_advance preference, 1000 by default or when the
        // value is not a number.
        String distanzaPreavviso = pref.getString("noti_distance_advance","1000");
        try {
            unDesitino=Integer.parseInt(distanzaPreavviso);
        } catch (NumberFormatException ex) {
            unDesitino=1000;
        }

        // For a first vehicle with distance unit 2 the advance distance is 0. This is taken from
        // the vehicle loaded before the loop, which for mezzoId null is an empty DbMezzo.
        if (mezzo.getUnitaDistanza()==2) unDesitino=0;

        DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(DBAdapter.getInstance().getContext());

        Cursor cursor=null;
        HashMap<String,Integer> chiaviMappa = new HashMap<>(20);

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        if (mezzoId!=null ) {
            cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + TODO + " > 0", new String[]{mezzoId}, null, null, queryOrder, null);
        } else {
            cursor = db.query(false, NOME_TAB, LISTA_CAMPI, TODO + " > 0", null, null, null, queryOrder, null);
        }


        if (cursor.moveToFirst()) {
            String ultimoMezzo="";
            do {
                DbManutenzione manutenzione = riempiDb(cursor);

                if (manutenzione.getToDo()==1 || manutenzione.getToDo()==10) {
                    // Elimina i promemoria con toDo a 10 senza data e senza km
                    if (manutenzione.getToDo()==10 && manutenzione.getProssimoData()==0 && manutenzione.getProssimoKM()==0) {
                        deleteManutenzione(manutenzione.getTabId(),0);
                    }

                } else {
                    continue;
                }

                // Rows with neither a next date nor a next distance have nothing to remind.
                if (manutenzione.getProssimoData()==0 && manutenzione.getProssimoKM()==0) continue;

                // Loads the vehicle when the vehicle id changes in the cross-vehicle list.
                if (mezzoId==null && !manutenzione.getMezzoId().equals(ultimoMezzo)) {
                    mezzo = sqlMezzo.getMezzo(manutenzione.getMezzoId());
                    ultimoMezzo=manutenzione.getMezzoId();
                }

                // Salta i mezzi già venduti
                if ((mappaDataVendita.containsKey(manutenzione.getMezzoId())) && (System.currentTimeMillis()> mappaDataVendita.get(manutenzione.getMezzoId())) ) continue;

                // Sold vehicles are skipped once the current time is past their sale date.
                long ultimaData=0;
                int diffKm=0;
                // diffKm is the distance left; it is negative once the odometer has passed the
                // target.
                if (manutenzione.getProssimoKM()>0) {
                    diffKm=manutenzione.getProssimoKM()-mezzo.getOdoAttuale();
                    // se sei oltre i km previsti
                    if (manutenzione.getProssimoKM() < mezzo.getOdoAttuale()) {
                        // Past the target distance the reminder is overdue and shows the distance
                        // exceeded with the time_ago text, then skips the date logic.
                        manutenzione.setScaduta(true);
                        int quantiKm=Math.abs(diffKm);
                        if (mezzo.getUnitaDistanza()==2) {
                            // For distance unit 2 the exceeded amount is divided by 60 and rounded
                            // before display.
                            quantiKm=(int) Math.round( quantiKm/ 60.);
                        }
                        manutenzione.setPeriodo(DBAdapter.getInstance().getContext().getString(R.string.time_ago,String.format(Locale.getDefault(), "%d", quantiKm) + " " + TabAdapter.getInstance().getStrChilometri(mezzo)));
                        righysSpesa.add(manutenzione);
                        continue;
                    } else {
                        // Prevedi la data in base alla media di km al giorno
                        if (mezzo.getMediaKmGiorno() > 0.0) {
                            // Example: 1500 km left at an average of 50 km a day gives 30 days, so
                            // the estimate is now plus 30 days.
                            int giorni= (int) Math.round( diffKm/mezzo.getMediaKmGiorno());
                            System.out.println("data ini eccoci " + giorni + " " + manutenzione.getIcona() + " media:" + mezzo.getMediaKmGiorno());
                            ultimaData=calcolaProssimaData(0,0,giorni,System.currentTimeMillis(),0);
                        }
                    }
                }

                boolean calcoloInBaseAiKm;
                // The earlier of the stored and estimated dates wins. The stored date stays when
                // there is no estimate or the estimate is not earlier. Otherwise the estimate
                // replaces it and the row is flagged as mileage-based.
                if (manutenzione.getProssimoData()!=0 && (ultimaData==0 || ultimaData>=manutenzione.getProssimoData())) {
                    calcoloInBaseAiKm=false;
                } else {
                    manutenzione.setProssimoData(ultimaData);
                    calcoloInBaseAiKm=true;
                }

                // Se la data è precedente a oggi oppure ti sei avvicinato alla distanza di preavviso
                if ( (manutenzione.getProssimoData()>0 && manutenzione.getProssimoData() < System.currentTimeMillis()) || ((manutenzione.getProssimoKM()>0) && (manutenzione.getProssimoKM() <= mezzo.getOdoAttuale() + unDesitino)) ) {
                    // Overdue when the due date has passed, or when the target is within the
                    // advance distance. Example: target 20000, odometer 19200, advance 1000 gives
                    // 20000 <= 20200, so overdue.
                    manutenzione.setScaduta(true);
                } else {
                    manutenzione.setScaduta(false);
                }

                // No date even after the estimate: the period shows only the distance left, as "->
                // 800 km".
                if (manutenzione.getProssimoData()==0) {
                    int quantiKm=Math.abs(diffKm);
                    manutenzione.setPeriodo(String.format("-> %s", String.format(Locale.getDefault(), "%d", quantiKm) + " " + TabAdapter.getInstance().getStrChilometri(mezzo)));
                    righysSpesa.add(manutenzione);


                } else {

                    // Sposta la data a inizio o fine mese (se richiesto)
                    cal.setTimeInMillis(manutenzione.getProssimoData());

                    // The varie JSON may ask for the due date to be moved to the first or last day
                    // of its month. Invalid JSON leaves an empty object, so no move happens.
                    JSONObject datiVarie = new JSONObject();
                    try {
                        datiVarie = new JSONObject(manutenzione.getVarie());
                    } catch (Exception ex) {
                        // Lascia vuoto
                    }

                    int impostazione = 0;
                    if (datiVarie.has("ripeti_inizio_fine_mese")) {
                        try {
                            impostazione = datiVarie.getInt("ripeti_inizio_fine_mese");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Value 10 moves to the first day and 20 to the last day of the due month.
                    if (impostazione == 10) {
                        cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
                        manutenzione.setProssimoData(cal.getTimeInMillis());
                    }
                    if (impostazione == 20) {
                        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
                        manutenzione.setProssimoData(cal.getTimeInMillis());
                    }

                    String kmAlKm="";
                    // "or N km" is appended only when the row has an odometer reading and a target
                    // distance.
                    if (manutenzione.getOdo() > 0 && manutenzione.getProssimoKM() > 0) {
                        kmAlKm = String.format(Locale.getDefault()," %s %d %s", DBAdapter.getInstance().getContext().getString(R.string.or), diffKm, TabAdapter.getInstance().getStrChilometri(mezzo));
                    }
                    // getDateDiffString is called with cortoSoloGiorni false only to check for
                    // empty text. The displayed text uses the short form, for example "long date
                    // (in 3 weeks or 800 km)".
                    String diffData=getDateDiffString(cal.getTime(),new Date(),false);
                    if (diffData.equals("") && kmAlKm.equals("")) {
                        manutenzione.setPeriodo(longDateFormat.format(manutenzione.getProssimoData()));
                    } else {
                        manutenzione.setPeriodo(longDateFormat.format(manutenzione.getProssimoData()) + " (" + (getDateDiffString(cal.getTime(),new Date(),true)+kmAlKm).trim() + ")");
                    }

                    // Reminders due after the vehicle's sale date are dropped.
                    if ((!mappaDataVendita.containsKey(manutenzione.getMezzoId())) || (manutenzione.getProssimoData()<=mappaDataVendita.get(manutenzione.getMezzoId())) ) {
                        // Mileage-estimated dates get an asterisk, and placeId carries the
                        // footnote text with the average daily distance; otherwise placeId is
                        // cleared.
                        if (calcoloInBaseAiKm) {
                            manutenzione.setPeriodo(manutenzione.getPeriodo()+ " *");
                            int kmGiorno = (int) Math.round( mezzo.getMediaKmGiorno());
                            manutenzione.setPlaceId("\n* " + DBAdapter.getInstance().getContext().getString(R.string.based_on_mileage,kmGiorno,TabAdapter.getInstance().getStrChilometri(mezzo)));
                        } else {
                            manutenzione.setPlaceId("");
                        }
                        righysSpesa.add(manutenzione);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Sorting by vehicle and then due date means the dedupe below keeps the earliest due
        // reminder per vehicle and icon.
        righysSpesa=ordinaPromemoria(righysSpesa);

        // Rimuovi i doppioni
        ArrayList<DbManutenzione> righysSpesaPulito = new ArrayList<>();
        String chiave;
        for (DbManutenzione ogniriga:righysSpesa) {
            chiave = ogniriga.getMezzoId()+"-"+ogniriga.getIcona();
            if (!chiaviMappa.containsKey(chiave)) {
                righysSpesaPulito.add(ogniriga);
                chiaviMappa.put(chiave,1);
            }
        }

        return righysSpesaPulito;
    }

    private ArrayList<DbManutenzione> ordinaPromemoria(ArrayList<DbManutenzione> quelle) {
        Collections.sort(quelle, new Comparator<DbManutenzione>()
        {
            @Override
            public int compare(final DbManutenzione object1, final DbManutenzione object2)
            {
                if (object1.getMezzoId().equals(object2.getMezzoId())) {
                    return object1.getProssimoData().compareTo(object2.getProssimoData());
                } else {
                    return object1.getMezzoId().compareTo(object2.getMezzoId());
                }
            }
        });
        return quelle;
    }

    /**
     * Groups expenses into DbRaggruppamentoSpesa summaries. raggruppaPer picks the key: 1 year and
     * week, 2 year and month, 3 year, and 4 a single total with year 0. Each group carries, per
     * icon, amount, count, days covered and lowest odometer. A null riempiTutto loads the
     * vehicle's rows here, with or without refuels as controllaRifornimenti says. fattoDi limits
     * the icons but not the overall date and odometer range, which are taken before that filter.
     */
    public ArrayList<DbRaggruppamentoSpesa> getSpesePeriodo(String mezzoId, int raggruppaPer, String[] fattoDi, ArrayList<DbManutenzione> riempiTutto, String controllaRifornimenti, boolean infoCompleta, long dataInizioPromemoria, long dataFinePromemoria) {

        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
        Date dataIniziale = null;

        // Accumulator per "year-month-week-icon" key.
        Hashtable<String, HashDatiSpesa> quellePeriodiPresenti = new Hashtable<String, HashDatiSpesa>();


        Hashtable<String, Integer> quelleIcone = new Hashtable<String, Integer>();
        if (fattoDi != null) {
            for (String ogni : fattoDi) {
                quelleIcone.put(ogni, 1);
            }
        }

        long dataMinPeriodoPromemoria = 0;
        long dataMaxPeriodoPromemoria = 0;
        if (raggruppaPer == 4) {
            // Recupera il minimo
            Cursor cursor = db.rawQuery("select min(dataSpesa) as data from tabManutenzione where mezzoId=? and toDo <> 10", new String[]{mezzoId});
            if (cursor.moveToFirst()) {
                dataMinPeriodoPromemoria = cursor.getLong(0);
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

            // Recupera il massimo
            cursor = db.rawQuery("select max(dataSpesa) as data from tabManutenzione where mezzoId=? and toDo <> 10", new String[]{mezzoId});
            if (cursor.moveToFirst()) {
                dataMaxPeriodoPromemoria = cursor.getLong(0);
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

        }



        DbMezzo mezzo = new DbMezzo();

        // Lista riepiloghi raggruppamento
        ArrayList<DbRaggruppamentoSpesa> riepiloghi = new ArrayList<DbRaggruppamentoSpesa>();

        // Lista spese divise per periodo
        ArrayList<DbRigaSpesa> dettaglioRighe = new ArrayList<DbRigaSpesa>();

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        SqlMezzo sqlMezzo = new SqlMezzo();
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        sqlTipoSpesa.getTipiAnnuali(mezzoId);

        double ammortamento = 0.0;
        double valore = 0.0;
        if (mezzoId != null) {
            mezzo = sqlMezzo.getMezzo(mezzoId);

            // Depreciation is value minus current value unless no_ammortamento is set. valore, the
            // full purchase value, feeds the purchase row of the time-split groupings.
            if (!pref.getBoolean("no_ammortamento_" + mezzo.getTabId(), false)) {
                ammortamento = mezzo.getValore() - mezzo.getValoreAttuale();
            }
            valore = mezzo.getValore();
        }

        // Loaded in ascending date order with approssimativo true, and with no text or date
        // filter.
        if (riempiTutto == null) {
            riempiTutto = getAllManutenzione(mezzoId, true, false, controllaRifornimenti, null, 0, 0);
        }

        // Sentinels for the overall date and odometer range. Only positive odometers count, so
        // odoMassimo stays -1 when none is found.
        long primaData = 99999999999999L;
        long ultimaData = 0;
        int odoMinimo = 99999999;
        int odoMassimo = -1;

        if (riempiTutto != null) {

            // dataAttualePeriodoLong is the date of the last element of riempiTutto, or the epoch
            // start for an empty list. The per-period start dates below are raised to at least
            // this value.
            cal.setTimeInMillis(riempiTutto.size() > 0 ? riempiTutto.get(riempiTutto.size() - 1).getDataManutenzione() : 0);
            System.out.println("Inizio in data " + cal.getTime());
            dataIniziale = cal.getTime();
            long dataAttualePeriodoLong = cal.getTimeInMillis();

            for (DbManutenzione DbManutenzioneFoglia : riempiTutto) {

                // Range bookkeeping runs before the icon filter, so filtered-out expenses still
                // widen the overall range.
                if (primaData > DbManutenzioneFoglia.getDataManutenzione()) primaData=DbManutenzioneFoglia.getDataManutenzione();
                if (ultimaData < DbManutenzioneFoglia.getDataManutenzione()) ultimaData=DbManutenzioneFoglia.getDataManutenzione();
                if (DbManutenzioneFoglia.getOdo() > 0) {
                    if (DbManutenzioneFoglia.getOdo() < odoMinimo) odoMinimo=DbManutenzioneFoglia.getOdo();
                    if (DbManutenzioneFoglia.getOdo() > odoMassimo) odoMassimo=DbManutenzioneFoglia.getOdo();
                }


                if (fattoDi != null) {
                    if (!quelleIcone.containsKey(DbManutenzioneFoglia.getIcona())) continue;
                }

                cal.setTimeInMillis(DbManutenzioneFoglia.getDataManutenzione());

                HashDatiSpesa spesa = new HashDatiSpesa();


                // Unused key parts are set to 0. Grouping 4 zeroes the year too, so every expense
                // of an icon lands in one bucket.
                if (raggruppaPer == 4) {
                    spesa.setAnno(0);
                } else {
                    spesa.setAnno(cal.get(Calendar.YEAR));
                }

                if (raggruppaPer != 2) {
                    spesa.setMese(0);
                } else {
                    spesa.setMese(cal.get(Calendar.MONTH));
                }

                if (raggruppaPer != 1) {
                    spesa.setSettimana(0);
                } else {
                    spesa.setSettimana(cal.get(Calendar.WEEK_OF_YEAR));
                }
                spesa.setIcona(DbManutenzioneFoglia.getIcona());

                // Example key for grouping 2: "2024-2-0-tagliando.png" is March 2024, since months
                // are zero-based.
                String key = spesa.getAnno() + "-" + spesa.getMese() + "-" + spesa.getSettimana() + "-" + spesa.getIcona();

                // A new bucket starts with inverted km bounds so the first positive odometer sets
                // both.
                if (quellePeriodiPresenti.containsKey(key))
                    spesa = quellePeriodiPresenti.get(key);
                else {
                    spesa.setMaxKm(-1);
                    spesa.setMinKm(99999999);
                    spesa.setQuanteVolte(0);
                }

                spesa.setQuanteVolte(spesa.getQuanteVolte()+1);

                // Valori per il periodo
                cal.setTimeInMillis(DbManutenzioneFoglia.getDataManutenzione());

                // Imposta data min e max periodo
                if (raggruppaPer == 3) {
                    // Yearly grouping: the period spans the whole calendar year, ending no later
                    // than now and starting no earlier than dataAttualePeriodoLong.
                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                    cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                    if (cal.getTimeInMillis() > System.currentTimeMillis()) {
                        cal.setTimeInMillis(System.currentTimeMillis());
                    }
                    spesa.setDataMaxPeriodo(cal.getTime());
                    cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                    cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                    if (cal.getTimeInMillis() < dataAttualePeriodoLong) {
                        cal.setTimeInMillis(dataAttualePeriodoLong);
                    }
                    spesa.setDataMinPeriodo(cal.getTime());
                }
                // Monthly grouping does the same within the calendar month of the expense.
                if (raggruppaPer == 2) {
                    cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                    if (cal.getTimeInMillis() > System.currentTimeMillis()) {
                        cal.setTimeInMillis(System.currentTimeMillis());
                    }
                    spesa.setDataMaxPeriodo(cal.getTime());
                    cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));


                    if (cal.getTimeInMillis() < dataAttualePeriodoLong) {
                        cal.setTimeInMillis(dataAttualePeriodoLong);

                    }
                    spesa.setDataMinPeriodo(cal.getTime());
                }

                // For the single total the period runs from dataIniziale to now. Weekly grouping
                // sets no period dates here.
                if (raggruppaPer == 4) {
                    spesa.setDataMaxPeriodo(new Date());
                    cal.setTime(dataIniziale);
                    spesa.setDataMinPeriodo(cal.getTime());
                }


                spesa.setImporto(spesa.getImporto() + DbManutenzioneFoglia.getPrezzo());

                // odo keeps the lowest positive reading, but any expense without a reading resets
                // it to 0. A later reading then starts over, so the result is the lowest reading
                // since the last zero.
                if (DbManutenzioneFoglia.getOdo() > 0) {
                    if (spesa.getOdo() == 0) {
                        spesa.setOdo(DbManutenzioneFoglia.getOdo());
                    } else {
                        if (spesa.getOdo() > DbManutenzioneFoglia.getOdo())
                            spesa.setOdo(DbManutenzioneFoglia.getOdo());
                    }
                } else {
                    spesa.setOdo(0);
                }


                if (DbManutenzioneFoglia.getOdo() > 0) {
                    if (spesa.getMinKm() > DbManutenzioneFoglia.getOdo())
                        spesa.setMinKm(DbManutenzioneFoglia.getOdo());
                    if (spesa.getMaxKm() < DbManutenzioneFoglia.getOdo())
                        spesa.setMaxKm(DbManutenzioneFoglia.getOdo());
                }

                quellePeriodiPresenti.put(key, spesa);
            }

            System.out.println("aaa dataPartenza = " + dataInizioPromemoria);
            System.out.println("aaa dataFinale = " + dataFinePromemoria);
            System.out.println("aaa primaData = " + primaData);
            System.out.println("aaa ultimaData = " + ultimaData);

            long quantiGiorniDate =0;

            // The requested reminder window is used only when all four dates are set and the
            // window fits inside the data's range, with one day of slack on each side.
            if (dataInizioPromemoria>0 && dataFinePromemoria>0 && dataMinPeriodoPromemoria>0 && dataMaxPeriodoPromemoria>0) {

                if ( (dataMinPeriodoPromemoria-86400000) <= dataInizioPromemoria && ((dataMaxPeriodoPromemoria+86400000) >=dataFinePromemoria) ) {
                    System.out.println("aaa entrato");

                    // Giorni del periodo richiesto
                    DateTime inizio = new DateTime(dataInizioPromemoria);
                    DateTime finale = new DateTime(dataFinePromemoria);
                    quantiGiorniDate = Days.daysBetween(inizio, finale).getDays();
                }
            }

            // Aggiungi acquisto (o ammortamento sul totale)
            if ((raggruppaPer != 4 || ammortamento != 0) && !infoCompleta && valore > 0) {

                // A purchase row is added in the period of the first expense. For grouping 4 it is
                // skipped when depreciation is 0, and it is also skipped when infoCompleta is set
                // or the value is not positive.
                cal.setTimeInMillis(primaData);
                HashDatiSpesa spesa = new HashDatiSpesa();

                if (raggruppaPer == 4) {
                    spesa.setAnno(0);
                } else {
                    spesa.setAnno(cal.get(Calendar.YEAR));
                }

                if (raggruppaPer != 2) {
                    spesa.setMese(0);
                } else {
                    spesa.setMese(cal.get(Calendar.MONTH));
                }

                if (raggruppaPer != 1) {
                    spesa.setSettimana(0);
                } else {
                    spesa.setSettimana(cal.get(Calendar.WEEK_OF_YEAR));
                }


                // The total grouping shows depreciation and the others show the full purchase
                // price.
                if (raggruppaPer == 4) {
                    spesa.setIcona("ammortamento.png");
                    spesa.setImporto(ammortamento);
                } else {
                    spesa.setIcona("spesa_veicolo.png");
                    spesa.setImporto(valore);
                }


                // The purchase row may share a key with an existing bucket only if an expense
                // already used the same icon. In that case it replaces that bucket.
                String key = spesa.getAnno() + "-" + spesa.getMese() + "-" + spesa.getSettimana() + "-" + spesa.getIcona();

                spesa.setMaxKm(odoMassimo);
                spesa.setMinKm(odoMinimo);

                spesa.setQuanteVolte(1);
                cal.setTimeInMillis(System.currentTimeMillis());
                spesa.setDataMaxPeriodo(cal.getTime());

                cal.setTimeInMillis(dataAttualePeriodoLong);
                spesa.setDataMinPeriodo(cal.getTime());

                spesa.setOdo(0);
                quellePeriodiPresenti.put(key, spesa);
            }


            // Each bucket gets a sortable period key "year-MM-WW", for example "2024-02-00" for
            // March 2024 with no week.
            ArrayList<HashDatiSpesa> dati = new ArrayList<>();
            DecimalFormat df = new DecimalFormat("00");
            for (String ogni : quellePeriodiPresenti.keySet()) {

                HashDatiSpesa spesa = quellePeriodiPresenti.get(ogni);

                spesa.setChiave(spesa.getAnno() + "-" + df.format(spesa.getMese()) + "-" + df.format(spesa.getSettimana()));
                dati.add(spesa);
            }

            // Newest period first, and within a period the largest amount first.
            dati = ordinaDatiSpesa(dati);

            char[] formato;

            // Date field order from the system; "dMy" is assumed if it cannot be read.
            try {
                formato = android.text.format.DateFormat.getDateFormatOrder(DBAdapter.getInstance().getContext());
            } catch (Exception ee) {
                formato = new char[3];
                formato[0] = 'd';
                formato[1] = 'M';
                formato[2] = 'y';
            }

            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy", Locale.getDefault());
            // Monthly labels put the month name first unless the year comes before the month in
            // the locale's order.
            if (raggruppaPer == 2) {

                if (formato[1] == 'M' && formato[2] == 'y') {
                    sdf = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
                } else if ((formato[0] == 'M' && formato[1] == 'y') || (formato[0] == 'M' && formato[2] == 'y')) {
                    sdf = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
                } else {
                    sdf = new SimpleDateFormat("yyyy LLLL",Locale.getDefault());
                }
            }


            String chiaveCorrente = "";
            DbRaggruppamentoSpesa spesaRaggruppata = new DbRaggruppamentoSpesa();
            Iterator ordineSpese = dati.iterator();
            // cal only positions the label date. Day 2 is used so month labels stay inside the
            // intended month.
            cal.setTime(new Date());
            while (ordineSpese.hasNext()) {
                HashDatiSpesa key = (HashDatiSpesa) ordineSpese.next();
                DbRigaSpesa riga = new DbRigaSpesa();

                riga.setImporto(key.getImporto());
                riga.setIcona(key.getIcona());
                riga.setQuanti(key.getQuanteVolte());
                long quantiGiorni = 0;

                // With the reminder window available, the single total reports its day count.
                // Otherwise each row counts the days between its own period dates.
                if (raggruppaPer == 4 && quantiGiorniDate>0) {
                    quantiGiorni=quantiGiorniDate;
                } else {
                    DateTime inizio = new DateTime(key.dataMinPeriodo);
                    DateTime finale = new DateTime(key.getDataMaxPeriodo());
                    quantiGiorni = Days.daysBetween(inizio, finale).getDays();
                }


                riga.setGiorni((int) quantiGiorni);
                riga.setDataMaxPeriodo(key.getDataMaxPeriodo());
                riga.setOdo(key.getOdo());

                // Consecutive sorted buckets with the same key become rows of one group. The
                // purchase row does not widen the group's km range.
                if (key.getChiave().equals(chiaveCorrente)) {
                    dettaglioRighe.add(riga);
                    if (!key.getIcona().equals("spesa_veicolo.png")) {
                        if (key.getMaxKm() > spesaRaggruppata.getMaxKm())
                            spesaRaggruppata.setMaxKm(key.getMaxKm());
                        if (key.getMinKm() < spesaRaggruppata.getMinKm())
                            spesaRaggruppata.setMinKm(key.getMinKm());
                    }
                } else {
                    // Chiudi il raggruppamento precedente
                    if (!chiaveCorrente.equals("")) {
                        // The finished group gets its rows before a new group starts.
                        spesaRaggruppata.setRigaSpesa(dettaglioRighe);
                        riepiloghi.add(spesaRaggruppata);
                    }


                    if (key.getAnno() > 0) {
                        cal.set(Calendar.YEAR, key.getAnno());

                        // mese
                        cal.set(Calendar.MONTH, key.getMese());
                        // giorno
                        cal.set(Calendar.DATE, 2);
                    }


                    chiaveCorrente = key.getChiave();

                    spesaRaggruppata = new DbRaggruppamentoSpesa();
                    spesaRaggruppata.setAnno(key.getAnno());
                    spesaRaggruppata.setMese(key.getMese());
                    spesaRaggruppata.setSettimana(key.getSettimana());

                    // The purchase row hides its amounts. Its km bounds are not copied, so a group
                    // opened by it starts with the default bounds of DbRaggruppamentoSpesa.
                    if (key.getIcona().equals("spesa_veicolo.png")) {
                        riga.setNoVisualizzaImporti(true);
                    } else {
                        spesaRaggruppata.setMinKm(key.getMinKm());
                        spesaRaggruppata.setMaxKm(key.getMaxKm());
                    }

                    spesaRaggruppata.setTipoPeriodo(raggruppaPer);

                    // Month groups show the formatted month, year groups the year, and weekly and
                    // total groups the total string.
                    if (raggruppaPer == 2) {
                        spesaRaggruppata.setPeriodo(sdf.format(cal.getTime()));
                    } else if (raggruppaPer == 3) {
                        spesaRaggruppata.setPeriodo("" + spesaRaggruppata.getAnno());
                    } else {
                        spesaRaggruppata.setPeriodo(DBAdapter.getInstance().getContext().getString(R.string.total));
                    }

                    dettaglioRighe = new ArrayList<>();
                    dettaglioRighe.add(riga);
                }
            }

            // The last group has no following key to close it.
            if (!chiaveCorrente.equals("")) {
                spesaRaggruppata.setRigaSpesa(dettaglioRighe);
                riepiloghi.add(spesaRaggruppata);
            }

        }

        ArrayList<DbRaggruppamentoSpesa> quelleinversione = new ArrayList<>();


        // Scorri dal periodo più vecchio: ogni periodo parte dai km massimi del precedente
        ListIterator ordinaliInverso = riepiloghi.listIterator(riepiloghi.size());
        // Groups are walked oldest first. Each group's minimum becomes the previous group's
        // maximum, and the oldest group starts at the overall minimum. Example: maxima 12000 then
        // 18000 give the second group a minimum of 12000.
        boolean primoGiro = true;

        int mettiPrec=0;

        while (ordinaliInverso.hasPrevious()) {
            DbRaggruppamentoSpesa quelliUltimi = (DbRaggruppamentoSpesa) ordinaliInverso.previous();

            if (mettiPrec>0) quelliUltimi.setMinKm(mettiPrec);

            if (primoGiro) {
                quelliUltimi.setMinKm(odoMinimo);
                primoGiro = false;
            }

            // Groups without a positive maximum keep the carried value for the next group.
            if (quelliUltimi.getMaxKm()>0) mettiPrec=quelliUltimi.getMaxKm();

            quelleinversione.add(0, quelliUltimi);
        }

        return quelleinversione;
    }

    private ArrayList<String> ordinaString(ArrayList<String> quelli) {
        Collections.sort(quelli, new Comparator<String>()
        {
            @Override
            public int compare(final String object1, final String object2)
            {
                return object1.compareTo(object2);
            }
        });
        return quelli;
    }

    /**
     * Sorts by ascending expense date in place and returns the same list.
     */
    public ArrayList<DbManutenzione> ordinaSpese(ArrayList<DbManutenzione> quelle) {
        Collections.sort(quelle, new Comparator<DbManutenzione>()
        {
            @Override
            public int compare(final DbManutenzione object1, final DbManutenzione object2)
            {
                return object1.getDataManutenzione().compareTo(object2.getDataManutenzione());
            }
        });
        return quelle;
    }


    /**
     * Sorts by period key descending, newest first, and within one key by amount descending.
     */
    private ArrayList<HashDatiSpesa> ordinaDatiSpesa(ArrayList<HashDatiSpesa> quelle) {
        Collections.sort(quelle, new Comparator<HashDatiSpesa>()
        {
            @Override
            public int compare(final HashDatiSpesa object1, final HashDatiSpesa object2)
            {
                if (object1.getChiave().equals(object2.getChiave())) {
                    return Double.compare(object2.getImporto(), object1.getImporto());
                } else {
                    return object2.getChiave().compareTo(object1.getChiave());
                }
            }
        });
        return quelle;
    }

    /**
     * Counterpart of ordinaDatiSpesa: ascending period key, then ascending amount.
     */
    private ArrayList<HashDatiSpesa> ordinaDatiSpesaR(ArrayList<HashDatiSpesa> quelle) {
        Collections.sort(quelle, new Comparator<HashDatiSpesa>()
        {
            @Override
            public int compare(final HashDatiSpesa object1, final HashDatiSpesa object2)
            {
                if (object1.getChiave().equals(object2.getChiave())) {
                    return Double.compare(object1.getImporto(), object2.getImporto());
                } else {
                    return object1.getChiave().compareTo(object2.getChiave());
                }
            }
        });
        return quelle;
    }

    /**
     * Mutable accumulator for one period and icon in getSpesePeriodo: running amount, count, km
     * bounds, lowest odometer and the period's date span. chiave is filled only after
     * accumulation, for sorting and grouping.
     */
    private class HashDatiSpesa {
        private String chiave;
        private int anno;
        private String icona;
        private int mese;
        private int settimana;
        private int maxKm;
        private int odo;
        private int minKm;
        private int quanteVolte;
        private double importo;
        /**
         * Period bounds used to count days; weekly buckets leave them null.
         */
        private Date dataMinPeriodo;
        private Date dataMaxPeriodo;

        public Date getDataMinPeriodo() {
            return dataMinPeriodo;
        }

        public void setDataMinPeriodo(Date dataMinPeriodo) {
            this.dataMinPeriodo = dataMinPeriodo;
        }

        public int getOdo() {
            return odo;
        }

        public void setOdo(int odo) {
            this.odo = odo;
        }

        public Date getDataMaxPeriodo() {
            return dataMaxPeriodo;
        }

        public void setDataMaxPeriodo(Date dataMaxPeriodo) {
            this.dataMaxPeriodo = dataMaxPeriodo;
        }

        public String getChiave() {
            return chiave;
        }

        public void setChiave(String chiave) {
            this.chiave = chiave;
        }

        public int getAnno() {
            return anno;
        }

        public void setAnno(int anno) {
            this.anno = anno;
        }

        public String getIcona() {
            return icona;
        }

        public void setIcona(String icona) {
            this.icona = icona;
        }

        public int getMese() {
            return mese;
        }

        public void setMese(int mese) {
            this.mese = mese;
        }

        public int getSettimana() {
            return settimana;
        }

        public void setSettimana(int settimana) {
            this.settimana = settimana;
        }

        public int getMaxKm() {
            return maxKm;
        }

        public void setMaxKm(int maxKm) {
            this.maxKm = maxKm;
        }

        public int getMinKm() {
            return minKm;
        }

        public void setMinKm(int minKm) {
            this.minKm = minKm;
        }

        public int getQuanteVolte() {
            return quanteVolte;
        }

        public void setQuanteVolte(int quanteVolte) {
            this.quanteVolte = quanteVolte;
        }

        public double getImporto() {
            return importo;
        }

        public void setImporto(double importo) {
            this.importo = importo;
        }

    }

    public boolean deleteManutenzione(String manutenzioneId, int todo) {
        if (manutenzioneId == null) return false;
        if (todo>1 && todo!=10 && !manutenzioneId.contains("#")) {
            return db.delete(NOME_TAB, TABID + " like ?", new String[]{manutenzioneId + "%"}) > 0;
        } else {
            return db.delete(NOME_TAB, TABID + "=?", new String[] {manutenzioneId}) > 0;
        }
    }

    /**
     * Removes every expense of one vehicle.
     */
    public boolean deleteAllManutenzione(String veicoloId) {
        return db.delete(NOME_TAB, MEZZOID + "=?", new String[] {veicoloId}) > 0;
    }

    /**
     * Empties the whole table.
     */
    public boolean deleteAllManutenzione() {
        return db.delete(NOME_TAB, null, null) > 0;
    }

    /**
     * Maps a cursor row to DbManutenzione by position, so the cursor must list the columns in
     * LISTA_CAMPI order. The union queries depend on the same order.
     */
    private DbManutenzione riempiDb(Cursor cursor){
        DbManutenzione manutenzione = new DbManutenzione();

        manutenzione.setTabId(cursor.getString(0));
        manutenzione.setMezzoId(cursor.getString(1));
        manutenzione.setDataManutenzione(cursor.getLong(2));

        manutenzione.setAnteriore(cursor.getInt(3));
        manutenzione.setPosteriore(cursor.getInt(4));
        manutenzione.setProssimoKM(cursor.getInt(5));
        manutenzione.setProssimoData(cursor.getLong(6));
        manutenzione.setToDo(cursor.getInt(7));

        manutenzione.setLatitudine(cursor.getDouble(8));
        manutenzione.setLongitudine(cursor.getDouble(9));

        manutenzione.setPrezzo(cursor.getDouble(10));
        manutenzione.setIcona(cursor.getString(11));

        // Unpacks the "intervento,cardNo:ID,placeId" format written by riempiDati. Missing parts
        // stay "", so refuel rows labelled '*RIF*' get only the first field.
        String intervento = cursor.getString(12);

        manutenzione.setIntervento("");
        manutenzione.setFuelCardId("");
        manutenzione.setPlaceId("");

        if (intervento != null) {
            String[] interventi = intervento.split(",");
            if (interventi.length > 0) {
                manutenzione.setIntervento(interventi[0]);
            }
            if (interventi.length > 1) {
                String cardId = interventi[1];
                // "cardNo:" is 7 characters; the prefix is removed to leave the card id.
                if (cardId.startsWith("cardNo:")) {
                    cardId = cardId.substring(7);
                }
                // A literal "%s" in the card position is treated as no card.
                if (cardId.equals("%s")) cardId="";
                manutenzione.setFuelCardId(cardId);
            }
            if (interventi.length > 2) {
                manutenzione.setPlaceId(interventi[2]);
            }
        }

        manutenzione.setNote(cursor.getString(13));
        manutenzione.setOfficina(cursor.getString(14));
        manutenzione.setIndirizzo(cursor.getString(15));
        manutenzione.setOdo(cursor.getInt(16));
        manutenzione.setQuantita(cursor.getDouble(17));
        manutenzione.setViaggio(cursor.getString(18));
        manutenzione.setEsclusoDaViaggio(cursor.getInt(19));
        manutenzione.setCreatedAt(cursor.getLong(20));
        manutenzione.setModifiedAt(cursor.getLong(21));
        manutenzione.setVarie(cursor.getString(22));
        manutenzione.setTipoSpesa(cursor.getInt(23));

       return manutenzione;
    }

    /**
     * Returns the epoch milliseconds of the date, or null for a null date. Going through Calendar
     * gives the same instant as Date.getTime().
     */
    public static Long persistDate(Date date) {
        if (date != null) {
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(date);
            return c.getTimeInMillis();
        }
        return null;
    }

    /**
     * Whole days between the two dates. The integer division happens before Math.round, so partial
     * days are truncated toward zero: 36 hours gives 1 and -36 hours gives -1.
     */
    public static long getGiorniDiff(Date dataInizio, Date dataFine) {

        long ini = dataInizio.getTime();
        return (Math.round((dataFine.getTime() - ini) / (1000 * 60 * 60 * 24 ) ) );
    }


    /**
     * Describes the gap between two dates. With cortoSoloGiorni false and dataFinale not earlier,
     * it is plain Joda text such as "2 weeks and 3 days". With cortoSoloGiorni true and at least a
     * week apart, it is wrapped in the time_ago or time_from_now strings. Other cases, and every
     * case when the original_language resource is "fa", use Android's relative span from
     * dataIniziale to the current time.
     */
    public String getDateDiffString(Date dataIniziale, Date dataFinale, boolean cortoSoloGiorni) {
        long secDiff=(dataFinale.getTime()-dataIniziale.getTime())/1000;
        boolean staccaIlDaA=true;
        // staccaIlDaA stays true when dataIniziale is earlier (a past event, time_ago) and turns
        // false for a future one (time_from_now).
        if (secDiff<0) {
            secDiff=-secDiff;
            staccaIlDaA=false;
        }

        // In persiano, o sotto la settimana quando serve il verso (fa/fra), usa la descrizione relativa di sistema
        if ( (!cortoSoloGiorni && !dataFinale.before(dataIniziale)  && !DBAdapter.getInstance().getContext().getString(R.string.original_language).equals("fa") ) || (secDiff >= (60*60*24*7) && !DBAdapter.getInstance().getContext().getString(R.string.original_language).equals("fa")) ) {

            // The period is always built from the earlier to the later date.
            DateTime dt1;
            DateTime dt2;
            try {
                if (dataFinale.before(dataIniziale)) {
                    dt1 = new DateTime(dataFinale);
                    dt2 = new DateTime(dataIniziale);
                } else {
                    dt1 = new DateTime(dataIniziale);
                    dt2 = new DateTime(dataFinale);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the Joda dates cannot be built, the Android relative text is used instead.
                return android.text.format.DateUtils.getRelativeTimeSpanString(dataIniziale.getTime(), System.currentTimeMillis(), android.text.format.DateUtils.DAY_IN_MILLIS).toString();
            }

            // Formatta la durata va a seconda del tempo passato
            PeriodFormatter daysHoursMinutes = PeriodFormat.getDefault().withLocale(Locale.getDefault());
            Period p;
            // Under about 30 days gives weeks and days. Under about a year gives years, months and
            // days. Longer gaps give years and months.
            if (secDiff < (60*60*24*30 /*circa*/)) {
                p = new Period(dt1, dt2, PeriodType.yearWeekDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            } else if (secDiff < ( 60*60*24*365 /*circa*/)) {
                p = new Period(dt1, dt2, PeriodType.yearMonthDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            } else {
                p = new Period(dt1, dt2, PeriodType.yearMonthDay().withDaysRemoved().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            }

            // In the long form, with the later date second, the bare duration is returned.
            if (!cortoSoloGiorni && !dataFinale.before(dataIniziale)) {
                return daysHoursMinutes.print(p);
            }

            if (staccaIlDaA) {
                return DBAdapter.getInstance().getContext().getString(R.string.time_ago,daysHoursMinutes.print(p));
            } else {
                return DBAdapter.getInstance().getContext().getString(R.string.time_from_now,daysHoursMinutes.print(p));
            }
        }

        // The Android relative text compares dataIniziale with the current time, not with
        // dataFinale, at day granularity.
        return android.text.format.DateUtils.getRelativeTimeSpanString(dataIniziale.getTime(), System.currentTimeMillis(), android.text.format.DateUtils.DAY_IN_MILLIS).toString();
    }



    /**
     * Exports the table, or the rows of the vehicles in mezziDaInviare (comma-separated), as JSON
     * objects. Chunks of 501 rows are sent to the Dropbox helper when nomeFile is not null and to
     * DBAdapter's file writer when path is not null, numbered from 1. The final partial chunk is
     * written too, or an empty chunk when no row exists. Returns the last chunk only.
     */
    public JSONArray salvaTabellaTranche(String mezziDaInviare, String path, String nomeFile, String query, long maxNumeroInvioContemporaneo) {

        HashMap<String,String> mappaCampiTipi=new HashMap<>();

        String sql = "PRAGMA table_info(" + NOME_TAB + ")";
        Cursor c = DBAdapter.getInstance().getDb().rawQuery(sql, null);
        try {
            int nameColumn = c.getColumnIndexOrThrow("name");
            int typeColumn = c.getColumnIndexOrThrow("type");
            int notNullColumn = c.getColumnIndexOrThrow("notnull");
            int defaultColumn = c.getColumnIndexOrThrow("dflt_value");

            while (c.moveToNext()) {
                mappaCampiTipi.put(c.getString(nameColumn),c.getString(typeColumn));
            }

        } finally {
            c.close();
        }


        // Scarico i valori della cella per ogni colonna
        String array_mezziDaInviare[] = null;
        Cursor cursoreDati = null;
        String mezziTotali="";
        String bridge="";


        // An empty or null list exports every row, a comma list binds one placeholder per id, and
        // a single id uses one placeholder. The query argument is replaced in each branch.
        if (mezziDaInviare == null || mezziDaInviare.equals("")) {
            cursoreDati = db.rawQuery("SELECT  * FROM " + NOME_TAB, null);
        } else if (mezziDaInviare.contains(",")) {
            array_mezziDaInviare = mezziDaInviare.split(",");

            for (String tempMezzo : array_mezziDaInviare) {
                mezziTotali = mezziTotali + bridge + "?";
                bridge = ",";
            }
            query = "SELECT  * FROM " + NOME_TAB + " where mezzoId in (" + mezziTotali + ")";

            System.out.println("Query: " + query);
            cursoreDati = db.rawQuery(query, array_mezziDaInviare);
        } else {
            query = "SELECT  * FROM " + NOME_TAB + " where mezzoId = ?";

            cursoreDati = db.rawQuery(query, new String[]{mezziDaInviare});
        }

        JSONArray arrayJSON = new JSONArray();

        cursoreDati.moveToFirst();
        boolean scrittura = false;
        int columnCount=0;
        int conteggioJSONForniti=0;
        int nInvio=1;

        // Each row becomes one JSON object with every value stored as text through getString. A
        // field that fails is logged and left out of that object.
        while( cursoreDati.isAfterLast() == false ) {
             columnCount=cursoreDati.getColumnCount();
             JSONObject object = new JSONObject();
             for (int k = 0; k < columnCount; k++) {
                 if (cursoreDati.getColumnName(k) != null) {
                     try {

                         if (cursoreDati.getString(k) != null) {
                             object.put(cursoreDati.getColumnName(k), cursoreDati.getString(k));
                         } else {
                             if (mappaCampiTipi.containsKey(cursoreDati.getColumnName(k))) {
                                 if (mappaCampiTipi.get(cursoreDati.getColumnName(k)).equals("INTEGER") || mappaCampiTipi.get(cursoreDati.getColumnName(k)).equals("DOUBLE") || mappaCampiTipi.get(cursoreDati.getColumnName(k)).equals("DATETIME")) {
                                     object.put(cursoreDati.getColumnName(k), 0);
                                 } else {
                                     object.put(cursoreDati.getColumnName(k), "");
                                 }
                             } else {
                                 if (cursoreDati.getType(k) == Cursor.FIELD_TYPE_INTEGER || cursoreDati.getType(k) == Cursor.FIELD_TYPE_FLOAT) {
                                     object.put(cursoreDati.getColumnName(k), 0);
                                 } else {
                                     object.put(cursoreDati.getColumnName(k), "");
                                 }
                             }
                        }
                     } catch( Exception e ) {
                         Log.d("TAG_NAME", e.getMessage());
                     }
                }
            }
            arrayJSON.put(object);
            conteggioJSONForniti=conteggioJSONForniti+1;
            // Salva a blocchi di 500 righe
            if (conteggioJSONForniti>500) {
                // The count check runs after each row is added, so a full chunk holds 501 rows
                // before it is written and a new chunk begins.
                if (nomeFile!=null) {
                    GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("MAN", arrayJSON, nInvio);
                }
                if (path!=null) {
                    DBAdapter.getInstance().salvaJSONArray("MAN", arrayJSON, path, nInvio);
                }
                nInvio=nInvio+1;

                arrayJSON= new JSONArray();
                conteggioJSONForniti=0;
            }
            cursoreDati.moveToNext();
            scrittura=true;
        }
        cursoreDati.close();
        // The final write covers any leftover rows, or writes an empty chunk 1 when the cursor had
        // no rows.
        if (conteggioJSONForniti>0 || scrittura==false) {
            if (nomeFile!=null) {
                GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("MAN", arrayJSON, nInvio);
            }
            if (path!=null) {
                DBAdapter.getInstance().salvaJSONArray("MAN", arrayJSON, path, nInvio);
            }
        }
 		return arrayJSON;

     }

    /**
     * Builds a DbManutenzione from a JSON object written by codificaJson or by the table export.
     * Dates are accepted as "yyyy-MM-dd HH:mm:ss" text or as millisecond numbers, and "" or "0"
     * for dataSpesa gives a null date. Required keys missing from the object throw JSONException.
     * It reuses the instance's sdf and cal fields.
     */
    public DbManutenzione decodeJson(JSONObject obj) throws JSONException {
        DbManutenzione manutenzione = new DbManutenzione();

        manutenzione.setTabId(obj.getString("tabId"));
        manutenzione.setMezzoId(obj.getString("mezzoId"));
        manutenzione.setProssimoKM(obj.getInt("prossimoKm"));
        // The export writes missing numbers as "", so an empty odo is left unset instead of
        // failing getInt.
        if (!obj.getString("odo").equals("")) manutenzione.setOdo(obj.getInt("odo"));

        manutenzione.setAnteriore(obj.getInt("anteriore"));
        manutenzione.setPosteriore(obj.getInt("posteriore"));
        manutenzione.setIcona(obj.getString("icona"));

        manutenzione.setNote(obj.getString("note"));
        manutenzione.setPrezzo(obj.getDouble("prezzo"));

        manutenzione.setLatitudine(obj.getDouble("latitudine"));
        manutenzione.setLongitudine(obj.getDouble("longitudine"));

        Long dataSpesa = 0L;
        Long numeroFormattato = 0L;


        if (obj.has("dataSpesa")) {
            // The text form is tried first. When it does not parse, the value is read as
            // milliseconds, and if that fails too the date becomes 0.
            if (obj.getString("dataSpesa").equals("") || obj.getString("dataSpesa").equals("0")) {
                manutenzione.setDataManutenzione(null);
            } else {
                try {
                    Date date1 = sdf.parse(obj.getString("dataSpesa"));
                    cal.setTime(date1);
                    dataSpesa = cal.getTimeInMillis();
                } catch (ParseException e) {
                    try {
                        dataSpesa = Long.parseLong(obj.getString("dataSpesa"));
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                catch (JSONException e) {
                    e.printStackTrace();
                }
                cal.setTimeInMillis(dataSpesa);
                manutenzione.setDataManutenzione(cal.getTimeInMillis());
            }
        } else {
            manutenzione.setDataManutenzione(null);
        }

        manutenzione.setToDo(obj.getInt("toDo"));


        // prossimoData is optional. When present it goes through the same text-then-milliseconds
        // fallback as dataSpesa.
        if (obj.has("prossimoData") && !obj.getString("prossimoData").equals("")) {
            try {
                Date date1 = sdf.parse(obj.getString("prossimoData"));
                cal.setTime(date1);
                numeroFormattato = cal.getTimeInMillis();
            } catch (ParseException e) {
                try {
                    numeroFormattato = Long.parseLong(obj.getString("prossimoData"));
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cal.setTimeInMillis(numeroFormattato);
            manutenzione.setProssimoData(cal.getTimeInMillis());
        }

        // Unpacks the packed intervento field as riempiDb does. Here a "%s" card is kept as it is
        // and an absent field leaves intervento unset.
        manutenzione.setFuelCardId("");
        if (obj.has("intervento")) {
            String[] interventi = obj.getString("intervento").split(",");
            if (interventi.length > 0) {
                manutenzione.setIntervento(interventi[0]);
            }
            if (interventi.length > 1) {
                String cardId = interventi[1];
                if (cardId.startsWith("cardNo:")) {
                    cardId = cardId.substring(7);
                }
                manutenzione.setFuelCardId(cardId);
            }
            if (interventi.length > 2) {
                manutenzione.setPlaceId(interventi[2]);
            }
        }

        manutenzione.setOfficina(obj.getString("officina"));
        if (obj.has("indirizzo")) manutenzione.setIndirizzo(obj.getString("indirizzo"));

        // An empty quantity, as the export writes for a null, becomes 1.
        if (obj.getString("quantita").equals("")) {
            manutenzione.setQuantita(1);
        } else {
            manutenzione.setQuantita(obj.getDouble("quantita"));
        }


        // modified_at uses the same two-format parse and becomes 0 when neither format fits.
        numeroFormattato = 0L;
        try {
            Date date1 = sdf.parse(obj.getString("modified_at"));
            cal.setTime(date1);
            numeroFormattato = cal.getTimeInMillis();
        } catch (ParseException e) {
            try {
                numeroFormattato = Long.parseLong(obj.getString("modified_at"));
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        manutenzione.setModifiedAt(numeroFormattato);


        // created_at is parsed into numeroFormattato and applied only at the end, so no code in
        // between may reuse that variable.
        numeroFormattato = 0L;
        try {
            Date date1 = sdf.parse(obj.getString("created_at"));
            cal.setTime(date1);
            numeroFormattato = cal.getTimeInMillis();
        } catch (ParseException e) {
            try {
                numeroFormattato = Long.parseLong(obj.getString("created_at"));
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }


        // The later columns are optional: viaggio and varie default to "", and esclusoDaViaggio
        // and tipo_spesa to 0.
        if (obj.has("viaggio")) {
            manutenzione.setViaggio(obj.getString("viaggio"));
        } else {
            manutenzione.setViaggio("");

        }

        manutenzione.setEsclusoDaViaggio(0);
        try {
            if (obj.has("esclusoDaViaggio")) {
                manutenzione.setEsclusoDaViaggio(obj.getInt("esclusoDaViaggio"));
            } else {
                manutenzione.setEsclusoDaViaggio(0);
            }
        } catch (JSONException ex) {
            //lascia tutto vuoto
        }

        // Aggiungi varie se esiste
        if (obj.has("varie")) {
            manutenzione.setVarie(obj.getString("varie"));
        } else {
            manutenzione.setVarie("");
        }

        // Aggiungi tipo spesa
        if (obj.has("tipo_spesa")) {
            manutenzione.setTipoSpesa(obj.getInt("tipo_spesa"));
        } else {
            manutenzione.setTipoSpesa(0);
        }

        manutenzione.setCreatedAt(numeroFormattato);

        return manutenzione;
    }


    /**
     * Object carrying only a tabId, for messages that need just the row's key.
     */
    public JSONObject codificaJson(String parziale) {
        JSONObject object = new JSONObject();

        try {
            object.put(TABID, parziale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Serialises every column under its table column name, so decodeJson and the export can read
     * the result back. The price is written as stored in the object, without the sign change
     * riempiDati applies. A null placeId is set to "" on the passed object.
     */
    public JSONObject codificaJson(DbManutenzione manutenzione) {
        JSONObject object = new JSONObject();
        try {
            object.put(TABID,manutenzione.getTabId());
            object.put(MEZZOID,manutenzione.getMezzoId());
            object.put(ANTERIORE,manutenzione.getAnteriore());
            object.put(POSTERIORE,manutenzione.getPosteriore());
            object.put(PROSSIMOKM,manutenzione.getProssimoKM());
            object.put(PROSSIMODATA,manutenzione.getProssimoData());
            object.put(TODO,manutenzione.getToDo());

            object.put(DATASPESA, manutenzione.getDataManutenzione());
            object.put(LATITUDINE, manutenzione.getLatitudine());
            object.put(LONGITUDINE, manutenzione.getLongitudine());
            object.put(PREZZO, manutenzione.getPrezzo());
            object.put(ICONA, manutenzione.getIcona());

            String cardIdDaSalvare="";
            if (manutenzione.getFuelCardId()!=null && !manutenzione.getFuelCardId().equals("")) {
                cardIdDaSalvare = "cardNo:"+manutenzione.getFuelCardId();
            }
            if (manutenzione.getPlaceId()== null) {
                manutenzione.setPlaceId("");
            }
            // Packs intervento as "intervento,cardNo:ID,placeId", the same layout riempiDati
            // stores.
            object.put(INTERVENTO, String.format("%s,%s,%s",manutenzione.getIntervento(),cardIdDaSalvare,manutenzione.getPlaceId()));

            object.put(NOTE, manutenzione.getNote());
            object.put(OFFICINA, manutenzione.getOfficina());
            object.put(INDIRIZZO, manutenzione.getIndirizzo());
            object.put(ODO, manutenzione.getOdo());
            object.put(QUANTITA, manutenzione.getQuantita());
            object.put(VIAGGIO, manutenzione.getViaggio());
            object.put(VARIE, manutenzione.getVarie());
            object.put(TIPO_SPESA, manutenzione.getTipoSpesa());

            object.put(ESCLUSO_DA_VIAGGIO,manutenzione.getEsclusoDaViaggio());
            object.put(CREATED_AT, manutenzione.getCreatedAt());
            object.put(MODIFIED_AT, manutenzione.getModifiedAt());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Summarises every vehicle: fuel spend, other spend, depreciation, and distance driven
     * converted to the unit most vehicles use. Refuels and expenses with an empty vehicle id are
     * deleted along the way. Vehicles that end up with 0 distance are left out.
     */
    public ArrayList<SpeseGeneraliMezzo> getAllSpeseMezzi() {
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());

        ArrayList<SpeseGeneraliMezzo> righe = new ArrayList<SpeseGeneraliMezzo>(10);
        HashMap<String,SpeseGeneraliMezzo> mezziRighe=new HashMap<>(10);

        SqlRif sqlRif=new SqlRif();
        SqlManutenzione sqlViaggio=new SqlManutenzione();
        // Refuels with tipoRif under 100, oldest first: the first one sets the starting odometer
        // and date, and each later one becomes the final odometer.
        Cursor cursor= db.query(false, "tabRif", SqlRif.LISTA_CAMPI, "tipoRif<100", null , null, null, "dataRif", null);

        if (cursor.moveToFirst()) {
            do {
                DbRif rifornimento = sqlRif.riempiDb(cursor);
                // Refuels without a vehicle are deleted and skipped.
                if (rifornimento.getMezzoId()==null || rifornimento.getMezzoId().equals("") ) {
                    sqlRif.deleteRif(rifornimento.getTabId());
                    continue;
                }

                SpeseGeneraliMezzo riga;
                if (mezziRighe.containsKey(rifornimento.getMezzoId())) {
                    riga = mezziRighe.get(rifornimento.getMezzoId());
                    riga.setKmFinale(rifornimento.getOdo());
                    riga.setSpesaCarburante(riga.getSpesaCarburante()+rifornimento.getPrezzo());
                } else {
                    riga=new SpeseGeneraliMezzo();
                    riga.setMezzoId(rifornimento.getMezzoId());
                    riga.setKmIniziale(rifornimento.getOdo());
                    riga.setKmFinale(rifornimento.getOdo());
                    riga.setSpesaCarburante(rifornimento.getPrezzo());
                    riga.setSpesaAltro(0);
                    riga.setAmmortamento(0);
                    riga.setInizioData(rifornimento.getDataRif());
                }
                mezziRighe.put(rifornimento.getMezzoId(),riga);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        cursor= db.query(false, NOME_TAB, LISTA_CAMPI, TODO + "<> 10"  , null, null, null, DATASPESA, null);

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione viaggio = riempiDb(cursor);

                if (viaggio.getMezzoId()==null || viaggio.getMezzoId().equals("") ) {
                    sqlViaggio.deleteManutenzione(viaggio.getTabId(),viaggio.getToDo());
                    continue;
                }

                SpeseGeneraliMezzo riga;
                if (mezziRighe.containsKey(viaggio.getMezzoId())) {
                    riga = mezziRighe.get(viaggio.getMezzoId());

                    // Se ha una data precedente al primo rifornimento salta
                    if (viaggio.getDataManutenzione() < riga.getInizioData() ) continue;

                    // For vehicles with refuels, expenses dated before the first refuel are
                    // ignored and the final odometer only grows.
                    if (viaggio.getOdo()>riga.getKmFinale()) riga.setKmFinale(viaggio.getOdo());
                    riga.setSpesaAltro(riga.getSpesaAltro()+ viaggio.getPrezzo());
                } else {
                    // A vehicle without refuels starts from its first expense's odometer. Its
                    // start date stays unset, so no later expense is skipped.
                    riga=new SpeseGeneraliMezzo();
                    riga.setMezzoId(viaggio.getMezzoId());
                    if (viaggio.getOdo()>0) {
                        riga.setKmIniziale(viaggio.getOdo());
                        riga.setKmFinale(viaggio.getOdo());
                    } else {
                        riga.setKmIniziale(0);
                        riga.setKmFinale(0);
                    }
                    riga.setSpesaAltro(viaggio.getPrezzo());
                    riga.setSpesaCarburante(0);
                    riga.setAmmortamento(0);

                }
                mezziRighe.put(viaggio.getMezzoId(),riga);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        SqlMezzo sqlMezzo=new SqlMezzo();
        int contaKm=0;
        int contaMiglia=0;
        // Vehicles are counted by unit to choose the common unit; depreciation is set, or a row
        // created, when the value dropped and no_ammortamento is off.
        for (DbMezzo mezzo:sqlMezzo.getAllMezzi(false,true)) {
            if (mezzo.getUnitaDistanza()==1) {
                contaMiglia++;
            } else {
                contaKm++;
            }

            if (!pref.getBoolean("no_ammortamento_" + mezzo.getTabId(),false) && mezzo.getValore()>mezzo.getValoreAttuale()) {
                SpeseGeneraliMezzo riga;
                if (mezziRighe.containsKey(mezzo.getTabId())) {
                    riga = mezziRighe.get(mezzo.getTabId());
                    riga.setAmmortamento(mezzo.getValore()-mezzo.getValoreAttuale());
                } else {
                    riga=new SpeseGeneraliMezzo();
                    riga.setMezzoId(mezzo.getTabId());
                    riga.setKmIniziale(0);
                    riga.setKmFinale(0);
                    riga.setSpesaAltro(0);
                    riga.setSpesaCarburante(0);
                    riga.setAmmortamento(mezzo.getValore()-mezzo.getValoreAttuale());
                }
                mezziRighe.put(mezzo.getTabId(),riga);
            }
            while (cursor.moveToNext()) {}
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // 1 se la maggior parte dei mezzi usa le miglia
        int unitaPreferita=0;
        // Ties go to unit 0.
        if (contaKm<contaMiglia) unitaPreferita=1;

        Iterator it = mezziRighe.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry)it.next();
            DbMezzo mezzo=sqlMezzo.getMezzo(pair.getKey().toString());
            SpeseGeneraliMezzo riga = (SpeseGeneraliMezzo)pair.getValue();
            // Odometers of vehicles in the other unit are converted with 1.609344: 1000 in unit 1
            // becomes 1609 when the common unit is 0.
            if (mezzo.getUnitaDistanza()!=unitaPreferita) {
                if (mezzo.getUnitaDistanza()==1) {
                    // Passa da miglia a km
                    riga.setKmIniziale((int)Math.round(riga.getKmIniziale()*(1.609344)));
                    riga.setKmFinale((int)Math.round(riga.getKmFinale()*(1.609344)));
                } else {
                    riga.setKmIniziale((int)Math.round(riga.getKmIniziale()/(1.609344)));
                    riga.setKmFinale((int)Math.round(riga.getKmFinale()/(1.609344)));
                }
            }

            int kmDaTogliere=0;
            // Con un km iniziale alto conta solo la distanza percorsa
            if ((riga.getKmIniziale()>1200 && unitaPreferita==0) ||
                    (riga.getKmIniziale()>800 && unitaPreferita==1)
                    ) {
                // A high starting odometer means the vehicle was logged from mid-life, so the
                // distance is final minus start plus 100. Example: 45000 to 60000 gives 15100. A
                // low start counts the whole final reading.
                kmDaTogliere=riga.getKmFinale()-riga.getKmIniziale()+100;
            } else {
                kmDaTogliere=riga.getKmFinale();
            }

            // Zero distance leaves the vehicle out of the result.
            if (kmDaTogliere==0) continue;

            riga.setTotKm(kmDaTogliere);
            riga.setNomeMezzo(mezzo.getNome());
            riga.setUnitaDistanza(unitaPreferita);
            righe.add(riga);

            it.remove(); // avoids a ConcurrentModificationException
        }

        return righe;

    }

    public DbManutenzione calcolaTodo(DbManutenzione manutenzione, String modo) {

        // Azzera i todo
        ContentValues initialValues = new ContentValues();
        int todoVal=0;
        initialValues.put(TODO, todoVal);
        // Older reminders of the same vehicle and icon are switched off, since the new expense
        // supersedes them. The date is inlined as a number in the SQL.
        db.update(NOME_TAB, initialValues, MEZZOID + "=? and " + ICONA + "=? and " + TODO + "=1 and " + DATASPESA + "<" + manutenzione.getDataManutenzione(), new String[] {manutenzione.getMezzoId(), manutenzione.getIcona()});

		if (modo.equals("I")) {
            // In inserimento elimina i promemoria con toDo a 10 della stessa spesa
            todoVal=10;
            db.delete(NOME_TAB, MEZZOID + "=? and " + ICONA + "=? and " + TODO + "=" + todoVal, new String[] {manutenzione.getMezzoId(), manutenzione.getIcona()});
        }

        // Counts rows of the same vehicle and icon dated strictly later, so in mode "M" the
        // expense's own row is not counted.
        Cursor cursor= db.query(false, NOME_TAB, new String[] {"count(*)"}, MEZZOID + "=? and " + ICONA + "=? and " + DATASPESA + ">" + manutenzione.getDataManutenzione()  , new String[] {manutenzione.getMezzoId(), manutenzione.getIcona()} , null, null, null, null, null);
        int conta=0;
        if (cursor.moveToFirst()) {
            do {
                conta = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Esistono spese successive: niente promemoria
        if (conta>0) {
            // Only the newest expense of an icon carries the reminder.
            return manutenzione;
        }


        DbTipoSpesa tipoSpesa;
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        long prossimaData = 0;
        int quantiKm = 0;

        // Without a vehicle id, or when the expense type has no vehicle id, no interval is found
        // and the expense comes back unchanged.
        if (manutenzione.getMezzoId()!=null && !manutenzione.getMezzoId().equals("")) {
            tipoSpesa = sqlTipoSpesa.getTipoSpesa(manutenzione.getMezzoId(), manutenzione.getIcona());
            // A type with no years, months, days or distance configured leaves the expense as it
            // was.
            if (tipoSpesa.getMezzoId() != null) {
                if (tipoSpesa.getAnni() > 0 || tipoSpesa.getMesi() > 0 || tipoSpesa.getGiorni()>0 || tipoSpesa.getOdo() > 0) {

                    System.out.println("data ini eccoc1 "  + tipoSpesa.getIcona() + " " + tipoSpesa.getAnteriorePosteriore());
                    prossimaData = calcolaProssimaData(tipoSpesa.getAnni(), tipoSpesa.getMesi(), tipoSpesa.getGiorni(), manutenzione.getDataManutenzione(), tipoSpesa.getAnteriorePosteriore());
                    quantiKm = tipoSpesa.getOdo();
                } else {
                    return manutenzione;
                }
            }
        }
            if (prossimaData > 0 || ((manutenzione.getOdo() > 0) && (quantiKm > 0))) {
                // Imposta il promemoria per data e/o km
                manutenzione.setToDo(1);
                if (prossimaData > 0)
                    manutenzione.setProssimoData(prossimaData);
                if ((manutenzione.getOdo() > 0) && (quantiKm > 0))
                    manutenzione.setProssimoKM(manutenzione.getOdo() + quantiKm);
            }

        return manutenzione;
    }

    /**
     * Adds years, months and days to dataIniziale, and Calendar carries any overflow: month 10
     * (November) plus 4 gives March of the next year. Returns 0 when all three are 0. Adding days
     * cancels fineMese; otherwise 10 sets the day to the minimum reported by a fresh Calendar and
     * 20 to the last day of the resulting month.
     */
    private long calcolaProssimaData(int anni, int mesi, int giorni, long dataIniziale, int fineMese) {
        if (anni==0 && mesi==0 && giorni==0) return 0;
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(dataIniziale);
        if (anni!=0) cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+anni);
        if (mesi!=0) cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)+mesi);
        if (giorni!=0) {
            cal.set(Calendar.DATE, cal.get(Calendar.DATE)+giorni);
            fineMese=0;
        }
        if (fineMese==10) {
            cal.set(Calendar.DATE, Calendar.getInstance().getActualMinimum(Calendar.DATE));
        } else if (fineMese==20) {
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        }

        return cal.getTimeInMillis();



    }

    /**
     * Re-applies an expense type's interval settings. It first deletes expenses stored with an
     * empty vehicle id, then reloads the newest expense of that vehicle and icon. The reminder is
     * cleared when the type has no interval, and recomputed and saved otherwise.
     */
    public void sistemaTodo(DbTipoSpesa tipoSpesa) {
        System.out.println("Inizio sistema Todo");

        // Elimina quelli senza mezzoId
        int conteggio=0;
        Cursor cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=?", new String[] {""} , null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                deleteManutenzione(manutenzione.getTabId(),0);
                conteggio=conteggio+1;
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        System.out.println("Trovati " + conteggio + " con veicolo a spazi");




        // Ricalcola il promemoria dell'ultima spesa di questo tipo
        cursor= db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID  + "=? and " + ICONA + "=?", new String[] {tipoSpesa.getMezzoId(),tipoSpesa.getIcona()} , null, null, DATASPESA + " desc", "1", null);


        // Only the newest expense of the type is read, because the query is limited to one row.
        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);
                System.out.println("Trovato manutenzione " + manutenzione.getIcona() + " e " + manutenzione.getNote());
                if (manutenzione.getToDo()>1) continue;

                boolean periodoPresente = false;
                if ((tipoSpesa.getAnni()>0 || tipoSpesa.getMesi()>0 || tipoSpesa.getGiorni()>0 || tipoSpesa.getOdo()>0 )) {
                    periodoPresente=true;
                }

                // A plain expense of a type without an interval needs no change.
                if (manutenzione.getToDo() < 1 && !periodoPresente) continue;

                // With the interval removed, the reminder is cleared and saved with dammiTabId
                // true so registraManutenzione does not compute it again.
                if (!periodoPresente) {
                        manutenzione.setToDo(0);
                        manutenzione.setProssimoData(null);
                        manutenzione.setProssimoKM(0);
                        registraManutenzione(manutenzione,true);
                } else {
                    // calcolaTodo in mode "M" recomputes the date and distance. Saving with true
                    // stops registraManutenzione from running calcolaTodo a second time.
                    manutenzione = calcolaTodo(manutenzione,"M");
                    registraManutenzione(manutenzione,true);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        System.out.println("Fine sistema Todo");

    }

    public ArrayList<DbManutenzione> getUltimeSpese(String veicoloId, int quante) {

        ArrayList<DbManutenzione> righysSpesa = new ArrayList<DbManutenzione>();
        if (veicoloId == null) return righysSpesa;

        Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + TODO + " <> 10", new String[]{veicoloId}, null, null, DATASPESA + " desc", "" + quante, null);


        if (cursor.moveToFirst()) {
            do {
                DbManutenzione manutenzione = riempiDb(cursor);

                righysSpesa.add(manutenzione);

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();

        return righysSpesa;

    }



    /**
     * Stores a "do not notify before" time in the row's varie JSON, keeping its other keys.
     * Returns the number of rows updated, or 0 when the id is not found. Text in varie that is not
     * valid JSON is replaced by a fresh object.
     */
    public int mettiNotificaNonPrimaDi(String tabId, long nonPrimaDi) {

        DbManutenzione manutenzione = getManutenzione(tabId);
        // getManutenzione returns an empty object, not null, on a miss, so the tabId check is what
        // detects it.
        if (manutenzione==null || manutenzione.getTabId()==null) return 0;
        JSONObject objectVarie = new JSONObject();

        if (manutenzione.getVarie() != null && !manutenzione.getVarie().equals("")) {
            try {
                objectVarie = new JSONObject(manutenzione.getVarie());
            } catch (Exception ex) {
                objectVarie = new JSONObject();
            }
        }

        try {
            objectVarie.put("non_notificare_prima_di", nonPrimaDi);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(VARIE, objectVarie.toString());

        return db.update(NOME_TAB, initialValues, TABID + "=?", new String[] {tabId});
    }

    /**
     * Reads the "do not notify before" time from varie. A plain number is taken as the value
     * itself, otherwise it is read from the JSON key non_notificare_prima_di. Returns null when
     * neither is present or readable.
     */
    public static Long getNonPrimaDi(String varie) {
        if (varie==null || varie.equals("")) return null;

        Long valore = null;

        try {
            valore=Long.parseLong(varie);
        } catch (NumberFormatException ex) {

        }

        if (valore == null) {
            try {
                JSONObject objectVarie = new JSONObject(varie);
                valore = objectVarie.getLong("non_notificare_prima_di");
            } catch (Exception ex) {
                // niente da fare
            }
        }

        return valore;

    }

    /**
     * Lists the distinct workshops of one vehicle, or of all vehicles for a null or empty id,
     * keyed by name and address. With solocongps, rows at coordinates 0,0 are skipped. The first
     * row seen of each workshop sets its position and place id. Entries are marked used and sorted
     * by SqlRif.ordinaDistributori.
     */
    public ArrayList<Distributore> getAllDistributori(String mezzoId, boolean solocongps) {

        ArrayList<Distributore> distributori = new ArrayList<Distributore>();

        HashMap<String,Distributore> mapDistributori = new HashMap<>();

        Cursor cursor=null;
        if (mezzoId == null || mezzoId.equals("")) {
            // Rows with an empty workshop name are excluded in SQL; null names are skipped in the
            // loop.
            cursor = db.query(false, NOME_TAB, LISTA_CAMPI, OFFICINA + "<> ''", null, null, null, null, null);
        } else {
            cursor = db.query(false, NOME_TAB, LISTA_CAMPI, MEZZOID + "=? and " + OFFICINA + "<> ''", new String[]{mezzoId}, null, null, null, null);
        }

        if (cursor.moveToFirst()) {
            do {
                DbManutenzione rifornimento = riempiDb(cursor);
                if (solocongps) {
                    if (rifornimento.getLatitudine() == 0 && rifornimento.getLongitudine() == 0) continue;
                }
                if (rifornimento.getOfficina() == null ) continue;

                // Name and address together form the key, so one name at two addresses gives two
                // entries; a null address keys on the name alone.
                String chiave = rifornimento.getOfficina();
                if (rifornimento.getIndirizzo() != null) chiave = chiave + "-" + rifornimento.getIndirizzo();

                if (!mapDistributori.containsKey(chiave)) {
                    Distributore d = new Distributore();
                    d.setNome(rifornimento.getOfficina());
                    d.setIndirizzo(rifornimento.getIndirizzo());
                    if (d.getIndirizzo() == null) d.setIndirizzo("");
                    d.setLatitudine(rifornimento.getLatitudine());
                    d.setLongitudine(rifornimento.getLongitudine());
                    d.setUsaAncheIndirizzo(true);
                    d.setIdStazione(rifornimento.getPlaceId());
                    mapDistributori.put(chiave,d);
                }


            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();

        for (Map.Entry<String, Distributore> entry : mapDistributori.entrySet()) {
            String chiave = entry.getKey();
            Distributore d = entry.getValue();
            // Every workshop returned here has appeared in at least one expense, so all are marked
            // as used.
            d.setUtilizzato(true);
            distributori.add(d);
        }


        distributori=SqlRif.ordinaDistributori(distributori);


        return distributori;

    }





}
