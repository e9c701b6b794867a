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

/**
 * Dialog to insert or edit a refueling record: input fields, their text watchers,
 * location and weather handling, and the receiver for gas station selection and photo refresh.
 */
public class DialogRifornimento extends DialogFragment implements View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    /**
     * Request codes must stay distinct so each returned result can be matched to the action that
     * started it.
     */
    public static final int CALCULATOR_FRAGMENT = 778;
    private static final int CAMERA = 938;
    private static final int GALLERY = 937;
    private static final int PDF = 939;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int PICK_IMAGE_ID = 234;
    private static final int PLACE_PICKER_REQUEST = 1;
    /**
     * Key and values for the field that had focus.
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
     * Tag sent to the station picker and compared on SCELTO_STAZIONE to accept only this dialog's
     * selections.
     */
    private static final String tagPicker = "DialogRifornimento";
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};
    /**
     * The activity is read from the DBAdapter singleton when the dialog object is constructed.
     */
    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

    private Weather weather;
    private OpenWeather openWeather;
    private ArrayList<Image> images;

    private RadioButton rimborsoChilometrico;

    private CheckBox checkAutoPrezzo;
    private CheckBox checkAutoImporto;
    private CheckBox checkAutoQuantita;
    private CheckBox checkAuto910;

    private double myLatitude;
    private double myLongitude;
    private double importoSpesa;
    private MapView mf;
    private ImageView mappaEdit;
    private RelativeLayout parteFoto;
    private IconicsButton bottoneSettings;
    private IconicsButton bottoneAuto;
    private IconicsButton bottoneFoto;
    private LocationManager mLocationManager;
	private DbRif currentRif;
	private DbMezzo dbMezzo;
    private SqlRif.DatiAggiuntivi datiAggiuntivi;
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
     * null means no field is recorded as focused.
     */
    private String cheCampoFocus = null;
    private boolean digitatoKmCarburante1;
    private boolean digitatoImp;
    private boolean digitatoPre;
    private boolean digitatoQta;
    private boolean modificato;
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
     * Default decimals: 3 for price, 3 for quantity, 2 for amount.
     */
    private int defDecPrezzo=3;
    private int defdecQuantita=3;
    private int defDecImporto=2;

    private String simboloCurrency;

    private int numDecPrezzo;
    private int numdecQuantita;
    private int numDecImporto;
    private String valutaHome;
    private String valuta1;
	private String valuta2;
	private String valuta3;
	private int ordinePrezzo;
    private int ordineQuantita;
    private int ordineImporto;
    private ArrayList<String> altreValute;
    private ArrayList<String> altreValuteIso;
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
    private double rapportoCarburante2 = 0;
    private int maxOdo;
    private int minOdo;
    private TextView abbrevAzione;
    private TextView lblDate;
    private EditText edTemperatura;
    private String iconaScelta;
	private com.afollestad.materialdialogs.MaterialDialog dialogFoto;
	private com.afollestad.materialdialogs.MaterialDialog dialogCarta;
    private TextView edIndirizzo;
    private GoogleMap googleMapDetail;
    private MaterialDialog dialogExpense;
    private ViewPager viewPager;
    private boolean sceltoStazione;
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
    private int tipoSconto;
    private double percSconto;
    private int kmCarburante1;
    private int ordineOdo;
    private ImageView laFoto;
    /**
     * 0 until the first timed action is recorded.
     */
    private long daQuandoFatto = 0;
    private long daQuandoFattoStazione = 0;
    private int selectedPosition = 0;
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
     * Shared watcher for fields without their own formatting: it marks the record as changed and
     * hands the text to faiAfterTextChange.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
			modificato=true;
			// After any edit the dialog is no longer cancelled by a tap outside it, so typed data
			// is not dropped by accident.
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
    /**
     * Like the shared watcher, but it also reformats the price to numDecPrezzo decimals while
     * typing.
     */
    private TextWatcher textWatcherPrezzo = new TextWatcher() {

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
            // autoDec910 only changes the last flag passed to trasformaConDecimali; the decimal
            // count stays numDecPrezzo.
            if (autoDec910) {
                trasformaConDecimali(numDecPrezzo, s.toString(), edPrezzo, true);
            } else {
                trasformaConDecimali(numDecPrezzo, s.toString(), edPrezzo, false);
            }
        }
    };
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
                // Drops everything from the first dot on, then keeps only digits and a single
                // leading plus. For example "12.5a" becomes "12" and "+1a2" becomes "+12". The
                // result matches the check above, so the nested callback from setText leaves it
                // alone.
                String userInput =  s.toString().replaceAll("\\..*","").replaceAll("(^\\+)|[^0-9]", "$1").replaceAll("null","");
                StringBuilder b = new StringBuilder(userInput);
                edOdo.setText(b.toString());
                try {
                    // setText resets the cursor, so it is moved back to the end of the cleaned
                    // text and typing can continue.
                    Selection.setSelection(edOdo.getText(), b.toString().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The total amount is reformatted to numDecImporto decimals, with the flag always false.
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
     * The quantity is reformatted to numdecQuantita decimals, with the flag always false.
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
     * Each fix is stored as the current position, even after a station was chosen.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
			// Fixes keep updating the record's position only until the user picks a station. After
			// that the station's coordinates win.
			if (!sceltoStazione) {
				currentRif.setLatitudine(myLatitude);
				currentRif.setLongitudine(myLongitude);
			}
            System.out.println("Ricevuto "+myLatitude+","+myLongitude+" ->non mette nel rifornimento? "+ sceltoStazione);
 			// Weather and nearby-station lookups run only while tabId is null. Both weather
 			// branches need use_meteo. Source "2" calls richiediInfoMeteo, and source "1", which
 			// is also the default, calls prendiWeather.
 			if (tabId == null) {
	 			if (variePreferenze.getBoolean("use_meteo", false) &&
	                    variePreferenze.getString("weather_source", "1").equals("2")) {
	                richiediInfoMeteo();
	            }
	            if (variePreferenze.getBoolean("use_meteo", false) &&
	                    variePreferenze.getString("weather_source", "1").equals("1")) {
	                prendiWeather();
	            }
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
     * Dispatches on the type extra: stations found by a search, a photo or PDF refresh, or a
     * station chosen in the picker.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cosa = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (cosa.equals("TROVATE_STAZIONI_FOURSQUARE")) {
                ArrayList<Distributore> stazioni =  intent.getParcelableArrayListExtra("STAZIONI");
                if (stazioni.size() > 0) {
                    // Only the first entry of the list is used. A station the user already chose
                    // is never replaced. sceltoStazione stays false here, so a later search result
                    // can still overwrite this choice.
                    if (!sceltoStazione) {
                        Distributore laPiuVicina = stazioni.get(0);
                        myLatitude = laPiuVicina.getLatitudine();
                        myLongitude = laPiuVicina.getLongitudine();
                        // The general watcher is detached while the name is filled in. Otherwise
                        // this programmatic text would set modificato, block cancel on outside
                        // touch and run faiAfterTextChange as if the user had typed it.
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
                        // If the detail map does not exist yet, the map view is shown, created
                        // with no saved state and loaded asynchronously at the record's position.
                        // Otherwise the existing map is just moved.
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
            // A refresh request only reloads the record's photos and files, then stops; no other
            // type is checked after it.
            if (cosa.equals("RINFRESCA_PDF")) {
            	cercaFoto(currentRif);
            	return;
            }
            if (cosa.equals("SCELTO_STAZIONE")) {
                String tag = intent.getStringExtra("tag");
                // Only selections tagged for this dialog are applied. A result meant for another
                // picker is ignored.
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
                    // Once set, later location fixes and station searches no longer touch the
                    // saved coordinates or station.
                    sceltoStazione = true;
                    // Same map handling as for a found station: build the map the first time, move
                    // it afterwards.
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
                    // The adapter is removed while the text is replaced, so the autocomplete does
                    // not filter on the chosen name and open its suggestion list. It is restored
                    // right after.
                    edStazione.setAdapter(null);
					// Detached for the same reason as in the station-search branch: the chosen
					// name is not a user edit.
					edStazione.removeTextChangedListener(DialogRifornimento.this.textWatcher);
					edStazione.setText(currentRif.getMarca());
					edStazione.addTextChangedListener(DialogRifornimento.this.textWatcher);
					edStazione.setAdapter(adapterDist);
                }
            }
        }
    };
}
