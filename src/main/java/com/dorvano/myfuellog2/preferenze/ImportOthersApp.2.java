package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Imports an a.car zip export. It maps the expense, service and reminder type names to MyFuellog2
 * icons, then reads the vehicles. When carica is true it also writes to the database and
 * recomputes reminders.
 */
public class ImportOthersApp {

    /**
     * Keys must be lower case, because every lookup lowercases the imported name before calling
     * containsKey.
     */
    private HashMap<String, String> hmServizi;

    /**
     * Passing a null namespace to require matches the element in any namespace. Namespace
     * processing is switched off on every parser anyway.
     */
    private static final String ns = null;
    private static SharedPreferences variePreferenze;

    /**
     * The lists are created afresh in unpackZip, so entries from an earlier import never carry
     * over.
     */
    private List<PerServizio> leSpese, iServizi, perNote;

    private ArrayList<String> leIdMezzi;
    private String iMezzi;
    private boolean carica;

    /**
     * While this stays empty, the database reminder pass and the refresh broadcasts are skipped
     * and iMezzi is returned.
     */
    private String idMezzo = "";

    //creo la mappa tra i nomi importati e le icone di MyFuellog2
    private void caricaHmServizi(){
        hmServizi = new HashMap<>(60);
        hmServizi.put("car wash", "lavaggio.png");
        hmServizi.put("nettoyage", "lavaggio.png");
        hmServizi.put("fine", "multa.png");
        hmServizi.put("amende", "multa.png");
        hmServizi.put("insurance", "assicurazione.png");
        hmServizi.put("insurance payment", "assicurazione.png");
        hmServizi.put("assurance", "assicurazione.png");
        hmServizi.put("parking", "parcheggio.png");
        hmServizi.put("payment", "money.png");
        hmServizi.put("registration", "tasse.png");
        hmServizi.put("tax", "tasse.png");
        hmServizi.put("tolls", "autostrada.png");
        hmServizi.put("tow", "traino.png");
        hmServizi.put("a/c system", "condizionatore.png");
        hmServizi.put("air filter", "filtroaria.png");
        hmServizi.put("battery", "batteria.png");
        hmServizi.put("belts", "cinghia.png");
        hmServizi.put("brakes front", "freni.png");
        hmServizi.put("brakes, front", "freni.png");
        hmServizi.put("cabin air filter", "filtroantipolline.png");
        hmServizi.put("clutch hydraulic system", "frizione.png");
        hmServizi.put("diesel exhaust fluid", "additivo.png");
        hmServizi.put("diesel fuel addictive", "additivo.png");
        hmServizi.put("engine oil", "olio.png");
        hmServizi.put("oil change", "olio.png");
        hmServizi.put("fuel filter", "filtrogasolio.png");
        hmServizi.put("inspection", "tagliando.png");
        hmServizi.put("lights", "lampadine.png");
        hmServizi.put("mot", "revisione.png");
        hmServizi.put("new tires", "cambiopneu.png");
        hmServizi.put("new tyres", "cambiopneu.png");
        hmServizi.put("tyres", "cambiopneu.png");
        hmServizi.put("tires", "cambiopneu.png");
        hmServizi.put("changer les pneus", "cambiopneu.png");
        hmServizi.put("oil filter", "filtroolio.png");
        hmServizi.put("rotate tires", "rotazione.png");
        hmServizi.put("rotate tyres", "rotazione.png");
        hmServizi.put("tire rotation", "rotazione.png");
        hmServizi.put("tyre rotation", "rotazione.png");
        hmServizi.put("spark plugs", "candele.png");
        hmServizi.put("suspension system", "ammortizzatori.png");
        hmServizi.put("wheel alignment", "convergenza.png");
        hmServizi.put("windshield wipers", "tergicristallo.png");
        hmServizi.put("new rims", "cerchi.png");
        hmServizi.put("winter tires", "invernali.png");
        hmServizi.put("summer tires", "estivi.png");
        hmServizi.put("autoroute", "autostrada.png");
        hmServizi.put("pneus", "cambiopneu.png");
        hmServizi.put("filtre à air", "filtroaria.png");
        hmServizi.put("filtre à huile", "filtroolio.png");
        hmServizi.put("steuer", "tasse.png"); //tasse in tedesco
        hmServizi.put("bußgeld", "multa.png"); //multa in tedesco
        hmServizi.put("beifenwechsel", "cambiopneu.png"); //tedesco
        hmServizi.put("versicherung", "assicurazione.png"); //assicurazione in tedesco
        hmServizi.put("batterie", "batteria.png");
        hmServizi.put("reifen", "cambiopneu.png");
        hmServizi.put("steuerkette", "catenacorona.png");
        hmServizi.put("straßenreifen", "motostrada.png");
        hmServizi.put("rennreifen", "motopista.png");
        hmServizi.put("sommerreifen", "estivi.png");
        hmServizi.put("bremsen", "freni.png");
        hmServizi.put("winterreifen", "invernali.png");
        hmServizi.put("glühlampen", "lampadine.png");
        hmServizi.put("scheibenwischer", "tergicristallo.png");
        hmServizi.put("kühlwasser", "liquidorefrigerante.png");
        hmServizi.put("ölwechsel", "olio.png");
        hmServizi.put("prüfstand", "rotazione.png");
        hmServizi.put("wagenservice", "tagliando.png");
        hmServizi.put("kfz-steuer", "money.png");
        hmServizi.put("abschleppen", "traino.png");
        hmServizi.put("autobahn", "autostrada.png");
        hmServizi.put("parken", "parcheggio.png");
        hmServizi.put("keilriemen", "cinghia.png");
        hmServizi.put("spur", "convergenza.png");
        hmServizi.put("lackierer", "carrozzeria.png");
        hmServizi.put("wagenwäsche", "lavaggio.png");
        hmServizi.put("benzinzusatz", "additivo.png");
        hmServizi.put("leasing", "leasing.png");
        hmServizi.put("armaturenbrett", "cruscotto.png");
        hmServizi.put("drehzahlmesser", "contagiri.png");
        hmServizi.put("tachometer", "tachimetro.png");
        hmServizi.put("diebstahlsicherung", "antifurto.png");
        hmServizi.put("abrechnung", "equilibratura.png");
        hmServizi.put("reifen abrechnung", "bilanciamento.png");
        hmServizi.put("leistung", "prestazioni.png");
        hmServizi.put("felgen", "cerchi.png");
        hmServizi.put("klimaanlage", "condizionatore.png");
        hmServizi.put("motor", "pistone.png");
        hmServizi.put("zündkerzen", "candele.png");
        hmServizi.put("erste hilfe", "prontointervento.png");
        hmServizi.put("elektronik", "elettrico.png");
        hmServizi.put("lack", "verniciatura.png");
        hmServizi.put("automatikgetriebe", "cambioautomatico.png");
        hmServizi.put("schaltgetriebe", "cambio.png");
        hmServizi.put("kraftstoff", "carburante.png");
        hmServizi.put("kraftstoff 2", "carburante2.png");
        hmServizi.put("abschreibung", "ammortamento.png");
        hmServizi.put("fahrzeug kaufen", "spesa_veicolo.png");
        hmServizi.put("wachs", "wax.png");
        hmServizi.put("knete", "clay.png");
        hmServizi.put("rückerstattung", "addmoney.png");
        hmServizi.put("ölfilter", "filtroolio.png");
        hmServizi.put("luftfilter", "filtroaria.png");
        hmServizi.put("pollenfilter", "filtroantipolline.png");
        hmServizi.put("dieselfilter", "filtrogasolio.png");
        hmServizi.put("kupplung", "frizione.png");
        hmServizi.put("schwungrad", "volano.png");
        hmServizi.put("lpg filter", "filtrogpl.png");
        hmServizi.put("stoßdämpfer", "ammortizzatori.png");
        //questi non hanno un'icona quindi sono stati messi come altro...
        hmServizi.put("accident", "altro.png");
        hmServizi.put("body/chassis", "altro.png");
        hmServizi.put("brake fluid", "altro.png");
        hmServizi.put("clutch hydraulic fluid", "altro.png");
        hmServizi.put("differential fluid", "altro.png");
        hmServizi.put("doors", "altro.png");
        hmServizi.put("engine antifreeze", "altro.png");
        hmServizi.put("exhaust system", "altro.png");
        hmServizi.put("fuel lines & pipes", "altro.png");
        hmServizi.put("fuel pump", "altro.png");
        hmServizi.put("fuel system", "altro.png");
        hmServizi.put("glass/mirrors", "altro.png");
        hmServizi.put("heating system", "altro.png");
        hmServizi.put("horns", "altro.png");
        hmServizi.put("power steering fluid", "altro.png");
        hmServizi.put("radiator", "altro.png");
        hmServizi.put("safety devices", "altro.png");
        hmServizi.put("steering system", "altro.png");
        hmServizi.put("tire pressure", "altro.png");
        hmServizi.put("tyre pressure", "altro.png");
        hmServizi.put("transmission fluid", "altro.png");
        hmServizi.put("windshield washer fluid", "altro.png");
        hmServizi.put("wartung", "altro.png");
    }

    /***
     * Importa l'archivio zip di a.car
     * @param dir il file zip da importare
     * @param arrivaImport true per inserire i dati nel DB
     */
    public String leggiFileAcar(File dir, boolean arrivaImport){
        // This flag must be set before unpackZip runs, because readFeedVehicle reads it to decide
        // whether to open transactions.
        carica=arrivaImport;
        caricaHmServizi();
        // The zip is extracted next to itself, into its own parent folder. Files there with the
        // same names are overwritten.
        return unpackZip(dir.getParent(),dir.getName());
    }

    /**
     * Returns "0" if extraction fails with an IOException. Returns "" if an entry points outside
     * the folder, or after a successful database import. Otherwise it returns iMezzi.
     */
    private String unpackZip(String path, String zipname)
    {
        FileInputStream is;
        ZipInputStream zis;
        // These lists are created before any XML is read, so the event-subtypes step can add to
        // them even when expenses.xml or services.xml is missing or fails to parse.
        leSpese = new ArrayList<>(10);
        iServizi = new ArrayList<>(10);
        perNote = new ArrayList<>(10);

        try
        {
            String filename;
            is = new FileInputStream(path + File.separator + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();
                // scarta le voci che escono dalla cartella di destinazione
                File destFile = new File(path + File.separator + filename);
                // Both paths are made canonical so that "..", symlinks and redundant separators
                // are resolved before they are compared.
                String destinationDirectory = new File(path + File.separator).getCanonicalPath();
                // The separator is appended so that a sibling such as /data/xy does not pass as
                // being inside /data/x.
                String destinationPrefix = destinationDirectory.endsWith(File.separator)
                        ? destinationDirectory : destinationDirectory + File.separator;
                String destinationPath = destFile.getCanonicalPath();
                if (!destinationPath.equals(destinationDirectory) && !destinationPath.startsWith(destinationPrefix)) {
                    // Extraction stops at the first such entry. Files already written stay on
                    // disk.
                    return "";
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // Only entries that are themselves directories create folders. A file entry
                    // whose folder was never listed fails to open, and the import returns "0".
                    File auxFile = new File(path + File.separator +
                            filename);
                    auxFile.mkdirs();
                    continue;
                }

                // zapis do souboru
                FileOutputStream fileout = new FileOutputStream(path + File.separator + filename);

                // Copies the entry in chunks of at most 1024 bytes until the entry ends, which
                // read reports as -1.
                while ((count = zis.read(buffer)) != -1)
                    fileout.write(buffer, 0, count);

                fileout.close();
                zis.closeEntry();
            }

            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // If extraction fails, no XML is parsed and the caller only gets "0".
            return "0";
        }
        FileInputStream in;

        //Per estrarre i mezzi inseriti in processo di importazione

        leIdMezzi = new ArrayList<>(10);

        //le spese
        try {
            in = new FileInputStream(path
                    + File.separator + "expenses.xml");
            // Each of the four XML files is parsed independently. A missing or malformed file
            // skips only its own section, and the data read so far is kept.
            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                // The icon can be set only after parsing, because the name comes from the child
                // element <name>. Unknown names fall back to altro.png.
                leSpese = readFeedExpense(parser);

                for (PerServizio ps : leSpese) {
                    if (hmServizi.containsKey(ps.getNome().toLowerCase())) {
                        ps.setIcon(hmServizi.get(ps.getNome().toLowerCase()));
                    }
                    else {
                        ps.setIcon("altro.png");
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //inseriamo i servizi
        try {
            in = new FileInputStream(path
                    + File.separator + "services.xml");

            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                iServizi = readFeedServizio(parser);

                for (PerServizio ps : iServizi) {
                    if (hmServizi.containsKey(ps.getNome().toLowerCase())) {
                        ps.setIcon(hmServizi.get(ps.getNome().toLowerCase()));
                    }
                    else {
                        ps.setIcon("altro.png");
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //cerchiamo i promemoria

        try {
            in = new FileInputStream(path
                    + File.separator + "event-subtypes.xml");
            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();

                // Reminder types are parsed after expenses and services because they are appended
                // to those two lists.
                for (PerServizio ps : readFeedType(parser)) {
                    if (hmServizi.containsKey(ps.getNome().toLowerCase())) {
                        ps.setIcon(hmServizi.get(ps.getNome().toLowerCase()));
                        // A reminder type with a time or distance interval never keeps the shared
                        // altro.png icon. It gets a unique "NEW-<uuid>.png" name, so each such
                        // type has its own icon name.
                        if (ps.getIcon().equals("altro.png") &&
                                (ps.getOgni() > 0 || ps.getDistanza() > 0)) {
                            ps.setIcon("NEW-" + UUID.randomUUID().toString() + ".png");
                        }
                    }
                    else {
                        if (ps.getOgni() > 0 || ps.getDistanza() > 0) {
                            ps.setIcon("NEW-" + UUID.randomUUID().toString() + ".png");
                        }
                        else {
                            ps.setIcon("altro.png");
                        }
                    }

                    // Only a type of exactly "expense" goes to the expenses list. Anything else,
                    // including the default "service", goes to the services.
                    if (ps.getTipo().equals("expense"))
                        leSpese.add(ps);
                    else
                        iServizi.add(ps);

                    System.out.println("Eccoci: " + ps.getCode() + "," + ps.getIcon() + "," + ps.getNome() + "," + ps.getTipo());
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //ora i mezzi
        try {
            in = new FileInputStream(path
                    + File.separator + "vehicles.xml");

            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                // Vehicles are read last, because the insertion into the database happens while
                // each vehicle is read, using the lists filled above.
                readFeedVehicle(parser);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // l'inserimento "vero" è fatto in readFeedVehicle

        if (carica) {
            //È la fase di inserimento nel DB-> adesso inserisco i promemoria
            if (!idMezzo.equals("")) {
                // Runs once per vehicle id collected during import, after every vehicle has been
                // committed.
                SqlMezzo datiMezzi = new SqlMezzo();
                for (String id: leIdMezzi) {
                    datiMezzi.aggiornaOdoDaImport(id);
                    SqlManutenzione datiMezzo = new SqlManutenzione();
                    List<String> listaId = datiMezzo.getAllManutenzionePerTodo(id);
                    for (String idPromemoria : listaId) {
                        System.out.println("Inizio scadenze " + idPromemoria);
                        DbManutenzione manutenzione = datiMezzo.getManutenzione(idPromemoria);
                        // Reminders without an icon are left as they are.
                        if (manutenzione.getIcona() != null) {
                            manutenzione = datiMezzo.calcolaTodo(manutenzione, "I");
                            // 2592000000 ms is 30 days, so 4 × 2592000000 = 10,368,000,000 ms,
                            // about 120 days. A reminder is registered if its next date is in the
                            // future or fell due less than 120 days ago. Older ones are not
                            // registered.
                            if (manutenzione.getProssimoData() > System.currentTimeMillis())
                                datiMezzo.registraManutenzione(manutenzione, true);
                            else if ((manutenzione.getProssimoData() + (4 * 2592000000L)) > System.currentTimeMillis()) {
                                datiMezzo.registraManutenzione(manutenzione, true);
                            }
                        }
                    }
                }

                // Two separate local broadcasts on the same action ask the listeners to reload the
                // vehicles and the reminders.
                Intent iM = new Intent();
                iM.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                iM.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(iM);

                Intent iM2 = new Intent();
                iM2.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                iM2.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(iM2);

                variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());

                return "";
            }
        }
        // Reached when carica is false (a preview only) or when idMezzo stayed empty.
        return iMezzi;
    }

    /**
     * Reads every <expense> child of the root <expenses>. Any other child element is skipped
     * whole.
     */
    private List<PerServizio> readFeedExpense(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PerServizio>expense=new ArrayList<PerServizio>();

        parser.require(XmlPullParser.START_TAG, ns, "expenses");

        // The loop stops at the next END_TAG at this level. This works only because every helper
        // leaves the parser on the end tag of the element it consumed.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The code is taken by position, from the first attribute, whatever that attribute is
            // named.
            String code = parser.getAttributeValue(0);
            if (name.equals("expense")) {
                expense.add(readExpense(parser, code));
            } else {
                skip(parser);
            }
        }
        return expense;
    }

    private List<PerServizio> readFeedServizio(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PerServizio>servizio=new ArrayList<PerServizio>();

        parser.require(XmlPullParser.START_TAG, ns, "services");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String code = parser.getAttributeValue(0);
            if (name.equals("service")) {
                servizio.add(readServizio(parser,code));
            } else {
                skip(parser);
            }
        }
        return servizio;
    }

    private List<PerServizio> readFeedType(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PerServizio>tipo=new ArrayList<PerServizio>();

        parser.require(XmlPullParser.START_TAG, ns, "event-subtypes");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String code = parser.getAttributeValue(0);
            // The second attribute, if present, becomes the type. With only one attribute the type
            // defaults to "service".
            String mezzoTipo = parser.getAttributeCount() > 1 ? parser.getAttributeValue(1) : "service";
            if (name.equals("event-subtype")) {
                tipo.add(readSubtype(parser,code, mezzoTipo));
            } else {
                skip(parser);
            }
        }
        return tipo;
    }

    /**
     * When carica is true, each vehicle gets its own transaction, so vehicles are committed one at
     * a time rather than all together.
     */
    private void readFeedVehicle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "vehicles");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("vehicle")) {
                if (carica)
                    DBAdapter.getInstance().iniziaTransaction();
                readVehicle(parser);
                if (carica)
                    DBAdapter.getInstance().fineTransaction();
            } else {
                skip(parser);
            }
        }
    }


    private PerServizio readExpense(XmlPullParser parser, String code) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "expense");
        String nome = null;
        String commenti = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                nome = readName(parser);
            } else if (name.equals("notes")) {
                commenti = readNotes(parser);
            } else {
                skip(parser);
            }
        }
        // Expenses and services carry no type and zero intervals. Only reminder types can get a
        // "NEW-" icon.
        return new PerServizio(code,nome, commenti,"",0,0);
    }

    private PerServizio readServizio(XmlPullParser parser, String code) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "service");
        String nome = null;
        String commenti = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                nome = readName(parser);
            } else if (name.equals("notes")) {
                commenti = readNotes(parser);
            } else {
                skip(parser);
            }
        }
        return new PerServizio(code, nome, commenti,"",0,0);
    }

    private PerServizio readSubtype(XmlPullParser parser, String code, String mezzoTipo) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "event-subtype");
        String nome = null;
        String commenti = null;
        int nOgni = 0;
        int nDistanza = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                nome = readName(parser);
            }
            else if (name.equals("notes")) {
                commenti = readNotes(parser);
            }
            else if (name.equals("default-time-reminder-interval")) {
                 // A missing interval element leaves the value at 0, which counts as "no interval"
                 // in the icon choice.
                 nOgni = readNumber(parser, name);
            }
            else if (name.equals("default-distance-reminder-interval")) {
                nDistanza = readNumber(parser, name);
            }
            else {
                skip(parser);
            }
        }
        return new PerServizio(code, nome, commenti, mezzoTipo, nOgni, nDistanza);
    }

}
