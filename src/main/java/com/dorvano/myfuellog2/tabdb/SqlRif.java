/*
 * Stores and analyses the tabRif SQLite table, where each row is a dated entry of a vehicle
 * (mezzoId) told apart by tipoRif: refuels below 100, trip rows 101 to 103, diary rows above 500
 * and fuel-card recharges at 801. Writes go through riempiDati, which also packs icon, category,
 * place id and card into the icona column; riempiDb, decodeJson and getArrayConsumo split that
 * column again by position. Reads map rows to DbRif through riempiDb, which depends on the column
 * order of LISTA_CAMPI. On top of these the class derives consumption series and grouped
 * statistics, trips with their stages and costs, station lists, odometer bounds and projections,
 * fuel-card balances, and JSON export and import. Most instance methods share the database handle
 * taken from the DBAdapter singleton at construction, and two date helpers are shared by
 * decodeJson and getViaggio.
 */
package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import android.content.Context;
import android.text.format.DateUtils;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.MissingEntry;
import java.util.Hashtable;
import com.dorvano.myfuellog2.oggetti.MarcheBenzinaConsumo;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import java.text.DateFormat;
import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Posto;
import java.util.Comparator;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import java.util.concurrent.TimeUnit;
import org.joda.time.LocalDate;
import com.dorvano.myfuellog2.oggetti.GruppoRifornimento;
import org.joda.time.DateTime;
import org.joda.time.Days;
import android.util.Log;
import com.dorvano.myfuellog2.dropbox.GestisciDropbox;
import com.dorvano.myfuellog2.oggetti.RifornimentoAutomatico;
import com.dorvano.myfuellog2.oggetti.SpesaMese;
import java.text.ParseException;
import java.util.Iterator;
import org.json.JSONArray;
import com.dorvano.myfuellog2.oggetti.FuelcardMovimento;

public class SqlRif {
	/**
	 * Column names of tabRif. Many queries below spell the same names as string literals
	 * ("mezzoId=?", "tabRif", "dataRif desc"), so renaming a column here does not reach those
	 * queries.
	 */
	public static final String MEZZOID = "mezzoId";
	public static final String ODO = "odo";
	public static final String IMPORTO = "importo";
	public static final String QUANTITA = "quantita";
	public static final String PARZIALE = "parziale";
	public static final String SPEDITO = "spedito";
	public static final String TIPORIF = "tipoRif";
	public static final String DATARIF = "dataRif";
	public static final String LATITUDINE = "latitudine";
	public static final String LONGITUDINE = "longitudine";
	public static final String ICONA = "icona";
	public static final String TABID = "tabId";
	public static final String INDIRIZZO = "indirizzo";
	public static final String NOTE = "note";
	public static final String MARCA = "marca";
	public static final String INDIRIZZO_STATION = "indirizzo_station";
	public static final String VIAGGIO = "viaggio";

	/**
	 * Timestamp columns hold epoch milliseconds, as produced by persistDate. riempiDati writes
	 * them only when the DbRif values are nonzero, so an update can leave the stored values
	 * unchanged.
	 */
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	/**
	 * Weather, step and driving-time columns are copied one to one between DbRif, the table,
	 * codificaJson and decodeJson. num_steps and time_driving are also incremented in place by
	 * aggiornaSosta, which adds minutes to time_driving.
	 */
	public static final String WEATHER_TEMPERATURE = "weather_temperature";
	public static final String MEAN_TEMPERATURE = "mean_temperature";
	public static final String WEATHER_CONDITIONS = "weather_conditions";
	public static final String WEATHER_HUMIDITY = "weather_humidity";
	public static final String WEATHER_FEELS_LIKE = "weather_feels_like";
	public static final String NUM_STEPS = "num_steps";
	public static final String TIME_DRIVING = "time_driving";
	/**
	 * varie holds JSON with distance and max_speed fields on trip rows, which getAllViaggi,
	 * getViaggio and riempiTappa parse. On rows read by prendiUltimiDatiAggiuntivi it holds the
	 * '#'-separated extra-data format instead.
	 */
	public static final String TIPO_VIAGGIO = "tipo_viaggio";
	public static final String TIPO_SPESA = "tipo_spesa";
	public static final String VARIE = "varie";
	

	/**
	 * NOME_TAB is used by the constants and by some methods, while other methods write the literal
	 * "tabRif"; both must name the same table.
	 */
	public static final String NOME_TAB = "tabRif";
	/**
	 * Schema of tabRif. dataRif is declared DATETIME but every write stores epoch milliseconds,
	 * which SQLite accepts because declared types only set an affinity. tabId is the only key and
	 * mezzoId is the only NOT NULL column.
	 */
	public static final String DATABASE_CREATE = "create table "
			+NOME_TAB+"("
			+TABID + " VARCHAR PRIMARY KEY,"
			+MEZZOID + " VARCHAR not null,"
			+ODO+ " INTEGER,"
			+IMPORTO+ " DOUBLE,"
			+QUANTITA+ " DOUBLE," 
			+PARZIALE+ " INTEGER," 
			+SPEDITO+ " INTEGER," 
			+TIPORIF+ " INTEGER,"
			+DATARIF+ " DATETIME,"
			+LATITUDINE+ " DOUBLE,"
			+LONGITUDINE+ " DOUBLE,"
			+ICONA+ " VARCHAR,"
			+INDIRIZZO+ " VARCHAR,"
			+NOTE+ " VARCHAR,"
			+MARCA+ " VARCHAR,"
			+INDIRIZZO_STATION + " VARCHAR,"
			+VIAGGIO+ " VARCHAR,"
			
			+CREATED_AT + " INTEGER,"
			+MODIFIED_AT + " INTEGER,"
			+WEATHER_TEMPERATURE + " DOUBLE,"
			+MEAN_TEMPERATURE + " DOUBLE,"
			+WEATHER_CONDITIONS + " DOUBLE,"
			+WEATHER_HUMIDITY + " DOUBLE,"
			+WEATHER_FEELS_LIKE + " DOUBLE,"
			+NUM_STEPS + " INTEGER,"
			+TIME_DRIVING + " INTEGER,"	
			
			+TIPO_VIAGGIO + " INTEGER,"	
			+TIPO_SPESA + " INTEGER,"	
			+VARIE + " VARCHAR"	
			+");";
	/**
	 * Index on mezzoId, the filter used by almost every query in this class.
	 */
	public static final String DATABASE_CREA_IDX1 = "create index "+NOME_TAB+"_IDX1 ON "
			+NOME_TAB+" ("
				+MEZZOID+");";

	/**
	 * Composite index on mezzoId and odo, matching the queries that filter one vehicle and then
	 * compare or order by odometer, such as the min/max odo lookups.
	 */
	public static final String DATABASE_CREA_IDX2 = "create index "+NOME_TAB+"_IDX2 ON "
			+NOME_TAB+" ("
			+MEZZOID+","
			+ODO
			+");";

	
	/**
	 * Projection used by most queries. riempiDb reads columns by position, so this order is a
	 * contract: tabId 0, mezzoId 1, odo 2, importo 3, quantita 4, parziale 5, spedito 6, tipoRif
	 * 7, dataRif 8 and so on up to varie 28. getArrayConsumo also reads dataRif directly at index
	 * 8. A new column has to be appended here and read at its new index in riempiDb.
	 */
	public static String[] LISTA_CAMPI = 
			{TABID,MEZZOID,ODO,IMPORTO,QUANTITA,PARZIALE,SPEDITO,TIPORIF,DATARIF,LATITUDINE,LONGITUDINE,ICONA,INDIRIZZO,NOTE,MARCA,
			INDIRIZZO_STATION,VIAGGIO,
			
			CREATED_AT,MODIFIED_AT,WEATHER_TEMPERATURE,MEAN_TEMPERATURE,WEATHER_CONDITIONS,WEATHER_HUMIDITY,WEATHER_FEELS_LIKE,
			NUM_STEPS,TIME_DRIVING,TIPO_VIAGGIO,TIPO_SPESA,VARIE};
	/**
	 * Text date parser used by decodeJson before it falls back to epoch numbers. It uses the
	 * default locale and time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared calendar. decodeJson uses it to convert dates, and getViaggio reuses it to build its
	 * ten-year maintenance window, so both overwrite its time.
	 */
	private Calendar cal  = Calendar.getInstance(Locale.getDefault());
	/**
	 * Taken from the DBAdapter singleton by both constructors. Methods use it directly and never
	 * close it.
	 */
	private SQLiteDatabase db = null;
	private boolean logga = false;
	
	//costruttori
	public SqlRif(){
		db = DBAdapter.getInstance().getDb();
	};
	/**
	 * Same as the no-argument constructor, but also stores the logga flag.
	 */
	public SqlRif(boolean logga){
		db = DBAdapter.getInstance().getDb();
		this.logga = logga;
	}
	

	/**
	 * Saves a DbRif and returns its tabId, creating a random UUID when it has none. A tipoRif 501
	 * entry without an id first looks for an existing row of the same vehicle whose marca is its
	 * day. When one is found, a second save on that day reuses that row's id and becomes an
	 * update.
	 */
	public String registraRifornimento(DbRif rif) {
		
		// values is filled from rif before the 501 lookup. Later changes to rif therefore reach
		// the row only through the explicit puts below: tabId, created_at and modified_at.
		ContentValues values = new ContentValues();
		values = riempiDati(rif, values);
		
		//cerco eventuale diario del mezzo in quella data e se lo trovo uso lo stesso tabId
		if(rif.getTipoRif()==501 && rif.getTabId() == null){
			// The day is formatted as yyyyMMdd in the default time zone. Locale.US keeps the
			// digits ASCII, so the key matches the one cercaOdoInDataDiario builds the same way.
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd",Locale.US);
			Calendar cal  = Calendar.getInstance(Locale.getDefault());
			cal.setTimeInMillis(rif.getDataRif());
			String data = s.format(cal.getTime());
			rif.setMarca(data);
			String tabId = cercaDiarioInData(rif.getMezzoId(), data);
			if(tabId!=null) rif.setTabId(tabId); 
		} 
		
		// New row. The timestamps are put explicitly, because riempiDati skips zero timestamps and
		// rif's own timestamps were set only after values was filled.
		if(rif.getTabId()==null){
			rif.setTabId(UUID.randomUUID().toString());
			rif.setCreatedAt(persistDate(new Date()));
			rif.setModifiedAt(persistDate(new Date()));
			
			values.put(TABID,rif.getTabId());
			values.put(CREATED_AT,persistDate(new Date()));
			values.put(MODIFIED_AT,persistDate(new Date()));
			
			db.insert(NOME_TAB, null, values);
		} else {
			// Existing id, whether passed in or found by the day lookup: update by tabId, and
			// insert under the same id when no row matched. This keeps a caller-supplied id even
			// for a row that does not exist yet.
			long riga=db.update(NOME_TAB,values,TABID+"=?",new String[]{rif.getTabId()});
			if(riga==0) {
				values.put(TABID,rif.getTabId());
				riga = db.insert(NOME_TAB, null, values);
			}

		}
		return rif.getTabId();
	}
	
	
	/**
	 * Writes a DbRif restored from a saved copy, keeping its own tabId and timestamps: update by
	 * tabId, insert when nothing matched. Returns true when a row was changed or inserted;
	 * db.insert reports failure as -1, which also gives false.
	 */
	public boolean registraRifDaSave(DbRif rif) {
		
		ContentValues values = new ContentValues();
		values = riempiDati(rif, values);
		// Timestamps are put unconditionally here, so zero values from the copy overwrite the
		// stored ones, unlike in riempiDati.
		values.put(CREATED_AT,rif.getCreatedAt());
		values.put(MODIFIED_AT,rif.getModifiedAt());
		values.put(TABID,rif.getTabId());
		
		long riga=db.update(NOME_TAB,values,TABID+"=?",new String[]{rif.getTabId()});
		if(riga==0) riga = db.insert(NOME_TAB, null, values);
		

		return riga>0;
	}
	

	
	/**
	 * Maps every column except tabId from rif into values and returns the same ContentValues. It
	 * also changes rif: a null, "null", comma-containing or *MANUAL-prefixed place id is replaced
	 * by an empty string before packing, so the caller's object is modified too.
	 */
	private ContentValues riempiDati(DbRif rif,ContentValues values) {
		values.put(DATARIF,rif.getDataRif());
		
		values.put(MEZZOID,rif.getMezzoId());
		values.put(ODO,rif.getOdo());
		values.put(IMPORTO,rif.getPrezzo());
		values.put(QUANTITA,rif.getQuantita());
		values.put(PARZIALE,rif.getParziale());
		values.put(SPEDITO,rif.getSpedito());
		values.put(TIPORIF,rif.getTipoRif());
		values.put(LATITUDINE,rif.getLatitudine());
		values.put(LONGITUDINE,rif.getLongitudine());
		if (rif.getPlaceId() == null || rif.getPlaceId().equals("null")) rif.setPlaceId("");
		// A comma inside the place id would split into extra fields when riempiDb, decodeJson or
		// getArrayConsumo read icona back by position.
		if (rif.getPlaceId().contains(",") || rif.getPlaceId().startsWith("*MANUAL")) rif.setPlaceId("");
		// The card id is stored with a cardNo: prefix. getTutteLeSpeseCarte and
		// getTuttiMovimentiCarta find a card's rows with LIKE on that prefix, and the readers
		// strip it again.
		String fuelCardId = "";
		if ( rif.getFuelCardId() !=null && !rif.getFuelCardId().equals("")) {
			fuelCardId = "cardNo:"+rif.getFuelCardId();
		}
		// icona packs icon, category, place id and card into one comma-separated string. Example:
		// icon "pump", category 3, no place and card "k7" give "pump,3,,cardNo:k7", which riempiDb
		// splits back into the same fields. A null icon is written as the text "null" by %s.
		values.put(ICONA,String.format(Locale.getDefault(),"%s,%d,%s,%s",rif.getIcona(),rif.getCategoria(),rif.getPlaceId(),fuelCardId));
		values.put(INDIRIZZO,rif.getIndirizzo());
		values.put(NOTE,rif.getNote());
		values.put(MARCA,rif.getMarca());
		values.put(VIAGGIO,rif.getViaggio());

		values.put(INDIRIZZO_STATION,rif.getIndirizzoStation());
		// Zero means unset. On update the stored timestamps are kept; on insert the callers supply
		// them through explicit puts.
		if(rif.getModifiedAt()!=0) values.put(MODIFIED_AT,rif.getModifiedAt());
		if(rif.getCreatedAt()!=0) values.put(CREATED_AT,rif.getCreatedAt());
		values.put(WEATHER_TEMPERATURE,rif.getWeatherTemperature());
		values.put(MEAN_TEMPERATURE,rif.getMeanTemperature());
		System.out.println("tctctc regi "+rif.getMeanTemperature());
		values.put(WEATHER_CONDITIONS,rif.getWeatherConditions());
		values.put(WEATHER_HUMIDITY,rif.getWeatherHumidity());
		values.put(WEATHER_FEELS_LIKE,rif.getWeatherFeelsLike());
		values.put(NUM_STEPS,rif.getNumSteps());
		values.put(TIME_DRIVING,rif.getTimeDriving());
		values.put(TIPO_VIAGGIO,rif.getTipoViaggio());
		values.put(TIPO_SPESA,rif.getTipoSpesa());
		values.put(VARIE,rif.getVarie());
		return values;
	}
	
	/**
	 * Returns the row with this tabId as mapped by riempiDb, or a new DbRif when no row matches,
	 * so callers never receive null.
	 */
	public DbRif getRif(String tabId){
		DbRif rif= new DbRif();
		Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, TABID+ "=?", new String[]{tabId},
	            null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			rif = riempiDb(cursor);
 	    }
		if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
		return rif;
	}
	/**
	 * Builds a TappaViaggio for one row through riempiTappa with no partial distance and a zero
	 * price per km. The stage therefore carries no km cost, except a fixed per-km price on a
	 * tipoRif 101 row that has a varie distance. An unknown id returns an empty TappaViaggio.
	 */
	public TappaViaggio getTappaViaggio(DbMezzo mezzo,String tabId){
		TappaViaggio tappa= new TappaViaggio();
		Cursor cursor = db.query(false, NOME_TAB, LISTA_CAMPI, TABID+ "=?", new String[]{tabId},
	            null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			tappa = riempiTappa(mezzo,riempiDb(cursor),0,0d);
 	    }
		if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
		return tappa;
	}
	
	/**
	 * Updates the newest row of the vehicle with tipoRif below 10 whose date is not in the future.
	 * With sosta true it adds one to num_steps and adds the minutes since that row's modified_at
	 * to time_driving. In both cases modified_at becomes now, which is where the next call
	 * measures from.
	 */
	public void aggiornaSosta(String mezzoId,boolean sosta){
		
		// tipoRif<10 together with dataRif<=now picks the latest real entry and ignores rows dated
		// ahead.
		String where="mezzoId=? and tipoRif<10 and dataRif<=?";
		String[] wherearg = new String[]{mezzoId,System.currentTimeMillis()+""};
		
		DbRif rif = new DbRif();
		Cursor c = db.query(false, NOME_TAB, LISTA_CAMPI, where,wherearg,null, null, "dataRif desc", "1");
		if(c!=null && c.moveToFirst()){
			rif = riempiDb(c);
		}
		if (c != null && !c.isClosed()) {
            c.close();
        }

		ContentValues values= new ContentValues();
		

		if(sosta){
			int nstep = rif.getNumSteps() + 1;
			int dtime =1;
			// Minutes since the last touch, rounded, at least 1, and 30 when more than a day has
			// passed. Example: 150000 ms gives round(2.5) = 3; 60000 ms stays at 1 because the
			// threshold is 60001; 90000000 ms gives 30.
			long tdiff =  (System.currentTimeMillis()-rif.getModifiedAt());	
			
			if(tdiff>=60001) {
				dtime = (int)Math.round(tdiff/60000d);
				if(tdiff>86400000) dtime=30;
				
			}
			values.put(MODIFIED_AT, System.currentTimeMillis());
			values.put(NUM_STEPS, nstep);	
			values.put(TIME_DRIVING, rif.getTimeDriving() + dtime);
		} else {
			values.put(MODIFIED_AT, System.currentTimeMillis());
		}
		
		db.update(NOME_TAB, values, TABID +"=?", new String[]{rif.getTabId()});	
		
	}

	/**
	 * Returns the position of the newest row of the given trip, matched on the viaggio column, but
	 * only when its spedito equals tipoSalto. Otherwise, and when the trip has no rows, it returns
	 * (0,0), which is the not-found value. It takes its handle from the same DBAdapter call the
	 * constructors use.
	 */
	public LatLng cercaUltimaSosta(String viaggio, int tipoSalto){
		LatLng pos = new LatLng(0,0);
		SQLiteDatabase db=DBAdapter.getInstance().getDb();
		Cursor cursor = db.query(false, NOME_TAB, new String[]{
		        LATITUDINE,
		        LONGITUDINE,SPEDITO},
				VIAGGIO+"=?",new String[]{viaggio},null,null,DATARIF+" desc","1");
		// Only the single newest row is checked; an older row with the wanted spedito value is not
		// searched for.
		if (cursor != null && cursor.moveToFirst() && cursor.getInt(2)== tipoSalto) {
			pos = new LatLng(cursor.getDouble(0),cursor.getDouble(1));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return pos;
	}
	
	//metodo per cercare riferimento a diario in data
	public String cercaDiarioInData(String mezzoId,String data){
		// Returns the tabId of a row of this vehicle, of any tipoRif, whose marca equals data (the
		// yyyyMMdd day key), or null. With several matches the first one SQLite returns wins,
		// since no order is given.
		String id=null;
		//cerco diario per quel mezzo in quella data
		Cursor cursor = db.query(false, NOME_TAB, new String[]{
		        TABID},
		        MARCA+"=? and "+MEZZOID+"=?",new String[]{data,mezzoId},null,null,null,null);
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
		return id;
	}
	/**
	 * Cursor over the vehicle's rows with tipoRif below 100, newest first unless crescente. The
	 * caller owns the cursor and has to close it; getArrayConsumo does so after its loop.
	 */
	private Cursor getAllRifCurs(String mezzoId,boolean crescente){
		String order = "dataRif desc";
		//se ho chiesto in ordine ascendente ordino altrimenti mantengo quello di default che e' descrescente
		if(crescente) order = "dataRif";
        return db.query(false, NOME_TAB,
        		LISTA_CAMPI,
                MEZZOID+"=? and "+TIPORIF+"<100",new String[]{mezzoId},null, null, order, null);
    }
	
	 /**
	  * Returns every tipoRif 201 row of all vehicles in storage order, mapped by riempiDb.
	  */
	 public ArrayList<DbRif> getAllParcheggi(){
	        ArrayList<DbRif> elenco = new ArrayList<DbRif>();
	        Cursor cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
	        		TIPORIF+"=201",
	                null,null, null, null,null);
	        if (cursor.moveToFirst()) {
	            do {
	                DbRif rif = riempiDb(cursor);
	                
	        		elenco.add(rif);
	        		
	            } while (cursor.moveToNext());
	        }
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
	        
	        return elenco;
	    }
	
	public DbRif getParcheggio(String parcheggioId){
		DbRif rif = new DbRif();
		// The lookup key is the given id followed by "_201". tabId is the primary key, so at most
		// one row matches, and an unknown id returns a new DbRif.
		String[] where={parcheggioId+"_201"};
		Cursor cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
	        		TABID+"=?",where,
	                null,null, null,null);
		
		if (cursor.moveToFirst()) {
            do {
            	rif = riempiDb(cursor);      		
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return rif;
        
	}
	
	
	 /**
	  * Returns the vehicle's rows with tipoRif below 100, newest first unless crescente. A null
	  * mezzoId returns an empty list without querying, because null cannot be bound as a selection
	  * argument.
	  */
	 public ArrayList<DbRif> getAllRif(String mezzoId,boolean crescente){
	        ArrayList<DbRif> elenco = new ArrayList<DbRif>();
	        String order = "dataRif desc";
			//se ho chiesto in ordine ascendente ordino altrimenti mantengo quello di default che e' descrescente
			if(crescente) order = "dataRif";
			if(mezzoId==null) return elenco;
	        Cursor cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
	                MEZZOID+"=? and "+TIPORIF+"<100",new String[]{mezzoId},null, null, order, null);
	        if (cursor.moveToFirst()) {
	            do {
	                DbRif rif = riempiDb(cursor);
	                
	        		elenco.add(rif);
	        		
	            } while (cursor.moveToNext());
	        }
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
	        
	        return elenco;
	    }
	 /**
	  * Builds the list of stations used by the vehicle, or by all vehicles when mezzoId is null or
	  * empty, from rows with tipoRif below 100 and a non-empty marca. Rows with a NULL marca also
	  * fail the SQL comparison. With requireCoords, rows at exactly (0,0) are skipped. Each result
	  * is marked used and the list is sorted by ordinaDistributori.
	  */
	 public ArrayList<Distributore> getAllDistributori(String mezzoId,boolean requireCoords){
	        ArrayList<Distributore> elenco = new ArrayList<>();

	        //calcolo marche ripetute
	        HashMap<String, Integer> marcheRipetute = new HashMap<>();
	        
	        // Stations by key: the lower-case brand, or brand plus address once the brand is known
	        // to repeat.
	        HashMap<String, Distributore> distributori = new HashMap<>();
	        
	        Cursor cursor;
	        if(mezzoId!=null && !mezzoId.equals("")){
	        	cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
		                MEZZOID+"=? and "+TIPORIF+"<100 and marca <> ''",new String[]{mezzoId},null, null, null, null);
	        } else {
	        	cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
		                TIPORIF+"<100 and marca <>''",null,null, null, null, null);
	        }
	        
	        if (cursor.moveToFirst()) {
	            do {
	                DbRif rif = riempiDb(cursor);
	                if(!requireCoords || rif.getLatitudine()!=0 || rif.getLongitudine()!=0){

	                    if (rif.getMarca() != null) {
	                        if (rif.getIndirizzoStation() == null)
	                            rif.setIndirizzoStation("");
	                        String marcaInd = rif.getMarca().toLowerCase();
	                        if (marcheRipetute.containsKey(rif.getMarca().toLowerCase())) {
	                            marcaInd = rif.getMarca().toLowerCase() + " " + rif.getIndirizzoStation().toLowerCase();
	                        }

	                        // Trace: brand "n" at address "A", then "n" at "B". The first row
	                        // creates key "n" without address display. The second finds "n",
	                        // compares "n a" with "n b", marks "n" as repeated, moves the first
	                        // entry to key "n a" with address display on, and adds "n b". A later
	                        // row at "A" builds key "n a", finds it and adds nothing.
	                        if (!distributori.containsKey(marcaInd)) {
	                            Distributore nuovo = new Distributore();
	                            
	                            nuovo.setNome(rif.getMarca());
	                            nuovo.setIndirizzo(rif.getIndirizzoStation());
	                            nuovo.setLatitudine(rif.getLatitudine());
	                            nuovo.setLongitudine(rif.getLongitudine());
	                            if (marcheRipetute.containsKey(rif.getMarca().toLowerCase()))
	                                nuovo.setUsaAncheIndirizzo(true);
	                            else nuovo.setUsaAncheIndirizzo(false);
	                            nuovo.setIdStazione(rif.getPlaceId());
	                            distributori.put(marcaInd, nuovo);
	                        } else {
	                            if (rif.getIndirizzoStation() != null) {
	                                Distributore dis = distributori.get(marcaInd);
	                                String altra = rif.getMarca().toLowerCase() + " " + rif.getIndirizzoStation().toLowerCase();
	                                String prec = dis.getNome().toLowerCase() + " " + dis.getIndirizzo().toLowerCase();

	                                //se l'indirizzo non coincide (es. coop di pero e melzo)
	                                if (!prec.equals(altra)) {
	                                    marcheRipetute.put(marcaInd, 1);
	                                    distributori.remove(marcaInd);
	                                    dis.setUsaAncheIndirizzo(true);
	                                    distributori.put(prec, dis);
	                                    Distributore nuovo = new Distributore();
	                                    nuovo.setNome(rif.getMarca());
	                                    nuovo.setIndirizzo(rif.getIndirizzoStation());
	                                    nuovo.setLatitudine(rif.getLatitudine());
	                                    nuovo.setLongitudine(rif.getLongitudine());
	                                    nuovo.setUsaAncheIndirizzo(true);
	                                    nuovo.setIdStazione(rif.getPlaceId());
	                                    distributori.put(altra, nuovo);
	                                }
	                            }
	                        }
	                    }
	                }
	            } while (cursor.moveToNext());
	        }
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }

	        for (Map.Entry<String, Distributore> entry : distributori.entrySet()) {
	        	String mem = entry.getKey();
	        	Distributore e = entry.getValue();
	        	e.setUtilizzato(true);
        		elenco.add(e);
	        }
	        return ordinaDistributori(elenco);
	 }
	 
	//luogo generico
	public ArrayList<Distributore> getAllLuoghi(String mezzoId,boolean requireCoords){
        // Same grouping as getAllDistributori, but over rows with tipoRif above 99. It uses the
        // indirizzo column as the address and strips the *AUTO* prefix from marca; a marca that is
        // blank after stripping is skipped. Each place is returned marked used, sorted by
        // ordinaDistributori.
        ArrayList<Distributore> elenco = new ArrayList<Distributore>();

        //calcolo marche ripetute
        HashMap<String, Integer> marcheRipetute = new HashMap<String, Integer>();
        
        HashMap<String, Distributore> distributori = new HashMap<String, Distributore>();
        
        Cursor cursor;
        if(mezzoId!=null && !mezzoId.equals("")){
        	cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
	                MEZZOID+"=? and "+TIPORIF+">99 and marca <> ''",new String[]{mezzoId},null, null, null, null);
        } else {
        	cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
	                TIPORIF+">99 and marca <>''",null,null, null, null, null);
        }
        
        if (cursor.moveToFirst()) {
            do {
                DbRif rif = riempiDb(cursor);
            	
            	if(!requireCoords || rif.getLatitudine()!=0 || rif.getLongitudine()!=0) {

        			if (rif.getMarca() != null) {
            			// marca con *AUTO* indica un luogo usato in autostrada
            			if (rif.getMarca().startsWith("*AUTO*")) {
            				// tolgo il prefisso *AUTO*
            				rif.setMarca(rif.getMarca().substring(6));
            			}
        			}

        			// dopo aver tolto il prefisso la marca puo' essere vuota
        			if (rif.getMarca() != null && !rif.getMarca().trim().equals("")) {
            			// A null address becomes empty, so the brand-plus-address key can be built
            			// without a null check.
            			if (rif.getIndirizzo() == null)
            				rif.setIndirizzo("");
            			String marcaInd = rif.getMarca().toLowerCase();
            			if (marcheRipetute.containsKey(rif.getMarca().toLowerCase())) {
            				marcaInd = rif.getMarca().toLowerCase() + " " + rif.getIndirizzo().toLowerCase();
            			}

            			if (!distributori.containsKey(marcaInd)) {
            				Distributore nuovo = new Distributore();
            				nuovo.setNome(rif.getMarca());
            				nuovo.setIndirizzo(rif.getIndirizzo());
            				nuovo.setLatitudine(rif.getLatitudine());
            				nuovo.setLongitudine(rif.getLongitudine());
            				if (marcheRipetute.containsKey(rif.getMarca().toLowerCase()))
            					nuovo.setUsaAncheIndirizzo(true);
            				else
            					nuovo.setUsaAncheIndirizzo(false);
            				nuovo.setIdStazione(rif.getPlaceId());
            				distributori.put(marcaInd, nuovo);
            			} else {
            				if (rif.getIndirizzo() != null) {
            					Distributore dis = distributori.get(marcaInd);
            					String altra = rif.getMarca().toLowerCase() + " " + rif.getIndirizzo().toLowerCase();
            					String prec = dis.getNome().toLowerCase() + " " + dis.getIndirizzo().toLowerCase();

            					// se l'indirizzo non coincide (es. coop di pero
            					// e melzo)
            					if (!prec.equals(altra)) {
            						// Same split as in getAllDistributori: the brand is marked
            						// repeated, the first place moves to its brand-plus-address
            						// key, and the new address gets its own entry, both showing
            						// the address.
            						marcheRipetute.put(marcaInd, 1);
            						distributori.remove(marcaInd);
            						dis.setUsaAncheIndirizzo(true);
            						distributori.put(prec, dis);
            						Distributore nuovo = new Distributore();
            						nuovo.setNome(rif.getMarca());
            						nuovo.setIndirizzo(rif.getIndirizzo());
            						nuovo.setLatitudine(rif.getLatitudine());
            						nuovo.setLongitudine(rif.getLongitudine());
            						nuovo.setUsaAncheIndirizzo(true);
            						nuovo.setIdStazione(rif.getPlaceId());
            						distributori.put(altra, nuovo);
            					}
            				}
            			}
        			}
        		}
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        for (Map.Entry<String, Distributore> entry : distributori.entrySet()) {
        	String mem = entry.getKey();
        	Distributore e = entry.getValue();
        	e.setUtilizzato(true);
    		elenco.add(e);
    		System.out.println("Preso dist "+e.getNome()+" "+e.getIndirizzo());
        }
        return ordinaDistributori(elenco);
 }

	/**
	 * Returns the vehicle's diary rows: with tipoRif null, every row with tipoRif above 500;
	 * otherwise the rows whose tipoRif is in the list. As a side effect it deletes from the table
	 * every tipoRif 501 row whose marca was already met earlier in the chosen order, and leaves it
	 * out of the result. With oldFirst the oldest row of each marca survives, otherwise the
	 * newest.
	 */
	public ArrayList<DbRif> getAllRifDiario(String mezzoId, boolean oldFirst, String[] tipoRif) {
		ArrayList<DbRif> listarif = new ArrayList<>();
		String order;
		String[] args;
		Cursor cursor;
		if (tipoRif == null)
			args = null;
		else {
			// The IN list is bound first and mezzoId last, matching the order of the placeholders
			// in the where clause. Example: {"501","502"} gives {"501","502",mezzoId}.
			args = new String[tipoRif.length + 1];
			for (int i = 0; i < tipoRif.length; i++)
				args[i] = tipoRif[i];
			args[tipoRif.length] = mezzoId;
		}
		if (!oldFirst)
			order = "dataRif desc";
		else
			order = "dataRif";
		HashMap<String,String> markaTrovata = new HashMap<>(20);
		ArrayList<String> markaDaRimuovere = new ArrayList<>(20);
		HashMap<String, String> markaRimossa = new HashMap<>(20);
		boolean markaPresente = false;
		if (tipoRif == null)
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and tipoRif>500", new String[] { mezzoId },
					null, null, order, null);
		else
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "tipoRif IN (" + DBAdapter.makePlaceholders(tipoRif.length) + ")"
					+ " and mezzoId=?", args, null, null, order, null);
		if (cursor.moveToFirst()) {
			do {
				DbRif tempDB = riempiDb(cursor);
				if (tempDB.getTipoRif() == 501) {
					// markaTrovata remembers each 501 marca. A repeat is queued for deletion,
					// while the first one met stays.
					if (markaTrovata.containsKey(tempDB.getMarca())) {
						markaDaRimuovere.add(tempDB.getTabId());
						markaPresente = true;
					}
					markaTrovata.put(tempDB.getMarca(), tempDB.getTabId());
				}
				listarif.add(tempDB);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Deletion runs after the cursor is closed. The list is then rebuilt in its original order
		// without the deleted ids.
		if (markaPresente) {
			// rimuove i record in markaDaRimuovere
			for (String idRimuovereStr : markaDaRimuovere) {
				deleteRif(idRimuovereStr);
				markaRimossa.put(idRimuovereStr, "");
			}
			ArrayList<DbRif> tempList = new ArrayList<>(20);
			for (DbRif tempRif : listarif) {
				if (markaRimossa.containsKey(tempRif.getTabId()))
					continue;
				tempList.add(tempRif);
			}
			listarif.clear();
			listarif.addAll(tempList);
		}
		return listarif;
	}

	/**
	 * Every row of the vehicle regardless of tipoRif, oldest first when oldFirst, newest first
	 * otherwise.
	 */
	public ArrayList<DbRif> getAllRifAll(String mezzoId, @SuppressWarnings("SameParameterValue") boolean oldFirst) {
		ArrayList<DbRif> listarif = new ArrayList<>();
		String order;
		if (!oldFirst)
			order = "dataRif desc";
		else
			order = "dataRif";
		Cursor cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=?", new String[] { mezzoId }, null, null, order, null);
		if (cursor.moveToFirst()) {
			do {
				listarif.add(riempiDb(cursor));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return listarif;
	}

	/**
	 * Returns three odometer bounds for a value entered at dataIn, among the vehicle's rows with
	 * tipoRif below 100 other than idCorrente. [0] is the highest odo dated before, [1] the lowest
	 * positive odo dated after (99999999 when there is none), and [2] the odo of the newest row
	 * dated before, read only when [0] is positive. Example: before the date, odo 1300 and then a
	 * newer 1200; after it, 1500 and 1800. The result is {1300, 1500, 1200}. A null mezzoid
	 * returns zeros.
	 */
	public int[] cercaOdoInData(String mezzoid, Date dataIn, String idCorrente) {
		int[] odo = new int[3];
		int odoIniziale = 0;
		int odoFinale;
		int odoPrecedente = 0;
		int iLocal;
		long numquery;
		Cursor cursor;

		// A null idCorrente becomes "", so the tabId<>? filter stays bindable and excludes no row
		// that has a non-empty id.
		String idAttuale = "";
		if (idCorrente != null)
			idAttuale = idCorrente;
		Calendar dataCalendar = Calendar.getInstance(Locale.getDefault());
		dataCalendar.setTime(dataIn);
		long dataEpoca = dataCalendar.getTimeInMillis();

		if (mezzoid == null) {
			odo[0] = 0;
			odo[1] = 0;
			odo[2] = 0;
			return odo;
		}
		// cerca l'odometro massimo prima della data inserita
		cursor = db.query(false, "tabRif", new String[] { String.format(Locale.getDefault(), "max(%s)", "odo") },
				"mezzoId=? and dataRif<? and tipoRif <100 and tabId<> ?", new String[] { mezzoid, dataEpoca + "", idAttuale }, null, null, null, null);
		// An aggregate over no rows returns one NULL row, which getInt reads as 0 here, so
		// odoIniziale is 0 when nothing is dated earlier.
		if (cursor.moveToFirst()) {
			do {
				iLocal = cursor.getInt(0);
				odoIniziale = iLocal;

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// cerca l'odometro minimo dopo la data inserita
		cursor = db.query(false, "tabRif", new String[] { String.format(Locale.getDefault(), "min(%s)", "odo") },
				"mezzoId=? and dataRif>? and tipoRif <100 and odo >0 and tabId<> ?", new String[] { mezzoid, dataEpoca + "", idAttuale }, null, null, null, null);
		// 99999999 means no upper bound. The check after the query also maps the 0 read from a
		// NULL min back to this value.
		odoFinale = 99999999;
		if (cursor.moveToFirst()) {
			do {
				iLocal = cursor.getInt(0);
				odoFinale = iLocal;
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (odoFinale == 0)
			odoFinale = 99999999;

		// The newest earlier row is fetched separately, because the highest earlier odo need not
		// belong to the most recent row.
		if (odoIniziale > 0) {
			cursor = db.query(false, "tabRif", new String[] { "odo" },
					"mezzoId=? and dataRif<? and tipoRif <100 and tabId<> ?",
					new String[] { mezzoid, dataEpoca + "", idAttuale }, null, null, "dataRif desc", "1");
			if (cursor.moveToFirst()) {
				do {
					numquery = cursor.getInt(0);
					odoPrecedente = (int) numquery;
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			System.out.println("Odo precedente = " + Integer.toString(odoPrecedente));
		}

		odo[0] = odoIniziale;
		odo[1] = odoFinale;
		odo[2] = odoPrecedente;
		return odo;
	}

	/**
	 * Returns {lower, upper} like cercaOdoInData, but for diary entries. Rows with a NULL marca
	 * also drop out, because marca<>? is never true for NULL in SQL. The upper bound is 99999999
	 * when no later row has a positive odo.
	 */
	public int[] cercaOdoInDataDiario(String mezzoid, Date dataIn, String idCorrente) {
		// considera solo i tipi <10 e 501, escludendo il record corrente e quelli con marca uguale alla data (yyyyMMdd)

		int odoIniziale = 0;
		int odoFinale;
		int iLocal;
		Cursor cursor;

		String idAttuale;
		if (idCorrente == null)
			idAttuale = "";
		else
			idAttuale = idCorrente;
		Calendar dataCalendar = Calendar.getInstance(Locale.getDefault());
		String datanoepoca;
		dataCalendar.setTime(dataIn);
		long dataEpoca = dataCalendar.getTimeInMillis();
		// Locale.US yyyyMMdd matches the day key that registraRifornimento builds for 501 rows.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		datanoepoca = dateFormat.format(dataCalendar.getTime());

		// cerca l'odometro massimo prima della data inserita
		cursor = db.query(false, "tabRif", new String[] { String.format(Locale.getDefault(), "max(%s)", "odo") },
				"mezzoId=? and dataRif<? and (tipoRif <10 or tipoRif=501) and marca <>? and tabId <>?",
				new String[] { mezzoid, dataEpoca + "", datanoepoca, idAttuale }, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				iLocal = cursor.getInt(0);
				odoIniziale = iLocal;

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		odoFinale = 99999999;
		cursor = db.query(false, "tabRif", new String[] { String.format(Locale.getDefault(), "min(%s)", "odo") },
				"mezzoId=? and dataRif>? and (tipoRif <10 or tipoRif=501) and odo >0 and marca <>? and tabId <>?",
				new String[] { mezzoid, dataEpoca + "", datanoepoca, idAttuale }, null, null, null,
				null);

		if (cursor.moveToFirst()) {
			do {
				iLocal = cursor.getInt(0);
				odoFinale = iLocal;
			} while (cursor.moveToNext());
		}
		System.out.println("Con id corrente " + idAttuale + " minimo " + Integer.toString(odoIniziale) + " massimo " + Integer.toString(odoFinale));

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (odoFinale == 0)
			odoFinale = 99999999;
		int[] odo = new int[2];
		odo[0] = odoIniziale;
		odo[1] = odoFinale;
		return odo;
	}

	/**
	 * Returns {lower, upper} odometer bounds for an entry at dataIn using all rows with tipoRif
	 * below 204, so trip rows count as well as refuels. idCorrente is excluded, and the upper
	 * bound defaults to 99999999.
	 */
	public int[] cercaOdoInDataViaggi(String mezzoid, Date dataIn, String idCorrente) {

		int odoIniziale = 0;
		int odoFinale;
		int iLocal;
		Cursor cursor;

		String idAttuale;
		if (idCorrente == null)
			idAttuale = "";
		else
			idAttuale = idCorrente;
		Calendar dataCalendar = Calendar.getInstance(Locale.getDefault());
		dataCalendar.setTime(dataIn);
		long dataEpoca = dataCalendar.getTimeInMillis();

		// cerca l'odometro massimo prima della data inserita
		cursor = db.query(false, "tabRif", new String[] { String.format(Locale.getDefault(), "max(%s)", "odo") },
				"mezzoId=? and dataRif<? and tipoRif <204 and tabId<> ?",
				new String[] { mezzoid, dataEpoca + "", idAttuale }, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				iLocal = cursor.getInt(0);
				odoIniziale = iLocal;

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		odoFinale = 99999999;
		cursor = db.query(false, "tabRif", new String[] { String.format(Locale.getDefault(), "min(%s)", "odo") },
				"mezzoId=? and dataRif>? and tipoRif <204 and odo >0 and tabId<> ?",
				new String[] { mezzoid, dataEpoca + "", idAttuale }, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				iLocal = cursor.getInt(0);
				odoFinale = iLocal;
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (odoFinale == 0)
			odoFinale = 99999999;
		int[] odo = new int[2];
		odo[0] = odoIniziale;
		odo[1] = odoFinale;
		return odo;
	}

	/**
	 * Counts rows with tipoRif below 100 that repeat the previous row, in vehicle-then-date order,
	 * on vehicle, type, partial flag, date, odo, amount and quantity; amounts are compared
	 * exactly. When flagRimuovere is set it deletes the earlier row of each pair. Three identical
	 * rows count as 2 and, when deleting, leave only the last one.
	 */
	public int removeDuplicates(String mezzoId, boolean flagRimuovere) {
		// conta i record uguali inseriti due volte e, se richiesto, li cancella

		int contarecord = 0;
		boolean rifuguale;
		Cursor cursor;
		DbRif rifOld = new DbRif();
		if (mezzoId == null)
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "tipoRif<100", null, null, null, "mezzoId asc, dataRif asc", null);
		else
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and tipoRif<100",
					new String[] { mezzoId }, null, null, "mezzoId asc, dataRif asc", null);

		if (cursor.moveToFirst()) {
			do {
				DbRif rifNew = riempiDb(cursor);
				rifuguale = false;
				if (rifOld != null)
					if (rifNew.getMezzoId().equals(rifOld.getMezzoId()))
						if (rifNew.getTipoRif() == rifOld.getTipoRif())
							if (rifNew.getParziale() == rifOld.getParziale())
								if (rifNew.getDataRif().equals(rifOld.getDataRif()))
									if (rifNew.getOdo() == rifOld.getOdo())
										if (rifNew.getParziale() == rifOld.getParziale())
											if (rifNew.getPrezzo() == rifOld.getPrezzo())
												if (rifNew.getQuantita() == rifOld.getQuantita())
													rifuguale = true;
				if (rifuguale) {
					contarecord++;
					if (flagRimuovere)
						deleteRif(rifOld.getTabId());
				}
				// The current row becomes the comparison base, so each row is compared only with
				// its immediate predecessor.
				rifOld = riempiDb(cursor);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return contarecord;
	}

	/**
	 * Returns a newline-separated report of suspect rows with tipoRif below 100, or an empty
	 * string. A first pass sums quantity and amount per vehicle and tipoRif over rows with a
	 * nonzero amount. A second pass flags rows whose unit price strays more than 30% (as a ratio)
	 * from that average, and rows whose odo does not rise over the previous row of the same
	 * vehicle. Each vehicle's name is written once, before its first message.
	 */
	public String checkData(String idmezzoInput) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		double incidenza, diff;
		String errorestr = "";
		boolean prezzoconferma;
		Cursor cursor;
		String nomemezzo, nomemezzocorrente = "", nomemezzoscritto = "", idmezzoOld;
		int tipoRif;
		Double totlitri;
		Context contextView = DBAdapter.getInstance().getContext();
		ArrayList<DbRif> arListRif = new ArrayList<>();
		ArrayList<DbRif> arListRif2 = new ArrayList<>(10);
		SqlMezzo sqlm = new SqlMezzo();
		ArrayList<DbMezzo> arListMezzi = sqlm.getAllMezzi(false, false);
		// Vehicle lookup by tabId for names. A mezzoId missing from it is reported as "unknown"
		// and skips the odometer check.
		Hashtable<String, DbMezzo> arListhtMezzi = new Hashtable<>(arListMezzi.size());
		Hashtable<String,Double> arListmezzidatefiltro = new Hashtable<>(arListMezzi.size());
		Hashtable<String,Double> arListLitri = new Hashtable<>(arListMezzi.size());
		Hashtable<String,Double> arListLitriEuro = new Hashtable<>(arListMezzi.size());
		for (DbMezzo tempiv : arListMezzi) {
			arListhtMezzi.put(tempiv.getTabId(), tempiv);
			arListmezzidatefiltro.put(tempiv.getTabId(), 0.0);
		}

		DbRif rifLetto = new DbRif();
		if (idmezzoInput == null) {
			cursor = db
					.query(false, "tabRif", LISTA_CAMPI, "tipoRif<100", null, null, null,
							"mezzoId asc, dataRif asc, odo asc", null);
		} else {
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and tipoRif<100",
					new String[]{idmezzoInput}, null, null, "mezzoId asc, dataRif asc, odo asc", null);
		}
		if (cursor.moveToFirst()) {
			do {

				rifLetto = riempiDb(cursor);
				arListRif.add(rifLetto);

				// somma quantita e prezzi per mezzo e tipo di rifornimento
				if (rifLetto.getPrezzo() != 0) {
					tipoRif = rifLetto.getTipoRif();
					// Totals are keyed by vehicle and type, such as "<mezzoId>_1", so two fuel
					// types of one vehicle get separate average prices.
					idmezzoOld = rifLetto.getMezzoId() + "_" + tipoRif;

					if (arListLitri.containsKey(idmezzoOld)) {
						totlitri = arListLitri.get(idmezzoOld) + rifLetto.getQuantita();
					} else
						totlitri = rifLetto.getQuantita();
					arListLitri.put(idmezzoOld, totlitri);
					if (arListLitriEuro.containsKey(idmezzoOld)) {
						totlitri = arListLitriEuro.get(idmezzoOld) + rifLetto.getPrezzo();
					} else
						totlitri = rifLetto.getPrezzo();
					arListLitriEuro.put(idmezzoOld, totlitri);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		DbRif rifOld = null;

		for (DbRif tempRif : arListRif) {
			rifLetto = tempRif;

			tipoRif = rifLetto.getTipoRif();
			prezzoconferma = false;
			idmezzoOld = rifLetto.getMezzoId() + "_" + tipoRif;
			diff = 0;
			diff = 0;
			nomemezzo = "unknown";
			if (arListLitri.containsKey(idmezzoOld) && arListLitriEuro.containsKey(idmezzoOld)) {
				prezzoconferma = true;
				if (rifOld == null || !rifLetto.getMezzoId().equals(rifOld.getMezzoId())) {
					if (arListhtMezzi.containsKey(rifLetto.getMezzoId()))
						nomemezzocorrente = arListhtMezzi.get(rifLetto.getMezzoId()).getNome();
					else
						nomemezzocorrente = "unknown";
				}
				// prezzo medio per unita rispetto al prezzo unitario del record
				diff = arListLitriEuro.get(idmezzoOld) / arListLitri.get(idmezzoOld);

				// incidenza becomes the smaller unit price divided by the larger, so it lies
				// between 0 and 1. Example: average 180/100 = 1.80 and a row at 50/40 = 1.25 give
				// 0.69, which is flagged; a row at 1.50 gives 0.83 and is not. A zero-amount row
				// in a group that has sums gives 0 and is reported with price = 0.
				incidenza = rifLetto.getPrezzo() / rifLetto.getQuantita();

				if (diff > incidenza)
					incidenza = incidenza / diff;
				else
					incidenza = diff / incidenza;
			} else
				incidenza = 1.0;

			if ((incidenza < 0.7) && (prezzoconferma)) {
				if (!errorestr.equals(""))
					errorestr = errorestr + "\n";

				if (!nomemezzoscritto.equals(nomemezzocorrente)) {
					if (!errorestr.equals(""))
						errorestr = errorestr + "\n";
					errorestr = errorestr + nomemezzocorrente + "\n";
					nomemezzoscritto = nomemezzocorrente;
				}
				calendar.setTimeInMillis(rifLetto.getDataRif());
				String dataformattata, lblPrezzo;
				lblPrezzo = contextView.getString(R.string.price).toLowerCase();

				dataformattata = DateUtils.formatDateTime(contextView, calendar.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
								| DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_MONTH);

				// A zero unit price prints its value; any other outlier prints the ±30% wording.
				if ((rifLetto.getPrezzo() / rifLetto.getQuantita()) == 0)
					errorestr = errorestr
							+ dataformattata
							+ " "
							+ contextView.getString(R.string.check_dato,
							lblPrezzo + " = " + (rifLetto.getPrezzo() / rifLetto.getQuantita()));
				else
					errorestr = errorestr
							+ dataformattata
							+ " "
							+ contextView.getString(R.string.check_dato,
							lblPrezzo + String.format(Locale.getDefault(), " \u00b1 %d%%", 30));
			}

			if (rifOld != null) {
				if (rifLetto.getMezzoId().equals(rifOld.getMezzoId())) {

					if (!nomemezzocorrente.equals("unknown")) {

						// Odometer check. An odo at or below the previous row's is reported,
						// unless both rows share the same odo with different tipoRif, which lets
						// two fuel types filled at the same reading pass.
						if ((rifLetto.getOdo() <= rifOld.getOdo())) {
							if ((rifLetto.getOdo() != rifOld.getOdo()) || (rifLetto.getTipoRif() == rifOld.getTipoRif())) {
								if (!errorestr.equals(""))
									errorestr = errorestr + "\n";
								if (!nomemezzoscritto.equals(nomemezzocorrente)) {
									if (!errorestr.equals(""))
										errorestr = errorestr + "\n";
									errorestr = errorestr + nomemezzocorrente + "\n";
									nomemezzoscritto = nomemezzocorrente;
								}
								calendar.setTimeInMillis(rifLetto.getDataRif());
								String dataformattata;

								dataformattata = DateUtils.formatDateTime(contextView, calendar.getTimeInMillis(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
												| DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_MONTH);
								errorestr = errorestr
										+ dataformattata
										+ " "
										+ contextView.getString(R.string.errore_dato, contextView.getString(R.string.odo));
							}
						}
					}
				} else {
					// First row of another vehicle: only its name is picked up, since there is no
					// previous row to compare with.
					nomemezzo = "unknown";
					if (arListhtMezzi.containsKey(rifLetto.getMezzoId()))
						nomemezzo = arListhtMezzi.get(rifLetto.getMezzoId()).getNome();
					nomemezzocorrente = nomemezzo;
				}
			}

			rifOld = rifLetto;
		}

		return errorestr;
	}

	/**
	 * Estimates missed refuels from the vehicle's tipoRif 1 rows ordered by odo. The longest
	 * distance between consecutive rows is compared with the mean of the other gaps. When that
	 * longest gap divided by percentuale, rounded, exceeds the mean, a MissingEntry describes the
	 * gap's dates and odos, an average unit price, an expected quantity per refuel and how many
	 * refuels are likely missing. Fewer than six gaps, or no outlier, return the empty
	 * MissingEntry.
	 */
	public MissingEntry saltatoRifornimenti(String mezzoId, double percentuale) {
		MissingEntry ris = new MissingEntry();
		DbRif rifTemp;

		Calendar calendarioLogi = Calendar.getInstance(Locale.getDefault());
		double qt = 0;
		double prezzomax = 0;
		double prezzomin = 0;
		double qtmed = 0;
		int kmmax = 0;
		int kmtemp;
		int kmlast;
		double percmedia;
		int kmtot = 0;
		int odoDa = 0;
		int odoA = 0;
		int odoOld = 0;
		long dataA = 0;
		long dataDa = 0;
		long dataLast = 0;
		double prezzotemp = 0;
		double quantitatemp = 0;
		int ncampi = 0;
		int qtcalc;

		Cursor cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and tipoRif =1", new String[] { mezzoId }, null, null,
				"odo asc, dataRif asc", null);
		if (cursor.moveToFirst()) {
			do {
				rifTemp = riempiDb(cursor);
				// The first row, and any row while odoOld is still 0, only seeds the previous
				// values; gaps start from the second row.
				if (odoOld == 0) {
					odoOld = rifTemp.getOdo();
					dataLast = rifTemp.getDataRif();
					prezzotemp = rifTemp.getPrezzo();
					quantitatemp = rifTemp.getQuantita();
					continue;
				}
				kmlast = rifTemp.getOdo() - odoOld;
				kmtot = kmtot + kmlast;
				// Longest gap so far: remember both ends, plus the unit prices of the row closing
				// it and of the row opening it.
				if (kmlast > kmmax) {
					// il salto piu lungo parte dal rifornimento precedente
					dataA = rifTemp.getDataRif();
					qt = rifTemp.getQuantita();
					prezzomin = rifTemp.getPrezzo() / rifTemp.getQuantita();
					prezzomax = prezzotemp / quantitatemp;
					odoA = rifTemp.getOdo();
					kmmax = kmlast;
					odoDa = odoOld;
					dataDa = dataLast;
				}
				ncampi++;
				qtmed = qtmed + rifTemp.getQuantita();
				prezzotemp = rifTemp.getPrezzo();
				quantitatemp = rifTemp.getQuantita();
				odoOld = rifTemp.getOdo();
				dataLast = rifTemp.getDataRif();
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// ncampi counts gaps, so at least seven rows are needed.
		if (ncampi < 6)
			return ris;
		kmtemp = kmtot - kmmax;
		// kmtemp and ncampi are ints, so this is integer division. Example gaps 500, 520, 480,
		// 510, 490, 1500: kmtot 4000, kmmax 1500, kmtemp 2500, mean 2500/5 = 500. With percentuale
		// 1.5, round(1000) > 500, so a gap is reported; qtcalc = round(1500/500) = 3, meaning two
		// refuels are missing.
		percmedia = kmtemp / (ncampi - 1);
		// Expected quantity per average gap: the other gaps' distance over their fuel gives
		// distance per unit, and the mean gap is divided by that. With 40 per fill over six fills:
		// qtmed 240 - 40 = 200, 2500/200 = 12.5, and 500/12.5 = 40.
		qtmed = percmedia / (kmtemp / (qtmed - qt));
		if (Math.round(kmmax / percentuale) <= percmedia)
			return ris;
		calendarioLogi.setTimeInMillis(dataDa);
		qtcalc = (int) Math.round(kmmax / percmedia);
		calendarioLogi.setTimeInMillis(dataA);
		ris.setDataDa(dataDa);
		ris.setDataA(dataA);
		// The price is the mean of the unit prices of the two rows bounding the gap.
		ris.setPrezzo((prezzomin + prezzomax) / 2);
		ris.setQuantiPersi(qtcalc - 1);
		ris.setQuantita(qtmed);
		ris.setOdoDa(odoDa);
		ris.setOdoA(odoA);
		return ris;
	}

    /**
     * Builds one Viaggio per tipoRif 101 row of the vehicle, reading all its rows by date and then
     * odo. Rows 102 and 103 are applied to the trip whose id equals their viaggio column, and 103
     * also sets the end date. Any other row met while a trip has stages adds its amount as refuel
     * cost to every trip that has no end date yet. Linked tabManutenzione costs are added last,
     * and the list is sorted with the newest start first.
     */
    public ArrayList<Viaggio> getAllViaggi(String idM) {
        DbMezzo dbm = (new SqlMezzo()).getMezzo(idM);

        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        ArrayList<Viaggio> lista = new ArrayList<>();
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        double spesaKmP = 0;
        Viaggio currentViaggio = new Viaggio();
        Cursor c = db.query(false, "tabRif",
                LISTA_CAMPI, "mezzoId=?",
                new String[]{idM}, null,
                null, "dataRif asc, odo asc", null);
        if(c.moveToFirst()) {
            do {
                //scorro tutti i dati del mezzo
                DbRif dbr = riempiDb(c);
                // On a 101 row the viaggio column holds the trip's name, while 102 and 103 rows
                // hold the 101 row's tabId there.
                if(dbr.getTipoRif()==101){
                    Viaggio viaggio = new Viaggio();
                    viaggio.setTipoRif(dbr.getTipoRif());
                    cal.setTimeInMillis(dbr.getDataRif());
                    viaggio.setId(dbr.getTabId());
                    viaggio.setDataStart(cal.getTime());
                    viaggio.setNome(dbr.getViaggio());
                    viaggio.setOdoStart(dbr.getOdo());
                    viaggio.setSpesaAltro(dbr.getPrezzo());
                    viaggio.setSpesaKm(0);
                    viaggio.setSpesaRif(0);
                    viaggio.setNumTappe(1);
                    viaggio.setOdoEnd(dbr.getOdo());
                    viaggio.setTipoViaggio(dbr.getTipoViaggio());
                    viaggio.setVarie(dbr.getVarie());
                    // spedito 1 on the trip row sets viaggioADistanza, after which 103 rows leave
                    // its end odo and km cost alone.
                    if(dbr.getSpedito()==1)viaggio.setViaggioADistanza(1);
                    System.out.println("ABABAB "+viaggio.getNome()+" "+dbr.getRimborsoChilometrico());
                    if(dbr.getRimborsoChilometrico()>0) {
                        viaggio.setConRimborsoKm(1);
                        viaggio.setRimborsoKm(dbr.getRimborsoChilometrico());
                    }
                    // A positive fixed per-km price of the trip wins over the vehicle's last price
                    // per km. spesaKmP is a single running value, so it applies to every stage
                    // read after this row, including stages of a trip started earlier.
                    viaggio.setPrezzoKmFissato(dbr.getImportoChilometrico());
                    spesaKmP = 0;
                    if(viaggio.getPrezzoKmFissato()>0)spesaKmP=viaggio.getPrezzoKmFissato();
                    else spesaKmP = dbm.getUltimoPrezzoAlKm();
                    viaggio.setIndirizzoStart(dbr.getIndirizzo());
                    lista.add(viaggio);
                    currentViaggio = viaggio;
                    continue;
                }
                // A 102 stage extends its own trip: one more stage, the end odo and address, a km
                // cost from the odo span, and its amount added to the other costs.
                if(dbr.getTipoRif()==102) {
                    for(Viaggio viaggio : lista) {
                        if(!viaggio.getId().equals(dbr.getViaggio())) {
                            continue;
                        }
                        viaggio.setNumTappe(viaggio.getNumTappe()+1);
                        viaggio.setOdoEnd(dbr.getOdo());
                        viaggio.setIndirizzoEnd(dbr.getIndirizzo());
                        int odoPercorso = viaggio.getOdoEnd() - viaggio.getOdoStart();
                        if(odoPercorso > 0) viaggio.setSpesaKm(odoPercorso * spesaKmP);
                        viaggio.setSpesaAltro(viaggio.getSpesaAltro() + dbr.getPrezzo());
                        // spedito on a stage opens (1) or closes (2) a driven leg. The opening
                        // time is kept, and the closing adds the elapsed milliseconds to
                        // tempoGuida. Example: open at t and close 45 minutes later, and
                        // tempoGuida grows by 2700000.
                        if(dbr.getSpedito()>0){
                            if(dbr.getSpedito()==1){
                                viaggio.setInizioTratta(dbr.getDataRif());
                            }else{
                                if(dbr.getSpedito()==2){
                                    long totOra = viaggio.getTempoGuida()+(dbr.getDataRif()-viaggio.getInizioTratta());
                                    viaggio.setTempoGuida(totOra);
                                    viaggio.setInizioTratta(0);
                                }
                            }
                            // An opening stage's varie JSON may carry distance and max_speed.
                            // Distances are summed, then divided by 1000 and, for unitaDistanza
                            // other than 0, also by 1.609344; a positive result replaces the km
                            // cost. Example: 12500 in total with unit 0 and rate 0.20 gives 12.5 ×
                            // 0.20 = 2.5. Parse errors are printed and skipped.
                            if(dbr.getVarie()!=null && !dbr.getVarie().equals("") && dbr.getSpedito()==1){
                                try {
                                    JSONObject json = new JSONObject(dbr.getVarie());
                                    if(json.has("distance")){
                                        int km = (int) Math.round(json.getDouble("distance"));
                                        viaggio.setTotaleDistanzaMetri(viaggio.getTotaleDistanzaMetri()+km);
                                    }
                                    double kmflax = 0;
                                    double kmflax2 = 0;
                                    if(dbm.getUnitaDistanza()==0){
                                        kmflax2 = viaggio.getTotaleDistanzaMetri();
                                        kmflax = 1000.0;
                                    }else{
                                        kmflax2 = viaggio.getTotaleDistanzaMetri()/1000.0;
                                        kmflax = 1.609344;
                                    }
                                    kmflax2 /= kmflax;
                                    if(json.has("max_speed")){
                                        double velMax = json.getDouble("max_speed");
                                        if(velMax > viaggio.getVelocitaMassima()){
                                            viaggio.setVelocitaMassima(velMax);
                                        }
                                    }
                                    if(kmflax2>0){
                                        viaggio.setSpesaKm(kmflax2*spesaKmP);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    continue;
                }
                // The arrival closes its trip. For trips without viaggioADistanza the end odo sets
                // the km cost; an open leg is closed into tempoGuida; the row's date, address and
                // amount finish the trip.
                if(dbr.getTipoRif()==103) {
                    cal.setTimeInMillis(dbr.getDataRif());
                    for(Viaggio viaggio : lista) {
                        if(!viaggio.getId().equals(dbr.getViaggio())) {
                            continue;
                        }
                        System.out.println("viavia a km? "+viaggio.getViaggioADistanza());
                        if(viaggio.getViaggioADistanza()==0){
                            viaggio.setOdoEnd(dbr.getOdo());
                            int odoPercorso = viaggio.getOdoEnd() - viaggio.getOdoStart();
                            if(odoPercorso > 0) viaggio.setSpesaKm(odoPercorso * spesaKmP);
                        }
                        if(viaggio.getInizioTratta()>0){
                            long totOra = viaggio.getTempoGuida()+(dbr.getDataRif()-viaggio.getInizioTratta());
                            viaggio.setTempoGuida(totOra);
                            viaggio.setInizioTratta(0);
                        }
                        System.out.println("viavia tempoGuida "+viaggio.getTempoGuida()+" metri "+viaggio.getTotaleDistanzaMetri());
                        viaggio.setDataEnd(cal.getTime());
                        viaggio.setIndirizzoEnd(dbr.getIndirizzo());
                        viaggio.setNumTappe(viaggio.getNumTappe()+1);
                        viaggio.setSpesaAltro(viaggio.getSpesaAltro() + dbr.getPrezzo());
                    }
                    continue;
                }
                // Other rows count only once a trip has been started; currentViaggio is the most
                // recent 101 row.
                if(currentViaggio.getNumTappe()<=0){
                    continue;
                }
                // The row's amount is charged as refuel cost to every trip with no end date yet,
                // so overlapping open trips each receive it.
                for(Viaggio viaggio : lista) {
                    if(viaggio.getDataEnd() != null) {
                        continue;
                    }
                    viaggio.setNumTappe(viaggio.getNumTappe()+1);
                    int odoPercorso = viaggio.getOdoEnd() - viaggio.getOdoStart();
                    if(odoPercorso > 0) viaggio.setSpesaKm(odoPercorso * spesaKmP);
                    viaggio.setSpesaRif(viaggio.getSpesaRif()+dbr.getPrezzo());
                }
            } while (c.moveToNext());
        }
        if(c!=null && !c.isClosed())c.close();
        if(lista.size()>0){
            Cursor c1 = db.query(false,
                    "tabManutenzione", new String[]{"viaggio", "prezzo", "esclusoDaViaggio"},
                    "mezzoId=? and toDo <> 10 and viaggio <> ''", new String[]{idM},
                    null, null, null, null);
            if (c1.moveToFirst()) {
                do {
                    String id = c1.getString(0);
                    double prezzo = c1.getDouble(1);
                    int daViaggio = c1.getInt(2);
                    if(daViaggio!=1)continue;
                    if(prezzo == 0)continue;
                    for (Viaggio viaggio : lista) {
                        if(viaggio!=null && id.equals(viaggio.getId())){
                            viaggio.setSpesaAltro(viaggio.getSpesaAltro()+prezzo);
                        }
                    }
                } while (c1.moveToNext());
            }
            if (c1 != null && !c1.isClosed()) c1.close();
        }
        return ordinaViaggi(lista);
    }

    /**
     * Per-brand distance, fuel and cost from the vehicle's rows with tipoRif below 100, read from
     * the highest odo down. For each row other than tipoRif 2 and other than the newest, the brand
     * (trimmed, spaces removed, lower-case) gets a visit, the distance up to the next newer non-2
     * row, its quantity and amount, and the quantity of that newer row as the fuel for the
     * distance. tipoRif 2 rows only feed the total distance and their own total quantity, which
     * are used at the end to trim each brand's distance.
     */
    public ArrayList<MarcheBenzinaConsumo> getAllConsumiBenzine(DbMezzo dbm){
        HashMap<String, MarcheBenzinaConsumo> hashMap = new HashMap<>(20);

        double litriEffettivi = 0.0;
        int odoEffettivi = 0;
        Cursor c = db.query(false, "tabRif",
                    LISTA_CAMPI, "mezzoId=? and tipoRif<100",
                    new String[]{dbm.getTabId()}, null,
                    null, "odo desc, dataRif desc", null);
        if(c.moveToFirst()){
            double litriPrecedenti = 0.0;
            int odoPrecedente = 0;
            int odoPrecedentePieno = 0;
            do {
                DbRif dbr = riempiDb(c);
                int odoPercorso = 0;
                // odoEffettivi sums the gaps between consecutive rows of any type, so it ends as
                // the highest minus the lowest odo.
                if(!c.isFirst()) {
                    odoEffettivi += odoPrecedente-dbr.getOdo();
                    if(dbr.getTipoRif()!=2 && odoPrecedentePieno>0){
                        odoPercorso = odoPrecedentePieno-dbr.getOdo();
                    }
                }
                if(dbr.getTipoRif()==2) {
                    litriEffettivi += dbr.getQuantita();
                }
                odoPrecedente = dbr.getOdo();
                if(dbr.getTipoRif()!=2) {
                    odoPrecedentePieno = dbr.getOdo();
                }
                if(dbr.getTipoRif()==2)continue;
                // The newest row, when not tipoRif 2, has no newer fill to measure to; its
                // quantity only seeds litriPrecedenti.
                if(c.isFirst()){litriPrecedenti = dbr.getQuantita();continue;}
                String nomeM = dbr.getMarca();
                if(nomeM==null)nomeM="";
                nomeM = nomeM.trim().replaceAll(" ", "").toLowerCase();
                MarcheBenzinaConsumo mbc;
                if(hashMap.containsKey(nomeM)){
                    mbc = hashMap.get(nomeM);
                } else {
                    mbc = new MarcheBenzinaConsumo();
                    mbc.setNomeVero(dbr.getMarca());
                }
                int volte =  mbc.getQuanteVolte();
                volte++;
                mbc.setQuanteVolte(volte);
                volte =  mbc.getChilometri();
                volte += odoPercorso;
                mbc.setChilometri(volte);
                double qta =  mbc.getQuantita();
                qta += dbr.getQuantita();
                mbc.setQuantita(qta);
                double qtaperCalc =  mbc.getQuantitaPerCalcolo();
                // The fuel credited for this distance is the quantity of the newer row read just
                // before.
                qtaperCalc += litriPrecedenti;
                mbc.setQuantitaPerCalcolo(qtaperCalc);
                double prezzo = mbc.getImporto();
                prezzo += dbr.getPrezzo();
                mbc.setImporto(prezzo);
                hashMap.put(nomeM, mbc);
                litriPrecedenti = dbr.getQuantita();
            } while(c.moveToNext());
        }
        if (c != null && !c.isClosed()) c.close();

        ArrayList<MarcheBenzinaConsumo> lista = new ArrayList<>(hashMap.size());
        // Each brand's distance is reduced by distance × (type-2 quantity / total distance).
        // Example: 1000 km with a type-2 total of 500 over 10000 km gives 1000/20 = 50, so 950 is
        // stored. With no type-2 quantity the divisor is infinite and the distance is unchanged.
        for(MarcheBenzinaConsumo mbc: hashMap.values()){
            double odo = mbc.getChilometri();
            double perc = odo / (odoEffettivi / litriEffettivi);
            odo -= perc;
            mbc.setChilometri((int) Math.round(odo));
            lista.add(mbc);
        }
        return ordinaMarche(lista);
    }
    private ArrayList<MarcheBenzinaConsumo> ordinaMarche(ArrayList<MarcheBenzinaConsumo> lista) {
        // Sorted by the brand as first written, case-sensitive.
        Collections.sort(lista, (o1, o2) -> o1.getNomeVero().compareTo(o2.getNomeVero()));
        return lista;
    }

    /**
     * Sorts by name, then by address for equal names, using case-sensitive String.compareTo; names
     * that differ only in case are not grouped together.
     */
    public static ArrayList<Distributore> ordinaDistributori(ArrayList<Distributore> lista) {
        Collections.sort(lista, (o1, o2) -> {
            if(o1.getNome().equals(o2.getNome())) {
                return o1.getIndirizzo().compareTo(o2.getIndirizzo());
            }else {
                return o1.getNome().compareTo(o2.getNome());
            }
        });
        return lista;
    }

    /**
     * Deletes every 102 and 103 row whose viaggio names no existing 101 row. It always returns 0.
     */
    public int eliminaTappeSenzaViaggio() {
        HashMap<String, String> lel = new HashMap<String, String>();
        Cursor c = db.query(false, "tabRif",
                LISTA_CAMPI, "tipoRif=?", new String[]{"101"},
                null,
                null,
                null, null);
        if(c.moveToFirst()){
            do {
                DbRif dbr = riempiDb(c);
                lel.put(dbr.getTabId(), dbr.getViaggio());
            } while (c.moveToNext());
        }
        if(c!=null && !c.isClosed())c.close();

        Cursor c1 = db.query(false, "tabRif",
                LISTA_CAMPI, "tipoRif in (102,103)", null,
                null,
                null,
                null, null);
        if(c1.moveToFirst()){
            do {
                DbRif dbr = riempiDb(c1);
                if(lel.containsKey(dbr.getViaggio())) continue;
                deleteRif(dbr.getTabId());
            } while (c1.moveToNext());
        }
        if(c1!=null && !c1.isClosed())c1.close();
        return 0;
    }

    /**
     * Deletes the trip's stages (rows whose viaggio is the id), lets SqlMezzo remove what it holds
     * for the trip, then deletes the trip row itself. Returns whether that last delete removed a
     * row.
     */
    public boolean eliminaViaggio(String idViaggio) {
        db.delete("tabRif", "viaggio=?",
                new String[] { idViaggio });

        (new SqlMezzo()).eliminaViaggio(idViaggio);

        return db.delete("tabRif", "tabId=?",
                new String[] { idViaggio }) > 0;
    }

    /**
     * Same steps as eliminaViaggio, with the same result.
     */
    public boolean eliminaViaggioDaSave(String idViaggio) {
        db.delete("tabRif", "viaggio=?",
                new String[] { idViaggio });

        (new SqlMezzo()).eliminaViaggio(idViaggio);

        return db.delete("tabRif", "tabId=?",
                new String[] { idViaggio }) > 0;
    }
    /**
     * Returns the newest row of the trip dated strictly before data, including the trip row itself
     * through tabId=?. riempiTappa loads the vehicle and uses a zero price per km. No match gives
     * an empty TappaViaggio.
     */
    public TappaViaggio prendiTappaPrecedente(String idViaggio, long data) {
        TappaViaggio rit = new TappaViaggio();
        Cursor c = db.query(false, "tabRif",
                LISTA_CAMPI, "(viaggio=? or tabId =?) and dataRif<?", new String[]{idViaggio,idViaggio,""+data},
                null, null, "dataRif desc", "1");
        if (c.moveToFirst()) {
            do {
                DbRif dbr = riempiDb(c);
                rit = riempiTappa(null, dbr, 0, 0);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) c.close();
        return rit;
    }
    /**
     * Mirror of prendiTappaPrecedente: the oldest trip row or stage dated strictly after data.
     */
    public TappaViaggio prendiTappaSuccessiva(String idViaggio, long data) {
        TappaViaggio rit = new TappaViaggio();
        Cursor c = db.query(false, "tabRif",
                LISTA_CAMPI, "(viaggio=? or tabId =?) and dataRif>?", new String[]{idViaggio,idViaggio,""+data},
                null, null, "dataRif", "1");
        if (c.moveToFirst()) {
            do {
                DbRif dbr = riempiDb(c);
                rit = riempiTappa(null, dbr, 0, 0);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) c.close();
        return rit;
    }

    /**
     * Newest row whose viaggio is the id. The 101 row itself is not matched, since its viaggio
     * column holds the name. No stage gives a new DbRif.
     */
    public DbRif getUltimaTappa(String idViaggio) {
        DbRif rit = new DbRif();
        Cursor c = db.query(false, "tabRif",
                LISTA_CAMPI, "viaggio=?", new String[]{idViaggio},
                null, null, "dataRif desc", "1");
        if (c.moveToFirst()) {
            do {
                rit = riempiDb(c);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) c.close();
        return rit;
    }


    /**
     * Ricostruisce le tappe di un viaggio con le spese progressive, incluse le manutenzioni collegate
     */

    public ArrayList<TappaViaggio> getViaggio(String mezzoId, String idPieno, boolean mostraEscluso, int tolleranzaManutenzioni) {
        // Reads every row of the vehicle dated at or after the trip row (idPieno), sorted by date,
        // odo and tipoRif. The trip row opens collection as the first stage. After it, rows with
        // tipoRif above 99 join only when linked to this trip, and rows below 100 join until the
        // 103 arrival is met. Each stage gets running totals of km, other and refuel costs, plus
        // distances from the start and from the previous stage. Linked or in-range maintenance is
        // appended, the stages are sorted, and the maintenance total is added to the last stage's
        // other-cost total.
        SqlMezzo smezzo = new SqlMezzo();
        DbMezzo mezzo = smezzo.getMezzo(mezzoId);
        ArrayList<TappaViaggio> arViaggio = new ArrayList<TappaViaggio>();
        TappaViaggio tappa = null;
        // The starting price per km is the vehicle's last one; a positive fixed price on the trip
        // row replaces it for all following stages.
        double prezzoKm = mezzo.getUltimoPrezzoAlKm();
        double speseKm = 0;
        double speseAltro = 0;
        double speseManutenzioni = 0;
        double speseRif = 0;
        String idViaggio = idPieno;
        boolean raccogliTappaAttuale = false;
        boolean arrivoRaggiunto = false;
        int odoPartenza = 0;
        long dataPartenza = 0;

        long dataRitorno = 0;
        int lastOdometro = 0;
        int progressV = 1;


        // The subquery starts the scan at the trip row's date, so rows of the same date that sort
        // before the trip row are met while raccogliTappaAttuale is still false.
        Cursor cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and dataRif>= (select dataRif from tabRif where tabId=? limit 1)", new String[]{
                mezzoId, idViaggio
        }, null, null, "dataRif asc, odo asc, tipoRif asc", null);
        System.out.println("Questa ricerca: select * from tabRif where mezzoId='" + mezzoId + "' and dataRif>= (select dataRif from tabRif where tabId='" + idViaggio + "' limit 1)");
        if (cursor.moveToFirst()) {
            do {
                DbRif rif = riempiDb(cursor);
                if (rif.getTipoRif() == 101) {
                    if (idViaggio.equals("")) {
                        idViaggio = rif.getTabId();
                    }

                    // Only the first 101 row with this id opens the trip; other 101 rows met later
                    // are ignored.
                    if (!raccogliTappaAttuale && rif.getTabId().equals(idViaggio)) {
                        raccogliTappaAttuale = true;
                        dataPartenza = rif.getDataRif();
                        dataRitorno = rif.getDataRif();
                        tappa = riempiTappa(mezzo, rif, 0, prezzoKm);

                        tappa.setNome(rif.getViaggio());

                        if (rif.getRimborsoChilometrico() > 0) {
                            tappa.setConRimborsoKm(1);
                            tappa.setRimborsoKm(rif.getRimborsoChilometrico());
                        } else tappa.setConRimborsoKm(0);


                        tappa.setPrezzoKmFissato(rif.getImportoChilometrico());
                        if (rif.getImportoChilometrico() > 0) prezzoKm = rif.getImportoChilometrico();
                        speseKm += tappa.getSpesaKm();
                        speseAltro += tappa.getSpesaAltro();
                        speseRif += tappa.getSpesaRif();
                        tappa.setTotSpesaKm(speseKm);
                        tappa.setTotSpesaAltro(speseAltro);
                        tappa.setTotSpesaRif(speseRif);
                        odoPartenza = tappa.getOdo();
                        lastOdometro = tappa.getOdo();
                        tappa.setDaPartenza(0);

                        if (tappa.getTipoTappa() == 102 && tappa.getSottoTipo() == 1) {

                            tappa.setLabel("");
                        } else {
                            // Stage labels run from A to Z as progressV + 64 (1 gives 'A'). 102
                            // stages with subtype 1 get no letter and do not advance the counter.
                            String lettera = "" + ((char) (progressV + 64));
                            progressV++;
                            if (progressV > 26) progressV = 1; //se finisco l'alfabeto riparto da capo, non so a chi possa capitare di fare piu' di 26 fermi ma magari succede
                            tappa.setLabel(lettera);
                        }
                        tappa.setVarie(rif.getVarie());
                        arViaggio.add(tappa);

                    }

                } else {

                    if (raccogliTappaAttuale) {
                        boolean entraNelTappone = false;

                        // Rows above 99 join only when linked to this trip; rows below 100 join
                        // only until the arrival has been reached.
                        if (rif.getTipoRif() > 99) {

                            entraNelTappone = rif.getViaggio().equals(idViaggio);

                        } else {
                            entraNelTappone = !arrivoRaggiunto;
                        }
                        if (entraNelTappone) {
                            // Arrival. The previous stage gets its end date and odo. If that stage
                            // opened a driven leg (102, subtype 1), the arrival's km cost is moved
                            // onto it and counted once, and its aLatitude/aLongitude take the
                            // arrival position.
                            if (rif.getTipoRif() == 103) {

                                TappaViaggio tappaDiArrivo = arViaggio.get(arViaggio.size() - 1);
                                tappaDiArrivo.setDataFineTappa(rif.getDataRif());
                                tappaDiArrivo.setOdoFineTappa(rif.getOdo());
                                tappa = riempiTappa(mezzo, rif, rif.getOdo() - lastOdometro, prezzoKm);
                                if (tappaDiArrivo.getTipoTappa() == 102 && tappaDiArrivo.getSottoTipo() == 1) {
                                    tappaDiArrivo.setSpesaKm(tappa.getSpesaKm());
                                    speseKm += tappa.getSpesaKm();
                                    tappa.setSpesaKm(0);
                                    tappaDiArrivo.setaLatitudine(rif.getLatitudine());
                                    tappaDiArrivo.setaLongitudine(rif.getLongitudine());
                                }

                                speseKm += tappa.getSpesaKm();
                                speseAltro += tappa.getSpesaAltro();
                                speseRif += tappa.getSpesaRif();
                                tappa.setTotSpesaKm(speseKm);
                                tappa.setTotSpesaAltro(speseAltro);
                                tappa.setTotSpesaRif(speseRif);
                                // Distances are measured from the trip row's odo and from the last
                                // stage that had an odometer.
                                tappa.setDaPartenza(tappa.getOdo() - odoPartenza);
                                tappa.setDaPrecedente(tappa.getOdo() - lastOdometro);

                                if (tappa.getTipoTappa() == 102 && tappa.getSottoTipo() == 1) {
                                    tappa.setLabel("");
                                } else {
                                    String lettera = "" + ((char) (progressV + 64));
                                    progressV++;
                                    if (progressV > 26)
                                        progressV = 1; //se finisco l'alfabeto riparto da capo, non so a chi possa capitare di fare piu' di 26 fermi ma magari succede
                                    tappa.setLabel(lettera);
                                }
                                tappa.setVarie(rif.getVarie());

                                arViaggio.add(tappa);
                                dataRitorno = rif.getDataRif();
                                // dopo l'arrivo si accettano solo le voci legate al viaggio
                                arrivoRaggiunto = true;

                                // For the arrival, varie's distance field is copied to the stage;
                                // distanceI is only printed.
                                if (tappa.getTipoTappa() == 103 && rif.getVarie() != null && !rif.getVarie().equals("")) {
                                    try {
                                        double distanceD = 0;
                                        JSONObject distance = new JSONObject(rif.getVarie());
                                        if (distance.has("distance"))
                                            distanceD = distance.getDouble("distance");
                                        long distanceI = 0;
                                        if (mezzo.getUnitaDistanza() == 0) {
                                            distanceI = Math.round(distanceD / 1000);

                                        } else {
                                            distanceI = Math.round((distanceD / 1000) / 1.609344);

                                        }
                                        System.out.println("Questo odo rif " + rif.getOdo() + " " + distanceD + " " + (int) distanceI + " " + mezzo.getUnitaDistanza());
                                        tappa.setDistanzaMetri((int) Math.round(distanceD));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }


                            } else {
                                // Intermediate stage, or a refuel during the trip. The previous
                                // stage gets its end date and odo, and the km cost is moved onto a
                                // preceding leg-opening stage, as on arrival.
                                tappa = riempiTappa(mezzo, rif, rif.getOdo() - lastOdometro, prezzoKm);
                                TappaViaggio tappaPrecedente = arViaggio.get(arViaggio.size() - 1);
                                tappaPrecedente.setDataFineTappa(rif.getDataRif());
                                tappaPrecedente.setOdoFineTappa(rif.getOdo());

                                if (tappaPrecedente.getTipoTappa() == 102 && tappaPrecedente.getSottoTipo() == 1) {

                                    tappaPrecedente.setSpesaKm(tappa.getSpesaKm());
                                    speseKm += tappa.getSpesaKm();
                                    tappa.setSpesaKm(0);
                                }
                                System.out.println("latto z " + tappa.getTipoTappa() + "," + tappa.getSottoTipo() + " -> " + tappaPrecedente.getTipoTappa() + "," + tappaPrecedente.getSottoTipo());

                                // A leg-opening stage is drawn from the previous stage: its own
                                // position moves to aLatitudine/aLongitudine, and the previous
                                // stage's position becomes its latitude and longitude.
                                if (tappa.getTipoTappa() == 102 && tappa.getSottoTipo() == 1) {
                                    tappa.setaLatitudine(tappa.getLatitudine());
                                    tappa.setaLongitudine(tappa.getLongitudine());

                                    tappa.setLatitudine(tappaPrecedente.getLatitudine());
                                    tappa.setLongitudine(tappaPrecedente.getLongitudine());
                                    System.out.println("latto y " + tappa.getTipoTappa() + "," + tappa.getSottoTipo() + " " + tappa.getLongitudine() + " -> " + tappa.getaLongitudine());

                                }
                                speseKm += tappa.getSpesaKm();
                                speseAltro += tappa.getSpesaAltro();
                                speseRif += tappa.getSpesaRif();
                                tappa.setTotSpesaKm(speseKm);
                                tappa.setTotSpesaAltro(speseAltro);
                                tappa.setTotSpesaRif(speseRif);
                                // Example: start 10000, previous stage 10120. A toll with odo 0
                                // gets 120 from the start and 0 from the previous stage, and the
                                // next stage at 10200 gets 200 and 80, because lastOdometro only
                                // moves on rows that have an odometer.
                                if (tappa.getOdo() == 0) { //se la spesa non e' riferita a un odometro prendo quello della tappa precedente
                                    tappa.setDaPartenza(lastOdometro - odoPartenza);
                                    tappa.setDaPrecedente(0);
                                } else {
                                    tappa.setDaPartenza(tappa.getOdo() - odoPartenza);
                                    tappa.setDaPrecedente(tappa.getOdo() - lastOdometro);
                                    lastOdometro = tappa.getOdo();
                                }

                                if (tappa.getTipoTappa() == 102 && tappa.getSottoTipo() == 1) {
                                    tappa.setLabel("");
                                } else {
                                    String lettera = "" + ((char) (progressV + 64));
                                    progressV++;
                                    if (progressV > 26)
                                        progressV = 1; //se finisco l'alfabeto riparto da capo, non so a chi possa capitare di fare piu' di 26 fermi ma magari succede
                                    tappa.setLabel(lettera);
                                }
                                if (tappa.getTipoTappa() == 102 && rif.getVarie() != null && !rif.getVarie().equals("")) {
                                    try {
                                        double distanceD = 0;
                                        JSONObject distance = new JSONObject(rif.getVarie());
                                        if (distance.has("distance"))
                                            distanceD = distance.getDouble("distance");
                                        long distanceI = 0;
                                        if (mezzo.getUnitaDistanza() == 0) {
                                            distanceI = Math.round(distanceD / 1000);

                                        } else {
                                            distanceI = Math.round((distanceD / 1000) / 1.609344);

                                        }
                                        System.out.println("Questo odo rif " + rif.getOdo() + " " + distanceD + " " + (int) distanceI + " " + mezzo.getUnitaDistanza());
                                        tappa.setDistanzaMetri((int) Math.round(distanceD));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                tappa.setVarie(rif.getVarie());
                                arViaggio.add(tappa);
                                dataRitorno = rif.getDataRif();


                            }
                        }
                    } else { // siamo fuori dal tappone, ma magari per qualche spesa registrata avevamo usato il mezzo
                        // Rows read before the trip row (same date, earlier in the sort) that are
                        // linked to the trip are still listed, with an odometer-error note.
                        // lastOdometro is still 0 here, so their distance from the previous stage
                        // is their full odo.
                        if (rif.getViaggio().equals(idViaggio)) {
                            tappa = riempiTappa(mezzo, rif, rif.getOdo() - lastOdometro, prezzoKm);
                            speseKm += tappa.getSpesaKm();
                            speseAltro += tappa.getSpesaAltro();
                            speseRif += tappa.getSpesaRif();
                            tappa.setTotSpesaKm(speseKm);
                            tappa.setTotSpesaAltro(speseAltro);
                            tappa.setTotSpesaRif(speseRif);
                            if (tappa.getOdo() == 0) {
                                tappa.setDaPartenza(lastOdometro - odoPartenza);
                                tappa.setDaPrecedente(0);
                            } else {
                                tappa.setDaPartenza(tappa.getOdo() - odoPartenza);
                                tappa.setDaPrecedente(tappa.getOdo() - lastOdometro);
                                lastOdometro = tappa.getOdo();
                            }
                            if (tappa.getTipoTappa() == 102 && tappa.getSottoTipo() == 1) {
                                tappa.setLabel("");
                            } else {
                                String lettera = "" + ((char) (progressV + 64));
                                progressV++;
                                if (progressV > 26)
                                    progressV = 1; //se finisco l'alfabeto riparto da capo, non so a chi possa capitare di fare piu' di 26 fermi ma magari succede
                                tappa.setLabel(lettera);
                            }
                            tappa.setNote(DBAdapter.getInstance().getContext().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getString(R.string.odo)));
                            arViaggio.add(tappa);
                            dataRitorno = rif.getDataRif();
                        }
                    }

                }
            } while (cursor.moveToNext());
        }

        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        // The maintenance window runs from the trip start to ten years after now; the shared cal
        // field is overwritten to build it.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.YEAR, 10);
        SqlManutenzione ssmanutenzione = new SqlManutenzione();
        ArrayList<DbManutenzione> arMan = ssmanutenzione.getAllManutenzione(mezzoId, true, false, "n", null, dataPartenza, cal.getTimeInMillis());
       for (DbManutenzione damanutenzione:arMan){
           // Maintenance marked esclusoDaViaggio 2 is left out unless mostraEscluso is set.
           if (damanutenzione.getEsclusoDaViaggio()==2&&!mostraEscluso){
               continue;
           }
           // A maintenance row is taken when it is dated between the trip start and the last
           // stage's date, or when it is linked to this trip by viaggio. && binds tighter than ||,
           // so the link alone is enough.
           if (damanutenzione.getDataManutenzione()>=dataPartenza&&damanutenzione.getDataManutenzione()<=dataRitorno||(damanutenzione.getViaggio()!=null&&damanutenzione.getViaggio().equals(idViaggio))){//dovrei controllare per tolleranza a quanti km sono da manutenzioni prima e dopo, stando attento ai "saltacoda"
               // Maintenance becomes a tipo 120 stage with spesa type 5 and its icon as label. Its
               // price goes into speseManutenzioni, not into the running totals of the other
               // stages.
               TappaViaggio tappaMan = new TappaViaggio();
               tappaMan.setIcona(damanutenzione.getIcona());
               tappaMan.setOdo(damanutenzione.getOdo());
               tappaMan.setId(damanutenzione.getTabId());
               tappaMan.setIndirizzo(DBAdapter.getInstance().getDescrizioneSpesa(damanutenzione.getIcona()));
               tappaMan.setNote(damanutenzione.getNote());
               tappaMan.setDataTappa(damanutenzione.getDataManutenzione());
               tappaMan.setGestoreBenzina("");
               tappaMan.setIndirizzoGestore("");
               tappaMan.setLatitudine(damanutenzione.getLatitudine());
               tappaMan.setLongitudine(damanutenzione.getLongitudine());
               tappaMan.setLitri(0);
               tappaMan.setSpesaAltro(damanutenzione.getPrezzo());
               tappaMan.setIdViaggio(idViaggio);
               tappaMan.setAccettatoSpesa(damanutenzione.getEsclusoDaViaggio());
               tappaMan.setLabel("");
               tappaMan.setTipoTappa(120);
               tappaMan.setTipoSpesa(5);
               tappaMan.setLabel(damanutenzione.getIcona());
               if (damanutenzione.getEsclusoDaViaggio()==2&&!mostraEscluso) tappaMan.setAccettatoSpesa(0);//se non visualizzo i manutenzioni escluse tengo cmq il prezzo, ma lo tengo bianco
               arViaggio.add(tappaMan);
               speseManutenzioni += damanutenzione.getPrezzo();
           }

       }
        // After sorting by date, odo and type, only the last stage's totSpesaAltro receives the
        // maintenance total, so the earlier running totals exclude maintenance.
        ArrayList<TappaViaggio> arViaggioOrdinato = ordinaViaggio(arViaggio);
        if (arViaggioOrdinato.size() > 0) {
            TappaViaggio lastTappa = arViaggioOrdinato.get(arViaggioOrdinato.size() - 1);
            lastTappa.setTotSpesaAltro(lastTappa.getTotSpesaAltro() + speseManutenzioni);
            arViaggioOrdinato.set(arViaggioOrdinato.size() - 1,lastTappa);
        }
        return arViaggioOrdinato;
    }

    /**
     * Newest row that is either the trip row or one of its stages, mapped with a zero price per
     * km; an empty TappaViaggio when there is none.
     */
    public TappaViaggio prendiUltimaTappaViaggio(String idViaggio) {
        TappaViaggio tappa = new TappaViaggio();
        Cursor cursor = db.query(false, "tabRif", LISTA_CAMPI, "tabId=? or viaggio=?", new String[]{
                idViaggio, idViaggio
        }, null, null, "dataRif desc", "1");
        if (cursor.moveToFirst()) {
            do {
                DbRif rif = riempiDb(cursor);
                tappa = riempiTappa(null, rif, 0, 0);
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        return tappa;
    }


    /**
     * Maps one row to a stage. The distance is odoParziale unless varie holds text. In that case
     * varie is parsed as JSON and its distance field is used, divided by 1000 and, for
     * unitaDistanza other than 0, also by 1.609344; it is 0 when the field is missing or the JSON
     * fails. A 102 row with spedito 1 always gets 0. A vehicle is loaded from rif when none is
     * passed.
     */
    public TappaViaggio riempiTappa(DbMezzo mezzo, DbRif rif, int odoParziale, double prezzoKm) {
        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        TappaViaggio tappa = new TappaViaggio();
        if (mezzo == null && rif.getMezzoId() != null) {
            SqlMezzo smezzo = new SqlMezzo();
            mezzo = smezzo.getMezzo(rif.getMezzoId());
        }

        // Example: varie {"distance":15300} with unit 0 and prezzoKm 0.25 gives a distance of 15.3
        // and a km cost of 3.825.
        double distanza = odoParziale;
        if (rif.getVarie() != null && !rif.getVarie().equals("")) {
            distanza = 0;
            try {
                double distanceD = 0;
                JSONObject distance = new JSONObject(rif.getVarie());
                if (distance.has("distance")) distanceD = distance.getDouble("distance");
                if (mezzo.getUnitaDistanza() == 0) {
                    distanza = distanceD / 1000;
                } else {
                    distanza = (distanceD / 1000) / 1.609344;
                }
                System.out.println("Questo odo rif " + rif.getOdo() + " " + distanceD + " " + distanza + " " + mezzo.getUnitaDistanza());
                tappa.setDistanzaMetri((int) Math.round(distanceD));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Math.round(distanza);
            if (rif.getTipoRif() == 102 && rif.getSpedito() == 1) distanza = 0;
        }
        tappa.setOdo(rif.getOdo());
        tappa.setNote(rif.getNote());

        tappa.setDataTappa(rif.getDataRif());

        tappa.setGestoreBenzina(rif.getMarca());
        tappa.setIcona(rif.getIcona());

        tappa.setId(rif.getTabId());
        tappa.setIndirizzo(rif.getIndirizzo());
        tappa.setIndirizzoGestore(rif.getIndirizzoStation());

        tappa.setLatitudine(rif.getLatitudine());
        tappa.setLongitudine(rif.getLongitudine());
        tappa.setLitri(rif.getQuantita());
        if (rif.getMarca()!=null){
            if (rif.getMarca().startsWith("*AUTO*")) {
                tappa.setNome(rif.getMarca().substring(6));
            } else {
                tappa.setNome(rif.getMarca());
            }
        }

        // tipoRif below 3 is booked as refuel cost; any other type is booked as other cost.
        if (rif.getTipoRif() < 3) {
            tappa.setSpesaRif(rif.getPrezzo());
        } else {
            tappa.setSpesaAltro(rif.getPrezzo());
        }
        // The km cost needs both a positive distance and a known vehicle; on a 101 row, a positive
        // fixed price replaces it below.
        if (distanza > 0 && mezzo != null) tappa.setSpesaKm(((double) prezzoKm) * distanza);
        tappa.setTipoTappa(rif.getTipoRif());
        // 101 and 102 rows carry their spedito value as the stage subtype, which getViaggio uses
        // to recognise leg-opening stages.
        if (rif.getTipoRif() == 101) {
            tappa.setSottoTipo(rif.getSpedito());

        }
        if (rif.getTipoRif() == 102) tappa.setSottoTipo(rif.getSpedito());

        tappa.setIdViaggio(rif.getViaggio());
        if (tappa.getTipoTappa() == 101) {
            tappa.setTipoViaggio(rif.getTipoViaggio());
            tappa.setRimborsoKm((rif.getRimborsoChilometrico()));
            if (tappa.getRimborsoKm() > 0) tappa.setConRimborsoKm(1);
            tappa.setPrezzoKmFissato(rif.getImportoChilometrico());
            if (tappa.getPrezzoKmFissato() > 0 && distanza > 0)
                tappa.setSpesaKm(tappa.getPrezzoKmFissato() * distanza);
        }
        tappa.setTipoSpesa(rif.getTipoSpesa());
        // With a place id, the place from TabAdapter supplies the stage's id. When that place has
        // a name, its name, address and position replace the row's own.
        if (rif.getPlaceId() != null && !rif.getPlaceId().equals("")) {
            Posto postoAssociato = TabAdapter.getInstance().getPostoFromId(rif.getPlaceId());
            tappa.setPlaceId(postoAssociato.getPostoId());
            if (rif.getMarca().startsWith("*AUTO*")) {
                tappa.setNome(rif.getMarca().substring(6));
            } else {
                tappa.setNome(rif.getMarca());
            }
            if (postoAssociato.getNome() != null && !postoAssociato.getNome().equals("")) {
                tappa.setNome(postoAssociato.getNome());

                tappa.setIndirizzo(postoAssociato.getIndirizzo());
                tappa.setLatitudine(postoAssociato.getLatitudine());
                tappa.setLongitudine(postoAssociato.getLongitudine());
            }

        } else {
            tappa.setPlaceId("");
        }
        return tappa;
    }

    /**
     * Newest trip start first.
     */
    private ArrayList<Viaggio> ordinaViaggi(ArrayList<Viaggio> viaggi) {
        Collections.sort(viaggi, new Comparator<Viaggio>() {
            @Override
            public int compare(Viaggio o1, Viaggio o2) {
                return o2.getDataStart().compareTo(o1.getDataStart());
            }
        });
        return viaggi;
    }

	// memorizza gli indici delle colonne per non ricalcolarli ad ogni riga
	public class ColumnIndexCache
	{
		/**
		 * Column index by name, filled on the first request and then reused. It belongs to the
		 * layout of the cursor that first filled it, so one instance must serve a single
		 * projection. A missing name is cached as the -1 returned by getColumnIndex.
		 */
		private HashMap<String, Integer> mMap = new HashMap<>();

		public int getColumnIndex(Cursor cursor, String columnName)
		{
			if (!mMap.containsKey(columnName))
				mMap.put(columnName, cursor.getColumnIndex(columnName));
			return mMap.get(columnName);
		}

		public void clear()
		{
			mMap.clear();
		}
	}
	
	
	/**
	 * Sorts stages by date, then odo, then tipoTappa, all ascending, so maintenance stages (120)
	 * follow trip rows that have the same date and odo.
	 */
	private ArrayList<TappaViaggio> ordinaViaggio(ArrayList<TappaViaggio> tappe)
	{

		Collections.sort(tappe, new Comparator<TappaViaggio>() {
			@Override
			public int compare(final TappaViaggio r1, final TappaViaggio r2) {
				
				if(r1.getDataTappa()==r2.getDataTappa())
				{
					if(r1.getOdo()==r2.getOdo())
					{
						return r1.getTipoTappa()-r2.getTipoTappa();						
					}
					else
						return r1.getOdo()-r2.getOdo();
				}
				else
					return Long.valueOf(r1.getDataTappa()).compareTo(r2.getDataTappa()) ;
			}
		});
		return tappe;
		
	}
	
	/**
	 * Deletes one row by tabId; returns true when a row was removed.
	 */
	public boolean deleteRif(String tabId)
	{
		return db.delete("tabRif", "tabId=?", new String[]{tabId})>0;
	}
	
	/**
	 * Deletes every row of the vehicle, all types included.
	 */
	public boolean deleteAllRif(String mezzoId)
	{
		return db.delete("tabRif", "mezzoId=?", new String[]{mezzoId})>0;
	}
	
	/**
	 * Empties tabRif; returns true when at least one row was removed.
	 */
	public boolean deleteAllRif()
	{
		return db.delete("tabRif", null, null)>0;
	}


	/**
	 * Builds a vehicle's consumption series: one DbConsumo per row with tipoRif below 100, oldest
	 * first. Each carries the distance from the previous row, the distance since the last full
	 * fill of the same type, the fuel counted for it (serbatoio), icon fields, fuel card, weather
	 * and steps. When the vehicle has any tipoRif 2 quantity, or a type-1 row with nonzero
	 * spedito, type-1 distances are reduced by the part assigned to the second fuel. Consumption
	 * is then distance / serbatoio on type-1 rows, runs of missing values are filled with
	 * averages, and ordine 2 returns the list reversed.
	 */
	public ArrayList<DbConsumo> getArrayConsumo(int ordine, String mezzoId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
		// Per-vehicle preference that chooses between the two fuel-accounting modes below.
		boolean m_calcolo_consumo = prefs.getBoolean("calcolo_consumo_"+mezzoId, false);
		prefs.getBoolean("vedi_dati_bluetooth", false);
		String temperatureUnit = prefs.getString("temperature_unit", "2");
		SqlTipoSpesa st=new SqlTipoSpesa();
		ArrayList<Fuelcard> fuelcardList = st.getAllFuelcard();

		ArrayList<DbConsumo> arr=new ArrayList<>();
		Cursor c=null;
		// One cache for this single cursor, so getColumnIndex runs once per column name.
		ColumnIndexCache cache= new ColumnIndexCache();
		c=getAllRifCurs(mezzoId,true);


		double totV=0;
		double impCons=0;
		int odoini=0;
		int odo=0;
		int kmPrec=0;
		Date dataPrec=null;
		String weatherValue="";


		double serb=0;
		double serbTmp=0;
		double serbTot=0;
		boolean bSerbPieno=false;
		boolean tipoRifPrec1=false;
		boolean tipoRifPrec2=false;
		boolean rifPrec=false;
		boolean rifPrec2=false;
		boolean rifProtetto=false;

		// ultimo odometro per distanza effettiva e per distanza da pieno, per tipo di rifornimento
		int odoEff1=0;
		int odoEff2=0;
		int odoPieno1=0;
		int odoPieno2=0;

		// odoIni marks the first row; serbTot sums the fuel of all later rows for the overall
		// average.
		int odoIni=-1;
		double prezzoLitro=0;

		if(c.moveToFirst())
		{

			do {

				// Index 8 is dataRif in LISTA_CAMPI; a NULL date becomes now.
				Date dataRif = loadDate(c,8);
				if(dataRif==null) dataRif= new Date();
				DbConsumo con=new DbConsumo();
				int tipoRif = c.getInt(cache.getColumnIndex(c, "tipoRif"));
				if(tipoRif==2)
				{
					totV+=c.getDouble(cache.getColumnIndex(c, "quantita"));
					impCons+=c.getDouble(cache.getColumnIndex(c, "importo"));
				}
				// A type-1 row with nonzero spedito carries its own second-fuel distance, which
				// also switches on the adjustment pass below.
				if(tipoRif==1 && c.getInt(cache.getColumnIndex(c, "spedito"))!=0)
				{
					rifProtetto=true;
				}
				// The partial flag is tracked separately for type 1 (bSerbPieno) and for other
				// types (rifPrec2). bSerbPieno keeps the latest type-1 value while rows of other
				// types are read.
				if(tipoRif==1)
				{
					bSerbPieno =  c.getInt(cache.getColumnIndex(c, "parziale")) == 1 ? true : false;
				}
				else
				{
					rifPrec2 = c.getInt(cache.getColumnIndex(c, "parziale")) == 1 ? true : false;
				}
				odo=c.getInt(cache.getColumnIndex(c, "odo"));
				if(odoini==0) odoini=odo;
				if(kmPrec==0)
					con.setDistanzaOdo(0);
				else
					con.setDistanzaOdo(odo-kmPrec);

				con.setTabId(c.getString(0));
				con.setRifId(c.getString(0));
				con.setDataRif(dataRif);
				con.setDataPrec(dataPrec);
				con.setTipoRif(tipoRif);

				// Not the first row, and the latest type-1 row is not partial: take the distance
				// since the previous full fill of this type and the effective distance from the
				// previous row of this type, then move both references here. Example: full at
				// 10000, partial at 10300, full at 10600. The partial gets distance 0 and
				// effective 300; the second full gets distance 600 and effective 300.
				if(!c.isFirst() && !bSerbPieno)
				{
					con.setPrimoRifornimento(false);
					if(tipoRif==2)
					{
						if(rifPrec)
							con.setDistanzaEffettiva(odo-odoEff2);
						else
							con.setDistanzaEffettiva(odo-odoEff2);
						con.setDistanza(odo-odoPieno2);
						odoEff2=odo;
						odoPieno2=odoEff2;
					}
					else
					{
						if(rifPrec)
							con.setDistanzaEffettiva(odo-odoEff1);
						else
						{
							int distEff=odo-odoEff1;
							con.setDistanzaEffettiva(distEff);
							System.out.println("ezza  " + distEff);
						}
						con.setDistanza(odo-odoPieno1);
						odoEff1=odo;
						odoPieno1=odoEff1;
					}
				}
				else
				{
					// First row, or partial state: the distance is 0 and only the
					// effective-distance reference moves, so the full-fill reference waits for the
					// next full fill.
					con.setDistanza(0);
					if(c.isFirst()) {
						con.setPrimoRifornimento(true);
						if(tipoRif!=2)
						{
							// odoPieno1 starts at 0, so += on the first row sets it to the first
							// odo.
							odoPieno1+=odo;
							odoEff1=odo;
						}
						else
						{
							odoPieno2+=odo;
							odoEff2=odo;
						}
					}
					else
					{
						con.setPrimoRifornimento(false);
						if(tipoRif!=2)
						{
							con.setDistanzaEffettiva(odo-odoEff1);
							odoEff1=odo;
						}
						else
						{
							con.setDistanzaEffettiva(odo-odoEff2);
							odoEff2=odo;
						}
					}
				}

				// The first row of each type is flagged as the first refuel, whichever branch
				// above ran.
				if(!tipoRifPrec1 && tipoRif==1)
				{
					con.setPrimoRifornimento(true);
					tipoRifPrec1 = true;
				}
				if(!tipoRifPrec2 && tipoRif==2)
				{
					con.setPrimoRifornimento(true);
					tipoRifPrec2=true;
				}
				con.setOdo(odo);
				con.setParziale(c.getInt(cache.getColumnIndex(c, "parziale")));
				con.setRealParziale(c.getInt(cache.getColumnIndex(c, "parziale")));
				// Same icona layout as in riempiDb. Parse errors leave category 0, and the card id
				// after cardNo: is matched case-insensitively against the card list to get its
				// abbreviation.
				String tmp=c.getString(cache.getColumnIndex(c, "icona"));
				con.setCategoria(0);
				if(tmp==null)
					tmp=",0,,";
				String[] k2=tmp.split(",");
				if(k2.length>0)
					con.setIcona(k2[0]);
				if(k2.length>1)
				{
					try {
						con.setCategoria(Integer.parseInt(k2[1]));
					} catch (Exception e) {
					}
				}
				if(k2.length>2)
					con.setPlaceId(k2[2]);
				if(k2.length>3)
				{
					tmp=k2[3];
					if(tmp.startsWith("cardNo:"))
						tmp=tmp.substring(7);
					for(Fuelcard f: fuelcardList) {
						if(f.getTabId().equalsIgnoreCase(tmp))
						{
							con.setFuelcard(f.getAbbreviazione());
							con.setFuelcardId(tmp);
							break;
						}
					}
				}
				con.setNote(c.getString(cache.getColumnIndex(c, "note")));
				con.setImporto(c.getDouble(cache.getColumnIndex(c, "importo")));
				// Quantity priced at the previous row's unit price; 0 for the first row.
				con.setImportoPerCalcolo(c.getDouble(cache.getColumnIndex(c, "quantita")) * prezzoLitro);

				con.setIndirizzo(c.getString(cache.getColumnIndex(c, "indirizzo")));
				con.setLatitudine(c.getDouble(cache.getColumnIndex(c, "latitudine")));
				con.setLongitudine(c.getDouble(cache.getColumnIndex(c, "longitudine")));
				con.setSpedito(c.getInt(cache.getColumnIndex(c, "spedito")));
				con.setQuantita(c.getDouble(cache.getColumnIndex(c, "quantita")));
				con.setMarca(c.getString(cache.getColumnIndex(c, "marca")));
				if(con.getMarca()==null)con.setMarca("");
				con.setIndirizzoStazione(c.getString(cache.getColumnIndex(c, "indirizzo_station")));
				if(con.getIndirizzoStazione()==null) con.setIndirizzoStazione("");



				// Fuel credited to a full type-1 fill, with partial fills getting 0. With
				// calcolo_consumo on, a full fill gets what was added from the previous full fill
				// up to just before it: full 40, partial 10, full 30 gives the last one 40+10 =
				// 50. With it off, a full fill gets its own quantity plus the partials before it:
				// the same rows give 30+10 = 40. Other types follow the same rules using serbTmp.
				if (m_calcolo_consumo) {
					if (tipoRif == 1) {
						if (bSerbPieno) {

							con.setSerbatoio(0D);
							serb += c.getDouble(cache.getColumnIndex(c, "quantita"));

						} else {
							con.setSerbatoio(serb);
							serb = c.getDouble(cache.getColumnIndex(c, "quantita"));
						}
					}
					else
					{
						if(rifPrec2) {
							con.setSerbatoio(0);
							serbTmp += c.getDouble(cache.getColumnIndex(c, "quantita"));
						}
						else
						{
							con.setSerbatoio(serbTmp);
							serbTmp=c.getDouble(cache.getColumnIndex(c, "quantita"));
						}
					}
				} else {
					if (tipoRif == 1) {
						if (bSerbPieno) {
							serb += c.getDouble(cache.getColumnIndex(c, "quantita"));
							con.setSerbatoio(0);
						} else {
							con.setSerbatoio(c.getDouble(cache.getColumnIndex(c, "quantita")) + serb);
							serb = 0;
						}
					}

					else
					{
						if (rifPrec2) {
							serbTmp+=c.getDouble(cache.getColumnIndex(c, "quantita"));
							con.setSerbatoio(0);
						}
						else
						{
							con.setSerbatoio(c.getDouble(cache.getColumnIndex(c, "quantita")) + serbTmp);
							serbTmp = 0;
						}

					}
				}

					// Until a row in non-partial state has been read, serbatoio is forced to 0,
					// because the first row has no earlier fill to measure against.
					if (rifPrec==false)
						con.setSerbatoio(0);

					// The first row's fuel is left out of serbTot, since it covers distance before
					// the series starts.
					if(odoIni==-1) odoIni=con.getOdo();
					else
						serbTot+=con.getSerbatoio();

				odo=con.getOdo();


				// Weather text for this row, built by TabAdapter.stringaTempo, when
				// weather_conditions is present.
				String wz="";
				if(c.getString(cache.getColumnIndex(c, "weather_conditions"))!=null && !c.getString(cache.getColumnIndex(c, "weather_conditions")).equals(""))
				{

					PerWeather sw=TabAdapter.stringaTempo(temperatureUnit,c.getDouble(cache.getColumnIndex(c, "weather_temperature")),c.getString(cache.getColumnIndex(c, "weather_conditions")),c.getLong(cache.getColumnIndex(c, "dataRif")), false );
					if(sw.getStringaTempo()!=null)
					{
						wz = sw.getStringaTempo();
						con.setIconaMeteo(sw.getIconaWeatherName());
						con.setIconaMisuraMeteo(sw.getIconaMisuraName());
						con.setTemperatura(sw.getTemperaturaInt());
					}
				}


				// il meteo precede passi e tempo di guida rimasti dal rifornimento precedente
				if(!wz.equals(""))
					weatherValue = wz + " " + weatherValue;
				con.setVisualizzaMeteoESteps(weatherValue);

				// This row's steps and driving time are built now and shown on the next row.
				// Example: time_driving 135 gives "{cmd-steering} 2h 15m".
				if(c.getInt(cache.getColumnIndex(c, "num_steps"))>0)
        					weatherValue = "{cmd-power} " + c.getInt(cache.getColumnIndex(c, "num_steps"));
				else
					weatherValue = "";

				if(c.getInt(cache.getColumnIndex(c, "time_driving"))>0)
				{
					String ore = calcolaOreMinutiPeriodo(c.getInt(cache.getColumnIndex(c, "time_driving")));
					if(weatherValue.equals(""))
						weatherValue = "{cmd-steering} " + ore;
					else
						weatherValue = weatherValue + " {cmd-steering} " + ore;

				}

				arr.add(con);

				// rifPrec becomes true after the first row read in non-partial state and is never
				// reset.
				if(!bSerbPieno)
					rifPrec=true;

				dataPrec=dataRif;
				kmPrec=odo;
				// Unit price kept for the next row's importoPerCalcolo.
				prezzoLitro=con.getImporto()/con.getQuantita();

			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		// dist is the span from the first row's odo to the last row's. fmpg is that span over all
		// the fuel counted after the first row, the overall distance per unit. Example: 10000 to
		// 16000 with 400 counted gives 15.
		int dist= odo-odoini;
		double fmpg=(odo-odoIni)/serbTot;


		double ultimoValore=0;
		// calcolo consumi mancanti
		boolean tuttiNull=false;
		int m=0;
		// First pass: sets the overall average on every row. The same pass runs again after
		// consumptions are computed below.
		for (DbConsumo d : arr) {
			if(d.getTipoRif()==1 && d.getConsumoCalcolato()==0) tuttiNull=true;
			if(d.getConsumoCalcolato()>0 && tuttiNull==true)
			{
				arr=calcolaConsumiZeroPrecedenti(m,arr,ultimoValore);
			}
			d.setConsumoMedio(fmpg);
			if(d.getConsumoCalcolato()>0) ultimoValore=d.getConsumoCalcolato();
			m++;

		}


		// Second-fuel adjustment, only when the vehicle has tipoRif 2 quantities or a type-1 row
		// with its own spedito distance.
		if(totV>0 || rifProtetto)
		{
			SqlMezzo smezzi=new SqlMezzo();
			DbMezzo mezzo=smezzi.getMezzo(mezzoId);
			double um;
			double carburanteKm;
			double importoKm;
			double Vtmp;
			double distanzaTotale;
			// um scales the total second-fuel quantity into a distance: 60.5665872 when um2 is 1,
			// otherwise 16, multiplied by 4.54609188 when um2 is 2, and divided by 1.609344 for a
			// vehicle measured in miles. rapportoCarburante2 uses the same factors.
			if(mezzo.getUm2()==1) um=60.5665872;
			else
				um=16.0;
			if(mezzo.getUm2()==2) um*=4.54609188;
			// Example: totV 50 with um 16 and unit 0 gives 800; over a span of 8000 that is 0.1
			// per distance unit.
			Vtmp=(int)Math.round(totV*(mezzo.getUnitaDistanza()==1 ? um/1.609344 : um));
			distanzaTotale=dist;
			carburanteKm=Vtmp/distanzaTotale;
			importoKm=impCons/distanzaTotale;


			boolean primo=true;
			int resto=0;
			for (DbConsumo d : arr) {

				// Type-1 rows get their amount plus the second-fuel cost of their effective
				// distance. An effective distance equal to the odo means no earlier row of that
				// type existed, so it is cleared.
				if(d.getTipoRif()==1) {
					d.setImportoPerCalcolo(d.getImporto()+(d.getDistanzaEffettiva()*importoKm));
					if(d.getDistanzaEffettiva()==d.getOdo())
					{
						System.out.println("ezza uno " + d.getDistanzaEffettiva() + " " + d.getImporto());
						d.setDistanzaEffettiva(0);

					}
					if(primo)
						primo=false;
					else {
						// From the second type-1 row on: spedito above 0 is taken as the
						// second-fuel distance, -1 forces 0, and otherwise it is distance ×
						// carburanteKm. Example: distance 600 at 0.1 gives 60, leaving a distance
						// of 540. A partial row's share is carried in resto and subtracted from
						// the next type-1 row.
						if(d.getSpedito()>0)
							d.setDistanzaCarburante2(d.getSpedito());
						else if(d.getSpedito()==-1)
							d.setDistanzaCarburante2(0);
						else
						d.setDistanzaCarburante2((int)Math.round(d.getDistanza() * carburanteKm));

						System.out.println("grp xy " + d.getOdo() + " ser " + d.getSerbatoio() + " " + d.getDistanza() + " " + d.getDistanzaEffettiva() + " qt " + d.getQuantita() + " " + d.getDistanzaCarburante2());

						d.setDistanza(d.getDistanza()-d.getDistanzaCarburante2()-resto);
						if(d.getParziale()==1)
							resto=d.getDistanzaCarburante2();
						else
							resto=0;

						 }

				}
				else {
					if(d.getDistanzaEffettiva()==d.getOdo())
					{
						d.setDistanzaEffettiva(0);
					}
				}
				System.out.println("grp xx " + d.getOdo() + " ser " + d.getSerbatoio() + " " + d.getDistanza() + " " + d.getDistanzaEffettiva() + " qt " + d.getQuantita() + " " + d.getDistanzaCarburante2());

			}

		}


		System.out.println("grp iniziooooo");
		for (DbConsumo d : arr) {
			// Consumption is distance per unit of fuel credited, computed only for type-1 rows
			// where both are positive. Example: 540 over 40 gives 13.5.
			if(d.getSerbatoio()>0 && d.getDistanza()>0 && d.getTipoRif()==1) {
				d.setConsumoCalcolato(d.getDistanza() / d.getSerbatoio());
				d.setConsumoCalcolatoMedio(d.getDistanza() / d.getSerbatoio());
			}
		}


		m=0;
		// Fills runs of missing consumption. Once a type-1 row without a value has been seen, each
		// later row with a value calls calcolaConsumiZeroPrecedenti with the last value before it.
		// Example: 15, 0, 0, 13 sets the averages of the middle two to 14. tuttiNull is never
		// reset, so every later row with a value triggers a call.
		for (DbConsumo d : arr) {
			if(d.getTipoRif()==1 && d.getConsumoCalcolato()==0) tuttiNull=true;
			if(d.getConsumoCalcolato()>0 && tuttiNull==true)
			{
				arr=calcolaConsumiZeroPrecedenti(m,arr,ultimoValore);
			}
			d.setConsumoMedio(fmpg);
			m++;
			if(d.getConsumoCalcolato()>0) ultimoValore=d.getConsumoCalcolato();

		}


		System.out.println("grp iniziiio fine");
		for(DbConsumo d:arr)
			System.out.println("grp sistema "+d.getConsumoCalcolatoMedio()+" "+d.getDistanza()+" "+d.getSerbatoio()+" "+d.getDistanzaCarburante2());

		// ordine 2 returns a reversed copy, newest first; any other value keeps oldest first.
		if(ordine==2)
		{
			ArrayList<DbConsumo> nuovoArray = new ArrayList<>(arr);
			Collections.reverse(nuovoArray);
			return nuovoArray;
		}
		else
			return arr;
	}
	/**
	 * Walks back from the row before pos and sets consumoCalcolatoMedio to the mean of the value
	 * at pos and precedentevValore, on rows with no consumption and tipoRif below 2, stopping at
	 * the first other row. Nothing changes for pos 0 or when there is no earlier value.
	 */
	private ArrayList<DbConsumo> calcolaConsumiZeroPrecedenti(int pos, ArrayList<DbConsumo>arr,double precedentevValore)
	{
		if(pos>0)
		{
			double ultimoValore=arr.get(pos).getConsumoCalcolato();
			if(precedentevValore>0)
			{
				double val = (ultimoValore + precedentevValore) / 2;
				for(int m=pos-1;m>-1;m--)
				{
					if(arr.get(m).getConsumoCalcolato()==0 && arr.get(m).getTipoRif()<2)
						arr.get(m).setConsumoCalcolatoMedio(val);
					else
						break;
				}
			}

		}
		return arr;
	}

	/**
	 * Formats minutes as hours and two-digit minutes: 135 gives "2h 15m" and 45 gives "0h 45m".
	 */
	private String calcolaOreMinutiPeriodo(int minuti)
	{
		return String.format(Locale.getDefault(),"%dh %02dm",minuti / 60, (minuti % 60));
	}

	/**
	 * Earliest and latest dataRif of the vehicle's rows with tipoRif below 500, or {0, 0} when it
	 * has none, since NULL aggregates read as 0.
	 */
	public long[] getMinMaxData(String mezzoId)
	{
		long[] arr=new long[2];
		Cursor cl=db.query(false, "tabRif", new String[]{String.format(Locale.getDefault(),"min(%s), max(%s)","dataRif","dataRif")},"mezzoId=? and tipoRif<500", new String[]{mezzoId},null,null,null,null);
		if(cl.moveToFirst())
		{

			do{
				arr[0]=cl.getLong(0);
				arr[1]=cl.getLong(1);

			}while(cl.moveToNext());
		}
		if (cl != null && !cl.isClosed()) {
			cl.close();
		}
		return arr;
	}

    /**
     * Ratio of distance covered by the second fuel, computed like carburanteKm in getArrayConsumo:
     * the summed quantity of a tipoRif other than 1 (the last such group read), times the unit
     * factor and rounded, over the span between the lowest and highest odo. If every type-1 row
     * has spedito of at least 1, their summed spedito over the distance from the first type-1 odo
     * to the highest odo is used instead. Results above 0.6 are replaced by 0.08, or by 0.03 when
     * alimentazione1 is 5. Without second-fuel quantity the result is 0.
     */
    public double rapportoCarburante2(String id) {
        // calcola il rapporto carburante x il mezzo identificato da id
        // calcola x tutti i rifornimenti il rapporto carburante -> uso il tankFactor e divido x i chilometri percorsi
        double rapportoValore = 0, rapportoCarb = 0;
        int parziale = 0;
        String where = "mezzoId=? and tipoRif<100";
        String[] whereArgs = new String[]{id};
        // Grouped by tipoRif: the type-1 group gives the summed spedito, and any other group gives
        // its summed quantity.
        Cursor cr = db.query(false, "tabRif", new String[]{"sum(quantita)", "tipoRif", "sum(spedito)"}, where, whereArgs, "tipoRif", null, null, null);
        if (cr.moveToFirst()) {
            do {
                if (cr.getInt(1) == 1) {
                    parziale = cr.getInt(2);
                } else {
                    rapportoCarb = cr.getDouble(0);
                }
            } while (cr.moveToNext());
        }
        if (cr != null && !cr.isClosed()) {
            cr.close();
        }
        if (rapportoCarb > 0) {
            int kmMuovoOdo = 0;
            int kmMuovoRef = 0;
            boolean zeroParziale = false;
            String where2 = "mezzoId=? and tipoRif<100";
            String[] whereArgs2 = new String[]{id};
            // chilometri minimo e massimo dei rifornimenti del mezzo
            Cursor c3 = db.query(false, "tabRif", new String[]{"min(odo), max(odo)"}, where2, whereArgs2,
                    null, null, null, null);
            if (c3.moveToFirst()) {
                do {
                    kmMuovoOdo = c3.getInt(0);
                    kmMuovoRef = c3.getInt(1);
                } while (c3.moveToNext());
            }
            if (c3 != null && !c3.isClosed()) {
                c3.close();
            }
            int kilometraggio = kmMuovoRef - kmMuovoOdo;
            where2 = "mezzoId=? and tipoRif=1";
            whereArgs2 = new String[]{id};
            kmMuovoOdo = -1;
            // primo chilometraggio dei rifornimenti di tipo 1 e controllo dei parziali
            c3 = db.query(false, "tabRif", new String[]{"min(odo)", "min(spedito)"}, where2, whereArgs2,
                    null, null, null, null);
            if (c3.moveToFirst()) {
                do {
                    kmMuovoOdo = c3.getInt(0);
                    if (c3.getInt(1) < 1) {
                        zeroParziale = true;
                    }
                } while (c3.moveToNext());
            }
            if (c3 != null && !c3.isClosed()) {
                c3.close();
            }
            if (kmMuovoOdo > 0) {
                kmMuovoRef = kmMuovoRef - kmMuovoOdo;
            } else {
                kmMuovoRef = -1;
            }
            // fattore in base alle unita di misura del mezzo
            DbMezzo dbMezzo = new SqlMezzo().getMezzo(id);
            double tankFactor = 16;
            int nr = dbMezzo.getUm2();
            if (dbMezzo.getUm2() == 1) tankFactor = 60.5665872;
            if (nr == 2) tankFactor *= 4.54609188;
            if (dbMezzo.getUnitaDistanza() == 1) tankFactor /= 1.609344;    // miglia

            // Example: 50 with factor 16 gives 800; over a distance of 8000 this is 0.1.
            rapportoValore = tankFactor * rapportoCarb;
            rapportoValore = (double) (int) Math.round(rapportoValore);
            rapportoValore = rapportoValore / (double) kilometraggio;
            // Example: type-1 spedito sum 600, first type-1 odo 2000 and highest odo 8000 give
            // 600/6000 = 0.1.
            if (!zeroParziale && kmMuovoRef > 0 && parziale > 0) {
                rapportoValore = (float) Math.round(parziale) / (float) kmMuovoRef;
            }
            if (rapportoValore > (double) 0.6) {
                rapportoValore = 0.08;
                int al = dbMezzo.getAlimentazione1();
                if (al == 5) rapportoValore = 0.03;
                if (al == 4) rapportoValore = 0.08;
            }
        }
        return rapportoValore;
    }

    /**
     * Date, quantity, amount, type and brand of each row with tipoRif below 100, oldest first;
     * unit prices are left to the caller.
     */
    public ArrayList<DbConsumo> getPrezziPerMarca(String id) {
        // ritorno arraylist popolato con prezzi per marca
        ArrayList<DbConsumo> arrayList = new ArrayList<>();
        Calendar c = Calendar.getInstance();

        Cursor c2 = db.query(false, "tabRif", new String[]{"dataRif", "quantita", "importo", "tipoRif", "marca"}, "mezzoId=? and tipoRif<100", new String[]{id},
                null, null, "dataRif", null);
        if (c2.moveToFirst()) {
            do {
                DbConsumo dbConsumo = new DbConsumo();
                long data = c2.getLong(0);
                dbConsumo.setDataRifLong(data);
                dbConsumo.setQuantita(c2.getDouble(1));
                dbConsumo.setImporto(c2.getDouble(2));
                dbConsumo.setTipoRif(c2.getInt(3));
                dbConsumo.setMarca(c2.getString(4));
                arrayList.add(dbConsumo);
            } while (c2.moveToNext());
        }
        if (c2 != null && !c2.isClosed()) {
            c2.close();
        }
        return arrayList;
    }

    /**
     * Builds odometer points over time, sorted oldest first. Real readings come from rows with
     * tipoRif below 100 or equal to 501, plus maintenance with an odo when scelta is 0. They are
     * read newest first, and a reading is kept only if its odo is lower than the last kept one and
     * it falls on another day. Between two kept readings, points every giorniPasso days are
     * interpolated linearly. With scelta 0, points are then projected from the newest reading up
     * to today or the sale date.
     */
    public ArrayList<Chilometraggio> getChilometraggio(int scelta, String id) {
        // scelta = 0 --> dati reali, manutenzioni e proiezione fino ad oggi
        // scelta = 1 --> solo rifornimenti reali
        // viene calcolata una linea di possibili chilometraggi con pendenza come l'ultimo passo calcolato

        DbMezzo dbMezzo;
        ArrayList<Chilometraggio> arrayList = new ArrayList<>();
        ArrayList<Chilometraggio> arrayList2;
        int chilometraggioPrimo = 0, odoPrecedente = 0, passo = 0, a = 0;
        long dataPrimo = 0, dataPrecedente = 0, tempoDaPrimo;
        boolean primo = true;
        int giorniPasso;

        // A null id returns an empty list, because it cannot be bound.
        if (id == null) return arrayList;

        //cerca la prima data con dei chilometraggi inseriti
        long dataInizio = 0;
        String selection = "min(dataRif)";
        Cursor c4 = db.query(false, "tabRif"
                , new String[]{selection}, "mezzoId=? and tipoRif<500", new String[]{id},
                null, null, null, null);

        if (c4.moveToFirst()) {
            do {
                dataInizio = c4.getLong(0);
            } while (c4.moveToNext());
        }
        if (c4 != null && !c4.isClosed()) {
            c4.close();
        }

        //cerca la prima data con dati inseriti nella manutenzione
        selection = "min(dataSpesa)";
        c4 = db.query(false, "tabManutenzione"
                , new String[]{selection}, "mezzoId=? and odo >0 and toDo <10", new String[]{id},
                null, null, null, null);

        if (c4.moveToFirst()) {
            do {
                // The maintenance start date is used only when it is positive and earlier than the
                // refuel start.
                if (c4.getLong(0) > 0) if (c4.getLong(0) < dataInizio)
                    dataInizio = c4.getLong(0);
            } while (c4.moveToNext());
        }
        if (c4 != null && !c4.isClosed()) {
            c4.close();
        }

        // giorniPasso keeps the series near a thousand points: days of history divided by 1000 in
        // long division, or 1 for up to 1000 days. Example: 2500 or 2999 days both give 2.
        long iniziDatiModo = System.currentTimeMillis() - dataInizio;
        iniziDatiModo = TimeUnit.MILLISECONDS.toDays(iniziDatiModo);
        if (iniziDatiModo > 1000) {
            // oltre 1000 gg
            a = (int) Math.round(iniziDatiModo / 1000);
            giorniPasso = a;
        } else {
            giorniPasso = 1;
        }

        //calendari vari
        Calendar calDatiReali = Calendar.getInstance(Locale.getDefault());
        Calendar calcolaData = Calendar.getInstance(Locale.getDefault());

        // leggo ogni km inserito, dal piu recente al piu vecchio
        Cursor c;
        if (scelta == 0) {
            c = db.rawQuery("SELECT tabId as tabid, odo as odo, dataRif as data from tabRif where mezzoId =? and (tipoRif <100 or tipoRif =501) UNION ALL SELECT tabId as tabid, odo as odo, dataSpesa as data from tabManutenzione where mezzoId =? and odo >0 and dataSpesa >0 ORDER BY data desc, odo desc", new String[]{id, id});
        } else {
            c = db.rawQuery("SELECT tabId as tabid, odo as odo, dataRif as data from tabRif where mezzoId =? and (tipoRif <100 or tipoRif =501) ORDER BY data desc, odo desc", new String[]{id});
        }

        //controllo i dati dei pieni e delle manutenzioni e riempio i giorni tra due dati reali
        if (c.moveToFirst()) {
            do {
                int kilometraggio = c.getInt(1);
                long dataRef = c.getLong(2);
                // Readings with odo 0 are ignored.
                if (kilometraggio != 0) {
                    System.out.println("data " + dataRef + " km " + kilometraggio);
                    // scarto il dato se la sua data e successiva a quella del precedente salvato
                    if (!(dataPrecedente > 0 && dataRef > dataPrecedente)) {
                        if (odoPrecedente != 0) {
                            // odometro non minore del precedente: scarto
                            if (kilometraggio >= odoPrecedente) {
                                continue;
                            }
                            calDatiReali.setTimeInMillis(c.getLong(2));

                            // stessa data del precedente: scarto
                            LocalDate localDatiReali = LocalDate.fromCalendarFields(calDatiReali);
                            LocalDate localCalcolaData = LocalDate.fromCalendarFields(calcolaData);
                            if (localDatiReali.equals(localCalcolaData)) {
                                continue;
                            }
                            // conto i passi tra la data del precedente e quella attuale
                            Calendar cal = Calendar.getInstance(Locale.getDefault());
                            cal.setTime(calcolaData.getTime());
                            cal.add(Calendar.DAY_OF_MONTH, -1);
                            // ax counts the steps of giorniPasso days from the day before the
                            // newer reading back to the older reading's day. Example with step 1:
                            // newer 10500 on day D and older 10000 on D-5 give ax 5 and a step of
                            // 100, so D-1 to D-4 get 10400, 10300, 10200 and 10100.
                            int ax = 1;
                            LocalDate localCal = LocalDate.fromCalendarFields(cal);
                            while (!LocalDate.fromCalendarFields(calDatiReali).equals(localCal)) {
                                if (!(cal.getTimeInMillis() >= calDatiReali.getTimeInMillis())) { break; }
                                ax++;
                                cal.add(Calendar.DAY_OF_MONTH, -giorniPasso);
                                localCal = LocalDate.fromCalendarFields(cal);
                            }

                            if (ax > 0) {
                                // chilometri medi per passo tra i due dati reali
                                double passoMedio = (double) (odoPrecedente - kilometraggio) / ax;
                                double odoCalcolato = odoPrecedente;
                                // passo keeps the step of the last pair processed. Rows run newest
                                // first, so it ends as the step between the two oldest kept
                                // readings, and the projection below uses it.
                                passo = (int) passoMedio;
                                calcolaData.add(Calendar.DAY_OF_MONTH, -1);
                                localCal = LocalDate.fromCalendarFields(calcolaData);

                                while (!LocalDate.fromCalendarFields(calDatiReali).equals(localCal)) {
                                    if (!(calcolaData.getTimeInMillis() >= calDatiReali.getTimeInMillis())) {
                                        break;
                                    }
                                    Chilometraggio chilometraggio = new Chilometraggio();
                                    chilometraggio.setId("");
                                    odoCalcolato -= passoMedio;
                                    chilometraggio.setOdo((int) Math.round(odoCalcolato));
                                    chilometraggio.setQuando(calcolaData.getTimeInMillis());
                                    // Interpolated points are also marked reale 1; only projected
                                    // points get 0.
                                    chilometraggio.setReale(1);
                                    arrayList.add(chilometraggio);
                                    calcolaData.add(Calendar.DAY_OF_MONTH, -giorniPasso);
                                    localCal = LocalDate.fromCalendarFields(calcolaData);
                                }
                            }
                        }

                        Chilometraggio chilometraggio = new Chilometraggio();
                        chilometraggio.setId(c.getString(0));
                        chilometraggio.setOdo(kilometraggio);
                        chilometraggio.setQuando(c.getLong(2));
                        chilometraggio.setReale(1);
                        arrayList.add(chilometraggio);
                        // The newest kept reading anchors the projection.
                        if (primo) {
                            // primo dato salvato: il piu recente
                            dataPrimo = c.getLong(2);
                            chilometraggioPrimo = kilometraggio;
                            primo = false;
                        }
                        calcolaData.setTimeInMillis(c.getLong(2));
                        // salvo odo e data precedenti
                        odoPrecedente = kilometraggio;
                        dataPrecedente = dataRef;
                    }
                }
            } while (c.moveToNext());
        }
        // ordino i dati prima di calcolare la linea retta
        arrayList2 = ordinaChilometri(arrayList);
        if (c != null && !c.isClosed()) {
            c.close();
        }
        tempoDaPrimo = System.currentTimeMillis() - dataPrimo;
        tempoDaPrimo = TimeUnit.MILLISECONDS.toDays(tempoDaPrimo);
        // The projection runs only for scelta 0 when the newest reading is at least a day old. It
        // goes from giorniPasso days after that reading up to today, stopping at the sale date
        // when one is set.
        if (tempoDaPrimo > 0 && scelta == 0) {
            // proiezione dal dato piu recente fino ad oggi o alla data di vendita
            dbMezzo = new SqlMezzo().getMezzo(id);
            Calendar dataAttualmente = Calendar.getInstance(Locale.getDefault());
            Calendar dataPartenza = Calendar.getInstance(Locale.getDefault());
            dataPartenza.setTimeInMillis(dataPrimo);
            dataPartenza.add(Calendar.DAY_OF_MONTH, giorniPasso);
            if (passo < 0) {
                passo = 0;
            }
            // il passo viene sommato solo per i primi tre punti
            int cont = 0;
            int ax = 0;
            LocalDate localDataAttualmente = LocalDate.fromCalendarFields(dataAttualmente);
            LocalDate localDataPartenza = LocalDate.fromCalendarFields(dataPartenza);
            while (!localDataAttualmente.equals(localDataPartenza)) {
                if (dataPartenza.getTimeInMillis() > dataAttualmente.getTimeInMillis()) {break;}
                if (((dbMezzo.getDataVendita() > 0) && (dataPartenza.getTimeInMillis() > dbMezzo.getDataVendita()))) {break;}

                Chilometraggio chilometraggio = new Chilometraggio();
                chilometraggio.setId("");
                // The step is added only for the first three projected points, then the value
                // stays flat. Example: reading 20000 with passo 100 gives 20100, 20200, 20300,
                // 20300 and so on.
                if (cont < 3) ax += passo;
                chilometraggio.setOdo(chilometraggioPrimo + ax);
                chilometraggio.setQuando(dataPartenza.getTimeInMillis());
                chilometraggio.setReale(0);
                arrayList2.add(chilometraggio);
                dataPartenza.add(Calendar.DAY_OF_MONTH, giorniPasso);
                localDataPartenza = LocalDate.fromCalendarFields(dataPartenza);
                cont++;
            }
        }

        return (arrayList2);
    }

    /**
     * Ascending by date; equal dates keep their relative order, since Collections.sort is stable.
     */
    private ArrayList<Chilometraggio> ordinaChilometri(ArrayList<Chilometraggio> chilometraggioArrayList) {
        // ordino per data crescente
        Collections.sort(chilometraggioArrayList, new Comparator<Chilometraggio>() {
            public int compare(Chilometraggio l1, Chilometraggio l2) {
                Long m1 = l1.getQuando();
                Long m2 = l2.getQuando();
                return m1.compareTo(m2);
            }
        });
        return chilometraggioArrayList;
    }

    /**
     * Ascending by dataRif, stable for equal dates.
     */
    public ArrayList<DbConsumo> ordinaArrayConsumo(ArrayList<DbConsumo> dbConsumo) {
        // ordino per data crescente
        Collections.sort(dbConsumo, new Comparator<DbConsumo>() {
            public int compare(DbConsumo l1, DbConsumo l2) {
                return l1.getDataRif().compareTo(l2.getDataRif());
            }
        });
        return dbConsumo;
    }


    /**
     * Groups the vehicle's rows with tipoRif below 100 by week (typeG 1), month (2), year (3) or
     * all together (4), reading newest first and skipping rows dated in the future. Each group
     * gets totals of quantity and amount, a tipoRif 2 subtotal, counts, distance, fuel for
     * consumption, a date range and a title. A final total group is appended, and each group's
     * mediaConsumo compares its distance per unit with the overall one, scaled so the overall
     * value is 100.
     */
    public ArrayList<GruppoRifornimento> getArrayGruppoRif(final int typeG, String mezzoId) {
        System.out.println("NNN old 1 " + System.currentTimeMillis());
        ArrayList<GruppoRifornimento> listGruppi = new ArrayList<GruppoRifornimento>();

        double totLitriRif = 0;
        double totKmRif = 0;
        Date minData = new Date();
        minData.setTime(Long.MAX_VALUE);
        Date maxData = new Date();
        maxData.setTime(0);
        SimpleDateFormat spfmeseanno = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        Calendar calendarTemp = Calendar.getInstance(Locale.getDefault());
        long minDataRefuel = System.currentTimeMillis();
        long maxDataRefuel = 0;
        long dataMaxCheck = 0;
        long dataminCheck = 0;

        int iPrimoOdo = 0;
        int idOdoNonMostrato = 0;
        int lastOdo = 0;
        int lastOdoOld = 0;
        int lastOdoCurrent = 0;
        int refuelCounter = 0;
        int rifCounter1 = 0;
        double importoUltimoRifornimento = 0;

        GruppoRifornimento g1 = new GruppoRifornimento();
        double lastLiter = 0;

        // Rows come newest first, so a group's distance is measured from its own newest row down
        // to the newest row of the next, older group.
        ArrayList<DbRif> arrayTotale = getAllRif(mezzoId, false);
        int i = 0;
        boolean isFirst = true;
        int currentWeek = -1;
        int currentYear = -1;
        int currentMonth = -1;
        double currLiter = 0;

        int sizearrayTotale = arrayTotale.size();

        Calendar.getInstance(Locale.getDefault()).getTimeZone();

        for (DbRif currentRefuel : arrayTotale) {
            i++;
            // refuels dated in the future are skipped
            if (currentRefuel.getDataRif() > System.currentTimeMillis()) {
                continue;
            }

            if (dataminCheck == 0) {
                dataminCheck = currentRefuel.getDataRif();
                dataMaxCheck = currentRefuel.getDataRif();
            } else {
                if (currentRefuel.getDataRif() < dataminCheck) {
                    dataminCheck = currentRefuel.getDataRif();
                }
                if (currentRefuel.getDataRif() > dataMaxCheck) {
                    dataMaxCheck = currentRefuel.getDataRif();
                }
            }
            // iPrimoOdo is the first nonzero odo read, normally the newest row's, and is used for
            // the total's distance per day.
            if (iPrimoOdo == 0) {
                iPrimoOdo = currentRefuel.getOdo();
            }
            int odo = currentRefuel.getOdo();
            if (currentRefuel.getDataRif() < minDataRefuel) {
                minDataRefuel = currentRefuel.getDataRif();
            }
            if (currentRefuel.getDataRif() > maxDataRefuel) {
                maxDataRefuel = currentRefuel.getDataRif();
            }

            calendar.setTimeInMillis(currentRefuel.getDataRif());

            if (currentRefuel.getTipoRif() == 1) {
                lastLiter = currentRefuel.getQuantita();
            }

            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            // In January a week number above 50 belongs to the previous year's last week, so the
            // year is moved back for week grouping.
            if (week > 50 && month == 1 && typeG == 1) {
                year--;
            }
            // a new group starts when the week, month or year changes (or on the first refuel when grouping everything)
            if ((week != currentWeek && typeG == 1) || (month != currentMonth && typeG == 2) || (year != currentYear && typeG != 4)
                    || (typeG == 4 && isFirst)) {
                // Closing the previous group: pending partial quantities are added to it, its
                // distance is its newest odo minus this row's odo, and its date range is built.
                if (!isFirst) {

                    if (currLiter > 0) {
                        g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currLiter);
                        currLiter = 0;
                    }

                    g1.setTotChilometri(idOdoNonMostrato - currentRefuel.getOdo());
                    g1.setKmPerConsumo(idOdoNonMostrato - currentRefuel.getOdo());

                    g1.setNumeroRifornimenti(refuelCounter);
                    g1.setNumeroRifornimenti1(rifCounter1);

                    totKmRif += g1.getKmPerConsumo();
                    totLitriRif += g1.getLitriPerConsumo();

                    if (typeG == 1) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, currentYear);
                        cal.set(Calendar.MONTH, currentMonth - 1);
                        cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                        g1.setInizioData(cal.getTime());
                        cal.add(Calendar.DAY_OF_MONTH, 7);
                        g1.setFineData(cal.getTime());
                    }
                    if (typeG == 2) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, currentYear);
                        cal.set(Calendar.MONTH, currentMonth - 1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                        g1.setInizioData(cal.getTime());

                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                        g1.setFineData(cal.getTime());
                    }
                    // Yearly range: a cleared calendar set to the year gives its first instant.
                    // Day 31 (January's maximum), month December and maximal time fields then give
                    // the last millisecond of the year.
                    if (typeG == 3) {
                        calendarTemp.clear();
                        calendarTemp.set(Calendar.YEAR, currentYear);
                        g1.setInizioData(calendarTemp.getTime());
                        calendarTemp.set(Calendar.DAY_OF_MONTH, calendarTemp.getActualMaximum(Calendar.DAY_OF_MONTH));
                        calendarTemp.set(Calendar.MONTH, calendarTemp.getActualMaximum(Calendar.MONTH));
                        calendarTemp.set(Calendar.HOUR_OF_DAY, calendarTemp.getActualMaximum(Calendar.HOUR_OF_DAY));
                        calendarTemp.set(Calendar.MINUTE, calendarTemp.getActualMaximum(Calendar.MINUTE));
                        calendarTemp.set(Calendar.SECOND, calendarTemp.getActualMaximum(Calendar.SECOND));
                        calendarTemp.set(Calendar.MILLISECOND, calendarTemp.getActualMaximum(Calendar.MILLISECOND));
                        g1.setFineData(calendarTemp.getTime());
                    }
                    if (g1.getInizioData().before(minData)) {
                        minData = g1.getInizioData();
                    }
                    if (g1.getFineData().after(maxData)) {
                        maxData = g1.getFineData();
                    }

                    listGruppi.add(g1);
                    refuelCounter = 0;
                    rifCounter1 = 0;
                }
                g1 = new GruppoRifornimento();
                g1.setFunzione(typeG);
                // A week number above 52 is shown as week 1 of the next year.
                if (typeG == 1 && week > 52) {
                    year = year + 1;
                    week = 1;
                }
                g1.setNumeroSettimana(week);
                g1.setMese(month);
                g1.setAnno(year);
                Calendar.getInstance().setTimeInMillis(currentRefuel.getDataRif());

                int yearL = g1.getAnno();
                if (typeG == 1) {
                    if (week == 1 && month == 12)
                        yearL = yearL + 1;
                    else if (week > 50 && month == 1)
                        yearL = yearL - 1;
                }

                // The group's newest odo, which its distance is measured from.
                idOdoNonMostrato = currentRefuel.getOdo();
                if (typeG == 1) {
                    String titolo;
                    try {
                        Calendar calendartmp = Calendar.getInstance(Locale.getDefault());
                        calendartmp.set(Calendar.WEEK_OF_YEAR, week);
                        calendartmp.set(Calendar.YEAR, yearL);
                        calendartmp.set(Calendar.DAY_OF_WEEK, calendartmp.getFirstDayOfWeek());
                        Calendar calendarstart = Calendar.getInstance(Locale.getDefault());
                        calendarstart.setTime(calendartmp.getTime());
                        Calendar calendarend = Calendar.getInstance(Locale.getDefault());
                        calendarend.setTime(calendarstart.getTime());
                        calendarend.add(Calendar.DAY_OF_MONTH, 6);

                        titolo = DateUtils.formatDateRange(DBAdapter.getInstance().getContext(),
                                calendarstart.getTimeInMillis(),
                                calendarend.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        titolo = "??";
                    }
                    g1.setTitolo(String.format(Locale.getDefault(), "(%d) %s", g1.getNumeroSettimana(), titolo));
                } else if (typeG == 2) {
                    calendarTemp.clear();
                    calendarTemp.set(Calendar.DAY_OF_MONTH, 2);
                    calendarTemp.set(Calendar.MONTH, g1.getMese() - 1);
                    calendarTemp.set(Calendar.YEAR, g1.getAnno());
                    g1.setTitolo(spfmeseanno.format(calendarTemp.getTime()));
                } else if (typeG == 3) {
                    g1.setTitolo(String.format(Locale.getDefault(), "%d", g1.getAnno()));
                }

                // The last row read, the oldest, adds no fuel, since no distance is measured
                // before it. Partial fills are held in currLiter until the next full fill, or the
                // group change, adds them. Example, newest first: full 40 and partial 10 in one
                // group, then a full 35 in the older group as the last row. The first group gets
                // 40, then 10 more at the change; the 35 is not counted.
                if (i != sizearrayTotale) {
                    if (currentRefuel.getParziale() == 1) {
                        currLiter += currentRefuel.getQuantita();
                    } else {
                        g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currentRefuel.getQuantita());
                        g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currLiter);
                        currLiter = 0;
                    }
                }
                currentYear = year;
                currentWeek = week;
                currentMonth = month;
            } else if (i != sizearrayTotale) {
                if (currentRefuel.getParziale() == 1) {
                    currLiter += currentRefuel.getQuantita();
                } else {
                    g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currentRefuel.getQuantita());
                    g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currLiter);
                    currLiter = 0;
                }
            }
            // Totals include every row, partial or not; tipoRif 2 rows also add to the subtotals
            // and to rifCounter1.
            g1.setTotLitri(g1.getTotLitri() + currentRefuel.getQuantita());
            g1.setTotImporto(g1.getTotImporto() + currentRefuel.getPrezzo());
            if (currentRefuel.getTipoRif() == 2) {
                g1.setTotLitri1(g1.getTotLitri1() + currentRefuel.getQuantita());
                g1.setTotImporto1(g1.getTotImporto1() + currentRefuel.getPrezzo());
                rifCounter1++;
            }
            importoUltimoRifornimento = currentRefuel.getPrezzo();
            refuelCounter++;
            lastOdo = currentRefuel.getOdo();
            lastOdoOld = lastOdoCurrent;
            lastOdoCurrent = odo;
            isFirst = false;
        }

        // The last open group is closed the same way, with its distance running down to the oldest
        // row's odo.
        if (!isFirst && !g1.equals(null)) {

            g1.setImportoPrimoRif(importoUltimoRifornimento);

            if (typeG == 1) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, currentYear);
                cal.set(Calendar.MONTH, currentMonth - 1);
                cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                g1.setInizioData(cal.getTime());
                cal.add(Calendar.DAY_OF_MONTH, 7);
                g1.setFineData(cal.getTime());
            }
            if (typeG == 2) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, currentYear);
                cal.set(Calendar.MONTH, currentMonth - 1);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                g1.setInizioData(cal.getTime());

                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                g1.setFineData(cal.getTime());
            }
            if (typeG == 3) {
                calendarTemp.clear();
                calendarTemp.set(Calendar.YEAR, currentYear);
                g1.setInizioData(calendarTemp.getTime());
                calendarTemp.set(Calendar.DAY_OF_MONTH, calendarTemp.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendarTemp.set(Calendar.MONTH, calendarTemp.getActualMaximum(Calendar.MONTH));
                calendarTemp.set(Calendar.HOUR_OF_DAY, calendarTemp.getActualMaximum(Calendar.HOUR_OF_DAY));
                calendarTemp.set(Calendar.MINUTE, calendarTemp.getActualMaximum(Calendar.MINUTE));
                calendarTemp.set(Calendar.SECOND, calendarTemp.getActualMaximum(Calendar.SECOND));
                calendarTemp.set(Calendar.MILLISECOND, calendarTemp.getActualMaximum(Calendar.MILLISECOND));
                g1.setFineData(calendarTemp.getTime());
            }
            if (g1.getInizioData().before(minData)) {
                minData = g1.getInizioData();
            }
            if (g1.getFineData().after(maxData)) {
                maxData = g1.getFineData();
            }

            int min = idOdoNonMostrato - lastOdo;
            g1.setTotChilometri(min);
            g1.setKmPerConsumo(min);

            totKmRif += g1.getKmPerConsumo();
            totLitriRif += g1.getLitriPerConsumo();

            g1.setNumeroRifornimenti(refuelCounter);
            g1.setNumeroRifornimenti1(rifCounter1);
            listGruppi.add(g1);

            // Overall distance and fuel per day, over the span between the earliest group start
            // and the latest group end.
            DateTime dg1 = new DateTime(minData);
            DateTime dg2 = new DateTime(maxData);
            int longDays;
            try {
                longDays = Days.daysBetween(dg1.toLocalDate(), dg2.toLocalDate()).getDays();
            } catch (Exception e) {
                e.printStackTrace();
                longDays = 1;
            }

            double txtTotLitri = totLitriRif / longDays;
            double txtTotKm = totKmRif / (double) longDays;

            GruppoRifornimento g2 = new GruppoRifornimento();
            Calendar.getInstance().setTimeInMillis(minDataRefuel);

            int totGiorni = 0;
            int z = 0;
            // each group's consumption is compared with the overall average, which counts as 100
            for (GruppoRifornimento iterator : listGruppi) {
                GruppoRifornimento c = iterator;

                DateTime d1 = new DateTime(c.getInizioData());
                DateTime d2 = new DateTime(c.getFineData());

                DateTime dginizio = new DateTime(dataminCheck);
                DateTime dgfine = new DateTime(dataMaxCheck);

                // Each group's day count is clipped to now, to 7, 10 or 15 days after the newest
                // refuel for week, month or other grouping, and to the oldest refuel date. An
                // inverted range falls back to the whole refuel span, and fewer than one day
                // counts as one.
                if (d2.isAfter(System.currentTimeMillis())) {
                    d2 = new DateTime(System.currentTimeMillis());
                }
                if (d2.isAfter(dgfine)) {
                    int set = 15;
                    if (typeG == 1)
                        set = 7;
                    else if (typeG == 2)
                        set = 10;
                    d2 = new DateTime(dgfine.plusDays(set));
                }
                if (d1.isBefore(dginizio)) {
                    d1 = new DateTime(dginizio);
                }
                // a valid group range replaces the range of all refuels
                if (!d2.isBefore(d1)) {
                    dginizio = d1;
                    dgfine = d2;
                }
                int a;
                try {
                    a = Days.daysBetween(dginizio.toLocalDate(), dgfine.toLocalDate()).getDays();
                } catch (Exception e) {
                    e.printStackTrace();
                    a = 1;
                }
                int shouldUse = a;

                if (shouldUse < 1)
                    shouldUse = 1;
                totGiorni += shouldUse;
                double gg = c.getTotChilometri() / (double) shouldUse;
                double kml = c.getLitriPerConsumo() / (double) shouldUse;
                double litl = c.getKmPerConsumo() / (double) shouldUse;

                System.out.println("in data dataend " + shouldUse + " " + dgfine.toLocalDate() + " -> " + gg);

                // The day counts cancel, so this is the group's distance per unit divided by the
                // overall distance per unit, × 100. Example: 600 over 40 is 15 against an overall
                // 14, giving about 107.1.
                c.setMediaConsumo(litl / kml / (txtTotKm / txtTotLitri) * 100.0);
                c.setKmAlGiorno(gg);

                g2.setAnno(9999);
                g2.setMese(99);
                g2.setNumeroSettimana(999);
                g2.setInizioData(minData);
                g2.setFineData(maxData);
                g2.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.total));

                g2.setTotChilometri(g2.getTotChilometri() + c.getTotChilometri());

                g2.setNumeroRifornimenti(g2.getNumeroRifornimenti() + c.getNumeroRifornimenti());
                g2.setNumeroRifornimenti1(g2.getNumeroRifornimenti1() + c.getNumeroRifornimenti1());

                g2.setTotLitri(g2.getTotLitri() + c.getTotLitri());
                g2.setTotLitri1(g2.getTotLitri1() + c.getTotLitri1());
                g2.setTotImporto(g2.getTotImporto() + c.getTotImporto());
                g2.setTotImporto1(g2.getTotImporto1() + c.getTotImporto1());
                // For the last group, the total uses all distance, and all litres minus lastLiter,
                // the quantity of the last tipoRif 1 row read, which is the oldest one.
                if (z == listGruppi.size() - 1) {
                    g2.setKmPerConsumo(g2.getTotChilometri());
                    g2.setLitriPerConsumo(g2.getTotLitri() - lastLiter);
                } else {
                    g2.setKmPerConsumo(g2.getKmPerConsumo() + c.getKmPerConsumo());
                    g2.setLitriPerConsumo(g2.getLitriPerConsumo() + c.getLitriPerConsumo());
                }

                g2.setImportoPrimoRif(g2.getImportoPrimoRif() + c.getImportoPrimoRif());

                z++;
            }

            DateTime dv1 = new DateTime(dataminCheck);
            DateTime dv2 = new DateTime(dataMaxCheck);

            int a;
            try {
                a = Days.daysBetween(dv1.toLocalDate(), dv2.toLocalDate()).getDays();
            } catch (Exception e) {
                e.printStackTrace();
                a = 1;
            }
            System.out.println("in data finale " + totGiorni + " " + a + " " + (iPrimoOdo - lastOdoOld));

            // Total distance per day: the newest odo minus the odo of the last row read, over the
            // days between the oldest and newest refuel.
            g2.setKmAlGiorno((double) (iPrimoOdo - lastOdoCurrent) / a);
            g2.setMediaConsumo(100.0);

            listGruppi.add(g2);
        }

        System.out.println("NNN old 2 " + System.currentTimeMillis());
        return listGruppi;
    }

    /**
     * Maps the current cursor row, which must follow the LISTA_CAMPI order, to a DbRif. icona is
     * split by commas into icon, category, place id and card. Java's split drops trailing empty
     * fields, so "pump,3,," gives only icon and category and leaves place and card at their empty
     * defaults. A NULL icona becomes ",0,,", giving an empty icon and category 0. NULL marca and
     * viaggio become empty strings.
     */
    public DbRif riempiDb(Cursor rs) {
        DbRif c = new DbRif();
        c.setTabId(rs.getString(0));
        c.setMezzoId(rs.getString(1));
        c.setOdo(rs.getInt(2));
        c.setPrezzo(rs.getDouble(3));
        c.setQuantita(rs.getDouble(4));
        c.setParziale(rs.getInt(5));
        c.setSpedito(rs.getInt(6));
        c.setTipoRif(rs.getInt(7));
        c.setDataRif(rs.getLong(8));
        c.setLatitudine(rs.getDouble(9));
        c.setLongitudine(rs.getDouble(10));
        String combinedString = rs.getString(11);
        c.setPlaceId("");
        c.setFuelCardId("");
        c.setCategoria(0);
        if (combinedString == null) combinedString = ",0,,";
        String[] parts = combinedString.split(",");
        if (parts.length > 0) {
            c.setIcona(parts[0]);
        }
        if (parts.length > 1) {
            try {
                c.setCategoria(Integer.parseInt(parts[1]));
            } catch (Exception e) {
            }
        }
        if (parts.length > 2) {
            c.setPlaceId(parts[2]);
            if (c.getPlaceId() == null || c.getPlaceId().equals("null")) {
                c.setPlaceId("");
            }
        }
        // "x,1,p,cardNo:k7" yields card k7; a value without the prefix is used as it is.
        if (parts.length > 3) {
            String fuelCard = parts[3];
            if (fuelCard.startsWith("cardNo:")) {
                fuelCard = fuelCard.substring("cardNo:".length());
            }
            c.setFuelCardId(fuelCard);
        }
        c.setIndirizzo(rs.getString(12));
        c.setNote(rs.getString(13));
        c.setMarca(rs.getString(14));
        c.setIndirizzoStation(rs.getString(15));
        c.setViaggio(rs.getString(16));
        c.setCreatedAt(rs.getLong(17));
        c.setModifiedAt(rs.getLong(18));
        c.setWeatherTemperature(rs.getDouble(19));
        c.setMeanTemperature(rs.getDouble(20));
        c.setWeatherConditions(rs.getString(21));
        c.setWeatherHumidity(rs.getDouble(22));
        c.setWeatherFeelsLike(rs.getDouble(23));
        c.setNumSteps(rs.getInt(24));
        c.setTimeDriving(rs.getInt(25));
        c.setTipoViaggio(rs.getInt(26));
        c.setTipoSpesa(rs.getInt(27));
        c.setVarie(rs.getString(28));
        if (c.getMarca() == null)
            c.setMarca("");
        if (c.getViaggio() == null)
            c.setViaggio("");
        return c;
    }

    /**
     * Proposes values for a new refuel. Rows with tipoRif below 100 are read by odo descending.
     * The first row of the requested type (0 means any) gives the last odo, quantity and amount;
     * the second gives the distance between the two. Returns zeros when no row matches, when the
     * given odo is not above the last matching one, or when it is below the vehicle's highest odo.
     */
    public RifornimentoAutomatico calcolaRifAutomatico(DbMezzo mezzo, long dataRif, int odo, double importo, double quantita, double prezzo, int tipoRif) {
        RifornimentoAutomatico r = new RifornimentoAutomatico();
        r.setOdo(0);
        r.setQuantita(0);
        r.setImporto(0);
        Cursor c = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and tipoRif<100",
                new String[]{mezzo.getTabId()}, null, null,
                "odo desc", null);
        int contaLetti=0;
        double imp=0; double qta=0;
        long giorniUltimo=0;
        int stepUltimo=0;
        int odom2=0;
        int steps=0;
        if (c.moveToFirst()) {
            do {
                DbRif dbrif = riempiDb(c);
                // odom2 is the highest odo of any type, taken from the first row read.
                if (stepUltimo==0 && odom2==0) {
                    odom2=dbrif.getOdo();
                }
                // controllo se passato anche il tipo (0=tutti)
                if (tipoRif==0 || tipoRif==dbrif.getTipoRif()) {
                    if (contaLetti > 0) {
                        steps = stepUltimo - dbrif.getOdo();
                        break;
                    } else {
                        imp = dbrif.getPrezzo();
                        qta = dbrif.getQuantita();
                        stepUltimo = dbrif.getOdo();
                        giorniUltimo= dbrif.getDataRif();
                        contaLetti++;
                    }
                }
            } while (c.moveToNext());
        }
        if (c!=null && !c.isClosed()) c.close();
        if (contaLetti==0) return r;
        if (odo!=0 && odo<=stepUltimo) return r;
        if (odo!=0 && odo<odom2) return r;
        double consumoMezzo=mezzo.getUltimoConsumo();
        double prezzoAlLitro=imp/qta;
        long dataIniziale= System.currentTimeMillis()-giorniUltimo;
        long giorni= TimeUnit.MILLISECONDS.toDays(dataIniziale);
        // Nothing given: repeat the last refuel one gap further on, with its quantity and amount,
        // repricing the amount when a different unit price is passed. Example: last at 20000 after
        // a 600 gap gives 20600.
        if (odo==0 && quantita==0 && importo==0) {
            //prendo il valore uguale all'ultimo
            r.setOdo(stepUltimo + steps);
            r.setQuantita(qta);
            r.setImporto(imp);
            if (prezzo!=0) {
                if (prezzo!=r.getImporto()/r.getQuantita()) {
                    r.setImporto(r.getQuantita()*prezzo);
                }
            }
            return r; //invio i dati ultimi registrati
        } else {
            // Missing values are filled from the known ones. The odo comes from quantity ×
            // mezzo.getUltimoConsumo(), from the amount at the last unit price, or from the last
            // gap. The quantity comes from distance / consumption, and the amount from quantity ×
            // last unit price. Example: last odo 20000, consumption 15 and quantity 40 give odo
            // 20600, and at 1.8 per unit the amount is 72.
            if (odo != 0) r.setOdo(odo);
            else {  //  non posso solo sapere l'odometro
                if (quantita!=0) { //se la quantita' alimentata la so stimo odometro da quantita'
                    r.setOdo((int)(Math.round(consumoMezzo*quantita)+stepUltimo));
                } else {
                    if (importo != 0) {  //se conosco l'importo stimo la distanza dal prezzo al litro precedente
                        r.setOdo((int) (Math.round((importo / prezzoAlLitro)*consumoMezzo) + stepUltimo));
                    } else r.setOdo( steps + stepUltimo);  //stimo l'odometro dalla distanza tra gli ultimi due rifornimenti
                }
            }
            if (quantita != 0) {
                r.setQuantita(quantita);
            } else {//ricavo la quantita' dall'odometro
                r.setQuantita((double)(r.getOdo() - stepUltimo) / consumoMezzo);
            }
            if (importo != 0) {
                r.setImporto(importo);
            } else {  //conosco l'odometro ma non l'importo
                r.setImporto(r.getQuantita() * prezzoAlLitro);  //importo uguale a quantita' per prezzo al litro medio
            }
            // se e' passato un prezzo al litro diverso, ricalcolo l'importo sulla quantita'
            if (prezzo!=0) {
                // A passed unit price overrides any derived amount when it differs from importo /
                // quantita.
                if (prezzo!=r.getImporto()/r.getQuantita()) {
                    r.setImporto(r.getQuantita()*prezzo);
                }
            }
            return r;
        }
    }

    /**
     * Converts a Date to epoch milliseconds; null stays null.
     */
    public static Long persistDate(Date date) {
        if (date != null) {
            return date.getTime();
        }
        return null;
    }

    /**
     * A NULL column gives null; otherwise the epoch value is returned as a Date.
     */
    public static Date loadDate(Cursor cursor, int indice) {
        if (cursor.isNull(indice)) {
            return null;
        }
        return new Date(cursor.getLong(indice));
    }


    /**
     * Exports tabRif rows as JSON objects keyed by column name, in chunks. An empty or null
     * mezzoId exports every row, a comma-separated list exports those vehicles, and anything else
     * exports one vehicle. Each chunk goes to GestisciDropbox when percorso is set and to
     * DBAdapter's nomeTabella when that is set, numbered from 1. Only the last chunk is returned.
     */
    public JSONArray salvaTabellaTranche(String mezzoId, String nomeTabella,String percorso,String nota, long dalKm) {

	Cursor cPragma=DBAdapter.getInstance().getDb().rawQuery("PRAGMA table_info(tabRif)", null);
	HashMap<String,String> mappaTipi=new HashMap<>();
	try {

	    int numeroColonna = cPragma.getColumnIndexOrThrow("name");
	    int tipoColonna = cPragma.getColumnIndexOrThrow("type");
	    int noNullColonna = cPragma.getColumnIndexOrThrow("notnull");
	    int defaultColonna = cPragma.getColumnIndexOrThrow("dflt_value");
	    ArrayList<String> campoIntero = new ArrayList<String>();

	    while (cPragma.moveToNext()) {
		mappaTipi.put(cPragma.getString(numeroColonna), cPragma.getString(tipoColonna));
	    }
	}

	finally {

	    cPragma.close();

	}
	//bisogna fare prima la query per ricavarsi i tipi di colonna..

		int numManda=1; // numero del blocco da salvare
		Cursor cc;
		if (mezzoId==null || mezzoId.equals("")) {
		  cc=db.rawQuery("SELECT  * FROM tabRif" , null);
		} else {

			// One ? per vehicle id: "a,b,c" gives "?,?,?", bound to the three ids.
			if (mezzoId.contains(",")) {
				String[] arr=mezzoId.split(",");
				 String segnaposti="";
				 boolean aprVirgo=false;
				 for (int j = 0; j < arr.length; j++){
					 if (aprVirgo) segnaposti=segnaposti+",";
			 		 segnaposti=segnaposti+"?";
			 		 aprVirgo=true;
				 }
				cc = db.rawQuery("SELECT  * FROM tabRif where mezzoId in ("+ segnaposti+")", arr);
			} else {
				cc = db.rawQuery("SELECT  * FROM tabRif where mezzoId = ?", new String[]{mezzoId});
			}
		}
     	   JSONArray js=new JSONArray();
    		 boolean hasValues=false;
    		cc.moveToFirst();
    		int riga=0;
    		while (!cc.isAfterLast()) {

     		   riga++;
     		   int totalColumn = cc.getColumnCount();
		        JSONObject rowObject = new JSONObject();
    		    for (int i = 0; i < totalColumn; i++) {

		            if (cc.getColumnName(i) != null)  {
		                try {
		                    // Non-null values are written as strings through getString;
		                    // decodeJson's getInt and getDouble convert numeric strings back.
		                    if (cc.getString(i) != null) {
		                        rowObject.put(cc.getColumnName(i), cc.getString(i));
		                        }

		                     else {  //provo a mettere zero se il tipo colonna è numerico oppure una stringa vuota
		                    	 if (mappaTipi.containsKey(cc.getColumnName(i)))  {
		                    		 if (mappaTipi.get(cc.getColumnName(i)).equals("INTEGER") ||
                                             mappaTipi.get(cc.getColumnName(i)).equals("DOUBLE") ||
                                             mappaTipi.get(cc.getColumnName(i)).equals("DATETIME")
                                             )
		                    			     rowObject.put(cc.getColumnName(i), 0);
		                    		 else
		                    			 rowObject.put(cc.getColumnName(i), "" );
		                    	 }
		                    	 else {
		                    		 // il tipo colonna non esiste non so se INTEGER, lo identifico dal valore di ritorno
                                    if (cc.getType(i)==Cursor.FIELD_TYPE_FLOAT || cc.getType(i)==Cursor.FIELD_TYPE_INTEGER) {
                                        rowObject.put(cc.getColumnName(i), 0);
                                    } else {
                                        rowObject.put(cc.getColumnName(i), "" );
                                    }
                                }
		                     }
		                }
		                catch (Exception e) {
		                	Log.d("TAG_NAME", e.getMessage());
		                }
		            }
		        }

    		    js.put(rowObject);

    		    // A chunk closes after 501 rows: 1203 rows give chunks of 501, 501 and 201,
    		    // numbered 1 to 3.
    		    if (riga>500) {

					if (percorso!=null) {
						GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("RIF", js, numManda);
					}
					if (nomeTabella != null) {
						DBAdapter.getInstance().salvaJSONArray("RIF", js, nomeTabella, numManda);
					}

					numManda++;
							js=new JSONArray();
							riga=0;
						}

			hasValues=true;
			cc.moveToNext();
		}
			cc.close();
			// The remainder is saved, and an empty export still saves one empty array. When the
			// row count is an exact multiple of 501, no extra chunk is written.
			if (riga>0 || !hasValues) {
				if (percorso!=null) {
					GestisciDropbox.getInstance(DBAdapter.getInstance().getContext()).salvaJSONArray("RIF", js, numManda);
				}
				if (nomeTabella != null) {
					DBAdapter.getInstance().salvaJSONArray("RIF", js, nomeTabella, numManda);
				}
			}


				return js;
		}

    /**
     * Builds a DbRif from a JSON row as written by codificaJson or salvaTabellaTranche. tabId,
     * mezzoId, odo, parziale, importo, latitudine, longitudine, spedito, quantita and tipoRif are
     * required and throw JSONException when missing. Other fields fall back to empty or zero
     * values, and viaggio is left untouched when absent.
     */
    public DbRif decodeJson(JSONObject jrif) throws JSONException {
	DbRif dbRif=new DbRif();
		dbRif.setTabId(jrif.getString("tabId"));
		dbRif.setMezzoId(jrif.getString("mezzoId"));
	Long encoded=0L;
	// Dates are tried first as "yyyy-MM-dd HH:mm:ss" text, then as epoch milliseconds; a missing
	// or unreadable value gives 0.
	try {
        Date date = sdf.parse( jrif.getString("dataRif") );
        cal.setTime(date);    // assigns calendar to given date
        encoded = cal.getTimeInMillis();
}
	catch (ParseException e) {
		try {
			encoded= Long.parseLong(jrif.getString("dataRif"));
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}
	catch (JSONException err) {
		err.printStackTrace();
	}

    cal.setTimeInMillis(encoded);
    dbRif.setDataRif(cal.getTimeInMillis());

		dbRif.setOdo(jrif.getInt("odo"));
		dbRif.setParziale(jrif.getInt("parziale"));
		dbRif.setPlaceId("");  //per evitare che le tracce sincronizzate importate abbiano a null
		dbRif.setFuelCardId("");
		// icona is unpacked as in riempiDb; without it, icon, category, place and card are all
		// cleared.
		if (jrif.has("icona")) {
			String s = jrif.getString("icona");
			dbRif.setCategoria(0);
			if (s==null) s=",0,,";
			String[] ss = s.split(",");
			if (ss.length > 0) dbRif.setIcona(ss[0]);
			if (ss.length > 1) {
				try {
					dbRif.setCategoria(Integer.parseInt(ss[1]));
				} catch (Exception e) {
				}
			}
			if (ss.length > 2){
				dbRif.setPlaceId(ss[2]);
				if (dbRif.getPlaceId()==null || dbRif.getPlaceId().equals("null")) dbRif.setPlaceId("");
			}

			if (ss.length > 3) {
				String c = ss[3];
				if (c.startsWith("cardNo:")) c = c.substring(7);
				dbRif.setFuelCardId(c);
			}


		} else {
			dbRif.setIcona("");
			dbRif.setCategoria(0);
			dbRif.setPlaceId("");
			dbRif.setFuelCardId("");
		}

		if (jrif.has("note")) dbRif.setNote(jrif.getString("note"));
		else dbRif.setNote("");
	dbRif.setPrezzo(jrif.getDouble("importo"));
	if (jrif.has("indirizzo")) dbRif.setIndirizzo(jrif.getString("indirizzo"));
		else dbRif.setIndirizzo("");

		dbRif.setLatitudine(jrif.getDouble("latitudine"));
		dbRif.setLongitudine(jrif.getDouble("longitudine"));
		dbRif.setSpedito(jrif.getInt("spedito"));
		dbRif.setQuantita(jrif.getDouble("quantita"));
		dbRif.setTipoRif(jrif.getInt("tipoRif"));
		if (jrif.has("marca")) dbRif.setMarca(jrif.getString("marca"));
		else dbRif.setMarca("");
		if (jrif.has("indirizzo_station")) dbRif.setIndirizzoStation(jrif.getString("indirizzo_station"));
		else dbRif.setIndirizzoStation("");
		if (jrif.has("viaggio")) {
			dbRif.setViaggio(jrif.getString("viaggio"));
		}

		// modified_at and created_at use the same text-then-epoch fallback as dataRif.
		encoded=0L;
		try {
			Date date = sdf.parse( jrif.getString("modified_at") );
			cal.setTime(date);    // assigns calendar to given date
			encoded = cal.getTimeInMillis();
		}
		catch (ParseException e) {
			try {
				encoded= Long.parseLong(jrif.getString("modified_at"));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		catch (JSONException err) {
			err.printStackTrace();
		}

		dbRif.setModifiedAt(encoded);
		encoded=0L;
		try {
			Date date = sdf.parse( jrif.getString("created_at") );
			cal.setTime(date);    // assigns calendar to given date
			encoded = cal.getTimeInMillis();
		}
		catch (ParseException e) {
			try {
				encoded= Long.parseLong(jrif.getString("created_at"));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		catch (JSONException err) {
			err.printStackTrace();
		}

		dbRif.setCreatedAt(encoded);

	if (jrif.has("weather_temperature")) dbRif.setWeatherTemperature(jrif.getDouble("weather_temperature"));
	else dbRif.setWeatherTemperature(0);

	if (jrif.has("mean_temperature")) dbRif.setMeanTemperature(jrif.getDouble("mean_temperature"));
	else dbRif.setMeanTemperature(0);

	if (jrif.has("weather_conditions")) dbRif.setWeatherConditions(jrif.getString("weather_conditions"));
	else dbRif.setWeatherConditions(null);



	if (jrif.has("weather_humidity")) dbRif.setWeatherHumidity(jrif.getDouble("weather_humidity"));
	else dbRif.setWeatherHumidity(0);

	if (jrif.has("weather_feels_like")) dbRif.setWeatherFeelsLike(jrif.getDouble("weather_feels_like"));
	else dbRif.setWeatherFeelsLike(0);

	if (jrif.has("num_steps")) dbRif.setNumSteps(jrif.getInt("num_steps"));
	else dbRif.setNumSteps(0);

	if (jrif.has("time_driving")) dbRif.setTimeDriving(jrif.getInt("time_driving"));
	else dbRif.setTimeDriving(0);
	// tipo_viaggio and tipo_spesa default to 0, and a value that is not an integer also leaves 0.
	dbRif.setTipoViaggio(0);
	  try {
 	if (jrif.has("tipo_viaggio")) {
           dbRif.setTipoViaggio(jrif.getInt("tipo_viaggio"));
        } else dbRif.setTipoViaggio(0);
      } catch (JSONException err) {

      }

	  dbRif.setTipoSpesa(0);
	  try {
        if (jrif.has("tipo_spesa")) {
            dbRif.setTipoSpesa(jrif.getInt("tipo_spesa"));
        } else dbRif.setTipoSpesa(0);
      } catch (JSONException err) {

      }
      if (jrif.has("varie")) {
          dbRif.setVarie(jrif.getString("varie"));
      } else dbRif.setVarie("");

		return dbRif;

	}


	/**
	 * Monthly cost and distance per vehicle from rows with tipoRif below 100, oldest first,
	 * optionally limited to the vehicles in mm2018. A full type-1 row (not partial, not tipoRif 2)
	 * closes a segment: its amount plus any pending partial or type-2 amounts, and the distance
	 * from the previous full row, labelled with its yyyyMM month. The first full row of a vehicle
	 * only sets the starting odo. Pending amounts left at the end are added afterwards, and then
	 * each vehicle's entries are merged by month, with missing months filled in.
	 */
	public ArrayList<SpesaMese> getAllCarConsumi(boolean escludi, ArrayList<DbMezzo> mm2018)
	{

		HashMap<String, ArrayList<SpesaMese>> mappaMezzo = new HashMap<String, ArrayList<SpesaMese>>(30);
		HashMap<String, PerControlloAllCar> temprAnno =new HashMap<String, PerControlloAllCar>(10);
		HashMap<String,Integer> odoIniziale=new  HashMap<String,Integer>(10);
		HashMap<String, Double> allIfuel2018=new HashMap<String, Double>(10);
		HashMap<String, Double> allOfuel2018=new HashMap<String, Double>(10);
		HashMap<String, Double> allIimporto2018=new HashMap<String, Double>(10);
		HashMap<String, Integer>  mappa2018=new HashMap<String,Integer>();
		 
		
		
		if (mm2018!=null) {
		 for (DbMezzo mm:mm2018) {
				 String mezzoId=mm.getTabId();
				  mappa2018.put(mezzoId,1);
		 }
		}

		String[] campi;
			campi=new String[] {"dataRif","mezzoId","odo","parziale",
		"tipoRif","importo"};
 
		Calendar fromCal=Calendar.getInstance(Locale.getDefault());
		 
	     SimpleDateFormat sdf =  new SimpleDateFormat("yyyyMM");
	    SimpleDateFormat sdfAll =  new SimpleDateFormat("yyyyMM", Locale.US);
	    
	    String where;
	 
	    where="tipoRif<100";
		Cursor c=db.query(false,"tabRif",campi, where, null, null, null, "dataRif", null);
		if (c.moveToFirst()) {
			do {
				long dataLetta=c.getLong(0);
				String idMezzo=c.getString(1);
				if (mm2018!=null ) { if (!mappa2018.containsKey(idMezzo)) continue;  }

				int odoLetto=c.getInt(2);
				int parziale=c.getInt(3);
				int tipoRif=c.getInt(4);
				double importo=c.getDouble(5);
				// A pending accumulator extends its end date and odo with every row, full ones
				// included, before a full row consumes it.
				if (temprAnno.containsKey(idMezzo)) {
					PerControlloAllCar per=temprAnno.get(idMezzo);
					per.setDataFin(dataLetta);
					per.setKmFinale(odoLetto);
					temprAnno.put(idMezzo, per);
				}
				// Example: full at 10000 (start only), a partial costing 20, then a full at 10600
				// costing 50. This gives one entry for the second full row's month, with cost 70
				// and distance 600.
				if (parziale != 1 && tipoRif!=2 ) {
					if (temprAnno.containsKey(idMezzo)) {
						PerControlloAllCar perc=temprAnno.get(idMezzo);
						importo+=perc.getImporto();
						temprAnno.remove(idMezzo);  //e lo elimino
					}
					if (odoIniziale.containsKey(idMezzo)) {
						int precedente=odoIniziale.get(idMezzo);
						ArrayList<SpesaMese> valori;
						if (mappaMezzo.containsKey(idMezzo))
							valori=mappaMezzo.get(idMezzo);
						else valori=new ArrayList<SpesaMese>(10);
						odoIniziale.put(idMezzo, odoLetto);
						fromCal.setTimeInMillis(dataLetta);
						SpesaMese spesa=new SpesaMese();
						spesa.setAnnoMese(sdf.format(fromCal.getTime()));
						spesa.setCosto(importo);

						spesa.setDistanza(odoLetto-precedente);
						valori.add(spesa);
						mappaMezzo.put(idMezzo, valori);
					} else {
						odoIniziale.put(idMezzo, odoLetto);
					}
				} else {
					// Partial and type-2 rows add their amount to the pending accumulator and
					// count as skipped.
					if (temprAnno.containsKey(idMezzo)) {  //rifornimento parziale
						PerControlloAllCar perCont=temprAnno.get(idMezzo);
						perCont.setImporto(perCont.getImporto() + importo);
						perCont.setQuantiSaltati(perCont.getQuantiSaltati() + 1);
					} else {
						PerControlloAllCar perCont=new PerControlloAllCar();
						perCont.setImporto(importo);
						perCont.setDataIni(dataLetta);
						perCont.setDataFin(dataLetta);

						perCont.setKmFinale(odoLetto);
						perCont.setKmIniziale(odoLetto);
						perCont.setQuantiSaltati(perCont.getQuantiSaltati() + 1);
						temprAnno.put(idMezzo,perCont);
					}

				}
			} while (c.moveToNext());
		}
		if (c!=null && !c.isClosed()) c.close();
		for (Map.Entry<String, PerControlloAllCar> entry : temprAnno.entrySet()) {
			PerControlloAllCar perCont=entry.getValue();
			Calendar userAge = Calendar.getInstance(Locale.getDefault());
			userAge.setTimeInMillis(perCont.getDataIni());
			String meseIniziale=sdf.format(userAge.getTime());
			userAge.setTimeInMillis(perCont.getDataFin());
			String meseFinale=sdf.format(userAge.getTime());
			int kmFinale=perCont.getKmFinale();
			int kmIniziale=perCont.getKmIniziale();
			double importo=perCont.getImporto();
			ArrayList<SpesaMese> valori;
			if (mappaMezzo.containsKey(entry.getKey())) {
				valori=mappaMezzo.get(entry.getKey());
			} else
				valori=new ArrayList<SpesaMese>(10);
			// Vehicle with no complete segment: the whole pending amount and distance are reported
			// for the last month and, when different, also for the first month.
			if (valori.size() == 0) { //nessuna spesa completa
				if (!meseIniziale.equals(meseFinale)) {
					SpesaMese spesa = new SpesaMese();
					spesa.setDistanza(kmFinale - kmIniziale);
					spesa.setAnnoMese(meseIniziale);
					spesa.setMezzoId(entry.getKey().toString());
					spesa.setCosto(perCont.getImporto());
					valori.add(spesa);
				}
				SpesaMese spesa = new SpesaMese();
				spesa.setDistanza(kmFinale - kmIniziale);
				spesa.setAnnoMese(meseFinale);
				spesa.setMezzoId(entry.getKey().toString());
				spesa.setCosto(perCont.getImporto());
				valori.add(spesa);
				mappaMezzo.put(entry.getKey().toString(), valori);
			} else { //esistono spese
				// With complete segments, pending amounts are reported only for a month not
				// already present, and only when more than two rows were skipped.
				if (!valori.get(valori.size() - 1).getAnnoMese().equals(meseFinale)) {
					if (!(perCont.getQuantiSaltati() > 2)) continue; //aggiungo solo se i rifornimenti saltati sono piu' di 2
					SpesaMese spesa = new SpesaMese();
					spesa.setDistanza(kmFinale - kmIniziale);
					spesa.setAnnoMese(meseFinale);
					spesa.setMezzoId(entry.getKey().toString());
					spesa.setCosto(perCont.getImporto());
					valori.add(spesa);
					mappaMezzo.put(entry.getKey().toString(), valori);
				}
			}

		}
		ArrayList<SpesaMese> elencoFinale=new ArrayList<SpesaMese>(100);

		Iterator<Map.Entry<String, ArrayList<SpesaMese>>> it = mappaMezzo.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<SpesaMese>> pair=it.next();
			SpesaMese spesa=new SpesaMese();
			spesa.setMezzoId(pair.getKey().toString());
			spesa.setDistanza(0);
			spesa.setCosto(0);
			String aMese="";
			// Merges consecutive entries of the same month. For a jump, every month in between is
			// added as a copy of the previous month's totals marked creato. Example: entries in
			// months M and M+3 give M, M+1 and M+2 (copying M), then M+3. This relies on entries
			// being in month order, which the date-ordered query provides.
			for (SpesaMese s: pair.getValue()) {
				if (aMese.equals("")) {
					aMese=s.getAnnoMese();
					spesa.setAnnoMese(s.getAnnoMese());
				}
				if (aMese.equals(s.getAnnoMese())) {
					spesa.setDistanza(spesa.getDistanza()+s.getDistanza());
					spesa.setCosto(spesa.getCosto()+s.getCosto());
				} else {
					elencoFinale.add(spesa);
					String newMese=addMese(aMese);
					while (!newMese.equals(s.getAnnoMese())) {  //nel caso manchino alcuni valori
						SpesaMese newSpesa=new SpesaMese();
						newSpesa.setCosto(spesa.getCosto());
						newSpesa.setMezzoId(spesa.getMezzoId());
						newSpesa.setDistanza(spesa.getDistanza());
						newSpesa.setCreato(true);
						newSpesa.setAnnoMese(newMese);
						elencoFinale.add(newSpesa);
						newMese=addMese(newMese);
					}

					aMese=s.getAnnoMese();
					spesa=new SpesaMese();
					spesa.setMezzoId(pair.getKey().toString());
					spesa.setAnnoMese(s.getAnnoMese());
					spesa.setDistanza(0);
					spesa.setCosto(0);
					spesa.setDistanza(spesa.getDistanza()+s.getDistanza());
					spesa.setCosto(spesa.getCosto()+s.getCosto());
				}

			}
			// The last month is added only when its distance is positive.
			if (spesa.getDistanza()>0 ) elencoFinale.add(spesa);
			it.remove();
		}

	 		return elencoFinale;
	}


	
	/**
	 * Adds one month to a yyyyMM string; month 12 rolls to month 01 of the next year. Other
	 * lengths or non-digits throw NumberFormatException.
	 */
	public static String addMese(String value) {
		// converte aaaamm in aaaamm (mese successivo)
		int aaaa=Integer.parseInt(value.substring(0,4));
		int mm=Integer.parseInt(value.substring(4));
		if(mm==12) {
			aaaa++; mm=1;
		}
		else mm++;
		return String.format("%04d%02d",aaaa, mm);
	}


	/**
	 * Serialises a DbRif with the same keys decodeJson reads, with icona packed as in riempiDati,
	 * and clears a comma-containing or *MANUAL place id on rif. JSONObject.put with a null value
	 * removes the key, so null fields are simply absent and decodeJson's defaults apply.
	 */
	public JSONObject codificaJson(DbRif rif) {
		JSONObject jObject=new JSONObject();
		try {
			jObject.put("tabId",rif.getTabId());
			jObject.put("mezzoId",rif.getMezzoId());
			jObject.put("odo",rif.getOdo());
			jObject.put("importo",rif.getPrezzo());
			jObject.put("quantita",rif.getQuantita());
			jObject.put("parziale",rif.getParziale());
			jObject.put("spedito",rif.getSpedito());
			jObject.put("tipoRif", rif.getTipoRif());
			// dataRif and the timestamps are written as epoch numbers, which decodeJson also
			// accepts.
			jObject.put("dataRif",rif.getDataRif());
			jObject.put("latitudine",rif.getLatitudine());
			jObject.put("longitudine",rif.getLongitudine());
			String cardId="";
			if(rif.getFuelCardId()!=null && !rif.getFuelCardId().equals("")) cardId="cardNo:"+rif.getFuelCardId();
			if(rif.getPlaceId().contains(",") || rif.getPlaceId().startsWith("*MANUAL")) rif.setPlaceId("");
			jObject.put("icona",String.format("%s,%d,%s,%s",rif.getIcona(),rif.getCategoria(),rif.getPlaceId(),cardId));
			jObject.put("indirizzo",rif.getIndirizzo());
			jObject.put("note",rif.getNote());
		jObject.put("marca",rif.getMarca());
		jObject.put("indirizzo_station",rif.getIndirizzoStation());
		jObject.put("viaggio",rif.getViaggio());
		jObject.put("created_at", rif.getCreatedAt());
		jObject.put("modified_at", rif.getModifiedAt());
		jObject.put("weather_temperature", rif.getWeatherTemperature());
		jObject.put("mean_temperature", rif.getMeanTemperature());
		jObject.put("weather_conditions", rif.getWeatherConditions());
		jObject.put("weather_humidity", rif.getWeatherHumidity());
		jObject.put("weather_feels_like", rif.getWeatherFeelsLike());
		jObject.put("num_steps", rif.getNumSteps());
		jObject.put("time_driving", rif.getTimeDriving());
		jObject.put("tipo_viaggio", rif.getTipoViaggio());
		jObject.put("tipo_spesa", rif.getTipoSpesa());
		jObject.put("varie", rif.getVarie());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObject;
	}

	public ArrayList<Integer> getGliAnniTutti(String mezzoId)
	
	{
		ArrayList<Integer> listaAnni = new ArrayList<Integer>();
		// Distinct years, in local time, of the vehicle's rows of any type, newest first; dataRif
		// is divided by 1000 to get Unix seconds. Non-positive values are skipped.
		String sql = "SELECT distinct strftime('%Y', tabrif.dataRif / 1000, 'unixepoch', 'localtime') as anno FROM tabRif where mezzoId=? order by anno desc";
		Cursor rvCursor = db.rawQuery(sql,new String[] {String.valueOf(mezzoId)});
		if (rvCursor.moveToFirst()) {
	        do {
	        	if(rvCursor.getInt(0)>0) listaAnni.add(rvCursor.getInt(0));
	              } while (rvCursor.moveToNext());
		}
		if (rvCursor != null && !rvCursor.isClosed()) {
			rvCursor.close();
		}
		return listaAnni;
	}
	/**
	 * Recomputes each card's current value from the tabRif rows whose icona mentions a card.
	 * tipoRif 801 rows add their quantity or amount, depending on the card's recharge type, and
	 * move the latest recharge date forward. Other rows subtract and move the first movement date
	 * back. Values start at 0, not at the card's initial value, and tabManutenzione rows are not
	 * read here.
	 */
	public ArrayList<Fuelcard> getTutteLeSpeseCarte(ArrayList<Fuelcard> lista)
	{
		// inizializzo tutti i valori a zero
		for(Fuelcard fc: lista) {
			fc.setValoreAttuale(0d);
		}
		Cursor rvCursor=db.query(false, "tabRif",
				LISTA_CAMPI,
				"icona like ?",new String[]{"%cardNo:%"},
				null,null,null, null, null);
		if (rvCursor.moveToFirst()) {
	        do {
	        	DbRif rif = riempiDb(rvCursor);
	        	String fuelcardId=rif.getFuelCardId();
	        	for(Fuelcard fc: lista) {
	        		if(!fc.getTabId().equals(fuelcardId)) continue;
	        		if( rif.getTipoRif() == 801) {
	        			if(fc.getTipoRicarica()==Fuelcard.TIPO_RICARICA_QUANTITA) 
	        				fc.setValoreAttuale(fc.getValoreAttuale()+rif.getQuantita());
	        			else
	        			fc.setValoreAttuale(fc.getValoreAttuale()+rif.getPrezzo());
	        			if(fc.getUltimaRicarica()<rif.getDataRif()) fc.setUltimaRicarica(rif.getDataRif());
	        		}
	        		else {
	        			if(fc.getTipoRicarica()==Fuelcard.TIPO_RICARICA_QUANTITA) 
	        				fc.setValoreAttuale(fc.getValoreAttuale()-rif.getQuantita());
	        			else
	        			fc.setValoreAttuale(fc.getValoreAttuale()-rif.getPrezzo());
	        			if(fc.getPrimoMovimento()==0) fc.setPrimoMovimento(rif.getDataRif());
	        			else
	        				if(fc.getPrimoMovimento()>rif.getDataRif()) fc.setPrimoMovimento(rif.getDataRif());
	        		}
	        	}
	        } while (rvCursor.moveToNext());
	    }
		if (rvCursor != null && !rvCursor.isClosed()) {
			rvCursor.close();
		}
		return lista;		
	}

	/**
	 * Lists a card's movements newest first, with a header entry at index 0. Quantity cards read
	 * quantities from tabRif only. Other cards read amounts from tabRif and prices from
	 * tabManutenzione rows whose intervento mentions the card. Recharges (801) count as positive;
	 * refuels and expenses count as negative.
	 */
	public ArrayList<FuelcardMovimento> getTuttiMovimentiCarta(Fuelcard fuelcard) {
		// estraggo tutti i mezzi per scrivere il nome al posto dell'id
		SqlMezzo sqlMezzo = new SqlMezzo();
		ArrayList<DbMezzo> listaMezzi = sqlMezzo.getAllMezzi(false, false);
		HashMap<String, String> mappaMezzi = new HashMap<>();
		for(DbMezzo mezzo: listaMezzi) {
			mappaMezzi.put(mezzo.getTabId(), mezzo.getNome());
		}
		// Inizio al saldo iniziale della carta
		double saldo = fuelcard.getValoreIniziale();
		Cursor rvCursor;
		ArrayList<FuelcardMovimento> ritorno = new ArrayList<FuelcardMovimento>();
		// Generazione entry iniziale
		FuelcardMovimento entry = new FuelcardMovimento();
		entry.setImportoIniziale(fuelcard.getValoreIniziale());
		entry.setImporto(0d);
		entry.setTipo(0);
		entry.setTipoMovimento(fuelcard.getTipoRicarica());
		entry.setTabId("");
		entry.setNote(fuelcard.getNote());
		// Long.MAX_VALUE keeps the header ahead of every real movement when the list is ordered by
		// date descending.
		entry.setDataMov(Long.MAX_VALUE);
		entry.setFuelcardId(fuelcard.getTabId());

		if(fuelcard.getTipoRicarica()==Fuelcard.TIPO_RICARICA_QUANTITA) 
			rvCursor=db.rawQuery("select " +
					"tabId,dataRif,note,quantita,tipoRif," +
					"'', 'RIF', mezzoId " +
					"from tabRif where "+
					"icona like ? " +
					"order by 2 desc",
					new String[] {"%cardNo:"+fuelcard.getTabId()+"%"});
		else
			rvCursor=db.rawQuery("select " +
					"tabId,dataRif,note,importo,tipoRif," +
					"'', 'RIF', mezzoId " +
					"from tabRif where "+
					"icona like ? " +
					"union all " +
					"select " +
					"tabId,dataSpesa,note,prezzo,'0'," +
					" icona,'MAN', mezzoId " +
					"from tabManutenzione where "+
					"intervento like ? " +
					"order by 2 desc",new String[] {"%cardNo:"+fuelcard.getTabId()+"%","%cardNo:"+fuelcard.getTabId()+"%"});
		if (rvCursor.moveToFirst()) {
	        do {
	        	FuelcardMovimento rif = new FuelcardMovimento();
	        	rif.setTabId(rvCursor.getString(0));
	        	rif.setImportoIniziale(fuelcard.getValoreIniziale());
	        	rif.setFuelcardId(fuelcard.getTabId());
				rif.setDataMov(rvCursor.getLong(1));
	        	rif.setNote(rvCursor.getString(2));
	        	double importo = 0;
	        	int tipoRif=rvCursor.getInt(4);
	        	// Rows from tabManutenzione come in with tipoRif '0'. They are expense charges
	        	// (tipo 20), so their stored price is subtracted like a refuel's.
	        	if(tipoRif==0) {
	        		rif.setTipo(20);
	        		importo = -rvCursor.getDouble(3); }
	        	else
	        		if( tipoRif== 801) {
	        			rif.setTipo(1); 
	        			importo = rvCursor.getDouble(3); }
	        		else {
	        			rif.setTipo(10);
	        			importo = -rvCursor.getDouble(3); }
	        	rif.setImporto(importo);
	        	String mezzoId=rvCursor.getString(7);
	        	if(mappaMezzi.containsKey(mezzoId)) rif.setNomeMezzo(mappaMezzi.get(mezzoId));
	        	saldo+=importo;
	        	rif.setTipoMovimento(fuelcard.getTipoRicarica());
	        	ritorno.add(rif);
	        } while (rvCursor.moveToNext());
    
	    }
		if (rvCursor != null && !rvCursor.isClosed()) {
			rvCursor.close();
		}
		// Metto saldo rimasto nella prima entry che ho generato (il saldo attuale)
		entry.setImportoAttuale(saldo);

		// Inserisco il record generato in cima alla lista
		ritorno.add(0,entry);
		
		// saldo progressivo calcolato dal movimento più vecchio al più recente
		saldo = fuelcard.getValoreIniziale();
		// Running balance from the oldest movement to the newest, ending on the header, whose
		// amount is 0, so it shows the final balance. Example: initial 100, an older recharge +50
		// and a newer refuel -30 give 150, then 120, and 120 on the header.
		for(int n=ritorno.size()-1; n>=0; n--) {
			entry = ritorno.get(n);
			saldo+=entry.getImporto();
			entry.setImportoProg(saldo);
		}
		return ritorno;		
	}

	/**
	 * The three updates run in one transaction, so the swap is applied fully or not at all.
	 */
	public void switchTipoCarburante(String mezzoId) {
		// scambia i tipi di carburante 1 e 2 usando 3 come valore temporaneo
		db.beginTransaction();
		try {
			db.execSQL("UPDATE tabRif SET tipoRif = 3 WHERE mezzoId=? AND tipoRif=2", new Object[] {String.valueOf(mezzoId)});
			db.execSQL("UPDATE tabRif SET tipoRif = 2 WHERE mezzoId=? AND tipoRif=1", new Object[] {String.valueOf(mezzoId)});
			db.execSQL("UPDATE tabRif SET tipoRif = 1 WHERE mezzoId=? AND tipoRif=3", new Object[] {String.valueOf(mezzoId)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Saves a card movement. Types 10 and 20 edit the existing refuel or tabManutenzione row by
	 * tabId, writing quantity instead of amount when tipoMovimento is 100, and return that id. Any
	 * other type is stored as a tipoRif 801 row whose mezzoId is the card id. It is inserted with
	 * a new UUID, or updated and inserted when missing, as in registraRifornimento.
	 */
	public String registraFuelcardMovimento(FuelcardMovimento fuelcardMovimento)
	{
		// Prima verifica se è un rifornimento o una spesa extra
		if( fuelcardMovimento.getTipo()==10 || fuelcardMovimento.getTipo()==20  ) {
			// in questo caso devo solo aggiornare il prezzo
			if(fuelcardMovimento.getTipo()==10) {
				// Aggiorno il rifornimento
				ContentValues values=new ContentValues();
					if(fuelcardMovimento.getTipoMovimento()==100) 
						values.put("quantita",fuelcardMovimento.getImporto());
					else		
						values.put("importo",fuelcardMovimento.getImporto());
					values.put("note",fuelcardMovimento.getNote());
					values.put("dataRif",fuelcardMovimento.getDataMov());
					db.update("tabRif", values, "tabId=?", new String [] {fuelcardMovimento.getTabId()} );
				return fuelcardMovimento.getTabId();
			}
			else 
				if(fuelcardMovimento.getTipo()==20) {
					// aggiorno la spesa extra
					ContentValues values=new ContentValues();
						values.put("prezzo",fuelcardMovimento.getImporto());
						values.put("note",fuelcardMovimento.getNote());
						values.put("dataSpesa",fuelcardMovimento.getDataMov());
						db.update("tabManutenzione", values, "tabId=?", new String [] {fuelcardMovimento.getTabId()} );
					return fuelcardMovimento.getTabId();
				}				
		}
		DbRif rif = new DbRif();
		rif.init();
		// Recharge rows use the card id as their mezzoId, so queries by a vehicle's id do not
		// return them; getTutteLeSpeseCarte finds them through the cardNo: text in icona.
		rif.setMezzoId(fuelcardMovimento.getFuelcardId() );
		rif.setDataRif(fuelcardMovimento.getDataMov());
		rif.setTipoRif(801); // caricamento carta-carburante
		if(fuelcardMovimento.getTipoMovimento()==100) 
			rif.setQuantita(fuelcardMovimento.getImporto() );
		else		
			rif.setPrezzo(fuelcardMovimento.getImporto() );
		rif.setFuelCardId(fuelcardMovimento.getFuelcardId() );
		rif.setNote(fuelcardMovimento.getNote());
		if(fuelcardMovimento.getTabId()!=null) rif.setTabId(fuelcardMovimento.getTabId());
		ContentValues initialValues = new ContentValues();
		riempiDati(rif, initialValues);
		if(rif.getTabId()==null) {
			rif.setTabId(UUID.randomUUID().toString());
			rif.setCreatedAt(persistDate(new Date()));
			rif.setModifiedAt(persistDate(new Date()));
			initialValues.put("tabId", rif.getTabId());
			initialValues.put("created_at", persistDate(new Date()));
			initialValues.put("modified_at", persistDate(new Date()));
			db.insert("tabRif", null, initialValues);
		}
		else {
			// On update only modified_at is set to now; created_at stays as stored unless the
			// DbRif carries one.
			initialValues.put("modified_at", persistDate(new Date()));
			int ret=db.update("tabRif", initialValues, "tabId=?", new String [] {rif.getTabId()} );
			if( ret==0 ) {
				initialValues.put("tabId", rif.getTabId());
				db.insert("tabRif", null, initialValues);
			}
		}
		return rif.getTabId();
	}

	/**
	 * Pending amounts between two full refuels of one vehicle in getAllCarConsumi: the summed
	 * amount, the first and last date and odo, and the number of rows skipped. The boxed importo
	 * and odo fields start null and are set when the accumulator is created.
	 */
	private class PerControlloAllCar {
		private Integer kmIniziale,kmFinale;
		private Double importo;
		private long dataIni,dataFin;
		private int quantiSaltati;
		public int getQuantiSaltati() {
			return quantiSaltati;
		}
		public void setQuantiSaltati(int quantiSaltati) {
			this.quantiSaltati = quantiSaltati;
		}

		
		public Integer getKmFinale() {
			return kmFinale;
		}
		public void setKmFinale(Integer kmFinale) {
			this.kmFinale = kmFinale;
		}
		public Integer getKmIniziale() {
			return kmIniziale;
		}
		public void setKmIniziale(Integer kmIniziale) {
			this.kmIniziale = kmIniziale;
		}
		public Double getImporto() {
			return importo;
		}
		public void setImporto(Double importo) {
			this.importo = importo;
		}
		public long getDataIni() {
			return dataIni;
		}
		public void setDataIni(long dataIni) {
			this.dataIni = dataIni;
		}
		public long getDataFin() {
			return dataFin;
		}
		public void setDataFin(long dataFin) {
			this.dataFin = dataFin;
		}

		
	}
	
	/**
	 * Writes the first '#' group as icon|importoIcona|percentualeSconto|tipoSconto and keeps every
	 * later group of altriDati. Example: icon "x", 2.5, 10.0 and 1 with altriDati
	 * "old|1|2|3#keep#" give "x|2.5|10.0|1#keep#". A null icon is written as empty.
	 */
	public static String scriviDatiAgguntivi(DatiAggiuntivi a, String altriDati) {
		String icona = a.icona;
		if (a.icona==null) icona="";
		String ret=icona+"|"+
				a.importoIcona+"|"+
				a.percentualeSconto+"|"+
				a.tipoSconto+"#";
		// mantiene i gruppi successivi al primo già presenti
		if(altriDati!=null && altriDati.contains("#")) {
			String[] pezzi=altriDati.split("#");
			boolean primo=true;
			for(String str: pezzi) {
				if(primo) { primo=false; }
				else ret+=str+"#";
			}
		}
		System.out.println("Varie = "+ret);
		return ret;
	}
	
	/**
	 * Reads the first '#' group back; without a '#' the defaults are returned. At least three '|'
	 * fields are needed. A missing fourth field sets tipoSconto to 1, and unparsable numbers keep
	 * their defaults. Example: "|2.5|10|#" splits into three fields because trailing empties are
	 * dropped, giving no icon, 2.5, 10.0 and tipoSconto 1.
	 */
	public static DatiAggiuntivi leggiDatiAgguntivi(String altriDati) {
		DatiAggiuntivi agg=new DatiAggiuntivi();
		if(altriDati==null || !altriDati.contains("#")) return agg;
		System.out.println("Varie3 "+altriDati);
		String[] gruppi=altriDati.split("#");
		if(gruppi.length>0) {
			String [] pezzi=gruppi[0].split("\\|");
			if(pezzi.length>2) {
				String icona = pezzi[0];
				if (icona == null || icona.equals("null") || pezzi[0].equals("")) {
					System.out.println("Varie n '" + pezzi[0] + "'");
					agg.icona = null;
				} else {
					System.out.println("Varie N '" + pezzi[0] + "'");
					agg.icona = pezzi[0];
				}
				try { agg.importoIcona=Double.parseDouble(pezzi[1]); } catch (NumberFormatException e) { e.printStackTrace(); }
				try { agg.percentualeSconto=Double.parseDouble(pezzi[2]); } catch (NumberFormatException e) { e.printStackTrace(); }
				if(pezzi.length>3) {
					try { agg.tipoSconto=Integer.parseInt(pezzi[3]); } catch (NumberFormatException e) { e.printStackTrace(); }
				}
				else agg.tipoSconto=1;
			}
		}
		// un'icona vuota viene considerata assente
		if(agg.icona==null || agg.icona.equals("")) agg.icona=null;
		return agg;
	}

	/**
	 * Looks at up to three of the newest rows with tipoRif below 100, by odo and then date, and
	 * stops at the first whose data has an icon or a nonzero discount. Otherwise the last row read
	 * is returned, or the defaults when there are no rows.
	 */
	public DatiAggiuntivi prendiUltimiDatiAggiuntivi(String mezzoId) {
		DatiAggiuntivi agg=new DatiAggiuntivi();
		if(mezzoId==null) return agg;
		String [] colonne = {"varie"};
		Cursor rvCursor=db.query(false, "tabRif",
				colonne,
				"mezzoId=? AND tipoRif<100",
				new String [] {mezzoId},null,null,"odo desc, dataRif desc","3");
		if (rvCursor.moveToFirst()) {
	        do {
				String altriDati = rvCursor.getString(0);
				System.out.println("Varie1 = " + altriDati);
				agg=leggiDatiAgguntivi(altriDati);
			} while (agg.icona==null && agg.percentualeSconto==0d && rvCursor.moveToNext());
		}
		if (rvCursor != null && !rvCursor.isClosed()) {
			rvCursor.close();
		}
	return agg;
	}
	
	/**
	 * Holder of the first '#' group of varie on refuel rows. Trip rows keep JSON in the same
	 * column, which riempiTappa and getAllViaggi parse.
	 */
	public static final class DatiAggiuntivi {
		public String icona;
		public double importoIcona;
		public double percentualeSconto;
		public int tipoSconto;
	}
	 
}
