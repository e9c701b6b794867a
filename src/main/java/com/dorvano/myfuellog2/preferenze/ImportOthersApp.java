package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.opencsv.CSVReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.util.Xml;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import java.util.Iterator;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.util.Constants;
import java.io.BufferedReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.dorvano.myfuellog2.tabdb.DbFoto;
import java.util.Locale;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.dorvano.myfuellog2.TabAdapter;

/**
 * Instance fields carry state between the helpers of one import. Several of them (iMezziTab,
 * initMileage, iMezzi, primoCrtNo, quantiImportare between formats) are not reset by every entry
 * point, so values from an earlier import on the same instance can still be present when the next
 * one starts.
 */
public class ImportOthersApp {
    /**
     * Passed as the namespace to every require call. With a null namespace XmlPullParser does not
     * check the namespace, which fits the parsers here being created with
     * FEATURE_PROCESS_NAMESPACES turned off.
     */
    private static final String ns = null;
    /**
     * Static, so it is shared by every instance; each load pass assigns the default
     * SharedPreferences of the DBAdapter context to it just before returning.
     */
    private static SharedPreferences variePreferenze;
    /**
     * Searched before iServizi whenever a service code is resolved to an icon; unpackZip sets it
     * to a new empty list, so a code found in iServizi afterwards always wins.
     */
    private List<PerServizio> perNote;
    /**
     * Load flag for the zip and MyCar paths: readFeedVehicle, readVehicle and readReminder consult
     * it to decide between writing to the database and only collecting names.
     */
    private boolean carica;
    /**
     * Expense types read from expenses.xml, plus the event subtypes whose type attribute is
     * "expense"; readStringService and readStringSubtype with tipo 2 and readReminder resolve
     * expense codes against it.
     */
    private List<PerServizio> leSpese;
    /**
     * Database id of the vehicle whose records are being written; "" means none is registered yet,
     * and readFillup, readService, readSpesa and readEvent skip their writes while it is empty.
     * The Spritmonitor helpers reuse it for their current car.
     */
    private String idMezzo = "";
    /**
     * Name of the MyCar vehicle most recently seen in a car name or car_name field; it keys
     * initMileage and iMezziTab when refuel records are completed.
     */
    private String nomeAuto;
    /**
     * File name taken from the pictures field of the MyCar car, refuel or service record being
     * read; cleared at each start tag of those records and used at their end tag.
     */
    private String immagine;
    /**
     * Starting mileage per MyCar vehicle name, taken from init_mileage. When refuel distances are
     * trip distances, gestisciRefuel adds each distance here, so the value becomes a running
     * odometer.
     */
    private HashMap<String, Double> initMileage = new HashMap<>();
    /**
     * Maps a key to a DbMezzo whose tab id links child records: the vehicle name in
     * leggiFileMyCar, the source car row id as text in readCars.
     */
    private HashMap<String, DbMezzo> iMezziTab = new HashMap<>();
    /**
     * Used by the Spritmonitor import: car key (file name before the first underscore) to database
     * id, with "" while the car is known but not yet registered.
     */
    private HashMap<String, String> leAuto;
    /**
     * Ids of vehicles registered by readVehicle during a zip load pass; unpackZip walks this list
     * afterwards to refresh odometers and reminders.
     */
    private ArrayList<String> leIdMezzi;
    /**
     * Volume unit index (Um1) of the vehicle in leggiFileRoadTrip; fuel quantities are converted
     * when their unit column does not match it.
     */
    private int unitaMisura;
    /**
     * Service types read from services.xml, plus event subtypes that are not "expense";
     * modificaRegistraTipiSpesa registers them per vehicle.
     */
    private List<PerServizio> iServizi;
    /**
     * Comma-separated vehicle names collected by readVehicle in the zip preview pass; null until
     * the first name is added, and returned by unpackZip when nothing was loaded.
     */
    private String iMezzi;
    /**
     * Target vehicle for leggiDrivvo, which reads its tab id and name, so that entry point needs
     * the constructor that takes a DbMezzo.
     */
    private DbMezzo dbMezzoInp;
    /**
     * Current input file; each CSV entry point overwrites it before opening its reader.
     */
    private File flusso;
    /**
     * Lowercase keyword to icon file name; built by caricaHmServizi and matched either exactly or
     * as a substring depending on the caller.
     */
    private HashMap<String, String> hmServizi;
    /**
     * Set when a MyCar refuel carries cost_def_curr; from then on the price field is ignored and
     * the end tag keeps the price as a total instead of multiplying it by the quantity.
     */
    private boolean okPrezzo;
    /**
     * init_mileage of the MyCar car being read; reset to 0 at each car start tag and stored in
     * initMileage at its end tag.
     */
    private double miglia = 0;
    /**
     * From the MyCar preference refuelDistanceType: false only for the value "odometer"; when
     * true, refuel distances are summed onto initMileage.
     */
    private boolean distanzaTrip = false;
    /**
     * Lowercase first letter of the localized "no" string, used by drivvoImportRif to recognise
     * partial refuels; "*" stays in place when that string is empty.
     */
    private String primoCrtNo = "*";
    /**
     * Number of records leggiDrivvo imported, or would import in the preview pass; shown in the
     * returned message.
     */
    private int quantiImportare;

    /**
     * Constructor for the entry points that do not use a target vehicle; leggiDrivvo needs the
     * other one.
     */
    public ImportOthersApp() {
    }

    /**
     * Stores the vehicle that leggiDrivvo attaches every imported record to.
     */
    public ImportOthersApp(DbMezzo dbMezzoInp) {
        this.dbMezzoInp = dbMezzoInp;
    }

    /**
     * Delegates to the inner helper, which opens the file as a SQLite database and returns the
     * comma-separated names of its cars, loading them as well when carica is true.
     */
    public String leggiCarango(File file, boolean carica) {
        return new MySQLiteOpenHelper().readCars(file, carica);
    }

    // _________________ importa drivvo csv ______________
    public String[] leggiDrivvo(File flus, boolean carica) {
        // Must run before any row is parsed, because drivvoImportMan and drivvoImportMan1 call
        // cercaIconaSpesa, which reads hmServizi.
        caricaHmServizi();       // carica HashMap servizi-icone
        flusso = flus;
        // Codes for the section headers; piAction holds the one in effect and picks the helper for
        // each data row.
        final int REFUEL = 0;
        final int EXPENSE = 1;
        final int SERVICE = 2;
        final int TRIP = 3;
        final int INCOME = 4;
        // Starts at -1 so that data rows before any recognised header match no case in the
        // dispatch switch and are ignored.
        int piAction = -1;
        // primo carattere NO
        String s = DBAdapter.getInstance().getContext().getString(R.string.no);
        // The guard keeps substring(0, 1) from throwing on an empty localized string; in that case
        // primoCrtNo keeps its "*" value.
        if (s.length() > 0) {
            primoCrtNo = DBAdapter.getInstance().getContext().getString(R.string.no).substring(0, 1).toLowerCase();
        }
        CSVReader cr;
        try {
           // Comma-separated with double-quote quoting; if the file cannot be opened the method
           // returns straight away with a KO pair.
           cr = new CSVReader(new FileReader(flusso), ',', '"', false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Every return of this method is a two-element array: "OK" or "KO" first, then the
            // message to show.
            return new String[]{"KO", "File error " + e.getLocalizedMessage()};
        }
        String[] nextLine;
        int zz = 0;                // righe lette nella sezione corrente
        boolean okTabella = false; // se è stata importata almeno una riga

        // Reset on every call so the count in the final message covers only this file.
        quantiImportare = 0;
        try {
            while ((nextLine = cr.readNext()) != null) {
                // A row with fewer than two fields is taken as a section header. The switch leaves
                // piAction unchanged for unknown headers, but zz is still reset, so the row after
                // any header is skipped as column names.
                if (nextLine.length < 2) {
                    // riga di intestazione della sezione
                    if (nextLine[0] == null) {
                        continue;
                    }
                    switch (nextLine[0]) {
                        case "##Refuelling":
                            piAction = REFUEL;
                            break;
                        case "##Expense":
                            piAction = EXPENSE;
                            break;
                        case "##Service":
                            piAction = SERVICE;
                            break;
                        case "##Route":
                            piAction = TRIP;
                            break;
                        case "##Income":
                            piAction = INCOME;
                            break;
                        default:    // sezione sconosciuta: resta quella corrente
                            break;
                    }
                    // la prima riga di ogni sezione contiene i nomi delle colonne
                    zz = 0;
                    continue;
                }

                // Prints every row to standard output; this has no effect on what is imported.
                if (nextLine.length > 0) {
                    System.out.print("Next letto " + piAction + " ");
                    for (String tt : nextLine) {
                        System.out.print(tt + ",");
                    }
                }
                System.out.println(" ");
                // Skips the first row of each section, its column names. Example: "##Refuelling"
                // sets zz to 0, the next row is skipped while zz is 0, and from the row after it
                // (zz 1) drivvoImportRif receives the data.
                if (zz > 0) {
                    switch (piAction) {
                        case REFUEL:
                            drivvoImportRif(nextLine, carica);
                            okTabella = true;
                            break;
                        case EXPENSE:
                            drivvoImportMan(nextLine, carica);
                            okTabella = true;
                            break;
                        case SERVICE:
                            drivvoImportMan1(nextLine, carica);
                            okTabella = true;
                            break;
                        case TRIP:
                            drivvoImportTrip(nextLine, carica);
                            okTabella = true;
                            break;
                        case INCOME:
                            drivvoImportIncome(nextLine, carica);
                            okTabella = true;
                            break;
                    }
                }
                // Rows read before any header also raise zz, but with piAction at -1 the switch
                // above does nothing for them.
                zz++;
            }

            // okTabella turns true as soon as any data row is handed to a helper, even if that
            // helper then drops the row, so this only rejects files without a recognised section
            // holding data.
            if (!okTabella) {
                return new String[]{"KO", "Only complete DRIVVO export!"};
            }
            // Load pass only: refreshes the odometer of the target vehicle from the imported rows
            // and broadcasts the refresh actions for vehicles and reminders.
            if (carica) {
                new SqlMezzo().aggiornaOdoDaImport(dbMezzoInp.getTabId());
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                Intent intent3 = new Intent();
                intent3.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent3.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent3);
                variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
            }
            // The success message formats the importCsvReally string with the record count and the
            // target vehicle's name, in both passes.
            return new String[]{"OK", String.format(DBAdapter.getInstance().getContext().getString(R.string.importCsvReally), quantiImportare, dbMezzoInp.getNome())};
        } catch (IOException e) {
            e.printStackTrace();
            return new String[]{"KO", e.getLocalizedMessage()};
        } finally {
            try {
                cr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // parser drivvo rifornimenti
    private void drivvoImportRif(String[] fConts, boolean carica) {
        // Handles one refuel row, which can hold up to three refuels: the first in columns 4-6 and
        // two more in columns 9-11 and 14-16. Each is saved only when both its cost and its
        // quantity parse to values above zero.
        String ss;
        // Dates are tried first with date and time, then with day/month/year; if both fail, ins
        // keeps the current time from new Date().
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat preg1 = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            SqlRif sqlRif = new SqlRif();
            DbRif dbRifNew = new DbRif();
            dbRifNew.init();
            // An odometer that is not an integer (for example "12345.6") throws here, and the
            // outer catch at the end drops the whole row, including the second and third refuels.
            dbRifNew.setOdo(Integer.parseInt(fConts[0]));
            {
                Date ins = new Date();
                try {
                    ins = preg.parse(fConts[1]);
                } catch (ParseException e) {
                    try {
                        ins = preg1.parse(fConts[1]);
                    } catch (ParseException ee) {
                        ee.printStackTrace();
                    }
                    e.printStackTrace();
                }
                cal.setTime(ins);
                dbRifNew.setDataRif(cal.getTimeInMillis());
            }
            double costo;
            try {
                // Column 4 is the cost and column 5 the quantity; a value that does not parse
                // becomes 0, which skips this refuel through the check below.
                costo = Double.parseDouble(fConts[4]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                costo = 0;
            }
            double litriRifornimento;
            try {
                litriRifornimento = Double.parseDouble(fConts[5]);
            } catch (NumberFormatException e) {
                litriRifornimento = 0;
                e.printStackTrace();
            }

            /* inizio fuel */
            if (costo > 0 && litriRifornimento > 0) {
                // Partial when column 6 is "0", starts with "n", or starts with the first letter
                // of the localized "no"; any other value, such as "1" or "yes", marks a full tank.
                ss = fConts[6];
                if (ss.equals("0") || ss.toLowerCase().startsWith("n") || ss.toLowerCase().startsWith(primoCrtNo)) {
                    // e' parziale
                    dbRifNew.setParziale(1);
                } else {
                    dbRifNew.setParziale(0);
                }
                // The first refuel of a row gets tipoRif 1, the second and third get 2.
                dbRifNew.setTipoRif(1);
                dbRifNew.setQuantita(litriRifornimento);
                dbRifNew.setPrezzo(costo);
                // Where brand and notes sit depends on the row width: with more than 20 fields
                // brand is column 18 and notes are columns 19 and 20; with exactly 20 fields they
                // shift one left to 17, 18 and 19; narrower rows set no brand or notes. Non-empty
                // note columns are joined with a newline.
                if (fConts.length > 20) {
                    dbRifNew.setMarca(fConts[18]);
                    dbRifNew.setNote("");
                    if (!fConts[19].equals("")) {
                        dbRifNew.setNote(fConts[19]);
                    }
                    if (!fConts[20].equals("")) {
                        if (dbRifNew.getNote().equals("")) {
                            dbRifNew.setNote(fConts[20]);
                        } else {
                            dbRifNew.setNote(dbRifNew.getNote() + "\n" + fConts[20]);
                        }
                    }
                } else {
                    if (fConts.length > 19) {
                        dbRifNew.setMarca(fConts[17]);
                        dbRifNew.setNote("");
                        if (!fConts[18].equals("")) {
                            dbRifNew.setNote(fConts[18]);
                        }
                        if (!fConts[19].equals("")) {
                            if (dbRifNew.getNote().equals("")) {
                                dbRifNew.setNote(fConts[19]);
                            } else {
                                dbRifNew.setNote(dbRifNew.getNote() + "\n" + fConts[19]);
                            }
                        }
                    }
                }
                // Counted in the preview pass too, so the count shown before loading matches what
                // a load pass would write.
                quantiImportare++;
                if (carica) {
                    // The vehicle id is set only in the load pass, just before the row is saved.
                    dbRifNew.setMezzoId(dbMezzoInp.getTabId());
                    sqlRif.registraRifornimento(dbRifNew);
                }
            } // end fuel

            /* secondo rifornimento (colonne 9-11) */
            try {
                // The same DbRif object is reused, so the date, odometer, brand and notes set for
                // the first refuel also go into this one.
                costo = Double.parseDouble(fConts[9]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                costo = 0;
            }
            try {
                litriRifornimento = Double.parseDouble(fConts[10]);
            } catch (NumberFormatException e) {
                litriRifornimento = 0;
                e.printStackTrace();
            }
            if (costo > 0 && litriRifornimento > 0) {
                ss = fConts[11];
                // Here "1" means a full tank and any other value partial, unlike the yes/no text
                // test used for the first refuel.
                if (ss.equals("1")) {
                    // pieno
                    dbRifNew.setParziale(0);
                } else {
                    // parziale
                    dbRifNew.setParziale(1);
                }
                dbRifNew.setTipoRif(2);
                dbRifNew.setQuantita(litriRifornimento);
                dbRifNew.setPrezzo(costo);
                quantiImportare++;
                if (carica) {
                    dbRifNew.setMezzoId(dbMezzoInp.getTabId());
                    sqlRif.registraRifornimento(dbRifNew);
                }
            }
            // terzo rifornimento (colonne 14-16)
            try {
                // The third refuel repeats the second's rules with columns 14, 15 and 16.
                costo = Double.parseDouble(fConts[14]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                costo = 0;
            }
            try {
                litriRifornimento = Double.parseDouble(fConts[15]);
            } catch (NumberFormatException e) {
                litriRifornimento = 0;
                e.printStackTrace();
            }
            if (costo > 0 && litriRifornimento > 0) {
                ss = fConts[16];
                if (ss.equals("1")) {
                    // pieno
                    dbRifNew.setParziale(0);
                } else {
                    // parziale
                    dbRifNew.setParziale(1);
                }
                dbRifNew.setTipoRif(2);
                dbRifNew.setQuantita(litriRifornimento);
                dbRifNew.setPrezzo(costo);
                quantiImportare++;
                if (carica) {
                    dbRifNew.setMezzoId(dbMezzoInp.getTabId());
                    sqlRif.registraRifornimento(dbRifNew);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // parser drivvo spese
    private void drivvoImportMan(String[] fConts, boolean carica) {
        // Builds one expense from a row: odometer column 0, date column 1, price column 2,
        // description column 3, workshop column 4, notes column 6.
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat preg1 = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            SqlManutenzione sqlMan = new SqlManutenzione();
            DbManutenzione dbManNew = new DbManutenzione();
            dbManNew.init();
            // A non-integer odometer throws, and the outer catch drops the row without counting
            // it.
            dbManNew.setOdo(Integer.parseInt(fConts[0]));
            {
                Date ins = new Date();
                try {
                    ins = preg.parse(fConts[1]);
                } catch (ParseException e) {
                    try {
                        ins = preg1.parse(fConts[1]);
                    } catch (ParseException ee) {
                        ee.printStackTrace();
                    }
                    e.printStackTrace();
                }
                cal.setTime(ins);
                dbManNew.setDataManutenzione(cal.getTimeInMillis());
            }
            double prezzo;
            try {
                // A price that does not parse is stored as 0 and the row is still imported.
                prezzo = Double.parseDouble(fConts[2]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                prezzo = 0;
            }
            dbManNew.setPrezzo(prezzo);
            String desc = fConts[3];
            dbManNew.setNote(fConts[6]);
            // cercaIconaSpesa returns the icon of the first keyword that occurs in the
            // description. When none occurs, the row gets altro.png and the description goes in
            // front of the notes so its text is kept; for example "Car wash" matches "car wash"
            // and gets lavaggio.png with the notes left as they were.
            String ricerca = cercaIconaSpesa(desc);
            if (ricerca.equals("")) {
                dbManNew.setIcona("altro.png");
                dbManNew.setNote(desc + "\n" + fConts[6]);
            } else {
                dbManNew.setIcona(ricerca);
            }
            dbManNew.setOfficina(fConts[4]);
            // Counted in both passes; only the load pass sets the vehicle and saves.
            quantiImportare++;
            if (carica) {
                dbManNew.setMezzoId(dbMezzoInp.getTabId());
                sqlMan.registraManutenzione(dbManNew, true);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // parser drivvo manutenzioni
    private void drivvoImportMan1(String[] fConts, boolean carica) {
        // Same as drivvoImportMan for rows of the service section, except that the notes come from
        // column 5 instead of column 6.
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat preg1 = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            SqlManutenzione sqlMan = new SqlManutenzione();
            DbManutenzione dbManNew = new DbManutenzione();
            dbManNew.init();
            dbManNew.setOdo(Integer.parseInt(fConts[0]));
            {
                Date ins = new Date();
                try {
                    ins = preg.parse(fConts[1]);
                } catch (ParseException e) {
                    try {
                        ins = preg1.parse(fConts[1]);
                    } catch (ParseException ee) {
                        ee.printStackTrace();
                    }
                    e.printStackTrace();
                }
                cal.setTime(ins);
                dbManNew.setDataManutenzione(cal.getTimeInMillis());
            }
            double prezzo;
            try {
                prezzo = Double.parseDouble(fConts[2]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                prezzo = 0;
            }
            dbManNew.setPrezzo(prezzo);
            String desc = fConts[3];
            // Column 5 holds the notes in this section; the unmatched-icon case again puts the
            // description in front of them.
            dbManNew.setNote(fConts[5]);
            String ricerca = cercaIconaSpesa(desc);
            if (ricerca.equals("")) {
                dbManNew.setIcona("altro.png");
                dbManNew.setNote(desc + "\n" + fConts[5]);
            } else {
                dbManNew.setIcona(ricerca);
            }
            dbManNew.setOfficina(fConts[4]);
            quantiImportare++;
            if (carica) {
                dbManNew.setMezzoId(dbMezzoInp.getTabId());
                sqlMan.registraManutenzione(dbManNew, true);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // income
    private void drivvoImportIncome(String[] fConts, boolean carica) {
        // Stores an income row as a maintenance record with a negated price and the addmoney.png
        // icon, so it offsets costs.
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat preg1 = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            SqlManutenzione sqlMan = new SqlManutenzione();
            DbManutenzione dbManNew = new DbManutenzione();
            dbManNew.init();
            dbManNew.setOdo(Integer.parseInt(fConts[0]));
            {
                Date ins = new Date();
                try {
                    ins = preg.parse(fConts[1]);
                } catch (ParseException e) {
                    try {
                        ins = preg1.parse(fConts[1]);
                    } catch (ParseException ee) {
                        ee.printStackTrace();
                    }
                    e.printStackTrace();
                }
                cal.setTime(ins);
                dbManNew.setDataManutenzione(cal.getTimeInMillis());
            }
            double prezzo;
            try {
                prezzo = Double.parseDouble(fConts[2]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                prezzo = 0;
            }
            // The amount is negated: an income of 50.0 is stored with price -50.0.
            dbManNew.setPrezzo(prezzo * -1);
            // Column 3 becomes the note, and a non-empty column 4 is appended after a newline, or
            // used alone when column 3 is empty.
            dbManNew.setNote(fConts[3]);
            dbManNew.setIcona("addmoney.png");
            if (!fConts[4].equals("")) {
                if (dbManNew.getNote().equals("")) {
                    dbManNew.setNote(fConts[4]);
                } else {
                    dbManNew.setNote(dbManNew.getNote() + "\n" + fConts[4]);
                }
            }
            quantiImportare++;
            if (carica) {
                dbManNew.setMezzoId(dbMezzoInp.getTabId());
                sqlMan.registraManutenzione(dbManNew, true);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // trip
    private void drivvoImportTrip(String[] fConts, boolean carica) {
        // Saves a trip as two linked records: a departure (tipoRif 101) and an arrival (tipoRif
        // 103). Only the date-and-time format is tried here.
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            SqlRif sqlRif = new SqlRif();
            DbRif dbRifNew = new DbRif();
            dbRifNew.init();
            // 0 data inizio; 1 data fine; 2 odo inizio; 3 odo fine; 5 importo; 7 partenza; 8 arrivo; 9-10 note
            cal.setTime(preg.parse(fConts[0]));
            dbRifNew.setDataRif(cal.getTimeInMillis());
            // The departure record's viaggio holds "start place - end place" from columns 7 and 8.
            dbRifNew.setViaggio(fConts[7] + " - " + fConts[8]);
            dbRifNew.setMezzoId(dbMezzoInp.getTabId());
            dbRifNew.setNote(fConts[9]);
            // Notes from columns 9 and 10 are joined with a newline; when column 9 is empty only
            // column 10 is used.
            if (!fConts[10].equals("")) {
                if (dbRifNew.getNote().equals("")) {
                    dbRifNew.setNote(fConts[10]);
                } else {
                    dbRifNew.setNote(fConts[9] + "\n" + fConts[10]);
                }
            }

            // The departure uses the start odometer from column 2; the arrival below uses the end
            // odometer from column 3.
            dbRifNew.setOdo(Integer.parseInt(fConts[2]));
            dbRifNew.setTipoSpesa(0);
            dbRifNew.setPrezzo(0);
            dbRifNew.setTipoRif(101);
            dbRifNew.setSpedito(0);
            dbRifNew.setIndirizzo(fConts[7]);
            dbRifNew.setMarca("");
            dbRifNew.setTipoViaggio(0);
            dbRifNew.setRimborsoChilometrico(0);
            // Column 5 is parsed only when non-empty; text that is not a number throws and the
            // catch-all drops the trip.
            if (!fConts[5].equals("")) {
                dbRifNew.setImportoChilometrico(Double.parseDouble(fConts[5]));
            }
            String tripId1 = "";
            if (carica) {
                // In the load pass tripId1 is the id returned for the departure; in the preview
                // pass it stays "".
                tripId1 = sqlRif.registraRifornimento(dbRifNew);
            }
            // record di arrivo collegato a quello di partenza
            dbRifNew.setTabId(null);
            dbRifNew.setViaggio(tripId1);
            cal.setTime(preg.parse(fConts[1]));
            dbRifNew.setDataRif(cal.getTimeInMillis());
            dbRifNew.setOdo(Integer.parseInt(fConts[3]));
            dbRifNew.setIndirizzo(fConts[8]);
            dbRifNew.setTipoRif(103);
            // A trip counts once in quantiImportare although it produces two records.
            quantiImportare++;
            if (carica) {
                sqlRif.registraRifornimento(dbRifNew);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowercases the description and returns the icon of the first hmServizi key it contains, or
     * "" when none matches. HashMap order is not defined, so when several keys occur (for example
     * "insurance payment" also contains "insurance" and "payment") which icon is returned is not
     * fixed. caricaHmServizi must have run first.
     */
    private String cercaIconaSpesa(String dese) {
        for (Map.Entry<String, String> entry : hmServizi.entrySet()) {
            if (dese.toLowerCase().contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    //creo la mappa tra i nomi importati e le icone di MyFuellog2
    private void caricaHmServizi(){
        // Rebuilt on every call. Keys are lowercase because every caller lowercases the text
        // before looking it up; some callers need an exact key and others a substring match, so
        // short keys such as "fine", "mot" or "spur" can also match inside longer words when used
        // as substrings.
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
        // Stored before unpacking because readVehicle, readFeedVehicle and readReminder read
        // carica while the XML files are parsed.
        carica=arrivaImport;
        // The keyword map must exist before unpackZip gives icons to the expense, service and
        // subtype lists.
        caricaHmServizi();
        // The archive is extracted into its own folder, and the XML files are then read from
        // there.
        return unpackZip(dir.getParent(),dir.getName());
    }

    /**
     * Extracts the archive next to itself, reads expenses.xml, services.xml, event-subtypes.xml
     * and then vehicles.xml, and in a load pass finishes the reminders. Returns "0" on an
     * extraction I/O error, "" when an entry would leave the folder, "" after a load pass that
     * registered a vehicle, and otherwise iMezzi, the preview names, which can be null.
     */
    private String unpackZip(String path, String zipname)
    {
        FileInputStream is = null;
        ZipInputStream zis = null;
        // The three lookup lists are recreated on each call so codes from an earlier archive do
        // not leak in.
        leSpese = new ArrayList<>(10);
        iServizi = new ArrayList<>(10);
        perNote = new ArrayList<>(10);

        try
        {
            String filename;
            is = new FileInputStream(path + File.separator + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // Entries are copied through a 1 KB buffer in a loop until read returns -1 at the end
            // of each entry.
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();
                // scarta le voci che escono dalla cartella di destinazione
                File destFile = new File(path + File.separator + filename);
                // The canonical form of every target path must be the extraction folder itself or
                // start with the folder plus a separator. An entry named "../x.xml" resolves
                // outside and stops the whole import with "". Adding the separator keeps a sibling
                // folder such as "dirX" from passing as inside "dir".
                String destinationDirectory = new File(path + File.separator).getCanonicalPath();
                String destinationPrefix = destinationDirectory.endsWith(File.separator)
                        ? destinationDirectory : destinationDirectory + File.separator;
                String destinationPath = destFile.getCanonicalPath();
                if (!destinationPath.equals(destinationDirectory) && !destinationPath.startsWith(destinationPrefix)) {
                    return "";
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // Directory entries only create folders; file entries are written next.
                    File auxFile = new File(path + File.separator +
                            filename);
                    auxFile.mkdirs();
                    continue;
                }

                // zapis do souboru
                FileOutputStream fileout = new FileOutputStream(path + File.separator + filename);

                // The finally closes each output file even when copying fails part-way.
                try {
                    while ((count = zis.read(buffer)) != -1)
                        fileout.write(buffer, 0, count);
                } finally {
                    fileout.close();
                }
                zis.closeEntry();
            }

            // The stream is closed again by chiudi in the finally; chiudi ignores null streams and
            // prints any close error instead of throwing.
            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return "0";
        }
        finally
        {
            chiudi(zis);
            chiudi(is);
        }
        // The XML files are read in a fixed order: expense and service types first, then subtypes
        // that are added to those lists, and vehicles last, because readVehicle resolves codes
        // against all three lists. A missing file is only logged and its list stays as it was.
        FileInputStream in;

        //Per estrarre i mezzi inseriti in processo di importazione

        leIdMezzi = new ArrayList<>(10);

        //le spese
        try {
            in = new FileInputStream(path
                    + File.separator + "expenses.xml");
            // Namespaces are off and a null encoding lets the parser detect it; nextTag moves to
            // the root element, which readFeedExpense requires to be <expenses>.
            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                leSpese = readFeedExpense(parser);

                // Icons come from an exact lookup of the lowercased name, not a substring search:
                // "Car wash" gets lavaggio.png, while "Car wash premium" gets altro.png.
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
            } finally {
                chiudi(in);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //inseriamo i servizi
        try {
            in = new FileInputStream(path
                    + File.separator + "services.xml");

            // Same setup for services.xml, whose root must be <services>.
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
            } finally {
                chiudi(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //cerchiamo i promemoria

        try {
            in = new FileInputStream(path
                    + File.separator + "event-subtypes.xml");
            // Subtypes are read with their type attribute and their default reminder intervals;
            // each one is added to leSpese or iServizi after its icon is chosen.
            XmlPullParser parser = Xml.newPullParser();
            try {

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();

                // A subtype with no icon of its own (unmapped, or mapped to altro.png) but a
                // default time or distance interval gets a unique "NEW-<uuid>.png" icon.
                // modificaRegistraTipiSpesa later creates a new expense type for each such name,
                // so its interval has a type to attach to.
                for (PerServizio ps : readFeedType(parser)) {
                    if (hmServizi.containsKey(ps.getNome().toLowerCase())) {
                        ps.setIcon(hmServizi.get(ps.getNome().toLowerCase()));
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

                    // A subtype without a second attribute defaults to "service" in readFeedType,
                    // so only an explicit "expense" goes to leSpese.
                    if (ps.getTipo().equals("expense"))
                        leSpese.add(ps);
                    else
                        iServizi.add(ps);

                    // Debug print of each subtype's code, icon, name and type.
                    System.out.println("Eccoci: " + ps.getCode() + "," + ps.getIcon() + "," + ps.getNome() + "," + ps.getTipo());
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                chiudi(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        //ora i mezzi
        try {
            in = new FileInputStream(path
                    + File.separator + "vehicles.xml");

            // Vehicles last: readFeedVehicle registers vehicles and writes their records while
            // resolving codes against the lists built above.
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                readFeedVehicle(parser);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                chiudi(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // l'inserimento "vero" è fatto in readFeedVehicle

        if (carica) {
            //È la fase di inserimento nel DB-> adesso inserisco i promemoria
            if (!idMezzo.equals("")) {
                // Load pass with at least one registered vehicle: for each one the odometer is
                // refreshed, then every maintenance item returned by getAllManutenzionePerTodo
                // that has an icon is recomputed by calcolaTodo with "I". It is saved again only
                // if its next date is in the future, or not older than 4 × 2592000000 ms: a date
                // one such span ago still passes, five spans ago does not.
                SqlMezzo datiMezzi = new SqlMezzo();
                for (String id: leIdMezzi) {
                    datiMezzi.aggiornaOdoDaImport(id);
                    SqlManutenzione datiMezzo = new SqlManutenzione();
                    List<String> listaId = datiMezzo.getAllManutenzionePerTodo(id);
                    for (String idPromemoria : listaId) {
                        System.out.println("Inizio scadenze " + idPromemoria);
                        DbManutenzione manutenzione = datiMezzo.getManutenzione(idPromemoria);
                        // Items without an icon are left as they are.
                        if (manutenzione.getIcona() != null) {
                            manutenzione = datiMezzo.calcolaTodo(manutenzione, "I");
                            if (manutenzione.getProssimoData() > System.currentTimeMillis())
                                datiMezzo.registraManutenzione(manutenzione, true);
                            else if ((manutenzione.getProssimoData() + (4 * 2592000000L)) > System.currentTimeMillis()) {
                                datiMezzo.registraManutenzione(manutenzione, true);
                            }
                        }
                    }
                }

                // Broadcasts that vehicles and reminders should be refreshed, then returns "" to
                // signal a completed load.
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
        // Reached in the preview pass, and in a load pass that registered no vehicle; returns the
        // collected names, or null if none were found.
        return iMezzi;
    }

    /**
     * The root must be <expenses>; each <expense> child becomes a PerServizio whose code is the
     * element's first attribute, and any other child is skipped whole.
     */
    private List<PerServizio> readFeedExpense(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PerServizio>expense=new ArrayList<PerServizio>();

        parser.require(XmlPullParser.START_TAG, ns, "expenses");

        // Each child is consumed up to its own end tag, so the loop ends on the END_TAG of the
        // root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The first attribute is read before the element name is checked, so it is taken from
            // every start tag met at this level.
            String code = parser.getAttributeValue(0);
            if (name.equals("expense")) {
                expense.add(readExpense(parser, code));
            } else {
                skip(parser);
            }
        }
        return expense;
    }

    /**
     * Same structure for services.xml: root <services>, each <service> read with its first
     * attribute as code.
     */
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

    /**
     * For event-subtypes.xml the second attribute, when present, gives the type ("expense" or
     * otherwise); without it the type is "service".
     */
    private List<PerServizio> readFeedType(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<PerServizio>tipo=new ArrayList<PerServizio>();

        parser.require(XmlPullParser.START_TAG, ns, "event-subtypes");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String code = parser.getAttributeValue(0);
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
     * Root must be <vehicles>. In a load pass each <vehicle> is read inside its own transaction,
     * and fineTransaction runs in a finally so the transaction is closed even when parsing throws.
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
                try {
                    readVehicle(parser);
                } finally {
                    if (carica)
                        DBAdapter.getInstance().fineTransaction();
                }
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Reads <name> and <notes> of one expense type. The notes go into the constructor's icon
     * position; unpackZip replaces the icon straight afterwards, so they do not survive.
     */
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
        return new PerServizio(code,nome, commenti,"",0,0);
    }

    /**
     * Same as readExpense for a <service> element, with the notes again in the icon slot until
     * unpackZip sets the icon.
     */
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

    /**
     * Also reads the default time and distance reminder intervals, rounded to whole numbers by
     * readNumber, which default to 0 when absent or unparseable.
     */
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

    /**
     * Builds one DbMezzo from <vehicle>, starting with fixed defaults. The vehicle is registered
     * (load pass) or its name recorded (preview) only when the first <fillup-records> or
     * <reminders> block is reached, so vehicle fields that come after that block do not reach the
     * saved row.
     */
    private void readVehicle(XmlPullParser parser) throws XmlPullParserException, IOException {
        // 2 is XmlPullParser.START_TAG; below, 3 is END_TAG.
        parser.require(2, ns, "vehicle");
        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo dbMezzo = new DbMezzo();
        dbMezzo.init();
        dbMezzo.setMarcaVeicolo("auto.png");
        dbMezzo.setAttivo(1);
        dbMezzo.setTipo("Auto");
        dbMezzo.setColore("");
        dbMezzo.setMediaKmGiorno(30.0d);
        dbMezzo.setDataAcquisto(0L);
        dbMezzo.setDataVendita(0L);
        dbMezzo.setViaggioAttuale(null);
        // the vehicle is saved (or listed) only once, at the first records block
        boolean mezzoRegistrato = false;
        while (true) {
            // Returns on the vehicle's own END_TAG, since every child element is consumed
            // completely by a helper or by skip.
            if (parser.next() == 3) {
                return;
            }
            if (parser.getEventType() == 2) {
                String name = parser.getName();
                if (name.equals("name")) {
                    dbMezzo.setNome(readName(parser));
                } else if (name.equals("notes")) {
                    dbMezzo.setNote(readNotes(parser));
                } else if (name.equals("model")) {
                    dbMezzo.setModel(readString(parser, name));
                } else if (name.equals("insurance-policy")) {
                    dbMezzo.setInsuranceId(readString(parser, name));
                } else if (name.equals("vin")) {
                    dbMezzo.setVin(readString(parser, name));
                } else if (name.equals("make")) {
                    // The make is kept as a brand icon only when controllaMarca finds it in the
                    // known list, otherwise auto.png.
                    dbMezzo.setMarcaVeicolo(controllaMarca(readString(parser, name)));
                } else if (name.equals("year")) {
                    String readString = readString(parser, name);
                    // A year that is not an integer leaves 0.
                    int i = 0;
                    try {
                        i = Integer.parseInt(readString);
                    } catch (NumberFormatException unused) {
                    }
                    dbMezzo.setAnno(i);
                } else if (name.equals("license-plate")) {
                    dbMezzo.setTarga(readString(parser, name));
                } else if (name.equals("purchase-price")) {
                    String readString2 = readString(parser, name);
                    double d = 0.0d;
                    try {
                        d = Double.parseDouble(readString2);
                    } catch (NumberFormatException unused2) {
                    }
                    dbMezzo.setValore(d);
                } else if (name.equals("distance-unit")) {
                    // Distance unit 0 when the text contains "ilomet" (e.g. "kilometers"),
                    // otherwise 1 (e.g. "miles").
                    dbMezzo.setUnitaDistanza(!readString(parser, name).contains("ilomet") ? 1 : 0);
                } else if (name.equals("volume-unit")) {
                    // Volume unit 0 when the text contains "iter" (e.g. "liters"), otherwise 1.
                    dbMezzo.setUm1(!readString(parser, name).contains("iter") ? 1 : 0);
                } else if (name.equals("selling-price")) {
                    String readString3 = readString(parser, name);
                    double d2;
                    try {
                        d2 = Double.parseDouble(readString3);
                    } catch (NumberFormatException unused3) {
                        d2 = 0.0d;
                    }
                    dbMezzo.setValoreAttuale(d2);
                } else if (name.equals("active")) {
                    String readString4 = readString(parser, name);
                    // Only the exact text "false" makes the vehicle inactive; anything else,
                    // including an empty value, keeps it active.
                    if (readString4 == null || !readString4.equals("false")) {
                        dbMezzo.setAttivo(1);
                    } else {
                        dbMezzo.setAttivo(0);
                    }
                } else if (name.equals("fillup-records")) {
                    // First block of records for this vehicle: in the load pass the vehicle is
                    // registered, its id becomes idMezzo for all following records and is added to
                    // leIdMezzi, and the service types are created for it; in the preview pass
                    // only the name is appended to iMezzi.
                    if (!mezzoRegistrato) {
                        if (this.carica) {
                            String registraMezzo = sqlMezzo.registraMezzo(dbMezzo);
                            this.idMezzo = registraMezzo;
                            this.leIdMezzi.add(registraMezzo);
                            modificaRegistraTipiSpesa(this.idMezzo);
                        } else if (this.iMezzi == null) {
                            this.iMezzi = dbMezzo.getNome();
                        } else {
                            this.iMezzi += ", " + dbMezzo.getNome();
                        }
                        mezzoRegistrato = true;
                    }
                    readFillups(parser, name);
                } else if (name.equals("reminders")) {
                    // Same one-time registration as for fill-ups, for a vehicle whose first block
                    // of records is reminders.
                    if (!mezzoRegistrato) {
                        if (this.carica) {
                            String registraMezzo2 = sqlMezzo.registraMezzo(dbMezzo);
                            this.idMezzo = registraMezzo2;
                            this.leIdMezzi.add(registraMezzo2);
                            modificaRegistraTipiSpesa(this.idMezzo);
                        } else if (this.iMezzi == null) {
                            this.iMezzi = dbMezzo.getNome();
                        } else {
                            this.iMezzi += ", " + dbMezzo.getNome();
                        }
                        mezzoRegistrato = true;
                    }
                    readReminders(parser, name);
                } else if (name.equals("service-records")) {
                    // Service, expense, event and trip blocks do not trigger registration; they
                    // write with whatever idMezzo holds when they are reached.
                    readServices(parser, name);
                } else if (name.equals("expense-records")) {
                    readExpenses(parser, name);
                } else if (name.equals("event-records")) {
                    readEvents(parser, name);
                } else if (name.equals("trip-records")) {
                    readTrips(parser, name);
                } else {
                    skip(parser);
                }
            }
        }
    }

    /**
     * For each service type: a "NEW-" icon creates a new, active expense type for this vehicle
     * with that icon and name and a fixed note string; any other icon fetches the vehicle's
     * existing type with that icon, renames it to the imported name and activates it. Only
     * iServizi is processed here, not leSpese.
     */
    private void modificaRegistraTipiSpesa(String str) {
        for (PerServizio perServizio : this.iServizi) {
            SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
            if (perServizio.getIcon().startsWith("NEW-")) {
                DbTipoSpesa dbTipoSpesa = new DbTipoSpesa();
                dbTipoSpesa.init();
                dbTipoSpesa.setIcona(perServizio.getIcon());
                dbTipoSpesa.setMezzoId(str);
                dbTipoSpesa.setNome(perServizio.getNome());
                dbTipoSpesa.setNote("cmd-wrench,-3139818");
                dbTipoSpesa.setAttivo(1);
                sqlTipoSpesa.registraTipoSpesa(dbTipoSpesa);
            } else {
                DbTipoSpesa dbTipoSpesa2 = new DbTipoSpesa();
                DbTipoSpesa tipoSpesa = sqlTipoSpesa.getTipoSpesa(str, perServizio.getIcon());
                tipoSpesa.setNome(perServizio.getNome());
                tipoSpesa.setAttivo(1);
                sqlTipoSpesa.registraTipoSpesa(tipoSpesa);
            }
        }
    }

    /**
     * Must start on a START_TAG, otherwise it throws IllegalStateException. A depth counter
     * follows nested elements: for <a><b/></a> started on a, the depth goes 1, 2 at b, 1 at its
     * end, 0 at a's end, and the parser is left on a's END_TAG.
     */
    private void skip(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        if (xmlPullParser.getEventType() != 2) {
            throw new IllegalStateException();
        }
        int i = 1;
        while (i != 0) {
            int next = xmlPullParser.next();
            if (next == 2) {
                i++;
            } else if (next == 3) {
                i--;
            }
        }
    }

    /**
     * Returns the text of a <name> element and leaves the parser on its end tag, ready for the
     * caller's next().
     */
    private String readName(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String str = ns;
        xmlPullParser.require(2, str, "name");
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, str, "name");
        return readText;
    }

    /**
     * Same as readName for <notes>.
     */
    private String readNotes(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String str = ns;
        xmlPullParser.require(2, str, "notes");
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, str, "notes");
        return readText;
    }

    /**
     * Rounds decimal text to an int: "12.6" gives 13, "" gives 0, and text that does not parse is
     * logged and gives 0.
     */
    private int readNumber(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        String readText = readText(xmlPullParser);
        if (readText.equals("")) {
            readText = "0";
        }
        int i;
        try {
            i = (int) Math.round(Double.parseDouble(readText));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            i = 0;
        }
        xmlPullParser.require(3, ns, str);
        return i;
    }

    /**
     * Generic text reader for an element whose name is passed in; an empty element gives "".
     */
    private String readString(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        String str2 = ns;
        xmlPullParser.require(2, str2, str);
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, str2, str);
        return readText;
    }

    /**
     * Reads each <fillup-record> inside the block and skips any other child element.
     */
    private void readFillups(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("fillup-record")) {
                    readFillup(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Collects the fields of one fill-up and saves it as a DbRif with tipoRif 1. place-name and
     * fuel-brand fill the same variable, as do place-full-address and fueling-station-address, so
     * whichever of each pair comes later in the file wins.
     */
    private void readFillup(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        double d;
        double d2;
        double d3;
        double d4;
        int i;
        xmlPullParser.require(2, ns, str);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        String str2 = "";
        String str3 = str2;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String str7 = null;
        String str8 = null;
        String str9 = null;
        String str10 = null;
        String str11 = null;
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("fuel-brand")) {
                    str9 = readString(xmlPullParser, name);
                } else if (name.equals("date")) {
                    str8 = readString(xmlPullParser, name);
                } else if (name.equals("fueling-station-address")) {
                    str11 = readString(xmlPullParser, name);
                } else if (name.equals("odometer-reading")) {
                    str7 = readString(xmlPullParser, name);
                } else if (name.equals("total-cost")) {
                    str6 = readString(xmlPullParser, name);
                } else if (name.equals("volume")) {
                    str5 = readString(xmlPullParser, name);
                } else if (name.equals("longitude") || name.equals("place-longitude")) {
                    str4 = readString(xmlPullParser, name);
                } else if (name.equals("latitude") || name.equals("place-latitude")) {
                    str10 = readString(xmlPullParser, name);
                } else if (name.equals("notes")) {
                    str3 = readString(xmlPullParser, name);
                } else if (name.equals("partial")) {
                    str2 = readString(xmlPullParser, name);
                } else if (name.equals("place-name")) {
                    str9 = readString(xmlPullParser, name);
                } else if (name.equals("place-full-address")) {
                    str11 = readString(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
        // The date is parsed as "MM/dd/yyyy - HH:mm"; on failure the current time is used.
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(str8);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Writes only once a vehicle is registered, so nothing is saved in the preview pass or
        // before the vehicle's first records block.
        if (!this.idMezzo.equals("")) {
            try {
                // Each parse catches Exception, so a missing field (still null) and unparseable
                // text both become 0.
                d = Double.parseDouble(str6);
            } catch (Exception unused) {
                d = 0.0d;
            }
            try {
                d2 = Double.parseDouble(str5);
            } catch (Exception unused2) {
                d2 = 0.0d;
            }
            try {
                d3 = Double.parseDouble(str10);
            } catch (Exception unused3) {
                d3 = 0.0d;
            }
            try {
                d4 = Double.parseDouble(str4);
            } catch (Exception unused4) {
                d4 = 0.0d;
            }
            // The odometer is parsed as a decimal and rounded: "1234.5" gives 1235.
            try {
                i = (int) Math.round(Double.parseDouble(str7));
            } catch (Exception unused5) {
                i = 0;
            }
            SqlRif sqlRif = new SqlRif();
            DbRif dbRif = new DbRif();
            calendar.setTime(date);
            dbRif.setDataRif(calendar.getTimeInMillis());
            dbRif.setMezzoId(this.idMezzo);
            dbRif.setPrezzo(d);
            dbRif.setQuantita(d2);
            dbRif.setOdo(i);
            dbRif.setTipoRif(1);
            dbRif.setIcona("");
            dbRif.setIndirizzoStation(str11);
            dbRif.setMarca(str9);
            dbRif.setLatitudine(d3);
            dbRif.setLongitudine(d4);
            dbRif.setNote(str3);
            // Only the text "true" marks the fill-up as partial.
            if (str2 == null || !str2.equals("true")) {
                dbRif.setParziale(0);
            } else {
                dbRif.setParziale(1);
            }
            dbRif.setViaggio(null);
            sqlRif.registraRifornimento(dbRif);
        }
    }

    /**
     * Reads each <reminder> inside the block and skips any other child element.
     */
    private void readReminders(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("reminder")) {
                    readReminder(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Attribute 1 gives the reminder's type and attribute 2 the subtype code used to find the
     * icon. Reminders with fewer than three attributes, or whose code is found in no list, keep
     * icona null and change nothing.
     */
    private void readReminder(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        Iterator<PerServizio> it;
        xmlPullParser.require(2, ns, str);
        int attributeCount = xmlPullParser.getAttributeCount();
        double d = 0.0d;
        String icona = null;
        if (attributeCount > 2) {
            if (xmlPullParser.getAttributeValue(1).equals("service")) {
                // Service codes are looked up in perNote and then in iServizi; a match in iServizi
                // overwrites one from perNote.
                Iterator<PerServizio> it2 = this.perNote.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    PerServizio next = it2.next();
                    if (next.getCode().equals(xmlPullParser.getAttributeValue(2))) {
                        icona = next.getIcon();
                        break;
                    }
                }
                it = this.iServizi.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PerServizio next2 = it.next();
                    if (next2.getCode().equals(xmlPullParser.getAttributeValue(2))) {
                        icona = next2.getIcon();
                        break;
                    }
                }
            } else if (xmlPullParser.getAttributeValue(1).equals("expense")) {
                // Expense codes are looked up only in leSpese.
                it = this.leSpese.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PerServizio next3 = it.next();
                    if (next3.getCode().equals(xmlPullParser.getAttributeValue(2))) {
                        icona = next3.getIcon();
                        break;
                    }
                }
            }
        }
        double d2 = 0.0d;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        // time-interval stores its number and time-unit then copies it into months, days or years,
        // so time-interval must come first: "6" then "months" gives 6 months, while the reverse
        // order copies the earlier value (0).
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("time-interval")) {
                    String readString = readString(xmlPullParser, name);
                    if (readString.equals("")) {
                        i2 = 0;
                    } else {
                        try {
                            i2 = Integer.parseInt(readString);
                        } catch (NumberFormatException unused) {
                        }
                    }
                } else if (name.equals("time-unit")) {
                    String readString2 = readString(xmlPullParser, name);
                    if (readString2.equals("months")) {
                        i = i2;
                    } else if (readString2.equals("days")) {
                        i3 = i2;
                    } else if (readString2.equals("years")) {
                        i4 = i2;
                    } else {
                        // Units other than months, days or years are only printed and set no
                        // interval.
                        System.out.println("Misura ogni " + readString2);
                    }
                } else if (name.equals("distance-interval")) {
                    String readString3 = readString(xmlPullParser, name);
                    try {
                        // A distance that does not parse leaves 0.
                        d2 = Double.parseDouble(readString3);
                    } catch (NumberFormatException unused2) {
                    }
                } else {
                    skip(xmlPullParser);
                }
            }
        }
        // Applied only when the code resolved to an icon other than altro.png and some interval is
        // non-zero (d is 0, so the last test means a non-zero distance). In a load pass the
        // vehicle's expense type with that icon gets the years, days, months and rounded distance
        // and is activated.
        if (icona != null && !icona.equals("altro.png") && (i3 != 0 || i != 0 || i4 != 0 || d2 != d)) {
            if (this.carica) {
                SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
                DbTipoSpesa tipoSpesa = sqlTipoSpesa.getTipoSpesa(this.idMezzo, icona);
                if (tipoSpesa != null) {
                    tipoSpesa.setAttivo(1);
                    tipoSpesa.setAnni(i4);
                    tipoSpesa.setGiorni(i3);
                    tipoSpesa.setMesi(i);
                    tipoSpesa.setOdo((int) Math.round(d2));
                    sqlTipoSpesa.registraTipoSpesa(tipoSpesa);
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Reads each <service-record> inside the block and skips any other child element.
     */
    private void readServices(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("service-record")) {
                    readService(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Collects one service record and saves it as a DbManutenzione. The icon comes from the first
     * entry of <services>, resolved by readStringService against the service lists. place-name and
     * place-full-address share variables with the service-center fields, so the later element
     * wins.
     */
    private void readService(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        double d;
        double d2;
        double d3;
        int i;
        xmlPullParser.require(2, ns, str);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String servizi = null;
        String str7 = null;
        String str8 = null;
        String str9 = "";
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("service-center-name")) {
                    str8 = readString(xmlPullParser, name);
                } else if (name.equals("service-center-address")) {
                    str7 = readString(xmlPullParser, name);
                } else if (name.equals("date")) {
                    str6 = readString(xmlPullParser, name);
                } else if (name.equals("odometer-reading")) {
                    str5 = readString(xmlPullParser, name);
                } else if (name.equals("total-cost")) {
                    str4 = readString(xmlPullParser, name);
                } else if (name.equals("longitude") || name.equals("place-longitude")) {
                    str2 = readString(xmlPullParser, name);
                } else if (name.equals("latitude") || name.equals("place-latitude")) {
                    str3 = readString(xmlPullParser, name);
                } else if (name.equals("notes")) {
                    str9 = readString(xmlPullParser, name);
                } else if (name.equals("services")) {
                    // Only the first service listed decides the icon; the others are consumed
                    // without effect.
                    servizi = readStringService(xmlPullParser, name, 1);
                } else if (name.equals("place-name")) {
                    str8 = readString(xmlPullParser, name);
                } else if (name.equals("place-full-address")) {
                    str7 = readString(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(str6);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Nothing is saved while no vehicle is registered, which covers the preview pass.
        if (this.idMezzo.equals("")) {
            return;
        }
        // Each parse catches Exception, so missing fields (null) and bad text both become 0.
        try {
            d = Double.parseDouble(str4);
        } catch (Exception unused) {
            d = 0.0d;
        }
        try {
            d2 = Double.parseDouble(str3);
        } catch (Exception unused2) {
            d2 = 0.0d;
        }
        try {
            d3 = Double.parseDouble(str2);
        } catch (Exception unused3) {
            d3 = 0.0d;
        }
        try {
            i = (int) Math.round(Double.parseDouble(str5));
        } catch (Exception unused4) {
            i = 0;
        }
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        DbManutenzione dbManutenzione = new DbManutenzione();
        calendar.setTime(date);
        dbManutenzione.setDataManutenzione(calendar.getTimeInMillis());
        dbManutenzione.setMezzoId(this.idMezzo);
        dbManutenzione.setPrezzo(d);
        dbManutenzione.setOdo(i);
        dbManutenzione.setIcona(servizi);
        dbManutenzione.setIndirizzo(str7);
        dbManutenzione.setOfficina(str8);
        dbManutenzione.setLatitudine(d2);
        dbManutenzione.setLongitudine(d3);
        dbManutenzione.setNote(str9);
        dbManutenzione.setToDo(0);
        dbManutenzione.setProssimoKM(0);
        dbManutenzione.setProssimoData(0L);
        dbManutenzione.setAnteriore(0);
        dbManutenzione.setPosteriore(0);
        dbManutenzione.setQuantita(1.0d);
        sqlManutenzione.registraManutenzione(dbManutenzione, true);
    }

    /**
     * Reads each <expense-record> inside the block and skips any other child element.
     */
    private void readExpenses(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("expense-record")) {
                    readSpesa(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Reads each <event-record> inside the block and skips any other child element.
     */
    private void readEvents(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("event-record")) {
                    readEvent(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }



    /**
     * Turns one event into either a note (a DbRif with tipoRif 502) or one maintenance record per
     * subtype. The <type> value read first decides how <subtypes> is resolved: expenses against
     * leSpese, notes and accidents to note.png, anything else against the service lists.
     */
    private void readEvent(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, eventType);
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        List lsubType = new ArrayList<String[]>();
        String sType=null,sData=null,sCost=null,sLong=null,sLatit=null,sOdo=null;
        String sIcona = null, sCentroNome=null, sCentroIndir=null, sServices = "";
        String[] elemSubtype;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // <type> must come before <subtypes>, because the subtypes branch reads sType.
            if (name.equals("type")) {
                sType = readString(parser,name);
            } else if (name.equals("service-center-name") || name.equals("place-name")){
                sCentroNome = readString(parser,name);
            } else if (name.equals("service-center-address") || name.equals("place-full-address")) {
                sCentroIndir = readString(parser,name);
            } else if (name.equals("date")) {
                sData = readString(parser,name);
            } else if (name.equals("odometer-reading")) {
                sOdo = readString(parser,name);
            } else if (name.equals("total-cost")) {
                sCost = readString(parser,name);
            } else if (name.equals("longitude") || name.equals("place-longitude")) {
                sLong = readString(parser,name);
            } else if (name.equals("latitude") || name.equals("place-latitude")) {
                sLatit = readString(parser,name);
            } else if (name.equals("notes")) {
                String notes = readString(parser,name);
                // Notes are appended after anything already in sServices, separated by a comma.
                if (!sServices.equals("")) {
                    notes = sServices + "," + notes;
                }
                sServices = notes;
            } else if (name.equals("services")) {
                sIcona = readStringService(parser,name,1);
            } else if (name.equals("subtypes")) {
                // For an expense the first subtype's icon becomes sIcona; with no subtypes, one
                // altro.png entry with an empty description is added so one record is still
                // written.
                if (sType.equals("expense")) {
                    lsubType = readStringSubtype(parser, name, 2);
                    if (lsubType.size() > 0) {
                        elemSubtype = (String[]) lsubType.get(0);
                        sIcona = elemSubtype[0];
                    } else {
                        sIcona = "altro.png";
                        lsubType.add(new String[]{sIcona, ""});
                    }
                } else if (sType.equals("note")) {
                    lsubType = readStringSubtype(parser,name, 1);
                    sIcona = "note.png";
                } else if (sType.equals("accident")) {
                    lsubType = readStringSubtype(parser,name, 1);
                    String note = "accident";
                    if (!sServices.equals("")) {
                        note = "accident - " + sServices;
                    }
                    sServices = note;
                    sIcona = "note.png";
                } else {
                    // Other types resolve their subtypes against the service lists; sIcona ""
                    // sends them down the per-subtype branch below.
                    lsubType = readStringSubtype(parser, name, 1);
                    sIcona = "";
                }
            } else {
                skip(parser);
            }
        }
        // The date is parsed as "MM/dd/yyyy - HH:mm"; on failure the current time is used.
        Date oggi = new Date();
        try {
            oggi = simpleDateFormat.parse(sData);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        double prezzo, lati, longi;
        int kmMan;
        // Nothing is saved while no vehicle is registered; unlike readFillup, only
        // NumberFormatException is caught here.
        if (!idMezzo.equals("")) {
            try {
                prezzo = Double.parseDouble(sCost);
            } catch (NumberFormatException e) {
                prezzo = 0.0;
            }
            try {
                lati = Double.parseDouble(sLatit);
            } catch (NumberFormatException e) {
                lati = 0.0;
            }
            try {
                longi = Double.parseDouble(sLong);
            } catch (NumberFormatException e) {
                longi = 0.0;
            }
            try {
                kmMan = (int) Math.round(Double.parseDouble(sOdo));
            } catch (NumberFormatException e) {
                kmMan = 0;
            }

            calendario.setTime(oggi);
            // note.png events become a single DbRif note that carries the price; the subtypes list
            // plays no part for them.
            if (sIcona.equals("note.png")) {
                //nota
                SqlRif sql = new SqlRif();
                DbRif dbRif = new DbRif();
                dbRif.init();
                dbRif.setMezzoId(idMezzo);
                dbRif.setTipoRif(502);
                dbRif.setOdo(kmMan);
                dbRif.setDataRif(calendario.getTimeInMillis());
                dbRif.setNote(sServices);
                dbRif.setPrezzo(prezzo);
                sql.registraRifornimento(dbRif);
            } else {
                // One record per subtype. The first gets the full price and notes headed by its
                // description; after each record the notes become the total and price label plus
                // the amount, and the price drops to 0. With subtypes A and B at 80: A is saved at
                // 80 with "A\n<notes>", B at 0.0 with "B\n<total> <price> 80.0".
                int quanti = 0;
                for (String[] elemSub : (List<String[]>) lsubType) {
                    String sicona = elemSub[0];
                    if (sServices.equals("")) {
                        sServices = elemSub[1];
                    } else {
                        sServices = elemSub[1] + "\n" + sServices;
                    }
                    SqlManutenzione sql = new SqlManutenzione();
                    DbManutenzione dbManutenzione = new DbManutenzione();
                    dbManutenzione.setDataManutenzione(calendario.getTimeInMillis());
                    dbManutenzione.setMezzoId(idMezzo);
                    dbManutenzione.setPrezzo(prezzo);
                    dbManutenzione.setOdo(kmMan);
                    dbManutenzione.setIcona(sicona);
                    dbManutenzione.setIndirizzo(sCentroIndir);
                    dbManutenzione.setOfficina(sCentroNome);
                    dbManutenzione.setLatitudine(lati);
                    dbManutenzione.setLongitudine(longi);
                    dbManutenzione.setNote(sServices);
                    dbManutenzione.setToDo(0);
                    dbManutenzione.setProssimoKM(0);
                    dbManutenzione.setProssimoData(0L);
                    dbManutenzione.setAnteriore(0);
                    dbManutenzione.setPosteriore(0);
                    dbManutenzione.setQuantita(1.0);
                    sql.registraManutenzione(dbManutenzione, true);
                    quanti++;
                    // quanti was just incremented, so this runs after every record, and each
                    // record after the first gets price 0.
                    if (quanti > 0) {
                        sServices = MyApplication.getInstance().getAppContext().getString(R.string.total) + " " +
                                MyApplication.getInstance().getAppContext().getString(R.string.price) + " " + prezzo;
                        prezzo = 0.0;
                    }

                }
            }

        }
    }

    /**
     * Reads each <trip-record> inside the block and skips any other child element.
     */
    private void readTrips(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, eventType);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("trip-record")) {
                readTrip(parser,name);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Saves one trip as a departure record (tipoRif 101) and an arrival record (tipoRif 103)
     * linked through the departure's id. Unlike the other record readers it does not check idMezzo
     * before writing.
     */
    private void readTrip(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, eventType);
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");

        String sOdoIni = "", sLatIni = "", sLongIni = "", sDataIni = "",sNIni = "", sNFin = "", sChiave = "", sViaIni = "",
            sCityIni = "", sCountryIni = "", sOdoFin = "", sLatFin = "", sLongFin = "", sDataFin = "",
            sViaFin = "", sCityFin = "", sCountryFin = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            //tag inizio
            if (name.equals("start-date")) {
                sDataIni = readString(parser,name);
            } else if(name.equals("start-odometer-reading")) {
                sOdoIni = readString(parser,name);
            } else if(name.equals("start-location-name")) {
                sNIni = readString(parser,name);
            } else if(name.equals("start-location-street")) {
                sViaIni = readString(parser,name);
            } else if(name.equals("start-location-state")) {
                sCityIni = readString(parser,name);
            } else if(name.equals("start-location-country")) {
                sCountryIni = readString(parser,name);
            } else if(name.equals("start-location-postal-code")) {
                // Postal code and country write the same variable, so whichever of the two comes
                // later is used in the address; the end fields do the same.
                sCountryIni = readString(parser,name);
            } else if(name.equals("start-location-latitude")) {
                sLatIni = readString(parser,name);
            } else if(name.equals("start-location-longitude")) {
                sLongIni = readString(parser,name);
            }
            //fine
            else if (name.equals("end-date")) {
                sDataFin = readString(parser,name);
            } else if(name.equals("end-odometer-reading")) {
                sOdoFin = readString(parser,name);
            } else if(name.equals("end-location-name")) {
                sNFin = readString(parser,name);
            } else if(name.equals("end-location-street")) {
                sViaFin = readString(parser,name);
            } else if(name.equals("end-location-state")) {
                sCityFin = readString(parser,name);
            } else if(name.equals("end-location-country")) {
                sCountryFin = readString(parser,name);
            } else if(name.equals("end-location-postal-code")) {
                sCountryFin = readString(parser,name);
            } else if(name.equals("end-location-latitude")) {
                sLatFin = readString(parser,name);
            } else if(name.equals("end-location-longitude")) {
                sLongFin = readString(parser,name);
            }

            //comune
            else if (name.equals("notes")) {
                // The trip's notes go only on the departure record; the arrival gets an empty
                // note.
                sChiave = readString(parser,name);
            }  else {
                skip(parser);
            }
        }
        //inizio
        int kmman;
        double lati,longi;
        Date oggi = new Date();

        // A missing or bad start odometer, latitude or longitude becomes 0; the text is parsed as
        // a decimal and rounded.
        try {
            kmman = (int) Math.round(Double.parseDouble(sOdoIni));
        } catch (NumberFormatException e) {
            kmman = 0;
        }
        try {
            lati = Double.parseDouble(sLatIni);
        } catch (NumberFormatException e) {
            lati = 0.0;
        }
        try {
            longi = Double.parseDouble(sLongIni);
        } catch (NumberFormatException e) {
            longi = 0.0;
        }

        try {
            oggi = simpleDateFormat.parse(sDataIni);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendario.setTime(oggi);
        // Both place names are kept as "start - end" in viaggio of the departure record.
        String sViaggio = sNIni +  " - " + sNFin;
        DbRif dbr = new DbRif();
        dbr.init();
        dbr.setDataRif(calendario.getTimeInMillis());
        dbr.setMezzoId(idMezzo);
        dbr.setNote(sChiave);
        dbr.setOdo(kmman);
        dbr.setTipoSpesa(0);
        dbr.setPrezzo(0.0);
        dbr.setTipoRif(101);
        dbr.setSpedito(1);

        // With no street, state or country the location name becomes the address; otherwise it is
        // "street, state country", e.g. "Main St, CA 90001".
        if (sViaIni.equals("") && sCityIni.equals("") && sCountryIni.equals("")) {
            dbr.setIndirizzo(sNIni);
        } else {
            dbr.setIndirizzo(sViaIni + ", " + sCityIni + " " + sCountryIni);
        }
        dbr.setLatitudine(lati);
        dbr.setLongitudine(longi);
        dbr.setPlaceId("");
        dbr.setMarca(sNIni);
        dbr.setViaggio(sViaggio);
        dbr.setTipoViaggio(0);
        System.out.println("Tappa " + dbr.getMarca() +  "'" + dbr.getIndirizzo() + "'" + dbr.getIndirizzoStation() );
        SqlRif sql = new SqlRif();
        // The returned id links the arrival below to this departure through its viaggio field.
        String viaggioId = sql.registraRifornimento(dbr);

        //fine

        try {
            kmman = (int) Math.round(Double.parseDouble(sOdoFin));
        } catch (NumberFormatException e) {
            kmman = 0;
        }
        try {
            lati = Double.parseDouble(sLatFin);
        } catch (NumberFormatException e) {
            lati = 0.0;
        }
        try {
            longi = Double.parseDouble(sLongFin);
        } catch (NumberFormatException e) {
            longi = 0.0;
        }

        oggi = new Date();
        try {
            oggi = simpleDateFormat.parse(sDataFin);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendario.setTime(oggi);
        dbr = new DbRif();
        dbr.init();
        dbr.setDataRif(calendario.getTimeInMillis());
        dbr.setMezzoId(idMezzo);
        dbr.setNote("");
        dbr.setOdo(kmman);
        dbr.setTipoSpesa(0);
        dbr.setPrezzo(0.0);
        // The arrival uses spedito 4 where the departure uses 1; its other fields mirror the
        // departure's, from the end-* values.
        dbr.setTipoRif(103);
        dbr.setSpedito(4);
        if (sViaFin.equals("") && sCityFin.equals("") && sCountryFin.equals("")) {
            dbr.setIndirizzo(sNFin);
        } else {
            dbr.setIndirizzo(sViaFin + ", " + sCityFin + " " + sCountryFin);
        }
        dbr.setLatitudine(lati);
        dbr.setLongitudine(longi);
        dbr.setPlaceId("");
        dbr.setMarca(sNFin);
        dbr.setViaggio(viaggioId);
        dbr.setTipoRif(103);
        System.out.println("Tappa " + dbr.getMarca() +  "'" + dbr.getIndirizzo() + "'" + dbr.getIndirizzoStation() );
        sql.registraRifornimento(dbr);
    }

    /**
     * Collects one expense record and saves it as a DbManutenzione; the icon comes from the first
     * entry of <expenses>, resolved against leSpese by readStringService with tipo 2.
     */
    private void readSpesa(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, eventType);
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        String sData=null,sCost=null,sLong=null,sLatit=null,sOdo=null;
        String sIcona = null, sCentroNome=null, sCentroIndir=null, sServices = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("expense-center-name")) {
                sCentroNome = readString(parser,name);
            } else if (name.equals("expense-center-address")) {
                sCentroIndir = readString(parser,name);
            } else if (name.equals("date")) {
                sData = readString(parser,name);
            } else if (name.equals("odometer-reading")) {
                sOdo = readString(parser,name);
            } else if (name.equals("total-cost")) {
                sCost = readString(parser,name);
            } else if (name.equals("longitude") || name.equals("place-longitude")) {
                sLong = readString(parser,name);
            } else if (name.equals("latitude") || name.equals("place-latitude")) {
                sLatit = readString(parser,name);
            } else if (name.equals("notes")) {
                sServices = readString(parser,name);
            } else if (name.equals("expenses")) {
                sIcona = readStringService(parser,name,2);
            } else {
                skip(parser);
            }
        }
        Date oggi = new Date();
        try {
            oggi = simpleDateFormat.parse(sData);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        double prezzo, lati, longi;
        int kmMan;
        // Nothing is saved while no vehicle is registered.
        if (!idMezzo.equals("")) {
            try {
                prezzo = Double.parseDouble(sCost);
            } catch (NumberFormatException e) {
                prezzo = 0.0;
            }
            try {
                lati = Double.parseDouble(sLatit);
            } catch (NumberFormatException e) {
                lati = 0.0;
            }
            try {
                longi = Double.parseDouble(sLong);
            } catch (NumberFormatException e) {
                longi = 0.0;
            }
            try {
                kmMan = (int) Math.round(Double.parseDouble(sOdo));
            } catch (NumberFormatException e) {
                kmMan = 0;
            }

            SqlManutenzione sql = new SqlManutenzione();
            DbManutenzione dbManutenzione = new DbManutenzione();
            calendario.setTime(oggi);
            dbManutenzione.setDataManutenzione(calendario.getTimeInMillis());
            dbManutenzione.setMezzoId(idMezzo);
            dbManutenzione.setPrezzo(prezzo);
            dbManutenzione.setOdo(kmMan);
            dbManutenzione.setIcona(sIcona);
            dbManutenzione.setIndirizzo(sCentroIndir);
            dbManutenzione.setOfficina(sCentroNome);
            dbManutenzione.setLatitudine(lati);
            dbManutenzione.setLongitudine(longi);
            dbManutenzione.setNote(sServices);
            dbManutenzione.setToDo(0);
            dbManutenzione.setProssimoKM(0);
            dbManutenzione.setProssimoData(0L);
            dbManutenzione.setAnteriore(0);
            dbManutenzione.setPosteriore(0);
            dbManutenzione.setQuantita(1.0);
            sql.registraManutenzione(dbManutenzione,true);
        }
    }

    /**
     * Consumes the element's children, printing the three attributes of those that have them, then
     * returns the icon of the first list entry whose code is "" (service lists for tipo 1, leSpese
     * for tipo 2), defaulting to altro.png.
     */
    private String readStringReminder(XmlPullParser parser,String eventType,int tipo) throws IOException, XmlPullParserException {
        String icon = "altro.png";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String attributiC=null,attributoN=null,attributoT=null;
            if (parser.getAttributeCount() > 2) {

                attributiC = parser.getAttributeValue(0);
                attributoN = parser.getAttributeValue(1);
                attributoT = parser.getAttributeValue(2);
                System.out.println("reminder id=" + attributiC + " tipo=" + attributoN + " sub=" + attributoT);
            }
            skip(parser);
        }
        if (tipo == 1) {
            for (PerServizio elem : perNote) {
                if (elem.getCode().equals("")) {
                    icon = elem.getIcon();
                    break;
                }
            }
            for (PerServizio elem : iServizi) {
                if (elem.getCode().equals("")) {
                    icon = elem.getIcon();
                    break;
                }
            }
        } else if (tipo == 2) {
            for (PerServizio elem : leSpese) {
                if (elem.getCode().equals("")) {
                    icon = elem.getIcon();
                    break;
                }

            }

        }
        return icon;
    }

    /**
     * Takes the code from the first attribute of the first child element and consumes every child.
     * With tipo 1 the code is looked up in perNote and then iServizi (a later match wins); with
     * tipo 2 in leSpese. Unknown codes give altro.png.
     */
    private String readStringService(XmlPullParser parser,String eventType,int tipo) throws IOException, XmlPullParserException {
        System.out.println("rea service");
        String icon = "altro.png";
        String desc = "";
        String attributiC="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Only the first child's code is kept: for two services listed, the icon belongs to
            // the first.
            if (attributiC.equals("")) {
                attributiC = parser.getAttributeValue(0);
             }

            skip(parser);
        }
        if (tipo == 1) {
            for (PerServizio elem : perNote) {
                if (elem.getCode().equals(attributiC)) {
                    icon = elem.getIcon();
                    desc = elem.getNome();
                    break;
                }
            }
            for (PerServizio elem : iServizi) {
                if (elem.getCode().equals(attributiC)) {
                    icon = elem.getIcon();
                    desc = elem.getNome();
                    break;
                }
            }
        } else if (tipo == 2) {
            for (PerServizio elem : leSpese) {
                if (elem.getCode().equals(attributiC)) {
                    icon = elem.getIcon();
                    desc = elem.getNome();
                    break;
                }
            }
        }
        System.out.println("Con " + icon + " desc=" + desc);
        return icon;
    }


    /**
     * Returns one [icon, description] pair per child element, in order, resolving each child's
     * first attribute as a code against the service lists (tipo 1) or leSpese (tipo 2).
     */
    private List<String[]> readStringSubtype(XmlPullParser parser,String eventType,int tipo) throws IOException, XmlPullParserException {
        List<String[]> result = new ArrayList<String[]>();
        String icon = "";
        // desc is not reset per entry: an unmatched code keeps the previous description
        String desc = "";
        String notes = "";
        int quanti = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            quanti++;
            String attributiC=null;
            // The icon is reset for each child so an unknown code gets altro.png rather than the
            // previous child's icon.
            icon = "altro.png";
            attributiC = parser.getAttributeValue(0);
            if (tipo == 1) {
                for (PerServizio elem : perNote) {
                    if (elem.getCode().equals(attributiC)) {
                        icon = elem.getIcon();
                        desc = elem.getNome();
                        break;
                    }
                }
                for (PerServizio elem : iServizi) {
                    if (elem.getCode().equals(attributiC)) {
                        icon = elem.getIcon();
                        desc = elem.getNome();
                        break;
                    }
                }
            } else if (tipo == 2) {
                for (PerServizio elem : leSpese) {
                    if (elem.getCode().equals(attributiC)) {
                        icon = elem.getIcon();
                        desc = elem.getNome();
                        break;
                    }
                }
            }
            result.add(new String[]{icon,desc});
            if (quanti == 1)
                notes = desc;
            else
                notes = notes + ",\n" + desc;
            skip(parser);
        }
        return result;
    }

    /**
     * If the next event is text, returns it and moves to the following tag, normally the element's
     * end tag; an element with no text returns "" and the parser is left on the event that next()
     * returned, the end tag for an empty element.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Reads a CSV file divided by "## ..." headers into one vehicle with its refuels and costs. In
     * the preview pass reading stops once the vehicle name is found and the name is returned; the
     * load pass registers the vehicle and returns "".
     */
    public String leggiFileFuelio(File flusso, boolean salvaSuDb) {

        this.flusso = flusso;

        // Name of the vehicle found; once set, it also ends the loop in the preview pass.
        String nomeDaRitornare = "";
        // Id of the registered vehicle; every refuel and cost row is attached to it, so the
        // vehicle section must come before them.
        String ultimo_id = "";

        try {

            // Comma-separated and double-quoted, like the other CSV readers, but with true as the
            // last argument.
            CSVReader reader = new CSVReader(new FileReader(this.flusso), ',', '"', true);
            String[] riga;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String stringaFuelup = "";

            SqlMezzo sqlMezzo = new SqlMezzo();

            // 1 vehicle, 2 refuel log, 3 cost categories, 4 costs, 0 an unknown section whose rows
            // are ignored.
            int blocco = 0;

            Calendar richiediData = Calendar.getInstance();

            // Dopo ogni intestazione "##" la riga successiva (nomi delle colonne) va saltata
            boolean procedImport = true;

            // Category id to icon base name, filled by the categories section and read by the
            // costs section, so categories must come first.
            HashMap<String, String> iconeMan = new HashMap<>(20);

            // In the preview pass the loop stops on the next row once the vehicle name is known;
            // the load pass reads to the end.
            while (((riga = reader.readNext()) != null) && (nomeDaRitornare.equals("") || salvaSuDb)) {

                // Rows without fields are skipped and do not count as the column-name row.
                if (riga.length < 1) { continue; }

                // When false, the current row is the column-name row after a header: it is skipped
                // and procedImport is set back to true in the else at the bottom.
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

                    // Any other "##" header starts a section whose rows are ignored.
                    if (riga[0].startsWith("##")) { blocco = 0; procedImport = false; continue; }

                    if (blocco == 1) {

                        DbMezzo dbMezzo = new DbMezzo();

                        // A name column that literally reads "description" is not added to the
                        // name; otherwise both columns are joined and trimmed.
                        if (riga[1].equalsIgnoreCase("description")) {
                            dbMezzo.setNome(riga[0]);
                        } else {
                            dbMezzo.setNome((riga[0] + " " + riga[1]).trim());
                        }

                        // Units that do not parse default to 1.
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

                        // A consumption unit above 1 is mapped: 7 becomes 0 and any other value
                        // (for example 3) becomes 1; negative values become 0.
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
                            // Indexes larger than the length of the matching string array are
                            // reset to 0.
                            dbMezzo.setUnitaConsumo(0);
                        }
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
                        // An empty year gives 0.
                        if (stringaAnno.equals("")) dbMezzo.setAnno(0);
                        else dbMezzo.setAnno(Integer.parseInt(stringaAnno));

                        // Number of fuel slots from column 12; 1 when it does not parse.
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

                        // The fuel type keeps only its last digit: 104 becomes 4; 0 or an
                        // unparseable value gives 0.
                        if (fuelTypes == 0) dbMezzo.setAlimentazione1(0);
                        else dbMezzo.setAlimentazione1(Integer.parseInt(riga[13]) % 10);

                        if (dbMezzo.getAlimentazione1() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length) {
                            dbMezzo.setAlimentazione1(0);
                        }
                        // With more than one slot, a second type above 99 keeps its last digit
                        // (e.g. 102 gives 2), any other value gives 1, and a result past the last
                        // fuel_types index is set to 2.
                        if (fuelSlot > 1) {
                            if (riga[14] != null && !riga[14].equals("")) {
                                if (Integer.parseInt(riga[14]) > 99) {
                                    dbMezzo.setAlimentazione2(Integer.parseInt(riga[14]) % 10);
                                } else {
                                    dbMezzo.setAlimentazione2(1);
                                }
                            } else {
                                dbMezzo.setAlimentazione2(1);
                            }
                            if (dbMezzo.getAlimentazione2() > MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length - 1) {
                                dbMezzo.setAlimentazione2(2);
                            }
                        }
                        // Tipo veicolo è sempre auto
                        dbMezzo.setTipo("Auto");
                        // Veicolo importato attivo
                        dbMezzo.setAttivo(1);

                        // The name is recorded in both passes; in the preview pass it ends the
                        // loop on the next row.
                        nomeDaRitornare = dbMezzo.getNome();

                        if (salvaSuDb) {
                            ultimo_id = sqlMezzo.registraMezzo(dbMezzo);
                        }

                    }

                    if (blocco == 2 ) {

                        // The date format is the pattern taken from column 5 of the vehicle row,
                        // so refuel dates are read with the source's own format, and later cost
                        // rows reuse this sdf.
                        sdf = new SimpleDateFormat(stringaFuelup);
                        SqlRif sqlRif = new SqlRif();
                        DbRif dbRif = new DbRif();

                        // In the preview pass ultimo_id is "", but the loop has normally stopped
                        // before refuel rows are reached.
                        dbRif.setMezzoId(ultimo_id);

                        Date data = new Date();

                        dbRif.setMarca("");
                        dbRif.setIndirizzoStation("");

                        // carico date

                        try {
                            // A refuel whose date, quantity or price does not parse is skipped
                            // entirely.
                            data = sdf.parse(riga[0]);
                            richiediData.setTime(data);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        dbRif.setDataRif(richiediData.getTimeInMillis());
                        dbRif.setOdo((int) Math.round(Double.parseDouble(riga[1])));
                        try {
                            dbRif.setQuantita(Double.parseDouble(riga[2]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Column 3 "0" marks a partial refuel; any other value a full tank.
                        if (riga[3].equals("0")) { dbRif.setParziale(1); }
                        else { dbRif.setParziale(0); }

                        if (riga[4].equals("")) { dbRif.setPrezzo(0); }
                        else {
                            try {
                                dbRif.setPrezzo(Double.parseDouble(riga[4]));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // Empty coordinates become 0; unparseable ones are logged and left unset.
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
                        // Column 11 "2" marks the second fuel (tipoRif 2); anything else is the
                        // first.
                        if (riga[11].equals("2")) {
                            dbRif.setTipoRif(2);
                        } else {
                            dbRif.setTipoRif(1);
                        }
                        dbRif.setIcona("");

                        sqlRif.registraRifornimento(dbRif);
                    }
                    if (blocco == 3) {
                        // Cerco stringa da integrare per ID corrente
                        String idIcona = riga[0];
                        // Only the id in column 0 picks the icon; the description is read but not
                        // used.
                        String descrizione = riga[1];

                        String percIcona;
                        // Fixed table from category id to icon base name: for example "31" gives
                        // assicurazione and "6" lavaggio; unknown ids give altro.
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
                    // Each cost row becomes a maintenance record for the registered vehicle: date
                    // column 1, odometer column 2, note "column 0 column 4", price column 5, icon
                    // from the category in column 3.
                    if (blocco ==4) {

                        SqlManutenzione sqlManutenzione = new SqlManutenzione();
                        DbManutenzione dbManutenzione = new DbManutenzione();

                        dbManutenzione.setMezzoId(ultimo_id);

                        Date data = new Date();
                        Date data2 = new Date();

                        try {
                            // Uses the sdf from the last refuel row, or the default "yyyy-MM-dd"
                            // when there were none.
                            data2 = sdf.parse(riga[1]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        richiediData.setTime(data2);
                        dbManutenzione.setDataManutenzione(richiediData.getTimeInMillis());

                        // The odometer here is parsed as an integer, not rounded like the refuel
                        // odometer.
                        dbManutenzione.setOdo(Integer.parseInt(riga[2]));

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
                        // A category not listed in the categories section gives altro.png.
                        if (iconeMan.containsKey((idIcona))) {
                            dbManutenzione.setIcona(iconeMan.get(idIcona) + ".png");
                        } else {
                            dbManutenzione.setIcona("altro.png");
                        }

                        dbManutenzione.setIntervento(riga[0]);

                        if (riga[8].equals("0")) {
                            int kmProssimo = Integer.parseInt(riga[9]);
                            if (!riga[10].equals("2011-01-01")) {
                                data = new Date();
                                try {
                                    // Leggo data intervento successivo
                                    data = sdf.parse(riga[10]);
                                    // A next date that does not parse is only logged.
                                    richiediData.setTime(data);
                                    dbManutenzione.setProssimoData(richiediData.getTimeInMillis());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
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
                    // The column-name row after a header ends up here; the next row is parsed as
                    // data.
                    procedImport = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Load pass with a registered vehicle: refresh its odometer, broadcast the refresh actions
        // and return "".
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

                return "";
            }
        }

        // Returned in the preview pass, and when loading registered no vehicle.
        return nomeDaRitornare;

    }

    /**
     * Reads a sectioned CSV in two passes. In the preview pass (saveFile false) the vehicle is
     * built from its section and returned; in the load pass the caller's mezzo is registered, its
     * refuels and maintenance records are saved under it, and null is returned.
     */
    public DbMezzo  leggiFileRoadTrip(File fileFlusso, boolean saveFile, DbMezzo mezzo) {
        String idMezzoNuovo = "";
        caricaHmServizi();
        flusso = fileFlusso;
        DbMezzo mezzoRitorno = null;
        String lineaCsv = "";
        try {
            // The first line is read only to guess the field separator; the reader below opens the
            // file again from the start.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(fileFlusso));
            lineaCsv = bufferedReader.readLine();
            System.out.println(lineaCsv);
        } catch (
                IOException ex) {
            ex.printStackTrace();
        }
        char separaCampo =',';
        // When the first line starts with "ROAD", each quoted token longer than one character sets
        // the separator to its first character, so the last such token wins: "\";x\"" gives ';'.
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
            // Opened with the separator found above, ',' by default.
            CSVReader reader = new CSVReader(new FileReader(flusso),separaCampo,'"',false);
            int tipoRecord = 0;
            // Refuel dates try "yyyy-M-d HH:mm" and then "yyyy-M-d"; maintenance rows accept only
            // the first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm");
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-M-d");
            String[] nextLine;
            SqlMezzo sqlMezzo = new SqlMezzo();
            Calendar calendar = Calendar.getInstance();
            boolean daSaltare = false;
            mezzoRitorno = null;
            HashMap<String, List<String>> hmTipi = new HashMap<>(20);
            System.out.println("Il mezzo1 = " + mezzo);
            // Registration happens once, before any row is read; idMezzoNuovo and unitaMisura then
            // apply to every refuel and maintenance row.
            if (saveFile && mezzo != null) {
                idMezzoNuovo = sqlMezzo.registraMezzo(mezzo);
                System.out.println("Il mezzo = " + idMezzoNuovo);
                unitaMisura = mezzo.getUm1();
            }
            while(continuaCiclo) {
                nextLine = reader.readNext();
                if (nextLine != null) {
                    if (nextLine.length < 1)
                        continue;
                    //salta la riga successiva al titolo di sezione
                    if (daSaltare) {
                        // The row after each section title holds column names and is skipped.
                        daSaltare = false;
                        continue;
                    }
                    System.out.println("letto " + nextLine[0] +" "+nextLine.length);
                    // Section titles are matched exactly in several languages; each sets
                    // tipoRecord and skips the next row.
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
                    // Vehicle rows need at least 10 fields. "km" in column 1 gives distance unit 0
                    // (else 1), "/100" in column 2 gives consumption unit 0 (else 1), and column 5
                    // sets the volume unit: 0 when it contains "L", 1 for "gal", else 0.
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
                        if (nextLine[5].trim().contains("L")) {
                            m.setUm1(0);
                        } else if (nextLine[5].trim().toLowerCase().contains("gal")) {
                            m.setUm1(1);
                        } else
                            m.setUm1(0);
                        // The volume unit is saved for the refuel conversions below, before the
                        // range checks.
                        unitaMisura=m.getUm1();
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
                        // In the preview pass the built vehicle is kept for return (the last
                        // vehicle row wins) and its JSON is printed; the load pass builds it but
                        // saves the caller's mezzo instead.
                        if (!saveFile) {
                            new SqlMezzo();
                            System.out.println("json = " + sqlMezzo.codificaJson(m));
                            mezzoRitorno = m;
                            continue;
                        }
                    }
                    // Refuel rows need at least 10 fields; a row whose odometer, quantity or price
                    // does not parse is skipped.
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
                            rifornimento.setOdo(Integer.parseInt(nextLine[0]));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        try {
                            // Decimal commas are turned into dots before parsing, here and in the
                            // other numeric columns.
                            rifornimento.setQuantita(Double.parseDouble(nextLine[3].replace(',', '.')));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        // Quantities are converted when their unit does not match the vehicle's:
                        // "L" with unitaMisura not 0 is divided by 3.7854117, any other unit with
                        // unitaMisura not 1 is multiplied by it. 10 with "L" and unitaMisura 1
                        // becomes about 2.6417.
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
                        // An empty price column gives 0.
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
                        // A non-empty column 18 divides the price: 60 with 1.2 gives 50; a factor
                        // that does not parse is treated as 1.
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
                            // Unparseable coordinates are logged and left unset.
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


                        // Column 11 is used both as the station text and, when it is "2", as the
                        // marker for tipoRif 2.
                        rifornimento.setIndirizzoStation(nextLine[11]);
                        rifornimento.setNote(nextLine[9]);
                        if (nextLine[11].equals("2")) {
                            rifornimento.setTipoRif(2);
                        } else {
                            rifornimento.setTipoRif(1);

                        }
                        rifornimento.setIcona("");
                        sqlRif.registraRifornimento(rifornimento);

                    }
                    // Maintenance rows need at least 10 fields and a date with time. Note "column
                    // 0 column 4", price column 3 divided by a non-empty column 14, icon from an
                    // exact lookup of column 0, address column 5.
                    if (tipoRecord == 4) {
                        if (nextLine.length < 10)
                            continue;
                        SqlManutenzione sqlManutenzione = new SqlManutenzione();
                        DbManutenzione manutenzione = new DbManutenzione();
                        manutenzione.setMezzoId(idMezzoNuovo);
                        Date d = new Date();
                        try {
                            // A date without the time part is not accepted here, so the row is
                            // skipped.
                            d = sdf.parse(nextLine[1]);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        calendar.setTime(d);
                        manutenzione.setDataManutenzione(calendar.getTimeInMillis());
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
                            manutenzione.setPrezzo(manutenzione.getPrezzo()/fattore);
                        }

                        // Exact lowercase lookup: "Oil change" gives olio.png, "Oil change and
                        // filter" gives altro.png.
                        String testoServizio = nextLine[0];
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
        // Load pass that registered the caller's vehicle: refresh its odometer and broadcast the
        // refresh actions.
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
        // Null in the load pass; in the preview pass the last vehicle built, or null when the file
        // had no vehicle section.
        return mezzoRitorno;
    }

    /**
     * Turns a make into a brand icon name: lowercased, trimmed and suffixed with ".png", kept only
     * if it is in Constants.MARCHE, e.g. " Abc " gives "abc.png" when listed and auto.png
     * otherwise.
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
     * Returns the parsed date only when formatting it back gives the same text, so values the
     * parser accepts loosely, such as unpadded digits under a padded pattern, give null, as do
     * values that do not parse.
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

    /**
     * Closes the stream if it is not null and only prints an I/O error, so callers can use it in
     * finally blocks without more handling.
     */
    private static void chiudi(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  Legge un file XML di MyCar; se carica è vero registra mezzi, rifornimenti e manutenzioni.
     *  Restituisce i nomi dei mezzi trovati, separati da virgola.
     */
    public String leggiFileMyCar(File file, boolean carica) {
        String nomiMezzi = "";           // Nomi dei mezzi letti
        String nomeAttributo = "";       // Sezione in lettura (car, refuel, ...)
        String cognomeAttributo = "";    // Campo in lettura all'interno della sezione
        // Reused holders: a new instance is created at each car, record or refuel start tag, and
        // the previous one is finished at its end tag.
        DbMezzo iMezzo = new DbMezzo();
        DbRif iRifornimento = new DbRif();
        DbManutenzione iMaintenance = new DbManutenzione();
        this.carica = carica;
        // Filled by readVehicle in the zip path; in this method the vehicle ids go to iMezziTab
        // instead.
        leIdMezzi = new ArrayList<>(10);

        XmlPullParser xpp;
        FileInputStream io = null;
        try {
            io = new FileInputStream(file);
            xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(io, null);
            // Event loop: START_TAG picks the section (nomeAttributo) and field
            // (cognomeAttributo), TEXT hands the value to gestisciMezzo, gestisciRefuel or
            // gestisciServizio, and END_TAG of car, service_record, bill or refuel finishes the
            // record.
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {                      // evento = <tag>
                    /// Controllo il tipo di attributo ///
                    if (tag.equalsIgnoreCase("mycar")) {                    // Cominciato ad analizzare file Mycar
                        // The root element resets both names.
                        nomeAttributo = "";
                        cognomeAttributo = "";
                    } else {                  // Non segnalazione di apertura file MyCar allora puo essere "<campo>"
                        // Any other start tag is taken as a field name; the section tags below
                        // then clear it again.
                        cognomeAttributo = tag;
                    }
                    // The listed tags clear the section so their fields are ignored; preferences
                    // opens a section of its own.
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

                    // A new car resets its starting mileage and image, so the values of the
                    // previous car do not carry over.
                    if (tag.equalsIgnoreCase("car")) {                // Nuovo mezzo
                        iMezzo = new DbMezzo();
                        iMezzo.init();
                        miglia = 0;
                        immagine = "";
                        cognomeAttributo = "";
                        nomeAttributo = tag;
                    }

                    // Service records and bills build the same kind of record; only the icon
                    // keywords and name fields differ.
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

                    // okPrezzo is reset so each refuel decides again between a per-unit price and
                    // a total cost.
                    if (tag.equals("refuel")) {               // Cominciato ad analizzare un rifornimento
                        iRifornimento = new DbRif();
                        iRifornimento.init();
                        okPrezzo = false;
                        immagine = "";
                        cognomeAttributo = "";
                        nomeAttributo = tag;
                    }

                } else if (eventType == XmlPullParser.END_TAG) {                      // evento = </tag>
                    // At the end of a car its name is added to the returned list; cars must come
                    // before their records, because those look the vehicle up by name in
                    // iMezziTab.
                    if (tag.equalsIgnoreCase("car")) {
                        if (nomiMezzi.equals("")) {                             // Aggiungo i nomi dei mezzi letti
                            nomiMezzi = iMezzo.getNome();
                        } else {
                            nomiMezzi = nomiMezzi + ", " + iMezzo.getNome();
                        }
                        iMezzo.setAttivo(1);
                        // Load pass: register the vehicle, keep it under its name for the records
                        // that follow, set the calcolo_consumo preference for its id and store its
                        // photo.
                        if (carica) { // Inserisco nel DB
                            SqlMezzo tblAuto = new SqlMezzo();
                            String idMezzo = tblAuto.registraMezzo(iMezzo);
                            iMezzo.setTabId(idMezzo);
                            iMezziTab.put(iMezzo.getNome(), iMezzo);
                            PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext()).edit()
                                    .putBoolean("calcolo_consumo_" + idMezzo, true).apply();
                            // Carico la foto del mezzo, ridotta ad almeno 400 pixel per lato //
                            if (!immagine.equals("")) {
                                // The photo must be in the images folder next to the file;
                                // inCartellaImmagini rejects names that resolve outside it.
                                String path2 = file.getParent() + File.separator + "images" + File.separator + immagine;
                                if (inCartellaImmagini(file, path2) && new File(path2).exists()) {
                                    // First pass reads only the size; the sample size then doubles
                                    // while both halved sides stay at least 400. 3200x2400 halves
                                    // to 1600x1200 and 800x600 and stops (400x300 would be too
                                    // small), giving a sample size of 4.
                                    BitmapFactory.Options opzioni = new BitmapFactory.Options();
                                    opzioni.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(path2, opzioni);
                                    int larghezza = opzioni.outWidth;
                                    int altezza = opzioni.outHeight;
                                    int scala = 1;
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
                            // In the preview pass the name stands in for the tab id.
                            iMezzo.setTabId(iMezzo.getNome());
                            iMezziTab.put(iMezzo.getNome(), iMezzo);
                        }
                        // The starting mileage is kept per name for odometer fallback and
                        // trip-distance totals; it is 0 when the car had no init_mileage.
                        initMileage.put(iMezzo.getNome(), miglia);
                        System.out.println("Questo mezzo: " + iMezzo.getNome() + " con miglia " + miglia);
                        nomeAttributo = "";
                    }
                    //// Costruisco l'oggetto manutenzione in base al campo complessivo ///
                    if (tag.equalsIgnoreCase("service_record") || tag.equalsIgnoreCase("bill")) {
                        /// Scelgo un icona in base alle note (italiano e francese) ///
                        if (iMaintenance.getIcona().equals("")) {
                            // With no icon set, keywords in the notes pick one: Italian and French
                            // words for insurance, brakes, road tax, washing, service, tyres and
                            // fines, checked in this order; no match gives altro.png.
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
                            // Records whose car name matched no registered vehicle keep an empty
                            // vehicle id and are not saved.
                            if (!iMaintenance.getMezzoId().equals("")) { // Solo se associata a un mezzo
                                SqlManutenzione tblMaintenance = new SqlManutenzione();
                                String Id_maintenance = tblMaintenance.registraManutenzione(iMaintenance, true);
                                // Controllo e quindi associo la foto alla manutenzione//
                                if (!immagine.equals("")) {
                                    String path2 = file.getParent() + File.separator + "images" + File.separator + immagine;
                                    if (inCartellaImmagini(file, path2)) {
                                        // The photo is copied on a background thread and named
                                        // after the id of the new record.
                                        spostaFile(new File(path2), Id_maintenance);
                                    }
                                }
                            }
                        }
                        nomeAttributo = "";
                    }

                    ///** Costruisco rifornimento **///
                    if (tag.equalsIgnoreCase("refuel")) {
                        // Without cost_def_curr the price is per unit, so the total is price ×
                        // quantity: 1.8 × 40 = 72.
                        if (!okPrezzo) {      // se prezzo per litro, trasformo per totale
                            iRifornimento.setPrezzo(iRifornimento.getPrezzo() * iRifornimento.getQuantita());
                        }
                        if (carica) {
                            if (!iRifornimento.getMezzoId().equals("")) {
                                SqlRif tblRifornimento = new SqlRif();
                                //// Arrotondo il prezzo a due decimali //
                                try {
                                    // Rounded to two decimals by formatting with a period as
                                    // decimal separator and parsing back: 72.456 gives 72.46.
                                    iRifornimento.setPrezzo(Double.parseDouble(String.format(Locale.CANADA, "%.2f", iRifornimento.getPrezzo())));
                                } catch (NumberFormatException e) { e.printStackTrace(); }
                                if (iRifornimento.getOdo() == 0) {
                                    // A refuel without an odometer falls back to the starting
                                    // mileage of the last named car.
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
                    // Text counts only when both a section and a field are open; cognomeAttributo
                    // is then cleared so whitespace after the end tag is not taken for the value.
                    if (!nomeAttributo.equals("") && !cognomeAttributo.equals("")) {
                        if (nomeAttributo.equalsIgnoreCase("preferences")) {
                            // Any value other than "odometer" makes refuel distances trip
                            // distances that are added up.
                            if (cognomeAttributo.equals("refuelDistanceType")) {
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
                    cognomeAttributo = "";
                }
                eventType = xpp.next();
            }
            // Load pass: every vehicle kept in iMezziTab gets its odometer refreshed, then the
            // refresh broadcasts are sent.
            if (carica) {
                variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
                /* Per i mezzi inseriti aggiorno il contachilometri in base ai dati importati */
                iMezziTab.put(iMezzo.getNome(), iMezzo);
                // Entries are removed while iterating, so the map is empty for the next import.
                for (Iterator<Map.Entry<String, DbMezzo>> it = iMezziTab.entrySet().iterator(); it.hasNext(); ) {
                    DbMezzo valori = it.next().getValue();
                    SqlMezzo tblAuto = new SqlMezzo();
                    if (valori != null) {
                        if (valori.getTabId() != null) {
                            tblAuto.aggiornaOdoDaImport(valori.getTabId());
                        }
                    }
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
            // On a parse or I/O error the names collected so far are returned; records already
            // saved stay in the database.
            e.printStackTrace(); return nomiMezzi;
        } catch (FileNotFoundException e) {
            e.printStackTrace(); return nomiMezzi;
        } catch (IOException e) {
            e.printStackTrace(); return nomiMezzi;
        } finally {
            chiudi(io);
        }
        return nomiMezzi;
    }

    /**
     * True when the canonical path lies inside the images folder next to the file: "../x.jpg"
     * resolves outside and gives false, as does any I/O error while resolving.
     */
    private static boolean inCartellaImmagini(File file, String percorso) {
        try {
            String base = new File(file.getParent() + File.separator + "images").getCanonicalPath() + File.separator;
            return new File(percorso).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private DbMezzo gestisciMezzo(DbMezzo iAuto, String attId, String ts) {
        // The name is also kept in nomeAuto for later initMileage and iMezziTab lookups.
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
            // distance_unit "1" gives 0, any other value 1.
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
            try { miglia = Double.parseDouble(ts);
            } catch (NumberFormatException e) { miglia = 0; }
        } else if (attId.equalsIgnoreCase("fuel_type")) {
            // Fuel type codes map to fixed primary and secondary fuel indexes: "1" gives 4 and 1,
            // "4" gives 4 and 2; codes not listed leave the fuels unchanged.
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
                // The car's pictures value is stored whole, unlike the record pictures which keep
                // only the first name.
                immagine = ts;
        }
        return iAuto;
    }

    private DbManutenzione gestisciServizio(DbManutenzione nuovo, String chiave, String attuale) {

        // The record is linked to a vehicle only if a car with that name was already registered.
        if (chiave.equalsIgnoreCase("carName") || chiave.equalsIgnoreCase("car_name")) {
            if (iMezziTab.containsKey(attuale))
                nuovo.setMezzoId(iMezziTab.get(attuale).getTabId());
        } else if (chiave.equalsIgnoreCase("date")) {
            // Dates are read as "yyyy-MM-dd HH:mm" in English; on failure the current time is
            // kept.
            Calendar laData = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat sdf1;
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            try {
                laData.setTime(sdf1.parse(attuale));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            nuovo.setDataManutenzione(laData.getTimeInMillis());
        } else if (chiave.equalsIgnoreCase("cost")) {
            // Cost and odometer are parsed without a handler, so a bad value ends the whole import
            // through the caller's catches.
            nuovo.setPrezzo(Double.parseDouble(attuale));
        } else if (chiave.equalsIgnoreCase("odometer")) {
            nuovo.setOdo((int) Math.round(Double.parseDouble(attuale)));
        } else if (chiave.equalsIgnoreCase("note")) {
            nuovo.setNote(attuale);
        } else if (chiave.equalsIgnoreCase("bill_type_name")) {
            // Type and category names fill the note only while it is still empty, so a later note
            // field replaces them.
            if (nuovo.getNote().equals(""))
                nuovo.setNote(attuale);
        } else if (chiave.equalsIgnoreCase("service_categories")) {
            if (nuovo.getNote().equals(""))
                nuovo.setNote(attuale);
        } else if (chiave.equalsIgnoreCase("garage")) {
            nuovo.setOfficina(attuale);
        } else if (chiave.equalsIgnoreCase("pictures")) {
            // Only the first of several pipe-separated names is kept: "a.jpg|b.jpg" gives "a.jpg".
            immagine = attuale.split("\\|")[0];
            System.out.println("Questa service piccura = " + attuale + " e " + immagine);
        }

        return nuovo;
    }

    private DbRif gestisciRefuel(DbRif nuovo, String chiave, String attuale) {
        // The car name both links the refuel and selects the running total in initMileage.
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
            // Trip mode adds each distance to the car's running total: start 1000, then distances
            // 300 and 250 give odometers 1300 and 1550.
            if (distanzaTrip) {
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
            // From now on price is ignored for this refuel and the end tag does not multiply the
            // value by the quantity.
            okPrezzo = true;
            nuovo.setPrezzo(Double.parseDouble(attuale));
        } else if (chiave.equalsIgnoreCase("fuel_type")) {
            if (iMezziTab.containsKey(nomeAuto)) {
                DbMezzo m = iMezziTab.get(nomeAuto);
                // The refuel is on the second fuel when the value equals the vehicle's
                // Alimentazione2 minus 1: with Alimentazione2 2, "1" gives tipoRif 2.
                if (m.getAlimentazione2() > 0 && ("" + (m.getAlimentazione2() - 1)).equals(attuale)) {
                    nuovo.setTipoRif(2);
                } else {
                    nuovo.setTipoRif(1);
                }
            } else {
                nuovo.setTipoRif(1);
            }
        } else if (chiave.equalsIgnoreCase("refuel_type")) {
            // refuel_type "1" marks a partial refuel.
            nuovo.setParziale(attuale.equals("1") ? 1 : 0);
        } else if (chiave.equalsIgnoreCase("pictures")) {
            immagine = attuale.split("\\|")[0];
            System.out.println("Questa refuel piccura = " + attuale + " e " + immagine);
        }

        return nuovo;
    }

    private String vediMarca(String marca) {
        // Spaces are removed first; one hyphenated make is then replaced by a fixed short name.
        marca = marca.replaceAll(" ", "");
        if (marca.trim().equalsIgnoreCase("Mercedes-Benz"))
            marca = "mercedes";
        String marcaIcon = marca.toLowerCase().trim() + ".png";
        // The icon name is kept only if a string resource of that name exists (getIdentifier
        // returns 0 when it does not); "Abc Def" checks "abcdef.png".
        int hasIt = DBAdapter.getInstance().getContext().getResources().getIdentifier(marcaIcon,
                "string",
                DBAdapter.getInstance().getContext().getPackageName());
        if (hasIt > 0) return marcaIcon;
        else return "auto.png";
    }

    public boolean spostaFile(File sourceFile, String name) {

        final File fSave = sourceFile;
        final String nameFoto = name;

        // The copy runs on a new thread, so this method returns true before the file is copied.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                String path = fSave.toString();
                // The extension is everything from the last '.' of the source path, so "pic.jpg"
                // is stored as "<id>.jpg".
                String fileExtension = path.substring(path.lastIndexOf("."), path.length());
                try {
                    in = new FileInputStream(fSave);
                    // Other photos for the same id are deleted before the new file is written.
                    DBAdapter.getInstance().cancellaAltreFoto(nameFoto);
                    // The destination is the photos folder under the app's external files
                    // directory, with the record id as file name.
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
                } finally {
                    chiudi(in);
                    chiudi(out);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
        return true;
    }

    /**
     * Reads a ';' or ',' separated CSV with three sections (vehicles, refuels, services) whose
     * header rows start with "make", "model". The preview pass returns the vehicle names; the load
     * pass registers vehicles, saves records of the vehicles it registered and returns "".
     */
    public String leggiFileFuellog(File flusso, boolean appendi) {
        System.out.println("ok tenta fuellog");
        ArrayList<String> chavi = new ArrayList<>(20);
        HashMap<String, String> nomiDaRif = new HashMap<>(20);
        HashMap<String, String> laMappa;
        String car = "";
        // Lines of the form "keyword<TAB>icon" from descrizioniSpese build the map used to pick
        // service icons; chavi keeps the keywords in their original order for substring matching.
        for (String strLine : DBAdapter.getInstance().descrizioniSpese()) {
            if (strLine.contains("\t")) {
                // carico la mappa col da rimpiazzare e il rimpiazzaCon
                String[] mieStringhe = strLine.split("\t");
                // Lines with a tab but fewer than two fields are ignored.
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
            // The second line decides the separator.
            BufferedReader input = new BufferedReader(new FileReader(flusso));
            input.readLine();
            incipit = input.readLine();
            System.out.println(incipit);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // separatore ';' salvo file che inizia con "make", separato da ','
        char sepa = 59;
        // A second line starting with the quoted word make followed by a comma switches the
        // separator to ','.
        if (incipit != null) {
            if (incipit.startsWith("\"make\",")) sepa = 44;
        }

        String esito = "";
        try {
            // Opened from the start again with the chosen separator.
            CSVReader reader = new CSVReader(new FileReader(this.flusso), sepa, '\"', true);

            String[] prossLine;
            SimpleDateFormat dataLetta;

            dataLetta = new SimpleDateFormat("yyyy-MM-dd");
            SqlMezzo sqlMezzo = new SqlMezzo();
            SqlRif sqlRiforn;
            Calendar cal = Calendar.getInstance();

            while ((prossLine = reader.readNext()) != null) {
                // Any row shorter than three fields closes the current section, so its header must
                // come again before data rows are read.
                if (prossLine.length < 3) {
                    // riga corta: chiude la sezione corrente e prosegue
                    inCoda = false;
                    inDataCoda = false;
                    inNotaCoda = false;
                    continue;
                }
                // The third column name tells the section apart: note for vehicles, date for
                // refuels, title for services.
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
                // Vehicle rows: name is "make model"; the 1-based unit codes are shifted to
                // 0-based, so "2" gives 1; values that do not parse fall back to 0 or 1 and are
                // then range-checked.
                if (inCoda) {
                    DbMezzo car1 = new DbMezzo();
                    car1.init();
                    car1.setNome(prossLine[0].trim() + " " + prossLine[1].trim());
                    try {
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
                    // Names are collected in both passes, separated by commas without spaces.
                    esito = esito.equals("") ? car1.getNome() : esito + "," + car1.getNome();
                    // In the preview pass the vehicle is not registered.
                    if (!appendi) continue;
                    String carid = sqlMezzo.registraMezzo(car1);
                    laMappa.put(car1.getNome(), carid);
                }
                // Refuel rows: in the load pass they are saved only for a vehicle registered from
                // this file, matched by "make model"; a row whose date or odometer does not parse
                // is skipped.
                if (inDataCoda) {
                    sqlRiforn = new SqlRif();
                    DbRif rif = new DbRif();
                    rif.init();
                    car = prossLine[0].trim() + " " + prossLine[1].trim();
                    if (appendi) {
                        if (laMappa.containsKey(car)) {
                            rif.setMezzoId(laMappa.get(car));
                        } else continue;
                    }

                    rif.setMarca("");
                    rif.setIndirizzoStation("");
                    Date lGio = new Date();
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
                    // Column 6 "1" marks a partial refuel.
                    if (prossLine[6].equals("1")) rif.setParziale(1);
                    else rif.setParziale(0);

                    // Column 5 is a unit price and is multiplied by the quantity: 1.5 × 40 gives
                    // 60.
                    Double prezzoMio = prossLine[5].equals("") ? 0 : Double.parseDouble(prossLine[5]);
                    prezzoMio *= rif.getQuantita();
                    rif.setPrezzo(prezzoMio);
                    rif.setNote(prossLine[7]);
                    rif.setTipoRif(1);

                    rif.setIcona("");
                    sqlRiforn.registraRifornimento(rif);
                }

                // Service rows need at least 7 fields; in the load pass the vehicle must be one
                // registered from this file.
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
                    try {
                        ser.setOdo((int) Math.round(Double.parseDouble(prossLine[4])));
                    } catch (NumberFormatException ignored) {
                    }
                    ser.setNote(prossLine[6].trim());
                    if (prossLine[5].equals("")) ser.setPrezzo(0d);
                    else
                        ser.setPrezzo(Double.parseDouble(prossLine[5]));
                    // The lowercased title is first looked up exactly; otherwise the first keyword
                    // in chavi contained in it gives the icon, and the title is put in front of
                    // the note. "front brake pads" with keyword "brake" gets that keyword's icon.
                    String nomeServ = prossLine[2].toLowerCase().trim();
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
                    // The original title is kept as the intervention text.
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
        // Load pass: refresh the odometer of every vehicle registered from this file and clear the
        // map, then broadcast the refresh actions.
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

    public String leggiFileSpritmonitor(File fileSelezionata, boolean salva) {
        caricaHmServizi();

        // Expects a folder; only files ending in "_costs.csv" and "_fuelings.csv" are read, and
        // the part of the name before the first underscore identifies the car.
        File[] files = fileSelezionata.listFiles();

        // Reset per call; shared with the two file readers so a car found in both of its files is
        // registered once.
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
        // Builds the returned list of car keys joined by ", "; in the load pass each mapped
        // vehicle's odometer is also refreshed.
        for (HashMap.Entry<String, String> entry : leAuto.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            car += sepa + key;
            if (salva)
                new SqlMezzo().aggiornaOdoDaImport(value);
            sepa = ", ";
        }
        // Only the vehicle refresh broadcast is sent here.
        if (salva) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            localIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(localIntent);
        }
        System.out.println("CheAuto = " + car);

        return car;
    }

	
	
	private String trattaCostiSprit(File nomeFile, boolean caEsegui){
		/**
		*   Questo metodo riceve il nome di un file, che rappresenta una sola auto. Se caEsegui è false è la prima fase:
		*   carica le auto trovate e restituisce il nome dell'auto al metodo chiamante.
		**/

		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		final Calendar cal = Calendar.getInstance();
		// The car key is the file name up to the first underscore: "car1_costs.csv" gives "car1".
		final String nomeAuto = nomeFile.getName().split("_")[0];
		CSVReader flCSVAuto;
		
		/**
		 * Controllo se questa auto è già stata importata, nel caso che ci siano più file di questa auto da leggere
		**/
		if (leAuto.containsKey(nomeAuto)){
			// A car already met in another file keeps its id ("" if it was only recorded in a
			// preview pass).
			idMezzo = leAuto.get(nomeAuto);
		}else{
			idMezzo="";
		}
		
		
		try {
			// Semicolon-separated with double-quote quoting.
			flCSVAuto = new CSVReader(new FileReader(nomeFile),';','"',false);
			String[] rigaCSVAuto;
			SqlMezzo sqlMezzo = new SqlMezzo();
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){
				//preparo i dati della manutenzione
				System.out.println("Lettura costi "+ Arrays.asList(rigaCSVAuto));

				
				// Rows with fewer than 6 fields, a null first field or a header containing "dat"
				// in the first column are skipped.
				if (rigaCSVAuto.length<6) continue;
				if (rigaCSVAuto[0]==null) continue;
  				if (rigaCSVAuto[0].toLowerCase().contains("dat")) continue;
				DbManutenzione auxMan = new DbManutenzione();
				auxMan.init();
				
				//data manutenzione
				Date appD = new Date();
				try {
					// Dates are day.month.year; a row with a bad date, odometer or price is
					// skipped.
					appD = sdf.parse(rigaCSVAuto[0]);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				cal.setTime(appD);
				auxMan.setDataManutenzione(cal.getTimeInMillis());
				
				//odo
				String stringaKm = rigaCSVAuto[1].replaceAll(",", ".");
				// Decimal commas become dots and the odometer is rounded: "12345,6" gives 12346.
				try {
					auxMan.setOdo((int)Math.round(Double.parseDouble(stringaKm)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//quantità
				auxMan.setQuantita(1);
				
				
				//prezzo
				String appostoS = rigaCSVAuto[3].replaceAll(",", ".");
				if (appostoS.equals("")) {
					auxMan.setPrezzo(0);
				}else{
					try {
						auxMan.setPrezzo(Double.parseDouble(appostoS));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}
				}
				
				//note
				auxMan.setNote(rigaCSVAuto[5].trim());
				
				//icona e servizio
				String stringa = rigaCSVAuto[2].trim();
				// The first hmServizi key contained in the type text sets the icon; with altro.png
				// or no match, the type text is put in front of the note so it is not lost.
				boolean trovato = false;
				for (Map.Entry<String, String> entry : hmServizi.entrySet()) {
				    String chiave = entry.getKey();
				    String valore = entry.getValue();
				    if (stringa.toLowerCase().contains(chiave)){
				    	System.out.println("CE CE MANCA '"+stringa.toLowerCase()+"' " + valore);
				    	auxMan.setIcona(valore);
				    	if (valore.equals("altro.png")){
					    	if (auxMan.getNote().equals("")){
					    		auxMan.setNote(stringa);
					    	}else{
					    		auxMan.setNote(stringa+" - "+auxMan.getNote());			    		
					    	}
				    	}
				    	trovato = true;
				    	break;
				    }
				}
				if (!trovato) {
				    	System.out.println("MANCA MANCA '"+stringa.toLowerCase()+"'");
				    	auxMan.setIcona("altro.png");
				    	if (auxMan.getNote().equals("")){
				    		auxMan.setNote(stringa);
				    	}else{
				    		auxMan.setNote(stringa+" - "+auxMan.getNote());			    		
				    	}
				}
				// The type text is also kept as the intervention.
				auxMan.setIntervento(stringa);
				
						
				// Load pass: a car without an id is registered as "Vehicle <key>" before its first
				// record, and its id is kept in leAuto for the following rows and files.
				if (caEsegui){	//se non è la prima fase, cioè se la prima fase è già stata fatta
					SqlManutenzione sqlCosa = new SqlManutenzione();
					if (idMezzo.equals("")){		//l'auto non era ancora nel database
						//inserimento del mezzo nel database
						DbMezzo nuovoMezzo = new DbMezzo();
						nuovoMezzo.init();
						nuovoMezzo.setMarcaVeicolo("auto.png");
						nuovoMezzo.setAttivo(1);
						nuovoMezzo.setTipo("Auto");
						nuovoMezzo.setColore("");
						nuovoMezzo.setMediaKmGiorno(30);
						nuovoMezzo.setDataAcquisto(0L);
						nuovoMezzo.setDataVendita(0L);
						nuovoMezzo.setViaggioAttuale(null);
						nuovoMezzo.setNome("Vehicle "+nomeAuto);
						
						sqlMezzo.registraMezzo(nuovoMezzo);
						idMezzo = sqlMezzo.registraMezzo(nuovoMezzo);
				    	leAuto.put(nomeAuto,idMezzo);
					}

					auxMan.setMezzoId(idMezzo);
					sqlCosa.registraManutenzione(auxMan,true);	
				}else{
					// Preview pass: the car is only recorded as found.
					leAuto.put(nomeAuto,"");	//non si conosce ancora il mezzo ma si salva il fatto che è stato trovato
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nomeAuto;
	}

	private String trattaRifSprit(File nomeFile, boolean caEsegui){
		/**
		*   Questo metodo riceve il nome di un file, che rappresenta una sola auto. Se caEsegui è false è la prima fase:
		*   carica le auto trovate e restituisce il nome dell'auto al metodo chiamante.
		**/
			
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		final Calendar cal = Calendar.getInstance();
		CSVReader flCSVAuto;

		// Same car key as in trattaCostiSprit, so the costs and fuelings of one car go to the same
		// vehicle.
		final String nomeAuto = nomeFile.getName().split("_")[0];
		
		/**
		 * Controllo se questa auto è già stata importata, nel caso che ci siano più file di questa auto da leggere
		**/
		if (leAuto.containsKey(nomeAuto)){
			idMezzo = leAuto.get(nomeAuto);
		}else{
			idMezzo="";
		}
		
		try {
			// Semicolon-separated with double-quote quoting.
			flCSVAuto = new CSVReader(new FileReader(nomeFile),';','"',false);
			String[] rigaCSVAuto;
			SqlMezzo sqlMezzo = new SqlMezzo();
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){
				//preparo i dati del rifornimento
				System.out.println("Lettura rif "+ Arrays.asList(rigaCSVAuto));

  				// Rows with fewer than 20 fields, a null first field or "dat" in the first column
  				// are skipped.
  				if (rigaCSVAuto.length<20) continue;
  				if (rigaCSVAuto[0]==null) continue;
  				if (rigaCSVAuto[0].toLowerCase().contains("dat")) continue;
				DbRif auxRif = new DbRif();
				auxRif.init();
				
				//data rifornimento
				Date appD = new Date();
				try {
					// A row whose date, odometer, quantity or price does not parse is skipped.
					appD = sdf.parse(rigaCSVAuto[0]);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				cal.setTime(appD);
				auxRif.setDataRif(cal.getTimeInMillis());
				
				//odo
				String stringaKm = rigaCSVAuto[1].replaceAll(",", ".");
				try {
					auxRif.setOdo((int)Math.round(Double.parseDouble(stringaKm)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//litri
				String appostoS = rigaCSVAuto[3].replaceAll(",", ".");
				try {
					auxRif.setQuantita(Double.parseDouble(appostoS));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//prezzo			
				appostoS = rigaCSVAuto[4].replaceAll(",", ".");
				try {
					auxRif.setPrezzo(Double.parseDouble(appostoS));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				//parziale
				appostoS = rigaCSVAuto[6];
				// All refuels are stored as first-fuel, full-tank records apart from what init
				// sets.
				auxRif.setTipoRif(1);
				
				//marca
				auxRif.setMarca(rigaCSVAuto[16]);
				
				//indirizzo della stazione
				auxRif.setIndirizzoStation(rigaCSVAuto[18]+" "+rigaCSVAuto[19]+" " +rigaCSVAuto[17]);
				
				// Load pass: same one-time registration of "Vehicle <key>" as for costs, then the
				// refuel is saved under it.
				if (caEsegui){
					SqlRif sqlCosa = new SqlRif();
					if (idMezzo.equals("")){		//l'auto non era ancora nel database
						DbMezzo nuovoMezzo = new DbMezzo();
						nuovoMezzo.init();
						nuovoMezzo.setMarcaVeicolo("auto.png");
						nuovoMezzo.setAttivo(1);
						nuovoMezzo.setTipo("Auto");
						nuovoMezzo.setColore("");
						nuovoMezzo.setMediaKmGiorno(30);
						nuovoMezzo.setDataAcquisto(0L);
						nuovoMezzo.setDataVendita(0L);
						nuovoMezzo.setViaggioAttuale(null);
						nuovoMezzo.setNome("Vehicle "+nomeAuto);
						
						sqlMezzo.registraMezzo(nuovoMezzo);
						idMezzo = sqlMezzo.registraMezzo(nuovoMezzo);
				    	leAuto.put(nomeAuto,idMezzo);
					}

					auxRif.setMezzoId(idMezzo);
					sqlCosa.registraRifornimento(auxRif);	
				}else{
					// Preview pass: the car is only recorded as found.
					leAuto.put(nomeAuto,"");
			    	System.out.println("carica leAuto "+nomeAuto);

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nomeAuto;
	}
	

	public String leggiFileFuelBuddy(File leCartelle, boolean inserisci) {
		//leCartelle è la cartella che contiene i file di dati

		caricaHmServizi();
		// Expects Vehicles.csv and Fuel_Log.csv in the folder; each file's first non-empty row is
		// its header and is skipped.
		flusso = new File(leCartelle + File.separator +"Vehicles.csv");
		CSVReader flCSVAuto;
		String lastAutoId="";			//id dell'ultima auto creata
		String lastAutoName = "";
		HashMap<String, String> hmAuto = new HashMap<>();		//contiene quali sono state le auto salvate e il corrispondente Id della tabella mezzi
		// One calendar serves every log row; only day, month and year are set below, so the time
		// of day stays as it was when the calendar was created.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
	
		
		try {
			flCSVAuto = new CSVReader(new FileReader(flusso),',','"',false);
			String[] rigaCSVAuto;
			boolean primaRiga = true;
			SqlMezzo sqlMezzo = new SqlMezzo();
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){				
				if (rigaCSVAuto.length<1) continue;
				if (primaRiga) {primaRiga =false;continue;}
				
				//creo il mezzo
				DbMezzo nuovoMezzo = new DbMezzo();
				// Brand icon from column 1, name "column 1 column 2", year column 3 (left unset
				// when not a number), plate column 4.
				nuovoMezzo.setMarcaVeicolo(controllaMarca(rigaCSVAuto[1]));
				nuovoMezzo.setNome(rigaCSVAuto[1] + " " + rigaCSVAuto[2]);
				try{
					nuovoMezzo.setAnno(Integer.parseInt(rigaCSVAuto[3]));
				} catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
				nuovoMezzo.setTarga(rigaCSVAuto[4]);

				String aux = "";
				String noteMezzo = "";
				// Notes join the VIN, the insurance and column 7, each non-empty part on its own
				// line, e.g. "vin: X\ninsurance: Y".
				if (!rigaCSVAuto[5].equals("")){
					noteMezzo = "vin: "+rigaCSVAuto[5];
					nuovoMezzo.setNote(noteMezzo);
					aux = "\n";
				}
				if (!rigaCSVAuto[6].equals("")){
					noteMezzo = noteMezzo+aux+"insurance: "+rigaCSVAuto[6];
					nuovoMezzo.setNote(noteMezzo);
					aux = "\n";
				}
				if (!rigaCSVAuto[7].equals("")){
					nuovoMezzo.setNote(noteMezzo+aux+rigaCSVAuto[7]);
				}

				// Column 9 is the vehicle's key in the log file.
				String rifAuto = rigaCSVAuto[9];
				nuovoMezzo.setTipo("Auto");
				nuovoMezzo.setAttivo(1);
				lastAutoName = nuovoMezzo.getNome();

				System.out.println("Fatto mezzo "+nuovoMezzo.getNome()+" marca "+nuovoMezzo.getMarcaVeicolo()+" anno "+nuovoMezzo.getAnno()+" carica "+inserisci);
				// Only the load pass registers vehicles and fills hmAuto, so the log section below
				// saves nothing in a preview pass.
				if (inserisci){
			    	lastAutoId = sqlMezzo.registraMezzo(nuovoMezzo);
			    	hmAuto.put(rifAuto,lastAutoId);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}


		
		
		// . . . . ora i rifornimenti
		flusso = new File(leCartelle + File.separator +"Fuel_Log.csv");
		System.out.println("Ora prova con "+flusso.getAbsolutePath());
		try {
			flCSVAuto = new CSVReader(new FileReader(flusso),',','"',false);
			String[] rigaCSVAuto;
			boolean primaRiga = true;
			while ((rigaCSVAuto=flCSVAuto.readNext())!= null){
				//preparo i dati del rifornimento
				if (rigaCSVAuto.length<1) continue;
				// Column 17 gives the event type; rows where it is not an integer are skipped.
				if (primaRiga) {primaRiga =false;continue;}
				int tipoEvento;
				try{
					tipoEvento = Integer.parseInt(rigaCSVAuto[17]);
				}catch(Exception ex){
					ex.printStackTrace();
					continue;
				}
				
				//controllo a quale auto si riferisce
				System.out.println("con leId "+rigaCSVAuto[1]+" tr "+tipoEvento);
				// Column 1 must match the key of a vehicle registered above.
				if (hmAuto.containsKey(rigaCSVAuto[1])){
					String appAutoId = hmAuto.get(rigaCSVAuto[1]);
					System.out.println("Ecco con cheId = "+appAutoId);


					// Type 0 is a refuel. Day, month and year come from columns 13, 14 and 15, the
					// month shifted to 0-based: "3" sets Calendar.MONTH to 2.
					if (tipoEvento==0){	//*****************		rifornimento di carburante
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rigaCSVAuto[13]));
						cal.set(Calendar.MONTH, Integer.parseInt(rigaCSVAuto[14])-1);
						cal.set(Calendar.YEAR, Integer.parseInt(rigaCSVAuto[15]));
						
						SqlRif sqlCosa = new SqlRif();

						DbRif nuovoRif = new DbRif();
						nuovoRif.init();

						nuovoRif.setMezzoId(appAutoId);
						nuovoRif.setMarca("");
						nuovoRif.setIndirizzoStation("");
						nuovoRif.setDataRif(cal.getTimeInMillis());
						try{
							nuovoRif.setOdo((int)Math.round(Double.parseDouble(rigaCSVAuto[2])));
						} catch(NumberFormatException nfe){
							nfe.printStackTrace();
							continue;
						}
						try{
							nuovoRif.setQuantita(Double.parseDouble(rigaCSVAuto[3]));
						} catch(NumberFormatException nfe){
							nfe.printStackTrace();
							continue;
						}
						// Column 4 "0" is a full tank; any other value partial.
						if (rigaCSVAuto[4].equals("0")) {
							nuovoRif.setParziale(0);
						}else{
							nuovoRif.setParziale(1);
						}
						if (rigaCSVAuto[6].equals("")){
							nuovoRif.setPrezzo(0);
						}else{
							try{
								nuovoRif.setPrezzo(Double.parseDouble(rigaCSVAuto[6]));
							} catch(NumberFormatException nfe){
								nfe.printStackTrace();
								continue;
							}
						}
						// The brand is kept unless it is the literal text "null".
						if (!rigaCSVAuto[10].equals("null")){
							nuovoRif.setMarca(rigaCSVAuto[10]);
						}
						nuovoRif.setIndirizzoStation(rigaCSVAuto[11]);
						nuovoRif.setNote(rigaCSVAuto[12]);

						nuovoRif.setTipoRif(1);
						nuovoRif.setIcona("");

						System.out.println("Fatto rif "+nuovoRif.getDataRif()+" marca "+nuovoRif.getMarca());
						
				    	sqlCosa.registraRifornimento(nuovoRif);
					}
					// Types 1 and 2 become maintenance records: workshop column 11, note column
					// 12, and an icon from an exact lookup of column 18.
					if (tipoEvento==1 || tipoEvento==2){
							cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rigaCSVAuto[13]));
							cal.set(Calendar.MONTH, Integer.parseInt(rigaCSVAuto[14])-1);
							cal.set(Calendar.YEAR, Integer.parseInt(rigaCSVAuto[15]));
							SqlManutenzione sqlCosa = new SqlManutenzione();
							DbManutenzione nuovoMan = new DbManutenzione();
							nuovoMan.init();
							
							nuovoMan.setMezzoId(appAutoId);
							nuovoMan.setDataManutenzione(cal.getTimeInMillis());
							try{
								nuovoMan.setOdo((int)Math.round(Double.parseDouble(rigaCSVAuto[2])));
							} catch(NumberFormatException nfe){
								nfe.printStackTrace();
								continue;
							}
							nuovoMan.setQuantita(1);
							if (rigaCSVAuto[6].equals("")){
								nuovoMan.setPrezzo(0);
							}else{
								try{
									nuovoMan.setPrezzo(Double.parseDouble(rigaCSVAuto[6]));
								} catch(NumberFormatException nfe){
									nfe.printStackTrace();
									continue;
								}
							}
							nuovoMan.setOfficina(rigaCSVAuto[11]);
							nuovoMan.setNote(rigaCSVAuto[12]);
							String cosaStr = rigaCSVAuto[18];
							//cerco quale icona associare
							if (hmServizi.containsKey(cosaStr.toLowerCase())){
								nuovoMan.setIcona(hmServizi.get(cosaStr.toLowerCase()));
							}else{
								nuovoMan.setIcona("altro.png");
							}
							nuovoMan.setIntervento(rigaCSVAuto[18]);
							System.out.println("Fatto man "+nuovoMan.getDataManutenzione()+" cosa "+nuovoMan.getIcona());

					    	sqlCosa.registraManutenzione(nuovoMan, true);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}


		//lastAutoId contiene l'id dell'ultima auto caricata
		if (inserisci && !lastAutoId.equals("")){
			//aggiorno gli odo dei mezzi importati
			SqlMezzo sqlAuto = new SqlMezzo();	
			// Every inserted vehicle is updated.
			for (String idAuto : hmAuto.values()) {
				// Runs only in the load pass when a vehicle was registered: refresh every
				// registered vehicle's odometer, then broadcast.
				sqlAuto.aggiornaOdoDaImport(idAuto);
			}

			//aggiorno i mezzi
			Intent actionLOCALE = new Intent();
			actionLOCALE.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
	       	actionLOCALE.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
	       	LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(actionLOCALE);
	       	
	       	//…ed il promemoria
			Intent actionPromemoria = new Intent();
			actionPromemoria.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
			actionPromemoria.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
			LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(actionPromemoria);

			variePreferenze = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
			return "";
				
		}else{	//è la prima fase
			// Preview pass: returns the name of the last vehicle read.
			String allAutoStr = "";
			String virgola = "";
			for (String name: hmAuto.keySet()){
				allAutoStr += virgola;
				allAutoStr += name;
				virgola =",";				
			}
			return lastAutoName;
		}	
	}


    /**
     * Reads a SQLite file table by table through column positions, using iMezziTab to map each
     * source car id to the registered vehicle.
     */
    private class MySQLiteOpenHelper
    {
        /**
         * Returns the comma-separated car names. With REGISTRA false only the car table is read;
         * with true the cars are registered and their refuels, expenses, maintenance, insurance,
         * oil changes and reminders are written too.
         */
        public String readCars(File dbfile,boolean REGISTRA)
        {
            // Maintenance icons indexed by the source type column: type 6 gives olio.png; a type
            // past the end gives altro.png.
            String[] ICONEMANU ={
                    "altro.png",
                    "condizionatore.png",
                    "filtroaria.png",
                    "batteria.png",
                    "cinghia.png",
                    "carrozzeria.png",
                    "olio.png",
                    "freni.png",
                    "freni.png",
                    "filtroaria.png",
                    "olio.png",
                    "frizione.png",
                    "condizionatore.png",
                    "pistone.png",
                    "altro.png",
                    "filtrogasolio.png",
                    "altro.png",
                    "altro.png",
                    "altro.png",
                    "tagliando.png",
                    "lampadine.png",
                    "cambiopneu.png",
                    "filtroolio.png",
                    "altro.png",
                    "ruote.png",
                    "candele.png",
                    "altro.png",
                    "ammortizzatori.png",
                    "equilibratura.png",
                    "altro.png",
                    "convergenza.png",
                    "tergicristallo.png",
                    "prestazioni.png",
                    "altro.png"
            };
            // Expense icons indexed the same way: type 2 gives lavaggio.png.
            String[] ICONESPESA =
                    {
                            "altro.png",
                            "prontointervento.png",
                            "lavaggio.png",
                            "money.png",
                            "multa.png",
                            "parcheggio.png",
                            "money.png",
                            "revisione.png",
                            "addmoney.png",
                            "tasse.png",
                            "autostrada.png"
                    };
            String ris="";

            SqlMezzo hmezzi= new SqlMezzo();
            // Cleared so only cars from this file are linked.
            iMezziTab.clear();
            SQLiteDatabase mydatabase = SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

            Cursor mCursor = mydatabase.query(false, "car", null, null, null, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                do
                {
                    // Car columns: 0 id, 1 name, 2 make (mapped by vediMarca), 3 note.
                    String nome = mCursor.getString(1);
                    System.out.println("Trovato " + nome);
                    if (ris.equals(""))
                        ris = nome;
                    else
                        ris += ", " + nome;

                    DbMezzo m = new DbMezzo();
                    m.init();
                    m.setNome(mCursor.getString(1));
                    m.setMarcaVeicolo(vediMarca(mCursor.getString(2)));
                    m.setNote(mCursor.getString(3));
                    m.setAlimentazione1(1);
                    m.setAttivo(1);
                    // Registered cars are kept under their source id as text, the key the child
                    // tables use in column 1.
                    if(REGISTRA)
                    {
                        m.setTabId(hmezzi.registraMezzo(m));
                        iMezziTab.put("" + mCursor.getInt(0), m);
                    }

                } while (mCursor.moveToNext());
            }

            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();

            // Child tables are read only in the load pass and only when a car was registered.
            if(REGISTRA && !iMezziTab.isEmpty())
            {
                SqlRif handler = new SqlRif();
                mCursor = mydatabase.query(false, "refueling", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    int alim1=1;
                    int alim2=0;
                    do
                    {
                        // Refuel columns: 1 car, 2 date, 3 total price, 4 unit price, 5 odometer,
                        // 6 full flag, 7 fuel kind, 8 brand, 9 note. The quantity is price ÷ unit
                        // price: 60 ÷ 1.5 gives 40.
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbRif r = new DbRif();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataRif(mCursor.getLong(2));
                            r.setPrezzo(TabAdapter.round(mCursor.getDouble(3),2));
                            r.setQuantita(TabAdapter.round(r.getPrezzo() / mCursor.getDouble(4),3));
                            r.setOdo(mCursor.getInt(5));
                            // A positive flag marks a full tank.
                            if (mCursor.getInt(6) > 0)
                                r.setParziale(0);
                            else
                                r.setParziale(1);
                            r.setTipoRif(1);
                            int a = 1;
                            // Fuel kind 0 or 3 counts as fuel 1, any other as fuel 2; a kind
                            // different from the car's first fuel is kept as its second.
                            if (mCursor.getInt(7) == 3 || mCursor.getInt(7) == 0)
                                a = 1;
                            else
                                a = 2;

                            if (m.getAlimentazione1() == 0)
                                alim1=a;
                            else
                            {
                                if (m.getAlimentazione1() != a)
                                    alim2 = a;

                            }
                                m.setAlimentazione1(alim1);
                                m.setAlimentazione2(alim2);
                            r.setMarca(mCursor.getString(8));
                            if(!mCursor.isNull(9))
                                r.setNote(mCursor.getString(9));
                            handler.registraRifornimento(r);
                        }
                    } while (mCursor.moveToNext());
                }

                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();

                SqlManutenzione mhandler = new SqlManutenzione();
                mCursor = mydatabase.query(false, "expense", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        // Expense columns 3 and 7 are joined on separate lines into the note;
                        // column 8 is the workshop and column 2 picks the icon.
                        String a="";
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(4));
                            r.setPrezzo(mCursor.getDouble(5));
                            r.setOdo(mCursor.getInt(6));
                            if(!mCursor.isNull(3))
                                a= mCursor.getString(3);
                            if(!mCursor.isNull(7))
                            a=(a.equals("")? mCursor.getString(7) : a + "\n" + mCursor.getString(7));
                            r.setNote(a);
                            r.setOfficina(mCursor.getString(8));
                            int tp = mCursor.getInt(2);
                            if(ICONESPESA.length>tp)
                                r.setIcona(ICONESPESA[tp]);
                            else
                                r.setIcona("altro.png");
                            mhandler.registraManutenzione(r, true);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();


                // Maintenance columns: 2 type, 3 date, 4 price, 5 odometer, 6 note, 7 workshop.
                mCursor = mydatabase.query(false, "maintenance", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(3));
                            r.setPrezzo(mCursor.getDouble(4));
                            r.setOdo(mCursor.getInt(5));
                            r.setNote(mCursor.getString(6));
                            r.setOfficina(mCursor.getString(7));
                            int tp =mCursor.getInt(2);
                            if(ICONEMANU.length>tp)
                            r.setIcona(ICONEMANU[tp]);
                            else
                                r.setIcona("altro.png");
                            mhandler.registraManutenzione(r, true);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();




                // Insurance rows have no odometer; columns 5 to 8, where not null, are joined on
                // separate lines into the note.
                mCursor = mydatabase.query(false, "insurance", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        String a="";
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(2));
                            r.setPrezzo(mCursor.getDouble(4));
                            r.setOdo(0);
                            if(!mCursor.isNull(5))
                                a=mCursor.getString(5);
                            if(!mCursor.isNull(6))
                                a=(a.equals("")? mCursor.getString(6) : a + "\n" + mCursor.getString(6));
                            if(!mCursor.isNull(7))
                                a=(a.equals("")? mCursor.getString(7) : a + "\n" + mCursor.getString(7));
                            if(!mCursor.isNull(8))
                                a=(a.equals("")? mCursor.getString(8) : a + "\n" + mCursor.getString(8));
                            r.setNote(a);
                            r.setIcona("assicurazione.png");
                            mhandler.registraManutenzione(r, true);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();

                mCursor = mydatabase.query(false, "oilchange", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(2));
                            r.setPrezzo(mCursor.getDouble(3));
                            r.setQuantita(mCursor.getDouble(4));
                            r.setOdo(mCursor.getInt(5));
                            r.setOfficina(mCursor.getString(7));
                            r.setIcona("olio.png");
                            if(mCursor.getInt(6)>0)
                            {
                                r.setToDo(1);
                                r.setProssimoKM(mCursor.getInt(6));
                                mhandler.registraManutenzione(r, false);
                            }
                            else
                                mhandler.registraManutenzione(r, true);

                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();


                mCursor = mydatabase.query(false, "reminder", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            if(mCursor.isNull(3))
                            {
                                System.out.println("Questo passa 1");
                                if(!mCursor.isNull(4))
                                {
                                    long f=mCursor.getLong(4);
                                    if(f<System.currentTimeMillis())
                                    {
                                        System.out.println("Questo non passa 1");
                                        continue;
                                    }
                                    r.setProssimoData(f);
                                }
                                if(!mCursor.isNull(5))
                                    r.setProssimoKM(mCursor.getInt(5));
                                if(r.getProssimoData()==null && r.getProssimoKM()==0)
                                {
                                    System.out.println("Questo non passa 2");
                                }
                                r.setToDo(10);
                                r.setMezzoId(m.getTabId());
                                // Type 1 gets tagliando.png, any other type altro.png.
                                if(mCursor.getInt(2)==1)
                                    r.setIcona("tagliando.png");
                                else
                                    r.setIcona("altro.png");
                                if(!mCursor.isNull(6))
                                    r.setNote(mCursor.getString(6));
                                System.out.println("Questo registra reminder "+r.getMezzoId());
                                mhandler.registraManutenzione(r, false);
                            }
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
                // The odometer of every registered car is refreshed, then only the vehicle refresh
                // broadcast is sent.
                for (DbMezzo m : iMezziTab.values())
                {
                    hmezzi.aggiornaOdoDaImport(m.getTabId());
                }
                Intent intent= new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO","RINFRESCA_MEZZI");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

            }
            // The database is closed on the normal path before the names are returned.
            mydatabase.close();
            return ris;

        }

    }
    /**
     * Holds an expense or service type, or an event subtype, read from the zip import: its code in
     * the source files, name, icon file name, type, and default reminder intervals.
     */
    public static class PerServizio
    {
        public String code;
        public String nome;
        public String icon;
        public String tipo;
        /**
         * ogni is the default time interval and distanza the default distance interval; expense
         * and service types are built with 0 for both.
         */
        public int ogni;
        public int distanza;

        /**
         * Private, so only this file can create instances.
         */
        private PerServizio(String code,String nome,String icon,String tipo,int ogni,int distanza)
        {
            this.code=code;
            this.nome=nome;
            this.icon=icon;
            this.tipo=tipo;
            this.ogni=ogni;
            this.distanza=distanza;
        }

        public int getOgni() {
            return ogni;
        }

        public void setOgni(int ogni) {
            this.ogni = ogni;
        }

        public int getDistanza() {
            return distanza;
        }

        public void setDistanza(int distanza) {
            this.distanza = distanza;
        }

        public String getTipo() {
            return tipo;
        }

        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        public String getCode() {
            return code;
        }
        public String getNome() {
            return nome;
        }
        public String getIcon() {
            return icon;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }
}
