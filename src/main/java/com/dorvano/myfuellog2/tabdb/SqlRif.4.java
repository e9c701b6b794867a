package com.dorvano.myfuellog2.tabdb;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Posto;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.oggetti.Viaggio;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds trip views from tabRif rows. The database handle is taken from the DBAdapter singleton
 * when the object is created.
 */
public class SqlRif {

    private SQLiteDatabase db = DBAdapter.getInstance().getDb();
    private Calendar cal = Calendar.getInstance(Locale.getDefault());


    /**
     * Ricostruisce le tappe di un viaggio con le spese progressive, incluse le manutenzioni collegate
     */

    public ArrayList<TappaViaggio> getViaggio(String mezzoId, String idPieno, boolean mostraEscluso, int tolleranzaManutenzioni) {
        SqlMezzo smezzo = new SqlMezzo();
        DbMezzo mezzo = smezzo.getMezzo(mezzoId);
        ArrayList<TappaViaggio> arViaggio = new ArrayList<TappaViaggio>();
        TappaViaggio tappa = null;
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


        // Rows come sorted by date, then odometer, then type. All routing below depends on this
        // order, since stops are matched to the last added one.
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

                    // Only the first 101 row with the trip's id opens the trip. Later 101 rows are
                    // ignored because the flag stays set.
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
                        // A fixed per-km price on the opening row replaces the vehicle's last
                        // price for every later stop.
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
                            // Labels run from 'A' (1 + 64 = 65). After 'Z' the counter goes back
                            // to 1, so the 27th labelled stop is 'A' again. Stops of type 102 with
                            // subtype 1 get no letter and do not advance it.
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

                        // Rows with type above 99 join only if linked to this trip. Lower types
                        // join by date order until the arrival row has been seen.
                        if (rif.getTipoRif() > 99) {

                            entraNelTappone = rif.getViaggio().equals(idViaggio);

                        } else {
                            entraNelTappone = !arrivoRaggiunto;
                        }
                        if (entraNelTappone) {
                            if (rif.getTipoRif() == 103) {

                                // The list is never empty here, because collecting only starts
                                // after the opening 101 row has been added.
                                TappaViaggio tappaDiArrivo = arViaggio.get(arViaggio.size() - 1);
                                tappaDiArrivo.setDataFineTappa(rif.getDataRif());
                                tappaDiArrivo.setOdoFineTappa(rif.getOdo());
                                tappa = riempiTappa(mezzo, rif, rif.getOdo() - lastOdometro, prezzoKm);
                                if (tappaDiArrivo.getTipoTappa() == 102 && tappaDiArrivo.getSottoTipo() == 1) {
                                    // Same transfer as for ordinary stops: the previous stop takes
                                    // this leg's km cost, the total counts it once, and the
                                    // arrival itself keeps 0. The previous stop also takes the
                                    // arrival coordinates as its end point.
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
                                // The arrival's distances are measured from lastOdometro, which
                                // this branch does not update.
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
                                tappa = riempiTappa(mezzo, rif, rif.getOdo() - lastOdometro, prezzoKm);
                                TappaViaggio tappaPrecedente = arViaggio.get(arViaggio.size() - 1);
                                tappaPrecedente.setDataFineTappa(rif.getDataRif());
                                tappaPrecedente.setOdoFineTappa(rif.getOdo());

                                if (tappaPrecedente.getTipoTappa() == 102 && tappaPrecedente.getSottoTipo() == 1) {

                                    // The km cost of this leg is moved onto the previous stop and
                                    // added to the running total here, then zeroed on the current
                                    // stop so the later "speseKm +=" adds nothing. The cost is
                                    // counted once, on the earlier entry.
                                    tappaPrecedente.setSpesaKm(tappa.getSpesaKm());
                                    speseKm += tappa.getSpesaKm();
                                    tappa.setSpesaKm(0);
                                }
                                System.out.println("latto z " + tappa.getTipoTappa() + "," + tappa.getSottoTipo() + " -> " + tappaPrecedente.getTipoTappa() + "," + tappaPrecedente.getSottoTipo());

                                if (tappa.getTipoTappa() == 102 && tappa.getSottoTipo() == 1) {
                                    // For a 102 entry with subtype 1 the row's own position
                                    // becomes the end point (the "a" fields), and the start point
                                    // is copied from the previous stop.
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
                                // A row with odometer 0 gets a negative partial in riempiTappa, so
                                // it carries no km cost unless "varie" holds a distance. Its
                                // distance from the start reuses the last known odometer, and
                                // lastOdometro is left unchanged.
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
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.YEAR, 10);
        SqlManutenzione ssmanutenzione = new SqlManutenzione();
        // The upper bound is ten years from now, so entries linked by trip id are fetched even if
        // they are dated far ahead.
        ArrayList<DbManutenzione> arMan = ssmanutenzione.getAllManutenzione(mezzoId, true, false, "n", null, dataPartenza, cal.getTimeInMillis());
       for (DbManutenzione damanutenzione:arMan){
           // Entries with esclusoDaViaggio 2 are dropped entirely unless the caller asks to show
           // excluded ones.
           if (damanutenzione.getEsclusoDaViaggio()==2&&!mostraEscluso){
               continue;
           }
           // A maintenance entry is taken if its date falls between the start and the last
           // collected row, or if it is linked to this trip by id, whatever its date.
           if (damanutenzione.getDataManutenzione()>=dataPartenza&&damanutenzione.getDataManutenzione()<=dataRitorno||(damanutenzione.getViaggio()!=null&&damanutenzione.getViaggio().equals(idViaggio))){//dovrei controllare per tolleranza a quanti km sono da manutenzioni prima e dopo, stando attento ai "saltacoda"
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
        ArrayList<TappaViaggio> arViaggioOrdinato = ordinaViaggio(arViaggio);
        if (arViaggioOrdinato.size() > 0) {
            TappaViaggio lastTappa = arViaggioOrdinato.get(arViaggioOrdinato.size() - 1);
            // Maintenance costs are left out of the per-stop running totals. They are added once,
            // to the last stop after sorting. For example, a last total of 50 plus maintenance of
            // 30 and 20 gives 100.
            lastTappa.setTotSpesaAltro(lastTappa.getTotSpesaAltro() + speseManutenzioni);
            arViaggioOrdinato.set(arViaggioOrdinato.size() - 1,lastTappa);
        }
        return arViaggioOrdinato;
    }

    /**
     * Returns the most recent row, by date, that is either the trip row itself or linked to it.
     * The limit of 1 means the loop runs at most once. If nothing matches, an empty TappaViaggio
     * is returned.
     */
    public TappaViaggio prendiUltimaTappaViaggio(String idViaggio) {
        TappaViaggio tappa = new TappaViaggio();
        Cursor cursor = db.query(false, "tabRif", LISTA_CAMPI, "tabId=? or viaggio=?", new String[]{
                idViaggio, idViaggio
        }, null, null, "dataRif desc", "1");
        if (cursor.moveToFirst()) {
            do {
                DbRif rif = riempiDb(cursor);
                // No vehicle is passed, so riempiTappa loads it from the row's mezzoId. With a
                // price of 0, only a fixed per-km price on a 101 row can produce a km cost.
                tappa = riempiTappa(null, rif, 0, 0);
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        return tappa;
    }


    /**
     * A non-empty "varie" JSON replaces odoParziale with its "distance" in metres, converted to
     * the vehicle unit. For example, 12500 gives 12.5 in unit 0, or 12.5 / 1.609344 ≈ 7.77
     * otherwise. If the key is missing or the JSON fails to parse, the distance is 0.
     */
    public TappaViaggio riempiTappa(DbMezzo mezzo, DbRif rif, int odoParziale, double prezzoKm) {
        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        TappaViaggio tappa = new TappaViaggio();
        if (mezzo == null && rif.getMezzoId() != null) {
            SqlMezzo smezzo = new SqlMezzo();
            mezzo = smezzo.getMezzo(rif.getMezzoId());
        }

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
            // A 102 row with spedito 1 never gets a km cost.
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
            // The "*AUTO*" marker is six characters long and is stripped from the displayed name,
            // so "*AUTO*Name" shows as "Name".
            if (rif.getMarca().startsWith("*AUTO*")) {
                tappa.setNome(rif.getMarca().substring(6));
            } else {
                tappa.setNome(rif.getMarca());
            }
        }

        // Types below 3 count as fuel spend. Every other type counts as other spend.
        if (rif.getTipoRif() < 3) {
            tappa.setSpesaRif(rif.getPrezzo());
        } else {
            tappa.setSpesaAltro(rif.getPrezzo());
        }
        // With a price of 0.2 and a distance of 12.5 this gives a km cost of 2.5. A zero or
        // negative distance leaves it unset.
        if (distanza > 0 && mezzo != null) tappa.setSpesaKm(((double) prezzoKm) * distanza);
        tappa.setTipoTappa(rif.getTipoRif());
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
            // For 101 rows a positive fixed per-km price overrides the cost computed from
            // prezzoKm.
            if (tappa.getPrezzoKmFissato() > 0 && distanza > 0)
                tappa.setSpesaKm(tappa.getPrezzoKmFissato() * distanza);
        }
        tappa.setTipoSpesa(rif.getTipoSpesa());
        if (rif.getPlaceId() != null && !rif.getPlaceId().equals("")) {
            Posto postoAssociato = TabAdapter.getInstance().getPostoFromId(rif.getPlaceId());
            tappa.setPlaceId(postoAssociato.getPostoId());
            if (rif.getMarca().startsWith("*AUTO*")) {
                tappa.setNome(rif.getMarca().substring(6));
            } else {
                tappa.setNome(rif.getMarca());
            }
            // A linked place with a non-empty name replaces the row's name, address and
            // coordinates. Otherwise only the place id is kept.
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
     * Sorts the list in place, newest start date first, and returns the same list.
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

}
