package com.dorvano.myfuellog2.tabdb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.joda.time.LocalDate;

public class SqlRif {

    private SQLiteDatabase db = DBAdapter.getInstance().getDb();

    public double rapportoCarburante2(String id) {
        // calcola il rapporto carburante x il mezzo identificato da id
        // calcola x tutti i rifornimenti il rapporto carburante -> uso il tankFactor e divido x i chilometri percorsi
        double rapportoValore = 0, rapportoCarb = 0;
        int parziale = 0;
        String where = "mezzoId=? and tipoRif<100";
        String[] whereArgs = new String[]{id};
        Cursor cr = db.query(false, "tabRif", new String[]{"sum(quantita)", "tipoRif", "sum(spedito)"}, where, whereArgs, "tipoRif", null, null, null);
        // Rows are grouped by tipoRif. Type 1 gives parziale from its spedito sum, and every other
        // type writes its quantity sum to rapportoCarb, so the last such group read is the one
        // kept.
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
        // With no fuel quantity the method returns 0.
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
            // kmMuovoRef becomes the km from the first type-1 odometer to the highest odometer. A
            // value of -1 disables the partial-fill ratio when there is no positive type-1
            // odometer.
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
            // um2 2 scales the base 16 by the litres in an imperial gallon, giving about 72.74;
            // um2 1 uses its own factor instead.
            if (nr == 2) tankFactor *= 4.54609188;
            // Distance unit 1 is miles, at 1.609344 km each.
            if (dbMezzo.getUnitaDistanza() == 1) tankFactor /= 1.609344;    // miglia

            // Example: 40 units of fuel with um2 0 and kilometres give round(16 * 40) = 640, and
            // over 8000 km the ratio is 0.08.
            rapportoValore = tankFactor * rapportoCarb;
            rapportoValore = (double) (int) Math.round(rapportoValore);
            // When all rows share one odometer value, kilometraggio is 0 and the double division
            // gives Infinity, which the 0.6 cap below replaces.
            rapportoValore = rapportoValore / (double) kilometraggio;
            // The partial-fill ratio replaces the estimate only when every type-1 row has spedito
            // of at least 1, the first type-1 odometer lies below the highest one, and the spedito
            // sum is positive. It divides that sum by the km from the first type-1 odometer to the
            // highest.
            if (!zeroParziale && kmMuovoRef > 0 && parziale > 0) {
                rapportoValore = (float) Math.round(parziale) / (float) kmMuovoRef;
            }
            // Ratios above 0.6 are replaced by a fixed value: 0.03 for alimentazione1 5, otherwise
            // 0.08.
            if (rapportoValore > (double) 0.6) {
                rapportoValore = 0.08;
                int al = dbMezzo.getAlimentazione1();
                if (al == 5) rapportoValore = 0.03;
                if (al == 4) rapportoValore = 0.08;
            }
        }
        return rapportoValore;
    }

    public ArrayList<DbConsumo> getPrezziPerMarca(String id) {
        // ritorno arraylist popolato con prezzi per marca
        ArrayList<DbConsumo> arrayList = new ArrayList<>();
        Calendar c = Calendar.getInstance();

        // Reads refuel rows (tipoRif below 100) in ascending date order.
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

        // A null id returns an empty list without querying.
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
                // A maintenance date replaces the start only when it is positive and earlier. A
                // tabRif start of 0 is never replaced, because no positive date is smaller.
                if (c4.getLong(0) > 0) if (c4.getLong(0) < dataInizio)
                    dataInizio = c4.getLong(0);
            } while (c4.moveToNext());
        }
        if (c4 != null && !c4.isClosed()) {
            c4.close();
        }

        long iniziDatiModo = System.currentTimeMillis() - dataInizio;
        iniziDatiModo = TimeUnit.MILLISECONDS.toDays(iniziDatiModo);
        // Below 1000 days there is one point per day. Above that the step is span/1000 days in
        // integer division, e.g. 2500 days gives a 2-day step, so the series stays under about
        // 2000 points.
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
            // scelta 0 merges refuels (tipoRif below 100, or 501) with maintenance rows that have
            // both odometer and date. Rows come newest first, with the higher odometer first on
            // equal dates.
            c = db.rawQuery("SELECT tabId as tabid, odo as odo, dataRif as data from tabRif where mezzoId =? and (tipoRif <100 or tipoRif =501) UNION ALL SELECT tabId as tabid, odo as odo, dataSpesa as data from tabManutenzione where mezzoId =? and odo >0 and dataSpesa >0 ORDER BY data desc, odo desc", new String[]{id, id});
        } else {
            c = db.rawQuery("SELECT tabId as tabid, odo as odo, dataRif as data from tabRif where mezzoId =? and (tipoRif <100 or tipoRif =501) ORDER BY data desc, odo desc", new String[]{id});
        }

        //controllo i dati dei pieni e delle manutenzioni e riempio i giorni tra due dati reali
        if (c.moveToFirst()) {
            do {
                int kilometraggio = c.getInt(1);
                long dataRef = c.getLong(2);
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
                            // Keeps at most one point per calendar day; calcolaData holds the date
                            // of the last kept row.
                            if (localDatiReali.equals(localCalcolaData)) {
                                continue;
                            }
                            // conto i passi tra la data del precedente e quella attuale
                            Calendar cal = Calendar.getInstance(Locale.getDefault());
                            cal.setTime(calcolaData.getTime());
                            cal.add(Calendar.DAY_OF_MONTH, -1);
                            int ax = 1;
                            LocalDate localCal = LocalDate.fromCalendarFields(cal);
                            // Counts the step points between the previous kept day and this row's
                            // day, walking back giorniPasso days at a time. The time check ends
                            // the walk when a step jumps past the target day. Example with
                            // giorniPasso 1: previous row on day D and this row on D-3 give ax 3.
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
                                // passo keeps the slope of the last gap filled. Because the walk
                                // goes newest to oldest, that is the oldest gap, and the
                                // projection below reuses it.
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
        // The projection runs only for scelta 0 and when the newest kept point is at least one day
        // old. It stops at today or, if set, at the sale date. Its points are marked reale 0 and
        // appended after sorting, so they follow the real data.
        if (tempoDaPrimo > 0 && scelta == 0) {
            // proiezione dal dato piu recente fino ad oggi o alla data di vendita
            dbMezzo = new SqlMezzo().getMezzo(id);
            Calendar dataAttualmente = Calendar.getInstance(Locale.getDefault());
            Calendar dataPartenza = Calendar.getInstance(Locale.getDefault());
            dataPartenza.setTimeInMillis(dataPrimo);
            dataPartenza.add(Calendar.DAY_OF_MONTH, giorniPasso);
            // Clamping a negative slope keeps the projection from dropping below the last real
            // reading.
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
                // Only the first three projected points grow; later ones stay flat. Example: last
                // real 1300 km with passo 100 gives 1400, 1500, 1600, 1600, and so on.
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
     * Sorts the given list in place by getQuando, ascending, and returns that same list.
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
     * Sorts the given list in place by getDataRif, ascending, and returns that same list.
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
}
