package com.dorvano.myfuellog2.tabdb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.util.DriveServiceHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that opens the app database and holds the app context, the current activity and the
 * names and icons of the expense types. It also writes the saves: one JSON file per table and
 * block (MEZ1.json, FOT1.json, RIF1.json, MAN1.json, TIP1.json, ...) that RegistraTabelleDaSave reads
 * back; "share" saves are zipped with their files under "share/".
 */
public class DBAdapter {

    private static final String DATABASE_NAME = "myfuellog2.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The default expense types SqlMezzo.registraTuttiTipiSpesa creates for a vehicle, plus those the
     * code adds itself. Their standard name is the string resource "<name>_png", their image the
     * drawable "<name>". Fuel (carburante, carburante2) is named by MainActivity after the vehicle.
     */
    private static final String[] SPESE_STANDARD = {"lavaggio", "parcheggio", "autostrada", "tagliando", "money",
            "altro", "batteria", "tasse", "assicurazione", "additivo", "cambiopneu", "estivi", "invernali",
            "equilibratura", "ruote", "revisione", "liquidorefrigerante", "freni", "olio", "rotazione", "traino",
            "cinghia", "convergenza", "carrozzeria", "leasing", "cruscotto", "contagiri", "tachimetro", "antifurto",
            "prestazioni", "cerchi", "condizionatore", "pistone", "candele", "prontointervento", "elettrico",
            "bilanciamento", "verniciatura", "cambioautomatico", "cambio", "lampadine", "tergicristallo",
            "catenacorona", "motostrada", "motopista", "wax", "clay", "addmoney", "filtroolio", "filtroaria",
            "multa", "filtroantipolline", "filtrogasolio", "frizione", "volano", "filtrogpl", "ammortizzatori",
            "lettera", "letterb", "letterc", "letterd", "lettere", "mileage_repayment", "ammortamento",
            "spesa_veicolo"};

    private static DBAdapter instance;
    private static final HashMap<String, String> nomiSpesa = new HashMap<>();
    private static final HashMap<String, IconaSpesa> iconeSpesa = new HashMap<>();

    private final Context context;
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private AppCompatActivity activity;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : new String[]{SqlMezzo.DATABASE_CREATE, SqlMezzo.DATABASE_CREATE_FOTO,
                    SqlRif.DATABASE_CREATE, SqlRif.DATABASE_CREA_IDX1, SqlRif.DATABASE_CREA_IDX2,
                    SqlManutenzione.DATABASE_CREATE, SqlManutenzione.DATABASE_CREA_IDX1, SqlManutenzione.DATABASE_CREA_IDX2,
                    SqlTipoSpesa.DATABASE_CREATE, SqlTipoSpesa.DATABASE_CREATE1,
                    SqlImpianti.DATABASE_CREATE_IMP, SqlImpianti.DATABASE_CREATE_PRE,
                    SqlImpianti.DATABASE_CREA_IDX1_IMPIANTI, SqlImpianti.DATABASE_CREA_IDX1_PREZZI,
                    SqlTrack.DATABASE_CREATE_PUNTI})
                db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the first one: nothing to migrate yet.
        }
    }

    private DBAdapter(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        open();
        nomiSpesa.put("carburante.png", nomeStandard(context, "carburante"));
        nomiSpesa.put("carburante2.png", nomeStandard(context, "carburante2"));
        mettiNomiSpesaStandard(context);
    }

    public static synchronized DBAdapter getInstance() {
        if (instance == null)
            instance = new DBAdapter(MyApplication.getInstance().getAppContext());
        return instance;
    }

    /**
     * Opens the database if it is not open; callers may call it as often as they like.
     */
    public void open() {
        if (db == null || !db.isOpen())
            db = dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Tracks and stations live in the same database: PrezziWorker creates tabImpianti through
     * getDb() and fills it through SqlImpianti inside transactions opened on getDb().
     */
    public SQLiteDatabase getDb1() {
        return db;
    }

    public void setWriteAheadLoggingEnabled(boolean enabled) {
        dbHelper.setWriteAheadLoggingEnabled(enabled);
    }

    public void iniziaTransaction() {
        db.beginTransaction();
    }

    public void fineTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Context getContext() {
        return context;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * "?,?,?" for 3, to bind a list in an IN clause.
     */
    public static String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++)
            sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    /**
     * Firebase Test Lab (the Play pre-launch report) marks its devices with this system setting.
     */
    public boolean isTestDevice() {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    // ---- Expense types: the name and the icon are keyed by icona, e.g. "lavaggio.png"

    private static String nomeStandard(Context context, String nome) {
        int id = context.getResources().getIdentifier(nome + ".png", "string", context.getPackageName());
        return id == 0 ? nome : context.getString(id);
    }

    /**
     * Puts back the standard names and icons; SqlTipoSpesa.prendiDescrizioniTipiSpesa then applies
     * the custom ones of the vehicle. The fuel names set by MainActivity are kept.
     */
    public static void mettiNomiSpesaStandard(Context context) {
        for (String s : SPESE_STANDARD)
            nomiSpesa.put(s + ".png", nomeStandard(context, s));
        iconeSpesa.clear();
    }

    /**
     * Standard names keyed by icona without ".png"; a new map the caller may change.
     */
    public HashMap<String, String> getNomiManutenzioniStandard(Context context) {
        HashMap<String, String> nomi = new HashMap<>();
        for (String s : SPESE_STANDARD)
            nomi.put(s, nomeStandard(context, s));
        return nomi;
    }

    /**
     * Null for an icona with no name (e.g. a custom type of another vehicle).
     */
    public String getDescrizioneSpesa(String icona) {
        // Callers pass the icona with or without ".png".
        String descrizione = nomiSpesa.get(icona);
        return descrizione == null && icona != null ? nomiSpesa.get(icona + ".png") : descrizione;
    }

    public void cambiaNomeSpesa(String icona, String nome) {
        nomiSpesa.put(icona, nome);
    }

    /**
     * "name\ticona without .png" for every known type, names in lower case, for the importers.
     */
    public ArrayList<String> descrizioniSpese() {
        ArrayList<String> righe = new ArrayList<>();
        for (Map.Entry<String, String> e : nomiSpesa.entrySet())
            if (e.getValue() != null)
                righe.add(e.getValue().toLowerCase() + "\t" + e.getKey().replace(".png", ""));
        return righe;
    }

    /**
     * The custom icon if one was set, else the drawable named after icona ("altro" when there is
     * none).
     */
    public IconaSpesa getIconaSpesa(String icona) {
        IconaSpesa ic = iconeSpesa.get(icona);
        if (ic == null) {
            ic = new IconaSpesa();
            if (icona != null && icona.startsWith("ICO-")) {
                // A reminder of the user's own: "ICO-" and the font icon ListaPromemoriaFragment shows for it.
                ic.setIcon(icona.substring(4));
                ic.setColor(Color.CYAN);
                iconeSpesa.put(icona, ic);
                return ic;
            }
            int id = icona == null ? 0 : context.getResources().getIdentifier(icona.replace(".png", ""), "drawable", context.getPackageName());
            ic.setResId(id == 0 ? R.drawable.altro : id);
            iconeSpesa.put(icona, ic);
        }
        return ic;
    }

    public void cambiaIconaSpesa(String icona, IconaSpesa iconaSpesa) {
        iconeSpesa.put(icona, iconaSpesa);
    }

    // ---- Files

    /**
     * Deletes the files of photos named nome with any extension (nome.jpg, nome.png, nome.pdf), so a
     * new photo does not sit beside an older one in another format.
     */
    public void cancellaAltreFoto(String nome) {
        File[] foto = new File(context.getExternalFilesDir(null), "photos").listFiles();
        if (foto == null) return;
        for (File f : foto)
            if (f.getName().startsWith(nome + "."))
                f.delete();
    }

    /**
     * Writes one block of an export as path/<tabella><numero>.json, e.g. RIF2.json. The first three
     * letters tell RegistraTabelleDaSave the table.
     */
    public void salvaJSONArray(String tabella, JSONArray array, String path, int numero) {
        try (FileWriter fileWriter = new FileWriter(new File(path, tabella + numero + ".json"))) {
            fileWriter.write(array.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties cartella and exports into it the vehicles (all when mezzi is null), their photos,
     * refuelings, expenses and expense types.
     */
    private synchronized boolean esporta(File cartella, ArrayList<DbMezzo> mezzi) {
        cartella.mkdirs();
        File[] vecchi = cartella.listFiles();
        if (vecchi == null) return false;
        for (File f : vecchi)
            f.delete();
        String lista = null;
        if (mezzi != null) {
            ArrayList<String> id = new ArrayList<>();
            for (DbMezzo m : mezzi)
                id.add(m.getTabId());
            lista = TextUtils.join(",", id);
        }
        String dir = cartella.getAbsolutePath();
        SqlMezzo sqlMezzo = new SqlMezzo();
        sqlMezzo.salvaTabellaTranche(lista, dir, null, null, 0L);
        sqlMezzo.salvaTabellaFotoTranche(lista, dir, null, null, 0L);
        new SqlRif().salvaTabellaTranche(lista, dir, null, null, 0L);
        new SqlManutenzione().salvaTabellaTranche(lista, dir, null, null, 0L);
        new SqlTipoSpesa().salvaTabellaTranche(lista, dir, null, null, 0L);
        return true;
    }

    /**
     * Exports into cartella, then zips its files as <cartella>/<file> into zip.
     */
    private synchronized boolean esportaInZip(File cartella, ArrayList<DbMezzo> mezzi, File zip) {
        if (!esporta(cartella, mezzi)) return false;
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
            zos.putNextEntry(new ZipEntry(cartella.getName() + "/"));
            zos.closeEntry();
            byte[] buffer = new byte[4096];
            for (File f : cartella.listFiles()) {
                zos.putNextEntry(new ZipEntry(cartella.getName() + "/" + f.getName()));
                try (FileInputStream in = new FileInputStream(f)) {
                    int letti;
                    while ((letti = in.read(buffer)) > 0)
                        zos.write(buffer, 0, letti);
                }
                zos.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void avvisa(String tipo, String chiave, String valore) {
        Intent intent = new Intent("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", tipo);
        if (chiave != null)
            intent.putExtra(chiave, valore);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void condividiFile(File file) {
        Uri uri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.Share));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Saves in the background into getExternalFilesDir/cartella. "save" keeps the JSON files there
     * (LocalSaveRestoreActivity restores them) and says so with FAI_TOAST. "share" also zips them into
     * temp/share_file.myfl: with condividi the file goes to the share sheet and TERMINA_SHARE follows,
     * without it TERMINA_SHARE_ONEDRIVE hands the file to ConnectOneDriveActivity.
     */
    public void salvaInLocale(final String cartella, final ArrayList<DbMezzo> mezzi, final boolean condividi) {
        new Thread(() -> {
            File dir = new File(context.getExternalFilesDir(null), cartella);
            if (!cartella.equals("share")) {
                boolean ok = esporta(dir, mezzi);
                avvisa("FAI_TOAST", "toast", ok ? context.getString(R.string.Effettuato) : context.getString(R.string.errore_dato, cartella));
                return;
            }
            File zip = new File(new File(context.getExternalFilesDir(null), "temp"), "share_file.myfl");
            boolean ok = esportaInZip(dir, mezzi, zip);
            if (!ok)
                avvisa("FAI_TOAST", "toast", context.getString(R.string.errore_dato, cartella));
            if (condividi) {
                if (ok) condividiFile(zip);
                avvisa("TERMINA_SHARE", null, null);
            } else if (ok) {
                avvisa("TERMINA_SHARE_ONEDRIVE", "path_file", zip.getAbsolutePath());
            }
        }).start();
    }

    /**
     * The automatic save after an edit (ESEGUI_SAVE): a silent local save into cartella. When the
     * same event also started a Drive or Dropbox save, its time is kept as the last cloud save.
     */
    public void salvaInLocaleAutom(final String cartella, final ArrayList<DbMezzo> mezzi, boolean isDrive, boolean isDropbox) {
        if (isDrive || isDropbox)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("quando_save_cloud", System.currentTimeMillis()).apply();
        new Thread(() -> esporta(new File(context.getExternalFilesDir(null), cartella), mezzi)).start();
    }

    /**
     * Zips the save as temp/<yyyy-MM-dd_HH-mm-ss-SSS>-save.myfl (the name ConnectDriveActivity shows
     * as a date) and uploads it to the Drive backups folder, with each vehicle's name and plate as
     * the file's properties. The previous local copies are removed first.
     */
    public void salvaInDrive(final String cartella, final ArrayList<DbMezzo> mezzi, final boolean condividi) {
        new Thread(() -> {
            File temp = new File(context.getExternalFilesDir(null), "temp");
            File[] vecchi = temp.listFiles((d, nome) -> nome.endsWith("-save.myfl"));
            if (vecchi != null)
                for (File f : vecchi) f.delete();
            File zip = new File(temp, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(new Date()) + "-save.myfl");
            if (!esportaInZip(new File(context.getExternalFilesDir(null), cartella), mezzi, zip)) {
                avvisa("FAI_TOAST", "toast", context.getString(R.string.errore_dato, cartella));
                return;
            }
            ArrayList<String> proprieta = new ArrayList<>();
            for (DbMezzo m : mezzi) {
                try {
                    proprieta.add(new JSONObject().put("name", m.getNome()).put("plate", m.getTarga() == null ? "" : m.getTarga()).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            new DriveServiceHelper().uploadFile(zip, "application/zip", DriveServiceHelper.NOME_DIR_SAVE, proprieta);
            if (condividi) condividiFile(zip);
        }).start();
    }
}
