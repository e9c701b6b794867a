/*
 * Stores fuel stations and their fuel prices in two SQLite tables, and reads them back for
 * nearby-station lists, price lists and favourites. Each station row keeps the sine and cosine of
 * its latitude and longitude, so a query can rank stations by the cosine of their angular distance
 * from a point using only multiplication and addition: a larger distance_acos means nearer.
 * getImpiantiVicini merges nearby stations from this table with the distributors returned by
 * SqlRif or SqlManutenzione, then sorts them by distance and data source. prendiVicini joins
 * stations to prices, filters by fuel type, age and distance band, and can insert zone header rows
 * between distance bands. All methods share the one database handle taken from DBAdapter at
 * construction.
 */
package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.ImpiantoEPrezzi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SqlImpianti 
{
	public  static final String NOME_TAB_IMP = "tabImpianti";
	public  static final String NOME_TAB_PRE = "tabPrezzi";
	
	private static final String IDIMPIANTO = "id_impianto";
	private static final String IMPIANTO = "impianto";
	private static final String MARCA = "marca";
	private static final String TIPO = "tipo";
	private static final String NOME = "nome";
	private static final String INDIRIZZO = "indirizzo";
	private static final String COMUNE = "comune";
	private static final String PROVINCIA = "provincia";
	private static final String LATITUDINE = "latitudine";
	private static final String LONGITUDINE = "longitudine";
	private static final String COSLAT = "cos_lat";
	private static final String SINLAT = "sin_lat";
	private static final String COSLNG = "cos_lng";
	private static final String SINLNG = "sin_lng";
	private static final String PREFERITO = "preferito";
	private static final String VARIE = "varie";
	private static final String CARBURANTE = "carburante";
	private static final String TIPOCARBURANTE = "tipo_carburante";
	private static final String PREZZO = "prezzo";
	private static final String ISSELF = "is_self";
	private static final String DATAAGGIORNAMENTO = "data_aggiornamento";
	
	/**
	 * Column order must match the cursor indexes used by riempiDbImpianto (0 for id_impianto
	 * through 15 for varie).
	 */
	private static String[] LISTA_CAMPI_IMP = { IDIMPIANTO,IMPIANTO,MARCA,TIPO,NOME,INDIRIZZO,COMUNE,PROVINCIA,
								   LATITUDINE,LONGITUDINE,COSLAT,SINLAT,COSLNG,SINLNG,PREFERITO,VARIE };
	
	/**
	 * Column order must match the cursor indexes read by riempiDbPrezzo; getAllPrezzi queries with
	 * this list.
	 */
	private static String[] LISTA_CAMPI_PRE = { IDIMPIANTO,CARBURANTE,TIPOCARBURANTE,PREZZO,ISSELF,DATAAGGIORNAMENTO };
	
	/**
	 * id_impianto is the primary key, so a second insert with the same id fails rather than adding
	 * a row.
	 */
	public static final String DATABASE_CREATE_IMP =
		"create table " + NOME_TAB_IMP + " (id_impianto VARCHAR PRIMARY KEY," +
		"impianto VARCHAR,marca VARCHAR,tipo VARCHAR,nome VARCHAR," +
		"indirizzo VARCHAR,comune VARCHAR,provincia VARCHAR," +
		"latitudine DOUBLE,longitudine DOUBLE," +
		"cos_lat DOUBLE,sin_lat DOUBLE,cos_lng DOUBLE,sin_lng DOUBLE," +
		"preferito INTEGER,varie VARCHAR);" ;
	
	/**
	 * No primary key here, so one station can hold many price rows (several fuels, self and
	 * served, repeated updates).
	 */
	public static final String DATABASE_CREATE_PRE =
		"create table " + NOME_TAB_PRE + " (id_impianto VARCHAR," +
		"carburante VARCHAR,tipo_carburante INTEGER,prezzo DOUBLE,is_self INTEGER," +
		"data_aggiornamento INTEGER);" ;
	
	public static final String DATABASE_CREA_IDX1_IMPIANTI =
		"create index " + NOME_TAB_IMP + "_IDX1 ON " + NOME_TAB_IMP + " (id_impianto);" ;
	
	public static final String DATABASE_CREA_IDX1_PREZZI =
		"create index " + NOME_TAB_PRE + "_IDX1 ON " + NOME_TAB_PRE + " (id_impianto);" ;
	
	private SQLiteDatabase db;
	
	public SqlImpianti()
	{
		// Takes the shared handle from the DBAdapter singleton; every method below uses this one
		// connection.
		db = DBAdapter.getInstance().getDb1();
	}
	
	/**
	 * For a favourite (preferito 1) it first updates the existing row so the favourite flag and
	 * data are kept in place; if no row matched, or the station is not a favourite, it inserts.
	 * The returned Long is the updated row count when an update hit, otherwise the insert result,
	 * which SQLiteDatabase.insert sets to -1 on failure, for example a duplicate id.
	 */
	public Long registraImpianto(DbImpianto impianto)
	{
		ContentValues lista = riempiDatiImpianto(impianto);
		
		int righeAggiornate = 0;
		
		if (impianto.getPreferito() == 1)
			righeAggiornate = db.update(NOME_TAB_IMP, lista, IDIMPIANTO + " =?", new String[] {impianto.getIdImpianto()});
		
		if (righeAggiornate == 0)
			return db.insert(NOME_TAB_IMP, null, lista);
		else
			return (long)righeAggiornate;
	}
	
	/**
	 * Always inserts a new price row; earlier prices for the same station and fuel remain in the
	 * table.
	 */
	public Long registraPrezzo(DbPrezzo prezzo)
	{
		ContentValues lista = riempiDatiPrezzo(prezzo);
		return db.insert(NOME_TAB_PRE, null, lista);
	}
	
	private ContentValues riempiDatiImpianto(DbImpianto impianto) 
	{
		ContentValues result = new ContentValues();
		result.put(IDIMPIANTO, impianto.getIdImpianto());
		result.put(IMPIANTO, impianto.getImpianto());
		result.put(MARCA, impianto.getMarca());
		result.put(TIPO, impianto.getTipo());
		result.put(NOME, impianto.getNome());
		result.put(INDIRIZZO, impianto.getIndirizzo());
		result.put(COMUNE, impianto.getComune());
		result.put(PROVINCIA, impianto.getProvincia());
		result.put(LATITUDINE, impianto.getLatitudine());
		result.put(LONGITUDINE, impianto.getLongitudine());
		result.put(COSLAT, impianto.getCosLat());
		result.put(SINLAT, impianto.getSinLat());
		result.put(COSLNG, impianto.getCosLng());
		result.put(SINLNG, impianto.getSinLng());
		result.put(PREFERITO, impianto.getPreferito());
		result.put(VARIE, impianto.getVarie());
		return result;
	}
	
	private ContentValues riempiDatiPrezzo(DbPrezzo prezzo) 
	{
		ContentValues result = new ContentValues();
		result.put(IDIMPIANTO, prezzo.getIdImpianto());
		result.put(CARBURANTE, prezzo.getCarburante());
		result.put(TIPOCARBURANTE, prezzo.getTipoCarburante());
		result.put(PREZZO, prezzo.getPrezzo());
		result.put(ISSELF, prezzo.getIsSelf());
		result.put(DATAAGGIORNAMENTO, prezzo.getDataAggiornamento());
		return result;
	}
	
	public int modificaPreferito(String idImpianto,boolean isPreferito)
	{
		ContentValues lista = new ContentValues();
		// The boolean is stored by SQLite as 1 or 0, which is what the preferito = 1 filters
		// elsewhere in this class match.
		lista.put(PREFERITO, isPreferito);
		return db.update(NOME_TAB_IMP, lista, IDIMPIANTO + " =?", new String[] { idImpianto });
	}
	
	/**
	 * Only when a position is set and tipo is 1 are stations from this table searched; in every
	 * case distributors from SqlRif (tipo 1) or SqlManutenzione (other tipo) within kmMassimi are
	 * added. kmMassimi is compared directly with the metre distance from Location.distanceTo.
	 * Table stations get provenienzaDato 10, the others 5, and the merged list is sorted by
	 * ordinaDistributori.
	 */
	public ArrayList<Distributore> getImpiantiVicini(int numeroMassimo,int kmMassimi,double latitudine,double longitudine, int tipo)
	{
		Location posizione = new Location("");
		posizione.setLatitude(latitudine);
		posizione.setLongitude(longitudine);
		
		ArrayList<Distributore> result = new ArrayList<Distributore>();
		
		// A position of exactly 0.0, 0.0 is treated as "no position" and skips the table search.
		if (((latitudine != 0.0) || (longitudine != 0.0)) && (tipo == 1))
		{
			// distance_acos is sin(lat1)sin(lat2) + cos(lat1)cos(lat2)(sin(lng1)sin(lng2) +
			// cos(lng1)cos(lng2)), the cosine of the central angle; ordering it descending lists
			// the nearest stations first, capped at numeroMassimo rows.
			String sql = "select " + MARCA + "," + 
					TIPO + "," +
					NOME + "," + 
					INDIRIZZO + "," + 
					COMUNE + "," +
					PROVINCIA + "," + 
					LATITUDINE + "," + 
					LONGITUDINE + "," + 
					IDIMPIANTO + "," + 
					"(" +  Math.sin(Math.toRadians(latitudine)) + " * " + SINLAT + " + " +   
					Math.cos(Math.toRadians(latitudine)) + " * " + COSLAT + " *  (" + 
					Math.sin(Math.toRadians(longitudine)) + " * " + SINLNG + " + " +   
					Math.cos(Math.toRadians(longitudine)) + " * " + COSLNG + ")) as distance_acos" +
					"  from " + NOME_TAB_IMP + " order by distance_acos desc limit " + numeroMassimo;
			
			System.out.println("axxa sql = " + sql);
			Cursor cursore = null;
			
			// A failing query leaves cursore null, so the table part is skipped and only the
			// second source is returned.
			try {
				cursore = db.rawQuery(sql,null);
			} catch (Exception ex) { }
			
			System.out.println("axxa fine query");
			
			if ((cursore != null) && (cursore.moveToFirst())) {
				do {
					Distributore distributore = new Distributore();
					distributore.setLatitudine(cursore.getDouble(6));
					distributore.setLongitudine(cursore.getDouble(7));
					Location loca2 = new Location("");
					loca2.setLatitude(distributore.getLatitudine());
					loca2.setLongitude(distributore.getLongitudine());
					float distanza = posizione.distanceTo(loca2);
					
					// Rows arrive nearest first, so the first one beyond the limit ends the loop:
					// all later rows are at least as far.
					if (distanza > kmMassimi)
						break;
					else {
						distributore.setNome(cursore.getString(0));
						distributore.setIndirizzo(cursore.getString(3));
						// Column 8 is id_impianto, a VARCHAR, read here as an int.
						distributore.setIdNumerico(cursore.getInt(8));
						distributore.setProvenienzaDato(10);
						distributore.setDistanza((int)distanza);
						result.add(distributore);
					}
				} while (cursore.moveToNext());
			}
			
			if ((cursore != null) && (!cursore.isClosed()))
				cursore.close();
		}

		System.out.println("axxa sql secondo");
		ArrayList<Distributore> listaRif;
		
		// The second source is scanned in full and filtered by measured distance, not by SQL.
		if (tipo == 1)
			listaRif = new SqlRif().getAllDistributori(null, true);
		else
			listaRif = new SqlManutenzione().getAllDistributori(null, true);
		
		for (Distributore rif : listaRif) {
			Location loca2 = new Location("");
			loca2.setLatitude(rif.getLatitudine());
			loca2.setLongitude(rif.getLongitudine());
			float distanza = posizione.distanceTo(loca2);
			if (distanza <= kmMassimi) {
				rif.setProvenienzaDato(5);
				rif.setDistanza((int)distanza);
				result.add(rif);
				System.out.println("axxa add dist " + rif.getNome() + " " + rif.getProvenienzaDato()); 
			}
		}
		System.out.println("axxa sql fine secondo");

		ArrayList<Distributore> risultato = ordinaDistributori(result);
		for (Distributore rif : risultato)
			System.out.println("axxa distributore = " + rif.getNome() + " " + rif.getDistanza() + " "
					+ rif.getProvenienzaDato() + " " + rif.getIndirizzo());		
		return risultato;
	}
	
	/**
	 * Sorts the list in place by getDistanzaStazione ascending and returns the same list.
	 */
	private ArrayList<DbImpianto> ordinaImpianti(ArrayList<DbImpianto> rifornimenti) 
	{
		Collections.sort(rifornimenti, new Comparator<DbImpianto>() {
			
			@Override
			public int compare(DbImpianto o1, DbImpianto o2) {
				return o1.getDistanzaStazione() - o2.getDistanzaStazione();
			}
		});
		
		return rifornimenti;
	}
	
	/**
	 * Sorts in place and returns the same list. Entries from the same source compare by distance;
	 * entries from different sources compare by source value only when both distances round to the
	 * same 20 m band, so the lower provenienzaDato (5) comes first. Example: 95 m from the table
	 * (10) and 105 m from SqlRif (5) both round to 100, so the 105 m entry sorts first; 95 m
	 * against 125 m (band 120) sorts by distance.
	 */
	private ArrayList<Distributore> ordinaDistributori(ArrayList<Distributore> rifornimenti) {

		Collections.sort(rifornimenti, new Comparator<Distributore>() {

			@Override
			public int compare(Distributore o1, Distributore o2) {
				int distanza1;
				int distanza2;

				if (o1.getProvenienzaDato() == o2.getProvenienzaDato()) {
					distanza1 = o1.getDistanza();
					distanza2 = o2.getDistanza();
				} else {
					// distances rounded to 20 m: within the same band the data source decides the order
					long zonaConsiderata1 = Math.round(((double)o1.getDistanza() / 20.0)) * 20;
 					long zonaConsiderata2 = Math.round(((double)o2.getDistanza() / 20.0)) * 20;
					
					if (zonaConsiderata1 == zonaConsiderata2) {
						distanza1 = o1.getProvenienzaDato();
						distanza2 = o2.getProvenienzaDato();
					} else {
						distanza1 = o1.getDistanza();
						distanza2 = o2.getDistanza();
					}
				}
				// Both operands are small ints (metres or source codes), so the subtraction gives
				// the comparator sign.
				return (distanza1 - distanza2);
			}
		});

		return rifornimenti;
	}

	/**
	 * Returns one price per fuel name for a station, grouped by priority. Rows come back ordered
	 * by price then fuel type, so the first row seen for each carburante is its lowest price and
	 * later rows for that name are skipped through the temp map. Fuels of tipoCarburante go first,
	 * then those of tipoCarburante2, then the rest, each group keeping price order. A value of 0
	 * accepts every type: tipoCarburante 0 puts everything in the first group, tipoCarburante2 0
	 * sends all non-matching fuels to the second.
	 */
	public ArrayList<DbPrezzo> getAllPrezzi(String idStazione,int tipoCarburante,int tipoCarburante2)
	{
		ArrayList<DbPrezzo> result = new ArrayList<DbPrezzo>();
		ArrayList<DbPrezzo> temp2 = new ArrayList<DbPrezzo>();
		ArrayList<DbPrezzo> temp3 = new ArrayList<DbPrezzo>();
    	// idStazione is bound as a parameter; "" + turns a null id into the string "null".
    	Cursor cursore = db.query(false,NOME_TAB_PRE,LISTA_CAMPI_PRE,IDIMPIANTO + "=?",
    			new String[] {"" + idStazione},null,null,PREZZO + "," + TIPOCARBURANTE,null);
    	
    	HashMap<String,Integer> temp = new HashMap<String,Integer>();
    	
    	if (cursore.moveToFirst())
    	{
    		do {
    			DbPrezzo elemento = riempiDbPrezzo(cursore);
    			if (!temp.containsKey(elemento.getCarburante()))
    			{
    				temp.put(elemento.getCarburante(), 1);
    				if ((tipoCarburante == 0) || (elemento.getTipoCarburante() == tipoCarburante))
    					result.add(elemento);
    				else if ((tipoCarburante2 == 0) || (elemento.getTipoCarburante() == tipoCarburante2))
    					temp2.add(elemento);
    				else
    					temp3.add(elemento);
    			}
    		} while (cursore.moveToNext());
    	}
    	    	
    	if (!cursore.isClosed())
    		cursore.close();
    	
    	result.addAll(temp2);
    	result.addAll(temp3);
    	
    	return result;
	}
	
	public boolean deleteImpianto(int idImpianto) 
	{
		// The int id is bound as text to match the VARCHAR key.
		return db.delete(NOME_TAB_IMP, IDIMPIANTO + "=?", new String[] { "" + idImpianto }) > 0;
	}
	
	/**
	 * With true every station row is deleted; with false only rows whose id_impianto is at or
	 * above the text "0" in SQLite comparison are deleted. Price rows are not touched here.
	 */
	public boolean deleteAllImpianti(boolean soloDaCancellare) 
	{
		if (soloDaCancellare)
			return db.delete(NOME_TAB_IMP, null,null) > 0;
		else
			return db.delete(NOME_TAB_IMP, IDIMPIANTO + ">=?", new String[] {"0"}) > 0;
	}
	
	public boolean deleteAllPrezzi() 
	{
		return db.delete(NOME_TAB_PRE, null,null) > 0;
	}
	
	/**
	 * Expects a cursor whose columns follow LISTA_CAMPI_IMP; indexes are positional, so a
	 * different select order would misassign fields.
	 */
	private DbImpianto riempiDbImpianto(Cursor cursore)
	{
		DbImpianto elemento = new DbImpianto();
		elemento.setIdImpianto(cursore.getString(0));
		elemento.setImpianto(cursore.getString(1));
		elemento.setMarca(cursore.getString(2));
		elemento.setTipo(cursore.getString(3));
		elemento.setNome(cursore.getString(4));
		elemento.setIndirizzo(cursore.getString(5));
		elemento.setComune(cursore.getString(6));
		elemento.setProvincia(cursore.getString(7));
		elemento.setLatitudine(cursore.getDouble(8));
		elemento.setLongitudine(cursore.getDouble(9));
		elemento.setCosLat(cursore.getDouble(10));
		elemento.setSinLat(cursore.getDouble(11));
		elemento.setCosLng(cursore.getDouble(12));
		elemento.setSinLng(cursore.getDouble(13));
		elemento.setPreferito(cursore.getInt(14));
		elemento.setVarie(cursore.getString(15));
		return elemento;
	}
	
	/**
	 * Expects a cursor whose columns follow LISTA_CAMPI_PRE, as produced by getAllPrezzi.
	 */
	private DbPrezzo riempiDbPrezzo(Cursor cursore)
	{
		DbPrezzo elemento = new DbPrezzo();
		elemento.setIdImpianto(cursore.getString(0));
		elemento.setCarburante(cursore.getString(1));
		elemento.setTipoCarburante(cursore.getInt(2));
		elemento.setPrezzo(cursore.getDouble(3));
		elemento.setIsSelf(cursore.getInt(4));
		elemento.setDataAggiornamento(cursore.getLong(5));
		return elemento;
	}
	
	/**
	 * Builds one SQL string: an inner join of stations and prices filtered by fuel type tipo,
	 * update time after dataLimit and a distance_acos threshold chosen from metriMax, limited to
	 * numero nearest rows; an outer select that adds a zone number; and a final ordering chosen by
	 * ordMonitor. Each row becomes an ImpiantoEPrezzi with the measured distance in metres and a
	 * compass direction; with ordMonitor 1, a header row is inserted whenever the zone changes.
	 */
	public ArrayList<ImpiantoEPrezzi> prendiVicini(int numero, int tipo,double latitudine,double longitudine,
										  double metriMax,long dataLimit,int ordMonitor,boolean soloPreferiti)
	{
		System.out.println("Ecco in partenza");
		ArrayList<ImpiantoEPrezzi> lista = new ArrayList<ImpiantoEPrezzi>();
		
		double latRadians;
		double cosLatRadians;
		double lngRadians;
		double cosLngRadians;
		
		// The presence of this preference key selects which trigonometric terms and which
		// threshold set are used below; the two sets must stay paired.
		boolean isNuovo = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext()).contains("ora_schedula_prezzi");
		
		if (isNuovo)
		{
			latRadians = Math.sin(Math.toRadians(latitudine)); 
		    cosLatRadians = Math.cos(Math.toRadians(latitudine));
			lngRadians = Math.sin(Math.toRadians(longitudine)); 
			cosLngRadians = Math.cos(Math.toRadians(longitudine));
		} else {
			double latitudineRad = (latitudine * Math.PI) / 180;
			double longitudineRad = (longitudine * Math.PI) / 180;
		
			latRadians = Math.sin(Math.toRadians(latitudineRad)); 
			cosLatRadians = Math.cos(Math.toRadians(latitudineRad));
			lngRadians = Math.sin(Math.toRadians(longitudineRad)); 
			cosLngRadians = Math.cos(Math.toRadians(longitudineRad));
		}
		
		Location loca = new Location("");
		loca.setLatitude(latitudine);
		loca.setLongitude(longitudine);
		
		double suddistanza = 0;
		double superdistanza = 0;
		double intodistanza = 0;
		double midistanza = 0;
		double sukdistanza = 0;
		double supkdistanza = 0;
		double distanza = 0;
		
		// distance_acos thresholds, from the farthest zone to the nearest
		if (isNuovo) {
			suddistanza = 0.9999710792005123;
			superdistanza = 0.9999923293033635;
			intodistanza = 0.9999986140777191;
			midistanza = 0.9999996847203474;
			sukdistanza = 0.9999999452889571;
			supkdistanza = 0.99999998679452;
			
			if (metriMax < 1000)
				distanza = supkdistanza;
			else if (metriMax < 2000)
				distanza = sukdistanza;
			else if (metriMax < 5000)
				distanza = midistanza;
			else if (metriMax < 10000)
				distanza = intodistanza;
			else if (metriMax < 25000)
				distanza = superdistanza;
			else if (metriMax < 50000)
				distanza = suddistanza;
			else
				distanza = 0.0;
		
		} else {
			suddistanza = 0.999999980614342;
			superdistanza = 0.9999999975609859;
			intodistanza = 0.9999999995313547;
			midistanza = 0.9999999998361003;
			sukdistanza = 0.9999999999561003;
			supkdistanza = 0.9999999999942171;
		
			if (metriMax < 1200)
				distanza = supkdistanza;
			else if (metriMax < 3000)
				distanza = sukdistanza;
			else if (metriMax < 5000)
				distanza = midistanza;
			else if (metriMax < 10000)
				distanza = intodistanza;
			else if (metriMax < 25000)
				distanza = superdistanza;
			else if (metriMax < 50000)
				distanza = suddistanza;
			else
				distanza = 0.9999998498940762;
		}
		
		System.out.println("ecco Con questo parametro: " + supkdistanza);
		
		// With ordMonitor 1, each row gets a zone 1 to 7 by comparing distance_acos with the
		// thresholds from nearest to farthest, the first match winning; otherwise every row gets
		// zone 0.
		String query1 = (ordMonitor == 1) ? 
				"select *, case " +
				"when distance_acos > " + supkdistanza + " then 1 " +
				"when distance_acos > " + sukdistanza + " then 2 " +
				"when distance_acos > " + midistanza + " then 3 " +
				"when distance_acos > " + intodistanza + " then 4 " +
				"when distance_acos > " + superdistanza + " then 5 " +
				"when distance_acos > " + suddistanza + " then 6 " +
				"else 7 end as raggruppa " +
				"from (" : "select *, 0 as raggruppa from(";
		
		// The where clause requires a matching price row of fuel type tipo, so stations without
		// prices drop out despite the outer join. With soloPreferiti, favourites skip the date and
		// distance tests but not the fuel type, and are ordered first before the limit is applied.
		String query2 = query1 + 
								"select i." + IDIMPIANTO + ",i." + IMPIANTO
								+ "," + "i." + MARCA
								+ "," + "i." + TIPO
								+ "," + "i." + NOME
								+ "," + "i." + INDIRIZZO
								+ "," + "i." + COMUNE
								+ "," + "i." + PROVINCIA
								+ "," + "i." + LATITUDINE
								+ "," + "i." + LONGITUDINE
								+ "," + "i." + PREFERITO + ","
								+ "p." + CARBURANTE + ","
								+ "p." + TIPOCARBURANTE + ","
								+ "p." + PREZZO + ","
								+ "p." + ISSELF
								+ "," + "p." + DATAAGGIORNAMENTO + ", " +
								"(" +  latRadians + " * i." + SINLAT + " + " +   
									cosLatRadians + " * i." + COSLAT + " *  (" + 
									lngRadians + " * i." + SINLNG + " + " +   
									cosLngRadians + " * i." + COSLNG + ")) as distance_acos" +
								" from " + NOME_TAB_IMP + " i" +
								" left outer join " + NOME_TAB_PRE + " p" +
								" on i." + IDIMPIANTO + " = p." + IDIMPIANTO +
								" where " + (soloPreferiti ? "((i." + PREFERITO + " = 1) or (" : "") +
								"p." + DATAAGGIORNAMENTO + " > " + dataLimit +									
								" and distance_acos > " + distanza + (soloPreferiti ? "))" : "") +
								" and i." + IDIMPIANTO + " = p." + IDIMPIANTO +
								" and p." + TIPOCARBURANTE + " = " + tipo +
								" order by" + (soloPreferiti ? " i." + PREFERITO + " desc, " : " ") + 
								"distance_acos desc limit " + numero +
								") order by ";
		
		// Zone ordering is prepended only for ordMonitor 1 so that header insertion below sees
		// each zone as one block.
		String query3 = query2 + ((ordMonitor == 1) ? "raggruppa, " : "");
		
		// ordMonitor 3 sorts nearest first then cheapest; any other value sorts cheapest first
		// then nearest. The outer limit repeats numero.
		String query = query3 + ((ordMonitor == 3) ? ("distance_acos desc, prezzo limit " + numero) :
										"prezzo, distance_acos desc limit " + numero);

		System.out.println("Query " + query);
		Cursor cursore = null;
		try {
			// Any SQL failure returns the empty list.
			cursore = db.rawQuery(query,null);
		} catch (Exception e) {
			return lista;
		}

		if (cursore.moveToFirst()) {
			// Starts at 0, so with ordMonitor other than 1 (every row zone 0) no header row is
			// ever added.
			int tempOrd = 0;

			do {
				ImpiantoEPrezzi rec = new ImpiantoEPrezzi();

				// Column 17 is raggruppa: columns 0 to 15 are the selected fields and 16 is
				// distance_acos.
				int ordineAssegnato = cursore.getInt(17);
				
				// a new distance zone starts: add a header row before the station
				if (ordineAssegnato != tempOrd) {
					rec.setPrezzo(0.0);
					rec.setCarburante("zona " + ordineAssegnato);
					
					String telstrin;
					
					if (ordineAssegnato == 1)
						telstrin = "1 km";
					else if (ordineAssegnato == 2)
						telstrin = "2 km";
					else if (ordineAssegnato == 3)
						telstrin = "5 km";
					else if (ordineAssegnato == 4)
						telstrin = "10 km";
					else if (ordineAssegnato == 5)
						telstrin = "25 km";
					else if (ordineAssegnato == 6)
						telstrin = "50 km";
					else
						telstrin = "";
					
					if (telstrin.equals(""))
						rec.setMarca(DBAdapter.getInstance().getContext().getString(R.string.fuel_distance_more));
					else
						rec.setMarca(DBAdapter.getInstance().getContext().getString(R.string.fuel_distance_within,telstrin));
					
					// tipoCarburante 999 with price 0.0 marks the row as a header rather than a
					// price.
					rec.setTipoCarburante(999);

					lista.add(rec);

					tempOrd = ordineAssegnato;
					// A fresh object is needed because the header object is already in the list.
					rec = new ImpiantoEPrezzi();
				}

				rec.setIdImpianto(cursore.getString(0));
				rec.setImpianto(cursore.getString(1));
				rec.setMarca(cursore.getString(2));
				rec.setTipo(cursore.getString(3));
				rec.setNome(cursore.getString(4));
				rec.setIndirizzo(cursore.getString(5));
				rec.setComune(cursore.getString(6));
				rec.setProvincia(cursore.getString(7));
				rec.setLatitudine(cursore.getDouble(8));
				rec.setLongitudine(cursore.getDouble(9));
				rec.setPreferito((cursore.getInt(10) == 1));
				rec.setCarburante(cursore.getString(11));
				rec.setTipoCarburante(cursore.getInt(12));
				rec.setPrezzo(cursore.getDouble(13));
				rec.setIsSelf(cursore.getInt(14));
				rec.setDataAggiornamento(cursore.getLong(15));

				Location loca2 = new Location("");
				loca2.setLatitude(rec.getLatitudine());
				loca2.setLongitude(rec.getLongitudine());
				
				// The shown distance is recomputed with Location.distanceTo; the SQL distance_acos
				// (column 16) is used only for filtering and ordering.
				double distanzaLoca = loca.distanceTo(loca2);
				double direLoca = loca.bearingTo(loca2);
				
				// bearingTo gives degrees from -180 to 180, mapped to eight labels; a value
				// outside every listed open interval, such as beyond ±157.5 or exactly on a
				// boundary, yields "S".
				String direCardi = (direLoca > -22.5) && (direLoca < 22.5) ? "N" : 
								   ((direLoca > -67.5) && (direLoca < -22.5)  ? "NW" :
								   ((direLoca > -112.5) && (direLoca < -67.5)  ? "W" :
								   ((direLoca > -157.5) && (direLoca < -112.5)  ? "SW" :
								   ((direLoca > 112.5) && (direLoca < 157.5)  ? "SE" :
								   ((direLoca > 77.5) && (direLoca < 112.5)  ? "E" :
								   ((direLoca > 22.5) && (direLoca < 77.5)  ? "NE" : "S"))))));
				
				rec.setDistanzaMetri((int)Math.round(distanzaLoca));
				
				rec.setDirezione(direCardi);
				
				lista.add(rec);

			} while (cursore.moveToNext());
		}

		if ((cursore != null) && (!cursore.isClosed()))
			cursore.close();
		
		System.out.println("Ecco in finale");
		
		return lista;
	}

	/**
	 * Returns the ids of favourite stations as map keys; every value is 1, so callers use it as a
	 * set.
	 */
	public HashMap<String,Integer> getDistributoriPreferiti()
	{
		HashMap<String,Integer> preferiti = new HashMap<String,Integer>();

		String queryPre = "select " + IDIMPIANTO + " from " + NOME_TAB_IMP + 
				" where " + PREFERITO + " = 1";

		Cursor cursorePre = db.rawQuery(queryPre,null);
		
    	if (cursorePre.moveToFirst())
    	{
    		do {
    			preferiti.put(cursorePre.getString(0),1);
    		} while (cursorePre.moveToNext());
    	}
    	    	
    	if (!cursorePre.isClosed())
    		cursorePre.close();

		return preferiti;
	}
	
	/**
	 * Maps each favourite id to a DbImpianto holding only marca and indirizzo; other fields stay
	 * at their defaults.
	 */
	public HashMap<String,DbImpianto> getNomiPreferiti()
	{
		HashMap<String,DbImpianto> preferiti = new HashMap<String,DbImpianto>();

		String queryPre = "select " + IDIMPIANTO + "," + MARCA + "," + INDIRIZZO + " from " + NOME_TAB_IMP + 
				" where " + PREFERITO + " = 1";

		Cursor cursorePre = db.rawQuery(queryPre,null);
		
    	if (cursorePre.moveToFirst())
    	{
    		do {
    			DbImpianto temp = new DbImpianto();
    			temp.setMarca(cursorePre.getString(1));
    			temp.setIndirizzo(cursorePre.getString(2));
    			preferiti.put(cursorePre.getString(0),temp);
    		} while (cursorePre.moveToNext());
    	}
    	    	
    	if (!cursorePre.isClosed())
    		cursorePre.close();

		return preferiti;
	}
	
	/**
	 * Keys are id_carburante_isSelf, for example "X_diesel_1", with the price as value. A station
	 * can have several rows for the same key; a later row overwrites an earlier one, and the query
	 * sets no order.
	 */
	public HashMap<String,Double> getPrezziPreferiti()
	{
		HashMap<String, Double> returno = new HashMap<>();
		
		String query = "select i." + IDIMPIANTO + ", i." + PREFERITO + 
						", p." + CARBURANTE + ", p." + ISSELF + ", p." + PREZZO + 
						" from " + NOME_TAB_IMP + " i, " + NOME_TAB_PRE + " p" + 
						" where i." + PREFERITO + " = 1 and i." + IDIMPIANTO + " = p." + IDIMPIANTO;
		
		Cursor cursore = db.rawQuery(query,null);
		
    	if (cursore.moveToFirst())
    	{
    		do {
    			returno.put(cursore.getString(0) + "_" + cursore.getString(2) + "_" + cursore.getInt(3),cursore.getDouble(4));
    		} while (cursore.moveToNext());
    	}
    	
    	if (!cursore.isClosed())
    		cursore.close();
    	
    	return returno;
	}

	/**
	 * Deletes stations and prices whose id_impianto starts with sigla; the two statements run
	 * separately, not in a transaction. As a LIKE pattern, any % or _ in sigla also acts as a
	 * wildcard.
	 */
	public void cancellaNazione(String sigla)
	{
		System.out.println("Cancella nazione " + sigla);
		db.execSQL("delete from " + NOME_TAB_IMP + " where " + IDIMPIANTO + " like ?", new Object[] { sigla + "%" });
		db.execSQL("delete from " + NOME_TAB_PRE + " where " + IDIMPIANTO + " like ?", new Object[] { sigla + "%" });
	}
}
