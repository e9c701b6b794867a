/*
 * Shows the saved parking spots of the vehicles in the database as a list, opens one on a map
 * dialog where its position can be moved or the record removed, and edits a spot's time, expiry,
 * notification, note and photo. rinfrescaSoste rebuilds iParcheggi from SqlMezzo and SqlRif rows,
 * and the RecyclerView adapter, the click listener, the address handlers and the map dialog all
 * read that same list. A spot whose address starts with "..." is sent to FetchAddressIntentService
 * for reverse geocoding, and AddressResultReceiver writes the answer back to the row and refreshes
 * the list again. The field parcheggio holds the spot open in the current dialog, and faseScadenza
 * tells the shared date and time picker callbacks whether they are editing the parking time or the
 * expiry. The floating button asks TabAdapter for a new position, and a local "RINFRESCA_SOSTE"
 * broadcast re-enables it and reloads the list and any open map.
 */
package com.dorvano.myfuellog2.veicoli;

import static android.app.Activity.RESULT_OK;
import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.googleservices.FetchAddressIntentService;
import com.dorvano.myfuellog2.oggetti.Parcheggio;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.ImagePicker;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.RecyclerItemClickImageListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jsibbold.zoomage.ZoomageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class ListaParcheggiFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Message code that mHandler checks before writing a looked-up address into a pending spot.
     */
    private static final int UPDATE_ADDRESS = 1;
    private static final int UPDATE_LATLNG = 2;
    /**
     * Request code passed to TabAdapter.startLocation when the floating button asks for a new
     * parking position.
     */
    private static final int UPDATE_STAZIONE = 3;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;

    private FloatingActionButton mFab;

    /**
     * True while the map dialog is in edit mode; map taps place a new marker only then, and the
     * OK, remove and cancel paths all set it back to false.
     */
    private boolean isInEdit;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * originalMarker shows the stored position; otherMarker is the tapped replacement in edit
     * mode, removed before each new tap and on cancel.
     */
    private Marker originalMarker, otherMarker;
    private double newLatitudine;
    private double newLongitudine;
    /**
     * Spot shown by the open map or note dialog; the dialog callbacks, the receiver and
     * onActivityResult all read it, so it must be set before either dialog opens.
     */
    private Parcheggio parcheggio;
    private MainActivity mainActivity;

    /**
     * Vehicles loaded by rinfrescaSoste; only used there to build the lookup by vehicle id.
     */
    private List<DbMezzo> mContentItems = new ArrayList<>();
    /**
     * Backing list given to the adapter in onViewCreated; rinfrescaSoste clears and refills this
     * same instance instead of replacing it, so the adapter and the click positions keep pointing
     * at current data.
     */
    private List<Parcheggio> iParcheggi = new ArrayList<>();
    /**
     * udid is the active vehicle id read from preferences; myIndirizzo is the address to save with
     * the position being edited.
     */
    private String udid, myIndirizzo;
    private SharedPreferences variePreferenze;
    private TextView noData;
    /**
     * Coordinates that mHandler looks for among the spots; 0,0 means nothing is pending, and
     * rinfrescaSoste and a successful match both reset them to 0.
     */
    private double daCercareLat, daCercareLng;
    private Handler mHandler;

    /**
     * Static so faiToast can cancel whichever toast was shown last, even one from an earlier
     * instance of this fragment.
     */
    private static Toast address;

    /**
     * Cancels the previous toast before showing the new one, so quick address results replace each
     * other instead of queueing.
     */
    private void faiToast(String testo, int durata){
        if (address != null) {
            address.cancel();
        }
        address = Toast.makeText(mainActivity, testo , durata);
        address.show();
    }

    private ProgressBar progressBar;
    /**
     * Position the map dialog's OK button saves; onMapReady seeds it from the stored spot and
     * every edit-mode tap overwrites it.
     */
    private double myLatitudine, myLongitudine;

    /**
     * Listens on the local "com.dorvano.myfuellog2.broadcast.LOCALE" action and reacts only to TIPO
     * RINFRESCA_SOSTE. Other types on the same action, such as the SCADENZA_PARCHEGGIO this class
     * sends, are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The type extra tells apart the messages sharing this action.
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipo.equals("RINFRESCA_SOSTE")) {
                // Undoes what the floating button did while waiting for a position: hides the
                // progress bar and enables the button again.
                progressBar.setVisibility(View.INVISIBLE);
                mFab.setEnabled(true);
                rinfrescaSoste();
                // If the map dialog is open, the freshly loaded copy of the shown spot is found by
                // tab id and the map is redrawn from it through onMapReady, reusing the GoogleMap
                // already obtained.
                if (dialogoMappa != null && dialogoMappa.isShowing() && map != null) {
                    for (Parcheggio unParc : iParcheggi) {
                        if (unParc.getTabId().equals(parcheggio.getTabId())) {
                            parcheggio = unParc;
                            onMapReady(map);
                            break;
                        }
                    }
                }
            }
        }
    };

    public ListaParcheggiFragment() {
// Required empty public constructor
    }

    /**
     * Stores the tapped spot and opens its map dialog; the view argument is not read.
     */
    public void onParcheggioClicked(View v, Parcheggio unParcheggio) {
        parcheggio = unParcheggio;
        visualizzaMappa();
    }

    private MaterialDialog dialogoMappa;
    /**
     * Builds a dialog that the back key cannot close and whose buttons do not close it on their
     * own, so each callback decides: OK saves an edited position, the neutral button asks before
     * removing, and the negative button toggles edit mode. After show() the map fragment from the
     * dialog layout is looked up in the activity's fragment manager and getMapAsync later calls
     * onMapReady.
     */
    private void visualizzaMappa() {

        // Every map dialog opens in view mode, whatever state the previous one was closed in.
        isInEdit = false;

        try {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(mainActivity)
                    .customView(R.layout.alert_edit_mappa, false)
                    .positiveText(getResources().getString(android.R.string.ok))
                    .autoDismiss(false)
                    .cancelable(false)
                    .neutralText(getResources().getString(R.string.remove))
                    .negativeText(getResources().getString(R.string.edit))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (isInEdit) {
                                // Saves only when a position is set and differs from the stored
                                // one; without a tap myLatitudine equals the stored latitude, so
                                // OK writes nothing, while a tap at a new point changes it and the
                                // row is rewritten.
                                if (myLatitudine != 0 && myLongitudine != 0) {
                                    if (myLatitudine != parcheggio.getLatitude() || myLongitudine != parcheggio.getLongitude()) {
                                        SqlRif tabellaRif = new SqlRif(true);
                                        // Reloads the row by tab id, replaces address and
                                        // coordinates, empties its note, stores it and reloads the
                                        // list; if the row is gone nothing is written.
                                        DbRif rif = tabellaRif.getRif(parcheggio.getTabId());
                                        if (rif != null && rif.getTabId() != null) {
                                            rif.setIndirizzo(myIndirizzo);
                                            rif.setLatitudine(myLatitudine);
                                            rif.setLongitudine(myLongitudine);
                                            rif.setNote("");
                                            tabellaRif.registraRifornimento(rif);
                                            rinfrescaSoste();
                                        }
                                    }
                                }
                            }
                            isInEdit = false;
                            dialog.dismiss();
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // A second confirmation dialog; only its OK deletes the row and closes
                            // the map dialog, which in turn removes the map fragment through the
                            // dismiss listener.
                            MaterialDialog dialog1 = new MaterialDialog.Builder(getContext())
                                    .title(R.string.Davvero)
                                    .content(getContext().getResources().getString(R.string.remove))
                                    .positiveText(android.R.string.ok)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            eliminaParcheggio(parcheggio);
                                            isInEdit = false;
                                            dialogoMappa.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Leaving edit mode removes the tapped marker, restores the original
                            // marker's full opacity and relabels the button back to edit; entering
                            // it relabels the button as cancel.
                            if (isInEdit) {
                                isInEdit = false;
                                dialog.setActionButton(DialogAction.NEGATIVE, getResources().getString(R.string.edit));
                                if (otherMarker != null) {
                                    otherMarker.remove();
                                }
                                if (originalMarker != null) {
                                    originalMarker.setAlpha(1.0f);
                                }
                            } else {
                                isInEdit = true;
                                dialog.setActionButton(DialogAction.NEGATIVE, getResources().getString(android.R.string.cancel));
                            }
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The map fragment lives in the activity's fragment manager, so it is
                            // removed there whenever the dialog closes.
                            removeFragment(mapFragment);
                        }
                    });
            dialogoMappa = dialogBuilder.build();
            dialogoMappa.show();
            // Without the custom view there is no map to show, so the dialog is closed at once.
            if (dialogoMappa.getCustomView() != null) {
                mapFragment = ((SupportMapFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_mappa));
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }
            } else {
                dialogoMappa.dismiss();
            }
        } catch (Exception e) {
            // Any exception while building or showing the dialog is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row by tab id and reloads the list so the removed spot disappears.
     */
    private void eliminaParcheggio(Parcheggio dacanc) {
        SqlRif tabellaRif = new SqlRif(true);
        tabellaRif.deleteRif(dacanc.getTabId());
        rinfrescaSoste();
    }

    /**
     * Tries the stored activity's fragment manager first and getActivity()'s second, and commits a
     * removal only while the fragment is still registered there, so a repeated call does nothing.
     */
    private void removeFragment(SupportMapFragment mapFragment) {
        if (mapFragment != null && mainActivity.getSupportFragmentManager().findFragmentById(mapFragment.getId()) != null) {
            mainActivity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
        } else if (getActivity() != null && mapFragment != null && getActivity().getSupportFragmentManager().findFragmentById(mapFragment.getId()) != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Called both by getMapAsync and by the refresh receiver; each call reseeds the edit
        // position and address from the current spot.
        map = googleMap;

        final LatLng initialPosition = new LatLng(parcheggio.getLatitude(), parcheggio.getLongitude());
        myLatitudine = parcheggio.getLatitude();
        myLongitudine = parcheggio.getLongitude();
        myIndirizzo = parcheggio.getIndirizzo();

        try {
            // Without location permission this throws SecurityException; it is caught so the map
            // still shows the spot.
            map.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            se.printStackTrace();
        }

        // A spot at exactly 0,0 is treated as having no position, so the camera is left where it
        // is; otherwise it centers at zoom 17.
        if (initialPosition.latitude != 0 || initialPosition.longitude != 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialPosition, 17));
        }

        // Tipo 1, copied from the row's spedito value, gives the in-car label; any other value
        // gives the parked label.
        String quando = parcheggio.getTipo() == 1 ? getContext().getString(R.string.in_car) : getContext().getString(R.string.parked);

        // DateUtils builds a relative phrase followed by the time for moments within a week, and
        // falls back to an absolute date for older ones.
        String markerTitle = quando + " " + DateUtils.getRelativeDateTimeString(getContext(), parcheggio.getQuando(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        String markerSnippet = parcheggio.getIndirizzo();

        originalMarker = map.addMarker(new MarkerOptions()
                .title(markerTitle)
                .snippet(markerSnippet)
                .position(initialPosition));
// Mostra la finestrella di informazioni sull'indirizzo
        originalMarker.showInfoWindow();

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
// In modifica: rimuove il marker precedente e ne mette uno nella posizione toccata

                if (isInEdit) {
                    // Every tap replaces the previous tapped marker and dims the original to 0.4
                    // opacity, so only one candidate position is visible at a time.
                    LatLng initialPosition = new LatLng(latLng.latitude, latLng.longitude);
                    if (otherMarker != null) {
                        otherMarker.remove();
                    }
                    newLatitudine = latLng.latitude;
                    newLongitudine = latLng.longitude;
                    otherMarker = map.addMarker(new MarkerOptions()
                            .title(getResources().getString(R.string.parked))
                            .snippet("")
                            .position(initialPosition));
                    originalMarker.setAlpha(0.4f);

                    Toast.makeText(getContext(), getString(R.string.wait_position), Toast.LENGTH_SHORT).show();

                    Location location = new Location("");
                    location.setLatitude(newLatitudine);
                    location.setLongitude(newLongitudine);
                    myLatitudine = newLatitudine;
                    myLongitudine = newLongitudine;
                    // vediToast makes AddressResultReceiver show the found address and keep it in
                    // myIndirizzo for the OK button, instead of writing it into a row.
                    vediToast = true;
                    startIntentService(location);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // The listener reports the tapped child view: the note icon opens the note dialog, any
        // other image or the row itself opens the map dialog.
        RecyclerView.OnItemTouchListener recyclerItemTouchListener = new RecyclerItemClickImageListener(getActivity(), mRecyclerView, new RecyclerItemClickImageListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The adapter position indexes iParcheggi directly, which holds because the
                // adapter is bound to this same list.
                Parcheggio unParc = iParcheggi.get(position);

                if (view instanceof ImageView) {
                    TabAdapter tabAdapter = TabAdapter.getInstance();
                    // Every image tap goes through TabAdapter.attendi1secondo before being
                    // handled.
                    tabAdapter.attendi1secondo(view);
                }

                if (view instanceof ImageView) {
                    if (view.getId() == R.id.nota) {
                        // Mostra le note di questo luogo
                        onNotaClicked(null, unParc);
                    } else {
                        onParcheggioClicked(null, unParc);
                    }
                } else {
                    onParcheggioClicked(null, unParc);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
// Add the ItemTouchListener to the RecyclerView
        mRecyclerView.addOnItemTouchListener(recyclerItemTouchListener);

        // Starts mContentItems as an empty list; rinfrescaSoste fills it on resume.
        prendiVeicoli();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

// Setup Recycle View
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // The adapter gets iParcheggi itself, which is why rinfrescaSoste only clears and refills
        // it.
        mAdapter = new ParcheggiRecyclerViewAdapter(iParcheggi);
        mRecyclerView.setAdapter(mAdapter);

// Elemento per l'indirizzo
        mResultReceiver = new AddressResultReceiver(new Handler());

    }

    private AppCompatEditText edData, edTime, edDataScad, edTimeScad;
    /**
     * Set when the note dialog opens so that the first spinner selection event, fired during
     * setup, does not tick the notify box.
     */
    private boolean formInviata;
    /**
     * Working copies of the parking time and expiry in milliseconds; the pickers change them and
     * only the dialog's OK writes them to the row.
     */
    private long dataModificata, dataScadModificata;
    private CheckBox checkNotify;
    private AppCompatSpinner spinWhen;
    private ImageView laFoto;
    private DateFormat df;

    /**
     * Opens the note dialog for one spot: pickers edit the working times, the spinner chooses the
     * notification, and the photo area shows the stored picture or a button to take one.
     */
    private void onNotaClicked(View v, Parcheggio unParc) {

        parcheggio = unParc;
        formInviata = true;
        dataModificata = unParc.getQuando();
        dataScadModificata = unParc.getScadenzaParcheggio();

        try {
            // Uses the system's medium date format; if that fails, the default locale's medium
            // format is used instead.
            df = android.text.format.DateFormat.getMediumDateFormat(getContext());
        } catch (Exception e) {
// Use default medium date format.
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.alert_parcheggio_add_note, true)
                .positiveColorRes(R.color.graph_44aeff)
                .negativeText(getResources().getString(android.R.string.no))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        System.out.println("Eccoci fase scad " + faseScadenza + " dat " + dataModificata + " scad " + dataScadModificata);

                        // With the box ticked, the value at the spinner position in
                        // pref_parking_notify_values is parsed as an int; a parse or lookup
                        // failure keeps the spot's previous value.
                        if (checkNotify.isChecked()) {
                            try {
                                int notificaQuando = Integer.parseInt(getActivity().getResources().getStringArray(R.array.pref_parking_notify_values)[spinWhen.getSelectedItemPosition()]);
                                unParc.setNotificaQuando(notificaQuando);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            unParc.setNotificaQuando(0);
                        }

                        // La scadenza e la notifica vanno salvate nella marca del rifornimento separate da "_"
                        SqlRif tabellaRif = new SqlRif(true);
                        DbRif rif = tabellaRif.getRif(unParc.getTabId());
                        if (rif != null && rif.getTabId() != null) {
                            // For example an expiry of 90000 ms and a notification of 15 are
                            // stored as "90000_15", which rinfrescaSoste splits on "_" when it
                            // reads the row back.
                            rif.setMarca(dataScadModificata + "_" + unParc.getNotificaQuando());
                            // The edited parking time and the note text are saved in the same
                            // write.
                            rif.setDataRif(dataModificata);
                            rif.setNote(edNote.getText().toString());
                            tabellaRif.registraRifornimento(rif);
                            rinfrescaSoste();
                        }

                        System.out.println("Notifica qui in modifica " + unParc.getNotificaQuando() + " dataModif " + dataModificata + " ora " + System.currentTimeMillis());

                        if (unParc.getNotificaQuando() > 0) {
                            // The notification value is multiplied by 1000 here, so it is used as
                            // seconds: an expiry 600000 ms away with a value of 300 gives (600000
                            // - 300000) / 1000 = 300 seconds, and secsFromNow1 gives 600 seconds
                            // to the expiry itself.
                            int secsFromNow = Math.round((dataScadModificata - System.currentTimeMillis() - unParc.getNotificaQuando() * 1000) / 1000);
                            int secsFromNow1 = Math.round((dataScadModificata - System.currentTimeMillis()) / 1000);
                            System.out.println("Notifica reg " + secsFromNow);

                            // A notice time already in the past is clamped to 0 instead of being
                            // sent as a negative delay.
                            if (secsFromNow < 0) {
                                secsFromNow = 0;
                            }

                            // Invia broadcast per la scadenza del parcheggio

                            Intent cIntent = new Intent();
                            // Sent through the local broadcast manager of DBAdapter's context, the
                            // same one this fragment's receiver listens on; that receiver ignores
                            // this type.
                            cIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                            cIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCADENZA_PARCHEGGIO");
                            cIntent.putExtra("traQuanto", secsFromNow);
                            cIntent.putExtra("traQuanto1", secsFromNow1);
                            cIntent.putExtra("cheMezzo", unParc.getMezzoId());
                            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(cIntent);
                        } else {

                            // Invia broadcast per togliere la scadenza del parcheggio

                            Intent cIntent = new Intent();
                            cIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                            cIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCADENZA_PARCHEGGIO");
                            // A delay of -1 with the vehicle id asks for the expiry of that
                            // vehicle to be withdrawn.
                            cIntent.putExtra("traQuanto", -1);
                            cIntent.putExtra("cheMezzo", unParc.getMezzoId());
                            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(cIntent);

                        }

                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        View dialogView = builder.build().getCustomView();

        if (dialogView != null) {

            // Only used to format the spot's time for the time field.
            Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
            myCalendar.setTimeInMillis(unParc.getQuando());

            edData = (AppCompatEditText) dialogView.findViewById(R.id.edData);
            edData.setText( df.format(unParc.getQuando()));
            edData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prendiData(view);
                }
            });
            edTime = (AppCompatEditText) dialogView.findViewById(R.id.edTime);
            edTime.setText(DateUtils.formatDateTime(getContext(), myCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
            edTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prendiTempo(view);
                }
            });

            edDataScad = (AppCompatEditText) dialogView.findViewById(R.id.edDataScad);
            // An expiry of 0 means none, so both expiry fields start empty.
            if (unParc.getScadenzaParcheggio() > 0) {
                edDataScad.setText(df.format(unParc.getScadenzaParcheggio()));
            }
            edDataScad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prendiData(view);
                }
            });
            edTimeScad = (AppCompatEditText) dialogView.findViewById(R.id.edTimeScad);
            if (unParc.getScadenzaParcheggio() > 0) {
                edTimeScad.setText(DateUtils.formatDateTime(getContext(), unParc.getScadenzaParcheggio(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
            }
            edTimeScad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prendiTempo(view);
                }
            });

            edNote = (AppCompatEditText) dialogView.findViewById(R.id.edNote);
            edNote.setSelectAllOnFocus(false);
            if (unParc != null) {
                edNote.setText(unParc.getNote());
            }

            bottoneFoto = (ImageView) dialogView.findViewById(R.id.bottone_foto);
            bottoneFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    faiLaFoto();
                }
            });

            checkNotify = (CheckBox) dialogView.findViewById(R.id.check_notify);
            spinWhen = (AppCompatSpinner) dialogView.findViewById(R.id.spinner_when);
            laFoto = (ImageView) dialogView.findViewById(R.id.la_foto);

            // Preselects the spinner by comparing the stored value as text with each entry; when
            // nothing matches, the spinner keeps its default position.
            if (unParc.getNotificaQuando() > 0) {
                checkNotify.setChecked(true);
                String numero = unParc.getNotificaQuando() + "";
                int posizione = 0;
                for (String minuti : getActivity().getResources().getStringArray(R.array.pref_parking_notify_values)) {
                    if (numero.equals(minuti)) {
                        spinWhen.setSelection(posizione);
                        break;
                    } else {
                        posizione++;
                    }
                }
            }

            spinWhen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first selection event only clears formInviata; later selections come
                    // from the user and tick the notify box.
                    if (formInviata) {
                        formInviata = false;
                    } else {
                        if (!formInviata) {
                            checkNotify.setChecked(true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // mettiLaFoto decides whether the picture or the add button is shown and returns the
            // file it checked, jpg or else png.
            final File f = mettiLaFoto();

            laFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existence is checked at click time, since the photo can be deleted from the
                    // viewer.
                    if (f.exists()) {
                        mettiFoto(f, unParc);
                    }
                }
            });

        }

        builder.show();
    }

    /**
     * Set by prendiData and prendiTempo just before showing a picker; onDateSet and onTimeSet read
     * it to know which working time and which field to update, because the picker callbacks carry
     * only the chosen values.
     */
    private boolean faseScadenza;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Starts from the working value, or from now when that value is 0, then replaces only
        // year, month and day; with no expiry set, the chosen date keeps the current time of day.
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        if (!faseScadenza) {
            if (dataModificata != 0) {
                myCalendar.setTimeInMillis(dataModificata);
            }
        } else {
            if (dataScadModificata != 0) {
                myCalendar.setTimeInMillis(dataScadModificata);
            }
        }

        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DATE, dayOfMonth);
        if (!faseScadenza) {
            dataModificata = myCalendar.getTimeInMillis();
            edData.setText( df.format(myCalendar.getTime()));
        } else {
            dataScadModificata = myCalendar.getTimeInMillis();
            edDataScad.setText( df.format(myCalendar.getTime()));
        }
    }

    private void prendiData(View v) {
        // Opens the picker on the working value's date, or on today when the value is 0.
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        Calendar today = Calendar.getInstance(Locale.getDefault());
        if (v.getId() == R.id.edData) {
            if (dataModificata != 0) {
                myCalendar.setTimeInMillis(dataModificata);
            }
        } else {
            if (dataScadModificata != 0) {
                myCalendar.setTimeInMillis(dataScadModificata);
            }
        }
        // A working time of exactly 00:00 is moved to the current hour and minute before the
        // picker opens.
        if (myCalendar.get(Calendar.HOUR_OF_DAY) == 0 && myCalendar.get(Calendar.MINUTE) == 0) {
            myCalendar.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY));
            myCalendar.set(Calendar.MINUTE, today.get(Calendar.MINUTE));
            myCalendar.set(Calendar.SECOND, 00);
        }
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
        );
        if (v.getId() == R.id.edData) {
            faseScadenza = false;
            dpd.show(mainActivity.getFragmentManager(), "data_parcheggio");
        } else {
            faseScadenza = true;
            dpd.show(mainActivity.getFragmentManager(), "data_scadenza");
            // The expiry date picker's dismiss listener only logs.
            dpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface diag) {
                    System.out.println("Notifica dismessa");
                }
            });
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Same pattern as onDateSet: hour and minute are replaced on the working value or on now,
        // the date and seconds stay as they were.
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        if (!faseScadenza) {
            if (dataModificata != 0) {
                myCalendar.setTimeInMillis(dataModificata);
            }
        } else {
            if (dataScadModificata != 0) {
                myCalendar.setTimeInMillis(dataScadModificata);
            }
        }
        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        myCalendar.set(Calendar.MINUTE, minute);
        if (!faseScadenza) {
            dataModificata = myCalendar.getTimeInMillis();
            edTime.setText(DateUtils.formatDateTime(getContext(), myCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
        } else {
            dataScadModificata = myCalendar.getTimeInMillis();
            edTimeScad.setText(DateUtils.formatDateTime(getContext(), myCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
        }
    }

    /**
     * Opens a time picker on the working hour and minute in the device's 12 or 24 hour format;
     * which field was tapped decides the phase.
     */
    private void prendiTempo(View v) {
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        Calendar today = Calendar.getInstance(Locale.getDefault());
        if (v.getId() == R.id.edTime) {
            if (dataModificata != 0) {
                myCalendar.setTimeInMillis(dataModificata);
            }
        } else {
            if (dataScadModificata != 0) {
                myCalendar.setTimeInMillis(dataScadModificata);
            }
        }
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                this,
                myCalendar.get(Calendar.HOUR_OF_DAY),
                myCalendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(mainActivity)
        );
        if (v.getId() == R.id.edTime) {
            faseScadenza = false;
            dpd.show(mainActivity.getFragmentManager(), "time_parcheggio");
        } else {
            faseScadenza = true;
            // On the expiry picker, cancel becomes a remove action: it sets the expiry to 0,
            // empties both expiry fields and unticks the notify box, so a following OK stores
            // "0_0" and broadcasts -1.
            dpd.setCancelText(R.string.remove);
            dpd.show(mainActivity.getFragmentManager(), "time_scadenza");
            dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.out.println("Notifica ora cancella");
                    dataScadModificata = 0;
                    edTimeScad.setText("");
                    edDataScad.setText("");
                    checkNotify.setChecked(false);
                }
            });
        }
    }

    /**
     * Request codes that onActivityResult checks to tell the picker, camera, gallery and PDF
     * results apart.
     */
    private static final int PICK_IMAGE_ID = 2397;
    private static final int CAMERA = 938;
    private static final int GALLERY = 937;
    private static final int PDF = 939;
    private ImageView bottoneFoto;
    private AppCompatEditText edNote;
    /**
     * Photo file last resolved by mettiLaFoto; its click listener reads this field when clicked,
     * not when created.
     */
    private File file;
    private MaterialDialog dialogFoto;
    /**
     * Photo path without its extension, set by mettiLaFoto and cleared when a new picture is
     * picked.
     */
    private String uriFoto;
    /**
     * Colors taken from the photo's palette in mettiLaFoto and used to tint the photo viewer
     * dialog.
     */
    private int coloreSfondo, coloreTestoRifai;

    /**
     * With the "alternate_photos" preference on, the camera opens directly; otherwise the VM
     * policy is replaced by one with no checks and MyImagePicker shows a chooser whose result
     * returns under PICK_IMAGE_ID.
     */
    private boolean faiLaFoto() {

        if (variePreferenze.getBoolean("alternate_photos", false)) {
            showPictureDialog();
            return true;
        }

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        MyImagePicker.pickImage(this, getString(R.string.choose), PICK_IMAGE_ID, false, false, false);
        return true;
    }

    /**
     * Goes straight to the camera.
     */
    private void showPictureDialog() {
        takePhotoFromCamera();
    }

    private static void dismissDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    private void takePhotoAndDismiss(MaterialDialog dialog, View view) {
        takePhotoFromCamera();
        dialog.dismiss();
    }

    private void choosePhotoAndDismiss(MaterialDialog dialog, View view) {
        choosePhotoFromGallary();
        dialog.dismiss();
    }

    private void choosePdfAndDismiss(MaterialDialog dialog, View view) {
        choosePdfFromGallary();
        dialog.dismiss();
    }

    /**
     * Picks a PDF; the literal request code 939 equals PDF, so the result is handled by that case.
     */
    public void choosePdfFromGallary() {
// ACTION_GET_CONTENT allows to browse for any file type
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");

        Bundle bundle = new Bundle();
        bundle.putString("type", "PDF");
        intent.putExtras(bundle);

        startActivityForResult(intent, 939);
    }

    /**
     * The gallery result arrives under GALLERY with the chosen content URI.
     */
    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * No output URI is given, so the camera app returns a small bitmap in the "data" extra, which
     * the CAMERA case saves.
     */
    private void takePhotoFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA);
    }

    private Bitmap theBitmap = null;

    /**
     * Shows the photo in a zoomable dialog tinted with the palette colors: OK closes, redo
     * launches a new pick and refreshes the photo area, remove deletes the file and refreshes it.
     * The bitmap is fetched by a blocking Glide call in doInBackground, with disk and memory
     * caches skipped so a replaced file under the same name shows its new content.
     */
    private void mettiFoto(final File cheFoto, Parcheggio unParc) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.alert_view_photo, false)
                .neutralColorRes(R.color.red_500)
                .negativeColor(coloreTestoRifai)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(R.string.redo))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogFoto.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        faiLaFoto();
                        mettiLaFoto();
                        dialogFoto.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
// Cancella la foto
                        cheFoto.delete();
// Devi anche levare l'immagine dal contenitore
                        mettiLaFoto();
                        dialogFoto.dismiss();
                    }
                })
                .backgroundColor(coloreSfondo);
        dialogFoto = dialogBuilder.build();
        View dialogView = dialogFoto.getCustomView();
        dialogFoto.show();
        final ZoomageView cheImmagine = (ZoomageView) dialogView.findViewById(R.id.immagine);
        final Uri uriImmagine = Uri.fromFile(cheFoto);
        theBitmap = null;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // If loading fails or is interrupted, theBitmap stays null and the viewer stays
                // empty.
                try {
                    theBitmap = Glide.with(ListaParcheggiFragment.this)
                            .asBitmap()
                            .load(uriImmagine)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(SIZE_ORIGINAL, SIZE_ORIGINAL)
                    .get();
                } catch (InterruptedException | ExecutionException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (theBitmap != null) {
                    cheImmagine.setImageBitmap(theBitmap);
                }
            }
        }.execute();
    }

    /**
     * Looks for photos/<tabId>.jpg under the app's external files folder, then photos/<tabId>.png,
     * using "temp" when there is no spot id; with only abc.png present the png is shown and
     * uriFoto becomes the path ending in "photos/abc". When neither exists the add button is shown
     * and the png path is returned.
     */
    private File mettiLaFoto() {

        String tabId;
        if (parcheggio != null && parcheggio.getTabId() != null) {
            tabId = parcheggio.getTabId();
        } else {
            tabId = "temp";
        }
        System.out.println("Ecco cerco foto " + tabId + " e " + parcheggio);
// Cerca i file jpg, se ne trovi uno usalo
        String suffixFile = ".jpg";
        file = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + tabId + ".jpg");
        boolean esiste =  file.exists();
        if (file != null && !esiste) {
            file  = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + tabId + ".png");
            boolean esiste1 = file.exists();
            if (esiste1) {
                esiste = true;
                suffixFile = ".png";
            }
        }
        if (esiste) {
            laFoto.setVisibility(View.VISIBLE);
            bottoneFoto.setVisibility(View.INVISIBLE);
            uriFoto = file.getAbsolutePath().replace(suffixFile, "");
            // Loaded without caches so a newly saved picture with the same name is not hidden by
            // an older cached one.
            Glide.with(this)
                    .asBitmap()
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .load(file).into(new SimpleTarget<Bitmap>(SIZE_ORIGINAL, SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> glideAnimation) {
                    laFoto.setImageBitmap(resource);
                    theBitmap = resource;
// Generate Palette
                    Palette palette = Palette.from(theBitmap).generate();
                    // Prefers light and dark muted colors; if there is no light muted color, the
                    // vibrant pair is used, and gray replaces a missing dark vibrant color.
                    coloreSfondo = palette.getLightMutedColor(Color.TRANSPARENT);
                    coloreTestoRifai = palette.getDarkMutedColor(Color.TRANSPARENT);
                    if (coloreSfondo == Color.TRANSPARENT) {
                        coloreSfondo = palette.getLightVibrantColor(Color.TRANSPARENT);
                        coloreTestoRifai = palette.getDarkVibrantColor(Color.TRANSPARENT);
                        if (coloreTestoRifai == Color.TRANSPARENT) {
                            coloreTestoRifai = Color.GRAY;
                        }
                    }
                }
            });
            // Replaces the click listener set in onNotaClicked so the viewer opens whichever file
            // this call found.
            laFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.exists()) {
                        mettiFoto(file, parcheggio);
                    }
                }
            });
        } else {
            // No photo found: the picture is hidden and the button to take one is shown.
            laFoto.setVisibility(View.GONE);
            bottoneFoto.setVisibility(View.VISIBLE);
        }
        return file;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_lista_parcheggi, container, false);

        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The active vehicle id selects which vehicle the floating button records a position for.
        udid = variePreferenze.getString("veicoloAttivo", "");

        noData = (TextView) rootView.findViewById(R.id.no_data);
        // Handles UPDATE_ADDRESS messages: with no pending coordinates it only shows the address
        // once when vediToast is set; otherwise it writes myIndirizzo into every row whose
        // coordinates match exactly and whose address is exactly "...", clears the pending
        // coordinates, and reloads the list if something was written.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
// Prende il messaggio da fare
                if (msg.what == UPDATE_ADDRESS) {
                    System.out.println("Update address " + daCercareLat);
                    boolean daRegistrare = false;
                    if (daCercareLat == 0 && daCercareLng == 0) {
                        if (vediToast) {
                            faiToast(msg.obj.toString(), Toast.LENGTH_SHORT);
                            vediToast = false;
                        }
                    } else {
                        if (iParcheggi != null) {
                            for (Parcheggio unParcheggio : iParcheggi) {
                                if (unParcheggio.getLatitude() == daCercareLat && unParcheggio.getLongitude() == daCercareLng && unParcheggio.getIndirizzo().equals("...")) {
// Trovato il luogo da aggiornare con l'indirizzo
                                    SqlRif tabellaRif = new SqlRif(true);
                                    DbRif rif = tabellaRif.getRif(unParcheggio.getTabId());
                                    if (rif != null && rif.getTabId() != null) {
                                        rif.setIndirizzo(myIndirizzo);
                                        tabellaRif.registraRifornimento(rif);
                                        daRegistrare = true;
                                    }
                                    daCercareLat = 0;
                                    daCercareLng = 0;
                                }
                            }
                            if (daRegistrare) {
                                rinfrescaSoste();
                            }
                        }
                    }
                }
            }
        };

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // If a Bluetooth entry is linked to the active vehicle, the user confirms first; then the
        // button is disabled and progress shown until a RINFRESCA_SOSTE broadcast arrives, and
        // TabAdapter is asked for a new position.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hasBluetooth = cercaSeBluetooth(udid);
                if (!hasBluetooth.equals("")) {
                    MaterialDialog dialog = new MaterialDialog.Builder(mainActivity)
                            .title(R.string.Davvero)
                            .content(getContext().getString(R.string.alert_vehicle_bluetooth))
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    mFab.setEnabled(false);
                                    progressBar.setVisibility(View.VISIBLE);
                                    TabAdapter tabAdapter = TabAdapter.getInstance();
                                    tabAdapter.startLocation(UPDATE_STAZIONE, udid);
                                }
                            })
                            .show();
                } else {
                    mFab.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    TabAdapter tabAdapter = TabAdapter.getInstance();
                    tabAdapter.startLocation(UPDATE_STAZIONE, udid);
                }
            }
        });

        // Vehicle id from the arguments; rinfrescaSoste opens the map of that vehicle's first
        // listed spot once and then clears it.
        daId = getArguments().getString("cheId");

        return rootView;
    }

    /**
     * Scans all preferences whose key starts with "bluetooth_" and whose value splits on tabs into
     * at least two fields; for "v1\tName" with udid "v1" the key is returned. Values with a single
     * field are ignored, no match returns "", and with several matches the last one met in the
     * map's iteration wins.
     */
    private String cercaSeBluetooth(String udid) {
        String hasBluetooth = "";
        Map<String, ?> keys = variePreferenze.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey() != null && entry.getKey().startsWith("bluetooth_")) {
                String cosa = entry.getValue().toString();
                String[] dati = cosa.split("\t");
                if (dati.length > 1) {
                    if (dati[0].equals(udid)) {
                        hasBluetooth = entry.getKey();
                    }
                }
            }
        }
        return hasBluetooth;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Takes the activity again here as well as in onAttach.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MainActivity){
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy on the same DBAdapter context, so
        // refresh broadcasts are received for the fragment's whole life, even while its view is
        // gone.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(
                receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    /**
     * Reloads vehicles and parking rows and rebuilds iParcheggi in place, keeping only rows whose
     * vehicle id is among the loaded vehicles; it also decodes expiry and notification from the
     * marca field, starts address lookups for pending spots, toggles the empty label, updates the
     * adapter and may open the map for daId.
     */
    public void rinfrescaSoste() {

        udid = variePreferenze.getString("veicoloAttivo", "");

        SqlMezzo tabellaMezzo = new SqlMezzo();
        SqlRif tabellaRif = new SqlRif();
        ArrayList<DbMezzo> mezziDaDb = tabellaMezzo.getAllMezzi(false, true);
        mContentItems.clear();
        mContentItems.addAll(mezziDaDb);
        // Vehicles are indexed by tab id so each parking row finds its vehicle without scanning
        // the list.
        Hashtable<String, DbMezzo> hashtable = new Hashtable<>(mContentItems.size());
        for (DbMezzo dbMezzo : mContentItems) {
            hashtable.put(dbMezzo.getTabId(), dbMezzo);
        }

        iParcheggi.clear();
        ArrayList<DbRif> tuttiIRif = tabellaRif.getAllParcheggi();

        // Pending coordinates are cleared on every reload, so an older UPDATE_ADDRESS message no
        // longer matches any spot.
        daCercareLat = 0;
        daCercareLng = 0;

        for (DbRif rif : tuttiIRif) {
            if (hashtable.containsKey(rif.getMezzoId())) {
                DbMezzo mezzo = hashtable.get(rif.getMezzoId());
                Parcheggio unParcheggio = new Parcheggio();
                unParcheggio.setIndirizzo(rif.getIndirizzo());
                unParcheggio.setTabId(rif.getTabId());
                unParcheggio.setLatitude(rif.getLatitudine());
                unParcheggio.setLongitude(rif.getLongitudine());
                unParcheggio.setMarcaVeicolo(mezzo.getMarcaVeicolo());
                unParcheggio.setMezzoId(rif.getMezzoId());
                unParcheggio.setNomeVeicolo(mezzo.getNome());
                unParcheggio.setQuando(rif.getDataRif());
                unParcheggio.setTipo(rif.getSpedito());
                unParcheggio.setNote(rif.getNote());
                // "90000_15" gives an expiry of 90000 and a notification of 15; "0_15" gives
                // expiry 0 and the notification stays 0; a marca without "_" leaves both at their
                // defaults.
                if (rif.getMarca().contains("_")) {
                    String[] scadenze = rif.getMarca().split("_");
                    if (scadenze.length > 1) {
                        long scadenza = 0;
                        try {
                            scadenza = Long.parseLong(scadenze[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        int handMinutes = 0;
                        try {
                            if (scadenza > 0) handMinutes = Integer.parseInt(scadenze[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        unParcheggio.setScadenzaParcheggio(scadenza);
                        unParcheggio.setNotificaQuando(handMinutes);
                        System.out.println("Eccoci " + scadenza + " e " + handMinutes);
                    }
                }
                // Weather values are copied only when the row has a non-empty condition.
                if (rif.getWeatherConditions() != null && !rif.getWeatherConditions().equals("")) {
                    unParcheggio.setWeatherConditions(rif.getWeatherConditions());
                    unParcheggio.setWeatherTemperature(rif.getWeatherTemperature());
                    unParcheggio.setWeatherFeelsLike(rif.getWeatherFeelsLike());
                    unParcheggio.setWeatherHumidity(rif.getWeatherHumidity());
                }
                // An address starting with "..." marks a spot still waiting for geocoding; one
                // with a real position starts a lookup on every reload until a result replaces the
                // address.
                if (unParcheggio.getIndirizzo() != null &&
                        unParcheggio.getIndirizzo().startsWith("...") &&
                        (unParcheggio.getLatitude() != 0 || unParcheggio.getLongitude() != 0)) {
// Cerca l'indirizzo ora
                    Location location = new Location("");
                    location.setLatitude(unParcheggio.getLatitude());
                    location.setLongitude(unParcheggio.getLongitude());
                    startIntentService(location);
                }
                iParcheggi.add(unParcheggio);
            }
        }

        if (iParcheggi.size() > 0) {
            noData.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.VISIBLE);
        }

        // The adapter is told only while the fragment is attached.
        if(isAdded()) {
            mAdapter.notifyDataSetChanged();
        }

        // Only the first spot of that vehicle is handled: daId is cleared on it, so later spots no
        // longer match, and a spot at 0,0 clears daId without opening any map.
        if (daId != null) {
            for (Parcheggio unParcheggio : iParcheggi) {
                if (unParcheggio.getMezzoId().equals(daId)) {
                    daId = null;
                    if (unParcheggio.getLatitude() == 0 && unParcheggio.getLongitude() == 0) {
// Do nothing
                    } else {
                        parcheggio = unParcheggio;
                        visualizzaMappa();
                    }
                }
            }
        }
    }

    /**
     * Gives mContentItems a fresh empty list before the first reload.
     */
    private void prendiVeicoli() {
// Inizializza la lista dei mezzi
        this.mContentItems = new ArrayList<>();
    }

    /**
     * Timer that re-binds the list periodically; created in onResume and cancelled in onPause so
     * no ticks run while the fragment is paused.
     */
    private Timer refreshTimer;
    private boolean vediToast = false;
    private String daId;

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the spots and, if the map dialog's marker is still visible, rebuilds its
        // relative time title, since time has passed while paused.
        rinfrescaSoste();
        if (originalMarker != null && parcheggio != null) {
            if (originalMarker.isVisible()) {
                String quando = parcheggio.getTipo() == 1 ? getContext().getString(R.string.in_car) : getContext().getString(R.string.parked);
                String markerTitle = quando + " " + DateUtils.getRelativeDateTimeString(getContext(), parcheggio.getQuando(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
                originalMarker.setTitle(markerTitle);
                originalMarker.showInfoWindow();
            }
        }
        refreshTimer = new Timer();
        // After 5 seconds and then every 20 seconds the timer thread posts an adapter update to
        // the main thread, guarded by isAdded so a detached fragment does not touch the adapter.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Passa da qui 1");
                        if(isAdded()) {
                            System.out.println("Passa da qui 2");
                            mAdapter.notifyDataSetChanged();
                            System.out.println("Passa da qui 3");
                        }
                    }
                });
            }
        }, 5000, 20000);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
// Remove the scroll listeners from the RecyclerView
        if (mRecyclerView != null) {
            // Clears scroll listeners; the item touch listener added in onViewCreated stays.
            mRecyclerView.clearOnScrollListeners();
        }
        if (receiver != null) {
            // Pairs the registration in onCreate so the receiver no longer reloads this fragment
            // after it is destroyed.
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        System.out.println("ListaVeicoliFragent Cliccato");
    }

    /**
     * Passes the result receiver and the location to the geocoding service; any exception from
     * startService is only printed and no lookup happens.
     */
    private void startIntentService(Location mLocation) {
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra("com.dorvano.myfuellog2.RECEIVER", mResultReceiver);
        intent.putExtra("com.dorvano.myfuellog2.LOCATION_DATA_EXTRA", mLocation);
        try {
            getActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AddressResultReceiver mResultReceiver;

    /**
     * Receives geocoding results on the handler created in onViewCreated; it relies on the service
     * returning the queried location under INPUT_DATA_KEY so the result can be matched to spots by
     * exact coordinates.
     */
    private class AddressResultReceiver extends ResultReceiver {
        /**
         * Create a new ResultReceive to receive results. Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            boolean daRegistrare = false;
// Trova l'indirizzo corretto
            String indirizzo = resultData.getString("com.dorvano.myfuellog2.RESULT_DATA_KEY");
            Location iInput = resultData.getParcelable("com.dorvano.myfuellog2.INPUT_DATA_KEY");
            System.out.println("Indirizzo: " + indirizzo + " con location " + iInput.getLatitude() + "," + iInput.getLongitude());
            // Code 0 with vediToast set is an edit-mode tap: the address is shown and kept for the
            // map dialog's OK. Without vediToast every pending spot at the same coordinates gets
            // its row rewritten with the address, and the list is reloaded once afterwards.
            if (resultCode == 0) {
                if (vediToast) {
                    faiToast(indirizzo, Toast.LENGTH_SHORT);
                    vediToast = false;
                    myIndirizzo = indirizzo;
                } else {
                    if (iParcheggi != null) {
                        for (Parcheggio unParcheggio : iParcheggi) {
                            if (unParcheggio.getLatitude() == iInput.getLatitude() && unParcheggio.getLongitude() == iInput.getLongitude() && unParcheggio.getIndirizzo() != null && unParcheggio.getIndirizzo().startsWith("...")) {
// Trovato il luogo da aggiornare con l'indirizzo
                                SqlRif tabellaRif = new SqlRif(true);
                                DbRif rif = tabellaRif.getRif(unParcheggio.getTabId());
                                if (rif != null && rif.getTabId() != null) {
                                    rif.setIndirizzo(indirizzo);
                                    tabellaRif.registraRifornimento(rif);
                                    daRegistrare = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Any other code with a message only changes the spots in memory to "..." plus the
                // message; the prefix keeps them pending, so the next reload asks again.
                if (indirizzo != null && !indirizzo.equals("")) {
                    if (iParcheggi != null) {
                        for (Parcheggio unParcheggio : iParcheggi) {
                            if (unParcheggio.getLatitude() == iInput.getLatitude() && unParcheggio.getLongitude() == iInput.getLongitude() && unParcheggio.getIndirizzo() != null && unParcheggio.getIndirizzo().startsWith("...")) {
// Trovato il luogo da aggiornare con l'indirizzo
                                unParcheggio.setIndirizzo("..." + indirizzo);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            if (daRegistrare) {
                rinfrescaSoste();
            }
        }
    }


    /**
     * GALLERY, CAMERA and PDF results are handled in the switch; the MyImagePicker result is
     * handled after it, because PICK_IMAGE_ID is not one of the switch cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String tabId;

        switch (requestCode) {
            case GALLERY:
                if (data != null) {
                    Uri contentURI = data.getData();
                    try {
                        Bitmap bitmap;
                        // Below API 28 MediaStore decodes the picture; from 28 on, ImageDecoder
                        // does, because the MediaStore call is deprecated there.
                        if (Build.VERSION.SDK_INT < 28) {
                            bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), contentURI);
                        } else {
                            ImageDecoder.Source source = ImageDecoder.createSource(mainActivity.getContentResolver(), contentURI);
                            bitmap = ImageDecoder.decodeBitmap(source);
                        }

                        String fileName = ImagePicker.nominaFoto(mainActivity, parcheggio.getTabId(), null);
                        ImagePicker.registraImmagine(mainActivity, bitmap, fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(mainActivity, "Failed!", Toast.LENGTH_SHORT).show();
                    }
                }
                // The photo area is refreshed even when the gallery returned nothing.
                mettiLaFoto();
                break;

            case CAMERA:

                if (data != null) {
                    Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

                    String fileName = ImagePicker.nominaFoto(mainActivity, parcheggio.getTabId(), null);
                    ImagePicker.registraImmagine(mainActivity, thumbnail, fileName);
                    mettiLaFoto();
                }
                break;

            case PDF:
                if (data != null) {
                    Uri contentURI = data.getData();

                    if (parcheggio != null && parcheggio.getTabId() != null) {
                        tabId = parcheggio.getTabId();
                    } else {
                        tabId = "temp";
                    }
                    String fileName = ImagePicker.nominaFoto(mainActivity, parcheggio.getTabId(), null);
                    // Only content that TabAdapter recognises as a PDF is copied; anything else
                    // shows an error naming PDF.
                    boolean isPdf = TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), contentURI);
                    if (isPdf) {
                        System.out.println("Esegui: PDF");

                        System.out.println("Nome trovato " + fileName + " era " + tabId);
// Copia il pdf nella cartella delle foto
                        File file = new File(mainActivity.getExternalFilesDir(null) + File.separator + "photos" + File.separator + tabId + ".pdf");
                        try {
                            File mFolder = new File(mainActivity.getExternalFilesDir(null).toString());
                            if (!mFolder.exists()) {
                                mFolder.mkdirs();
                            }
                            mFolder = new File(mainActivity.getExternalFilesDir(null) + File.separator + "photos");
                            if (!mFolder.exists()) {
                                mFolder.mkdirs();
                            }

                            InputStream inputStream = mainActivity.getContentResolver().openInputStream(contentURI);
                            OutputStream output = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int size;
                            // Copies in 1024 byte chunks until read returns 0 or -1.
                            while ((size = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, size);
                            }
                            inputStream.close();
                            output.flush();
                            output.close();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The rendered image name is built from the PDF path:
                                    // ".../photos/abc.pdf" becomes ".../photos/abc..pdf.jpg"; the
                                    // conversion runs on its own thread so the copy result returns
                                    // at once.
                                    String fileName = file.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg";

                                    System.out.println("Eccoci èèè " + file.getAbsolutePath() + " trasf " + fileName);
                                    TabAdapter.getInstance().pdfToBitmap(mainActivity, file, fileName);

                                }
                            }).start();
                        } catch (Exception e) {
                            Toast.makeText(mainActivity, "Please, retry", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;
        }
        if (requestCode == PICK_IMAGE_ID) {
            // Only a successful pick with a decodable bitmap is saved; a cancelled or failed pick
            // leaves the current photo unchanged.
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = MyImagePicker.getImageFromResult(getActivity(), requestCode, resultCode, data);
                if (bitmap != null) {
                    uriFoto = null;
                    if (parcheggio != null && parcheggio.getTabId() != null) {
                        tabId = parcheggio.getTabId();
                    } else {
                        tabId = "temp";
                    }
// Registra la foto
                    File file = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + tabId + ".jpg");
                    try {
                        File mFolder = new File(getContext().getExternalFilesDir(null).toString());
                        if (!mFolder.exists()) {
                            mFolder.mkdirs();
                        }
                        mFolder = new File(getContext().getExternalFilesDir(null) + File.separator + "photos");
                        if (!mFolder.exists()) {
                            mFolder.mkdirs();
                        }
// Cancella sempre le altre foto
                        DBAdapter.getInstance().cancellaAltreFoto(tabId);
                        FileOutputStream outputStream = new FileOutputStream(file);
                        // Saved as JPEG at quality 70 under <tabId>.jpg, the first name
                        // mettiLaFoto looks for.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                        outputStream.flush();
                        outputStream.close();

                        mettiLaFoto();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
