/*
 * Backs up and restores the app's data through OneDrive. Saving asks DBAdapter to write a local
 * share file. A local broadcast of type TERMINA_SHARE_ONEDRIVE then passes that file to the
 * OneDrive saver, or, when retrying after a saver error, copies it to a timestamped .zip and
 * shares it through a FileProvider. Restoring opens the OneDrive picker, downloads the chosen link
 * with DownloadManager, and on the completion broadcast unpacks the zip, checks the table files in
 * temp/share and imports them with OkPerImport. The two receivers registered in onCreate link
 * these steps, and enqueue, dm, mSaver and mPicker carry state between the calls.
 */
package com.dorvano.myfuellog2.preferenze;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.RegistraTabelleDaSave;
import com.afollestad.materialdialogs.MaterialDialog;
import com.microsoft.onedrivesdk.picker.IPicker;
import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.LinkType;
import com.microsoft.onedrivesdk.picker.Picker;
import com.microsoft.onedrivesdk.saver.ISaver;
import com.microsoft.onedrivesdk.saver.Saver;
import com.microsoft.onedrivesdk.saver.SaverException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ConnectOneDriveActivity extends BaseActivity {

    /**
     * Request code that sends the picker result to the restore branch of onActivityResult;
     * REQUEST_SAVE does the same for the saver branch.
     */
    private static final int REQUEST_RESTORE = 124;
    /**
     * Registered with the system in onCreate for DownloadManager completion and kept in a field so
     * onDestroy can unregister it.
     */
    private BroadcastReceiver receiverDownload;
    /**
     * Request code passed to requestPermissions when leggiDati finds the storage permission
     * missing.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Kept in a field because onActivityResult must call handleSave on the same saver that started
     * the upload.
     */
    private ISaver mSaver;
    private IPicker mPicker;
    private static final int REQUEST_SAVE = 123;
    static final String log_tag = "ConnectDriveActivity";
    private Button bottoneDownloadDrive, bottoneSaveDrive, bottoneConnect;
    private SwitchCompat autoSync;
    private CheckBox autoSave;
    private MaterialDialog matWait;
    private boolean richiestoCambio = false;
    private SharedPreferences sp;
    /**
     * Id returned by dm.enqueue; the completion receiver filters its DownloadManager query by this
     * value.
     */
    private long enqueue;
    /**
     * Assigned only in onActivityResult when a download is enqueued; the completion receiver
     * queries it.
     */
    private DownloadManager dm;
    private Uri mDownloadUrl;
    /**
     * Listens on the app-local action com.dorvano.myfuellog2.broadcast.LOCALE and acts only on
     * messages whose type extra is TERMINA_SHARE_ONEDRIVE.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local broadcast on this action closes the wait dialog, whatever its type.
            if (ConnectOneDriveActivity.this.matWait != null && ConnectOneDriveActivity.this.matWait.isShowing()) {
                ConnectOneDriveActivity.this.matWait.dismiss();
            }
            final String message = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");

            if (message.equals("TERMINA_SHARE_ONEDRIVE")) {

                // An absent or empty path_file falls back to temp/share_file.myfl under the app's
                // external files directory.
                final String questaPath = intent.getStringExtra("path_file");
                // Defaults to 0, which leads to the SDK saver; onActivityResult sends 1 after a
                // saver error that is not a cancellation, which leads to the share-intent path.
                final int inRetry = intent.getIntExtra("retry", 0);
                // The work runs through mainHandler on the main looper, because both branches
                // launch another activity.
                Runnable r = new Runnable() {
                    public void run() {
                        File shareFile;
                        if (questaPath == null || questaPath.equals("")) {
                            shareFile = new File(getExternalFilesDir(null) + File.separator + "temp" + File.separator + "share_file.myfl");
                        } else {
                            shareFile = new File(questaPath);
                        }
                        // The prints below only log the file, its content and file URIs, and
                        // whether it exists.
                        System.out.println("Con shareFile " + shareFile.getAbsolutePath());
                        Uri uri1 =
                                FileProvider.getUriForFile(context,
                                        "com.dorvano.myfuellog2.fileprovider",
                                        shareFile);
                        System.out.println("Con shareFile1 " + uri1);
                        System.out.println("Con shareFile2 " + Uri.fromFile(shareFile));
                        if (shareFile.exists()) System.out.println("Ok esiste " + shareFile);
                        else System.out.println("No esiste " + shareFile);
                        File fileTemp = null;
                        // Locale.US keeps the digits in the timestamp ASCII whatever the device
                        // locale is.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
                        System.out.println("URI " + Uri.fromFile(shareFile));
                        // Retry path: share a renamed copy to the OneDrive app instead of calling
                        // the SDK saver again.
                        if (inRetry == 1) {
                            try {
                                String path = getExternalFilesDir(null) + File.separator + "temp";
                                File file = new File(path);
                                // Creates temp when it is missing so the copy target can be
                                // created.
                                if (!file.exists()) {
                                    file.mkdirs();
                                }

                                // Pattern is <yyyy-MM-dd-HHmmss>_<app name>.zip, so the shared
                                // copy carries a .zip name whatever the source file is called.
                                fileTemp = new File(getExternalFilesDir(null) + File.separator + "temp" + File.separator + sdf.format(new Date()) + "_" + context.getString(R.string.app_name) + ".zip");
                                // createNewFile only ensures the file exists; copyFile then writes
                                // the content through a FileOutputStream, which truncates it.
                                fileTemp.createNewFile();
                                copyFile(shareFile, fileTemp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("application/octet-stream");
                            // setPackage limits the send intent to that one package, so the
                            // chooser lists only its targets.
                            shareIntent.setPackage("com.microsoft.skydrive");
                            // Lets the receiving app read the content URI that FileProvider builds
                            // for the copy.
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //grant permission for FileProvider
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(
                                            context,
                                            "com.dorvano.myfuellog2.fileprovider",
                                            fileTemp));
                            startActivity(Intent.createChooser(shareIntent, "title"));
                        } else {

                            // First attempt: the OneDrive SDK saver uploads the share file under a
                            // timestamped .zip name, and its result comes back to onActivityResult
                            // with REQUEST_SAVE.
                            mSaver = Saver.createSaver(ONEDRIVE_APP_ID);
                            mSaver.setRequestCode(REQUEST_SAVE);
                            mSaver.startSaving(ConnectOneDriveActivity.this, sdf.format(new Date()) + "_" + context.getString(R.string.app_name) + ".zip", Uri.fromFile(shareFile));
                        }
                    }
                };
                mainHandler.post(r);
            }
        }
    };

    /**
     * Copies the whole source into the destination with one FileChannel.transferTo from position 0
     * for source.size() bytes. Both channels are closed in finally, so an IOException during the
     * copy still releases them before it reaches the caller.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Application id given to both Saver.createSaver and Picker.createPicker.
     */
    private String ONEDRIVE_APP_ID = "YOUR_ONEDRIVE_APP_ID";

    /**
     * Created on the main looper in onCreate; the local receiver posts its work to it.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with the dark style when
        // theme number 1 is selected.
        if (MyApplication.getInstance().getNumeroTema() == 1)
            setTheme(R.style.FullscreenThemeDark);
        setContentView(R.layout.activity_connect_onedrive);
        mainHandler = new Handler(this.getMainLooper());

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.backup_onedrive));

            }

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_600));
        }
        LinearLayout per_margine = findViewById(R.id.per_margine);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) per_margine.getLayoutParams();
        // aggiustaToolBar returns a pair: index 0 becomes the spacer's top margin and index 1 its
        // height.
        int[] valoreToolBar = MainActivity.aggiustaToolBar(this);
        params.height = valoreToolBar[1];
        params.topMargin = valoreToolBar[0];
        per_margine.setLayoutParams(params);


        // Opens the same <package>_preferences file in private mode that
        // getDefaultSharedPreferences below builds.
        sp = getDefaultSharedPreferences(this);

        bottoneDownloadDrive = findViewById(R.id.bottone_download_drive);
        bottoneSaveDrive = findViewById(R.id.bottone_save_drive);
        bottoneSaveDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvaDati();
            }
        });

        bottoneDownloadDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leggiDati();
            }
        });
        // Registers with the app-wide LocalBroadcastManager, so broadcasts sent from other
        // components on this action also arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
        // Handles DownloadManager completion: it checks the stored download, unpacks it and starts
        // the import.
        receiverDownload =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                            long downloadId = intent.getLongExtra(
                                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            DownloadManager.Query query = new DownloadManager.Query();
                            // The query uses the stored enqueue id, so only the download started
                            // by this activity is examined.
                            query.setFilterById(enqueue);
                            // The wait dialog closes before the status is read, so it goes away on
                            // success and on failure alike.
                            if (ConnectOneDriveActivity.this.matWait != null && ConnectOneDriveActivity.this.matWait.isShowing()) {
                                ConnectOneDriveActivity.this.matWait.dismiss();
                            }
                            Cursor c = dm.query(query);
                            try {
                            if (c.moveToFirst()) {
                                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                // Only a successful download goes on; any other status ends the
                                // handler without a message.
                                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                                    String uriString;
                                    try {
                                        // When COLUMN_LOCAL_URI is missing, getColumnIndex returns
                                        // -1, so column 0 is read instead.
                                        columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                        if (columnIndex < 0)
                                            columnIndex = 0;
                                        uriString = c.getString(columnIndex);
                                        if (uriString != null) {
                                            String path = getFilePathFromUri(ConnectOneDriveActivity.this, Uri.parse(uriString));
                                            File fileDownload = new File(path);
                                            String pathCompleto = fileDownload.getAbsolutePath();
                                            System.out.println("Ok recuperato file " + pathCompleto);
                                            // unpackZip extracts into temp; a false result, from
                                            // an escaping entry or an IOException, ends the
                                            // handler with no toast.
                                            if (unpackZip(pathCompleto)) {
                                                // The import reads only temp/share, so only zip
                                                // entries stored under share/ are considered.
                                                String pathShare = ConnectOneDriveActivity.this.getExternalFilesDir(null) + File.separator + "temp" + File.separator + "share";
                                                File file = new File(pathShare);
                                                if (!file.exists()) {
                                                    Toast.makeText(ConnectOneDriveActivity.this, ConnectOneDriveActivity.this.getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                File[] files = file.listFiles();
                                                if (files == null) {
                                                    Toast.makeText(ConnectOneDriveActivity.this, ConnectOneDriveActivity.this.getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                boolean okMez = false;
                                                boolean okRif = false;
                                                boolean okMan = false;
                                                boolean okSpe = false;
                                                // Each file's name prefix marks its table: MEZ, RIF,
                                                // MAN or TIP.
                                                for (File f : files
                                                ) {
                                                    if (f.getName().startsWith("MEZ"))
                                                        okMez = true;
                                                    if (f.getName().startsWith("RIF"))
                                                        okRif = true;
                                                    if (f.getName().startsWith("MAN"))
                                                        okMan = true;
                                                    if (f.getName().startsWith("TIP"))
                                                        okSpe = true;
                                                }
                                                // Only MEZ and TIP files are required; a backup with
                                                // no RIF or MAN files is still imported.
                                                if (okMez == false || okSpe == false) {
                                                    //manca identificativo
                                                    Toast.makeText(ConnectOneDriveActivity.this, ConnectOneDriveActivity.this.getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // cancellarePrima is false, so the imported rows are
                                                    // added to the existing tables without clearing them
                                                    // first.
                                                    new OkPerImport(ConnectOneDriveActivity.this, false).execute(files);
                                                }

                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception during unpacking or checking, including a
                                        // null path, shows the generic data-error toast.
                                        e.printStackTrace();
                                        Toast.makeText(ConnectOneDriveActivity.this, ConnectOneDriveActivity.this.getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            } finally {
                                // The cursor is closed in finally, including on the early returns
                                // above.
                                c.close();
                            }
                        }
                    }
                };
        // On API 26 and up, the three-argument form passes RECEIVER_EXPORTED so the broadcast from
        // the system DownloadManager can reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiverDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiverDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath;
        if ("content".equals(uri.getScheme())) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();
        } else {
            filePath = "file".equals(uri.getScheme()) ? new File(uri.getPath()).getAbsolutePath() : null;
        }
        return filePath;
    }

    /**
     * Extracts the zip at pathFile into temp under external files and returns true only if every
     * entry passed the containment check and was written without an IOException.
     */
    private boolean unpackZip(String pathFile) {
        String _location = getExternalFilesDir(null) + File.separator + "temp";
        File file = new File(_location + File.separator + "share");
        //elimina tutti i file in cartella share
        if (file.exists()) {
            String[] a = file.list();
            for (int i = 0; i < a.length; i++) {
                File f = new File(file, a[i]);
                f.delete();
            }

        } else {
            file.mkdirs();
        }
        // Entry paths are resolved against temp itself, not against share, so the folders inside
        // the archive decide where files land.
        File destDir = new File(_location);
        ZipInputStream zis = null;
        try {

            // A canonical path resolves ".." segments and links, so the prefix test below compares
            // real locations.
            String destDirCanonicalPath = destDir.getCanonicalPath();

            InputStream is;
            String filename;

            is = new FileInputStream(pathFile);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                final String canonicalPath = new File(destDir, ze.getName()).getCanonicalPath();

                System.out.println("xexe: "+filename+"="+destDirCanonicalPath);
                // blocca le voci che uscirebbero dalla cartella di destinazione
                if (!canonicalPath.startsWith(destDirCanonicalPath)) {
                    // Returning here stops the whole extraction; entries already written stay on
                    // disk.
                    return false;
                }

                System.out.println("xexe OKOKOKO inizia "+canonicalPath + "="+destDirCanonicalPath);
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // Directory entries only create their folder and carry no data to copy.
                    File fmd = new File(destDir + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                }

                // A file entry whose parent folder does not exist makes this constructor throw,
                // and the IOException handler then returns false.
                FileOutputStream fout = new FileOutputStream(destDir + File.separator + filename);
                try {
                    // Copies the current entry in chunks of up to 1024 bytes until read returns -1
                    // at the end of the entry.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }

            // Closing again in finally does nothing more on a stream that is already closed; the
            // finally close still runs when an exception skips this line.
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the file name <package>_preferences with MODE_PRIVATE, which matches the default
     * preferences file that PreferenceManager uses.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferencesName(context), getDefaultSharedPreferencesMode());
    }

    private static int getDefaultSharedPreferencesMode() {
        return Context.MODE_PRIVATE;
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    @Override
    protected void onDestroy() {
        // Removes both receivers: the system one registered for download completion and the local
        // one registered in onCreate.
        if (receiverDownload != null) {
            unregisterReceiver(receiverDownload);
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Asks DBAdapter to write the data locally under the share tag; the upload continues only when
     * a TERMINA_SHARE_ONEDRIVE local broadcast reaches receiver.
     */
    private void salvaDati() {

        DBAdapter.getInstance().salvaInLocale("share", null, false);

    }

    private void leggiDati() {
        // When the storage permission is missing it is requested, but the picker is started right
        // after in the same call, whatever the answer is.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);


        // A new picker is created on every call and stored so that onActivityResult can read its
        // result.
        mPicker =
                Picker.createPicker(ONEDRIVE_APP_ID);
        mPicker.setRequestCode(REQUEST_RESTORE);
        // DownloadLink asks the picker for a link that DownloadManager can fetch directly.
        mPicker.startPicking(this, LinkType.DownloadLink);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESTORE) {
            if (resultCode == RESULT_OK) {
                if (mPicker != null) {
                    // A null result skips the download and falls through to
                    // super.onActivityResult.
                    IPickerResult result = mPicker.getPickerResult(requestCode, resultCode, data);
                    if (result != null) {
                        Log.d("main", "Link to file '" + result.getName() + ": " + result.getLink());
                        mDownloadUrl =
                                result.getLink();


                        //Ora fa il download

                        if (ConnectOneDriveActivity.this.matWait == null || !ConnectOneDriveActivity.this.matWait.isShowing()) {
                            // The wait dialog cannot be cancelled; receiverDownload dismisses it
                            // when the download completes.
                            ConnectOneDriveActivity.this.matWait = new MaterialDialog.Builder(ConnectOneDriveActivity.this)
                                    .content(R.string.please_wait)
                                    .progress(true, 0)
                                    .cancelable(false)
                                    .show();
                        }


                        File folder = new File(Environment.DIRECTORY_DOCUMENTS);
                        folder.mkdirs();
                        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(mDownloadUrl);
                        // VISIBILITY_HIDDEN keeps the download out of the notification shade.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                        // The file is saved in the public Documents folder as save_<app name>.zip,
                        // the same name on every restore.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, "/save_" + getString(R.string.app_name) + ".zip");

                        // The id is stored for receiverDownload's query, and the early return
                        // skips super.onActivityResult.
                        enqueue = dm.enqueue(request);
                        return;
                    }
                }
            } else {
                // A picker result other than RESULT_OK shows the platform's Cancel text.
                Toast.makeText(this, getString(android.R.string.cancel), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_SAVE) {
            try {
                // handleSave throws SaverException when the upload failed or was cancelled.
                mSaver.handleSave(requestCode, resultCode, data);
            } catch (SaverException e) {
                Log.e("OneDriveSaver", e.getErrorType().toString());
                // Any error type other than "cancelled" sends a local broadcast with retry set to
                // 1 and no path_file, so receiver shares the default share file through the send
                // intent.
                if (!e.getErrorType().toString().equalsIgnoreCase("cancelled")) {
                    //messaggio per consentire il retry da share
                    Intent intentLocal = new Intent();
                    intentLocal.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                    intentLocal.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "TERMINA_SHARE_ONEDRIVE");
                    intentLocal.putExtra("retry", 1);
                    // LocalBroadcastManager.getInstance is keyed on the application context, so
                    // this reaches the same instance that receiver is registered with.
                    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intentLocal);
                }
                Toast.makeText(this, e.getErrorType().toString(), Toast.LENGTH_SHORT).show();
            } catch (Error e) {
                Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Imports the table files from temp/share in the background, with a blocking wait dialog shown
     * around the work. The files come in as the first varargs element.
     */
    public class OkPerImport extends AsyncTask<File[], Void, Boolean> {

        Activity mContext;
        /**
         * When true, doInBackground deletes every vehicle, photo, refuelling, maintenance and
         * expense-type row before importing.
         */
        boolean cancellarePrima = false;

        public OkPerImport(Activity context, boolean cancellarePrima) {
            mContext = context;
            this.cancellarePrima = cancellarePrima;
        }

        @Override
        protected Boolean doInBackground(File[]... p) {
            // Stays true only if every file imports; registraDaFile is the left operand of &&, so
            // it still runs for later files after a failure.
            Boolean okTab = true;
            SqlMezzo myMezzo = new SqlMezzo();
            SqlRif myRif = new SqlRif();
            SqlManutenzione myManutenzione = new SqlManutenzione();
            SqlTipoSpesa myTipoSpesa = new SqlTipoSpesa();
            if (cancellarePrima) {
                //cancella tutto
                myMezzo.deleteAllMezzi();
                myMezzo.deleteAllFoto();
                myRif.deleteAllRif();
                myManutenzione.deleteAllManutenzione();
                myTipoSpesa.deleteAllTipoSpesa();
            }
            for (File file :
                    p[0]) {
                // The first three characters of the name select the table, for example MEZ for
                // vehicles.
                String tipoTabella = file.getName().substring(0, 3);
                // A transaction wraps only files whose names are longer than 7 characters:
                // "MEZ.csv" has 7 and gets none, while "MEZ_1.csv" has 9 and gets one.
                if (file.getName().length() > 7) {
                    DBAdapter.getInstance().iniziaTransaction();
                }
                // The "I" mode and the three-letter type are passed to
                // RegistraTabelleDaSave.registraDaFile, which does the actual insertion.
                okTab = RegistraTabelleDaSave.registraDaFile(file, "I", tipoTabella) && okTab;
                if (file.getName().length() > 7) {
                    DBAdapter.getInstance().fineTransaction();
                }
            }

            return okTab;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when none is showing, so the one from the download step
            // is not stacked.
            if (ConnectOneDriveActivity.this.matWait == null || !ConnectOneDriveActivity.this.matWait.isShowing()) {
                ConnectOneDriveActivity.this.matWait = new MaterialDialog.Builder(ConnectOneDriveActivity.this)
                        .content(R.string.please_wait)
                        .progress(true, 0)
                        .cancelable(false)
                        .show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            System.out.println("Ecco finito import " + result);
            super.onPostExecute(result);
            if (ConnectOneDriveActivity.this.matWait != null && ConnectOneDriveActivity.this.matWait.isShowing()) {
                ConnectOneDriveActivity.this.matWait.dismiss();
            }
            // Only a true result shows the platform's OK text; false and null show the data-error
            // toast.
            if (Boolean.TRUE.equals(result)) {
                Toast.makeText(ConnectOneDriveActivity.this, ConnectOneDriveActivity.this.getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ConnectOneDriveActivity.this, ConnectOneDriveActivity.this.getResources().getString(R.string.errore_dato), Toast.LENGTH_SHORT).show();
            }

            // Sends NEW_MEZZO on the local action. This activity's own receiver also gets it, but
            // it only closes the wait dialog and ignores that type.
            Intent intentLocal = new Intent();
            intentLocal.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intentLocal.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "NEW_MEZZO");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentLocal);
        }

    }
}
