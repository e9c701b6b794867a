/*
 * Backs up the app's data and photos to Dropbox and restores photos from it, reporting progress
 * through one notification that each new message replaces. A database save first moves the remote
 * /save folder to a timestamped name. It then empties the local save folder and has each table
 * exported, and each exported JSON file is written locally and uploaded back to /save. Photo
 * backup uploads every file of the local photos folder to /save_photos, and photo restore lists
 * that folder and downloads each file. The counter daFare and the flag errore are shared by all
 * these paths, so two batches running at once would mix their counts.
 */
package com.dorvano.myfuellog2.dropbox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class GestisciDropbox extends DropboxActivity {

    /**
     * Single shared instance created by getInstance(Context); the private constructor keeps other
     * code from making more.
     */
    private static GestisciDropbox instance = null;
    static final String log_tag = "GestisciDropbox";

    /**
     * Set only on the first getInstance(Context) call; later calls with another context leave it
     * unchanged. Used for files, strings and notifications.
     */
    private static Context context;

    /**
     * Remote folder for the database JSON files; uploadFile also compares against it to tell a
     * database upload from a photo upload.
     */
    private String mPath = "/save";
    private String mPathPhoto = "/save_photos";
    private NotificationManager mNM;
    /**
     * Fixed notification id, so every showNotification call replaces the previous notification
     * instead of adding one.
     */
    private int NOTIFICATION = 13533;
    NotificationCompat.Builder builder;
    /**
     * Transfers still pending in the current batch; callbacks decrement it and post the final
     * message when it reaches 0.
     */
    private int daFare = 0;
    /**
     * Set when any export or upload in the current batch fails, so the last callback shows an
     * error instead of success.
     */
    private boolean errore = false;

    private GestisciDropbox() {
    }

    /**
     * Synchronized so that two threads cannot both see null and create two instances.
     */
    public static synchronized GestisciDropbox getInstance(Context c) {
        if (instance == null) {
            instance = new GestisciDropbox();
            context = c;
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static synchronized GestisciDropbox getInstance() {
        return instance;
    }

    public void salvaDropboxDbAutom(String email) {
        // Runs the whole rename-then-save sequence from an AsyncTask's background thread.
        new SalvaAutomDb().execute("");
    }

    public void inizializzaPrimaDiSave(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        DropboxClientFactory.init(accessToken);

        // Passing true makes the save start once the rename attempt has finished.
        pulisciESalva(true);

    }

    // Moves the previous remote backup folder aside (timestamped), then starts a new save
    private void pulisciESalva(final boolean salvare) {
        SharedPreferences prefs = context.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        DropboxClientFactory.init(accessToken);

        // Milliseconds since the epoch; for a timestamp of 12345 the old folder becomes
        // /save_12345, so each earlier backup keeps a distinct name.
        long timestamp = System.currentTimeMillis();

        // Both callbacks start the save, so a failed move, such as on a first backup with no /save
        // yet, still leads to a new backup. RenameFileTask calls them from its worker thread, so
        // salvaAutomDbThread runs off the main thread.
        new RenameFileTask(this, DropboxClientFactory.getClient(), new RenameFileTask.Callback() {
            @Override
            public void onRenameComplete(boolean successo) {
                if (salvare) {
                    salvaAutomDbThread();
                }
            }

            @Override
            public void onError(Exception e) {
                if (salvare) {
                    salvaAutomDbThread();
                }
            }
        }).execute(mPath, mPath + "_" + timestamp);
    }

    // Empties the local "save" folder, then exports each table for upload
    private void salvaAutomDbThread() {

        // Each directory step returns early with a numbered error text (dropbox 1 to 3), so the
        // failing step can be told apart.
        File sd = new File(context.getExternalFilesDir(null).toString());
        if (!sd.exists()) {
            if (!sd.mkdirs()) {
                showNotification(1, context.getResources().getString(R.string.errore_dato, "dropbox 1"));
                return;
            }
        }
        sd = new File(context.getExternalFilesDir(null) + File.separator + "save");
        if (!sd.exists()) {
            if (!sd.mkdirs()) {
                showNotification(1, context.getResources().getString(R.string.errore_dato, "dropbox 2"));
                return;
            }
        }
        // listFiles returns null on an I/O error or when the path is not a directory.
        File files[] = sd.listFiles();
        if (files == null) {
            showNotification(1, context.getResources().getString(R.string.errore_dato, "dropbox 3"));
            return;
        }
        // Old JSON files are removed so that only this run's exports are uploaded; a failed delete
        // is only logged.
        for (File temp : files) {
            if (!temp.delete()) {
                Log.d("Files", "Impossibile cancellare " + temp.toString());
            }
        }

        // Reset before the exports. salvaJSONArray adds one per file it writes, each finished
        // upload subtracts one, and reaching 0 posts the saved notification, or an error one if
        // an export or upload failed.
        daFare = 0;
        errore = false;
        SqlMezzo db_mezzi = new SqlMezzo();
        db_mezzi.salvaTabellaTranche(null, null, "drop", null, 0L);

        SqlRif db_rif = new SqlRif();
        db_rif.salvaTabellaTranche(null, null, "drop", null, 0L);

        SqlManutenzione db_man = new SqlManutenzione();
        db_man.salvaTabellaTranche(null, null, "drop", null, 0L);

        SqlTipoSpesa db_tipo = new SqlTipoSpesa();
        db_tipo.salvaTabellaTranche(null, null, "drop", null, 0L);

    }

    /**
     * Writes the array to save/<table><mezzo>.json and uploads it to /save. For example, table
     * "rif" with mezzo 2 gives rif2.json. If the directory is not writable, nothing is written or
     * counted. Exceptions are printed and reported in the notification.
     */
    public void salvaJSONArray(String table, JSONArray array, int mezzo) {
        System.out.println("Salva json array " + table);
        try {
            // Writability is checked on the external files root, but the file goes into its save
            // subfolder, which salvaAutomDbThread creates beforehand.
            File file = context.getExternalFilesDir(null);
            String fileName;
            if (file.canWrite()) {
                fileName = context.getExternalFilesDir(null) + File.separator + "save" + File.separator + table + mezzo + ".json";
                FileWriter fileWriter = new FileWriter(fileName);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                try {
                    bufferedWriter.write(array.toString());
                    bufferedWriter.flush();
                } finally {
                    bufferedWriter.close();
                }
                // Incremented only after the file is fully written and closed, so a failed write
                // adds nothing to the pending count.
                daFare++;
                uploadFile(fileName, mPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errore = true;
            // errore stays set for the rest of the batch, so the final upload callback reports an
            // error as well.
            showNotification(1, context.getResources().getString(R.string.errore_dato, table));
        }
    }

    public void uploadFile(String filename, final String pathSave) {
        // Each call starts its own task, and the callbacks arrive in completion order, not in call
        // order.
        new UploadFileTask(context, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                String messaggio = result.getName() + " size " + result.getSize() + " modified " + DateFormat.getDateTimeInstance().format(result.getClientModified());
                System.out.println(messaggio);
                // Uploads to any folder other than mPath are labelled with the image string
                // instead of the file name.
                if (!pathSave.equals(mPath)) {
                    messaggio = context.getString(R.string.immagine) + " size " + result.getSize() + " modified " + DateFormat.getDateTimeInstance().format(result.getClientModified());
                }
                System.out.println("Quanti sono2: " + daFare + " " + pathSave + " e " + mPath);
                // Progress notification 9 uses the upload icon and is replaced by the next
                // message.
                showNotification(9, messaggio);
                daFare--;

                // After a failure the final message is an error; otherwise it depends on the folder
                // of the last upload: mPath means the database backup, any other folder the photos.
                if (daFare == 0) {
                    if (errore) {
                        showNotification(1, context.getResources().getString(R.string.errore_dato, pathSave));
                    } else if (pathSave.equals(mPath)) {
                        showNotification(2, context.getString(R.string.saved_to_dropbox));
                    } else {
                        showNotification(3, String.format(Locale.getDefault(), "%s %s", context.getString(android.R.string.ok), context.getString(R.string.backup_photos)));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // e can be null when UploadFileTask got no metadata and no exception.
                Log.e(log_tag, "Failed to upload file.", e);
                errore = true;
                // A failed upload still counts as finished, so the batch can reach 0 and show the
                // error.
                daFare--;
                if (daFare == 0) {
                    showNotification(1, context.getResources().getString(R.string.errore_dato, pathSave));
                }
            }
        }).execute(filename, pathSave);
    }

    @Override
    protected void loadData() {
        // The account details are fetched and discarded; only a failure has an effect, which is a
        // log entry.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {

            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).execute();
    }

    /**
     * i picks the style: 9 gives the upload icon, 10 the download icon, 11 the check icon with a
     * blank ticker, and any other value, such as 1, 2 or 3 here, the check icon with a content
     * intent.
     */
    private void showNotification(int i, String testo) {

        builder = new NotificationCompat.Builder(context, "channel_low_priority");

        int icona;

        if (i == 9) {
            icona = android.R.drawable.stat_sys_upload;
            builder.setTicker("");
            builder.setSmallIcon(icona);
        } else if (i == 10) {
            icona = android.R.drawable.stat_sys_download;
            builder.setTicker("");
            builder.setSmallIcon(icona);
        } else if (i == 11) {
            icona = R.drawable.ic_check_circle_white_36dp;
            builder.setTicker(" ");
            builder.setSmallIcon(icona);
        } else {
            icona = R.drawable.ic_check_circle_white_36dp;
            builder.setSmallIcon(icona);
            // The PendingIntent wraps an empty Intent; recent Android versions require an explicit
            // mutability flag such as FLAG_IMMUTABLE.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);
        }
        builder.setContentTitle(testo);
        // Auto cancel dismisses the notification when the user taps it.
        builder.setAutoCancel(true);
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(NOTIFICATION, builder.build());
    }

    /**
     * Only doInBackground does any work; the other overrides are empty.
     */
    private class SalvaAutomDb extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }


        @Override
        protected String doInBackground(String... falso) {
            pulisciESalva(true);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    public void salvaTutteLeFoto() {

        // Photos are read from the photos subfolder of the context held by DBAdapter, not from the
        // stored context.
        String path = DBAdapter.getInstance().getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator;
        File f = new File(path);
        File file[] = f.listFiles();

        // listFiles gives null when the folder is missing, so an absent or empty folder starts no
        // upload and posts no notification.
        if (file != null && file.length > 0) {
            // daFare is set to the full count before any upload starts; for 3 photos it goes 3, 2,
            // 1, 0, and the last callback shows the photo backup message.
            daFare = file.length;
            errore = false;
            for (File allFiles : file) {
                uploadFile(allFiles.getAbsolutePath(), mPathPhoto);
            }
        }
    }

    protected void downloadTutteLeFoto() {
        // Both the files root and its photos subfolder must exist before downloading; failing to
        // create either shows a toast and stops.
        File sd = new File(DBAdapter.getInstance().getContext().getExternalFilesDir(null).toString());
        if (!sd.exists()) {
            if (!sd.mkdirs()) {
                Toast.makeText(DBAdapter.getInstance().getContext(), "Error, please retry", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        sd = new File(DBAdapter.getInstance().getContext().getExternalFilesDir(null) + File.separator + "photos");
        if (!sd.exists()) {
            if (!sd.mkdirs()) {
                Toast.makeText(DBAdapter.getInstance().getContext(), "Error, please retry", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                ArrayList<FileMetadata> files = new ArrayList<FileMetadata>();
                // Only file entries are kept, so folders and other metadata types under
                // /save_photos are skipped.
                for (Metadata md : result.getEntries()) {
                    if (md instanceof FileMetadata) {
                        files.add((FileMetadata) md);
                    }
                }

                downloadFile(files);
            }

            @Override
            public void onError(Exception e) {
                // A listing failure, such as a missing /save_photos folder, shows the no-file
                // toast; any exception from showing it is only printed.
                Log.e("ConnectDropboxActivity", "Failed to list folder.", e);
                try {
                    Toast.makeText(DBAdapter.getInstance().getContext(), DBAdapter.getInstance().getContext().getString(R.string.no_file_dropbox), Toast.LENGTH_SHORT).show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }).execute(mPathPhoto);
    }

    private void downloadFile(ArrayList<FileMetadata> savo) {

        // An empty list leaves daFare at 0 and starts no task, so no notification is shown.
        daFare = savo.size();
        for (FileMetadata fi : savo) {
            new DownloadFileTask(context, DropboxClientFactory.getClient(), "photos", new DownloadFileTask.Callback() {

                @Override
                public void onDownloadComplete(File result) {
                    // Success and failure both decrement, so with 2 files the first completion
                    // shows the image text with 1 and the second shows the done message.
                    daFare--;
                    if (daFare > 0) {
                        showNotification(10, context.getString(R.string.immagine) + " " + daFare);
                    } else {
                        showNotification(11, context.getString(R.string.download_documents) + " " + context.getString(android.R.string.ok));
                    }
                    // result can be null; only a non-null file's path is printed.
                    if (result != null) {
                        String currentDBPath = result.getAbsolutePath();
                        System.out.println("Ecco il, file " + currentDBPath);

                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("GestisciDropbox", "Failed to download file.", e);
                    // After an error the done message is still shown once the count reaches 0.
                    Toast.makeText(context, "An error has occurred", Toast.LENGTH_SHORT).show();
                    daFare--;
                    if (daFare > 0) {
                        showNotification(10, context.getString(R.string.immagine) + " " + daFare);
                    } else {
                        showNotification(11, context.getString(R.string.download_documents) + " " + context.getString(android.R.string.ok));
                    }

                }
            }).execute(fi);
        }

    }
}
