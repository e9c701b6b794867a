/*
 * Backs up and restores the app's data through the Google Drive REST API. A zipped save is
 * uploaded into a named subfolder of a top-level app folder, photo and GPS-track files are
 * synchronized both ways by comparing sizes, and a downloaded save is unzipped into the cache and
 * imported into the local tables. Every Drive call runs as a Play services Task on one
 * single-thread executor, so a task queued from inside a running task starts only after that one
 * returns. Folder lookups are chained through success listeners (main folder, then subfolder, then
 * the transfer), and the found ids, progress counters and the current notification builder live in
 * shared fields. Progress and results appear as notifications, one id per kind of data, and
 * screens learn of outcomes through local broadcasts.
 */
package com.dorvano.myfuellog2.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.GoogleDriveFileHolder;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

/**
 * All instances share one static Drive client, so building or replacing it through either
 * constructor or getGoogleDriveService affects every helper. The photo and track in-progress flags
 * are static too, so they guard across instances. The executor, counters, folder ids and builder
 * belong to each instance.
 */
public class DriveServiceHelper {

    /**
     * Names of the Drive folders: the first is created under My Drive's root and the others inside
     * it. The photo and track names are also the subfolders of the app's external files directory
     * whose contents get synchronized.
     */
    public static final String NOME_DIR_PRINCIPALE = "MyFuelLog2";
    public static final String NOME_DIR_SAVE = "backups";
    public static final String NOME_DIR_TRACKS = "tracks";
    public static final String NOME_DIR_FOTO = "photos";
    /**
     * Kinds of transfer. They pick the notification id and wording and are used directly as
     * indexes into situazioni, so they must stay between 0 and 3. showNotification treats any
     * value above 1 as a file-sync kind.
     */
    public static final int TIPO_DATI=1;
    public static final int TIPO_DOCS=2;
    public static final int TIPO_TRACKS=3;

    // Folder and file constants
    public static String TYPE_GOOGLE_DRIVE_FOLDER = "application/vnd.google-apps.folder";
    public static String TYPE_GOOGLE_DRIVE_FILE = "application/vnd.google-apps.file";
    public static String TYPE_GOOGLE_DOCS = "application/vnd.google-apps.document";
    public static String TYPE_GOOGLE_SHEETS = "application/vnd.google-apps.spreadsheet";
    public static String TYPE_GOOGLE_SLIDES = "application/vnd.google-apps.presentation";
    public static String TYPE_GOOGLE_DRAWING = "application/vnd.google-apps.drawing";
    public static String TYPE_GOOGLE_APPS_SCRIPTS = "application/vnd.google-apps.script";
    public static String TYPE_3_RD_PARTY_SHORTCUT = "application/vnd.google-apps.drive-sdk"; // 3rd party shortcut
    public static String TYPE_AUDIO = "application/vnd.google-apps.audio";
    public static String TYPE_GOOGLE_FORMS = "application/vnd.google-apps.form";
    public static String TYPE_GOOGLE_FUSION_TABLES = "application/vnd.google-apps.fusiontable";
    public static String TYPE_PHOTO = "application/vnd.google-apps.photo";
    public static String TYPE_GOOGLE_MY_MAPS = "application/vnd.google-apps.map";
    public static String TYPE_UNKNOWN = "application/vnd.google-apps.unknown";
    public static String TYPE_VIDEO = "application/vnd.google-apps.video";
    public static String TYPE_GOOGLE_SITES = "application/vnd.google-apps.site";

    /**
     *  Tipi di file (mime) accettati da Google Drive per import/Export
     */
    public static String EXPORT_TYPE_PDF = "application/pdf";
    public static String EXPORT_TYPE_RICH_TEXT = "application/rtf";
    public static String EXPORT_TYPE_OPEN_OFFICE_DOC = "application/vnd.oasis.opendocument.text";
    public static String EXPORT_TYPE_OPEN_OFFICE_SHEET = "application/x-vnd.oasis.opendocument.spreadsheet";
    public static String EXPORT_TYPE_OPEN_OFFICE_PRESENTATION = "application/vnd.oasis.opendocument.presentation";
    public static String EXPORT_TYPE_HTML_ZIPPED = "application/zip";
    public static String EXPORT_TYPE_MS_WORD_DOCUMENT = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static String EXPORT_TYPE_MS_EXCEL = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static String EXPORT_TYPE_MS_POWER_POINT = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static String EXPORT_TYPE_PLAIN_TEXT = "text/plain";
    public static String EXPORT_TYPE_HTML = "text/html";
    public static String EXPORT_TYPE_EPUB = "application/epub+zip";
    public static String EXPORT_TYPE_JSON = "application/vnd.google-apps.script+json";
    /**
     * JPEG is the default type for files uploaded by portaTuttiFlussi. PNG, PDF and the plain-text
     * type replace it when the lower-cased file name ends in png, pdf or gpx.
     */
    public static String EXPORT_TYPE_JPEG = "image/jpeg";
    public static String EXPORT_TYPE_PNG = "image/png";
    public static String EXPORT_TYPE_SVG = "image/svg+xml";
    public static String EXPORT_TYPE_CSV = "text/csv";
    public static String EXPORT_TYPE_TSV = "text/tab-separated-values";

    /**
     * Shared by every instance and every task. It stays null when no account has signed in, and a
     * Drive call then throws inside its callable, which fails that task.
     */
    private static Drive mDriveService;
    /**
     * Raised by portaTuttiFlussi when a photo or track batch starts and lowered when the last
     * file's callback arrives. While it is set, a second request returns false instead of starting
     * a parallel batch.
     */
    private static boolean salvandoFoto;
    private static boolean salvandoTracks;
    /**
     * One thread for all Drive work of this instance, so tasks run strictly in submission order
     * and never overlap.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private static final String TAG = "DriveServiceHelper";
    /**
     * One progress record per transfer kind, indexed directly by tipo, so slot 0 is left unused
     * for the three defined kinds.
     */
    private final Situazione[] situazioni = new Situazione[4];
    /**
     * Progress of one download sync. daFare is the remote file count. fatti counts files handled,
     * whether downloaded, failed or skipped. copiati counts successful downloads. lavorando is
     * cleared once fatti reaches daFare.
     */
    private class Situazione {
        private boolean lavorando;
        private int daFare;
        private int fatti;
        private int errati;
        private int copiati;

        public int getCopiati() {
            return copiati;
        }

        public void setCopiati(int copiati) {
            this.copiati = copiati;
        }

        public boolean isLavorando() {
            return lavorando;
        }

        public void setLavorando(boolean lavorando) {
            this.lavorando = lavorando;
        }

        public int getDaFare() {
            return daFare;
        }

        public void setDaFare(int daFare) {
            this.daFare = daFare;
        }

        public int getFatti() {
            return fatti;
        }

        public void setFatti(int fatti) {
            this.fatti = fatti;
        }

        public int getErrati() {
            return errati;
        }

        public void setErrati(int errati) {
            this.errati = errati;
        }
    }
    private NotificationManager mNM;
    /**
     * Each kind posts under its own fixed id, so every new progress or final notice for a kind
     * replaces the previous one rather than stacking.
     */
    private int NOTIFICATION_DATI=13534;
    private int NOTIFICATION_FOTO=13535;
    private int NOTIFICATION_TRACKS=13536;

    private long quandoSegnalato;
    /**
     * Constructor. Prepares the Google Drive API with the last signed in account, if needed.
     */
    public DriveServiceHelper() {
        // The client is built only when no earlier helper has done so. getLastSignedInAccount
        // returns null when nobody has signed in, and the shared client then stays null.
        if(mDriveService==null) {
            System.out.println("Attenzione drive services = null");
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MyApplication.getInstance().getAppContext());
            if(account!=null) {
                System.out.println("okokokokok1111 signin account = " + account + " " + account.getDisplayName()+ " " + account.getAccount());
                mDriveService = getGoogleDriveService(MyApplication.getInstance().getAppContext(),
                        account,
                        NOME_DIR_PRINCIPALE);
            }
        } else {
            System.out.println("Attenzione drive services = OKOKOKOK");
        }
    }

    /**
     * This replaces the shared client for every instance, not just this one.
     */
    public DriveServiceHelper(Drive drive) {
        mDriveService = drive;
    }

    public static Drive getGoogleDriveService(Context ctx, GoogleSignInAccount googleAccount, String appName){
        // Requests the drive.file and drive.appdata scopes for the given account. The built client
        // is also stored in the shared field, so no-argument constructors called later reuse it
        // instead of building their own.
        List<String> scopes = new ArrayList<String>();
        scopes.add("https://www.googleapis.com/auth/drive.file");
        scopes.add("https://www.googleapis.com/auth/drive.appdata");
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
               ctx, scopes);
        credential.setSelectedAccount(googleAccount.getAccount());

        mDriveService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .build();
        return mDriveService;
    }

    /**
     * Returns the shared client, which is null until a constructor or the builder above has been
     * given a signed-in account.
     */
    public static final Drive getGoogleDriveService() {
        return mDriveService;
    }
/**
 * Creates a folder in Google Drive
 *
 * @param folderName        Name of the folder which needs to be created
 * @param parentFolderId    If non-null then the folder will be created in the parent folder with this ID otherwise it will be created in the root of My Drive
 */
public Task<GoogleDriveFileHolder> createFolderIfNotExist(String folderName, @Nullable String parentFolderId) {

    // Looks up a non-trashed folder by name first and creates it only when none is found. The
    // query does not filter by parent, so a folder with the same name anywhere the app can see is
    // returned, and the first one listed wins.
    return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
        @Override
        public GoogleDriveFileHolder call() throws Exception {

            System.out.println("xxxaaa222 Eccoci nella call");

            GoogleDriveFileHolder res = new GoogleDriveFileHolder();
            System.out.println("xxxaaa222 Eccoci nella call 2");
            FileList result = null;
            try {
                result = mDriveService.files().list()
                        .setQ("mimeType = '" + TYPE_GOOGLE_DRIVE_FOLDER + "' and name = '" + folderName + "' and trashed=false")
                        .setSpaces("drive")
                        .execute();
            } catch (UserRecoverableAuthIOException ioe) {
                System.out.println("AZZOTTO non connesso");
                // When the account needs user action again, a local broadcast asks the screens to
                // reconnect. The exception is then rethrown so that the task fails and the
                // caller's failure listeners still run.
                Intent i = new Intent();
                i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RICONNETTITI_A_DRIVE");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
                throw ioe;
            }
            System.out.println("xxxaaa222 Eccoci nella call 3");
            // A folder that already exists is returned with both id and name. A newly created one
            // below gets only its id.
            if (result.getFiles().size() > 0) {
                System.out.println("xxxaaa222 Eccoci nella call 4");
                res.setId(result.getFiles().get(0).getId());
                res.setName(result.getFiles().get(0).getName());
                return res;
            }
            Log.d(TAG, "createFolderIfNotExist: not found");
            List<String> root;
            // A null parent means My Drive's root, addressed through the "root" alias. The same
            // rule applies in every method of this class that takes a folder id.
            if (parentFolderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(parentFolderId);
            }
            File metadata = new File()
                    .setParents(root)
                    .setMimeType(TYPE_GOOGLE_DRIVE_FOLDER)
                    .setName(folderName);

            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            res.setId(googleFile.getId());
            return res;
        }
    });
}


    /**
     * Uploads a save in three chained steps: resolve the main folder, resolve a subfolder inside
     * it, then hand the file to uploadSave. The found ids are kept in idMyFuelLog2 and idSave.
     * Nothing is returned, so results reach the user only through notifications.
     */
    public void uploadFile(final java.io.File fileSaveLocation, final String mimeType, @Nullable final String parentId, final List<String> properties) {
        // properties must not be null, because its size is read before any Drive work starts.
        System.out.println("Primo contatto OK per save" + properties.size());

        // create folders if they're not there
        createFolderIfNotExist(NOME_DIR_PRINCIPALE, "root")
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                        idMyFuelLog2 =googleDriveFileHolder.getId();
                        // The parentId argument is used here as the name of the subfolder to find
                        // or create, not as an id.
                        createFolderIfNotExist(parentId, googleDriveFileHolder.getId())
                                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                    @Override
                                    public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                                        idSave=googleDriveFileHolder.getId();

                                        // save the file now
                                        System.out.println("contatto onSuccess " + fileSaveLocation + " " + mimeType + " " + googleDriveFileHolder.getId()+ " " + properties.size());
                                        uploadSave(fileSaveLocation, mimeType, googleDriveFileHolder.getId(), properties)
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        e.printStackTrace();
                                                        // the error replaces the progress notification
                                                        showNotification(null, true, TIPO_DATI, false, true, DBAdapter.getInstance().getContext().getString(R.string.network_error), 0, 0);
                                                    }
                                                });
                                    }
                                }).addOnFailureListener (new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                System.out.println("Primo contatto on failure " + e.getMessage());
                            }
                        }).addOnFailureListener (new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                System.out.println("Primo contatto due on failure " + e.getMessage());
                            }
                        });
                    }
                }).addOnFailureListener (new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                System.out.println("Primo contatto uno on failure " + e.getMessage());
            }
        });
    }


    /**
     * Elenco salvataggi
     *
     */
    public void listaSave(final boolean importaAnche) {
        // Lists the saves in the backups folder, newest first. When importaAnche is set, the
        // newest save is restored straight away. Otherwise the list goes out in a LISTA_SALVATAGGI
        // broadcast so the user can choose. An empty folder or a failed backups-folder lookup
        // sends MANCA_FLUSSI_SAVE, and a failed main-folder lookup sends TOGLI_WAIT.
        System.out.println("xxxaaa222 Eccola qui");
        createFolderIfNotExist(NOME_DIR_PRINCIPALE, "root")
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                            @Override
                            public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                                System.out.println("xxxaaa222 Eccola qui 2222");
                                idMyFuelLog2 = googleDriveFileHolder.getId();

                                    createFolderIfNotExist(NOME_DIR_SAVE, googleDriveFileHolder.getId())
                                            .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                                @Override
                                                public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                                    // List files from this folder and let the user choose which file from here to download from google drive
                                                    queryFiles(googleDriveFileHolder.getId())
                                                            .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                                                @Override
                                                                public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolderList) {
                                                                    // have the user choose files to restore from google drive
                                                                    ArrayList<GoogleDriveFileHolder> flussi = new ArrayList<>();
                                                                    for (GoogleDriveFileHolder e : googleDriveFileHolderList) {
                                                                        System.out.println("Ecci il file " + e.getName());
                                                                        flussi.add(e);
                                                                    }

                                                                    if (flussi.size() > 0) {
                                                                        // Index 0 is the newest save because queryFiles
                                                                        // orders by creation time descending. The true
                                                                        // argument makes OkPerImport delete all existing
                                                                        // rows before it imports.
                                                                        if(importaAnche)
                                                                            ripristinaZip(flussi.get(0).getId(), true);
                                                                        else {
                                                                            System.out.println("Ecco quanti salvataggi "+flussi.size());
                                                                            Intent i = new Intent();
                                                                            i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                                                            i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "LISTA_SALVATAGGI");
                                                                            i.putExtra("TABELLA_SAVES", flussi);
                                                                            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
                                                                        }
                                                                    }else{
                                                                        Intent i = new Intent();
                                                                        i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                                                        i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "MANCA_FLUSSI_SAVE");
                                                                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
                                                                    }
                                                                }
                                                            });
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    e.printStackTrace();
                                                    System.out.println("Primo contatto on failure " + e.getMessage());
                                                    Intent i = new Intent();
                                                    i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                                    i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "MANCA_FLUSSI_SAVE");
                                                    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
                                                }
                                            });
                                }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        Intent i = new Intent();
                        i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "TOGLI_WAIT");
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
                    }
                });
    }

    /**
     * Uploads a file to google drive
     *
     * @param fileSaveLocation  The file path which needs to be uploaded
     * @param mimeType          Mime type of the file
     * @param folderId          Folder id in google drive
     */
    private Task<GoogleDriveFileHolder> uploadSave(final java.io.File fileSaveLocation, final String mimeType, @Nullable final String folderId, final List<String> properties) {
        // Runs on the executor. It shows an indeterminate backup notice, uploads the file with its
        // vehicle properties, shows the saved notice under the same id and then queues the pruning
        // of the folder. An exception from the create call fails the task, and the caller's
        // failure listener reports it.
        return Tasks.call(mExecutor, () -> {
            System.out.println("Upload file " + fileSaveLocation.getAbsolutePath() + " " + fileSaveLocation.getName() + " properties " + properties.toString());

            builder = showNotification(null, false, TIPO_DATI, false, false, DBAdapter.getInstance().getContext().getString(R.string.backup),0, 0);

            // get the folder id
            List<String> root;
            if (folderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(folderId);
            }
            Map<String, String> appProperties = new HashMap<>();
            // Keys are numbered from 1 in list order. Three names give vehicle_1, vehicle_2 and
            // vehicle_3. With 102 names, vehicle_1 to vehicle_100 are stored and the last two are
            // skipped.
            int j = 0;
            for (String s : properties) {
                // al massimo 100 proprietà
                j++;
                if (j < 101) {
                    appProperties.put("vehicle_" + j, s);
                    System.out.println("Contenuto : vehicle_" + j + "=" + s);
                }
            }

            File metadata = new File()
                    .setParents(root)
                    .setMimeType(mimeType)
                    .setName(fileSaveLocation.getName())
                    .setProperties(appProperties);

            FileContent fileContent = new FileContent(mimeType, fileSaveLocation);

            // A create call that carries content sends the metadata and the file bytes in one
            // request.
            File googleFile = mDriveService.files().create(metadata, fileContent).execute();
            GoogleDriveFileHolder res = new GoogleDriveFileHolder();
            res.setId(googleFile.getId());
            res.setName(googleFile.getName());
            res.setProperties(appProperties);
            System.out.println("Pulirebbe notifica "+builder);
            System.out.println("Creato file " + res.getName()+ " id " + res.getId() + " " + res.getProperties().toString());
            System.out.println("tttt 1");
            // The builder from the start notice is passed in, but for TIPO_DATI showNotification
            // always builds a new one. With errore false it shows the fixed saved-to-Drive text,
            // and testo is ignored.
            showNotification(builder, true, TIPO_DATI, false, false, MyApplication.getInstance().getAppContext().getString(R.string.backup),0, 0);
            // mantiene solo gli ultimi 10 salvataggi nella cartella
            mantieniUltimi10(folderId);
            return res;
        });
    }

    /**
     * With controllaEsistenza false, a new file is always created. Otherwise the method looks for
     * a non-trashed file with the same name in folderId and compares sizes. Equal size sends
     * nothing and marks the file synced. A different size replaces the content and marks it synced
     * and copied. No match creates the file and marks it copied. Example: a 2048-byte local photo
     * against a 2048-byte remote copy is skipped, and against 1900 bytes it is uploaded again.
     */
    private Task<GoogleDriveFileHolder> uploadFile(final java.io.File fileSaveLocation, final String mimeType, @Nullable final String folderId,
                                                   boolean controllaEsistenza) {

        if (!controllaEsistenza) {
            // carica sempre il file, senza controllare se esiste già

            return Tasks.call(mExecutor, () -> {
                System.out.println("Upload file " + fileSaveLocation.getAbsolutePath() + " " + fileSaveLocation.getName());

                // get the folder id
                List<String> root;
                if (folderId == null) {
                    root = Collections.singletonList("root");
                } else {
                    root = Collections.singletonList(folderId);
                }
                File metadata = new File()
                        .setParents(root)
                        .setMimeType(mimeType)
                        .setName(fileSaveLocation.getName());

                FileContent fileContent = new FileContent(mimeType, fileSaveLocation);

                File googleFile = mDriveService.files().create(metadata, fileContent).execute();
                GoogleDriveFileHolder res = new GoogleDriveFileHolder();
                res.setId(googleFile.getId());
                res.setName(googleFile.getName());
                res.setCopied(true);
                System.out.println("Creato file " + res.getName()+ " id " + res.getId());
                return res;
            });
        }

        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                GoogleDriveFileHolder res = new GoogleDriveFileHolder();
                FileList result = null;
                // Always true at this point, since the false case has already returned above.
                if (controllaEsistenza) {
                    // controlla se il file è già esistente prima di caricarlo
                    result = mDriveService.files().list()
                            .setQ("name = '" + fileSaveLocation.getName() + "' and '" + folderId + "' in parents" +  " and trashed=false")
                            .setFields("files(id, name,size,createdTime,modifiedTime,starred,parents)")
                            .setSpaces("drive")
                            .execute();
                }

                // get the folder id
                List<String> root;
                if (folderId == null) {
                    root = Collections.singletonList("root");
                } else {
                    root = Collections.singletonList(folderId);
                }

                if (controllaEsistenza && result.getFiles().size() > 0) {

                    // controllo se la dimensione del file in Google Drive è uguale a quella del file locale
                    if (fileSaveLocation.length() == result.getFiles().get(0).getSize()) {
                        // è uguale, siamo tutti sincronizzati, esce senza fare altro
                        res.setId(result.getFiles().get(0).getId());
                        res.setName(result.getFiles().get(0).getName());
                        res.setSynced(true);
                        return res;
                    }

                    // il file esiste già con dimensione diversa: ne aggiorna il contenuto
                    File simpleMetadata = new File();
                    // An empty metadata object leaves the name and parents as they are while the
                    // new bytes replace the old content, so the Drive id stays the same.
                    FileContent mediaContentUpdate = new FileContent(mimeType, fileSaveLocation);
                    mDriveService.files().update(result.getFiles().get(0).getId(), simpleMetadata, mediaContentUpdate).execute();
                    res.setId(result.getFiles().get(0).getId());
                    res.setName(result.getFiles().get(0).getName());
                    res.setSynced(true);
                    res.setCopied(true);
                    return res;
                }
                File metadata = new File()
                        .setParents(root)
                        .setMimeType(mimeType)
                        .setName(fileSaveLocation.getName());

                FileContent fileContent = new FileContent(mimeType, fileSaveLocation);

                File googleFile = mDriveService.files().create(metadata, fileContent).execute();
                res.setId(googleFile.getId());
                res.setName(googleFile.getName());
                res.setCopied(true);
                System.out.println("Creato file " + res.getName()+ " id " + res.getId());
                return res;
            }
        });
    }

    /**
     * Downloads the save with this id into a fixed file in the cache directory, overwriting any
     * earlier one, and then unzips and imports it. resettare is passed on and decides whether
     * tables are cleared first. A download failure is only logged, so no notification or broadcast
     * follows it.
     */
    public void ripristinaZip(String idFile, boolean resettare) {
        final java.io.File fileSavedLocation;

        fileSavedLocation = new java.io.File(DBAdapter.getInstance().getContext().getCacheDir(), "temp_restore.myfl");

        // A createNewFile failure is only logged. The download opens the file for writing anyway.
        if(!fileSavedLocation.exists()) {
            try {
                fileSavedLocation.createNewFile();
            } catch (IOException e) {
                System.out.println("Non crea il file "+fileSavedLocation.getAbsolutePath());
                e.printStackTrace();
            }
        }


        downloadFile(fileSavedLocation, idFile).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                System.out.println("zzzzz Ok fatto download di " + idFile + " su " + fileSavedLocation.getAbsolutePath());
                ripristina(fileSavedLocation.getAbsolutePath(), resettare);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                System.out.println("zzzzz NO Fatto errore di " + idFile + " " + e.getMessage());
                e.printStackTrace();
            }
        });

    }

    private void ripristina(String ultimaRiga, boolean resettare) {

        if (unpackZip(ultimaRiga)) {
            System.out.println("xexe ok fatto unzip");

            // importazione in tabelle
            String dirPath = DBAdapter.getInstance().getContext().getCacheDir().getAbsolutePath() + java.io.File.separator + "share";

            // unpackZip writes entries relative to the cache directory itself. Only archive
            // entries placed under a share folder therefore land here and are imported.
            java.io.File v = new java.io.File(dirPath);
            if (!v.exists()) {
                return;
            }
            java.io.File[] files = v.listFiles();
            if (files == null) {
                return;
            }

            // The import starts only when the extracted files include at least one name starting
            // with MEZ and at least one starting with TIP. Otherwise the method returns without
            // importing anything and without any notification.
            boolean saltare=true;  // indica di trovare i mezzi depositati
            for(java.io.File f : files){
                if(f.getName().startsWith("MEZ")){
                    saltare=false;
                    break;
                }
            }
            boolean saltare2=true; // indica di trovare i tipi spesa depositati
            for(java.io.File f : files){
                if(f.getName().startsWith("TIP")){
                    saltare2=false;
                    break;
                }
            }
            if(!saltare && !saltare2) {
                // OkPerImport shows its own start and end notifications and sends RINFRESCA_MEZZI
                // when it is done.
                final Activity attivita = DBAdapter.getInstance().getActivity();
                new OkPerImport(attivita, resettare).execute(files);
            }
        }else{
            System.out.println("xexe non fatto: errur");
        }
    }

    /**
     * Eseguire prima di importare un file zip con i salvataggi
     */
    private boolean unpackZip(String ultimaRigaFile) {
        // Empties or creates the share folder in the cache, then extracts every entry under the
        // cache directory. It returns false when an entry's canonical path would fall outside the
        // cache directory, or on any IOException. In the first case extraction stops at that entry
        // and the entries already written stay. It returns true otherwise.
        String openFolder;

        openFolder = DBAdapter.getInstance().getContext().getCacheDir().getAbsolutePath();

        java.io.File shareFolder = new java.io.File(openFolder + java.io.File.separator+"share");
        // Only plain files directly inside share are removed. delete on a non-empty subfolder
        // returns false, so such a folder stays.
        if (shareFolder.exists()) {
            String[] children = shareFolder.list();
            for (int i = 0; i <children.length; i++) {
                new java.io.File(shareFolder, children[i]).delete();
            }
        }else{
            shareFolder.mkdirs();
        }

        boolean isValid = true;

        java.io.File destDir = new java.io.File(openFolder);
        try {
            String destDirCanonicalPath = destDir.getCanonicalPath();
            FileInputStream fis = new FileInputStream(ultimaRigaFile);
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry = null;
            int count;
            final int BUFFER = 1024;
            byte[] data = new byte[BUFFER];
            while ((entry = in.getNextEntry()) != null) {
                String path = entry.getName();
                java.io.File dest = new java.io.File(destDir, entry.getName());
                // The check appends a separator to the cache path, so an entry that resolves to
                // the cache directory itself, or to a sibling whose name only begins like it, also
                // fails. Example: with the cache at /d/cache, share/MEZ1 resolves to
                // /d/cache/share/MEZ1 and passes, while ../x resolves to /d/x and ends extraction
                // with false.
                String destCanonicalPath = dest.getCanonicalPath();
                // impedisce di scrivere fuori dalla cartella di destinazione
                if (!destCanonicalPath.startsWith(destDirCanonicalPath + java.io.File.separator)) {
                    isValid = false;
                    break;
                }
                System.out.println("xexe OKOKOKO inizia "+destCanonicalPath+"="+destDirCanonicalPath);

                System.out.println("zip a null '"+dest.getAbsolutePath()+"' '"+entry.getName()+"' '"+path+"'");
                // se è una directory crea la cartella
                if (entry.isDirectory()) {
                    java.io.File folderToCreate=new java.io.File(destDir + java.io.File.separator + path);
                    folderToCreate.mkdirs();
                }else{
                    // No parent folders are created for a file entry. Because share was ensured
                    // above, entries named like share/MEZ1 can be written even when no folder
                    // entry comes before them.
                    FileOutputStream fos = new FileOutputStream(destDir + java.io.File.separator + path);
                    // Copies the entry in 1024-byte chunks. read returns -1 at the end of the
                    // current entry, not at the end of the whole archive.
                    while ((count = in.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }

                    fos.close();
                    in.closeEntry();
                }
            }
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }


    /**
     * Streams the file's binary content into fileSaveLocation on the executor, replacing what was
     * there. The task completes when the transfer ends or fails.
     */
    public Task<Void> downloadFile(final java.io.File fileSaveLocation, String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FileOutputStream outputStream = new FileOutputStream(fileSaveLocation);
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                return null;
            }
        });
    }

    /**
     * Retrieve a list of File resources, newest first.
     *
     * @param folderId the parent folder id.
     */
    public Task<List<GoogleDriveFileHolder>> queryFiles(@Nullable String folderId) {
        // Lists the non-trashed children of the folder, newest first, and reads only the first
        // page of results. Optional fields are copied only when Drive returned them, so a holder
        // can lack a size or times. Folders, for example, have no size.
        return Tasks.call(mExecutor, new Callable<List<GoogleDriveFileHolder>>() {
            @Override
            public List<GoogleDriveFileHolder> call() throws Exception {
                List<GoogleDriveFileHolder> googleDriveFileHolderList = new ArrayList<>();


                String folder;
                if (folderId == null) folder = "root";
                else folder = folderId;

                FileList result = mDriveService.files().list()
                        .setQ("'" + folder + "' in parents" +  " and trashed=false")
                        .setFields("files(id, name,size,createdTime,modifiedTime,starred,mimeType,parents,properties)")
                        .setSpaces("drive")
                        .setOrderBy("createdTime desc")
                        .execute();

                for (int i = 0; i < result.getFiles().size(); i++) {
                    GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();

                    googleDriveFileHolder.setId(result.getFiles().get(i).getId());
                    googleDriveFileHolder.setName(result.getFiles().get(i).getName());
                    if (result.getFiles().get(i).getSize() != null)
                        googleDriveFileHolder.setSize(result.getFiles().get(i).getSize());
                    if (result.getFiles().get(i).getModifiedTime() != null)
                        googleDriveFileHolder.setModifiedTime(result.getFiles().get(i).getModifiedTime());
                    if (result.getFiles().get(i).getCreatedTime() != null)
                        googleDriveFileHolder.setCreatedTime(result.getFiles().get(i).getCreatedTime());
                    if (result.getFiles().get(i).getStarred() != null)
                        googleDriveFileHolder.setStarred(result.getFiles().get(i).getStarred());
                    if (result.getFiles().get(i).getMimeType() != null)
                        googleDriveFileHolder.setMimeType(result.getFiles().get(i).getMimeType());
                    if (result.getFiles().get(i).getProperties() != null)
                        googleDriveFileHolder.setProperties(result.getFiles().get(i).getProperties());
                    googleDriveFileHolderList.add(googleDriveFileHolder);
                }
                return googleDriveFileHolderList;
            }
        });
    }




    /**
     * Moves to the trash every non-trashed child of the folder past the ten newest, listed newest
     * first by creation time. For example, with 13 files, the three oldest are trashed. Any file
     * in the folder counts, not just backups, and only the first page of up to 1000 is examined.
     */
    public Task<Boolean> mantieniUltimi10(@Nullable String folderId) {
        return Tasks.call(mExecutor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File v;
                String folder;
                if (folderId == null) folder = "root";
                else folder = folderId;
                FileList result = mDriveService.files().list()
                        .setQ("'" + folder + "' in parents" +  " and trashed=false")
                        .setFields("files(id, name,size,createdTime,modifiedTime,starred,mimeType,parents,properties)")
                        .setSpaces("drive")
                        .setOrderBy("createdTime desc")
                        .setPageSize(1000)
                        .execute();
                for (int i = 0; i < result.getFiles().size(); i++) {
                    if(i>9) {
                        // dall'undicesimo in poi finiscono nel cestino
                        System.out.println("Cancellerebbe "+result.getFiles().get(i).getName());
                        // Only the trashed field is sent, so the update moves the file to the
                        // trash rather than deleting it permanently, and the rest of its metadata
                        // is left as it is.
                        v = new File();
                        v.setTrashed(true);
                        mDriveService.files().update(result.getFiles().get(i).getId(), v).execute();
                    }
                }
                return true;
            }
        });
    }
/*
* Metodi per salvare le tracks ed i documenti relativi al veicolo (tipicamente foto dei documenti)
 */

    /**
     * Eseguire per fare il backup delle foto dei documenti e questi siano in locale
     */
    public boolean salvaFotoSuDrive(){

        // evitiamo di fare 2 volte lo stesso comando
        if(salvandoFoto){
            return false;
        }

        // The folder ids are cleared so that they hold only ids found by this run. Returns false
        // when a batch is already running or the local photos folder can't be listed. Returns true
        // otherwise, including when the folder is empty and nothing is started. True means only
        // that the request was accepted: the uploads run later and report through notifications.
        idMyFuelLog2=null;
        idPhotos=null;

        java.io.File OutDocuments;
        Context c = DBAdapter.getInstance().getContext();
        OutDocuments = new java.io.File(c.getExternalFilesDir(null) + java.io.File.separator +NOME_DIR_FOTO+ java.io.File.separator);

        // listFiles returns null when the folder does not exist or can't be read, which is the
        // false case below.
        java.io.File [] files = OutDocuments.listFiles();
        if(files==null){
            return false;
        }
            // documenti
            if (files != null && files.length > 0) {
                createFolderIfNotExist(DriveServiceHelper.NOME_DIR_PRINCIPALE, "root")
                        .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                            @Override
                            public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                                idMyFuelLog2 = googleDriveFileHolder.getId();

                                createFolderIfNotExist(NOME_DIR_FOTO, googleDriveFileHolder.getId())
                                        .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                            @Override
                                            public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                                                // portaTuttiFlussi reads idPhotos as its target
                                                // folder, so the id must be set before that call.
                                                idPhotos = googleDriveFileHolder.getId();
                                                // faccio l'upload di tutti i documenti
                                                portaTuttiFlussi(TIPO_DOCS, NOME_DIR_FOTO);
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        e.printStackTrace();
                                        System.out.println("Primo contatto on failure " + e.getMessage());
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        System.out.println("Primo contatto on failure " + e.getMessage());
                    }
                });
            }

            return true;
    }
    /**
     * Follows the same flow and return values as the photo backup, for the tracks folder. Here
     * idTracks is set before portaTuttiFlussi reads it.
     */
    public boolean salvaTracksSuDrive() {

        // evitiamo di fare 2 volte lo stesso comando
        if(salvandoTracks){
            return false;
        }

        idMyFuelLog2=null;
        idTracks=null;

        java.io.File OutDocuments;
        Context c = DBAdapter.getInstance().getContext();
        OutDocuments = new java.io.File(c.getExternalFilesDir(null) + java.io.File.separator + NOME_DIR_TRACKS + java.io.File.separator);

        java.io.File[] files = OutDocuments.listFiles();
        if (files == null) {
            return false;
        }
        // tracks
        if (files != null && files.length > 0) {
            createFolderIfNotExist(DriveServiceHelper.NOME_DIR_PRINCIPALE, "root")
                    .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                        @Override
                        public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                            idMyFuelLog2 = googleDriveFileHolder.getId();
                            createFolderIfNotExist(NOME_DIR_TRACKS, googleDriveFileHolder.getId())
                                    .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                        @Override
                                        public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                                            idTracks = googleDriveFileHolder.getId();

                                            portaTuttiFlussi(TIPO_TRACKS, NOME_DIR_TRACKS);

                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    e.printStackTrace();
                                    System.out.println("Primo contatto on failure " + e.getMessage());
                                }
                            });

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    System.out.println("Primo contatto on failure " + e.getMessage());
                }
            });
        }
        return true;
    }



    // indici di avanzamento
    private int quanteFoto;
    private int quanteTracks;
    private int quanteSalvateFoto;
    private int quanteSalvateTracks;
    /**
     * Shared by photo and track batches. Each batch start resets it, so two batches running at
     * once count into the same total.
     */
    private int copiati;  // quanti flussi erano nuovi e sono stati trasferiti
    private String idMyFuelLog2;
    private String idTracks;
    private String idPhotos;
    private String idSave;
    /**
     * Last notification builder of the running photo, track or download sync. It is passed back to
     * showNotification so the same notice is updated instead of rebuilt, and it is reset to null
     * whenever a batch starts.
     */
    NotificationCompat.Builder builder;

    /**
     * Starts one upload per local file with the existence check on. All uploads are queued on the
     * executor, so they run one after another. Each callback, success or failure, lowers the
     * remaining count and either updates the progress notice or, when the count reaches zero,
     * shows the final notice and clears the in-flight flag. The callbacks run on the main thread,
     * where the counters are changed.
     */
    private void portaTuttiFlussi(final int tipo, String nomeDirectory) {
        final Context context = DBAdapter.getInstance().getContext();

        java.io.File OutDocuments;
        OutDocuments = new java.io.File(DBAdapter.getInstance().getContext().getExternalFilesDir(null) + java.io.File.separator + nomeDirectory +  java.io.File.separator);

        // elenca i file locali
        final java.io.File[] files = OutDocuments.listFiles();
        if(files==null) return;

        if (files != null && files.length > 0) {
            String directory;
            if(tipo==TIPO_DOCS){
                salvandoFoto=true;
                quanteFoto=files.length;
                quanteSalvateFoto=0;
                copiati=0;
                directory=idPhotos;


            }else {
                salvandoTracks=true;
                quanteTracks=files.length;
                quanteSalvateTracks=0;
                directory=idTracks;
                copiati=0;
            }
            builder=null;
            // Example with 3 photos: after the first callback 2 remain and the bar shows 1 of 3.
            // After the third callback the count reaches 0, and the final notice reports how many
            // files were actually copied.
            for (final java.io.File inFile : files) {
                // il mimetype dipende dall'estensione del file
                String mimeType = EXPORT_TYPE_JPEG;
                if(inFile.getName().toLowerCase().endsWith("png")) mimeType=EXPORT_TYPE_PNG;
                if(inFile.getName().toLowerCase().endsWith("pdf")) mimeType=EXPORT_TYPE_PDF;
                if(inFile.getName().toLowerCase().endsWith("gpx")) mimeType=EXPORT_TYPE_PLAIN_TEXT;

                    uploadFile(inFile, mimeType, directory, true).addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                        @Override
                        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                            // Files skipped because their sizes matched come back without the
                            // copied mark, so they count as synced but not in copiati.
                            if (googleDriveFileHolder.getCopied() != null && googleDriveFileHolder.getCopied())
                                copiati++;

                            System.out.println("salvato con tipo " + tipo + " numero " + quanteSalvateFoto + " tra " + quanteSalvateTracks);

                            // Every tipo but TIPO_DOCS is counted as tracks.
                            if (tipo == TIPO_DOCS) {
                                quanteSalvateFoto++;
                                quanteFoto--;
                                if (quanteFoto < 1) {
                                    salvandoFoto = false;
                                    System.out.println("tttt 9");
                                    showNotification(null, true, tipo, false, false, context.getString(R.string.synchronized_and_copied, context.getString(android.R.string.ok),copiati),files.length, quanteSalvateFoto);
                                } else {
                                    builder = showNotification(builder, false, tipo, false, false, context.getString(R.string.synchronizing_and_copied, quanteFoto,copiati),files.length, quanteSalvateFoto);
                                }
                            } else {
                                quanteSalvateTracks++;
                                quanteTracks--;
                                if (quanteTracks < 1) {
                                    salvandoTracks = false;
                                    System.out.println("tttt 10");
                                    showNotification(null, true, tipo, false, false, context.getString(R.string.synchronized_and_copied, context.getString(android.R.string.ok),copiati), files.length,quanteSalvateTracks);
                                } else {
                                    builder = showNotification(builder, false, tipo, false, false, context.getString(R.string.synchronizing_and_copied, quanteTracks,copiati),files.length, quanteSalvateTracks);
                                }

                            }

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            System.out.println(quanteFoto + " " + quanteTracks + " Errore portare " + inFile.getName() + " " + e.getMessage());

                                // segnala errore nella trasmissione
                                if (tipo == TIPO_DOCS) {
                                    // A failed file still lowers the remaining count so the batch
                                    // can finish, but it does not raise the saved count. errore is
                                    // passed along, but for photos and tracks the visible text is
                                    // the same as on success.
                                    quanteFoto--;
                                    if (quanteFoto < 1) {
                                        salvandoFoto = false;
                                        System.out.println("tttt 11");
                                        showNotification(null, true, tipo, false, true, context.getString(R.string.synchronized_and_copied, context.getString(android.R.string.ok),copiati), files.length,quanteSalvateFoto);
                                    } else {
                                        builder = showNotification(builder, false, tipo, false, true, context.getString(R.string.synchronizing_and_copied, quanteFoto,copiati), files.length, quanteSalvateFoto);
                                    }
                                } else {
                                    quanteTracks--;
                                    if (quanteTracks < 1) {
                                        salvandoTracks = false;
                                        System.out.println("tttt 12");
                                        showNotification(null, true, tipo, false, true, context.getString(R.string.synchronized_and_copied, context.getString(android.R.string.ok),copiati), files.length,quanteSalvateTracks);
                                    } else {
                                        builder = showNotification(builder, false, tipo, false, true, context.getString(R.string.synchronizing_and_copied, quanteTracks,copiati), files.length,quanteSalvateTracks);
                                    }
                            }
                        }
                    });
            }
        }
    }

    /**
     * Posts or updates the notification for one kind and returns the builder used, so that callers
     * can pass it back next time. A given builder is reused only for photos and tracks, where tipo
     * is above 1. TIPO_DATI, or a null builder, always gets a new builder on the low-priority
     * channel. quanti and fatti are the bar's maximum and current value: 5 and 2 draw it at two
     * fifths.
     */
    private NotificationCompat.Builder showNotification(NotificationCompat.Builder builder, boolean fine, int tipo,boolean giu, boolean errore, String testo, int quanti, int fatti) {
        System.out.println("Ecco show notifica "+tipo+ " salvate "+fatti);

        Context c = DBAdapter.getInstance().getContext();
        // The manager is fetched again on every call from the context DBAdapter holds.
        mNM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = NOTIFICATION_DATI;
        if (tipo == TIPO_DATI) {
            id = NOTIFICATION_DATI;
        } else if (tipo == TIPO_DOCS) {
            id = NOTIFICATION_FOTO;
        } else id = NOTIFICATION_TRACKS;
        System.out.println("ttt nellaSegnalazione "+testo+" "+fatti);
        // In this reuse path giu and errore are ignored, and testo always becomes the title.
        if (builder != null && tipo > 1) {
            System.out.println("Notifica: " + testo + " " + tipo + " " + fine);

            // Final state on a reused builder: done icon, bar removed, and the notice is kept for
            // one day, which is 86,400 seconds expressed in milliseconds.
            if (fine) {
                builder.setSmallIcon(R.drawable.ic_cloud_done_white_24dp);
                if (tipo == TIPO_DOCS)
                    builder.setSubText(c.getString(R.string.photos));
                else
                    builder.setSubText(c.getString(R.string.gps_tracks));
                builder.setContentTitle(testo);
                builder.setProgress(0, 0, false);
                builder.setTimeoutAfter(86400 * 1000);
            } else {
                // Each progress update disappears after 3 seconds unless the next update replaces
                // it first.
                builder.setTimeoutAfter(3 * 1000);
                if (tipo == TIPO_DOCS) {
                    builder.setSubText(c.getString(R.string.photos));
                    builder.setProgress(quanti, fatti, false);
                } else {
                    builder.setSubText(c.getString(R.string.gps_tracks));
                    builder.setProgress(quanti, fatti, false);
                }
                builder.setContentTitle(testo);
            }
            Notification notification = builder.build();
            mNM.notify(id, notification);
            return builder;
        } else {
            final NotificationCompat.Builder builder2 = new NotificationCompat.Builder(c, "channel_low_priority");

            CharSequence text = "";

            System.out.println("Notifica: termine " + testo + " " + tipo + " " + fine);
            if (fine) {
                // finisce la notifica
                if (tipo == TIPO_DATI) {
                    if (!giu)
                        text = c.getText(R.string.saved_to_drive);
                    else
                        text = c.getText(R.string.restored);
                } else if (tipo == TIPO_DOCS) {// documenti
                    builder2.setSubText(c.getString(R.string.photos));
                    if (!giu)
                        text = c.getText(R.string.backup_documents) + ": " + c.getText(android.R.string.ok);
                    else
                        text = c.getText(R.string.download_documents) + ": " + c.getText(android.R.string.ok);

                } else { // tracks
                    builder2.setSubText(c.getString(R.string.gps_tracks));
                    if (!giu)
                        text = c.getText(R.string.backup_documents) + ": " + c.getText(android.R.string.ok);
                    else
                        text = c.getText(R.string.download_documents) + ": " + c.getText(android.R.string.ok);
                }
                // For TIPO_DATI the fixed saved or restored text is used and testo is ignored unless
                // errore is set. For photos and tracks, a non-empty testo replaces the default.
                if (testo != null && !testo.equals("") && (tipo != 1 || errore)) {
                    text = testo;
                }
                builder2.setSmallIcon(R.drawable.ic_cloud_done_white_24dp);

                Intent intent = new Intent();

                PendingIntent pe = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                builder2.setContentIntent(pe);
            } else {
                // inizia la notifica
                if (!giu)
                    builder2.setSmallIcon(R.drawable.ic_cloud_upload_white_24dp);
                else
                    builder2.setSmallIcon(R.drawable.ic_cloud_download_white_24dp);

                // A data backup or restore has no count, so its bar is indeterminate. Photos and
                // tracks show quanti and fatti.
                if (tipo == TIPO_DATI) {
                    text = testo;
                    builder2.setProgress(0, 0, true);
                } else if (tipo == TIPO_DOCS) {// documenti
                    builder2.setProgress(quanti, fatti, false);
                    builder2.setSubText(c.getString(R.string.photos));
                    text = testo;
                } else {// tracks
                    builder2.setProgress(quanti, fatti, false);
                    builder2.setSubText(c.getString(R.string.gps_tracks));
                    text = testo;
                }
            }

            // Every newly built notice gets the Drive glyph from the icon font as its large icon,
            // grey at 20 dp.
            IconicsDrawable backicon = new IconicsDrawable(MyApplication.getInstance().getAppContext(), CommunityMaterial.Icon.cmd_google_drive).color(Color.GRAY).sizeDp(20);
            builder2.setLargeIcon(backicon.toBitmap());
            builder2.setContentTitle(text);
            builder2.setAutoCancel(true);
            builder2.setTimeoutAfter(24*3600*1000); // cancella la notifica dopo 24 ore
            mNM.notify(id, builder2.build());
            return builder2;
        }

    }


    // riscarica i dati
    public void ricaricaTuttiDati(final int tipo) {
        // Downloads remote photos or tracks into the matching local folder, and any tipo other
        // than TIPO_DOCS is treated as tracks. The method resolves the main folder, then the
        // remote subfolder with the same name as the local one, and hands both paths to the
        // overload below.
        String solaDirectory;
        if(tipo==TIPO_DOCS) solaDirectory=NOME_DIR_FOTO;
        else solaDirectory=NOME_DIR_TRACKS;
        String nomeDirectory;
        Context c = DBAdapter.getInstance().getContext();
        nomeDirectory=c.getExternalFilesDir(null) + java.io.File.separator + solaDirectory + java.io.File.separator;


        final String directory=nomeDirectory;
        createFolderIfNotExist(DriveServiceHelper.NOME_DIR_PRINCIPALE, "root")
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                        idMyFuelLog2 =googleDriveFileHolder.getId();
                        createFolderIfNotExist(solaDirectory, googleDriveFileHolder.getId())
                                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                    @Override
                                    public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {
                                        ricaricaTuttiDati(directory, googleDriveFileHolder.getId(), tipo);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("Fallito "+e.getMessage());
                                    }
                                });
                    }
                });
    }

    /**
     * Counts the remote files in a first paged pass, then pages through them again. A file is
     * downloaded when its remote size is non-zero and differs from the local length, which is 0
     * when the file is missing. The downloads are queued on the same single-thread executor, so
     * they start only after this task has listed every page. Every file raises fatti, and when
     * fatti reaches daFare the final notice is shown and lavorando is cleared.
     */
    public Task<Void> ricaricaTuttiDati( final String localFilePath, final String recordPath, final int tipo) {
        final Situazione nuova = new Situazione();

        nuova.setLavorando(true);
        // The record is stored before the task starts and replaces any earlier record for this
        // kind. The callable reads it back from the array.
        situazioni[tipo] = nuova;
        System.out.println("Eccoci con ricarica");

        final Context context = DBAdapter.getInstance().getContext();
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final Situazione actual = situazioni[tipo];
                // copiati is not reset here, but the record is new on each call, so it starts at
                // 0.
                actual.setFatti(0);
                actual.setDaFare(0);
                actual.setErrati(0);
                // With builder null, the first progress notice of this sync is built fresh, and
                // later ones update it.
                builder=null;

                String pageToken = null;
                int cont=0;
                // conto quanti ne ho da fare


                do {
                    com.google.api.services.drive.model.FileList result = mDriveService.files().list()
                            .setQ("'" + recordPath + "' in parents" +  " and trashed=false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id)")
                            .setPageToken(pageToken)
                            .execute();
                    // Drive returns a nextPageToken while more pages remain, and null ends the
                    // loop. With no remote files daFare stays 0 and no per-file branch runs, so no
                    // notification is shown.
                    cont+=result.getFiles().size();
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                actual.setDaFare(cont);
                pageToken = null;
                // ora li scarico
                do {
                    com.google.api.services.drive.model.FileList result = mDriveService.files().list()
                            .setQ("'" + recordPath + "' in parents" +  " and trashed=false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken)
                            .execute();
                    System.out.println("Con tranche: " + cont + " tot "+cont);
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        System.out.printf("Found file: %s (%s) %d\n", file.getName(), file.getId(), file.getSize());
                        // verifica se la dimensione è uguale
                        java.io.File fileLocale=new java.io.File(localFilePath+java.io.File.separator+file.getName());
                        long doveVa=0;
                        if(fileLocale!=null && fileLocale.exists()) {
                            doveVa=fileLocale.length();
                        }
                        // Example: remote 5000 bytes with no local file gives 0, so it downloads.
                        // Remote 5000 against local 5000 is skipped. A file whose remote size is 0
                        // is never downloaded and only counted.
                        if(file.getSize()>0 && (file.getSize()!=doveVa)) {
                            final java.io.File filePath = new java.io.File(localFilePath + java.io.File.separator + file.getName());
                            // The current page is captured for the callbacks, which run later and
                            // report that page's file count as the bar's maximum.
                            final com.google.api.services.drive.model.FileList finalResult = result;
                            downloadFile(filePath, file.getId()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    actual.setFatti(actual.getFatti()+1);
                                    actual.setCopiati(actual.getCopiati()+1);
                                    if(actual.getFatti()>=actual.getDaFare()){
                                        actual.setLavorando(false);
                                        System.out.println("tttt 5");
                                        showNotification(null, true,tipo, true,false, context.getString(R.string.synchronized_and_copied,context.getString(android.R.string.ok),actual.getCopiati()),finalResult.getFiles().size(), actual.getFatti());
                                    }else {
                                        builder=showNotification(builder, false, tipo, true, false, context.getString(R.string.synchronizing_and_copied, actual.getDaFare(), actual.getCopiati()), finalResult.getFiles().size(), actual.getFatti());
                                    }
                                    System.out.println(quanteTracks+" Ok fatto download di " + file.getName());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    actual.setFatti(actual.getFatti()+1);
                                    if(actual.getFatti()>=actual.getDaFare()){
                                        actual.setLavorando(false);
                                        System.out.println("tttt 5");
                                        showNotification(null, true,tipo, true,true, context.getString(R.string.synchronized_and_copied,context.getString(android.R.string.ok),actual.getCopiati()),finalResult.getFiles().size(), actual.getFatti());
                                    }else{
                                        builder=showNotification(builder, false, tipo, true, true, context.getString(R.string.synchronizing_and_copied, actual.getDaFare(), actual.getCopiati()),finalResult.getFiles().size(), actual.getFatti());
                                    }
                                    System.out.println(quanteTracks+" NO Fatto errore di " + file.getName() + " " + e.getMessage());
                                }
                            });
                        }else{
                            // A skipped file is counted at once on the executor thread, while
                            // download callbacks are counted later as the downloads finish.
                            actual.setFatti(actual.getFatti()+1);
                            if(actual.getFatti()>=actual.getDaFare()){
                                actual.setLavorando(false);
                                System.out.println("tttt 5");
                                showNotification(null, true,tipo, true,true, context.getString(R.string.synchronized_and_copied,context.getString(android.R.string.ok),actual.getCopiati()),result.getFiles().size(), actual.getFatti());
                            }else{
                                builder = showNotification(builder, false,tipo, true, true, context.getString(R.string.synchronizing_and_copied,actual.getDaFare(),actual.getCopiati()), result.getFiles().size(), actual.getFatti());
                            }
                        }
                    }

                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                return null;
            }
        });
    }

    /*
    * Import delle tabelle, con cancellazione preventiva opzionale
    * */
    public class OkPerImport extends AsyncTask<java.io.File[], Void, Boolean> {
        /**
         * Imports the extracted save files off the main thread. It optionally wipes the tables,
         * then processes each file in turn, shows notifications before and after, and sends a
         * refresh broadcast at the end.
         */
        Activity mContext;
        /**
         * When true, all vehicles, their photos, references, maintenance records and expense types
         * are deleted before the import.
         */
        boolean cancellarePrima;

        public OkPerImport(Activity context, boolean resettare) {
            mContext = context;
            cancellarePrima = resettare;
        }

        @Override
        protected Boolean doInBackground(java.io.File[]... files) {
            // success ends up holding only the last file's result, since each call overwrites it.
            boolean success=true;
            SqlMezzo mioSqlMezzo=new SqlMezzo();
            SqlRif mioSqlRif=new SqlRif();
            SqlManutenzione mioSqlManutenzione=new SqlManutenzione();
            SqlTipoSpesa mioSqlSpesa=new SqlTipoSpesa();

            if(cancellarePrima) {
                // prepara la tabella cancellando tutti i mezzi
                mioSqlMezzo.deleteAllMezzi();
                // cancello le foto
                mioSqlMezzo.deleteAllFoto();
                // cancello i riferimenti
                mioSqlRif.deleteAllRif();
                // cancello tutta la manutenzione pregressa
                mioSqlManutenzione.deleteAllManutenzione();
                // cancello i tipi spesa
                mioSqlSpesa.deleteAllTipoSpesa();
            }
            // ogni file nella lista
            for (java.io.File file : files[0]) {
                // The first three letters of the name, such as MEZ or TIP, are passed to
                // registraDaFile as the prefix. A name shorter than three characters would make
                // substring throw.
                String prefisso = file.getName().substring(0, 3);

                // fa la transaction
                if (file.getName().length()>7) {
                    // A file whose name is longer than seven characters is imported inside one
                    // transaction, opened before registraDaFile and closed after it. Shorter names
                    // are imported without a transaction.
                    DBAdapter.getInstance().iniziaTransaction();
                }
                success = RegistraTabelleDaSave.registraDaFile(file, "I", prefisso);
                if (file.getName().length()>7) {
                    DBAdapter.getInstance().fineTransaction();
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // The start notice is an indeterminate download-style notice under the data id, and
            // onPostExecute later replaces it under the same id.
            super.onPreExecute();
            //mostra notifica
            showNotification(null, false, TIPO_DATI,true, false, DBAdapter.getInstance().getContext().getString(R.string.restore),0, 0);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // On success, TIPO_DATI with giu set shows the fixed restored text. On failure, errore
            // makes the network error text appear instead.
            if (success) {
                System.out.println("tttt 8");
                showNotification(null, true,TIPO_DATI,true,false, DBAdapter.getInstance().getContext().getString(R.string.restored),0, 0);
            } else {
                showNotification(null, true,TIPO_DATI,true,true, DBAdapter.getInstance().getContext().getString(R.string.network_error),0, 0);
            }
            // segnala che va rinfrescato il fragment di visualizzazione
            Intent i = new Intent();
            // The refresh broadcast is sent whether or not the import succeeded.
            i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
        }

    }
}
