/*
 * Shows a full-screen map dialog where the user picks a fuel station or any point on the map, then
 * hands the choice to the rest of the app as a local broadcast. The start position and the station
 * type come in through newInstance as static fields. After that, the map's camera target becomes
 * the search centre, and every camera stop reloads nearby stations from the local database and may
 * ask CercaLuoghi for more. Those extra results arrive later on the LOCALE broadcast and are
 * merged into the same marker list and station list, with source 15 entries handled apart from
 * database ones. Tapping a marker, a list row, a map point or the FAB opens a confirm dialog whose
 * address is filled by a reverse-geocoding service; confirming sends a SCELTO_STAZIONE broadcast
 * carrying this fragment's tag and closes the picker.
 */
package com.dorvano.myfuellog2.util;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.googleservices.FetchAddressIntentService;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlImpianti;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The map, location, broadcast and dialog callbacks all post to or run on the main thread and
 * share the fields below. iMarker and iDistributoriVisibili are rebuilt together, so the list
 * shows the same stations the markers show.
 */
public class MyMapDialogFragment extends DialogFragment implements OnMapReadyCallback {
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; the location listener checks it before moving the camera.
     */
    GoogleMap googleMap;
    /**
     * The "here" pin at the position given to newInstance. It is added once, on the first camera
     * stop, and is never put in iMarker, so the marker clean-up loops never touch it.
     */
    private Marker sonoQui;
    private View viewMappa;
    /**
     * Minimum distance in metres and minimum time in milliseconds between location updates, as
     * passed to requestLocationUpdates.
     */
    private final static int LOCATION_REFRESH_DISTANCE = 1000;
    private final static int LOCATION_REFRESH_TIME = 5000;
    private LocationManager mLocationManager;
    /**
     * Starts far above any real accuracy so the first fix is always accepted. After a fix is
     * used with the map ready, only fixes with strictly smaller accuracy pass.
     */
    private float precision = 10000000000F;
    /**
     * Set once the camera has been moved to the first usable location fix, so later fixes no
     * longer move the map.
     */
    private boolean primoPosizionamento;
    /**
     * Current search centre, shared by every instance because it is static. It is set by
     * newInstance and then overwritten by each camera stop, the FAB and the first usable location
     * fix.
     */
    static double myLatitude;
    static double myLongitude;
    /**
     * Start position from newInstance, never changed here; 0,0 means none, in which case no "here"
     * pin is drawn and the first location fix centres the map.
     */
    static double myLatitudeOrig;
    static double myLongitudeOrig;
    /**
     * Station type passed to every database query and every prendiDaFoursquare call; value 1 also
     * limits the extra search to refreshes where the database found nothing.
     */
    static int myTipo;
    /**
     * Station markers on the map, each tagged with its Distributore. Database markers are replaced
     * on every refresh; source 15 markers only when a new broadcast result arrives.
     */
    private ArrayList<Marker> iMarker = new ArrayList<Marker>();
    /**
     * Time in ms when mettiDistributoriInMappa last started an extra search; used to keep those
     * searches at least 5000 ms apart.
     */
    private long cercatoFoursquare = 0;

    private FloatingActionButton mFab;

    private boolean laPrimaVolta;
    /**
     * Radius for the database query made as soon as the map is ready.
     */
    private int distanzaAmmissibile = 40000;

    /**
     * Backing list of the adapter. It is only cleared and refilled, and ordinaDistributori returns
     * the same object, so the ListView always sees this list.
     */
    private ArrayList<Distributore> iDistributoriVisibili = new ArrayList<Distributore>();
    /**
     * Search box text; empty means no filter. When set, database results are filtered by name and
     * the refresh radius becomes 50000 m.
     */
    private String testoRicerca = "";
    /**
     * This fragment's tag, sent back with the chosen station so the listener can tell which picker
     * answered.
     */
    private String tag;

    private EditText edAddress;
    private EditText edName;
    private TextInputLayout layoutEdName;
    /**
     * Country code from the latest successful reverse-geocoding result; null until one arrives,
     * and kept until the next success.
     */
    private String countryCode;

    private DistributoreAdapter adapterDist;
    /**
     * Main-thread handler used to post UI changes from the broadcast receiver and the address
     * receiver.
     */
    private Handler mainHandler;

    private ListView listView;

    /**
     * Marker nearest the search centre, chosen by cercaIlPiuVicino, whose info window is open;
     * cleared whenever a removed marker sits at its position.
     */
    private Marker stazioneMarker;

    /**
     * Pops the FAB in by scaling it to full size over 200 ms. The scaleX check means it animates
     * only while the FAB is fully shrunk, so a repeated call does nothing.
     */
    private void showFab() {
        // Animo il FAB solo se non è ancora visibile
        if (mFab.getScaleX() == 0F) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).scaleX(1.0F).scaleY(1.0F).setDuration(200L).setListener(null).start();
        }
    }

    /**
     * Sorts the list in place by ascending getDistanza and returns that same object, so callers
     * can assign the result back to the adapter's list without detaching it. Example: distances
     * 500, 120, 900 come out as 120, 500, 900.
     */
    private ArrayList<Distributore> ordinaDistributori(ArrayList<Distributore> iDist) {
        Collections.sort(iDist, new Comparator<Distributore>() {
            @Override
            public int compare(Distributore distributore, Distributore t1) {
                return distributore.getDistanza() - t1.getDistanza();
            }
        });

        return (iDist);
    }

    /**
     * Returns a new list filtered on getProvenienzaDato and leaves the input untouched. With
     * tranne false it keeps only entries whose source equals quali; with tranne true it keeps only
     * those that differ. Example: sources [0, 15, 15] with quali 15 give two entries when tranne
     * is false and one when it is true.
     */
    private ArrayList<Distributore> cancellaVisibili(ArrayList<Distributore> iDist, int quali, boolean tranne) {
        ArrayList<Distributore> iDistTornata = new ArrayList<Distributore>();

        for (Distributore distributore : iDist) {
            if (tranne) {
                if (distributore.getProvenienzaDato() != quali)
                    iDistTornata.add(distributore);
            } else {
                if (distributore.getProvenienzaDato() == quali)
                    iDistTornata.add(distributore);
            }
        }

        return (iDistTornata);
    }

    public MyMapDialogFragment() {

    }

    /**
     * Stores the start position and type in static fields, not in arguments, so every instance
     * shares them and the latest call wins. The position is stored twice: myLatitude/myLongitude
     * move with the map, while the Orig pair keeps the start point.
     */
    public static MyMapDialogFragment newInstance(double lat, double lon, int tipo) {
        MyMapDialogFragment frag = new MyMapDialogFragment();

        myLatitude = lat;
        myLongitude = lon;

        // Backup
        myLatitudeOrig = lat;
        myLongitudeOrig = lon;
        myTipo = tipo;

        System.out.println("ricerca con tipo: " + myTipo);

        return frag;
    }

    /**
     * Builds the view, attaches the map and wires every input. A map fragment already held by the
     * child manager under the "mapFragment" tag is reused. Otherwise one is added, and
     * executePendingTransactions runs the add at once so the fragment is attached before
     * getMapAsync is called.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewMappa = inflater.inflate(R.layout.pick_place, container, false);

        mFab = (FloatingActionButton)viewMappa.findViewById(R.id.fab);
        mFab.setImageDrawable(
                new IconicsDrawable(MyApplication.getInstance().getAppContext())
                        .icon(CommunityMaterial.Icon2.cmd_map_marker_plus).color(Color.WHITE).sizeDp(24));

        FragmentManager fragmentManager = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("mapFragment");
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.mapFragmentContainer, mapFragment, "mapFragment");
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        }
        if (mapFragment == null) {
            return viewMappa;
        }
        mapFragment.getMapAsync(this);

        // getActivity() must be non-null here; the handler ties later UI posts to the main looper.
        mainHandler = new Handler(getActivity().getMainLooper());

        // Paired with the unregister in onDestroyView. It listens on the same action that
        // cliccatoMarker sends on, and ignores those messages by their TIPO value.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));


        listView = (ListView)viewMappa.findViewById(R.id.list);

        // The adapter is bound to iDistributoriVisibili itself, so every refresh changes that list
        // in place and then calls notifyDataSetChanged.
        adapterDist = new DistributoreAdapter(getActivity(), iDistributoriVisibili,false);
        listView.setAdapter(adapterDist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row positions match the adapter's list, so a tap opens the confirm dialog for
                // the station shown in that row.
                cliccatoMarker(iDistributoriVisibili.get(position));
            }
        });


        System.out.println("aaa tag = " + getTag());
        tag = getTag();

        final FloatingSearchView mSearchView = (FloatingSearchView) viewMappa.findViewById(R.id.floating_search_view);
        // The search box starts hidden; the listeners below fire only once it is made visible.
        mSearchView.setVisibility(View.GONE);
        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocusCleared() {
                InputMethodManager imm = (InputMethodManager) MyApplication.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }

            @Override
            public void onFocus() {
            }
        });

        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {
                System.out.println("axxo search action " + currentQuery);

                // Stored first because the next camera stop reads it to filter database results by
                // name and to switch to the 50000 m radius.
                testoRicerca = currentQuery;

                System.out.println("Focus cerca2 con tipo: ulteriore " + myTipo + " distanza " + 1000000 + " testo" + testoRicerca);
                CercaLuoghi c = new CercaLuoghi();
                // Goes straight to CercaLuoghi with radius 100000 and leaves cercatoFoursquare
                // alone, so the 5000 ms spacing does not hold it back; results come back through
                // the broadcast receiver.
                c.prendiDaFoursquare(myLatitude, myLongitude, 100000, currentQuery, myTipo);

                InputMethodManager imm = (InputMethodManager) MyApplication.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }
        });

        mSearchView.setOnClearSearchActionListener(new FloatingSearchView.OnClearSearchActionListener() {
            @Override
            public void onClearSearchClicked() {
                // Clearing the text drops the name filter and the 50000 m radius from the next
                // refresh, and a new unfiltered search starts at once.
                testoRicerca = "";
                System.out.println("axxo Focus cerca4 con tipo: ulteriore " + myTipo + " distanza " + 100000 + " testo" + testoRicerca);
                CercaLuoghi c = new CercaLuoghi();
                c.prendiDaFoursquare(myLatitude, myLongitude, 100000, "", myTipo);
            }
        });

        // Offers the point under the map centre as a manual place: source 0, station id *MANUAL*,
        // empty name and address. The confirm dialog is built first and the geocoding request is
        // sent second; the result is posted back later and fills that dialog's address field.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prendo le coordinate in cui è la mappa
                System.out.println("Cliccato");
                // showFab is only called from onMapReady, after googleMap has been set.
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                myLatitude = cameraPosition.target.latitude;
                myLongitude = cameraPosition.target.longitude;

                Distributore d = new Distributore();
                d.setLatitudine(myLatitude);
                d.setLongitudine(myLongitude);
                d.setProvenienzaDato(0);
                d.setIndirizzo("");
                d.setNome("");
                d.setIdStazione("*MANUAL*");

                cliccatoMarker(d);

                Location l = new Location("");
                l.setLatitude(myLatitude);
                l.setLongitude(myLongitude);
                startIntentService(l);
            }
        });

        return viewMappa;
    }

    /**
     * Removes the dialog title. requestFeature has to be called before the window's content is
     * set, which is why it runs here on the newly created dialog.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Makes the dialog fill the screen over a transparent background, then requests location
     * updates from GPS and network when a location permission is held. Below Android M,
     * permissions are granted at install time, so the check is skipped.
     */
    public void onStart() {
        super.onStart();

        boolean netVero = false;
        boolean gpsVero = false;

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Prendo il location manager per seguire la posizione.
        mLocationManager = (LocationManager) MyApplication.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ((ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
        {
            // Solo se ho i permessi attivo la ricezione della coordinate
            try {
                // A provider whose check throws is treated as disabled; its flag stays false and
                // no updates are requested from it.
                gpsVero = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                netVero = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            // Attivo la ricezione delle coordinate
            if (gpsVero)
                // Il raggio è espresso in float in metri. Io metto 1000.
                try {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                } catch (SecurityException ex) {
                }
            if (netVero)
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);

        }
    }

    /**
     * Stores the map, installs the camera-idle refresh, centres on the start position and shows
     * the FAB after a delay. Each camera stop makes the camera target the new search centre and
     * reloads stations, so panning and zooming drive the searches.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        System.out.println("OnMapReady " + myLatitude + ","  + myLongitude);

        laPrimaVolta = true;

        try {
            // The my-location layer needs a location permission; without it the SecurityException
            // is printed and the map works without the layer.
            map.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            se.printStackTrace();
        }


        // Conservo la mappa come dato globale della classe
        googleMap = map;

        new SqlImpianti().getImpiantiVicini(20, distanzaAmmissibile, myLatitude, myLongitude, myTipo);

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng latlng;

                // Prendo le coordinate in cui è la mappa
                CameraPosition cameraPosition = map.getCameraPosition();
                System.out.println("Sono in " + cameraPosition.target.latitude + "," + cameraPosition.target.longitude);
                myLatitude = cameraPosition.target.latitude;
                myLongitude = cameraPosition.target.longitude;

                // Controllo che ci sia una mappa
                if (map != null) {
                    System.out.println("Mettilo-toglilo " + iMarker.size());

                    // Controllo se il marker non c'è e che sia una posizione valida
                    if (sonoQui == null && (myLatitudeOrig != 0 || myLongitudeOrig != 0)) {
                        // Runs only on the first stop and only when the start position is not 0,0.
                        // The "here" tag is what the click listeners check to treat this pin as a
                        // manual pick.
                        BitmapDescriptor desc = BitmapDescriptorFactory.fromResource(R.drawable.pin_here);
                        latlng = new LatLng(myLatitudeOrig, myLongitudeOrig);
                        Marker m = map.addMarker(new MarkerOptions().icon(desc).position(latlng));
                        m.setTag("here");
                        sonoQui = m;
                        System.out.println("Mettilo METTILO " + iMarker.size());
                    }
                }

                // false makes the radius follow the visible map width instead of the fixed 3000 m.
                mettiDistributoriInMappa(false);
            }
        });

        // Both coordinates must be non-zero to centre at zoom 15; the camera stop that follows
        // starts the first station refresh.
        if (myLatitude != 0 && myLongitude != 0) {
            LatLng ll = new LatLng(myLatitude, myLongitude);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(ll, 15F);
            map.moveCamera(cameraUpdate);
        }

        // Attendo abbastanza tempo affinchè l'animazione del dialogo
        // sia finita, poi presento il FAB

        System.out.println("Show fab in mappa");
        try {
            // onMapReady runs on the main thread, so this Handler posts to it. The 1000 ms wait
            // lets the dialog animation end before the FAB appears; if posting throws, the FAB is
            // shown at once.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFab();
                }
            }, 1000);        // 1 secondo
        } catch (Exception ex) {
            showFab();
        }
    }

    /**
     * Refreshes stations around myLatitude/myLongitude in five steps: pick a radius, load up to 10
     * stations from the database, maybe start an extra CercaLuoghi search, rebuild the list
     * keeping source 15 entries, then swap the database markers. With primaVolta true the radius
     * is a fixed 3000 m, which is used when the map has just been centred on a location fix.
     */
    private void mettiDistributoriInMappa(boolean primaVolta) {
        ArrayList<Distributore> iDist;
        float distanzaMetri;
        int distanzaSchermo;
        LatLng latlng;
        BitmapDescriptor desc;

        if (primaVolta) {
            distanzaMetri = 3000; // 3 KM
        } else {
            // Prendo la distanza tra estremi dello schermo
            VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
            LatLng farRight = vr.farRight;
            LatLng farLeft= vr.farLeft;
            LatLng nearRight = vr.nearRight;
            LatLng nearLeft = vr.nearLeft;
            //Creating an array to hold distances
            float[] distanceWidth = new float[2];
            Location.distanceBetween(
                    (farRight.latitude + nearRight.latitude)/2,
                    (farRight.longitude + nearRight.longitude)/2,
                    (farLeft.latitude + nearLeft.latitude)/2,
                    (farLeft.longitude + nearLeft.longitude)/2,
                    distanceWidth
            );

            float[] distanceHeight = new float[2];
            Location.distanceBetween(
                    (farRight.latitude + nearRight.latitude)/2,
                    (farRight.longitude + nearRight.longitude)/2,
                    (farLeft.latitude + nearLeft.latitude)/2,
                    (farLeft.longitude + nearLeft.longitude)/2,
                    distanceHeight
            );

            // Uguali perchè è quadrato lo schermo.
            float distanza = distanceWidth[0];
            float larghezza = distanceHeight[0];

            // Stabilisco quale sarà la distanza da ricercare
            if (distanza > larghezza)
                distanzaMetri = distanza ;
            else
                distanzaMetri = larghezza;

            System.out.println("Questa distanza = " + distanzaMetri);
        }

        // Con un testo di ricerca uso sempre 50KM.
        if (this.testoRicerca != null && testoRicerca.equals("") == false)
            distanzaMetri = 50000;

        // Rounded to whole metres for the query; a width of 2345.6 m gives 2346. When search text
        // is set, 50000 m replaces the measured width beforehand.
        distanzaSchermo = Math.round(distanzaMetri);

        // Recupero le stazioni vicine dal database
        iDist = new SqlImpianti().getImpiantiVicini(10, distanzaSchermo, myLatitude, myLongitude, myTipo);

        // The extra search runs for any type other than 1, and for type 1 only when the database
        // found nothing; it never runs at 0,0. Example: type 1 with 3 database hits makes no call,
        // while type 1 with none does.
        if ((iDist.size() == 0 || !(myTipo == 1)) && (myLatitude != 0 || myLongitude != 0)) {
            // Effettuo una chiamata per trovarne altri

            if (cercatoFoursquare + 5000 < System.currentTimeMillis()) {
                // The timestamp is taken before the call, so the next refresh within 5000 ms goes
                // to the delayed branch.
                cercatoFoursquare = System.currentTimeMillis();
                System.out.println("axxo Focus cerca con tipo: ulteriore " + myTipo + " distanza " + distanzaSchermo + " testo" + testoRicerca);
                CercaLuoghi c = new CercaLuoghi();
                c.prendiDaFoursquare(myLatitude, myLongitude, distanzaSchermo, this.testoRicerca, myTipo);
            } else {
                // Waits for the rest of the 5000 ms window: a last search at 10000 ms with the
                // clock at 12000 ms gives (10000 - 12000) + 5000 = 3000 ms. The radius is frozen
                // in a final local, while the centre and the text are read when the delayed code
                // runs.
                long attesa = (cercatoFoursquare - System.currentTimeMillis()) + 5000;
                try {
                    final Handler handler = new Handler();
                    final int distanzaMetriTreno = distanzaSchermo;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("axxo Focus cerca1 con tipo: ulteriore " + myTipo + " distanza " + distanzaMetriTreno + " testo" + testoRicerca);

                            cercatoFoursquare = System.currentTimeMillis();
                            CercaLuoghi c = new CercaLuoghi();
                            c.prendiDaFoursquare(myLatitude, myLongitude, distanzaMetriTreno, testoRicerca, myTipo);
                        }
                    }, attesa);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        ArrayList<Distributore> iDistTornata = new ArrayList<Distributore>();
        // Keeps only the source 15 entries of the old list. Those are replaced only by the
        // broadcast receiver, while database entries are rebuilt below from iDist.
        iDistTornata = cancellaVisibili(iDistributoriVisibili, 15, false);
        System.out.println("questo tempo fsquare " + iDistTornata.size());
        // Cleared and refilled, not reassigned, so the adapter keeps the same list object.
        iDistributoriVisibili.clear();
        iDistributoriVisibili.addAll(iDistTornata);

        // Inserisco distributori secondo ricerca
        if (this.testoRicerca == null || testoRicerca.equals("")) {
            iDistributoriVisibili.addAll(iDist);
        } else {
            // Same case-insensitive name test as the marker loop below, so the list and the
            // markers show the same database stations.
            for (Distributore d : iDist) {
                if (d.getNome().toLowerCase().contains(testoRicerca.toLowerCase()))
                    iDistributoriVisibili.add(d);
            }
        }
        // Sorting after both sources are merged puts the nearest station first, whatever its
        // source.
        iDistributoriVisibili = ordinaDistributori(iDistributoriVisibili);
        adapterDist.notifyDataSetChanged();

        System.out.println("OnMapReady mettidist " + googleMap + " " + iDist.size());
        if (googleMap != null) {
            if (iMarker != null) {
                // Tolgo i marker precedenti
                for (Iterator<Marker> it = iMarker.iterator(); it.hasNext(); ) {
                    // Removing through the iterator keeps the loop valid while entries are
                    // dropped. Untagged markers are removed outright.
                    Marker marker = it.next();
                    if (marker.getTag() != null && marker.getTag().equals("here"))
                        continue;

                    Distributore dist = null;
                    if (marker.getTag() != null && marker.getTag() instanceof Distributore)
                        dist = (Distributore)marker.getTag();

                    if (dist == null) {
                        marker.remove();
                        it.remove();
                        continue;
                    }

                    // Database markers are removed from the map and from iMarker, and a
                    // highlighted marker at the same position is forgotten. Source 15 markers stay
                    // until the next broadcast.
                    if ((dist.getProvenienzaDato() != 15) == true) {
                        if (stazioneMarker != null && stazioneMarker.getPosition().equals(marker.getPosition()) == true)
                            stazioneMarker = null;

                        marker.remove();
                        it.remove();
                    }
                }
            }

            if (iDist.size() > 0) {
                // Distributori
                desc = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                // New list holding the kept markers plus those added in this pass.
                iMarker = new ArrayList<Marker>(iMarker);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Includo la posizione di questo telefono
                if (myLatitude != 0 || myLongitude != 0)
                    builder.include(new LatLng(myLatitude, myLongitude));

                // Reset so that cercaIlPiuVicino picks from the current markers only.
                stazioneMarker = null;
                for (final Distributore dist : iDist) {
                    // Filtro per ricerca
                    if (this.testoRicerca != null && testoRicerca.equals("") == false) {
                        if (dist.getNome().toLowerCase().contains(testoRicerca.toLowerCase()) == false)
                            continue;
                    }

                    latlng = new LatLng(dist.getLatitudine(), dist.getLongitudine());
                    Marker m = googleMap.addMarker(new MarkerOptions().title(dist.getNome()).snippet(dist.getIndirizzo()).icon(desc).position(latlng));
                    // The Distributore tag is what the click listeners and both clean-up loops
                    // read back.
                    m.setTag(dist);

                    iMarker.add(m);

                    builder.include(latlng);

                    // Set a listener for info window events.
                    googleMap.setOnMarkerClickListener(marker -> {
                        // Returning true below stops the map's default marker handling, which is
                        // why the info window is opened here by hand.
                        marker.showInfoWindow();

                        // The "here" pin is offered as a manual place at its own position, with
                        // source 0 and id *MANUAL*, and its address is looked up.
                        if (marker.getTag() != null && marker.getTag().equals("here") == true) {
                            Location l = new Location("");
                            l.setLatitude(marker.getPosition().latitude);
                            l.setLongitude(marker.getPosition().longitude);
                            startIntentService(l);

                            Distributore d = new Distributore();
                            d.setLatitudine(marker.getPosition().latitude);
                            d.setLongitudine(marker.getPosition().longitude);
                            d.setIndirizzo("");
                            d.setNome("");
                            d.setIdStazione("*MANUAL*");
                            d.setProvenienzaDato(0);

                            cliccatoMarker(d);
                        }

                        if (marker.getTag() != null && marker.getTag() instanceof Distributore) {
                            Distributore d = (Distributore) marker.getTag();

                            cliccatoMarker(d);
                        }

                        return true;
                    });

                    // The map keeps a single info-window listener, so each set in the loop
                    // replaces the last one with the same behaviour. It closes the window and
                    // opens the same confirm dialog as a marker tap.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            marker.hideInfoWindow();

                            if (marker.getTag() != null && marker.getTag().equals("here") == true) {
                                Location l = new Location("");
                                l.setLatitude(marker.getPosition().latitude);
                                l.setLongitude(marker.getPosition().longitude);
                                startIntentService(l);

                                Distributore d = new Distributore();
                                d.setLatitudine(marker.getPosition().latitude);
                                d.setLongitudine(marker.getPosition().longitude);
                                d.setIndirizzo("");
                                d.setNome("");
                                d.setIdStazione("*MANUAL*");
                                d.setProvenienzaDato(0);

                                cliccatoMarker(d);
                            }

                            if (marker.getTag() != null && marker.getTag() instanceof Distributore) {
                                Distributore d = (Distributore) marker.getTag();

                                cliccatoMarker(d);
                            }
                        }
                    });
                }

                // Highlights the marker nearest the centre among all markers, including the source
                // 15 ones kept from earlier.
                cercaIlPiuVicino(iMarker);
            }

            // Al clic sulla mappa propongo il punto scelto
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap anywhere on the map offers that point as a manual place. The map keeps
                    // only one click listener, so setting it on each refresh does not stack
                    // copies.
                    Location l = new Location("");
                    l.setLatitude(latLng.latitude);
                    l.setLongitude(latLng.longitude);
                    startIntentService(l);

                    Distributore d = new Distributore();
                    d.setLatitudine(latLng.latitude);
                    d.setLongitudine(latLng.longitude);
                    d.setIndirizzo("");
                    d.setNome("");
                    d.setIdStazione("*MANUAL*");
                    d.setProvenienzaDato(0);

                    cliccatoMarker(d);
                }
            });
        }
    }

    /**
     * Releases what onCreateView and onStart set up: the broadcast receiver, the location updates
     * and the child map fragment.
     */
    public void onDestroyView() {
        super.onDestroyView();

        if (receiver != null)
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);

        if (mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);

        removeFragment();
    }

    /**
     * Removes mapFragment through the parent fragment manager when that manager holds a fragment
     * with id R.id.map, and otherwise through the activity's manager. Any exception is printed and
     * ignored.
     */
    private void removeFragment() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.map);
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets the reverse-geocoding result on the Handler it was created with, which belongs to the
     * thread that called startIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and writes the address into the address field.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            System.out.println("aaaxxxaaa result " + resultCode);

            // 0 = indirizzo trovato
            if (resultCode == 0) {
                // Other result codes are ignored and leave countryCode and the address field
                // unchanged.
                String mAddressOutput = resultData.getString("com.dorvano.myfuellog2.RESULT_DATA_KEY");
                countryCode = resultData.getString("com.dorvano.myfuellog2.LOCATION_COUNTRY_CODE");

                // edAddress exists only after a confirm dialog has been built, so earlier results
                // update only countryCode. The text is set through mainHandler, on the main
                // thread.
                if (edAddress != null) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            edAddress.setText(mAddressOutput);
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                System.out.println("Arrivata country =" + countryCode);
            }
        }

    }
    /**
     * Handles the LOCALE local broadcast and processes only the TROVATE_STAZIONI_FOURSQUARE type.
     * The SCELTO_STAZIONE messages that cliccatoMarker sends on the same action return early.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tipoBroadcast = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            System.out.println("Ricevuto broadcast MyMapFragment " + tipoBroadcast);

            if (tipoBroadcast.equals("TROVATE_STAZIONI_FOURSQUARE") == false)
                return;

            // STAZIONI holds the found places. The map and the adapter are then changed in a
            // Runnable posted to mainHandler.
            final ArrayList<Distributore> iTrovati = intent.getParcelableArrayListExtra("STAZIONI");

            // Devo eseguire sull'Ui thread.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LatLng latlng;

                    BitmapDescriptor desc = BitmapDescriptorFactory.fromResource(R.drawable.pin_foursquare);

                    // Tolgo i marker Foursquare precedenti
                    for (Iterator<Marker> it = iMarker.iterator(); it.hasNext(); ) {
                        // Only source 15 markers are removed here, the reverse of the clean-up in
                        // mettiDistributoriInMappa, so database markers stay.
                        Marker marker = it.next();
                        Distributore dist = null;
                        if (marker.getTag() != null && marker.getTag() instanceof Distributore)
                            dist = (Distributore)marker.getTag();

                        if (dist == null)
                            continue;

                        if (dist.getProvenienzaDato() == 15) {
                            if (stazioneMarker != null && stazioneMarker.getPosition().equals(marker.getPosition()) == true)
                                stazioneMarker = null;

                            marker.remove();
                            it.remove();
                        }
                    }
                    System.out.println("stazioneMarker = " + stazioneMarker);

                    // Tolgo dalla lista le stazioni Foursquare
                    ArrayList<Distributore> iDistTornata = new ArrayList<Distributore>();
                    // The list keeps every entry whose source is not 15 and then gets the new
                    // results; no search-text filter is applied to them.
                    iDistTornata = cancellaVisibili(iDistributoriVisibili, 15, true);
                    System.out.println("questo tempo1 locali=" + iDistTornata.size());
                    iDistributoriVisibili.clear();
                    iDistributoriVisibili.addAll(iDistTornata);

                    for (final Distributore d : iTrovati) {
                        iDistributoriVisibili.add(d);

                        latlng = new LatLng(d.getLatitudine(), d.getLongitudine());
                        // googleMap is used here without a check, so a result is expected only
                        // after onMapReady.
                        Marker m = googleMap.addMarker(new MarkerOptions().title(d.getNome()).snippet(d.getIndirizzo()).icon(desc).position(latlng));
                        m.setTag(d);

                        iMarker.add(m);


                        // Set a listener for info window events.
                        googleMap.setOnMarkerClickListener(marker -> {
                            // Same handling as the listener set in mettiDistributoriInMappa;
                            // whichever was set last is the one the map uses.
                            marker.showInfoWindow();

                            if (marker.getTag() != null && marker.getTag().equals("here") == true) {
                                Location l = new Location("");
                                l.setLatitude(marker.getPosition().latitude);
                                l.setLongitude(marker.getPosition().longitude);
                                startIntentService(l);
                                Distributore nuovo = new Distributore();
                                nuovo.setLatitudine(marker.getPosition().latitude);
                                nuovo.setLongitudine(marker.getPosition().longitude);
                                nuovo.setIndirizzo("");
                                nuovo.setNome("");
                                nuovo.setIdStazione("*MANUAL*");
                                nuovo.setProvenienzaDato(0);

                                cliccatoMarker(nuovo);
                            }

                            if (marker.getTag() != null && marker.getTag() instanceof Distributore) {
                                Distributore scelto = (Distributore)marker.getTag();

                                cliccatoMarker(scelto);
                            }

                            return true;
                        });

                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                marker.hideInfoWindow();

                                if (marker.getTag() != null && marker.getTag().equals("here") == true) {
                                    Location l = new Location("");
                                    l.setLatitude(marker.getPosition().latitude);
                                    l.setLongitude(marker.getPosition().longitude);
                                    startIntentService(l);
                                    Distributore d = new Distributore();
                                    d.setLatitudine(marker.getPosition().latitude);
                                    d.setLongitudine(marker.getPosition().longitude);
                                    d.setIndirizzo("");
                                    d.setNome("");
                                    d.setIdStazione("*MANUAL*");
                                    d.setProvenienzaDato(0);

                                    cliccatoMarker(d);
                                }

                                if (marker.getTag() != null && marker.getTag() instanceof Distributore) {
                                    Distributore d = (Distributore)marker.getTag();

                                    cliccatoMarker(d);
                                }
                            }
                        });
                    }

                    // Chooses the nearest marker again, now including the new ones, then sorts the
                    // list and refreshes the adapter.
                    cercaIlPiuVicino(iMarker);

                    iDistributoriVisibili = ordinaDistributori(iDistributoriVisibili);
                    adapterDist.notifyDataSetChanged();
                }
            };
            mainHandler.post(myRunnable);
        }
    };

    /**
     * Finds the marker with the smallest straight-line distance in metres from
     * myLatitude/myLongitude, stores it in stazioneMarker and opens its info window. Markers at
     * 800 m and 300 m give the 300 m one. With an empty list, stazioneMarker keeps its previous
     * value.
     */
    private void cercaIlPiuVicino(ArrayList<Marker> iMarker) {
        Location stazioneOrig = new Location("");
        stazioneOrig.setLatitude(myLatitude);
        stazioneOrig.setLongitude(myLongitude);
        // Start value above any distance on Earth, so the first marker always passes the first
        // comparison.
        double minimo = 999999999.99;

        for ( Marker m : iMarker) {
            Location stazione = new Location("");
            stazione.setLatitude(m.getPosition().latitude);
            stazione.setLongitude(m.getPosition().longitude);

            Double distanza = Double.valueOf(stazioneOrig.distanceTo(stazione));
            if (distanza < minimo) {
                minimo = distanza;
                stazioneMarker = m;
            }
        }

        if (stazioneMarker != null)
            stazioneMarker.showInfoWindow();
    }


    /**
     * Hides the map and asks for a name and address for dist in a dialog that cannot be cancelled
     * and does not close itself on a button press. OK needs a non-empty name; it then writes the
     * name, address and countryCode into dist, broadcasts it as SCELTO_STAZIONE with this
     * fragment's tag and closes both dialogs. No only shows the map again.
     */
    private void cliccatoMarker(final Distributore dist) {
        viewMappa.setVisibility(View.GONE);
        IconicsDrawable icon = new IconicsDrawable(getActivity())
                .icon(CommunityMaterial.Icon2.cmd_map_marker)
                .color(Color.DKGRAY)
                .sizeDp(36);

        // Finestra di dialogo
        final MaterialDialog materialDialog = new MaterialDialog.Builder(getContext())
                .customView(R.layout.alert_pick_accept, false)
                .positiveText(MyApplication.getInstance().getAppContext().getResources().getString(android.R.string.ok))
                .cancelable(false)
                .title(R.string.use_this_place)
                .icon(icon)
                .negativeText(MyApplication.getInstance().getAppContext().getResources().getString(android.R.string.no))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // An empty name shows the mandatory error and leaves the dialog open. Once
                        // the fragment is no longer added, getResources() throws, so the text is
                        // taken from the DBAdapter context instead.
                        if (edName.getText().toString().equals("")) {
                            if (isAdded()) {
                                layoutEdName.setError(getResources().getString(R.string.mandatory));
                            } else {
                                layoutEdName.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.mandatory));
                            }
                            return;
                        }

                        dist.setNome(edName.getText().toString());
                        dist.setIndirizzo(edAddress.getText().toString());
                        // If the lookup for this point has not returned yet, countryCode still
                        // holds an earlier value.
                        dist.setCountryCode(countryCode);

                        Intent intent = new Intent();
                        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCELTO_STAZIONE");
                        intent.putExtra("stazione", dist);
                        intent.putExtra("tag", tag);
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                        dialog.dismiss();
                        // Also closes the map dialog; onDestroyView then releases the receiver,
                        // the location updates and the map fragment.
                        dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        viewMappa.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                })
                .build();

        View v = materialDialog.getCustomView();
        // Without the custom view there are no fields to bind, so the method stops before showing
        // anything.
        if (v != null) {
            materialDialog.show();
        }
        else
            return;

        // Variabili da instanziare
        edName = (EditText)v.findViewById(R.id.edName);
        // Bound after show(); the button callbacks and the address receiver read these fields when
        // they run, so they reach the views of the latest dialog.
        edAddress = (EditText)v.findViewById(R.id.edAddress);
        layoutEdName = (TextInputLayout)v.findViewById(R.id.layout_edName);

        // Prefilled from dist. Manual places start empty, so the user must type a name, and the
        // address arrives later from the geocoder.
        edName.setText(dist.getNome());
        edAddress.setText(dist.getIndirizzo());
    }

    /**
     * Uses location fixes only to centre the map when no start position was given. A fix is
     * dropped unless its accuracy is strictly better than the best seen so far, and that best
     * value is updated only once the map exists.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            LatLng latlng;

            // Ho già una precisione migliore?
            if (location.getAccuracy() >= precision)
                return;

            // Salvo la precisione della volta precedente
            if (googleMap != null)
                precision = location.getAccuracy();
            System.out.println("Calcola map " + primoPosizionamento + " " + myLatitudeOrig);

            // Indirizzo prima lo zoom sulla prima posizione
            if (primoPosizionamento == false && myLatitudeOrig == 0 && myLongitudeOrig == 0) {
                // Runs until an accepted fix finds the map ready. Without the map, only the search
                // centre is updated and the next better fix tries again.
                latlng = new LatLng(location.getLatitude(), location.getLongitude());
                myLatitude = location.getLatitude();
                myLongitude = location.getLongitude();

                if (googleMap != null) {
                    if (primoPosizionamento) {
                        // Eseguo il fit della mappa con il modo più gradevole.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15F), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                mettiDistributoriInMappa(false);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        // Jumps to zoom 15 and loads stations within the fixed 3000 m radius.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15F));

                        // Eseguo il fit della mappa
                        mettiDistributoriInMappa(true);
                    }

                    // From here on, fixes no longer move the camera.
                    primoPosizionamento = true;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    /**
     * Starts FetchAddressIntentService to turn the location into an address; the result comes back
     * through a new AddressResultReceiver bound to a Handler on the calling thread. If the
     * fragment is detached, getActivity() returns null, and the resulting exception is caught and
     * printed.
     */
    private void startIntentService(Location mLastLocation) {
        try {
            AddressResultReceiver mResultReceiver = new AddressResultReceiver(new Handler());
            Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
            intent.putExtra("com.dorvano.myfuellog2.RECEIVER", mResultReceiver);
            intent.putExtra("com.dorvano.myfuellog2.LOCATION_DATA_EXTRA", mLastLocation);
            getActivity().startService(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
