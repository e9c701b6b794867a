package com.dorvano.myfuellog2.tabdb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.MarcheBenzinaConsumo;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlRif {

    private SQLiteDatabase db = DBAdapter.getInstance().getDb();

    public ArrayList<Viaggio> getAllViaggi(String idM) {
        DbMezzo dbm = (new SqlMezzo()).getMezzo(idM);

        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        ArrayList<Viaggio> lista = new ArrayList<>();
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        double spesaKmP = 0;
        Viaggio currentViaggio = new Viaggio();
        // Rows are read in date then odometer order, so a trip's start row comes before its stage
        // and end rows. Rows before that start are not matched to it.
        Cursor c = db.query(false, "tabRif",
                LISTA_CAMPI, "mezzoId=?",
                new String[]{idM}, null,
                null, "dataRif asc, odo asc", null);
        if(c.moveToFirst()) {
            do {
                //scorro tutti i dati del mezzo
                DbRif dbr = riempiDb(c);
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
                    if(dbr.getSpedito()==1)viaggio.setViaggioADistanza(1);
                    System.out.println("ABABAB "+viaggio.getNome()+" "+dbr.getRimborsoChilometrico());
                    if(dbr.getRimborsoChilometrico()>0) {
                        viaggio.setConRimborsoKm(1);
                        viaggio.setRimborsoKm(dbr.getRimborsoChilometrico());
                    }
                    viaggio.setPrezzoKmFissato(dbr.getImportoChilometrico());
                    // spesaKmP is not reset per trip. Later stage and end rows use the rate of the
                    // most recently started trip, either its fixed price per km or the vehicle's
                    // last price per km.
                    spesaKmP = 0;
                    if(viaggio.getPrezzoKmFissato()>0)spesaKmP=viaggio.getPrezzoKmFissato();
                    else spesaKmP = dbm.getUltimoPrezzoAlKm();
                    viaggio.setIndirizzoStart(dbr.getIndirizzo());
                    lista.add(viaggio);
                    currentViaggio = viaggio;
                    continue;
                }
                if(dbr.getTipoRif()==102) {
                    for(Viaggio viaggio : lista) {
                        if(!viaggio.getId().equals(dbr.getViaggio())) {
                            continue;
                        }
                        viaggio.setNumTappe(viaggio.getNumTappe()+1);
                        viaggio.setOdoEnd(dbr.getOdo());
                        viaggio.setIndirizzoEnd(dbr.getIndirizzo());
                        int odoPercorso = viaggio.getOdoEnd() - viaggio.getOdoStart();
                        // The cost is recomputed from the whole odometer span, not added per
                        // stage. Example: odoStart 1000, stage at 1150, rate 0.3 gives 45.
                        if(odoPercorso > 0) viaggio.setSpesaKm(odoPercorso * spesaKmP);
                        viaggio.setSpesaAltro(viaggio.getSpesaAltro() + dbr.getPrezzo());
                        if(dbr.getSpedito()>0){
                            if(dbr.getSpedito()==1){
                                viaggio.setInizioTratta(dbr.getDataRif());
                            }else{
                                if(dbr.getSpedito()==2){
                                    // Driving time is the dataRif gap between a segment-start row
                                    // (spedito 1) and its closing row (spedito 2). Example: 10:00
                                    // to 10:45 adds 2,700,000 ms.
                                    long totOra = viaggio.getTempoGuida()+(dbr.getDataRif()-viaggio.getInizioTratta());
                                    viaggio.setTempoGuida(totOra);
                                    viaggio.setInizioTratta(0);
                                }
                            }
                            // Only segment-start rows carry the JSON with distance and max speed.
                            if(dbr.getVarie()!=null && !dbr.getVarie().equals("") && dbr.getSpedito()==1){
                                try {
                                    JSONObject json = new JSONObject(dbr.getVarie());
                                    if(json.has("distance")){
                                        int km = (int) Math.round(json.getDouble("distance"));
                                        viaggio.setTotaleDistanzaMetri(viaggio.getTotaleDistanzaMetri()+km);
                                    }
                                    double kmflax = 0;
                                    double kmflax2 = 0;
                                    // Tracked distance is kept in metres. Unit 0 converts it to
                                    // km, any other unit to miles. Example: 16093 m with a
                                    // non-zero unit gives 16.093 / 1.609344, about 10 miles, and
                                    // at a rate of 0.2 a cost of 2.0.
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
                                    // When GPS distance is present it replaces the odometer-based
                                    // cost computed above.
                                    if(kmflax2>0){
                                        viaggio.setSpesaKm(kmflax2*spesaKmP);
                                    }
                                    viaggio.setSpesaAltro(viaggio.getSpesaAltro() + dbr.getPrezzo());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    continue;
                }
                if(dbr.getTipoRif()==103) {
                    cal.setTimeInMillis(dbr.getDataRif());
                    for(Viaggio viaggio : lista) {
                        if(!viaggio.getId().equals(dbr.getViaggio())) {
                            continue;
                        }
                        System.out.println("viavia a km? "+viaggio.getViaggioADistanza());
                        // Trips started with spedito 1 are distance-tracked, so their end odometer
                        // is not taken from the closing row.
                        if(viaggio.getViaggioADistanza()==0){
                            viaggio.setOdoEnd(dbr.getOdo());
                            int odoPercorso = viaggio.getOdoEnd() - viaggio.getOdoStart();
                            if(odoPercorso > 0) viaggio.setSpesaKm(odoPercorso * spesaKmP);
                        }
                        // A segment still open at trip end is closed at the end row's time.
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
                // After any trip start, numTappe is at least 1, so this only filters rows read
                // while currentViaggio is still the initial object.
                if(currentViaggio.getNumTappe()<=0){
                    continue;
                }
                // A row that is not a trip row (type 101, 102 or 103) is charged as a refuel to
                // every trip that has no end date yet.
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
                if(!c.isFirst()) {
                    odoEffettivi += odoPrecedente-dbr.getOdo();
                    // Rows run from highest odometer down. Distance for a non-type-2 row is the
                    // gap up to the previous non-type-2 row, which has a higher odometer. Type-2
                    // rows in between do not break that span.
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
                // The highest-odometer row has no later fill to measure against, so it only seeds
                // the running values.
                if(c.isFirst())continue;
                if(dbr.getTipoRif()==2)continue;
                String nomeM = dbr.getMarca();
                if(nomeM==null)nomeM="";
                // Brand keys ignore case and spaces, so "Shell " and "shell" merge. nomeVero keeps
                // the spelling of the first row met, and a null brand becomes the empty key.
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
                // The litres used over that span are those of the later fill, read one row
                // earlier, not this row's own quantity.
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
        for(MarcheBenzinaConsumo mbc: hashMap.values()){
            double odo = mbc.getChilometri();
            // Each brand's distance is reduced by itself divided by the overall distance per
            // litre. Example: 1000 km over 20 litres gives 50; a brand with 500 km loses 10 and is
            // stored as 490. With litriEffettivi 0 the ratio is infinite and nothing is
            // subtracted. With both totals 0 it is NaN and the stored distance rounds to 0.
            double perc = odo / (odoEffettivi / litriEffettivi);
            odo -= perc;
            mbc.setChilometri((int) Math.round(odo));
            lista.add(mbc);
        }
        return ordinaMarche(lista);
    }
    private ArrayList<MarcheBenzinaConsumo> ordinaMarche(ArrayList<MarcheBenzinaConsumo> lista) {
        Collections.sort(lista, (o1, o2) -> o1.getNomeVero().compareTo(o2.getNomeVero()));
        return lista;
    }

    public static ArrayList<Distributore> ordinaDistributori(ArrayList<Distributore> lista) {
        Collections.sort(lista, (o1, o2) -> {
            // Sorted by name, and by address when names are equal.
            if(o1.getNome().equals(o2.getNome())) {
                return o1.getIndirizzo().compareTo(o2.getIndirizzo());
            }else {
                return o1.getNome().compareTo(o2.getNome());
            }
        });
        return lista;
    }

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
                // A stage or end row is removed when its viaggio matches no type-101 row's tabId.
                // The result is always 0.
                if(lel.containsKey(dbr.getViaggio())) continue;
                deleteRif(dbr.getTabId());
            } while (c1.moveToNext());
        }
        if(c1!=null && !c1.isClosed())c1.close();
        return 0;
    }

    public boolean eliminaViaggio(String idViaggio) {
        // Stage rows go first, then the start row whose tabId is the trip id. The result is true
        // only if that start row existed.
        db.delete("tabRif", "viaggio=?",
                new String[] { idViaggio });

        (new SqlMezzo()).eliminaViaggio(idViaggio);

        return db.delete("tabRif", "tabId=?",
                new String[] { idViaggio }) > 0;
    }

    public boolean eliminaViaggioDaSave(String idViaggio) {
        db.delete("tabRif", "viaggio=?",
                new String[] { idViaggio });

        (new SqlMezzo()).eliminaViaggio(idViaggio);

        return db.delete("tabRif", "tabId=?",
                new String[] { idViaggio }) > 0;
    }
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
}
