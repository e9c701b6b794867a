package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.opencsv.CSVReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Imports vehicles, refuellings and maintenance records from CSV files into the local tables.
 * hmServizi maps lower-case service text to an icon file name.
 */
public class ImportOthersApp {
	private File flusso;
	private String idMezzo = "";
	private HashMap<String, String> hmServizi;		//associazione servizio-icona
	private HashMap<String, String> leAuto;		    //contiene le auto importate e il corrispondente Id della tabella mezzi
	private static SharedPreferences variePreferenze;
	
	
	private String trattaCostiSprit(File nomeFile, boolean caEsegui){
		/**
		*   Questo metodo riceve il nome di un file, che rappresenta una sola auto. Se caEsegui è false è la prima fase:
		*   carica le auto trovate e restituisce il nome dell'auto al metodo chiamante.
		**/

		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		final Calendar cal = Calendar.getInstance();
		// The car name is the file name up to the first underscore, e.g. "car1_costs.csv" gives
		// "car1". A name without an underscore is used whole.
		final String nomeAuto = nomeFile.getName().split("_")[0];
		CSVReader flCSVAuto;
		
		/**
		 * Controllo se questa auto è già stata importata, nel caso che ci siano più file di questa auto da leggere
		**/
		if (leAuto.containsKey(nomeAuto)){
			idMezzo = leAuto.get(nomeAuto);
		}else{
			idMezzo="";
		}
		
		
		try {
			flCSVAuto = new CSVReader(new FileReader(nomeFile),';','"',false);
			String[] rigaCSVAuto;
			SqlMezzo sqlMezzo = new SqlMezzo();
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){
				//preparo i dati della manutenzione
				System.out.println("Lettura costi "+ Arrays.asList(rigaCSVAuto));

				
				// Fields up to index 5 are read below, so shorter rows are skipped.
				if (rigaCSVAuto.length<6) continue;
				if (rigaCSVAuto[0]==null) continue;
  				// Skips the header and any row whose first cell contains "dat".
  				if (rigaCSVAuto[0].toLowerCase().contains("dat")) continue;
				DbManutenzione auxMan = new DbManutenzione();
				auxMan.init();
				
				//data manutenzione
				Date appD = new Date();
				try {
					appD = sdf.parse(rigaCSVAuto[0]);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				cal.setTime(appD);
				auxMan.setDataManutenzione(cal.getTimeInMillis());
				
				//odo
				String stringaKm = rigaCSVAuto[1].replaceAll(",", ".");
				try {
					auxMan.setOdo((int)Math.round(Double.parseDouble(stringaKm)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//quantità
				auxMan.setQuantita(1);
				
				
				//prezzo
				String appostoS = rigaCSVAuto[3].replaceAll(",", ".");
				// An empty price is stored as 0 instead of dropping the row.
				if (appostoS.equals("")) {
					auxMan.setPrezzo(0);
				}else{
					try {
						auxMan.setPrezzo(Double.parseDouble(appostoS));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}
				}
				
				//note
				auxMan.setNote(rigaCSVAuto[5].trim());
				
				//icona e servizio
				String stringa = rigaCSVAuto[2].trim();
				boolean trovato = false;
				// The first key contained in the text wins. HashMap iteration order is
				// unspecified, so when several keys match, which icon is chosen is not fixed.
				for (Map.Entry<String, String> entry : hmServizi.entrySet()) {
				    String chiave = entry.getKey();
				    String valore = entry.getValue();
				    if (stringa.toLowerCase().contains(chiave)){
				    	System.out.println("CE CE MANCA '"+stringa.toLowerCase()+"' " + valore);
				    	auxMan.setIcona(valore);
				    	// For the generic icon the service text is prepended to the notes so it is
				    	// kept, e.g. "oil" and "check" give "oil - check".
				    	if (valore.equals("altro.png")){
					    	if (auxMan.getNote().equals("")){
					    		auxMan.setNote(stringa);
					    	}else{
					    		auxMan.setNote(stringa+" - "+auxMan.getNote());			    		
					    	}
				    	}
				    	trovato = true;
				    	break;
				    }
				}
				if (!trovato) {
				    	System.out.println("MANCA MANCA '"+stringa.toLowerCase()+"'");
				    	auxMan.setIcona("altro.png");
				    	if (auxMan.getNote().equals("")){
				    		auxMan.setNote(stringa);
				    	}else{
				    		auxMan.setNote(stringa+" - "+auxMan.getNote());			    		
				    	}
				}
				auxMan.setIntervento(stringa);
				
						
				// Two phases share leAuto. The first pass only records each car name with an empty
				// id. The second pass creates the vehicle on the first valid row and reuses its id
				// for later rows and for later files of the same car.
				if (caEsegui){	//se non è la prima fase, cioè se la prima fase è già stata fatta
					SqlManutenzione sqlCosa = new SqlManutenzione();
					// The vehicle is created lazily, so a file where every row is skipped creates
					// no vehicle.
					if (idMezzo.equals("")){		//l'auto non era ancora nel database
						//inserimento del mezzo nel database
						DbMezzo nuovoMezzo = new DbMezzo();
						nuovoMezzo.init();
						nuovoMezzo.setMarcaVeicolo("auto.png");
						nuovoMezzo.setAttivo(1);
						nuovoMezzo.setTipo("Auto");
						nuovoMezzo.setColore("");
						nuovoMezzo.setMediaKmGiorno(30);
						nuovoMezzo.setDataAcquisto(0L);
						nuovoMezzo.setDataVendita(0L);
						nuovoMezzo.setViaggioAttuale(null);
						nuovoMezzo.setNome("Vehicle "+nomeAuto);
						
						sqlMezzo.registraMezzo(nuovoMezzo);
						idMezzo = sqlMezzo.registraMezzo(nuovoMezzo);
				    	leAuto.put(nomeAuto,idMezzo);
					}

					auxMan.setMezzoId(idMezzo);
					sqlCosa.registraManutenzione(auxMan,true);	
				}else{
					leAuto.put(nomeAuto,"");	//non si conosce ancora il mezzo ma si salva il fatto che è stato trovato
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nomeAuto;
	}

	/**
	 * Same two-phase scheme as trattaCostiSprit, for refuelling rows.
	 */
	private String trattaRifSprit(File nomeFile, boolean caEsegui){
		/**
		*   Questo metodo riceve il nome di un file, che rappresenta una sola auto. Se caEsegui è false è la prima fase:
		*   carica le auto trovate e restituisce il nome dell'auto al metodo chiamante.
		**/
			
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		final Calendar cal = Calendar.getInstance();
		CSVReader flCSVAuto;

		final String nomeAuto = nomeFile.getName().split("_")[0];
		
		/**
		 * Controllo se questa auto è già stata importata, nel caso che ci siano più file di questa auto da leggere
		**/
		if (leAuto.containsKey(nomeAuto)){
			idMezzo = leAuto.get(nomeAuto);
		}else{
			idMezzo="";
		}
		
		try {
			flCSVAuto = new CSVReader(new FileReader(nomeFile),';','"',false);
			String[] rigaCSVAuto;
			SqlMezzo sqlMezzo = new SqlMezzo();
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){
				//preparo i dati del rifornimento
				System.out.println("Lettura rif "+ Arrays.asList(rigaCSVAuto));

  				// Fields up to index 19 are read below, so shorter rows are skipped.
  				if (rigaCSVAuto.length<20) continue;
  				if (rigaCSVAuto[0]==null) continue;
  				if (rigaCSVAuto[0].toLowerCase().contains("dat")) continue;
				DbRif auxRif = new DbRif();
				auxRif.init();
				
				//data rifornimento
				Date appD = new Date();
				try {
					appD = sdf.parse(rigaCSVAuto[0]);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				cal.setTime(appD);
				auxRif.setDataRif(cal.getTimeInMillis());
				
				//odo
				String stringaKm = rigaCSVAuto[1].replaceAll(",", ".");
				try {
					auxRif.setOdo((int)Math.round(Double.parseDouble(stringaKm)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//litri
				String appostoS = rigaCSVAuto[3].replaceAll(",", ".");
				try {
					auxRif.setQuantita(Double.parseDouble(appostoS));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//prezzo			
				appostoS = rigaCSVAuto[4].replaceAll(",", ".");
				try {
					auxRif.setPrezzo(Double.parseDouble(appostoS));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//parziale
				appostoS = rigaCSVAuto[6];
				// Every imported refuelling gets tipoRif 1.
				auxRif.setTipoRif(1);
				
				//marca
				auxRif.setMarca(rigaCSVAuto[16]);
				
				//indirizzo della stazione
				auxRif.setIndirizzoStation(rigaCSVAuto[18]+" "+rigaCSVAuto[19]+" " +rigaCSVAuto[17]);
				
				if (caEsegui){
					SqlRif sqlCosa = new SqlRif();
					if (idMezzo.equals("")){		//l'auto non era ancora nel database
						DbMezzo nuovoMezzo = new DbMezzo();
						nuovoMezzo.init();
						nuovoMezzo.setMarcaVeicolo("auto.png");
						nuovoMezzo.setAttivo(1);
						nuovoMezzo.setTipo("Auto");
						nuovoMezzo.setColore("");
						nuovoMezzo.setMediaKmGiorno(30);
						nuovoMezzo.setDataAcquisto(0L);
						nuovoMezzo.setDataVendita(0L);
						nuovoMezzo.setViaggioAttuale(null);
						nuovoMezzo.setNome("Vehicle "+nomeAuto);
						
						sqlMezzo.registraMezzo(nuovoMezzo);
						idMezzo = sqlMezzo.registraMezzo(nuovoMezzo);
				    	leAuto.put(nomeAuto,idMezzo);
					}

					auxRif.setMezzoId(idMezzo);
					sqlCosa.registraRifornimento(auxRif);	
				}else{
					leAuto.put(nomeAuto,"");
			    	System.out.println("carica leAuto "+nomeAuto);

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nomeAuto;
	}
	

	/**
	 * Reads Vehicles.csv and then Fuel_Log.csv from the folder leCartelle. With inserisci false
	 * nothing is written and the last vehicle name is returned. With inserisci true the records
	 * are stored and "" is returned.
	 */
	public String leggiFileFuelBuddy(File leCartelle, boolean inserisci) {
		//leCartelle è la cartella che contiene i file di dati

		caricaHmServizi();
		flusso = new File(leCartelle + File.separator +"Vehicles.csv");
		CSVReader flCSVAuto;
		String lastAutoId="";			//id dell'ultima auto creata
		String lastAutoName = "";
		HashMap<String, String> hmAuto = new HashMap<>();		//contiene quali sono state le auto salvate e il corrispondente Id della tabella mezzi
		// This calendar is reused across rows and only day, month and year are set. Each stored
		// timestamp therefore keeps the time of day of this getInstance call.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
	
		
		try {
			flCSVAuto = new CSVReader(new FileReader(flusso),',','"',false);
			String[] rigaCSVAuto;
			boolean primaRiga = true;
			SqlMezzo sqlMezzo = new SqlMezzo();
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){				
				if (rigaCSVAuto.length<1) continue;
				// Both files are comma-separated and their first non-empty row is a header.
				if (primaRiga) {primaRiga =false;continue;}
				
				//creo il mezzo
				DbMezzo nuovoMezzo = new DbMezzo();
				nuovoMezzo.setMarcaVeicolo(controllaMarca(rigaCSVAuto[1]));
				nuovoMezzo.setNome(rigaCSVAuto[1] + " " + rigaCSVAuto[2]);
				try{
					// An unparseable year leaves the year unset, but the vehicle is still
					// imported.
					nuovoMezzo.setAnno(Integer.parseInt(rigaCSVAuto[3]));
				} catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
				nuovoMezzo.setTarga(rigaCSVAuto[4]);

				String aux = "";
				String noteMezzo = "";
				// Notes are built as "vin: …", "insurance: …" and free text, with a newline only
				// between non-empty parts.
				if (!rigaCSVAuto[5].equals("")){
					noteMezzo = "vin: "+rigaCSVAuto[5];
					nuovoMezzo.setNote(noteMezzo);
					aux = "\n";
				}
				if (!rigaCSVAuto[6].equals("")){
					noteMezzo = noteMezzo+aux+"insurance: "+rigaCSVAuto[6];
					nuovoMezzo.setNote(noteMezzo);
					aux = "\n";
				}
				if (!rigaCSVAuto[7].equals("")){
					nuovoMezzo.setNote(noteMezzo+aux+rigaCSVAuto[7]);
				}

				// Column 9 is the key that Fuel_Log.csv rows use in column 1; hmAuto maps it to
				// the new vehicle id. Because hmAuto is filled only when inserisci is true, the
				// first phase processes no log rows at all.
				String rifAuto = rigaCSVAuto[9];
				nuovoMezzo.setTipo("Auto");
				nuovoMezzo.setAttivo(1);
				lastAutoName = nuovoMezzo.getNome();

				System.out.println("Fatto mezzo "+nuovoMezzo.getNome()+" marca "+nuovoMezzo.getMarcaVeicolo()+" anno "+nuovoMezzo.getAnno()+" carica "+inserisci);
				if (inserisci){
			    	lastAutoId = sqlMezzo.registraMezzo(nuovoMezzo);
			    	hmAuto.put(rifAuto,lastAutoId);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}


		
		
		// . . . . ora i rifornimenti
		flusso = new File(leCartelle + File.separator +"Fuel_Log.csv");
		System.out.println("Ora prova con "+flusso.getAbsolutePath());
		try {
			flCSVAuto = new CSVReader(new FileReader(flusso),',','"',false);
			String[] rigaCSVAuto;
			boolean primaRiga = true;
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){
				//preparo i dati del rifornimento
				if (rigaCSVAuto.length<1) continue;
				if (primaRiga) {primaRiga =false;continue;}
				int tipoEvento;
				try{
					// Rows whose column 17 is not an integer are skipped. Only values 0, 1 and 2
					// produce records.
					tipoEvento = Integer.parseInt(rigaCSVAuto[17]);
				}catch(Exception ex){
					ex.printStackTrace();
					continue;
				}
				
				//controllo a quale auto si riferisce
				System.out.println("con leId "+rigaCSVAuto[1]+" tr "+tipoEvento);
				if (hmAuto.containsKey(rigaCSVAuto[1])){
					String appAutoId = hmAuto.get(rigaCSVAuto[1]);
					System.out.println("Ecco con cheId = "+appAutoId);


					// Columns 13, 14 and 15 hold day, month and year.
					if (tipoEvento==0){	//*****************		rifornimento di carburante
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rigaCSVAuto[13]));
						// Calendar.MONTH is zero-based, so a cell of "3" becomes 2 (March).
						cal.set(Calendar.MONTH, Integer.parseInt(rigaCSVAuto[14])-1);
						cal.set(Calendar.YEAR, Integer.parseInt(rigaCSVAuto[15]));
						
						SqlRif sqlCosa = new SqlRif();

						DbRif nuovoRif = new DbRif();
						nuovoRif.init();

						nuovoRif.setMezzoId(appAutoId);
						nuovoRif.setMarca("");
						nuovoRif.setIndirizzoStation("");
						nuovoRif.setDataRif(cal.getTimeInMillis());
						try{
							nuovoRif.setOdo((int)Math.round(Double.parseDouble(rigaCSVAuto[2])));
						} catch(NumberFormatException nfe){
							nfe.printStackTrace();
							continue;
						}
						try{
							nuovoRif.setQuantita(Double.parseDouble(rigaCSVAuto[3]));
						} catch(NumberFormatException nfe){
							nfe.printStackTrace();
							continue;
						}
						// Only "0" gives parziale 0. Any other value, including empty, gives 1.
						if (rigaCSVAuto[4].equals("0")) {
							nuovoRif.setParziale(0);
						}else{
							nuovoRif.setParziale(1);
						}
						if (rigaCSVAuto[6].equals("")){
							nuovoRif.setPrezzo(0);
						}else{
							try{
								nuovoRif.setPrezzo(Double.parseDouble(rigaCSVAuto[6]));
							} catch(NumberFormatException nfe){
								nfe.printStackTrace();
								continue;
							}
						}
						// The literal text "null" in the brand column leaves the brand empty.
						if (!rigaCSVAuto[10].equals("null")){
							nuovoRif.setMarca(rigaCSVAuto[10]);
						}
						nuovoRif.setIndirizzoStation(rigaCSVAuto[11]);
						nuovoRif.setNote(rigaCSVAuto[12]);

						nuovoRif.setTipoRif(1);
						nuovoRif.setIcona("");

						System.out.println("Fatto rif "+nuovoRif.getDataRif()+" marca "+nuovoRif.getMarca());
						
				    	sqlCosa.registraRifornimento(nuovoRif);
					}
					if (tipoEvento==1 || tipoEvento==2){
							cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rigaCSVAuto[13]));
							cal.set(Calendar.MONTH, Integer.parseInt(rigaCSVAuto[14])-1);
							cal.set(Calendar.YEAR, Integer.parseInt(rigaCSVAuto[15]));
							SqlManutenzione sqlCosa = new SqlManutenzione();
							DbManutenzione nuovoMan = new DbManutenzione();
							nuovoMan.init();
							
							nuovoMan.setMezzoId(appAutoId);
							nuovoMan.setDataManutenzione(cal.getTimeInMillis());
							try{
								nuovoMan.setOdo((int)Math.round(Double.parseDouble(rigaCSVAuto[2])));
							} catch(NumberFormatException nfe){
								nfe.printStackTrace();
								continue;
							}
							nuovoMan.setQuantita(1);
							if (rigaCSVAuto[6].equals("")){
								nuovoMan.setPrezzo(0);
							}else{
								try{
									nuovoMan.setPrezzo(Double.parseDouble(rigaCSVAuto[6]));
								} catch(NumberFormatException nfe){
									nfe.printStackTrace();
									continue;
								}
							}
							nuovoMan.setOfficina(rigaCSVAuto[11]);
							nuovoMan.setNote(rigaCSVAuto[12]);
							String cosaStr = rigaCSVAuto[18];
							//cerco quale icona associare
							if (hmServizi.containsKey(cosaStr.toLowerCase())){
								nuovoMan.setIcona(hmServizi.get(cosaStr.toLowerCase()));
							}else{
								nuovoMan.setIcona("altro.png");
							}
							nuovoMan.setIntervento(rigaCSVAuto[18]);
							System.out.println("Fatto man "+nuovoMan.getDataManutenzione()+" cosa "+nuovoMan.getIcona());

					    	sqlCosa.registraManutenzione(nuovoMan, true);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}


		//lastAutoId contiene l'id dell'ultima auto caricata
		if (inserisci && !lastAutoId.equals("")){
			//aggiorno gli odo dei mezzi importati
			SqlMezzo sqlAuto = new SqlMezzo();	
			// Only the id of the last inserted vehicle is passed.
			sqlAuto.aggiornaOdoDaImport(lastAutoId);

			//aggiorno i mezzi
			Intent actionLOCALE = new Intent();
			actionLOCALE.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
	       	actionLOCALE.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
	       	LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(actionLOCALE);
	       	
	       	//…ed il promemoria
			Intent actionPromemoria = new Intent();
			actionPromemoria.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
			actionPromemoria.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
			LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(actionPromemoria);

			variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
			return "";
				
		}else{	//è la prima fase
			String allAutoStr = "";
			String virgola = "";
			for (String name: hmAuto.keySet()){
				allAutoStr += virgola;
				allAutoStr += name;
				virgola =",";				
			}
			return lastAutoName;
		}	
	}

}
