/*
 * Lets the user share chosen vehicles' data through DBAdapter.salvaInLocale and import a received
 * archive into the local database. On creation it loads the vehicles, and its button either calls
 * salvaInLocale with no vehicle list or opens a multi-choice dialog whose selection is passed
 * instead; a local broadcast of type TERMINA_SHARE hides the progress bar shown meanwhile. VIEW or
 * SEND intents, at launch or through onNewIntent, are resolved to a file, copied into the cache
 * when needed, and after the user picks update or replace the archive is unzipped into the cache
 * and its files are registered by the background OkPerImport task. A result dialog, the result
 * text and a NEW_MEZZO broadcast end that path.
 */
package com.dorvano.myfuellog2.preferenze;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.RegistraTabelleDaSave;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ShareDataActivity extends BaseActivity {

    static final String log_tag = "ShareDataActivity";

    /**
     * Vehicles loaded once in onCreate; the indexes in selezionati and those handed to the choice
     * callback point into this list, so its order must match the names shown in the dialog.
     */
    private ArrayList<DbMezzo> iMezzi;
    /**
     * Created in onCreate on the main thread; onPostExecute posts the result dialog through it.
     */
    private Handler mHandler;

    private TextView result;
    private ProgressBar progress;

    private MaterialDialog md;

    /**
     * Vehicles passed to salvaInLocale from the choice dialog; it starts with every vehicle and is
     * rebuilt from the checked indexes on each callback.
     */
    private ArrayList<DbMezzo> mezziScelti;
    /**
     * Checked indexes offered to the next choice dialog; it starts as 0..n-1 so every vehicle is
     * preselected, and is replaced by the last accepted selection.
     */
    private Integer[] selezionati;
    /**
     * Wait dialog shown by OkPerImport.onPreExecute and dismissed in onPostExecute; it lives on
     * the activity because both callbacks use it.
     */
    private MaterialDialog matWait;
    /**
     * View of the latest choice dialog, set right after show() so the selection callback can hand
     * it to attendi1secondo.
     */
    private View vistaDialogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, since views inflated before it would not
        // pick it up.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_share_data);

        mHandler = new Handler();

        // The receiver is registered with the LocalBroadcastManager of DBAdapter's context and
        // unregistered from that same one in onDestroy; it listens on the same action that
        // OkPerImport sends.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
        IntentFilter intFil = new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE");
        mgr.registerReceiver(receiver, intFil);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowHomeEnabled(true);
            }
            if (supportActionBar != null) {
                supportActionBar.setTitle(getString(R.string.title_activity_share));
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_600));

        }

        // aggiusta interfaccia per navigation bar
        LinearLayout mLaySpaziatura = findViewById(R.id.per_margine);
        // aggiustaToolBar returns two sizes: index 0 becomes the spacer's top margin and index 1
        // its height.
        LinearLayout.LayoutParams paramsLin2 = (LinearLayout.LayoutParams) mLaySpaziatura.getLayoutParams();
        int[] mArrDim = MainActivity.aggiustaToolBar(this);
        paramsLin2.height = mArrDim[1];
        paramsLin2.topMargin = mArrDim[0];
        mLaySpaziatura.setLayoutParams(paramsLin2);

        progress = (ProgressBar) findViewById(R.id.progress);
        result = (TextView) findViewById(R.id.result);

        iMezzi = new SqlMezzo().getAllMezzi(false, true);

        Button save = (Button) findViewById(R.id.bottone_share_data);
        save.setVisibility(View.VISIBLE);
        // The launching intent is handled before the vehicle list and button are set up, so an
        // import prompt can already be showing when onCreate returns.
        Intent mIntentIniziale = getIntent();

        // Import file con intent, passare per gestisciIntent() in modo che si possa gestire anche se si
        // riceve con Intent in run
        gestisciIntent(mIntentIniziale);

        // mezziScelti and selezionati are filled in the same order as iMezzi, so position k in
        // each refers to the same vehicle.
        mezziScelti = new ArrayList(iMezzi.size());
        ArrayList<String> iVeicoli = new ArrayList<>();
        selezionati = new Integer[iMezzi.size()];

        int i = 0;
        for (DbMezzo mezzTemp : iMezzi) {
            iVeicoli.add(mezzTemp.getNome());
            mezziScelti.add(mezzTemp);
            // The index i++ is evaluated before the right side, so with i at 0 slot 0 receives 1 -
            // 1 = 0; for three vehicles the array ends as 0, 1, 2.
            selezionati[i++] = (i - 1);
        }

        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With zero or one vehicle no choice is offered: salvaInLocale gets a null list
                // and the progress bar stays until the TERMINA_SHARE broadcast arrives.
                if (iMezzi.size() < 2) {
                    progress.setVisibility(View.VISIBLE);
                    DBAdapter.getInstance().salvaInLocale("share", null, true);
                } else {
                    // autoDismiss(false) keeps the dialog open until the callback itself dismisses
                    // it after accepting a selection.
                    MaterialDialog md = new MaterialDialog.Builder(ShareDataActivity.this)

                            .items(iVeicoli)
                            .autoDismiss(false)
                            .itemsCallbackMultiChoice(selezionati, new MaterialDialog.ListCallbackMultiChoice() {
                                @Override

                                public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                    TabAdapter.getInstance().attendi1secondo(vistaDialogo);

                                    // The list is rebuilt from scratch, turning each checked index
                                    // back into the vehicle at that position in iMezzi.
                                    mezziScelti.clear();
                                    // ora ad ogni modifica prepara
                                    for (Integer integer : which) {
                                        mezziScelti.add(iMezzi.get(integer));
                                    }

                                    // An empty selection returns false and leaves the dialog open
                                    // without saving; a non-empty one starts the save, stores the
                                    // checked indexes for the next time the dialog opens, and
                                    // closes it.
                                    if (mezziScelti.size() > 0) {
                                        progress.setVisibility(View.VISIBLE);
                                        DBAdapter.getInstance().salvaInLocale("share", mezziScelti, true);
                                        selezionati = which;
                                        dialog.dismiss();
                                        return true;
                                    }

                                    return false;
                                }
                            })

                            .positiveText(getResources().getString(R.string.choose))
                            .show();
                    vistaDialogo = md.getView();

                }

            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Files opened while the activity already exists arrive here and take the same import path
        // as the launching intent.
        gestisciIntent(intent);
    }

    /**
     * Only VIEW and SEND actions start an import; any other intent, such as a plain launch, is
     * ignored. The URI comes from the intent data or, failing that, from parsing its data string;
     * a failure there is logged and leaves the URI null, so nothing is imported.
     */
    private void gestisciIntent(Intent mIntentIniziale) {
        // Import file con intent, se si arriva da apertura di un file
        System.out.println("gestisci intent " + mIntentIniziale);
        String action = mIntentIniziale.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            // Azione che inizia l'import
            Uri imageUri = null;

            // The data is read from the passed intent first, and its data string is used only as
            // a fallback.
            Intent intent = mIntentIniziale;
            if (intent != null) {
                imageUri = intent.getData();
            }
            System.out.println("Questo imageUri " + imageUri);


            if (imageUri == null) {
                try {
                    imageUri = Uri.parse(mIntentIniziale.getDataString());
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            File mFileShare = null;

            if (imageUri != null) {
                String scheme = imageUri.getScheme();
                // A URI with no scheme or the file scheme is read as a local path; any other
                // scheme, such as content, leaves mFileShare null and falls to the stream copy
                // below, as does a local path that does not exist.
                if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                    mFileShare = new File(imageUri.getPath());
                }
                if (mFileShare == null || !mFileShare.exists()) {
                    // il file non è raggiungibile dal percorso: copia il contenuto dello stream in cache
                    try {
                        System.out.println("Ok arriva da stream");
                        // The content resolver opens the URI as a stream, and the copy gives
                        // unpackZip a local file path to read.
                        InputStream is = this.getContentResolver().openInputStream(imageUri);

                        OutputStream outputStream;
                        try {
                            DBAdapter.getInstance().getContext().getCacheDir().mkdirs();

                            // The copy always goes to the same cache file, so each import
                            // overwrites the file from the previous one.
                            mFileShare = new File(DBAdapter.getInstance().getContext().getCacheDir().getAbsolutePath() + File.separator + "share_file.myfl");
                            outputStream = new FileOutputStream(mFileShare);
                            try {
                                // The stream is copied in 4 KB blocks until read returns -1 at its
                                // end.
                                byte[] buffer = new byte[4 * 1024];
                                int read;

                                while ((read = is.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, read);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (mFileShare != null) mFileShare.delete();
                            mFileShare = null;
                            throw e;
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        // Covers a failure to open the stream or to copy it. A partial copy is
                        // deleted before this is reached and is not offered for import.
                        Toast.makeText(ShareDataActivity.this, getString(R.string.errore_dato, imageUri.getPath()), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

            }

            // Only a file that exists at this point reaches the confirmation dialog; a failed copy
            // has already reset mFileShare to null.
            if (mFileShare != null && mFileShare.exists()) {
                chiediSeImportare(mFileShare);
            }
        }
    }

    /**
     * Asks how to import: the positive button merges the data (vuoleCancellare false), the neutral
     * button clears the existing tables first (true), and the negative button just closes the
     * dialog. Each button checks again that the file exists before importing.
     */
    private void chiediSeImportare(final File mFileShare) {
        String mMessaggio = getResources().getString(R.string.update_replace);

        new MaterialDialog.Builder(this)
                .icon(new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_alert_circle)
                        .color(Color.RED)
                        .sizeDp(36))
                .title(R.string.update_data_title)
                .content(mMessaggio)
                .positiveText(R.string.update_data)
                .neutralText(R.string.replace_data)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mFileShare != null && mFileShare.exists()) {
                            eseguiImportazione(mFileShare, false);
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mFileShare != null && mFileShare.exists()) {
                            eseguiImportazione(mFileShare, true);
                        }
                    }
                })
                .show();
    }

    /**
     * Unpacks the archive, then requires the cache share folder to hold at least one file whose
     * name starts with MEZ and one starting with TIP; only then are all its files handed to
     * OkPerImport. Each failed check shows an error toast and returns without touching the
     * database.
     */
    private void eseguiImportazione(File mFileShare, boolean vuoleCancellare) {

        boolean mScompattato = unpackZip(mFileShare.getAbsolutePath());
        System.out.println("xexe: eseguito con finale " + mScompattato);
        if (!mScompattato) {
            Toast.makeText(this, getResources().getString(R.string.errore_dato, ""), Toast.LENGTH_SHORT).show();
        } else {
            File[] mTFiles;
            // unpackZip writes entries relative to the cache folder itself, so only entries whose
            // names place them under share/ end up in the folder read here.
            String importPath = DBAdapter.getInstance().getContext().getCacheDir().getAbsolutePath() + File.separator + "share";
            File fImp = new File(importPath);
            if (!fImp.exists()) {
                Toast.makeText(this, getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
            } else {
                // listFiles returns null when the path is not a readable directory, which is
                // reported as an error below.
                mTFiles = fImp.listFiles();
                if (mTFiles == null) {
                    Toast.makeText(this, getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
                } else {
                    boolean mCeMezzi = false;
                    boolean mCeTipiSpese = false;
                    // faccio un controllo se ci sono file obbligatori
                    for (File mTFile : mTFiles) {
                        if (mTFile.getName().startsWith("MEZ")) mCeMezzi = true;
                        if (mTFile.getName().startsWith("TIP")) mCeTipiSpese = true;
                    }
                    if (mCeMezzi && mCeTipiSpese) {
                        // Ok si può fare la registrazione per import
                        new OkPerImport(this, vuoleCancellare).execute(mTFiles);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();

                    }
                }

            }
        }
    }

    /**
     * Registers the unpacked files on a background thread while a wait dialog that cannot be
     * cancelled covers the screen; the Boolean result is true only if every file was registered.
     */
    public class OkPerImport extends AsyncTask<File[], Void, Boolean> {

        Activity mContext;
        boolean cancellarePrima;

        public OkPerImport(Activity contextPrevious, boolean mVuoleCancella) {
            mContext = contextPrevious;
            cancellarePrima = mVuoleCancella;
        }

        @Override
        protected Boolean doInBackground(File[]... files) {
            boolean mEsito = true;
            SqlMezzo sqlMezzi = new SqlMezzo();
            SqlRif sqlRif = new SqlRif();
            SqlManutenzione sqlManutenzione = new SqlManutenzione();
            SqlTipoSpesa sqlTipoS = new SqlTipoSpesa();

            // On the replace choice the tables handled by deleteAllMezzi, deleteAllFoto,
            // deleteAllRif, deleteAllManutenzione and deleteAllTipoSpesa are emptied before any
            // file is registered.
            if (cancellarePrima) {
                sqlMezzi.deleteAllMezzi();
                sqlMezzi.deleteAllFoto();
                sqlRif.deleteAllRif();
                sqlManutenzione.deleteAllManutenzione();
                sqlTipoS.deleteAllTipoSpesa();
            }

            // Only the first array passed to execute is used; the first three characters of each
            // file name, such as MEZ or TIP, are passed to registraDaFile as the prefix.
            for (File mFileDentro : files[0]) {
                String mPrefisso = mFileDentro.getName().substring(0, 3);
                // Inserisco in transazione
                if (mFileDentro.getName().length() > 7)
                    DBAdapter.getInstance().iniziaTransaction();
                // mEsito stays false once any file fails to register.
                mEsito = RegistraTabelleDaSave.registraDaFile(mFileDentro, "I", mPrefisso) && mEsito;
                // A transaction is opened and closed around a file only when its name is longer
                // than seven characters; both checks use the same test, so every transaction begun
                // here is also ended.
                if (mFileDentro.getName().length() > 7)
                    DBAdapter.getInstance().fineTransaction();
            }

            // Because registraDaFile is the left operand of &&, it still runs for every file after
            // a failure; only the returned flag stays false.
            return mEsito;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the activity field matWait so onPostExecute can dismiss it;
            // cancelable(false) keeps the user from closing it while the database is written.
            matWait = new MaterialDialog.Builder(ShareDataActivity.this)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected void onPostExecute(Boolean mEsitoRegistrazioni) {
            System.out.println("Ecco finito import " + mEsitoRegistrazioni);
            super.onPostExecute(mEsitoRegistrazioni);
            matWait.dismiss();


            // The completion text and dialog title reflect whether every file was registered.
            result.setText(mEsitoRegistrazioni ? getString(android.R.string.ok) : getString(R.string.errore_dato, ""));

            // The result dialog is posted to the handler, so it is shown after onPostExecute
            // returns; its OK button closes it and then leaves the activity through onBackPressed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new MaterialDialog.Builder(ShareDataActivity.this)
                            .title(mEsitoRegistrazioni ? getString(R.string.Effettuato) : getString(R.string.errore_dato, ""))
                            .autoDismiss(false)
                            .positiveText(getResources().getString(android.R.string.ok))
                            .positiveColor(ContextCompat.getColor(DBAdapter.getInstance().getContext(), R.color.light_blue_800))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    onBackPressed();
                                }
                            })
                            .build()
                            .show();

                }
            });

            // NEW_MEZZO is sent on the action this activity also listens to, but its receiver only
            // acts on TERMINA_SHARE, so it changes nothing on this screen.
            Intent intentB = new Intent();
            intentB.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intentB.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "NEW_MEZZO");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentB);

        }

    }

    /**
     * Opens the preferences file named after the package plus _preferences, in private mode; for a
     * package com.example.app that is com.example.app_preferences, the name the framework gives
     * default preferences.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferencesName(context),
                getDefaultSharedPreferencesMode());
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    private static int getDefaultSharedPreferencesMode() {
        return MODE_PRIVATE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles local broadcasts on the LOCALE action: TERMINA_SHARE hides the progress bar shown
     * when a save started, and any other type is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");

            if (tipo.equals("TERMINA_SHARE")) {
                progress.setVisibility(View.GONE);
            }

        }

    };

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow finishes the activity directly.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Empties the files directly inside cache/share, or creates that folder, then extracts each
     * zip entry under the cache folder. An entry whose path resolves outside the cache folder
     * stops with false, and any exception closes the stream, shows an error toast and also returns
     * false, so true means every entry was written.
     */
    private boolean unpackZip(String zipname) {

        String ourPath = DBAdapter.getInstance().getContext().getCacheDir().getAbsolutePath();
        File f = new File(ourPath + File.separator + "share");
        if (f.exists()) {
            String[] strChildren = f.list();
            for (int i = 0; i < strChildren.length; i++) {
                new File(f, strChildren[i]).delete();
            }
        } else {
            f.mkdirs();
        }


        InputStream is;
        ZipInputStream zis = null;
        try {
            File compareFile = new File(ourPath);
            String minPath = compareFile.getCanonicalPath();

            String filename;
            is = new FileInputStream(zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                // For example, with the cache at /data/cache an entry named share/MEZ resolves to
                // /data/cache/share/MEZ and passes, while ../x resolves to /data/x and makes the
                // method return false; entries written before it stay on disk.
                String mCheckTraversal = new File(compareFile, ze.getName()).getCanonicalPath();
                System.out.println("xexe: " + filename + "=" + minPath);
                if (!mCheckTraversal.equals(minPath) && !mCheckTraversal.startsWith(minPath + File.separator)) {
                    return false;
                }
                System.out.println("xexe OKOKOKO inizia " + mCheckTraversal + "=" + minPath);

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // A directory entry only creates that folder and moves to the next entry
                    // without writing data.
                    File fmd = new File(ourPath + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                }

                // A file already present under the same name is overwritten.
                FileOutputStream fos = new FileOutputStream(ourPath + File.separator + filename);

                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    fos.close();
                }
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception e) {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ignored) {
                }
            }
            Toast.makeText(ShareDataActivity.this, getString(R.string.errore_dato, zipname), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same LocalBroadcastManager used in onCreate, so the receiver does
        // not outlive the activity.
        super.onDestroy();
        if (receiver != null)
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
    }
}
