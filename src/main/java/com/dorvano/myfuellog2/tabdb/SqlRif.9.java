package com.dorvano.myfuellog2.tabdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.FuelcardMovimento;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlRif {
	private SQLiteDatabase db = DBAdapter.getInstance().getDb();


	
	/**
	 * Expects a value of the form aaaamm: four digits for the year, then the month. The result is
	 * always zero-padded, so a month of 12 becomes month 01 of the next year. A non-numeric part
	 * throws NumberFormatException.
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
			jObject.put("dataRif",rif.getDataRif());
			jObject.put("latitudine",rif.getLatitudine());
			jObject.put("longitudine",rif.getLongitudine());
			String cardId="";
			if(rif.getFuelCardId()!=null && !rif.getFuelCardId().equals("")) cardId="cardNo:"+rif.getFuelCardId();
			// icona is a comma-separated field, so a place id containing a comma would shift the
			// fields that follow it. This also clears the place id on rif itself.
			if(rif.getPlaceId().contains(",") || rif.getPlaceId().startsWith("*MANUAL")) rif.setPlaceId("");
			// The result is "icona,categoria,placeId,cardNo:id". The card queries search for the
			// "cardNo:" text in this field.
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
		// dataRif is in milliseconds, so it is divided by 1000 before unixepoch. The year is taken
		// in local time.
		String sql = "SELECT distinct strftime('%Y', tabrif.dataRif / 1000, 'unixepoch', 'localtime') as anno FROM tabRif where mezzoId=? order by anno desc";
		Cursor rvCursor = db.rawQuery(sql,new String[] {String.valueOf(mezzoId)});
		if (rvCursor.moveToFirst()) {
	        do {
	        	// A null year is read as 0, and values of 0 or less are skipped.
	        	if(rvCursor.getInt(0)>0) listaAnni.add(rvCursor.getInt(0));
	              } while (rvCursor.moveToNext());
		}
		if (rvCursor != null && !rvCursor.isClosed()) {
			rvCursor.close();
		}
		return listaAnni;
	}
	public ArrayList<Fuelcard> getTutteLeSpeseCarte(ArrayList<Fuelcard> lista)
	{
		// inizializzo tutti i valori a zero
		for(Fuelcard fc: lista) {
			// Totals are reset first, so calling this again does not add to previous results. The
			// starting value of the card is not included here.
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
	        		// Type 801 is a card top-up and adds to the balance. Any other row is spending
	        		// and subtracts from it.
	        		if( rif.getTipoRif() == 801) {
	        			if(fc.getTipoRicarica()==100) 
	        				fc.setValoreAttuale(fc.getValoreAttuale()+rif.getQuantita());
	        			else
	        			fc.setValoreAttuale(fc.getValoreAttuale()+rif.getPrezzo());
	        			if(fc.getUltimaRicarica()<rif.getDataRif()) fc.setUltimaRicarica(rif.getDataRif());
	        		}
	        		else {
	        			if(fc.getTipoRicarica()==100) 
	        				fc.setValoreAttuale(fc.getValoreAttuale()-rif.getQuantita());
	        			else
	        			fc.setValoreAttuale(fc.getValoreAttuale()-rif.getPrezzo());
	        			// A value of 0 means no spending movement has been seen yet. After that,
	        			// the earliest spending date is kept.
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
		// The maximum date keeps this summary entry ahead of every real movement by date. It
		// carries an amount of 0, so it does not change the running balance.
		entry.setDataMov(Long.MAX_VALUE);
		entry.setFuelcardId(fuelcard.getTabId());

		// Type 100 cards count quantity rather than money, so only refuelling quantities are read
		// and maintenance costs are left out. LIKE matches the card id anywhere inside icona.
		if(fuelcard.getTipoRicarica()==100) 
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
	        	// Rows from tabManutenzione come in with tipoRif '0'. Their amount is taken with
	        	// its stored sign and their tipo is not set.
	        	if(tipoRif==0) importo=rvCursor.getDouble(3); 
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
		// The rows are ordered newest first, so walking from the end accumulates oldest to newest.
		// The summary entry at index 0 ends up with the final balance.
		for(int n=ritorno.size()-1; n>=0; n--) {
			entry = ritorno.get(n);
			saldo+=entry.getImporto();
			entry.setImportoProg(saldo);
		}
		return ritorno;		
	}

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
		// For top-ups, the card id is stored as mezzoId.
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
		// riempiDati runs before an id exists, so the new id and timestamps are put into the
		// values explicitly.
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
			initialValues.put("modified_at", persistDate(new Date()));
			int ret=db.update("tabRif", initialValues, "tabId=?", new String [] {rif.getTabId()} );
			// If no row has this id, the update changes nothing and the row is inserted under the
			// same id.
			if( ret==0 ) {
				initialValues.put("tabId", rif.getTabId());
				db.insert("tabRif", null, initialValues);
			}
		}
		return rif.getTabId();
	}
	
	/**
	 * Indexes are cached by name only, so call clear before reusing this with a cursor that has
	 * different columns. A missing column's -1 is cached as well.
	 */
	public  class ColumnIndexCache {
		   private HashMap<String, Integer> mMap = new HashMap<String, Integer>();
		 
		   public  int getColumnIndex(Cursor cursor, String columnName) {
		      if (!mMap.containsKey(columnName))
		          mMap.put(columnName, cursor.getColumnIndex(columnName));
		 
		      return mMap.get(columnName);
		   }
		 
		   public  void clear() {
		      mMap.clear();
		   } 
		}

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
	
	public static String scriviDatiAgguntivi(DatiAggiuntivi a, String altriDati) {
		String icona = a.icona;
		if (a.icona==null) icona="";
		// The first group is "icona|importoIcona|percentualeSconto|tipoSconto#". A null icona is
		// written as an empty string.
		String ret=icona+"|"+
				a.importoIcona+"|"+
				a.percentualeSconto+"|"+
				a.tipoSconto+"#";
		// mantiene i gruppi successivi al primo già presenti
		if(altriDati!=null && altriDati.contains("#")) {
			// Every group after the first is kept. For example, altriDati "a|1|0|1#X#" becomes the
			// new first group followed by "X#".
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
	
	public static DatiAggiuntivi leggiDatiAgguntivi(String altriDati) {
		DatiAggiuntivi agg=new DatiAggiuntivi();
		// Text without "#" returns default values.
		if(altriDati==null || !altriDati.contains("#")) return agg;
		System.out.println("Varie3 "+altriDati);
		String[] gruppi=altriDati.split("#");
		if(gruppi.length>0) {
			String [] pezzi=gruppi[0].split("\\|");
			// At least three pieces are needed; otherwise all defaults are kept. A number that
			// fails to parse leaves its field unchanged.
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
	
	public static final class DatiAggiuntivi {
		public String icona;
		public double importoIcona;
		public double percentualeSconto;
		public int tipoSconto;
	}
}
