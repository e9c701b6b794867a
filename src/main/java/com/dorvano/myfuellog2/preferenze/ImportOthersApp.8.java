package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.opencsv.CSVReader;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Imports vehicles, refuels and services from exports of other fuel log apps into the local
 * tables.
 */
public class ImportOthersApp {

    private HashMap<String, String> leAuto;
    private File flusso;
    private String nomeAuto;
    /**
     * Vehicle name to stored vehicle, used to resolve car_name and fuel_type.
     */
    private HashMap<String, DbMezzo> iMezziTab = new HashMap<>();
    private String immagine;
    private static SharedPreferences variePreferenze;

    private DbManutenzione gestisciServizio(DbManutenzione nuovo, String chiave, String attuale) {

        if (chiave.equalsIgnoreCase("carName") || chiave.equalsIgnoreCase("car_name")) {
            // The vehicle id is set only when the name is already in iMezziTab. Otherwise mezzoId
            // is left as it was.
            if (iMezziTab.containsKey(attuale))
                nuovo.setMezzoId(iMezziTab.get(attuale).getTabId());
        } else if (chiave.equalsIgnoreCase("date")) {
            Calendar laData = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat sdf1;
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            try {
                // If parsing fails, laData still holds the current time, so the record gets dated
                // now.
                laData.setTime(sdf1.parse(attuale));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            nuovo.setDataManutenzione(laData.getTimeInMillis());
        } else if (chiave.equalsIgnoreCase("cost")) {
            nuovo.setPrezzo(Double.parseDouble(attuale));
        } else if (chiave.equalsIgnoreCase("odometer")) {
            nuovo.setOdo((int) Math.round(Double.parseDouble(attuale)));
        } else if (chiave.equalsIgnoreCase("note")) {
            nuovo.setNote(attuale);
        } else if (chiave.equalsIgnoreCase("bill_type_name")) {
            // bill_type_name and service_categories only fill an empty note, so an explicit note
            // column wins. getNote() must not be null here.
            if (nuovo.getNote().equals(""))
                nuovo.setNote(attuale);
        } else if (chiave.equalsIgnoreCase("service_categories")) {
            if (nuovo.getNote().equals(""))
                nuovo.setNote(attuale);
        } else if (chiave.equalsIgnoreCase("garage")) {
            nuovo.setOfficina(attuale);
        } else if (chiave.equalsIgnoreCase("pictures")) {
            // Only the first of the '|'-separated pictures is kept, and each row overwrites the
            // previous one.
            immagine = attuale.split("\\|")[0];
            System.out.println("Questa service piccura = " + attuale + " e " + immagine);
        }

        return nuovo;
    }

    private boolean okPrezzo;

    private DbRif gestisciRefuel(DbRif nuovo, String chiave, String attuale) {
        if (chiave.equalsIgnoreCase("car_name")) {
            nomeAuto = attuale;

            if (iMezziTab.containsKey(nomeAuto))
                nuovo.setMezzoId(iMezziTab.get(nomeAuto).getTabId());

        } else if (chiave.equalsIgnoreCase("refuelDate")) {
            Calendar laData = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat sdf1;
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            try {
                laData.setTime(sdf1.parse(attuale));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            nuovo.setDataRif(laData.getTimeInMillis());
        } else if (chiave.equalsIgnoreCase("quantity")) {
            nuovo.setQuantita(Double.parseDouble(attuale));
        } else if (chiave.equalsIgnoreCase("fuel_station")) {
            nuovo.setMarca(attuale);
        } else if (chiave.equalsIgnoreCase("distance")) {
            long miaDist;
            // When distanzaTrip is false, the distance column is already an absolute odometer.
            if (distanzaTrip) {
                // In trip mode each distance is added to the running total for this car, so
                // initMileage must already hold nomeAuto or the unboxing throws. Starting at 10000
                // with trips 350.4 and 420.7 stores 10350 and then 10771.
                double acc = initMileage.get(nomeAuto) + Double.parseDouble(attuale);
                initMileage.put(nomeAuto, acc);
                miaDist = Math.round(acc);
            } else miaDist = Math.round(Double.parseDouble(attuale));
            nuovo.setOdo((int) miaDist);
        } else if (chiave.equalsIgnoreCase("price")) {
            // Non da usare se c'è cost_def_curr!!!
            if (!okPrezzo)
                nuovo.setPrezzo(Double.parseDouble(attuale));
        } else if (chiave.equalsIgnoreCase("cost_def_curr")) {
            // Once a cost_def_curr column has been seen, okPrezzo stays true for this object, so
            // later price columns never override it. Within one row, cost_def_curr also overwrites
            // a price read before it.
            okPrezzo = true;
            nuovo.setPrezzo(Double.parseDouble(attuale));
        } else if (chiave.equalsIgnoreCase("fuel_type")) {
            // This depends on car_name coming earlier in the same row, because nomeAuto is only
            // set there.
            if (iMezziTab.containsKey(nomeAuto)) {
                DbMezzo m = iMezziTab.get(nomeAuto);
                // alimentazione2 is stored one higher than the file's fuel code, with 0 meaning no
                // second fuel. With alimentazione2 = 3, a fuel_type of "2" marks the refuel as
                // type 2; anything else is type 1.
                if (m.getAlimentazione2() > 0 && ("" + (m.getAlimentazione2() - 1)).equals(attuale)) {
                    nuovo.setTipoRif(2);
                } else {
                    nuovo.setTipoRif(1);
                }
            } else {
                nuovo.setTipoRif(1);
            }
        } else if (chiave.equalsIgnoreCase("refuel_type")) {
            // Only "1" marks a partial refuel. Any other value, including empty, counts as full.
            nuovo.setParziale(attuale.equals("1") ? 1 : 0);
        } else if (chiave.equalsIgnoreCase("pictures")) {
            immagine = attuale.split("\\|")[0];
            System.out.println("Questa refuel piccura = " + attuale + " e " + immagine);
        }

        return nuovo;
    }

    private HashMap<String, Double> initMileage = new HashMap<>();

    private String vediMarca(String marca) {
        // Spaces are removed before the lookup. For example, "Land Rover" becomes "landrover.png",
        // and "Mercedes-Benz" maps to "mercedes". getIdentifier returns 0 when there is no such
        // resource, which gives the generic icon.
        marca = marca.replaceAll(" ", "");
        if (marca.trim().equalsIgnoreCase("Mercedes-Benz"))
            marca = "mercedes";
        String marcaIcon = marca.toLowerCase().trim() + ".png";
        int hasIt = DBAdapter.getInstance().getContext().getResources().getIdentifier(marcaIcon,
                "string",
                DBAdapter.getInstance().getContext().getPackageName());
        if (hasIt > 0) return marcaIcon;
        else return "auto.png";
    }

    private boolean distanzaTrip = false;

    /**
     * The copy runs on its own thread, so this returns true at once, whatever the outcome. Other
     * photos with the same name are deleted before the copy.
     */
    public boolean spostaFile(File sourceFile, String name) {

        final File fSave = sourceFile;
        final String nameFoto = name;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputStream in;
                OutputStream out;
                String path = fSave.toString();
                // The source path must contain a dot, because substring(-1) would throw.
                String fileExtension = path.substring(path.lastIndexOf("."), path.length());
                try {
                    in = new FileInputStream(fSave);
                    DBAdapter.getInstance().cancellaAltreFoto(nameFoto);
                    File outFile = new File(MyApplication.getInstance().getAppContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + nameFoto + fileExtension);
                    out = new FileOutputStream(outFile);

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
        return true;
    }

    public String leggiFileFuellog(File flusso, boolean appendi) {
        System.out.println("ok tenta fuellog");
        ArrayList<String> chavi = new ArrayList<>(20);
        HashMap<String, String> nomiDaRif = new HashMap<>(20);
        HashMap<String, String> laMappa;
        String car = "";
        for (String strLine : DBAdapter.getInstance().descrizioniSpese()) {
            if (strLine.contains("\t")) {
                // carico la mappa col da rimpiazzare e il rimpiazzaCon
                String[] mieStringhe = strLine.split("\t");
                if (mieStringhe.length < 2) continue;
                nomiDaRif.put(mieStringhe[0], mieStringhe[1]);
                chavi.add(mieStringhe[0]);
            }
        }

        laMappa = new HashMap<>(10);

        boolean inCoda = false;
        boolean inDataCoda = false;
        boolean inNotaCoda = false;
        this.flusso = flusso;
        String incipit = "";

        try {
            BufferedReader input = new BufferedReader(new FileReader(flusso));
            input.readLine();
            // The second line of the file decides the separator: ';' by default, ',' when the line
            // starts with "make" in quotes.
            incipit = input.readLine();
            System.out.println(incipit);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // separatore ';' salvo file che inizia con "make", separato da ','
        char sepa = 59;
        if (incipit != null) {
            if (incipit.startsWith("\"make\",")) sepa = 44;
        }

        String esito = "";
        try {
            CSVReader reader = new CSVReader(new FileReader(this.flusso), sepa, '\"', true);

            String[] prossLine;
            SimpleDateFormat dataLetta;

            dataLetta = new SimpleDateFormat("yyyy-MM-dd");
            SqlMezzo sqlMezzo = new SqlMezzo();
            SqlRif sqlRiforn;
            Calendar cal = Calendar.getInstance();

            while ((prossLine = reader.readNext()) != null) {
                // Rows with fewer than 3 fields end the current section. A make, model,
                // note/date/title header opens the vehicle, refuel or service section.
                if (prossLine.length < 3) {
                    // riga corta: chiude la sezione corrente e prosegue
                    inCoda = false;
                    inDataCoda = false;
                    inNotaCoda = false;
                    continue;
                }
                if (prossLine[0].equals("make") && prossLine[1].equals("model") && prossLine[2].equals("note")) {
                    inCoda = true;
                    inDataCoda = false;
                    inNotaCoda = false;
                    continue;
                }
                if (prossLine[0].equals("make") && prossLine[1].equals("model") && prossLine[2].equals("date")) {
                    inCoda = false;
                    inDataCoda = true;
                    inNotaCoda = false;
                    continue;
                }
                if (prossLine[0].equals("make") && prossLine[1].equals("model") && prossLine[2].equals("title")) {
                    inCoda = false;
                    inDataCoda = false;
                    inNotaCoda = true;
                    continue;
                }
                if (inCoda) {
                    DbMezzo car1 = new DbMezzo();
                    car1.init();
                    car1.setNome(prossLine[0].trim() + " " + prossLine[1].trim());
                    try {
                        // The file's unit codes are 1-based and are shifted to 0-based. A
                        // non-numeric cell falls back to a default.
                        car1.setUnitaDistanza(Integer.parseInt(prossLine[3]) - 1);
                    } catch (NumberFormatException nfe) {
                        car1.setUnitaDistanza(0);
                    }
                    try {
                        car1.setUm1(Integer.parseInt(prossLine[4]) - 1);
                    } catch (NumberFormatException nfe) {
                        car1.setUm1(1);
                    }
                    try {
                        car1.setUnitaConsumo(Integer.parseInt(prossLine[5]) - 1);
                    } catch (NumberFormatException nfe) {
                        car1.setUnitaConsumo(1);
                    }
                    // Negative results reset to 0, and values above the size of the matching
                    // resource array also reset to 0.
                    if (car1.getUnitaConsumo() < 0) car1.setUnitaConsumo(0);
                    if (car1.getUnitaDistanza() < 0) car1.setUnitaDistanza(0);
                    if (car1.getUm1() < 0) car1.setUm1(0);
                    if (car1.getUm2() < 0) car1.setUm2(0);

                    if (car1.getAlimentazione1() < 0) car1.setAlimentazione1(0);
                    if (car1.getAlimentazione2() < 0) car1.setAlimentazione2(0);

                    if (car1.getUnitaConsumo() > 1) car1.setUnitaConsumo(0);
                    if (car1.getUm1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_unit_abbrev).length)
                        car1.setUm1(0);
                    if (car1.getUm2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_unit_abbrev).length)
                        car1.setUm2(0);
                    if (car1.getUnitaDistanza() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.distance_unit_abbrev).length)
                        car1.setUnitaDistanza(0);
                    if (car1.getAlimentazione1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)
                        car1.setAlimentazione1(0);
                    if (car1.getAlimentazione2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)
                        car1.setAlimentazione2(0);

                    car1.setMarcaVeicolo(controllaMarca(prossLine[0]));
                    car1.setTipo("Auto");
                    car1.setAttivo(1);
                    // Names are collected even when appendi is false, so the caller can list the
                    // vehicles without saving them.
                    esito = esito.equals("") ? car1.getNome() : esito + "," + car1.getNome();
                    // Without appendi no vehicle is stored and laMappa stays empty.
                    if (!appendi) continue;
                    String carid = sqlMezzo.registraMezzo(car1);
                    laMappa.put(car1.getNome(), carid);
                }
                if (inDataCoda) {
                    sqlRiforn = new SqlRif();
                    DbRif rif = new DbRif();
                    rif.init();
                    // The key is built as make + " " + model, the same way as the vehicle name, so
                    // that it matches laMappa.
                    car = prossLine[0].trim() + " " + prossLine[1].trim();
                    // When appending, rows for a vehicle not created from this file are skipped.
                    if (appendi) {
                        if (laMappa.containsKey(car)) {
                            rif.setMezzoId(laMappa.get(car));
                        } else continue;
                    }

                    rif.setMarca("");
                    rif.setIndirizzoStation("");
                    Date lGio = new Date();
                    // If the date or the odometer can't be parsed, the row is dropped. Fields up
                    // to index 7 are read, so a row needs at least 8 of them.
                    try {
                        lGio = dataLetta.parse(prossLine[2]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    cal.setTime(lGio);
                    rif.setDataRif(cal.getTimeInMillis());
                    try {
                        rif.setOdo((int) Math.round(Double.parseDouble(prossLine[3])));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    rif.setQuantita(Double.parseDouble(prossLine[4]));
                    if (prossLine[6].equals("1")) rif.setParziale(1);
                    else rif.setParziale(0);

                    // Column 5 holds the unit price and the stored price is the total. For
                    // example, 1.659 per litre times 40 litres gives 66.36. An empty cell counts
                    // as 0.
                    Double prezzoMio = prossLine[5].equals("") ? 0 : Double.parseDouble(prossLine[5]);
                    prezzoMio *= rif.getQuantita();
                    rif.setPrezzo(prezzoMio);
                    rif.setNote(prossLine[7]);
                    rif.setTipoRif(1);

                    rif.setIcona("");
                    sqlRiforn.registraRifornimento(rif);
                }

                // A service row needs at least 7 fields, since index 6 holds the note.
                if (inNotaCoda && prossLine.length >= 7) {
                    SqlManutenzione sqlSer = new SqlManutenzione();
                    DbManutenzione ser = new DbManutenzione();
                    car = prossLine[0].trim() + " " + prossLine[1].trim();
                    if (appendi) {
                        if (laMappa.containsKey(car)) {
                            ser.setMezzoId(laMappa.get(car));
                        } else continue;
                    }
                    Date lGio = new Date();

                    try {
                        lGio = dataLetta.parse(prossLine[3]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    cal.setTime(lGio);
                    ser.setDataManutenzione(cal.getTimeInMillis());
                    // If the odometer can't be parsed, the service keeps its default odometer
                    // instead of being dropped.
                    try {
                        ser.setOdo((int) Math.round(Double.parseDouble(prossLine[4])));
                    } catch (NumberFormatException ignored) {
                    }
                    ser.setNote(prossLine[6].trim());
                    if (prossLine[5].equals("")) ser.setPrezzo(0d);
                    else
                        ser.setPrezzo(Double.parseDouble(prossLine[5]));
                    String nomeServ = prossLine[2].toLowerCase().trim();
                    // A name with no exact key falls back to the first key in chavi, in load
                    // order, that appears inside it. If none does, it gets altro.png. The service
                    // name is then put in front of the note so it is kept. Keys must be lowercase,
                    // because nomeServ is lowercased.
                    if (!nomiDaRif.containsKey(nomeServ)) {
                        String trovatoChiave = "";

                        for (String chiave : chavi) {
                            if (nomeServ.contains(chiave)) {
                                if (nomiDaRif.containsKey(chiave)) {
                                    trovatoChiave = nomiDaRif.get(chiave);
                                    break;
                                }
                            }
                        }


                        if (trovatoChiave.equals(""))
                            ser.setIcona("altro.png");
                        else
                            ser.setIcona(trovatoChiave + ".png");

                        if (ser.getNote().equals("")) ser.setNote(nomeServ);
                        else ser.setNote(nomeServ + " - " + ser.getNote());
                    } else
                        ser.setIcona(nomiDaRif.get(nomeServ) + ".png");
                    ser.setIntervento(prossLine[2]);
                    ser.setIndirizzo("");
                    ser.setOfficina("");
                    ser.setQuantita(1.0);

                    sqlSer.registraManutenzione(ser, true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For each created vehicle the odometer is recalculated from the imported rows, and the
        // entry is removed from laMappa. Then vehicles and reminders are told to refresh. Only the
        // preview mode returns the names.
        if (appendi) {
            System.out.println("Per sincronizzare Ok in carica " + laMappa.size());
            for (Iterator<Map.Entry<String, String>> it = laMappa.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                String cc = entry.getValue().toString();
                new SqlMezzo().aggiornaOdoDaImport(cc);
                it.remove();
                variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
            }
            Intent localIntent = new Intent();
            localIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            localIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(localIntent);
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            localIntent2.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(localIntent2);
            return "";
        } else {
            return esito;
        }
    }

    /**
     * fileSelezionata must be a directory, because listFiles returns null otherwise. Files are
     * handled in listFiles order, which is not guaranteed.
     */
    public String leggiFileSpritmonitor(File fileSelezionata, boolean salva) {
        caricaHmServizi();

        File[] files = fileSelezionata.listFiles();

        // leAuto is reset before the files are handled. Its keys form the returned list, and its
        // values go to aggiornaOdoDaImport when saving.
        leAuto = new HashMap<>();
        for (File file : files) {
            if (!file.isDirectory()) {
                if (file.getName().endsWith("_costs.csv")) {
                    trattaCostiSprit(file, salva);
                }
                if (file.getName().endsWith("_fuelings.csv")) {
                    trattaRifSprit(file, salva);
                }
            }
        }
        String car = "";
        String sepa = "";
        for (HashMap.Entry<String, String> entry : leAuto.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            car += sepa + key;
            if (salva)
                new SqlMezzo().aggiornaOdoDaImport(value);
            sepa = ", ";
        }
        if (salva) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            localIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(localIntent);
        }
        System.out.println("CheAuto = " + car);

        return car;
    }

}
