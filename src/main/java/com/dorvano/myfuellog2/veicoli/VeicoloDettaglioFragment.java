/*
 * Edits one vehicle record, or sets up a new one. rinfrescaVeicolo reads the id in the
 * "veicoloModifica" preference, loads the DbMezzo and its header DbFoto through SqlMezzo, and
 * fills the views bound in onCreateView; an empty id instead gives a blank form with guidance
 * tooltips. The user's choices go into that DbMezzo, into fields such as the dates and category
 * colours, and into per-vehicle SharedPreferences keys for the consumption method, depreciation,
 * separate bifuel costs and a linked Bluetooth device. registra writes everything back, enables or
 * disables BluetoothReceiver, broadcasts a vehicle refresh and finishes the activity.
 * allowBackPressed instead fills the dbMezzoMod clone from the form and compares it with the
 * loaded record to decide whether to ask before leaving. The loader depends on the context from
 * onAttach and on the preferences, views and handler from onCreateView, so it runs only from
 * onViewCreated.
 */
package com.dorvano.myfuellog2.veicoli;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.BluetoothCar;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbFoto;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tooltip.OnDismissListener;
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.ImageUtils;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Both date fields open the same DatePickerDialog with this fragment as listener, and onDateSet
 * tells them apart by the dialog tag. The document gallery below the form is a horizontal
 * RecyclerView driven by the inner HorizontalAdapter, and a local broadcast receiver refreshes it.
 */
public class VeicoloDettaglioFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Request codes for requestPermissions, matched in onRequestPermissionsResult. When the
     * matching permission turns out to be granted, each of these four codes leads back into
     * chiediPermessi, so the permission chain resumes where it stopped.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    public static final int REQUEST_PERMISSION_LOCATION = 1008;
    public static final int REQUEST_PERMISSION_BLUETOOTH = 1009;
    public static final int REQUEST_PERMISSION_LOCATION_BACK = 1010;
    public static final int REQUEST_PERMISSION_BLUETOOTH_VICINITY = 1019;
    /**
     * RESULT_LOAD_IMAGE marks the gallery pick that replaces the header photo, and PICK_IMAGE_ID
     * marks a document page picked through MyImagePicker. The brand list is started with
     * SCEGLI_MARCA, but onActivityResult spots its answer by the "ICONA" extra rather than by this
     * code.
     */
    private static final int RESULT_LOAD_IMAGE = 9737;
    private static final int SCEGLI_MARCA = 57667;
    private static final int PICK_IMAGE_ID = 234;
    View rootView;
    HorizontalAdapter horizontalAdapter;
    RecyclerView horizontal_recycler_view;
    /**
     * The device chosen for the parking link. It is set from the paired-device dialog, or rebuilt
     * from preferences when the vehicle already has a link. registra saves the link only when this
     * is non-null, has an address and the Bluetooth switch is on.
     */
    private BluetoothCar btCar;
    /**
     * Set to true once the user accepts the explanation dialog, so the next pass of chiediPermessi
     * asks the system for fine location directly instead of showing the dialog again. The flag for
     * background location is set only after that permission has been granted.
     */
    private boolean richiestaLocationFine = false;
    private boolean richiestaLocationBack = false;
    /**
     * Name of the device linked when the record was loaded, or "" when there is none.
     * allowBackPressed compares it with btCar to spot a changed or removed link.
     */
    private String oldNomeBluetooth;
    private Handler handler;
    private MaterialDialog dialogFoto;
    /**
     * Page the image slider opens on. visualizzaFoto clamps it to 0 when the requested index is
     * past the end of the list.
     */
    private int selectedPosition;
    private NumberFormat numberFormat;
    private NumberFormat currencyFormat;
    private Tooltip tooltipType, tooltipBrand, tooltipPhoto, tooltipCategorie, tooltipAlgoritmo;
    /**
     * Name of the image the user chose to redo in the slider. The next PICK_IMAGE_ID result is
     * saved under this name instead of a new page name. Paging, opening the slider, removing an
     * image or handling any pick result clears it.
     */
    private String fotoDaRifare;
    /**
     * Last selected positions of the distance spinner and the first fuel-unit spinner. They are
     * fields because a selection in either spinner triggers refreshConsumo, which needs both
     * values.
     */
    private int intUnitaDistanza, intUm1;
    /**
     * imagesHeader holds the single header photo shown in the slider, and images holds the
     * document pages of the vehicle. images is also the list the gallery adapter and the slider's
     * remove and OK buttons work on.
     */
    private ArrayList<Image> imagesHeader;
    private ArrayList<Image> images;
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private TextView lblCount;
    private TextView lblTitle;
    private TextView lblDate;
    private Context context;
    private SharedPreferences variePreferenze;
    private ImageView header;
    private CoordinatorLayout root;
    private ImageView brand;
    private TextView sceltoAuto;
    private TextView sceltoMoto;
    private TextView sceltoFurgone;
    private TextView sceltoCamper;
    private TextView sceltoTrattore;
    private TextView sceltoBarca;
    private TextView scrittaDoc;
    private ActionBar actionBar;
    private ImageButton bottoneAuto, bottoneMoto;
    private ImageButton bottoneFurgone, bottoneCamper;
    private ImageButton bottoneTrattore, bottoneBarca;
    private TextView scrittaCapacita1;
    private TextView scrittaCapacita2;

    private FloatingActionButton bottoneFoto;
    private AppCompatEditText nomeAuto;
    private AppCompatEditText model;
    private AppCompatEditText vin;
    private AppCompatEditText insuranceId;
    private LinearLayout autoGps;
    private AppCompatEditText anno;
    private AppCompatEditText targa;
    private AppCompatEditText note;
    private AppCompatEditText valore;
    private AppCompatEditText acquisto;
    private AppCompatEditText vendita;
    private AppCompatEditText odoPurchase;
    private AppCompatEditText odoSell;
    private AppCompatEditText valoreAttuale;
    private Spinner spinTipo1;
    private Spinner spinUm1;
    private Spinner spinConsumption;
    private Spinner spinTipo2;
    private Spinner spinUm2;
    private Spinner spinDistance;
    private AppCompatEditText categoria1;
    private AppCompatEditText categoria2;
    private AppCompatEditText categoria3;
    private AppCompatEditText categoria4;
    private AppCompatEditText capacita1;
    private AppCompatEditText capacita2;
    private TextView nomeBluetooth;
    private LinearLayout lcategoria1;
    private LinearLayout lcategoria2;
    private LinearLayout lcategoria3;
    private TextView cat1;
    private TextView cat2;
    private TextView cat3;
    private TextView cat4;
    private LinearLayout lcategoria4;
    private IconicsImageView colo1;
    private IconicsImageView colo2;
    private IconicsImageView colo3;
    private IconicsImageView colo4;
    private LinearLayout lineaSecondUnit;

    private LinearLayout rigaIcone;
    private LinearLayout rigaAlimentazione2;
    private LinearLayout rigaCapacita2;
    private LinearLayout rigaSeparati;
    private TextView notaCarburanteBifuel;
    private SwitchCompat switchActive;
    private SwitchCompat switchBifuel;
    private SwitchCompat switchSeparate;
    private SwitchCompat switchAmmortamento;
    private SwitchCompat switchUseBluetooth;
    private SwitchCompat switchAutoTrip;
    private SwitchCompat switchUsaCategorie;
    private SwitchCompat switchSecondaMisura;
    private Button bottoneRemove;
    private ViewGroup viewGroup;
    private Activity mActivity;
    private Bitmap theBitmap;
    private AppCompatRadioButton radioPieno, radioRiserva;
    /**
     * Labels behind spinConsumption. The list has 1 entry while distance index 2 is selected, 2
     * entries for a fuel unit at index 2 or above, and 9 entries otherwise. The selected position
     * is stored as the record's consumption unit, so positions 0 and 1 keep the same meaning at
     * every length.
     */
    private String[] arrayConsumi;
    /**
     * Built in vehicleDevices order from the bonded set, so a position chosen in the picker dialog
     * indexes straight into this list.
     */
    private ArrayList<BluetoothCar> listaBluetooth;
    /**
     * Purchase and sale dates in epoch millis; 0 means no date. The date pickers set them, the
     * clear icon in mettiDrawable resets them, and registra copies them into the record.
     */
    private long dataAcquisto;
    private long dataVendita;
    /**
     * Category colours as picked, one per category row. They start from the loaded record, change
     * in coloriCategorie, and registra saves them.
     */
    private int cheColore1, cheColore2, cheColore3, cheColore4;

    /**
     * True once a new header photo has been chosen and not yet saved. registra then stores dbFoto
     * under the vehicle id, and the header click shows this pending bitmap instead of reloading
     * the photo from the database.
     */
    private boolean registraFoto;

    /**
     * Set by changes the field comparison cannot see, such as a new header photo, a new brand or
     * the preference-backed switches. allowBackPressed uses it to offer saving before leaving.
     */
    private boolean modificato;
    /**
     * dbMezzo is the record as loaded. Type, colour and brand choices are written straight into
     * it, and registra fills the rest from the form before saving. dbMezzoMod is a clone taken at
     * load time that allowBackPressed refills from the form to compare field by field.
     */
    private DbMezzo dbMezzo, dbMezzoMod;
    /**
     * Header photo of the vehicle. It is empty for a new vehicle, loaded by rinfrescaVeicolo for
     * an existing one, and updated in memory by the photo pickers.
     */
    private DbFoto dbFoto;
    /**
     * Adapter currently set on spinConsumption. refreshConsumo replaces it when the label count
     * changes and otherwise only calls notifyDataSetChanged on it.
     */
    private MyArrayAdapter adapterConsumi;

    /**
     * Inflates the layout, binds every view and installs the listeners that do not depend on the
     * loaded record. Listeners that need the record, such as those on the type buttons, the
     * Bluetooth switch and radioRiserva, are set later in rinfrescaVeicolo. The spinners get their
     * adapters here, and arrayConsumi gets a first set of labels before any record is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("Vehicle ", "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_veicolo_detail, container, false);
        root = rootView.findViewById(R.id.root);
        final Resources resources = getResources();

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // When the layout has a toolbar, it becomes the activity's action bar with an up arrow.
        // Without one, actionBar stays null and rinfrescaVeicolo skips setting the vehicle name as
        // title.
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setTitle(getString(R.string.vehicles));
        }

        // These preferences hold the id being edited, the tooltip flags, the per-vehicle options
        // keyed by id and the "bluetooth_" links. Later methods rely on this field being set here.
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // currencyFormat turns stored values into text for the value fields and is the second
        // parser tried when reading them back. numberFormat, for the default locale, is tried
        // first.
        currencyFormat = TabAdapter.getInstance().getCurrencyFormatter();
        numberFormat = NumberFormat.getInstance(Locale.getDefault());

        brand = rootView.findViewById(R.id.logo);
        // Dismisses the brand hint and opens the brand list. The choice comes back to
        // onActivityResult as an "ICONA" extra, which sets both the record's brand and this image.
        brand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipBrand();
                Intent i = new Intent(getActivity(), ListaIconeMarcheActivity.class);
                startActivityForResult(i, SCEGLI_MARCA);
            }
        });
        IconicsButton iconicsButton = rootView.findViewById(R.id.button_image);
        // Adds a document page: chiediDocumento opens MyImagePicker with PICK_IMAGE_ID, and
        // onActivityResult names and registers the file.
        iconicsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                chiediDocumento();
            }
        });
        sceltoAuto = rootView.findViewById(R.id.sceltoAuto);
        sceltoMoto = rootView.findViewById(R.id.sceltoMoto);
        sceltoFurgone = rootView.findViewById(R.id.sceltoFurgone);
        sceltoCamper = rootView.findViewById(R.id.sceltoCamper);
        sceltoTrattore = rootView.findViewById(R.id.sceltoTrattore);
        sceltoBarca = rootView.findViewById(R.id.sceltoBarca);
        scrittaDoc = rootView.findViewById(R.id.scritta_doc);

        bottoneAuto = rootView.findViewById(R.id.bottoneAuto);
        bottoneMoto = rootView.findViewById(R.id.bottoneMoto);
        bottoneFurgone = rootView.findViewById(R.id.bottoneFurgone);
        bottoneCamper = rootView.findViewById(R.id.bottoneCamper);
        bottoneTrattore = rootView.findViewById(R.id.bottoneTrattore);
        bottoneBarca = rootView.findViewById(R.id.bottoneBarca);
        rigaIcone = rootView.findViewById(R.id.riga_icone);

        nomeAuto = rootView.findViewById(R.id.veicolo);
        anno = rootView.findViewById(R.id.anno);
        targa = rootView.findViewById(R.id.targa);
        note = rootView.findViewById(R.id.note);
        valore = rootView.findViewById(R.id.valore);
        valoreAttuale = rootView.findViewById(R.id.valore_attuale);
        acquisto = rootView.findViewById(R.id.acquisto);
        vendita = rootView.findViewById(R.id.vendita);
        odoPurchase = rootView.findViewById(R.id.odo_purchase);
        odoSell = rootView.findViewById(R.id.odo_sell);
        model = rootView.findViewById(R.id.modello);
        vin = rootView.findViewById(R.id.vin);
        insuranceId = rootView.findViewById(R.id.assicurazione);
        autoGps = rootView.findViewById(R.id.auto_gps);

        // Date fields start with no icon. mettiDrawable adds a delete icon once a date is set, and
        // tapping that icon clears the date.
        acquisto.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        vendita.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Opens the picker on the stored purchase date, or on today when dataAcquisto is 0. The
        // tag "dataAcquisto" tells onDateSet which field to fill. The dialog is shown through the
        // activity's framework FragmentManager.
        acquisto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                if (dataAcquisto != 0) {
                    calendar.setTimeInMillis(dataAcquisto);
                }
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(VeicoloDettaglioFragment.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getActivity().getFragmentManager(), "dataAcquisto");
            }
        });


        // Same as the purchase field but for the sale date. The tag "dataVendita" makes onDateSet
        // set the time to the last millisecond of the chosen day.
        vendita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                if (dataVendita != 0) {
                    calendar.setTimeInMillis(dataVendita);
                }
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(VeicoloDettaglioFragment.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getActivity().getFragmentManager(), "dataVendita");
            }
        });

        spinTipo1 = rootView.findViewById(R.id.spinTipo1);
        spinUm1 = rootView.findViewById(R.id.spinUm1);
        spinTipo2 = rootView.findViewById(R.id.spinTipo2);
        spinUm2 = rootView.findViewById(R.id.spinUm2);
        // Keeps the second capacity label in step with the second fuel unit. It indexes
        // fuel_unit_abbrev with the fuel_unit spinner position, so the two arrays must list units
        // in the same order.
        spinUm2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                scrittaCapacita2.setText(getActivity().getString(R.string.fuel_capacity, getResources().getStringArray(R.array.fuel_unit_abbrev)[spinUm2.getSelectedItemPosition()]));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinDistance = rootView.findViewById(R.id.spin_distance);
        spinConsumption = rootView.findViewById(R.id.spin_consumption);

        header = rootView.findViewById(R.id.header);

        // The algorithm label, its info icon and the whole row all toggle the same tooltip,
        // anchored to the icon. The categories label and icon do the same for the categories hint.
        IconicsTextView icona = rootView.findViewById(R.id.info_algoritmo);
        final IconicsTextView infoCat = rootView.findViewById(R.id.info_categorie);
        TextView labelCategorie = rootView.findViewById(R.id.label_use_category);
        View vistaAlgoritmo = rootView.findViewById(R.id.vista_algoritmo);
        TextView label_calcolo = rootView.findViewById(R.id.label_calcolo);

        label_calcolo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewTooltipAlgoritmo(icona);
            }
        });
        icona.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewTooltipAlgoritmo(icona);
            }
        });

        labelCategorie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewTooltipCategorie(infoCat);
            }
        });

        infoCat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewTooltipCategorie(infoCat);
            }
        });

        vistaAlgoritmo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewTooltipAlgoritmo(icona);
            }
        });

        bottoneFoto = rootView.findViewById(R.id.bottone_foto);
        // Picks a new header photo from the gallery. onActivityResult handles the
        // RESULT_LOAD_IMAGE answer, shows the bitmap and marks it for saving.
        bottoneFoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipPhoto();
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try {
                    // While the fragment is added, the result comes back to this fragment's
                    // onActivityResult. Otherwise it goes to the activity.
                    if (isAdded()) {
                        startActivityForResult(intent, RESULT_LOAD_IMAGE);
                    } else {
                        getActivity().startActivityForResult(intent, RESULT_LOAD_IMAGE);
                    }
                } catch (Exception e) {
                    // If the pick intent cannot be started, a chooser is opened with
                    // startActivity. No result comes back on that path, so the header does not
                    // change. A toast reports when even that fails.
                    try {
                        context.startActivity(Intent.createChooser(intent, context.getText(R.string.add_photo)));
                    } catch (Exception ex) {
                        Toast.makeText(context, "There are no photo clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        notaCarburanteBifuel = rootView.findViewById(R.id.nota_carburante_bifuel);

        // Selected spinner positions are stored as plain ints in the record (alimentazione, um),
        // so the order of fuel_types and fuel_unit must not change once data exists.
        spinTipo1.setAdapter(new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.primary_tank), resources.getStringArray(R.array.fuel_types), R.layout.custom_spinner));
        spinUm1.setAdapter(new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.UM), resources.getStringArray(R.array.fuel_unit), R.layout.custom_spinner));
        spinTipo2.setAdapter(new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.secondary_tank), resources.getStringArray(R.array.fuel_types), R.layout.custom_spinner));
        spinUm2.setAdapter(new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.UM), resources.getStringArray(R.array.fuel_unit), R.layout.custom_spinner));

        switchBifuel = rootView.findViewById(R.id.switch_bifuel);
        rigaAlimentazione2 = rootView.findViewById(R.id.lineaAlimentazione2);
        capacita1 = rootView.findViewById(R.id.capacita1);
        scrittaCapacita1 = rootView.findViewById(R.id.scritta_capacita1);
        scrittaCapacita2 = rootView.findViewById(R.id.scritta_capacita2);
        scrittaCapacita1.setText(getActivity().getString(R.string.fuel_capacity, ""));
        scrittaCapacita2.setText(getActivity().getString(R.string.fuel_capacity, ""));
        capacita2 = rootView.findViewById(R.id.capacita2);
        rigaCapacita2 = rootView.findViewById(R.id.linea_capacita2);
        rigaSeparati = rootView.findViewById(R.id.lineaSeparati);
        lineaSecondUnit = rootView.findViewById(R.id.linea_second_unit);
        switchSecondaMisura = rootView.findViewById(R.id.switch_seconda_misura);
        // The second fuel's type, capacity, note and separate-costs rows appear only while bifuel
        // is on. The note uses INVISIBLE rather than GONE, so its space stays reserved. registra
        // saves a fuel type of 0 when the switch is off.
        switchBifuel.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rigaAlimentazione2.setVisibility(View.VISIBLE);
                    rigaCapacita2.setVisibility(View.VISIBLE);
                    notaCarburanteBifuel.setVisibility(View.VISIBLE);
                    rigaSeparati.setVisibility(View.VISIBLE);
                } else {
                    rigaAlimentazione2.setVisibility(View.GONE);
                    rigaCapacita2.setVisibility(View.GONE);
                    notaCarburanteBifuel.setVisibility(View.INVISIBLE);
                    rigaSeparati.setVisibility(View.GONE);
                }
            }
        });
        switchActive = rootView.findViewById(R.id.switch_active);
        switchSeparate = rootView.findViewById(R.id.switch_spese_separate);
        // Shows yes or no as the switch label. The state itself is saved in the "bifuel_separate_"
        // preference only for vehicles that have a second fuel.
        switchSeparate.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) switchSeparate.setText(getResources().getString(R.string.yes));
                else switchSeparate.setText(getResources().getString(R.string.no));
            }
        });

        radioPieno = rootView.findViewById(R.id.radio_pieno);
        radioRiserva = rootView.findViewById(R.id.radio_riserva);
        // Full-tank calculation is the default for a new vehicle. rinfrescaVeicolo resets both
        // radios from the "calcolo_consumo_" preference.
        radioPieno.setChecked(true);
        switchAmmortamento = rootView.findViewById(R.id.switch_ammortamento);
        nomeBluetooth = rootView.findViewById(R.id.nome_bluetooth);
        switchUseBluetooth = rootView.findViewById(R.id.switch_use_bluetooth);
        switchAutoTrip = rootView.findViewById(R.id.switch_auto_trip);

        spinDistance.setAdapter(new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.distance_unit), resources.getStringArray(R.array.distance_unit), R.layout.custom_spinner));
        // Records the distance unit and rebuilds the consumption labels, which depend on it.
        // Selecting index 2 shrinks the list to a single label.
        spinDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                intUnitaDistanza = position;
                refreshConsumo();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Records the first fuel unit and rebuilds the consumption labels and the capacity labels
        // that depend on it.
        spinUm1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                intUm1 = position;
                refreshConsumo();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Seeds arrayConsumi before any record or selection is known. With distance index 2 it
        // gets one fuel-per-distance label; otherwise it gets nine labels made from the first unit
        // of each array, with "mpg (uk)" at index 2. refreshConsumo rewrites them once the
        // spinners report a selection.
        if (spinDistance.getSelectedItemPosition() == 2) {
            arrayConsumi = new String[1];
            arrayConsumi[0] = resources.getStringArray(R.array.fuel_unit_abbrev)[0] + "/" + resources.getStringArray(R.array.distance_unit_abbrev)[0];
        } else {
            arrayConsumi = new String[9];
            arrayConsumi[0] = resources.getStringArray(R.array.fuel_unit_abbrev)[0] + "/100" + resources.getStringArray(R.array.distance_unit_abbrev)[0];
            arrayConsumi[1] = resources.getStringArray(R.array.distance_unit_abbrev)[0] + "/" + resources.getStringArray(R.array.fuel_unit_abbrev)[0];
            arrayConsumi[2] = "mpg (uk)";
            arrayConsumi[3] = resources.getStringArray(R.array.fuel_unit_abbrev)[0] + "/100" + resources.getStringArray(R.array.distance_unit_abbrev)[0];
            arrayConsumi[4] = resources.getStringArray(R.array.fuel_unit_abbrev)[0] + "/100" + resources.getStringArray(R.array.distance_unit_abbrev)[0];
            arrayConsumi[5] = resources.getStringArray(R.array.fuel_unit_abbrev)[0] + "/100" + resources.getStringArray(R.array.distance_unit_abbrev)[0];
            arrayConsumi[6] = resources.getStringArray(R.array.distance_unit_abbrev)[0] + "/" + resources.getStringArray(R.array.fuel_unit_abbrev)[0];
            arrayConsumi[7] = resources.getStringArray(R.array.distance_unit_abbrev)[0] + "/" + resources.getStringArray(R.array.fuel_unit_abbrev)[0];
            arrayConsumi[8] = resources.getStringArray(R.array.distance_unit_abbrev)[0] + "/" + resources.getStringArray(R.array.fuel_unit_abbrev)[0];
        }
        // The spinner starts on these labels. refreshConsumo may replace this adapter when the
        // label count changes.
        adapterConsumi = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.consumption), arrayConsumi, R.layout.custom_spinner);
        spinConsumption.setAdapter(adapterConsumi);

        bottoneRemove = rootView.findViewById(R.id.bottone_remove);
        // Removes the vehicle after confirmation. It refuses when fewer than two vehicles exist
        // and this one is active, so at least one active vehicle remains.
        bottoneRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                int mezzi = new SqlMezzo().contaMezzi();
                if (mezzi < 2 && dbMezzo.getAttivo() > 0) {
                    Toast.makeText(getActivity(), getString(R.string.no_remove_last), Toast.LENGTH_SHORT).show();
                } else {
                    new MaterialDialog.Builder(context)
                            .title(R.string.Davvero)
                            .content(context.getResources().getString(R.string.remove_vehicle))
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // If the deleted vehicle is the active one, the active id is
                                    // cleared so nothing points at a missing record.
                                    if (variePreferenze.getString("veicoloAttivo", "").equals(dbMezzo.getTabId()))
                                        variePreferenze.edit().putString("veicoloAttivo", "").apply();
                                    SqlMezzo mz = new SqlMezzo(true);
                                    mz.deleteMezzo(dbMezzo.getTabId());
                                    // Drops the three per-vehicle option keys and the Bluetooth
                                    // link key, so no preference outlives the deleted record.
                                    variePreferenze.edit().remove("calcolo_consumo_" + dbMezzo.getTabId()).apply();
                                    variePreferenze.edit().remove("bifuel_separate_" + dbMezzo.getTabId()).apply();
                                    variePreferenze.edit().remove("no_ammortamento_" + dbMezzo.getTabId()).apply();
                                    String nomeBluetooth = cercaSeBluetooth(dbMezzo.getTabId());
                                    if (!nomeBluetooth.equals("")) {
                                        variePreferenze.edit().remove(nomeBluetooth).apply();
                                    }
                                    // Sends RINFRESCA_MEZZI on the local LOCALE action, so
                                    // receivers of that action can reload their vehicle lists. The
                                    // activity then finishes.
                                    Intent intent = new Intent();
                                    intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                    intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
                                    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                                    getActivity().finish();
                                    if (dbMezzo.getTabId() != null) {
                                        int loid = TabAdapter.getNumberFromId(dbMezzo.getTabId(), 657);
                                        // clear notification
                                        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancel(loid);
                                    }
                                }
                            })
                            .show();
                }
            }
        });

        // Runs the delayed tooltips for a new vehicle. It is created here on the main thread,
        // before rinfrescaVeicolo posts to it.
        handler = new Handler();

        categoria1 = rootView.findViewById(R.id.prima_categoria);
        categoria2 = rootView.findViewById(R.id.seconda_categoria);
        categoria3 = rootView.findViewById(R.id.terza_categoria);
        categoria4 = rootView.findViewById(R.id.quarta_categoria);

        lcategoria1 = rootView.findViewById(R.id.prima_cat_ll);
        lcategoria2 = rootView.findViewById(R.id.seconda_cat_ll);
        lcategoria3 = rootView.findViewById(R.id.terza_cat_ll);
        lcategoria4 = rootView.findViewById(R.id.quarta_cat_ll);
        cat1 = rootView.findViewById(R.id.cat_1);
        cat2 = rootView.findViewById(R.id.cat_2);
        cat3 = rootView.findViewById(R.id.cat_3);
        cat4 = rootView.findViewById(R.id.cat_4);
        colo1 = rootView.findViewById(R.id.colore1);
        colo2 = rootView.findViewById(R.id.colore2);
        colo3 = rootView.findViewById(R.id.colore3);
        colo4 = rootView.findViewById(R.id.colore4);

        // Opens the palette for category 1, preselecting the colour saved on the record. If the
        // colour cannot be read, it falls back to black.
        colo1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String hex = "";
                try {
                    // The mask drops the alpha byte, so the text is always six hex digits: for
                    // example 0xFF336699 becomes "#336699", which Color.parseColor accepts.
                    hex = String.format("#%06X", (0xFFFFFF & dbMezzo.getColoreCat1()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hex = "#000000";
                }
                coloriCategorie(v, hex, 1);
            }
        });
        colo2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String hex = "";
                try {
                    hex = String.format("#%06X", (0xFFFFFF & dbMezzo.getColoreCat2()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hex = "#000000";
                }
                coloriCategorie(v, hex, 2);
            }
        });
        colo3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String hex = "";
                try {
                    hex = String.format("#%06X", (0xFFFFFF & dbMezzo.getColoreCat3()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hex = "#000000";
                }
                coloriCategorie(v, hex, 3);
            }
        });
        colo4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String hex = "";
                try {
                    hex = String.format("#%06X", (0xFFFFFF & dbMezzo.getColoreCat4()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hex = "#000000";
                }
                coloriCategorie(v, hex, 4);
            }
        });

        final LinearLayout lineaBottoni = rootView.findViewById(R.id.linea_bottoni);
        switchUsaCategorie = rootView.findViewById(R.id.switch_utilizza_categorie);
        // Shows or hides all four category rows and their button row. registra stores usaCategorie
        // as 1 or 0 from this switch.
        switchUsaCategorie.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lcategoria1.setVisibility(View.VISIBLE);
                    lcategoria2.setVisibility(View.VISIBLE);
                    lcategoria3.setVisibility(View.VISIBLE);
                    lcategoria4.setVisibility(View.VISIBLE);
                    lineaBottoni.setVisibility(View.VISIBLE);
                } else {
                    lcategoria1.setVisibility(View.GONE);
                    lcategoria2.setVisibility(View.GONE);
                    lcategoria3.setVisibility(View.GONE);
                    lcategoria4.setVisibility(View.GONE);
                    lineaBottoni.setVisibility(View.GONE);
                }
            }
        });

        // Mirrors the typed name into the preview label, replacing each comma with a dot, and
        // hides the label when it is empty. registra saves the preview text, so a comma typed here
        // is stored as a dot.
        categoria1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String numero = s.toString().replaceAll(",", ".");
                cat1.setText(numero);
                if (cat1.length() == 0) cat1.setVisibility(View.GONE);
                else cat1.setVisibility(View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        categoria2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String numero = s.toString().replaceAll(",", ".");
                cat2.setText(numero);
                if (cat2.length() == 0) cat2.setVisibility(View.GONE);
                else cat2.setVisibility(View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        categoria3.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String numero = s.toString().replaceAll(",", ".");
                cat3.setText(numero);
                if (cat3.length() == 0) cat3.setVisibility(View.GONE);
                else cat3.setVisibility(View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        categoria4.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String numero = s.toString().replaceAll(",", ".");
                cat4.setText(numero);
                if (cat4.length() == 0) cat4.setVisibility(View.GONE);
                else cat4.setVisibility(View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // The category card is always made visible; only its inner rows follow switchUsaCategorie.
        CardView cardView = rootView.findViewById(R.id.card_categoria);
        cardView.setVisibility(View.VISIBLE);

        // The gallery's layout manager and adapter are set in refreshFoto, which first needs a
        // vehicle id.
        horizontal_recycler_view = rootView.findViewById(R.id.horizontal_recycler_view);
        return rootView;
    }

    private void chiediDocumento() {
        chiedePermessoWrite();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        MyImagePicker.pickImage(this, getString(R.string.choose), PICK_IMAGE_ID, false, false, true);
    }

    /**
     * Walks the Bluetooth and location permissions in order: BLUETOOTH, then BLUETOOTH_CONNECT on
     * Android 12 and later, then fine location, then background location on Android 10 and later.
     * At the first missing step it unchecks the switch and asks, either through a dialog or
     * directly. Once all are held, it checks the switch and lists the paired devices.
     * onRequestPermissionsResult calls it again after each grant.
     */
    private void chiediPermessi() {
        System.out.println("Chiede permessi arrivato");
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            // On Android 12 and later, paired devices cannot be read without BLUETOOTH_CONNECT, so
            // that permission is asked before any location step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                switchUseBluetooth.setChecked(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_BLUETOOTH_VICINITY);
            } else {
                // The first time, richiediBackground explains why location is needed. Only after
                // the user says yes does richiestaLocationFine let this branch ask the system.
                boolean permessoFine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!permessoFine) {
                    switchUseBluetooth.setChecked(false);
                    // Unchecking the switch runs its listener, which clears the shown device name
                    // and hides the auto-trip row until the chain completes.
                    if (richiestaLocationFine) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
                    } else {
                        richiediBackground(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                } else {
                    // below Android 10 there is no separate background location permission
                    boolean permessoPosition = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permessoPosition = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                    }
                    // When background location is missing and has never been granted here,
                    // richiediBackgroundVerR shows its explanation and makes the request itself.
                    // richiestaLocationBack is set only in the result handler after a grant.
                    if (!permessoPosition) {
                        switchUseBluetooth.setChecked(false);
                        if (richiestaLocationBack) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_LOCATION_BACK);
                        } else {
                            richiediBackgroundVerR(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        }
                    } else {
                        // Every permission is in place, so the switch stays on and the
                        // paired-device picker opens.
                        switchUseBluetooth.setChecked(true);
                        vediDevices();
                    }
                }
            }
        } else {
            // Without the legacy BLUETOOTH permission, nothing else is asked. Its grant is handled
            // under REQUEST_PERMISSION_BLUETOOTH.
            switchUseBluetooth.setChecked(false);
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, REQUEST_PERMISSION_BLUETOOTH);
        }
    }

    /**
     * A non-cancelable explanation before the fine-location request. Yes sets
     * richiestaLocationFine and runs chiediPermessi again, which then asks the system. No only
     * closes the dialog and leaves the switch off. With autoDismiss off, each button dismisses the
     * dialog itself.
     */
    private void richiediBackground(final String permessoGps) {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.alert_location_permission_title))
                .content(R.string.alert_location_permission_text_all)
                .contentColorRes(R.color.accent_color)
                .icon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_parking))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialogo, @NonNull DialogAction which) {
                        System.out.println("richiesto arrivato permesso location 0");
                        richiestaLocationFine = true;
                        chiediPermessi();
                        dialogo.dismiss();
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

    /**
     * Explains the background-location request. Yes asks for BLUETOOTH together with the given
     * permission under REQUEST_PERMISSION_LOCATION. The result handler checks grantResults[0],
     * which is the BLUETOOTH result, and whether fine location is held before running
     * chiediPermessi again. Either button leaves the switch off for now.
     */
    private void richiediBackgroundVerR(final String permessoGps) {
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.alert_update_location_settings_title))
                .content(R.string.alert_location_permission_text_ver7_all)
                .contentColorRes(R.color.accent_color)
                .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_parking))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialogo, @NonNull DialogAction which) {
                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH, permessoGps}, REQUEST_PERMISSION_LOCATION);
                        switchUseBluetooth.setChecked(false);
                        dialogo.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        switchUseBluetooth.setChecked(false);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Toggles the algorithm help: a tap while it is showing dismisses it, and any other tap builds
     * and shows a new one anchored below the given view.
     */
    private void viewTooltipAlgoritmo(View vistaIcona) {
        if (tooltipAlgoritmo != null && tooltipAlgoritmo.isShowing()) {
            tooltipAlgoritmo.dismiss();
        } else {
            tooltipAlgoritmo = new Tooltip.Builder(vistaIcona)
                    .setText(getContext().getString(R.string.help_algorithm))
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue_500))
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                    .setCornerRadius(6f)
                    .setCancelable(true)
                    .setGravity(Gravity.BOTTOM)
                    .setDismissOnClick(true)
                    .show();
        }
    }

    /**
     * Same toggle as the algorithm help, for the categories help text.
     */
    private void viewTooltipCategorie(View vistaIcona) {
        if (tooltipCategorie != null && tooltipCategorie.isShowing()) {
            tooltipCategorie.dismiss();
        } else {
            tooltipCategorie = new Tooltip.Builder(vistaIcona)
                    .setText(getContext().getString(R.string.help_category))
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue_500))
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                    .setCornerRadius(6f)
                    .setCancelable(true)
                    .setGravity(Gravity.BOTTOM)
                    .setDismissOnClick(true)
                    .show();
        }
    }

    /**
     * An empty grantResults, which is what a cancelled request gives, does nothing, so the switch
     * stays off as chiediPermessi left it. When the first result is a grant, each case checks the
     * real permission state with checkSelfPermission before going back into the chain; if that
     * check fails, the switch is unchecked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("Ok arrivato da super " + requestCode + " " + grantResults);
        switch (requestCode) {
            // After background location is granted, richiestaLocationBack is set and the chain
            // resumes. It then reaches the device picker.
            case REQUEST_PERMISSION_LOCATION_BACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        richiestaLocationBack = true;
                        chiediPermessi();
                    } else {
                        switchUseBluetooth.setChecked(false);
                    }
                }
                break;
            // A fine-location grant sets richiestaLocationFine, so that if fine location is ever
            // missing again the system is asked directly rather than through the dialog.
            case REQUEST_PERMISSION_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        richiestaLocationFine = true;
                        chiediPermessi();
                    } else {
                        switchUseBluetooth.setChecked(false);
                    }
                }
                break;
            // After BLUETOOTH is granted, the chain resumes only if background location is already
            // held; otherwise the switch is unchecked.
            case REQUEST_PERMISSION_BLUETOOTH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        chiediPermessi();
                    } else {
                        switchUseBluetooth.setChecked(false);
                    }
                }
                break;
            // Reached from the Android 12 BLUETOOTH_CONNECT request, made either in chiediPermessi
            // or in vediDevices.
            case REQUEST_PERMISSION_BLUETOOTH_VICINITY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        chiediPermessi();
                    } else {
                        switchUseBluetooth.setChecked(false);
                    }
                }
                break;
        }
    }

    /**
     * Shows the bonded devices in a dialog and stores the chosen one in btCar. The link is written
     * to preferences only when registra runs.
     */
    private void vediDevices() {
        variePreferenze = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter returns quietly. The switch is left as it was.
        if (mBluetoothAdapter == null) return;

        // Reading bonded devices needs BLUETOOTH_CONNECT on Android 12 and later. Without it, the
        // switch is turned off and the permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            switchUseBluetooth.setChecked(false);
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_BLUETOOTH_VICINITY);
            return;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // items, listaBluetooth and the dialog rows are filled in the same iteration order, so the
        // row position chosen in the dialog indexes listaBluetooth.
        String[] items = new String[pairedDevices.size()];
        int i = 0;
        listaBluetooth = new ArrayList<>(pairedDevices.size());
        List<String> nomiBT = new ArrayList<>();
        for (BluetoothDevice device : pairedDevices) {
            items[i] = device.getName();
            nomiBT.add(device.getName());

            BluetoothCar abluetooth = new BluetoothCar();
            abluetooth.setName(device.getName());
            abluetooth.setAddress(device.getAddress());
            abluetooth.setSelected(false);
            listaBluetooth.add(abluetooth);
            i++;
        }
        // With no paired devices, a note is shown and the switch goes back off, since there is
        // nothing to link.
        if (items.length < 1) {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.no_paired_bluetooth)
                    .positiveText(android.R.string.ok)
                    .show();
            switchUseBluetooth.setChecked(false);
            return;
        }

        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.choose))
                .items(items)
                .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_bluetooth_black_36dp))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Choosing a device shows its name and reveals the auto-trip row. Nothing
                        // is saved until registra.
                        btCar = listaBluetooth.get(position);
                        nomeBluetooth.setText(btCar.getName());
                        autoGps.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }

    /**
     * The hint is shown when forced, as for a new vehicle, or when the "tooltip_vehicle_type"
     * preference holds "1". Dismissing it removes that key, so an unforced call will not show it
     * again. Dismissing it also closes the brand and photo hints.
     */
    private void visualizzaTooltipIcone(boolean force) {
        // Returns at once if the hint is already on screen, so repeated calls never stack two
        // tooltips on the same anchor.
        if (tooltipType != null && tooltipType.isShowing()) return;
        if (force || variePreferenze.getString("tooltip_vehicle_type", "").equals("1")) {
            try {
                tooltipType = new Tooltip.Builder(rigaIcone)
                        .setText(getContext().getString(R.string.choose_vehicle_type))
                        .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_500))
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .setCornerRadius(6f)
                        .setCancelable(true)
                        .setGravity(Gravity.BOTTOM)
                        .setDismissOnClick(true)
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                variePreferenze.edit().remove("tooltip_vehicle_type").apply();
                                togliTooltipBrand();
                                togliTooltipPhoto();
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as the type hint, but anchored on the brand logo and governed by
     * "tooltip_vehicle_brand". It is also called unforced when a loaded vehicle has no real brand.
     */
    private void visualizzaTooltipMarca(boolean force) {
        if (tooltipBrand != null && tooltipBrand.isShowing()) return;
        if (force || variePreferenze.getString("tooltip_vehicle_brand", "").equals("1")) {
            try {
                tooltipBrand = new Tooltip.Builder(brand)
                        .setText(getContext().getString(R.string.choose_vehicle_brand))
                        .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_500))
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .setCornerRadius(6f)
                        .setCancelable(true)
                        .setGravity(Gravity.BOTTOM)
                        .setDismissOnClick(true)
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                variePreferenze.edit().remove("tooltip_vehicle_brand").apply();
                                togliTooltipType();
                                togliTooltipPhoto();
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void visualizzaTooltipPhoto(boolean force) {
        if (tooltipPhoto != null && tooltipPhoto.isShowing()) return;
        // Shown only while the photo button is on screen, so the tooltip never points at a hidden
        // anchor. The preference key is "tooltip_vehicle_photo".
        if (!bottoneFoto.isShown()) return;
        if (force || variePreferenze.getString("tooltip_vehicle_photo", "").equals("1")) {
            try {
                tooltipPhoto = new Tooltip.Builder(bottoneFoto)
                        .setText(getContext().getString(R.string.add_photo))
                        .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.deep_orange_500))
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .setCornerRadius(8f)
                        .setCancelable(true)
                        .setGravity(Gravity.START)
                        .setDismissOnClick(true)
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                variePreferenze.edit().remove("tooltip_vehicle_photo").apply();
                                togliTooltipType();
                                togliTooltipBrand();
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles three answers. A PICK_IMAGE_ID document page is named and registered. A
     * RESULT_LOAD_IMAGE gallery bitmap becomes the pending header photo. Any result carrying an
     * "ICONA" extra becomes the brand.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_ID) {
            // A pending redo name is used once and then cleared, whatever the result code, so the
            // next pick gets a fresh name unless a redo is chosen again.
            String ilNome = fotoDaRifare;
            fotoDaRifare = null;
            if (resultCode == Activity.RESULT_OK) {
                // A vehicle without an id uses "temp" as the base. Otherwise getNomeFoto gives the
                // next free page prefix for the vehicle.
                String nomeBase = "temp";
                if (dbMezzo != null && dbMezzo.getTabId() != null)
                    nomeBase = getNomeFoto(dbMezzo.getTabId());
                int idih = 0;
                // Finds the highest numeric suffix after "_" among the files that match the base.
                // For example, names "p_1.jpg" and "p_3.jpg" give idih 3. A suffix that does not
                // parse counts as 0, and names without "_" are skipped.
                images = TabAdapter.fetchImages(nomeBase, getContext());
                for (Image img : images) {
                    if (img.getName().contains("_")) {
                        String[] soffice = img.getName().split("_");
                        if (soffice.length > 1) {
                            String numero = soffice[1];
                            // The regex drops everything from the first dot, so "3.jpg" becomes
                            // "3" before parsing.
                            String se = numero.replaceAll("\\..*", "");
                            int pagina = 0;
                            try {
                                pagina = Integer.parseInt(se);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                pagina = 0;
                            }
                            if (pagina > idih) idih = pagina;
                        }
                    }
                }

                // With any existing file, the base gets the next suffix. Continuing the example,
                // idih 3 adds "_4" and the file becomes base + "_4.jpg". With none, the plain base
                // is used.
                if (images.size() > 0) nomeBase += "_" + (idih + 1);
                if (ilNome == null) ilNome = nomeBase + ".jpg";
                System.out.println("Questa sarebbe foto: " + ilNome);
                // Only a return value of 2 or more refreshes the gallery. A value of 0 also asks
                // the user to retry, and a value of 1 just stops.
                int prima = MyImagePicker.registerImageFromResult(getActivity(), requestCode, resultCode, data, ilNome);
                if (prima < 2) {
                    if (prima == 0) {
                        Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    refreshFoto();
                }
            }
        }
        // Decodes the picked gallery image. If the Uri cannot be opened, the method returns and
        // the header stays unchanged. Otherwise the bitmap is shown, kept in dbFoto and marked for
        // registra to save.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            System.out.println("selected1 " + selectedImage);
            TabAdapter acorn = TabAdapter.getInstance();
            Bitmap laFoto = null;
            try {
                laFoto = acorn.decodeUri(getActivity(), selectedImage);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return;
            }
            header.setImageBitmap(laFoto);
            dbFoto.setLaFoto(laFoto);
            registraFoto = true;
            modificato = true;
        } else if (data != null && data.getStringExtra("ICONA") != null) { // ritornata marca
            String marca = data.getStringExtra("ICONA");
            dbMezzo.setMarcaVeicolo(marca);
            marca = marca.replaceAll(".png", "");
            // getIdentifier returns 0 when no drawable has that name, and the generic car icon is
            // used instead.
            int id = context.getApplicationContext().getResources().getIdentifier(marca, "drawable", context.getApplicationContext().getPackageName());
            Drawable icona;
            if (id > 0)
                icona = ContextCompat.getDrawable(getActivity(), id);
            else
                icona = ContextCompat.getDrawable(getActivity(), R.drawable.auto);
            brand.setImageDrawable(icona);
            modificato = true;
        }
    }

    /**
     * Opens a palette of the light and dark category colours with the current colour preselected.
     * Text that does not parse as a colour falls back to black. A confirmed pick tints the row
     * icon, the name field and the preview label, and stores the colour in the matching cheColore
     * field for registra.
     */
    public void coloriCategorie(View v, String hex, final int cheCategoria) {
        try {
            Color.parseColor(hex);
        } catch (Exception e) {
            hex = "#000000";
        }
        int[] colori = ArrayUtils.addAll(Constants.MIEI_COLORI_CATEGORIE_CHIARI, Constants.MIEI_COLORI_CATEGORIE_SCURI);
        new SpectrumDialog.Builder(context)
                .setColors(colori)
                .setSelectedColor(Color.parseColor(hex))
                .setDismissOnColorSelected(true)
                .setOutlineWidth(2)
                .setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, @ColorInt int color1) {
                        // A dismissal without a choice changes nothing. cheCategoria values other
                        // than 1 to 4 are ignored.
                        if (positiveResult) {
                            if (cheCategoria == 1) {
                                colo1.getIcon().color(color1);
                                categoria1.setTextColor(color1);
                                cat1.setTextColor(color1);
                                cheColore1 = color1;
                            } else if (cheCategoria == 2) {
                                colo2.getIcon().color(color1);
                                categoria2.setTextColor(color1);
                                cat2.setTextColor(color1);
                                cheColore2 = color1;
                            } else if (cheCategoria == 3) {
                                colo3.getIcon().color(color1);
                                categoria3.setTextColor(color1);
                                cat3.setTextColor(color1);
                                cheColore3 = color1;
                            } else if (cheCategoria == 4) {
                                colo4.getIcon().color(color1);
                                categoria4.setTextColor(color1);
                                cat4.setTextColor(color1);
                                cheColore4 = color1;
                            }
                        }
                    }
                })
                .build()
                .show(getFragmentManager(), "dialog_demo_2");
    }

    /**
     * Opens the vehicle colour palette for the tapped type button. A confirmed choice sets both
     * the colour and the type on dbMezzo, moves the accent marker to that type, and may switch the
     * distance unit of a new vehicle. Text that does not parse as a colour preselects white. Any
     * failure to open the dialog is only logged.
     */
    public void paletteColori(View v, String hex) {
        try {
            Color.parseColor(hex);
        } catch (Exception e) {
            hex = "#FFFFFF";
        }
        try {
            new SpectrumDialog.Builder(context)
                    .setColors(R.array.car_colors)
                    .setSelectedColor(Color.parseColor(hex))
                    .setDismissOnColorSelected(true)
                    .setOutlineWidth(2)
                    .setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(boolean positiveResult, @ColorInt int color1) {
                            if (positiveResult) {
                                // All six markers are cleared first, so only the tapped type ends
                                // up highlighted.
                                sceltoAuto.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                sceltoMoto.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                sceltoFurgone.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                sceltoCamper.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                sceltoTrattore.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                sceltoBarca.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                // Integer.toHexString keeps the alpha byte: 0xFF336699 becomes
                                // "ff336699" and then "#FF336699", the same eight-digit form as
                                // the "#FFFFFFFF" default.
                                String hex = Integer.toHexString(color1);
                                hex = "#" + hex.toUpperCase();
                                dbMezzo.setColore(hex); // colore icona generico impostato dall'utente
                                if (v.getId() == R.id.bottoneAuto) {
                                    sceltoAuto.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                                    dbMezzo.setTipo("Auto");
                                    // Only for a vehicle not yet saved, picking a road type moves
                                    // the distance unit from index 2 back to index 0. This changes
                                    // the selection, so the spinner listener rebuilds the
                                    // consumption labels.
                                    if ((dbMezzo.getTabId() == null || dbMezzo.getTabId().equals("")) && spinDistance != null && spinDistance.getSelectedItemPosition() == 2) {
                                        spinDistance.setSelection(0);
                                    }
                                }
                                if (v.getId() == R.id.bottoneMoto) {
                                    sceltoMoto.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                                    dbMezzo.setTipo("Moto");
                                    if ((dbMezzo.getTabId() == null || dbMezzo.getTabId().equals("")) && spinDistance != null && spinDistance.getSelectedItemPosition() == 2) {
                                        spinDistance.setSelection(0);
                                    }
                                }
                                if (v.getId() == R.id.bottoneFurgone) {
                                    sceltoFurgone.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                                    dbMezzo.setTipo("Furgone");
                                    if ((dbMezzo.getTabId() == null || dbMezzo.getTabId().equals("")) && spinDistance != null && spinDistance.getSelectedItemPosition() == 2) {
                                        spinDistance.setSelection(0);
                                    }
                                }
                                if (v.getId() == R.id.bottoneCamper) {
                                    sceltoCamper.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                                    dbMezzo.setTipo("Camper");
                                    if ((dbMezzo.getTabId() == null || dbMezzo.getTabId().equals("")) && spinDistance != null && spinDistance.getSelectedItemPosition() == 2) {
                                        spinDistance.setSelection(0);
                                    }
                                }
                                if (v.getId() == R.id.bottoneTrattore) {
                                    sceltoTrattore.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                                    dbMezzo.setTipo("Trattore");
                                    // For a new tractor or boat, km (index 0) changes to distance
                                    // index 2. A unit the user already set to index 1 is left
                                    // alone.
                                    if ((dbMezzo.getTabId() == null || dbMezzo.getTabId().equals("")) && spinDistance != null && spinDistance.getSelectedItemPosition() == 0) { // KM
                                        spinDistance.setSelection(2);
                                    }
                                }
                                if (v.getId() == R.id.bottoneBarca) {
                                    sceltoBarca.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                                    dbMezzo.setTipo("Barca");
                                    if ((dbMezzo.getTabId() == null || dbMezzo.getTabId().equals("")) && spinDistance != null && spinDistance.getSelectedItemPosition() == 0) { // KM
                                        spinDistance.setSelection(2);
                                    }
                                }
                            }
                        }
                    })
                    .build()
                    .show(getFragmentManager(), "dialog_demo_1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading runs here rather than in onCreateView so that every view and listener bound there
     * exists before the form is filled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rinfrescaVeicolo();
    }

    /**
     * Fills dbMezzoMod from the form, using the same parsing as registra, and decides whether
     * anything differs from the loaded dbMezzo. If so, it shows save, abandon or stay and returns
     * false. It returns true when nothing changed. Tooltips are dismissed in both cases.
     */
    public boolean allowBackPressed() {
        pulisciTooltip();
        try {
            // A blank or non-numeric year counts as 0, which matches a record saved without a
            // year.
            dbMezzoMod.setAnno(Integer.parseInt(anno.getText().toString()));
        } catch (NumberFormatException ex) {
            dbMezzoMod.setAnno(0);
        }
        dbMezzoMod.setNome(nomeAuto.getText().toString());
        dbMezzoMod.setTarga(targa.getText().toString());
        dbMezzoMod.setNote(note.getText().toString());
        dbMezzoMod.setModel(model.getText().toString());
        dbMezzoMod.setVin(vin.getText().toString());
        dbMezzoMod.setInsuranceId(insuranceId.getText().toString());
        // An empty purchase value zeroes both values, whatever the current-value field holds. Text
        // made by currencyFormat when loading, such as text with a currency symbol, may fail the
        // plain number parse and is then retried with currencyFormat. If both fail, the value is
        // 0.
        if (valore.getText().toString().equals("")) {
            dbMezzoMod.setValore(0);
            dbMezzoMod.setValoreAttuale(0);
        } else {
            try {
                dbMezzoMod.setValore(numberFormat.parse(valore.getText().toString()).doubleValue()); // prova con , o . per i decimali
            } catch (ParseException ex) {
                try {
                    dbMezzoMod.setValore(currencyFormat.parse(valore.getText().toString()).doubleValue()); // prova con , o . per i decimali
                } catch (ParseException ex1) {
                    dbMezzoMod.setValore(0);
                    ex1.printStackTrace();
                }
            }
            try {
                dbMezzoMod.setValoreAttuale(numberFormat.parse(valoreAttuale.getText().toString()).doubleValue()); // prova con , o . per i decimali
            } catch (ParseException ex) {
                try {
                    dbMezzoMod.setValoreAttuale(currencyFormat.parse(valoreAttuale.getText().toString()).doubleValue()); // prova con , o . per i decimali
                } catch (ParseException ex1) {
                    dbMezzoMod.setValoreAttuale(0);
                    ex1.printStackTrace();
                }
            }
        }
        // Positions are copied as the record stores them, including the second fuel while bifuel
        // is off, so the comparison below reflects what the spinners show.
        dbMezzoMod.setAlimentazione1(spinTipo1.getSelectedItemPosition());
        dbMezzoMod.setAlimentazione2(spinTipo2.getSelectedItemPosition());
        dbMezzoMod.setUm1(spinUm1.getSelectedItemPosition());
        dbMezzoMod.setUm2(spinUm2.getSelectedItemPosition());
        dbMezzoMod.setAttivo(switchActive.isChecked() ? 1 : 0);

        dbMezzoMod.setUnitaDistanza(spinDistance.getSelectedItemPosition());
        dbMezzoMod.setUnitaConsumo(spinConsumption.getSelectedItemPosition());
        // Capacities are reset to 0.0 first, so an unparsable or blank field compares as no
        // capacity. Double.parseDouble needs a dot: "45.5" parses, "45,5" counts as 0.0.
        dbMezzoMod.setMisuraSerbatoio1(0.0);
        try {
            dbMezzoMod.setMisuraSerbatoio1(Double.parseDouble(capacita1.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        dbMezzoMod.setMisuraSerbatoio2(0.0);
        try {
            dbMezzoMod.setMisuraSerbatoio2(Double.parseDouble(capacita2.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        // Odometers also start at 0, so blank text compares equal to a record saved without
        // readings.
        dbMezzoMod.setOdoAcquisto(0);
        dbMezzoMod.setOdoVendita(0);
        try {
            dbMezzoMod.setOdoAcquisto(Integer.parseInt(odoPurchase.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        try {
            dbMezzoMod.setOdoVendita(Integer.parseInt(odoSell.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        // These options live in preferences rather than in the record, so each switch is checked
        // against its stored key. For example, a stored reserve flag of true with radioRiserva
        // unchecked counts as a change.
        boolean preferenza = variePreferenze.getBoolean("calcolo_consumo_" + dbMezzo.getTabId(), false);
        if (radioRiserva.isChecked() != preferenza) modificato = true;
        preferenza = variePreferenze.getBoolean("no_ammortamento_" + dbMezzo.getTabId(), false);
        // The key stores the opposite of the switch. For example, stored no_ammortamento false
        // with the switch checked compares true with false, so nothing has changed.
        if (switchAmmortamento.isChecked() == preferenza) modificato = true; // è il contrario :-)
        preferenza = variePreferenze.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false);
        if (switchSeparate.isChecked() != preferenza) modificato = true;

        // A loaded second fuel type above 0 means bifuel was on. Turning the switch either way
        // counts as a change.
        if ((dbMezzo.getAlimentazione2() > 0) != switchBifuel.isChecked()) modificato = true;

        // An out-of-range stored consumption index compares as 0, which is the position the
        // spinner falls back to.
        int ufficiale = dbMezzo.getUnitaConsumo();
        if (ufficiale < 0 || ufficiale >= arrayConsumi.length) ufficiale = 0;

        // With a device known, turning the switch on with a different name, or turning it off when
        // a name was linked, counts as a change. With btCar still null, the link is not compared.
        if (btCar != null) {
            if (switchUseBluetooth.isChecked()) {
                if (!btCar.getName().equals(oldNomeBluetooth)) modificato = true;
            } else {
                if (!oldNomeBluetooth.equals("")) modificato = true;
            }
        }

        // Stops at the first differing field. Values are compared exactly, so 45.0 against
        // 45.00000001 still counts as a change.
        if (!modificato) {
            if (dbMezzoMod.getAnno() != dbMezzo.getAnno()) modificato = true;
            else if (!dbMezzoMod.getNome().equals(dbMezzo.getNome())) modificato = true;
            else if (!dbMezzoMod.getTarga().equals(dbMezzo.getTarga())) modificato = true;
            else if (!dbMezzoMod.getModel().equals(dbMezzo.getModel())) modificato = true;
            else if (!dbMezzoMod.getVin().equals(dbMezzo.getVin())) modificato = true;
            else if (!dbMezzoMod.getInsuranceId().equals(dbMezzo.getInsuranceId())) modificato = true;
            else if (!dbMezzoMod.getNote().equals(dbMezzo.getNote())) modificato = true;
            else if (dbMezzoMod.getAlimentazione1() != dbMezzo.getAlimentazione1()) modificato = true;
            else if (dbMezzoMod.getAlimentazione2() != dbMezzo.getAlimentazione2()) modificato = true;
            else if (dbMezzoMod.getUm1() != dbMezzo.getUm1()) modificato = true;
            else if (dbMezzoMod.getUm2() != dbMezzo.getUm2()) modificato = true;
            else if (dbMezzoMod.getAttivo() != dbMezzo.getAttivo()) modificato = true;
            else if (dbMezzoMod.getUnitaDistanza() != dbMezzo.getUnitaDistanza()) modificato = true;
            else if (dbMezzoMod.getUnitaConsumo() != ufficiale) modificato = true;
            else if (!dbMezzoMod.getTipo().equals(dbMezzo.getTipo())) modificato = true;
            else if (dbMezzoMod.getValore() != dbMezzo.getValore()) modificato = true;
            else if (dbMezzoMod.getValoreAttuale() != dbMezzo.getValoreAttuale()) modificato = true;
            else if (!dbMezzoMod.getColore().equals(dbMezzo.getColore())) modificato = true;
            else if (dbMezzoMod.getOdoAcquisto() != dbMezzo.getOdoAcquisto()) modificato = true;
            else if (dbMezzoMod.getOdoVendita() != dbMezzo.getOdoVendita()) modificato = true;
            else if (dbMezzoMod.getMisuraSerbatoio1() != dbMezzo.getMisuraSerbatoio1())
                modificato = true;
            else if (dbMezzoMod.getMisuraSerbatoio2() != dbMezzo.getMisuraSerbatoio2())
                modificato = true;
        }

        // Save runs registra and finishes only if it succeeded; it returns false when the name is
        // empty. Abandon finishes without saving. No leaves the dialog and the form open.
        if (modificato) {
            new MaterialDialog.Builder(context)
                    .content(getResources().getString(R.string.abandon_the_changes))
                    .positiveText(R.string.save_changes)
                    .neutralText(R.string.abandon_changes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            boolean salvataggio = registra();
                            if (salvataggio) {
                                getActivity().finish();
                            }
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            getActivity().finish();
                        }
                    })
                    .show();
            // Returning false keeps the screen, since the dialog buttons now decide.
            return false;
        }
        pulisciTooltip();
        return true;
    }

    /**
     * Closes every hint the fragment may have opened. It is used before leaving and after a
     * configuration change, when anchors may move.
     */
    private void pulisciTooltip() {
        togliTooltipType();
        togliTooltipBrand();
        togliTooltipPhoto();
        togliTooltipAlgoritmo();
        togliTooltipCategorie();
    }

    /**
     * Rebuilds the capacity labels and the consumption choices from the current distance and fuel
     * units. For units 0 and 1 there are nine labels: the direct units at 0 and 1, "mpg (uk)" at
     * 2, and the other unit combinations at 3 to 8. A fuel unit at index 2 or above keeps only the
     * first two labels, and distance index 2 leaves a single fuel-per-distance label. Positions 0
     * and 1 keep their meaning at every length, so a stored index stays valid.
     */
    private void refreshConsumo() {
        System.out.println("aaabbbaaa refresh " + intUnitaDistanza + " " + intUm1);
        // fuel_unit_abbrev is indexed by the fuel_unit spinner positions, so both arrays must
        // follow the same unit order.
        scrittaCapacita1.setText(getActivity().getString(R.string.fuel_capacity, getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1]));
        scrittaCapacita2.setText(getActivity().getString(R.string.fuel_capacity, getResources().getStringArray(R.array.fuel_unit_abbrev)[spinUm2.getSelectedItemPosition()]));
        // Distance index 2 gets a single label and a new adapter. This returns before the
        // second-unit row update below, so that row keeps its previous visibility while index 2 is
        // selected.
        if (intUnitaDistanza == 2) {
            arrayConsumi = new String[1];
            arrayConsumi[0] = getResources().getStringArray(R.array.fuel_unit_abbrev)[0] + "/" + getResources().getStringArray(R.array.distance_unit_abbrev)[2];
            adapterConsumi = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.consumption), arrayConsumi, R.layout.custom_spinner);
            spinConsumption.setAdapter(adapterConsumi);
            return;
        } else {
            // Coming back from the one-label list, a fresh nine-slot array and adapter are
            // installed. The slots are filled below and redrawn by notifyDataSetChanged.
            if (arrayConsumi.length < 2) {
                arrayConsumi = new String[9];
                adapterConsumi = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.consumption), arrayConsumi, R.layout.custom_spinner);
                spinConsumption.setAdapter(adapterConsumi);
            }
            // Index 0 is fuel per 100 distance units, and index 1 is distance per fuel. With
            // distance 1 and fuel unit 1 or 2, index 1 is labelled "MPG" instead.
            arrayConsumi[0] = getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1] + "/100" + getResources().getStringArray(R.array.distance_unit_abbrev)[intUnitaDistanza];
            if (intUnitaDistanza == 1 && (intUm1 == 1 || intUm1 == 2))
                arrayConsumi[1] = ("MPG"); // miles per gallon
            else
                arrayConsumi[1] = getResources().getStringArray(R.array.distance_unit_abbrev)[intUnitaDistanza] + "/" + getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1];
            // Each first unit gets a counterpart from the other of positions 0 and 1. For example,
            // fuel 0 and distance 0 give counterparts 1 and 1. That fills index 3 with fuel[1]/100
            // distance[0], index 4 with fuel[0]/100 distance[1], index 5 with fuel[1]/100
            // distance[1], index 6 with distance[0]/fuel[1], index 7 with distance[1]/fuel[0], and
            // index 8 with "MPG".
            int um1Alternativa = intUm1 == 0 ? 1 : 0; // 0 litri allora ci metto galloni e viceversa
            int distanzaAlternativa = intUnitaDistanza == 0 ? 1 : 0; // 0 km allora metto miglia e viceversa
            boolean tronco = false;
            if (intUm1 < 2) {

                // A two-label list grows back to nine with seven blank slots, which are filled
                // below. A list that already has nine slots is rewritten in place and keeps its
                // adapter.
                if (!(arrayConsumi.length >= 9)) {
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                    arrayConsumi = ArrayUtils.add(arrayConsumi, "");
                } else {
                    tronco = true;
                }
                arrayConsumi[2] = "mpg (uk)";
                arrayConsumi[3] = getResources().getStringArray(R.array.fuel_unit_abbrev)[um1Alternativa] + "/100" + getResources().getStringArray(R.array.distance_unit_abbrev)[intUnitaDistanza];
                arrayConsumi[4] = getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1] + "/100" + getResources().getStringArray(R.array.distance_unit_abbrev)[distanzaAlternativa];
                arrayConsumi[5] = getResources().getStringArray(R.array.fuel_unit_abbrev)[um1Alternativa] + "/100" + getResources().getStringArray(R.array.distance_unit_abbrev)[distanzaAlternativa];
                if (intUnitaDistanza == 1 && um1Alternativa == 1)
                    arrayConsumi[6] = "MPG"; // miles per gallon
                else
                    arrayConsumi[6] = getResources().getStringArray(R.array.distance_unit_abbrev)[intUnitaDistanza] + "/" + getResources().getStringArray(R.array.fuel_unit_abbrev)[um1Alternativa];
                if (distanzaAlternativa == 1 && intUm1 == 1)
                    arrayConsumi[7] = "MPG"; // miles per gallon
                else
                    arrayConsumi[7] = getResources().getStringArray(R.array.distance_unit_abbrev)[distanzaAlternativa] + "/" + getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1];
                if (distanzaAlternativa == 1 && um1Alternativa == 1)
                    arrayConsumi[8] = "MPG"; // miles per gallon
                else
                    arrayConsumi[8] = getResources().getStringArray(R.array.distance_unit_abbrev)[distanzaAlternativa] + "/" + getResources().getStringArray(R.array.fuel_unit_abbrev)[um1Alternativa];

                // Only a list that has just grown gets a new adapter. The stored consumption index
                // is then selected again if it fits.
                if (!tronco) {
                    adapterConsumi = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.consumption), arrayConsumi, R.layout.custom_spinner);
                    spinConsumption.setAdapter(adapterConsumi);
                    if (dbMezzo != null && dbMezzo.getUnitaConsumo() < arrayConsumi.length) {
                        spinConsumption.setSelection(dbMezzo.getUnitaConsumo());
                    }
                }
            } else {
                // A fuel unit at index 2 or above removes seven entries at position 2, taking a
                // nine-entry list down to its first two labels. The stored index is selected again
                // only if it is still below the new length.
                if (arrayConsumi.length > 8) {
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    arrayConsumi = ArrayUtils.remove(arrayConsumi, 2);
                    adapterConsumi = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.consumption), arrayConsumi, R.layout.custom_spinner);
                    spinConsumption.setAdapter(adapterConsumi);
                    if (dbMezzo != null && dbMezzo.getUnitaConsumo() < arrayConsumi.length) {
                        spinConsumption.setSelection(dbMezzo.getUnitaConsumo());
                    }
                }
            }
        }
        // Redraws whatever adapter is set, covering the in-place rewrite of a nine-entry list.
        adapterConsumi.notifyDataSetChanged();
        // For fuel units 0 and 1, the switch offers the other of the two as a second unit, named
        // in lower case. Any other unit hides the row.
        if (intUm1 == 0 || intUm1 == 1) {
            lineaSecondUnit.setVisibility(View.VISIBLE);
            int unit = intUm1 == 0 ? 1 : 0;
            String misura = getResources().getString(R.string.can_use_second_unit, getResources().getStringArray(R.array.fuel_unit)[unit].toLowerCase());
            switchSecondaMisura.setText(misura);
        } else lineaSecondUnit.setVisibility(View.GONE);
    }

    /**
     * Loads the record named by "veicoloModifica" into the form, or prepares a blank form when
     * that id is empty. Either way it then sets up the type buttons and their highlight, clones
     * the record into dbMezzoMod, restores the three preference-backed options and refreshes the
     * gallery. It must run after onCreateView, because it uses the views, preferences and handler
     * set there.
     */
    public void rinfrescaVeicolo() {
        String ilDaModificare = variePreferenze.getString("veicoloModifica", "");
        dbMezzo = new DbMezzo();
        dbMezzo.init();
        dbFoto = new DbFoto();
        // New vehicle: fields are cleared and focus goes to the name. The remove button is greyed
        // out and disabled, because there is no stored record to delete.
        if (ilDaModificare.equals("")) {
            nomeAuto.setText("");
            nomeAuto.requestFocus();
            anno.setText("");
            targa.setText("");
            note.setText("");
            model.setText("");
            vin.setText("");
            insuranceId.setText("");

            Glide.with(this).load(R.drawable.dashboard).into(header);
            // The three hints are forced after a short delay, so their anchors have been laid out
            // before the tooltips measure them.
            handler.postDelayed(new Runnable() {
                public void run() {
                    visualizzaTooltipMarca(true);
                    visualizzaTooltipIcone(true);
                    visualizzaTooltipPhoto(true);
                }
            }, 700);
            // On a new vehicle, turning the switch on starts the permission chain, and turning it
            // off only clears the shown device. There is no stored link to remove yet.
            switchUseBluetooth.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        chiediPermessi();
                    } else {
                        nomeBluetooth.setText("");
                        autoGps.setVisibility(View.GONE);
                    }
                }
            });
            nomeBluetooth.setText("");
            oldNomeBluetooth = "";
            autoGps.setVisibility(View.GONE);
            bottoneRemove.setEnabled(false);
            bottoneRemove.setAlpha(0.5f);
        } else {
            SqlMezzo sqlMezzo = new SqlMezzo();
            dbMezzo = sqlMezzo.getMezzo(ilDaModificare);
            // An id with no stored record leaves the form as laid out and only disables removal.
            // The shared setup after this block still runs.
            if (dbMezzo == null || dbMezzo.getTabId() == null) {
                bottoneRemove.setEnabled(false);
                bottoneRemove.setAlpha(0.5f);
            } else {

                if (actionBar != null) {
                    if (dbMezzo != null) {
                        actionBar.setTitle(dbMezzo.getNome());
                    } else actionBar.setTitle(getString(R.string.vehicles));
                }

                nomeAuto.setText(dbMezzo.getNome());
                // A year, odometer or capacity of 0 is shown as an empty field rather than "0",
                // and allowBackPressed and registra read an empty field back as 0 again.
                if (dbMezzo.getAnno() != 0)
                    anno.setText(String.format("%s", (dbMezzo.getAnno())));
                else {
                    anno.setText("");
                }
                targa.setText(dbMezzo.getTarga());
                note.setText(dbMezzo.getNote());
                model.setText(dbMezzo.getModel());
                vin.setText(dbMezzo.getVin());
                insuranceId.setText(dbMezzo.getInsuranceId());
                // Values are shown only when the purchase value is above 0, formatted with
                // currencyFormat. That is why the readers fall back to currencyFormat when plain
                // parsing fails.
                if (dbMezzo.getValore() > 0) {
                    valore.setText(currencyFormat.format(dbMezzo.getValore()));
                    valoreAttuale.setText(currencyFormat.format(dbMezzo.getValoreAttuale()));
                }
                if (dbMezzo.getOdoAcquisto() != 0)
                    odoPurchase.setText("" + dbMezzo.getOdoAcquisto());
                else {
                    odoPurchase.setText("");
                }
                if (dbMezzo.getOdoVendita() != 0)
                    odoSell.setText("" + dbMezzo.getOdoVendita());
                else {
                    odoSell.setText("");
                }
                // Capacities are shown with Double's own toString, for example 45.0 as "45.0",
                // which Double.parseDouble reads back unchanged.
                if (dbMezzo.getMisuraSerbatoio1() != 0.0) {
                    capacita1.setText("" + dbMezzo.getMisuraSerbatoio1());
                } else {
                    capacita1.setText("");
                }
                if (dbMezzo.getMisuraSerbatoio2() != 0.0) {
                    capacita2.setText("" + dbMezzo.getMisuraSerbatoio2());
                } else {
                    capacita2.setText("");
                }
                // The extension is dropped from the stored brand, and a missing brand becomes
                // "auto". The values "auto" and "moto" mean no specific brand, so the brand hint
                // may appear instead of a logo.
                String marka = "";
                try {
                    marka = dbMezzo.getMarcaVeicolo().replaceAll(".png", "");
                } catch (Exception ex) {
                }
                if (marka.equals("")) marka = "auto";
                if (!marka.equals("auto") && !marka.equals("moto")) {
                    try {
                        int resId = context.getResources().getIdentifier(marka, "drawable", context.getPackageName());
                        brand.setImageResource(resId);
                    } catch (Exception e) {
                        System.out.println("Marca : " + marka);
                        visualizzaTooltipMarca(false);
                        e.printStackTrace();
                    }
                } else {
                    visualizzaTooltipMarca(false);
                }
                // A stored header photo is shown and opens the slider when tapped. Without one, a
                // dashboard picture matching the vehicle type is loaded.
                dbFoto = sqlMezzo.getFoto(ilDaModificare);
                if (dbFoto != null && dbFoto.getTabId() != null) {
                    header.setImageBitmap(dbFoto.getLaFoto());
                    header.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A photo picked but not yet saved is shown as is. Otherwise the
                            // stored photo is read again, so the slider shows what the database
                            // holds.
                            if (!registraFoto || dbFoto == null || dbFoto.getLaFoto() == null)
                                dbFoto = sqlMezzo.getFoto(ilDaModificare);
                            Bitmap bFoto = dbFoto.getLaFoto();
                            // The bitmap is written to a file named after the vehicle id, because
                            // the slider's Image entries point at file paths.
                            String tmpPath = ImageUtils.savePicture(context, bFoto, "img_" + ilDaModificare);
                            imagesHeader = new ArrayList<>();
                            Image image = new Image();
                            image.setFilePdf("");
                            image.setLarge(tmpPath);
                            image.setName("ThisPhoto");
                            image.setTimestamp("../../..");
                            image.setTimestampLong(System.currentTimeMillis());
                            imagesHeader.add(image);
                            visualizzaFoto(imagesHeader, 0, true);
                        }
                    });
                } else {
                    if (dbMezzo.getTipo() != null && dbMezzo.getTipo().equals("Moto"))
                        Glide.with(this).load(R.drawable.motorcycle_dash).into(header);
                    else
                        Glide.with(this).load(R.drawable.dashboard).into(header);
                }
                // A missing colour becomes opaque white, so paletteColori and the comparison in
                // allowBackPressed always get a colour string.
                if (dbMezzo.getColore() == null) {
                    dbMezzo.setColore("#FFFFFFFF");
                }
                // Setting these selections fires the spinner listeners, which run refreshConsumo
                // with the loaded units and select the stored consumption index again.
                int alimentazione1Modificata = dbMezzo.getAlimentazione1();
                spinTipo1.setSelection(alimentazione1Modificata);
                intUm1 = dbMezzo.getUm1();
                spinUm1.setSelection(intUm1);
                // alimentazione 2
                final int secondario = dbMezzo.getAlimentazione2();
                // A second fuel type of 0 means a single-fuel vehicle. Any other value turns
                // bifuel on and shows its rows.
                if (secondario == 0) {
                    switchBifuel.setChecked(false);
                    rigaAlimentazione2.setVisibility(View.GONE);
                    rigaCapacita2.setVisibility(View.GONE);
                    notaCarburanteBifuel.setVisibility(View.INVISIBLE);
                    rigaSeparati.setVisibility(View.GONE);
                } else {
                    switchBifuel.setChecked(true);
                    notaCarburanteBifuel.setVisibility(View.VISIBLE);
                    spinTipo2.setSelection(secondario);
                    rigaAlimentazione2.setVisibility(View.VISIBLE);
                    rigaCapacita2.setVisibility(View.VISIBLE);
                    rigaSeparati.setVisibility(View.VISIBLE);
                    int um2Modificata = dbMezzo.getUm2();
                    spinUm2.setSelection(um2Modificata);
                }

                // The switch is on whenever an alternate first unit is stored. registra recomputes
                // that value from the first unit when saving.
                if (dbMezzo.getUm1Alt() > 0) {
                    switchSecondaMisura.setChecked(true);
                } else {
                    switchSecondaMisura.setChecked(false);
                }

                // unità di distanza
                intUnitaDistanza = dbMezzo.getUnitaDistanza();
                // Same pattern as the fuel spinners: the listener stores the unit and rebuilds the
                // consumption labels.
                spinDistance.setSelection(intUnitaDistanza);
                // unità di consumo
                int ufficiale = dbMezzo.getUnitaConsumo();
                // An out-of-range stored index falls back to position 0, so setSelection below is
                // never handed a position past the list.
                if (ufficiale < 0 || ufficiale >= arrayConsumi.length) ufficiale = 0;

                // The first two labels are rewritten with the loaded units right away, so the
                // spinner shows the right text before refreshConsumo runs from the listeners.
                arrayConsumi[0] = getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1]
                        + "/100" + getResources().getStringArray(R.array.distance_unit_abbrev)[intUnitaDistanza];
                if (intUnitaDistanza == 1 && (intUm1 == 1 || intUm1 == 2))
                    arrayConsumi[1] = ("MPG"); // miles per gallon
                else
                    arrayConsumi[1] = getResources().getStringArray(R.array.distance_unit_abbrev)[intUnitaDistanza] + "/" + getResources().getStringArray(R.array.fuel_unit_abbrev)[intUm1];

                if (ufficiale < arrayConsumi.length)
                    spinConsumption.setSelection(ufficiale);

                // With a single vehicle, the active switch is forced on and disabled, matching the
                // remove button's rule that one active vehicle must remain.
                switchActive.setChecked(dbMezzo.getAttivo() == 1);
                int mezzi = sqlMezzo.contaMezzi();
                if (mezzi < 2) {
                    switchActive.setChecked(true);
                    switchActive.setEnabled(false);
                }
                // bluetooth
                String chiaveBluetooth = cercaSeBluetooth(dbMezzo.getTabId());
                // The link is stored in preferences, not in the record. The switch and the device
                // name start off, and come on only when a "bluetooth_" entry points at this id.
                if (chiaveBluetooth.equals("")) {
                    switchUseBluetooth.setChecked(false);
                    this.nomeBluetooth.setText("");
                    oldNomeBluetooth = "";
                } else {
                    String valore = variePreferenze.getString(chiaveBluetooth, "");
                    this.nomeBluetooth.setText("");
                    oldNomeBluetooth = "";
                    if (!valore.equals("")) {
                        // The value is the vehicle id, a tab, the device name, then "##__##" and
                        // the flags. For example, "7\tCar##__##*PARKING*,*AUTO_TRIP*" gives id
                        // "7", name "Car" and auto-trip on. A value without a tab is ignored.
                        String[] splittato = valore.split("\t");
                        if (splittato.length > 1) {
                            String idiceMezzo = splittato[0];
                            String nomeRimasto = splittato[1];
                            boolean switchParking = false;
                            if (nomeRimasto.contains("*PARKING*")) switchParking = true;
                            boolean autoTrip = false;
                            if (nomeRimasto.contains("*AUTO_TRIP*")) autoTrip = true;
                            nomeRimasto = nomeRimasto.replaceAll("##__##.*", "");
                            if (idiceMezzo.equals(dbMezzo.getTabId())) {
                                switchUseBluetooth.setChecked(true);
                                System.out.println("Con questo nome");
                                this.nomeBluetooth.setText(nomeRimasto);
                                oldNomeBluetooth = nomeRimasto;
                                btCar = new BluetoothCar();
                                // The device address is whatever follows "bluetooth_" in the key,
                                // so btCar can be saved again unchanged without opening the
                                // picker.
                                String indirizzo = chiaveBluetooth.replace("bluetooth_", "");
                                btCar.setAddress(indirizzo);
                                btCar.setName(nomeRimasto);
                                autoGps.setVisibility(View.VISIBLE);
                                if (autoTrip) switchAutoTrip.setChecked(true);
                            }
                        }
                    }
                }
                // This listener is attached only after the switch has been set from the stored
                // link, so loading a linked vehicle does not start the permission chain. Turning
                // the switch off clears the shown name and hides the auto-trip row.
                switchUseBluetooth.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            chiediPermessi();
                        } else {
                            nomeBluetooth.setText("");
                            String retvalue = cercaSeBluetooth(dbMezzo.getTabId());
                            if (!retvalue.equals(""))
                                variePreferenze.edit().remove(retvalue);
                            autoGps.setVisibility(View.GONE);
                        }
                    }
                });
                // Stored dates fill both the millis field and the text, and mettiDrawable adds the
                // clear icon. A date of 0 leaves the field empty.
                if (dbMezzo.getDataAcquisto() != 0) {
                    final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.setTimeInMillis(dbMezzo.getDataAcquisto());
                    dataAcquisto = calendar.getTimeInMillis();
                    acquisto.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                    mettiDrawable(acquisto, calendar.getTimeInMillis());
                }
                if (dbMezzo.getDataVendita() != 0) {
                    final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.setTimeInMillis(dbMezzo.getDataVendita());
                    dataVendita = calendar.getTimeInMillis();
                    vendita.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                    mettiDrawable(vendita, calendar.getTimeInMillis());
                }

                // The category names go into the editable fields, and their watchers copy them
                // into the preview labels. The colours go into the labels, the icons and the
                // cheColore fields that registra saves.
                categoria1.setText(dbMezzo.getCategoria1());
                categoria2.setText(dbMezzo.getCategoria2());
                categoria3.setText(dbMezzo.getCategoria3());
                categoria4.setText(dbMezzo.getCategoria4());
                cat1.setTextColor(dbMezzo.getColoreCat1());
                colo1.getIcon().color(dbMezzo.getColoreCat1());
                cheColore1 = dbMezzo.getColoreCat1();
                cat2.setTextColor(dbMezzo.getColoreCat2());
                colo2.getIcon().color(dbMezzo.getColoreCat2());
                cheColore2 = dbMezzo.getColoreCat2();
                cat3.setTextColor(dbMezzo.getColoreCat3());
                colo3.getIcon().color(dbMezzo.getColoreCat3());
                cheColore3 = dbMezzo.getColoreCat3();
                cat4.setTextColor(dbMezzo.getColoreCat4());
                colo4.getIcon().color(dbMezzo.getColoreCat4());
                cheColore4 = dbMezzo.getColoreCat4();
                // While categories are off and the first three names are empty, the first two rows
                // get default personal and business names. They are saved only if registra runs.
                if (dbMezzo.getUsaCategorie() != 1) {
                    if (dbMezzo.getCategoria1().equals("") && dbMezzo.getCategoria2().equals("") && dbMezzo.getCategoria3().equals("")) {
                        categoria1.setText(context.getString(R.string.personal_miles));
                        categoria2.setText(context.getString(R.string.business_miles));
                        categoria3.setText("");
                        categoria4.setText("");
                    }
                } else {
                    switchUsaCategorie.setChecked(true);
                }
            }
        }
        // Each type button dismisses the type hint and opens the colour palette on the current
        // colour. paletteColori works out which type was tapped from the view id.
        bottoneAuto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipType();
                paletteColori(v, dbMezzo.getColore());
            }
        });
        bottoneMoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipType();
                paletteColori(v, dbMezzo.getColore());
            }
        });
        bottoneFurgone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipType();
                paletteColori(v, dbMezzo.getColore());
            }
        });
        bottoneCamper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipType();
                paletteColori(v, dbMezzo.getColore());
            }
        });
        bottoneTrattore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipType();
                paletteColori(v, dbMezzo.getColore());
            }
        });
        bottoneBarca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togliTooltipType();
                paletteColori(v, dbMezzo.getColore());
            }
        });

        // A record without a type is highlighted as a car, matching the default icon.
        if (dbMezzo.getTipo() == null || dbMezzo.getTipo().equals("Auto"))
            sceltoAuto.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
        if (dbMezzo.getTipo() != null) {
            if (dbMezzo.getTipo().equals("Moto"))
                sceltoMoto.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
            if (dbMezzo.getTipo().equals("Furgone"))
                sceltoFurgone.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
            if (dbMezzo.getTipo().equals("Camper"))
                sceltoCamper.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
            if (dbMezzo.getTipo().equals("Trattore"))
                sceltoTrattore.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
            if (dbMezzo.getTipo().equals("Barca"))
                sceltoBarca.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
        }

        // The clone is taken after all loading, so it starts equal to dbMezzo. allowBackPressed
        // then overwrites its form-backed fields and compares.
        try {
            dbMezzoMod = (DbMezzo) dbMezzo.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        // The key stores the opposite of the switch: a stored no_ammortamento of true turns
        // depreciation off. A new vehicle looks up the key with an empty id.
        boolean preferenza = variePreferenze.getBoolean("no_ammortamento_" + ilDaModificare, false);
        if (preferenza) switchAmmortamento.setChecked(false);
        else switchAmmortamento.setChecked(true);

        // The listener is removed while the stored choice is applied, so loading a reserve-based
        // vehicle does not show the warning dialog.
        radioRiserva.setOnCheckedChangeListener(null);
        preferenza = variePreferenze.getBoolean("calcolo_consumo_" + ilDaModificare, false);
        if (preferenza) {
            radioPieno.setChecked(false);
            radioRiserva.setChecked(true);
        } else {
            radioPieno.setChecked(true);
            radioRiserva.setChecked(false);
        }
        // Choosing reserve-based calculation asks for confirmation. OK keeps it, and No checks
        // radioPieno again. Both answers record "pref_visto_calcolo". The dialog cannot be
        // cancelled by tapping outside.
        radioRiserva.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.attention)
                            .iconRes(R.drawable.gas_station)
                            .content(R.string.no_switch_calculation)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // la selezione rimane perchè cliccato ok
                                    variePreferenze.edit().putBoolean("pref_visto_calcolo", true).apply();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    radioPieno.setChecked(true);
                                    variePreferenze.edit().putBoolean("pref_visto_calcolo", true).apply();
                                }
                            })
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .show();
                }
            }
        });

        // Restores the separate-costs switch for bifuel vehicles. registra removes the key again
        // when the vehicle has no second fuel.
        preferenza = variePreferenze.getBoolean("bifuel_separate_" + ilDaModificare, false);
        if (preferenza) switchSeparate.setChecked(true);
        else switchSeparate.setChecked(false);

        // Runs last, when dbMezzo is final: a vehicle without an id hides the documents label and
        // skips the gallery.
        refreshFoto();
    }

    private void togliTooltipType() {
        if (tooltipType != null && tooltipType.isShowing()) {
            tooltipType.dismiss();
        }
    }

    private void togliTooltipBrand() {
        if (tooltipBrand != null && tooltipBrand.isShowing()) {
            tooltipBrand.dismiss();
        }
    }

    private void togliTooltipPhoto() {
        if (tooltipPhoto != null && tooltipPhoto.isShowing()) {
            tooltipPhoto.dismiss();
        }
    }

    private void togliTooltipAlgoritmo() {
        if (tooltipAlgoritmo != null && tooltipAlgoritmo.isShowing()) {
            tooltipAlgoritmo.dismiss();
        }
    }

    private void togliTooltipCategorie() {
        if (tooltipCategorie != null && tooltipCategorie.isShowing()) {
            tooltipCategorie.dismiss();
        }
    }

    /**
     * With a date set, the field gets a delete icon at its right end, and a touch listener clears
     * the date when that icon is tapped. With 0, the icon is removed.
     */
    private void mettiDrawable(final View view, long diTempo) {
        final EditText vt = (EditText) view;
        if (diTempo != 0) {
            vt.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_delete_grey_700_24dp, 0);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lift counts, so a scroll that starts on the icon does not
                    // clear the date.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (vt.getCompoundDrawables()[2] != null) {
                            // The tap counts as on the icon when its x is within the icon's width
                            // of the field's right edge.
                            if (event.getRawX() >= (vt.getRight() - vt.getCompoundDrawables()[2].getBounds().width())) {
                                vt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                vt.setText("");
                                // The view id decides which date is reset. Any field other than
                                // the sale field resets the purchase date.
                                if (v.getId() == R.id.vendita) {
                                    dataVendita = 0;
                                } else {
                                    dataAcquisto = 0;
                                }
                                nomeAuto.requestFocus();
                                // Returning true consumes the event, so the field's click listener
                                // does not open the date picker after a clear.
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        } else vt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Keeps the context used by dialogs and resources throughout, and, when attached to an
     * activity, that activity and its content root.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
            viewGroup = (ViewGroup) mActivity
                    .findViewById(android.R.id.content);
        }
    }

    // Refreshing the gallery
    private void refreshFoto() {
        // Documents are stored under the vehicle id, so an unsaved vehicle hides the documents
        // label and shows no gallery.
        if (dbMezzo == null || dbMezzo.getTabId() == null) {
            scrittaDoc.setVisibility(View.GONE);
            return;
        } else {
            scrittaDoc.setVisibility(View.VISIBLE);
        }
        // Each refresh builds a new adapter over the current files. The same list also backs the
        // slider's remove and OK buttons.
        images = TabAdapter.fetchImages(dbMezzo.getTabId(), context);
        horizontalAdapter = new HorizontalAdapter(images, getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        horizontal_recycler_view.setLayoutManager(layoutManager);
        horizontal_recycler_view.setAdapter(horizontalAdapter);
    }

    /**
     * ActionBar menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item runs registra. If the name is empty it only shows the field error, and the
        // screen stays open.
        switch (item.getItemId()) {
            case R.id.save: {
                registra();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Copies the form into dbMezzo and saves it, together with the pending header photo, the
     * preference-backed options and the Bluetooth link. It then sets BluetoothReceiver's enabled
     * state, broadcasts a refresh and finishes. It returns false without saving only when the name
     * is empty; after a successful save it returns true.
     */
    private boolean registra() {
        SqlMezzo sqlMezzo = new SqlMezzo(true);
        int anno;
        try {
            anno = Integer.parseInt(this.anno.getText().toString());
            dbMezzo.setAnno(anno);
        } catch (NumberFormatException ex) {
            dbMezzo.setAnno(0);
        }
        // The name is the only required field. The error text is built from a format string plus
        // the field's label.
        if (nomeAuto.getText().toString().equals("")) {
            nomeAuto.setError(String.format(Locale.getDefault(), context.getString(R.string.errore_dato), context.getString(R.string.nomeauto)));
            return false;
        }
        dbMezzo.setNome(nomeAuto.getText().toString());
        dbMezzo.setTarga(targa.getText().toString());
        dbMezzo.setNote(note.getText().toString());
        dbMezzo.setModel(model.getText().toString());
        dbMezzo.setVin(vin.getText().toString());
        dbMezzo.setInsuranceId(insuranceId.getText().toString());
        if (valore.getText().toString().equals("")) {
            dbMezzo.setValore(0);
            dbMezzo.setValoreAttuale(0);
        } else {
            try {
                dbMezzo.setValore(numberFormat.parse(valore.getText().toString()).doubleValue()); // prova con , o . per i decimali
            } catch (ParseException ex) {
                try {
                    dbMezzo.setValore(currencyFormat.parse(valore.getText().toString()).doubleValue()); // prova con , o . per i decimali
                } catch (ParseException ex1) {
                    dbMezzo.setValore(0);
                    ex1.printStackTrace();
                }
            }
            try {
                dbMezzo.setValoreAttuale(numberFormat.parse(valoreAttuale.getText().toString()).doubleValue()); // prova con , o . per i decimali
            } catch (ParseException ex) {
                try {
                    dbMezzo.setValoreAttuale(currencyFormat.parse(valoreAttuale.getText().toString()).doubleValue()); // prova con , o . per i decimali
                } catch (ParseException ex1) {
                    dbMezzo.setValoreAttuale(0);
                    ex1.printStackTrace();
                }
            }
        }
        // Set only when both fuel types change, both new types are non-zero and they differ from
        // each other. For example, a stored 1 and 2 swapped to 2 and 1 sets it, while changing
        // only the first fuel does not. After the save, SqlRif is run for the vehicle's id.
        boolean rifareTipi = false;
        if (dbMezzo.getAlimentazione1() != spinTipo1.getSelectedItemPosition()
                && dbMezzo.getAlimentazione2() != spinTipo2.getSelectedItemPosition()
                && spinTipo1.getSelectedItemPosition() > 0
                && spinTipo2.getSelectedItemPosition() > 0
                && spinTipo1.getSelectedItemPosition() != spinTipo2.getSelectedItemPosition())
            rifareTipi = true;
        dbMezzo.setAlimentazione1(spinTipo1.getSelectedItemPosition());
        dbMezzo.setUm1(spinUm1.getSelectedItemPosition());
        // With bifuel off, the second fuel type and unit are saved as 0, which is how the loader
        // and allowBackPressed recognise a single-fuel vehicle.
        if (switchBifuel.isChecked()) {
            dbMezzo.setAlimentazione2(spinTipo2.getSelectedItemPosition());
            dbMezzo.setUm2(spinUm2.getSelectedItemPosition());
        } else {
            dbMezzo.setAlimentazione2(0);
            dbMezzo.setUm2(0);
        }
        dbMezzo.setAttivo(switchActive.isChecked() ? 1 : 0);
        dbMezzo.setUnitaDistanza(spinDistance.getSelectedItemPosition());
        dbMezzo.setUnitaConsumo(spinConsumption.getSelectedItemPosition());

        // Unlike allowBackPressed, a field that does not parse here leaves the record's earlier
        // value in place rather than setting 0.
        try {
            dbMezzo.setOdoAcquisto(Integer.parseInt(odoPurchase.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        try {
            dbMezzo.setOdoVendita(Integer.parseInt(odoSell.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        try {
            dbMezzo.setMisuraSerbatoio1(Double.parseDouble(capacita1.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        try {
            dbMezzo.setMisuraSerbatoio2(Double.parseDouble(capacita2.getText().toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        dbMezzo.setMediaKmGiorno(30);
        dbMezzo.setDataAcquisto(dataAcquisto);
        dbMezzo.setDataVendita(dataVendita);
        if (switchUsaCategorie.isChecked())
            dbMezzo.setUsaCategorie(1);
        else
            dbMezzo.setUsaCategorie(0);
        // The preview labels are saved, not the edit fields, so the comma-to-dot replacement from
        // the watchers ends up in the stored names.
        dbMezzo.setCategoria1(cat1.getText().toString());
        dbMezzo.setColoreCat1(cheColore1);
        dbMezzo.setCategoria2(cat2.getText().toString());
        dbMezzo.setColoreCat2(cheColore2);
        dbMezzo.setCategoria3(cat3.getText().toString());
        dbMezzo.setColoreCat3(cheColore3);
        dbMezzo.setCategoria4(cat4.getText().toString());
        dbMezzo.setColoreCat4(cheColore4);

        // With the second-unit switch on, first unit 0 stores 2 as the alternate unit and any
        // other first unit stores 1. With the switch off, 0 is stored.
        if (switchSecondaMisura.isChecked()) {
            if (dbMezzo.getUm1() == 0) dbMezzo.setUm1Alt(2);
            else dbMezzo.setUm1Alt(1);
        } else {
            dbMezzo.setUm1Alt(0);
        }

        // The returned id is used for all later keys, so a new vehicle gets its photo, options and
        // link under the id assigned here.
        String nuovoId = sqlMezzo.registraMezzo(dbMezzo);

        // Only a photo picked during this edit is written. Otherwise the stored photo stays as it
        // is.
        if (registraFoto) {
            dbFoto.setIdMezzo(nuovoId);
            sqlMezzo.registraFoto(dbFoto);
        }

        if (rifareTipi) {
            new SqlRif().switchTipoCarburante(nuovoId);
        }

        // Each option is stored under its own key plus the vehicle id. The depreciation key holds
        // the opposite of the switch, and the separate-costs key exists only for vehicles with a
        // second fuel.
        variePreferenze.edit().putBoolean("calcolo_consumo_" + nuovoId, radioRiserva.isChecked()).apply(); // true riserva oppure false pieno
        variePreferenze.edit().putBoolean("no_ammortamento_" + nuovoId, !switchAmmortamento.isChecked()).apply(); // è il contrario :-)
        if (dbMezzo.getAlimentazione2() > 0) {
            variePreferenze.edit().putBoolean("bifuel_separate_" + nuovoId, switchSeparate.isChecked()).apply();
        } else {
            variePreferenze.edit().remove("bifuel_separate_" + nuovoId).apply();
        }
        // Once any vehicle is saved, the type and brand hints stop appearing unforced.
        variePreferenze.edit().remove("tooltip_vehicle_type").apply();
        variePreferenze.edit().remove("tooltip_vehicle_brand").apply();

        // Any earlier link for this vehicle is removed first. The new link is then written under
        // "bluetooth_" plus the device address. For example, name "Car" on vehicle "7" with
        // auto-trip on stores "7\tCar##__##*PARKING*,*AUTO_TRIP*". With the switch off, any
        // existing link is removed.
        if (switchUseBluetooth.isChecked() && btCar != null && btCar.getAddress() != null) {
            if (btCar.getName() == null) btCar.setName("");
            // prima cerco se c'era già vecchio indirizzo associato
            String nomeBluetooth = cercaSeBluetooth(nuovoId);
            if (!nomeBluetooth.equals("")) { // già presente, lo levo per rimetterlo come nuovo
                variePreferenze.edit().remove(nomeBluetooth).apply();
            }
            String customString = btCar.getName() + "##__##";
            customString = customString + "*PARKING*";
            if (switchAutoTrip.isChecked()) {
                customString = customString + ",*AUTO_TRIP*";
            }
            variePreferenze
                    .edit()
                    .putString("bluetooth_" + btCar.getAddress(), nuovoId + "\t" + customString)
                    .apply();
        } else {
            String nomeBluetooth = cercaSeBluetooth(nuovoId);
            if (!nomeBluetooth.equals("")) { // è presente lo levo
                variePreferenze.edit().remove(nomeBluetooth).apply();
            }
        }
        // The receiver component is enabled when any "bluetooth_" key exists, for any vehicle, and
        // disabled when none does. DONT_KILL_APP keeps the app running through the change, and any
        // failure is only logged.
        boolean attivoParcheggio = false;
        for (Map.Entry<String, ?> entry : variePreferenze.getAll().entrySet()) {
            if (entry.getKey().startsWith("bluetooth_")) {
                attivoParcheggio = true;
                break;
            }
        }
        try {
            PackageManager pm = MyApplication.getInstance().getPackageManager();
            ComponentName componentName = new ComponentName(context, BluetoothReceiver.class);
            if (attivoParcheggio)
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            else
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Local broadcast of RINFRESCA_MEZZI, the same one sent after a removal.
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

        getActivity().finish();
        return true;
    }

    /**
     * Returns the preference key of the link whose stored vehicle id equals idMezzo, or "" when
     * there is none. Every "bluetooth_" entry is split on the tab, and the first part is compared.
     * For example, a value "7\tCar##__##*PARKING*" matches id "7". If several keys match, the last
     * one met in getAll's iteration order wins.
     */
    private String cercaSeBluetooth(String idMezzo) {
        String nomeBluetooth = "";

        for (Map.Entry<String, ?> entry : variePreferenze.getAll().entrySet()) {
            if (entry.getKey().startsWith("bluetooth_")) {
                String entrata = entry.getValue().toString();
                String[] splittato = entrata.split("\t");
                if (splittato.length > 1) {
                    String idiceMezzo = splittato[0];
                    String nomeRimasto = splittato[1];
                    if (idiceMezzo.equals(idMezzo)) {
                        nomeBluetooth = entry.getKey();
                    }
                }
            }
        }
        return nomeBluetooth;
    }

    /**
     * Asks for the options menu and registers the gallery receiver on the context DBAdapter
     * provides. onDestroyView unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver((receiver), new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vehicle_menu, menu);
    }

    /**
     * Clears the root view reference and unregisters the receiver, so refreshFoto is not called by
     * broadcasts after the views are gone.
     */
    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
        if (receiver != null)
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
    }

    /**
     * A RINFRESCA_PDF broadcast on the LOCALE action reloads the gallery. Other types of broadcast
     * are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipo.equals("RINFRESCA_PDF")) {
                refreshFoto();
            }
        }
    };

    /**
     * Tooltips are anchored to views that move on rotation, so all of them are dismissed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("Config change");
        pulisciTooltip();
    }

    /**
     * Returns the prefix for the next document page of a vehicle, in the form id#page#. It scans
     * the photos folder for image or PDF files whose names start with the id and have at least
     * three "#"-separated parts. For example, "12#1#a.jpg" and "12#3#b.pdf" give "12#4#", a file
     * "12#5.jpg" is skipped, and an empty or missing folder gives "12#1#".
     */
    private String getNomeFoto(String idMezzo) {
        String percorso = getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator;
        File[] elencoFile = new File(percorso).listFiles();
        int ultimaPagina = 0;
        if (elencoFile != null && elencoFile.length > 0) {
            for (File file : elencoFile) {
                if (file.getName().startsWith(idMezzo)) {
                    if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".pdf")) {
                        String[] nome = file.getName().split("#");
                        if (nome.length > 2) {
                            String veicolo = nome[0];
                            String pagina = nome[1];
                            int pag = 0;
                            try {
                                pag = Integer.parseInt(pagina);
                                if (ultimaPagina < pag) ultimaPagina = pag;
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return idMezzo + "#" + (ultimaPagina + 1) + "#";
    }

    /**
     * Stores the picked day in the field named by the dialog tag, formats it with an abbreviated
     * month and year, and adds the clear icon.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        System.out.println("Con diaologo " + view.getTag());
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The sale date is set to the last millisecond of its day, 23:59:59.999, so any time on
        // that day compares as not later than dataVendita.
        if (view.getTag().equals("dataVendita")) {
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            dataVendita = calendar.getTimeInMillis();
            vendita.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            mettiDrawable(vendita, calendar.getTimeInMillis());
        } else {
            // The purchase date is set to the first millisecond of its day, 00:00:00.000, so the
            // whole day counts as on or after it.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            dataAcquisto = calendar.getTimeInMillis();
            acquisto.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            mettiDrawable(acquisto, calendar.getTimeInMillis());
        }
    }

    /**
     * Shows the given images in a paging slider. In header mode OK adopts the shown file as the
     * pending header photo, and redo and remove are blanked. In gallery mode OK reloads the
     * documents, redo marks the current page to be replaced by the next pick, and remove deletes
     * it.
     */
    private void visualizzaFoto(final ArrayList<Image> imagesQueste, final int quale, final boolean isHeader) {
        fotoDaRifare = null;
        System.out.println("Okokokokoko visualizza foto");
        // With autoDismiss off, the dialog stays open after redo and remove, so the user can keep
        // paging. Each handler closes it only where needed.
        View view1 = (dialogFoto = new MaterialDialog.Builder(context)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500)
                .negativeColorRes(R.color.grey_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(R.string.redo))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The header file saved by the click handler is decoded again. If it
                        // cannot be opened, the dialog stays open and nothing changes. Otherwise
                        // it becomes the pending header photo that registra saves.
                        if (isHeader) {
                            Bitmap laFoto = null;
                            try {
                                File file = new File(imagesQueste.get(0).getLarge());
                                TabAdapter acorn = TabAdapter.getInstance();
                                laFoto = acorn.decodeUri(getActivity(), Uri.fromFile(file));
                            } catch (FileNotFoundException ex) {
                                ex.printStackTrace();
                                return;
                            }
                            header.setImageBitmap(laFoto);
                            dbFoto.setLaFoto(laFoto);
                            registraFoto = true;
                            modificato = true;
                        } else {
                            // In gallery mode, the list is reloaded in place, so the adapters that
                            // share it see the current files. An empty result closes the dialog.
                            ArrayList<Image> nuovoa = TabAdapter.fetchImages(dbMezzo.getTabId(), getContext());
                            images.clear();
                            images.addAll(nuovoa);
                            refreshFoto();
                            if (images.size() > 0) {
                                myViewPagerAdapter.notifyDataSetChanged();
                            } else {
                                dialogFoto.dismiss();
                            }
                        }
                        dialogFoto.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only records the shown image's name. The next PICK_IMAGE_ID result is
                        // then saved under that name, replacing the file, unless paging or another
                        // pick clears it first.
                        File file = new File(imagesQueste.get(viewPager.getCurrentItem()).getLarge());
                        fotoDaRifare = imagesQueste.get(viewPager.getCurrentItem()).getName();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Deletes the shown page through TabAdapter and reloads the list. An index
                        // past the list deletes nothing but still reloads. When no pages are left,
                        // the dialog closes.
                        String filePath = null;
                        if (viewPager.getCurrentItem() >= images.size()) {
                        } else {
                            // The name is passed without its extension, for example "12#1#a" for
                            // "12#1#a.jpg".
                            filePath = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                            TabAdapter.getInstance().cancellaFoto(filePath);
                        }
                        fotoDaRifare = null;
                        ArrayList<Image> nuovoa = TabAdapter.fetchImages(dbMezzo.getTabId(), getContext());
                        images.clear();
                        images.addAll(nuovoa);
                        refreshFoto();
                        if (images.size() > 0) {
                            myViewPagerAdapter.notifyDataSetChanged();
                        } else {
                            dialogFoto.dismiss();
                        }
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                })
                .build())
                .getCustomView();
        // The dialog must be showing before its action buttons and custom view are set up below.
        dialogFoto.show();

        // A single header photo cannot be redone or removed here, so those two buttons lose their
        // text.
        if (isHeader) {
            dialogFoto.getActionButton(DialogAction.NEGATIVE).setText("");
            dialogFoto.getActionButton(DialogAction.NEUTRAL).setText("");
        }

        viewPager = (ViewPager) view1.findViewById(R.id.viewpager);
        lblCount = (TextView) view1.findViewById(R.id.lbl_count);
        lblTitle = (TextView) view1.findViewById(R.id.title);
        lblDate = (TextView) view1.findViewById(R.id.date);
        final ImageView mano = (ImageView) view1.findViewById(R.id.mano);
        final LinearLayout barraScura = (LinearLayout) view1.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);

        System.out.println("aaaaaVVVVVV img sz " + imagesQueste.size() + " quale " + quale);
        // An index past the list opens on the first image instead.
        if (imagesQueste.size() > quale) selectedPosition = quale;
        else selectedPosition = 0;
        // The adapter pages over the list it is given, and the page listener clears any pending
        // redo whenever the user swipes.
        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), imagesQueste, null);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setCurrentItem(selectedPosition);
        // With more than one image, a hand hint appears and then fades out, showing that the
        // slider can be swiped.
        if (imagesQueste.size() > 1) {
            mano.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator.animate(mano).cancel();
                    ViewPropertyAnimator.animate(mano).alpha(0).setDuration(300).setListener(null).start();

                }
            }, 400);
        }
    }

    private void chiedePermessoWrite() {
    }

    /**
     * Switching pages cancels any redo chosen for the previous page, so a later pick cannot
     * overwrite the wrong file.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            fotoDaRifare = null;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    };

    /**
     * Shows the vehicle's document files as thumbnails. Tapping one opens the slider on the
     * fragment's images list at that position. refreshFoto builds a new adapter on every refresh.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
        Context context;
        List<Image> horizontalList = Collections.emptyList();

        public HorizontalAdapter(List<Image> horizontalList, Context context) {
            this.horizontalList = horizontalList;
            this.context = context;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_horizontal_image, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Caching is off in both memory and disk, so a file rewritten under the same name, as
            // a redo does, is loaded again instead of shown from cache.
            Uri uri = Uri.fromFile(new File(horizontalList.get(position).getLarge()));
            Glide.with(VeicoloDettaglioFragment.this).load(uri).apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)).into(holder.imageView);
            // Entries that come from a PDF get a white background behind the thumbnail.
            if (horizontalList.get(position).getFilePdf() != null && !horizontalList.get(position).getFilePdf().equals("")) {
                holder.imageView.setBackgroundColor(Color.WHITE);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("Cliccato: " + position);
                    // The slider opens on the shared images list in gallery mode, so its remove
                    // and OK buttons work on the same list this adapter shows.
                    visualizzaFoto(images, position, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return horizontalList.size();
        }

        /**
         * Holds the single thumbnail view of a row, bound in onBindViewHolder.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imageview);
            }
        }
    }
}
