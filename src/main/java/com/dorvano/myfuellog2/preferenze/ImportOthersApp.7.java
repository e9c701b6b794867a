package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbFoto;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the parse state in instance fields across one call, so one instance should run one import
 * at a time.
 */
public class ImportOthersApp {

    /** Attributi della classe */
    private static SharedPreferences variePreferenze;
    /** Valori temporanei usati durante la lettura di un mezzo */
    private String nomeAuto, immagine;
    private boolean carica;
    /** Chilometraggio iniziale di ogni mezzo, usato per i rifornimenti senza contachilometri */
    private HashMap<String, Double> initMileage = new HashMap<String, Double>();
    /**
     * Cars read so far, keyed by name; a duplicate name replaces the earlier entry.
     */
    private HashMap<String, DbMezzo> iMezziTab = new HashMap<String, DbMezzo>();
    private double miglia = 0;
    private boolean distanzaTrip = false, okPrezzo;
    private ArrayList<String> leIdMezzi;

    /**
     *  Legge un file XML di MyCar; se carica è vero registra mezzi, rifornimenti e manutenzioni.
     *  Restituisce i nomi dei mezzi trovati, separati da virgola.
     */
    public String leggiFileMyCar(File file, boolean carica) {
        String nomiMezzi = "";           // Nomi dei mezzi letti
        String nomeAttributo = "";       // Sezione in lettura (car, refuel, ...)
        String cognomeAttributo = "";    // Campo in lettura all'interno della sezione
        DbMezzo iMezzo = new DbMezzo();
        DbRif iRifornimento = new DbRif();
        DbManutenzione iMaintenance = new DbManutenzione();
        this.carica = carica;
        leIdMezzi = new ArrayList<>(10);

        XmlPullParser xpp;
        FileInputStream io;
        try {
            io = new FileInputStream(file);
            xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration or byte order
            // mark.
            xpp.setInput(io, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName() has no name for text events, so tag is used only in the START_TAG and
                // END_TAG branches.
                String tag = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {                      // evento = <tag>
                    /// Controllo il tipo di attributo ///
                    if (tag.equalsIgnoreCase("mycar")) {                    // Cominciato ad analizzare file Mycar
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    } else {                  // Non segnalazione di apertura file MyCar allora puo essere "<campo>"
                        // Any opening tag is first taken as a field name. The section checks below
                        // then override it with "" when the tag opens a section.
                        cognomeAttributo = tag;
                    }
                    if (tag.equalsIgnoreCase("preferences")) {              // Cominciato ad analizzare preferenze
                        nomeAttributo = tag;
                        cognomeAttributo = "";
                    }
                    if (tag.equalsIgnoreCase("fuelsubtype")) {              // Sottotipo carburante nelle opzioni
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }
                    if (tag.equalsIgnoreCase("driving_style")) {              // stile di guida
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }
                    if (tag.equalsIgnoreCase("road_type")) {              // Tipo di strada
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }
                    if (tag.equalsIgnoreCase("payment_method")) {              // Metodi di pagamento
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }
                    if (tag.equalsIgnoreCase("trip_type")) {              // Tipo di viaggio
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }
                    if (tag.equalsIgnoreCase("tag_type")) {              // Tipo tag
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }

                    if (tag.equalsIgnoreCase("client")) {              // Cliente
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    }

                    // Resets the per-car values, so a car without init_mileage or pictures gets 0
                    // and "".
                    if (tag.equalsIgnoreCase("car")) {                // Nuovo mezzo
                        iMezzo = new DbMezzo();
                        iMezzo.init();
                        miglia = 0;
                        immagine = "";
                        cognomeAttributo = "";
                        nomeAttributo = tag;
                    }

                    if (tag.equals("service_record") || tag.equals("bill")) {              // Cominciato ad analizzare servizio categoria
                        iMaintenance = new DbManutenzione();
                        iMaintenance.init();
                        immagine = "";
                        cognomeAttributo = "";
                        nomeAttributo = tag;
                    }

                    if (tag.equals("bill")) {              // Cominciata ad analizzare una spesa
                        cognomeAttributo = "";
                        nomeAttributo = tag;
                    }

                    // okPrezzo starts false for every refuel, so the price is treated as per-unit
                    // unless something sets it.
                    if (tag.equals("refuel")) {               // Cominciato ad analizzare un rifornimento
                        iRifornimento = new DbRif();
                        iRifornimento.init();
                        okPrezzo = false;
                        immagine = "";
                        cognomeAttributo = "";
                        nomeAttributo = tag;
                    }

                } else if (eventType == XmlPullParser.END_TAG) {                      // evento = </tag>
                    if (tag.equalsIgnoreCase("car")) {
                        // Car names are collected in file order, separated by ", ".
                        if (nomiMezzi.equals("")) {                             // Aggiungo i nomi dei mezzi letti
                            nomiMezzi = iMezzo.getNome();
                        } else {
                            nomiMezzi = nomiMezzi + ", " + iMezzo.getNome();
                        }
                        iMezzo.setAttivo(1);
                        if (carica) { // Inserisco nel DB
                            SqlMezzo tblAuto = new SqlMezzo();
                            String idMezzo = tblAuto.registraMezzo(iMezzo);
                            iMezzo.setTabId(idMezzo);
                            iMezziTab.put(iMezzo.getNome(), iMezzo);
                            // Turns on fuel consumption calculation for the newly registered
                            // vehicle id.
                            PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext()).edit()
                                    .putBoolean("calcolo_consumo_" + idMezzo, true).apply();
                            // Carico la foto del mezzo, ridotta ad almeno 400 pixel per lato //
                            if (!immagine.equals("")) {
                                String path2 = file.getParent() + File.separator + "images" + File.separator + immagine;
                                if (inCartellaImmagini(file, path2) && new File(path2).exists()) {
                                    BitmapFactory.Options opzioni = new BitmapFactory.Options();
                                    // Reads only the width and height into opzioni without
                                    // decoding the pixels, so the scale can be chosen before the
                                    // full decode.
                                    opzioni.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(path2, opzioni);
                                    int larghezza = opzioni.outWidth;
                                    int altezza = opzioni.outHeight;
                                    int scala = 1;
                                    // Halves both sides while each half stays at least 400 pixels.
                                    // For example, 3000x2000 becomes 1500x1000 (scale 2), then
                                    // 750x500 (scale 4), and stops because 375 < 400. A picture
                                    // under 800 pixels on either side keeps scale 1.
                                    while (larghezza / 2 >= 400 && altezza / 2 >= 400) {
                                        larghezza /= 2;
                                        altezza /= 2;
                                        scala *= 2;
                                    }
                                    BitmapFactory.Options opzioni2 = new BitmapFactory.Options();
                                    opzioni2.inSampleSize = scala;
                                    Bitmap bitmap = BitmapFactory.decodeFile(path2, opzioni2);
                                    DbFoto foto = new DbFoto();
                                    foto.setIdMezzo(idMezzo);
                                    foto.setLaFoto(bitmap);
                                    tblAuto.registraFoto(foto);
                                }
                            }
                        } else {
                            // When only previewing, the car name stands in for the table id, so
                            // the maps stay keyed and filled the same way.
                            iMezzo.setTabId(iMezzo.getNome());
                            iMezziTab.put(iMezzo.getNome(), iMezzo);
                        }
                        // Keyed by name, so two cars with the same name keep the mileage of the
                        // later one.
                        initMileage.put(iMezzo.getNome(), miglia);
                        System.out.println("Questo mezzo: " + iMezzo.getNome() + " con miglia " + miglia);
                        nomeAttributo = "";
                    }
                    //// Costruisco l'oggetto manutenzione in base al campo complessivo ///
                    if (tag.equalsIgnoreCase("service_record") || tag.equalsIgnoreCase("bill")) {
                        /// Scelgo un icona in base alle note (italiano e francese) ///
                        if (iMaintenance.getIcona().equals("")) {
                            if (iMaintenance.getNote().toLowerCase().contains("assicurazione")) {
                                iMaintenance.setIcona("assicurazione.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("freni")) {
                                iMaintenance.setIcona("freni.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("bollo")) {
                                iMaintenance.setIcona("tasse.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("lavaggio")) {
                                iMaintenance.setIcona("lavaggio.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("tagliando")) {
                                iMaintenance.setIcona("tagliando.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("gomme")) {
                                iMaintenance.setIcona("cambiopneu.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("assurance")) {
                                iMaintenance.setIcona("assicurazione.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("nettoyage")) {
                                iMaintenance.setIcona("lavaggio.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("changer les pneus")) {
                                iMaintenance.setIcona("cambiopneu.png");
                            } else if (iMaintenance.getNote().toLowerCase().contains("amende")) {
                                iMaintenance.setIcona("multa.png");
                            } else {
                                iMaintenance.setIcona("altro.png");
                            }
                        }
                        if (carica) { // Inserisco nel DB
                            // Records with an empty vehicle id are not stored.
                            if (!iMaintenance.getMezzoId().equals("")) { // Solo se associata a un mezzo
                                SqlManutenzione tblMaintenance = new SqlManutenzione();
                                String Id_maintenance = tblMaintenance.registraManutenzione(iMaintenance, true);
                                // Controllo e quindi associo la foto alla manutenzione//
                                if (!immagine.equals("")) {
                                    String path2 = file.getParent() + File.separator + "images" + File.separator + immagine;
                                    if (inCartellaImmagini(file, path2)) {
                                        spostaFile(new File(path2), Id_maintenance);
                                    }
                                }
                            }
                        }
                        nomeAttributo = "";
                    }

                    ///** Costruisco rifornimento **///
                    if (tag.equalsIgnoreCase("refuel")) {
                        // While okPrezzo stays false, the price read is taken as a per-unit price
                        // and turned into a total. For example, 1.80 for 40 units gives 72.0.
                        if (!okPrezzo) {      // se prezzo per litro, trasformo per totale
                            iRifornimento.setPrezzo(iRifornimento.getPrezzo() * iRifornimento.getQuantita());
                        }
                        if (carica) {
                            // Refuels with an empty vehicle id are not stored, and their picture
                            // is left in place.
                            if (!iRifornimento.getMezzoId().equals("")) {
                                SqlRif tblRifornimento = new SqlRif();
                                //// Arrotondo il prezzo a due decimali //
                                try {
                                    // Locale.CANADA formats with a '.' decimal separator, which
                                    // Double.parseDouble accepts. For example, 72.456 becomes
                                    // "72.46" and then 72.46. If parsing fails, the unrounded
                                    // price is kept.
                                    iRifornimento.setPrezzo(Double.parseDouble(String.format(Locale.CANADA, "%.2f", iRifornimento.getPrezzo())));
                                } catch (NumberFormatException e) { e.printStackTrace(); }
                                if (iRifornimento.getOdo() == 0) {
                                    // A missing odometer value (0) is replaced by the initial
                                    // mileage of nomeAuto, the name from the most recently read
                                    // car. This works only if that car's </car> came first,
                                    // because initMileage is filled there.
                                    iRifornimento.setOdo((int) Math.round(initMileage.get(nomeAuto)));
                                }
                                String ID_ref = tblRifornimento.registraRifornimento(iRifornimento);
                                // Controllo e quindi associo la foto al rifornimento //
                                if (!immagine.equals("")) {
                                    String path2 = file.getParent() + File.separator + "images" + File.separator + immagine;
                                    if (inCartellaImmagini(file, path2)) {
                                        spostaFile(new File(path2), ID_ref);
                                    }
                                }
                            }
                        }
                        nomeAttributo = "";
                    }
                } else if (eventType == XmlPullParser.TEXT) {  // Prendo il testo del campo in lettura
                    String tmpTrip = xpp.getText();
                    // Text counts only inside a known section and field. Sections reset to ""
                    // (mycar and the option lists) make their child fields ignored.
                    if (!nomeAttributo.equals("") && !cognomeAttributo.equals("")) {
                        if (nomeAttributo.equalsIgnoreCase("preferences")) {
                            if (cognomeAttributo.equals("refuelDistanceType")) {
                                // Any value other than "odometer" sets distanzaTrip to true.
                                if (tmpTrip.equals("odometer")) {
                                    distanzaTrip = false;
                                } else {
                                    distanzaTrip = true;
                                }
                            }
                        }

                        if (nomeAttributo.equalsIgnoreCase("car")) {
                            iMezzo = gestisciMezzo(iMezzo, cognomeAttributo, tmpTrip);
                        }

                        if (nomeAttributo.equalsIgnoreCase("refuel")) {
                            iRifornimento = gestisciRefuel(iRifornimento, cognomeAttributo, tmpTrip);
                        }

                        if (nomeAttributo.equalsIgnoreCase("service_record") || nomeAttributo.equalsIgnoreCase("bill")) {
                            iMaintenance = gestisciServizio(iMaintenance, cognomeAttributo, tmpTrip);
                        }
                    }
                    // Clearing the field after its first text means whitespace between later tags
                    // is not stored as a value. Each field takes at most one text event.
                    cognomeAttributo = "";
                }
                eventType = xpp.next();
            }
            if (carica) {
                variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
                /* Per i mezzi inseriti aggiorno il contachilometri in base ai dati importati */
                iMezziTab.put(iMezzo.getNome(), iMezzo);
                for (Iterator<Map.Entry<String, DbMezzo>> it = iMezziTab.entrySet().iterator(); it.hasNext(); ) {
                    DbMezzo valori = it.next().getValue();
                    SqlMezzo tblAuto = new SqlMezzo();
                    if (valori != null) {
                        if (valori.getTabId() != null) {
                            // Updates each stored vehicle's odometer from the imported records.
                            // Entries without a table id are skipped.
                            tblAuto.aggiornaOdoDaImport(valori.getTabId());
                        }
                    }
                    // Empties iMezziTab, so a later import on the same instance starts without
                    // these cars.
                    it.remove();
                }
                /* Avviso l'app di aggiornare mezzi e promemoria */
                Intent toServiceTask;
                toServiceTask = new Intent();
                toServiceTask.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                toServiceTask.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(toServiceTask);
                Intent toServiceTask2;
                toServiceTask2 = new Intent();
                toServiceTask2.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                toServiceTask2.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(toServiceTask2);
            }
        } catch (XmlPullParserException e) {
            // On a parse or read error, the names read so far are returned. Records already
            // inserted stay, and the odometer update and broadcasts are not done.
            e.printStackTrace(); return nomiMezzi;
        } catch (FileNotFoundException e) {
            e.printStackTrace(); return nomiMezzi;
        } catch (IOException e) {
            e.printStackTrace(); return nomiMezzi;
        }
        return nomiMezzi;
    }

    /**
     * Accepts a path only if its canonical form lies inside the "images" folder next to the
     * imported file, so a name such as "../x" that resolves elsewhere is rejected. The trailing
     * separator keeps a sibling folder like "imagesOld" from matching the prefix. If the path
     * cannot be resolved, the result is false and the picture is skipped.
     */
    private static boolean inCartellaImmagini(File file, String percorso) {
        try {
            String base = new File(file.getParent() + File.separator + "images").getCanonicalPath() + File.separator;
            return new File(percorso).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies one car field into iAuto. Numbers that fail to parse become 0, and unknown fields are
     * ignored.
     */
    private DbMezzo gestisciMezzo(DbMezzo iAuto, String attId, String ts) {
        if (attId.equalsIgnoreCase("name")) {
            iAuto.setNome(ts);
            nomeAuto = ts;
        } else if (attId.equalsIgnoreCase("price")) {
            try {iAuto.setValore(Double.parseDouble(ts));
            } catch (NumberFormatException e) { iAuto.setValore(0); }
        } else if (attId.equalsIgnoreCase("price_cost_def_curr")) {
            try { iAuto.setValoreAttuale(Double.parseDouble(ts));
            } catch (NumberFormatException e) { iAuto.setValoreAttuale(0); }
        } else if (attId.equalsIgnoreCase("distance_unit")) {
            // "1" maps to 0, and every other value, including empty, maps to 1.
            if (ts.equals("1")) {
                iAuto.setUnitaDistanza(0);
            } else {
                iAuto.setUnitaDistanza(1);
            }
        } else if (attId.equalsIgnoreCase("made")) {
            iAuto.setMarcaVeicolo(vediMarca(ts));
        } else if (attId.equalsIgnoreCase("year")) {
            try { iAuto.setAnno(Integer.parseInt(ts));
            } catch (NumberFormatException e) { iAuto.setAnno(0); }
        } else if (attId.equalsIgnoreCase("init_mileage")) {
            // Kept in miglia rather than in iAuto, and stored in initMileage at </car>.
            try { miglia = Double.parseDouble(ts);
            } catch (NumberFormatException e) { miglia = 0; }
        } else if (attId.equalsIgnoreCase("fuel_type")) {
            // Codes not listed here leave the fuel type values unchanged.
            if (ts.equals("0")) {
                iAuto.setAlimentazione1(1);
            }
            if (ts.equals("1")) {
                iAuto.setAlimentazione1(4);
                iAuto.setAlimentazione2(1);
            }
            if (ts.equals("2")) {
                iAuto.setAlimentazione1(5);
                iAuto.setAlimentazione2(1);
            }
            if (ts.equals("3")) {
                iAuto.setAlimentazione1(2);
            }
            if (ts.equals("4")) {
                iAuto.setAlimentazione1(4);
                iAuto.setAlimentazione2(2);
            }
            if (ts.equals("5")) {
                iAuto.setAlimentazione1(5);
                iAuto.setAlimentazione2(2);
            }
            if (ts.equals("9")) {
                iAuto.setAlimentazione1(6);
            }
            if (ts.equals("10")) {
                iAuto.setAlimentazione1(7);
            }
            if (ts.equals("11")) {
                iAuto.setAlimentazione1(3);
            }
        } else if (attId.equalsIgnoreCase("pictures")) {
                // Holds only a file name, resolved inside the "images" folder when the car is
                // closed.
                immagine = ts;
        }
        return iAuto;
    }
}
