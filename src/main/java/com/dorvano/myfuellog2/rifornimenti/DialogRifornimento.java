/*
 * A full-screen dialog fragment that creates a new refuelling record when it gets no tabId
 * argument, and otherwise edits the stored one. riempiForm loads or builds the DbRif, abbinaCampi
 * binds odometer, quantity, total and price to layout slots in the user's chosen order, and text
 * watchers recompute the third of total, quantity and unit price from the other two while an info
 * line shows distance, converted total or converted quantity. While the dialog is resumed on a new
 * record, location fixes start a weather lookup and a nearest-station search, and a broadcast
 * receiver applies station results and picker choices to the record and its map. registra
 * validates the fields, and for new records applies currency, unit and discount adjustments. It
 * then saves through SqlRif, writes any extra expense or mileage-reimbursement row, reports to the
 * parent or target fragment and broadcasts ESEGUI_SAVE.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.DistributoreAdapter;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.OpenWeather;
import com.dorvano.myfuellog2.util.TipoSpesaAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.graphics.Color;
import android.view.LayoutInflater;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.util.OnOpenWeatherDone;
import com.dorvano.myfuellog2.util.OpenWeatherMap;
import java.util.Collections;
import java.util.Locale;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlImpianti;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.dorvano.myfuellog2.util.CercaLuoghi;
import com.dorvano.myfuellog2.util.RipetizioneSpeseAsyncTask;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.WeatherResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.Arrays;
import java.util.Calendar;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import com.dorvano.myfuellog2.util.CalculatorDialogFragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import com.dorvano.myfuellog2.util.ImagePicker;
import java.io.File;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import androidx.recyclerview.widget.GridLayoutManager;
import com.afollestad.materialdialogs.DialogAction;
import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.api.client.util.ExponentialBackOff;
import com.nineoldandroids.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import com.dorvano.myfuellog2.oggetti.RifornimentoAutomatico;
import android.widget.GridView;
import android.widget.ListView;
import com.dorvano.myfuellog2.oggetti.IconaWeather;
import com.dorvano.myfuellog2.util.FuelcardAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.ITypeface;
import android.graphics.ImageDecoder;
import android.net.Uri;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dialog to insert or edit a refueling record: input fields, their text watchers,
 * location and weather handling, and the receiver for gas station selection and photo refresh.
 */
public class DialogRifornimento extends DialogFragment implements View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    /**
     * Request code given to every calculator dialog as its target request code. onActivityResult
     * matches it and then tells the five fields apart by the editTextId extra, not by the code.
     */
    public static final int CALCULATOR_FRAGMENT = 778;
    /**
     * Camera capture request code. The same value is written literally in takePhotoFromCamera and
     * in onActivityResult, so all three must change together.
     */
    private static final int CAMERA = 938;
    /**
     * Gallery pick request code, also written literally as 937 in choosePhotoFromGallary and
     * onActivityResult.
     */
    private static final int GALLERY = 937;
    /**
     * PDF pick request code, also written literally as 939 in choosePdfFromGallary and
     * onActivityResult.
     */
    private static final int PDF = 939;
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Image picker request code. richiediFoto passes the literal 234 to MyImagePicker, and
     * onActivityResult handles case 234.
     */
    private static final int PICK_IMAGE_ID = 234;
    private static final int PLACE_PICKER_REQUEST = 1;
    /**
     * Bundle key and field codes for the focused field. onSaveInstanceState writes the same
     * strings as literals rather than through these constants.
     */
    private static final String FIELD_FOCUS = "field_focus";
    private static final String FIELD_ODO = "ODO";
    private static final String FIELD_OD2 = "OD2";
    private static final String FIELD_QTA = "QTA";
    private static final String FIELD_PRE = "PRE";
    private static final String FIELD_IMP = "IMP";
    private static final String FIELD_STA = "STA";
    private static final String FIELD_NOT = "NOT";
    /**
     * Tag that a SCELTO_STAZIONE broadcast must carry for the receiver to apply it. The place
     * picker is launched with the same text written literally.
     */
    private static final String tagPicker = "DialogRifornimento";
    /**
     * OAuth scope list passed to GoogleAccountCredential in onStart when calendar sync is enabled.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};
    /**
     * Starts as the activity held by the DBAdapter singleton when the fragment is constructed, and
     * is replaced by the attaching context in onAttach.
     */
    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

    /**
     * Snapshot from the Awareness weather source; richiediInfoMeteo copies it into openWeather.
     */
    private Weather weather;
    /**
     * Latest weather from either source. aggiornaInserimento copies its condition and temperature
     * into misuraCondizioni and misuraTemperatura before a new record is saved.
     */
    private OpenWeather openWeather;
    /**
     * Photos of the current record, or of the temp key for an unsaved one. cercaFoto,
     * registraImmagine and the picker result reassign it, and the photo pager is built on this
     * list.
     */
    private ArrayList<Image> images;

    private RadioButton rimborsoChilometrico;

    private CheckBox checkAutoPrezzo;
    private CheckBox checkAutoImporto;
    private CheckBox checkAutoQuantita;
    private CheckBox checkAuto910;

    /**
     * Last location fix, or the coordinates of the station applied from a lookup or the picker.
     * Used to centre the place picker and the map when the record has no coordinates.
     */
    private double myLatitude;
    private double myLongitude;
    /**
     * Amount of the extra expense chosen in the expense dialog. It only reaches datiAggiuntivi
     * when it is non-zero.
     */
    private double importoSpesa;
    /**
     * Detail map view. The receiver, cercaLaStazione and riempiForm create it lazily with
     * onCreate(null) the first time coordinates appear.
     */
    private MapView mf;
    private ImageView mappaEdit;
    private RelativeLayout parteFoto;
    private IconicsButton bottoneSettings;
    private IconicsButton bottoneAuto;
    private IconicsButton bottoneFoto;
    private LocationManager mLocationManager;
	/**
	 * The record being edited. riempiForm loads it by tabId or builds a new one, and every handler
	 * in this class writes into it before registra saves it.
	 */
	private DbRif currentRif;
	private DbMezzo dbMezzo;
    /**
     * Extra data serialised into the record's varie field: expense icon and amount, discount value
     * and discount type.
     */
    private SqlRif.DatiAggiuntivi datiAggiuntivi;
	/**
	 * Fuelcard chosen for the record. An instance whose tabId is null means none, and registra
	 * then stores an empty fuel card id.
	 */
	private Fuelcard fuelcard;

    private PopupWindow popupWindow;
    private SharedPreferences variePreferenze;

    private MyViewPagerAdapter myViewPagerAdapter;
    private IconicsTextView tvFuelcard;
    private IconicsTextView tvWeather;
    private ListaIconeWeatherCustomAdapter adapter_i;
    private TipoSpesaAdapter adapterTipo;
    private AutoCompleteTextView edTipoSpesa;
    private AppCompatEditText edImportoSpesa;
    private AppCompatEditText edSconto;
    private DistributoreAdapter adapterDist;
    private AutoCompleteTextView edStazione;
    private String strLitri;
    private String strLitri1;
    private TextView segnalazione;
    private FieldRifornimentoRecyclerViewAdapter mAdapter;
    private List<String> mContentItems;
    private SwitchCompat switchPieno;
    private SwitchCompat switchBenz;

    private AppCompatSpinner spinnerDecPrezzo;
    private AppCompatSpinner spinnerDecQuantita;
    private AppCompatSpinner spinnerDecImporto;
    /**
     * Code of the field that had focus when state was saved. onResume gives focus back to that
     * field.
     */
    private String cheCampoFocus = null;
    /**
     * Set when the second-fuel distance field is edited. Once it is set, odometer edits no longer
     * overwrite that field with the proportional estimate.
     */
    private boolean digitatoKmCarburante1;
    /**
     * The three digitato flags are set when the user edits total, quantity or price. riempiCampo
     * reads them to decide which of the other two fields to recompute. Nothing in this class
     * clears them.
     */
    private boolean digitatoImp;
    private boolean digitatoPre;
    private boolean digitatoQta;
    /**
     * Set by every watcher on any edit. The back key then asks whether to save instead of closing.
     */
    private boolean modificato;
    /**
     * Auto-decimal modes: typed digits fill the number from the right with a fixed count of
     * decimals. autoDec910 adds a trailing 9 to the price. abbinaCampi and the settings dialog set
     * them from preferences.
     */
    private boolean autoDecPrezzo=false;
    private boolean autoDec910=false;
    private boolean autoDecImporto=false;
    private boolean autoDecQuantita=false;
    private boolean mostraBottoniValute;
    private boolean usaValuta1;
    private boolean usaValuta2;
    private boolean usaValuta3;
    private boolean utilizzaValute;
    /**
     * Decimal counts used when auto-decimal is off, and preselected in the settings spinners when
     * its checkbox is ticked.
     */
    private int defDecPrezzo=3;
    private int defdecQuantita=3;
    private int defDecImporto=2;

    private String simboloCurrency;

    /**
     * Decimals shown and parsed for price, quantity and total. They come from preferences when
     * auto-decimal is on, otherwise from the defaults.
     */
    private int numDecPrezzo;
    private int numdecQuantita;
    private int numDecImporto;
    private String valutaHome;
    private String valuta1;
	private String valuta2;
	private String valuta3;
	/**
	 * Order positions of the number fields, 1 to 4 once preferences exist. The field with the
	 * higher order is the one recomputed, and the order also sets which layout slot each field
	 * takes.
	 */
	private int ordinePrezzo;
    private int ordineQuantita;
    private int ordineImporto;
    private ArrayList<String> altreValute;
    private ArrayList<String> altreValuteIso;
    /**
     * Currency ISO code to rate, read from the valuteRates JSON preference. Totals are divided by
     * the foreign rate, and multiplied by the home rate when home is not EUR.
     */
    private HashMap<String, Double> exchangeRates;

    private String mezzoId;
    private String tabId;
    private NumberFormat nfPrezzo;
    private DateFormat df;
    private TextView nomeVeicolo;
    private AppCompatEditText edOdo;
    private AppCompatEditText edOdo2;
    IconicsButton tvCalculatorOdo;
    IconicsButton tvCalculatorOdo2;
    IconicsButton tvCalculatorQuantita;
    IconicsButton tvCalculatorPrezzo;
    IconicsButton tvCalculatorImporto;
    private AppCompatEditText edData;
    private AppCompatEditText edPrezzo;
    private AppCompatEditText edImporto;
    private AppCompatEditText edQuantita;
    private AppCompatEditText edTime;
    private AppCompatEditText edNote;
    private View view;
    private boolean usaAltraMisura;
    private boolean mostraBottoneUm1Alt;
    private String misuraCondizioni;
    private double misuraTemperatura;
    private TextView lblTitle;
    private TextView lblCount;
    /**
     * Share of the odometer distance credited to the second-fuel field on bi-fuel vehicles.
     * riempiForm loads it from history or falls back to a fixed default.
     */
    private double rapportoCarburante2 = 0;
    /**
     * Allowed odometer range for the record's date, from SqlRif.cercaOdoInData. minOdo is also the
     * base for relative '+' input and for the distance shown in the info line.
     */
    private int maxOdo;
    private int minOdo;
    private TextView abbrevAzione;
    private TextView lblDate;
    private EditText edTemperatura;
    /**
     * Icon of the expense type chosen in the expense dialog, or null for none.
     */
    private String iconaScelta;
	private com.afollestad.materialdialogs.MaterialDialog dialogFoto;
	private com.afollestad.materialdialogs.MaterialDialog dialogCarta;
    private TextView edIndirizzo;
    private GoogleMap googleMapDetail;
    private MaterialDialog dialogExpense;
    private ViewPager viewPager;
    /**
     * True once the user picked a station, or when editing. From then on location fixes and
     * automatic station lookups leave coordinates and station alone.
     */
    private boolean sceltoStazione;
    /**
     * Name of the photo to overwrite at the next capture, set by the redo button in the photo
     * viewer and consumed by the picker result.
     */
    private String fotoDaRifare;
    private RadioButton scontoPerc;
    private RadioButton scontoPrezzoL;
    private RadioButton scontoTotale;
    private ArrayList<Fuelcard> leCarte;
    private TextView valu1;
    private TextView valu2;
    private TextView valu3;
    private TextInputLayout layoutEdOdo;
    private TextInputLayout layoutEdOdo2;
    private TextInputLayout layoutEdPrezzo;
    private TextInputLayout layoutEdQuantita;
    private TextInputLayout layoutEdImporto;
    /**
     * Discount type and value chosen in the dialog: type 1 percent, 2 per unit of fuel, 3 off the
     * total, 4 mileage reimbursement per distance unit.
     */
    private int tipoSconto;
    private double percSconto;
    /**
     * Second-fuel distance last estimated from the odometer; reused while the user has not typed
     * that field.
     */
    private int kmCarburante1;
    private int ordineOdo;
    private ImageView laFoto;
    /**
     * Time of the last weather request. prendiWeather and richiediInfoMeteo share it to allow at
     * most one request per minute.
     */
    private long daQuandoFatto = 0;
    private long daQuandoFattoStazione = 0;
    private int selectedPosition = 0;
    /**
     * Selected category button, 1 to 4, or 0 for none; saved into the record by registra.
     */
    private int categoriaScelta=0;
    private int coloreCategoriaTestoSelezionato;
    private int coloreCategoriaTestoDeselezionato = 0;
    private TextView cat1;
    private TextView cat2;
    private TextView cat3;
    private TextView cat4;
    private int coloreCategoriaSelezionata;
    private int coloreCategoriaDeselezionata;

	GoogleAccountCredential mCredential;

    /**
     * Generic watcher for fields without formatting rules. When auto-decimal is off it is also the
     * one attached to price, total and quantity.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        // Marks the dialog as modified and turns off cancel on outside touch, so a stray tap
        // cannot discard the entry. It then lets faiAfterTextChange work out which field changed.
        public void afterTextChanged(Editable s) {
			modificato=true;
			getDialog().setCanceledOnTouchOutside(false);
            faiAfterTextChange(s);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };
    private TextWatcher textWatcherPrezzo = new TextWatcher() {

        public void afterTextChanged(Editable s) {
			modificato=true;
			getDialog().setCanceledOnTouchOutside(false);
            faiAfterTextChange(s);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        // Reformats the price as it is typed. With autoDec910 the first digit gets a trailing 9,
        // so typing 1 then 2 then 5 gives 0.019, 0.129 and 1.259.
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (autoDec910) {
                trasformaConDecimali(numDecPrezzo, s.toString(), edPrezzo, true);
            } else {
                trasformaConDecimali(numDecPrezzo, s.toString(), edPrezzo, false);
            }
        }
    };
    /**
     * Watcher for a distance odometer. It strips anything other than digits and one leading '+',
     * which marks a value relative to minOdo.
     */
    private TextWatcher textWatcherOdo = new TextWatcher() {

        public void afterTextChanged(Editable s) {
			modificato=true;
			getDialog().setCanceledOnTouchOutside(false);
            faiAfterTextChange(s);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // keep only digits (with an optional leading '+') in the odometer field
            if (!s.toString().matches("^\\+?\\d*$")) {
                // Drops everything from the first dot, then keeps digits and a leading '+'. For
                // example "12.5" becomes "12" and "+1a2" becomes "+12". The setText re-enters this
                // watcher, but the cleaned text passes the regex check, so the loop ends there.
                String userInput =  s.toString().replaceAll("\\..*","").replaceAll("(^\\+)|[^0-9]", "$1").replaceAll("null","");
                StringBuilder b = new StringBuilder(userInput);
                edOdo.setText(b.toString());
                try {
                    Selection.setSelection(edOdo.getText(), b.toString().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Total watcher used when auto-decimal is on for the total; it reformats with numDecImporto
     * decimals and never adds the trailing 9.
     */
    private TextWatcher textWatcherImporto = new TextWatcher() {

        public void afterTextChanged(Editable s) {
			modificato=true;
			getDialog().setCanceledOnTouchOutside(false);
            faiAfterTextChange(s);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            trasformaConDecimali(numDecImporto, s.toString(), edImporto, false);
        }
    };
    /**
     * Quantity watcher used when auto-decimal is on for quantity; it reformats with numdecQuantita
     * decimals.
     */
    private TextWatcher textWatcherQuantita = new TextWatcher() {

        public void afterTextChanged(Editable s) {
			modificato=true;
			getDialog().setCanceledOnTouchOutside(false);
            faiAfterTextChange(s);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            trasformaConDecimali(numdecQuantita, s.toString(), edQuantita, false);
        }
    };

    /**
     * Receives fixes from the GPS and network providers registered in onResume and removed in
     * onPause and onDestroyView.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
			// The fix is always kept for the place picker and map. It only goes into the record
			// while no station has been chosen.
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
			if (!sceltoStazione) {
				currentRif.setLatitudine(myLatitude);
				currentRif.setLongitudine(myLongitude);
			}
            System.out.println("Ricevuto "+myLatitude+","+myLongitude+" ->non mette nel rifornimento? "+ sceltoStazione);
 			// Weather and station lookups run only for new records. weather_source "2" uses the
 			// Awareness snapshot and "1" uses OpenWeatherMap. Both share the one-minute throttle.
 			if (tabId == null) {
	 			if (variePreferenze.getBoolean("use_meteo", false) &&
	                    variePreferenze.getString("weather_source", "1").equals("2")) {
	                richiediInfoMeteo();
	            }
	            if (variePreferenze.getBoolean("use_meteo", false) &&
	                    variePreferenze.getString("weather_source", "1").equals("1")) {
	                prendiWeather();
	            }
 			    // Runs on every fix of a new record, but cercaLaStazione does nothing once
 			    // sceltoStazione is set.
 			    cercaLaStazione();
 			}
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider){
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){
        }
    };


    /**
     * Listens on the app's local LOCALE broadcast, registered in onViewCreated and unregistered in
     * onDestroyView. The TIPO extra picks the action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cosa = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            // Station search results are applied only when the list is non-empty and the user has
            // not chosen a station. The first entry is taken as the station, exactly as
            // cercaLaStazione does with local results.
            if (cosa.equals("TROVATE_STAZIONI_FOURSQUARE")) {
                ArrayList<Distributore> stazioni =  intent.getParcelableArrayListExtra("STAZIONI");
                if (stazioni.size() > 0) {
                    if (!sceltoStazione) {
                        Distributore laPiuVicina = stazioni.get(0);
                        myLatitude = laPiuVicina.getLatitudine();
                        myLongitude = laPiuVicina.getLongitudine();
                        // The generic watcher is detached around the programmatic setText, so
                        // filling in the station does not mark the dialog as modified.
                        edStazione.removeTextChangedListener(DialogRifornimento.this.textWatcher);
                        edStazione.setText(laPiuVicina.getNome());
                        edStazione.addTextChangedListener(DialogRifornimento.this.textWatcher);
                        edIndirizzo.setText(laPiuVicina.getIndirizzo());
                        currentRif.setLatitudine(laPiuVicina.getLatitudine());
                        currentRif.setLongitudine(laPiuVicina.getLongitudine());
                        currentRif.setIndirizzo(laPiuVicina.getIndirizzo());
                        currentRif.setMarca(laPiuVicina.getNome());
                        currentRif.setIndirizzoStation(laPiuVicina.getIndirizzo());
                        currentRif.setPlaceId(laPiuVicina.getIdStazione());
                        // Before the map exists, the map view is created here and the async
                        // callback stores googleMapDetail. Later updates then only move the marker
                        // through riposizionaMapDetail.
                        if (googleMapDetail == null) {
                            System.out.println("riposizionamapdetail1 "+googleMapDetail+" "+mf);
                            if (mf != null) {
                                mappaEdit.setVisibility(View.GONE);
                                mf.setVisibility(View.VISIBLE);
                                parteFoto.setVisibility(View.VISIBLE);
                                mf.onCreate(null);
                                mf.getMapAsync(onMapReadyCallback1(currentRif.getLatitudine(), currentRif.getLongitudine()));
                            }
                        } else {
                            riposizionaMapDetail(currentRif.getLatitudine(), currentRif.getLongitudine());
                        }
                    }
                }
            }
            // Reloads the photo preview for the record and stops handling this broadcast.
            if (cosa.equals("RINFRESCA_PDF")) {
            	cercaFoto(currentRif);
            	return;
            }
            if (cosa.equals("SCELTO_STAZIONE")) {
                String tag = intent.getStringExtra("tag");
                // Only picker results tagged for this dialog are applied, so pickers opened by
                // other screens do not change this record.
                if (tag != null && tag.equals(tagPicker)) {
                    Distributore stazione = intent.getParcelableExtra("stazione");
                    myLatitude = stazione.getLatitudine();
                    myLongitude = stazione.getLongitudine();
                    currentRif.setLatitudine(myLatitude);
                    currentRif.setLongitudine(myLongitude);
					currentRif.setIndirizzo(stazione.getIndirizzo());
					currentRif.setMarca(stazione.getNome());
					currentRif.setIndirizzoStation(stazione.getIndirizzo());
					currentRif.setPlaceId(stazione.getIdStazione());
                    // From now on location fixes and automatic lookups keep this station.
                    sceltoStazione = true;
                    if (googleMapDetail == null) {
                        System.out.println("riposizionamapdetail1 "+googleMapDetail+" "+mf);
                        if (mf != null) {
                            mappaEdit.setVisibility(View.GONE);
                            mf.setVisibility(View.VISIBLE);
                            parteFoto.setVisibility(View.VISIBLE);
                            mf.onCreate(null);
                            mf.getMapAsync(onMapReadyCallback1(currentRif.getLatitudine(), currentRif.getLongitudine()));
                        }
                    } else {
                        System.out.println("riposizionamapdetail "+googleMapDetail);
                        riposizionaMapDetail(currentRif.getLatitudine(), currentRif.getLongitudine());
                    }
                    edIndirizzo.setText(currentRif.getIndirizzo());
                    // The adapter is detached while the station name is set, so the programmatic
                    // text does not run the autocomplete filter and open its dropdown. It is
                    // reattached afterwards.
                    edStazione.setAdapter(null);
					edStazione.removeTextChangedListener(DialogRifornimento.this.textWatcher);
					edStazione.setText(currentRif.getMarca());
					edStazione.addTextChangedListener(DialogRifornimento.this.textWatcher);
					edStazione.setAdapter(adapterDist);
                }
            }
        }
    };

    public interface DialogRifornimentoListener {
        /**
         * codice is 1 after a save, with the record's tabId as inputText, and 2 after a delete,
         * with the vehicle id.
         */
        void onFinishRifornimentoDialog(String inputText, int codice);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the first focused field in this order is recorded, both in the bundle and in
        // cheCampoFocus. onResume reads only cheCampoFocus.
        if (edOdo.hasFocus()) {
            savedInstanceState.putString("field_focus", "ODO");
            cheCampoFocus = "ODO";
        } else if (edOdo2.hasFocus()) {
            savedInstanceState.putString("field_focus", "OD2");
            cheCampoFocus = "OD2";
        } else if (edQuantita.hasFocus()) {
            savedInstanceState.putString("field_focus", "QTA");
            cheCampoFocus = "QTA";
        } else if (edPrezzo.hasFocus()) {
            savedInstanceState.putString("field_focus", "PRE");
            cheCampoFocus = "PRE";
        } else if (edImporto.hasFocus()) {
            savedInstanceState.putString("field_focus", "IMP");
            cheCampoFocus = "IMP";
        } else if (edStazione.hasFocus()) {
            savedInstanceState.putString("field_focus", "STA");
            cheCampoFocus = "STA";
        } else if (edNote.hasFocus()) {
            savedInstanceState.putString("field_focus", "NOT");
            cheCampoFocus = "NOT";
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inf = super.onGetLayoutInflater(savedInstanceState);
        return inf;

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Works out which field changed and updates what depends on it. The odometer refreshes the
     * range warning and the second-fuel estimate, and total, quantity and price recompute one
     * another. Date and time only reset the info colour.
     */
    private void faiAfterTextChange(Editable s) {
        // Field codes: 1 total, 2 quantity, 3 price, 4 odometer, 9 second-fuel distance, 5 date, 6
        // time. Station and notes leave it at 0 and the method returns.
        int doveSono = 0;

        if (s != null) {

            {

                // Finds the source field by comparing its Editable's hash code with that of each
                // field's current text; the first match wins.
                if (edImporto.getText().hashCode() == s.hashCode()) {
                    digitatoImp = true;
                    doveSono = 1;
                } else if (edQuantita.getText().hashCode() == s.hashCode()) {
                    digitatoQta = true;
                    doveSono = 2;
                } else if (edPrezzo.getText().hashCode() == s.hashCode()) {
                    digitatoPre = true;
                    doveSono = 3;
                } else if (edOdo.getText().hashCode() == s.hashCode()) {
                    doveSono = 4;
                } else if (edOdo2.getText().hashCode() == s.hashCode()) {
                    doveSono = 9;
                } else if (edData.getText().hashCode() == s.hashCode()) {
                    doveSono = 5;
                } else if (edTime.getText().hashCode() == s.hashCode()) {
                    doveSono = 6;
                }

            }
            System.out.println("perOdo dove sono "+doveSono);

            if (doveSono == 0) {
                return;
            }

            if (doveSono == 9) {
                digitatoKmCarburante1 = true;
            }

            // Odometer edit. Text that does not parse leaves 0, which returns before any update.
            if (doveSono == 4) {
                int newOdo = 0;

                try {
                    newOdo = Integer.parseInt(edOdo.getText().toString());
                } catch (NumberFormatException ig) {
                    // odometro non numerico: resta 0
                }

                // A leading '+' makes the value relative: with minOdo 12000, "+350" parses as 350
                // and becomes 12350.
                if (edOdo.getText().toString().startsWith("+")) {
                    newOdo = newOdo + minOdo;
                }

                System.out.println("perOdo odo = "+newOdo);

                if (newOdo == 0) {
                    return;
                }

                // Distance since minOdo, shown in the info line, e.g. 12350 - 12000 = 350.
                int nuovaDistanza = newOdo - minOdo;

                // Hour meters (distance unit 2) get no distance text and no range check here.
                if (dbMezzo.getUnitaDistanza() != 2) {
                    segnalazione.setText(String.format(Locale.getDefault(), "%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo), nuovaDistanza));
                    // Out of range shows the distance in red and returns, so the second-fuel
                    // estimate is not refreshed for an invalid odometer.
                    if (newOdo < minOdo || newOdo > maxOdo) {
                        segnalazione.setTextColor(Color.RED);
                        return;
                    }
                }

                // New bi-fuel records get the second-fuel distance estimated from the odometer.
                // Example: diff 400 with ratio 0.08 gives Math.round(32.0) = 32.
                if (tabId == null && dbMezzo.getAlimentazione2() != 0) {
                    if (rapportoCarburante2 > 0 && newOdo > 0) {
                        // Ricalcola i km del carburante 1 in proporzione, se non digitati a mano
                        if (!digitatoKmCarburante1) {
                            int diffOdo = newOdo - minOdo;
                            kmCarburante1 = (int) (Math.round(((double) diffOdo) * rapportoCarburante2));
                        }

                        // The watcher is detached while writing, so the estimate does not count as
                        // typed and does not set digitatoKmCarburante1.
                        togliTextChangeListener(edOdo2, "OD2");
                        edOdo2.setText(String.format(Locale.getDefault(),"%d", kmCarburante1));
                        mettiTextChangeListener(edOdo2, "OD2");
                    }
                }
            }

            // A valid edit resets the info line from red to the theme's normal grey.
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                segnalazione.setTextColor(Color.LTGRAY);
            } else {
                segnalazione.setTextColor(Color.DKGRAY);
            }


            // Total, quantity and price are each reparsed from the fields on every edit, with
            // empty or invalid text counting as 0, before riempiCampo chooses the field to
            // overwrite.
            if (doveSono == 1) {
                double impField = 0;
                double qtaField = 0;
                double preField = 0;
                try {
                    qtaField = Double.parseDouble(edQuantita.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    impField = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    preField = Double.parseDouble(edPrezzo.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // After the recompute, sistemaPerValute redraws the info line with the converted
                // total or the alternate-unit quantity.
                riempiCampo(doveSono, impField, qtaField, preField);
                sistemaPerValute();
            }
            if (doveSono == 2) {
                double impField = 0;
                double qtaField = 0;
                double preField = 0;
                try {
                    qtaField = Double.parseDouble(edQuantita.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    impField = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    preField = Double.parseDouble(edPrezzo.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                riempiCampo(doveSono, impField, qtaField, preField);
                sistemaPerValute();
            }
            if (doveSono == 3) {
                double impField = 0;
                double qtaField = 0;
                double preField = 0;
                try {
                    qtaField = Double.parseDouble(edQuantita.getText().toString());
                } catch (NumberFormatException e) {
                    // campo vuoto o non numerico: resta 0
                }
                try {
                    impField = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    // campo vuoto o non numerico: resta 0
                }
                try {
                    preField = Double.parseDouble(edPrezzo.getText().toString());
                } catch (NumberFormatException e) {
                    // campo vuoto o non numerico: resta 0
                }

                riempiCampo(doveSono, impField, qtaField, preField);
                sistemaPerValute();
            }
        }
    }

    /**
     * Writes a computed value into total, quantity or price with that field's watcher detached, so
     * the write neither re-enters faiAfterTextChange nor sets its digitato flag.
     */
    private void scriviCampo(String cosaDoves, double risultato) {
        if (cosaDoves.equals("IMP")) {
            togliTextChangeListener(edImporto, "IMP");
            // Zero means the value could not be computed and clears the field instead of showing
            // 0.
            if (risultato == 0) {
                edImporto.setText("");
            } else {
                // Locale.US keeps '.' as the decimal separator, which Double.parseDouble reads
                // back. Example: 58.0 with 2 decimals gives "58.00".
                edImporto.setText(String.format(Locale.US, "%." + numDecImporto + "f", risultato));
            }
            mettiTextChangeListener(edImporto, "IMP");
        }

        if (cosaDoves.equals("QTA")) {
            togliTextChangeListener(edQuantita, "QTA");
            if (risultato == 0) {
                edQuantita.setText("");
            } else {
                edQuantita.setText(String.format(Locale.US, "%." + numdecQuantita + "f", risultato));
            }
            mettiTextChangeListener(edQuantita, "QTA");
        }

        if (cosaDoves.equals("PRE")) {
            togliTextChangeListener(edPrezzo, "PRE");
            if (risultato == 0) {
                edPrezzo.setText("");
            } else {
                edPrezzo.setText(String.format(Locale.US, "%." + numDecPrezzo + "f", risultato));
            }
            mettiTextChangeListener(edPrezzo, "PRE");
        }

    }

    /**
     * Derives the candidate values and writes the one the rules pick: total = quantity × price,
     * quantity = total / price, price = total / quantity.
     */
    private void riempiCampo(int doveSoProvenendo, double imisura, double qmisura, double pmisura) {
        double importo = 0;
        double quantita = 0;
        double prezzo = 0;
        // Each candidate needs both of its inputs to be positive and stays 0 otherwise, so
        // scriviCampo then clears the target.
        if (qmisura > 0.0 && pmisura > 0.0) {
            importo = qmisura * pmisura;
        }
        if (imisura > 0.0 && pmisura > 0.0) {
            quantita = imisura / pmisura;
        }
        if (imisura > 0.0 && qmisura > 0.0) {
            prezzo = imisura / qmisura;
        }
        System.out.println("p123 doveSono " + doveSoProvenendo + " imp " + imisura + " qta " + qmisura + " pre " + pmisura);

        // When both other fields were typed, or neither was, the one with the higher order is
        // overwritten; otherwise the one the user has not typed is. With defaults quantity 2 and
        // price 4, a total edit with neither typed recomputes price.
        if (doveSoProvenendo == 1) { // Mi stanno variando l'importo
            if ((digitatoQta && digitatoPre) || (!digitatoQta && !digitatoPre)) {
                if (ordineQuantita > ordinePrezzo) {
                    scriviCampo("QTA", quantita);
                } else {
                    scriviCampo("PRE", prezzo);
                }
                return;
            }
            if (digitatoQta) {
                scriviCampo("PRE", prezzo);
                return;
            }
            if (digitatoPre) {
                scriviCampo("QTA", quantita);
            }
        }

        // Example: quantity 40 typed, then price 1.5 typed. The price edit sees only quantity
        // typed, so total is written as 40 × 1.5 = 60.00.
        if (doveSoProvenendo == 2) { // Mi stanno variando la quantita
            if ((digitatoImp && digitatoPre) || (!digitatoImp && !digitatoPre)) {
                if (ordineImporto > ordinePrezzo) {
                    scriviCampo("IMP", importo);
                } else {
                    scriviCampo("PRE", prezzo);
                }
                return;
            }
            if (digitatoImp) {
                scriviCampo("PRE", prezzo);
                return;
            }
            if (digitatoPre) {
                scriviCampo("IMP", importo);
            }
        }

        // Editing price never touches price itself; the choice is between total and quantity, by
        // the same typed-or-order rule.
        if (doveSoProvenendo == 3) { // Mi stanno variando il prezzo
            if ((digitatoImp && digitatoQta) || (!digitatoImp && !digitatoQta)) {
                if (ordineImporto > ordineQuantita) {
                    scriviCampo("IMP", importo);
                } else {
                    scriviCampo("QTA", quantita);
                }
                return;
            }
            if (digitatoImp) {
                scriviCampo("QTA", quantita);
                return;
            }
            if (digitatoQta) {
                scriviCampo("IMP", importo);
            }
        }

    }

    /**
     * Must pick the same watcher as togliTextChangeListener for the same key, so the autoDec flags
     * and tabId must not change between a removal and the re-add, or the old watcher stays
     * attached beside the new one. Keys other than PRE, IMP, QTA, ODO and OD2 attach nothing.
     */
    private void mettiTextChangeListener(final AppCompatEditText edd, String chiAm) {
        System.out.println("perOdo metti text "+chiAm);
        if (chiAm.equals("PRE")) {
            if (autoDecPrezzo && tabId==null) {
                edd.addTextChangedListener(textWatcherPrezzo);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("IMP")) {
            if (autoDecImporto && tabId==null) {
                edd.addTextChangedListener(textWatcherImporto);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("QTA")) {
            if (autoDecQuantita & tabId==null) {
                edd.addTextChangedListener(textWatcherQuantita);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }
        if (chiAm.equals("ODO")) {
            // Hour meters accept decimal hours, so they skip the digits-only odometer watcher.
            if (dbMezzo.getUnitaDistanza() != 2) {
                edd.addTextChangedListener(textWatcherOdo);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }
        // The second-fuel distance always uses the generic watcher, which flags it as typed
        // through faiAfterTextChange.
        if (chiAm.equals("OD2")) {
            edd.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Detaches the watcher that mettiTextChangeListener attaches for the same key under the
     * current flags. For keys other than PRE, IMP, QTA and ODO it detaches the generic watcher.
     */
    private void togliTextChangeListener(final AppCompatEditText edd, String chiAm) {
        if (chiAm.equals("PRE")) {
            if (autoDecPrezzo && tabId==null) {
                edd.removeTextChangedListener(textWatcherPrezzo);
            } else {
                edd.removeTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("IMP")) {
            if (autoDecImporto && tabId==null) {
                edd.removeTextChangedListener(textWatcherImporto);
            } else {
                edd.removeTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("QTA")) {
            if (autoDecQuantita && tabId==null) {
                edd.removeTextChangedListener(textWatcherQuantita);
            } else {
                edd.removeTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("ODO")) {
            edd.removeTextChangedListener(textWatcherOdo);
        } else {
            edd.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Rewrites the field so its digits fill a number with exactly numDec decimals from the right.
     * Auto-decimal is on only for preference values of 1 or more, so numDec is at least 1 here.
     */
    private void trasformaConDecimali(int numDec, String preprima, AppCompatEditText editT, boolean darMenoUno) {
        String prima = preprima;

        // Accepted shape: digits, optionally grouped with commas, then a dot and exactly numDec
        // digits. Text already in shape is left alone, which ends the re-entry that setText causes
        // inside onTextChanged.
        String espressione = "^(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{" + numDec + "})$";
        if (!prima.matches(espressione)) {
            // Example with numDec 3: typing 1 then 2 gives digits "12", padded to "0012", then
            // "0.012". Another 5 gives "0.0125", digits "00125", trimmed to "0125", then "0.125".
            String solocifre = "" + prima.replaceAll("[^\\d]", "");
            // With darMenoUno, the first keystroke in an otherwise empty field gets a 9 appended,
            // so "1" becomes "19" and then "0.019". Later digits are inserted before that 9.
            if (darMenoUno && editT.getText().toString().length() == 1) {
                solocifre = solocifre + "9";
            }
            // Leading zeros are trimmed only while more than numDec + 1 digits remain, so at least
            // one digit always stays before the dot.
            StringBuilder deciminni = new StringBuilder(solocifre);

            // Rimuovi gli 0 iniziali
            while (deciminni.length() > numDec + 1 && deciminni.charAt(0) == '0') {
                deciminni.deleteCharAt(0);
            }

            // Se mancano degli zeri iniziali, aggiungili
            while (deciminni.length() < numDec + 1) {
                deciminni.insert(0, '0');
            }

            // Aggiungi il punto decimale
            deciminni.insert(deciminni.length() - numDec, '.');

            // Imposta il testo corretto nell'EditText
            editT.setText(deciminni.toString());
            // The caret goes before the trailing 9 when that mode is on, so the next digit lands
            // ahead of it; otherwise it goes to the end.
            try {
                if (darMenoUno && editT.getText().toString().endsWith("9")) {
                    Selection.setSelection(editT.getText(), deciminni.toString().length() - 1);
                } else {
                    Selection.setSelection(editT.getText(), deciminni.toString().length());
                }

            } catch (Exception ig) {
                ig.printStackTrace();
            }
        }
    }

    /**
     * Notifies the parent fragment if it implements the listener, otherwise the target fragment,
     * and dismisses this dialog just before the callback. If neither implements it, nothing is
     * dismissed or notified here.
     */
    public void sendBackResult(String cosaFatto, int viewTappata) {

        boolean okCaller = false;

        if (this.getParentFragment() != null) {
            if (this.getParentFragment() instanceof DialogRifornimentoListener) {
                DialogRifornimentoListener listener = (DialogRifornimentoListener) this.getParentFragment();
                if (listener != null) {
                    dismiss();
                    listener.onFinishRifornimentoDialog(cosaFatto, viewTappata);
                    okCaller = true;
                }
            }
        }

        if (!okCaller) {
            Fragment fr = getTargetFragment();
            if (fr instanceof DialogRifornimentoListener) {
                DialogRifornimentoListener listener = (DialogRifornimentoListener) getTargetFragment();
                if (listener != null) {
                    dismiss();
                    listener.onFinishRifornimentoDialog(cosaFatto, viewTappata);
                }
            }
        }
    }

    /**
     * Asks OpenWeatherMap for the weather at the current fix. Calls within 60 seconds of the last
     * request from either weather source return at once.
     */
    private void prendiWeather() {

        // The timestamp is updated before the request starts, so a failed request also blocks new
        // ones for a minute.
        if (daQuandoFatto + 60000 < System.currentTimeMillis()) { // Un minuto
            daQuandoFatto = System.currentTimeMillis();
        } else {
            return;
        }


        // The callback shows the formatted weather and writes condition, temperature and humidity
        // into the record; feels-like receives the same temperature.
        final OnOpenWeatherDone callBack = new OnOpenWeatherDone() {
            @Override
            public void onOpenWeatherDone(OpenWeather openWeather) {
                System.out.println("Ok preso openweather " + myLatitude + "," + myLongitude + " " + openWeather.temperature.getTemp() + " ico "+openWeather.currentCondition.getCondition());
                DialogRifornimento.this.openWeather = openWeather;
                PerWeather stringaPerWeather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), openWeather.temperature.getTemp(), openWeather.currentCondition.getCondition(), System.currentTimeMillis(), false);
                if (stringaPerWeather.getStringaTempo() != null) {
                    tvWeather.setText(stringaPerWeather.getStringaTempo());
                    tvWeather.setVisibility(View.VISIBLE);
                }

                currentRif.setWeatherConditions(openWeather.currentCondition.getCondition());
                currentRif.setWeatherTemperature(openWeather.temperature.getTemp());
                currentRif.setWeatherFeelsLike(openWeather.temperature.getTemp());
                currentRif.setWeatherHumidity(openWeather.currentCondition.getHumidity());

            }

            @Override
            public void onError() {
                System.out.println("No preso openweather errore");
            }
        };

        // Runs with the coordinates current at call time. The callback itself logs myLatitude and
        // myLongitude as they are when it runs.
        new OpenWeatherMap().prendiDaOpenWeather(DBAdapter.getInstance().getContext(), myLatitude, myLongitude, callBack);

    }

    /**
     * Drag handling for the field-order grid in the settings dialog. Items can be dragged in any
     * direction, and swiping is off.
     */
    ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {
        //defines the enabled move directions in each state (idle, swiping, dragging).
        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        // Only adapter positions 0 to 3, the four order entries, accept a drop. A negative
        // position, meaning no position, is refused.
        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // Solo le prime quattro posizioni possono ricevere elementi
            if (target.getAdapterPosition() < 0) {
                return false;
            }
            if (target.getAdapterPosition() > 3) {
                return false;
            }

            // Moving by adjacent swaps shifts the entries in between. For example moving 0 to 2
            // turns [A,B,C,D] into [B,A,C,D] and then [B,C,A,D]. The final list order becomes the
            // saved field order when OK is pressed.
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            // move item in `fromPos` to `toPos` in adapter.

            if (fromPos < toPos) {
                // move down the list from item fromPos to item toPos
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(mContentItems, i, i + 1);
                }
            } else {
                // move up the list from item fromPos to item toPos
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(mContentItems, i, i - 1);
                }
            }

            mAdapter.notifyItemMoved(fromPos, toPos);
            return true;// true if moved, false otherwise
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder,
                             int direction) {
        }
    };

    /**
     * A swipe to another photo clears any pending redo name, so a redo never applies to a photo
     * other than the one the user pressed it on.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // position: Position index of the new selected page.
            fotoDaRifare = null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

	/**
	 * Fetches weather from the Awareness snapshot API. It returns silently on a test device, when
	 * there is no activity, without fine-location permission, or within a minute of the last
	 * request.
	 */
	private void richiediInfoMeteo() {

		if (DBAdapter.getInstance().isTestDevice()) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		if (ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (daQuandoFatto + 60000L < System.currentTimeMillis()) {
			daQuandoFatto = System.currentTimeMillis();
		} else {
			return;
		}

		// Failures are only logged. The throttle timestamp stays set, so no retry happens within
		// the minute.
		try {
			Awareness.getSnapshotClient(getActivity()).getWeather()
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							// Handle failure.
							System.out.println("Could not get weather.");
							exception.printStackTrace();
						}
					})
					.addOnSuccessListener(new OnSuccessListener<WeatherResponse>() {
						@Override
						public void onSuccess(WeatherResponse weatherResponse) {
							try {
								// imperialUnits is computed but the formatting below is driven by
								// the temperature_unit string itself.
								boolean imperialUnits = variePreferenze.getString("temperature_unit", "2").equals("1");
								weather = weatherResponse.getWeather();
								System.out.println("Weather = " + weather);

								// The callback also builds an OpenWeather object from the
								// snapshot, so aggiornaInserimento can treat both sources the same
								// way.
								if (weather == null) {
									return;
								}

								openWeather = new OpenWeather();
								// Missing conditions become "[0]", which editWeather and its grid
								// treat as no condition.
								if (weather.getConditions() == null) {
									openWeather.currentCondition.setCondition("[0]");
								} else {
									// Conditions are stored as the printed int array, e.g. "[1,
									// 2]". editWeather later maps these bracket strings to icon
									// names.
									openWeather.currentCondition.setCondition(Arrays.toString(weather.getConditions()));
								}
								// Temperature is requested in Celsius. The dew point is kept in
								// the minTemp slot.
								openWeather.temperature.setTemp(weather.getTemperature(Weather.CELSIUS));
								openWeather.currentCondition.setHumidity(weather.getHumidity());
								openWeather.temperature.setMinTemp(weather.getDewPoint(Weather.CELSIUS));
								PerWeather perWeather = TabAdapter.stringaTempo(
										variePreferenze.getString("temperature_unit", "2")
										, weather.getTemperature(Weather.CELSIUS)
										, Arrays.toString(weather.getConditions()), System.currentTimeMillis(), false);


								if (perWeather.getStringaTempo() != null) {
									tvWeather.setText(perWeather.getStringaTempo());
									tvWeather.setVisibility(View.VISIBLE);
								}

								currentRif.setWeatherConditions(openWeather.currentCondition.getCondition());
								currentRif.setWeatherTemperature(openWeather.temperature.getTemp());
								currentRif.setWeatherFeelsLike(openWeather.temperature.getTemp());
								currentRif.setWeatherHumidity(openWeather.currentCondition.getHumidity());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Fills in the nearest known station from the local database when the user has not chosen one.
	 * With no local result it starts a Foursquare search and fills nothing here.
	 */
	private void cercaLaStazione() {
		System.out.println("op preso ecco ini cercaLastazione");
		if (!sceltoStazione) {//se l'utente non ne ha scelta una

			// The search runs around the current fix. Only the first entry of the returned list is
			// used below.
			ArrayList<Distributore> listaDistributori = new SqlImpianti().getImpiantiVicini(5, 200, myLatitude, myLongitude,
					1);

			// With no local station, the receiver's TROVATE_STAZIONI_FOURSQUARE branch fills the
			// same fields in the same way when a result arrives.
			if (listaDistributori.size() == 0) {
				new CercaLuoghi().prendiDaFoursquare(myLatitude, myLongitude, 200, "", 1);
			}
			if (listaDistributori.size() > 0) {//C'è almeno una stazione vicino
				if (!sceltoStazione) {//se l'utente non ne ha scelta una
					// The station's coordinates replace the raw fix, both in myLatitude and
					// myLongitude and in the record.
					Distributore stazione = listaDistributori.get(0);
					myLatitude = stazione.getLatitudine();
					myLongitude = stazione.getLongitudine();
					edStazione.removeTextChangedListener(textWatcher);
					edStazione.setText(stazione.getNome());
					edStazione.addTextChangedListener(textWatcher);
					edIndirizzo.setText(stazione.getIndirizzo());
					currentRif.setLatitudine(stazione.getLatitudine());
					currentRif.setLongitudine(stazione.getLongitudine());
					currentRif.setIndirizzo(stazione.getIndirizzo());
					currentRif.setMarca(stazione.getNome());
					currentRif.setIndirizzoStation(stazione.getIndirizzo());
					currentRif.setPlaceId(stazione.getIdStazione());
					if (googleMapDetail == null) {
						if (mf != null) {
							mappaEdit.setVisibility(View.GONE);
							mf.setVisibility(View.VISIBLE);
							parteFoto.setVisibility(View.VISIBLE);
							mf.onCreate(null);
							mf.getMapAsync(onMapReadyCallback1(currentRif.getLatitudine(), currentRif.getLongitudine()));
						}

					} else {
						if (!sceltoStazione) {//se l'utente non ne ha scelta una
							System.out.println("riposizionamapdetail " + googleMapDetail);
							riposizionaMapDetail(currentRif.getLatitudine(), currentRif.getLongitudine());
						}
					}
				}
			}
		}
	}


	/**
	 * Replaces the singleton-provided activity with the context the fragment is attached to, when
	 * that context is an activity.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (AppCompatActivity) context;
			System.out.println("AAArrrivato " + context);
		}
	}

	/**
	 * Location updates stop while paused; onResume registers them again, so fixes only arrive
	 * while the dialog is visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	/**
	 * Builds the dialog window with a back-key override that guards unsaved edits.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(activity, getTheme()) {
			@Override
			public void onBackPressed() {
				// With unsaved edits, back opens a prompt. Save runs registra and closes both the
				// prompt and this dialog only if validation passes. Abandon closes this dialog's
				// window without saving. No only closes the prompt.
				if (modificato) {
					new MaterialDialog.Builder(activity)
							.content(getResources().getString(R.string.abandon_the_changes))
							.positiveText(R.string.save_changes)
							.neutralText(R.string.abandon_changes)
							.negativeText(android.R.string.no)
							.onPositive((dialog, which) -> {
								if (registra()) {
									dismiss();
									DialogRifornimento.this.dismiss();
								}
							})
							.onNeutral((dialog, which) -> dismiss())
							.show();
				} else {
					super.onBackPressed();
				}
			}
		};
	}

	/**
	 * Validates the fields and writes them into currentRif, then saves, writes linked rows,
	 * reports back and broadcasts. It returns false, leaving the dialog open with field errors,
	 * when anything fails to validate.
	 */
	private boolean registra() {

		layoutEdOdo.setError("");
		layoutEdImporto.setError("");
		layoutEdQuantita.setError("");
		// x turns to 1 at the first failure. Only the first failing field requests focus; later
		// ones only show their error.
		int x = 0;
		double dOdo;
		// Hour meters are stored in minutes: 12.5 typed becomes Math.round(12.5 × 60) = 750.
		if (dbMezzo.getUnitaDistanza() == 2) {
			try {
				dOdo = Double.parseDouble(edOdo.getText().toString());
				currentRif.setOdo((int) Math.round(dOdo * 60.));
			} catch (NumberFormatException e) {
				layoutEdOdo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
				edOdo.requestFocus();
				e.printStackTrace();
				x = 1;
			}
		} else {
			try {
				// An odometer that does not parse counts as 0 after showing the error, so the
				// range check below runs on that 0.
				dOdo = Integer.parseInt(edOdo.getText().toString());
			} catch (NumberFormatException e) {
				layoutEdOdo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
				edOdo.requestFocus();
				x = 1;
				dOdo = 0;
			}

			// A leading '+' adds minOdo, as in the watcher: "+350" with minOdo 12000 stores 12350.
			if (edOdo.getText().toString().startsWith("+")) {
				dOdo += minOdo;
			}
			currentRif.setOdo((int) dOdo);
		}

		// The range is looked up again for the record's current date, because the date may have
		// changed since the form was filled. These locals hide the fields of the same names.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(currentRif.getDataRif());

		int[] minMaxOdo = new SqlRif().cercaOdoInData(currentRif.getMezzoId(), cal.getTime(), currentRif.getTabId());
		int maxOdo = minMaxOdo[1];
		int minOdo = minMaxOdo[0];
		// A third element is the previous reading. When it differs from the lower limit, a toast
		// warns and that reading becomes the lower limit.
		if (minMaxOdo.length > 2) {
			if (minMaxOdo[2] != minOdo) {
				Toast.makeText(activity, "Attenzione odo non in sequenza " + minMaxOdo[2]
						, Toast.LENGTH_LONG).show();
				minOdo = minMaxOdo[2];
			}
		}
		if (currentRif.getOdo() > maxOdo
				|| currentRif.getOdo() < minOdo) {
			layoutEdOdo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
			if (x == 0) edOdo.requestFocus();
			x = 1;
		}
		// Price, quantity and total all have to parse even though one of them is derived below; an
		// empty field counts as a failure.
		double dPrezzo;
		try {
			dPrezzo = Double.parseDouble(edPrezzo.getText().toString());
		} catch (NumberFormatException e) {
			layoutEdPrezzo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.price)));
			if (x == 0) edPrezzo.requestFocus();
			x = 1;
			dPrezzo = 0;
		}
		double dQuantita;
		try {
			dQuantita = Double.parseDouble(edQuantita.getText().toString());
		} catch (NumberFormatException e) {
			layoutEdQuantita.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.quantity)));
			if (x == 0) edQuantita.requestFocus();
			x = 1;
			dQuantita = 0;
		}
		double dImporto;
		try {
			dImporto = Double.parseDouble(edImporto.getText().toString());
		} catch (NumberFormatException e) {
			layoutEdImporto.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.total)));
			if (x == 0) edImporto.requestFocus();
			x = 1;
			dImporto = 0;
		}

		// The record's prezzo holds the total, and the unit price is derived on load as total /
		// quantity. When quantity comes after price, quantity = total / price, e.g. 60 / 1.5 = 40.
		// When total comes after price, total = price × quantity. Otherwise both are stored as
		// typed.
		if (ordineQuantita > ordinePrezzo) {
			currentRif.setQuantita(dImporto / dPrezzo);
			currentRif.setPrezzo(dImporto);
		} else if (ordineImporto > ordinePrezzo) {
			currentRif.setPrezzo(dPrezzo * dQuantita);
			currentRif.setQuantita(dQuantita);
		} else {
			currentRif.setQuantita(dQuantita);
			currentRif.setPrezzo(dImporto);
		}
		currentRif.setNote(edNote.getText().toString());
		currentRif.setMarca(edStazione.getText().toString());
		// The full-tank switch stores parziale 0 when checked and 1 when not.
		if (switchPieno.isChecked()) {
			currentRif.setParziale(0);
		} else {
			currentRif.setParziale(1);
		}
		// tipoRif 1 is a first-fuel refuelling and 2 a second-fuel one. Single-fuel vehicles
		// always have the switch forced on.
		if (switchBenz.isChecked()) {
			currentRif.setTipoRif(1);
		} else {
			currentRif.setTipoRif(2);
		}

		//Se è un ric combinato considera Odo2
		if (dbMezzo.getAlimentazione2() != 0 && currentRif.getTipoRif() == 1) {
			// On a first-fuel refuelling of a bi-fuel vehicle, the second-fuel distance goes into
			// spedito. An empty field leaves spedito unchanged, and a typed 0 is stored as -1,
			// which riempiForm shows as 0.
			if (!edOdo2.getText().toString().equals("")) {
				try {
					int iOdo2 = Integer.parseInt(edOdo2.getText().toString());
					if (iOdo2 == 0) {
						currentRif.setSpedito(-1);
					} else {
						currentRif.setSpedito(iOdo2);
					}
				} catch (NumberFormatException e) {
					layoutEdOdo2.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
					x = 1;
				}
			}
		}

		// The category and fuel card are written even when validation fails, so a failed attempt
		// leaves them on currentRif.
		currentRif.setCategoria(categoriaScelta);
		if (fuelcard != null && fuelcard.getTabId() != null) {
			currentRif.setFuelCardId(fuelcard.getTabId());
		} else {
			currentRif.setFuelCardId("");
		}

		// For new records, currency, unit, discount and weather adjustments run on the values
		// written above. They run even if validation failed; a later attempt starts again from the
		// field contents.
		if (tabId == null) {
			aggiornaInserimento();
		}
		if (x > 0) {
			return false;
		} else {
			// misuraTemperatura and misuraCondizioni come from riempiForm or editWeather, or from
			// openWeather through aggiornaInserimento for new records, and replace whatever the
			// weather callbacks wrote.
			currentRif.setWeatherTemperature(misuraTemperatura);
			currentRif.setWeatherConditions(misuraCondizioni);

			// datiAggiuntivi is merged into the existing varie text before saving, so discount and
			// expense details go back with the record.
			currentRif.setVarie(SqlRif.scriviDatiAgguntivi(datiAggiuntivi, currentRif.getVarie()));

			// registraRifornimento returns the record id, new for an insert. It is written back
			// before photos and linked rows use it.
			String id = (new SqlRif(true)).registraRifornimento(currentRif);
			currentRif.setTabId(id);//riprendo il tabID per le foto

			(new SqlMezzo()).aggiornaOdo(currentRif.getMezzoId());
			// Only a record with a non-zero longitude has its coordinates remembered as the last
			// used position in preferences.
			boolean isGps = currentRif.getLongitudine() != 0;
			if (isGps | currentRif.getLongitudine() != 0) {
				TabAdapter.putDouble(variePreferenze.edit(), "pref_ultima_lat_usata",
						currentRif.getLatitudine()).apply();

				TabAdapter.putDouble(variePreferenze.edit(), "pref_ultima_lng_usata",
						currentRif.getLongitudine()).apply();
			}

			//Registra sconto in km
			if (datiAggiuntivi.tipoSconto == 4) {
				// A mileage reimbursement is saved as a linked expense row with a negative amount.
				// Example: odo 12500, lower limit 12100, rate 0.30 gives -(400) × 0.30 = -120.
				DbTipoSpesa dbTipoSpesa = new SqlTipoSpesa().registraRimborsoChilometrico(activity, currentRif.getMezzoId(), datiAggiuntivi.percentualeSconto, 1, true);

				DbManutenzione rimborsoKM = new DbManutenzione();
				rimborsoKM.setTabId(id);
				rimborsoKM.setOdo(currentRif.getOdo());

				// minOdo here is the local lower limit from the date lookup above, not the field.
				rimborsoKM.setPrezzo(-(currentRif.getOdo() - minOdo) * datiAggiuntivi.percentualeSconto);
				rimborsoKM.setQuantita(datiAggiuntivi.percentualeSconto);
				// The shared currency formatter is cloned so that changing its fraction digits
				// here does not affect other users of it.
				NumberFormat format = (NumberFormat) TabAdapter.getInstance().getCurrencyFormatter().clone();
				format.setMaximumFractionDigits(4);
				format.setMinimumFractionDigits(0);

				// The note records the calculation, e.g. "0.30 * 400km = -120.00" with the app's
				// currency symbol and distance label.
				rimborsoKM.setNote(format.format(datiAggiuntivi.percentualeSconto) + " * " + (currentRif.getOdo() - minOdo) +
						TabAdapter.getInstance().getStrChilometri(dbMezzo) + " = " +
						TabAdapter.getInstance().getCurrencyFormatter().format(rimborsoKM.getPrezzo())
				);
				rimborsoKM.setRicambio(dbTipoSpesa.getNome());
				rimborsoKM.setLatitudine(currentRif.getLatitudine());
				rimborsoKM.setLongitudine(currentRif.getLongitudine());
				rimborsoKM.setIndirizzo(currentRif.getIndirizzo());
				rimborsoKM.setPlaceId(currentRif.getPlaceId());
				rimborsoKM.setIcona(dbTipoSpesa.getIcona());
				rimborsoKM.setDataManutenzione(currentRif.getDataRif());
				rimborsoKM.setIntervento("");
				rimborsoKM.setMezzoId(currentRif.getMezzoId());
				rimborsoKM.setOfficina(currentRif.getMarca());
				rimborsoKM.setViaggio("");
				rimborsoKM.setEsclusoDaViaggio(2);

				new SqlManutenzione(true).registraManutenzione(rimborsoKM, true);

			}

			// Photos taken before the record had an id were stored under the temp key; the new id
			// is passed to TabAdapter.sistemaFotoTemp with them.
			if (tabId == null) {
				TabAdapter.sistemaFotoTemp(images, id);
			}

			System.out.println("datia '" + datiAggiuntivi.icona + "'");
			//Se c'è da registrare altri dati
			if (tabId == null) { //se è un'aggiunta
				// An extra expense row is written only for new records that carry an icon, which
				// aggiornaInserimento sets only together with a non-zero amount.
				if (datiAggiuntivi.icona != null) {
					registraManutenzione(currentRif);
				}
				//CALENDARIO
				boolean useCalendar = variePreferenze.getBoolean("useCalendar", false);
				boolean useCalendarRif = variePreferenze.getBoolean("useCalendarRif", true);
				// Calendar sync runs for new records only, when both the global and the refuelling
				// calendar preferences are on.
				if (useCalendar && useCalendarRif) {
					new AggiornaCalendarioTask(mCredential, currentRif, dbMezzo, getActivity()).execute();
				}
			}

			// Recurring expenses are processed after every save, in a background task when an
			// activity is available.
			if (getActivity() != null) {
				new RipetizioneSpeseAsyncTask(getActivity(), false).execute();
			} else {
				(new SqlManutenzione()).ripetiSpese(false);
			}

			// sendBackResult dismisses the dialog itself; the ESEGUI_SAVE broadcast then goes to
			// other local listeners.
			sendBackResult(currentRif.getTabId(), 1);
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
			Intent intent = new Intent();
			intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
			intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "ESEGUI_SAVE");

			broadcaster.sendBroadcast(intent);

			return true;
		}

	}




    /**
     * Builds and saves an expense row for the chosen icon and amount, with the refuelling's
     * odometer, date, place and station name. It returns the new row id.
     */
    private String registraManutenzione(DbRif currentRif) {
        DbManutenzione manutenzione = new DbManutenzione();
        manutenzione.setOdo(currentRif.getOdo());
        manutenzione.setPrezzo(datiAggiuntivi.importoIcona);
        manutenzione.setQuantita(1.0);
        manutenzione.setNote("");
        manutenzione.setRicambio(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
        manutenzione.setLatitudine(currentRif.getLatitudine());
        manutenzione.setLongitudine(currentRif.getLongitudine());
        manutenzione.setIndirizzo(currentRif.getIndirizzo());
        manutenzione.setPlaceId(currentRif.getPlaceId());
        manutenzione.setIcona(iconaScelta);
        manutenzione.setDataManutenzione(currentRif.getDataRif());
        manutenzione.setIntervento("");
        manutenzione.setMezzoId(currentRif.getMezzoId());
        manutenzione.setOfficina(currentRif.getMarca());
        manutenzione.setViaggio("");
        manutenzione.setEsclusoDaViaggio(1);

        // The row is saved first. A calendar event is then created for it when both calendar
        // preferences allow it.
        String manId = new SqlManutenzione(true).registraManutenzione(manutenzione, false);
        System.out.println("Registrata manutenzione =======" + manId);
        if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarSpe",true)) {
            new AggiornaCalendarioTask(mCredential, manutenzione, dbMezzo, getActivity()).execute();
        }
        return manId;
    }





    /**
     * Adjusts a new record before saving: converts a foreign-currency total to the home currency,
     * converts quantity from the alternate unit, copies weather, and applies the chosen discount
     * to the total with a note.
     */
    private void aggiornaInserimento() {
        // At most one of the three currency flags is true at a time, because the currency buttons
        // clear the other two. A currency with no stored rate keeps rate 1 and an empty source
        // code.
        if (utilizzaValute && (usaValuta1 || usaValuta2 || usaValuta3)) {
            Double originalValue = currentRif.getPrezzo();
            String skrittaNote ="";
            System.out.println("valuta 1="+valuta1+ " e "+usaValuta1);
            System.out.println("valuta 2="+valuta2+ " e "+usaValuta2);
            System.out.println("valuta 3="+valuta3+ " e "+usaValuta3);
            System.out.println("valuta H="+valutaHome);
            double rate=1;
            String provenienza="";
            if (usaValuta1 && exchangeRates.containsKey(valuta1)) {
               rate = exchangeRates.get(valuta1);
               provenienza=valuta1;
            }
            if (usaValuta2 && exchangeRates.containsKey(valuta2)) {
                rate = exchangeRates.get(valuta2);
                provenienza=valuta2;
            }
            if (usaValuta3 && exchangeRates.containsKey(valuta3)) {
                rate = exchangeRates.get(valuta3);
                provenienza=valuta3;
            }

            // Rates are relative to the euro. Example with EUR home: 55.00 with rate 1.10 stores
            // 50.00 rounded to the total's decimals.
            if (valutaHome.equals("EUR")){  //divido perchè rate è stato trovato sull'euro
                currentRif.setPrezzo(TabAdapter.round(currentRif.getPrezzo()/rate, numDecImporto));
            }else { //devo calcolare il rapporto fra quello che ho e home su base euro
                // Other home currency: 55.00 at 1.10 is 50 EUR, times a home rate of 0.85 gives
                // 42.50. The rate shown becomes 1.10 / 0.85 ≈ 1.2941. Without a home rate the
                // total stays unconverted.
                double valoreEuro = currentRif.getPrezzo()/rate;
                if (exchangeRates.containsKey(valutaHome)) {
                    currentRif.setPrezzo(TabAdapter.round(valoreEuro*exchangeRates.get(valutaHome), numDecImporto));
                    rate = rate / exchangeRates.get(valutaHome);
                }
            }

            // The note is replaced, not appended, e.g. "USD 55.00 (1.1000 USD/EUR)", and the
            // user's own note is lost.
            if (usaValuta1 || usaValuta2 || usaValuta3) {
                skrittaNote = String.format(Locale.getDefault(),"%s %.2f (%.4f %s/%s)", provenienza, originalValue, rate, provenienza, valutaHome);
                currentRif.setNote(skrittaNote);
            }
            System.out.println("valuta alla "+rate);
        }

        if (usaAltraMisura) {
            double volume=0;
            //controllo se = che unita', e vedo a cosa devo fare il cambio
            if (dbMezzo.getUm1()==0) { //litri a galloni
                // With main unit 0 the entered quantity is multiplied by 3.7854117, otherwise
                // divided by it. Example: 10 becomes 37.854 with three decimals.
                volume=currentRif.getQuantita()*3.7854117;
            }else{ //galloni a litri
                volume=currentRif.getQuantita()/3.7854117;
            }
            // getUm1Alt is 1-based, 0 meaning none, so 1 is subtracted to index the unit name
            // array.
            String descUnita = activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1Alt() -1 ];
            // The amount as typed and its unit name are kept at the start of the note.
            if (currentRif.getNote().equals("")) {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.3f", descUnita, currentRif.getQuantita()));
            } else {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.3f - %s", descUnita, currentRif.getQuantita(), currentRif.getNote()));
            }
            double approx=TabAdapter.round(volume, numdecQuantita);
            currentRif.setQuantita(approx);
        }

        System.out.println("perOdo weather "+openWeather);
        //fai aggiornamenti conseguenti prima del salvataggio nel db e lo devi fare ma poi vedi come riassegnare importo etc
        currentRif.setCategoria(categoriaScelta);

        // Weather from either automatic source overrides the values set by riempiForm.
        if (openWeather != null) {
            try {
                misuraCondizioni = openWeather.currentCondition.getCondition();
                misuraTemperatura = openWeather.temperature.getTemp();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // datiAggiuntivi is rebuilt from the current selections only. The last-used values that
        // riempiForm loaded as suggestions are dropped unless the user activated them.
        datiAggiuntivi = new SqlRif.DatiAggiuntivi();
        // An expense icon is kept only together with a non-zero amount.
        if (iconaScelta != null && importoSpesa != 0) {
            datiAggiuntivi.icona = iconaScelta;
            datiAggiuntivi.importoIcona = importoSpesa;
        }

        if (percSconto !=0) {
            datiAggiuntivi.percentualeSconto = percSconto;
            datiAggiuntivi.tipoSconto = tipoSconto;
        }

        if (datiAggiuntivi.percentualeSconto != 0) {
            //lo sconto lo fai sul prezzo senza aggiunte
            if (datiAggiuntivi.tipoSconto <2) {
                // Percent discount (type 0 or 1): 5% on 40.00 notes the original total and stores
                // 40.00 - 2.00 = 38.00, rounded to 2 decimals.
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.2f%% %s %.2f %s", activity.getString(R.string.discount_percentage), datiAggiuntivi.percentualeSconto, activity.getString(R.string.total), currentRif.getPrezzo(), TabAdapter.getInstance().getSimboloCurrency()));
                currentRif.setPrezzo(TabAdapter.round(currentRif.getPrezzo() - (currentRif.getPrezzo() * datiAggiuntivi.percentualeSconto / 100), 2));
            }

            if (datiAggiuntivi.tipoSconto==2) { //fisso a litro
                // Per-unit discount: total 60 for 40 units is 1.50 per unit; less 0.05 is 1.45,
                // times 40 gives 58.00.
                double nuovoPrezzoLitro=currentRif.getPrezzo()/currentRif.getQuantita()-datiAggiuntivi.percentualeSconto;
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.3f %s %.2f %s", activity.getString(R.string.discount_per_quantity, TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri), datiAggiuntivi.percentualeSconto, activity.getString(R.string.total), currentRif.getPrezzo(), TabAdapter.getInstance().getSimboloCurrency()));
                currentRif.setPrezzo(TabAdapter.round(currentRif.getQuantita() * nuovoPrezzoLitro, 2));
            }

            // Discount off the total: 60.00 - 2.00 = 58.00.
            if (datiAggiuntivi.tipoSconto == 3) {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.2f %s %s %.2f %s", activity.getString(R.string.discount_per_total), datiAggiuntivi.percentualeSconto, TabAdapter.getInstance().getSimboloCurrency(), activity.getString(R.string.total), currentRif.getPrezzo(), TabAdapter.getInstance().getSimboloCurrency()));
                currentRif.setPrezzo(TabAdapter.round(currentRif.getPrezzo() - datiAggiuntivi.percentualeSconto, 2));
            }

            // Mileage reimbursement changes only the note here; the total is untouched and
            // registra writes the negative expense row.
            if (datiAggiuntivi.tipoSconto == 4) {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.2f %s %s %d %s", activity.getString(R.string.mileage_reimbursement), datiAggiuntivi.percentualeSconto, TabAdapter.getInstance().getSimboloCurrency(), activity.getString(R.string.distance), currentRif.getOdo() - minOdo, "km")); //volendo temo US serve la chiave del dizionario
            }
        }
    }
    
    
    



    /**
     * A null tabId opens the dialog for a new record on vehicle mezzoId. A non-null one edits that
     * record and its stored vehicle is used.
     */
    public static DialogRifornimento newInstance(String tabId, String mezzoId) {
        DialogRifornimento editDialog = new DialogRifornimento();
        Bundle args = new Bundle();
        args.putString("tabId", tabId);
        args.putString("mezzoId", mezzoId);
        editDialog.setArguments(args);
        return editDialog;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert_edit_rifornimento, container);
        return v;
    }


    /**
     * Prepares formatters and preferences and registers the broadcast receiver. It then reads the
     * arguments, theme colours, fuel cards and field order, and fills the form.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Formats the per-unit price in the map marker title with up to four decimals.
        nfPrezzo = NumberFormat.getNumberInstance();
        nfPrezzo.setMaximumFractionDigits(4);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Registered on the context held by the DBAdapter singleton; onDestroyView unregisters it
        // from the same one.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

        //receive parameters from the calling activity
        tabId = getArguments().getString("tabId", null);
        mezzoId = getArguments().getString("mezzoId", null);

        // Theme 1 and the other theme use different backgrounds and text colours for selected and
        // unselected toggle buttons.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            coloreCategoriaSelezionata = R.drawable.round_bg_grey_light;
            coloreCategoriaDeselezionata = R.drawable.round_bg_black;
            coloreCategoriaTestoDeselezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700);
            coloreCategoriaTestoSelezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_700);

        } else {
            coloreCategoriaDeselezionata = R.drawable.round_bg_grey_light;
            coloreCategoriaSelezionata = R.drawable.round_bg_grey;
            coloreCategoriaTestoDeselezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500);
            coloreCategoriaTestoSelezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.red_600);

        }



        SqlTipoSpesa sts = new SqlTipoSpesa();
        // All fuel cards; an empty list hides the fuel card control.
        leCarte = sts.getAllFuelcard();

        ordineImporto = variePreferenze.getInt("ordineImporto", 0);
        ordineQuantita = variePreferenze.getInt("ordineQuantita", 0);
        ordineOdo = variePreferenze.getInt("ordineOdo", 0);
        ordinePrezzo = variePreferenze.getInt("ordinePrezzo", 0);

        // When ordineOdo is stored, the four orders are reread with defaults 1 to 4. Otherwise 1
        // to 4 are written to preferences for later openings.
        if (variePreferenze.contains("ordineOdo")) {
            ordineOdo = variePreferenze.getInt("ordineOdo", 1);
            ordineQuantita = variePreferenze.getInt("ordineQuantita", 2);
            ordineImporto = variePreferenze.getInt("ordineImporto", 3);
            ordinePrezzo = variePreferenze.getInt("ordinePrezzo", 4);

        } else {
            variePreferenze.edit().putInt("ordineOdo", 1).putInt("ordineQuantita", 2).putInt("ordineImporto", 3).putInt("ordinePrezzo", 4).apply();
        }



        simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();

        // riempiForm needs the preferences, order values and colours set just above.
        riempiForm(view);

        try {
            // Asks for the soft keyboard to show; failures are only logged.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }






    /**
     * Lists every vehicle. The choice shows its name and becomes dbMezzo; with azione 1 the record
     * moves to that vehicle and the whole form is rebuilt for it.
     */
    private void listaAuto(int azione, View v) {
        /*
        azione 1 cambia anche il veicolo del rifornimento corrente e ricarica il form
         */
        SqlMezzo mezze = new SqlMezzo();
        final ArrayList<DbMezzo> elencoAuto = mezze.getAllMezzi(true, true);
        String[] elenco = new String[elencoAuto.size()];
        for (int xm=0;xm<elencoAuto.size();xm++) {
            elenco[xm] = elencoAuto.get(xm).getNome();
        }

        new MaterialDialog.Builder(activity)
                .items(elenco)
                .itemsCallback((dialog, view, which, text) -> {
                    System.out.println("Questo scelto "+text+ " posizione "+which);
                    nomeVeicolo.setText(elencoAuto.get(which).getNome());
                    dbMezzo = elencoAuto.get(which);
                    // riempiForm rebinds every field and listener for the new vehicle.
                    if (azione == 1) {
                        currentRif.setMezzoId(dbMezzo.getTabId());
                        mezzoId = dbMezzo.getTabId();
                        riempiForm(v);
                    }
                }).show();

    }

    /**
     * Loads or creates currentRif and dbMezzo, binds every view, fills fields from the record, and
     * attaches click handlers for buttons, calculators, categories, currencies, fuel cards,
     * station and map. Watchers are detached for the whole fill and reattached at the end.
     */
    private void riempiForm(View view) {
        this.view = view;
        SqlMezzo mezzo = new SqlMezzo();
        SqlRif rif = new SqlRif();
        String idRifornimento = this.tabId;
        // Editing loads the record, its weather, its vehicle and its photos. It also sets
        // sceltoStazione, so location fixes never replace the stored station.
        if (idRifornimento != null) {
            // editing an existing refuelling
            currentRif = rif.getRif(idRifornimento);
            misuraTemperatura = currentRif.getWeatherTemperature();
            misuraCondizioni = currentRif.getWeatherConditions();
            dbMezzo = mezzo.getMezzo(currentRif.getMezzoId());
            images = TabAdapter.fetchImages(currentRif.getTabId(), getContext());
            sceltoStazione = true;
        } else {
            // new refuelling
            images = new ArrayList<>();
            // A new record gets the current time and the vehicle from the arguments.
            dbMezzo = mezzo.getMezzo(mezzoId);
            currentRif = new DbRif();
            currentRif.setDataRif(System.currentTimeMillis());
            currentRif.setMezzoId(dbMezzo.getTabId());
        }
        // The quantity unit label follows the fuel type: second-fuel label for tipoRif above 1,
        // first-fuel label otherwise.
        strLitri = "";
        if (currentRif.getTipoRif() > 1) {
            strLitri = TabAdapter.getInstance().getStrLitri2(dbMezzo);
        } else {
            strLitri = TabAdapter.getInstance().getStrLitri1(dbMezzo);
        }
        // Bi-fuel vehicles get the second-fuel distance ratio from history. Without history it is
        // 0.003 when the first fuel type is 5 and 0.08 otherwise.
        if (dbMezzo.getAlimentazione2() > 0) {
            rapportoCarburante2 = rif.rapportoCarburante2(currentRif.getMezzoId());
            if (rapportoCarburante2 == 0.0) {
                // default ratio when no history is available
                if (dbMezzo.getAlimentazione1() == 5) {
                    rapportoCarburante2 = 0.003;
                } else {
                    rapportoCarburante2 = 0.08;
                }
            }
        }
        // Opened from the widget, the dialog shows the vehicle name, and tapping it switches
        // vehicle.
        if (getTag().equals("fragment_rifornimento_widget")) {
            view.findViewById(R.id.riga_veicolo).setVisibility(View.VISIBLE);
            nomeVeicolo = (TextView) view.findViewById(R.id.nome_veicolo);
            nomeVeicolo.setText(dbMezzo.getNome());
            nomeVeicolo.setOnClickListener(v -> listaAuto(1, view));
        }
        IconicsButton bottoneDelete = (IconicsButton) view.findViewById(R.id.bottone_delete);
        // Delete asks for confirmation, then removes the record, recomputes the vehicle odometer,
        // deletes the photos, and reports code 2 with the vehicle id.
        bottoneDelete.setOnClickListener(v -> {
            TabAdapter.getInstance().attendi1secondo(v);
            new MaterialDialog.Builder(activity)
                    .title(String.format(Locale.getDefault(), "%s %s",
                            activity.getResources().getString(R.string.remove),
                            activity.getResources().getString(R.string.Rifornimento)))
                    .positiveText(R.string.remove)
                    .negativeText(android.R.string.no)
                    .onPositive((dialog, action) -> {
                        rif.deleteRif(currentRif.getTabId());
                        mezzo.aggiornaOdo(dbMezzo.getTabId());
                        TabAdapter.getInstance().cancellaFoto(currentRif.getTabId());
                        sendBackResult(currentRif.getMezzoId(), 2);
                        dialog.dismiss();
                        dismiss();
                    })
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .show();
        });
        ((ImageView) view.findViewById(R.id.bottone_accept)).setOnClickListener(v -> {
            // The dialog closes only when registra succeeds; on failure the errors stay visible.
            if (registra()) {
                dismiss();
            }
        });
        // These bindings follow the layout ids. abbinaCampi rebinds the four number fields by the
        // user's order just below, so a member may end up pointing at another slot.
        edData = (AppCompatEditText) view.findViewById(R.id.edData);
        edTime = (AppCompatEditText) view.findViewById(R.id.edTime);
        edOdo = (AppCompatEditText) view.findViewById(R.id.edOdo);
        layoutEdOdo = (TextInputLayout) view.findViewById(R.id.layout_edOdo);
        edQuantita = (AppCompatEditText) view.findViewById(R.id.edQuantita);
        layoutEdQuantita = (TextInputLayout) view.findViewById(R.id.layout_edQuantita);
        edImporto = (AppCompatEditText) view.findViewById(R.id.edImporto);
        layoutEdImporto = (TextInputLayout) view.findViewById(R.id.layout_edImporto);
        edPrezzo = (AppCompatEditText) view.findViewById(R.id.edPrezzo);
        layoutEdPrezzo = (TextInputLayout) view.findViewById(R.id.layout_edPrezzo);
        edOdo2 = (AppCompatEditText) view.findViewById(R.id.edOdo2);
        layoutEdOdo2 = (TextInputLayout) view.findViewById(R.id.layout_edOdo2);
        tvCalculatorImporto = (IconicsButton) view.findViewById(R.id.calculator);
        tvCalculatorQuantita = (IconicsButton) view.findViewById(R.id.calculator_qta);
        tvCalculatorOdo = (IconicsButton) view.findViewById(R.id.calculator_odo);
        tvCalculatorOdo2 = (IconicsButton) view.findViewById(R.id.calculator_odo2);
        tvCalculatorPrezzo = (IconicsButton) view.findViewById(R.id.calculator_price);
        edStazione = (AutoCompleteTextView) view.findViewById(R.id.edStazione);
        laFoto = (ImageView) view.findViewById(R.id.la_foto);
        edNote = (AppCompatEditText) view.findViewById(R.id.edNote);
        parteFoto = (RelativeLayout) view.findViewById(R.id.parte_foto);
        tvFuelcard = (IconicsTextView) view.findViewById(R.id.fuelcard);
        tvWeather = (IconicsTextView) view.findViewById(R.id.weather);
        edIndirizzo = (TextView) view.findViewById(R.id.edIndirizzo);
        segnalazione = (TextView) view.findViewById(R.id.segnalazione);
        mappaEdit = (ImageView) view.findViewById(R.id.mappaEdit);
        mf = (MapView) view.findViewById(R.id.map_detail);
        switchBenz = (SwitchCompat) view.findViewById(R.id.switchBenz);
        switchPieno = (SwitchCompat) view.findViewById(R.id.switchPieno);
        bottoneFoto = (IconicsButton) view.findViewById(R.id.bottone_foto);
        bottoneSettings = (IconicsButton) view.findViewById(R.id.bottone_settings);
        IconicsTextView tvSconto = (IconicsTextView) view.findViewById(R.id.sconto);
        LinearLayout llOdo2 = (LinearLayout) view.findViewById(R.id.llOdo2);
        IconicsButton bottoneCercaStazione = (IconicsButton) view.findViewById(R.id.cerca_stazione);
        IconicsButton bottoneSearch = (IconicsButton) view.findViewById(R.id.bottone_search);
        LinearLayout lineaBottoni2 = (LinearLayout) view.findViewById(R.id.linea_bottoni2);
        View spessore = view.findViewById(R.id.spessore);
        abbrevAzione = (TextView) view.findViewById(R.id.abbrev_azione);
        bottoneAuto = (IconicsButton) view.findViewById(R.id.bottone_auto);
        if (this.tabId != null) {
            segnalazione.setVisibility(View.INVISIBLE);
        }
        if (this.tabId == null) {
            bottoneDelete.setVisibility(View.GONE);
            bottoneAuto.setVisibility(View.VISIBLE);
        } else {
            bottoneAuto.setVisibility(View.GONE);
        }
        // All watchers are detached while the form is filled, so programmatic text neither marks
        // the dialog as modified nor triggers recomputes. changeListener(false) at the end
        // reattaches them.
        changeListener(true);
        abbinaCampi();
        bottoneSettings.setOnClickListener(v -> visualizzaSettaggi());
        // Only new records get the odometer range, currency buttons and alternate-unit button;
        // edits keep the stored values as they are.
        if (this.tabId == null) {
            SqlRif sqlRif = new SqlRif();
            if (currentRif.getMezzoId() == null) {
                currentRif.setDataRif(System.currentTimeMillis());
                currentRif.setMezzoId(dbMezzo.getTabId());
            }
            Calendar calendario = Calendar.getInstance(Locale.getDefault());
            calendario.setTimeInMillis(currentRif.getDataRif());
            // allowed odometer range around the refuelling date
            int[] limitiOdo = sqlRif.cercaOdoInData(currentRif.getMezzoId(), calendario.getTime(), currentRif.getTabId());
            // The range comes from the records around this date. A third element that differs from
            // the lower limit is a previous reading, which triggers a warning and becomes the
            // lower limit.
            minOdo = limitiOdo[0];
            maxOdo = limitiOdo[1];
            if (limitiOdo.length > 2) {
                int odoPrecedente = limitiOdo[2];
                if (odoPrecedente != limitiOdo[0]) {
                    segnalazione.setText(DBAdapter.getInstance().getContext().getString(R.string.odo_not_sequence));
                    segnalazione.setTextColor(Color.RED);
                    minOdo = odoPrecedente;
                }
            }
            // The hint shows the lower limit, e.g. "Odo: 12000". For hour meters a later step
            // replaces it.
            layoutEdOdo.setHint(String.format(Locale.getDefault(), "%s: %d",
                    DBAdapter.getInstance().getContext().getString(R.string.odo), minOdo));
            // Currency buttons appear when the useCurrency preference is "y" and a home currency
            // is set.
            if (variePreferenze.getString("useCurrency", "").equals("y")
                    && !variePreferenze.getString("homeCurrency", "").equals("")) {
                mostraBottoniValute = true;
                lineaBottoni2.setVisibility(View.VISIBLE);
                utilizzaValute = true;
                exchangeRates = new HashMap<>();
                String valuteRates = variePreferenze.getString("valuteRates", "");
                try {
                    // Rates are stored as a JSON array of objects with Iso and Rate; a parse error
                    // keeps the entries read up to that point.
                    JSONArray rates = new JSONArray(valuteRates);
                    for (int k = 0; k < rates.length(); k++) {
                        JSONObject rate = rates.getJSONObject(k);
                        exchangeRates.put(rate.getString("Iso"), rate.getDouble("Rate"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                valutaHome = variePreferenze.getString("homeCurrency", "");
                valuta1 = variePreferenze.getString("currency_1", "");
                valuta2 = variePreferenze.getString("currency_2", "");
                valu1 = (TextView) view.findViewById(R.id.valuta1);
                valu2 = (TextView) view.findViewById(R.id.valuta2);
                valu3 = (TextView) view.findViewById(R.id.valuta3);
                valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                if (!valuta1.equals("")) {
                    valu1.setText(valuta1);
                    valu1.setVisibility(View.VISIBLE);
                    // Tapping a currency toggles it; selecting it clears the other two, and the
                    // third button goes back to "+". The hints switch to the chosen code as
                    // currency symbol.
                    valu1.setOnClickListener(v -> {
                        if (usaValuta1) {
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                        } else {
                            usaValuta1 = true;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = valuta1;
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaSelezionata);
                            valu1.setTextColor(coloreCategoriaTestoSelezionato);
                        }
                        valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                        valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                        valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                        valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                        valu3.setText("+");
                    });
                } else {
                    valu1.setVisibility(View.GONE);
                }
                if (!valuta2.equals("")) {
                    valu2.setText(valuta2);
                    valu2.setVisibility(View.VISIBLE);
                    valu2.setOnClickListener(v -> {
                        if (usaValuta2) {
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                        } else {
                            usaValuta1 = false;
                            usaValuta2 = true;
                            usaValuta3 = false;
                            simboloCurrency = valuta2;
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu2.setBackgroundResource(coloreCategoriaSelezionata);
                            valu2.setTextColor(coloreCategoriaTestoSelezionato);
                        }
                        valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                        valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                        valu3.setText("+");
                    });
                } else {
                    valu2.setVisibility(View.GONE);
                }
                // The third button, which opens the list of other currencies, appears only when
                // both fixed currencies are set.
                if (!valuta1.equals("") && !valuta2.equals("")) {
                    valu3.setVisibility(View.VISIBLE);
                    valu3.setText("+");
                    valu3.setOnClickListener(v -> listaValute());
                } else {
                    valu3.setVisibility(View.GONE);
                }
            }
            TextView bottoneAltraMisura = (TextView) view.findViewById(R.id.gal_litri);
            // Shown when an alternate unit is set and differs from the main one: getUm1Alt is
            // 1-based with 0 meaning none, while getUm1 is 0-based.
            if (dbMezzo.getUm1Alt() != 0 && dbMezzo.getUm1Alt() - 1 != dbMezzo.getUm1()) {
                mostraBottoneUm1Alt = true;
                lineaBottoni2.setVisibility(View.VISIBLE);
                bottoneAltraMisura.setVisibility(View.VISIBLE);
                bottoneAltraMisura.setText(activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1Alt() - 1]);
                bottoneAltraMisura.setBackgroundResource(coloreCategoriaDeselezionata);
                bottoneAltraMisura.setTextColor(coloreCategoriaTestoDeselezionato);
                // Toggling switches the quantity labels between the main and the alternate unit;
                // aggiornaInserimento converts the amount back when saving.
                bottoneAltraMisura.setOnClickListener(v -> {
                    if (usaAltraMisura) {
                        usaAltraMisura = false;
                        bottoneAltraMisura.setBackgroundResource(coloreCategoriaDeselezionata);
                        bottoneAltraMisura.setTextColor(coloreCategoriaTestoDeselezionato);
                        strLitri = TabAdapter.getInstance().getStrLitri1(dbMezzo);
                        strLitri1 = TabAdapter.getInstance().getStrLitri1Esteso(dbMezzo);
                    } else {
                        usaAltraMisura = true;
                        bottoneAltraMisura.setBackgroundResource(coloreCategoriaSelezionata);
                        bottoneAltraMisura.setTextColor(coloreCategoriaTestoSelezionato);
                        strLitri = activity.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1Alt() - 1];
                        strLitri1 = activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1Alt() - 1];
                    }
                    sistemaGliHint();
                });
            }
            // The spacer appears only when both the currency and the unit buttons share the row.
            if (mostraBottoniValute && mostraBottoneUm1Alt) {
                spessore.setVisibility(View.VISIBLE);
            }
        }
        edData.setText(df.format(currentRif.getDataRif()));
        edTime.setText(DateUtils.formatDateTime(activity, currentRif.getDataRif().longValue(), 16385));
        // Date and time open pickers through onClick instead of being typed.
        edData.setOnClickListener(this);
        edTime.setOnClickListener(this);
        // Hour meters take decimal hours. A stored value of 750 minutes is shown as "12.5".
        if (dbMezzo.getUnitaDistanza() == 2) {
            // odometer measured in hours, stored in minutes
            layoutEdOdo.setHint(activity.getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (this.tabId != null) {
                edOdo.setText(String.format(Locale.US, "%.1f", currentRif.getOdo() / 60.0));
            }
        } else if (this.tabId != null) {
            // Distance odometers of edited records are shown as stored and selected on focus for
            // quick replacement.
            edOdo.setText("" + currentRif.getOdo());
            edOdo.setSelectAllOnFocus(true);
        }
        if (this.tabId != null) {
            // The unit price shown is derived: total 60 over quantity 40 gives 1.5, rounded to the
            // price's decimals.
            edQuantita.setText("" + TabAdapter.round(currentRif.getQuantita(), numdecQuantita));
            edImporto.setText("" + TabAdapter.round(currentRif.getPrezzo(), numDecImporto));
            edPrezzo.setText("" + TabAdapter.round(currentRif.getPrezzo() / currentRif.getQuantita(), numDecPrezzo));
        }
        // The station name is filled for both new and edited records; a new record usually has
        // none yet.
        edStazione.setText(currentRif.getMarca());
        // Starts with an empty Fuelcard, meaning none, and replaces it with the card whose id
        // matches the record's.
        fuelcard = new Fuelcard();
        if (currentRif.getFuelCardId() != null && !currentRif.getFuelCardId().equals("")) {
            for (Fuelcard carta : leCarte) {
                if (carta.getTabId().equals(currentRif.getFuelCardId())) {
                    fuelcard = carta;
                    break;
                }
            }
        }
        // Shows the first photo, either the record's or the temp ones taken before it had an id.
        cercaFoto(currentRif);
        datiAggiuntivi = new SqlRif.DatiAggiuntivi();
        if (this.tabId != null) {
            datiAggiuntivi = SqlRif.leggiDatiAgguntivi(currentRif.getVarie());
        }
        // The discount/expense button starts grey for new records. The last-used extras are only a
        // suggestion until the user taps it. Edited records show blue when a discount is stored.
        if (variePreferenze.getBoolean("use_button_expense_refueling", true)) {
            tvSconto.setVisibility(View.VISIBLE);
            if (this.tabId == null) {
                datiAggiuntivi = rif.prendiUltimiDatiAggiuntivi(currentRif.getMezzoId());
                iconaScelta = null;
                importoSpesa = 0.0;
                percSconto = 0.0;
                tipoSconto = 0;
                tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.grey_500));
                abbrevAzione.setText("");
            } else {
                datiAggiuntivi = SqlRif.leggiDatiAgguntivi(currentRif.getVarie());
                if (datiAggiuntivi.percentualeSconto != 0.0) {
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.light_blue_500));
                } else {
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.grey_500));
                }
            }
            // toggles the last used expense/discount, or opens the expense dialog when none exists
            tvSconto.setOnClickListener(v -> {
                // With nothing stored or suggested, a tap opens the expense dialog. With a
                // suggestion not yet active, it activates it and shows its label. An active
                // selection is cleared.
                if (datiAggiuntivi.icona == null && datiAggiuntivi.percentualeSconto == 0.0) {
                    TabAdapter.getInstance().attendi1secondo(v);
                    mettiDialogoSpese();
                } else if (iconaScelta == null && percSconto == 0.0) {
                    // The suggestion is copied into the active fields. aggiornaInserimento reads
                    // only these fields when saving.
                    iconaScelta = datiAggiuntivi.icona;
                    importoSpesa = datiAggiuntivi.importoIcona;
                    percSconto = datiAggiuntivi.percentualeSconto;
                    tipoSconto = datiAggiuntivi.tipoSconto;
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.light_blue_500));
                    if (iconaScelta != null) {
                        abbrevAzione.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                    } else if (percSconto != 0.0) {
                        String testoSconto = tipoSconto < 2
                                ? String.format(Locale.getDefault(), "-%.2f%%", percSconto)
                                : String.format(Locale.getDefault(), "-%.3f", percSconto);
                        abbrevAzione.setText(testoSconto);
                    }
                } else {
                    iconaScelta = null;
                    importoSpesa = 0.0;
                    percSconto = 0.0;
                    tipoSconto = 0;
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.grey_500));
                    abbrevAzione.setText("");
                }
            });
        } else {
            tvSconto.setVisibility(View.INVISIBLE);
        }
        // With stored or suggested extras, a long press loads them and opens the dialog to edit
        // them.
        if (datiAggiuntivi.icona != null || datiAggiuntivi.percentualeSconto != 0.0) {
            tvSconto.setOnLongClickListener(v -> {
                iconaScelta = datiAggiuntivi.icona;
                importoSpesa = datiAggiuntivi.importoIcona;
                percSconto = datiAggiuntivi.percentualeSconto;
                tipoSconto = datiAggiuntivi.tipoSconto;
                mettiDialogoSpese();
                return true;
            });
        }
        tvCalculatorImporto.setVisibility(View.VISIBLE);
        // Text that does not parse opens the calculator at 0. All five calculators share request
        // code CALCULATOR_FRAGMENT. They are told apart by the target field id passed in.
        tvCalculatorImporto.setOnClickListener(v -> {
            // These calculator handlers replace the matching ones abbinaCampi attached a few steps
            // earlier and do the same thing.
            double valore = 0.0;
            try {
                valore = Double.parseDouble(edImporto.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edImporto.getId(), valore, CalculatorDialogFragment.TIPO_DIVISA, CALCULATOR_FRAGMENT);
            calcolatrice.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorPrezzo.setVisibility(View.VISIBLE);
        tvCalculatorPrezzo.setOnClickListener(v -> {
            double valore = 0.0;
            try {
                valore = Double.parseDouble(edPrezzo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edPrezzo.getId(), valore, CalculatorDialogFragment.TIPO_PREZZO, CALCULATOR_FRAGMENT);
            calcolatrice.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorQuantita.setVisibility(View.VISIBLE);
        tvCalculatorQuantita.setOnClickListener(v -> {
            double valore = 0.0;
            try {
                valore = Double.parseDouble(edQuantita.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edQuantita.getId(), valore, CalculatorDialogFragment.TIPO_QUANTITA, CALCULATOR_FRAGMENT);
            calcolatrice.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorOdo.setVisibility(View.VISIBLE);
        tvCalculatorOdo.setOnClickListener(v -> {
            int valore = 0;
            try {
                valore = Integer.parseInt(edOdo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edOdo.getId(), valore, CalculatorDialogFragment.TIPO_CONTAKM, CALCULATOR_FRAGMENT);
            calcolatrice.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorOdo2.setVisibility(View.VISIBLE);
        tvCalculatorOdo2.setOnClickListener(v -> {
            int valore = 0;
            try {
                valore = Integer.parseInt(edOdo2.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edOdo2.getId(), valore, CalculatorDialogFragment.TIPO_CONTAKM, CALCULATOR_FRAGMENT);
            calcolatrice.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The fuel card control toggles: with a card chosen, a tap clears it; otherwise it opens
        // the list.
        if (leCarte.size() == 0) {
            tvFuelcard.setVisibility(View.GONE);
        } else {
            mettiFuelcard();
            tvFuelcard.setOnClickListener(v -> {
                Fuelcard cartaCorrente = this.fuelcard;
                if (cartaCorrente != null && cartaCorrente.getTabId() != null) {
                    TabAdapter.getInstance().attendi(v, 100);
                    this.fuelcard = new Fuelcard();
                    mettiFuelcard();
                } else {
                    TabAdapter.getInstance().attendi1secondo(v);
                    richiamaListaFuelcard(tvFuelcard);
                }
            });
        }
        // Shows the stored weather, if any, in the user's temperature unit.
        PerWeather datiTempo = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"),
                currentRif.getWeatherTemperature(), currentRif.getWeatherConditions(), currentRif.getDataRif(), false);
        if (datiTempo.getStringaTempo() != null) {
            tvWeather.setText(datiTempo.getStringaTempo());
        }
        tvWeather.setOnClickListener(v -> {
            TabAdapter.getInstance().attendi1secondo(v);
            editWeather();
        });
        // Every known station feeds the autocomplete, and threshold 0 lets the list open with no
        // text typed.
        ArrayList<Distributore> allDistributori = rif.getAllDistributori(null, false);
        adapterDist = new DistributoreAdapter(activity, allDistributori);
        edStazione.setAdapter(adapterDist);
        edStazione.setThreshold(0);
        // Choosing a suggestion copies name and address into the record. The coordinates are
        // copied only when the station has a latitude, and the choice counts as a user pick.
        edStazione.setOnItemClickListener((parent, itemView, position, id) -> {
            Distributore distributore = (Distributore) parent.getItemAtPosition(position);
            if (currentRif != null) {
                currentRif.setMarca(distributore.getNome());
                currentRif.setIndirizzoStation(distributore.getIndirizzo());
                currentRif.setIndirizzo(distributore.getIndirizzo());
                if (distributore.getLatitudine() != 0.0) {
                    currentRif.setLatitudine(distributore.getLatitudine());
                    currentRif.setLongitudine(distributore.getLongitudine());
                }
            }
            if (edStazione != null && mappaEdit != null && edIndirizzo != null) {
                sceltoStazione = true;
                riposizionaMapDetail(currentRif.getLatitudine(), currentRif.getLongitudine());
                edIndirizzo.setText(currentRif.getIndirizzo());
            }
        });
        // Bi-fuel vehicles label the second-fuel distance with the distance unit and the second
        // fuel's abbreviation.
        if (dbMezzo.getAlimentazione2() != 0) {
            String hintOdo2 = String.format("%s %s",
                    getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()],
                    getContext().getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione2()]
                            .toLowerCase());
            layoutEdOdo2.setHint(hintOdo2);
            if (currentRif.getTipoRif() == 1) {
                llOdo2.setVisibility(View.VISIBLE);
                // A spedito of -1 stands for a typed 0 and is shown as 0, while a stored 0 leaves
                // the field empty.
                int spedito = currentRif.getSpedito();
                if (spedito == -1) {
                    spedito = 0;
                }
                if (currentRif.getSpedito() != 0) {
                    edOdo2.setText("" + spedito);
                }
            }
        }
        // The search button opens the place picker around the record's coordinates, or around the
        // last fix when the record has none.
        bottoneCercaStazione.setVisibility(View.GONE);
        bottoneSearch.setOnClickListener(v -> {
            if (currentRif != null) {
                if (currentRif.getLatitudine() == 0.0 && currentRif.getLongitudine() == 0.0) {
                    TabAdapter.lanciaPlacePicker(1000.0, myLatitude, myLongitude, this, "DialogRifornimento", 1);
                } else {
                    TabAdapter.lanciaPlacePicker(1000.0, currentRif.getLatitudine(),
                            currentRif.getLongitudine(), this, "DialogRifornimento", 1);
                }
            }
        });
        edNote.setText(currentRif.getNote());
        edIndirizzo.setText(currentRif.getIndirizzo());
        // With no stored latitude a placeholder image is shown; otherwise the map is created and
        // centred on the record.
        if (currentRif.getLatitudine() == 0.0) {
            mappaEdit.setImageResource(R.drawable.placeholder_map);
        } else {
            mappaEdit.setVisibility(View.GONE);
            parteFoto.setVisibility(View.VISIBLE);
            mf.setVisibility(View.VISIBLE);
            mf.onCreate(null);
            mf.getMapAsync(onMapReadyCallback1(currentRif.getLatitudine(), currentRif.getLongitudine()));
        }
        mappaEdit.setOnClickListener(v -> {
            if (currentRif != null) {
                if (currentRif.getLatitudine() == 0.0 && currentRif.getLongitudine() == 0.0) {
                    TabAdapter.lanciaPlacePicker(1000.0, myLatitude, myLongitude, this, "DialogRifornimento", 1);
                } else {
                    TabAdapter.lanciaPlacePicker(1000.0, currentRif.getLatitudine(),
                            currentRif.getLongitudine(), this, "DialogRifornimento", 1);
                }
            }
        });
        // Single-fuel vehicles force the fuel switch on and hide it, so registra always stores
        // tipoRif 1.
        if (dbMezzo.getAlimentazione2() == 0) {
            switchBenz.setChecked(true);
            switchBenz.setVisibility(View.GONE);
        } else {
            switchBenz.setText(getContext().getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione1()]);
            if (currentRif.getTipoRif() == 2) {
                switchBenz.setChecked(false);
            } else {
                switchBenz.setChecked(true);
                llOdo2.setVisibility(View.VISIBLE);
            }
        }
        // Switching fuel shows or hides the second-fuel distance and the auto-fill button and
        // changes the quantity unit labels. The record's tipoRif changes only when registra reads
        // the switch.
        switchBenz.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutEdOdo2.setHint(getContext().getResources()
                        .getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione2()]);
                llOdo2.setVisibility(View.VISIBLE);
                if (currentRif.getTipoRif() == 1) {
                    int spedito = currentRif.getSpedito();
                    if (spedito == -1) {
                        spedito = 0;
                    }
                    if (currentRif.getSpedito() != 0) {
                        edOdo2.setText("" + spedito);
                    }
                }
                if (this.tabId == null) {
                    bottoneAuto.setVisibility(View.VISIBLE);
                }
                strLitri = TabAdapter.getInstance().getStrLitri1(dbMezzo);
                sistemaGliHint();
            } else {
                llOdo2.setVisibility(View.GONE);
                bottoneAuto.setVisibility(View.INVISIBLE);
                strLitri = TabAdapter.getInstance().getStrLitri2(dbMezzo);
                sistemaGliHint();
            }
        });
        // parziale 0 means full, matching how registra stores the switch.
        if (currentRif.getParziale() == 0) {
            switchPieno.setChecked(true);
        } else {
            switchPieno.setChecked(false);
        }
        // Vehicles with the calcolo_consumo preference relabel the switch as reserve; registra
        // still stores its state the same way.
        if (variePreferenze.getBoolean("calcolo_consumo_" + currentRif.getMezzoId(), false)) {
            switchPieno.setText(getResources().getString(R.string.reserve));
        }
        // Devices without a camera hide the photo button.
        if (!MyApplication.getInstance().getAppContext().getPackageManager()
                .hasSystemFeature("android.hardware.camera.any")) {
            bottoneFoto.setVisibility(View.GONE);
        } else {
            bottoneFoto.setOnClickListener(v -> richiediFoto(false, false, true));
        }
        bottoneAuto.setOnClickListener(v -> autoFill());
        LinearLayout lineaBottoni = (LinearLayout) view.findViewById(R.id.linea_bottoni);
        cat1 = (TextView) view.findViewById(R.id.cat1);
        cat2 = (TextView) view.findViewById(R.id.cat2);
        cat3 = (TextView) view.findViewById(R.id.cat3);
        cat4 = (TextView) view.findViewById(R.id.cat4);
        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
        // Category buttons appear when the vehicle uses categories; a button with no name is
        // hidden.
        if (dbMezzo.getUsaCategorie() > 0) {
            lineaBottoni.setVisibility(View.VISIBLE);
            if (dbMezzo.getCategoria1() != null && !dbMezzo.getCategoria1().equals("")) {
                cat1.setText(dbMezzo.getCategoria1());
                // Tapping a category selects it and clears the others, shown in the vehicle's
                // colour for it; tapping the selected one clears the selection.
                cat1.setOnClickListener(v -> {
                    if (categoriaScelta == 1) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 1;
                        cat1.setBackgroundResource(coloreCategoriaSelezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(dbMezzo.getColoreCat1());
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    }
                });
            } else {
                cat1.setVisibility(View.GONE);
            }
            if (dbMezzo.getCategoria2() != null && !dbMezzo.getCategoria2().equals("")) {
                cat2.setText(dbMezzo.getCategoria2());
                cat2.setOnClickListener(v -> {
                    if (categoriaScelta == 2) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 2;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaSelezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(dbMezzo.getColoreCat2());
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    }
                });
            } else {
                cat2.setVisibility(View.GONE);
            }
            if (dbMezzo.getCategoria3() != null && !dbMezzo.getCategoria3().equals("")) {
                cat3.setText(dbMezzo.getCategoria3());
                cat3.setOnClickListener(v -> {
                    if (categoriaScelta == 3) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 3;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaSelezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(dbMezzo.getColoreCat3());
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    }
                });
            } else {
                cat3.setVisibility(View.GONE);
            }
            if (dbMezzo.getCategoria4() != null && !dbMezzo.getCategoria4().equals("")) {
                cat4.setText(dbMezzo.getCategoria4());
                cat4.setOnClickListener(v -> {
                    if (categoriaScelta == 4) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 4;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaSelezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(dbMezzo.getColoreCat4());
                    }
                });
            } else {
                cat4.setVisibility(View.GONE);
            }
        } else {
            lineaBottoni.setVisibility(View.GONE);
        }
        System.out.println("currentRif cat = " + currentRif.getCategoria() + " " + categoriaScelta);
        // restore the saved category selection
        if (currentRif.getCategoria() == 1) {
            // The saved category is restored by simulating a tap. categoriaScelta is still 0 here,
            // so the tap selects rather than clears; a hidden button has no listener and nothing
            // happens.
            cat1.performClick();
        }
        if (currentRif.getCategoria() == 2) {
            cat2.performClick();
        }
        if (currentRif.getCategoria() == 3) {
            cat3.performClick();
        }
        if (currentRif.getCategoria() == 4) {
            cat4.performClick();
        }
        // Watchers are reattached only now, after every programmatic fill.
        changeListener(false);
    }

    /**
     * Photo source chooser used when the alternate_photos preference is on: camera, gallery, PDF
     * or cancel. Each choice closes it.
     */
    private void showPictureDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_pick_image,false)
                .build();
        View view=dialog.getCustomView();
        dialog.show();
        TextView camera=view.findViewById(R.id.camera);
        TextView gallery=view.findViewById(R.id.gallery);
        TextView pdfOpt=view.findViewById(R.id.pdf);
        TextView cancel=view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        camera.setOnClickListener(v -> {
            takePhotoFromCamera();
            dialog.dismiss();
        });
        gallery.setOnClickListener(v -> {
            choosePhotoFromGallary();
            dialog.dismiss();
        });
        pdfOpt.setOnClickListener(v -> {
            choosePdfFromGallary();
            dialog.dismiss();
        });
    }

    /**
     * Picks a PDF; the result arrives as request 939 and is copied and converted there.
     */
    public void choosePdfFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("application/pdf");
        Bundle pdfDati=new Bundle();
        pdfDati.putString("type","PDF");
        galleryIntent.putExtras(pdfDati);
        startActivityForResult(galleryIntent, 939);

    }
    /**
     * Picks a gallery image; the result arrives as request 937 and is decoded and stored there.
     */
    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, 937);
    }
    /**
     * Camera capture writing straight into the app's photos folder through the FileProvider. On
     * success onActivityResult (938) only refreshes the preview.
     */
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String pathCompleto;
        // The file name comes from ImagePicker.nominaFoto for the record id, which is null for an
        // unsaved record.
        String filePhoto = ImagePicker.nominaFoto(activity, currentRif.getTabId(),null);
        pathCompleto = this.activity.getExternalFilesDir(null)+ File.separator+"photos"+File.separator+filePhoto;
        File file;
        file = new File(pathCompleto);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(
                activity,
                "com.dorvano.myfuellog2.fileprovider",
                file));

        startActivityForResult(intent, 938);
    }
    /**
     * Binds the four number fields to the layout slots by the user's order and applies the decimal
     * and input-type preferences. It also sets the calculator buttons, so watchers have to be
     * detached before it runs and reattached after.
     */
    private void abbinaCampi() {
        // Each entry is "order<TAB>label<TAB>code". They are sorted as strings, which matches
        // numeric order while every order is a single digit, as 1 to 4 are.
        ArrayList<String> ordineLavori = new ArrayList<>();
        ordineLavori.add(ordineOdo + "\t" + DBAdapter.getInstance().getContext().getString(R.string.odo) + "\t" + "ODO");
        ordineLavori.add(ordineQuantita + "\t" + DBAdapter.getInstance().getContext().getString(R.string.quantity) + "\t" + "QTA");
        ordineLavori.add(ordineImporto + "\t" + DBAdapter.getInstance().getContext().getString(R.string.importo) + "\t" + "IMP");
        ordineLavori.add(ordinePrezzo + "\t" + DBAdapter.getInstance().getContext().getString(R.string.price) + "\t" + "PRE");
        Collections.sort(ordineLavori);
        tvCalculatorOdo=view.findViewById(R.id.calculator_odo);
        tvCalculatorQuantita=view.findViewById(R.id.calculator_qta);
        tvCalculatorImporto=view.findViewById(R.id.calculator);
        tvCalculatorPrezzo=view.findViewById(R.id.calculator_price);
        tvCalculatorOdo2=view.findViewById(R.id.calculator_odo2);

        // The k-th sorted field gets the k-th slot: the views with ids edOdo, edQuantita,
        // edImporto and edPrezzo, in that order. With price ordered 3 and total 4, edPrezzo points
        // at the view whose id is edImporto.
        int cont = 0;
        for (String element : ordineLavori) {
            AppCompatEditText temp;
            TextInputLayout layTemp;
            IconicsButton calcTemp;
            cont++;
            if (cont == 1) {
                temp = view.findViewById(R.id.edOdo);
                layTemp = view.findViewById(R.id.layout_edOdo);
                calcTemp=view.findViewById(R.id.calculator_odo);
                // For new records the first slot takes focus.
                if (tabId == null) {
                    temp.requestFocus();
                }
            } else if (cont == 2) {
                temp = view.findViewById(R.id.edQuantita);
                layTemp = view.findViewById(R.id.layout_edQuantita);
                calcTemp=view.findViewById(R.id.calculator_qta);
            } else if (cont == 3) {
                temp = view.findViewById(R.id.edImporto);
                layTemp = view.findViewById(R.id.layout_edImporto);
                calcTemp=view.findViewById(R.id.calculator);
            } else if (cont == 4) {
                temp = view.findViewById(R.id.edPrezzo);
                layTemp = view.findViewById(R.id.layout_edPrezzo);
                calcTemp=view.findViewById(R.id.calculator_price);
            } else {
                temp = view.findViewById(R.id.edOdo2);
                layTemp = view.findViewById(R.id.layout_edOdo2);
                calcTemp=view.findViewById(R.id.calculator_odo2);
            }
            String[] quale;
            quale = element.split("\\t");
            if (quale[2].equals("ODO")) {
                edOdo = temp;
                layoutEdOdo = layTemp;
                layoutEdOdo.setHint(activity.getString(R.string.odo));
                tvCalculatorOdo=calcTemp;
            } else if (quale[2].equals("QTA")) {
                edQuantita = temp;
                layoutEdQuantita = layTemp;
                tvCalculatorQuantita=calcTemp;
            } else if (quale[2].equals("IMP")) {
                edImporto = temp;
                layoutEdImporto = layTemp;
                tvCalculatorImporto=calcTemp;
            } else if (quale[2].equals("PRE")) {
                edPrezzo = temp;
                layoutEdPrezzo = layTemp;
                tvCalculatorPrezzo=calcTemp;
            } else {
                edOdo2 = temp;
                layoutEdOdo2 = layTemp;
                tvCalculatorOdo2=calcTemp;
            }
        }
        System.out.println("azzoto dopo "+edQuantita);

        // Hour meters take decimals. Distance odometers use the phone keypad, which lets '+' be
        // typed for a relative value.
        if (dbMezzo.getUnitaDistanza()==2) {
            layoutEdOdo.setHint(activity.getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        else {
            layoutEdOdo.setHint(activity.getString(R.string.odo));
            edOdo.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        sistemaGliHint();
        // Auto-decimal preferences default to -1, meaning off. Values of 1 or more turn it on with
        // that many decimals. Off fields fall back to the default decimals and select all on
        // focus.
        int valorePref = 0;
        try {
            valorePref = variePreferenze.getInt("autoDecimal_prezzo", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a stored 3 turns on auto-decimal price input with 3 decimals and stops
        // select-all, so digits type in from the right.
        if (valorePref < 1) {
            autoDecPrezzo=false;
            numDecPrezzo = defDecPrezzo;
            edPrezzo.setSelectAllOnFocus(true);

        } else {
            autoDecPrezzo=true;
            numDecPrezzo = valorePref;
            edPrezzo.setSelectAllOnFocus(false);
        }
        autoDec910=false;
        // The trailing-9 mode applies only while auto-decimal price input is on.
        if (autoDecPrezzo && variePreferenze.getBoolean("autoDecimal_910", false)) {
            autoDec910=true;
        }
        int valoreQtaPref = 0;
        try {
            valoreQtaPref = variePreferenze.getInt("autoDecimal_quantita", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (valoreQtaPref < 1) {
            autoDecQuantita=false;
            numdecQuantita = defdecQuantita;
            edQuantita.setSelectAllOnFocus(true);

        } else {
            autoDecQuantita=true;
            numdecQuantita = valoreQtaPref;
            edQuantita.setSelectAllOnFocus(false);
        }
		
		int valoreImportoPref = 0;
        try {
            valoreImportoPref = variePreferenze.getInt("autoDecimal_importo", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (valoreImportoPref < 1) {
            autoDecImporto = false;
            numDecImporto = defDecImporto;
            edImporto.setSelectAllOnFocus(true);

        } else {
            autoDecImporto = true;
            numDecImporto = valoreImportoPref;
            edImporto.setSelectAllOnFocus(false);
        }

        // a stored or fallback value of 0 means integer-only input
        if (valoreQtaPref == 0) {
            edQuantita.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edQuantita.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (valoreImportoPref == 0) {
            edImporto.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edImporto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (valorePref == 0) {
            edPrezzo.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edPrezzo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        edOdo2.setInputType(InputType.TYPE_CLASS_NUMBER);
	        // Calculator buttons read the field's current number, 0 if it does not parse, and open
	        // the calculator on it; the result comes back as CALCULATOR_FRAGMENT.
	        tvCalculatorImporto.setVisibility(View.VISIBLE);
        tvCalculatorImporto.setOnClickListener(v -> {
            double importo=0d;
            try {
                importo=Double.parseDouble(edImporto.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            // The second-to-last argument selects the field kind. Both odometer fields share
            // TIPO_CONTAKM, and every calculator uses request code CALCULATOR_FRAGMENT.
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edImporto.getId(),importo,CalculatorDialogFragment.TIPO_DIVISA, CALCULATOR_FRAGMENT);
            dialog.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorPrezzo.setVisibility(View.VISIBLE);
        tvCalculatorPrezzo.setOnClickListener(view -> {
            double prezzo=0D;
            try {
                prezzo=Double.parseDouble(edPrezzo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edPrezzo.getId(),prezzo,CalculatorDialogFragment.TIPO_PREZZO, CALCULATOR_FRAGMENT);
            dialog.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorQuantita.setVisibility(View.VISIBLE);
        tvCalculatorQuantita.setOnClickListener(v -> {
            double qta=0d;
            try {
                qta=Double.parseDouble(edQuantita.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edQuantita.getId(),qta,CalculatorDialogFragment.TIPO_QUANTITA, CALCULATOR_FRAGMENT);
            dialog.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorOdo.setVisibility(View.VISIBLE);
        tvCalculatorOdo.setOnClickListener(view -> {
            int odo=0;
            try {
                odo=Integer.parseInt(edOdo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edOdo.getId(),odo,CalculatorDialogFragment.TIPO_CONTAKM, CALCULATOR_FRAGMENT);
            dialog.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorOdo2.setVisibility(View.VISIBLE);
        tvCalculatorOdo2.setOnClickListener(view -> {
            int odo2=0;
            try {
                odo2=Integer.parseInt(edOdo2.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edOdo2.getId(),odo2,CalculatorDialogFragment.TIPO_CONTAKM, CALCULATOR_FRAGMENT);
            dialog.setTargetFragment(this, CALCULATOR_FRAGMENT);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }
    /**
     * With true, removes every watcher variant from every number field, since which variant is
     * attached depends on flags that may have changed. With false, reattaches by the current flags
     * through mettiTextChangeListener.
     */
    private void changeListener(boolean removAll) {
        if (removAll) {
            edPrezzo.removeTextChangedListener(textWatcherPrezzo);
            edQuantita.removeTextChangedListener(textWatcherPrezzo);
            edOdo.removeTextChangedListener(textWatcherPrezzo);
            edImporto.removeTextChangedListener(textWatcherPrezzo);
            edPrezzo.removeTextChangedListener(textWatcherQuantita);
            edQuantita.removeTextChangedListener(textWatcherQuantita);
            edOdo.removeTextChangedListener(textWatcherQuantita);
            edImporto.removeTextChangedListener(textWatcherQuantita);
            edPrezzo.removeTextChangedListener(textWatcherImporto);
            edQuantita.removeTextChangedListener(textWatcherImporto);
            edOdo.removeTextChangedListener(textWatcherImporto);
            edImporto.removeTextChangedListener(textWatcherImporto);
            edPrezzo.removeTextChangedListener(textWatcherOdo);
            edQuantita.removeTextChangedListener(textWatcherOdo);
            edOdo.removeTextChangedListener(textWatcherOdo);
            edImporto.removeTextChangedListener(textWatcherOdo);
            edPrezzo.removeTextChangedListener(textWatcher);
            edQuantita.removeTextChangedListener(textWatcher);
            edOdo.removeTextChangedListener(textWatcher);
            edImporto.removeTextChangedListener(textWatcher);
            edOdo2.removeTextChangedListener(textWatcher);
            edData.removeTextChangedListener(textWatcher);
            edTime.removeTextChangedListener(textWatcher);
            edStazione.removeTextChangedListener(textWatcher);
            edNote.removeTextChangedListener(textWatcher);
        } else {
            mettiTextChangeListener(edOdo,"ODO");
            mettiTextChangeListener(edOdo2,"OD2");
            mettiTextChangeListener(edQuantita,"QTA");
            mettiTextChangeListener(edImporto,"IMP");
            mettiTextChangeListener(edPrezzo,"PRE");
            edData.addTextChangedListener(textWatcher);
            edTime.addTextChangedListener(textWatcher);
            edStazione.addTextChangedListener(textWatcher);
            edNote.addTextChangedListener(textWatcher);

        }
    }
    /**
     * Hints show the current currency symbol and unit, e.g. "Price € /L". They follow currency and
     * unit toggles.
     */
    private void sistemaGliHint() {
        layoutEdImporto.setHint(String.format(Locale.getDefault(),"%s %s",activity.getString(R.string.importo), simboloCurrency));
        layoutEdPrezzo.setHint(String.format(Locale.getDefault(),"%s %s/%s",activity.getString(R.string.price), simboloCurrency, strLitri));
        layoutEdQuantita.setHint(String.format(Locale.getDefault(),"%s %s",activity.getString(R.string.quantity), strLitri));
        // The info line is refreshed only once its view is bound.
        if (segnalazione!=null) {
            sistemaPerValute();
        }
    }

    /**
     * Redraws the info line. An odometer outside the range shows its distance in red. Otherwise
     * the line shows the converted total when a foreign currency is active, the converted quantity
     * when the alternate unit is active, or else the distance.
     */
    private void sistemaPerValute()
    {
        // Without a home currency no conversion is shown.
        if (valutaHome == null) utilizzaValute = false;
        int newOdo = 0;
        try{newOdo = Integer.parseInt(edOdo.getText().toString());} catch (NumberFormatException e) {}
        // A '+' prefix is relative to minOdo, as in the watchers.
        if (edOdo.getText().toString().startsWith("+"))
            newOdo += minOdo;
        // distance unit 2 has no odometer range check
        if (dbMezzo.getUnitaDistanza() != 2) {
            if ((newOdo < minOdo) || (newOdo > maxOdo)) {

                // Example: 12500 with lower limit 12100 shows "km: 400" in red. Hour meters skip
                // this check.
                newOdo -= minOdo;
                segnalazione.setText(String.format(Locale.getDefault(),"%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo),newOdo));
                segnalazione.setTextColor(Color.RED);
                return;
            }
        }
        if (MyApplication.getInstance().getNumeroTema() == 1)
            segnalazione.setTextColor(Color.LTGRAY);
        else
            segnalazione.setTextColor(Color.DKGRAY);
        if (((utilizzaValute) && ((usaValuta1) || (usaValuta2) || (usaValuta3))) || (usaAltraMisura)) {

            if ((utilizzaValute) && ((usaValuta1) || (usaValuta2) || (usaValuta3))){
                double valImporto = 0.0;
                try {valImporto = Double.parseDouble(edImporto.getText().toString());} catch (NumberFormatException e) {}
                double importoEuro = valImporto;
                double exchangeRate = 1.0;
                // The selected foreign currency's rate is used, with 1 when it has none, in the
                // same euro-based way aggiornaInserimento uses.
                if ((usaValuta1) && (exchangeRates.containsKey(valuta1)))
                    exchangeRate = exchangeRates.get(valuta1);
                if ((usaValuta2) && (exchangeRates.containsKey(valuta2)))
                    exchangeRate = exchangeRates.get(valuta2);
                if ((usaValuta3) && (exchangeRates.containsKey(valuta3)))
                    exchangeRate = exchangeRates.get(valuta3);
                System.out.println("im exchange "+exchangeRate);
                if (utilizzaValute) {
                    //attivo il rapporto finale con l'euro
                    if (valutaHome.equals("EUR")) importoEuro = importoEuro/exchangeRate;
                    else {
                        // Example: 55.00 at 1.10 is 50 EUR, times a home rate of 0.85 shows 42.50
                        // in the home currency format.
                        double importoConvertito = importoEuro/exchangeRate;
                        if(exchangeRates.containsKey(valutaHome)){
                            importoEuro = importoConvertito * exchangeRates.get(valutaHome);
                        }
                    }
                }
                // With no total yet, the distance is shown instead.
                if (importoEuro != 0.0) {
                    segnalazione.setText(String.format(Locale.getDefault(),"%s %s", activity.getString(R.string.importo),
                            TabAdapter.getInstance().getCurrencyFormatter().format(importoEuro)));
                }
                else {
                    newOdo -= minOdo;
                    segnalazione.setText(String.format(Locale.getDefault(),"%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo),newOdo));
                }
            }
            if (usaAltraMisura) {
                double valQuantita = 0.0;
                try {valQuantita = Double.parseDouble(edQuantita.getText().toString());} catch (NumberFormatException e) {}
                // Example with main unit 0: 10 typed shows 37.854 followed by the main unit's
                // name.
                if (valQuantita != 0.0) {
                    if (dbMezzo.getUm1() == 0)
                        valQuantita = valQuantita * 3.7854117;
                    else valQuantita = valQuantita / 3.7854117;
                    String altaUM = activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()];
                    segnalazione.setText(String.format(Locale.getDefault(),"%s %.3f",altaUM, valQuantita));
                }
            }
        }
        else {
            newOdo -= minOdo;
            if (dbMezzo.getUnitaDistanza() != 2)
                segnalazione.setText(String.format(Locale.getDefault(),"%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo),newOdo));
        }
    }

    /**
     * Opens the settings dialog for field order and auto-decimals. OK saves to preferences,
     * updates the fields, and rebinds the form with watchers detached.
     */
    private void visualizzaSettaggi() {

        MaterialDialog alertPreferenze = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_preferences_fillup, false)
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreferences.Editor editor = variePreferenze.edit();
                        int ordine = 0;
                        // The new order is each entry's position after dragging, from 1 up,
                        // matched by the code in the third tab-separated part.
                        for (String item : mContentItems) {
                            ordine++;
                            String[] voci = item.split("\\t");
                            if (voci.length>2) {
                                String sigla = voci[2];
                                System.out.println("aaax "+sigla+" "+ordine);
                                if (sigla.equals("ODO")) {
                                    editor.putInt("ordineOdo", ordine);
                                    ordineOdo = ordine;
                                }
                                if (sigla.equals("QTA")) {
                                    editor.putInt("ordineQuantita", ordine);
                                    ordineQuantita = ordine;
                                }
                                if (sigla.equals("IMP")) {
                                    editor.putInt("ordineImporto", ordine);
                                    ordineImporto = ordine;
                                }
                                if (sigla.equals("PRE")) {
                                    editor.putInt("ordinePrezzo", ordine);
                                    ordinePrezzo = ordine;
                                }
                            }
                        }
                        // Spinner position 0 is blank, so position - 1 is the decimal count:
                        // position 4 ("3") stores 3. An unticked checkbox stores -1, meaning off.
                        if (checkAutoPrezzo.isChecked())
                            editor.putInt("autoDecimal_prezzo", spinnerDecPrezzo.getSelectedItemPosition()-1);
                        else editor.putInt("autoDecimal_prezzo", -1);
                        if (checkAuto910.isChecked()) {
                            editor.putBoolean("autoDecimal_910", true);
                            autoDec910=true;
                        }
                        else {
                            editor.putBoolean("autoDecimal_910", false);
                            autoDec910=false;
                        }
                        if (checkAutoImporto.isChecked())
                            editor.putInt("autoDecimal_importo", spinnerDecImporto.getSelectedItemPosition()-1);
                        else editor.putInt("autoDecimal_importo", -1);
                        if (checkAutoQuantita.isChecked())
                            editor.putInt("autoDecimal_quantita", spinnerDecQuantita.getSelectedItemPosition()-1);
                        else editor.putInt("autoDecimal_quantita", -1);
                        editor.apply();
                        // Watchers are detached with the current flags before abbinaCampi changes
                        // them, then reattached with the new ones.
                        changeListener(true);
                        abbinaCampi();
                        changeListener(false);
                        dialog.dismiss();
                    }})
                .build();
        View alertPrefView = alertPreferenze.getCustomView();
        alertPreferenze.show();

        RecyclerView recyclerAlertPref = alertPrefView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity,2);
        recyclerAlertPref.setLayoutManager(layoutManager);

        // Entries are rebuilt from the current orders and sorted as in abbinaCampi, so the grid
        // starts in the field order now in use.
        mContentItems = new ArrayList<>();
        mContentItems.add(ordineOdo+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.odo)+"\tODO");
        mContentItems.add(ordineQuantita+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.quantity)+"\tQTA");
        mContentItems.add(ordineImporto+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.importo)+"\tIMP");
        mContentItems.add(ordinePrezzo+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.price)+"\tPRE");

        Collections.sort(mContentItems);

        recyclerAlertPref.setHasFixedSize(true);
        mAdapter = new FieldRifornimentoRecyclerViewAdapter(mContentItems);
        recyclerAlertPref.setAdapter(mAdapter);

        spinnerDecPrezzo = alertPrefView.findViewById(R.id.spinner_dec_prezzo);
        spinnerDecImporto = alertPrefView.findViewById(R.id.spinner_dec_importo);
        spinnerDecQuantita = alertPrefView.findViewById(R.id.spinner_dec_quantita);
        checkAutoPrezzo = alertPrefView.findViewById(R.id.auto_dec_prezzo);
        checkAuto910 = alertPrefView.findViewById(R.id.auto_dec_910);
        checkAutoQuantita = alertPrefView.findViewById(R.id.auto_dec_quantita);
        checkAutoImporto = alertPrefView.findViewById(R.id.auto_dec_importo);
        if (this.autoDecPrezzo) checkAutoPrezzo.setChecked(true);
        if (this.autoDec910) checkAuto910.setChecked(true);
        if (this.autoDecImporto) checkAutoImporto.setChecked(true);
        if (this.autoDecQuantita) checkAutoQuantita.setChecked(true);
        // Spinner items: blank for off, then 0 to 5 decimals. Selection is the stored preference
        // plus one, so -1 selects the blank.
        String[] arrayAdapter={"","0","1","2","3","4","5"};
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,arrayAdapter);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinnerDecPrezzo.setAdapter(adapter);
        spinnerDecImporto.setAdapter(adapter);
        spinnerDecQuantita.setAdapter(adapter);
        try {spinnerDecPrezzo.setSelection(variePreferenze.getInt("autoDecimal_prezzo", -1)+1);
        } catch (Exception e) {e.printStackTrace();}
        try {spinnerDecQuantita.setSelection(variePreferenze.getInt("autoDecimal_quantita", -1)+1);
        } catch (Exception e) {e.printStackTrace();}
        try {spinnerDecImporto.setSelection(variePreferenze.getInt("autoDecimal_importo", -1)+1);
        } catch (Exception e) {e.printStackTrace();}
        if (variePreferenze.getBoolean("autoDecimal_910", false))
            checkAuto910.setChecked(true);

        // Each checkbox and spinner pair is wired to keep the other in step.
        newListenerCheck("PRE");
        newListenerSpinner("PRE");
        newListenerCheck("QTA");
        newListenerSpinner("QTA");
        newListenerCheck("IMP");
        newListenerSpinner("IMP");
        ItemTouchHelper ith = new ItemTouchHelper(_ithCallback);
        ith.attachToRecyclerView(recyclerAlertPref);
    }

    /**
     * A spinner choice other than blank ticks its checkbox, and blank unticks it; for price it
     * also unticks the trailing-9 option. The checkbox listener is detached during the change and
     * reattached afterwards.
     */
    private void newListenerSpinner(String sigla)
    {
        if (sigla.equals("PRE"))
        spinnerDecPrezzo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    checkAutoPrezzo.setOnCheckedChangeListener(null);
                    checkAutoPrezzo.setChecked(true);
                    newListenerCheck(sigla);
                }
                else
                {
                    checkAutoPrezzo.setOnCheckedChangeListener(null);
                    checkAutoPrezzo.setChecked(false);
                    checkAuto910.setChecked(false);
                    newListenerCheck(sigla);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (sigla.equals("QTA"))
            spinnerDecQuantita.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    checkAutoQuantita.setOnCheckedChangeListener(null);
                    checkAutoQuantita.setChecked(true);
                    newListenerCheck(sigla);
                }
                else
                {
                    checkAutoQuantita.setOnCheckedChangeListener(null);
                    checkAutoQuantita.setChecked(false);
                    newListenerCheck(sigla);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (sigla.equals("IMP"))
            spinnerDecImporto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    checkAutoImporto.setOnCheckedChangeListener(null);
                    checkAutoImporto.setChecked(true);
                    newListenerCheck(sigla);
                }
                else
                {
                    checkAutoImporto.setOnCheckedChangeListener(null);
                    checkAutoImporto.setChecked(false);
                    newListenerCheck(sigla);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Ticking a checkbox moves its spinner to the default decimals, e.g. 3 at position 4.
     * Unticking moves it to the blank. The spinner listener is detached and reattached around the
     * change.
     */
    private void newListenerCheck(String sigla)
    {
        if (sigla.equals("PRE"))
        checkAutoPrezzo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    spinnerDecPrezzo.setOnItemSelectedListener(null);
                    spinnerDecPrezzo.setSelection(defDecPrezzo+1);
                    newListenerSpinner(sigla);
                }
                else
                {
                    spinnerDecPrezzo.setOnItemSelectedListener(null);
                    spinnerDecPrezzo.setSelection(0);
                    newListenerSpinner(sigla);
                }
            }
        });
        if (sigla.equals("QTA"))
        checkAutoQuantita.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    spinnerDecQuantita.setOnItemSelectedListener(null);
                    spinnerDecQuantita.setSelection(defdecQuantita+1);
                    newListenerSpinner(sigla);
                }
                else
                {
                    spinnerDecQuantita.setOnItemSelectedListener(null);
                    spinnerDecQuantita.setSelection(0);
                    newListenerSpinner(sigla);
                }
            }
        });
        if (sigla.equals("IMP"))
        checkAutoImporto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    spinnerDecImporto.setOnItemSelectedListener(null);
                    spinnerDecImporto.setSelection(defDecImporto+1);
                    newListenerSpinner(sigla);
                }
                else
                {
                    spinnerDecImporto.setOnItemSelectedListener(null);
                    spinnerDecImporto.setSelection(0);
                    newListenerSpinner(sigla);
                }
            }
        });
    }

    /**
     * Offers every currency except the home currency and the two fixed ones. Choosing one makes it
     * the active third currency; Cancel clears a third currency that was set.
     */
    private void listaValute() {
        altreValute = new ArrayList<>();
        altreValuteIso = new ArrayList<>();
        // Index 0 of both parallel lists is Cancel, with an empty ISO code.
        altreValute.add(DBAdapter.getInstance().getContext().getString(android.R.string.cancel));
        altreValuteIso.add("");
        String[] valuteWeb = getResources().getStringArray(R.array.pref_currency_iso);
        int i = 0;
        for (String nomeValuta : valuteWeb) {
            // Names and ISO codes come from two resource arrays matched by index i.
            String listaIso = getResources().getStringArray(R.array.pref_currency_cod_iso)[i];
            if (!listaIso.equals(valuta1) && !listaIso.equals(valuta2) && !listaIso.equals(valutaHome)) {
                altreValute.add(nomeValuta);
                altreValuteIso.add(listaIso);
            }
            i++;
        }

        new MaterialDialog.Builder(activity)
                .items(altreValute)
                .backgroundColor(ContextCompat.getColor(activity, R.color.grey_800))
                .contentColor(ContextCompat.getColor(activity, R.color.white))

                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int scelta, CharSequence testo) {

                        // Cancel only resets state when a third currency was set; otherwise
                        // nothing changes.
                        if (scelta == 0) {
                            if (valuta3 != null && !valuta3.equals("")) {
                                valu3.setText("+");
                                valuta3 = "";
                                usaValuta1 = false;
                                usaValuta2 = false;
                                usaValuta3 = false;
                                simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                                sistemaGliHint();
                                valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                                valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                                valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                                valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                                valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                                valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                            }
                        } else {
                            System.out.println("Scelta " + altreValuteIso.get(scelta));
                            valu3.setText(altreValuteIso.get(scelta));
                            valuta3 = altreValuteIso.get(scelta);
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = true;
                            simboloCurrency = valuta3;
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu3.setBackgroundResource(coloreCategoriaSelezionata);
                            valu3.setTextColor(coloreCategoriaTestoSelezionato);
                        }
                    }
                })
                .show();
    }

    /**
     * Reloads the photos of the record, or the temp key when it has no id yet. It shows the first
     * one large, or hides the preview when there are none, and returns that file or null.
     */
    private File cercaFoto(DbRif che) {
        String nomeRif;
        if (che == null || che.getTabId() == null)
            nomeRif = "temp";
        else
            nomeRif = che.getTabId();

        images = TabAdapter.fetchImages(nomeRif, getContext());
        if (images.size() == 0) {
            laFoto.setVisibility(View.GONE);
            return null;
        }
        File mostraImg = new File(images.get(0).getLarge());
        laFoto.setVisibility(View.VISIBLE);
        parteFoto.setVisibility(View.VISIBLE);

        // Caching is off, so a photo replaced under the same file name is read again from disk.
        Glide.with(this).asBitmap().load(mostraImg)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(new SimpleTarget<Bitmap>(SIZE_ORIGINAL, SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        laFoto.setImageBitmap(resource);
                        // Images with transparency get a light background that depends on the
                        // theme.
                        if (resource.hasAlpha()) {
                            if (MyApplication.getInstance().getNumeroTema() == 1) laFoto.setBackgroundColor(Color.WHITE);
                            else laFoto.setBackgroundColor(Color.parseColor("#fffffb"));
                        }
                        laFoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TabAdapter.getInstance().attendi1secondo(v);
                                visualizzaFoto(0);
                            }
                        });
                    }
                });
        return mostraImg;
    }


    /**
     * Makes the dialog full screen with the keyboard resizing it; new records force the keyboard
     * open. With calendar sync on, it prepares the credential using the saved account name.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (tabId == null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarRif", true)) {
            // Initialize credentials and service object.
            mCredential = GoogleAccountCredential.usingOAuth2(
                    getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());

            String nomeVecchioGoogle = variePreferenze.getString("accountName", null);
            if  (nomeVecchioGoogle != null)
                mCredential.setSelectedAccountName(nomeVecchioGoogle);
        }
    }
    @Override
    public void onResume() {
        // Gives focus back to the field saved in onSaveInstanceState.
        if (cheCampoFocus != null) {
            if (cheCampoFocus.equals("ODO")) edOdo.requestFocus();
            else if (cheCampoFocus.equals("OD2")) edOdo2.requestFocus();
            else if (cheCampoFocus.equals("QTA")) edQuantita.requestFocus();
            else if (cheCampoFocus.equals("PRE")) edPrezzo.requestFocus();
            else if (cheCampoFocus.equals("IMP")) edImporto.requestFocus();
            else if (cheCampoFocus.equals("STA")) edStazione.requestFocus();
            else if (cheCampoFocus.equals("NOT")) edNote.requestFocus();
        }
        mLocationManager = (LocationManager) MyApplication.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Evaluates as (API 23+ and fine location granted), or coarse location granted, or below
        // API 23. In any of these cases updates are requested from each provider that reports as
        // enabled.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < 23) {
            boolean gpsEnable = false;
            boolean networkEnable = false;
            try { gpsEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {}
            try { networkEnable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}
            if (gpsEnable){
                // Updates come at most every second and after 100 m of movement; onPause removes
                // them.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mLocationListener);
            }
            if (networkEnable) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, mLocationListener);
            }
        }
        super.onResume();
    }

    /**
     * Shows the photos in a pager. OK closes it. Redo marks the shown photo to be overwritten by
     * the next capture. Remove deletes the shown photo and refreshes the list, closing the viewer
     * when none are left.
     */
    private void visualizzaFoto(int position) {
        fotoDaRifare = null;

        dialogFoto = new MaterialDialog.Builder(activity)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500).negativeColorRes(R.color.grey_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(R.string.redo))
                .autoDismiss(false)
                .onPositive((dialog, which) -> dialogFoto.dismiss())
                .onNegative((dialog, which) -> {
                    // The shown photo's name is kept so the picker result saves the new capture
                    // under it.
                    fotoDaRifare = images.get(viewPager.getCurrentItem()).getName();
                    richiediFoto(false, false, true);   // guardare registraImmagine
                })
                .onNeutral((dialog, which) -> {
                    try {
                        // The name without its extension is passed to cancellaFoto.
                        String nome = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                        System.out.println("aabaab1 cancella foto: " + nome);
                        TabAdapter.getInstance().cancellaFoto(nome);
                        fotoDaRifare = null;
                        ArrayList<Image> trovaImmagini;
                        if (currentRif != null && currentRif.getTabId() != null)
                            trovaImmagini = TabAdapter.fetchImages(currentRif.getTabId(), getContext());
                        else
                            trovaImmagini = TabAdapter.fetchImages("temp", getContext());
                        // The list is refilled in place because the pager adapter was built on
                        // this same list instance. cercaFoto then reloads the preview, and images
                        // is pointed back at that list.
                        images.clear();
                        images.addAll(trovaImmagini);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ArrayList<Image> immaginiSlider = images;
                    cercaFoto(currentRif);
                    images = immaginiSlider;
                    // With photos left the pager refreshes in place; otherwise the viewer closes.
                    if (images.size() > 0)
                        myViewPagerAdapter.notifyDataSetChanged();
                    else
                        dialogFoto.dismiss();
                })
                .build();

        View view = dialogFoto.getCustomView();
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        lblCount = (TextView) view.findViewById(R.id.lbl_count);
        lblTitle = (TextView) view.findViewById(R.id.title);
        lblDate = (TextView) view.findViewById(R.id.date);

        // The hand hint appears only with more than one photo and fades out after 400 ms.
        final ImageView mano = (ImageView) view.findViewById(R.id.mano);
        final LinearLayout barraScura = (LinearLayout) view.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);

        // Posizione di partenza
        if (images.size() > position)
            selectedPosition = position;
        else
            selectedPosition = 0;

        System.out.println("accaxa qui 1 images.size " + images.size() + " " + position + " " + images.get(position).getLarge());
        myViewPagerAdapter = new MyViewPagerAdapter(activity, images);
        viewPager.setAdapter(myViewPagerAdapter);

        // page change listener
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        // refreshing the first image
        viewPager.setCurrentItem(selectedPosition, false);

        if (images.size() > 1) {
            // Mostro la manina perché si capisca che la foto si muove con swipe laterale
            mano.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                ViewPropertyAnimator.animate(mano).cancel();
                ViewPropertyAnimator.animate(mano).alpha(0).setDuration(300).start();
                myViewPagerAdapter.notifyDataSetChanged();
            }, 400);
        }
        dialogFoto.show();
    }

    /**
     * Starts a photo capture or pick. With alternate_photos it shows this class's own chooser;
     * otherwise MyImagePicker returns through request 234. It always returns true.
     */
    private boolean richiediFoto(boolean soloCamera, boolean ritaglio, boolean extra) {
        if (variePreferenze.getBoolean("alternate_photos", false)) {
            showPictureDialog();
            return true;
        }

        chiedePermessi();

        // Replaces the process VM policy with an empty one, so no VM policy checks stay active
        // after this call.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        boolean scattaConCamera = !soloCamera;

        try {
            MyImagePicker.pickImage(DialogRifornimento.this, getString(R.string.choose), 234, ritaglio, soloCamera, scattaConCamera);
        } catch (Exception ex) {
            Toast.makeText(activity, "" + activity.getString(R.string.retry), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Saves a bitmap as a photo of the record. It reuses a redo name when one is pending,
     * otherwise it takes the next free numbered name, and then refreshes the preview.
     */
    private void registraImmagine(Bitmap foto) {
        String nomeFoto = fotoDaRifare;
        fotoDaRifare = null;
        String nomeRif;
        int ind = 0;
        if (currentRif != null && currentRif.getTabId() != null) {
            nomeRif = currentRif.getTabId();
        } else {
            nomeRif = "temp";
        }
        images = TabAdapter.fetchImages(nomeRif, activity);
        // Cerca il numero progressivo più alto fra le foto già presenti
        for (Image intCheImmagini : images) {
            // Finds the highest number after '_'. With id.jpg, id_1.jpg and id_3.jpg it finds 3,
            // so the next name is id_4.jpg. The first photo of a record is plain id.jpg.
            if (intCheImmagini.getName().contains("_")) {
                String[] splittato = intCheImmagini.getName().split("_");
                if (splittato.length > 1) {
                    String posFile = splittato[1].replaceAll("\\..*", "");
                    int posFileInt = 0;
                    try {
                        posFileInt = Integer.parseInt(posFile);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (posFileInt > ind) ind = posFileInt;
                }
            }
        }
        if (images.size() > 0)
            nomeRif = nomeRif + "_" + (ind + 1);
        if (nomeFoto == null)
            nomeFoto = nomeRif + ".jpg";
        System.out.println("Questa sarebbe foto: " + nomeFoto);
        int success = MyImagePicker.registerImageFromBmp(activity, foto, nomeFoto);
        // A result below 2 stops without refreshing, and 0 also shows a retry toast.
        if (success < 2) {
            if (success == 0)
                Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
            return;
        }
        cercaFoto(currentRif);
    }

    /**
     * Dialog for an extra expense and a discount. New records keep the choice in the active fields
     * for aggiornaInserimento. Edited records apply the discount change to the total field at once
     * and add a note.
     */
    private void mettiDialogoSpese() {
// Init Dialog Views
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        ArrayList<DbTipoSpesa> listaTipoSpesa = sqlTipoSpesa.getAllTipoSpesa(currentRif.getMezzoId(), true, 2,true);

        dialogExpense = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_spesa_sconto_fillup,false)
                .autoDismiss(false)
                .build();
        View contentView = dialogExpense.getCustomView();

        if (contentView == null) {
            return;
        }

        ImageView bottone_delete = contentView.findViewById(R.id.bottone_delete);
        ImageView bottone_accept = contentView.findViewById(R.id.bottone_accept);
        bottone_accept.setOnClickListener(v -> {
            // New record: an amount is stored only when an expense type was chosen and the amount
            // is not empty. A value that does not parse shows a toast and keeps the dialog open.
            if (tabId == null) {

                if (iconaScelta != null) {
                    if (!edImportoSpesa.getText().toString().equals("")) {
                        try {
                            importoSpesa = Double.parseDouble(edImportoSpesa.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(activity, activity.getString(R.string.errore_dato, edImportoSpesa.getText().toString()), Toast.LENGTH_LONG).show();
                            return;
                        }
                        datiAggiuntivi.importoIcona = importoSpesa;
                        datiAggiuntivi.icona = iconaScelta;
                    }
                };
                    // The discount type defaults to percent and follows the checked radio button,
                    // type 4 being the mileage reimbursement.
                    if (!edSconto.getText().toString().equals("")) {
                        try {
                            percSconto = Double.parseDouble(edSconto.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(activity, activity.getString(R.string.errore_dato, edSconto.getText().toString()), Toast.LENGTH_LONG).show();
                            return;
                        }
                        datiAggiuntivi.percentualeSconto = percSconto;
                        tipoSconto = 1;
                        datiAggiuntivi.tipoSconto = 1;
                        if (scontoPerc.isChecked()) {
                            tipoSconto = 1;
                            datiAggiuntivi.tipoSconto = 1;

                        } else if (scontoPrezzoL.isChecked()) {
                            tipoSconto = 2;
                            datiAggiuntivi.tipoSconto = 2;

                        } else if (scontoTotale.isChecked()) {
                            tipoSconto = 3;
                            datiAggiuntivi.tipoSconto = 3;

                        } else if (rimborsoChilometrico.isChecked()) {
                            tipoSconto = 4;
                            datiAggiuntivi.tipoSconto = 4;

                        }
                    } else {
                        // An empty discount field clears the discount.
                        percSconto = 0.0;
                        datiAggiuntivi.tipoSconto = 0;
                        datiAggiuntivi.percentualeSconto = 0.0;
                    }
                    // An empty type field, or no icon chosen, clears the expense.
                    if (edTipoSpesa.getText().toString().equals("")) {
                        iconaScelta = null;
                        datiAggiuntivi.icona = null;
                    }
                    if (iconaScelta==null || iconaScelta.equals("")){
                        iconaScelta = null;
                        datiAggiuntivi.icona = null;
                    };
                // The label next to the button shows the expense name, or the discount as "-5.00%"
                // for percent and "-0.050" for the other types.
                if (iconaScelta == null && percSconto == 0.0) {
                    abbrevAzione.setText("");
                } else if (iconaScelta != null) {
                    abbrevAzione.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                } else if (percSconto != 0.0) {

                    String perc;
                    if (tipoSconto < 2) {
                        perc = String.format(Locale.getDefault(),"-%.2f%%",percSconto);
                    } else {
                        perc = String.format(Locale.getDefault(),"-%.3f",percSconto);

                    }
                    abbrevAzione.setText(perc);
                }


            } else {
                //devo calcolare il nuovo importo unitario, scontato
                double oldSconto = datiAggiuntivi.percentualeSconto;
                // Edit path: the old discount is kept to undo it. Only the percent, per-unit and
                // total radio buttons are read here.
                int oldType = datiAggiuntivi.tipoSconto;
                if (!edSconto.getText().toString().equals("")) {
                    try {
                        datiAggiuntivi.percentualeSconto = Double.parseDouble(edSconto.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(activity, activity.getString(R.string.errore_dato, edSconto.getText().toString()), Toast.LENGTH_LONG).show();
                        return;
                    }
                    datiAggiuntivi.tipoSconto = 1;
                    if (scontoPerc.isChecked()) {
                        datiAggiuntivi.tipoSconto = 1;

                    } else if (scontoPrezzoL.isChecked()) {
                        datiAggiuntivi.tipoSconto = 2;

                    } else if (scontoTotale.isChecked()) {
                        datiAggiuntivi.tipoSconto = 3;

                    }
                } else {
                    datiAggiuntivi.tipoSconto = 0;
                    datiAggiuntivi.percentualeSconto = 0.0;
                }

                // Nothing is recalculated when neither type nor value changed.
                if (datiAggiuntivi.tipoSconto != oldType || datiAggiuntivi.percentualeSconto != oldSconto) {
                    //provveduo a cambiare il totale del pieno in base all'eventuale sconto effettuato
                    double quantita = 0;
                    try {
                        quantita = Double.parseDouble(edQuantita.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    double totale = 0;
                    try {
                        totale = Double.parseDouble(edImporto.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The discounted per-unit price; a quantity of 0 gives an infinite or NaN
                    // result here.
                    double prezzo = totale / quantita;
                    // totale senza lo sconto precedente
                    double ultimox = totale;

                    // Undoes the old discount. Percent 5 on 38.00 gives 38 × 100 / 95 = 40.00. Per
                    // unit adds it back to the unit price. Total adds it back to the total.
                    if (oldSconto != 0) {
                        if (oldType < 2) {
                            ultimox = totale * 100 / (100 - oldSconto);
                            prezzo = ultimox / quantita;
                            System.out.println("Ultimox " + ultimox);
                        }
                        if (oldType == 2) {
                            prezzo = prezzo + oldSconto;
                            ultimox = prezzo * quantita;
                            System.out.println("Ultimox " + ultimox);
                        }
                        if (oldType == 3) {
                            ultimox = totale + oldSconto;
                            prezzo = ultimox / quantita;
                            System.out.println("Ultimox " + ultimox);
                        }
                    }
                    System.out.println("Ulti " + ultimox + " " + datiAggiuntivi.tipoSconto + " " + datiAggiuntivi.percentualeSconto + " " + prezzo);

                    // totale con il nuovo sconto
                    double scontato;
                    // Applies the new one to the undiscounted total. Percent 5 on 40 gives 38. Per
                    // unit 0.05 on 1.50 × 40 gives 58. Total 2 on 40 gives 38.
                    if (datiAggiuntivi.tipoSconto < 2) {
                        scontato = ultimox - datiAggiuntivi.percentualeSconto * ultimox / 100;
                        prezzo = scontato * quantita;
                    } else {
                        scontato = ultimox;
                    }
                    if (datiAggiuntivi.tipoSconto == 2) {
                        scontato = (prezzo - datiAggiuntivi.percentualeSconto) * quantita;
                    }
                    if (datiAggiuntivi.tipoSconto == 3) {
                        scontato = scontato - datiAggiuntivi.percentualeSconto;
                    }
                    // Writing the total with watchers attached recomputes quantity or price as if
                    // the user had typed it.
                    edImporto.setText("" + TabAdapter.round(scontato, numDecImporto));
// Se necessario genero la nota.
                    if (datiAggiuntivi.tipoSconto < 2) {
                        edNote.setText(String.format(Locale.getDefault(),"%s %.2f%% %s %.2f %s", activity.getString(R.string.discount_percentage), datiAggiuntivi.percentualeSconto,activity.getString(R.string.total), ultimox, TabAdapter.getInstance().getSimboloCurrency()));
                    }
                    if (datiAggiuntivi.tipoSconto == 2) {
                        edNote.setText(String.format(Locale.getDefault(),"%s %.3f %s %.2f %s",activity.getString(R.string.discount_per_quantity,TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri), datiAggiuntivi.percentualeSconto,activity.getString(R.string.total),ultimox, TabAdapter.getInstance().getSimboloCurrency()));
                    }
                    if (datiAggiuntivi.tipoSconto == 3) {
                        edNote.setText(String.format(Locale.getDefault(),"%s %.2f %s %s %.2f %s", activity.getString(R.string.discount_per_total), datiAggiuntivi.percentualeSconto,TabAdapter.getInstance().getSimboloCurrency(), activity.getString(R.string.total),ultimox, TabAdapter.getInstance().getSimboloCurrency()));

                    }
                }


            }
            // The keyboard is hidden before the dialog closes.
            try {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            } catch (Exception e) {
                e.printStackTrace();
            }

            dialogExpense.dismiss();
        });
// inizializzo lista TipoSpesa
        edTipoSpesa = contentView.findViewById(R.id.edTipoSpesa);
        edImportoSpesa = contentView.findViewById(R.id.edImporto);

        // Nascondiamo importo e tipo spesa per un rifornimento già esistente
        if (tabId!=null) {
                // Edited records can only change the discount here, so the expense type and amount
                // are hidden.
                edTipoSpesa.setVisibility(View.GONE);
                edImportoSpesa.setVisibility(View.GONE);
        } else {
            edTipoSpesa.setSelectAllOnFocus(false);

            adapterTipo = new TipoSpesaAdapter(getActivity(), listaTipoSpesa);
            edTipoSpesa.setAdapter(adapterTipo);
            edTipoSpesa.setThreshold(0);
            edTipoSpesa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //set icona scelta
                    DbTipoSpesa tipoSpesa = (DbTipoSpesa) adapterView.getItemAtPosition(i);
                    // Picking a type sets the icon and moves focus to its amount.
                    iconaScelta = tipoSpesa.getIcona();
                    edImportoSpesa.requestFocus();
                }
            });
        }
// TITOLO
        TextView titolo = contentView.findViewById(R.id.titolo);
        titolo.setText(activity.getString(R.string.discount));
// recupero view per impostare lo sconto
        edSconto = contentView.findViewById(R.id.edSconto);
        scontoPerc = contentView.findViewById(R.id.sconto_perc);
        scontoPrezzoL = contentView.findViewById(R.id.sconto_litro);
        scontoTotale = contentView.findViewById(R.id.sconto_total);
        rimborsoChilometrico = contentView.findViewById(R.id.rimborso_km);
        // The reimbursement option is always shown, alongside percent, per unit and off the total.
        rimborsoChilometrico.setVisibility(View.VISIBLE);
        TextInputLayout layoutSconto = contentView.findViewById(R.id.layout_sconto);
        // The per-unit label includes the currency and the current fuel unit, e.g. "€/L".
        scontoPrezzoL.setText(String.format(Locale.getDefault(),getString(R.string.discount_per_quantity),TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri));
        scontoPerc.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(getString(R.string.discount_percentage));
                layoutSconto.requestFocus();
            }
        });
        scontoPrezzoL.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(String.format(Locale.getDefault(),getString(R.string.discount_per_quantity),TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri));
                layoutSconto.requestFocus();
            }
        });
        scontoTotale.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(getString(R.string.discount_per_total));
                layoutSconto.requestFocus();
            }
        });

        rimborsoChilometrico.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(getString(R.string.mileage_reimbursement));
                layoutSconto.requestFocus();
            }
        });

// se c'è già uno sconto imposto il valore e il tipo
        if (datiAggiuntivi.percentualeSconto != 0) {
            // A stored discount is prefilled, and percent, per unit or total is preselected for
            // types below 2, 2 and 3.
            edSconto.setText("" + datiAggiuntivi.percentualeSconto);
            if (datiAggiuntivi.tipoSconto < 2) {
                scontoPerc.setChecked(true);
            } else if (datiAggiuntivi.tipoSconto == 2) {
                scontoPrezzoL.setChecked(true);
            } else if (datiAggiuntivi.tipoSconto == 3) {
                scontoTotale.setChecked(true);
            }
        }



        bottone_delete.setVisibility(View.VISIBLE);
        // Delete clears only the discount, leaving any expense, and closes the dialog.
        bottone_delete.setOnClickListener(view -> {
            datiAggiuntivi.percentualeSconto = 0.0;
            datiAggiuntivi.tipoSconto = 0;
            try {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogExpense.dismiss();
        });

        dialogExpense.show();
    }


    /**
     * Fills empty odometer, quantity, total and price from SqlRif.calcolaRifAutomatico for the
     * vehicle at the current time. Fields the user already filled are kept; second-fuel
     * refuellings only get a no-data toast.
     */
    private void autoFill() {
        if (currentRif.getTipoRif()==2) {
            Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
        } else {
            // Fields that do not parse count as 0 and are treated as empty below.
            double quantita = 0;
        try {
        quantita = Double.parseDouble(edQuantita.getText().toString());
        } catch (NumberFormatException ex) {
        }
        double importo = 0;
        try {
        importo = Double.parseDouble(edImporto.getText().toString());
        } catch (NumberFormatException ex) {
        }
        double prezzo = 0;
        try {
        prezzo = Double.parseDouble(edPrezzo.getText().toString());
        } catch (NumberFormatException ex) {
        }
        int odo = 0;
        try {
        odo = Integer.parseInt(edOdo.getText().toString());
        } catch (NumberFormatException ex) {
        }
        SqlRif sqlRif = new SqlRif();
        RifornimentoAutomatico dati = sqlRif.calcolaRifAutomatico(dbMezzo, System.currentTimeMillis(), odo, importo, quantita, prezzo, currentRif.getTipoRif());
        if (dati.getOdo() > 0) {

            // Results above 9999999, or with no positive quantity, or with neither a positive
            // total nor a positive odometer, count as no data.
            if (dati.getQuantita() > 9999999 || dati.getImporto() > 9999999 || dati.getOdo() > 9999999) {
                Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
                return;
            }
            if (dati.getQuantita() <= 0 || (dati.getImporto() <= 0 && dati.getOdo() <= 0)) {
                Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
                return;
            }

            // The odometer is written with its watcher attached, so the range warning and the
            // second-fuel estimate update.
            if (odo == 0) edOdo.setText(String.format(Locale.getDefault(),"%d", dati.getOdo()));

            // Quantity, total and price are written with their watchers detached, so the filled
            // values do not recompute one another.
            if (quantita == 0) {
                togliTextChangeListener(edQuantita, "QTA");
                edQuantita.setText(String.format(Locale.US,"%." + numdecQuantita + "f", dati.getQuantita()));
                mettiTextChangeListener(edQuantita, "QTA");
            }
            if (importo == 0) {
                togliTextChangeListener(edImporto, "IMP");
                edImporto.setText(String.format(Locale.US,"%." + numDecImporto + "f", dati.getImporto()));
                mettiTextChangeListener(edImporto, "IMP");
            }
            if (prezzo == 0) {
                togliTextChangeListener(edPrezzo, "PRE");
                // Price is derived from the estimate, e.g. total 60 over quantity 40 gives 1.500.
                edPrezzo.setText(String.format(Locale.US,"%." + numDecPrezzo + "f", (dati.getImporto() / dati.getQuantita())));
                mettiTextChangeListener(edPrezzo, "PRE");
            }

        } else {
            Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
        }
            }

    }

    /**
     * Dialog per il meteo: temperatura e condizioni scelte tra le icone Weather Icons
     */
    private void editWeather(){
        // Remove clears temperature and condition. OK validates the entry and stores it in the
        // working fields. No restores the record's values. Only registra writes them into the
        // record.
        MaterialDialog weatherDialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_edit_weather, false)
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(android.R.string.no))
                .autoDismiss(false)
                .neutralText(getResources().getString(R.string.remove))
                .onNeutral((dialog, which) -> {
                    misuraTemperatura = 0;
                    misuraCondizioni = null;
                    PerWeather weather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), misuraTemperatura, misuraCondizioni, currentRif.getDataRif(), false);
                    if (tvWeather != null && weather.getStringaTempo() != null) {
                        tvWeather.setText(weather.getStringaTempo());
                    }
                    dialog.dismiss();
                })
                .onPositive((dialog, which) -> {
                    // A temperature is required, and it must parse.
                    if (edTemperatura.getText().toString().equals("")) {
                        Toast.makeText(getContext(), getContext().getString(R.string.mandatory), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        misuraTemperatura = Double.parseDouble(edTemperatura.getText().toString());
                    } catch (NumberFormatException eA) {
                        Toast.makeText(getContext(), getContext().getString(R.string.errore_dato), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // La temperatura viene salvata in Fahrenheit
                    if (variePreferenze.getString("temperature_unit", "2").equals("2")) {
                        // Example: 20 typed with unit "2" becomes 20 × 1.8 + 32 = 68.
                        misuraTemperatura = misuraTemperatura * (9.0 / 5.0) + 32.0;
                    }
                    
                    // Empty text and "[0]" count as no condition. A temperature without a
                    // condition is refused with a prompt to choose one.
                    if (misuraCondizioni == null || misuraCondizioni.equals("") || misuraCondizioni.equals("[0]")) {
                        misuraCondizioni = null;
                    }
                    if ((misuraCondizioni == null) && (!edTemperatura.getText().toString().equals(""))) {
                        Toast.makeText(getContext(), getContext().getString(R.string.choose), Toast.LENGTH_LONG).show();
                        return;
                    }
                    PerWeather weather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), misuraTemperatura, misuraCondizioni, currentRif.getDataRif(), false);
                    if (tvWeather != null && weather.getStringaTempo() != null) {
                        tvWeather.setText(weather.getStringaTempo());
                    }
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> {
                    // No discards the edits by reloading the record's values into the working
                    // fields.
                    misuraTemperatura = currentRif.getWeatherTemperature();
                    misuraCondizioni = currentRif.getWeatherConditions();
                    PerWeather weather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), misuraTemperatura, misuraCondizioni, currentRif.getDataRif(), false);
                    if (tvWeather != null && weather.getStringaTempo() != null) {
                        tvWeather.setText(weather.getStringaTempo());
                    }
                    dialog.dismiss();
                })

                .build();

        View customView = weatherDialog.getCustomView();

        IconicsTextView ttEsterno = customView.findViewById(R.id.unit);
        // Unit "1" shows the Fahrenheit icon; anything else shows Celsius.
        String temperature_unit = variePreferenze.getString("temperature_unit", "2");
        if (temperature_unit.equals("1")) {
            ttEsterno.setText("{wic-fahrenheit}");
        } else {
            ttEsterno.setText("{wic-celsius}");
        }
        edTemperatura = customView.findViewById(R.id.edTemperatura);

        String immagineWeather = "";
        // A stored temperature is shown only together with a condition; with unit "2" it is
        // converted back, so 68 shows as "20.0".
        if (misuraCondizioni != null && !misuraCondizioni.equals("")) {
            double tempInVisualizzata = misuraTemperatura;
            if (temperature_unit.equals("2") && temperature_unit.equals("2")) {
                tempInVisualizzata = (tempInVisualizzata - 32.0) / (9.0 / 5.0);
            }
            edTemperatura.setText(String.format(Locale.US, "%.1f", tempInVisualizzata));
            immagineWeather = misuraCondizioni;

            // Converte le vecchie condizioni "[n]" nelle icone owm corrispondenti
            if (immagineWeather.startsWith("[")) {
                // Bracket strings are matched by the digits they contain, in this order. A string
                // with both 1 and 2 maps to 804 before the single-digit checks, and anything else
                // unmatched gives no icon.
                if (immagineWeather.contains("1") && immagineWeather.contains("2")) {
                    immagineWeather = "owm:wic_owm_804";
                } else if (immagineWeather.contains("1")) {
                    immagineWeather = "owm:wic_owm_800";
                } else if (immagineWeather.contains("2")) {
                    immagineWeather = "owm:wic_owm_804";
                } else if (immagineWeather.contains("3")) {
                    immagineWeather = "owm:wic_owm_741";
                } else if (immagineWeather.contains("4")) {
                    immagineWeather = "owm:wic_owm_721";
                } else if (immagineWeather.contains("5")) {
                    immagineWeather = "owm:wic_owm_903";
                } else if (immagineWeather.contains("6")) {
                    immagineWeather = "owm:wic_owm_302";
                } else if (immagineWeather.contains("7")) {
                    immagineWeather = "owm:wic_owm_600";
                } else if (immagineWeather.contains("8")) {
                    immagineWeather = "owm:wic_owm_200";
                } else if (immagineWeather.contains("9")) {
                    immagineWeather = "owm:wic_owm_801";
                } else {
                    immagineWeather = "";
                }
            }
        }

        GridView gridView1 = customView.findViewById(R.id.gridView1);

        ArrayList<IconaWeather> listaCondizioni = new ArrayList<>();

        // The first grid entry stands for no condition. Its result is null, and it is preselected
        // when nothing matched.
        IconaWeather iconaWeather = new IconaWeather();
        iconaWeather.setRisultato(null);

        PerWeather weather = TabAdapter.stringaTempo(temperature_unit, 0, iconaWeather.getRisultato(), currentRif.getDataRif(), true);
        if (weather.getStringaTempo() != null) {
            iconaWeather.setIcona(weather.getStringaTempo());
        }

        if (immagineWeather.equals("")) {
            iconaWeather.setSelezione(1);
        } else {
            iconaWeather.setSelezione(0);
        }
        listaCondizioni.add(iconaWeather);

        for (ITypeface font : Iconics.getRegisteredFonts(activity)) {
            if (font.getIcons() != null) {
                for (String item : font.getIcons()) {
                    // Only day/night-neutral icons from the owm set with the listed endings are
                    // offered, saved as "owm:" plus the icon name.
                    if (item.startsWith("wic") && item.contains("_owm_") && !item.contains("_night_") && !item.contains("_day_") &&
                            !item.endsWith("500") && (item.endsWith("721") || item.endsWith("731") || item.endsWith("741")
                            || item.endsWith("801") || item.endsWith("803") || item.endsWith("804") || item.endsWith("901")
                            || item.endsWith("903") || item.endsWith("904") || item.endsWith("302") || item.endsWith("00"))
                    ) {
                        IconaWeather iconaWeather2 = new IconaWeather();
                        iconaWeather2.setRisultato("owm:" + item);
                        String scrivi = "{" + item + "}";
                        iconaWeather2.setIcona(scrivi);
                        if (iconaWeather2.getRisultato().equals(immagineWeather)) {
                            iconaWeather2.setSelezione(1);
                        } else {
                            iconaWeather2.setSelezione(0);
                        }
                        listaCondizioni.add(iconaWeather2);
                        System.out.println("Ecco " + item + " " + immagineWeather);
                    }
                }
            }
        }

        adapter_i = new ListaIconeWeatherCustomAdapter(getContext(), R.layout.drawable_thumbnail_layout, listaCondizioni);
        gridView1.setAdapter(adapter_i);

        // Selection is single. Choosing the no-condition entry also empties the temperature, since
        // one is not kept without the other.
        gridView1.setOnItemClickListener((parent, view, position, id) -> {
            for (IconaWeather oneWeather : listaCondizioni) {
                oneWeather.setSelezione(0);
            }
            listaCondizioni.get(position).setSelezione(1);

            misuraCondizioni = listaCondizioni.get(position).getRisultato();
            if (misuraCondizioni == null || misuraCondizioni.equals("") || misuraCondizioni.equals("[0]")) {
                misuraCondizioni = null;
                if (edTemperatura != null) {
                    edTemperatura.setText("");
                }
            }
            adapter_i.notifyDataSetChanged();
        });

        weatherDialog.show();
    }

    /**
     * Mostra la lista di Fuelcard da scegliere per il rifornimento
     */
    private void richiamaListaFuelcard(View v) {
        // Lists all fuel cards; a tap sets the record's card, updates the label and closes the
        // list.
        TabAdapter.getInstance().attendi1secondo(v);

        dialogCarta = new MaterialDialog.Builder(activity)
                .title(R.string.fuelcards)
                .iconRes(R.drawable.ic_credit_card_green_600_48dp)
                .customView(R.layout.alert_scegli_fuelcard, false)
                .autoDismiss(false)
                .build();

        View dueTab = dialogCarta.getCustomView();
        ListView lvA = dueTab.findViewById(android.R.id.list);
        lvA.setAdapter(new FuelcardAdapter(activity, leCarte));

        lvA.setOnItemClickListener((parent, view, position, id) -> {
            fuelcard = leCarte.get(position);
            mettiFuelcard();
            dialogCarta.dismiss();
        });

        dialogCarta.show();
    }

    /**
     * A card with an id shows green with its abbreviation; otherwise the grey no-card icon is
     * shown.
     */
    private void mettiFuelcard() {
        if (fuelcard != null && fuelcard.getTabId() != null) {
            tvFuelcard.setTextColor(ContextCompat.getColor(activity, R.color.green_600));
            tvFuelcard.setText("{cmd-credit-card} " + fuelcard.getAbbreviazione());
        } else {
            tvFuelcard.setText("{cmd-credit-card_off}");
            tvFuelcard.setTextColor(ContextCompat.getColor(activity, R.color.grey_600));
        }
    }

    /**
     * Redraws a single marker at the given point and moves the camera there. It does nothing until
     * a map callback has stored googleMapDetail.
     */
    private void riposizionaMapDetail(double latitudine, double longitudine) {
        if (googleMapDetail != null) {
            googleMapDetail.clear();

            BitmapDescriptor myMarker = BitmapDescriptorFactory.fromResource(R.drawable.pin);
            LatLng posMarcaDettagli = new LatLng(latitudine, longitudine);

            googleMapDetail.addMarker(new MarkerOptions()
                                             .position(posMarcaDettagli)
                                             .title(currentRif.getMarca())
                                             .icon(myMarker));
            googleMapDetail.moveCamera(CameraUpdateFactory.newLatLng(posMarcaDettagli));
        }
    }

    /**
     * Centres on myLatitude and myLongitude at zoom 15 when they are non-zero, and adds a marker
     * titled with station and per-unit price. The marker is green when the record has a place id
     * and red otherwise.
     */
    @Override
    public void onMapReady(GoogleMap googleMap1) {
        LatLng onCreatePos = new LatLng(myLatitude, myLongitude);
        // Without location permission the SecurityException is caught and the map works without
        // the my-location layer.
        try {
            googleMap1.setMyLocationEnabled(true);
        } catch (SecurityException eA) {
            eA.printStackTrace();
        }
        if (onCreatePos.latitude != 0 || onCreatePos.longitude != 0) {
            googleMap1.moveCamera(CameraUpdateFactory.newLatLngZoom(onCreatePos, 15));
        }

        String marca = currentRif.getMarca();
        if (marca == null || marca.equals("")) {
            marca = getResources().getString(R.string.ScrittaUltimoRif);
        }

        // The unit price is total / quantity, since the record stores the total as prezzo.
        double prezzolt = currentRif.getPrezzo() / currentRif.getQuantita();
        String snippet1 = marca + " (" + nfPrezzo.format(prezzolt) + ")";
        String snippet2 = currentRif.getIndirizzoStation();
        if (snippet2 == null || snippet2.equals("")) {
            snippet2 = currentRif.getIndirizzo();
        }

        BitmapDescriptor myMarker;

        if (currentRif.getPlaceId() != null && !currentRif.getPlaceId().equals("")) {
            myMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
        } else {
            myMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        }
        googleMap1.addMarker(new MarkerOptions()
                                             .title(snippet1)
                                             .snippet(snippet2)
                                             .icon(myMarker)
                                             .position(onCreatePos))
                  .showInfoWindow();
    }

    /**
     * Returns a callback that stores the map for later redraws and places the marker at the given
     * coordinates.
     */
    public OnMapReadyCallback onMapReadyCallback1(final double latitudine, final double longitudine) {
        return googleMap1 -> {
            googleMapDetail = googleMap1;
            riposizionaMapDetail(latitudine, longitudine);
            googleMap1.setOnMapClickListener(arg0 -> System.out.println("Questo mapClick"));
        };
    }

    /**
     * Apre i selettori di data e ora
     */
    @Override
    public void onClick(View v) {
        // Date and time fields open their pickers; other clicks are ignored.
        switch (v.getId()) {
            case R.id.edData:
                TabAdapter.getInstance().attendi1secondo(v);
                prendiData(v);
                break;
            case R.id.edTime:
                TabAdapter.getInstance().attendi1secondo(v);
                prendiTempo(v);
                break;
        }
    }

    private void prendiData(View view) {
        Calendar calendarioA = Calendar.getInstance(Locale.getDefault());
        calendarioA.setTimeInMillis(currentRif.getDataRif());
        // The picker opens on the record's current date; onDateSet receives the choice.
        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(this, calendarioA.get(Calendar.YEAR), calendarioA.get(Calendar.MONTH), calendarioA.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(activity.getFragmentManager(), "DatePickerDialog");
    }

    private void prendiTempo(View view) {
        Calendar calendarioA = Calendar.getInstance(Locale.getDefault());
        calendarioA.setTimeInMillis(currentRif.getDataRif());
        // The picker opens on the record's time, 24-hour when the system uses it.
        TimePickerDialog timePickerDialog =
                TimePickerDialog.newInstance(this, calendarioA.get(Calendar.HOUR_OF_DAY), calendarioA.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(activity));

        timePickerDialog.show(activity.getFragmentManager(), "TimePickerDialog");
    }

    /**
     * Changes only hour and minute; the date, seconds and milliseconds of the record stay as they
     * were.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        Calendar calendarioA = Calendar.getInstance(Locale.getDefault());
        calendarioA.setTimeInMillis(currentRif.getDataRif());
        calendarioA.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendarioA.set(Calendar.MINUTE, minute);
        currentRif.setDataRif(calendarioA.getTimeInMillis());
        edTime.setText(DateUtils.formatDateTime(activity, currentRif.getDataRif(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
    }



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    System.out.println("HomeFragment " + requestCode + " res " + resultCode);
    // Results for the image picker, the calculators, the gallery, the camera and the PDF chooser,
    // told apart by request code.
    switch (requestCode) {
      case 234: {
        // A pending redo name is used once and cleared even when the pick was cancelled.
        String nameF = fotoDaRifare;
        fotoDaRifare = null;
        if (resultCode == Activity.RESULT_OK) {
          String nomeFoto = currentRif != null && currentRif.getTabId() != null ? currentRif.getTabId() : "temp";
          int cont = 0;
          images = TabAdapter.fetchImages(nomeFoto, activity);
          // Finds the next free number as in registraImmagine: with temp.jpg and temp_2.jpg
          // present, the new photo is temp_3.jpg.
          for (Image img : images) {
            if (img.getName().contains("_")) {
              String[] fields = img.getName().split("_");
              if (fields.length > 1) {
                String nu = fields[1].replaceAll("\\..*", "");
                int c = 0;
                try {
                  c = Integer.parseInt(nu);
                } catch (NumberFormatException nfe) {
                  nfe.printStackTrace();
                }
                if (c > cont) {
                  cont = c;
                }
              }
            }
          }
          if (images.size() > 0) {
            cont++;
            nomeFoto = nomeFoto + "_" + cont;
          }

          nameF = nameF == null ? nomeFoto + ".jpg" : nameF;
          System.out.println("Questa sarebbe foto: " + nameF);
          int exi = MyImagePicker.registerImageFromResult(activity, requestCode, resultCode, data, nameF);
          // A result below 2 stops before refreshing; 0 also shows a retry toast.
          if (exi < 2) {
            if (exi == 0) {
              Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
            }
            return;
          }
          cercaFoto(currentRif);
        }
      }
      break;
      case CALCULATOR_FRAGMENT:
        System.out.println("Ritorno a casa ");
        // The editTextId extra names the target field. A result text containing '*' is ignored,
        // and no field changes.
        if (data != null && data.hasExtra("editTextId")) {
          int editTextId = data.getExtras().getInt("editTextId");
          if (data.hasExtra("risultatoNum")) {
            if (data.hasExtra("risultato") && data.getStringExtra("risultato").contains("*")) {
              return;
            }
            if (editTextId == edImporto.getId()) {
              // Values are written with watchers attached, so they recompute like typed input. The
              // total is rounded to 2 decimals, quantity and price to their own, and odometers to
              // whole numbers.
              edImporto.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0d), 2));
            }
            if (editTextId == edQuantita.getId()) {
              edQuantita.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0d), numdecQuantita));
            }
            if (editTextId == edOdo.getId()) {
              edOdo.setText("" + Math.round(data.getDoubleExtra("risultatoNum", 0d)));
            }
            if (editTextId == edOdo2.getId()) {
              edOdo2.setText("" + Math.round(data.getDoubleExtra("risultatoNum", 0d)));
            }
            if (editTextId == edPrezzo.getId()) {
              edPrezzo.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0d), numDecPrezzo));
            }
          }
        }
        break;
      case 937:
        if (data != null) {
          // The picked image is decoded with ImageDecoder on API 28 and later, and with MediaStore
          // below it. It is then stored under a name from ImagePicker.nominaFoto.
          Uri fileUri = data.getData();
          Bitmap bitmap = null ;
          try {
            if (Build.VERSION.SDK_INT < 28) {
              bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), fileUri);
            } else {
              ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), fileUri);
              bitmap = ImageDecoder.decodeBitmap(source);
            }
            String nomeFoto = ImagePicker.nominaFoto(activity, currentRif.getTabId(), null);
            ImagePicker.registraImmagine(activity, bitmap, nomeFoto);
          } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Failed!", Toast.LENGTH_SHORT).show();
          }
        }
        // The preview is refreshed even when nothing was picked.
        cercaFoto(currentRif);
        break;
      case 938:
        // The camera already wrote the file, so success only needs a refresh.
        if (resultCode == Activity.RESULT_OK) {
          cercaFoto(currentRif);
        }
        break;
      case 939:
        if (data == null) {
          break;
        }
        // The PDF is copied into the photos folder as temp.pdf or as the record id with .pdf,
        // creating the folders when missing.
        Uri uri = data.getData();
        String nomeFoto = currentRif != null && currentRif.getTabId() != null ? currentRif.getTabId() : "temp";
        String nomeTrovato = ImagePicker.nominaFoto(activity, currentRif.getTabId(), null);
        if(TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), uri)) {
          System.out.println("Esegui: PDF");
          System.out.println("Nome trovato " + nomeTrovato + " era " + nomeFoto);
          File myFile = new File(activity.getExternalFilesDir(null)+ File.separator + "photos" + File.separator + nomeFoto + ".pdf");
          try {
            File dirPhotos = new File(activity.getExternalFilesDir(null).toString());
            if (!dirPhotos.exists()) {
              dirPhotos.mkdirs();
            }
            dirPhotos = new File(activity.getExternalFilesDir(null) + File.separator + "photos") ;
            if (!dirPhotos.exists()) {
              dirPhotos.mkdirs();
            }

            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(myFile);

            // Copied in 1 KB chunks until read returns no more bytes.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
            }
            in.close();
            // Close the streams
            out.flush();
            out.close();

            // Transform pdf
            new Thread(new Runnable() {
              @Override
              public void run() {
                // The page image is named by replacing ".pdf" with "..pdf" and appending ".jpg",
                // so photos/temp.pdf gives photos/temp..pdf.jpg.
                String dest = myFile.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg" ;
                System.out.println("Eccoci èèè " + myFile.getAbsolutePath() + " trasf " + dest);
                TabAdapter.getInstance().pdfToBitmap(activity, myFile, dest);

              }
            }).start();

          } catch (Exception e) {
            // A copy error shows a retry toast; a file that is not a PDF shows an invalid-data
            // message.
            Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }
        } else {
          Toast.makeText(activity, activity.getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
        }
        break;
      default:
        break;
    }
  }



  /**
   * Changes only year, month and day; the time of day of the record stays.
   */
  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    Calendar cx = Calendar.getInstance(Locale.getDefault());
    cx.setTimeInMillis(currentRif.getDataRif());
    cx.set(year, monthOfYear, dayOfMonth);
    currentRif.setDataRif(cx.getTimeInMillis());
    edData.setText(df.format(currentRif.getDataRif()));
  }

  /**
   * Unregisters the receiver from the same context it was registered on, and stops location
   * updates.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (receiver != null) {
      LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
    }
    if (mLocationManager != null) {
      mLocationManager.removeUpdates(mLocationListener);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // When opened from the widget, the host activity is finished along with the dialog.
    if (getTag().equals("fragment_rifornimento_widget")) {
      activity.finish();
    }
  }

  private void chiedePermessi() {

  }
}
