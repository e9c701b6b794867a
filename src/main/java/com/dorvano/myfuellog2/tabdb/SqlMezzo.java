/*
 * Stores vehicle records in one SQLite table and one photo per vehicle in a second table, and
 * converts both to and from JSON for backup and restore. Writes go through riempiDati, which packs
 * type, expense categories, category colours and an alternate unit into one delimited text column
 * and purchase and sale times into another; riempiDb and decodeJson unpack the same formats, so
 * the three must change together. calcolaDatiMezzo and calcolaDatiMezzoImport derive consumption,
 * cost per distance, daily distance and current odometer from refuelling data, and the aggiornaOdo
 * methods write those figures back and announce the change with a local broadcast. The export
 * methods turn rows into JSON pages and send each page to Dropbox, to a local directory, or to
 * both.
 */
package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.dropbox.GestisciDropbox;
import com.dorvano.myfuellog2.oggetti.DbConsumo;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlMezzo {
    /**
     * Package-visible name of the vehicle table. deleteFotoOrfane repeats it as a literal in its
     * SQL, so a rename has to change both places.
     */
    final static String NOME_TAB = "tabAuto";
    /**
     * Photo table name. deleteFotoOrfane also repeats it as a literal.
     */
    private final static String NOME_TAB_FOTO = "tabFoto";
	
	/**
	 * Primary key of both tables. For photos, registraFoto sets it to the owning vehicle id.
	 */
	private static final String TABID = "tabId";
	private static final String VALOREINIZIALE = "valoreIniziale";
	private static final String VALOREATTUALE = "valoreAttuale";
	private static final String ANNOVEICOLO = "annoVeicolo";
	private static final String VIAGGIOATTUALE = "viaggioAttuale";
	private static final String ULTIMOCONSUMO = "ultimoConsumo";
	private static final String ULTIMOPREZZOALKM = "ultimoPrezzoAlKm";
	private static final String MARCAVEICOLO = "marcaVeicolo";
	private static final String NOMEVEICOLO = "nomeVeicolo";
	private static final String NOTEVEICOLO = "noteVeicolo";
	private static final String TARGAVEICOLO = "targaVeicolo";
	/**
	 * Despite its name, this column holds the packed string written by riempiDati: type, category
	 * flag, four name;colour pairs, and the alternate unit between pipes.
	 */
	private static final String TIPOVEICOLO = "tipoVeicolo";
	private static final String ALIMENTAZIONE1 = "alimentazione1";
	private static final String ALIMENTAZIONE2 = "alimentazione2";
	private static final String UM1 = "um1";
	private static final String UM2 = "um2";
	private static final String CHILOMETRIGIORNO = "chilometriGiorno";
	/**
	 * Holds "purchaseMillis,saleMillis" as text, not a single date.
	 */
	private static final String DATAVALORE = "dataValore";
	private static final String ORDINAMENTO = "ordinamento";
	private static final String ODOATTUALE = "odoAttuale";
	private static final String COLORE = "colore";
	private static final String ATTIVO = "attivo";
	private static final String UNITA_DISTANZA = "unitaDistanza";
	private static final String UNITA_CONSUMO = "unitaConsumo";
	private static final String CREATED_AT = "created_at";
	private static final String MODIFIED_AT = "modified_at";
	/**
	 * Links a photo row to the TABID of its vehicle. deleteFotoOrfane uses this link to find
	 * photos with no vehicle.
	 */
	private static final String MEZZOID = "mezzoId";
	private static final String FOTO = "foto";
	
	
	/**
	 * These column names are package-visible, unlike the ones above.
	 */
	static final String CAPACITA_SERBATOIO1 = "capacita_serbatoio1";
	static final String CAPACITA_SERBATOIO2 = "capacita_serbatoio2";
	static final String MODEL = "model";
	static final String VIN = "vin";
	static final String INSURANCE_ID = "insurance_id";
	static final String VARIE = "varie";
	static final String ODO_ACQUISTO = "odo_acquisto";
	static final String ODO_VENDITA = "odo_vendita";
	
/**
 * Query projection whose order fixes the numeric indexes read in riempiDb (0 to 33). Inserting a
 * name anywhere but the end shifts every cursor index there.
 */
private static String[] LISTA_CAMPI = {TABID, VALOREINIZIALE, VALOREATTUALE, ANNOVEICOLO, VIAGGIOATTUALE, ULTIMOCONSUMO, ULTIMOPREZZOALKM, MARCAVEICOLO, NOMEVEICOLO, NOTEVEICOLO, TARGAVEICOLO, TIPOVEICOLO, 
	ALIMENTAZIONE1, ALIMENTAZIONE2, UM1, UM2, CHILOMETRIGIORNO, DATAVALORE, ORDINAMENTO, ODOATTUALE, ATTIVO, COLORE, UNITA_DISTANZA, UNITA_CONSUMO, CREATED_AT, MODIFIED_AT, 
	MODEL,VIN,INSURANCE_ID,VARIE,ODO_ACQUISTO,ODO_VENDITA,CAPACITA_SERBATOIO1,CAPACITA_SERBATOIO2};

/**
 * Projection whose positions 0 to 4 are read by index in riempiDbFoto.
 */
private static String[] LISTA_CAMPI_FOTO = {TABID, MEZZOID, FOTO, CREATED_AT, MODIFIED_AT};
	
    public static final String DATABASE_CREATE =
        "create table " + NOME_TAB + " ("
        + TABID + " VARCHAR PRIMARY KEY,"
        + VALOREINIZIALE + " DOUBLE,"
        + VALOREATTUALE + " DOUBLE,"
        + ANNOVEICOLO + " INTEGER,"
        + VIAGGIOATTUALE + " VARCHAR,"
        + ULTIMOCONSUMO + " DOUBLE,"
        + ULTIMOPREZZOALKM + " DOUBLE,"
        + MARCAVEICOLO + " VARCHAR,"
        + NOMEVEICOLO + " VARCHAR,"
        + NOTEVEICOLO + " VARCHAR,"
        + TARGAVEICOLO + " VARCHAR,"
        + TIPOVEICOLO + " VARCHAR,"
        + ALIMENTAZIONE1 + " INTEGER,"
        + ALIMENTAZIONE2 + " INTEGER,"
        + UM1 + " INTEGER,"
        + UM2 + " INTEGER,"
        + CHILOMETRIGIORNO + " FLOAT,"
        + DATAVALORE + " DATETIME,"
        + ORDINAMENTO + " INTEGER,"
        + ODOATTUALE + " INTEGER,"
        + ATTIVO + " INTEGER,"
        + COLORE + " VARCHAR,"
        + UNITA_DISTANZA + " INTEGER,"
        + UNITA_CONSUMO + " INTEGER,"
        + CREATED_AT + " INTEGER,"
        + MODIFIED_AT + " INTEGER,"
        + MODEL + " VARCHAR," 
        + VIN + " VARCHAR," 
        + INSURANCE_ID + " VARCHAR," 
        + VARIE + " VARCHAR," 
        + ODO_ACQUISTO + " INTEGER," 
        + ODO_VENDITA + " INTEGER," 
        + CAPACITA_SERBATOIO1 + " DOUBLE," 
        + CAPACITA_SERBATOIO2 + " DOUBLE);";
    
    /**
     * Photo schema. The BLOB holds PNG bytes from getBitmapAsByteArray, and TABID equals the
     * vehicle id, so there is at most one row per vehicle.
     */
    public static final String DATABASE_CREATE_FOTO =
            "create table " + NOME_TAB_FOTO + " ("
            + TABID + " VARCHAR PRIMARY KEY,"
            + MEZZOID + " VARCHAR,"
            + FOTO + " BLOB,"
            + CREATED_AT + " INTEGER,"
            + MODIFIED_AT + " INTEGER);";
            
    /**
     * Taken from the DBAdapter singleton at construction, so every instance writes through the
     * same connection the adapter holds.
     */
    private SQLiteDatabase db;
    /**
     * Shared by decodeJson and decodeJsonFoto to read "yyyy-MM-dd HH:mm:ss" timestamps.
     * SimpleDateFormat and Calendar keep mutable state, so one instance should not decode on two
     * threads at once.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Calendar cal=Calendar.getInstance(Locale.getDefault());
    private boolean logga;
    
    public SqlMezzo(){
    	db = DBAdapter.getInstance().getDb();
    }
    
    public SqlMezzo(boolean logga){
    	db = DBAdapter.getInstance().getDb();
    	this.logga = logga;
    }
    
    /**
     * Insert-or-update keyed by TABID, returning the id that ends up stored. A missing id means a
     * new vehicle: it gets a random UUID, both timestamps set to now, and a default set of expense
     * types. An existing id is updated with a fresh MODIFIED_AT. If that update touches no row,
     * the record is inserted under its own id and also gets expense types.
     */
    public String registraMezzo(DbMezzo mezzo){
    	
    	ContentValues contentValues = null;
        
        // riempiDati runs first and may change mezzo in place (empty categories, black colours).
        // Because daSave is false, ORDINAMENTO is part of the values.
        contentValues = riempiDati(mezzo,false);
        
    	
    	if (mezzo.getTabId() == null){
			mezzo.setTabId(UUID.randomUUID().toString());
			// The two currentTimeMillis calls are separate and may differ by a millisecond.
			mezzo.setCreatedAt(System.currentTimeMillis());
			mezzo.setModifiedAt(System.currentTimeMillis());
			
			
			contentValues.put(TABID, mezzo.getTabId());
			contentValues.put(CREATED_AT, mezzo.getCreatedAt());
			contentValues.put(MODIFIED_AT, mezzo.getModifiedAt());
			
			db.insert(NOME_TAB, null, contentValues);
			// Expense types are seeded only on the insert paths, so an updated vehicle never gets
			// a second copy.
			registraTuttiTipiSpesa(mezzo.getTabId());
		}else{
			contentValues.put(MODIFIED_AT, System.currentTimeMillis());
    		int ricontrollo = db.update(NOME_TAB, contentValues, TABID+"=?", new String[]{mezzo.getTabId()});
			// A zero row count means the id came from outside, for example an earlier sync, and
			// has no local row yet. CREATED_AT is then present only if mezzo carried a nonzero
			// value into riempiDati.
			if (ricontrollo == 0){
				contentValues.put(TABID, mezzo.getTabId());
				db.insert(NOME_TAB, null, contentValues);
				registraTuttiTipiSpesa(mezzo.getTabId());
			}
		}
    	return mezzo.getTabId();
    }


	/**
	 * Writes the string "0" to VIAGGIOATTUALE on every vehicle whose current trip equals the
	 * argument. Returns how many vehicles were changed, 0 if none.
	 */
	public int eliminaViaggio(String viaggio){
		ContentValues contentValues = new ContentValues();
		contentValues.put(VIAGGIOATTUALE, "0");

		return db.update(NOME_TAB, contentValues, VIAGGIOATTUALE+"=?", new String[]{viaggio});
	}

    /**
     * Restore path that keeps the incoming id and both timestamps instead of stamping new ones.
     * Because daSave is true, an existing row keeps its local ORDINAMENTO. The incoming order is
     * written only when the row has to be inserted.
     */
    public boolean registraMezzoDaSave(DbMezzo mezzo){
    	
    	boolean ok = true;
    	ContentValues contentValues = riempiDati(mezzo, true);
    	    	
		contentValues.put(CREATED_AT, mezzo.getCreatedAt());
		contentValues.put(MODIFIED_AT, mezzo.getModifiedAt());
		contentValues.put(TABID, mezzo.getTabId());
		
		long ricontrollo = db.update(NOME_TAB, contentValues, TABID+"=?", new String[]{mezzo.getTabId()});
		// update returns a row count and insert returns the new rowid, or -1 on failure. "<= 0"
		// therefore covers both a missing row and, after the insert, a failed one. Example: update
		// 0, insert returns 7, result true; update 0, insert returns -1, result false.
		if (ricontrollo <= 0){
			contentValues.put(ORDINAMENTO, mezzo.getOrdinamento());
			ricontrollo = db.insert(NOME_TAB, null, contentValues);
			registraTuttiTipiSpesa(mezzo.getTabId());
		}
		
		
    	if (ricontrollo > 0){
    		ok = true;
    	}else{
    		ok = false;
    	}
    	
    	return ok;
    }


	/**
	 * Builds the column values for a vehicle write. Null categories become "" and zero category
	 * colours become opaque black (0xFF000000) directly on the passed object, so callers see these
	 * changes afterwards.
	 */
	private ContentValues riempiDati(DbMezzo mezzo, boolean daSave){
		
		if (mezzo.getCategoria1() == null) mezzo.setCategoria1("");
		if (mezzo.getCategoria2() == null) mezzo.setCategoria2("");
		if (mezzo.getCategoria3() == null) mezzo.setCategoria3("");
		if (mezzo.getCategoria4() == null) mezzo.setCategoria4("");

		if (mezzo.getColoreCat1() == 0) mezzo.setColoreCat1(0xFF000000);
		if (mezzo.getColoreCat2() == 0) mezzo.setColoreCat2(0xFF000000);
		if (mezzo.getColoreCat3() == 0) mezzo.setColoreCat3(0xFF000000);
		if (mezzo.getColoreCat4() == 0) mezzo.setColoreCat4(0xFF000000);


    	ContentValues contentValues = new ContentValues();
    	contentValues.put(VALOREINIZIALE, mezzo.getValore());
    	contentValues.put(VALOREATTUALE, mezzo.getValoreAttuale());
    	contentValues.put(ANNOVEICOLO, mezzo.getAnno());
    	contentValues.put(VIAGGIOATTUALE, mezzo.getViaggioAttuale());
    	contentValues.put(ULTIMOCONSUMO, mezzo.getUltimoConsumo());
    	contentValues.put(ULTIMOPREZZOALKM, mezzo.getUltimoPrezzoAlKm());
    	contentValues.put(MARCAVEICOLO, mezzo.getMarcaVeicolo());
    	contentValues.put(NOMEVEICOLO, mezzo.getNome());
    	contentValues.put(NOTEVEICOLO, mezzo.getNote());
    	contentValues.put(TARGAVEICOLO, mezzo.getTarga());

    	// Packs the type fields as tipo,flag,cat1;col1,cat2;col2,cat3;col3,cat4;col4|um1Alt|.
    	// Example: type "auto", flag 1, category "Lavoro" and three empty ones, all black, um1Alt
    	// 0 gives "auto,1,Lavoro;-16777216,;-16777216,;-16777216,;-16777216|0|". A category name
    	// containing ',', ';' or '|' would shift the fields when riempiDb splits them.
    	String vSpesa = String.format("%s,%d,%s;%d,%s;%d,%s;%d,%s;%d|%d|",mezzo.getTipo(), mezzo.getUsaCategorie(), mezzo.getCategoria1(), mezzo.getColoreCat1(), mezzo.getCategoria2(), mezzo.getColoreCat2(),
    			mezzo.getCategoria3(), mezzo.getColoreCat3(), mezzo.getCategoria4(), mezzo.getColoreCat4(), mezzo.getUm1Alt());


    	contentValues.put(TIPOVEICOLO, vSpesa);
    	contentValues.put(ALIMENTAZIONE1, mezzo.getAlimentazione1());
    	contentValues.put(ALIMENTAZIONE2, mezzo.getAlimentazione2());
    	contentValues.put(UM1, mezzo.getUm1());
    	contentValues.put(UM2, mezzo.getUm2());

    	contentValues.put(CHILOMETRIGIORNO, mezzo.getMediaKmGiorno());

    	// Two epoch-millisecond longs joined by a comma, for example "1234567890123,0" when there
    	// is no sale time. riempiDb parses this only when a comma is present.
    	String vData = mezzo.getDataAcquisto()+","+mezzo.getDataVendita();

    	contentValues.put(DATAVALORE, vData);
    	// The save path leaves ORDINAMENTO out, so updating from a backup does not reorder local
    	// vehicles.
    	if (!daSave){
    	   contentValues.put(ORDINAMENTO, mezzo.getOrdinamento());
    	}
    	contentValues.put(ODOATTUALE, mezzo.getOdoAttuale());

    	contentValues.put(ATTIVO, mezzo.getAttivo());
    	contentValues.put(COLORE, mezzo.getColore());
    	contentValues.put(UNITA_DISTANZA, mezzo.getUnitaDistanza());
    	contentValues.put(UNITA_CONSUMO, mezzo.getUnitaConsumo());
    	// Timestamps are added only when nonzero, so an object that never had them does not
    	// overwrite stored values with 0 on update.
    	if (mezzo.getModifiedAt() != 0) contentValues.put(MODIFIED_AT, mezzo.getModifiedAt());
    	if (mezzo.getCreatedAt() != 0) contentValues.put(CREATED_AT, mezzo.getCreatedAt());
    	
    	contentValues.put(MODEL, mezzo.getModel());
    	contentValues.put(VIN, mezzo.getVin());
    	contentValues.put(INSURANCE_ID, mezzo.getInsuranceId());
    	contentValues.put(VARIE, mezzo.getVarie());
    	contentValues.put(ODO_ACQUISTO, mezzo.getOdoAcquisto());
    	contentValues.put(ODO_VENDITA, mezzo.getOdoVendita());
    	contentValues.put(CAPACITA_SERBATOIO1, mezzo.getMisuraSerbatoio1());
    	contentValues.put(CAPACITA_SERBATOIO2, mezzo.getMisuraSerbatoio2());
    	
    	return contentValues;
    }
    
    /**
     * Same as aggiornaOdo, but the statistics come from calcolaDatiMezzoImport, which works on
     * consumption records rather than raw refuelling rows. It always returns true, whether or not
     * a row matched.
     */
    public boolean aggiornaOdoDaImport(String tabId){
    	ContentValues contentValues = calcolaDatiMezzoImport(tabId);
    	
    	contentValues.put(MODIFIED_AT, System.currentTimeMillis());
    	
		db.update(NOME_TAB, contentValues, TABID+"=?", new String[]{tabId});
			
		// Local broadcast with action ...LOCALE and TIPO "RINFRESCA_MEZZI_2". deleteMezzo sends
		// the same action with "RINFRESCA_MEZZI", so receivers can tell a statistics refresh from
		// a deletion.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
		broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI_2");
	
	    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
	      
    	return true;
    }
    
    
    
    /**
     * Recomputes consumption, cost per distance, daily distance and odometer with
     * calcolaDatiMezzo, stores them with a new MODIFIED_AT, then broadcasts the refresh. It
     * returns true even when no row matched the id.
     */
    public boolean aggiornaOdo(String tabId){
    	
    	ContentValues contentValues = calcolaDatiMezzo(tabId);
    	
    	contentValues.put(MODIFIED_AT, System.currentTimeMillis());
    	
		db.update(NOME_TAB, contentValues, TABID+"=?", new String[]{tabId});
			
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
		broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI_2");
	
	    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
	      
    	return true;
    }
    
    /**
     * Like aggiornaOdo, but it also stores the vehicle's current trip in the same update and sends
     * no broadcast.
     */
    public boolean aggiornaOdoViaggio(DbMezzo mezzo){
    	    	
    	ContentValues contentValues = calcolaDatiMezzo(mezzo.getTabId());

    	contentValues.put(VIAGGIOATTUALE, mezzo.getViaggioAttuale());

    	contentValues.put(MODIFIED_AT, System.currentTimeMillis());

		db.update(NOME_TAB, contentValues, TABID+"=?", new String[]{mezzo.getTabId()});
			

    	return true;
    }

	/**
	 * Creates the default expense types for a new vehicle: 62 icons, each stored as name+".png"
	 * with ORDINAMENTO equal to list position plus one. Each type is written through its own
	 * registraTipoSpesa call. The method always returns true.
	 */
	public boolean registraTuttiTipiSpesa(String mezzoId){
    	List<String> lista = new ArrayList<String>();
    	lista.clear();
    	lista.add("lavaggio");//	0	
    	lista.add("parcheggio");//	1	
    	lista.add("autostrada");//	2	
    	lista.add("tagliando");//	3	
    	lista.add("money");//	4	
    	lista.add("altro");//	5	
    	lista.add("batteria");//	6	
    	lista.add("tasse");//	7	
    	lista.add("assicurazione");//	8	
    	lista.add("additivo");//	9	
    	lista.add("cambiopneu");//	10	
    	lista.add("estivi");//	11	
    	lista.add("invernali");//	12	
    	lista.add("equilibratura");//	13	
    	lista.add("ruote");//	14	
    	lista.add("revisione");//	15	
    	lista.add("liquidorefrigerante");//	16	
    	lista.add("freni");//	17	
    	lista.add("olio");//	18	
    	lista.add("rotazione");//	19	
    	lista.add("traino");//	20	
    	lista.add("cinghia");//	21	
    	lista.add("convergenza");//	22	
    	lista.add("carrozzeria");//	23	
    	lista.add("leasing");//	24	
    	lista.add("cruscotto");//	25	
    	lista.add("contagiri");//	26	
    	lista.add("tachimetro");//	27	
    	lista.add("antifurto");//	28	
    	lista.add("prestazioni");//	29	
    	lista.add("cerchi");//	30	
    	lista.add("condizionatore");//	31	
    	lista.add("pistone");//	32	
    	lista.add("candele");//	33
    	lista.add("prontointervento");//	34
    	lista.add("elettrico");//	35	
    	lista.add("bilanciamento");//	36	
    	lista.add("verniciatura");//	37	
    	lista.add("cambioautomatico");//	38	
    	lista.add("cambio");//	39
    	lista.add("lampadine");//	40	
    	lista.add("tergicristallo");//	41
    	lista.add("catenacorona");//	42
    	lista.add("motostrada");//	43
    	lista.add("motopista");//	44	
    	lista.add("wax");//	45
    	lista.add("clay");//	46
    	lista.add("addmoney");//	47
    	lista.add("filtroolio");//	48
    	lista.add("filtroaria");//	49
    	lista.add("multa");//	50
    	lista.add("filtroantipolline");//	51
    	lista.add("filtrogasolio");//	52
    	lista.add("frizione");//	53
    	lista.add("volano");//	54
    	lista.add("filtrogpl");//	55
    	lista.add("ammortizzatori");//	56
		lista.add("lettera");//	57
		lista.add("letterb");//58
		lista.add("letterc");//	59
		lista.add("letterd");//	60
		lista.add("lettere");//	61

    	
    	SqlTipoSpesa sqlTipo = new SqlTipoSpesa();
    	
    	// Incremented before use, so the first type ("lavaggio") gets order 1 and the last
    	// ("lettere") gets 62.
    	int ordine = 0;
    	for (String s : lista){
    		ordine++;
    		DbTipoSpesa dbt = new DbTipoSpesa();
    		dbt.setIcona(s+".png");
    		dbt.setMezzoId(mezzoId);
    		dbt.setOrdinamento(ordine);
    		dbt.setAnni(0);
    		dbt.setAttivo(1);
    		dbt.setGiorni(0);
    		dbt.setMesi(0);
    		dbt.setNome("");
    		dbt.setNote("");
    		dbt.setOdo(0);
    		dbt.setPrezzo(0.0);
    		dbt.setAttivo(1);
    		dbt.setQuantoUsato(0);
    		
    		// Only insurance and tax are flagged as annual expenses; every other type starts as
    		// non-annual.
    		if (s.equals("assicurazione") || s.equals("tasse")){
    			dbt.setSpesaAnnuale(true);
    		}else{
    			dbt.setSpesaAnnuale(false);
    		}
    		
    		// The five letter slots are created inactive (attivo 0). Every other type starts
    		// active.
    		if (s.equals("lettera") || s.equals("letterb") || s.equals("letterc") || s.equals("letterd") || s.equals("lettere")){
    			dbt.setAttivo(0);
    		}
    		sqlTipo.registraTipoSpesa(dbt);
    	}
    	
    	return true;
    }
    
    
    /**
     * Removes photo rows whose mezzoId no longer matches any vehicle TABID, such as photos left
     * behind after a vehicle is deleted outside deleteMezzo.
     */
    public void deleteFotoOrfane(){
    	db.execSQL("delete from tabFoto where mezzoId not in(select tabId from tabAuto)");
    }
    
    /**
     * Never returns null. With a null id or no matching row, the caller gets a fresh DbMezzo whose
     * id is whatever that class defaults to, so callers have to check the id rather than the
     * reference.
     */
    public DbMezzo getMezzo(String tabId){
    	DbMezzo mezzo = new DbMezzo();
    	
    	if (tabId == null) return mezzo;
    	
    	Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, TABID+"=?", new String[]{tabId}, null, null, null, null, null);
    	if (cursor != null && cursor.moveToFirst()){
			mezzo = riempiDb(cursor);
		}
    	
		
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return mezzo;
    }
    
    
    /**
     * Returns vehicles ordered by ORDINAMENTO, ascending when normale is true and descending
     * otherwise, optionally only those with attivo = 1. A row with a null or empty TABID is left
     * out of the result and triggers cancellaMezziRotti.
     */
    public ArrayList<DbMezzo> getAllMezzi(boolean soloAttivi, boolean normale){
    	ArrayList<DbMezzo> lista = new ArrayList<DbMezzo>();
    	
    	String ordF = ORDINAMENTO;
    	if (!normale){
    		ordF = ORDINAMENTO+" desc";
    	}
    	String sel = null;
    	String[] selArgs = null;
    	
    	if (soloAttivi){
    		sel = ATTIVO+"=?";
    		selArgs = new String[]{"1"};
    	}
    	
    	boolean pulisci = false;
    	Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, sel, selArgs, null, null, ordF, null);
    	if (cursor.moveToFirst()){
    		do {
    			DbMezzo m = riempiDb(cursor);
    			if (m.getTabId() != null && !m.getTabId().equals("")){
    				lista.add(m);
    			}else{
    				pulisci = true;
    			}
			} while (cursor.moveToNext());
    	}
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		// The delete runs only after the cursor is closed, so it never changes a result set that
		// is still being read.
		if (pulisci){
			cancellaMezziRotti();
		}

    	
        return lista;
    }
    
    /**
     * Deletes every vehicle row whose key is null (SQLite's postfix ISNULL) or empty, the same
     * rows getAllMezzi leaves out.
     */
    private void cancellaMezziRotti(){
    	db.delete(NOME_TAB, TABID+" isNull or "+TABID+" =''", null);
    }
    
    
    /**
     * Recupera tutti i tipi di carburante usati dai mezzi
     */
    public HashMap<Integer, Integer> getAllTipiCarburante(){
    	// Used as a set: the keys are the distinct nonzero fuel codes from both fuel slots of all
    	// vehicles, and each value is 1. Code 0 counts as no fuel and is never added. Example:
    	// rows (2,0) and (2,5) give {2=1, 5=1}.
    	HashMap<Integer, Integer> mappa = new HashMap<Integer, Integer>();
    	Cursor cursor = db.query(false, NOME_TAB, new String[]{ALIMENTAZIONE1, ALIMENTAZIONE2}, null, null, null, null, null, null);
    	if (cursor.moveToFirst()){
    		do {
    			int al1 = cursor.getInt(0);
    			int al2 = cursor.getInt(1);
    			if (al1 != 0){
    			   mappa.put(al1, 1);
    			}
    			if (al2 != 0){
        			   mappa.put(al2, 1);
        			}
			} while (cursor.moveToNext());
    	}
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}

    	return mappa;
    }

    /**
     * Renumbers ORDINAMENTO to 1..n in current ascending order, for example stored orders 2,5,9
     * become 1,2,3. Rows with equal orders come in whatever order SQLite returns them. In the same
     * pass it rewrites UNITA_CONSUMO values outside 0..8 and replaces a null note with "". It
     * returns true if at least one row was updated.
     */
    public boolean ordinaiMezzi(){

		Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, null, null, null, null, ORDINAMENTO+" asc", null);
		int t = 1;
		boolean fatto = false;
		if (cursor.moveToFirst()){
    		do {
    			DbMezzo m = riempiDb(cursor);
    			ContentValues cv = new ContentValues();
    			boolean salva=false;
    			if (m.getOrdinamento() != t){
    				cv.put(ORDINAMENTO, t);
        			salva=true;
    			}



    			// Consumption unit codes 0 to 8 are kept as they are. Anything outside that range
    			// is replaced by the branch below.
    			if (m.getUnitaConsumo() > 8 || m.getUnitaConsumo() < 0){
    				if (m.getUnitaConsumo() == 7) {
						cv.put(UNITA_CONSUMO, 0);
					} else {
						cv.put(UNITA_CONSUMO, 1);
					}
    				salva = true;
    			}

    			if (m.getNote() == null){
    				cv.put(NOTEVEICOLO, "");
    				salva = true;
    			}

    			// Only the columns that changed are written, one update per vehicle, and a vehicle
    			// that needs nothing is not touched.
    			if (salva) {
					db.update(NOME_TAB, cv, TABID+"=?", new String[]{m.getTabId()});
					fatto = true;
				}

    			t++;

			} while (cursor.moveToNext());
    	}
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return fatto;
    }
    
    /**
     * Counts active vehicles (attivo = 1). count(TABID) skips rows whose key is null. The query
     * returns exactly one row, so the loop runs once.
     */
    public int contaMezzi(){
    	int ritorno = 0;

    	Cursor cursor = db.query(false, NOME_TAB, new String[]{"count("+TABID+")"}, ATTIVO+"=?", new String[]{"1"}, null, null, null, null);
    	if (cursor.moveToFirst()){
    		do {
    			ritorno = cursor.getInt(0);
			} while (cursor.moveToNext());
    	}
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}

		return ritorno;
    }
    
    /**
     * Cascade delete in a fixed order: photos, refuelling rows, maintenance, expense types, and
     * last the vehicle row. The dependent deletes run even when no vehicle row exists. The
     * deletion broadcast is sent only if the vehicle row itself was removed.
     */
    public boolean deleteMezzo(String id){
    	deleteFotoDaMezzo(id);
    	new SqlRif().deleteAllRif(id);
    	
    	new SqlManutenzione().deleteAllManutenzione(id);
    	
    	new SqlTipoSpesa().deleteAllTipoSpesa(id);
    	
    	
    	boolean ritorno = db.delete(NOME_TAB, TABID+"=?", new String[]{id}) > 0;
    	
    	if (ritorno){
    		Intent broadcastIntent = new Intent();
    	    broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
    	    broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
    	    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
    	}
    	
    	return ritorno;
    }
    
    /**
     * Returns true when at least one photo row for the vehicle was removed.
     */
    public boolean deleteFotoDaMezzo(String idMezzo) {
        return db.delete(NOME_TAB_FOTO, MEZZOID + "=?", new String[]{idMezzo}) > 0;
    }
    public boolean deleteAllMezzi() {
        return db.delete(NOME_TAB, null, null) > 0;
    }
    
    public boolean deleteAllFoto() {
        return db.delete(NOME_TAB_FOTO, null, null) > 0;
    }
    
    /**
     * Maps a cursor row to a DbMezzo by position, following LISTA_CAMPI. The local variable db
     * shadows the database field inside this method.
     */
    private DbMezzo riempiDb(Cursor cursor){
    	DbMezzo db = new DbMezzo();
        	
    	
    	db.setTabId(cursor.getString(0));
		db.setValore(cursor.getDouble(1));
		db.setValoreAttuale(cursor.getDouble(2));
		db.setAnno(cursor.getInt(3));
		db.setViaggioAttuale(cursor.getString(4));
    	db.setUltimoConsumo(cursor.getDouble(5));
    	db.setUltimoPrezzoAlKm(cursor.getDouble(6));
    	db.setMarcaVeicolo(cursor.getString(7));
    	db.setNome(cursor.getString(8));
    	db.setNote(cursor.getString(9));
    	db.setTarga(cursor.getString(10));
    
    	// Categories are reset before parsing, so any segment missing from the packed string
    	// leaves that category empty.
    	db.setUsaCategorie(0);
    	db.setCategoria1("");
    	db.setCategoria2("");
    	db.setCategoria3("");
    	db.setCategoria4("");

    	// Applies the same zero-to-opaque-black rule as riempiDati, before any colour is parsed
    	// from the packed string.
    	if (db.getColoreCat1() == 0) db.setColoreCat1(0xFF000000);
		if (db.getColoreCat2() == 0) db.setColoreCat2(0xFF000000);
		if (db.getColoreCat3() == 0) db.setColoreCat3(0xFF000000);
		if (db.getColoreCat4() == 0) db.setColoreCat4(0xFF000000);

    	// A null column is replaced by a packed value with an empty type, flag 0 and um1Alt 0, so
    	// the parsing below still runs.
    	String vTipo = cursor.getString(11);
    	if (vTipo == null){
    		vTipo = ",0,,,,,,,,,,|0|";
    	}
    	
		// Splits on the pipe: "auto,1,Lavoro;-16777216,...|0|" gives the field part and "0".
		// String.split drops the trailing empty string, so there are at most two parts.
		String[] vTipo1 = vTipo.split("\\|");
		if (vTipo1.length > 0){
			vTipo = vTipo1[0];
		}else{
			vTipo = ",0,,,,,,,,,,";
		}
		// A non-numeric um1Alt is ignored and leaves the value DbMezzo already had.
		if (vTipo1.length>1){
	    	try {
				db.setUm1Alt(Integer.parseInt(vTipo1[1]));
			} catch (NumberFormatException e) {
			}

		}
    	// Comma split of the field part: index 0 is the type, 1 is the category flag, and 2 to 5
    	// are "name;colour" pairs.
    	String[] vTipo0 = vTipo.split(",");

		if (vTipo0.length > 0){
			db.setTipo(vTipo0[0]);
		}
		if (vTipo0.length > 1){

			try {
				db.setUsaCategorie(Integer.parseInt(vTipo0[1]));
			} catch (NumberFormatException e) {

			}
		}
		if (vTipo0.length > 2){
			// ";-16777216".split(";") gives ["", "-16777216"], because a leading empty string is
			// kept. An unnamed category therefore still gets its colour back.
			String[] v = vTipo0[2].split(";");
			db.setCategoria1(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat1(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}
		if (vTipo0.length > 3){
			String[] v = vTipo0[3].split(";");
			db.setCategoria2(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat2(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}
		if (vTipo0.length > 4){
			String[] v = vTipo0[4].split(";");
			db.setCategoria3(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat3(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}
		if (vTipo0.length > 5){
			String[] v = vTipo0[5].split(";");
			db.setCategoria4(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat4(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}

    	
    	db.setAlimentazione1(cursor.getInt(12));
    	db.setAlimentazione2(cursor.getInt(13));
    	
    	// A second fuel code beyond the last index of the fuel_types string array falls back to 1.
    	// Example: with 6 fuel types, a stored 7 becomes 1.
    	if (db.getAlimentazione2() > (MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length - 1)){
    		db.setAlimentazione2(1);
    	}
    	
    	db.setUm1(cursor.getInt(14));
    	db.setUm2(cursor.getInt(15));
    	
    	db.setMediaKmGiorno(cursor.getDouble(16));
    	
    	// Both times start at 0, so a value without a comma leaves purchase and sale unset.
    	db.setDataAcquisto(0);
    	db.setDataVendita(0);
    	
    	
    	if (cursor.getString(17).contains(",")){
    		// "1234567890123,0" gives a purchase time of 1234567890123 and a sale time of 0. A
    		// part that is not a number leaves that time at 0.
    		String[] date = cursor.getString(17).split(",");
    		try {
    			db.setDataAcquisto(Long.parseLong(date[0]));
			} catch (NumberFormatException e) {
			}
    		try {
    			db.setDataVendita(Long.parseLong(date[1]));
			} catch (NumberFormatException e) {
			}
    	}
    	
    	db.setOrdinamento(cursor.getInt(18));
    	
    	
    	db.setOdoAttuale(cursor.getInt(19));
    	db.setAttivo(cursor.getInt(20));
    	db.setColore(cursor.getString(21));
    	
    	db.setUnitaDistanza(cursor.getInt(22));
    	db.setUnitaConsumo(cursor.getInt(23));

    	db.setCreatedAt(cursor.getLong(24));
		db.setModifiedAt(cursor.getLong(25));
		db.setModel(cursor.getString(26));
    	db.setVin(cursor.getString(27));
    	db.setInsuranceId(cursor.getString(28));
    	db.setVarie(cursor.getString(29));
    	db.setOdoAcquisto(cursor.getInt(30));
    	db.setOdoVendita(cursor.getInt(31));
    	db.setMisuraSerbatoio1(cursor.getDouble(32));
    	db.setMisuraSerbatoio2(cursor.getDouble(33));
    	
    	return db;
    }
    
    /**
     * Import-time statistics built from the consumption list of SqlRif.getArrayConsumo(2, id).
     * Records with zero effective distance count only toward the odometer. The others add their
     * tank quantity, cost and distance to the totals used for distance per unit, cost per distance
     * and distance per day. The day span runs from the first counted record to the last, in list
     * order.
     */
    private ContentValues calcolaDatiMezzoImport(String idMezzo){
    	SqlRif sql = new SqlRif();
    	
    	ArrayList<DbConsumo> riferimenti;
    	riferimenti = sql.getArrayConsumo(2, idMezzo);
    	
    	
    	
    	// A local Calendar, so the instance's shared cal used by the decode methods is left alone.
    	Calendar cal=Calendar.getInstance(Locale.getDefault());
    	
    	
    	
    	
    	
    	double odoattuale=0;
    	long p1 = 0;
		long p2 = 0;
		double totserbatoio = 0;
		double totValoreC = 0;
		double totKm = 0;
    	
    	for (DbConsumo con: riferimenti){
    		System.out.println("Arrica data "+con.getDataRif()+" lt "+con.getQuantita()+" serb "+con.getSerbatoio()+" km "+con.getDistanzaEffettiva()+" e "+con.getDistanza());
    		// The first record with a nonzero odometer sets the current odometer. Later records do
    		// not change it.
    		if (odoattuale == 0){
    			odoattuale = con.getOdo();
    		}
    		
    		if (con.getDistanzaEffettiva() == 0) continue;
    		
    		totserbatoio += con.getSerbatoio();
        	totValoreC += con.getImportoPerCalcolo();        	
        	totKm += con.getDistanzaEffettiva();
    		
        	if (p1 == 0){
        		cal.setTime(con.getDataRif());
				p1 = cal.getTimeInMillis();
        	}
        	
        	cal.setTime(con.getDataRif());
			p2 = cal.getTimeInMillis();
    	}
    	
    	long diff = p1-p2;
		long diffInDays = diff/(1000*60*60*24);
		
		ContentValues cv = new ContentValues();
		
		// Example: two counted records of 400 and 500 distance with 30 and 40 units and costs 60
		// and 80 give 900/70 ≈ 12.86 per unit and 140/900 ≈ 0.156 per distance. With no counted
		// records, these are double divisions by zero and give NaN or infinity rather than an
		// exception.
		double consumo = totKm/totserbatoio;
		cv.put(ULTIMOCONSUMO, consumo);
		
		double aLKm = totValoreC/totKm;
		cv.put(ULTIMOPREZZOALKM, aLKm);
		
		double kmGiorno = totKm/diffInDays;
		cv.put(CHILOMETRIGIORNO, kmGiorno);
		
		cv.put(ODOATTUALE, odoattuale);
		
		
		
		System.out.println("Calcolati km al giorno = "+cv.get(CHILOMETRIGIORNO));
		System.out.println("UltimoCo "+consumo);
		System.out.println("prezKm "+aLKm);
		System.out.println("kmGiorno "+kmGiorno);
		System.out.println("odoAtt "+odoattuale);
		
		
		return cv;
    	
    }
    
    /**
     * Walks a vehicle's refuelling rows newest first and returns ContentValues with consumption,
     * cost per distance, daily distance and current odometer. Consumption uses the two newest full
     * fills (parziale 0): fuel and price are summed from the newer full fill and any partial fills
     * after it, and the older full fill is excluded. Example: full at 10500 (40 units, 70),
     * partial at 10200 (10 units, 18), full at 10000 give 500/50 = 10 and 88/500 = 0.176.
     */
    public ContentValues calcolaDatiMezzo(String idMezzo){
	    	SqlRif sql = new SqlRif();
	    	
	    	Cursor cursor;
	    	
	    	int odoattuale=0;
	    	double odoTrovato = 0;
			double totserbatoio = 0;
			double totValoreC = 0;
			double ultimoKmRecente = 0;
			long ultimaDataRecente = 0;
			boolean primoKmRecente = true;
			boolean cont3mesi=false;
			boolean conteggio=false;
			int primoKmFull = 0;
			int secondoKmFull = 0;
			long dataSecondoFull = 0;
			long trovataData = 0;
			int convalida = 0;
			long tempoUltimoPlein = 0;
			
			// Both time references are fixed once: now, and the same moment three months earlier.
			long allaData = System.currentTimeMillis();

			Calendar cal=Calendar.getInstance(Locale.getDefault()) ;
			cal.add(Calendar.MONTH, -3);
			long tretremesiprima = cal.getTimeInMillis();
			
			// Uses SqlRif's projection so that sql.riempiDb reads the columns at the positions it
			// expects. Newest rows come first because of "dataRif desc".
			cursor = db.query(false, "tabRif", SqlRif.LISTA_CAMPI, "mezzoId=?", new String[]{idMezzo}, null, null, "dataRif desc", null);
			if (cursor.moveToFirst()){
				do {
					DbRif rif = sql.riempiDb(cursor);
					
					// il primo rifornimento valido riparte dal suo odometro
					if (rif.getTipoRif() <99 && convalida == 0 && rif.getOdo() > odoattuale){
						odoattuale = 0;
					}
					
					if (odoattuale == 0){
						odoattuale = rif.getOdo();
						trovataData = rif.getDataRif();
						odoTrovato = rif.getOdo();
						tempoUltimoPlein = allaData - rif.getDataRif();
					}

				
					// Only rows with tipo up to 99 take part in the statistics below. convalida is
					// set at the end of this block.
					if (rif.getTipoRif() <=99){
					  
					    // Until a row older than three months has been seen, these values follow
					    // each row. They stop at the first row older than the cutoff, because the
					    // cutoff check comes after this assignment.
					    if (cont3mesi == false){
							ultimaDataRecente = rif.getDataRif();
							ultimoKmRecente = rif.getOdo();
					    }
					
			
						if (rif.getDataRif() < tretremesiprima){
							cont3mesi = true;
						}
						
						// The first full fill supplies the newer odometer. The second supplies the
						// older odometer and its time, and sets conteggio, which stops the fuel
						// and price sums.
						if (conteggio == false && rif.getParziale() == 0){
							if (primoKmRecente){
								primoKmRecente = false;
								primoKmFull = rif.getOdo();
							}else{
								dataSecondoFull = rif.getDataRif();
								secondoKmFull = rif.getOdo();
								conteggio = true;
							}
						}
						// The scan stops once both a row older than three months and a second full
						// fill have been found.
						if (cont3mesi && conteggio){
							break;
						}
						
						// Runs in the same pass that records the first full fill, so that fill's
						// quantity and price are included, while the second full fill's are not.
						if (conteggio == false && primoKmRecente == false){
							totserbatoio += rif.getQuantita();
					    	totValoreC += rif.getPrezzo();
				    	}

						convalida = 1;	
					}								
				} while (cursor.moveToNext());
			}

			if (cursor != null&&!cursor.isClosed())  cursor.close();
			
	    	int totKm = primoKmFull - secondoKmFull;
			
			long diffInDays = (trovataData - dataSecondoFull)/(1000*60*60*24);
			
			// A row dated in the future gives a negative age, which is clamped to 0.
			if (tempoUltimoPlein < 0){
				tempoUltimoPlein = 0;
			}
			
			// Days from the reference row (the first one older than three months, or the oldest
			// row) to a point halfway between the newest row and now. Example: newest row 10 days
			// ago, reference row 90 days ago gives 90 - 5 = 85 days.
			long diffUltimoPerMedia = ((allaData-Math.round(tempoUltimoPlein/2.0)) - ultimaDataRecente )/(1000*60*60*24);
			
			// Distance covered between the reference row and the newest valid row. It is divided
			// by the day span below: 2500 over 85 days gives about 29.4 per day.
			double kmGiornoMedia = odoTrovato - ultimoKmRecente;
			
			System.out.println("totKm "+totKm+" litri "+totserbatoio+" giorni "+diffInDays);
			System.out.println("totKmPerMedia "+kmGiornoMedia+" giorni "+diffUltimoPerMedia);
			
			//almeno un giorno
			if (diffUltimoPerMedia < 1) diffUltimoPerMedia = 1;
			
			
			ContentValues cv = new ContentValues();
			
			double consumo = (double) totKm/totserbatoio;
			cv.put(ULTIMOCONSUMO, consumo);
			
			double aLKm = totValoreC/totKm;
			cv.put(ULTIMOPREZZOALKM, aLKm);
			
			kmGiornoMedia = kmGiornoMedia / diffUltimoPerMedia;
			
			
			// A daily average below 1 is stored as 30 when no second full fill was found, and as 1
			// otherwise.
			if (kmGiornoMedia < 1){
				if (dataSecondoFull == 0){ 
					cv.put(CHILOMETRIGIORNO, 30);
				}else{
					cv.put(CHILOMETRIGIORNO, 1);
				}
			}else{
				cv.put(CHILOMETRIGIORNO, kmGiornoMedia);
			}
			
			cv.put(ODOATTUALE, odoattuale);
			
			return cv;
	    }

    
    
    /**
     * Exports vehicle rows as JSON pages of 501 objects, keyed by column name, with values taken
     * as cursor strings. Pages are numbered from 1 and saved under "MEZ", to Dropbox when
     * dropBoxDir is non-null and locally when localDir is non-null, or to both. It returns the
     * last, partial page, which is empty when the row count is zero or a multiple of 501. Example:
     * 1200 rows make pages of 501, 501 and 198, and the 198-row array is returned.
     */
    public JSONArray salvaTabellaTranche(String listaMezzi, String localDir, String dropBoxDir, String fileName, long numeroFile){
		
		HashMap<String,String> mapcols = new HashMap<String, String>();
		// Collects declared column name and type pairs so that null values can later be exported
		// as 0 for numeric columns and as "" for the rest.
		Cursor dbCursor2  = DBAdapter.getInstance().getDb().rawQuery("PRAGMA table_info(" + NOME_TAB + ")",null);
		 try {
		     int indexName = dbCursor2.getColumnIndexOrThrow("name");
		     int indexType = dbCursor2.getColumnIndexOrThrow("type");
		     dbCursor2.getColumnIndexOrThrow("notnull");
		     dbCursor2.getColumnIndexOrThrow("dflt_value");
		     while (dbCursor2.moveToNext()) {
		         mapcols.put(dbCursor2.getString(indexName), dbCursor2.getString(indexType));
		         			         
		     }
		 } finally {
		     dbCursor2.close();
		 }
		  
	Cursor curCSV;
	// listaMezzi is a comma-separated id list. Several ids become bound "?" placeholders ("a,b,c"
	// gives "?,?,?"), one id uses a single placeholder, and null or "" exports every vehicle.
	if (listaMezzi != null && !listaMezzi.equals("")){
		//cerca i mezzi indicati
		if (listaMezzi.contains(",")){
			//più di un mezzo
			String[] lista = listaMezzi.split(",");
			
			String listaMezziquery = "";
			String separatore = "";
			for (String s : lista){
				listaMezziquery += separatore+"?";
				separatore = ",";
			}
			
			String query = "SELECT  * FROM "+NOME_TAB+" where "+TABID+" in ("+listaMezziquery+")";
			System.out.println("Query: "+query);
			curCSV = db.rawQuery(query,lista);
		}else{
		   curCSV = db.rawQuery("SELECT  * FROM "+NOME_TAB+" where "+TABID+" = ?", new String[]{listaMezzi});
		}
	}else{
		   curCSV = db.rawQuery("SELECT  * FROM "+NOME_TAB,null);
	}
	
	int numeroRiga = 0;
	int numeroTranche = 1;
	JSONArray riga = new JSONArray();
	// On an empty result, moveToFirst leaves the cursor after the last row and the loop does not
	// run.
	curCSV.moveToFirst();
	
	while(!curCSV.isAfterLast()){
	    int columns = curCSV.getColumnCount();
	    
	    JSONObject jo = new JSONObject();
	    for(int j = 0 ; j < columns ; j++){
	    	
	    	if (curCSV.getColumnName(j) != null){
	    	
	    		try{
	    			// getString returns numbers as text, so the JSON values are strings.
	    			// decodeJson depends on org.json turning numeric strings back into numbers.
	    			if (curCSV.getString(j) != null){
						jo.put(curCSV.getColumnName(j), curCSV.getString(j));
	    			}else{
	    				if (mapcols.containsKey(curCSV.getColumnName(j))){
	    					
	    					// A null in a column declared INTEGER, DOUBLE or DATETIME is exported
	    					// as 0, and any other declared type as "".
	    					if (mapcols.get(curCSV.getColumnName(j)).equals("INTEGER") || mapcols.get(curCSV.getColumnName(j)).equals("DOUBLE")
	    							 || mapcols.get(curCSV.getColumnName(j)).equals("DATETIME")){
	    						jo.put(curCSV.getColumnName(j), 0);
	    					}else{
	    						jo.put(curCSV.getColumnName(j), "");
	    					}
	    					
	    				}else{
	    					if (curCSV.getType(j) == Cursor.FIELD_TYPE_INTEGER || curCSV.getType(j) == Cursor.FIELD_TYPE_FLOAT){
		    					jo.put(curCSV.getColumnName(j), 0);
		    				}else{	
		    				    if (curCSV.getColumnName(j).equalsIgnoreCase("ultimoConsumo") || curCSV.getColumnName(j).equalsIgnoreCase("ultimoPrezzoAlKm")){
		    				        jo.put(curCSV.getColumnName(j), 0);	
		    				    }else{
			    					jo.put(curCSV.getColumnName(j), "");
		    				    }
		    				}
	    				}
	    			}
				}catch(Exception e){
					// A failure on one column is logged and that key is left out, while the rest
					// of the row is still exported.
					Log.d("TAG_NAME", e.getMessage());
				}
	    	}
	    }
	    
	    riga.put(jo);
	    

	    numeroRiga ++;
	    
	    // The page is flushed when it holds 501 rows, because the counter is compared after the
	    // increment.
	    if (numeroRiga > 500){
	    	
	    	if (dropBoxDir != null){
	    		GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("MEZ", riga, numeroTranche);
	    	}
	    	if (localDir != null){
	    		DBAdapter.getInstance().salvaJSONArray("MEZ", riga, localDir, numeroTranche);
	    	}
	    	numeroTranche++;
	    	
	    	riga = new JSONArray();
	    	numeroRiga = 0;
	    }
	    
	    
	    curCSV.moveToNext();
	}
	
	curCSV.close();
	
	// Flushes the remaining rows as the last page, numbered one above the last full page.
	if (numeroRiga > 0){
		if (dropBoxDir != null){
    		GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("MEZ", riga, numeroTranche);
    	}
    	if (localDir != null){
    		DBAdapter.getInstance().salvaJSONArray("MEZ", riga, localDir, numeroTranche);
    	}
    	
	}
	
	
	return riga;
}
    
/**
 * Exports photo rows selected by MEZZOID, using the same listaMezzi rules as salvaTabellaTranche.
 * Each row becomes its own "FOT" page, numbered from 1, because the images are large. The array is
 * reset after every row, so the method always returns an empty JSONArray.
 */
public JSONArray salvaTabellaFotoTranche(String listaMezzi, String localDir, String dropBoxDir, String fileName, long numeroFile){
		  
	Cursor curCSV;
	
	if (listaMezzi != null && !listaMezzi.equals("")){
		//cerca i mezzi indicati
		if (listaMezzi.contains(",")){
			//più di un mezzo
			String[] lista = listaMezzi.split(",");
			
			String listaMezziquery = "";
			String separatore = "";
			for (String s : lista){
				listaMezziquery += separatore+"?";
				separatore = ",";
			}
			
			String query = "SELECT  * FROM "+NOME_TAB_FOTO+" where "+MEZZOID+" in ("+listaMezziquery+")";
			System.out.println("Query: "+query);
			curCSV = db.rawQuery(query,lista);
		}else{
		   curCSV = db.rawQuery("SELECT  * FROM "+NOME_TAB_FOTO+" where "+MEZZOID+" = ?", new String[]{listaMezzi});
		}
	}else{
		   curCSV = db.rawQuery("SELECT  * FROM "+NOME_TAB_FOTO,null);
	}
	
	int numeroTranche = 1;
	JSONArray riga = new JSONArray();
	curCSV.moveToFirst();
	
	while(!curCSV.isAfterLast()){
	    int columns = curCSV.getColumnCount();
	    
	    JSONObject jo = new JSONObject();
	    for(int j = 0 ; j < columns ; j++){
	    	
	    	if (curCSV.getColumnName(j) != null){
	    	
	    		try{
	    			if (curCSV.getColumnName(j).equals(FOTO)){
	    				// The photo blob is turned into Base64 without line breaks, matching
	    				// getBitmapFromString and decodeJsonFoto on the way back in.
	    				String encodedImage = Base64.encodeToString(curCSV.getBlob(j), Base64.NO_WRAP);
	    				jo.put(curCSV.getColumnName(j), encodedImage);
	    			}else if (curCSV.getString(j) != null){
						jo.put(curCSV.getColumnName(j), curCSV.getString(j));
	    			}else{
	    				if (curCSV.getType(j) == Cursor.FIELD_TYPE_INTEGER || curCSV.getType(j) == Cursor.FIELD_TYPE_FLOAT){
	    					jo.put(curCSV.getColumnName(j), 0);
	    				}else{	
	    				    if (curCSV.getColumnName(j).equalsIgnoreCase("ultimoConsumo") || curCSV.getColumnName(j).equalsIgnoreCase("ultimoPrezzoAlKm")){
	    				        jo.put(curCSV.getColumnName(j), 0);	
	    				    }else{
		    					jo.put(curCSV.getColumnName(j), "");
	    				    }
	    				}
	    			}
				}catch(Exception e){
					Log.d("TAG_NAME", e.getMessage());
				}
	    	}
	    }
	    
	    riga.put(jo);
	    
	    // una foto per tranche
	    if (dropBoxDir != null){
    		GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("FOT", riga, numeroTranche);
    	}
    	if (localDir != null){
    		DBAdapter.getInstance().salvaJSONArray("FOT", riga, localDir, numeroTranche);
    	}
    	numeroTranche++;
    	
    	riga = new JSONArray();
	    
	    
	    
	    curCSV.moveToNext();
	}
	
	curCSV.close();
	
	return riga;
}

	/**
	 * Reverses the NO_WRAP Base64 used by the exports and decodes the bytes into a Bitmap.
	 * Base64.decode throws IllegalArgumentException on bad input, and BitmapFactory returns null
	 * for bytes that are not an image.
	 */
	public static Bitmap getBitmapFromString(String jsonString) throws Exception {
	    byte[] decodedString = Base64.decode(jsonString, Base64.NO_WRAP);
	    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	}
	
	/**
	 * Lossy WEBP at quality 50, then NO_WRAP Base64, so it produces smaller strings than the PNG
	 * bytes that getBitmapAsByteArray stores.
	 */
	public static String encodeTobase64(Bitmap image) {
		
		System.out.println("encodeToBase64");
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                
        image.compress(Bitmap.CompressFormat.WEBP, 50, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.NO_WRAP);
        return imageEncoded;
    }
	
	/**
	 * Rebuilds a DbFoto from an exported photo object. A photo that cannot be decoded is logged
	 * and left unset. Each timestamp is first parsed with sdf as "yyyy-MM-dd HH:mm:ss" in the
	 * default time zone. If that fails, it is read as the plain millisecond count that the exports
	 * write.
	 */
	public DbFoto decodeJsonFoto(JSONObject jo) throws JSONException{
		DbFoto db = new DbFoto();
		
		db.setIdMezzo(jo.getString(MEZZOID));
		try {
			db.setLaFoto(getBitmapFromString(jo.getString(FOTO)));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		db.setTabId(TABID);

    	Long x = 0L;
		try {
			java.util.Date date = sdf.parse(jo.getString(MODIFIED_AT));
		    cal.setTime(date);
		    x = cal.getTimeInMillis();
		} catch (ParseException e) {
			x = Long.parseLong(jo.getString(MODIFIED_AT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.setModifiedAt(x);
		
		x = 0L;
		try {
			java.util.Date date = sdf.parse(jo.getString(CREATED_AT));
		    cal.setTime(date);
		    x = cal.getTimeInMillis();
		} catch (ParseException e) {
			x = Long.parseLong(jo.getString(CREATED_AT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.setCreatedAt(x);
		
		return db;
	}
	
	/**
	 * Rebuilds a DbMezzo from an object made by codificaJson or salvaTabellaTranche. Year, attivo,
	 * brand, name, odometer, order, id, plate, packed type, both values, current trip and daily
	 * distance are required, and a missing key throws JSONException. Other keys fall back to
	 * defaults: fuel, unit and statistic fields to 0, note, model, VIN, insurance and extra text
	 * to "", colour to "#ffffffee".
	 */
	public DbMezzo decodeJson(JSONObject jo) throws JSONException{
		DbMezzo db = new DbMezzo();
		int x=0;
		double xd=0;
		
		// org.json getInt also accepts numeric strings, which matters because salvaTabellaTranche
		// exports every value as text.
		try{
		   x = jo.getInt(ALIMENTAZIONE1);
		}catch(JSONException e){
			x = 0;
		}
		
		db.setAlimentazione1(x);

		try{
		   x = jo.getInt(ALIMENTAZIONE2);
		}catch(JSONException e){
		   x = 0;
		}
		
		db.setAlimentazione2(x);
		db.setAnno(jo.getInt(ANNOVEICOLO));
		
		db.setAttivo(jo.getInt(ATTIVO));
		
    	// The same two-step timestamp parse as decodeJsonFoto: a formatted string first, then a
    	// millisecond count.
    	Long x1 = 0L;
		try {
			
			java.util.Date date = sdf.parse(jo.getString(MODIFIED_AT));
			
		    cal.setTime(date);
		    x1 = cal.getTimeInMillis();
		    
		} catch (ParseException e) {
			x1 = Long.parseLong(jo.getString(MODIFIED_AT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.setModifiedAt(x1);
		
		x1 = 0L;
		try {
			java.util.Date date = sdf.parse(jo.getString(CREATED_AT));
		    cal.setTime(date);
		    x1 = cal.getTimeInMillis();
		} catch (ParseException e) {
			x1 = Long.parseLong(jo.getString(CREATED_AT));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.setCreatedAt(x1);
		
		
		// The packed "purchase,sale" value is preferred. If it is missing or empty, separate
		// data_acquisto and data_vendita keys are read when present.
		if (jo.has(DATAVALORE) && !jo.getString(DATAVALORE).equals("")){
			db.setDataAcquisto(0);
	    	db.setDataVendita(0);
			
	    	if (jo.getString(DATAVALORE).contains(",")){
	    		String[] date = jo.getString(DATAVALORE).split(",");
	    		try {
	    			db.setDataAcquisto(Long.parseLong(date[0]));
				} catch (NumberFormatException e) {
				}
	    		try {
	    			db.setDataVendita(Long.parseLong(date[1]));
				} catch (NumberFormatException e) {
				}
	    	}
			
		}else{
			if (jo.has("data_acquisto")){
			
				try {
					db.setDataAcquisto(Long.parseLong(jo.getString("data_acquisto")));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (jo.has("data_vendita")){
			
				try {
					db.setDataVendita(Long.parseLong(jo.getString("data_vendita")));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}	
		}

		
		
		db.setMarcaVeicolo(jo.getString(MARCAVEICOLO));
		db.setNome(jo.getString(NOMEVEICOLO));
		
		
		if (jo.has(NOTEVEICOLO)){
			db.setNote(jo.getString(NOTEVEICOLO));
		}else{
			db.setNote("");
		}
		
		db.setOdoAttuale(jo.getInt(ODOATTUALE));
		db.setOrdinamento(jo.getInt(ORDINAMENTO));
		db.setTabId(jo.getString(TABID));
		db.setTarga(jo.getString(TARGAVEICOLO));
		
		xd=0;
		try{
		   xd = jo.getDouble(ULTIMOCONSUMO);
		}catch(JSONException e){
		   xd = 0;
		}
		db.setUltimoConsumo(xd);
		
		
		db.setUsaCategorie(0);
    	db.setCategoria1("");
    	db.setCategoria2("");
    	db.setCategoria3("");
    	db.setCategoria4("");

    	if (db.getColoreCat1() == 0) db.setColoreCat1(0xFF000000);
		if (db.getColoreCat2() == 0) db.setColoreCat2(0xFF000000);
		if (db.getColoreCat3() == 0) db.setColoreCat3(0xFF000000);
		if (db.getColoreCat4() == 0) db.setColoreCat4(0xFF000000);

    	// Same unpacking as riempiDb, so a packed value written by riempiDati or codificaJson
    	// returns the same type, flag, categories, colours and um1Alt.
    	String vTipo = jo.getString(TIPOVEICOLO);
    	if (vTipo == null){
    		vTipo = ",0,,,,,,,,,,|0|";
    	}
    	
		String[] vTipo1 = vTipo.split("\\|");
		if (vTipo1.length > 0){
			vTipo = vTipo1[0];
		}else{
			vTipo = ",0,,,,,,,,,,";
		}
		if (vTipo1.length>1){
	    	try {
				db.setUm1Alt(Integer.parseInt(vTipo1[1]));
			} catch (NumberFormatException e) {
			}

		}
    	String[] vTipo0 = vTipo.split(",");

		if (vTipo0.length > 0){
			db.setTipo(vTipo0[0]);
		}
		if (vTipo0.length > 1){

			try {
				db.setUsaCategorie(Integer.parseInt(vTipo0[1]));
			} catch (NumberFormatException e) {

			}
		}
		if (vTipo0.length > 2){
			String[] v = vTipo0[2].split(";");
			db.setCategoria1(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat1(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}
		if (vTipo0.length > 3){
			String[] v = vTipo0[3].split(";");
			db.setCategoria2(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat2(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}
		if (vTipo0.length > 4){
			String[] v = vTipo0[4].split(";");
			db.setCategoria3(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat3(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}
			}
		}
		if (vTipo0.length > 5){
			String[] v = vTipo0[5].split(";");
			db.setCategoria4(v[0]);
			if (v.length > 1){
				try {
					db.setColoreCat4(Integer.parseInt(v[1]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		
		xd=0;
		try{
		   xd = jo.getDouble(ULTIMOPREZZOALKM);
		}catch(JSONException e){
		   xd = 0;
		}
		db.setUltimoPrezzoAlKm(xd);
		
		x=0;
		try{
		   x = jo.getInt(UM1);
		}catch(JSONException e){
		   x = 0;
		}
		db.setUm1(x);
		
		x=0;
		try{
		   x = jo.getInt(UM2);
		}catch(JSONException e){
		   x = 0;
		}
		db.setUm2(x);
		
		
		db.setValore(jo.getDouble(VALOREINIZIALE));
		db.setValoreAttuale(jo.getDouble(VALOREATTUALE));
		db.setViaggioAttuale(jo.getString(VIAGGIOATTUALE));
		db.setMediaKmGiorno(jo.getDouble(CHILOMETRIGIORNO));
		
		// When COLORE is missing, the stored colour becomes "#ffffffee".
		if (jo.has(COLORE)){
			db.setColore(jo.getString(COLORE));
		}else{
			db.setColore("#ffffffee");
		}
		
		if (jo.has(UNITA_DISTANZA)){
			db.setUnitaDistanza(jo.getInt(UNITA_DISTANZA));
		}else{
			db.setUnitaDistanza(0);
		}
		if (jo.has(UNITA_CONSUMO)){
			db.setUnitaConsumo(jo.getInt(UNITA_CONSUMO));
		}else{
			db.setUnitaConsumo(0);
		}
		
		if (jo.has(MODEL)){
    		db.setModel(jo.getString(MODEL));
		}else{
			db.setModel("");
		}
    	
		if (jo.has(VIN)){
    		db.setVin(jo.getString(VIN));
		}else{
			db.setVin("");
		}
		
		if (jo.has(INSURANCE_ID)){
    		db.setInsuranceId(jo.getString(INSURANCE_ID));
		}else{
			db.setInsuranceId("");
		}
		
		if (jo.has(VARIE)){
    		db.setVarie(jo.getString(VARIE));
		}else{
			db.setVarie("");
		}	
		
		// Odometer at purchase and sale, and the two tank capacities, default to 0 when the key is
		// missing.
		x=0;
		if (jo.has(ODO_ACQUISTO)){
		   x = jo.getInt(ODO_ACQUISTO);    
		}
		db.setOdoAcquisto(x);
		
		x=0;
		if (jo.has(ODO_VENDITA)){
		   x = jo.getInt(ODO_VENDITA);
		}
		db.setOdoVendita(x);
		
		xd=0;
		if (jo.has(CAPACITA_SERBATOIO1)){
		   xd = jo.getDouble(CAPACITA_SERBATOIO1);	
		}
		db.setMisuraSerbatoio1(xd);
		
		xd=0;
		if (jo.has(CAPACITA_SERBATOIO2)){
		   xd = jo.getDouble(CAPACITA_SERBATOIO2);	
		}
		db.setMisuraSerbatoio2(xd);
	
    		
		return db;
	}
	
	
	/**
	 * Builds a minimal object that carries only the vehicle id under TABID.
	 */
	public JSONObject codificaJson(String id){
		JSONObject jo = new JSONObject();
		
		try {
			jo.put(TABID, id);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return jo;
	}
	
	/**
	 * Full JSON form of a vehicle, using the same column keys and packed type and date strings as
	 * the table, so decodeJson can read it back. Unlike the table export, the values here are JSON
	 * numbers, not strings. It normalizes categories and colours in place like riempiDati. A
	 * JSONException is logged and the partly filled object is still returned.
	 */
	public JSONObject codificaJson(DbMezzo db){
		JSONObject jo = new JSONObject();
		
		try {
			if (db.getCategoria1() == null) db.setCategoria1("");
			if (db.getCategoria2() == null) db.setCategoria2("");
			if (db.getCategoria3() == null) db.setCategoria3("");
			if (db.getCategoria4() == null) db.setCategoria4("");

			if (db.getColoreCat1() == 0) db.setColoreCat1(0xFF000000);
			if (db.getColoreCat2() == 0) db.setColoreCat2(0xFF000000);
			if (db.getColoreCat3() == 0) db.setColoreCat3(0xFF000000);
			if (db.getColoreCat4() == 0) db.setColoreCat4(0xFF000000);

			jo.put(TABID, db.getTabId());
			jo.put(VALOREINIZIALE, db.getValore());
			jo.put(VALOREATTUALE, db.getValoreAttuale());
			jo.put(ANNOVEICOLO, db.getAnno());
			jo.put(VIAGGIOATTUALE, db.getViaggioAttuale());
			jo.put(ULTIMOCONSUMO, db.getUltimoConsumo());
			jo.put(ULTIMOPREZZOALKM, db.getUltimoPrezzoAlKm());
			jo.put(MARCAVEICOLO, db.getMarcaVeicolo());
			jo.put(NOMEVEICOLO, db.getNome());
			jo.put(NOTEVEICOLO, db.getNote());
			jo.put(TARGAVEICOLO, db.getTarga());
			
			String vSpesa = String.format("%s,%d,%s;%d,%s;%d,%s;%d,%s;%d|%d|",db.getTipo(), db.getUsaCategorie(), db.getCategoria1(), db.getColoreCat1(), db.getCategoria2(), db.getColoreCat2(),
					db.getCategoria3(), db.getColoreCat3(), db.getCategoria4(), db.getColoreCat4(), db.getUm1Alt());


			jo.put(TIPOVEICOLO, vSpesa);
			jo.put(ALIMENTAZIONE1, db.getAlimentazione1());
			jo.put(ALIMENTAZIONE2, db.getAlimentazione2());
			jo.put(UM1, db.getUm1());
			jo.put(UM2, db.getUm2());
			jo.put(CHILOMETRIGIORNO, db.getMediaKmGiorno());
			String vData = db.getDataAcquisto()+","+db.getDataVendita();
			jo.put(DATAVALORE, vData);
			jo.put(ATTIVO, db.getAttivo());
			jo.put(ORDINAMENTO, db.getOrdinamento());
			jo.put(ODOATTUALE, db.getOdoAttuale());
			jo.put(COLORE, db.getColore());
			jo.put(UNITA_DISTANZA, db.getUnitaDistanza());
			jo.put(UNITA_CONSUMO, db.getUnitaConsumo());
			jo.put(CREATED_AT, db.getCreatedAt());
			jo.put(MODIFIED_AT, db.getModifiedAt());
			jo.put(MODEL, db.getModel());
			jo.put(VIN, db.getVin());
			jo.put(INSURANCE_ID, db.getInsuranceId());
			jo.put(VARIE, db.getVarie());
			jo.put(ODO_ACQUISTO, db.getOdoAcquisto());
			jo.put(ODO_VENDITA, db.getOdoVendita());
			jo.put(CAPACITA_SERBATOIO1, db.getMisuraSerbatoio1());
			jo.put(CAPACITA_SERBATOIO2, db.getMisuraSerbatoio2());
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return jo;
	}

	
	/**
	 * Returns the first photo stored for the vehicle, or an empty DbFoto when there is none. Any
	 * exception, including one from decoding, is logged and also ends in the empty object.
	 */
	public DbFoto getFoto(String idMezzo){
		DbFoto f = new DbFoto();
		
    	
		try{
    		Cursor cursor = db.query(false, NOME_TAB_FOTO, LISTA_CAMPI_FOTO, MEZZOID+"=?", new String[]{idMezzo}, null, null, null, null, null);
    		if (cursor != null){
	    		if (cursor.moveToFirst() && cursor.getCount()>0){
	    			f = riempiDbFoto(cursor);
	    		}
    		}
    		if (cursor != null && !cursor.isClosed()){
    			cursor.close();
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * Reads a photo row by position, following LISTA_CAMPI_FOTO, and decodes the BLOB into a
	 * Bitmap. A null blob throws here, and getFoto catches it.
	 */
	private DbFoto riempiDbFoto(Cursor cursor){
    	DbFoto db = new DbFoto();
        	
    	
    	db.setTabId(cursor.getString(0));
		db.setIdMezzo(cursor.getString(1));
		byte[] e = cursor.getBlob(2);
		db.setCreatedAt(cursor.getLong(3));
		db.setModifiedAt(cursor.getLong(4));
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPurgeable = true;
    	
    	db.setLaFoto(BitmapFactory.decodeByteArray(e, 0, e.length, options));
		
    	return db;
    }
	
	/**
	 * Keeps one photo per vehicle: the photo id is set to the vehicle id, existing photos for that
	 * vehicle are deleted, and a new row is inserted with both timestamps set to now. It returns
	 * null when the vehicle id is missing or empty, or when there is no bitmap.
	 */
	public String registraFoto(DbFoto dbFoto) {
        
        if (dbFoto.getIdMezzo() == null || dbFoto.getIdMezzo().equals("")) return null;

        dbFoto.setTabId(dbFoto.getIdMezzo());


        ContentValues contentValues = riempiDatiFoto(dbFoto,false);
		if (contentValues == null){
			System.out.println("aaabbb null 3");
			return null;
		}
		
		// The old photo is deleted only after the new one has been encoded, so a failed encode
		// keeps the previous photo.
		deleteFotoDaMezzo(dbFoto.getIdMezzo());
		
		
			// These puts replace any timestamps copied from dbFoto by riempiDatiFoto, so a photo
			// saved here always carries the current time.
			contentValues.put(TABID, dbFoto.getIdMezzo());
			contentValues.put(CREATED_AT, System.currentTimeMillis());
			contentValues.put(MODIFIED_AT, System.currentTimeMillis());
			
			db.insert(NOME_TAB_FOTO, null, contentValues);
		
		return dbFoto.getTabId();
	}

	

    /**
     * Builds the photo columns from PNG bytes of the bitmap. It returns null when there is no
     * photo object or no bitmap, and copies the timestamps only when they are nonzero.
     */
    private ContentValues riempiDatiFoto(DbFoto dbFoto,boolean dasave){
    	if (dbFoto == null || dbFoto.getLaFoto() == null) return null;
    	
    	byte[] foto = getBitmapAsByteArray(dbFoto.getLaFoto());
    	
    	if (foto == null){
    		System.out.println("aaabbb null 2");
    		return null;
    	}
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(MEZZOID, dbFoto.getIdMezzo());
    	contentValues.put(FOTO, foto);
    	
    	if (dbFoto.getModifiedAt() != 0) contentValues.put(MODIFIED_AT, dbFoto.getModifiedAt());
    	if (dbFoto.getCreatedAt() != 0) contentValues.put(CREATED_AT, dbFoto.getCreatedAt());
    	
    	return contentValues;
    }

	/**
	 * PNG is lossless, so the quality argument 100 has no effect. A recycled bitmap is not
	 * compressed and yields an empty array rather than null, and that empty blob is what gets
	 * stored.
	 */
	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (!bitmap.isRecycled()){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			System.out.println("aaabbb null 1");
		}

        return outputStream.toByteArray();
	}

}
