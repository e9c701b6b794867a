/*
 * Downloads fuel station and price data for one country in the background, imports it into the
 * local database and posts a notification about price changes at favourite stations. doWork picks
 * the country from the input data or preferences and routes to one of three pipelines: two CSV
 * files with batched transactions for Italy, a zipped XML feed for France, and one JSON document
 * for Spain. Each pipeline calls ricreaTabelle before importing, so favourite stations, their old
 * prices and the fuel types in use are snapshotted before rows are deleted. While prices are
 * parsed they are compared against that snapshot, and showNotification builds the result from the
 * collected differences. The instance fields carry state between these steps within one run, and
 * the SharedPreferences keys carry it between runs.
 */
package com.dorvano.myfuellog2.jobservices;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbImpianto;
import com.dorvano.myfuellog2.tabdb.DbPrezzo;
import com.dorvano.myfuellog2.tabdb.SqlImpianti;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.opencsv.CSVReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs once per scheduled or immediate request; all mutable fields below start fresh for each run.
 */
public class PrezziWorker  extends Worker {
    /**
     * Every call to showNotification posts under this same id, so the final notification replaces
     * the progress one.
     */
    private int NOTIFICATION=13522;
    private NotificationManager mNM;
    /**
     * Passed to XmlPullParser.require as the namespace; null makes require match the tag name in
     * any namespace.
     */
    private static final String ns = null;
    /**
     * Station ids marked as favourite, loaded by ricreaTabelle before deletion; imported stations
     * found here are saved with preferito 1 so the flag survives the rebuild.
     */
    private HashMap<String,Integer> distributoriPreferiti=new HashMap<>();
    /**
     * Favourite station records by id, used to fill the name and address of each price-change row.
     */
    private HashMap<String,DbImpianto> nomiPreferiti=new HashMap<>();
    /**
     * Old prices of favourite stations keyed as id_fuelName_isSelf, for example "it123_Benzina_1",
     * compared with the freshly downloaded prices.
     */
    private HashMap<String,Double> prezziPreferiti=new HashMap<>();
    /**
     * Fuel type codes in use, loaded from SqlMezzo; a price is checked for changes only when its
     * type code is present here.
     */
    private HashMap<Integer,Integer> tipiUsati=new HashMap<>();
    /**
     * Key and price of the last recorded difference; a new row with the same station, fuel name
     * and price is not added again, so consecutive duplicates in the feed count once.
     */
    private  String keyCaricata="";
    private  double prezzoCaricato=0;
    private String testoPrezziDiversi="";
    /**
     * Net direction of price changes: each rise adds one and each drop subtracts one, and its sign
     * later chooses the trend icon.
     */
    private int aumentoDiminuzione=0;
    /**
     * Set only for the immediate-update tag; it makes the worker post the progress notification
     * and the final one even when nothing changed.
     */
    private boolean mandaSegnalazioni;
    /**
     * Rows whose price moved by more than 0.001; showNotification appends leDifferenzeUguali to
     * this list before building the view.
     */
    private ArrayList<DifferenzePrezzi> leDifferenze=new ArrayList<>();
    private ArrayList<DifferenzePrezzi> leDifferenzeUguali=new ArrayList<>();
    private Exception errorE1;
    /**
     * Count of station objects read from the Spanish JSON, printed after the import.
     */
    private int numeroOggetti=0;
    private Context context;
    private WorkerParameters params;
    SharedPreferences variePreferenze;
    /**
     * Set by ricreaTabelle, so it means station and price rows were deleted or the tables were
     * recreated during this run.
     */
    boolean aggiornato=false;
    /**
     * Set to true when the Italian import starts and back to false only after both CSV files are
     * processed.
     */
    boolean errore=false;
    /**
     * Two-letter country code, also prefixed to every station id, so rows from different countries
     * never collide.
     */
    String cheNazione="";
    /**
     * First cell of the station CSV and of the price CSV; they are stored in preferences only
     * after a full import and act as a version tag for each file.
     */
    String quandoAggiornato1="";
    String quandoAggiornato2="";
    private boolean istantaneo=false;
    NotificationCompat.Builder builder;

    /**
     * Keeps the context and parameters; all real work happens in doWork on the WorkManager
     * background thread.
     */
    public PrezziWorker( Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        context=appContext;
        params=workerParams;

System.out.println("PrezziWorker! partenza");
    }
    /**
     * Always returns success with the same output data, whatever happens during the download, so
     * WorkManager does not retry the job on failure.
     */
    @Override
    public Result doWork() {
        Data output=new androidx.work.Data.Builder().putString("OK","ok").build();
        System.out.println("PrezziWorker! partenza1");
        istantaneo=false;

        // When prices are disabled in settings nothing is downloaded and no preference is touched.
        variePreferenze= PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
        if (variePreferenze.getBoolean("usa_prezzi",false)==false)
            return Result.success(output);
        System.out.println("schedula partito");

        Data input= getInputData();

        // Records when the job started, before any network access, so the start is saved even if
        // the download later fails.
        variePreferenze.edit().putLong("quandoSchedulatoPrezzi",System.currentTimeMillis()).apply();
        cheNazione="";
        // A country passed in the work input takes priority; an empty result falls back to the
        // stored preference.
        if (input!=null && input.getString("nazione")!=null) {
            cheNazione=input.getString("nazione");
            System.out.println("Nazione presa da bundle "+cheNazione);
        }
        if (cheNazione.equals(""))
            cheNazione=variePreferenze.getString("pref_nation_prices","");
    // Only the immediate-update tag turns notifications on; scheduled runs keep mandaSegnalazioni
    // false and notify only when differences exist.
    if (input.getString("tag").equals("aggiorna_prezzi_subito")) {
        mandaSegnalazioni=true;
        istantaneo=true;
    }
        System.out.println("Eccolo in principale schedula "+cheNazione);
        // Only "fr" and "es" have their own pipelines; any other value, including empty, is
        // rewritten to "it" before the Italian import so station ids get that prefix.
        if (cheNazione.equals("fr")) {
            downloadFrance();
        } else if (cheNazione.equals("es")) {
            downloadEs();
        } else {
            cheNazione="it";
            downloadFiles();
        }
        return Result.success(output);
    }
    @Override
    public void onStopped() {
        super.onStopped();
        System.out.println("PrezziWorker stopped");
    }
    /**
     * Runs the Italian import, then records the outcome in preferences; the returned value is
     * always true and is ignored by doWork.
     */
    private boolean downloadFiles(){

        downloadRemoteTextFileContent();
        variePreferenze=PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
        // On success the current hour and time are saved for the scheduler, and a notification is
        // posted if tables were rebuilt or notifications were requested.
        if (errore==false) {
            int ora= Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            variePreferenze.edit().remove("ora_schedule_prezzi").apply();
            variePreferenze.edit().putInt("ora_schedula_prezzi",ora).apply();
            variePreferenze.edit().putLong("last_update_prices",System.currentTimeMillis()).apply();
            System.out.println("On post execute OKOKOKOKOKOKOKO "+ora);
            if (aggiornato ||mandaSegnalazioni)
                showNotification(0,quandoAggiornato1,quandoAggiornato2);
        } else {
            // After a failure that happened once tables were already rebuilt, clearing the version
            // tags forces the next run to re-import both files from scratch instead of seeing them
            // as current.
            if (aggiornato) {
                //Tutto resettato a 0 in modo da far ripartire tutto. Salvataggio prezzi interrotto
                variePreferenze.edit().remove("ora_schedule_prezzi").apply();
                variePreferenze.edit().remove("ora_schedula_prezzi").apply();
                variePreferenze.edit().remove("ult_agg_impianti").apply();
                variePreferenze.edit().remove("ult_agg_prezzi").apply();
            }
            System.out.println("On post execute non aggiornato  "+aggiornato);
        }
        System.out.println("Ok alla inizio job");
        if (variePreferenze.getBoolean("usa_prezzi",false)==true) {
            System.out.println("Ok alla inizio job crea dispatcher");
        }

        return true;
    }

    /**
     * Imports the Italian station and price CSV files and always returns null; the result is
     * signalled through errore, aggiornato and the quandoAggiornato fields. Each file's first cell
     * is compared with the tag saved in preferences, and a matching tag skips that file. Rows are
     * written in transactions of about a thousand rows, with WAL enabled only for the length of
     * the import.
     */
    private List<String[]> downloadRemoteTextFileContent(){
        // Starts pessimistic: only reaching the end of both loops clears the error flag.
        this.errore=true;
        this.quandoAggiornato1="";
        this.quandoAggiornato2="";
        // Tags of the last files fully imported; empty when no import has finished yet.
        String ultimoAggiornato1=variePreferenze.getString("ult_agg_impianti","");
        String ultimoAggiornato2=variePreferenze.getString("ult_agg_prezzi","");

        try {
            // 1 until the first CSV row is handled; it becomes 0 only when a new station file is
            // imported, and that later decides whether the new tag is saved.
            int vedoPrimaRiga=1;
            int contatore=0;
            SqlImpianti carbDB=new SqlImpianti();
            //I prezzi vengono scaricati solo se gli impianti sono stati scaricati
            boolean scaricati=loadJsonFromNetwork("https://www.mimit.gov.it/images/exportCSV/anagrafica_impianti_attivi.csv", "impianti_italia.csv")
                    && loadJsonFromNetwork("https://www.mimit.gov.it/images/exportCSV/prezzo_alle_8.csv", "prezzi_italia.csv");
            // When a download fails iss1 stays null, the InputStreamReader constructor throws, and
            // the outer catch ends the run with errore still true.
            InputStream iss1=null;
            if (scaricati) {
                iss1=readFromSd("impianti_italia.csv");
            }

            BufferedReader br1=new BufferedReader(new InputStreamReader(iss1));
            // Fields are separated by ';', '\0' is given as the quote character and backslash as
            // the escape character.
            CSVReader reader = new CSVReader(br1,';','\0','\\');

            // WAL is switched on for the bulk import and switched off again at both the normal end
            // and the failure path.
            DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);
            System.out.println("Aggiorno schedule Ok messo WAL");
            DBAdapter.getInstance().iniziaTransaction();
            //Aggiorniamo impianti
            String[] line;
            while ((line = reader.readNext()) != null) {
                // The first row carries the file's version tag in its first cell instead of
                // station data.
                if (vedoPrimaRiga==1 ) {
                    quandoAggiornato1=line[0];
                    System.out.println("Ecco il primo "+quandoAggiornato1);
                    // Same tag as the last completed import: the station loop stops and the
                    // existing station rows are kept.
                    if   (quandoAggiornato1.equals(ultimoAggiornato1)) {
                        System.out.println("Gia aggiornati impianti");
                        break;
                    }
                    // The progress notification appears only after the tag check, so an unchanged
                    // file never shows it.
                    if (mandaSegnalazioni)
                        showNotification(1,"","");
                    // Snapshots favourites and old prices, then clears or recreates the tables
                    // before the first new row is written.
                    ricreaTabelle();
                    // The old station tag is removed right away, so an interrupted import does not
                    // look complete next time.
                    variePreferenze.edit().remove("ult_agg_impianti").apply();
                    // Clearing the expected price tag forces the price file to be re-imported,
                    // because the prices were just deleted along with the stations.
                    ultimoAggiornato2="";
                    vedoPrimaRiga=0;
                    // Starting at -1000 postpones the first commit: the counter passes 1000 only
                    // after 2001 rows, and after that a commit happens every 1001 rows.
                    contatore=-1000;
                }
                try {
                    // Rows with fewer than ten fields, including the tag row itself, are skipped;
                    // fields 8 and 9 are latitude and longitude.
                    if (line.length<10) continue;
                    double latit=Double.parseDouble(line[8]);
                    double longit=Double.parseDouble(line[9]);
                    // Sine and cosine of both coordinates are stored with the station so distances
                    // can be computed later from stored columns.
                    double latitRad=Math.toRadians(latit);
                    double sinLatit=Math.sin(latitRad);
                    double cosLatit=Math.cos(Math.toRadians(latit));
                    double lonitRad=Math.toRadians(longit);
                    double sinLonit=Math.sin(lonitRad);
                    double cosLonit=Math.cos(Math.toRadians(longit));
                    DbImpianto temp=new DbImpianto();
                    temp.setIdImpianto(cheNazione+line[0]);
                    temp.setImpianto(line[1]);
                    temp.setPreferito(0);
                    temp.setSinLat(sinLatit);
                    temp.setCosLat(cosLatit);
                    temp.setSinLng(sinLonit);
                    temp.setCosLng(cosLonit);
                    temp.setLatitudine(latit);
                    temp.setLongitudine(longit);
                    temp.setProvincia(line[7]);
                    temp.setComune(line[6]);
                    temp.setIndirizzo(line[5]);
                    temp.setNome(line[4]);
                    temp.setTipo(line[3]);
                    temp.setMarca(line[2]);
                    temp.setVarie("");
                    if (distributoriPreferiti.containsKey(temp.getIdImpianto()))
                        temp.setPreferito(1);
                    carbDB.registraImpianto(temp);
                    contatore++;
                    // Committing and reopening the transaction in batches keeps each transaction
                    // bounded on a file of many thousand rows.
                    if (contatore>1000) {
                        contatore=0;
                        DBAdapter.getInstance().fineTransaction();
                        DBAdapter.getInstance().iniziaTransaction();
                        System.out.println("Aggiorno distributori 1000");
                    }
                } catch (NumberFormatException e) {
                    //leggiamo fino a quando non mettiamo dei dati buoni.
                System.out.println("Con "+line[0]+" e '"+line[8]+"'");
                    continue;
                }

            }
            try {
                br1.close();
                iss1.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The new station tag is saved only when this run actually imported a new station
            // file.
            if (vedoPrimaRiga==0) {
                variePreferenze.edit().putString("ult_agg_impianti",quandoAggiornato1).apply();
            }
            // Commits the last station batch and opens a fresh transaction for the prices.
            DBAdapter.getInstance().fineTransaction();
            DBAdapter.getInstance().iniziaTransaction();
            System.out.println("Registrati OK");
            //Cerchiamo i prezzi
            InputStream iss2=null;
            if (scaricati) {
                iss2=readFromSd("prezzi_italia.csv");
            }
            // Price dates are read as day/month/year with a 24-hour time, using Italian locale.
            final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
            Calendar cal = Calendar.getInstance();
            BufferedReader br2=new BufferedReader(new InputStreamReader(iss2));
            CSVReader reader1 = new CSVReader(br2,';','\0','\\');
            //Aggiorniamo i prezzi
            int nuovoFile=1;
            while ((line = reader1.readNext()) != null) {
                // The price file starts with its own tag row, checked against the stored tag just
                // like the station file.
                if (nuovoFile==1) {
                    quandoAggiornato2=line[0];

                    if   (quandoAggiornato2.equals(ultimoAggiornato2)) {
                        System.out.println("Gia aggiornati prezzi");
                        break;
                    }

                    variePreferenze.edit().remove("ult_agg_prezzi").apply();

                    nuovoFile=0;
                    // Resets the batch counter, so price commits follow the same 2001-then-1001
                    // row pattern as stations.
                    contatore=-1000;
                }
                // Price rows need five fields: station id, fuel name, price, self-service flag and
                // date.
                if (line.length<5) continue;
                try {
                    DbPrezzo nuovo=new DbPrezzo();
                    nuovo.setIdImpianto(cheNazione+line[0]);
                    nuovo.setCarburante(line[1]);
                    nuovo.setPrezzo(Double.parseDouble(line[2]));
                    nuovo.setIsSelf(Integer.parseInt(line[3]));
                    cal.setTime(df.parse(line[4]));
                    nuovo.setDataAggiornamento(cal.getTimeInMillis());
                    // The fuel code comes from substrings of the lower-cased fuel name, checked in
                    // order, so a name containing "benzina" gives 1 before any later test is
                    // tried, and names matching nothing get 0.
                    if (nuovo.getCarburante().toLowerCase().contains("benzina"))
                        nuovo.setTipoCarburante(1);
                    else if (nuovo.getCarburante().toLowerCase().contains("gasolio"))
                        nuovo.setTipoCarburante(2);
                    else if (nuovo.getCarburante().toLowerCase().contains("diesel"))
                        nuovo.setTipoCarburante(2);
                    else if (nuovo.getCarburante().toLowerCase().contains("gpl"))
                        nuovo.setTipoCarburante(4);
                    else if (nuovo.getCarburante().toLowerCase().contains("metano"))
                        nuovo.setTipoCarburante(5);
                    else if (nuovo.getCarburante().toLowerCase().contains("super"))
                        nuovo.setTipoCarburante(1);
                    else if (nuovo.getCarburante().toLowerCase().equals("v-power"))
                        nuovo.setTipoCarburante(1);
                    else
                        nuovo.setTipoCarburante(0);
                    // Prices below 0.002 are dropped, and codes 1 and 2 also drop anything below
                    // 0.5, so zero or placeholder values never reach the table.
                    if (nuovo.getPrezzo()<0.002) continue;
                    if ((nuovo.getTipoCarburante()==1 ||nuovo.getTipoCarburante()==2) && nuovo.getPrezzo()<0.5) continue;
                    carbDB.registraPrezzo(nuovo);
                    // The comparison runs only for fuel types in use and for a station, fuel and
                    // self-service combination that had an old price before the rebuild.
                    if (tipiUsati.containsKey(nuovo.getTipoCarburante())) {
                        if (prezziPreferiti.containsKey(nuovo.getIdImpianto()+"_"+nuovo.getCarburante()+"_"+nuovo.getIsSelf())) {
                            double vecchioPrezzo=prezziPreferiti.get(nuovo.getIdImpianto()+"_"+nuovo.getCarburante()+"_"+nuovo.getIsSelf());
                            if (nomiPreferiti.containsKey(nuovo.getIdImpianto())) {
                                //Evitare che messaggío venga ripetuto 2 volte!
                                String chiave=nuovo.getIdImpianto()+"_"+nuovo.getCarburante();
                                // A row is recorded when the station and fuel differ from the last
                                // recorded one or the price differs, for example a second
                                // identical "it123_Benzina" row at 1.859 right after the first is
                                // ignored.
                                if (!keyCaricata.equals(chiave) || this.prezzoCaricato!=nuovo.getPrezzo()) {
                                    //Se arriva qui nuova diversa
                                    DifferenzePrezzi differenza=new DifferenzePrezzi();
                                    // The brand is shown when present, otherwise the station name.
                                    if (nomiPreferiti.get(nuovo.getIdImpianto()).getMarca().equals(""))
                                        differenza.setNomeImpianto(nomiPreferiti.get(nuovo.getIdImpianto()).getNome());
                                    else
                                        differenza.setNomeImpianto(nomiPreferiti.get(nuovo.getIdImpianto()).getMarca());
                                    differenza.setIdImpianto(nuovo.getIdImpianto());
                                    differenza.setIndirizzoImpianto(nomiPreferiti.get(nuovo.getIdImpianto()).getIndirizzo());
                                    differenza.setTipoCarburante(nuovo.getCarburante());
                                    differenza.setPrezzoOld(vecchioPrezzo);
                                    differenza.setPrezzoNew(nuovo.getPrezzo());
                                    // Equal prices leave the counter unchanged; a drop from 1.879
                                    // to 1.859 subtracts one.
                                    if (nuovo.getPrezzo()<vecchioPrezzo)
                                        aumentoDiminuzione--;
                                    else if (nuovo.getPrezzo()>vecchioPrezzo)
                                        aumentoDiminuzione++;
                                    // Differences up to 0.001 are treated as rounding: for 1.859
                                    // against 1.8595 the row goes to leDifferenzeUguali, so it is
                                    // shown but never counts as a change.
                                    if (Math.abs(vecchioPrezzo-nuovo.getPrezzo())>0.001) //Aggiusta rounding
                                        leDifferenze.add(differenza);
                                    else
                                        leDifferenzeUguali.add(differenza);
                                    keyCaricata=chiave;
                                    this.prezzoCaricato=nuovo.getPrezzo();
                                }
                            }
                        }
                    }
                    contatore++;
                    if (contatore > 1000) {
                        contatore=0;
                        DBAdapter.getInstance().fineTransaction();
                        DBAdapter.getInstance().iniziaTransaction();
                        System.out.println("Aggiorno carburanti 1000");
                    }
                } catch (NumberFormatException e) {
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            try {
                br2.close();
                iss2.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            System.out.println("Registrati OK1");
            // Commits the last price batch and turns WAL off before the success flag is set.
            DBAdapter.getInstance().fineTransaction();
            DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);
            System.out.println("Aggiorno schedula OK tolto WAL");
            errore=false;
            // The price tag is saved only when a new price file was imported in this run.
            if (nuovoFile==0)
                variePreferenze.edit().putString("ult_agg_prezzi",quandoAggiornato2).apply();

        } catch (Exception e) {
            e.printStackTrace();
            errorE1=e;
            if (DBAdapter.getInstance().getDb().inTransaction())
                DBAdapter.getInstance().fineTransaction();
            DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);
            return null;
        }
        return null;
    }

    /**
     * Posts the single notification for this worker. tipo 1 shows a download-in-progress notice,
     * tipo 2 shows cosa as an error title, and any other value shows the finished notice with the
     * collected price differences in a custom layout of up to seven rows. altroCosa is not used.
     */
    private void showNotification(int tipo,String cosa,String altroCosa) {
        // Appends the unchanged-price rows after the changed ones, so real changes take the first
        // rows of the layout.
        if (leDifferenzeUguali!=null && leDifferenze!=null)
            leDifferenze.addAll(leDifferenzeUguali);
        // The user setting can silence every notification, including the progress one.
        if (variePreferenze.getBoolean("notify_fuel_price",true)==false) return;
        // A scheduled run with no differences posts nothing at the end; an immediate run always
        // posts the finished notice.
        if (tipo==0 && mandaSegnalazioni==false) {
            //Segnalare solo se ci sono differenze alla fine
            if (leDifferenze==null || leDifferenze.size()<=0)
                return;
        }
        // Uses the low-priority channel, which is assumed to exist already.
        builder = new NotificationCompat.Builder(DBAdapter.getInstance().getContext(),"channel_low_priority");
        if (tipo==1) {
            builder.setTicker("");

            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setContentTitle(DBAdapter.getInstance().getContext().getString(R.string.getting_fuel_prices));

        } else if (tipo==2) {
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            builder.setContentTitle(cosa);

        } else {
            builder.setSmallIcon(R.drawable.ic_local_gas_station_white_36dp);
            builder.setContentTitle(DBAdapter.getInstance().getContext().getString(R.string.fuel_prices_updated));
            builder.setContentText(DBAdapter.getInstance().getContext().getString(R.string.fuel_prices_explanation));
            // The PendingIntent to launch our activity if the user selects this notification
            Intent contentIntent = new Intent(DBAdapter.getInstance().getContext(), MainActivity.class);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra("id","vai_prezzi");

            // The request code comes from the current time cut to an int, so each notification
            // gets its own PendingIntent instead of reusing an earlier one.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(DBAdapter.getInstance().getContext(), (int) System.currentTimeMillis(),
                    contentIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentPendingIntent);
        }
        builder.setAutoCancel(true);
        // The trend icon follows the net counter, and a notification showing a rise or drop stays
        // after being tapped because auto-cancel is turned off.
        if (leDifferenze!=null && leDifferenze.size()>0) {
            builder.setContentText(DBAdapter.getInstance().getContext().getString(R.string.fuel_prices_explanation));
            if (aumentoDiminuzione>0) {
                builder.setSmallIcon(R.drawable.ic_trending_up_red_500_24dp);
                builder.setAutoCancel(false);
            }
            else if (aumentoDiminuzione<0) {
                builder.setSmallIcon(R.drawable.ic_trending_down_green_500_24dp);
                builder.setAutoCancel(false);
            } else {
                builder.setSmallIcon(R.drawable.ic_trending_flat_grey_500_24dp);
            }
            int i=0;
            //A questo punto fare il view
            RemoteViews contentView=null;
            String stringaGestita="";
            try {
                // Uses the package name from MainActivity when it is set, otherwise the worker
                // context's own package.
                if (MainActivity.PACKAGE_NAME!=null)
                    contentView = new RemoteViews(MainActivity.PACKAGE_NAME, R.layout.notification_prezzi_diversi);
                else
                    contentView = new RemoteViews(context.getPackageName(), R.layout.notification_prezzi_diversi);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (contentView != null) {
                // Counts visible lines: the first entry adds 2 for its station header and price
                // line, and each later entry adds 1, plus 1 more when it starts a new station.
                int contaRighe=0;
                for (DifferenzePrezzi diff:leDifferenze) {
                    // The first row always shows station name, address and price; stringaGestita
                    // remembers its id to collapse repeated headers below.
                    if (i==0) {
                        //Prima riga
                        stringaGestita=diff.getIdImpianto();
                        contentView.setTextViewText(R.id.nomeImpianto,diff.getNomeImpianto());
                        contentView.setTextViewText(R.id.indirizzo,diff.getIndirizzoImpianto());
                        // Changed prices show "name old -> new", for example "Benzina 1.859 ->
                        // 1.879" with the up arrow; equal prices show only the new value with the
                        // flat icon.
                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine,R.drawable.ic_trending_down_green);
                        } else {
                            contentView.setTextViewText(R.id.icon_text,String.format(Locale.getDefault(),"%s %.3f", diff.getTipoCarburante(),diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe=contaRighe+2;
                    } else if (i==1) {
                        // When this entry belongs to the same station as the previous one its
                        // header row is hidden, so several fuels of one station appear under a
                        // single header.
                        if (stringaGestita.equals(diff.getIdImpianto())) {
                            //Distributore uguale a precedente. Riga non serve
                            contentView.setViewVisibility(R.id.rigaImpianto1,View.GONE);
                        } else {
                            contentView.setTextViewText(R.id.nomeImpianto1, diff.getNomeImpianto());
                            contentView.setTextViewText(R.id.indirizzo1, diff.getIndirizzoImpianto());
                            stringaGestita = diff.getIdImpianto();
                            contaRighe++;
                        }
                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text1, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine1,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine1,R.drawable.ic_trending_down_green);
                        }else {
                            contentView.setTextViewText(R.id.icon_text1, String.format(Locale.getDefault(), "%s %.3f", diff.getTipoCarburante(), diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine1,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe++;
                    } else if (i==2) {
                        if (stringaGestita.equals(diff.getIdImpianto())) {
                            //Distributore uguale a precedente. Riga non serve
                            contentView.setViewVisibility(R.id.rigaImpianto2,View.GONE);
                        } else {
                            contentView.setTextViewText(R.id.nomeImpianto2, diff.getNomeImpianto());
                            contentView.setTextViewText(R.id.indirizzo2, diff.getIndirizzoImpianto());
                            stringaGestita = diff.getIdImpianto();
                            contaRighe++;
                        }

                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text2, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine2,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine2,R.drawable.ic_trending_down_green);
                        }else {
                            contentView.setTextViewText(R.id.icon_text2, String.format(Locale.getDefault(), "%s %.3f", diff.getTipoCarburante(), diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine2,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe++;
                    } else if (i==3) {
                        if (stringaGestita.equals(diff.getIdImpianto())) {
                            //Distributore uguale a precedente. Riga non serve
                            contentView.setViewVisibility(R.id.rigaImpianto3,View.GONE);
                        } else {
                            contentView.setTextViewText(R.id.nomeImpianto3, diff.getNomeImpianto());
                            contentView.setTextViewText(R.id.indirizzo3, diff.getIndirizzoImpianto());
                            stringaGestita = diff.getIdImpianto();
                            contaRighe++;
                        }
                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text3, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine3,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine3,R.drawable.ic_trending_down_green);
                        }else {
                            contentView.setTextViewText(R.id.icon_text3, String.format(Locale.getDefault(), "%s %.3f", diff.getTipoCarburante(), diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine3,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe++;
                    } else if (i==4) {
                        if (stringaGestita.equals(diff.getIdImpianto())) {
                            //Distributore uguale a precedente. Riga non serve
                            contentView.setViewVisibility(R.id.rigaImpianto4,View.GONE);
                        } else {
                            contentView.setTextViewText(R.id.nomeImpianto4, diff.getNomeImpianto());
                            contentView.setTextViewText(R.id.indirizzo4, diff.getIndirizzoImpianto());
                            stringaGestita = diff.getIdImpianto();
                            contaRighe++;
                        }
                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text4, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine4,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine4,R.drawable.ic_trending_down_green);
                        }else {
                            contentView.setTextViewText(R.id.icon_text4, String.format(Locale.getDefault(), "%s %.3f", diff.getTipoCarburante(), diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine4,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe++;
                    } else if (i==5) {
                        if (stringaGestita.equals(diff.getIdImpianto())) {
                            //Distributore uguale a precedente. Riga non serve
                            contentView.setViewVisibility(R.id.rigaImpianto5,View.GONE);
                        } else {
                            contentView.setTextViewText(R.id.nomeImpianto5, diff.getNomeImpianto());
                            contentView.setTextViewText(R.id.indirizzo5, diff.getIndirizzoImpianto());
                            stringaGestita = diff.getIdImpianto();
                            contaRighe++;
                        }
                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text5, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine5,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine5,R.drawable.ic_trending_down_green);
                        }else {
                            contentView.setTextViewText(R.id.icon_text5, String.format(Locale.getDefault(), "%s %.3f", diff.getTipoCarburante(), diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine5,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe++;
                    } else if (i==6) {
                        if (stringaGestita.equals(diff.getIdImpianto())) {
                            //Distributore uguale a precedente. Riga non serve
                            contentView.setViewVisibility(R.id.rigaImpianto6,View.GONE);
                        } else {
                            contentView.setTextViewText(R.id.nomeImpianto6, diff.getNomeImpianto());
                            contentView.setTextViewText(R.id.indirizzo6, diff.getIndirizzoImpianto());
                            stringaGestita = diff.getIdImpianto();
                            contaRighe++;
                        }
                        if (diff.getPrezzoNew()!=diff.getPrezzoOld()) {
                            contentView.setTextViewText(R.id.icon_text6, String.format(Locale.getDefault(), "%s %.3f -> %.3f", diff.getTipoCarburante(), diff.getPrezzoOld(), diff.getPrezzoNew()));
                            if (diff.getPrezzoOld()<diff.getPrezzoNew())
                                contentView.setImageViewResource(R.id.immagine6,R.drawable.ic_trending_up_red);
                            else
                                contentView.setImageViewResource(R.id.immagine6,R.drawable.ic_trending_down_green);
                        }else {
                            contentView.setTextViewText(R.id.icon_text6, String.format(Locale.getDefault(), "%s %.3f", diff.getTipoCarburante(), diff.getPrezzoNew()));
                            contentView.setImageViewResource(R.id.immagine6,R.drawable.ic_trending_flat_grey_500_24dp);
                        }
                        contaRighe++;
                    }
                    i++;
                }
                // For example, two fuels at one station give 2 + 1 = 3, so the expanded view is
                // set too; a single entry gives 2 and only the collapsed view.
                if (contaRighe>2) {
                    System.out.println("Queste non righe OKOKOKO "+contaRighe);
                    builder.setCustomContentView(contentView);
                    builder.setCustomBigContentView(contentView);
                } else {
                    System.out.println("Queste non righe NONONON "+contaRighe);
                    builder.setCustomContentView(contentView);
                }
                // Decorated style keeps the system header and actions around the custom layout.
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }
        }
        // Posting again under the same id replaces any earlier notification from this worker.
        mNM = (NotificationManager) DBAdapter.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(NOTIFICATION,builder.build());
    }
    /**
     * Runs the French import; the hour and time are recorded only when loadXmlFromNetwork returns
     * "ok". Unlike the Italian path, nothing is reset here on failure.
     */
    private void downloadFrance(){
        String lastUpdate="";
        try {
            lastUpdate = loadXmlFromNetwork("https://donnees.roulez-eco.fr/opendata/instantane");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (lastUpdate!=null &&lastUpdate.equals("ok")) {
            int ora=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            variePreferenze.edit().remove("ora_schedule_prezzi").apply();
            variePreferenze.edit().putInt("ora_schedula_prezzi",ora).apply();
            variePreferenze.edit().putLong("last_update_prices",System.currentTimeMillis()).apply();
        }
    }
    /**
     * Downloads the French archive to a file and imports it through readFromSd; returns "ok"
     * unless an exception escapes, in which case it returns "". A failed save only logs and still
     * returns "ok".
     */
    private String loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        try {
            stream = downloadStream(urlString);
            if (saveToSd(stream)) {
                readFromSd();
            } else {
                System.out.println("Senza permission?");
            }

        } catch(Exception e) {
            e.printStackTrace();
            return "";

        } finally {
            // The network stream is closed here whatever happens; the file copy was already made
            // by saveToSd.
            if (stream!=null)
                stream.close();
        }
        return "ok";
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadStream(String urlString) throws IOException {
        URL url = new URL(urlString);
        InputStream stream = null;
        boolean risposta=true;
        int quantiGiri=1;
        while (risposta) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            // Asks the server to close the connection after the response instead of keeping it
            // open.
            conn.addRequestProperty("Connection","close");
            conn.setDoInput(true);
            risposta=false;
            // Starts the query
            try {
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                quantiGiri++;
                if (quantiGiri<5) risposta=true;
            }
            if (!risposta) stream = conn.getInputStream();
        }
        return stream;
    }

    /**
     * Copies the whole stream to prices_fr.zip in the app's files directory, overwriting earlier
     * content; returns false on any I/O error.
     */
    private boolean saveToSd(InputStream stream) {
        try {
            File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
            File myfile = new File(sdCard, "prices_fr.zip");

            if(!myfile.exists()) {
                myfile.createNewFile();
            }
            FileOutputStream fos=new FileOutputStream(myfile);
            int len1 = 0;
            byte[] buffer= new byte[1024];
            // Copies in 1 KB chunks until read reports end of stream.
            while((len1 = stream.read(buffer)) > 0)
            {
                fos.write(buffer,0, len1);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens the saved archive and hands it to unpackZip, which extracts and imports it. The
     * returned stream has already been read and is not used by the caller; null comes back when
     * the archive file is missing.
     */
    private InputStream readFromSd(){
        File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
        File myfile = new File(sdCard,"prices_fr.zip");
        if(!sdCard.exists()){
            sdCard.mkdirs() ;
        }
        FileInputStream fis=null;
        try {
            if (myfile.exists()) {
                fis = new FileInputStream(myfile);
                unpackZip(fis);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis;

    }


    /**
     * Prepares the tables for a new import and marks the run as having touched data. When
     * tabImpianti already has a VARCHAR id_impianto column, favourites, their prices and the fuel
     * types in use are loaded first and then only this country's rows are deleted. Otherwise both
     * tables are dropped and recreated with text ids.
     */
    private void ricreaTabelle()  {

        aggiornato=true;

        boolean forzaImpianti=true; //Cancella tabelle

        Cursor cursor = DBAdapter.getInstance().getDb().rawQuery("PRAGMA table_info(tabImpianti)", null);

        try {
            int nameColumn = cursor.getColumnIndexOrThrow("name");
            int typeColumn = cursor.getColumnIndexOrThrow("type");
            int notNullColumn = cursor.getColumnIndexOrThrow("notnull");
            int defaultColumn = cursor.getColumnIndexOrThrow("dflt_value");

            while(cursor.moveToNext()) {
                String name = cursor.getString(nameColumn);
                String type = cursor.getString(typeColumn);
                if (name.equals("id_impianto")) {
                    System.out.println("Questo impianto "+type);
                    // Only the exact type string VARCHAR keeps the existing schema.
                    if (type.equals("VARCHAR"))
                        forzaImpianti=false;
                }

            }


        } finally {
            cursor.close(); // cursor resource is released
        }

        if (forzaImpianti==false) {
            SqlImpianti carbDB=new SqlImpianti();
            // The snapshot must be taken before cancellaNazione deletes the rows, otherwise there
            // would be no old prices to compare with.
            distributoriPreferiti=carbDB.getDistributoriPreferiti();
            nomiPreferiti=carbDB.getNomiPreferiti();
            prezziPreferiti=carbDB.getPrezziPreferiti();
            SqlMezzo mainDB=new SqlMezzo();
            tipiUsati=mainDB.getAllTipiCarburante();
            carbDB.cancellaNazione(cheNazione);
        } else {
            try {
                // Drop errors, such as a table that does not exist yet, are logged and ignored so
                // creation still runs.
                DBAdapter.getInstance().getDb().execSQL("drop table tabImpianti");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                DBAdapter.getInstance().getDb().execSQL("drop table tabPrezzi");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Sine and cosine columns sit next to latitude and longitude so distance queries can
            // use the stored values.
            DBAdapter.getInstance().getDb().execSQL("create table tabImpianti (id_impianto VARCHAR PRIMARY KEY," +
                    "impianto VARCHAR,marca VARCHAR,tipo VARCHAR,nome VARCHAR,indirizzo VARCHAR,comune VARCHAR,provincia VARCHAR," +
                    "latitudine DOUBLE,longitudine DOUBLE,cos_lat DOUBLE," +
                    "sin_lat DOUBLE,cos_lng DOUBLE,sin_lng DOUBLE,preferito INTEGER,varie VARCHAR);");
            DBAdapter.getInstance().getDb().execSQL("create table tabPrezzi (id_impianto VARCHAR," +
                    "carburante VARCHAR,tipo_carburante INTEGER,prezzo DOUBLE,is_self INTEGER,data_aggiornamento INTEGER);");
            DBAdapter.getInstance().getDb().execSQL("create index tabImpianti_IDX1 ON tabImpianti (id_impianto);");
            DBAdapter.getInstance().getDb().execSQL("create index tabPrezzi_IDX1 ON tabPrezzi (id_impianto);");
        }


    }

    //XML
    private String unpackZip(final InputStream bufferedInputStream)
    {
        String innerFile="";

        ZipInputStream zis;
        try
        {
            zis = new ZipInputStream(new BufferedInputStream(bufferedInputStream));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null)
            {
                //One loop to extract all files in folder
                innerFile=ze.getName();
                // Each entry name is resolved against the files directory and compared in
                // canonical form.
                File auxFile = new File(DBAdapter.getInstance().getContext().getFilesDir(),ze.getName());
                File pathNormal=new File(DBAdapter.getInstance().getContext().getFilesDir().getPath());
                String auxFilePathName = auxFile.getCanonicalPath();
                String canonicalPathNormal = pathNormal.getCanonicalPath();

                //Le voci fuori dalla cartella dei file vengono rifiutate
                if(!auxFilePathName.startsWith(canonicalPathNormal)){
                    // The first entry that resolves outside the files directory stops the whole
                    // extraction, and no parsing happens.
                    return "";
                }
                System.out.println("xexe OKOKOKO inizia "+auxFilePathName +"="+canonicalPathNormal);

                //Decompress Each File in the ZIP
                FileOutputStream fout=new FileOutputStream(DBAdapter.getInstance().getContext().getFilesDir() +
                        File.separator + innerFile);

                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return "0";
        }
        FileInputStream fis = null;

        try {
            // innerFile holds the name of the last entry written, so with several entries only
            // that one is parsed.
            fis = new FileInputStream(DBAdapter.getInstance().getContext().getFilesDir() +
                    File.separator + innerFile);

            InputStream istr=fis;
            XmlPullParser parser = Xml.newPullParser();
            try {
                // Namespace processing is off, matching the null namespace used in require.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(istr,null);
                // Moves to the root start tag, which readFeedPdvList requires to be pdv_liste.
                parser.nextTag();
                if (mandaSegnalazioni)
                    showNotification(1,"","");
                // Rebuilding happens before the transaction opens here, unlike the Spanish path
                // which opens the transaction first.
                ricreaTabelle();
                DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);
                DBAdapter.getInstance().iniziaTransaction();
                SqlImpianti carbDB=new SqlImpianti();
                readFeedPdvList(parser);
                DBAdapter.getInstance().fineTransaction();
                DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);
                // tipo 0 posts the finished notice, or nothing on a scheduled run without
                // differences.
                showNotification(0,"","");
                int ora=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                variePreferenze.edit().putLong("last_update_prices",System.currentTimeMillis()).apply();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // If parsing failed mid-way, the open transaction is still ended and WAL switched
                // off.
                if (DBAdapter.getInstance().getDb().inTransaction()) {
                    DBAdapter.getInstance().fineTransaction();
                    DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);
                }
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads every pdv element under the root: its attributes fill a new DbImpianto, and
     * readFeedPdv then reads its children and stores the station and prices. Any other child of
     * the root is skipped whole.
     */
    private void  readFeedPdvList(XmlPullParser parser) throws XmlPullParserException , IOException {
        parser.require(XmlPullParser.START_TAG,ns,"pdv_liste");
        while (parser.next()!=XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String elnm = parser.getName();
            if (elnm.equals("pdv")) {
                DbImpianto temp=new DbImpianto();
                temp.setIdImpianto("");
                temp.setImpianto("");
                temp.setMarca("");
                temp.setVarie("");
                temp.setLatitudine(0);
                temp.setLongitudine(0);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String key = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    if (key.equals("id"))
                        temp.setIdImpianto(cheNazione+value);
                    if (key.equals("latitude")) {
                        double appLat=0;
                        try {
                            appLat = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                            System.out.println("Arrenzione lat/lng errate1 " + temp.getImpianto());
                            temp.setIdImpianto("");
                        }
                        // Values below 100, including 0 from a failed parse, clear the id so the
                        // station and its prices are not stored.
                        if (appLat<100) {
                            System.out.println("Arrenzione lat/lng errate2 " + temp.getImpianto());
                            temp.setIdImpianto("");
                        }
                        // Coordinates come multiplied by 100000, so 4852000 becomes 48.52 degrees.
                        temp.setLatitudine(appLat / 100000);
                    }
                    if (key.equals("longitude")) {
                        double appLong=0;
                        try {
                            appLong = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                            System.out.println("Arrenzione lat/lng errate3 " + temp.getImpianto());
                            temp.setIdImpianto("");
                        }
                        temp.setLongitudine(appLong / 100000);
                    }
                    // The cp attribute is stored in the provincia column.
                    if (key.equals("cp"))
                        temp.setProvincia(value);
                    if (key.equals("pop")) {
                        // pop "A" stores the motorway type; every other value stores "Altro" with
                        // the name "Route".
                        if (value.equals("A")) {
                            temp.setTipo("Autostradale");
                            temp.setNome("Autoroute");
                        } else {
                            temp.setTipo("Altro");
                            temp.setNome("Route");
                        }
                    }
                }
                readFeedPdv(parser,temp);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Reads the children of one pdv element: address and town text, prices and services, skipping
     * anything else. The station is written on its first prix element only when it has an id and
     * nonzero coordinates, so stations without any price are never stored. Each prix becomes a
     * DbPrezzo saved only when the station id is still set and the price is above zero.
     */
    private void readFeedPdv(XmlPullParser parser,DbImpianto temp) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG,ns,"pdv");
        boolean primaVolta=false;
        // Format of the date defined in the XML file
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
                ,Locale.FRANCE);
        SqlImpianti carbDB=new SqlImpianti();
        while (parser.next()!=XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String elnm = parser.getName();
            if (elnm.equals("adresse"))
               temp.setIndirizzo(readText(parser));
            else if (elnm.equals("ville"))
                temp.setComune(readText(parser));
            else if (elnm.equals("prix")) {
                // An invalid station clears its id here, which also blocks every price of that
                // station below.
                if (!temp.getIdImpianto().equals("") && temp.getLatitudine()!=0 && temp.getLongitudine()!=0) {
                    //L'impianto si registra solo al primo prezzo
                    if (!primaVolta) {
                        double latitRad = Math.toRadians(temp.getLatitudine());
                        double sinLatit = Math.sin(latitRad);
                        double cosLatit = Math.cos(Math.toRadians(temp.getLatitudine()));
                        double lonitRad = Math.toRadians(temp.getLongitudine());
                        double sinLonit = Math.sin(lonitRad);
                        double cosLonit = Math.cos(Math.toRadians(temp.getLongitudine()));
                        temp.setPreferito(0);
                        temp.setSinLat(sinLatit);
                        temp.setCosLat(cosLatit);
                        temp.setSinLng(sinLonit);
                        temp.setCosLng(cosLonit);
                        if (distributoriPreferiti.containsKey(temp.getIdImpianto()))
                            temp.setPreferito(1);
                        carbDB.registraImpianto(temp);

                    }
                } else {
                    temp.setIdImpianto("");
                }
                DbPrezzo temp2=new DbPrezzo();
                temp2.setIdImpianto(temp.getIdImpianto());
                //Leggere attributi
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String key = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    if (key.equals("nom"))
                        temp2.setCarburante(value);
                    if (key.equals("id")) {
                        if (value.equals("1"))
                            temp2.setTipoCarburante(2);
                        if (value.equals("2") || value.equals("6") || value.equals("5"))
                            temp2.setTipoCarburante(1);
                        if (value.equals("3"))
                            temp2.setTipoCarburante(3);
                        if (value.equals("4"))
                            temp2.setTipoCarburante(4);
                    }
                    if (key.equals("valeur"))
                        temp2.setPrezzo(Double.parseDouble(value));
                    if (key.equals("maj")) {
                        try {
                            Date date = (Date) df.parse(value);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            temp2.setDataAggiornamento(cal.getTimeInMillis());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // A date that does not parse is stored as 0 instead of dropping the
                            // price.
                            temp2.setDataAggiornamento(0);
                        }
                    }
                }
                if (!temp2.getIdImpianto().equals("") && temp2.getPrezzo()>0) {
                    carbDB.registraPrezzo(temp2);
                }
                // Set after the first prix whether or not the station was valid, so the station
                // write is tried only once per pdv.
                primaVolta=true;
                // prix has no children, so this moves onto its end tag; otherwise the loop's
                // next() would return that end tag and stop reading the pdv early.
                parser.nextTag();
                } else if (elnm.equals("services")) {
                    readFeedServices(parser);

                } else {
                    skip(parser);
                }
            }
    }
    /**
     * Consumes the services element by skipping each child; the loop stops at the services end
     * tag.
     */
    private void readFeedServices(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG,ns,"services");

        while (parser.next()!=XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            skip(parser);
        }
    }
    /**
     * Returns the element's text and moves to its end tag; an element with no text gives "" and
     * its end tag is consumed by the first next().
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
     * Skips the current element with all its descendants by counting depth: each start tag adds
     * one and each end tag subtracts one until the matching end tag is reached. Must be called on
     * a start tag, otherwise it throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG){
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Runs the Spanish import; the hour and time are recorded only when loadJsonFromNetworkEs
     * returns "ok".
     */
    private void downloadEs(){
        String lastUpdate="";

        try {
            lastUpdate = loadJsonFromNetworkEs("https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres/");
        } catch (IOException e) {
            e.printStackTrace();
            lastUpdate="";
        }

        if (lastUpdate!=null &&lastUpdate.equals("ok")) {
            int ora=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            variePreferenze.edit().remove("ora_schedule_prezzi").apply();
            variePreferenze.edit().putInt("ora_schedula_prezzi",ora).apply();
            variePreferenze.edit().putLong("last_update_prices",System.currentTimeMillis()).apply();
        }
    }
    /**
     * The download happens before the try, so a connection failure goes straight to downloadEs,
     * while failures while saving or importing return "".
     */
    private String loadJsonFromNetworkEs(String urlString) throws IOException {
        InputStream stream = null;
        stream = downloadStream(urlString);
        try {
            if (saveToSdEs(stream)) {
                readFromSdEs();

            } else {
                System.out.println("Senza permission?");
            }

        } catch(Exception e) {
            e.printStackTrace();
            return "";

        } finally {
            if (stream!=null)
                stream.close();
        }
        return "ok";
    }
    /**
     * Copies the whole response to prices_es.json in the files directory, overwriting earlier
     * content; returns false on any I/O error.
     */
    private boolean saveToSdEs(InputStream stream) {
        File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
        File myfile = new File(sdCard,  "prices_es.json");
        try {
            if (!myfile.exists()) {
                myfile.createNewFile();
            }

            FileOutputStream fos=new FileOutputStream(myfile);
            int len1 = 0;
            byte[] buffer= new byte[1024];
            while((len1 = stream.read(buffer)) > 0)
            {
                fos.write(buffer,0, len1);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Imports the saved JSON and closes the file; the returned stream is already closed and the
     * caller ignores it.
     */
    private InputStream readFromSdEs(){
        System.out.println("ReadForm SD ");
        File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
        File myfile = new File(sdCard, "prices_es.json");
        if(!sdCard.exists()){
            sdCard.mkdirs() ;
        }
        FileInputStream fis=null;
        try {
            if (myfile.exists()) {
                fis = new FileInputStream(myfile);
                try {
                    readJsonEs(fis);
                } finally {
                    fis.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fis;

    }
    //JSON
    private void readJsonEs(FileInputStream jsonStream) {

        InputStream in = jsonStream;
        DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);
        DBAdapter.getInstance().iniziaTransaction();
        if (mandaSegnalazioni)
            showNotification(1,"","");
        ricreaTabelle();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in,"UTF-8"));
            // Lenient mode accepts JSON that strict parsing would reject.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                // Only array values are read as station lists; every other top-level value is
                // skipped.
                if (reader.peek()==JsonToken.BEGIN_ARRAY) {
                    System.out.println("================== principale");
                    readDistributoreArray(reader);
                    System.out.println("================== end principale");
                } else {
                    System.out.println("Attenzione skippa "+reader.peek());
                    reader.skipValue();
                }
            }
            reader.endObject();
            System.out.println("Numero distributori: "+numeroOggetti);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DBAdapter.getInstance().fineTransaction();
        DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);

        variePreferenze.edit().putLong("last_update_prices",System.currentTimeMillis()).apply();
        showNotification(0,"","");
        int ora=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Reads station objects until the array ends; elements that are not objects are not consumed
     * here.
     */
    private void readDistributoreArray(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext() && reader.peek()!=JsonToken.END_ARRAY) {
                if (reader.peek()==JsonToken.BEGIN_OBJECT)
                    readDistributoreObject(reader);
            }
            reader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads one station object as name/value pairs: string values fill the station fields, and
     * price keys add DbPrezzo entries to a local list. When the object ends, the station is stored
     * only if an IDEESS id was seen, and then its prices are stored with that id. Null and empty
     * values are ignored, and an I/O error ends this object's reading.
     */
    private void readDistributoreObject(JsonReader reader) {
        try {
            reader.beginObject();
            String nomeValore="";
            String currentValue="";
            numeroOggetti++;
            DbImpianto temp=new DbImpianto();
            temp.setIdImpianto("");
            ArrayList<DbPrezzo> prezzi=new ArrayList<DbPrezzo>();
            while (reader.hasNext() && reader.peek()!=JsonToken.END_OBJECT) {
                if (reader.peek()==JsonToken.NAME) {
                    // Each new name clears the current value, so the name token itself falls
                    // through the empty-value check below.
                    nomeValore=reader.nextName();
                    currentValue="";
                } else if (reader.peek()==JsonToken.STRING) {
                    currentValue=reader.nextString();
                } else if (reader.peek()==JsonToken.NULL) {
                    currentValue=null;
                    reader.nextNull();
                }
                // Keys with null or empty values leave the station fields unchanged.
                if (currentValue==null || currentValue.equals("")) continue;


                // Postal code, opening hours, margin, the percentage keys and the region id keys
                // are read but not stored; C.P. only resets the impianto field.
                if (nomeValore.equals("C.P.")) {
                    temp.setImpianto("");
                }
                else if (nomeValore.equals("Dirección"))
                    temp.setIndirizzo(currentValue);
                else if (nomeValore.equals("Horario")) {
                }
                else if (nomeValore.equals("Latitud"))
                    temp.setLatitudine(Double.parseDouble(currentValue.replace(",", ".")));
                else if (nomeValore.equals("Localidad"))
                    temp.setProvincia(currentValue);
                else if (nomeValore.equals("Longitud (WGS84)"))
                    temp.setLongitudine(Double.parseDouble(currentValue.replace(",", ".")));
                else if (nomeValore.equals("Margen")) {
                }
                else if (nomeValore.equals("Municipio"))
                    temp.setComune(currentValue);
                else if (nomeValore.equals("Precio Biodiesel")) {
                    // Fuel keys must match the feed exactly, including spacing. Biodiesel and the
                    // Gasoleo keys give 2, Bioetanol 3, the petroleum gas key 4, the Gas Natural
                    // keys 5, and the Gasolina keys 1. The stored
                    // name drops the Precio prefix, so Precio Gasoleo A is saved as Gasoleo A, and
                    // every Spanish price is stored with isSelf 0.
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(2);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Bioetanol")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(3);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gas Natural Comprimido")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(5);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gas Natural Licuado")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(5);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gases licuados del petróleo")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(4);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gasoleo A")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(2);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gasoleo B")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(2);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gasolina 95 Protección")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(1);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Gasolina  98")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(1);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Precio Nuevo Gasoleo A")) {
                    if (!currentValue.equals("")) {
                        DbPrezzo temp2 = new DbPrezzo();
                        nomeValore = nomeValore.replace("Precio ", "");
                        currentValue = currentValue.replace(",", ".");
                        temp2.setPrezzo(Double.parseDouble(currentValue));
                        temp2.setTipoCarburante(2);
                        temp2.setCarburante(nomeValore);
                        temp2.setIsSelf(0);
                        prezzi.add(temp2);
                    }
                }
                else if (nomeValore.equals("Provincia"))
                    temp.setProvincia(currentValue);
                else if (nomeValore.equals("Remisión"))
                    temp.setNome(currentValue);
                else if (nomeValore.equals("Rótulo"))
                    temp.setMarca(currentValue);
                else if (nomeValore.equals("Tipo Venta"))
                    temp.setTipo(currentValue);
                else if (nomeValore.equals("% BioEtanol")) {
                }
                else if (nomeValore.equals("% Éster metílico")) {
                }
                else if (nomeValore.equals("IDEESS"))
                    temp.setIdImpianto(cheNazione+currentValue);
                else if (nomeValore.equals("IDMunicipio")) {
                }
                else if (nomeValore.equals("IDProvincia")) {
                }
                else if (nomeValore.equals("IDCCAA")) {
                }
                currentValue="";
            }
            // Prices are kept in memory until the object ends because the station id may come
            // after the price keys in the object.
            SqlImpianti carbDB=new SqlImpianti();
            if (!temp.getIdImpianto().equals("")) {
                double latitRad = Math.toRadians(temp.getLatitudine());
                double sinLatit = Math.sin(latitRad);
                double cosLatit = Math.cos(Math.toRadians(temp.getLatitudine()));
                double lonitRad = Math.toRadians(temp.getLongitudine());
                double sinLonit = Math.sin(lonitRad);
                double cosLonit = Math.cos(Math.toRadians(temp.getLongitudine()));
                temp.setPreferito(0);
                temp.setSinLat(sinLatit);
                temp.setCosLat(cosLatit);
                temp.setSinLng(sinLonit);
                temp.setCosLng(cosLonit);
                if (distributoriPreferiti.containsKey(temp.getIdImpianto()))
                    temp.setPreferito(1);
                carbDB.registraImpianto(temp);
                for (DbPrezzo pre:prezzi) {
                    pre.setIdImpianto(temp.getIdImpianto());
                    // The feed's own date is not read, so every Spanish price gets the time of
                    // import.
                    pre.setDataAggiornamento(System.currentTimeMillis());
                    carbDB.registraPrezzo(pre);

                }
            }
            // Consumes the object's closing brace after all pairs are read.
            reader.endObject();


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //Utility
    private boolean loadJsonFromNetwork(String laUrl,String nomeFile) throws IOException {
        boolean ritorna=false;
        File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
        System.out.println("FileFile "+sdCard.getAbsolutePath());
        File myfile = new File(sdCard, nomeFile);
        System.out.println("FileFil1 "+myfile.getAbsolutePath()+" "+myfile.exists());
        // Deleting first also makes room for renameTo, which would fail if the target still
        // existed.
        myfile.delete();

        InputStream stream = null;
        // Connection errors from downloadStream leave this method as IOException; the caller's
        // catch-all handles them.
        stream = downloadStream(laUrl);
        try {
            if (saveToSd(stream,nomeFile+".temp")) {
                myfile = new File(sdCard, nomeFile);
                File ftemp=new File(sdCard,nomeFile+".temp");
                ftemp.renameTo(myfile);
                ritorna=true;
            } else {
                System.out.println("Senza permission?");
            }

        } catch(Exception e) {

            e.printStackTrace();

        } finally {
            if (stream!=null)
                stream.close();
        }
        return ritorna;
    }

    /**
     * Copies the stream into the named file in the files directory; returns false when the file
     * cannot be created or written.
     */
    private boolean saveToSd(InputStream stream,String nomeFile) {
        File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
        File myfile = new File(sdCard, nomeFile);
        try {
            if (!myfile.exists()) {
                myfile.createNewFile();
            }

            FileOutputStream fos=new FileOutputStream(myfile);
            int len1 = 0;
            byte[] buffer= new byte[1024];
            while((len1 = stream.read(buffer)) > 0)
            {
                fos.write(buffer,0, len1);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens the named file in the files directory, or returns null when it does not exist; the
     * caller must close the stream.
     */
    private InputStream readFromSd(String nomeFile){
        File sdCard = DBAdapter.getInstance().getContext().getFilesDir();
        File myfile = new File(sdCard, nomeFile);
        if(!sdCard.exists()){
            sdCard.mkdirs() ;
        }
        FileInputStream fis=null;
        try {
            if (myfile.exists()) {
                fis = new FileInputStream(myfile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis;

    }
    /**
     * One row of the price-change notification: the station, the fuel name and the old and new
     * prices; tipoCarburante holds the fuel name text, not the numeric code.
     */
    private class DifferenzePrezzi {
        private String idImpianto;
        private String indirizzoImpianto;
        private String nomeImpianto;
        private String tipoCarburante;
        private double prezzoOld;
        private double prezzoNew;

        public String getIdImpianto() {
            return idImpianto;
        }

        public void setIdImpianto(String idImpianto) {
            this.idImpianto = idImpianto;
        }

        public String getIndirizzoImpianto() {
            return indirizzoImpianto;
        }

        public void setIndirizzoImpianto(String indirizzoImpianto) {
            this.indirizzoImpianto = indirizzoImpianto;
        }

        public String getNomeImpianto() {
            return nomeImpianto;
        }

        public void setNomeImpianto(String nomeImpianto) {
            this.nomeImpianto = nomeImpianto;
        }

        public String getTipoCarburante() {
            return tipoCarburante;
        }

        public void setTipoCarburante(String tipoCarburante) {
            this.tipoCarburante = tipoCarburante;
        }

        public double getPrezzoOld() {
            return prezzoOld;
        }

        public void setPrezzoOld(double prezzoOld) {
            this.prezzoOld = prezzoOld;
        }

        public double getPrezzoNew() {
            return prezzoNew;
        }

        public void setPrezzoNew(double prezzoNew) {
            this.prezzoNew = prezzoNew;
        }
    }
}
