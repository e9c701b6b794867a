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
import com.dorvano.myfuellog2.util.Constants;
import com.opencsv.CSVReader;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportOthersApp {

    private static SharedPreferences variePreferenze;

    private int unitaMisura;
    private File flusso;

    private HashMap<String, String> hmServizi;

    /**
     * Reads an exported CSV section by section. With saveFile false it only builds and returns the
     * last vehicle row, saving nothing. With saveFile true it registers mezzo and imports fuel and
     * maintenance rows under its id, and the return value stays null.
     */
    public DbMezzo  leggiFileRoadTrip(File fileFlusso, boolean saveFile, DbMezzo mezzo) {
        String idMezzoNuovo = "";
        caricaHmServizi();
        flusso = fileFlusso;
        DbMezzo mezzoRitorno = null;
        String lineaCsv = "";
        try {
            // This first read is used only to choose the field separator; the full parse reopens
            // the file.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(fileFlusso));
            lineaCsv = bufferedReader.readLine();
            System.out.println(lineaCsv);
        } catch (
                IOException ex) {
            ex.printStackTrace();
        }
        char separaCampo =',';
        // Only a first line starting with ROAD can change the separator. Each quoted token of two
        // or more characters sets it to its first character, and the last such token wins. The
        // quoted token ";x" gives ';'. Otherwise the comma stays.
        if(lineaCsv != null && lineaCsv.startsWith("ROAD")){
            Pattern columnRegexPattern = Pattern.compile("\"([^\"]*)\"");
            Matcher m2 = columnRegexPattern.matcher(lineaCsv);
            while (m2.find())
            {
                String colonnella=m2.group(1);
                System.out.println(colonnella);
                if(colonnella.length() >1){
                    separaCampo=colonnella.charAt(0);
                    char chiudiCampo=colonnella.charAt(1);
                }
            }
        }
        try {
            boolean continuaCiclo = true;
            CSVReader reader = new CSVReader(new FileReader(flusso),separaCampo,'"',false);
            int tipoRecord = 0;
            // Fuel dates try the date-and-time pattern first, then the date only. If both fail,
            // the record keeps the current time. Single-digit months and days are accepted.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm");
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-M-d");
            String[] nextLine;
            SqlMezzo sqlMezzo = new SqlMezzo();
            Calendar calendar = Calendar.getInstance();
            boolean daSaltare = false;
            mezzoRitorno = null;
            HashMap<String, List<String>> hmTipi = new HashMap<>(20);
            System.out.println("Il mezzo1 = " + mezzo);
            // The vehicle is registered before any row is read, so every fuel and maintenance
            // record gets its id. If mezzo is null, the id stays empty and the final refresh is
            // skipped.
            if (saveFile && mezzo != null) {
                idMezzoNuovo = sqlMezzo.registraMezzo(mezzo);
                System.out.println("Il mezzo = " + idMezzoNuovo);
                unitaMisura = mezzo.getUm1();
            }
            // The loop ends only when readNext returns null, at end of file.
            while(continuaCiclo) {
                nextLine = reader.readNext();
                if (nextLine != null) {
                    if (nextLine.length < 1)
                        continue;
                    //salta la riga successiva al titolo di sezione
                    if (daSaltare) {
                        daSaltare = false;
                        continue;
                    }
                    System.out.println("letto " + nextLine[0] +" "+nextLine.length);
                    // Section titles come in several languages. tipoRecord is 1 for vehicles, 2
                    // for fuel, 4 for maintenance and 0 for sections whose rows are ignored.
                    if (nextLine[0].equals("Automobil")|| nextLine[0].equals("VEHICLE")|| nextLine[0].equals("AUTO") || nextLine[0].equals("AUTOMOBILE")|| nextLine[0].equals("VOERTUIG")|| nextLine[0].equals("Vehículo")){
                        tipoRecord = 1;
                        daSaltare = true;
                        continue;
                    }
                    if (nextLine[0].equals("FUEL RECORDS") || nextLine[0].equals("Kraftstoff") || nextLine[0].equals("CARBURANTE") || nextLine[0].equals("RECORDS DE CARBURANT") || nextLine[0].equals("TANKBEURTEN") || nextLine[0].equals("COMBUSTIBLE")) {
                        tipoRecord = 2;
                        daSaltare = true;
                        continue;
                    }
                    if (nextLine[0].equals("MAINTENANCE RECORDS") || nextLine[0].equals("Wartung") || nextLine[0].equals("MANUTENZIONE") || nextLine[0].equals("DOSSIERS DE MAINTENANCE") || nextLine[0].equals("ONDERHOUD") || nextLine[0].equals("MANTENIMIENTO")) {
                        tipoRecord = 4;
                        daSaltare = true;
                        continue;
                    }
                    //sezioni non importate: le righe seguenti vengono ignorate
                    if (nextLine[0].equals("TIRE LOG") || nextLine[0].equals("Reifen") || nextLine[0].equals("PNEUMATICI") || nextLine[0].equals("PNEUS") || nextLine[0].equals("BANDEN") || nextLine[0].equals("Neumáticos")|| nextLine[0].equals("ROAD TRIPS")|| nextLine[0].equals("Touren")|| nextLine[0].equals("VIAGGI SU STRADA")|| nextLine[0].equals("Viajes por carretera")) {
                        tipoRecord = 0;
                        daSaltare = true;
                        continue;
                    }
                    if (tipoRecord == 1) {
                        if (nextLine.length < 10)
                            continue;
                        DbMezzo m = new DbMezzo();
                        m.setNome(nextLine[0].trim());
                        m.setMarcaVeicolo("auto.png");
                        System.out.println("Questo nome mezzo " + m.getNome());
                        if (nextLine[1].contains("km")) {
                            m.setUnitaDistanza(0);
                            m.setUm1(1);
                        } else {
                            m.setUnitaDistanza(1);
                            m.setUm1(2);
                        }
                        if(nextLine[2].trim().contains("/100"))
                            m.setUnitaConsumo(0);
                        else
                            m.setUnitaConsumo(1);
                        System.out.println("Eccolo per il mezzo " + m.getNome());
                        // Column 5 sets the final um1, replacing the values chosen from the
                        // distance unit. It also sets unitaMisura, which drives the conversion of
                        // later fuel quantities.
                        if (nextLine[5].trim().contains("L")) {
                            m.setUm1(0);
                        } else if (nextLine[5].trim().toLowerCase().contains("gal")) {
                            m.setUm1(1);
                        } else
                            m.setUm1(0);
                        unitaMisura=m.getUm1();
                        // Resets any unit or fuel-type index greater than the size of its resource
                        // array to 0.
                        if (m.getUm1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_unit_abbrev).length)
                            m.setUm1(0);
                        if (m.getUm2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_unit_abbrev).length)
                            m.setUm2(0);
                        if (m.getUnitaDistanza() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.distance_unit_abbrev).length)
                            m.setUnitaDistanza(0);
                        if (m.getAlimentazione1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)
                            m.setAlimentazione1(0);
                        if (m.getAlimentazione2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)
                            m.setAlimentazione2(0);
                        m.setNote(nextLine[3]);
                        m.setTipo("Auto");
                        m.setAttivo(1);
                        String nomeMezzo = m.getNome();
                        System.out.println("Quindi nome mezzo " + nomeMezzo);
                        // In preview mode each vehicle row replaces the returned vehicle, so the
                        // last one wins. The json line is printed only.
                        if (!saveFile) {
                            new SqlMezzo();
                            System.out.println("json = " + sqlMezzo.codificaJson(m));
                            mezzoRitorno = m;
                            continue;
                        }
                    }
                    if (tipoRecord == 2) {
                        System.out.println("Questa lunghezza "+ nextLine.length);
                        if (nextLine.length < 10)
                            continue;

                        SqlRif sqlRif = new SqlRif();
                        DbRif rifornimento = new DbRif();
                        rifornimento.setMezzoId(idMezzoNuovo);
                        rifornimento.setMarca("");
                        rifornimento.setIndirizzoStation("");
                        //Data
                        Date d = new Date();
                        try {
                            d = sdf.parse(nextLine[2]);
                        } catch (ParseException ex) {
                            try {
                                d = sd.parse(nextLine[2]);
                            } catch (ParseException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        calendar.setTime(d);
                        rifornimento.setDataRif(calendar.getTimeInMillis());
                        try {
                            // A row whose odometer is not an integer, or whose quantity is not a
                            // number, is dropped. A decimal comma is read as a dot, so "12,5"
                            // gives 12.5.
                            rifornimento.setOdo(Integer.parseInt(nextLine[0]));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        try {
                            rifornimento.setQuantita(Double.parseDouble(nextLine[3].replace(',', '.')));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        // Quantities are stored in the vehicle's fuel unit, with 3.7854117 litres
                        // per US gallon. A value with an uppercase L read while unitaMisura is not
                        // 0 is divided: 37.854117 becomes 10. Otherwise, when unitaMisura is not
                        // 1, it is multiplied: 10 becomes 37.854117.
                        if(nextLine[4].trim().contains("L")) {
                            if (unitaMisura != 0) {
                                double quantita=rifornimento.getQuantita();
                                rifornimento.setQuantita(quantita/3.7854117);
                            }
                        }
                        else {
                            if (unitaMisura != 1) {
                                double quantita=rifornimento.getQuantita();
                                rifornimento.setQuantita(quantita*3.7854117);
                            }

                        }
                        //parziale
                        if(nextLine[7].equals("0")||nextLine[7].equalsIgnoreCase("partial"))
                            rifornimento.setParziale(1);
                        else
                            rifornimento.setParziale(0);
                        double tot = 0;
                        if(nextLine[6].equals("")){
                            rifornimento.setPrezzo(0);
                        }else {
                            try {
                                tot = Double.parseDouble(nextLine[6].replace(',', '.'));
                                rifornimento.setPrezzo(tot);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                continue;
                            }
                        }
                        // A non-empty column 18 divides the total price: 60 with 1.2 gives 50. An
                        // unparseable value falls back to 1, leaving the price unchanged.
                        if(!nextLine[18].trim().equals("")) {
                            double percentuale;
                            try {
                                percentuale = Double.parseDouble(nextLine[18].replace(',', '.'));

                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                percentuale = 1;
                            }
                            rifornimento.setPrezzo(rifornimento.getPrezzo()/percentuale);
                        }

                        //Latitudine

                        if (nextLine[19].equals(""))
                            rifornimento.setLatitudine(0);
                        else try {
                            rifornimento.setLatitudine(Double.parseDouble(nextLine[19].replace(',', '.')));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        //Longitudine
                        if (nextLine[20].equals(""))
                            rifornimento.setLongitudine(0);
                        else try {
                            rifornimento.setLongitudine(Double.parseDouble(nextLine[20].replace(',', '.')));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }


                        rifornimento.setIndirizzoStation(nextLine[11]);
                        rifornimento.setNote(nextLine[9]);
                        // Column 11 also supplies the station address. Record type 2 is set only
                        // when it is exactly "2", otherwise type 1.
                        if (nextLine[11].equals("2")) {
                            rifornimento.setTipoRif(2);
                        } else {
                            rifornimento.setTipoRif(1);

                        }
                        rifornimento.setIcona("");
                        sqlRif.registraRifornimento(rifornimento);

                    }
                    if (tipoRecord == 4) {
                        if (nextLine.length < 10)
                            continue;
                        SqlManutenzione sqlManutenzione = new SqlManutenzione();
                        DbManutenzione manutenzione = new DbManutenzione();
                        manutenzione.setMezzoId(idMezzoNuovo);
                        Date d = new Date();
                        try {
                            // Maintenance dates have no date-only fallback. A row without a time
                            // is skipped.
                            d = sdf.parse(nextLine[1]);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        calendar.setTime(d);
                        manutenzione.setDataManutenzione(calendar.getTimeInMillis());
                        // Unlike fuel rows, a bad odometer or price does not drop the maintenance
                        // row; the field keeps its previous value.
                        try {
                            manutenzione.setOdo(Integer.parseInt(nextLine[2]));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        manutenzione.setNote((nextLine[0] + " " + nextLine[4]).trim());
                        try {
                            manutenzione.setPrezzo(Double.parseDouble(nextLine[3].replace(',', '.')));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        if(!nextLine[14].trim().equals("")){
                            double fattore;
                            try{
                                fattore=Double.parseDouble(nextLine[14].replace(',','.'));
                            }catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                fattore=1;
                            }
                            // Same divisor rule as for fuel prices, taken from column 14.
                            manutenzione.setPrezzo(manutenzione.getPrezzo()/fattore);
                        }

                        String testoServizio = nextLine[0];
                        // Matching is on the lowercased service name. Unknown services get
                        // "altro.png".
                        if(hmServizi.containsKey(testoServizio.toLowerCase())){
                            manutenzione.setIcona(hmServizi.get(testoServizio.toLowerCase()));
                        }else{
                            manutenzione.setIcona("altro.png");
                        }
                        manutenzione.setIntervento(nextLine[0]);
                        String nota = nextLine[8];
                        manutenzione.setIndirizzo(nextLine[5]);
                        manutenzione.setOfficina("");
                        manutenzione.setQuantita(1);
                        sqlManutenzione.registraManutenzione(manutenzione, true);
                    }
                } else {
                    continuaCiclo = false;

                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Runs only after a vehicle was registered. The odometer is recomputed from the imported
        // rows before the vehicle and reminder lists are told to refresh.
        if (saveFile && !idMezzoNuovo.equals("")) {
            SqlMezzo sqlMezzo = new SqlMezzo();
            sqlMezzo.aggiornaOdoDaImport(idMezzoNuovo);
            Intent mezzoIntent = new Intent();
            mezzoIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            mezzoIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(mezzoIntent);
            Intent promemoriaIntent = new Intent();
            promemoriaIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            promemoriaIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(promemoriaIntent);
            ImportOthersApp.variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());

        }
        return mezzoRitorno;
    }

    /**
     * Returns the trimmed, lowercased name plus ".png" only when it appears in Constants.MARCHE,
     * otherwise "auto.png". "Fiat " gives "fiat.png" if listed.
     */
    private String controllaMarca(String s) {
        String icona ="auto.png";
        String codifica=s.toLowerCase().trim()+".png";
        for(String marca: Constants.MARCHE){
            if(marca.equals(codifica)){
                icona = codifica;
                break;
            }
        }

        return icona;
    }

    /**
     * Returns the parsed date only when formatting it back gives exactly the input, so rolled-over
     * or padded values count as invalid. With "yyyy-MM-dd", "2020-1-5" parses but formats as
     * "2020-01-05", so null is returned. Unparseable text also gives null.
     */
    private static Date isValidFormat(String format, String value) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.parse(value);
            if (!value.equals(sdf.format(date))) {
                date = null;
            }
        } catch (ParseException ex) {
        }
        return date;
    }
}
