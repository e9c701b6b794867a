/*
 * Lets the user add, edit or delete an invoice that is stored as one header maintenance record
 * plus a list of detail rows. The header is loaded from the "tabId" extra, or a new one is
 * created. Its rows are kept in leRighe and edited through a shared icon-grid dialog. totale is
 * the typed invoice total, and totaleRimanente is that total minus the row prices; registra stores
 * the remainder as the header's price. On save, the header gets the id prefix + ",0000" and the
 * rows get ",0001" onward, rows missing from the list are deleted, and a refresh broadcast is
 * sent. Photos and PDFs are attached under the header id, or under "temp" before the first save. A
 * station chosen in the place picker comes back as a local broadcast and reaches the workshop
 * field through mHandler.
 */
package com.dorvano.myfuellog2.spese;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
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
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.dorvano.myfuellog2.util.ImagePicker;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsButton;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Activity utilizzato per inserire, modificare o visualizzare una fattura. Richiama il CustomGridSpeseViewAdapter per la
 * scelta delle icone delle spese. Per la modifica/cancellazione di una fattura si aspetta l'extra "tabId", chiave del
 * record di manutenzione da editare.
 */
public class SpeseInserisciFattura extends BaseActivity implements DatePickerDialog.OnDateSetListener, OnMapReadyCallback {

    /**
     * Sent with every place-picker launch and compared in the receiver, so only a
     * "SCELTO_STAZIONE" broadcast carrying this tag updates this screen's station data.
     */
    private static final String tagPicker = "speseInserisciFattura";

    private LayoutInflater linflater;
    private LinearLayout llDisplayData;
    private ImageView iconaSpesa, cheIcona;
    private RelativeLayout parteFoto;
    /**
     * Header record of the invoice. It is read from the database when editing or built with init()
     * for a new invoice. Once saved, its tabId ends in ",0000" and the part before the comma is
     * the prefix shared by every row of the invoice.
     */
    private DbManutenzione nuovaManutenzione;
    /**
     * Vehicle read with the "veicoloAttivo" preference. When getUnitaDistanza() is 2, the odometer
     * field holds hours while the record stores minutes, so values are multiplied or divided by 60
     * on the way in and out.
     */
    private DbMezzo dbMezzo;
    private TextView edData, nomeIntervento, totaleMancante, lblCount, lblTitle, lblDate;
    private AppCompatEditText edImporto, edOdo, edNoteGen, edPrezzo, edNote, edOfficina;
    private ImageView laFoto, laFoto2, bottoneAccept;
    private TextInputLayout layoutEdImporto, layoutEdOdo, layoutEdPrezzo;
    /**
     * iconaScelta is the expense key picked in the dialog that is open now. iconaFattura is the
     * header's expense key; registra refuses to save while it is null, and it survives recreation
     * through onSaveInstanceState.
     */
    private String iconaScelta, iconaFattura;
    private String udid, myStazione, myPlaceId, myIndirizzoStazione;
    private double myLatitudine, myLongitudine;
    /**
     * modificato is set by the text watchers, the date picker and the expense dialog, and it makes
     * back or home ask before leaving. nuova is true when no stored record matched "tabId".
     * vistoMano keeps the swipe hint in the photo slider to one showing per activity instance.
     */
    private boolean modificato, nuova, visualizzaToast, vistoMano = false;
    private ArrayList<Distributore> leStazioni;
    /**
     * Default shared preferences. They supply the active vehicle id in onCreate and the
     * "alternate_photos" switch that picks the photo source dialog in prendiImmagine.
     */
    SharedPreferences variePreferenze;
    /**
     * Detail rows in display order. A row's list position + 1 is both the tag on its view and the
     * four-digit suffix it gets when registra saves it, so reordering or removing rows changes the
     * ids written to the database.
     */
    private ArrayList<DbManutenzione> leRighe;
    /**
     * Latest result of TabAdapter.fetchImages. cercaFoto, visualizzaFoto and the PICK_IMAGE_ID
     * result all reassign it, and the slider's delete button indexes into it by the current page.
     */
    private ArrayList<Image> images;
    private MyViewPagerAdapter myViewPagerAdapter;
    CustomGridSpeseViewAdapter customGridAdapter;
    GridView gridView;
    /**
     * Medium-length date format in the default locale, used both when the record loads and after a
     * date is picked, so edData always shows the same style.
     */
    private DateFormat dfBreve;
    /**
     * totale is the invoice total from edImporto. totaleRimanente is totale minus the sum of the
     * row prices, computed in ricalcolaTotale, and it is the value saved as the header's price.
     * Example: total 100 with rows 30 and 20 gives 50.
     */
    private double totale, totaleRimanente;
    private boolean uscitaStazione;
    private SupportMapFragment mapFragment;
    /**
     * Marker placed at the header's stored position in onMapReady, with its info window opened at
     * once.
     */
    private Marker originalMarker;
    /**
     * Staging coordinates filled by the station broadcast or by visualizzaMappa before they are
     * copied into the header record.
     */
    private double newLatitudine, newLongitudine;
    private MaterialDialog dialogFoto;
    private File file;
    private ViewPager viewPager;
    private int selectedPosition;
    private String uriFoto;
    /**
     * UPDATE_STAZIONE and MESSO_PDF are message codes handled by mHandler. PDF, GALLERY, CAMERA
     * and PICK_IMAGE_ID are request codes matched in onActivityResult, and PLACE_PICKER_REQUEST is
     * passed to the place picker.
     */
    private static final int UPDATE_STAZIONE = 3;
    private static final int PLACE_PICKER_REQUEST = 2;
    private static final int METTI_REFRESH = 4;
    private static final int MESSO_PDF = 5;
    private static final int PICK_IMAGE_ID = 234;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int PDF = 939;
    private static final int GALLERY = 937;
    private static final int CAMERA = 938;

    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper. The broadcast receiver posts station updates to it.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the whole screen in one pass: the active vehicle, the photo cleanup, the button
        // listeners, the new-or-edit decision, the row list, the station handler, the text
        // watchers and the local broadcast receiver. Several steps depend on the ones before them,
        // as the comments below note.
        super.onCreate(savedInstanceState);

        // The dark theme is applied before setContentView, because a theme set after the views are
        // inflated does not restyle them.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_inserisci_fattura);

        LinearLayout perMargine = findViewById(R.id.per_margine);
        RelativeLayout.LayoutParams paramsPerMargine = (RelativeLayout.LayoutParams) perMargine.getLayoutParams();

        // Qui mi alzo di altezza toolbar
        int[] altezzaMenu = MainActivity.aggiustaToolBar(this);
        // aggiustaToolBar returns two values: index 1 becomes the spacer height and index 0 its
        // top margin.
        paramsPerMargine.height = altezzaMenu[1];
        paramsPerMargine.topMargin = altezzaMenu[0];
        perMargine.setLayoutParams(paramsPerMargine);

        // Starts with an empty list so the size() calls and mettiTutteLeRighe work for a new
        // invoice that has no rows yet.
        leRighe = new ArrayList<>(10);

        udid = "";
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With no active vehicle stored, udid stays empty, and that empty id is passed to getMezzo
        // and later set as the vehicle of every saved record.
        udid = variePreferenze.getString("veicoloAttivo", "");
        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);

        // Removes photos whose names start with "temp". A new invoice shows "temp" photos until it
        // is saved, so this keeps leftovers from an earlier unsaved invoice off the screen.
        TabAdapter.getInstance().cancellaFotoAllPrefisso("temp");

        edImporto = findViewById(R.id.edImporto);
        layoutEdImporto = findViewById(R.id.layout_edImporto);
        nomeIntervento = findViewById(R.id.nome_intervento);
        cheIcona = findViewById(R.id.che_icona);
        totaleMancante = findViewById(R.id.totale_mancante);
        edData = findViewById(R.id.edData);
        edOdo = findViewById(R.id.edOdo);
        layoutEdOdo = findViewById(R.id.layout_edOdo);
        edNoteGen = findViewById(R.id.edNote);
        llDisplayData = findViewById(R.id.llDIsplayForToDoInflater);
        linflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // In hours mode, the hint switches to hours and the field accepts decimals, because
        // registra parses this field as a double and multiplies it by 60. In the other mode the
        // value must be a whole integer.
        if (dbMezzo.getUnitaDistanza() == 2) {
            layoutEdOdo.setHint(getApplicationContext().getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }

        // Bottone per lanciare una ricerca di posizionamento
        IconicsButton bottoneSearch = findViewById(R.id.bottone_search);
        bottoneSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the header has no position (both coordinates 0), the picker is centred on
                // myLatitudine/myLongitudine, which stay 0 for a new invoice. Otherwise it is
                // centred on the stored position. 1000 is passed as the radius argument.
                if (nuovaManutenzione.getLatitudine() == 0 && nuovaManutenzione.getLongitudine() == 0) {
                    TabAdapter.lanciaPlacePicker(1000d, myLatitudine, myLongitudine, SpeseInserisciFattura.this, tagPicker, PLACE_PICKER_REQUEST);
                } else {
                    TabAdapter.lanciaPlacePicker(1000d, nuovaManutenzione.getLatitudine(), nuovaManutenzione.getLongitudine(), SpeseInserisciFattura.this, tagPicker, PLACE_PICKER_REQUEST);
                }

            }
        });

        // Restores the unsaved rows, the total and the header icon after recreation. The remainder
        // label is recomputed at once; totaleMancante was already looked up above, so
        // ricalcolaTotale can write to it.
        if (savedInstanceState != null) {
            leRighe = (ArrayList<DbManutenzione>) savedInstanceState.getSerializable("leRighe");
            totale = savedInstanceState.getDouble("totale");
            iconaFattura = savedInstanceState.getString("iconaFattura");
            if (iconaFattura != null) {
                // The restored header icon is drawn the same way as everywhere else: a bitmap if
                // present, otherwise an icon-font drawable of 48 dp in the icon's colour,
                // otherwise a resource id.
                nomeIntervento.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaFattura));
                IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(iconaFattura);
                if (iconaSpesa.getBitmap() != null) {
                    cheIcona.setImageBitmap(iconaSpesa.getBitmap());
                } else if (iconaSpesa.getIcon() != null) {
                    Drawable icon  = new IconicsDrawable(getApplicationContext())
                            .icon(iconaSpesa.getIcon())
                            .color(iconaSpesa.getColor())
                            .sizeDp(48);
                    cheIcona.setImageDrawable(icon);
                } else {
                    cheIcona.setImageResource(iconaSpesa.getResId());
                }

            }

            ricalcolaTotale();

        }


        ImageView bottoneDelete = findViewById(R.id.bottone_delete);
        ImageView bottoneMappa = findViewById(R.id.bottone_mappa);

        // Qui mi preparo a prendere la foto
        ImageView bottoneFoto = findViewById(R.id.bottone_foto);
        bottoneFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prendiImmagine();
            }
        });

        bottoneAccept = (ImageView) findViewById(R.id.bottone_accept);
        bottoneAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                // The screen closes only when registra saved successfully. On a validation error
                // it stays open with the error shown on the offending field.
                if (registra()) {
                    finish();
                }
            }
        });

        // Cancella l'intera fattura con tutte le sue righe
        bottoneDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                new MaterialDialog.Builder(SpeseInserisciFattura.this)
                        .title(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.remove), getResources().getString(R.string.invoices)))
                        .positiveText(R.string.remove)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Deletes the header first, then reloads the rows by the header's
                                // tabId and deletes each one. A "RINFRESCA" broadcast follows, and
                                // photos named with the header id as prefix are removed before the
                                // screen closes.
                                SqlManutenzione sqlMotivato = new SqlManutenzione(true);
                                sqlMotivato.deleteManutenzione(nuovaManutenzione.getTabId(), nuovaManutenzione.getToDo());

                                // leRighe is overwritten with the database rows here. That is
                                // harmless, because finish() follows.
                                leRighe = sqlMotivato.getAllManutenzioneFattura(nuovaManutenzione.getTabId());
                                for (DbManutenzione dbManutenzione : leRighe) {
                                    sqlMotivato.deleteManutenzione(dbManutenzione.getTabId(), dbManutenzione.getToDo());
                                }

                                Intent intent = new Intent();
                                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA");
                                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                                TabAdapter.getInstance().cancellaFotoAllPrefisso(nuovaManutenzione.getTabId());
                                dialog.dismiss();
                                finish();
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


        bottoneMappa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                // false opens the map dialog with the OK button, which copies the staged station
                // into the header.
                visualizzaMappa(v, false);
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
           setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();

            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }

            if (ab != null) {
                ab.setTitle(dbMezzo.getNome());
            }

        }
        // Swaps the up arrow for a white one whatever the theme.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);


        // Cerco il tipo di operazione che devo fare (nuovo, cancella, edita)
        nuovaManutenzione = null;

        // Edit mode needs a non-null "tabId" extra and a record returned for it. If either is
        // missing, the code below falls back to a new invoice.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("tabId") != null) {
            SqlManutenzione sqlManutenzione = new SqlManutenzione();
            nuovaManutenzione = sqlManutenzione.getManutenzione(getIntent().getExtras().getString("tabId"));
        }

        dfBreve = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        if (nuovaManutenzione == null) {
            // A new invoice is dated now and bound to the active vehicle. Its tabId is only
            // assigned in registra.
            nuovaManutenzione = new DbManutenzione();
            nuovaManutenzione.init();
            nuova = true;
            nuovaManutenzione.setDataManutenzione(System.currentTimeMillis());
            nuovaManutenzione.setMezzoId(udid);
            edData.setText(dfBreve.format(nuovaManutenzione.getDataManutenzione()));

        } else {
            nuova = false;
            SqlManutenzione sqlGeneric = new SqlManutenzione();
            // After recreation the restored rows are kept instead of reloaded, so rows added or
            // removed before the rotation are not lost.
            if (savedInstanceState == null) {
                leRighe = sqlGeneric.getAllManutenzioneFattura(nuovaManutenzione.getTabId());
            }

            edData.setText(dfBreve.format(nuovaManutenzione.getDataManutenzione()));
            // The stored icon is used only when no icon came from the saved state, so an icon
            // picked before recreation wins.
            if (savedInstanceState == null || iconaFattura == null) {
                iconaFattura = nuovaManutenzione.getIcona();
            }
            nomeIntervento.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaFattura));
            IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(iconaFattura);
            if (iconaSpesa.getBitmap() != null) {
                cheIcona.setImageBitmap(iconaSpesa.getBitmap());
            } else if (iconaSpesa.getIcon() != null) {
                Drawable icon  = new IconicsDrawable(getApplicationContext())
                        .icon(iconaSpesa.getIcon())
                        .color(iconaSpesa.getColor())
                        .sizeDp(48);
                cheIcona.setImageDrawable(icon);
            } else {
                cheIcona.setImageResource(iconaSpesa.getResId());
            }


            if (dbMezzo.getUnitaDistanza() == 2) {
                // Minutes are shown as hours with one decimal, for example 90 becomes "1.5".
                // Locale.US keeps the dot as the separator, so registra can parse the value back.
                edOdo.setText(String.format(Locale.US, "%.1f", ((double) nuovaManutenzione.getOdo() / 60)));
            } else {
                edOdo.setText("" + nuovaManutenzione.getOdo());
            }


            // totaleRimanente starts from the stored remainder, so saving without touching the
            // total writes the same value back.
            totaleRimanente = nuovaManutenzione.getPrezzo();
            totaleMancante.setText(String.format(Locale.getDefault(), "(%s)", TabAdapter.getInstance().getCurrencyFormatter().format(totaleRimanente)));
            // The displayed total rebuilds the invoice amount from the header's remainder plus
            // every row price. Example: remainder 50 and rows 30 and 20 give "100.00". Locale.US
            // keeps the value parseable by Double.parseDouble. After recreation in edit mode, this
            // value replaces the restored totale.
            double addebito = totaleRimanente;
            for (DbManutenzione dbManu : leRighe) {
                addebito+= dbManu.getPrezzo();
            }
            totale = addebito;
            edImporto.setText(String.format(Locale.US, "%.2f", addebito));
            edNoteGen.setText(nuovaManutenzione.getNote());

        }

        // Only a stored invoice can be deleted, so the button is hidden for a new one.
        if (nuova) {
            bottoneDelete.setVisibility(View.GONE);
        } else {
            bottoneDelete.setVisibility(View.VISIBLE);
        }

        // Scelta del tipo di spesa della testata
        LinearLayout laNuovaSpesa = findViewById(R.id.linea_spesa);
        laNuovaSpesa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                // Opens the expense dialog in header mode. numRiga is leRighe.size(), one past the
                // last index, so the dialog's remove button changes no row.
                inserisciSpesa(true, leRighe.size(), null);
            }
        });
        edData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                // prendiDataTempo only opens the picker; onDateSet writes the result into the
                // header.
                prendiDataTempo(v);
            }
        });

        edOfficina = (AppCompatEditText) findViewById(R.id.edOfficina);

        // For an existing invoice, the workshop, address and coordinates are copied into the
        // fields. A null address becomes an empty string.
        if (nuova) {
            uscitaStazione = true;
        } else {
            edOfficina.setText(nuovaManutenzione.getOfficina());
            if (nuovaManutenzione.getIndirizzo() == null) {
                myIndirizzoStazione = "";
            } else {
                myIndirizzoStazione = nuovaManutenzione.getIndirizzo();
            }
            myLatitudine = nuovaManutenzione.getLatitudine();
            myLongitudine = nuovaManutenzione.getLongitudine();
        }

        // Builds the row list only now, when leRighe holds either the restored rows or the rows
        // loaded from the database.
        mettiTutteLeRighe();

        // Runs on the main thread. UPDATE_STAZIONE writes the station text into edOfficina, which
        // triggers its text watcher and sets modificato, and then asks TabAdapter to stop location
        // updates. MESSO_PDF re-reads the attached images.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case UPDATE_STAZIONE:
                        // Aggiorna info la stazione di servizio
                        System.out.println("Caso update stazione " + msg.obj);

                        if (edOfficina != null) {
                            uscitaStazione = true;
                            edOfficina.setText((String) msg.obj);
                            // visualizzaToast is only read here; while it is false, the station
                            // change shows no toast.
                            if (visualizzaToast) {
                                try {
                                    Toast.makeText(SpeseInserisciFattura.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        TabAdapter.getInstance().stopLocation();
                        break;

                    case MESSO_PDF:
                        cercaFoto(nuovaManutenzione);
                        break;
                }

            }
        };

        laFoto = findViewById(R.id.la_foto);
        laFoto2 = findViewById(R.id.la_foto2);
        parteFoto = findViewById(R.id.parte_foto);

        // Loads the thumbnails of photos already attached to the header id, or of "temp" photos
        // for a new invoice. The views it needs were looked up just above.
        cercaFoto(nuovaManutenzione);

        // Attached after the initial setText calls, so filling the field from the database does
        // not mark the invoice as modified. Each user edit sets modificato. Text that parses
        // updates totale and the remainder label. Partial input such as "-" fails to parse and
        // leaves totale unchanged.
        edImporto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                modificato = true;
                if (!editable.toString().equals("")) {
                    try {
                        totale = Double.parseDouble(editable.toString());
                        ricalcolaTotale();
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });

        // The same watcher only marks the invoice as modified, so edits to the workshop, notes or
        // odometer trigger the discard prompt.
        edOfficina.addTextChangedListener(textWatcher);
        edNoteGen.addTextChangedListener(textWatcher);
        edOdo.addTextChangedListener(textWatcher);

        // Registered on the manager of the DBAdapter context. onDestroy unregisters from that same
        // manager, so the two calls must keep using the same context source.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    /**
     * Listens on the same action this activity uses for its own "RINFRESCA" and "RINFRESCA_SPESE"
     * broadcasts. Those types match neither branch below and are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");

            if (tipo.equals("RINFRESCA_PDF")) {
                // A PDF conversion is finished, so the thumbnails are re-read to show the rendered
                // page.
                cercaFoto(nuovaManutenzione);
                return;
            } else if (tipo.equals("SCELTO_STAZIONE")) {
                String tag = intent.getStringExtra("tag");

                // Picker results meant for other screens carry a different tag and are skipped.
                if (tag != null && tag.equals(tagPicker)) {
                    Distributore scelta = intent.getParcelableExtra("stazione");

                    newLatitudine = scelta.getLatitudine();
                    newLongitudine = scelta.getLongitudine();
                    myIndirizzoStazione = scelta.getIndirizzo();
                    myStazione = scelta.getNome();
                    myPlaceId = scelta.getIdStazione();

                    System.out.println("indirizzo " + myIndirizzoStazione);


                    // When the station has no name, the handler gets the no_station text preceded
                    // by a line separator instead.
                    if (myStazione != null && !myStazione.equals("")) {
                        // The message is queued, so the handler runs only after onReceive returns.
                        // Its text therefore replaces what the edOfficina.setText call below
                        // writes.
                        Message.obtain(mHandler, UPDATE_STAZIONE, myStazione).sendToTarget();
                    } else {
                        Message.obtain(mHandler, UPDATE_STAZIONE, String.format(Locale.getDefault(), "%n%s", getResources().getString(R.string.no_station))).sendToTarget();
                    }
                    // The header is updated at once, so the picked position is saved even if the
                    // map dialog is never opened.
                    nuovaManutenzione.setLatitudine(newLatitudine);
                    nuovaManutenzione.setLongitudine(newLongitudine);
                    nuovaManutenzione.setIndirizzo(myIndirizzoStazione);
                    nuovaManutenzione.setOfficina(myStazione);
                    nuovaManutenzione.setPlaceId(myPlaceId);

                    if (edOfficina != null) {
                        edOfficina.setText(myStazione);
                    }

                    // myLatitudine/myLongitudine become the centre for the next picker launch.
                    myLatitudine = newLatitudine;
                    myLongitudine = newLongitudine;
                }
            }

        }

    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            modificato = true;
        }
    };

    /**
     * Validates first and returns false with no database write on the first failure: header
     * expense missing, total empty, total unparseable, odometer unparseable. Then it assigns ids,
     * writes the header and the rows, deletes stored rows that are no longer listed, and sends
     * "RINFRESCA_SPESE". It returns true only after every step has run.
     */
    private boolean registra() {
        int kmnew;

        if (iconaFattura == null) {
            // The hint is anchored to the header icon and can't be dismissed by touch, so it stays
            // until removed elsewhere.
            new Tooltip.Builder(cheIcona)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.red_600))
                    .setTextColor(ContextCompat.getColor(this, R.color.white))
                    .setTextSize(R.dimen.no_chart_data)
                    .setCornerRadius(6)
                    .setCancelable(true)
                    .setGravity(Gravity.BOTTOM)
                    .setText(DBAdapter.getInstance().getContext().getString(R.string.choose_expense))
                    .setMargin(0)
                    .setCancelable(false)
                    .setDismissOnClick(false)
                    .show();

            return false;
        }

        if (edImporto.getText().toString().equals("")) {
            layoutEdImporto.setError(getString(R.string.mandatory));
            return false;
        }

        try {
            totale = Double.parseDouble(edImporto.getText().toString());
        } catch (NumberFormatException nfe) {
            layoutEdImporto.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.total)));
            return false;
        }

        if (dbMezzo.getUnitaDistanza() == 2) {
            try {
                // Hours are turned into whole minutes with rounding. Example: "1.5" gives 90, and
                // "0.01" gives 1.
                kmnew = (int) Math.round(Double.parseDouble(edOdo.getText().toString()) * 60);
            } catch (NumberFormatException nfe) {
                layoutEdOdo.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.time_hours)));
                return false;
            }
        } else {
            try {
                // In distance mode, only an integer is accepted, so "1234.5" shows the odometer
                // error.
                kmnew = Integer.parseInt(edOdo.getText().toString());
            } catch (NumberFormatException nfe) {
                layoutEdOdo.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.odo)));
                return false;
            }
        }
        SqlManutenzione sqlMot = new SqlManutenzione(true);
        Map<String, Integer> mappaIds = new HashMap<>();

        String rifJoin;

        if (nuova) {
            // A new invoice gets a random UUID as the prefix, and the header takes suffix ",0000".
            // Creation and modification times are set only here for the header.
            rifJoin = UUID.randomUUID().toString();
            nuovaManutenzione.setTabId(rifJoin + ",0000");

            nuovaManutenzione.setCreatedAt(System.currentTimeMillis());
            nuovaManutenzione.setModifiedAt(System.currentTimeMillis());
        } else {
            List<DbManutenzione> lista = new ArrayList<>();
            // For an existing invoice, the prefix is the tabId up to its first comma, for example
            // "abc,0000" gives "abc". Each stored row id is put in mappaIds with value 1, meaning
            // "delete unless reused below".
            rifJoin = nuovaManutenzione.getTabId().replaceAll(",.*", "");
            lista = sqlMot.getAllManutenzioneFattura(nuovaManutenzione.getTabId());
            for (DbManutenzione rigaDb : lista) {
                mappaIds.put(rigaDb.getTabId(), 1);
            }
        }

        nuovaManutenzione.setMezzoId(udid);
        nuovaManutenzione.setOdo(kmnew);
        nuovaManutenzione.setNote(edNoteGen.getText().toString());
        nuovaManutenzione.setIcona(iconaFattura);
        // Precision follows the currency formatter's maximum fraction digits. The remainder is
        // rounded half-up to that scale before saving. Example with 2 digits: 12.345678 gives
        // 12.35. BigDecimal(double) starts from the exact binary value of the double.
        int precisione = TabAdapter.getInstance().getCurrencyFormatter().getMaximumFractionDigits();

        BigDecimal bigDecimal = new BigDecimal(totaleRimanente).setScale(precisione, RoundingMode.HALF_UP);

        nuovaManutenzione.setPrezzo(bigDecimal.doubleValue());
        // The place id is overwritten only when the picker supplied one; otherwise the header
        // keeps its stored value.
        if (myPlaceId != null) {
            nuovaManutenzione.setPlaceId(myPlaceId);
        }

        // The workshop text typed in the field wins over any name set by the picker or the map
        // dialog.
        nuovaManutenzione.setOfficina(edOfficina.getText().toString());

        // registraManutenzione returns the saved id. For a new invoice, that id is passed to
        // TabAdapter.sistemaFotoTemp together with the current images list.
        String tabId = sqlMot.registraManutenzione(nuovaManutenzione, false);
        System.out.println("Questo uriFoto " + uriFoto + " e " + nuova);

        if (nuova) {
            TabAdapter.sistemaFotoTemp(images, tabId);
        }

        int numero = 1;
        for (DbManutenzione nuovaRiga : leRighe) {
            // Rows are renumbered 1..n in list order with four-digit zero padding, for example the
            // third row gets "prefix,0003". Each row also copies the header's odometer,
            // coordinates, workshop, address and date.
            nuovaRiga.setTabId(rifJoin + "," + String.format("%04d", numero));
            nuovaRiga.setMezzoId(udid);
            nuovaRiga.setOdo(nuovaManutenzione.getOdo());
            nuovaRiga.setLatitudine(nuovaManutenzione.getLatitudine());
            nuovaRiga.setLongitudine(nuovaManutenzione.getLongitudine());
            nuovaRiga.setOfficina(nuovaManutenzione.getOfficina());
            nuovaRiga.setIndirizzo(nuovaManutenzione.getIndirizzo());
            nuovaRiga.setDataManutenzione(nuovaManutenzione.getDataManutenzione());


            // Timestamps are set only for ids that were not already stored. A row that takes over
            // an existing id keeps the timestamps carried by its object.
            if (!mappaIds.containsKey(nuovaRiga.getTabId())) {
                nuovaRiga.setCreatedAt(System.currentTimeMillis());
                nuovaRiga.setModifiedAt(System.currentTimeMillis());
            }


            sqlMot.registraManutenzione(nuovaRiga, false);
            // Value 0 marks the id as written in this save, so the cleanup loop below keeps it.
            mappaIds.put(nuovaRiga.getTabId(), 0);
            numero++;
        }

        // Le righe presenti a db e non più nella fattura vengono cancellate
        for (Map.Entry<String, Integer> entry: mappaIds.entrySet()) {
            String key = entry.getKey();
            int valore = entry.getValue();

            // Entries still at 1 are stored ids that no current row took. Example: the database
            // held 0001–0003 and the user removed one row, so the rows are rewritten as 0001 and
            // 0002, and 0003 is deleted.
            if (valore == 0) {
                continue;
            }

            sqlMot.deleteManutenzione(key, 0);
        }

        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        // Tells the listening screens to reload their expense data. This activity's own receiver
        // ignores this type.
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_SPESE");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

        return true;
    }

    /**
     * Fetches the images for the header id, or for "temp" while the id is null, and hides the
     * photo area when there are none. Otherwise it loads the first image, and the second if
     * present, into the two thumbnails and returns the first image's file (null when empty). Glide
     * skips both its disk and memory caches, so a file rewritten under the same path is decoded
     * afresh.
     */
    private File cercaFoto(DbManutenzione nuovaManutenzione) {
        images = TabAdapter.fetchImages(nuovaManutenzione != null && nuovaManutenzione.getTabId() != null ? nuovaManutenzione.getTabId() : "temp", this);
        if (images.size() == 0) {
            parteFoto.setVisibility(View.GONE);
            return null;
        }

        final File laFotoFile = new File(images.get(0).getLarge());

        parteFoto.setVisibility(View.VISIBLE);
        Glide.with(SpeseInserisciFattura.this).asBitmap().load(laFotoFile)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        laFoto.setImageBitmap(resource);

                        // Images with transparency get a solid background behind them so they stay
                        // readable in either theme.
                        if (resource.hasAlpha()) {
                            laFoto.setBackgroundColor(Color.WHITE);
                        }
                        // Portrait images get layout weight 0.6 and others 1.0. These weights are
                        // applied to laFoto2's layout params.
                        if (resource.getHeight() > resource.getWidth()) {
                            laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f));
                        } else {
                            laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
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

        // The second thumbnail appears only when there are at least two images; otherwise it is
        // hidden so an old bitmap doesn't linger.
        if (images.size() > 1) {
            final File laFotoFile2 = new File(images.get(1).getLarge());
            Glide.with(SpeseInserisciFattura.this).asBitmap().load(laFotoFile2)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    laFoto2.setImageBitmap(resource);

                    if (resource.hasAlpha()) {
                        laFoto2.setBackgroundColor(ContextCompat.getColor(DBAdapter.getInstance().getContext(), R.color.grey_100));
                    }
                    laFoto2.setVisibility(View.VISIBLE);


                    if (resource.getHeight() > resource.getWidth()) {
                        laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f));
                    } else {
                        laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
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
        return laFotoFile;
    }

    /**
     * Opens a full-screen slider starting at numFoto, with buttons that keep it open until pressed
     * (autoDismiss off). Remove deletes the image on the current page, refreshes the thumbnails,
     * and either rebinds the slider to the new list or closes it when no image is left.
     */
    private void visualizzaFoto(int numFoto) {
        System.out.println("Okokokokoko visualizza foto");
        dialogFoto = new MaterialDialog.Builder(this)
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
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            String nomeFoto = images.get(viewPager.getCurrentItem()).getName();
                            // Levo tutto dopo il punto
                            nomeFoto = nomeFoto.replaceAll("\\..*", "");
                            TabAdapter.getInstance().cancellaFoto(nomeFoto);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // cercaFoto reassigns images, so the new adapter is built on the list
                        // after the delete.
                        cercaFoto(nuovaManutenzione);
                        if (images.size() > 0) {
                            myViewPagerAdapter = new MyViewPagerAdapter(SpeseInserisciFattura.this, images, laFoto);
                            viewPager.setAdapter(myViewPagerAdapter);
                        } else {
                            dialogFoto.dismiss();
                        }
                    }
                })
                .build();

        View vistaFoto = dialogFoto.getCustomView();

        dialogFoto.show();

        // The custom view is taken from the dialog, so these lookups refer to this dialog's own
        // views and are replaced each time it opens.
        viewPager = vistaFoto.findViewById(R.id.viewpager);
        lblCount = vistaFoto.findViewById(R.id.lbl_count);
        lblTitle = vistaFoto.findViewById(R.id.title);
        lblDate = vistaFoto.findViewById(R.id.date);
        final ImageView mano = vistaFoto.findViewById(R.id.mano);
        LinearLayout barraScura = vistaFoto.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);

        images = new ArrayList<>(4);
        // The list is re-read here instead of reusing the one held by cercaFoto, so the slider
        // matches the files as they are now.
        if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null) {
            images = TabAdapter.fetchImages(nuovaManutenzione.getTabId(), SpeseInserisciFattura.this);
        } else {
            images = TabAdapter.fetchImages("temp", SpeseInserisciFattura.this);
        }

        // An index past the end falls back to the first image. Example: numFoto 1 with a single
        // image opens page 0.
        if (images.size() > numFoto) {
            selectedPosition =  numFoto;
        } else {
            selectedPosition = 0;
        }

        myViewPagerAdapter = new MyViewPagerAdapter(this, images, laFoto);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        viewPager.setCurrentItem(selectedPosition);
        displayMetaInfo(selectedPosition);
        // The swipe hint appears only when there is something to swipe to and it hasn't been seen
        // yet. After 400 ms it fades out over 300 ms, and vistoMano is set when the fade starts.
        if (images.size() > 1 && !vistoMano) {
            mano.setVisibility(View.VISIBLE);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vistoMano = true;
                    ViewPropertyAnimator.animate(mano).cancel();
                    ViewPropertyAnimator.animate(mano).alpha(0.0f).setDuration(300).setListener(null).start();
                }
            }, 400L);
        }
    }

    /**
     * Rebuilds the row list from scratch: first an "Add" entry, then one view per row, numbered
     * from 1. Callers run it after any change that moves or replaces rows, so the view tags keep
     * matching list positions.
     */
    private void mettiTutteLeRighe() {
        llDisplayData.removeAllViews();

        View vista = linflater.inflate(R.layout.row_inserisci_fattura, null);

        ImageView iconSpesa = vista.findViewById(R.id.icona_spesa);
        iconSpesa.setImageResource(R.drawable.add);
        TextView receipt = vista.findViewById(R.id.descrizione_spesa);
        receipt.setText(getString(R.string.Add));

        TextView noteSpesa = vista.findViewById(R.id.note_spesa);
        noteSpesa.setVisibility(View.GONE);

        vista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                double totSpesa;

                // Adding a row needs a valid total first, because the remainder shown after the
                // dialog is computed from it. The typed total is copied into totale before the
                // dialog opens.
                if (edImporto.getText().toString().equals("")) {
                    layoutEdImporto.setError(getString(R.string.mandatory));
                    return;
                }
                try {
                    totSpesa = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    layoutEdImporto.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.total)));
                    return;
                }

                totale = totSpesa;

                // Opens the dialog for a new row: numRiga is one past the end and dbSpesa is null,
                // so OK appends and remove changes nothing.
                inserisciSpesa(false, leRighe.size(), null);
            }
        });

        llDisplayData.addView(vista);

        int numero = 1;

        for (DbManutenzione tutte : leRighe) {
            addRiga(tutte, numero);
            numero++;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the rows, the total and the header icon are kept. The header itself is rebuilt in
        // onCreate, from the database by tabId or as a new record. putSerializable needs every
        // element of the list to be serializable when the bundle is written.
        outState.putSerializable("leRighe", leRighe);
        outState.putDouble("totale", totale);
        outState.putString("iconaFattura", iconaFattura);

        super.onSaveInstanceState(outState);
    }

    // Riga delle spese nella lista: icona, descrizione, importo, note
    private void addRiga(DbManutenzione dbSpesa, int numRiga) {
        // Draws one row view and appends it to the list container, so calling it for a new row
        // adds to the end without rebuilding the other rows.
        String icona = dbSpesa.getIcona();
        double importo = dbSpesa.getPrezzo();

        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.row_inserisci_fattura, null);

        ImageView iconSpesa = v.findViewById(R.id.icona_spesa);
        IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(icona);
        if (iconaSpesa.getBitmap() != null) {
            iconSpesa.setImageBitmap(iconaSpesa.getBitmap());
        } else if (iconaSpesa.getIcon() != null) {
            Drawable icon  = new IconicsDrawable(getApplicationContext())
                    .icon(iconaSpesa.getIcon())
                    .color(iconaSpesa.getColor())
                    .sizeDp(48);
            iconSpesa.setImageDrawable(icon);
       } else {
            iconSpesa.setImageResource(iconaSpesa.getResId());
        }

        TextView droid = v.findViewById(R.id.descrizione_spesa);
        droid.setText(DBAdapter.getInstance().getDescrizioneSpesa(icona));
        TextView importoSpesa = v.findViewById(R.id.importo_spesa);
        importoSpesa.setText(TabAdapter.getInstance().getCurrencyFormatter().format(importo));
        // Negative amounts, such as the rows whose sign is forced in inserisciSpesa, are shown in
        // red. Others use the theme's text colour.
        if (importo < 0) {
            importoSpesa.setTextColor(Color.RED);
        } else {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                importoSpesa.setTextColor(Color.WHITE);
            } else {
                importoSpesa.setTextColor(Color.BLACK);
            }
        }

        TextView noteSpesa = v.findViewById(R.id.note_spesa);
        if (dbSpesa.getNote().equals("")) {
            noteSpesa.setVisibility(View.GONE);
        } else {
            noteSpesa.setText(dbSpesa.getNote());
        }

        // The tag holds the 1-based row number. The click handler turns it back into a list index
        // and ignores indexes outside the list.
        v.setTag(numRiga);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);

                int numero;
                try {
                    numero = Integer.parseInt(v.getTag().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                numero--;

                if (numero < 0 || numero > leRighe.size() - 1) {
                    return;
                }
                DbManutenzione corrente = leRighe.get(numero);
                // Opens the dialog on the stored row object; OK updates that object in place and
                // writes it back at the same index.
                inserisciSpesa(false, numero, corrente);
            }
        });

        llDisplayData.addView(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button behaves like back. With changes pending it offers
        // save-then-leave, leave without saving, or stay.
        if (item.getItemId() == android.R.id.home) {
            if (modificato) {
                new MaterialDialog.Builder(this)
                        .content(getResources().getString(R.string.abandon_the_changes))
                        .positiveText(R.string.save_changes)
                        .neutralText(R.string.abandon_changes)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (registra()) {
                                    // Calls the base class directly so this class's own
                                    // onBackPressed prompt isn't shown a second time. When saving
                                    // fails, the activity stays open on the validation error.
                                    SpeseInserisciFattura.super.onBackPressed();
                                }
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                SpeseInserisciFattura.super.onBackPressed();
                            }
                        })
                        .show();
            } else {
                super.onBackPressed();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same three-way prompt as the up button. Leaving goes through super so the prompt isn't
        // reopened.
        if (modificato) {
            new MaterialDialog.Builder(this)
                    .content(getResources().getString(R.string.abandon_the_changes))
                    .positiveText(R.string.save_changes)
                    .neutralText(R.string.abandon_changes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (registra()) {
                                SpeseInserisciFattura.super.onBackPressed();
                            }
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            SpeseInserisciFattura.super.onBackPressed();
                        }
                    })
                    .show();

        } else {
            super.onBackPressed();
        }
    }

    // Inserisce una spesa (icona+nota/importo)
    // Se testata è true, indico che sono nella riga della testata, se false indico una dei sottoconti
    private void inserisciSpesa(boolean testata, int numRiga, DbManutenzione dbSpesa) {
        // Shared by the header (testata true) and the rows. iconaScelta is set from dbSpesa or
        // reset to "" before the grid is used. OK validates and applies the choice, and remove
        // drops the row at numRiga when that index exists. Every button ends with a manual
        // dismiss, because autoDismiss is off.
        MaterialDialog dialogEdit = new MaterialDialog.Builder(this)
                .customView(R.layout.alert_grid_tipispesa, false)
                .cancelable(true)
                .autoDismiss(false)
                .negativeColorRes(R.color.grey_700)
                .neutralColorRes(R.color.red_600)
                .positiveColorRes(R.color.light_blue_600)
                .neutralText(getResources().getString(R.string.remove))
                .negativeText(getResources().getString(android.R.string.no))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)

                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        boolean errore = false;

                        // A missing expense type only sets errore and shows a toast. The return
                        // happens after the price check, so a bad price can still show its own
                        // error first.
                        if (iconaScelta == null || iconaScelta.equals("")) {
                            Toast.makeText(SpeseInserisciFattura.this, DBAdapter.getInstance().getContext().getString(R.string.choose_expense), Toast.LENGTH_SHORT).show();
                            errore = true;
                        }
                        double numPrezzo = 0;
                        if (!testata) {
                            // An empty price is saved as 0, so a row can be added with only a
                            // type.
                            if (edPrezzo.getText().toString().equals("")) {
                                edPrezzo.setText("0");
                                edPrezzo.selectAll();
                            }
                            try {
                                numPrezzo = Double.parseDouble(edPrezzo.getText().toString());
                                // These two expense keys always produce a negative amount whatever
                                // the sign typed. Example: 25 or -25 both become -25, which makes
                                // the row raise the remainder in ricalcolaTotale.
                                if (iconaScelta.equals("addmoney.png") || iconaScelta.equals("mileage_repayment.png")) {
                                    numPrezzo = 0 - Math.abs(numPrezzo);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                layoutEdPrezzo.setError(getString(R.string.errore_dato));
                                return;
                            }
                        }

                        if (errore) {
                            return;
                        }

                        modificato = true;

                        if (testata) {
                            nomeIntervento.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                            IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(iconaScelta);
                            if (iconaSpesa.getBitmap() != null) {
                                cheIcona.setImageBitmap(iconaSpesa.getBitmap());
                            } else if (iconaSpesa.getIcon() != null) {
                                Drawable icon  = new IconicsDrawable(getApplicationContext())
                                        .icon(iconaSpesa.getIcon())
                                        .color(iconaSpesa.getColor())
                                        .sizeDp(48);
                                cheIcona.setImageDrawable(icon);
                            } else {
                                cheIcona.setImageResource(iconaSpesa.getResId());
                            }
                            iconaFattura = iconaScelta;
                            System.out.println("Iconafattura " + iconaFattura);
                        } else {
                            // A new row is appended and only its view is added. An edited row is
                            // written back at numRiga and the whole list is redrawn so its view is
                            // refreshed.
                            if (dbSpesa == null) {
                                DbManutenzione dbRiga = new DbManutenzione();
                                dbRiga.init();
                                dbRiga.setIcona(iconaScelta);
                                dbRiga.setPrezzo(numPrezzo);
                                dbRiga.setNote(edNote.getText().toString());
                                leRighe.add(dbRiga);
                                addRiga(dbRiga, leRighe.size());
                            } else {
                                dbSpesa.setPrezzo(numPrezzo);
                                dbSpesa.setIcona(iconaScelta);
                                dbSpesa.setNote(edNote.getText().toString());
                                leRighe.set(numRiga, dbSpesa);
                                mettiTutteLeRighe();
                            }
                        }
                        ricalcolaTotale();
                        dialog.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The index check makes remove a no-op for new rows and for the header,
                        // where numRiga equals leRighe.size().
                        if (leRighe.size() > numRiga) {
                            leRighe.remove(numRiga);
                        }
                        mettiTutteLeRighe();
                        ricalcolaTotale();
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })

                .build();
        dialogEdit.setCancelable(false);
        dialogEdit.setCanceledOnTouchOutside(false);

        View vista = dialogEdit.getCustomView();

        // The layout params are copied before showing and applied after show(), making the dialog
        // full width. Failures are only logged, so the dialog still opens with its default size.
        WindowManager.LayoutParams layoutParams =  null;
        try {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialogEdit.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogEdit.show();

        try {
            dialogEdit.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        // The expense types of the active vehicle fill the icon grid.
        ArrayList<DbTipoSpesa> lSpazio = sqlTipoSpesa.getAllTipoSpesa(udid, true, 2, true);

        edPrezzo = vista.findViewById(R.id.edPrezzo);
        layoutEdPrezzo = vista.findViewById(R.id.layout_edPrezzo);
        edNote = vista.findViewById(R.id.edNote);
        iconaSpesa = vista.findViewById(R.id.icona_spesa);

        // In header mode, the icon line and the notes field are hidden; the choice is shown on the
        // screen's header icon instead.
        if (testata) {
            LinearLayout laIcona = vista.findViewById(R.id.linea_icona);
            laIcona.setVisibility(View.GONE);
            edNote.setVisibility(View.GONE);
        }

        if (dbSpesa != null) {
            iconaScelta = dbSpesa.getIcona();
            IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(iconaScelta);
            if (iconaSpesa.getBitmap() != null) {
                this.iconaSpesa.setImageBitmap(iconaSpesa.getBitmap());
            } else if (iconaSpesa.getIcon() != null) {
                Drawable icon  = new IconicsDrawable(getApplicationContext())
                        .icon(iconaSpesa.getIcon())
                        .color(iconaSpesa.getColor())
                        .sizeDp(48);
                this.iconaSpesa.setImageDrawable(icon);
            } else {
                this.iconaSpesa.setImageResource(iconaSpesa.getResId());
            }
            // Pre-fills with the stored amount as plain double text, for example "-25.0". Parsing
            // it back on OK gives the same value.
            edPrezzo.setText(dbSpesa.getPrezzo() + "");
            edNote.setText(dbSpesa.getNote());
        } else {
            iconaScelta = "";
        }

        gridView = vista.findViewById(R.id.gridView1);
        System.out.println("Questo gridView = " + gridView);
        customGridAdapter = new CustomGridSpeseViewAdapter(SpeseInserisciFattura.this, R.layout.row_grid_icon, lSpazio);
        gridView.setAdapter(customGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView descrizioneIcona = v.findViewById(R.id.originale);
                // The expense key is read from the cell's "originale" text, so the adapter must
                // put the raw key there.
                iconaScelta = descrizioneIcona.getText().toString();
                IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(iconaScelta);
                if (iconaSpesa.getBitmap() != null) {
                    if (testata) {
                        cheIcona.setImageBitmap(iconaSpesa.getBitmap());
                    } else {
                        SpeseInserisciFattura.this.iconaSpesa.setImageBitmap(iconaSpesa.getBitmap());
                    }
                } else if (iconaSpesa.getIcon() != null) {
                    if (testata) {
                        Drawable icon  = new IconicsDrawable(getApplicationContext())
                                .icon(iconaSpesa.getIcon())
                                .color(iconaSpesa.getColor())
                                .sizeDp(48);
                        cheIcona.setImageDrawable(icon);
                    } else {
                        Drawable icon  = new IconicsDrawable(getApplicationContext())
                                .icon(iconaSpesa.getIcon())
                                .color(iconaSpesa.getColor())
                                .sizeDp(48);
                        SpeseInserisciFattura.this.iconaSpesa.setImageDrawable(icon);
                    }
                } else {
                    if (testata) {
                        cheIcona.setImageResource(iconaSpesa.getResId());
                    } else {
                        SpeseInserisciFattura.this.iconaSpesa.setImageResource(iconaSpesa.getResId());
                    }
                }

                // In header mode, tapping a type applies it and closes the dialog at once, with no
                // OK press. For rows, only the preview icon changes until OK.
                if (testata) {
                    nomeIntervento.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                    iconaFattura = iconaScelta;

                    dialogEdit.dismiss();
                    modificato = true;
                }
            }
        });

        dialogEdit.show();
    }

    private void ricalcolaTotale() {
        // Subtracts every row price from the total. Example: total 100 with rows 60 and 50 gives
        // -10, shown in red. totaleRimanente is updated before the zero check, so registra sees
        // the new value even when the label is blank.
        totaleRimanente = totale;
        for (DbManutenzione dbManutenzione : leRighe) {
            totaleRimanente -= dbManutenzione.getPrezzo();
        }

        // A zero total only clears the label.
        if (totale == 0d) {
            totaleMancante.setText("");
            return;
        }

        if(totaleRimanente < 0) {
            totaleMancante.setTextColor(Color.RED);
        } else {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                totaleMancante.setTextColor(Color.WHITE);
            } else {
                totaleMancante.setTextColor(Color.BLACK);
            }
        }
        totaleMancante.setText(String.format(Locale.getDefault(), "(%s)", TabAdapter.getInstance().getCurrencyFormatter().format(totaleRimanente)));
    }

    private void prendiDataTempo(View view) {
        // The picker opens on today's date, not on the record's current date.
        Calendar ora = Calendar.getInstance(Locale.getDefault());
        ora.setTimeInMillis(System.currentTimeMillis());

        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(this,
                        ora.get(Calendar.YEAR),  // Initial year selection
                        ora.get(Calendar.MONTH),  // Initial month selection
                        ora.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );
        datePickerDialog.show(getFragmentManager(), "DatePickerDialog");
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar ora = Calendar.getInstance(Locale.getDefault());
        ora.setTimeInMillis(nuovaManutenzione.getDataManutenzione());

        ora.set(Calendar.YEAR, year);
        ora.set(Calendar.MONTH, monthOfYear);
        ora.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        nuovaManutenzione.setDataManutenzione(ora.getTimeInMillis());
        edData.setText(dfBreve.format(nuovaManutenzione.getDataManutenzione()));
        modificato = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the three sources of the alternate dialog in the switch, then the chooser of
        // MyImagePicker (PICK_IMAGE_ID) after it. The first three store files through ImagePicker
        // under a name built from the header id.
        super.onActivityResult(requestCode, resultCode, data);

        Uri uri;

        switch (requestCode) {
            case GALLERY:
                if (data != null) {
                    Uri contentURI = data.getData();
                    try {
                        Bitmap bitmap;

                        // Below API 28, the bitmap is read through MediaStore; from 28 on, through
                        // ImageDecoder. Both read the picked content URI.
                        if(Build.VERSION.SDK_INT < 28) {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
                        } else {
                            ImageDecoder.Source source = ImageDecoder.createSource(this.getContentResolver(), contentURI);
                            bitmap = ImageDecoder.decodeBitmap(source);
                        }

                        ImagePicker.registraImmagine(this, bitmap, ImagePicker.nominaFoto(this, this.nuovaManutenzione.getTabId(), null));

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
                    }
                }
                // The thumbnails are refreshed even when nothing was picked, so the screen
                // reflects the files as they are now.
                cercaFoto(nuovaManutenzione);
                break;
            case CAMERA:
                if (data != null) {
                    // An ACTION_IMAGE_CAPTURE result without an output URI returns a small bitmap
                    // in the "data" extra, and that bitmap is what gets stored.
                    ImagePicker.registraImmagine(this, (Bitmap) data.getExtras().get("data"), ImagePicker.nominaFoto(this, this.nuovaManutenzione.getTabId(), null));
                    cercaFoto(nuovaManutenzione);
                }
                break;
            case PDF:
                if (data == null) {
                    break;
                }
                uri = data.getData();
                String tabId = "temp";
                if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null) {
                    tabId = nuovaManutenzione.getTabId();
                }
                String nomePdf = ImagePicker.nominaFoto(this, nuovaManutenzione.getTabId(), null);
                // A picked file that isn't a PDF is rejected with an error toast before anything
                // is copied.
                if (!TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), uri)) {
                    Toast.makeText(SpeseInserisciFattura.this, getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
                    break;
                }

                System.out.println("Esegui: PDF");

                System.out.println("Nome trovato " + nomePdf + " era " + tabId);
                // The PDF is copied to a "photos" folder in the app's external files directory,
                // named after the header id or "temp".
                final File dest = new File(getExternalFilesDir(null) + File.separator + "photos" + File.separator + tabId + ".pdf");
                try {
                    // Both folders are created if missing, so the FileOutputStream below doesn't
                    // fail on a fresh install.
                    File folder = new File(getExternalFilesDir(null).toString());
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    folder = new File(getExternalFilesDir(null) + File.separator + "photos");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Copio il pdf scelto nella cartella delle foto
                    InputStream in = getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(dest);

                    byte[] buf = new byte[1024];
                    int len;
                    // The loop copies the stream in 1 KB chunks until read() returns end of
                    // stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();

                    // La conversione in immagine avviene in background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The image name comes from the PDF path: every ".pdf" becomes "..pdf"
                            // and ".jpg" is appended. Example: "…/photos/abc.pdf" gives
                            // "…/photos/abc..pdf.jpg".
                            String outputFile = dest.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg";
                            System.out.println("Eccoci èèè " + dest.getAbsolutePath() + " trasf " + outputFile);
                            TabAdapter.getInstance().pdfToBitmap(SpeseInserisciFattura.this, dest, outputFile);
                        }
                    }).start();

                } catch (Exception e) {
                    Toast.makeText(this, "Please, retry", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
        }
        // The next free photo name is computed before the image is stored. A cancelled pick gives
        // a result code other than RESULT_OK and skips this block.
        if (requestCode == PICK_IMAGE_ID && resultCode == Activity.RESULT_OK) {
            // handle result of pick image chooser
                uriFoto = null;
                String nomeFoto = "temp";
                if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null) {
                    nomeFoto = nuovaManutenzione.getTabId();
                }
                images = TabAdapter.fetchImages(nomeFoto, this);

                // Cerco il numero progressivo più alto tra le foto esistenti
                int numMax = 0;

                // The number after the first "_" is read with its extension stripped. Example:
                // "abc_3.jpg" gives 3. Names that don't parse count as 0.
                for (Image immagine : images) {
                    if (immagine.getName().contains("_")) {
                        String[] nomiDivisi = immagine.getName().split("_");
                        if (nomiDivisi.length > 1) {
                            String numeroFoto = nomiDivisi[1].replaceAll("\\..*", "");
                            int numero;
                            try {
                                numero = Integer.parseInt(numeroFoto);
                            } catch (NumberFormatException e) {
                                numero = 0;
                                e.printStackTrace();
                            }
                            if (numero > numMax) {
                                numMax = numero;
                            }
                        }
                    }
                }

                // The first photo takes the bare id and later ones take the highest suffix + 1.
                // Example: "abc.jpg" and "abc_3.jpg" exist, so the next is "abc_4.jpg".
                if (images.size() > 0) {
                    nomeFoto = nomeFoto + "_" + (numMax + 1);
                }

                nomeFoto = nomeFoto + ".jpg";
                System.out.println("Questa sarebbe foto: " + nomeFoto);

                    // Prendo il risultato dopo la selezione da gallery o dopo la foto
                    int retorno = MyImagePicker.registerImageFromResult(this, requestCode, resultCode, data, nomeFoto);

                    // 0 se c'è stato un problema
                    if (retorno < 2) {
                        // Any result below 2 stops here without refreshing. Only 0 shows the retry
                        // toast; 1 returns silently.
                        if (retorno == 0) {
                            Toast.makeText(this, "Please, retry", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
            cercaFoto(nuovaManutenzione);
        }

    }

    // Avvia la scelta dell'immagine
    private void prendiImmagine() {
        // With "alternate_photos" on, a camera/gallery/PDF dialog replaces the combined chooser.
        if (variePreferenze.getBoolean("alternate_photos", false)) {
            showPictureDialog();
            return;
        }

        chiedePermessoWrite();
        // Replaces the process VM policy with one built with no checks enabled, before the chooser
        // is launched.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The result comes back to onActivityResult with PICK_IMAGE_ID.
        MyImagePicker.pickImage(SpeseInserisciFattura.this, getString(R.string.choose), PICK_IMAGE_ID, false, false, true);
    }

    private void showPictureDialog(){
        // Each option launches its own intent and closes the dialog, so only one request is in
        // flight from here.
        MaterialDialog dialog = new MaterialDialog.Builder(this).customView(R.layout.dialog_pick_image, false).build();
        View view = dialog.getCustomView();
        dialog.show();

        TextView camera = (TextView) view.findViewById(R.id.camera);
        TextView gallery = (TextView) view.findViewById(R.id.gallery);
        TextView pdf = (TextView) view.findViewById(R.id.pdf);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);

        cancel.setOnClickListener(v1 -> dialog.dismiss());

        camera.setOnClickListener(v12 -> {
            takePhotoFromCamera();
            dialog.dismiss();
        });

        gallery.setOnClickListener(v13 -> {
            choosePhotoFromGallary();
            dialog.dismiss();
        });

        pdf.setOnClickListener(v13 -> {
            choosePdfFromGallary();
            dialog.dismiss();
        });

    }

    public void choosePdfFromGallary() {
        // ACTION_GET_CONTENT limited to the "application/pdf" MIME type. The result is handled in
        // the PDF branch of onActivityResult.
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("application/pdf");

        // Aggiungo extra con il tipo di dato
        Bundle extra = new Bundle();
        extra.putString("type", "PDF");
        pickPhoto.putExtras(extra);

        startActivityForResult(pickPhoto, PDF);
    }

    public void choosePhotoFromGallary() {
        // Picks from the shared image collection. The result arrives in the GALLERY branch, which
        // decodes the returned content URI.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, GALLERY);
    }

    private void takePhotoFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA);
    }

    /**
     * Copies the header's station and position into the staging fields, builds the map dialog, and
     * shows it only when the map fragment is found in the activity's fragment manager. The marker
     * is drawn in onMapReady. With editPuntino true, the dialog has only a close button; otherwise
     * OK copies the staged values back into the header and the workshop field.
     */
    public void visualizzaMappa(View view, boolean editPuntino) {
        myStazione = nuovaManutenzione.getOfficina();
        myIndirizzoStazione = nuovaManutenzione.getIndirizzo();
        newLatitudine = nuovaManutenzione.getLatitudine();
        newLongitudine = nuovaManutenzione.getLongitudine();

        try {
            MaterialDialog alertDialog;

            if (editPuntino) {
                alertDialog = new MaterialDialog.Builder(this)
                        .customView(R.layout.alert_edit_mappa, false)
                        .negativeText(android.R.string.no)
                        .maxIconSize(64)
                        .autoDismiss(false)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                removeFragment(mapFragment);
                            }
                        })
                        .build();
            } else {
                alertDialog = new MaterialDialog.Builder(this)
                        .customView(R.layout.alert_edit_mappa, false)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.no)
                        .maxIconSize(64)
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The staged values equal the header's own unless something
                                // changed them while the dialog was open, so OK writes back the
                                // latest station data.
                                nuovaManutenzione.setLatitudine(newLatitudine);
                                nuovaManutenzione.setLongitudine(newLongitudine);
                                nuovaManutenzione.setIndirizzo(myIndirizzoStazione);
                                nuovaManutenzione.setOfficina(myStazione);

                                edOfficina.setText(myStazione);
                                dialog.dismiss();

                                removeFragment(mapFragment);
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                removeFragment(mapFragment);
                                TabAdapter.lanciaPlacePicker(400d, newLatitudine, newLongitudine, SpeseInserisciFattura.this, tagPicker, PLACE_PICKER_REQUEST);
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                removeFragment(mapFragment);
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                removeFragment(mapFragment);
                            }
                        })

                        .build();
            }

            if (alertDialog.getCustomView() != null) {

                // The fragment is looked up after build(), when the custom view with the map
                // fragment has been inflated.
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_mappa);

                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Se il fragment che conteneva la mappa esiste, lo tolgo
    private void removeFragment(SupportMapFragment mappa) {
        // The fragment is removed only if the manager still holds it, because the dismiss listener
        // and the button callbacks can both call this for one close.
        if (mappa != null && getSupportFragmentManager().findFragmentById(mappa.getId()) != null) {
            getSupportFragmentManager().beginTransaction().remove(mappa).commit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng puntoDefault;
        // The marker always goes at the header's stored position, even at (0,0). The camera moves
        // to zoom 15 only when at least one coordinate is non-zero.
        puntoDefault = new LatLng(nuovaManutenzione.getLatitudine(), nuovaManutenzione.getLongitudine());

        NumberFormat formatCoord = NumberFormat.getNumberInstance();
        formatCoord.setMaximumFractionDigits(4);

        try {
            // Showing the user's location needs location permission; without it a
            // SecurityException is thrown, logged, and the map still loads.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (puntoDefault.latitude != 0 || puntoDefault.longitude != 0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(puntoDefault, 15f));
        }

        // Nel marker uso l'officina o, se manca, l'indirizzo
        String officina = nuovaManutenzione.getOfficina();
        // The marker snippet uses the workshop name, or the address when the name is null or
        // empty. The title is the expense description, or a generic label when no expense is set.
        String descrizione = (officina == null || officina.equals("")) ? nuovaManutenzione.getIndirizzo() : officina;
        String titolo = nuovaManutenzione.getIcona() == null ? getString(R.string.expense)
                : DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona());
        originalMarker = googleMap.addMarker(new MarkerOptions().title(titolo).snippet(descrizione).position(puntoDefault));
        originalMarker.showInfoWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the same DBAdapter-context manager used in onCreate, so the receiver
        // stops touching this activity's views after destruction.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
    }

    private void chiedePermessoWrite() {
    }

    private void displayMetaInfo(int position) {
    }

    /**
     * page change listener
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Called on each swipe in the photo slider with the index of the page now shown.
        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

}
