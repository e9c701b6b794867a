/*
 * Shows one vehicle's entries (refuels, expenses and, optionally, a parking row) in a RecyclerView
 * and sends taps either to the matching edit dialog or to a map dialog for the parking spot. The
 * list arrives in the arguments built by newInstance, and onViewCreated may add a parking row read
 * from the database before the adapter is created. Tapping the parking row stores it in
 * cheParcheggio and calls editMappa, which opens a dialog holding a map fragment; onMapReady then
 * draws the marker and handles map taps. The fields isInEdit, newLatitudine, newLongitudine,
 * myIndirizzo and the two markers are shared by the dialog buttons and the map listener. When an
 * edit dialog finishes, a local "RINFRESCA" broadcast is sent.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.RecyclerItemClickImageListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ListaHomeFragment extends Fragment implements OnMapReadyCallback, DialogRifornimento.DialogRifornimentoListener, DialogSpese.DialogSpeseListener {

    /**
     * The list shown by the adapter. The adapter receives this same instance, so rows changed here
     * appear after notifyDataSetChanged.
     */
    private ArrayList<DbConsumo> copia;
    /**
     * Set in onActivityCreated. While it is null, a tap opens nothing and only reaches the log
     * line at the end of onItemClick.
     */
    private Activity mainActivity;
    private ListaHomeRecyclerViewAdapter mAdapter;

    /**
     * Looked up in editMappa and removed again when the map dialog is dismissed.
     */
    private SupportMapFragment mapFragment;
    /**
     * The parking row being shown on the map. It must be set before editMappa runs, because
     * editMappa and onMapReady both read it.
     */
    private DbConsumo cheParcheggio;
    /**
     * Working position in the map dialog. It starts from the row or the last used spot, map taps
     * move it in edit mode, and Cancel sets it back.
     */
    private double newLatitudine;
    private double newLongitudine;
    /**
     * Toggled by the dialog's negative button. Map taps are handled, and OK saves, only while this
     * is true.
     */
    private boolean isInEdit;
    /**
     * otherMarker is the marker for the tapped spot. originalMarker marks the stored spot and is
     * dimmed while a new spot is shown.
     */
    private Marker otherMarker;
    private Marker originalMarker;
    private DbMezzo dbMezzo;
    /**
     * Address that OK saves with the new spot. It becomes "..." after a map tap.
     */
    private String myIndirizzo;

    private double myLatitudine;
    private double myLongitudine;
    /**
     * Loaded lazily in editMappa. The map click listener uses it to store the last used
     * coordinates.
     */
    private SharedPreferences variePreferenze;

    @Override
    public void onFinishRifornimentoDialog(String tag, int numero) {
        System.out.println("sono in ok finish rifornimento");
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        broadIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadIntent);
    }

    @Override
    public void onFinishSpeseDialog(String tag, int numero) {
        System.out.println("sono in ok finish spese");
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        broadIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(broadIntent);
    }


    /**
     * The keys "iConsumi" and "dbMezzo" must match the ones read in onViewCreated. The list is
     * stored as parcelables and the vehicle as a serializable.
     */
    public static ListaHomeFragment newInstance(ArrayList<DbConsumo> iConsumi, DbMezzo automezzo) {

        Bundle args = new Bundle();

        args.putParcelableArrayList("iConsumi", iConsumi);
        args.putSerializable("dbMezzo", automezzo);

        ListaHomeFragment fragment = new ListaHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called on dismiss of the map dialog. It uses the current activity's fragment manager, or the
     * cached mainActivity when getActivity() returns null. It does nothing if the fragment is null
     * or is not found by its id.
     */
    private void removeFragment(SupportMapFragment fragmento) {
        if (getActivity() != null && fragmento != null && getActivity().getSupportFragmentManager().findFragmentById(fragmento.getId()) != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragmento).commit();
        } else if (mainActivity != null && fragmento != null) {
            if (((FragmentActivity) mainActivity).getSupportFragmentManager().findFragmentById(fragmento.getId()) != null) {
                ((FragmentActivity) mainActivity).getSupportFragmentManager().beginTransaction().remove(fragmento).commit();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // Starts empty so the adapter still gets a list when there are no arguments.
        copia = new ArrayList<>();
        Calendar cal = Calendar.getInstance();


        if (getArguments() != null) {
            System.out.println("thread medio");
            copia = getArguments().getParcelableArrayList("iConsumi");
            dbMezzo = (DbMezzo) getArguments().getSerializable("dbMezzo");

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
            // "0" (the default) hides the parking row; any other value shows it, at the top for
            // "1" and at the bottom otherwise.
            final String preferenzaSosta = prefs.getString("pref_view_parking_home", "0");

            if (!preferenzaSosta.equals("0")) {
                SqlRif consumi = new SqlRif();
                // The parking record for this vehicle becomes a row only when its spedito value is
                // 2 or 3.
                DbRif rifParcheggio = consumi.getParcheggio(dbMezzo.getTabId());
                if (rifParcheggio.getSpedito() == 2 || rifParcheggio.getSpedito() == 3) {
                    // The stored date is in epoch milliseconds; Calendar turns it into the Date
                    // that DbConsumo holds.
                    cal.setTimeInMillis(rifParcheggio.getDataRif());
                    DbConsumo parcheggio = new DbConsumo();
                    parcheggio.setTabId(rifParcheggio.getTabId());
                    parcheggio.setDataRif(cal.getTime());
                    parcheggio.setIndirizzo(rifParcheggio.getIndirizzo());
                    parcheggio.setLatitudine(rifParcheggio.getLatitudine());
                    parcheggio.setLongitudine(rifParcheggio.getLongitudine());
                    parcheggio.setSpedito(rifParcheggio.getSpedito());
                    parcheggio.setNote(rifParcheggio.getNote());
                    // Type 201 marks a parking row. The adapter draws it as TYPE_PARK and
                    // onItemClick opens the map dialog for it.
                    parcheggio.setTipoRif(201);
                    // "1": parcheggio in cima alla lista, altrimenti in fondo
                    if (prefs.getString("pref_view_parking_home", "0").equals("1")) {
                        copia.add(0, parcheggio);
                    } else {
                        copia.add(parcheggio);
                    }
                }
            }
            System.out.println("thread fine medio");
        } // if (getArguments() != null) {


        recyclerView.addOnItemTouchListener(new RecyclerItemClickImageListener(getActivity(), recyclerView, new RecyclerItemClickImageListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position) {

                if (mainActivity != null) {

                    // Types are routed by range: below 10 is a refuel, above 999 is an expense,
                    // and anything else falls to the last branch. For example, type 0, which the
                    // adapter draws as a separator, still takes the refuel branch here, and with
                    // an empty tabId it calls mettiDaEsterno(2).
                    if (copia.get(position).getTipoRif() < 10) {

                        // tipo < 10: rifornimenti

                        TabAdapter.getInstance().attendi1secondo(view);

                        // A row with a tabId opens its edit dialog on this fragment's child
                        // fragment manager. A row without one starts a new entry through
                        // MainActivity.
                        if (copia.get(position).getTabId() != null && !copia.get(position).getTabId().equals("")) {

                            final ListaHomeFragment hoMonolineValue = ListaHomeFragment.this;
                            final FragmentManager fm = hoMonolineValue.getChildFragmentManager();
                            DialogRifornimento editNameDialogFragment = DialogRifornimento.newInstance(copia.get(position).getTabId(), null);
                            editNameDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                            editNameDialogFragment.show(fm, "fragment_rifornimento");
                        } else {
                            // nuovo rifornimento
                            ((MainActivity) mainActivity).mettiDaEsterno(2);
                        }
                        return;

                    } else if (copia.get(position).getTipoRif() > 999) {

                        // tipo>999 spese

                        TabAdapter.getInstance().attendi1secondo(view);

                        if (copia.get(position).getTabId() != null && !copia.get(position).getTabId().equals("")) {

                            final ListaHomeFragment hoMonolineValue = ListaHomeFragment.this;
                            final FragmentManager fm = hoMonolineValue.getChildFragmentManager();
                            // The expense dialog gets the record id, the vehicle id and false.
                            DialogSpese editNameDialogFragment = DialogSpese.newInstance(copia.get(position).getTabId(), dbMezzo.getTabId(), false);
                            editNameDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                            editNameDialogFragment.show(fm, "fragment_spese");
                        } else {
                            ((MainActivity) mainActivity).mettiDaEsterno(3);
                        }
                        return;

                    } else {
                        // altri tipi, tra cui 201 park

                        System.out.println("Click! " + view.toString());

                        // When the view passed by the click listener is an ImageView or a MapView,
                        // the tap is ignored.
                        if (view instanceof ImageView) {
                            return;
                        } else if (view instanceof MapView) {
                            return;
                        } else if (copia.get(position).getTipoRif() == 201) {

                            TabAdapter.getInstance().attendi1secondo(view);
                            System.out.println("Metti mappa " + copia.get(position).getLatitudine() + "," + copia.get(position).getLongitudine() );
                            // Stored before editMappa, which reads the position, address and date
                            // from it.
                            cheParcheggio = copia.get(position);
                            editMappa();
                            return;

                        }
                    }

                } // if (mainActivity != null) {

                // Reached only when mainActivity is null, or for rows of other types that are not
                // 201.
                System.out.println("Cliccato! " + copia.get(position).getTipoRif() + " " + copia.get(position).getIndirizzo());

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        // The adapter wraps copia itself, including any parking row added above. Stable ids rely
        // on the adapter's getItemId.
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setHasFixedSize(true);
        mAdapter = new ListaHomeRecyclerViewAdapter(copia, dbMezzo);
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View myView = inflater.inflate(R.layout.fragment_lista_home, container, false);

        return myView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is assumed to be MainActivity; the click handler casts it again to call
        // mettiDaEsterno.
        mainActivity = (MainActivity) getActivity();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void editMappa() {


        // Loaded on first use. onMapReady's click listener also writes to these preferences.
        if (variePreferenze == null) {
            variePreferenze = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        }

        newLatitudine = cheParcheggio.getLatitudine();
        newLongitudine = cheParcheggio.getLongitudine();

        myIndirizzo = cheParcheggio.getIndirizzo();

        // se lat/lon = 0, riprendo le ultime usate salvate in sharedpreferences
        if (newLatitudine == 0 && newLongitudine == 0) {
            // proviamo ultime latitudini usate
            double miaLat = TabAdapter.getDouble(variePreferenze, "pref_ultima_lat_usata", 0);
            double miaLon = TabAdapter.getDouble(variePreferenze, "pref_ultima_lng_usata", 0);
            newLatitudine = miaLat;
            newLongitudine = miaLon;
        }

        // Captured so OK can tell whether the spot changed and Cancel can restore it. When the row
        // had 0,0, these hold the last used spot instead of the row's.
        final double latIniziale = newLatitudine;
        final double lonIniziale = newLongitudine;

        // Each dialog opens in view mode, whatever state the previous one was left in.
        isInEdit = false;

        try {
            // With autoDismiss off, only OK closes the dialog through dismiss(). The negative
            // button toggles edit mode and leaves the dialog open.
            final MaterialDialog dialog = new MaterialDialog.Builder(mainActivity)
                    .customView(R.layout.alert_edit_mappa, false)
                    .positiveText(mainActivity.getString(android.R.string.ok))
                    .autoDismiss(false)
                    .cancelable(true)
                    .negativeText(mainActivity.getString(R.string.edit))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // Saving needs edit mode, two non-zero coordinates and a changed spot.
                            // For example, starting at 45.10,9.20 and tapping 45.12,9.21 saves,
                            // while a tapped latitude of exactly 0 saves nothing.
                            if (isInEdit) {

                                if (newLatitudine != 0 && newLongitudine != 0) {

                                    if (newLatitudine != latIniziale || newLongitudine != lonIniziale) {
                                        // aggiornare in db

                                        SqlRif rifornimenti = new SqlRif(true);
                                        // Reloads the full record by the parking row's tabId. Only
                                        // the address, the coordinates and a cleared note are
                                        // changed before it is written back.
                                        DbRif rifornimento = rifornimenti.getRif(cheParcheggio.getTabId());

                                        if (rifornimento != null && rifornimento.getTabId() != null) {
                                            rifornimento.setIndirizzo(myIndirizzo);
                                            rifornimento.setLatitudine(newLatitudine);
                                            rifornimento.setLongitudine(newLongitudine);
                                            rifornimento.setNote("");

                                            rifornimenti.registraRifornimento(rifornimento);

                                            // Mirrors the saved values into the list row, so the
                                            // list shows the new spot without reloading.
                                            cheParcheggio.setLatitudine(newLatitudine);
                                            cheParcheggio.setLongitudine(newLongitudine);
                                            cheParcheggio.setIndirizzo(myIndirizzo);

                                            mAdapter.notifyDataSetChanged();
                                        }

                                    }


                                }


                            }

                            // Runs on every OK path, so the next dialog starts in view mode.
                            isInEdit = false;
                            dialog.dismiss();

                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // Leaving edit mode drops the tapped marker and restores the original
                            // one, and the starting spot and address are taken back.
                            if (isInEdit) {
                                isInEdit = false;
                                newLatitudine = latIniziale;
                                newLongitudine = lonIniziale;
                                myIndirizzo = cheParcheggio.getIndirizzo();
                                dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(R.string.edit));
                                if (otherMarker != null) {
                                    otherMarker.remove();
                                }
                                originalMarker.setAlpha(1);
                            } else {
                                // is out of edit
                                isInEdit = true;
                                // Entering edit mode relabels the negative button as Cancel;
                                // pressing it again takes the branch above.
                                dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(android.R.string.cancel));
                            }

                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Removing the map fragment on every dismissal keeps it from staying
                            // in the activity's fragment manager.
                            removeFragment(mapFragment);
                        }
                    })
                    .build();


            View view = dialog.getCustomView();

            if (view != null) {

                // The map fragment is found by id in the activity's fragment manager. getMapAsync
                // later calls onMapReady on this fragment.
                mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_mappa);

                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }

            }

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the stored spot in red, with a snippet giving the parking time relative to now, and
     * moves the camera there at zoom 17 unless both coordinates are 0. In edit mode each map tap
     * replaces the tapped-spot marker, dims the original marker, updates the working position,
     * saves it as the last used spot in preferences and resets the address to "...".
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        final GoogleMap mMap = googleMap;

        final Calendar calendario = Calendar.getInstance(Locale.getDefault());

        LatLng tappaPosition = new LatLng(newLatitudine, newLongitudine);

        try {
            // Showing the user's location needs location permission. Without it, the
            // SecurityException is printed and the map works without that layer.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (tappaPosition.latitude != 0 || tappaPosition.longitude != 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tappaPosition, 17));
        }

        String title = mainActivity.getString(R.string.parcheggio_png);

        calendario.setTime(cheParcheggio.getDataRif());

        // Gives a relative time, such as "2 hours ago" with the clock time, at minute resolution.
        // For times older than a week the date is shown instead.
        CharSequence difference = DateUtils.getRelativeDateTimeString(mainActivity, calendario.getTimeInMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);
        String descrizione = difference.toString();
        BitmapDescriptor bitmapMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

        originalMarker = mMap.addMarker(new MarkerOptions()
                .title(title)
                .snippet(descrizione)
                .icon(bitmapMarker)
                .position(tappaPosition));

        originalMarker.showInfoWindow();

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (isInEdit) {
                    LatLng markerPosition = new LatLng(latLng.latitude, latLng.longitude);

                    // Only one tapped-spot marker exists at a time.
                    if (otherMarker != null) {
                        otherMarker.remove();
                    }

                    newLatitudine = latLng.latitude;
                    newLongitudine = latLng.longitude;

                    otherMarker = mMap.addMarker(new MarkerOptions()
                            .title(mainActivity.getString(R.string.parcheggio_png))
                            .snippet("")
                            .position(markerPosition));

                    originalMarker.setAlpha((float) 0.4);

                    // salvo ultime usate
                    TabAdapter.putDouble(variePreferenze.edit(), "pref_ultima_lat_usata", newLatitudine).apply();
                    TabAdapter.putDouble(variePreferenze.edit(), "pref_ultima_lng_usata", newLongitudine).apply();
                    myIndirizzo = "...";
                }
            }
        });


    }
}
