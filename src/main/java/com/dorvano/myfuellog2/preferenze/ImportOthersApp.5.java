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
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Imports a CSV export divided into "##" sections: Vehicle, Log, CostCategories and Costs. Each
 * section header is followed by a row of column names.
 */
public class ImportOthersApp {

    private static SharedPreferences variePreferenze;
    private File          flusso;

    /**
     * Reads the file and returns the vehicle name without writing when salvaSuDb is false. With
     * salvaSuDb true it saves the vehicle, fill-ups and costs. An IOException is only logged, and
     * whatever was read so far is kept.
     */
    public String leggiFileFuelio(File flusso, boolean salvaSuDb) {

        this.flusso = flusso;

        String nomeDaRitornare = "";
        String ultimo_id = "";

        try {

            // Fields are separated by commas and quoted with double quotes.
            CSVReader reader = new CSVReader(new FileReader(this.flusso), ',', '"', true);
            String[] riga;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String stringaFuelup = "";

            SqlMezzo sqlMezzo = new SqlMezzo();

            int blocco = 0;

            // A single Calendar is reused to turn every parsed date into milliseconds.
            Calendar richiediData = Calendar.getInstance();

            // Dopo ogni intestazione "##" la riga successiva (nomi delle colonne) va saltata
            boolean procedImport = true;

            // Maps a category id to an icon base name. It is filled by the CostCategories rows and
            // read by the Costs rows.
            HashMap<String, String> iconeMan = new HashMap<>(20);

            // In preview mode (salvaSuDb false) reading stops as soon as a vehicle row has set a
            // non-empty name, so later sections are not reached. When saving, the whole file is
            // read.
            while (((riga = reader.readNext()) != null) && (nomeDaRitornare.equals("") || salvaSuDb)) {

                // Empty rows are skipped before column 0 is read.
                if (riga.length < 1) { continue; }

                if (procedImport) {

                    if (riga[0].equals("## Vehicle")) {
                        blocco = 1;
                        procedImport = false;
                        continue;
                    }
                    if (riga[0].equals("## Log")) {
                        blocco = 2;
                        procedImport = false;
                        continue;
                    }
                    if (riga[0].equals("## CostCategories")) {
                        blocco = 3;
                        procedImport = false;
                        continue;
                    }
                    if (riga[0].equals("## Costs")) {
                        blocco = 4;
                        procedImport = false;
                        continue;
                    }

                    // Any other "##" section sets blocco to 0, so its rows match no branch and are
                    // ignored. Its column-name row is still skipped.
                    if (riga[0].startsWith("##")) { blocco = 0; procedImport = false; continue; }

                    if (blocco == 1) {

                        DbMezzo dbMezzo = new DbMezzo();

                        // When the second column is the literal "description", the name is only
                        // the first column. Otherwise both are joined and trimmed.
                        if (riga[1].equalsIgnoreCase("description")) {
                            dbMezzo.setNome(riga[0]);
                        } else {
                            dbMezzo.setNome((riga[0] + " " + riga[1]).trim());
                        }

                        try {
                            dbMezzo.setUnitaDistanza(Integer.parseInt(riga[2]));
                        } catch (NumberFormatException nfe) {
                            dbMezzo.setUnitaDistanza(1);
                        }
                        try {
                            dbMezzo.setUm1(Integer.parseInt(riga[3]));
                        } catch (NumberFormatException nfe) {
                            dbMezzo.setUm1(1);
                        }
                        try {
                            dbMezzo.setUnitaConsumo(Integer.parseInt(riga[4]));
                        } catch (NumberFormatException nfe) {
                            dbMezzo.setUnitaConsumo(1);
                        }

                        // A consumption unit of 7 becomes 0, and any other value above 1 becomes
                        // 1. The result is always 0 or 1.
                        if (dbMezzo.getUnitaConsumo() > 1) {
                            if (dbMezzo.getUnitaConsumo() == 7) {
                                dbMezzo.setUnitaConsumo(0);
                            } else {
                                dbMezzo.setUnitaConsumo(1);
                            }
                        }
                        if (dbMezzo.getUnitaConsumo() < 0) {
                            dbMezzo.setUnitaConsumo(0);
                        }
                        if (dbMezzo.getUnitaDistanza() < 0) {
                            dbMezzo.setUnitaDistanza(0);
                        }
                        if (dbMezzo.getUm1() < 0) {
                            dbMezzo.setUm1(0);
                        }
                        if (dbMezzo.getUm2() < 0) {
                            dbMezzo.setUm2(0);
                        }
                        if (dbMezzo.getAlimentazione1() < 0) {
                            dbMezzo.setAlimentazione1(0);
                        }
                        if (dbMezzo.getAlimentazione2() < 0) {
                            dbMezzo.setAlimentazione2(0);
                        }
                        // Controllo che l'indice per prendere l'unità di misura volumi non sia superata
                        if (dbMezzo.getUnitaConsumo() > 1) {
                            dbMezzo.setUnitaConsumo(0);
                        }
                        // The unit and fuel indexes are reset to 0 when they exceed the size of
                        // the matching resource array.
                        if (dbMezzo.getUm1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_unit_abbrev).length) {
                            dbMezzo.setUm1(0);
                        }
                        if (dbMezzo.getUm2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_unit_abbrev).length) {
                            dbMezzo.setUm2(0);
                        }
                        if (dbMezzo.getUnitaDistanza() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.distance_unit_abbrev).length) {
                            dbMezzo.setUnitaDistanza(0);
                        }
                        if (dbMezzo.getAlimentazione1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length) {
                            dbMezzo.setAlimentazione1(0);
                        }
                        if (dbMezzo.getAlimentazione2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length) {
                            dbMezzo.setAlimentazione2(0);
                        }

                        // Pronto ora aggiungere in tabella

                        // Formato data usato dalle righe successive
                        stringaFuelup = riga[5];
                        String stringaFuelTypes = riga[6];
                        String stringaAtoN = riga[7];
                        dbMezzo.setTarga(riga[8]);
                        dbMezzo.setMarcaVeicolo(controllaMarca(riga[9]));
                        String stringaCertina = riga[10];
                        String stringaAnno = riga[11];
                        // An empty year is stored as 0.
                        if (stringaAnno.equals("")) dbMezzo.setAnno(0);
                        else dbMezzo.setAnno(Integer.parseInt(stringaAnno));

                        // An unparsable slot count leaves the default of 1. Only a value above 1
                        // sets a second fuel.
                        int fuelSlot = 1;
                        try {
                            fuelSlot = Integer.parseInt(riga[12]);
                        } catch (NumberFormatException nfe) {
                            // OK
                        }

                        int fuelTypes = 0;
                        try {
                            fuelTypes = Integer.parseInt(riga[13]);
                        } catch (NumberFormatException nfe) {
                            // OK
                        }

                        if (fuelTypes == 0) dbMezzo.setAlimentazione1(0);
                        else dbMezzo.setAlimentazione1(Integer.parseInt(riga[13]) % 10);

                        if (dbMezzo.getAlimentazione1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length) {
                            dbMezzo.setAlimentazione1(0);
                        }
                        if (fuelSlot > 1) {
                            if (riga[14] != null && !riga[14].equals("")) {
                                // Codes above 99 keep their last digit, for example 123 gives 3. A
                                // smaller code, or an empty one, falls back to 1.
                                if (Integer.parseInt(riga[14]) > 99) {
                                    dbMezzo.setAlimentazione2(Integer.parseInt(riga[14]) % 10);
                                } else {
                                    dbMezzo.setAlimentazione2(1);
                                }
                            } else {
                                dbMezzo.setAlimentazione2(1);
                            }
                            // A second fuel past the last index of fuel_types is replaced by 2.
                            if (dbMezzo.getAlimentazione2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length - 1) {
                                dbMezzo.setAlimentazione2(2);
                            }
                        }
                        // Tipo veicolo è sempre auto
                        dbMezzo.setTipo("Auto");
                        // Veicolo importato attivo
                        dbMezzo.setAttivo(1);

                        nomeDaRitornare = dbMezzo.getNome();

                        if (salvaSuDb) {
                            ultimo_id = sqlMezzo.registraMezzo(dbMezzo);
                        }

                    }

                    if (blocco == 2 ) {

                        // Log dates are parsed with the pattern taken from column 5 of the vehicle
                        // row, so the Vehicle section must come before the Log. Later Costs rows
                        // reuse this same formatter. If no Log row was read, Costs rows still use
                        // "yyyy-MM-dd".
                        sdf = new SimpleDateFormat(stringaFuelup);
                        SqlRif sqlRif = new SqlRif();
                        DbRif dbRif = new DbRif();

                        // Every fill-up is attached to the vehicle saved most recently. When
                        // nothing has been saved, ultimo_id is still "".
                        dbRif.setMezzoId(ultimo_id);

                        Date data = new Date();

                        dbRif.setMarca("");
                        dbRif.setIndirizzoStation("");

                        // carico date

                        try {
                            // A date that does not match the vehicle's pattern drops the whole
                            // fill-up row.
                            data = sdf.parse(riga[0]);
                            richiediData.setTime(data);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        dbRif.setDataRif(richiediData.getTimeInMillis());
                        // The odometer is rounded to the nearest integer, so 12345.6 is stored as
                        // 12346.
                        dbRif.setOdo((int) Math.round(Double.parseDouble(riga[1])));
                        try {
                            dbRif.setQuantita(Double.parseDouble(riga[2]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // A "0" in column 3 is stored as a partial fill-up. Any other value is
                        // stored as a full one.
                        if (riga[3].equals("0")) { dbRif.setParziale(1); }
                        else { dbRif.setParziale(0); }

                        // An empty price is stored as 0. A price that cannot be parsed drops the
                        // row.
                        if (riga[4].equals("")) { dbRif.setPrezzo(0); }
                        else {
                            try {
                                dbRif.setPrezzo(Double.parseDouble(riga[4]));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // An unparsable latitude or longitude only logs the error, and the row is
                        // still saved.
                        if (riga[6].equals("")) { dbRif.setLatitudine(0); }
                        else {
                            try {
                                dbRif.setLatitudine(Double.parseDouble(riga[6]));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (riga[7].equals("")) { dbRif.setLongitudine(0); }
                        else {
                            try {
                                dbRif.setLongitudine(Double.parseDouble(riga[7]));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        dbRif.setIndirizzoStation(riga[8]);
                        dbRif.setNote(riga[9]);
                        // Type 2 is set only for the exact text "2". Everything else becomes 1.
                        if (riga[11].equals("2")) {
                            dbRif.setTipoRif(2);
                        } else {
                            dbRif.setTipoRif(1);
                        }
                        dbRif.setIcona("");

                        sqlRif.registraRifornimento(dbRif);
                    }
                    // Cost categories are only collected into iconeMan, keyed by their id. They
                    // must come before the Costs section, otherwise every cost gets altro.png.
                    if (blocco == 3) {
                        // Cerco stringa da integrare per ID corrente
                        String idIcona = riga[0];
                        String descrizione = riga[1];

                        String percIcona;
                        if (idIcona.equals("1")) {
                            percIcona = "tagliando";
                        }
                        else if (idIcona.equals("2")) {
                            percIcona = "altro";
                        }
                        else if (idIcona.equals("3")) {
                            percIcona = "money";
                        }
                        else if (idIcona.equals("4")) {
                            percIcona = "revisione";
                        }
                        else if (idIcona.equals("5")) {
                            percIcona = "parcheggio";
                        }
                        else if (idIcona.equals("6")) {
                            percIcona = "lavaggio";
                        }
                        else if (idIcona.equals("7")) {
                            percIcona = "autostrada";
                        }
                        else if (idIcona.equals("8")) {
                            percIcona = "multa";
                        }
                        else if (idIcona.equals("9")) {
                            percIcona = "prestazioni";
                        }
                        else if (idIcona.equals("31")) {
                            percIcona = "assicurazione";
                        }
                        else if (idIcona.equals("32")) {
                            percIcona = "tasse";
                        }
                        else percIcona = "altro";

                        iconeMan.put(idIcona, percIcona);
                    }
                    if (blocco ==4) {

                        SqlManutenzione sqlManutenzione = new SqlManutenzione();
                        DbManutenzione dbManutenzione = new DbManutenzione();

                        dbManutenzione.setMezzoId(ultimo_id);

                        Date data = new Date();
                        Date data2 = new Date();

                        try {
                            // Unlike Log rows, the cost date is in column 1, and an unparsable
                            // date drops the row.
                            data2 = sdf.parse(riga[1]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        richiediData.setTime(data2);
                        dbManutenzione.setDataManutenzione(richiediData.getTimeInMillis());

                        dbManutenzione.setOdo(Integer.parseInt(riga[2]));

                        // Trimming removes the extra space when column 4 is empty.
                        String intervento = (riga[0] + " " + riga[4]).trim();
                        dbManutenzione.setNote(intervento);

                        try {
                            dbManutenzione.setPrezzo(Double.parseDouble(riga[5]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }

                        // Pronto a scrivere

                        String idIcona = riga[3];
                        // Unknown category ids fall back to the "altro" icon.
                        if (iconeMan.containsKey((idIcona))) {
                            dbManutenzione.setIcona(iconeMan.get(idIcona) + ".png");
                        } else {
                            dbManutenzione.setIcona("altro.png");
                        }

                        dbManutenzione.setIntervento(riga[0]);

                        // Next-due fields are read only when column 8 is exactly "0".
                        if (riga[8].equals("0")) {
                            int kmProssimo = Integer.parseInt(riga[9]);
                            // A next date of "2011-01-01" is treated as no next date, and nothing
                            // is set for it.
                            if (!riga[10].equals("2011-01-01")) {
                                data = new Date();
                                try {
                                    // Leggo data intervento successivo
                                    data = sdf.parse(riga[10]);
                                    richiediData.setTime(data);
                                    dbManutenzione.setProssimoData(richiediData.getTimeInMillis());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A reminder is recorded only when the next-due distance is above zero
                            // or a next-due date was set above.
                            if (kmProssimo > 0 || dbManutenzione.getProssimoData() != null) {
                                dbManutenzione.setProssimoKM(kmProssimo);
                                dbManutenzione.setToDo(10);
                            }
                        }

                        dbManutenzione.setIndirizzo("");
                        dbManutenzione.setOfficina("");
                        dbManutenzione.setQuantita(1);

                        sqlManutenzione.registraManutenzione(dbManutenzione, true);
                    }

                }
                else {
                    // This is the other half of the header handling. The row right after any "##"
                    // header is dropped without being read, and the flag is then reset so the
                    // following rows are imported.
                    procedImport = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // After a save, the vehicle's odometer is updated and listeners are told to reload
        // vehicles and reminders. This happens only if a vehicle was actually registered.
        if (salvaSuDb) {
            // Import eseguito: aggiorno l'odometro del mezzo importato

            if (!ultimo_id.equals("")) {
                new SqlMezzo().aggiornaOdoDaImport(ultimo_id);

                // Comunico di aggiornare mezzi e promemoria
                Intent i = new Intent();
                i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);

                Intent i2 = new Intent();
                i2.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                i2.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i2);

                variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());

                // An empty return means the import was saved. The vehicle name is returned only in
                // preview mode or when no vehicle was saved.
                return "";
            }
        }

        return nomeDaRitornare;

    }

}
