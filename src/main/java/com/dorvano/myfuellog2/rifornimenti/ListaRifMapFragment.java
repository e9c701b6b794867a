/*
 * Shows the active vehicle's refuellings as clustered markers on a Google map and fills the info
 * windows for single refuellings and for clusters. The map is requested only while the fragment is
 * visible, and onMapReady hands it to vediMappa. vediMappa loads the vehicle and its refuellings,
 * rebuilds the ClusterManager and moves the camera over them. The click listeners registered there
 * record the last clicked cluster or item in shared fields, and the two inner adapters read those
 * fields, not their Marker argument, to build the window contents.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;

public class ListaRifMapFragment extends Fragment implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<MyClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<MyClusterItem>,
        ClusterManager.OnClusterItemClickListener<MyClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MyClusterItem> {
    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private View rootView;
    private static Toast address;
    /**
     * Child SupportMapFragment placed in R.id.fragment_mappa; it is looked up again on re-creation
     * so a second map is not added.
     */
    private SupportMapFragment mapFragment;

    private DbMezzo dbMezzo;
    private String udid;
    /**
     * Set only inside vediMappa; while it is null setUserVisibleHint treats the map as not loaded
     * yet.
     */
    private GoogleMap googleMap;
    private ClusterManager<MyClusterItem> mClusterManager;
    /**
     * Last cluster whose marker was clicked; MyCustomAdapterForClusters reads it when the
     * cluster's info window is drawn.
     */
    private Cluster<MyClusterItem> clickedCluster;
    /**
     * Last single refuelling clicked; MyCustomAdapterForItems reads it, so it must be set before
     * that adapter runs.
     */
    private MyClusterItem clickedClusterItem;

    /**
     * Whether the tab is currently visible, as reported through setUserVisibleHint; it decides
     * whether the map is requested and whether the my-location layer is on.
     */
    private boolean visibile;
    /**
     * Both formats are created in vediMappa and only read later by the info window adapters.
     */
    private NumberFormat elFormat;
    private NumberFormat litriFormat;
    /**
     * Fuel labels for fuel type 1 and type 2 of the loaded vehicle, appended after unit prices in
     * both info windows.
     */
    private String alimentazione1;
    private String alimentazione2;

    public static ListaRifMapFragment newInstance(int periodo) {
        ListaRifMapFragment fragmentLista = new ListaRifMapFragment();
        return fragmentLista;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            rootView = inflater.inflate(R.layout.fragment_lista_rif_map_error, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            return inflater.inflate(R.layout.fragment_lista_rif_map_error, container, false);
        }

        // The map lives in the child fragment manager, so it is tied to this fragment's lifecycle
        // and not the activity's.
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.fragment_mappa);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.fragment_mappa, mapFragment).commit();
        }
        // Loading is lazy: a hidden tab does not ask for the map here, and setUserVisibleHint asks
        // for it once the tab is shown.
        if (visibile) {
            mapFragment.getMapAsync(this);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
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

    @Override
    public void onDestroy() {
        super.onDestroy();


        Log.d(TAG, "OnDestroy");
    }

    /**
     * Tracks visibility. Once the map exists, it only switches the my-location layer on or off.
     * Before that, it records the flag and requests the map when the tab is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (googleMap != null) {
            if (isVisibleToUser){
                visibile = true;
                try {
                    // setMyLocationEnabled throws SecurityException when location permission has
                    // not been granted; the exception is caught so the map keeps working without
                    // the blue dot.
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }else{
                visibile = false;
                try {
                    googleMap.setMyLocationEnabled(false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }else{
            visibile = isVisibleToUser;
            if (isVisibleToUser && mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Rebuilds the whole map for the vehicle whose id is stored under the "veicoloAttivo"
     * preference. It clears old markers, creates a new ClusterManager with its listeners, adds one
     * offset marker per geolocated refuelling and then fits the camera. animate picks
     * animateCamera over moveCamera.
     */
    private void vediMappa(GoogleMap lamappa, boolean animate) {
        Context m_context;
        udid = "";
        m_context = MyApplication.getInstance().getAppContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        udid = settings.getString("veicoloAttivo", "");

        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);

        // The map is kept in the field so setUserVisibleHint can toggle my-location on it later.
        this.googleMap = lamappa;

        // impostiamo lo scroll a true
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

        // Removes markers from a previous call, because a new ClusterManager is created below and
        // would not know them.
        googleMap.clear();
        googleMap.setBuildingsEnabled(true);
        alimentazione1 = TabAdapter.getInstance().getStrAlimentazione1(dbMezzo);
        alimentazione2 = TabAdapter.getInstance().getStrAlimentazione2(dbMezzo);
        // The camera-idle listener lets the ClusterManager recompute clusters after every zoom or
        // pan.
        mClusterManager = new ClusterManager<MyClusterItem>(getContext(), googleMap);
        googleMap.setOnCameraIdleListener(mClusterManager);

        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        // Records the clicked cluster for the cluster info window. Returning false lets the
        // default marker-click handling go on and open that window.
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<MyClusterItem> cluster) {
                clickedCluster = cluster;
                return false;
            }
        });
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyClusterItem>(){
            @Override
            public boolean onClusterItemClick(MyClusterItem item) {
                clickedClusterItem = item;
                return false;
            }
        });

        if (visibile) {
            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // Unit prices are shown with exactly three decimals, so 1.5 prints as "1.500" with the
        // locale's decimal separator.
        elFormat = NumberFormat.getInstance(Locale.getDefault());
        elFormat.setMaximumFractionDigits(3);
        elFormat.setMinimumFractionDigits(3);

        // Quantities use exactly two decimals, so 40 prints as "40.00".
        litriFormat = NumberFormat.getInstance(Locale.getDefault());
        litriFormat.setMaximumFractionDigits(2);
        litriFormat.setMinimumFractionDigits(2);

        Calendar calendario = Calendar.getInstance(Locale.getDefault());
        SqlRif sqlRif = new SqlRif();
        ArrayList<DbRif> vettoreRif = sqlRif.getAllRif(udid, true);

        int i = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // ora ciclo sui rifornimenti presenti
        for (DbRif unRif : vettoreRif) {
            // Only refuellings with both coordinates non-zero and of fuel type 1 or 2 are placed;
            // i counts them so the camera is moved only when at least one exists.
            if (unRif.getLatitudine() != 0 && unRif.getLongitudine() != 0 && (unRif.getTipoRif() == 1 || unRif.getTipoRif() == 2)) {
                i += 1;
                // Falls back to the plain address when the station address is null or empty.
                String markerTitolo = unRif.getIndirizzoStation();
                if (markerTitolo == null || markerTitolo.equals("")) {
                    markerTitolo = unRif.getIndirizzo();
                }
                calendario.setTimeInMillis(unRif.getDataRif());
                Random r = new Random();
                // Offset uniformly drawn in [-0.00004, 0.00004) degrees. For example, nextDouble()
                // = 0.25 gives -0.00002, which moves the marker 0.00002 south and 0.00002 east.
                double randomValue = -0.00004 + (0.00008 * r.nextDouble());
                System.out.println("Random : " + randomValue);

                // The bounds use the exact coordinates, not the jittered ones, so identical
                // positions still collapse to a single point below.
                builder.include(new LatLng(unRif.getLatitudine(), unRif.getLongitudine()));
                // piccolo spostamento casuale per separare i marker nella stessa posizione
                MyClusterItem offsetItem = new MyClusterItem(unRif.getLatitudine() + randomValue, unRif.getLongitudine() - randomValue, unRif.getMarca(), markerTitolo, unRif);
                mClusterManager.addItem(offsetItem);
            }
        }
        // Separate adapters for single markers and cluster markers; both are set after the items
        // are added and read the clicked fields when a window opens.
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForItems());
        mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForClusters());

        if (i > 0) {
            LatLngBounds bounds = builder.build();
            int padding = Math.round(MyApplication.getInstance().getAppContext().getResources().getDimension(R.dimen.map_rif_padding));
            // A zero-size box happens when every placed refuelling shares one position; fitting
            // bounds would not give a usable zoom, so the camera centres there at zoom 15.
            if (bounds.northeast.longitude == bounds.southwest.longitude && bounds.northeast.latitude == bounds.southwest.latitude) {
                if (animate) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude), 15));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude), 15));
                }
            } else {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                // newLatLngBounds with padding throws if the map view has not been laid out yet;
                // such exceptions are caught and the camera stays where it is.
                try {
                    if (animate) {
                        googleMap.animateCamera(cu);
                    } else {
                        googleMap.moveCamera(cu);
                    }
                } catch (Exception e) {
               }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        vediMappa(googleMap, false);
    }

    @Override
    public boolean onClusterClick(Cluster<MyClusterItem> cluster) {
        return false;
    }

    @Override
    public boolean onClusterItemClick(MyClusterItem item) {
        return false;
    }


    /**
     * Clicking an info window of a single refuelling closes every info window shown in the item
     * marker collection.
     */
    @Override
    public void onClusterItemInfoWindowClick(MyClusterItem item) {
        Collection<Marker> markers = mClusterManager.getMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }

    }

    /**
     * The same as above for cluster markers: any open cluster info window is hidden.
     */
    @Override
    public void onClusterInfoWindowClick(Cluster<MyClusterItem> cluster) {
        Collection<Marker> markers = mClusterManager.getClusterMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }

    }

    /**
     * getInfoWindow returns null, so the map keeps its default frame and uses getInfoContents for
     * the inner view. That one inflated view is reused for every marker.
     */
    public class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker arg0) {
            return null;
        }
        private final View myContentsView;
        MyCustomAdapterForItems() {
            if (getActivity() != null) {
                myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents, null);
            }else{
                myContentsView = null;
            }
        }
        @Override
        public View getInfoContents(Marker marker) {
            // Content comes from clickedClusterItem, not the marker argument; it is non-null here
            // only after the item click listener from vediMappa has run.
            ImageView ivFoto = (ImageView) myContentsView.findViewById(R.id.imgView);
            Calendar calendario = Calendar.getInstance();
            TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
            tvTitle.setText(clickedClusterItem.getTitle());
            TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.snippet));
            String simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
            double prezzo;
            String unita = null;
            String data = null;
            String indirizzo = null;
            // An item with a null snippet keeps whatever the reused view last showed, apart from
            // the title.
            if (clickedClusterItem.getSnippet() == null) {
                return myContentsView;
            } else {
                DbRif unRif = clickedClusterItem.getRif();
                indirizzo = unRif.getIndirizzoStation();
                if (indirizzo == null || indirizzo.equals("")) {
                    indirizzo = unRif.getIndirizzo();
                }
                boolean parziale = (unRif.getParziale() == 1);
                // Unit price is total cost over quantity; 60.00 for 40 litres gives 1.5, shown as
                // "1.500" followed by the currency symbol, a slash and the unit label.
                prezzo = unRif.getPrezzo() / unRif.getQuantita();
                unita = elFormat.format(prezzo);
                // Type 1 takes the first fuel's unit label and any other type takes the second;
                // only types 1 and 2 reach the map.
                if (unRif.getTipoRif() == 1){
                    unita += " " + simboloCurrency + "/" + TabAdapter.getInstance().getStrLitri1(dbMezzo);
                } else {
                    unita += " " + simboloCurrency + "/" + TabAdapter.getInstance().getStrLitri2(dbMezzo);
                }
                calendario.setTimeInMillis(unRif.getDataRif());
                // data e ora con mese e orario abbreviati
                data = DateUtils.formatDateTime(MyApplication.getInstance().getAppContext(), calendario.getTimeInMillis(), 81941);
                int tipoRif = unRif.getTipoRif();
                tvSnippet.setText(indirizzo);
                if (parziale) {
                    ivFoto.setImageResource(R.drawable.gas_station_part);
                } else {
                    ivFoto.setImageResource(R.drawable.gas_station);

                }
                ivFoto.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("Cliccatooooooooooo");
                    }
                }));
                TextView tvPrezzo = ((TextView) myContentsView.findViewById(R.id.prezzo_medio));
                if (tipoRif == 2){
                    tvPrezzo.setText(String.format(Locale.getDefault(), "%s %s", unita, alimentazione2));
                } else {
                    tvPrezzo.setText(String.format(Locale.getDefault(), "%s %s", unita, alimentazione1));
                }
                TextView tvIndirizzo = ((TextView) myContentsView.findViewById(R.id.data));
                tvIndirizzo.setText(data);
            }

            return myContentsView;
        }
    }

    /**
     * Info window for a cluster: it sums the cost and quantity of its refuellings for each fuel
     * type and shows a quantity-weighted average price. Fuel 1 goes to the price and date rows and
     * fuel 2 to the title and snippet rows.
     */
    public class MyCustomAdapterForClusters implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker arg0) {
            return null;
        }
        private final View myContentsView;
        MyCustomAdapterForClusters() {
            myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_cluster, null);
        }
        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
            TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.snippet));
            TextView tvQuanti = ((TextView) myContentsView.findViewById(R.id.quanti));
            TextView tvPrezzo = ((TextView) myContentsView.findViewById(R.id.prezzo_medio));
            TextView tvData = ((TextView) myContentsView.findViewById(R.id.data));
            String simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
            // Nothing is filled in until a cluster click has been recorded, so the view keeps its
            // layout defaults or the previous cluster's values.
            if (clickedCluster != null) {
                double totale1 = 0;
                double totale2 = 0;
                double litri2 = 0;
                double litri1 = 0;
                String unita1 = "";
                String unita2 = "";
                int cnt1 = 0;
                int cnt2 = 0;

                for (MyClusterItem item : clickedCluster.getItems()) {
                    DbRif unRif = item.getRif();
                    // Items not of type 2 count as fuel 1, matching the single-item adapter.
                    if (unRif.getTipoRif() == 2) {
                        totale2 += unRif.getPrezzo();
                        if (unita2.equals("")) {
                            unita2 = simboloCurrency + "/" + TabAdapter.getInstance().getStrLitri2(dbMezzo);
                        }
                        cnt2 += 1;
                        litri2 += unRif.getQuantita();
                    } else {
                        totale1 += unRif.getPrezzo();
                        if (unita1.equals("")) {
                            unita1 = simboloCurrency + "/" + TabAdapter.getInstance().getStrLitri1(dbMezzo);
                        }
                        cnt1 += 1;
                        litri1 += unRif.getQuantita();
                    }
                }
                tvQuanti.setText(String.format(Locale.getDefault(), "%d", clickedCluster.getItems().size()));
                if (cnt1 > 0){
                    // The weighted average is total cost over total quantity: 50 for 40 litres
                    // plus 30 for 20 litres gives 80 / 60 = 1.333, not the mean of the two unit
                    // prices.
                    tvPrezzo.setText(String.format(Locale.getDefault(), "%s %s %s", elFormat.format(totale1 / litri1), unita1, alimentazione1));
                    tvData.setText(String.format(Locale.getDefault(), "%s %s", litriFormat.format(litri1), TabAdapter.getInstance().getStrLitri1Esteso(dbMezzo)));
                } else {
                    tvData.setText("");
                    tvPrezzo.setText("");
                }
                if (cnt2 > 0){
                    // The fuel 2 rows are hidden with GONE when the cluster has no type-2
                    // refuelling, so a single-fuel cluster shows only the fuel 1 figures.
                    tvTitle.setText(String.format(Locale.getDefault(), "%s %s %s", elFormat.format(totale2 / litri2), unita2, alimentazione2));
                    tvSnippet.setText(String.format(Locale.getDefault(), "%s %s", litriFormat.format(litri2), TabAdapter.getInstance().getStrLitri2Esteso(dbMezzo)));
                    tvTitle.setVisibility(View.VISIBLE);
                    tvSnippet.setVisibility(View.VISIBLE);
                } else {
                    tvTitle.setText("");
                    tvSnippet.setText("");
                    tvTitle.setVisibility(View.GONE);
                    tvSnippet.setVisibility(View.GONE);
                }
            }

            return myContentsView;
        }
    }
}
