package com.dorvano.myfuellog2.tabdb;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.MissingEntry;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class SqlRif {

	private SQLiteDatabase db = DBAdapter.getInstance().getDb();

	public ArrayList<DbRif> getAllRifDiario(String mezzoId, boolean oldFirst, String[] tipoRif) {
		ArrayList<DbRif> listarif = new ArrayList<>();
		String order;
		String[] args;
		Cursor cursor;
		if (tipoRif == null)
			args = null;
		else {
			// Values for the IN list come first and mezzoId goes last, matching the placeholder
			// order in the where clause.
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
		// Without a type list, only types above 500 are returned.
		if (tipoRif == null)
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "mezzoId=? and tipoRif>500", new String[] { mezzoId },
					null, null, order, null);
		else
			cursor = db.query(false, "tabRif", LISTA_CAMPI, "tipoRif IN (" + DBAdapter.makePlaceholders(tipoRif.length) + ")"
					+ " and mezzoId=?", args, null, null, order, null);
		if (cursor.moveToFirst()) {
			do {
				DbRif tempDB = riempiDb(cursor);
				// For type 501, every later row whose marca was already seen is deleted. With
				// oldFirst the oldest row survives, otherwise the newest.
				if (tempDB.getTipoRif() == 501) {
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
		// Deleted rows are removed from the database before they are dropped from the returned
		// list. markaRimossa is used only as a set of ids.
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
	 * Returns {max odo before the date or 0, min positive odo after it or 99999999, odo of the
	 * latest earlier row or 0}. Types below 100 only, and rows exactly at dataIn are in neither
	 * range.
	 */
	public int[] cercaOdoInData(String mezzoid, Date dataIn, String idCorrente) {
		int[] odo = new int[3];
		int odoIniziale = 0;
		int odoFinale;
		int odoPrecedente = 0;
		int iLocal;
		long numquery;
		Cursor cursor;

		String idAttuale = "";
		// selectionArgs may not hold null, so a missing id becomes an empty string.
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
		// max/min over no rows still yields one NULL row, and getInt reads it as 0. This maps
		// "nothing later" back to the open upper bound.
		if (odoFinale == 0)
			odoFinale = 99999999;

		// Keeps the most recent odometer by date, which can differ from the maximum when odometer
		// values are out of date order.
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
	 * Returns {max odo before, min positive odo after or 99999999}.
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
		// Locale.US keeps the digits ASCII so the value can match a stored marca.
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
	 * Same as cercaOdoInData over types below 204, without the third element.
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
	 * A null mezzoId checks every vehicle. Returns the number of duplicates, whether or not they
	 * are deleted.
	 */
	public int removeDuplicates(String mezzoId, boolean flagRimuovere) {
		// conta i record uguali inseriti due volte e, se richiesto, li cancella

		int contarecord = 0;
		boolean rifuguale;
		Cursor cursor;
		// An empty DbRif stands for "no previous row", so the first row of the cursor always has
		// something to compare against.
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
				// Rows sorted by vehicle and date are compared only with the previous row. The
				// earlier copy of each match is deleted, so three identical rows count 2 and keep
				// the last.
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
				rifOld = riempiDb(cursor);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return contarecord;
	}

	/**
	 * Returns one message per suspicious row, grouped under vehicle names. The result is empty
	 * when nothing is found.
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
			// Keys exist only for vehicle and type pairs that have at least one non-zero price. A
			// zero-price row among priced ones gets a ratio of 0 and is flagged.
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

				// Writes the vehicle name once, before its first message.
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

					// No odometer check runs for vehicles that are not in the vehicle list.
					if (!nomemezzocorrente.equals("unknown")) {

						// Within a vehicle, an odometer that does not increase is an error, unless
						// it equals the previous one and the type differs.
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
	 * Looks for the longest odometer gap between consecutive type 1 rows, taken in odometer order.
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
				// Rows with odo 0 never start an interval; only the first non-zero odometer
				// becomes the starting point.
				if (odoOld == 0) {
					odoOld = rifTemp.getOdo();
					dataLast = rifTemp.getDataRif();
					continue;
				}
				kmlast = rifTemp.getOdo() - odoOld;
				kmtot = kmtot + kmlast;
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
		// Fewer than 6 measured intervals returns an empty MissingEntry.
		if (ncampi < 6)
			return ris;
		kmtemp = kmtot - kmmax;
		// Both operands are int, so this is integer division. It gives the mean km per interval
		// without the largest gap, e.g. kmtot 3000, kmmax 1000, ncampi 6 gives 2000 / 5 = 400.
		percmedia = kmtemp / (ncampi - 1);
		// Quantity per interval: the average interval's km divided by km per unit, leaving out the
		// quantity of the fill that closes the gap. Example: kmtemp 2000, summed quantity 240, qt
		// 40 gives 10 km per unit, so 400 / 10 = 40.
		qtmed = percmedia / (kmtemp / (qtmed - qt));
		// The gap is reported only when it is still above the mean after dividing by percentuale,
		// e.g. 1000 / 1.5 rounds to 667, which is over 400.
		if (Math.round(kmmax / percentuale) <= percmedia)
			return ris;
		calendarioLogi.setTimeInMillis(dataDa);
		// Math.round(1000 / 400.0) is 3, so 2 fills are counted as skipped.
		qtcalc = (int) Math.round(kmmax / percmedia);
		calendarioLogi.setTimeInMillis(dataA);
		ris.setDataDa(dataDa);
		ris.setDataA(dataA);
		ris.setPrezzo((prezzomin + prezzomax) / 2);
		ris.setQuantiPersi(qtcalc - 1);
		ris.setQuantita(qtmed);
		ris.setOdoDa(odoDa);
		ris.setOdoA(odoA);
		return ris;
	}

}
