/*
 * Runs the app's main screen: a navigation drawer whose entries swap fragments into one container,
 * a vehicle switcher in both the drawer header and a toolbar spinner, a banner ad, and the
 * purchase and rewarded-ad paths that remove that banner. onCreate loads preferences and builds
 * the drawer and header. On a worker thread it enqueues WorkManager jobs for maintenance notices,
 * currency rates, fuel prices and Drive uploads. Other screens steer it through local broadcasts,
 * whose TIPO extra the receiver maps to work posted on mainHandler. Notification and shortcut
 * intents reach gestisciIntent. Many methods read the shared state in veicoloAttivo, iMezzi and
 * the drawer.
 */
package com.dorvano.myfuellog2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorvano.myfuellog2.dropbox.GestisciDropbox;
import com.dorvano.myfuellog2.fuelcard.ListaFuelcardFragment;
import com.dorvano.myfuellog2.googleservices.GPSService;
import com.dorvano.myfuellog2.grafici.GraficiShowroom;
import com.dorvano.myfuellog2.grafici.GraficiShowroomCars;
import com.dorvano.myfuellog2.jobservices.NotificationWorker;
import com.dorvano.myfuellog2.jobservices.PrezziWorker;
import com.dorvano.myfuellog2.jobservices.SingleNotificationWorker;
import com.dorvano.myfuellog2.jobservices.UploadWorker;
import com.dorvano.myfuellog2.jobservices.ValuteWorker;
import com.dorvano.myfuellog2.photos.ActivityViewPhotos;
import com.dorvano.myfuellog2.preferenze.SettingsActivity;
import com.dorvano.myfuellog2.promemoria.ListaPromemoriaFragment;
import com.dorvano.myfuellog2.report.ReportSpese;
import com.dorvano.myfuellog2.report.RicercaFragment;
import com.dorvano.myfuellog2.rifornimenti.HomeFragment;
import com.dorvano.myfuellog2.rifornimenti.ListaDiarioFragment;
import com.dorvano.myfuellog2.rifornimenti.RifornimentiPagerFragment;
import com.dorvano.myfuellog2.rifornimenti.WidgetRifornimento;
import com.dorvano.myfuellog2.slides.DialogMaterialFragment;
import com.dorvano.myfuellog2.slides.MyIntro;
import com.dorvano.myfuellog2.spese.ListaSpeseFattureFragment;
import com.dorvano.myfuellog2.spese.SpesePagerFragment;
import com.dorvano.myfuellog2.statistiche.StatistichePager;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbFoto;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.dorvano.myfuellog2.timeline.ListaTimelineFragment;
import com.dorvano.myfuellog2.tipispesa.ListaTipiFragment;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.DriveServiceHelper;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.RipetizioneSpeseAsyncTask;
import com.dorvano.myfuellog2.util.SystemUtils;
import com.dorvano.myfuellog2.util.TrackUtils;
import com.dorvano.myfuellog2.veicoli.ListaParcheggiFragment;
import com.dorvano.myfuellog2.veicoli.ListaVeicoliFragment;
import com.dorvano.myfuellog2.viaggi.ListaViaggiFragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Implements PurchasesUpdatedListener so the BillingClient built in onCreate reports purchase
 * results to onPurchasesUpdated, while every page of the app is shown as a fragment inside this
 * one activity's frame_container.
 */
public class MainActivity extends BaseActivity implements PurchasesUpdatedListener {
    /**
     * Log tag used for the sign-in failure and the rewarded-ad log lines.
     */
    private static final String TAG = "MainActivity";
    /**
     * Drawer identifiers serve several roles. They are the item identifiers in the drawer, the
     * values saved as funzioneScelta, and the keys that scegliFunzione and rinfrescaFragment
     * switch on. Values 1–13 form the first group and 31–36 the group after the divider. They only
     * need to be unique among drawer items. Changing one also changes the "drawer_<id>" preference
     * key the click handler reads, and changing 1–5 changes which items the volume keys cycle
     * through.
     */
    private static final int DRAWER_HOME = 1;
    public static final int DRAWER_LIST = 2;
    public static final int DRAWER_SPESE = 3;
    private static final int DRAWER_NOTIFICHE = 4;
    private static final int DRAWER_VIAGGI = 5;
    public static final int DRAWER_TIPISPESA = 6;
    private static final int DRAWER_DIARIO = 7;
    private static final int DRAWER_GRAFICOSHOWROOM = 8;
    private static final int DRAWER_STATISTICHE = 9;
    private static final int DRAWER_VEDIFOTO = 10;
    private static final int DRAWER_REPORT = 11;
    private static final int DRAWER_SPESE_FATTURE = 12;
    private static final int DRAWER_TIMELINE = 13;
    private static final int DRAWER_GESTVEICOLI = 31;
    private static final int DRAWER_OPZIONI = 32;
    private static final int DRAWER_GRAFICOSHOWROOMCARS = 33;
    private static final int DRAWER_PARCHEGGI = 34;
    private static final int DRAWER_RICERCA = 35;
    private static final int DRAWER_FUELCARDS = 36;
    /**
     * Identifier of the sticky footer item added by mettiGopro. scegliFunzione routes it to
     * dialogGoPro instead of to a fragment.
     */
    private static final int GO_PRO = 20;
    /**
     * Each save tag is used both as a WorkManager tag and as the unique periodic-work name.
     * schedulaSave therefore tests with isWorkScheduled, cancels with cancelAllWorkByTag and
     * replaces with enqueueUniquePeriodicWork, all using the same string.
     */
    private static final String TAG_SAVE = "workmanager_save_myfl";
    private static final String TAG_SAVE_PHOTOS = "workmanager_save_photos_myfl";
    private static final String TAG_SAVE_TRACKS = "workmanager_save_tracks_myfl";
    /**
     * Request code reused for every runtime permission request in this class, whatever the
     * permission. onRequestPermissionsResult does not check it and rechecks location on every
     * result.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Set from the application context at the start of onCreate. Being static, it stays null until
     * the first MainActivity has been created.
     */
    public static String PACKAGE_NAME;
    /**
     * In-app product id that dialogGoPro queries as an INAPP SKU before launching the billing
     * flow.
     */
    static final String SKU_PREMIUM = "pro";
    /**
     * Request code for the Google sign-in intent. signIn passes the same literal value, 8705, and
     * onActivityResult matches the result against this constant.
     */
    protected static final int REQUEST_CODE_SIGN_IN=8705;
    /**
     * Time of the last volume-key drawer step. onKeyDown swallows further volume presses arriving
     * within 300 ms of it, so a held key does not race through the items.
     */
    private long quandoFatto=0;
    /**
     * Set once a startup dialog (changelog, weather prompt or price prompt) has been shown. After
     * that, onResume stops calling whatsNew for this instance.
     */
    boolean fattoVedereNuovo = false;
    private boolean inOrizzontale;
    // 1 = trasparente, 0 = nero semitrasparente, 2 = nero trasparente
    private int toolbarTrasparente;
    /**
     * Saved and restored with the instance state. onCreate still ends by making the toolbar
     * visible, so a restored value is only carried forward to the next save.
     */
    private boolean toolbarNascosto;
    /**
     * Last drawer function passed to scegliFunzione. It is saved in onSaveInstanceState so that
     * onCreate can reopen the same page after recreation.
     */
    private int funzioneScelta;
    private Drawable headerBack;
    /**
     * Set by mettiDaEsterno. While true, the next back press selects DRAWER_HOME instead of
     * opening the drawer, and any back press clears it.
     */
    private boolean tornaAHome;
    /**
     * Progress of a drawer long-press sequence. A long press on Trips toggles it between 0 and 1,
     * and a long press on the fuel list then moves it from 1 to 2. At 2, each long press toggles
     * the extra blank drawer row and its preference.
     */
    private int haRigaInPiu;

    /**
     * Created and connected in onCreate. dialogGoPro uses it to query the SKU and launch the
     * purchase flow, and handlePurchase uses it to acknowledge purchases.
     */
    private BillingClient billingClient;

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;
    private SkuDetails skuDetails;
    /**
     * tabId of the vehicle every page shows. switchVeicolo and mettiMezzi persist it under the
     * preference "veicoloAttivo". It is an empty string until a vehicle exists.
     */
    private String veicoloAttivo;
    /**
     * Earliest createdAt among all vehicles, computed in mettiMezzi; with no vehicles it is the
     * current time. onCreate passes it to ctrDati.
     */
    private long primoMezzo;
    /**
     * Time of the last back press that showed the press-again toast. It opens the 1500 ms window
     * in which a second press exits.
     */
    private long quandoRichiestoChiusura;
    /**
     * Vehicle list loaded by mettiMezzi. Its order defines both the spinner positions and the
     * profile selection index. sistemaBadge, switchVeicolo, mettiIprofili and
     * mettiPagerStatistiche all read it.
     */
    private ArrayList<DbMezzo> iMezzi;
    /**
     * Index in iMezzi of the active vehicle, passed to headerResult.setActiveProfile.
     */
    private long profiloAttuale;
    /**
     * Result of ctrSePro, or of ctrDati when ctrSePro gives 0 or less. A value above 0 hides the
     * banner. Exactly 0 makes onPause and onResume pause and resume it. The field starts at 2
     * until onCreate assigns it.
     */
    private int isPro = 2;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;
    private String nomeVeicolo;
    /**
     * True between onStart and onStop. openDialogFragment shows dialogs only while it is true.
     */
    private boolean running=false;
    private TextView noDataView;
    private AdView mAdView;
    private AdRequest adRequest;
    /**
     * Whether the last full schedulePrezzi run left the daily price job enabled. onResume compares
     * it with the usa_prezzi preference and reschedules when the two differ.
     */
    private boolean schedulaPrezzi;
    /**
     * Hour used by the last price schedule. onResume reschedules when pref_hour_update_price now
     * parses to a different hour.
     */
    private int oraSchedulataPrezzi;

    /**
     * Exposes the drawer built in onCreate to fragments. It is null until onCreate has built it.
     */
    public Drawer getResult() {
        return result;
    }

    private AccountHeader headerResult = null;
    private Drawer result = null;
    private DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private Toolbar toolbar;
    private ProgressDialog mProgressDialog;
    private RewardedAd rewardedAd;

    /**
     * Static, so a toast shown by any instance can be cancelled by the next one before it shows.
     */
    private static Toast address;
    /**
     * Current navigation-bar colour. coloraNavBar updates it, onSaveInstanceState saves it, and
     * onCreate reapplies it after recreation.
     */
    private int coloreNavBar;
    /**
     * Main-looper handler. Receiver branches, badge counting and delayed drawer selections post
     * their UI work here.
     */
    private Handler mainHandler;
    /**
     * spinAuto is the toolbar vehicle selector. The other three spinners live inside whatsNew's
     * dialogs, and their callbacks use the selected position as an index into the matching value
     * array.
     */
    private Spinner spinAuto,tempUnit,weatSource,nationPrice;
    private SharedPreferences variePreferenze;
    private MaterialDialog dialogGoPro;

    /**
     * Listens on the local action "com.dorvano.myfuellog2.broadcast.LOCALE", registered in
     * onCreate and unregistered in onDestroy, and dispatches on the TIPO extra.
     * LocalBroadcastManager delivers on the main thread, so posting to mainHandler defers the work
     * to a later main-loop message. A null or unknown TIPO does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String cheAzione = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            System.out.println("Ricevuto broadcast mainActivity "+cheAzione);
            if (cheAzione != null) {

                // METTI_HOME swaps in HomeFragment when another page is shown, then asks the page
                // currently in the container to reload its data.
                if (cheAzione.equals("METTI_HOME"))  {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mettiHome();
                            rinfrescaFragment(DRAWER_HOME);
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;
                }
                // NEW_MEZZO reloads vehicles and header profiles, then refreshes the current page.
                // DRAWER_HOME is non-zero, so a vehicle-management page that is shown is refreshed
                // too.
                if (cheAzione.equals("NEW_MEZZO"))  {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mettiMezzi();
                            rinfrescaFragment(DRAWER_HOME);
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;
                }
                // RINFRESCA reloads only the current page's data. The vehicle list, header and
                // drawer are left as they are.
                if (cheAzione.equals("RINFRESCA"))  {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            rinfrescaFragment(DRAWER_HOME);
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;
                }
                // RINFRESCA_PAGER rebuilds the pager inside HomeFragment. Any other page ignores
                // it.
                if (cheAzione.equals("RINFRESCA_PAGER"))  {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                           rinfrescaHomePager();
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;
                }
                // ESEGUI_SAVE refreshes the page at once and starts the automatic save 5000 ms
                // later, on the main thread.
                if (cheAzione.equals("ESEGUI_SAVE"))  {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            rinfrescaFragment(DRAWER_HOME);
                        }
                    };
                    mainHandler.post(myRunnable);
                    Runnable myRunnableSave = new Runnable() {
                        @Override
                        public void run() {
                            // The two flags record which remote saves were started and are passed
                            // to salvaInLocaleAutom, which performs the local save in every case.
                            boolean isDrive=false;
                            boolean isDropbox=false;
                            // With dropbox_save_auto on, GestisciDropbox is prepared before the
                            // local save is made.
                            if (variePreferenze.getBoolean("dropbox_save_auto",false)) {
                                GestisciDropbox dm = GestisciDropbox.getInstance(MainActivity.this);
                                dm.inizializzaPrimaDiSave(MainActivity.this);
                                isDropbox=true;
                            }
                            // With drive_save_auto on, the vehicles returned by getAllMezzi(false,
                            // true) are handed to salvaInDrive under the name "share".
                            if (variePreferenze.getBoolean("drive_save_auto",false)) {
                                ArrayList<DbMezzo> mezzi=new ArrayList<>();
                                mezzi.addAll(new SqlMezzo().getAllMezzi(false, true));
                                DBAdapter.getInstance().salvaInDrive("share",mezzi,false);
                                isDrive=true;
                            }
                            DBAdapter.getInstance().salvaInLocaleAutom("save_autom" , null, isDrive, isDropbox);
                        }
                    };
                    mainHandler.postDelayed(myRunnableSave,5000);
                    return;
                }
                // CHIUDI_DRAWER closes the drawer only when it is open; chiudiDrawer also
                // tolerates a drawer not yet built.
                if (cheAzione.equals("CHIUDI_DRAWER")) {
                    Runnable chiudiDrawer = new Runnable() {
                        @Override
                        public void run() {
                            chiudiDrawer();
                        }
                    };
                    mainHandler.post(chiudiDrawer);
                    return;

                }
                    // RINFRESCA_MEZZI does the same as NEW_MEZZO: it reloads the vehicles, then
                    // refreshes the page, including a shown vehicle list.
                    if (cheAzione.equals("RINFRESCA_MEZZI")) {
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                mettiMezzi();
                                rinfrescaFragment(DRAWER_HOME);
                            }
                        };
                        mainHandler.post(myRunnable);
                        return;
                    }
                // RINFRESCA_MEZZI_1 passes 0 to rinfrescaFragment. That skips only the
                // ListaVeicoliFragment case; every other page still refreshes.
                if (cheAzione.equals("RINFRESCA_MEZZI_1")) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mettiMezzi();
                            rinfrescaFragment(0);
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;
                }
                // RINFRESCA_MEZZI_2 reloads vehicles and header profiles without touching the
                // current page.
                if (cheAzione.equals("RINFRESCA_MEZZI_2")) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mettiMezzi();
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;

                }
                // REMO_PUBB hides the banner. It is sent here after a purchase, an already-owned
                // result or a finished rewarded ad.
                if (cheAzione.equals("REMO_PUBB")) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mAdView.setVisibility(View.GONE);
                        }
                    };
                    mainHandler.post(myRunnable);
                    return;

                }
                // RINFRESCA_PROMEMORIA recounts due reminders on a background thread. BadgeTask
                // posts the drawer redraw back to the main thread itself.
                if (cheAzione.equals("RINFRESCA_PROMEMORIA")) {
                    new BadgeTask().start();
                    return;

                }

                // COLORE_NAVBAR reads the "colore" extra and applies it on the next loop turn. A
                // missing extra gives 0, which is fully transparent.
                if (cheAzione.equals("COLORE_NAVBAR")) {

                    int cheColore = intent.getIntExtra("colore", 0);
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            coloraNavBar(cheColore);
                        }
                    };
                    mainHandler.post(myRunnable);

                    return;
                }
                // CAMBIA_JOBSCHEDULER replaces the daily maintenance-notice job so it starts at
                // the newly chosen hour. The call runs directly on the receiving thread;
                // enqueueing does not wait for the work to run.
                if (cheAzione.equals("CAMBIA_JOBSCHEDULER")) {
                    scheduleJob();
                    return;

                }
                // Forced, so schedulaSave skips the blocking already-scheduled check and rebuilds
                // the upload jobs from the current preferences.
                if (cheAzione.equals("CAMBIA_JOBSCHEDULER_SAVE")) {
                    schedulaSave(true);
                    return;

                }
                // subito=true enqueues an immediate one-time price download as well as replacing
                // the daily job.
                if (cheAzione.equals("CARICA_PREZZI")) {
                    schedulePrezzi(true);
                    return;

                }

                // CAMBIA_LINGUA restarts the whole app only when pref_language differs from the
                // language of the loaded resources. Unlike the branches above it does not return,
                // but none of the later TIPO checks can also match.
                if (cheAzione.equals("CAMBIA_LINGUA")) {
                    System.out.println("OkOkOkOk sss '"+variePreferenze.getString("pref_language","")+"' '"+getString(R.string.original_language)+"'");
                    if (!variePreferenze.getString("pref_language", "").equals(getString(R.string.original_language))) {
                        triggerRebirth(MainActivity.this);
                    }
                }
                // CAMBIA_TEMA finishes this screen and relaunches it with the same intent, so
                // onCreate runs again and applies the new theme.
                if (cheAzione.equals("CAMBIA_TEMA")) {
                    finish();
                    startActivity(getIntent());

                }
                // SCADENZA_PARCHEGGIO forwards the vehicle id and two int extras. A missing
                // traQuanto defaults to 0, which schedules the parking notice with no delay.
                if (cheAzione.equals("SCADENZA_PARCHEGGIO")) {
                    final int traQuanto = intent.getIntExtra("traQuanto",0);
                    final int traQuanto1 = intent.getIntExtra("traQuanto1",0);
                    final String cheMezzo = intent.getStringExtra("cheMezzo");
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            scheduleScadenzaParcheggio(cheMezzo,traQuanto, traQuanto1);
                        }
                    };
                    mainHandler.post(myRunnable);

                    return;
                }
                // FAI_TOAST shows a long toast for a non-empty message. A null or empty message is
                // dropped.
                if (cheAzione.equals("FAI_TOAST")) {
                    final String messaggio = intent.getStringExtra("toast");
                    if (messaggio!=null&&!messaggio.equals("")) {
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, messaggio, Toast.LENGTH_LONG).show();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                // RICONNETTITI_A_DRIVE only shows a reconnect message. The Drive preferences and
                // sign-in state stay as they are.
                if (cheAzione.equals("RICONNETTITI_A_DRIVE")) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Please reconnect to Google-Drive", Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.post(myRunnable);
                }


                }

            }
        };

   /**
    * Cancels the toast that is still showing before showing the new one, so rapid volume-key steps
    * replace each other instead of queueing. durata goes straight to makeText, where 0 equals
    * LENGTH_SHORT.
    */
   private void faiToast(String messaggio,int durata) {
        if (address != null) {
            address.cancel();
        }
        address = Toast.makeText(this, messaggio, durata);
        address.show();
        return;

    }
    /**
     * Keeps the daily fuel-price job "aggiorna_prezzi" in line with the preferences. It does
     * nothing unless pref_nation_prices is it, fr or es. It cancels the job in manual mode when
     * not forced, or when usa_prezzi is off. Otherwise it replaces the periodic job so it first
     * runs at the preferred hour. subito additionally enqueues an immediate one-time download
     * under its own unique name.
     */
    private void schedulePrezzi(boolean subito) {
        // Nations without a price source return here, leaving schedulaPrezzi and any existing job
        // unchanged.
        if ((variePreferenze.getString("pref_nation_prices", "").equals("it")) ||
                (variePreferenze.getString("pref_nation_prices", "").equals("fr")) ||
                (variePreferenze.getString("pref_nation_prices", "").equals("es"))) {
        } else {
            // non schedulare
            return;
        }
        System.out.println("xexe vedo se schedulare "+subito);
        // Manual mode cancels the periodic job. A forced call (subito) falls through and schedules
        // anyway.
        if (!subito&&variePreferenze.getBoolean("update_prices_manual", false)) {
            WorkManager.getInstance(this).cancelUniqueWork("aggiorna_prezzi");
        } else {

            // Turning prices off clears the stored hour. A later enable then finds no hour key and
            // forces an immediate download.
            if (!variePreferenze.getBoolean("usa_prezzi", false)) {
                // Qui non schedulo niente
                variePreferenze.edit().remove("ora_schedule_prezzi").apply();
                schedulaPrezzi = false;
                WorkManager.getInstance(this).cancelUniqueWork("aggiorna_prezzi");

            } else {
                schedulaPrezzi = true;
                int oraSchedulazione = 0;
                // The hour comes from ora_schedule_prezzi, else from ora_schedula_prezzi. When
                // neither key exists, the first run is forced to be immediate and the hour stays 0
                // unless pref_hour_update_price overrides it.
                if (variePreferenze.contains("ora_schedule_prezzi")) {
                    oraSchedulazione = variePreferenze.getInt("ora_schedule_prezzi", 9);
                    System.out.println("Schedula alle ore " + oraSchedulazione);
                } else if (variePreferenze.contains("ora_schedula_prezzi")) {
                    oraSchedulazione = variePreferenze.getInt("ora_schedula_prezzi", 9);
                    System.out.println("Schedula new alle ore " + oraSchedulazione);
                } else {
                    subito = true;
                    System.out.println("Schedula subito");
                }

                // pref_hour_update_price overrides the stored hour. An unparsable value keeps the
                // hour found above.
                String cheOra = variePreferenze.getString("pref_hour_update_price", "" + oraSchedulazione);
                int cheOraInt = oraSchedulazione;
                try {
                    cheOraInt = Integer.parseInt(cheOra);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                System.out.println("Schedula corretto alle ore " + cheOraInt);
                oraSchedulataPrezzi = cheOraInt;
                // Delay to the next HH:00:00. If that time is still ahead today, the delay is
                // simply the difference. Otherwise it is one day (86,400,000 ms) minus the time
                // already past. Example: at 14:30 with hour 9, 09:00 is 5.5 h back, so 86,400,000
                // − 19,800,000 = 66,600,000 ms, i.e. 66,600 s until tomorrow 09:00.
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                long adesso = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, cheOraInt);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                long primaSchedulazione = cal.getTimeInMillis();
                if (primaSchedulazione <= adesso) {
                    primaSchedulazione = 86400000 - (adesso - primaSchedulazione);
                } else {
                    primaSchedulazione = primaSchedulazione - adesso;
                }
                long seconds = Math.round(primaSchedulazione / 1000);
                if (subito) {
                    System.out.println("Forzata schedulazione ora");
                }

                // The network must not be roaming. update_prices_wifi narrows this to unmetered,
                // and update_prices_charging also requires charging. These constraints go only to
                // the periodic job; the immediate request is built without them.
                Constraints.Builder builder = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_ROAMING);
                if (variePreferenze.getBoolean("update_prices_wifi", false)) {
                    builder.setRequiredNetworkType(NetworkType.UNMETERED);
                }
                if (variePreferenze.getBoolean("update_prices_charging", false)) {
                    builder.setRequiresCharging(true);
                }
                Constraints constraints = builder.build();
                // REPLACE under "aggiorna_prezzi_subito" keeps at most one pending immediate
                // download. Failures retry with exponential backoff starting at 30 s. Its "tag"
                // input differs from the periodic job's.
                if (subito) {

                    System.out.println("Schedula istantaneo");
                    Data myData = new Data.Builder()
                            .putString("tag", "aggiorna_prezzi_subito")
                            .build();
                    OneTimeWorkRequest workRequest1 =
                            new OneTimeWorkRequest.Builder(PrezziWorker.class)
                                    .setInputData(myData)
                                    .setBackoffCriteria(
                                            BackoffPolicy.EXPONENTIAL,
                                            30000, // 30s
                                            TimeUnit.MILLISECONDS)
                                    .build();
                    WorkManager.getInstance(this).enqueueUniqueWork("aggiorna_prezzi_subito", ExistingWorkPolicy.REPLACE, workRequest1);
                }
                Data myData = new Data.Builder()
                        .putString("tag", "aggiorna_prezzi")
                        .build();


                // Daily PrezziWorker job delayed by the seconds computed above. REPLACE restarts
                // it with the new delay and constraints on every call, instead of keeping an older
                // schedule.
                PeriodicWorkRequest workRequest =
                        new PeriodicWorkRequest.Builder(PrezziWorker.class, 1, TimeUnit.DAYS)
                                .setInputData(myData)
                                .setConstraints(constraints)
                                .setInitialDelay(seconds, TimeUnit.SECONDS)
                                .build();

                // Enqueue the job.
                WorkManager.getInstance(this).enqueueUniquePeriodicWork("aggiorna_prezzi", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
            }
        }
        return;
    }

    /**
     * Returns true when any work with the tag is RUNNING, ENQUEUED or BLOCKED. statuses.get()
     * blocks until WorkManager answers. The only caller reaching it here is the startup worker
     * thread, because the receiver's call is forced and skips it. An interrupted wait or a failed
     * lookup counts as not scheduled.
     */
    private boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance(this);
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        try {
            boolean running = false;
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // The non-short-circuit OR folds every state into one flag, so a single live
                // request is enough to return true.
                running = running | (state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED)
                        | state == WorkInfo.State.BLOCKED;
            }
            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Sets up to three daily UploadWorker jobs, for data, photos and tracks, each with its own tag
     * and unique name, first running near pref_auto_save_drive_hours. Unless forced, it returns
     * when the data job already exists, so startup does not push back a pending run. Kinds
     * switched off are cancelled. All three are cancelled when timed saving is off or no kind is
     * selected.
     */
    private void schedulaSave(boolean isForced) {
        if (!isForced&&isWorkScheduled(TAG_SAVE)) {
            return;
        }
        // Scheduling needs pref_auto_save_drive_time plus at least one of photos, data or tracks.
        if ((variePreferenze.getBoolean("pref_auto_save_drive_time", false)) &&
        (variePreferenze.getBoolean("pref_auto_save_drive_photos", false)
                ||(variePreferenze.getBoolean("pref_auto_save_drive_datas", false))
        ||(variePreferenze.getBoolean("pref_auto_save_drive_tracks", false)))) {

        } else {
            // non schedulare
            WorkManager.getInstance(this).cancelAllWorkByTag(TAG_SAVE);
            // The photo and track jobs are cancelled together with the data job when the condition
            // above fails.
            WorkManager.getInstance(this).cancelAllWorkByTag(TAG_SAVE_PHOTOS);
            WorkManager.getInstance(this).cancelAllWorkByTag(TAG_SAVE_TRACKS);
            return;
        }
        // Each kind that is off is cancelled on its own before the kinds that are on are
        // re-enqueued.
        if (!variePreferenze.getBoolean("pref_auto_save_drive_datas", false)) {
            WorkManager.getInstance(this).cancelAllWorkByTag(TAG_SAVE);
        }
        if (!variePreferenze.getBoolean("pref_auto_save_drive_photos", false)) {
            WorkManager.getInstance(this).cancelAllWorkByTag(TAG_SAVE_PHOTOS);
        }
        if (!variePreferenze.getBoolean("pref_auto_save_drive_tracks", false)) {
            WorkManager.getInstance(this).cancelAllWorkByTag(TAG_SAVE_TRACKS);
        }
        // Delay in minutes to the next pref_auto_save_drive_hours o'clock, default 1. It targets
        // today when the current hour is earlier, otherwise tomorrow. Example: at 14:30 with hour
        // 1, tomorrow 01:00 is 630 minutes ahead. Despite its name, seconds holds minutes here,
        // because setInitialDelay reads it with TimeUnit.MINUTES.
        int oraSchedulazione = variePreferenze.getInt("pref_auto_save_drive_hours", 1);
        long primaSchedulazione = 0;
        long seconds = primaSchedulazione;
        Constraints.Builder builder = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_ROAMING);
        Constraints constraints = builder.build();
        if (DateTime.now().getHourOfDay() < oraSchedulazione) {
            primaSchedulazione = (new Duration(DateTime.now(), DateTime.now().withTimeAtStartOfDay().plusHours(oraSchedulazione))).getStandardMinutes();
            seconds = primaSchedulazione;
        } else {
            primaSchedulazione = (new Duration(DateTime.now(), DateTime.now().withTimeAtStartOfDay().plusDays(1).plusHours(oraSchedulazione))).getStandardMinutes();
            seconds = primaSchedulazione;
        }

        TimeUnit timeUnit = TimeUnit.HOURS;

        // The +2 and +10 minute offsets stagger the jobs. With 630 above, data starts at 630,
        // photos at 632 and tracks at 642. With data off, photos start at 630 and tracks at 640.
        if (variePreferenze.getBoolean("pref_auto_save_drive_datas", false)) {
            Data.Builder builderData = new Data.Builder();
            builderData.putBoolean("salva_dati", variePreferenze.getBoolean("pref_auto_save_drive_datas", false));
            // Each kind is a 24-hour periodic UploadWorker whose input holds only its own boolean:
            // salva_dati, salva_foto or salva_tracks.
            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(UploadWorker.class, 24, timeUnit)
                            .addTag(TAG_SAVE)
                            .setConstraints(constraints)
                            .setInputData(builderData.build())
                            .setInitialDelay(seconds, TimeUnit.MINUTES)
                            .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(TAG_SAVE, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
            seconds = seconds + 2;
        }
        if (variePreferenze.getBoolean("pref_auto_save_drive_photos", false)) {
            Data.Builder builderPhotos = new Data.Builder();
            builderPhotos.putBoolean("salva_foto", variePreferenze.getBoolean("pref_auto_save_drive_photos", false));
            PeriodicWorkRequest workRequestPhotos =
                    new PeriodicWorkRequest.Builder(UploadWorker.class, 24, timeUnit)
                            .addTag(TAG_SAVE_PHOTOS)
                            .setConstraints(constraints)
                            .setInputData(builderPhotos.build())
                            .setInitialDelay(seconds, TimeUnit.MINUTES)
                            .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(TAG_SAVE_PHOTOS, ExistingPeriodicWorkPolicy.REPLACE, workRequestPhotos);
            seconds += 10;
        }
        if (variePreferenze.getBoolean("pref_auto_save_drive_tracks", false)) {
            Data.Builder myData = new Data.Builder();
            myData.putBoolean("salva_tracks", variePreferenze.getBoolean("pref_auto_save_drive_tracks", false));
            PeriodicWorkRequest workRequestTracks =
                    new PeriodicWorkRequest.Builder(UploadWorker.class, 24, timeUnit)
                            .addTag(TAG_SAVE_TRACKS)
                            .setConstraints(constraints)
                            .setInputData(myData.build())
                            .setInitialDelay(seconds, TimeUnit.MINUTES)
                            .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(TAG_SAVE_TRACKS, ExistingPeriodicWorkPolicy.REPLACE, workRequestTracks);
        }
    }

    /**
     * Keeps the daily currency-rate job "aggiorna_valute" at 01:00 while useCurrency is "y".
     * download_valute_attivo records that the job was enabled at some point. Users who never
     * enabled it return at once. Users who did have the job cancelled once useCurrency changes.
     * The flag is never cleared here, so that cancel repeats on every call.
     */
    private void scheduleValute() {
        // è autom o manuale?
        if (variePreferenze.getString("useCurrency","").equals("y")) {
            // Marks the job as ever enabled before the checks below read the flag.
            variePreferenze.edit().putBoolean("download_valute_attivo",true).apply();
        }
        if (!variePreferenze.getString("useCurrency","").equals("y")&&!variePreferenze.getBoolean("download_valute_attivo",false)) {
            return;
        }
        if (!variePreferenze.getString("useCurrency","").equals("y")) {
            Operation op=WorkManager.getInstance(this).cancelUniqueWork("aggiorna_valute");
            System.out.println("Test cancellazione "+op.getResult());

        } else {
            // Set the alarm to start at 1:00 a.m.
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Same next-occurrence arithmetic as schedulePrezzi, with a fixed hour of 1. Example:
            // at 23:00, 01:00 today is 22 h back, giving 86,400,000 − 79,200,000 = 7,200,000 ms,
            // or 7,200 s.
            long adesso = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long primaSchedulazione = cal.getTimeInMillis();
            if (primaSchedulazione <= adesso) {
                primaSchedulazione = 86400000 - (adesso - primaSchedulazione);
            } else {
                primaSchedulazione = primaSchedulazione - adesso;
            }

            long seconds = Math.round(primaSchedulazione / 1000);
            System.out.println("Per arrivare alle 1 mancano " + seconds + " secondi");

            Constraints.Builder builder = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_ROAMING);
            Constraints constraints = builder.build();

            // Daily ValuteWorker that only requires a non-roaming network. REPLACE resets its
            // timing on every call.
            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(ValuteWorker.class, 1, TimeUnit.DAYS)
                            .setConstraints(constraints)
                            .setInitialDelay(seconds, TimeUnit.SECONDS)
                            .build();

            // Enqueue the job.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("aggiorna_valute", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
            variePreferenze.edit().putBoolean("download_valute_attivo",true).apply();

        }
        return;

    }

    /**
     * Enqueues one SingleNotificationWorker run under the unique name tag, replacing any pending
     * run with that name, so each reminder keeps a single pending notice. The delay is
     * tempoProssimoMancante converted from ms to whole seconds. For the tag
     * "schedula_save_myfuellog2" the passed delay is ignored and recomputed below.
     */
    private void scheduleNotifica(String cheId, long tempoProssimoMancante, String tag) {
        int delaySeconds = Math.round(tempoProssimoMancante / 1000);

        // Save reminder: due 5 days (432,000,000 ms) after quando_save_cloud. Example: with the
        // last save 2 days ago, 432,000,000 − 172,800,000 = 259,200,000 ms, so 259,200 s. With no
        // recorded save, or more than 5 days already gone, the delay stays 0 and the reminder runs
        // at once.
        if (tag.equals("schedula_save_myfuellog2")) {
            delaySeconds = 0;
            long quando = variePreferenze.getLong("quando_save_cloud",0);
            if (quando != 0 ) {
                long laDiff = (5 * 24 * 3600 * 1000)-(System.currentTimeMillis()-variePreferenze.getLong("quando_save_cloud",0));
                int secondiRight = (int) Math.round(laDiff/1000.0);
                System.out.println("ssarebbe secondi "+laDiff+",432000 = "+secondiRight);
                if (secondiRight>=0) {
                    delaySeconds = secondiRight;
                 }
            }

        }
        Data myData = new Data.Builder()
                .putString("tag", tag)
                .putString("cheId", cheId)
                .build();
        // Failed runs retry with exponential backoff starting at 30 s. The input carries the tag
        // and the record id.
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(SingleNotificationWorker.class)
                .setInputData(myData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                30000, // 30s
                                TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance(this).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Schedules or cancels the parking-expiry notice for vehicle cheId under the unique name
     * "notifica_park_"+cheId, the same name gestisciIntent cancels for an expired park.
     * tempoMancante is the delay in seconds, and negative values cancel instead. -2 only removes
     * the pending work. Any other negative value also dismisses the shown notification, whose id
     * is getNumberFromId(cheId, 658)+1.
     */
    private void scheduleScadenzaParcheggio(String cheId, long tempoMancante, long quando) {
        int idNot= TabAdapter.getNumberFromId(cheId,658)+1;
        if (tempoMancante<0) {
            WorkManager.getInstance(this).cancelUniqueWork("notifica_park_"+cheId);
            if (tempoMancante!=-2) {
                System.out.println("Notifica ok cancella "+idNot);
                ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(idNot);
            }
            return;
        }
        int delaySeconds = (int) tempoMancante;
        if (delaySeconds<0) {
            delaySeconds = 0;
        }
        System.out.println("Schedula parcheggio tra "+delaySeconds+" secondi");
        Data myData = new Data.Builder()
                .putString("tag", "notifica_park_"+cheId)
                .putString("cheId", cheId)
                .putInt("numNotifica", idNot)
                .build();

        // Periodic every 900,000 ms, which is 15 minutes and the shortest period WorkManager
        // allows. After the first delay the notice therefore repeats until cancelled. numNotifica
        // passes along the same notification id used for cancelling above.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(SingleNotificationWorker.class, 900000, TimeUnit.MILLISECONDS)
                .setInputData(myData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(("notifica_park_"+cheId), ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Replaces the daily NotificationWorker job "notifica_manutenzione" so its first run falls at
     * the hour in noti_no_hour_preferred. That hour defaults to 8 and also falls back to 8 when
     * unparsable; after the first run the job repeats daily. The delay is computed as in
     * schedulePrezzi: at 07:15 with hour 8 it is 45 min, or 2,700 s.
     */
    private void scheduleJob() {
        int oraSchedulazione = 8;
        String cheOra = variePreferenze.getString("noti_no_hour_preferred", "8");
        try {
            oraSchedulazione = Integer.parseInt(cheOra);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        long adesso = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, oraSchedulazione);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long primaSchedulazione = cal.getTimeInMillis();
        if (primaSchedulazione <= adesso) {
            primaSchedulazione = 86400000 - (adesso - primaSchedulazione);
        } else {
            primaSchedulazione = primaSchedulazione - adesso;
        }

        long seconds = Math.round(primaSchedulazione / 1000);
        System.out.println("Per arrivare alle " + oraSchedulazione + " mancano " + seconds + " secondi");

        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(NotificationWorker.class, 1, TimeUnit.DAYS)
                        .setInitialDelay(seconds, TimeUnit.SECONDS)
                        .build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("notifica_manutenzione", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Publishes three launcher shortcuts (fuel, expense, trip), each opening WidgetRifornimento
     * with TIPO RIF, MAN or VIA. setDynamicShortcuts replaces the previous set, so calling it on
     * every start does not duplicate them. "> N" means API 25 and up, where ShortcutManager
     * exists. It reads the context field, so it must run after onCreate assigns it.
     */
    private void addDynamicShortcuts() {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
            System.out.println("Add dynamic shortcuts");
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);


            Intent intent = new Intent(context, WidgetRifornimento.class);
            intent.putExtra("TIPO", "RIF");
            // The flags start WidgetRifornimento in a new task, clear activities above it and keep
            // that task out of recents. The action is set because a shortcut intent must carry
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setAction(Intent.ACTION_MAIN);



            Intent intent3 = new Intent(context, WidgetRifornimento.class);
            intent3.putExtra("TIPO", "MAN");
            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent3.setAction(Intent.ACTION_MAIN);

            Intent intent7 = new Intent(context, WidgetRifornimento.class);
            intent7.putExtra("TIPO", "VIA");
            intent7.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent7.setAction(Intent.ACTION_MAIN);

            shortcutManager.setDynamicShortcuts(Arrays.asList(
                    new ShortcutInfo.Builder(this, "id1")
                            .setShortLabel(context.getString(R.string.Carburante))
                            .setLongLabel(context.getString(R.string.Carburante))
                            .setIcon(Icon.createWithResource(context, R.drawable.gas_station))
                            .setIntent(intent)
                            .build(),
                    new ShortcutInfo.Builder(this, "id2")
                            .setShortLabel(context.getString(R.string.expense))
                            .setLongLabel(context.getString(R.string.expense))
                            .setIcon(Icon.createWithResource(context, R.drawable.maintenance))
                            .setIntent(intent3)
                            .build(),
                    new ShortcutInfo.Builder(this, "id3")
                            .setShortLabel(context.getString(R.string.Viaggio))
                            .setLongLabel(context.getString(R.string.Viaggio))
                            .setIcon(Icon.createWithResource(context, R.drawable.flag_filled))
                            .setIntent(intent7)
                            .build())
            );
        }
    }

    /**
     * Counts the active vehicle's reminders that are due soon and shows that number on the
     * Reminders drawer badge. When none are due it clears the badge and dismisses that vehicle's
     * reminder notification. A non-null daNotifica only clears the badge, and fromMainHandler
     * returns before any query. It runs on BadgeTask's background thread; the adapter refresh is
     * posted to mainHandler.
     */
    private void sistemaBadge(String daNotifica, boolean fromMainHandler) {
        System.out.println("Sistema badge "+daNotifica+" e "+fromMainHandler);
        PrimaryDrawerItem item2;
        try {
            // Before the drawer exists, this lookup throws and the method returns without changing
            // anything.
            item2 = (PrimaryDrawerItem) result.getDrawerItem(DRAWER_NOTIFICHE);
        } catch (Exception e) {
            return;
        }
        if (daNotifica!=null) {
            item2.getBadge().setText(null);
            return;
        }

        SqlManutenzione sqManu = new SqlManutenzione();
        if (fromMainHandler) {
            return;
        }
        ArrayList<DbManutenzione> arrRig = sqManu.getAllPromemoria(veicoloAttivo);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Notification id for this vehicle's reminder notice. It uses the same helper as parking,
        // with seed 657 where parking uses 658.
        int idNumber = TabAdapter.getNumberFromId(veicoloAttivo, 657);


        // Lead thresholds come from preferences. Days default to 7 and reset to 7 when unparsable.
        // Distance defaults to 1000 and is kept at 1000 when unparsable.
        String giorni = variePreferenze.getString("noti_no_days_advance", "7");
        int chilometri = 1000;
        try {
            chilometri = Integer.parseInt(variePreferenze.getString("noti_distance_advance", "1000"));
        } catch (NumberFormatException e) {
            // empty
        }
        // The active vehicle must be in iMezzi. If it is not, nothing is counted and the badge
        // stays as it was.
        DbMezzo motoCorrente = null; // Mi serve per controllare il preallarme
        for (DbMezzo rec : iMezzi) {
            if (rec.getTabId().equals(veicoloAttivo)) {
                motoCorrente = rec;
            }
        }
        if (motoCorrente == null) {
            return;
        }
        // Vehicles with distance unit 2 get a zero lead, so a reminder counts by reading only once
        // the next value is reached.
        if (motoCorrente.getUnitaDistanza()==2) {
            chilometri = 0;
        }
        int totNotNo = 0;
        try {
            giorni = "" + Integer.parseInt(giorni);
        } catch (NumberFormatException e) {
            giorni = "7";
        }
        // A reminder counts when its next date is fewer than giorni days away, or when its
        // positive next reading is within chilometri of its own vehicle's current reading.
        // Example: odometer 50,000 and lead 1000; a reminder at 50,800 counts, while one at 51,200
        // counts only by date.
        for (DbManutenzione rec : arrRig) {
            calendar.setTimeInMillis(rec.getProssimoData());
            for (DbMezzo moto3 : iMezzi) {
                if (moto3.getTabId().equals(rec.getMezzoId())) {
                    motoCorrente = moto3;
                }
            }
            if (SqlManutenzione.getGiorniDiff(new Date(), calendar.getTime()) < Integer.parseInt(giorni)
                    || (motoCorrente != null && rec.getProssimoKM() > 0 && rec.getProssimoKM() <= (motoCorrente.getOdoAttuale() + chilometri))) {
                totNotNo++;
            }
        }

        // With zero due reminders the badge text is cleared and notification idNumber is
        // cancelled. Otherwise the badge shows the count.
        if (totNotNo==0) {
            try {
                item2.getBadge().setText(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(idNumber);

        } else {
                try {
                    item2.getBadge().setText("" + totNotNo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // Badge text changes appear only after the drawer adapter redraws, and that must happen on
        // the main thread.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                result.getAdapter().notifyDataSetChanged();
            }
        };
        mainHandler.post(myRunnable);
        return;


    }
    /**
     * Handles the Drive sign-in result here. Every other request code is forwarded to the fragment
     * currently in frame_container, if there is one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("Arrivato a MainActivity con "+requestCode+" ed errore "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {

            case REQUEST_CODE_SIGN_IN:
                // A cancelled or failed sign-in removes connectDrive and useDrive, so onResume
                // stops starting the sign-in again.
                if (resultCode != RESULT_OK) {
                    Log.e(TAG, "1 Sign-in failed.");
                    togliGoogleDrive();
                    return;
                } else {
                    // On success, the last signed-in account is used to build the Drive service
                    // helper; this method keeps no reference to it.
                    GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
                    if (googleAccount !=null) {
                        System.out.println("okokokokok1111 signin account = "+googleAccount+" "+googleAccount.getDisplayName()+" "+googleAccount.getAccount());
                        new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(getApplicationContext(), googleAccount, "MyFuelLog2"));
                    }
                    System.out.println("Ecco il signin start");
                }
                break;

            default:
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                System.out.println("CurrentFragment = "+currentFragment);

                if (currentFragment != null) {

                    if (currentFragment instanceof HomeFragment) {
                        // in HomeFrag non serve
                        System.out.println("Questo frammento: Home "+requestCode);
                    } else {
                        System.out.println("Altro frammento "+requestCode);
                    }


                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

        }

    }

    /**
     * Shows newFragment under the tag "changelogdemo_dialog". Any previous fragment with that tag
     * is removed in the same transaction, so only one is shown. Nothing happens while the activity
     * is stopped or for a null fragment, and exceptions from show are ignored.
     */
    private void openDialogFragment(DialogFragment newFragment) {
        System.out.println("Running = "+running);
        if (running && newFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("changelogdemo_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            try {
                newFragment.show(ft, "changelogdemo_dialog");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows at most one first-run prompt per call. The weather prompt comes first, while use_meteo
     * is unset. Otherwise the fuel-price prompt appears while usa_prezzi is unset and the resource
     * language is it, fr, es or de. Each button stores an answer, so the question is not asked
     * again. fattoVedereNuovo is set only when a dialog actually shows, so onResume keeps trying
     * until one does.
     */
    private void whatsNew() {
        if (fattoVedereNuovo) {
            return;
        }
        try {
            if (!variePreferenze.contains("use_meteo")) {
                // Not cancelable and without auto-dismiss, so the dialog closes only through its
                // own buttons, each of which records a choice.
                MaterialDialog.Builder alert = new MaterialDialog.Builder(this)
                        .customView(R.layout.alert_accept_weather, false)
                        .positiveText(getResources().getString(android.R.string.ok))
                        .cancelable(false)
                        .positiveColorRes(R.color.teal_800)
                        .titleColorRes(R.color.teal_800)
                        .negativeColorRes(R.color.teal_600)
                        .negativeText(getResources().getString(android.R.string.no))
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Spinner positions index the value arrays, so pref_temperature_unit
                            // and pref_weather_source must list entries in the same order as their
                            // _value arrays.
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Salvo e esco
                                String[] valori = getResources().getStringArray(R.array.pref_temperature_unit_value);
                                variePreferenze.edit().putString("temperature_unit", valori[tempUnit.getSelectedItemPosition()]).apply();

                                valori = getResources().getStringArray(R.array.pref_weather_source_value);
                                variePreferenze.edit().putString("weather_source", valori[weatSource.getSelectedItemPosition()]).apply();
                                variePreferenze.edit().putBoolean("use_meteo", true).apply();
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                variePreferenze.edit().putBoolean("use_meteo", false).apply();
                                dialog.dismiss();
                            }
                        });
                MaterialDialog dialog = alert.build();
                // The spinners exist only inside the custom view. If that view is missing, no
                // dialog shows and fattoVedereNuovo stays false.
                final View positiveAction = dialog.getCustomView();
                if (positiveAction != null) {
                    TextView testo = positiveAction.findViewById(R.id.spiegazione);
                    testo.setText(R.string.want_use_weather);
                    tempUnit = positiveAction.findViewById(R.id.spinner_temperature_unit);
                    tempUnit.setAdapter(new MyArrayAdapter(MainActivity.this, getResources().getString(R.string.temperature_unit), getResources().getStringArray(R.array.pref_temperature_unit), R.layout.custom_spinner));

                    weatSource = positiveAction.findViewById(R.id.spinner_weather_source);
                    weatSource.setAdapter(new MyArrayAdapter(MainActivity.this, getResources().getString(R.string.weather_source), getResources().getStringArray(R.array.pref_weather_source), R.layout.custom_spinner));

                    dialog.show();
                    fattoVedereNuovo=true;
                }
            } else if ((getString(R.string.original_language).equals("it")||getString(R.string.original_language).equals("fr")||getString(R.string.original_language).equals("es")||getString(R.string.original_language).equals("de"))&&!variePreferenze.contains("usa_prezzi")) {
                MaterialDialog.Builder alert = new MaterialDialog.Builder(this)
                        .customView(R.layout.alert_accept_prices, false)
                        .positiveText(getResources().getString(android.R.string.ok))
                        .cancelable(false)
                        .positiveColorRes(R.color.teal_800)
                        .titleColorRes(R.color.teal_800)
                        .negativeColorRes(R.color.teal_600)
                        .negativeText(getResources().getString(android.R.string.no))
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Salvo e esco
                                variePreferenze.edit().putBoolean("usa_prezzi", true).apply();
                                // Saves the nation picked in the spinner, using the same
                                // positional match with the values array, then forces
                                // schedulePrezzi so a supported nation downloads at once.
                                String[] valori = getResources().getStringArray(R.array.pref_nation_prices_values);
                                variePreferenze.edit().putString("pref_nation_prices", valori[nationPrice.getSelectedItemPosition()]).apply();
                                schedulePrezzi(true);
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                variePreferenze.edit().putBoolean("usa_prezzi", false).apply();
                                dialog.dismiss();
                            }
                        });
                MaterialDialog dialog = alert.build();
                final View positiveAction = dialog.getCustomView();
                if (positiveAction != null) {
                    TextView testo = positiveAction.findViewById(R.id.spiegazione);
                    testo.setText(R.string.want_view_prices);
                    nationPrice = positiveAction.findViewById(R.id.spinner_price_nation);
                    nationPrice.setAdapter(new MyArrayAdapter(MainActivity.this, getResources().getString(R.string.fuel_nation), getResources().getStringArray(R.array.pref_nation_prices), R.layout.custom_spinner));

                    dialog.show();
                    fattoVedereNuovo=true;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The startup order matters. Preferences load first, and the intro takes over on first start.
     * The layout and toolbar are set before any view is touched. Background scheduling starts
     * next, then vehicles, ads, drawer and billing are built and saved state is applied. Last come
     * the first page and any launch intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A failure inside the superclass onCreate is only logged, and startup continues.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dark theme is applied before setContentView, so the layout inflates with it.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            setTheme(R.style.FullscreenThemeDark);
        }
        System.out.println("Ecco inittto");

        // Joda-Time is initialised here, before schedulaSave uses DateTime on the worker thread
        // started below.
        JodaTimeAndroid.init(this);
        System.out.println("Ecco inittto fin");

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        System.out.println("xxaxx versione " + Build.VERSION.SDK_INT);

        // Every setting uses the default SharedPreferences. This field is shared with the worker
        // thread, dialogs and the receiver.
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Two display flags are copied into static TabAdapter fields.
        TabAdapter.hidePriceEurInTrips=variePreferenze.getBoolean("pref_hide_kme_trips",false);
        TabAdapter.tipoRowRifornimenti=variePreferenze.getInt("pref_tipo_row_rifornimenti",0);

        // On first start, the external files folder is created, the intro opens and this activity
        // finishes without building its screen. firstStart defaults to true, so a missing key
        // counts as a first start.
        if (variePreferenze.getBoolean("firstStart", true)) {
            File dir = new File(this.getExternalFilesDir(null).toString());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            startActivity(new Intent(this, MyIntro.class));
            finish();
            return;
        }

        context = this;

        setContentView(R.layout.activity_main);
        // Set the colour of the nav bar.
        coloreNavBar = ContextCompat.getColor(this, R.color.grey_800);
        toolbar =  findViewById(R.id.toolbar);
        // aggiustaToolBar returns the status, action-bar and navigation-bar heights. The toolbar's
        // top margin is set to the status-bar height so the toolbar sits below the status bar.
        int[] bar = aggiustaToolBar(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, bar[0], 0, 0);
        toolbar.setLayoutParams(layoutParams);
        spinAuto = toolbar.findViewById(R.id.spin_auto);


        // Created before the version check below posts to it.
        mainHandler = new Handler(getMainLooper());
        String vechiaVersione = variePreferenze.getString("version_name", "");
        String nuovaVersione = "";

        try {
            nuovaVersione = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Empty
        }
        System.out.println("Current version "+nuovaVersione+" e "+vechiaVersione);
        // A changed versionName shows the changelog dialog on the next main-loop turn. A fresh
        // install, with no stored version, skips it. The new name is saved, so the dialog appears
        // once per update.
        if (!nuovaVersione.equals(vechiaVersione)) {

            if (!vechiaVersione.equals("")) {
                Runnable taskFragDialog = new Runnable() {
                    @Override
                    public void run() {
                        openDialogFragment(new DialogMaterialFragment());
                    }
                };
                fattoVedereNuovo = true;
                mainHandler.post(taskFragDialog);
            }
            variePreferenze.edit().putString("version_name",nuovaVersione).apply();
        }
        addDynamicShortcuts();
        // Qui creo notificationChannel e schedulerJob.
        TabAdapter.getInstance().setMainActivityContext(this);
        // Folder creation and job scheduling run on a low-priority worker thread. isWorkScheduled
        // inside schedulaSave blocks on a future, which would otherwise hold up the main thread.
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SystemUtils.creaFolderNecessari(MainActivity.this);
            scheduleJob();
            scheduleValute();
            schedulePrezzi(false);
            scheduleNotifica("", 0, "schedula_save_myfuellog2");
            // Java precedence groups this as photos || (data && time). schedulaSave re-checks the
            // full condition itself.
            if (variePreferenze.getBoolean("pref_auto_save_drive_photos", false) ||
                    variePreferenze.getBoolean("pref_auto_save_drive_datas", false)&&variePreferenze.getBoolean("pref_auto_save_drive_time", false)) {
                schedulaSave(false);
            }

            SystemUtils systemUtils = new SystemUtils();
            systemUtils.spostaMemoria(MainActivity.this, false);
            createNotificationChannel();
        }).start();

        // The first run stores TabAdapter's default currency symbol. Later runs push the stored
        // symbol back into TabAdapter.
        String cheSimbolo=variePreferenze.getString("currency_symbol","");
        if (cheSimbolo.equals(""))  {
            variePreferenze.edit().putString("currency_symbol",TabAdapter.getInstance().getSimboloCurrency()).apply();
        } else {
            TabAdapter.getInstance().setSimboloCurrency(cheSimbolo);
        }
        // Recurring expenses are generated at most once per 24 hours (86,400,000 ms) across
        // launches. The timestamp is saved before the task runs, so a failed run still waits a
        // day.
        long ultimaRipetizioneCheck = variePreferenze.getLong("ripetizione_in_data", 0);
        boolean scatenaRipetizione = false;
        if (System.currentTimeMillis() - ultimaRipetizioneCheck > 1000 * 3600 * 24) {
            variePreferenze.edit().putLong("ripetizione_in_data", System.currentTimeMillis()).apply();
            scatenaRipetizione = true;
        }
        if (scatenaRipetizione) {
            RipetizioneSpeseAsyncTask taskRipSpese = new RipetizioneSpeseAsyncTask(MainActivity.this, false);
            taskRipSpese.execute();
        }

        // Al primo avvio imposto l'ID device
        String idDevice = variePreferenze.getString("idDevice", "");
        // A random UUID is stored once as idDevice and never replaced afterwards.
        if (idDevice.equals("")) {
            // Creo nuovo ID
            UUID uuid = UUID.randomUUID();
            SharedPreferences.Editor editor = variePreferenze.edit();
            editor.putString("idDevice", uuid.toString());
            editor.apply();
        }


        long tratt1;
        long quando;

        // On the first run, com.dorvano.tratt1 receives the current time and the key
        // "RifornimentiPagerFragment" receives it minus a fixed offset. Later runs read both
        // values back. Both feed ctrDati below.
        if (variePreferenze.getLong("com.dorvano.tratt1", 0) < 1) {
            long adesso = System.currentTimeMillis();
            quando = adesso - 76034670552L;
            tratt1 = adesso;
            variePreferenze.edit().putLong("com.dorvano.tratt1", adesso).apply();
            variePreferenze.edit().putLong("RifornimentiPagerFragment", quando).apply();
        } else {
            tratt1 = variePreferenze.getLong("com.dorvano.tratt1", 0);
            quando = variePreferenze.getLong("RifornimentiPagerFragment",0);
        }

        // permitAll lifts StrictMode's thread checks on the main thread, so disk and network calls
        // made there are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The receiver is registered before the drawer is built. Its branches that touch result or
        // mAdView run from posted messages, after onCreate has returned.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
        // Permission dialogs do not block the rest of onCreate, which continues while they are
        // shown.
        chiedePermessi();

        noDataView = (TextView) findViewById(R.id.no_data_view);
        // Opens the shared database before mettiMezzi queries vehicles.
        DBAdapter.getInstance().open();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // toolbarTrasparente still holds its default of 0 here, so this applies semi-transparent
        // black at alpha 80 of 255.
        if (toolbarTrasparente == 1) {
            toolbar.getBackground().setAlpha(0);
        } else if (toolbarTrasparente == 0) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.getBackground().setAlpha(80);
        } else if (toolbarTrasparente == 2) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.getBackground().setAlpha(0);
        }
        if (toolbarNascosto) {
            toolbar.setBackgroundColor(Color.GREEN);
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
        context = this;
        // The active vehicle id is read before the drawer and profiles are built; mettiMezzi reads
        // it again.
        veicoloAttivo=variePreferenze.getString("veicoloAttivo","");

        // Drawer width in pixels comes from SystemUtils. removeIcons, default true, shows only the
        // main profile image in the header.
        int grandezza = SystemUtils.getDrawerWidth(getResources());
        boolean removeIcons = variePreferenze.getBoolean("removeIcons", true);

        // Create the AccountHeader
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withOnlyMainProfileImageVisible(removeIcons)
                .withThreeSmallProfileImages(true)
                .withAlternativeProfileHeaderSwitching(true)
                .withTranslucentStatusBar(true)
                .withTypeface(Typeface.DEFAULT_BOLD)
                .withEmailTypeface(Typeface.DEFAULT)
                .withResetDrawerOnProfileListClick(true)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        // Each profile carries the vehicle tabId as its tag, set in mettiMezzi.
                        // Returning false leaves the header library to finish its own profile
                        // switch.
                        String tag = ((ProfileDrawerItem) profile).getTag().toString();
                        switchVeicolo(tag, true);

                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // Fills iMezzi now. Header profiles and the spinner are built on a separate thread and may
        // land after onCreate finishes.
        mettiMezzi();

        MobileAds.initialize(this, initializationStatus -> {
        });

        // Ad requests from these hashed device ids are served test ads through the Mobile Ads
        // request configuration.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("77ACC0D336270FFE3BE910381265B1DA");
        testDeviceIds.add("B5803783995BB2CBF833AC973811B53E");
        testDeviceIds.add("4A3C0ACF2E12D9D6B35B3D91BB9E7FB8");
        testDeviceIds.add("810399EBF3679E1624E9B800FCFB410B");
        testDeviceIds.add("3117279E6444A6F99B4462A5DCFA0B53");
        testDeviceIds.add("1D353DE9593941AAC7FF3259D2A59C72");
        testDeviceIds.add("34FCB3668B919610329408FC7618CF07");
        testDeviceIds.add("8B4BC644CB1A64B6AFE3B39D65161B5B");

        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        adRequest = new AdRequest.Builder().build();

        // Licence state: ctrSePro from preferences first, then ctrDati from the stored timestamps
        // and the first-vehicle time when ctrSePro gives 0 or less.
        isPro = TabAdapter.getInstance().ctrSePro(variePreferenze);
        if (isPro <= 0) {
            isPro = TabAdapter.getInstance().ctrDati(tratt1, quando, primoMezzo);
        }

        mAdView = (AdView) findViewById(R.id.adView);

        // A positive isPro hides and pauses the banner. Above 1, a non-default theme number is
        // also stored. Otherwise the stored theme is removed and the banner loads.
        if (isPro > 0) {
            mAdView.setVisibility(View.GONE);
            mAdView.pause();
            if (MyApplication.getInstance().getNumeroTema() > 0 && isPro > 1) {
                variePreferenze.edit().putInt("com.dorvano.myfuellog2.theme", MyApplication.getInstance().getNumeroTema()).apply();
            }
        } else {
            variePreferenze.edit().remove("com.dorvano.myfuellog2.theme").apply();
            mAdView.loadAd(adRequest);
        }
        // Handle Toolbar
        DrawerBuilder impostaDrawer = new DrawerBuilder()
                .withActivity(MainActivity.this)
                .withToolbar(toolbar)
                .withFullscreen(false)
                .withDrawerWidthPx(grandezza)
                .withTranslucentStatusBar(false)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.home)).withIcon(CommunityMaterial.Icon.cmd_car).withIdentifier(DRAWER_HOME),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.list)).withIcon(CommunityMaterial.Icon.cmd_gas_station).withIdentifier(DRAWER_LIST),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.expenses)).withIcon(CommunityMaterial.Icon2.cmd_wrench).withIdentifier(DRAWER_SPESE),
                        new PrimaryDrawerItem()
                                .withName(getResources().getString(R.string.reminders))
                                .withIcon(CommunityMaterial.Icon.cmd_alarm)
                                .withIdentifier(DRAWER_NOTIFICHE)
                                .withBadge("0")
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.red_800).withCornersDp(10)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.trips)).withIcon(CommunityMaterial.Icon2.cmd_map).withIdentifier(DRAWER_VIAGGI)
                        ,
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.charts)).withIcon(CommunityMaterial.Icon.cmd_chart_bar).withIdentifier(DRAWER_GRAFICOSHOWROOM),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.Statistiche)).withIcon(CommunityMaterial.Icon.cmd_gauge).withIdentifier(DRAWER_STATISTICHE),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.timeline)).withSelectable(true).withIcon(CommunityMaterial.Icon2.cmd_timetable).withIdentifier(DRAWER_TIMELINE),
                        new PrimaryDrawerItem().withName(getString(R.string.report)).withIcon(CommunityMaterial.Icon2.cmd_printer).withIdentifier(DRAWER_REPORT),
                        new PrimaryDrawerItem().withName(getString(R.string.diary)).withSelectable(true).withIcon(CommunityMaterial.Icon2.cmd_view_list).withIdentifier(DRAWER_DIARIO),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.invoices)).withSelectable(true).withIcon(CommunityMaterial.Icon.cmd_file_document).withIdentifier(DRAWER_SPESE_FATTURE),
                        new PrimaryDrawerItem().withName(getString(R.string.photos)).withSelectable(true).withIcon(CommunityMaterial.Icon2.cmd_image).withIdentifier(DRAWER_VEDIFOTO),
                        new DividerDrawerItem(),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.manage_vehicles)).withIcon(CommunityMaterial.Icon2.cmd_reorder_horizontal).withIdentifier(DRAWER_GESTVEICOLI),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.charts_combined)).withIcon(CommunityMaterial.Icon.cmd_chart_areaspline).withIdentifier(DRAWER_GRAFICOSHOWROOMCARS),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.fuelcards)).withSelectable(true).withIcon(CommunityMaterial.Icon.cmd_credit_card_multiple).withIdentifier(DRAWER_FUELCARDS),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.parking)).withIcon(CommunityMaterial.Icon2.cmd_parking).withIdentifier(DRAWER_PARCHEGGI),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.search)).withIcon(CommunityMaterial.Icon2.cmd_search_web).withIdentifier(DRAWER_RICERCA),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.expense_types)).withIcon(CommunityMaterial.Icon.cmd_currency_usd).withIdentifier(DRAWER_TIPISPESA),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.settings)).withIcon(CommunityMaterial.Icon2.cmd_settings).withSelectable(true).withIdentifier(DRAWER_OPZIONI)
                )
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                    // Any stored drawer_<id> value below 2 is removed on click; the default of 2
                    // leaves nothing to remove. scegliFunzione swaps fragments itself and returns
                    // an intent only for Photos and Settings, which open as activities. Returning
                    // true for those consumes the click. Returning false leaves the drawer to its
                    // default handling.
                    if (drawerItem != null) {

                        if (variePreferenze.getInt("drawer_" + drawerItem.getIdentifier(), 2) < 2) {
                            variePreferenze.edit().remove("drawer_" + drawerItem.getIdentifier()).apply();
                        }

                        Intent intent = scegliFunzione((int) drawerItem.getIdentifier());
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return false;
                })
                .withOnDrawerItemLongClickListener((view17, position, drawerItem) -> {
                    // Long-press sequence: Trips toggles haRigaInPiu between 0 and 1. The fuel
                    // list moves it from 1 to 2 and resets any other value to 0. Other items leave
                    // it unchanged.
                    if (drawerItem != null) {
                        System.out.println("Long clicked "+haRigaInPiu);
                        if (drawerItem.getIdentifier() == DRAWER_VIAGGI) {
                            if (haRigaInPiu==0) {
                                haRigaInPiu=1;
                            } else {
                                haRigaInPiu=0;
                            }
                        } else if (drawerItem.getIdentifier() == DRAWER_LIST) {
                            if (haRigaInPiu==1) {
                                haRigaInPiu=2;
                            } else {
                                haRigaInPiu=0;
                            }
                        }

                    }
                    // At 2, each long press toggles drawer_riga_ulteriore. A blank, unselectable
                    // row is added only when the flag is turned on. After a rebuild, the stored
                    // flag re-adds the row.
                    if (haRigaInPiu==2) {
                        if (variePreferenze.getBoolean("drawer_riga_ulteriore",false)) {
                            variePreferenze.edit().remove("drawer_riga_ulteriore").apply();
                        } else {
                            result.addItem(new PrimaryDrawerItem().withSelectable(false));
                            variePreferenze.edit().putBoolean("drawer_riga_ulteriore", true).apply();
                        }
                    }
                    return true;
                })
                .withSavedInstance(savedInstanceState);
        // Reset before the drawer build; the saved value is restored after it.
        toolbarNascosto=false;
        result = impostaDrawer.build();
        if (variePreferenze.getBoolean("drawer_riga_ulteriore",false)) {
            result.addItem(new PrimaryDrawerItem().withSelectable(false));
        }
        // Pending purchases are enabled on the client. A successful connection refreshes the Go
        // Pro footer. The disconnect callback does nothing.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
                    mettiGopro();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // After recreation, the saved toolbar, nav-bar and page state come back. A saved fuel-list
        // or expenses page reopens Home instead, and the drawer selection is moved to match.
        if (savedInstanceState != null) {
            inOrizzontale = savedInstanceState.getBoolean("inOrizzontale");
            toolbarTrasparente = savedInstanceState.getInt("toolbarTrasparente");
            toolbarNascosto=savedInstanceState.getBoolean("toolbarNascosto");
            coloreNavBar = savedInstanceState.getInt("coloreNavBar");
            funzioneScelta=savedInstanceState.getInt("funzioneScelta");
            coloraNavBar(coloreNavBar);
            if ((funzioneScelta==DRAWER_LIST)||(funzioneScelta==DRAWER_SPESE)) {
                scegliFunzione(DRAWER_HOME);
                result.setSelection(DRAWER_HOME);
            } else {
                scegliFunzione(funzioneScelta);
            }
        }
        // The orientation flag is reset to false whatever value was restored.
        inOrizzontale = false;

        // Reapplies the toolbar style, since toolbarTrasparente may now hold the restored value.
        if (toolbarTrasparente == 1) {
            toolbar.getBackground().setAlpha(0);
        } else if (toolbarTrasparente == 0) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.getBackground().setAlpha(80);
        } else if (toolbarTrasparente == 2) {
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.getBackground().setAlpha(0);
        }

        toolbar.setVisibility(View.VISIBLE);
        // The reminder badge starts hidden; BadgeTask fills it in once the count is known.
        PrimaryDrawerItem item2 = (PrimaryDrawerItem) result.getDrawerItem(DRAWER_NOTIFICHE);
        if (item2 != null) {
            if (item2.getBadge()!=null) {
                item2.getBadge().setText(null);
            }
        }
        // When no fragment was restored, the first page is Home. With home_is_list set it is the
        // fuel list instead, and the drawer selection is moved to it.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment == null) {
            if (variePreferenze.getBoolean("home_is_list", false)) {
                result.setSelection(DRAWER_LIST);
                mettiList(null, null);
            } else {
                mettiHome();
            }
        }
        result.getDrawerLayout().setFitsSystemWindows(false);
        // Launch intents with extras, from notifications or shortcuts, are handled after the first
        // page is set, so they can replace it.
        Intent intentAvvio = getIntent();
        if (intentAvvio.getExtras() != null) {
            gestisciIntent(intentAvvio, false);
        }
        // Counting needs a stored active vehicle; with none, the badge stays hidden.
        if (veicoloAttivo != null && !veicoloAttivo.equals("")) {
            new BadgeTask().start();
        }
    }

    /**
     * Lets fragments select a drawer entry from outside; tornaAHome makes the next back press
     * return to Home first. Does nothing before the drawer is built.
     */
    public void mettiDaEsterno(int funzione) {
        if (result != null) {
            tornaAHome = true;
            result.setSelection(funzione);
        }
    }

    /**
     * When fine location is missing, it is requested through richiediBackground's explanation
     * dialog. Camera is checked only when location is granted. So with location missing, the
     * camera and boot-completed request is also made.
     */
    private void chiedePermessi() {
        boolean hasPermissionLoc = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermissionLoc) {
            richiediBackground(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        boolean hasPermissionCa = false;
        if (hasPermissionLoc) {
            hasPermissionCa = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }
        if (!(hasPermissionLoc && hasPermissionCa)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.CAMERA}, REQUEST_WRITE_STORAGE);
        }

        TabAdapter.createNoMedia();

    }

    /**
     * Shows an explanation before requesting cheStringa, with different text from API 29 (Q)
     * onward. Declining stores LOCATION_BACKGROUND=false, so the dialog never shows again.
     * Accepting requests the permission every time it is missing.
     */
    private void richiediBackground(String cheStringa) {
        int idRisorsaTesto = R.string.alert_location_permission_text_all;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            idRisorsaTesto = R.string.alert_location_permission_text_ver7;
        }
        if (variePreferenze.getBoolean("LOCATION_BACKGROUND",true)) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.alert_location_permission_title))
                    .content(idRisorsaTesto)
                    .contentColorRes(R.color.accent_color)
                    .icon(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_parking)))
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{cheStringa},
                                    REQUEST_WRITE_STORAGE);

                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            variePreferenze.edit().putBoolean("LOCATION_BACKGROUND", false).apply();
                            dialog.dismiss();


                        }
                    }).show();
        }
    }

    /**
     * Runs for every permission result. If fine location is still denied, it warns once, guarded
     * by scritto_avvertimento. Then it makes sure the external files folder exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("arrivato alla activity x");
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Avviso una sola volta che manca il permesso di posizione
            if (variePreferenze != null && (!variePreferenze.getBoolean("scritto_avvertimento", false))) {
                Toast.makeText(this, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
                variePreferenze.edit().putBoolean("scritto_avvertimento", true).apply();
            }
        }

        File dir = new File(this.getExternalFilesDir(null).toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        TabAdapter.createNoMedia();
    }

    /**
     * Makes cosaVeicolo the active vehicle. It stores the id and reloads the page when the user
     * picked it (daSelezione), then recounts the badge and updates the header background and
     * spinner. Last it renames the fuel expense types for this vehicle's fuels and reloads the
     * expense-type descriptions. getMezzo must find the vehicle, because its fields are read
     * without a check.
     */
    private void switchVeicolo(String cosaVeicolo, boolean daSelezione) {
        veicoloAttivo = cosaVeicolo;
        SharedPreferences.Editor eVeicolo = variePreferenze.edit();
        eVeicolo.putString("veicoloAttivo", veicoloAttivo);
        eVeicolo.apply();

        SqlMezzo manMezzo = new SqlMezzo();
        DbMezzo cheMezzo = manMezzo.getMezzo(veicoloAttivo);
        nomeVeicolo = cheMezzo.getNome();


        if (daSelezione) {
            rinfrescaFragment(0);
        }

        System.out.println("Ecco parte per badge");
        BadgeTask badgeTask = new BadgeTask();
        badgeTask.start();
        System.out.println("Ecco fine per badge");

        headerResult.setBackground(drawableVehicle(cheMezzo.getTabId(), cheMezzo.getTipo()));

        // The spinner position is the vehicle's index in iMezzi. The spinner listener ignores this
        // selection, because the id already equals veicoloAttivo.
        int selezionaSpinner = 0;
        int cha = 0;
        for (DbMezzo cheMezzo2 : iMezzi) {
            if (cheMezzo2.getTabId().equals(veicoloAttivo)) {
                selezionaSpinner=cha;
                break;
            }
            cha++;
        }
        spinAuto.setSelection(selezionaSpinner);

        SqlTipoSpesa man = new SqlTipoSpesa();
        // Dual-fuel vehicles (getAlimentazione2() > 0) rename both fuel expense types after each
        // fuel index that falls inside the fuel_types array. Single-fuel vehicles reset
        // carburante.png to the default label.
        if (cheMezzo.getAlimentazione2() > 0) {
            if ((cheMezzo.getAlimentazione1()<MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)&&(cheMezzo.getAlimentazione1()>-1))  {
                String cheRef1 = TabAdapter.getInstance().getStrAlimentazione1(cheMezzo);
                DBAdapter.getInstance().cambiaNomeSpesa("carburante.png", cheRef1);
            }
            if (((cheMezzo.getAlimentazione2()<MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)&&(cheMezzo.getAlimentazione2()>-1)))  {
                String cheRef = TabAdapter.getInstance().getStrAlimentazione2(cheMezzo);
                DBAdapter.getInstance().cambiaNomeSpesa("carburante2.png", cheRef);
            }
        } else {
            DBAdapter.getInstance().cambiaNomeSpesa("carburante.png", getString(R.string.carburante_png));
        }

        man.prendiDescrizioniTipiSpesa(veicoloAttivo);
    }

    /**
     * OK passes each purchase to handlePurchase. ITEM_ALREADY_OWNED marks premium directly, stores
     * it, broadcasts REMO_PUBB and refreshes the footer; its locale check does not return, so the
     * broadcast follows either way. Any other code, including a user cancel, changes nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        System.out.println("billing response 1xx "+billingResult+" "+purchases);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            System.out.println("billing response 2xx "+billingResult+" "+purchases);
            try {

                String igx = String.format("%s%s",'f','a');
                if (Locale.getDefault().toString().toLowerCase().startsWith(igx)) {
                    mIsPremium = true;
                    variePreferenze.edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", (mIsPremium ? 1 : 0)).apply();
                    mettiGopro();

                }

                mIsPremium = true;
                variePreferenze.edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", (mIsPremium ? 1 : 0)).apply();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "REMO_PUBB");

                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
                mettiGopro();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only the PURCHASED state grants premium; a pending purchase waits for a later update. An
     * unacknowledged purchase is acknowledged first, because Play Billing refunds purchases left
     * unacknowledged for three days. The listener ignores the acknowledge result.
     */
    void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
            try {

                // For a default locale starting with the two letters built here, premium is stored
                // and the footer refreshed. The method then returns before the REMO_PUBB
                // broadcast, so the banner is not hidden at this point.
                String igx = String.format("%s%s",'f','a');
                if (Locale.getDefault().toString().toLowerCase().startsWith(igx)) {
                    mIsPremium = true;
                    variePreferenze.edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", (mIsPremium ? 1 : 0)).apply();
                    mettiGopro();
                    return;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // VEDI=1 records premium in preferences, and REMO_PUBB hides the banner through this
            // activity's receiver.
            mIsPremium = true;
            variePreferenze.edit().putInt("com.dorvano.myfuellog2.broadcast.VEDI", (mIsPremium ? 1 : 0)).apply();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "REMO_PUBB");

            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
            mettiGopro();
        }
    }
    /**
     * Acts on extras from notifications, shortcuts and launches. It can stop a GPS track (at once
     * or after confirmation), save data, open fuel prices, open a maintenance item to snooze,
     * perform or delete it, or open the parking page. Missing int extras read as 0 and a missing
     * id as null. It returns false when extras cannot be read, after vai_save, or when the
     * maintenance has no vehicle, and true otherwise.
     */
    private boolean gestisciIntent(Intent intent, boolean isOnStart) {

        System.out.println("in snooze p1 " + intent.getExtras());
        String id = "";
        int del = 0;
        int esegui = 0;
        int snooze = 0;
        int idSnooze = 0;
        int parescaduto = 0;
        if (intent.getExtras() != null) {
            try {
                id = intent.getExtras().getString("id");
                del = intent.getExtras().getInt("del");
                esegui = intent.getExtras().getInt("esegui");
                snooze = intent.getExtras().getInt("snooze");
                idSnooze = intent.getExtras().getInt("idsnooze");
                parescaduto = intent.getExtras().getInt("park_scaduto");
            } catch (Exception e) {
                return false;
            }

            System.out.println("In snooze ecco1 " + snooze + " id " + id + " mezzo " + intent.getExtras().getString("mezzo_track", ""));

            // stop_track turns off location intake first and marks the vehicle's last track with
            // pause state 2. It then either stops the running GPSService or, when the service is
            // gone, closes the trip here.
            if (id != null && id.equals("stop_track")) {
                GPSService.nonAccettareLocations = true;
                String trackAttivo = intent.getExtras().getString("mezzo_track", "");
                if (!trackAttivo.equals("")) {
                    SqlTrack sT = new SqlTrack();
                    DbTrack dTrack = null;
                    dTrack = sT.getUltimaTrack(trackAttivo);
                    sT.updatePauseTrack(dTrack, 2);

                    if (isMyServiceRunning(GPSService.class, context)) {

                        // YES when service running
                        System.out.println("Metti push rosso running");
                        stopService(new Intent(context, GPSService.class));

                    } else {
                        // NO, when service was killed
                        long quanti = sT.contaRecord(trackAttivo);
                        System.out.println("metti Quanti = "+quanti);
                        // With recorded points, the trip's last stage becomes type 103, inside the
                        // 100–199 trip range daRicerca uses, and is saved. A GPX file is then
                        // written; GPX errors are only logged.
                        if (quanti > 0) {
                            SqlRif sR = new SqlRif(true);
                            DbRif ultimaTappa = sR.getUltimaTappa(dTrack.getIdViaggio());
                            System.out.println("Questo rif ultima tappa " + ultimaTappa.getMezzoId() + " con " + ultimaTappa.getVarie());

                            ultimaTappa.setTipoRif(103);
                            sR.registraRifornimento(ultimaTappa);
                            SqlMezzo smezzo = new SqlMezzo();
                            DbMezzo dMezzo = smezzo.getMezzo(trackAttivo);
                            System.out.println("Metti push rosso ok ukltimaTappa " + ultimaTappa.getTipoRif());
                            TrackUtils uT = new TrackUtils();
                            try {
                                uT.scriviFileGpx(context, dMezzo, ultimaTappa.getViaggio(), ultimaTappa);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Without a vehicle extra the service is simply stopped.
                    stopService(new Intent(this, GPSService.class));
                    Toast.makeText(this, "Tracking End..", Toast.LENGTH_SHORT).show();
                }

                ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(BluetoothReceiver.NOTIFICATION_BLUETOOTH_TRIP_GPS);

                // This activity's own receiver has no RINFRESCA_VIAGGIO branch, so the broadcast
                // does nothing here.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_VIAGGIO");

                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);

                return true;
            } else if (id != null && id.equals("pause_track")) {
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .content(String.format(getResources().getString(R.string.stop_track)))
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .onPositive((dialog1, which) -> {
                            GPSService.nonAccettareLocations = true;
                            String trackAttivo = intent.getExtras().getString("mezzo_track", "");
                            if (!trackAttivo.equals("")) {
                                SqlTrack sT = new SqlTrack();
                                DbTrack dTrack = null;
                                dTrack = sT.getUltimaTrack(trackAttivo);
                                sT.updatePauseTrack(dTrack, 2);
                                if (isMyServiceRunning(GPSService.class, context)) {
                                    // YES when service running
                                    System.out.println("Metti push rosso running");
                                    stopService(new Intent(context, GPSService.class));
                                } else {
                                    // NO, when service was killed
                                    long quanti = sT.contaRecord(trackAttivo);
                                    System.out.println("metti Quanti = "+quanti);

                                    if (quanti > 0) {
                                        SqlRif sR = new SqlRif(true);
                                        DbRif ultimaTappa = sR.getUltimaTappa(dTrack.getIdViaggio());
                                        System.out.println("Questo rif ultima tappa " + ultimaTappa.getMezzoId() + " con " + ultimaTappa.getVarie());
                                        ultimaTappa.setTipoRif(103);
                                        sR.registraRifornimento(ultimaTappa);
                                        SqlMezzo smezzo = new SqlMezzo();
                                        DbMezzo dMezzo = smezzo.getMezzo(trackAttivo);
                                        System.out.println("Metti push rosso ok ukltimaTappa " + ultimaTappa.getTipoRif());
                                        TrackUtils uT = new TrackUtils();
                                        try {
                                            uT.scriviFileGpx(context, dMezzo, ultimaTappa.getViaggio(), ultimaTappa);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                stopService(new Intent(this, GPSService.class));
                                Toast.makeText(this, "Tracking End..", Toast.LENGTH_SHORT).show();
                            }
                            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(BluetoothReceiver.NOTIFICATION_BLUETOOTH_TRIP_GPS);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                            broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_VIAGGIO");

                            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
                        })
                        .show();
                return true;
            }

            // Any other non-empty id except vai_car lands here: vai_save, vai_prezzi or a
            // maintenance tabId.
            if (id != null && !id.equals("") && !id.equals("vai_car")) {
                // vai_save saves every vehicle in iMezzi locally, removes the save-reminder
                // notification and stores the current time as quando_save_cloud, which restarts
                // scheduleNotifica's 5-day count.
                if (id.equals("vai_save")) {
                    ArrayList<DbMezzo> mezzi=new ArrayList<>();
                    mezzi.addAll(iMezzi);
                    DBAdapter.getInstance().salvaInLocale("share", mezzi, true);
                    try {
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(BluetoothReceiver.NOTIFICATION_MAKE_SAVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    variePreferenze.edit().putLong("quando_save_cloud", System.currentTimeMillis()).apply();
                    return false;

                }
                // vai_prezzi selects chart 0 and turns on the home help. If Home is shown, its
                // pager is rebuilt through a RINFRESCA_PAGER broadcast; otherwise Home opens.
                if (id != null && id.equals("vai_prezzi")) {
                    variePreferenze.edit().putInt("tipoGraficoPrinc",0).apply();
                    variePreferenze.edit().putBoolean("visualizza_help_home",true).apply();
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    if (currentFragment != null && (currentFragment instanceof HomeFragment)) {
                        System.out.println("Ok rinfresca");
                        try {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                            broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PAGER");
                            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mettiHome();
                    }
                } else {
                    SqlManutenzione smezzo = new SqlManutenzione();
                    DbManutenzione unManu = smezzo.getManutenzione(id);
                    // An unknown id gives a record with no vehicle and stops here. Otherwise the
                    // active vehicle switches to the record's vehicle first, so the page that
                    // opens matches it.
                    if (unManu.getMezzoId() == null) {
                        return false;
                    }
                    if (!unManu.getMezzoId().equals(veicoloAttivo)) {
                        switchVeicolo(unManu.getMezzoId(), false);
                    }
                    // snooze wins over esegui, and esegui wins over del. With none of them set,
                    // the reminder list opens without a selection.
                    if (snooze == 1) {
                        visualizzaSnooze(id, idSnooze);
                    } else if (esegui == 1) {
                        // An icon name starting with "ICO-" opens the reminder view in mode "M".
                        // Any other icon, or none, opens the expense view in mode "D".
                        if ((unManu.getIcona() != null) && unManu.getIcona().startsWith("ICO-")) {
                            // vai a finestra promemoria
                            mettiPromemoria(id,"M");
                        } else {
                            // Vai a finestra spese singola
                            mettiSpese(id,"D");
                        }
                    } else if (del == 1) {
                        mettiPromemoria(id,"M");
                    } else {
                        mettiPromemoria(null, null);
                    }
                }
            } else {
                // vai_car: an expired park with del=1 cancels the repeating park notice, using the
                // name scheduleScadenzaParcheggio uses. esegui=1 opens parking for that vehicle;
                // any other value opens it with no vehicle.
                if (id != null && id.equals("vai_car")) {
                    System.out.println("Ricevuto parking scaduto? " + parescaduto);
                    System.out.println("Ricevuto parking delete? " + del);
                    final String cheMezzoId = intent.getExtras().getString("mezzo_id");
                    System.out.println("MezzoId = " + cheMezzoId);
                    if ((parescaduto == 1) && (del == 1)) {
                        // Cancellare parcheggio workmanager
                        WorkManager.getInstance(this).cancelUniqueWork("notifica_park_" + cheMezzoId);
                    }
                    if (esegui == 1) {
                        mettiVediParcheggi(intent.getExtras().getString("mezzo_id"));
                        if (parescaduto == 1) {
                            Toast.makeText(context, "Parking scaduto", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mettiVediParcheggi(null);
                    }
                }
            }

        }
        return true;
    }

    /**
     * Finds serviceClass among running services by class name. Since API 26, getRunningServices
     * lists only the caller's own services, which covers GPSService because it belongs to this
     * app.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context mContexnum) {
        ActivityManager manager = (ActivityManager) mContexnum.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("Service already", "running");
                return true;
            }
        }
        Log.i("Service not", "running");
        return false;
    }

    /**
     * Offers snooze choices from pref_snooze, with delays taken from pref_snooze_value in seconds
     * and turned into ms. Two more choices are added: this afternoon (until 11:59) as sentinel 1
     * and this evening (until 18:59) as sentinel 2. The label and value arrays must match in
     * length and order. Choosing reschedules the notice and stores a not-before time.
     */
    private void visualizzaSnooze(final String idRec, final int numNotifica) {
        System.out.println("Visualizza snooze");
        String[] leScelte = getResources().getStringArray(R.array.pref_snooze);
        final List leScelteFinal = new ArrayList();
        final List leScelteValueFinal = new ArrayList();
        Collections.addAll(leScelteFinal, leScelte);
        String[] leScelteValue = getResources().getStringArray(R.array.pref_snooze_value);

        for (String cheSecondi:leScelteValue) {
            leScelteValueFinal.add(Long.parseLong(cheSecondi) * 1000);
        }
        final Calendar calSnooze = Calendar.getInstance(Locale.getDefault());

        calSnooze.setTimeInMillis(System.currentTimeMillis());
        System.out.println("Hour of day = "+calSnooze.get(Calendar.HOUR_OF_DAY));
        if (calSnooze.get(Calendar.HOUR_OF_DAY)<=11) {
            // aggiungere snooze a 13:00
            leScelteFinal.add(getString(R.string.this_afternoon));
            leScelteValueFinal.add((long) 1 );
        }
        calSnooze.setTimeInMillis(System.currentTimeMillis());
        if (calSnooze.get(Calendar.HOUR_OF_DAY)<=18) {
            // aggiungere snooze a 20:00
            leScelteFinal.add(getString(R.string.this_evening));
            leScelteValueFinal.add((long) 2 );
        }
        new MaterialDialog.Builder(this).title(getString(R.string.snooze))
                .icon(new IconicsDrawable(this).icon(CommunityMaterial.Icon.cmd_alarm_snooze).color(Color.DKGRAY).sizeDp(24))
                .items(leScelteFinal)
                .itemsCallbackSingleChoice(4, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        System.out.println("Scelto: " + which);
                        if (which >= leScelteFinal.size()) {
                            return true;
                        }
                        long save = (long) leScelteValueFinal.get(which);
                        // Sentinel 1 becomes the ms left until 13:00 today: at 10:15 that is 2 h
                        // 45 min, or 9,900,000 ms. The hour is checked again because time may have
                        // passed since the dialog opened; if it is already past 11, the value
                        // stays 1 ms.
                        if (save==1) {
                            // 13:00
                            calSnooze.setTimeInMillis(System.currentTimeMillis());
                            System.out.println("Hour of daycalc = "+calSnooze.get(Calendar.HOUR_OF_DAY));
                            if (calSnooze.get(Calendar.HOUR_OF_DAY)<=11) {
                                calSnooze.set(Calendar.HOUR_OF_DAY, 13);
                                calSnooze.set(Calendar.MINUTE, 0);
                                calSnooze.set(Calendar.SECOND, 0);
                                calSnooze.set(Calendar.MILLISECOND, 0);
                                save = calSnooze.getTimeInMillis() - System.currentTimeMillis();
                            }
                        }
                        // Sentinel 2 likewise becomes the ms left until 20:00, with the same
                        // recheck for hours after 18.
                        if (save==2) {
                            // 20:00
                            calSnooze.setTimeInMillis(System.currentTimeMillis());
                            System.out.println("Hour of daycalc = "+calSnooze.get(Calendar.HOUR_OF_DAY));
                            if (calSnooze.get(Calendar.HOUR_OF_DAY)<=18) {
                                calSnooze.set(Calendar.HOUR_OF_DAY, 20);
                                calSnooze.set(Calendar.MINUTE, 0);
                                calSnooze.set(Calendar.SECOND, 0);
                                calSnooze.set(Calendar.MILLISECOND, 0);
                                save = calSnooze.getTimeInMillis() - System.currentTimeMillis();
                            }
                        }
                        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(numNotifica);
                        // Cancels notification numNotifica and schedules a new one under
                        // "notifica_man_"+idRec, replacing any pending run. The reminder is then
                        // marked not to notify before the snooze end plus 60 minutes (3,600,000
                        // ms).
                        scheduleNotifica(idRec, save, "notifica_man_" + idRec);

                        SqlManutenzione smezzo = new SqlManutenzione();
                        smezzo.mettiNotificaNonPrimaDi(idRec, System.currentTimeMillis() + save + (1000 * 60 * 60));// 60 minuti
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();

    }

    /**
     * Opens a search result: dove is MEZ for a vehicle, MAN for a maintenance record or RIF for a
     * log entry, and chiave is its tabId. A record of another vehicle switches the active vehicle
     * first. The drawer highlight follows 2000 ms later. A record that is not found does nothing.
     */
    public void daRicerca(String dove, String chiave) {
        if (dove.equals("MEZ")) {
            SqlMezzo mezzi = new SqlMezzo();
            DbMezzo dMezzo = mezzi.getMezzo(chiave);
            if (dMezzo != null && dMezzo.getTabId()!=null) {
                mettiGestioneVeicoli(chiave,"V");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        result.setSelection(DRAWER_GESTVEICOLI);

                    }
                }, 2000);
            }
        }
        if (dove.equals("MAN")) {
            SqlManutenzione mezzi = new SqlManutenzione();
            DbManutenzione dMezzo = mezzi.getManutenzione(chiave);
            if (dMezzo != null&&dMezzo.getTabId()!=null) {
                if (!dMezzo.getMezzoId().equals(veicoloAttivo)) {
                    switchVeicolo(dMezzo.getMezzoId(), false);
                }
                if (dMezzo.getToDo()==10) {
                    mettiPromemoria(chiave,"V");
                } else {
                    mettiSpese(chiave,"V");
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        result.setSelection(DRAWER_SPESE);

                    }
                }, 2000);
            }
        }
        if (dove.equals("RIF")) {
            SqlRif rifornimenti = new SqlRif();
            DbRif dRif = rifornimenti.getRif(chiave);
            if (dRif != null&&dRif.getTabId()!=null) {
                if (!dRif.getMezzoId().equals(veicoloAttivo)) {
                    switchVeicolo(dRif.getMezzoId(), false);
                }
                // The entry type range picks the page: under 100 the fuel list, 100–199 trips,
                // 200–299 parking, 500–599 the diary. Other values open nothing and leave the
                // drawer selection unchanged.
                int cheFunzione = -1;
                // Viaggi
                if ((dRif.getTipoRif() >= 100)&&(dRif.getTipoRif() < 200)) {
                    mettiViaggi(chiave, "V");
                    cheFunzione = DRAWER_VIAGGI;
                }
                // Parcheggi
                if ((dRif.getTipoRif() >= 200)&&(dRif.getTipoRif() < 300)) {
                    mettiVediParcheggi(dRif.getMezzoId());
                    cheFunzione = DRAWER_PARCHEGGI;
                }
                // Diario
                if ((dRif.getTipoRif() >= 500)&&(dRif.getTipoRif() < 600)) {
                    mettiVediDiario();
                    cheFunzione = DRAWER_DIARIO;
                }
                if (dRif.getTipoRif()<100) {
                    mettiList(chiave, "V");
                    cheFunzione = DRAWER_LIST;
                }

                final int cheFunzione2 = cheFunzione;
                if (cheFunzione > -1) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            result.setSelection(cheFunzione2);
                        }
                    }, 2000);
                }

            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("onNewIntent " + intent);
        gestisciIntent(intent, true);
    }

    /**
     * Header background for a vehicle. It uses the stored photo if there is one. Otherwise it uses
     * a motorcycle dashboard for type "Moto" and a car dashboard for anything else, including a
     * null type. It reads the context field, so onCreate must have run.
     */
    public Drawable drawableVehicle(String tabId, String cheTipo) {
        SqlMezzo unMezzo = new SqlMezzo();

        if (tabId != null) {
            DbFoto dFoto = unMezzo.getFoto(tabId);
            if ((dFoto != null) && (dFoto.getLaFoto() != null)) {
                return new BitmapDrawable(getResources(), dFoto.getLaFoto());
            }
        }

        if ((cheTipo != null) && cheTipo.equals("Moto")) {
            return ContextCompat.getDrawable(context, R.drawable.motorcycle_dash);
        } else {
            return ContextCompat.getDrawable(context, R.drawable.dashboard);
        }
    }


    /**
     * Same choice as drawableVehicle, returned as a Bitmap decoded from the resource when there is
     * no photo.
     */
    public Bitmap bitmapVehicle(String tabId, String cheTipo) {
        SqlMezzo unMezzo = new SqlMezzo();

        if (tabId != null) {
            DbFoto dFoto = unMezzo.getFoto(tabId);
            if ((dFoto != null) && (dFoto.getLaFoto() != null)) {
                return dFoto.getLaFoto();
            }
        }

        if ((cheTipo != null) && cheTipo.equals("Moto")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.motorcycle_dash);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.dashboard);
        }
    }

    /**
     * Central dispatcher for drawer ids. It stores the id in funzioneScelta for saved state and
     * swaps in the matching fragment. Only Photos and Settings return an intent, which the caller
     * starts. GO_PRO opens the purchase dialog. Unknown ids do nothing and return null.
     */
    private Intent scegliFunzione(int funzione) {
        Intent intentFunzione = null;
        funzioneScelta=funzione;
        if (funzione == DRAWER_HOME) {
            mettiHome();
        } else if (funzione == DRAWER_LIST) {
            mettiList(null,null);
        } else if (funzione == DRAWER_SPESE) {
            mettiSpese(null,null);
        } else if (funzione == DRAWER_NOTIFICHE) {
            mettiPromemoria(null,null);
        } else if (funzione == DRAWER_FUELCARDS) {
            mettiFuelcards(null,null);
        } else if (funzione == DRAWER_TIMELINE) {
            mettiTimeline(null,null);
        } else if (funzione == DRAWER_VIAGGI) {
            mettiViaggi(null,null);
        } else if (funzione == DRAWER_TIPISPESA) {
            mettiGestioneTipiSpesa();
        } else if (funzione == DRAWER_SPESE_FATTURE) {
            mettiListaSpeseFatture();
        } else if (funzione == DRAWER_VEDIFOTO) {
            intentFunzione = new Intent(this, ActivityViewPhotos.class);
        } else if (funzione == DRAWER_GRAFICOSHOWROOM) {
            mettiGraficiShowroom();
        } else if (funzione == DRAWER_GRAFICOSHOWROOMCARS) {
            mettiGraficiShowroomCars();
        } else if (funzione == DRAWER_STATISTICHE) {
            mettiPagerStatistiche();
        } else if (funzione == DRAWER_REPORT) {
            mettiReport();
        } else if (funzione == DRAWER_OPZIONI) {
            intentFunzione = new Intent(this, SettingsActivity.class);
        } else if (funzione == DRAWER_GESTVEICOLI) {
            mettiGestioneVeicoli(null,null);
        } else if (funzione == DRAWER_PARCHEGGI) {
            mettiVediParcheggi(null);
        } else if (funzione == DRAWER_RICERCA) {
            mettiVediRicerca();
        } else if (funzione == GO_PRO) {
            dialogGoPro();
        } else if (funzione == DRAWER_DIARIO) {
            mettiVediDiario();
        }

        return intentFunzione;
    }

    /**
     * Shows the shared empty-state text. siData hides it, and every page switch below hides it as
     * well.
     */
    public void noData() {
        noDataView.setVisibility(View.VISIBLE);
    }
    public void siData() {
        noDataView.setVisibility(View.GONE);
    }
    /**
     * Pattern shared by the page methods below. Nothing happens when that fragment type already
     * fills frame_container. Otherwise the method hides the empty-state text and makes the toolbar
     * the action bar with the home arrow, which onOptionsItemSelected turns into opening the
     * drawer. It then clears the toolbar background, sets the nav-bar colour (black on the dark
     * theme) and replaces the fragment.
     */
    private void mettiGraficiShowroom() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof GraficiShowroom)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.green_800));
            }

            GraficiShowroom nFragment = new GraficiShowroom();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            // commitAllowingStateLoss lets the switch happen even after state has been saved; in
            // that case the change may be lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Expense report page, built with the same steps and green nav bar as mettiGraficiShowroom.
     */
    private void mettiReport() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ReportSpese)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.green_800));
            }

            ReportSpese nFragment = new ReportSpese();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commitAllowingStateLoss();
        }
    }
    /**
     * Combined multi-vehicle charts page, built with the same steps as mettiGraficiShowroom.
     */
    private void mettiGraficiShowroomCars() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof GraficiShowroomCars)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.green_800));
            }

            GraficiShowroomCars nFragment = new GraficiShowroomCars();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Statistics page. newInstance receives the vehicle count, so iMezzi must already be loaded.
     * The nav bar is white on the light theme.
     */
    private void mettiPagerStatistiche() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof StatistichePager)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.white));
            }
            StatistichePager nFragment = StatistichePager.newInstance(iMezzi.size());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Applies a nav-bar colour and remembers it in coloreNavBar for onSaveInstanceState to save.
     */
    protected void coloraNavBar(int coloreNav) {
        getWindow().setNavigationBarColor(coloreNav);
        coloreNavBar = coloreNav;
    }

    /**
     * Home uses toolbar style 2: black at alpha 0 with no elevation. It neither sets the support
     * action bar nor changes the nav-bar colour.
     */
    protected void mettiHome() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (currentFragment != null && (currentFragment instanceof HomeFragment)) {
            //empty
        } else {

            noDataView.setVisibility(View.GONE);

            toolbarTrasparente = 2;
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.getBackground().setAlpha(0);
            toolbar.setElevation(0);

            HomeFragment nFragment = new HomeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * Fuel-list pager. cheRif and daCosa reach the fragment as cheId and cheFunzione: null from
     * the drawer, an entry id with "V" from search. It uses commit, which throws if called after
     * the state has been saved.
     */
    protected void mettiList(String cheRif, String daCosa) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof RifornimentiPagerFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if ((toolbar != null)) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
            }

            toolbarTrasparente = 1;

            RifornimentiPagerFragment nFragment = new RifornimentiPagerFragment();
            Bundle b = new Bundle();
            b.putString("cheId", cheRif);
            b.putString("cheFunzione", daCosa);

            nFragment.setArguments(b);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }

    /**
     * Vehicle-management page, using the expenses header colour on the light theme.
     */
    protected void mettiGestioneVeicoli(String cheId, String daCosa) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaVeicoliFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            ListaVeicoliFragment nFragment = new ListaVeicoliFragment();
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.tTestataSpese));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();

        }

    }
    /**
     * Parking page. cheId, which may be null, reaches the fragment as cheId.
     */
    protected void mettiVediParcheggi(String cheId) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaParcheggiFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            ListaParcheggiFragment nFragment = new ListaParcheggiFragment();
            Bundle bundle = new Bundle();
            bundle.putString("cheId", cheId);
            nFragment.setArguments(bundle);
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.green_900));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }
    /**
     * Diary page with a brown nav bar on the light theme.
     */
    protected void mettiVediDiario() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaDiarioFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            ListaDiarioFragment nFragment = new ListaDiarioFragment();
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.brown_800));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }
    }
    /**
     * Search page with an indigo nav bar on the light theme.
     */
    protected void mettiVediRicerca() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof RicercaFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            RicercaFragment nFragment = new RicercaFragment();
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {
                coloraNavBar(ContextCompat.getColor(this, R.color.indigo_400));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }

    /**
     * Reminder list. cheId arrives with mode "M" from notifications, "V" from search, or null from
     * the drawer.
     */
    protected void mettiPromemoria(String cheId, String daCosa) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaPromemoriaFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            Fragment nFragment = new ListaPromemoriaFragment();
            Bundle b = new Bundle();
            b.putString("cheId", cheId);
            b.putString("cheFunzione", daCosa);
            nFragment.setArguments(b);
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {

                coloraNavBar(ContextCompat.getColor(this, R.color.tTestataSpese));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }

    /**
     * Fuel-card page. The fragment gets an empty argument bundle.
     */
    protected void mettiFuelcards(String cheId, String daCosa) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaFuelcardFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            Fragment nFragment = new ListaFuelcardFragment();
            Bundle b = new Bundle();
            nFragment.setArguments(b);
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {

                coloraNavBar(ContextCompat.getColor(this, R.color.blue_grey_400));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }
    }

    /**
     * Timeline page, passing cheId and daCosa as in mettiPromemoria.
     */
    protected void mettiTimeline(String cheId, String daCosa) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaTimelineFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
                toolbarTrasparente = 1;
            }

            Fragment nFragment = new ListaTimelineFragment();
            Bundle b = new Bundle();
            b.putString("cheId", cheId);
            b.putString("cheFunzione", daCosa);
            nFragment.setArguments(b);
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {

                coloraNavBar(ContextCompat.getColor(this, R.color.teal_700));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }
    }

    /**
     * Expense-types page. Unlike most pages it leaves the action bar alone and only clears the
     * toolbar background.
     */
    protected void mettiGestioneTipiSpesa() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaTipiFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            toolbar.getBackground().setAlpha(0);
            toolbarTrasparente = 1;

            Fragment nFragment = new ListaTipiFragment();

            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {

                coloraNavBar(ContextCompat.getColor(this, R.color.brown_400));
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }

    /**
     * Invoices page. Like mettiGestioneTipiSpesa, it leaves the action bar alone.
     */
    protected void mettiListaSpeseFatture() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaSpeseFattureFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            toolbar.getBackground().setAlpha(0);

            toolbarTrasparente = 1;

            Fragment nFragment = new ListaSpeseFattureFragment();

            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {

                coloraNavBar(ContextCompat.getColor(this, R.color.green_700));
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }


    /**
     * Expenses pager, with cheId and cheFunzione as in mettiList. The nav-bar colour is not
     * changed here.
     */
    public void mettiSpese(String cheId, String daCosa) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof SpesePagerFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);


            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setHomeButtonEnabled(false);
                }
                toolbar.getBackground().setAlpha(0);
            }

            toolbarTrasparente = 1;

            Fragment nFragment = new SpesePagerFragment();
            Bundle b = new Bundle();
            b.putString("cheId", cheId);
            b.putString("cheFunzione", daCosa);
            nFragment.setArguments(b);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }
    }

    /**
     * Trips list, with arguments as in mettiList. The action bar is left alone.
     */
    protected void mettiViaggi(String cheId, String daCosa) {

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment != null && (currentFragment instanceof ListaViaggiFragment)) {
            //empty
        } else {
            noDataView.setVisibility(View.GONE);

            toolbar.getBackground().setAlpha(0);
            toolbarTrasparente = 1;

            Fragment nFragment = new ListaViaggiFragment();
            Bundle b = new Bundle();
            b.putString("cheId", cheId);
            b.putString("cheFunzione", daCosa);
            nFragment.setArguments(b);
            if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                coloraNavBar(Color.BLACK);
            } else {

                coloraNavBar(ContextCompat.getColor(this, R.color.teal_700));
            }
            System.out.println("Metti viaggi " + cheId);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, nFragment);
            transaction.commit();
        }

    }

    /**
     * View-click handler that opens the drawer.
     */
    public void ritorna(View view) {
        result.openDrawer();
    }

    /**
     * Closes the drawer only when it exists and is open.
     */
    private void chiudiDrawer() {
        if ((result != null) && (result.isDrawerOpen())) {
            result.closeDrawer();
        }
    }

    /**
     * The home button opens the drawer instead of navigating up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                result.openDrawer();
                return true;

            default:

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The drawer and the header each write their state into the bundle and return the bundle to
     * continue with. The page and toolbar fields that onCreate reads back are added after that.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (result != null) {
            android.os.Bundle b2 = result.saveInstanceState(outState);
            outState = headerResult.saveInstanceState(b2);
        }
        outState.putBoolean("inOrizzontale", inOrizzontale);
        outState.putBoolean("toolbarNascosto", toolbarNascosto);
        outState.putInt("toolbarTrasparente",toolbarTrasparente);
        outState.putInt("coloreNavBar",coloreNavBar);
        outState.putInt("funzioneScelta",funzioneScelta);

        super.onSaveInstanceState(outState);
    }



    /**
     * Back returns to Home after mettiDaEsterno; otherwise it opens the drawer and broadcasts
     * APRI_DRAWER; otherwise it exits. With double_back set, exiting needs a second press within
     * 1500 ms. Presses at 0 and 1200 ms exit. Presses at 0 and 1800 ms only show the toast again
     * and restart the window.
     */
    @Override
    public void onBackPressed() {
        // Se la funzione era stata aperta da mettiDaEsterno, torno prima alla home
        if ((result != null && tornaAHome&& result.getCurrentSelection() != DRAWER_HOME)) {
            tornaAHome=false;
            result.setSelection(DRAWER_HOME);
        } else {
            tornaAHome=false;
            if (result != null && !result.isDrawerOpen()) {
                result.openDrawer();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "APRI_DRAWER");

                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);

            } else {
                if (variePreferenze.getBoolean("double_back",false)) {
                    long time = System.currentTimeMillis();
                    if (quandoRichiestoChiusura + 1500 > time) {
                        super.onBackPressed();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.press_again), Toast.LENGTH_SHORT).show();
                        quandoRichiestoChiusura = time;
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Rebuilds the Home pager when Home is shown; any other page, or none, is left alone.
     */
    private void rinfrescaHomePager() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment == null) {
            return;
        }
        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).mettiPager();

        }
    }
    /**
     * Reloads the data of whichever page is in frame_container by mapping its class to a drawer id
     * and calling that fragment's refresh method. It returns true for an empty container or a
     * known page, and false for an unknown page. daMezzi 0 skips the vehicle list. Fuel cards and
     * Search have nothing to reload.
     */
    public boolean rinfrescaFragment(int daMezzi) {

        noDataView.setVisibility(View.GONE);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment == null) {
            return true;
        }
        boolean metti = true;
        int rinfresca = -1;
        if (currentFragment instanceof HomeFragment) {
            rinfresca = DRAWER_HOME;
        }
        if (currentFragment instanceof RifornimentiPagerFragment) {
            rinfresca = DRAWER_LIST;
        }
        if (currentFragment instanceof SpesePagerFragment) {
            rinfresca = DRAWER_SPESE;
        }
        if (currentFragment instanceof ListaPromemoriaFragment) {
            rinfresca = DRAWER_NOTIFICHE;
        }
        if (currentFragment instanceof ListaFuelcardFragment) {
            rinfresca = DRAWER_FUELCARDS;
        }
        if (currentFragment instanceof ListaTimelineFragment) {
            rinfresca = DRAWER_TIMELINE;
        }
        if ((daMezzi != 0) && (currentFragment instanceof ListaVeicoliFragment)) {
            rinfresca = DRAWER_GESTVEICOLI;
        }
        if (currentFragment instanceof ListaParcheggiFragment) {
            rinfresca = DRAWER_PARCHEGGI;
        }
        if (currentFragment instanceof RicercaFragment) {
            rinfresca = DRAWER_RICERCA;
        }
        if (currentFragment instanceof ListaDiarioFragment) {
            rinfresca = DRAWER_DIARIO;
        }
        if (currentFragment instanceof ListaViaggiFragment) {
            rinfresca = DRAWER_VIAGGI;
        }
        if (currentFragment instanceof ListaTipiFragment) {
            rinfresca = DRAWER_TIPISPESA;
        }
        if (currentFragment instanceof ListaSpeseFattureFragment) {
            rinfresca = DRAWER_SPESE_FATTURE;
        }

        if (currentFragment instanceof GraficiShowroom) {
            rinfresca = DRAWER_GRAFICOSHOWROOM;
        }
        if (currentFragment instanceof GraficiShowroomCars) {
            rinfresca = DRAWER_GRAFICOSHOWROOMCARS;
        }
        if (currentFragment instanceof StatistichePager) {
            rinfresca = DRAWER_STATISTICHE;
        }
        if (currentFragment instanceof ReportSpese) {
            rinfresca = DRAWER_REPORT;
        }

        // The else-if chain below runs exactly one refresh, chosen by the id mapped above.
        if (rinfresca == -1) {
            metti = false;

        } else if (rinfresca == DRAWER_HOME) {
            ((HomeFragment) currentFragment).caricaDati(true);

        } else if (rinfresca == DRAWER_LIST) {
            ((RifornimentiPagerFragment) currentFragment).rinfresca();

        } else if (rinfresca == DRAWER_SPESE) {
            ((SpesePagerFragment) currentFragment).rinfresca();

        } else if (rinfresca == DRAWER_NOTIFICHE) {
            ((ListaPromemoriaFragment) currentFragment).rinfrescaPromemoria();
        } else if (rinfresca == DRAWER_FUELCARDS) {
            // niente da rinfrescare
        } else if (rinfresca == DRAWER_TIMELINE) {
            ((ListaTimelineFragment) currentFragment).rinfrescaTimeline();
        } else if (rinfresca == DRAWER_GESTVEICOLI) {
            ((ListaVeicoliFragment) currentFragment).rinfrescaVeicoli();

        } else if (rinfresca == DRAWER_PARCHEGGI) {
            ((ListaParcheggiFragment) currentFragment).rinfrescaSoste();
        } else if (rinfresca == DRAWER_RICERCA) {
            // niente da rinfrescare
        } else if (rinfresca == DRAWER_DIARIO) {
            ((ListaDiarioFragment) currentFragment).rinfrescaDiario();
        } else if (rinfresca == DRAWER_VIAGGI) {
            ((ListaViaggiFragment) currentFragment).rinfrescaViaggi();
        } else if (rinfresca == DRAWER_TIPISPESA) {
            ((ListaTipiFragment) currentFragment).rinfrescaTipiSpesa();
        } else if (rinfresca == DRAWER_SPESE_FATTURE) {
            ((ListaSpeseFattureFragment) currentFragment).rinfrescaSpese();
        } else if (rinfresca == DRAWER_GRAFICOSHOWROOM) {
            ((GraficiShowroom) currentFragment).rinfresca();
        } else if (rinfresca == DRAWER_REPORT) {
            ((ReportSpese) currentFragment).rinfresca();
        } else if (rinfresca == DRAWER_GRAFICOSHOWROOMCARS) {
            ((GraficiShowroomCars) currentFragment).rinfresca();
        } else if (rinfresca == DRAWER_STATISTICHE) {
            ((StatistichePager) currentFragment).rinfrescaStat();

        }
        return metti;
    }

    /**
     * Restarts the app after 1000 ms. It launches the package's launch activity as a fresh task,
     * then ends the process with exit(0), so all in-memory state and singletons are rebuilt with
     * the new language. getLaunchIntentForPackage must not return null.
     */
    public void triggerRebirth(Context context) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);

    }

    /**
     * Unregisters the receiver, destroys the banner and deletes the whole cache directory every
     * time this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if (mAdView != null) {
            mAdView.destroy();
        }

        deleteCache(this);

    }

    /**
     * Deletes the app cache directory recursively; any error is only logged.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete: children first, then the directory itself. It stops and returns false at
     * the first entry it cannot delete, and returns false for null or a path that does not exist.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Pauses the banner only when isPro is exactly 0.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isPro == 0) {
            mAdView.pause();
        }
    }

    /**
     * Registers this activity with DBAdapter and resumes the banner for non-pro users. It starts
     * the Drive sign-in while connectDrive is set and keeps the price job in line with the
     * settings. Last it shows any pending first-run prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DBAdapter.getInstance().setActivity(this);

        if (isPro == 0) {
            mAdView.resume();
        }
        if (variePreferenze.getBoolean("connectDrive",false)) {
            signIn();

        }
        System.out.println("sche varie "+variePreferenze.getBoolean("usa_prezzi",false)+" schedula "+schedulaPrezzi);
        // A change in usa_prezzi since the last schedule forces a reschedule with an immediate
        // download. Otherwise only a changed preferred hour reschedules, without an immediate
        // download.
        if (variePreferenze.getBoolean("usa_prezzi",false) != schedulaPrezzi) {
            schedulePrezzi(true);
        } else {
            if (variePreferenze.getBoolean("usa_prezzi",false)) {
                int oraSchedulazione = oraSchedulataPrezzi;
                String cheOra = variePreferenze.getString("pref_hour_update_price", "" + oraSchedulataPrezzi);
                int cheOraInt = oraSchedulazione;
                try {
                    cheOraInt = Integer.parseInt(cheOra);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (cheOraInt != oraSchedulataPrezzi) {
                    System.out.println("Schedula cambia ora " + cheOraInt);
                    schedulePrezzi(false);
                }
            }
        }
        if (!fattoVedereNuovo) {
            whatsNew();
        }
    }
    /**
     * Replaces the header profiles with profili and rebuilds the toolbar spinner from iMezzi. It
     * runs on the UI thread because mettiMezzi calls it from a worker thread. The spinner is
     * indexed by iMezzi, and selecting a different vehicle there calls switchVeicolo and moves the
     * header profile.
     */
    private void mettiIprofili(final ArrayList<IProfile> profili) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int cha = 0;
                int chaTarget = 0;
                // Spinner labels follow iMezzi order, so spinner positions equal iMezzi indexes.
                final String[] leAuto = new String[iMezzi.size()];
                for (DbMezzo rec : iMezzi) {
                    if (rec.getTabId().equals(veicoloAttivo)) {
                        headerResult.setBackground(drawableVehicle(rec.getTabId(), rec.getTipo()));
                        profiloAttuale = cha;
                        chaTarget = cha;

                    }
                    leAuto[cha] = rec.getNome();
                    cha++;
                }
                ArrayList<IProfile> tuttiProf = new ArrayList<>();
                tuttiProf.addAll(headerResult.getProfiles());
                // The profiles are copied first, so removing them does not alter the list being
                // iterated.
                for (IProfile rag : tuttiProf) {
                    headerResult.removeProfile(rag);
                }
                cha = 0;
                for (IProfile drawerItem : profili) {
                    headerResult.addProfile(drawerItem, cha);
                    cha++;
                }
                // profiloAttuale is the active vehicle's iMezzi index, matching the identifiers
                // mettiMezzi gives the profiles.
                headerResult.setActiveProfile(profiloAttuale);

                if (MyApplication.getInstance().getNumeroTema() == 1) { // il dark
                    spinAuto.setAdapter(new MyArrayAdapter(MainActivity.this, "", leAuto, R.layout.custom_spinner_theme_black));
                } else {
                    spinAuto.setAdapter(new MyArrayAdapter(MainActivity.this, "", leAuto, R.layout.custom_spinner_theme_white));
                }
                spinAuto.setSelection(chaTarget);
                spinAuto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!(iMezzi.get(position).getTabId().equals(veicoloAttivo))) {
                            switchVeicolo(iMezzi.get(position).getTabId(), true);
                            headerResult.setActiveProfile(position);

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
            }
        });
    }

    /**
     * Loads all vehicles into iMezzi on the calling thread and computes primoMezzo. A worker
     * thread then renames the fuel expense types for the active vehicle and makes the first
     * vehicle active when none is stored. It also loads expense-type descriptions and builds one
     * header profile per vehicle that has a brand, which mettiIprofili applies.
     */
    public void mettiMezzi() {
        SqlMezzo sqMezzi = new SqlMezzo();
        iMezzi = sqMezzi.getAllMezzi(true, true);
        primoMezzo = System.currentTimeMillis();
        for (DbMezzo rec : iMezzi) {
            if (rec.getCreatedAt() < primoMezzo) {
                primoMezzo = rec.getCreatedAt();
            }
        }

        profiloAttuale = 0;
        veicoloAttivo=variePreferenze.getString("veicoloAttivo","");

        Thread thread = new Thread() {
            @Override
            public void run() {
                ArrayList<IProfile> profili = new ArrayList<>();

                int cha = 0;
                // Only the active vehicle is examined, or the first vehicle when none is active;
                // break leaves right after it.
                for (DbMezzo rec : iMezzi) {
                    if (!veicoloAttivo.equals("") && !rec.getTabId().equals(veicoloAttivo)) {
                        continue;
                    }
                    if(rec.getAlimentazione2()>0)  {
                        if ((rec.getAlimentazione1()<MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)&&(rec.getAlimentazione1()>-1))  {
                            String cheRef1 = TabAdapter.getInstance().getStrAlimentazione1(rec);
                            DBAdapter.getInstance().cambiaNomeSpesa("carburante.png", cheRef1);
                        }
                        if ((rec.getAlimentazione2()<MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.fuel_types).length)&&(rec.getAlimentazione2()>-1))  {
                            String cheRef = TabAdapter.getInstance().getStrAlimentazione2(rec);
                            DBAdapter.getInstance().cambiaNomeSpesa("carburante2.png", cheRef);
                        }
                    }
                    break;
                }
                // Imposto il primo record in auto della lista
                if ((iMezzi.size()>0)&&(veicoloAttivo.equals("")))  {
                    SharedPreferences.Editor eVeicolo = variePreferenze.edit();
                    eVeicolo.putString("veicoloAttivo", iMezzi.get(0).getTabId());
                    eVeicolo.apply();
                    veicoloAttivo=iMezzi.get(0).getTabId();
                }
                SqlTipoSpesa man = new SqlTipoSpesa();
                man.prendiDescrizioniTipiSpesa(veicoloAttivo);

                profili.clear();
                cha = 0;
                for (DbMezzo rec : iMezzi) {
                    // nomeVeicolo takes the first vehicle's name only while it is still unset.
                    if (nomeVeicolo == null) {
                        nomeVeicolo = rec.getNome();
                    }
                    // Vehicles without a brand get no profile but still advance cha, so profile
                    // identifiers keep their iMezzi positions.
                    if (rec.getMarcaVeicolo() != null) {
                        // The brand icon is the drawable named after the brand minus ".png". An
                        // empty name, a missing drawable or a failed decode falls back to "auto".
                        String nomeMarca = rec.getMarcaVeicolo().replaceAll(".png", "");
                        if (nomeMarca.equals("")) {
                            nomeMarca = "auto";
                        }
                        int id = getResources().getIdentifier(nomeMarca, "drawable", getPackageName());
                        if (id == 0) {
                            id = getResources().getIdentifier("auto", "drawable", getPackageName());
                        }
                        Bitmap bMarca = null;
                        try {
                            bMarca = BitmapFactory.decodeResource(context.getResources(), id);
                            if (bMarca == null) {
                                id = getResources().getIdentifier("auto", "drawable", getPackageName());
                                bMarca = BitmapFactory.decodeResource(context.getResources(), id);
                            }
                        } catch (Exception e) {
                            id = getResources().getIdentifier("auto", "drawable", getPackageName());
                            bMarca = BitmapFactory.decodeResource(context.getResources(), id);
                        }

                        String testo;
                        // Subtitle: unit 2 shows the reading formatted as a period from minutes;
                        // other units show the distance label followed by the reading.
                        if (rec.getUnitaDistanza() == 2) {
                            testo = TabAdapter.getPeriodoDaMinuti(rec.getOdoAttuale());
                        } else {
                            testo = TabAdapter.getInstance().getStrChilometri(rec) + " " + rec.getOdoAttuale();
                        }
                        IProfile dAggiungere;
                        // A stored colour has "#FF" replaced with "#C0", alpha 192 of 255, so
                        // #FF2196F3 becomes #C02196F3. That colour fills a mutable copy of the
                        // logo, and the logo is drawn on top. An unparsable colour leaves the copy
                        // as the plain logo.
                        if ((rec.getColore()!=null)&&!rec.getColore().equals("")) {
                            String laCol = rec.getColore().replace("#FF","#C0");
                            Bitmap coloreMarca = bMarca.copy(Bitmap.Config.ARGB_8888, true);

                            // Crea un canvas allo stesso formato dell'immagine del logo
                            Canvas canvas = new Canvas(coloreMarca);
                            try {
                                int color = Color.parseColor(laCol);
                                canvas.drawColor(color);
                            } catch (Exception e) {
                                // colore non valido: resta lo sfondo originale
                            }

                            // Sovrappone i due layer
                            canvas.drawBitmap(bMarca, 0f, 0f, null);

                            dAggiungere = new ProfileDrawerItem()
                                    .withName(rec.getNome())
                                    .withIcon(coloreMarca)
                                    .withIdentifier(cha)
                                    .withEmail(testo)
                                    .withNameShown(true)
                                    .withTag(rec.getTabId());
                        } else {
                            dAggiungere = new ProfileDrawerItem()
                                    .withName(rec.getNome())
                                    .withIcon(bMarca)
                                    .withIdentifier(cha)
                                    .withEmail(testo)
                                    .withNameShown(true)
                                    .withTag(rec.getTabId());
                        }
                        profili.add(dAggiungere);
                    }
                    cha++;

                }
                mettiIprofili(profili);
            }
        };
        thread.start();
    }

    /**
     * Reloads a visible banner so its size follows the new configuration, and recomputes the
     * toolbar's top margin from the status-bar height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mAdView != null && mAdView.isShown()) {
            reloadAd();
        }
        int[] bar = aggiustaToolBar(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, bar[0], 0, 0);
        toolbar.setLayoutParams(layoutParams);
    }

    /**
     * Replaces the banner view with a new SMART_BANNER AdView in the same parent, with the same
     * layout params and id, then loads adRequest. The parent must be a LinearLayout.
     */
    private void reloadAd() {
        mAdView.pause();
        mAdView.destroy();
        mAdView = (AdView) findViewById(R.id.adView);
        LinearLayout parentLayout = (LinearLayout) mAdView.getParent();
        ViewGroup.LayoutParams adLayoutParams = mAdView.getLayoutParams();
        // remove the old ad view from the layout
        parentLayout.removeView(mAdView);
        // create a new ad, and add to the parent layout
        mAdView = new AdView(this);
        mAdView.setId(com.dorvano.myfuellog2.R.id.adView);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        parentLayout.addView(mAdView, adLayoutParams);
        mAdView.loadAd(adRequest);
        mAdView.resume();
    }
    /**
     * Runs on the UI thread. It shows the Go Pro footer item unless mIsPremium is set or ctrSePro
     * returns 2 or more. The footer is cleared first, so repeated calls never add a second item.
     */
    public void mettiGopro() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int isPro = TabAdapter.getInstance().ctrSePro(variePreferenze);
                if (mIsPremium || isPro >= 2) {
                    result.removeAllStickyFooterItems();
                } else {
                    result.removeAllStickyFooterItems();
                    result.addStickyFooterItem(new PrimaryDrawerItem()
                            .withName(getResources().getString(R.string.go_pro))
                            .withIcon(CommunityMaterial.Icon.cmd_checkbox_marked)
                            .withSelectable(false)
                            .withIdentifier(GO_PRO));
                }
            }
        });
    }

    /**
     * The dialog offers buying (positive), closing (negative) or watching a rewarded ad (neutral).
     * autoDismiss is off, so each button dismisses explicitly. When the SKU query returns nothing,
     * the dialog stays open.
     */
    public void dialogGoPro() {
        dialogGoPro = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.going_pro))
                .customView(R.layout.alert_go_pro, true)
                .positiveText(getResources().getString(R.string.go_pro_unlock))
                .maxIconSize(R.dimen.icon_size)
                .cancelable(false)
                .backgroundColorRes(R.color.teal_700)
                .positiveColorRes(R.color.teal_100)
                .titleColorRes(R.color.teal_100)
                .negativeColorRes(R.color.teal_300)
                .negativeText(getResources().getString(android.R.string.no))
                .neutralText(R.string.reward_ad)
                .neutralColorRes(R.color.teal_100)
                .icon(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_check_teal_200_36dp)))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Processing the purchase
                        List<String> skuList = new ArrayList<> ();
                        skuList.add(SKU_PREMIUM);

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        // The SKU query is asynchronous. The billing flow launches with the first
                        // SKU found, and a BEGIN_CHECKOUT event is logged. The outcome arrives
                        // later in onPurchasesUpdated.
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {

                                        System.out.println("billing response "+skuDetailsList);
                                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                                            return;
                                        }
                                        skuDetails = skuDetailsList.get(0);

                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                        billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                                        Bundle params = new Bundle();
                                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Start");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
                                        dialogGoPro.dismiss();
                                    }
                                });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialogGoPro.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                               @Override
                               public void onClick(MaterialDialog dialog, DialogAction which) {
                                   System.out.println("Fatto share new");
                                   Toast.makeText(MainActivity.this, getString(R.string.wait), Toast.LENGTH_SHORT).show();
                                   // The progress dialog covers the ad load and is dismissed when
                                   // the ad loads or fails.
                                   mProgressDialog = new ProgressDialog(MainActivity.this);
                                   mProgressDialog.setMessage(getString(R.string.please_wait));
                                   mProgressDialog.show();

                                   FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                                       @Override
                                       public void onAdShowedFullScreenContent() {
                                       }


                                       @Override
                                       public void onAdDismissedFullScreenContent() {
                                           System.out.println("Eerrrrrrrrrore OKOKOKOKO222222 "+rewardedAd.toString());
                                           rewardedAd = null;
                                           long adesso=System.currentTimeMillis();
                                           int codiceAdesso = ("wx"+adesso+"le").hashCode();
                                           variePreferenze.edit().putLong("pref_ultima_modifica", adesso).apply();
                                           variePreferenze.edit().putInt("pref_calcolo_vettura_alt", codiceAdesso).apply();
                                           Intent broadcastIntent = new Intent();
                                           broadcastIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                           broadcastIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "REMO_PUBB");
                                           LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadcastIntent);
                                           mIsPremium = true;
                                           mettiGopro();
                                       }
                                   };

                                   RewardedAd.load(MainActivity.this, "ca-app-pub-0000000000000000/1111111111",
                                           adRequest, new RewardedAdLoadCallback() {
                                               @Override
                                               public void onAdLoaded(RewardedAd ad) {
                                                   mProgressDialog.dismiss();
                                                   rewardedAd = ad;

                                                   System.out.println("Eerrrrrrrrrore OKOKOKOKO "+ad.toString());
                                                   rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                                                   rewardedAd.show(MainActivity.this, new OnUserEarnedRewardListener() {
                                                       @Override
                                                       public void onUserEarnedReward(RewardItem rewardItem) {
                                                           // Handle the reward.
                                                           Log.d(TAG, "The user earned the reward.");
                                                       }
                                                   });
                                               }

                                               @Override
                                               public void onAdFailedToLoad(LoadAdError e) {
                                                   mProgressDialog.dismiss();
                                                   System.out.println("Eerrrrrrrrrore "+e.toString());
                                                   super.onAdFailedToLoad(e);
                                               }
                                           });
                                   dialog.dismiss();

                               }
                           }

                )
                .build();
        dialogGoPro.show();
    }

    /**
     * Reopens the database each time the activity becomes visible and marks it running for
     * openDialogFragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        DBAdapter.getInstance().open();

        // The activity is about to become visible.
        running=true;
    }

    @Override
    public void onStop() {
        super.onStop();

        running=false;
    }

    /**
     * Thread that recounts the reminder badge at background priority; each start creates a new
     * thread.
     */
    class BadgeTask extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            sistemaBadge(null, false);
        }
    }
    /**
     * On API 26+, creates channel_important (high), channel_normal (default, no sound or lights)
     * and channel_low_priority (low). Creating an existing channel id again only updates its name
     * and description, so sound and importance set here do not change for channels that already
     * exist.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            System.out.println("Inizio notification channel");
            CharSequence name = getString(R.string.channel_name_important);
            String description = getString(R.string.channel_name_important);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("channel_important", name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            CharSequence name1 = getString(R.string.channel_name_normal);
            String description2 = getString(R.string.channel_name_normal);
            int importance2 = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel2 = new NotificationChannel("channel_normal", name1, importance2);
            channel2.setDescription(description2);
            channel2.setSound(null, null);
            channel2.enableLights(false);
            NotificationManager notificationManager1 = getSystemService(NotificationManager.class);
            notificationManager1.createNotificationChannel(channel2);

            CharSequence name3 = getString(R.string.channel_name_low_priority);
            String description3 = getString(R.string.channel_name_low_priority);
            int importance3 = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel3 = new NotificationChannel("channel_low_priority", name3, importance3);
            channel3.setDescription(description3);
            NotificationManager notificationManager2 = getSystemService(NotificationManager.class);
            notificationManager2.createNotificationChannel(channel3);
            System.out.println("Inizio fine notification channel");
        }
    }
    /**
     * Returns the status-bar, action-bar and navigation-bar heights in pixels; a bar whose system
     * dimen is not found counts as 0. This class uses only index 0. The TypedArray is recycled
     * after actionBarSize is read.
     */
    public static final int[] aggiustaToolBar(Activity activity) {
        int statusBarHeight = 0;
        int actionBarHeight = 0;
        int navigationbarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationbarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        int[] quanto = new int[]{statusBarHeight, actionBarHeight, navigationbarHeight};
        System.out.println("status bar height = " + statusBarHeight + " actionBarH " + actionBarHeight + " naviBar " + navigationbarHeight);
        return quanto;
    }

    /**
     * Requests the Drive file and app-data scopes. An existing signed-in account builds the Drive
     * helper directly. Otherwise the sign-in screen opens, and onActivityResult finishes under
     * REQUEST_CODE_SIGN_IN's value. onResume calls it while connectDrive is set.
     */
    protected void signIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (googleAccount!=null&&googleAccount.getAccount()!=null) {
            new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(getApplicationContext(), googleAccount, "MyFuelLog2"));
            System.out.println("okokokokok signin account = "+googleAccount+" "+googleAccount.getDisplayName()+" "+googleAccount.getAccount());
        } else {
            // The result of the sign-in Intent is handled in onActivityResult.
            startActivityForResult(client.getSignInIntent(), 8705);
        }
    }

    /**
     * Clears both Drive preferences, with a guard for a result that arrives before the preferences
     * are loaded.
     */
    private void togliGoogleDrive() {
        if (variePreferenze!=null) {
            variePreferenze.edit().remove("connectDrive").apply();
            variePreferenze.edit().remove("useDrive").apply();
        }
    }

    /**
     * Volume keys step through drawer entries when use_volume_button is true. If the key was never
     * set, the first press asks instead; false leaves the keys to the system. Up from 1 or below
     * wraps to 5, and down from 5 or above wraps to 1, so from 3 up gives 2 and down gives 4.
     * Presses within 300 ms are swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (variePreferenze.contains("use_volume_button") && !variePreferenze.getBoolean("use_volume_button", false)) {
            return super.onKeyDown(keyCode, event);
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (!variePreferenze.contains("use_volume_button")) {
                visualizzaVolumeUpDown();
                return true;
            } else if (result != null) {
                if ((quandoFatto+300)>System.currentTimeMillis()) {
                    return true;
                }
                quandoFatto=System.currentTimeMillis();
                int pos = result.getCurrentSelectedPosition();
                if (pos > 1) {
                    pos = pos - 1;
                } else {
                    pos = 5;
                }
                // getDrawerItem and setSelection take the number as an item identifier;
                // identifiers 1–5 are Home, List, Expenses, Reminders and Trips. The name toast
                // appears only for primary items.
                if (result.getDrawerItem((long) pos) instanceof PrimaryDrawerItem) {
                    try {
                        faiToast(((PrimaryDrawerItem) result.getDrawerItem((long) pos)).getName().toString(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result.setSelection((long) pos);
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!variePreferenze.contains("use_volume_button")) {
                visualizzaVolumeUpDown();
                return true;
            }

            if ((quandoFatto+300)>System.currentTimeMillis()) {
                return true;
            }
            quandoFatto=System.currentTimeMillis();
            int pos = result.getCurrentSelectedPosition();
            if (pos < 5) {
                pos = pos + 1;
            } else {
                pos = 1;
            }
            if (result.getDrawerItem((long) pos) instanceof PrimaryDrawerItem) {
                try {
                    faiToast(((PrimaryDrawerItem) result.getDrawerItem((long) pos)).getName().toString(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            result.setSelection((long) pos);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks once whether volume keys should navigate. Either answer stores use_volume_button, so
     * onKeyDown stops asking. Dismissing without answering leaves it unset, and the next press
     * asks again.
     */
    private void visualizzaVolumeUpDown() {
        new MaterialDialog.Builder(context)
                .content(getResources().getString(R.string.want_use_volume_button))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        variePreferenze.edit().putBoolean("use_volume_button", true).apply();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        variePreferenze.edit().putBoolean("use_volume_button", false).apply();

                    }
                }).show();
    }

}
