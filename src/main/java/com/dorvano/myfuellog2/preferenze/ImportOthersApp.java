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

public class ImportOthersApp {
    private static final String ns = null;
    private static SharedPreferences variePreferenze;
    private List<PerServizio> perNote;
    private boolean carica;
    private List<PerServizio> leSpese;
    private String idMezzo = "";
    private String nomeAuto;
    private String immagine;
    private HashMap<String, Double> initMileage = new HashMap<>();
    private HashMap<String, DbMezzo> iMezziTab = new HashMap<>();
    private HashMap<String, String> leAuto;
    private ArrayList<String> leIdMezzi;
    private int unitaMisura;
    private List<PerServizio> iServizi;
    private String iMezzi;
    private DbMezzo dbMezzoInp;
    private File flusso;
    private HashMap<String, String> hmServizi;
    private boolean okPrezzo;
    private double miglia = 0;
    private boolean distanzaTrip = false;
    private String primoCrtNo = "*";
    private int quantiImportare;

    public ImportOthersApp() {
    }

    /**
     * The vehicle that receives every imported record and whose name appears in the summary.
     */
    public ImportOthersApp(DbMezzo dbMezzoInp) {
        this.dbMezzoInp = dbMezzoInp;
    }

    public String leggiCarango(File file, boolean carica) {
        return new MySQLiteOpenHelper().readCars(file, carica);
    }

    // _________________ importa drivvo csv ______________
    public String[] leggiDrivvo(File flus, boolean carica) {
        // cercaIconaSpesa reads hmServizi, so it must be filled before any row is parsed.
        caricaHmServizi();       // carica HashMap servizi-icone
        flusso = flus;
        final int REFUEL = 0;
        final int EXPENSE = 1;
        final int SERVICE = 2;
        final int TRIP = 3;
        final int INCOME = 4;
        int piAction = -1;
        // primo carattere NO
        String s = DBAdapter.getInstance().getContext().getString(R.string.no);
        // primoCrtNo keeps "*" when the localized "no" is empty, so only a field starting with "*"
        // then matches that rule.
        if (s.length() > 0) {
            primoCrtNo = DBAdapter.getInstance().getContext().getString(R.string.no).substring(0, 1).toLowerCase();
        }
        CSVReader cr;
        try {
           // Comma separator, double-quote quoting, strictQuotes off.
           cr = new CSVReader(new FileReader(flusso), ',', '"', false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new String[]{"KO", "File error " + e.getLocalizedMessage()};
        }
        String[] nextLine;
        int zz = 0;                // righe lette nella sezione corrente
        boolean okTabella = false; // se è stata importata almeno una riga

        quantiImportare = 0;
        try {
            while ((nextLine = cr.readNext()) != null) {
                // Rows with fewer than two fields are section headers. An unknown header keeps the
                // current section but still resets zz. Rows before any known header leave piAction
                // at -1, so no case matches and they are ignored.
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

                if (nextLine.length > 0) {
                    System.out.print("Next letto " + piAction + " ");
                    for (String tt : nextLine) {
                        System.out.print(tt + ",");
                    }
                }
                System.out.println(" ");
                if (zz > 0) {
                    switch (piAction) {
                        case REFUEL:
                            drivvoImportRif(nextLine, carica);
                            // okTabella only records that a row reached a known section, not that
                            // it was stored; a file holding only headers and column names is
                            // rejected.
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
                zz++;
            }

            if (!okTabella) {
                return new String[]{"KO", "Only complete DRIVVO export!"};
            }
            // With carica false the file is only parsed and counted. dbMezzoInp must still be set,
            // because the final message reads its name.
            if (carica) {
                // The odometer update and the refresh broadcasts happen once, after every row has
                // been written.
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
            return new String[]{"OK", String.format(DBAdapter.getInstance().getContext().getString(R.string.importCsvReally), quantiImportare, dbMezzoInp.getNome())};
        } catch (IOException e) {
            e.printStackTrace();
            return new String[]{"KO", e.getLocalizedMessage()};
        }
    }


    // parser drivvo rifornimenti
    private void drivvoImportRif(String[] fConts, boolean carica) {
        String ss;
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat preg1 = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            SqlRif sqlRif = new SqlRif();
            DbRif dbRifNew = new DbRif();
            dbRifNew.init();
            // A non-numeric odometer throws here and the outer catch drops the whole row, counting
            // none of its three slots. The row needs at least 17 fields, since the third slot
            // reads up to column 16.
            dbRifNew.setOdo(Integer.parseInt(fConts[0]));
            {
                Date ins = new Date();
                // Tries the date-and-time form first, then day/month/year. If both fail, ins keeps
                // the current time, so the row is still stored with today's date.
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
            // An unparsable cost or quantity becomes 0, which skips this slot but not the later
            // ones in the same row.
            try {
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
                ss = fConts[6];
                // A field counts as partial when it is "0", or starts with "n" or with the first
                // letter of the localized "no". Any other text, including an empty field, counts
                // as full.
                if (ss.equals("0") || ss.toLowerCase().startsWith("n") || ss.toLowerCase().startsWith(primoCrtNo)) {
                    // e' parziale
                    dbRifNew.setParziale(1);
                } else {
                    dbRifNew.setParziale(0);
                }
                dbRifNew.setTipoRif(1);
                dbRifNew.setQuantita(litriRifornimento);
                dbRifNew.setPrezzo(costo);
                // The optional columns shift with the row width. More than 20 fields puts brand in
                // 18 and notes in 19 and 20; exactly 20 puts them in 17, 18 and 19; fewer leaves
                // brand and notes unset. Non-empty notes are joined with a newline.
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
                // Each stored slot counts separately, so one row can add up to three to the total.
                quantiImportare++;
                if (carica) {
                    dbRifNew.setMezzoId(dbMezzoInp.getTabId());
                    sqlRif.registraRifornimento(dbRifNew);
                }
            } // end fuel

            /* secondo rifornimento (colonne 9-11) */
            try {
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
                // Unlike the first slot, only "1" means full here; any other value, including
                // empty, is partial.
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
            dbManNew.setNote(fConts[6]);
            // If no keyword matches, the generic icon is used and the description is moved into
            // the note so it is kept. Expense notes come from column 6.
            String ricerca = cercaIconaSpesa(desc);
            if (ricerca.equals("")) {
                dbManNew.setIcona("altro.png");
                dbManNew.setNote(desc + "\n" + fConts[6]);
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

    // parser drivvo manutenzioni
    private void drivvoImportMan1(String[] fConts, boolean carica) {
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
            // Service rows keep their notes in column 5, one column before expense rows.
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
            // Income is stored as a negated maintenance amount, so 50 becomes -50.
            dbManNew.setPrezzo(prezzo * -1);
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
        SimpleDateFormat preg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            SqlRif sqlRif = new SqlRif();
            DbRif dbRifNew = new DbRif();
            dbRifNew.init();
            // 0 data inizio; 1 data fine; 2 odo inizio; 3 odo fine; 5 importo; 7 partenza; 8 arrivo; 9-10 note
            cal.setTime(preg.parse(fConts[0]));
            dbRifNew.setDataRif(cal.getTimeInMillis());
            dbRifNew.setViaggio(fConts[7] + " - " + fConts[8]);
            dbRifNew.setMezzoId(dbMezzoInp.getTabId());
            dbRifNew.setNote(fConts[9]);
            if (!fConts[10].equals("")) {
                if (dbRifNew.getNote().equals("")) {
                    dbRifNew.setNote(fConts[10]);
                } else {
                    // Same result as appending to the current note, because that note was set from
                    // column 9 just above.
                    dbRifNew.setNote(fConts[9] + "\n" + fConts[10]);
                }
            }

            // The departure record takes the starting odometer from column 2; the arrival takes
            // the ending one from column 3.
            dbRifNew.setOdo(Integer.parseInt(fConts[2]));
            dbRifNew.setTipoSpesa(0);
            dbRifNew.setPrezzo(0);
            dbRifNew.setTipoRif(101);
            dbRifNew.setSpedito(0);
            dbRifNew.setIndirizzo(fConts[7]);
            dbRifNew.setMarca("");
            dbRifNew.setTipoViaggio(0);
            dbRifNew.setRimborsoChilometrico(0);
            if (!fConts[5].equals("")) {
                dbRifNew.setImportoChilometrico(Double.parseDouble(fConts[5]));
            }
            String tripId1 = "";
            if (carica) {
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
            // A trip counts once although it may store two records.
            quantiImportare++;
            if (carica) {
                sqlRif.registraRifornimento(dbRifNew);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the icon of the first key found in the lowercased description, or "" when none
     * matches. Keys only match if they are lowercase. HashMap order is unspecified, so a
     * description containing several keys may get any of their icons.
     */
    private String cercaIconaSpesa(String dese) {
        for (Map.Entry<String, String> entry : hmServizi.entrySet()) {
            if (dese.toLowerCase().contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }
}
