/*
 * Gives the user a screen to back up the vehicle database to app-private external storage, to
 * restore it from a manual or automatic save folder, and to import an old-format database file
 * picked with the system document picker. Backup clears the "save" folder and hands the write to
 * DBAdapter. Restore compares the newest timestamps of the "save" and "save_autom" folders, then
 * passes the chosen folder's files to the OkPerImport task, which optionally wipes the tables
 * first. The old-format import stores the picked Uri in fileUri, which OkPerImportOld reads in the
 * background and clears when it finishes.
 */
package com.dorvano.myfuellog2.preferenze;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.ImportOldMyFuelLog;
import com.dorvano.myfuellog2.util.RegistraTabelleDaSave;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocalSaveRestoreActivity extends BaseActivity {

    /**
     * Tag string kept as a static constant; the logging calls in this class pass their own literal
     * tags instead.
     */
    static final String log_tag = "ConnectDriveActivity";
    /**
     * Request code passed to startActivityForResult by the picker button; onActivityResult accepts
     * this and ACTION_GET_CONTENT.
     */
    public static final int ACTION_OPEN_DOCUMENT = 42;
    public static final int ACTION_GET_CONTENT = 43;



    /**
     * Shared with the async tasks: matWait is created in each task's onPreExecute and dismissed in
     * its onPostExecute, so only one wait dialog is tracked at a time.
     */
    private ProgressBar progress;
    private SharedPreferences sp;
    private MaterialDialog matWait;
    /**
     * rimpiazza decides whether the old-format import wipes all tables first; rimpiazza1, checked
     * by default in onCreate, decides the same for the backup restore.
     */
    private CheckBox rimpiazza, rimpiazza1;
    private Button bottoneOk;

    private TextView inputFile;
    /**
     * Set by handleFileUri from the picked Uri; fileUri is the value importaOld checks and
     * OkPerImportOld reads, and both are reset to null after an import.
     */
    private File file;
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks up the dark
        // style.
        if (MyApplication.getInstance().getNumeroTema()==1)
            setTheme(R.style.FullscreenThemeDark);
        setContentView(R.layout.activity_local_sync);
        sp = getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar=getSupportActionBar();
            if (actionBar!=null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            if (actionBar!=null)
                actionBar.setTitle(getString(R.string.backup_local));
            // abilito ritorno
            //noinspection ConstantConditions
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_600));
        }

        // Sizes the spacer under the toolbar from MainActivity.aggiustaToolBar: element 1 becomes
        // its height and element 0 its top margin.
        LinearLayout perMargine = findViewById( R.id.per_margine );
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) perMargine.getLayoutParams();
        int[] x = MainActivity.aggiustaToolBar(this);
        parameters.height=x[1];
        parameters.topMargin=x[0];
        perMargine.setLayoutParams(parameters);



        progress = (ProgressBar) findViewById(R.id.progress);
        Button bottone = (Button) findViewById(R.id.bottone_save_local);
        bottone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup();
            }
        });
        bottone = (Button) findViewById(R.id.bottone_download_local);
        bottone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ripristina();
            }
        });
        rimpiazza = (CheckBox) findViewById(R.id.rimpiazza);
        rimpiazza1 = (CheckBox) findViewById(R.id.rimpiazza1);
        // Restoring a backup replaces existing data unless the user unticks this box.
        rimpiazza1.setChecked(true);

        bottoneOk=(Button)findViewById(R.id.bottone_ok);
        bottoneOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importaOld();
            }
        });

        inputFile = (TextView) findViewById(R.id.fileInput);
        bottone = (Button) findViewById(R.id.bottone_download_old);
        bottone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens any file type; the result arrives in onActivityResult with request code
                // ACTION_OPEN_DOCUMENT.
                Intent intentChoose = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentChoose.addCategory(Intent.CATEGORY_OPENABLE);
                intentChoose.setType("*/*");
                startActivityForResult(Intent.createChooser(intentChoose, getString(R.string.choose)),ACTION_OPEN_DOCUMENT);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick only shows a toast, and a successful pick with no Uri is logged and
        // reported without touching the current selection.
        if (requestCode == ACTION_OPEN_DOCUMENT || requestCode == ACTION_GET_CONTENT) {

            if (resultCode == RESULT_OK) {

                Uri uri = data.getData();
                System.out.println("eccoli 1 '" + data.getType()+ "' '"+ data.getExtras()+"'");

                if (uri != null) {

                    Log.d("eccoli", "onActivityResult: "+uri.toString());

                    handleFileUri(uri);
                } else {
                    Log.e("attenzione", "onActivityResult: ERROR",new NullPointerException("File path URI is null"));
                    Toast.makeText(this, "Some Error Occurred.", Toast.LENGTH_SHORT).show();
                }
            } else {

                Toast.makeText(this, "operazione cancellata", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Records the picked document and shows its name, then reveals the import button. For a
     * content Uri the name comes from the provider's DISPLAY_NAME column and no date is known. For
     * a file Uri both the name and the last-modified time come from the File. A dataMod of 0 means
     * no date, so only the name is shown; otherwise the label reads "name (medium date)".
     */
    private void handleFileUri(Uri uri) {

        String uriString = uri.toString();
        // For content Uris this path is provider-internal and does not point to a readable file;
        // only fileUri is used by the import.
        file = new File(uri.getPath());
        fileUri = uri;

        System.out.println("Dopo aver accettato il file " + file);
        String displayName = null;
        long dataMod = 0;

        if (uriString.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Note it's called "Display Name".  This is
                    // provider-specific, and might not necessarily be the file name.
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The cursor is closed in finally so a failing query or column lookup does not
                // leak it.
                if (cursor != null)
                    cursor.close();
            }
        } else if (uriString.startsWith("file://")) {
            displayName = file.getName();
            dataMod=file.lastModified();
        }

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        if (dataMod==0)
            inputFile.setText(String.format("%s", displayName));
        else
            inputFile.setText(String.format("%s (%s)", displayName, df.format(dataMod)));
        bottoneOk.setVisibility(View.VISIBLE);
    }

    /**
     * Requires a prior pick; without one it shows a prompt and starts no task.
     */
    private void importaOld() {

        if (fileUri == null) {
            Toast.makeText(LocalSaveRestoreActivity.this, getResources().getString(R.string.please_choose_file), Toast.LENGTH_SHORT).show();
            return;
        }
        // provo ad importare il vecchio database
        new OkPerImportOld(this).execute();

    }


    /**
     * Opens the preferences file named after the package with a "_preferences" suffix in private
     * mode, which is the same file the platform's default shared preferences use, so values such
     * as "useDrive" and "veicoloAttivo" are shared with the rest of the app.
     */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferencesName(context),
                getDefaultSharedPreferencesMode());
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    private static int getDefaultSharedPreferencesMode() {
        return Context.MODE_PRIVATE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Makes sure the external files directory and its "save" subfolder exist, deletes every file
     * already in "save", and then calls salvaDb to write a fresh copy. A failure to create either
     * directory, or a folder that cannot be listed, stops before anything is deleted. A file that
     * cannot be deleted is only logged and the save still runs.
     */
    protected void backup() {

        String path = this.getExternalFilesDir(null).toString();
        File f = new File(path);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                Toast.makeText(this, "Error, please retry", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String path2 = this.getExternalFilesDir(null) + File.separator + "save";
        File f2 = new File(path2);
        if (!f2.exists()) {
            if (!f2.mkdirs()) {
                Toast.makeText(this, "Error, please retry", Toast.LENGTH_SHORT).show();
                return;
            }
        }


        File[] files = f2.listFiles();

        if (files == null) {
            Toast.makeText(this, getResources().getString(R.string.no_file_drive), Toast.LENGTH_SHORT).show();
            return;
        }

        for (File file1 : files) {
            if (!file1.delete()) {
                Log.d("Files", "Impossibile cancellare " + file1.toString());
            }
        }

        salvaDb();

    }

    /**
     * Restore is refused while the "useDrive" preference is on. When only one of "save" and
     * "save_autom" qualifies according to checkSeSave, that folder is restored directly. When both
     * qualify, a list shows both with relative times, newest first. For example, automatic at 5000
     * and manual at 3000 gives rifCartella {"save_autom","save"}, so tapping the first row
     * restores "save_autom".
     */
    protected void ripristina() {

        if (sp.getBoolean("useDrive", false)) {
            new MaterialDialog.Builder(this)
                    .content(getResources().getString(R.string.no_with_sync))
                    .positiveText(android.R.string.ok)
                    .show();

            return;
        }

        long vecchioSalva = checkSeSave("save");
        long vecchioAutomatico = checkSeSave("save_autom");

        if (vecchioSalva == 0 && vecchioAutomatico == 0) {
            Toast.makeText(this, getResources().getString(R.string.no_file_drive), Toast.LENGTH_SHORT).show();
            return;
        }

        if (vecchioAutomatico == 0) {
            faiRestore("save");
            return;
        }
        if (vecchioSalva == 0) {
            faiRestore("save_autom");
            return;
        }

        long[] dataRec=new long[2];
        String[] testoRec=new String[2];
        final String[] rifCartella=new String[2];

        if (vecchioAutomatico>vecchioSalva) {
            dataRec[0]=vecchioAutomatico;
            dataRec[1]=vecchioSalva;
            rifCartella[0]="save_autom";
            rifCartella[1]="save";
        } else {
            dataRec[0]=vecchioSalva;
            dataRec[1]=vecchioAutomatico;
            rifCartella[0]="save";
            rifCartella[1]="save_autom";
        }

        Calendar mescal=Calendar.getInstance(Locale.getDefault());
        CharSequence data;
        // prima stampo più recente
        for (int i=0;i<2;i++) {
            mescal.setTimeInMillis(dataRec[i]);
            // The time is shown relative to now, such as minutes or days ago, in minute steps;
            // anything older than a week is shown as an absolute date and time.
            data = DateUtils.getRelativeDateTimeString(this,dataRec[i],
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);

            testoRec[i]=String.format(Locale.getDefault(),"Backup - %s",  data.toString());
        }



        new MaterialDialog.Builder(this)
                .title(getString(R.string.choose))
                .items(testoRec)
                .icon(ContextCompat.getDrawable(this, R.drawable.ic_cloud_download_black_36dp))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        System.out.println("Restore da "+rifCartella[which]);

                        // which is the tapped row index, and it lines up with rifCartella because
                        // both arrays were filled in the same newest-first order.
                        faiRestore(rifCartella[which]);
                    }
                })
                .show();


    }

    /**
     * A folder counts as a usable save only if it holds at least one file whose name starts with
     * "MEZ" and one starting with "TIP"; the "RIF" and "MAN" flags are collected but do not block
     * the restore. The whole file list, including any other files, is handed to OkPerImport
     * together with the replace choice from rimpiazza1.
     */
    private void faiRestore(String rifCartella) {

        System.out.println("Fai restore " + rifCartella );

        String path = this.getExternalFilesDir(null) + File.separator + rifCartella;
        File f = new File(path);
        if (!f.exists()) {
            Toast.makeText(this, getResources().getString(R.string.no_file_drive), Toast.LENGTH_SHORT).show();
            return;
        }


        File[] files = f.listFiles();

        if (files == null) {
            Toast.makeText(this, getResources().getString(R.string.no_file_drive), Toast.LENGTH_SHORT).show();
            return;
        }


        boolean trovatoMezzi = false;
        boolean trovatoRifornimenti = false;
        boolean trovatoManutenzioni = false;
        boolean trovatoTipoSpesa = false;
        for (File file1 : files) {
            if (file1.getName().startsWith("MEZ")) {
                trovatoMezzi = true;
            }
            if (file1.getName().startsWith("RIF")) {
                trovatoRifornimenti = true;
            }
            if (file1.getName().startsWith("MAN")) {
                trovatoManutenzioni = true;
            }
            if (file1.getName().startsWith("TIP")) {
                trovatoTipoSpesa = true;
            }

        }
        if (!trovatoMezzi || !trovatoTipoSpesa) {
            Toast.makeText(this, getResources().getString(R.string.no_save_folder), Toast.LENGTH_SHORT).show();
            return;
        }
        // nuova attività per import
        new OkPerImport(LocalSaveRestoreActivity.this,rimpiazza1.isChecked()).execute(files);

    }

    /**
     * Returns the newest lastModified among the folder's files, but only when the folder holds
     * more than three files; a missing, unlistable or smaller folder yields 0, which ripristina
     * treats as no backup. For example, four files modified at 100, 250, 200 and 150 give 250,
     * while three files give 0.
     */
    private long checkSeSave(String cartella) {

        String path = this.getExternalFilesDir(null) + File.separator+cartella;
        File f = new File(path);
        if (!f.exists()) {
            return 0;
        }
        long numOggi = 0;

        File[] files = f.listFiles();

        if (files == null) {
            return 0;
        }
        for (File file1 : files) {
            if (file1.lastModified()>numOggi) {
                numOggi=file1.lastModified();
            }
        }

        System.out.println("Ecco salva "+cartella+ " ora "+numOggi);
        if (files.length > 3) {
            return  numOggi;
        }

        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void salvaDb() {
        // DBAdapter performs the write into the "save" folder that backup has just emptied.
        DBAdapter.getInstance().salvaInLocale("save",null,false);

    }

    /**
     * Imports the picked old-format file off the UI thread. onPreExecute shows a blocking wait
     * dialog, wipes vehicles, photos, refuelings, maintenance and expense types when rimpiazza is
     * ticked, and disables the import button so the same task cannot be started twice.
     * onPostExecute resets the selection so a new file must be picked.
     */
    public class OkPerImportOld extends AsyncTask<Void, Void, Void> {
        Activity mContext;

        public OkPerImportOld(Activity context) {
            super();
            mContext=context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            System.out.println("Questo import "+fileUri.toString());
            new ImportOldMyFuelLog(LocalSaveRestoreActivity.this,TabAdapter.getInstance()).importaDB(fileUri, 1);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            matWait = new MaterialDialog.Builder(LocalSaveRestoreActivity.this)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .cancelable(false)
                    .autoDismiss(false)
                    .show();

            // The wipe runs here on the UI thread, before doInBackground starts, so the tables are
            // empty when the import begins.
            if (rimpiazza.isChecked()) {
                SqlMezzo sqlMezzo = new SqlMezzo();
                sqlMezzo.deleteAllMezzi();
                sqlMezzo.deleteAllFoto();

                SqlRif sqlRif = new SqlRif();
                sqlRif.deleteAllRif();

                SqlManutenzione sqlMan = new SqlManutenzione();
                sqlMan.deleteAllManutenzione();

                SqlTipoSpesa sqlSpesa = new SqlTipoSpesa();
                sqlSpesa.deleteAllTipoSpesa();
            }
            bottoneOk.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            matWait.dismiss();
            // After a replacing import the previously active vehicle id is cleared from
            // preferences.
            if (rimpiazza.isChecked())
                sp.edit().putString("veicoloAttivo","").apply();

            file=null;
            fileUri=null;
            inputFile.setText("");
            bottoneOk.setEnabled(true);

        }
    }

    /**
     * Restores a save folder in the background. The Boolean result is whatever
     * RegistraTabelleDaSave returned for the last file processed.
     */
    public class OkPerImport extends AsyncTask<File[], Void, Boolean> {
        Activity mContext;
        boolean cancellarePrima;

        public OkPerImport(Activity context, boolean cancellarePrima) {
            super();
            mContext = context;
            this.cancellarePrima=cancellarePrima;
        }

        @Override
        protected Boolean doInBackground(File[]... arg0) {

            Boolean corretto = true;
            SqlMezzo sqlMezzo = new SqlMezzo();
            SqlRif sqlRif = new SqlRif();
            SqlManutenzione sqlMan = new SqlManutenzione();
            SqlTipoSpesa sqlSpesa = new SqlTipoSpesa();
            if (cancellarePrima) {
                sqlMezzo.deleteAllMezzi();
                sqlMezzo.deleteAllFoto();
                sqlRif.deleteAllRif();
                sqlMan.deleteAllManutenzione();
                sqlSpesa.deleteAllTipoSpesa();
            }

            // The first three characters of each file name select the target table, as in "MEZ",
            // "RIF", "MAN" or "TIP", so each name needs at least three characters or substring
            // throws. Names longer than seven characters are registered inside a DBAdapter
            // transaction; shorter ones run without one.
            for (File pippo : arg0[0]) {
                String primi3 = pippo.getName().substring(0, 3);
                if (pippo.getName().length()>7)
                    DBAdapter.getInstance().iniziaTransaction();
                corretto = RegistraTabelleDaSave.registraDaFile(pippo, "I", primi3);
                if (pippo.getName().length()>7)
                    DBAdapter.getInstance().fineTransaction();
            }

            return corretto;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the old-format import, this dialog keeps autoDismiss at its default, but it
            // still cannot be cancelled by the user.
            matWait = new MaterialDialog.Builder(LocalSaveRestoreActivity.this)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();


        }

        @Override
        protected void onPostExecute(Boolean result) {
            System.out.println("Ecco finito import "+result);
            super.onPostExecute(result);
            matWait.dismiss();


            // A local broadcast with type "NEW_MEZZO" goes to receivers in this process so they
            // can reload data after the restore.
            Intent intent = new Intent();
            intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "NEW_MEZZO");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        }
    }
}
