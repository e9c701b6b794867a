/*
 * Shows a full-width dialog for entering, editing, duplicating or deleting one expense record (a
 * DbManutenzione) of a vehicle, and saves it through SqlManutenzione. onViewCreated loads or
 * creates the record and its vehicle, then riempiForm fills the fields and wires the handlers;
 * registralo checks the input, converts a foreign-currency amount to the home currency, writes the
 * record, sends local refresh broadcasts and reports back to the parent or target fragment through
 * DialogSpeseListener. Photos, PDFs, calculator results and picker choices come back through
 * onActivityResult or the local broadcast receiver, and each of these reloads the thumbnail strip
 * with cercaFoto. The nuovaManutenzione record, the modificato flag and the currency flags are
 * state shared by all handlers. Location updates run from onResume until onPause or onDestroyView,
 * and feed the place picker's starting point.
 */
package com.dorvano.myfuellog2.spese;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.dorvano.myfuellog2.util.CalculatorDialogFragment;
import com.dorvano.myfuellog2.util.ImagePicker;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.RipetizioneSpeseAsyncTask;
import com.dorvano.myfuellog2.util.TipoSpesaAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.IconicsDrawable;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maschera per inserire/editare le spese,
 * prende i dati dal DbManutenzione passato come tabid
 */

public class DialogSpese extends androidx.fragment.app.DialogFragment implements
        TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {


    /**
     * Tag passed to the place picker; the receiver only accepts a SCELTO_STAZIONE broadcast whose
     * "tag" extra equals this value, so choices made for other screens are ignored.
     */
    private static final String tagPicker = "DialogSpese";
    /**
     * Request code for MyImagePicker; onActivityResult handles it after the switch, apart from the
     * GALLERY, CAMERA and PDF cases.
     */
    private static final int PICK_IMAGE_ID = 234;
    private static final int METTI_REFRESH = 4;
    private static final int MESSO_PDF = 5;
    /**
     * Request code handed to TabAdapter.lanciaPlacePicker; the chosen station arrives later as a
     * SCELTO_STAZIONE broadcast, not through onActivityResult.
     */
    private static final int PLACE_PICKER_REQUEST = 2;
    private static final int UPDATE_STAZIONE = 3;
    /**
     * Request codes for the three sources offered by showPictureDialog; onActivityResult switches
     * on them to decode a gallery bitmap, store a camera thumbnail or copy a PDF.
     */
    private static final int GALLERY = 937;
    private static final int CAMERA = 938;
    private static final int PDF = 939;
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Public because CalculatorDialogFragment receives it both as an argument and as the target
     * request code; its result reaches onActivityResult with an "editTextId" extra.
     */
    public static final int CALCULATOR_FRAGMENT = 778;

    private AppCompatEditText edData;

    /**
     * File name to register the next picked image under; reset to null whenever a photo is viewed,
     * removed or the slider page changes, and onActivityResult then builds a fresh indexed name.
     */
    private String fotoDaRifare;

    private ImageView mappaEdit;
    private MapView mf;
    private TextView scrittaOra;
    private CheckBox checkRipeti;
    private CheckBox checkNuovi;
    AppCompatSpinner spinRipeti;

    private ImageView laFoto;
    private ImageView laFoto2;
    private TextInputLayout layoutEdTipoSpesa;
    private TextInputLayout layoutEdOdo;
    private TextInputLayout layoutEdImporto;
    private AutoCompleteTextView edTipoSpesa;
    private TipoSpesaAdapter adapterTipo;
    private AppCompatEditText edOdo;
    private AppCompatEditText edImporto;
    private AppCompatEditText edNote;
    private AppCompatEditText edOfficina;
    private AppCompatRadioButton radioOpex;
    private AppCompatRadioButton radioCapex;
    private ImageView iconaScegli;
    private RelativeLayout parteFoto;
    private IconicsButton tvCalculator;
    private IconicsButton tvCalculatorOdo;

    /**
     * Coordinates of the workshop or station saved with the record; loaded from an existing record
     * and replaced when a station is picked. Unlike myLatitude/myLongitude, they are never set
     * from the device location.
     */
    private double myLatitudine;
    private double myLongitudine;
    private String myIndirizzoStazione;
    private String myStazione;
    private String myPlaceId;
    /**
     * Icon file name identifying the selected expense type; "" means none chosen. registralo
     * re-derives it from the typed description before saving.
     */
    private String iconaScelta;

    /**
     * Vehicle the expense belongs to; its distance unit decides whether the odometer field holds
     * hours (unit 2) or whole distance units.
     */
    private DbMezzo dbMezzo;
    private MaterialDialog dialogFoto;

    /**
     * Expense types of the current vehicle; registralo matches the typed description against this
     * list, so it must be reloaded whenever the vehicle changes.
     */
    private ArrayList<DbTipoSpesa> iTipiSpesaTutti = new ArrayList<>();
    private ArrayList<String> tuttiServizi;

    private boolean uscitaStazione;
    /**
     * Set by any edit, type choice or date/time change; when true, the back key asks whether to
     * save or discard instead of closing straight away.
     */
    private boolean modificato;
    /**
     * Timestamp in milliseconds that will be saved as the expense date; the date and time pickers
     * each change only their own part of it.
     */
    private long dataModificata;
    private boolean mostraBottoniValute;
    private NumberFormat nfPrezzo;

    private TextView valu1;
    private TextView valu2;
    private TextView valu3;
    private TextView prezzoHome;

    private long dataDaValue = 0;
    private long dataAValue = 0;

    /**
     * True only for new records when the currency preferences are set; the usaValuta flags then
     * say which foreign currency the typed amount is in, with at most one of them set by the click
     * handlers.
     */
    private boolean utilizzaValute;
    private String valutaHome;
    private String simboloCurrency;
    /**
     * Rates keyed by ISO code, parsed from the "valuteRates" preference JSON; conversions divide
     * by the source rate and, for a non-EUR home currency, multiply by the home rate.
     */
    private HashMap<String, Double> exchangeRates;
    private String valuta1;
    private String valuta2;
    private String valuta3;
    private boolean usaValuta1;
    private boolean usaValuta2;
    private boolean usaValuta3;
    private String valutaUsata;

    /**
     * Parallel lists shown by listaValute: display names and ISO codes share an index, and index 0
     * is the cancel entry with an empty code.
     */
    private ArrayList<String> altreValute;
    private ArrayList<String> altreValuteIso;

    // Posizione corrente usata dal place picker
    private double myLatitude;
    private double myLongitude;

    private DateFormat dfBreve;

    private GoogleMap googleMapDetail;

    private SharedPreferences variePreferenze;

    /**
     * Ensures the swipe hint in the photo slider is shown only once per dialog instance.
     */
    private boolean vistoMano = false;
    private double newLatitudine;
    private double newLongitudine;

    /**
     * OAuth scope for the calendar credential built in onCreateView.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/calendar" };
    /**
     * Only built when both calendar preferences are on; AggiornaCalendarioTask receives it after a
     * new expense is saved.
     */
    GoogleAccountCredential mCredential;
    private int selectedPosition;
    private ViewPager viewPager;
    private TextView lblCount;
    private TextView lblTitle;
    private TextView lblDate;
    private MyViewPagerAdapter myViewPagerAdapter;
    /**
     * Image list of the record (or of the "temp" name before the record has an id); cercaFoto,
     * visualizzaFoto and onActivityResult all reassign it.
     */
    private ArrayList<Image> images;
    /**
     * Vehicle id used for expense-type queries and copied into the record on save; listaAuto
     * changes it when the user picks another vehicle.
     */
    private String udid;
    /**
     * Per-distance rate from the last reimbursement calculation; registralo stores it as the
     * quantity of a mileage_repayment expense.
     */
    private double rimborsoKm;
    private EditText edit1;
    private EditText edit2;
    private TextView misura1;
    private TextView misura2;
    private TextView risultato;
    private TextView misuraRis;
    /**
     * Record being edited; a null tab id means registralo inserts a new row and moves the
     * temporary photos to the new id.
     */
    private DbManutenzione nuovaManutenzione;
    private long dataDaFiltroValue = 0;
    private long dataAFiltroValue = 0;
    /**
     * Kept so onPause and onDestroyView can remove the listener registered in onResume.
     */
    private LocationManager mLocationManager;
    /**
     * Only bound when the dialog is opened with the widget tag, where tapping it lets the user
     * switch vehicle.
     */
    private TextView nomeVeicolo;

    /**
     * Ritorna il risultato al fragment padre o al target fragment,
     * chiudendo prima il dialog
     *
     * @param idNuovoOdo
     */
    public void sendBackResult(String idNuovoOdo,int dove) {

        // The parent fragment has priority; the target fragment is used only when the parent did
        // not take the result, so a listener is never called twice. The dialog is dismissed before
        // the callback runs. Call sites pass dove 1 after a save and 2 after a delete.
        boolean trovato = false;
        // Inserisce il risultato nel fragment padre o nel target fragment
        if (getParentFragment() != null && getParentFragment() instanceof DialogSpese.DialogSpeseListener) {
            DialogSpese.DialogSpeseListener listener = (DialogSpese.DialogSpeseListener) getParentFragment();
            // Defensive check: instanceof has already excluded null here.
            if (listener != null) {
                dismiss();
                trovato=true;
                listener.onFinishSpeseDialog(idNuovoOdo,dove);
            }
        }
        // instanceof is false for null, so a missing target fragment skips this branch without a
        // null test.
        if (!trovato && getTargetFragment() instanceof DialogSpese.DialogSpeseListener) {
            DialogSpese.DialogSpeseListener listener = (DialogSpese.DialogSpeseListener) getTargetFragment();
            if (listener != null) {
                dismiss();
                listener.onFinishSpeseDialog(idNuovoOdo,dove);
            }
        }

	}

    /**
     * Interface per ricevere il risultato da sendBackResult
     */
    public interface DialogSpeseListener {
        /**
         * idNuovaSpesa is the saved record's id when dove is 1, and the vehicle id when dove is 2
         * (delete).
         */
        void onFinishSpeseDialog(String idNuovaSpesa,int dove);
    }

    public DialogSpese() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Falls back to the activity held by DBAdapter until onAttach supplies the real host.
     */
    private Activity activity = DBAdapter.getInstance().getActivity();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaces the fallback with the hosting activity, which every later MaterialDialog and
        // file operation uses.
        if (context instanceof Activity) {
            activity = (Activity) context;
            System.out.println("AAArrrivato "+context);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops GPS and network updates whenever the dialog leaves the foreground; onResume
        // registers them again.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When opened from the widget host activity (tag "dialog_spese_widget"), that activity
        // only exists for this dialog, so it is finished as the dialog goes away.
        if (this.getTag().equals("dialog_spese_widget")) {
            activity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog subclass so the back key can be intercepted; a DialogFragment has no
        // back-press hook of its own.
        Dialog dialog = new Dialog(activity, getTheme()){
            @Override
            public void onBackPressed() {
                // With unsaved edits the back key opens a three-way prompt: save, abandon, or no
                // (which only closes the prompt).
                if (modificato) {
                    new MaterialDialog.Builder(DialogSpese.this.getContext())
                            .content(getResources().getString(R.string.abandon_the_changes))
                            .positiveText(R.string.save_changes)
                            .neutralText(R.string.abandon_changes)
                            .negativeText(android.R.string.no)
                            .onPositive((dialog1, which) -> {
                                        // Save closes both windows only if validation passes; on
                                        // failure the field errors stay visible for correction.
                                        // Inside the lambda, this is the anonymous Dialog.
                                        if (registralo()) {
                                            this.dismiss();
                                            DialogSpese.this.dismiss();
                                        }
                                    }
                            )
                            .onNeutral(
                                    (dialog12, which) -> this.dismiss()
                            )
                            .show();
                } else {
                    // Without edits the normal back behaviour closes the dialog.
                    super.onBackPressed();
                }
            }
        };
        return dialog;
    }

    /**
     * Validates the form, fills nuovaManutenzione and saves it, returning true only on success.
     * esiste acts as an error flag: any failed check sets it to 1, yet all checks still run so
     * every bad field shows its error at once. After a save the form is cleared for another entry
     * and the result is sent back.
     */
    private boolean registralo() {
        boolean nuova;
        // Captured before the save so the photo move and calendar entry happen only for a record
        // that did not exist yet.
        if (nuovaManutenzione.getTabId()==null) {
            nuova=true;
        } else {
            nuova=false;
        }

        int esiste=0;

        // First check: an empty iconaScelta flags the type field even when the typed text matches
        // a type below.
        if (iconaScelta!=null && !iconaScelta.equals("")) {
            esiste=0;
        } else {
            layoutEdTipoSpesa.setError(DBAdapter.getInstance().getContext().getString(R.string.choose_expense));
            esiste=1;
        }

        // Ricava l'icona dal testo inserito
        boolean trovatoTipo = false;
        // Resolves the type from the typed description: the first type whose localized description
        // equals the text exactly wins, so text typed by hand without picking from the list still
        // works if it matches.
        for (DbTipoSpesa tipo : iTipiSpesaTutti) {
            System.out.println("vedoi '"+DBAdapter.getInstance().getDescrizioneSpesa(tipo.getIcona())+"' '"+edTipoSpesa.getText().toString()+"'");
            if (DBAdapter.getInstance().getDescrizioneSpesa(tipo.getIcona()).equals(edTipoSpesa.getText().toString())) {
                iconaScelta = tipo.getIcona();
                trovatoTipo = true;
                break;
            }
        }
        // Text that matches no description of this vehicle is rejected even if an icon was chosen
        // earlier.
        if (!trovatoTipo) {
            layoutEdTipoSpesa.setError(DBAdapter.getInstance().getContext().getString(R.string.choose_expense));
            esiste=1;
        }

        // An empty odometer field is stored as 0 rather than treated as an error.
        if (edOdo.getText().toString().equals("")) {
            nuovaManutenzione.setOdo(0);
        } else {
            // Hour-based vehicles store minutes: 1.5 typed becomes Math.round(1.5*60) = 90, and
            // riempiForm shows 90 back as "1.5".
            if (dbMezzo.getUnitaDistanza()==2) {
                double valOdo;
                try {
                    valOdo = (double) Double.parseDouble(edOdo.getText().toString());
                    // Rounding before the int cast avoids losing a minute to floating error, e.g.
                    // 0.1*60 = 6.000000000000001 becomes 6.
                    nuovaManutenzione.setOdo((int) Math.round((valOdo*60)));
                } catch (NumberFormatException e) {
                    layoutEdOdo.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.odo)));
                    e.printStackTrace();
                    esiste=1;
                }
            } else {
                try {
                    nuovaManutenzione.setOdo(Integer.parseInt(edOdo.getText().toString()));
                } catch (NumberFormatException e) {
                    layoutEdOdo.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.odo)));
                    esiste=1;
                }
            }
        }

        // The amount must parse as a double; an empty field fails here and marks the amount with
        // an error.
        try {
            nuovaManutenzione.setPrezzo(Double.parseDouble(edImporto.getText().toString()));
        } catch (NumberFormatException e) {
            layoutEdImporto.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.importo)));
            esiste=1;
        }

        System.out.println("Utilizza valute "+utilizzaValute);
        // Quantity defaults to 1; only mileage_repayment overwrites it with the per-distance rate
        // further down.
        nuovaManutenzione.setQuantita(1);
        nuovaManutenzione.setNote(edNote.getText().toString());
        nuovaManutenzione.setRicambio(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
        // Capex selected saves tipoSpesa 1; anything else, including neither radio checked, saves
        // 0.
        if (radioCapex.isChecked()) {
            nuovaManutenzione.setTipoSpesa(1);
        } else {
            nuovaManutenzione.setTipoSpesa(0);
        }
        // Ricalcola in base alla valuta

        if (utilizzaValute) {
            // Conversion runs only when a foreign currency is active; a currency missing from
            // exchangeRates leaves valutaScelta at 1.0, so the amount is kept as typed.
            if (usaValuta1 || usaValuta2 || usaValuta3) {

                double valutaScelta = 1.0;
                Double vecchioPrezzo = nuovaManutenzione.getPrezzo();
                System.out.println("valuta 1=" + valuta1+" e "+usaValuta1);
                System.out.println("valuta 2=" + valuta2+" e "+usaValuta2);
                System.out.println("valuta 3=" + valuta3+" e "+usaValuta3);
                System.out.println("valuta H=" + valutaHome);

                String vuttaConversionePopup="";
                // The click handlers set at most one flag, but if several were set the last
                // matching check would win.
                if (usaValuta1) {
                    if (exchangeRates.containsKey(valuta1)) {
                        valutaScelta = exchangeRates.get(valuta1);
                        vuttaConversionePopup= valuta1;
                    }
                }
                if (usaValuta2) {
                    if (exchangeRates.containsKey(valuta2)) {
                        valutaScelta = exchangeRates.get(valuta2);
                        vuttaConversionePopup= valuta2;
                    }
                }
                if (usaValuta3) {
                    if (exchangeRates.containsKey(valuta3)) {
                        valutaScelta = exchangeRates.get(valuta3);
                        vuttaConversionePopup= valuta3;
                    }
                }

                // With EUR as home, one division is enough: 100 typed at a rate of 2.0 saves 50.
                if (valutaHome.equals("EUR")) {
                    nuovaManutenzione.setPrezzo(nuovaManutenzione.getPrezzo() / valutaScelta);
                } else {
                    // Otherwise the amount goes through EUR: 100 at rate 2.0 is 50 EUR, times a
                    // home rate of 1.5 gives 75, and valutaScelta becomes 2.0/1.5 = 1.3333 for the
                    // note. Without a home rate the amount stays as typed.
                    double importoEuro = nuovaManutenzione.getPrezzo() / valutaScelta;
                    if (exchangeRates.containsKey(valutaHome)) {
                        double nuovaValuta = exchangeRates.get(valutaHome);
                        nuovaManutenzione.setPrezzo(importoEuro * nuovaValuta);
                        valutaScelta = valutaScelta / nuovaValuta;
                    }
                }
                // Prepends the original amount and rate to the note, for example "USD 100.00
                // (1.3333 USD/GBP)", followed by any text the user typed on a new line.
                if (usaValuta1 || usaValuta2 || usaValuta3) {
                    if (nuovaManutenzione.getNote().equals("")) {
                        nuovaManutenzione.setNote(String.format(Locale.getDefault(), "%s %.2f (%.4f %s/%s)", vuttaConversionePopup, vecchioPrezzo, valutaScelta,vuttaConversionePopup,valutaHome));
                    } else {
                        nuovaManutenzione.setNote(String.format(Locale.getDefault(), "%s %.2f (%.4f %s/%s)\n%s", vuttaConversionePopup, vecchioPrezzo, valutaScelta,vuttaConversionePopup,valutaHome,nuovaManutenzione.getNote()));
                    }
                }

                System.out.println("valuta alla " + valutaScelta);
            }
        }


        // Everything below runs only if every check passed; a failed check leaves the record
        // unsaved and the dialog open.
        if (esiste==0) {

            nuovaManutenzione.setLatitudine(myLatitudine);
            nuovaManutenzione.setLongitudine(myLongitudine);
            nuovaManutenzione.setIndirizzo(myIndirizzoStazione);
            nuovaManutenzione.setPlaceId(myPlaceId);
            nuovaManutenzione.setIcona(iconaScelta);

            nuovaManutenzione.setDataManutenzione(dataModificata);
            nuovaManutenzione.setIntervento("");
            nuovaManutenzione.setToDo(0);
            nuovaManutenzione.setMezzoId(udid);
            nuovaManutenzione.setOfficina(edOfficina.getText().toString());

            // The saved repeat code is looked up in the repeats_value array at the spinner
            // position, so that array must line up with the combined list of time and distance
            // labels built in riempiForm. A bad entry is logged and the code stays 0.
            if (checkRipeti.isChecked()) {
                try {
                    String elementiPerArray;
                    if (isAdded()) {
                        // Uses the fragment's resources while attached, otherwise the application
                        // context from DBAdapter, since getResources would throw once detached.
                        elementiPerArray=getResources().getStringArray(R.array.repeats_value)[spinRipeti.getSelectedItemPosition()];
                    } else {
                        elementiPerArray=DBAdapter.getInstance().getContext().getResources().getStringArray(R.array.repeats_value)[spinRipeti.getSelectedItemPosition()];
                    }

                    nuovaManutenzione.setToDo(Integer.parseInt(elementiPerArray));
                    System.out.println("Messo questo "+Integer.parseInt(elementiPerArray));
                } catch (Resources.NotFoundException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // "NEW" is only offered for the two tyre types (see mettiNuovi); it is reset to ""
            // above on every other save.
            if (checkNuovi.isChecked()) {
                nuovaManutenzione.setIntervento("NEW");
            }


            System.out.println("aaabbbaaa incona scelta "+nuovaManutenzione.getIcona()+" "+rimborsoKm);
            // For a mileage reimbursement the quantity holds the rate per distance unit, which
            // calcolaRimborso later uses to rebuild the distance from the total.
            if (nuovaManutenzione.getIcona().equals("mileage_repayment.png")) {
                nuovaManutenzione.setQuantita(rimborsoKm);
            }

            // The returned id is needed to rename the temporary photos and is passed back to the
            // caller.
            SqlManutenzione sRif = new SqlManutenzione(true);
            String idNuovaManutenzione=sRif.registraManutenzione(nuovaManutenzione, false);



            System.out.println("aab da inserire "+nuova+" "+images.size());

            // Photos of a new record were saved under the "temp" name; now that an id exists they
            // are moved to it.
            if (nuova) {
                TabAdapter.sistemaFotoTemp(images, idNuovaManutenzione);
            }


            // Two local broadcasts on the shared LOCALE action, one for the expense lists and one
            // for the reminders, which a saved or repeating expense can change.
            Intent intent = new Intent();
            intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_SPESE");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

            // Aggiorna i promemoria
            Intent intentPromemoria = new Intent();
            intentPromemoria.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intentPromemoria.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intentPromemoria);

            // The calendar entry is added only for new records and only while attached, because
            // the task needs the activity.
            if (nuova && isAdded()) {
                if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarSpe", true)) {
                    if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarRif", true) ) {
                        new AggiornaCalendarioTask(mCredential, nuovaManutenzione, dbMezzo, getActivity()).execute();
                    }
                }
            }

            if (nuovaManutenzione.getToDo()!=1 && nuovaManutenzione.getToDo()!=10) {
                if (getActivity()!=null) {
                    new RipetizioneSpeseAsyncTask(getActivity(), true).execute();
                } else {
                    sRif.ripetiSpese(true);
                }
            }
            // Clears the form for the "add more" flow: with the tab id reset, the next registralo
            // inserts a new record instead of updating this one.
            iconaScelta=null;
            nuovaManutenzione.setTabId(null);
            edImporto.setText("");
            edTipoSpesa.setText("");
            iconaScegli.setImageResource(R.drawable.choose_expense);
            edTipoSpesa.requestFocus();

            // Reports success with dove 1; sendBackResult also dismisses the dialog when a
            // listener is found.
            sendBackResult(idNuovaManutenzione,1);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Arguments survive recreation through the Bundle: azione is the record id to edit (null for a
     * new one), udid the vehicle id, and duplica asks to save a copy as a new record.
     */
    public static DialogSpese newInstance(String azione, String udid, boolean duplica) {
        DialogSpese frag = new DialogSpese();
        Bundle args = new Bundle();
        args.putString("tabId", azione);
        args.putString("mezzoId", udid);
        args.putBoolean("duplica", duplica);
        frag.setArguments(args);
        return frag;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Preferences are read here because the credential is needed before the form is built.
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());

        // A calendar credential is only prepared when both calendar preferences are on;
        // mCredential stays null otherwise.
        if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarRif", true) ) {
            // Initialize credentials
            mCredential = GoogleAccountCredential.usingOAuth2(
                    getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            String accountName = variePreferenze.getString("accountName", null);
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
            }
        }

        // Logs one view event each time the dialog's view is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "utilizzo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "dialogSpese");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);


        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.alert_edit_spesa_full, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Formatters must exist before riempiForm, which formats the date with dfBreve.
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        nfPrezzo=NumberFormat.getNumberInstance();
        nfPrezzo.setMaximumFractionDigits( 4 );

        dfBreve = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Registered on every view creation and unregistered in onDestroyView, so the receiver
        // only acts while the form views exist.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

        String tabId = getArguments().getString("tabId", null);
        String udid = getArguments().getString("mezzoId", null);
        boolean duplica = getArguments().getBoolean("duplica", false);

        SqlManutenzione mSpesa = new SqlManutenzione();

        // An id loads the stored record; otherwise a new record gets the vehicle id and the
        // current time, with a null tab id marking it as new.
        if (tabId!=null) {
            nuovaManutenzione= mSpesa.getManutenzione(tabId);
        } else {
            nuovaManutenzione=new DbManutenzione();
            nuovaManutenzione.setMezzoId(udid);
            nuovaManutenzione.setDataManutenzione(System.currentTimeMillis());
        }
        System.out.println("Eccoci qui "+nuovaManutenzione.getTabId()+" con "+nuovaManutenzione.getDataManutenzione()+" e mezzo "+nuovaManutenzione.getMezzoId());

        System.out.println("Eccoci qui 2 "+nuovaManutenzione.getTabId()+" con "+nuovaManutenzione.getDataManutenzione()+" e mezzo "+nuovaManutenzione.getMezzoId());
        // The vehicle comes from the record, not the argument, so an edited expense always shows
        // its own vehicle.
        dbMezzo=new SqlMezzo().getMezzo(nuovaManutenzione.getMezzoId());
        this.udid=nuovaManutenzione.getMezzoId();

        riempiForm(view,duplica);

        // Opens the keyboard; the call is guarded because getDialog or its window may be null.
        try {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lista dei veicoli da cui sceglierne uno
     */
    private void listaAuto(int dacosa) {
        // Lists every vehicle by name in a MaterialDialog; the chosen entry replaces udid and
        // dbMezzo.
        ArrayList<DbMezzo> allMezzi = new SqlMezzo().getAllMezzi(true, true);

        String[] contenuto = new String[allMezzi.size()];

        for (int i=0;i<allMezzi.size();i++ ) {
            contenuto[i]=allMezzi.get(i).getNome();
        }

        new MaterialDialog.Builder(activity)
                .items(contenuto)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        System.out.println("Questo scelto "+text+" posizione "+which);

                        nomeVeicolo.setText(allMezzi.get(which).getNome());

                        udid=allMezzi.get(which).getTabId();

                        dbMezzo=allMezzi.get(which);

                        // Mode 1 also moves the record to the new vehicle, resets the date to now,
                        // reloads that vehicle's expense types into the autocomplete adapter and
                        // clears the chosen type, because types belong to a vehicle.
                        if (dacosa==1) {

                            nuovaManutenzione.setDataManutenzione(System.currentTimeMillis());
                            nuovaManutenzione.setMezzoId(udid);

                            SqlTipoSpesa mLista = new SqlTipoSpesa();
                            ArrayList<DbTipoSpesa> tipiSpesa = mLista.getAllTipoSpesa(udid, true, 2, true);
                            iTipiSpesaTutti.clear();
                            iTipiSpesaTutti.addAll(tipiSpesa);
                            adapterTipo.notifyDataSetChanged();

                            // An empty choice forces the user to pick a type of the new vehicle
                            // before registralo accepts the form.
                            iconaScelta="";

                            mLista.prendiDescrizioniTipiSpesa(udid);

                        }
                    }
                })
                .show();

    }

    private void riempiForm(View view,boolean duplica) {


        // A record counts as new when its id is null or empty; this is decided before the
        // duplicate reset below, so a copy still gets its fields filled from the source record.
        boolean nuova = (nuovaManutenzione.getTabId() == null ||  nuovaManutenzione.getTabId().equals(""));

        // The vehicle row appears only in widget mode, where no vehicle has been chosen by the
        // calling screen.
        if (getTag().equals("dialog_spese_widget")) {
            view.findViewById(R.id.riga_veicolo).setVisibility(View.VISIBLE);
            nomeVeicolo = (TextView) view.findViewById(R.id.nome_veicolo);
            nomeVeicolo.setText(dbMezzo.getNome());
            nomeVeicolo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listaAuto(1);
                }
            });
        }

        // A duplicate keeps type, amount, notes and place but gets a new date, no odometer, no
        // repeat and no id, so registralo inserts a new row.
        if (duplica) {
            nuovaManutenzione.setDataManutenzione(System.currentTimeMillis());
            nuovaManutenzione.setOdo(0);
            nuovaManutenzione.setToDo(0);
            nuovaManutenzione.setTabId(null);
        }

        // Resets the form state; the currency flags start off and are enabled below only when the
        // currency row applies.
        dataModificata=nuovaManutenzione.getDataManutenzione();
        uscitaStazione=false;
        modificato = false;

        utilizzaValute=false;
        usaValuta1=false;
        usaValuta2=false;
        usaValuta3=false;

        // Descriptions are loaded before the types so DBAdapter.getDescrizioneSpesa returns this
        // vehicle's labels when the form is filled.
        SqlTipoSpesa mLista = new SqlTipoSpesa();
        mLista.prendiDescrizioniTipiSpesa(udid);
        ArrayList<DbTipoSpesa> tipiSpesa = mLista.getAllTipoSpesa(udid, true, 2, true);
        iTipiSpesaTutti.clear();
        iTipiSpesaTutti.addAll(tipiSpesa);
        System.out.println("Ecco i tipoi spesa "+tipiSpesa.size()+" "+udid);

        LinearLayout layoutButtons = view.findViewById(R.id.linea_bottoni2);
        prezzoHome = view.findViewById(R.id.prezzo_home);

        // The currency row is only for new records, with useCurrency "y" and a non-empty home
        // currency; edited records keep their stored amount.
        if (layoutButtons!=null && nuova && variePreferenze.getString("useCurrency", "").equals("y") && !variePreferenze.getString("homeCurrency", "").equals("")) {
            layoutButtons.setVisibility(View.VISIBLE);
            // lista valute disponibili
            // leggo i rates e li tengo in memoria
            mostraBottoniValute=true;
            layoutButtons.setVisibility(View.VISIBLE);

            utilizzaValute=true;

            // A missing or malformed "valuteRates" preference leaves the map empty or partly
            // filled, and conversions then fall back to a rate of 1.0.
            exchangeRates = new HashMap<String, Double>();

            // Expected format: a JSON array of objects with "Iso" and "Rate" fields.
            String valori = variePreferenze.getString("valuteRates", "");
            try {
                JSONArray jArray = new JSONArray(valori);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject valuta = jArray.getJSONObject(i);
                    String cod = valuta.getString("Iso");
                    Double valore = valuta.getDouble("Rate");
                    exchangeRates.put(cod, valore);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The two favourite currencies come from preferences; an empty value hides its button.
            valutaHome=variePreferenze.getString("homeCurrency", "");
            valuta1=variePreferenze.getString("currency_1", "");
            valuta2=variePreferenze.getString("currency_2", "");

            valu1 = view.findViewById(R.id.valuta1);
            valu2 = view.findViewById(R.id.valuta2);
            valu3 = view.findViewById(R.id.valuta3);

            // Theme 1 uses the grey style for inactive buttons, other themes the light grey style;
            // the same pair recurs in every currency handler.
            if (MyApplication.getInstance().getNumeroTema()==1) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
            } else {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }

            // The first favourite toggles: tapping it while active returns to the home currency,
            // otherwise it becomes the only active currency.
            if (!valuta1.equals("")) {
                valu1.setText(valuta1);
                valu1.setVisibility(View.VISIBLE);

                valu1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deselecting clears all three flags and restores the home currency
                        // symbol.
                        if (usaValuta1) {
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;

                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();

                            if (MyApplication.getInstance().getNumeroTema() == 1) {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                            } else {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                            }
                            // Resets the third button's label to "+", since choosing a favourite
                            // replaces any third currency shown there.
                            valu3.setText("+");

                            // Refreshes the converted amount shown beside the price.
                            calcolaPrezzoHome();
                        } else {
                            // Selecting makes this the only active currency and highlights its
                            // button.
                            usaValuta1 = true;
                            usaValuta2 = false;
                            usaValuta3 = false;

                            simboloCurrency = valuta1;

                            if (MyApplication.getInstance().getNumeroTema() == 1) {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_white));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_700));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                            } else {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_dark));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_800));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                            }

                            valu3.setText("+");

                            calcolaPrezzoHome();
                        }
                    }
                });
            } else {
                valu1.setVisibility(View.GONE);
            }

            // The second favourite behaves like the first, with its own flag and highlight.
            if (!valuta2.equals("")) {
                valu2.setText(valuta2);
                valu2.setVisibility(View.VISIBLE);

                valu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (usaValuta2) {
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;

                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();

                            if (MyApplication.getInstance().getNumeroTema() == 1) {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                            } else {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                            }
                            valu3.setText("+");

                            calcolaPrezzoHome();
                        } else {
                            usaValuta1 = false;
                            usaValuta2 = true;
                            usaValuta3 = false;

                            simboloCurrency = valuta2;

                            if (MyApplication.getInstance().getNumeroTema() == 1) {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_white));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_700));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                            } else {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_dark));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_800));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                            }

                            valu3.setText("+");

                            calcolaPrezzoHome();
                        }
                    }
                });
            } else {
                valu2.setVisibility(View.GONE);
            }

            // The "+" button for other currencies is shown only when both favourites are set.
            if (!valuta1.equals("") && !valuta2.equals("")) {
                valu3.setVisibility(View.VISIBLE);
                valu3.setText("+");

                valu3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        listaValute();
                    }
                });

            } else {
                valu3.setVisibility(View.GONE);
            }
        }

        TextView nomeIntervento = (TextView) view.findViewById(R.id.nome_intervento);
        iconaScegli = (ImageView) view.findViewById(R.id.icona_scegli);
        edTipoSpesa = (AutoCompleteTextView) view.findViewById(R.id.edTipoSpesa);
        layoutEdTipoSpesa = (TextInputLayout) view.findViewById(R.id.layout_edTipoSpesa);
        edData = (AppCompatEditText) view.findViewById(R.id.edData);
        edOdo = (AppCompatEditText) view.findViewById(R.id.edOdo);
        layoutEdOdo = (TextInputLayout) view.findViewById(R.id.layout_edOdo);
        edImporto = (AppCompatEditText) view.findViewById(R.id.edImporto);
        layoutEdImporto = (TextInputLayout) view.findViewById(R.id.layout_edImporto);
        edNote = (AppCompatEditText) view.findViewById(R.id.edNote);
        radioOpex = (AppCompatRadioButton) view.findViewById(R.id.radio_opex);
        radioCapex = (AppCompatRadioButton) view.findViewById(R.id.radio_capex);
        edOfficina = (AppCompatEditText) view.findViewById(R.id.edOfficina);

        IconicsButton selezStazione = (IconicsButton) view.findViewById(R.id.bottone_search);

        tvCalculator = (IconicsButton) view.findViewById(R.id.calculator);
        tvCalculatorOdo = (IconicsButton) view.findViewById(R.id.calculator_odo);
        tvCalculator.setVisibility(View.VISIBLE);


        // Opens the calculator for the amount, starting from the current value, or 0 when the
        // field does not parse. The result comes back through onActivityResult under
        // CALCULATOR_FRAGMENT with this field's id.
        tvCalculator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                double partenza = 0.0;
                try {
                    partenza = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Passing the field id lets onActivityResult tell which field the returned result
                // belongs to.
                CalculatorDialogFragment calculatorFragment = CalculatorDialogFragment.newInstance(udid, DialogSpese.this, edImporto.getId(), partenza, CalculatorDialogFragment.TIPO_DIVISA, CALCULATOR_FRAGMENT);
                calculatorFragment.setTargetFragment(DialogSpese.this,CALCULATOR_FRAGMENT);
                try {
                    if (getFragmentManager()!=null) {
                        calculatorFragment.show(getFragmentManager(), "dialogCalc");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tvCalculatorOdo.setVisibility(View.VISIBLE);

        tvCalculatorOdo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The odometer calculator starts from an integer parse, so a decimal hour value
                // such as "1.5" starts it at 0.
                int partenza = 0;
                try {
                    partenza = Integer.parseInt(edOdo.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }


                CalculatorDialogFragment calculatorFragment = CalculatorDialogFragment.newInstance(udid, DialogSpese.this, edOdo.getId(), partenza, CalculatorDialogFragment.TIPO_CONTAKM, CALCULATOR_FRAGMENT);
                calculatorFragment.setTargetFragment(DialogSpese.this,CALCULATOR_FRAGMENT);
                try {
                    if (getFragmentManager()!=null) {
                        calculatorFragment.show(getFragmentManager(), "dialogCalc");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        IconicsButton photoImporto = (IconicsButton)view.findViewById(R.id.button_image);

        // The attachment button goes through pdfDocumento, which picks the image source from a
        // preference.
        photoImporto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);

                pdfDocumento();

            }
        });

        // The place picker centres on the record's saved coordinates, or on the last device
        // position from the location listener when both saved values are 0.0.
        selezStazione.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0.0/0.0 is the marker for a record without a location.
                if (nuovaManutenzione.getLatitudine()==0.0 && nuovaManutenzione.getLongitudine()==0.0) {
                    TabAdapter.lanciaPlacePicker(1000, myLatitude, myLongitude, DialogSpese.this, tagPicker, PLACE_PICKER_REQUEST);
                } else {
                    TabAdapter.lanciaPlacePicker(1000, nuovaManutenzione.getLatitudine(), nuovaManutenzione.getLongitudine(), DialogSpese.this, tagPicker, PLACE_PICKER_REQUEST);
                }
            }
        });

        // The spinner is bound here but filled further down, once its labels are built.
        spinRipeti = (AppCompatSpinner) view.findViewById(R.id.spinner_repeat);

        ImageView bottoneDelete = (ImageView) view.findViewById(R.id.bottone_delete);
        ImageView bottoneAccept = (ImageView) view.findViewById(R.id.bottone_accept);
        ImageView bottoneMappa = (ImageView) view.findViewById(R.id.bottone_mappa);
        ImageView bottoneTime = (ImageView) view.findViewById(R.id.bottone_time);

        ImageView addMore = (ImageView) view.findViewById(R.id.add_more);

        TextView txRemove=(TextView) view.findViewById(R.id.tx_remove);

        TextView txMap =(TextView) view.findViewById(R.id.tx_map);

        scrittaOra = (TextView) view.findViewById(R.id.tx_time);

        laFoto = (ImageView) view.findViewById(R.id.la_foto);
        laFoto2 = (ImageView) view.findViewById(R.id.la_foto2);

        parteFoto = (RelativeLayout) view.findViewById(R.id.parte_foto);

        String cosaDescrizione;
        // For an existing record, the type text, icon and header come from its icon name.
        if (nuova==false) {

            // Riempie il nome sulla intestazione
            IconaSpesa icona = DBAdapter.getInstance().getIconaSpesa(nuovaManutenzione.getIcona());
            edTipoSpesa.setText(DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona()));
            edImporto.requestFocus();
            // Icons come from one of three sources, tried in order: a stored bitmap, a font icon
            // with its colour, or a drawable resource.
            if (icona.getBitmap() != null) {
                iconaScegli.setImageBitmap(icona.getBitmap());
            } else if (icona.getIcon() != null) {
                iconaScegli.setImageDrawable(new IconicsDrawable(activity).icon(icona.getIcon()).color(icona.getColor()).sizeDp(48));
            } else {
                iconaScegli.setImageResource(icona.getResId());
            }
            cosaDescrizione = DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona());
            iconaScelta = nuovaManutenzione.getIcona();
        } else {
            iconaScegli.setImageResource(R.drawable.choose_expense);
            cosaDescrizione = getResources().getString(R.string.expense);

            iconaScelta="";
        }
        nomeIntervento.setText(cosaDescrizione);


        edTipoSpesa.setSelectAllOnFocus(false);

        // The autocomplete adapter and iTipiSpesaTutti are separate lists filled from the same
        // query.
        adapterTipo = new TipoSpesaAdapter(activity, tipiSpesa);
        edTipoSpesa.setAdapter(adapterTipo);
        // Threshold 0 lets suggestions show as soon as the field is focused.
        edTipoSpesa.setThreshold(0);
        // Picking a suggestion sets the type, shows its icon, updates the tyre checkbox and, for a
        // mileage reimbursement, makes a tap on the amount open the reimbursement calculator.
        edTipoSpesa.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Marking the form changed also stops outside touches from closing the dialog and
                // losing the edit.
                modificato = true;
                getDialog().setCanceledOnTouchOutside(false);

                DbTipoSpesa manutenzione = (DbTipoSpesa) adapterView.getItemAtPosition(position);

                iconaScelta=manutenzione.getIcona();

                IconaSpesa icona = DBAdapter.getInstance().getIconaSpesa(manutenzione.getIcona());

                mettiNuovi(iconaScelta);

                if (icona.getBitmap()!=null) {
                    iconaScegli.setImageDrawable(new BitmapDrawable(getResources(), icona.getBitmap()));
                } else if (icona.getIcon()!=null) {
                    iconaScegli.setImageDrawable(new IconicsDrawable(activity).icon(icona.getIcon()).color(icona.getColor()).sizeDp(48));
                } else {
                    iconaScegli.setImageResource(icona.getResId());
                }

                edImporto.requestFocus();

                // The amount's click listener is set or cleared on every pick, so switching away
                // from a mileage reimbursement removes the calculator.
                if (iconaScelta.equals("mileage_repayment.png")) {
                    edImporto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            calcolaRimborso(view);
                        }
                    });
                } else {
                    edImporto.setOnClickListener(null);
                }
            }
        });

        // Tapping the icon opens the grid of expense types as an alternative to typing.
        iconaScegli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);

                inserisciSpesa();
            }
        });

        // Shows the short localized date; the time is shown separately in scrittaOra.
        edData.setText(dfBreve.format(nuovaManutenzione.getDataManutenzione()));
        edData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);

                prendiData(v);
            }
        });

        // Se le ore mettici il titolo corretto
        if (dbMezzo.getUnitaDistanza() == 2) {
            layoutEdOdo.setHint(getContext().getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (nuova==false && nuovaManutenzione.getOdo()>0) {
                // Stored minutes shown as hours with one decimal in US format: 90 becomes "1.5".
                // Zero or negative values leave the field empty.
                edOdo.setText(String.format(Locale.US,"%.1f",(nuovaManutenzione.getOdo()/60.0)));
            }

        } else {
            if (nuova==false && nuovaManutenzione.getOdo()>0) {
                edOdo.setText(""+nuovaManutenzione.getOdo());
            }
        }
        // Only the generic watcher is attached here; it marks the form changed without
        // recalculating currency.
        edOdo.setSelectAllOnFocus(true);
        edOdo.addTextChangedListener(textWatcher);

        if (nuova==false) {
            // These two types show the absolute value of the stored amount, so the field holds a
            // positive number for them.
            if (nuovaManutenzione.getIcona().equals("addmoney.png") || nuovaManutenzione.getIcona().equals("mileage_repayment.png")) {
                edImporto.setText(String.format(Locale.US, "%.2f", Math.abs(nuovaManutenzione.getPrezzo())));
            } else  {
                edImporto.setText(String.format(Locale.US,"%.2f",nuovaManutenzione.getPrezzo()));
            }
            edTipoSpesa.requestFocus();
        }
        edImporto.setSelectAllOnFocus(true);
        edImporto.addTextChangedListener(textWatcherImporto);

        // Notes and the capex/opex choice are only filled for existing records; new ones leave
        // both radios unchecked.
        if (nuova==false) {
            edNote.setText(nuovaManutenzione.getNote());
            if (nuovaManutenzione.getTipoSpesa() == 1) {
                radioCapex.setChecked(true);
            } else {
                radioOpex.setChecked(true);
            }
        }
        edNote.setSelectAllOnFocus(false);
        edNote.addTextChangedListener(textWatcher);

        // Existing records keep their workshop name, address and coordinates, with a null address
        // stored as "".
        if (nuova==false) {
            edOfficina.setText(nuovaManutenzione.getOfficina());
            if (nuovaManutenzione.getIndirizzo()==null) {
                myIndirizzoStazione = "";
            } else {
                myIndirizzoStazione = nuovaManutenzione.getIndirizzo();
            }
            myLatitudine = nuovaManutenzione.getLatitudine();
            myLongitudine = nuovaManutenzione.getLongitudine();
        } else {
            // Only set for new records; not read elsewhere in this class.
            uscitaStazione = true;
        }
        edOfficina.addTextChangedListener(textWatcher);

        String[] contenuto;
        // ripetizioni a tempo seguite da quelle a distanza
        contenuto = new String[getActivity().getResources().getStringArray(R.array.repeats).length+9];
        String[] nomi = getActivity().getResources().getStringArray(R.array.repeats);
        int k=0;
        for (String str : nomi) {
            contenuto[k]=str;
            k++;
        }

        // Appends nine distance-based repeat labels after the time-based ones, each followed by
        // the vehicle's distance unit text.
        contenuto[k]=1000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+1]=2000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+2]=3000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+3]=4000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+4]=5000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+5]=8000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+6]=10000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+7]=15000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);
        contenuto[k+8]=20000+" "+ TabAdapter.getInstance().getStrChilometri(dbMezzo);

        // Labels shown here must match the index mapping below and the repeats_value array that
        // registralo reads.
        spinRipeti.setAdapter(new MyArrayAdapter(getActivity(), "", contenuto, R.layout.custom_spinner_small));

        // Shows the time part of the record's date in the short time format.
        scrittaOra.setText(DateUtils.formatDateTime(getContext(), nuovaManutenzione.getDataManutenzione(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));


        // New records hide delete and show "add more"; existing ones show delete and hide "add
        // more", since adding another only makes sense while inserting.
        if (nuova) {
            bottoneDelete.setVisibility(View.GONE);
            txRemove.setVisibility(View.GONE);
            txMap.setVisibility(View.GONE);
        } else {
            bottoneDelete.setVisibility(View.VISIBLE);
            txRemove.setVisibility(View.VISIBLE);
            txMap.setVisibility(View.VISIBLE);
            addMore.setVisibility(View.GONE);
        }

        // Confirm saves and closes; on a validation error registralo returns false and the dialog
        // stays open.
        bottoneAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);

                if (registralo()) {
                    dismiss();
                    DialogSpese.this.dismiss();
                }
            }
        });

        // Add more saves without dismissing here, and registralo has already cleared the type and
        // amount for the next entry.
        addMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                registralo();
            }
        });

        // Delete asks for confirmation, showing the localized type name in the title.
        bottoneDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);

                String localNome = DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona());

                new MaterialDialog.Builder(activity)
                        .title(String.format(Locale.getDefault(), "%s %s", activity.getResources().getString(R.string.remove), localNome))
                        .positiveText(R.string.remove)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The repeat code is passed along with the id so the delete can
                                // take the record's repeat setting into account.
                                SqlManutenzione m = new SqlManutenzione(true);
                                m.deleteManutenzione(nuovaManutenzione.getTabId(), nuovaManutenzione.getToDo());

                                //Aggiorna i dati nella lista
                                Intent intent = new Intent();
                                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_SPESE");
                                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

                                System.out.println("aabaab cancella foto: " + nuovaManutenzione.getTabId());
                                // Photos are stored under names starting with the record id, so
                                // deleting by that prefix removes all of them.
                                TabAdapter.getInstance().cancellaFotoAllPrefisso(nuovaManutenzione.getTabId());

                                // Reports dove 2 with the vehicle id, since the deleted record's
                                // id no longer exists.
                                sendBackResult(nuovaManutenzione.getMezzoId(),2);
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
        });


        // The map button and its label are always hidden in this form.
        bottoneMappa.setVisibility(View.GONE);
        txMap.setVisibility(View.GONE);

        bottoneTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);

                prendiTempo(v);
            }
        });


        // Loads existing photos before the rest of the setup; for a new record it also shows
        // photos already saved under "temp".
        cercaFoto(nuovaManutenzione);
        checkRipeti = (CheckBox) view.findViewById(R.id.check_ripeti);
        // Codes above 1 other than 10 mean a repeating expense; each code maps to a fixed spinner
        // index, time codes 8 down to 2 to indices 0 to 6 and 11 to 13 to 7 to 9, distance codes
        // 1000 to 20000 to indices 10 to 18.
        if (nuovaManutenzione.getToDo() > 1 && nuovaManutenzione.getToDo()!=10) {
            checkRipeti.setChecked(true);
            if (nuovaManutenzione.getToDo() == 8) {
                spinRipeti.setSelection(0);
            } else if (nuovaManutenzione.getToDo() == 7) {
                spinRipeti.setSelection(1);
            } else if (nuovaManutenzione.getToDo() == 6) {
                spinRipeti.setSelection(2);
            } else if (nuovaManutenzione.getToDo() == 5) {
                spinRipeti.setSelection(3);
            } else if (nuovaManutenzione.getToDo() == 4) {
                spinRipeti.setSelection(4);
            } else if (nuovaManutenzione.getToDo() == 3) {
                spinRipeti.setSelection(5);
            } else if (nuovaManutenzione.getToDo() == 2) {
                spinRipeti.setSelection(6);
            } else if (nuovaManutenzione.getToDo() == 11) {
                spinRipeti.setSelection(7);
            } else if (nuovaManutenzione.getToDo() == 12) {
                spinRipeti.setSelection(8);
            } else if (nuovaManutenzione.getToDo() == 13) {
                spinRipeti.setSelection(9);
            } else if (nuovaManutenzione.getToDo() == 1000) {
                spinRipeti.setSelection(10);
            } else if (nuovaManutenzione.getToDo() == 2000) {
                spinRipeti.setSelection(11);
            } else if (nuovaManutenzione.getToDo() == 3000) {
                spinRipeti.setSelection(12);
            } else if (nuovaManutenzione.getToDo() == 4000) {
                spinRipeti.setSelection(13);
            } else if (nuovaManutenzione.getToDo() == 5000) {
                spinRipeti.setSelection(14);
            } else if (nuovaManutenzione.getToDo() == 8000) {
                spinRipeti.setSelection(15);
            } else if (nuovaManutenzione.getToDo() == 10000) {
                spinRipeti.setSelection(16);
            } else if (nuovaManutenzione.getToDo() == 15000) {
                spinRipeti.setSelection(17);
            } else if (nuovaManutenzione.getToDo() == 20000) {
                spinRipeti.setSelection(18);
            }
        }

        // Choosing any entry but the first checks the repeat box; choosing the first never
        // unchecks it.
        spinRipeti.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i>0) {
                    checkRipeti.setChecked(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        checkNuovi = (CheckBox) view.findViewById(R.id.check_nuovi);

        // Sets the tyre checkbox for the record's own type once the checkbox view is bound.
        mettiNuovi(nuovaManutenzione.getIcona());


        // Also opens the reimbursement calculator from the amount field when an existing mileage
        // reimbursement is opened.
        if (iconaScelta.equals("mileage_repayment.png")) {
            edImporto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calcolaRimborso(view);
                }
            });
        }
    }

    /**
     * The "new tyres" checkbox exists only for the winter and summer tyre types; it is pre-checked
     * when the record's intervention is "NEW", and hidden and unchecked for any other type or for
     * null.
     */
    private void mettiNuovi(String scelta) {

        if (scelta!=null) {
            if (scelta.equals("invernali.png") || scelta.equals("estivi.png")) {
                checkNuovi.setVisibility(View.VISIBLE);
                if (nuovaManutenzione.getIntervento() != null && nuovaManutenzione.getIntervento().equals("NEW")) {
                    checkNuovi.setChecked(true);
                }
            } else {
                checkNuovi.setVisibility(View.GONE);
                checkNuovi.setChecked(false);
            }
        } else {
            checkNuovi.setVisibility(View.GONE);
            checkNuovi.setChecked(false);
        }
    }


    /**
     * Opens a full-screen slider over the record's photos starting at index i, falling back to 0
     * when there are fewer images. autoDismiss is off so the remove button can delete a photo and
     * keep the slider open.
     */
    private void visualizzaFoto(int i) {

        fotoDaRifare=null;

        System.out.println("Okokokokoko visualizza foto");

        // The dialog is built before show so its custom view can be bound right after.
        dialogFoto=new MaterialDialog.Builder(activity)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500)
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
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                        try {
                            // The shown image's name without extension is the key the photo store
                            // deletes by.
                            String invioAltriBroadcast = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                            System.out.println("aabaab1 cancella foto: " + invioAltriBroadcast);
                            TabAdapter.getInstance().cancellaFoto(invioAltriBroadcast);

                            fotoDaRifare=null;
                            ArrayList<Image> nuoveImmagini;
                            // After deleting, the list is reloaded from storage under the record
                            // id, or "temp" for an unsaved record.
                            if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null) {
                                nuoveImmagini = TabAdapter.fetchImages(nuovaManutenzione.getTabId(), getContext());
                            } else {
                                nuoveImmagini = TabAdapter.fetchImages("temp", getContext());
                            }

                            // The list is changed in place because the pager adapter holds this
                            // same object.
                            images.clear();
                            images.addAll(nuoveImmagini);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // cercaFoto assigns a new list to images; keeping and restoring the
                        // reference keeps images pointing at the adapter's list.
                        ArrayList<Image> immaginiSlider = images;
                        cercaFoto(nuovaManutenzione);
                        images = immaginiSlider;


                        // The slider closes once the last photo is removed.
                        if (images.size() > 0) {
                            myViewPagerAdapter.notifyDataSetChanged();
                        } else {
                            dialogFoto.dismiss();
                        }
                    }
                })
                .build();

        View view = dialogFoto.getCustomView();

        dialogFoto.show();

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        lblCount = (TextView) view.findViewById(R.id.lbl_count);
        lblTitle = (TextView) view.findViewById(R.id.title);
        lblDate = (TextView) view.findViewById(R.id.date);
        ImageView mano = (ImageView) view.findViewById(R.id.mano);

        LinearLayout barraScuraPera = (LinearLayout) view.findViewById(R.id.barra_scura);
        barraScuraPera.setVisibility(View.GONE);

        // Reloads the list for the slider instead of reusing the field, so the slider matches
        // storage.
        images = new ArrayList<>(4);
        if (nuovaManutenzione!=null && nuovaManutenzione.getTabId()!=null) {
            images = TabAdapter.fetchImages(nuovaManutenzione.getTabId(), getContext());
        } else {
            images = TabAdapter.fetchImages("temp", getContext());
        }

        if (images.size()>i) {
            selectedPosition = i;
        } else {
            selectedPosition = 0;
        }
        // laFoto is handed to the adapter alongside the list.
        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), images, laFoto);
        viewPager.setAdapter(myViewPagerAdapter);

        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setCurrentItem(selectedPosition);

        displayMetaInfo(selectedPosition);

        // With more than one photo, a swipe hint appears once and fades out after 400 ms.
        if (images.size()>1 && !vistoMano){
            mano.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vistoMano=true;
                    ViewPropertyAnimator.animate(mano).cancel();
                    ViewPropertyAnimator.animate(mano).alpha(0f).setDuration(300).setListener(null).start();
                }
            }, 400);
        }

    }




    /**
     * Any page change clears fotoDaRifare so the next pick gets a new file name.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
            fotoDaRifare=null;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private void displayMetaInfo(int position) {
    }


    /**
     * ricava il path della foto
     * la cerca sul file system
     * se c'è la mostra nella imageview laFoto
     */

    private File cercaFoto(DbManutenzione m) {
        //Carica la foto se ce n'è una

        String fileName="";
        // Photos are stored under the record id, or under "temp" before the record has one; the
        // parameter m is not read, the field is.
        if (nuovaManutenzione!=null && nuovaManutenzione.getTabId()!=null) {
            fileName = nuovaManutenzione.getTabId();
        } else {
            fileName= "temp";
        }

        // Replaces the shared images list with what is on storage now.
        images = TabAdapter.fetchImages(fileName, getContext());
        System.out.println("aab appena fatta "+fileName+" "+images.size());

        File imgFile=null;
        // Without photos the whole photo area is hidden.
        if (images.size()==0) {
            parteFoto.setVisibility(View.GONE);
        } else {
            imgFile=new File(images.get(0).getLarge());
            parteFoto.setVisibility(View.VISIBLE);

            // Caching is off in both memory and disk because a file may be rewritten under the
            // same name, which would otherwise show a stale bitmap.
            Glide.with(this)
                            .asBitmap()
                            .load(imgFile)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            laFoto.setImageBitmap(resource);

                            // Transparent images, such as PDF previews, get a solid background so
                            // they stay readable.
                            if (resource.hasAlpha()) {

                                if (MyApplication.getInstance().getNumeroTema()==1) {
                                    laFoto.setBackgroundColor(Color.WHITE);
                                } else {
                                    laFoto.setBackgroundColor(Color.parseColor("#fffffb"));
                                }

                            }

                            // The second thumbnail's weight follows the first image's shape: 0.6
                            // for a portrait image, 1 otherwise.
                            if (resource.getHeight()>resource.getWidth()) {
                                laFoto2.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.6 ) );
                            } else {
                                laFoto2.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
                            }

                            // The click handler is attached only once the bitmap has loaded.
                            laFoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    TabAdapter.getInstance().attendi1secondo(v);

                                    visualizzaFoto(0);
                                }
                            });
                        }
                    });

            // A second thumbnail is shown only when there are at least two photos; otherwise it is
            // hidden.
            if (images.size()>1) {
                File immagine2 = new File(images.get(1).getLarge());

                Glide.with(this)
                        .asBitmap()
                        .load(immagine2)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                laFoto2.setImageBitmap(resource);

                                if (resource.hasAlpha()) {
                                    laFoto2.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_color_grey_right));
                                }

                                laFoto2.setVisibility(View.VISIBLE);

                                if (resource.getHeight()>resource.getWidth()) {
                                    laFoto2.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.6 ) );
                                } else {
                                    laFoto2.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
                                }

                                laFoto2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        TabAdapter.getInstance().attendi1secondo(v);

                                        visualizzaFoto(1);

                                    }
                                });
                            }
                        });

            } else {
                laFoto2.setVisibility(View.GONE);
            }
        }

        return imgFile;
    }

    /**
     * Griglia per scegliere il tipo di spesa
     */
    private void inserisciSpesa() {

        // Grid picker for the expense type; autoDismiss is off so only a tap on an item closes it.
        final MaterialDialog dialogEdit = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_grid_tipispesa, false)
                .cancelable(true)
                .autoDismiss(false)
                .build();

        View dialogView = dialogEdit.getCustomView();

        // The width is forced to full screen; a failure here is logged and the dialog keeps its
        // default size.
        WindowManager.LayoutParams lp = null;
        try {
            lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogEdit.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogEdit.show();

        try {
            dialogEdit.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reloads the types so the grid and the validation list match the current vehicle.
        ArrayList<DbTipoSpesa> tipiSpesa = new SqlTipoSpesa().getAllTipoSpesa(udid, true, 2, true);
        iTipiSpesaTutti.clear();
        iTipiSpesaTutti.addAll(tipiSpesa);

        EditText edNota = (EditText) dialogView.findViewById(R.id.edNote);
        LinearLayout lineaIcona = (LinearLayout) dialogView.findViewById(R.id.linea_icona);
        // The note field and icon row of the shared grid layout are not used here.
        lineaIcona.setVisibility(View.GONE);
        edNota.setVisibility(View.GONE);

        GridView gridView = (GridView) dialogView.findViewById(R.id.gridView1);
        System.out.println("Questo gridView = " + gridView);
        gridView.setAdapter(new CustomGridSpeseViewAdapter(activity, R.layout.row_grid_icon, tipiSpesa));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {

                // Each grid cell carries the icon file name in a hidden TextView, which becomes
                // the selected type.
                TextView originale = (TextView) itemView.findViewById(R.id.originale);
                iconaScelta = originale.getText().toString();

                modificato = true;
                getDialog().setCanceledOnTouchOutside(false);

                DbTipoSpesa tipo = (DbTipoSpesa) adapterView.getItemAtPosition(position);

                // Toglie l'adapter per non far comparire i suggerimenti
                edTipoSpesa.setAdapter(null);
                edTipoSpesa.setText(DBAdapter.getInstance().getDescrizioneSpesa(tipo.getIcona()));
                // The adapter is removed while the text is set and restored afterwards, so setting
                // the text does not open the suggestion dropdown.
                edTipoSpesa.setAdapter(adapterTipo);

                edImporto.requestFocus();

                // Updates the tyre checkbox for the new type.
                mettiNuovi(iconaScelta);

                IconaSpesa icona = DBAdapter.getInstance().getIconaSpesa(tipo.getIcona());
                if (icona.getBitmap()!=null) {
                    iconaScegli.setImageDrawable(new BitmapDrawable(DBAdapter.getInstance().getContext().getResources(), icona.getBitmap()));
                } else if (icona.getIcon()!=null) {
                    iconaScegli.setImageDrawable(new IconicsDrawable(activity).icon(icona.getIcon()).color(icona.getColor()).sizeDp(48));
                } else {
                    iconaScegli.setImageResource(icona.getResId());
                }

                dialogEdit.dismiss();
            }
        });

        dialogEdit.show();
    }


    /*
    ***************************************************************************
    ***************************************************************************
    Gestisce la foto che si aggiunge
    ***************************************************************************
    ***************************************************************************
    */

    private void pdfDocumento() {

        // With "alternate_photos" on, a custom camera/gallery/PDF chooser is used; otherwise
        // MyImagePicker opens its own chooser and the result arrives under PICK_IMAGE_ID.
        if (variePreferenze.getBoolean("alternate_photos", false)) {
            showPictureDialog();
        } else {

            chiedePermessoWrite();

            // Installs an empty VM policy, so no VM policy violations are detected from here on in
            // this process.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());


            MyImagePicker.pickImage(this, this.getString(R.string.choose), PICK_IMAGE_ID, false, false,true);

        }

    }

    /**
     * Dialog per scegliere la fonte del file
     */
    private void showPictureDialog(){

        // Each option starts its own activity for result and closes this chooser.
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_pick_image, false)
                .build();

        View dialogView = dialog.getCustomView();
        dialog.show();

        TextView viewCamera = dialogView.findViewById(R.id.camera);
        TextView viewGallery = dialogView.findViewById(R.id.gallery);
        TextView viewPdf = dialogView.findViewById(R.id.pdf);
        final TextView viewCancel = dialogView.findViewById(R.id.cancel);

        viewCancel.setOnClickListener(v -> dialog.dismiss());

        viewCamera.setOnClickListener(v -> {
            takePhotoFromCamera();
            dialog.dismiss();
        });

        viewGallery.setOnClickListener(v -> {
            choosePhotoFromGallary();
            dialog.dismiss();
        });

        viewPdf.setOnClickListener(v -> {
            choosePdfFromGallary();
            dialog.dismiss();
});
    }

    public void choosePdfFromGallary() {
        // Restricts the picker to PDF files; the result is copied into the photos folder under the
        // PDF request code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");

        Bundle bundle = new Bundle();
        bundle.putString("type", "PDF");

        intent.putExtras(bundle);

        startActivityForResult(intent, PDF);
    }

    /**
     * Scegli dalla gallery
     */
    public void choosePhotoFromGallary() {
        // The gallery result is decoded to a bitmap in onActivityResult.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * Scatta una foto e usala
     */
    private void takePhotoFromCamera() {
        // No output location is given, so the camera app returns only a small bitmap in the "data"
        // extra, which onActivityResult stores.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }



    /*
    ***************************************************************************
    ***************************************************************************
    Gestisce il calcolatore del rimborso
    ***************************************************************************
    ***************************************************************************
    */

    /**
     * Dialog per calcolare il rimborso chilometrico
     */
    public void calcolaRimborso(final View view) {

        // The calculator multiplies a distance (edit1) by a rate per distance unit (edit2).
        // Confirm writes the total into the amount, puts a readable formula in the notes and
        // stores the rate in rimborsoKm for registralo.
        final MaterialDialog calcoloEdit = new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.mileage_reimbursement))
                .customView(R.layout.alert_calcola_rimborso, false)
                .cancelable(true)
                .autoDismiss(true)
                .maxIconSize(R.dimen.icon_size)
                .iconRes(R.drawable.receive_cash)
                .build();

        View dialogView = calcoloEdit.getCustomView();

        edit1 = (EditText) dialogView.findViewById(R.id.edit_1);
        edit2 = (EditText) dialogView.findViewById(R.id.edit_2);

        edit1.setSelectAllOnFocus(true);
        edit2.setSelectAllOnFocus(true);

        misura1 = (TextView) dialogView.findViewById(R.id.misura_1);
        misura2 = (TextView) dialogView.findViewById(R.id.misura_2);

        risultato = (TextView) dialogView.findViewById(R.id.risultato);
        misuraRis = (TextView) dialogView.findViewById(R.id.misura_ris);

        risultato.requestFocus();


        // A record with no amount yet gets the default rate saved on this vehicle's
        // mileage_repayment expense type, if that rate is non-zero.
        if (nuovaManutenzione.getPrezzo()==0) {
            DbTipoSpesa tipoSpesa = new SqlTipoSpesa().getTipoSpesa(udid,"mileage_repayment.png");
            if (tipoSpesa!=null && tipoSpesa.getPrezzo()!=0) {
                edit2.setText(""+tipoSpesa.getPrezzo());
            }
        }

        Button plus = (Button) dialogView.findViewById(R.id.bottone_accept);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty result, from invalid input, closes the calculator without touching the
                // form.
                String aggiunta = tentaCalcolo();

                if (!aggiunta.equals("")) {
                    edImporto.setText(aggiunta);
                    // The currency formatter is cloned so raising its fraction digits to 4 for the
                    // rate does not change the shared instance.
                    NumberFormat formatter =(NumberFormat)TabAdapter.getInstance().getCurrencyFormatter().clone();
                    formatter.setMaximumFractionDigits(4);
                    formatter.setMinimumFractionDigits(0);
                    edNote.setText(formatter.format(Double.parseDouble(edit2.getText().toString()))+" * "+edit1.getText().toString()+ TabAdapter.getInstance().getStrChilometri(dbMezzo)+" = "+TabAdapter.getInstance().getCurrencyFormatter().format(Double.parseDouble(edImporto.getText().toString())));
                    // Saved so registralo can store the rate as the record's quantity.
                    rimborsoKm = Double.parseDouble(edit2.getText().toString());
                    calcoloEdit.dismiss();
                } else {
                    calcoloEdit.dismiss();
                }

            }
        });

        edit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action key on the rate field acts like the confirm button; false is
                // returned when the input does not compute, so the keyboard handles the action as
                // usual.
                if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                    String aggiunta = tentaCalcolo();
                    if (!aggiunta.equals("")) {
                        edImporto.setText(aggiunta);
                        NumberFormat formatter =(NumberFormat)TabAdapter.getInstance().getCurrencyFormatter().clone();
                        formatter.setMaximumFractionDigits(4);
                        formatter.setMinimumFractionDigits(0);
                        edNote.setText(formatter.format(Double.parseDouble(edit2.getText().toString()))+" * "+edit1.getText().toString()+ TabAdapter.getInstance().getStrChilometri(dbMezzo)+" = "+TabAdapter.getInstance().getCurrencyFormatter().format(Double.parseDouble(edImporto.getText().toString())));
                        rimborsoKm = Double.parseDouble(edit2.getText().toString());
                        calcoloEdit.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });



        double chilometri;
        double prezzo;
        int rimborso;
        double prezzoKm;

        // Rebuilds the inputs from a saved record: the quantity holds the rate, so distance =
        // total / rate. Example: 45.00 at 0.30 gives 150.
        chilometri=nuovaManutenzione.getQuantita();
        prezzo=Math.abs(nuovaManutenzione.getPrezzo());
        System.out.println("Rimborso km = "+chilometri+" totale = "+prezzo);

        // With a quantity of 0 this gives NaN (total 0) or infinity; NaN rounds to 0 and infinity
        // turns into -1 after the int cast, so no prefill happens.
        prezzoKm = prezzo/chilometri;
        rimborso = (int) Math.round(prezzoKm);
        // Only a positive distance prefills both fields; the rate is shown with four decimals.
        if (rimborso>0) {
            edit1.setText(String.format(Locale.US,"%d",rimborso));
            edit2.setText(String.format(Locale.US,"%.4f",chilometri));

            tentaCalcolo();
        }

        // Unit labels for the distance and currency.
        misura1.setText(TabAdapter.getInstance().getStrChilometri(dbMezzo));
        misura2.setText(TabAdapter.getInstance().getSimboloCurrency());

        // Every keystroke in either field recomputes the preview through tentaCalcolo.
        edit1.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                tentaCalcolo();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        edit2.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                tentaCalcolo();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        calcoloEdit.show();
    }

    private String tentaCalcolo() {
        // Multiplies the whole-number distance in edit1 by the decimal rate in edit2. The result
        // is shown in the locale format and returned in US format so it can be put into edImporto
        // and parsed back; empty or invalid input clears the preview and returns "".
        boolean ikONo=true;

        if (edit1.getText().toString().equals("") || edit2.getText().toString().equals("")) {
            ikONo = false;
        }

        double importo=0;
        double prezzo=0;

        try {
            // Integer parse: a distance such as "150.5" is rejected.
            importo = Integer.parseInt(edit1.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            ikONo=false;
        }

        try {
            prezzo = Double.parseDouble(edit2.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            ikONo=false;
        }

        if (!ikONo) {
            risultato.setText("");
            misuraRis.setText("");
            return "";
        } else {
            // Example: 150 * 0.30 = 45.0, shown as "45.00" (or "45,00" in a comma locale) and
            // returned as "45.00".
            double risultatoPosso = importo*prezzo;
            risultato.setText(String.format(Locale.getDefault(), "%.2f", risultatoPosso));
            misuraRis.setText(TabAdapter.getInstance().getSimboloCurrency());

            return String.format(Locale.US,"%.2f",risultatoPosso);
        }
    }



    /*
    ***************************************************************************
    ***************************************************************************
    Gestisci qui la valuta
    Elenco delle altre valute selezionabili oltre alle due preferite
    ***************************************************************************
    ***************************************************************************
    */
    private void listaValute() {

        // Lists every configured currency except the two favourites and the home currency, after a
        // leading cancel entry with an empty code.
        altreValute = new ArrayList<>();
        altreValuteIso = new ArrayList<>();
        altreValute.add(activity.getString(android.R.string.cancel));
        altreValuteIso.add("");

        // The display names and ISO codes arrays are read in parallel by index, so they must have
        // the same order and length.
        String[] nomiValutePref = getResources().getStringArray(R.array.pref_currency_iso);

        int j=0;
        for (String valuta : nomiValutePref) {

            String cod = getResources().getStringArray(R.array.pref_currency_cod_iso)[j];

            // Excluding the favourites and home currency keeps the third slot from repeating a
            // currency already offered.
            if (!cod.equals(valuta1) && !cod.equals(valuta2) && !cod.equals(valutaHome)) {
                altreValute.add(valuta);
                altreValuteIso.add(cod);
            }

            j++;
        }

        new MaterialDialog.Builder(activity)
                .items(altreValute)
                .backgroundColor(ContextCompat.getColor(activity, R.color.grey_800))
                .contentColor(ContextCompat.getColor(activity, R.color.white))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // Cancel clears an active third currency and returns to home; with no
                        // third currency set it does nothing, not even a recalculation.
                        if (which == 0) {
                            if (valuta3==null || valuta3.equals("")) {
                                return;
                            } else {
                                valu3.setText("+");
                                valuta3 = "";
                                usaValuta1 = false;
                                usaValuta2 = false;
                                usaValuta3 = false;

                                simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();

                                if (MyApplication.getInstance().getNumeroTema() == 1) {
                                    valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                    valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                    valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                    valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                    valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                    valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                } else {
                                    valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                    valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                    valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                    valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                    valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                    valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                }
                            }
                        } else {
                            // Any other entry becomes the third currency, shown on the "+" button,
                            // and the only active one.
                            System.out.println("Scelta " + altreValuteIso.get(which));
                            valu3.setText(altreValuteIso.get(which));
                            valuta3 = altreValuteIso.get(which);
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = true;

                            simboloCurrency = valuta3;

                            if (MyApplication.getInstance().getNumeroTema() == 1) {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_white));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_700));
                            } else {
                                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
                                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_dark));
                                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_800));
                            }
                        }

                        // Refreshes the converted amount after any change of currency.
                        calcolaPrezzoHome();

                    }
                })
                .show();

    }

    private void calcolaPrezzoHome() {
        // Shows beside the amount what it is worth in the home currency, using the same conversion
        // as registralo but only for display: 100 at rate 2.0 with EUR home shows 50.
        if (utilizzaValute && (usaValuta1 || usaValuta2 || usaValuta3)) {

            double importoDouble=0;
            boolean ikONo=true;

            // An empty or invalid amount clears the preview instead of showing 0.
            try {
                importoDouble = Double.parseDouble(edImporto.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ikONo=false;
            }

            if (!ikONo) {
                prezzoHome.setText("");
            } else {

                // A currency missing from exchangeRates keeps the rate at 1.0.
                double valutaScelta = 1.0;

                if (usaValuta1) {
                    if (exchangeRates.containsKey(valuta1)) {
                        valutaScelta = exchangeRates.get(valuta1);
                    }
                }
                if (usaValuta2) {
                    if (exchangeRates.containsKey(valuta2)) {
                        valutaScelta = exchangeRates.get(valuta2);
                    }
                }
                if (usaValuta3) {
                    if (exchangeRates.containsKey(valuta3)) {
                        valutaScelta = exchangeRates.get(valuta3);
                    }
                }

                double risultato = 0;
                // EUR home needs one division; another home currency also multiplies by its own
                // rate, and without that rate the preview shows 0.
                if (valutaHome.equals("EUR")) {
                    risultato = importoDouble/valutaScelta;
                } else {
                    double importoEuro;
                    importoEuro = importoDouble / valutaScelta;
                    if (exchangeRates.containsKey(valutaHome)) {
                        double nuovaValuta = exchangeRates.get(valutaHome);
                        risultato = importoEuro * nuovaValuta;
                    }
                }

                // Formatted with the app's currency formatter.
                prezzoHome.setText(TabAdapter.getInstance().getCurrencyFormatter().format(risultato));
            }
        } else {
            // No active foreign currency means no preview.
            prezzoHome.setText("");
        }
    }

    @Override
    public void onResume() {
        // The window is stretched to full width and resizes for the keyboard on every resume,
        // because the dialog theme would otherwise keep its default size.
        Dialog dialog = getDialog();
        // Il dialog occupa tutta la larghezza dello schermo
        if (dialog!=null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        System.out.println("TagSpese = "+getTag());

        // Location updates are requested only with fine or coarse permission granted (or below API
        // 23, where install-time permissions apply), and only from enabled providers.
        mLocationManager = (LocationManager) MyApplication.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);

        // Verifica i permessi
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Each provider check is wrapped because isProviderEnabled can throw; a failure counts
            // as disabled.
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                //do nothing...
            }

            try {
                network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                //do nothing...
            }

            // Updates at most every 1000 ms or 100 m; the same listener serves both providers, so
            // the latest fix from either wins.
            if (gps_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mLocationListener);
            }
            if (network_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, mLocationListener);
            }


        }
        // The base onResume runs after the window and location setup.
        super.onResume();
    }

    /**
     * Callback che salva la mappa e la centra sulle coordinate indicate
     */
    public OnMapReadyCallback onMapReadyCallback1(final double latitudine, final double longitudine) {
        return new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                googleMapDetail = googleMap;

                riposizionaMapDetail(latitudine,longitudine);

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng point) {
                        System.out.println("Questo mapClick");
                    }

                });
            }
        };


    }

    /**
     * Centra la mappa sulle coordinate indicate
     */
    private void riposizionaMapDetail(double lat, double lon) {

        if (googleMapDetail != null) {

            googleMapDetail.clear();

            BitmapDescriptorFactory.fromResource(R.drawable.pin);

            LatLng currentLatLng = new LatLng(lat, lon);

            googleMapDetail.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));

        }
    }



    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
        // Starts from now, or from the current expense time when the tag is "DatePickerDialog", so
        // picking a date keeps the chosen hour and minute.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        if (view.getTag().equals("DatePickerDialog")) {
            calendar.setTimeInMillis(dataModificata);
        }

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Only year, month and day change; the time of day is kept from dataModificata.
        dataModificata = calendar.getTimeInMillis();
        edData.setText(dfBreve.format(dataModificata));

        // A date change counts as an edit for the back-key prompt.
        modificato = true;
        getDialog().setCanceledOnTouchOutside(false);

    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {

        // Starts from the current expense timestamp so only hour and minute change; seconds and
        // milliseconds are kept.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(dataModificata);

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        dataModificata = calendar.getTimeInMillis();

        try {
            scrittaOra.setText(DateUtils.formatDateTime(getContext(), dataModificata, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
        } catch (Exception e) {
            e.printStackTrace();
        }

        modificato = true;
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters the receiver registered in onViewCreated, so broadcasts stop reaching views
        // that no longer exist.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }

        // Also removes location updates here in case the view is destroyed without onPause.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

    }

    private void prendiData(View v) {

        // Opens the date picker on the current expense date; its tag "DatePickerDialog" makes
        // onDateSet keep the time of day.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        calendar.setTimeInMillis(dataModificata);
        try {
            DatePickerDialog dpd = DatePickerDialog.newInstance(DialogSpese.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // The picker runs on the activity's platform fragment manager; a failure to show it is
            // only logged.
            dpd.show(activity.getFragmentManager(), "DatePickerDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void prendiData(View v, int daChe) {

        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        if (daChe == 1) {
            calendar.setTimeInMillis(dataDaValue);
        }

        if (daChe == 2) {
            calendar.setTimeInMillis(dataAValue);
        }

        if (daChe == 3) {
            calendar.setTimeInMillis(dataDaFiltroValue);
        }

        if (daChe == 4) {
            calendar.setTimeInMillis(dataAFiltroValue);
        }

        DatePickerDialog dpd = DatePickerDialog.newInstance(DialogSpese.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dpd.show(activity.getFragmentManager(), "data" + daChe);
    }

    private void prendiTempo(View v) {

        // Opens the time picker on the current expense time, in 12- or 24-hour format to match the
        // system setting.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        calendar.setTimeInMillis(dataModificata);

        TimePickerDialog tpd = TimePickerDialog.newInstance(DialogSpese.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(activity));
        tpd.show(activity.getFragmentManager(), "TimePickerDialog");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the gallery, camera and PDF sources in the switch, then the MyImagePicker and
        // calculator results after it. Each image path reloads the thumbnails with cercaFoto.
        super.onActivityResult(requestCode, resultCode, data);

        // Photos of an unsaved record are named after "temp" until registralo moves them to the
        // new id.
        String nomeFoto = "temp";

        switch (requestCode) {
            case GALLERY: {
                if (data != null) {
                    Uri contentURI = data.getData();
                    try {
                        Bitmap bitmap;
                        // MediaStore.getBitmap is used before API 28 and ImageDecoder from API 28
                        // on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), contentURI);
                        } else {
                            bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(), contentURI));
                        }
                        // nominaFoto picks the file name for the record id; a failed decode or
                        // save shows a short toast.
                        String path = ImagePicker.nominaFoto(activity, nuovaManutenzione.getTabId(), null);
                        ImagePicker.registraImmagine(activity, bitmap, path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "Failed!", Toast.LENGTH_SHORT).show();
                    }
                }
                cercaFoto(nuovaManutenzione);
                break;
            }
            case CAMERA:
                if (data != null) {
                    // The camera returns its thumbnail bitmap in the "data" extra.
                    Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                    String path = ImagePicker.nominaFoto(activity, nuovaManutenzione.getTabId(), null);
                    ImagePicker.registraImmagine(activity, thumbnail, path);
                    cercaFoto(nuovaManutenzione);
                }
                break;
            case PDF: {
                // A cancelled pick brings no data and nothing is copied.
                if (data == null) {
                    break;
                }
                Uri uri = data.getData();

                // The PDF is stored under the record id, or "temp" for an unsaved record.
                String tabId;
                if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null) {
                    tabId = nuovaManutenzione.getTabId();
                } else {
                    tabId = "temp";
                }

                String path = ImagePicker.nominaFoto(activity, nuovaManutenzione.getTabId(), null);

                // Files that do not check out as PDF are refused with an error toast before
                // anything is copied.
                if (!TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), uri)) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
                    break;
                }

                System.out.println("Esegui: PDF");
                System.out.println("Nome trovato " + path + " era " + tabId);

                // Destination is <external files>/photos/<id>.pdf, the same folder the photo list
                // is read from.
                final File dest = new File(activity.getExternalFilesDir(null) + File.separator + "photos" + File.separator + tabId + ".pdf");
                try {
                    // Creates the external files folder and its photos subfolder if missing.
                    File cartella = new File(activity.getExternalFilesDir(null).toString());
                    if (!cartella.exists()) {
                        cartella.mkdirs();
                    }
                    File cartellaFoto = new File(activity.getExternalFilesDir(null) + File.separator + "photos");
                    if (!cartellaFoto.exists()) {
                        cartellaFoto.mkdirs();
                    }

                    // Copia il pdf scelto nella cartella delle foto
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(dest);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the chosen document 1024 bytes at a time.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();

                    // Crea l'anteprima del pdf in background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The preview name doubles the dot before "pdf" and adds ".jpg":
                            // "photos/temp.pdf" gives "photos/temp..pdf.jpg". It is rendered on a
                            // background thread; the receiver reloads the thumbnails when a
                            // RINFRESCA_PDF broadcast arrives.
                            String nomeAnteprima = dest.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg";
                            System.out.println("Eccoci \u00e8\u00e8\u00e8 " + dest.getAbsolutePath() + " trasf " + nomeAnteprima);
                            TabAdapter.getInstance().pdfToBitmap(activity, dest, nomeAnteprima);
                        }
                    }).start();
                } catch (Exception e) {
                    Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }

        // For MyImagePicker results the next free index is chosen: with "abc.jpg" and "abc_1.jpg"
        // stored, the highest index is 1 and the new file is "abc_2.jpg"; with no photos it is
        // just "abc.jpg".
        if (requestCode == PICK_IMAGE_ID) {
            // The field is read into a local and cleared at once, so a stale name cannot be reused
            // by a later pick.
            String fotoDaRifare = this.fotoDaRifare;
            this.fotoDaRifare = null;
            if (resultCode == Activity.RESULT_OK) {
                if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null) {
                    nomeFoto = nuovaManutenzione.getTabId();
                }

                // Cerca l'indice piu alto tra le foto esistenti
                int maxIndice = 0;
                // Only names containing "_" carry an index; the part after the first "_" is
                // stripped of its extension and parsed, with unparsable parts counted as 0.
                images = TabAdapter.fetchImages(nomeFoto, getContext());
                for (Image image : images) {
                    if (image.getName().contains("_")) {
                        String[] parti = image.getName().split("_");
                        if (parti.length > 1) {
                            String numero = parti[1].replaceAll("\\..*", "");
                            int indice;
                            try {
                                indice = Integer.parseInt(numero);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                indice = 0;
                            }
                            if (indice > maxIndice) {
                                maxIndice = indice;
                            }
                        }
                    }
                }

                if (images.size() > 0) {
                    nomeFoto = nomeFoto + "_" + (maxIndice + 1);
                }
                // A name preset by the viewer takes priority over the computed one.
                if (fotoDaRifare == null) {
                    fotoDaRifare = nomeFoto + ".jpg";
                }
                System.out.println("Questa sarebbe foto: " + fotoDaRifare);

                // A result below 2 means nothing was registered; 0 also shows a retry toast, and
                // both skip the reload.
                int esito = MyImagePicker.registerImageFromResult(activity, requestCode, resultCode, data, fotoDaRifare);
                if (esito < 2) {
                    if (esito == 0) {
                        Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                cercaFoto(nuovaManutenzione);
            }
        }

        // Calculator results carry the id of the field they belong to.
        if (requestCode == CALCULATOR_FRAGMENT && data.hasExtra("editTextId")) {
            int editTextId = data.getExtras().getInt("editTextId");
            if (data.hasExtra("risultatoNum")) {
                // A "risultato" string still containing "*" is ignored and the field keeps its
                // value.
                if (data.hasExtra("risultato") && data.getStringExtra("risultato").contains("*")) {
                    return;
                }
                // The amount is rounded to 2 decimals and the odometer to a whole number.
                if (editTextId == edImporto.getId()) {
                    edImporto.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0.0), 2));
                }
                if (editTextId == edOdo.getId()) {
                    edOdo.setText("" + Math.round(data.getDoubleExtra("risultatoNum", 0.0)));
                }
            }
        }
    }

    private void chiedePermessoWrite() {
    }

    /**
     * Receiver per intercettare broadcast locali
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listens on the app's shared LOCALE action; the TIPO extra selects the action.
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            // A finished PDF preview reloads the thumbnails.
            if (tipo.equals("RINFRESCA_PDF")) {
                cercaFoto(nuovaManutenzione);

            } else if (tipo.equals("SCELTO_STAZIONE")) {
                final String fragmentTag = intent.getStringExtra("tag");
                // A station choice is only taken when its tag matches this dialog's picker tag.
                if (fragmentTag!=null && fragmentTag.equals(tagPicker)) {
                    Distributore distributore = intent.getParcelableExtra("stazione");
                    newLatitudine =distributore.getLatitudine();
                    newLongitudine =distributore.getLongitudine();
                    myIndirizzoStazione=distributore.getIndirizzo();
                    myStazione=distributore.getNome();
                    myPlaceId=distributore.getIdStazione();

                    // The station is written both into the record and into the fields registralo
                    // copies back on save, so the place survives the save.
                    nuovaManutenzione.setLatitudine(newLatitudine);
                    nuovaManutenzione.setLongitudine(newLongitudine);
                    nuovaManutenzione.setIndirizzo(myIndirizzoStazione);
                    nuovaManutenzione.setOfficina(myStazione);
                    nuovaManutenzione.setPlaceId(myPlaceId);
                    // Imposta la stazione
                    edOfficina.setText(myStazione);
                    // The saved coordinates now follow the chosen station, so the next picker
                    // opens centred on it.
                    myLatitudine = newLatitudine;
                    myLongitudine = newLongitudine;
                }
            }
        }
    };



    /**
     * ***************************************************************************
     * *************************************************************************** Aggiornamento testo
     * *****************************************************************************
     * ****************************************************************************
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

            // Shared by odometer, notes and workshop: any edit marks the form changed and stops
            // outside touches from dismissing it.
            modificato = true;
            getDialog().setCanceledOnTouchOutside(false);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private TextWatcher textWatcherImporto = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
        // The amount watcher also refreshes the home-currency preview on every keystroke.
        calcolaPrezzoHome();
        modificato = true;
        getDialog().setCanceledOnTouchOutside(false);
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }



    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

};

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

            // Keeps only the latest fix; the place picker reads it when the record has no
            // coordinates of its own.
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();

            System.out.println("Ricevuto " + myLatitude + "," + myLongitude);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };



    private DateFormat df;

}
