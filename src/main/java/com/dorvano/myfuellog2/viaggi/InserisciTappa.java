package com.dorvano.myfuellog2.viaggi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.googleservices.GPSService;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.dorvano.myfuellog2.util.CalculatorDialogFragment;
import com.dorvano.myfuellog2.util.DistributoreAdapter;
import com.dorvano.myfuellog2.util.GenerateGpx;
import com.dorvano.myfuellog2.util.ImagePicker;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.TipoSpesaAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.view.IconicsButton;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker listener interfaces so that the date and time dialogs opened by
 * prendiData and prendiTempo report back to onDateSet and onTimeSet, which write straight into
 * tappaViaggio's date.
 */
public class InserisciTappa extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Keys of the extras read once in onCreate. DA_HOME equal to 1 hides the date row and changes
     * how the odometer is prefilled; RICHIESTO_TERMINE equal to 1 makes the end switch start
     * checked; TIPO_TAPPA only chooses the loader, since it is then replaced by the loaded
     * record's own type.
     */
    public static final String EXTRAS_ID_TAPPA = "ID_TAPPA";
    public static final String EXTRAS_ID_VIAGGIO = "ID_VIAGGIO";
    public static final String EXTRAS_TIPO_TAPPA = "TIPO_TAPPA";
    public static final String EXTRAS_DA_HOME = "DA_HOME";
    public static final String EXTRAS_RICHIESTO_TERMINE = "RICHIESTO_TERMINE";
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Request code handed to the place picker; the choice comes back as a local SCELTO_STAZIONE
     * broadcast, not through onActivityResult.
     */
    private static final int PLACE_PICKER_REQUEST = 3;
    /**
     * Tag sent with the place picker request; the receiver ignores SCELTO_STAZIONE broadcasts
     * whose tag differs, so picks made for other screens do not change this form.
     */
    private static final String tagPicker = "inserisciTappa";
    /**
     * Request code of the location-settings resolution dialog; its answer is read in
     * onActivityResult and stored as the Fused_location_client preference flag.
     */
    public static final int REQUEST_CHECK_SETTINGS = 7554;
    /**
     * Request code given to CalculatorDialogFragment; onActivityResult uses the returned
     * editTextId to decide whether the result goes into the amount or the odometer field.
     */
    public static final int CALCULATOR_FRAGMENT = 778;

    /**
     * Default shared preferences, read for the active vehicle id, last used coordinates, Bluetooth
     * pairing keys, the location-dialog flag, the photo picker choice and the calendar options.
     */
    private SharedPreferences variePreferenze;
    private String udid;
    /**
     * unitaDistanza is 1 unless the vehicle's distance unit is 2; it is passed to
     * DistanzaSostaTask, where 1 means kilometres and anything else miles.
     */
    private int unitaDistanza, tipoTappa;
    /**
     * idViaggio is the id of the trip's start record and idTappa the id of the record being
     * edited; idTappa is null when a new record is being created.
     */
    private String idViaggio, idTappa;
    /**
     * 1 when opened from home; then the date row is hidden and a new record keeps the current
     * time.
     */
    private int daHome;
    private int richiestoTermine;
    /**
     * True when the trip's start record has subtype 1. Saving then reloads the stored DbRif
     * instead of building a fresh one, and checking the end switch also closes the GPS track.
     */
    private boolean tappaADistanza;
    private AutoCompleteTextView edTipoSpesa;
    private TipoSpesaAdapter adapterTipo;
    private DistributoreAdapter adapterDist;
    private DbMezzo dbMezzo;
    /**
     * Icon entry of the chosen expense type; for an "other" expense registraTappa refuses to save
     * while it is still null, meaning no suggestion was picked.
     */
    private IconaSpesa is;
    private String iconaScelta;
    /**
     * The record on screen, the records just before and after its date in the same trip, and the
     * trip's start record, which is an empty TappaViaggio when there is no trip id.
     */
    private TappaViaggio tappaViaggio, tappaViaggioPrecedente, tappaViaggioSuccessiva, tappaInizialeViaggio;
    private DateFormat df;
    private AppCompatEditText edData, edTime, edOdo, edImporto, edNote;
    private AppCompatEditText rimborso, nomeViaggio;
    private Switch swAutoViaggio, rimborsoKm;
    private IconicsButton tvCalculator, tvCalculatorOdo, bottoneFaiFoto, bottoneAutoNome, bottoneFlash;
    private IconicsButton bottoneDivertimento, bottoneAffari, bottoneTrasferimento, bottoneVacanza;
    private TextView scrittaDivertimento, scrittaAffari, scrittaTrasferimento, scrittaVacanza;
    private AutoCompleteTextView nomeLuogo;
    private TextInputLayout layoutTipoSpesa, layoutNomeLuogo, layoutNomeViaggio, layoutOdo, layoutImporto, layoutNote;
    /**
     * tipoSpesa is 0 when no expense button is active, 1 to 5 for the buttons in order; 5 sends
     * the save through registraManutenzione. tipoViaggio is 1 to 4 for the trip-type buttons.
     */
    private int tipoSpesa, tipoViaggio;
    private ImageView laFoto, laFoto2;
    private FusedLocationProviderClient mFusedLocationClient;
    private GoogleMap googleMapDetail;
    private MapView mf;
    /**
     * Known places loaded once in onCreate; they feed the place autocomplete and the search for
     * the nearest place within 1000 metres after a position arrives.
     */
    private ArrayList<Distributore> iDistributori=new ArrayList<>();
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private RelativeLayout parteFoto;
    private ArrayList<Image> images;
    /**
     * modificato decides whether Back asks to save. indotto is set around each callOnClick made
     * while restoring stored values, so those simulated clicks do not count as user edits.
     */
    private boolean modificato=false, indotto=false;
    private MaterialDialog dialogFoto;
    /**
     * Counts UPDATE_LATLNG messages that came without a location; only the first three schedule
     * another settings check.
     */
    private int quantiTentativi=0;
    /**
     * Time of the last accepted settingsRequest(Activity) call, used to drop calls that come
     * within one second of it.
     */
    private long settato=0;
    /**
     * Time the coordinates were last taken from a fix; newer fixes inside two seconds still move
     * the map but leave miaLatitudine and miaLongitudine alone.
     */
    private long quandoFatto=0;
    /**
     * When set, the next picked image is saved under this name instead of a generated one; it is
     * cleared on every PICK_IMAGE_ID result.
     */
    private String fotoDaRifare;
    private static final int PICK_IMAGE_ID = 234, CAMERA=938, GALLERY=937, PDF=939;
    /**
     * Position, place id and address that are saved with the record; 0,0 is treated everywhere as
     * no position known.
     */
    private String miaPlaceId;
    private double miaLatitudine, miaLongitudine;
    private String mioIndirizzo="";
    /**
     * Form state from the record type: 1 start, 2 stop, 3 stop with subtype 1, 4 end, 5 expense.
     * Only state 1 shows the mileage refund and the auto-add switch; every other state uses the
     * switch as the trip-end toggle.
     */
    private int statoViaggio=1;
    /**
     * Start and end points of the last road-distance request made by the flash button.
     */
    private Location partenza=null, finale=null;
    /**
     * Created in onCreate on the UI thread; background location callbacks and registraManutenzione
     * post to it so map and calendar work run on that thread.
     */
    private Handler mHandler;

    private static final int UPDATE_ADDRESS = 1;
    /**
     * The message carries a Location, or null when the provider had no last fix; null triggers the
     * retry path.
     */
    private static final int UPDATE_LATLNG = 2;
    private static final int UPDATE_CALENDARIO = 10;

    /**
     * Registered in onCreate on the app's local broadcast action and unregistered in onDestroy.
     * RINFRESCA_PDF reloads the thumbnails; SCELTO_STAZIONE copies a picked place into the form.
     */
    private BroadcastReceiver receiver =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String tipoMessaggio = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipoMessaggio.equals("RINFRESCA_PDF")){
                cercaFoto();
                return;
            }
            if (tipoMessaggio.equals("SCELTO_STAZIONE")) {
                String tag=intent.getStringExtra("tag");
                if (tag!=null){
                    if (tag.equals(tagPicker)){
                        // The picked place replaces position, address and place id, and is posted
                        // as UPDATE_LATLNG exactly like a GPS fix, so the map and flash button
                        // update the same way.
                        Distributore rif=intent.getParcelableExtra("stazione");
                        miaLatitudine = rif.getLatitudine();
                        miaLongitudine = rif.getLongitudine();
                        if (rif.getIndirizzo()!=null){
                            mioIndirizzo=rif.getIndirizzo().toString();
                        }
                        miaPlaceId = rif.getIdStazione();
                        nomeLuogo.setText(rif.getNome());
                        // The provider name is left empty because only the coordinates are read
                        // from this Location.
                        Location loc=new Location("");
                        loc.setLatitude(rif.getLatitudine());
                        loc.setLongitude(rif.getLongitudine());
                        Message.obtain(mHandler, UPDATE_LATLNG, loc).sendToTarget();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 1 selects the dark theme; it is applied before setContentView so the inflated
        // layout uses it.
        int tema=MyApplication.getInstance().getNumeroTema();
        if (tema==1){
            setTheme(R.style.FullscreenThemeDark);
        }
        // Registered before the form is built so a broadcast arriving during setup is not lost;
        // the same DBAdapter context is used to unregister in onDestroy.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
        Iconics.registerFont(new CommunityMaterial());
        Iconics.markInitDone();
        setContentView(R.layout.activity_inserisci_tappa);
        // The spacer above the form gets the height of the two values returned by aggiustaToolBar
        // added together, so content starts below the translucent toolbar.
        LinearLayout perMargine= findViewById(R.id.per_margine);
        LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams)perMargine.getLayoutParams();
        int [] topBottom=MainActivity.aggiustaToolBar(this);
        marginLayoutParams.height=topBottom[0]+topBottom[1];
        perMargine.setLayoutParams(marginLayoutParams);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(this);
        // Active vehicle id from preferences, empty when none is stored; every query and save of
        // this screen uses it.
        udid = variePreferenze.getString("veicoloAttivo","");
        dbMezzo=new SqlMezzo().getMezzo(udid);
        unitaDistanza=1;
        if (dbMezzo.getUnitaDistanza()==2){
            unitaDistanza=2;
        }
        nuovaManutenzione=new DbManutenzione();
        // Removes photos left under the "temp" prefix by an earlier unsaved session, so a new
        // record starts without attachments.
        TabAdapter.getInstance().cancellaFotoAllPrefisso("temp");
        Toolbar laToolbar= findViewById(R.id.toolbar);
        if (getIntent() != null && getIntent().getExtras() != null) {
            idViaggio = getIntent().getExtras().getString(EXTRAS_ID_VIAGGIO);
            idTappa = getIntent().getExtras().getString(EXTRAS_ID_TAPPA);
            tipoTappa = getIntent().getExtras().getInt(EXTRAS_TIPO_TAPPA);
            daHome = getIntent().getExtras().getInt(EXTRAS_DA_HOME);
            richiestoTermine = getIntent().getExtras().getInt(EXTRAS_RICHIESTO_TERMINE);
            System.out.println("Tappa aaaa id viaggio " + idViaggio+" "+idTappa+" tipo="+tipoTappa);
        }
        tvCalculator = findViewById(R.id.calculator);
        tvCalculatorOdo = findViewById(R.id.calculator_odo);
        tvCalculator.setVisibility(View.VISIBLE);
        tvCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                // Falls back to 0 when the field is empty or not a number; the dialog's result
                // returns through onActivityResult under CALCULATOR_FRAGMENT.
                double importo=0;
                try {
                    importo=Double.parseDouble(edImporto.getText().toString());
                }catch (NumberFormatException nfe){
                    nfe.printStackTrace();
                }
                FragmentManager fm = getSupportFragmentManager();
                CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(udid, InserisciTappa.this,edImporto.getId(),importo, CalculatorDialogFragment.TIPO_DIVISA, CALCULATOR_FRAGMENT);
                dialog.show(fm, "dialogCalc");
            }
        });
        tvCalculatorOdo.setVisibility(View.VISIBLE);
        tvCalculatorOdo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                // Same as the amount calculator but for the odometer, parsed as an integer and
                // opened in odometer mode.
                int importo=0;
                try {
                    importo=Integer.parseInt(edOdo.getText().toString());
                }catch (NumberFormatException nfe){
                    nfe.printStackTrace();
                }
                FragmentManager fm = getSupportFragmentManager();
                CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(udid, InserisciTappa.this,edOdo.getId(),importo, CalculatorDialogFragment.TIPO_CONTAKM, CALCULATOR_FRAGMENT);
                dialog.show(fm, "dialogCalc");
            }
        });
        // Hidden until the "other" expense button is active; it holds the free expense type for
        // states that allow it.
        edTipoSpesa=findViewById(R.id.edTipoSpesa);
        edTipoSpesa.setVisibility(View.GONE);
        layoutTipoSpesa=findViewById(R.id.layout_edTipoSpesa);
        SqlRif sr=new SqlRif();
        // With a trip id the start record is loaded to learn its subtype; without one an empty
        // TappaViaggio stands in so later field reads need no null checks.
        if (idViaggio!=null) {
            tappaInizialeViaggio = sr.getTappaViaggio(dbMezzo, idViaggio);
            if (tappaInizialeViaggio.getSottoTipo() == 1) {
                tappaADistanza = true;
            }
        }else{
            tappaInizialeViaggio=new TappaViaggio();
        }

        // An expense (120) lives in the maintenance table, so its fields are copied into a
        // TappaViaggio and the rest of the form handles it like any other record; statoViaggio is
        // 5 for it.
        if (idTappa!=null){
            if (tipoTappa==120) {
                statoViaggio=5;
                DbManutenzione dm = new SqlManutenzione().getManutenzione(idTappa);
                tappaViaggio=new TappaViaggio();
                tappaViaggio.setId(dm.getTabId());
                tappaViaggio.setLatitudine(dm.getLatitudine());
                tappaViaggio.setLongitudine(dm.getLongitudine());
                tappaViaggio.setIndirizzo(dm.getIndirizzo());
                tappaViaggio.setPlaceId(dm.getPlaceId());
                tappaViaggio.setDataTappa(dm.getDataManutenzione());
                tappaViaggio.setIcona(dm.getIcona());
                tappaViaggio.setIdViaggio(dm.getViaggio());
                tappaViaggio.setNote(dm.getNote());
                tappaViaggio.setOdo(dm.getOdo());
                tappaViaggio.setSpesaAltro(dm.getPrezzo());
                tappaViaggio.setTipoTappa(tipoTappa);
                tappaViaggio.setNome(dm.getOfficina());
                iconaScelta=dm.getIcona();
                is=DBAdapter.getInstance().getIconaSpesa(iconaScelta);
                edTipoSpesa.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                edTipoSpesa.setVisibility(View.VISIBLE);
            }else{
                tappaViaggio = sr.getTappaViaggio(dbMezzo, idTappa);
            }
            System.out.println("Tappa tipo tappa preima "+tipoTappa);
            // The loaded record's own type replaces the extra, so titles, visibility and saving
            // follow what is stored.
            tipoTappa=tappaViaggio.getTipoTappa();
            System.out.println("Tappa tipo tappa "+tipoTappa);
            // The checks run in order, so a stop with subtype 1 first gets 2 and then 3.
            if (tipoTappa==101){
                statoViaggio=1;
            }
            if (tipoTappa==102){
                statoViaggio=2;
            }
            if (tipoTappa==102 && tappaViaggio.getSottoTipo()==1){
                statoViaggio=3;
            }
            if (tipoTappa==103){
                statoViaggio=4;
            }
            System.out.println("tipo=" + tipoTappa + " stato=" + tappaViaggio.getSottoTipo() + " "+tappaViaggioPrecedente);
        }else{
            // A new record is stamped with the current time; the date fields below may show and
            // change it.
            tappaViaggio = new TappaViaggio();
            tappaViaggio.setDataTappa(System.currentTimeMillis());
            // Opened from home, or with no trip, the state comes from the extra type alone.
            // Otherwise a new stop is prefilled from the trip: creaTappaDaViaggio copies the last
            // record with the next odometer value and riempiTappa turns it into a TappaViaggio.
            if (daHome==1 || idViaggio==null){
                if (tipoTappa==101){statoViaggio=1;}
                if (tipoTappa==102){statoViaggio=2;}
                if (tipoTappa==102 && tappaViaggio.getSottoTipo()==1){statoViaggio=3;}
                if (tipoTappa==103){statoViaggio=4;}
            }else{
                System.out.println("inizio lettura viaggio");
                DbRif raccorda = creaTappaDaViaggio(idViaggio, 102, false);
                System.out.println("fine lettura viaggio");
                tappaViaggio=sr.riempiTappa(dbMezzo,raccorda,0,0.0);
                statoViaggio=2;
            }
        }
        // Neighbours are looked up by the record's date within the trip; the previous one feeds
        // the flash button and the odometer suggestion, both are used to find a paired stop when
        // saving.
        if (idViaggio!=null){
            tappaViaggioPrecedente=sr.prendiTappaPrecedente(idViaggio,tappaViaggio.getDataTappa());
            System.out.println("inizio preso contaKm "+tappaViaggioPrecedente.getOdo());
            tappaViaggioSuccessiva=sr.prendiTappaSuccessiva(idViaggio,tappaViaggio.getDataTappa());
        }
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        LinearLayout rigaData = findViewById(R.id.riga_date);
        if (daHome==1){
            rigaData.setVisibility(View.GONE);
        }
        // When a new record has no date the fields show now while tappaViaggio's date stays 0, and
        // registraTappa then uses the time of saving. Opened from home this branch builds no date
        // fields at all.
        if (idTappa==null && tappaViaggio.getDataTappa()==0) {
            if (daHome != 1) {
                edData = findViewById(R.id.edData);
                edData.setText(df.format(System.currentTimeMillis()));
                edData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prendiData(v);
                    }
                });
                edTime = findViewById(R.id.edTime);
                edTime.setText(DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR));
                edTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prendiTempo(v);
                    }
                });
            }
        }else {
            edData = findViewById(R.id.edData);
            // An existing record shows its stored date; a new one shows now and has its date reset
            // to now, replacing any date copied from the trip.
            if (idTappa!=null){
                edData.setText(df.format(tappaViaggio.getDataTappa()));
            }else{
                edData.setText(df.format(System.currentTimeMillis()));
                tappaViaggio.setDataTappa(System.currentTimeMillis());
            }
            edData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prendiData(v);
                }
            });
            edTime = findViewById(R.id.edTime);
            if (idTappa!=null){
                edTime.setText(DateUtils.formatDateTime(this, tappaViaggio.getDataTappa(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR));
            }else{
                edTime.setText(DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR));
            }
            edTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prendiTempo(v);
                }
            });
        }
        if (laToolbar != null) {
            setSupportActionBar(laToolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            System.out.println("Tappa prima di visualizza "+tipoTappa);
            if (ab != null) {
                // Titles follow the record type; without a trip id the screen is always titled as
                // a trip start.
                if (idViaggio != null) {
                    if (tipoTappa == 101) {
                        ab.setTitle(getString(R.string.trip_start));
                    } else if (tipoTappa == 102) {
                        ab.setTitle(getString(R.string.trip_stop));
                    } else if (tipoTappa == 120) {
                        ab.setTitle(getString(R.string.expense));
                    } else {
                        ab.setTitle(getString(R.string.trip_end));
                    }
                }else{
                    ab.setTitle(getString(R.string.trip_start));
                }
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            laToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            laToolbar.getBackground().setAlpha(90);
        }
        // Only a trip start shows the trip-type icons, their captions and the trip name row.
        if (tipoTappa==101){
            LinearLayout riga = findViewById(R.id.riga_icone);
            riga.setVisibility(View.VISIBLE);
            riga = findViewById(R.id.riga_sotto_icone);
            riga.setVisibility(View.VISIBLE);
            riga = findViewById(R.id.linea_nome_viaggio);
            riga.setVisibility(View.VISIBLE);
        }else{
            LinearLayout riga = findViewById(R.id.riga_icone);
            riga.setVisibility(View.GONE);
            riga = findViewById(R.id.riga_sotto_icone);
            riga.setVisibility(View.GONE);
            riga = findViewById(R.id.linea_nome_viaggio);
            riga.setVisibility(View.GONE);
        }
        bottoneDivertimento=findViewById(R.id.bottone_divertimento);
        bottoneAffari=findViewById(R.id.bottone_affari);
        bottoneTrasferimento=findViewById(R.id.bottone_trasferimento);
        bottoneVacanza=findViewById(R.id.bottone_vacanza);
        scrittaDivertimento=findViewById(R.id.scritta_divertimento);
        scrittaAffari=findViewById(R.id.scritta_affari);
        scrittaTrasferimento=findViewById(R.id.scritta_trasferimento);
        scrittaVacanza=findViewById(R.id.scritta_vacanze);
        // The four trip-type buttons work as a radio group: the clicked one and its caption are
        // coloured, the others greyed, and tipoViaggio becomes 1 to 4.
        bottoneDivertimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                bottoneDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.light_blue_400));
                scrittaDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.light_blue_600));
                bottoneAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                tipoViaggio=1;
                if (!indotto){
                    modificato=true;
                }
            }
        });
        bottoneAffari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                bottoneDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.light_blue_700));
                scrittaAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.light_blue_700));
                bottoneTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                tipoViaggio=2;
                if (!indotto){
                    modificato=true;
                }
            }
        });
        bottoneTrasferimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                bottoneDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.orange_700));
                scrittaTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.orange_700));
                bottoneVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                tipoViaggio=3;
                if (!indotto){
                    modificato=true;
                }
            }
        });
        bottoneVacanza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                bottoneDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaDivertimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaAffari.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                scrittaTrasferimento.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_600));
                bottoneVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_400));
                scrittaVacanza.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_600));
                tipoViaggio=4;
                if (!indotto){
                    modificato=true;
                }
            }
        });
        // Unlike the trip types these expense buttons toggle: clicking the active one greys it and
        // sets tipoSpesa back to 0.
        final IconicsButton spesaMeal = findViewById(R.id.bottone_spesa_meal);
        final IconicsButton spesaHotel = findViewById(R.id.bottone_spesa_hotel);
        final IconicsButton spesaCitta = findViewById(R.id.bottone_spesa_citta);
        final IconicsButton spesaBeach = findViewById(R.id.bottone_spesa_beach);
        final IconicsButton spesaOther = findViewById(R.id.bottone_spesa_other);

        laFoto=findViewById(R.id.la_foto);
        laFoto2=findViewById(R.id.la_foto2);
        parteFoto=findViewById(R.id.parte_foto);
        parteFoto.setVisibility(View.GONE);
        bottoneFaiFoto=findViewById(R.id.bottone_fai_foto);
        bottoneFaiFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                richiediFoto(false, false);
            }
        });
        // Expense types for the vehicle used as suggestions in the free expense field.
        final ArrayList<DbTipoSpesa> iTipo=new SqlTipoSpesa().getAllTipoSpesa(udid, true, 2, true);

        spesaMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                spesaHotel.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaCitta.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaBeach.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaOther.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                edTipoSpesa.setVisibility(View.GONE);
                if (tipoSpesa!=1){
                    spesaMeal.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_500));
                    tipoSpesa=1;
                }else{
                    spesaMeal.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                    tipoSpesa=0;
                }
                if (!indotto){
                    modificato=true;
                }
            }
        });
        spesaHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                spesaMeal.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaCitta.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaBeach.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaOther.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                edTipoSpesa.setVisibility(View.GONE);
                if (tipoSpesa!=2){
                    spesaHotel.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_500));
                    tipoSpesa=2;
                }else{
                    spesaHotel.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                    tipoSpesa=0;
                }
                if (!indotto){
                    modificato=true;
                }
            }
        });
        spesaCitta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                spesaHotel.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaMeal.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaBeach.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaOther.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                edTipoSpesa.setVisibility(View.GONE);
                if (tipoSpesa!=3){
                    spesaCitta.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_500));
                    tipoSpesa=3;
                }else{
                    spesaCitta.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                    tipoSpesa=0;
                }
                if (!indotto){
                    modificato=true;
                }
            }
        });
        spesaBeach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                spesaHotel.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaCitta.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaMeal.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaOther.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                edTipoSpesa.setVisibility(View.GONE);
                if (tipoSpesa!=4){
                    spesaBeach.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_500));
                    tipoSpesa=4;
                }else{
                    spesaBeach.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                    tipoSpesa=0;
                }
                if (!indotto){
                    modificato=true;
                }
            }
        });
        // "Other" is the only expense button that shows and focuses the free type field, since
        // tipoSpesa 5 needs a described type to save.
        spesaOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                spesaHotel.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaCitta.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaBeach.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                spesaMeal.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                if (tipoSpesa!=5){
                    spesaOther.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.green_500));
                    tipoSpesa=5;
                    edTipoSpesa.setVisibility(View.VISIBLE);
                    edTipoSpesa.requestFocus();
                }else{
                    spesaOther.setTextColor(ContextCompat.getColor(InserisciTappa.this, R.color.grey_400));
                    tipoSpesa=0;
                    edTipoSpesa.setVisibility(View.GONE);
                }
                if (!indotto){
                    modificato=true;
                }
            }
        });
        System.out.println("Stato viaggio = "+statoViaggio+" idTappa="+idTappa+" idViaggio="+idViaggio);
        // For an expense record the four fixed buttons are hidden, "other" is clicked with indotto
        // set so nothing is marked modified, and then "other" is hidden too, leaving only the free
        // type field.
        if (tipoTappa==120){
            spesaMeal.setVisibility(View.GONE);
            spesaHotel.setVisibility(View.GONE);
            spesaCitta.setVisibility(View.GONE);
            spesaBeach.setVisibility(View.GONE);
            indotto=true;
            spesaOther.callOnClick();
            indotto=false;
            spesaOther.setVisibility(View.GONE);
        }else if (idViaggio==null) {
            // Without a trip the "other" expense cannot be chosen.
            spesaOther.setVisibility(View.GONE);
        }

        edTipoSpesa.setSelectAllOnFocus(true);
        adapterTipo = new TipoSpesaAdapter(this, iTipo);
        edTipoSpesa.setAdapter(adapterTipo);
        edTipoSpesa.setThreshold(0);
        // Picking a suggestion sets both the icon name saved with the expense and the IconaSpesa
        // that validation checks; typing text without picking leaves them unchanged.
        edTipoSpesa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DbTipoSpesa item = (DbTipoSpesa) parent.getItemAtPosition(position);
                iconaScelta=item.getIcona();
                is=DBAdapter.getInstance().getIconaSpesa(item.getIcona());
                edImporto.requestFocus();
                if (!indotto){
                    modificato=true;
                }
            }
        });
        final IconicsButton bottoneCercaLuogo = findViewById(R.id.bottone_search);
        bottoneCercaLuogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                TabAdapter.getInstance().attendi1secondo(rif);
                // The picker opens at the record's stored position, else at the current one, else
                // at the last used coordinates from preferences; 0,0 counts as unknown at each
                // step.
                double lat=0, lng=0;
                if (tappaViaggio.getLatitudine() == 0 && tappaViaggio.getLongitudine() == 0) {
                    if (miaLatitudine == 0 && miaLongitudine == 0) {
                        lat = TabAdapter.getDouble(variePreferenze, "pref_ultima_lat_usata", 0);
                        lng = TabAdapter.getDouble(variePreferenze, "pref_ultima_lng_usata", 0);
                    } else {
                        lat = miaLatitudine;
                        lng = miaLongitudine;
                    }
                }else {
                    lat=tappaViaggio.getLatitudine();
                    lng=tappaViaggio.getLongitudine();
                }
                TabAdapter.lanciaPlacePicker(2000, lat, lng, InserisciTappa.this, tagPicker, PLACE_PICKER_REQUEST) ;
            }
        });
        final IconicsButton bottonePlace = findViewById(R.id.bottone_place);
        bottonePlace.setVisibility(View.GONE);

        // Grouping is off so an odometer such as 15230 is shown without separators and still
        // parses with Integer.parseInt when saving.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        // Suggested odometer is the vehicle's current value plus one; for a new record it is
        // instead the road odometer found for now plus one, for example 15230 becomes 15231.
        int nuovoOdo=dbMezzo.getOdoAttuale()+1;
        System.out.println("Tiporif 1 "+dbMezzo.getOdoAttuale());
        if (tappaViaggio.getId()==null || tappaViaggio.getId().equals("")) {
            Calendar c = Calendar.getInstance();
            int [] odoDaIn=sr.cercaOdoInDataViaggi(udid,c.getTime(),null);
            int odoDaStrada=odoDaIn[0];
            int odoAltro=odoDaIn[1];
            nuovoOdo=odoDaStrada+1;
        }
        System.out.println("Tiporif 2 "+dbMezzo.getOdoAttuale());
        nomeLuogo = findViewById(R.id.nome_luogo);
        layoutNomeLuogo = findViewById(R.id.layout_nome_luogo);
        edOdo = findViewById(R.id.odo);
        layoutOdo = findViewById(R.id.layout_odo);
        iDistributori=sr.getAllLuoghi(null,false);
        adapterDist = new DistributoreAdapter(this, iDistributori);
        nomeLuogo.setAdapter(adapterDist);
        nomeLuogo.setThreshold(0);
        nomeLuogo.setOnItemClickListener((parent, view, position, id) -> {
            Distributore item = (Distributore) parent.getItemAtPosition(position);
            if (item.getIndirizzo()!=null) {
                mioIndirizzo=item.getIndirizzo().toString();
            }
            miaPlaceId = item.getIdStazione();
            nomeLuogo.setText(item.getNome());
        });
        // Unit 2 stores minutes but edits hours with decimals: 750 stored is shown as "12.5", and
        // registraTappa turns 12.5 back into 750.
        if (dbMezzo.getUnitaDistanza()==2){
            layoutOdo.setHint(getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // From home only unit 2 gets a suggested value; otherwise a stored odometer above 0 is
        // shown, and failing that unit 2 again gets the suggestion while other units stay empty.
        if (daHome==1){
            if (dbMezzo.getUnitaDistanza()==2){
                edOdo.setText(String.format(Locale.US, "%.1f", nuovoOdo/60.0));
            }
        }else if (tappaViaggio.getOdo()>0) {
            if (dbMezzo.getUnitaDistanza()==2){
                edOdo.setText(String.format(Locale.US, "%.1f", tappaViaggio.getOdo()/60.0));
            }else {
                edOdo.setText(nf.format(tappaViaggio.getOdo()));
            }
        }else if (dbMezzo.getUnitaDistanza()==2){
            edOdo.setText(String.format(Locale.US, "%.1f", nuovoOdo/60.0));
        }
        edImporto = findViewById(R.id.importo);
        layoutImporto = findViewById(R.id.layout_importo);
        edNote = findViewById(R.id.note);
        layoutNote = findViewById(R.id.layout_note);
        // Inside a trip the amount is focused first; a later check moves focus to the odometer
        // when it is still empty.
        if (idViaggio!=null){
            edImporto.requestFocus();
        }
        System.out.println("Tiporif 3 "+dbMezzo.getOdoAttuale());
        nomeViaggio = findViewById(R.id.nome_viaggio);
        layoutNomeViaggio = findViewById(R.id.layout_nome_viaggio);
        // The auto name is the localized word for trip followed by the current time, for example
        // "Trip 2024/05/01 09:30" in an English locale.
        final SimpleDateFormat sdfVia = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        bottoneAutoNome = findViewById(R.id.bottone_auto_nome);
        bottoneAutoNome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                String adesso=sdfVia.format(new Date());
                nomeViaggio.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.trip), adesso));
                if (!indotto){
                    modificato=true;
                }
            }
        });
        // The flash button fills the odometer from the road distance to the previous record. It is
        // hidden for hour-based vehicles and shown only when the previous record has an id, an
        // odometer and a position, and a current position is known.
        bottoneFlash=findViewById(R.id.bottone_flash);
        bottoneFlash.setVisibility(View.GONE);
        if (tappaViaggioPrecedente!=null){
            System.out.println("Tappa viaggio precedente "+tappaViaggioPrecedente.getOdo()+" "+tappaViaggioPrecedente.getIndirizzo());
        }
        if (tappaViaggioPrecedente!=null && tappaViaggioPrecedente.getId()!=null && !tappaViaggioPrecedente.getId().equals("") && tappaViaggioPrecedente.getOdo()!=0
            && (tappaViaggioPrecedente.getLatitudine()!=0 || tappaViaggioPrecedente.getLongitudine()!=0) && (miaLatitudine!=0 || miaLongitudine!=0)){
            if (dbMezzo.getUnitaDistanza()!=2) {
                bottoneFlash.setVisibility(View.VISIBLE);
            }
        }
        bottoneFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rif) {
                // Both ends must be known; the result arrives in DistanzaSostaTask.onPostExecute,
                // which writes the previous odometer plus the distance.
                if (miaLatitudine!=0 || miaLongitudine!=0) {
                    System.out.println("Lat " + miaLatitudine + " " + partenza + " fin " + finale);
                    if (tappaViaggioPrecedente != null && tappaViaggioPrecedente.getOdo() != 0
                            && (tappaViaggioPrecedente.getLatitudine() != 0 || tappaViaggioPrecedente.getLongitudine() != 0)) {
                        partenza = new Location("");
                        partenza.setLatitude(tappaViaggioPrecedente.getLatitudine());
                        partenza.setLongitude(tappaViaggioPrecedente.getLongitudine());
                        finale = new Location("");
                        finale.setLatitude(miaLatitudine);
                        finale.setLongitude(miaLongitudine);
                        calcolaDistanza(unitaDistanza, partenza, finale);
                        if (!indotto){
                            modificato=true;
                        }
                    }
                }
            }
        });
        // The same switch serves two roles: at a trip start it means auto add, in every other
        // state it means end the trip.
        swAutoViaggio=findViewById(R.id.termine_switch);
        System.out.println("TAPPAADISTANZA? "+tappaADistanza+" switch "+statoViaggio+" idTappa "+idTappa+" rt "+richiestoTermine+" tv "+tappaViaggio.getTipoTappa());
        if (statoViaggio==1){
            final LinearLayout lrim = findViewById(R.id.llayout_rimborso);
            TextView rimborsoCurrency=findViewById(R.id.misura_2);
            rimborsoCurrency.setText(String.format("%s / %s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrChilometri(dbMezzo)));
            rimborso=findViewById(R.id.rimborso);
            rimborsoKm=findViewById(R.id.rimborso_km);
            lrim.setVisibility(View.VISIBLE);
            // A remote-tracked trip hides the auto-add switch and leaves it off.
            if (tappaADistanza) {
                swAutoViaggio.setVisibility(View.GONE);
                swAutoViaggio.setChecked(false);
            }else {
                // The switch appears only when a Bluetooth preference is linked to this vehicle;
                // it is on for a new trip or when the start record's place name begins with the
                // "*AUTO*" prefix written at save time.
                String conBlu = cercaSeBluetooth(udid);
                if (!conBlu.equals("")) {
                    swAutoViaggio.setVisibility(View.VISIBLE);
                    swAutoViaggio.setText(getString(R.string.auto_add));
                    if (idViaggio == null || tappaInizialeViaggio.getGestoreBenzina().startsWith("*AUTO*")) {
                        swAutoViaggio.setChecked(true);
                    } else {
                        swAutoViaggio.setChecked(false);
                    }
                }
            }
            // Turning the refund on with an empty rate fills in the price of the mileage_repayment
            // expense type when that price is above 0.
            rimborsoKm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    if (isChecked){
                        if (rimborso.getText().toString().equals("")){
                            DbTipoSpesa rimborsoSpesa=new SqlTipoSpesa().getTipoSpesa(udid, "mileage_repayment.png");
                            if (rimborsoSpesa!=null && rimborsoSpesa.getPrezzo()>0) {
                                rimborso.setText(""+rimborsoSpesa.getPrezzo());
                            }
                        }
                    }
                }
            });
            // Editing a trip that already has a refund restores the switch and the rate stored on
            // the start record.
            if (idViaggio!=null && tappaInizialeViaggio!=null) {
                if (tappaInizialeViaggio.getConRimborsoKm()>0) {
                    rimborsoKm.setChecked(true);
                    rimborso.setText("" + tappaInizialeViaggio.getRimborsoKm());
                }
            }
        }else {
            // An expense opened for editing without a request to end the trip gets no end switch.
            // Otherwise it is checked when termination was requested or the record is already an
            // end (103).
            if (richiestoTermine == 0 && idTappa != null && tipoTappa==120) {
                swAutoViaggio.setVisibility(View.GONE);
                swAutoViaggio.setChecked(false);
            } else {
                swAutoViaggio.setVisibility(View.VISIBLE);
                swAutoViaggio.setText(getString(R.string.trip_end));
                if (richiestoTermine == 1 || tappaViaggio.getTipoTappa() == 103) {
                    swAutoViaggio.setChecked(true);
                } else {
                    swAutoViaggio.setChecked(false);
                }
            }
        }

        mf=findViewById(R.id.map_detail);

        // Created without a Looper argument, so it binds to the looper of the thread running
        // onCreate, the UI thread; callbacks from other threads use it to reach the views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_LATLNG:
                        if (msg.obj!=null) {
                            Location loc = (Location) msg.obj;
                            mf.setVisibility(View.VISIBLE);
                            // The map view is created and asked for a map on every position
                            // message, and the callback moves the pin to the new coordinates.
                            mf.onCreate(null);
                            mf.getMapAsync(onMapReadyCallback1(loc.getLatitude(),loc.getLongitude()));
                            // Once a position is known the flash button can appear, under the same
                            // unit rule as in onCreate.
                            if (tappaViaggioPrecedente!=null && (tappaViaggioPrecedente.getLatitudine()!=0 || tappaViaggioPrecedente.getLongitudine()!=0)) {
                                if (dbMezzo.getUnitaDistanza() != 2) {
                                    bottoneFlash.setVisibility(View.VISIBLE);
                                }
                            }
                            // on a new stop, suggest the nearest known place within 1 km
                            if (tappaViaggio==null || tappaViaggio.getId()==null) {
                                // Places without coordinates are skipped and distances are in
                                // metres. If the user already typed a place, no search runs, the
                                // distance stays 999999 and no suggestion is made.
                                boolean vuoto = nomeLuogo.getText().toString().equals("");
                                double distanzaMasiglia = 999999;
                                Distributore primo = null;
                                if (vuoto) {
                                    for (Distributore dist : iDistributori) {
                                        if (dist.getLatitudine() == 0 && dist.getLongitudine() == 0) {
                                            continue;
                                        }
                                        Location arrivo = new Location("");
                                        arrivo.setLatitude(dist.getLatitudine());
                                        arrivo.setLongitude(dist.getLongitudine());
                                        double distanza = loc.distanceTo(arrivo);
                                        if (distanza < distanzaMasiglia) {
                                            System.out.println("Scelto " + dist.getNome() + " " + dist.getIndirizzo());
                                            distanzaMasiglia = distanza;
                                            primo = dist;
                                        }
                                    }
                                }
                                // Example: with places 850 m and 2.3 km away, the 850 m one is
                                // filled in; with the nearest 1.2 km away the field stays empty.
                                if (distanzaMasiglia < 1000) {
                                    // The watcher is detached while filling in so the suggestion
                                    // does not count as a user change.
                                    nomeLuogo.removeTextChangedListener(textWatcher);
                                    nomeLuogo.setText(primo.getNome());
                                    nomeLuogo.addTextChangedListener(textWatcher);
                                }
                            }
                        }else{
                            // A missing fix schedules another settings check after five seconds;
                            // counts 1 to 3 retry, the fourth miss stops retrying.
                            quantiTentativi++;
                            if (quantiTentativi<4){
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        settingsRequest(InserisciTappa.this,true);
                                    }
                                }, 5000);
                            }
                        }
                        break;
                    case UPDATE_CALENDARIO:
                        // The expense saved by registraManutenzione becomes a calendar event, as in the expense list.
                        GoogleAccountCredential credenziale = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/calendar"))
                                .setBackOff(new ExponentialBackOff());
                        // The calendar credential uses the account name saved in preferences and
                        // exponential back-off; the task runs asynchronously with the saved
                        // expense from the message.
                        credenziale.setSelectedAccountName(variePreferenze.getString("accountName", null));
                        new AggiornaCalendarioTask(credenziale, (DbManutenzione) msg.obj, dbMezzo, InserisciTappa.this).execute();
                        break;
                }
            }
        };
        // The trip name and type come from the start record; the matching trip-type button is
        // clicked with indotto set so restoring it does not mark the form modified.
        if (tappaInizialeViaggio!=null){
            nomeViaggio.setText(tappaInizialeViaggio.getIdViaggio());
            tipoViaggio=tappaInizialeViaggio.getTipoViaggio();
            System.out.println("TappaInizialeViaggio = "+tappaInizialeViaggio.getNome()+" e "+tappaInizialeViaggio.getTipoTappa()+" o "+tipoViaggio);
            if (tipoViaggio==1){
                indotto=true;
                bottoneDivertimento.callOnClick();
                indotto=false;
            }
            if (tipoViaggio==2){
                indotto=true;
                bottoneAffari.callOnClick();
                indotto=false;
            }
            if (tipoViaggio==3){
                indotto=true;
                bottoneTrasferimento.callOnClick();
                indotto=false;
            }
            if (tipoViaggio==4){
                indotto=true;
                bottoneVacanza.callOnClick();
                indotto=false;
            }
        }
        // Restores an existing record's note, expense button, amount, place name, photos and
        // position; the expense button is again clicked with indotto set.
        if (tappaViaggio!=null && tappaViaggio.getId()!=null) {
            System.out.println("TappaInizialeViaggio tipo = "+tappaInizialeViaggio.getTipoViaggio());
            edNote.setText(tappaViaggio.getNote());
            if (tappaViaggio.getTipoSpesa()!=0){
                if (tappaViaggio.getTipoSpesa()==1){
                    indotto=true;
                    spesaMeal.callOnClick();
                    indotto=false;
                }
                if (tappaViaggio.getTipoSpesa()==2){
                    indotto=true;
                    spesaHotel.callOnClick();
                    indotto=false;
                }
                if (tappaViaggio.getTipoSpesa()==3){
                    indotto=true;
                    spesaCitta.callOnClick();
                    indotto=false;
                }
                if (tappaViaggio.getTipoSpesa()==4){
                    indotto=true;
                    spesaBeach.callOnClick();
                    indotto=false;
                }
                if (tappaViaggio.getTipoSpesa()==5){
                    indotto=true;
                    spesaOther.callOnClick();
                    indotto=false;
                }
            }
            // An amount of 0 is left empty rather than shown as "0.0".
            if (tappaViaggio.getSpesaAltro()>0){
                edImporto.setText(""+tappaViaggio.getSpesaAltro());
            }
            System.out.println("tttt Tappa viaggio "+tappaViaggio.getNome()+" id "+tappaViaggio.getPlaceId());
            // The "*AUTO*" prefix added at save time is cut off for display, so "*AUTO*Home" shows
            // as "Home"; it is written again on save when the switch is on.
            String soloNome=(tappaViaggio.getNome()==null)?"":tappaViaggio.getNome();
            if (soloNome.startsWith("*AUTO*")){
                soloNome=soloNome.substring(6);
            }
            nomeLuogo.setText(soloNome);
            cercaFoto();
            miaPlaceId = tappaViaggio.getPlaceId();
            miaLatitudine = tappaViaggio.getLatitudine();
            miaLongitudine = tappaViaggio.getLongitudine();
            mioIndirizzo=tappaViaggio.getIndirizzo();
        }
        System.out.println("Test mial = "+miaLatitudine+","+miaLongitudine);
        // Without a stored position the device location is requested; with one it is posted
        // directly and no location request is made.
        if (miaLatitudine == 0 && miaLongitudine == 0) {
            settingsRequest(this);
        }else {
            Location loc=new Location("");
            loc.setLatitude(miaLatitudine);
            loc.setLongitude(miaLongitudine);
            Message.obtain(mHandler, UPDATE_LATLNG, loc).sendToTarget();
        }
        // Deletes leftover temporary photos again after the record and its photos have been
        // loaded.
        TabAdapter.getInstance().cancellaFotoAllPrefisso("temp");
        if (edOdo.getText().toString().equals("")){
            edOdo.requestFocus();
        }
        // Watchers are attached only after every field has been filled programmatically, so only
        // later edits set modificato.
        edTipoSpesa.addTextChangedListener(textWatcher);
        edData.addTextChangedListener(textWatcher);
        edTime.addTextChangedListener(textWatcher);
        nomeViaggio.addTextChangedListener(textWatcher);
        edOdo.addTextChangedListener(textWatcher);
        edNote.addTextChangedListener(textWatcher);
        edImporto.addTextChangedListener(textWatcher);
        nomeLuogo.addTextChangedListener(textWatcher);
    }


    /**
     * Builds a callback that remembers the coordinates to show; it stores the map in
     * googleMapDetail for later repositioning.
     */
    public OnMapReadyCallback onMapReadyCallback1(final double latitudine, final double longitudine) {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                MapsInitializer.initialize(InserisciTappa.this);
                mMap.getUiSettings().setMapToolbarEnabled(true);
                googleMapDetail = mMap;
                riposizionaMapDetail(latitudine,longitudine);
            }
        };
    }

    /**
     * Does nothing until a map is ready; otherwise clears earlier markers so only one pin stays,
     * and centres the camera on it without animation.
     */
    private void riposizionaMapDetail(double latitudine, double longitudine){
        if (googleMapDetail!=null) {
            googleMapDetail.clear();
            BitmapDescriptor pinCurrent = BitmapDescriptorFactory.fromResource(R.drawable.pin_here);
            LatLng nuova = new LatLng(latitudine, longitudine);
            googleMapDetail.addMarker(new MarkerOptions().position(nuova).icon(pinCurrent));
            googleMapDetail.moveCamera(CameraUpdateFactory.newLatLng(nuova));
        }
    }


    /**
     * Looks through every preference key starting with "bluetooth_" whose value splits on tabs
     * into at least two fields with the first equal to the vehicle id. Returns the last such key
     * met in map order, or "" when none matches.
     */
    private String cercaSeBluetooth(String udid) {
        String risultato="";
        Map<String,?> keys = variePreferenze.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if (entry.getKey().startsWith("bluetooth_")) {
                String[] list=entry.getValue().toString().split("\t");
                if (list!=null && list.length>1) {
                    if (list[0].equals(udid)) {
                        risultato = entry.getKey();
                    }
                }
            }
        }
        return risultato;
    }

    /**
     * Drops calls made within one second of the previous one, and starts the check on a background
     * thread only while no location client exists yet.
     */
    public void settingsRequest(final Activity activity) {
        System.out.println("Test setting");
        if (System.currentTimeMillis()-settato>1000) {
            settato=System.currentTimeMillis();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (mFusedLocationClient==null) {
                        System.out.println("Questo thread inizio");
                        settingsRequest(activity, true);
                        System.out.println("Questo thread fine");
                    }
                }
            });
        }
    }

    /**
     * Asks whether the device location settings allow a balanced-power request every 10 seconds
     * (fastest 5); on success reads the last known location, on a resolvable failure shows the
     * system dialog.
     */
    public void settingsRequest(final Activity activity, final boolean forza) {
        System.out.println("Test GPS");
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        // The settings check is started on the calling thread, but its listeners are attached on
        // the UI thread and scoped to the activity, so they are removed when it stops.
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        InserisciTappa.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        System.out.println("Ok GPS attivo");
                        // Without fine or coarse location permission the check ends here and no
                        // position message is sent.
                        if (ActivityCompat.checkSelfPermission(InserisciTappa.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(InserisciTappa.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener((Activity) InserisciTappa.this, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        System.out.println("Arrivato qui con location = null? " + location);
                                        if (location != null) {
                                            System.out.println("okok Fatto locaton nuova! " + location.getAccuracy());
                                            // A fix clears the flag set when the user declined the
                                            // settings dialog, so the dialog may appear again
                                            // later.
                                            variePreferenze.edit().putInt("Fused_location_client", 0).apply();
                                            // Coordinates are updated at most every two seconds,
                                            // but the message is sent for every fix so the map
                                            // still follows it.
                                            if (System.currentTimeMillis() > quandoFatto + 2000) {
                                                System.out.println("ele fatto4");
                                                quandoFatto = System.currentTimeMillis();
                                                miaLatitudine = location.getLatitude();
                                                miaLongitudine = location.getLongitude();
                                            }
                                            Message.obtain(mHandler, UPDATE_LATLNG, location).sendToTarget();
                                        }else{
                                            Message.obtain(mHandler, UPDATE_LATLNG, null).sendToTarget();
                                        }
                                    }
                                });
                    }
                });
                task.addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is cast to ApiException to read its status code; only
                        // RESOLUTION_REQUIRED leads to a dialog.
                        int statusCode = ((ApiException) e).getStatusCode();
                        System.out.println("NO GPS non attivo");
                        switch (statusCode) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Flag value 1, stored when the user cancelled the dialog,
                                    // keeps it from being shown again.
                                    if (variePreferenze.getInt("Fused_location_client", 0) == 0 ) {
                                        // Show the dialog by calling startResolutionForResult(), and check the
                                        // result in onActivityResult().
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                                    }
                                } catch (IntentSender.SendIntentException sie) {
                                }
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * The blocks below are independent ifs and a switch, each matching its own request code, so
     * one result is handled by the one block whose code it carries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent yourData) {
        super.onActivityResult(requestCode, resultCode, yourData);
        Bitmap bitmap = null;
        String tempo="temp";
        switch (requestCode) {
            case GALLERY:
                if (yourData != null) {
                    Uri contentURI = yourData.getData();
                    try {
                        // Before Android 9 the bitmap is read through MediaStore, from Android 9
                        // through ImageDecoder; both read the picked content URI.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
                        } else {
                            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), contentURI);
                            bitmap = ImageDecoder.decodeBitmap(source);
                        }
                        // The image is named from the record id; for a new record the id is null
                        // and nominaFoto picks the name.
                        String nome = ImagePicker.nominaFoto(this, tappaViaggio.getId(), null);
                        ImagePicker.registraImmagine(this, bitmap, nome);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
                    }
                }
                cercaFoto();
                break;

            case CAMERA:
                if (yourData != null) {
                    // The camera result carries only the small bitmap in the "data" extra, which
                    // is saved as the photo.
                    bitmap = (Bitmap) yourData.getExtras().get("data");
                    String nome = ImagePicker.nominaFoto(this, tappaViaggio.getId(), null);
                    ImagePicker.registraImmagine(this, bitmap, nome);
                    cercaFoto();
                }
                break;
            case PDF:
                if (yourData == null) {
                    break;
                }
                Uri contentURI = yourData.getData();
                // The PDF is stored as photos/<record id>.pdf, or photos/temp.pdf for a new
                // record, in the app's external files folder.
                String nomefile=tappaViaggio!=null&&tappaViaggio.getId()!=null?tappaViaggio.getId():"temp";
                String nome = ImagePicker.nominaFoto(this, tappaViaggio.getId(), null);
                if (TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), contentURI)) {
                    System.out.println("Esegui: PDF");
                    System.out.println("Nome trovato "+nome+" era "+nomefile);
                    // Both the base folder and its photos subfolder are created when missing
                    // before the copy starts.
                    final File myFile = new File(this.getExternalFilesDir(null) + File.separator + "photos" + File.separator + nomefile + ".pdf");
                    try {
                        File myDir = new File(this.getExternalFilesDir(null).toString());
                        if (!myDir.exists()) {
                            myDir.mkdirs();
                        }
                        myDir = new File(this.getExternalFilesDir(null) + File.separator + "photos");
                        if (!myDir.exists()) {
                            myDir.mkdirs();
                        }
                        InputStream is = this.getContentResolver().openInputStream(contentURI);
                        OutputStream os = new FileOutputStream(myFile);
                        // Copies the content stream in 1024-byte chunks until read returns no more
                        // bytes.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        is.close();
                        os.flush();
                        os.close();
                        Thread myThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The preview name doubles the dot of the extension and adds .jpg:
                                // ".../abc.pdf" becomes ".../abc..pdf.jpg". Rendering runs on its
                                // own thread so the copy result returns at once.
                                String nomeDaPrendere = myFile.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg";
                                System.out.println("Eccoci èèè " + myFile.getAbsolutePath() + " trasf " + nomeDaPrendere);
                                TabAdapter.getInstance().pdfToBitmap(InserisciTappa.this, myFile, nomeDaPrendere);
                            }
                        });
                        myThread.start();

                    } catch (Exception e) {
                        Toast.makeText(this, "Please, retry", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
                }
                break;
        }

        // A result from the general image picker marks the form modified and saves the image under
        // the next free name.
        if (requestCode == PICK_IMAGE_ID && resultCode == RESULT_OK) {
            if (!indotto){
                modificato=true;
            }
            // A requested name is used once and then forgotten.
            String altroNome=fotoDaRifare;
            fotoDaRifare=null;
            int maxNumero=0;
            String idViaggio=tappaViaggio!=null&&tappaViaggio.getId()!=null?tappaViaggio.getId():"temp";
            images=TabAdapter.fetchImages(idViaggio,this);
            // the next photo gets the highest "_N" suffix found plus one
            for (Image imm:images){
                if (imm.getName().contains("_")) {
                    String[] parti = imm.getName().split("_");
                    if (parti.length > 1) {
                        String primo = parti[1];
                        primo=primo.replaceAll("\\..*", "");
                        int num=0;
                        try {
                            num=Integer.parseInt(primo);
                        } catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                        if (num>maxNumero){
                            maxNumero=num;
                        }
                    }
                }
            }
            // Names split on "_" with the extension stripped: for abc.jpg, abc_1.jpg and abc_3.jpg
            // the highest suffix is 3 and the new photo is abc_4.jpg; with no photos yet it is
            // abc.jpg, and with only abc.jpg it is abc_1.jpg.
            if (images.size()>0){
                maxNumero++;
                idViaggio+="_"+maxNumero;
            }
            if (altroNome==null){
                altroNome=idViaggio+".jpg";
            }
            System.out.println("Questa sarebbe foto: "+altroNome);
            // A result below 2 means no photo was saved; 0 also shows a retry message, and in both
            // cases the thumbnails are not reloaded.
            int foto = MyImagePicker.registerImageFromResult(this, requestCode, resultCode, yourData, altroNome);
            if (foto < 2) {
                if (foto == 0) {
                    Toast.makeText(this, "Please, retry", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            cercaFoto();

        }
        // Accepting the settings dialog restarts the location request and clears the flag;
        // cancelling sets the flag to 1 so the dialog is not shown again.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    System.out.println("OKOKOKOKOKO sistemato");
                    settingsRequest(InserisciTappa.this);
                    variePreferenze.edit().putInt("Fused_location_client", 0).apply();
                    break;
                case Activity.RESULT_CANCELED:
                    System.out.println("OKOKOKOKOKO cancellato");
                    variePreferenze.edit().putInt("Fused_location_client", 1).apply();
                    break;
                default:
                    System.out.println("OKOKOKOKOKO insicuro");
                    break;
            }
        }

        // A result whose text contains "*" is ignored. Amounts are rounded to two decimals,
        // odometer values to a whole number, for example 15271.6 becomes 15272.
        if (requestCode == CALCULATOR_FRAGMENT){
            System.out.println("Ritorno a casa ");
            if (yourData.hasExtra("editTextId")) {
                int id = yourData.getExtras().getInt("editTextId");
                if (yourData.hasExtra("risultatoNum")) {
                    if (yourData.hasExtra("risultato") && yourData.getStringExtra("risultato").contains("*")) {
                        return;
                    }
                    TextView tv;
                    if (id==edImporto.getId()){
                        tv=edImporto;
                        tv.setText(""+TabAdapter.round(yourData.getDoubleExtra("risultatoNum", 0),2));
                    }
                    if (id==edOdo.getId()){
                        tv=edOdo;
                        tv.setText(""+Math.round(yourData.getDoubleExtra("risultatoNum", 0)));
                    }
                }
            }
        }

    }

    /**
     * Starts the road-distance request on a background task; the result is written into the
     * odometer field by onPostExecute.
     */
    public void calcolaDistanza(int metrico, Location partenza, Location arrivo) {
        final Location[] array={partenza,arrivo};
        DistanzaSostaTask downloadTask = new DistanzaSostaTask(this,metrico);
        downloadTask.execute(array);
    }

    /**
     * Returns null when the URL cannot be built or the call fails, 0 when the reply cannot be
     * read, otherwise the road distance rounded to whole kilometres or miles.
     */
    private class DistanzaSostaTask extends AsyncTask<Location, Void, Integer> {
        Context mContext;
        boolean inRichiesta;
        int metrico;

        public DistanzaSostaTask(Context context, int metrico) {
            this.mContext = context;
            this.metrico=metrico;
        }

        @Override
        protected Integer doInBackground(Location... params) {
            // The first Location is the previous record, the second the current position.
            Location partenza=params[0], arrivo=params[1];

            // Google Distance Matrix API request
            String url;
            try {
                url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + partenza.getLatitude() + "," + partenza.getLongitude() + "&destinations=" + arrivo.getLatitude() + "," + arrivo.getLongitude() + "&key=YOUR_API_KEY";
            }catch (Exception e){
                return null;
            }
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response=null;
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                if (response!=null) {
                    String data = response.body().string();
                    JSONObject jObject;
                    int distanza = 0;
                    JSONArray jRoutes;
                    try {
                        jObject = new JSONObject(data);
                        jRoutes = jObject.getJSONArray("rows");
                        // The distance is read from rows[0].elements[0].distance.value, which the
                        // service gives in metres.
                        JSONObject jLegs = jRoutes.getJSONObject(0);
                        JSONArray jSteps = jLegs.getJSONArray("elements");
                        JSONObject jDist = jSteps.getJSONObject(0);
                        distanza = (Integer) jDist.getJSONObject("distance").get("value");
                        System.out.println("Distanza = " + distanza);
                        // 42500 m gives 42.5 km, rounded to 43; in miles 42.5 / 1.609344 is about
                        // 26.41, rounded to 26.
                        if (metrico == 1) {
                            return Math.round(distanza / 1000f);
                        } else {
                            double miglia = (distanza / 1000f) / 1.609344;
                            return (int) Math.round(miglia);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.inRichiesta=true;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            this.inRichiesta=false;
            System.out.println("Calcolato "+tappaViaggioPrecedente.getOdo()+" + "+integer);
            // null means the request failed before a reply was read, so the odometer field is left
            // as it is.
            if (integer==null) {
                return;
            }
            // The suggested odometer is the previous record's odometer plus the road distance. For
            // example, 15230 plus 42 gives 15272. If the request fails, the field keeps its value.
            // If the reply cannot be read, the distance is 0 and the field gets the previous
            // odometer unchanged.
            edOdo.setText(String.format("%d", tappaViaggioPrecedente.getOdo()+integer));
        }
    }

    /**
     * Removes pending messages and delayed retries so no location check or map update runs after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if (receiver!=null){
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tappa, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The delete entry only makes sense for a stored record, so it is hidden while creating a
        // new one.
        if (idTappa==null){
            MenuItem m = menu.findItem(R.id.delete);
            m.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }
        // The screen stays open when validation fails, with the errors shown on the fields.
        if (id == R.id.save) {
            if (registraTappa()){
                termina(Activity.RESULT_OK, "REGISTRATO");
            }

            return true;
        }
        if (id==R.id.delete){
            deleteTappa();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the outcome text to the caller in the "risultato" extra and closes the activity.
     */
    private void termina(int rc, String risultato) {
        Intent data = new Intent();
        data.putExtra("risultato", risultato);
        setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    private void deleteTappa() {
        // The dialog title names what will go: trip for a start, trip end, expense, or stop for
        // any other type.
        final String tipo=(tipoTappa==101)?getString(R.string.trip):(tipoTappa==103)?getString(R.string.trip_end):(tipoTappa==120)?getString(R.string.expense):getString(R.string.trip_stop);
        new MaterialDialog.Builder(this)
                .title(String.format(Locale.getDefault(),"%s %s",getResources().getString(R.string.remove), tipo))
                .positiveText(R.string.remove)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // An expense is removed from the maintenance table; a start removes the
                        // whole trip; any other record is removed alone.
                        if (tipoTappa==120){
                            SqlManutenzione sm=new SqlManutenzione(true);
                            System.out.println("Delete === "+idTappa);
                            sm.deleteManutenzione(idTappa,0);
                        }else{
                            System.out.println("Tappa     "+tipoTappa+" idV "+idViaggio);
                            SqlRif rif=new SqlRif(true);
                            if (tipoTappa==101) {
                                SqlTrack st=new SqlTrack();
                                DbTrack track=st.getUltimaTrack(udid);
                                // When the vehicle's last GPS track belongs to this trip, new
                                // locations are refused, the tracks are deleted and the tracking
                                // service is stopped.
                                if (track!=null && track.getIdViaggio()!=null && track.getIdViaggio().equals(idViaggio)) {
                                    GPSService.nonAccettareLocations=true;
                                    st.deleteTracks(udid);
                                    stopService(new Intent(InserisciTappa.this, GPSService.class));
                                }
                                SqlMezzo sm=new SqlMezzo(true);
                                // The vehicle's current trip is reset to "0" only when
                                // eliminaViaggio reports success; the vehicle is written back
                                // either way.
                                boolean rimossoOkEseguiUpdate=rif.eliminaViaggio(idViaggio);
                                if (rimossoOkEseguiUpdate){
                                    dbMezzo.setViaggioAttuale("0");
                                }
                                sm.aggiornaOdoViaggio(dbMezzo);
                            }else{
                                rif.deleteRif(idTappa);
                            }
                        }
                        // Photos stored under the record id are removed, and a RINFRESCA_VIAGGIO
                        // broadcast tells other screens to reload the trip.
                        TabAdapter.getInstance().cancellaFotoAllPrefisso(idTappa);
                        dialog.dismiss();
                        Intent avvisa = new Intent();
                        avvisa.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        avvisa.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_VIAGGIO");
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(avvisa);
                        termina(Activity.RESULT_OK, "CANCELLATO");
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private boolean registraTappa() {
        // Every field is checked before returning so all errors show at once; focus ends on the
        // last failing field.
        boolean errato=false;
        layoutImporto.setError("");
        layoutOdo.setError("");
        layoutNomeViaggio.setError("");
        layoutNomeLuogo.setError("");
        layoutNote.setError("");
        layoutTipoSpesa.setError("");
        // An empty odometer is saved as 0; for unit 2 the hours are turned into minutes, for
        // example 12.5 becomes 750.
        int odo=0;
        if (!edOdo.getText().toString().equals("")) {
            try {
                if (dbMezzo.getUnitaDistanza()!=2) {
                    odo = Integer.parseInt(edOdo.getText().toString());
                }else{
                    try{
                        double ore=Double.parseDouble(edOdo.getText().toString());
                        odo=(int) Math.round(ore*60);
                    }catch (NumberFormatException nfe){
                        layoutOdo.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.time_hours)));
                        errato=true;
                    }
                }
            }catch (NumberFormatException nfe){
                layoutOdo.setError(getResources().getString(R.string.mandatory));
                edOdo.requestFocus();
                errato=true;
            }
        }
        Calendar calendar;
        calendar = Calendar.getInstance();
        // The calendar is built but not read later in this method.
        if (tappaViaggio.getDataTappa()!=0) {
            calendar.setTimeInMillis(tappaViaggio.getDataTappa());
        }
        SqlRif sm=new SqlRif(true);

        double importo=0;
        if (!edImporto.getText().toString().equals("")) {
            try {
                importo = Double.parseDouble(edImporto.getText().toString());
            } catch (NumberFormatException nfe) {
                layoutImporto.setError(getResources().getString(R.string.mandatory));
                edImporto.requestFocus();
                errato=true;
            }
        }
        // The trip name is checked for every record type; outside a trip start it is hidden but
        // was filled from the start record in onCreate.
        if (nomeViaggio.getText().toString().equals("")){
            layoutNomeViaggio.setError(getResources().getString(R.string.mandatory));
            nomeViaggio.requestFocus();
            errato=true;
        }
        // An "other" expense needs a described type, a type picked from the suggestions, and an
        // amount other than 0.
        if (tipoSpesa==5){
            if (edTipoSpesa.getText().toString().equals("")){
                layoutTipoSpesa.setError(getResources().getString(R.string.mandatory));
                edTipoSpesa.requestFocus();
                errato=true;
            }else if (is==null){
                layoutTipoSpesa.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.expense)));
                edTipoSpesa.requestFocus();
                errato=true;
            }
            if (importo==0){
                layoutImporto.setError(getResources().getString(R.string.mandatory));
                edImporto.requestFocus();
                errato=true;
            }
        }
        double rimbK=0;
        // The refund rate is read only for a trip start with the refund switch on; a rate that is
        // not a number blocks the save.
        if (tipoTappa==101) {
            if (rimborsoKm.isChecked()) {
                try {
                    rimbK = Double.parseDouble(rimborso.getText().toString());
                } catch (NumberFormatException nfe) {
                    TextInputLayout rimb=findViewById(R.id.layout_rimborso);
                    rimb.setError(getResources().getString(R.string.errore_dato));
                    rimborso.requestFocus();
                    errato=true;
                }
            }
        }
        String idNuovo="";
        // Invalid input stops here with nothing written; an "other" expense is saved as a
        // maintenance record instead of a trip record.
        if (errato){
            return false;
        }else if (tipoSpesa==5){
            idNuovo=registraManutenzione();
        }else{
            DbRif tappaRegistrare=new DbRif();
            System.out.println("TAPPA: uno "+tappaADistanza+" "+idTappa);
            // For a remote-tracked trip the stored record is reloaded so fields this form does not
            // edit keep their values.
            if (tappaADistanza && idTappa!=null){
                tappaRegistrare=sm.getRif(idTappa);
            }else{
                tappaRegistrare.init();
                if (idTappa!=null && !idTappa.equals("")) {
                    tappaRegistrare.setTabId(idTappa);
                }
            }
            if (tappaViaggio.getDataTappa()!=0){
                tappaRegistrare.setDataRif(tappaViaggio.getDataTappa());
            }else {
                tappaRegistrare.setDataRif(System.currentTimeMillis());
            }
            // The values before the edit are kept to detect below whether odometer or position
            // changed.
            int odoNuovo=tappaViaggio.getOdo();
            double latNuovo=tappaViaggio.getLatitudine();
            double lngNuovo=tappaViaggio.getLongitudine();
            tappaRegistrare.setMezzoId(udid);
            tappaRegistrare.setNote(edNote.getText().toString());
            tappaRegistrare.setOdo(odo);
            tappaRegistrare.setTipoSpesa(tipoSpesa);
            tappaRegistrare.setPrezzo(importo);
            tappaRegistrare.setTipoRif(tipoTappa);
            tappaRegistrare.setSpedito(tappaViaggio.getSottoTipo());
            tappaRegistrare.setIndirizzo(mioIndirizzo);
            tappaRegistrare.setLatitudine(miaLatitudine);
            tappaRegistrare.setLongitudine(miaLongitudine);
            tappaRegistrare.setPlaceId(miaPlaceId);
            tappaRegistrare.setMarca(nomeLuogo.getText().toString());
            System.out.println("tappa registra "+tipoTappa+" tipoViaggio "+tipoViaggio+" "+rimbK);
            // A start stores the trip name, type and refund rate, and the auto-add switch adds the
            // "*AUTO*" prefix to the place name.
            if (tipoTappa==101) {
                tappaRegistrare.setViaggio(nomeViaggio.getText().toString());
                tappaRegistrare.setTipoViaggio(tipoViaggio);
                if (swAutoViaggio.isChecked()) {
                    String nomeScritto="*AUTO*"+nomeLuogo.getText().toString();
                    tappaRegistrare.setMarca(nomeScritto);
                }
                tappaRegistrare.setRimborsoChilometrico(rimbK);
            }else{
                // Any other record is linked to the trip, and the switch decides between end (103)
                // and stop (102); tipoTappa follows so the vehicle update below sees the new type.
                tappaRegistrare.setViaggio(idViaggio);
                if (swAutoViaggio.isChecked()) {
                    tappaRegistrare.setTipoRif(103);
                    tipoTappa=103;
                }else {
                    tappaRegistrare.setTipoRif(102);
                    tipoTappa=102;
                }
            }
            System.out.println("Tappa "+tappaRegistrare.getMarca()+"'"+tappaRegistrare.getIndirizzo()+"'"+tappaRegistrare.getIndirizzoStation());
            idNuovo=sm.registraRifornimento(tappaRegistrare);
            // Ending a remote-tracked trip closes its GPS track: the track gets pause state 2,
            // then the running service is stopped, or, when it is not running and records exist, a
            // GPX file is written.
            if (tappaADistanza && swAutoViaggio.isChecked()) {
                SqlTrack st=new SqlTrack();
                DbTrack track=st.getUltimaTrack(null);
                if (track!=null && track.getMezzoId()!=null) {
                    if (track.getIdViaggio() != null && track.getIdViaggio().equals(idViaggio)) {
                        GPSService.nonAccettareLocations=true;
                        st.updatePauseTrack(track, 2);
                        if (isMyServiceRunning(GPSService.class, this)) {
                            stopService(new Intent(this, GPSService.class));
                            Toast.makeText(this, "Tracking End..", Toast.LENGTH_SHORT).show();
                        }else{
                            long quanti=st.contaRecord(track.getMezzoId());
                            System.out.println("Quanti = "+quanti);
                            if (quanti>0) {
                                scriviFileGpx(tappaRegistrare);
                            }
                        }
                    }
                }
            }
            // Photos taken under the temporary name are moved to the new record id.
            TabAdapter.sistemaFotoTemp(images,idNuovo);
            int odoMod=tappaRegistrare.getOdo();
            double latMod=tappaRegistrare.getLatitudine();
            double lngMod=tappaRegistrare.getLongitudine();
            System.out.println("tappaX 1 "+odoMod+" "+latMod+" "+lngMod);
            System.out.println("tappaX 2 "+odoNuovo+" "+latNuovo+" "+lngNuovo);
            // a stop and its paired pause within 1 km share the edited odometer and position
            String idTappaModifica="";
            if (odoNuovo!=odoMod || latNuovo!=latMod || lngNuovo!=lngMod) {
                Location partN=new Location("");
                partN.setLatitude(latNuovo);
                partN.setLongitude(lngNuovo);
                // Only a stop (102) takes part: one without subtype 1 looks at the next record,
                // one with subtype 1 at the previous, and the neighbour must be a stop of the
                // other kind less than 1000 m from the position held before the edit.
                if (tappaViaggio.getTipoTappa()==102) {
                    if (tappaViaggio.getSottoTipo()!=1){
                        System.out.println("tappaX 3 "+odoNuovo+" "+latNuovo+" "+lngNuovo+" "+tappaViaggioSuccessiva+" "+tappaViaggio.getSottoTipo());
                        if (tappaViaggioSuccessiva != null && tappaViaggioSuccessiva.getTipoTappa() == 102 && tappaViaggioSuccessiva.getSottoTipo()==1) {
                            Location arriN=new Location("");
                            arriN.setLatitude(tappaViaggioSuccessiva.getLatitudine());
                            arriN.setLongitude(tappaViaggioSuccessiva.getLongitudine());
                            if (partN.distanceTo(arriN)<1000) {
                                idTappaModifica = tappaViaggioSuccessiva.getId();
                            }
                        }
                    }else if (tappaViaggio.getSottoTipo()==1){
                        if (tappaViaggioPrecedente != null && tappaViaggioPrecedente.getTipoTappa() == 102 && tappaViaggioPrecedente.getSottoTipo()!=1) {
                            System.out.println("tappaX 4 "+odoNuovo+" "+latNuovo+" "+lngNuovo+" "+tappaViaggioPrecedente+" "+tappaViaggio.getSottoTipo());
                            Location partN2=new Location("");
                            partN2.setLatitude(tappaViaggioPrecedente.getLatitudine());
                            partN2.setLongitude(tappaViaggioPrecedente.getLongitudine());
                            if (partN.distanceTo(partN2)<1000) {
                                idTappaModifica = tappaViaggioPrecedente.getId();
                            }
                        }
                    }
                }
            }
            System.out.println("tappaX idTappaModifica "+idTappaModifica);
            // The paired record gets the same odometer and coordinates as the one just saved and
            // is written again.
            if (!idTappaModifica.equals("")) {
                DbRif rifModifica = sm.getRif(idTappaModifica);
                System.out.println("tappaX idOk "+rifModifica.getTabId());
                if (rifModifica.getTabId() != null && !rifModifica.getTabId().equals("")) {
                    rifModifica.setOdo(odoMod);
                    rifModifica.setLatitudine(latMod);
                    rifModifica.setLongitudine(lngMod);
                    sm.registraRifornimento(rifModifica);
                }
            }
            System.out.println("tctctc x "+tappaInizialeViaggio.getId()+" con "+tappaInizialeViaggio.getRimborsoKm());
            // A trip end with a refund rate on the start record adds a refund expense: start
            // 15000, end 15250, rate 0.30 gives 250 units and a price of -75.0, with a note like
            // "0.3 * 250 = -75.00" using the distance unit and currency format.
            if (tappaRegistrare.getTipoRif()==103 && tappaInizialeViaggio.getRimborsoKm()>0) {
                double importoK=tappaInizialeViaggio.getRimborsoKm();
                int qk=odo-tappaInizialeViaggio.getOdo();
                DbManutenzione manutenzione=new DbManutenzione();
                manutenzione.setTabId(idViaggio);
                manutenzione.setOdo(0);
                manutenzione.setPrezzo(0-qk*importoK);
                manutenzione.setQuantita(importoK);
                NumberFormat nf = (NumberFormat) TabAdapter.getInstance().getCurrencyFormatter().clone();
                nf.setMaximumFractionDigits(4);
                nf.setMinimumFractionDigits(0);
                manutenzione.setNote(nf.format(importoK)+" * "+qk+TabAdapter.getInstance().getStrChilometri(dbMezzo)+" = "+TabAdapter.getInstance().getCurrencyFormatter().format(manutenzione.getPrezzo()));
                manutenzione.setRicambio("");
                manutenzione.setLatitudine(0);
                manutenzione.setLongitudine(0);
                manutenzione.setIndirizzo("");
                manutenzione.setPlaceId("");
                manutenzione.setIcona("mileage_repayment.png");
                manutenzione.setDataManutenzione(tappaRegistrare.getDataRif());
                manutenzione.setIntervento("");
                manutenzione.setMezzoId(udid);
                manutenzione.setOfficina("");
                manutenzione.setViaggio("");
                manutenzione.setEsclusoDaViaggio(2);
                SqlManutenzione sq=new SqlManutenzione(true);
                sq.registraManutenzione(manutenzione, true);
            }

        }
        // Set when the vehicle's current trip changes, to send a RINFRESCA_VIAGGIO broadcast.
        boolean modificaAltroViaggio=false;
        System.out.println("TipoRif = "+tipoTappa+" "+dbMezzo.getViaggioAttuale()+" "+idViaggio+" odo "+odo);
        // Ending the vehicle's current trip sets it to "0"; a new start with no trip becomes the
        // current trip only when the vehicle has none.
        if (tipoTappa==103 && dbMezzo.getViaggioAttuale()!=null && dbMezzo.getViaggioAttuale().equals(idViaggio)) {
            SqlMezzo sqlM=new SqlMezzo(true);
            dbMezzo.setViaggioAttuale("0");
            sqlM.aggiornaOdoViaggio(dbMezzo);
            modificaAltroViaggio=true;
        }else{
            System.out.println("Tiporif "+idViaggio+" odo "+odo+" mezzo "+dbMezzo.getOdoAttuale());
            if (idViaggio==null) {
                SqlMezzo sqlM = new SqlMezzo(true);
                if (dbMezzo.getViaggioAttuale()==null || dbMezzo.getViaggioAttuale().equals("0")) {
                    dbMezzo.setViaggioAttuale(idNuovo);
                    sqlM.aggiornaOdoViaggio(dbMezzo);
                    modificaAltroViaggio=true;
                }
            }
        }
        System.out.println("Tiporif 4 "+dbMezzo.getOdoAttuale());
        if (modificaAltroViaggio) {
            Intent avvisa = new Intent();
            avvisa.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            avvisa.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_VIAGGIO");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(avvisa);
        }
        // For records other than a start, a changed trip type or name is written back to the
        // trip's start record, which holds both.
        if (tipoTappa!=101){
            boolean daAggiornare=false;
            if (tipoViaggio!=tappaInizialeViaggio.getTipoViaggio()) {
                daAggiornare=true;
            }
            if (!nomeViaggio.getText().toString().equals(tappaInizialeViaggio.getIdViaggio())) {
                daAggiornare=true;
            }
            if (daAggiornare) {
                DbRif tappaBase=sm.getRif(idViaggio);
                tappaBase.setTipoViaggio(tipoViaggio);
                tappaBase.setViaggio(nomeViaggio.getText().toString());
                sm.registraRifornimento(tappaBase);
            }
        }
        System.out.println("Tiporif 5 "+dbMezzo.getOdoAttuale());
        return true;
    }

    /**
     * The alternate_photos preference chooses the three-way dialog for camera, gallery or PDF;
     * otherwise the general image picker opens and its result arrives as PICK_IMAGE_ID.
     */
    private boolean richiediFoto(boolean camera, boolean galleria) {
        if (variePreferenze.getBoolean("alternate_photos", false)) {
            showPictureDialog();
            return true;
        } else {
            chiedePermessoWrite();
            // Replaces the VM policy with an empty one, so no StrictMode VM checks remain active
            // while the picker runs.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            MyImagePicker.pickImage(InserisciTappa.this, getString(R.string.choose), PICK_IMAGE_ID, false, false, true);
        }
        return true;
    }

    private MaterialDialog myDialog;
    /**
     * Each choice launches its activity and then closes the dialog; results come back through
     * onActivityResult under CAMERA, GALLERY or PDF.
     */
    private void showPictureDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(InserisciTappa.this).customView(R.layout.dialog_pick_image, false);
        myDialog = builder.build();
        View v = myDialog.getCustomView();
        myDialog.show();
        TextView camera = (TextView) v.findViewById(R.id.camera);
        TextView gallery = (TextView) v.findViewById(R.id.gallery);
        TextView pdf = (TextView) v.findViewById(R.id.pdf);
        TextView cancel=(TextView) v.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> myDialog.dismiss());
        camera.setOnClickListener(view -> {
            takePhotoFromCamera();
            myDialog.dismiss();
        });
        gallery.setOnClickListener(view -> {
            choosePhotoFromGallary();
            myDialog.dismiss();
        });
        pdf.setOnClickListener(view -> {
            choosePdfFromGallary();
            myDialog.dismiss();
        });
    }

    /**
     * Opens any content provider that offers PDF documents; the returned URI is checked again with
     * isPdf before copying.
     */
    public void choosePdfFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("application/pdf");
        Bundle bundle = new Bundle();
        bundle.putString("type", "PDF");
        galleryIntent.putExtras(bundle);
        startActivityForResult(galleryIntent, PDF);
    }

    /**
     * Opens the device image gallery; the picked URI is decoded into a bitmap in onActivityResult.
     */
    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);

    }

    /**
     * Starts the camera without an output URI, so only the thumbnail in the result's "data" extra
     * comes back.
     */
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private void chiedePermessoWrite() {
    }

    /**
     * Keeps the day and replaces hour and minute, for example 1 May 08:15 with 14:40 chosen
     * becomes 1 May 14:40; seconds are left unchanged.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        final Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(tappaViaggio.getDataTappa());
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        tappaViaggio.setDataTappa(cal.getTimeInMillis());
        edTime.setText(DateUtils.formatDateTime(this, tappaViaggio.getDataTappa(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR));
    }

    /**
     * Keeps the time of day and replaces year, month and day; monthOfYear is zero-based like
     * Calendar.MONTH.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        final Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(tappaViaggio.getDataTappa());
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        tappaViaggio.setDataTappa(cal.getTimeInMillis());
        edData.setText(df.format(tappaViaggio.getDataTappa()));
    }

    /**
     * The picker opens on the record's current date; a date of 0 opens on the start of the epoch
     * in local time.
     */
    private void prendiData(View v) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(tappaViaggio.getDataTappa());
        Calendar now = cal;
        DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        ).show(getFragmentManager(), "DatePickerDialog");
    }

    /**
     * The clock uses 24 hours when the system setting does.
     */
    private void prendiTempo(View v) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(tappaViaggio.getDataTappa());
        Calendar now = cal;
        com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd =
                TimePickerDialog.newInstance(
                        InserisciTappa.this,
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(this)
                );
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }

    /**
     * Builds a new stop or end from a trip's records: only types above 99 count, the last one in
     * list order is copied, and id, position, address and note are cleared.
     */
    private DbRif creaTappaDaViaggio(String idViaggio, int tipoRif, boolean preferitoGestore) {
        SqlRif sm=new SqlRif();
        ArrayList<TappaViaggio> all;
        int odo=0;
        long dataTappa=0;
        String ultimoID="",inizioID="";
        all=(ArrayList<TappaViaggio>)sm.getViaggio(udid,idViaggio,preferitoGestore,0);
        // For a stop the odometer and date come from the last start or stop, one minute later; for
        // an end they come from the last record of any type.
        for (int qv=0; qv<all.size(); qv++) {
            TappaViaggio rif=all.get(qv);
            if (rif.getTipoTappa()>99) {
                // When the date so far is later than an end record's date, it is moved to one
                // minute before that end, so a new stop does not fall after the trip's end.
                if (rif.getTipoTappa()==103){
                    if (dataTappa > rif.getDataTappa()) {
                        dataTappa = rif.getDataTappa() - DateUtils.MINUTE_IN_MILLIS;
                    }
                }
                if ((tipoRif==102 && rif.getTipoTappa()<103)) {
                    odo = rif.getOdo();
                    dataTappa = rif.getDataTappa()+ DateUtils.MINUTE_IN_MILLIS;
                }else{
                    if (tipoRif==103){
                        odo = rif.getOdo();
                        dataTappa = rif.getDataTappa() + DateUtils.MINUTE_IN_MILLIS;
                    }
                }
                ultimoID=rif.getId();
                if (rif.getTipoTappa()==101){
                    inizioID=rif.getId();
                    rif.getDataTappa();
                    rif.getOdo();
                }
                if (rif.getTipoTappa()==103){
                    rif.getDataTappa();
                    rif.getOdo();
                }
            }
        }
        // The copy starts from the last counted record; with no records ultimoID stays "" and
        // getRif receives an empty id.
        DbRif dbRif=sm.getRif(ultimoID);
        dbRif.setTabId(null);
        dbRif.setLatitudine(0);
        dbRif.setLongitudine(0);
        dbRif.setIndirizzo("");
        dbRif.setNote("");
        if (tipoRif==102){
            dbRif.setTipoRif(102);
            dbRif.setViaggio(inizioID);
        }else{
            dbRif.setTipoRif(103);
            dbRif.setViaggio(inizioID);
        }
        dbRif.setDataRif(dataTappa);
        // The odometer is one above the source record's, for example 15230 gives 15231.
        odo++;
        dbRif.setOdo(odo);
        return dbRif;
    }


    /**
     * Created in onCreate; it stays without an id until a save sets it, so nuova is true on the
     * first save made in this activity.
     */
    private DbManutenzione nuovaManutenzione;
    private String registraManutenzione(){
        String idTappa="";
        boolean errata=false;
        // The expense type must be picked; errors set on fields do not stop the values from being
        // copied into the object.
        boolean nuova=nuovaManutenzione.getTabId()==null;
        if (iconaScelta==null || iconaScelta.equals("")) {
            edTipoSpesa.setError(DBAdapter.getInstance().getContext().getString(R.string.choose_expense));
            errata=true;
        }
        if (edOdo.getText().toString().equals("")){
            nuovaManutenzione.setOdo(0);
        }else{
            try {
                // Unit 2 turns hours into minutes as in registraTappa; other units expect a whole
                // number.
                int odo=(dbMezzo.getUnitaDistanza()==2)?(int) Math.round(Double.parseDouble(edOdo.getText().toString())*60):Integer.parseInt(edOdo.getText().toString());
                nuovaManutenzione.setOdo(odo);
            }catch (NumberFormatException nfe){
                layoutOdo.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.odo)));
                errata=true;
            }
        }
        // The amount is required: an empty field fails to parse and is reported as an error.
        try {
            double prezzo=Double.parseDouble(edImporto.getText().toString());
            nuovaManutenzione.setPrezzo(prezzo);
        }catch (NumberFormatException nfe){
            layoutImporto.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.importo)));
            errata=true;
        }
        nuovaManutenzione.setQuantita(1);
        nuovaManutenzione.setNote(edNote.getText().toString());
        nuovaManutenzione.setRicambio(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));

        if (!errata) {
            // Editing keeps the stored id so the save updates that record; a new record gets its
            // id from registraManutenzione.
            if (tappaViaggio.getId()!=null && !tappaViaggio.getId().equals("")) {
                nuovaManutenzione.setTabId(tappaViaggio.getId());
            }
            nuovaManutenzione.setLatitudine(miaLatitudine);
            nuovaManutenzione.setLongitudine(miaLongitudine);
            nuovaManutenzione.setIndirizzo(mioIndirizzo);
            nuovaManutenzione.setPlaceId(miaPlaceId);
            nuovaManutenzione.setIcona(iconaScelta);
            nuovaManutenzione.setDataManutenzione(tappaViaggio.getDataTappa());
            nuovaManutenzione.setIntervento("");
            nuovaManutenzione.setToDo(0);
            nuovaManutenzione.setMezzoId(udid);
            nuovaManutenzione.setOfficina(nomeLuogo.getText().toString());
            nuovaManutenzione.setViaggio(idViaggio);
            nuovaManutenzione.setEsclusoDaViaggio(1);
            SqlManutenzione sm=new SqlManutenzione(true);
            System.out.println("Registra manutenzione =======");
            idTappa=sm.registraManutenzione(nuovaManutenzione,false);
            System.out.println("Registrata manutenzione ======="+idTappa);
            // A calendar event is added only when both calendar preferences are on; the message
            // moves the work onto mHandler.
            if (nuova && variePreferenze.getBoolean("useCalendar",false) && variePreferenze.getBoolean("useCalendarSpe",true)) {
                Message.obtain(mHandler, UPDATE_CALENDARIO, nuovaManutenzione).sendToTarget();
            }
        }
        return idTappa;
    }

    /**
     * Shows all photos of the record in a swipeable dialog that only closes through its buttons,
     * so Remove can delete several photos in a row.
     */
    private void visualizzaFoto(int quale){
        dialogFoto = new MaterialDialog.Builder(InserisciTappa.this)
                .customView(R.layout.fragment_image_slider,false)
                .neutralColorRes(R.color.red_500)
                .negativeColorRes(R.color.grey_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogFoto.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The file name without extension identifies the photo to delete; the list
                        // is then reloaded and the dialog closes when no photo is left.
                        String nome=images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*","");
                        System.out.println("Nome da cancellare "+nome);
                        TabAdapter.getInstance().cancellaFoto(nome);
                        String idViaggio=tappaViaggio!=null&&tappaViaggio.getId()!=null?tappaViaggio.getId():"temp";
                        ArrayList<Image> rif=TabAdapter.fetchImages(idViaggio,InserisciTappa.this);
                        images.clear();
                        images.addAll(rif);
                        cercaFoto();
                        if (images.size()>0) {
                            myViewPagerAdapter.notifyDataSetChanged();
                        }else{
                            parteFoto.setVisibility(View.GONE);
                            dialogFoto.dismiss();
                        }
                    }
                })
                .build();

        // Photos belong to the record id, or to "temp" while the record is new.
        int indice=quale;
        if (tappaViaggio!=null && tappaViaggio.getId()!=null) {
            images = TabAdapter.fetchImages(tappaViaggio.getId(), this);
        }else{
            images = TabAdapter.fetchImages("temp", this);
        }
        View view=dialogFoto.getCustomView();
        dialogFoto.show();
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        final ImageView freccia = (ImageView) view.findViewById(R.id.mano);
        LinearLayout barraScura=(LinearLayout) view.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);
        // An index beyond the list falls back to the first photo.
        if (images.size()<=quale) indice=0;
        myViewPagerAdapter = new MyViewPagerAdapter(this, images);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setCurrentItem(indice);
        displayMetaInfo(indice);
        // With more than one photo a swipe hint is shown and faded out over 300 ms after 400 ms.
        if (images.size()>1) {
            freccia.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator.animate(freccia).cancel();
                    ViewPropertyAnimator.animate(freccia).alpha(0).setDuration(300).setListener(null).start();
                }
            }, 400);
        }

    }

    private void displayMetaInfo(int position) {

    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            displayMetaInfo(position);
        }

        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(final int arg0) {
        }
    };

    /**
     * With changes pending the user can save, which closes only when validation passes, discard,
     * or dismiss the dialog and stay.
     */
    @Override
    public void onBackPressed() {
        if (modificato){
            new MaterialDialog.Builder(this)
                    .content(getResources().getString(R.string.abandon_the_changes))
                    .positiveText(R.string.save_changes)
                    .neutralText(R.string.abandon_changes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (registraTappa()){
                                termina(Activity.RESULT_OK, "REGISTRATO");
                            }
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            termina(Activity.RESULT_CANCELED, "Niente");
                        }
                    })
                    .show();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the photos of the record or of "temp", shows the first two as thumbnails and returns
     * the first file, or null when there is none.
     */
    private File cercaFoto() {
        String idViaggio=tappaViaggio!=null&&tappaViaggio.getId()!=null?tappaViaggio.getId():"temp";
        images=TabAdapter.fetchImages(idViaggio,this);
        if (images.size()==0){
            parteFoto.setVisibility(View.GONE);
            return null;
        }else {
            File imgFile = new File(images.get(0).getLarge());
            parteFoto.setVisibility(View.VISIBLE);
            // Glide's disk and memory caches are skipped so a photo replaced under the same file
            // name shows its new content.
            Glide.with(InserisciTappa.this)
                    .asBitmap()
                    .load(imgFile)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            laFoto.setImageBitmap(bitmap);
                            if (bitmap.hasAlpha()) {
                                laFoto.setBackgroundColor(Color.WHITE);
                            }
                            // Portrait images get weight 0.6 and landscape ones 1, so tall photos
                            // take less width in the row.
                            if (bitmap.getHeight() > bitmap.getWidth()) {
                                laFoto.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .6f));
                            } else {
                                laFoto.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                            }
                            laFoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TabAdapter.getInstance().attendi1secondo(view);
                                    visualizzaFoto(0);
                                }
                            });
                        }
                    });

            // The second thumbnail is shown only when a second photo exists; otherwise it is
            // hidden.
            if (images.size()>1) {
                File imgFile2 = new File(images.get(1).getLarge());
                Glide.with(InserisciTappa.this)
                        .asBitmap()
                        .load(imgFile2)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                laFoto2.setImageBitmap(bitmap);
                                if (bitmap.hasAlpha()) {
                                    laFoto2.setBackgroundColor(ContextCompat.getColor(DBAdapter.getInstance().getContext(), R.color.grey_100));
                                }
                                laFoto2.setVisibility(View.VISIBLE);
                                if (bitmap.getHeight() > bitmap.getWidth()) {
                                    laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .6f));
                                } else {
                                    laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                                }
                                laFoto2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        TabAdapter.getInstance().attendi1secondo(view);
                                        visualizzaFoto(1);
                                    }
                                });
                            }
                        });
            }else{
                laFoto2.setVisibility(View.GONE);
            }

            return imgFile;
        }

    }


    /**
     * Any text change in a watched field marks the form modified, which makes Back ask whether to
     * save.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            modificato=true;
        }
    };

    /**
     * Matches by class name against the running services reported by ActivityManager and logs the
     * outcome.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("Service already", "running");
                return true;
            }
        }
        Log.i ("Service not", "running");
        return false;
    }

    /**
     * Names the file track-<yyyyMMdd-HHmmss>-<vehicle name>.gpx in the tracks folder, with
     * whitespace replaced by underscores, so "My Car" gives My_Car; nothing is written when the
     * folder cannot be created.
     */
    private void scriviFileGpx(DbRif tappaRegistrare) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        File myDir = new File(this.getExternalFilesDir(null) + File.separator + "tracks");
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                return;
            }
        }
        if (dbMezzo!=null && dbMezzo.getNome()!=null) {
            // The file path is stored under "file_gpx" in the record's JSON field, starting from
            // "{}" when it is empty; the record is saved again with spedito set to 0 before the
            // GPX is generated.
            String NOME_MEZZO = dbMezzo.getNome().replaceAll("\\s+", "_");
            final File myFile = new File(this.getExternalFilesDir(null) + File.separator + "tracks" + File.separator + "track-" + sdf.format(System.currentTimeMillis()) + "-" + NOME_MEZZO + ".gpx");
            try {
                JSONObject json = new JSONObject(tappaRegistrare.getVarie().equals("") ? "{}" : tappaRegistrare.getVarie());
                json.put("file_gpx", myFile.getAbsolutePath());
                tappaRegistrare.setVarie(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tappaRegistrare.setSpedito(0);
            SqlRif sr=new SqlRif(true);
            sr.registraRifornimento(tappaRegistrare);
            GenerateGpx.generateGpx(this, myFile, sdf.format(System.currentTimeMillis()) + "_gpx", NOME_MEZZO, dbMezzo.getTabId());
        }else {
            // Without a vehicle name no file is written and the stored tracks are deleted.
            SqlTrack st=new SqlTrack();
            st.deleteTracks();
        }
    }
}
