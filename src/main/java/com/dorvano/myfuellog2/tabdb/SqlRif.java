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

public class SqlRif {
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

	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	public static final String WEATHER_TEMPERATURE = "weather_temperature";
	public static final String MEAN_TEMPERATURE = "mean_temperature";
	public static final String WEATHER_CONDITIONS = "weather_conditions";
	public static final String WEATHER_HUMIDITY = "weather_humidity";
	public static final String WEATHER_FEELS_LIKE = "weather_feels_like";
	public static final String NUM_STEPS = "num_steps";
	public static final String TIME_DRIVING = "time_driving";
	public static final String TIPO_VIAGGIO = "tipo_viaggio";
	public static final String TIPO_SPESA = "tipo_spesa";
	public static final String VARIE = "varie";
	

	public static final String NOME_TAB = "tabRif";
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
	public static final String DATABASE_CREA_IDX1 = "create index "+NOME_TAB+"_IDX1 ON "
			+NOME_TAB+" ("
				+MEZZOID+");";

	/**
	 * Covers queries by vehicle ordered or filtered by odometer.
	 */
	public static final String DATABASE_CREA_IDX2 = "create index "+NOME_TAB+"_IDX2 ON "
			+NOME_TAB+" ("
			+MEZZOID+","
			+ODO
			+");";

	
	/**
	 * Lists every column of DATABASE_CREATE in the same order, so a new column has to be added in
	 * both places.
	 */
	public static String[] LISTA_CAMPI = 
			{TABID,MEZZOID,ODO,IMPORTO,QUANTITA,PARZIALE,SPEDITO,TIPORIF,DATARIF,LATITUDINE,LONGITUDINE,ICONA,INDIRIZZO,NOTE,MARCA,
			INDIRIZZO_STATION,VIAGGIO,
			
			CREATED_AT,MODIFIED_AT,WEATHER_TEMPERATURE,MEAN_TEMPERATURE,WEATHER_CONDITIONS,WEATHER_HUMIDITY,WEATHER_FEELS_LIKE,
			NUM_STEPS,TIME_DRIVING,TIPO_VIAGGIO,TIPO_SPESA,VARIE};
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Calendar cal  = Calendar.getInstance(Locale.getDefault());
	private SQLiteDatabase db = null;
	private boolean logga = false;
	
	//costruttori
	public SqlRif(){
		// The database handle is taken once, when the object is built, from the DBAdapter
		// instance.
		db = DBAdapter.getInstance().getDb();
	};
	public SqlRif(boolean logga){
		db = DBAdapter.getInstance().getDb();
		this.logga = logga;
	}
	

	public String registraRifornimento(DbRif rif) {
		
		ContentValues values = new ContentValues();
		values = riempiDati(rif, values);
		
		//cerco eventuale diario del mezzo in quella data e se lo trovo uso lo stesso tabId
		if(rif.getTipoRif()==501 && rif.getTabId() == null){
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd",Locale.US);
			Calendar cal  = Calendar.getInstance(Locale.getDefault());
			cal.setTimeInMillis(rif.getDataRif());
			String data = s.format(cal.getTime());
			rif.setMarca(data);
			String tabId = cercaDiarioInData(rif.getMezzoId(), data);
			if(tabId!=null) rif.setTabId(tabId); 
		} 
		
		if(rif.getTabId()==null){
			rif.setTabId(UUID.randomUUID().toString());
			rif.setCreatedAt(persistDate(new Date()));
			rif.setModifiedAt(persistDate(new Date()));
			
			values.put(TABID,rif.getTabId());
			values.put(CREATED_AT,persistDate(new Date()));
			values.put(MODIFIED_AT,persistDate(new Date()));
			
			db.insert(NOME_TAB, null, values);
		} else {
			// This is an upsert on a known tabId. When no row matches, the row is inserted under
			// that same tabId rather than a new UUID.
			long riga=db.update(NOME_TAB,values,TABID+"=?",new String[]{rif.getTabId()});
			if(riga==0) {
				values.put(TABID,rif.getTabId());
				riga = db.insert(NOME_TAB, null, values);
			}

		}
		return rif.getTabId();
	}
	
	
	public boolean registraRifDaSave(DbRif rif) {
		
		ContentValues values = new ContentValues();
		values = riempiDati(rif, values);
		// The caller's timestamps and tabId are stored as they are, with no new UUID or dates.
		values.put(CREATED_AT,rif.getCreatedAt());
		values.put(MODIFIED_AT,rif.getModifiedAt());
		values.put(TABID,rif.getTabId());
		
		long riga=db.update(NOME_TAB,values,TABID+"=?",new String[]{rif.getTabId()});
		if(riga==0) riga = db.insert(NOME_TAB, null, values);
		

		// update returns the number of rows changed and insert returns -1 on failure, so true
		// means one of them wrote a row.
		return riga>0;
	}
	

	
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
		// This changes the passed rif as well as the row: a null placeId or the text "null"
		// becomes "". Later code can then call contains() and startsWith() without a null check.
		if (rif.getPlaceId() == null || rif.getPlaceId().equals("null")) rif.setPlaceId("");
		if (rif.getPlaceId().contains(",") || rif.getPlaceId().startsWith("*MANUAL")) rif.setPlaceId("");
		String fuelCardId = "";
		if ( rif.getFuelCardId() !=null && !rif.getFuelCardId().equals("")) {
			fuelCardId = "cardNo:"+rif.getFuelCardId();
		}
		// ICONA packs four comma-separated fields: icona, categoria, placeId and the card number
		// with a "cardNo:" prefix. For example, icona "p", categoria 3, no placeId and card 77
		// give "p,3,,cardNo:77". This is why a placeId containing a comma is blanked above, since
		// it would shift the fields.
		values.put(ICONA,String.format(Locale.getDefault(),"%s,%d,%s,%s",rif.getIcona(),rif.getCategoria(),rif.getPlaceId(),fuelCardId));
		values.put(INDIRIZZO,rif.getIndirizzo());
		values.put(NOTE,rif.getNote());
		values.put(MARCA,rif.getMarca());
		values.put(VIAGGIO,rif.getViaggio());

		values.put(INDIRIZZO_STATION,rif.getIndirizzoStation());
		// Timestamps are written only when set. This keeps an update from overwriting stored
		// created_at or modified_at with 0.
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
	 * Returns a new empty DbRif, never null, when tabId has no row.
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
	
	public void aggiornaSosta(String mezzoId,boolean sosta){
		
		// Only the latest row with tipoRif under 10 is touched, and rows dated in the future are
		// ignored. When nothing matches, rif stays an empty DbRif.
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
		

		// Every call refreshes modified_at. Only a stop also increments num_steps and adds the
		// elapsed minutes to time_driving.
		if(sosta){
			int nstep = rif.getNumSteps() + 1;
			int dtime =1;
			long tdiff =  (System.currentTimeMillis()-rif.getModifiedAt());	
			
			// Gaps of up to 60001 ms count as 1 minute. Longer gaps are rounded to whole minutes,
			// so 90000 ms gives 1.5, which rounds to 2.
			if(tdiff>=60001) {
				dtime = (int)Math.round(tdiff/60000d);
				if(dtime>86400000) dtime=30;
				
			}
			values.put(MODIFIED_AT, System.currentTimeMillis());
			values.put(NUM_STEPS, nstep);	
			values.put(TIME_DRIVING, rif.getTimeDriving() + dtime);
		} else {
			values.put(MODIFIED_AT, System.currentTimeMillis());
		}
		
		db.update(NOME_TAB, values, TABID +"=?", new String[]{rif.getTabId()});	
		
	}

	public LatLng cercaUltimaSosta(String viaggio, int tipoSalto){
		LatLng pos = new LatLng(0,0);
		SQLiteDatabase db=DBAdapter.getInstance().getDb();
		Cursor cursor = db.query(false, NOME_TAB, new String[]{
		        LATITUDINE,
		        LONGITUDINE,SPEDITO},
				VIAGGIO+"=?",new String[]{viaggio},null,null,DATARIF+" desc","1");
		// The position is returned only when the trip's latest row has spedito equal to tipoSalto.
		// In every other case the result is LatLng(0,0), the same value as when the trip has no
		// rows.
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
	 * Returns an open cursor over refuelings (tipoRif under 100), newest first unless crescente is
	 * set. The caller has to close it.
	 */
	private Cursor getAllRifCurs(String mezzoId,boolean crescente){
		String order = "dataRif desc";
		//se ho chiesto in ordine ascendente ordino altrimenti mantengo quello di default che e' descrescente
		if(crescente) order = "dataRif";
        return db.query(false, NOME_TAB,
        		LISTA_CAMPI,
                MEZZOID+"=? and "+TIPORIF+"<100",new String[]{mezzoId},null, null, order, null);
    }
	
	 public ArrayList<DbRif> getAllParcheggi(){
	        ArrayList<DbRif> elenco = new ArrayList<DbRif>();
	        // Parking rows are type 201 and are collected for all vehicles.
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
		// Parking rows are stored under the id parcheggioId followed by "_201". If nothing
		// matches, an empty DbRif is returned rather than null.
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
	
	
	 public ArrayList<DbRif> getAllRif(String mezzoId,boolean crescente){
	        ArrayList<DbRif> elenco = new ArrayList<DbRif>();
	        String order = "dataRif desc";
			//se ho chiesto in ordine ascendente ordino altrimenti mantengo quello di default che e' descrescente
			if(crescente) order = "dataRif";
			// A null vehicle gives an empty list without querying.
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
	 public ArrayList<Distributore> getAllDistributori(String mezzoId,boolean requireCoords){
	        ArrayList<Distributore> elenco = new ArrayList<>();

	        //calcolo marche ripetute
	        HashMap<String, Integer> marcheRipetute = new HashMap<>();
	        
	        HashMap<String, Distributore> distributori = new HashMap<>();
	        
	        Cursor cursor;
	        if(mezzoId!=null && !mezzoId.equals("")){
	        	// Only refuelings with a non-empty marca are grouped, and an empty or null mezzoId
	        	// covers every vehicle.
	        	cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
		                MEZZOID+"=? and "+TIPORIF+"<100 and marca <> ''",new String[]{mezzoId},null, null, null, null);
	        } else {
	        	cursor = db.query(false, NOME_TAB,LISTA_CAMPI,
		                TIPORIF+"<100 and marca <>''",null,null, null, null, null);
	        }
	        
	        if (cursor.moveToFirst()) {
	            do {
	                DbRif rif = riempiDb(cursor);
	                // With requireCoords set, only rows at exactly 0,0 are dropped. A row with one
	                // coordinate at 0 is kept.
	                if(!requireCoords || rif.getLatitudine()!=0 || rif.getLongitudine()!=0){

	                    if (rif.getMarca() != null) {
	                        if (rif.getIndirizzoStation() == null)
	                            rif.setIndirizzoStation("");
	                        String marcaInd = rif.getMarca().toLowerCase();
	                        if (marcheRipetute.containsKey(rif.getMarca().toLowerCase())) {
	                            marcaInd = rif.getMarca().toLowerCase() + " " + rif.getIndirizzoStation().toLowerCase();
	                        }

	                        // Only the first row for a key fills a Distributore. Later rows with
	                        // the same key leave its name, address and coordinates unchanged.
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
	                                    // The brand has now been seen at two addresses. The
	                                    // earlier entry is moved from the bare brand key to "brand
	                                    // address", and from here on every row of this brand is
	                                    // keyed by brand plus address. For example, "Coop" at
	                                    // "Pero" and then "Coop" at "Melzo" end as "coop pero" and
	                                    // "coop melzo".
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
        ArrayList<Distributore> elenco = new ArrayList<Distributore>();

        //calcolo marche ripetute
        HashMap<String, Integer> marcheRipetute = new HashMap<String, Integer>();
        
        HashMap<String, Distributore> distributori = new HashMap<String, Distributore>();
        
        Cursor cursor;
        if(mezzoId!=null && !mezzoId.equals("")){
        	// Places are rows with tipoRif above 99, while refuelings are those under 100. A null
        	// or empty mezzoId searches all vehicles.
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
            			if (rif.getIndirizzo() == null)
            				rif.setIndirizzo("");
            			String marcaInd = rif.getMarca().toLowerCase();
            			if (marcheRipetute.containsKey(rif.getMarca().toLowerCase())) {
            				marcaInd = rif.getMarca().toLowerCase() + " " + rif.getIndirizzo().toLowerCase();
            			}

            			if (!distributori.containsKey(marcaInd)) {
            				// Places use indirizzo as their address, whereas stations use
            				// indirizzo_station.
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
	 
}
