/*
 * Reads an XML export from a content URI with a pull parser and saves a record for each start tag
 * that has attributes. A tabRif element becomes a refuelling saved via SqlRif, a tabSpesa element
 * becomes a maintenance entry saved via SqlManutenzione, and a tabAuto element becomes a vehicle
 * saved via SqlMezzo. Maps shared across the whole parse turn old vehicle numbers into saved
 * vehicle ids and track the highest odometer per vehicle. Another map turns old trip numbers into
 * random UUIDs. Lookups only see elements already read, so the order of elements in the file
 * shapes the result. When parsing ends, whether it succeeded or not, a local broadcast asks
 * listeners to refresh vehicles.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class ImportOldMyFuelLog {
	
	/**
	 * Only the context is kept; importaDB uses it to open the URI through the content resolver.
	 */
	private Context ctx;

	public ImportOldMyFuelLog(Context ctx, TabAdapter tabAdapter) {
		this.ctx = ctx;
	}
	
	
	/**
	 * Returns true only when the parser reaches END_DOCUMENT without any exception; a bad number,
	 * an unparseable date or malformed XML makes it return false. fileNum is only printed.
	 */
	public boolean importaDB(Uri path, int fileNum) {
		SqlMezzo mezzoSql;
		SqlManutenzione manutSql;
		SqlRif rifSql;
		SimpleDateFormat sdfVecchia, sdfUTC; 
		Calendar now;
		boolean esito = false;
		
		// numero del viaggio nel vecchio formato -> id del viaggio importato
		HashMap<Integer, String> viaggiImportati = new HashMap<Integer, String>(40);
		mezzoSql = new SqlMezzo();
		manutSql = new SqlManutenzione();
		rifSql = new SqlRif();

		System.out.println("Ecco lancio import "+path.toString());

		// numero del mezzo nel vecchio formato -> id del mezzo e odo massimo letto
		HashMap<Integer, String> mezzoId = new HashMap<Integer, String>();
		// Filled together with mezzoId at every insert, so odoMax.get never returns null for a
		// number already in mezzoId.
		HashMap<Integer, Integer> odoMax = new HashMap<Integer, Integer>();

		XmlPullParser parser = Xml.newPullParser();
		
		int i;
		String sId, nota;
		System.out.println("Dupo pull "+path.toString());

		InputStream is = null;
		try {
			System.out.println("Questo path "+path +" "+fileNum);
    		is = ctx.getContentResolver().openInputStream(path);
			// The reader uses the platform's default charset.
			final InputStreamReader isReader = new InputStreamReader(is);
			//elenco date di vario tipo
			sdfVecchia=new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm", Locale.getDefault() ); //2012-11-22 at 07:30
			sdfUTC=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US); //2013-12-31 14:59:20.447
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

			parser.setInput(isReader);
			int eventType= parser.getEventType();
			// id dell'ultimo rifornimento registrato con tipo 101
			String tmpRifId="";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String s;
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// A fresh Calendar per element; each date attribute sets it and is read
						// back as milliseconds straight away.
						now = Calendar.getInstance(Locale.getDefault());
						s=parser.getName();
						i = parser.getAttributeCount();
						// Elements with no attributes, including wrapper elements, are skipped
						// entirely.
						if (i > 0) {
							if (s.equalsIgnoreCase("tabRif")) {
								DbRif rif = new DbRif();
								rif.setIcona("");
								// Without a dataRif attribute the refuelling is dated at the
								// moment of import.
								rif.setDataRif(System.currentTimeMillis());
								rif.setQuantita(0.0);
								rif.setPrezzo(0.0);
								rif.setTipoRif(1);
								rif.setNoRif(0);
								rif.setOdo(0);
								rif.setLatitudine(0.0);
								rif.setLongitudine(0.0);
								rif.setIndirizzo("");
								rif.setMarca("");
								rif.setNote("");
								int automobile=0;
								for (int j = 0; j < i; j++) {
									sId = parser.getAttributeName(j);
									nota = parser.getAttributeValue(j);
									if(sId.equalsIgnoreCase("dataRif")) {
										// A value containing " at ", such as 2012-11-22 at 07:30,
										// uses the old pattern, and any other value uses the UTC
										// pattern; a ParseException from either ends the whole
										// import in the generic catch.
										if(nota.contains(" at ")) now.setTime(sdfVecchia.parse(nota));
										else now.setTime(sdfUTC.parse(nota));
										rif.setDataRif(now.getTimeInMillis());
									} else if(sId.equalsIgnoreCase("odo")) {
										rif.setOdo(Integer.parseInt(nota));
									} else if(sId.equalsIgnoreCase("viaggioAttuale")) {
										// The first refuelling citing an old trip number creates
										// its UUID, and later records with the same number reuse
										// it.
										Integer k = Integer.parseInt(nota);
										if(viaggiImportati.containsKey(k)) {
											rif.setViaggio(viaggiImportati.get(k));
										} else {
											String nuovoViaggio = UUID.randomUUID().toString();
											rif.setViaggio(nuovoViaggio);
											viaggiImportati.put(k, nuovoViaggio);
										}
									} else if (sId.equalsIgnoreCase("parziale")) {
										rif.setParziale(Integer.parseInt(nota));
									} else if (sId.equalsIgnoreCase("icona")) {
										rif.setIcona(nota);
									} else if (sId.equalsIgnoreCase("note")) {
										// The old "note" attribute is stored as the address, and
										// "note2" below becomes the note.
										rif.setIndirizzo(nota);
									} else if (sId.equalsIgnoreCase("prezzo")) {
										rif.setPrezzo(Double.parseDouble(nota));
									} else if (sId.equalsIgnoreCase("note2")) {
										rif.setNote(nota);
									} else if (sId.equalsIgnoreCase("latitudine")) {
										rif.setLatitudine(Double.parseDouble(nota));
									} else if (sId.equalsIgnoreCase("longitudine")) {
										rif.setLongitudine(Double.parseDouble(nota));
									} else if (sId.equalsIgnoreCase("automobile")) {
										automobile=Integer.parseInt(nota);
									} else if (sId.equalsIgnoreCase("spedito")) {
										rif.setSpedito(Integer.parseInt(nota));
									} else if (sId.equalsIgnoreCase("quantita")) {
										rif.setQuantita(Double.parseDouble(nota));
									} else if (sId.equalsIgnoreCase("tipoRif")) {
										rif.setTipoRif(Integer.parseInt(nota));
									}
								}
								if(rif.getIcona()==null)
									rif.setIcona("");
								if(rif.getIndirizzo()==null)
									rif.setIndirizzo("");
								// i numeri di mezzo sopra 100 indicano i rifornimenti lunghi
								if(automobile>100) {
									rif.setTipoRif(0);
									rif.setNoRif(1);
									if(rif.getSpedito()==1)
										rif.setTipoRif(101);
									if(rif.getSpedito()==2)
										rif.setTipoRif(102);
									if(rif.getSpedito()==3)
										rif.setTipoRif(103);
									rif.setSpedito(0);
								}
								if(automobile>100)
									automobile-=100;

								String mId;
								// A number already seen reuses its vehicle id and may raise the
								// stored maximum odometer; an unseen number creates a placeholder
								// vehicle named after the number.
								if(mezzoId.containsKey(automobile)) {
									mId=mezzoId.get(automobile);
									if(rif.getOdo()>odoMax.get(automobile)) {
										odoMax.put(automobile, rif.getOdo());
									}
								} else {
									DbMezzo nuovoMezzo = new DbMezzo();
									nuovoMezzo.setOrdinamento(automobile);
									nuovoMezzo.setViaggioAttuale("");
									nuovoMezzo.setNome("Automezzo "+automobile);
									nuovoMezzo.setValoreAttuale(0.0);
									nuovoMezzo.setValore(0.0);
									nuovoMezzo.setUm1(0);
									nuovoMezzo.setUm2(0);
									nuovoMezzo.setAlimentazione1(0);
									nuovoMezzo.setAlimentazione2(0);
									nuovoMezzo.setAnno(0);
									nuovoMezzo.setAttivo(1);
									nuovoMezzo.setMarcaVeicolo("");
									nuovoMezzo.setMediaKmGiorno(30.0);
									nuovoMezzo.setOdoAttuale(0);
									nuovoMezzo.setTarga("");
									nuovoMezzo.setTipo("");
									nuovoMezzo.setUltimoConsumo(0.0);
									nuovoMezzo.setUltimoPrezzoAlKm(0.0);
									nuovoMezzo.setNote("Importazione da mezzo");
									mId=mezzoSql.registraMezzo(nuovoMezzo);
									mezzoId.put(automobile, mId);
									odoMax.put(automobile, rif.getOdo());
								}
								rif.setMezzoId(mId);
								rif.setSpedito(0);
								// Types 102 and 103 are linked to the last saved 101 refuelling,
								// replacing any trip set from viaggioAttuale, while a 101 takes
								// its note as trip and clears the note.
								if(rif.getTipoRif()==102 || rif.getTipoRif()==103) {
									rif.setViaggio(tmpRifId);
								}
								if(rif.getTipoRif()==101) {
									rif.setViaggio(rif.getNote());
									rif.setNote("");
								}
								String rifId = rifSql.registraRifornimento(rif);
								// Only after saving is the id known, so tmpRifId is updated here
								// for the refuellings that follow.
								if(rif.getTipoRif()==101) {
									tmpRifId=rifId;
								}
							}else {
								if (s.equalsIgnoreCase("tabSpesa")) {
									DbManutenzione manutenzione = new DbManutenzione();
									manutenzione.setIndirizzo("");
									manutenzione.setIcona("");
									manutenzione.setNote("");
									manutenzione.setRicambio("");
									manutenzione.setIntervento("");
									manutenzione.setOfficina("");
									manutenzione.setQuantita(1.0);
									// Maintenance without an automobile attribute defaults to
									// vehicle 1, whereas refuellings default to 0.
									int automobile=1;
									
									for (int j = 0; j < i; j++) {
										sId = parser.getAttributeName(j);
										nota = parser.getAttributeValue(j);
										if(sId.equalsIgnoreCase("prossimoKM")) {
											manutenzione.setProssimoKM(Integer.parseInt(nota));
										} else if(sId.equalsIgnoreCase("odo")) {
											manutenzione.setOdo(Integer.parseInt(nota));
										} else if(sId.equalsIgnoreCase("icona")) {
											manutenzione.setIcona(nota);
											// The spare-part text is the string resource whose
											// name is the icon value.
											manutenzione.setRicambio(TabAdapter.getStringResourceByName(nota));
										} else if(sId.equalsIgnoreCase("note")) {
											// Turns the two-character sequence backslash-n into a
											// real line break.
											manutenzione.setNote(nota.replace("\\n", "\n"));
										} else if(sId.equalsIgnoreCase("prezzo")) {
											manutenzione.setPrezzo(Double.parseDouble(nota));
										} else if(sId.equalsIgnoreCase("latitudine")) {
											manutenzione.setLatitudine(Double.parseDouble(nota));
										} else if(sId.equalsIgnoreCase("longitudine")) {
											manutenzione.setLongitudine(Double.parseDouble(nota));
										} else if(sId.equalsIgnoreCase("dataSpesa")) {
											if(nota.contains(" at ")) now.setTime(sdfVecchia.parse(nota));
											else now.setTime(sdfUTC.parse(nota));
											manutenzione.setDataManutenzione(now.getTimeInMillis());
										} else if(sId.equalsIgnoreCase("toDo")) {
											manutenzione.setToDo(Integer.parseInt(nota));
										} else if(sId.equalsIgnoreCase("prossimoData")) {
											// Empty or literal "null" values leave the next due
											// date unset.
											if(nota!=null && !nota.equals("") && !nota.equals("null")) {
												if(nota.contains(" at ")) {
													now.setTime(sdfVecchia.parse(nota));
												}else {
													now.setTime(sdfUTC.parse(nota));
												}
												manutenzione.setProssimoData(now.getTimeInMillis());
											}
										} else if(sId.equalsIgnoreCase("intervento")) {
											manutenzione.setIntervento(nota);
										} else if(sId.equalsIgnoreCase("officina")) {
											manutenzione.setOfficina(nota);
										} else if(sId.equalsIgnoreCase("automobile")) {
											automobile=Integer.parseInt(nota);
										}
									}

									if(manutenzione.getIntervento()==null)
										manutenzione.setIntervento("");
									// A missing or empty icon becomes altro.png; any other icon is
									// lowercased.
									if(manutenzione.getIcona()==null || manutenzione.getIcona().equals(""))
										manutenzione.setIcona("altro.png");
									else
										manutenzione.setIcona(manutenzione.getIcona().toLowerCase());
									// A maintenance entry with no dataSpesa attribute is dated at
									// the moment of import.
									if(manutenzione.getDataManutenzione()==null)
										manutenzione.setDataManutenzione(System.currentTimeMillis());
									if(automobile>100)
										automobile-=100;

									String mId;
									if(mezzoId.containsKey(automobile)) {
										mId=mezzoId.get(automobile);
										if(manutenzione.getOdo()>odoMax.get(automobile)) {
											odoMax.put(automobile, manutenzione.getOdo());
										}
									} else {
										DbMezzo nuovoMezzo = new DbMezzo();
										nuovoMezzo.setOrdinamento(automobile);
										nuovoMezzo.setViaggioAttuale("");
										nuovoMezzo.setNome("Automezzo "+automobile);
										nuovoMezzo.setValoreAttuale(0.0);
										nuovoMezzo.setValore(0.0);
										nuovoMezzo.setUm1(0);
										nuovoMezzo.setUm2(0);
										nuovoMezzo.setAlimentazione1(0);
										nuovoMezzo.setAlimentazione2(0);
										nuovoMezzo.setAnno(0);
										nuovoMezzo.setAttivo(1);
										nuovoMezzo.setMarcaVeicolo("");
										nuovoMezzo.setMediaKmGiorno(30.0);
										nuovoMezzo.setOdoAttuale(0);
										nuovoMezzo.setTarga("");
										nuovoMezzo.setTipo("");
										nuovoMezzo.setUltimoConsumo(0.0);
										nuovoMezzo.setUltimoPrezzoAlKm(0.0);
										nuovoMezzo.setNote("Importazione da mezzo");
										mezzoSql = new SqlMezzo();
										mId=mezzoSql.registraMezzo(nuovoMezzo);
										mezzoId.put(automobile, mId);
										odoMax.put(automobile, manutenzione.getOdo());
									}

									if(manutenzione.getToDo()==2) {
										manutenzione.setToDo(-1);
										manutenzione.setProssimoData(null);
										manutenzione.setProssimoKM(0);
									}
									// A pending item with neither next kilometres nor next date is
									// no longer treated as pending.
									if(manutenzione.getToDo()==1 && manutenzione.getProssimoKM()==0 && manutenzione.getProssimoData()==null) {
										manutenzione.setToDo(0);
									}
									// A next-kilometre value below the odometer is treated as an
									// interval: odo 50000 with prossimoKM 15000 gives 65000.
									if(manutenzione.getToDo()==1 && manutenzione.getProssimoKM()>0 && manutenzione.getProssimoKM()<manutenzione.getOdo()) {
										manutenzione.setProssimoKM(manutenzione.getOdo()+manutenzione.getProssimoKM());
									}

									manutenzione.setMezzoId(mId);
									manutSql.registraManutenzione(manutenzione, false);
								}else{
									if (s.equalsIgnoreCase("tabAuto")) {
										// creazione automezzi
										// <tabAuto id="0" tipoVeicolo="auto" alimentazione1="Benzina"
										// nome="" nomeVeicolo="Automezzo 0" viaggioAttuale=""
										// ultimoPrezzoAlKm="16.552" value="0.0" alimentazione2="Benzina"
										// um1="km" um2="l/100km" annoVeicolo="2009" noteVeicolo="xxx"
										// ultimoConsumo="0.0" chilometriGiorno="45.0"
										// targaVeicolo="AA" marcaVeicolo="renault" />
										DbMezzo mezzo = new DbMezzo();
										// Stays 0 unless numVeicolo is present, so such vehicles
										// match refuellings and maintenance for vehicle 0.
										int automobile=0;
										for (int j = 0; j < i; j++) {
											sId = parser.getAttributeName(j);
											nota = parser.getAttributeValue(j);
											if(sId.equalsIgnoreCase("tipoVeicolo")) {
												// A substring test: any value containing "oto"
												// becomes Moto, and everything else becomes Auto.
												if(nota.contains("oto"))
												mezzo.setTipo("Moto");
												else
												mezzo.setTipo("Auto");
											}
											if(sId.equalsIgnoreCase("alimentazione1")) {
												// Fuel codes come from substrings checked in this
												// order: benzina 1, diesel 2, GPL 5, metano 4,
												// anything else 0.
												if(nota.contains("enzina")){
													mezzo.setAlimentazione1(1);
												}else if(nota.contains("esel")){
													mezzo.setAlimentazione1(2);
												}else if(nota.contains("GPL")){
													mezzo.setAlimentazione1(5);
												}else if(nota.contains("etano")){
													mezzo.setAlimentazione1(4);
												}else{
													mezzo.setAlimentazione1(0);
												}
											}

											if(sId.equalsIgnoreCase("numVeicolo")) {
												automobile=Integer.parseInt(nota);
												mezzo.setOrdinamento(automobile);
											}
											if(sId.equalsIgnoreCase("ultimoPrezzoAlKm")) {
												mezzo.setUltimoPrezzoAlKm(Double.parseDouble(nota));
											}
											if(sId.equalsIgnoreCase("alimentazione2")) {
												if(nota.contains("enzina")){
													mezzo.setAlimentazione2(1);
												}else if(nota.contains("esel")){
													mezzo.setAlimentazione2(2);
												}else if(nota.contains("GPL")){
													mezzo.setAlimentazione2(5);
												}else if(nota.contains("etano")){
													mezzo.setAlimentazione2(4);
												}else{
													mezzo.setAlimentazione2(0);
												}
											}

											// Units are always stored as 0 whatever the attribute
											// says.
											if(sId.equalsIgnoreCase("um1")) {
												mezzo.setUm1(0);
											}

											if(sId.equalsIgnoreCase("annoVeicolo")) {
												mezzo.setAnno(Integer.parseInt(nota));
											}

											if(sId.equalsIgnoreCase("noteVeicolo")) {
												mezzo.setNote(nota);
											}

											if(sId.equalsIgnoreCase("ultimoConsumo")) {
												mezzo.setUltimoConsumo(Double.parseDouble(nota));
											}

											if(sId.equalsIgnoreCase("chilometriGiorno")) {
												mezzo.setMediaKmGiorno(Double.parseDouble(nota));
											}

											if(sId.equalsIgnoreCase("marcaVeicolo")) {
												// Example: Alfa-Romeo becomes alfa_romeo; it is
												// replaced by auto.png below unless it contains
												// ".png".
												mezzo.setMarcaVeicolo(nota.toLowerCase().replaceAll("-", "_"));
											}
											if(sId.equalsIgnoreCase("um2")) {
												mezzo.setUm2(0);
											}
											if(sId.equalsIgnoreCase("nomeVeicolo")) {
												mezzo.setNome(nota);
											}
											if(sId.equalsIgnoreCase("targaVeicolo")) {
												mezzo.setTarga(nota);
											}
											// Only trips already created by earlier tabRif
											// elements are linked; unknown numbers leave the
											// current trip unset.
											if(sId.equalsIgnoreCase("viaggioAttuale")) {
												Integer k=Integer.parseInt(nota);
												if(viaggiImportati.containsKey(k)) {
													mezzo.setViaggioAttuale(viaggiImportati.get(k));
												}
											}
										}

										if(mezzo.getMarcaVeicolo()==null || !mezzo.getMarcaVeicolo().contains(".png"))
											mezzo.setMarcaVeicolo("auto.png");
										if(mezzo.getNome()==null)
											mezzo.setNome("");
										if(mezzo.getNote()==null)
											mezzo.setNote("");
										if(mezzo.getTarga()==null)
											mezzo.setTarga("");
										if(mezzo.getTipo()==null)
											mezzo.setTipo("");

										// se il mezzo è già stato creato dai rifornimenti, lo aggiorno
										if(mezzoId.containsKey(automobile)) {
											mezzo.setTabId(mezzoId.get(automobile));
											mezzo.setOrdinamento(automobile);
											mezzo.setOdoAttuale(odoMax.get(automobile));
										}
										// A zero daily distance is replaced by the same 30 used
										// for placeholder vehicles.
										if(mezzo.getMediaKmGiorno()==0.0)
											mezzo.setMediaKmGiorno(30.0);
										mezzo.setAttivo(1);

										// The returned id is used to recompute the vehicle's
										// odometer after saving.
										String afterInsert = mezzoSql.registraMezzo(mezzo);
										mezzoSql.aggiornaOdo(afterInsert);
									}
								}
							}
						}
						break;

					default:
						break;

				}

				// End tags and text are ignored; only start tags reach the switch.
				eventType = parser.next();
			}
			// Reached only after the whole document was read without an exception.
			esito = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("not found "+path.toString());
		} catch (IOException e) {
			System.out.println("ioExp "+path.toString());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("exce "+path.toString());
		} finally {
			// Runs on success and on failure, so the stream is closed even when parsing stops
			// part-way.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Sent whether or not the import succeeded, through the context held by DBAdapter rather
		// than ctx.
		Intent intent = new Intent();
		intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
		intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
		LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
		
		return esito;
	}
	
}
