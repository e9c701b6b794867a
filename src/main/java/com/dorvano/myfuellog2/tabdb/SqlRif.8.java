package com.dorvano.myfuellog2.tabdb;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dorvano.myfuellog2.dropbox.GestisciDropbox;
import com.dorvano.myfuellog2.oggetti.RifornimentoAutomatico;
import com.dorvano.myfuellog2.oggetti.SpesaMese;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlRif {

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Calendar cal = Calendar.getInstance(Locale.getDefault());
    private SQLiteDatabase db = DBAdapter.getInstance().getDb();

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
                // The cursor runs from the highest odometer down, so odom2 keeps the highest
                // odometer among all rows with tipoRif below 100, whatever tipoRif filter was
                // passed.
                if (stepUltimo==0 && odom2==0) {
                    odom2=dbrif.getOdo();
                }
                // controllo se passato anche il tipo (0=tutti)
                if (tipoRif==0 || tipoRif==dbrif.getTipoRif()) {
                    // The first matching row is the latest fill and gives price, quantity and
                    // odometer. The second matching row only gives the gap to it, e.g. 12000 -
                    // 11400 = 600, and then the loop stops.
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
        // If the given odometer is not above the last matching fill or the highest fill of any
        // type, the zeroed result is returned.
        if (odo!=0 && odo<=stepUltimo) return r;
        if (odo!=0 && odo<odom2) return r;
        double consumoMezzo=mezzo.getUltimoConsumo();
        // imp holds the amount paid, because decodeJson stores the "importo" key with setPrezzo.
        // With qta of 0 this double division gives infinity or NaN and does not throw.
        double prezzoAlLitro=imp/qta;
        long dataIniziale= System.currentTimeMillis()-giorniUltimo;
        long giorni= TimeUnit.MILLISECONDS.toDays(dataIniziale);
        // With nothing given, the last fill is repeated, moved forward by the last gap: 12000 +
        // 600 = 12600.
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
            if (odo != 0) r.setOdo(odo);
            else {  //  non posso solo sapere l'odometro
                if (quantita!=0) { //se la quantita' alimentata la so stimo odometro da quantita'
                    // consumoMezzo is treated as distance per unit of fuel: 15 x 40 = 600, so the
                    // odometer becomes 12600.
                    r.setOdo((int)(Math.round(consumoMezzo*quantita)+stepUltimo));
                } else {
                    if (importo != 0) {  //se conosco l'importo stimo la distanza dal prezzo al litro precedente
                        // The amount is turned into fuel at the last price, then into distance: 60
                        // / 1.5 = 40, 40 x 15 = 600.
                        r.setOdo((int) (Math.round((importo / prezzoAlLitro)*consumoMezzo) + stepUltimo));
                    } else r.setOdo( steps + stepUltimo);  //stimo l'odometro dalla distanza tra gli ultimi due rifornimenti
                }
            }
            if (quantita != 0) {
                r.setQuantita(quantita);
            } else {//ricavo la quantita' dall'odometro
                // This reverses the estimate above: 600 / 15 = 40.
                r.setQuantita((double)(r.getOdo() - stepUltimo) / consumoMezzo);
            }
            if (importo != 0) {
                r.setImporto(importo);
            } else {  //conosco l'odometro ma non l'importo
                r.setImporto(r.getQuantita() * prezzoAlLitro);  //importo uguale a quantita' per prezzo al litro medio
            }
            // se e' passato un prezzo al litro diverso, ricalcolo l'importo sulla quantita'
            if (prezzo!=0) {
                if (prezzo!=r.getImporto()/r.getQuantita()) {
                    r.setImporto(r.getQuantita()*prezzo);
                }
            }
            return r;
        }
    }

    /**
     * null maps to a SQL null, which loadDate turns back into null.
     */
    public static Long persistDate(Date date) {
        if (date != null) {
            return date.getTime();
        }
        return null;
    }

    public static Date loadDate(Cursor cursor, int indice) {
        if (cursor.isNull(indice)) {
            return null;
        }
        return new Date(cursor.getLong(indice));
    }


    /**
     * Rows go out in chunks of 501, numbered from 1. The returned array holds only the last chunk.
     */
    public JSONArray salvaTabellaTranche(String mezzoId, String nomeTabella,String percorso,String nota, long dalKm) {

	// Declared column types are read first, so a null can be written as 0 for numeric columns and
	// as "" for the others.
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

			// A comma-separated id list gets one placeholder per id, e.g. "a,b,c" becomes "?,?,?".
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
		                	// A column that fails is logged and left out; the row is still added.
		                	Log.d("TAG_NAME", e.getMessage());
		                }
		            }
		        }

    		    js.put(rowObject);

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
			// With no rows at all, one empty chunk 1 is still saved. When the row count is an
			// exact multiple of 501, no empty chunk is sent at the end.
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
     * Only some keys must be present; each getX on them throws JSONException when the key is
     * missing. The optional keys fall back to "", 0 or null. sdf and cal are shared fields, so
     * calls on one instance must not overlap.
     */
    public DbRif decodeJson(JSONObject jrif) throws JSONException {
	DbRif dbRif=new DbRif();
		dbRif.setTabId(jrif.getString("tabId"));
		dbRif.setMezzoId(jrif.getString("mezzoId"));
	Long encoded=0L;
	// Dates are read as "yyyy-MM-dd HH:mm:ss" in the default time zone, or else as epoch millis
	// written as text. If neither works, or the key is missing, the value becomes 0.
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
		if (jrif.has("icona")) {
			String s = jrif.getString("icona");
			dbRif.setCategoria(0);
			if (s==null) s=",0,,";
			// icona packs icon, category, place and card, e.g. "fuel,3,abc,cardNo:12" gives fuel,
			// 3, abc and card 12. split drops trailing empty fields, so ",0,," gives only two
			// parts.
			String[] ss = s.split(",");
			if (ss.length > 0) dbRif.setIcona(ss[0]);
			if (ss.length > 1) {
				try {
					// A category that is not a number stays 0.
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
				// "cardNo:" is 7 characters long, so only the card number is kept.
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
		// When the key is absent, viaggio is not set here at all.
		if (jrif.has("viaggio")) {
			dbRif.setViaggio(jrif.getString("viaggio"));
		}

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
	dbRif.setTipoViaggio(0);
	  // A value that is not an integer leaves 0 rather than failing the whole decode.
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
	 * A null list means every vehicle. Otherwise only the listed vehicles are used. Rows come in
	 * ascending date order, so each vehicle's fills are read in time order.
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
				// Every row, including the full fill that closes it, moves the pending partial
				// record's end date and km forward.
				if (temprAnno.containsKey(idMezzo)) {
					PerControlloAllCar per=temprAnno.get(idMezzo);
					per.setDataFin(dataLetta);
					per.setKmFinale(odoLetto);
					temprAnno.put(idMezzo, per);
				}
				// A full fill closes a segment. Its cost takes in the partial amounts before it,
				// and its distance runs from the previous full fill. For example: full at 10000,
				// partial 30 at 10300, full 50 at 10600 gives cost 80 and distance 600, in the
				// month of the last fill.
				if (parziale != 1 && tipoRif!=2 ) {
					if (temprAnno.containsKey(idMezzo)) {
						PerControlloAllCar perc=temprAnno.get(idMezzo);
						importo+=perc.getImporto();
						temprAnno.remove(idMezzo);  //e lo elimino
					}
					// A vehicle's first full fill only sets the starting odometer. Its amount and
					// any partials taken in before it are not counted.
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
					if (temprAnno.containsKey(idMezzo)) {  //rifornimento parziale
						PerControlloAllCar perCont=temprAnno.get(idMezzo);
						perCont.setImporto(perCont.getImporto() + importo);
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
			// A vehicle with only partial fills gets an entry for the last month, plus one for the
			// first month when it differs. Both carry the whole distance and cost.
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
			// Entries of the same month are summed. Months are filled in by addMese from aMese
			// until the next entry's month is reached. Each filled month copies the previous
			// month's totals and is flagged creato. For example, 202301 then 202304 adds 202302
			// and 202303.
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
			// The last month of each vehicle is kept only when its distance is positive. Earlier
			// months are always added. The order across vehicles follows HashMap iteration and is
			// not defined.
			if (spesa.getDistanza()>0 ) elencoFinale.add(spesa);
			it.remove();
		}

	 		return elencoFinale;
	}


}
