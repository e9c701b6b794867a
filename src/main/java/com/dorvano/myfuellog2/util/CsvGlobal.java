/*
 * Exports every vehicle's data from the local database into one UTF-8 CSV file in the app's
 * external files folder, then hands that file to a send intent. preparaCSV writes five sections in
 * a fixed order: vehicles, fuel, expenses, trips and diary. Each section opens with a marker row
 * whose first cell is "___" plus a localized title, followed by a header row and then the data
 * rows. The vehicles pass runs first because it fills two maps, keyed by vehicle tab id, that the
 * later passes use for the vehicle number and name. ordinaDiari sorts one vehicle's diary entries
 * by time before they are written.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Diario;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds no fields: all working state lives in locals of preparaCSV.
 */
public class CsvGlobal {


    /**
     * Builds global.csv and then tries to start a send intent for it. When the folder is not
     * writable, or an IOException occurs while writing, it shows a short toast and returns without
     * sharing anything. Runtime exceptions other than those caught around single cells are not
     * handled by the outer catch.
     */
    public void preparaCSV(Context context) {
        // Date plus time in the locale's short style, used for fuel, expense, trip and diary
        // timestamps.
        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // Date only, used for a vehicle's purchase and sale dates.
        DateFormat df2 = DateFormat.getDateInstance(
                DateFormat.SHORT, Locale.getDefault());
        DecimalFormat dr = (DecimalFormat)
                DecimalFormat.getInstance(Locale.getDefault());
        //formatto il numero con la virgola
        dr.setMaximumFractionDigits(4);
        // Format for money and quantities with exactly two decimals and the locale's separators,
        // e.g. 12.5 becomes 12.50, or 12,50 under a comma locale.
        DecimalFormat df1 = (DecimalFormat)
                DecimalFormat.getInstance(Locale.getDefault());
        //formatto il numero con la virgola
        df1.setMaximumFractionDigits(2);
        df1.setMinimumFractionDigits(2);
        //
        DecimalFormat dr2 = (DecimalFormat)
                DecimalFormat.getInstance(Locale.getDefault());

        java.text.DateFormat sdf = android.text.format.DateFormat.getMediumDateFormat(DBAdapter.getInstance().getContext());

        // Every section iterates this list, so its order sets the numbers in the # column and the
        // grouping of rows in each later section.
        ArrayList<DbMezzo> listaMezzi = new SqlMezzo().getAllMezzi(false, true);

        // Read once per vehicle below to choose the label for the consumption method.
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
        String distanceUnit = context.getResources().getString(R.string.distance);

        // The export goes into the CSV subfolder of the app-specific external folder. Opening the
        // stream without append replaces any earlier global.csv.
        File filedir = context.getExternalFilesDir(null);
        File appdir = new File(filedir.getAbsolutePath() + "/CSV");
        String path = filedir.getAbsolutePath() + "/CSV/global.csv";

        FileOutputStream f = null;
        try {
            // If the folder cannot be written, the else branch shows a toast and returns before
            // any file is opened.
            if (filedir.canWrite()) {
                // Creates the CSV subfolder when needed. The result is not checked, so a failure
                // shows up as an IOException when the stream below is opened.
                appdir.mkdirs();

                f = new FileOutputStream(path);
                // UTF-8 keeps localized labels and non-ASCII names intact. The CSVWriter wraps
                // this writer, so closing it at the end also closes the file stream.
                OutputStreamWriter osw = new OutputStreamWriter(f, "UTF-8");
                CSVWriter writer = new CSVWriter(osw);

                // mezzicod maps a vehicle tab id to its 1-based number in this export, and mezziag
                // maps it to the vehicle object. The fuel and expense passes skip any record whose
                // vehicle id is not a key here.
                HashMap<String, Integer> mezzicod = new HashMap<>(10);
                HashMap<String, DbMezzo> mezziag = new HashMap<>(10);
                int cnt = 0;

                // One 25-cell buffer is reused for every row of a section, so each row must set
                // every column it uses. A cell a row leaves unset keeps the previous row's value,
                // and cells never set stay null.
                String[] intestazione = new String[25];
                // Marker row: only the first cell is set at this point and the others are still
                // null.
                intestazione[0] = "___" + context.getResources().getString(R.string.vehicles);
                writer.writeNext(intestazione);
                intestazione[0] = "#";
                intestazione[1] = context.getResources().getString(R.string.vehicle);
                intestazione[2] = context.getResources().getString(R.string.brand);
                intestazione[3] = context.getResources().getString(R.string.year);
                intestazione[4] = context.getResources().getString(R.string.type);
                intestazione[5] = context.getResources().getString(R.string.Targa);
                intestazione[6] = context.getResources().getString(R.string.date_purchase);
                intestazione[7] = context.getResources().getString(R.string.date_sell);
                intestazione[8] = context.getResources().getString(R.string.prezzo_acquisto);
                intestazione[9] = context.getResources().getString(R.string.valore_attuale);
                intestazione[10] = context.getResources().getString(R.string.odo);
                intestazione[11] = context.getResources().getString(R.string.Alimentazione);
                intestazione[12] = context.getResources().getString(R.string.UM);
                intestazione[13] = context.getResources().getString(R.string.bifuel);
                intestazione[14] = context.getResources().getString(R.string.Alimentazione);
                intestazione[15] = context.getResources().getString(R.string.UM);
                intestazione[16] = context.getResources().getString(R.string.distance_unit);
                intestazione[17] = context.getResources().getString(R.string.Consumo);
                intestazione[18] = context.getResources().getString(R.string.comsumption_method);
                intestazione[19] = context.getResources().getString(R.string.vehicle_model);
                intestazione[20] = context.getResources().getString(R.string.vin_number);
                intestazione[21] = context.getResources().getString(R.string.assicurazione_png);
                intestazione[22] = context.getResources().getString(R.string.active);

                // Header row for the 23 vehicle columns, indexes 0 to 22.
                writer.writeNext(intestazione);

                for (DbMezzo mezzo : listaMezzi) {
                    // Numbering starts at 1: the first vehicle gets 1 and is stored under its tab
                    // id in both maps.
                    cnt++;
                    mezzicod.put(mezzo.getTabId(), cnt);
                    mezziag.put(mezzo.getTabId(), mezzo);
                    intestazione[0] = "" + cnt;
                    intestazione[1] = mezzo.getNome();
                    intestazione[2] = TabAdapter.getStringResourceByName(mezzo.getMarcaVeicolo());
                    intestazione[3] = "" + mezzo.getAnno();
                    intestazione[4] = mezzo.getTipo();
                    intestazione[5] = mezzo.getTarga();
                    // Dates and money values of zero or less are written as empty cells instead of
                    // being formatted.
                    if (mezzo.getDataAcquisto() > 0)
                        intestazione[6] = df2.format(mezzo.getDataAcquisto());
                    else
                        intestazione[6] = "";
                    if (mezzo.getDataVendita() > 0)
                        intestazione[7] = df2.format(mezzo.getDataVendita());
                    else
                        intestazione[7] = "";

                    if (mezzo.getValore() > 0)
                        intestazione[8] = df1.format(mezzo.getValore());
                    else
                        intestazione[8] = "";

                    if (mezzo.getValoreAttuale() > 0)
                        intestazione[9] = df1.format(mezzo.getValoreAttuale());
                    else
                        intestazione[9] = "";

                    intestazione[10] = ""+mezzo.getOdoAttuale();

                    // Fuel type and unit are indexes into string arrays. An index outside the
                    // array, or any other failure, writes ERROR and the export goes on.
                    try {
                        intestazione[11] = context.getResources().getStringArray(R.array.fuel_types)[mezzo.getAlimentazione1()];
                    } catch (Exception exc) {
                        intestazione[11] = "ERROR";
                    }
                    try {
                        intestazione[12] = context.getResources().getStringArray(R.array.fuel_unit)[mezzo.getUm1()];
                    } catch (Exception exc) {
                        intestazione[12] = "ERROR";
                    }
                    // A second fuel index above zero marks the vehicle as bi-fuel. Otherwise
                    // columns 13 to 15 become no, empty and empty, which also clears values left
                    // in the buffer by an earlier bi-fuel vehicle.
                    if (mezzo.getAlimentazione2()>0){
                        intestazione[13] = context.getResources().getString(R.string.yes);
                        try {
                            intestazione[14] = context.getResources().getStringArray(R.array.fuel_types)[mezzo.getAlimentazione2()];
                        } catch (Exception exc) {
                            intestazione[14] = "ERROR";
                        }
                        try {
                            intestazione[15] = context.getResources().getStringArray(R.array.fuel_unit)[mezzo.getUm2()];
                        } catch (Exception exc) {
                            intestazione[15] = "ERROR";
                        }
                    }else{
                        intestazione[13] = context.getResources().getString(R.string.no);
                        intestazione[14] = "";
                        intestazione[15] = "";
                    }
                    try {
                        intestazione[16] = context.getResources().getStringArray(R.array.distance_unit)[mezzo.getUnitaDistanza()];
                    } catch (Exception exc) {
                        intestazione[16] = "ERROR";
                    }
                    // The efficiency text comes from the shared TabAdapter instance for this
                    // vehicle.
                    intestazione[17] = TabAdapter.getInstance().getStrEfficienza(mezzo);
                    // Per-vehicle preference keyed by calcolo_consumo_ plus the tab id. If it is
                    // absent or false, the full-to-full label is written.
                    if (preferenceManager.getBoolean("calcolo_consumo_" + mezzo.getTabId(), false))
                        intestazione[18] = context.getResources().getString(R.string.reserve_reserve);
                    else
                        intestazione[18] = context.getResources().getString(R.string.full_full);
                    intestazione[19] = mezzo.getModel();
                    intestazione[20] = mezzo.getVin();
                    intestazione[21] = mezzo.getInsuranceId();
                    if (mezzo.getAttivo() > 0)
                        intestazione[22] = context.getResources().getString(R.string.yes);
                    else
                        intestazione[22] = context.getResources().getString(R.string.no);

                    writer.writeNext(intestazione);
                }

                //rifornimenti
                intestazione = new String[25];
                // A fresh buffer stops vehicle values from leaking into the fuel marker row. The
                // same SqlRif instance later supplies the trip and diary records.
                SqlRif rf = new SqlRif();
                intestazione[0] = "___" + context.getResources().getString(R.string.Carburante);
                writer.writeNext(intestazione);
                intestazione[0] = "#";
                intestazione[1] = context.getResources().getString(R.string.vehicle);
                intestazione[2] = context.getResources().getString(R.string.date);
                intestazione[3] = context.getResources().getString(R.string.odo);
                intestazione[4] = context.getResources().getString(R.string.quantita);
                intestazione[5] = context.getResources().getString(R.string.total);
                intestazione[6] = context.getResources().getString(R.string.type);
                intestazione[7] = context.getResources().getString(R.string.parziale);
                intestazione[8] = context.getResources().getString(R.string.gas_station);
                intestazione[9] = context.getResources().getString(R.string.Indirizzo);
                intestazione[10] = context.getResources().getString(R.string.note);
                intestazione[11] = "latitude";
                intestazione[12] = "longitude";
                // The header covers columns 0 to 12, and the data rows fill exactly these.
                writer.writeNext(intestazione);

                //ciclo per ogni mezzo
                for (DbMezzo mezzo : listaMezzi) {
                    //seleziono i dati del rifornimento
                    ArrayList<DbRif> listaRif = rf.getAllRifAll(mezzo.getTabId(), true);
                    // Records are read per vehicle, so rows appear grouped by vehicle in list
                    // order.
                    for (DbRif rx : listaRif) {
                        //ommetto le spese, tutto il resto va riportato
                        if (rx.getTipoRif() > 2) continue;
                        if (!mezzicod.containsKey(rx.getMezzoId())) continue;
                        // The # cell repeats the vehicle's number from the vehicles section, which
                        // links the two tables.
                        intestazione[0] = "" + mezzicod.get(rx.getMezzoId());
                        intestazione[1] = mezziag.get(rx.getMezzoId()).getNome();
                        intestazione[2] = df.format(rx.getDataRif());
                        intestazione[3] = "" + rx.getOdo();
                        intestazione[4] = df1.format(rx.getQuantita());
                        intestazione[5] = df1.format(rx.getPrezzo());
                        try {
                            // A type below 2 takes its name from the vehicle's first fuel index
                            // and type 2 from its second. Indexing errors write ERROR.
                            if (rx.getTipoRif() < 2)
                                intestazione[6] = context.getResources().getStringArray(R.array.fuel_types)[mezziag.get(rx.getMezzoId()).getAlimentazione1()];
                            else
                                intestazione[6] = context.getResources().getStringArray(R.array.fuel_types)[mezziag.get(rx.getMezzoId()).getAlimentazione2()];
                        } catch (Exception exc) {
                            intestazione[6] = "ERROR";
                        }
                        // A partial flag of 0 writes no, and any other value writes yes.
                        if (rx.getParziale() == 0)
                            intestazione[7] = context.getResources().getString(R.string.no);
                        else
                            intestazione[7] = context.getResources().getString(R.string.yes);

                        intestazione[8] = rx.getMarca();
                        // The station address is used when it is present. If it is null or empty,
                        // the record's own address is written.
                        if (rx.getIndirizzoStation() != null && !rx.getIndirizzoStation().equals(""))
                            intestazione[9] = rx.getIndirizzoStation();
                        else
                            intestazione[9] = rx.getIndirizzo();
                        intestazione[10] = rx.getNote();
                        intestazione[11] = dr2.format(rx.getLatitudine());
                        intestazione[12] = dr2.format(rx.getLongitudine());

                        writer.writeNext(intestazione);

                    }
                }

                //spese
                intestazione = new String[25];
                // Fresh buffer and header for the expense section, columns 0 to 9.
                SqlManutenzione ml = new SqlManutenzione();
                intestazione[0] = "___" + context.getResources().getString(R.string.expenses);
                writer.writeNext(intestazione);
                intestazione[0] = "#";
                intestazione[1] = context.getResources().getString(R.string.vehicle);
                intestazione[2] = context.getResources().getString(R.string.date);
                intestazione[3] = context.getResources().getString(R.string.odo);
                intestazione[4] = context.getResources().getString(R.string.expense);
                intestazione[5] = context.getResources().getString(R.string.total);
                intestazione[6] = context.getResources().getString(R.string.workshop) ;
                intestazione[7] = context.getResources().getString(R.string.note);
                intestazione[8] = "latitude";
                intestazione[9] = "longitude";
                writer.writeNext(intestazione);

                //ciclo per ogni mezzo
                for (DbMezzo mezzo : listaMezzi) {
                    // Expense type names for this vehicle, keyed by the icon name without its
                    // extension.
                    SqlTipoSpesa spc = new SqlTipoSpesa();
                    HashMap<String, String> lista = spc.getNomiManutenzioni(mezzo.getTabId());
                    ArrayList<DbManutenzione> spese = ml.getAllManutenzione(mezzo.getTabId(),  true, false, "n", null, 0L , 0L);
                    for (DbManutenzione sp : spese) {
                        if (!mezzicod.containsKey(sp.getMezzoId())) continue;
                        intestazione[0] = "" + mezzicod.get(sp.getMezzoId());
                        intestazione[1] = mezziag.get(sp.getMezzoId()).getNome();
                        // A date of zero or less gives an empty cell.
                        if (sp.getDataManutenzione() > 0)
                            intestazione[2] = df.format(sp.getDataManutenzione());
                        else
                            intestazione[2] = "";
                        intestazione[3] = "" + sp.getOdo();
                        // The expense name is resolved from the icon file name. For abc.png the
                        // key is abc, and if the map has no abc, the bare key itself is written.
                        String ky = sp.getIcona().replace(".png", "");
                        if (lista.containsKey(ky))
                            intestazione[4] = lista.get(ky);
                        else
                            intestazione[4] = ky;
                        // The price uses the two-decimal format, e.g. 8 becomes 8.00.
                        intestazione[5] = df1.format(sp.getPrezzo());
                        intestazione[6] = sp.getOfficina();
                        intestazione[7] = sp.getNote();
                        intestazione[8] = dr2.format(sp.getLatitudine());
                        intestazione[9] = dr2.format(sp.getLongitudine());

                        writer.writeNext(intestazione);

                    }
                }
                //viaggi
                intestazione = new String[25];
                // The header labels columns 0 to 6, with both odometer columns sharing the odo
                // label (start, then end). Data rows also put the start and end addresses in
                // columns 7 and 8.
                intestazione[0] = "___" + context.getResources().getString(R.string.trips);
                writer.writeNext(intestazione);
                intestazione[0] = "#";
                intestazione[1] = context.getResources().getString(R.string.vehicle);
                intestazione[2] = context.getResources().getString(R.string.date);
                intestazione[3] = context.getResources().getString(R.string.trip);
                intestazione[4] = context.getResources().getString(R.string.odo);
                intestazione[5] = context.getResources().getString(R.string.odo);
                intestazione[6] = context.getResources().getString(R.string.distance);
                writer.writeNext(intestazione);

                //ciclo per ogni mezzo
                for (DbMezzo mezzo : listaMezzi) {
                    // Trips are fetched per vehicle, so the number and name come from the loop
                    // vehicle rather than the trip record. Every listed vehicle is already in both
                    // maps.
                    List<Viaggio> viaggi = rf.getAllViaggi(mezzo.getTabId());
                    for (Viaggio via : viaggi) {
                        intestazione[0] = "" + mezzicod.get(mezzo.getTabId());
                        intestazione[1] = mezziag.get(mezzo.getTabId()).getNome();
                        // A null start date gives an empty cell.
                        if (via.getDataStart() != null)
                            intestazione[2] = df.format(via.getDataStart());
                        else
                            intestazione[2] = "";
                        intestazione[3] = "" + via.getNome();
                        intestazione[4] = "" + via.getOdoStart();
                        intestazione[5] = "" + via.getOdoEnd();

                        // Distance in the vehicle's unit. A recorded metre total wins: it is
                        // divided by 1000 for km, and further by 1.609344 when the distance unit
                        // index is 1. For example, 16093.44 m gives 16.09344, or 10.0 with unit 1.
                        // Without a metre total, the odometer span is used when the end exceeds
                        // the start, else 0.
                        double pDistanzaM = 0;
                        if (via.getTotaleDistanzaMetri() > 0) {
                            if (mezzo.getUnitaDistanza() == 1) {
                                pDistanzaM = via.getTotaleDistanzaMetri() / 1000.0 / 1.609344;
                            } else {
                                pDistanzaM = via.getTotaleDistanzaMetri() / 1000.0;
                            }
                        } else {
                            if (via.getOdoEnd() > via.getOdoStart())
                                pDistanzaM = via.getOdoEnd() - via.getOdoStart();
                        }

                        // Plain concatenation gives Java's double text with a dot separator in
                        // every locale, e.g. 10.0, unlike the locale-formatted columns.
                        intestazione[6] = "" + pDistanzaM;
                        intestazione[7] = via.getIndirizzoStart();
                        intestazione[8] = via.getIndirizzoEnd();

                        writer.writeNext(intestazione);

                    }
                }
                //DIARIO

                String[] diario = new String[25];
                // Diary entries for one vehicle are collected here, sorted, then written. The list
                // is cleared at the start of each vehicle.
                List<Diario> diari = new ArrayList<>();
                diario[0] = "___" + context.getResources().getString(R.string.diary);
                writer.writeNext(diario);
                diario[0] = "#";
                diario[1] = context.getResources().getString(R.string.vehicle);
                diario[2] = context.getResources().getString(R.string.date);
                diario[3] = context.getResources().getString(R.string.type);
                diario[4] = context.getResources().getString(R.string.odo);
                diario[5] = context.getResources().getString(R.string.note);
                writer.writeNext(diario);
                // One calendar in the default time zone is reused to split each timestamp into
                // day, month and year. The month is zero-based, as Calendar.MONTH returns it.
                Calendar calendar = Calendar.getInstance();
                //ciclo per ogni mezzo
                for (DbMezzo mezzo : listaMezzi) {
                    // Diary source records come from getAllRifDiario, one call per vehicle.
                    ArrayList<DbRif> viaggi = rf.getAllRifDiario(mezzo.getTabId(), true, null);
                    diari.clear();
                    Diario dia = new Diario();
                    dia.setPeriodo(1);
                    for (DbRif via : viaggi) {
                        calendar.setTimeInMillis(via.getDataRif());
                        int year = calendar.get(Calendar.YEAR);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int month = calendar.get(Calendar.MONTH);

                        // Type 502 becomes a note entry (tipo 2) and type 501 an odometer entry
                        // (tipo 1), and any other type is ignored. Both copy the note, the
                        // getMarca value as data, the odometer, the price and the timestamp.
                        if (via.getTipoRif() == 502) {
                            dia = new Diario();
                            dia.setTabId(via.getTabId());
                            dia.setGiorno(day);
                            dia.setMese(month);
                            dia.setAnno(year);
                            dia.setPeriodo(1);
                            dia.setNote(via.getNote());
                            dia.setData(via.getMarca());
                            dia.setOdo(via.getOdo());
                            dia.setImporto(via.getPrezzo());
                            dia.setQuando(via.getDataRif());
                            dia.setTipo(2);
                            diari.add(dia);
                        }
                        if (via.getTipoRif() == 501) {
                            dia = new Diario();
                            dia.setTabId(via.getTabId());
                            dia.setGiorno(day);
                            dia.setMese(month);
                            dia.setAnno(year);
                            dia.setPeriodo(1);
                            dia.setNote(via.getNote());
                            dia.setData(via.getMarca());
                            dia.setTabId(via.getTabId());
                            dia.setOdo(via.getOdo());
                            dia.setImporto(via.getPrezzo());
                            dia.setQuando(via.getDataRif());
                            dia.setTipo(1);
                            diari.add(dia);
                        }
                    }
                    //ordino l'Arraylist
                    diari = ordinaDiari(diari);
                    for (Diario da : diari) {
                        diario[0] = "" + mezzicod.get(mezzo.getTabId());
                        diario[1] = mezziag.get(mezzo.getTabId()).getNome();
                        // A zero timestamp gives an empty date cell. A formatting failure is
                        // printed to the console and the export carries on.
                        if (da.getQuando() != 0) {
                            try {
                                diario[2] = df.format(da.getQuando());
                            } catch (Exception ex) {
                                System.out.println("Non è data " + da.getQuando());
                                ex.printStackTrace();
                            }
                        } else
                            diario[2] = "";
                        // Tipo 1 rows are labelled with the odometer string and all other rows
                        // with the note string.
                        if (da.getTipo() == 1)
                            diario[3] = context.getResources().getString(R.string.odo);
                        else
                            diario[3] = context.getResources().getString(R.string.note);
                        diario[4] = da.getOdo() + "";
                        diario[5] = da.getNote() + "";
                        writer.writeNext(diario);
                    }

                }


                // Closing the writer flushes the buffered rows and closes the file stream. Until
                // then, the file on disk may be incomplete.
                writer.close();

            } else {
                Toast.makeText(context, "SD Card error.", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (IOException e) {
            // Only IOException reaches this handler. It closes the stream if it was opened, shows
            // a toast and returns, so no share intent is started.
            System.out.println("Errore " + e.getMessage());
            e.printStackTrace();
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
            Toast.makeText(context, "SD Card error.", Toast.LENGTH_SHORT).show();
            return;
        }

        //invio mail
        File allegato = new File(appdir, "global.csv");
        // The file is exposed through the app's FileProvider authority so a receiving app can open
        // it. This string must match the authority of the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", allegato);

        // Send intent carrying the CSV as a stream, with a fixed subject and a generic text MIME
        // type.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "GLOBALE.csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/text");
        // NEW_TASK is required because the passed context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A direct start is tried first. If that throws, a chooser titled with the export label is
        // tried, and if both fail a toast says no mail client is installed.
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            try {
                context.startActivity(Intent.createChooser(intent, context.getText(R.string.export_csv)));
            } catch (Exception exc) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sorts the given list in place by getQuando in ascending order and returns the same list.
     * Collections.sort is stable, so entries with equal timestamps keep their load order.
     */
    private List<Diario> ordinaDiari(List<Diario> diari) {
        Collections.sort(diari, new Comparator<Diario>() {

            @Override
            public int compare(Diario sp1, Diario sp2) {
                // Comparing boxed Long values avoids the overflow that subtracting two long
                // timestamps could cause.
                return Long.valueOf(sp1.getQuando()).compareTo(sp2.getQuando());
            }
        });
        return diari;
    }

}
